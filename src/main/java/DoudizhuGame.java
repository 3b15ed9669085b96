/*
 * Runs one table of a three- or four-seat landlord card game: shuffling and dealing, bidding, turn
 * play, combo classification, stake multipliers, score settlement, items and the saved progress
 * tables. updateState advances the phase machine once per tick, and paint queues sprites for the
 * current phase. handleKey, handleTouch and dispatchPending take input. Phase changes are
 * requested through nextState and only take effect at the start of the next updateState. Player
 * objects are created and driven from here: chooseAction while bidding, and runTurn or onCommand
 * while playing. saveRecords and loadRecords write and read the four progress tables as one
 * record-store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Nearly every table field is static, so only one table can be live at a time. The constructor
 * only binds the shared LandlordCanvas instance as display, so that instance must exist before a
 * game is built.
 */
public final class DoudizhuGame {
   LandlordCanvas display;
   /**
    * Shared source for shuffling and cut positions. Each nextInt result is shifted right one bit
    * before taking a remainder, which keeps every index non-negative.
    */
   static Random random = new Random();
   /**
    * Seat 0 is the local player; the other seats act through chooseAction and runTurn.
    * createPlayers rebuilds this array, so Player references held from before loadRound or
    * restoreScores go stale.
    */
   static Player[] players;
   /**
    * One row per slot, indexed by nameIndex. Column 1 is the stage, 2..7 the six item
    * counts, 8..10 the seat totals and 11 the pending flag. The four-player table adds a fourth
    * total at 11 and moves the flag to 12. These sizes fix the saved record layout.
    */
   static short[][] threePlayerRecords = new short[10][12];
   /**
    * Same layout as threePlayerRecords, one column wider to hold the fourth seat's total.
    */
   static short[][] fourPlayerRecords = new short[10][13];
   /**
    * Free-play statistics per slot: column 1 holds seat 0's running total and columns 2..5 the win
    * and loss counters that settleScore bumps.
    */
   static short[][] threePlayerStats = new short[10][6];
   static short[][] fourPlayerStats = new short[10][6];
   /**
    * Stock of each of the six items for the current slot, capped at 9 by buyItem. Every change is
    * mirrored into record columns 2..7.
    */
   static short[] itemCounts = new short[6];
   /**
    * Uses of each item in the current game, cleared by restartGame. useItem allows five uses of
    * item 4 and one use of each of the others.
    */
   static short[] itemUsed = new short[6];
   /**
    * Set while the slot's opening dialogue and tip are still due. Step 1 of the DEAL phase clears
    * it and writes it back to the record.
    */
   static byte pendingFlag;
   /**
    * Either 3 or 4; sets the deck size, hand sizes, reserved cards and the score split.
    */
   static byte playerCount;
   /**
    * Phase codes for state and nextState. DEAL is the phase a fresh table and restartGame start
    * in, even though its value is 7.
    */
   public static final byte STATE_DEAL = 7;
   public static final byte STATE_START = 0;
   public static final byte STATE_BID = 1;
   public static final byte STATE_PLAY = 2;
   public static final byte STATE_SHOW = 3;
   public static final byte STATE_MENU = 4;
   public static final byte STATE_ITEM = 5;
   public static final byte STATE_RESULT = 6;
   /**
    * Current phase. Only updateState copies nextState into it, so a change requested during a tick
    * shows on the next one.
    */
   static byte state;
   static byte nextState;
   /**
    * The phase that was active before the last change.
    */
   static byte previousState;
   /**
    * Bids placed since startRound; bidding closes when this reaches playerCount.
    */
   static byte readyCount;
   /**
    * Story progress taken from record column 1; it selects one of the ten tipTexts, so it must
    * stay within 0..9.
    */
   static byte stage;
   /**
    * Highest bid so far, 0..3; settleScore also uses it as the base stake.
    */
   static byte highestBid;
   /**
    * Stake factor, reset to 1 for each game and multiplied by item 4, bombs, joker plays, the
    * table skill and the end bonuses.
    */
   static short multiplier;
   /**
    * Seat holding highestBid; it becomes the role-0 seat when bidding closes.
    */
   static byte bidder;
   /**
    * Rank values returned by cardRank and used to index the 15-entry count arrays. Card codes
    * 0..51 map to rank code / 4, so the four codes of one rank are adjacent, and codes 52 and 53
    * map to 13 and 14.
    */
   public static final byte RANK_3 = 0;
   public static final byte RANK_4 = 1;
   public static final byte RANK_5 = 2;
   public static final byte RANK_6 = 3;
   public static final byte RANK_7 = 4;
   public static final byte RANK_8 = 5;
   public static final byte RANK_9 = 6;
   public static final byte RANK_10 = 7;
   public static final byte RANK_J = 8;
   public static final byte RANK_Q = 9;
   public static final byte RANK_K = 10;
   public static final byte RANK_A = 11;
   public static final byte RANK_2 = 12;
   public static final byte JOKER_SMALL = 13;
   public static final byte JOKER_BIG = 14;
   /**
    * Index of the next line to show in the scripted exchange that playMessage plays.
    */
   byte cursor = 0;
   static String[][] messages;
   /**
    * Parallel to messages: soundIds[i][j] is passed along with line j of exchange i.
    */
   static byte[][] soundIds;
   /**
    * Card codes 0..53 in dealing order; the four-player deck holds each code twice.
    */
   static byte[] deck;
   /**
    * Rows 0..3 belong to the visual sides returned by Player.stageTable, and row 4 is the draw
    * pile. The drawn y is 128 minus the second value.
    */
   public static short[][] buttonPositions;
   /**
    * Cards animated out of the pile so far during the START phase; each paint adds one.
    */
   int playedCount = 0;
   /**
    * Random cut from shuffleDeck: 10..39 with three seats, 25..74 with four. startRound takes it
    * modulo playerCount to choose the first bidder, so item 1 setting it to 0 makes seat 0 bid
    * first.
    */
   int cutPosition;
   /**
    * Anchor of each visual side's card count or bid label, indexed by Player.stageTable values.
    */
   static short[][] seatOffsets;
   /**
    * Bid buttons built by updateBidButtons; each row holds x, y and the bid that button places.
    */
   short[][] menuItems;
   /**
    * Cursor for the bid buttons and for the target menu, and also the step counter of the DEAL
    * phase. setNextState zeroes it on every phase request.
    */
   static byte menuSelection;
   /**
    * Set by a confirm key while bidding and consumed by dispatchPending, which then places the
    * bid.
    */
   static boolean playRequested;
   /**
    * Records whether leaving the SHOW screen was a quit (true) or a continue (false).
    */
   boolean quitRequested;
   /**
    * paint draws the speech bubble only while this is true.
    */
   public boolean showHand = true;
   static short[][] seatPanels;
   /**
    * Touch areas given as x, y, width, height: row 0 passes and row 1 plays the selected cards.
    */
   public short[][] buttonRects = new short[][]{{95, 159, 41, 21}, {145, 159, 41, 21}};
   /**
    * Chooses the hand order: descending card code when true, grouped by rank count when false.
    */
   boolean sortByValue = true;
   byte turnSeat;
   /**
    * Non-null while there is a play on the table that must be beaten; seat 0's pass touch is
    * accepted only then.
    */
   byte[] pendingCards;
   /**
    * Seat that made the last play, or -1 when there is none. Its discards are drawn and its card
    * count blinks.
    */
   byte lastPlaySeat;
   /**
    * Ticks since the last action. BID and PLAY both wait until it passes 5 before acting, so
    * computer actions come six ticks apart.
    */
   int idleTicks = 0;
   /**
    * Set once bidding closes and cleared by restartGame.
    */
   boolean roundOver;
   /**
    * Ten opening lines, one per story stage, indexed by stage. Each is shown once per slot in the
    * DEAL phase.
    */
   String[] tipTexts = new String[]{"\u83ab\u5c0f\u8d1d\uff1a\u522b\u770b\u6211\u5c0f\uff0c\u4f46\u4e5f\u4e0d\u662f\u597d\u6b3a\u8d1f\u7684\uff0c\u60f3\u51fa\u8d5b\u6b66\u6797\u5927\u4f1a\uff0c\u5148\u8fc7\u6211\u8fd9\u5173", "\u674e\u5927\u5634\uff1a\u6211\u5929\u751f\u5c31\u662f\u4e2a\u53a8\u5b50\uff0c\u66f4\u662f\u4e2a\u4f1a\u6253\u724c\u7684\u53a8\u5b50", "\u5415\u8f7b\u4faf\uff1a\u5b50\u66fe\u7ecf\u66f0\u8fc7\uff0c\u6253\u724c\u8fd9\u4e8b\u7edd\u5bf9\u662f\u8bfb\u4e66\u4eba\u7684\u5f3a\u9879", "\u90a2\u6355\u5934\uff1a\u6211\u770b\u597d\u4f60\u54e6\uff0c\u4f46\u662f\u6211\u66f4\u770b\u597d\u6211\u81ea\u5df1\uff0c\u60f3\u8d62\u6211\u662f\u975e\u5e38\u56f0\u96be\u7684", "\u71d5\u5c0f\u516d\uff1a\u6b66\u6797\u5927\u4f1a\u6211\u770b\u4f60\u8fd8\u662f\u522b\u53bb\u4e86\uff0c\u7167\u987e\u597d\u6211\u4e03\u8205\u59e5\u7237\uff0c\u6211\u4ee3\u4f60\u53bb\u62ff\u72b6\u5143", "\u90ed\u8299\u84c9\uff1a\u6392\u5c71\u5012\u6d77\uff0c\u6211\u6392\u6211\u6392\u6211\u6392\u6392\u6392\uff0c\u60f3\u8fc7\u59d1\u5976\u5976\u8fd9\u5173\uff0c\u7edd\u5bf9\u4e0d\u53ef\u80fd\u6ef4", "\u795d\u65e0\u53cc\uff1a\u54e6\uff0c\u5c31\u662f\u90a3\u4e2a\u90a3\u4e2a\u963f\uff0c\u4f60\u8d62\u4e0d\u4e86\u6211\u7684\u554a", "\u767d\u5c55\u5802\uff1a\u6211\u770b\u4f60\u662f\u627e\u70b9\u554a\uff0c\u542c\u8bf4\u8fc7\u6ca1\uff0c\u6709\u4e2a\u6253\u724c\u8d85\u5e05\u7684\u76d7\u5723\uff0c\u90a3\u5c31\u662f\u6211\u4e86", "\u4f5f\u6e58\u7389\uff1a\u989d\u6ef4\u795e\u554a \uff0c\u4e5f\u8bb8\u5f53\u521d\u6211\u5c31\u4e0d\u5e94\u8be5\u5ac1\u8fc7\u6765\uff0c\u4e0d\u5ac1\u8fc7\u6765\u6211\u5c31\u4e0d\u4f1a\u53bb\u53c2\u52a0\u4e0a\u5c4a\u7684\u6b66\u6797\u5927\u4f1a\uff0c\u4e0d\u53c2\u52a0\u4e0a\u5c4a\u7684\u6b66\u6797\u5927\u4f1a\u989d\u5c31\u4e0d\u4f1a\u62ff\u72b6\u5143\u4e86\uff0c\u4e0d\u62ff\u72b6\u5143\u4f60\u5c0f\u5b50\u5c31\u4e0d\u4f1a\u8fc7\u6765\u6311\u6218\u6211\u4e86", "\u6708\u91cd\u5f71\uff1a\u4e0d\u9519\uff0c\u4e0d\u9519\uff0c\u4f60\u80fd\u5230\u8fd9\u91cc\u8bf4\u660e\u4f60\u5df2\u7ecf\u6709\u6211\u4e00\u534a\u7684\u6c34\u5e73\u3002\u5982\u679c\u4f60\u8981\u662f\u5bb3\u6015\u73b0\u5728\u6295\u964d\u8fd8\u6765\u7684\u53ca"};
   /**
    * State of the text panel shown in the ITEM phase: the text, its length, how many paints it has
    * been shown, and a card code drawn beneath it (negative for none).
    */
   String text;
   int textLength;
   int textTicks;
   int textIcon;
   int caretPos;
   /**
    * Toast animation frame, 0..10, and whether a toast is currently showing.
    */
   public int toastTick = 0;
   public boolean toastVisible;
   String toastText;
   static final byte MAX_PREVIEW = 5;
   static final byte SEAT_DEFAULT = 2;
   /**
    * Speech bubble over a computer seat: its text and length, remaining paints, pixel size, line
    * height, the visual side it belongs to, and its top-left corner.
    */
   static String bubbleText;
   static int bubbleLength;
   static int bubbleTicks;
   static int bubbleWidth;
   static int bubbleHeight;
   static int lineHeight;
   static int bubbleSide;
   static int bubbleX;
   static int bubbleY;
   /**
    * Scratch string for the line that drawText or drawBubble is currently queuing.
    */
   static String lineBuffer;
   /**
    * Source rectangle (x, y, width, height) of the bubble tail for sides 1, 2 and 3 in turn.
    */
   static byte[][] bubbleIcons;
   /**
    * Score cost of items 0..5, which buyItem deducts from seat 0's total.
    */
   byte[] itemPrices = new byte[]{2, 2, 2, 5, 5, 5};
   /**
    * Character kinds for the seats, picked per slot in loadRound and reused by restoreScores.
    */
   byte[] tableCharacters;
   /**
    * Scratch for the totals while restoreScores rebuilds the players. Four entries cover the
    * largest table.
    */
   static int[] savedScores;
   /**
    * Opened and closed within each call to saveRecords and loadRecords.
    */
   RecordStore recordStore;

