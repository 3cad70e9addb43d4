package org.galvirio.ccs.utilities.logging;

import java.util.logging.ErrorManager;

/**
 * Shared objects of the logging set-up.
 */
public class LogManagement {

    /**
     * Where logging handlers report their own failures.
     */
    public static final ErrorManager ERROR_MANAGER = new ErrorManager();
}
