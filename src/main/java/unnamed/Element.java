package unnamed;

/**
 * 2D body of point masses joined by rods, in world units. Points are 5 ints each: x, y, previous
 * x, previous y, weight (0 pins the point). A row of the table gives its points table (x, y, flags,
 * weight), rods table (point a, point b), relaxation passes and gravity per step.
 */
public final class Element {
    /**
     * One visitor is shared by every Element; setListener replaces it for all bodies at once.
     */
    private static ElementVisitor visitor;
    /** Blend between the previous and the current step, 0..1024. */
    private static int globalLerp = 1024;

    private int count;
    private int[] points;
    private int[] flags;
    private int rodCount;
    private int[] rods;
    private int passes;
    private int gravity;
    private int[] data;
    private int state;

    public Element(int resId, int row, int x, int y) {
        int pointsId = CheatStore.getValue(resId, row, 0);
        int rodId = CheatStore.getValue(resId, row, 1);
        passes = CheatStore.getValue(resId, row, 2);
        gravity = CheatStore.getValue(resId, row, 3);
        count = CheatStore.getRowCount(pointsId);
        points = new int[count * 5];
        flags = new int[count];
        for (int i = 0; i < count; i++) {
            int px = x + CheatStore.getValue(pointsId, i, 0);
            int py = y + CheatStore.getValue(pointsId, i, 1);
            points[i * 5] = px;
            points[i * 5 + 1] = py;
            // The previous position starts equal to the current one, so every point starts at
            // rest.
            points[i * 5 + 2] = px;
            points[i * 5 + 3] = py;
            points[i * 5 + 4] = CheatStore.getValue(pointsId, i, 3);
            flags[i] = CheatStore.getValue(pointsId, i, 2);
        }
        rodCount = CheatStore.getRowCount(rodId);
        rods = new int[rodCount * 3];
        for (int i = 0; i < rodCount; i++) {
            int a = CheatStore.getValue(rodId, i, 0);
            int b = CheatStore.getValue(rodId, i, 1);
            rods[i * 3] = a;
            rods[i * 3 + 1] = b;
            // Rest lengths come from the starting layout, so the points must be filled in before
            // the rods are read.
            rods[i * 3 + 2] = length(a, b);
        }
        data = new int[7];
    }

    public static void setListener(ElementVisitor l) {
        visitor = l;
    }

    public static void setGlobalLerp(int v) {
        globalLerp = v;
    }

    private int length(int a, int b) {
        int dx = points[b * 5] - points[a * 5];
        int dy = points[b * 5 + 1] - points[a * 5 + 1];
        return MathUtil.sqrt(dx * dx + dy * dy);
    }

    /** One step: move, let the visitor push the body out of the ground, relax the rods. */
    public void update() {
        int[] p = points;
        for (int i = 0, o = 0; i < count; i++, o += 5) {
            // A weight of 0 pins the point: only its previous position is updated, so its speed
            // stays 0.
            if (p[o + 4] > 0) {
                int vx = p[o] - p[o + 2];
                // Speed is the current position minus the previous one. Gravity is subtracted from
                // y, so y grows upward.
                int vy = p[o + 1] - p[o + 3] - gravity;
                p[o + 2] = p[o];
                p[o + 3] = p[o + 1];
                p[o] += vx;
                p[o + 1] += vy;
            } else {
                p[o + 2] = p[o];
                p[o + 3] = p[o + 1];
            }
        }
        if (visitor != null) {
            // enter runs after the points have moved and before any relaxation pass.
            visitor.enter(this);
        }
        for (int n = 0; n < passes; n++) {
            for (int r = 0; r < rodCount * 3; r += 3) {
                int a = rods[r] * 5;
                int b = rods[r + 1] * 5;
                int wa = p[a + 4];
                int wb = p[b + 4];
                // With both ends pinned neither can move, and the division below would be by zero.
                if (wa + wb == 0) {
                    continue;
                }
                int dx = p[b] - p[a];
                int dy = p[b + 1] - p[a + 1];
                int len = MathUtil.sqrt(dx * dx + dy * dy);
                if (len == 0) {
                    continue;
                }
                // k is the stretch over the current length, in 1/1024. Example: len 150, rest 100
                // gives k = (50 << 10) / 150 = 341, and dx 150 gives 150 * 341 >> 10 = 49 of the
                // 50 of stretch.
                int k = ((len - rods[r + 2]) << 10) / len;
                int cx = (dx * k >> 10) / (wa + wb);
                int cy = (dy * k >> 10) / (wa + wb);
                // Each end moves by its own weight's share of the stretch, so a larger weight
                // moves more. With wa 1 and wb 0, a takes the whole correction and b stays put.
                p[a] += cx * wa;
                p[a + 1] += cy * wa;
                p[b] -= cx * wb;
                p[b + 1] -= cy * wb;
            }
            if (visitor != null) {
                // apply runs after every pass, so ground contact is enforced again between passes.
                visitor.apply(this, p, flags);
            }
        }
        if (visitor != null) {
            visitor.exit(this);
        }
    }

