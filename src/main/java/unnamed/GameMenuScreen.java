/*
 * Draws and drives the menu-side screens on a 240×320 canvas: the purchase prompt, loading screen,
 * pause menu, item shop, mission briefing, achievements, results, world and level select, help,
 * about, settings and the in-play status bar. The draw methods paint from shared image banks,
 * advance their own tick counters on every call, then read GameCanvas.lastKey to move cursors,
 * start slide animations or ask mainGame to switch state through requestState. Image banks, kill
 * and combo counters, the highest unlocked level and the flash effect are static, so all instances
 * and other classes share them. initMissions must run before drawMissions, updateMissions or
 * progressMission, which read the arrays it allocates, and loadAssets must run before
 * paintAchievementPanel.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Implements BinProvider and passes itself to the TileCache objects it builds; getBin answers
 * image lookups by id.
 */
public final class GameMenuScreen implements BinProvider {
    /**
     * Shared banks, created by the first constructor call and reused by every later instance and
     * by the static draw helpers.
     */
    public static TileCache uiData = null;
    public static BinData uiPicBank = null;
    public static BinData uiPicBank1 = null;
    /**
     * Also supplies the unlock flash frames, the loading picture and the hurt blink drawn on the
     * status bar.
     */
    public static BinData teachBank;
    private GameController mainGame;

    // ── Purchase / tip screen ──────────────────────────────────────────────
    private String tipText =
            "\u4e3a\u4e86\u62ef\u6551\u661f\u4e4b\u7cbe\u7075\uff0c\u9700\u8981\u60a8\u4f38\u51fa\u63f4" +
            "\u624b\uff0c\u8d2d\u4e70\u6b63\u7248\uff0c\u53ea\u97004\u5143\uff0c\u5e76\u6709\u60ca\u559c\u5927" +
            "\u793c\u8d60\u9001\u3002\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u90011" +
            "\u6761\u77ed\u4fe1\uff0c4\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09";
    private int boxWidth;            // popup box width (px)
    private int boxHeight;           // popup box height (px)
    private int lineHeight;          // characters per text line

    // ── Animations ────────────────────────────────────────────────────────
    private static int frameCounter = 0;

