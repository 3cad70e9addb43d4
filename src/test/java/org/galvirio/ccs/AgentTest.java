/*
 * Boots the agent described by agent/badhw under the name agentHw, whose hardware controllers are
 * Bad instances that fail every check. A status listener on another subsystem's factory captures
 * agentHw's status objects as strings. The test expects the first one to be "InError" and
 * checkHardware to fail with bad2's error as the cause and hw's as a suppressed error. After
 * shutdown, STOPPED must show checkStopped ran for hw and then bad2.
 */
package org.galvirio.ccs;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.bus.StatusListener;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.framework.HardwareController;
import org.galvirio.ccs.framework.TreeWalkerDiag;
import org.junit.jupiter.api.Test;

public class AgentTest {

    /**
     * Static and shared, so it must hold no names before this test for the order assertion at the
     * end to pass.
     */
    static final List<String> STOPPED = new ArrayList<>();

    /** A hardware controller of agent/badhw.groovy whose checks fail. */
    public static class Bad implements HardwareController {
        /**
         * The node name injected through LookupName, used both in the error messages and in
         * STOPPED.
         */
        @LookupName String name;

        public TreeWalkerDiag checkHardware() throws HardwareException {
            throw new HardwareException("broken " + name);
        }

        public void checkStopped() throws HardwareException {
            STOPPED.add(name);
            throw new HardwareException("moving " + name);
        }
    }

    @Test
    void hardwareFailureLeavesAgentInError() throws Exception {
        BlockingQueue<Object> states = new LinkedBlockingQueue<>();
        StatusListener listener = m -> {
            // Keeps only Status messages whose origin is the booted agent, because other
            // subsystems publish on the same bus.
            if ("agentHw".equals(m.getOrigin()) && m instanceof Status) {
                states.add(((Status) m).getObject().toString());
            }
        };
        MessagingFactory fac = MessagingFactory.getInstance().forSubsystem("agentHwListener");
        fac.addStatusListener(listener);
        Subsystem s = BootUtils.getSubsystemFromFile("agent/badhw", null, "agentHw");
        try {
            s.start();
            // poll returns null after 5 seconds if no status came, which fails this equality.
            assertEquals("InError", states.poll(5, TimeUnit.SECONDS));
            HardwareException e = assertThrows(HardwareException.class, s::checkHardware);
            // The thrown exception wraps bad2's failure as its cause, and hw's failure sits under
            // the first suppressed exception.
            assertEquals("broken bad2", e.getCause().getMessage());
            assertEquals("broken hw", e.getSuppressed()[0].getCause().getMessage());
        } finally {
            // Runs even when an assertion fails, so the agent stops and the listener is removed
            // before the next test.
            s.shutdown();
            fac.removeStatusListener(listener);
        }
        // Checked after shutdown, and requires both names in exactly this order.
        assertEquals(List.of("hw", "bad2"), STOPPED);
    }
}
