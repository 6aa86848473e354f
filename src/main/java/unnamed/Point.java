package unnamed;

public final class Point
{
    public int x;
    public int y;
    public int row;
    public int col;

    public Point(int row, int col)
    {
        x = this.row = row;
        y = this.col = col;
    }
}
