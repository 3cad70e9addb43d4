package org.galvirio.ccs.framework;

/**
 * Lifecycle steps an agent calls on each of its components, in this order. Each does nothing by
 * default.
 */
public interface HasLifecycle {

    /** Called once the component tree is built and injected. */
    default void build() {
    }

    /** Called when the agent initializes its components. */
    default void init() {
    }

    /** Called when the agent starts its components. */
    default void start() {
    }
}
