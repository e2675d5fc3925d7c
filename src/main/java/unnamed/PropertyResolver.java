/*
 * Contract for turning a JAXB runtime property, a constructor string and an id into an object,
 * with an isResolved flag.
 */
package unnamed;

import org.jvnet.jaxb.reflection.model.runtime.RuntimePropertyInfo;

public interface PropertyResolver {
    public static final String HANDLE = "handle";

    Object resolve(RuntimePropertyInfo propertyInfo, String constructor, String id)
            throws ResolutionException;

    boolean isResolved();

}
