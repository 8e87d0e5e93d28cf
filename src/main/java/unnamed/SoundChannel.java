package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import sound.mmapi.Sound;

/**
 * Playback state of one sound cue.
 */
public final class SoundChannel implements PlayerListener {

    private int soundIndex;

    private int soundBank;

    /** MMAPI player instance, or {@code null} when idle. */
    public Player player;

    /** Volume scaled by the bank's volume, clamped to 0-100. */
    public int mixedVolume;

    /** Last volume sent to the hardware (0-100), or -1 if never set. */
    public int appliedVolume = -1;

    // Timing (Q10)

    /** Fade increment (positive = fade in, negative = fade out). */
    public int fadeStep;

    /** Current fade level (0 = silent, 1024 = full). */
    public int fadeLevel;

    /** Playback flags read from the bank (value 2 = looping). */
    private int flags;

    // --- State ---

    /** {@code true} when the bank flagged this sound with loop-playback. */
    public boolean looping;

    /** {@code true} when the player has been paused mid-playback. */
    public boolean paused;

    /** {@code true} when {@link #player} is actively playing. */
    public boolean playing;

    public final void setup(Sound sound, int bank, int channelIdx) {
        soundBank = bank;
        soundIndex = channelIdx;
        // Bit 2 of parameter 6 selects loop playback.
        flags = CheatStore.getSoundParam(bank, channelIdx, 6);
        player = sound.getPlayer(soundIndex);
        CheatStore.getSoundParam(bank, channelIdx, 5);
        looping = (flags & 2) != 0;

        if (!looping) {
            player.addPlayerListener(this);
        }
    }

    /**
     * Applies a volume level to this channel, scaled by the bank's mixer volume.
     *
     * @param vol new volume level to apply
     */
    public final void setVolume(int vol) {
        // Parameter 4 is the bank's percentage: for example, a vol of 80 with a bank value of 50
        // gives 4000 / 100 = 40.
        int scaled = vol * CheatStore.getSoundParam(soundBank, soundIndex, 4);
        mixedVolume = MathUtil.clamp(scaled / 100, 0, 100);
        applyVolume();
    }

    public void applyVolume() {
        int vol;

        // The level is the mixed volume scaled by the Q10 fade level; for example, 80 at fadeLevel
        // 512 gives 40. The control is only updated when the level has changed.
        if (playing && (vol = ((mixedVolume * fadeLevel) >> 10) * 100 / 100) != appliedVolume) {
            try {
                VolumeControl vc;
                if ((vc = (VolumeControl) player.getControl("VolumeControl")) != null) {
                    vc.setLevel(vol);
                }
            } catch (Exception e) {
            }
            // appliedVolume is recorded even when setting the volume throws, so a failed level is
            // not retried.
            appliedVolume = vol;
        }
    }

    // Playback lifecycle

    /**
     * Plays or resumes playback of this channel.
     * <p>
     * If paused, resumes from the current position. Otherwise re-applies
     * the fade-in when already playing, or restarts the player.
     */
    public final void play() {
        if (paused) {
            try {
                // A resumed channel that is not already fading in has its fade restarted.
                if (fadeStep <= 0) {
                    initFade();
                }
                paused = false;
                playing = true;
                if (looping) {
                    player.setLoopCount(-1);
                } else {
                    player.setLoopCount(1);
                }
                player.start();
            } catch (Exception e) {
            }
        } else {
            if (playing) {
                initFade();
            } else {
                restart();
            }
        }
    }

    /**
     * Restarts playback from the beginning.
     * <p>
     * The player is stopped, fade-in is applied, and playback
     * begins immediately.
     */
    public final void restart() {
        if (player != null) {
            try {
                stop();
                try {
                    // A player that cannot seek still starts, from where it is.
                    player.setMediaTime(0);
                } catch (Exception e) {
                }
                initFade();
                if (looping) {
                    player.setLoopCount(-1);
                } else {
                    player.setLoopCount(1);
                }
                player.start();
                playing = true;
                applyVolume();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Starts a fade-in when the channel is silent or fading out.
     * <p>
     * If the bank's fade-in time is greater than 1, the increment is
     * {@code 1024 / fadeInTime}. Otherwise the level jumps to full
     * volume with no fade.
     */
    private void initFade() {
        int rt;

        // A fade is only started when the channel is silent or fading out, so a fade-in already
        // running is kept.
        if (fadeLevel == 0 || fadeStep < 0) {
            if ((rt = CheatStore.getSoundParam(soundBank, soundIndex, 1)) > 1) {
                // For example, a fade-in time of 8 gives steps of 128, reaching 1024 in 8
                // increments.
                fadeStep = 1024 / rt;
            } else {
                fadeLevel = 1024;
                fadeStep = 0;
            }
        }
    }

    public final void fadeOut(int rt) {
        if (fadeStep < 0) {
            return;
        } else {
            rt = 0;
        }
        // The argument is ignored; the fade time comes from bank parameter 2, and zero stops the
        // channel at once.
        if ((rt = CheatStore.getSoundParam(this.soundBank, this.soundIndex, 2)) > 0) {
            this.fadeStep = -(1024 / rt);
        } else if (this.paused) {
            // A paused channel only has its player stopped here, leaving its flags untouched.
            this.stopPlayer();
        } else {
            this.stop();
        }
    }

    public final void stop() {
        stopPlayer();
        playing = false;
        paused = false;
    }

    public void stopPlayer() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * MMAPI player event callback.
     * <p>
     * When a non-looping sound reaches end-of-media, this handler
     * resets the fade level to zero and marks the channel as not playing.
     */
    @Override
    public final void playerUpdate(Player player, String event, Object object) {
        if (!looping) {
            if (player == this.player && !looping && event.equals("endOfMedia")) {
                fadeLevel = 0;
                // A negative step marks the channel as fading out, so the next initFade will
                // restart the fade.
                fadeStep = -1;
                playing = false;
            }
        }
    }
}
