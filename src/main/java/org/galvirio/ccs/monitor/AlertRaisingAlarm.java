package org.galvirio.ccs.monitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.bus.states.DataProviderState;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.ClearAlertHandler;
import org.galvirio.ccs.services.alert.AlertService;

/**
 * This implementation of the AlertHandler interface produces the appropriate
 * Alerts for NOMINAL, WARNING and ALARM states. This object's {@link #getAlert(org.galvirio.ccs.bus.states.AlertState, org.galvirio.ccs.bus.states.AlertState) }
 * method must be implemented and the correct {@link AlertService} variable must
 * be injected. This is recommended by annotating it with a
 * {@link LookupField} annotation with strategy = Strategy.TREE.
 *
 * @see ClearAlertHandler
 *
 *
 */
public abstract class AlertRaisingAlarm extends Alarm implements ClearAlertHandler {

    private static final Logger LOG = Logger.getLogger(AlertRaisingAlarm.class.getName());

    /**
     * Ids of Alerts this instance has raised. canClearAlert answers only for these, and entries
     * are never removed. The copy-on-write list lets canClearAlert read while processAlarmTrigger
     * adds.
     */
    private final List<String> raisedAlertIdList = new CopyOnWriteArrayList<>();

    @LookupField(strategy = LookupField.Strategy.TREE)
    private AlertService alertService;

    @Override
    public void build() {
        // Fails at build time rather than on the first trigger, where raiseAlert would need this
        // service.
        if (alertService == null) {
            throw new RuntimeException("AlertRaisingAlarm instances must be part of the agent object tree. The AlertService instance must be non null.");
        }
        super.build();
    }

    /**
     * Provides the Alert corresponding to the current and old Alarm states.
     * This method should provide null if no Alert is to be raised for the
     * combination of current and old Alarm states.
     *
     * @param currentAlarmState the current Alarm state as an AlertState
     * @param oldAlarmState the previous Alarm state as an AlertState
     * @return the Alert to be raised By this AlertHandler.
     */
    abstract public Alert getAlert(AlertState currentAlarmState, AlertState oldAlarmState);

    /**
     * Overrides the Alarm method, packaging a call to the abstract method
     * getAlert for subclasses to implement. This method will forward the
     * Alert if it is not null to the AlertService to be raised.
     *
     *
     */
    @Override
    void processAlarmTrigger(String alarmCause) {
        // Unlike Alarm, eventParm is not consulted here. Any Alarm state other than ALARM, WARNING
        // or NOMINAL, such as OFF_LINE, makes getAlertState throw IllegalArgumentException.
        AlertState alertState = getAlertState(getAlarmState());
        AlertState oldAlertState = getAlertState(getAlarmPreviousState());

        Alert alert = getAlert(alertState, oldAlertState);

        if (alert != null) {

            LOG.log(getLogLevel(getAlarmState()), "Processing \"{0}\" at level {1}.\nRaising Alert {2} with AlertState {3} caused by {4}.", new Object[]{description, getAlarmState(), alert.getAlertId(), alertState, alarmCause});

            alertService.raiseAlert(alert, alertState, alarmCause);

            // Each id is recorded once, however many times it is raised.
            if (!raisedAlertIdList.contains(alert.getAlertId())) {
                raisedAlertIdList.add(alert.getAlertId());
            }

        } else {

            LOG.log(Level.WARNING, "Null Alert provided, so no Alert is raised.");
        }
    }

    /**
     * Clears Alerts raised by this instance whose AlertState is at most
     * WARNING, resetting the Alarm state.
     *
     * @param alert the Alert we want to clear
     * @param state the state of the Alert.
     * @return Depending on the state of the Alert, tells the framework whether
     * this Alert can be cleared.
     * @see ClearAlertHandler#canClearAlert
     *
     */
    @Override
    public ClearAlertCode canClearAlert(Alert alert, AlertState state) {
        if (raisedAlertIdList.contains(alert.getAlertId())) {
           LOG.log(Level.INFO, "Clearing alert {0} at state {1}", new Object[]{alert, state});
           // compareTo follows AlertState declaration order, so only states declared no later than
           // WARNING are cleared.
           if (state.compareTo(AlertState.WARNING) <= 0 )  {
               // Resets the Alarm to NOMINAL and forgets channel states, so the next abnormal
               // channel report raises the Alert again.
               clearState();
               return ClearAlertCode.CLEAR_ALERT;
           } else {
               return ClearAlertCode.DONT_CLEAR_ALERT;
           }
        }
        return ClearAlertCode.UNKNOWN_ALERT;
    }

    private static AlertState getAlertState(DataProviderState state) {
        switch (state) {
            case ALARM:
                return AlertState.ALARM;
            case WARNING:
                return AlertState.WARNING;
            case NOMINAL:
                return AlertState.NOMINAL;
            default:
                throw new IllegalArgumentException("Cannot convert Alarm state " + state + " to an AlertState");
        }
    }

    private static Level getLogLevel(DataProviderState state) {
        switch (state) {
            case ALARM:
                return Level.SEVERE;
            case WARNING:
                return Level.WARNING;
            case NOMINAL:
                return Level.INFO;
            default:
                throw new IllegalArgumentException("Cannot convert Alarm state " + state + " to an log Level");
        }
    }
}
