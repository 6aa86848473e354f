package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import uc.payment.PayPlatform;

/** Purchases through the billing stand-in, and the trial gate: activation is needed for levels past the first two. */
@RunWith(MidletRunner.class)
public class PurchaseTest {

    /** Opens the level grid of the first world with the player's progress and activation, the cursor on the level. */
    private static void grid(int level, int progress, boolean activated) throws Exception {
        if (GameScreen.currentState != 6) {
            // playLevel boots first when needed. The grid is then requested from inside a level.
            Phone.playLevel(0); // boots first
        }
        GameScreen.tutorialStep = 2;
        GameMenuScreen.difficultyLevel = progress;
        GameController.hardMode = activated;
        GameController.menu.worldChosen = true;
        GameController.menu.awaitingStart = false; // the brief of a level this test left while loading
        // billed() waits for chosenGame to equal the item, so clearing it keeps an earlier billing
        // request from counting.
        GameScreen.imageCache.chosenGame = -1;
        GameScreen.gameState.requestState(8);
        Thread.sleep(300);
        Phone.waitGame(8);
        // -4 moves the grid cursor. This never ends if the level cannot be reached.
        while (GameController.menu.levelCursor != level) {
            Phone.press(-4);
        }
    }

    /** Presses OK on the chosen level; true when the level starts loading. */
    private static boolean start() throws Exception {
        Phone.press(Phone.FIRE);
        // Waits up to 1 s for the controller to leave the grid. Only loading (2) counts as a
        // start; a billing request does not.
        for (int i = 0; i < 20 && GameController.state == 8; i++) {
            Thread.sleep(50);
        }
        return GameController.state == 2;
    }

    private static void billed(int item) throws Exception {
        // Waits up to 2 s for the request, then checks 300 ms later that screen 6 is still up.
        for (int i = 0; i < 40 && (GameScreen.imageCache.chosenGame != item || GameScreen.currentState != 6); i++) {
            Thread.sleep(50);
        }
        assertEquals("asked the billing for item " + item, item, GameScreen.imageCache.chosenGame);
        Thread.sleep(300);
        assertEquals(6, GameScreen.currentState);
    }

    @Test
    public void unpaidPurchasesLeaveTheTrialGateShutAndAPaidActivationOpensIt() throws Exception {
        grid(2, 2, false);
        // Level index 2 with progress 2 and no activation: the start is refused and billing item 0
        // is asked for.
        assertFalse(start());
        billed(0);
        assertEquals(8, GameController.state);
        assertFalse(GameController.hardMode);
        assertEquals(0, GameCanvas.readSaveValue(17, 0));

        GameMenuScreen.difficultyLevel = 1; // no mission brief to answer first
        Phone.playLevel(0);
        GameScreen.shopUnlocked = true;
        GameController.noCooldown = false;
        int shards = GameController.score;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitGame(7);
        for (int item = 1; item <= 2; item++) { // 技能无冷却, 星之碎片
            GameScreen.imageCache.chosenGame = -1;
            Phone.press(Phone.FIRE);
            billed(item);
            assertEquals(7, GameController.state);
            // -2 moves to the next item in the shop.
            Phone.press(-2);
        }
        // Unpaid, neither purchase took effect.
        assertFalse(GameController.noCooldown);
        assertEquals(shards, GameController.score);

        // level 2's boss beaten: RoundByBoss() asks for the activation, and the unpaid answer still records the level
        GameMenuScreen.difficultyLevel = 1;
        GameController.hardMode = false;
        Phone.playLevel(1);
        GameMenuScreen.score = 140;
        GameScreen.imageCache.chosenGame = -1;
        Phone.onPaintThread(new Runnable() {
            public void run() {
                ScriptHandler.runScript("RoundByBoss()");
            }
        });
        for (int i = 0; i < 100 && GameScreen.imageCache.chosenGame != 0; i++) { // its two lines
            Thread.sleep(100);
            if (ScriptHandler.dialogActive) {
                Thread.sleep(600); // a dialog takes keys once it has slid in
                Phone.press('5');
            }
        }
        billed(0);
        Phone.waitGame(8);
        assertFalse(GameController.hardMode);
        assertEquals("level 3 opened", 2, GameMenuScreen.difficultyLevel);
        assertEquals(3, GameController.attempts[1]);
        assertEquals(140, GameController.bestScores[1]);
        assertEquals(3, GameCanvas.readSaveValue(1042, 1));
        assertEquals(140, GameCanvas.readSaveValue(82, 1));
        assertEquals(2, GameCanvas.readSaveValue(49, 0));
        assertEquals("the grid's cursor on level 3", 2, GameController.menu.levelCursor);
        GameScreen.imageCache.chosenGame = -1;
        assertFalse(start());
        billed(0);

        // try/finally leaves billing unpaid for whatever runs next, even when an assertion fails.
        PayPlatform.setPaid(true);
        try {
            grid(2, 2, false);
            assertFalse(start());
            billed(0);
            assertTrue(GameController.hardMode);
            // A paid activation adds 500 to the score.
            assertEquals(shards + 500, GameController.score);
            assertEquals(1, GameCanvas.readSaveValue(17, 0));
            Phone.press(Phone.FIRE); // closes "感谢您激活游戏…"
            assertTrue(start());
        } finally {
            PayPlatform.setPaid(false);
        }
    }

    @Test
    public void theGateAsksForActivationOnlyPastTheTrialLevels() throws Exception {
        // Progress 1 makes index 1 the furthest open level. Indices 0 and 1 are the free trial
        // levels.
        grid(1, 1, false);
        assertTrue("the trial levels are free", start());
        grid(1, 2, false);
        assertFalse("past the trial, not activated", start());
        assertFalse(GameController.hardMode);
        grid(1, 2, true);
        assertTrue("activated", start());
        // Index 2 with progress 1 is refused even when activated, and shows a message that FIRE
        // closes.
        grid(2, 1, true);
        assertFalse("beyond the progress", start());
        assertTrue("关卡未开启", MessageBox.isVisible());
        Phone.press(Phone.FIRE);
    }
}
