/*
 * Keeps an ordered list of layers of render nodes and draws them through the subclass's
 * drawPrimitive, with a frame counter, per-vertex masks, distance and clip culling, and one slot
 * reserved for a particle system. Layers are appended by addLayer, pushLayer, createLayer or
 * beginBatch, and renderLayers draws them in index order. attachSurface starts a frame by raising
 * the counter that lets each layer draw once. setState caches one row of stored hints and may
 * build a latent layer, which attachSurface draws through flushPending with a temporarily scaled
 * camera position. setTransform and setViewport write into the shared CameraState and then call
 * syncState so subclasses see the change.
 */
package unnamed;

public abstract class Renderer implements RenderApi {
    /**
     * Layers, indexed by the values returned from the layer creating methods.
     */
    private RenderLayer[]    layers;
    /**
     * Number of used entries in layers, which holds 64. Every layer-creating method appends at
     * this index and increments it, and clearLayers counts it back to zero.
     */
    private int              layerCount;
    /**
     * Index of the layer slot where the particle system is drawn, or -1.
     */
    private int              pendingLayer = -1;

    /**
     * The current active layer.
     */
    private RenderLayer      currentLayer;
    /**
     * The particle system.
     */
    private ParticleSystem   particles;
    /**
     * Graphic surface (screen buffer) target.
     */
    public Graphics2       surface;

    /**
     * Contains the current camera information state like axis, frustum plane, viewport info and planes.
     */
    public CameraState       renderState;
    /**
     * Current level of detail.
     */
    public int               lod;
    public int[]             palette;

    // latent rendering state
    private int  stateId    = -1;
    private int  stateValue;      // color applied when a surface is attached
    private int  stateArg;
    /**
     * Raised by each attachSurface and compared with each layer's lastFrame, so a layer draws at
     * most once per counted frame.
     */
    private int  frameCounter;

    public Renderer() {
        this.layers = new RenderLayer[64];
        renderState = new CameraState();
        // Default projection scale and clip limit, handed to the camera state at construction.
        scaleX = 1024;
        clipLimit = 32768;
        renderState.setClipPads(scaleX, clipLimit);
    }

    /**
     * Called by attachSurface with either the cached state color or the surface's own color.
     */
    protected abstract void applyColor(int color);

    /**
     * Called after every camera change so subclasses can pick up the new CameraState values.
     */
    protected abstract void syncState();

    @Override
    public final Graphics2 bindSurface(Graphics2 surface) {
        // Returns the given surface unchanged. Only attachSurface stores a surface.
        return surface;
    }

    @Override
    public final int addLayer(int count, int kind, int flags) {
        // The count argument is used as the data identifier, so the layer gets one node per stored
        // row, with orientation loaded. Its kind and flags are always 1, so renderLayers draws it
        // with drawLayer and flushes after it.
        RenderLayer layer = makeLayer(count, 1, 1);

        layer.renderFlags |= 2;
        int index = this.layerCount++;
        this.layers[index] = layer;
        return index;
    }

    @Override
    public final void pushLayer(int count, int kind, int flags) {
        RenderLayer layer = makeLayer(count, 1, 1);
        // Builds the same layer as addLayer but sets no renderFlags bit and returns no index. The
        // slot can only be found by counting the layers added before it.
        this.layers[this.layerCount++] = layer;
    }

    @Override
    public final ParticleSystem getParticles(int poolId, int maxParticles) {
        // created on first use
        if (particles == null) {
            // Built once with fixed data identifiers. poolId and maxParticles neither select nor
            // size it, and later calls return this same instance.
            particles = new SoftParticleSystem(263, 264);
        }
        return particles;
    }

    /**
     * Reserves an empty zero-vertex layer and remembers its slot. renderLayers draws the particle
     * system there instead, but only once getParticles has created one. Calling this again moves
     * the reservation to a new slot and leaves the old empty layer in place.
     */
    @Override
    public final void beginBatch() {
        // reserve an empty layer slot where the particle system is drawn
        this.pendingLayer = this.createLayer(0, 0, 0);
    }

    @Override
    public void clearLayers() {
        // Clears slots from the top down and resets the state cache and frame counter. A new layer
        // starts with lastFrame 0, so with the counter back at 0 it is drawn only after
        // attachSurface raises the counter to 1.
        while (this.layerCount > 0) {
            this.layerCount = this.layerCount - 1;
            this.layers[this.layerCount] = null;
        }
        this.pendingLayer = -1;
        this.currentLayer = null;
        this.frameCounter = 0;
        // With stateId back at -1, attachSurface applies the surface's own color until setState
        // runs again.
        this.stateId = -1;
        this.stateArg = -1;
    }

