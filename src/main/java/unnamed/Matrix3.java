/*
 * Fixed-point rotation kept as three 1024-scaled columns, built from angles, from table data or by
 * lookAt. Rotations are combined with multiply and applied to points using 64-bit intermediate
 * products. obtain and release treat a static pool as a stack. obtain hands out the next slot
 * reset to identity, and release frees only the last one handed out. So releases must mirror
 * obtains in reverse order, and a released matrix is reused by the next obtain.
 */
package unnamed;

/** 3x3 rotation held as three axis columns (length 1024); transform(v) = x*xAxis + y*yAxis + z*zAxis. Pooled with obtain/release. */
public class Matrix3 {
    public static final Matrix3 IDENTITY = new Matrix3();

    private static Matrix3[] pool = new Matrix3[8];
    private static int used;

    public final Vec3 xAxis = new Vec3();
    public final Vec3 yAxis = new Vec3();
    public final Vec3 zAxis = new Vec3();

    public Matrix3() {
        xAxis.copyFrom(Vec3.UNIT_X);
        yAxis.copyFrom(Vec3.UNIT_Y);
        zAxis.copyFrom(Vec3.UNIT_Z);
    }

    public static Matrix3 obtain() {
        // The pool doubles when full, so it grows as deep as obtains nest; slots are created on
        // first use and then kept.
        if (used == pool.length) {
            Matrix3[] p = new Matrix3[used * 2];
            System.arraycopy(pool, 0, p, 0, used);
            pool = p;
        }
        if (pool[used] == null) {
            pool[used] = new Matrix3();
        }
        Matrix3 m = pool[used++];
        m.copyFrom(IDENTITY);
        return m;
    }

    public static void release() {
        used--;
    }

    public final Vec3 axis(int i) {
        return i == 0 ? xAxis : i == 1 ? yAxis : zAxis;
    }

    public final void copyFrom(Matrix3 m) {
        xAxis.copyFrom(m.xAxis);
        yAxis.copyFrom(m.yAxis);
        zAxis.copyFrom(m.zAxis);
    }

    public final void set(int[] d, int off) {
        xAxis.set(d, off);
        yAxis.set(d, off + 3);
        zAxis.set(d, off + 6);
    }

    public final void load(int resId, int row, int col) {
        xAxis.load(resId, row, col);
        yAxis.load(resId, row, col + 3);
        zAxis.load(resId, row, col + 6);
    }

    /**
     * Takes a cosine and sine already in 1024 scale rather than an angle; z stays the unit z axis.
     */
    public final void setRotationZ(int c, int s) {
        xAxis.set(c, s, 0);
        yAxis.set(-s, c, 0);
        zAxis.copyFrom(Vec3.UNIT_Z);
    }

    public final void setRotationY(int angle) {
        int c = MathUtil.cos(angle);
        int s = MathUtil.sin(angle);
        xAxis.set(c, 0, -s);
        yAxis.copyFrom(Vec3.UNIT_Y);
        zAxis.set(s, 0, c);
    }

    public final void setFromAngles(int ax, int ay, int az) {
        int cx = MathUtil.cos(ax);
        int sx = MathUtil.sin(ax);
        int cy = MathUtil.cos(ay);
        int sy = MathUtil.sin(ay);
        int cz = MathUtil.cos(az);
        int sz = MathUtil.sin(az);
        // The columns equal a rotation about z by az, times one about y by ay, times one about x
        // by ax, so the x rotation applies to a vector first. Each pair product is shifted back by
        // 10 before the third factor multiplies it, which keeps values inside an int.
        xAxis.set(cy * cz >> 10, cy * sz >> 10, -sy);
        yAxis.set((sx * sy >> 10) * cz - cx * sz >> 10, (sx * sy >> 10) * sz + cx * cz >> 10, sx * cy >> 10);
        zAxis.set((cx * sy >> 10) * cz + sx * sz >> 10, (cx * sy >> 10) * sz - sx * cz >> 10, cx * cy >> 10);
    }

    public final void lookAt(Vec3 eye, Vec3 up, Vec3 target) {
        // up must not be parallel to the view direction, or the cross product for x is zero. y
        // skips the unit step because z and x are already perpendicular unit axes.
        zAxis.subtract(target, eye);
        zAxis.unit();
        cross(up, zAxis, xAxis);
        xAxis.unit();
        cross(zAxis, xAxis, yAxis);
    }

