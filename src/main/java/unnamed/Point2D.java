package unnamed;

/** An integer point. */
public class Point2D {
    /**
     * Public mutable fields with no copy or equality methods; holders of one instance share it.
     */
    public int x;
    public int y;
}
