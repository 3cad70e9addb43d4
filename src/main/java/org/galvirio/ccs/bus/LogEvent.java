/*
 * Immutable bus message that carries one log record's thread, logger, source, formatted text and
 * level as strings. Everything except the inherited BusMessage fields is fixed at construction.
 */
package org.galvirio.ccs.bus;

/**
 * A log record forwarded to the log bus.
 */
public class LogEvent extends BusMessage {

    private static final long serialVersionUID = 7493658425023713012L;

    private final String threadName;
    private final String loggerName;
    private final String sourceName;
    private final String formattedDetail;
    private final String level;

    public LogEvent(String threadName, String loggerName, String sourceName, String formattedDetail, String level) {
        this.threadName = threadName;
        this.loggerName = loggerName;
        this.sourceName = sourceName;
        this.formattedDetail = formattedDetail;
        this.level = level;
    }

    public String getThreadName() {
        return threadName;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public String getSourceName() {
        return sourceName;
    }

    public String getFormattedDetail() {
        return formattedDetail;
    }

    public String getLevel() {
        return level;
    }

    @Override
    public String getSummary() {
        // The summary drops the thread and source, e.g. level "INFO", logger "a.b" and text "done"
        // give "INFO a.b: done".
        return level + " " + loggerName + ": " + formattedDetail;
    }
}
