package org.galvirio.ccs.bus.states;

/**
 * The state of a data provider. The declaration order is the order of severity.
 */
public enum DataProviderState {
    OFF_LINE, DISABLED, NOMINAL, WARNING, ALARM
}
