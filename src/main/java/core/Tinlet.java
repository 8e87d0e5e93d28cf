/*
 * MIDlet lifecycle glue: startApp builds and starts a GameLoop through GameScreen or resumes the
 * existing one, while pauseApp and destroyApp act on GameLoop.instance.
 */
package core;

import javax.microedition.midlet.MIDlet;

import unnamed.GameLoop;
import unnamed.GameScreen;

public class Tinlet extends MIDlet {
    private static GameLoop engine;

    protected void startApp() {
        // Rebuilds when either reference is null, so a startApp after destroyApp starts a new
        // loop.
        if (engine == null || GameLoop.instance == null) {
            engine = GameScreen.createGameLoop();
            engine.start(this);
        } else {
            engine.resume();
        }
    }

    protected void pauseApp() {
        GameLoop current = GameLoop.instance;
        if (current != null) {
            current.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        GameLoop current = GameLoop.instance;
        if (current != null) {
            current.stop();
            Thread.yield();
        }
        engine = null;
        Thread.yield();
    }
}
