package unnamed;

/**
 * I/O constants.
 */
public final class IoConstants {
    /** Size of the copy buffers, in bytes. */
    public static final int BUFFER_SIZE = 8192;

    private IoConstants() {
    }
}
