/*
 * End-to-end checks that run the game in the emulator through the Phone helper: each test starts
 * the MIDlet, presses keys on the canvas, waits for screen indexes and then inspects game state,
 * some of it read from private fields by reflection. The loop's frame counter is the shared
 * signal: stopped() watches it to know the loop is idle before pixels are compared or the MIDlet
 * is closed. Presses and waits follow the menu order, so a changed screen index breaks every later
 * step.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

import core.canvas.midp20.CanvasMIDP20Game;
import game3d.Game3d;
import unnamed.GameCanvasBase;
import unnamed.GameLoop;
import unnamed.MathUtil;
import unnamed.Rect;

public class LoopTest {

    /**
     * Any reflection failure, such as a renamed field, becomes an AssertionError so the test fails
     * instead of throwing a checked exception.
     */
    private static Object field(Class<?> c, String name, Object o) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int frames() {
        // The field is declared on GameLoop but read from the running game; the cast unboxes it to
        // an int.
        return (Integer) field(GameLoop.class, "frameCount", Phone.game());
    }

    /** Waits until no frame has run for 300 ms (the loop is stopped) and gives the frame count. */
    private static int stopped() {
        // Up to ten 300 ms checks, about 3 s, before the loop counts as still running.
        for (int i = 0; i < 10; i++) {
            int f = frames();
            Phone.sleep(300);
            if (f == frames()) {
                return f;
            }
        }
        throw new AssertionError("the loop goes on");
    }

    @Test
    public void keysMoveTheMenuAndDriveTheRun() {
        Game3d g = Phone.toMenu(true);
        Phone.press(Phone.MENU_DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(26); // second item: extras
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(6);
        Phone.press(Phone.MENU_UP);
        Phone.toLevel();
        Phone.press(Phone.FIRE);
        // State 9 with an engine that accepts input marks the run as started; a key pressed
        // earlier would not be recorded.
        Phone.waitFor("run", () -> g.currentState == 9 && g.engine != null && g.engine.acceptsInput(), 10000);
        // The recording must start with no key ticks, so any key tick counted afterwards comes
        // from the press below.
        assertEquals(0, keyTicks(g.engine.getReplay()));
        Phone.press(Phone.MENU_UP); // up: rides on the ground, a trick in the air
        assertTrue("the run took no key", keyTicks(g.engine.getReplay()) > 0);
    }

    /** The ticks of a run's recording (after its 12-byte head) that hold a key. */
    private static int keyTicks(byte[] replay) {
        int n = 0;
        // Each byte after the head is one tick, and a non-zero byte means a key was held: a body
        // of 0, 4, 0 gives 1.
        for (int i = 12; i < replay.length; i++) {
            n += replay[i] != 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void softKeysFireTheirCommands() {
        Phone.fresh();
        // The first screen may be either index 3 (language) or 4 (sound), so both are accepted and
        // 3 is answered first.
        Phone.waitFor("sound question", () -> Phone.game().currentIndex == 3 || Phone.game().currentIndex == 4, 15000);
        if (Phone.game().currentIndex == 3) {
            Phone.waitScreen(3);
            Phone.press(Phone.SOFT_LEFT); // select
        }
        Phone.waitScreen(4);
        Phone.press(Phone.SOFT_RIGHT); // sound: no
        Phone.waitScreen(1);
        // Answering no leaves the sound setting, state[4], at 0.
        assertEquals(0, Phone.game().state[4]);
        Phone.press(Phone.SOFT_RIGHT); // skip
        Phone.waitScreen(2);
        Phone.press(Phone.SOFT_RIGHT); // skip
        Phone.waitScreen(6);
        Phone.press(Phone.SOFT_RIGHT); // exit?
        Phone.waitScreen(32);
        Phone.press(Phone.SOFT_RIGHT); // no
        Phone.waitScreen(6);
    }

    /** The canvas holds the back buffer turned by rotation quarter turns clockwise. */
    private static void assertDrawn(int rotation) {
        Game3d g = Phone.game();
        // Pausing first keeps the back buffer from being redrawn between reading it and painting
        // the canvas.
        g.paused = true;
        stopped();
        Image b = (Image) field(GameCanvasBase.class, "im", g);
        CanvasMIDP20Game c = (CanvasMIDP20Game) Phone.canvas();
        Image s = Image.createImage(c.getWidth(), c.getHeight());
        c.paint(s.getGraphics());
        int w = b.getWidth(), h = b.getHeight();
        assertEquals(rotation, g.currentRotation);
        // The game is 176 wide in even rotations and 220 in odd ones, and the back buffer must
        // match.
        assertEquals(rotation % 2 == 0 ? 176 : 220, g.width);
        assertEquals(g.width, w);
        int[] bp = new int[w * h], sp = new int[w * h];
        b.getRGB(bp, 0, w, 0, 0, w, h);
        s.getRGB(sp, 0, s.getWidth(), 0, 0, s.getWidth(), s.getHeight());
        int wrong = 0, colours = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pairs of canvas x, y for each rotation; in rotation 1 with h = 176, buffer pixel
                // (0, 0) must land at canvas (175, 0).
                int[] to = {x, y, h - 1 - y, x, w - 1 - x, h - 1 - y, y, w - 1 - x};
                int p = bp[y * w + x];
                // Alpha is masked off so that only the colour is compared.
                wrong += ((p ^ sp[to[2 * rotation + 1] * s.getWidth() + to[2 * rotation]]) & 0xffffff) != 0 ? 1 : 0;
                // Pixels that differ from the top-left one are counted to reject an empty picture.
                colours += p != bp[0] ? 1 : 0;
            }
        }
        assertEquals("pixels differ", 0, wrong);
        assertTrue("blank picture", colours > 500);
        // Resuming lets the later presses get frames.
        g.resume();
    }

    @Test
    public void thePictureTurnsWithTheRotationSetting() {
        Game3d g = Phone.toMenu(true);
        // A fresh start uses rotation 1.
        assertDrawn(1);
        Phone.press(Phone.MENU_DOWN);
        Phone.press(Phone.MENU_DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(9);
        Phone.press(Phone.MENU_DOWN);
        Phone.press(Phone.MENU_DOWN);
        Phone.press(Phone.FIRE); // screen: turned
        Phone.waitFor("rotation 0", () -> g.currentRotation == 0, 3000);
        Phone.frames(5);
        assertDrawn(0);
    }

    @Test
    public void backlightKeepAliveDoesNotStopTheLoop() {
        Game3d g = Phone.fresh();
        long end = System.currentTimeMillis() + 2500;
        // Lets 2.5 s of wall time pass before checking that frames still advance.
        Phone.waitFor("2.5 s", () -> System.currentTimeMillis() > end, 3000);
        int f = frames();
        Phone.frames(3);
        assertTrue(frames() > f);
        assertTrue(field(GameCanvasBase.class, "backlight", g) instanceof core.proxies.nokiaui.NokiaBacklight);
    }

    @Test
    public void aPauseNeitherDelaysALaterTimerNorKeepsTheLoopFromClosing() {
        Game3d g = Phone.toMenu(true);
        g.paused = true; // as hiding the canvas does
        stopped();
        Phone.sleep(1500);
        g.resume();
        Phone.frames(3); // the loop counts the pause once it runs again
        // Timer 1 must expire within 1 s; if the 1.5 s pause were added to it, it would not.
        g.setTimer(1, 300);
        Phone.waitFor("timer", () -> g.isTimerExpired(1), 1000);
        g.paused = true;
        stopped();
        // stop() waits for the loop instance to clear, so it fails if the paused loop never ends.
        Phone.stop(); // fails unless the loop ends
    }

    @Test
    public void speedFactorFollowsTheFrameTimeFromTheFirstFrames() {
        Game3d g = Phone.fresh();
        while (frames() < 40) {
            int f = frames(), s = g.speedFactor;
            // Equal counts before and after reading the factor mean both reads fell in one frame;
            // 4 to 64 is 1024 divided by 256 to 16 ms.
            if (f > 8 && f == frames()) { // set after frame 8's sleep
                assertTrue("frame " + f + ": " + s, s >= 4 && s <= 64); // 1024 / (16 to 256 ms)
            }
            Phone.sleep(5);
        }
    }

    @Test
    public void hidingPausesAndShowingResumes() {
        Game3d g = Phone.toMenu(true);
        Display d = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        CanvasMIDP20Game c = (CanvasMIDP20Game) Phone.canvas();
        d.setCurrent(new Form("call"));
        Phone.waitFor("hidden", () -> !c.isShown(), 3000);
        // The idle count is the baseline; showing the canvas again must add more than five frames.
        int f = stopped();
        d.setCurrent(c);
        Phone.waitFor("frames again", () -> frames() > f + 5, 3000);
        assertFalse(g.paused);
        Phone.waitScreen(16); // interrupted
        Phone.press(Phone.SOFT_RIGHT); // resume
        Phone.waitScreen(6);
    }

    @Test
    public void anglesAndRectangles() {
        // Each case is {y, x, angle} on a 1024-step circle: (1, 1) gives 128, an eighth turn, and
        // (1000, 1732) gives 85, about 30 degrees.
        int[][] cases = {{0, 1024, 0}, {1, 1, 128}, {1, -1, 384}, {-1, -1, -384}, {-1, 1, -128}, {0, -5, 512},
                {-5, 0, -256}, {1000, 1732, 85}};
        for (int[] c : cases) {
            assertEquals(c[2], MathUtil.atan2(c[0], c[1]));
            // The mask brings negative angles into 0 to 1023, so -384 becomes 640.
            int a = c[2] & 1023;
            // The sine's sign must match y and the cosine's must match x; dividing by 8 lets small
            // values count as zero.
            assertEquals(Integer.signum(c[0]), Integer.signum(MathUtil.sin(a) / 8));
            assertEquals(Integer.signum(c[1]), Integer.signum(MathUtil.cos(a) / 8));
        }
        Rect r = new Rect();
        r.set(10, 20, 30, 40);
        // Moving the centre keeps the 30 by 40 size, so left becomes -15 and top becomes -20.
        r.setCenter(0, 0);
        assertEquals(-15, r.left);
        assertEquals(-20, r.top);
        assertEquals(30, r.getWidth());
        assertEquals(40, r.getHeight());
    }
}
