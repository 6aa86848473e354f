/*
 * Drives in-game screens through key presses and direct writes to static game fields, all within
 * one running MIDlet shared across tests. Each test starts with play, which boots if needed,
 * closes any leftover box and sets the progress before starting a level. It then re-reads the
 * controller and menu. pressUntil repeats a key until a game state is reached, and complete
 * advances mission progress on the paint thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The screens inside the game (level select, pause menu, shop, result, failure, achievement popup) and their rules. */
@RunWith(MidletRunner.class)
public class InGameTest {
    /**
     * Re-read after each play, so tests act on the objects of the level just started.
     */
    private static GameController game;
    private static GameMenuScreen menu;

    /** A player past the first level plays the level with the given progress; boxes left by earlier tests are closed. */
    private static void play(int level, int progress) throws Exception {
        // Outside screen state 6, a first playLevel brings the game up so that the settings below
        // apply to a running game.
        if (GameScreen.currentState != 6) {
            Phone.playLevel(level); // boots first
        }
        Phone.onPaintThread(new Runnable() {
            public void run() {
                // Run on the paint thread so that it does not race MessageBox.paint, which reads
                // and hides the same static box.
                MessageBox.clearFlags();
            }
        });
        // Set before the second playLevel so that the level starts with this progress.
        GameScreen.tutorialStep = 2;
        GameMenuScreen.difficultyLevel = progress;
        GameMenuScreen.flashing = false;
        Phone.playLevel(level);
        game = GameScreen.gameState;
        menu = GameController.menu;
    }

    private static void pressUntil(int key, int state) throws Exception {
        // At most 40 presses, 200 ms apart (about 8 s), then the state is asserted.
        for (int i = 0; i < 40 && GameController.state != state; i++) {
            Phone.press(key);
            Thread.sleep(200);
        }
        assertEquals(state, GameController.state);
    }

    private static void complete(final int type, final int times) throws Exception {
        // Progress is advanced on the paint thread, like the other game-state changes in these
        // tests.
        Phone.onPaintThread(new Runnable() {
            public void run() {
                for (int i = 0; i < times; i++) {
                    menu.progressMission(type);
                }
            }
        });
    }

    @Test
    public void laterStartGameOpensWorldSelectThenTheLevelGridOfUnlockedLevels() throws Exception {
        play(0, 1);
        game.requestState(8);
        Phone.waitGame(8);
        Phone.backToMainMenu();
        Phone.press(Phone.FIRE);
        Phone.waitScreen(6);
        Thread.sleep(300); // the game's dispatch state 0 passes on
        Phone.waitGame(8);
        assertFalse("world select", menu.worldChosen);
        Thread.sleep(500);
        // Key -4 moves the world page to index 1.
        Phone.press(-4);
        Thread.sleep(500);
        assertEquals(1, menu.pageIndex);
        Phone.press(Phone.FIRE);
        assertTrue("the second world is locked", MessageBox.isVisible() && !menu.worldChosen);
        Phone.press(Phone.FIRE);
        Phone.press(-3);
        Thread.sleep(500);
        Phone.press(Phone.FIRE);
        assertTrue("level grid", menu.worldChosen);
        Phone.press(-4);
        Phone.press(-4);
        // Two presses of -4 reach the third level, which is locked, so a box opens and the state
        // stays 8; two presses of -3 then go back to the first level.
        Phone.press(Phone.FIRE);
        assertTrue("the third level is locked", MessageBox.isVisible() && GameController.state == 8);
        Phone.press(Phone.FIRE);
        Phone.press(-3);
        Phone.press(-3);
        Phone.press(Phone.FIRE);
        Phone.waitGame(2);
        // Starting a level passes through game state 2 before play in state 1.
        Phone.waitGame(1);
        assertEquals(0, GameController.level);
    }