    // ── Menu system ───────────────────────────────────────────────────────
    public int tipIndex = 0;
    private String[] menuLabels = { "\u7ee7\u7eed\u6e38\u620f", "\u672c\u5173\u4efb\u52a1", "\u6210\u5c31\u4e00\u89c8", "QQ\u793e\u533a", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u672c\u5173" };
    private long packedDigits = 0x654210L; // menu label index per menu slot, one 4-bit value each
    /**
     * menuCursor is a pause-menu slot from 0 to 5; menuScroll is the first of the three visible
     * slots.
     */
    private int menuCursor;
    private int menuScroll;
    private int animTick = 0;
    /**
     * Latches set by handleSelect and handleCancel; this class sets them but does not clear them.
     */
    public boolean actionLocked = false;
    public boolean confirmLocked = false;

    // ── Missions ──────────────────────────────────────────────────────────
    public boolean[] missionDone = { false, false, false };
    /**
     * Four-step bob cycle indexed with a non-negative tick modulo 4, used by arrows, pointers and
     * the praise text.
     */
    public static int[] wobbleOffsets = { -1, 0, 1, 0 };
    private int blinkTick = 0;
    /**
     * Shop icon tile per item index; the first two items are drawn with their own artwork, hence
     * -1.
     */
    private int[] iconIds = { -1, -1, 146, 147, 149, 148, 158, 156, 144 };
    /**
     * True while the mission briefing waits for a confirm key before the level clock starts.
     */
    public boolean awaitingStart = false;
    /**
     * True once difficultyLevel exceeds 1; gates the two challenge missions, the results tally and
     * the star count.
     */
    public static boolean hasProgress = false;
    /**
     * Slot 0 is the main mission, slots 1 and 2 are challenges; all three arrays are allocated by
     * initMissions.
     */
    public int[] missionTypes;
    public int[] missionTargets;
    public int[] missionProgress;
    private String[] missionTexts;
    /**
     * firstFrame holds the challenge text still during the first scroll pass; line1Rows and
     * line2Rows are row estimates used for its spacing and wrap length.
     */
    private boolean firstFrame = true;
    private int line1Rows;
    private int line2Rows;
    /**
     * Shared by the mission text scroller and the shop's blink phase, so each screen resets it on
     * entry.
     */
    private static int textScroll = 0;

    // ── Combat statistics ─────────────────────────────────────────────────
    public static int killCount = 0;
    public static int maxSimulKills = 0;
    private static int simulKills = 0;
    private int starTotal = 0;
    public static int maxCombo = 0;
    public static int levelMaxCombo = 0;
    public static int score = 0;
    /**
     * Ticks since the current combo window opened, counted up to 5 by updateCombo.
     */
    private static int comboTimer = 0;
    public boolean showingPraise = false;
    private int praiseTick = 0;
    /**
     * Index of the praise word, 0 to 3, derived from simultaneous kills.
     */
    private int praiseLevel = 0;

    // ── List screens ──────────────────────────────────────────────────────
    private String[] descLines;
    private int descScroll = 0;
    /**
     * selectedIndex is the chosen list entry; scrollOffset is the first of the three visible rows.
     */
    private int selectedIndex;
    private int scrollOffset;
    /**
     * Results reveal stage (0 to 4) and the tick within it, both advanced by drawResult.
     */
    public int slideState = 0;
    public int slideTick = 0;

    // ── World / level select ──────────────────────────────────────────────
    private static String[] worldNames = { "\u6b4c\u8bed\u68ee\u6797", "\u94c4\u91d1\u77ff\u6d1e", "\u707c\u708e\u6c99\u6f20",
            "\u6c34\u6676\u96ea\u539f", "\u673a\u68b0\u5de5\u5382" };
    /**
     * Current world page, 0 to 4, used as the first level index times 6.
     */
    public int pageIndex = 0;
    /**
     * Shared by the world description ticker and the level grid slide-in, which reads it as a
     * frame count.
     */
    private int scrollX = 0;
    private boolean slideDone = false;
    private boolean swipeLeft = false;
    private boolean swipeRight = false;
    private int slideOffset = 0;
    private boolean canNavigate = false;
    private boolean introPlaying = true;
    public boolean worldChosen = false;
    /**
     * Level slot 0 to 5 within the chosen world.
     */
    public int levelCursor = 0;
    /**
     * Highest unlocked level index: a level is playable when its index is at most this value.
     */
    public static int difficultyLevel = 0;
    /**
     * flashing and flashTimer drive the unlock flash drawn by drawFlashEffect.
     */
    public static boolean flashing = false;
    public static int flashTimer = 0;
    public static boolean effectActive = false;
    public static int effectId = 0;
    private static int reserved = 0;
    private static boolean unusedFlag = false;

    private Image cornerImage;
    private Image topEdgeImage;
    private Image sideEdgeImage;
    /**
     * Seconds left on the level clock, recomputed by drawStatusBar and read by the time-limit
     * mission.
     */
    public int remainingSeconds;
    /**
     * Last drawn clock values, reused while the game is not in state 1.
     */
    public int lastMinutes;
    private int lastSeconds;
    private static Animation achievementAnim;
    private BinData cjImageBank;
    private static TileCache cjDataStore = null;
    /**
     * When set, the final results stage applies mainGame's pending state instead of taking input.
     */
    public boolean returnRequested = false;
    /**
     * Diagonal scroll offsets and pacing counter for drawTiledBackground.
     */
    private int tileOffsetX = 0;
    private int tileOffsetY = 0;
    private int tileTick = 0;

    // ── Init ──────────────────────────────────────────────────────────────
    public GameMenuScreen(GameController g) {
        if (uiPicBank == null) {
            uiPicBank = BinData.load("uipic", -1);
            uiPicBank1 = BinData.load("uipic1", -1);
        }
        if (uiData == null)
            uiData = new TileCache(this, "uidata", 40);
        if (teachBank == null)
            teachBank = BinData.load("teach", -1);
        mainGame = g;
    }

    /**
     * Image id 31 is served from the local uiPicBank; every other id is forwarded to
     * GameController.cursor.
     */
    public final BinData getBin(int panelId, int imageId) {
        if (imageId != 31) {
            return GameController.cursor.getBin(panelId, imageId);
        }
        return uiPicBank;
    }

    /**
     * Sizes the purchase popup from tipText: lines is the ceiling of length/18, each line takes 16
     * px plus 24 px padding. For an 80-char text, 80/18 is 4 remainder 8, so 5 lines and boxHeight
     * 104; drawPurchasePrompt then places the box at y 320 - 104 - 30 = 186. Must run before
     * drawPurchasePrompt, which reads boxWidth and boxHeight.
     */
    public final void initLayout() {
        lineHeight = 18;
        int lines = tipText.length() / lineHeight + ((tipText.length() % lineHeight == 0) ? 0 : 1);
        // The tip background is loaded once into a static shared with ScriptHandler; a failed load
        // is swallowed and leaves it null.
        if (ScriptHandler.tipBackground == null)
            try {
                ScriptHandler.tipBackground = Image.createImage("/tip.png");
            } catch (Exception e) {
            }
        boxWidth = 240;
        boxHeight = lines * 16 + 24;
    }

    public final void drawPurchasePrompt() {
        GameCanvas.fillScreen(0);
        // While a message box is up the prompt is not drawn; the select key closes it, running the
        // ThankForbuy() script first when the prompt was opened from state 1.
        if (MessageBox.isVisible()) {
            if (GameScreen.isSelectKey()) {
                if (mainGame.prevState == 1) {
                    ScriptHandler.runScript("ThankForbuy()");
                    mainGame.requestState(1);
                    return;
                }
                mainGame.requestState(mainGame.prevState);
            }
            return;
        }
        MessageBox.drawFrame(GameCanvas.graphics, ScriptHandler.tipBackground, 16772312, 100, 0, 320 - boxHeight - 30, boxWidth, boxHeight);
        GameCanvas.graphics.setColor(0);
        ScriptHandler.drawTextBlock(GameCanvas.graphics, tipText, 14, 320 - boxHeight - 30 + 14, lineHeight, 6946816);
        drawConfirmButton();
        drawBackButton();
        // Key -21 grants 500 score and sets hardMode; if the player came from state 1 while on the
        // highest unlocked level below 29, the next level unlocks with startFlash. Example: level
        // 4 with difficultyLevel 4 gives difficultyLevel 5 and the new slot flashes in
        // drawLevelGrid. Data and flags are saved either way.
        if (GameCanvas.lastKey == -21) {
            ScriptHandler.showTextBox("\u611f\u8c22\u60a8\u6fc0\u6d3b\u6e38\u620f\uff0c\u60a8\u5df2\u5f97\u5230\u661f\u4e4b\u788e\u7247\u00d7500\uff0c\u8bf7\u5c3d\u60c5\u4eab\u53d7\u6e38\u620f\u5427\uff01" // activation success
                    , -1);
            GameController.score += 500;
            GameController.hardMode = true;
            if (difficultyLevel == GameController.level && difficultyLevel < 29 && mainGame.prevState == 1) {
                difficultyLevel++;
                startFlash();
            }
            GameScreen.saveAllData();
            GameScreen.saveFlags();
        }
        // Key -22 leaves to state 8; under the same condition it also unlocks the next level,
        // stores the current score as that level's best and sets its attempts to 3, which
        // drawLevelGrid shows as three filled stars.
        if (GameCanvas.lastKey == -22) {
            mainGame.requestState(8);
            if (difficultyLevel == GameController.level && difficultyLevel < 29 && mainGame.prevState == 1) {
                difficultyLevel++;
                startFlash();
                GameController.bestScores[GameController.level] = score;
                GameController.attempts[GameController.level] = 3;
                GameScreen.saveAllData();
            }
        }
    }

    /**
     * Plays the loading animation from uiData tiles 33 upward, one per call. frameCounter is
     * static, so the sequence resumes where it stopped across instances; after 52 calls it resets
     * and requests state 1.
     */
    public final void drawLoading() {
        GameCanvas.fillScreen(11704446);
        uiData.getTile(33 + frameCounter);
        uiData.draw(0, 0, 0);
        if (++frameCounter >= 52) {
            frameCounter = 0;
            mainGame.requestState(1);
        }
        // lineCount is length/200/14 + 1, which is 1 for any tip under 2800 chars, so the tip text
        // then starts at y 148.
        int lineCount = GameScreen.loadingTips.getLine(tipIndex).length() / 200 / 14 + 1;
        teachBank.getTileImage(47);
        GameCanvas.graphics.drawImage(teachBank.image, 120, 160, 3);
        ScriptHandler.drawTextLines(GameCanvas.graphics, GameScreen.loadingTips.getLine(tipIndex), 120, 148 - lineCount / 2 * 24, 14, 16447926, 149513);
    }

    /**
     * Uses the same +33 tile offset as drawLoading, so drawBackdrop(n) shows loading frame n.
     */
    public static void drawBackdrop(int tileIdx) {
        GameCanvas.fillScreen(11704446);
        uiData.getTile(tileIdx + 33);
        uiData.draw(0, 0, 0);
    }

    /**
     * Reads 4-bit field idx of packedDigits. With 0x654210, idx 0 to 5 give 0, 1, 2, 4, 5, 6, so
     * the six menu slots skip label 3 and slot 3 shows label 4.
     */
    private int getNibble(int idx) {
        return (int) (packedDigits >> (idx << 2) & 0xFL);
    }

    /**
     * Calls AudioManager.show(0) once in screen states 0, 3 or 13, or in screen state 6 with game
     * state 8. Zero speed or game state 6 return before the latch, so those calls do not consume
     * it; otherwise actionLocked is set and later calls do nothing until it is cleared.
     */
    public final void handleSelect() {
        if (GameCanvas.speed == 0)
            return;
        if (GameController.state == 6)
            return;
        if (actionLocked)
            return;
        actionLocked = true;
        switch (GameScreen.currentState) {
            case 0:
            case 3:
            case 13:
                AudioManager.show(0);
                break;
            case 6:
                switch (GameController.state) {
                    case 8:
                        AudioManager.show(0);
                        break;
                }
                break;
        }
    }

    /**
     * Same latch pattern with confirmLocked, without any state filter.
     */
    public final void handleCancel() {
        if (confirmLocked)
            return;
        confirmLocked = true;
        AudioManager.show(0);
    }

    /**
     * Puts the pause menu on its first slot and restarts the shared textScroll and firstFrame used
     * by the mission text scroller.
     */
    public final void resetState() {
        menuCursor = 0;
        menuScroll = 0;
        textScroll = 20;
        textScroll = 0;
        firstFrame = true;
    }

    public final void drawPauseMenu() {
        // Kept within 16 bits so tick % 4 in the arrow helpers stays a valid, non-negative index.
        animTick++;
        animTick = animTick & 0xffff;
        GameCanvas.graphics.setColor(16772569);                     // menu panel background fill
        GameCanvas.graphics.fillRect(32, 44, 176, 236);
        drawFrame(32, 44, 176, 240);
        GameCanvas.graphics.setColor(16037632);
        uiPicBank1.getTileImage(75);
        uiPicBank1.drawFrameAt(69, 51, 24, 0);
        uiPicBank1.drawFrameAt(69, 51, 20, 2);
        uiPicBank1.getTileImage(79);
        uiPicBank1.drawFrameAt(40, 81, 20, 0);
        uiPicBank1.drawFrameAt(98, 81, 24, 2);
        uiPicBank1.getTileImage(76);
        uiPicBank1.drawFrameAt(69, 111, 24, 0);
        uiPicBank1.drawFrameAt(69, 111, 20, 2);
        Player2.uiAnimB.draw(69, 114, 20, 0, -1);
        GameCanvas.graphics.setColor(11781379);
        GameCanvas.graphics.fillRect(102, 54, 40, 80);
        GameCanvas.graphics.setColor(16644466);
        GameCanvas.graphics.drawRect(101, 53, 42, 82);
        GameCanvas.graphics.setColor(5867264);
        GameCanvas.graphics.drawRect(100, 52, 44, 84);
        // Stat column: row 0 lives, 1 maxBombs, 2 baseRange, 3 speedIndex; row 3 sits 2 px lower,
        // and a two-digit value moves 4 px left to stay centred, e.g. 12 lives draws at x 124.
        for (int row = 0; row < 4; row++) {
            uiPicBank1.getTileImage(row + 92);
            uiPicBank1.drawFrameAt(113, 54 + row * 19 + 9 + (row == 3 ? 2 : 0), 3, 0);
            int value = row == 0 ? GameController.lives : row == 1 ? GameController.maxBombs : row == 2 ? GridUnit.baseRange : GameController.speedIndex;
            drawScoreDigits(uiPicBank1.getTileImage(96), 128 + (value > 9 ? -4 : 0), 54 + row * 19 + 9 + (row == 3 ? 2 : 0) - 6, value, 3, 10, 13, 0);
        }
        uiPicBank1.getTileImage(0);
        uiPicBank1.drawFrameAt(149, 64, 20, 0);
        uiPicBank1.drawFrameAt(173, 64, 20, 2);
        uiPicBank1.drawFrameAt(149, 101, 20, 0);
        uiPicBank1.drawFrameAt(173, 101, 20, 2);
        // Kick and mine icons pass -1 to getFrameImage when owned and 100 otherwise, selecting the
        // owned or not-owned rendering.
        byte brightness;
        if (Player2.canKick) {
            brightness = -1;
        } else {
            brightness = 100;
        }
        uiPicBank1.getFrameImage(110, brightness);
        uiPicBank1.drawFrame(173, 77, 3);
        byte brightness1;
        if (GameController.mineCount > 0) {
            brightness1 = -1;
        } else {
            brightness1 = 100;
        }
        uiPicBank1.getFrameImage(50, brightness1);
        uiPicBank1.drawFrame(173, 114, 3);
        // Three visible rows starting at menuScroll; the row equal to menuCursor gets the
        // highlight colour, and its label comes through getNibble.
        for (int row = 0; row < 3; row++) {
            GameCanvas.graphics.setColor(menuScroll + row == menuCursor ? 12665914 : 16037632);
            GameCanvas.graphics.fillRect(42, 154 + row * 30, 156, 29);
            GameScreen.drawOutlinedFontText(menuLabels[getNibble(menuScroll + row)], 16777215, 8263936, 120, 169 - GameCanvas.fontHeight / 2 + row * 30, 17);
        }
        drawUpArrow(120, 149, animTick);
        drawDownArrow(120, 249, animTick);
        uiPicBank1.getTileImage(4);
        // Centres the title plate (tile 4) across the 176-px panel; ribbon, caps and title text
        // are then placed relative to titleX, a layout the other panels repeat.
        int titleX = 32 + (176 - uiPicBank1.getWidth(uiPicBank1.getCurrentIndex())) / 2;
        uiPicBank1.drawFrame(titleX, 25, 20);
        uiPicBank1.getTileImage(81);
        uiPicBank1.drawFrame(titleX + 18, 32, 20);
        uiPicBank1.drawFrameAt(titleX + 18 + 80, 32, 24, 2);
        uiPicBank1.getTileImage(82);
        for (int x = titleX + 18 + 15; x < titleX + 18 + 15 + 50; x += 18) {
            uiPicBank1.drawFrame(x, 32, 20);
        }
        uiPicBank1.getTileImage(80);
        uiPicBank1.drawFrame(titleX + 18 + 2 + 5, 34, 20);
        GameScreen.drawOutlinedFontText("\u83dc\u5355", 16777215, 0, titleX + 18 + 46, 33, 17);
        uiPicBank1.getTileImage(70);
        uiPicBank1.drawFrame(titleX - 15, 25, 20);
        uiPicBank1.drawFrameAt(titleX - 15 + 3 + uiPicBank1.getWidth(4), 25, 20, 2);
        drawNavButton(true, 41, 260);
        drawNavButton(false, 171, 260);
        // Input is ignored while a script overlay is up. While a message box is up, only the
        // confirmation from label 6 is handled: dismissal goes to state 8 and ends the script,
        // cancel just clears the flags.
        if (ScriptHandler.overlayActive) {
            return;
        }
        if (MessageBox.isVisible()) {
            if (MessageBox.isDismissed()) {
                mainGame.requestState(8);
                ScriptHandler.endScript();
                MessageBox.clearFlags();
            }
            if (MessageBox.isCancelled()) {
                MessageBox.clearFlags();
            }
            return;
        }
        // -22 resumes play in state 1. Select or -21 dispatch on the label index, not the slot:
        // slot 3 gives nibble 4 and state 5. Label 6 opens a confirmation instead of leaving at
        // once.
        if (-22 == GameCanvas.lastKey) {
            mainGame.requestState(1);
        }
        if (GameScreen.isSelectKey() || -21 == GameCanvas.lastKey) {
            switch (getNibble(menuCursor)) {
                case 0:
                    mainGame.requestState(1);
                    break;
                case 1:
                    mainGame.requestState(17);
                    break;
                case 2:
                    mainGame.requestState(6);
                    break;
                case 3:
                    AudioManager.openCommunity();
                    break;
                case 4:
                    mainGame.requestState(5);
                    break;
                case 5:
                    mainGame.requestState(4);
                    break;
                case 6:
                    ScriptHandler.showConfirm("\u653e\u5f03\u5f53\u524d\u5173\u5361\uff1f"); // surrender level
                    break;
            }
        }
        // Cursor moves keep a three-row window, menuScroll ≤ menuCursor ≤ menuScroll + 2. From
        // cursor 2 and scroll 0, Down gives cursor 3 and scroll 1.
        if (GameScreen.isUpKey()) {
            menuCursor--;
            if (menuScroll > menuCursor)
                menuScroll = menuCursor;
        }
        if (GameScreen.isDownKey()) {
            menuCursor++;
            if (menuScroll + 2 < menuCursor)
                menuScroll = menuCursor - 2;
        }
        // Wrap-around: past the top jumps to slot 5 with scroll 3, past the bottom to slot 0 with
        // scroll 0.
        if (menuCursor < 0) {
            menuCursor = 5;
            menuScroll = menuCursor - 2;
        }
        if (menuCursor > 5) {
            menuCursor = 0;
            menuScroll = menuCursor;
        }
    }

    /**
     * Bobs the arrow by wobbleOffsets[tick % 4]; tick must be non-negative or the index goes out
     * of range.
     */
    public static void drawUpArrow(int posX, int posY, int tick)
    {
        uiPicBank1.getTileImage(13);
        uiPicBank1.drawFrameAt(posX, posY + wobbleOffsets[tick % 4], 33, 0);
    }

    public static void drawDownArrow(int posX, int posY, int tick)
    {
        uiPicBank1.getTileImage(13);
        // Subtracting the offset makes the down arrow move opposite to the up arrow.
        uiPicBank1.drawFrameAt(posX, posY - wobbleOffsets[tick % 4], 17, 3);
    }

    /**
     * Starts list screens at the top. textScroll 60 also seeds the shop blink phase, textScroll /
     * 2 % 2, which is 0 here so the alternate tiles show first.
     */
    public final void resetSelection() {
        selectedIndex = 0;
        scrollOffset = 0;
        textScroll = 60;
    }

    public final void drawItemShop() {
        GameCanvas.graphics.setColor(16772569);
        GameCanvas.graphics.fillRect(32, 34, 196, 245);
        drawFrame(32, 34, 196, 260);
        GameCanvas.graphics.setColor(16037632);
        GameCanvas.graphics.fillRect(37, 140, 188, 130);
        drawPanelBase(32, 34, 196, 260);
        uiPicBank1.getTileImage(75);
        uiPicBank1.drawFrameAt(73, 41, 24, 0);
        uiPicBank1.drawFrameAt(73, 41, 20, 2);
        uiPicBank1.getTileImage(79);
        uiPicBank1.drawFrameAt(44, 71, 20, 0);
        uiPicBank1.drawFrameAt(102, 71, 24, 2);
        uiPicBank1.getTileImage(76);
        uiPicBank1.drawFrameAt(73, 101, 24, 0);
        uiPicBank1.drawFrameAt(73, 101, 20, 2);
        Player2.uiAnimB.draw(73, 104, 20, 0, -1);
        GameCanvas.graphics.setColor(11781379);
        GameCanvas.graphics.fillRect(111, 44, 40, 80);
        GameCanvas.graphics.setColor(16644466);
        GameCanvas.graphics.drawRect(110, 43, 42, 82);
        GameCanvas.graphics.setColor(5867264);
        GameCanvas.graphics.drawRect(109, 42, 44, 84);
        // Same stat column as the pause menu, shifted for the wider shop panel and 5 px further
        // left.
        for (int row = 0; row < 4; row++) {
            uiPicBank1.getTileImage(row + 92);
            uiPicBank1.drawFrameAt(122, 44 + row * 19 + 9 + (row == 3 ? 2 : 0), 3, 0);
            int value = row == 0 ? GameController.lives : row == 1 ? GameController.maxBombs : row == 2 ? GridUnit.baseRange : GameController.speedIndex;
            drawScoreDigits(uiPicBank1.getTileImage(96), 142 + (value > 9 ? -4 : 0) - 5, 44 + row * 19 + 9 + (row == 3 ? 2 : 0) - 6, value, 3, 10, 13, 0);
        }
        uiPicBank1.getTileImage(0);
        uiPicBank1.drawFrameAt(163, 54, 20, 0);
        uiPicBank1.drawFrameAt(187, 54, 20, 2);
        uiPicBank1.drawFrameAt(163, 91, 20, 0);
        uiPicBank1.drawFrameAt(187, 91, 20, 2);
        byte attr;
        if (Player2.canKick) {
            attr = -1;
        } else {
            attr = 100;
        }
        uiPicBank1.getFrameImage(110, attr);
        uiPicBank1.drawFrame(187, 67, 3);
        byte attr1;
        if (GameController.mineCount > 0) {
            attr1 = -1;
        } else {
            attr1 = 100;
        }
        uiPicBank1.getFrameImage(50, attr1);
        uiPicBank1.drawFrame(187, 104, 3);
        GameCanvas.graphics.setColor(14375425);
        GameCanvas.graphics.fillRect(38, 130, 184, 10);
        GameCanvas.graphics.setColor(16037632);
        GameCanvas.graphics.fillRect(38, 129, 184, 1);
        uiPicBank1.getTileImage(4);
        int titleX = 32 + (196 - uiPicBank1.getWidth(uiPicBank1.getCurrentIndex())) / 2;
        uiPicBank1.drawFrame(titleX, 15, 20);
        uiPicBank1.getTileImage(81);
        uiPicBank1.drawFrame(titleX + 18, 22, 20);
        uiPicBank1.drawFrameAt(titleX + 18 + 80, 22, 24, 2);
        uiPicBank1.getTileImage(82);
        for (int x = titleX + 18 + 15; x < titleX + 18 + 15 + 50; x += 18) {
            uiPicBank1.drawFrame(x, 22, 20);
        }
        uiPicBank1.getTileImage(80);
        uiPicBank1.drawFrame(titleX + 18 + 2, 24, 20);
        GameScreen.drawOutlinedFontText("\u9053\u5177", 16777215, 0, titleX + 18 + 46, 23, 17);
        uiPicBank1.getTileImage(9);
        MessageBox.drawFrame(GameCanvas.graphics, uiPicBank1.image, 16777215, 100, 46, 145, 168, 126);
        uiPicBank1.getTileImage(70);
        uiPicBank1.drawFrame(titleX - 15, 15, 20);
        uiPicBank1.drawFrameAt(titleX - 15 + 3 + uiPicBank1.getWidth(4), 15, 20, 2);
        GameCanvas.graphics.setColor(9397504);
        GameCanvas.graphics.drawRect(51, 149, 158, 68);
        uiPicBank1.getTileImage(67);
        int rowHeight = uiPicBank1.getHeight(67);
        int rowWidth = uiPicBank1.getWidth(67);
        // Three row backgrounds from tile 67 and its second copy; rows whose item index is 0 or 1
        // get the extra tile 69, and the row holding selectedIndex gets the blinking pointer.
        for (int row = 0; row < 3; row++) {
            uiPicBank1.getTileImage(67);
            uiPicBank1.drawFrame(54, 154 + rowHeight * row + row * 3, 20);
            uiPicBank1.drawFrameAt(rowWidth + 54, 154 + rowHeight * row + row * 3, 20, 2);
            if (row + scrollOffset < 2) {
                uiPicBank1.getTileImage(69);
                uiPicBank1.drawFrame(rowWidth + 53, 154 + rowHeight * row + row * 3 + (rowHeight + 2) / 2, 3);
            }
            if (row + scrollOffset == selectedIndex) {
                drawBlinkPointer(54, 154 + rowHeight * row + row * 3 + 8);
            }
        }
        // Thumb position as a percentage of the last scroll offset, itemNames.length - 3; with 9
        // items, offset 3 gives 50. The list needs more than three items or this divides by zero.
        drawScrollBar(54 + (rowWidth << 1) + 5, 154, rowHeight * 3 + 6, scrollOffset * 100 / (GameData.itemNames.length - 3));
        // Items 0 and 1 use fixed artwork that switches to tiles three higher whenever textScroll
        // / 2 is even, so they blink every two calls. Other items show icon, name and price;
        // iconIds must have an entry for every item index.
        for (int row = 0; row < 3; row++) {
            int item = scrollOffset + row;
            if (item < 2) {
                uiPicBank1.getTileImage(136 + item + (textScroll / 2 % 2 == 0 ? 3 : 0));
                uiPicBank1.drawFrame(55, 156 + rowHeight * row + row * 3, 20);
                uiPicBank1.getTileImage(138 + (textScroll / 2 % 2 == 0 ? 3 : 0));
                uiPicBank1.drawFrame(53 + (rowWidth << 1) - 33, 156 + rowHeight * row + row * 3, 20);
            } else {
                if (iconIds[item] >= 0) {
                    uiPicBank1.getTileImage(iconIds[item]);
                    uiPicBank1.drawFrame(55, 154 + rowHeight * row + row * 3 + 1, 20);
                }
                GameScreen.drawOutlinedFontText(GameData.itemNames[item], 16776386, 8594689, 74, 156 + rowHeight * row + row * 3, 20);
                uiPicBank1.getTileImage(7);
                uiPicBank1.drawFrame(53 + (rowWidth << 1) - 35, 154 + rowHeight * row + row * 3 + 3, 24);
                GameScreen.drawOutlinedFontText(GameData.itemPrices[item] + "", 16776386, 8594689, 53 + (rowWidth << 1) - 33, 156 + rowHeight * row + row * 3, 20);
            }
        }
        // Masked to 16 bits; shared with the mission scroller, so switching screens keeps whatever
        // phase it had unless the entry method resets it.
        textScroll = (textScroll + 1) & 0xffff;
        GameCanvas.graphics.setColor(8594689);
        GameCanvas.graphics.fillRect(51, 224, 157, 39);
        GameCanvas.graphics.setColor(9397504);
        GameCanvas.graphics.drawRect(51, 224, 157, 39);
        drawDescription(54, 227, 161, 36);
        uiPicBank1.getTileImage(8);
        uiPicBank1.drawFrame(130, 292, 33);
        uiPicBank1.getTileImage(7);
        uiPicBank1.drawFrame(105, 291, 36);
        GameCanvas.graphics.setColor(16777215);
        TextBox.drawFontString("" + GameController.score, 119, 294, 36, true);
        drawNavButton(true, 41, 270);
        drawNavButton(false, 191, 270);
        // A visible message box means a confirmation or info box is up. Dismissal applies the
        // purchase for selectedIndex; cancel just hides the box.
        if (MessageBox.isVisible()) {
            if (MessageBox.isDismissed()) {
                MessageBox.clearFlags();
                switch (selectedIndex) {
                    // Item 0 sets noCooldown and saves flags rather than progress.
                    case 0:
                        GameController.noCooldown = true;
                        MessageBox.showMessage("\u8d2d\u4e70\u6210\u529f!\u6280\u80fd\u65e0\u51b7\u5374\u65f6\u95f4", -1);
                        GameScreen.saveFlags();
                        break;
                    case 1:
                        // Item 1 grants achievement 24 plus 2000 score the first time, then adds
                        // 50000 score in either case and saves progress.
                        if (GameController.achievementState[24] == 0) {
                            GameController.achievementState[24] = 1;
                            ScriptHandler.showTextBox("\u8d2d\u4e70\u6210\u529f\uff01\u606d\u559c\u4f60\u83b7\u5f97\u6210\u5c31\uff1a\u6709\u94b1\u94f6\u3002\u83b7\u5f97\u5956\u52b1\u661f\u4e4b\u788e\u72472000" // purchase grants an achievement
                                    , -1);
                            GameController.score += 2000;
                        } else
                            ScriptHandler.showTextBox(GameData.itemNames[selectedIndex] + "\u8d2d\u4e70\u6210\u529f\uff01", -1);
                        GameController.score += 50000;
                        GameScreen.saveProgress();
                        break;
                    default:
                        // Stat items are paid from score and raise both the default and the live
                        // value, then clampStats applies the caps. Example: score 300, price 200
                        // leaves 100 and raises baseRange by 1.
                        if (GameController.score >= GameData.itemPrices[selectedIndex]) {
                            GameController.itemUsed = true;
                            ScriptHandler.showTextBox(GameData.itemNames[selectedIndex] + "\u8d2d\u4e70\u6210\u529f\uff01", -1);
                            GameController.score -= GameData.itemPrices[selectedIndex];
                            switch (selectedIndex) {
                                case 2:
                                    GameController.defaultBombRange++;
                                    GridUnit.baseRange++;
                                    break;
                                case 3:
                                    GameController.defaultMaxBombs++;
                                    GameController.maxBombs++;
                                    break;
                                case 4:
                                    GameController.defaultSpeedIndex++;
                                    GameController.speedIndex++;
                                    break;
                                case 5:
                                    GameController.defaultLives++;
                                    GameController.setLives(GameController.lives + 1);
                                    break;
                                case 6:
                                    mainGame.timeLimit += 30;
                                    break;
                                case 7:
                                    Player2.canKick = true;
                                    break;
                                case 8:
                                    GameController.mineCount += 3;
                                    break;
                            }
                            clampStats();
                            GameScreen.saveProgress();
                            break;
                        }
                        // Reached only when score is below the price, because the success path
                        // breaks out of the switch first.
                        ScriptHandler.showTextBox("\u8d2d\u4e70\u5931\u8d25\uff0c\u661f\u4e4b\u788e\u7247\u4e0d\u8db3\uff01", -1); // buy failed, not enough star shards
                        break;
                }
            }
            if (MessageBox.isCancelled()) {
                MessageBox.clearFlags();
                MessageBox.hide();
            }
            return;
        }
        // Key handling runs only with no message box up. Confirm keys -21, -5 and 53
        // (Canvas.KEY_NUM5) validate before asking; items 0 and 1 go to
        // GameScreen.imageCache.select instead of a confirm box, and item 0 is refused once owned.
        boolean moved = false;
        switch (GameCanvas.lastKey) {
            case -22:
                mainGame.requestState(1);
                break;
            case -21:
            case -5:
            case 53:
                if (selectedIndex == 0) {
                    if (GameController.noCooldown) {
                        ScriptHandler.showTextBox("\u4f60\u5df2\u62e5\u6709\u6b64\u7269\u54c1\uff0c\u65e0\u9700\u8d2d\u4e70", 20); // you already own this item
                        break;
                    }
                    GameScreen.imageCache.select(1);
                    break;
                }
                if (selectedIndex == 1) {
                    GameScreen.imageCache.select(2);
                    break;
                }
                // Caps are checked on both the live and default stat, matching clampStats (range
                // 9, bombs 9, speed 3, lives 15), so a purchase that clampStats would undo is
                // refused.
                if (selectedIndex == 2 && GridUnit.baseRange >= 9) {
                    ScriptHandler.showTextBox("\u5c5e\u6027\u5df2\u8fbe\u5230\u6700\u5927\u4e0a\u9650\u65e0\u6cd5\u8d2d\u4e70", -1); // stat at max
                    break;
                }
                if (selectedIndex == 3 && GameController.maxBombs >= 9) {
                    ScriptHandler.showTextBox("\u5c5e\u6027\u5df2\u8fbe\u5230\u6700\u5927\u4e0a\u9650\u65e0\u6cd5\u8d2d\u4e70", -1); // stat at max
                    break;
                }
                if (selectedIndex == 4 && GameController.speedIndex >= 3) {
                    ScriptHandler.showTextBox("\u5c5e\u6027\u5df2\u8fbe\u5230\u6700\u5927\u4e0a\u9650\u65e0\u6cd5\u8d2d\u4e70", -1); // stat at max
                    break;
                }
                if (selectedIndex == 5 && GameController.lives >= 15) {
                    ScriptHandler.showTextBox("\u5c5e\u6027\u5df2\u8fbe\u5230\u6700\u5927\u4e0a\u9650\u65e0\u6cd5\u8d2d\u4e70", -1); // stat at max
                    break;
                }
                if (selectedIndex == 2 && GameController.defaultBombRange >= 9) {
                    ScriptHandler.showTextBox("\u5c5e\u6027\u5df2\u8fbe\u5230\u6700\u5927\u4e0a\u9650\u65e0\u6cd5\u8d2d\u4e70", -1); // stat at max
                    break;
                }
                if (selectedIndex == 3 && GameController.defaultMaxBombs >= 9) {
                    ScriptHandler.showTextBox("\u5c5e\u6027\u5df2\u8fbe\u5230\u6700\u5927\u4e0a\u9650\u65e0\u6cd5\u8d2d\u4e70", -1); // stat at max
                    break;
                }
                if (selectedIndex == 4 && GameController.defaultSpeedIndex >= 3) {
                    ScriptHandler.showTextBox("\u5c5e\u6027\u5df2\u8fbe\u5230\u6700\u5927\u4e0a\u9650\u65e0\u6cd5\u8d2d\u4e70", -1); // stat at max
                    break;
                }
                if (selectedIndex == 5 && GameController.defaultLives >= 15) {
                    ScriptHandler.showTextBox("\u5c5e\u6027\u5df2\u8fbe\u5230\u6700\u5927\u4e0a\u9650\u65e0\u6cd5\u8d2d\u4e70", -1); // stat at max
                    break;
                }
                if (selectedIndex == 7 && Player2.canKick) {
                    ScriptHandler.showTextBox("\u4f60\u5df2\u62e5\u6709\u6b64\u7269\u54c1\uff0c\u65e0\u9700\u8d2d\u4e70", 20); // you already own this item, no need to buy
                    break;
                }
                // Only this confirm box leads a stat item into the dismissal branch above.
                ScriptHandler.showConfirm("\u9700\u8981" + GameData.itemPrices[selectedIndex] + "\u661f\u4e4b\u788e\u7247\uff0c\u786e\u8ba4\u8d2d\u4e70\uff1f"); // requires star shards to confirm
                break;
            // -2 and 56 (KEY_NUM8) move down; -1 and 50 (KEY_NUM2) move up.
            case -2:
            case 56:
                selectedIndex++;
                moved = true;
                break;
            case -1:
            case 50:
                selectedIndex--;
                moved = true;
                break;
        }
        // Selection clamps at both ends rather than wrapping; the description reloads only on a
        // real move, and the window keeps the selection among the three visible rows.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (selectedIndex > GameData.itemNames.length - 1) {
            selectedIndex = GameData.itemNames.length - 1;
        }
        if (moved) {
            loadItemDescription(selectedIndex);
        }
        if (scrollOffset > selectedIndex) {
            scrollOffset = selectedIndex;
        }
        if (scrollOffset + 2 < selectedIndex) {
            scrollOffset = selectedIndex - 2;
        }
    }

