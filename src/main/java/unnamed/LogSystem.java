/*
 * Passes Velocity's log messages to the shared AuditLogger: levels from WARN_ID up become
 * warnings, lower ones information, and messages with a throwable errors; setEnabled silences all
 * of it.
 */
package unnamed;

import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogChute;

/**
 * Velocity log that writes through {@link AuditLogger} while enabled.
 */
public final class LogSystem implements LogChute {
    private boolean enabled = true;

    /**
     * Turns the log on or off.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void init(RuntimeServices services) {
    }

    @Override
    public void log(int level, String message) {
        if (!enabled) {
            return;
        }
        if (level >= WARN_ID) {
            AuditLogger.getInstance().warn(message);
        } else {
            AuditLogger.getInstance().info(message);
        }
    }

    @Override
    public void log(int level, String message, Throwable t) {
        if (enabled) {
            AuditLogger.getInstance().error(message, t);
        }
    }

    @Override
    public boolean isLevelEnabled(int level) {
        // The answer is the same for every level, matching log, which drops all messages while
        // disabled.
        return enabled;
    }
}
