package org.galvirio.ccs.framework;

/**
 * Exception signalling a failure in a configuration service operation.
 *
 */
public class ConfigurationServiceException extends RuntimeException {

    /**
     * Unchecked, so no throws clause is needed; the cause is kept.
     */
    public ConfigurationServiceException(String s, Throwable cause) {
        super(s, cause);
    }
}
