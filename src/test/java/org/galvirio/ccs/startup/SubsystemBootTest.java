/*
 * Tests for SubsystemBoot and GenericSubsystemBoot: booting a description through main, splitting
 * the command line, refusing bad or help-only command lines, and naming a generic agent. Top and
 * Part are the components that the boot description builds. Both append to the shared static
 * EVENTS list, so each test clears it and then compares the exact order of calls. Top.last keeps
 * the most recently built Top so that the test can inspect the fields injected into it.
 */
package org.galvirio.ccs.startup;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.cli.ParseException;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo.AgentType;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.ConfigurationService;
import org.galvirio.ccs.framework.HardwareController;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.framework.TreeWalkerDiag;
import org.junit.jupiter.api.Test;

public class SubsystemBootTest {

    /**
     * Shared by every test and never reset automatically, so a test must clear it before checking
     * its contents.
     */
    static final List<String> EVENTS = new ArrayList<>();

    /** Top component of agent/boot.groovy: records what it is given and asked. */
    public static class Top implements HasCommandLineOptions, HasLifecycle {
        /**
         * Set from the constructor, so it points at the Top built by the most recent boot.
         */
        static Top last;
        /**
         * The lookup annotations fill these fields during the boot; the first test checks the
         * name, the agent, the configuration service and the two parts.
         */
        @LookupName String name;
        @LookupField Subsystem agent;
        @LookupField ConfigurationService conf;
        @LookupField List<Part> parts;

        public Top() {
            last = this;
        }

        /**
         * A first argument of "-bad" makes this throw, and the test then expects main to call
         * printHelp and raise a RuntimeException.
         */
        public void processCommandLineOptions(String[] args) throws ParseException {
            if (args.length > 0 && args[0].equals("-bad")) {
                throw new ParseException("bad");
            }
            // For the arguments "-x v -d agent/boot.groovy -a agentBoot" this records "args [-x,
            // v]", which shows that the boot options are consumed before the rest is handed over.
            EVENTS.add("args " + Arrays.toString(args));
        }

        public void printHelp() {
            EVENTS.add("help");
        }

        public void build() {
            EVENTS.add("build");
        }

        public void init() {
            EVENTS.add("init");
        }

        public void start() {
            EVENTS.add("start");
        }
    }

    public static class Part implements HardwareController {
        @LookupName String name;

        /**
         * Returning GO lets the startup check pass, so the CheckStatus MBean later reports "OK".
         */
        public TreeWalkerDiag checkHardware() {
            EVENTS.add("hw " + name);
            return TreeWalkerDiag.GO;
        }

        /**
         * Reached through agent shutdown, once per part, in the order the parts were checked.
         */
        public void checkStopped() {
            EVENTS.add("stopped " + name);
        }
    }

    @Test
    void bootsDescriptionThroughMain() throws Exception {
        // The platform MBean server is JVM-wide, so a CheckStatus bean left by an earlier boot is
        // removed first and the boot registers a fresh one.
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName mbean = new ObjectName("org.galvirio.ccs.mbean:type=CheckStatus");
        if (mbs.isRegistered(mbean)) {
            mbs.unregisterMBean(mbean);
        }
        EVENTS.clear();
        SubsystemBoot.main(new String[] {"-x", "v", "-d", "agent/boot.groovy", "-a", "agentBoot"});
        Top top = Top.last;
        // Options are processed before build, init and start, and the hardware checks of p1 and p2
        // follow last.
        assertEquals(List.of("args [-x, v]", "build", "init", "start", "hw p1", "hw p2"), EVENTS);
        assertEquals("agentTop", top.name);
        assertEquals("agentBoot", top.agent.getName());
        assertEquals("agentBoot", Subsystem.getCurrentSubsystemName());
        // The injected conf must be the same instance that the agent hands out as its
        // ConfigurationService.
        assertSame(top.agent.getAgentService(ConfigurationService.class), top.conf);
        assertEquals(2, top.parts.size());
        assertEquals("OK", mbs.getAttribute(mbean, "Status"));
        top.agent.shutdown();
        // The six boot entries occupy indices 0 to 5, so the shutdown entries are at 6 and 7.
        assertEquals(List.of("stopped p1", "stopped p2"), EVENTS.subList(6, 8));
    }

    @Test
    void splitsArguments() {
        // Traced: "-g hi" is unknown and kept; --description takes "a" and "b"; -sc is a flag, so
        // "x" is kept; -a takes "n1" and the empty string; -ic with no value gives {""}.
        String[] rest = SubsystemBoot.parseArgsCLI(
                new String[] {"-g", "hi", "--description", "a", "b", "-sc", "x", "-a", "n1", "", "-ic"});
        assertArrayEquals(new String[] {"-g", "hi", "x"}, rest);
        assertArrayEquals(new String[] {"a", "b"}, SubsystemBoot.descriptionNames);
        assertArrayEquals(new String[] {"n1", ""}, SubsystemBoot.subsystemAliases);
        assertArrayEquals(new String[] {""}, SubsystemBoot.initialConfigurationFileNames);
        assertTrue(SubsystemBoot.saveInitialConfiguration);
    }

    @Test
    void helpAndRefusedCommandLinesStartNothing() throws Exception {
        EVENTS.clear();
        // A help request prints help and builds nothing, so no args, build or start entries
        // appear.
        SubsystemBoot.main(new String[] {"-h", "-d", "agent/boot.groovy"});
        assertEquals(List.of("help"), EVENTS);
        assertThrows(RuntimeException.class, () -> SubsystemBoot.main(new String[] {"-d", "agent/boot.groovy", "-bad"}));
        assertEquals(List.of("help", "help"), EVENTS);
        // Refused cases: two aliases for one description, -ic with two descriptions, and -h with
        // no description.
        assertThrows(IllegalArgumentException.class, () -> SubsystemBoot.main(new String[] {"-d", "x", "-a", "n1", "n2"}));
        assertThrows(IllegalArgumentException.class, () -> SubsystemBoot.main(new String[] {"-d", "x", "y", "-ic"}));
        assertThrows(IllegalArgumentException.class, () -> SubsystemBoot.main(new String[] {"-h"}));
        // -c with -ic exits the JVM (status 1) before any description is read: run it in a child JVM
        File out = File.createTempFile("agentBoot", ".out");
        out.deleteOnExit();
        // The child JVM reuses this JVM's java binary and class path, and its merged output is
        // captured so that the error message can be checked.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), SubsystemBoot.class.getName(),
                "-d", "missing", "-c", "t", "-ic", "f").redirectErrorStream(true).redirectOutput(out).start();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        assertTrue(Files.readString(out.toPath()).contains("cannot be specified together"));
    }

    @Test
    void genericBootNamesAgentAndRefusesBadArguments() {
        // A null name produces "worker_" followed by six hex digits; the name stays the current
        // subsystem name even after shutdown.
        Subsystem s = GenericSubsystemBoot.startSubsystem(null, AgentType.WORKER);
        s.shutdown();
        assertTrue(s.getName().matches("worker_[0-9a-f]{6}"), s.getName());
        assertEquals(s.getName(), Subsystem.getCurrentSubsystemName());
        // Refused cases: no arguments, too many arguments, and an unknown agent type.
        assertThrows(IllegalArgumentException.class, () -> GenericSubsystemBoot.main(new String[0]));
        assertThrows(IllegalArgumentException.class, () -> GenericSubsystemBoot.main(new String[] {"worker", "a", "b"}));
        assertThrows(IllegalArgumentException.class, () -> GenericSubsystemBoot.main(new String[] {"robot"}));
    }
}
