package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Drawing surface the game paints on. Colours are ARGB. Images are resource ids or sprite frame
 * handles (CheatStore.imageId); a frame is frame n of set s in table 208.
 */
public interface Graphics2 {

	void setGraphics(Graphics g);

	Graphics getGraphics();

	// returns the previous colour
	int setColor(int argb);

	int getColor();

	void setFont(Font font);

	void fillRect(int x, int y, int w, int h);

	void drawLine(int x1, int y1, int x2, int y2);

	void drawString(String s, int x, int y, int anchor);

	void translate(int dx, int dy);

	Point2D getOrigin();

	void setClip(int x, int y, int w, int h);

	// intersects the clip with the rectangle; false when nothing is left to draw in
	boolean clipTo(int x, int y, int w, int h);

	/**
	 * saveClip and restoreClip pair as a stack: each restore takes back the latest save.
	 */
	void saveClip();

	void restoreClip();

	Rect getClipRect();

	// begin/end save and restore the origin and clip around a paint
	void begin();

	void end();

	// beginFrame/endFrame hand the graphics untranslated to a 3D renderer and back
	void beginFrame();

	void endFrame();

	/**
	 * The id is a resource id or a frame handle from CheatStore.imageId.
	 */
	void drawImage(int id, int x, int y);

	void drawImageAnchored(int id, int x, int y, int anchor);

	/**
	 * Draws frame number frame of the set, with its top-left corner at x, y.
	 */
	void drawFrame(int set, int x, int y, int frame);

	void drawFrameAnchored(int set, int x, int y, int frame, int anchor);
}
