package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class StartGameTest {
    @Test
    public void onAFirstRunStartGameOpensTheFirstLevelWithTheTutorial() throws Exception {
        Phone.bootToMainMenu();
        Thread.sleep(1000); // the menu rows slide in before keys count
        Phone.press(Phone.FIRE);
        Phone.waitScreen(6);
        Phone.waitGame(1);
        assertEquals(0, GameController.level);
        assertTrue("the tutorial script Move() runs", ScriptHandler.scriptRunning);
        assertEquals("the first level gives 10 lives", 10, GameController.maxMoves);
    }
}
