/*
 * Carries commands, status and log events over JMS. Each object is wrapped in an ObjectMessage and
 * published through a short-lived session and producer from TopicSessionFactory. Incoming commands
 * are handed to a fixed pool of five threads, where MessageHandler stores the message's
 * correlation ID, reply destination, origin and command in thread-locals before calling the
 * listener. sendCommand, sendMessage, reply, isReplyRequested and noAutoReply read those
 * thread-locals, so they only see a command's context on the pool thread handling it. Status
 * consumers are kept per listener so they can later be closed.
 */
package org.galvirio.ccs.bus.jms;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.log4j.Logger;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.BusMessage;
import org.galvirio.ccs.bus.Command;
import org.galvirio.ccs.bus.CommandAck;
import org.galvirio.ccs.bus.CommandAckOrReply;
import org.galvirio.ccs.bus.CommandListener;
import org.galvirio.ccs.bus.CommandReply;
import org.galvirio.ccs.bus.LogEvent;
import org.galvirio.ccs.bus.LogListener;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.PriorityLevel;
import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.bus.StatusListener;

public class JMSMessagingFactory extends MessagingFactory {
    /**
     * Per-thread context written by MessageHandler.run; values stay on the pooled thread after the
     * handler returns and are replaced only when the next Command, CommandReply or CommandAck is
     * handled there.
     */
    ThreadLocal<String> localCorrelID = new ThreadLocal<String>();
    ThreadLocal<Destination> localReplyTo = new ThreadLocal<Destination>();
    ThreadLocal<String> localOrigin = new ThreadLocal<String>();
    ThreadLocal<Command> localCommand = new ThreadLocal<Command>(); //XXX this one used for associating with reply
    
    /**
     * Random per-instance key that sendCommand stamps on every outgoing command, overwriting any
     * key already set.
     */
    String token = UUID.randomUUID().toString();
    
    @Override
    public String getToken() {
        return token;
    }    
    protected static Logger log = Logger.getLogger("lsst.ccs.JMSMessagingFactory");

    //incoming commands are handled on this thread pool
    ExecutorService exec = Executors.newFixedThreadPool(5);
    
    @Override
    public void addCommandListener(final CommandListener l) {
        // A null selector makes the overload below take the subscriber without a selector.
        addCommandListener(l, null);
    }

    /**
     * Holds only the listener created by the most recent addCommandListener call.
     */
    MessageListener commandMessageListener;

    @Override
    public void addCommandListener(final CommandListener l, String selector) {
        log.debug("adding command listener, selector='"+selector+"'");
        
        
        // Each registration opens its own session and consumer, which stay open to keep receiving.
        Session session = TopicSessionFactory.getSessionFactory().getTopicSession();
        MessageConsumer sub;
        if (selector==null) {
            sub = TopicSessionFactory.getSessionFactory().getCommandSubscriber(session);
        } else {
            sub = TopicSessionFactory.getSessionFactory().getCommandSubscriber(session, selector);
        }
        
        
        try {
            MessageListener ml = new MessageListener() {
                @Override
                public void onMessage(Message msg) {
                    if (msg instanceof ObjectMessage) {
                        log.debug("MessageListener got jms message on command");
                        // Deserialization and the listener callback run on a pool thread rather
                        // than the JMS delivery thread, and that pool thread is where the
                        // thread-locals for reply() get set.
                        MessageHandler mh = new MessageHandler((ObjectMessage)msg, l);
                        exec.execute(mh);
                    } else {
                        log.warn("Message  type "+msg.getClass().getName()+" not handled "+msg);
                    }
                }
            };
            sub.setMessageListener(ml);
            commandMessageListener = ml;
        } catch (JMSException e) {
            throw new RuntimeException(e);
        }    
    }

    
    @Override
    public void addStatusListener(final StatusListener l) {
        addStatusListener(l, null);
    }
    
    /**
     * Lets removeStatusListener find and close the consumer created for a given listener; a
     * concurrent map because registration and removal may come from different threads.
     */
    Map<StatusListener, MessageConsumer> statusConsumers = new ConcurrentHashMap<>();

