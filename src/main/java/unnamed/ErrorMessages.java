package unnamed;

import java.text.MessageFormat;

/**
 * Messages for field errors.
 */
public final class ErrorMessages {
    private static final MessageFormat FIELD_ERROR = new MessageFormat(
            "O campo {0} não é coerente com a isenção de imposto da linha {1}");

    private ErrorMessages() {
    }

    /**
     * The message for the given error.
     */
    public static String format(FieldError error) {
        return FIELD_ERROR.format(new Object[] {error.field, error.path});
    }
}
