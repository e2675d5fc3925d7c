package unnamed;

/**
 * A text that is not a date in the form yyyy-MM-dd.
 */
public class DateParseException extends Exception {
    /**
     * Constructor.
     */
    public DateParseException(String message) {
        super(message);
    }
}
