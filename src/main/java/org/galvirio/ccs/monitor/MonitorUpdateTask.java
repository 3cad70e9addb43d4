/*
 * Reads a fixed set of channels grouped by device and channel group, derives their states and
 * alarm states, and publishes their values to the status bus when a forced publication is pending
 * or when channel states change. configureTask must run before updates, because it alone fills the
 * device/group map that the read loop walks; updateAlarms fills the alarm set evaluated after each
 * read. Periodic and triggered updates share one lock with pause and resume. A volatile pause flag
 * lets a running periodic update stop between group and channel reads, and a countdown forces full
 * publications on the next n periodic runs.
 */
package org.galvirio.ccs.monitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.bus.states.DataProviderState;
import org.galvirio.ccs.bus.states.StateBundle;
import org.galvirio.ccs.services.AgentExecutionService;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Encapsulates a Task template which read, log and optionally publish a set of Channels at regular intervals,
 * as a scheduled task
 * <p/><p/>
 */
public class MonitorUpdateTask {

    /**
     * Stored with at most one trailing slash removed; getName strips further prefixes for display
     * and group reads.
     */
    private final String name;
    private static final Logger LOG = Logger.getLogger(MonitorUpdateTask.class.getName());

    private final List<Channel> listOfChannels = new ArrayList<>();
    private final Set<Alarm> listOfAlarms = new HashSet<>();
    /**
     * A TreeSet, so group names come back sorted.
     */
    private final Set<String> listOfGroups = new TreeSet<>();
    /**
     * Device to group name to channels sorted by path, built only in configureTask; the device key
     * may be null, which the read loop and toString both handle.
     */
    private final Map<Device, Map<String, List<Channel>>> deviceGroupChannelMap = new HashMap<>();
    /**
     * The state snapshot from the previous update; each new snapshot is diffed against it to find
     * changed channels.
     */
    private StateBundle currentState = new StateBundle();
    /**
     * Countdown of forced publications; every periodic run decrements it, even a paused one, so
     * zero or negative means nothing is pending.
     */
    private volatile int nConsecutivePublish = 0;
    /**
     * Written by the pause task outside the lock so that an update already holding the lock sees
     * it and returns at its next checkpoint.
     */
    private volatile boolean disableUpdating = false;
    private final List<String> channels = new ArrayList<>();
    private final Monitor monitor;
    private final AgentExecutionService agentExecutionService;
    /**
     * Copied into every published KeyValueDataList: taskName, taskSize, totalTasks and the
     * publicationType of the current run.
     */
    private final Map<String, Serializable> dataAttributes = new HashMap<>();
    
    private final Object monitorUpdateLock = new Object();            // used to serialize the pause and monitor operations.

    MonitorUpdateTask(String name, List<Channel> channels, Monitor monitor) {
        // Only one slash is removed, e.g. "a/b//" becomes "a/b/".
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        this.monitor = monitor;
        this.name = name;
        this.listOfChannels.addAll(channels);
        for (Channel ch : listOfChannels) {
            this.channels.add(ch.getPath());
        }
        this.agentExecutionService = monitor.subsys.getAgentService(AgentExecutionService.class);
        dataAttributes.put("taskName", name);
    }

    /**
     * Dequeue a list of channels that is in this monitor update list requests .
     * @param requestingChannels list of channels requesting a monitor update task
     * @return list of remaining channels that not belongs to this this monitor update task
     */
    List<Channel> configureTask(final List<Channel> requestingChannels) {
        // Mutates the caller's list in place: each channel owned by this task is filed under its
        // device and group and removed, and the same list object is returned holding the rest.
        requestingChannels.removeIf(channel -> {
            if(listOfChannels.contains(channel)) {
                String channelGroup = channel.getGroup();
                listOfGroups.add(channelGroup);
                // getOrDefault plus the puts below creates the nested map and list on first use
                // and reuses them afterwards.
                Map<String, List<Channel>> groupChannelMap = deviceGroupChannelMap.getOrDefault(channel.getDevice(), new HashMap<>());
                List<Channel> groupListOfChannels = groupChannelMap.getOrDefault(channelGroup, new ArrayList<>());
                groupListOfChannels.add(channel);
                //put them in the same order, in case they were random
                Collections.sort(groupListOfChannels, (first,second) -> first.getPath().compareTo(second.getPath()));
                groupChannelMap.put(channelGroup, groupListOfChannels);
                deviceGroupChannelMap.put(channel.getDevice(), groupChannelMap);
                return true;
            }
            else {
                return false;
            }
        });
        // Counts all channels given to the constructor, not only those claimed by this call.
        dataAttributes.put("taskSize", listOfChannels.size());
        return requestingChannels;
    }

