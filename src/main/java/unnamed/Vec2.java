/*
 * Integer 2D vector in the same 1024-scale fixed point as Vec3. It comes from a doubling static
 * pool where release only steps the counter back, so obtains and releases must nest.
 */
package unnamed;

/** Integer 2D vector; unit vectors have length 1024. Pooled with obtain/release (stack order). */
public class Vec2 {
    private static Vec2[] pool = new Vec2[16];
    private static int used;

    public int x;
    public int y;

    public static Vec2 obtain() {
        if (used == pool.length) {
            Vec2[] p = new Vec2[used * 2];
            System.arraycopy(pool, 0, p, 0, used);
            pool = p;
        }
        if (pool[used] == null) {
            pool[used] = new Vec2();
        }
        return pool[used++];
    }

    public static void release() {
        used--;
    }

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * s is in 1024ths, so s = 512 halves the vector. The long product keeps x * s from overflowing
     * before the shift.
     */
    public final void scale(int s) {
        set((int) ((long) x * s >> 10), (int) ((long) y * s >> 10));
    }

    public final void unit() {
        // Rescales to length 1024: (3, 4) becomes (614, 819).
        int len = MathUtil.sqrt((long) x * x + (long) y * y);
        set((int) (((long) x << 10) / len), (int) (((long) y << 10) / len));
    }
}
