/*
 * Reads big-endian values from a byte array, moving one position forward per byte; readInt
 * combines four bytes and readChar two.
 */
package unnamed;

public final class ByteReader
{
    public byte[] data;
    private int position;

    public ByteReader(byte[] data)
    {
        this.data = data;
        this.position = 0;
    }

    public final int readUnsignedByte()
    {
        return this.data[this.position++] & 0xFF;
    }

    /**
     * Operands are evaluated left to right, so the first byte lands in the top bits: 00 00 01 02
     * gives 258.
     */
    public final int readInt()
    {
        return readUnsignedByte() << 24
               | readUnsignedByte() << 16
               | readUnsignedByte() << 8
               | readUnsignedByte();
    }

    public final char readChar()
    {
        return (char)(readUnsignedByte() << 8
                      | readUnsignedByte());
    }
}
