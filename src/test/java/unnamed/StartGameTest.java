/*
 * Follows a first run from the main menu: Start opens level 0 with the tutorial script running and
 * 10 lives. The test then presses through the tutorial's dialog until the pause menu (state 3)
 * opens, quits the level to the level grid (state 8) and goes back to the main menu. There it
 * checks that the menu cursor moves again and that Start once more reaches screen 6.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class StartGameTest {
    @Test
    public void onAFirstRunStartGameOpensTheFirstLevelWithTheTutorialAndTheMenuAnswersAfterQuittingIt() throws Exception {
        Phone.bootToMainMenu();
        Thread.sleep(1000); // the menu rows slide in before keys count
        Phone.press(Phone.FIRE);
        Phone.waitScreen(6);
        Phone.waitGame(1);
        assertEquals(0, GameController.level);
        assertTrue("the tutorial script Move() runs", ScriptHandler.scriptRunning);
        assertEquals("the first level gives 10 lives", 10, GameController.lives);

        for (int i = 0; i < 20 && GameController.state != 3; i++) {
            Phone.press(Phone.FIRE); // through the tutorial's dialog
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.waitGame(3);
        Phone.press(-1); // wraps to 退出本关
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE); // 放弃当前关卡？ 是
        Phone.waitGame(8);
        Phone.backToMainMenu();
        Thread.sleep(1000);
        // cursorIndex is read through reflection on GameScreen.gameState.screen; after -2 it must
        // be 1, showing the menu handles keys again.
        Field cursor = GameScreen.class.getDeclaredField("cursorIndex");
        cursor.setAccessible(true);
        Phone.press(-2);
        assertEquals("the main menu takes keys again", 1, cursor.getInt(GameScreen.gameState.screen));
        Phone.press(-1);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(6);
    }
}
