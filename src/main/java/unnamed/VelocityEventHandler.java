package unnamed;

import org.apache.velocity.app.event.ReferenceInsertionEventHandler;

/**
 * Inserts "" for a reference that has no value.
 */
public final class VelocityEventHandler implements ReferenceInsertionEventHandler {
    @Override
    public Object referenceInsert(String reference, Object value) {
        return value == null ? "" : value;
    }
}
