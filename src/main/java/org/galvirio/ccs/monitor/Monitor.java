package org.galvirio.ccs.monitor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.framework.HasLifecycle;
import org.galvirio.ccs.services.AgentExecutionService;
import org.galvirio.ccs.services.DataProviderDictionaryService;

/**
 * Reads every {@link Channel} of the agent periodically, checks its limits, updates the
 * {@link Alarm}s and publishes the data on the status bus through its {@link MonitorUpdateTask}s.
 */
public class Monitor implements HasLifecycle {

    /**
     * Receives the events of an {@link Alarm}; returns true when the alarm is fully processed, so
     * that no further handler is called.
     */
    public interface AlarmHandler {
        boolean processAlarm(int event, int parm, String cause, String alarmName);
    }

    @LookupField(strategy = LookupField.Strategy.TREE)
    Subsystem subsys;

    @LookupField(strategy = LookupField.Strategy.TREE)
    DataProviderDictionaryService dataProviderDictionaryService;

    /**
     * Nothing is published before start.
     */
    volatile boolean readyToPublish;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private List<Channel> channels = new ArrayList<>();

    @LookupField(strategy = LookupField.Strategy.TREE)
    private List<Alarm> alarms = new ArrayList<>();

    private long updatePeriodMillis = 1000;

    private final List<MonitorUpdateTask> monitorTasks = new ArrayList<>();

    @Override
    public void build() {
        Map<String, Alarm> alarmsByName = new HashMap<>();
        for (Alarm alarm : alarms) {
            alarmsByName.put(alarm.getName(), alarm);
        }
        for (Channel ch : channels) {
            ch.alarmLoA = findAlarm(alarmsByName, ch, ch.getAlarmNameLo());
            ch.alarmHiA = findAlarm(alarmsByName, ch, ch.getAlarmNameHi());
        }
        MonitorUpdateTask task = new MonitorUpdateTask("default", channels, this);
        // configureTask removes the channels it claims from the list it is given.
        task.configureTask(new ArrayList<>(channels));
        task.updateAlarms();
        monitorTasks.add(task);
    }

    private static Alarm findAlarm(Map<String, Alarm> alarmsByName, Channel ch, String alarmName) {
        if (alarmName == null) {
            return null;
        }
        Alarm alarm = alarmsByName.get(alarmName);
        if (alarm == null) {
            throw new RuntimeException("Channel " + ch.getPath() + " names an unknown alarm " + alarmName);
        }
        return alarm;
    }

    @Override
    public void start() {
        readyToPublish = true;
        AgentExecutionService executionService = subsys.getAgentService(AgentExecutionService.class);
        for (MonitorUpdateTask task : monitorTasks) {
            task.monitorPublish();
            executionService.task(task::monitorUpdate).withPeriod(Duration.ofMillis(updatePeriodMillis)).start();
        }
    }

    public List<MonitorUpdateTask> getMonitorTasksList() {
        return monitorTasks;
    }

    public void setUpdatePeriodMillis(long updatePeriodMillis) {
        this.updatePeriodMillis = updatePeriodMillis;
    }
}
