package org.galvirio.ccs.scripting;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.ModuleInvokerCommand;
import org.galvirio.ccs.bus.utils.SynchronousCommandAgent;
import org.galvirio.ccs.utilities.tracers.Names;

/**
 * This is the subsystem scripting wrapper implementation
 *
 */
public class ScriptingSubsystemWrapper {

    private String subsystemName;
    private SynchronousCommandAgent cmdAgent;
    private final MessagingFactory fac;

    /**
     * Creates a subsystem script wrapper
     *
     * To get a subsystem wrapper from a script one can use
     * org.galvirio.ccs.scripting.CCS class in the following way:
     *
     * <pre>
     *{@code
     *
     * ScriptingSubsystemWrapper raft =
     * CCS.attachSubsystem("SMK1");
     *
     * }
     * </pre>
     *
     * @param subsystemName Name of the subsystem configured in the
     * configuration file at the subsystem side
     */
    protected ScriptingSubsystemWrapper(String subsystemName) {

        // The agent name derives from the subsystem name and is made almost unique, so several
        // wrappers for one subsystem get distinct names.
        fac = MessagingFactory.getInstance().forSubsystem(Names.almostUniqueAgentName("scriptingWrapper-" + subsystemName));
        cmdAgent = new SynchronousCommandAgent(fac);
        this.subsystemName = subsystemName;

    }

    /**
     * Issue a synchronous command
     *
     * <pre>
     *{@code
     * ScriptingCommandResponse resp = raft.synchCommand(3, "bootRaft", "bootConfig");
     * }
     * </pre>
     * @param timeout The timeout for the command, in seconds
     * @param commandName Name of the subsystem's command
     * @param args The argument for this command
     * @return ScriptingCommandResponse holding the command result or the exception
     * @throws ScriptingTimeoutException
     * @throws Exception
     */
    public ScriptingCommandResponse synchCommand(int timeout, String commandName, Object... args) throws ScriptingTimeoutException, Exception {
        ModuleInvokerCommand cmd = new ModuleInvokerCommand(commandName, args);
        return internalSynchCommand(timeout, cmd);
    }

    // A helper method to be used internally from synchCommand/synchCommandLine.
    private ScriptingCommandResponse internalSynchCommand(int timeout, ModuleInvokerCommand cmd) throws ScriptingTimeoutException, Exception {

        try {

            cmd.setDestination(subsystemName);
            // Seconds become milliseconds, for example 10 gives 10000. Timeouts must stay below
            // 2147484 s for the product to fit in an int.
            Object result = cmdAgent.invoke(cmd, timeout * 1000);
            return new ScriptingCommandResponse(result);
        } catch (TimeoutException ex) {
            ScriptingTimeoutException timeoutException = new ScriptingTimeoutException( "timeout", ex);
            // The global flag decides between throwing and returning a response that carries the
            // failure.
            if(CCS.getThrowExceptions()) {
                throw timeoutException;

            }
            return new ScriptingCommandResponse(timeoutException);
        } catch (Exception e) {
            if(CCS.getThrowExceptions()) {
                throw e;

            }
            return new ScriptingCommandResponse(e);
        }
    }

    /**
     * Issue a synchronous command given as a string
     *
     * @param timeout The timeout for the command, in seconds
     * @param command The unparsed command line
     * @return ScriptingCommandResponse holding the command result or the exception
     * @throws ScriptingTimeoutException
     * @throws Exception
     */
    public ScriptingCommandResponse synchCommandLine(int timeout, String command) throws ScriptingTimeoutException, Exception {
        // The whole line becomes the command name with no arguments, flagged as unparsed.
        ModuleInvokerCommand cmd = new ModuleInvokerCommand(command, null);
        cmd.setUnParsed(true);
        return internalSynchCommand(timeout, cmd);
    }

    /**
     * Issue an asynchronous command
     *
     * @param commandName Name of the subsystem's command
     * @param args The argument for this command
     * @return a Future over the command result
     */
    public Future<Object> asynchCommand(String commandName, Object... args) throws Exception {

        ModuleInvokerCommand cmd = new ModuleInvokerCommand(commandName, args);
        return internalAsynchCommand(cmd);

    }

    // A helper method to be used internally from asynchCommand/asynchCommandLine.
    public Future<Object> internalAsynchCommand(ModuleInvokerCommand cmd) throws Exception {

        // The destination is set here, so every asynchronous path targets this wrapper's
        // subsystem.
        cmd.setDestination(subsystemName);

        // Send the command
        Future<Object> f = null;
        try {
            f = cmdAgent.invokeFuture(cmd);
        } catch (Exception ex) {
            if(CCS.getThrowExceptions()) {
                throw ex;
            }

            //return a Future over this exception
            f = new Future<Object>() {
                @Override
                public boolean cancel(boolean mayInterruptIfRunning) {
                    return false;
                }

                @Override
                public boolean isCancelled() {
                    return false;
                }

                @Override
                public boolean isDone() {
                    return true;
                }

                @Override
                public Object get() throws InterruptedException, ExecutionException {
                    return ex;
                }

                @Override
                public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
                    return ex;
                }
            };
            


        }

               

        // Never null here: f holds either the agent's Future or the exception Future.
        return f;
    }

    /**
     * Issue an asynchronous command given as a string
     *
     * @param command The unparsed command line
     * @return a Future over the command result
     * @throws Exception
     */
    public Future<Object> asynchCommandLine(String command) throws Exception {
        ModuleInvokerCommand cmd = new ModuleInvokerCommand(command, null);
        cmd.setUnParsed(true);
        return internalAsynchCommand(cmd);

    }
}
