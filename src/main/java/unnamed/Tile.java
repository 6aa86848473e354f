/*
 * Holds one composite tile frame made of image parts. load parses a record giving the tile box,
 * the pivot and a list of parts, each naming an image in a bank, a transform and an offset. draw
 * fetches each part's bank as type 3 from the BinProvider and lets ImageUtils combine the part's
 * transform with the whole tile's. drawRegion wraps draw in a temporary clip, and dispose empties
 * the parts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One composite frame of a tile index, drawn from parts of the image banks
 */
public final class Tile
{
    public int id;
    public int width;
    public int pivotX;
    public int pivotY;
    private int boxHeight;
    private int partCount;
    private int[] images;
    private int[] banks;
    private int[] transforms;
    private int[] offsetX;
    private int[] offsetY;
    private BinProvider source;

    public Tile(BinProvider source, int id)
    {
        this.source = source;
        this.id = id;
    }

    public void load(byte[] data, int offset)
    {
        try
        {
            // Layout: u16 width, u16 box height, s16 pivotX, s16 pivotY and a u16 part count (10
            // bytes), then 8 bytes per part; a two-part tile takes 26 bytes.
            width = ByteUtil.readUnsignedShort(data, offset);
            boxHeight = ByteUtil.readUnsignedShort(data, offset + 2);
            pivotX = ByteUtil.readShort(data, offset + 4);
            pivotY = ByteUtil.readShort(data, offset + 6);
            int count = ByteUtil.readUnsignedShort(data, offset + 8);
            offset += 10;
            images = new int[count];
            banks = new int[count];
            transforms = new int[count];
            offsetX = new int[count];
            offsetY = new int[count];
            for (int i = 0; i < count; i++)
            {
                images[i] = ByteUtil.readUnsignedShort(data, offset);
                // The bank and transform are single unsigned bytes, so each ranges from 0 to 255.
                banks[i] = data[offset + 2] & 0xFF;
                transforms[i] = data[offset + 3] & 0xFF;
                offsetX[i] = ByteUtil.readShort(data, offset + 4);
                offsetY[i] = ByteUtil.readShort(data, offset + 6);
                offset += 8;
            }
            // partCount is set only after every part is read, so after a read error it keeps its
            // earlier value (0 for a new tile) and the exception is just printed.
            partCount = count;
        }
        catch (Exception e)
        {
            System.out.println("load tile " + id);
            e.printStackTrace();
        }
    }

    /**
     * Draw the tile with its top-left corner at (x, y)
     * @param transform Sprite transform of the whole tile
     */
    public void draw(int x, int y, int transform)
    {
        for (int i = 0; i < partCount; i++)
        {
            BinData frames = source.getBin(3, banks[i]);
            frames.getTileImage(images[i]);
            // Each part is placed inside the width by boxHeight box at (x, y), with its own
            // transform and the tile's transform.
            ImageUtils.drawTransformed(frames, offsetX[i], offsetY[i], x, y, width, boxHeight, transforms[i], transform);
        }
    }

    public void drawRegion(int x, int y, int z, int w, int h)
    {
        Graphics g = GameCanvas.graphics;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect intersects with the current clip, and the saved clip is restored afterwards, so
        // the caller's clip is unchanged; z is passed as the transform.
        g.clipRect(x, y, w, h);
        draw(x, y, z);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void dispose()
    {
        // With partCount 0, draw does nothing; load does not set source again.
        partCount = 0;
        images = null;
        banks = null;
        transforms = null;
        offsetX = null;
        offsetY = null;
        source = null;
    }
}
