/*
 * Checks that a fresh start shows the splash, screen index 0, and leaves it within 15 seconds.
 */
package core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import game3d.Game3d;

public class StartTest {
    @Test
    public void firstStartShowsSplashThenTheFirstQuestion() {
        Game3d g = Phone.fresh();
        assertEquals(0, g.currentIndex);
        Phone.waitFor("splash to end", () -> Phone.game().currentIndex != 0, 15000);
    }
}
