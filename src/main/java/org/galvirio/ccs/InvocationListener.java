package org.galvirio.ccs;

/**
 * Notified before a command is invoked; an implementation may veto the call
 * by throwing an InvocationVetoException.
 */
public interface InvocationListener { 
    /**
     * Varargs: parms arrives as an array, which is empty when no arguments are passed.
     */
    void beforeInvocation(String commandOriginator, String commandName, Object... parms) throws InvocationVetoException;
}
