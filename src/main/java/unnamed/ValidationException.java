package unnamed;

import org.xml.sax.SAXException;

/**
 * A validation rule failed.
 */
public class ValidationException extends SAXException {
    /**
     * Constructor.
     */
    public ValidationException(String message) {
        super(message);
    }
}
