package unnamed;

import org.xml.sax.SAXException;

/**
 * A unique or key reference constraint failed.
 */
public class ConstraintViolationException extends SAXException {
    /**
     * Constructor.
     */
    public ConstraintViolationException(String message) {
        super(message);
    }
}
