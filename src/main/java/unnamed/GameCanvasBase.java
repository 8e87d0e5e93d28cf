/*
 * Runs one frame of a MIDP game on top of the shared loop: onRenderFrame updates sound, snapshots
 * key state, applies any pending screen size, paints into an offscreen image, blits it to the
 * canvas with the current rotation, then calls onUpdate and flushes. Input arrives as packed
 * commands through applyCommand, which sets the held and released key masks, flag bits and cheat
 * actions. Those masks and bits are read back by the consume and query methods during the next
 * frame. The helpers (sound, canvas, renderer, backlight) are created by class name and may be
 * null, so sound calls check first.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameCanvasBase extends GameBase {

	/**
	 * Rotation passed to the blitter; currentRotation is what getRotation and key lookup read.
	 */
	private int rotation;
	public int currentRotation;
	/**
	 * Raw canvas size before rotation; width and height hold the rotated logical size.
	 */
	private int canvasWidth, canvasHeight;

	public int width, height;
	public int releasedMask;
	public int heldKeys;
	public int keyState;
	public int pressedEvents;

	private Canvas canvas;

	private Graphics g;
	public Graphics2 renderer;
	private Image im;
	private Graphics ig;

	int lastRepeatTick = 0;

	public static boolean soundPausedByHide;

	private boolean renderEnabled = true;
	/**
	 * One flag bit per index, set by command 3, cleared by command 4 and read by isFlagSet.
	 */
	private int stateBits;
	/**
	 * While negative, applyCheat does not load a cheat table.
	 */
	public int cheatIndex = -1;

	private int[] cheatTable;
	public SoundPlayer soundPlayer;

	private long lastBacklightTime; // to keep the backlight on
	private Updatable backlight;
	private int clickCount;
	private long lastKeyTime;

	protected void onSizeChanged(int width, int height) {}

	protected abstract void onStart();

	protected abstract void onUpdate();

	protected abstract void paint(Graphics2 g);

	public GameCanvasBase() {
		super();
		// createInstance returns null when the class cannot be built, so every sound method checks
		// soundPlayer first.
		soundPlayer = (SoundPlayer)createInstance("sound.mmapi.Sound");
	}

	// keeps the backlight on, at most every two seconds
	protected final void onUpdateFrame() {
		long t = System.currentTimeMillis();
		// Runs at most once per 2000 ms window, since the shared loop calls this after each
		// render.
		if(t - lastBacklightTime > 2000) {
			if(backlight == null) {
				backlight = (Updatable)createInstance("core.proxies.nokiaui.NokiaBacklight");
			}
			Display.getDisplay(app);
			backlight.update();
			lastBacklightTime = t;
		}
	}

	public void onDestroy() {
		releaseSound();
		this.canvas = null;
		super.onDestroy();
	}

	public final void releaseSound() {
		if(soundPlayer != null) {
			soundPlayer.resume();
			// Once cleared, every later sound call here does nothing.
			soundPlayer = null;
		}
	}

	public static GameCanvasBase getInstance() {
		return (GameCanvasBase)GameLoop.instance;
	}

	public void playSound(int index) {
		if(soundPlayer != null) {
			soundPlayer.play(index);
		}
	}

	public final void playLoopSound(int index) {
		if(soundPlayer != null) {
			soundPlayer.setLoop(index);
		}
	}

	public final void stopSound(int index) {
		if(soundPlayer != null) {
			soundPlayer.stop(index);
		}
	}

	public void setSoundEnabled(boolean enabled) {
		if(soundPlayer != null) {
			soundPlayer.setMute(!enabled);
		}
	}

	public final void pauseSound() {
		if(soundPlayer != null) {
			soundPlayer.close();
		}
	}

	private int newWidth;
	private int newHeight;

	/**
	 * Only records the size; applyPendingSize consumes it on the loop thread, and a width of 0
	 * means nothing is pending.
	 */
	public final synchronized void sizeChanged(int w, int h) {
		newWidth = w;
		newHeight = h;
	}

	public final void setRotation(int rot) {
		rotation = rot;
		currentRotation = rot;
		// Reuses the last applied canvas size, so a rotation change resizes without a new
		// sizeChanged.
		rotateAndSetSize(rot, canvasWidth, canvasHeight);
	}

	public void init() {

		canvas = (Canvas)createInstance("core.canvas.midp20.CanvasMIDP20Game");
		((CanvasHost)canvas).attach(this);
		Display.getDisplay(app).setCurrent(canvas);

		renderer = (Graphics2)createInstance("core.graphics.MIDP20Graphics");

		if(g != null) {
			renderer.setGraphics(g);
		}

		// Applied before onStart so width and height are set when the subclass starts.
		applyPendingSize();

		onStart();
	}


	private final void setScreenSize(int _width, int _height) {

		final boolean sizeIsChanged = (_width != width) || (_height != height);

		width = _width;
		height = _height;

		{
			// The offscreen buffer is rebuilt only when its size differs, so repeated calls with
			// equal sizes keep the same image.
			if(im == null || im.getWidth() != width || im.getHeight() != height) {
				im = Image.createImage(width, height);
				ig = im.getGraphics();
			}
		}

		// Listeners run only on a real change; a 240x320 canvas at rotation 1 becomes width 320,
		// height 240.
		if(sizeIsChanged) {
			CheatStore.configure(width, height);
			onSizeChanged(width, height);
		}
	}

	private void rotateAndSetSize(int rotation, int w, int h) {

		// Rotation values other than 0 to 3 leave the size unchanged.
		switch(rotation) {
			case 0:
			case 2:
				setScreenSize(w, h);
				break;
			case 1:
			case 3:
				setScreenSize(h, w);
				break;
		}
	}

	public final int getWidth2() {
		return width;
	}

	public final int getHeight2() {
		return height;
	}

	public final int takePressedEvents() {
		final int k = pressedEvents;
		pressedEvents = 0;

		return k;
	}

	/**
	 * Clears every bit of key once any one matches: key 0x6 with pressed 0x2 returns true and
	 * clears 0x6.
	 */
	public final boolean consumePressed(int key) {
		if((pressedEvents & key) != 0) {
			pressedEvents &= ~key;
			return true;
		}

		return false;
	}

	protected final void onRenderFrame() {

		if(soundPlayer != null) {
			soundPlayer.update();
		}

		// snapshot the held keys for this frame, then drop the released ones
		keyState = heldKeys;

		// A key pressed and released within one frame is still seen in keyState for that frame,
		// then dropped from heldKeys.
		heldKeys &= ~releasedMask;
		releasedMask = 0;

		applyPendingSize();

		if(running) {
			Graphics borgfx = g;

			try {
				if(g == null) {
					g = ((CanvasHost)canvas).getCanvasGraphics();
					if(g != null) {
						renderer.setGraphics(g);
					}
				}

				Graphics gfx = borgfx;
				// borgfx holds g from before the lookup above, so the frame that first obtains g
				// paints nothing but still blits.
				if(renderEnabled && running && (gfx != null)) {
					g = gfx;
					{
						renderer.setGraphics(ig);

						Graphics2 gfx3d = renderer;
						try {
							// Paint always targets the offscreen image, clipped to the full
							// logical size.
							gfx3d.setClip(0, 0, width, height);
							gfx3d.translate(0, 0);
						} catch(Exception ex) {
							// ignore
						}
						paint(gfx3d);
					}
				}

			} catch(Throwable ex) {

			} finally {
				if(g != null) {
					// Runs in finally so the buffer reaches the screen even when paint throws.
					BufferBlitter.blit(g, im, rotation);
				}
			}

			try {
				onUpdate();
			} catch(Throwable ex) {}

			final GameCanvas cv = ((GameCanvas)canvas);
			cv.flushGraphics();
		}
	}

	private final synchronized void applyPendingSize() {
		if(newWidth != 0) {
			canvasWidth = newWidth;
			canvasHeight = newHeight;
			newWidth = 0;
			newHeight = 0;
			// Subclasses choose the rotation through getRotation, which by default ignores the
			// size.
			rotateAndSetSize(getRotation(canvasWidth, canvasHeight), canvasWidth, canvasHeight);
		}
	}

	private void applyCheat(int cheatIndex) {

		if(this.cheatIndex >= 0 && cheatTable == null) {
			if(CheatStore.hasCheat(this.cheatIndex)) {
				CheatStore.loadCheat(this.cheatIndex);
				cheatTable = CheatStore.getData(this.cheatIndex);
			}
		}

		// Each cheat entry takes eight ints, so entry 2 starts at offset 16.
		final int off = (cheatIndex << 3);

		// always first
		final int cheatAction = cheatTable[off + 5];

		if((cheatAction & 0x3ff) != 0) {
			new StringBuffer().append("Cheat ")
				.append(cheatIndex)
				.append(" action ")
				.append(cheatAction).toString();
			applyCommand(cheatAction);
		}

		// command 4 clears the cheat's flag, command 3 sets it
		if(isFlagSet(cheatIndex)) {
			if((cheatTable[off + 7] & 0x3ff) != 0
			&& (cheatTable[off + 7] & 0x3ff) != 4) {
				applyCommand(4 | (cheatIndex << 10));
			}
			applyCommand(cheatTable[off + 7]);
		} else {
			if((cheatTable[off + 6] & 0x3ff) != 0
			&& (cheatTable[off + 6] & 0x3ff) != 3) {
				applyCommand(3 | (cheatIndex << 10));
			}
			applyCommand(cheatTable[off + 6]);
		}
	}

	// "registerPress" here simulate a key press but without repeats
	public final void registerPress(int keyCode, int matchCode, int pushedBit) {
		// lastRepeatTick is shared by all keys; a press accepted at frame 10 blocks any other
		// until frame 14.
		if(keyCode == matchCode && frameCount - lastRepeatTick > 3) {
			lastRepeatTick = frameCount;
			pressedEvents |= pushedBit;
		}
	}

	public final boolean isActionOneHeld() {
		if((keyState & 0x802) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isActionTwoHeld() {
		if((keyState & 0x2004) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isActionThreeHeld() {
		if((keyState & 0x208) != 0) {
			return true;
		}
		return false;
	}

	public final boolean isActionFourHeld() {
		if((keyState & 0x410) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Tests the frame snapshot but clears heldKeys, so it still reports true for the rest of this
	 * frame and false from the next snapshot unless the key is pressed again.
	 */
	public final boolean consumeHeld(int keyMask) {
		if((keyState & keyMask) != 0) {

			heldKeys &= ~keyMask;

			return true;
		}

		return false;
	}

	public final boolean consumeAction() {
		if((keyState & 0x81) != 0) {

			heldKeys &= ~0x81;

			return true;
		}

		return false;
	}

	public final boolean consumeActionTwo() {
		if(isActionTwoHeld()) {

			heldKeys &= ~0x2004;

			return true;
		}

		return false;
	}

	public final boolean consumeActionThree() {
		if(isActionThreeHeld()) {

			heldKeys &= ~0x208;

			return true;
		}

		return false;
	}

	/**
	 * Tests and clears mask 0x802, the same mask isActionOneHeld reads.
	 */
	public final boolean consumeActionFour() {
		if(isActionOneHeld()) {

			heldKeys &= ~0x802;

			return true;
		}

		return false;
	}

	public final boolean consumeActionFive() {
		if(isActionFourHeld()) {
			heldKeys &= ~0x410;

			return true;
		}

		return false;
	}

	/**
	 * Rows hold three ints: key code, bound value and a rotation mask that must contain every bit
	 * of rot.
	 */
	private final int findKeyBinding(int cheatIndex, int candidateKeyCode, int rot) {

		int keyValue = 0;

		if(CheatStore.hasCheat(cheatIndex)) {
			int[] table = CheatStore.getData(cheatIndex);
			final int numPairs = CheatStore.loadCheat(cheatIndex);
			final int elementsPerPair = 3;

			int globalOffset = 0;

			for(int i = 0; i < numPairs; i++) {
				final int keyCode = table[0 + globalOffset];

				if(keyCode == candidateKeyCode && (table[2 + globalOffset] & rot) == rot) {
					keyValue = table[1 + globalOffset];
					break;
				}

				globalOffset += elementsPerPair;
			}

			if(keyValue == 0) {
				int gameAction = 0;
				try {
					if(canvas == null) {
						return 0;
					}

					gameAction = canvas.getGameAction(candidateKeyCode);
				} catch(Exception ex) {}

				int mappedKey = 0;
				switch(gameAction) {

					case Canvas.DOWN:
						mappedKey = 196852667;
						break;
					case Canvas.UP:
						mappedKey = 232644061;
						break;
					case Canvas.LEFT:
						mappedKey = 178956970;
						break;
					case Canvas.RIGHT:
						mappedKey = 214748364;
						break;
					case Canvas.FIRE:
						mappedKey = 250539758;
						break;
				}

				if(mappedKey != 0) {
					keyValue = findKeyBinding(cheatIndex, mappedKey, rot);
				}
			}
		}

		return keyValue;
	}

	public final int getMappedKey(int keyCode) {

		// Rotation 2 gives rot 4, so only rows whose mask has bit 2 match.
		int mappedKey = findKeyBinding(287, keyCode, 0 | (1 << currentRotation));

		return mappedKey;
	}

	public void applyCommand(int keyAction) {

		final int command = (keyAction & (0x3ff));
		// Low 10 bits pick the command and the rest is the argument: 3 | (5 << 10) is 5123, which
		// sets flag 5.
		final int argument = (keyAction >> 10);

		switch(command) {
			case 4:
				stateBits &= ~(1 << argument);
				break;
			case 3:
				stateBits |= (1 << argument);
				break;
			case 5:
				applyCheat(argument);
				break;
			case 6:

				long now = System.currentTimeMillis();
				long diff = now - lastKeyTime;
				// Gaps under one second extend the run; the 21st quick click in a row runs cheat 0
				// and restarts the count.
				if(diff < 1000) {

					clickCount++;

					if(clickCount >= 21) {
						applyCheat(0);
						clickCount = 0;
					}
				} else {
					clickCount = 1;
				}

				lastKeyTime = now;
				break;
			case 7:
				heldKeys |= argument;
				break;
			case 8:
				releasedMask |= argument;
				break;
			default:
				super.applyCommand(keyAction);
		}
	}

	public boolean isCommandActive(int keyAction) {

		final int command = (keyAction & (0x3ff));
		final int argument = (keyAction >> 10);
		boolean isActive = false;

		switch(command) {
			case 4:
				isActive = isFlagSet(argument);
				break;

			default:
				isActive = super.isCommandActive(keyAction);
		}

		return isActive;
	}

	public final boolean isFlagSet(int flagIndex) {
		// Java takes the shift count mod 32, so index 33 tests bit 1.
		final int flag = (1 << flagIndex);
		final boolean isActive = (stateBits & flag) != 0;
		return isActive;
	}

	public void pause() {
		// Sound is closed before the loop's pause flag is set.
		pauseSound();
		super.pause();
	}

	public int getRotation(int w, int h) {
		return currentRotation;
	}

}
