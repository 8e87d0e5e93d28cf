/*
 * Simulates a deformable model whose vertices live in one flat int array in 10-bit fixed point,
 * where 1024 stands for 1.0. init reads configuration columns and optional constraint tables from
 * CheatStore through get, then sets each vertex's current and previous positions to the same
 * values. Each update of an active model takes one of two paths. With a frame selected, it
 * interpolates bone rotations from keyframes into a double-buffered quaternion array and poses
 * joint vertices from them. With no frame, it advances each weighted vertex by its last motion,
 * applies drift, and runs the spring, orientation, weight, hinge and limit passes get(7) times.
 * Both paths then re-apply attachments around a rebuild of the root axes and refresh center and
 * bounds. Readers such as getInterpolatedVertex and computeAxes blend previous and current state
 * by the static globalLerp, which every instance shares along with listener.
 */
package unnamed;

public class AnimatedModel {

    /**
     * Shared by every instance: update passes it the vertex and group arrays after each constraint
     * iteration, and updateActivity calls tick on expiry or deactivation.
     */
    static ActorListener listener;

    /**
     * update multiplies drift by this value twice, each time followed by a shift of 10, so 1024
     * leaves drift unchanged.
     */
    private static int unitScale = 1024;
    /**
     * Blend amount from 0 to 1024 between previous and current state, read by
     * getInterpolatedVertex, getInterpolatedCenter and computeAxes; 1024 returns the current state
     * as it is.
     */
    private static int globalLerp = 1024;

    private boolean pending;
    /**
     * Root frame rebuilt from joint 0's vertices by resetRootAxes; mode-1 attachments, orientation
     * constraints and limits read it.
     */
    private Matrix3 axes;
    private Matrix3 savedAxes;
    private int vertexCount;
    // 7 ints per vertex: current x, y, z, previous x, y, z and weight
    private int[] vertices;
    /**
     * Three ints per vertex, added to that vertex's step in the simulation path and zeroed as soon
     * as they are read.
     */
    private int[] vertexDeltas;
    /**
     * Column 3 of the vertex table; only listener.transform receives it.
     */
    private int[] vertexGroups;
    private Vec3 center;
    private Vec3 prevCenter;
    private Vec3 boundMin;
    private Vec3 boundMax;
    /**
     * Largest squared distance from center over all vertices, already shifted right by 10;
     * getRadius shifts it by another 10.
     */
    private int radiusSq;
    private int dataIndex;
    private int sourceId;
    /**
     * update returns immediately while this is false, and setActive cannot set it once expired is
     * true.
     */
    boolean active;
    /**
     * Becomes true when delayFrames is negative during updateActivity, and nothing here resets it.
     */
    private boolean expired;
    private boolean trackable;
    /**
     * Raised on each simulation step in which the center moved less than minMotion, lowered toward
     * 0 on larger moves; passing maxNear deactivates the model.
     */
    private int nearCount;
    protected boolean updated;
    /**
     * Counts down once per simulation step while positive; a negative value expires the model.
     */
    private int delayFrames;
    /**
     * Set to -1 at the end of each update; applyHinges does nothing while it is 0 or more.
     */
    private int cacheFrame = -1;
    boolean visible = true;
    private int[] scratch;
    /**
     * Share out of 1024 of the displacement from the previous position that constrainVertex
     * removes.
     */
    private int stiffness;
    /**
     * Center movement below this counts as still; zero or less turns off the activity tracking in
     * updateActivity.
     */
    private int minMotion;
    private int maxNear;
    /**
     * Vertex that the animation path pins to pivotOffset and around which mode-1 attachments are
     * rotated.
     */
    private int rootIndex;
    /**
     * Amount subtracted from each weighted vertex's y step in the simulation path, after scaling
     * by unitScale.
     */
    private int drift;
    private int springCount;
    /**
     * Four ints per row: vertex a, vertex b, rest value compared with the squared length, and a
     * scale out of 1024.
     */
    private int[] springs;
    private int attachCount;
    /**
     * Five ints per row: target vertex, pass number, then either two source vertices and a blend,
     * or a fixed local offset.
     */
    private int[] attachments;
    private int orientCount;
    /**
     * Four ints per row: anchor vertex, index of an axis of axes, minimum distance, and a bitmask
     * of the vertices tested.
     */
    private int[] orientConstraints;
    private int weightCount;
    /**
     * Six ints per row: plane normal x, y, z, plane offset, pull factor out of 1024, and a bitmask
     * of vertices.
     */
    private int[] weightData;
    private int jointCount;
    /**
     * Ten ints per row: vertices a and b, a separation axis, a centering direction, and minimum
     * and maximum separation.
     */
    private int[] jointData;
    // 11 ints per joint
    int[] jointLinks;
    /**
     * Row of the animation table being played, or -1 to select the simulation path in update.
     */
    private int frame;
    private int animIndex;
    /**
     * Advanced by one at the end of each animated update; setSpeed can set it directly and
     * finishFrame compares it against frameLength.
     */
    private int frameTime;
    /**
     * pivotOffset and pivotAxes are allocated by the first setFrame, so setPivot needs setFrame to
     * have run once.
     */
    private Vec3 pivotOffset;
    private Matrix3 pivotAxes;
    /**
     * Four ints per joint (w, x, y, z); update swaps the pair each animated step so B receives the
     * new rotations and A keeps the previous step's, which computeAxes blends.
     */
    private int[] frameBufA;
    private int[] frameBufB;
    /**
     * Multiplier given to sum.scaleBy for the root translation key.
     */
    private int rootScale = 1024;
    /**
     * Bit per vertex posed by the current animation step, cleared at the start of update;
     * applyAttachments skips targets whose bit is set. Java uses only the low five bits of an int
     * shift count, so vertex 32 maps to bit 0.
     */
    private int dirtyMask;
    private int hingeCount;
    private int[] hingeData;
    /**
     * Per hinge: the limit table's data, its row count and its row width, filled from column 3 of
     * each hinge row.
     */
    private int[][] hingeLimits;
    private int[] hingeCounts;
    private int[] hingeStride;
    private int[] tmpVerts;
    /**
     * Scratch quaternion overwritten by update and computeAxes; it holds nothing between calls.
     */
    private Quaternion tmpRotation = new Quaternion();
    private Vec3 scratchA = new Vec3();
    private Vec3 scratchB = new Vec3();

    /**
     * Builds the model from row index of table resId; extra is not read.
     */
    public AnimatedModel(int resId, int index, int extra) {
        init(resId, index, extra);
    }