   static {
      // Defaults used before any saved record is loaded: column 0 of slot 0 is set to 1 in all
      // four tables, and slot 1 starts at stage 1.
      threePlayerRecords[0][0] = fourPlayerRecords[0][0] = threePlayerStats[0][0] = fourPlayerStats[0][0] = 1;
      threePlayerRecords[1][1] = fourPlayerRecords[1][1] = 1;

      // Every story slot starts with seat 0 and seat 2 at 10 points, except that seat 2 starts at
      // 20 in slot 1. The pending flag is set in every slot so its opening plays once.
      for (int i = 0; i < threePlayerRecords.length; i++) {
         threePlayerRecords[i][8] = 10;
         threePlayerRecords[i][10] = (short)(i == 1 ? 20 : 10);
         threePlayerRecords[i][11] = 1;
      }

      for (int i = 0; i < fourPlayerRecords.length; i++) {
         fourPlayerRecords[i][8] = 10;
         fourPlayerRecords[i][10] = (short)(i == 1 ? 20 : 10);
         fourPlayerRecords[i][12] = 1;
      }

      // Column 0 of every stats row starts at 1.
      for (int i = 0; i < threePlayerStats.length; i++) {
         threePlayerStats[i][0] = 1;
      }

      for (int i = 0; i < fourPlayerStats.length; i++) {
         fourPlayerStats[i][0] = 1;
      }

      // A fresh table defaults to four seats in the DEAL phase, with the stake factor at 1 so
      // products start from a nonzero base.
      pendingFlag = 1;
      playerCount = 4;
      state = STATE_DEAL;
      nextState = STATE_DEAL;
      previousState = STATE_DEAL;
      highestBid = 0;
      multiplier = 1;
      // Each row gives the sounds for one scripted exchange. playMessage indexes this row and
      // messages[i] with the same cursor, so a row needs at least as many entries as that exchange
      // has lines.
      soundIds = new byte[][]{
         {9, 6, 9, 6, 9}, {4, 6, 4}, {2, 5, 2, 5}, {8, 4, 8}, {2, 8}, {1, 9}, {8, 6}, {6, 3}
      };
      buttonPositions = new short[][]{{53, 16}, {23, 30}, {53, 40}, {82, 30}, {53, 30}};
      seatOffsets = new short[][]{{49, 154}, {0, 28}, {54, 0}, {105, 28}};
      menuSelection = 0;
      seatPanels = new short[][]{{84, 45}, {50, 70}, {84, 85}, {119, 70}};
      bubbleIcons = new byte[][]{{0, 0, 5, 5}, {5, 0, 7, 5}, {12, 0, 5, 5}};
      savedScores = new int[4];
   }

   public DoudizhuGame() {
      this.display = LandlordCanvas.instance;
   }

   /**
    * Plays one line of a scripted exchange chosen by the kinds of seat 0 and seat 2, returning
    * true while more lines remain. The pairing is symmetric: kinds 4 and 8 give exchange 3
    * whichever seat holds which. Pairs without an entry, seat 0 kinds 0 and 7, free mode and a
    * cleared pendingFlag all return false at once.
    */
   public boolean tryAutoPlay() {
      if (LandlordCanvas.isFreeMode || pendingFlag == 0) {
         return false;
      }

      switch (players[0].kind) {
         case 0:
            return false;
         case 1:
            switch (players[2].kind) {
               case 9:
                  return this.playMessage(5);
               default:
                  return false;
            }
         case 2:
            switch (players[2].kind) {
               case 5:
                  return this.playMessage(2);
               case 8:
                  return this.playMessage(4);
               default:
                  return false;
            }
         case 3:
            switch (players[2].kind) {
               case 6:
                  return this.playMessage(7);
               default:
                  return false;
            }
         case 4:
            switch (players[2].kind) {
               case 6:
                  return this.playMessage(1);
               case 8:
                  return this.playMessage(3);
               default:
                  return false;
            }
         case 5:
            switch (players[2].kind) {
               case 2:
                  return this.playMessage(2);
               default:
                  return false;
            }
         case 6:
            switch (players[2].kind) {
               case 3:
                  return this.playMessage(7);
               case 4:
                  return this.playMessage(1);
               case 8:
                  return this.playMessage(6);
               case 9:
                  return this.playMessage(0);
               default:
                  return false;
            }
         case 7:
            return false;
         case 8:
            switch (players[2].kind) {
               case 2:
                  return this.playMessage(4);
               case 4:
                  return this.playMessage(3);
               case 6:
                  return this.playMessage(6);
               default:
                  return false;
            }
         case 9:
            switch (players[2].kind) {
               case 1:
                  return this.playMessage(5);
               case 6:
                  return this.playMessage(0);
               default:
                  return false;
            }
         default:
            return false;
      }
   }

   /**
    * Shows line cursor of exchange index with its sound, then steps the cursor. The call that
    * shows the last line wraps the cursor to 0 and returns false, so a three-line exchange returns
    * true, true, false. Because the cursor is shared, an exchange has to start with it at 0, which
    * restartGame sets.
    */
   public boolean playMessage(int index) {
      LandlordCanvas.showText(messages[index][this.cursor], soundIds[index][this.cursor]);
      if (++this.cursor == messages[index].length) {
         this.cursor = 0;
         return false;
      } else {
         return true;
      }
   }

   /**
    * Free mode clears stats columns 1..5 and keeps column 0. Otherwise it resets the stage
    * and item counts (columns 1..7), except that slot 1's stage goes back to 1. Totals are
    * set to 10, or 20 for seat 2 in slot 1. Column 0 and the pending flag are left alone.
    */
   public void clearRecord(boolean freeMode, int count, int slot) {
      // Free slots keep column 0 and zero the total and all four win and loss counters.
      if (freeMode) {
         if (count == 3) {
            for (int i = 1; i < threePlayerStats[slot].length; i++) {
               threePlayerStats[slot][i] = 0;
            }
         } else {
            for (int i = 1; i < fourPlayerStats[slot].length; i++) {
               fourPlayerStats[slot][i] = 0;
            }
         }
      } else if (count == 3) {
         for (int i = 1; i < 8; i++) {
            if (slot == 1 && i == 1) {
               threePlayerRecords[slot][i] = 1;
            } else {
               threePlayerRecords[slot][i] = 0;
            }
         }

         threePlayerRecords[slot][8] = 10;
         threePlayerRecords[slot][9] = 10;
         if (slot == 1) {
            threePlayerRecords[slot][10] = 20;
         } else {
            threePlayerRecords[slot][10] = 10;
         }
      } else {
         for (int i = 1; i < 8; i++) {
            if (slot == 1 && i == 1) {
               fourPlayerRecords[slot][i] = 1;
            } else {
               fourPlayerRecords[slot][i] = 0;
            }
         }

         fourPlayerRecords[slot][8] = 10;
         fourPlayerRecords[slot][9] = 10;
         if (slot == 1) {
            fourPlayerRecords[slot][10] = 20;
         } else {
            fourPlayerRecords[slot][10] = 10;
         }

         // Only the four-player table has a column for the fourth seat's total.
         fourPlayerRecords[slot][11] = 10;
      }
   }

   /**
    * Builds one seat for each of the first playerCount kinds, passing i as the seat number. It
    * copies the count into Player so that class works with the same table size.
    */
   public void createPlayers(byte[] kinds) {
      players = new Player[playerCount];

      for (int i = 0; i < players.length; i++) {
         players[i] = new Player(this, i, kinds[i]);
      }

      Player.playerCount = playerCount;
   }

   /**
    * Resets one game at the same table back to STATE_DEAL with a newly shuffled deck. Totals
    * (score) and item counts carry over.
    */
   public void restartGame() {
      // After this, nothing from the last game is drawn or pending: no bubble, no play to beat,
      // and no discards because lastPlaySeat is -1.
      System.gc();
      this.cursor = 0;
      this.roundOver = false;
      bubbleTicks = 0;
      // One counter per rank value, jokers included.
      Player.tally = new byte[15];
      this.newDeck();
      multiplier = 1;
      this.pendingCards = null;
      this.setLastPlaySeat(-1);

      // Every seat goes back to no role, zero energy and an energy gain of 1. rounds 3 with slide
      // target 1 makes each computer panel start at the shifted end and slide back in.
      for (int i = 0; i < players.length; i++) {
         players[i].layoutPanel();
         players[i].dirty = false;
         players[i].stunned = false;
         players[i].discardCount = 0;
         players[i].actionCount = 0;
         players[i].roundScore = 0;
         players[i].extraCount = 0;
         players[i].role = -1;
         players[i].rounds = 3;
         this.setSeatState(i, 1, 1);
         players[i].energyGain = 1;
         players[i].energy = 0;
      }

      // The per-game item limits start over; the stock in itemCounts is left untouched.
      for (int i = 0; i < itemUsed.length; i++) {
         itemUsed[i] = 0;
      }

      // Returning to DEAL with menuSelection 0 replays the DEAL steps, starting from the scripted
      // exchange.
      state = STATE_DEAL;
      nextState = STATE_DEAL;
      menuSelection = 0;
      this.playedCount = 0;
      this.toastVisible = false;
      this.toastTick = 0;
   }

   public void newDeck() {
      // A second full 54-code deck is added for four seats. Each hand gets 33 slots, enough for a
      // four-seat landlord's 25 dealt cards plus 8 reserved ones.
      deck = new byte[playerCount == 3 ? 54 : 108];

      for (int i = 0; i < players.length; i++) {
         players[i].cards = new byte[33][2];
         players[i].cardCount = 0;
      }

      this.shuffleDeck();
   }

