package unnamed;

/** Binary search over an ascending int array. */
public class Searcher {

    /** Index of key in keys, or -(i + 1) with i the insertion point when absent; descending arrays when ascending is false. */
    public int search(Object owner, int[] keys, int key, boolean ascending) {
        int lo = 0, hi = keys.length - 1;
        while (lo <= hi) {
            // The unsigned shift keeps mid correct even when lo + hi overflows int.
            int mid = (lo + hi) >>> 1;
            // In descending mode the sign flips, so the same narrowing works on a reversed order.
            int d = ascending ? keys[mid] - key : key - keys[mid];
            if (d == 0) {
                return mid;
            }
            if (d < 0) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        // Example: keys {1, 3} with key 2 end with lo 1 and return -2.
        return -(lo + 1);
    }
}
