/*
 * Sound playback controls: per-index play, looping and stop, plus volume, mute, pause, resume,
 * loading and closing.
 */
package unnamed;

public interface SoundPlayer {

    void setVolume(int vol);

    void resume();

    void reset();

    void play(int index);

    void setLoop(int index);

    void stop();

    void stop(int index);

    void pause();

    void setMute(boolean mute);

    void close();

    void update();

    void load(int id);
}
