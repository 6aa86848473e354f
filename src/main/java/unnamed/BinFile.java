/*
 * Reads a container of numbered entries and hands out each entry as a stream over one shared byte
 * array. readHeader reads a u16 count and, when singleFile is true, count + 1 int offsets and a
 * payload whose length is the last offset. openStream and getOffset then work on that table until
 * unload drops it. The image, size and draw methods return null or 0, or do nothing.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Container of numbered sub-files: u16 count, (count + 1) s32 offsets, then the payload
 */
public class BinFile extends BinData
{
    protected boolean singleFile;
    private int count;
    private int[] offsets;
    private byte[] data;

    public BinFile()
    {
        singleFile = true;
    }

    public void readHeader(DataInputStream stream) throws IOException
    {
        count = stream.readUnsignedShort();
        // originY, a BinData field, is set to count + 1 before the singleFile check, so it is set
        // even when no table is read.
        originY = count + 1;
        if (!singleFile)
            return;
        offsets = new int[count + 1];
        for (int i = 0; i <= count; i++)
            offsets[i] = stream.readInt();
        // The last offset is the payload length: count 2 with offsets {0, 4, 9} gives a 9-byte
        // payload, and entry 1 spans bytes 4 to 8.
        data = new byte[offsets[count]];
        stream.readFully(data);
    }

    public DataInputStream openStream(int index)
    {
        // Entry i runs from offsets[i] up to offsets[i + 1], so this needs a header read with
        // singleFile true; after unload the arrays are null.
        return new DataInputStream(new ByteArrayInputStream(data, offsets[index], offsets[index + 1] - offsets[index]));
    }

    public int getOffset(int index)
    {
        // Index count is rejected even though offsets holds count + 1 values, so only entry starts
        // are returned; the result is also -1 after unload.
        if (offsets == null || index < 0 || index >= count)
            return -1;
        return offsets[index];
    }

    public byte[] getData()
    {
        return data;
    }

    public void unload(boolean arg)
    {
        data = null;
        offsets = null;
    }

    public void release()
    {
    }

    public Image getFrameImage(int frameIndex, byte channel)
    {
        return null;
    }

    public Image getFrameImageAt(int frameIndex, byte channel, int stateIndex)
    {
        return null;
    }

    public Image getTileImage(int tileIndex)
    {
        return null;
    }

    public int getWidth(int tileIndex)
    {
        return 0;
    }

    public int getHeight(int tileIndex)
    {
        return 0;
    }

    public void drawFrame(int x, int y, int anchor)
    {
    }

    public void drawFrameAt(int x, int y, int anchor, int transform)
    {
    }
}
