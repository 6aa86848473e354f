/*
 * Models a timed grid object that can be pushed cell by cell and, when its fuse reaches 30 counted
 * ticks, lays flames along its row and column. Instances share static per-cell arrays (occupied,
 * flames, mines, blastReach), all indexed row * cols + col on the current tile map, and reach one
 * another through GameController.bombs for chain blasts and reach updates. draw both advances this
 * state and renders it, so each call is one tick. The constructor and isOccupied take 1-based cell
 * coordinates, while stored positions are 0-based.
 */
package unnamed;

public final class GridUnit implements Drawable
{
    /**
     * 0-based column and row; the constructor subtracts 1 from its arguments.
     */
    public int gridX;
    public int gridY;
    public static int baseRange = 3;
    /**
     * Counts draw calls while the game state is 1 and no message box shows; the blast happens on
     * the call where it equals 30, and counting continues afterwards.
     */
    public int fuseTicks;
    private Animation sprite;
    public static int[] flames;
    public static boolean[] occupied;
    public static boolean[] mines;
    /**
     * -1 at rest; 0 up, 1 down, 2 left, 3 right while sliding one cell per draw.
     */
    public int pendingDirection = -1;
    public static boolean[] blastReach;
    private int stepIndex;
    private boolean moved;
    private static long timerStart = 0L;
    private static long timerEnd   = 0L;

    /**
     * 1-based input: column 3, row 2 on a 15-column map reads index 1 * 15 + 2 = 17.
     */
    public static boolean isOccupied(int col, int row)
    {
        col--;
        row--;
        return occupied[row*GameScreen.gameState.map.tileMap.cols+col];
    }

    /**
     * Practice mode widens the range to 9 cells; otherwise baseRange, 3 unless changed.
     */
    public static int getRange()
    {
        if (Player2.practiceMode) {
            return 9;
        }
        return baseRange;
    }

    /**
     * The static occupied and blastReach arrays and the current map must exist first, since the
     * new unit marks its cell and reach at once.
     */
    public GridUnit(int col, int row)
    {
        gridX = col-1; gridY = row-1;
        sprite = new Animation(Player2.npcData, 171, 0);
        sprite.load(Player2.seqData.getData(), Player2.seqData.getOffset(171));
        this.fuseTicks = 0;
        occupied[gridY*GameScreen.gameState.map.tileMap.cols+gridX] = true;
        setReach(true);
    }

    // Marks the own cell and the cells in the four directions up to the range,
    // stopping at blocking cells (2, 3) and after a breakable cell (1).
    // Clearing them marks again the cells that the other bombs still reach.
    private void setReach(boolean reach)
    {
        blastReach[gridY*GameScreen.gameState.map.tileMap.cols+gridX] = reach;
        for (int step = 1; step < getRange()+1; step++) {
            int idx = gridY*GameScreen.gameState.map.tileMap.cols+gridX - GameScreen.gameState.map.tileMap.cols*step;
            if (GameScreen.gameState.map.tileMap.cellExtras[idx] == 2 || GameScreen.gameState.map.tileMap.cellExtras[idx] == 3) {
                break;
            }
            blastReach[idx] = reach;
            if (GameScreen.gameState.map.tileMap.cellExtras[idx] == 1) {
                break;
            }
        }
        for (int step = 1; step < getRange()+1; step++) {
            int idx = gridY*GameScreen.gameState.map.tileMap.cols+gridX + GameScreen.gameState.map.tileMap.cols*step;
            if (GameScreen.gameState.map.tileMap.cellExtras[idx] == 2 || GameScreen.gameState.map.tileMap.cellExtras[idx] == 3) {
                break;
            }
            blastReach[idx] = reach;
            if (GameScreen.gameState.map.tileMap.cellExtras[idx] == 1) {
                break;
            }
        }
        for (int step = 1; step < getRange()+1; step++) {
            int idx = gridY*GameScreen.gameState.map.tileMap.cols+gridX - step;
            if (GameScreen.gameState.map.tileMap.cellExtras[idx] == 2 || GameScreen.gameState.map.tileMap.cellExtras[idx] == 3) {
                break;
            }
            blastReach[idx] = reach;
            if (GameScreen.gameState.map.tileMap.cellExtras[idx] == 1) {
                break;
            }
        }
        for (int step = 1; step < getRange()+1; step++) {
            int idx = gridY*GameScreen.gameState.map.tileMap.cols+gridX + step;
            if (GameScreen.gameState.map.tileMap.cellExtras[idx] == 2 || GameScreen.gameState.map.tileMap.cellExtras[idx] == 3) {
                break;
            }
            blastReach[idx] = reach;
            if (GameScreen.gameState.map.tileMap.cellExtras[idx] == 1) {
                break;
            }
        }
        if (!reach) {
            for (int i = 0; i < GameController.bombCount; i++) {
                // Only units before their blast tick (fuseTicks under 30) are marked again.
                if (GameController.bombs[i] != this && GameController.bombs[i].fuseTicks < 30) {
                    GameController.bombs[i].setReach(true);
                }
            }
        }
    }

