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

    public final void layout(int x, int y, int tile, int idx)
    {
        if (!this.view.tileVisible[tile])
            return;

        if (this.view.tileFlags[tile] == 12)
            return;

        MapRenderer self = this;
        int cursor = idx;
        int tileIdx = tile;
        int tileY = y;
        int tileX = x;
        if (cursor == 2 && self.cursor < self.spriteCount) {
            int i = self.cursor;
            while (i < self.spriteCount) {
                if (self.sprites[i] != null) {
                    (self.sprites[i]).draw();
                    self.cursor = self.cursor + 1;
                }
                i++;
            }
        }
        int tileId = self.view.tileIds[tileIdx] & 0x3ff;
        int flags = self.view.tileFlags[tileIdx];
        self.tileSource = self.getBin(2, flags);
        if (self.isVisible(tileX, tileY, self.tileSource.getWidth(tileId), self.tileSource.getHeight(tileId))) {
            if (cursor == 1) {
                while (self.cursor < self.spriteCount && self.sprites[self.cursor].getY() <= tileY + self.tileSource.getHeight(tileId)) {
                    self.sprites[self.cursor].draw();
                    self.cursor = self.cursor + 1;
                }
            }
            self.tileSource.getTileImage(tileId);
            int anchor = 20;
            int frame = self.view.tileIds[tileIdx] >> 12 & 0x7;
            self.tileSource.drawFrameAt(self.toScreenX(tileX), self.toScreenY(tileY), anchor, frame);
        }
    }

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
            for (int i = 0; i < 12; i++) {
                if (levels[i] != null) {
                    (levels[i]).setVisible(true);
                    levels[i] = null;
                }
            }
        }
    }
}
