package unnamed;

import org.apache.velocity.app.VelocityEngine;

/**
 * The Velocity engine used by {@link VelocityTemplate}.
 */
public class VelocityEngineImpl extends VelocityEngine {
}
