package org.galvirio.ccs.bus;

/**
 * Receives the messages of the status bus.
 */
public interface StatusListener {

    void onStatus(BusMessage s);
}
