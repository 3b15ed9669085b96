/*
 * Checks the rules of the card game by calling the game's own methods directly, with a fresh
 * three-player free round opened before each test. Hands are written as rank strings and turned
 * into per-rank counts or card numbers by Host, and sets are compared as findCombo's bytes: a
 * type, the rank index of the set's top rank and, for runs, planes and bombs, a length. The later
 * tests trace stake, scoring, seating, records, resource loading and digit drawing through worked
 * values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class RulesTest {
    private Object game;

    @Before
    public void table() throws Exception {
        Host.boot();
        Host.openRound(true, 3, 0);
        game = Host.game();
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * findCombo takes a count for each of the 15 ranks; only the leading bytes given are compared,
     * with the ranks as the failure message.
     */
    private void assertCombo(int players, String ranks, int... expected) throws Exception {
        Host.set("DoudizhuGame", "playerCount", (byte) players);
        byte[] combo = (byte[]) Host.call(game, "findCombo", Host.counts(ranks));
        for (int i = 0; i < expected.length; i++) {
            assertEquals(ranks, expected[i], combo[i]);
        }
    }

    @Test
    public void findComboKnowsEverySetWithThreePlayers() throws Exception {
        assertCombo(3, "", 0);
        // A single 7 is type 3 at rank index 4; 334455 is type 5, three pairs topped by rank 2;
        // 777888 is type 8, two triples topped by rank 5.
        assertCombo(3, "7", 3, 4);
        assertCombo(3, "77", 4, 4);
        assertCombo(3, "sB", 1);
        assertCombo(3, "777", 6, 4);
        assertCombo(3, "7777", 2, 4, 4);
        assertCombo(3, "77733", 7, 4);
        assertCombo(3, "334455", 5, 2, 3);
        assertCombo(3, "777888", 8, 5, 2);
        // Planes with kickers keep the top rank and triple count of 777888, pairs giving type 9
        // and singles type 11.
        assertCombo(3, "7778883344", 9, 5, 2);
        assertCombo(3, "7773", 10, 4);
        assertCombo(3, "77788834", 11, 5, 2);
        assertCombo(3, "34567", 12, 4, 5);
        assertCombo(3, "777734", 13, 4);
        assertCombo(3, "77773344", 14, 4);
        // A bomb or a run must use every card.
        assertCombo(3, "77773", 0);
        assertCombo(3, "345679", 0);
    }

    @Test
    public void findComboWithFourPlayersWantsBothJokerPairsAndNoKickerSingles() throws Exception {
        // With four players the rocket needs both jokers twice and a bomb may have five cards,
        // while a triple with a single, runs and four with two are refused.
        assertCombo(4, "sB", 0);
        assertCombo(4, "ssBB", 1);
        assertCombo(4, "77777", 2, 4, 5);
        assertCombo(4, "77733", 7, 4);
        assertCombo(4, "7773", 0);
        assertCombo(4, "34567", 0);
        assertCombo(4, "777734", 0);
    }

    /** Whether the human's cards, all marked, go on the table's set. */
    private boolean beats(String ranks, int... table) throws Exception {
        // Every card is marked so playCards tries the whole hand, and an accepted play empties it,
        // which is what is returned.
        Host.hand(0, true, Host.cards(ranks));
        Host.set(game, "lastPlaySeat", (byte) 1);
        Host.set(game, "turnSeat", (byte) 0);
        Host.set(game, "pendingCards", bytes(table));
        Host.call(Host.seat(0), "playCards");
        return Host.num(Host.seat(0), "cardCount") == 0;
    }

    @Test
    public void playCardsWantsAHigherSetOfTheSameKindABiggerBombOrARocket() throws Exception {
        Host.set("DoudizhuGame", "playerCount", (byte) 3);
        // A run must match length: 6789T, topped by rank 7, beats the five-card run topped by rank
        // 6, while the six-card 56789T does not, and two triples do not answer a three-triple
        // plane.
        assertTrue(beats("99", 4, 5));
        assertFalse(beats("77", 4, 5));
        assertFalse(beats("999", 4, 5));
        assertTrue(beats("6789T", 12, 6, 5));
        assertFalse(beats("56789T", 12, 6, 5));
        assertFalse(beats("999TTT34", 11, 5, 3));
        // A bomb beats a pair of A and a lower bomb, the rocket beats a bomb but not another
        // rocket, and with four players a five-card bomb beats a four-card bomb of A.
        assertTrue(beats("3333", 4, 11));
        assertTrue(beats("8888", 2, 4, 4));
        assertFalse(beats("5555", 2, 4, 4));
        assertTrue(beats("sB", 2, 4, 4));
        assertFalse(beats("sB", 1));
        Host.set("DoudizhuGame", "playerCount", (byte) 4);
        assertTrue(beats("55555", 2, 11, 4));
    }

    private int raised(int players, int... set) throws Exception {
        Host.set("DoudizhuGame", "playerCount", (byte) players);
        // The multiplier is reset to 1 before each call, so the result is the factor from one set.
        Host.set("DoudizhuGame", "multiplier", (short) 1);
        Host.call(game, "updateMultiplier", bytes(set));
        return Host.num("DoudizhuGame", "multiplier");
    }

    @Test
    public void bombsAndRocketsRaiseTheStakeByTheTablesRules() throws Exception {
        // With three players a bomb or rocket doubles; with four, a bomb of five leaves 1, six
        // cards give 2, eight give 3, and the rocket gives 3.
        assertEquals(2, raised(3, 2, 4, 4));
        assertEquals(2, raised(3, 1));
        assertEquals(1, raised(3, 4, 5));
        assertEquals(1, raised(4, 2, 4, 5));
        assertEquals(2, raised(4, 2, 4, 6));
        assertEquals(3, raised(4, 2, 4, 8));
        assertEquals(3, raised(4, 1));
    }

    @Test
    public void settlementIsZeroSumCountsFreeGamesAndTheBonusesDoubleTheStake() throws Exception {
        // Seat 1 scores as the landlord: with bid 3 and multiplier 2 the stake is 6, so its win
        // gives it 12 and each farmer -6.
        int[] modes = {1, 0, 3};
        for (int seat = 0; seat < 3; seat++) {
            Host.set(Host.seat(seat), "role", (byte) modes[seat]);
            Host.set(Host.seat(seat), "score", 0);
            Host.set(Host.seat(seat), "actionCount", (byte) 0);
        }
        Host.set("DoudizhuGame", "highestBid", (byte) 3);
        Host.set("DoudizhuGame", "multiplier", (short) 2);
        short[] stats = ((short[][]) Host.get("DoudizhuGame", "threePlayerStats"))[0];
        int farmerLosses = stats[5];
        Host.call(game, "settleScore", 1);
        assertEquals(12, Host.num(Host.seat(1), "roundScore"));
        assertEquals(-6, Host.num(Host.seat(0), "roundScore"));
        assertEquals(-6, Host.num(Host.seat(2), "roundScore"));
        // Row 0, character 0's stats, counts the farmer's loss at index 5 and keeps a running
        // score at index 1: -6, then back to 0 after the +6 of the reversed result.
        assertEquals(farmerLosses + 1, stats[5]);
        assertEquals(-6, stats[1]);
        Host.call(game, "settleScore", 2);
        assertEquals(-12, Host.num(Host.seat(1), "roundScore"));
        assertEquals(6, Host.num(Host.seat(0), "roundScore"));
        assertEquals(6, Host.num(Host.seat(2), "roundScore"));
        assertEquals(0, stats[1]);
        // The landlord out with nobody else having played doubles the stake.
        Host.set(Host.seat(1), "cardCount", (byte) 0);
        Host.set("DoudizhuGame", "multiplier", (short) 1);
        // applyBonus multiplies the current value, so 1 becomes 2 and then 2 becomes 4; a landlord
        // with two actions leaves the farmer bonus out.
        Host.call(game, "applyBonus");
        assertEquals(2, Host.num("DoudizhuGame", "multiplier"));
        // A farmer out while the landlord played only once doubles it too.
        Host.set(Host.seat(1), "cardCount", (byte) 5);
        Host.set(Host.seat(1), "actionCount", (byte) 1);
        Host.set(Host.seat(2), "cardCount", (byte) 0);
        Host.call(game, "applyBonus");
        assertEquals(4, Host.num("DoudizhuGame", "multiplier"));
        Host.set(Host.seat(1), "actionCount", (byte) 2);
        Host.call(game, "applyBonus");
        assertEquals(4, Host.num("DoudizhuGame", "multiplier"));
    }

    @Test
    public void tablesNeverSeatACharacterTwice() throws Exception {
        byte[] order = (byte[]) Host.get("LandlordCanvas", "stageOpponents");
        byte[] fallback = (byte[]) Host.get("LandlordCanvas", "otherCharacters");
        assertEquals((byte) 3, Host.call("LandlordCanvas", "pickOpponent", 2, -1, 3, order, fallback));
        assertEquals((byte) 10, Host.call("LandlordCanvas", "pickOpponent", 0, -1, 0, order, fallback));
        Host.set("LandlordCanvas", "isFreeMode", false);
        // Covers both table sizes, all ten characters and all ten stages outside free mode, plus
        // the shuffle used for free tables.
        for (int players = 3; players <= 4; players++) {
            Host.set("DoudizhuGame", "playerCount", (byte) players);
            for (int character = 0; character < 10; character++) {
                for (int stage = 0; stage < 10; stage++) {
                    Host.set("DoudizhuGame", "stage", (byte) stage);
                    assertDistinct(character, (byte[]) Host.call(Host.canvas, "pickTableCharacters", character), players);
                }
                assertDistinct(character, (byte[]) Host.call("LandlordCanvas", "shuffleIndices", character, 10, players), players);
            }
        }
    }

    private static void assertDistinct(int character, byte[] table, int players) {
        Set<Byte> seen = new HashSet<Byte>();
        for (byte seat : table) {
            seen.add(seat);
        }
        // The chosen character must sit first, and a set as large as the player count means no one
        // repeats among that many seats.
        assertEquals(character, table[0]);
        assertEquals(players, seen.size());
    }

    @Test
    public void advanceLevelStoresTheNextStageInTheRecordOfItsOwnTable() throws Exception {
        short[] three = ((short[][]) Host.get("DoudizhuGame", "threePlayerRecords"))[2];
        short[] four = ((short[][]) Host.get("DoudizhuGame", "fourPlayerRecords"))[2];
        Host.set("LandlordCanvas", "characterIndex", 2);
        Host.set("DoudizhuGame", "playerCount", (byte) 3);
        Host.set("DoudizhuGame", "stage", (byte) 2);
        // At stage 2 with three players character 2's record gets the next stage, 3, at index 1,
        // with 40 at index 10 and 1 at index 11.
        Host.call(Host.canvas, "advanceLevel");
        assertArrayEquals(new short[] {3, 0, 40, 1}, new short[] {three[1], three[9], three[10], three[11]});
        three[9] = 33;
        four[9] = 5;
        four[11] = 5;
        Host.set("DoudizhuGame", "playerCount", (byte) 4);
        // The stage is not set again before this call; the four-player record gets 4 at index 1,
        // and the three-player record keeps the values written above.
        Host.call(Host.canvas, "advanceLevel");
        assertArrayEquals(new short[] {4, 0, 50, 0, 1}, new short[] {four[1], four[9], four[10], four[11], four[12]});
        assertArrayEquals(new short[] {33, 1}, new short[] {three[9], three[11]});
    }

    @Test
    public void aiFindsKickersForTriplesAndPlanes() throws Exception {
        Object ai = Host.seat(1);
        byte[] hand = Host.counts("999TTT44556K");
        // Against a triple with a pair at rank 5 the AI answers with the 9s, type 7 at rank 6
        // followed by 1; against a triple with a single it again leads with the 9s.
        assertArrayEquals(bytes(7, 6, 1), (byte[]) Host.call(ai, "findPatternResponse", Host.counts("99944K"), bytes(7, 5), 0));
        byte[] single = (byte[]) Host.call(ai, "findPatternResponse", Host.counts("99944K"), bytes(10, 5), 0);
        assertEquals(10, single[0]);
        assertEquals(6, single[1]);
        // With 999TTT both plane forms are answered at top rank 7, the Ts, with two triples.
        byte[] plane = (byte[]) Host.call(ai, "findPatternResponse", hand, bytes(9, 5, 2), 0);
        assertArrayEquals(bytes(9, 7, 2), new byte[] {plane[0], plane[1], plane[2]});
        byte[] singles = (byte[]) Host.call(ai, "findPatternResponse", hand, bytes(11, 5, 2), 0);
        assertArrayEquals(bytes(11, 7, 2), new byte[] {singles[0], singles[1], singles[2]});
    }

    @Test
    public void loadTextResourceKeepsWhatAShortFileHoldsAndGivesNullForAMissingOne() throws Exception {
        assertNull(Host.call("LandlordCanvas", "loadTextResource", "missing.bin"));
        // The test's short file is found by the MIDlet's loader once it knows the test folder.
        Host.call(Host.midlet.getClass().getClassLoader(), "addURL", RulesTest.class.getProtectionDomain().getCodeSource().getLocation());
        String[][] lines = (String[][]) Host.call("LandlordCanvas", "loadTextResource", "short.bin");
        assertEquals(2, lines.length);
        assertArrayEquals(new String[] {"a"}, lines[0]);
        assertNull(lines[1]);
    }

    private void assertDigits(int anchor, int[] x, int[] sourceX) throws Exception {
        // Queues the number -305 at x 50 under the given anchor; each digit is 6 wide, its source
        // x is the digit times 6, and the minus sits at 60.
        int[] slots = Host.queued("DoudizhuGame", "drawNumber", (byte) 19, -305, 50, 10, 0, 1, anchor);
        assertEquals(x.length, slots.length);
        for (int i = 0; i < slots.length; i++) {
            assertEquals(x[i], ((short[]) Host.get("SpriteQueue", "xPos"))[slots[i]]);
            assertEquals(sourceX[i], ((short[]) Host.get("SpriteQueue", "xs"))[slots[i]]);
        }
    }

    @Test
    public void drawingAnImageOrYellowTextLeavesTheWholeScreenToDrawOn() throws Exception {
        // Both calls must leave the clip on the whole 176 by 204 image, so later drawing is not
        // cut off.
        Host.call("SpriteQueue", "drawImageAligned", Host.graphics, 19, 10, 10, 0, 0, 6, 8, 20, 0);
        assertArrayEquals(new int[] {176, 204}, new int[] {Host.graphics.getClipWidth(), Host.graphics.getClipHeight()});
        Host.call("SpriteQueue", "drawText", Host.graphics, "x", 10, 150, 20, 0xffff00);
        assertArrayEquals(new int[] {176, 204}, new int[] {Host.graphics.getClipWidth(), Host.graphics.getClipHeight()});
    }

    @Test
    public void drawNumberLaysTheDigitsFromItsAnchorWithTheMinusOnItsSide() throws Exception {
        // Anchor 20, LEFT|TOP in MIDP, lays the minus at 44 then 3, 0, 5 rightwards from 50;
        // anchor 24, RIGHT|TOP, lays 5, 0, 3 leftwards from 50 with the minus last at 32; anchor
        // 17, HCENTER|TOP, queues nothing.
        assertDigits(20, new int[] {44, 50, 56, 62}, new int[] {60, 18, 0, 30});
        assertDigits(24, new int[] {50, 44, 38, 32}, new int[] {30, 0, 18, 60});
        assertDigits(17, new int[0], new int[0]);
    }
}
