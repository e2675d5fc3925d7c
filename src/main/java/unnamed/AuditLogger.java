package unnamed;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes log lines to the standard output: time, level, operation and the named contexts that
 * are open, then the message.
 */
public final class AuditLogger {
    private static final AuditLogger INSTANCE = new AuditLogger();

    private final List contexts = new ArrayList();
    private String operation = null;

    /**
     * A new logger.
     */
    public static AuditLogger createLogger() {
        return new AuditLogger();
    }

    /**
     * The shared logger.
     */
    public static AuditLogger getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the operation shown on each line.
     */
    public synchronized void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * Opens a named context; lines show it until {@link #end()}.
     */
    public synchronized void begin(String name) {
        contexts.add(name);
    }

    /**
     * Closes the last context opened.
     */
    public synchronized void end() {
        if (!contexts.isEmpty()) {
            contexts.remove(contexts.size() - 1);
        }
    }

    /**
     * Logs an information.
     */
    public void info(Object message) {
        log("INFO", String.valueOf(message));
    }

    /**
     * Logs a warning.
     */
    public void warn(Object message) {
        log("WARN", String.valueOf(message));
    }

    /**
     * Logs the progress of a task.
     */
    public void status(String message) {
        log("STATUS", message);
    }

    /**
     * Logs an error with its stack trace.
     */
    public void error(String message, Throwable e) {
        log("ERROR", message + " " + stackTrace(e));
    }

    /**
     * Logs a fatal error with its stack trace.
     */
    public void fatal(Throwable e) {
        log("FATAL", stackTrace(e));
    }

    /**
     * Logs the end of the operation.
     */
    public void finish() {
        log("INFO", "Fim da operação.");
    }

    private synchronized void log(String level, String message) {
        StringBuilder line = new StringBuilder();
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .append(' ').append(level);
        if (operation != null) {
            line.append(" [").append(operation).append(']');
        }
        for (int i = 0; i < contexts.size(); i++) {
            line.append(" [").append(contexts.get(i)).append(']');
        }
        System.out.println(line.append(' ').append(message));
    }

    /**
     * The error's stack trace as text.
     */
    static String stackTrace(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