    /**
     * Bottom pixel row of the unit's cell, which MapRenderer compares with tile bottoms to order
     * drawing; gridY 2 with 16-pixel cells gives 47.
     */
    public final int getY()
    {
        return (gridY+1)*GameScreen.gameState.map.tileMap.cellHeight - 1;
    }

    /**
     * A pending push moves the unit; otherwise the fuse counts and the unit is drawn until tick
     * 30, when the blast is written instead of a drawing.
     */
    public final void draw()
    {
        // The fuse does not count while sliding; occupancy and reach are lifted from the old cell
        // here and set again on the new one below.
        if(this.pendingDirection != -1) {
            occupied[gridY*GameScreen.gameState.map.tileMap.cols+gridX] = false;
            setReach(false);
            switch(pendingDirection) {
            case 0:

                // isWalkable takes 1-based coordinates and hitsAny 0-based ones, so both name the
                // cell above: 0-based (gridX, gridY - 1) is 1-based (gridX + 1, gridY). A blocked
                // step ends the slide; a free one keeps pendingDirection for the next call.
                moved = Enemy.isWalkable(gridX + 1, gridY);
                if(!GameController.entities.hitsAny(gridX, gridY - 1)) {
                    if(moved)
                        gridY--;
                    else
                        pendingDirection = -1;
                }
                else
                    pendingDirection = -1;
                break;

            case 1:

                // Cell below, 1-based (gridX + 1, gridY + 2).
                moved = Enemy.isWalkable(gridX + 1, gridY + 2);
                if(!GameController.entities.hitsAny(gridX, gridY + 1)) {
                    if(moved)
                        gridY++;
                    else
                        pendingDirection = -1;
                }
                else
                    pendingDirection = -1;
                break;

            case 2:
                // Cell to the left, 1-based (gridX, gridY + 1).
                moved = Enemy.isWalkable(gridX, gridY + 1);
                if(!GameController.entities.hitsAny(gridX - 1, gridY)) {
                    if(moved)
                        gridX--;
                    else
                        pendingDirection = -1;
                }
                else
                    pendingDirection = -1;
                break;

            case 3:

                // Cell to the right, 1-based (gridX + 2, gridY + 1).
                moved = Enemy.isWalkable(gridX + 2, gridY + 1);
                if(!GameController.entities.hitsAny(gridX + 1, gridY)) {
                    if(moved)
                        gridX++;
                    else
                        pendingDirection = -1;
                }
                else
                    pendingDirection = -1;
                break;
            }
            occupied[gridY*GameScreen.gameState.map.tileMap.cols+gridX] = true;
            setReach(true);
            // x is the cell's centre and y its bottom edge: gridX 2 with 16-pixel cells gives 48 -
            // 8 = 40 before screen conversion.
            sprite.draw(
                MapRenderer.toScreenX((gridX + 1)*GameScreen.gameState.map.tileMap.cellWidth - GameScreen.gameState.map.tileMap.cellWidth/2),
                MapRenderer.toScreenY((gridY + 1)*GameScreen.gameState.map.tileMap.cellHeight),
                20, 0, -1);
            sprite.nextFrame();
        } else {
            if (GameController.state == 1 && !MessageBox.isVisible()) {
                this.fuseTicks++;
            }
            // While a script runs with input off, the fuse is pinned at 15, so no blast can happen
            // during it, and counting resumes from 15 afterwards.
            if (ScriptHandler.scriptRunning && !ScriptHandler.inputEnabled) {
                this.fuseTicks = 15;
                // getTileImage(2) comes before drawFrame, the same order MapRenderer.drawTile
                // uses; the sprite then goes 3 pixels higher.
                GameController.cursor.getBin(3, 27).getTileImage(2);
                GameController.cursor.getBin(3, 27).drawFrame(
                    MapRenderer.toScreenX((gridX + 1)*GameScreen.gameState.map.tileMap.cellWidth - GameScreen.gameState.map.tileMap.cellWidth/2),
                    MapRenderer.toScreenY((gridY + 1)*GameScreen.gameState.map.tileMap.cellHeight),
                    33);
                sprite.draw(
                    MapRenderer.toScreenX((gridX + 1)*GameScreen.gameState.map.tileMap.cellWidth - GameScreen.gameState.map.tileMap.cellWidth/2),
                    MapRenderer.toScreenY((gridY + 1)*GameScreen.gameState.map.tileMap.cellHeight) + -3,
                    20, 0, -1);
                sprite.nextFrame();
            } else if (this.fuseTicks < 30) {
                GameController.cursor.getBin(3, 27).getTileImage(2);
                GameController.cursor.getBin(3, 27).drawFrame(
                    MapRenderer.toScreenX((gridX + 1)*GameScreen.gameState.map.tileMap.cellWidth - GameScreen.gameState.map.tileMap.cellWidth/2),
                    MapRenderer.toScreenY((gridY + 1)*GameScreen.gameState.map.tileMap.cellHeight),
                    33);
                sprite.draw(
                    MapRenderer.toScreenX((gridX + 1)*GameScreen.gameState.map.tileMap.cellWidth - GameScreen.gameState.map.tileMap.cellWidth/2),
                    MapRenderer.toScreenY((gridY + 1)*GameScreen.gameState.map.tileMap.cellHeight) + -3,
                    20, 0, -1);
                sprite.nextFrame();
            } else {
                // Only the exact tick 30 blasts; later ticks do nothing here, and units forced to
                // 28 get here two counted ticks later.
                if (this.fuseTicks == 30) {
                    // Timestamps shared by all units: the first blast sets timerStart, later ones
                    // move timerEnd while it is under 2000 ms past timerStart, and the next blast
                    // after that clears both.
                    if (timerStart == 0L) {
                        timerStart = System.currentTimeMillis();
                    } else if (timerEnd - timerStart < 2000L) {
                        timerEnd = System.currentTimeMillis();
                    } else {
                        timerStart = 0L;
                        timerEnd = 0L;
                    }
                    // Occupancy and reach go before flames are laid; flames always include the
                    // unit's own cell.
                    occupied[gridY*GameScreen.gameState.map.tileMap.cols+gridX] = false;
                    setReach(false);
                    flames[gridY*GameScreen.gameState.map.tileMap.cols+gridX] = 1;
                    // Each walk covers up to getRange() cells: type 2 or 3 stops it with no flame,
                    // any other cell gets a flame and loses its mine, and a type 1 cell is also
                    // passed to randomizeTile and ends the walk. With range 3 and a type 1 cell
                    // two steps away, flames land on steps 1 and 2 only.
                    for (int step = 1; step <= getRange(); step++) {
                        stepIndex = gridY*GameScreen.gameState.map.tileMap.cols+gridX - step;
                        if (GameScreen.gameState.map.tileMap.cellExtras[stepIndex] == 2 || GameScreen.gameState.map.tileMap.cellExtras[stepIndex] == 3) {
                            break;
                        }
                        flames[stepIndex] = 1;
                        // A unit on a flamed cell with under 28 ticks is set to 28; only the first
                        // match in bombs changes, and units already at 28 or more keep their
                        // count.
                        if (occupied[stepIndex]) {
                            for (int idx = 0; idx < GameController.bombCount; idx++) {
                                if (GameController.bombs[idx].gridX == gridX - step && GameController.bombs[idx].gridY == gridY && GameController.bombs[idx].fuseTicks < 28) {
                                    GameController.bombs[idx].fuseTicks = 28;
                                    break;
                                }
                            }
                        }
                        mines[stepIndex] = false;
                        if (GameScreen.gameState.map.tileMap.cellExtras[stepIndex] == 1) {
                            GameScreen.gameState.randomizeTile(stepIndex);
                            break;
                        }
                    }

                    // Same walk to the right within the row.
                    for (int step = 1; step <= getRange(); step++) {
                        stepIndex = gridY*GameScreen.gameState.map.tileMap.cols+gridX + step;
                        if (GameScreen.gameState.map.tileMap.cellExtras[stepIndex] == 2 || GameScreen.gameState.map.tileMap.cellExtras[stepIndex] == 3) {
                            break;
                        }
                        flames[stepIndex] = 1;
                        if (occupied[stepIndex]) {
                            for (int idx = 0; idx < GameController.bombCount; idx++) {
                                if (GameController.bombs[idx].gridX == gridX + step && GameController.bombs[idx].gridY == gridY && GameController.bombs[idx].fuseTicks < 28) {
                                    GameController.bombs[idx].fuseTicks = 28;
                                    break;
                                }
                            }
                        }
                        mines[stepIndex] = false;
                        if (GameScreen.gameState.map.tileMap.cellExtras[stepIndex] == 1) {
                            GameScreen.gameState.randomizeTile(stepIndex);
                            break;
                        }
                    }

                    // Upward walk, one row per step.
                    for (int step = 1; step <= getRange(); step++) {
                        stepIndex = (gridY - step)*GameScreen.gameState.map.tileMap.cols + gridX;
                        if (GameScreen.gameState.map.tileMap.cellExtras[stepIndex] == 2 || GameScreen.gameState.map.tileMap.cellExtras[stepIndex] == 3) {
                            break;
                        }
                        flames[stepIndex] = 1;
                        if (occupied[stepIndex]) {
                            for (int idx = 0; idx < GameController.bombCount; idx++) {
                                if (GameController.bombs[idx].gridX == gridX && GameController.bombs[idx].gridY == gridY - step && GameController.bombs[idx].fuseTicks < 28) {
                                    GameController.bombs[idx].fuseTicks = 28;
                                    break;
                                }
                            }
                        }
                        mines[stepIndex] = false;
                        if (GameScreen.gameState.map.tileMap.cellExtras[stepIndex] == 1) {
                            GameScreen.gameState.randomizeTile(stepIndex);
                            break;
                        }
                    }

                    for (int step = 1; step <= getRange(); step++) 	{
                        stepIndex = (gridY + step)*GameScreen.gameState.map.tileMap.cols + gridX;
                        if (GameScreen.gameState.map.tileMap.cellExtras[stepIndex] == 2 || GameScreen.gameState.map.tileMap.cellExtras[stepIndex] == 3)
                            break;
                        flames[stepIndex] = 1;
                        if (occupied[stepIndex]) {
                            for (int idx = 0; idx < GameController.bombCount; idx++) {
                                if (GameController.bombs[idx].gridX == gridX && GameController.bombs[idx].gridY == gridY + step && GameController.bombs[idx].fuseTicks < 28) {
                                    GameController.bombs[idx].fuseTicks = 28;
                                    break;
                                }
                            }
                        }
                        mines[stepIndex] = false;
                        if (GameScreen.gameState.map.tileMap.cellExtras[stepIndex] == 1) {
                            GameScreen.gameState.randomizeTile(stepIndex);
                            break;
                        }
                    }
                }
            }
        }
    }
}
