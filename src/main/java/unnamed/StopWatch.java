package unnamed;

/**
 * Measures elapsed time.
 */
public final class StopWatch {
    private long startTime;
    private long stopTime;

    /**
     * Starts measuring.
     */
    public void start() {
        this.startTime = System.currentTimeMillis();
    }

    /**
     * Stops measuring.
     */
    public void stop() {
        this.stopTime = System.currentTimeMillis();
    }

    /**
     * The time between start and stop, in milliseconds.
     */
    public long getElapsed() {
        return this.stopTime - this.startTime;
    }
}
