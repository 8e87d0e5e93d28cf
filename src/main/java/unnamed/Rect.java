/*
 * Mutable integer rectangle stored as its four edges and used for layout bounds. Width, height and
 * centre are derived from the edges, and move and setCenter shift all four edges, so the size is
 * kept.
 */
package unnamed;

/** Integer rectangle; right and bottom are exclusive (left + width, top + height). */
public class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public final void set(int x, int y, int width, int height) {
        left = x;
        top = y;
        right = x + width;
        bottom = y + height;
    }

    public final void clear() {
        left = top = right = bottom = 0;
    }

    public final void copyFrom(Rect r) {
        left = r.left;
        top = r.top;
        right = r.right;
        bottom = r.bottom;
    }

    public final int getWidth() {
        return right - left;
    }

    public final int getHeight() {
        return bottom - top;
    }

    public final int getCenterX() {
        // The shift rounds down: left 0 and right 5 give 2, and for a negative sum it rounds
        // toward minus infinity.
        return left + right >> 1;
    }

    public final int getCenterY() {
        return top + bottom >> 1;
    }

    public final void setCenter(int cx, int cy) {
        move(cx - getCenterX(), cy - getCenterY());
    }

    public final void move(int dx, int dy) {
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
    }
}
