package unnamed;

/**
 * A run as Game3d shows it: the vehicle body (primaryModel) and the rider (secondaryModel, table
 * 310 row from column 2 of table 271, thrown free when the run fails), drawn as two renderer
 * layer slots with the models of table 269 column 2 and table 271 column 1.
 */
public final class Unit extends Engine {
    public Element primaryModel;
    public Element secondaryModel;
    public Vec3 pos = new Vec3();
    public int renderDepth;
    private RenderApi renderer;
    /**
     * Stays -1 until placeOn creates the renderer layer; render does nothing until then.
     */
    private int layer = -1;
    /**
     * Negative means placeOn takes the models from tables 269 and 271.
     */
    private int vehicleModel = -1;
    private int riderModel = -1;
    private int depth;
    private int effect;
    private int effectTicks;
    private boolean loose;

    public Unit() {
    }

    /** A run played by the keys (mode 0) with the given vehicle and rider. */
    public Unit(int index, RenderApi renderer, int mode, int vehicle, int rider) {
        unitIndex = index;
        this.renderer = renderer;
        setup(vehicle, rider, mode == 0);
    }

    /** A run played back from replay bytes. */
    public void load(byte[] bytes, int index, RenderApi renderer, int mode) {
        unitIndex = index;
        this.renderer = renderer;
        // Replay header: the vehicle is read at byte offset 4, the rider at 8.
        setup(CheatStore.getInt(bytes, 4), CheatStore.getInt(bytes, 8), false);
        setPlayback(bytes);
    }

    public void setModels(int vehicleModel, int riderModel) {
        this.vehicleModel = vehicleModel;
        this.riderModel = riderModel;
    }

    /** Stands the unit at x on the terrain. */
    public void placeOn(int x, Terrain t) {
        placeBody(x, t);
        // primaryModel is the same object as body, not a copy.
        primaryModel = body;
        secondaryModel = new Element(310, CheatStore.getValue(271, rider, 2), 0, 0);
        // Rider data slot 0 holds the unit index and slot 5 starts at 1024.
        secondaryModel.getData()[0] = unitIndex;
        secondaryModel.getData()[5] = 1024;
        // Seated before pos is set, so the rider starts on the body.
        seatRider();
        loose = false;
        pos.set(body.getX(0), body.getY(0), depth);
        if (vehicleModel < 0) {
            setModels(CheatStore.getValue(269, vehicle, 2), CheatStore.getValue(271, rider, 1));
        }
        // The layer is created once. The models go to the renderer only here, so a later setModels
        // does not reach an existing layer.
        if (layer < 0 && renderer != null) {
            layer = renderer.createLayer(2, 0, 0);
            renderer.setVertexValue(layer, 0, vehicleModel);
            renderer.setVertexValue(layer, 1, riderModel);
        }
    }

    public void finishLoad() {
        pos.set(body.getX(0), body.getY(0), depth);
    }

    /** Keeps the rider on the seat (point 4) and head (last point) of the body. */
    private void seatRider() {
        Element r = secondaryModel;
        int head = body.getCount() - 1;
        r.place(0, body.getX(4), body.getY(4), body.getVelocityX(4), body.getVelocityY(4));
        r.place(1, body.getX(head), body.getY(head), body.getVelocityX(head), body.getVelocityY(head));
    }

    public int step(int gridStep) {
        int r = super.step(gridStep);
        // Latches on the first step in state 4; only placeOn clears loose again.
        if (!loose && getState() == 4) {
            loose = true;
            secondaryModel.setState(1);
        }
        if (loose) {
            // Once thrown, the rider element moves on its own instead of following the body.
            secondaryModel.update();
        } else if (body != null) {
            seatRider();
        }
        pos.set(body.getX(0), body.getY(0), depth);
        if (effectTicks > 0) {
            effectTicks--;
        }
        return r;
    }

    public void setDepth(int z) {
        depth = z;
        // Renderer units are world units >> 5; a depth of 320 gives 10.
        renderDepth = z >> 5;
    }

    public void startEffect(int id) {
        effect = id;
        // Lasts 20 steps; step counts it down.
        effectTicks = 20;
    }

    /** Thrown off: the run failed. */
    public boolean isThrown() {
        return loose;
    }

    public boolean hasShadow() {
        return visible && isFloating();
    }

    /** Body center, renderer units. */
    public void getPosition(Vec3 out) {
        body.getCenter(out);
        out.z = depth >> 5;
    }

    /** Body point i, world units. */
    public void getJoint(int i, Vec3 out) {
        body.getPoint(i, out);
        out.z = depth;
    }

    /** The ground under the body's middle point, world units. */
    public void getBasePosition(Vec3 out) {
        // The middle point is index count >> 1; its x is dropped onto the terrain height.
        body.getPoint(body.getCount() >> 1, out);
        out.y = terrain.heightAt(out.x);
        out.z = depth;
    }

    /** Rotation from the rear to the front wheel. */
    public void getOrientation(Matrix3 out) {
        int dx = body.getX(1) - body.getX(0);
        int dy = body.getY(1) - body.getY(0);
        // At least 1, so coinciding wheels do not divide by zero.
        int len = Math.max(1, MathUtil.sqrt(dx * dx + dy * dy));
        out.setRotationZ((dx << 10) / len, (dy << 10) / len);
    }

    /** Exhaust at the rear wheel while boosting, world units. */
    public boolean getSpritePosition(Vec3 out) {
        if (!isBoosting()) {
            return false;
        }
        body.getPoint(0, out);
        out.z = depth;
        return true;
    }

    /** Length of the wheel base, world units. */
    public boolean getSpriteSize(Vec3 out) {
        out.set(body.getX(1) - body.getX(0), body.getY(1) - body.getY(0), 0);
        return true;
    }

    /** Row of camera table 21: 0 ground, 1 air, 2 trick, 3 failed, 4 done, 5 boost. */
    public int getCameraMode(int kind) {
        // Failed (state 4) maps to row 3 and state 3 to row 4, ahead of the trick, air and boost
        // checks.
        int s = getState();
        if (s == 4) {
            return 3;
        }
        if (s == 3) {
            return 4;
        }
        if (trickTicks > 0 && isCharged()) {
            return 2;
        }
        if (isFloating()) {
            return 1;
        }
        return isBoosting() ? 5 : 0;
    }

    public void render(RenderApi r) {
        if (layer < 0) {
            return;
        }
        r.setLayerVisible(layer, visible);
        if (!visible) {
            return;
        }
        // Released at the end in reverse order, as the stack pools require.
        Matrix3 m = Matrix3.obtain();
        Vec3 v = Vec3.obtain();
        getOrientation(m);
        body.getPoint(0, v);
        v.z = depth;
        // z is set before the shift, so depth is scaled to renderer units along with x and y.
        v.shiftRight(5);
        r.applyVertexData(layer, 0, m, v);
        // The rider uses the body's orientation matrix m.
        secondaryModel.getPoint(0, v);
        v.z = depth;
        v.shiftRight(5);
        r.applyVertexData(layer, 1, m, v);
        Vec3.release();
        Matrix3.release();
    }
}
