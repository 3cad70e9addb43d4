package org.galvirio.ccs;

/**
 * Reports a hardware problem. Failures of several components are chained: each new exception
 * carries the previous one as a suppressed exception, so all of them are reported.
 */
public class HardwareException extends Exception {

    private static final long serialVersionUID = 1L;

    public HardwareException(String message) {
        super(message);
    }

    public HardwareException(Exception cause, HardwareException previous) {
        super(cause);
        if (previous != null) {
            addSuppressed(previous);
        }
    }
}
