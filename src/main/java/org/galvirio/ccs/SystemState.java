/*
 * Decides, per state, whether a command may be processed by a given executor and which state
 * follows. The base methods reject every command and keep the current state, so each constant
 * overrides only the rules where it differs.
 */
package org.galvirio.ccs;

import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.CommandExecutor;
import org.galvirio.ccs.state.PublishedState;

enum SystemState {
    /**
     * Offline keeps the default rejection and always stays Offline.
     */
    Offline {
        @Override
        public SystemState nextState(Command c, CommandExecutor sys) {
            return this;
        }
    },
    Ready {
        @Override
        public SystemState nextState(Command c, CommandExecutor sys) {
            // Ready accepts any command and moves to Active.
            return Active;
        }

        @Override
        public boolean canProcess(Command c, CommandExecutor sys) {
            return true;
        }
    },
    Active {
        @Override
        public boolean canProcess(Command c, CommandExecutor sys) {
            // A multithreaded executor lets an active-mode command through; otherwise the command
            // must be able to wait for Ready. For example, a single-threaded executor with a
            // command that cannot wait is refused.
            if (sys.isMultithreaded() && c.canRunInActiveMode()) {
                return true;
            }
            if (c.canWaitForReady()) {
                return true;
            }
            return false;
        }
    },
    /**
     * InError and Recovering accept any command but keep their state, since they inherit
     * nextState.
     */
    InError {
        @Override
        public boolean canProcess(Command c, CommandExecutor sys) {
            return true;
        }

    },
    Recovering {
        @Override
        public boolean canProcess(Command c, CommandExecutor sys) {
            return true;
        }
    };
    
    public boolean canProcess(Command c, CommandExecutor sys) {
        return false;
    }
    
    public SystemState nextState(Command c, CommandExecutor sys) {
        return this;
    }
    
    /**
     * A new PublishedState is built on each call.
     */
    public PublishedState getPublishedState() {
        return new PublishedState(this);
    }
}
