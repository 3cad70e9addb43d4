/*
 * Registers a status MBean with the JVM's platform MBean server as part of the agent's component
 * lifecycle. The constructor attaches this service to the top component node; init later creates a
 * CheckStatus bean and registers it under a fixed object name.
 */
package org.galvirio.ccs.mbean;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * Start the MBean server as a DSI managed service.
 */
public class MBeanService implements HasLifecycle {

    private final Logger log = Logger.getLogger("org.galvirio.ccs.mbean");

    /**
     * Constructor register with DSI.
     */
    public MBeanService(Agent agent) {
        ComponentLookup lookup = agent.getComponentLookup();
        lookup.addComponentNodeToLookup(lookup.getTopComponentNode().getKey(), 
                new ComponentNode(lookup.getTopComponentNode(), "mbeanService", this));
    }

    /**
     * Setup standard MBean server and register monitor mbeans.
     * 
     */
    @Override
    public void init() {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName mbeanName = new ObjectName("org.galvirio.ccs.mbean:type=CheckStatus");
            CheckStatus mbean = new CheckStatus();
            // A second registration under the same name throws, which the catch below only logs.
            mbs.registerMBean(mbean, mbeanName);
            log.info("MBean CheckStatus registered successfully");
        } catch (Exception e) {
            // Exceptions are logged, not rethrown, so init returns normally even when registration
            // fails.
            log.severe("Failed to start JMX server.", e);
        }
    }
}
