/*
 * Adapts an lcdui Graphics to Graphics2. It remembers the ARGB colour it set and paints
 * translucent fills row by row with drawRGB. Origins and clips share one int stack: begin/end use
 * it, and so do saveClip/restoreClip, so these calls must close in reverse order of opening.
 * setGraphics empties the stack, and its 48 ints hold eight begin levels or twelve saved clips.
 * beginFrame/endFrame keep a single saved origin, so they do not nest.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Graphics2 over an lcdui Graphics. Saved clips are kept in untranslated coordinates, so a
 * translate between save and restore does not move them.
 */
public abstract class GraphicsAdapter implements Graphics2 {

	protected Graphics graphics;
	private int color = 0xFF000000;
	private int[] stack = new int[48];
	private int top;
	private int frameX, frameY;
	/**
	 * Scratch row for translucent fills; it only grows and is reused between calls.
	 */
	private int[] row = new int[0];
	private final Rect clip = new Rect();
	private final Point2D origin = new Point2D();

	public void setGraphics(Graphics g) {
		graphics = g;
		g.setColor(color);
		top = 0;
	}

	public Graphics getGraphics() {
		return graphics;
	}

	public int setColor(int argb) {
		int prev = color;
		color = argb;
		graphics.setColor(argb);
		return prev;
	}

	public int getColor() {
		return color;
	}

	public void setFont(Font font) {
		graphics.setFont(font);
	}

	// alpha 0xFF (or 0, a plain RGB value) fills; other alphas blend through drawRGB
	public void fillRect(int x, int y, int w, int h) {
		// The unsigned shift makes an alpha of 0x80 read as 128 rather than a negative value, so
		// 0x80FF0000 takes the drawRGB path.
		int a = color >>> 24;
		if(a == 0xFF || a == 0) {
			graphics.fillRect(x, y, w, h);
		} else if(w > 0 && h > 0) {
			if(row.length < w) {
				row = new int[w];
			}
			for(int i = 0; i < w; i++) {
				row[i] = color;
			}
			for(int j = 0; j < h; j++) {
				graphics.drawRGB(row, 0, w, x, y + j, w, 1, true);
			}
		}
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public void drawString(String s, int x, int y, int anchor) {
		graphics.drawString(s, x, y, anchor);
	}

	public void translate(int dx, int dy) {
		graphics.translate(dx, dy);
	}

	public Point2D getOrigin() {
		origin.x = graphics.getTranslateX();
		origin.y = graphics.getTranslateY();
		return origin;
	}

	public void setClip(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public boolean clipTo(int x, int y, int w, int h) {
		graphics.clipRect(x, y, w, h);
		return graphics.getClipWidth() > 0 && graphics.getClipHeight() > 0;
	}

	public void saveClip() {
		Graphics g = graphics;
		int[] s = stack;
		// Adding the translation stores absolute coordinates. Clip x 5 under translate 10 is kept
		// as 15; after a translate to 20, restoreClip sets x to -5, which is the same screen
		// column.
		s[top++] = g.getClipX() + g.getTranslateX();
		s[top++] = g.getClipY() + g.getTranslateY();
		s[top++] = g.getClipWidth();
		s[top++] = g.getClipHeight();
	}

	public void restoreClip() {
		Graphics g = graphics;
		int[] s = stack;
		top -= 4;
		g.setClip(s[top] - g.getTranslateX(), s[top + 1] - g.getTranslateY(), s[top + 2], s[top + 3]);
	}

	public Rect getClipRect() {
		Graphics g = graphics;
		clip.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		return clip;
	}

	public void begin() {
		stack[top++] = graphics.getTranslateX();
		stack[top++] = graphics.getTranslateY();
		saveClip();
	}

	public void end() {
		Graphics g = graphics;
		int[] s = stack;
		// t indexes the clip pushed by saveClip, and the origin pushed by begin sits just below
		// it. The origin is restored first so that restoreClip converts the saved clip with that
		// origin. Then top drops the origin pair.
		int t = top - 4;
		g.translate(s[t - 2] - g.getTranslateX(), s[t - 1] - g.getTranslateY());
		restoreClip();
		top -= 2;
	}

	public void beginFrame() {
		frameX = graphics.getTranslateX();
		frameY = graphics.getTranslateY();
		graphics.translate(-frameX, -frameY);
	}

	public void endFrame() {
		graphics.translate(frameX, frameY);
	}

	public void drawImage(int id, int x, int y) {
		drawImageAnchored(id, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawFrame(int set, int x, int y, int frame) {
		drawImageAnchored(CheatStore.imageId(set, frame), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawFrameAnchored(int set, int x, int y, int frame, int anchor) {
		drawImageAnchored(CheatStore.imageId(set, frame), x, y, anchor);
	}
}
