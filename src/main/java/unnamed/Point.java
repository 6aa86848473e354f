/*
 * A row and column pair with public, mutable fields.
 */
package unnamed;

public final class Point
{
    public int row;
    public int col;

    public Point(int row, int col)
    {
        this.row = row;
        this.col = col;
    }
}
