package org.galvirio.ccs.scripting;

/**
 * Selects the status bus messages a script waits for.
 */
public interface ScriptingStatusBusMessageFilter {

    boolean accept(ScriptingStatusBusMessage message);
}
