/*
 * Searches a grid from the cell marked 0 to the cell marked 1, treating 3 as a wall, and stores
 * the first step of the route in path, or (-1, -1) when none exists. All state is static and sized
 * by the constructor, so every instance shares one grid; callers fill grid, call findPath and read
 * path.
 */
package unnamed;

public final class PathFinder
{

    public static int[][] grid;
    private static int rows;
    private static int cols;
    private static boolean found;
    private static boolean[][] open;
    private static boolean[][] closed;
    private static int[][] fScore;
    private static int[][] gScore;
    private static int[][] hScore ;
    private static Point[][] parents;
    private static int[] rowSteps = { 1, 0, -1,  0};
    private static int[] colSteps = { 0, 1,  0, -1};
    private static int startRow = -1;
    private static int startCol = -1;
    private static int goalRow  = -1;
    private static int goalCol  = -1;
    public static Point path;

    public PathFinder(int rowCount, int colCount)
    {
        grid = new int[rowCount][colCount];
        rows = grid.length;
        cols = grid[0].length;
        open = new boolean[rows][cols];
        closed = new boolean[rows][cols];
        fScore = new int[rows][cols];
        gScore = new int[rows][cols];
        hScore = new int[rows][cols];
        parents = new Point[rows][cols];
    }

    /**
     * If a marker appears more than once, the last one in row-major order is used; a marker still
     * at -1 throws.
     */
    public final void findPath()
    {
        for(int row = 0; row < rows; row++) {
            for(int col = 0; col < cols; col++) {
                fScore[row][col] = 0;
                gScore[row][col] = 0;
                hScore[row][col] = 0;
                open[row][col] = false;
                closed[row][col] = false;
                parents[row][col] = null;
            }
        }
        for(int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if(grid[row][col] == 0) {
                    startRow = row;
                    startCol = col;
                }
                if(grid[row][col] == 1) {
                    goalRow = row;
                    goalCol = col;
                }
            }
        }
        if(startRow == -1 || startCol == -1 || goalRow == -1 || goalCol == -1) {
            throw new RuntimeException("there's no start or goal point");
        }
        open[startRow][startCol] = true;
        expand(startRow, startCol);
    }

    // Walks back from the goal and returns the first step after the start.
    private static Point buildPath()
    {
        Point none = new Point(-1,-1);
        if(!found) {
            return none;
        }
        Point result  = new Point(goalRow, goalCol);
        for (Point cur = parents[goalRow][goalCol]; cur.row != startRow || cur.col != startCol;
            cur = parents[cur.row][cur.col]) {
            result = parents[result.row][result.col];
        }

        return result;
    }

    /**
     * Cells are opened or re-parented when not yet open or cheaper by g. hScore is measured from
     * the current cell, 1 for every neighbour, so f is g + 1 and cells are taken by steps from the
     * start, ties going to the first in row-major order.
     */
    private void expand(int row, int col)
    {
        while(!(row == goalRow && col == goalCol)) {
            int noneOpen = 1;
            for(int r = 0; r < rows; r++) {
                for(int c = 0; c < cols; c++) {
                    if(open[r][c]) {
                        noneOpen = 0;
                        break;
                    }
                }
            }
            // After the last open cell closes, the previous pass leaves row and col at -1; this
            // returns before they are used.
            if(noneOpen != 0) {
                found = false;
                path = buildPath();
                return;
            }
            open[row][col] = false;
            closed[row][col] = true;
            for (int dir = 0; dir < 4; dir++) {
                int nr = row + rowSteps[dir];
                int nc = col + colSteps[dir];
                boolean inBounds = nr >= 0 && nr < rows && nc >= 0 && nc < cols;
                if (inBounds && grid[nr][nc] != 3 && !closed[nr][nc] && (!open[nr][nc] || gScore[row][col] + 1 < gScore[nr][nc])) {
                    open[nr][nc] = true;
                    parents[nr][nc] = new Point(row, col);
                    hScore[nr][nc] =  Math.abs(nr - row) + Math.abs(nc - col);
                    gScore[nr][nc] = gScore[row][col] + 1;
                    fScore[nr][nc] = hScore[nr][nc] + gScore[nr][nc];
                }
            }
            int bestF = Integer.MAX_VALUE;
            int bestRow = -1;
            int bestCol = -1;
            for(int r = 0; r < rows; r++) {
                for(int c = 0; c < cols; c++) {
                    if(open[r][c] && fScore[r][c] < bestF) {
                        bestF = fScore[r][c];
                        bestRow = r;
                        bestCol = c;
                    }
                }
            }
            row = bestRow;
            col = bestCol;
        }
        found = true;
        path = buildPath();
    }
}
