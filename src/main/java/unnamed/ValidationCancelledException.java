package unnamed;

/**
 * Thrown when the user cancels a running validation, scan or upload.
 */
public class ValidationCancelledException extends RuntimeException {
    /**
     * Constructor.
     */
    public ValidationCancelledException() {
        super("Operação cancelada pelo utilizador.");
    }
}