    /**
     * blinkTick is masked to 20 bits; dividing by 2 shifts the pointer one wobble step every two
     * calls. The shop and achievement screens share this counter.
     */
    private void drawBlinkPointer(int posX, int posY) {
        blinkTick++;
        blinkTick &= 0xfffff;
        uiPicBank1.getTileImage(49);
        uiPicBank1.drawFrame(posX + wobbleOffsets[blinkTick / 2 % wobbleOffsets.length], posY, 10);
    }

    /**
     * Caps lives and defaultLives at 15, bombs and range at 9 and speed at 3, then refreshes
     * moveSpeed from MOVE_SPEEDS. Range is tested through GridUnit.getRange() but capped by
     * writing baseRange. speedIndex must be non-negative and MOVE_SPEEDS must hold indices 0 to 3.
     */
    public static void clampStats() {
        if (GameController.lives > 15) {
            GameController.setLives(15);
        }
        if (GameController.defaultLives > 15) {
            GameController.defaultLives = 15;
        }
        if (GameController.maxBombs > 9) {
            GameController.maxBombs = 9;
        }
        if (GameController.defaultMaxBombs > 9) {
            GameController.defaultMaxBombs = 9;
        }
        if (GridUnit.getRange() > 9) {
            GridUnit.baseRange = 9;
        }
        if (GameController.defaultBombRange > 9) {
            GameController.defaultBombRange = 9;
        }
        if (GameController.speedIndex > 3) {
            GameController.speedIndex = 3;
        }
        if (GameController.defaultSpeedIndex > 3) {
            GameController.defaultSpeedIndex = 3;
        }
        GameController.moveSpeed = GameController.MOVE_SPEEDS[GameController.speedIndex];
    }

