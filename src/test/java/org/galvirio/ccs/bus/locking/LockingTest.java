/*
 * Checks LockArbitrator rules on slash-separated paths, using two tokens and two owners. The
 * arbitrator refuses a request that meets a path locked under another token at, below or above the
 * requested path, but only on whole path segments. It also checks that a subsystem locked through
 * a BusMaster rejects commands from other agents, including those sent to a sub-path, accepts the
 * owner's commands, and accepts everyone's again after unlocking. await retries a step until it
 * holds, for at most 5 seconds.
 */
package org.galvirio.ccs.bus.locking;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Callable;

import org.galvirio.ccs.BusMaster;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.CommandExecutor;
import org.galvirio.ccs.bus.CommandRejectedException;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.data.AgentInfo.AgentType;
import org.galvirio.ccs.bus.utils.SynchronousCommandAgent;
import org.galvirio.ccs.startup.GenericSubsystemBoot;
import org.junit.jupiter.api.Test;

/** The arbitrator's rules, and a subsystem obeying the locks that a bus master takes. */
class LockingTest {

    /**
     * Static, and arbitratorRules leaves its locks held, so paths under lockTest stay taken for
     * the life of this instance.
     */
    static final LockArbitrator arb = new LockArbitrator();

    static class Ping extends Command {
        Ping(String dest) {
            destination = dest;
        }

        @Override
        public Object execute(CommandExecutor s) {
            return "ok";
        }
    }

    @Test
    void arbitratorRules() {
        arb.handleLockRequest("lockTest/a/b", "t1", true, "o1");
        // The same token asking again for the same path with true is refused.
        assertThrows(RuntimeException.class, () -> arb.handleLockRequest("lockTest/a/b", "t1", true, "o1"));
        // Another token cannot take a path below one that t1 holds, while t1 itself can.
        assertThrows(RuntimeException.class, () -> arb.handleLockRequest("lockTest/a/b/c", "t2", true, "o2"));
        arb.handleLockRequest("lockTest/a/b/c", "t1", true, "o1");
        // A path above t1's lock is refused to t2 as well.
        assertThrows(RuntimeException.class, () -> arb.handleLockRequest("lockTest/a", "t2", true, "o2"));
        arb.handleLockRequest("lockTest/x/bc", "t2", true, "o2");
        // "x/bc" does not cover "x/b", so t1 gets x/b while t2 holds x/bc.
        arb.handleLockRequest("lockTest/x/b", "t1", true, "o1");
        // A false request on x/b from t2 is refused. The same request from t1 succeeds, after
        // which t2's true request on x/b is granted.
        assertThrows(RuntimeException.class, () -> arb.handleLockRequest("lockTest/x/b", "t2", false, "o2"));
        arb.handleLockRequest("lockTest/x/b", "t1", false, "o1");
        arb.handleLockRequest("lockTest/x/b", "t2", true, "o2");
    }

    @Test
    void lockedSubsystemObeysOwner() throws Exception {
        Subsystem target = GenericSubsystemBoot.startSubsystem("lockTarget", AgentType.WORKER);
        BusMaster master = new BusMaster();
        master.setName("lockMaster");
        master.start();
        SynchronousCommandAgent owner = new SynchronousCommandAgent(MessagingFactory.getInstance().forSubsystem("lockMaster"));
        SynchronousCommandAgent other = new SynchronousCommandAgent(MessagingFactory.getInstance().forSubsystem("lockOther"));
        // a request that reaches the arbitrator while it is busy is refused: ask again
        await(() -> {
            // lockSubsystem is called again on each retry until another agent's command is
            // rejected.
            master.lockSubsystem("lockTarget");
            return refused(other, "lockTarget");
        });
        // The lock also covers destinations below the locked subsystem.
        assertTrue(refused(other, "lockTarget/part"));
        // The owner, which uses the master's own factory name, is still obeyed.
        assertEquals("ok", owner.invoke(new Ping("lockTarget"), 5000));
        await(() -> {
            master.unlockSubsystem("lockTarget");
            return !refused(other, "lockTarget");
        });
        master.shutdown();
        target.shutdown();
    }

    /**
     * Returns true only on CommandRejectedException; any other failure propagates and fails the
     * test.
     */
    static boolean refused(SynchronousCommandAgent agent, String dest) throws Exception {
        try {
            agent.invoke(new Ping(dest), 5000);
            return false;
        } catch (CommandRejectedException e) {
            return true;
        }
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Example: if done stays false, it is called about every 200 ms, and the assertTrue fails
        // once 5000 ms have passed. If done is true at once, there is no sleep.
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }
}
