package org.galvirio.ccs.bus;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.bus.jms.JMSMessagingFactory;

/**
 * Entry point to the message bus: sends and listens for commands, replies, status and log events.
 * Each subsystem gets its own factory, and so its own token, from {@link #forSubsystem(String)}.
 */
public abstract class MessagingFactory {

    private static MessagingFactory instance;
    private static final Map<String, MessagingFactory> factories = new HashMap<>();

    protected String subsystemName;

    public static synchronized MessagingFactory getInstance() {
        if (instance == null) {
            instance = new JMSMessagingFactory();
        }
        return instance;
    }

    /** The factory of the named subsystem, of this factory's class, made once per name. */
    public MessagingFactory forSubsystem(String name) {
        synchronized (factories) {
            MessagingFactory fac = factories.get(name);
            if (fac == null) {
                try {
                    fac = getClass().getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
                fac.subsystemName = name;
                factories.put(name, fac);
            }
            return fac;
        }
    }

    public String getSubsystemName() {
        return subsystemName;
    }

    /** The key that this factory puts on the commands it sends. */
    public abstract String getToken();

    public abstract void addCommandListener(CommandListener l);

    public abstract void addCommandListener(CommandListener l, String selector);

    public abstract void addStatusListener(StatusListener l);

    public abstract void addStatusListener(StatusListener l, String selector);

    public abstract void removeStatusListener(StatusListener l);

    public abstract void addLogListener(LogListener l);

    public abstract void addLogListener(LogListener l, String selector);

    public abstract void sendCommand(Command cmd);

    public abstract void sendStatus(Status s);

    public abstract void sendLogEvent(LogEvent evt);

    /** Whether the command handled on the current thread expects a reply. */
    public abstract boolean isReplyRequested();

    /** Stops the command handled on the current thread from being replied to. */
    public abstract void noAutoReply();

    /** Replies to the command handled on the current thread. */
    public abstract void reply(CommandAckOrReply reply);
}
