package org.galvirio.ccs.description;

import java.util.HashMap;
import java.util.Map;

/**
 * The tree of an agent's components, with unique node keys, and the arguments it was built with.
 */
public class ComponentLookup {

    private final ComponentNode top;
    private final Map<String, ComponentNode> nodes = new HashMap<>();
    private Map<String, String> buildArgs = new HashMap<>();

    public ComponentLookup(ComponentNode top) {
        this.top = top;
        nodes.put(top.getKey(), top);
    }

    public ComponentNode getTopComponentNode() {
        return top;
    }

    /**
     * Adds a node under the node of the given key.
     *
     * @throws IllegalArgumentException if the node's key is already in the lookup
     */
    public void addComponentNodeToLookup(String parentKey, ComponentNode node) {
        if (nodes.containsKey(node.getKey())) {
            throw new IllegalArgumentException("A component named " + node.getKey() + " is already in the lookup");
        }
        nodes.get(parentKey).addChild(node);
        nodes.put(node.getKey(), node);
    }

    public Map<String, String> getBuildArgs() {
        return buildArgs;
    }

    public void setBuildArgs(Map<String, String> buildArgs) {
        this.buildArgs = buildArgs;
    }
}
