/*
 * Plays real levels through the phone harness and checks the world's rules: walking, bombs,
 * flames, monsters, portals, items and damage. play opens a level, marks every tip seen, clears
 * the monsters and closes message boxes. Each test then writes cell values around base, places the
 * player with standOn and moves the game on with key presses or frames. Writes to game state go
 * through Phone.onPaintThread so they land between two frames, not in the middle of an update.
 * Reads poll from the test thread, then copy on the paint thread. From the assertions, -1 is
 * floor, 1 a brick, 2 a block and 3 the ring wall.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A level as it is played (keys, frames), and the rules of the world that play rests on. */
@RunWith(MidletRunner.class)
public class LevelPlayTest {
    /**
     * play sets these statics for each test and every helper reads them, so a test must call play
     * before any other helper.
     */
    private static GameController game;
    private static TileMap map;
    private static Player2 player;
    /** A cell of the first inner column (the ring wall stands on its left), in the second inner row. */
    private static int base;

    /** Opens the level; between two frames its monsters are cleared. */
    private static void play(int level) throws Exception {
        Phone.playLevel(level);
        // With every tip marked seen, no tip box opens later and swallows the tests' key presses.
        for (int i = 0; i < ScriptHandler.tipSeen.length; i++) {
            ScriptHandler.tipSeen[i] = 1;
        }
        game = GameScreen.gameState;
        map = game.map.tileMap;
        player = GameController.cursor;
        // Cells count from 0 and area coordinates are added as they are: with areaTop 1, areaLeft
        // 1 and 15 columns, base is 3 * 15 + 2 = 47.
        base = (GameController.areaTop + 2) * map.cols + GameController.areaLeft + 1;
        Phone.onPaintThread(new Runnable() {
            public void run() {
                // Done on the paint thread so no update runs half-cleared; with wakeEnemies off,
                // only monsters a test spawns are in play.
                GameController.clearEntities();
                game.wakeEnemies = false;
            }
        });
        // Two frames let the clearing take effect. Up to five FIRE presses then close any open
        // box, and the loop ends without failing if one is still shown.
        frames(2);
        for (int i = 0; i < 5 && MessageBox.isVisible(); i++) {
            Phone.press(Phone.FIRE);
        }
    }

    /** Sets cells (offset from base, value pairs) between two frames. */
    private static void cells(final int[] layout) throws Exception {
        Phone.onPaintThread(new Runnable() {
            public void run() {
                // Pairs are read as (offset from base, value): {1, -1, -cols, 2} puts floor right
                // of base and a block above it. The array must have an even length, or the last
                // pair reads past its end.
                for (int i = 0; i < layout.length; i += 2) {
                    map.cellExtras[base + layout[i]] = layout[i + 1];
                }
            }
        });
    }

    private static void standOn(final int cell) throws Exception {
        Phone.onPaintThread(new Runnable() {
            public void run() {
                // Turns the 0-based cell into the player's 1-based tile: with 15 columns, cell 47
                // is tile (47 % 15 + 1, 47 / 15 + 1) = (3, 4).
                player.setTile(cell % map.cols + 1, cell / map.cols + 1);
            }
        });
        // Two frames let the game react to the new tile, for example by picking up an item or
        // using a portal.
        frames(2);
    }

    private static int cellOf(Player2 p) {
        // The inverse of standOn: tile (3, 4) with 15 columns gives 3 * 15 + 2 = 47.
        return (p.tileY - 1) * map.cols + p.tileX - 1;
    }

    private static void frames(int n) throws InterruptedException {
        // Polls every 20 ms, at most 100 times (about 2 s). On timeout it returns without failing,
        // so a stalled game shows up in the next assertion instead.
        int target = GameCanvas.frameCount + n;
        for (int i = 0; i < 100 && GameCanvas.frameCount < target; i++) {
            Thread.sleep(20);
        }
    }