    /**
     * The set collapses an alarm shared by several channels into one entry, so each alarm's
     * setState runs once per update.
     */
    void updateAlarms() {
        for (Channel ch : listOfChannels) {
            if (ch.alarmHiA != null) {
                listOfAlarms.add(ch.alarmHiA);
            }
            if (ch.alarmLoA != null) {
                listOfAlarms.add(ch.alarmLoA);
            }
        }
    }

    /**
     * Requests a data publication on the next update.
     */
    public void monitorPublish() {
        forceDataPublicationOnNextUpdates(1);
    }

    /**
     * Triggers the next n update commands to fire a data publication on the status bus even if the data has not changed.
     *
     * @param nUpdates The next n update commands to fire a data publication on the status bus
     */
    public void forceDataPublicationOnNextUpdates(int nUpdates) {
        // Only raises the pending count: with 3 pending, a request for 1 leaves 3, while a request
        // for 5 sets 5.
        if (nConsecutivePublish < nUpdates) {
            //don't override a request previously set
            nConsecutivePublish = nUpdates;
        }
        LOG.log(Level.FINEST, "Requesting data to be published for the next {0} times. Actual: {1}",
                new Object[]{nUpdates, nConsecutivePublish});
    }

    public Future<Void> scheduleUpdateAndPublishNow() {
        // Runs the update with isPeriodicInvocation false, so it ignores the pause flag, always
        // publishes and leaves the countdown untouched.
        return agentExecutionService.task( () -> monitorUpdate(false)).start();
    }

    /**
     * Periodic update call. It is skipped while periodic updating is paused.
     */
    public void monitorUpdate() {
        monitorUpdate(true);
    }

    /**
     *  This call is not immediate. It is scheduled on the executor, and will
     * take place at the next available time-slot. This method returns
     * immediately.
     * <p/>
     * This call will itself always run, but will only trigger a "pause" on
     * periodic tasks.
     * <p/>
     * @return the future of the scheduled pause task
     */ 
    public Future<Void> pausePeriodicUpdate() {
        return agentExecutionService.task(() -> {
            final long start = System.currentTimeMillis();
            // Set before taking the lock so that a running update exits early; acquiring the lock
            // then waits for it to finish, so once the future completes no periodic read is in
            // progress, and delta measures that wait.
            disableUpdating = true;
            synchronized(monitorUpdateLock) {
                long delta = System.currentTimeMillis() - start;
                LOG.log(Level.FINEST, "Pausing Monitoring {0} completed in {1} ms.",
                        new Object[]{name, delta});
            }
        }).start();
    }

    /**
     * Resumes the periodic updates paused by pausePeriodicUpdate().
     */
    public void resumePeriodicUpdate() {
        synchronized(monitorUpdateLock) {
            disableUpdating = false;
        }
    }
    
