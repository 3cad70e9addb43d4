package org.galvirio.ccs.bus;

/**
 * What executes commands: a subsystem.
 */
public interface CommandExecutor {

    boolean isMultithreaded();
}