    public final void multiply(Matrix3 m) {
        // The components are copied first because each column is overwritten while its old values
        // are still needed. Each new column is this matrix applied to a column of m, so the result
        // is this times m.
        int x0 = xAxis.x, x1 = xAxis.y, x2 = xAxis.z;
        int y0 = yAxis.x, y1 = yAxis.y, y2 = yAxis.z;
        int z0 = zAxis.x, z1 = zAxis.y, z2 = zAxis.z;
        Vec3 c = m.xAxis;
        xAxis.set(x0 * c.x + y0 * c.y + z0 * c.z >> 10, x1 * c.x + y1 * c.y + z1 * c.z >> 10, x2 * c.x + y2 * c.y + z2 * c.z >> 10);
        c = m.yAxis;
        yAxis.set(x0 * c.x + y0 * c.y + z0 * c.z >> 10, x1 * c.x + y1 * c.y + z1 * c.z >> 10, x2 * c.x + y2 * c.y + z2 * c.z >> 10);
        c = m.zAxis;
        zAxis.set(x0 * c.x + y0 * c.y + z0 * c.z >> 10, x1 * c.x + y1 * c.y + z1 * c.z >> 10, x2 * c.x + y2 * c.y + z2 * c.z >> 10);
    }

    public final void transformPoint(int x, int y, int z, int[] out, int off) {
        // Long products keep world coordinates from overflowing; 3,000,000 × 1024 exceeds an int.
        out[off] = (int) ((long) x * xAxis.x + (long) y * yAxis.x + (long) z * zAxis.x >> 10);
        out[off + 1] = (int) ((long) x * xAxis.y + (long) y * yAxis.y + (long) z * zAxis.y >> 10);
        out[off + 2] = (int) ((long) x * xAxis.z + (long) y * yAxis.z + (long) z * zAxis.z >> 10);
    }

    public final void transformInPlace(int[] v, int off) {
        // Works in place because the components are passed by value before any output is written.
        transformPoint(v[off], v[off + 1], v[off + 2], v, off);
    }

    public final void transformAround(int[] v, int off, int ox, int oy, int oz) {
        transformInPlace(v, off);
        v[off] += ox;
        v[off + 1] += oy;
        v[off + 2] += oz;
    }

    public final void transform(Vec3 v) {
        int x = v.x;
        int y = v.y;
        int z = v.z;
        v.set((int) ((long) x * xAxis.x + (long) y * yAxis.x + (long) z * zAxis.x >> 10),
                (int) ((long) x * xAxis.y + (long) y * yAxis.y + (long) z * zAxis.y >> 10),
                (int) ((long) x * xAxis.z + (long) y * yAxis.z + (long) z * zAxis.z >> 10));
    }

    public final void transformFrom(Vec3 v, Vec3 origin) {
        transform(v);
        v.add(origin);
    }

    public final void transformTransposed(Vec3 v) {
        // Applies the transpose: each result is one axis dotted with v.
        v.set(xAxis.dot(v), yAxis.dot(v), zAxis.dot(v));
    }

    public final void orthonormalizeXZ() {
        // x keeps its direction. y is rebuilt perpendicular to z and x, then z is rebuilt from x
        // and y, so all three end up perpendicular after rounding drift.
        xAxis.unit();
        cross(zAxis, xAxis, yAxis);
        yAxis.unit();
        cross(xAxis, yAxis, zAxis);
    }

    public final void orthonormalizeYZ() {
        yAxis.unit();
        cross(yAxis, zAxis, xAxis);
        xAxis.unit();
        cross(xAxis, yAxis, zAxis);
    }

    public final void orthonormalizeXY() {
        xAxis.unit();
        cross(xAxis, yAxis, zAxis);
        zAxis.unit();
        cross(zAxis, xAxis, yAxis);
    }

    private static void cross(Vec3 a, Vec3 b, Vec3 out) {
        // The shift brings the product of two 1024-length vectors back to 1024 scale.
        out.set((int) ((long) a.y * b.z - (long) a.z * b.y >> 10),
                (int) ((long) a.z * b.x - (long) a.x * b.z >> 10),
                (int) ((long) a.x * b.y - (long) a.y * b.x >> 10));
    }
}