   public void shuffleDeck() {
      // Fills in codes 0..53, wrapping so the four-player deck holds each code twice, then swaps
      // each position with a random one.
      for (int i = 0; i < deck.length; i++) {
         deck[i] = (byte)(i % 54);
      }

      for (int i = 0; i < deck.length; i++) {
         int other = (random.nextInt() >>> 1) % deck.length;
         byte tmp = deck[i];
         deck[i] = deck[other];
         deck[other] = tmp;
      }

      if (playerCount == 3) {
         this.cutPosition = (random.nextInt() >>> 1) % 30 + 10;
      } else {
         this.cutPosition = (random.nextInt() >>> 1) % 50 + 25;
      }
   }

   /**
    * Deals round-robin: deck position i goes to seat i % playerCount at hand slot i / playerCount,
    * so with three seats positions 0, 3 and 6 go to seat 0. Only cardCount changes here; the START
    * animation shows the cards through extraCount.
    */
   public void dealCards() {
      // the last cards stay in the deck for the landlord
      int reserved = playerCount == 3 ? 3 : 8;

      for (int i = 0; i < deck.length - reserved; i++) {
         players[i % playerCount].cards[i / playerCount][0] = deck[i];
         players[i % playerCount].cardCount++;
      }
   }

   /**
    * Called once per paint in the START phase. It draws the pile as max(1, remaining / 20) card
    * backs stacked 2 pixels apart, so 100 remaining cards show five. It then draws a back at the
    * receiving seat's side and raises that seat's shown count by one. After the last card it calls
    * handleKey(0), whose START branch ends dealing.
    */
   public void dealAnimation(int total) {
      for (int i = 0; i < Math.max(1, (total - this.playedCount) / 20); i++) {
         this.drawButton(buttonPositions[4][0], 128 - buttonPositions[4][1] - 2 * i, 20);
      }

      int slot = Player.stageTable[playerCount - 3][this.playedCount % playerCount];
      this.drawButton(buttonPositions[slot][0], 128 - buttonPositions[slot][1], 10);
      players[this.playedCount % playerCount].extraCount++;
      players[this.playedCount % playerCount].layoutHand(players[this.playedCount % playerCount].extraCount);
      if (++this.playedCount >= total) {
         this.handleKey(0);
      }
   }

   /**
    * Opens bidding. The first bidder is the cut modulo playerCount, so cut 17 with three seats
    * gives seat 2. All bid choices are offered, and every panel is sent to its shifted end and
    * switched to its bid label there.
    */
   public void startRound() {
      highestBid = 0;
      bidder = (byte)(this.cutPosition % playerCount);
      this.turnSeat = bidder;
      readyCount = 0;
      this.setNextState(STATE_BID);
      this.updateBidButtons();

      for (int i = 0; i < players.length; i++) {
         this.setSeatState(i, 0, 0);
      }
   }