    private void init(int resId, int index, int extra) {
        // Models start trackable and inactive, so nothing moves until setActive(true).
        trackable = true;
        dataIndex = resId;
        sourceId = index;

        tmpVerts = new int[3];

        get(10);
        stiffness = get(6);
        minMotion = get(8);
        maxNear = get(9);
        rootIndex = get(1);
        drift = get(5);
        get(7);

        // A negative table reference means the constraint is absent; its count then stays 0 and
        // update skips that pass.
        int springRef = get(2);
        if (springRef >= 0) {
            springCount = CheatStore.getRowCount(springRef);
            springs = CheatStore.getData(springRef);
        }
        int attachRef = get(12);
        if (attachRef >= 0) {
            attachCount = CheatStore.getRowCount(attachRef);
            attachments = CheatStore.getData(attachRef);
        }
        int orientRef = get(14);
        if (orientRef >= 0) {
            orientCount = CheatStore.getRowCount(orientRef);
            orientConstraints = CheatStore.getData(orientRef);
        }
        int weightRef = get(15);
        if (weightRef >= 0) {
            weightCount = CheatStore.getRowCount(weightRef);
            weightData = CheatStore.getData(weightRef);
        }
        int hingeRef = get(16);
        if (hingeRef >= 0) {
            hingeCount = CheatStore.getRowCount(hingeRef);
            hingeData = CheatStore.getData(hingeRef);
            hingeLimits = new int[hingeCount][];
            hingeCounts = new int[hingeCount];
            hingeStride = new int[hingeCount];
            for (int i = 0; i < hingeCount; i++) {
                int limitId = CheatStore.getValue(hingeRef, i, 3);
                hingeLimits[i] = CheatStore.getData(limitId);
                hingeCounts[i] = CheatStore.getRowCount(limitId);
                hingeStride[i] = CheatStore.getWidth(limitId);
            }
        }
        int jointRef = get(13);
        if (jointRef >= 0) {
            jointCount = CheatStore.getRowCount(jointRef);
            jointData = CheatStore.getData(jointRef);
        }
        // -1 selects the simulation path until setFrame is called.
        frame = -1;
        animIndex = get(17);
        jointLinks = CheatStore.getData(get(3));
        center = new Vec3();
        prevCenter = new Vec3();
        boundMin = new Vec3();
        boundMax = new Vec3();
        axes = new Matrix3();
        savedAxes = new Matrix3();
        int vertRef = get(0);
        vertexCount = CheatStore.getRowCount(vertRef);
        // Seven ints per vertex; column 4 of the vertex table supplies the weight, where 0 pins
        // the vertex during integration.
        vertices = new int[vertexCount * 7];
        vertexDeltas = new int[vertexCount * 3];
        vertexGroups = new int[vertexCount];
        int vi = 0;
        for (int i = 0; i < vertexCount; i++) {
            int vx = CheatStore.getValue(vertRef, i, 0);
            int vy = CheatStore.getValue(vertRef, i, 1);
            int vz = CheatStore.getValue(vertRef, i, 2);
            int vw = CheatStore.getValue(vertRef, i, 4);
            int group = CheatStore.getValue(vertRef, i, 3);
            vertices[vi + 0] = vx;
            vertices[vi + 1] = vy;
            vertices[vi + 2] = vz;
            // Previous positions start equal to current ones, so the first simulation step adds no
            // velocity.
            vertices[vi + 3] = vx;
            vertices[vi + 4] = vy;
            vertices[vi + 5] = vz;
            vertices[vi + 6] = vw;
            vertexGroups[i] = group;
            vi += 7;
        }
        // Pass 0 attachments copy or blend from other vertices before the root axes are rebuilt
        // from vertices, and pass 1 attachments need those axes, so this order matters.
        applyAttachments(0);
        resetRootAxes();
        applyAttachments(1);
        // savedAxes and prevCenter start equal to current state so the first interpolated read
        // does not jump.
        savedAxes.copyFrom(axes);
        recalcCenter(true);
        prevCenter.copyFrom(center);
        active = false;
        nearCount = 0;
        delayFrames = 0;
    }

