package org.galvirio.ccs;

/**
 * A CCS-compliant shim around another object.
 */
public interface CCSProxy {
    
    /**
     * The object wrapped by this proxy
     * @return the delegate
     */
    public Object getDelegate();
}
