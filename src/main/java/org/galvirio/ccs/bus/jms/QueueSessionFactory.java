package org.galvirio.ccs.bus.jms;

import javax.jms.Destination;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Makes sessions and senders for replies to queue destinations, on the connection of
 * {@link TopicSessionFactory}.
 */
public class QueueSessionFactory {

    private static final QueueSessionFactory instance = new QueueSessionFactory();

    public static QueueSessionFactory getSessionFactory() {
        return instance;
    }

    public Session getQueueSession() {
        return TopicSessionFactory.jms(() -> TopicSessionFactory.getSessionFactory().connection.createSession(false, Session.AUTO_ACKNOWLEDGE));
    }

    public MessageProducer getCommandReplySender(Session session, Destination dest) {
        return TopicSessionFactory.jms(() -> session.createProducer(dest));
    }
}
