/*
 * Creates one JVM-wide JMS connection lazily, on the first getSessionFactory call, and hands out
 * sessions, consumers and producers for three fixed topics. Callers first get a session and then
 * make subscribers or publishers on it. The jms helper wraps each JMS call so that a checked
 * JMSException surfaces as a RuntimeException. QueueSessionFactory makes its sessions on the same
 * connection field.
 */
package org.galvirio.ccs.bus.jms;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQTopic;

/**
 * Holds the one JMS connection of this JVM to the broker named by the system property
 * {@code org.galvirio.ccs.bus.url}, and makes sessions, subscribers and publishers on the command,
 * status and log topics.
 */
public class TopicSessionFactory {

    /**
     * Used when the system property is unset: an in-JVM broker that keeps no messages on disk and
     * registers no JMX beans.
     */
    public static final String DEFAULT_URL = "vm://localhost?broker.persistent=false&broker.useJmx=false";

    private static TopicSessionFactory instance;

    /**
     * Package-private so QueueSessionFactory can create sessions on this same connection.
     */
    final Connection connection;
    private final Topic commandTopic = new ActiveMQTopic("org.galvirio.ccs.command");
    private final Topic statusTopic = new ActiveMQTopic("org.galvirio.ccs.status");
    private final Topic logTopic = new ActiveMQTopic("org.galvirio.ccs.log");

    /** A JMS call whose JMSException is rethrown unchecked. */
    interface JmsCall<T> {
        T call() throws JMSException;
    }

    static <T> T jms(JmsCall<T> call) {
        try {
            return call.call();
        } catch (JMSException e) {
            // The JMSException becomes the cause, so callers need not declare it.
            throw new RuntimeException(e);
        }
    }

    private TopicSessionFactory() {
        ActiveMQConnectionFactory cf = new ActiveMQConnectionFactory(System.getProperty("org.galvirio.ccs.bus.url", DEFAULT_URL));
        cf.setTrustAllPackages(true);
        try {
            connection = cf.createConnection();
            // start() is needed before any consumer receives a message. If this fails, the
            // constructor throws, instance stays null, and the next getSessionFactory call tries
            // again.
            connection.start();
        } catch (JMSException e) {
            throw new RuntimeException(e);
        }
    }

    public static synchronized TopicSessionFactory getSessionFactory() {
        if (instance == null) {
            instance = new TopicSessionFactory();
        }
        return instance;
    }

    /**
     * Each call opens a new session that is not transacted and acknowledges messages
     * automatically.
     */
    public Session getTopicSession() {
        return jms(() -> connection.createSession(false, Session.AUTO_ACKNOWLEDGE));
    }

    public MessageConsumer getCommandSubscriber(Session session) {
        return getCommandSubscriber(session, null);
    }

    public MessageConsumer getCommandSubscriber(Session session, String selector) {
        return subscriber(session, commandTopic, selector);
    }

    public MessageConsumer getStatusSubscriber(Session session, String selector) {
        return subscriber(session, statusTopic, selector);
    }

    public MessageConsumer getLogSubscriber(Session session, String selector) {
        return subscriber(session, logTopic, selector);
    }

    private MessageConsumer subscriber(Session session, Topic topic, String selector) {
        // A null or empty selector gives a consumer that receives every message on the topic.
        if (selector == null || selector.isEmpty()) {
            return jms(() -> session.createConsumer(topic));
        }
        return jms(() -> session.createConsumer(topic, selector));
    }

    public MessageProducer getCommandPublisher(Session session) {
        return jms(() -> session.createProducer(commandTopic));
    }

    public MessageProducer getStatusPublisher(Session session) {
        return jms(() -> session.createProducer(statusTopic));
    }

    public MessageProducer getLogPublisher(Session session) {
        return jms(() -> session.createProducer(logTopic));
    }

    /** A publisher to the given reply destination, or to the command topic when it is null. */
    public MessageProducer getCommandReplyPublisher(Session session, Destination dest) {
        return jms(() -> session.createProducer(dest == null ? commandTopic : dest));
    }

    public Topic getCommandTopic() {
        return commandTopic;
    }
}
