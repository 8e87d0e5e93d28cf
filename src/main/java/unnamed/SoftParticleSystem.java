/*
 * Simulates up to 32 particles held in one flat int array of 19 fields each. Particles are spawned
 * from 24-int templates, moved by verlet integration with damping and gravity, and read back one
 * at a time as interpolated draw records. spawnParticle picks slots on a ring starting at
 * writeIndex. update ages and moves live particles and spawns death and trail children through
 * spawnParticle, and rewind followed by repeated next walks the live slots. A life below zero
 * marks a free slot and a life of zero or less a dead one, while timeStep is shared by update,
 * which subtracts it from life, and next, which uses it to blend between the previous and current
 * positions.
 */
package unnamed;

public final class SoftParticleSystem implements ParticleSystem {
    /**
     * Slot count used by particleData and by every scan loop. update skips trails when all slots
     * moved.
     */
    private static final int MAX_PARTICLES = 32;

    private int   timeStep    = 1024;  // time step (fixed-point)
    private int   readIndex;           // next() sequential read pointer
    private int   activeCount;         // particles moved by the last update
    private int   writeIndex;          // emitter ring buffer index
    private int[] particleData;        // MAX_PARTICLES-sized circular array

    private int[]   table;            // data table loaded from texId
    private int[]   templates;        // template data loaded from templateId
    /**
     * Indexed by template id: sprite data, row width and row count for each template whose column
     * 10 is not negative. Other entries stay null or 0.
     */
    private int[][] textures;
    private int[]   spriteWidths;
    private int[]   spriteHeights;

    // reused output of next()
    private int[] outputBuffer = new int[7];

    /**
     * Fields per particle: 0-2 position, 3-5 previous position, 6 and 7 start and end colors, 8
     * template, 9 damping, 10 life, 11-12 lifetime values, 13 gravity, 14-15 trail template and
     * threshold, 16-18 sprite template, column offset and row.
     */
    public SoftParticleSystem(int texId, int templateId) {
        // 19 ints per particle
        this.particleData = new int[MAX_PARTICLES * 19];

        // 24 ints per template
        this.templates = CheatStore.getData(templateId);

        this.table = CheatStore.getData(texId);

        // The template count is the row count of the template data, so the sprite arrays line up
        // with template ids.
        int texCount = CheatStore.getRowCount(templateId);

        this.textures = new int[texCount][];
        this.spriteWidths = new int[texCount];
        this.spriteHeights = new int[texCount];
        for (int i = 0; i < texCount; i++) {
            int spriteIdx = CheatStore.getValue(templateId, i, 10);
            if (spriteIdx >= 0) {
                this.spriteWidths[i] = CheatStore.getWidth(spriteIdx);
                this.spriteHeights[i] = CheatStore.getRowCount(spriteIdx);
                this.textures[i] = CheatStore.getData(spriteIdx);
            }
        }

        // Marks every slot free before the first spawn. A new int array is all zero, and a life of
        // 0 would count as dead but occupied.
        this.reset();
    }

    @Override
    public final void setTimeStep(int deltaTimeScale) {
        // A step of 1024 ages each particle by 1024 life per update and makes next return the
        // current position. Smaller steps give a point between the previous and current position.
        this.timeStep = deltaTimeScale;
    }

    @Override
    public final void reset() {
        int[] p = this.particleData;

        // Only the life field is written. -1 frees the slot for spawnParticle and hides it from
        // update and next, while the other fields keep old values until the slot is reused.
        int idx = 10;  // life field of particle 0
        for (int i = 0; i < MAX_PARTICLES; i++) {
            p[idx] = -1;
            idx += 19;    // PARTICLE_STRIDE
        }
    }

    @Override
    public final void emit(int param, Vec3 position) {
        // Uses template 0 whatever param is, with Vec3.DEFAULT_VELOCITY as the starting velocity.
        Vec3 d = Vec3.DEFAULT_VELOCITY;
        int flags = 0;
        this.spawnParticle(flags, position.x, position.y, position.z, d.x, d.y, d.z);
    }

    /**
     * Template columns 20 to 22 can still give these particles a starting speed.
     */
    @Override
    public final void spawn(int templateId, int x, int y, int z) {
        // no initial velocity
        this.spawnParticle(templateId, x, y, z, 0, 0, 0);
    }

