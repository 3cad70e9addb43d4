/*
 * Starts one ModularSubsystem from framework/t2f.xml for the whole class and drives it with
 * ModuleInvokerCommand and ModuleConfigCommand messages sent through a SynchronousCommandAgent on
 * its own client subsystem. Destinations are slash paths: "t2f" for the subsystem, or "t2f/a" and
 * "t2f/c/d" for nested modules. The tests share module state such as motion times and latch
 * states. Xsl is also run on the same XML, and a missing description must fail rather than hang.
 */
package org.galvirio.ccs.framework;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.ModuleConfigCommand;
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.utils.SynchronousCommandAgent;
import org.galvirio.ccs.framework.test.Xsl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A ModularSubsystem from framework/t2f.xml, driven by module commands over the embedded bus. */
class ModularSubsystemTest {

    static final SynchronousCommandAgent agent = new SynchronousCommandAgent(MessagingFactory.getInstance().forSubsystem("t2fClient"));
    static ModularSubsystem sys;

    @BeforeAll
    static void start() {
        sys = new ModularSubsystem("framework/t2f.xml");
        sys.start();
    }

    @AfterAll
    static void stop() {
        sys.shutdown();
    }

    /**
     * With unParsed true, method is one command line of a name and space-separated arguments for
     * the target to parse; otherwise the name and params are sent as given. The agent waits up to
     * 5000 ms for the reply.
     */
    static Object invoke(String dest, boolean unParsed, String method, Object... params) throws Exception {
        ModuleInvokerCommand cmd = new ModuleInvokerCommand(method, params);
        cmd.setDestination(dest);
        cmd.setUnParsed(unParsed);
        return agent.invoke(cmd, 5000);
    }

    static void config(String dest, String key, Object value) throws Exception {
        ModuleConfigCommand cmd = new ModuleConfigCommand();
        cmd.put(key, value);
        cmd.setDestination(dest);
        agent.invoke(cmd, 5000);
    }

    static void awaitState(String dest, String state) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        // Polls getState every 20 ms until its string form matches, and fails after about 3 s.
        while (!state.equals(String.valueOf(invoke(dest, false, "getState")))) {
            assertTrue(System.currentTimeMillis() < end, dest + " never " + state);
            Thread.sleep(20);
        }
    }

    @Test
    void invokeUnparsedAndConfig() throws Exception {
        assertEquals("t2f", sys.getName());
        // Sent to "t2f" but read back from module "main", so commands to the subsystem name reach
        // that module.
        invoke("t2f", false, "setMotionTimeMillis", 200);
        assertEquals(200, invoke("t2f/main", false, "getMotionTimeMillis"));
        invoke("t2f/a", true, "setMotionTimeMillis 300");
        assertEquals(300, invoke("t2f/a", false, "getMotionTimeMillis"));
        // Both an extra argument and an unknown method come back as a RuntimeException.
        assertThrows(RuntimeException.class, () -> invoke("t2f", true, "setMotionTimeMillis 1 2"));
        assertThrows(RuntimeException.class, () -> invoke("t2f", false, "noSuch"));
        config("t2f/b", "motionTimeMillis", 50);
        // A config key may carry a relative path: from t2f, "c/motionTimeMillis" reaches t2f/c,
        // and from t2f/c, "d/..." reaches t2f/c/d. The string "60" is read back as 60.
        config("t2f", "c/motionTimeMillis", "60");
        config("t2f/c", "d/motionTimeMillis", 70);
        assertEquals(50, invoke("t2f/b", false, "getMotionTimeMillis"));
        assertEquals(60, invoke("t2f/c", false, "getMotionTimeMillis"));
        assertEquals(70, invoke("t2f/c/d", false, "getMotionTimeMillis"));
    }

    @Test
    void latchOpensOnlyWhileTheOtherIsClosed() throws Exception {
        // a/b guarded by ConstraintAspect, c/d by TConstraintAspect
        for (String[] p : new String[][] {{"t2f/a", "t2f/b"}, {"t2f/c/d", "t2f/c"}}) {
            // The second open comes right after the first, so it is refused while the first is
            // still opening. The first then has to reach CLOSE before the second may open.
            invoke(p[0], false, "open");
            assertTrue(assertThrows(RuntimeException.class, () -> invoke(p[1], false, "open")).getMessage().endsWith("forbidden"));
            awaitState(p[0], "OPEN");
            invoke(p[0], false, "close");
            awaitState(p[0], "CLOSE");
            invoke(p[1], false, "open");
            awaitState(p[1], "OPEN");
        }
    }

    @Test
    void xslPrintsContextAndOneBeanPerModule() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Xsl prints to System.out, so stdout is swapped for a buffer and restored in finally even
        // if main throws.
        System.setOut(new PrintStream(buf));
        try {
            Xsl.main(new String[] {"src/test/resources/framework/t2f.xml"});
        } finally {
            System.setOut(out);
        }
        String xml = buf.toString();
        assertTrue(xml.contains("<bean id=\"context\" class=\"org.galvirio.ccs.framework.Context\">"), xml);
        assertTrue(xml.contains("<property name=\"subsystemName\" value=\"t2f\"/>"), xml);
        // Splitting on "<bean " yields one more piece than there are occurrences, so this counts 8
        // beans, the context bean included.
        assertEquals(8, xml.split("<bean ").length - 1, xml);
        assertTrue(xml.contains("<bean id=\"cd\" class=\"org.galvirio.ccs.framework.test.TConstraintAspect\" init-method=\"init\">"), xml);
        assertTrue(xml.contains("<property name=\"latchA\" ref=\"c\"/>"), xml);
    }

    @Test
    void missingDescriptionFailsWithoutHanging() {
        // The preemptive timeout runs the code on another thread and aborts it after 10 s, so a
        // hang fails the test instead of blocking the suite.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(RuntimeException.class, () -> new ModularSubsystem("framework/none.xml")));
    }
}
