package unnamed;

/**
 * API for particle systems.
 */
public interface ParticleSystem {

    /**
     * Reset all particles.
     */
    void reset();

    /**
     * Spawn the first template's particles at the given position.
     */
    void emit(int param, Vec3 position);

    /**
     * Spawn a template's particles at (x,y,z) without initial velocity.
     */
    void spawn(int templateId, int x, int y, int z);

    /**
     * Update the particle status.
     */
    void update();

    /**
     * Set the time step (1024 = a full step).
     */
    void setTimeStep(int timeStep);

    /**
     * Reset pointer.
     */
    void rewind();

    /**
     * Get next alive particle as
     * [type, interpolated value, x, y, z, color, 1].
     * @return the reused output array, or null when no particle is left
     */
    int[] next();

    /**
     * Get the data table reference.
     * @return table.
     */
    int[] getTable();

}
