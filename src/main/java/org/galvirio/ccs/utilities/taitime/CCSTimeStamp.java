package org.galvirio.ccs.utilities.taitime;

import java.io.Serializable;
import java.time.Instant;

import org.galvirio.ccs.timing.Timing;

/**
 * A time stamp read from the CCS clock.
 */
public class CCSTimeStamp implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Instant utc;

    private CCSTimeStamp(Instant utc) {
        this.utc = utc;
    }

    /**
     * @return a time stamp of now, from {@link Timing#getCCSClock()}
     */
    public static CCSTimeStamp currentTime() {
        return new CCSTimeStamp(Timing.getCCSClock().instant());
    }

    public Instant getUTCInstant() {
        return utc;
    }

    @Override
    public String toString() {
        return utc.toString();
    }
}
