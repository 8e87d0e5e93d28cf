package unnamed;

/**
 * This interface provides fundamental graphic methods for render(mesh and primitives).
 */
public interface RenderApi {

    /**
     * Set the current level of detail.
     */
    void setLod(int level);

    /**
     * Detach the current surface.
     */
    void detachSurface();

    /**
     * Set the current viewport for the canvas.
     */
    void setViewport(int x, int y, int width, int height);

    /**
     * Set the rendering camera.
     * @param source source position as Vec3.
     * @param target point to look to.
     */
    void setTransform(Vec3 source, Vec3 target);

    /**
     * Copies the camera axes into the given matrix.
     */
    void getCameraAxes(Matrix3 axes);

    /**
     * Implementations may ignore param.
     */
    void setState(int param, int row);

    boolean testBounds(Vec3 bounds, int limit);

    void setLightColor(int lightTable, int row, int color);

    /**
     * The implementation shown returns its argument and stores nothing.
     */
    Graphics2 bindSurface(Graphics2 target);

    void attachSurface(Graphics2 surface, int param);

    /**
     * Append a layer built from the given data.
     */
    void pushLayer(int dataId, int kind, int flags);

    /**
     * Register a layer built from the given data.
     *
     * @return index of the created layer
     */
    int addLayer(int count, int kind, int flags);

    /**
     * The returned system may be shared across calls.
     */
    ParticleSystem getParticles(int poolId, int maxParticles);

    /**
     * Reserves a layer slot where renderLayers draws the particle system.
     */
    void beginBatch();

    int createLayer(int count, int kind, int flags);

    void setVertexValue(int layerIndex, int vertexIndex, int modelIndex);

    /**
     * set matrix data within layers.
     */
    void applyVertexData(int layerIndex, int vertexIndex, Matrix3 matrix, Vec3 pos);

    void setVertexVisible(int layerIndex, int vertexIndex, boolean enabled);

    void setLayerVisible(int layerIndex, boolean enabled);

    /**
     * Render all the layers in order.
     */
    void renderLayers();

    void clearLayers();

    void flush();

    void flushIfAttached(int param);

    /**
     * Called once per drawn vertex with its index, orientation and position.
     */
    void drawPrimitive(int model, Matrix3 rotation, Vec3 position, Vec3 angles);

    void setParticles(ParticleSystem particleSystem);

    void loadTable(int kind, int tableId);

}
