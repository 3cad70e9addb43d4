/*
 * Wraps an object as a configurable component that also serves as a CCSProxy, holding a non-null
 * delegate that is set only in the constructor.
 */
package org.galvirio.ccs.framework;

import org.galvirio.ccs.CCSProxy;

public class ConfigurableProxy extends ConfigurableComponent implements CCSProxy {
    
    private Object delegate;

    public ConfigurableProxy(Object delegate) {
        super();
        // Null is rejected here, so getDelegate never returns null.
        if (delegate == null) {
            throw new IllegalArgumentException("delegate argument cannot be null");
        }
        this.delegate = delegate;
    }

    @Override
    public Object getDelegate() {
        return delegate;
    }
    
}
