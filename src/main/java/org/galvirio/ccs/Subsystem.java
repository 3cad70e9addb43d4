package org.galvirio.ccs;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.CommandAck;
import org.galvirio.ccs.bus.CommandExecutor;
import org.galvirio.ccs.bus.CommandListener;
import org.galvirio.ccs.bus.CommandReply;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.NegativeAck;
import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.bus.data.AgentInfo.AgentType;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.bus.locking.LockArbitrator.LockOwnerInfo;
import org.galvirio.ccs.bus.locking.LockUpdateCommand;
import org.galvirio.ccs.bus.locking.RegisterBusMasterCommand;
import org.galvirio.ccs.bus.utils.LogBusHandler;
import org.galvirio.ccs.framework.HardwareController;
import org.galvirio.ccs.utilities.logging.Logger;
import org.galvirio.ccs.utilities.tracers.Names;

/**
 * An agent that executes the commands sent to it on the bus, one at a time unless it is
 * multithreaded, refusing those its state or a lock held by another key does not allow. It
 * broadcasts its state periodically.
 */
public class Subsystem extends Agent implements CommandExecutor {

    private static volatile String currentSubsystemName;

    protected Logger log = Logger.getLogger("org.galvirio.ccs.subsystem");
    protected volatile boolean shuttingDown = false;

    private volatile SystemState state = SystemState.Offline;
    private final Object stateLock = new Object();
    private final Map<String, LockOwnerInfo> locks = new ConcurrentHashMap<>();
    private int statusBroadcastPeriod = 10;
    private ScheduledThreadPoolExecutor statusBroadcaster;

    public Subsystem() {
        super(null, AgentType.WORKER);
    }

    /**
     * A null name is replaced by an almost unique name made from the agent type.
     */
    public Subsystem(String name, AgentType type) {
        super(name != null ? name : Names.almostUniqueAgentName(type.name().toLowerCase()), type);
    }

    /**
     * The name of the last subsystem started in this JVM.
     */
    public static String getCurrentSubsystemName() {
        return currentSubsystemName;
    }

    public void start() {
        startAgent();
    }

    @Override
    public void startAgent() {
        currentSubsystemName = getName();
        super.startAgent();
    }

