/*
 * Wraps a java.util.logging Logger behind log4j-style methods. trace maps to FINEST, debug to
 * FINE, info to INFO, warn to WARNING, and error and severe to SEVERE. Every level method ends in
 * the private log, which checks the level, appends the non-empty tags to the message and reports
 * the first stack frame outside this class as the source. configure loads logging.properties from
 * the class path at most once per class loader.
 */
package org.galvirio.ccs.utilities.logging;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.LogManager;

/**
 * A thin wrapper over a java.util.logging Logger, with log4j-style level methods that take
 * optional tags (appended to the message).
 */
public class Logger {

    /**
     * Read and written only inside the synchronized configure.
     */
    private static boolean configured = false;

    private final java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(String name) {
        // Each call builds a new wrapper, and the wrapper keeps a strong reference to the named
        // JUL logger.
        return new Logger(java.util.logging.Logger.getLogger(name));
    }

    /**
     * Reads the class-path resource logging.properties into the LogManager, once, when there is
     * one.
     */
    public static synchronized void configure() {
        if (configured) {
            return;
        }
        // Set before reading, so a missing or unreadable file is not tried again on a later call.
        configured = true;
        // try-with-resources closes the stream. When there is no resource, the LogManager keeps
        // its current configuration.
        try (InputStream in = Logger.class.getClassLoader().getResourceAsStream("logging.properties")) {
            if (in != null) {
                LogManager.getLogManager().readConfiguration(in);
            }
        } catch (IOException e) {
            // The IOException is reported to the shared ErrorManager and not thrown, so configure
            // never fails its caller.
            LogManagement.ERROR_MANAGER.error("cannot read logging.properties", e, java.util.logging.ErrorManager.GENERIC_FAILURE);
        }
    }

    public void trace(Object msg, String... tags) {
        log(Level.FINEST, msg, null, tags);
    }

    public void trace(Object msg, Throwable t, String... tags) {
        log(Level.FINEST, msg, t, tags);
    }

    public void debug(Object msg, String... tags) {
        log(Level.FINE, msg, null, tags);
    }

    public void debug(Object msg, Throwable t, String... tags) {
        log(Level.FINE, msg, t, tags);
    }

    public void info(Object msg, String... tags) {
        log(Level.INFO, msg, null, tags);
    }

    public void info(Object msg, Throwable t, String... tags) {
        log(Level.INFO, msg, t, tags);
    }

    public void warn(Object msg, String... tags) {
        log(Level.WARNING, msg, null, tags);
    }

    public void warn(Object msg, Throwable t, String... tags) {
        log(Level.WARNING, msg, t, tags);
    }

    public void error(Object msg, String... tags) {
        log(Level.SEVERE, msg, null, tags);
    }

    public void error(Object msg, Throwable t, String... tags) {
        log(Level.SEVERE, msg, t, tags);
    }

    public void severe(Object msg, Throwable t) {
        log(Level.SEVERE, msg, t);
    }

    public void finest(String msg) {
        // Passes no tags, so the loop in log sees an empty array.
        log(Level.FINEST, msg, null);
    }

    public void warning(String msg) {
        log(Level.WARNING, msg, null);
    }

    private void log(Level level, Object msg, Throwable t, String... tags) {
        // Checked first, so the message building and the stack walk cost nothing for records that
        // would be dropped.
        if (!logger.isLoggable(level)) {
            return;
        }
        // String.valueOf turns a null message into "null".
        StringBuilder text = new StringBuilder(String.valueOf(msg));
        for (String tag : tags) {
            // Null and empty tags are skipped. For example, msg "start" with tags "a", "", null,
            // "b" gives "start [a] [b]".
            if (tag != null && !tag.isEmpty()) {
                text.append(" [").append(tag).append(']');
            }
        }
        // The source is the caller of this wrapper, not the wrapper itself.
        StackWalker.StackFrame caller = StackWalker.getInstance().walk(frames -> frames
                .filter(f -> !f.getClassName().equals(Logger.class.getName())).findFirst()).orElse(null);
        // When no frame outside this class is found, the source class and method are passed as
        // null.
        logger.logp(level, caller == null ? null : caller.getClassName(), caller == null ? null : caller.getMethodName(),
                text.toString(), t);
    }
}
