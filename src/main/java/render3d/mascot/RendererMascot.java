/*
 * Renders 3D figures, point sprites and lighting through the MascotCapsule micro3d v3 API on top
 * of the Renderer base. loadTable reads a light table and a motion table, which back per-row Light
 * and Effect3D objects. setLod builds the model array for a table and loads each row either at
 * once or on its first draw. Each frame, attachSurface binds Graphics3D to the surface, syncState
 * rebuilds the view transform and turns the light directions into it, drawPrimitive and
 * setParticles queue figures and sprites, and flushIfAttached flushes, releases and ends the
 * frame. Textures and their sizes are cached by data entry index.
 */
package render3d.mascot;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import unnamed.BufferBlitter;
import unnamed.CameraState;
import unnamed.CheatStore;
import unnamed.FigureSet;
import unnamed.Graphics2;
import unnamed.Matrix3;
import unnamed.MathUtil;
import unnamed.ParticleSystem;
import unnamed.Point2D;
import unnamed.Rect;
import unnamed.Renderable;
import unnamed.Renderer;
import unnamed.SingleFigure;
import unnamed.Vec3;

public class RendererMascot extends Renderer {
    /**
     * Per-sprite command parameters for renderPrimitives: the size goes at 0 and 1 and the texture
     * rectangle at 3 to 6; index 2 is never written and stays 0.
     */
    private final int[] spriteParams = new int[8];
    private final int[] positionBuffer = new int[3];
    private final int[] emptyAttributes = new int[3];

    static {
        new Vec3();
        new Vec3();
    }

    private FigureLayout figureLayout;
    private int motionIndex;
    /**
     * Stays -1 until loadTable(1, ...) runs; while it is negative, getEffect attaches no light.
     */
    private int lightDataIndex = -1;

    private Light[] lights;
    /**
     * Unit world-space directions kept apart from the lights, so that syncState can work out each
     * view-space direction from them again.
     */
    private Vector3D[] lightDirections;
    private Effect3D[] effects;
    private int[] effectFlags;

    private Graphics3D graphics3D;
    private AffineTrans scaleTrans;
    private AffineTrans boneTrans;
    private AffineTrans viewTrans;
    private AffineTrans worldTrans;
    private Vector3D cameraPos;
    private Vector3D cameraTarget;
    private Vector3D upVector;

    private Renderable[] models;
    /**
     * Holds a Texture per data entry index; textureSizeCache holds the matching {width, height}
     * array.
     */
    private BufferBlitter textureCache;
    private BufferBlitter textureSizeCache;
    private Matrix3 transform;

    private int originX;
    private int originY;

    public RendererMascot() {
        transform = new Matrix3();
        textureCache = new BufferBlitter(7);
        textureSizeCache = new BufferBlitter(7);
        graphics3D = new Graphics3D();
        boneTrans = new AffineTrans();
        viewTrans = new AffineTrans();
        worldTrans = new AffineTrans();
        scaleTrans = new AffineTrans();
        cameraPos = new Vector3D();
        cameraTarget = new Vector3D();
        upVector = new Vector3D(0, 4096, 0);
        figureLayout = new FigureLayout();
        new Effect3D();
    }

    public final void applyColor(int clearColor) {
        surface.setColor(clearColor);
        surface.fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
    }

    private Texture loadTexture(int entryIndex, boolean useMipmaps) {
        Texture tex;
        // Only on a cache miss, reads the width and height as little-endian 16-bit values at bytes
        // 18-19 and 22-23 of the entry; for example, bytes 18 and 19 of 0x40 and 0x00 give width
        // 64.
        if ((tex = (Texture) textureCache.get(entryIndex)) == null) {
            byte[] data = CheatStore.getBytes(entryIndex);
            int[] size = new int[2];
            size[0] = (data[19] & 0xFF) << 8 | data[18] & 0xFF;
            size[1] = (data[23] & 0xFF) << 8 | data[22] & 0xFF;
            tex = new Texture(data, useMipmaps);
            textureCache.put(entryIndex, tex);
            textureSizeCache.put(entryIndex, size);
        }
        return tex;
    }

