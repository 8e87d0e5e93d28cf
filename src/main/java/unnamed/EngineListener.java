package unnamed;

/** Told of a run's ticks and of its end. */
public interface EngineListener {
    /**
     * Called from Engine.tick with the run being ticked.
     */
    void onTick(Engine engine);

    /**
     * Called from Engine.complete when the run ends.
     */
    void onComplete(Engine engine);
}