    /** Slows point i: dir.x / dir.y (1024 = all) of its motion along each axis is taken away. */
    public void damp(int i, Vec2 dir) {
        int o = i * 5;
        // A dir of 1024 stops the point along that axis; 512 halves its speed.
        points[o] -= (points[o] - points[o + 2]) * dir.x >> 10;
        points[o + 1] -= (points[o + 1] - points[o + 3]) * dir.y >> 10;
    }

    /** Moves every point by d, which also adds d to its speed. */
    public void push(Vec2 d) {
        for (int o = 0; o < count * 5; o += 5) {
            // Only the current positions move, so the shift also counts as speed on the next
            // update.
            points[o] += d.x;
            points[o + 1] += d.y;
        }
    }

    /** Adds a speed to point i. */
    public void kick(int i, int dx, int dy) {
        points[i * 5] += dx;
        points[i * 5 + 1] += dy;
    }

    /** Moves point i to (x, y) with the given speed. */
    public void place(int i, int x, int y, int vx, int vy) {
        int o = i * 5;
        points[o] = x;
        points[o + 1] = y;
        points[o + 2] = x - vx;
        points[o + 3] = y - vy;
    }

    public void getSegmentStart(int seg, Vec2 out) {
        int o = rods[seg * 3] * 5;
        out.set(points[o], points[o + 1]);
    }

    public void getSegmentEnd(int seg, Vec2 out) {
        int o = rods[seg * 3 + 1] * 5;
        out.set(points[o], points[o + 1]);
    }

    public int getCount() {
        return count;
    }

    public int[] getData() {
        return data;
    }

    public int getState() {
        return state;
    }

    public void setState(int s) {
        state = s;
    }

    public int getX(int i) {
        return points[i * 5];
    }

    public int getY(int i) {
        return points[i * 5 + 1];
    }

    public int getVelocityX(int i) {
        return points[i * 5] - points[i * 5 + 2];
    }

    public int getVelocityY(int i) {
        return points[i * 5 + 1] - points[i * 5 + 3];
    }

    /** Point i between the last two steps, in world units; z is 0. */
    public void getPoint(int i, Vec3 out) {
        int o = i * 5;
        // globalLerp 0 gives the previous position and 1024 the current one; 512 lies halfway
        // between them.
        out.set(points[o + 2] + ((points[o] - points[o + 2]) * globalLerp >> 10),
                points[o + 3] + ((points[o + 1] - points[o + 3]) * globalLerp >> 10), 0);
    }

    /** Point 0, the body's origin, in world units. */
    public void getOrigin(Vec3 out) {
        getPoint(0, out);
    }

    /** Mean of the points between the last two steps, in renderer units (world >> 5). */
    public void getCenter(Vec3 out) {
        long sx = 0;
        long sy = 0;
        for (int o = 0; o < count * 5; o += 5) {
            sx += points[o + 2] + ((points[o] - points[o + 2]) * globalLerp >> 10);
            sy += points[o + 3] + ((points[o + 1] - points[o + 3]) * globalLerp >> 10);
        }
        // count must be at least 1. The shift by 5 gives 32 world units per renderer unit.
        out.set((int) (sx / count) >> 5, (int) (sy / count) >> 5, 0);
    }

    /** Width and height of the points' box, in renderer units. */
    public void getSize(Vec3 out) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int o = 0; o < count * 5; o += 5) {
            minX = Math.min(minX, points[o]);
            maxX = Math.max(maxX, points[o]);
            minY = Math.min(minY, points[o + 1]);
            maxY = Math.max(maxY, points[o + 1]);
        }
        // Example: a box 640 world units wide gives 20.
        out.set(maxX - minX >> 5, maxY - minY >> 5, 0);
    }
}
