/**
 * 斗地主中的一个座位.
 * 记录了手牌和座位的一些数据
 */
public class Player {
    byte seat; //座位号
    /**
     * Role in the current hand. The value 0 marks the landlord, which is the seat findLandlordSeat
     * returns, and chooseResponse branches on values 0 to 3.
     */
    byte role;
    /**
     * Set whenever discarded or discardCount change for this seat. Skill 4 clears it on the seat
     * whose play it takes over.
     */
    boolean dirty;
    /**
     * Character kind. It picks the skill in applySkill and onCommand, the row of texts to speak,
     * and the frame offset in drawPanel. Kind 0 has no skill.
     */
    byte kind;
    /**
     * Index into names. The constructor maps 10 to 12 onto kind 0, and runTurn treats 12 specially
     * by rolling a random skill kind each turn.
     */
    byte nameIndex;
    boolean stunned; //是否眩晕
    /**
     * When false, runTurn never casts a skill and only plays or passes.
     */
    boolean canAct = true;
    /**
     * Read by runTurn to decide between casting a skill and playing or passing normally.
     */
    boolean turnDone;
    byte energy; //能量,上限4
    byte energyGain = 1; //每次获得的能量,默认1
    /**
     * Display names indexed by nameIndex, joined into skill and hint messages.
     */
    static String[] names = new String[]{
            "", "", "", "",
            "", "", "", "",
            "", "", "", "",
            "",
    };
    /**
     * The first index is kind and the second picks the line: 0 when leading with a top rank above
     * 7, 1 when following with one, 2 spoken by a seat whose play was just beaten.
     */
    static String[][] texts; //每个角色的台词
    byte actionCount = 0; //出牌次数
    byte extraCount;
    /**
     * Only slots below cardCount are the live hand. The flag must stay 0 or 1, because playCards
     * adds it straight into the rank counts.
     */
    byte[][] cards = new byte[33][2]; //[i][0]卡牌的序号,[i][1]卡牌是否选中
    byte cardCount; //手中的牌数量
    /**
     * Filled in play order, then regrouped by rank through groupCardsByRank. Skill 4 copies
     * another seat's array into this one.
     */
    byte[] discarded = new byte[33]; //最近打出的牌
    byte discardCount; //记录最后出牌的数量

    int wins = 0;
    int rounds = 0;

    int lineX;
    int lineY;
    int gapX;
    int gapY;
    int score;
    int roundScore;

    byte bonus;

    /**
     * Screen origin of the hand. Card i sits at base plus i times step, which is also the position
     * clickCard hit-tests against.
     */
    int baseX;
    int baseY;
    int stepX;
    int stepY;
    /**
     * Start of a second row for bottom hands of more than 17 cards, placed so that row ends near x
     * 127.
     */
    int overflowX;
    int overflowY;

    /**
     * Layout of the row of cards this seat last played, computed by layoutCompact.
     */
    int tileX;
    int tileY;
    int tileStep;
    int rowCount;
    int lastX;
    int lastY;

    DoudizhuGame table; //所在的牌桌

    /**
     * Either 3 or 4: it indexes stageTable as playerCount - 3 and switches rules such as the joker
     * bomb size and which patterns findPattern tries.
     */
    static byte playerCount; //玩家人数
    /**
     * Per-rank count, 15 slots, of cards already played by any seat. currentHandCounts subtracts
     * it to estimate what the other seats can still hold.
     */
    static byte[] tally; //已打出的各点数牌数统计

    public static final int SEVEN = 7;
    public static final int TWO = 2;
    public static final int FOURTEEN = 14;
    public static final int EIGHTEEN = 18;

    public static final int FIVE = 5;
    public static final int SEVENTEEN = 17;

    /**
     * Row playerCount - 3, column seat gives the position code used by layoutHand and layoutPanel:
     * 0 bottom, 1 left, 2 opposite, 3 right. The three-player row never uses the opposite spot.
     */
    static byte[][] stageTable = new byte[][]{
            {0, 1, 3}, {0, 1, 2, 3}
    };

    /**
     * Scratch counter filled by countMoves. Every caller zeroes it first, and countMoveOptions,
     * minimizeCost, pickBest and chooseAction all overwrite it, so it must be read right after the
     * call that fills it.
     */
    int moveCount = 0;
    /**
     * Wraps around in both directions in onCommand and is reset to 0 after each play.
     */
    int cursor = 0; //光标所在的牌

    /**
     * Anchor of this seat's character panel, set by layoutPanel and used by drawPanel.
     */
    public int panelX;
    public int panelY;

    /**
     * Binds the seat to its table: i is the seat index and k the name index. kind, energyGain and
     * autoPlay are all derived from them here.
     */
    public Player(DoudizhuGame table, int i, int k) {
        this.table = table;
        seat = (byte) i;
        nameIndex = (byte) k;
        // Name indices 10, 11 and 12 get kind 0, so they have no manual skill. Index 12 also gains
        // 2 energy per beaten play instead of 1.
        switch (nameIndex) {
            case 10:
                kind = 0;
                break;
            case 11:
                kind = 0;
                break;
            case 12:
                kind = 0;
                energyGain = 2;
                break;
            default:
                kind = (byte) k;
        }
        // Reads DoudizhuGame.playerCount, not Player.playerCount, so that value must be set before
        // any seat is built.
        if (stageTable[DoudizhuGame.playerCount - 3][seat] == 1) {
            autoPlay = true;
        }
    }


    /**
     * Places the hand according to the seat's position code. A bottom hand is centred, with cards
     * 7 pixels apart and 14 wide; side and opposite hands only get a fixed origin.
     */
    public void layoutHand(int cardCount) {
        // Other seats are laid out for at most 20 cards, or 25 for seat 2, so a hand grown by
        // skills keeps a bounded layout.
        if (seat != 0) cardCount = (byte) Math.min(seat == 2 ? 25 : 20, cardCount);
        switch (stageTable[playerCount - 3][seat]) {
            case 0: //底部
                // Centres up to 17 cards on x 64. With 10 cards the width is 9 * 7 + 14 = 77,
                // giving 64 - 38 = 26; with 17 cards it is 126, giving 1, and the max keeps it
                // from going negative.
                baseX = 64 - ((Math.min(17, cardCount) - 1) * 7 + 14) / 2;
                baseX = Math.max(0, baseX);
                baseY = 126;
                stepX = 7;
                if (cardCount > 17) { //超过一行的牌放到第二行
                    // Cards past the 17th go on a row 14 pixels higher. With 20 cards, the 3
                    // extras start at 127 - 2 * 7 - 14 = 99.
                    overflowX = 127 - (cardCount - 17 - 1) * 7 - 14;
                    overflowX = Math.max(0, overflowX);
                    overflowY = 112;
                }
                break;
            case 1: //左边
                baseX = 10;
                baseY = 98;
                break;
            case 2: //对面
                baseX = 57;
                baseY = 85;
                break;
            case 3: //右边
                baseX = 104;
                baseY = 98;
                break;
        }
    }

    /**
     * Same centring as the bottom hand, but at y 78 for the cards just played. When more than 17
     * were played, a second row starts 11 pixels lower at the same x.
     */
    public void layoutCompact(int cardCount) {
        tileX = 64 - (((byte) Math.min(17,
                cardCount) - 1) * 7 + 14) / 2;
        tileY = 78;
        tileX = Math.max(0, tileX);
        tileStep = 7;
        if (cardCount > 17) {
            lastX = tileX;
            lastY = tileY + 11;
        }
    }

    /**
     * Checks the selected cards against the pending play, moves them to discarded, compacts the
     * hand, rewards the beaten seat and hands the turn on. An illegal selection returns early with
     * discardCount still 0, which is how onCommand notices a rejected play.
     */
    public void playCards() { //对选中的牌进行出牌
        byte[] types;
        discardCount = 0;
        // 15 rank slots; the 0 or 1 selection flag is summed, so unselected cards add nothing.
        byte[] selected = new byte[15]; //选中的各点数数量
        for (int i = 0; i < cards.length; i++) {
            selected[table.cardRank(cards[i][0])] += cards[i][1];
        }
        // Uses the pattern layout: [0] is the type code, with 0 meaning no valid combination, [1]
        // the rank and [2] the length or card count.
        types = table.findCombo(selected);
        // When leading, any valid combination is accepted.
        if (table.pendingCards == null) {
            if (types[0] == 0) {
                return;
            }
        } else {
            switch (table.pendingCards[0]) {
                case 1: //场上是王炸,压不住
                    return;
                case 2:
                    // Against a bomb, only the joker bomb or a bigger bomb works: more cards, or
                    // as many cards of a higher rank. For example, five cards of rank 0 beat four
                    // of rank 6.
                    switch (types[0]) {
                        case 1:
                            break;
                        case 2:
                            if ((types[2] >= table.pendingCards[2] && (types[2] == table.pendingCards[2] ? types[1] > table.pendingCards[1] : true))
                            ) {
                            } else {
                                return;
                            }
                            break;
                        default:
                            return;
                    }
                    break;
                default:
                    // Against any other play, the joker bomb and every bomb win.
                    switch (types[0]) {
                        case 1:
                        case 2:
                            break;
                        case 5:
                        case 8:
                        case 9:
                        case 11:
                        case 12:
                            // Runs and run-based combinations must match the type and length
                            // exactly and have a higher top rank.
                            if (types[0] == table.pendingCards[0] && types[2] == table.pendingCards[2] && types[1] > table.pendingCards[1]) ;
                            else {
                                return;
                            }
                            break;
                        default:
                            // All remaining types only need the same type and a higher rank.
                            if (types[0] == table.pendingCards[0] && types[1] > table.pendingCards[1]) ;
                            else {
                                return;
                            }
                    }
                    break;
            }
        }
        // A single pass removes selected cards and slides each kept card left over the freed
        // slots. With A selected and B kept, A becomes -1 and B moves into slot 0, so kept cards
        // stay contiguous and in order.
        for (int i = 0; i < cards.length; i++) {
            if (cards[i][1] == 1) { //选中了
                discarded[discardCount] = cards[i][0];
                cards[i][0] = -1;
                cards[i][1] = 0; //不是选中状态
                discardCount++;
            } else {//前面的牌要进行紧缩
                if (i > 0) {
                    for (int j = i; j > 0 && cards[j - 1][0] == -1; j--) {
                        cards[j - 1][0] = cards[j][0];
                        cards[j][0] = -1;
                    }
                }
            }
        }
        // This block must run before setLastPlaySeat, because lastPlaySeat still names the seat
        // whose play was just beaten.
        if (table.pendingCards != null) {
            // The beaten seat speaks only when its top rank was above 7 and the clash is between
            // the landlord and a non-landlord.
            if (role == 0) {
                if (table.pendingCards[1] > 7) {
                    table.showBubble(texts[DoudizhuGame.players[table.lastPlaySeat].kind][2], DoudizhuGame.players[table.lastPlaySeat]);
                }
            } else {
                if (table.lastPlaySeat != findLandlordSeat()) {
                } else {
                    if (table.pendingCards[1] > 7) {
                        table.showBubble(texts[DoudizhuGame.players[table.lastPlaySeat].kind][2], DoudizhuGame.players[table.lastPlaySeat]);
                    }
                }
            }
            // Outside free mode, the beaten seat gains its energyGain, capped at 4, which is the
            // amount a skill needs.
            if (!LandlordCanvas.isFreeMode) {
                DoudizhuGame.players[table.lastPlaySeat].energy += DoudizhuGame.players[table.lastPlaySeat].energyGain;
                if (DoudizhuGame.players[table.lastPlaySeat].energy > 4) {
                    DoudizhuGame.players[table.lastPlaySeat].energy = 4;
                }
            }
        }
        // Recomputed from the same counts, so the table now holds this play as the one to beat.
        table.pendingCards = table.findCombo(selected);
        discarded = DoudizhuGame.groupCardsByRank(discarded, discardCount);
        // cardCount shrinks before layoutHand, so the layout sees the new hand size.
        cardCount -= discardCount;
        layoutHand(cardCount);
        layoutCompact(discardCount);
        dirty = true;
        // Adds the played counts to the shared tally that currentHandCounts relies on.
        addToTally(selected);
        table.setLastPlaySeat(seat);
        table.advanceTurn();
        table.sortSeatHand(this);
        cursor = 0;
        actionCount++;
        table.updateMultiplier(table.pendingCards);
    }

