package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The Lua cut-scenes: the first level's tutorial script Move() run step by step, the boxes it shows, quitting it. */
@RunWith(MidletRunner.class)
public class ScriptTest {
    private static final int COLS = 21; // level 0's map width in cells (the script's cells are row * 21 + column)

    @Before
    public void firstRunOfTheFirstLevel() throws Exception {
        if (GameScreen.currentState != 6) {
            Phone.bootToMainMenu();
            Thread.sleep(1000);
            Phone.press('5'); // 开始游戏: a first run goes straight to level 1 (index 0), which starts Move()
        } else {
            GameScreen.tutorialStep = 0;
            GameController.level = 0;
            GameScreen.gameState.requestState(2);
        }
        waitDialog();
        waitPosted(32, 3); // the next line is posted and waits while the first one is up
        Phone.press('5');
        waitPosted(14, -1); // the game thread ran it: the second line is up, the script waits at DO(14)
        waitDialog();
        Phone.press('5');
        // Move() now waits at op 3 for cell 237.
        waitPosted(3, 237);
    }

    @Test
    public void theTutorialScriptRunsItsStepsOnTheGameThreadToItsEnd() throws Exception {
        Thread.sleep(700);
        assertEquals("op 3 holds the script until the player stands on the glowing cell", 237, arg(1));
        assertTrue(LuaRunner.isRunning());
        stepOn(237);
        waitPosted(6, -1);
        Phone.press('5');
        waitPosted(3, 278);
        stepOn(278);
        waitPosted(9, -1);
        waitPosted(12, 238); // the bomb has gone off; the speed shard lies where a brick was
        assertEquals(42, GameScreen.gameState.map.tileMap.cellExtras[238]);
        stepOn(238);
        for (int i = 0; i < 100 && !MessageBox.isVisible(); i++) {
            Thread.sleep(50);
        }
        assertTrue("first pickup tip", MessageBox.isVisible());
        Phone.press('5');
        assertFalse(MessageBox.isVisible());
        assertFalse("a plain message sets no answer", MessageBox.isDismissed() || MessageBox.isCancelled());
        waitDialog();
        Phone.press('5');
        for (int i = 0; i < 100 && LuaRunner.isRunning(); i++) {
            Thread.sleep(50);
        }
        assertFalse(LuaRunner.isRunning());
        assertFalse(ScriptHandler.scriptRunning);
        assertFalse(ScriptHandler.timerPaused);

        // startDialog runs on the paint thread, between frames.
        Phone.onPaintThread(new Runnable() {
            public void run() {
                ScriptHandler.startDialog(1, 2, 2);
            }
        });
        waitDialog();
        Phone.press('5');
        assertTrue("a dialog of two lines goes on to the second", ScriptHandler.dialogActive);
        waitDialog();
        Phone.press('5');
        assertFalse(ScriptHandler.dialogActive);
    }

    @Test
    public void quittingTheLevelAsksAndOnlyYesStopsTheWaitingScriptAndOneAskedForMeanwhileRunsLater() throws Exception {
        // runScript returns false while Move() runs. The request waits and is checked at the end
        // of the test.
        assertFalse("asked for while Move() runs, it waits its turn", ScriptHandler.runScript("skill01()"));
        Phone.press(Phone.LEFT_SOFT);
        // The left soft key opens the in-level menu, controller state 3.
        assertEquals(3, GameController.state);
        Phone.press('2'); // up from the first row wraps to the last one, 退出本关
        Phone.press('5');
        assertTrue(MessageBox.isVisible());
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse("no closes the question", MessageBox.isVisible());
        assertEquals(3, GameController.state);
        assertTrue(LuaRunner.isRunning());
        // '5' chooses 退出本关 again, then answers yes.
        Phone.press('5');
        Phone.press('5');
        for (int i = 0; i < 40 && LuaRunner.isRunning(); i++) {
            Thread.sleep(50);
        }
        assertFalse("endScript stops the script", LuaRunner.isRunning());
        assertEquals(8, GameController.state);
        // The script still stands at op 3: it never passed its wait.
        assertEquals("the script did not go on", 3, op());
        GameScreen.tutorialStep = 1;
        GameController.level = 2;
        GameScreen.gameState.requestState(2);
        waitPosted(20, -1); // skill01() starts once no script runs
    }

    private static int op() {
        // Lua numbers arrive as Double; intValue truncates toward zero.
        return ((Double) ScriptHandler.luaArgs[0]).intValue();
    }

    private static int arg(int i) {
        return ((Double) ScriptHandler.luaArgs[i]).intValue();
    }

    private static void waitPosted(int op, int arg) throws InterruptedException {
        // Waits up to 10 s. A negative arg accepts any first argument.
        for (int i = 0; i < 200 && !(ScriptHandler.luaArgs != null && op() == op && (arg < 0 || arg(1) == arg)); i++) {
            Thread.sleep(50);
        }
        assertEquals(op, op());
        if (arg >= 0) {
            assertEquals(arg, arg(1));
        }
    }

    private static void waitDialog() throws Exception {
        for (int i = 0; i < 200 && !ScriptHandler.dialogActive; i++) {
            Thread.sleep(50);
        }
        assertTrue(ScriptHandler.dialogActive);
        Thread.sleep(600); // a dialog takes keys once it has slid in
    }

    private static void stepOn(int cell) {
        // Cells count from 0 and the tile coordinates from 1: cell 237 = row 11 × 21 + column 6
        // gives setTile(7, 12).
        GameController.cursor.setTile(cell % COLS + 1, cell / COLS + 1);
    }
}
