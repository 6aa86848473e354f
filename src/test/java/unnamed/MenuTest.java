/*
 * Drives the screens around the game with key presses from the main menu (state 2) and checks
 * cursors, pages, volume, the pause overlay and the save record. Before each test the menu is
 * reached: booting happens once, and later tests only set the screen back to state 2. Private
 * cursor fields are read by reflection. From the tests, -1 moves up and -2 moves down in menus,
 * '8' moves down, and -3 and '4' move back while -4 and '6' move forward.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import st.STA;

/** The screens around the game: main menu, help, about, settings, achievements, more games, pause, the save record. */
@RunWith(MidletRunner.class)
public class MenuTest {
    /**
     * Static, so the boot runs once for every test in the class.
     */
    private static boolean booted;

    @Before
    public void atMainMenu() throws Exception {
        if (!booted) {
            Phone.bootToMainMenu();
            Thread.sleep(1000); // the menu rows slide in before keys count
            booted = true;
        }
        if (GameScreen.currentState != 2) {
            GameScreen.gameState.screen.setState(2);
        }
        Phone.waitScreen(2);
    }

    private static int menu(String name) throws Exception {
        // Reads a private int declared on GameScreen, taken from the screen object.
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(GameScreen.gameState.screen);
    }

    private static int field(Object o, String name) throws Exception {
        // getDeclaredField looks only at fields declared by the object's exact runtime class, not
        // at those of its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(o);
    }

    /** Moves the cursor down to the row and selects it. */
    private static void open(int row, int state) throws Exception {
        // The loop has no cap, so row must be one the cursor can reach.
        while (menu("cursorIndex") != row) {
            Phone.press(-2);
        }
        Phone.press(Phone.FIRE);
        Phone.waitScreen(state);
    }

    @Test
    public void mainMenuCursorWrapsAroundItsSevenRows() throws Exception {
        while (menu("cursorIndex") != 0) {
            Phone.press('8');
        }
        // From row 0, moving up wraps to row 6 and scrolls the top to 2. Moving down from row 6
        // wraps back to row 0 with the top at 0.
        Phone.press(-1);
        assertEquals(6, menu("cursorIndex"));
        assertEquals(2, menu("cursorTop"));
        Phone.press('8');
        assertEquals(0, menu("cursorIndex"));
        assertEquals(0, menu("cursorTop"));
    }

    @Test
    public void helpTurnsItsPagesWithinThePageCountAndASoftKeyGoesBack() throws Exception {
        open(4, 3);
        int pages = GameScreen.pageCount;
        assertTrue(pages > 1);
        assertEquals(1, GameScreen.page);
        // Paging back from page 1 stays on page 1.
        Phone.press(-3);
        assertEquals(1, GameScreen.page);
        // Pressing pages + 1 times is one press more than needed, to show the page stops at the
        // last one.
        for (int i = 0; i <= pages; i++) {
            Phone.press('6');
        }
        assertEquals(pages, GameScreen.page);
        Phone.press('4');
        assertEquals(pages - 1, GameScreen.page);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(2);
    }

    @Test
    public void aboutPagesItsOwnText() throws Exception {
        open(5, 13);
        assertEquals(1, GameScreen.page);
        assertTrue(GameScreen.aboutText.lineCount > 0 && GameScreen.aboutText != GameScreen.helpText);
        Phone.press(-4);
        // Moving forward stops at the page count, so a one-page text stays on page 1.
        assertEquals(Math.min(2, GameScreen.pageCount), GameScreen.page);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(2);
    }

    @Test
    public void settingsKeepTheVolumeWithinZeroToFiveAndSaveItOnLeaving() throws Exception {
        open(3, 14);
        // Seven presses is more than the five steps down to zero; at 0, sound is off.
        for (int i = 0; i < 7; i++) {
            Phone.press(-3);
        }
        assertEquals(0, GameScreen.volumeLevel);
        assertFalse(GameScreen.soundOn);
        for (int i = 0; i < 7; i++) {
            Phone.press('6');
        }
        assertEquals(5, GameScreen.volumeLevel);
        assertTrue(GameScreen.soundOn);
        // One step back gives 4, which leaving the screen saves and loadVolume then reads.
        Phone.press('4');
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(2);
        assertEquals(4, GameScreen.loadVolume());
    }

    @Test
    public void achievementsListSelectsAmongItsTwentySixEntries() throws Exception {
        open(1, 15);
        assertEquals(26, GameData.achievementNames.length);
        // Twenty-seven presses down stop at the last index, 25, with no wrap, unlike the main
        // menu.
        for (int i = 0; i < 27; i++) {
            Phone.press(-2);
        }
        assertEquals(25, field(GameController.menu, "selectedIndex"));
        assertEquals(23, field(GameController.menu, "scrollOffset"));
        Phone.press('2');
        assertEquals(24, field(GameController.menu, "selectedIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(2);
    }

    @Test
    public void moreGamesBrowsesAsksOpensTheLinkAndGoesBackToTheMenu() throws Exception {
        // RIGHT_SOFT on the main menu leads to state 201.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(201);
        assertNotNull(GameScreen.imageCache.images[18]);
        final String[] opened = new String[1];
        // The emulator reports a platform request as a message, which this listener captures.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                opened[0] = text;
            }
        });
        // One press of -3 sets currentGame to 3.
        Phone.press(-3);
        assertEquals(3, field(GameScreen.imageCache, "currentGame"));
        // '5' asks first with a message box, and LEFT_SOFT accepts, which leads to state 204.
        Phone.press('5');
        assertTrue(MessageBox.isVisible());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(204);
        // The address comes from the suite's properties and must differ from the other two games'
        // properties.
        String own = STA.instance.getAppProperty("Tj3Url");
        assertNotNull("the suite descriptor gives each game its address", own);
        assertFalse(own.equals(STA.instance.getAppProperty("Tj1Url")) || own.equals(STA.instance.getAppProperty("Tj2Url")));
        // Polls for up to about 1 s.
        for (int i = 0; i < 20 && opened[0] == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("MIDlet requests that the device handle the following URL: " + own, opened[0]);
        Phone.press('1');
        Phone.waitScreen(201);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(2);
    }

