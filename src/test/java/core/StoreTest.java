/*
 * Covers storage and data: loading behind the splash, the language choice, settings and statistics
 * kept over a restart and cleared by reset, the optional link screen, cheat rows triggered by
 * quick taps, table parsing, and the number and time formats and binary search. Menu steps go
 * through enter, which presses a key a number of times, then FIRE, then waits for a screen.
 * restarts reads stat 8 of table 242, which the level restart in the persistence test raises to 1
 * and which reset returns to 0.
 */
package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import game3d.Game3d;
import unnamed.CheatStore;
import unnamed.Device;
import unnamed.GameLoop;
import unnamed.Searcher;

public class StoreTest {
    private static final int NEXT = Phone.MENU_DOWN;

    private static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            Phone.press(key);
        }
    }

    private static void enter(int key, int times, int screen) {
        press(key, times);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(screen);
    }

    private static int restarts() {
        // Row 8, column 4 of table 242 holds the restart count.
        return CheatStore.getValue(242, 8, 4);
    }

    @Test
    public void splashShowsWhileLoadingAndGivesWayWhenDone() {
        Game3d g = Phone.fresh();
        assertEquals(0, g.currentIndex);
        Phone.waitFor("splash to end", () -> g.currentIndex != 0, 15000);
        // Once the splash ends, the store must be ready and every entry listed in table 1 loaded,
        // with screen 3 next.
        assertTrue(CheatStore.isReady());
        for (int i = 0; i < CheatStore.getRowCount(1); i++) {
            assertTrue(CheatStore.isLoaded(CheatStore.getEntry(1, i)));
        }
        assertEquals(3, g.currentIndex);
    }

    @Test
    public void firstStartAsksTheLanguageAndTheChoiceTakesEffect() {
        Phone.toLanguage();
        assertEquals("Language", Device.getString(435));
        enter(NEXT, 1, 4); // Deutsch
        assertEquals("Ton einschalten?", Device.getString(453));
    }

    @Test
    public void settingsAndProgressSurviveARestartAndResetClearsThem() {
        Phone.toLanguage();
        // The second language is stored as setting 6 = 1.
        enter(NEXT, 1, 4); // Deutsch: setting 6
        Phone.toMenu();
        // play a level and restart it from the pause menu: stat 8 counts the restarts
        Phone.toLevel();
        // No moves: FIRE on the level screen starts the run on screen 25.
        enter(NEXT, 0, 25);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(17);
        // The second pause entry restarts the level, returning to screen 13 and raising the
        // counter to 1.
        enter(NEXT, 1, 13);
        assertEquals(1, restarts());

        Phone.stop();
        Game3d g = Phone.start();
        Phone.toMenu();
        assertEquals(1, g.state[6]);
        assertEquals("Sprache", Device.getString(435));
        assertEquals(1, restarts());
        // Third main-menu entry is Options, screen 9; its fifth entry asks to reset, screen 14.
        enter(NEXT, 2, 9);
        enter(NEXT, 4, 14);
        Phone.press(Phone.SOFT_LEFT); // yes: reset
        Phone.waitScreen(9);
        assertEquals(0, restarts());
        // Reset also removes records 1 and 2, which then open as null.
        assertNull(CheatStore.openRecord(1));
        assertNull(CheatStore.openRecord(2));
    }

    @Test
    public void theLinkScreenOpensTheLinkOnlyWhenOneIsSet() {
        Phone.toMenu(true);
        // Without a link, five moves reach Exit, screen 32.
        enter(NEXT, 5, 32); // no link: "More games" is left out, the 6th item is Exit
        String jad = System.getProperty("tinlet.jad");
        // The property is pointed at link.jad only for this start and restored in the finally
        // block.
        System.setProperty("tinlet.jad", new File("src/test/resources/link.jad").getAbsolutePath());
        try {
            Phone.start();
        } finally {
            System.setProperty("tinlet.jad", jad);
        }
        Phone.toMenu();
        // With the link set, the same position opens screen 7 instead.
        enter(NEXT, 5, 7);
        try {
            Phone.press(Phone.SOFT_LEFT); // yes: the link opens and the game closes
        } catch (AssertionError canvasGone) {
        }
        Phone.waitFor("the game to close", () -> GameLoop.instance == null, 5000);
    }

    @Test
    public void quickTapsAndTheCheatCommandRunTheirCheatRows() {
        Game3d g = Phone.toMenu(true);
        enter(NEXT, 4, 11);
        press(Phone.FIRE, 20);
        assertFalse(g.isFlagSet(0));
        // 20 taps leave flag 0 clear; the 21st sets both flags 0 and 1.
        Phone.press(Phone.FIRE); // the 21st quick tap runs row 0, which first runs row 1 (command 5)
        assertTrue(g.isFlagSet(0));
        assertTrue(g.isFlagSet(1));
        // 19 | 49 << 10 = 19 + 50176 = 50195.
        assertTrue(g.isCommandActive(19 | 49 << 10)); // everything unlocked
    }

    @Test
    public void tablesReadCommentsHexAndNegatives() {
        assertEquals(2, CheatStore.getType(511));
        assertEquals(3, CheatStore.getWidth(511));
        assertEquals(2, CheatStore.getRowCount(511));
        // The 2 rows of width 3 are stored row after row, so row 1, column 0 is the fourth value,
        // -32767.
        assertArrayEquals(new short[] {1, -2, 16, -32767, 5, 6}, CheatStore.shorts(511));
        assertEquals(-32767, CheatStore.getValue(511, 1, 0));
        assertFalse(CheatStore.hasCheat(510));
    }

    @Test
    public void formatsAndSearch() {
        // 61230 ms is 1 minute, 1 second and 230 ms, shown as 23 hundredths.
        assertEquals("1:01.23", Device.formatTime(61230));
        // 59 ms shows 5 hundredths: the remainder is truncated, not rounded.
        assertEquals("0:00.05", Device.formatTime(59));
        assertEquals("1,234,567", Device.formatCount(1234567));
        assertEquals("-1,000", Device.formatCount(-1000));
        assertEquals("999", Device.formatCount(999));
        // The value counts tenths, so -5 is shown as -0.5.
        assertEquals("-0.5", Device.formatDecimal(-5));
        int[] up = {0, 2, 4};
        Searcher s = new Searcher();
        // A hit returns its index; a miss returns -(insertion point) - 1: for -1, 3 and 9 the
        // insertion points are 0, 2 and 3.
        assertEquals(1, s.search(null, up, 2, true));
        assertEquals(-1, s.search(null, up, -1, true));
        assertEquals(-3, s.search(null, up, 3, true));
        assertEquals(-4, s.search(null, up, 9, true));
        // With false the array is read as descending, so 3 falls between 4 and 2, at insertion
        // point 1, giving -2.
        assertEquals(-2, s.search(null, new int[] {4, 2, 0}, 3, false));
    }
}
