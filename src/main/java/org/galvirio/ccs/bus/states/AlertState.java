package org.galvirio.ccs.bus.states;

/**
 * The state an alert is raised at, in increasing severity.
 */
public enum AlertState {
    NOMINAL, WARNING, ALARM
}
