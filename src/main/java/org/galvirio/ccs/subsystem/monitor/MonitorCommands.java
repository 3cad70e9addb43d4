package org.galvirio.ccs.subsystem.monitor;

import org.galvirio.ccs.monitor.Monitor;

/**
 * This class has been deprecated and is empty.
 */
@Deprecated
public class MonitorCommands {
    /**
     * The monitor argument is ignored, so construction does nothing, even with null.
     */
    @Deprecated
    public MonitorCommands(Monitor monitor) {
    }
}
