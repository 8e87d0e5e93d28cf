package unnamed;

public final class RenderLayer {
    /**
     * When set, renderLayers skips the layer.
     */
    public boolean   hidden;
    public int       count;
    public int       kind;
    public int       flags;
    public int       renderFlags;
    /**
     * Compared against Renderer's frame counter so a layer is drawn at most once per frame.
     */
    int              lastFrame;       // last rendered frame number (skip if current)
    int           distanceLimit;   // distance limit for culling, 0 disables it
    public boolean[] mask;             // vertex visibility mask
    public RenderNode[]  vertices;
}