    @Test
    public void recommendedSiteOpensThroughTheHostAndAnyKeyGoesBack() throws Exception {
        open(2, 205);
        // Waits 300 ms before pressing, so that any key goes back.
        Thread.sleep(300);
        Phone.press('9');
        Phone.waitScreen(2);
    }

    @Test
    public void hidingTheMidletPausesTheGameUntilContinueIsPressed() throws Exception {
        assertFalse(ScriptHandler.timerPaused);
        MIDletAccess host = MIDletBridge.getMIDletAccess(STA.instance);
        // While paused, '8' and RIGHT_SOFT must leave both the cursor and the state unchanged.
        host.pauseApp(); // what the host does when its window is minimized, and startApp when it is restored
        assertTrue(ScriptHandler.timerPaused);
        host.startApp();
        Thread.sleep(300);
        int row = menu("cursorIndex");
        Phone.press('8');
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(row, menu("cursorIndex"));
        assertEquals(2, GameScreen.currentState);
        // LEFT_SOFT continues, which clears the pause; after that, '8' moves down again, wrapping
        // past row 6.
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(ScriptHandler.timerPaused);
        assertEquals(2, GameScreen.currentState);
        Phone.press('8');
        assertEquals((row + 1) % 7, menu("cursorIndex"));
    }

    @Test
    public void theSaveRecordKeepsProgressAndVolume() throws Exception {
        // Distinct nonzero values for every saved field, so each one is shown to come back from
        // the record and not from defaults.
        for (int i = 0; i < 30; i++) {
            GameController.bestScores[i] = 1000 + i;
            GameController.attempts[i] = i % 4;
        }
        for (int i = 0; i < 26; i++) {
            GameController.achievementState[i] = i % 2;
        }
        GameController.defaultLives = 5;
        GameController.defaultSpeedIndex = 4;
        GameController.defaultBombRange = 3;
        GameController.defaultMaxBombs = 2;
        GameMenuScreen.difficultyLevel = 17;
        GameScreen.tutorialStep = 6;
        GameScreen.gameState.skillUnlocked[1] = true;
        GameMenuScreen.killCount = 123456;
        GameMenuScreen.maxSimulKills = 7;
        GameMenuScreen.maxCombo = 300;
        GameScreen.shopUnlocked = true;
        GameController.score = 98765;
        GameController.mineCount = 4321;
        ScriptHandler.tipSeen[6] = 1;
        ScriptHandler.terrainSeen[5] = 1;
        ScriptHandler.lastTip = 6;
        GameScreen.saveAllData();
        GameScreen.volumeLevel = 3;
        GameScreen.saveVolume();

        // Opened without creating, so the save calls above must already have made the store.
        RecordStore store = RecordStore.openRecordStore("zhadanr_v1a", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(197, record.length);
        // The byte at index 3 holds the difficulty level of 17 set above, and the last byte (index
        // 196) holds the volume of 3.
        assertEquals(17, record[3]);
        assertEquals(3, record[196]);

        // Everything is reset before loading, so each value checked below can only have come from
        // the record.
        for (int i = 0; i < 30; i++) {
            GameController.bestScores[i] = GameController.attempts[i] = 0;
        }
        GameController.achievementState[25] = GameMenuScreen.difficultyLevel = GameScreen.tutorialStep = 0;
        GameController.defaultLives = GameController.defaultSpeedIndex = GameController.defaultBombRange = GameController.defaultMaxBombs = 1;
        GameScreen.gameState.skillUnlocked[1] = GameScreen.shopUnlocked = false;
        GameMenuScreen.killCount = GameMenuScreen.maxSimulKills = GameMenuScreen.maxCombo = GameController.score = GameController.mineCount = 0;
        ScriptHandler.tipSeen[6] = ScriptHandler.terrainSeen[5] = ScriptHandler.lastTip = 0;
        GameScreen.loadAllData();

        for (int i = 0; i < 30; i++) {
            assertEquals(1000 + i, GameController.bestScores[i]);
            assertEquals(i % 4, GameController.attempts[i]);
        }
        assertEquals(1, GameController.achievementState[25]);
        assertEquals(5, GameController.defaultLives);
        assertEquals(4, GameController.defaultSpeedIndex);
        assertEquals(3, GameController.defaultBombRange);
        assertEquals(2, GameController.defaultMaxBombs);
        assertEquals(17, GameMenuScreen.difficultyLevel);
        assertEquals(6, GameScreen.tutorialStep);
        assertTrue(GameScreen.gameState.skillUnlocked[1]);
        assertEquals(123456, GameMenuScreen.killCount);
        assertEquals(7, GameMenuScreen.maxSimulKills);
        assertEquals(300, GameMenuScreen.maxCombo);
        assertTrue(GameScreen.shopUnlocked);
        assertEquals(98765, GameController.score);
        assertEquals(4321, GameController.mineCount);
        assertEquals(1, ScriptHandler.tipSeen[6]);
        assertEquals(1, ScriptHandler.terrainSeen[5]);
        assertEquals(6, ScriptHandler.lastTip);
        // hardMode was never set above; after loading it must still read false.
        assertFalse(GameController.hardMode);
        assertEquals(3, GameScreen.loadVolume());
    }
}
