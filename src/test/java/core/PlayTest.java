/*
 * Drives the game end to end through the Phone helper: it presses keys, waits for screen indices
 * or conditions, then checks the game's fields, reading private ones by reflection. pick walks
 * from the main menu to a level, and ride starts that level and holds the ride key until the run
 * leaves the running state. The game and its engine are shared by reference across these steps, so
 * an Engine captured before the run ends can still be inspected afterwards. Two further tests
 * bypass the menus and exercise Terrain and SoftParticleSystem directly on hand-built data.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game3d.Game3d;
import unnamed.Engine;
import unnamed.SoftParticleSystem;
import unnamed.Terrain;
import unnamed.Vec2;
import unnamed.Widget;

public class PlayTest {
    /** Rotation 1: RIGHT is "up", the ride key; DOWN is "right", a trick in the air. */
    private static final int RIDE = Phone.RIGHT, TRICK = Phone.DOWN;

    /**
     * Reads a field, private or inherited, by searching the runtime class and then each
     * superclass. If no class declares the name, getSuperclass eventually returns null and the
     * next getDeclaredField throws NullPointerException. The outer catch turns that, like any
     * access failure, into an AssertionError that fails the test.
     */
    private static Object field(Object o, String name) {
        try {
            Class<?> c = o.getClass();
            while (true) {
                try {
                    java.lang.reflect.Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    c = c.getSuperclass();
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Main menu, Play, the world after `worldDowns` moves, the first level. */
    private static void pick(int worldDowns, int levelDowns) {
        Phone.press(Phone.FIRE);
        Phone.waitScreen(18);
        for (int i = 0; i < worldDowns; i++) {
            Phone.press(Phone.MENU_DOWN);
        }
        Phone.press(Phone.FIRE);
        // The level list may sit at any index from 21 up, but 25 is excluded because it is the
        // index ride waits for once a run has started.
        Phone.waitFor("level list", () -> Phone.game().currentIndex >= 21 && Phone.game().currentIndex != 25, 15000);
        // The index is read back rather than fixed, because the condition above admits several
        // screens; waitScreen then waits until that one has settled.
        Phone.waitScreen(Phone.game().currentIndex);
        for (int i = 0; i < levelDowns; i++) {
            Phone.press(Phone.MENU_DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /** On the level screen: Start, hold the ride key until the run ends, wait for the results. */
    private static Engine ride(Game3d g) {
        Phone.waitScreen(13);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(25);
        // Captured before the run ends, so callers inspect the engine that actually played.
        Engine e = g.engine;
        Phone.hold(true, RIDE);
        // State 2 is the running state; 40 seconds are allowed for the ride key alone to reach an
        // end.
        Phone.waitFor("run end", () -> e.getState() != 2, 40000);
        Phone.hold(false, RIDE);
        Phone.waitScreen(15);
        return e;
    }

    @Test
    public void holdingRideFinishesWithStarsBestProgressAndNextLevelKeptOverARestart() {
        Game3d g = Phone.toMenu(true);
        pick(1, 0);
        Engine e = ride(g);
        // After one MENU_DOWN in the world list, the first level selected has index 5.
        assertEquals(5, field(g, "currentLevel"));
        // State 3 is a finished run; the crash test expects 4 instead.
        assertEquals(3, e.getState());
        int stars = g.starsEarned;
        assertTrue(stars > 0);
        assertTrue(g.isCommandActive(29)); // new best
        assertEquals(stars, field(g, "totalStars")); // the stars' value added to the unlock progress
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(33);
        Phone.press(Phone.FIRE); // next level
        Phone.waitFor("next level", () -> field(g, "currentLevel").equals(6), 5000);
        Phone.waitScreen(13);
        // The finished run's time is kept so it can be compared with the best time stored after
        // the restart.
        int time = e.getTime();
        Phone.stop();
        // A new Game3d h is obtained after Phone.stop, so the values read below must have survived
        // the restart.
        Game3d h = Phone.toMenu(false);
        assertEquals(stars, field(h, "totalStars"));
        // levelData holds 7 ints per level, so level 5 starts at 5 * 7 = 35, and offsets 1, 2 and
        // 3 read 36, 37 and 38.
        int[] level = (int[]) field(h, "levelData");
        assertEquals(stars, level[5 * 7 + 1]); // stars
        assertEquals(time, level[5 * 7 + 3]); // best time
        assertEquals(1, level[5 * 7 + 2]); // times played
    }

    @Test
    public void aTrickInTheAirThenACrashFailsThenRetryPauseResumeAndQuit() {
        Game3d g = Phone.toMenu(true);
        pick(0, 1); // tutorial level 2: a kicker over a drop
        Phone.waitScreen(29); // tutorial text
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(13);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(25);
        Engine e = g.engine;
        Phone.hold(true, RIDE);
        // Holding only the ride key until the vehicle leaves the ground; isCharged must still be
        // false at that point.
        Phone.waitFor("air", e::isFloating, 20000);
        assertFalse(e.isCharged()); // the ride key held from the ground is no trick key
        Phone.hold(true, TRICK);
        // All three conditions must hold together: a positive bonus, exactly one icon and exactly
        // one popup for the single trick.
        Phone.waitFor("trick", () -> e.getBonus() > 0 && e.iconCount == 1 && e.getPopupCount() == 1, 3000);
        Phone.hold(false, TRICK);
        // Slot 1 of the collected counts records that one trick.
        assertEquals(1, e.getCollected()[1]);
        Phone.waitFor("crash", () -> e.getState() != 2, 5000); // lands nose first
        Phone.hold(false, RIDE);
        // State 4 marks the crash, as opposed to 3 for a finish.
        assertEquals(4, e.getState());
        Phone.waitScreen(15);
        assertEquals(0, g.starsEarned);
        assertEquals(161, g.root.find(67).getText()); // "Level failed"
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(33);
        // Retry is the second entry on screen 33, one MENU_DOWN below the first.
        Phone.press(Phone.MENU_DOWN);
        Phone.press(Phone.FIRE); // retry
        Phone.waitScreen(13);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(25);
        Phone.press(Phone.SOFT_RIGHT); // pause
        Phone.waitScreen(17);
        assertEquals(11, g.currentState);
        int t = g.engine.getTime();
        Phone.frames(5);
        // Five frames pass while paused, yet the run clock must not move.
        assertEquals(t, g.engine.getTime());
        Phone.press(Phone.FIRE); // resume
        // Requiring more than 3 ticks past t shows the clock really advanced, not just a single
        // stray tick.
        Phone.waitFor("running again", () -> g.engine.getTime() > t + 3, 5000);
        assertEquals(9, g.currentState);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(17);
        // Quit to menu is four entries down in the pause menu.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.MENU_DOWN);
        }
        Phone.press(Phone.FIRE); // quit to menu
        Phone.waitScreen(6);
    }

    @Test
    public void aChosenVehicleShowsItsBarsAndRidesTheLevel() {
        Game3d g = Phone.toMenu(true);
        // Packs 3 into the low ten bits and 1 above them: 3 + (1 << 10) = 1027.
        g.applyCommand(3 | 1 << 10); // flag 1: everything unlocked, so there is a choice of vehicles
        pick(1, 0);
        Phone.waitScreen(13);
        Phone.press(Phone.MENU_DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(12);
        Widget bars = g.root.find(58);
        // The image of one vehicle bar is kept so that moving the selection can be shown to change
        // it.
        Object before = field(bars.getChild(0).find(61).getChild(1), "image");
        Phone.press(Phone.MENU_DOWN); // the second vehicle
        assertEquals(1, field(g, "chosenIndex"));
        assertNotEquals(before, field(bars.getChild(0).find(61).getChild(1), "image"));
        Phone.press(Phone.FIRE);
        Phone.waitScreen(29); // the level text
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(13);
        // MENU_UP returns the focus from the vehicle entry to Start.
        Phone.press(Phone.MENU_UP);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(25);
        // Both the stored choice in state[0] and the engine's vehicle must be 1, the second
        // vehicle.
        assertEquals(1, g.state[0]);
        assertEquals(1, field(g.engine, "vehicle"));
    }

    @Test
    public void terrainHeightsAndTraces() {
        Terrain t = new Terrain(true);
        // The array holds (x, height) pairs: (0, 0), (1000, 500), (2000, 500); cellCount 3 is the
        // number of pairs.
        t.heights = new int[] {0, 0, 1000, 500, 2000, 500};
        t.cellCount = 3;
        // An x before the first point gives index -1, while heightAt clamps to the first height,
        // 0.
        assertEquals(-1, t.indexAt(-5));
        assertEquals(0, t.heightAt(-5));
        // Halfway along the first segment, 0 to 500 interpolates to 250.
        assertEquals(250, t.heightAt(500));
        // A point exactly on the corner at 1000 belongs to the segment that starts there.
        assertEquals(1, t.indexAt(1000));
        assertEquals(2, t.indexAt(9000));
        // Past the last point, x 9000 gives the last index, 2, and the last height, 500.
        assertEquals(500, t.heightAt(9000));
        Vec2 s = new Vec2();
        Vec2 end = new Vec2();
        Vec2 hit = new Vec2();
        s.set(0, 300);
        end.set(2000, 300);
        // With a margin of 200, the corner at height 500 needs y 700; 300 - 700 = -400, and the
        // start point is moved up to 700.
        assertEquals(-400, t.trace(s, end, hit, 200)); // the corner at 1000 is 400 too high
        assertEquals(700, s.y);
        assertEquals(1000, hit.x);
        s.set(0, 900);
        end.set(2000, 900);
        // At y 900 the clearance is 900 - 700 = 200, which is returned as a positive value.
        assertEquals(200, t.trace(s, end, hit, 200));
    }

    @Test
    public void particlesStopMovingWhenTheirLifeRunsOut() {
        Phone.toMenu(true);
        SoftParticleSystem p = new SoftParticleSystem(263, 264); // as the renderer makes it
        // A step of 1024 per update makes each update one life step, so the 8-step life ends on
        // the eighth update.
        p.setTimeStep(1024);
        p.spawn(0, 0, 0, 0); // template 0: three particles with a life of 8 steps
        for (int i = 0; i < 7; i++) {
            p.update();
        }
        assertEquals(3, field(p, "activeCount"));
        p.update();
        assertEquals(0, field(p, "activeCount"));
        // After the last particle dies, iteration from the start yields nothing at all.
        p.rewind();
        assertEquals(null, p.next());
    }
}
