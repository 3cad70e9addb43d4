package org.galvirio.ccs.state;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.Command;

/**
 * Set of standard states for a subsystem.
 */
public enum State {

    Offline {
        @Override
        public State nextState(Command c, Subsystem sys) {
            return this;
        }
    },
    // this state means "the subsystem is ready for processing (asynchronous) Commands"

    Ready {

        @Override
        public State nextState(Command c, Subsystem sys) {
            // Any command taken in Ready moves the subsystem to Active.
            return Active;
        }

        @Override
        public boolean canProcess(Command c, Subsystem sys) {
            // every command is accepted in this state
            return true;
        }

    },
    Active {

        @Override
        public boolean canProcess(Command c, Subsystem sys) {
            // Accepted when a multithreaded subsystem can run it alongside the current work, or
            // when the command may wait for Ready.
            if ((sys.isMultithreaded() && c.canRunInActiveMode()) || c.canWaitForReady()) {
                return true;
            }
            return false;
        }

    },
    // task is in error - no automatic recovery, someone needs to reinitialize it
    InError,
    // a recovery command has been sent, no work can be done
    Recovering;

    /**
     * Offline, InError and Recovering keep this default, so they accept no commands.
     */
    public boolean canProcess(Command c, Subsystem sys) {
        return false;
    }

    /**
     * Only Ready overrides this to change state.
     */
    public State nextState(Command c, Subsystem sys) {
        return this;
    }

}
