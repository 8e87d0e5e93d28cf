package sound.mmapi;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import unnamed.CheatStore;
import unnamed.SoundChannel;
import unnamed.SoundPlayer;

/**
 * SoundPlayer over MMAPI: one Player and one SoundChannel per cue (row) of the bank table.
 * Bank columns: 0 sound file number (resource /d/s&lt;N&gt;.wav), 1 fade-in frames, 2 fade-out
 * frames, 3 unused, 4 volume percent, 5 priority (unused), 6 flags (2 = loop).
 * Where no player can be made (no audio device) the cue stays silent and the game goes on.
 */
public final class Sound implements SoundPlayer {

    /**
     * Static because the static getPlayer reads it; it always holds the bank of the latest load.
     */
    private static int bank;

    private SoundChannel[] channels = new SoundChannel[0];

    private boolean muted;

    private int volume = 100;

    public void load(int id) {
        // Runs before the new table is read, so the old bank's players are closed while channels
        // still holds them.
        reset();
        bank = id;
        CheatStore.load(id);
        int n = CheatStore.getRowCount(id);
        channels = new SoundChannel[n];
        for (int i = 0; i < n; i++) {
            SoundChannel ch = channels[i] = new SoundChannel();
            try {
                ch.setup(this, id, i);
            } catch (Exception e) {
                // no player for this cue: the channel stays silent
            }
            // Runs even when setup failed, so every channel carries the current volume.
            ch.setVolume(volume);
        }
    }

    /** The player of cue i, or null where the device cannot play it. */
    public static Player getPlayer(int i) {
        try {
            // Bank column 0 names the file. A missing resource or an unplayable file throws and is
            // caught below.
            Player p = Manager.createPlayer(Sound.class.getResourceAsStream("/d/s"
                    + CheatStore.getSoundParam(bank, i, 0) + ".wav"), "audio/x-wav");
            p.realize();
            p.prefetch();
            return p;
        } catch (Throwable e) {
            // Any failure, Errors included, gives a silent cue instead of stopping the game.
            return null;
        }
    }

    public void play(int index) {
        if (!muted) {
            channels[index].play();
        }
    }

    /** Plays the cue looping, whatever its bank flags. */
    public void setLoop(int index) {
        if (!muted) {
            // The flag is set before play, and nothing here clears it afterwards.
            channels[index].looping = true;
            channels[index].play();
        }
    }

    /** Fades the cue out (bank column 2), or stops it at once. */
    public void stop(int index) {
        channels[index].fadeOut(0);
    }

    /** Stops every cue at once and rewinds it. */
    public void stop() {
        for (int i = 0; i < channels.length; i++) {
            halt(channels[i]);
        }
    }

    /** Called before the player is dropped or the music restarted: stops every cue. */
    public void resume() {
        stop();
    }

    /** Pauses every playing cue; play() goes on from there. */
    public void pause() {
        for (int i = 0; i < channels.length; i++) {
            hold(channels[i]);
        }
    }

    /**
     * Hide, show and the game's pause: pauses the playing cues. GameScreen.pause calls it right
     * after hideNotify does, so it must not play them on; the resume screens start the music again.
     */
    public void close() {
        pause();
    }

    public void setMute(boolean mute) {
        // While muted, play and setLoop do nothing; stop(index) still acts.
        muted = mute;
        if (mute) {
            stop();
        }
    }

    public void setVolume(int vol) {
        volume = vol;
        for (int i = 0; i < channels.length; i++) {
            channels[i].setVolume(vol);
        }
    }

    /** Closes every player and drops the bank. */
    public void reset() {
        // Halting first rewinds each player while it is still open.
        stop();
        for (int i = 0; i < channels.length; i++) {
            if (channels[i].player != null) {
                channels[i].player.close();
            }
        }
        // An empty bank, so every loop does nothing until the next load.
        channels = new SoundChannel[0];
    }

    /** Per-frame update: steps the fades, stopping a cue that has faded out. */
    public void update() {
        for (int i = 0; i < channels.length; i++) {
            SoundChannel ch = channels[i];
            // A paused cue keeps its fade level until it plays again.
            if (ch.playing && !ch.paused && ch.fadeStep != 0) {
                // The level runs from 0 to 1024. With a step of 64, a fade from 0 reaches 1024 in
                // 16 frames.
                ch.fadeLevel += ch.fadeStep;
                if (ch.fadeLevel <= 0) {
                    halt(ch);
                } else {
                    // Clamps at full volume and ends the fade.
                    if (ch.fadeLevel >= 1024) {
                        ch.fadeLevel = 1024;
                        ch.fadeStep = 0;
                    }
                    ch.applyVolume();
                }
            }
        }
    }

    private static void hold(SoundChannel ch) {
        // Only a cue that is playing and not already paused, so a second pause does nothing.
        if (ch.playing && !ch.paused) {
            ch.stopPlayer();
            ch.paused = true;
        }
    }

    private static void halt(SoundChannel ch) {
        // Clearing the fade makes update skip the cue. Rewinding makes the next play start from
        // the beginning; a failed rewind is ignored.
        ch.stop();
        ch.fadeLevel = 0;
        ch.fadeStep = 0;
        try {
            if (ch.player != null) {
                ch.player.setMediaTime(0);
            }
        } catch (Exception e) {
        }
    }
}
