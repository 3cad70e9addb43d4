package org.galvirio.ccs.services;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.TreeWalkerUtils;
import org.galvirio.ccs.framework.annotations.BusCommand;

/**
 * Agent service describing the commands of the agent: the {@code @BusCommand} methods of each
 * component.
 */
public class AgentCommandDictionaryService implements AgentService {

    /**
     * One command: the method name, the names of its arguments and its documentation.
     */
    public record CommandInfo(String name, List<String> argNames, String doc) implements Serializable {
    }

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Agent agent;

    @Override
    public String getAgentServiceName() {
        return "agentCommandDictionaryService";
    }

    /**
     * A serializable map from each component's node path to its commands, sorted by name.
     */
    public Map<String, List<CommandInfo>> getAgentCommandDictionary() {
        Map<String, List<CommandInfo>> dictionary = new LinkedHashMap<>();
        TreeWalkerUtils.proceduralNodeWalk(agent.getComponentLookup(), null, n -> {
            List<CommandInfo> commands = new ArrayList<>();
            for (Method m : n.getComponent().getClass().getMethods()) {
                BusCommand command = m.getAnnotation(BusCommand.class);
                if (command != null) {
                    commands.add(new CommandInfo(m.getName(), List.of(command.argNames()), command.doc()));
                }
            }
            commands.sort(Comparator.comparing(CommandInfo::name));
            dictionary.put(n.getPath(), commands);
        }, null);
        return dictionary;
    }
}
