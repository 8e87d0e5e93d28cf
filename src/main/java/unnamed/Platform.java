package unnamed;

/** The running game screen, for parts that need it without a reference. */
public final class Platform {
    /**
     * Null until a screen assigns it; readers must handle null.
     */
    public static GameScreen instance;
}
