package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Index of pages: u16 count, count s32 offsets into the data, s32 data length, then the data;
 * like a BinFile it holds no images
 */
public abstract class BinIndex extends BinFile
{
    protected boolean hasOffsets;
    protected int count;
    protected int[] offsets;
    protected byte[] data;

    /**
     * Offsets are read only when hasOffsets is set. The data length has its own s32 field, so
     * count never sizes the data.
     */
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

    public void unload(boolean arg)
    {
        data = null;
        offsets = null;
    }

    public DataInputStream openStream(int fileIndex)
    {
        return null;
    }
}
