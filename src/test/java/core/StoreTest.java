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

    /** A first start: the splash is skipped once loaded, then the language list shows. */
    private static Game3d toLanguageList() {
        Game3d g = Phone.fresh();
        Phone.waitFor("loading", () -> Phone.game().currentState == 3, 10000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(3);
        return g;
    }

    /** From the sound question: sound on, both intros skipped, main menu. */
    private static void toMenu() {
        Phone.waitScreen(4);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(6);
    }

    private static int restarts() {
        return CheatStore.getValue(242, 8, 4);
    }

    @Test
    public void splashShowsWhileLoadingAndGivesWayWhenDone() {
        Game3d g = Phone.fresh();
        assertEquals(0, g.currentIndex);
        Phone.waitFor("splash to end", () -> g.currentIndex != 0, 15000);
        assertTrue(CheatStore.isReady());
        for (int i = 0; i < CheatStore.getRowCount(1); i++) {
            assertTrue(CheatStore.isLoaded(CheatStore.getEntry(1, i)));
        }
        assertEquals(3, g.currentIndex);
    }

    @Test
    public void firstStartAsksTheLanguageAndTheChoiceTakesEffect() {
        toLanguageList();
        assertEquals("Language", Device.getString(435));
        enter(NEXT, 1, 4); // Deutsch
        assertEquals("Ton einschalten?", Device.getString(453));
    }

    @Test
    public void settingsAndProgressSurviveARestartAndResetClearsThem() {
        toLanguageList();
        enter(NEXT, 1, 4); // Deutsch: setting 6
        toMenu();
        // play a level and restart it from the pause menu: stat 8 counts the restarts
        enter(NEXT, 0, 18);
        enter(NEXT, 0, 21);
        enter(NEXT, 0, 29);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(13);
        enter(NEXT, 0, 25);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(17);
        enter(NEXT, 1, 13);
        assertEquals(1, restarts());

        Phone.stop();
        Game3d g = Phone.start();
        toMenu();
        assertEquals(1, g.state[6]);
        assertEquals("Sprache", Device.getString(435));
        assertEquals(1, restarts());
        enter(NEXT, 2, 9);
        enter(NEXT, 4, 14);
        Phone.press(Phone.SOFT_LEFT); // yes: reset
        Phone.waitScreen(9);
        assertEquals(0, restarts());
        assertNull(CheatStore.openRecord(1));
        assertNull(CheatStore.openRecord(2));
    }

    @Test
    public void theLinkScreenOpensTheLinkOnlyWhenOneIsSet() {
        toLanguageList();
        Phone.press(Phone.FIRE);
        toMenu();
        enter(NEXT, 5, 32); // no link: "More games" is left out, the 6th item is Exit
        String jad = System.getProperty("tinlet.jad");
        System.setProperty("tinlet.jad", new File("src/test/resources/link.jad").getAbsolutePath());
        try {
            Phone.start();
        } finally {
            System.setProperty("tinlet.jad", jad);
        }
        toMenu();
        enter(NEXT, 5, 7);
        try {
            Phone.press(Phone.SOFT_LEFT); // yes: the link opens and the game closes
        } catch (AssertionError canvasGone) {
        }
        Phone.waitFor("the game to close", () -> GameLoop.instance == null, 5000);
    }

    @Test
    public void quickTapsAndTheCheatCommandRunTheirCheatRows() {
        Game3d g = toLanguageList();
        Phone.press(Phone.FIRE);
        toMenu();
        enter(NEXT, 4, 11);
        press(Phone.FIRE, 20);
        assertFalse(g.isFlagSet(0));
        Phone.press(Phone.FIRE); // the 21st quick tap runs row 0, which first runs row 1 (command 5)
        assertTrue(g.isFlagSet(0));
        assertTrue(g.isFlagSet(1));
        assertTrue(g.isCommandActive(19 | 49 << 10)); // everything unlocked
    }

    @Test
    public void tablesReadCommentsHexAndNegatives() {
        assertEquals(2, CheatStore.getType(511));
        assertEquals(3, CheatStore.getWidth(511));
        assertEquals(2, CheatStore.getRowCount(511));
        assertArrayEquals(new short[] {1, -2, 16, -32767, 5, 6}, CheatStore.shorts(511));
        assertEquals(-32767, CheatStore.getValue(511, 1, 0));
        assertFalse(CheatStore.hasCheat(510));
    }

    @Test
    public void formatsAndSearch() {
        assertEquals("1:01.23", Device.formatTime(61230));
        assertEquals("0:00.05", Device.formatTime(59));
        assertEquals("1,234,567", Device.formatCount(1234567));
        assertEquals("-1,000", Device.formatCount(-1000));
        assertEquals("999", Device.formatCount(999));
        assertEquals("-0.5", Device.formatDecimal(-5));
        int[] up = {0, 2, 4};
        Searcher s = new Searcher();
        assertEquals(1, s.search(null, up, 2, true));
        assertEquals(-1, s.search(null, up, -1, true));
        assertEquals(-3, s.search(null, up, 3, true));
        assertEquals(-4, s.search(null, up, 9, true));
        assertEquals(-2, s.search(null, new int[] {4, 2, 0}, 3, false));
    }
}
