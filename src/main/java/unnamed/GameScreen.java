/*
 * Runs the game's top-level screens as a state machine and loads and saves the data they use.
 * setPendingState only queues a state. applyPendingState commits it, runs the exit work for the
 * old state and the entry work for the new one, then starts the loading screen. paint is called
 * each frame: it draws the current state, reads GameCanvas.lastKey and queues the next state, then
 * draws the shared overlays. loadStep fills in fonts, text tables and save data in numbered
 * stages, and the static save/load methods map game fields to numbered slots in the GameCanvas
 * record. Many fields are public statics that the game and menu classes read directly, so they act
 * as shared global state.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import st.STA;

/**
 * Top-level screen that owns the state number and the transitions between states; the main menu,
 * help, about, settings and splash are drawn here, and state 6 is handed to GameController.
 */
public final class GameScreen implements Stateful, Updatable {

    /**
     * Released when a state is committed and restarted after the entry work, so each full
     * transition passes through it.
     */
    private LoadingScreen loadingScreen;

    /**
     * Game controller built in the constructor; it is static so other classes can reach it, and in
     * state 6 paint forwards every frame to it.
     */
    public static GameController gameState;

    /**
     * Resource bundle loaded in loadStep stage 3; stage 5 opens its streams by index, so stage 3
     * must have run first.
     */
    public static BinData resources;

    /**
     * State being drawn; it is -1 from the constructor until the first applyPendingState commits
     * the splash state 16.
     */
    public static int currentState;

    /**
     * Queued next state, or -1 when none is queued; applyPendingState consumes it and sets it back
     * to -1.
     */
    private static int pendingState = -1;

    /**
     * State that was current before the last commit; used to run the exit work of state 2.
     */
    public static int previousState = -1;

    /**
     * Frame count reset to 0 on each full state entry; state 0 keeps it inside 24 bits, and
     * drawMenuItems advances it for the menu arrows.
     */
    public static int frameCounter;

    /**
     * Holds the two splash images, the splash background colour and the splash frame count used by
     * state 16.
     */
    private ImageHolder logoSplash;

    /**
     * Created in loadStep stage 1, so code that may run earlier checks it for null.
     */
    public static MoreGameScreen imageCache;

    /**
     * Passed to AudioManager.start at the end of loadStep stage 5.
     */
    private static final int[] KEY_CODES = {-29, -9, -18, -22, -24, -26, -28, -16, -12, -23, -14};

    /**
     * True while save slot 1 index 0 reads 0; set to false and saved the first time state 2 is
     * left.
     */
    public static boolean firstRun = true;

    /**
     * Saved as 1 or 0 in slot 2769 and read back as true only when that slot holds exactly 1.
     */
    public static boolean shopUnlocked = false;

    /**
     * Stored in save slot 65.
     */
    public static int tutorialStep = 0;

    /**
     * True only when pause() itself paused the script timer, so resume() does not restart a timer
     * that was already paused before.
     */
    private boolean paused;

    /**
     * When false, the next commit changes the state without running any exit or entry work, and
     * the flag is then set back to true.
     */
    private static boolean pendingApplied = true;

    /**
     * Derived in applyVolume: false at volume level 0, true otherwise.
     */
    public static boolean soundOn = true;

    /**
     * Volume level from 0 to 5, clamped in state 14, multiplied by 20 in applyVolume and stored in
     * slot 3137.
     */
    public static int volumeLevel = 0;

    /**
     * While true, the main menu draws the slide-in animation and ignores input.
     */
    private boolean introMode;

    /**
     * Slide-in progress from 0 to 6; drawMenuItems ends the intro once it passes 6.
     */
    private int introStep;

    /**
     * Loaded on the first frame of state 0 and kept for later frames.
     */
    private Image copyrightImage;

    private int stateArg;

    public static TextBox helpText;

    public static TextBox aboutText;

    public static TextBox worldTexts;

    public static TextBox loadingTips;

    /**
     * One-based page shown in help (state 3) or about (state 13), clamped to 1..pageCount in
     * paint.
     */
    public static int page;

    /**
     * Pages needed for the current text: the line count divided by the lines per page, rounded up.
     */
    public static int pageCount;

    /**
     * Holds the text's line count so that the remainder test for the last partial page can use it.
     */
    public static int scrollPos;

    /**
     * Selected main menu slot, 0 to 6; menuEntry turns it into an action code.
     */
    private int cursorIndex;

    /**
     * Main menu keys are read only while this is 0; entering state 2 sets it to 0.
     */
    private int cursorSpeed;

    /**
     * First slot of the five visible menu rows; with seven slots it stays between 0 and 2.
     */
    private int cursorTop;

    /**
     * Set by an up or down move and cleared after drawMenuItems has drawn the highlight overlay
     * once.
     */
    private boolean cursorMoved;

    /**
     * Cycles 0..3; frames 0 and 1 draw the first pose of the menu decorations and frames 2 and 3
     * the second.
     */
    private int animFrame;

    public static KeyValueTable[] colorStyles = {new KeyValueTable(0), new KeyValueTable(16777215),
            new KeyValueTable(new int[]{10812, 4892}, new int[]{4194424, 1900854}),
            new KeyValueTable(new int[]{10812, 4892}, new int[]{7209472, 2098176}),
            new KeyValueTable(new int[]{10812, 4892}, new int[]{5719296, 2233344}),
            new KeyValueTable(new int[]{10812, 4892}, new int[]{10812, 4892})};

    static {
        // Reading GameCanvas.font here makes GameCanvas run its static initialization before
        // GameScreen is used; the measured width is thrown away.
        GameCanvas.font.stringWidth("\u6b63");
    }

    /**
     * Builds the helper screens in a fixed order: the loading screen first, then the controller
     * and the splash holder. It then queues the splash state, which takes effect on the first
     * applyPendingState call.
     */
    public GameScreen(GameCanvas gameCanvas) {
        new Vector();
        paused = false;
        String[] keyNames = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "#", "s1", "s2", "s3", "\u5de6", "\u53f3",
                "\u4e0a", "\u4e0b"};
        introMode = true;
        introStep = 0;
        stateArg = 0;

        String[] menuItems = {"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u5e2e\u52a9\u8bf4\u660e",
                "\u5173\u4e8e\u6e38\u620f", "\u6210\u5c31\u4e00\u89c8", "\u9000\u51fa\u6e38\u620f", "QQ\u793e\u533a", "QQ\u6e38\u620f\u4e2d\u5fc3",
                "\u79ef\u5206\u699c\u5355", "\u6e38\u620f\u7cbe\u54c1\u63a8\u8350"};
        int[] codes = {6, 7, 8, 9};
        cursorSpeed = 0;
        cursorTop = 0;
        cursorMoved = false;
        animFrame = 0;
        int[] masks1 = {4, 1, 8};
        int[] masks2 = {16, 2, 32};
        String[] hAlign = {"LEFT", "HCENTER", "RIGHT"};
        String[] vAlign = {"TOP", "VCENTER", "BOTTOM"};
        int[] order = {0, 5, 3, 6, 2, 7, 1, 4};
        String[] transforms = {"NONE", "ROT90", "ROT180", "ROT270", "MIRROR", "MIRROR_90", "MIRROR_180", "MIRROR_270"};

