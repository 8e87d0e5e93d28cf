/*
 * Base type whose update method does nothing unless overridden.
 */
package unnamed;

public class Updatable {
    public void update() {}
}