    /**
     * Spawns as many particles as the absolute value of column 3, so a count of 0 spawns none. The
     * base velocity becomes the step between the previous and current position.
     */
    private void spawnParticle(int templateId, int x, int y, int z, int baseVelX, int baseVelY, int baseVelZ) {
        final int t = templateId * 24;

        // number of particles to spawn
        int tLife = this.templates[t + 3];

        int[] p = this.particleData;
        int[] tmpl = this.templates;

        int spawnCount = Math.abs(tLife);

        for (int i = 0; i < spawnCount; i++) {

        // Scans at most 32 slots from writeIndex, moving writeIndex along. A free slot (life below
        // 0) ends the scan with writeIndex on it. Otherwise the scan wraps back to where it began
        // and the slot with the least life is taken, the first found on ties, so lives 500, 200,
        // 200 pick the second slot. A dead slot with life exactly 0 is not free, but as the lowest
        // possible life it wins this fallback.
        int emitIdx = -1;
        // find a free ring buffer slot, or recycle the one with the least life left
        SoftParticleSystem self = this;
        int[] data = this.particleData;  // capture particle data once
        int bias = Integer.MAX_VALUE;
        int slotIdx = -1;
        int forwardIdx = self.writeIndex * 19;  // PARTICLE_STRIDE = 19, start from write head
        for (int j = 0; j < MAX_PARTICLES; j++) {
            int life = data[forwardIdx + 10];  // remaining life
            if (life < 0) {
                // free slot — use immediately
                slotIdx = self.writeIndex;
                break;
            }
            int lifeSq = life;
            if (lifeSq < bias) {
                bias = lifeSq;
                slotIdx = self.writeIndex;  // fallback
            }
            self.writeIndex++;
            forwardIdx += 19;
            if (self.writeIndex >= MAX_PARTICLES) {
                self.writeIndex = 0;
                forwardIdx = 0;
            }
        }
        emitIdx = slotIdx;
        final int j19 = emitIdx * 19;

        p[j19 + 8] = templateId;  // template ref

        // life
        p[j19 + 10] = tmpl[t + 2];

        // values interpolated over the lifetime
        p[j19 + 11] = tmpl[t + 4];
        p[j19 + 12] = tmpl[t + 5];

        // start color, one of three
        int vtSeed = tmpl[t + 6 + MathUtil.random(0, 3)];
        p[j19 + 6] = vtSeed;

        // end color
        p[j19 + 7] = tmpl[t + 9];

        p[j19 + 13] = tmpl[t + 1];     // gravity
        p[j19 + 14] = tmpl[t + 14];    // trail template
        p[j19 + 15] = tmpl[t + 15];    // trail life threshold

        // When column 10 names a sprite, the particle's sprite reference is its own template id,
        // matching how the constructor indexed the sprite arrays. The column offset is drawn up to
        // column 11 and the row up to the sprite's row count.
        int spriteIdx = tmpl[t + 10];
        int spriteTexture;
        if (spriteIdx >= 0) {
            spriteTexture = templateId;
        } else {
            spriteTexture = -1;
        }
        p[j19 + 16] = spriteTexture;
        if (spriteTexture >= 0) {
            p[j19 + 17] = MathUtil.random(0, tmpl[t + 11]);
            p[j19 + 18] = MathUtil.random(0, this.spriteHeights[spriteTexture]);
        }

        // random ranges of damping and initial speed
        int forceMin = tmpl[t + 16];
        int forceMax = tmpl[t + 17];
        int velGainMin = tmpl[t + 18];
        int velGainMax = tmpl[t + 19];

        int[] rH = data;
        int idx = j19;
        int[] backupRH = rH;
        int backupIdx = idx;
        // Damping goes into field 9, where update treats 1024 as no damping. The gain scales the
        // template velocity added below.
        int forceVal = MathUtil.random(forceMin, forceMax);
        int gainVal = MathUtil.random(velGainMin, velGainMax);

        backupRH[backupIdx + 9] = forceVal;
        p[j19 + 0] = x;
        p[j19 + 1] = y;
        p[j19 + 2] = z;
        p[j19 + 3] = x - baseVelX;  // verlet: prev = pos - velocity
        p[j19 + 4] = y - baseVelY;
        p[j19 + 5] = z - baseVelZ;

        // Columns 20 to 22 act as the x, y and z of a template velocity. Jitter from column 23 is
        // added only when one of them is nonzero.
        int velPeak = tmpl[t + 20];
        int velBase = tmpl[t + 21];
        int velVariance = tmpl[t + 22];
        int initVel1 = velPeak;
        int initVel2 = velBase;
        int initVel3 = velVariance;

        if (initVel1 != 0 || initVel2 != 0 || initVel3 != 0) {
            // apply velocity jitter
            int jitter = templates[t + 23];
            if (jitter != 0) {
                initVel1 += MathUtil.random(-jitter, jitter);
                initVel2 += MathUtil.random(-jitter, jitter);
                initVel3 += MathUtil.random(-jitter, jitter);
            }
            // adjust previous position
            data[j19 + 3] -= initVel1 * gainVal >> 10;
            data[j19 + 4] -= initVel2 * gainVal >> 10;
            data[j19 + 5] -= initVel3 * gainVal >> 10;
        }
        }
    }

