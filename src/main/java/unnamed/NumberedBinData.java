/*
 * Reads one extra unsigned short ahead of the BinFile header and stores it plus one in originY,
 * and opens its entries as separate resources. openStream pads the index to three digits: for
 * resource maps, index 7 opens /maps_007, 42 opens /maps_042 and 123 opens /maps_123.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class NumberedBinData extends BinFile
{
    public NumberedBinData()
    {
        singleFile = false;
    }

    public final void readHeader(DataInputStream stream) throws IOException
    {
        int baseIndex = stream.readUnsignedShort();
        super.readHeader(stream);
        originY = baseIndex + 1;
    }

    public final DataInputStream openStream(int index)
    {
        try {
            Class cls = "".getClass();
            return new DataInputStream(
                       cls.getResourceAsStream(
                           new StringBuffer().append("/").append(resourceName).append("_").append(index < 10
                               ? new StringBuffer().append("00").append(index).toString()
                               : index < 100
                               ? new StringBuffer().append("0").append(index).toString()
                               : new StringBuffer().append("").append(index).toString()).toString()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