    /** Waits for the explosion that puts a flame on the cell, then returns the flame timers of that moment. */
    private static int[] flamesAt(int cell) throws Exception {
        // Polls from the test thread for up to about 2 s, and only until the cell's timer turns
        // nonzero.
        for (int i = 0; i < 200 && GridUnit.flames[cell] == 0; i++) {
            Thread.sleep(10);
        }
        // The one-slot array lets the anonymous Runnable hand its copy back.
        final int[][] copy = new int[1][];
        Phone.onPaintThread(new Runnable() {
            public void run() {
                // Cloned on the paint thread, so every timer comes from the same frame and later
                // frames cannot change the snapshot.
                copy[0] = (int[]) GridUnit.flames.clone();
            }
        });
        // Fails here when the wait above ran out.
        assertTrue("an explosion reaches cell " + cell, copy[0][cell] != 0);
        return copy[0];
    }

    @Test
    public void aLevelIsPlayedTheBombBreaksABrickStopsAtTheWallAndKillsAMonster() throws Exception {
        play(2);
        final int cols = map.cols;
        // wall | bomb | monster (held by two blocks) | brick | floor
        cells(new int[] { 0, -1, 1, -1, 2, 1, 3, -1, 1 - cols, 2, 1 + cols, 2 });
        // With range 3 the flame could reach base + 3, so a zero there shows that the brick
        // stopped it.
        GridUnit.baseRange = 3;
        int x = player.x;
        // Walks toward whichever side is open from the starting tile, so the step is possible.
        int key = Enemy.isWalkable(player.tileX + 1, player.tileY) ? '6' : '4';
        Phone.press(key);
        assertTrue("the player walks", key == '6' ? player.x > x : player.x < x);

        // The player stands on the bomb's own cell, which puts him in its flame.
        standOn(base);
        int hp = GameController.lives;
        Phone.press(Phone.FIRE);
        assertEquals("a bomb is laid", 1, GameController.bombCount);
        assertTrue(GridUnit.occupied[base]);
        Phone.onPaintThread(new Runnable() {
            public void run() {
                // Kind 9 goes on the tile of cell base + 1, between the bomb and the brick. The
                // blocks above and below keep it in the flame's row.
                BulletManager.spawnEnemy(9, base % cols + 2, base / cols + 1);
            }
        });
        int[] flames = flamesAt(base);
        assertTrue("the flame runs to the brick", flames[base + 1] != 0 && flames[base + 2] != 0);
        assertTrue("the brick is broken", map.cellExtras[base + 2] != 1);
        assertEquals("the flame stops at the brick", 0, flames[base + 3]);
        assertEquals("the flame stops at the wall", 0, flames[base - 1]);
        assertEquals(3, map.cellExtras[base - 1]);
        // Two more frames give the flame time to take effect on the player.
        frames(2);
        assertEquals("the player in the flame is hurt", hp - 1, GameController.lives);

        // Waits up to about 2 s for the killed monster to be removed.
        for (int i = 0; i < 100 && BulletManager.enemyCount > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals("the monster is killed", 0, BulletManager.enemyCount);
        assertEquals("the kill counts for the mission", 1, game.menu.missionProgress[0]);
        // The fragment is left on the monster's own cell, base + 1.
        assertEquals("it leaves a star fragment", 46, map.cellExtras[base + 1]);
    }

    /** Presses the key up to n times until the player's cell changes, stands him on its middle; returns the move. */
    private static int step(int key, int n) throws Exception {
        // Returns 0 when the player is blocked. One step down returns cols, one step up returns
        // -cols.
        int cell = cellOf(player);
        // Pressing stops as soon as the cell changes, so a fast player is not carried two cells.
        for (int i = 0; i < n && cellOf(player) == cell; i++) {
            Phone.press(key);
        }
        frames(1);
        // Recentring makes the next step start from the middle of a cell.
        standOn(cellOf(player));
        return cellOf(player) - cell;
    }

    @Test
    public void wallsBricksAndBombsStopThePlayerFloorAndItemsDoNot() throws Exception {
        play(2);
        final int cols = map.cols;
        // base is floor with a brick to its right and the ring wall to its left. Below it is
        // floor, then item 42 two rows down.
        cells(new int[] { 0, -1, 1, 1, cols, -1, 2 * cols, 42 });
        standOn(base);
        int x = player.x;
        // Two presses into the brick and one into the wall must leave x exactly as it was.
        Phone.press('6');
        Phone.press('6');
        Phone.press('4');
        assertEquals("brick on the right, ring wall on the left", x, player.x);
        assertEquals("down onto the floor", cols, step('8', 6));
        assertEquals("down onto an item", cols, step('8', 6));
        assertEquals("the item is picked up", -1, map.cellExtras[base + 2 * cols]);
        // The bomb is laid on base + 2 * cols, where the item was.
        Phone.press(Phone.FIRE);
        // '2' moves up and '8' moves down. Once the player is off the bomb, his way back down is
        // blocked and the step returns 0.
        assertEquals("back up, off the bomb", -cols, step('2', 6));
        assertEquals("the bomb blocks the way back", 0, step('8', 4));
    }

    @Test
    public void theFlameReachesItsRangeStopsBeforeBlocksBreaksBricksAndSetsOffOtherBombs() throws Exception {
        play(2);
        final int cols = map.cols;
        // up: a block; down: a brick then floor; right: floor, a second bomb at +2, floor beyond
        cells(new int[] { 0, -1, -cols, 2, cols, 1, 2 * cols, -1, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1 });
        GridUnit.baseRange = 2;
        Phone.onPaintThread(new Runnable() {
            public void run() {
                // GridUnit takes 1-based tiles, so column base % cols + 1 is base itself and + 3
                // is base + 2.
                GameController.bombs[0] = new GridUnit(base % cols + 1, base / cols + 1);
                // Only the first bomb gets a short fuse, so the second bomb goes off only when the
                // first one's flame sets it off.
                GameController.bombs[0].fuseTicks = 20;
                GameController.bombs[1] = new GridUnit(base % cols + 3, base / cols + 1);
                // Setting the count makes the game handle both hand-made bombs.
                GameController.bombCount = 2;
            }
        });
        int[] flames = flamesAt(base);
        assertTrue("range 2 to the right", flames[base + 1] != 0 && flames[base + 2] != 0);
        assertEquals("no flame on the block above", 0, flames[base - cols]);
        assertEquals(2, map.cellExtras[base - cols]);
        assertEquals("none on the ring wall", 0, flames[base - 1]);
        assertTrue("the brick below burns and breaks", flames[base + cols] != 0 && map.cellExtras[base + cols] != 1);
        assertEquals("the flame stops at the brick", 0, flames[base + 2 * cols]);
        // The chained bomb's flame is not yet in the first snapshot, so the test waits a second
        // time, on base + 4.
        assertEquals("the second bomb has not gone off yet", 0, flames[base + 4]);
        flames = flamesAt(base + 4);
        assertTrue("set off, it flames its own range", flames[base + 3] != 0 && flames[base + 4] != 0);
        // base + 5 is three cells from the second bomb, one past its range of 2.
        assertEquals(0, flames[base + 5]);
    }

    @Test
    public void aBombGoingOffLeavesTheDangerMarksOfABombThatStillReachesTheCells() throws Exception {
        play(2);
        final int cols = map.cols;
        // Five floor cells from base, so nothing but range limits either bomb.
        cells(new int[] { 0, -1, 1, -1, 2, -1, 3, -1, 4, -1 });
        final boolean[][] marks = new boolean[1][];
        final int[] flame = new int[1];
        Phone.onPaintThread(new Runnable() {
            public void run() {
                // Setting the range, the bombs and the draw in one Runnable keeps them all within
                // a single moment between frames.
                GridUnit.baseRange = 2;
                GameController.bombs[0] = new GridUnit(base % cols + 1, base / cols + 1);
                GameController.bombs[1] = new GridUnit(base % cols + 3, base / cols + 1);
                GameController.bombCount = 2;
                // The first assertion checks that draw with fuse 29 sets the first bomb off within
                // this same run.
                GameController.bombs[0].fuseTicks = 29;
                GameController.bombs[0].draw();
                // Copied straight away, before any later frame redraws the marks. The second bomb
                // at base + 2 with range 2 must still mark base through base + 4.
                marks[0] = (boolean[]) GridUnit.blastReach.clone();
                flame[0] = GridUnit.flames[base + 1];
            }
        });
        assertEquals("the first bomb went off", 1, flame[0]);
        for (int i = 0; i <= 4; i++) {
            assertTrue("the second bomb still reaches cell " + i, marks[0][base + i]);
        }
    }

    @Test
    public void aFreshFlameKillsTheMonsterOnItsCellAndABombLaidUnderAMonsterTurnsItBack() throws Exception {
        play(2);
        final int cols = map.cols;
        // The monster's cell base + 1 has blocks left, right, above and below, so it cannot walk
        // out of the flame.
        cells(new int[] { 0, 2, 1, -1, 1 - cols, 2, 1 + cols, 2, 2, 2 });
        final Enemy[] monster = new Enemy[1];
        Phone.onPaintThread(new Runnable() {
            public void run() {
                BulletManager.spawnEnemy(9, base % cols + 2, base / cols + 1);
                monster[0] = BulletManager.enemies[0];
                // A timer of 1 on the monster's cell is what this test calls a fresh flame, set
                // against the older timer of 3 nearby.
                GridUnit.flames[base + 1] = 1;
                GridUnit.flames[base + 2 + cols] = 3; // the cell down-right still burns from an earlier flame
                new Boss(0, (base % cols + 2) * 24 - 12, (base / cols + 1) * 24, 1, 0).update(); // a summon, variant 1
            }
        });
        frames(2);
        assertTrue("the monster in the fresh flame is killed", monster[0].killed);

        Phone.onPaintThread(new Runnable() {
            public void run() {
                GameController.clearEntities();
                ScriptHandler.cameraEnabled = false; // monsters stand still
                // The monster is spawned on the player's own tile, so the bomb he lays next is
                // under it.
                BulletManager.spawnEnemy(9, player.tileX, player.tileY);
                monster[0] = BulletManager.enemies[0];
            }
        });
        Phone.press(Phone.FIRE);
        // Restored straight after the press because the flag is static and the monsters of later
        // tests must move.
        ScriptHandler.cameraEnabled = true;
        assertEquals("a bomb is laid under the monster", 1, GameController.bombCount);
        // A target one row above the monster's tile means it is heading back up.
        assertEquals("the monster walking down is sent back up", monster[0].tileY - 1, monster[0].targetTileY);
    }

    @Test
    public void aPortalTakesThePlayerToItsPartnerAndWaitsUntilHeStepsOff() throws Exception {
        // Index 14 is what the message counts as level 15.
        play(14);
        int from = -1;
        int to = -1;
        // The scan keeps the last cell holding each value.
        for (int i = 0; i < map.cellCount; i++) {
            if (map.cellExtras[i] == 30) {
                from = i;
            } else if (map.cellExtras[i] == 31) {
                to = i;
            }
        }
        assertTrue("level 15 has the portal pair 30/31", from >= 0 && to >= 0);
        standOn(from);
        frames(2);
        assertEquals("taken to the partner", to, cellOf(player));
        // Five more frames on the partner must not send him back.
        frames(5);
        assertEquals("not sent back while standing on it", to, cellOf(player));
        // Steps right if that tile is walkable, and left otherwise.
        int off = Enemy.isWalkable(player.tileX + 1, player.tileY) ? to + 1 : to - 1;
        standOn(off);
        // Stepping off and back on is what arms the portal again.
        standOn(to);
        frames(2);
        assertEquals("stepping off arms it again", from, cellOf(player));
    }

    @Test
    public void itemsArePickedUpWithTheirEffects() throws Exception {
        play(2);
        final int cols = map.cols;
        // These values are recorded before pickup so each effect is checked as a change.
        int range = GridUnit.getRange();
        int bombs = GameController.maxBombs;
        int speed = GameController.getMoveSpeed();
        int hp = GameController.lives;
        int mines = GameController.mineCount;
        int stars = GameController.score;
        // Items 40, 41, 42, 43 and 45 stand in a row from base, with floor at base + 5. Item 44 is
        // one row down, with floor to its right.
        cells(new int[] { 0, 40, 1, 41, 2, 42, 3, 43, 4, 45, 5, -1, cols, 44, cols + 1, -1, cols + 2, -1 });
        for (int i = 0; i < 5; i++) {
            // The five row items are walked over in order.
            standOn(base + i);
            assertEquals("item " + (40 + i) + " is taken off the map", -1, map.cellExtras[base + i]);
        }
        assertEquals("range +1", range + 1, GridUnit.getRange());
        assertEquals("bombs +1", bombs + 1, GameController.maxBombs);
        assertTrue("faster", GameController.getMoveSpeed() > speed);
        assertEquals("HP +1", hp + 1, GameController.lives);
        assertEquals("mines +3", mines + 3, GameController.mineCount);
        Phone.onPaintThread(new Runnable() {
            public void run() {
                // Puts a fragment worth 7 on the floor cell base + 5.
                game.menu.addMapItem(base + 5, 7);
            }
        });
        standOn(base + 5);
        assertEquals("a star fragment adds its value", stars + 7, GameController.score);

        // Standing on base + cols picks up item 44, which the last message calls the kick item.
        standOn(base + cols);
        Phone.onPaintThread(new Runnable() {
            public void run() {
                // Tile (base % cols + 2, base / cols + 2) is cell base + cols + 1, directly right
                // of the player.
                GameController.bombs[0] = new GridUnit(base % cols + 2, base / cols + 2);
                GameController.bombCount = 1;
            }
        });
        Phone.press('6');
        frames(3);
        assertTrue("the kick item lets the player push a bomb", GameController.bombs[0].gridX > base % cols + 1);
    }

    @Test
    public void thePlayerIsHurtOnceABlinkIsShieldedAndDiesAtZero() throws Exception {
        play(2);
        frames(2);
        // The cell is captured once; the player does not move, so every later flame is set where
        // he stands.
        final int cell = cellOf(player);
        int hp = GameController.lives;
        Phone.onPaintThread(new Runnable() {
            public void run() {
                // A monster on the player's own tile touches him.
                BulletManager.spawnEnemy(9, player.tileX, player.tileY);
            }
        });
        frames(3);
        Phone.onPaintThread(new Runnable() {
            public void run() {
                // Cleared so the monster does not keep touching him.
                GameController.clearEntities();
            }
        });
        assertEquals("a monster's touch hurts", hp - 1, GameController.lives);
        Phone.onPaintThread(new Runnable() {
            public void run() {
                // The flame comes while he is still blinking from the first hit.
                GridUnit.flames[cell] = 1;
            }
        });
        frames(8);
        assertEquals("no second hit while blinking", hp - 1, GameController.lives);

        game.skillUnlocked[2] = true;
        // With skill 2 unlocked, '#' gives what the assertions below call the shield.
        Phone.press('#');
        // Waits up to about 5 s for blinking to end, so it is the shield, not the blink, that
        // meets the next flame.
        for (int i = 0; i < 100 && player.getBlinkTimer() != 0; i++) {
            Thread.sleep(50);
        }
        Phone.onPaintThread(new Runnable() {
            public void run() {
                GridUnit.flames[cell] = 1;
            }
        });
        frames(8);
        assertEquals("the shield takes the hit", hp - 1, GameController.lives);
        assertEquals(2, Player2.shieldHits);

        Player2.shieldHits = 0;
        // With the shield reset and one life left, the next flame is fatal.
        GameController.setLives(1);
        for (int i = 0; i < 100 && player.getBlinkTimer() != 0; i++) {
            Thread.sleep(50);
        }
        Phone.onPaintThread(new Runnable() {
            public void run() {
                GridUnit.flames[cell] = 1;
            }
        });
        frames(3);
        assertTrue("at zero the player dies", Player2.dead);
        // Waits up to about 10 s for the failure screen.
        for (int i = 0; i < 200 && GameController.state != 12; i++) {
            Thread.sleep(50);
        }
        assertEquals("the failure screen", 12, GameController.state);
    }
}

