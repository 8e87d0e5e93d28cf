/*
 * Walks the game's screens by key presses and checks what each one shows. go presses the given
 * keys in order and then waits for a screen index; the tests chain these calls along the
 * first-start sequence, the menus, the options, the extras lists, the world list and exit. Screens
 * are identified by index, and widgets by the ids find looks up. The last test stops the game loop
 * and drives enter and paint directly, checking through fits that no visible text lies outside the
 * screen width in either rotation. loopWaits recognises the paused loop from the thread stacks.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import game3d.Game3d;
import unnamed.CheatStore;
import unnamed.Device;
import unnamed.GameLoop;
import unnamed.Rect;
import unnamed.Widget;

public class ScreensTest {
    // rotation 1 (the default) turns the screen clockwise: a list's next item lies to the left
    static final int NEXT = Phone.LEFT, PREV = Phone.RIGHT, FIRE = Phone.FIRE;

    /**
     * With no keys given, go only waits for the screen.
     */
    static void go(int screen, int... keys) {
        for (int k : keys) {
            Phone.press(k);
        }
        Phone.waitScreen(screen);
    }

    @Test
    public void firstStartRunsSplashLanguageSoundIntrosAndMenuWithSlides() {
        Game3d g = Phone.fresh();
        assertEquals(0, g.currentIndex);
        Phone.waitScreen(3);
        Phone.press(Phone.SOFT_LEFT);
        // Caught mid-slide: the index is already 4 while transitionProgress is still below 1024.
        Phone.waitFor("slide to 4", () -> g.currentIndex == 4 && g.transitionProgress < 1024, 5000);
        Phone.waitScreen(4);
        Phone.press(Phone.SOFT_LEFT);
        // Answering yes on screen 4 sets state[4], the sound setting, to 1.
        assertEquals(1, g.state[4]);
        Phone.waitScreen(1);
        // Intro 1 gives way to intro 2 without any key press.
        Phone.waitFor("intro 2", () -> g.currentIndex == 2, 5000);
        go(6, Phone.SOFT_RIGHT);
    }

    @Test
    public void laterStartSkipsTheLanguageList() {
        Phone.toLanguage();
        go(4, Phone.SOFT_LEFT);
        Phone.stop();
        Game3d g = Phone.start();
        Phone.waitFor("splash to end", () -> g.currentIndex != 0, 15000);
        // On a later start the splash leads straight to screen 4, skipping the language list at 3.
        assertEquals(4, g.currentIndex);
    }

    @Test
    public void keysMoveAndActInMenusAndBackReturns() {
        Game3d g = Phone.toMenu(true);
        // The third main-menu entry opens screen 9.
        go(9, NEXT, NEXT, FIRE);
        go(6, Phone.SOFT_RIGHT);
        go(26, PREV, Phone.SOFT_LEFT);
        go(19, FIRE);
        // a list without selectable rows scrolls by lines, and back to the top
        Widget list = g.root.findChild(Widget.LIST);
        int top = list.getChild(0).getBounds().top;
        Phone.press(NEXT);
        Phone.waitFor("scroll", () -> list.getChild(0).getBounds().top < top, 2000);
        Phone.press(PREV);
        Phone.waitFor("scroll back", () -> list.getChild(0).getBounds().top == top, 2000);
        go(26, Phone.SOFT_RIGHT);
    }

    @Test
    public void optionsSwitchSoundRotationAndLanguage() {
        Game3d g = Phone.toMenu(true);
        go(9, NEXT, NEXT, FIRE);
        Phone.press(NEXT);
        Phone.press(FIRE);
        // Each FIRE on the sound entry toggles state[4], here from 1 to 0 and back.
        assertEquals(0, g.state[4]);
        Phone.press(FIRE);
        assertEquals(1, g.state[4]);
        Phone.press(NEXT);
        Phone.press(FIRE);
        // Rotation 0 makes the screen upright, narrower than it is tall, and stores 0 in state[7].
        Phone.waitFor("upright", () -> g.currentRotation == 0 && g.width < g.height, 2000);
        assertEquals(0, g.state[7]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("turned", () -> g.currentRotation == 1 && g.width > g.height, 2000);
        String english = Device.getString(412);
        go(3, NEXT, FIRE);
        // Choosing the next language sets screenState to 1 and returns to the options.
        go(9, NEXT, Phone.SOFT_LEFT);
        assertEquals(1, g.screenState);
        assertNotEquals(english, Device.getString(412));
    }

    @Test
    public void extrasListStatsAchievementsWithDetailOnFocusAndUnlockables() {
        Game3d g = Phone.toMenu(true);
        go(26, NEXT, FIRE);
        go(19, FIRE);
        int shown = 0;
        // Only rows of table 242 whose column 5 has bit 0 clear are expected to appear as list
        // entries.
        for (int i = 0; i < CheatStore.getRowCount(242); i++) {
            shown += (CheatStore.getValue(242, i, 5) & 1) == 0 ? 1 : 0;
        }
        assertEquals(shown, g.root.find(35).getChildCount());
        go(26, Phone.SOFT_RIGHT);
        go(20, NEXT, FIRE);
        Widget list = g.root.find(35);
        assertEquals(CheatStore.getRowCount(278), list.getChildCount());
        // The detail widget 20 belongs only to the focused row: it moves from row 0 to row 1 when
        // focus moves.
        Phone.waitFor("detail of row 0", () -> list.getChild(0).find(20) != null, 2000);
        Phone.press(NEXT);
        Phone.waitFor("detail of row 1", () -> list.getChild(1).find(20) != null, 2000);
        assertNull(list.getChild(0).find(20));
        go(26, Phone.SOFT_RIGHT);
        go(31, NEXT, FIRE); // unlockables
        int open = 0;
        for (int i = 0; i < 12; i++) {
            open += g.isSlotUnlocked(i) ? 1 : 0;
        }
        // At least one of the 12 slots is unlocked, yet the list shows more entries than the
        // unlocked slots.
        assertTrue(open > 0 && g.root.find(35).getChildCount() > open);
    }

    @Test
    public void worldListNamesItsGroupAndLevelBackReturnsToIt() {
        Game3d g = Phone.toMenu(true);
        go(18, FIRE);
        go(22, NEXT, FIRE);
        // The name shown as text 45 matches row 1, column 0 of table 155, the second world picked
        // with one NEXT.
        assertEquals(Device.getString(CheatStore.getValue(155, 1, 0)), Device.getString(45));
        go(13, FIRE);
        go(22, Phone.SOFT_RIGHT);
    }

    @Test
    public void exitClosesTheMidlet() {
        Phone.toMenu(true);
        go(32, PREV, FIRE);
        try {
            // The press can fail once the canvas is gone, so only the loop ending is checked.
            Phone.press(Phone.SOFT_LEFT);
        } catch (AssertionError e) {
            // the canvas went with the MIDlet before the key was released
        }
        Phone.waitFor("loop to end", () -> GameLoop.instance == null, 5000);
    }

    @Test
    public void everyScreenOpensAndFitsInBothRotations() throws Exception {
        Game3d g = Phone.toMenu(true);
        // Pausing the loop and waiting until its thread waits lets this thread enter and paint
        // screens alone.
        g.paused = true;
        Phone.waitFor("loop to pause", ScreensTest::loopWaits, 5000);
        try {
            // The screen count is the row count of the table that entry 0 of dataKey names.
            int screens = CheatStore.getRowCount(CheatStore.getEntry(g.dataKey, 0));
            for (int rot = 0; rot < 2; rot++) {
                g.setRotation(rot);
                for (int i = 0; i < screens; i++) {
                    g.enter(i, 0);
                    // Each screen is painted into an offscreen image sized to the current
                    // rotation.
                    Image im = Image.createImage(g.width, g.height);
                    g.renderer.setGraphics(im.getGraphics());
                    g.paint(g.renderer);
                    assertNotNull(g.root);
                    fits(g.root, g.width, "screen " + i + " rotation " + rot);
                }
            }
        } finally {
            // The loop is resumed even if a screen fails its check.
            g.resume();
        }
    }

    /**
     * Checks only horizontal bounds, and only for widgets whose text id is non-negative and whose
     * string is non-empty, then recurses into every child.
     */
    static void fits(Widget w, int width, String where) {
        Rect b = w.getBounds();
        if (w.getText() >= 0 && Device.getString(w.getText()).length() > 0) {
            assertTrue(where + ": text " + w.getText() + " off screen", b.left >= 0 && b.right <= width);
        }
        for (int i = 0; i < w.getChildCount(); i++) {
            fits(w.getChild(i), width, where);
        }
    }

    /**
     * Returns the state of the first thread found with GameLoop.run on its stack; false if no
     * thread runs the loop.
     */
    static boolean loopWaits() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement s : e.getValue()) {
                if (s.getClassName().equals("unnamed.GameLoop") && s.getMethodName().equals("run")) {
                    return e.getKey().getState() == Thread.State.WAITING;
                }
            }
        }
        return false;
    }
}
