package org.galvirio.ccs.bus;

/**
 * Receives the events of the log bus.
 */
public interface LogListener {

    void onLog(LogEvent evt);
}