    @Override
    public final void getCameraAxes(Matrix3 axes) {
        axes.copyFrom(this.renderState.axes);
    }

    public final void flushPending() {
        if (this.currentLayer != null) {
            // Column 4 of the cached state row is the factor applied to the camera base position
            // while the latent layer draws.
            int hint = CheatStore.getValue(this.stateId, this.stateArg, 4);
            RenderLayer layer = this.currentLayer;
            
            int count = hint; 
            RenderLayer current = layer;
            Renderer self = this;
            // Two pooled temporaries. Each is matched by one of the two release calls at the end.
            Vec3 saved = Vec3.obtain();
            Vec3 scaled = Vec3.obtain();
            saved.copyFrom(self.renderState.basePos);
            scaled.copyFrom(saved);
            scaled.scaleBy(count);
            // The scaled position is synced before drawing, and the saved one is restored and
            // synced after flush. Later draws therefore use the unchanged camera position.
            self.renderState.setBasePos(scaled);
            self.syncState();
            self.drawLayer(current);
            self.flush();
            self.renderState.setBasePos(saved);
            self.syncState();
            Vec3.release();
            Vec3.release();
        }
    }

    @Override
    public final void setState(int id, int arg) {
        // The cache key is always state 214 with the given row, whatever id is passed. A repeat
        // call with the same row keeps the cached latent layer and color. A new row drops the
        // previous latent layer first.
        if (this.stateArg != arg || this.stateId != 214) {
            this.stateId = 214;
            this.stateArg = arg;
            this.currentLayer = null;
            int hints = CheatStore.getValue(this.stateId, this.stateArg, 0);
            // bit 2: build the latent layer
            if ((hints & 4) != 0) {
                // Column 3 holds the data identifier the latent layer is built from, with
                // orientation loaded for each node.
                int texData = CheatStore.getValue(this.stateId, this.stateArg, 3);
                RenderLayer layer = makeLayer(texData, 1, 1);
                layer.renderFlags |= 2;
                this.currentLayer = layer;
            }
            if ((hints & 2) != 0) {
                int blendData = CheatStore.getValue(this.stateId, this.stateArg, 2);
            }
            // Column 1 becomes the color that attachSurface applies when hint bit 1 is set.
            this.stateValue = CheatStore.getValue(this.stateId, this.stateArg, 1);
        }
    }

    @Override
    public final void applyVertexData(int layerIndex, int slot, Matrix3 matrix, Vec3 pos) {
        // The slot must already hold a node, from makeLayer or setVertexValue. A null matrix or
        // position leaves that part of the node as it was.
        RenderLayer layer = this.layers[layerIndex];
        RenderNode vertex = layer.vertices[slot];
        vertex.applyOverride(matrix, pos);
    }

    @Override
    public final void setLayerVisible(int index, boolean visible) {
        RenderLayer layer = this.layers[index];
        // renderLayers skips hidden layers but still stamps their lastFrame. Showing a layer again
        // therefore takes effect from the next frame counted by attachSurface.
        layer.hidden = !visible;
    }

    @Override
    public final void setVertexVisible(int index, int slot, boolean flag) {
        // The test below parses as flag & (mask == null), so showing a vertex of a layer that has
        // no mask does nothing.
        RenderLayer layer = this.layers[index];
        // without a mask every vertex is already drawn
        if (flag & layer.mask == null) {
            return;
        }
        // The first hide allocates a mask of layer.count entries, all true, before clearing one
        // entry. Hiding slot 2 of a four-vertex layer leaves true, true, false, true.
        if (layer.mask == null) {
            layer.mask = new boolean[layer.count];
            CheatStore.fill(layer.mask, true);
        }
        layer.mask[slot] = flag;
    }

    @Override
    public final void setVertexValue(int index, int slot, int value) {
        RenderLayer layer;
        // Creates the node on first use, so layers from createLayer, which start with empty slots,
        // can be filled one vertex at a time. setIndex then loads bounds for the LOD current at
        // this call.
        if ((layer = this.layers[index]).vertices[slot] == null) {
            layer.vertices[slot] = new RenderNode();
        }
        layer.vertices[slot].setIndex(value);
    }

    @Override
    public final int createLayer(int count, int kind, int flags) {
        // Unlike makeLayer, the vertex array starts with count empty slots, and kind and flags are
        // stored as given. Every slot must be filled through setVertexValue before renderLayers
        // draws a layer of kind 0 or 1 with a nonzero count.
        RenderLayer layer = new RenderLayer();
        layer.distanceLimit = 0;
        layer.count = count;
        layer.kind = kind;
        layer.flags = flags;
        layer.vertices = new RenderNode[count];
        int index = this.layerCount++;
        this.layers[index] = layer;
        return index;
    }

