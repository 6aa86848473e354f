/*
 * Sprite bank that draws frames as rectangles cut from the inherited image. loadBin reads a table
 * of frame rectangles and the pixel data. getTileImage or fetchImage then selects a frame, and
 * drawFrame or drawFrameAt draw that frame's rectangle at a point. Selection must come first,
 * because both draw calls read currentFrame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class FrameTable extends SpriteBank {

    /**
     * Source rectangle of each frame within image, filled by loadBin and indexed by frame number.
     */
    private int[] frameOffsetX;
    private int[] frameOffsetY;
    private int[] frameWidth;
    private int[] frameHeight;
    /**
     * Frame last chosen by getTileImage or fetchImage; it is 0 until one of them runs.
     */
    private int currentFrame = 0;

    public FrameTable() {
        ready = false;
        singleImage = true;
    } // end FrameTable()

    public final void loadBin(DataInputStream stream, int paletteId)
            throws IOException {
        // A palette id of 0 or less becomes 1 and is stored in count before initArrays runs.
        if (paletteId <= 0) {
            paletteId = 1;
        }
        // The header is a byte kept in originX, then a short that has originX subtracted from it;
        // the table holds one entry fewer than that result, so 4 and 10 give originY 6 and 5
        // entries of 6 bytes each.
        originX = stream.readUnsignedByte();
        originY = stream.readUnsignedShort() - originX;
        int entryCount = originY - 1;
        frameOffsetX = new int[entryCount];
        frameOffsetY = new int[entryCount];
        frameWidth = new int[entryCount];
        frameHeight = new int[entryCount];
        for (int idx = 0; idx < entryCount; idx++) {
            frameOffsetX[idx] = stream.readUnsignedShort();
            frameOffsetY[idx] = stream.readUnsignedShort();
            frameWidth[idx] = stream.readUnsignedByte();
            frameHeight[idx] = stream.readUnsignedByte();
        }
        // Then comes a 4-byte length and that many data bytes, each lowered by originX with byte
        // wraparound.
        data = new byte[stream.readInt()];
        stream.readFully(data);
        for (int idx = 0; idx < data.length; idx++) {
            data[idx] -= originX;
        }
        count = (short) paletteId;
        super.initArrays();
        System.out.println("Load Bin " + resourceName + " OK!");
    } // end loadBin(DataInputStream, I)

    public final Image getTileImage(int tileIndex) {
        currentFrame = tileIndex;
        return super.getTileImage(tileIndex);
    } // end getTileImage(I)

    protected final Image fetchImage(int tileIndex, byte variant, int scale) {
        currentFrame = tileIndex;
        return super.fetchImage(tileIndex, variant, scale);
    } // end fetchImage(I, B, I)

    public final int getWidth(int index) {
        return frameWidth[index];
    } // end getWidth()

    public final int getHeight(int index) {
        return frameHeight[index];
    } // end getHeight()

    public final void drawFrame(int x, int y, int anchor) {
        ImageUtils.drawAligned(image, x, y,
                frameOffsetX[currentFrame], frameOffsetY[currentFrame],
                frameWidth[currentFrame], frameHeight[currentFrame], anchor);
    } // end drawFrame(I, I, I)

    public final void drawFrameAt(int x, int y, int anchor, int transform) {
        ImageUtils.drawClippedTransformed(image, x, y,
                frameOffsetX[currentFrame], frameOffsetY[currentFrame],
                frameWidth[currentFrame], frameHeight[currentFrame], anchor, transform);
    } // end drawFrameAt(I, I, I, I)
}
