/*
 * Plays rounds through Host: each test opens a table, sets seats, hands, turns and the pending set
 * directly on the game objects, then drives play with keys, frames or direct calls and checks
 * scores, records and states. A pending set uses findCombo's bytes, a type, a rank index and for
 * longer sets a length, so {3, 5} is a single 8 and {2, 2, 4} a bomb of four 5s. Table state 1 is
 * bidding, 2 play and 3 follows a settlement; canvas state 7 is the table screen and 9 the pause.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class RoundTest {
    private Object game;

    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    private void open(boolean free, int players) throws Exception {
        Host.openRound(free, players, 0);
        game = Host.game();
    }

    private void play(boolean free, int players) throws Exception {
        open(free, players);
        Host.bidUntilPlay();
    }

    /** The human's turn, answering seat 1. */
    private void humanTurn(int... pending) throws Exception {
        // Gives the turn to the human with seat 1 as the last to play, so pending must be beaten;
        // no arguments leave pendingCards null, a lead.
        Host.set(game, "turnSeat", (byte) 0);
        Host.set(game, "lastPlaySeat", (byte) 1);
        byte[] set = new byte[pending.length];
        for (int i = 0; i < set.length; i++) {
            set[i] = (byte) pending[i];
        }
        Host.set(game, "pendingCards", pending.length == 0 ? null : set);
    }

    private int landlord() throws Exception {
        // The static method returns a byte, boxed by invoke.
        return (Byte) Host.call("Player", "findLandlordSeat");
    }

    @Test
    public void beforeTheDealOpeningLinesTheTipOnceAndItemsOnlyInTheirPhase() throws Exception {
        open(false, 3);
        Host.call(game, "restartGame");
        Host.set(Host.seat(0), "kind", (byte) 2);
        Host.set(Host.seat(2), "kind", (byte) 5);
        Host.set("DoudizhuGame", "pendingFlag", (byte) 1);
        Host.set("DoudizhuGame", "stage", (byte) 3);
        short[] items = (short[]) Host.get("DoudizhuGame", "itemCounts");
        items[0] = 1;
        items[4] = 1;
        List<String> texts = new ArrayList<String>();
        // Up to 20 frames until state 19; whenever a prompt shows in state 14 its text is kept and
        // SELECT is pressed until it closes.
        for (int i = 0; i < 20 && Host.state() != 19; i++) {
            Host.frame();
            if (Host.state() == 14) {
                texts.add((String) Host.get("LandlordCanvas", "pendingText"));
            }
            while (Host.state() == 14) {
                Host.key(Host.SELECT);
            }
        }
        // Kinds 2 and 5 have four opening lines; then the stage's tip.
        assertEquals(5, texts.size());
        // The tip shown is the one for stage 3, index 3 of tipTexts.
        assertEquals(((String[]) Host.get(game, "tipTexts"))[3], texts.get(4));
        Host.key(Host.SELECT);
        // SELECT in state 19 opens the item screen, state 17.
        assertEquals(17, Host.state());
        // Before the deal the three items of play are marked as unusable.
        int marked = 0;
        for (int slot : Host.queued(Host.canvas, "drawItemShop")) {
            // Kind 5 slots are images, and image 14 is the mark being counted.
            boolean image = ((byte[]) Host.get("SpriteQueue", "kind"))[slot] == 5;
            marked += image && ((short[]) Host.get("SpriteQueue", "imageId"))[slot] == 14 ? 1 : 0;
        }
        assertEquals(3, marked);
        // SELECT on item 0 does nothing before the deal, while item 4, reached by DOWN and RIGHT,
        // is used now and doubles the multiplier to 2.
        Host.key(Host.SELECT);
        assertEquals(1, items[0]);
        Host.key(Host.DOWN);
        Host.key(Host.RIGHT);
        Host.key(Host.SELECT);
        assertEquals(0, items[4]);
        assertEquals(2, Host.num("DoudizhuGame", "multiplier"));
        Host.key(Host.LEFT_SOFT);
        Host.bidUntilPlay();
        items[4] = 1;
        // Once play has started item 4 is refused and item 0 is used, giving the human an energy
        // gain of 2.
        Host.call(game, "useItem", 4);
        Host.call(game, "useItem", 0);
        assertEquals(1, items[4]);
        assertEquals(0, items[0]);
        assertEquals(2, Host.num(Host.seat(0), "energyGain"));
        // A new deal at the same table: no lines and no tip again.
        Host.call(game, "restartGame");
        for (int i = 0; i < 10; i++) {
            Host.frame();
            assertTrue(Host.state() != 14);
        }
    }

    @Test
    public void dealGivesEachSeatItsCardsTheTopBidderTheRestAndNoBidDealsAgain() throws Exception {
        for (int players = 3; players <= 4; players++) {
            play(true, players);
            // Each seat gets 17 cards with three players and 25 with four; the landlord's extra 3
            // or 8 make 17*3+3 = 54 or 25*4+8 = 108 in all.
            int hand = players == 3 ? 17 : 25;
            int landlord = landlord();
            for (int seat = 0; seat < players; seat++) {
                // The landlord may have led already: what it played counts too.
                assertEquals(seat == landlord ? hand + (players == 3 ? 3 : 8) : hand,
                        Host.num(Host.seat(seat), "cardCount") + Host.num(Host.seat(seat), "discardCount"));
            }
            // The landlord's wins field equals the highest bid placed.
            assertEquals(Host.num("DoudizhuGame", "highestBid"), Host.num(Host.seat(landlord), "wins"));
        }
        open(true, 3);
        for (int i = 0; i < 3; i++) {
            // Every seat bids 0 in turn order; with no bid the table reaches state 7 within six
            // frames and deals again, giving seat 0 a fresh 17 cards.
            Host.call(game, "placeBid", Host.num(game, "turnSeat"), 0);
        }
        for (int i = 0; i < 6 && Host.tableState() == 1; i++) {
            Host.frame();
        }
        assertEquals(7, Host.tableState());
        Host.until(7, 1);
        assertEquals(17, Host.num(Host.seat(0), "cardCount"));
    }

    @Test
    public void humanPlaysAValidSetIsRefusedAnInvalidOnePassesAndGetsAHint() throws Exception {
        play(true, 3);
        // "K93" is cards 40, 24, 0, held against a single 8.
        Host.set(Host.seat(0), "role", (byte) 0);
        Host.hand(0, false, Host.cards("K93"));
        humanTurn(3, 5);
        // The first choice does not beat the 8, so the hand keeps three cards and state 14 shows
        // the refusal.
        Host.key(Host.RIGHT);
        Host.key(Host.RIGHT);
        Host.key(Host.UP);
        Host.key(Host.SELECT);
        assertEquals(3, Host.num(Host.seat(0), "cardCount"));
        assertEquals(14, Host.state());
        // After closing the prompt the next choice plays the 9, so pending becomes {3, 6} and seat
        // 1 moves.
        Host.key(Host.SELECT);
        Host.key(Host.DOWN);
        Host.key(Host.LEFT);
        Host.key(Host.UP);
        Host.key(Host.SELECT);
        assertEquals(2, Host.num(Host.seat(0), "cardCount"));
        assertArrayEquals(new byte[] {3, 6}, (byte[]) Host.get(game, "pendingCards"));
        assertEquals(1, Host.num(game, "turnSeat"));
        // Against a single A, SELECT passes: the turn goes to seat 1 and both cards stay.
        humanTurn(3, 11);
        Host.key(Host.SELECT);
        assertEquals(1, Host.num(game, "turnSeat"));
        assertEquals(2, Host.num(Host.seat(0), "cardCount"));
        humanTurn(3, 5);
        // Key 48, the 0 key, asks for a hint and key 53, the 5 key, plays; of K and 3 only the K
        // beats an 8, so pending becomes {3, 10}.
        Host.key(48);
        Host.key(53);
        assertArrayEquals(new byte[] {3, 10}, (byte[]) Host.get(game, "pendingCards"));
    }

    @Test
    public void aiSeatAnswersWithAHigherSetOrABombOrPasses() throws Exception {
        play(true, 3);
        // Seat 0 gets role 0, seat 1 role 1 and seat 2 role 3.
        int[] modes = {0, 1, 3};
        for (int seat = 0; seat < 3; seat++) {
            Host.set(Host.seat(seat), "role", (byte) modes[seat]);
        }
        Object ai = Host.seat(1);
        Host.set(game, "lastPlaySeat", (byte) 0);
        Host.set(game, "turnSeat", (byte) 1);
        Host.set(game, "pendingCards", new byte[] {3, 5});
        Host.hand(1, false, Host.cards("K"));
        // Holding only a K, seat 1 answers the single 8 with it, {3, 10}.
        Host.call(ai, "runTurn");
        assertArrayEquals(new byte[] {3, 10}, (byte[]) Host.get(game, "pendingCards"));
        Host.set(game, "lastPlaySeat", (byte) 0);
        Host.set(game, "pendingCards", new byte[] {4, 11});
        Host.set("DoudizhuGame", "multiplier", (short) 1);
        // A pair of A is answered with the four 5s as a bomb, which also doubles the multiplier
        // from 1 to 2.
        Host.hand(1, false, Host.cards("5555"));
        Host.call(ai, "runTurn");
        assertArrayEquals(new byte[] {2, 2, 4}, (byte[]) Host.get(game, "pendingCards"));
        assertEquals(2, Host.num("DoudizhuGame", "multiplier"));
        Host.set(game, "lastPlaySeat", (byte) 0);
        Host.set(game, "pendingCards", new byte[] {3, 11});
        // A lone 3 cannot beat a single A, so the AI passes: nothing is discarded and the card
        // stays.
        Host.hand(1, false, Host.cards("3"));
        Host.call(ai, "runTurn");
        assertEquals(0, Host.num(ai, "discardCount"));
        assertEquals(1, Host.num(ai, "cardCount"));
        // The random-skill character has kind 0 and casts a skill drawn at random on full energy.
        Host.set(ai, "nameIndex", (byte) 12);
        Host.set(ai, "kind", (byte) 0);
        Host.set(ai, "energy", (byte) 4);
        Host.set(ai, "turnDone", false);
        Host.set(game, "lastPlaySeat", (byte) 0);
        Host.hand(1, false, Host.cards("345"));
        Host.call(ai, "runTurn");
        assertEquals(0, Host.num(ai, "energy"));
    }

    @Test
    public void starUsesTheSkillWithFullEnergyAndATargetSkillGoesThroughTheMenu() throws Exception {
        play(false, 3);
        Object human = Host.seat(0);
        // A lead for the human; star, key 42, casts only at energy 4, so at 3 the multiplier stays
        // 1.
        humanTurn();
        Host.set(human, "kind", (byte) 9);
        Host.set(human, "energy", (byte) 3);
        Host.set("DoudizhuGame", "multiplier", (short) 1);
        Host.key(42);
        assertEquals(1, Host.num("DoudizhuGame", "multiplier"));
        Host.set(human, "energy", (byte) 4);
        // Kind 9's skill doubles the multiplier and spends the energy; the next frame puts the
        // table in state 5, and setting nextState to 2 and painting returns to play.
        Host.key(42);
        assertEquals(2, Host.num("DoudizhuGame", "multiplier"));
        assertEquals(0, Host.num(human, "energy"));
        Host.frame();
        assertEquals(5, Host.tableState());
        Host.set("DoudizhuGame", "nextState", (byte) 2);
        Host.frame();
        humanTurn();
        // Kind 3's skill needs a target: the frame after the star opens table state 4, where DOWN
        // and SELECT pick seat 2 and stun it.
        Host.set(human, "kind", (byte) 3);
        Host.set(human, "energy", (byte) 4);
        Host.key(42);
        Host.frame();
        assertEquals(4, Host.tableState());
        Host.key(Host.DOWN);
        Host.key(Host.SELECT);
        assertEquals(true, Host.get(Host.seat(2), "stunned"));
        assertEquals(0, Host.num(human, "energy"));
    }

    @Test
    public void winnerIsScoredZeroSumAndTheScoreViewGoesBack() throws Exception {
        play(true, 3);
        humanTurn();
        // The right soft key moves the table to state 6, and pressing it again returns to play,
        // state 2.
        Host.key(Host.RIGHT_SOFT);
        Host.frame();
        assertEquals(6, Host.tableState());
        Host.key(Host.RIGHT_SOFT);
        Host.frame();
        assertEquals(2, Host.tableState());
        int landlord = landlord();
        int farmer = (landlord + 1) % 3;
        // The stake is the highest bid times the multiplier, here 2, so a bid of 3 gives 6.
        int stake = 2 * Host.num("DoudizhuGame", "highestBid");
        Host.set("DoudizhuGame", "multiplier", (short) 2);
        for (int seat = 0; seat < 3; seat++) {
            // With two actions for the landlord and one for each farmer neither bonus applies, so
            // the multiplier stays 2 for scoring.
            Host.set(Host.seat(seat), "actionCount", (byte) (seat == landlord ? 2 : 1));
        }
        // Emptying a farmer's hand ends the round with the farmers winning.
        Host.set(Host.seat(farmer), "cardCount", (byte) 0);
        for (int i = 0; i < 10 && Host.tableState() != 3; i++) {
            Host.frame();
        }
        assertEquals(3, Host.tableState());
        // Zero sum: the landlord pays twice the stake and each farmer gains it, e.g. -12, 6 and 6
        // for a stake of 6; 3 - landlord - farmer is the third seat, since the seats add to 3.
        assertEquals(-2 * stake, Host.num(Host.seat(landlord), "roundScore"));
        assertEquals(stake, Host.num(Host.seat(farmer), "roundScore"));
        assertEquals(stake, Host.num(Host.seat(3 - landlord - farmer), "roundScore"));
        List<String> board = Host.texts(game, "drawScoreboard", 0, 7);
        assertTrue(board.contains("\u7ee7\u7eed") && board.contains("\u9000\u51fa"));
    }

    @Test
    public void systemMenuContinuesOpensSettingsAndHelpAndSurrenderSettlesAgainstTheHuman() throws Exception {
        play(true, 3);
        humanTurn();
        // The system menu opens on continue, then settings and help; with the cursor back on the
        // first entry, UP wraps to the last, surrender.
        Host.key(Host.LEFT_SOFT);
        assertEquals(16, Host.state());
        Host.key(Host.SELECT);
        assertEquals(7, Host.state());
        Host.key(Host.LEFT_SOFT);
        Host.key(Host.DOWN);
        Host.key(Host.SELECT);
        assertEquals(4, Host.state());
        Host.key(Host.LEFT_SOFT);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.SELECT);
        assertEquals(5, Host.state());
        Host.frame();
        Host.key(Host.SELECT);
        assertEquals(16, Host.state());
        Host.key(Host.UP);
        Host.key(Host.SELECT);
        assertEquals(7, Host.state());
        // Surrender settles on the next frame, leaving table state 3 and a negative round score
        // for the human.
        Host.frame();
        assertEquals(3, Host.tableState());
        assertTrue(Host.num(Host.seat(0), "roundScore") < 0);
    }

    private void endRound() throws Exception {
        // Enters the round-end state 21 and paints while the canvas stays in 21 or 26, at most 20
        // frames.
        Host.call("LandlordCanvas", "changeState", (byte) 21);
        for (int i = 0; i < 20 && (Host.state() == 21 || Host.state() == 26); i++) {
            Host.frame();
        }
    }

    @Test
    public void roundEndMovesTheStoryOnSendsALoserBackClearsTheLastStageAndCountsFreeGames() throws Exception {
        open(false, 3);
        short[][] records = (short[][]) Host.get("DoudizhuGame", "threePlayerRecords");
        // At stage 4 a positive human score moves on to a new deal and stores 5, the next stage,
        // at index 1 of the character's record.
        Host.set("DoudizhuGame", "stage", (byte) 4);
        Host.set(game, "quitRequested", false);
        Host.set(Host.seat(0), "score", 5);
        Host.set(Host.seat(2), "score", 0);
        endRound();
        assertEquals(1, Host.state());
        assertEquals(5, records[0][1]);
        // A negative human score sends the player back to the character table, state 12.
        Host.set(Host.seat(0), "score", -1);
        endRound();
        assertEquals(12, Host.state());
        // Winning stage 9 reaches state 8 and sets records[1][0] to 1, the flag whose 0 the
        // character table refuses.
        Host.set("DoudizhuGame", "stage", (byte) 9);
        Host.set(Host.seat(0), "score", 5);
        records[1][0] = 0;
        endRound();
        assertEquals(8, Host.state());
        assertEquals(1, records[1][0]);
        Host.key(Host.RIGHT_SOFT);
        assertEquals(12, Host.state());
        // A finished free round adds one to the four game counters of row 0 of threePlayerStats
        // and copies the human's score into index 1.
        play(true, 3);
        short[] stats = ((short[][]) Host.get("DoudizhuGame", "threePlayerStats"))[0];
        int games = stats[2] + stats[3] + stats[4] + stats[5];
        Host.set(Host.seat(1), "cardCount", (byte) 0);
        for (int i = 0; i < 100 && Host.tableState() != 3; i++) {
            Host.frame();
        }
        assertEquals(games + 1, stats[2] + stats[3] + stats[4] + stats[5]);
        assertEquals(Host.num(Host.seat(0), "score"), stats[1]);
        // The left soft key after the settlement deals again, table state 7.
        Host.key(Host.LEFT_SOFT);
        assertEquals(7, Host.tableState());
    }

    @Test
    public void savedRecordsAreReadBack() throws Exception {
        open(false, 3);
        short[][] three = (short[][]) Host.get("DoudizhuGame", "threePlayerRecords");
        short[][] four = (short[][]) Host.get("DoudizhuGame", "fourPlayerStats");
        three[3][5] = 7;
        four[9][5] = 4;
        // Saving goes to the in-memory record store the emulator started with; zeroing the values
        // before loadRecords shows they come back from it.
        Host.set("LandlordCanvas", "introShown", (byte) 1);
        Host.call(game, "saveRecords");
        three[3][5] = 0;
        four[9][5] = 0;
        Host.set("LandlordCanvas", "introShown", (byte) 0);
        assertEquals(true, Host.call(game, "loadRecords"));
        assertEquals(7, three[3][5]);
        assertEquals(4, four[9][5]);
        assertEquals(1, Host.num("LandlordCanvas", "introShown"));
    }

    @Test
    public void hidingThePlayPausesAndShowingRendersOneFrameAndStaysPaused() throws Exception {
        play(true, 3);
        // Hiding pauses play in state 9, and painting keeps it there.
        Host.call(Host.canvas, "hideNotify");
        assertEquals(9, Host.state());
        Host.frame();
        assertEquals(9, Host.state());
        Host.call(Host.canvas, "showNotify");
        // showNotify also asks the host for a repaint; give it the time.
        Thread.sleep(300);
        // showNotify may leave the canvas in state 7 until one more frame is painted, and that
        // frame must bring it back to 9.
        if (Host.state() == 7) {
            Host.frame();
        }
        assertEquals(9, Host.state());
        Host.frame();
        assertEquals(9, Host.state());
        // Only the left soft key leaves the pause, back to state 7.
        Host.key(Host.LEFT_SOFT);
        assertEquals(7, Host.state());
    }
}
