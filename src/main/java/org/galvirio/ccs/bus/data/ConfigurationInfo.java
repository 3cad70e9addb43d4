/*
 * Holds an agent's parameter descriptions as one serializable value; the constructor copies the
 * given list, so later changes to the caller's list are not seen here.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The configuration parameters of an agent, with their current values.
 */
public class ConfigurationInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ConfigurationParameterInfo> parameters;

    public ConfigurationInfo(List<ConfigurationParameterInfo> parameters) {
        this.parameters = new ArrayList<>(parameters);
    }

    public List<ConfigurationParameterInfo> getAllParameterInfo() {
        return parameters;
    }
}
