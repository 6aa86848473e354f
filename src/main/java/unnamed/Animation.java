/*
 * Plays a frame sequence read from a byte table, drawing each frame's tile from a TileCache at a
 * per-frame offset and advancing by per-frame tick limits. load fills five parallel arrays indexed
 * by frame; nextFrame moves frameTick and frameIndex on once per call; draw and getTileWidth pass
 * the current frame's tile id to the renderer before reading its size or drawing. The static
 * logging helpers at the end use no animation state.
 */
package unnamed;

public class Animation
{
    private TileCache renderer;
    private int baseTile;
    /**
     * frameIds, offsetX, offsetY, frameFlags and frameTimes hold one entry per frame, all
     * allocated by load with the same count.
     */
    private int[] frameIds;
    private int[] offsetX;
    private int[] offsetY;
    private int[] frameFlags;
    private int[] frameTimes;
    /**
     * Calls counted since the current frame began; frameLimit is that frame's limit, and a limit
     * of -1 holds the frame.
     */
    private int frameTick;
    private int frameLimit;
    public int frameIndex;
    private int tileWidth;

    public Animation(TileCache renderer, int id, int baseTile)
    {
        this.baseTile = 0;
        this.frameTick = 0;
        frameLimit = 0;
        frameIndex = 0;
        if (this.renderer == null) {
            this.renderer = renderer;
        }
        this.baseTile = baseTile;
    }

    /**
     * Skips eight bytes after start, reads a two-byte frame count at start + 8, then eight-byte
     * records: two-byte tile id, one byte each of tick limit and flags, and two bytes each of x
     * and y offset. With count 2 the records sit at start + 10 and start + 18. The limit and flag
     * bytes are Java signed bytes, so a stored 0xFF becomes -1.
     */
    public final void load(byte[] data, int start)
    {
        try {
            int offset = start + 2;
            offset = offset + 2;
            this.tileWidth = renderer.getWidth();
            offset = offset + 2;
            offset = offset + 2;
            int count = ByteUtil.readUnsignedShort(data, offset);
            offset = offset + 2;
            this.frameIds = new int[count];
            this.frameTimes = new int[count];
            this.offsetX = new int[count];
            this.offsetY = new int[count];
            this.frameFlags = new int[count];
            for (int frame = 0; frame < count; frame++) {
                this.frameIds[frame] = ByteUtil.readUnsignedShort(data, offset);
                offset = offset + 2;
                (this.frameTimes)[frame] = data[offset];
                offset = offset + 1;
                (this.frameFlags)[frame] = data[offset];
                offset = offset + 1;
                (this.offsetX)[frame] = ByteUtil.readShort(data, offset);
                offset = offset + 2;
                (this.offsetY)[frame] = ByteUtil.readShort(data, offset);
                offset = offset + 2;
            }
        } catch (Exception e) {
            System.out.println("load simpleSequence");
            e.printStackTrace();
        }
    }

    /**
     * The frame advances once frameTick exceeds frameLimit, so a limit of 2 shows a frame for
     * three calls, and the index wraps to 0 after the last frame. Starting from the constructor's
     * limit of 0, the first call moves straight to frame 1.
     */
    public final void nextFrame()
    {
        if (this.frameLimit == -1) {
            return;
        }
        this.frameTick = this.frameTick + 1;
        if (this.frameTick > this.frameLimit) {
            this.frameTick = 0;
            this.frameIndex = this.frameIndex + 1;
            if (this.frameIndex >= (this.frameTimes).length) {
                this.frameIndex = 0;
            }
            this.frameLimit = (this.frameTimes)[this.frameIndex];
        }
    }

    /**
     * True while the last frame is current and its count has reached its limit; a last frame with
     * limit -1 counts as finished as soon as it is reached.
     */
    public final boolean isFinished()
    {
        if (this.frameTick >= this.frameLimit && this.frameIndex >= (this.frameTimes).length - 1) {
            return true;
        }
        return false;
    }

    /**
     * frameLimit is kept, so frame 0 is first timed against the limit of the frame that was
     * showing.
     */
    public final void reset()
    {
        this.frameIndex = 0;
        this.frameTick = 0;
    }

    public final int getFrameCount()
    {
        return this.frameTimes.length;
    }

    /**
     * Transform 2 measures the pivot from the tile's right edge and subtracts offsetX; 1 and 3
     * subtract offsetY; others add both. With x 100, width 20, pivotX 5 and offsetX 3, transform 2
     * draws at 100 - 15 - 3 = 82 and transform 0 at 100 - 5 + 3 = 98.
     */
    public final void draw(int x, int y, int anchor, int transform, int mode)
    {
        renderer.getTile(this.frameIds[this.frameIndex] + this.baseTile);
        this.tileWidth = renderer.getWidth();
        if (transform == 2) {
            renderer.drawRegion(x - (this.tileWidth - renderer.getPivotX()) - this.offsetX[this.frameIndex], y - renderer.getPivotY() + this.offsetY[this.frameIndex], anchor, transform, -1);
        } else if (transform == 3 || transform == 1) {
            renderer.drawRegion(x - renderer.getPivotX() + this.offsetX[this.frameIndex], y - renderer.getPivotY() - this.offsetY[this.frameIndex], anchor, transform, -1);
        } else {
            renderer.drawRegion(x - renderer.getPivotX() + this.offsetX[this.frameIndex], y - renderer.getPivotY() + this.offsetY[this.frameIndex], anchor, transform, -1);
        }
    }

    public final int getTileWidth()
    {
        renderer.getTile(this.frameIds[this.frameIndex] + this.baseTile);
        return renderer.getWidth();
    }

    public Animation()
    {
    }

    /**
     * Codes 0 to 4 give fixed prefixes; any other yields null, which StringBuffer.append writes as
     * the text null.
     */
    public static String getLogPrefix(byte b)
    {
        switch (b) {
            case 0:
                return "[DEBUG] ";
            case 1:
                return "[INFOM] ";
            case 2:
                return "[WARNI] ";
            case 3:
                return "[ERROR] ";
            case 4:
                return "[FATAL] ";
            default:
                return null;
        }
    }

    /**
     * Any non-negative level passes, so only negative levels are dropped.
     */
    public static boolean isLogEnabled(int level)
    {
        if (level >= 0) {
            return true;
        }
        return false;
    }

    public static void logLevel(String message, byte level)
    {
        if (isLogEnabled(level)) {
            System.out.println(new StringBuffer().append(getLogPrefix(level)).append(message).toString());
        }
    }

    public static void logTagged(String tag, String message)
    {
        System.out.println(new StringBuffer().append("[").append(tag).append("]").append('\t').append('\t').append(message).toString());
    }
}
