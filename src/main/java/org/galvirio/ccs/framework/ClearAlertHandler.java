package org.galvirio.ccs.framework;

import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.states.AlertState;

/**
 * Interface for AlertHandler implemenations that can clear the Alerts they raise
 *
 *
 */
public interface ClearAlertHandler extends AlertHandler {

    /**
     * The three answers a handler can give; AlertRaisingAlarm returns UNKNOWN_ALERT for any Alert
     * whose id it never raised.
     */
    enum ClearAlertCode {
        UNKNOWN_ALERT,
        CLEAR_ALERT,
        DONT_CLEAR_ALERT
    }

    /**
     * Provides a hook to the framework (and hence to the alert service) as to
     * whether this AlertHandler is prepared to clear the provided Alert at the
     * given AlertState.
     *
     * @param alert the Alert we want to clear
     * @param alertState the state of the Alert.
     * @return the ClearAlertCode telling whether this AlertHandler wants to
     * clear the Alert. This implementation returns UNKNOWN_ALERT.
     *
     */
    default ClearAlertCode canClearAlert(Alert alert, AlertState alertState) {
        // This default lets handlers that raise no Alerts skip overriding this method.
        return ClearAlertCode.UNKNOWN_ALERT;
    }
}
