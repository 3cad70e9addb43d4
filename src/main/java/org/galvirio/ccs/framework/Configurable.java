package org.galvirio.ccs.framework;

/**
 * Marks an object whose bean properties may be set and whose methods may be invoked over the bus.
 */
public interface Configurable {
}
