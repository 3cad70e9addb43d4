package org.galvirio.ccs.bus.data;

import java.io.Serializable;

/**
 * Description of one configuration parameter of a component: where it is, its type, its current
 * value as text, its category and whether it is final.
 */
public class ConfigurationParameterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String componentPath;
    private final String parameterName;
    private final String type;
    private final String currentValue;
    private final String categoryName;
    private final boolean isFinal;

    public ConfigurationParameterInfo(String componentPath, String parameterName, String type, String currentValue,
            String categoryName, boolean isFinal) {
        this.componentPath = componentPath;
        this.parameterName = parameterName;
        this.type = type;
        this.currentValue = currentValue;
        this.categoryName = categoryName;
        this.isFinal = isFinal;
    }

    public String getComponentPath() {
        return componentPath;
    }

    public String getParameterName() {
        return parameterName;
    }

    /**
     * @return the component path and the parameter name, joined by "/"
     */
    public String getPathName() {
        return componentPath + "/" + parameterName;
    }

    public String getType() {
        return type;
    }

    public String getCurrentValue() {
        return currentValue;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public boolean isFinal() {
        return isFinal;
    }
}
