package unnamed;

/**
 * A renderable element with position, orientation and bounds.
 */
public class RenderNode {

    /**
     * Model/texture mapping.
     */
    public int index;
    /**
     * 3D orientation.
     */
    public Matrix3 material;
    /**
     * World position.
     */
    public Vec3 position;
    /**
     * Optional bounds.
     */
    public Vec3 bounds;
    /**
     * Size used by the distance and clip tests.
     */
    public int            span;
    /**
     * Cached between frames by drawLayer and fed back into the next clip test.
     */
    public byte                    clip;           // last clip test result, -1 = visible
    /**
     * Index of the current bounds data.
     */
    private int   dataIndex;
    /**
     * Current bounds data.
     */
    private int[]        data;
    /**
     * Level of detail used to look up the bounds data.
     */
    private static int   lod;

    public RenderNode() {
        // -1 means no bounds data, so bounds stay null and the node is never clip-tested.
        this.dataIndex = -1;
        position = new Vec3();
    }

    /**
     * Set the current Level of Detail.
     */
    public static final void setLod(final int lodLv) {
        // This is static, so every node shares it. Only nodes whose index is set afterwards pick
        // up the new level.
        lod = lodLv;
    }

    /**
     * Initialise the node from an entry of the stored data.
     * @param textureIndex data identifier.
     * @param lodValue entry within that data.
     * @param mode 1 also loads the orientation.
     */
    protected final void initVertex(final int textureIndex, final int lodValue, final int mode) {
        // Field 1 of the entry holds the position and field 4 the orientation.
        this.position.load(textureIndex, lodValue, 1);
        if (mode == 1) {
            if (this.material == null) {
                this.material = new Matrix3();
            }
            this.material.load(textureIndex, lodValue, 4);
        }
        this.setIndex(CheatStore.getValue(textureIndex, lodValue, 0));
    }

    /**
     * Set the current texture index.
     * @param index new texture index.
     */
    protected final void setIndex(int index) {
        this.index = index;
        // The bounds data is chosen by the shared level of detail and this index. A negative value
        // clears the bounds.
        this.dataIndex = CheatStore.getValue(lod, this.index, 0);
        if (this.dataIndex >= 0) {
            this.data = CheatStore.getData(this.dataIndex);
            this.updateBounds();
        } else {
            this.bounds = null;
        }
    }

    public final void applyOverride(final Matrix3 material, final Vec3 pos) {
        if (pos != null) {
            // Null arguments leave that part unchanged.
            this.position.copyFrom(pos);  // world position
        }
        if (material != null) {
            if (this.material == null) {
                this.material = new Matrix3();
            }
            this.material.copyFrom(material);  // orientation axes
        }
        // Bounds are refreshed from the same data.
        if (this.dataIndex >= 0) {
            this.updateBounds();  // bounds + scale span
        }
    }

    /**
     * assures bounds and span are updated for the current model.
     */
    private void updateBounds() {
        if (this.index >= 0) {
            if (this.dataIndex >= 0) {
                if (bounds == null) bounds = new Vec3();
                // The first three data ints are the bounds vector, and the fourth is the span used
                // by the distance and clip tests.
                this.bounds.set(this.data, 0);
                this.span = this.data[3];
                return;
            }
            bounds = null;
        }
    }

}
