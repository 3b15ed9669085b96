/*
 * Runs the game's screens on a full-screen MIDP Canvas as a state machine keyed by currentState.
 * Each frame, paint() sends control to the current screen's drawer, and keyPressed() sends each
 * key to that screen's handler. changeState() switches screens and resets the shared step counter
 * and the scroll fields. Drawers mostly queue sprites, rectangles and text into SpriteQueue with a
 * depth, and paint() ends by sorting that queue by depth and drawing it. Startup goes from the
 * sound prompt through three splash frames and data loading to the intro animation and the main
 * menu. A game goes through mode choice, the character table, the opening, optional shop, play,
 * the closing transition and saving, and writes progress into DoudizhuGame's static record arrays.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LandlordCanvas
        extends Canvas {
    /**
     * Logical screen size: the 176 and 204 literals used below (full-screen rectangles, the clip
     * reset, bottom-row labels) and the centre x of 88 (176 / 2) follow these values.
     */
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 204;
    /**
     * Standard MIDP fonts: face 0 and style 0 are the plain system face, and sizes 8, 0 and 16 are
     * small, medium and large. paint() selects SMALL_FONT every frame, and drawScrollingText
     * measures its marquee with it.
     */
    protected static final Font SMALL_FONT = Font.getFont(0, 0, 8);
    protected static final Font MEDIUM_FONT = Font.getFont(0, 0, 0);
    protected static final Font LARGE_FONT = Font.getFont(0, 0, 16);

    /**
     * Key codes as keyPressed compares them, though it uses the literals directly. The negative
     * values are the soft, direction and select keys, and KEY_0 to KEY_9, KEY_STAR and KEY_POUND
     * are the character codes of '0'..'9', '*' and '#'.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_DOWN = -6;
    public static final int KEY_LEFT = -2;
    public static final int KEY_RIGHT = -5;
    public static final int KEY_CANCEL = -21;
    public static final int KEY_OK = -22;
    public static final int KEY_SELECT = -20;
    public static final byte KEY_0 = 48;
    public static final byte KEY_1 = 49;
    public static final byte KEY_2 = 50;
    public static final byte KEY_3 = 51;
    public static final byte KEY_4 = 52;
    public static final byte KEY_5 = 53;
    public static final byte KEY_6 = 54;
    public static final byte KEY_7 = 55;
    public static final byte KEY_8 = 56;
    public static final byte KEY_9 = 57;
    public static final byte KEY_STAR = 42;
    public static final byte KEY_POUND = 35;
    /**
     * Screen codes stored in currentState. The three negative codes are splash frames shown in the
     * order -3, -2, -1 before data loading. A code with no case in paint() or keyPressed(), such
     * as STATE_RESERVED_3, draws nothing and ignores keys.
     */
    protected static final byte STATE_INTRO_3 = -3;
    protected static final byte STATE_INTRO_2 = -2;
    protected static final byte STATE_INTRO_1 = -1;
    protected static final byte STATE_INTRO = 0;
    protected static final byte STATE_OPENING = 1;
    protected static final byte STATE_MAIN_MENU = 2;
    protected static final byte STATE_RESERVED_3 = 3;
    protected static final byte STATE_SETTINGS = 4;
    protected static final byte STATE_HELP = 5;
    protected static final byte STATE_STORY = 6;
    protected static final byte STATE_PLAYING = 7;
    protected static final byte STATE_STAGE_CLEAR = 8;
    protected static final byte STATE_PAUSED = 9;
    protected static final byte STATE_MODE_RULES = 10;
    protected static final byte STATE_MODE_SELECT = 11;
    protected static final byte STATE_CHARACTERS = 12;
    protected static final byte STATE_SHOP = 13;
    protected static final byte STATE_TYPED_TEXT = 14;
    protected static final byte STATE_ABOUT = 15;
    protected static final byte STATE_SYSTEM_MENU = 16;
    protected static final byte STATE_ITEM_SHOP = 17;
    protected static final byte STATE_CONFIRM_SHOP = 18;
    protected static final byte STATE_CONFIRM_ITEM = 19;
    protected static final byte STATE_ROUND_ANIM = 20;
    protected static final byte STATE_TRANSITION = 21;
    protected static final byte STATE_NEW_GAME = 22;
    protected static final byte STATE_CONTINUE = 23;
    protected static final byte STATE_SOUND_PROMPT = 24;
    protected static final byte STATE_TIPS = 25;
    protected static final byte STATE_SAVING = 26;
    protected static final byte STATE_LOAD_DATA = 27;
    /**
     * The first screen is the sound prompt. previousState is written only by changeState, so
     * settings, help and saving can return to whatever screen opened them.
     */
    static byte currentState = STATE_SOUND_PROMPT;
    static byte previousState = STATE_SOUND_PROMPT;
    /**
     * Per-screen counter that changeState sets back to 0. Animated screens use it as a frame
     * counter, and menus use it as a cursor or page index, so its meaning depends on currentState.
     */
    static int step = 0;
    /**
     * Becomes 1 once updateOpening has shown the tips screen, and nothing in this class sets it
     * back, so later openings skip the tips.
     */
    static byte introShown;
    static byte hintIndex;
    /**
     * Indices 0..2 into themeNames and colorNames. The settings menu and every round animation
     * advance them, wrapping from 2 to 0.
     */
    static byte themeIndex;
    static byte colorIndex;
    /**
     * True for free mode and false for story mode. It is set by the rules carousel and read by the
     * character table, the table line-up, the opening and the end-of-round transition.
     */
    static boolean isFreeMode;
    /**
     * The game engine driven by this canvas. It is updated, drawn and given keys in STATE_PLAYING,
     * is drawn under the item panels, and receives key releases in every state.
     */
    DoudizhuGame gameState;
    static Settings settings = new Settings();
    static LandlordCanvas instance;
    byte spareFlag = 0;
    byte selectedSlot = 0;
    boolean wasPaused = false;
    /**
     * Direction of the shared scroll animation: -1, 0 or 1. The mode carousels and the character
     * strip move while it is non-zero, and their key handlers ignore keys until it is back to 0.
     */
    static byte scrollDirection;
    /**
     * Frame counter shared by the scroll animations and by drawScrollingText's marquee. Grid and
     * carousel keys reset it so that the next text or turn starts from its beginning.
     */
    static int scrollOffset = 0;
    static final byte LINE_LIMIT = 3;
    static int backgroundOffset;
    /**
     * Index of the leftmost visible portrait in the character strip. Six slots, scrollTop to
     * scrollTop+5, fit on screen, and cursorIndex (0..9) is the highlighted one.
     */
    static int scrollTop = 0;
    static int cursorIndex = 0;
    /**
     * slideOffset (0..3) moves the large portrait 20 px left per step. showDetails is 1 when the
     * story-mode details replace the character's text below the portrait.
     */
    static int slideOffset = 0;
    static int showDetails = 0;
    static final byte TILE_PITCH = 29;
    /**
     * One 4-byte entry for each character 0..9, passed to queueImageBytes for sprite 62 in the
     * character table.
     */
    static byte[][] characterSprites = {{64, 27, 56, 25}, {63, 0, 57, 26}, {0, 79, 57, 27}, {0, 106, 56, 24}, {61, 78, 59, 25}, {64, 104, 56, 26}, {0, 24, 59, 29}, {54, 53, 66, 24}, {0, 53, 53, 26}, {0, 0, 63, 24}};
    /**
     * Slide request for the large portrait: -1 slides it out, 1 slides it back in, and 0 leaves it
     * still. drawCharacterTable consumes it.
     */
    static int pendingScroll;
    /**
     * Character shown in the table and played. It indexes the records, characterDialogs,
     * Player.names and the sprite tables, and it is assigned only in selectCharacter.
     */
    static int characterIndex;
    /**
     * Shop text for item slots 0..5. Slot 3 is empty because drawItemInfo builds that slot's text
     * itself, with a price that depends on the player count.
     */
    String[] itemDescriptions = {"\u52a0\u901f\u5377:2\u5206/\u4e2a\u3002 \u9053\u5177\u6548\u679c\uff1a\u4f7f\u7528\u540e\u8be5\u5c40\u5185\u79ef\u84c4\u6280\u80fd\u69fd\u901f\u5ea6\u63d0\u9ad8\u4e00\u500d\u3002",
            "\u9762\u5177\uff1a2\u5206/\u4e2a\u3002\u9053\u5177\u6548\u679c\uff1a\u4f2a\u88c5\u6210\u4ed6\u4eba,\u62a2\u5148\u53eb\u5206\u3002",
            "\u817e\u4e91\u9774\uff1a2\u5206/\u4e2a\u3002\u9053\u5177\u6548\u679c\uff1a\u4f7f\u7528\u540e\u53ef\u4ee5\u7acb\u523b\u4ece\u724c\u684c\u4e0a\u79bb\u5f00\u4e14\u4e0d\u6263\u9664\u4efb\u4f55\u5206\u6570\u3002",
            "",
            "\u4e24\u500d\u5206\uff1a5\u5206/\u4e2a\u3002\u9053\u5177\u6548\u679c\uff1a\u4f7f\u7528\u540e\u8be5\u5c40\u80dc\u5229\u83b7\u5f97\u5206\u6570*2\uff0c\u4f46\u5931\u8d25\u6263\u9664\u5206\u6570\u540c\u6837*2\u3002",
            "\u7981\u8a00\u4ee4\uff1a5\u5206/\u4e2a\u3002\u9053\u5177\u6548\u679c\uff1a\u4f7f\u7528\u540e\u8be5\u5c40\u6240\u6709\u7535\u8111\u5747\u4e0d\u80fd\u4f7f\u7528\u6280\u80fd\u3002"};
    /**
     * Start positions of the intro sprites 52 (X1/Y1), 53 (X2/Y2), 54 (X3/Y3) and 55 (X0/Y0).
     * updateIntroAnimation moves them, and drawMainMenu reuses their final values so the menu
     * keeps the finished scene.
     */
    int introX1 = -80;
    int introY1 = 155;
    int introX2 = 176;
    int introY2 = 155;
    int introX3 = 76;
    int introY3 = -3;
    int introX0 = 4;
    int introY0 = 340;
    /**
     * Three 4-byte entries for sprite 54, chosen by introFrame (0..2) during the intro and on the
     * main menu.
     */
    byte[][] introFrames = {{0, 0, 25, 32}, {25, 0, 33, 27}, {58, 0, 26, 29}};
    byte introFrame = 0;
    /**
     * Twenty-two lines that drawStoryScroll moves upward with 20 px between lines; the line count
     * sets how long the crawl lasts.
     */
    private static final String[] storyLines = {"\u6b66\u6797\u6597\u5730\u4e3b\u5927\u4f1a\u5373",
            "\u5c06\u5f00\u5e55\uff0c\u542c\u8bf4\u80dc\u51fa", "\u8005\u53ef\u4ee5\u968f\u610f\u7684\u8981\u6c42",
            "\u671d\u5ef7\u4e00\u4ef6\u4e0d\u8fdd\u80cc\u9053", "\u5fb7\uff0c\u4e0d\u8fdd\u80cc\u4fa0\u4e49\u7684",
            "\u4e8b\u3002\u8fd9\u6837\u8bf1\u4eba\u7684\u6761", "\u4ef6\u81ea\u7136\u8d62\u5f97\u4e86\u5927\u6279",
            "\u6b66\u6797\u5fd7\u58eb\u7684\u9752\u7750\uff0c", "\u4e8e\u662f\u5404\u5730\u7684\u9ad8\u624b\u8702",
            "\u6d8c\u800c\u81f3\u3002\u3002\u3002", "\u6709\u6b64\u76db\u4f1a\uff0c\u540c\u798f\u5ba2",
            "\u6808\u81ea\u7136\u5929\u5929\u6ee1\u5ea7\u3002", "\u8eab\u4e3a\u4e0a\u5c4a\u6597\u5730\u4e3b\u72b6",
            "\u5143\u7684\u4f5f\u6e58\u7389\u770b\u5927\u5bb6", "\u6fc0\u60c5\u6f8e\u6e43\uff0c\u4fbf\u53eb\u79c0",
            "\u624d\u8d34\u51fa\u544a\u793a\uff0c\u901a\u544a", "\u5ba2\u6808\u4eba\u5458\u53c2\u52a0\u5185\u90e8",
            "\u9009\u62d4\u5927\u8d5b\uff0c\u62ff\u5230\u7b2c", "\u4e00\u7684\u4eba\u53ef\u4ee5\u4ee3\u8868\u5ba2",
            "\u6808\u524d\u53bb\u53c2\u52a0\u6b66\u6797\u5927", "\u4f1a\uff0c\u4e8e\u662f\u4e00\u573a\u8165\u98ce",
            "\u8840\u96e8\u968f\u5373\u800c\u6765"};
    /**
     * Labels shown on the settings screen for the current themeIndex and colorIndex, three of
     * each, matching their 0..2 range.
     */
    String[] themeNames = {"\u5c04\u65e5", "\u4e89\u950b", "\u6fc0\u6218"};
    String[] colorNames = {"\u9ec4\u7eff", "\u6a59\u7ea2", "\u7d2b\u7ea2"};
    /**
     * Twenty-four lines shared by the help screen and the tips screen, six per page, so both have
     * four pages.
     */
    static final String[] helpLines = {"\u6e38\u620f\u63cf\u8ff0", "\u5267\u60c5\u6a21\u5f0f\u4e0b\u6218\u80dc\u5bf9",
            "\u624b\u9700\u8981\u4f7f\u5176\u79ef\u5206\u4e3a", "0,\u6253\u8d25\u6240\u6709\u5bf9\u624b\u540e",
            "\u5c06\u4f1a\u987a\u5e8f\u6fc0\u6d3b\u6b66\u6797", "\u5916\u4f20\u4eba\u7269",
            "\uff08\u5267\u60c5\u6a21\u5f0f\u4e0b\u5bf9\u624b", "\u540d\u5b57\u4ee5\u7ea2\u8272\u663e\u793a\uff09", "",
            "\u64cd\u4f5c\u8bf4\u660e", "\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4:", "\u5de6\u79fb",
            "\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6:", "\u53f3\u79fb",
            "\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2:", "\u9009\u4e2d",
            "\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8:", "\u53d6\u6d88", "\u6570\u5b57\u952e5:\u51fa\u724c",
            "\u6570\u5b57\u952e0:\u7535\u8111\u63d0\u793a", "*\u952e:\u6280\u80fd", "#\u952e:\u7269\u54c1",
            "\u53f3\u8f6f\u952e:\u7cfb\u7edf\u83dc\u5355", "\u5de6\u8f6f\u952e:\u67e5\u770b\u79ef\u5206"};
    final int playerCount = 6;
    private int helpPageCount;
    /**
     * Lines drawn centred, 20 px apart, below the about screen's title.
     */
    private static final String[] aboutLines = {"\u793a\u4f8b\u65e0\u7ebf\u4ee3\u7406\u53d1\u884c",
            "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000", "\u5ba2\u670d\u90ae\u7bb1\uff1a",
            "support@publisher.example", "\u5f00\u53d1:\u793a\u4f8b\u5de5\u4f5c\u5ba4"};
    /**
     * Set by updateTransition when clearing the last stage unlocks the next character. The
     * stage-clear screen flashes that character's name while it is true, and leaving that screen
     * clears it.
     */
    public boolean newCharacterUnlocked = false;
    /**
     * Selected row of the continue menu: 0 for the first entry and 1 for the second. changeState
     * resets it to 0, so the menu always opens on the first entry.
     */
    static byte continueOrRestart;
    /**
     * Gives the opponent for each story stage, indexed by DoudizhuGame.stage.
     * otherCharacters holds the characters that are not in this array.
     */
    static byte[] stageOpponents = {1, 2, 3, 4, 5, 6, 7, 8, 9, 12};
    /**
     * Fallback pool that pickOpponent uses when no earlier stage opponent qualifies.
     */
    static byte[] otherCharacters = {0, 10, 11};
    static final byte MAX_ROUND = 8;
    static final byte MODE_COUNT = 2;
    /**
     * State of the typed-text box. pendingText is the whole message, textOffset is the first
     * character of the current page of up to 16 characters, and textEnd is the end of what has
     * been typed so far.
     */
    static String pendingText;
    static int textOffset;
    static int textEnd;
    /**
     * Portrait index for drawHighlight; a negative value shows the box without a portrait.
     */
    static int textStyle;
    /**
     * Set by showNotify so that STATE_PLAYING runs one frame and then drops into STATE_PAUSED. The
     * paused screen clears it again.
     */
    boolean pendingResume = false;
    /**
     * Loaded from out.bin, with one group per character. Entry 0 is drawn beside the portrait, and
     * in story mode entries 1 and 2 go below it.
     */
    static String[][] characterDialogs;

    /**
     * Takes over the full display, publishes this canvas in instance for static access, and
     * creates the game engine. Text resources and records are loaded later by loadGameData.
     */
    public LandlordCanvas() {
        super.setFullScreenMode(true);
        instance = this;
        this.gameState = new DoudizhuGame();
    }

    /**
     * Every screen switch goes through here, because no other code assigns currentState. step and
     * the scroll, slide, detail and menu fields restart at 0, and the old state is kept for
     * screens that go back. Callers that still increment step later in the same frame set it to -1
     * after this call so the new screen still starts at 0.
     */
    public static void changeState(byte newState) {
        step = 0;
        previousState = currentState;
        currentState = newState;
        scrollDirection = 0;
        scrollOffset = 0;
        slideOffset = 0;
        showDetails = 0;
        continueOrRestart = 0;
    }

    /**
     * Main menu over the finished intro scene. step 0..4 is the selected entry, and frameOffsets
     * maps it to an 11-px row of sprite 51. The two arrows from sprite 58 move 3 px outward on two
     * of every four frames.
     */
    private void drawMainMenu() {
        byte[] frameOffsets = {0, 2, 3, 4, 5};
        drawTitleBar();
        SpriteQueue.queueImage(55, this.introX0, this.introY0, 36, (byte) 0, 0);
        SpriteQueue.queueImage(52, this.introX1 + 10, this.introY1, 36, (byte) 0, 1);
        SpriteQueue.queueImage(53, this.introX2 + 10, this.introY2, 36, (byte) 0, 2);
        SpriteQueue.queueImageBytes(54, this.introX3 + 10, this.introY3, this.introFrames[this.introFrame], 36, (byte) 0, 3);
        int x = 88;
        int y = 165;
        SpriteQueue.queueImage(56, x, y, 17, (byte) 0, 1);
        SpriteQueue.queueImageRegion(58, x - 36 - ((GameMIDlet.frameCount % 4 / 2 == 0) ? 3 : 0), y + 9, 16, 0, 16, 19, 17, (byte) 0, 1);
        SpriteQueue.queueImageRegion(58, x + 36 + ((GameMIDlet.frameCount % 4 / 2 == 0) ? 3 : 0), y + 9, 0, 0, 16, 19, 17, (byte) 0, 1);
        SpriteQueue.queueImageRegion(51, x, y + 13, 0, frameOffsets[this.step] * 11, 50, 11, 17, (byte) 0, 1);
    }

    /**
     * In-game system menu with four entries 30 px apart at depth 200. The box follows step (y 48,
     * 78, 108 or 138), and each entry is a 13-px row of sprite 59.
     */
    private void drawSystemMenu() {
        SpriteQueue.queueImage(82, 0, 0, 20, (byte) 0, 200);
        byte[] levels = {0, 1, 2, 3};
        int startY = 50;
        SpriteQueue.queueBox((byte) 0, 53, startY - 2 + 30 * this.step, 70, 20, 4, 4, true, 20, 16777215, 200);
        for (int i = 0; i < levels.length; ++i) {
            SpriteQueue.queueImageRegion(59, 88, startY + 30 * i, 0, levels[i] * 13, 53, 13, 17, (byte) 0, 200);
        }
    }

    /**
     * Fills the whole screen at depth 0, so everything else queued in the frame is drawn over it.
     */
    public void drawBackground(int color) {
        SpriteQueue.queueFlaggedRect((byte) 1, 0, 0, 176, 204, true, 20, color, 0);
    }

    /**
     * Startup loader shown as a plain screen with a caption in the bottom-right corner.
     */
    private void loadGameData() {
        this.drawBackground(0);
        SpriteQueue.queueText((byte) 4, "[SampleUser\u5206\u4eab]", 174, 202, 40, 16777215, 1);
        // The first call only queues the screen and counts up, so a frame showing it is drawn
        // before the second call blocks while reading the three text files and the records.
        if (this.step == 1) {
            LandlordCanvas.characterDialogs = LandlordCanvas.loadTextResource("out.bin");
            Player.texts = LandlordCanvas.loadTextResource("rd.bin");
            DoudizhuGame.messages = LandlordCanvas.loadTextResource("sd.bin");
            this.gameState.loadRecords();
            // This runs once, after the last splash, and hands over to the intro animation.
            LandlordCanvas.changeState(STATE_INTRO);
        } else {
            ++this.step;
        }
    }

    public final void drawTitleBar() {
        SpriteQueue.queueImage(57, 0, 0, 20, (byte) 0, 0);
    }

    /**
     * Shows one splash image per negative intro state (ids 61, 85 and 15, which keyPressed frees)
     * on a full-screen background for 14 frames. The 15th frame calls keyPressed with KEY_0's
     * code, which advances exactly like a real key press, so any key skips a splash early.
     */
    private void drawIntroFrame(Graphics graphics, int introState) {
        int frameY = 0;
        switch (introState) {
            case STATE_INTRO_3: {
                frameY = 61;
                break;
            }
            case STATE_INTRO_2: {
                frameY = 85;
                break;
            }
            case STATE_INTRO_1: {
                frameY = 15;
            }
        }
        if (++this.step < 15) {
            this.drawBackground(16777215);
            SpriteQueue.queueImage(frameY, 88, 102, 3, (byte) 0, 0);
        } else {
            this.keyPressed(48);
        }
    }

    /**
     * Draws the whole image and passes Graphics straight to SpriteQueue, outside the depth queue.
     */
    public void drawSprite(Graphics graphics, int x, int y, int spriteId, int anchor) {
        SpriteQueue.drawImageAligned(graphics, spriteId, x, y, 0, 0, SpriteQueue.getImage(spriteId).getWidth(), SpriteQueue.getImage(spriteId).getHeight(), anchor, 0);
    }

    /**
     * Two-card carousel used for both choices: mode 0 is STATE_MODE_SELECT and mode 1 is
     * STATE_MODE_RULES. step 0..7 is the turn position, and the cards sit at positions step and
     * step+4 of offsetsX/offsetsY, always opposite each other. At steps 2..5 the first card is the
     * small back card (sprite 81, 66×92, layer 1); at other steps the two cards swap roles.
     */
    private void drawModeSelect(Graphics graphics, int mode) {
        int baseX = 37;
        int baseY = 15;
        this.drawSprite(graphics, 0, 0, 82, 20);
        byte[] offsetsX = {0, -12, -27, -12, 33, 45, 51, 33};
        byte[] offsetsY = {0, 0, 9, 9, 9, 9, 0, 0};
        int sprite = this.step > 1 && this.step < 6 ? 81 : 80;
        int layer = this.step > 1 && this.step < 6 ? 1 : 2;
        int frameW = this.step > 1 && this.step < 6 ? 66 : 78;
        int frameH = this.step > 1 && this.step < 6 ? 92 : 109;
        // The source x selects a frame of the card sheet: mode 0 uses frames 2 and 3, and mode 1
        // uses frames 0 and 1, each frameW wide.
        SpriteQueue.queueImageRegion(sprite, baseX + offsetsX[this.step], baseY + offsetsY[this.step], frameW * (mode == 0 ? 2 : 0), 0, frameW, frameH, 20, (byte) 0, layer);
        int sprite2 = this.step > 1 && this.step < 6 ? 80 : 81;
        int layer2 = this.step > 1 && this.step < 6 ? 2 : 1;
        int frameW2 = this.step > 1 && this.step < 6 ? 78 : 66;
        int frameH2 = this.step > 1 && this.step < 6 ? 109 : 92;
        SpriteQueue.queueImageRegion(sprite2, baseX + offsetsX[(this.step + 4) % 8], baseY + offsetsY[(this.step + 4) % 8], frameW2 * (mode == 0 ? 3 : 1), 0, frameW2, frameH2, 20, (byte) 0, layer2);
        int textX = 24;
        int textY = 138;
        this.drawSprite(graphics, textX, textY, 30, 20);
        SpriteQueue.queueImage(27, textX - 23, textY - 13, 20, (byte) 0, layer2);
        // keyPressed sets the direction. A negative direction counts step up and a positive one
        // counts it down, each wrapping within 0..7. Example: from step 0 with direction 1, step
        // goes 7, 6, 5, 4 and the turn stops at 4.
        if (LandlordCanvas.scrollDirection != 0) {
            if (LandlordCanvas.scrollDirection < 0) {
                if (++this.step > 7) {
                    this.step = 0;
                }
            } else if (--this.step < 0) {
                this.step = 7;
            }
        }
        // A turn stops only at step 0 or 4, so each key press makes a four-frame half turn; only a
        // resting carousel scrolls the description. In the player-count carousel, step 0 means 3
        // players and step 4 means 4. In the rules carousel, step 0 is story mode and step 4 is
        // free mode.
        if (this.step % 4 == 0) {
            LandlordCanvas.scrollDirection = 0;
            String text;
            if (mode == 0) {
                text = this.step == 0
                        ? "\u4e00\u526f\u724c\u6a21\u5f0f\u4e0b,\u75313\u540d\u73a9\u5bb6\u4f7f\u7528\u4e00\u526f\u724c\u8fdb\u884c\u6597\u5730\u4e3b\u6e38\u620f"
                        : "\u4e24\u526f\u724c\u6a21\u5f0f\u4e0b,\u75314\u540d\u73a9\u5bb6\u4f7f\u7528\u4e24\u526f\u724c\u8fdb\u884c\u6597\u5730\u4e3b\u6e38\u620f";
            } else {
                text = this.step == 0
                        ? "\u5267\u60c5\u6a21\u5f0f\u4e0b,\u53ef\u4f7f\u7528\u5404\u79cd\u4e0d\u540c\u7684\u6280\u80fd\u548c\u9053\u5177\u8f85\u52a9\u6e38\u620f"
                        : "\u81ea\u7531\u6a21\u5f0f\u4e0b,\u8fdb\u884c\u6b63\u5e38\u7684\u6597\u5730\u4e3b\u6e38\u620f";
            }
            this.drawScrollingText(graphics, textX + 8, textY + 16, 132, 17, text);
        }
        // Soft-key labels from the 16-px rows 0 and 1 of sprite 6, placed in the two bottom
        // corners.
        SpriteQueue.queueImageRegion(6, 141, 204, 0, 0, 35, 16, 36, (byte) 0, layer2);
        SpriteQueue.queueImageRegion(6, 0, 204, 0, 16, 35, 16, 36, (byte) 0, layer2);
    }

    /**
     * One-line marquee that starts at the right edge of the box and moves 3 px left per frame. The
     * frame counter is the shared scrollOffset, so resetting it restarts the text.
     */
    private void drawScrollingText(Graphics graphics, int x, int y, int w, int h, String text) {
        // The clip keeps the text inside the box while it is drawn through this Graphics; it is
        // then restored to the full 176×204 screen so later drawing is not cut off.
        graphics.setClip(x, y, w, h);
        SpriteQueue.drawText(graphics, text, x + w - LandlordCanvas.scrollOffset * 3, y, 20, 0);
        graphics.setClip(0, 0, 176, 204);
        ++LandlordCanvas.scrollOffset;
        // The text wraps once it has crossed the box width plus its own estimated width. Example:
        // with w 132, 20 characters and a 12-px character width, the limit is (132 + 240) / 3 =
        // 124 frames.
        if (LandlordCanvas.scrollOffset > (w + text.length() * SMALL_FONT.charWidth('\u5b57')) / 3) {
            LandlordCanvas.scrollOffset = 0;
        }
    }

    /**
     * Character table. Floor tiles and portraits share the 29 px pitch of TILE_PITCH. The floor
     * scrolls 4 px per frame and wraps at 29.
     */
    private void drawCharacterTable() {
        SpriteQueue.queueImage(67, 0, 204, 36, (byte) 0, 0);
        int columns = 8;
        backgroundOffset = (backgroundOffset + 4) % 29;
        for (int i = 0; i < columns; ++i) {
            SpriteQueue.queueImage(26, -backgroundOffset + 29 * i, 0, 20, (byte) 0, 0);
        }
        // Keeps the cursor inside the six visible slots. A cursor left of scrollTop requests a
        // scroll right (1), and one past scrollTop+5 requests a scroll left (-1); the end of this
        // method finishes the scroll.
        if (cursorIndex < scrollTop) {
            scrollDirection = 1;
        } else if (cursorIndex > scrollTop + 5) {
            scrollDirection = -1;
        }
        // All ten portraits are queued, including those off screen. During a scroll each one moves
        // 9 px per frame in the scroll direction, so three frames shift it 27 px, close to the
        // 29-px pitch, before scrollTop catches up.
        for (int i = 0; i < 10; ++i) {
            SpriteQueue.queueImageRegion(44, 29 * (i - scrollTop) + 1 + scrollOffset * 9 * scrollDirection, 10, 27 * i, 0, 27, 33, 20, (byte) 0, 0);
        }
        // The cursor frame's x is the slot offset clamped to 0..145 (slot 5), so it stays on
        // screen while scrollTop is still behind cursorIndex.
        SpriteQueue.queueImage(43, Math.min(Math.max(0, (cursorIndex - scrollTop) * 29), 145) - 1, 10, 20, (byte) 0, 0);
        SpriteQueue.queueImage(new short[]{31, 32, 33, 34, 35, 36, 37, 38, 39, 40}[characterIndex], 0 - slideOffset * 20, 130, 36, (byte) 0, 1);
        SpriteQueue.queueImage(41, 0 - slideOffset * 20, 130, 36, (byte) 0, 1);
        // A slide-out advances slideOffset up to 3 (60 px left), and a slide-in brings it back to
        // 0, one step per frame.
        if (pendingScroll < 0) {
            if (slideOffset < 3) {
                ++slideOffset;
            }
        } else if (pendingScroll > 0 && slideOffset > 0) {
            --slideOffset;
        }
        // At either end of the slide (0 or 3), the request is cleared and selectCharacter applies
        // cursorIndex. When the portrait is fully out, the character changes and pendingScroll
        // becomes 1, so it slides back in. Example: pressing right sets -1, slideOffset goes 1, 2,
        // 3, the character changes, and it returns 2, 1, 0.
        if (slideOffset % 3 == 0) {
            pendingScroll = 0;
            selectCharacter(cursorIndex);
        }
        SpriteQueue.queueImageBytes(62, 67, 68, characterSprites[characterIndex], 36, (byte) 0, 0);
        short[] stats;
        // Free mode shows the per-character statistics arrays and story mode the save records.
        // Each table is chosen by a player count of 3, otherwise the four-player table is used.
        if (isFreeMode) {
            stats = DoudizhuGame.playerCount == 3 ? DoudizhuGame.threePlayerStats[characterIndex] : DoudizhuGame.fourPlayerStats[characterIndex];
        }
        else {
            stats = DoudizhuGame.playerCount == 3 ? DoudizhuGame.threePlayerRecords[characterIndex] : DoudizhuGame.fourPlayerRecords[characterIndex];
        }
        // When entry 0 of the chosen row is 0, sprite 0 is added beside the portrait; in story
        // mode keyPressed also refuses to confirm such a character.
        if (stats[0] == 0) {
            SpriteQueue.queueImage(0, 174, 68, 40, (byte) 0, 0);
        }
        this.drawWrappedText(characterDialogs[characterIndex][0], 68, 82, 14803425, 0, 6);
        // With the details view off, story mode shows the character's dialog entries 1 and 2 with
        // sprite 20 bobbing 1 px at the bottom, and free mode lists stats[1] to stats[5].
        if (showDetails == 0) {
            if (!isFreeMode) {
                SpriteQueue.queueText((byte) 4, characterDialogs[characterIndex][1], 8, 139, 20, 14803425, 0);
                this.drawWrappedText(characterDialogs[characterIndex][2], 8, 157, 14803425, 0, 10);
                SpriteQueue.queueImage(20, 83, 199 - (GameMIDlet.frameCount % 4 / 2 == 0 ? 0 : 1), 36, (byte) 0, 0);
            } else {
                SpriteQueue.queueText((byte) 4, "\u5f53\u524d\u79ef\u5206:" + stats[1], 8, 139, 20, 14803425, 0);
                SpriteQueue.queueText((byte) 4, "\u5730\u4e3b \u80dc:" + stats[2] + "\u5c40", 8, 157, 20, 14803425, 0);
                SpriteQueue.queueText((byte) 4, "\u8d1f:" + stats[3] + "\u5c40", 108, 157, 20, 14803425, 0);
                SpriteQueue.queueText((byte) 4, "\u519c\u6c11 \u80dc:" + stats[4] + "\u5c40", 8, 175, 20, 14803425, 0);
                SpriteQueue.queueText((byte) 4, "\u8d1f:" + stats[5] + "\u5c40", 108, 175, 20, 14803425, 0);
            }
        } else {
            // Details view, reachable only in story mode because keyPressed sets showDetails there
            // alone. It moves sprite 20 up under the portrait and shows the record's stage
            // opponent together with entries 8 and 10.
            SpriteQueue.queueImage(20, 83, 139 - (GameMIDlet.frameCount % 4 / 2 == 0 ? 0 : 1), 36, (byte) 2, 0);
            if (!isFreeMode) {
                // stats[1] is the stored stage, so stageOpponents[stats[1]] names that stage's
                // opponent, the same lookup pickTableCharacters uses.
                SpriteQueue.queueText((byte) 4, "\u5f53\u524d\u5bf9\u624b\uff1a" + Player.names[stageOpponents[stats[1]]], 9, 139, 20, 14803425, 0);
                SpriteQueue.queueText((byte) 4, "\u5f53\u524d\u79ef\u5206\uff1a" + stats[8], 9, 157, 20, 14803425, 0);
                SpriteQueue.queueText((byte) 4, "\u5bf9\u624b\u79ef\u5206\uff1a" + stats[10], 9, 175, 20, 14803425, 0);
            }
        }
        // On every third frame of a scroll, a left scroll moves scrollTop forward by one and a
        // right scroll jumps it to cursorIndex, then the scroll ends. Example: the cursor moves
        // from 5 to 6 with scrollTop 0, the direction is -1 for three frames, then scrollTop is 1.
        if (LandlordCanvas.scrollDirection != 0 && ++LandlordCanvas.scrollOffset % 3 == 0) {
            if (LandlordCanvas.scrollDirection < 0) {
                ++LandlordCanvas.scrollTop;
            } else {
                LandlordCanvas.scrollTop = LandlordCanvas.cursorIndex;
            }
            LandlordCanvas.scrollDirection = 0;
            LandlordCanvas.scrollOffset = 0;
        }
    }

    public void drawWrappedText(String text, int x, int y, int color, int unused, int lineLength) {
        int start = 0;
        int line = 0;
        int length = text.length();
        int end;
        do {
            end = Math.min(start + lineLength, length);
            SpriteQueue.queueText((byte) 4, text.substring(start, end), x, y + line * 18, 20, color, 100);
            start = end;
            ++line;
        } while (end < length);
    }

    /**
     * Always requests a slide-in. Only a different index resets showDetails, so selecting the same
     * character again keeps the details view open.
     */
    public void selectCharacter(int index) {
        pendingScroll = 1;
        if (characterIndex != index) {
            characterIndex = index;
            showDetails = 0;
        }
    }

    /**
     * Starts the portrait's slide-out; drawCharacterTable applies cursorIndex once the portrait is
     * fully out.
     */
    public void requestReverseScroll() {
        pendingScroll = -1;
    }

    /**
     * In-game item panel drawn over the game at depth 100. It has six slots in a 3×2 grid of 36×38
     * px cells, each with its icon (a 31-px column of sprite 46) and owned count, plus a cursor
     * under slot step. Example: step 4 is column 1, row 1, so the cursor sits at x 14+23+36 = 73
     * and y 57+30+38 = 125.
     */
    public void drawItemShop() {
        int x = 14;
        int y = 57;
        SpriteQueue.queueImage(45, x, y, 20, (byte) 0, 100);
        for (int i = 0; i < 6; ++i) {
            SpriteQueue.queueImageRegion(46, x + 23 + 36 * (i % 3), y + 8 + 38 * (i / 3), 31 * i, 0, 31, 34, 20, (byte) 0, 100);
            DoudizhuGame.drawNumber((byte) 63, DoudizhuGame.itemCounts[i], x + 45 + 36 * (i % 3), y + 31 + 38 * (i / 3), 0, 100, 20);
            // items that cannot be used in the current phase are marked
            if (DoudizhuGame.state == DoudizhuGame.STATE_PLAY && (i == 1 || i == 3 || i == 4) || DoudizhuGame.state == DoudizhuGame.STATE_DEAL && (i == 0 || i == 2 || i == 5)) {
                SpriteQueue.queueImage(14, x + 23 + 36 * (i % 3), y + 8 + 38 * (i / 3), 20, (byte) 0, 100);
            }
        }
        SpriteQueue.queueImage(16, x + 23 + 36 * (this.step % 3), y + 30 + 38 * (this.step / 3), 20, (byte) 0, 100);
        SpriteQueue.queueText((byte) 4, "\u8fd4\u56de", 2, 202, 36, 0, 100);
        SpriteQueue.queueText((byte) 4, "\u4f7f\u7528", 174, 202, 40, 0, 100);
    }

    /**
     * Between-round shop: the same 3×2 grid as drawItemShop but at depth 1, with the player's
     * remaining score at the top and the selected slot's marquee below the grid at y+88. Buying is
     * done by keyPressed through buyItem.
     */
    public void drawShopPanel(Graphics graphics, int x, int y) {
        this.drawSprite(graphics, 0, 0, 82, 20);
        this.drawSprite(graphics, x, y, 45, 20);
        SpriteQueue.queueText((byte) 4, "\u5269\u4f59\u79ef\u5206\uff1a" + DoudizhuGame.players[0].score, 2, 2, 20, 16776960, 1);
        for (int i = 0; i < 6; ++i) {
            SpriteQueue.queueImageRegion(46, x + 23 + 36 * (i % 3), y + 8 + 38 * (i / 3), 31 * i, 0, 31, 34, 20, (byte) 0, 1);
            DoudizhuGame.drawNumber((byte) 63, DoudizhuGame.itemCounts[i], x + 45 + 36 * (i % 3), y + 31 + 38 * (i / 3), 0, 100, 20);
        }
        SpriteQueue.queueImage(16, x + 23 + 36 * (this.step % 3), y + 30 + 38 * (this.step / 3), 20, (byte) 0, 1);
        this.drawItemInfo(graphics, x, y + 88, this.step);
        SpriteQueue.queueImageRegion(6, 141, 204, 0, 48, 35, 16, 36, (byte) 0, 1);
        SpriteQueue.queueImageRegion(6, 0, 204, 0, 32, 35, 16, 36, (byte) 0, 1);
    }

    /**
     * Slot 3's text is built here with a price of 12 for three players or 15 otherwise; every
     * other slot uses its itemDescriptions entry.
     */
    public void drawItemInfo(Graphics graphics, int x, int y, int index) {
        String text;
        if (index == 3) {
            text = "\u53cc\u738b\u724c\uff1a" + (DoudizhuGame.playerCount == 3 ? 12 : 15)
                    + "\u5206/\u4e2a\u3002\u9053\u5177\u6548\u679c\uff1a\u4f7f\u7528\u540e\u53d1\u7ed9\u73a9\u5bb6\u7684\u724c\u4e2d\u80af\u5b9a\u6709\u5927\u5c0f\u738b";
        } else {
            text = this.itemDescriptions[index];
        }
        this.drawSprite(graphics, x, y, 30, 20);
        this.drawScrollingText(graphics, x + 8, y + 17, 132, 17, text);
        SpriteQueue.queueImage(27, x, y + 30, 20, (byte) 0, 1);
    }

    /**
     * Scripted intro timeline driven by step, one step per frame. Each branch moves one sprite,
     * and the sprites are queued at their new positions every frame.
     */
    public void updateIntroAnimation() {
        this.drawTitleBar();
        // Steps 0-5 move sprite 52 right from x -80 to 16. Steps 6-12 move sprite 53 left from 176
        // to 71. Steps 13-18 drop sprite 54 from y -3 to 117.
        if (this.step < 6) {
            this.introX1 += 16;
        } else if (this.step >= 6 && this.step < 13) {
            this.introX2 -= 15;
        } else if (this.step >= 13 && this.step < 19) {
            this.introY3 += 20;
            this.introFrame = 0;
        } else if (this.step >= 19 && this.step < 21) {
            this.introX1 -= 8;
            this.introFrame = 2;
        } else if (this.step == 21) {
            this.introFrame = 0;
        } else if (this.step > 21 && this.step < 26) {
            if (this.step == 22) {
                this.introY3 += 10;
            }
            this.introX2 += 7;
            this.introFrame = 1;
        } else if (this.step == 27) {
            this.introY3 -= 10;
            this.introFrame = 0;
        } else if (this.step > 27 && this.step < 31) {
            this.introY3 += 11;
            this.introFrame = 0;
        } else if (this.step >= 31 && this.step < 38) {
            this.introY0 -= 26;
        } else if (this.step == 40) {
            LandlordCanvas.changeState(STATE_MAIN_MENU);
            this.step = -1;
        }
        SpriteQueue.queueImage(55, this.introX0, this.introY0, 36, (byte) 0, 0);
        SpriteQueue.queueImage(52, this.introX1 + 10, this.introY1, 36, (byte) 0, 1);
        SpriteQueue.queueImage(53, this.introX2 + 10, this.introY2, 36, (byte) 0, 2);
        SpriteQueue.queueImageBytes(54, this.introX3 + 10, this.introY3, this.introFrames[this.introFrame], 36, (byte) 0, 3);
        ++this.step;
    }

    /**
     * Story crawl: line i is drawn at y 204 - 2·step + 20·i, so the text rises 2 px per frame from
     * the bottom edge. With 22 lines the limit is (204 + 440) / 2 + 10 = 332. Once step passes it
     * the opening follows; by then the last line was drawn at y -40.
     */
    private void drawStoryScroll() {
        SpriteQueue.queueImage(82, 0, 0, 20, (byte) 0, 0);
        for (int i = 0; i < storyLines.length; ++i) {
            SpriteQueue.queueText((byte) 4, storyLines[i], 88, 204 - this.step * 2 + i * 20, 17, 0, 1);
        }
        if (++this.step > (204 + storyLines.length * 20) / 2 + 10) {
            LandlordCanvas.changeState(STATE_OPENING);
        }
    }

    /**
     * Called every frame. It selects the small font, lets the current screen queue its drawing
     * (STATE_PLAYING also advances the game), then sorts and draws the whole queue in one pass.
     */
    protected void paint(Graphics graphics) {
        graphics.setFont(SMALL_FONT);
        switch (currentState) {
            case STATE_INTRO_3: {
                this.drawIntroFrame(graphics, STATE_INTRO_3);
                break;
            }
            case STATE_INTRO_2: {
                this.drawIntroFrame(graphics, STATE_INTRO_2);
                break;
            }
            case STATE_INTRO_1: {
                this.drawIntroFrame(graphics, STATE_INTRO_1);
                break;
            }
            case STATE_INTRO: {
                this.updateIntroAnimation();
                break;
            }
            case STATE_OPENING: {
                this.updateOpening();
                break;
            }
            case STATE_MAIN_MENU: {
                this.drawBackground(0);
                this.drawMainMenu();
                break;
            }
            case STATE_SETTINGS: {
                this.drawSettingsMenu(graphics, 0, 0);
                break;
            }
            case STATE_HELP: {
                this.drawHelpPage(graphics);
                break;
            }
            case STATE_STORY: {
                this.drawStoryScroll();
                break;
            }
            case STATE_PLAYING: {
                this.gameState.updateState();
                this.gameState.paint();
                // After showNotify, the game runs for one frame and the screen then switches to
                // the paused screen.
                if (this.pendingResume) {
                    LandlordCanvas.changeState(STATE_PAUSED);
                }
                break;
            }
            case STATE_STAGE_CLEAR: {
                this.drawStageClear();
                break;
            }
            case STATE_PAUSED: {
                SpriteQueue.queueText((byte) 4, "\u6682\u505c", 88, 102, 17, 0, 100);
                this.pendingResume = false;
                break;
            }
            case STATE_MODE_RULES: {
                this.drawModeSelect(graphics, 1);
                break;
            }
            case STATE_MODE_SELECT: {
                this.drawModeSelect(graphics, 0);
                break;
            }
            case STATE_CHARACTERS: {
                this.drawCharacterTable();
                break;
            }
            case STATE_SHOP: {
                this.drawShopPanel(graphics, 14, 30);
                // The shop's toast is drawn on top while the game object reports it as visible;
                // the confirm-shop key clears it before the shop is entered.
                if (this.gameState.toastVisible) {
                    this.gameState.drawToast(0, 102);
                    break;
                }
                break;
            }
            case STATE_TYPED_TEXT: {
                this.drawTypedText(0, 204);
                break;
            }
            case STATE_ABOUT: {
                this.drawAboutScreen(graphics);
                break;
            }
            case STATE_SYSTEM_MENU: {
                this.drawSystemMenu();
                break;
            }
            case STATE_ITEM_SHOP: {
                this.gameState.paint();
                this.drawItemShop();
                break;
            }
            case STATE_CONFIRM_SHOP: {
                this.drawShopPrompt();
                break;
            }
            case STATE_CONFIRM_ITEM: {
                this.gameState.paint();
                this.drawItemUsePrompt();
                break;
            }
            case STATE_ROUND_ANIM: {
                this.gameState.paint();
                this.playRoundAnimation();
                break;
            }
            case STATE_TRANSITION: {
                this.updateTransition();
                break;
            }
            case STATE_NEW_GAME: {
                this.drawRestartPrompt();
                break;
            }
            case STATE_CONTINUE: {
                // The continue menu is queued over a live character table, so the strip and
                // portrait animations keep running underneath.
                this.drawCharacterTable();
                this.drawContinueMenu();
                break;
            }
            case STATE_SOUND_PROMPT: {
                this.drawSoundPrompt();
                break;
            }
            case STATE_TIPS: {
                this.drawHelpTips();
                break;
            }
            case STATE_SAVING: {
                this.drawSaving();
                break;
            }
            case STATE_LOAD_DATA: {
                this.loadGameData();
            }
        }
        // Nothing queued in this frame appears on screen until this call.
        flushDrawQueue(graphics);
    }

    /**
     * Six setting rows, 25 px apart from y+30, each with its current value at x+104; the box
     * behind the values follows step. The rows are soundOn, vibrationOn, showHand, themeIndex,
     * colorIndex and sortByValue, the same order keyPressed uses to toggle or cycle them.
     */
    public void drawSettingsMenu(Graphics graphics, int x, int y) {
        String[] items = {"\u97f3\u6548\u8bbe\u7f6e", "\u9707\u52a8\u8bbe\u7f6e", "\u663e\u793a\u5bf9\u8bdd", "\u573a\u666f\u5e03\u7f6e", "\u684c\u9762\u4e3b\u9898", "\u7406\u724c\u65b9\u5f0f"};
        SpriteQueue.queueImage(82, x, y, 20, (byte) 0, 100);
        SpriteQueue.queueBox((byte) 0, x + 100, y + 30 + 25 * this.step - 2, 36, 20, 4, 4, true, 20, 16777215, 100);
        for (int i = 0; i < items.length; ++i) {
            SpriteQueue.queueText((byte) 4, items[i], x + 30, y + 30 + 25 * i, 20, 0, 100);
            String text = null;
            switch (i) {
                case 0: {
                    text = Settings.soundOn ? "\u6253\u5f00" : "\u5173\u95ed";
                    break;
                }
                case 1: {
                    text = Settings.vibrationOn ? "\u6253\u5f00" : "\u5173\u95ed";
                    break;
                }
                case 2: {
                    text = this.gameState.showHand ? "\u663e\u793a" : "\u5173\u95ed";
                    break;
                }
                case 3: {
                    text = this.themeNames[themeIndex];
                    break;
                }
                case 4: {
                    text = this.colorNames[colorIndex];
                    break;
                }
                case 5: {
                    text = this.gameState.sortByValue ? "\u5927\u5c0f" : "\u591a\u5c11";
                }
            }
            SpriteQueue.queueText((byte) 4, text, x + 104, y + 30 + 25 * i, 20, 0, 100);
        }
    }

    /**
     * Help pages of six lines each; keyPressed moves step between pages and exits on confirm or
     * cancel.
     */
    private void drawHelpPage(Graphics graphics) {
        SpriteQueue.queueImage(82, 0, 0, 20, (byte) 0, 0);
        // (24 - 1) / 6 + 1 = 4 pages. A step outside 0..3 is wrapped by adding the page count and
        // taking the remainder, so -1 becomes 3 and 4 becomes 0.
        this.helpPageCount = (helpLines.length - 1) / 6 + 1;
        if (this.step >= this.helpPageCount || this.step < 0) {
            this.step = (this.step + this.helpPageCount) % this.helpPageCount;
        }
        int firstIndex = this.step * 6;
        SpriteQueue.queueText((byte) 4, "\u6e38\u620f\u5e2e\u52a9", 89, 30, 17, 0, 111);
        for (int i = 0; i < 6 && firstIndex + i < helpLines.length; ++i) {
            SpriteQueue.queueText((byte) 4, helpLines[firstIndex + i], 88, 55 + i * 20, 17, 0, 111);
        }
        // << is hidden on the first page and >> on the last, matching keyPressed, which stops at
        // both ends instead of wrapping.
        if (this.step != 0) {
            SpriteQueue.queueText((byte) 4, "<<", 87, 185, 24, 0, 111);
        }
        if (this.step != this.helpPageCount - 1) {
            SpriteQueue.queueText((byte) 4, ">>", 89, 185, 20, 0, 111);
        }
    }

    /**
     * Static about screen: a centred title and aboutLines listed below it.
     */
    private void drawAboutScreen(Graphics graphics) {
        SpriteQueue.queueImage(82, 0, 0, 20, (byte) 0, 0);
        SpriteQueue.queueText((byte) 4, "\u5173      \u4e8e", 88, 20, 17, 0, 1);
        for (int i = 0; i < aboutLines.length; ++i) {
            SpriteQueue.queueText((byte) 4, aboutLines[i], 88, 45 + i * 20, 17, 0, 1);
        }
    }

    /**
     * Returns true when flag is 1 and value is 1, or when flag is anything else and value is 0.
     * Example: character 1 with stage 1 gives true; character 4 gives true at stage 0 and false at
     * stage 2.
     */
    public boolean checkFlag(int flag, int value) {
        if (flag == 1) {
            return value == 1;
        }
        return value == 0;
    }

    /**
     * Sends a key to the handler for currentState. Most screens treat KEY_OK, KEY_SELECT and 5 as
     * confirm and KEY_CANCEL as back, and pair each arrow with a number key (2, 4, 6, 8). A state
     * change here takes effect on the next paint, and the new screen starts at step 0.
     */
    public void keyPressed(int key) {
        switch (currentState) {
            case STATE_INTRO_3: {
                // Each splash frees its own image before the next one, and the last leads to data
                // loading. drawIntroFrame's timeout comes through these same cases.
                SpriteQueue.clearImage(61);
                LandlordCanvas.changeState(STATE_INTRO_2);
                break;
            }
            case STATE_INTRO_2: {
                SpriteQueue.clearImage(85);
                LandlordCanvas.changeState(STATE_INTRO_1);
                break;
            }
            case STATE_INTRO_1: {
                SpriteQueue.clearImage(15);
                LandlordCanvas.changeState(STATE_LOAD_DATA);
                break;
            }
            case STATE_MAIN_MENU: {
                switch (key) {
                    case -22:
                    case -20:
                    case 53: {
                        // Entries: 0 clears every image and opens player-count selection, 1
                        // settings, 2 help, 3 about, and 4 quits through GameMIDlet.
                        switch (this.step) {
                            case 0: {
                                SpriteQueue.clearAllImages();
                                changeState(STATE_MODE_SELECT);
                                break;
                            }
                            case 1: {
                                changeState(STATE_SETTINGS);
                                break;
                            }
                            case 2: {
                                changeState(STATE_HELP);
                                break;
                            }
                            case 3: {
                                changeState(STATE_ABOUT);
                                break;
                            }
                            case 4: {
                                GameMIDlet.quit();
                                break;
                            }
                        }
                        break;
                    }
                    case -5:
                    case 54: {
                        // Left and right cycle through the five entries and wrap at both ends.
                        this.step = this.step + 1 > 4 ? 0 : this.step + 1;
                        break;
                    }
                    case -2:
                    case 52: {
                        this.step = this.step - 1 < 0 ? 4 : this.step - 1;
                    }
                }
                break;
            }
            case STATE_SETTINGS: {
                switch (key) {
                    case -22:
                    case -20:
                    case 53: {
                        switch (this.step) {
                            case 0: {
                                Settings.soundOn = !Settings.soundOn;
                                break;
                            }
                            case 1: {
                                Settings.vibrationOn = !Settings.vibrationOn;
                                break;
                            }
                            case 2: {
                                this.gameState.showHand = !this.gameState.showHand;
                                break;
                            }
                            case 3: {
                                // Theme and color each cycle 0, 1, 2, 0; the settings screen shows
                                // the matching names.
                                if (++LandlordCanvas.themeIndex > 2) {
                                    LandlordCanvas.themeIndex = 0;
                                    break;
                                }
                                break;
                            }
                            case 4: {
                                if (++LandlordCanvas.colorIndex > 2) {
                                    LandlordCanvas.colorIndex = 0;
                                    break;
                                }
                                break;
                            }
                            case 5: {
                                this.gameState.sortByValue = !this.gameState.sortByValue;
                                // The hand is re-sorted only when settings were opened from the
                                // system menu, when a hand is in play.
                                if (LandlordCanvas.previousState == STATE_SYSTEM_MENU) {
                                    this.gameState.sortSeatHand(DoudizhuGame.players[0]);
                                }
                            }
                        }
                        break;
                    }
                    case -21: {
                        // Cancel returns to whichever screen opened settings: the main menu or the
                        // in-game system menu.
                        LandlordCanvas.changeState(LandlordCanvas.previousState);
                        break;
                    }
                    case -6:
                    case 56: {
                        // Up and down stop at rows 0 and 5 instead of wrapping.
                        this.step = Math.min(5, this.step + 1);
                        break;
                    }
                    case -1:
                    case 50: {
                        this.step = Math.max(0, this.step - 1);
                    }
                }
                break;
            }
            case STATE_HELP: {
                switch (key) {
                    case -22:
                    case -21:
                    case -20:
                    case 53: {
                        // Confirm or cancel leaves help for the screen that opened it; left and
                        // right page within 0..3.
                        LandlordCanvas.changeState(LandlordCanvas.previousState);
                        break;
                    }
                    case -5:
                    case 54: {
                        if (this.step >= this.helpPageCount - 1) break;
                        ++this.step;
                        break;
                    }
                    case -2:
                    case 52: {
                        if (this.step <= 0) break;
                        --this.step;
                    }
                }
                break;
            }
            case STATE_STORY: {
                switch (key) {
                    case -21: {
                        // Cancel skips the rest of the story crawl and goes straight to the
                        // opening.
                        LandlordCanvas.changeState(STATE_OPENING);
                    }
                }
                break;
            }
            case STATE_PLAYING: {
                this.gameState.handleKey(key);
                break;
            }
            case STATE_STAGE_CLEAR: {
                switch (key) {
                    case -22: {
                        // Leaving the stage-clear screen returns to the character table and clears
                        // the unlock flag so the notice is not shown again.
                        changeState(STATE_CHARACTERS);
                        this.newCharacterUnlocked = false;
                    }
                }
                break;
            }
            case STATE_PAUSED: {
                switch (key) {
                    case -21: {
                        // Only cancel leaves the pause; the game then resumes from its own stored
                        // phase.
                        LandlordCanvas.changeState(STATE_PLAYING);
                    }
                }
                break;
            }
            case STATE_MODE_RULES: {
                // Keys are ignored while the carousel is still turning. Left and right start a
                // half turn in opposite directions, which drawModeSelect runs.
                if (LandlordCanvas.scrollDirection != 0) break;
                switch (key) {
                    case -22:
                    case -20:
                    case 53: {
                        // Step 0 clears isFreeMode and step 4 sets it.
                        LandlordCanvas.isFreeMode = this.step != 0;
                        LandlordCanvas.changeState(STATE_CHARACTERS);
                        SpriteQueue.clearAllImages();
                        break;
                    }
                    case -21: {
                        LandlordCanvas.changeState(STATE_MODE_SELECT);
                        break;
                    }
                    case -5:
                    case 54: {
                        LandlordCanvas.scrollDirection = 1;
                        LandlordCanvas.scrollOffset = 0;
                        break;
                    }
                    case -2:
                    case 52: {
                        LandlordCanvas.scrollDirection = -1;
                        LandlordCanvas.scrollOffset = 0;
                    }
                }
                break;
            }
            case STATE_MODE_SELECT: {
                if (LandlordCanvas.scrollDirection != 0) break;
                switch (key) {
                    case -22:
                    case -20:
                    case 53: {
                        // Confirming at step 0 selects three players, and step 4 selects four; the
                        // rules carousel comes next.
                        DoudizhuGame.playerCount = (byte) (this.step == 0 ? 3 : 4);
                        LandlordCanvas.changeState(STATE_MODE_RULES);
                        break;
                    }
                    case -21: {
                        LandlordCanvas.changeState(STATE_MAIN_MENU);
                        SpriteQueue.clearAllImages();
                        break;
                    }
                    case -5:
                    case 54: {
                        LandlordCanvas.scrollDirection = 1;
                        LandlordCanvas.scrollOffset = 0;
                        break;
                    }
                    case -2:
                    case 52: {
                        LandlordCanvas.scrollDirection = -1;
                        LandlordCanvas.scrollOffset = 0;
                    }
                }
                break;
            }
            case STATE_CHARACTERS: {
                // Keys wait while the strip is scrolling, so the cursor can never get more than
                // one slot ahead of a scroll.
                if (LandlordCanvas.scrollDirection != 0) break;
                switch (key) {
                    case -22:
                    case -20:
                    case 53: {
                        // In story mode, a character whose record entry 0 is 0 cannot be chosen,
                        // and the handler returns without changing state.
                        if (!LandlordCanvas.isFreeMode) {
                            if (DoudizhuGame.playerCount == 3) {
                                if (DoudizhuGame.threePlayerRecords[characterIndex][0] == 0) return;
                            } else if (DoudizhuGame.fourPlayerRecords[characterIndex][0] == 0) return;
                        }
                        changeState(STATE_CONTINUE);
                        break;
                    }
                    case -21: {
                        changeState(STATE_MODE_RULES);
                        SpriteQueue.clearAllImages();
                        break;
                    }
                    case -6:
                    case 56: {
                        if (!LandlordCanvas.isFreeMode) {
                            // Down opens the details view, only in story mode.
                            showDetails = 1;
                        }
                        break;
                    }
                    case -5:
                    case 54: {
                        // Right and left move the cursor within 0..9, start the portrait slide-out
                        // and play sound 3. The strip scrolls on the next frames if the cursor
                        // leaves the visible six.
                        if (LandlordCanvas.cursorIndex != 9) {
                            ++LandlordCanvas.cursorIndex;
                            this.requestReverseScroll();
                            Settings.playSound(3);
                        }
                        break;
                    }
                    case -2:
                    case 52: {
                        if (LandlordCanvas.cursorIndex != 0) {
                            --LandlordCanvas.cursorIndex;
                            this.requestReverseScroll();
                            Settings.playSound(3);
                        }
                        break;
                    }
                    case -1:
                    case 50: {
                        // Up closes the details view, again only in story mode.
                        if (LandlordCanvas.isFreeMode) break;
                        showDetails = 0;
                    }
                }
                break;
            }
            case STATE_SHOP: {
                switch (key) {
                    case -22:
                    case -20:
                    case 53: {
                        // Buys the item under the cursor. buyItem handles the score check and any
                        // toast shown by the shop screen.
                        this.gameState.buyItem(this.step);
                        break;
                    }
                    case -21: {
                        // Leaving the shop starts the round animation, whose first frame restarts
                        // the game.
                        changeState(STATE_ROUND_ANIM);
                        SpriteQueue.clearAllImages();
                        break;
                    }
                    case -6:
                    case 56: {
                        // Slots 0..5 form two rows of three. Down adds 3 on the top row, right
                        // stops at the right column (2, 5), left at the left column (0, 3), and up
                        // subtracts 3 on the bottom row. Each move resets scrollOffset so the new
                        // slot's text scrolls in from the right.
                        if (this.step >= 3) break;
                        this.step += 3;
                        scrollOffset = 0;
                        break;
                    }
                    case -5:
                    case 54: {
                        if (this.step == 2 || this.step == 5) break;
                        ++this.step;
                        scrollOffset = 0;
                        break;
                    }
                    case -2:
                    case 52: {
                        if (this.step == 0 || this.step == 3) break;
                        --this.step;
                        scrollOffset = 0;
                        break;
                    }
                    case -1:
                    case 50: {
                        if (this.step <= 2) break;
                        this.step -= 3;
                        scrollOffset = 0;
                    }
                }
                break;
            }
            case STATE_TYPED_TEXT: {
                switch (key) {
                    case -20:
                    case 53: {
                        int length = pendingText.length();
                        // Confirm first completes a page that is still typing, then moves to the
                        // next page, and once the whole text is shown it returns to play. Example
                        // with 40 characters: pages start at 0, 16 and 32, and the third page ends
                        // at 40.
                        if (textEnd >= length) {
                            changeState(STATE_PLAYING);
                            break;
                        }
                        if (textEnd < textOffset + 16) {
                            textEnd = Math.min(textOffset + 16, length);
                            break;
                        }
                        // The new page starts where the old one ended, with textEnd equal to
                        // textOffset, so drawTypedText types it from its first character.
                        textOffset = textEnd;
                    }
                }
                break;
            }
            case STATE_ABOUT: {
                switch (key) {
                    case -21: {
                        changeState(STATE_MAIN_MENU);
                    }
                }
                break;
            }
            case STATE_SYSTEM_MENU: {
                switch (key) {
                    case -22:
                    case -20:
                    case 53: {
                        // Entries: 0 resumes play, 1 opens settings, 2 opens help, and 3 ends the
                        // current hand.
                        switch (this.step) {
                            case 0: {
                                changeState(STATE_PLAYING);
                                SpriteQueue.clearAllImages();
                                break;
                            }
                            case 1: {
                                changeState(STATE_SETTINGS);
                                break;
                            }
                            case 2: {
                                changeState(STATE_HELP);
                                break;
                            }
                            case 3: {
                                // The seat passed to settleScore is 1 when players[0].role is 0;
                                // otherwise it is the seat of the player at findLandlordSeat. The
                                // game then moves to its STATE_SHOW phase and play resumes.
                                byte seat = DoudizhuGame.players[0].role == 0 ? 1 : DoudizhuGame.players[Player.findLandlordSeat()].seat;
                                this.gameState.settleScore(seat);
                                this.gameState.setNextState(DoudizhuGame.STATE_SHOW);
                                changeState(STATE_PLAYING);
                                SpriteQueue.clearAllImages();
                            }
                        }
                        break;
                    }
                    case -21: {
                        changeState(STATE_PLAYING);
                        SpriteQueue.clearAllImages();
                        break;
                    }
                    case -6:
                    case 56: {
                        // Down and up cycle through entries 0..3 and wrap at both ends.
                        this.step = this.step + 1 > 3 ? 0 : this.step + 1;
                        break;
                    }
                    case -1:
                    case 50: {
                        this.step = this.step - 1 < 0 ? 3 : this.step - 1;
                    }
                }
                break;
            }
            case STATE_ITEM_SHOP: {
                switch (key) {
                    case -22:
                    case -20:
                    case 53: {
                        // Uses the item under the cursor; whether that works in the current phase
                        // is left to useItem.
                        this.gameState.useItem(this.step);
                        break;
                    }
                    case -21:
                    case 35: {
                        // Cancel or # closes the panel and frees the images of the panel (45), the
                        // icons (46) and the prompt (1) before play resumes.
                        SpriteQueue.clearImage(46);
                        SpriteQueue.clearImage(45);
                        SpriteQueue.clearImage(1);
                        changeState(STATE_PLAYING);
                        break;
                    }
                    case -6:
                    case 56: {
                        if (this.step >= 3) break;
                        this.step += 3;
                        scrollOffset = 0;
                        break;
                    }
                    case -5:
                    case 54: {
                        if (this.step == 2 || this.step == 5) break;
                        ++this.step;
                        scrollOffset = 0;
                        break;
                    }
                    case -2:
                    case 52: {
                        if (this.step == 0 || this.step == 3) break;
                        --this.step;
                        scrollOffset = 0;
                        break;
                    }
                    case -1:
                    case 50: {
                        if (this.step <= 2) break;
                        this.step -= 3;
                        scrollOffset = 0;
                    }
                }
                break;
            }
            case STATE_CONFIRM_SHOP: {
                switch (key) {
                    case -22:
                    case -20:
                    case 53: {
                        // Yes opens the shop with any toast cleared; No skips straight to the
                        // round animation.
                        LandlordCanvas.changeState(STATE_SHOP);
                        SpriteQueue.clearAllImages();
                        this.gameState.toastVisible = false;
                        this.gameState.toastTick = 0;
                        break;
                    }
                    case -21: {
                        LandlordCanvas.changeState(STATE_ROUND_ANIM);
                    }
                }
                break;
            }
            case STATE_CONFIRM_ITEM: {
                switch (key) {
                    case -22:
                    case -20:
                    case 53: {
                        // Yes opens the item panel and No returns to play; both are drawn over the
                        // running game.
                        LandlordCanvas.changeState(STATE_ITEM_SHOP);
                        break;
                    }
                    case -21: {
                        LandlordCanvas.changeState(STATE_PLAYING);
                    }
                }
                break;
            }
            case STATE_NEW_GAME: {
                switch (key) {
                    case -22: {
                        // Confirming clears this character's record for the current mode and
                        // player count and starts the story crawl; cancel goes back to the
                        // continue menu.
                        this.gameState.clearRecord(LandlordCanvas.isFreeMode, DoudizhuGame.playerCount, LandlordCanvas.characterIndex);
                        LandlordCanvas.changeState(STATE_STORY);
                        break;
                    }
                    case -21: {
                        LandlordCanvas.changeState(STATE_CONTINUE);
                    }
                }
                break;
            }
            case STATE_CONTINUE: {
                switch (key) {
                    case -22:
                    case -20:
                    case 53: {
                        // The first entry continues, and the second asks on the new-game screen
                        // before clearing any record.
                        if (continueOrRestart == 0) {
                            if (!LandlordCanvas.isFreeMode) {
                                // In story mode, Continue starts a new story (newGame and the
                                // story scroll) only when the record's active flag is 1 and its
                                // stage passes checkFlag. Otherwise, and always in free mode,
                                // it goes to the opening screen.
                                if (DoudizhuGame.playerCount == 3 && DoudizhuGame.threePlayerRecords[characterIndex][11] == 1 && this.checkFlag(characterIndex, DoudizhuGame.threePlayerRecords[characterIndex][1]) || DoudizhuGame.playerCount == (byte) 4 && DoudizhuGame.fourPlayerRecords[characterIndex][12] == 1 && this.checkFlag(characterIndex, DoudizhuGame.fourPlayerRecords[characterIndex][1])) {
                                    this.gameState.clearRecord(LandlordCanvas.isFreeMode, DoudizhuGame.playerCount, LandlordCanvas.characterIndex);
                                    LandlordCanvas.changeState(STATE_STORY);
                                    return;
                                }
                            }
                            // A continue that does not start a new story resumes at the opening
                            // screen, which loads the round from the saved record.
                            LandlordCanvas.changeState(STATE_OPENING);
                            break;
                        }
                        LandlordCanvas.changeState(STATE_NEW_GAME);
                        break;
                    }
                    case -21: {
                        LandlordCanvas.changeState(STATE_CHARACTERS);
                        break;
                    }
                    case -6:
                    case 56: {
                        // Down selects the second entry and up the first; there are only two rows.
                        continueOrRestart = 1;
                        break;
                    }
                    case -1:
                    case 50: {
                        continueOrRestart = 0;
                    }
                }
                break;
            }
            case STATE_SOUND_PROMPT: {
                switch (key) {
                    case -22:
                    case -20:
                    case 53: {
                        // The answer sets soundOn before anything plays, and both answers lead to
                        // the first splash.
                        Settings.soundOn = true;
                        LandlordCanvas.changeState(STATE_INTRO_3);
                        break;
                    }
                    case -21: {
                        Settings.soundOn = false;
                        LandlordCanvas.changeState(STATE_INTRO_3);
                    }
                }
                break;
            }
            case STATE_TIPS: {
                switch (key) {
                    case -22:
                    case -20:
                    case 53: {
                        // Confirm moves through the tip pages. On the last page it goes to the
                        // round animation in free mode, or to the shop prompt otherwise.
                        if (this.step < this.helpPageCount - 1) {
                            ++this.step;
                            break;
                        }
                        if (LandlordCanvas.isFreeMode) {
                            changeState(STATE_ROUND_ANIM);
                            break;
                        }
                        changeState(STATE_CONFIRM_SHOP);
                    }
                }
            }
        }
    }

    /**
     * In free mode the table is a random set of playerCount characters with character first.
     * Otherwise characters[0] is the player's character and characters[2] is this stage's opponent
     * from stageOpponents. characters[1] and characters[3] are earlier opponents picked by
     * pickOpponent, so no character repeats: limit skips the current stage slot, and characters[3]
     * also excludes characters[1].
     */
    public byte[] pickTableCharacters(int character) {
        // Example: character 4 with three players gives {4, x, y}, with x and y two other
        // characters drawn at random from 0..9.
        if (isFreeMode) {
            return LandlordCanvas.shuffleIndices(character, 10, DoudizhuGame.playerCount);
        }
        // advanceLevel runs before DoudizhuGame.stage is read, so the opponent and the pick limit
        // both use the new stage.
        if (character == 1 + DoudizhuGame.stage) {
            // stageOpponents[stage] equals stage + 1 for stages 0..8, so this check keeps the
            // player from facing their own character. For example, character 3 at stage 2 moves to
            // stage 3 and meets character 4.
            this.advanceLevel();
        }
        byte[] characters = null;
        byte[] opponents = LandlordCanvas.stageOpponents;
        if (DoudizhuGame.playerCount == 3) {
            characters = new byte[3];
            characters[0] = (byte) character;
            characters[2] = opponents[DoudizhuGame.stage];
            characters[1] = LandlordCanvas.pickOpponent(character, -1, DoudizhuGame.stage, opponents, otherCharacters);
        } else {
            characters = new byte[4];
            characters[0] = (byte) character;
            characters[2] = opponents[DoudizhuGame.stage];
            // Example: for character 0 at stage 0, no primary entry lies below limit 0, so the
            // fallback gives 10 for characters[1] and then 11 for characters[3], with
            // characters[2] = 1. The result is {0, 10, 1, 11}.
            characters[1] = LandlordCanvas.pickOpponent(character, -1, DoudizhuGame.stage, opponents, otherCharacters);
            characters[3] = LandlordCanvas.pickOpponent(character, characters[1], DoudizhuGame.stage, opponents, otherCharacters);
        }
        return characters;
    }

    /**
     * Scans primary downward for the entry nearest below index limit that equals neither character
     * nor exclude. Example with stageOpponents, limit 3 and character 2: indices 9..3 are skipped
     * and primary[2] is 3, so 3 is returned. If nothing qualifies, the first fallback entry that
     * differs from both is used. If every fallback entry is excluded too, the result stays 0.
     */
    public static byte pickOpponent(int character, int exclude, int limit, byte[] primary, byte[] fallback) {
        byte result = 0;
        boolean found = false;
        for (int i = primary.length - 1; i >= 0; --i) {
            // Indices at or above limit are the current and later stages, so only earlier stage
            // opponents can fill an extra seat.
            if (i >= limit || primary[i] == character || primary[i] == exclude) continue;
            result = primary[i];
            found = true;
            break;
        }
        if (!found) {
            for (int i = 0; i < fallback.length; ++i) {
                if (fallback[i] == character || fallback[i] == exclude) continue;
                result = fallback[i];
                break;
            }
        }
        return result;
    }

    /**
     * Returns count indices from 0..size-1 with pinned first and the rest in random order.
     * Example: pinned 3 and size 10 start as 0..9, the swap gives 3, 1, 2, 0, 4, ..., and then
     * positions 1..9 are shuffled. count must not exceed size.
     */
    public static byte[] shuffleIndices(int pinned, int size, int count) {
        byte[] indices = new byte[size];
        for (int i = 0; i < size; ++i) {
            indices[i] = (byte) i;
        }
        for (int i = 0; i < indices.length; ++i) {
            // If pinned is outside 0..size-1 no swap happens and entry 0 stays 0.
            if (indices[i] != pinned) continue;
            indices[i] = indices[0];
            indices[0] = (byte) pinned;
        }
        // shuffle everything after the pinned first entry
        for (int i = 1; i < indices.length; ++i) {
            // nextInt() >>> 1 is never negative, so j falls in 1..size-1 and position 0 is never
            // moved. size must be at least 2 because size - 1 is the divisor.
            int j = (DoudizhuGame.random.nextInt() >>> 1) % (size - 1) + 1;
            byte temp = indices[i];
            indices[i] = indices[j];
            indices[j] = temp;
        }
        byte[] result = new byte[count];
        for (int i = 0; i < count; ++i) {
            result[i] = indices[i];
        }
        return result;
    }

    /**
     * Key releases go to the game engine whatever the screen, unlike presses, which are routed by
     * state.
     */
    public void keyReleased(int key) {
        this.gameState.dispatchPending(key);
    }

    /**
     * Draws the queued entries in depth order. Setting queueHead back to 0 lets every drawer
     * append from the start of the queue on the next frame.
     */
    private void flushDrawQueue(Graphics graphics) {
        this.sortDrawQueue();
        for (int i = 0; i < SpriteQueue.queueHead; ++i) {
            SpriteQueue.drawQueued(graphics, SpriteQueue.queueOrder[i]);
        }
        SpriteQueue.queueHead = 0;
    }

    // insertion sort of the queued draw entries by depth
    private void sortDrawQueue() {
        int unused = 0;
        for (int i = 1; i < SpriteQueue.queueHead; ++i) {
            // An entry is moved only when its SpriteQueue.parent value is smaller than its
            // predecessor's, and the shift stops at an equal value, so entries with the same depth
            // keep their queue order. Example: depths 0, 100, 1 become 0, 1, 100.
            if (SpriteQueue.parent[SpriteQueue.queueOrder[i]] < SpriteQueue.parent[SpriteQueue.queueOrder[i - 1]]) {
                int key = SpriteQueue.queueOrder[i];
                int j = i - 1;
                // The first shift needs no test, because the check above already found this entry
                // smaller than its predecessor.
                do {
                    SpriteQueue.queueOrder[j + 1] = SpriteQueue.queueOrder[j];
                } while (--j >= 0 && SpriteQueue.parent[key] < SpriteQueue.parent[SpriteQueue.queueOrder[j]]);
                SpriteQueue.queueOrder[j + 1] = key;
            }
        }
    }

    /**
     * Entry point for a message box: the text starts untyped on its first page, and the screen
     * switches to STATE_TYPED_TEXT until confirm finishes it.
     */
    static void showText(String text, int style) {
        pendingText = text;
        textOffset = 0;
        textEnd = 0;
        textStyle = style;
        changeState(STATE_TYPED_TEXT);
    }

    /**
     * Draws the typed part of the current page in lines of 8 characters, 18 px apart, over a box
     * anchored at the bottom of the screen. One more character appears each frame.
     */
    public void drawTypedText(int x, int y) {
        String text = pendingText;
        this.drawHighlight(x, y - 1, textStyle);
        int lineStart = textOffset;
        int line = 0;
        int end;
        do {
            end = Math.min(lineStart + 8, LandlordCanvas.textEnd);
            SpriteQueue.queueText((byte) 4, text.substring(lineStart, end), x + 40, y - 18 + line * 18 + 1, 36, 16777215, 100);
            lineStart = end;
            ++line;
        } while (end < LandlordCanvas.textEnd);
        // Typing stops at 16 characters past textOffset, which is two lines, or at the end of the
        // text, whichever comes first.
        if (LandlordCanvas.textEnd < Math.min(LandlordCanvas.textOffset + 16, text.length())) {
            ++LandlordCanvas.textEnd;
        }
    }

    /**
     * Box 37 px tall at depth 100: a filled 176-px rectangle under a 175×36 outline. A style of 0
     * or more adds that character's portrait from sprite 44, using the same 27-px columns as the
     * character table.
     */
    public void drawHighlight(int x, int y, int style) {
        SpriteQueue.queueFlaggedRect((byte) 1, x, y, 176, 37, true, 36, 11626764, 100);
        SpriteQueue.queueFlaggedRect((byte) 1, x, y, 175, 36, false, 36, 16773995, 100);
        if (style >= 0) {
            SpriteQueue.queueImageRegion(44, x + 2, y - 2, 27 * style, 0, 27, 33, 36, (byte) 0, 100);
        }
    }

    /**
     * Opening curtains before play. Step 0 frees every image, restarts the game and moves theme
     * and color one step, so each round uses the next pair.
     */
    private void playRoundAnimation() {
        if (this.step == 0) {
            SpriteQueue.clearAllImages();
            this.gameState.restartGame();
            if (++themeIndex >= 3) {
                themeIndex = 0;
            }
            if (++colorIndex >= 3) {
                colorIndex = 0;
            }
        }
        if (this.step < 12) {
            // Each bar is 10·(11 - step) px tall: 110 at step 0, so the top and bottom bars cover
            // all 204 rows, shrinking to 0 at step 11. The outline is 1 px smaller than the fill,
            // and depth 1000 places both over the game.
            SpriteQueue.queueFlaggedRect((byte) 1, 0, 0, 176, 10 * (11 - this.step), true, 20, 0, 1000);
            SpriteQueue.queueFlaggedRect((byte) 1, 0, 0, 175, 10 * (11 - this.step) - 1, false, 20, 16777215, 1000);
            SpriteQueue.queueFlaggedRect((byte) 1, 0, 204 - 10 * (11 - this.step), 176, 10 * (11 - this.step), true, 20, 0, 1000);
            SpriteQueue.queueFlaggedRect((byte) 1, 0, 204 - 10 * (11 - this.step), 175, 10 * (11 - this.step) - 1, false, 20, 16777215, 1000);
        } else {
            // At step 12 play begins; -1 plus the increment below leaves step at 0 for
            // STATE_PLAYING.
            LandlordCanvas.changeState(STATE_PLAYING);
            this.step = -1;
        }
        ++this.step;
    }

    /**
     * Closing curtains, the reverse of playRoundAnimation: the bars grow 10 px per step until they
     * meet, and step 12 chooses where the game goes next.
     */
    private void updateTransition() {
        if (this.step < 12) {
            SpriteQueue.queueFlaggedRect((byte) 1, 0, 0, 176, 10 * this.step, true, 20, 0, 1000);
            SpriteQueue.queueFlaggedRect((byte) 1, 0, 0, 175, 10 * this.step - 1, false, 20, 16777215, 1000);
            SpriteQueue.queueFlaggedRect((byte) 1, 0, 204 - 10 * this.step, 176, 10 * this.step, true, 20, 0, 1000);
            SpriteQueue.queueFlaggedRect((byte) 1, 0, 204 - 10 * this.step, 175, 10 * this.step - 1, false, 20, 16777215, 1000);
        } else {
            // Free mode always returns to the character table. Otherwise the outcome goes in this
            // order. If the player is below zero, the player goes back to the table. If players[2]
            // is at or below zero, the stage is won: before stage 9 the level advances, and after
            // it the next character unlocks. Anything else goes to the shop prompt, unless
            // quitRequested sends the player to the table.
            if (!isFreeMode) {
                if (DoudizhuGame.players[0].score < 0) {
                    changeState(STATE_CHARACTERS);
                    SpriteQueue.clearAllImages();
                } else if (DoudizhuGame.players[2].score <= 0) {
                    // Below stage 9 a win moves to the next stage. Stage 9 is the last entry of
                    // stageOpponents; winning it unlocks the next character if characterIndex is
                    // below 9 and that character is still locked, then shows the stage-clear
                    // screen.
                    if (DoudizhuGame.stage < 9) {
                        this.advanceLevel();
                        if (this.gameState.quitRequested) {
                            LandlordCanvas.changeState(STATE_CHARACTERS);
                            SpriteQueue.clearAllImages();
                        } else {
                            LandlordCanvas.changeState(STATE_OPENING);
                            SpriteQueue.clearAllImages();
                        }
                    } else {
                        if (LandlordCanvas.characterIndex < 9) {
                            if (DoudizhuGame.playerCount == 3) {
                                if (DoudizhuGame.threePlayerRecords[LandlordCanvas.characterIndex + 1][0] == 0) {
                                    DoudizhuGame.threePlayerRecords[LandlordCanvas.characterIndex + 1][0] = 1;
                                    this.newCharacterUnlocked = true;
                                }
                            } else if (DoudizhuGame.fourPlayerRecords[LandlordCanvas.characterIndex + 1][0] == 0) {
                                DoudizhuGame.fourPlayerRecords[LandlordCanvas.characterIndex + 1][0] = 1;
                                this.newCharacterUnlocked = true;
                            }
                        }
                        changeState(STATE_STAGE_CLEAR);
                    }
                } else if (this.gameState.quitRequested) {
                    LandlordCanvas.changeState(STATE_CHARACTERS);
                    SpriteQueue.clearAllImages();
                } else {
                    LandlordCanvas.changeState(STATE_CONFIRM_SHOP);
                }
            } else {
                LandlordCanvas.changeState(STATE_CHARACTERS);
                SpriteQueue.clearAllImages();
            }
            // save first; the saving screen returns to the state chosen above
            LandlordCanvas.changeState(STATE_SAVING);
            // step -1 plus the increment below gives the saving screen step 0.
            this.step = -1;
        }
        ++this.step;
    }

    /**
     * Moves the current character's story to the next stage and stores it in that character's
     * record for the current player count. Example: going from stage 3 to 4 writes 4 to entry 1
     * and 4·10 + 10 = 50 to entry 10, and clears entry 9 (and entry 11 for four players). The flag
     * entry used by the continue menu (11 or 12) becomes 1.
     */
    public void advanceLevel() {
        ++DoudizhuGame.stage;
        DoudizhuGame.pendingFlag = 1;
        if (DoudizhuGame.playerCount == 3) {
            DoudizhuGame.threePlayerRecords[LandlordCanvas.characterIndex][1] = (short) DoudizhuGame.stage;
            DoudizhuGame.threePlayerRecords[LandlordCanvas.characterIndex][11] = (short) DoudizhuGame.pendingFlag;
            DoudizhuGame.threePlayerRecords[LandlordCanvas.characterIndex][9] = 0;
            DoudizhuGame.threePlayerRecords[LandlordCanvas.characterIndex][10] = (short) (DoudizhuGame.stage * 10 + 10);
        } else {
            DoudizhuGame.fourPlayerRecords[LandlordCanvas.characterIndex][1] = (short) DoudizhuGame.stage;
            DoudizhuGame.fourPlayerRecords[LandlordCanvas.characterIndex][12] = (short) DoudizhuGame.pendingFlag;
            DoudizhuGame.fourPlayerRecords[LandlordCanvas.characterIndex][9] = 0;
            DoudizhuGame.fourPlayerRecords[LandlordCanvas.characterIndex][11] = 0;
            DoudizhuGame.fourPlayerRecords[LandlordCanvas.characterIndex][10] = (short) (DoudizhuGame.stage * 10 + 10);
        }
    }

    /**
     * Yes/no prompt shown before the intro; keyPressed turns sound on for confirm and off for
     * cancel.
     */
    private void drawSoundPrompt() {
        this.drawBackground(0);
        SpriteQueue.queueText((byte) 4, "\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 88, 153, 17, 16777215, 10);
        SpriteQueue.queueText((byte) 4, "\u5426", 10, 198, 36, 16777215, 10);
        SpriteQueue.queueText((byte) 4, "\u662f", 166, 198, 40, 16777215, 10);
    }

    /**
     * When the previous state is the opening, its backdrop and sprite 47 stay behind the prompt;
     * after the tips or the saving screen a plain background is used instead.
     */
    private void drawShopPrompt() {
        if (previousState == STATE_OPENING) {
            SpriteQueue.queueImage(49, 0, 204, 36, (byte) 0, 0);
            SpriteQueue.queueImageRegion(47, 176, 81, 0, 79, 64, 79, 24, (byte) 0, 0);
        } else {
            this.drawBackground(0);
        }
        SpriteQueue.queueImage(1, 0, 204, 36, (byte) 0, 10);
        SpriteQueue.queueText((byte) 4, "\u662f\u5426\u8fdb\u5165\u5546\u5e97\uff1f", 88, 153, 17, 16777215, 10);
        SpriteQueue.queueText((byte) 4, "\u5426", 10, 198, 36, 16777215, 10);
        SpriteQueue.queueText((byte) 4, "\u662f", 166, 198, 40, 16777215, 10);
    }

    /**
     * Yes/no prompt queued over the game, which paint draws first in STATE_CONFIRM_ITEM.
     */
    private void drawItemUsePrompt() {
        SpriteQueue.queueImage(1, 0, 204, 36, (byte) 0, 10);
        SpriteQueue.queueText((byte) 4, "\u662f\u5426\u4f7f\u7528\u9053\u5177\uff1f", 88, 153, 17, 16777215, 10);
        SpriteQueue.queueText((byte) 4, "\u5426", 10, 198, 36, 16777215, 10);
        SpriteQueue.queueText((byte) 4, "\u662f", 166, 198, 40, 16777215, 10);
    }

    /**
     * Warning text wrapped at 8 characters per line, with the yes/no labels in the bottom corners;
     * keyPressed clears the record on confirm.
     */
    private void drawRestartPrompt() {
        SpriteQueue.queueImage(82, 0, 0, 20, (byte) 0, 0);
        this.drawWrappedText("\u91cd\u65b0\u6e38\u620f\u5c06\u4f1a\u6e05\u7a7a\u8be5\u4eba\u7269\u76f8\u540c\u6a21\u5f0f\u4e0b\u7684\u8bb0\u5f55\uff1f", 25, 40, 0, 1, 8);
        SpriteQueue.queueText((byte) 4, "\u662f\u5426\u5f00\u59cb\u65b0\u6e38\u620f\uff1f", 88, 150, 17, 0, 1);
        SpriteQueue.queueText((byte) 4, "\u5426", 2, 202, 36, 0, 1);
        SpriteQueue.queueText((byte) 4, "\u662f", 174, 202, 40, 0, 1);
    }

    public void drawContinueMenu() {
        int x = 48;
        int y = 77;
        for (int i = 0; i < 2; ++i) {
            // The selected row shifts 10 px left and gets cursor sprite 16 beside it.
            SpriteQueue.queueImage(83, x - (continueOrRestart == i ? 10 : 0), y + 25 * i, 20, (byte) 0, 100);
            SpriteQueue.queueText((byte) 4, i == 0 ? "\u7ee7\u7eed\u6e38\u620f" : "\u91cd\u65b0\u6e38\u620f", x - (continueOrRestart == i ? 10 : 0) + 40, y + 25 * i + 4, 17, 16777215, 100);
            if (continueOrRestart != i) continue;
            SpriteQueue.queueImage(16, x - 10 - 5, y + 25 * i + 9, 20, (byte) 0, 100);
        }
    }

    /**
     * Opening screen. Step 1 starts the round and the bar grows 6 px per step. At step 24 it moves
     * on: to the tips once (tracked by introShown), then to the round animation in free mode or to
     * the shop prompt otherwise.
     */
    private void updateOpening() {
        SpriteQueue.queueImage(49, 0, 204, 36, (byte) 0, 0);
        // The bar has step segments spaced 6 px apart, so it is 6·step px long, and sprite 47
        // alternates between its two 79-px frames from one step to the next.
        for (int i = 0; i < this.step; ++i) {
            SpriteQueue.queueImage(48, 6 * i, 149, 20, (byte) 0, 0);
        }
        SpriteQueue.queueImageRegion(47, 176, 81, 0, 79 * (this.step % 2), 64, 79, 24, (byte) 0, 0);
        switch (this.step) {
            case 0: {
                // Step 0 frees all images, and step 1 loads the round for the chosen mode, player
                // count and character, so the loading happens behind this screen.
                SpriteQueue.clearAllImages();
                break;
            }
            case 1: {
                this.gameState.loadRound(LandlordCanvas.isFreeMode, DoudizhuGame.playerCount, LandlordCanvas.characterIndex);
                break;
            }
            case 24: {
                if (introShown == 0) {
                    changeState(STATE_TIPS);
                    introShown = 1;
                    return;
                }
                if (LandlordCanvas.isFreeMode) {
                    changeState(STATE_ROUND_ANIM);
                    return;
                }
                changeState(STATE_CONFIRM_SHOP);
                return;
            }
        }
        ++this.step;
    }

    /**
     * Uses the same two-call pattern as loadGameData, so one frame with the caption is drawn
     * before saveRecords blocks. It then returns to previousState, the screen that
     * updateTransition chose.
     */
    private void drawSaving() {
        this.drawBackground(0);
        SpriteQueue.queueText((byte) 4, "\u6570\u636e\u5b58\u50a8\u4e2d", 174, 202, 40, 16777215, 1);
        if (this.step == 1) {
            this.gameState.saveRecords();
            LandlordCanvas.changeState(LandlordCanvas.previousState);
        } else {
            ++this.step;
        }
    }

    /**
     * Tips shown once before the first round. The help lines are paged as on the help screen, but
     * only confirm moves on, and the last page leaves for the round.
     */
    public void drawHelpTips() {
        this.drawBackground(0);
        SpriteQueue.queueText((byte) 4, "\u6e38\u620f\u63d0\u793a", 89, 10, 17, 16711680, 111);
        SpriteQueue.queueFlaggedRect((byte) 1, -1, 30, 178, 145, false, 20, 16777215, 1);
        this.helpPageCount = (helpLines.length - 1) / 6 + 1;
        if (this.step >= this.helpPageCount || this.step < 0) {
            this.step = (this.step + this.helpPageCount) % this.helpPageCount;
        }
        int firstIndex = this.step * 6;
        for (int i = 0; i < 6 && firstIndex + i < helpLines.length; ++i) {
            SpriteQueue.queueText((byte) 4, helpLines[firstIndex + i], 88, 45 + i * 20, 17, 16777215, 1);
        }
        SpriteQueue.queueText((byte) 4, "\u7ee7\u7eed", 174, 202, 40, 16777215, 1);
    }

    public void drawStageClear() {
        this.drawBackground(0);
        SpriteQueue.queueText((byte) 4, "\u606d\u559c\u8fc7\u5173", 89, 10, 17, 16711680, 111);
        SpriteQueue.queueFlaggedRect((byte) 1, -1, 30, 178, 145, false, 20, 16777215, 1);
        SpriteQueue.queueText((byte) 4, "\u7ecf\u8fc7\u4e00\u756a\u6fc0\u70c8\u53ae\u6740", 88, 45, 17, 16777215, 1);
        SpriteQueue.queueText((byte) 4, "\u6700\u540e\u7684\u80dc\u5229\u8005\u662f\uff1a", 88, 65, 17, 16777215, 1);
        SpriteQueue.queueText((byte) 4, Player.names[characterIndex], 88, 85, 17, 16711680, 1);
        // The unlock notice flashes on two of every four frames and names characterIndex + 1, the
        // character that updateTransition unlocked.
        if (characterIndex < 9 && newCharacterUnlocked && GameMIDlet.frameCount % 4 / 2 == 0) {
            SpriteQueue.queueText((byte) 4, "\u65b0\u4eba\u7269\uff1a" + Player.names[characterIndex + 1], 88, 145, 17, 65280, 1);
        }
        SpriteQueue.queueText((byte) 4, "\u9000\u51fa", 174, 202, 40, 16777215, 1);
    }

    /**
     * MIDP calls this when the canvas becomes visible again. A paused game is put back into play
     * for one frame with pendingResume set, and repaint is requested so that frame runs and the
     * pause screen returns.
     */
    public void showNotify() {
        if (currentState == STATE_PAUSED) {
            changeState(STATE_PLAYING);
            this.pendingResume = true;
            this.repaint();
        }
    }

    /**
     * MIDP calls this when the canvas is hidden. Play is paused here, and only cancel on the pause
     * screen resumes it.
     */
    public void hideNotify() {
        if (currentState == STATE_PLAYING) {
            changeState(STATE_PAUSED);
        }
    }

    /**
     * Reads a text table packaged with the application, found by an absolute path from the root of
     * the resources.
     */
    public static String[][] loadTextResource(String path) {
        InputStream is = "".getClass().getResourceAsStream("/" + path);
        DataInputStream dis = new DataInputStream(is);
        String[][] result = null;
        try {
            // The format is a group count, then for each group a line count, then for each line a
            // byte length followed by that many UTF-8 bytes. All counts are big-endian 16-bit
            // values read by readShort, and the result is indexed as [group][line].
            int groupCount = dis.readShort();
            result = new String[groupCount][];
            for (int i = 0; i < groupCount; ++i) {
                int lineCount = dis.readShort();
                result[i] = new String[lineCount];
                for (int j = 0; j < lineCount; ++j) {
                    int byteLength = dis.readShort();
                    byte[] bytes = new byte[byteLength];
                    dis.readFully(bytes);
                    result[i][j] = new String(bytes, "UTF-8");
                }
            }
            dis.close();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }
}
