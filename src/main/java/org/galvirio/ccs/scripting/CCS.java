package org.galvirio.ccs.scripting;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.bus.BusMessage;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.StatusListener;
import org.galvirio.ccs.utilities.logging.Logger;
import org.galvirio.ccs.utilities.tracers.Names;

/**
 *
 * This is the main class for scripting interface.
 *
 *
 * To be used like this: <pre>
 *{@code
 *
 * import org.galvirio.ccs.scripting.*;
 *
 * ...
 * ScriptingSubsystemWrapper raft = CCS.attachSubsystem("SMK1");
 *
 * ScriptingCommandResponse resp = raft.synchCommand(10, "bootRaft", "bootConfig");
 *
 * }
 * </pre>
 */
public abstract class CCS {

    /**
     * A single flag for the whole JVM, read on every command by every wrapper, including wrappers
     * attached earlier.
     */
    private static boolean throwExceptions = true;
    /**
     * Keeps each bus-side wrapper so that removal can find the one created for a given scripting
     * listener.
     */
    private static ArrayList<ScriptingStatusBusListenerWrapper> listeners = new ArrayList<ScriptingStatusBusListenerWrapper>();
    private static Logger logger = Logger.getLogger("org.galvirio.ccs.scripting");

    // Retrieve the messaging factory
    private static final MessagingFactory fac = MessagingFactory.getInstance().forSubsystem(Names.almostUniqueAgentName("CCS-script"));

    /**
     * Together with abstract, this prevents instances; everything here is static.
     */
    private CCS() {}

    /**
     * Set behaviour for scripting wrapper methods.
     *
     * If this method is invoked by a script with a parameter 'true', the
     * methods at ScriptingSubsystemWrapper would throw a ScriptingTimeoutException
     * when command execution times-out.
     * If set by a script as 'false', the methods would return ScriptingCommandResponse
     * with a timeout exception instead.
     *
     * When calling {@link ScriptingSubsystemWrapper#asynchCommand(java.lang.String, java.lang.Object[])}
     * it might throw and exception that happened during message sending. By
     * default ('true') the call throws that exception. If set by a script to
     * 'false', a Future over the exception is returned instead.
     */
    public static void setThrowExceptions(boolean throwExceptions) {
        CCS.throwExceptions = throwExceptions;
    }

    public static boolean getThrowExceptions() {
        return throwExceptions;
    }

    /**
     * Attach some sub-system for further scripting management
     *
     * @param subsystemName Name of the subsystem configured at the subsystem
     * scripting registration phase
     * @return ScriptingSubsystemWrapper for the subsystem
     */
    public static ScriptingSubsystemWrapper attachSubsystem(String subsystemName) throws RuntimeException {
        // Each call builds a new wrapper with its own messaging factory and command agent.
        return new ScriptingSubsystemWrapper(subsystemName);
    }

    /**
     * Registers a listener for status bus messages.
     *
     * @param listener the listener to register
     */
    public static void addStatusBusListener(ScriptingStatusBusListener listener) {
        // A new wrapper is made per registration, so adding the same listener twice subscribes it
        // twice and takes two removals.
        ScriptingStatusBusListenerWrapper busListener = new ScriptingStatusBusListenerWrapper(listener);
        listeners.add(busListener);
        logger.finest("Adding listener " + listeners.size());
        fac.addStatusListener(busListener, "");
    }

    /**
     * Unregisters a listener previously added with addStatusBusListener.
     *
     * @param listener the listener to remove
     */
    public static void removeStatusBusListener(ScriptingStatusBusListener listener) {

        // Matches by identity and removes only the first wrapper found. It returns right after
        // removing, so the loop never continues over the modified list.
        for (ScriptingStatusBusListenerWrapper l : listeners) {
            if (l.getScriptingStatusBusListener() == listener) {

                fac.removeStatusListener(l);
                listeners.remove(l);
                logger.finest("Removed listener " + listeners.size());
                return;
            }
        }
        // When nothing matches, the call only logs a warning.
        logger.warning("Could not remove listener " + listener);
    }

    /**
     * Waits for the first status bus message accepted by the filter.
     *
     * @param filter selects the awaited message
     * @param timeout maximum wait in seconds
     * @return the matching message, or null if none arrived in time
     */
    public static ScriptingStatusBusMessage waitForStatusBusMessage(ScriptingStatusBusMessageFilter filter, int timeout) throws ScriptingTimeoutException {
        // The queue holds one message, so a match arriving before poll waits is kept; later
        // matches are dropped, and only the first one is returned.
        BlockingQueue<ScriptingStatusBusMessage> synchQueue = new ArrayBlockingQueue<ScriptingStatusBusMessage>(1);
        ScriptingStatusBusListenerImpl innerListener = new ScriptingStatusBusListenerImpl(filter, synchQueue);
        addStatusBusListener(innerListener);
        ScriptingStatusBusMessage reply = null;

        try {
            // The timeout is in seconds. On expiry this yields null instead of throwing.
            reply = synchQueue.poll(timeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            // An interrupt also returns null, with the thread's interrupt flag set again so the
            // caller can stop; the finally block still unsubscribes.
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return reply;
        } finally {
            // Always unsubscribes, so the temporary listener never outlives this call.
            removeStatusBusListener(innerListener);
        }
        return reply;
    }

    /**
     * Adapts the bus StatusListener to a scripting listener, wrapping each BusMessage.
     */
    static class ScriptingStatusBusListenerWrapper implements StatusListener {

        private ScriptingStatusBusListener scriptingListener;

        ScriptingStatusBusListenerWrapper(ScriptingStatusBusListener scriptingListener) {
            this.scriptingListener = scriptingListener;
        }

        @Override
        public void onStatus(BusMessage bm) {
            scriptingListener.onStatusBusMessage(new ScriptingStatusBusMessage(bm));
        }

        protected ScriptingStatusBusListener getScriptingStatusBusListener() {
            return scriptingListener;
        }
    }

    /**
     * Hands messages accepted by the filter over to a waiting queue.
     */
    static class ScriptingStatusBusListenerImpl implements ScriptingStatusBusListener {

        private ScriptingStatusBusMessageFilter filter;
        private BlockingQueue<ScriptingStatusBusMessage> queue;

        ScriptingStatusBusListenerImpl(ScriptingStatusBusMessageFilter filter, BlockingQueue<ScriptingStatusBusMessage> queue) {
            this.filter = filter;
            this.queue = queue;
        }

        /**
         * @see org.galvirio.ccs.scripting.ScriptingStatusBusListener#onStatusBusMessage(org.galvirio.ccs.scripting.ScriptingStatusBusMessage)
         */
        @Override
        public void onStatusBusMessage(ScriptingStatusBusMessage bm) {
            if (filter.accept(bm)) {
                logger.finest("Found match with " + bm);
                // offer never blocks the delivering thread; it drops the message if the queue
                // already holds one.
                queue.offer(bm);
            }
        }

    }
}
