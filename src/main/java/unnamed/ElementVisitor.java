package unnamed;

/**
 * Callback for walking elements: enter, then apply with source and target values, then exit.
 */
public interface ElementVisitor {

    void enter(Element element);

    void apply(Element element, int[] srcValues, int[] tgtValues);

    void exit(Element element);
}
