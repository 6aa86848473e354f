package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import st.STA;

/** The player's side of the tests: keys on the phone's keypad and the screens they lead to. */
public class Phone {
    public static final int LEFT_SOFT = -21;
    public static final int RIGHT_SOFT = -22;
    public static final int FIRE = -5;

    public static void press(int keyCode) throws InterruptedException {
        MidletRunner.press(keyCode);
    }

    /** Waits (at most 15 s) until GameScreen shows the given screen state. */
    public static void waitScreen(int state) throws InterruptedException {
        // 300 × 50 ms = 15 s. On timeout the assertion reports the state actually shown.
        for (int i = 0; i < 300 && GameScreen.currentState != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, GameScreen.currentState);
    }

    /** Waits (at most 15 s) until the in-game controller is in the given state. */
    public static void waitGame(int state) throws InterruptedException {
        for (int i = 0; i < 300 && GameController.state != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, GameController.state);
    }

    /** From a fresh start: logo, loading, "开启声音？" answered yes, title, main menu. */
    public static void bootToMainMenu() throws InterruptedException {
        // State 4 is the sound question, which the left soft key answers yes. State 0 is the
        // title, where '5' goes on to the main menu (2).
        waitScreen(4);
        press(LEFT_SOFT);
        waitScreen(0);
        press('5');
        waitScreen(2);
    }

    /** From the level grid: 返回 to world select, then to the main menu. */
    public static void backToMainMenu() throws InterruptedException {
        // Each right soft press steps back one screen. The loop gives up after 20 tries, and
        // waitScreen then fails.
        for (int i = 0; i < 20 && GameScreen.currentState != 2; i++) {
            press(RIGHT_SOFT);
            Thread.sleep(200);
        }
        waitScreen(2);
    }

    /** Runs the task on the thread that paints the game, between two frames (GameCanvas.graphics is free then). */
    public static void onPaintThread(final Runnable task) throws Exception {
        // The slot holds null while the task is pending, "done" after it, or the Throwable it
        // threw. It is an array so the anonymous class can write it.
        final Object[] outcome = new Object[1];
        Display.getDisplay(STA.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                    outcome[0] = "done";
                } catch (Throwable t) {
                    outcome[0] = t;
                }
            }
        });
        for (int i = 0; i < 300 && outcome[0] == null; i++) {
            Thread.sleep(50);
        }
        if (outcome[0] instanceof Throwable) {
            // Rethrown on the test thread so the failure is reported by the test.
            throw new Exception((Throwable) outcome[0]);
        }
        assertEquals("done", outcome[0]);
    }

    /** Opens a level through the game's own level loading (state 2), as level select does after a first level. */
    public static void playLevel(int level) throws InterruptedException {
        if (GameScreen.currentState != 6) {
            bootToMainMenu();
            // Not a first run, so 开始游戏 leads to the level grid (controller state 8) instead of
            // straight into level 1.
            GameScreen.tutorialStep = 1;
            // Repeated presses cover screens that take keys only after a transition. Up to 20
            // tries.
            for (int i = 0; i < 20 && GameController.state != 8; i++) {
                press('5');
                Thread.sleep(300);
            }
        }
        GameController.level = level;
        GameScreen.gameState.requestState(2);
        // Wait for loading (2) before waiting for playing (1). Otherwise a controller still
        // playing an earlier level would pass at once.
        for (int i = 0; i < 300 && GameController.state != 2; i++) {
            Thread.sleep(10);
        }
        for (int i = 0; i < 300 && GameController.state != 1; i++) {
            Thread.sleep(50);
        }
        assertEquals("level " + level + " playing", 1, GameController.state);
    }
}
