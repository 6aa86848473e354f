/*
 * Base class for a scrolling tile-map view. The viewport rectangle and the camera are static, so
 * every instance shares them and the static toScreen and isVisible helpers work without an
 * instance. initView builds the TileMap and places the camera from its buffer; scrolling moves the
 * camera and the map's buffer together. Each frame, sprites are put into slots (setSlotCount,
 * setSprite), compacted and sorted by flush, and then render hands drawing to the TileMap, with
 * drawTile left to subclasses.
 */
package unnamed;

public abstract class ScrollView implements BinProvider
{
    public TileMap tileMap;
    public Drawable[] sprites = new Drawable[0];
    public int spriteCount;
    public int cursor;
    // camera = world position of the viewport's top-left corner, kept in step with the background buffer of tileMap
    protected static int camX;
    protected static int camY;
    /**
     * Static like the camera, so all views share one viewport.
     */
    protected static int viewX;
    protected static int viewY;
    protected static int viewWidth;
    protected static int viewHeight;

    public void setViewport(int x, int y, int width, int height)
    {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public int getX()
    {
        return viewX;
    }

    public int getY()
    {
        return viewY;
    }

    public int getWidth()
    {
        return viewWidth;
    }

    public int getHeight()
    {
        return viewHeight;
    }

    public int getViewWidth()
    {
        return tileMap.width;
    }

    public int getViewHeight()
    {
        return tileMap.height;
    }

    public void initView(int index)
    {
        // The view is passed twice to TileMap, as its BinProvider and as its other argument.
        tileMap = new TileMap(this, this);
        tileMap.loadMap(index);
        // The camera starts where the buffer's first cell lies, less the buffer's pixel offset:
        // firstCol 3, cellWidth 16 and offsetX 5 give camX 43.
        camX = tileMap.buffer.firstCol * tileMap.cellWidth - tileMap.buffer.offsetX;
        camY = tileMap.buffer.firstRow * tileMap.cellHeight - tileMap.buffer.offsetY;
    }

    public void loadLevel(int index)
    {
        try {
            // Needs initView first; a read failure is only printed and is not passed on.
            tileMap.loadCellExtras(index);
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
    }

    public static int toScreenX(int x)
    {
        // World to screen: with camX 100 and viewX 8, world x 150 lands at screen x 58.
        return x - camX + viewX;
    }

    public static int toScreenY(int y)
    {
        return y - camY + viewY;
    }

    public static boolean isVisible(int x, int y, int width, int height)
    {
        // The margin on both sides is the object's own size: with camX 0 and viewWidth 240, x -10
        // with width 16 counts as visible because -10 + 16 > 0.
        return x + width > camX && x - width < camX + viewWidth && y + height > camY && y - height < camY + viewHeight;
    }

    public void scrollX(int distance)
    {
        // The camera and the tile buffer must move by the same distance, or the drawn tiles and
        // the camera-based sprite positions drift apart.
        camX += distance;
        tileMap.scrollX(distance);
    }

    public void scrollY(int distance)
    {
        camY += distance;
        tileMap.scrollY(distance);
    }

    public void centerOn(int x, int y)
    {
        // Scrolls by the difference so that the point lands at the middle of the viewport, with no
        // clamping at the map edges.
        scrollX(x - viewWidth / 2 - camX);
        scrollY(y - viewHeight / 2 - camY);
    }

    public int getScrollX()
    {
        return camX;
    }

    public int getScrollY()
    {
        return camY;
    }

    public int getViewScrollX()
    {
        return tileMap.width;
    }

    public int getViewScrollY()
    {
        return tileMap.height;
    }

    public void setZoom(int capacity)
    {
        // Replaces the slots with empty ones; spriteCount is left as it was.
        sprites = new Drawable[capacity];
    }

    public void setSlotCount(int count)
    {
        // The array only grows; slots 0 to count - 1 are cleared, and later slots keep old entries
        // but lie past spriteCount.
        if (count > sprites.length) {
            sprites = new Drawable[count];
        }
        for (int i = 0; i < count; i++) {
            sprites[i] = null;
        }
        spriteCount = count;
    }

    public void setSprite(int slot, Drawable sprite)
    {
        sprites[slot] = sprite;
    }

    // drops the empty slots and sorts the sprites by their foot y, so that drawTile can draw them in depth order
    public void flush()
    {
        int count = 0;
        for (int i = 0; i < spriteCount; i++) {
            Drawable sprite = sprites[i];
            if (sprite == null) {
                continue;
            }
            int j = count++;
            // An insertion sort over the compacted prefix; the strict > keeps sprites with equal y
            // in slot order. For example, [A y5, null, B y2] becomes [B, A] with a count of 2.
            while (j > 0 && sprites[j - 1].getY() > sprite.getY()) {
                sprites[j] = sprites[j - 1];
                j--;
            }
            sprites[j] = sprite;
        }
        spriteCount = count;
        cursor = 0;
    }

    public void render(int x, int y)
    {
        // cursor goes back to 0 on every render, as flush also does.
        cursor = 0;
        tileMap.renderView(x, y);
    }

    public abstract void drawTile(int x, int y, int tile, int layer);
}
