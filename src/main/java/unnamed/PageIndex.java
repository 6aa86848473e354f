package unnamed;

/**
 * Index holding page offsets and the raw data they point into
 * @see BinIndex
 */
public final class PageIndex extends BinIndex
{
    public PageIndex()
    {
        hasOffsets = true;
    }

    /**
     * Get the offset of the i-th page
     *
     * @param i The page ID
     * @return The offset of the i-th page, or -1 if out of range
     */
    public final int getOffset(int i)
    {
        // Out-of-range IDs return -1 instead of throwing, including any ID when count is 0.
        if (i < 0 || i >= count)
            return -1;
        return offsets[i];
    }

    /**
     * Get the raw data that had been loaded
     *
     * @return The raw data stored in this object
     */
    public final byte[] getData()
    {
        return data;
    }
}
