package org.galvirio.ccs.scripting;

/**
 * A script's listener for status bus messages.
 */
public interface ScriptingStatusBusListener {

    void onStatusBusMessage(ScriptingStatusBusMessage message);
}
