/*
 * Callbacks on an AnimatedModel; AnimatedSprite calls hitTest for each drawn frame row.
 */
package unnamed;

public interface ActorListener {
    void transform(AnimatedModel model, int[] values, int[] flags);

    boolean hitTest(AnimatedModel model, Vec3 point);

    void tick(AnimatedModel model);
}