    public final void update() {
        if (!active) {
            return;
        }
        // dirtyMask is cleared before posing so only vertices set in this step block attachments.
        updated = true;
        dirtyMask = 0;
        if (hasFrame()) {
            int frameRef = frame;
            // After the swap frameBufA holds last step's rotations and writes go into frameBufB
            // through bufCur.
            int[] tmp = frameBufA;
            frameBufA = frameBufB;
            frameBufB = tmp;
            int[] bufCur = tmp;
            int[] v = vertices;
            int count = vertexCount;
            int vi = 0;
            // Current positions become previous ones so interpolated reads blend from the last
            // step's pose.
            for (int i = 0; i < count; i++) {
                v[vi + 3] = v[vi + 0];
                v[vi + 4] = v[vi + 1];
                v[vi + 5] = v[vi + 2];
                vi += 7;
            }
            int ri = rootIndex;
            // The root vertex is pinned to the pivot set by setPivot.
            v[ri * 7 + 0] = pivotOffset.x;
            v[ri * 7 + 1] = pivotOffset.y;
            v[ri * 7 + 2] = pivotOffset.z;
            prevCenter.copyFrom(center);
            // Slot 0 holds the root rotation from pivotAxes, which joints with parent joint 0
            // compose with.
            tmpRotation.setFrom(pivotAxes);
            bufCur[0] = tmpRotation.w;
            bufCur[1] = tmpRotation.x;
            bufCur[2] = tmpRotation.y;
            bufCur[3] = tmpRotation.z;
            int[] J = jointLinks;
            // Five vectors and one quaternion are taken from the pools here and the same counts
            // are released after the loop; the counts must stay matched.
            Quaternion q = Quaternion.obtain();
            Vec3 parentPos = Vec3.obtain();
            Vec3 childPos = Vec3.obtain();
            Vec3 rootOffset = Vec3.obtain();
            Vec3 nextKey = Vec3.obtain();
            Vec3 sum = Vec3.obtain();
            sum.copyFrom(Vec3.ZERO);
            // Animation row columns: 0 key count, 1 loop mode, 3 span in steps, 4 the key table;
            // column 2 is the repeat count used by frameLength.
            int animRef = CheatStore.getValue(animIndex, frameRef, 4);
            short[] anim = CheatStore.shorts(animRef);
            int animCount = CheatStore.getRowCount(animRef);
            int keyCount = CheatStore.getValue(animIndex, frameRef, 0);
            int linkCount = animCount / keyCount;
            int animSpan = CheatStore.getValue(animIndex, frameRef, 3);
            // stepIndex counts keyframes in units of 1/1024. Example: frameTime 5, span 20,
            // keyCount 4 gives (5120 / 20) * 4 = 1024, so segment 1 with t 0.
            int stepIndex = (frameTime << 10) / animSpan;
            stepIndex *= keyCount;
            int totalSteps = keyCount << 10;
            // Past the end, mode 0 wraps and mode 1 bounces back. Example for mode 1: totalSteps
            // 4096 and stepIndex 5000 give cycle 1, so 4096 - 904 = 3192; other modes fall through
            // to the clamp below.
            if (stepIndex > totalSteps) {
                int mode = CheatStore.getValue(animIndex, frameRef, 1);
                if (mode == 0) {
                    stepIndex %= totalSteps;
                } else if (mode == 1) {
                    int cycle = stepIndex / totalSteps;
                    if ((cycle & 1) == 0) {
                        stepIndex %= totalSteps;
                    } else {
                        stepIndex = totalSteps - stepIndex % totalSteps;
                    }
                }
            }
            int segment = stepIndex >> 10;
            int t = stepIndex & 0x3FF;
            int next = segment + 1;
            // Clamping holds the last key. Example: keyCount 4 and stepIndex 3800 give segment 3,
            // next 4, so both become 3 with t 1024.
            if (next >= keyCount) {
                next = keyCount - 1;
                segment = next;
                t = 1024;
            } else if (segment < 0) {
                t = 0;
            }
            int curBase = segment * linkCount;
            int nextBase = next * linkCount;
            int boneCount = 0;
            long sumX = 0L;
            long sumY = 0L;
            long sumZ = 0L;
            for (int i = 0; i < linkCount; i++) {
                // 5 shorts per key: bone, then four values
                int curIdx = (curBase + i) * 5;
                int nextIdx = (nextBase + i) * 5;
                int bone = anim[curIdx + 0];
                // Bone 0 entries carry a root translation, which is accumulated into sum but not
                // counted in boneCount.
                if (bone == 0) {
                    // The root key's position is interpolated toward the next key by t and scaled
                    // by rootScale, then kept in sum for later joints with parent joint 0.
                    int px = anim[curIdx + 2];
                    int py = anim[curIdx + 3];
                    int pz = anim[curIdx + 4];
                    int nx = anim[nextIdx + 2];
                    int ny = anim[nextIdx + 3];
                    int nz = anim[nextIdx + 4];
                    nextKey.set(nx, ny, nz);
                    sum.set(px, py, pz);
                    sum.lerp(nextKey, t);
                    sum.scaleBy(rootScale);
                    sumX += sum.x;
                    sumY += sum.y;
                    sumZ += sum.z;
                } else {
                    // Each other key poses one joint: its rotation is blended between the two
                    // keys, composed with its parent joint's rotation, and applied to a bone of
                    // length hingeX from the parent vertex.
                    int boneIdx = bone * 11;
                    int twist = J[boneIdx + 7];
                    int parent = J[boneIdx + 0];
                    int child = J[boneIdx + 1];
                    int hingeX = J[boneIdx + 6];
                    int aw = anim[curIdx + 1];
                    int ax = anim[curIdx + 2];
                    int ay = anim[curIdx + 3];
                    int az = anim[curIdx + 4];
                    int bw = anim[nextIdx + 1];
                    int bx = anim[nextIdx + 2];
                    int by = anim[nextIdx + 3];
                    int bz = anim[nextIdx + 4];
                    tmpRotation.blend(aw, ax, ay, az, bw, bx, by, bz, t);
                    int parentOff = parent * 7;
                    int childOff = child * 7;
                    parentPos.x = v[parentOff + 0];
                    parentPos.y = v[parentOff + 1];
                    parentPos.z = v[parentOff + 2];
                    childPos.x = v[childOff + 0];
                    childPos.y = v[childOff + 1];
                    childPos.z = v[childOff + 2];
                    int toX = J[boneIdx + 8];
                    int toY = J[boneIdx + 9];
                    int toZ = J[boneIdx + 10];
                    // The parent joint's rotation is read from bufCur, so it holds this step's
                    // value only if that joint's key came earlier in the row; keys must run parent
                    // before child.
                    if (twist >= 0) {
                        int twistBase = twist * 4;
                        q.w = bufCur[twistBase + 0];
                        q.x = bufCur[twistBase + 1];
                        q.y = bufCur[twistBase + 2];
                        q.z = bufCur[twistBase + 3];
                        // A nonzero offset repositions the parent vertex at the parent joint's
                        // anchor vertex plus the rotated offset; the anchor is column 0, else 2,
                        // else 4 of the parent joint's row.
                        if (toX != 0 || toY != 0 || toZ != 0) {
                            parentPos.set(toX, toY, toZ);
                            q.rotate(parentPos);
                            int parentBoneIdx = twist * 11;
                            int parentBone = J[parentBoneIdx + 0];
                            if (parentBone < 0) {
                                parentBone = J[parentBoneIdx + 2];
                            }
                            if (parentBone < 0) {
                                parentBone = J[parentBoneIdx + 4];
                            }
                            int pVert = parentBone * 7;
                            parentPos.x += v[pVert + 0];
                            parentPos.y += v[pVert + 1];
                            parentPos.z += v[pVert + 2];
                            // Joints hanging from the root also add the root translation turned by
                            // pivotAxes, which is zero unless the root key came first.
                            if (twist == 0) {
                                rootOffset.copyFrom(sum);
                                pivotAxes.transform(rootOffset);
                                parentPos.add(rootOffset);
                            }
                        }
                        tmpRotation.multiply(q);
                    }
                    childPos.set(hingeX, 0, 0);
                    tmpRotation.rotate(childPos);
                    childPos.add(parentPos);
                    // Marking both ends keeps applyAttachments from overwriting vertices this step
                    // has posed.
                    dirtyMask |= 1 << parent;
                    dirtyMask |= 1 << child;
                    int boneBase = bone * 4;
                    bufCur[boneBase++] = tmpRotation.w;
                    bufCur[boneBase++] = tmpRotation.x;
                    bufCur[boneBase++] = tmpRotation.y;
                    bufCur[boneBase] = tmpRotation.z;
                    v[parentOff + 0] = parentPos.x;
                    v[parentOff + 1] = parentPos.y;
                    v[parentOff + 2] = parentPos.z;
                    v[childOff + 0] = childPos.x;
                    v[childOff + 1] = childPos.y;
                    v[childOff + 2] = childPos.z;
                    // The center is the sum of child positions plus root translations, divided by
                    // the number of non-root keys only.
                    sumX += childPos.x;
                    sumY += childPos.y;
                    sumZ += childPos.z;
                    boneCount++;
                }
            }
            Vec3.release();
            Vec3.release();
            Vec3.release();
            Vec3.release();
            Vec3.release();
            Quaternion.release();
            // This needs at least one non-root key; with boneCount == 0 the long division throws.
            center.set((int) (sumX / boneCount), (int) (sumY / boneCount), (int) (sumZ / boneCount));
            // Incremented after posing, so finishFrame reports completion on the update after
            // frameTime reaches frameLength.
            frameTime++;
            applyAttachments(0);
            resetRootAxes();
            applyAttachments(1);
            // The center came from the posed joints, so only bounds are refreshed here, unlike
            // recalcCenter in the other path.
            recalcBounds();
        } else {
            // Saved copies let interpolated reads blend from the state before this step.
            savedAxes.copyFrom(axes);
            prevCenter.copyFrom(center);
            int[] v = vertices;
            int[] delta = vertexDeltas;
            int count = vertexCount;
            // Drift is scaled twice by unitScale over 1024. Example: drift 40 with unitScale 512
            // becomes 20, then 10.
            int drift = (this.drift * unitScale) >> 10;
            drift = (drift * unitScale) >> 10;
            int vi = 0;
            int di = 0;
            for (int i = 0; i < count; i++) {
                int weight = v[vi + 6];
                // Weighted vertices move by their last step plus any pending delta; for example
                // current 100 and previous 90 give 110 before drift. Weight 0 vertices only copy
                // current into previous and stay where they are.
                if (weight > 0) {
                    int curX = v[vi + 0];
                    int curY = v[vi + 1];
                    int curZ = v[vi + 2];
                    int prevX = v[vi + 3];
                    int prevY = v[vi + 4];
                    int prevZ = v[vi + 5];
                    int dx = delta[di + 0];
                    delta[di + 0] = 0;
                    int dy = delta[di + 1];
                    delta[di + 1] = 0;
                    int dz = delta[di + 2];
                    delta[di + 2] = 0;
                    dx += curX - prevX;
                    dy += curY - prevY;
                    dz += curZ - prevZ;
                    dy -= drift;
                    v[vi + 3] = curX;
                    v[vi + 4] = curY;
                    v[vi + 5] = curZ;
                    v[vi + 0] += dx;
                    v[vi + 1] += dy;
                    v[vi + 2] += dz;
                } else {
                    v[vi + 3] = v[vi + 0];
                    v[vi + 4] = v[vi + 1];
                    v[vi + 5] = v[vi + 2];
                }
                vi += 7;
                di += 3;
            }
            // Each iteration runs every enabled pass in the same fixed order, so corrections made
            // by later passes are revisited by earlier ones on the next round.
            int iterations = get(7);
            while (--iterations >= 0) {
                if (springCount > 0) {
                    applySprings();
                }
                if (orientCount > 0) {
                    applyOrientConstraints();
                }
                if (weightCount > 0) {
                    applyWeights();
                }
                if (hingeCount > 0) {
                    applyHinges();
                }
                if (jointCount > 0) {
                    applyLimits();
                }
                if (listener != null) {
                    listener.transform(this, vertices, vertexGroups);
                }
            }
            applyAttachments(0);
            resetRootAxes();
            applyAttachments(1);
            // false skips the extra attachment pass that recalcCenter(true) would run, since
            // attachments were just applied.
            recalcCenter(false);
            updateActivity();
        }
        // Resetting cacheFrame lets applyHinges run during the next update.
        pending = false;
        cacheFrame = -1;
    }

