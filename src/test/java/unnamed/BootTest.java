/*
 * Boots to the main menu and checks that volume level 2, with sound on, is both current and read
 * back by loadVolume.
 */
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
        assertEquals(2, GameScreen.volumeLevel);
        assertTrue(GameScreen.soundOn);
        assertEquals(2, GameScreen.loadVolume());
    }
}
