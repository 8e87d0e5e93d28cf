package core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game3d.Game3d;
import unnamed.Engine;
import unnamed.Unit;

/** Replays: last and best runs watched again, the ghost, the menu demos, bests kept over a restart. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReplayTest {
    /** Rotation 1: the list moves down by LEFT; RIGHT is "up", which rides. */
    private static final int LIST_DOWN = Phone.LEFT, RIDE = Phone.RIGHT;

    /** From the level screen: play, ride to the end; returns on the after-level screen. */
    private static Engine ride(Game3d g) {
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(25);
        Phone.hold(true, RIDE);
        // Game state 9 is the running run; any other state means it has ended.
        Phone.waitFor("run end", () -> Phone.game().currentState != 9, 60000);
        Phone.hold(false, RIDE);
        Engine e = g.engine;
        Phone.waitScreen(15);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(33);
        return e;
    }

    /** Picks the n-th entry of the after-level screen and waits for the watched run to end. */
    private static Engine watch(Game3d g, int downs) {
        for (int i = 0; i < downs; i++) {
            Phone.press(LIST_DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("watching", () -> Phone.game().currentState == 10, 5000);
        Engine e = g.engine;
        Phone.waitFor("watch end", () -> Phone.game().currentState != 10, 60000);
        Phone.waitScreen(33);
        return e;
    }

    private static void assertSameRun(Engine a, Engine b) {
        assertNotSame(a, b);
        assertEquals(3, b.getState());
        assertEquals(a.getTime(), b.getTime());
        // The engine is read as a Unit to compare its end position coordinate by coordinate.
        assertEquals(((Unit) a).pos.x, ((Unit) b).pos.x);
        assertEquals(((Unit) a).pos.y, ((Unit) b).pos.y);
    }

    @Test
    public void a_finishedRunIsWatchedAgainThenRacedAsAGhostAfterARestart() {
        Game3d g = Phone.toMenu(true);
        Phone.toLevel();
        Engine run = ride(g);
        assertEquals(3, run.getState());
        byte[] best = g.getBestReplay(0);
        // After a single finished run, the best and last recordings for slot 0 hold the same
        // bytes.
        assertArrayEquals(best, g.getLastReplay(0));
        assertSameRun(run, watch(g, 2));
        // The entry below the one just watched plays the best run; input is refused during
        // playback.
        Phone.press(LIST_DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("watching best", () -> Phone.game().currentState == 10, 5000);
        assertFalse(g.engine.acceptsInput());

        // Restart: the stored best replay must come back byte for byte.
        g = Phone.start();
        Phone.waitScreen(4);
        assertArrayEquals(best, g.getBestReplay(0));
        Phone.toMenu();
        Phone.toLevel();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScreen(25);
        // secondEngine is the ghost, which must be visible and moving within 5 seconds.
        Unit ghost = (Unit) g.secondEngine;
        assertTrue(ghost.isVisible());
        Phone.waitFor("ghost rides", () -> ghost.getTime() > 30 && ghost.pos.x > 0, 5000);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(17);
        // Two entries down in the pause menu opens screen 9, where FIRE switches state[2] to 0.
        Phone.press(LIST_DOWN);
        Phone.press(LIST_DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(9);
        Phone.press(Phone.FIRE);
        assertEquals(0, g.state[2]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(17);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(25);
        // Back in the run, the ghost must disappear within 2 seconds.
        Phone.waitFor("ghost hidden", () -> !ghost.isVisible(), 2000);
    }

    @Test
    public void b_mainMenuShowsDemoRunsThatChangeWhenOneEnds() {
        Game3d g = Phone.toMenu(true);
        Engine demo = g.engine;
        assertFalse(demo.acceptsInput());
        // The demo is done once the game holds a different Engine; the new demo also refuses
        // input.
        Phone.waitFor("next demo", () -> Phone.game().engine != demo, 60000);
        assertFalse(g.engine.acceptsInput());
    }
}
