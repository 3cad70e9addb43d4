package org.galvirio.ccs.framework;

/**
 * Marks an object that handles the alerts raised on its behalf.
 */
public interface AlertHandler {
}
