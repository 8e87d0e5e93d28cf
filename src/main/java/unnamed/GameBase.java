package unnamed;

/**
 * Root of the game's hook chains: default commands and conditions, and the one-time screen setup
 * that runs on the loop thread before the first frame (after init and onStart).
 */
public abstract class GameBase extends GameLoop {

	private boolean screenReady;

	public void onBeforeFrame() {
		// The flag makes initScreen run only once, on the first frame.
		if(!screenReady) {
			screenReady = true;
			initScreen();
		}
	}

	public void initScreen() {}

	// Commands no subclass handles do nothing.
	public void applyCommand(int command) {}

	// Conditions no subclass knows (0 included) hold.
	public boolean isCommandActive(int command) {
		return true;
	}

	// offset is in 1/1024 of max
	public int scaleValue(int offset, int max) {
		// Example: offset 512 of max 300 gives 150.
		return offset * max >> 10;
	}
}