    /**
     * AI counterpart of playCards: it removes cards matching a per-rank count array instead of the
     * selection, then sets the pending play from what was removed. It counts pattern down to zero,
     * so callers must use that array first; resolveResponse calls addToTally before this.
     */
    public void discardMatched(byte[] pattern) {
        actionCount++;
        discardCount = 0;
        for (int i = 0; i < cardCount; i++) {
            for (int j = 0; j < pattern.length; j++) {
                // A card is taken while its rank still has cards to give, and it is marked -1 for
                // compaction.
                if (pattern[j] > 0 && DoudizhuGame.cardRank(cards[i][0]) == j) {
                    discarded[discardCount] = cards[i][0];
                    discardCount++;
                    cards[i][0] = -1;
                    pattern[j]--;
                }
            }
        }
        //紧缩手牌
        for (int i = 0; i < cardCount; i++) {
            if (i > 0) {
                for (int j = i; j > 0 && cards[j - 1][0] == -1; j--) {
                    cards[j - 1][0] = cards[j][0];
                    cards[j][0] = -1;
                }
            }
        }
        // The compaction above runs on the old cardCount, so the subtraction has to come after it.
        cardCount -= discardCount;

        // The pending play is rebuilt from the removed cards, so it describes exactly what left
        // the hand.
        table.pendingCards = table.findCombo(table.countRanks(discarded, discardCount));
        discarded = DoudizhuGame.groupCardsByRank(discarded, discardCount);
        layoutHand(cardCount);
        layoutCompact(discardCount);
        dirty = true;
        table.setLastPlaySeat(seat);
    }

    /**
     * Builds rank counts of the hand, asks chooseResponse (the same chooser the AI uses) for a
     * play, and marks matching cards as selected. When the chooser returns null, a message tells
     * the player to pass.
     */
    public void askResponse() { //提示:自动选中建议出的牌
        byte[] hand, findCombo, counts;
        hand = new byte[cardCount];
        for (int i = 0; i < cardCount; i++) {
            hand[i] = cards[i][0];
        }
        counts = table.countRanks(hand, cardCount);
        findCombo = chooseResponse(counts);

        if (findCombo != null) {
            // Expanded into counts, so the loop selects the right number of cards per rank; a pair
            // of rank 5 selects the first two rank-5 cards in hand order.
            findCombo = expandPattern(findCombo);
            for (int i = 0; i < cardCount; i++) {
                for (int j = 0; j < findCombo.length; j++) {
                    if (findCombo[j] > 0 && DoudizhuGame.cardRank(cards[i][0]) == j) {
                        cards[i][1] = 1;
                        findCombo[j]--;
                    }
                }
            }
        } else {
            LandlordCanvas.showText("得饶人处且饶人!", kind);
        }
    }

    /**
     * Drives one turn of an AI seat; seat 0 is never driven here. A stunned seat loses the turn;
     * otherwise the seat casts a skill when it has full energy and a usable kind, or else plays or
     * passes through resolveResponse.
     */
    public void runTurn() {
        if (seat == 0) return;
        // A stun lasts exactly one turn: it is cleared here and the seat passes.
        if (stunned) {
            stunned = false;
            cancelSelection();
            table.advanceTurn();
        } else {
            int kind;
            if (nameIndex == 12) {
                // The unsigned shift keeps the value non-negative, so the modulo gives 0 to 7 and
                // the rolled kind is 1 to 8.
                kind = ((DoudizhuGame.random.nextInt() >>> 1) % 8) + 1;
            } else {
                kind = this.kind;
            }
            // No skill is cast without canAct, a full 4 energy and a non-zero kind.
            if (!canAct || this.energy < 4 || kind == 0) {
                turnDone = true;
            } else if (kind == 4) {
                if (table.lastPlaySeat != -1) {
                    if (role != 0) {
                        if (DoudizhuGame.players[table.lastPlaySeat].role != 0) {
                            turnDone = true;
                        }
                    }
                } else {
                    turnDone = true;
                }
            }
            // A cast skill replaces playing cards; castSkill advances the turn only for kind 4.
            if (!turnDone) {
                castSkill(kind);
                turnDone = true;
            } else { //正常出牌或者过牌
                resolveResponse();
                table.advanceTurn();
            }
        }
    }

    /**
     * AI skill entry: the target comes from pickTarget. Only kind 4, which claims the table play
     * as this seat's own, ends the turn here.
     */
    public void castSkill(int kind) {
        int target = pickTarget();
        applySkill(kind, target);
        if (kind == 4) {
            table.advanceTurn();
        }
    }

    /**
     * The match helpers below scan a 15-slot rank count and return a pattern for the lowest rank
     * that fits, or null. This one returns type 3 {3, rank} for a rank held exactly once.
     */
    public byte[] matchOne(byte[] hand) {
        for (int i = 0; i < hand.length; i++) {
            if (hand[i] == 1) {
                return new byte[]{3, (byte) i};
            }
        }
        return null;
    }

    /**
     * Lowest rank held exactly twice, returned as type 4.
     */
    public byte[] matchTwo(byte[] hand) {
        for (int i = 0; i < hand.length; i++) {
            if (hand[i] == 2) {
                return new byte[]{4, (byte) i};
            }
        }
        return null;
    }

    /**
     * Lowest rank held exactly three times, returned as type 6.
     */
    public byte[] matchThree(byte[] hand) {
        for (int i = 0; i < hand.length; i++) {
            if (hand[i] == 3) {
                return new byte[]{6, (byte) i};
            }
        }
        return null;
    }

