/*
 * An axis-aligned box given by its top-left corner and size, used for center-based overlap tests
 * and for drawing an outline.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Rect
{
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final int centerX()
    {
        // Integer division rounds down, so x 3 and width 5 give 5.
        return x + width / 2;
    }

    public final int centerY()
    {
        return y + height / 2;
    }

    // true when the two boxes overlap by more than margin pixels on both axes
    public static boolean overlaps(Rect a, Rect b, int margin)
    {
        // Compares the center distance to half the summed sizes, less margin: boxes (0,0,10,10)
        // and (8,0,10,10) are 8 apart, so margin 0 overlaps (8<10) but margin 2 does not (8<8).
        return Math.abs(a.centerX() - b.centerX()) < (a.width + b.width) / 2 - margin
            && Math.abs(a.centerY() - b.centerY()) < (a.height + b.height) / 2 - margin;
    }

    public final void paint(Graphics g)
    {
        g.setColor(43528);
        g.drawRect(x, y, width, height);
        // The second rectangle, one pixel inside, makes the outline two pixels thick.
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
    }
}
