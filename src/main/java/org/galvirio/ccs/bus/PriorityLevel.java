package org.galvirio.ccs.bus;

/**
 * Priority of a bus message, highest first.
 */
public enum PriorityLevel {
    CRITICAL, OPERATION, INFO, DEBUG
}