    public final int getVertexCount() {
        return vertexCount;
    }

    public static void setGlobalLerp(int v) {
        globalLerp = v;
    }

    /**
     * Re-poses every vertex about the center: current becomes axisA applied to its offset from
     * center plus pivot, previous becomes axisB applied to the same offset plus offset. Both use
     * the offset taken from the old current position, and center itself changes only on a later
     * update or recalcCenter.
     */
    public final void transform(Vec3 pivot, Matrix3 axisA, Vec3 offset, Matrix3 axisB) {
        int cx = center.x;
        int cy = center.y;
        int cz = center.z;
        int px = pivot.x;
        int py = pivot.y;
        int pz = pivot.z;
        int ox = offset.x;
        int oy = offset.y;
        int oz = offset.z;
        int vi = 0;
        int count = vertexCount;
        int[] v = vertices;
        for (int i = 0; i < count; i++) {
            int dx = v[vi + 0] - cx;
            int dy = v[vi + 1] - cy;
            int dz = v[vi + 2] - cz;
            int ax = dx;
            int ay = dy;
            int az = dz;
            axisA.transformPoint(dx, dy, dz, v, vi + 0);
            v[vi + 0] += px;
            v[vi + 1] += py;
            v[vi + 2] += pz;
            axisB.transformPoint(ax, ay, az, v, vi + 3);
            v[vi + 3] += ox;
            v[vi + 4] += oy;
            v[vi + 5] += oz;
            vi += 7;
        }
    }

    /**
     * Averages current positions with long sums, truncating toward zero, so -3 over 2 vertices
     * gives -1; vertexCount must be above 0. true first re-runs both attachment passes.
     */
    private void recalcCenter(boolean resave) {
        if (resave) {
            applyAttachments(0);
            applyAttachments(1);
        }
        long cx = 0;
        long cy = 0;
        long cz = 0;
        int[] v = vertices;
        int count = vertexCount;
        int vi = 0;
        int n = count;
        while (--n >= 0) {
            cx += v[vi + 0];
            cy += v[vi + 1];
            cz += v[vi + 2];
            vi += 7;
        }
        cx /= count;
        cy /= count;
        cz /= count;
        center.x = (int) cx;
        center.y = (int) cy;
        center.z = (int) cz;
        recalcBounds();
    }

