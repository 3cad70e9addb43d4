/*
 * Starts one ModularSubsystem from framework/t2s.xml for the class and attaches a scripting
 * wrapper to it through CCS. Commands go either synchronously with a timeout, or asynchronously as
 * futures, each as a parsed command line or a plain command. Failures are thrown or returned as
 * the result depending on the global CCS throw-exceptions switch, which tests restore in finally.
 * Raw SynchronousCommandAgents check acks. Status listeners and waitForStatusBusMessage depend on
 * t2s broadcasting status often.
 */
package org.galvirio.ccs.scripting;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.CommandAck;
import org.galvirio.ccs.bus.CommandExecutor;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.NegativeAck;
import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.bus.utils.SynchronousCommandAgent;
import org.galvirio.ccs.framework.ModularSubsystem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Scripts drive a ModularSubsystem (framework/t2s.xml) over the embedded bus. */
class ScriptingTest {

    static ModularSubsystem sys;
    static ScriptingSubsystemWrapper t2s;

    @BeforeAll
    static void start() {
        sys = new ModularSubsystem("framework/t2s.xml");
        // A short broadcast period, so status messages arrive well within the tests' waits.
        sys.setStatusBroadcastPeriod(1);
        sys.start();
        t2s = CCS.attachSubsystem("t2s");
    }

    @AfterAll
    static void stop() {
        sys.shutdown();
    }

    @Test
    void commandsReturnResultsOrExceptions() throws Throwable {
        t2s.synchCommandLine(5, "setMotionTimeMillis 250");
        assertEquals(250, t2s.synchCommand(5, "getMotionTimeMillis").getResult());
        t2s.asynchCommandLine("setMotionTimeMillis 260").get(5, SECONDS);
        assertEquals(260, t2s.asynchCommand("getMotionTimeMillis").get(5, SECONDS));
        assertThrows(RuntimeException.class, () -> t2s.synchCommand(5, "noSuch"));
        // With throwing off, the same failure comes back as the result object instead of being
        // thrown.
        CCS.setThrowExceptions(false);
        try {
            assertTrue(t2s.synchCommand(5, "noSuch").getResult() instanceof RuntimeException);
        } finally {
            CCS.setThrowExceptions(true);
        }
        SynchronousCommandAgent agent = new SynchronousCommandAgent(MessagingFactory.getInstance().forSubsystem("t2sClient"));
        ModuleInvokerCommand cmd = new ModuleInvokerCommand("getState");
        cmd.setDestination("t2nobody");
        // invokeAsync returns at once with the command's correlation id, even when no one serves
        // the destination.
        assertEquals(agent.invokeAsync(cmd), cmd.getCorrelId());
        cmd = new ModuleInvokerCommand("getState");
        cmd.setDestination("t2s");
        // getAckForCommand returns the ack itself, and t2s accepts the command when idle.
        assertEquals(CommandAck.class, agent.getAckForCommand(cmd, 5000).getClass());
    }

    /** Replies after a while. */
    static class Slow extends Command {
        Slow() {
            // destination is set on the field directly because Slow is sent as a plain Command.
            destination = "t2s";
        }

        @Override
        public Object execute(CommandExecutor s) {
            try {
                // Keeps t2s busy for 1 s so that a second command arrives while it runs; an
                // interrupt is re-flagged rather than dropped.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "slow";
        }
    }

    @Test
    void oneAgentServesACallAndAnAckOnlyCallAtOnce() throws Exception {
        SynchronousCommandAgent agent = new SynchronousCommandAgent(MessagingFactory.getInstance().forSubsystem("t2sBoth"));
        // The call runs on another thread, and an exception is returned as the value so the future
        // always completes.
        CompletableFuture<Object> slow = CompletableFuture.supplyAsync(() -> {
            try {
                return agent.invoke(new Slow(), 4000);
            } catch (Exception e) {
                return e;
            }
        });
        // Gives Slow time to reach t2s before the second command is sent.
        Thread.sleep(300);
        ModuleInvokerCommand cmd = new ModuleInvokerCommand("getState");
        cmd.setDestination("t2s");
        // t2s refuses commands while it runs Slow: the ack is negative
        assertEquals(NegativeAck.class, agent.getAckForCommand(cmd, 5000).getClass());
        // After the negative ack the same agent still gets Slow's reply within its 4000 ms.
        assertEquals("slow", slow.get());
    }

    @Test
    void timeoutThrowsOrComesInResponse() throws Throwable {
        ScriptingSubsystemWrapper none = CCS.attachSubsystem("t2nobody");
        // No one serves t2nobody, so a 1 s wait ends in ScriptingTimeoutException, which is thrown
        // or returned depending on the switch.
        assertThrows(ScriptingTimeoutException.class, () -> none.synchCommand(1, "getState"));
        CCS.setThrowExceptions(false);
        try {
            assertTrue(none.synchCommandLine(1, "getState").getResult() instanceof ScriptingTimeoutException);
        } finally {
            CCS.setThrowExceptions(true);
        }
    }

    @Test
    void statusListenerAddRemove() throws Exception {
        BlockingQueue<ScriptingStatusBusMessage> got = new LinkedBlockingQueue<>();
        ScriptingStatusBusListener l = m -> {
            // Other agents share the bus, so only messages from t2s are kept.
            if ("t2s".equals(m.getOrigin())) got.add(m);
        };
        CCS.addStatusBusListener(l);
        ScriptingStatusBusMessage m = got.poll(5, SECONDS);
        assertNotNull(m);
        assertEquals(Status.class.getName(), m.getClassName());
        assertTrue(m.getSummary().contains("Ready"), m.getSummary());
        CCS.removeStatusBusListener(l);
        // Messages queued before removal are discarded, so 2.5 s of silence shows the listener is
        // no longer called.
        got.clear();
        assertNull(got.poll(2500, java.util.concurrent.TimeUnit.MILLISECONDS));
    }

    @Test
    void waitForStatusBusMessage() throws Throwable {
        assertEquals("t2s", CCS.waitForStatusBusMessage(s -> "t2s".equals(s.getOrigin()), 5).getOrigin());
        // When the predicate never matches, the call returns null after 1 s instead of throwing.
        assertNull(CCS.waitForStatusBusMessage(s -> false, 1));
    }
}
