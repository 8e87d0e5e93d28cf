package unnamed;

/**
 * Callback for walking elements: enter, then apply with their points and point flags, then exit.
 */
public interface ElementVisitor {

    void enter(Element element);

    void apply(Element element, int[] points, int[] flags);

    void exit(Element element);
}
