package org.galvirio.ccs.scripting;

/**
 * 
 * This exception is thrown when a scripted command times out
 *
 */


public class ScriptingTimeoutException extends Throwable {

    /**
     * Protected constructors limit creation to this package and subclasses. As a Throwable rather
     * than an Exception, it is not caught by catch (Exception) blocks.
     */
    protected ScriptingTimeoutException(String message) {

        super(message);

    }

    protected ScriptingTimeoutException(String message, Throwable cause) {

        super(message, cause);

    }
}