    /**
     * Builds a layer with one vertex per entry of the given data.
     *
     * @param id data identifier, negative for an empty layer
     * @return layer
     */
    private RenderLayer makeLayer(final int id, final int kind, final int flags) {
        RenderLayer layer = new RenderLayer();
        layer.distanceLimit = 0;
        layer.kind = kind;
        layer.flags = flags;

        // A negative identifier gives an empty layer whose vertices array stays null. drawLayer
        // accepts that because it loops count times.
        final int count = id >= 0 ? CheatStore.getRowCount(id) : 0;
        layer.count = count;
        if (count > 0) {
            final RenderNode[] vertices = layer.vertices = new RenderNode[count];
            for (int i = 0; i < count; i++) {
                RenderNode vertex = vertices[i] = new RenderNode();
                // kind is passed as the node mode, so kind 1 also loads each node's orientation
                // from the same row.
                vertex.initVertex(id, i, kind);
            }
        }
        return layer;
    }

    @Override
    public void attachSurface(Graphics2 surface, int mode) {
        this.surface = surface;
        // Each attach starts a new frame for the once-per-frame check in renderLayers.
        this.frameCounter = this.frameCounter + 1;
        // Without bit 0 of mode, attaching only stores the surface and counts the frame.
        boolean sub = (mode & 1) != 0;
        if (sub) {
            // When a state row is cached, its hint bits decide whether the cached color is applied
            // and the latent layer drawn, and the surface color is not used. With no state set
            // yet, the surface's own color is applied.
            if (stateId >= 0) {
                Renderer self = this;
                int flags = CheatStore.getValue(self.stateId, self.stateArg, 0);
                // FLAG= 1 = bind the color
                if ((flags & 1) != 0) {
                    self.applyColor(self.stateValue);
                }
                // FLAG = 4 flush layer
                if ((flags & 4) != 0) {
                    self.flushPending();
                }
                return;
            } else {
                applyColor(this.surface.getColor());
            }
        }
    }

    @Override
    public void flushIfAttached(int mode) {
        // flush runs only while a surface is attached, so calls after detachSurface do nothing.
        if (this.surface != null) {
            flush();
        }
    }

    @Override
    public void detachSurface() {
        this.surface = null;
    }

    @Override
    public final void setTransform(Vec3 source, Vec3 target) {
        CameraState cam = this.renderState;
        // The camera position is written before lookAt, so the axes are built from the new
        // position toward target with Vec3.UP. target is kept in spareVec, and syncState publishes
        // the change.
        cam.basePos.copyFrom(source);
        cam.axes.lookAt(cam.basePos, Vec3.UP, target);
        cam.spareVec.copyFrom(target);
        this.syncState();
    }

    public int clipLimit;
    public int scaleX;

    public final void setScale(int scale, int farLimit) {
        this.scaleX = scale;
        // The clip limit is set to 32767 here whatever farLimit is, while the constructor uses
        // 32768.
        this.clipLimit = 32767;
        this.renderState.setClipPads(scale, this.clipLimit);
    }

    /**
     * Viewport location and size.
     */
    public int viewportX, viewportY, viewportWidth, viewportHeight;

    @Override
    public void setViewport(int x, int y, int width, int height) {
        this.viewportX = x;
        this.viewportY = y;
        this.viewportWidth = width;
        this.viewportHeight = height;

        final CameraState state = this.renderState;

        // half of the projection scale
        final int scale = state.projectionScale >> 1;

        final int tmp;
        // ratio between width and height within 10bit
        final boolean narrow = (tmp = (width << 10) / height) < 1024;

        // tmp is width over height in 10-bit fixed point, so height must be nonzero. 640 by 480
        // gives 1365, so scaleB takes the half scale and scaleA becomes 256*1365>>10 = 341 when
        // the half scale is 256. 480 by 640 gives 768, so scaleA stays 256 and scaleB becomes
        // 262144/768 = 341.
        if (narrow) {
            state.scaleA = scale;
            state.scaleB = (scale << 10) / tmp;
        } else {
            state.scaleB = scale;
            state.scaleA = scale * tmp >> 10;
        }

        // frustum planes: 0-3 the sides, 4 near, 5 far
        Vec3[] pl = state.planeOffsets;
        // The side plane normals lean by scaleA horizontally and by scaleB vertically, so the
        // frustum follows the aspect ratio computed above. Each normal is then made unit length.
        Vec3 plM = pl[0];
        plM.set(-1024, 0, state.scaleA);
        plM.unit();
        Vec3 plL = pl[1];
        plL.set(1024, 0, state.scaleA);
        plL.unit();
        Vec3 plR = pl[3];
        plR.set(0, 1024, state.scaleB);
        plR.unit();
        Vec3 plT = pl[2];
        plT.set(0, -1024, state.scaleB);
        plT.unit();
        // near
        Vec3 plN = pl[4];
        plN.copyFrom(Vec3.FORWARD);
        // far
        Vec3 plF = pl[5];
        plF.copyFrom(Vec3.BACK);

        Vec3 plC = state.centerPos;
        // A corner direction of the frustum, made unit length and scaled to clipPadHigh.
        plC.set(state.scaleA, state.scaleB, 1024);
        plC.unit();
        plC.scaleBy(state.clipPadHigh);

        // distance limit
        Vec3 cap = state.lookAt;
        cap.set(0, 0, state.clipPadHigh >> 1);
        Vec3 d = Vec3.obtain();
        d.subtract(plC, cap);
        // The squared distance (>> 10) from that corner to the midpoint of the depth axis.
        state.distanceLimit = d.lengthSq();
        Vec3.release();

        // syncState runs last so subclasses see the planes, scales and distanceLimit together.
        this.syncState();
    }

