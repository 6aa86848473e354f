/*
 * Drives the MIDP canvas: a thread repaints about every 70 ms, and each paint turns the key events
 * gathered since the last frame into per-frame key state before handing the Graphics to
 * GameScreen. The static draw helpers go through the shared graphics field, which is set only
 * while paint runs, so they must be called from inside a frame. It also provides table-based sine
 * and cosine in whole degrees, an inclusive random helper and an accumulating run timer. A
 * 197-byte save buffer is kept as record 1 of an RMS store and read or written as packed
 * little-endian fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import st.STA;

public final class GameCanvas extends Canvas implements Runnable {
    // Input/render state
    public static Font font;
    /**
     * Font and fontHeight are set in one static initializer expression, so the height is ready
     * before any drawing.
     */
    public static int fontHeight = (font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)).getHeight();
    public static int lastKey;
    public static int pressedKey;
    public static int releasedKey;
    private static int pendingKey;
    public static int frameCount;
    private static int heldKeys;
    private static int pressedKeys;
    private static int pressedThisFrame;
    private static int releasedThisFrame;
    private static boolean started;
    public static int speed = 100;
    private static boolean paused;
    private static boolean active;
    private static GameScreen gameLogic;
    public static Graphics graphics;
    private static Sprite sprite;
    private static Image spriteImage;
    private static Random random;
    private static int[] sinTable;
    private static int[] angleTable;
    private static long runTime;
    private static long startTime;
    private static boolean timing;
    private static byte[] saveData;

    public GameCanvas() {
        gameLogic = new GameScreen(this);
        // Clear key states
        lastKey = 0x0fffffff;
        pressedKey = 0x0fffffff;
        releasedKey = 0x0fffffff;
        pendingKey = 0x0fffffff;
        frameCount = 0;
        heldKeys = 0;
        pressedKeys = 0;
        pressedThisFrame = 0;
        releasedThisFrame = 0;
        started = false;

        setFullScreenMode(true);
        random = new Random(System.currentTimeMillis());
        // Also clears paused, not only setting active.
        GameCanvas.setActive(true);
        this.getWidth();
        this.getHeight();
    }

    /**
     * Each pass sets a deadline 70 ms ahead, forces a synchronous repaint, then sleeps in 10 ms
     * steps until the deadline. A frame that overruns is followed at once by the next. Any
     * exception that escapes the loop destroys the MIDlet.
     */
    public synchronized void run() {
        try {
            for (;;) {
                long frameEnd = System.currentTimeMillis() + 70L;
                repaint();
                serviceRepaints();
                while (frameEnd > System.currentTimeMillis()) {
                    try {
                        Thread.sleep(10L);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            STA.instance.notifyDestroyed();
        }
    }

    public void showNotify() {
    }

    public static void setActive(boolean value) {
        active = value;
        paused = false;
    }

    /**
     * Pauses only once per hide; the overlay that paint then draws waits for key -21 before
     * gameLogic.resume is called.
     */
    public void hideNotify() {
        if (paused) {
            return;
        }
        paused = true;
        if (gameLogic != null) {
            gameLogic.pause();
        }

    }

    /**
     * Stores the raw code for the next frame and sets the key's bit in both the per-frame mask and
     * the pressed mask; codes that keyToBit maps to -1 change only the raw fields. frameCount
     * restarts, so it counts frames since the last press.
     */
    protected void keyPressed(int keyCode) {
        pendingKey = keyCode;
        pressedKey = keyCode;
        frameCount = 0;
        int key = GameScreen.keyToBit(keyCode);
        if (key > -1) {
            pressedThisFrame |= (1 << key);
            pressedKeys |= (1 << key);
        }
    }

    /**
     * Marks the release for paint to handle and drops the key from the held masks at once; the raw
     * pressed and last key values are reset whichever key was released.
     */
    protected void keyReleased(int keyCode) {

        releasedKey = keyCode;
        int bit = GameScreen.keyToBit(keyCode);
        if (bit > -1) {
            releasedThisFrame |= (1 << bit);
        }
        lastKey = 0x0fffffff;
        pressedKey = 0x0fffffff;
        bit = GameScreen.keyToBit(keyCode);
        if (bit > -1) {
            heldKeys &= ~(1 << bit);
            pressedKeys &= ~(1 << bit);
        }
    }

    public void paint(Graphics canvasGraphics) {
        graphics = canvasGraphics;
        if (sprite == null) {
            spriteImage = Image.createImage(10, 10);
            sprite = new Sprite(spriteImage);
        }

        // The clip is fixed to a 240×320 screen whatever the actual canvas size.
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(font);
        // While paused and active, only the overlay is drawn and every pending key is discarded
        // after the check for -21.
        if (paused && active) {
            // Pause overlay
            LoadingScreen.drawPaused();

            if (pendingKey == -21) {
                paused = false;
                if (gameLogic != null)
                    gameLogic.resume();
            }
            pendingKey = 0x0fffffff;
            releasedKey = 0x0fffffff;
            pressedKey = 0x0fffffff;
            return;
        }
        gameLogic.applyPendingState();
        // lastKey holds the key pressed since the previous frame for exactly this frame;
        // pendingKey is then cleared so the key is not seen twice.
        lastKey = pendingKey;
        pendingKey = 0x0fffffff;
        // heldKeys therefore holds only the bits pressed since the last frame; clearing bits 0–19
        // of pressedThisFrame starts the next frame's collection.
        heldKeys = pressedThisFrame;
        for (int i = 0; i < 20; i++) {
            pressedThisFrame &= ~(1 << i);
        }
        gameLogic.paint(graphics);
        frameCount++;
        if (releasedKey != 0x0fffffff) {
            releasedKey = 0x0fffffff;
            pressedKey = 0x0fffffff;
        }
        // Released bits leave pressedKeys only after gameLogic.paint, so a key pressed and
        // released within one frame is still visible to that frame.
        for (int bit = 0; bit < 20; bit++) {
            if (((releasedThisFrame >> bit) & 1) > 0) {
                releasedThisFrame &= ~(1 << bit);
                pressedKeys &= ~(1 << bit);
            }
        }
        // Reset so that the static draw helpers work only during paint.
        graphics = null;
    }

    public static void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws the sub-rectangle (srcX, srcY, w, h) of image at (x, y) by narrowing the clip to the
     * destination and offsetting the whole image. Example: srcX 16 draws the image at x - 16, so
     * source column 16 lands on x. clipRect intersects with the current clip, which is restored
     * afterwards.
     */
    public static void drawImageClipped(Image image, int x, int y, int srcX, int srcY, int w, int h) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        graphics.clipRect(x, y, w, h);
        graphics.drawImage(image, x - srcX, y - srcY, 20);
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Transform 0 draws directly. Otherwise the shared Sprite is loaded with the image, painted
     * with the transform, then reset to its 10×10 placeholder image with no transform.
     */
    public static void drawSprite(Image image, int x, int y, int transform) {
        int anchor = 20;
        if (transform == 0) {
            graphics.drawImage(image, x, y, anchor);
            return;
        }

        if (transform == 1) {
            int w = image.getWidth();
            int h = image.getHeight();
            int offsetX = x;
            int offsetY = y;
            sprite.setImage(image, w, h);
            // With the anchor fixed at 20 (TOP | LEFT), anchor & 13 is 4 and anchor & 50 is 16, so
            // both switches take the default branch and the position stays at (x, y).
            switch (anchor & 13) {
                default:
                    break;
                case 1:
                    offsetX -= w >> 1;
                    break;
                case 8:
                    offsetX -= w;
                    break;
            }
            switch (anchor & 50) {
                default:
                    break;
                case 2:
                    offsetY -= h >> 1;
                    break;
                case 32:
                    offsetY -= h;
                    break;
            }
            // Transform 1 is the library's TRANS_MIRROR_ROT180, a vertical flip. A second paint
            // one pixel higher, clipped to the top row, then places the flipped image's second row
            // on that row.
            sprite.setTransform(1);
            sprite.setPosition(offsetX, offsetY);
            sprite.paint(graphics);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();
            graphics.setClip(offsetX, offsetY, w, 1);
            sprite.setPosition(offsetX, offsetY - 1);
            sprite.paint(graphics);
            graphics.setClip(clipX, clipY, clipW, clipH);
            sprite.setImage(spriteImage, 10, 10);
            sprite.setTransform(0);
            return;
        }

        int w = image.getWidth();
        int h = image.getHeight();
        sprite.setImage(image, w, h);
        sprite.setTransform(transform);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        sprite.setImage(spriteImage, 10, 10);
        sprite.setTransform(0);
    }

    /**
     * Returns a value in min..max inclusive. Example: randomInt(3, 5) has a span of 3 and yields
     * |n| % 3 + 3, so one of 3, 4 or 5. A span of 0 logs a warning and returns min.
     */
    public static int randomInt(int min, int max) {
        int span = max - min + 1;
        if (span == 0) {
            Animation.logTagged("Warning", "NextInt max - min + 1 == 0");
            return min;
        }
        int value = random.nextInt();
        value = Math.abs(value);
        return value % (max - min + 1) + min;
    }

    /**
     * Reads 91 unsigned shorts into sinTable, one for each degree from 0 to 90, and 90 into
     * angleTable, whose last entry is set to Integer.MAX_VALUE. Any read failure is rethrown
     * unchecked.
     */
    public static void loadTriangleTable(DataInputStream stream) {
        try {
            sinTable = new int[91];
            angleTable = new int[91];
            for (int i = 0; i < 91; i++) {
                sinTable[i] = stream.readUnsignedShort();
            }
            for (int i = 0; i < 90; i++) {
                angleTable[i] = stream.readUnsignedShort();
            }
            angleTable[90] = 0x7fffffff;
            Animation.logTagged("Load", "Triangle Table End");
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Takes whole degrees 0–359 and folds them onto the first-quadrant table. Example: sin(200)
     * falls in quadrant 2 and returns -sinTable[20]. Angles of 360 or more return 0.
     */
    public static int sin(int angle) {
        switch (angle / 90) {
        case 0:
            return sinTable[angle];
        case 1:
            return sinTable[180 - angle];
        case 2:
            return -sinTable[angle - 180];
        case 3:
            return -sinTable[360 - angle];
        }
        return 0;
    }

    /**
     * Uses the same table shifted by a quarter turn: cos(0) returns sinTable[90] and cos(100)
     * returns -sinTable[10].
     */
    public static int cos(int angle) {
        switch (angle / 90) {
        case 0:
            return sinTable[90 - angle];
        case 1:
            return -sinTable[angle - 90];
        case 2:
            return -sinTable[270 - angle];
        case 3:
            return sinTable[angle - 270];
        }
        return 0;
    }

    /**
     * Steps forward through 0..6, wrapping 6 back to 0.
     */
    public static int wrapNext(int index, int length, boolean flag) {
        index++;
        if (index >= 7) {
            index = 0;
        }
        return index;
    }

    /**
     * Steps backward through 0..6, wrapping 0 back to 6.
     */
    public static int wrapPrev(int index, int length, boolean flag) {
        index--;
        if (index < 0) {
            index = 6;
        }
        return index;
    }

    /**
     * Both bounds are inclusive.
     */
    public static boolean inRange(int value, int min, int max) {
        if (value < min) {
            return false;
        }
        if (value > max) {
            return false;
        }
        return true;
    }

    /**
     * Repeated starts are ignored; stopTimer adds the elapsed interval to runTime, so runTime adds
     * up over several start/stop pairs.
     */
    public static void startTimer() {
        if (timing) {
            return;
        }
        timing = true;
        startTime = System.currentTimeMillis();
    }

    public static void stopTimer() {
        if (!timing) {
            return;
        }
        timing = false;
        runTime += System.currentTimeMillis() - startTime;
    }

    // RMS Save/Records
    public static void saveRecord() {
        // Overwrites record 1 with saveData, so loadRecord must have run first to create the
        // record and fill the buffer; failures are only printed.
        System.out.println("RMS ---- SaveFile ");
        try {
            RecordStore recordStore = RecordStore.openRecordStore("zhadanr_v1a", true);
            if (recordStore == null)
                return;
            recordStore.setRecord(1, saveData, 0, saveData.length);
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("RMS ---- SaveFile END");
    }

    /**
     * On an empty store, adds a zero-filled 197-byte record, which becomes record 1, the id
     * saveRecord writes. Otherwise it loads record 1 into saveData.
     */
    public static void loadRecord() {
        System.out.println("RMS ---- LoadData");
        try {
            RecordStore recordStore = RecordStore.openRecordStore("zhadanr_v1a", true);
            if (recordStore == null) {
                return;
            }
            if (recordStore.getNumRecords() == 0) {
                System.out.println("RMS ---- LoadData: FirstRun");
                saveData = null;
                saveData = new byte[197];
                recordStore.addRecord(saveData, 0, saveData.length);
            } else {
                saveData = null;
                saveData = recordStore.getRecord(1);
            }
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.out.println("RMS ---- LoadData END");
    }

    /**
     * packed holds the field width in bytes in its low four bits and the start offset above them;
     * element picks one of consecutive fields. Example: packed 0x52 means 2 bytes at offset 5, so
     * element 3 reads bytes 11 and 12 little-endian. Offsets at or past 197 read as 0, and fields
     * that run past the end are cut short.
     */
    public static int readSaveValue(int packed, int element) {
        int value = 0;
        int byteCount = packed & 15;
        int index = (packed >> 4) + element * byteCount;
        if (index >= 197) {
            return 0;
        }
        int i = index;
        for (int j = 0; i < 197 && j < byteCount; j++, i++) {
            value |= (0xFF & saveData[i]) << (j << 3);
        }

        // One-byte fields come back as signed bytes and two-byte fields as shorts; wider fields
        // are returned as assembled.
        if (byteCount <= 1) {
            return (byte) value;
        }
        if (byteCount <= 2) {
            return (short) value;
        }

        return value;
    }

    /**
     * Writes value little-endian with the same packed layout as readSaveValue, dropping bytes
     * beyond the field width or the end of the buffer; changes reach storage only after
     * saveRecord.
     */
    public static void writeSaveValue(int value, int packed, int element) {
        int byteCount = packed & 15;
        int index = (packed >> 4) + element * byteCount;
        if (index >= 197) {
            return;
        }
        int i = index;
        for (int j = 0; i < 197 && j < byteCount; j++, i++) {
            saveData[i] = (byte) (0xFF & value);
            value >>= 8;
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