    /**
     * Bounds start at the int extremes so the first vertex sets them. Each squared distance is
     * shifted right by 10 in long arithmetic. Example: a vertex 2048 from center on x gives
     * 4194304 >> 10 = 4096, so getRadius later returns 4.
     */
    private void recalcBounds() {
        int[] v = vertices;
        Vec3 min = boundMin;
        Vec3 max = boundMax;
        min.set(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        max.set(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        long cx = center.x;
        long cy = center.y;
        long cz = center.z;
        int count = vertexCount;
        long best = Integer.MIN_VALUE;
        int minX = min.x;
        int minY = min.y;
        int minZ = min.z;
        int maxX = max.x;
        int maxY = max.y;
        int maxZ = max.z;
        int vi = 0;
        int n = count;
        while (--n >= 0) {
            int x = v[vi + 0];
            int y = v[vi + 1];
            int z = v[vi + 2];
            if (x < minX) {
                minX = x;
            }
            if (y < minY) {
                minY = y;
            }
            if (z < minZ) {
                minZ = z;
            }
            if (x > maxX) {
                maxX = x;
            }
            if (y > maxY) {
                maxY = y;
            }
            if (z > maxZ) {
                maxZ = z;
            }
            long dx = x - cx;
            long dy = y - cy;
            long dz = z - cz;
            long d = (dx * dx + dy * dy + dz * dz) >> 10;
            if (d > best) {
                best = d;
            }
            vi += 7;
        }
        min.set(minX, minY, minZ);
        max.set(maxX, maxY, maxZ);
        radiusSq = (int) best;
    }

    /**
     * Once expired, true is ignored; any true request still zeroes nearCount.
     */
    public final void setActive(boolean val) {
        active = val && !expired;
        if (val) {
            nearCount = 0;
        }
    }

    public final void setTrackable(boolean v) {
        trackable = v;
    }

    public final boolean isVisible() {
        return visible;
    }

    private boolean hasFrame() {
        return frame >= 0;
    }

    public final int getFrame() {
        return frame;
    }

    public final void getRootPosition(Vec3 out) {
        getInterpolatedVertex(rootIndex, out);
    }

    public final void getVertex(int vertexIndex, Vec3 out) {
        // Reads current x, y, z only, with no blending.
        out.set(vertices, vertexIndex * 7);
    }

    /**
     * Blends previous toward current by globalLerp. Example: previous 100, current 200, amount 512
     * gives 150.
     */
    public final void getInterpolatedVertex(int vertexIndex, Vec3 out) {
        int amount = globalLerp;
        int offCur = vertexIndex * 7;
        int offPrev = offCur + 3;
        int[] v = vertices;
        int x = v[offPrev++];
        int y = v[offPrev++];
        int z = v[offPrev];
        int curX = v[offCur++];
        int curY = v[offCur++];
        int curZ = v[offCur];
        // The arithmetic shift floors toward negative: difference -3 at amount 512 gives -1536 >>
        // 10 = -2.
        x += ((curX - x) * amount) >> 10;
        y += ((curY - y) * amount) >> 10;
        z += ((curZ - z) * amount) >> 10;
        out.x = x;
        out.y = y;
        out.z = z;
    }

    /**
     * Returns the squared distance in whole units of 1024: a vertex 2048 away gives (2048 / 1024)
     * squared = 4.
     */
    public final int getRadius() {
        int d = radiusSq;
        return d >> 10;
    }

    /**
     * The blended center is shifted right by 5, so 3200 comes out as 100.
     */
    public final void getInterpolatedCenter(Vec3 out) {
        out.lerpBetween(prevCenter, center, globalLerp);
        int s = 5;
        out.shiftRight(s);
    }

    public final int getId() {
        return sourceId;
    }

    public static void setListener(ActorListener l) {
        listener = l;
    }

    /**
     * Removes stiffness/1024 of the motion since the previous position, weighted per axis by dir
     * out of 1024. Example: current 1100, previous 1000, dir.x 1024, stiffness 512 moves x back by
     * 50 to 1050.
     */
    public final void constrainVertex(int index, Vec3 dir) {
        int[] v = vertices;
        int base = index * 7;
        int curX = v[base + 0];
        int curY = v[base + 1];
        int curZ = v[base + 2];
        int restX = v[base + 3];
        int restY = v[base + 4];
        int restZ = v[base + 5];
        int strength = stiffness;
        int dx = (curX - restX) * dir.x;
        dx >>= 10;
        int dy = (curY - restY) * dir.y;
        dy >>= 10;
        int dz = (curZ - restZ) * dir.z;
        dz >>= 10;
        curX -= (dx * strength) >> 10;
        curY -= (dy * strength) >> 10;
        curZ -= (dz * strength) >> 10;
        v[base + 0] = curX;
        v[base + 1] = curY;
        v[base + 2] = curZ;
    }

    /**
     * Jumps frameTime to a fraction of the full playback; speed 512 with frameLength 80 gives 40.
     * A frame must be selected, since frameLength reads its row.
     */
    public final void setSpeed(int speed) {
        speed = MathUtil.clamp(speed, 0, 1024);
        frameTime = (speed * frameLength()) >> 10;
    }

    public final void setPivot(Vec3 position, Matrix3 axisMatrix) {
        pivotOffset.copyFrom(position);
        pivotAxes.copyFrom(axisMatrix);
    }

    public final void useFixedRootScale(int v) {
        rootScale = 1803;
    }

    /**
     * The first call allocates both buffers at four ints per joint, sized from the get(3) table,
     * and fills them through Quaternion.fill; later calls only switch rows and restart time.
     */
    public final void setFrame(int targetFrame) {
        if (pivotOffset == null) {
            pivotOffset = new Vec3();
            pivotAxes = new Matrix3();
            int linkCount = CheatStore.getRowCount(get(3));
            frameBufB = new int[linkCount << 2];
            frameBufA = new int[linkCount << 2];
            Quaternion.fill(frameBufB, 0, linkCount);
            Quaternion.fill(frameBufA, 0, linkCount);
        }
        frame = targetFrame;
        frameTime = 0;
    }

    public final void clearFrame() {
        frame = -1;
        frameTime = 0;
    }

    /**
     * Callers poll this after update: it returns the finished row once and clears it, switching
     * the model back to simulation; otherwise -1.
     */
    public final int finishFrame() {
        if (!hasFrame()) {
            return -1;
        }
        int len = frameLength();
        if (frameTime < len) {
            return -1;
        }
        int f = frame;
        clearFrame();
        return f;
    }

    /**
     * Playback length is span times repeat count, doubled for mode 1. Example: span 20, mode 1,
     * count 3 gives 120.
     */
    private int frameLength() {
        int curFrame = frame;
        int frames = CheatStore.getValue(animIndex, curFrame, 3);
        int mode = CheatStore.getValue(animIndex, curFrame, 1);
        int count = CheatStore.getValue(animIndex, curFrame, 2);
        int totalLen = frames;
        if (mode == 1) {
            totalLen = frames << 1;
        }
        totalLen *= count;
        return totalLen;
    }

    /**
     * Progress from 0 to 1024; 60 of 120 steps gives 512. A frame must be selected.
     */
    public final int getFrameProgress() {
        int total = frameLength();
        return (frameTime << 10) / total;
    }

    /**
     * One round of the same passes, in the same order, that update runs get(7) times, without
     * notifying listener.
     */
    public final void applyConstraints() {
        if (springCount > 0) {
            applySprings();
        }
        if (orientCount > 0) {
            applyOrientConstraints();
        }
        if (weightCount > 0) {
            applyWeights();
        }
        if (hingeCount > 0) {
            applyHinges();
        }
        if (jointCount > 0) {
            applyLimits();
        }
    }

    /**
     * Moves each spring's ends along their difference. Squared length shifted by 10 is compared
     * with the rest value, giving strength from 512 (collapsed) through 0 (at rest) toward -512
     * (stretched).
     */
    private void applySprings() {
        int[] v = vertices;
        int[] springArr = springs;
        int si = 0;
        for (int i = 0; i < springCount; i++) {
            int a = springArr[si + 0];
            int b = springArr[si + 1];
            int lenScale = springArr[si + 3];
            long restLen = springArr[si + 2];
            int ai = a * 7;
            int bi = b * 7;
            int ax = v[ai + 0];
            int ay = v[ai + 1];
            int az = v[ai + 2];
            int invA = v[ai + 6];
            int bx = v[bi + 0];
            int by = v[bi + 1];
            int bz = v[bi + 2];
            int invB = v[bi + 6];
            long dx = bx - ax;
            long dy = by - ay;
            long dz = bz - az;
            // zero when the squared length matches the rest value
            int strength = (int) ((restLen << 10) / ((dx * dx + dy * dy + dz * dz >> 10) + restLen)) - 512;
            if (lenScale != 1024) {
                strength = strength * lenScale >> 10;
            }
            // With unequal weights strength is split in proportion: weights 0 and 2 with strength
            // -256 give share -128, so only b moves, by dx times 256/1024. Equal weights skip the
            // division and move both ends by the full strength.
            if (invA != invB) {
                int share = strength / (invA + invB);
                long sx = dx * share >> 10;
                long sy = dy * share >> 10;
                long sz = dz * share >> 10;
                ax = (int) (ax - sx * invA);
                ay = (int) (ay - sy * invA);
                az = (int) (az - sz * invA);
                bx = (int) (bx + sx * invB);
                by = (int) (by + sy * invB);
                bz = (int) (bz + sz * invB);
            } else {
                long sx = dx * strength >> 10;
                long sy = dy * strength >> 10;
                long sz = dz * strength >> 10;
                ax = (int) (ax - sx);
                ay = (int) (ay - sy);
                az = (int) (az - sz);
                bx = (int) (bx + sx);
                by = (int) (by + sy);
                bz = (int) (bz + sz);
            }
            v[ai + 0] = ax;
            v[ai + 1] = ay;
            v[ai + 2] = az;
            v[bi + 0] = bx;
            v[bi + 1] = by;
            v[bi + 2] = bz;
            si += 4;
        }
    }

    /**
     * Rebuilds axes first so the normal reflects current vertices. Every vertex in the mask whose
     * distance from the anchor along the normal falls short of minDist is pushed apart from it,
     * split by weight.
     */
    private void applyOrientConstraints() {
        resetRootAxes();
        Matrix3 m = axes;
        int[] v = vertices;
        int count = vertexCount;
        int[] data = orientConstraints;
        int di = 0;
        for (int c = 0; c < orientCount; c++) {
            Vec3 normal = m.axis(data[di + 1]);
            int anchor = data[di + 0];
            long minDist = data[di + 2];
            int mask = data[di + 3];
            int ai = anchor * 7;
            int px = v[ai + 0];
            int py = v[ai + 1];
            int pz = v[ai + 2];
            int weightA = v[ai + 6];
            for (int i = 0; i < count; i++) {
                if ((1 << i & mask) != 0) {
                    int vi = i * 7;
                    int x = v[vi + 0];
                    int y = v[vi + 1];
                    int z = v[vi + 2];
                    int weight = v[vi + 6];
                    // Example: minDist 100, distance 40, weights 1 and 1, unit normal: share 30,
                    // the anchor moves 30 along the normal and the vertex 30 against it, restoring
                    // 100.
                    long dist = (long) (px - x) * normal.x + (long) (py - y) * normal.y + (long) (pz - z) * normal.z >> 10;
                    if (dist < minDist) {
                        int share = (int) ((minDist - dist) / (weightA + weight));
                        int sx = normal.x * share >> 10;
                        int sy = normal.y * share >> 10;
                        int sz = normal.z * share >> 10;
                        px += sx * weightA;
                        py += sy * weightA;
                        pz += sz * weightA;
                        v[vi + 0] = x - sx * weight;
                        v[vi + 1] = y - sy * weight;
                        v[vi + 2] = z - sz * weight;
                    }
                }
            }
            // The anchor is moved in locals across all masked vertices and stored once after them.
            v[ai + 0] = px;
            v[ai + 1] = py;
            v[ai + 2] = pz;
            di += 4;
        }
    }

    /**
     * Pulls each masked vertex along the plane normal toward the plane, regardless of vertex
     * weight. Example: normal (0, 1024, 0), offset 500, y 300, factor 512 gives push 100, so y
     * becomes 400.
     */
    private void applyWeights() {
        int count = vertexCount;
        int[] data = weightData;
        int[] v = vertices;
        int di = 0;
        for (int w = 0; w < weightCount; w++) {
            int nx = data[di + 0];
            int ny = data[di + 1];
            int nz = data[di + 2];
            int offset = data[di + 3];
            int factor = data[di + 4];
            int mask = data[di + 5];
            for (int i = 0; i < count; i++) {
                if ((mask & 1 << i) != 0) {
                    int vi = i * 7;
                    int x = v[vi + 0];
                    int y = v[vi + 1];
                    int z = v[vi + 2];
                    int push = (offset - (int) ((long) x * nx + (long) y * ny + (long) z * nz >> 10)) * factor >> 10;
                    v[vi + 0] = x + (nx * push >> 10);
                    v[vi + 1] = y + (ny * push >> 10);
                    v[vi + 2] = z + (nz * push >> 10);
                }
            }
            di += 6;
        }
    }

    /**
     * For each hinge row, builds a frame from its joint's current vertices and rotates each limit
     * direction into it. When b minus a points against that direction, the pair is moved back onto
     * the boundary, split by weights.
     */
    private void applyHinges() {
        if (cacheFrame >= 0) {
            return;
        }
        int[] dir = tmpVerts;
        int[] data = hingeData;
        int[] limits = hingeCounts;
        Matrix3 frameAxes = Matrix3.obtain();
        int[] v = vertices;
        int di = 0;
        for (int h = 0; h < hingeCount; h++) {
            int joint = data[di + 0];
            computeAxesFromVerts(vertices, 0, joint, frameAxes);
            int a = data[di + 1];
            int b = data[di + 2];
            int ai = a * 7;
            int bi = b * 7;
            int weightA = v[ai + 6];
            int weightB = v[bi + 6];
            int[] limitRow = hingeLimits[h];
            int limitCount = limits[h];
            int stride = hingeStride[h];
            int li = 0;
            for (int i = 0; i < limitCount; i++) {
                // Positions are reread for each limit so corrections from earlier limits of the
                // same hinge are seen.
                int ax = v[ai + 0];
                int ay = v[ai + 1];
                int az = v[ai + 2];
                int bx = v[bi + 0];
                int by = v[bi + 1];
                int bz = v[bi + 2];
                int dx = bx - ax;
                int dy = by - ay;
                int dz = bz - az;
                dir[0] = limitRow[li];
                dir[1] = limitRow[li + 1];
                dir[2] = limitRow[li + 2];
                frameAxes.transformInPlace(tmpVerts, 0);
                int nx = dir[0];
                int ny = dir[1];
                int nz = dir[2];
                int dot = (int) ((long) nx * dx + (long) ny * dy + (long) nz * dz >> 10);
                // push the pair apart when it leaves the allowed half-space
                if (dot < 0) {
                    // Example: dot -60, weights 1 and 2, unit direction: share -20, so b moves 40
                    // along the direction and a moves 20 against it, bringing the projection to 0.
                    int share = dot / (weightA + weightB);
                    int px = (int) ((long) nx * share >> 10);
                    int py = (int) ((long) ny * share >> 10);
                    int pz = (int) ((long) nz * share >> 10);
                    v[bi + 0] -= px * weightB;
                    v[bi + 1] -= py * weightB;
                    v[bi + 2] -= pz * weightB;
                    v[ai + 0] += px * weightA;
                    v[ai + 1] += py * weightA;
                    v[ai + 2] += pz * weightA;
                }
                li += stride;
            }
            di += 4;
        }
        // Releases the matrix taken by Matrix3.obtain above; the two calls must stay paired.
        Matrix3.release();
    }

    /**
     * Works in the root frame: the local centering direction and separation axis of each row are
     * rotated by axes, with column vectors combined and shifted by 10.
     */
    private void applyLimits() {
        int[] data = jointData;
        resetRootAxes();
        Matrix3 m = axes;
        int ax = m.xAxis.x;
        int ay = m.xAxis.y;
        int az = m.xAxis.z;
        int bx = m.yAxis.x;
        int by = m.yAxis.y;
        int bz = m.yAxis.z;
        int cx = m.zAxis.x;
        int cy = m.zAxis.y;
        int cz = m.zAxis.z;
        int[] v = vertices;
        int di = 0;
        for (int i = 0; i < jointCount; i++) {
            int ai = data[di + 0] * 7;
            int bi = data[di + 1] * 7;
            int px = v[ai + 0];
            int py = v[ai + 1];
            int pz = v[ai + 2];
            int qx = v[bi + 0];
            int qy = v[bi + 1];
            int qz = v[bi + 2];
            int lx = data[di + 5];
            int ly = data[di + 6];
            int lz = data[di + 7];
            long dirX = lx * ax + ly * bx + lz * cx >> 10;
            long dirY = lx * ay + ly * by + lz * cy >> 10;
            long dirZ = lx * az + ly * bz + lz * cz >> 10;
            // Half the separation along the direction is taken from each side, so the pair lines
            // up. Example: projection 80 gives half 40, a moves 40 forward and b 40 back, leaving
            // 0.
            long half = ((qx - px) * dirX + (qy - py) * dirY + (qz - pz) * dirZ >> 10) / 2L;
            long sx = dirX * half >> 10;
            long sy = dirY * half >> 10;
            long sz = dirZ * half >> 10;
            int newAx = px + (int) sx;
            int newAy = py + (int) sy;
            int newAz = pz + (int) sz;
            int newBx = qx - (int) sx;
            int newBy = qy - (int) sy;
            int newBz = qz - (int) sz;
            int minDist = data[di + 8];
            // Negative minimum or maximum disables that bound. Example: minimum 100 with
            // separation 60 gives under -40, each end moves 20 apart, and separation becomes 100.
            if (minDist >= 0) {
                int kx = data[di + 2];
                int ky = data[di + 3];
                int kz = data[di + 4];
                long axisX = kx * ax + ky * bx + kz * cx >> 10;
                long axisY = kx * ay + ky * by + kz * cy >> 10;
                long axisZ = kx * az + ky * bz + kz * cz >> 10;
                long under = (int) ((newBx - newAx) * axisX + (newBy - newAy) * axisY + (newBz - newAz) * axisZ >> 10) - minDist;
                if (under < 0L) {
                    long halfUnder = under / 2L;
                    long ux = axisX * halfUnder >> 10;
                    long uy = axisY * halfUnder >> 10;
                    long uz = axisZ * halfUnder >> 10;
                    newAx += (int) ux;
                    newAy += (int) uy;
                    newAz += (int) uz;
                    newBx -= (int) ux;
                    newBy -= (int) uy;
                    newBz -= (int) uz;
                }
            }
            int maxDist = data[di + 9];
            if (maxDist >= 0) {
                int kx = data[di + 2];
                int ky = data[di + 3];
                int kz = data[di + 4];
                long axisX = kx * ax + ky * bx + kz * cx >> 10;
                long axisY = kx * ay + ky * by + kz * cy >> 10;
                long axisZ = kx * az + ky * bz + kz * cz >> 10;
                long over = maxDist - (int) ((newBx - newAx) * axisX + (newBy - newAy) * axisY + (newBz - newAz) * axisZ >> 10);
                if (over < 0L) {
                    long halfOver = over / 2L;
                    long ux = axisX * halfOver >> 10;
                    long uy = axisY * halfOver >> 10;
                    long uz = axisZ * halfOver >> 10;
                    newAx -= (int) ux;
                    newAy -= (int) uy;
                    newAz -= (int) uz;
                    newBx += (int) ux;
                    newBy += (int) uy;
                    newBz += (int) uz;
                }
            }
            v[ai + 0] = newAx;
            v[ai + 1] = newAy;
            v[ai + 2] = newAz;
            v[bi + 0] = newBx;
            v[bi + 1] = newBy;
            v[bi + 2] = newBz;
            di += 10;
        }
    }

    /**
     * Runs only rows whose pass column matches pass, skipping targets posed by this animation
     * step. The root position is read before the loop, so moving the root here does not affect
     * later rows.
     */
    private void applyAttachments(int pass) {
        if (attachCount <= 0) {
            return;
        }
        Vec3 rootPos = Vec3.obtain();
        rootPos.set(vertices, rootIndex * 7);
        int[] v = vertices;
        int ai = 0;
        int mask = dirtyMask;
        int count = attachCount;
        for (int i = 0; i < count; i++) {
            int vi = attachments[ai + 0];
            if ((mask & (1 << vi)) != 0) {
                ai += 5;
                continue;
            }
            int mode = attachments[ai + 1];
            if (mode != pass) {
                ai += 5;
                continue;
            }
            // Mode 0 blends from the vertex in column 2 (blend 0) to the vertex in column 3 (blend
            // 1024). Example: blend 256 between 0 and 1024 gives (0 * 768 + 1024 * 256) >> 10 =
            // 256.
            if (mode == 0) {
                int a = attachments[ai + 3];
                int b = attachments[ai + 2];
                int blend = attachments[ai + 4];
                int bi = a * 7;
                int qi = vi * 7;
                int ai2 = b * 7;
                if (blend == 0) {
                    v[qi++] = v[ai2++];
                    v[qi++] = v[ai2++];
                    v[qi] = v[ai2];
                } else if (blend == 1024) {
                    v[qi++] = v[bi++];
                    v[qi++] = v[bi++];
                    v[qi] = v[bi];
                } else {
                    long t = 1024 - blend;
                    long s0 = v[ai2];
                    long s1 = v[ai2 + 1];
                    long s2 = v[ai2 + 2];
                    long d0 = v[bi];
                    long d1 = v[bi + 1];
                    long d2 = v[bi + 2];
                    long rx = s0;
                    rx *= t;
                    long ry = s1;
                    ry *= t;
                    long rz = s2;
                    rz *= t;
                    long sx = d0;
                    sx *= blend;
                    long sy = d1;
                    sy *= blend;
                    long sz = d2;
                    sz *= blend;
                    rx += sx;
                    rx >>= 10;
                    ry += sy;
                    ry >>= 10;
                    rz += sz;
                    rz >>= 10;
                    v[qi++] = (int) rx;
                    v[qi++] = (int) ry;
                    v[qi] = (int) rz;
                }
            } else if (mode == 1) {
                int ox = attachments[ai + 2];
                int oy = attachments[ai + 3];
                int oz = attachments[ai + 4];
                int qi = vi * 7;
                v[qi + 0] = ox;
                v[qi + 1] = oy;
                v[qi + 2] = oz;
                axes.transformAround(v, qi, rootPos.x, rootPos.y, rootPos.z);
            }
            ai += 5;
        }
        Vec3.release();
    }

    /**
     * Maps negative direction codes to constant vectors; callers handle -1 (axis unused) and -4
     * themselves, and any other code gives null.
     */
    private static Vec3 getNamedVector(int id) {
        switch (id) {
            case -7:
                return Vec3.BACK;
            case -6:
                return Vec3.DOWN;
            case -5:
                return Vec3.LEFT;
            case -4:
                return Vec3.UNIT_Z;
            case -3:
                return Vec3.UNIT_Y;
            case -2:
                return Vec3.UNIT_X;
        }
        return null;
    }

    /**
     * While animating, returns the joint's rotation from the frame buffers, blended from previous
     * to current unless globalLerp is 1024. Otherwise each axis comes from a difference of
     * interpolated vertices or a direction code, and two of the set axes are orthonormalized.
     */
    public final void computeAxes(int jointIndex, Matrix3 out) {
        if (hasFrame()) {
            int[] buf = frameBufB;
            int offB = jointIndex << 2;
            if (globalLerp == 1024) {
                tmpRotation.w = buf[offB++];
                tmpRotation.x = buf[offB++];
                tmpRotation.y = buf[offB++];
                tmpRotation.z = buf[offB];
            } else {
                int[] prev = frameBufA;
                tmpRotation.blend(prev[offB], prev[offB + 1], prev[offB + 2], prev[offB + 3],
                        buf[offB], buf[offB + 1], buf[offB + 2], buf[offB + 3], globalLerp);
            }
            tmpRotation.toMatrix(out);
            return;
        }
        int[] links = jointLinks;
        int jointBase = jointIndex * 11;
        int endA = links[jointBase + 0];
        int endB = links[jointBase + 1];
        int endC = links[jointBase + 2];
        int dirA = links[jointBase + 3];
        int dirB = links[jointBase + 4];
        int dirC = links[jointBase + 5];
        // Flags record which axes were set: X with Z is preferred, then Y with Z, then X with Y.
        // With one or no axis set, out is left unnormalized, and an exception from
        // orthonormalizing leaves out as that call left it.
        int flags = 0;
        if (endB != -1) {
            if (endB >= 0) {
                getInterpolatedVertex(endA, scratchA);
                getInterpolatedVertex(endB, scratchB);
                out.xAxis.subtract(scratchB, scratchA);
            } else if (endB == -4) {
                out.xAxis.set(0, 0, 1024);
            } else {
                out.xAxis.copyFrom(getNamedVector(endB));
            }
            flags = 1;
        }
        if (dirA != -1) {
            if (dirA >= 0) {
                getInterpolatedVertex(endC, scratchA);
                getInterpolatedVertex(dirA, scratchB);
                out.yAxis.subtract(scratchB, scratchA);
            } else if (dirA == -4) {
                out.yAxis.set(0, 0, 1024);
            } else {
                out.yAxis.copyFrom(getNamedVector(dirA));
            }
            flags |= 2;
        }
        if (dirC != -1) {
            if (dirC >= 0) {
                getInterpolatedVertex(dirB, scratchA);
                getInterpolatedVertex(dirC, scratchB);
                out.zAxis.subtract(scratchB, scratchA);
            } else if (dirC == -4) {
                out.zAxis.set(0, 0, 1024);
            } else {
                out.zAxis.copyFrom(getNamedVector(dirC));
            }
            flags |= 4;
        }
        try {
            if ((flags & 5) == 5) {
                out.orthonormalizeXZ();
                return;
            }
            if ((flags & 6) == 6) {
                out.orthonormalizeYZ();
                return;
            }
            if ((flags & 3) == 3) {
                out.orthonormalizeXY();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same construction as the simulation branch of computeAxes, but reads current positions
     * straight from verts with no blending; offset is not read.
     */
    private void computeAxesFromVerts(int[] verts, int offset, int jointIndex, Matrix3 out) {
        int[] links = jointLinks;
        int jointBase = jointIndex * 11;
        int endA = links[jointBase + 0];
        int endB = links[jointBase + 1];
        int endC = links[jointBase + 2];
        int dirA = links[jointBase + 3];
        int dirB = links[jointBase + 4];
        int dirC = links[jointBase + 5];
        int[] vs = verts;
        int flags = 0;
        if (endB != -1) {
            if (endB >= 0) {
                int i = endB * 7;
                int j = endA * 7;
                out.xAxis.set(vs[i + 0] - vs[j + 0], vs[i + 1] - vs[j + 1], vs[i + 2] - vs[j + 2]);
            } else if (endB == -4) {
                out.xAxis.set(0, 0, 1024);
            } else {
                out.xAxis.copyFrom(getNamedVector(endB));
            }
            flags = 1;
        }
        if (dirA != -1) {
            if (dirA >= 0) {
                int i = dirA * 7;
                int j = endC * 7;
                out.yAxis.set(vs[i + 0] - vs[j + 0], vs[i + 1] - vs[j + 1], vs[i + 2] - vs[j + 2]);
            } else if (dirA == -4) {
                out.yAxis.set(0, 0, 1024);
            } else {
                out.yAxis.copyFrom(getNamedVector(dirA));
            }
            flags |= 2;
        }
        if (dirC != -1) {
            if (dirC >= 0) {
                int i = dirC * 7;
                int j = dirB * 7;
                out.zAxis.set(vs[i + 0] - vs[j + 0], vs[i + 1] - vs[j + 1], vs[i + 2] - vs[j + 2]);
            } else if (dirC == -4) {
                out.zAxis.set(0, 0, 1024);
            } else {
                out.zAxis.copyFrom(getNamedVector(dirC));
            }
            flags |= 4;
        }
        try {
            if ((flags & 5) == 5) {
                out.orthonormalizeXZ();
                return;
            }
            if ((flags & 6) == 6) {
                out.orthonormalizeYZ();
                return;
            }
            if ((flags & 3) == 3) {
                out.orthonormalizeXY();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Joint 0's row defines the root frame used by attachments, orientation constraints and
     * limits.
     */
    private void resetRootAxes() {
        computeAxesFromVerts(vertices, 0, 0, axes);
    }

    /**
     * Runs after each simulation step. A negative delayFrames expires the model and calls tick on
     * every later step, since delayFrames stays negative.
     */
    private void updateActivity() {
        if (delayFrames > 0) {
            delayFrames--;
        } else if (delayFrames < 0) {
            expired = true;
            if (listener != null) {
                listener.tick(this);
            }
        }
        if (!trackable || !active) {
            return;
        }
        int limit = minMotion;
        if (limit <= 0) {
            return;
        }
        int dist = center.distance(prevCenter);
        // A move of at least minMotion, or a negative distance, lowers nearCount; otherwise it
        // rises. With maxNear 3, a fourth still step beyond any moving ones deactivates the model
        // and calls tick.
        if (!center.isEqual(prevCenter) && (dist < 0 || dist >= limit)) {
            if (nearCount > 0) {
                nearCount--;
            }
        } else {
            nearCount++;
            if (nearCount > maxNear) {
                setActive(false);
                if (listener != null) {
                    listener.tick(this);
                }
            }
        }
    }

    /**
     * Center change over the last update; getScaledMotion shifts it right by 5 like
     * getInterpolatedCenter.
     */
    public final void getMotion(Vec3 out) {
        out.subtract(center, prevCenter);
    }

    public final void getScaledMotion(Vec3 out) {
        getMotion(out);
        int s = 5;
        out.shiftRight(s);
    }

    /**
     * Reads column index of this model's row from the configuration table it was built from; init
     * and update use columns 0 to 17.
     */
    protected final int get(int index) {
        return CheatStore.getValue(dataIndex, sourceId, index);
    }

    public final void setVisible(boolean v) {
        visible = v;
    }

    /**
     * Each call replaces the previous buffer, and getScratch returns the latest one.
     */
    public final int[] allocScratch(int size) {
        scratch = new int[size];
        return scratch;
    }

    public final int[] getScratch() {
        return scratch;
    }
}