   /**
    * Bidding closes when every seat has bid or someone has bid 3. If nobody bid, the hand is
    * thrown in and redealt through restartGame. Otherwise the top bidder gets role 0, takes the
    * reserved cards and leads, and every panel is sent out to switch to card counts. Returns true
    * when bidding closed, so updateState skips the turn.
    */
   public boolean tryFinishBidding() {
      if (readyCount == playerCount || highestBid == 3) {
         if (highestBid == 0) {
            this.restartGame();
            return true;
         } else {
            highestBid = (byte)Math.max(1, highestBid);
            this.assignSeats(bidder);
            this.dealToSeat(bidder);
            players[bidder].layoutHand(players[bidder].cardCount);
            this.turnSeat = bidder;

            for (int i = 0; i < players.length; i++) {
               players[i].dirty = false;
               this.setSeatState(i, 0, 1);
            }

            this.roundOver = true;
            this.setNextState(STATE_PLAY);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * A bid takes the lead only when it is strictly higher, so with bids 1, 1, 2 the third seat
    * leads, and a pass (0) never does. The bid is stored in wins as the panel label. The turn
    * moves on, and the bidder's panel slides back in showing the label; computer seats also get a
    * bubble.
    */
   public void placeBid(int seat, int bid) {
      if (bid > highestBid) {
         bidder = (byte)seat;
         highestBid = (byte)bid;
      }

      players[seat].wins = bid;
      players[seat].dirty = true;
      readyCount++;
      this.advanceTurn();
      this.setSeatState(seat, 1, 0);
      if (this.turnSeat == 0) {
         this.updateBidButtons();
      }

      if (seat != 0) {
         String[] labels = new String[]{"不叫", "1分", "2分", "3分！"};
         showBubble(labels[bid], players[seat]);
      }
   }

   /**
    * Offers a pass plus only the bids above highestBid, re-centred: after a 1 the choices are
    * pass, 2 and 3. No row set exists for 3 because bidding closes at that bid.
    */
   public void updateBidButtons() {
      switch (highestBid) {
         case 0:
            this.menuItems = new short[][]{{16, 70, 0}, {40, 70, 1}, {64, 70, 2}, {88, 70, 3}};
            break;
         case 1:
            this.menuItems = new short[][]{{28, 70, 0}, {52, 70, 2}, {76, 70, 3}};
            break;
         case 2:
            this.menuItems = new short[][]{{40, 70, 0}, {64, 70, 3}};
      }
   }

   /**
    * role is each seat's offset from the given seat, 0 for that seat. With three players the seat
    * two after it gets 3, so role 2 is never used there.
    */
   public void assignSeats(int landlord) {
      for (int i = 0; i < playerCount; i++) {
         players[(landlord + i) % playerCount].role = (byte)i;
      }

      if (playerCount == 3) {
         players[(landlord + 2) % playerCount].role = 3;
      }
   }

   /**
    * Each touched 41-by-21 button places its bid for seat 0 at once, without the separate confirm
    * step that the keys use.
    */
   public void handleBidTouch(int x, int y) {
      for (int i = 0; i < this.menuItems.length; i++) {
         if (SpriteQueue.inRect(x, y, this.menuItems[i][0], this.menuItems[i][1], 41, 21)) {
            this.placeBid(0, this.menuItems[i][2]);
            this.idleTicks = 0;
         }
      }
   }

   /**
    * Draws each computer seat's label at its side. rounds (0..3) slides the label 8 pixels per
    * step sideways on sides 1 and 3, or 4 pixels up on side 2. gapY 0 shows the bid label; any
    * other value shows the card count. Afterwards rounds steps toward 3 while lineX is 0 and
    * toward 0 while lineX is 1, clamped to that range.
    */
   public void drawPlayers(boolean dealing) {
      for (int i = 0; i < players.length; i++) {
         int x = seatOffsets[Player.stageTable[playerCount - 3][i]][0];
         int y = seatOffsets[Player.stageTable[playerCount - 3][i]][1];
         if (players[i].role == 0) {
            // The role-0 seat gets a marker whose second frame shows once every 20 frames.
            SpriteQueue.queueImageRegion(16, players[i].panelX - 9, players[i].panelY, 18 * (GameMIDlet.frameCount % 20 == 0 ? 1 : 0), 0, 18, 17, 36, (byte)0, 30);
         }

         if (i != 0) {
            switch (Player.stageTable[playerCount - 3][i]) {
               case 1:
                  x += -8 * players[i].rounds;
                  break;
               case 2:
                  y -= 4 * players[i].rounds;
                  break;
               case 3:
                  x += 8 * players[i].rounds;
            }

            if (players[i].gapY == 0) {
               this.drawBidButton(x, y, players[i].wins, 100);
            } else {
               // While dealing, the count shows the cards animated so far rather than the real
               // hand size.
               byte count = dealing ? players[i].extraCount : players[i].cardCount;
               // The seat in lastPlaySeat blinks, hidden for two frames out of every four.
               if (i != this.lastPlaySeat || GameMIDlet.frameCount % 4 / 2 == 0) {
                  drawNumber((byte)19, count, x, y, 1, 100, 20);
               }
            }

            players[i].rounds += players[i].lineX == 0 ? 1 : -1;
            players[i].rounds = Math.min(3, players[i].rounds);
            players[i].rounds = Math.max(0, players[i].rounds);
         }
      }
   }

   /**
    * lineY is the slide target (0 moves toward rounds 3, 1 toward rounds 0) and gapX the content
    * (0 bid label, 1 card count). updateState applies them only when a panel reaches an end of its
    * slide.
    */
   public void setSeatState(int seat, int lineY, int gapX) {
      players[seat].lineY = lineY;
      players[seat].gapX = gapX;
   }

   /**
    * Bid labels sit side by side in image 2, 23 by 9 pixels each, so bid 2 starts at x 46.
    */
   public void drawBidButton(int x, int y, int bid, int layer) {
      SpriteQueue.queueImageRegion(2, x, y, 23 * bid, 0, 23, 9, 20, (byte)0, layer);
   }

   public void drawCardButtons() {
      for (int i = 0; i < this.menuItems.length; i++) {
         this.drawSelectedCard(this.menuItems[i][0], this.menuItems[i][1], this.menuItems[i][2], 40);
      }
   }

   public void handleKey(int key) {
      switch (state) {
         // Reached from dealAnimation once every card has been shown: lay out and sort every hand,
         // then open bidding.
         case STATE_START:
            for (int i = 0; i < players.length; i++) {
               players[i].layoutHand(players[i].cardCount);
               this.sortSeatHand(players[i]);
            }

            this.startRound();
            break;
         case STATE_BID:
            // Keys count only on seat 0's turn while bidding is open. The confirm keys only flag
            // the request, which dispatchPending carries out.
            if (this.turnSeat == 0 && readyCount != playerCount && highestBid != 3) {
               switch (key) {
                  case -21:
                  case -20:
                  case '5':
                     playRequested = true;
                     break;
                  case -5:
                  case '6':
                     menuSelection = (byte)Math.min(menuSelection + 1, this.menuItems.length - 1);
                     break;
                  case -2:
                  case '4':
                     menuSelection = (byte)Math.max(menuSelection - 1, 0);
               }

               this.idleTicks = 0;
            }
            break;
         case STATE_PLAY:
            // Keys go to seat 0's Player only on its turn and only before any seat has emptied its
            // hand.
            if (this.turnSeat == 0 && this.findWinnerSeat() == -1) {
               players[0].onCommand(key);
               this.idleTicks = 0;
            }
            break;
         case STATE_SHOW:
            switch (key) {
               // -22 quits the table. The confirm keys start another game at the same table in
               // free mode, and leave the table in story mode.
               case -22:
                  SpriteQueue.clearAllImages();
                  LandlordCanvas.changeState(LandlordCanvas.STATE_TRANSITION);
                  this.quitRequested = true;
                  break;
               case -21:
               case -20:
               case '5':
                  if (LandlordCanvas.isFreeMode) {
                     this.restoreScores();
                     this.restartGame();
                  } else {
                     SpriteQueue.clearAllImages();
                     LandlordCanvas.changeState(LandlordCanvas.STATE_TRANSITION);
                     this.quitRequested = false;
                  }
            }
            break;
         case STATE_MENU:
            switch (key) {
               case -22:
               case '*':
                  this.setNextState(STATE_PLAY);
                  break;
               case -21:
               case -20:
               case '5':
                  // Applies seat 0's skill to the seat under the cursor, seat menuSelection + 1,
                  // and spends all of its energy.
                  players[0].applySkill(players[0].kind, menuSelection + 1);
                  players[0].energy = 0;
                  break;
               case -6:
               case '8':
                  // The cursor stays within the players.length - 1 seats that the menu lists.
                  menuSelection = (byte)Math.min(menuSelection + 1, players.length - 2);
                  break;
               case -1:
               case '2':
                  menuSelection = (byte)Math.max(menuSelection - 1, 0);
            }
            break;
         case STATE_ITEM:
            switch (key) {
               case -22:
               case -21:
               case -20:
               case '5':
                  this.setNextState(STATE_PLAY);
            }
            break;
         case STATE_RESULT:
            switch (key) {
               case -22:
                  this.setNextState(STATE_PLAY);
            }
      }
   }

   /**
    * Carries out a confirmed bid outside the key handler: the bid under menuSelection is placed
    * for seat 0 and the flag is cleared. Other phases ignore the call.
    */
   public void dispatchPending(int key) {
      switch (state) {
         case STATE_BID:
            if (playRequested) {
               this.placeBid(0, this.menuItems[menuSelection][2]);
               this.idleTicks = 0;
               playRequested = false;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Lists every other seat as a target, rows 25 pixels apart, with the selected row pushed 10
    * pixels left.
    */
   public void drawMenu() {
      int x = 24;
      int y = 39;

      for (int i = 0; i < players.length - 1; i++) {
         SpriteQueue.queueFlaggedRect((byte)1, x - (menuSelection == i ? 10 : 0), y + 25 * i, 80, 23, true, 20, 11626764, 100);
         SpriteQueue.queueFlaggedRect((byte)1, x - (menuSelection == i ? 10 : 0), y + 25 * i, 79, 22, false, 20, 16773995, 100);
         SpriteQueue.queueText((byte)4, Player.names[players[i + 1].nameIndex], x - (menuSelection == i ? 10 : 0) + 40, y + 25 * i + 4, 17, 16777215, 100);
      }

      SpriteQueue.queueText((byte)4, "使用", 2, 126, 36, 0, 1);
      SpriteQueue.queueText((byte)4, "返回", 126, 126, 40, 0, 1);
   }

   /**
    * Common layers come first: the HUD, the bubble and each computer seat's panel. The phase then
    * decides what else is queued. START also advances dealing by one card per paint.
    */
   public void paint() {
      this.drawHud();
      if (this.showHand) {
         this.drawBubble();
      }

      for (int i = 1; i < players.length; i++) {
         players[i].drawPanel();
      }

      switch (state) {
         case STATE_START:
            this.drawPlayers(true);
            this.drawHands(true);
            this.dealAnimation(playerCount == 3 ? 51 : 100);
            break;
         case STATE_BID:
            this.drawPlayers(false);
            if (nextState != STATE_START) {
               this.drawHands(false);
            }

            this.drawButton(buttonPositions[4][0], 128 - buttonPositions[4][1], 20);
            // The bid buttons show only on seat 0's turn, while bidding is still open and no phase
            // change is pending.
            if (this.turnSeat == 0 && nextState == STATE_BID && highestBid != 3 && readyCount != playerCount) {
               this.drawCardButtons();
            }
            break;
         case STATE_PLAY:
            this.drawPlayers(false);
            this.drawHands(false);
            this.drawPlayedCards();
            break;
         case STATE_SHOW:
            this.drawPlayers(false);
            this.drawHands(false);
            this.drawPlayedCards();
            this.drawScoreboard(0, 7);
            break;
         case STATE_MENU:
            this.drawPlayers(false);
            this.drawHands(false);
            this.drawPlayedCards();
            this.drawMenu();
            break;
         case STATE_ITEM:
            this.drawPlayers(false);
            this.drawHands(false);
            this.drawPlayedCards();
            this.drawText();
            break;
         case STATE_RESULT:
            this.drawPlayers(false);
            this.drawHands(false);
            this.drawPlayedCards();
            this.drawScoreboard(0, 7);
            break;
         case STATE_DEAL:
            this.drawButton(buttonPositions[4][0], 128 - buttonPositions[4][1], 20);
      }
   }

   /**
    * The energy bar is 32 * energy / 4 pixels wide and full at 4, so energy 3 gives 24. The bid
    * and the stake factor are printed on the right.
    */
   public void drawHud() {
      this.display.drawBackground(15242789);
      SpriteQueue.queueShape((byte)6, 20, 108, 128, 0, 68, 68, 128, 128, -4990, 1);
      SpriteQueue.queueShape((byte)6, 25, 103, 123, 5, 73, 73, 123, 123, -11560651, 1);
      SpriteQueue.queueImageRegion(20, 0, 0, 0, 7, 38, 28, 20, (byte)0, 100);
      SpriteQueue.queueImageRegion(20, 3, 2, 0, 0, 32 * players[0].energy / 4, 7, 20, (byte)0, 100);
      SpriteQueue.queueImage(23, 85, 1, 20, (byte)0, 100);
      drawNumber((byte)19, highestBid, 112, 1, 0, 100, 20);
      drawNumber((byte)19, multiplier, 112, 14, 0, 100, 20);
   }

   /**
    * Code 52 maps to rank 13 and 53 to rank 14; the others map to code / 4, so code 45 is rank 11.
    */
   public static byte cardRank(int card) {
      switch (card) {
         case 52:
            return 13;
         case 53:
            return 14;
         default:
            return (byte)(card / 4);
      }
   }

   /**
    * Seat 0's hand is drawn card by card: the first 17 from baseX/baseY and the rest as a second
    * row from overflowX/overflowY. Each card is raised 5 pixels per unit of its column-1 mark,
    * with a pointer above the card at the Player's cursor. A computer seat with any cards draws a
    * single back and stops.
    */
   public void drawHands(boolean dealing) {
      for (int i = 0; i < players.length; i++) {
         byte count = dealing ? players[i].extraCount : players[i].cardCount;
         byte shown;
         if (i == 0) {
            shown = count;
         } else {
            shown = (byte)Math.min(i == 2 ? 25 : 20, count);
         }

         for (int card = 0; card < shown; card++) {
            if (i != 0) {
               SpriteQueue.queueImage(4, players[i].baseX, players[i].baseY, 36, (byte)0, 10);
               break;
            }

            int x;
            int y;
            int layer;
            if (card >= 17) {
               x = players[i].overflowX + players[i].stepX * (card - 17);
               y = players[i].overflowY + players[i].stepY * (card - 17) - players[i].cards[card][1] * 5;
               layer = 29 + (i == 0 ? 5 : 0);
            } else {
               x = players[i].baseX + players[i].stepX * card;
               y = players[i].baseY + players[i].stepY * card - players[i].cards[card][1] * 5;
               layer = 30 + (i == 0 ? 5 : 0);
            }

            this.drawCardFace(x, y, players[i].cards[card][0], layer, 36);
            if (card == players[i].cursor) {
               SpriteQueue.queueImage(21, x, y - 18, 36, (byte)0, layer);
            }
         }
      }
   }

   /**
    * Buckets value's distance from span / 2 into nine bands. -12..-10 gives 0, -9..-7 gives 1,
    * -6..-4 gives 2, -3..-1 gives 3, exactly 0 gives 4, and 1..3 up to 10..12 give 5..8. With span
    * 100, value 45 is offset -5 and gives 2; anything farther than 12 away gives -1.
    */
   public byte positionIndex(int value, int span) {
      int offset = value - span / 2;
      if (offset >= -12 && offset <= -10) {
         return 0;
      } else if (offset >= -9 && offset <= -7) {
         return 1;
      } else if (offset >= -6 && offset <= -4) {
         return 2;
      } else if (offset >= -3 && offset <= -1) {
         return 3;
      } else if (offset == 0) {
         return 4;
      } else if (offset >= 1 && offset <= 3) {
         return 5;
      } else if (offset >= 4 && offset <= 6) {
         return 6;
      } else if (offset >= 7 && offset <= 9) {
         return 7;
      } else if (offset >= 10 && offset <= 12) {
         return 8;
      } else {
         return -1;
      }
   }

   /**
    * Only the seat stored in lastPlaySeat has its discards drawn; -1 draws none.
    */
   public void drawPlayedCards() {
      // Draw layer per visual side, so discards from different sides stack in a fixed order.
      byte[] layers = new byte[]{46, 42, 40, 44};

      for (int i = 0; i < players.length; i++) {
         if (i == this.lastPlaySeat) {
            byte baseLayer = layers[Player.stageTable[playerCount - 3][i]];
            if (players[i].discardCount != 0) {
               for (int card = 0; card < players[i].discardCount; card++) {
                  int x;
                  int y;
                  int layer;
                  // As in drawHands, cards past the 17th continue from lastX/lastY one layer
                  // higher; tileStep steps x and rowCount steps y.
                  if (card >= 17) {
                     x = players[i].lastX + players[i].tileStep * (card - 17);
                     y = players[i].lastY + players[i].rowCount * (card - 17);
                     layer = baseLayer + 1;
                  } else {
                     x = players[i].tileX + players[i].tileStep * card;
                     y = players[i].tileY + players[i].rowCount * card;
                     layer = baseLayer;
                  }

                  this.drawCardFace(x, y, players[i].discarded[card], layer, 36);
               }
            }
         }
      }
   }

   /**
    * Draws one bid button, plus a highlight when its bid equals the bid under menuSelection.
    */
   public void drawSelectedCard(int x, int y, int bid, int layer) {
      short selected = this.menuItems[menuSelection][2];
      SpriteQueue.queueImage(1, x, y, 20, (byte)0, layer);
      this.drawBidButton(x, y + 2, bid, layer);
      if (selected == bid) {
         SpriteQueue.queueImage(8, x, y + 5, 20, (byte)0, layer);
      }
   }

   /**
    * Row 0 passes: seat 0 is marked as having acted, its discards and raised marks are cleared,
    * and the turn moves on. Row 1 hands the play to Player.playCards. Either touch resets the idle
    * delay.
    */
   public void handleTouch(int x, int y) {
      for (int i = 0; i < this.buttonRects.length; i++) {
         if (SpriteQueue.inRect(x, y, this.buttonRects[i][0], this.buttonRects[i][1], this.buttonRects[i][2], this.buttonRects[i][3])) {
            switch (i) {
               case 0:
                  // Passing is accepted only while pendingCards is set; resetSelection clears it
                  // when the turn returns to the seat in lastPlaySeat.
                  if (this.pendingCards != null) {
                     players[0].dirty = true;
                     players[0].discardCount = 0;
                     this.clearHandMarks(players[0]);
                     this.advanceTurn();
                  }
                  break;
               case 1:
                  players[0].playCards();
            }

            this.idleTicks = 0;
         }
      }
   }

   public void drawButton(int x, int y, int layer) {
      SpriteQueue.queueImage(4, x, y, 36, (byte)0, layer);
   }

   /**
    * Card faces are 14-by-18 cells at column card / 4 (the rank) and row card % 4, so code 45
    * comes from x 154, y 18. Jokers come from image 5, with 53 at x 0 and 52 at x 14.
    */
   public void drawCardFace(int x, int y, int card, int layer, int anchor) {
      switch (card) {
         case 52:
         case 53:
            SpriteQueue.queueImageRegion(5, x, y, 14 * (53 - card), 0, 14, 18, anchor, (byte)0, layer);
            break;
         default:
            SpriteQueue.queueImageRegion(3, x, y, 14 * (card / 4), 18 * (card % 4), 14, 18, anchor, (byte)0, layer);
      }
   }

   /**
    * Column 1 of each hand slot holds a card's raise mark; setting it to zero lowers every card.
    */
   public void clearHandMarks(Player player) {
      for (int i = 0; i < player.cardCount; i++) {
         player.cards[i][1] = 0;
      }
   }

   /**
    * Copies the reserved cards after the dealt ones. With three seats deck positions 51..53 go to
    * hand slots 17..19; with four, positions 100..107 go to slots 25..32. Re-sorting also clears
    * the marks.
    */
   public void dealToSeat(int seat) {
      int extra = playerCount == 3 ? 3 : 8;
      int handSize = playerCount == 3 ? 17 : 25;

      for (int i = 0; i < extra; i++) {
         players[seat].cards[handSize + i][0] = deck[handSize * playerCount + i];
         players[seat].cardCount++;
      }

      this.sortSeatHand(players[seat]);
   }

   /**
    * Marks are cleared after either order, because the insertion sort moves only card codes and
    * would otherwise leave marks on different cards.
    */
   public void sortSeatHand(Player player) {
      if (this.sortByValue) {
         this.insertionSortByRank(player);
      } else {
         this.groupByRank(player);
      }

      this.clearHandMarks(player);
   }

   /**
    * Sorts by card code, highest first, so jokers lead and same-rank codes stay together: codes 3,
    * 45, 53, 44 become 53, 45, 44, 3.
    */
   public void insertionSortByRank(Player player) {
      for (int i = 1; i < player.cardCount; i++) {
         if (player.cards[i][0] > player.cards[i - 1][0]) {
            byte card = player.cards[i][0];
            int j = i - 1;

            do {
               player.cards[j + 1][0] = player.cards[j][0];
            } while (--j >= 0 && card > player.cards[j][0]);

            player.cards[j + 1][0] = card;
         }
      }
   }

   /**
    * Orders the hand by how many cards share a rank, larger groups first and ties by higher rank,
    * so 3, 5, 5, 5, K, K becomes 5 5 5 K K 3. Unused rank groups have count 0, sort to the end and
    * add no cards.
    */
   public void groupByRank(Player player) {
      byte[][] groups = new byte[15][2];

      for (int i = 0; i < player.cardCount; i++) {
         byte rank = cardRank(player.cards[i][0]);
         groups[rank][0] = rank;
         groups[rank][1]++;
      }

      // order ranks by count, then by rank, both descending
      for (int i = 1; i < groups.length; i++) {
         if (groups[i][1] > groups[i - 1][1] || groups[i][1] == groups[i - 1][1] && groups[i][0] > groups[i - 1][0]) {
            byte[] group = groups[i];
            int j = i - 1;

            do {
               groups[j + 1] = groups[j];
            } while (--j >= 0 && (group[1] > groups[j][1] || group[1] == groups[j][1] && group[0] > groups[j][0]));

            groups[j + 1] = group;
         }
      }

      // The new 33-slot array replaces the hand, so every column-1 mark starts at zero.
      byte[][] sorted = new byte[33][2];
      byte count = 0;

      for (int i = 0; i < groups.length; i++) {
         if (groups[i][1] > 0) {
            for (int j = 0; j < player.cardCount; j++) {
               if (cardRank(player.cards[j][0]) == groups[i][0]) {
                  sorted[count][0] = player.cards[j][0];
                  count++;
               }
            }
         }
      }

      player.cards = sorted;
   }

   public void setLastPlaySeat(int seat) {
      this.lastPlaySeat = (byte)seat;
   }

   /**
    * A 128-by-97 table with a header row and then one 19-pixel row per seat. It shows the name,
    * this game's change right-aligned at x + 79, and the running total at x + 126. Seat 0's name
    * is blue (0x0000FF); in story mode seat 2's is red (0xFF0000).
    */
   public void drawScoreboard(int x, int y) {
      SpriteQueue.queueFlaggedRect((byte)1, x, y, 128, 97, true, 20, 16570257, 200);

      for (int i = 0; i < 6; i++) {
         SpriteQueue.queueRect((byte)3, x, y + 19 * i, 128, y + 19 * i, 20, 11689532, 200);
      }

      SpriteQueue.queueRect((byte)3, x, y, x, y + 97, 20, 11689532, 200);
      SpriteQueue.queueRect((byte)3, x + 46, y, x + 46, y + 97, 20, 11689532, 200);
      SpriteQueue.queueRect((byte)3, x + 79, y, x + 79, y + 97, 20, 11689532, 200);
      SpriteQueue.queueRect((byte)3, x + 127, y, x + 127, y + 97, 20, 11689532, 200);
      SpriteQueue.queueText((byte)4, "姓名", x + 1, y + 3, 20, 0, 200);
      SpriteQueue.queueText((byte)4, "得分", x + 47, y + 3, 20, 0, 200);
      SpriteQueue.queueText((byte)4, "总得分", x + 80, y + 3, 20, 0, 200);

      for (int i = 0; i < players.length; i++) {
         int color = 0;
         if (i == 0) {
            color = 255;
         } else if (i == 2 && !LandlordCanvas.isFreeMode) {
            color = 16711680;
         }

         SpriteQueue.queueText((byte)4, Player.names[players[i].nameIndex], x + 1, y + 21 + 19 * i, 20, color, 200);
         drawNumber((byte)19, players[i].roundScore, x + 79, y + 24 + 19 * i, 0, 200, 24);
         drawNumber((byte)19, players[i].score, x + 126, y + 24 + 19 * i, 0, 200, 24);
      }

      if (state == STATE_SHOW) {
         SpriteQueue.queueText((byte)4, "继续", 2, 126, 36, 0, 200);
      }

      SpriteQueue.queueText((byte)4, "退出", 126, 126, 40, 0, 200);
   }

   /**
    * Returns the first seat with an empty hand, or -1; the PLAY phase uses it as its game-over
    * test.
    */
   public byte findWinnerSeat() {
      for (int i = 0; i < players.length; i++) {
         if (players[i].cardCount == 0) {
            return (byte)i;
         }
      }

      return -1;
   }

   /**
    * Every phase request resets menuSelection, which DEAL uses as its step counter, so entering
    * DEAL always starts at step 0.
    */
   public void setNextState(byte next) {
      nextState = next;
      menuSelection = 0;
   }

   /**
    * Splits the absolute value into digits, least significant first; the do-while ensures 0 still
    * prints one digit. Anchor 20 writes left to right from x, with the minus one cell left of x.
    * Anchor 24 writes right to left ending at x, with the minus after the leftmost digit. For
    * example, -37 at anchor 24 with 5-pixel cells and spacing 0 places 7 at x, 3 at x - 5 and the
    * minus at x - 10. Other anchors draw nothing.
    */
   public static void drawNumber(byte image, int value, int x, int y, int spacing, int layer, int anchor) {
      int positive = 1;
      if (value < 0) {
         positive = 0;
         value = Math.abs(value);
      }

      int digitCount = 0;
      int[] digits = new int[10];

      do {
         digits[digitCount] = value % 10;
         value /= 10;
         digitCount++;
      } while (value > 0);

      // the strip holds the digits 0-9 followed by a minus sign
      int digitWidth = SpriteQueue.getImage(image).getWidth() / 11;
      int digitHeight = SpriteQueue.getImage(image).getHeight();
      switch (anchor) {
         case 20:
            if (positive == 0) {
               SpriteQueue.queueImageRegion(image, x - digitWidth, y, 10 * digitWidth, 0, digitWidth, digitHeight, anchor, (byte)0, layer);
            }

            for (int i = digitCount - 1; i >= 0; i--) {
               SpriteQueue.queueImageRegion(image, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, anchor, (byte)0, layer);
               x += spacing + digitWidth;
            }
            break;
         case 24:
            for (int i = 0; i <= digitCount - 1; i++) {
               SpriteQueue.queueImageRegion(image, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, anchor, (byte)0, layer);
               x -= spacing + digitWidth;
            }

            if (positive == 0) {
               SpriteQueue.queueImageRegion(image, x, y, 10 * digitWidth, 0, digitWidth, digitHeight, anchor, (byte)0, layer);
            }
      }
   }

   /**
    * Opens the text panel and requests the ITEM phase; drawText closes it again.
    */
   public void showText(String text, int icon, int extra) {
      this.text = text;
      this.textLength = text.length();
      this.textTicks = 0;
      this.textIcon = icon;
      this.setNextState(STATE_ITEM);
   }

   public void drawText() {
      int x = 0;
      int y = 39;
      SpriteQueue.queueFlaggedRect((byte)1, x, y, 128, 50, true, 20, 11626764, 100);
      SpriteQueue.queueFlaggedRect((byte)1, x, y, 127, 49, false, 20, 16773995, 100);
      int start = 0;
      int line = 0;

      int end;
      do {
         end = Math.min(start + 7, this.textLength);
         lineBuffer = this.text.substring(start, end);
         SpriteQueue.queueText((byte)4, lineBuffer, x + 2, y + line * 29 + 19, 36, 16777215, 100);
         start = end;
         line++;
      } while (end < this.textLength);

      if (this.textIcon >= 0) {
         this.drawCardFace(x + 60, y + 48, this.textIcon, 100, 36);
      }

      if (++this.textTicks > 30) {
         this.textTicks = 0;
         this.setNextState(STATE_PLAY);
      }
   }

   public void showToast(String message) {
      this.toastTick = 0;
      this.toastVisible = true;
      this.toastText = message;
   }

   /**
    * Height follows toastTick: 0, 7 and 14 pixels on frames 0..2, 21 on frames 3..7, then 14, 7
    * and 0 on frames 8..10. The text shows only on the full-height frames. The 11th call hides the
    * toast and resets the frame.
    */
   public void drawToast(int x, int y) {
      int height = 7 * (this.toastTick < 3 ? this.toastTick : (this.toastTick < 8 ? 3 : 10 - this.toastTick));
      SpriteQueue.queueFlaggedRect((byte)1, x, y - height / 2, 128, height, true, 20, 9127708, 150);
      SpriteQueue.queueFlaggedRect((byte)1, x - 1, y - height / 2, 129, height - 1, false, 20, 16291840, 150);
      if (this.toastTick >= 3 && this.toastTick < 8) {
         SpriteQueue.queueText((byte)4, this.toastText, 64, y - 8, 17, 16777215, 150);
      }

      if (++this.toastTick >= 11) {
         this.toastVisible = false;
         this.toastTick = 0;
      }
   }

   /**
    * Sizes the bubble for at most five characters per line. Seven characters give a width of five
    * character widths plus 4, and two lines each lineHeight tall plus 2. Side 1 is placed at x 25,
    * side 2 centred on x 64 and side 3 ending at x 103. Seat 0 never gets a bubble, and a bubble
    * lasts five paints.
    */
   static void showBubble(String message, Player player) {
      if (player.seat == 0) {
         return;
      }

      bubbleText = message;
      bubbleLength = message.length();
      bubbleTicks = 5;
      lineHeight = LandlordCanvas.SMALL_FONT.getHeight() + 1;
      bubbleWidth = Math.min(bubbleLength, 5) * LandlordCanvas.SMALL_FONT.charWidth('字') + 4;
      bubbleHeight = ((bubbleLength + 5) - 1) / 5 * lineHeight + 2;
      bubbleSide = Player.stageTable[playerCount - 3][player.seat];
      switch(bubbleSide) {
         case 1:
            bubbleX = 25;
            bubbleY = 63;
            break;
         case 2:
            bubbleX = 64 - bubbleWidth / 2;
            bubbleY = 58;
            break;
         case 3:
            bubbleX = 103 - bubbleWidth;
            bubbleY = 63;
      }
   }

   /**
    * Hidden while the text panel is up or requested. Each paint uses up one of bubbleTicks and
    * queues the frame, then the text in 5-character lines.
    */
   public void drawBubble() {
      if (state == STATE_ITEM || nextState == STATE_ITEM) return;

      if (bubbleTicks <= 0) return;
      bubbleTicks--;
      this.drawBubbleFrame(bubbleX, bubbleY, bubbleWidth, bubbleHeight, bubbleSide);
      int start = 0;
      int line = 0;

      int end;
      do {
         end = Math.min(start + 5, bubbleLength);
         lineBuffer = bubbleText.substring(start, end);
         SpriteQueue.queueText((byte)4, lineBuffer, bubbleX + 2, bubbleY + line * lineHeight + 2, 20, 16777215, 100);
         start = end;
         line++;
      } while (end < bubbleLength);
   }

   /**
    * Tail offset per side: side 1 hangs 4 pixels left of the box, side 2 sits centred just above
    * it, and side 3 starts at its right edge.
    */
   public void drawBubbleFrame(int x, int y, int width, int height, int side) {
      SpriteQueue.queueBox((byte)0, x, y, width, height, 10, 10, true, 20, 11626764, 100);
      SpriteQueue.queueBox((byte)0, x, y, width, height, 10, 10, false, 20, 16773995, 100);
      int tailX = 0;
      int tailY = 0;
      switch (side) {
         case 1:
            tailX = -4;
            tailY = 5;
            break;
         case 2:
            tailX = width / 2 - 4;
            tailY = -4;
            break;
         case 3:
            tailX = width;
            tailY = 5;
      }

      SpriteQueue.queueImageBytes(11, x + tailX, y + tailY, bubbleIcons[side - 1], 20, (byte)0, 100);
   }

   /**
    * Buying requires a score at least equal to the price and stock below 9. The price comes off
    * seat 0's total, and the new stock (column 2 + item) and total (column 8) are written into the
    * slot's record. Otherwise a toast refuses the purchase.
    */
   public void buyItem(int item) {
      if (players[0].score >= this.itemPrices[item]) {
         if (itemCounts[item] < 9) {
            players[0].score -= this.itemPrices[item];
            itemCounts[item]++;
            if (playerCount == 3) {
               threePlayerRecords[players[0].nameIndex][2 + item] = itemCounts[item];
               threePlayerRecords[players[0].nameIndex][8] = (short)players[0].score;
            } else {
               fourPlayerRecords[players[0].nameIndex][2 + item] = itemCounts[item];
               fourPlayerRecords[players[0].nameIndex][8] = (short)players[0].score;
            }
         } else {
            this.showToast("已经很多了");
         }
      } else {
         this.showToast("积分不足");
      }
   }

   /**
    * Callers must check that stock is above zero first, as useItem does.
    */
   public void consumeItem(int item) {
      itemUsed[item]++;
      itemCounts[item]--;
      if (playerCount == 3) {
         threePlayerRecords[players[0].nameIndex][2 + item] = itemCounts[item];
      } else {
         fourPlayerRecords[players[0].nameIndex][2 + item] = itemCounts[item];
      }
   }

   /**
    * Each item works in one phase, with a per-game limit from itemUsed. Item 0 raises seat 0's
    * energy gain to 2 in PLAY. In DEAL, item 1 resets the cut so seat 0 bids first, and item 3
    * moves the jokers toward seat 0. Item 4 doubles the stake in DEAL up to five times, from 1 to
    * 32. Item 5 sets canAct false on every computer seat in PLAY. Item 2 leaves for the character
    * screen, and a repeat use of it shows no toast.
    */
   public void useItem(int item) {
      if (itemCounts[item] > 0) {
         switch (item) {
            case 0:
               if (state == STATE_PLAY) {
                  if (itemUsed[item] == 0) {
                     players[0].energyGain = 2;
                     this.consumeItem(item);
                     this.showToast("集气加速");
                  } else {
                     this.showToast("已使用");
                  }
               } else {
                  this.showToast("只能在游戏中使用");
               }
               break;
            case 1:
               if (state == STATE_DEAL) {
                  if (itemUsed[item] == 0) {
                     this.cutPosition = 0;
                     this.consumeItem(item);
                     this.showToast("抢先叫分");
                  } else {
                     this.showToast("已使用");
                  }
               } else {
                  this.showToast("只能在发牌前使用");
               }
               break;
            case 2:
               if (state == STATE_PLAY) {
                  if (itemUsed[item] == 0) {
                     SpriteQueue.clearAllImages();
                     LandlordCanvas.changeState(LandlordCanvas.STATE_CHARACTERS);
                     this.consumeItem(item);
                     this.showToast("离开牌桌");
                  }
               } else {
                  this.showToast("只能在游戏中使用");
               }
               break;
            case 3:
               if (state == STATE_DEAL) {
                  if (itemUsed[item] == 0) {
                     this.hideLandlordCards();
                     this.consumeItem(item);
                     this.showToast("得到双王牌");
                  } else {
                     this.showToast("已使用");
                  }
               } else {
                  this.showToast("只能在发牌前使用");
               }
               break;
            case 4:
               if (state == STATE_DEAL) {
                  if (itemUsed[item] < 5) {
                     multiplier *= 2;
                     this.consumeItem(item);
                     this.showToast("得分翻倍");
                  } else {
                     this.showToast("翻倍不得超过5次");
                  }
               } else {
                  this.showToast("只能在发牌前使用");
               }
               break;
            case 5:
               if (state == STATE_PLAY) {
                  if (itemUsed[item] == 0) {
                     for (int i = 1; i < players.length; i++) {
                        players[i].canAct = false;
                     }

                     this.consumeItem(item);
                     this.showToast("所有电脑禁用技能");
                  } else {
                     this.showToast("已使用");
                  }
               } else {
                  this.showToast("只能在游戏中使用");
               }
         }
      } else {
         this.showToast("数量不足");
      }
   }

   /**
    * Collects the joker positions, two with three seats and four with four, and swaps them into
    * positions 0, playerCount, 2 * playerCount and so on. With three seats those are positions 0
    * and 3, which dealCards gives to seat 0.
    */
   public void hideLandlordCards() {
      byte count = 0;
      byte[] positions = new byte[playerCount == 3 ? 2 : 4];

      int i;
      for (i = 0; i < deck.length; i++) {
         if (deck[i] == 52 || deck[i] == 53) {
            positions[count] = (byte)i;
            count++;
         }
      }

      // move the jokers to the slots dealt to seat 0
      byte target = 0;

      for (i = 0; i < positions.length; i++) {
         byte tmp = deck[target];
         deck[target] = deck[positions[i]];
         deck[positions[i]] = tmp;
         target += playerCount;
      }
   }

   /**
    * Story slots supply the stage, pending flag, item counts and every seat's total. Free
    * slots supply only seat 0's total from stats column 1. Totals are assigned after createPlayers
    * because it replaces the array.
    */
   public void loadRound(boolean freeMode, int count, int slot) {
      short[] record;
      if (!freeMode) {
         if (count == 3) {
            record = threePlayerRecords[slot];
         } else {
            record = fourPlayerRecords[slot];
         }

         stage = (byte)record[1];
         pendingFlag = (byte)record[count == 3 ? 11 : 12];

         for (int i = 0; i < 6; i++) {
            itemCounts[i] = record[2 + i];
         }
      } else if (count == 3) {
         record = threePlayerStats[slot];
      } else {
         record = fourPlayerStats[slot];
      }

      // The kinds come from the canvas for this slot and are kept for restoreScores.
      this.tableCharacters = this.display.pickTableCharacters(slot);
      this.createPlayers(this.tableCharacters);
      if (!freeMode) {
         for (int i = 0; i < players.length; i++) {
            players[i].score = record[8 + i];
         }
      } else {
         // Free mode sets only seat 0's total, from stats column 1; the other seats' totals are
         // not set here.
         players[0].score = record[1];
      }
   }

   /**
    * Builds fresh players from tableCharacters for another free game, carrying over only the running
    * totals.
    */
   public void restoreScores() {
      for (int i = 0; i < players.length; i++) {
         savedScores[i] = players[i].score;
      }

      this.createPlayers(this.tableCharacters);

      for (int i = 0; i < players.length; i++) {
         players[i].score = savedScores[i];
      }
   }

   /**
    * Failures in either step, such as the store not existing yet, are printed and otherwise
    * ignored.
    */
   private void deleteRecords() {
      try {
         this.recordStore.closeRecordStore();
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
         RecordStore.deleteRecordStore("DDZ");
      } catch (Exception e) {
        e.printStackTrace();
      }
   }

   private void openRecords() {
      try {
         this.recordStore = RecordStore.openRecordStore("DDZ", true);
      } catch (Exception e) {
        e.printStackTrace();
      }
   }

   /**
    * Rebuilds the store so it holds a single record: the four tables row by row as 16-bit values,
    * then the intro byte. That is (120 + 130 + 60 + 60) * 2 + 1 = 741 bytes. The table sizes fix
    * this layout, so resizing a table changes what loadRecords expects to read. Any failure closes
    * the store and is printed.
    */
   public void saveRecords() {
      this.deleteRecords();
      this.openRecords();

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         for (int i = 0; i < threePlayerRecords.length; i++) {
            for (int j = 0; j < threePlayerRecords[i].length; j++) {
               out.writeShort(threePlayerRecords[i][j]);
            }
         }

         for (int i = 0; i < fourPlayerRecords.length; i++) {
            for (int j = 0; j < fourPlayerRecords[i].length; j++) {
               out.writeShort(fourPlayerRecords[i][j]);
            }
         }

         for (int i = 0; i < threePlayerStats.length; i++) {
            for (int j = 0; j < threePlayerStats[i].length; j++) {
               out.writeShort(threePlayerStats[i][j]);
            }
         }

         for (int i = 0; i < fourPlayerStats.length; i++) {
            for (int j = 0; j < fourPlayerStats[i].length; j++) {
               out.writeShort(fourPlayerStats[i][j]);
            }
         }

         out.writeByte(LandlordCanvas.introShown);
         byte[] data = bytes.toByteArray();
         bytes.close();
         out.close();
         this.recordStore.addRecord(data, 0, data.length);
         this.recordStore.closeRecordStore();
      } catch (Exception e) {
         try {
            this.recordStore.closeRecordStore();
         } catch (Exception ignored) {
         }

        e.printStackTrace();
      }
   }

   /**
    * Reads record 1, the first ID that a fresh record store assigns, in the same order saveRecords
    * wrote. Returns false on any failure, for example when no record exists yet. Tables read
    * before a failure keep the values already loaded.
    */
   public boolean loadRecords() {
      this.openRecords();

      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(this.recordStore.getRecord(1));
         DataInputStream in = new DataInputStream(bytes);

         for (int i = 0; i < threePlayerRecords.length; i++) {
            for (int j = 0; j < threePlayerRecords[i].length; j++) {
               threePlayerRecords[i][j] = in.readShort();
            }
         }

         for (int i = 0; i < fourPlayerRecords.length; i++) {
            for (int j = 0; j < fourPlayerRecords[i].length; j++) {
               fourPlayerRecords[i][j] = in.readShort();
            }
         }

         for (int i = 0; i < threePlayerStats.length; i++) {
            for (int j = 0; j < threePlayerStats[i].length; j++) {
               threePlayerStats[i][j] = in.readShort();
            }
         }

         for (int i = 0; i < fourPlayerStats.length; i++) {
            for (int j = 0; j < fourPlayerStats[i].length; j++) {
               fourPlayerStats[i][j] = in.readShort();
            }
         }

         LandlordCanvas.introShown = in.readByte();
         bytes.close();
         in.close();
         this.recordStore.closeRecordStore();
         return true;
      } catch (Exception e) {
         try {
            this.recordStore.closeRecordStore();
         } catch (Exception ignored) {
         }

        e.printStackTrace();
         return false;
      }
   }

   /**
    * Classifies a play from its 15 rank counts into a type code plus rank data: 0 none, 1 jokers
    * together, 2 four or more of one rank, 3 single, 4 pair, 6 triple, 5 pair run, 8 triple run, 7
    * triple plus pair, 9 triples plus pairs. Three-seat tables also accept 10 triple plus single,
    * 11 triples plus singles, 12 single run, 13 four plus two singles and 14 four plus two pairs.
    * The size checks here reject shapes that have leftover cards.
    */
   public byte[] findCombo(byte[] counts) {
      byte total = this.sumCounts(counts);
      if (total == 0) {
         return new byte[]{0};
      } else {
         byte[] combo;
         if (total == 1) {
            return this.findSingle(counts);
         } else {
            if (total == 2) {
               // With three seats, two cards that are both jokers are tried before a pair.
               if (playerCount == 3) {
                  combo = this.findRocket(counts);
                  if (combo[0] == 1) {
                     return combo;
                  }
               }

               return this.findPair(counts);
            } else if (total == 3) {
               return this.findTriple(counts);
            } else {
               // With four seats, four cards that are all jokers are tried first.
               if (total == 4 && playerCount == 4) {
                  combo = this.findRocket(counts);
                  if (combo[0] == 1) {
                     return combo;
                  }
               }

               if (total >= 4) {
                  combo = this.findBomb(counts);
                  // The group must be the whole play: four of a rank plus one other card fails
                  // here, because count 4 is not 5.
                  if (combo[0] == 2 && combo[2] == total) {
                     return combo;
                  }
               }

               if (total == 5) {
                  combo = this.findTripleWithPair(counts);
                  if (combo[0] == 7) {
                     return combo;
                  }
               }

               if (total >= 6 && total % 2 == 0) {
                  combo = this.findPairRun(counts);
                  // For example, 3 3 4 4 5 5 is a run of length 3, and 3 times 2 equals the 6
                  // cards.
                  if (combo[0] == 5 && combo[2] * 2 == total) {
                     return combo;
                  }
               }

               if (total >= 6 && total % 3 == 0) {
                  combo = this.findTripleRun(counts);
                  if (combo[0] == 8 && combo[2] * 3 == total) {
                     return combo;
                  }
               }

               if (total >= 10 && total % 5 == 0) {
                  combo = this.findPlane(counts);
                  if (combo[0] == 9 && combo[2] * 5 == total) {
                     return combo;
                  }
               }

               if (playerCount == 3) {
                  if (total == 4) {
                     combo = this.findTripleWithSingle(counts);
                     if (combo[0] == 10) {
                        return combo;
                     }
                  }

                  if (total >= 8 && total % 4 == 0) {
                     combo = this.findPlaneWithSingles(counts);
                     if (combo[0] == 11 && combo[2] * 4 == total) {
                        return combo;
                     }
                  }

                  if (total >= 5) {
                     combo = this.findSingleRun(counts);
                     if (combo[0] == 12 && combo[2] == total) {
                        return combo;
                     }
                  }

                  if (total == 6) {
                     combo = this.findBombWithTwoSingles(counts);
                     if (combo[0] == 13) {
                        return combo;
                     }
                  }

                  if (total == 8) {
                     combo = this.findBombWithTwoPairs(counts);
                     if (combo[0] == 14) {
                        return combo;
                     }
                  }
               }

               return new byte[]{0};
            }
         }
      }
   }

   /**
    * Turns card codes into per-rank counts with the same mapping as cardRank; only the first count
    * entries of cards are read.
    */
   public byte[] countRanks(byte[] cards, byte count) {
      byte[] counts = new byte[15];

      for (int i = 0; i < count; i++) {
         switch (cards[i]) {
            case 52:
               counts[13]++;
               break;
            case 53:
               counts[14]++;
               break;
            default:
               counts[cards[i] / 4]++;
         }
      }

      return counts;
   }

   /**
    * Returns the first rank with exactly one card, or 0 if there is none; findCombo calls it only
    * for a one-card play.
    */
   public byte[] findSingle(byte[] counts) {
      int rank = 0;

      for (int i = 0; i < counts.length; i++) {
         if (counts[i] == 1) {
            rank = i;
            break;
         }
      }

      return new byte[]{3, (byte)rank};
   }

   /**
    * Returns the first rank with exactly two cards, or type 0.
    */
   public byte[] findPair(byte[] counts) {
      for (int i = 0; i < counts.length; i++) {
         if (counts[i] == 2) {
            return new byte[]{4, (byte)i};
         }
      }

      return new byte[]{0, 0};
   }

   /**
    * Returns the first rank with exactly three cards, or type 0.
    */
   public byte[] findTriple(byte[] counts) {
      for (int i = 0; i < counts.length; i++) {
         if (counts[i] == 3) {
            return new byte[]{6, (byte)i};
         }
      }

      return new byte[]{0, 0};
   }

   /**
    * Returns the first rank holding four or more cards, together with that count, so
    * updateMultiplier can tell four-seat groups of 4 to 8 apart.
    */
   public byte[] findBomb(byte[] counts) {
      for (int i = 0; i < counts.length; i++) {
         if (counts[i] >= 4) {
            return new byte[]{2, (byte)i, counts[i]};
         }
      }

      return new byte[]{0, 0, 0};
   }

   /**
    * Takes the last rank among 0..12 with exactly four cards, then requires exactly two ranks with
    * one card each; a joker counts as a single.
    */
   public byte[] findBombWithTwoSingles(byte[] counts) {
      byte bombRank = -1;
      byte singles = 0;

      for (int i = 0; i < 13; i++) {
         if (counts[i] == 4) {
            bombRank = (byte)i;
         }
      }

      if (bombRank < 0) {
         return new byte[]{0, 0};
      } else {
         for (int i = 0; i < counts.length; i++) {
            if (counts[i] == 1) {
               singles++;
            }
         }

         if (singles != 2) {
            return new byte[]{0, 0};
         } else {
            return new byte[]{13, bombRank};
         }
      }
   }

   /**
    * Same as the previous finder, but the extras must be exactly two ranks with two cards each.
    */
   public byte[] findBombWithTwoPairs(byte[] counts) {
      byte bombRank = -1;
      byte pairs = 0;

      for (int i = 0; i < 13; i++) {
         if (counts[i] == 4) {
            bombRank = (byte)i;
         }
      }

      if (bombRank < 0) {
         return new byte[]{0, 0};
      } else {
         for (int i = 0; i < counts.length; i++) {
            if (counts[i] == 2) {
               pairs++;
            }
         }

         if (pairs != 2) {
            return new byte[]{0, 0};
         } else {
            return new byte[]{14, bombRank};
         }
      }
   }

   /**
    * Three seats need one of each joker, four seats two of each; the result carries no rank.
    */
   public byte[] findRocket(byte[] counts) {
      if (playerCount == 3) {
         if (counts[13] == 1 && counts[14] == 1) {
            return new byte[]{1};
         }
      } else if (counts[13] == 2 && counts[14] == 2) {
         return new byte[]{1};
      }

      return new byte[]{0};
   }

   /**
    * Scans ranks 0..11 (3 through A, so 2s and jokers never extend a run) for consecutive ranks
    * with exactly two cards. It stops at the first run of three or more, and a shorter run is
    * dropped when it breaks. 4 4 5 5 6 6 gives {5, 3, 3}: top rank 3, length 3.
    */
   public byte[] findPairRun(byte[] counts) {
      byte topRank = 0;
      byte length = 0;

      for (int i = 0; i < 12; i++) {
         if (counts[i] == 2) {
            topRank = (byte)i;
            length++;
         } else {
            if (length >= 3) {
               break;
            }

            if (length > 0) {
               length = 0;
            }
         }
      }

      if (length >= 3) {
         return new byte[]{5, topRank, length};
      } else {
         return new byte[]{0, topRank, length};
      }
   }

   /**
    * The same scan for ranks with exactly one card and runs of five or more: 3 4 5 6 7 gives {12,
    * 4, 5}.
    */
   public byte[] findSingleRun(byte[] counts) {
      byte topRank = 0;
      byte length = 0;

      for (int i = 0; i < 12; i++) {
         if (counts[i] == 1) {
            topRank = (byte)i;
            length++;
         } else {
            if (length >= 5) {
               break;
            }

            if (length > 0) {
               length = 0;
            }
         }
      }

      if (length >= 5) {
         return new byte[]{12, topRank, length};
      } else {
         return new byte[]{0, topRank, length};
      }
   }

   /**
    * The same scan for ranks with exactly three cards and runs of two or more: 3 3 3 4 4 4 gives
    * {8, 1, 2}.
    */
   public byte[] findTripleRun(byte[] counts) {
      byte topRank = 0;
      byte length = 0;

      for (int i = 0; i < 12; i++) {
         if (counts[i] == 3) {
            topRank = (byte)i;
            length++;
         } else {
            if (length >= 2) {
               break;
            }

            if (length > 0) {
               length = 0;
            }
         }
      }

      if (length >= 2) {
         return new byte[]{8, topRank, length};
      } else {
         return new byte[]{0, topRank, length};
      }
   }

   /**
    * The triple is the last rank in 0..12 with three cards, and any rank with one card, a joker
    * included, completes it. findCombo calls this only for four cards.
    */
   public byte[] findTripleWithSingle(byte[] counts) {
      byte tripleRank = -1;
      byte singleRank = -1;

      for (int i = 0; i < 13; i++) {
         if (counts[i] == 3) {
            tripleRank = (byte)i;
         }
      }

      if (tripleRank < 0) {
         return new byte[]{0, 0};
      } else {
         for (int i = 0; i < counts.length; i++) {
            if (counts[i] == 1) {
               singleRank = (byte)i;
            }
         }

         if (singleRank < 0) {
            return new byte[]{0, 0};
         } else {
            return new byte[]{10, tripleRank};
         }
      }
   }

   /**
    * Needs a rank with three cards plus a rank with two. Jokers can make the pair only in the
    * four-seat deck, where each joker appears twice.
    */
   public byte[] findTripleWithPair(byte[] counts) {
      byte tripleRank = -1;
      byte pairRank = -1;

      for (int i = 0; i < 13; i++) {
         if (counts[i] == 3) {
            tripleRank = (byte)i;
         }
      }

      if (tripleRank < 0) {
         return new byte[]{0, 0};
      } else {
         for (int i = 0; i < counts.length; i++) {
            if (counts[i] == 2) {
               pairRank = (byte)i;
            }
         }

         if (pairRank < 0) {
            return new byte[]{0, 0};
         } else {
            return new byte[]{7, tripleRank};
         }
      }
   }

   /**
    * Counts the first run of ranks with exactly three cards in 0..11, stopping at the first gap
    * once a run has begun. It needs at least two triples and exactly as many ranks with two cards,
    * so 3 3 3 4 4 4 9 9 J J gives {9, 1, 2}.
    */
   public byte[] findPlane(byte[] counts) {
      byte topRank = 0;
      byte length = 0;
      byte pairs = 0;

      for (int i = 0; i < 12; i++) {
         if (counts[i] == 3) {
            topRank = (byte)i;
            length++;
         } else {
            if (length > 1 || length > 0) {
               break;
            }
         }
      }

      if (length != 0 && length != 1) {
         for (int i = 0; i < counts.length; i++) {
            if (counts[i] == 2) {
               pairs++;
            }
         }

         if (pairs != length) {
            return new byte[]{0, 0, 0};
         } else {
            return new byte[]{9, topRank, length};
         }
      } else {
         return new byte[]{0, 0, 0};
      }
   }

   /**
    * Like findPlane, but the extras are ranks with exactly one card, so 3 3 3 4 4 4 9 J gives {11,
    * 1, 2}.
    */
   public byte[] findPlaneWithSingles(byte[] counts) {
      byte topRank = 0;
      byte length = 0;
      byte singles = 0;

      for (int i = 0; i < 12; i++) {
         if (counts[i] == 3) {
            topRank = (byte)i;
            length++;
         } else {
            if (length > 1 || length > 0) {
               break;
            }
         }
      }

      if (length != 0 && length != 1) {
         for (int i = 0; i < counts.length; i++) {
            if (counts[i] == 1) {
               singles++;
            }
         }

         if (singles != length) {
            return new byte[]{0, 0, 0};
         } else {
            return new byte[]{11, topRank, length};
         }
      } else {
         return new byte[]{0, 0, 0};
      }
   }

   /**
    * Total number of cards; a hand holds at most 33, which a byte holds.
    */
   public byte sumCounts(byte[] counts) {
      byte total = 0;

      for (int i = 0; i < counts.length; i++) {
         total += counts[i];
      }

      return total;
   }

   /**
    * Uses the same ordering as groupByRank, but on a plain card array. Returns a new 33-slot array
    * whose first count entries are the cards grouped by count and then rank, both descending; the
    * remaining slots stay 0.
    */
   public static byte[] groupCardsByRank(byte[] cards, int count) {
      byte[][] groups = new byte[15][2];

      for (int i = 0; i < count; i++) {
         byte rank = cardRank(cards[i]);
         groups[rank][0] = rank;
         groups[rank][1]++;
      }

      for (int i = 1; i < groups.length; i++) {
         if (groups[i][1] > groups[i - 1][1] || groups[i][1] == groups[i - 1][1] && groups[i][0] > groups[i - 1][0]) {
            byte[] group = groups[i];
            int j = i - 1;

            do {
               groups[j + 1] = groups[j];
            } while (--j >= 0 && (group[1] > groups[j][1] || group[1] == groups[j][1] && group[0] > groups[j][0]));

            groups[j + 1] = group;
         }
      }

      byte[] sorted = new byte[33];
      byte sortedCount = 0;

      for (int i = 0; i < groups.length; i++) {
         if (groups[i][1] > 0) {
            for (int j = 0; j < count; j++) {
               if (cardRank(cards[j]) == groups[i][0]) {
                  sorted[sortedCount] = cards[j];
                  sortedCount++;
               }
            }
         }
      }

      return sorted;
   }

   /**
    * At three seats, four of a kind doubles the stake. At four seats only groups of 6 or 7 double
    * and 8 triples, while groups of 4 or 5 leave it unchanged. Both jokers double at three seats
    * and all four triple at four seats. Other types change nothing.
    */
   public void updateMultiplier(byte[] combo) {
      short previous = multiplier;
      if (combo[0] == 2) {
         if (playerCount == 3) {
            multiplier *= 2;
         } else {
            switch (combo[2]) {
               case 6:
               case 7:
                  multiplier *= 2;
                  break;
               case 8:
                  multiplier *= 3;
            }
         }
      } else if (combo[0] == 1) {
         if (playerCount == 3) {
            multiplier *= 2;
         } else {
            multiplier *= 3;
         }
      }
   }

   /**
    * The skill of character kind 9, the one with no target: doubles the stake for the whole table.
    */
   public void applyTableSkill() {
      multiplier *= 2;
   }

   /**
    * Each end-of-game condition doubles once, so both together quadruple: 2 becomes 8.
    */
   public void applyBonus() {
      if (this.allSeatsReady()) {
         multiplier *= 2;
      }

      if (this.isLandlordAlmostOut()) {
         multiplier *= 2;
      }
   }

   /**
    * Zero-sum settlement. The landlord seat wins or loses multiplier * highestBid
    * against each other seat. Example: multiplier 2, bid 3, three players gives that seat +12 and
    * each other seat -6. roundScore keeps this round's change and score the running total.
    */
   public void settleScore(int winner) {
      byte landlord = Player.findLandlordSeat();
      if (winner == landlord) {
         players[landlord].roundScore = multiplier * highestBid * (playerCount - 1);
         players[landlord].score += players[landlord].roundScore;

         for (int i = 1; i < playerCount; i++) {
            players[(landlord + i) % playerCount].roundScore = -multiplier * highestBid;
            players[(landlord + i) % playerCount].score += players[(landlord + i) % playerCount].roundScore;
         }
      } else {
         // Four seats, factor 1, bid 2, and the role-0 seat loses: that seat gets -6 and each of
         // the other three +2.
         players[landlord].roundScore = -multiplier * highestBid * (playerCount - 1);
         players[landlord].score += players[landlord].roundScore;

         for (int i = 1; i < playerCount; i++) {
            players[(landlord + i) % playerCount].roundScore = multiplier * highestBid;
            players[(landlord + i) % playerCount].score += players[(landlord + i) % playerCount].roundScore;
         }
      }

      // Story mode stores every seat's total from record column 8 on. Free mode stores only seat
      // 0's total in stats column 1 and bumps one counter: 2 or 3 for a win or loss with role 0, 4
      // or 5 otherwise. A zero change counts as a loss.
      if (!LandlordCanvas.isFreeMode) {
         if (playerCount == 3) {
            for (int i = 0; i < players.length; i++) {
               threePlayerRecords[players[0].nameIndex][i + 8] = (short)players[i].score;
            }
         } else {
            for (int i = 0; i < players.length; i++) {
               fourPlayerRecords[players[0].nameIndex][i + 8] = (short)players[i].score;
            }
         }
      } else if (playerCount == 3) {
         threePlayerStats[players[0].nameIndex][1] = (short)players[0].score;
         if (players[0].role == 0) {
            if (players[0].roundScore > 0) {
               threePlayerStats[players[0].nameIndex][2]++;
            } else {
               threePlayerStats[players[0].nameIndex][3]++;
            }
         } else if (players[0].roundScore > 0) {
            threePlayerStats[players[0].nameIndex][4]++;
         } else {
            threePlayerStats[players[0].nameIndex][5]++;
         }
      } else {
         fourPlayerStats[players[0].nameIndex][1] = (short)players[0].score;
         if (players[0].role == 0) {
            if (players[0].roundScore > 0) {
               fourPlayerStats[players[0].nameIndex][2]++;
            } else {
               fourPlayerStats[players[0].nameIndex][3]++;
            }
         } else if (players[0].roundScore > 0) {
            fourPlayerStats[players[0].nameIndex][4]++;
         } else {
            fourPlayerStats[players[0].nameIndex][5]++;
         }
      }
   }

   /**
    * True when the role-0 seat has emptied its hand and no other seat has a positive actionCount.
    */
   public boolean allSeatsReady() {
      for (int i = 0; i < players.length; i++) {
         if (players[i].role == 0) {
            if (players[i].cardCount != 0) {
               return false;
            }
         } else if (players[i].actionCount > 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * True when the landlord seat still holds cards after exactly one action and some other
    * seat has already gone out.
    */
   public boolean isLandlordAlmostOut() {
      byte landlord = Player.findLandlordSeat();
      if (players[landlord].cardCount > 0 && players[landlord].actionCount == 1) {
         for (int i = 1; i < playerCount; i++) {
            if (players[(landlord + i) % playerCount].cardCount == 0) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * True when every computer panel sits at rounds 3, the end where updateState swaps content.
    * PLAY then sends all of them back in, showing card counts.
    */
   public boolean allPlayersReady() {
      for (int i = 0; i < players.length; i++) {
         if (i != 0 && players[i].rounds != 3) {
            return false;
         }
      }

      return true;
   }

   /**
    * Runs once per tick. A pending phase change lands first, then the panel targets are latched:
    * the content (gapY) only at rounds 3, and the slide direction (lineX) at either end, so a
    * panel never reverses mid-slide.
    */
   public void updateState() {
      if (state != nextState) {
         previousState = state;
         state = nextState;
      }

      for (int i = 1; i < players.length; i++) {
         if (players[i].rounds == 3) {
            players[i].gapY = players[i].gapX;
         }

         if (players[i].rounds == 3 || players[i].rounds == 0) {
            players[i].lineX = players[i].lineY;
         }
      }

      switch (state) {
         case STATE_BID:
            // While bidding, every sixth tick either closes bidding or asks the seat on turn to
            // bid.
            if (this.idleTicks < 5) {
               this.idleTicks++;
            } else {
               if (this.tryFinishBidding()) {
                  return;
               }

               this.idleTicks = 0;
               players[this.turnSeat].chooseAction();
            }
            break;
         case STATE_PLAY:
            if (this.allPlayersReady()) {
               for (int i = 1; i < players.length; i++) {
                  this.setSeatState(i, 1, 1);
               }
            }

            byte winner = this.findWinnerSeat();
            // The turn coming back to the seat in lastPlaySeat means every other seat passed.
            // Clearing pendingCards lets that seat lead anything.
            if (winner == -1 && this.turnSeat == this.lastPlaySeat) {
               this.resetSelection();
            }

            // A finished game waits through the same delay. applyBonus must run before settleScore
            // so the settlement uses the final factor; SHOW is requested after that.
            if (this.idleTicks < 5) {
               this.idleTicks++;
            } else if (winner != -1) {
               this.applyBonus();
               this.settleScore(winner);
               this.setNextState(STATE_SHOW);
               return;
            } else {
               this.idleTicks = 0;
               players[this.turnSeat].runTurn();
            }
            break;
         case STATE_DEAL:
            // DEAL is stepped through menuSelection. Step 0 plays the scripted exchange one line
            // per tick until it returns false. Step 1 shows the stage tip once per slot and saves
            // the cleared flag. Step 2 opens the item prompt when item 1, 3 or 4, the pre-deal
            // items, is in stock. Step 3 deals and requests START.
            switch (menuSelection) {
               case 0:
                  if (!this.tryAutoPlay()) {
                     menuSelection = 1;
                  }
                  break;
               case 1:
                  if (!LandlordCanvas.isFreeMode && pendingFlag == 1) {
                     LandlordCanvas.showText(this.tipTexts[stage], players[2].kind);
                     pendingFlag = 0;
                     if (playerCount == 3) {
                        threePlayerRecords[players[0].nameIndex][11] = (short)pendingFlag;
                     } else {
                        fourPlayerRecords[players[0].nameIndex][12] = (short)pendingFlag;
                     }
                  }

                  menuSelection = 2;
                  break;
               case 2:
                  if (!LandlordCanvas.isFreeMode && (itemCounts[1] > 0 || itemCounts[3] > 0 || itemCounts[4] > 0)) {
                     LandlordCanvas.changeState(LandlordCanvas.STATE_CONFIRM_ITEM);
                  }

                  menuSelection = 3;
                  break;
               case 3:
                  this.dealCards();
                  this.setNextState(STATE_START);
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Ends a trick: there is no play to beat and no discards are shown, and every seat's dirty and
    * stunned flags are cleared.
    */
   public void resetSelection() {
      this.pendingCards = null;
      this.setLastPlaySeat(-1);

      for (int i = 0; i < players.length; i++) {
         players[i].dirty = false;
         players[i].stunned = false;
      }
   }

   /**
    * While bidding, the turn stays put once bidding is complete; while playing, it stays put once
    * some seat is out. Otherwise it moves to the next seat index, wrapping at playerCount, and
    * that seat's cursor and flags are reset.
    */
   public void advanceTurn() {
      switch (state) {
         case STATE_BID:
            if (readyCount != playerCount && highestBid != 3) {
               break;
            }

            return;
         case STATE_PLAY:
            if (this.findWinnerSeat() != -1) {
               return;
            }
      }

      if (++this.turnSeat >= playerCount) {
         this.turnSeat = 0;
      }

      players[this.turnSeat].dirty = false;
      players[this.turnSeat].cursor = 0;
      players[this.turnSeat].dirty = false;
      players[this.turnSeat].turnDone = false;
   }
}
