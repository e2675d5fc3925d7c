package unnamed;

/**
 * No pooled resource could be had.
 */
public class PoolException extends Exception {
    /**
     * Constructor.
     */
    public PoolException(String message) {
        super(message);
    }
}
