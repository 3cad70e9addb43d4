package org.galvirio.ccs.bus.data;

import java.io.Serializable;

/**
 * An alert that an agent can raise: an id and a description.
 */
public class Alert implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String alertId;
    private final String description;

    public Alert(String alertId, String description) {
        this.alertId = alertId;
        this.description = description;
    }

    public String getAlertId() {
        return alertId;
    }

    public String getDescription() {
        return description;
    }
}
