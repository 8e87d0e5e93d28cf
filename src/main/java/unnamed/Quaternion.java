/*
 * Fixed-point rotation quaternions, where 1024 stands for 1.0, used to blend, compose and apply
 * rotations and to convert to and from Matrix3 axis triples. Instances come from a shared static
 * pool handed out in stack order. obtain returns the next slot and doubles the array when it is
 * full. release only moves the counter back, so callers release in the reverse order of obtaining
 * and drop their reference afterwards.
 */
package unnamed;

/** Rotation quaternion with 1024 = 1.0, kept in int buffers as w, x, y, z. Pooled with obtain/release. */
public class Quaternion {
    /**
     * Starts with four slots, and used is also the index of the next free slot.
     */
    private static Quaternion[] pool = new Quaternion[4];
    private static int used;

    public int w = 1024;
    public int x;
    public int y;
    public int z;

    public static Quaternion obtain() {
        if (used == pool.length) {
            Quaternion[] p = new Quaternion[used * 2];
            System.arraycopy(pool, 0, p, 0, used);
            pool = p;
        }
        if (pool[used] == null) {
            pool[used] = new Quaternion();
        }
        return pool[used++];
    }

    public static void release() {
        used--;
    }

    /**
     * Writes count identity rotations (1024, 0, 0, 0) as consecutive w, x, y, z groups starting at
     * buf[off], so buf needs at least off + 4 * count entries.
     */
    public static void fill(int[] buf, int off, int count) {
        for (int i = 0; i < count; i++) {
            buf[off++] = 1024;
            buf[off++] = 0;
            buf[off++] = 0;
            buf[off++] = 0;
        }
    }

    public final void blend(int aw, int ax, int ay, int az, int bw, int bx, int by, int bz, int t) {
        // A negative dot product means the two rotations lie more than a quarter turn apart on the
        // sphere. Negating b keeps the same rotation but makes the blend take the short way.
        if ((long) aw * bw + (long) ax * bx + (long) ay * by + (long) az * bz < 0) {
            bw = -bw;
            bx = -bx;
            by = -by;
            bz = -bz;
        }
        // t is in 1024ths, so 0 gives a and 1024 gives b. For example, t = 512 with aw = 1024 and
        // bw = 0 gives w = 1024 + (-1024 * 512 >> 10) = 512.
        w = aw + ((bw - aw) * t >> 10);
        x = ax + ((bx - ax) * t >> 10);
        y = ay + ((by - ay) * t >> 10);
        z = az + ((bz - az) * t >> 10);
        // A linear blend between unit quaternions is shorter than unit length in between, so it is
        // rescaled to length 1024. A zero length leaves the raw blend.
        int len = MathUtil.sqrt((long) w * w + (long) x * x + (long) y * y + (long) z * z);
        if (len > 0) {
            w = (w << 10) / len;
            x = (x << 10) / len;
            y = (y << 10) / len;
            z = (z << 10) / len;
        }
    }

    /**
     * Hamilton product this * q, in place. nw, nx and ny are held in locals because the following
     * lines still read the old w, x and y. z is computed last for the same reason.
     */
    public final void multiply(Quaternion q) {
        int nw = w * q.w - x * q.x - y * q.y - z * q.z >> 10;
        int nx = w * q.x + x * q.w + y * q.z - z * q.y >> 10;
        int ny = w * q.y - x * q.z + y * q.w + z * q.x >> 10;
        z = w * q.z + x * q.y - y * q.x + z * q.w >> 10;
        w = nw;
        x = nx;
        y = ny;
    }

    /**
     * Uses v + w*t + (vector part × t), with t twice the cross product of the vector part and v,
     * each product scaled back by 1024. This assumes a unit quaternion.
     */
    public final void rotate(Vec3 v) {
        int tx = 2 * (int) ((long) y * v.z - (long) z * v.y >> 10);
        int ty = 2 * (int) ((long) z * v.x - (long) x * v.z >> 10);
        int tz = 2 * (int) ((long) x * v.y - (long) y * v.x >> 10);
        v.add((int) ((long) w * tx + (long) y * tz - (long) z * ty >> 10),
                (int) ((long) w * ty + (long) z * tx - (long) x * tz >> 10),
                (int) ((long) w * tz + (long) x * ty - (long) y * tx >> 10));
    }

    /**
     * Picks the branch whose trace or diagonal entry is largest, which keeps the divisor s large.
     * For the identity (trace 3072), s = 2 * sqrt(4096 << 10) = 4096, so w = 1024 and x, y and z
     * come out 0.
     */
    public final void setFrom(Matrix3 m) {
        int m00 = m.xAxis.x, m10 = m.xAxis.y, m20 = m.xAxis.z;
        int m01 = m.yAxis.x, m11 = m.yAxis.y, m21 = m.yAxis.z;
        int m02 = m.zAxis.x, m12 = m.zAxis.y, m22 = m.zAxis.z;
        int tr = m00 + m11 + m22;
        int s;
        if (tr > 0) {
            s = MathUtil.sqrt((long) (tr + 1024) << 10) << 1;
            w = s >> 2;
            x = (m21 - m12 << 10) / s;
            y = (m02 - m20 << 10) / s;
            z = (m10 - m01 << 10) / s;
        } else if (m00 > m11 && m00 > m22) {
            s = MathUtil.sqrt((long) (1024 + m00 - m11 - m22) << 10) << 1;
            w = (m21 - m12 << 10) / s;
            x = s >> 2;
            y = (m01 + m10 << 10) / s;
            z = (m02 + m20 << 10) / s;
        } else if (m11 > m22) {
            s = MathUtil.sqrt((long) (1024 + m11 - m00 - m22) << 10) << 1;
            w = (m02 - m20 << 10) / s;
            x = (m01 + m10 << 10) / s;
            y = s >> 2;
            z = (m12 + m21 << 10) / s;
        } else {
            s = MathUtil.sqrt((long) (1024 + m22 - m00 - m11) << 10) << 1;
            w = (m10 - m01 << 10) / s;
            x = (m02 + m20 << 10) / s;
            y = (m12 + m21 << 10) / s;
            z = s >> 2;
        }
    }

    /**
     * Each product is shifted by 9 instead of 10, so it already carries the formula's factor 2.
     * The identity (1024, 0, 0, 0) gives 1024 on the diagonal and 0 elsewhere.
     */
    public final void toMatrix(Matrix3 m) {
        int xx = x * x >> 9, yy = y * y >> 9, zz = z * z >> 9;
        int xy = x * y >> 9, xz = x * z >> 9, yz = y * z >> 9;
        int wx = w * x >> 9, wy = w * y >> 9, wz = w * z >> 9;
        m.xAxis.set(1024 - yy - zz, xy + wz, xz - wy);
        m.yAxis.set(xy - wz, 1024 - xx - zz, yz + wx);
        m.zAxis.set(xz + wy, yz - wx, 1024 - xx - yy);
    }
}
