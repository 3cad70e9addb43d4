package org.galvirio.ccs.description.groovy;

import java.util.Map;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;

import groovy.util.BuilderSupport;

/**
 * Builds the component tree of a Groovy description: {@code name(object) { children }} makes a
 * node keyed {@code name} holding {@code object}, and attributes given with it
 * ({@code name(object, prop: value)}) set properties of the object. The first node is the top;
 * later top-level nodes go under it.
 */
public class CCSBuilder extends BuilderSupport {

    private ComponentLookup componentLookup;

    public ComponentLookup getComponentLookup() {
        return componentLookup;
    }

    @Override
    protected void setParent(Object parent, Object child) {
        componentLookup.addComponentNodeToLookup(((ComponentNode) parent).getKey(), (ComponentNode) child);
    }

    @Override
    protected Object createNode(Object name) {
        throw new IllegalArgumentException("Node " + name + " of the description has no component");
    }

    @Override
    protected Object createNode(Object name, Object value) {
        return createNode(name, null, value);
    }

    @Override
    protected Object createNode(Object name, Map attributes) {
        return createNode(name);
    }

    @Override
    protected Object createNode(Object name, Map attributes, Object value) {
        if (attributes != null) {
            InvokerHelper.setProperties(value, attributes);
        }
        if (componentLookup == null) {
            ComponentNode top = new ComponentNode(null, name.toString(), value);
            componentLookup = new ComponentLookup(top);
            return top;
        }
        // Within a closure the builder links the node to its parent through setParent.
        ComponentNode parent = getCurrent() != null ? (ComponentNode) getCurrent() : componentLookup.getTopComponentNode();
        ComponentNode node = new ComponentNode(parent, name.toString(), value);
        if (getCurrent() == null) {
            componentLookup.addComponentNodeToLookup(parent.getKey(), node);
        }
        return node;
    }
}
