package org.galvirio.ccs.utilities.tracers;

import java.util.logging.Logger;

/**
 * Trace messages at FINEST; meant to sit in assert statements.
 */
public class Tracer {

    private static final Logger LOG = Logger.getLogger(Tracer.class.getName());

    /**
     * @return true, so that {@code assert Tracer.trace(...)} never fails
     */
    public static boolean trace(String message) {
        LOG.finest(message);
        return true;
    }
}
