package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class BootTest {
    @Test
    public void bootsThroughLogoLoadingSoundQuestionAndTitleToTheMainMenu() throws Exception {
        Phone.bootToMainMenu();
        assertEquals(2, GameScreen.scrollLevel);
        assertTrue(GameScreen.scrollAllowed);
        assertEquals(2, GameScreen.loadCounter());
    }
}
