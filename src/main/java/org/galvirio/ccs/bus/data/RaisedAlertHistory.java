/*
 * Records the successive raises of one alert. addAlertRaise appends a RaisedAlertInstance holding
 * the state, cause and time, and both getLatestAlertState and toString read the last instance
 * appended. Readers get an unmodifiable view over a copy-on-write list, so it can be iterated
 * while another thread appends.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * The history of one alert: every state it was raised at, in order, with the cause and time.
 */
public class RaisedAlertHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One raise of the alert.
     */
    public static class RaisedAlertInstance implements Serializable {

        private static final long serialVersionUID = 1L;

        private final AlertState alertState;
        private final String cause;
        private final CCSTimeStamp time;

        /**
         * Package-private, so code outside this package cannot create instances directly and goes
         * through addAlertRaise of the history.
         */
        RaisedAlertInstance(AlertState alertState, String cause, CCSTimeStamp time) {
            this.alertState = alertState;
            this.cause = cause;
            this.time = time;
        }

        public AlertState getAlertState() {
            return alertState;
        }

        public String getCause() {
            return cause;
        }

        public CCSTimeStamp getCCSTimeStamp() {
            return time;
        }
    }

    private final Alert alert;
    private final List<RaisedAlertInstance> instances = new CopyOnWriteArrayList<>();

    public RaisedAlertHistory(Alert alert) {
        this.alert = alert;
    }

    public Alert getAlert() {
        return alert;
    }

    public void addAlertRaise(AlertState alertState, String cause, CCSTimeStamp time) {
        instances.add(new RaisedAlertInstance(alertState, cause, time));
    }

    public List<RaisedAlertInstance> getRaisedAlertInstancesList() {
        // The view shows raises added later, but it rejects any change made through it.
        return Collections.unmodifiableList(instances);
    }

    /**
     * @return the state of the last raise, or null if the alert was never raised
     */
    public AlertState getLatestAlertState() {
        return instances.isEmpty() ? null : instances.get(instances.size() - 1).getAlertState();
    }

    @Override
    public String toString() {
        RaisedAlertInstance last = instances.isEmpty() ? null : instances.get(instances.size() - 1);
        // For example, id "T1" last raised at ALARM with cause "over limit" gives "T1 ALARM (over
        // limit)"; with no raise the text is just "T1".
        return alert.getAlertId() + (last == null ? "" : " " + last.getAlertState() + " (" + last.getCause() + ")");
    }
}
