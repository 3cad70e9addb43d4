package org.galvirio.ccs.config;

import java.util.Comparator;
import java.util.Objects;

import org.galvirio.ccs.bus.data.ConfigurationParameterInfo;

/**
 * Helpers for configuration parameters kept in local properties files.
 */
public class LocalConfigurationDAO {

    /**
     * Orders parameters by their path name.
     */
    public static final Comparator<ConfigurationParameterInfo> configurationParameterComparator
            = Comparator.comparing(ConfigurationParameterInfo::getPathName);

    /**
     * A properties file line {@code path/name = value}; a null value is written empty.
     */
    public static String toPropertyString(ConfigurationParameterInfo parmInfo) {
        return parmInfo.getPathName() + " = " + Objects.toString(parmInfo.getCurrentValue(), "");
    }
}
