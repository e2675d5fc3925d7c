package unnamed;

/**
 * A field of a document line that breaks a rule.
 */
public final class FieldError {
    /** The field's name. */
    public final String field;

    /** The path of the element that holds it. */
    public final String path;

    /**
     * Constructor.
     */
    public FieldError(String field, String path) {
        this.field = field;
        this.path = path;
    }
}