    @Override
    public void addStatusListener(final StatusListener l, String selector) {
        log.debug("adding status listener, selector='"+selector+"'");

        Session session = TopicSessionFactory.getSessionFactory().getTopicSession();
        // Unlike the command path, the selector is passed through even when null.
        MessageConsumer sub = TopicSessionFactory.getSessionFactory().getStatusSubscriber(session, selector);
        MessageListener ml = new MessageListener() {
            @Override
            public void onMessage(Message msg) {
                if (msg instanceof ObjectMessage) {
                    log.debug("MessageListener got jms message on status");
                    Object payload;
                    try {
                        payload = ((ObjectMessage)msg).getObject();
                    } catch (JMSException e) {
                        // A payload that cannot be deserialized is logged and dropped here,
                        // whereas the log listener below throws instead.
                        log.error("Got Object Message, could not deserialize: missing class?", e);
                        return;
                    }
                    if (payload instanceof Status) {
                        // Only Status payloads reach the listener; any other object type is only
                        // logged.
                        l.onStatus((BusMessage)payload);
                    } else {
                         log.warn("Message payload type "+payload.getClass().getName()+" not handled "+payload);
                    }
                } else {
                    log.warn("Message  type "+msg.getClass().getName()+" not handled "+msg);
                }
            }
        };
        try {
            sub.setMessageListener(ml);
        } catch (JMSException ex) {
            log.error(ex);
            throw new RuntimeException(ex);
        }
        statusConsumers.put(l, sub);
    }

    @Override
    public void removeStatusListener(StatusListener l) {
        try {
            // Closing the consumer stops further deliveries to that listener's MessageListener.
            statusConsumers.remove(l).close();
        } catch (JMSException ex) {
            log.error(ex);
            throw new RuntimeException(ex);
        }
    }
    
    
    @Override
    public void addLogListener(final LogListener l) {
        addLogListener(l, null);
    }
    
    @Override
    public void addLogListener(final LogListener l, String selector) {
        log.debug("adding log listener, selector='"+selector+"'");

        Session session = TopicSessionFactory.getSessionFactory().getTopicSession();
        MessageConsumer sub = TopicSessionFactory.getSessionFactory().getLogSubscriber(session, selector);
        MessageListener ml = new MessageListener() {
            @Override
            public void onMessage(Message msg) {
                if (msg instanceof ObjectMessage) {
                    log.debug("MessageListener got jms message on log");
                    Object payload;
                    try {
                        payload = ((ObjectMessage)msg).getObject();
                    } catch (JMSException e) {
                        // Here a deserialization failure escapes from onMessage as a
                        // RuntimeException rather than being logged and skipped.
                        throw new RuntimeException(e);
                    }
                    if (payload instanceof LogEvent) {
                        l.onLog((LogEvent)payload);
                    } else {
                         log.warn("Message payload type "+payload.getClass().getName()+" not handled "+payload);
                    }
                } else {
                    log.warn("Message  type "+msg.getClass().getName()+" not handled "+msg);
                }
            }
        };
        try {
            sub.setMessageListener(ml);
        } catch (JMSException ex) {
            log.error(ex);
            throw new RuntimeException(ex);
        }
    }
    
