package unnamed;

import org.xml.sax.SAXException;

/**
 * The file is not in the format of the selected SAF-T version.
 */
public class FormatException extends SAXException {
    /**
     * Constructor.
     */
    public FormatException(String message) {
        super(message);
    }

    /**
     * Constructor.
     */
    public FormatException(String message, Exception cause) {
        super(message, cause);
    }
}
