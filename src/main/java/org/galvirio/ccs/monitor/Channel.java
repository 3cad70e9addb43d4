package org.galvirio.ccs.monitor;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.galvirio.ccs.bus.states.DataProviderState;
import org.galvirio.ccs.commons.annotations.LookupName;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * A monitored quantity read from a {@link Device}. Its value is checked against warning and
 * alarm limits, and each side's state is reported to the {@link Alarm} named for that side.
 */
public class Channel {

    private static final Logger LOG = Logger.getLogger(Channel.class.getName());

    @LookupName
    private String name;

    private Device device;
    private String group = "";
    private String units, format, description;
    private int pageId;
    // A NaN limit is never crossed, since every comparison with NaN is false.
    private double limitLo = Double.NaN, limitHi = Double.NaN, warnLo = Double.NaN, warnHi = Double.NaN;
    private String alarmLo, alarmHi;
    boolean doNotPublish;

    /**
     * The alarms named by alarmLo and alarmHi, resolved by the Monitor at build time.
     */
    Alarm alarmLoA, alarmHiA;

    private volatile double value = Double.NaN;
    private volatile CCSTimeStamp timeStamp;
    private volatile DataProviderState state = DataProviderState.OFF_LINE;

    /**
     * Reads the value from the device; it is NaN when the device is offline or the read fails.
     */
    void readSensor() {
        double v = Double.NaN;
        try {
            if (device.isOnline()) {
                v = device.readChannel(this);
            }
        } catch (RuntimeException e) {
            LOG.log(Level.FINE, "Failed to read channel " + name, e);
        }
        value = v;
        timeStamp = CCSTimeStamp.currentTime();
    }

    /**
     * Sets the state from the last value read and reports each side's state to its alarm.
     */
    void checkLimits() {
        double v = value;
        if (Double.isNaN(v)) {
            state = DataProviderState.OFF_LINE;
            return;
        }
        DataProviderState hi = v > limitHi ? DataProviderState.ALARM : v > warnHi ? DataProviderState.WARNING : DataProviderState.NOMINAL;
        DataProviderState lo = v < limitLo ? DataProviderState.ALARM : v < warnLo ? DataProviderState.WARNING : DataProviderState.NOMINAL;
        String hiCause = cause(v, "high", hi, limitHi, warnHi);
        String loCause = cause(v, "low", lo, limitLo, warnLo);
        if (alarmHiA != null && alarmHiA == alarmLoA) {
            // One alarm for both sides keeps one state per channel: report only the worse side.
            boolean hiWorse = hi.compareTo(lo) >= 0;
            alarmHiA.updateState(this, hiWorse ? hi : lo, hiWorse ? hiCause : loCause);
        } else {
            if (alarmHiA != null) {
                alarmHiA.updateState(this, hi, hiCause);
            }
            if (alarmLoA != null) {
                alarmLoA.updateState(this, lo, loCause);
            }
        }
        state = hi.compareTo(lo) >= 0 ? hi : lo;
    }

    private String cause(double v, String side, DataProviderState s, double alarmLimit, double warnLimit) {
        double limit = s == DataProviderState.ALARM || Double.isNaN(warnLimit) ? alarmLimit : warnLimit;
        return name + " value " + v + (s == DataProviderState.NOMINAL ? " within " : " beyond ")
                + side + " limit " + limit + ": " + s;
    }

    public String getPath() {
        return name;
    }

    public double getValue() {
        return value;
    }

    public CCSTimeStamp getCCSTimeStamp() {
        return timeStamp;
    }

    public DataProviderState getState() {
        return state;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getPageId() {
        return pageId;
    }

    public void setPageId(int pageId) {
        this.pageId = pageId;
    }

    public void setLimitLo(double limitLo) {
        this.limitLo = limitLo;
    }

    public void setLimitHi(double limitHi) {
        this.limitHi = limitHi;
    }

    public void setWarnLo(double warnLo) {
        this.warnLo = warnLo;
    }

    public void setWarnHi(double warnHi) {
        this.warnHi = warnHi;
    }

    public String getAlarmNameLo() {
        return alarmLo;
    }

    public void setAlarmLo(String alarmLo) {
        this.alarmLo = alarmLo;
    }

    public String getAlarmNameHi() {
        return alarmHi;
    }

    public void setAlarmHi(String alarmHi) {
        this.alarmHi = alarmHi;
    }

    public void setDoNotPublish(boolean doNotPublish) {
        this.doNotPublish = doNotPublish;
    }
}
