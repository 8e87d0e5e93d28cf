/*
 * Drives one render layer from a frame table whose rows each hold three ints. The constructor
 * creates a hidden layer and sets each row's vertex from the row's first column. draw shows or
 * hides the layer by a bounds test, and while the model is active or updated it rewrites every
 * row's position and axes from the other two columns.
 */
package unnamed;

public final class AnimatedSprite extends AnimatedModel {

    private int paletteIndex;
    private int frameData;
    /**
     * Stays -1 when there is no host or the frame pack is negative, so draw then does nothing.
     */
    private int handle = -1;

    public AnimatedSprite(int resId, RenderApi host, int layer, int typeId,
                         int spriteType, int spriteId) {
        super(293, spriteType, resId);
        paletteIndex = spriteId;
        frameData = get(4);
        jointLinks = CheatStore.getData(get(3));

        int framePack = get(4);
        if (host != null && framePack >= 0) {
            int count = CheatStore.getRowCount(framePack);
            handle = host.createLayer(count, 1, layer);
            host.setLayerVisible(handle, false);
            int[] frames = CheatStore.getData(frameData);
            int off = 0;

            for (int i = 0; i < count; i++) {
                int raw = frames[off + 0];
                int vertex = CheatStore.lookupIndex(paletteIndex, raw);
                host.setVertexValue(handle, i, vertex);
                off += 3;
            }
        }
    }

    public final void draw(RenderApi api, boolean flip) {
        if (handle >= 0) {
            if (visible) {
                Vec3 worldPos = Vec3.obtain();
                getInterpolatedCenter(worldPos);
                // The radius is scaled by 1280/1024, i.e. by 1.25: a radius of 100 is tested as
                // 125.
                if (!api.testBounds(worldPos, (getRadius() * 1280) >> 10)) {
                    api.setLayerVisible(handle, false);
                } else {
                    api.setLayerVisible(handle, true);
                    if (active || updated) {
                        updated = false;
                        int count = CheatStore.getRowCount(frameData);
                        int[] frames = CheatStore.getData(frameData);
                        Matrix3 rot = Matrix3.obtain();
                        int off = 0;
                        for (int i = 0; i < count; i++) {
                            // Overwrites the center held in worldPos, which the bounds test no
                            // longer needs, so one scratch vector serves every row.
                            getInterpolatedVertex(frames[off + 1], worldPos);
                            computeAxes(frames[off + 2], rot);
                            if (listener != null) listener.hitTest(this, worldPos);
                            // Divides each coordinate by 32 after the listener has seen the
                            // unscaled point, e.g. 640 becomes 20.
                            worldPos.shiftRight(5);
                            api.applyVertexData(handle, i, rot, worldPos);
                            off += 3;
                        }
                        Matrix3.release();
                    }
                }
                // Only this branch obtained the vector, so the release pairs with that obtain
                // here.
                Vec3.release();
            } else {
                api.setLayerVisible(handle, false);
            }
        }
    }
}
