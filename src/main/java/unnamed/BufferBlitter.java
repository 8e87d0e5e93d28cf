package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Blits to the screen: the back buffer turned by rotation * 90 degrees clockwise, and ARGB pixel
 * arrays. An instance is a small cache of objects by int key.
 */
public final class BufferBlitter {

	private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180,
			Sprite.TRANS_ROT270 };

	private final Hashtable table;

	public BufferBlitter(int size) {
		table = new Hashtable(size);
	}

	public static void blit(Graphics g, Image im, int rotation) {
		// The & 3 maps any int to one of the four turns; -1 gives 3, which is 270 degrees.
		g.drawRegion(im, 0, 0, im.getWidth(), im.getHeight(), TRANSFORMS[rotation & 3], 0, 0,
				Graphics.TOP | Graphics.LEFT);
	}

	/** Draws the w x h block at (sx, sy) of a pixel array with the given row stride at (x, y). */
	public static void blit(Graphics g, int[] argb, int x, int y, int sx, int sy, int w, int h, int stride,
			boolean alpha) {
		// Offset of the block's first pixel: with stride 176, (sx, sy) = (10, 2) starts at 362.
		g.drawRGB(argb, sy * stride + sx, stride, x, y, w, h, alpha);
	}

	public Object get(int key) {
		// Keys are boxed as Integer so equal int values find the same entry.
		return table.get(new Integer(key));
	}

	public void put(int key, Object value) {
		table.put(new Integer(key), value);
	}

	public void remove(int key) {
		table.remove(new Integer(key));
	}
}
