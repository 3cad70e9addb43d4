package org.galvirio.ccs.bus;

import java.io.Serializable;

/**
 * Base of every message carried on the bus: who sent it, the correlation id that ties commands to
 * their replies, its priority and when it was created.
 */
public class BusMessage implements Serializable {

    private static final long serialVersionUID = 3204514867139447215L;

    private String origin;
    private String correlId;
    private PriorityLevel priorityLevel = PriorityLevel.INFO;
    private long creationTime = System.currentTimeMillis();

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getCorrelId() {
        return correlId;
    }

    public void setCorrelId(String correlId) {
        this.correlId = correlId;
    }

    public PriorityLevel getPriorityLevel() {
        return priorityLevel;
    }

    public void setPriorityLevel(PriorityLevel priorityLevel) {
        this.priorityLevel = priorityLevel;
    }

    /** Creation time, in milliseconds since the epoch. */
    public long getCreationTime() {
        return creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    /** A one-line description: the message class and its origin. */
    public String getSummary() {
        return getClass().getSimpleName() + " from " + origin;
    }

    /** The type set on the transport message: the class name. */
    public String getMessageType() {
        return getClass().getName();
    }
}
