package org.galvirio.ccs.timing;

import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * Common time utilities: the CCS clock, MJD and millisecond conversions.
 *
 */
public class Timing {

    /**
     * Get the best CCS clock. UniqueMonotonicClock is probably the best clock
     * for general purpose time stamping.
     *
     * @return the UniqueMonotonicClock singleton
     */
    public static Clock getCCSClock() {
        return UniqueMonotonicClock.getInstance();
    }

    /**
     * Day zero of the Modified Julian Date scale, midnight UTC.
     */
    static Instant mjdEPOCH = Instant.parse("1858-11-17T00:00:00Z");

    /**
     * Fractional MJD. Accurate to milli-sec due to use of utc, ie has
     * discontinuities due to leap seconds.
     *
     * @param t the instant to convert
     * @return fractional days since the MJD epoch
     */
    public static double getMJD(Instant t) {
        // Whole milliseconds since the epoch divided by milliseconds per day, so 1858-11-18T12:00Z
        // gives 1.5.
        return mjdEPOCH.until(t, ChronoUnit.MILLIS) / (86400. * 1000);
    }


    /**
     * Convert to java pre-1.8 date time
     *
     * @param t the instant to convert
     * @return millisec from 1970
     */
    public static long getMillis(Instant t) {
        // Sub-millisecond digits are dropped, and Date.from throws for instants beyond the long
        // millisecond range.
        return Date.from(t).getTime();
    }

}