    /**
     * Starts the subsystem, checks its hardware, then joins the bus: log handler, command
     * listener, Ready state, status broadcast and a shutdown hook.
     */
    @Override
    protected void onStart() {
        doStart();
        try {
            checkHardware();
        } catch (HardwareException e) {
            log.error("Hardware check failed for " + getName(), e);
            state = SystemState.InError;
        }
        postStart();
        MessagingFactory fac = MessagingFactory.getInstance().forSubsystem(getName());
        java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
        LogBusHandler logBusHandler = null;
        for (java.util.logging.Handler handler : rootLogger.getHandlers()) {
            if (handler instanceof LogBusHandler) {
                logBusHandler = (LogBusHandler) handler;
            }
        }
        if (logBusHandler == null) {
            rootLogger.addHandler(new LogBusHandler(getName(), fac));
        } else {
            logBusHandler.setMessagingFactory(fac);
        }
        fac.addCommandListener(new CommandListener() {
            @Override
            public void onCommand(Command cmd) {
                handleCommand(cmd, fac);
            }

            @Override
            public void onReply(CommandReply reply) {
                log.debug("Got reply " + reply);
            }

            @Override
            public void onAck(CommandAck ack) {
                log.debug("Got ack " + ack);
            }
        }, "destination = '" + getName() + "' OR destination LIKE '" + getName() + "/%'");
        if (state != SystemState.InError) {
            state = SystemState.Ready;
        }
        // The broadcaster's thread is not a daemon: it keeps the JVM, and so the agent, running
        // until shutdown, also when nothing is broadcast.
        statusBroadcaster = new ScheduledThreadPoolExecutor(1, r -> new Thread(r, "statusBroadcaster-" + getName()));
        statusBroadcaster.prestartCoreThread();
        if (statusBroadcastPeriod > 0) {
            statusBroadcaster.scheduleAtFixedRate(() -> sendStatus(state.getPublishedState()), 0, statusBroadcastPeriod, TimeUnit.SECONDS);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown));
    }

    /** Called first when the subsystem starts. */
    protected void doStart() {
    }

    /** Called when the subsystem has started and checked its hardware. */
    protected void postStart() {
    }

    public boolean isMaster() {
        return false;
    }

    @Override
    public boolean isMultithreaded() {
        return false;
    }

    /**
     * Checks the hardware of every {@link HardwareController} component; the failures are chained
     * in the exception thrown.
     */
    public void checkHardware() throws HardwareException {
        HardwareException failures = null;
        for (HardwareController controller : getComponents(HardwareController.class)) {
            try {
                controller.checkHardware();
            } catch (Exception e) {
                failures = new HardwareException(e, failures);
            }
        }
        if (failures != null) {
            throw failures;
        }
    }

    /**
     * The period of the state broadcast, in seconds; 0 turns it off. It takes effect at start.
     */
    public void setStatusBroadcastPeriod(int seconds) {
        this.statusBroadcastPeriod = seconds;
    }

    public void registerAsBusMaster() {
        MessagingFactory fac = MessagingFactory.getInstance().forSubsystem(getName());
        fac.sendCommand(new RegisterBusMasterCommand(getName(), fac.getToken()));
    }

    public void publishSubsystemDataOnStatusBus(KeyValueDataList data) {
        sendStatus(data);
    }

    /**
     * Sets the lock held on the target, or removes it when info is null.
     */
    public void setLock(String target, LockOwnerInfo info) {
        if (info == null) {
            locks.remove(target);
        } else {
            locks.put(target, info);
        }
    }

    /**
     * Stops the broadcast, tells the services, checks that the hardware is stopped and goes
     * Offline.
     */
    public void shutdown() {
        shuttingDown = true;
        if (statusBroadcaster != null) {
            statusBroadcaster.shutdown();
        }
        getComponents(ServiceLifecycle.class).forEach(ServiceLifecycle::preShutdown);
        for (HardwareController controller : getComponents(HardwareController.class)) {
            try {
                controller.checkStopped();
            } catch (Exception e) {
                log.error("Hardware not stopped in " + getName(), e);
            }
        }
        state = SystemState.Offline;
    }

    private void handleCommand(Command cmd, MessagingFactory fac) {
        if (cmd instanceof LockUpdateCommand) {
            try {
                cmd.execute(this);
            } catch (Exception e) {
                log.error("Lock update failed: " + cmd, e);
            }
            return;
        }
        String refusal = getLockRefusal(cmd);
        SystemState previous;
        synchronized (stateLock) {
            previous = state;
            if (refusal == null && !previous.canProcess(cmd, this)) {
                refusal = "Command " + cmd + " cannot be processed by " + getName() + " in state " + previous;
            }
            if (refusal == null) {
                state = previous.nextState(cmd, this);
            }
        }
        if (refusal != null) {
            fac.reply(new NegativeAck(refusal));
            return;
        }
        fac.reply(new CommandAck());
        Object result;
        try {
            result = cmd.execute(this);
        } catch (Exception e) {
            log.warn("Command " + cmd + " failed", e);
            result = e;
        } finally {
            state = previous;
        }
        if (fac.isReplyRequested()) {
            fac.reply(new CommandReply(result == null || result instanceof Serializable ? result : result.toString()));
        }
    }

    /**
     * The reason to refuse the command when its destination or a parent path is locked under
     * another key, else null.
     */
    private String getLockRefusal(Command cmd) {
        String path = cmd.getDestination();
        while (path != null) {
            LockOwnerInfo info = locks.get(path);
            if (info != null && !info.token.equals(cmd.getKey())) {
                return cmd.getDestination() + " is locked: " + info;
            }
            path = path.contains("/") ? path.substring(0, path.lastIndexOf('/')) : null;
        }
        return null;
    }

    private void sendStatus(Serializable object) {
        Status status = new Status(object);
        status.setOrigin(getName());
        MessagingFactory.getInstance().forSubsystem(getName()).sendStatus(status);
    }
}
