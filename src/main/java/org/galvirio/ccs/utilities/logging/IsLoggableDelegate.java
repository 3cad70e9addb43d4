package org.galvirio.ccs.utilities.logging;

import java.util.logging.LogRecord;

/**
 * A switch that handlers consult to decide whether records are logged at all.
 */
public class IsLoggableDelegate {

    private volatile boolean loggable = true;

    public boolean isLoggable(LogRecord record) {
        return loggable;
    }

    public void setLoggable(boolean loggable) {
        this.loggable = loggable;
    }
}
