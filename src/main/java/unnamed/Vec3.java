/*
 * Integer 3D vector in fixed point, where 1024 is 1.0. It has shared direction constants and
 * in-place arithmetic that widens products to long before scaling back by 1024. Like Vec2, it uses
 * a pool where obtain hands out the next slot and release steps back one, so uses must nest. The
 * constants are single shared instances with public fields, so writing to one changes it for every
 * user.
 */
package unnamed;

/** Integer 3D vector; unit vectors have length 1024. Pooled with obtain/release (stack order). */
public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);
    public static final Vec3 UNIT_X = new Vec3(1024, 0, 0);
    public static final Vec3 UNIT_Y = new Vec3(0, 1024, 0);
    public static final Vec3 UNIT_Z = new Vec3(0, 0, 1024);
    public static final Vec3 UP = UNIT_Y;
    public static final Vec3 FORWARD = UNIT_Z;
    public static final Vec3 BACK = new Vec3(0, 0, -1024);
    public static final Vec3 DEFAULT_VELOCITY = new Vec3(0, 16, 0);
    public static final Vec3 LEFT = new Vec3(-1024, 0, 0);
    public static final Vec3 DOWN = new Vec3(0, -1024, 0);

    private static Vec3[] pool = new Vec3[16];
    private static int used;

    public int x;
    public int y;
    public int z;

    public Vec3() {
    }

    /**
     * Private, so only the constants above are built with it; other code uses new Vec3() or
     * obtain.
     */
    private Vec3(int x, int y, int z) {
        set(x, y, z);
    }

    public static Vec3 obtain() {
        if (used == pool.length) {
            Vec3[] p = new Vec3[used * 2];
            System.arraycopy(pool, 0, p, 0, used);
            pool = p;
        }
        if (pool[used] == null) {
            pool[used] = new Vec3();
        }
        return pool[used++];
    }

    public static void release() {
        used--;
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(int[] data, int off) {
        set(data[off], data[off + 1], data[off + 2]);
    }

    /**
     * Reads three consecutive columns (col, col + 1, col + 2) of one row of table resId as x, y
     * and z.
     */
    public final void load(int resId, int row, int col) {
        set(CheatStore.getValue(resId, row, col), CheatStore.getValue(resId, row, col + 1), CheatStore.getValue(resId, row, col + 2));
    }

    public final void copyFrom(Vec3 v) {
        set(v.x, v.y, v.z);
    }

    public final void add(Vec3 v) {
        add(v.x, v.y, v.z);
    }

    public final void add(int dx, int dy, int dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    /**
     * this may be a or b, since all three differences are computed before set writes.
     */
    public final void subtract(Vec3 a, Vec3 b) {
        set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public final void scaleBy(int s) {
        set((int) ((long) x * s >> 10), (int) ((long) y * s >> 10), (int) ((long) z * s >> 10));
    }

    /**
     * Arithmetic shift, rounding toward minus infinity: with n = 5, x = 100 becomes 3 and x = -100
     * becomes -4.
     */
    public final void shiftRight(int n) {
        set(x >> n, y >> n, z >> n);
    }

    /**
     * Result is in 1024ths, so two parallel unit vectors give 1024. Likewise, lengthSq of a unit
     * vector is 1024, not 1024 squared.
     */
    public final int dot(Vec3 v) {
        return (int) ((long) x * v.x + (long) y * v.y + (long) z * v.z >> 10);
    }

    public final int lengthSq() {
        return (int) ((long) x * x + (long) y * y + (long) z * z >> 10);
    }

    /**
     * Not rescaled: the root of the raw squared sum is in the same units as the coordinates.
     */
    public final int distance(Vec3 v) {
        long dx = x - v.x;
        long dy = y - v.y;
        long dz = z - v.z;
        return MathUtil.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public final void unit() {
        // Normalises to length 1024: (0, 3, 4) becomes (0, 614, 819).
        int len = MathUtil.sqrt((long) x * x + (long) y * y + (long) z * z);
        set((int) (((long) x << 10) / len), (int) (((long) y << 10) / len), (int) (((long) z << 10) / len));
    }

    public final void lerp(Vec3 to, int t) {
        lerpBetween(this, to, t);
    }

    /**
     * t is in 1024ths, so 0 gives a and 1024 gives b. a or b may be this, because every argument
     * of set is computed before it writes.
     */
    public final void lerpBetween(Vec3 a, Vec3 b, int t) {
        set(a.x + (int) ((long) (b.x - a.x) * t >> 10), a.y + (int) ((long) (b.y - a.y) * t >> 10), a.z + (int) ((long) (b.z - a.z) * t >> 10));
    }

    public final boolean isEqual(Vec3 v) {
        return x == v.x && y == v.y && z == v.z;
    }
}
