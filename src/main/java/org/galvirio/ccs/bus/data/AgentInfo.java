package org.galvirio.ccs.bus.data;

import java.io.Serializable;

/**
 * The name and type of an agent on the bus.
 */
public class AgentInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The kinds of agent; the order matters, since services compare types with it.
     */
    public enum AgentType {
        LISTENER, CONSOLE, SERVICE, WORKER
    }

    private final String name;
    private final AgentType type;

    public AgentInfo(String name, AgentType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public AgentType getType() {
        return type;
    }
}
