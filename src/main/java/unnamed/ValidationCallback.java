package unnamed;

/**
 * A task that can be cancelled while it runs.
 */
public interface ValidationCallback {
    /**
     * Sets the cancel flag.
     */
    void setCancelled(boolean cancelled);

    /**
     * Gets the cancel flag.
     */
    boolean isCancelled();
}