    @Override
    public final void update() {
        // Counts the particles that survive and move in this call. The trail pass below uses the
        // count.
        this.activeCount = 0;

        int[] p = this.particleData;

        int decayRate = 0;  // offset of the current particle

        // age alive particles
        for (int i = 0; i < MAX_PARTICLES; i++) {
            int life = p[decayRate + 10];  // remaining life

            if (life > 0) {
                // subtract deltaTime
                life = p[decayRate + 10] -= this.timeStep;
                if (life > 0) {
                    // still alive: verlet integration

                    int px = p[decayRate + 0];
                    int py = p[decayRate + 1];
                    int pz = p[decayRate + 2];
                    int prevX = p[decayRate + 3];
                    int prevY = p[decayRate + 4];
                    int prevZ = p[decayRate + 5];

                    // Velocity is the last step's displacement. y 100 with previous 90, damping
                    // 512 and gravity -2 gives 10*512>>10 = 5, then 3, so y becomes 103 and the
                    // previous y 100.
                    int vx = px - prevX;
                    int vy = py - prevY;
                    int vz = pz - prevZ;

                    int dm = p[decayRate + 9];  // damping
                    if (dm != 1024) {
                        vx = vx * dm >> 10;
                        vy = vy * dm >> 10;
                        vz = vz * dm >> 10;
                    }

                    // gravity
                    vy += p[decayRate + 13];

                    p[decayRate + 3] = px;
                    p[decayRate + 4] = py;
                    p[decayRate + 5] = pz;
                    p[decayRate + 0] = px + vx;
                    p[decayRate + 1] = py + vy;
                    p[decayRate + 2] = pz + vz;

                    this.activeCount++;
                } else {
                    // On death, a template whose column 13 is not negative spawns that child at
                    // the final position, with the final step as velocity. A child placed in a
                    // slot this loop has not reached yet is aged and moved in this same call.
                    int tid = p[decayRate + 8];
                    int splitChild = this.templates[tid * 24 + 13];
                    if (splitChild >= 0) {
                        int cx = p[decayRate + 0];
                        int cy = p[decayRate + 1];
                        int cz = p[decayRate + 2];
                        this.spawnParticle(splitChild, cx, cy, cz,
                            cx - p[decayRate + 3], cy - p[decayRate + 4], cz - p[decayRate + 5]);
                    }
                }
            }
            decayRate += 19;  // PARTICLE_STRIDE
        }

        // trails: only while not every slot is moving
        if (this.activeCount < MAX_PARTICLES) {
            decayRate = 0;
            for (int i = 0; i < MAX_PARTICLES; i++) {
                int life = p[decayRate + 10];  // remaining life
                if (life <= 0) {
                    decayRate += 19;  // PARTICLE_STRIDE
                    continue;
                }

                int tid = p[decayRate + 14];  // trail template
                if (tid < 0) {
                    decayRate += 19;  // PARTICLE_STRIDE
                    continue;
                }

                // While its life stays above the threshold in field 15, a live particle with a
                // trail template spawns trail particles on every update. These new particles do
                // not move until the next update.
                int spawnTime = p[decayRate + 15];  // trail life threshold
                if (life > spawnTime) {
                    // spawn sub particle at parent position

                    int spX = p[decayRate + 0];
                    int spY = p[decayRate + 1];
                    int spZ = p[decayRate + 2];
                    int spPvX = p[decayRate + 3];
                    int spPvY = p[decayRate + 4];
                    int spPvZ = p[decayRate + 5];
                    this.spawnParticle(tid, spX, spY, spZ,
                        spX - spPvX, spY - spPvY, spZ - spPvZ);
                }
                decayRate += 19;  // PARTICLE_STRIDE
            }
        }
    }

    @Override
    public final void rewind() {
        // Must be called before each walk with next, because next leaves readIndex at 32 once the
        // slots run out.
        this.readIndex = 0;
    }

