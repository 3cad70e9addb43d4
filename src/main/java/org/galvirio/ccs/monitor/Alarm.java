package org.galvirio.ccs.monitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.galvirio.ccs.bus.states.DataProviderState;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.framework.HasLifecycle;

/**
 * An Alarm instance is a state based processing monitor.
 * This Alarm will be triggered when a {@link Channel} notifies
 * that its state has changed. The Alarm will call all of its
 * registered AlarmHandlers.
 *
 * There is no state change guarantee when using the monitoring system.
 * An AlarmHandler should be able to handle the same {@link DataProviderState}
 * that has already been handled.
 *
 *
 */
public class Alarm implements HasLifecycle {

    /**
     * Event generated when an alarm condition has been tripped (the alarm state
     * changes to ALARM)
     */
    public static final int EVENT_TRIP = 0;

    /**
     * Event generated when an alarm condition is exiting normal operation,
     * either to a WARNING state or an ALARM state. The actual meaning depends on
     * whether the previous state was GOOD or ALARM.
     *
     * @see #EVENT_LIMBO_FROM_ERROR
     * @see #EVENT_LIMBO_FROM_GOOD
     *
     */
    public static final int EVENT_LIMBO = 1;

    /**
     * Event generated when an alarm condition is exiting abnormal
     * operation (the alarm state changes from ALARM to WARNING).
     *
     * @see #EVENT_LIMBO
     * @see #EVENT_LIMBO_FROM_GOOD
     *
     */
    public static final int EVENT_LIMBO_FROM_ERROR = EVENT_LIMBO;

    /**
     * Event generated when an alarm condition is exiting normal operation (the
     * alarm state changes to WARNING).
     *
     * @see #EVENT_LIMBO
     * @see #EVENT_LIMBO_FROM_ERROR
     *
     */
    public static final int EVENT_LIMBO_FROM_GOOD = 2;

    /**
     * Event generated when an alarm condition has exited into normal operation
     * (the alarm state changes to NOMINAL).
     */
    public static final int EVENT_RESET = 3;

    /**
     * Holds the States a triggering Channels are currently in.
     */
    private final Map<Channel, DataProviderState> currentChannelStates = new ConcurrentHashMap<>();

    /**
     * Holds the changed States that are to be processed by this Alarm.
     */
    private final Map<Channel, DataProviderState> channelStatesToBeProcessed = new ConcurrentHashMap<>();

    /**
     * Holds causes of changed States that are to be processed by this Alarm.
     */
    private final Map<Channel, String> channelCausesToBeProcessed = new ConcurrentHashMap<>();

    protected String description = " ";

    /**
     * A negative value turns off handler notification in processAlarmTrigger; the same value is
     * returned as the alarm id.
     */
    protected int eventParm;

    @LookupField(strategy = LookupField.Strategy.TREE)
    private List<Monitor.AlarmHandler> alarmHandlers = new ArrayList<>();

    /**
     * Starting at NOMINAL means channels that all report NOMINAL never trigger the handlers.
     */
    private DataProviderState state = DataProviderState.NOMINAL, oldstate = DataProviderState.NOMINAL;
    private final Object updateStateLock = new Object();

    @LookupName
    protected String name;

    /**
     * Method called from the Channel that has entered a different state.
     *
     * @param ch - The Channel that has changed state
     * @param value - The new Channel state
     * @param cause - A human readable string indicating the cause of the
     * Channels state change.
     */
    void updateState(Channel ch, DataProviderState value, String cause) {
        // Only queues the change; setState applies it. A report equal to the channel's current
        // state cancels a change still queued for it, and a later report for the same channel
        // overwrites one still queued, so only the latest survives.
        synchronized (updateStateLock) {
            DataProviderState currentChannelState = currentChannelStates.get(ch);
            if (currentChannelState == null || currentChannelState != value) {
                channelStatesToBeProcessed.put(ch, value);
                channelCausesToBeProcessed.put(ch, cause);
            } else {
                channelStatesToBeProcessed.remove(ch);
                channelCausesToBeProcessed.remove(ch);
            }
        }
    }