    @Override
    public void sendCommand(Command cmd) {
        cmd.setKey(token);
        //set commands origin if it has not been yet
        if (cmd.getOrigin()==null) {
            cmd.setOrigin(Subsystem.getCurrentSubsystemName());
        }

        //reuse the correlation id of the command being handled on this thread, if any
        if (cmd.getCorrelId() == null) {
            // Precedence is an ID already on the command, then the current thread's, then a fresh
            // UUID; e.g. sending from inside onCommand for a command with ID "abc" gives the new
            // command "abc", so both can be matched up.
            cmd.setCorrelId(localCorrelID.get());
        }
            
        //add correlation id to command
        if (cmd.getCorrelId() == null) {
            cmd.setCorrelId(UUID.randomUUID().toString());
        }
        
        Session sess = TopicSessionFactory.getSessionFactory().getTopicSession();
        MessageProducer send = TopicSessionFactory.getSessionFactory().getCommandPublisher(sess);
        try {
            ObjectMessage m = sess.createObjectMessage();
            m.setObject(cmd);
            // The "destination" property set next lets receivers filter commands by target
            // subsystem through a message selector.
            m.setJMSType(cmd.getMessageType());
            m.setStringProperty("destination", cmd.getDestination());
            m.setJMSPriority(convertToJMSPriority(cmd.getPriorityLevel()));
            if (cmd.getCorrelId()!= null) {
                m.setJMSCorrelationID(cmd.getCorrelId());
            }
            log.debug("sending command "+cmd);
            // sendMessage closes the session in its finally block, so the session is already
            // closed by the time control returns here.
            sendMessage(m, sess, send);
            sess.close();
        } catch (JMSException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Maps bus levels onto the JMS 0–9 scale: CRITICAL to 9, the highest; OPERATION to 5; INFO to
     * 4, the JMS default; DEBUG to 0. A null level throws NullPointerException at the switch, and
     * only an unlisted constant reaches the default return.
     */
    public static int convertToJMSPriority(PriorityLevel level) {
        switch (level) {
            case CRITICAL : return 9;
            case OPERATION : return 5;
            case INFO : return 4;
            case DEBUG : return 0;
        }
        return Message.DEFAULT_PRIORITY;
    }
    
    @Override
    public void sendStatus(Status s) {
        if (s.getOrigin()==null) {
            s.setOrigin(Subsystem.getCurrentSubsystemName());
        }
            
        Session sess = TopicSessionFactory.getSessionFactory().getTopicSession();
        MessageProducer send = TopicSessionFactory.getSessionFactory().getStatusPublisher(sess);
        try {
            ObjectMessage m = sess.createObjectMessage();
            m.setObject(s);
            m.setJMSType(s.getMessageType());
            m.setJMSTimestamp(System.currentTimeMillis());                
            m.setJMSPriority(convertToJMSPriority(s.getPriorityLevel()));
            // Status and log messages are addressed to "*" instead of one subsystem, so they go to
            // every receiver.
            m.setStringProperty("destination", "*");
            log.debug("sending status "+s);
            sendMessage(m, sess, send);
            sess.close();
        } catch (JMSException e) {
            log.error(e);
            throw new RuntimeException(e);
        }        
    }
    
    @Override
    public void sendLogEvent(LogEvent evt) {
        // The log path leaves origin and correlation ID as given; sendMessage may still fill the
        // JMS correlation ID from the current thread.
        Session sess = TopicSessionFactory.getSessionFactory().getTopicSession();
        MessageProducer send = TopicSessionFactory.getSessionFactory().getLogPublisher(sess);
        try {
            ObjectMessage m = sess.createObjectMessage();
            m.setObject(evt);
            m.setJMSType(evt.getMessageType());
            m.setStringProperty("destination", "*");
            m.setJMSPriority(convertToJMSPriority(evt.getPriorityLevel()));
            log.debug("sending log "+evt);
            sendMessage(m, sess, send);
            sess.close();
        } catch (JMSException e) {
            log.error(e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Shared by all three publish methods: it fills the JMS correlation ID from the current thread
     * if unset, applies priority and reply-to, sends, closes the producer, and always closes the
     * session, even when send fails.
     */
    protected void sendMessage(ObjectMessage m, Session sess, MessageProducer sender) {
        try {
            if (m.getJMSCorrelationID() == null) {
                // Status and log events sent while a command is being handled thus inherit that
                // command's correlation ID; outside a handler the thread-local is usually null.
                m.setJMSCorrelationID(localCorrelID.get());
            }
            m.setJMSMessageID("0");

            // send(m) gives the message the producer's priority: use the one set from its level
            sender.setPriority(m.getJMSPriority());
            // Every outgoing message names the command topic as its reply-to, so replies to
            // commands from this class take the topic branch in reply().
            m.setJMSReplyTo(TopicSessionFactory.getSessionFactory().getCommandTopic());   
            m.setJMSTimestamp(System.currentTimeMillis());                
            sender.send(m);
            sender.close();
        } catch (JMSException e) {
            log.error("Error sending message",e);
            throw new RuntimeException(e);
        } finally {
            try {
                sess.close();
            } catch (JMSException e) {
                log.error("Error closing JMS session",e);
                throw new RuntimeException(e);
            }
        }
    }
    
    /**
     * One instance per received command-topic message; it runs on the pool and sets the
     * thread-local context before dispatching to the listener.
     */
    class MessageHandler implements Runnable {

        ObjectMessage msg;
        CommandListener l;

        public MessageHandler(ObjectMessage msg, CommandListener l) {
            this.msg = msg;
            this.l = l;
        }
        
        @Override
        public void run() {
            try {
                // Deserialization happens here on the pool thread; a failure is logged and the
                // message dropped without touching the thread-locals.
                Object payload = msg.getObject();
                if (payload instanceof Command) {
                    // All four values are set for a command, so reply() called from onCommand goes
                    // to the sender's reply-to with the sender's origin as the "destination"
                    // property.
                    localCorrelID.set(msg.getJMSCorrelationID());
                    localReplyTo.set(msg.getJMSReplyTo());
                    localOrigin.set(((Command)payload).getOrigin());
                    localCommand.set((Command)payload);
                    l.onCommand((Command)payload);
                } else if (payload instanceof CommandReply) {
                    // For replies and acks only the correlation ID is kept, so isReplyRequested is
                    // false during onReply and onAck, and sends made there keep the same
                    // correlation ID.
                    localCorrelID.set(msg.getJMSCorrelationID());
                    //not used but for safety set to null
                    localReplyTo.set(null);
                    localOrigin.set(null); //otherwise can get something funny happening if the use reply in onReply()
                    localCommand.set(null);
                    l.onReply((CommandReply)payload);
                } else if (payload instanceof CommandAck) {
                    localCorrelID.set(msg.getJMSCorrelationID());
                    //not used but for safety set to null
                    localReplyTo.set(null);
                    localOrigin.set(null);
                    localCommand.set(null);
                    l.onAck((CommandAck)payload);
                } else {
                    // An unrecognised payload leaves the thread-locals holding whatever the
                    // previous message on this thread set.
                    log.warn("Message payload type "+payload.getClass().getName()+" not handled "+payload);
                }                    
            } catch (JMSException ex) {
                log.error("Problem receiving message, class not handled?",ex);
                return;
            }
        }
    }
    
    /**
     * Tells whether the command being handled on the current thread has a reply destination.
     */
    @Override
    public boolean isReplyRequested() {
        // True only while a handled command's reply-to is still set, meaning noAutoReply has not
        // been called on this thread since it arrived.
        if (localReplyTo.get()!=null) {
            return true;
        } else {
            return false;
        }
    }
    
    @Override
    public void noAutoReply() {
        // Clears only the reply destination; correlation ID, origin and command stay, so a later
        // reply() still carries the correlation ID but has a null destination and takes the topic
        // branch.
        localReplyTo.set(null);
    }    
    
    @Override
    public void reply(CommandAckOrReply reply) {
        //reply destination and origin of the command being handled on this thread, if any
        Destination dest = localReplyTo.get();
        String destSystem = localOrigin.get();
        
        //add correlation id to reply if not set
        if (reply.getCorrelId()==null) {
            // An explicit correlation ID on the reply wins; otherwise it inherits the one from the
            // command being handled, e.g. "abc" from the example in sendCommand.
            reply.setCorrelId(localCorrelID.get());
        }
        
        // Outside command handling, or after a reply or ack was handled on this thread, this sets
        // a null original command.
        reply.setOriginalCommand(localCommand.get());
        
        if (reply.getOrigin()==null) {
            reply.setOrigin(Subsystem.getCurrentSubsystemName());
        }
        
        log.debug("sending reply "+reply+" to "+dest+"["+destSystem+"]");

        //if queue, use a queue session, else use a topic session

        if (dest instanceof Queue) {
            Session sess = QueueSessionFactory.getSessionFactory().getQueueSession();
            MessageProducer sender = QueueSessionFactory.getSessionFactory().getCommandReplySender(sess, dest);
            try {
                ObjectMessage m = sess.createObjectMessage();
                m.setObject(reply);

                // The JMS type is chosen from the reply's class: CommandReply gives
                // "lsst.commandreply" and any other CommandAckOrReply is labelled as an ack.
                if (reply instanceof CommandReply) {
                    m.setJMSType("lsst.commandreply");
                } else {
                    m.setJMSType("lsst.commandack");
                }
                // The command's origin becomes the "destination" property, so the original sender
                // can select its own replies.
                m.setStringProperty("destination", destSystem);
                m.setJMSCorrelationID(reply.getCorrelId());
                sender.send(m);
            } catch (JMSException e) {
                log.error(e);
                throw new RuntimeException(e);
            } finally {
                // Closing quietly keeps a close failure from hiding the JMSException already
                // thrown by the send.
                closeQuietly(sess);
            }
        } else {
            Session sess = TopicSessionFactory.getSessionFactory().getTopicSession();
            MessageProducer sender = TopicSessionFactory.getSessionFactory().getCommandReplyPublisher(sess, dest);
            try {
                ObjectMessage m = sess.createObjectMessage();
                m.setObject(reply);

                if (reply instanceof CommandReply) {
                    m.setJMSType("lsst.commandreply");
                } else {
                    m.setJMSType("lsst.commandack");
                }
                m.setStringProperty("destination", destSystem); //hmm dubious if destination is topic
                m.setJMSCorrelationID(reply.getCorrelId());
                sender.send(m);
            } catch (JMSException e) {
                log.error(e);
                throw new RuntimeException(e);
            } finally {
                closeQuietly(sess);
            }
        }
    }

    /** Closing the session also closes its producer, whether or not the send succeeded. */
    private static void closeQuietly(Session sess) {
        // Failures are logged and swallowed rather than rethrown, unlike the session close in
        // sendMessage, which rethrows.
        try {
            sess.close();
        } catch (JMSException e) {
            log.error("Error closing JMS session", e);
        }
    }
}
