package org.galvirio.ccs.mbean;

/**
 * JMX finds this interface by the class name plus MBean; rename both together.
 */
public interface CheckStatusMBean {

    /**
     * Get the status.
     * @return String describing the status.
     */
    public String getStatus();

}
