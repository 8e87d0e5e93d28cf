/*
 * Hosts a GameCanvasBase on a full-screen MIDP 2.0 GameCanvas and forwards size changes, key
 * presses and releases, and visibility changes to it once attach has stored it. Every callback
 * returns early until attach runs. Key events become bit masks on the game object. Hide and show
 * pair up through the static soundPausedByHide flag and the game's paused field.
 */
package core.canvas.midp20;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.CanvasHost;
import unnamed.GameCanvasBase;

public class CanvasMIDP20Game extends GameCanvas implements CanvasHost {

    private GameCanvasBase game;

    public CanvasMIDP20Game() {
        // Passing false keeps key events flowing to keyPressed and keyReleased instead of
        // suppressing them.
        super(false);
        setFullScreenMode(true);
    }

    /**
     * Drawing goes through getCanvasGraphics; a host whose flushGraphics repaints through this
     * callback gets the off-screen buffer.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);
    }

    @Override
    public final Graphics getCanvasGraphics() {
        return getGraphics();
    }

    @Override
    public final void attach(GameCanvasBase target) {
        game = target;
        game.sizeChanged(getWidth(), getHeight());
    }

    @Override
    protected void keyPressed(int keyCode) {
        if (game == null) { return; }
        GameCanvasBase ctx = game;
        int code = keyCode;
        // Raw soft key codes mapped to their action bits
        ctx.registerPress(code, -6, 131072);
        ctx.registerPress(code, -7, 262144);
        ctx.registerPress(code, -14, 262144);
        int mapped = ctx.getMappedKey(code);
        if (mapped != 0) {
            // Bits build up in heldKeys; keyReleased only adds to releasedMask and never clears
            // them here.
            ctx.heldKeys |= mapped;
        }
    }

    @Override
    protected void keyReleased(int keyCode) {
        if (game == null) { return; }
        GameCanvasBase ctx = game;
        ctx.releasedMask |= ctx.getMappedKey(keyCode);
    }

    @Override
    public void hideNotify() {
        if (game == null) { return; }
        GameCanvasBase ctx = game;

        ctx.pauseSound();
        GameCanvasBase.soundPausedByHide = true;

        // Sets paused before calling pause, so a repeated hide does not pause a second time.
        if (!ctx.paused) {
            synchronized (ctx) {
                ctx.paused = true;
            }
            ctx.pause();
        }
    }

    @Override
    public void showNotify() {
        if (game == null) { return; }
        GameCanvasBase ctx = game;

        if (GameCanvasBase.soundPausedByHide) {
            ctx.pauseSound();
            GameCanvasBase.soundPausedByHide = false;
        }

        if (ctx.paused) {
            ctx.resume();
        }
    }

    @Override
    protected void sizeChanged(int w, int h) {
        if (game != null) {
            game.sizeChanged(w, h);
        }
    }
}
