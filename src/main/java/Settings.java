/*
 * Holds the global sound and vibration switches and plays a short tone for a sound number, but
 * only while sound is on.
 */
import javax.microedition.media.Manager;

/**
 * The sound and vibration switches of the settings menu. Sounds are short tones, so no sound file
 * is needed.
 */
public class Settings {
    static boolean soundOn;
    static boolean vibrationOn;

    /**
     * Plays tone number sound above middle C while sound is on. A failure to play is ignored.
     */
    public static void playSound(int sound) {
        if (!soundOn) {
            return;
        }
        try {
            // The tone lasts 100 ms at volume 80.
            Manager.playTone(60 + sound, 100, 80);
        } catch (Exception e) {
        }
    }
}
