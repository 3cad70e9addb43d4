/*
 * Boots monitor/mon under a different alias for each test and watches the Status messages that
 * subsystem publishes. The description's device reads channel values from the static map V, so
 * tests change V to move channels between states. EVENTS collects the alarm handler names the last
 * alarm test expects, in order. A listener on a separate "<alias>Listener" factory queues the
 * payloads of Status messages from the alias, and next takes the first queued payload of the
 * wanted type.
 */
package org.galvirio.ccs.monitor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.galvirio.ccs.BootUtils;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.Status;
import org.galvirio.ccs.bus.StatusListener;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.bus.data.RaisedAlertHistory;
import org.galvirio.ccs.bus.data.RaisedAlertSummary;
import org.galvirio.ccs.bus.states.AlertState;
import org.galvirio.ccs.bus.states.DataProviderState;
import org.galvirio.ccs.description.ComponentNode;
import org.galvirio.ccs.services.alert.AlertService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Agents of monitor/mon.groovy, whose device reads the channel values from V. */
public class MonitorTest {

    /**
     * Static and concurrent because the booted device reads V, and EVENTS is filled, on threads
     * other than the test's.
     */
    public static final Map<String, Double> V = new ConcurrentHashMap<>();
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();
    final BlockingQueue<Object> bus = new LinkedBlockingQueue<>();
    MessagingFactory fac;
    StatusListener listener;
    Subsystem s;

    Subsystem start(String alias) {
        // Every test starts with all three channels at 20.0, which the first publication shows as
        // NOMINAL.
        V.putAll(Map.of("a", 20., "b", 20., "t", 20.));
        EVENTS.clear();
        listener = m -> {
            if (alias.equals(m.getOrigin()) && m instanceof Status) {
                bus.add(((Status) m).getObject());
            }
        };
        fac = MessagingFactory.getInstance().forSubsystem(alias + "Listener");
        // The listener is registered before boot, so the first publication is not missed.
        fac.addStatusListener(listener);
        s = BootUtils.getSubsystemFromFile("monitor/mon", null, alias);
        s.start();
        return s;
    }

    @AfterEach
    void stop() {
        // s stays null when a test never booted, and then there is no listener to remove.
        if (s != null) {
            s.shutdown();
            fac.removeStatusListener(listener);
        }
    }

    <T> T next(Class<T> c, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Waits only for the time left until the deadline and drops payloads of other types; when
        // the deadline passes, poll returns null.
        for (Object o; (o = bus.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
            if (c.isInstance(o)) {
                return c.cast(o);
            }
        }
        return null;
    }

    String data() throws InterruptedException {
        KeyValueDataList l = next(KeyValueDataList.class, 3000);
        Map<String, Object> m = new TreeMap<>();
        l.getListOfKeyValueData().forEach(d -> m.put(d.getKey(), d.getValue()));
        // TreeMap sorts the keys so the string is stable, prefixed with the publicationType
        // attribute.
        return l.getAttributes().get("publicationType") + " " + m;
    }

    @Test
    void monitorPublishesFirstUpdateChangesOnDemandAndNotWhilePaused() throws Exception {
        start("monPublish");
        String all = "{a=20.0, a/state=NOMINAL, b=20.0, b/state=NOMINAL, t=%s, t/state=%s}";
        assertEquals("scheduledFull " + String.format(all, "20.0", "NOMINAL"), data());
        // The first publication is scheduledFull with every channel; after that, nothing is
        // published while no value changes.
        assertNull(next(KeyValueDataList.class, 300));
        V.put("t", 35.);
        // A change publishes only the changed channel: t at 35 is WARNING.
        assertEquals("stateChange {t=35.0, t/state=WARNING}", data());
        Monitor monitor = (Monitor) s.getComponentLookup().getTopComponentNode().getChildren().stream()
                .map(ComponentNode::getComponent).filter(Monitor.class::isInstance).findFirst().get();
        MonitorUpdateTask task = monitor.getMonitorTasksList().get(0);
        // Forces an immediate publication of every channel, of type triggered.
        task.scheduleUpdateAndPublishNow().get();
        assertEquals("triggered " + String.format(all, "35.0", "WARNING"), data());
        task.pausePeriodicUpdate().get();
        V.put("t", 45.);
        // While paused, the change to 45 is not published; resuming publishes it as a stateChange
        // with ALARM.
        assertNull(next(KeyValueDataList.class, 300));
        task.resumePeriodicUpdate();
        assertEquals("stateChange {t=45.0, t/state=ALARM}", data());
    }

    @Test
    void alarmTakesWorstChannelStateAndCallsHandlers() throws Exception {
        start("monAlarm");
        data();
        for (String step : new String[]{"a 8", "a 3", "b 8", "a 20", "b 20", "a 3"}) {
            V.put(step.split(" ")[0], Double.valueOf(step.split(" ")[1]));
            // Each step waits for its publication before the next value is set, so the handlers
            // see the changes one at a time and in order.
            data();
        }
        assertEquals(List.of("alarmA2", "alarmA0", "alarmA1", "alarmA3", "alarmA0"), EVENTS);
    }

    @Test
    void channelBackToItsStateBeforeProcessingCancelsTheQueuedChange() {
        // Drives an Alarm directly, with no subsystem. The second update for the same channel,
        // back to WARNING before setState runs, must cancel the queued ALARM.
        Alarm alarm = new Alarm();
        Channel ch = new Channel();
        alarm.updateState(ch, DataProviderState.WARNING, "warn");
        alarm.setState();
        alarm.updateState(ch, DataProviderState.ALARM, "alarm");
        alarm.updateState(ch, DataProviderState.WARNING, "warn again");
        alarm.setState();
        assertEquals(DataProviderState.WARNING, alarm.getAlarmState());
    }

    @Test
    void alertRaisedAtAlarmStatesAndClearedOnlyAtMostWarning() throws Exception {
        AlertService alerts = start("monAlert").getAgentService(AlertService.class);
        V.put("t", 35.);
        assertEquals(AlertState.WARNING, next(RaisedAlertHistory.class, 3000).getLatestAlertState());
        V.put("t", 45.);
        assertEquals(AlertState.ALARM, next(RaisedAlertHistory.class, 3000).getLatestAlertState());
        // At ALARM the alert cannot be cleared; once t is back to 20 and NOMINAL, clearing
        // succeeds and a summary without tAlert is published.
        assertFalse(alerts.clearAlert("tAlert"));
        V.put("t", 20.);
        assertEquals(AlertState.NOMINAL, next(RaisedAlertHistory.class, 3000).getLatestAlertState());
        assertTrue(alerts.clearAlert("tAlert"));
        assertNull(next(RaisedAlertSummary.class, 3000).getRaisedAlert("tAlert"));
        assertNull(alerts.getRaisedAlertSummary().getRaisedAlert("tAlert"));
    }
}
