/*
 * Boots the program once through Host, then checks what start-up left behind: the order of the
 * recorded start states, that sound was switched on, and the shapes of the tables the loading
 * screen filled, read by class and field name.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundPromptSplashesLoadingIntroAndMainMenu() throws Exception {
        Host.boot();
        // The key 53 answers the sound prompt; the program's own thread paints the rest.
        assertEquals(Arrays.asList(24, -3, -2, -1, 27, 0, 2), Host.startStates);
        assertEquals(true, Host.startSound);
        // The loading screen read the three texts with the counts the code indexes.
        String[][] dialogs = (String[][]) Host.get("LandlordCanvas", "characterDialogs");
        String[][] lines = (String[][]) Host.get("Player", "texts");
        assertEquals(10, dialogs.length);
        assertEquals(10, lines.length);
        for (int i = 0; i < 10; i++) {
            assertEquals(3, dialogs[i].length);
            assertEquals(3, lines[i].length);
        }
        String[][] messages = (String[][]) Host.get("DoudizhuGame", "messages");
        byte[][] sounds = (byte[][]) Host.get("DoudizhuGame", "soundIds");
        // Message rows and sound rows pair one to one, so any row and column index valid in one
        // table is also valid in the other.
        assertEquals(sounds.length, messages.length);
        for (int i = 0; i < sounds.length; i++) {
            assertEquals(sounds[i].length, messages[i].length);
        }
    }
}
