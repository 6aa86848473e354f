/*
 * Starting at screen 4, the right soft key turns sound off (volume 0), and '5' leads on to screen
 * 2. Key -1 then fire opens the exit question; the right soft key declines it and leaves state 2.
 * Fire and the left soft key then reach screen 203, where save value 1 reads 1. A final right soft
 * key ends the MIDlet, so its context is gone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

import st.STA;

@RunWith(MidletRunner.class)
public class ExitTest {
    @Test
    public void soundOffThenExitAskedDeclinedAskedAgainAndTheRightSoftKeyEndsTheMidlet() throws Exception {
        Phone.waitScreen(4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(0);
        assertEquals(0, GameScreen.volumeLevel);
        assertFalse(GameScreen.soundOn);
        Phone.press('5');
        Phone.waitScreen(2);
        // The pause lets screen 2 settle before key -1 is read.
        Thread.sleep(1000);
        Phone.press(-1);
        Phone.press(Phone.FIRE);
        assertTrue(MessageBox.isVisible());
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(MessageBox.isVisible());
        assertEquals(2, GameScreen.currentState);
        assertTrue(GameScreen.firstRun);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(203);
        GameCanvas.loadRecord();
        assertEquals(1, GameCanvas.readSaveValue(1, 0));
        Phone.press(Phone.RIGHT_SOFT);
        Thread.sleep(500);
        assertNull(MIDletBridge.getMIDletContext(STA.instance));
    }
}