    /**
     * Monitor publication task body.
     *
     * @param isPeriodicInvocation flags whether it is a periodic run of update
     * monitor or it is triggered by calling method scheduleUpdateAndPublishNow()
     */
    private void monitorUpdate(boolean isPeriodicInvocation) {
        synchronized(monitorUpdateLock) {
            // The decrement happens before the pause check: after monitorPublish sets the count to
            // 1, the next periodic run sees 1 > 0 and publishes, leaving 0.
            boolean doPublishData = isPeriodicInvocation ? nConsecutivePublish-- > 0 : true;
            if (disableUpdating && isPeriodicInvocation) {
                return;
            }
            // Computed once and cached in dataAttributes, so later changes to the monitor's task
            // list do not alter it.
            int totalTasks = (Integer)dataAttributes.computeIfAbsent("totalTasks", key -> monitor.getMonitorTasksList().size());
            
            if(isPeriodicInvocation) {
                if(doPublishData) {
                    // A forced periodic publication is "scheduledFull" only when this is the sole
                    // task; otherwise it is "scheduledPartial". Any other periodic run is marked
                    // "stateChange".
                    dataAttributes.put("publicationType", (totalTasks == 1 ? "scheduledFull" : "scheduledPartial"));
                }
                else {
                    dataAttributes.put("publicationType", "stateChange");
                }
            }
            else {
                dataAttributes.put("publicationType", "triggered");
            }
            final long start = System.currentTimeMillis();
            long slowestChannelReadTime = -1;
            String slowestChannelReadName = null;
            long slowestGroupReadTime = -1;
            String slowestGroupReadName = null;
            long totalGroupReadTime = 0;
            long totalChannelReadTime = 0;

            for(Map.Entry<Device, Map<String, List<Channel>>> deviceEntry : deviceGroupChannelMap.entrySet()) {
                Device device = deviceEntry.getKey();
                for(Map.Entry<String, List<Channel>> groupEntry : deviceEntry.getValue().entrySet()) {
                    String deviceGroup = groupEntry.getKey();
                    List<Channel> channelsInGroupForDevice = groupEntry.getValue();
                    // Pause checkpoint before each group read; returning here skips state
                    // computation and publication for this run.
                    if (disableUpdating && isPeriodicInvocation) {
                        return;
                    }

                    //read it first, then loop through the channels
                    long groupStart = System.currentTimeMillis();
                    // A null or offline device skips the group read, but its channels are still
                    // read and timed below.
                    if (device != null && device.isOnline()) {
                        // A named group is read only when the display name is non-empty; a task
                        // named "default" reads the whole device.
                        if (!getName().isEmpty() && !deviceGroup.isEmpty()) {
                            device.readChannelGroup(deviceGroup);
                        } else {
                            device.readChannelGroup();
                        }
                    }
                    long groupTime = System.currentTimeMillis() - groupStart;
                    // Starting at -1 makes the first group recorded even at 0 ms; with a strict
                    // comparison, ties keep the earlier group.
                    if (groupTime > slowestGroupReadTime) {
                        slowestGroupReadTime = groupTime;
                        slowestGroupReadName = deviceGroup;
                    }
                    totalGroupReadTime += groupTime;

                    for (Channel ch : channelsInGroupForDevice) {
                        if (disableUpdating && isPeriodicInvocation) {
                            return;
                        }
                        long channelStart = System.currentTimeMillis();
                        // Disabled channels are not read, yet their near-zero time still counts
                        // toward the totals and the slowest channel.
                        if (ch.getState() != DataProviderState.DISABLED) {
                            ch.readSensor();
                        }
                        long channelTime = System.currentTimeMillis() - channelStart;
                        if (channelTime > slowestChannelReadTime) {
                            slowestChannelReadTime = channelTime;
                            slowestChannelReadName = ch.getPath();
                        }
                        totalChannelReadTime += channelTime;
                    }
                }
            }
            String readSummary = "Groups total read time: " + totalGroupReadTime + " ms";
            // Stays at -1, and the slowest part is omitted, only when no group was visited.
            if (slowestGroupReadTime >= 0) {
                readSummary += " (slowest group: " + slowestGroupReadName + " " + slowestGroupReadTime + " ms)";
            }
            readSummary += "\nChannels total read time: " + totalChannelReadTime + " ms";
            if (slowestChannelReadTime >= 0) {
                readSummary += " (slowest channel: " + slowestChannelReadName + " " + slowestChannelReadTime + " ms)";
            }

            //construct the new state of the monitor task
            StateBundle sb = new StateBundle();
            // Limits are checked on every channel, including doNotPublish ones, but only
            // publishable channels enter the snapshot.
            for (Channel ch : listOfChannels) {
                ch.checkLimits();
                if (ch.doNotPublish) {
                    continue;
                }
                sb.setComponentState(ch.getPath(), ch.getState());
            }

            StateBundle diffState = sb.diffState(currentState);
            // The snapshot is replaced before any publication, so changes not sent this run are
            // not reported again by the next diff.
            currentState = sb;
            Map<String, DataProviderState> statesMap = diffState.getComponentsWithState(DataProviderState.class);
            // Alarms are evaluated after checkLimits has updated every channel.
            for (Alarm alarm : listOfAlarms) {
                alarm.setState();
            }
            // If something is ready to be published
            if (doPublishData || !statesMap.isEmpty()) {
                KeyValueDataList dataList = new KeyValueDataList(dataAttributes);
                for (Channel ch : listOfChannels) {
                    // Publish channel only if either it is the full publication, or if this particular channel
                    // has changed in status.
                    if ((!doPublishData && !statesMap.containsKey(ch.getPath()))
                            || ch.doNotPublish) {
                        continue;
                    }
                    CCSTimeStamp ts = ch.getCCSTimeStamp();
                    // A missing timestamp or a NaN value omits the data entry, but the channel's
                    // state metadata is still attached.
                    if (ts != null) {
                        double value = ch.getValue();
                        if(!Double.isNaN(value)) {
                            dataList.addData(ch.getPath(), value, ts);
                        }
                    }
                    monitor.dataProviderDictionaryService.addMetadataForObject(dataList, DataProviderInfo.Attribute.STATE.getName(), ch.getState().name(), ch);
                }
                // When the list is empty or the monitor is not ready, nothing is sent and the data
                // of this run is dropped.
                if (!dataList.getListOfKeyValueData().isEmpty() && monitor.readyToPublish) {
                    LOG.log(Level.FINER, "{0} publishing Monitor data for {1} key: {2} entries: {3}",
                            new Object[]{name, monitor.subsys.getName(), dataList.getKey(),
                            dataList.getListOfKeyValueData().size()});
                    monitor.subsys.publishSubsystemDataOnStatusBus(dataList);
                }
            }
            long delta = System.currentTimeMillis() - start;
            LOG.log(Level.FINE, "Monitoring loop {0} completed in {1} ms. \n{2}",
                    new Object[]{name, delta, readSummary});
        }
    }

