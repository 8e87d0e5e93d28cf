package unnamed;

import javax.microedition.lcdui.Graphics;

/** The lcdui canvas the game is shown on and takes keys from. */
public interface CanvasHost {

	void attach(GameCanvasBase target);

	Graphics getCanvasGraphics();
}