    @Test
    public void pauseMenuStopsTheClockOpensItsRowsAndQuitsTheLevel() throws Exception {
        play(0, 1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitGame(3);
        Thread.sleep(300);
        assertEquals("the menu stays open", 3, GameController.state);
        assertTrue(ScriptHandler.timerPaused);
        // Each row gives the presses of -2 from the top of the menu and the game state that row
        // opens.
        int[][] rows = { { 1, 17 }, { 2, 6 }, { 3, 5 }, { 4, 4 } }; // 本关任务, 成就一览, 游戏设置, 游戏帮助
        for (int r = 0; r < rows.length; r++) {
            for (int i = 0; i < rows[r][0]; i++) {
                Phone.press(-2);
            }
            Phone.press(Phone.FIRE);
            Phone.waitGame(rows[r][1]);
            // The first row closes with fire and the others with the right soft key; each return
            // to state 1 must leave the script timer running.
            Phone.press(r == 0 ? Phone.FIRE : Phone.RIGHT_SOFT);
            Phone.waitGame(1);
            assertFalse(ScriptHandler.timerPaused);
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitGame(3);
        }
        Phone.press(-1); // wraps to 退出本关
        Phone.press(Phone.FIRE);
        assertTrue("放弃当前关卡？", MessageBox.isVisible());
        Phone.press(Phone.FIRE);
        Phone.waitGame(8);
    }

    @Test
    public void shopSellsForStarShardsRaisingTheStatAndItsSavedTier() throws Exception {
        play(0, 1);
        GameScreen.shopUnlocked = true;
        // 1000 shards is more than the price taken off below, so the purchase goes through.
        GameController.score = 1000;
        int range = GridUnit.baseRange;
        int tier = GameController.defaultBombRange;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitGame(7);
        Phone.press(-2);
        Phone.press(-2);
        Phone.press(Phone.FIRE); // 火力+1: "需要300星之碎片，确认购买？"
        assertTrue(MessageBox.isVisible());
        Phone.press(Phone.FIRE);
        assertEquals(1000 - GameData.itemPrices[2], GameController.score);
        assertEquals(range + 1, GridUnit.baseRange);
        assertEquals(tier + 1, GameController.defaultBombRange);
        // readSaveValue(2482, 0) already returns the new tier, so the purchase is saved at once.
        assertEquals(tier + 1, GameCanvas.readSaveValue(2482, 0));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitGame(1);
    }

    @Test
    public void shopRefusesWithoutEnoughShardsAtTheCapOrForAnOwnedItemAndTimeAddsThirtySeconds() throws Exception {
        play(0, 1);
        GameScreen.shopUnlocked = true;
        // One shard short of the price of item 3.
        GameController.score = GameData.itemPrices[3] - 1;
        GameController.maxBombs = 1;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitGame(7);
        for (int i = 0; i < 3; i++) {
            Phone.press(-2);
        }
        Phone.press(Phone.FIRE); // 炸弹+1
        Phone.press(Phone.FIRE);
        // The refusal leaves both the score and maxBombs unchanged.
        assertEquals("not enough shards", GameData.itemPrices[3] - 1, GameController.score);
        assertEquals(1, GameController.maxBombs);
        Phone.press(Phone.FIRE);
        // With 9 bombs the shop shows a box instead of selling, and no shards are taken.
        GameController.maxBombs = 9;
        GameController.score = 1000;
        Phone.press(Phone.FIRE);
        assertTrue("at the cap", MessageBox.isVisible());
        Phone.press(Phone.FIRE);
        assertEquals(1000, GameController.score);
        for (int i = 0; i < 3; i++) {
            Phone.press(-2);
        }
        int limit = game.timeLimit;
        int tier = GameController.defaultBombRange;
        GameController.defaultBombRange = 9; // the range at its cap bars only the range item
        Phone.press(Phone.FIRE); // 时间+30秒
        GameController.defaultBombRange = tier;
        Phone.press(Phone.FIRE);
        // The time item adds 30 to timeLimit and costs itemPrices[6].
        assertEquals(limit + 30, game.timeLimit);
        assertEquals(1000 - GameData.itemPrices[6], GameController.score);
        Phone.press(Phone.FIRE);
        // With canKick true, the kick item counts as owned.
        Player2.canKick = true;
        Phone.press(-2);
        Phone.press(Phone.FIRE); // 踢炸弹, already owned
        Phone.press(Phone.FIRE);
        assertEquals("an owned item is not sold again", 1000 - GameData.itemPrices[6], GameController.score);
        // Waits up to 2 s for the box to close before leaving the shop.
        for (int i = 0; i < 40 && MessageBox.isVisible(); i++) {
            Thread.sleep(50);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitGame(1);
        Thread.sleep(200);
        assertTrue("the clock shows the added time", menu.remainingSeconds > 599);
    }

    @Test
    public void clearingTheFrontierLevelGivesStarsUnlocksTheNextAndOpensItInTheGrid() throws Exception {
        play(0, 0);
        // Zeroing this level's star count and best score lets the result be checked as fresh
        // values.
        GameController.attempts[0] = 0;
        GameController.bestScores[0] = 0;
        GameMenuScreen.score = 120;
        // One short of the target keeps the level running in state 1; the last step ends it in
        // state 11.
        complete(1, menu.missionTargets[0] - 1);
        Thread.sleep(300);
        assertEquals(1, GameController.state);
        complete(1, 1);
        Phone.waitGame(11);
        assertEquals("trial levels give three stars", 3, GameController.attempts[0]);
        assertEquals(120, GameController.bestScores[0]);
        // Progress moves from 0 to 1, unlocking the next level.
        assertEquals(1, GameMenuScreen.difficultyLevel);
        pressUntil(Phone.FIRE, 8); // the achievement rewards and the tip, then the result's OK
        assertTrue(menu.worldChosen);
        // Back in the grid, the cursor sits on the newly unlocked level 1.
        assertEquals(1, menu.levelCursor);
    }

    @Test
    public void challengeTasksRaiseTheStarsAndTheBestResultIsKept() throws Exception {
        play(2, 2);
        assertTrue("the mission brief waits for OK", menu.awaitingStart);
        // Slot 0 comes from the level table; the two extra slots are drawn from types 4 and up and
        // must differ.
        assertEquals(GameData.missionTypeByLevel[2], menu.missionTypes[0]);
        assertEquals("kill X", 0, menu.missionTypes[0]);
        assertEquals(GameData.killTargets[2], menu.missionTargets[0]);
        for (int i = 1; i < 3; i++) {
            assertTrue(menu.missionTypes[i] >= 4 && menu.missionTypes[i] < GameData.missionNames.length);
        }
        assertNotEquals(menu.missionTypes[1], menu.missionTypes[2]);
        Phone.press(Phone.FIRE);
        assertFalse(menu.awaitingStart);
        GameController.attempts[2] = 1;
        GameController.bestScores[2] = 5000;
        // The extra tasks are overwritten on the paint thread, so the test chooses which one is
        // met.
        Phone.onPaintThread(new Runnable() {
            public void run() {
                menu.missionTypes[1] = 5; // 【火力】属性达到X: not reached
                menu.missionTargets[1] = GridUnit.baseRange + 1;
                menu.missionTypes[2] = 4; // X分钟之内完成过关条件
                menu.missionTargets[2] = 9;
            }
        });
        // Meeting the kill target ends the level.
        complete(0, menu.missionTargets[0]);
        Phone.waitGame(11);
        assertFalse(menu.missionDone[1]);
        assertTrue(menu.missionDone[2]);
        assertEquals("one star and one for the task done", 2, GameController.attempts[2]);
        // The stored 5000 stays as the best score.
        assertEquals(5000, GameController.bestScores[2]);
        // Progress rises from 2 to 3.
        assertEquals(3, GameMenuScreen.difficultyLevel);
    }

    @Test
    public void failureRetriesTheLevelOrGoesBackAndDeathOffersNoRevive() throws Exception {
        play(0, 1);
        // -1 means no revive purchase was chosen; the assert checks that dying leaves it so.
        GameScreen.imageCache.chosenGame = -1;
        for (int k = 0; k < 2; k++) {
            Phone.onPaintThread(new Runnable() {
                public void run() {
                    // Killing the player brings state 12 and the failure box.
                    GameController.cursor.kill();
                }
            });
            Phone.waitGame(12);
            assertTrue("游戏失败", MessageBox.isVisible());
            assertEquals("no revive purchase", -1, GameScreen.imageCache.chosenGame);
            // The left soft key retries the level (state 1); the right soft key goes back to the
            // level grid (state 8).
            Phone.press(k == 0 ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
            Phone.waitGame(k == 0 ? 1 : 8);
        }
        assertFalse(MessageBox.isVisible());
    }

    @Test
    public void anAchievementPopsUpRewardsShardsAndKeyThreeOpensTheList() throws Exception {
        play(0, 1);
        GameController.achievementState[0] = 0;
        int shards = GameController.score;
        // Raising baseRange to 9 meets the condition of achievement 0, whose state was reset just
        // above.
        GridUnit.baseRange = 9; // 火力全开
        boolean popup = false;
        // Polls for up to 8 s until popup state 13 has been seen and the game is back in state 1.
        for (int i = 0; i < 800 && (!popup || GameController.state != 1); i++) {
            popup |= GameController.state == 13;
            Thread.sleep(10);
        }
        assertTrue(popup);
        Phone.waitGame(1);
        assertEquals(1, GameController.achievementState[0]);
        // The reward here is 200 shards.
        assertEquals(shards + 200, GameController.score);
        assertTrue(MessageBox.isVisible());
        assertEquals("3键进入成就界面", MessageBox.caption);
        // Key 3 on the popup's box opens the achievement list, state 6.
        Phone.press('3');
        Phone.waitGame(6);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitGame(1);
    }
}
