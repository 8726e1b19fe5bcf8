/*
 * Launches the game fresh and steps through the splash, the sound question, the intro and the main
 * menu with emulated keys, then opens each menu entry. Tests run in name order against one running
 * game, and each ends on the main menu, state 1, for the next. Where the selection matters,
 * menuIndex is set by reflection instead of by key presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The first screens and the main menu, driven by keys as a player does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {

    /**
     * Only boots the MIDlet; t1 itself waits for the first screen.
     */
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void t1_startShowsSplashThenAsksForSound() throws Exception {
        // The splash can be slow, so up to 30 seconds for state 0, by which time all 85 strings
        // are loaded and none is empty.
        assertTrue(waitState(0, 30000));
        String[] strings = (String[]) get("GameScreen", "strings");
        assertEquals(85, strings.length);
        for (int i = 0; i < strings.length; i++) {
            assertTrue("string " + i, strings[i].length() > 0);
        }
        assertEquals("是否开启声音?", strings[15]);
    }

    @Test
    public void t2_soundOnIntroThenMainMenuWrapsAround() throws Exception {
        // FIRE answers the sound question yes; the intro, state 2, then waits for FIRE before the
        // main menu.
        key(FIRE);
        assertTrue((Boolean) get("SoundPlayer", "enabled"));
        assertTrue("press any key", waitState(2, 30000));
        key(FIRE);
        assertTrue(waitState(1, 10000));
        assertEquals(6, ((byte[]) get("ByteTables", "mainMenuItems")).length);
        // Six entries wrap: five DOWNs reach 5, one more returns to 0, and UP from 0 goes to 5.
        // The last DOWN leaves the selection at 0 for t3.
        keys(DOWN, 5);
        assertEquals(5, num(screen(), "menuIndex"));
        key(DOWN);
        assertEquals(0, num(screen(), "menuIndex"));
        key(UP);
        assertEquals(5, num(screen(), "menuIndex"));
        key(DOWN);
    }

    @Test
    public void t3_settingsSwitchesAndKeyLayoutKeptInRecordStore() throws Exception {
        // From entry 0, two DOWNs select settings, state 7; FIRE on row one turns sound off, on
        // row two turns switch 1 off and on row three flips switch 2.
        keys(DOWN, 2);
        key(FIRE);
        assertTrue(waitState(7, 5000));
        key(FIRE);
        assertFalse((Boolean) get("SoundPlayer", "enabled"));
        key(DOWN);
        key(FIRE);
        boolean[] switches = (boolean[]) get("GameScreen", "settingOn");
        assertFalse(switches[1]);
        key(DOWN);
        boolean third = switches[2];
        key(FIRE);
        assertEquals(!third, switches[2]);
        key(SOFT_RIGHT);
        assertTrue(waitState(1, 5000));
        byte[] record = (byte[]) call(type("RecordStorage"), "accessRecord", false, "cm", new byte[1]);
        assertEquals(2, record[0]);
        // a new start reads the layout back from "cm"
        switches[1] = true;
        Constructor c = type("GameScreen").getConstructor(type("MainCanvas"));
        c.newInstance(get("IMidlet", "mc"));
        assertFalse(((boolean[]) get("GameScreen", "settingOn"))[1]);
    }

    @Test
    public void t4_helpAndAboutArePagedText() throws Exception {
        set(screen(), "menuIndex", (byte) 3);
        key(FIRE);
        assertTrue(waitState(6, 5000));
        assertTrue(((Object[]) get("TextRenderer", "pageLines")).length > 1);
        key(DOWN);
        assertEquals(1, num("TextRenderer", "pageIndex"));
        key(UP);
        assertEquals(0, num("TextRenderer", "pageIndex"));
        key(SOFT_RIGHT);
        assertTrue(waitState(1, 5000));
        set(screen(), "menuIndex", (byte) 4);
        key(FIRE);
        assertTrue(waitState(8, 5000));
        key(SOFT_RIGHT);
        assertTrue(waitState(1, 5000));
    }

    @Test
    public void t5_continueWithoutSaveSaysSo() throws Exception {
        set(screen(), "menuIndex", (byte) 1);
        key(FIRE);
        // No save record exists yet, so continue shows state 18.
        assertTrue(waitState(18, 5000));
        key(SOFT_RIGHT);
        assertTrue(waitState(1, 5000));
    }

    @Test
    public void t6_newGameOverASaveAsksFirst() throws Exception {
        // With a save record written, new game asks first in state 17; declining returns to the
        // menu and leaves the save in place.
        call(type("RecordStorage"), "accessRecord", true, "save", new byte[]{1, 0, 0, 60, 60, 40, 40, -1, -1, -1, -1, -1, -1, -1, -1});
        set(screen(), "menuIndex", (byte) 0);
        key(FIRE);
        assertTrue(waitState(17, 5000));
        key(SOFT_RIGHT);
        assertTrue(waitState(1, 5000));
        assertTrue((Boolean) call(type("MainCanvas"), "hasSave"));
    }

    @Test
    public void t7_exitAsksThenEnds() throws Exception {
        set(screen(), "menuIndex", (byte) 5);
        key(FIRE);
        // Exit asks in state 10; the right soft key declines, pressing it again on the main menu
        // reopens the question, and the left soft key confirms and sets quitting.
        assertTrue(waitState(10, 5000));
        key(SOFT_RIGHT);
        assertTrue(waitState(1, 5000));
        key(SOFT_RIGHT);
        assertTrue(waitState(10, 5000));
        key(SOFT_LEFT);
        assertTrue((Boolean) get("MainCanvas", "quitting"));
    }
}
