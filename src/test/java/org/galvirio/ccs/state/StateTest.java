/*
 * Checks the State rules for whether a command may be processed and which state follows it. Stub
 * commands fix two flags, and the rules are checked against a single-threaded subsystem and a
 * multithreaded one.
 */
package org.galvirio.ccs.state;

import static org.galvirio.ccs.state.State.*;
import static org.junit.jupiter.api.Assertions.*;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.CommandExecutor;
import org.galvirio.ccs.bus.data.AgentInfo.AgentType;
import org.junit.jupiter.api.Test;

public class StateTest {

    /**
     * Builds a command whose two flags are fixed and whose execute does nothing, so only the flags
     * affect the rules.
     */
    public static Command cmd(boolean runsInActive, boolean waitsForReady) {
        return new Command() {
            public boolean canRunInActiveMode() {
                return runsInActive;
            }

            public boolean canWaitForReady() {
                return waitsForReady;
            }

            public Object execute(CommandExecutor s) {
                return null;
            }
        };
    }

    @Test
    void stateRules() {
        Subsystem single = new Subsystem("state-single", AgentType.WORKER);
        // Differs from the single-threaded subsystem only by reporting itself as multithreaded.
        Subsystem multi = new Subsystem("state-multi", AgentType.WORKER) {
            public boolean isMultithreaded() {
                return true;
            }
        };
        Command plain = cmd(false, false), runner = cmd(true, false), waiter = cmd(false, true);
        assertTrue(Ready.canProcess(plain, single));
        assertEquals(Active, Ready.nextState(plain, single));
        // In Active, a command that may run in active mode is accepted only by the multithreaded
        // subsystem, while a waiting command is accepted even in single mode and leaves the state
        // at Active.
        assertFalse(Active.canProcess(plain, multi));
        assertFalse(Active.canProcess(runner, single));
        assertTrue(Active.canProcess(runner, multi));
        assertTrue(Active.canProcess(waiter, single));
        assertEquals(Active, Active.nextState(waiter, single));
        // Offline, InError and Recovering refuse even a command with both flags set, and none of
        // them changes state.
        for (State s : new State[]{Offline, InError, Recovering}) {
            assertFalse(s.canProcess(cmd(true, true), multi), s.name());
            assertEquals(s, s.nextState(plain, multi));
        }
    }
}
