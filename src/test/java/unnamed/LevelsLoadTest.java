/*
 * Loads all 30 levels through the game's own loading and plays each one briefly. For each level it
 * first waits for opening scripts and tip boxes to finish. Then it checks that the player starts
 * on his marker and that only that level's boss is in play. Last, it runs twenty frames of update,
 * state change, input and paint on the paint thread, and requires the game to still be playing
 * with the player alive.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class LevelsLoadTest {
    /**
     * The two tables are parallel: level BOSS_LEVELS[i] has boss kind BOSS_KINDS[i], so level 11
     * has kind 1.
     */
    private static final int[] BOSS_LEVELS = { 1, 5, 11, 17, 23, 29 };
    private static final int[] BOSS_KINDS = { 0, 0, 1, 2, 3, 4 };

    @Test
    public void everyLevelLoadsThroughTheGamesLoadingAndPlaysItsFramesWithoutAnError() throws Exception {
        for (int level = 0; level < 30; level++) {
            Phone.playLevel(level);
            // Waits up to about 10 s per level.
            for (int i = 0; i < 100 && (ScriptHandler.scriptRunning || MessageBox.isVisible()); i++) {
                if (MessageBox.isVisible()) {
                    Phone.press(Phone.FIRE); // a new terrain's tip
                }
                Thread.sleep(100); // the camera shows the goal of an "arrive" level and comes back
            }
            TileMap map = GameScreen.gameState.map.tileMap;
            String at = "level " + level;
            assertEquals(at + ": the player starts on his marker", 98,
                    map.cellExtras[(GameController.cursor.tileY - 1) * map.cols + GameController.cursor.tileX - 1]);
            int boss = -1;
            for (int i = 0; i < BOSS_LEVELS.length; i++) {
                if (BOSS_LEVELS[i] == level) {
                    boss = BOSS_KINDS[i];
                }
            }
            // Each of the six ghosts must be "over" except the level's own boss kind; on a level
            // with no boss, all six are over.
            for (int kind = 0; kind < 6; kind++) {
                assertEquals(at + ": boss " + kind + " in play", kind == boss, !EffectPool.ghosts[kind].over);
            }
            // the frame the game runs (GameScreen, state 6), here on its paint thread, where an error is not swallowed
            Phone.onPaintThread(new Runnable() {
                public void run() {
                    // A 240 × 320 offscreen image gives paint a target, since no screen is shown
                    // here.
                    Graphics g = Image.createImage(240, 320).getGraphics();
                    g.setFont(GameCanvas.font);
                    GameCanvas.graphics = g;
                    for (int i = 0; i < 20; i++) {
                        GameScreen.gameState.update();
                        GameScreen.gameState.applyPendingState();
                        GameScreen.gameState.handleInput();
                        GameScreen.gameState.paint(g);
                    }
                    // Cleared after the twentieth frame so the game does not keep drawing into the
                    // offscreen image.
                    GameCanvas.graphics = null;
                }
            });
            assertEquals(at + ": still playing", 1, GameController.state);
            assertFalse(at + ": the player is alive", Player2.dead);
        }
    }
}