    public final void initMissions() {
        // Challenges 1 and 2 count only once difficultyLevel exceeds 1.
        hasProgress = difficultyLevel > 1;
        missionTypes = new int[3];
        missionTargets = new int[3];
        missionProgress = new int[3];
        missionTexts = new String[3];
        missionDone = new boolean[3];
        // Main mission: level 1 uses type 0 when challenges are open and type 3 otherwise; other
        // levels take missionTypeByLevel.
        missionTypes[0] = GameController.level == 1 ? (hasProgress && difficultyLevel > 1) ? 0 : 3 : GameData.missionTypeByLevel[GameController.level];
        // Fresh arrays start at 0, which the loop rejects, so each challenge is drawn at least
        // once. 12, 13 and 14 are redrawn while the matching skill is locked, and challenge 2 is
        // redrawn while equal to challenge 1. The loops end only if missionNames allows some
        // acceptable type from 4 up.
        while (missionTypes[1] == 0 || missionTypes[1] == 12 && !mainGame.skillUnlocked[0] || missionTypes[1] == 13 && !mainGame.skillUnlocked[1] || missionTypes[1] == 14 && !mainGame.skillUnlocked[2]) {
            missionTypes[1] = GameCanvas.randomInt(4, GameData.missionNames.length - 1);
        }
        while (missionTypes[1] == missionTypes[2] || missionTypes[2] == 0 || missionTypes[2] == 12 && !mainGame.skillUnlocked[0] || missionTypes[2] == 13 && !mainGame.skillUnlocked[1] || missionTypes[2] == 14 && !mainGame.skillUnlocked[2]) {
            missionTypes[2] = GameCanvas.randomInt(4, GameData.missionNames.length - 1);
        }
        // With challenges open, the clock waits for a confirm key in drawMissions. Otherwise it
        // starts now, paused if a script is running, and skillStartTime is set 180000 ms (3
        // minutes) before the current elapsed time.
        if (hasProgress) {
            awaitingStart = true;
        } else {
            ScriptHandler.startTimer();
            if (ScriptHandler.scriptRunning)
                ScriptHandler.pauseTimer();
            else
                ScriptHandler.resumeTimer();
            mainGame.skillStartTime = ScriptHandler.elapsedTime() - 180000L;
        }
        firstFrame = true;
        // Targets: type 0 from killTargets, type 1 half the obstacles (25 gives 12), types 4 to 7
        // random in ranges indexed by type, type 16 a random value times 10, others 0. Texts embed
        // the target and fall back to missionNames.
        for (int i = 0; i < 3; ++i) {
            int type = missionTypes[i];
            switch (type) {
                case 0: // kill X enemies
                    missionTargets[i] = GameData.killTargets[GameController.level];
                    break;
                case 1: // destroy X obstacles
                    missionTargets[i] = mainGame.obstacleCount / 2;
                    break;
                case 2:
                    missionTargets[i] = 0;
                    break;
                case 3:
                    missionTargets[i] = 0;
                    break;
                case 4: // time limit in minutes
                    missionTargets[i] = GameCanvas.randomInt(GameData.timeLimitMin[type], GameData.timeLimitMax[type]);
                    break;
                case 5: // Firepower X
                case 6: // Explosive count X
                case 7: // Health points X
                    missionTargets[i] = GameCanvas.randomInt(GameData.statTargetMin[type], GameData.statTargetMax[type]);
                    break;
                case 16: // combo count
                    missionTargets[i] = GameCanvas.randomInt(GameData.comboTargetMin[type], GameData.comboTargetMax[type]) * 10;
                    break;
                default:
                    missionTargets[i] = 0;
                    break;
            }

            switch (type) {
                case 0:
                    missionTexts[i] = "\u6d88\u706d" + missionTargets[i] + "\u4e2a\u654c\u4eba";
                    break;
                case 1:
                    missionTexts[i] = "\u6d88\u706d" + missionTargets[i] + "\u4e2a\u969c\u788d\u7269";
                    break;
                case 4:
                    missionTexts[i] = missionTargets[i] + "\u5206\u949f\u4e4b\u5185\u5b8c\u6210\u8fc7\u5173\u6761\u4ef6";
                    break;
                case 5:
                    missionTexts[i] = "\u3010\u706b\u529b\u3011\u5c5e\u6027\u8fbe\u5230" + missionTargets[i];
                    break;
                case 6:
                    missionTexts[i] = "\u3010\u70b8\u5f39\u6570\u3011\u5c5e\u6027\u8fbe\u5230" + missionTargets[i];
                    break;
                case 7:
                    missionTexts[i] = "\u3010\u751f\u547d\u3011\u5c5e\u6027\u8fbe\u5230" + missionTargets[i];
                    break;
                case 16:
                    missionTexts[i] = "\u8fde\u51fb\u6570\u8fbe\u5230" + missionTargets[i] + "!";
                    break;
                default:
                    missionTexts[i] = GameData.missionNames[type];
                    break;
            }
        }
        textScroll = 0;
    }

    /**
     * Polls missions that depend on state rather than events; finished missions are skipped, and
     * type 0 advances only through progressMission.
     */
    public final void updateMissions() {
        for (int i = 0; i < missionTypes.length; i++) {
            if (missionDone[i]) {
                continue;
            }
            switch (missionTypes[i]) {
                case 0:
                    break;
                case 3:
                    while (EffectPool.ghosts[i].over) {
                        i++;
                    }
                    return;
                case 4: // finished within the time limit
                    // Counts only once the main mission is done; time used is timeLimit -
                    // remainingSeconds. Example: target 3, limit 300, 150 left gives 150 s ≤ 180
                    // s, so it completes.
                    if (missionDone[0] && missionTargets[i] * 60 >= mainGame.timeLimit - remainingSeconds) {
                        missionDone[i] = true;
                    }
                    break;
                case 5:
                case 6:
                case 7:
                    // Stat missions re-check the current value on every poll.
                    progressMission(missionTypes[i]);
                    break;
                // progressMission sets progress to 1 on the failing event, so this completes
                // alongside the main mission only if progress is still 0.
                case 15: // no damage taken
                    if (missionDone[0]) {
                        missionDone[i] = missionProgress[i] == 0;
                    }
                    break;
                // Gated on levelMaxCombo; progressMission then compares the live combo with the
                // same target.
                case 16:
                    if (levelMaxCombo > missionTargets[i]) {
                        progressMission(16);
                    }
                    break;
                default:
                    // Types 8 to 14 complete once their progress flag reaches 1.
                    if (GameCanvas.inRange(missionTypes[i], 8, 11)) {
                        missionDone[i] = missionProgress[i] == 1;
                    }
                    if (GameCanvas.inRange(missionTypes[i], 12, 14)) {
                        missionDone[i] = missionProgress[i] == 1;
                    }
                    break;
            }
        }
    }

    /**
     * Event-driven advance for every open mission of the given type. While hasProgress is false
     * only slot 0 counts. Example: type 0 with target 5 completes on the fifth call.
     */
    public final void progressMission(int type) {
        for (int i = 0; i < missionTypes.length; i++) {
            if (!missionDone[i] && (hasProgress || i <= 0) && type == missionTypes[i]) {
                switch (missionTypes[i]) {
                    case 0:
                    case 1:
                        missionProgress[i]++;
                        if (missionProgress[i] >= missionTargets[i]) {
                            missionDone[i] = true;
                        }
                        break;
                    case 2:
                    case 3:
                        missionDone[i] = true;
                        break;
                    case 4:
                        break;
                    case 5:
                        if (GridUnit.baseRange >= missionTargets[i]) {
                            missionDone[i] = true;
                        }
                        break;
                    case 6:
                        if (GameController.maxBombs >= missionTargets[i]) {
                            missionDone[i] = true;
                        }
                        break;
                    case 7:
                        if (GameController.lives >= missionTargets[i]) {
                            missionDone[i] = true;
                        }
                        break;
                    // Skill missions only raise the flag; updateMissions turns it into completion.
                    case 12:
                    case 13:
                    case 14:
                        missionProgress[i] = 1;
                        break;
                    // For type 15 a flag of 1 records the failure.
                    case 15:
                        missionProgress[i] = 1;
                        break;
                    case 16:
                        if (GameController.combo >= missionTargets[i]) {
                            missionDone[i] = true;
                        }
                        break;
                    default:
                        if (GameCanvas.inRange(missionTypes[i], 8, 11)) {
                            System.out.println("任务更新");
                            missionProgress[i] = 1;
                        }
                        break;
                }
            }
        }
    }

    public final void drawMissions() {
        // Confirm keys start the level clock the same way initMissions does and clear
        // awaitingStart; this repeats on each confirm press while the screen is shown.
        if (GameCanvas.lastKey == -21 || GameCanvas.lastKey == 53 || GameCanvas.lastKey == -5) {
            ScriptHandler.startTimer();
            if (ScriptHandler.scriptRunning)
                ScriptHandler.pauseTimer();
            else
                ScriptHandler.resumeTimer();
            mainGame.skillStartTime = ScriptHandler.elapsedTime() - 180000L;
            awaitingStart = false;
            // On level 2 at tutorial step 5 it also points at the shop key and sets shopUnlocked,
            // which makes drawStatusBar show the shop icon.
            if (GameScreen.tutorialStep == 5 && GameController.level == 2) {
                ScriptHandler.showOverlay(-22, null, "请按下右软键进入道具商店", ScriptHandler.createRect(180, 270, 60, 50), 90); // press right soft key for the item shop
                mainGame.messages.showTipAt(210, 265);
                GameScreen.shopUnlocked = true;
            }
        }
        GameCanvas.graphics.setColor(16772569);
        GameCanvas.graphics.fillRect(32, 94, 176, 152);
        drawFrame(32, 94, 176, 156);
        GameCanvas.graphics.setColor(16037632);
        GameCanvas.graphics.fillRect(37, 140, 168, 83);

        drawPanelBase(32, 94, 176, 156);

        GameCanvas.graphics.setColor(7805191);
        // Main mission art is tile 151 + type. For a kill target under 10 the picture is drawn as
        // two cut pieces with a gap, and the single digit moves 13 px right to fill it.
        switch (missionTypes[0]) {
            case 0: {
                uiPicBank1.getTileImage(151);
                if (missionTargets[0] < 10) {
                    ImageUtils.drawAligned(uiPicBank1.image, 68, 109, 0, 0, 37, 27, 20);
                    ImageUtils.drawAligned(uiPicBank1.image, 125, 109, 72, 0, 57, 27, 20);
                } else
                    uiPicBank1.drawFrame(120, 121, 3);
                uiPicBank1.getTileImage(155);
                drawNumber(uiPicBank1.image, 92 + (missionTargets[0] < 10 ? 13 : 0), 109, missionTargets[0], 20, 10);
            }
            break;
            case 1: {
                uiPicBank1.getTileImage(151 + missionTypes[0]);
                uiPicBank1.drawFrame(120, 121, 3);
                uiPicBank1.getTileImage(155);
                drawNumber(uiPicBank1.image, 82, 109, missionTargets[0], 20, 10);
            }
            break;
            case 2:
            case 3:
                uiPicBank1.getTileImage(151 + missionTypes[0]);
                uiPicBank1.drawFrame(120, 121, 3);
                break;
        }

        uiPicBank1.getTileImage(4);
        int titleX = 32 + (176 - uiPicBank1.getWidth(uiPicBank1.getCurrentIndex())) / 2;
        uiPicBank1.drawFrame(titleX, 75, 20);
        uiPicBank1.getTileImage(81);
        uiPicBank1.drawFrame(titleX + 18, 82, 20);
        uiPicBank1.drawFrameAt(titleX + 18 + 80, 82, 24, 2);
        uiPicBank1.getTileImage(82);
        for (int x = titleX + 18 + 15; x < titleX + 18 + 15 + 50; x += 18) {
            uiPicBank1.drawFrame(x, 82, 20);
        }
        uiPicBank1.getTileImage(80);
        uiPicBank1.drawFrame(titleX + 18 + 2, 84, 20);
        GameScreen.drawOutlinedFontText("\u672c\u5173\u4efb\u52a1", 16777215, 0, titleX + 18 + 46, 83, 17);

        uiPicBank1.getTileImage(66);
        uiPicBank1.drawFrameAt(46, 145, 20, 2);
        uiPicBank1.drawFrame(46 + uiPicBank1.getWidth(66), 145, 20);
        uiPicBank1.getTileImage(70);
        uiPicBank1.drawFrame(34, 142, 20);
        uiPicBank1.drawFrame(titleX - 15, 75, 20);
        uiPicBank1.drawFrameAt(33 + (uiPicBank1.getWidth(66) << 1), 142, 20, 2);
        uiPicBank1.drawFrameAt(titleX - 15 + 3 + uiPicBank1.getWidth(4), 75, 20, 2);

        GameCanvas.graphics.setColor(7805191);
        TextBox.drawFontString("挑战任务", 120, 160, 3, true);
        // Challenge text scrolls upward in a 42-px clip; row counts assume 11 chars per line. On
        // the first pass the text holds at y 175 until textScroll reaches 42, where 217 -
        // textScroll gives the same y, so the handoff is seamless. It then rises a pixel per call
        // and restarts from the clip bottom (217) after rows*14 + 28 pixels, e.g. 70 for three
        // rows.
        if (hasProgress) {
            GameCanvas.graphics.setClip(32, 175, 176, 42);
            line1Rows = ("1\u3001" + missionTexts[1]).length() / 11 + 1;
            line2Rows = ("2\u3001" + missionTexts[2]).length() / 11 + 1;
            ScriptHandler.drawTextBlock(GameCanvas.graphics, "1\u3001" + missionTexts[1], 55, 217 - (firstFrame ? 42 : textScroll), 11, 7805191);
            ScriptHandler.drawTextBlock(GameCanvas.graphics, "2\u3001" + missionTexts[2], 55, 217 + line1Rows * 14 - (firstFrame ? 42 : textScroll), 11, 7805191);

            GameCanvas.graphics.setClip(0, 0, 240, 320);
            textScroll++;
            if (firstFrame && textScroll >= 42) {
                firstFrame = false;
            }
            if (textScroll > (line1Rows + line2Rows) * 14 + 28) {
                textScroll = 0;
            }
        } else {
            TextBox.drawFontString("未开放", 120, 190, 3, true);
        }

        drawNavButton(true, 41, 226);
    }

