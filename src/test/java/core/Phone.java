package core;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game3d.Game3d;
import unnamed.GameLoop;

/**
 * Runs the suite in MicroEmulator's headless host inside the test JVM (the game's classes come
 * from the test class path) and works it through the canvas the way a player's keys do. Records
 * are kept in files under target/phone-home, so a restart keeps them.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** The key for up/down/left/right on the picture turned clockwise in the default rotation 1 (table 287). */
    public static final int MENU_UP = RIGHT, MENU_DOWN = LEFT, MENU_LEFT = UP, MENU_RIGHT = DOWN;

    private Phone() {}

    /** A first start: no records, no loop; then waits for the loop. */
    public static Game3d fresh() {
        stop();
        // Removing the host's record folder under user.home makes the next start a first start.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return start();
    }

    /** Starts the MIDlet (again, with the records kept) and waits for its loop. */
    public static Game3d start() {
        stop();
        // The system class loader lets the game's classes come from the test class path. The file
        // RMS lets records survive a restart.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad",
                System.getProperty("tinlet.jad"), "core.Tinlet"});
        waitFor("loop", () -> GameLoop.instance != null && game().root != null, 10000);
        return game();
    }

    /** Closes the MIDlet the way the host does, and waits for the loop to end. */
    public static void stop() {
        Object m = MIDletBridge.getCurrentMIDlet();
        // Does nothing unless a Tinlet is running with a live loop.
        if (m instanceof Tinlet && GameLoop.instance != null) {
            ((Tinlet) m).destroyApp(true);
            // the host shows its launcher once the loop has ended: a new start must come after it
            waitFor("stop", () -> GameLoop.instance == null && MIDletBridge.getCurrentMIDlet() != m, 5000);
            sleep(300);
        }
    }

    public static Game3d game() {
        return (Game3d) GameLoop.instance;
    }

    public static Canvas canvas() {
        return (Canvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Presses and releases a key two frames apart, then lets five frames pass. */
    public static void press(int keyCode) {
        hold(true, keyCode);
        // The key is held for two frames so that the loop sees it down.
        frames(2);
        hold(false, keyCode);
        frames(5);
    }

    /** Presses (down) or lets go a key, to hold it as long as wanted. */
    public static void hold(boolean down, int keyCode) {
        try {
            // Reflection is needed because the key handlers of a Canvas are protected.
            java.lang.reflect.Method m = core.canvas.midp20.CanvasMIDP20Game.class
                    .getDeclaredMethod(down ? "keyPressed" : "keyReleased", int.class);
            m.setAccessible(true);
            m.invoke(canvas(), new Object[] {Integer.valueOf(keyCode)});
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A first start; once loaded, the splash is skipped and the language list shows. */
    public static Game3d toLanguage() {
        Game3d g = fresh();
        waitFor("loading", () -> g.currentState == 3, 10000);
        press(SOFT_RIGHT);
        waitScreen(3);
        return g;
    }

    /** Starts (fresh: with no records) and goes on to the main menu. */
    public static Game3d toMenu(boolean fresh) {
        if (fresh) {
            fresh();
        } else {
            start();
        }
        return toMenu();
    }

    /** Answers the first screens as they show (splash once loaded, intros: skip; language: select, sound: on) until the main menu. */
    public static Game3d toMenu() {
        // Indexed by the screen index. Screen 0 (the splash) is answered only once loading ends,
        // in state 3.
        int[] keys = {SOFT_RIGHT, SOFT_RIGHT, SOFT_RIGHT, FIRE, SOFT_LEFT};
        waitFor("main menu", () -> {
            int i = game().currentIndex;
            // Keys go in only after the slide has ended, since one pressed during a slide could be
            // lost. The i < 5 bound keeps the index inside the key array.
            if ((i > 0 || game().currentState == 3) && i < 5 && game().transitionProgress >= 1024) {
                press(keys[i]);
            }
            return i == 6;
        }, 30000);
        waitScreen(6);
        return game();
    }

    /** From the main menu: Play, the first world, its first level, past its text to the level screen. */
    public static void toLevel() {
        press(FIRE);
        waitScreen(18);
        press(FIRE);
        waitScreen(21);
        press(FIRE);
        waitScreen(29);
        press(SOFT_RIGHT);
        waitScreen(13);
    }

    public static void frames(int n) {
        // Assumes a frame takes about 70 ms.
        sleep(n * 70L);
    }

    public static void waitFor(String what, java.util.function.BooleanSupplier ok, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Waits until the screen with this index is shown and its slide has ended. */
    public static void waitScreen(int index) {
        waitFor("screen " + index + " (now " + game().currentIndex + ")",
                () -> game().currentIndex == index && game().transitionProgress >= 1024, 15000);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static void delete(File f) {
        File[] list = f.listFiles();
        // listFiles gives null for a file or a missing folder. Children go first, since a folder
        // must be empty before it can be deleted.
        for (int i = 0; list != null && i < list.length; i++) {
            delete(list[i]);
        }
        f.delete();
    }
}