    /**
     * Type 7 {7, triple rank, pair rank}: the lowest triple plus the lowest pair that isIsolated
     * accepts, so a run of pairs is not broken up for a kicker.
     */
    public byte[] matchThreeWithTwo(byte[] hand) {
        byte three = -1;
        byte pair = -1;
        for (int i = 0; i < hand.length; i++) {
            if (hand[i] == 3) {
                three = (byte) i;
                break;
            }
        }
        if (three >= 0) {
            for (int i = 0; i < hand.length; i++) {
                if (isIsolated(hand, i)) {
                    pair = (byte) i;
                    break;
                }
            }
            if (pair >= 0) { //单独的对子
                return new byte[]{7, three, pair};
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Type 10 {10, triple rank, single rank}: the lowest triple plus the lowest single below rank
     * 12.
     */
    public byte[] matchThreeWithOne(byte[] hand) {
        byte three = -1;
        byte pair = -1;
        for (int i = 0; i < hand.length; i++) {
            if (hand[i] == 3) {
                three = (byte) i;
                break;
            }
        }
        if (three >= 0) { //找一张单牌(不能是2和王)
            for (int i = 0; i < hand.length; i++) {
                if (hand[i] == 1 && i < 12) {
                    pair = (byte) i;
                    break;
                }
            }
            if (pair >= 0) {
                return new byte[]{10, three, pair};
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Type 2 {2, rank, count} for the lowest rank held 4 or more times. The count is kept because
     * bomb size decides which bomb wins.
     */
    public byte[] matchMany(byte[] hand) {
        //炸从小到大顺序打
        byte index = 0;
        for (int i = 0; i < hand.length; i++) {
            if (hand[i] >= 4) {
                index = (byte) i;
                return new byte[]{2, index, hand[i]};
            }
        }
        return null;
    }

    /**
     * Type 13 {13, rank, 4, single, single}: the lowest four-of-a-kind with the two lowest singles
     * of any rank. Returns null when fewer than two singles exist.
     */
    public byte[] matchFourWithSingles(byte[] hand) {
        byte four = -1;
        byte[] others = new byte[15];
        byte count = 0;
        byte[] altPattern;
        for (int i = 0; i < hand.length; i++) {
            if (hand[i] == 4) {
                four = (byte) i;
                break;
            }
        }
        if (four < 0) {
            return null;
        }
        for (int i = 0; i < hand.length; i++) {
            if (hand[i] == 1) {
                others[count] = (byte) i;
                count++;
            }
        }
        if (count < 2) { //不够两个
            return null;
        }
        // Five slots: type, the four's rank, its count of 4, then the two kicker ranks, matching
        // how expandPattern and removePattern read from slot 3 on.
        altPattern = new byte[5];
        altPattern[0] = 13;
        altPattern[1] = four;
        altPattern[2] = 4;
        for (int i = 0; i < 2; i++) {
            altPattern[3 + i] = others[i];
        }
        return altPattern;
    }

    /**
     * Type 14 {14, rank, 4, pair, pair}: like type 13, but the two kickers are pairs that
     * isIsolated accepts.
     */
    public byte[] matchFourWithLoose(byte[] hand) {
        byte four = -1;
        byte[] others = new byte[15];
        byte count = 0;
        byte[] altPattern;
        for (int i = 0; i < hand.length; i++) {
            if (hand[i] == 4) {
                four = (byte) i;
                break;
            }
        }
        if (four < 0) {
            return null;
        }
        for (int i = 0; i < hand.length; i++) {
            if (isIsolated(hand, i)) {
                others[count] = (byte) i;
                count++;
            }
        }
        if (count < 2) { //不够两个
            return null;
        }
        altPattern = new byte[5];
        altPattern[0] = 14;
        altPattern[1] = four;
        altPattern[2] = 4;
        for (int i = 0; i < 2; i++) {
            altPattern[3 + i] = others[i];
        }
        return altPattern;
    }

    /**
     * Type 1: the jokers, one of each with three players and two of each otherwise.
     */
    public byte[] matchJokers(byte[] hand) { //王炸
        if (playerCount == 3) {
            if (hand[13] == 1 && hand[14] == 1) {
                return new byte[]{1};
            } else {
                return null;
            }
        } else {
            if (hand[13] == 2 && hand[14] == 2) {
                return new byte[]{1};
            } else {
                return null;
            }
        }
    }

    /**
     * Type 5 {5, top rank, length}: at least three consecutive ranks below 12 held exactly twice.
     * The scan stops at the first run that is long enough, and shorter runs restart the count.
     * Pairs at ranks 2, 3, 4 and 6 give {5, 4, 3}.
     */
    public byte[] matchRunOfTwos(byte[] hand) {
        byte end = 0;
        byte length = 0;
        for (int i = 0; i < 12; i++) {
            if (hand[i] == 2) {
                end = (byte) i;
                length++;
            } else {
                if (length > 2) {
                    break;
                }
                if (length > 0) {
                    length = 0;
                }
            }
        }
        if (length < 3) {
            return null;
        }
        return new byte[]{
                5, end, length
        };
    }

    /**
     * Type 12 {12, top rank, length}: a straight of at least five ranks below 12, each held once
     * or as a pair that isIsolated accepts.
     */
    public byte[] matchLongRun(byte[] hand) {
        byte end = 0;
        byte length = 0;
        for (int i = 0; i < 12; i++) {
            if (hand[i] == 1 || isIsolated(hand, i)) {
                end = (byte) i;
                length++;
            } else {
                if (length > 4) {
                    break;
                }
                if (length > 0) {
                    length = 0;
                }
            }
        }
        if (length < 5) {
            return null;
        }
        return new byte[]{
                12, end, length
        };
    }

    /**
     * Type 8 {8, top rank, length}: at least two consecutive ranks below 12 held exactly three
     * times.
     */
    public byte[] matchRunOfThrees(byte[] hand) {
        byte end = 0;
        byte length = 0;
        for (int i = 0; i < 12; i++) {
            if (hand[i] == 3) {
                end = (byte) i;
                length++;
            } else {
                if (length > 1) {
                    break;
                }
                length = 0;
            }
        }
        if (length <= 1) {
            return null;
        }
        return new byte[]{
                8, end, length
        };
    }

    /**
     * Type 11: a run of at least two triples plus one single below rank 12 per triple, taking the
     * lowest singles first. The array is 3 + length long.
     */
    public byte[] matchThreeRunWithSingles(byte[] hand) {
        byte end = 0;
        byte length = 0;
        byte[] altPattern;
        byte[] others = new byte[15];
        byte count = 0;
        for (int i = 0; i < 12; i++) {
            if (hand[i] == 3) {
                end = (byte) i;
                length++;
            } else {
                if (length > 1) {
                    break;
                }
                if (length > 0) {
                    length = 0;
                }
            }
        }
        if (length == 0 || length == 1) {
            return null;
        }
        for (int i = 0; i < hand.length; i++) { //单牌
            if (hand[i] == 1 && i < 12) {
                others[count] = (byte) i;
                count++;
            }
        }
        // Each triple needs its own kicker; triples at ranks 4 and 5 need two singles.
        if (count < length) {
            return null;
        }
        altPattern = new byte[3 + length];
        altPattern[0] = 11;
        altPattern[1] = end;
        altPattern[2] = length; //连续的数量
        for (int i = 0; i < length; i++) {
            altPattern[3 + i] = others[i];
        }
        return altPattern;
    }

    /**
     * Type 9: a run of at least two triples plus one isIsolated pair per triple, laid out like
     * type 11.
     */
    public byte[] matchThreeRunWithPairs(byte[] hand) {
        byte end = 0;
        byte length = 0;
        byte[] altPattern;
        byte[] others = new byte[15];
        byte count = 0;
        for (int i = 0; i < 12; i++) {
            if (hand[i] == 3) {
                end = (byte) i;
                length++;
            } else {
                if (length > 1) {
                    break;
                }
                if (length > 0) {
                    length = 0;
                }
            }
        }
        if (length == 0 || length == 1) {
            return null;
        }
        for (int i = 0; i < hand.length; i++) { //对子
            if (isIsolated(hand, i)) {
                others[count] = (byte) i;
                count++;
            }
        }
        if (count < length) {
            return null;
        }
        altPattern = new byte[3 + length];
        altPattern[0] = 9;
        altPattern[1] = end;
        altPattern[2] = length; //连续的数量
        for (int i = 0; i < length; i++) {
            altPattern[3 + i] = others[i];
        }
        return altPattern;
    }

    /**
     * True only for a rank held exactly twice that is not inside a window of three consecutive
     * paired ranks. Rank 12 and the jokers never qualify. Ranks near the ends test only windows
     * that fit; for example, rank 0 is tested only together with ranks 1 and 2.
     */
    public boolean isIsolated(byte[] hand, int i) { //是否为不属于连对的对子
        if (hand[i] != 2) return false;
        switch (i) {
            case 0:
                return !(hand[1] == 2 && hand[2] == 2);
            case 1:
                return !(hand[2] == 2 && hand[3] == 2)
                        && !(hand[0] == 2 && hand[2] == 2);
            case 10:
                return !(hand[9] == 2 && hand[11] == 2)
                        && !(hand[8] == 2 && hand[9] == 2);
            case 11:
                return !(hand[9] == 2 && hand[10] == 2);
            case 12:
            case 13: //小王
            case 14: //大王
                return false;
            default:
                return !(hand[i - 1] == 2 && hand[i - 2] == 2)
                        && !(hand[i - 1] == 2 && hand[i + 1] == 2)
                        && !(hand[i + 1] == 2 && hand[i + 2] == 2);
        }
    }

    /**
     * Turns a pattern back into a 15-slot count array, the form used by discardMatched, addToTally
     * and hint selection; unknown types give all zeros. Run types fill [2] ranks downward from the
     * top rank [1]. For example, {5, 7, 3} sets ranks 5 to 7 to 2, and {13, 9, 4, 0, 2} sets rank
     * 9 to 4 and ranks 0 and 2 to 1.
     */
    public byte[] expandPattern(byte[] findCombo) { //把牌型展开成各点数的数量
        byte[] temp;
        int topRank;
        int topLength;
        temp = new byte[15];
        switch (findCombo[0]) {
            case 1:
                if (playerCount == 3) {
                    temp[13] = 1;
                    temp[14] = 1;
                } else {
                    temp[13] = 2;
                    temp[14] = 2;
                }
                break;
            case 2:
                temp[findCombo[1]] = findCombo[2];
                break;
            case 3:
                temp[findCombo[1]] = 1;
                break;
            case 4:
                temp[findCombo[1]] = 2;
                break;
            case 5:
                topRank = findCombo[1];
                topLength = findCombo[2];
                for (int j = topRank; j > topRank - topLength; j--) {
                    temp[j] = 2;
                }
                break;
            case 6:
                temp[findCombo[1]] = 3;
                break;
            case 7:
                temp[findCombo[1]] = 3;
                temp[findCombo[2]] = 2;
                break;
            case 8:
                topRank = findCombo[1];
                topLength = findCombo[2];
                for (int j = topRank; j > topRank - topLength; j--) {
                    temp[j] = 3;
                }
                break;
            case 9:
                topRank = findCombo[1];
                topLength = findCombo[2];
                for (int j = topRank; j > topRank - topLength; j--) {
                    temp[j] = 3;
                }
                for (int j = 3; j < findCombo.length; j++) {
                    temp[findCombo[j]] = 2;
                }
                break;
            case 10:
                temp[findCombo[1]] = 3;
                temp[findCombo[2]] = 1;
                break;
            case 11:
                topRank = findCombo[1];
                topLength = findCombo[2];
                for (int j = topRank; j > topRank - topLength; j--) {
                    temp[j] = 3;
                }
                for (int j = 3; j < findCombo.length; j++) {
                    temp[findCombo[j]] = 1;
                }
                break;
            case 12:
                topRank = findCombo[1];
                topLength = findCombo[2];
                for (int j = topRank; j > topRank - topLength; j--) {
                    temp[j] = 1;
                }
                break;
            case 13:
                temp[findCombo[1]] = 4;
                for (int j = 3; j < findCombo.length; j++) {
                    temp[findCombo[j]] = 1;
                }
                break;
            case 14:
                temp[findCombo[1]] = 4;
                for (int j = 3; j < findCombo.length; j++) {
                    temp[findCombo[j]] = 2;
                }
                break;
        }
        return temp;
    }

    /**
     * Greedy move estimate: it takes the first pattern findPattern offers, removes it and
     * recurses, adding one to moveCount per pattern until nothing is left. Callers must zero
     * moveCount first. The caller's array is never changed, because removePattern returns a copy.
     */
    public void countMoves(byte[] temp) { //统计出完这手牌需要的手数
        byte[] findCombo = findPattern(temp);
        if (findCombo == null) return;
        moveCount++;
        countMoves(removePattern(temp, findCombo));
    }

    /**
     * A fixed priority that decides how a hand is split: joker bomb, four with kickers, bombs,
     * straights, triple runs with kickers, bare triple runs, pair runs, triples with kickers,
     * triples, pairs, singles. Types 10, 11, 12 and 13 are tried only with three players. Since
     * every count from 1 upward matches some helper, null means no slot is positive.
     */
    public byte[] findPattern(byte[] temp) {
        byte[] findCombo = null;
        findCombo = matchJokers(temp);
        if (findCombo != null) return findCombo;
        if (playerCount == 3) {
            findCombo = matchFourWithSingles(temp);
            if (findCombo != null) return findCombo;
            findCombo = matchFourWithLoose(temp);
            if (findCombo != null) return findCombo;
        }
        findCombo = matchMany(temp);
        if (findCombo != null) return findCombo;
        if (playerCount == 3) {
            findCombo = matchLongRun(temp);
            if (findCombo != null) return findCombo;
        }
        if (playerCount == 3) {
            findCombo = matchThreeRunWithSingles(temp);
            if (findCombo != null) return findCombo;
        }
        findCombo = matchThreeRunWithPairs(temp);
        if (findCombo != null) return findCombo;
        findCombo = matchRunOfThrees(temp);
        if (findCombo != null) return findCombo;
        findCombo = matchRunOfTwos(temp);
        if (findCombo != null) return findCombo;
        if (playerCount == 3) {
            findCombo = matchThreeWithOne(temp);
            if (findCombo != null) return findCombo;
        }
        findCombo = matchThreeWithTwo(temp);
        if (findCombo != null) return findCombo;
        findCombo = matchThree(temp);
        if (findCombo != null) return findCombo;
        findCombo = matchTwo(temp);
        if (findCombo != null) return findCombo;
        findCombo = matchOne(temp);
        if (findCombo != null) return findCombo;
        return null;
    }

    /**
     * Returns a fresh copy of temp with the pattern's cards subtracted, using the same layout as
     * expandPattern. A null pattern just copies, which callers use both to snapshot a hand and to
     * measure the hand after making no play.
     */
    public byte[] removePattern(byte[] temp, byte[] pattern) {
        byte[] newTemp = new byte[temp.length];
        int top;
        for (int i = 0; i < temp.length; i++) {
            newTemp[i] = temp[i];
        }
        if (pattern == null) {
            return newTemp;
        }
        switch (pattern[0]) {
            case 1:
                newTemp[13] = 0;
                newTemp[14] = 0;
                break;
            case 2: //数量
                newTemp[pattern[1]] -= pattern[2];
                break;
            case 3:
                newTemp[pattern[1]] -= 1;
                break;
            case 4:
                newTemp[pattern[1]] -= 2;
                break;
            case 5:
                top = pattern[1];
                for (int j = top; j > top - pattern[2]; j--) {
                    newTemp[j] -= 2;
                }
                break;
            case 6:
                newTemp[pattern[1]] -= 3;
                break;
            case 7:
                newTemp[pattern[1]] -= 3;
                newTemp[pattern[2]] -= 2;
                break;
            case 8:
                top = pattern[1];
                for (int j = top; j > top - pattern[2]; j--) {
                    newTemp[j] -= 3;
                }
                break;
            case 9:
                top = pattern[1];
                for (int j = top; j > top - pattern[2]; j--) {
                    newTemp[j] -= 3;
                }
                for (int j = 3; j < pattern.length; j++) {
                    newTemp[pattern[j]] -= 2;
                }
                break;
            case 10:
                newTemp[pattern[1]] -= 3;
                newTemp[pattern[2]] -= 1;
                break;
            case 11:
                top = pattern[1];
                for (int j = top; j > top - pattern[2]; j--) {
                    newTemp[j] -= 3;
                }
                for (int j = 3; j < pattern.length; j++) {
                    newTemp[pattern[j]] -= 1;
                }
                break;
            case 12:
                top = pattern[1];
                for (int j = top; j > top - pattern[2]; j--) {
                    newTemp[j] -= 1;
                }
                break;
            case 13:
                newTemp[pattern[1]] -= 4;
                for (int j = 3; j < pattern.length; j++) {
                    newTemp[pattern[j]] -= 1;
                }
                break;
            case 14:
                newTemp[pattern[1]] -= 4;
                for (int j = 3; j < pattern.length; j++) {
                    newTemp[pattern[j]] -= 2;
                }
                break;
        }
        return newTemp;
    }

    /**
     * Tests cards from last to first, so the card drawn on top wins where the 14 by 18 rectangles
     * overlap. A selected card is tested 5 pixels higher, matching its raised position, and the
     * first hit toggles its selection.
     */
    public void clickCard(int x, int y) {
        for (int i = cardCount - 1; i >= 0; i--) {
            if (SpriteQueue.inRect(x, y, baseX + i * stepX, baseY + i * stepY - (cards[i][1] * 5), 14, 18)) {
                cards[i][1] = (byte) (1 - cards[i][1]);
                return;
            }
        }
    }

    /**
     * Handles one input command for this seat. Commands come in pairs, where either number
     * triggers the same action.
     */
    public void onCommand(int command) {
        switch (command) {
            case -22: {
                table.setNextState(DoudizhuGame.STATE_RESULT);
                break;
            }
            case -21: {
                LandlordCanvas.changeState(LandlordCanvas.STATE_SYSTEM_MENU);
                break;
            }
            case 35: { //帮助
                SpriteQueue.clearAllImages();
                LandlordCanvas.changeState(LandlordCanvas.STATE_ITEM_SHOP);
                break;
            }
            case -20:
            case 53: {
                // An empty selection means pass, which is allowed only while a play is pending; a
                // seat that leads must play something.
                if (noneSelected()) { //一张牌没有选,当过牌处理
                    if (table.pendingCards != null) {
                        dirty = true;
                        discardCount = 0;
                        table.clearHandMarks(this);
                        table.advanceTurn();
                        break;
                    } else {
                        LandlordCanvas.showText("", kind);
                        break;
                    }
                } else if (stunned) {
                    LandlordCanvas.showText("异常状态下只能过牌", kind);
                    break;
                } else {
                    playCards();
                    // playCards zeroes discardCount first and fills it only on success, so 0 here
                    // means the selection was rejected.
                    if (discardCount == 0) {
                        LandlordCanvas.showText("", kind);
                    }
                    break;
                }
            }
            case -5:
            case 54: {
                // The cursor wraps: moving past the last card returns to 0, and moving left of 0
                // goes to cardCount - 1.
                if (cursor + 1 >= cardCount) {
                    cursor = 0;
                } else {
                    cursor++;
                }
                break;
            }
            case -2:
            case 52: {
                if (cursor - 1 < 0) {
                    cursor = cardCount - 1;
                } else {
                    cursor--;
                }
                break;
            }
            case -6:
            case 56: {
                // Unselects the card under the cursor; the next branch selects it.
                cards[cursor][1] = 0;
                break;
            }
            case -1:
            case 50: {
                cards[cursor][1] = 1;
                break;
            }
            // Manual skill use needs free mode off, full energy and no stun.
            case 42: { //使用技能
                if (LandlordCanvas.isFreeMode) return;
                if (this.energy < 4) return; //能量不足
                if (stunned) {
                    LandlordCanvas.showText("异常状态下只能过牌", kind);
                    break;
                }
                // Kinds 1, 7 and 9 act at once without a target. Kinds 2, 3, 5, 6 and 8 need a
                // target and open the target menu. Kind 4 claims the last play, so it needs one
                // and then ends the turn.
                switch (kind) {
                    case 0:
                        LandlordCanvas.showText(names[nameIndex] + "：吾非武林中人，使用技能请使用武林外传人物", kind);
                        break;
                    case 1:
                    case 7:
                    case 9:
                        applySkill(kind, -1);
                        this.energy = 0;
                        break;
                    case 2:
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                        table.setNextState(DoudizhuGame.STATE_MENU); //进入选择技能目标的界面
                        break;
                    case 4:
                        if (table.lastPlaySeat == -1) {
                            LandlordCanvas.showText(names[nameIndex] + "：此技能不能于出牌时使用", kind);
                        } else {
                            applySkill(kind, -1);
                            table.clearHandMarks(this);
                            table.advanceTurn();
                            this.energy = 0;
                        }
                        break;
                }
                break;
            }
            // The hint toggles: with nothing selected it selects a suggestion; otherwise it clears
            // the marks.
            case 48: { //提示
                if (stunned) {
                    LandlordCanvas.showText("异常状态下只能过牌", kind);
                    break;
                } else if (noneSelected()) {
                    askResponse();
                    break;
                } else {
                    table.clearHandMarks(this);
                }
                break;
            }
        }
    }

    /**
     * Looks only at live slots below cardCount.
     */
    public boolean noneSelected() {
        for (int i = 0; i < cardCount; i++) {
            if (cards[i][1] == 1) return false;
        }
        return true;
    }

    /**
     * Returns true with a probability of chance percent. chance is clamped to 0..100, the unsigned
     * shift keeps the draw non-negative, and the modulo gives 0..99, so 100 always passes and 0
     * never does.
     */
    public static boolean rollChance(int chance) {
        if (chance > 100) {
            chance = 100;
        }
        if (chance < 0) {
            chance = 0;
        }
        return (((DoudizhuGame.random.nextInt() >>> 1) % 100) < chance);
    }

    /**
     * AI bid. With three players, the bid follows the greedy move count: fewer moves means a
     * stronger hand. With four players, it follows how many bombs the hand holds, with random
     * chances. Seat 0 never bids here.
     */
    public void chooseAction() { //AI叫分
        byte[] hands, temp;
        if (seat == 0) return;
        hands = new byte[cardCount];
        for (int i = 0; i < cardCount; i++) {
            hands[i] = cards[i][0];
        }
        temp = table.countRanks(hands, cardCount);
        if (playerCount == 3) {
            moveCount = 0;
            countMoves(temp);
            // For example: 6 moves bid 3. 8 moves bid 3 half the time over a best bid of 2, and
            // bid 2 otherwise. 12 moves bid 1 when nobody has bid, bid 2 half the time over a bid
            // of 1, and pass otherwise. 14 or more moves pass.
            if (moveCount < 7) {
                table.placeBid(this.seat, 3);
            } else if (moveCount >= 7 && moveCount < 10) {
                if (table.highestBid == 2) {
                    if (rollChance(50)) {
                        table.placeBid(this.seat, 3);
                    } else {
                        table.placeBid(this.seat, 0);
                    }
                } else {
                    table.placeBid(this.seat, 2);
                }
            } else if (moveCount >= 10 && moveCount < 14) {
                if (table.highestBid == 1) {
                    if (rollChance(50)) {
                        table.placeBid(this.seat, 2);
                    } else {
                        table.placeBid(this.seat, 0);
                    }
                } else if (table.highestBid == 0) {
                    table.placeBid(this.seat, 1);
                } else {
                    table.placeBid(this.seat, 0);
                }
            } else {
                table.placeBid(this.seat, 0);
            }
        } else {
            // Four players: no bomb bids 25% of the time, at least 1; one bomb bids half the time,
            // at least 2; two or more bombs always bid at least 3. Every bid is at least one above
            // the current highest.
            byte[][] patterns = matchOverFour(temp);
            if (patterns == null) {
                if (rollChance(25)) {
                    table.placeBid(this.seat, Math.max(1, table.highestBid + 1));
                } else {
                    table.placeBid(this.seat, 0);
                }
            } else {
                switch (patterns.length) {
                    case 1:
                        if (rollChance(50)) {
                            table.placeBid(this.seat, Math.max(2, table.highestBid + 1));
                        } else {
                            table.placeBid(this.seat, 0);
                        }
                        break;
                    default:
                        if (patterns.length >= 2) {
                            // rollChance(100) always succeeds, so this branch always bids.
                            if (rollChance(100)) {
                                table.placeBid(this.seat, Math.max(3, table.highestBid + 1));
                            } else {
                                table.placeBid(this.seat, 0);
                            }
                        } else {
                            table.placeBid(this.seat, 0);
                        }
                }
            }
        }
    }

    /**
     * AI play or pass: it picks a pattern with chooseResponse, speaks a line, rewards the seat it
     * beats and removes the cards. A null choice passes.
     */
    public void resolveResponse() { //AI出牌或过牌
        byte[] hand, findCombo, temp;
        hand = new byte[cardCount];
        for (int i = 0; i < cardCount; i++) {
            hand[i] = cards[i][0];
        }
        temp = table.countRanks(hand, cardCount);
        findCombo = chooseResponse(temp);
        if (findCombo != null) {
            // When leading, a plain combination with top rank above 7 speaks texts[kind][0].
            if (table.pendingCards == null) {
                switch (findCombo[0]) {
                    case 1:
                        table.showBubble("", this);
                        break;
                    case 2:
                        table.showBubble("扔个炸弹玩玩", this);
                        break;
                    case 5:
                        table.showBubble("", this);
                        break;
                    case 8:
                        table.showBubble("", this);
                        break;
                    case 9:
                    case 11:
                        table.showBubble("", this);
                        break;
                    case 13:
                    case 14:
                        table.showBubble("", this);
                        break;
                    default:
                        if (findCombo[1] > 7) {
                            table.showBubble(Player.texts[kind][0], this);
                        }
                        break;
                }
            } else {
                // When following, a plain combination above rank 7 speaks texts[kind][1].
                switch (findCombo[0]) {
                    case 1:
                        table.showBubble("", this);
                        break;
                    case 2:
                        switch (table.pendingCards[0]) {
                            case 2:
                                table.showBubble("", this);
                                break;
                            case 13:
                            case 14:
                                table.showBubble("", this);
                                break;
                            default:
                                table.showBubble("", this);
                        }
                        break;
                    default:
                        if (findCombo[1] > 7) {
                            table.showBubble(Player.texts[kind][1], this);
                        }
                }
                // Same rule as playCards: the beaten seat speaks only in a landlord versus
                // non-landlord clash, and it gains energy before discardMatched moves lastPlaySeat
                // to this seat.
                if (role == 0) {
                    if (table.pendingCards[1] > 7) {
                        table.showBubble(texts[DoudizhuGame.players[table.lastPlaySeat].kind][2], DoudizhuGame.players[table.lastPlaySeat]);
                    }
                } else {
                    if (table.lastPlaySeat != findLandlordSeat()) {
                    } else {
                        if (table.pendingCards[1] > 7) {
                            table.showBubble(texts[DoudizhuGame.players[table.lastPlaySeat].kind][2], DoudizhuGame.players[table.lastPlaySeat]);
                        }
                    }
                }
                if (!LandlordCanvas.isFreeMode) {
                    DoudizhuGame.players[table.lastPlaySeat].energy += DoudizhuGame.players[table.lastPlaySeat].energyGain;
                    if (DoudizhuGame.players[table.lastPlaySeat].energy > 4) {
                        DoudizhuGame.players[table.lastPlaySeat].energy = 4;
                    }
                }
            }
            // The counts go into the tally before discardMatched, which uses the same array up.
            byte[] expanded = expandPattern(findCombo);
            addToTally(expanded);
            discardMatched(expanded);
            table.updateMultiplier(findCombo);
            table.sortSeatHand(this);
        } else {
            cancelSelection(); //过牌
        }
    }

    /**
     * Pass: clears the shown play and flags the seat as changed. The caller advances the turn.
     */
    public void cancelSelection() {
        table.showBubble("", this);
        discardCount = 0;
        dirty = true;
    }

    /**
     * Applies skill kind. target is a seat index, used by kinds 2, 3, 5, 6 and 8. Energy drops to
     * 0 afterwards whether or not the skill succeeded.
     */
    public void applySkill(int kind, int target) {
        switch (kind) {
            case 1: {
                int card = firstTarget();
                // Removing or giving away is refused when the affected hand has only one card, so
                // a skill never empties a hand.
                if (cardCount <= 1) {
                    table.showText(names[nameIndex] + "使用技能失败", -1, -1);
                    break;
                }
                removeCard(card);
                table.showText(names[nameIndex] + "", card, 2);
                break;
            }
            case 2: {
                byte card = (byte) firstTarget();
                if (cardCount > 1) {
                    // Gives this seat's lowest card to the target only if the target has room in
                    // its 33 slots.
                    if (DoudizhuGame.players[target].cardCount < 33) {
                        removeCard(card);
                        DoudizhuGame.players[target].addCard(card);
                        table.showText(names[nameIndex] + "" + names[DoudizhuGame.players[target].nameIndex], card, 1);
                        break;
                    }
                }
                table.showText(names[nameIndex] + "使用技能失败", -1, -1);
                break;
            }
            case 3: {
                // The stunned target loses its next turn in runTurn, and on its own input it can
                // only pass.
                DoudizhuGame.players[target].stunned = true;
                table.showText(names[nameIndex] + "" + names[DoudizhuGame.players[target].nameIndex] + "侃的昏睡过去", -1, 0);
                table.showBubble("子曾经曰过。。。", this);
                break;
            }
            // Copies the last play into this seat and claims it at the table, so later plays must
            // beat it as this seat's cards. The hand itself is unchanged.
            case 4: { //把上家打出的牌变成自己打出的
                discardCount = DoudizhuGame.players[table.lastPlaySeat].discardCount;
                for (int i = 0; i < discardCount; i++) {
                    discarded[i] = DoudizhuGame.players[table.lastPlaySeat].discarded[i];
                }
                layoutCompact(discardCount);
                DoudizhuGame.players[table.lastPlaySeat].dirty = false;
                dirty = true;
                table.setLastPlaySeat(seat);
                table.showText(names[nameIndex] + "将桌上的牌面归为己有", -1, 3);
                table.showBubble("据我推断，事实本应如此", this);
                break;
            }
            case 5: {
                // Stuns the target and also empties its energy, delaying its own skill.
                DoudizhuGame.players[target].stunned = true;
                DoudizhuGame.players[target].energy = 0;
                table.showText(names[nameIndex] + "" + names[DoudizhuGame.players[target].nameIndex] + "", -1, 0);
                table.showBubble("小心我抓你去衙门", this);
                break;
            }
            case 6: {
                // Removes one card of the rank the target holds most often.
                byte card = (byte) DoudizhuGame.players[target].bestTarget();
                if (DoudizhuGame.players[target].cardCount <= 1) {
                    table.showText(names[nameIndex] + "使用技能失败", -1, -1);
                    break;
                }
                DoudizhuGame.players[target].removeCard(card);
                table.showText(names[DoudizhuGame.players[target].nameIndex] + "", card, 3);
                break;
            }
            case 7:
                // A landlord stuns every other seat; a non-landlord stuns only the landlord.
                if (role == 0) {
                    for (int i = 0; i < DoudizhuGame.players.length; i++) {
                        if (i != seat) {
                            DoudizhuGame.players[i].stunned = true;
                        }
                    }
                } else {
                    DoudizhuGame.players[findLandlordSeat()].stunned = true;
                }
                table.showText(names[nameIndex] + "使对方全体不能动弹", -1, 2);
                break;
            case 8: {
                // Moves the target's highest card into this hand.
                byte card = (byte) DoudizhuGame.players[target].lastTarget();
                if (DoudizhuGame.players[target].cardCount <= 1) {
                    table.showText(names[nameIndex] + "使用技能失败", -1, -1);
                    break;
                }
                DoudizhuGame.players[target].removeCard(card);
                addCard(card);
                table.showText(names[nameIndex] + "" + names[DoudizhuGame.players[target].nameIndex] + "", card, 1);
                break;
            }
            case 9:
                table.applyTableSkill();
                table.showText(names[nameIndex] + "", -1, 4);
                break;
            default:
                break;
        }
        energy = 0;
    }

    /**
     * A non-landlord aims at the landlord; the landlord aims at seat 0.
     */
    public int pickTarget() {
        if (role == 0) {
            return 0;
        } else {
            return findLandlordSeat();
        }
    }

    /**
     * Finds the lowest rank present, then returns the first card of that rank in hand order, or -1
     * for an empty hand.
     */
    public int firstTarget() { //点数最小的一张牌
        byte[] hand, findCombo;
        hand = new byte[this.cardCount];
        for (int i = 0; i < cardCount; i++) {
            hand[i] = this.cards[i][0];
        }
        findCombo = table.countRanks(hand, cardCount);
        for (int i = 0; i < findCombo.length; i++) {
            if (findCombo[i] > 0) {
                for (int j = 0; j < cardCount; j++) {
                    if (DoudizhuGame.cardRank(this.cards[j][0]) == i) {
                        return this.cards[j][0];
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Mirror of firstTarget, scanning from rank 14 down to find the highest card.
     */
    public int lastTarget() { //点数最大的一张牌
        byte[] hand, findCombo;
        hand = new byte[this.cardCount];
        for (int i = 0; i < cardCount; i++) {
            hand[i] = this.cards[i][0];
        }
        findCombo = table.countRanks(hand, cardCount);
        for (int i = 14; i >= 0; i--) {
            if (findCombo[i] > 0) {
                for (int j = 0; j < cardCount; j++) {
                    if (DoudizhuGame.cardRank(this.cards[j][0]) == i) {
                        return this.cards[j][0];
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Card of the rank held most often. The >= lets a later rank win ties, so the highest of the
     * most frequent ranks is chosen; counts of 3 at rank 2 and at rank 9 pick rank 9.
     */
    public int bestTarget() {
        byte[] hand, findCombo;
        int index = -1;
        byte max = 0;
        hand = new byte[this.cardCount];
        for (int i = 0; i < cardCount; i++) {
            hand[i] = this.cards[i][0];
        }
        findCombo = table.countRanks(hand, cardCount);
        for (int i = 0; i < findCombo.length; i++) { //找数量最多的点数
            if (findCombo[i] >= max) {
                max = findCombo[i];
                index = i;
            }
        }
        for (int i = 0; i < cardCount; i++) {
            if (DoudizhuGame.cardRank(this.cards[i][0]) == index) {
                return this.cards[i][0];
            }
        }
        return -1;
    }

    /**
     * Ignores -1 and refuses to shrink a one-card hand. It shifts the following cards left over
     * the removed one, then relays and re-sorts the hand.
     */
    public void removeCard(int cardId) {
        if (cardId == -1) return;
        if (cardCount <= 1) {
            return;
        }
        for (int i = 0; i < cardCount; i++) {
            if (cards[i][0] == cardId) {
                for (; i < cardCount - 1; i++) {
                    cards[i][0] = cards[i + 1][0];
                }
                break;
            }
        }
        cardCount--;
        layoutHand(cardCount);
        table.sortSeatHand(this);
    }

    /**
     * Appends at slot cardCount, up to 33 cards, and marks the card selected, so it is raised like
     * any selected card.
     */
    public void addCard(int cardId) {
        if (cardId == -1) return;
        if (cardCount >= 33) {
            return;
        }
        this.cards[cardCount][0] = (byte) cardId;
        this.cards[cardCount][1] = 1;
        cardCount++;
        layoutHand(cardCount);
        table.sortSeatHand(this);
    }

    /**
     * findCombo needs at least as many slots as tally, one per rank.
     */
    public void addToTally(byte[] findCombo) {
        for (int i = 0; i < Player.tally.length; i++) {
            Player.tally[i] += findCombo[i];
        }
    }

    /**
     * Maps an opponent's remaining card count to a type to avoid when leading: 1 card means avoid
     * singles (type 3), 2 cards means avoid pairs (type 4), and anything else gives 0, meaning no
     * restriction.
     */
    public byte mapLevel(int playerCount) {
        switch (playerCount) {
            case 1:
                return 3;
            case 2:
                return 4;
        }
        return 0;
    }

    /**
     * Returns the first seat with role 0, or -1 when no landlord is set.
     */
    public static byte findLandlordSeat() {
        for (int i = 0; i < DoudizhuGame.players.length; i++) {
            if (DoudizhuGame.players[i].role == 0) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Zeroes and fills moveCount, returning the greedy number of moves for the counts.
     */
    public int countMoveOptions(byte[] temp) {
        moveCount = 0;
        countMoves(temp);
        return moveCount;
    }

    /**
     * True when the pending play came from a seat other than id and is strong: a joker bomb, a
     * bomb, or a top rank above 7. It reads pendingCards, so a play must be pending.
     */
    public boolean isTargetable(int id) {
        if (table.lastPlaySeat != id) {
            switch (table.pendingCards[0]) {
                case 1:
                case 2:
                    return true;
                default:
                    if (table.pendingCards[1] > 7) {
                        return true;
                    }
            }
        }
        return false;
    }

    /**
     * Lowest rank with cards, or -1 when there are none.
     */
    public byte firstNonZero(byte[] temp) {
        for (int i = 0; i < temp.length; i++) {
            if (temp[i] > 0) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Whether seat id is judged unable to answer the pending play. A single counts only if it is
     * the big joker. A pair counts if id has one card or the pair is above rank 12. A triple
     * counts if id has fewer than 3 cards or the triple is rank 12. Other types always count.
     */
    public boolean isSafeTarget(int id) {
        byte count = DoudizhuGame.players[id].cardCount; //还剩下牌的数量
        switch (table.pendingCards[0]) {
            case 3:
                return table.pendingCards[1] == 14; //是大王
            case 4:
                return count == 1 || table.pendingCards[1] > 12;
            case 6:
                return count < 3 || table.pendingCards[1] == 12;
            default:
                return true;
        }
    }

    /**
     * Highest rank held, returned as a single.
     */
    public byte[] matchLastOne(byte[] temp) { //最大的一张单牌
        for (int i = temp.length - 1; i >= 0; i--) {
            if (temp[i] > 0) {
                return new byte[]{
                        3, (byte) i,
                };
            }
        }
        return null;
    }

    /**
     * Main AI decision, also used by the hint. When leading, it picks by role, avoiding the type
     * an opponent with one or two cards could finish on. When following, each role weighs beating
     * against passing using the move count before and after a candidate, the landlord's remaining
     * cards and who made the pending play.
     */
    public byte[] chooseResponse(byte[] temp) { //AI选择要出的牌,返回null表示过牌
        byte[] response = null;
        byte avoidType = 0;
        int rank = 0;
        if (table.pendingCards == null) { //自己先出
            switch (this.role) {
                // The landlord watches the opponent with the fewest cards. minCards starts at 100,
                // so any real count replaces it.
                case 0: {
                    byte minCards = 100;
                    for (int i = 0; i < DoudizhuGame.players.length; i++) {
                        if (i != this.seat) {
                            if (DoudizhuGame.players[i].cardCount < minCards) {
                                minCards = DoudizhuGame.players[i].cardCount;
                            }
                        }
                    }
                    avoidType = mapLevel(minCards);
                    rank = -1;
                    break;
                }
                case 1: {
                    // If the next seat holds fewer than 3 cards and this hand needs more than one
                    // move, lead the lowest single.
                    if (DoudizhuGame.players[(this.seat + 1) % playerCount].cardCount < 3 && countMoveOptions(temp) > 1) {
                        return new byte[]{3, firstNonZero(temp)};
                    }
                    avoidType = mapLevel(DoudizhuGame.players[findLandlordSeat()].cardCount);
                    rank = -1;
                    break;
                }
                case 2: {
                    if (DoudizhuGame.players[(this.seat + 1) % playerCount].cardCount < 3 && countMoveOptions(temp) > 1) {
                        return new byte[]{3, firstNonZero(temp)};
                    }
                    avoidType = mapLevel(DoudizhuGame.players[findLandlordSeat()].cardCount);
                    rank = -1;
                    break;
                }
                case 3: {
                    avoidType = mapLevel(DoudizhuGame.players[findLandlordSeat()].cardCount);
                    // Role 3 watches the seat two ahead, and leads low only when avoidType is not
                    // 3, that is, when the landlord is not down to one card.
                    if (DoudizhuGame.players[(this.seat + 2) % playerCount].cardCount < 3 && countMoveOptions(temp) > 1 && avoidType != 3) {
                        return new byte[]{3, firstNonZero(temp)};
                    }
                    // rank is pickBest's threshold: role 3 leads combinations above rank 4 with
                    // three players or 7 with four, while -1 allows every rank.
                    rank = playerCount == 3 ? 4 : 7;
                    break;
                }
                default:
                    break;
            }
            response = pickBest(temp, rank, avoidType);
            // If a single must be avoided but pickBest still chose one, lead the highest single
            // instead.
            if (avoidType == 3 && response[0] == 3) {
                response = matchLastOne(temp);
            }
        } else { //需要压过场上的牌
            // moves is the move count before playing; each role compares it with the count left
            // after a candidate.
            int moves = countMoveOptions(temp);
            switch (this.role) {
                case 0: {
                    byte minCards = 100;
                    for (int i = 0; i < DoudizhuGame.players.length; i++) {
                        if (i != this.seat) {
                            if (DoudizhuGame.players[i].cardCount < minCards) {
                                minCards = DoudizhuGame.players[i].cardCount;
                            }
                        }
                    }
                    // Any answer that leaves at most one move is played at once.
                    byte[] candidate = findResponse(temp, table.pendingCards, 0);
                    if (candidate != null && countMoveOptions(removePattern(temp, candidate)) <= 1) {
                        return candidate;
                    }
                    // The landlord passes if a same-type answer does not cut the move count and
                    // every opponent still holds more than 10 cards (three players) or 15 (four).
                    // A missing answer also counts, because removing null leaves the whole hand,
                    // so no bomb is spent early.
                    if (countMoveOptions(removePattern(temp, findPatternResponse(temp, table.pendingCards, 0))) >= moves
                            && minCards > (playerCount == 3 ? 10 : 15)) {
                        response = null;
                        break;
                    }
                    // With the next seat under 3 cards, singles and pairs are answered above rank
                    // 13, falling back to the highest one held.
                    response = findResponse(temp, table.pendingCards,
                            DoudizhuGame.players[(this.seat + 1) % playerCount].cardCount < 3 ? 13 : 0);
                    break;
                }
                case 1: {
                    byte[] candidate = findResponse(temp, table.pendingCards, 0);
                    byte landlord = findLandlordSeat();
                    byte lastRole = DoudizhuGame.players[table.lastPlaySeat].role;
                    // Passes when the last play came from a role 2 or role 3 seat with one card
                    // left.
                    if (lastRole == 2 || lastRole == 3) {
                        if (DoudizhuGame.players[table.lastPlaySeat].cardCount == 1) {
                            return null;
                        }
                    }
                    // With three players, if the landlord made the pending play and the next seat
                    // has one card, try a high answer nothing unseen can beat; otherwise play any
                    // bomb.
                    if (playerCount == 3 && lastRole == 0) {
                        if (DoudizhuGame.players[(this.seat + 1) % playerCount].cardCount == 1) {
                            byte[] blocking = findResponse(temp, table.pendingCards, 13);
                            if (blocking != null && isGoodResponse(blocking)) {
                                return blocking;
                            }
                            byte[] any = findResponse(temp, new byte[]{2, -1, 0}, 0);
                            if (any != null) {
                                return any;
                            }
                        }
                    }
                    // Plays the candidate if it empties the hand, or if it leaves one move and is
                    // hard to beat: judged by isGoodResponse with three players, and limited to a
                    // joker bomb or a bomb of more than 5 cards with four.
                    if (candidate != null) {
                        int left = countMoveOptions(removePattern(temp, candidate));
                        if (left == 0) {
                            return candidate;
                        }
                        if (left == 1) {
                            if (playerCount == 3) {
                                if (isGoodResponse(candidate)) {
                                    return candidate;
                                }
                            } else if (candidate[0] == 1 || candidate[0] == 2 && candidate[2] > 5) {
                                return candidate;
                            }
                        }
                    }
                    // Does not override a strong pending play by a non-landlord seat while this
                    // hand would still have moves after the candidate.
                    if (isTargetable(landlord) && findPattern(removePattern(temp, candidate)) != null) {
                        return null;
                    }
                    // Keeps its cards when a same-type answer does not cut the moves and the
                    // landlord still holds more than 15 cards (three players) or 20 (four).
                    if (countMoveOptions(removePattern(temp, findPatternResponse(temp, table.pendingCards, 0))) >= moves) {
                        if (DoudizhuGame.players[landlord].cardCount > (playerCount == 3 ? 15 : 20)) {
                            response = null;
                            break;
                        }
                    }
                    // When the landlord is near the end, passes on a non-landlord play the
                    // landlord is judged unable to answer, and answers otherwise.
                    if (DoudizhuGame.players[landlord].cardCount < 4) {
                        if (table.lastPlaySeat != landlord && isSafeTarget(landlord)) {
                            return null;
                        }
                        response = findResponse(temp, table.pendingCards, 0);
                        break;
                    }
                    response = findResponse(temp, table.pendingCards, 0);
                    break;
                }
                case 2: {
                    byte[] candidate = findResponse(temp, table.pendingCards, 0);
                    byte landlord = findLandlordSeat();
                    // Role 2 follows role 1's rules, but without the three-player blocking step
                    // and with a fixed landlord threshold of 10 cards.
                    if (DoudizhuGame.players[table.lastPlaySeat].role == 3) {
                        if (DoudizhuGame.players[table.lastPlaySeat].cardCount == 1) {
                            return null;
                        }
                    }
                    if (candidate != null) {
                        int left = countMoveOptions(removePattern(temp, candidate));
                        if (left == 0) {
                            return candidate;
                        }
                        if (left == 1) {
                            if (playerCount == 3) {
                                if (isGoodResponse(candidate)) {
                                    return candidate;
                                }
                            } else if (candidate[0] == 1 || candidate[0] == 2 && candidate[2] > 5) {
                                return candidate;
                            }
                        }
                    }
                    if (isTargetable(landlord) && findPattern(removePattern(temp, candidate)) != null) {
                        return null;
                    }
                    if (countMoveOptions(removePattern(temp, findPatternResponse(temp, table.pendingCards, 0))) >= moves) {
                        if (DoudizhuGame.players[landlord].cardCount > 10) {
                            response = null;
                            break;
                        }
                    }
                    if (DoudizhuGame.players[landlord].cardCount < 4) {
                        if (table.lastPlaySeat != landlord && isSafeTarget(landlord)) {
                            return null;
                        }
                        response = findResponse(temp, table.pendingCards, 0);
                        break;
                    }
                    response = findResponse(temp, table.pendingCards, 0);
                    break;
                }
                case 3: {
                    // Role 3 answers singles and pairs only above rank 7 with four players, or
                    // above rank 4 with three.
                    byte[] candidate = findResponse(temp, table.pendingCards, DoudizhuGame.playerCount == 4 ? 7 : 4);
                    if (candidate != null) {
                        int left = countMoveOptions(removePattern(temp, candidate));
                        if (left == 0) {
                            return candidate;
                        }
                        if (left == 1) {
                            if (playerCount == 3) {
                                if (isGoodResponse(candidate)) {
                                    return candidate;
                                }
                            } else if (candidate[0] == 1 || candidate[0] == 2 && candidate[2] > 5) {
                                return candidate;
                            }
                        }
                    }
                    byte landlord = findLandlordSeat();
                    // Passes when a non-landlord seat has one card left, unless that seat's last
                    // play size equals the landlord's remaining card count.
                    if (DoudizhuGame.players[table.lastPlaySeat].role != 0) {
                        if (DoudizhuGame.players[table.lastPlaySeat].cardCount == 1) {
                            byte lastCount = DoudizhuGame.players[table.lastPlaySeat].discardCount;
                            if (lastCount != DoudizhuGame.players[findLandlordSeat()].cardCount) {
                                return null;
                            }
                        }
                    }
                    if (DoudizhuGame.players[landlord].cardCount < 4) {
                        if (table.lastPlaySeat != landlord && isSafeTarget(landlord)) {
                            return null;
                        }
                        response = findResponse(temp, table.pendingCards, DoudizhuGame.playerCount == 4 ? 7 : 4);
                    } else {
                        if (isTargetable(landlord) && findPattern(removePattern(temp, candidate)) != null) {
                            return null;
                        }
                        // Bombs are allowed only when the landlord made the pending play and holds
                        // fewer than 15 cards; otherwise only a same-type answer is sought.
                        if (DoudizhuGame.players[landlord].cardCount < 15 && table.lastPlaySeat == landlord) {
                            response = findResponse(temp, table.pendingCards, DoudizhuGame.playerCount == 4 ? 7 : 4);
                        } else {
                            response = findPatternResponse(temp, table.pendingCards, DoudizhuGame.playerCount == 4 ? 7 : 4);
                        }
                    }
                    if (response != null) {
                        // Against a landlord with one card, a single answer is replaced by a
                        // search with threshold 13.
                        if (DoudizhuGame.players[landlord].cardCount == 1 && response[0] == 3) {
                            response = findResponse(temp, table.pendingCards, 13);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return response;
    }

    /**
     * Types 1, 2, 5, 8, 9, 11, 12, 13 and 14 always count as good. For singles, pairs, triples and
     * triples with kickers, it checks whether the unseen cards allow a same-type answer; unseen
     * bombs are not considered.
     */
    public boolean isGoodResponse(byte[] pattern) { //别人手里没有能压过它的牌
        byte[] temp;
        switch (pattern[0]) {
            case 1:
            case 2:
            case 5:
            case 8:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
                return true;
            case 3:
            case 4:
            case 6:
            case 7:
            case 10:
                temp = currentHandCounts();
                if (findPatternResponse(temp, pattern, 0) == null) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Estimates cards no seat has shown: 4 per ordinary rank and 1 per joker, minus the tally and
     * this hand. Rank 5 with 2 played and 1 held leaves 1.
     */
    public byte[] currentHandCounts() { //计算还没出现过的牌
        byte[] counts;
        byte[] hand;
        byte[] temp;
        hand = new byte[cardCount];
        for (int i = 0; i < cardCount; i++) {
            hand[i] = cards[i][0];
        }
        counts = table.countRanks(hand, cardCount);
        temp = new byte[Player.tally.length];
        for (int i = 0; i < Player.tally.length; i++) {
            temp[i] = (byte) (((i < 13) ? 4 : 1) - Player.tally[i] - counts[i]);
        }
        return temp;
    }

    /**
     * A second argument of 0 means no restriction and gives false, so pickBest then skips its
     * first pass; otherwise the result is true when type differs from it.
     */
    public boolean differs(int type, int playerCount) {
        if (playerCount == 0) {
            return false;
        }
        if (type != playerCount) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Chooses a lead. It splits the hand greedily and sorts the parts; with three players and
     * fewer than 3 parts, it leads the last sorted part if that part is hard to beat. Otherwise it
     * takes the first part not of the avoided type mode. Failing that, it takes the first part
     * outside types 1, 2, 13 and 14 ranked above pattern and below 11, then the last such part at
     * or below pattern, then the first part.
     */
    public byte[] pickBest(byte[] temp, int pattern, int mode) {
        byte[][] plays;
        moveCount = 0;
        countMoves(temp);
        plays = enumeratePatterns(temp, moveCount);
        plays = sortByRank(plays);
        if (playerCount == 3) {
            if (moveCount < 3) {
                if (isGoodResponse(plays[plays.length - 1])) {
                    return plays[plays.length - 1];
                }
            }
        }
        for (int i = 0; i < plays.length; i++) {
            if (differs(plays[i][0], mode)) {
                return plays[i];
            }
        }
        for (int i = 0; i < plays.length; i++) {
            if (plays[i][0] != 2 && plays[i][0] != 1 && plays[i][0] != 13 && plays[i][0] != 14
                    && plays[i][1] > pattern && plays[i][1] < 11) {
                return plays[i];
            }
        }
        for (int i = plays.length - 1; i >= 0; i--) {
            if (plays[i][0] != 2 && plays[i][0] != 1 && plays[i][0] != 13 && plays[i][0] != 14
                    && plays[i][1] <= pattern) {
                return plays[i];
            }
        }
        return plays[0];
    }

    /**
     * Pairwise sort driven by outranks, so weaker parts move to the front. The joker bomb ends
     * last, and bombs go after the plain types. It needs at least one part, since it reads
     * plays[0].
     */
    public byte[][] sortByRank(byte[][] plays) { //从小到大冒泡排序
        byte[] temp;
        temp = plays[0];
        for (int i = 1; i < plays.length; i++) {
            for (int j = i - 1; j >= 0; j--) {
                if (!outranks(plays[j], plays[j + 1])) {
                    temp = plays[j + 1];
                    plays[j + 1] = plays[j];
                    plays[j] = temp;
                }
            }
        }
        return plays;
    }

    /**
     * Type 1 never goes first, while every other type goes before it. A bomb goes before only the
     * joker bomb or a smaller bomb. Types 13 and 14 go before bombs and lower 13/14 parts. All
     * other types go before bombs and otherwise compare by rank [1].
     */
    public boolean outranks(byte[] p1, byte[] p2) { //p1是否应排在p2之前
        switch (p1[0]) {
            case 1:
                return false;
            case 2:
                switch (p2[0]) {
                    case 1:
                        return true;
                    case 2:
                        return (p1[2] < p2[2] || (p1[2] == p2[2] && p1[1] < p2[1]));
                    default:
                        return false;
                }
            case 13:
            case 14:
                switch (p2[0]) {
                    case 1:
                    case 2:
                        return true;
                    case 13:
                    case 14:
                        return (p1[1] < p2[1]);
                    default:
                        return false;
                }
            default:
                switch (p2[0]) {
                    case 1:
                    case 2:
                        return true;
                    default:
                        return (p1[1] < p2[1]);
                }
        }
    }

    /**
     * Repeats the greedy split of countMoves but keeps each pattern. moveCount must come from
     * countMoves on the same counts, because the array is sized by it and filled by the same
     * sequence.
     */
    public byte[][] enumeratePatterns(byte[] temp, int moveCount) {
        byte[] findCombo;
        byte[] remaining;
        byte index = 0;
        byte[][] findCombos = new byte[moveCount][];
        remaining = removePattern(temp, null);
        while ((findCombo = findPattern(remaining)) != null) { //找到一个牌型就移除,直到没有
            findCombos[index] = findCombo;
            index++;
            remaining = removePattern(remaining, findCombo);
        }
        return findCombos;
    }

    /**
     * Orders bombs by card count, then rank, both ascending, so findGreater finds the weakest
     * winning bomb first. It needs a non-empty array.
     */
    public byte[][] sortByPriority(byte[][] matches) {
        byte[] temp;
        temp = matches[0];
        for (int i = 1; i < matches.length; i++) {
            for (int j = i - 1; j >= 0; j--) {
                if ((matches[j + 1][2] < matches[j][2] || (matches[j + 1][2] == matches[j][2] && matches[j + 1][1] < matches[j][1]))) {
                    temp = matches[j + 1];
                    matches[j + 1] = matches[j];
                    matches[j] = temp;
                }
            }
        }
        return matches;
    }

    /**
     * Returns the first match with more cards, or with as many cards and a higher rank. Against
     * {2, 5, 4}, the sorted bombs {2, 3, 4}, {2, 8, 4} and {2, 1, 5} yield {2, 8, 4}.
     */
    public byte[] findGreater(byte[][] matches,
                              byte[] pattern) {
        for (int i = 0; i < matches.length; i++) {
            if (matches[i][2] > pattern[2] ||
                    (matches[i][2] == pattern[2] && matches[i][1] > pattern[1])) {
                return matches[i];
            }
        }
        return null;
    }

    /**
     * Finds a legal answer, with type as the minimum rank for singles and pairs. Nothing beats a
     * joker bomb. A bomb needs a bigger bomb or the joker bomb. Any other play tries the same
     * type, then any bomb, then the joker bomb.
     */
    public byte[] findResponse(byte[] temp, byte[] pattern, int type) {
        byte[] altPattern;
        switch (pattern[0]) {
            case 1:
                return null;
            case 2:
                altPattern = findPatternResponse(temp, pattern, type);
                if (altPattern == null && matchJokerPair(temp) != null) {
                    altPattern = matchJokerPair(temp)[0];
                }
                return altPattern;
            default:
                altPattern = findPatternResponse(temp, pattern, type);
                if (altPattern == null) {
                    // {2, -1, 0} stands for a bomb of size 0, so findGreater accepts any bomb.
                    altPattern = findPatternResponse(temp, new byte[]{2, -1, 0}, type);
                }
                if (altPattern == null && matchJokerPair(temp) != null) {
                    altPattern = matchJokerPair(temp)[0];
                }
                return altPattern;
        }
    }

    /**
     * Looks for a same-type answer and never reaches for a bomb unless the pending play is one.
     * The last argument is the minimum rank for singles and pairs, where 0 means none. Kickers are
     * drawn from what remains after the main part is removed.
     */
    public byte[] findPatternResponse(byte[] temp, byte[] pattern, int originalPlayerCount) {
        byte[][] matches;
        byte[][] kickers;
        byte[] firstThree;
        byte[] firstCards;
        byte[] rest;
        byte[] findCombo;
        switch (pattern[0]) {
            case 2: {
                matches = matchByType(temp, pattern[0]);
                if (matches == null) {
                    return null;
                }
                return findGreater(sortByPriority(matches), pattern);
            }
            case 7: {
                // Takes the cheapest triple above the pending one, then the first leftover pair at
                // rank 11 or lower.
                matches = findMatching(temp, new byte[]{6, pattern[1]});
                if (matches == null) {
                    return null;
                }
                firstThree = matches[0];
                kickers = findMatching(removePattern(temp, firstThree), new byte[]{4, -1});
                if (kickers != null && kickers[0][1] <= 11) {
                    return new byte[]{7, firstThree[1], kickers[0][1]};
                }
                return null;
            }
            case 9: {
                // The triple run must have the same length and a higher top. One pair is drawn per
                // triple, each removed before the next is drawn.
                matches = findMatching(temp, new byte[]{8, pattern[1], pattern[2]});
                if (matches == null) {
                    return null;
                }
                firstThree = matches[0];
                firstCards = new byte[pattern[2]];
                rest = removePattern(temp, firstThree);
                for (int i = 0; i < pattern[2]; i++) {
                    kickers = findMatching(rest, new byte[]{4, -1});
                    if (kickers == null) {
                        return null;
                    }
                    firstCards[i] = kickers[0][1];
                    rest = removePattern(rest, kickers[0]);
                }
                findCombo = new byte[3 + pattern[2]];
                findCombo[0] = 9;
                findCombo[1] = firstThree[1];
                findCombo[2] = firstThree[2];
                for (int i = 0; i < pattern[2]; i++) {
                    findCombo[3 + i] = firstCards[i];
                }
                return findCombo;
            }
            case 10: {
                matches = findMatching(temp, new byte[]{6, pattern[1]});
                if (matches == null) {
                    return null;
                }
                firstThree = matches[0];
                // The single kicker must be rank 11 or lower.
                kickers = findMatching(removePattern(temp, firstThree), new byte[]{3, -1});
                if (kickers != null && kickers[0][1] <= 11) {
                    return new byte[]{10, firstThree[1], kickers[0][1]};
                }
                return null;
            }
            case 11: {
                matches = findMatching(temp, new byte[]{8, pattern[1], pattern[2]});
                if (matches == null) {
                    return null;
                }
                firstThree = matches[0];
                firstCards = new byte[pattern[2]];
                rest = removePattern(temp, firstThree);
                for (int i = 0; i < pattern[2]; i++) {
                    kickers = findMatching(rest, new byte[]{3, -1});
                    if (kickers == null) {
                        return null;
                    }
                    firstCards[i] = kickers[0][1];
                    rest = removePattern(rest, kickers[0]);
                }
                findCombo = new byte[3 + pattern[2]];
                findCombo[0] = 11;
                findCombo[1] = firstThree[1];
                findCombo[2] = firstThree[2];
                for (int i = 0; i < pattern[2]; i++) {
                    findCombo[3 + i] = firstCards[i];
                }
                return findCombo;
            }
            case 13: {
                matches = matchByType(temp, pattern[0]);
                if (matches == null) {
                    return null;
                }
                firstThree = findGreater(sortByPriority(matches), pattern);
                if (firstThree == null) {
                    return null;
                }
                firstCards = new byte[2];
                rest = removePattern(temp, firstThree);
                for (int i = 0; i < pattern[2]; i++) {
                    kickers = findMatching(rest, new byte[]{3, -1});
                    if (kickers == null) {
                        return null;
                    }
                    firstCards[i] = kickers[0][1];
                    rest = removePattern(rest, kickers[0]);
                }
                findCombo = new byte[5];
                findCombo[0] = 13;
                findCombo[1] = firstThree[1];
                findCombo[2] = firstThree[2];
                for (int i = 0; i < 2; i++) {
                    findCombo[3 + i] = firstCards[i];
                }
                return findCombo;
            }
            case 14: {
                matches = matchByType(temp, pattern[0]);
                if (matches == null) {
                    return null;
                }
                firstThree = findGreater(sortByPriority(matches), pattern);
                if (firstThree == null) {
                    return null;
                }
                firstCards = new byte[2];
                rest = removePattern(temp, firstThree);
                for (int i = 0; i < pattern[2]; i++) {
                    kickers = findMatching(rest, new byte[]{4, -1});
                    if (kickers == null) {
                        return null;
                    }
                    firstCards[i] = kickers[0][1];
                    rest = removePattern(rest, kickers[0]);
                }
                findCombo = new byte[5];
                findCombo[0] = 14;
                findCombo[1] = firstThree[1];
                findCombo[2] = firstThree[2];
                for (int i = 0; i < 2; i++) {
                    findCombo[3 + i] = firstCards[i];
                }
                return findCombo;
            }
            default: {
                matches = findMatching(temp, pattern);
                if (matches == null) {
                    return null;
                }
                switch (pattern[0]) {
                    case 3:
                    case 4:
                        // With a threshold, returns the first cheapest single or pair above it;
                        // otherwise returns the highest of the cheapest.
                        if (originalPlayerCount > 0) {
                            return firstAbove(matches, originalPlayerCount);
                        }
                        return matches[0];
                    default:
                        return matches[0];
                }
            }
        }
    }

    /**
     * Lists the hand's patterns of pattern's type ranked above it, keeping those that leave the
     * fewest moves. Returns null when none fits.
     */
    public byte[][] findMatching(byte[] temp,
                                 byte[] pattern) {
        byte[][] matches;
        matches = matchByType(temp, pattern[0]);
        // Only single, pair and triple runs are cut to pattern's length [2] before comparing.
        if (pattern[0] == 12
                || pattern[0] == 5
                || pattern[0] == 8) {
            matches = expandTo(matches, pattern[2]);
        }

        if (matches == null) {
            return null;
        }
        matches = filterAbove(matches, pattern[1]);
        if (matches == null) {
            return null;
        }
        // Order is preserved, so [0] is the lowest-ranked of the cheapest matches.
        matches = minimizeCost(matches, temp); //留下出完后剩余手数最少的
        return matches;
    }

    /**
     * Keeps matches whose [1] is above rank, in order, or returns null. For runs [1] is the top
     * rank, so with equal lengths this keeps the higher runs.
     */
    public byte[][] filterAbove(byte[][] matches, int rank) {
        byte[][] altPatterns;
        int index = 0;
        int count = 0;
        for (int i = 0; i < matches.length; i++) {
            if (matches[i][1] > rank) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        altPatterns = new byte[count][];
        for (int i = 0; i < matches.length; i++) {
            if (matches[i][1] > rank) {
                altPatterns[index] = matches[i];
                index++;
            }
        }
        return altPatterns;
    }

    /**
     * First match above rank, else the last match; with ascending matches that last one is the
     * highest.
     */
    public byte[] firstAbove(byte[][] matches, int rank) {
        for (int i = 0; i < matches.length; i++) {
            if (matches[i][1] > rank) {
                return matches[i];
            }
        }
        return matches[matches.length - 1];
    }

    /**
     * Computes the greedy move count left after each match and returns, in order, the matches that
     * reach the minimum. It overwrites moveCount.
     */
    public byte[][] minimizeCost(byte[][] matches,
                                 byte[] temp) {
        byte[][] patterns;
        byte[] costs;
        int index = 0;
        int min = 100;
        int rest;
        byte count;
        int i;
        costs = new byte[matches.length];
        for (i = 0; i < matches.length; i++) {
            moveCount = 0;
            countMoves(removePattern(temp, matches[i]));
            rest = moveCount;
            costs[i] = (byte) rest;
            if (rest < min) {
                min = rest;
            }
        }
        count = 0;
        for (i = 0; i < costs.length; i++) {
            if (costs[i] == min) {
                count++;
            }
        }
        patterns = new byte[count][];
        index = 0;
        for (i = 0; i < costs.length; i++) {
            if (costs[i] == min) {
                patterns[index] = matches[i];
                index++;
            }
        }
        return patterns;
    }

    /**
     * Each run of length L ending at top e yields L - effect + 1 runs of length effect, with tops
     * from e - L + effect up to e. A pair run topping at 7 with length 5, cut to length 3, gives
     * tops 5, 6 and 7.
     */
    public byte[][] expandTo(byte[][] matches, int effect) { //把长的连牌拆成指定长度的所有连牌
        byte[][] patterns;
        int index = 0;
        int count = 0;
        if (matches == null) {
            return null;
        }
        for (int i = 0; i < matches.length; i++) {
            if (matches[i][2] >= effect) {
                count += 1 + matches[i][2] - effect;
            }
        }
        if (count == 0) {
            return null;
        }
        patterns = new byte[count][];
        for (int i = 0; i < matches.length; i++) {
            for (int j = 0; j < 1 + matches[i][2] - effect; j++) {
                patterns[index] = new byte[]{
                        matches[i][0], (byte) (matches[i][1] - matches[i][2] + effect + j), (byte) effect
                };
                index++;
            }
        }
        return patterns;
    }

    /**
     * Lists every pattern of one basic type in ascending rank. Types without a list here give
     * null.
     */
    public byte[][] matchByType(byte[] temp, int type) {
        byte[][] matches;
        matches = null;
        switch (type) {
            case 1:
                matches = matchJokerPair(temp);
                break;
            case 2:
                matches = matchOverFour(temp);
                break;
            case 3:
                matches = matchSingleCards(temp);
                break;
            case 4:
                matches = matchPairCards(temp);
                break;
            case 5:
                matches = listRunsOfTwos(temp);
                break;
            case 6:
                matches = matchThreeCards(temp);
                break;
            case 8:
                matches = listRunsOfThrees(temp);
                break;
            case 12:
                matches = listLongRuns(temp);
                break;
        }
        return matches;
    }

    /**
     * Every rank with 1 to 3 cards can supply a single; ranks of 4 or more are left whole as
     * bombs.
     */
    public byte[][] matchSingleCards(byte[] temp) {
        int count = 0;
        byte[][] matches;
        for (int i = 0; i < temp.length; i++) {
            if (temp[i] > 0 && temp[i] < 4) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        int i;
        int index = 0;
        matches = new byte[count][];
        for (i = 0; i < temp.length; i++) {
            if (temp[i] > 0 && temp[i] < 4) {
                matches[index] = new byte[]{
                        3, (byte) i
                };
                index++;
            }
        }
        return matches;
    }

    /**
     * Every rank with 2 or 3 cards can supply a pair, keeping fours intact.
     */
    public byte[][] matchPairCards(byte[] temp) {
        int count = 0;
        byte[][] matches;
        for (int i = 0; i < temp.length; i++) {
            if (temp[i] > 1 && temp[i] < 4) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        int i;
        matches = new byte[count][];
        int index = 0;
        for (i = 0; i < temp.length; i++) {
            if (temp[i] > 1 && temp[i] < 4) {
                matches[index] =
                        new byte[]{
                                4, (byte) i
                        };
                index++;
            }
        }
        return matches;
    }

    /**
     * Every rank held exactly three times, as type 6.
     */
    public byte[][] matchThreeCards(byte[] temp) {
        int count = 0;
        byte[][] matches;
        for (int i = 0; i < temp.length; i++) {
            if (temp[i] == 3) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        int i;
        matches = new byte[count][];
        int index = 0;
        for (i = 0; i < temp.length; i++) {
            if (temp[i] == 3) {
                matches[index] = new byte[]{
                        6, (byte) i
                };
                index++;
            }
        }
        return matches;
    }

    /**
     * Every rank with 4 or more cards, as a bomb {2, rank, count}.
     */
    public byte[][] matchOverFour(byte[] temp) {
        int count = 0;
        byte[][] matches;
        for (int i = 0; i < temp.length; i++) {
            if (temp[i] > 3) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        int i;
        matches = new byte[count][];
        int index = 0;
        for (i = 0; i < temp.length; i++) {
            if (temp[i] > 3) {
                matches[index] = new byte[]{
                        2, (byte) i, temp[i]
                };
                index++;
            }
        }
        return matches;
    }

    /**
     * Pair runs over ranks below 12, where each rank holds 2 or 3 cards. Scanning index 12 closes
     * a run that reaches rank 11. The first pass counts runs of 3 or more to size the array; the
     * second fills them as {5, top rank, length}.
     */
    public byte[][] listRunsOfTwos(byte[] temp) {
        byte count = 0;
        byte start = 0;
        byte length = 0;
        byte index = 0;
        byte[][] matches;
        for (int i = 0; i < 13; i++) {
            if (temp[i] >= 2 && temp[i] < 4 && i < 12) {
                length++;
            } else {
                if (length > 2) {
                    count++;
                }
                length = 0;
            }
        }
        if (count == 0) {
            return null;
        }
        matches = new byte[count][];
        index = 0;
        length = 0;
        for (int i = 0; i < 13; i++) {
            if (temp[i] >= 2 && temp[i] < 4 && i < 12) {
                start = (byte) i;
                length++;
            } else {
                if (length > 2) {
                    matches[index] = new byte[]{
                            5, start, length
                    };
                    index++;
                }
                length = 0;
            }
        }
        return matches;
    }

    /**
     * Straights of 5 or more ranks below 12, each rank holding 1 to 3 cards, as {12, top rank,
     * length}, using the same two-pass scan.
     */
    public byte[][] listLongRuns(byte[] temp) {
        byte count = 0;
        byte start = 0;
        byte length = 0;
        byte index = 0;
        byte[][] matches;
        for (int i = 0; i < 13; i++) {
            if (temp[i] >= 1 && temp[i] < 4 && i < 12) {
                length++;
            } else {
                if (length > 4) {
                    count++;
                }
                length = 0;
            }
        }
        if (count == 0) {
            return null;
        }
        matches = new byte[count][];
        index = 0;
        length = 0;
        for (int i = 0; i < 13; i++) {
            if (temp[i] >= 1 && temp[i] < 4 && i < 12) {
                start = (byte) i;
                length++;
            } else {
                if (length > 4) {
                    matches[index] =
                            new byte[]{
                                    12, start, length
                            };
                    index++;
                }
                length = 0;
            }
        }
        return matches;
    }

    /**
     * Triple runs of 2 or more ranks below 12, each held exactly three times, as {8, top rank,
     * length}.
     */
    public byte[][] listRunsOfThrees(byte[] temp) {
        byte count = 0;
        byte start = 0;
        byte length = 0;
        byte index = 0;
        byte[][] matches;
        for (int i = 0; i < 13; i++) {
            if (temp[i] == 3 && i < 12) {
                length++;
            } else {
                if (length > 1) {
                    count++;
                }
                length = 0;
            }
        }
        if (count == 0) {
            return null;
        }
        matches = new byte[count][];
        index = 0;
        length = 0;
        for (int i = 0; i < 13; i++) {
            if (temp[i] == 3 && i < 12) {
                start = (byte) i;
                length++;
            } else {
                if (length > 1) {
                    matches[index] = new byte[]{
                            8, start, length
                    };
                    index++;
                }
                length = 0;
            }
        }
        return matches;
    }

    /**
     * The joker bomb as a one-element list, following the same per-player-count rule as
     * matchJokers.
     */
    public byte[][] matchJokerPair(byte[] temp) {
        if (playerCount == 3) {
            if (temp[13] == 1 && temp[14] == 1) {
                return new byte[][]{
                        {
                                1
                        }
                };
            } else {
                return null;
            }
        } else {
            if (temp[13] == 2 && temp[14] == 2) {
                return new byte[][]{
                        {
                                1
                        }
                };
            } else {
                return null;
            }
        }
    }

    /**
     * Every pairing of a triple with a pair from the remaining cards, as type 7. It returns null
     * as soon as any triple has no pair left beside it.
     */
    public byte[][] matchTriplePairs(byte[] temp) {
        int index = 0;
        byte[][] threes;
        byte[][] matches;
        byte[] threeCard;
        byte[][] twoCard;
        threes = matchThreeCards(temp);
        if (threes == null) {
            return null;
        }
        int count = 0;
        for (int i = 0; i < threes.length; i++) {
            threeCard = threes[i];
            twoCard = matchPairCards(removePattern(temp, threeCard));
            if (twoCard == null) {
                return null;
            }
            for (int j = 0; j < twoCard.length; j++) {
                count++;
            }
        }

        matches = new byte[count][];
        index = 0;
        for (int i = 0; i < threes.length; i++) {
            threeCard = threes[i];
            twoCard = matchPairCards(removePattern(temp, threeCard));
            for (int j = 0; j < twoCard.length; j++) {
                matches[index] =
                        new byte[]{
                                7, threeCard[1], twoCard[j][1]
                        };
                index++;
            }
        }
        return matches;
    }

    public byte[][] noMatch(byte[] temp) {
        return null;
    }

    /**
     * Panel anchor for the seat's position code, using the same stageTable lookup as layoutHand.
     */
    public void layoutPanel() {
        switch (Player.stageTable[Player.playerCount - 3][seat]) {
            case 0:
                panelX = 64;
                panelY = 128;
                break;
            case 1:
                panelX = 16;
                panelY = 88;
                break;
            case 2:
                panelX = 64;
                panelY = 68;
                break;
            case 3:
                panelX = 112;
                panelY = 88;
                break;
        }
    }

    public void drawPanel() {
        // The region offset 27 * kind selects this kind's portrait from image 13.
        SpriteQueue.queueImageRegion(13, panelX - 14, panelY, 27 * kind, 0, 27, 33, 36, (byte) 0, 20);
        SpriteQueue.queueImage(12, panelX - 14 - 2, panelY, 36, (byte) 0, 20);
    }

    /**
     * Set by the constructor when the seat's position code is 1.
     */
    boolean autoPlay;
}
