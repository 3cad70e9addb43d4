package org.galvirio.ccs;

/**
 * Hooks an agent service receives ahead of the components' own lifecycle steps. Each does nothing
 * by default.
 */
public interface ServiceLifecycle {

    /** Called on the services before the components are initialized. */
    default void preInit() {
    }

    /** Called on the services before the components are started. */
    default void preStart() {
    }

    /** Called on the services when the agent shuts down. */
    default void preShutdown() {
    }
}
