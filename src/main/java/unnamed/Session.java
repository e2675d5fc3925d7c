package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Attributes kept between requests.
 */
public class Session {
    private final Map attributes = new HashMap();

    /**
     * Sets an attribute.
     */
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    /**
     * Gets an attribute, null when not set.
     */
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Removes an attribute.
     */
    public void removeAttribute(String name) {
        attributes.remove(name);
    }
}
