package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Index of pages: u16 count, count s32 offsets into the data, s32 data length, then the data
 */
public abstract class BinIndex extends BinData
{
    protected boolean hasOffsets;
    protected int count;
    protected int[] offsets;
    protected byte[] data;

    public void readHeader(DataInputStream stream) throws IOException
    {
        count = stream.readUnsignedShort();
        if (hasOffsets)
        {
            offsets = new int[count];
            for (int i = 0; i < count; i++)
                offsets[i] = stream.readInt();
        }
        data = new byte[stream.readInt()];
        stream.readFully(data);
    }

    public void setVisible(boolean arg)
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

    public DataInputStream openStream(int fileIndex)
    {
        return null;
    }
}