    @Override
    public final int[] next() {
        int[] p = this.particleData;

        // find next alive particle
        int rp = this.readIndex * 19;
        int life = 0;
        // Skips dead and free slots, whose life is 0 or less.
        while (this.readIndex < MAX_PARTICLES && (life = p[rp + 10]) <= 0) {
            this.readIndex++;
            rp += 19;
        }
        if (this.readIndex >= MAX_PARTICLES) return null;

        rp = this.readIndex * 19;

        // age = life - 1024 + deltaTime
        int fudgedAge = life - 1024 + this.timeStep;

        int[] tmpl = this.templates;
        int[] o = this.outputBuffer;
        int t = p[rp + 8] * 24;  // template offset

        int texId = tmpl[t + 0];

        int emitLifeMax = tmpl[t + 2];
        int emitLifeBias = p[rp + 11];
        int emitLifeSpread = p[rp + 12];
        int startColor = p[rp + 6]; // start color
        int endColor = p[rp + 7]; // end color
        int spriteTexture = p[rp + 16];

        // tScale falls toward 0 as life runs out, so field 11 and the start color have full weight
        // at spawn and field 12 and the end color at death. Template life 4096, life 2048 and step
        // 1024 give 2048<<10/4096 = 512, halfway between. Template life must be nonzero.
        int tScale = (fudgedAge << 10) / emitLifeMax; // tScale = 0→1024
        int tInvert = 1024 - tScale; // tInvert = 1024→0
        int size = emitLifeBias * tScale + emitLifeSpread * tInvert >> 10;

        int blendColor = startColor;
        if (spriteTexture >= 0) {
            int scale = spriteWidths[spriteTexture]; // row length
            int columnOffset = p[rp + 17]; // column offset
            int row = p[rp + 18]; // row
            // tInvert plus the offset wraps at 1024 and is scaled to a column of the row. Width
            // 16, tInvert 512 and offset 600 give 1112&1023 = 88, then 88*16>>10 = 1, so the
            // sample scrolls along the row as the particle ages.
            int textureLutIndex = ((tInvert + columnOffset & 0x3ff) * scale >> 10) + row * scale;
            blendColor = textures[spriteTexture][textureLutIndex]; // retrieve
        }

        // blend with the end color if different
        if (endColor != startColor) {
            // When the end color differs, the blended color replaces any sprite sample.
            int emitAlpha = startColor >>> 24;
            int emitR = (startColor >> 16) & 0xFF;
            int emitG = (startColor >> 8) & 0xFF;
            int emitB = startColor & 0xFF;

            int blendAlpha = endColor >>> 24;
            int blendR = endColor >> 16 & 0xFF;
            int blendG = endColor >> 8 & 0xFF;
            int blendB = endColor & 0xFF;

            int aInv = (emitAlpha * tScale + blendAlpha * tInvert) >> 10;
            int rInv = (emitR * tScale + blendR * tInvert) >> 10;
            int gInv = (emitG * tScale + blendG * tInvert) >> 10;
            int bInv = (emitB * tScale + blendB * tInvert) >> 10;

            // A nonzero template column 12 premultiplies each channel by alpha, so red 200 with
            // alpha 128 becomes 100.
            if (tmpl[t + 12] != 0) {
                // premultiply by alpha
                rInv = rInv * aInv >> 8;
                gInv = gInv * aInv >> 8;
                bInv = bInv * aInv >> 8;
            }
            blendColor = ((aInv & 0xFF) << 24) | ((rInv & 0xFF) << 16) | ((gInv & 0xFF) << 8) | (bInv & 0xFF);
        }
        int color = blendColor;

        // interpolated position between previous and current
        int px = p[rp + 0];
        int py = p[rp + 1];
        int pz = p[rp + 2];
        int pvx = p[rp + 3];
        int pvy = p[rp + 4];
        int pvz = p[rp + 5];

        // A long keeps coordinate*1024 from overflowing int. Previous x 90, current x 100 and step
        // 512 give (51200+46080)>>10 = 95.
        long frac = this.timeStep;
        int outX = (int) ((px * frac + pvx * (1024 - frac)) >> 10);
        int outY = (int) ((py * frac + pvy * (1024 - frac)) >> 10);
        int outZ = (int) ((pz * frac + pvz * (1024 - frac)) >> 10);

        // The same array is returned by every call, so callers must read it before calling next
        // again. Slot 0 holds template column 0.
        o[0] = texId;
        o[1] = size; // value interpolated over the lifetime
        o[2] = outX; // interpolated x
        o[3] = outY; // interpolated y
        o[4] = outZ; // interpolated z
        o[5] = color; // sprite sample | blended color
        o[6] = 1;

        this.readIndex++;
        return o;
    }

    @Override
    public final int[] getTable() {
        // Returns the array loaded at construction, not a copy.
        return this.table;
    }

}
