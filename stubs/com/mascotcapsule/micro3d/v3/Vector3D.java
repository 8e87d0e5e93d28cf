// Stand-in for the Mascot Capsule Micro3D v3 API (a renderer): keeps what it is given and draws nothing.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x, y, z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        set(x, y, z);
    }

    public Vector3D(Vector3D v) {
        set(v.x, v.y, v.z);
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Scales to length 4096 (1.0); a zero vector stays zero. */
    public final void unit() {
        long sq = (long) x * x + (long) y * y + (long) z * z;
        if (sq == 0) return;
        long r = 0, b = 1L << 62;
        while (b > sq) b >>= 2;
        while (b != 0) {
            if (sq >= r + b) { sq -= r + b; r = (r >> 1) + b; } else r >>= 1;
            b >>= 2;
        }
        x = (int) (((long) x << 12) / r);
        y = (int) (((long) y << 12) / r);
        z = (int) (((long) z << 12) / r);
    }
}
