/*
 * Draws the ScrollView tile map, fetching each tile from a resource bin and releasing sprites
 * between tiles by depth. The map bins sit in static fields, loaded once by loadMapData and
 * released by unloadMapData.
 */
package unnamed;

public final class MapRenderer extends ScrollView
{
    private BinData tileSource = null;
    public static BinData baseData;
    public static BinData[] levels;

    public final void initView(int index)
    {
        super.initView(index);
    }

    /**
     * Hidden tiles and tiles flagged 12 draw nothing and release no sprites. Layer 2 draws every
     * remaining non-null sprite before the tile; layer 1 first draws sprites whose getY is at or
     * above the tile's bottom, so the tile covers them. The cursor only moves forward, so sprites
     * must be sorted by getY ascending.
     */
    public final void drawTile(int x, int y, int tile, int layer)
    {
        if (!this.tileMap.tileVisible[tile])
            return;

        if (this.tileMap.tileFlags[tile] == 12)
            return;

        if (layer == 2 && cursor < spriteCount) {
            int i = cursor;
            while (i < spriteCount) {
                if (sprites[i] != null) {
                    (sprites[i]).draw();
                    cursor = cursor + 1;
                }
                i++;
            }
        }
        // Low 10 bits give the tile id and bits 12 to 14 the transform: 0x2005 is tile 5 with
        // transform 2.
        int tileId = tileMap.tileIds[tile] & 0x3ff;
        int flags = tileMap.tileFlags[tile];
        tileSource = getBin(2, flags);
        if (isVisible(x, y, tileSource.getWidth(tileId), tileSource.getHeight(tileId))) {
            if (layer == 1) {
                while (cursor < spriteCount && sprites[cursor].getY() <= y + tileSource.getHeight(tileId)) {
                    sprites[cursor].draw();
                    cursor = cursor + 1;
                }
            }
            tileSource.getTileImage(tileId);
            int transform = tileMap.tileIds[tile] >> 12 & 0x7;
            tileSource.drawFrameAt(toScreenX(x), toScreenY(y), 20, transform);
        }
    }

    /**
     * Types 0, 4 and 5 share baseData, type 2 goes to the cursor's type 3 bins, others give null.
     */
    public final BinData getBin(int binType, int subIndex)
    {
        switch (binType) {
            case 0:
            case 4:
            case 5:
                return baseData;
            case 2:
                return GameController.cursor.getBin(3, subIndex);
            default:
                return null;
        }
    }

    public MapRenderer(GameController game)
    {
    }

    /**
     * Loads only what is still null, so repeated calls keep existing bins.
     */
    public static void loadMapData()
    {
        try {
            if (baseData == null) {
                baseData = BinData.load("mapdata", 0);
            }
            if (levels == null) {
                levels = new BinData[12];
            }
        } catch (Exception e) {
            System.out.println("initMapBin error:mapdata");
        }
    }

    public static void unloadMapData()
    {
        if (baseData != null) {
            baseData.release();
        }
        if (levels != null) {
            for (int i = 0; i < levels.length; i++) {
                if (levels[i] != null) {
                    (levels[i]).unload(true);
                    levels[i] = null;
                }
            }
        }
    }
}
