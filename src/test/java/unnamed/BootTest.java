package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class BootTest {
    @Test
    public void bootsThroughLogoLoadingSoundQuestionAndTitleToTheMainMenu() throws Exception {
        Phone.bootToMainMenu();
    }
}
