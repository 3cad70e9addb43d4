/*
 * Starts one WORKER subsystem, busTest, for the whole class. A SynchronousCommandAgent on the
 * busTestClient factory sends it Cmd instances and checks acknowledgements, replies and propagated
 * exceptions. Further checks cover refusal while a command is running and after the target has
 * shut down, delivery of log warnings to log listeners, the subsystem's published Ready state, and
 * the end of delivery to a removed status listener. The static latches, the status queue and the
 * agent are shared by all tests.
 */
package org.galvirio.ccs.bus;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo.AgentType;
import org.galvirio.ccs.bus.utils.SynchronousCommandAgent;
import org.galvirio.ccs.startup.GenericSubsystemBoot;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Commands, acks, replies, status and log events between subsystems on the embedded bus. */
class BusTest {

    /**
     * started is counted down when a "wait" command begins, and release lets it finish. Both are
     * one-shot latches, so the busy scenario works once per class load.
     */
    static final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
    static final BlockingQueue<BusMessage> statuses = new LinkedBlockingQueue<>();
    /**
     * Kept in a field so that heartbeatAndRemovedStatusListener can remove this same listener
     * object.
     */
    static final StatusListener listener = statuses::add;
    static final MessagingFactory fac = MessagingFactory.getInstance().forSubsystem("busTestClient");
    static final SynchronousCommandAgent agent = new SynchronousCommandAgent(fac);
    static Subsystem sys;

    /** Returns its executor's name; "fail" throws, "object" returns a non-serializable, "wait" blocks. */
    static class Cmd extends Command {
        final String what;

        Cmd(String dest, String what) {
            destination = dest;
            this.what = what;
        }

        @Override
        public Object execute(CommandExecutor s) {
            switch (what) {
                case "fail": throw new IllegalStateException("failed");
                // The returned object is not serializable, and commandAckReply expects the reply
                // "text", the result of its toString.
                case "object": return new Object() { public String toString() { return "text"; } };
                // After the wait ends, the switch falls through to return the executor's name.
                case "wait":
                    started.countDown();
                    try {
                        // The timeout keeps a test that never counts down release from blocking
                        // forever. An interrupt is ignored and the command still returns.
                        release.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
            }
            // The executor is cast to Subsystem, so its name is the reply, for example "busTest".
            return ((Subsystem) s).getName();
        }
    }

    @BeforeAll
    static void start() {
        // Registered before the subsystem starts so its early statuses are queued.
        fac.addStatusListener(listener);
        sys = GenericSubsystemBoot.startSubsystem("busTest", AgentType.WORKER);
    }

    @AfterAll
    static void stop() {
        sys.shutdown();
    }

    @Test
    void commandAckReply() throws Exception {
        // A destination below the subsystem, busTest/part, still gets an ack that is not negative.
        assertFalse(agent.getAckForCommand(new Cmd("busTest/part", ""), 5000) instanceof NegativeAck);
        assertEquals("busTest", agent.invoke(new Cmd("busTest", ""), 5000));
        assertEquals("text", agent.invoke(new Cmd("busTest", "object"), 5000));
        // An exception thrown in execute reaches the caller of invoke with its type and message.
        assertEquals("failed", assertThrows(IllegalStateException.class,
                () -> agent.invoke(new Cmd("busTest", "fail"), 5000)).getMessage());
    }

    @Test
    void busyOrOfflineRefuses() throws Exception {
        Future<Object> slow = agent.invokeFuture(new Cmd("busTest", "wait"));
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // While the "wait" command is running, a second command to the same subsystem is rejected.
        assertThrows(CommandRejectedException.class, () -> agent.invoke(new Cmd("busTest", ""), 5000));
        release.countDown();
        assertEquals("busTest", slow.get(5, TimeUnit.SECONDS));
        // After release, the slow command returns, and the subsystem accepts commands again.
        assertEquals("busTest", agent.invoke(new Cmd("busTest", ""), 5000));
        GenericSubsystemBoot.startSubsystem("busTestOff", AgentType.WORKER).shutdown();
        // busTestOff was started and shut down at once, so a command to it is rejected.
        assertThrows(CommandRejectedException.class, () -> agent.invoke(new Cmd("busTestOff", ""), 5000));
    }

    @Test
    void warningsReachLogListeners() throws Exception {
        BlockingQueue<LogEvent> logs = new LinkedBlockingQueue<>();
        fac.addLogListener(logs::add);
        Logger.getLogger("busTest").info("busTest info");
        Logger.getLogger("busTest").warning("busTest warning");
        LogEvent e;
        // Skips events from other loggers. poll returns null after 5 seconds, which ends the loop
        // and makes the next line throw.
        do {
            e = logs.poll(5, TimeUnit.SECONDS);
        } while (e != null && !"busTest".equals(e.getLoggerName()));
        // The first busTest event received must be the warning, so the info record must not arrive
        // before it.
        assertEquals("WARNING", e.getLevel());
        assertTrue(e.getFormattedDetail().contains("busTest warning"));
    }

    @Test
    void heartbeatAndRemovedStatusListener() throws Exception {
        BusMessage m;
        do {
            // Skips statuses from other origins; a 5-second timeout leaves m null and the loop
            // condition then throws.
            m = statuses.poll(5, TimeUnit.SECONDS);
        } while (!"busTest".equals(m.getOrigin()));
        assertEquals("Ready", ((Status) m).getObject().toString());
        BlockingQueue<BusMessage> kept = new LinkedBlockingQueue<>();
        // A second listener is added before the first is removed, so the status sent next can
        // confirm delivery still works.
        fac.addStatusListener(kept::add);
        fac.removeStatusListener(listener);
        statuses.clear();
        Status s = new Status("gone");
        s.setOrigin("busTestRemoved");
        fac.sendStatus(s);
        do {
            m = kept.poll(5, TimeUnit.SECONDS);
        } while (!"busTestRemoved".equals(m.getOrigin()));
        // Gives the removed listener time to receive the status before asserting that it did not.
        Thread.sleep(300);
        assertTrue(statuses.stream().noneMatch(x -> "busTestRemoved".equals(x.getOrigin())));
    }
}