    public String getName() {
        String n = name;
        // replace removes every occurrence, e.g. "default/defaultX" becomes "/X" and then "X"
        // after the slash is stripped.
        if (n.startsWith("default")) {
            n = n.replace("default", "");
        }
        if (n.startsWith("/")) {
            n = n.substring(1);
        }
        return n;
    }
    
    public Set<Device> getDevices() {
        // Returns the live key set of the internal map; it may contain null.
        return deviceGroupChannelMap.keySet();
    }
    
    public Set<String> getGroupsForDevice(Device device) {
        // Throws NullPointerException for a device not registered through configureTask.
        return deviceGroupChannelMap.get(device).keySet();
    }
    
    public List<Channel> getChannelsForDeviceGroup(Device device, String group) {
        return deviceGroupChannelMap.get(device).get(group);
    }
    
    public List<Channel> getAllChannels() {
        // Returns the internal list itself; changes made through it affect the update loop.
        return listOfChannels;
    }
    
    public Set<String> getAllGroups() {
        return listOfGroups;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Monitor Task: ").append(getName()).append("\n");
        for(Map.Entry<Device, Map<String, List<Channel>>> deviceEntry : deviceGroupChannelMap.entrySet()) {
            Device device = deviceEntry.getKey();
            // Channels without a device are listed under "no device".
            sb.append("Device: ").append(device != null ? device.getName() : "no device").append("\n");
            for(Map.Entry<String, List<Channel>> groupEntry : deviceEntry.getValue().entrySet()) {
                String deviceGroup = groupEntry.getKey();
                List<Channel> channelsInGroupForDevice = groupEntry.getValue();
                sb.append("   Channels in group: ").append(deviceGroup).append("\n");
                int count = 0;
                for(Channel ch : channelsInGroupForDevice) {
                    // Index starts at 0 within each group.
                    sb.append("    ").append(count).append(" ").append(ch.getPath()).append("\n");
                    count++;
                }
            }
        }
        return sb.toString();
    }
}
