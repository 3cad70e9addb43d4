package org.galvirio.ccs.framework;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An exception used to deliver the result of a failed bulk parameter setting
 * operation.
 *
 */
public class BulkSettingException extends RuntimeException {

    /**
     * Own copy filled by each constructor, so later changes to the caller's map are not seen here;
     * it is never changed after construction.
     */
    private final Map<String, String> processedParms = new HashMap<String, String>();
    private final boolean fatal;

    /**
     * Leaves no processed parameters, no message and a non-fatal result.
     */
    public BulkSettingException() {
        this.fatal = false;
    }

    /**
     * an exception used to deliver the result of a failed bulk parameter
     * setting operation.
     *
     * @param message - diagnostic message
     * @param processedParms - parameters that were processed before
     * @param fatal - if true the configuration process can not continue
     * @param cause - The exception thrown during parameter processing.
     */
    public BulkSettingException(String message, Map<String, String> processedParms, boolean fatal, Throwable cause) {
        super(message, cause);
        // A null map fails here with a NullPointerException instead of being treated as empty.
        this.processedParms.putAll(processedParms);
        this.fatal = fatal;
    }

    public BulkSettingException(String message, Map<String, String> processedParms, boolean fatal) {
        super(message);
        this.processedParms.putAll(processedParms);
        this.fatal = fatal;
    }
    
    /**
     * an exception used to deliver the result of a failed bulk parameter
     * setting operation.
     *
     * @param processedParms - parameters that were processed before
     * @param fatal - if true the configuration process can not continue
     * @param cause - The exception thrown during parameter processing.
     */
    public BulkSettingException(Map<String, String> processedParms, boolean fatal, Throwable cause) {
        super(cause);
        this.processedParms.putAll(processedParms);
        this.fatal = fatal;
    }

    /**
     * Get the values of parameters that were configured before the exception
     * was thrown.
     * 
     * @return - an unmodifiable Map containing the processed parameters
     */
    public Map<String, String> getProcessedParms() {
        // Read-only view of the internal copy; callers cannot alter the recorded values through
        // it.
        return Collections.unmodifiableMap(processedParms);
    }

    /**
     * if true the configuration process can not continue and must be aborted.
     *
     * @return value of fatal
     */
    public boolean isFatal() {
        return fatal;
    }

}