    @Override
    public final void renderLayers() {
        Renderer self = this;
        // The count is read once, so layers added while drawing are not visited in this pass.
        int count = this.layerCount;
        for (int i = 0; i < count; i++) {

            // The reserved slot never reaches the layer code below, so its lastFrame is not
            // stamped. Without particles, the empty layer in that slot draws nothing.
            if (i == pendingLayer && particles != null) {
                setParticles(particles);  // draw the particle system in its reserved slot
                continue;
            }

            RenderLayer layer = layers[i];
            if (!layer.hidden) {
                // draw only once per frame
                if (layer.lastFrame < frameCounter) {
                    // Only kinds 0 and 1 are drawn, both through drawLayer. A layer of any other
                    // kind is skipped but still stamped.
                    switch (layer.kind) {
                        case 0:
                            self.drawLayer(layer);
                            break;
                        case 1:
                            self.drawLayer(layer);
                            break;
                    }
                }
                // Bit 0 of flags forces a flush after the layer, even when it was already drawn in
                // this frame.
                if ((layer.flags & 1) != 0) {
                    flush();
                }
            }
            layer.lastFrame = frameCounter;
        }
    }

    /**
     * Actual rendering of sets of primitives from a layer.
     *
     * @param layer target Layer to render.
     */
    private void drawLayer(RenderLayer layer) {
        // Every index below count must hold a node. A node without bounds is drawn without any
        // distance or clip test.
        final int count = layer.count;
        final boolean[] mask = layer.mask;
        final RenderNode[] v = layer.vertices;
        final int limit = layer.distanceLimit;
        final boolean hasMask = mask != null;
        for (int i = 0; i < count; i++) {
            // skip if hidden by mask
            if (hasMask && !mask[i]) continue;

            final RenderNode vertex = v[i];
            final Vec3 r;
            boolean skip = false;
            if ((r = vertex.bounds) != null) {
                // A distance limit of 0 disables the cut. The division needs
                // a nonzero span whenever the limit is on.
                if (limit > 0) {
                    // camera-object distance in base units
                    int dist = r.distance(this.renderState.basePos);
                    // A distance of 5000 with span 100 gives 50, which is cut when the limit is
                    // below 50.
                    int scaledDist = dist / vertex.span;
                    if (scaledDist > limit) skip = true;
                }
                if (!skip) {
                    // updateCamera receives the node's position and orientation before the clip
                    // test. The node's previous clip result is passed back in together with its
                    // span.
                    this.renderState.updateCamera(vertex.position, vertex.material);
                    // clip test, -1 = visible
                    vertex.clip = (byte) this.renderState.testClip(false, r, vertex.span, vertex.clip);
                    if (vertex.clip != -1) skip = true;
                }
            }
            if (!skip) {
                // Nodes without orientation are drawn with the identity matrix, and no angles are
                // passed.
                Matrix3 f1 = vertex.material == null ? Matrix3.IDENTITY : vertex.material;
                this.drawPrimitive(vertex.index, f1, vertex.position, null);
            }

        }
    }

    @Override
    public void setLod(int lod) {
        // The static RenderNode level is read only when a node's index is set. Nodes set up
        // earlier keep their bounds until setIndex runs again.
        this.lod = lod;
        RenderNode.setLod(lod);
    }

    @Override
    public final boolean testBounds( Vec3 bounds, int limit) {
        // true when the bounds pass the clip test (-1)
        this.renderState.clipMask = 63;   // test all 6 planes
        return this.renderState.testClip(true, bounds, limit, -1) == -1;
    }

    @Override
    public void loadTable(int kind, int tableId) {
    }

}
