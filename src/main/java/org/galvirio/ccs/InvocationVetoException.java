package org.galvirio.ccs;

/**
 * Thrown when an invocation is refused.
 */
public class InvocationVetoException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvocationVetoException(String message) {
        super(message);
    }
}
