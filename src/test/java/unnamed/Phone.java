package unnamed;

import static org.junit.Assert.assertEquals;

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
        for (int i = 0; i < 300 && GameScreen.currentState != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, GameScreen.currentState);
    }

    /** From a fresh start: logo, loading, "开启声音？" answered yes, title, main menu. */
    public static void bootToMainMenu() throws InterruptedException {
        waitScreen(4);
        press(LEFT_SOFT);
        waitScreen(0);
        press('5');
        waitScreen(2);
    }
}
