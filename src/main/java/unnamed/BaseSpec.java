package unnamed;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Base of the record specifications read from XML.
 */
public class BaseSpec {
    private final int length;
    private final String description;
    private final String type;

    /**
     * Constructor.
     *
     * @param element The spec element, with optional "length" and "description" attributes
     * @param type Record type
     * @throws DataConversionException when "length" is not a number
     */
    public BaseSpec(Element element, String type) throws DataConversionException {
        this.length = element.getAttribute("length") != null
                ? element.getAttribute("length").getIntValue() : 0;
        this.description = element.getAttributeValue("description") != null
                ? element.getAttributeValue("description") : "";
        this.type = type;
    }

    /**
     * The length, 0 when not given.
     */
    public int getLength() {
        return this.length;
    }

    /**
     * The description, "" when not given.
     */
    public String describe() {
        return this.description;
    }
}
