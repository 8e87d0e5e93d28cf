/*
 * Fixed-point trigonometry on a 1024-step turn, backed by a 257-entry quarter-wave sine table that
 * the static block builds once. sin and cos fold any angle into that quarter, and atan2
 * binary-searches it. sqrt and random are integer helpers, and random draws from one shared
 * generator.
 */
package unnamed;

import java.util.Random;

/** Fixed-point helpers: angles run 0..1023 for a full turn, sin/cos give -1024..1024. */
public final class MathUtil {
    private static final short[] SIN = new short[257];
    private static final Random rnd = new Random();

    static {
        long c = 1L << 30;
        long s = 0;
        for (int i = 0; i <= 256; i++) {
            // Rounds s from 2^30 scale down to the table's 1024 scale by adding 2^19 before
            // shifting by 20.
            SIN[i] = (short) ((s + (1 << 19)) >> 20);
            long nc = c * 1073721611L - s * 6588356L >> 30;
            s = s * 1073721611L + c * 6588356L >> 30;
            c = nc;
        }
    }

    public static int sin(int a) {
        // Masking also wraps negative angles. For example, 300 mirrors to entry 212, and 700 gives
        // -SIN[188].
        a &= 1023;
        if (a < 512) {
            return SIN[a <= 256 ? a : 512 - a];
        }
        a -= 512;
        return -SIN[a <= 256 ? a : 512 - a];
    }

    public static int cos(int a) {
        return sin(a + 256);
    }

    public static int atan2(int y, int x) {
        if (x == 0 && y == 0) {
            return 0;
        }
        long ax = Math.abs((long) x);
        long ay = Math.abs((long) y);
        boolean steep = ay > ax;
        long ratio = steep ? (ax << 10) / ay : (ay << 10) / ax;
        int lo = 0;
        int hi = 128;
        while (lo < hi) {
            int mid = lo + hi + 1 >> 1;
            // Compares tan(mid) with ratio/1024, using SIN[256 - mid] as the cosine of mid. This
            // finds the largest angle in 0..128 whose tangent does not exceed the ratio; x == y
            // gives 128.
            if (((long) SIN[mid] << 10) <= ratio * SIN[256 - mid]) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        int a = steep ? 256 - lo : lo;
        if (x < 0) {
            a = 512 - a;
        }
        // Results run from -512 to 512 rather than 0..1023; sin and cos wrap them the same way.
        if (y < 0) {
            a = -a;
        }
        return a;
    }

    public static int sqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        long r = 0;
        long bit = 1L << 62;
        while (bit > v) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (v >= r + bit) {
                v -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return (int) r;
    }

    public static void setSeed(int seed) {
        rnd.setSeed(seed);
    }

    // min up to max - 1; findLevelInRange passes its upper bound + 1
    public static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + (rnd.nextInt() & 0x7fffffff) % (max - min);
    }

    public static int clamp(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }
}
