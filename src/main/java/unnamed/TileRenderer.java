/*
 * Draws a tile map into an off-screen image used as a wrap-around buffer, so a scrolled view can
 * redraw only the cells it exposes. The caller sets the image Graphics, the cell and map sizes,
 * and the wrapX/wrapY spot holding cell (firstRow, firstCol). render redraws the whole visible
 * block, and drawCells redraws any sub-block.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer
{
    public TileMap map;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int backgroundColor;
    public int cellWidth;
    public int cellHeight;
    public int mapRows;
    public int mapCols;
    public int rowCount;
    public int colCount;
    public int bufferWidth;
    public int bufferHeight;
    public int offsetX;
    public int offsetY;
    public int wrapX;
    public int wrapY;
    public int firstRow;
    public int firstCol;
    public Image image;
    public Graphics imageGraphics;

    public TileRenderer(TileMap map)
    {
        this.map = map;
    }

    public final void render()
    {
        drawCells(firstRow, firstCol, rowCount, colCount);
    }

    // Cell (row, col) lives in the buffer at wrapX/wrapY plus its distance from firstCol/firstRow, wrapped around
    public final void drawCells(int row, int col, int rows, int cols)
    {
        for (int r = row; r < row + rows; r++) {
            for (int c = col; c < col + cols; c++) {
                // The double modulo keeps negative offsets in range: with bufferWidth 64,
                // cellWidth 16 and wrapX 0, the column left of firstCol gives -16 % 64 = -16, then
                // adding 64 lands it at 48.
                int bx = ((wrapX + (c - firstCol) * cellWidth) % bufferWidth + bufferWidth) % bufferWidth;
                int by = ((wrapY + (r - firstRow) * cellHeight) % bufferHeight + bufferHeight) % bufferHeight;
                imageGraphics.setClip(bx, by, cellWidth, cellHeight);
                imageGraphics.setColor(backgroundColor);
                imageGraphics.fillRect(bx, by, cellWidth, cellHeight);
                // Cells off the map stay background-filled; cells on it are passed as a row-major
                // index.
                if (r >= 0 && r < mapRows && c >= 0 && c < mapCols) {
                    map.drawCell(imageGraphics, bx, by, r * mapCols + c);
                }
            }
        }
        // Resets the clip so later drawing on the buffer is not limited to the last cell.
        imageGraphics.setClip(0, 0, bufferWidth, bufferHeight);
    }
}
