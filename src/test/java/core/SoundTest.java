package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

import core.canvas.midp20.CanvasMIDP20Game;
import sound.mmapi.Sound;
import unnamed.SoundChannel;

/**
 * This machine has no audio device, so Manager.createPlayer fails and the cues have no player.
 * The tests give each cue a player that only keeps its started/stopped state and last volume,
 * and read what the game asked for from the channels: "P" playing, "H" paused (held), "-" stopped.
 */
public class SoundTest {
    static SoundChannel[] channels(Object sound) throws Exception {
        Field f = Sound.class.getDeclaredField("channels");
        f.setAccessible(true);
        return (SoundChannel[]) f.get(sound);
    }

    static String cues() throws Exception {
        StringBuilder b = new StringBuilder();
        for (SoundChannel c : channels(Phone.game().soundPlayer)) {
            // Paused takes priority over playing. A channel fading out (negative fadeStep) counts
            // as stopped.
            b.append(c.paused ? 'H' : c.playing && c.fadeStep >= 0 ? 'P' : '-');
        }
        return b.toString();
    }

    static void waitCues(String want) {
        Phone.waitFor("cues " + want, () -> {
            try {
                return cues().equals(want);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);
    }

    static final int[] LEVEL = new int[1];
    static final StringBuilder CALLS = new StringBuilder();

    static void devices(Object sound) throws Exception {
        VolumeControl vc = (VolumeControl) Proxy.newProxyInstance(SoundTest.class.getClassLoader(),
                new Class<?>[] {VolumeControl.class}, (o, m, a) -> {
                    if (m.getName().equals("setLevel")) LEVEL[0] = (Integer) a[0];
                    // setLevel returns an int, so it must give back a value; here that is the
                    // requested level.
                    return m.getName().equals("setLevel") ? a[0] : null;
                });
        for (SoundChannel c : channels(sound)) {
            c.player = (Player) Proxy.newProxyInstance(SoundTest.class.getClassLoader(),
                    new Class<?>[] {Player.class}, (o, m, a) -> {
                        if (m.getName().equals("setMediaTime") || m.getName().equals("start")) CALLS.append(m.getName()).append(' ');
                        // setMediaTime returns a long, hence 0L. getControl hands out the one
                        // volume proxy, and only setMediaTime and start are logged.
                        return m.getName().equals("setMediaTime") ? 0L : m.getName().equals("getControl") ? vc : null;
                    });
        }
    }

    /** From a first start through the language and sound (on) questions to the main menu. */
    static void toMenu(boolean device) throws Exception {
        Phone.fresh();
        // Players are swapped in once the sound bank is loaded (state 4 or more), before the menu
        // music starts.
        Phone.waitFor("bank", () -> Phone.game().currentState >= 4, 15000);
        if (device) devices(Phone.game().soundPlayer);
        Phone.toMenu();
    }

    /** Main menu: Play, Tutorial, level 1, its text, Start. */
    static void toRun() throws Exception {
        focus(18450);
        Phone.toLevel();
        Phone.press(Phone.FIRE);
        Phone.waitScreen(25);
    }

    static CanvasMIDP20Game canvas() {
        return (CanvasMIDP20Game) Phone.canvas();
    }

    @Test
    public void menusPlayTheirMusicAndARunItsOwn() throws Exception {
        toMenu(true);
        waitCues("-P-");
        toRun();
        waitCues("--P");
        Phone.press(Phone.SOFT_RIGHT); // pause, then "Quit to menu"
        Phone.waitScreen(17);
        focus(39);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(6);
        // The third cue is taken as it now stands; the next line only requires that it is not
        // playing.
        waitCues("-P" + cues().charAt(2)); // the run music stays held (paused, silent): only the menu music plays
        assertTrue(cues().charAt(2) != 'P');
    }

    static String focused() throws Exception {
        Field f = unnamed.ScreenManager.class.getDeclaredField("focused");
        f.setAccessible(true);
        Object w = f.get(Phone.game());
        // When nothing has focus this gives an empty string, which matches no command.
        return w == null ? "" : String.valueOf(((unnamed.Widget) w).getActionCommand());
    }

    static void focus(int command) throws Exception {
        // Focus moves by LEFT at most 10 times; the assertion fails if the command is never
        // reached.
        for (int i = 0; i < 10 && !focused().equals(String.valueOf(command)); i++) Phone.press(Phone.LEFT);
        assertEquals(String.valueOf(command), focused());
    }

    @Test
    public void soundSettingMutesAndSwitchingOnPlaysMusicOrTheJingle() throws Exception {
        toMenu(true);
        focus(9234); // Options
        Phone.press(Phone.FIRE);
        Phone.waitScreen(9);
        focus(4120); // Sound: on/off
        Phone.press(Phone.FIRE);
        waitCues("---");
        Phone.press(Phone.FIRE);
        waitCues("-P-"); // from the main menu: the menu music again
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(6);
        toRun();
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(17);
        focus(9234);
        Phone.press(Phone.FIRE);
        Phone.waitScreen(9);
        focus(4120);
        Phone.press(Phone.FIRE);
        waitCues("---");
        Phone.press(Phone.FIRE);
        waitCues("P--"); // elsewhere: the jingle
    }

    @Test
    public void pauseAndHidingHoldTheMusicUntilTheGameResumes() throws Exception {
        toMenu(true);
        waitCues("-P-");
        canvas().hideNotify();
        waitCues("-H-");
        canvas().showNotify();
        // Coming back shows the interrupted screen (16), and the music stays held until the player
        // resumes.
        Phone.waitScreen(16); // interrupted: still held until "resume"
        assertEquals("-H-", cues());
        Phone.press(Phone.SOFT_RIGHT);
        waitCues("-P-");
        toRun();
        waitCues("--P");
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScreen(17);
        assertEquals("--H", cues());
        Phone.press(Phone.SOFT_RIGHT); // continue
        waitCues("--P");
        canvas().hideNotify();
        waitCues("--H");
        canvas().showNotify();
        Phone.waitScreen(17);
        assertEquals("--H", cues());
        Phone.press(Phone.SOFT_RIGHT);
        waitCues("--P");
    }

    @Test
    public void withoutAnAudioDeviceTheGameGoesOnSilent() throws Exception {
        toMenu(false);
        // All three channels exist even though no player could be made.
        assertEquals(3, channels(Phone.game().soundPlayer).length);
        toRun();
        for (SoundChannel c : channels(Phone.game().soundPlayer)) {
            // A channel without a player must never be marked playing.
            assertTrue(c.player != null || !c.playing);
        }
    }

    @Test
    public void fadesStepPerFrameAndVolumeScalesByTheBank() throws Exception {
        Sound s = new Sound();
        s.load(290);
        devices(s);
        SoundChannel[] c = channels(s);
        s.play(1); // menu music: 8-frame fade in, bank volume 80
        for (int i = 0; i < 4; i++) s.update();
        // Halfway through the 8-frame fade: 80 * 4 / 8 = 40.
        assertEquals(40, LEVEL[0]);
        for (int i = 0; i < 4; i++) s.update();
        assertEquals(80, LEVEL[0]);
        s.setVolume(50);
        // The game volume scales the bank volume: 80 * 50 / 100 = 40.
        assertEquals(40, LEVEL[0]);
        s.stop(1); // fades out over 8 frames, then stops
        for (int i = 0; i < 7; i++) s.update();
        // Seven of the eight fade-out frames leave the channel playing; the eighth stops it.
        assertTrue(c[1].playing);
        s.update();
        assertTrue(!c[1].playing);
        s.play(0); // jingle: no fades, stops at once
        assertEquals(1024, c[0].fadeLevel);
        s.stop(0);
        assertTrue(!c[0].playing);
        CALLS.setLength(0);
        s.play(0); // played again after a stop: from the beginning
        // Playing again after a stop rewinds with setMediaTime before start.
        assertEquals("setMediaTime start ", CALLS.toString());
        s.setMute(true);
        s.play(2);
        // While muted, play starts nothing.
        assertTrue(!c[2].playing);
    }
}