        String rightCoverMessage = new StringBuffer().append("\u8bd5\u73a9\u7ed3\u675f\u3002\u83b7\u5f97\u300a\u660e\u661f\u62d6\u62c9\u673a\uff08\u5347\u7ea7\uff092011\u65b0\u7248\u300b\u6e38\u620f\u5b8c\u6574\u7248\uff0c\u53ea\u987b\u6fc0\u6d3b\u8d39\u7528").append(12).append("\u5143\uff0c\u4e00\u6b21\u6fc0\u6d3b\u7ec8\u8eab\u4f7f\u7528\uff08\u9700\u8981\u4f7f\u7528CMWAP \u8054\u7f51\uff0c\u5982\u679c\u60a8\u4ee5\u524d\u6210\u529f\u6fc0\u6d3b\u4e86\u672c\u6e38\u620f\uff0c\u5219\u672c\u6b21\u6fc0\u6d3b\u4e0d\u4f1a\u6536\u8d39)\uff01").toString();
        String buyMessage = new StringBuffer().append("\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u60a8\u5373\u5c06\u8d2d\u4e70\uff1a\n\u6e38\u620f\u540d\u79f0\uff1a\u660e\u661f\u62d6\u62c9\u673a\uff08\u5347\u7ea7\uff092011\u65b0\u7248\n\u670d\u52a1\u63d0\u4f9b\u5546\uff1a\u793a\u4f8b\u7f51\u7edc\n\n\u8d44\u8d39\u8bf4\u660e\uff1a").append(12).append("\u5143\n\n\u70b9\u51fb\u201c\u786e\u8ba4\u201d\u6309\u94ae\u786e\u8ba4\u8d2d\u4e70\u3002\n\u4e2d\u56fd\u79fb\u52a8").toString();
        // No state is current until the first commit, so paint's switch matches no case before
        // then.
        currentState = -1;
        loadingScreen = new LoadingScreen(this);
        printSettings();
        gameState = new GameController(this);
        logoSplash = new ImageHolder(this);
        // Queues splash state 16 with entry work enabled; applyPendingState will load the splash
        // images.
        setPendingState(16, true);
    }

    /**
     * Prints a settings banner with the debug log prefix to standard output at startup.
     */
    private static void printSettings() {
        System.out.println("");
        System.out.println("/******************* Setting(start) *******************/");
        String debugLine = new StringBuffer().append("Current debug pri : ").append(Animation.getLogPrefix((byte) 0)).toString();
        System.out.println(debugLine);

        System.out.println("isGJ : false");
        System.out.println("isTB : false");

        System.out.println("/******************** Setting(end)  *******************/");
        System.out.println("");
        if ("zhadanr_v1a".equals("gamename_v1")) {
            for (int i = 0; i < 50; i++) {
                System.out.println("\u8bf7\u4fee\u6539RMS\u7684\u540d\u5b57\u3002");//请修改RMS的名字。
            }
        }
    }

    /**
     * Acts on the message box selection: index 0 returns to the main menu state 2, and indexes 1
     * and 2 show the selected item or value in a new message box.
     */
    public final void update() {
        switch (MessageBox.getSelectedIndex()) {
            case 0:
                setPendingState(2, true);
                return;
            case 1:
                MessageBox.showMessage(new StringBuffer().append("\u4f60\u9009\u62e9\u7684\u7d22\u5f15\uff1a").append(MessageBox.getSelectedItem()).toString(), 15);
                return;
            case 2:
                MessageBox.showMessage(new StringBuffer().append("\u4f60\u9009\u62e9\u7684\u6570\u503c\uff1a").append(MessageBox.getValue()).toString(), 15);
                break;
            default:
                break;
        }
    }

    /**
     * Runs one loading step; the step is chosen by {@code step / 5}.
     */
    public final void loadStep(int step) throws IOException {
        // Stages are chosen in groups of five. For example, steps 5 to 9 all pick case 1 and steps
        // 35 to 39 pick case 7, while steps below 5 and the cases that only return do nothing.
        switch (step / 5) {
            case 1:
                imageCache = new MoreGameScreen(this);
                MessageBox.show(this);
                ImageUtils.initSlots();
                // The font is parsed only once; TextBox.font is assigned before parsing, so later
                // calls skip this block even if parsing stopped part way.
                if (TextBox.font == null) {
                    TextBox.font = new CharMap();
                    try {
                        CharMap font = TextBox.font;
                        // The whole font resource is read into memory in 1 KB chunks; the loop
                        // ends when read returns -1 at end of stream, or 0.
                        InputStream resourceAsStream = STA.context.getClass().getResourceAsStream("/font_.font");
                        ByteArrayOutputStream fontBytes = new ByteArrayOutputStream();
                        byte[] chunk = new byte[1024];
                        for (int n = resourceAsStream.read(chunk); n > 0; n = resourceAsStream.read(chunk)) {
                            fontBytes.write(chunk, 0, n);
                        }
                        resourceAsStream.close();
                        ByteReader reader = null;
                        try {
                            (reader = new ByteReader(fontBytes.toByteArray())).readUnsignedByte();
                            font.fixedWidth = ((byte) reader.readUnsignedByte() & 1) != 0;
                            font.glyphSize = reader.readInt();
                            font.defaultWidth = (byte) reader.readUnsignedByte();
                            int n = reader.readInt();
                            // Per-glyph widths are stored only for proportional fonts, as one byte
                            // each when the glyph size is under 128 and as a char otherwise.
                            if (!font.fixedWidth) {
                                font.widths = new short[n];
                                for (int i2 = 0; i2 < n; i2++) {
                                    font.widths[i2] = font.glyphSize < 128 ? (short) (byte) reader.readUnsignedByte() : (short) reader.readChar();
                                }
                            }
                            font.keys = new char[n];
                            for (int i2 = 0; i2 < n; i2++) {
                                font.keys[i2] = reader.readChar();
                            }
                            // Each glyph is glyphSize bitmap rows, and each row has enough bytes
                            // for glyphSize bits. For example, a 12-pixel font gives 12/8 + 1 = 2
                            // bytes per row and n*12 rows.
                            int rows = n * font.glyphSize;
                            int cols = font.glyphSize / 8 + (font.glyphSize % 8 > 0 ? 1 : 0);
                            font.table = new byte[rows][cols];
                            for (int r = 0; r < rows; r++) {
                                for (int c = 0; c < cols; c++) {
                                    font.table[r][c] = (byte) reader.readUnsignedByte();
                                }
                            }
                            // Scratch buffer for one glyph of glyphSize*glyphSize pixels, for
                            // example 144 ints for a 12-pixel font.
                            font.cache = new int[font.glyphSize * font.glyphSize];
                            font.cacheValid = true;
                        } catch (Exception e) {
                            // A parse error returns from loadStep at once, so the rest of stage 1
                            // after the font block does not run on this call.
                            return;
                        } finally {
                            reader.data = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return;
            case 2:
                return;
            case 3:
                // Stage 3 loads the save record and the raw bundle, then builds the help, about,
                // world and tip texts from its streams 8, 0, 10 and 12.
                Animation.logLevel("loading.....", (byte) 1);
                GameCanvas.loadRecord();
                resources = BinData.load("raw", 0);
                (helpText = new TextBox()).loadText(resources.openStream(8));
                helpText.initText(144, 166);
                (aboutText = new TextBox()).loadText(resources.openStream(0));
                aboutText.initText(144, 166);
                (worldTexts = new TextBox()).loadText(resources.openStream(10));
                (loadingTips = new TextBox()).loadText(resources.openStream(12));
                // A stored 0 in slot 1 index 0 means the main menu has never been left;
                // applyPendingState writes 1 there.
                firstRun = GameCanvas.readSaveValue(1, 0) == 0;
                Image.createImage("/dx.png");
                // Reads the triangle table from the /triangle.bin resource through a
                // DataInputStream.
                GameCanvas.loadTriangleTable(new DataInputStream("".getClass().getResourceAsStream("/triangle.bin")));
                return;
            case 4:
                return;
            case 5:
                // The player object is created only once, but initUi runs on every pass through
                // stage 5.
                if (GameController.cursor == null) {
                    GameController.cursor = new Player2();
                }
                GameController.cursor.initUi();
                try {
                    // Each table is a list of "|"-separated rows.
                    DataInputStream stream = resources.openStream(4);
                    try {
                        TextBox box1;
                        (box1 = new TextBox()).loadText(stream);
                        stream.close();
                        int count;
                        GameData.itemNames = new String[count = box1.lineCount];
                        GameData.itemDescriptions = new String[count];
                        GameData.itemPrices = new int[count];
                        for (int i1 = 0; i1 < count; i1++) {
                            // Each line is split on "|", and fields are used by position. For
                            // example, "A|B|10" gives name "A", description "B" and price 10. A
                            // short row or a non-number throws, which stops this table at that row
                            // and leaves later entries at their defaults.
                            String[] parts = TextBox.splitLines(box1.getLine(i1), "|");
                            GameData.itemNames[i1] = parts[0];
                            GameData.itemDescriptions[i1] = parts[1];
                            GameData.itemPrices[i1] = Integer.parseInt(parts[2]);
                        }
                    } catch (Exception e) {
                    }
                    // Only IOException is caught here, so a bad number in this table goes to the
                    // outer catch, and the tables from streams 5, 1 and 6 are then not loaded.
                    DataInputStream stream2 = resources.openStream(3);
                    try {
                        TextBox box1;
                        (box1 = new TextBox()).loadText(stream2);
                        stream2.close();
                        int count;
                        GameData.missionTypeByLevel = new int[count = box1.lineCount];
                        GameData.killTargets = new int[count];
                        Tables.bin3Column2 = new int[count];
                        for (int i1 = 0; i1 < count; i1++) {
                            String[] parts = TextBox.splitLines(box1.getLine(i1), "|");
                            GameData.missionTypeByLevel[i1] = Integer.parseInt(parts[0]);
                            GameData.killTargets[i1] = Integer.parseInt(parts[1]);
                            Tables.bin3Column2[i1] = Integer.parseInt(parts[2]);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Rows have five fields: two strings, then three ints.
                    DataInputStream stream3 = resources.openStream(5);
                    try {
                        TextBox box1;
                        (box1 = new TextBox()).loadText(stream3);
                        stream3.close();
                        int count;
                        Tables.itemNames = new String[count = box1.lineCount];
                        Tables.itemDescriptions = new String[count];
                        Tables.bin5Column2 = new int[count];
                        Tables.bin5Column3 = new int[count];
                        Tables.bin5Column4 = new int[count];
                        for (int i1 = 0; i1 < count; i1++) {
                            String[] parts = TextBox.splitLines(box1.getLine(i1), "|");
                            Tables.itemNames[i1] = parts[0];
                            Tables.itemDescriptions[i1] = parts[1];
                            Tables.bin5Column2[i1] = Integer.parseInt(parts[2]);
                            Tables.bin5Column3[i1] = Integer.parseInt(parts[3]);
                            Tables.bin5Column4[i1] = Integer.parseInt(parts[4]);
                        }
                    } catch (Exception e) {
                    }
                    // Rows have seventeen fields: name, condition, reward, then fourteen more ints
                    // at positions 3 to 16.
                    DataInputStream stream4 = resources.openStream(1);
                    try {
                        TextBox box1;
                        (box1 = new TextBox()).loadText(stream4);
                        stream4.close();
                        int count;
                        GameData.achievementNames = new String[count = box1.lineCount];
                        GameData.achievementConditions = new String[count];
                        GameData.achievementRewards = new int[count];
                        Tables.bin1Column3 = new int[count];
                        Tables.bin1Column4 = new int[count];
                        Tables.bin1Column5 = new int[count];
                        Tables.bin1Column6 = new int[count];
                        Tables.bin1Column7 = new int[count];
                        Tables.bin1Column8 = new int[count];
                        Tables.bin1Column9 = new int[count];
                        Tables.bin1Column10 = new int[count];
                        Tables.bin1Column11 = new int[count];
                        Tables.bin1Column12 = new int[count];
                        Tables.bin1Column13 = new int[count];
                        Tables.bin1Column14 = new int[count];
                        Tables.bin1Column15 = new int[count];
                        Tables.bin1Column16 = new int[count];

                        for (int i1 = 0; i1 < count; i1++) {
                            String[] parts = TextBox.splitLines(box1.getLine(i1), "|");
                            GameData.achievementNames[i1] = parts[0];
                            GameData.achievementConditions[i1] = parts[1];
                            GameData.achievementRewards[i1] = Integer.parseInt(parts[2]);
                            Tables.bin1Column3[i1] = Integer.parseInt(parts[3]);
                            Tables.bin1Column4[i1] = Integer.parseInt(parts[4]);
                            Tables.bin1Column5[i1] = Integer.parseInt(parts[5]);
                            Tables.bin1Column6[i1] = Integer.parseInt(parts[6]);
                            Tables.bin1Column7[i1] = Integer.parseInt(parts[7]);
                            Tables.bin1Column8[i1] = Integer.parseInt(parts[8]);
                            Tables.bin1Column9[i1] = Integer.parseInt(parts[9]);
                            Tables.bin1Column10[i1] = Integer.parseInt(parts[10]);
                            Tables.bin1Column11[i1] = Integer.parseInt(parts[11]);
                            Tables.bin1Column12[i1] = Integer.parseInt(parts[12]);
                            Tables.bin1Column13[i1] = Integer.parseInt(parts[13]);
                            Tables.bin1Column14[i1] = Integer.parseInt(parts[14]);
                            Tables.bin1Column15[i1] = Integer.parseInt(parts[15]);
                            Tables.bin1Column16[i1] = Integer.parseInt(parts[16]);
                        }
                    } catch (Exception e) {
                    }
                    // Rows have thirteen fields: a name, six ints for the min/max pairs, two ints,
                    // a string at position 9, then three ints.
                    DataInputStream stream5 = resources.openStream(6);
                    try {
                        TextBox box1;
                        (box1 = new TextBox()).loadText(stream5);
                        stream5.close();
                        int count;
                        GameData.missionNames = new String[count = box1.lineCount];
                        GameData.timeLimitMin = new int[count];
                        GameData.timeLimitMax = new int[count];
                        GameData.statTargetMin = new int[count];
                        GameData.statTargetMax = new int[count];
                        GameData.comboTargetMin = new int[count];
                        GameData.comboTargetMax = new int[count];
                        Tables.bin6Column7 = new int[count];
                        Tables.bin6Column8 = new int[count];
                        Tables.bin6Column9 = new String[count];
                        Tables.bin6Column10 = new int[count];
                        Tables.bin6Column11 = new int[count];
                        Tables.bin6Column12 = new int[count];

                        for (int i1 = 0; i1 < count; i1++) {
                            String[] parts = TextBox.splitLines(box1.getLine(i1), "|");
                            GameData.missionNames[i1] = parts[0];
                            GameData.timeLimitMin[i1] = Integer.parseInt(parts[1]);
                            GameData.timeLimitMax[i1] = Integer.parseInt(parts[2]);
                            GameData.statTargetMin[i1] = Integer.parseInt(parts[3]);
                            GameData.statTargetMax[i1] = Integer.parseInt(parts[4]);
                            GameData.comboTargetMin[i1] = Integer.parseInt(parts[5]);
                            GameData.comboTargetMax[i1] = Integer.parseInt(parts[6]);
                            Tables.bin6Column7[i1] = Integer.parseInt(parts[7]);
                            Tables.bin6Column8[i1] = Integer.parseInt(parts[8]);
                            Tables.bin6Column9[i1] = parts[9];
                            Tables.bin6Column10[i1] = Integer.parseInt(parts[10]);
                            Tables.bin6Column11[i1] = Integer.parseInt(parts[11]);
                            Tables.bin6Column12[i1] = Integer.parseInt(parts[12]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Achievements and audio start only after the tables are filled, whether or not
                // every table loaded.
                gameState.loadAchievements();
                GameCanvas.speed = 20;
                AudioManager.update();
                AudioManager.start(KEY_CODES);
                return;
            case 6:
                return;
            case 7:
                // The final stage runs the /bomb script and then copies the saved progress into
                // the game fields through loadAllData.
                LuaRunner.getInstance();
                LuaRunner.runResource("/bomb");
                loadAllData();
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the script timer only if the last pause() stopped it, then resumes audio.
     */
    public final void resume() {
        if (paused) {
            ScriptHandler.resumeTimer();
        }
        AudioManager.resume();
    }

    /**
     * Records whether this call is the one stopping the script timer, so resume() can tell it
     * apart from a timer that was already paused; audio is always paused.
     */
    public final void pause() {
        if (!ScriptHandler.timerPaused) {
            paused = true;
            ScriptHandler.pauseTimer();
        } else {
            paused = false;
        }
        AudioManager.pause();
    }

    public static void stopMusic() {
        AudioManager.stopMusic();
    }

    /**
     * Maps a key code to a key index: '0'..'9' (48..57) give 0..9, '*' (42) gives 10, '#' (35)
     * gives 11, and the listed negative codes give 12 to 18. For example, '7' (55) gives 7, and
     * any unlisted code gives -1.
     */
    public static int keyToBit(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - 48;
        }
        switch (keyCode) {
            case -22:
                return 13;
            case -21:
                return 12;
            case -5:
                return 14;
            case -4:
                return 16;
            case -3:
                return 15;
            case -2:
                return 18;
            case -1:
                return 17;
            case 35:
                return 11;
            case 42:
                return 10;
            default:
                return -1;
        }
    }

    /**
     * Commits the queued state. It does nothing when none is queued, and otherwise records
     * previousState and clears the queue before any entry work, so a state queued during that work
     * is kept for the next call.
     */
    public final void applyPendingState() {
        if (pendingState < 0) {
            return;
        }
        previousState = currentState;
        currentState = pendingState;
        pendingState = -1;
        // Example: setActive queues state 6 with applied false; the next call makes 6 current and
        // returns here, skipping the frame reset, the loading screen and the entry work for 6.
        if (!pendingApplied) {
            pendingApplied = true;
            return;
        }
        // A full transition restarts the frame count and releases the loading screen before the
        // new state's entry work.
        frameCounter = 0;
        loadingScreen.release();
        // Exit work: the first time state 2 is left, the first-run marker is written and the
        // record is saved.
        switch (previousState) {
            case 2:
                if (firstRun) {
                    GameCanvas.writeSaveValue(1, 1, 0);
                    firstRun = false;
                    GameCanvas.saveRecord();
                    System.out.println(" save \u7b2c\u4e00\u6b21\u6e38\u620f");
                }
                break;
            default:
                break;
        }
        switch (currentState) {
            // State 0 unlocks the menu and loads the menu assets before its first frame.
            case 0:
                GameController.menu.actionLocked = false;
                GameController.menu.handleSelect();
                GameController.menu.loadAssets();
                break;
            case 2: //主菜单
                // Measures one wide character in the current font for GameConfig before the main
                // menu draws.
                GameConfig.wideCharWidth = GameCanvas.graphics.getFont().stringWidth("\u5bbd");
                GameController.menu.actionLocked = false;
                ScriptHandler.stopped = false;
                AudioManager.setState(0);
                System.out.println("BTsnd.SND_TITLE_B ");
                cursorSpeed = 0;
                frameCounter = 0;
                break;
            // Splits the help text into pages. For example, with 10 lines per page, 23 lines give
            // 23/10 = 2 pages, and the remainder 3 adds a third.
            case 3:
                try {
                    page = 1;
                    helpText.topLine = 0;
                    scrollPos = helpText.lineCount;
                    pageCount = helpText.lineCount / (helpText.boxHeight / TextBox.lineHeight(false, 5));
                    if ((scrollPos % (helpText.boxHeight / TextBox.lineHeight(false, 5))) != 0) {
                        pageCount++;
                    }
                    break;
                } catch (Exception e2) {
                    break;
                }
            // Entering the game unloads bins[35] if present, then asks the controller for its
            // state 0.
            case 6:
                if (Player2.bins[35] != null) {
                    Player2.bins[35].unload(true);
                    Player2.bins[35] = null;
                }
                gameState.requestState(0);
                break;
            case 11:
                // State 11 draws the help text in white at 0xFFFFFF, laid out with "\" and "|" as
                // separators.
                helpText.textColor = 16777215;
                helpText.setText(220, 320 - (GameCanvas.fontHeight << 1), "\\", "|", false, true);
                helpText.scrollOffset = 5;
                break;
            // Same paging as state 3 but for the about text, without the try, so an exception here
            // reaches the caller.
            case 13:
                page = 1;
                aboutText.topLine = 0;
                scrollPos = aboutText.lineCount;
                pageCount = aboutText.lineCount / (aboutText.boxHeight / TextBox.lineHeight(false, 5));
                if ((scrollPos % (aboutText.boxHeight / TextBox.lineHeight(false, 5))) != 0) {
                    pageCount++;
                }
                break;
            case 15:
                GameController.menu.reset();
                break;
            // Splash entry restarts the frame count and loads image "0" for the first phase and
            // image "1" for the second.
            case 16:
                logoSplash.frameCount = 0;
                logoSplash.firstImage = ImageHolder.loadImage("0");
                logoSplash.secondImage = ImageHolder.loadImage("1");
                // The background colour is taken from the top-left pixel of the second image.
                int[] rgbBuff = new int[1];
                logoSplash.secondImage.getRGB(rgbBuff, 0, 1, 0, 0, 1, 1);
                // getRGB returns ARGB, so the mask keeps only the RGB bits that setColor expects.
                logoSplash.backgroundColor = rgbBuff[0] & 0xFFFFFF;
                System.out.println(new StringBuffer().append("spBackColor = ").append(logoSplash.backgroundColor).toString());
                break;
            default:
                break;
        }
        // Every full transition ends by starting the loading screen, dropping the cached menu
        // images and letting the cache update.
        loadingScreen.startLoading();
        clearImageCache();
        if (imageCache != null) {
            imageCache.update();
        }
    }

    private static void clearImageCache() {
        // Only clears when the first image is loaded.
        if (imageCache != null && imageCache.images != null && imageCache.images[0] != null) {
            for (int i = 0; i < 19; i++) {
                imageCache.images[i] = null;
            }
        }
    }

    /**
     * Public entry to queue a state with entry work enabled; a later call in the same frame
     * replaces an earlier one.
     */
    public final void setState(int state) {
        setPendingState(state, true);
    }

    /**
     * Only stores the request; nothing changes until applyPendingState runs.
     */
    private static void setPendingState(int state, boolean applied) {
        pendingApplied = applied;
        pendingState = state;
    }

    /**
     * Draws at (6, 299) with anchor 20 (TOP|LEFT), the lower-left corner of the 240-wide screen.
     */
    public static void drawTextLeft(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 6, 299, 20);
    }

    /**
     * Draws at (234, 299) with anchor 24 (TOP|RIGHT), mirroring drawTextLeft on the right edge.
     */
    public static void drawTextRight(String text, int color) {
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, 234, 299, 24);
    }

    /**
     * Draws one frame of the current state and reads this frame's key to queue the next state,
     * then draws the shared overlays. Any exception ends the frame quietly.
     */
    public final void paint(Graphics graphics) {
        try {
            switch (currentState) {
                case 0:
                    // Masking with 0xFFFFFF wraps the counter to 0 after 16777215, so it never
                    // overflows.
                    frameCounter = (frameCounter + 1) & 16777215;
                    // Fills the screen with 0xFFDAB5 behind the title art.
                    GameCanvas.graphics.setColor(16767669);
                    GameCanvas.graphics.fillRect(0, 0, 240, 320);
                    try {
                        Player2.uiCache.getTile(140);
                        Player2.uiCache.draw(0, 0, 0);
                        ImageUtils.drawTiledClip(0, 0, 240, 320, 0, 30);
                        GameMenuScreen.uiPicBank1.getTileImage(39);
                        // Any lastKey other than 0x0FFFFFFF queues the main menu state 2.
                        if (GameCanvas.lastKey != 268435455) {
                            setPendingState(2, true);
                        }
                        GameMenuScreen.teachBank.getTileImage(14);
                        // frameCounter/2 % 2 is 0 on two frames and 1 on the next two, so the
                        // prompt blinks every two frames.
                        if (frameCounter / 2 % 2 == 0) {
                            GameMenuScreen.teachBank.drawFrame(119, 270, 17);
                        }

                        if (copyrightImage == null) {
                            try {
                                copyrightImage = Image.createImage("/copyright.png");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        GameCanvas.graphics.drawImage(copyrightImage, 120, 317, 33);
                        break;
                    } catch (Exception e4) {
                        new StringBuffer().append("tesStep=").append(0).append("..").append(e4.toString()).toString();
                        break;
                    }
                case 2:
                    GameCanvas.fillScreen(0);
                    GameCanvas.graphics.setColor(16777215);
                    Player2.uiCache.getTile(140);
                    Player2.uiCache.draw(0, 0, 0);
                    ImageUtils.drawTiledClip(0, 0, 240, 320, 0, 30);
                    GameMenuScreen.uiPicBank1.getTileImage(39);
                    // During the intro only the sliding rows are drawn, and no keys are read.
                    if (introMode) {
                        drawMenuItems(150, cursorTop, 5, true);
                    } else {
                        drawMenuItems(150, cursorTop, 5, false);
                        if (imageCache.images[0] == null) {
                            imageCache.loadImages();
                        }
                        // animFrame cycles 0..3; the & 3 mask wraps 3 back to 0.
                        animFrame++;
                        animFrame &= 3;
                        imageCache.loadImages();
                        // Frames 0 and 1 draw the top half of images[3], and frames 2 and 3 draw
                        // the bottom half, anchored at the bottom-right corner (anchor 40).
                        graphics.drawRegion(imageCache.images[3], 0, animFrame < 2 ? 0 : imageCache.images[3].getHeight() / 2,
                                imageCache.images[3].getWidth(), imageCache.images[3].getHeight() / 2, 0, 240, 320, 40);
                        graphics.drawImage(imageCache.images[4], 230, 316 + (animFrame < 2 ? 0 : 2), 40);
                        graphics.drawImage(imageCache.images[6], 145 + (animFrame < 2 ? 0 : 2), 314, 36);

                        // While a message box is open, keys go to it instead. A confirmed box acts
                        // according to the highlighted entry (5 stops music and opens the exit
                        // screen, 7 stops music), and flags are cleared on confirm or cancel.
                        if (MessageBox.isVisible()) {
                            if (MessageBox.isDismissed()) {
                                if (menuEntry(cursorIndex) == 5) {
                                    AudioManager.stopMusic();
                                    imageCache.openExit(true);
                                } else if (menuEntry(cursorIndex) == 7) {
                                    AudioManager.stopMusic();
                                }
                                MessageBox.clearFlags();
                            }
                            if (MessageBox.isCancelled()) {
                                MessageBox.clearFlags();
                            }
                        } else if (!ScriptHandler.stopped) {
                            int entry = -1;
                            // Up and down move the cursor; select keys turn the slot into an
                            // action through menuEntry, which the next switch handles in the same
                            // frame.
                            if (cursorSpeed == 0) {
                                switch (GameCanvas.lastKey) {
                                    case -22:
                                        AudioManager.stopMusic();
                                        setPendingState(201, true);
                                        break;
                                    case -21:
                                    case -5:
                                    case 53:
                                        entry = menuEntry(cursorIndex);
                                        break;
                                    case -2:
                                    case 56:
                                        cursorMoved = true;
                                        // Example moving down: cursorIndex 4 with cursorTop 0
                                        // becomes 5, which is at least 0 + 5, so the window
                                        // scrolls to top 1. When the index comes back to 0, the
                                        // window resets to top 0.
                                        cursorIndex = GameCanvas.wrapNext(cursorIndex, 7, true);
                                        if (cursorIndex >= cursorTop + 5) {
                                            cursorTop++;
                                            break;
                                        }
                                        if (cursorIndex == 0) {
                                            cursorTop = 0;
                                        }
                                        break;
                                    case -1:
                                    case 50:
                                        cursorMoved = true;
                                        // Example moving up: from index 0 the cursor comes back as
                                        // 6, which is not below top 0, so the window jumps to top
                                        // 2 and shows slots 2 to 6.
                                        cursorIndex = GameCanvas.wrapPrev(cursorIndex, 7, true);
                                        if (cursorIndex < cursorTop) {
                                            cursorTop--;
                                            break;
                                        }
                                        if (cursorIndex == 6) {
                                            cursorTop = 2;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Action codes: 0 opens the game (6), 1 settings (14), 2 help (3),
                                // 3 about (13), 4 achievements (15), 5 asks for confirmation, 7
                                // shows a confirm prompt, and 10 queues state 205.
                                switch (entry) {
                                    case 0:
                                        setPendingState(6, true);
                                        break;
                                    case 1:
                                        setPendingState(14, true);
                                        break;
                                    case 2:
                                        setPendingState(3, true);
                                        break;
                                    case 3:
                                        setPendingState(13, true);
                                        break;
                                    case 4:
                                        setPendingState(15, true);
                                        break;
                                    case 5:
                                        MessageBox.showChoice("\u9000\u51fa\u6e38\u620f\uff1f", "\u662f", "\u5426");
                                        break;
                                    case 6:
                                        AudioManager.stopMusic();
                                        break;
                                    case 7:
                                        ScriptHandler.showConfirm("\u8fde\u63a5QQ\u6e38\u620f\u4e2d\u5fc3\u4f1a\u9000\u51fa\u6e38\u620f\uff0c\u786e\u5b9a?");
                                        break;
                                    case 8:
                                        AudioManager.stopMusic();
                                        break;
                                    case 10:
                                        setPendingState(205, true);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    // Runs the controller's new-terrain tip check after the menu is drawn each
                    // frame.
                    GameScreen.gameState.messages.showNewTerrainTip();
                    break;
                case 3:
                    GameController.menu.drawTiledBackground();
                    GameController.menu.drawHelp();
                    // Left and right turn pages by one; the clamp below keeps the page number in
                    // range.
                    if (isLeftKey()) {
                        page--;
                    } else if (isRightKey()) {
                        page++;
                    }
                    // Example: with pageCount 3, a page of 4 becomes 3. When pageCount is 0, the
                    // page is still clamped up to 1, because the upper check is an else branch.
                    if (page < 1) {
                        page = 1;
                    } else if (page > pageCount) {
                        page = pageCount;
                    }
                    // Either of the two codes -21 and -22 returns to the main menu; any other key
                    // stays here.
                    if (GameCanvas.lastKey != -21 && GameCanvas.lastKey != -22) {
                        break;
                    }
                    setPendingState(2, true);
                    break;
                case 6:
                    // The controller updates first and then commits its own queued state, so a
                    // change it requests takes effect before input and drawing in the same frame.
                    GameScreen.gameState.update();
                    GameScreen.gameState.applyPendingState();
                    GameScreen.gameState.handleInput();
                    GameScreen.gameState.paint(graphics);
                    break;
                case 13:
                    GameController.menu.drawTiledBackground();
                    GameController.menu.drawAbout();
                    if (isLeftKey()) {
                        page--;
                    } else if (isRightKey()) {
                        page++;
                    }
                    if (page < 1) {
                        page = 1;
                    } else if (page > pageCount) {
                        page = pageCount;
                    }
                    if (GameCanvas.lastKey != -21 && GameCanvas.lastKey != -22) {
                        break;
                    }
                    setPendingState(2, true);
                    break;
                case 14:
                    GameController.menu.drawTiledBackground();
                    GameController.menu.drawSettings();
                    if (isLeftKey()) {
                        // Left and right step the volume between 0 and 5 and apply it at once; the
                        // level is saved only when leaving with -21 or -22.
                        if (--volumeLevel < 0) {
                            volumeLevel = 0;
                        }
                        applyVolume();
                    } else if (isRightKey()) {
                        if (++volumeLevel > 5) {
                            volumeLevel = 5;
                        }
                        applyVolume();
                    }
                    if (GameCanvas.lastKey != -21 && GameCanvas.lastKey != -22) {
                        break;
                    }
                    setPendingState(2, true);
                    saveVolume();
                    break;
                case 15:
                    GameController.menu.drawTiledBackground();
                    GameController.menu.drawAchievements();
                    break;
                case 16:
                    // The first 25 splash frames show image "0" on white; the next frames show
                    // image "1" on the colour sampled from it.
                    graphics.setClip(0, 0, 240, 320);
                    if (logoSplash.frameCount < 25) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.drawImage(logoSplash.firstImage, 120, 160, 3);
                    } else {
                        graphics.setColor(logoSplash.backgroundColor);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.drawImage(logoSplash.secondImage, 120, 160, 3);
                    }
                    logoSplash.frameCount++;
                    // The count goes past 50 on the 51st frame. The images are then dropped and
                    // the GC is asked to run before state 5 is queued.
                    if (logoSplash.frameCount > 50) {
                        logoSplash.firstImage = null;
                        logoSplash.secondImage = null;
                        System.gc();
                        setPendingState(5, true);
                    }
                    break;
                default:
                    break;
            }
            // These overlays are drawn after every state, so they appear over the state's own
            // drawing, in this order.
            if (imageCache != null) {
                imageCache.draw();
            }
            loadingScreen.draw();
            MessageBox.paint(graphics);
            if (GameController.menu != null) {
                GameController.menu.handleSelect();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Sets both volume channels to 20 per level; for example, level 3 gives 60 and level 5 gives
     * 100.
     */
    public static void applyVolume() {
        AudioManager.setVolume(volumeLevel * 20, volumeLevel * 20);
        soundOn = volumeLevel > 0;
    }

    /**
     * True for code -5 or the numeric key '5' (53).
     */
    public static boolean isSelectKey() {
        switch (GameCanvas.lastKey) {
            case -5:
            case 53:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for code -3 or the numeric key '4' (52).
     */
    public static boolean isLeftKey() {
        switch (GameCanvas.lastKey) {
            case -3:
            case 52:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for code -4 or the numeric key '6' (54).
     */
    public static boolean isRightKey() {
        switch (GameCanvas.lastKey) {
            case -4:
            case 54:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for code -2 or the numeric key '8' (56), the same pair the main menu uses to move down.
     */
    public static boolean isDownKey() {
        switch (GameCanvas.lastKey) {
            case -2:
            case 56:
                return true;
            default:
                return false;
        }
    }

    /**
     * True for code -1 or the numeric key '2' (50), the same pair the main menu uses to move up.
     */
    public static boolean isUpKey() {
        switch (GameCanvas.lastKey) {
            case -1:
            case 50:
                return true;
            default:
                return false;
        }
    }

    // Row of the menu label image for the given menu slot (4-bit packed tables).
    private static int lookupSpriteBits(int index) {
        // Two nibble lookups: the slot picks a 4-bit value from the same constant that menuEntry
        // reads, and that value picks a 4-bit row from the second constant. The slot must be
        // 0..15, because Java masks a long shift count to six bits.
        return (int) (11576590554160L >> (((int) (87169600L >> (index << 2)) & 0xf) << 2) & 0xfL);
    }

    /**
     * Linear scan that returns true on the first match; an empty array gives false.
     */
    public static boolean contains(int[] array, int target) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the text four times in the outline colour, offset one pixel left, right, up and down,
     * then once in the main colour on top. Every draw uses anchor 20 (TOP|LEFT).
     */
    public static void drawOutlinedText(String text, int color, int outline, int x, int y, int anchor) {
        GameCanvas.graphics.setColor(outline);
        GameCanvas.graphics.drawString(text, x - 1, y, 20);
        GameCanvas.graphics.drawString(text, x + 1, y, 20);
        GameCanvas.graphics.drawString(text, x, y - 1, 20);
        GameCanvas.graphics.drawString(text, x, y + 1, 20);
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, x, y, 20);
    }

    /**
     * Same one-pixel outline as drawOutlinedText, but drawn with the bitmap font; the given anchor
     * is passed to every draw.
     */
    public static void drawOutlinedFontText(String text, int color, int outline, int x, int y, int anchor) {
        GameCanvas.graphics.setColor(outline);
        TextBox.drawFontString(text, x - 1, y, anchor, true);
        TextBox.drawFontString(text, x + 1, y, anchor, true);
        TextBox.drawFontString(text, x, y - 1, anchor, true);
        TextBox.drawFontString(text, x, y + 1, anchor, true);
        GameCanvas.graphics.setColor(color);
        TextBox.drawFontString(text, x, y, anchor, true);
    }

    // Menu entry stored at the given menu slot (4-bit packed table).
    private static int menuEntry(int index) {
        // Reads the 4-bit field for the slot, so the result is always between 0 and 15; for
        // example, slot 2 reads bits 8 to 11.
        return (int) (87169600L >> (index << 2) & 0xfL);
    }

    /**
     * Draws the five visible menu rows starting at slot selectedY, spacing them by the row tile's
     * height plus 5 pixels from y 150. It also advances the intro animation or draws the scroll
     * arrows.
     */
    private void drawMenuItems(int startX, int selectedY, int itemCount, boolean isIntro) {
        int height = GameMenuScreen.teachBank.getTileImage(56).getHeight() + 5;
        int n = selectedY;
        int i = 0;
        while (n < selectedY + 5) {
            // During the intro the items slide in alternately from the left and the right.
            int x = isIntro ? n % 2 == 0 ? -60 + introStep * 180 / 6 : 300 - introStep * 180 / 6 : 120;
            // The selected slot uses frame 56 with 100 and the other slots use frame 57 with 75.
            GameMenuScreen.teachBank.getFrameImageAt(n == cursorIndex ? 56 : 57, (byte) -1, n == cursorIndex ? 100 : 75);
            GameMenuScreen.teachBank.drawFrame(x, 150 + (i * height), 3);
            if (n == cursorIndex) {
                GameMenuScreen.teachBank.getTileImage(54);
                // The label is a 13-pixel strip of the label image, starting at row
                // lookupSpriteBits(n) * 13, from tile 54 when selected and tile 55 otherwise.
                ImageUtils.drawAligned(GameMenuScreen.teachBank.image, x, 150 + (i * height), 0, lookupSpriteBits(n) * 13, GameMenuScreen.teachBank.image.getWidth(), 13, 3);
                if (cursorMoved) {
                    GameMenuScreen.teachBank.getFrameImage(56, (byte) 1);
                    GameMenuScreen.teachBank.drawFrame(x, 150 + (i * height), 3);
                }
            } else {
                GameMenuScreen.teachBank.getTileImage(55);
                ImageUtils.drawAligned(GameMenuScreen.teachBank.image, x, 150 + (i * height), 0, lookupSpriteBits(n) * 13, GameMenuScreen.teachBank.image.getWidth(), 13, 3);
            }
            n++;
            i++;
        }
        cursorMoved = false;
        // introStep runs from 0 to 6, so the intro lasts seven frames before normal input starts.
        if (isIntro) {
            introStep++;
            if (introStep > 6) {
                introMode = false;
            }
            return;
        }
        frameCounter++;
        // The arrows sit above the first row at y 132 and 18 pixels below the top of the fifth
        // row; frameCounter drives their animation.
        GameMenuScreen.drawUpArrow(120, 132, frameCounter);
        GameMenuScreen.drawDownArrow(120, 150 + (height * 5) - height + 18, frameCounter);
    }

    /**
     * Writes every saved field into its slot and then saves the record once. Slot 1 is marked with
     * 1 so that firstRun reads false after a reload.
     */
    public static void saveAllData() {
        GameCanvas.writeSaveValue(1, 1, 0);
        GameCanvas.writeSaveValue(GameController.defaultBombRange, 2482, 0);
        GameCanvas.writeSaveValue(GameController.defaultMaxBombs, 2514, 0);
        GameCanvas.writeSaveValue(GameController.defaultLives, 2418, 0);
        GameCanvas.writeSaveValue(GameController.defaultSpeedIndex, 2450, 0);
        for (int i = 0; i < 26; i++) {
            GameCanvas.writeSaveValue(GameController.achievementState[i], 2001, i);
        }
        // totalScore is rebuilt while saving as the sum of the 30 bestScores entries.
        GameController.totalScore = 0;
        for (int i = 0; i < 30; i++) {
            GameCanvas.writeSaveValue(GameController.bestScores[i], 82, i);
            GameCanvas.writeSaveValue(GameController.attempts[i], 1042, i);
            GameController.totalScore += GameController.bestScores[i];
        }
        GameCanvas.writeSaveValue(GameMenuScreen.difficultyLevel, 49, 0);
        GameCanvas.writeSaveValue(tutorialStep, 65, 0);
        for (int i = 0; i < 3; i++) {
            GameCanvas.writeSaveValue(gameState.skillUnlocked[i] ? 1 : 0, 2609, i);
        }
        GameCanvas.writeSaveValue(GameMenuScreen.killCount, 2660, 0);
        GameCanvas.writeSaveValue(GameMenuScreen.maxSimulKills, 2721, 0);
        GameCanvas.writeSaveValue(shopUnlocked ? 1 : 0, 2769, 0);
        GameCanvas.writeSaveValue(GameMenuScreen.maxCombo, 2738, 0);
        GameCanvas.writeSaveValue(GameController.score, 2852, 0);
        GameCanvas.writeSaveValue(GameController.mineCount, 2788, 0);
        for (int i = 0; i < 7; i++) {
            GameCanvas.writeSaveValue(ScriptHandler.tipSeen[i], 2913, i);
        }
        for (int i = 0; i < 6; i++) {
            GameCanvas.writeSaveValue(ScriptHandler.terrainSeen[i], 3025, i);
        }
        GameCanvas.writeSaveValue(ScriptHandler.lastTip, 3121, 0);
        GameCanvas.saveRecord();
    }

    /**
     * Saves only the default stats, achievements, score and mine count. It leaves per-level
     * scores, tips and flags untouched and does not rebuild totalScore.
     */
    public static void saveProgress() {
        GameCanvas.writeSaveValue(GameController.defaultBombRange, 2482, 0);
        GameCanvas.writeSaveValue(GameController.defaultMaxBombs, 2514, 0);
        GameCanvas.writeSaveValue(GameController.defaultLives, 2418, 0);
        GameCanvas.writeSaveValue(GameController.defaultSpeedIndex, 2450, 0);
        for (int i = 0; i < 26; i++) {
            GameCanvas.writeSaveValue(GameController.achievementState[i], 2001, i);
        }
        GameCanvas.writeSaveValue(GameController.score, 2852, 0);
        GameCanvas.writeSaveValue(GameController.mineCount, 2788, 0);
        GameCanvas.saveRecord();
    }

    /**
     * Reloads the record and copies every saved slot into the game fields; this is the reverse of
     * saveAllData, plus the two flags that saveFlags writes.
     */
    public static void loadAllData() {
        GameCanvas.loadRecord();
        // For these four defaults, only a stored value above 0 replaces the current one. A slot
        // holding 0 keeps the value already in the field.
        GameController.defaultBombRange = GameCanvas.readSaveValue(2482, 0) <= 0 ? GameController.defaultBombRange : GameCanvas.readSaveValue(2482, 0);
        GameController.defaultMaxBombs = GameCanvas.readSaveValue(2514, 0) > 0 ? GameCanvas.readSaveValue(2514, 0) : GameController.defaultMaxBombs;
        GameController.defaultLives = GameCanvas.readSaveValue(2418, 0) > 0 ? GameCanvas.readSaveValue(2418, 0) : GameController.defaultLives;
        GameController.defaultSpeedIndex = GameCanvas.readSaveValue(2450, 0) > 0 ? GameCanvas.readSaveValue(2450, 0) : GameController.defaultSpeedIndex;
        for (int i = 0; i < 26; i++) {
            GameController.achievementState[i] = GameCanvas.readSaveValue(2001, i);
        }
        // totalScore is rebuilt from the loaded bestScores rather than read from a slot.
        GameController.totalScore = 0;
        for (int i = 0; i < 30; i++) {
            GameController.bestScores[i] = GameCanvas.readSaveValue(82, i);
            GameController.attempts[i] = GameCanvas.readSaveValue(1042, i);
            GameController.totalScore += GameController.bestScores[i];
        }
        GameMenuScreen.difficultyLevel = GameCanvas.readSaveValue(49, 0);
        tutorialStep = GameCanvas.readSaveValue(65, 0);
        for (int i = 0; i < 3; i++) {
            gameState.skillUnlocked[i] = GameCanvas.readSaveValue(2609, i) == 1;
        }
        System.out.println(new StringBuffer().append(" \u52a0\u8f7d\u6e38\u620f ").append(gameState.skillUnlocked[0]).toString());
        GameMenuScreen.killCount = GameCanvas.readSaveValue(2660, 0);
        GameMenuScreen.maxSimulKills = GameCanvas.readSaveValue(2721, 0);
        GameMenuScreen.maxCombo = GameCanvas.readSaveValue(2738, 0);
        shopUnlocked = GameCanvas.readSaveValue(2769, 0) == 1;
        // These two flags are read as true only when their slot holds exactly 1; saveFlags writes
        // them.
        GameController.noCooldown = GameCanvas.readSaveValue(33, 0) == 1;
        GameController.hardMode = GameCanvas.readSaveValue(17, 0) == 1;
        GameController.score = GameCanvas.readSaveValue(2852, 0);
        GameController.mineCount = GameCanvas.readSaveValue(2788, 0);
        for (int i = 0; i < 7; i++) {
            ScriptHandler.tipSeen[i] = GameCanvas.readSaveValue(2913, i);
        }
        for (int i = 0; i < 6; i++) {
            ScriptHandler.terrainSeen[i] = GameCanvas.readSaveValue(3025, i);
        }
        ScriptHandler.lastTip = GameCanvas.readSaveValue(3121, 0);
    }

    /**
     * Writes noCooldown and hardMode as 1 or 0 into slots 33 and 17, then saves the record.
     */
    public static void saveFlags() {
        GameCanvas.writeSaveValue(GameController.noCooldown ? 1 : 0, 33, 0);
        GameCanvas.writeSaveValue(GameController.hardMode ? 1 : 0, 17, 0);
        GameCanvas.saveRecord();
    }

    /**
     * Stores volumeLevel in slot 3137 and saves the record; any exception is swallowed, so the
     * volume may not persist.
     */
    public static void saveVolume() {
        try {
            GameCanvas.writeSaveValue(volumeLevel, 3137, 0);
            GameCanvas.saveRecord();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reloads the record before reading slot 3137, so it returns the last saved level.
     */
    public static int loadVolume() {
        GameCanvas.loadRecord();
        return GameCanvas.readSaveValue(3137, 0);
    }

    /**
     * Makes the canvas active again and queues the main menu with entry work enabled.
     */
    public final void reset() {
        GameCanvas.setActive(true);
        setPendingState(2, true);
    }

    /**
     * Applies a result for the given flag. Flags 0 to 3 return to the game state 6 without
     * rerunning its entry work, and every flag ends by setting the canvas active.
     */
    public final void setActive(boolean enable, int flag) {
        switch (flag) {
            case 0:
                if (enable) {
                    ScriptHandler.showTextBox("\u611f\u8c22\u60a8\u6fc0\u6d3b\u6e38\u620f\uff0c\u60a8\u5df2\u5f97\u5230\u661f\u4e4b\u788e\u7247\u00d7500\uff0c\u8bf7\u5c3d\u60c5\u4eab\u53d7\u6e38\u620f\u5427\uff01", -1);
                    GameController.score += 500;
                    GameController.hardMode = true;
                    // The difficulty moves up only while the player is on the newest level, it is
                    // below 29 and the controller state is 1. This keeps it at most 29, the last
                    // index of the 30-entry level arrays.
                    if (GameMenuScreen.difficultyLevel == GameController.level && GameMenuScreen.difficultyLevel < 29 && GameController.state == 1) {
                        GameMenuScreen.difficultyLevel++;
                        GameMenuScreen.startFlash();
                    }
                    saveAllData();
                    saveFlags();
                    if (GameController.state == 1) {
                        ScriptHandler.runScript("ThankForbuy()");
                        GameScreen.gameState.requestState(1);
                    } else {
                        GameScreen.gameState.requestState(8);
                    }
                } else {
                    // When enable is false, the controller still goes to state 8. The newest level
                    // is recorded with GameMenuScreen.score as its best score and 3 attempts, but
                    // only when the difficulty advances.
                    GameScreen.gameState.requestState(8);
                    if (GameMenuScreen.difficultyLevel == GameController.level && GameMenuScreen.difficultyLevel < 29 && GameController.state == 1) {
                        GameMenuScreen.difficultyLevel++;
                        GameMenuScreen.startFlash();
                        GameController.bestScores[GameController.level] = GameMenuScreen.score;
                        GameController.attempts[GameController.level] = 3;
                        saveAllData();
                    }
                }
                // applied is false, so the next commit makes state 6 current without unloading
                // bins[35] or calling requestState(0), and the request made above stands.
                setPendingState(6, false);
                break;
            case 1:
                if (enable) {
                    GameController.noCooldown = true;
                    saveFlags();
                    ScriptHandler.showTextBox("\u8d2d\u4e70\u6210\u529f!\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01\uff01", -1);
                }
                setPendingState(6, false);
                break;
            case 2:
                if (enable) {
                    GameController.score += 50000;
                    saveProgress();
                    ScriptHandler.showTextBox("\u661f\u4e4b\u788e\u7247\u8d2d\u4e70\u6210\u529f\uff01\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01", -1);
                }
                setPendingState(6, false);
                break;
            case 3:
                // Flag 3 revives the player whatever enable is, then returns to the game and sets
                // the audio state to 0.
                GameController.cursor.revive();
                setPendingState(6, false);
                AudioManager.setState(0);
                break;
            default:
                break;
        }
        GameCanvas.setActive(true);
    }

    /**
     * Returns the committed state; a state still waiting in the queue is not reported.
     */
    public final int getState() {
        return currentState;
    }
}
