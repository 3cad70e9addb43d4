package org.galvirio.ccs.description;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of an agent's component tree: a component under a key, with its parent and children.
 */
public class ComponentNode {

    private final ComponentNode parent;
    private final String key;
    private final Object component;
    private final List<ComponentNode> children = new ArrayList<>();

    public ComponentNode(ComponentNode parent, String key, Object component) {
        this.parent = parent;
        this.key = key;
        this.component = component;
    }

    public String getKey() {
        return key;
    }

    public Object getComponent() {
        return component;
    }

    public ComponentNode getParent() {
        return parent;
    }

    public List<ComponentNode> getChildren() {
        return children;
    }

    /**
     * The keys from the top node down to this one, joined by "/".
     */
    public String getPath() {
        return parent == null ? key : parent.getPath() + "/" + key;
    }

    void addChild(ComponentNode child) {
        children.add(child);
    }
}
