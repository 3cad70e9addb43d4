/*
 * Command routed to "LockArbitrator". Its execute casts the executor to LockArbitrator and returns
 * the result of registerBusMaster for the name and key as the command's result.
 */
package org.galvirio.ccs.bus.locking;

import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.CommandExecutor;

/**
 * Registers a bus master and its key with the {@link LockArbitrator}.
 */
public class RegisterBusMasterCommand extends Command {

    private static final long serialVersionUID = 1782364090578213344L;

    private final String name;
    private final String key;

    public RegisterBusMasterCommand(String name, String key) {
        this.name = name;
        this.key = key;
        destination = "LockArbitrator";
    }

    @Override
    public Object execute(CommandExecutor s) {
        return ((LockArbitrator) s).registerBusMaster(name, key);
    }
}
