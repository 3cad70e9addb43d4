package org.galvirio.ccs.framework;

/**
 * Base class of the configurable parts of a modular subsystem.
 */
public class ConfigurableComponent implements Configurable {
}
