/*
 * Drives the menus through Host: each test jumps to a canvas state with changeState, sends key
 * codes and checks the next state and the static fields a selection changes. All tests share the
 * one booted game, so each first sets the fields it relies on, such as mode, player count, records
 * or score. The states met here include 2 for the main menu, 4 for settings, 5 for help, 12 for
 * the character table, 13 for the shop, 15 for about and 16 for the system menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import org.microemu.MIDletBridge;

public class MenuTest {
    @Before
    public void boot() throws Exception {
        Host.boot();
    }

    private static void open(int state) throws Exception {
        Host.call("LandlordCanvas", "changeState", (byte) state);
    }

    @Test
    public void mainMenuMovesBetweenItsFiveEntriesAndExitDestroysTheMidlet() throws Exception {
        // Entries 0 to 3 open these states; RIGHT is pressed once per step from the first entry,
        // and a frame is painted before SELECT.
        int[] opened = {11, 4, 5, 15};
        for (int entry = 0; entry < opened.length; entry++) {
            open(2);
            for (int i = 0; i < entry; i++) {
                Host.key(Host.RIGHT);
            }
            Host.frame();
            Host.key(Host.SELECT);
            assertEquals(opened[entry], Host.state());
        }
        open(2);
        // From the first entry LEFT wraps to the fifth, exit, which clears GameMIDlet.instance and
        // leaves the emulator with another current MIDlet.
        Host.key(Host.LEFT);
        Host.key(Host.SELECT);
        assertNull(Host.get("GameMIDlet", "instance"));
        assertNotSame(Host.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void settingsToggleEachEntryAndSortModeResortsTheHandInPlay() throws Exception {
        // A live round gives settings a game whose flags and hand can change; "AK333" is laid
        // unmarked as cards 44, 40, 0, 1, 2.
        Host.openRound(true, 3, 0);
        Object game = Host.game();
        Host.set(game, "sortByValue", true);
        Host.hand(0, false, Host.cards("AK333"));
        // DOWN then SELECT in the system menu opens settings.
        open(16);
        Host.key(Host.DOWN);
        Host.key(Host.SELECT);
        assertEquals(4, Host.state());
        Object sound = Host.get("Settings", "soundOn");
        Object vibration = Host.get("Settings", "vibrationOn");
        Object dialogs = Host.get(game, "showHand");
        int theme = Host.num("LandlordCanvas", "themeIndex");
        int colour = Host.num("LandlordCanvas", "colorIndex");
        // Six entries, each toggled once by SELECT before DOWN moves on.
        for (int i = 0; i < 6; i++) {
            Host.key(Host.SELECT);
            Host.key(Host.DOWN);
        }
        assertEquals(!(Boolean) sound, Host.get("Settings", "soundOn"));
        assertEquals(!(Boolean) vibration, Host.get("Settings", "vibrationOn"));
        assertEquals(!(Boolean) dialogs, Host.get(game, "showHand"));
        // Theme and colour cycle through three values, so one press from 2 goes back to 0.
        assertEquals((theme + 1) % 3, Host.num("LandlordCanvas", "themeIndex"));
        assertEquals((colour + 1) % 3, Host.num("LandlordCanvas", "colorIndex"));
        assertEquals(false, Host.get(game, "sortByValue"));
        // By group size now: the three 3s lead.
        byte[][] cards = (byte[][]) Host.get(Host.seat(0), "cards");
        assertArrayEquals(new byte[] {0, 1, 2}, new byte[] {cards[0][0], cards[1][0], cards[2][0]});
        // The left soft key returns to the system menu that opened settings.
        Host.key(Host.LEFT_SOFT);
        assertEquals(16, Host.state());
    }

    @Test
    public void helpPagesTurnAndAboutGoesBack() throws Exception {
        open(2);
        open(5);
        Host.frame();
        Host.key(Host.LEFT);
        // LEFT on the first page stays at step 0, and five RIGHT presses stop at step 3, the last
        // page.
        assertEquals(0, Host.num(Host.canvas, "step"));
        for (int i = 0; i < 5; i++) {
            Host.key(Host.RIGHT);
            Host.frame();
        }
        assertEquals(3, Host.num(Host.canvas, "step"));
        // SELECT on a help page returns to the main menu.
        Host.key(Host.SELECT);
        assertEquals(2, Host.state());
        open(15);
        Host.frame();
        Host.key(Host.LEFT_SOFT);
        assertEquals(2, Host.state());
    }

    @Test
    public void modeSelectSetsThePlayersAndTheModeTheTableThenDeals() throws Exception {
        open(2);
        // SELECT on the first main-menu entry opens state 11, where RIGHT then SELECT chooses four
        // players.
        Host.key(Host.SELECT);
        Host.key(Host.RIGHT);
        Host.frames(4);
        Host.key(Host.SELECT);
        assertEquals(4, Host.num("DoudizhuGame", "playerCount"));
        assertEquals(10, Host.state());
        Host.key(Host.RIGHT);
        Host.frames(4);
        Host.key(Host.SELECT);
        assertEquals(true, Host.get("LandlordCanvas", "isFreeMode"));
        assertEquals(12, Host.state());
        // Two SELECTs on the character table reach state 1, the deal, and with four players seat 3
        // gets 25 cards.
        Host.key(Host.SELECT);
        Host.key(Host.SELECT);
        assertEquals(1, Host.state());
        Host.until(7, 1);
        assertEquals(4, ((Object[]) Host.get("DoudizhuGame", "players")).length);
        assertEquals(25, Host.num(Host.seat(3), "cardCount"));
    }

    @Test
    public void characterTableRefusesALockedCharacterAndShowsTheRecords() throws Exception {
        Host.set("LandlordCanvas", "isFreeMode", false);
        Host.set("DoudizhuGame", "playerCount", (byte) 3);
        Host.set("LandlordCanvas", "cursorIndex", 0);
        Host.set("LandlordCanvas", "scrollTop", 0);
        // This is the live static array, so writes here are what the canvas reads: row 1 with 0 at
        // index 0 locks character 1, and index 8 is the number its text shows.
        short[][] records = (short[][]) Host.get("DoudizhuGame", "threePlayerRecords");
        records[1][0] = 0;
        records[1][8] = 37;
        open(12);
        // RIGHT and six frames move the cursor to character 1, but SELECT stays on the table while
        // it is locked.
        Host.key(Host.RIGHT);
        Host.frames(6);
        assertEquals(1, Host.num("LandlordCanvas", "characterIndex"));
        Host.key(Host.SELECT);
        assertEquals(12, Host.state());
        Host.key(Host.DOWN);
        assertTrue(Host.texts(Host.canvas, "drawCharacterTable").contains("\u5f53\u524d\u79ef\u5206\uff1a37"));
        // With index 0 set to 1 the same SELECT goes on to state 23.
        records[1][0] = 1;
        Host.key(Host.SELECT);
        assertEquals(23, Host.state());
        open(12);
        // In free mode the table shows text built from threePlayerStats instead, here 5 from row
        // 1, index 2.
        Host.set("LandlordCanvas", "isFreeMode", true);
        ((short[][]) Host.get("DoudizhuGame", "threePlayerStats"))[1][2] = 5;
        assertTrue(Host.texts(Host.canvas, "drawCharacterTable").contains("\u5730\u4e3b \u80dc:5\u5c40"));
    }

    @Test
    public void restartClearsTheRecordAndContinueFollowsCheckFlag() throws Exception {
        Host.set("LandlordCanvas", "isFreeMode", false);
        Host.set("DoudizhuGame", "playerCount", (byte) 3);
        Host.set("LandlordCanvas", "characterIndex", 0);
        short[] record = ((short[][]) Host.get("DoudizhuGame", "threePlayerRecords"))[0];
        // record[1] is what the continue entry checks, and record[2] is what a restart clears.
        record[1] = 0;
        record[2] = 5;
        record[11] = 1;
        open(23);
        // DOWN and SELECT open a confirmation in state 22; the right soft key confirms, reaching
        // state 6 and zeroing record[2].
        Host.key(Host.DOWN);
        Host.key(Host.SELECT);
        assertEquals(22, Host.state());
        Host.key(Host.RIGHT_SOFT);
        assertEquals(6, Host.state());
        assertEquals(0, record[2]);
        open(23);
        // Continue with record[1] at 0 also leads to state 6; with 1 it deals at once, state 1.
        Host.key(Host.SELECT);
        assertEquals(6, Host.state());
        record[1] = 1;
        open(23);
        Host.key(Host.SELECT);
        assertEquals(1, Host.state());
    }

    @Test
    public void shopSellsForPointsAndRefusesTooFewPointsOrATenthItem() throws Exception {
        Host.openRound(false, 3, 0);
        Object human = Host.seat(0);
        short[] items = (short[]) Host.get("DoudizhuGame", "itemCounts");
        short[] record = ((short[][]) Host.get("DoudizhuGame", "threePlayerRecords"))[0];
        // Item 3 costs 5 points: a score of 7 drops to 2, and the record keeps the count at index
        // 5 and the score at index 8.
        items[3] = 0;
        Host.set(human, "score", 7);
        open(13);
        Host.key(Host.DOWN);
        Host.key(Host.SELECT);
        assertEquals(2, Host.num(human, "score"));
        assertEquals(1, items[3]);
        assertEquals(1, record[5]);
        assertEquals(2, record[8]);
        // Two points are too few, so the sale is refused and only a toast text is set.
        Host.key(Host.SELECT);
        assertEquals("\u79ef\u5206\u4e0d\u8db3", Host.get(Host.game(), "toastText"));
        // Nine held is the cap: even with 10 points the sale is refused and the score stays.
        items[3] = 9;
        Host.set(human, "score", 10);
        Host.key(Host.SELECT);
        assertEquals("\u5df2\u7ecf\u5f88\u591a\u4e86", Host.get(Host.game(), "toastText"));
        assertEquals(10, Host.num(human, "score"));
        // The left soft key leaves the shop for state 20.
        Host.key(Host.LEFT_SOFT);
        assertEquals(20, Host.state());
    }
}
