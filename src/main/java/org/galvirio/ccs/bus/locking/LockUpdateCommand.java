package org.galvirio.ccs.bus.locking;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.CommandExecutor;

/**
 * Sent by the {@link LockArbitrator} to a subsystem path to tell it that a lock on it was taken
 * or released.
 */
public class LockUpdateCommand extends Command {

    private static final long serialVersionUID = -2956413309844027362L;

    private final String target;
    private final LockArbitrator.LockOwnerInfo info;
    private final boolean locked;

    public LockUpdateCommand(String target, LockArbitrator.LockOwnerInfo info, boolean locked) {
        this.target = target;
        this.info = info;
        this.locked = locked;
        destination = target;
    }

    @Override
    public Object execute(CommandExecutor s) {
        ((Subsystem) s).setLock(target, locked ? info : null);
        return null;
    }
}
