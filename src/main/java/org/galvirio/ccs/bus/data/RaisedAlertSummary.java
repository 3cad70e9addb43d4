package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * The alerts an agent has raised and not cleared, each with its history, by alert id.
 */
public class RaisedAlertSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, RaisedAlertHistory> raisedAlerts = new ConcurrentHashMap<>();

    /**
     * Records a raise of the alert at the given state, now.
     *
     * @return the alert's history, including this raise
     */
    public RaisedAlertHistory raiseAlert(Alert alert, AlertState alertState, String cause) {
        RaisedAlertHistory history = raisedAlerts.computeIfAbsent(alert.getAlertId(), id -> new RaisedAlertHistory(alert));
        history.addAlertRaise(alertState, cause, CCSTimeStamp.currentTime());
        return history;
    }

    /**
     * Removes the alert from the summary.
     *
     * @return its history, or null if it was not there
     */
    public RaisedAlertHistory clearAlert(String alertId) {
        return raisedAlerts.remove(alertId);
    }

    /**
     * @return the alert's history, or null if it was never raised (or was cleared)
     */
    public RaisedAlertHistory getRaisedAlert(String alertId) {
        return raisedAlerts.get(alertId);
    }
}
