/*
 * Reads two-byte big-endian values from a byte array, high byte first.
 */
package unnamed;

public final class ByteUtil
{
    public static int readUnsignedShort(byte[] data, int offset)
    {
        return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
    }

    public static int readShort(byte[] data, int offset)
    {
        // The cast to short sign-extends, so bytes FF FE give 65534 unsigned, then -2.
        return (short) readUnsignedShort(data, offset);
    }
}
