package org.galvirio.ccs.framework;

import java.util.function.Consumer;

import org.galvirio.ccs.description.ComponentLookup;
import org.galvirio.ccs.description.ComponentNode;

/**
 * Walks the tree of components of a {@link ComponentLookup}.
 */
public class TreeWalkerUtils {

    /**
     * Visits the nodes depth first from start (the top node when null), calling before on a node
     * ahead of its children and after once they are done. A null consumer is skipped.
     */
    public static void proceduralNodeWalk(ComponentLookup lookup, ComponentNode start,
            Consumer<ComponentNode> before, Consumer<ComponentNode> after) {
        ComponentNode node = start != null ? start : lookup.getTopComponentNode();
        if (before != null) {
            before.accept(node);
        }
        for (ComponentNode child : node.getChildren()) {
            proceduralNodeWalk(lookup, child, before, after);
        }
        if (after != null) {
            after.accept(node);
        }
    }
}
