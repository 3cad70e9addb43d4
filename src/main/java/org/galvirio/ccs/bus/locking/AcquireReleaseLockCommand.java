package org.galvirio.ccs.bus.locking;

import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.CommandExecutor;

/**
 * Asks the {@link LockArbitrator} to acquire or release, under a token, the lock on a target
 * subsystem path.
 */
public class AcquireReleaseLockCommand extends Command {

    private static final long serialVersionUID = 6319877435360428811L;

    private final String target;
    private final String token;
    private final boolean acquire;

    public AcquireReleaseLockCommand(String target, String token, boolean acquire) {
        this.target = target;
        this.token = token;
        this.acquire = acquire;
        destination = "LockArbitrator";
    }

    @Override
    public Object execute(CommandExecutor s) {
        ((LockArbitrator) s).handleLockRequest(target, token, acquire, getOrigin());
        return null;
    }
}
