package unnamed;

public final class TileCache
{
    private Tile[] tiles;
    private Tile current;
    private int capacity = 0;
    private int nextSlot = 0;
    private BinData index;
    private BinProvider source;

    /**
     * Create a new tile cache
     * @param source The BIN source
     * @param name The index file
     * @param capacity Maximum number of tiles to keep in memory (more tiles := more RAM usage)
     */
    public TileCache(BinProvider source, String name, int capacity)
    {
        try
        {
            this.source = source;
            // If loading fails, index stays null, but capacity and the tile array are still set
            // up.
            index = BinData.load(name, 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        this.capacity = capacity;
        // A capacity of 0 leaves no slot for getTile to fill or replace.
        tiles = new Tile[this.capacity];
        current = null;
    }

    /**
     * Draw current tile (if any)
     * @param x X coord
     * @param y Y coord
     * @param transform Sprite transform
     */
    public void draw(final int x, final int y, final int transform)
    {
        if (current == null)
            return;

        current.draw(x, y, transform);
    }

    /**
     * Draw part of current tile. A negative height falls back to a plain draw using w as the third coordinate
     * @param x X pos on screen
     * @param y Y pos on screen
     * @param z Z coord in tilemap
     * @param w Width
     * @param h Height
     */
    public void drawRegion(final int x, final int y, final int z, final int w, final int h)
    {
        if (current == null)
            return;

        // With a negative height, w is passed to draw as the transform.
        if (h < 0)
            current.draw(x, y, w);
        else
            current.drawRegion(x, y, z, w, h);
    }


    /**
     * Get current tile width
     * @return Width in pixels
     */
    public int getWidth()
    {
        if (current != null)
            return current.width;
        return -1;
    }

    /**
     * Get current tile's horizontal pivot
     * @return pivot x in pixels
     */
    public int getPivotX()
    {
        if (current != null)
            return current.pivotX;
        return 0;
    }

    /**
     * Get current tile's vertical pivot
     * @return pivot y in pixels
     */
    public int getPivotY()
    {
        if (current != null)
            return current.pivotY;
        return 0;
    }

    /**
     * Loads a tile, reusing a cached one when possible
     * @param id The tile ID within the BIN
     * @return The loaded tile
     */
    public Tile getTile(int id)
    {
        if (current != null && current.id == id)
            return current;

        // Linear scan, so a lookup costs up to capacity comparisons.
        for (int i = 0; i < capacity; ++i)
            if (tiles[i] != null && tiles[i].id == id)
                return (current = tiles[i]);

        // look for empty slots
        for (int i = 0; i < capacity; ++i)
            if (tiles[i] == null)
            {
                tiles[i] = new Tile(source, id);
                tiles[i].load(index.getData(), index.getOffset(id));
                return (current = tiles[i]);
            }

        // none available, replace the next slot in round-robin order
        current = null;
        // The new tile is loaded before the old one is disposed, so both are in memory for a
        // moment.
        current = new Tile(source, id);
        current.load(index.getData(), index.getOffset(id));
        // nextSlot only moves on eviction, so slots are replaced in fill order regardless of use.
        // For example, with capacity 3, the fourth new ID replaces slot 0 and the fifth replaces
        // slot 1.
        tiles[nextSlot].dispose();
        tiles[nextSlot] = null;
        tiles[nextSlot] = current;
        ++nextSlot;
        // Wraps around, e.g. with capacity 3, 2 becomes 3 and then 0.
        nextSlot %= capacity;

        return current;
    }


}