    /**
     * Attaches a drop of amount to a map cell, marking the cell with cellExtras 46. A free cell
     * (-1) is marked and given to an actor already on it or to a new actor at actorCount, whose
     * spawn is 1-based: with 13 columns, cell 30 gives spawnX 5, spawnY 3. A cell already at 46
     * adds amount to its actor, which must exist. Other values are left alone.
     */
    public final void addMapItem(int cell, int amount) {
        int found = -1;
        if (mainGame.map.tileMap.cellExtras[cell] == -1) {
            mainGame.map.tileMap.cellExtras[cell] = 46;
            for (int i = 0; i < mainGame.actorCount; i++) {
                if (mainGame.actors[i].tileIndex == cell) {
                    found = i;
                    break;
                }
            }
            if (found < 0) {
                // Appending relies on actors having room at index actorCount.
                mainGame.actors[mainGame.actorCount] = new Actor(mainGame);
                mainGame.actors[mainGame.actorCount].spawnX = cell % mainGame.map.tileMap.cols + 1;
                mainGame.actors[mainGame.actorCount].spawnY = cell / mainGame.map.tileMap.cols + 1;
                mainGame.actors[mainGame.actorCount].tileIndex = cell;
                mainGame.actors[mainGame.actorCount].dropValue = amount;
                mainGame.actorCount++;
                return;
            }
            mainGame.actors[found].dropValue = amount;
            return;
        }
        if (mainGame.map.tileMap.cellExtras[cell] == 46) {
            for (int i = 0; i < mainGame.actorCount; i++) {
                if (mainGame.actors[i].tileIndex == cell) {
                    found = i;
                    break;
                }
            }
            System.out.println("temp=" + found);
            mainGame.map.tileMap.cellExtras[cell] = 46;
            mainGame.actors[found].dropValue += amount;
        }
    }

    /**
     * Counts a kill in the current combo window. comboTimer is reset only when the previous window
     * had run out (5), so kills close together share one window and add to simulKills. Totals are
     * kept only outside practice mode.
     */
    public static void recordKill() {
        if (comboTimer >= 5) {
            comboTimer = 0;
        }
        ++simulKills;
        if (!Player2.practiceMode) {
            ++killCount;
            if (simulKills > maxSimulKills) {
                maxSimulKills = simulKills;
            }
        }
    }

    /**
     * Each call advances comboTimer up to 5; a call that finds it at 5 closes the window and
     * clears simulKills. When the timer is 3 to 5 after the increment and at least two kills are
     * counted, praise is re-armed with praiseTick restarted. praiseLevel is simulKills - 2 capped
     * at 3: 2 kills give 0, 6 kills give 3.
     */
    public final void updateCombo() {
        if (comboTimer < 5) {
            ++comboTimer;
        } else {
            simulKills = 0;
        }
        if (comboTimer < 3) {
            return;
        } else if (simulKills < 2) {
            return;
        } else {
            showingPraise = true;
            praiseTick = 0;
            praiseLevel = simulKills - 2;
            if (praiseLevel > 3) {
                praiseLevel = 3;
            }
        }
    }

    /**
     * Shows for 21 calls (praiseTick 0 to 20), bobbing with wobbleOffsets; praiseLevel picks the
     * word.
     */
    public final void drawPraise() {
        if (!showingPraise) {
            return;
        }
        String praiseText = "";
        switch (praiseLevel) {
            case 0:
                praiseText = "不错"; // "Not bad"
                break;
            case 1:
                praiseText = "漂亮"; // "Beautiful"
                break;
            case 2:
                praiseText = "完美"; // "Perfect"
                break;
            case 3:
                praiseText = "达人"; // "Expert"
                break;
        }
        ImageUtils.drawOutlinedString(GameCanvas.graphics, praiseText, 240, 70 + wobbleOffsets[praiseTick % wobbleOffsets.length], 24, 16777215, 0);
        ++praiseTick;
        if (praiseTick > 20) {
            showingPraise = false;
        }
    }

