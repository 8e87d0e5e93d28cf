package unnamed;

/** Ground profile: (x, height) pairs in world units, ascending x, joined by straight lines. */
public final class Terrain {
    public Rect bounds;
    public int cellCount;
    /**
     * Interleaved x, height pairs; only the first cellCount pairs are read.
     */
    public int[] heights;

    public Terrain(boolean withBounds) {
        if (withBounds) {
            bounds = new Rect();
        }
    }

    /** Index of the pair at or left of x: -1 before the first, cellCount - 1 past the last. */
    public int indexAt(int x) {
        int lo = 0;
        int hi = cellCount - 1;
        if (heights == null || x < heights[0]) {
            return -1;
        }
        while (lo < hi) {
            // Rounds mid up so that lo = mid always moves; rounding down would loop forever once
            // hi = lo + 1.
            int mid = (lo + hi + 1) >> 1;
            if (heights[mid << 1] <= x) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    public int heightAt(int x) {
        if (heights == null) {
            return 0;
        }
        int i = indexAt(x);
        // Beyond either end the ground stays flat at the first or last height.
        if (i < 0) {
            return heights[1];
        }
        if (i >= cellCount - 1) {
            return heights[(cellCount << 1) - 1];
        }
        int x0 = heights[i << 1];
        int y0 = heights[(i << 1) + 1];
        int x1 = heights[(i << 1) + 2];
        int y1 = heights[(i << 1) + 3];
        // Example: pairs (0, 100) and (100, 200) with x 25 give 125. The long product avoids
        // overflow.
        return y0 + (int) ((long) (y1 - y0) * (x - x0) / (x1 - x0));
    }

    /**
     * Tests the segment start..end, kept radius above the ground, at its start and at every
     * ground corner it spans. On a hit start is lifted out, hit gets the ground point under it and
     * the result is minus the depth; otherwise the clearance at start (0 or more).
     */
    public int trace(Vec2 start, Vec2 end, Vec2 hit, int radius) {
        // A positive depth means start lies below the ground plus radius.
        int depth = heightAt(start.x) + radius - start.y;
        int hx = start.x;
        int x0 = Math.min(start.x, end.x);
        int x1 = Math.max(start.x, end.x);
        if (heights != null && x1 > x0) {
            // The first corner strictly right of x0; indexAt's -1 becomes 0.
            int i = indexAt(x0) + 1;
            if (i < 0) {
                i = 0;
            }
            for (; i < cellCount && heights[i << 1] < x1; i++) {
                int cx = heights[i << 1];
                // The segment's height at the corner; end.x differs from start.x here because x1 >
                // x0.
                int sy = start.y + (int) ((long) (end.y - start.y) * (cx - start.x) / (end.x - start.x));
                int d = heights[(i << 1) + 1] + radius - sy;
                if (d > depth) {
                    depth = d;
                    hx = cx;
                }
            }
        }
        // Not touching: start and hit are left unchanged.
        if (depth <= 0) {
            return -depth;
        }
        // Only y moves, so the lift is straight up by the deepest penetration found.
        start.y += depth;
        hit.set(hx, heightAt(hx));
        return -depth;
    }
}