    /**
     * Set the overall state of the Alarm.
     */
    void setState() {
        synchronized (updateStateLock) {
            if (channelStatesToBeProcessed.size() > 0) {
                String alarmCause = "";
                Iterator<Channel> channelIterator = channelStatesToBeProcessed.keySet().iterator();
                while (channelIterator.hasNext()) {
                    Channel ch = channelIterator.next();
                    // Removing entries while iterating is allowed here because ConcurrentHashMap
                    // iterators never throw ConcurrentModificationException.
                    DataProviderState channelStateToBeProcessed = channelStatesToBeProcessed.remove(ch);
                    String channelCauseToBeProcessed = channelCausesToBeProcessed.remove(ch);
                    DataProviderState currentChannelState = currentChannelStates.get(ch);
                    // A queued value equal to the current state is dropped, and its cause is not
                    // added to alarmCause.
                    if (currentChannelState == null || currentChannelState != channelStateToBeProcessed) {
                        currentChannelStates.put(ch, channelStateToBeProcessed);
                        alarmCause += channelCauseToBeProcessed + "\n";
                    }
                }

                // The overall state is the channel state with the highest ordinal, so enum
                // declaration order sets severity; for example, NOMINAL and WARNING channels give
                // whichever is declared later.
                DataProviderState newState = DataProviderState.OFF_LINE;

                for (DataProviderState channelState : currentChannelStates.values()) {
                    if (channelState.ordinal() > newState.ordinal()) {
                        newState = channelState;
                    }
                }

                // Without the size check, an Alarm with no recorded channels would take the
                // OFF_LINE starting value as its state.
                if (newState != state && currentChannelStates.size() > 0) {
                    oldstate = state;
                    state = newState;
                    // Runs while holding updateStateLock, so calls to updateState wait until the
                    // handlers return.
                    processAlarmTrigger(alarmCause);
                }
            }
        }
    }

    void processAlarmTrigger(String alarmCause) {
        DataProviderState newState = getAlarmState();
        DataProviderState oldState = getAlarmPreviousState();
        Integer event = null;
        // ALARM always trips. Leaving ALARM resets on NOMINAL and otherwise gives EVENT_LIMBO.
        // From any other state, NOMINAL resets and WARNING gives EVENT_LIMBO_FROM_GOOD. Any other
        // state, such as OFF_LINE, gives no event.
        if (newState == DataProviderState.ALARM) {
            event = EVENT_TRIP;
        } else if (oldState == DataProviderState.ALARM) {
            event = (newState == DataProviderState.NOMINAL ? EVENT_RESET : EVENT_LIMBO);
        } else if (newState == DataProviderState.NOMINAL) {
            event = EVENT_RESET;
        } else if (newState == DataProviderState.WARNING) {
            event = EVENT_LIMBO_FROM_GOOD;
        }

        if (eventParm < 0 || event == null) {
            return;
        }

        // Handlers are called in turn until one reports the alarm as processed
        for (Monitor.AlarmHandler alarmHandler : alarmHandlers) {
            if (alarmHandler.processAlarm(event, eventParm, alarmCause, name)) {
                break;
            }
        }
    }

    /**
     * Leaves oldstate and the queued changes untouched; the next setState recomputes the state
     * from reports queued after this call.
     */
    public void clearState() {
        synchronized (updateStateLock) {
            state = DataProviderState.NOMINAL;
            // Forgetting the channel states makes the next report from each channel count as a
            // change, even if its value is unchanged.
            currentChannelStates.clear();
        }
    }

    public boolean canClearState() {
        return state == DataProviderState.NOMINAL;
    }

    String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    DataProviderState getAlarmState() {
        return state;
    }

    DataProviderState getAlarmPreviousState() {
        return oldstate;
    }

    int getAlarmId() {
        return eventParm;
    }
}
