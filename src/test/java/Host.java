/*
 * Starts the game once per run inside a headless MicroEmulator and then drives it entirely by
 * reflection. get, set and call reach fields and methods by name, on objects or on class names
 * resolved through the MIDlet's own loader. boot records the canvas states seen while the game's
 * thread paints the start, then detaches that painting so each frame is one direct paint into an
 * off-screen image. until, openRound and bidUntilPlay build on frame and key to step the game as a
 * player would, and hand, counts and cards build card data in the game's numbering. All state is
 * static and shared by every test class, so each test starts from whatever the previous one left.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots GameMIDlet once in MicroEmulator's headless host, through the emulator's own MIDlet class
 * loader, and reaches the game's classes through that loader. The start is watched while the
 * program's own thread paints; after it the tests paint the frames themselves.
 */
final class Host {
    static MIDlet midlet;
    static Object canvas;
    static Graphics graphics;
    static final List<Integer> startStates = new ArrayList<Integer>();
    static Object startSound;

    /**
     * Synchronized and guarded by midlet, so only the first caller boots and later calls return at
     * once; the MIDlet is waited for at most 20 seconds.
     */
    static synchronized void boot() throws Exception {
        if (midlet != null) {
            return;
        }
        // Runs the emulator with an in-memory record store and the device file
        // device/landlord.xml, launching the class GameMIDlet.
        Headless.main(new String[] {"--rms", "memory", "--device", "device/landlord.xml", "GameMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        // The canvas is read before the MIDlet's field is cleared below, so Host keeps its own
        // reference for every later paint and key.
        canvas = get(midlet, "canvas");
        watchStart();
        // From here on the tests paint every frame themselves.
        set(midlet, "canvas", null);
        Thread.sleep(300);
        // Every test frame paints into this 176 by 204 image, the size RulesTest expects the clip
        // to return to after drawing.
        graphics = Image.createImage(176, 204).getGraphics();
    }

    /**
     * Polls every 5 ms for up to a minute; a timeout returns without error and leaves startSound
     * null.
     */
    private static void watchStart() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        boolean pressed = false;
        while (System.currentTimeMillis() < end) {
            int state = state();
            // A state is added only when it differs from the last one added, so 0, 0, 1 is stored
            // as 0, 1; the int on one side makes the comparison unbox and compare values.
            if (startStates.isEmpty() || startStates.get(startStates.size() - 1) != state) {
                startStates.add(state);
            }
            // Once more than three frames have been counted, key code 53, the 5 key in MIDP, is
            // pressed exactly once and without a release.
            if (!pressed && (Integer) get("GameMIDlet", "frameCount") > 3) {
                call(canvas, "keyPressed", 53);
                pressed = true;
            }
            // State 2 ends the watch, and soundOn is captured at that moment, before any test can
            // change it.
            if (state == 2) {
                startSound = get("Settings", "soundOn");
                return;
            }
            Thread.sleep(5);
        }
    }

    static Class<?> type(String name) throws Exception {
        // Game classes must come from the emulator's loader, because the same name loaded by
        // another loader is a different class with its own statics.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    private static Field field(Object target, String name) throws Exception {
        // Only fields declared by the exact class are found, not inherited ones, unlike call,
        // which walks the superclasses.
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of an object, or a static field when target is a class name. */
    static Object get(Object target, String name) throws Exception {
        // A null receiver reads the static field.
        return field(target, name).get(target instanceof String ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof String ? null : target, value);
    }

    /** Calls the method of that name and argument count; target is an object or a class name. */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        // Takes the first method in the class or its superclasses whose name and parameter count
        // match, without comparing types. invoke unboxes the arguments, which is why callers cast
        // to byte or short to fit primitive parameters.
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target instanceof String ? null : target, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Rethrows the game's own exception instead of the reflection wrapper, so
                        // tests see its real type.
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        // Reached only when no class in the chain declares a match.
        throw new NoSuchMethodException(name);
    }

    static int state() throws Exception {
        // Read as any Number, so the field's primitive width does not matter.
        return ((Number) get("LandlordCanvas", "currentState")).intValue();
    }

    static void frame() throws Exception {
        // One frame is one call to paint with the shared Graphics.
        call(canvas, "paint", graphics);
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    static Object game() throws Exception {
        return get(canvas, "gameState");
    }

    static Object seat(int i) throws Exception {
        // players is a static array on DoudizhuGame indexed by seat; seat 0 is the one the human
        // bids for in bidUntilPlay.
        return ((Object[]) get("DoudizhuGame", "players"))[i];
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static int tableState() throws Exception {
        return num("DoudizhuGame", "state");
    }

    /** Runs frames until the state is reached, answering the prompts on the way as a player would. */
    static void until(int canvasState, int tableState) throws Exception {
        // Capped at 2000 passes, and the check comes before any painting, so a state already
        // reached returns without a frame; a negative tableState ignores the table.
        for (int i = 0; i < 2000; i++) {
            if (state() == canvasState && (tableState < 0 || tableState() == tableState)) {
                return;
            }
            // Prompts in states 14 and 25 are answered with SELECT, states 18 and 19 with the left
            // soft key, and one frame is painted either way.
            switch (state()) {
                case 14:
                case 25:
                    key(SELECT);
                    break;
                case 18:
                case 19:
                    key(LEFT_SOFT);
                    break;
                default:
            }
            frame();
        }
        // Reports both the wanted and the last seen canvas and table states.
        throw new AssertionError("never reached state " + canvasState + "/" + tableState + ", at " + state() + "/" + tableState());
    }

    /** Opens a round from the opening screen, as the continue menu does, and deals until bidding. */
    static void openRound(boolean free, int players, int character) throws Exception {
        set("LandlordCanvas", "isFreeMode", free);
        set("DoudizhuGame", "playerCount", (byte) players);
        set("LandlordCanvas", "characterIndex", character);
        // The mode, player count and character are set first so the deal uses them; until then
        // waits for canvas state 7 with table state 1.
        call("LandlordCanvas", "changeState", (byte) 1);
        until(7, 1);
    }

    /** Frames until play starts; the human bids the highest bid left when it is asked. */
    static void bidUntilPlay() throws Exception {
        // Each pass is one bid cycle, capped at 500, ending as soon as the table reaches state 2.
        for (int i = 0; i < 500 && tableState() != 2; i++) {
            if (state() == 7 && tableState() == 1 && num(game(), "turnSeat") == 0) {
                // Three RIGHT presses before SELECT are what reach the highest bid left.
                for (int k = 0; k < 3; k++) {
                    key(RIGHT);
                }
                key(SELECT);
            }
            // Clears any prompt the bid opened before the next frame.
            until(7, -1);
            frame();
        }
        assertEquals(2, tableState());
    }

    /** Lays cards in a seat's hand, all marked or none. */
    static void hand(int seat, boolean marked, int... cards) throws Exception {
        // Row i holds card i, column 0 its number and column 1 the mark flag; 33 rows bound the
        // hand, and rows past cardCount stay zero.
        byte[][] held = new byte[33][2];
        for (int i = 0; i < cards.length; i++) {
            held[i][0] = (byte) cards[i];
            held[i][1] = (byte) (marked ? 1 : 0);
        }
        set(seat(seat), "cards", held);
        set(seat(seat), "cardCount", (byte) cards.length);
    }

    /**
     * A character's index here is the rank index the game uses: 0 for 3 up to 12 for 2, then 13
     * and 14 for the jokers.
     */
    private static final String RANKS = "3456789TJQKA2sB";

    /** Per-rank counts of ranks written as 3456789TJQKA2, s and B for the jokers. */
    static byte[] counts(String ranks) {
        byte[] counts = new byte[15];
        for (char c : ranks.toCharArray()) {
            // A character outside the rank string gives index -1 and an
            // ArrayIndexOutOfBoundsException.
            counts[RANKS.indexOf(c)]++;
        }
        return counts;
    }

    /** Cards of those ranks, the suits taken in turn. */
    static int[] cards(String ranks) {
        int[] cards = new int[ranks.length()];
        byte[] seen = new byte[15];
        for (int i = 0; i < cards.length; i++) {
            int rank = RANKS.indexOf(ranks.charAt(i));
            // Plain ranks get four numbers each, rank times 4 plus a counter wrapping after four,
            // so "AK333" gives 44, 40, 0, 1, 2; s and B become 52 and 53.
            cards[i] = rank > 12 ? 39 + rank : rank * 4 + seen[rank]++ % 4;
        }
        return cards;
    }

    /** Calls a draw method and returns the queue's slots it filled, emptying the queue. */
    static int[] queued(Object target, String method, Object... args) throws Exception {
        set("SpriteQueue", "queueHead", (short) 0);
        // queueHead is zeroed just before this call, so only what the call queues is counted.
        call(target, method, args);
        int[] slots = new int[num("SpriteQueue", "queueHead")];
        System.arraycopy((int[]) get("SpriteQueue", "queueOrder"), 0, slots, 0, slots.length);
        set("SpriteQueue", "queueHead", (short) 0);
        return slots;
    }

    /** The texts a draw method queues. */
    static List<String> texts(Object target, String method, Object... args) throws Exception {
        List<String> texts = new ArrayList<String>();
        for (int slot : queued(target, method, args)) {
            // Only slots of kind 4 are read as strings.
            if (((byte[]) get("SpriteQueue", "kind"))[slot] == 4) {
                texts.add(((String[]) get("SpriteQueue", "string"))[slot]);
            }
        }
        return texts;
    }

    /**
     * Negative codes the tests send for the arrows, select and the two soft keys; digit and star
     * keys go as their MIDP codes 48, 53 and 42.
     */
    static final int UP = -1;
    static final int DOWN = -6;
    static final int LEFT = -2;
    static final int RIGHT = -5;
    static final int SELECT = -20;
    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;

    /**
     * Sends both the press and the release, so handlers acting on either one run.
     */
    static void key(int code) throws Exception {
        call(canvas, "keyPressed", code);
        call(canvas, "keyReleased", code);
    }
}
