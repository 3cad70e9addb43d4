package org.galvirio.ccs.services;

import org.galvirio.ccs.bus.data.AgentInfo;

/**
 * A service that an agent finds with {@link java.util.ServiceLoader} and adds under its top node.
 */
public interface AgentService {

    /** The key of the service's node in the component tree. */
    String getAgentServiceName();

    /** Whether the service is added to the given agent; true by default. */
    default boolean startForAgent(AgentInfo agentInfo) {
        return true;
    }
}
