package org.galvirio.ccs.services.alert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.bus.data.Alert;
import org.galvirio.ccs.bus.data.RaisedAlertHistory;
import org.galvirio.ccs.bus.data.RaisedAlertSummary;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.ClearAlertHandler;
import org.galvirio.ccs.framework.ClearAlertHandler.ClearAlertCode;
import org.galvirio.ccs.services.AgentService;

/**
 * Agent service that raises and clears alerts, keeps the summary of the raised ones and publishes
 * each change as a status on the bus.
 */
public class AlertService implements AgentService {

    private static final Logger LOG = Logger.getLogger(AlertService.class.getName());

    @LookupField(strategy = LookupField.Strategy.TREE)
    private Agent agent;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private List<ClearAlertHandler> clearAlertHandlers = new ArrayList<>();

    private final Map<String, ClearAlertHandler> registeredHandlers = new ConcurrentHashMap<>();
    private final RaisedAlertSummary summary = new RaisedAlertSummary();

    @Override
    public String getAgentServiceName() {
        return "alertService";
    }

    /**
     * Makes the handler the one asked whether the alert can be cleared.
     */
    public void registerAlert(Alert alert, ClearAlertHandler handler) {
        registeredHandlers.put(alert.getAlertId(), handler);
    }

    /**
     * Records the alert at this state in the summary and sends its history in a status.
     */
    public void raiseAlert(Alert alert, AlertState alertState, String cause) {
        LOG.log(Level.FINE, "Raising alert {0} at {1}: {2}", new Object[]{alert.getAlertId(), alertState, cause});
        sendStatus(summary.raiseAlert(alert, alertState, cause));
    }

    public RaisedAlertSummary getRaisedAlertSummary() {
        return summary;
    }

    /**
     * Asks the handler registered for the alert, then every ClearAlertHandler of the agent, until
     * one knows the alert; removes it from the summary and sends the summary in a status when that
     * one agrees.
     *
     * @return true if the alert was cleared
     */
    public boolean clearAlert(String alertId) {
        RaisedAlertHistory history = summary.getRaisedAlert(alertId);
        if (history == null) {
            return false;
        }
        ClearAlertCode code = Stream.concat(Stream.ofNullable(registeredHandlers.get(alertId)), clearAlertHandlers.stream())
                .map(h -> h.canClearAlert(history.getAlert(), history.getLatestAlertState()))
                .filter(c -> c != ClearAlertCode.UNKNOWN_ALERT)
                .findFirst().orElse(ClearAlertCode.UNKNOWN_ALERT);
        LOG.log(Level.FINE, "Clearing alert {0}: {1}", new Object[]{alertId, code});
        if (code != ClearAlertCode.CLEAR_ALERT) {
            return false;
        }
        summary.clearAlert(alertId);
        sendStatus(summary);
        return true;
    }

    private void sendStatus(Serializable object) {
        Status status = new Status(object);
        status.setOrigin(agent.getName());
        MessagingFactory.getInstance().forSubsystem(agent.getName()).sendStatus(status);
    }
}
