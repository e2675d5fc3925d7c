package unnamed;

import org.xml.sax.SAXException;

/**
 * Failure writing the converted file.
 */
public class SchemaException extends SAXException {
    /**
     * Constructor.
     */
    public SchemaException(String message, Exception cause) {
        super(message, cause);
    }
}