    public final void drawAchievements() {
        GameCanvas.graphics.setColor(16772569);
        GameCanvas.graphics.fillRect(21, 56, 196, 212);
        drawFrame(21, 56, 196, 216);
        GameCanvas.graphics.setColor(8263936);
        TextBox.drawFontString("\u6740\u654c\u6570:" + killCount, 31, 66, 20, true);    // Kills: killCount
        TextBox.drawFontString("\u6700\u5927\u8fde\u51fb:" + maxCombo, 129, 66, 20, true);  // Max combo: maxCombo
        // 90 equals 30 levels times 3 stars, matching five pages of six levels with three stars
        // each in drawLevelGrid; starTotal is filled by reset().
        TextBox.drawFontString("\u83b7\u5f97\u661f\u7ea7:" + starTotal + "/" + 90, 31, 81, 20, true); // Stars earned: starTotal/90
        TextBox.drawFontString("\u540c\u65f6\u51fb\u6740:" + maxSimulKills, 31, 96, 20, true);  // Max simultaneous kills: maxSimulKills
        TextBox.drawFontString("\u79ef\u5206:" + GameController.totalScore, 129, 81, 20, true);  // Score: totalScore
        GameCanvas.graphics.setColor(16037632);
        GameCanvas.graphics.fillRect(26, 117, 188, 126);

        drawPanelBase(21, 56, 196, 216);
        uiPicBank1.getTileImage(4);
        int titleX = 21 + (196 - uiPicBank1.getWidth(uiPicBank1.getCurrentIndex())) / 2;
        uiPicBank1.drawFrame(titleX, 37, 20);
        uiPicBank1.getTileImage(81);
        uiPicBank1.drawFrame(titleX + 18, 44, 20);
        uiPicBank1.drawFrameAt(titleX + 18 + 80, 44, 24, 2);
        uiPicBank1.getTileImage(82);
        for (int x = titleX + 18 + 15; x < titleX + 18 + 15 + 50; x += 18) {
            uiPicBank1.drawFrame(x, 44, 20);
        }
        uiPicBank1.getTileImage(80);
        uiPicBank1.drawFrame(titleX + 18 + 2, 46, 20);
        GameScreen.drawOutlinedFontText("\u6210\u5c31\u4e00\u89c8", 16777215, 0, titleX + 18 + 46, 45, 17);
        uiPicBank1.getTileImage(9);
        MessageBox.drawFrame(GameCanvas.graphics, uiPicBank1.image, 16777215, 100, 35, 122, 168, 126);
        uiPicBank1.getTileImage(70);
        uiPicBank1.drawFrame(titleX - 15, 37, 20);
        uiPicBank1.drawFrameAt(titleX - 15 + 3 + uiPicBank1.getWidth(4), 37, 20, 2);
        uiPicBank1.getTileImage(67);
        uiPicBank1.drawFrame(43, 131, 20);
        uiPicBank1.drawFrameAt(43 + uiPicBank1.getWidth(67), 131, 20, 2);
        uiPicBank1.drawFrame(43, 134 + uiPicBank1.getHeight(67), 20);
        uiPicBank1.drawFrameAt(43 + uiPicBank1.getWidth(67), 134 + uiPicBank1.getHeight(67), 20, 2);
        uiPicBank1.drawFrame(43, 137 + (uiPicBank1.getHeight(67) << 1), 20);
        uiPicBank1.drawFrameAt(43 + uiPicBank1.getWidth(67), 137 + (uiPicBank1.getHeight(67) << 1), 20, 2);
        // Thumb percentage divides the offset by 24, so offset 12 draws at 50.
        drawScrollBar(43 + (uiPicBank1.getWidth(67) << 1) + 5, 131, uiPicBank1.getHeight(67) * 3 + 6, scrollOffset * 100 / 24);
        GameCanvas.graphics.setColor(9397504);
        GameCanvas.graphics.drawRect(40, 126, 158, 68);
        // Each visible row shows the achievement name and whether achievementState is 1; the
        // selected row gets the highlight tile and blink pointer.
        for (int i = 0; i < 3; ++i) {
            if (i + scrollOffset == selectedIndex) {
                uiPicBank1.getTileImage(68);
                uiPicBank1.drawFrame(43, 131 + i * 21, 20);
                uiPicBank1.drawFrameAt(43 + uiPicBank1.getWidth(67), 131 + i * 21, 20, 2);
                drawBlinkPointer(53, 131 + i * 21 + 8);
            }
            GameScreen.drawOutlinedFontText(GameData.achievementNames[i + scrollOffset], 16776386, 8594689, 65, 133 + uiPicBank1.getHeight(67) * i + i * 3, 20);
            if (GameController.achievementState[i + scrollOffset] == 1) {
                GameScreen.drawOutlinedFontText("\u5df2\u83b7\u5f97", 8772863, 151454, 145, 133 + uiPicBank1.getHeight(67) * i + i * 3, 20);
            } else
                GameScreen.drawOutlinedFontText("\u672a\u83b7\u5f97", 16776386, 14375425, 145, 133 + uiPicBank1.getHeight(67) * i + i * 3, 20);
        }
        GameCanvas.graphics.setColor(8594689);
        GameCanvas.graphics.fillRect(40, 200, 157, 39);
        GameCanvas.graphics.setColor(9397504);
        GameCanvas.graphics.drawRect(40, 200, 157, 39);
        drawDescription(51, 203, 161, 36);
        drawNavButton(true, 30, 248);
        drawNavButton(false, 180, 248);
        boolean moved = false;
        // -21 and -22 both leave: to state 1 when the screen is open as state 6, otherwise back to
        // screen state 2. Up and down behave as in the shop and reload the unlock condition.
        switch (GameCanvas.lastKey) {
            case -22:
            case -21:
                if (GameScreen.currentState == 6) {
                    mainGame.requestState(1);
                    break;
                }
                mainGame.screen.setState(2);
                break;
            case -2:
            case 56:
                ++selectedIndex;
                moved = true;
                break;
            case -1:
            case 50:
                --selectedIndex;
                moved = true;
                break;
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (selectedIndex > GameData.achievementNames.length - 1) {
            selectedIndex = GameData.achievementNames.length - 1;
        }
        if (moved) {
            loadUnlockCondition(selectedIndex);
        }
        if (scrollOffset > selectedIndex) {
            scrollOffset = selectedIndex;
        }
        if (scrollOffset + 2 < selectedIndex) {
            scrollOffset = selectedIndex - 2;
        }
    }

    /**
     * Wraps the description to 141 px. More than two lines start 36 px down and scroll in
     * drawDescription; two or fewer stay at offset 0.
     */
    public final void loadItemDescription(int index) {
        new TextBox();
        descLines = TextBox.wrapText(GameData.itemDescriptions[index], null, 141, true);
        descScroll = descLines.length > 2 ? 36 : 0;
    }

    /**
     * Wraps the condition text and appends the reward as an extra last line, which drawDescription
     * draws with a label and icon on achievement screens.
     */
    private void loadUnlockCondition(int index) {
        new TextBox();
        String[] lines = TextBox.wrapText("\u83b7\u5f97\u6761\u4ef6\uff1a" + GameData.achievementConditions[index], null, 141, true);
        descLines = new String[lines.length + 1];
        for (int i = 0; i < lines.length; i++) {
            descLines[i] = lines[i];
        }
        descLines[lines.length] = "" + GameData.achievementRewards[index];
        descScroll = descLines.length > 2 ? 36 : 0;
    }

    /**
     * Draws descLines 14 px apart inside a clip, shifted by descScroll. Long texts rise a pixel
     * per call and restart at 36 once fully above: with 4 lines, from 36 down to -57, 93 calls per
     * cycle.
     */
    private void drawDescription(int x, int y, int width, int height) {
        if (descLines == null) {
            return;
        }
        GameCanvas.graphics.setClip(x, y - 1, width, height);
        for (int i = 0; i < descLines.length; i++) {
            // The reward layout applies in game state 6 or screen state 15; elsewhere, as in the
            // shop, the last line is plain text.
            if (i == descLines.length - 1 && (GameController.state == 6 || GameScreen.currentState == 15)) {
                // last line of an achievement is its title reward
                GameScreen.drawOutlinedFontText("\u79f0\u53f7\u5956\u52b1\uff1a", 16580352, 8594689, x, y + i * 14 + descScroll, 20);
                uiPicBank1.getTileImage(7);
                uiPicBank1.drawFrame(x + 60, y + i * 14 + descScroll + 2, 20);
                GameScreen.drawOutlinedFontText(descLines[i], 16580352, 8594689, x + 75, y + i * 14 + descScroll, 20);
            } else {
                GameScreen.drawOutlinedFontText(descLines[i], 16776386, 8594689, x, y + i * 14 + descScroll, 20);
            }
        }
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        if (descLines.length <= 2) {
            return;
        }
        descScroll--;
        if (descScroll < -descLines.length * 14) {
            descScroll = 36;
        }
    }

    /**
     * Draws the track caps at y and y + length and the thumb at y + length*percent/100 + 2;
     * percent is expected in 0 to 100. Example: length 69, percent 50 puts the thumb at y + 36.
     */
    private static void drawScrollBar(int x, int y, int length, int percent) {
        uiPicBank1.getTileImage(99);
        uiPicBank1.drawFrame(x, y + uiPicBank1.getHeight(99), 3);
        uiPicBank1.drawFrame(x, y, 17);
        uiPicBank1.drawFrameAt(x, y + length, 33, 1);
        uiPicBank1.getTileImage(98);
        uiPicBank1.drawFrame(x, y + length * percent / 100 + 2, 3);
    }

    /**
     * Prepares the achievement list: totals stars from attempts and, after a new-achievement
     * dialog, jumps to that entry. With 27 entries, index 10 is placed at the top (scroll 10);
     * index 25 is not below 24, so scroll 23 keeps the last page full.
     */
    public final void reset() {
        selectedIndex = 0;
        scrollOffset = 0;
        starTotal = 0;
        for (int i = 0; i < GameController.attempts.length; ++i) {
            starTotal += GameController.attempts[i];
        }

        if (mainGame.dialogShown) {
            mainGame.dialogShown = false;
            selectedIndex = mainGame.pendingAchievement;
            if (selectedIndex < GameData.achievementNames.length - 1 - 2) {
                scrollOffset = selectedIndex;
            } else {
                scrollOffset = selectedIndex - 2;
            }
        }
        loadUnlockCondition(selectedIndex);
    }

    /**
     * Reveals the results in stages by slideState: 0 panel drops in, 1 labels slide in, 2 numbers
     * slide in, 3 stars light up, 4 input. Each stage returns early until its slideTick passes its
     * limit, so later parts are not drawn yet.
     */
    public final void drawResult() {
        // Stage 0: slideY is -202 + 202*tick/5, e.g. tick 2 gives -122, reaching 0 at tick 5; the
        // stage ends when tick passes 5.
        int slideY = slideState > 0 ? 0 : -202 + 202 * slideTick / 5;
        int panelY = slideY + 72;
        GameCanvas.graphics.setColor(16772569);
        GameCanvas.graphics.fillRect(25, panelY, 189, 198);
        drawFrame(25, panelY, 189, 202);
        GameCanvas.graphics.setColor(16037632);
        GameCanvas.graphics.fillRect(30, panelY + 3, 181, 182);
        drawPanelBase(25, panelY, 189, 202);
        uiPicBank1.getTileImage(6);
        int titleX = 25 + (189 - uiPicBank1.getWidth(uiPicBank1.getCurrentIndex())) / 2;
        uiPicBank1.drawFrame(titleX, panelY - 19, 20);
        uiPicBank1.getTileImage(52);
        uiPicBank1.drawFrame(119, panelY - 19 + 8, 17);
        uiPicBank1.getTileImage(74);
        uiPicBank1.drawFrame(38, slideY + 36, 20);
        uiPicBank1.drawFrameAt(152, slideY + 36, 24, 2);

        GameCanvas.graphics.setColor(16047506);
        GameCanvas.graphics.fillRect(34, slideY + 95, 170, 148);
        GameCanvas.graphics.setClip(30, slideY + 91, 174, 152);
        uiPicBank1.getTileImage(5);
        for (int x = 34; x < 204; x += uiPicBank1.getWidth(5)) {
            uiPicBank1.drawFrame(x, slideY + 91, 20);
        }
        for (int y = 95; y < 243; y += uiPicBank1.getWidth(5)) {
            uiPicBank1.drawFrameAt(30, y + slideY, 20, 6);
        }
        uiPicBank1.getTileImage(12);
        uiPicBank1.drawFrame(30, slideY + 91, 20);
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        if (slideState < 1) {
            ++slideTick;
            if (slideTick > 5) {
                slideTick = 0;
                ++slideState;
            }
            return;
        }
        // Labels start 40 px left and move 20 px per tick: -40, -20, 0.
        int labelX = slideState < 2 ? -40 + 20 * slideTick : 0;
        uiPicBank1.getTileImage(57);
        uiPicBank1.drawFrame(labelX + 38, 106, 20);
        uiPicBank1.getTileImage(58);
        uiPicBank1.drawFrame(labelX + 38, 143, 20);
        // Challenges done out of 2, or 0 of 0 when challenges are not open.
        int doneCount = hasProgress ? (missionDone[1] ? 1 : 0) + (missionDone[2] ? 1 : 0) : 0;
        uiPicBank1.getTileImage(59);
        uiPicBank1.drawFrame(labelX + 38, 177, 20);
        if (slideState < 2) {
            ++slideTick;
            if (slideTick > 2) {
                slideTick = 0;
                ++slideState;
            }
            return;
        }
        int scoreSlideX;
        int tasksSlideX;
        int comboSlideX;
        // Score, tasks and combo each slide 60 px per tick from 120 px right, staggered by two
        // ticks: at tick 1 score is 60 px off while tasks is still 180 px off.
        if (slideState < 3) {
            scoreSlideX = 120 - (slideTick > 2 ? 120 : 60 * slideTick);
            tasksSlideX = 120 - (slideTick > 4 ? 120 : 60 * (slideTick - 2));
            comboSlideX = 120 - (slideTick > 6 ? 120 : 60 * (slideTick - 4));
        } else {
            scoreSlideX = 0;
            tasksSlideX = 0;
            comboSlideX = 0;
        }
        drawNumber(uiPicBank1.getTileImage(56), scoreSlideX + 124, 109, score, 20, 11);
        drawNumber(uiPicBank1.getTileImage(56), tasksSlideX + 124, 146, doneCount, 20, 11);
        ImageUtils.drawAligned(uiPicBank1.getTileImage(56), tasksSlideX + 144, 146, 160, 0, 16, 19, 20);
        drawNumber(uiPicBank1.getTileImage(56), tasksSlideX + 164, 146, hasProgress ? 2 : 0, 20, 11);
        drawNumber(uiPicBank1.getTileImage(56), comboSlideX + 124, 180, levelMaxCombo, 20, 11);
        if (slideState < 3) {
            ++slideTick;
            if (slideTick > 6) {
                slideTick = 0;
                ++slideState;
            }
            return;
        }
        int star1Frame, star2Frame, star3Frame;
        if (slideState < 4) {
            // Stars advance one frame per two ticks and start four ticks apart: star 2 at tick 4,
            // star 3 at tick 8; each ends on frame 2.
            star1Frame = slideTick > 3 ? 2 : slideTick / 2;
            star2Frame = slideTick > 7 ? 2 : (slideTick - 4) / 2;
            star3Frame = slideTick > 11 ? 2 : (slideTick - 8) / 2;
        } else {
            star1Frame = star2Frame = star3Frame = 2;
        }
        // Without challenges all three stars show; otherwise one for the level plus one per
        // finished challenge.
        int starCount = hasProgress ? 1 + (missionDone[1] ? 1 : 0) + (missionDone[2] ? 1 : 0) : 3;
        uiPicBank1.getTileImage(54);
        ImageUtils.drawAligned(uiPicBank1.image, 52, 208, star1Frame * 26, 0, 26, 24, 20);
        if (starCount > 1) {
            ImageUtils.drawAligned(uiPicBank1.image, 107, 208, star2Frame * 26, 0, 26, 24, 20);
        }
        if (starCount > 2) {
            ImageUtils.drawAligned(uiPicBank1.image, 161, 208, star3Frame * 26, 0, 26, 24, 20);
        }
        if (slideState < 4) {
            ++slideTick;
            // The stage lasts starCount*4 ticks, so fewer stars finish sooner.
            if (slideTick > (starCount << 2) - 1) {
                slideTick = 0;
                ++slideState;
            }
            return;
        }
        // In the final stage each call handles one thing: a message box blocks, a pending return
        // is applied, one queued achievement is shown with its animation rewound by loadAssets,
        // the first-clear hint appears once, and only then are the button and keys live.
        if (MessageBox.isVisible()) {
            return;
        }
        if (returnRequested) {
            mainGame.applyPendingState();
            returnRequested = false;
            return;
        }
        if (mainGame.achievementQueue != null && mainGame.achievementQueue.size() > 0) {
            mainGame.showAchievement(Integer.parseInt(mainGame.achievementQueue.elementAt(0).toString()));
            mainGame.achievementQueue.removeElementAt(0);
            loadAssets();
            return;
        }
        if (mainGame.firstClear) {
            ScriptHandler.showTextBox("\u5b8c\u6210\u5168\u90e8\u6311\u6218\u4efb\u52a1\u53ef\u83b73\u661f\u8bc4\u4ef7\uff01", -1); // complete challenge tasks for 3-star rating
            mainGame.firstClear = false;
            return;
        }

        drawNavButton(true, 34, panelY + 202 - 24);

        switch (GameCanvas.lastKey) {
            case -21:
            case -5:
            case 53:
                // Confirm leaves to state 8; finishing level 29 while it is the highest unlocked
                // shows a message first.
                if (difficultyLevel == GameController.level && difficultyLevel == 29) {
                    MessageBox.showMessage("\u606d\u559c\u901a\u5173", -1); // completed all levels
                }
                mainGame.requestState(8);
                break;
            case -2:
            case 56:
                return;
            case -1:
            case 50:
                return;
        }
    }

    /**
     * Handles a dialog's answer: -22 goes to state 8, -21 to state 2, and either closes the
     * message box.
     */
    public final void returnToMenu() {
        switch (GameCanvas.lastKey) {
            case -22:
                mainGame.requestState(8);
                MessageBox.clearFlags();
                MessageBox.hide();
                break;
            case -21:
                mainGame.requestState(2);
                MessageBox.clearFlags();
                MessageBox.hide();
                return;
        }
    }

    /**
     * World names start 240 px to the right and slide in at 80 px per call, so the intro takes 3
     * calls; input stays off until it ends.
     */
    public final void resetSlide() {
        slideOffset = 240;
        canNavigate = false;
        introPlaying = true;
    }

    public final void drawWorldSelect() {
        GameCanvas.fillScreen(11704446);
        uiData.getTile(32);
        uiData.draw(0, 0, 0);
        // Names are laid out one screen apart: current at the offset, next at +240, previous at
        // -240 after the intro. Indices wrap over the five worlds.
        ImageUtils.drawOutlinedString(GameCanvas.graphics, worldNames[pageIndex], 120 + slideOffset, 20, 17, 16777215, 0);
        ImageUtils.drawOutlinedString(GameCanvas.graphics, worldNames[(pageIndex < 4 ? pageIndex + 1 : 0)], 120 + slideOffset + 240, 20, 17, 16777215, 0);
        if (!introPlaying) {
            ImageUtils.drawOutlinedString(GameCanvas.graphics, worldNames[(pageIndex > 0 ? pageIndex - 1 : 4)], 120 + slideOffset - 240, 20, 17, 16777215, 0);
        }
        if (!introPlaying && !swipeLeft && !swipeRight) {
            uiPicBank1.getTileImage(116);
            if (pageIndex > 0) {
                uiPicBank1.drawFrameAt(27 + wobbleOffsets[scrollX / 2 % 4], 136, 10, 2);
            }
            if (pageIndex < 4) {
                uiPicBank1.drawFrameAt(213 - wobbleOffsets[scrollX / 2 % 4], 136, 6, 0);
            }
        }
        ImageUtils.drawTiledClip(0, 216, 240, 22, 0, 50);
        GameCanvas.graphics.setColor(16777215);
        String desc = GameScreen.worldTexts.getLine(pageIndex);
        // Width is estimated at 12 px per char. A 30-char text is 360 px, so it scrolls 2 px per
        // call from x 240 and restarts when scrollX*2 reaches 600.
        if (desc.length() * 12 < 240) {
            TextBox.drawFontString(desc, 0, 219, 20, true);
            scrollX = 0;
        } else {
            // scroll the description ticker when it is wider than the screen
            GameCanvas.graphics.setClip(0, 219, 240, 14);
            TextBox.drawFontString(desc, 0 - (scrollX << 1) + 240, 219, 20, true);
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            if ((scrollX << 1) >= desc.length() * 12 + 240) {
                scrollX = 0;
            } else {
                ++scrollX;
            }
        }
        uiPicBank1.getTileImage(17);
        uiPicBank1.drawFrame(5, 249, 20);
        uiPicBank1.drawFrameAt(58, 249, 20, 2);
        uiPicBank1.drawFrame(182, 249, 24);
        uiPicBank1.drawFrameAt(235, 249, 24, 2);
        uiPicBank1.getTileImage(88);
        uiPicBank1.drawFrame(5, 249, 20);
        uiPicBank1.drawFrameAt(235, 249, 24, 2);
        uiPicBank1.getTileImage(71);
        uiPicBank1.drawFrame(5, 257, 36);
        uiPicBank1.drawFrameAt(235, 257, 40, 2);
        uiPicBank1.getTileImage(74);
        uiPicBank1.drawFrame(5, 257, 36);
        uiPicBank1.drawFrameAt(235, 257, 40, 2);
        // ── Star rating display ──
        uiPicBank1.getTileImage(114);
        uiPicBank1.drawFrame(14, 263, 20);
        // Per-world totals over levels pageIndex*6 to pageIndex*6 + 5; stars show as starSum/18,
        // six levels times three.
        int scoreSum = 0;
        int starSum = 0;
        for (int lvl = pageIndex * 6; lvl < pageIndex * 6 + 6; ++lvl) {
            scoreSum += GameController.bestScores[lvl];
            starSum += GameController.attempts[lvl];
        }
        drawNumber(uiPicBank1.getTileImage(115), 51, 265, scoreSum, 20, 11);
        ImageUtils.drawAligned(uiPicBank1.getTileImage(54), 136, 257, 52, 0, 26, 24, 20);
        // A one-digit star sum moves 8 px left so it stays against the slash.
        drawNumber(uiPicBank1.getTileImage(115), 193 + (starSum / 10 == 0 ? -8 : 0), 265, starSum, 24, 11);
        ImageUtils.drawAligned(uiPicBank1.getTileImage(115), 189, 265, 100, 0, 10, 11, 20);
        drawNumber(uiPicBank1.getTileImage(115), 200, 265, 18, 20, 11);
        drawConfirmButton();
        drawBackButton();
        // Left starts a swipe to the previous world and Right to the next, unless a swipe is
        // finishing or the edge is reached. Confirm keys open the world only if difficultyLevel/6
        // ≥ pageIndex: difficultyLevel 7 opens pages 0 and 1. -22 returns to screen state 2.
        if (canNavigate && !MessageBox.isVisible()) {
            if (GameScreen.isLeftKey()) {
                if (!slideDone && pageIndex > 0) {
                    swipeRight = true;
                }
            } else if (GameScreen.isRightKey()) {
                if (!slideDone && pageIndex < 4) {
                    swipeLeft = true;
                }
            } else if (53 != GameCanvas.lastKey && -5 != GameCanvas.lastKey
                    && -21 != GameCanvas.lastKey) {
                if (-22 == GameCanvas.lastKey) {
                    mainGame.screen.setState(2);
                }
            } else if (difficultyLevel / 6 < pageIndex) {
                ScriptHandler.showTextBox("\u573a\u666f\u672a\u89e3\u9501", -1); // scene locked
            } else {
                worldChosen = true;
                scrollX = 0;
                levelCursor = 0;
            }
            if (pageIndex < 0) {
                pageIndex = 4;
            }
            if (pageIndex > 4) {
                pageIndex = 0;
            }
        }
        // Swipes move 80 px per call and finish at ±240 after three calls. The page then changes
        // and the offset snaps to 0; the neighbour name was drawn exactly 240 px away, so the snap
        // shows the same picture. scrollX 60 restarts the ticker at x 120.
        if (introPlaying) {
            slideOffset -= 80;
            if (slideOffset <= 0) {
                slideOffset = 0;
                canNavigate = true;
                introPlaying = false;
                return;
            }
        } else {
            if (swipeLeft) {
                canNavigate = false;
                slideOffset -= 80;
                if (slideOffset <= -240) {
                    slideDone = true;
                }
            }
            if (swipeRight) {
                canNavigate = false;
                slideOffset += 80;
                if (slideOffset >= 240) {
                    slideDone = true;
                }
            }
            if (slideDone) {
                canNavigate = true;
                if (swipeLeft) {
                    pageIndex++;
                    scrollX = 60;
                    slideDone = false;
                    swipeLeft = false;
                    slideOffset = 0;
                }
                if (swipeRight) {
                    pageIndex--;
                    scrollX = 60;
                    slideDone = false;
                    swipeRight = false;
                    slideOffset = 0;
                }
                if (pageIndex < 0) {
                    pageIndex = 4;
                }
                if (pageIndex > 4) {
                    pageIndex = 0;
                }
            }
        }
    }

    public final void drawLevelGrid() {
        GameCanvas.fillScreen(11704446);
        uiData.getTile(32);
        uiData.draw(0, 0, 0);
        ImageUtils.drawOutlinedString(GameCanvas.graphics, worldNames[pageIndex], 120, 20, 17, 16777215, 0);
        ImageUtils.drawTiledClip(0, 211, 240, 43, 0, 50);
        // worldChosen resets scrollX to 0, so for the first 10 calls the slots come in from the
        // right (240 px at 0, 24 px less per call) and the info strip comes in from both sides at
        // 16 px per step.
        int slideIn = scrollX < 10 ? (10 - scrollX) * 24 : 0;
        for (int slot = 0; slot < 6; ++slot) {
            uiPicBank1.getTileImage(slot == 5 ? 16 : 15);
            uiPicBank1.drawFrame(9 + slot * 38 + slideIn, 232, 6);
            // Slot look: locked when its level index exceeds difficultyLevel, the unlock flash
            // once the slide-in is over, a special icon for slot 5, otherwise its number 1 to 5.
            if (difficultyLevel < slot + pageIndex * 6) {
                uiPicBank1.getTileImage(126);
                uiPicBank1.drawFrame(9 + slot * 38 + slideIn + 16, 232, 3);
            } else if (slot == difficultyLevel % 6 && flashing && scrollX > 10) {
                drawFlashEffect(9 + slot * 38 + slideIn + 16, 232);
            } else if (slot == 5) {
                uiPicBank1.getTileImage(19);
                uiPicBank1.drawFrame(9 + slot * 38 + slideIn + 16, 232, 3);
            } else {
                drawNumber(uiPicBank1.getTileImage(30), 9 + slot * 38 + slideIn + 11, 226, slot + 1, 6, 10);
            }
            if (slot == levelCursor) {
                uiPicBank1.getTileImage(14);
                uiPicBank1.drawFrame(6 + slot * 38 + slideIn, 232, 6);
            }
        }
        int offsetX = scrollX < 10 ? (10 - scrollX) << 4 : 0;
        uiPicBank1.getTileImage(17);
        uiPicBank1.drawFrame(5 - offsetX, 255, 20);
        uiPicBank1.drawFrameAt(58 - offsetX, 255, 20, 2);
        uiPicBank1.drawFrame(offsetX + 182, 255, 24);
        uiPicBank1.drawFrameAt(offsetX + 235, 255, 24, 2);
        uiPicBank1.getTileImage(114);
        uiPicBank1.drawFrame(14 - offsetX, 269, 20);
        // The selected level shows attempts[level] filled stars out of three.
        int level = pageIndex * 6 + levelCursor;
        drawNumber(uiPicBank1.getTileImage(115), 51 - offsetX, 271, GameController.bestScores[level], 20, 11);
        for (int i = 0; i < 3; i++) {
            ImageUtils.drawAligned(uiPicBank1.getTileImage(GameController.attempts[level] >= i + 1 ? 54 : 55), 141 + i * 26 + offsetX, 263, 52, 0, 26, 24, 20);
        }
        scrollX++;
        drawConfirmButton();
        drawBackButton();
        // Input waits while a message box or dialog is open. Left and Right wrap the cursor over 0
        // to 5; -22 returns to world select. Confirm on an unlocked level sets
        // GameController.level and goes to state 2, or to imageCache.select(0) when
        // difficultyLevel is above 1 without hardMode.
        if (MessageBox.isVisible() || ScriptHandler.dialogActive) {
            return;
        }
        if (GameScreen.isLeftKey()) {
            --levelCursor;
        } else if (GameScreen.isRightKey()) {
            ++levelCursor;
        } else if (53 != GameCanvas.lastKey && -5 != GameCanvas.lastKey && -21 != GameCanvas.lastKey) {
            if (GameCanvas.lastKey == -22) {
                worldChosen = false;
            }
        } else if (difficultyLevel < levelCursor + pageIndex * 6) {
            ScriptHandler.showTextBox("\u5173\u5361\u672a\u5f00\u542f", -1);// level not opened
        } else {
            GameController.level = levelCursor + pageIndex * 6;
            if (difficultyLevel > 1 && !GameController.hardMode) {
                GameScreen.imageCache.select(0);
            } else {
                mainGame.requestState(2);
            }
        }
        if (levelCursor < 0) {
            levelCursor = 5;
        }
        if (levelCursor > 5) {
            levelCursor = 0;
        }
    }

    /**
     * Arms the skill effect; drawFlashEffect clears effectActive when its sequence ends.
     */
    public static void startSkillFlash(int skill) {
        effectActive = true;
        flashTimer = 0;
        effectId = skill;
    }

    /**
     * Arms the unlock flash that drawLevelGrid plays on the newest slot through drawFlashEffect.
     */
    public static void startFlash() {
        flashing = true;
        flashTimer = 0;
    }

    /**
     * Timer 0 and 1 show the lock icon; 2 to 9 step through teach tiles 34 to 37, two calls each.
     * From 9 on both flags drop, and at tutorial step 1 the step advances, a dialog starts and
     * data is saved. flashTimer keeps counting afterwards but nothing is drawn past 9.
     */
    public static void drawFlashEffect(int x, int y) {
        if (flashTimer < 2) {
            uiPicBank1.getTileImage(126);
            uiPicBank1.drawFrame(x, y, 3);
        } else if (flashTimer <= 9) {
            teachBank.getTileImage(34 + (flashTimer - 2) / 2);
            if (teachBank.image != null) {
                teachBank.drawFrame(x, y, 3);
            }
        }
        if (flashTimer >= 9) {
            effectActive = false;
            flashing = false;
            if (GameScreen.tutorialStep == 1) {
                ++GameScreen.tutorialStep;
                ScriptHandler.startDialog(0, 0, 1);
                GameScreen.saveAllData();
            }
        }
        ++flashTimer;
    }

    /**
     * Bottom-left soft-key label; drawBackButton places the matching label at the bottom-right.
     */
    private static void drawConfirmButton() {
        uiPicBank1.getTileImage(124);
        uiPicBank1.drawFrame(1, 318, 36);
        GameScreen.drawOutlinedFontText("\u786e\u8ba4", 16777215, 5778435, 21, 315, 33); //确认
    }

    private static void drawBackButton() {
        uiPicBank1.getTileImage(124);
        uiPicBank1.drawFrame(239, 318, 40);
        GameScreen.drawOutlinedFontText("\u8fd4\u56de", 16777215, 5778435, 219, 315, 33); //返回
    }

    /**
     * Shows the current help page with a page/total counter; the arrows appear only when an
     * earlier or later page exists.
     */
    public final void drawHelp() {
        GameCanvas.graphics.setColor(16772569);
        GameCanvas.graphics.fillRect(31, 56, 176, 212);
        drawFrame(31, 56, 176, 216);
        uiPicBank1.getTileImage(4);
        int titleX = 31 + (176 - uiPicBank1.getWidth(uiPicBank1.getCurrentIndex())) / 2;
        uiPicBank1.drawFrame(titleX, 37, 20);
        uiPicBank1.getTileImage(81);
        uiPicBank1.drawFrame(titleX + 18, 44, 20);
        uiPicBank1.drawFrameAt(titleX + 18 + 80, 44, 24, 2);
        uiPicBank1.getTileImage(82);
        for (int x = titleX + 18 + 15; x < titleX + 18 + 15 + 50; x += 18) {
            uiPicBank1.drawFrame(x, 44, 20);
        }
        uiPicBank1.getTileImage(80);
        uiPicBank1.drawFrame(titleX + 18 + 2, 46, 20);
        GameScreen.drawOutlinedFontText("\u5e2e\u52a9", 16777215, 0, titleX + 18 + 46, 45, 17);
        uiPicBank1.getTileImage(70);
        uiPicBank1.drawFrame(titleX - 15, 37, 20);
        uiPicBank1.drawFrameAt(titleX - 15 + 3 + uiPicBank1.getWidth(4), 37, 20, 2);
        drawNavButton(true, 40, 248);
        drawNavButton(false, 170, 248);
        GameScreen.helpText.drawText(43, 68, 20, false, 3);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawString(GameScreen.page + "/" + GameScreen.pageCount, 119, 252, 33);
        drawScrollButtons(119, 252 - GameCanvas.fontHeight / 2, 60, GameScreen.page > 1, GameScreen.page < GameScreen.pageCount);
    }

    /**
     * Arrow x positions are fixed at 89 and 149, either side of the page counter at 119.
     */
    private static void drawScrollButtons(int x, int y, int width, boolean showLeft, boolean showRight) {
        uiPicBank1.getTileImage(100);
        if (showLeft) {
            uiPicBank1.drawFrameAt(89, y, 10, 0);
        }
        if (showRight) {
            uiPicBank1.drawFrameAt(149, y, 6, 2);
        }
    }

    /**
     * Same layout as drawHelp, filled from aboutText.
     */
    public final void drawAbout() {
        GameCanvas.graphics.setColor(16772569);
        GameCanvas.graphics.fillRect(31, 56, 176, 212);
        drawFrame(31, 56, 176, 216);
        uiPicBank1.getTileImage(4);
        int titleX = 31 + (176 - uiPicBank1.getWidth(uiPicBank1.getCurrentIndex())) / 2;
        uiPicBank1.drawFrame(titleX, 37, 20);
        uiPicBank1.getTileImage(81);
        uiPicBank1.drawFrame(titleX + 18, 44, 20);
        uiPicBank1.drawFrameAt(titleX + 18 + 80, 44, 24, 2);
        uiPicBank1.getTileImage(82);
        for (int x = titleX + 18 + 15; x < titleX + 18 + 15 + 50; x += 18) {
            uiPicBank1.drawFrame(x, 44, 20);
        }
        uiPicBank1.getTileImage(80);
        uiPicBank1.drawFrame(titleX + 18 + 2, 46, 20);
        GameScreen.drawOutlinedFontText("\u5173\u4e8e", 16777215, 0, titleX + 18 + 46, 45, 17);
        uiPicBank1.getTileImage(70);
        uiPicBank1.drawFrame(titleX - 15, 37, 20);
        uiPicBank1.drawFrameAt(titleX - 15 + 3 + uiPicBank1.getWidth(4), 37, 20, 2);
        drawNavButton(true, 40, 248);
        drawNavButton(false, 170, 248);
        GameScreen.aboutText.drawText(43, 68, 20, false, 3);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.drawString(GameScreen.page + "/" + GameScreen.pageCount, 119, 252, 33);
        drawScrollButtons(119, 252 - GameCanvas.fontHeight / 2, 60, GameScreen.page > 1, GameScreen.page < GameScreen.pageCount);
    }

    /**
     * Builds a border from tiles: top corners from 83, bottom corners from 1 with tile 2 beside
     * them, top edge and sides tiled with 84, bottom edge tiled with 3 between the inner bottom
     * pieces. Each run is clipped so the last repeated tile cannot overrun, and the clip returns
     * to the full 240×320 screen at the end.
     */
    private static void drawFrame(int x, int y, int width, int height) {
        uiPicBank1.getTileImage(83);
        uiPicBank1.drawFrameAt(x, y, 20, 2);
        uiPicBank1.drawFrame(x + width, y, 24);
        uiPicBank1.getTileImage(1);
        uiPicBank1.drawFrame(x, y + height, 36);
        uiPicBank1.drawFrameAt(x + width, y + height, 40, 2);
        uiPicBank1.getTileImage(2);
        uiPicBank1.drawFrame(x + uiPicBank1.getWidth(1), y + height, 36);
        uiPicBank1.drawFrameAt(x + width - uiPicBank1.getWidth(1), y + height, 40, 2);
        uiPicBank1.getTileImage(84);
        GameCanvas.graphics.setClip(x, y, width - uiPicBank1.getWidth(83), uiPicBank1.getHeight(84));
        for (int i = x + uiPicBank1.getWidth(83); i < x + width - uiPicBank1.getWidth(83); i += uiPicBank1.getWidth(84)) {
            uiPicBank1.drawFrame(i, y, 20);
        }
        GameCanvas.graphics.setClip(x, y, width, height - uiPicBank1.getHeight(1));
        for (int i = y + uiPicBank1.getHeight(83); i < y + height - uiPicBank1.getHeight(1); i += uiPicBank1.getWidth(84)) {
            uiPicBank1.drawFrameAt(x, i, 20, 6);
            uiPicBank1.drawFrameAt(x + width, i, 24, 5);
        }
        uiPicBank1.getTileImage(3);
        GameCanvas.graphics.setClip(x + uiPicBank1.getWidth(1) + uiPicBank1.getWidth(2), y, width - (uiPicBank1.getWidth(1) + uiPicBank1.getWidth(2) << 1), height);
        for (int i = x + uiPicBank1.getWidth(1) + uiPicBank1.getWidth(2); i < x + width - (uiPicBank1.getWidth(1) + uiPicBank1.getWidth(2)); i += uiPicBank1.getWidth(3)) {
            uiPicBank1.drawFrame(i, y + height, 36);
        }
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Fills the darker strip behind a panel's bottom buttons: two 41×24 blocks near the corners
     * joined by a 12-px band.
     */
    private static void drawPanelBase(int x, int y, int width, int height) {
        GameCanvas.graphics.setColor(16037632);
        GameCanvas.graphics.fillRect(x + 6, y + height - 30, 41, 24);
        GameCanvas.graphics.fillRect(x + width - 30 - 17, y + height - 30, 41, 24);
        GameCanvas.graphics.fillRect(x + 6, y + height - 30, width - 12, 12);
    }

    /**
     * Base tile 102 and its second copy form the button; the icon, 101 for confirm and 97
     * otherwise, is centred on their seam.
     */
    private static void drawNavButton(boolean confirm, int x, int y) {
        uiPicBank1.getTileImage(102);
        uiPicBank1.drawFrame(x, y, 20);
        uiPicBank1.drawFrameAt(x + uiPicBank1.getWidth(102), y, 20, 2);
        if (confirm) {
            uiPicBank1.getTileImage(101);
        } else
            uiPicBank1.getTileImage(97);
        uiPicBank1.drawFrame(x + uiPicBank1.getWidth(102), y + uiPicBank1.getHeight(102) / 2, 3);
    }

    public final void drawSettings() {
        // The three frame images are fetched once on the first call and kept.
        if (cornerImage == null) {
            cornerImage = uiPicBank1.getTileImage(89);
            topEdgeImage = uiPicBank1.getTileImage(72);
            sideEdgeImage = uiPicBank1.getTileImage(73);
        }
        int cornerWidth = cornerImage.getWidth();
        int cornerHeight = cornerImage.getHeight();
        int topEdgeWidth = topEdgeImage.getWidth();
        int sideEdgeHeight = sideEdgeImage.getHeight();
        // Repeat counts: with a 10-px corner and 20-px edge, (180 - 20)/20 + 1 = 9 top tiles.
        int horizontalTileCount = (180 - (cornerWidth << 1)) / topEdgeImage.getWidth() + 1;
        int verticalTileCount = (100 - (cornerHeight << 1)) / sideEdgeImage.getHeight() + 1;
        GameCanvas.graphics.setColor(16772569);
        GameCanvas.graphics.fillRect(40, 120, 160, 80);
        for (int i = 0; i < horizontalTileCount; i++) {
            ImageUtils.drawRotatedImage(topEdgeImage, cornerWidth + 30 + i * topEdgeWidth, 110, 20, 0);
            ImageUtils.drawRotatedImage(topEdgeImage, cornerWidth + 30 + i * topEdgeWidth, 210, 36, 3);
        }
        for (int i = 0; i < verticalTileCount; i++) {
            ImageUtils.drawRotatedImage(sideEdgeImage, 210, cornerHeight + 110 + sideEdgeHeight * i, 24, 0);
            ImageUtils.drawRotatedImage(sideEdgeImage, 30, cornerHeight + 110 + sideEdgeHeight * i, 20, 2);
        }
        ImageUtils.drawRotatedImage(cornerImage, 30, 110, 20, 1);
        ImageUtils.drawRotatedImage(cornerImage, 210, 110, 24, 3);
        ImageUtils.drawRotatedImage(cornerImage, 210, 210, 40, 2);
        ImageUtils.drawRotatedImage(cornerImage, 30, 210, 36, 0);

        uiPicBank1.getTileImage(71);
        uiPicBank1.drawFrameAt(30, 118, 36, 0);
        uiPicBank1.getTileImage(88);
        uiPicBank1.drawFrameAt(30, 110, 20, 0);
        uiPicBank1.getTileImage(74);
        uiPicBank1.drawFrameAt(30, 118, 36, 0);
        uiPicBank1.getTileImage(4);
        uiPicBank1.getTileImage(81);
        uiPicBank1.drawFrame(60, 126, 20);
        uiPicBank1.drawFrameAt(180, 126, 24, 2);
        uiPicBank1.getTileImage(82);
        for (int i = 75; i < 165; i += 18) {
            uiPicBank1.drawFrame(i, 126, 20);
        }
        uiPicBank1.getTileImage(80);
        uiPicBank1.drawFrame(65, 128, 20);
        uiPicBank1.drawFrame(175, 128, 24);
        GameScreen.drawOutlinedFontText("\u6e38\u620f\u8bbe\u7f6e", 16777215, 0, 120, 127, 17);

        uiPicBank1.getTileImage(109);
        uiPicBank1.drawFrame(110, 170, 10);
        uiPicBank1.getTileImage(106);
        uiPicBank1.drawFrame(120, 170, 6);
        // Tile 106 is drawn for the speaker; when sound is off, tile 105 replaces it for the
        // second draw.
        if (!GameScreen.soundOn) {
            uiPicBank1.getTileImage(105);
        }
        uiPicBank1.drawFrame(120, 170, 6);

        // volume bars
        GameCanvas.graphics.setColor(10229260);
        // Five bars, each 7 px further right and 3 px taller and higher than the last; the first
        // volumeLevel bars are filled, e.g. volume 3 fills bars 0 to 2.
        for (int i = 0; i < 5; ++i) {
            if (i + 1 <= GameScreen.volumeLevel) {
                GameCanvas.graphics.fillRect(138 + i * 7, 165 - i * 3, 4, 10 + i * 3);
            } else {
                GameCanvas.graphics.drawRect(138 + i * 7, 165 - i * 3, 4, 10 + i * 3);
            }
        }

        drawNavButton(false, 173, 182);
    }

    public final void drawStatusBar() {
        uiPicBank1.getTileImage(130);
        uiPicBank1.drawFrameAt(25, 28, 20, 0);

        uiPicBank1.getTileImage(133);
        uiPicBank1.drawFrameAt(0, 0, 20, 0);

        // Negative lives are written back as 0, changing game state, not just the display.
        if (GameController.lives < 0)
            GameController.lives = 0;

        uiPicBank1.getTileImage(134);
        uiPicBank1.drawFrame(47, 35, 20);
        drawNumber(uiPicBank1.getTileImage(30), 58, 31, GameController.lives, 20, 10);
        int hurtTick;
        // While the cursor's blink timer is 1 to 4 a hurt mark alternates: 1 and 2 show tile 75, 3
        // and 4 tile 76.
        if (GameCanvas.inRange(hurtTick = GameController.cursor.getBlinkTimer(), 1, 4)) {
            teachBank.getTileImage(75 + (hurtTick - 1) / 2 % 2);
            teachBank.drawFrame(61, 40, 3);
        }

        uiPicBank1.getTileImage(129);
        uiPicBank1.drawFrameAt(120, 0, 17, 0);

        // Remaining time is timeLimit minus elapsed whole seconds; practice mode shows the full
        // limit.
        remainingSeconds = (int) (mainGame.timeLimit - ScriptHandler.elapsedTime() / 1000L);
        if (Player2.practiceMode) {
            remainingSeconds = mainGame.timeLimit;
        }
        int minutes = remainingSeconds / 60;
        int seconds = remainingSeconds % 60;
        if (minutes <= 0) {
            minutes = seconds == 60 ? -1 : 0;
        }
        if (seconds == 60) {
            seconds = 0;
            ++minutes;
        }
        // outside play the clock stays frozen at the last shown value
        if (GameController.state != 1) {
            minutes = lastMinutes;
            seconds = lastSeconds;
        }
        // Negative seconds clamp to 0; e.g. -5 s gives minutes 0 and shows 00:00.
        if (seconds < 0) {
            seconds = 0;
        }
        // Minutes are right-aligned and seconds left-aligned against the colon at x 120.
        drawTimeDigits(uiPicBank1.getTileImage(128), 117, 4, minutes, 24, 11);
        ImageUtils.drawAligned(uiPicBank1.getTileImage(128), 120, 4, 100, 0, 10, 8, 17);
        drawTimeDigits(uiPicBank1.getTileImage(128), 123, 4, seconds, 20, 11);
        uiPicBank1.getTileImage(124);
        uiPicBank1.drawFrameAt(23, 306, 3, 0);
        ImageUtils.drawAligned(uiPicBank1.getTileImage(125), 23, 306, 0, 0, 27, 14, 3);

        if (GameScreen.shopUnlocked) {
            uiPicBank1.getTileImage(132);
            uiPicBank1.drawFrameAt(240, 316, 40, 0);
        }

        // The values drawn are stored so the frozen display outside play can reuse them.
        lastMinutes = minutes;
        lastSeconds = seconds;
    }

    /**
     * Digit strips hold digitCount equal cells, digit d at source x d*width; the 8 bit
     * (Graphics.RIGHT) makes x the right edge. Example: 110-px strip, 11 cells, value 305 uses
     * source x 30, 0, 50. value must be non-negative, since a minus sign cannot parse as a digit.
     */
    public static void drawNumber(Image image, int x, int y, int value, int anchor, int digitCount) {
        String text = "" + value;
        int digitWidth = image.getWidth() / digitCount;
        if ((anchor & 8) == 8) {
            x -= text.length() * digitWidth;
        }
        for (int i = 0; i < text.length(); i++) {
            ImageUtils.drawAligned(image, x + i * digitWidth, y, Integer.parseInt(text.substring(i, i + 1)) * digitWidth, 0, digitWidth, image.getHeight(), 20);
        }
    }

    /**
     * Like drawNumber but zero-pads to two digits: 7 draws as 07.
     */
    private static void drawTimeDigits(Image image, int x, int y, int value, int anchor, int digitCount) {
        String text = "" + value;
        int digitWidth = image.getWidth() / digitCount;
        if (value < 10) {
            text = "0" + text;
        }
        if ((anchor & 8) == 8) {
            x -= text.length() * digitWidth;
        }
        for (int i = 0; i < text.length(); i++) {
            ImageUtils.drawAligned(image, x + i * digitWidth, y, Integer.parseInt(text.substring(i, i + 1)) * digitWidth, 0, digitWidth, image.getHeight(), 20);
        }
    }

    /**
     * For a sheet of columns × rows cells: width from columns, height from rows, and digits taken
     * from the top row of cells.
     */
    public static void drawScoreDigits(Image image, int x, int y, int value, int anchor, int columns, int rows, int row) {
        String text = "" + value;
        int digitWidth = image.getWidth() / columns;
        if ((anchor & 8) == 8) {
            x -= text.length() * digitWidth;
        }
        int digitHeight = image.getHeight() / rows;
        for (int i = 0; i < text.length(); i++) {
            ImageUtils.drawAligned(image, x + i * digitWidth, y, Integer.parseInt(text.substring(i, i + 1)) * digitWidth, 0, digitWidth, digitHeight, 20);
        }
    }

    /**
     * Lazy setup for the achievement animation; cjDataStore and cjImageBank must exist before
     * createAchievementAnim reads them. Each call rewinds the animation.
     */
    public final void loadAssets() {
        if (cjDataStore == null) {
            cjDataStore = new TileCache(this, "cjdata", 40);
        }
        if (cjImageBank == null) {
            cjImageBank = Player2.seqData;
        }
        if (achievementAnim == null) {
            achievementAnim = createAchievementAnim(144);
            createAchievementAnim(145);
        }
        achievementAnim.reset();
    }

    /**
     * Builds an Animation on cjDataStore and loads it from the bank's data at the offset stored
     * for entry offset.
     */
    private Animation createAchievementAnim(int offset) {
        Animation anim = new Animation(cjDataStore, offset, 0);
        anim.load(cjImageBank.getData(), cjImageBank.getOffset(offset));
        return anim;
    }

    /**
     * Requests the previous state and applies it at once.
     */
    public final void returnToPrevState() {
        mainGame.requestState(mainGame.prevState);
        mainGame.applyPendingState();
    }

    /**
     * Needs loadAssets first. Plays one frame per call; when finished it shows the pending
     * achievement and returns to the previous state.
     */
    public final void paintAchievementPanel() {
        achievementAnim.draw(120, 160, 20, 0, -1);
        if (achievementAnim.isFinished()) {
            mainGame.showAchievement(mainGame.pendingAchievement);
            returnToPrevState();
            return;
        }
        achievementAnim.nextFrame();
    }

    /**
     * Scrolls a grid of 55-px tiles diagonally, 2 px per call. The grid runs from -1 to 6 so tiles
     * cover the edges while shifting, and the offset wraps at 110 px, two tile widths.
     */
    public final void drawTiledBackground() {
        int i, j, index;

        index = 0;
        for (i = -1; i < 7; ++i) {
            for (j = -1; j < 7; ++j) {
                ++index;
                // Tile choice follows index % 7: remainders 0 to 6 give 21, 18, 19, 20, 21, 18,
                // 19.
                if (index % 7 == 0) uiPicBank.getTileImage(21);
                if (index % 7 == 1) uiPicBank.getTileImage(18);
                if (index % 7 == 2) uiPicBank.getTileImage(19);
                if (index % 7 == 3) uiPicBank.getTileImage(20);
                if (index % 7 == 4) uiPicBank.getTileImage(21);
                if (index % 7 == 5) uiPicBank.getTileImage(18);
                if (index % 7 == 6) uiPicBank.getTileImage(19);
                if (index % 7 == 7) uiPicBank.getTileImage(20);
                uiPicBank.drawFrame(i * 55 - tileOffsetX, j * 55 - 55 + tileOffsetY, 20);
            }
        }

        // Scrolling is frozen in screen state 6. tileTick is reset on the same call that makes it
        // 1, so the offset advances every call.
        if (GameScreen.currentState != 6) {
            tileTick++;
            if (tileTick == 1) {
                tileTick = 0;
                tileOffsetX += 2;
                tileOffsetY += 2;
                if (tileOffsetX >= 110) {
                    tileOffsetX = 0;
                    tileOffsetY = 0;
                }
            }
        }
    }
}