    public final void clearLayers() {
        super.clearLayers();

        int count;
        int i;

        // Rows whose column 2 has its low bit set are the rows setLod skipped, so only those
        // lazily loaded models are dropped; they load again on their next draw.
        if (lod >= 0) {
            count = CheatStore.getRowCount(lod);
            i = 0;
            while (i < count) {
                if ((CheatStore.getValue(lod, i, 2) & 1) != 0) {
                    models[i] = null;
                }
                i++;
            }
        }

        // Motion rows with a nonzero column 2 are the rows loadTable(0, ...) left unbuilt; their
        // texture and effect are thrown away, and loadTexture and getEffect rebuild them on
        // demand.
        if (motionIndex >= 0) {
            count = CheatStore.getRowCount(motionIndex);
            i = 0;
            while (i < count) {
                if (CheatStore.getValue(motionIndex, i, 2) != 0) {
                    int slot = CheatStore.getValue(motionIndex, i, 3);
                    textureCache.remove(slot);
                    effects[i] = null;
                }
                i++;
            }
        }
    }

    private void loadModel(int index, int lodIndex) {
        // Any exception leaves models[lodIndex] unassigned, and drawPrimitive then skips that row.
        try {
            // index is the table and lodIndex the row: column 4 names the model data, and column 3
            // names the motion row whose column 3 is the texture entry.
            int dataIndex = CheatStore.getValue(index, lodIndex, 4);
            int textureIndex = CheatStore.getValue(index, lodIndex, 3);
            Texture texture = null;
            int texSlot;
            if ((texSlot = CheatStore.getValue(motionIndex, textureIndex, 3)) >= 0) {
                texture = loadTexture(texSlot, true);
            }

            byte[] modelData = CheatStore.getBytes(dataIndex);
            // A first short of 19778 selects SingleFigure; any other value builds a FigureSet.
            if (CheatStore.readShort(modelData, 0) == 19778) {
                models[lodIndex] = new SingleFigure(modelData, texture);
            } else {
                models[lodIndex] = new FigureSet(modelData, texture);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Effects are built once per index and reused; the light is only looked up after loadTable(1,
     * ...) has loaded the light table.
     */
    private Effect3D getEffect(int index) {
        if (effects[index] == null) {
            int mot = motionIndex;
            int idx = index;
            RendererMascot self = this;

            // Motion row columns: 0 is shading, 1 the light row, 7 semi-transparency, 8 the
            // sphere-map texture entry and 9 the flags.
            int shading = CheatStore.getValue(mot, idx, 0);
            int lightIdx = CheatStore.getValue(mot, idx, 1);
            int sphereMapIdx = CheatStore.getValue(mot, idx, 8);
            int flags = CheatStore.getValue(mot, idx, 9);
            boolean semiTransparent = CheatStore.getValue(mot, idx, 7) != 0;

            Light light = null;
            if (lightIdx >= 0 && self.lightDataIndex >= 0) {
                light = self.lights[lightIdx];
            }

            Texture sphereMap = null;
            if (sphereMapIdx >= 0) {
                sphereMap = self.loadTexture(sphereMapIdx, false);
            }

            self.effects[idx] = new Effect3D(light, shading, semiTransparent, sphereMap);
            self.effectFlags[idx] = flags;
        }

        return effects[index];
    }

    public final CameraState getState() {
        return renderState;
    }

    public final void setViewport(int x, int y, int w, int h) {
        super.setViewport(x, y, w, h);
        updateProjection();
        // The projection centre is the middle of the viewport; a viewport at (0,0) sized 240x320
        // gives (120,160).
        figureLayout.setCenter(viewportX + (w >> 1), viewportY + (h >> 1));
    }

    public final void attachSurface(Graphics2 target, int clearFlags) {
        super.attachSurface(target, clearFlags);
        Graphics2 surface;
        Point2D pos = (surface = target).getOrigin();
        originX = pos.x;
        originY = pos.y;

        // beginFrame and bind here pair with release and endFrame in flushIfAttached, which runs
        // them in reverse order.
        surface.beginFrame();

        Rect clip = surface.getClipRect();
        surface.setClip(clip.left, clip.top, clip.getWidth(), clip.getHeight());

        graphics3D.bind(surface.getGraphics());

        // Either of the two low clear-flag bits triggers flushPending.
        if ((clearFlags & 3) != 0) {
            flushPending();
        }
    }

    protected final void syncState() {
        updateProjection();

        CameraState cam = this.renderState;
        cam.computeView(cam.basePos, cam.frontPos, cam.axes);
        cam.computePlaneDists(cam.basePos, cam.axes, cam.frontNormals, cam.frontDists);

        Vec3 eye = this.renderState.basePos;
        Matrix3 axes = this.renderState.axes;
        cameraPos.set(eye.x, eye.y, eye.z);
        // The camera's z axis, multiplied by 4 through the shift, is passed as the second vector
        // of lookAt.
        cameraTarget.set(axes.zAxis.x << 2, axes.zAxis.y << 2, axes.zAxis.z << 2);

        viewTrans.setIdentity();
        viewTrans.lookAt(cameraPos, cameraTarget, upVector);

        RendererMascot self = this;
        AffineTrans view = viewTrans;
        int lightCount = self.lights.length;
        int i = 0;
        while (i < lightCount) {
            Light light;
            // Only lights with a positive parallel intensity are re-aimed: each world direction is
            // rotated by the upper 3x3 of the view, and >>12 removes one factor of 4096, so m00
            // 4096 and lx 4096 give 4096.
            if ((light = self.lights[i]).getParallelLightIntensity() > 0) {
                Vector3D src;
                int lx = (src = self.lightDirections[i]).x;
                int ly = src.y;
                int lz = src.z;

                Vector3D dst;
                (dst = light.getParallelLightDirection()).x = (lx * view.m00 + ly * view.m01 + lz * view.m02) >> 12;
                dst.y = (lx * view.m10 + ly * view.m11 + lz * view.m12) >> 12;
                dst.z = (lx * view.m20 + ly * view.m21 + lz * view.m22) >> 12;
            }
            i++;
        }
    }

    public final void drawPrimitive(int index, Matrix3 rot, Vec3 pos, Vec3 pivot) {
        if (models[index] == null) {
            loadModel(lod, index);
        }

        // With a pivot, the angles taken from it are combined with rot; without one, rot is copied
        // unchanged.
        if (pivot != null) {
            transform.setFromAngles(pivot.x, pivot.y, pivot.z);
            transform.multiply(rot);
        } else {
            transform.copyFrom(rot);
        }

        Renderable model;
        if ((model = models[index]) != null) {
            Effect3D effect = getEffect(CheatStore.getValue(lod, index, 3));

            FigureLayout layout = figureLayout;
            int[] headData = model.getHeader();
            RendererMascot self = this;

            AffineTrans scaleTrans;

            AffineTrans boneTrans2 = self.boneTrans;
            Vec3 pos2 = pos;
            Matrix3 rot2 = transform;
            boneTrans2.m00 = rot2.xAxis.x << 2;
            boneTrans2.m01 = rot2.yAxis.x << 2;
            boneTrans2.m02 = rot2.zAxis.x << 2;
            boneTrans2.m03 = pos2.x;

            boneTrans2.m10 = rot2.xAxis.y << 2;
            boneTrans2.m11 = rot2.yAxis.y << 2;
            boneTrans2.m12 = rot2.zAxis.y << 2;
            boneTrans2.m13 = pos2.y;

            boneTrans2.m20 = rot2.xAxis.z << 2;
            boneTrans2.m21 = rot2.yAxis.z << 2;
            boneTrans2.m22 = rot2.zAxis.z << 2;
            boneTrans2.m23 = pos2.z;

            AffineTrans parentView = self.viewTrans;
            AffineTrans scaleTrans2 = self.scaleTrans;
            int[] bounds = headData;
            AffineTrans parentTrans = parentView;
            scaleTrans = scaleTrans2;
            int scale;
            // The header gives a uniform scale at index 0 and a translation at indexes 1 to 3.
            scaleTrans2.m00 = (scale = bounds[0]);
            scaleTrans2.m11 = scale;
            scaleTrans2.m22 = scale;
            scaleTrans2.m03 = bounds[1];
            scaleTrans2.m13 = bounds[2];
            scaleTrans2.m23 = bounds[3];

            // View, bone and scale are multiplied in that order into worldTrans, which the layout
            // then uses.
            self.worldTrans.set(parentTrans);
            self.worldTrans.mul(self.boneTrans);
            self.worldTrans.mul(scaleTrans);

            layout.setAffineTrans(self.worldTrans);

            // The camera state is updated and the model gets its update call before render is
            // queued.
            renderState.updateCamera(pos, rot);
            model.update(this);
            model.render(graphics3D, originX, originY, figureLayout, effect);
        }
    }

    public final void flush() {
        graphics3D.flush();
    }

    public final void setParticles(ParticleSystem particles) {
        int[] table = particles.getTable();
        palette = table;
        particles.rewind();

        int[] verts;
        int prevIndex = -1;
        Texture texture = null;
        Effect3D drawEffect = null;
        int effectMode = 0;
        int texW = 0;
        int texH = 0;

        figureLayout.setAffineTrans(viewTrans);

        while ((verts = particles.next()) != null) {
            int index = verts[0];
            int stamp;
            // Texture, size and effect are looked up again only when column 5 of the particle's
            // table entry differs from the previous particle's, so runs sharing one motion row
            // reuse them.
            if ((stamp = table[index * 6 + 5]) != prevIndex) {
                int texIndex = CheatStore.getValue(motionIndex, stamp, 3);
                effectMode = CheatStore.getValue(motionIndex, stamp, 9);
                texture = loadTexture(texIndex, true);

                int[] cached = (int[]) textureSizeCache.get(texIndex);
                texW = cached[0];
                texH = cached[1];
                drawEffect = getEffect(stamp);
                prevIndex = stamp;
            }
            int halfSize = verts[1];
            int x = verts[2];
            int y = verts[3];
            int z = verts[4];

            RendererMascot self = this;
            int s;
            int[] vtx;
            int base = (index *= 6);
            int spriteSize = halfSize << 1;
            // Entries 1 and 2 are scaled by texture width and height into a start corner, and
            // entries 3 and 4 into an extent added before the >>10; with texW 64, entry 1 at 512
            // and entry 3 at 256, the start is 32768>>10 = 32 and the end is (16384+32768)>>10 =
            // 48.
            int p3 = (vtx = self.palette)[base + 1] * (s = texW);
            int p4 = vtx[base + 2] * texH;
            int p5 = vtx[base + 3] * s;
            int p6 = vtx[base + 4] * texH;

            int p7 = p5 + p3;
            int p8 = p6 + p4;

            p3 >>= 10;
            p4 >>= 10;
            p7 >>= 10;
            p8 >>= 10;

            vtx = self.spriteParams;
            vtx[0] = spriteSize;
            vtx[1] = spriteSize;
            vtx[3] = p3;
            vtx[4] = p4;
            vtx[5] = p7;
            vtx[6] = p8;
            vtx[7] = 0;

            vtx = self.positionBuffer;
            vtx[0] = x;
            vtx[1] = y;
            vtx[2] = z;

            int[] dummy = self.emptyAttributes;
            Graphics3D g3d = self.graphics3D;
            int flags = 0x5001000 | effectMode;
            // positionBuffer is passed as the vertex array, and emptyAttributes fills both of the
            // remaining array slots.
            g3d.renderPrimitives(texture, self.originX, self.originY, self.figureLayout, drawEffect, flags, 1, vtx, dummy,
                    self.spriteParams, dummy);
        }
    }

    public final void flushIfAttached(int frameHint) {
        // Queued 3D work is flushed before Graphics3D releases the Graphics and the surface ends
        // its frame; surface then stays null until the next attachSurface.
        super.flushIfAttached(frameHint);
        Graphics2 surface = this.surface;
        RendererMascot self = this;
        graphics3D.flush();
        self.graphics3D.release(surface.getGraphics());
        surface.endFrame();
        self.surface = null;
    }

    public final void setLod(int lodIndex) {
        this.lod = lodIndex;
        super.setLod(lodIndex);

        int count = CheatStore.getRowCount(lodIndex);
        models = new Renderable[count];

        int i = 0;
        while (i < count) {
            int flags;
            // Only rows whose column 2 has its low bit clear load now; the rest wait for
            // drawPrimitive.
            if (((flags = CheatStore.getValue(this.lod, i, 2)) & 1) == 0) {
                loadModel(this.lod, i);
            }
            i++;
        }
    }

    private void updateProjection() {
        // When clipLimit is over 32767, setScale is called with 32767 in its place.
        if (clipLimit > 32767) {
            setScale(scaleX, 32767);
        }

        CameraState cam = this.renderState;
        int scale = cam.projectionScale;
        int aspect;
        int fovY;

        // Aspect is width over height scaled by 1024: portrait 240x320 gives 768 and fovY =
        // (scale<<10)/768, while landscape 320x240 gives 1365 and fovY = scale*1365>>10;
        // viewportHeight must be nonzero.
        if ((aspect = (viewportWidth << 10) / viewportHeight) < 1024) {
            fovY = (scale << 10) / aspect;
        } else {
            fovY = (scale * aspect) >> 10;
        }

        // MathUtil.atan2 of fovY against 1024, multiplied by 4, is the angle passed to
        // setPerspective together with scaleX and clipLimit.
        int fov = MathUtil.atan2(fovY, 1024) << 2;
        figureLayout.setPerspective(scaleX, clipLimit, fov);
    }

    public final void detachSurface() {
    }

    /**
     * kind 1 loads the light table tableId, 0 loads the motion table.
     */
    public final void loadTable(int kind, int tableId) {
        if (kind == 1) {
            int lightIndex = tableId;
            RendererMascot self = this;
            // lightDataIndex is set first, so getEffect can attach lights from here on.
            lightDataIndex = lightIndex;

            CheatStore.load(lightIndex);
            int count = CheatStore.getRowCount(lightIndex);
            self.lights = new Light[count];
            self.lightDirections = new Vector3D[count];

            int i = 0;
            while (i < count) {
                // Columns 0 to 4 hold the ambient level, the parallel intensity and direction x, y
                // and z, each multiplied by 4.
                int ambient = CheatStore.getValue(lightIndex, i, 0) << 2;
                int intensity = CheatStore.getValue(lightIndex, i, 1) << 2;
                int dx = CheatStore.getValue(lightIndex, i, 2) << 2;
                int dy = CheatStore.getValue(lightIndex, i, 3) << 2;
                int dz = CheatStore.getValue(lightIndex, i, 4) << 2;

                Light light;
                (light = new Light()).setAmbientIntensity(ambient);
                light.setParallelLightIntensity(intensity);

                Vector3D dir;
                (dir = new Vector3D(dx, dy, dz)).unit();
                // The light gets a new Vector3D, while the normalised original stays in
                // lightDirections for syncState.
                light.setParallelLightDirection(new Vector3D(dir));

                self.lightDirections[i] = dir;
                self.lights[i] = light;
                i++;
            }
        } else if (kind == 0) {
            CheatStore.load(tableId);
            motionIndex = tableId;

            int count = CheatStore.getRowCount(motionIndex);
            effects = new Effect3D[count];
            effectFlags = new int[count];

            int i = 0;
            while (i < count) {
                // Rows whose column 2 is zero are built now; the others are built lazily and
                // thrown away by clearLayers.
                if (CheatStore.getValue(motionIndex, i, 2) == 0) {
                    effects[i] = getEffect(i);
                }
                i++;
            }
        }
    }

    public final void setLightColor(int lightTable, int row, int color) {
        // Acts only when the light table is entry 195; it writes column 1 of row 0 in table 195
        // and sets light 0.
        if (lightDataIndex == 195) {
            int r;
            int g;
            int b;
            // Brightness is the RGB average times 4: 0x3060C0 gives (48+96+192)/3 = 112, which is
            // stored as 448, and light 0 gets 1792.
            int brightness = (((r = (color >> 16) & 0xFF) + (g = (color >> 8) & 0xFF) + (b = color & 0xFF)) / 3) << 2;

            CheatStore.setValue(195, 0, 1, brightness);
            lights[0].setParallelLightIntensity(brightness << 2);
        }
    }
}
