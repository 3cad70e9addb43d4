package org.galvirio.ccs.startup;

import java.util.Arrays;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.data.AgentInfo.AgentType;

/**
 * Generic class to start any subsystem
 * 
 * Accepts a mandatory "agent type" argument and an optional "agent name"
 * argument
 */
public class GenericSubsystemBoot {

    /**
     * Main method
     */
    public static void main(String[] args) throws Exception {
        // Accepts exactly one or two arguments.
        if (args.length < 1 || args.length > 2) {
            throw new IllegalArgumentException("Currently only two arguments are supported: agentType and agentName");
        }

        String agentType = args[0];
        // The argument is upper-cased first, so the agent type matches case-insensitively, e.g.
        // "worker" and "WORKER" give the same constant.
        AgentType type = null;
        try {
            type = AgentType.valueOf(agentType.toUpperCase());
        } catch (IllegalArgumentException e) {
            // an unknown name: type stays null
        }
        if (type == null) {
            throw new IllegalArgumentException("Invalid agent type: " + agentType + " Supported values are " + Arrays.asList(AgentType.values()));
        }

        // Stays null when only the agent type is given, and is passed to the Subsystem as is.
        String agentName = null;
        if (args.length == 2) {
            agentName = args[1];
        }
        
        startSubsystem(agentName, type);
    }
    
    /**
     * Start a subsystem with the given name and agent type
     * 
     * @param agentName
     * @param type
     */
    public static Subsystem startSubsystem(String agentName, AgentType type)
    {
        // Start subsystem
        Subsystem s = new Subsystem(agentName, type);
        // The subsystem is returned only after startAgent has been called.
        s.startAgent();
        return s;
    }
    
}
