package unnamed;

import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * The group field of a record specification.
 */
public final class GroupField {
    /** Field name. */
    public String name;
    /** Field length, 0 when not given. */
    public int length;
    /** False only when the "enabled" attribute says "false". */
    public boolean enabled;

    /**
     * Constructor.
     *
     * @throws DataConversionException when "length" is not a number
     */
    public GroupField(Element element) throws DataConversionException {
        this.name = element.getAttributeValue("name");
        this.length = element.getAttribute("length") != null
                ? element.getAttribute("length").getIntValue() : 0;
        this.enabled = !"false".equals(element.getAttributeValue("enabled"));
    }
}
