/*
 * Exercises library rules that need no running bus. The SystemState tests check canProcess and
 * nextState for commands built by StateTest.cmd with two boolean flags, against two executors.
 * Other tests check the value-keeping of CurrentCommandContext and BulkSettingException, and the
 * argument check of ConfigurableProxy. The last test checks the default methods of
 * HardwareController and ClearAlertHandler, and that two deprecated classes print a notice to
 * System.out.
 */
package org.galvirio.ccs;

import static org.galvirio.ccs.SystemState.*;
import static org.galvirio.ccs.state.StateTest.cmd;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.CommandExecutor;
import org.galvirio.ccs.command.annotations.Command.CommandType;
import org.galvirio.ccs.framework.*;
import org.galvirio.ccs.framework.ClearAlertHandler.ClearAlertCode;
import org.galvirio.ccs.subsystem.monitor.Line;
import org.galvirio.ccs.subsystem.monitor.MonitorCommands;
import org.junit.jupiter.api.Test;

class LibraryTest {

    @Test
    void systemStateRules() {
        // Two executors whose single method returns false and true respectively; they are the only
        // difference between the single and multi cases.
        CommandExecutor single = () -> false, multi = () -> true;
        // The three commands set neither flag, only the first flag, and only the second flag of
        // cmd.
        Command plain = cmd(false, false), runner = cmd(true, false), waiter = cmd(false, true);
        assertTrue(Ready.canProcess(plain, single));
        assertEquals(Active, Ready.nextState(plain, single));
        // In Active, a command with neither flag is refused even with multi. The first flag is
        // accepted only with multi, and the second flag is accepted even with single.
        assertFalse(Active.canProcess(plain, multi));
        assertFalse(Active.canProcess(runner, single));
        assertTrue(Active.canProcess(runner, multi));
        assertTrue(Active.canProcess(waiter, single));
        // Offline refuses a command that has both flags, even with multi.
        assertFalse(Offline.canProcess(cmd(true, true), multi));
        assertTrue(InError.canProcess(plain, single));
        assertTrue(Recovering.canProcess(plain, single));
        // Unlike Ready, which moves to Active, InError stays InError after processing.
        assertEquals(InError, InError.nextState(plain, single));
    }

    @Test
    void apiClassesKeepTheirValues() {
        // The command type and the parameters are both null here. The next asserts show that these
        // come back as an empty Optional and a zero-length array.
        CurrentCommandContext c = new CurrentCommandContext("lib-origin", "cmd", null, null);
        assertFalse(c.getCommandType().isPresent());
        assertEquals(0, c.getParms().length);
        assertTrue(new CurrentCommandContext("o", "c", CommandType.ACTION, null).getCommandType().isPresent());
        c.setContextData("data");
        assertEquals("data", c.getContextData().get());
        // Setting null makes the context data empty again rather than holding null.
        c.setContextData(null);
        assertFalse(c.getContextData().isPresent());

        Map<String, String> parms = new HashMap<>(Map.of("a", "1"));
        BulkSettingException e = new BulkSettingException("m", parms, true, null);
        // The map is changed after the exception is built. Because the exception still reports
        // only "a", it keeps its own copy, and the next line shows that copy cannot be modified.
        parms.put("b", "2");
        assertEquals(Map.of("a", "1"), e.getProcessedParms());
        assertThrows(UnsupportedOperationException.class, () -> e.getProcessedParms().put("c", "3"));

        assertThrows(IllegalArgumentException.class, () -> new ConfigurableProxy(null));
    }

    @Test
    void defaultsAndDeprecatedClasses() throws Exception {
        // Declares no methods, so every call below uses the interfaces' defaults.
        class Both implements HardwareController, ClearAlertHandler {
        }
        Both b = new Both();
        assertEquals(TreeWalkerDiag.GO, b.checkHardware());
        // The default checkStopped does not throw.
        b.checkStopped();
        assertEquals(ClearAlertCode.UNKNOWN_ALERT, b.canClearAlert(null, null));

        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped to capture what the deprecated constructors print, and the finally
        // block restores it even when an assertion fails.
        System.setOut(new PrintStream(buf, true));
        try {
            assertInstanceOf(org.galvirio.ccs.monitor.Line.class, new Line());
            new MonitorCommands(null);
        } finally {
            System.setOut(out);
        }
        // The captured output is passed as the failure message, so a failed run shows what was
        // printed.
        assertTrue(buf.toString().contains("Use org.galvirio.ccs.monitor.Line instead"), buf.toString());
    }
}
