/*
 * Tests the MJD and millisecond conversions in Timing and the UniqueMonotonicClock behind the CCS
 * clock. That clock must return distinct, strictly increasing instants across threads, in both its
 * synchronized and atomic modes, even when the underlying UTC clock repeats or steps back. The
 * tests replace the clock's utcClock field and the static useSync flag, and restore them
 * afterwards because both are global.
 */
package org.galvirio.ccs.timing;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import org.junit.jupiter.api.Test;

class TimingTest {

    @Test
    void mjdAndMillis() {
        // Noon on 1858-11-18 is one and a half days after the MJD epoch of midnight 1858-11-17.
        assertEquals(1.5, Timing.getMJD(Instant.parse("1858-11-18T12:00:00Z")));
        // 1.999999 s gives 1999 ms, so the sub-millisecond part is truncated rather than rounded.
        assertEquals(1999, Timing.getMillis(Instant.parse("1970-01-01T00:00:01.999999Z")));
    }

    @Test
    void ccsClockUniqueAndIncreasingUnderThreadsInBothModes() throws Exception {
        UniqueMonotonicClock clock = (UniqueMonotonicClock) Timing.getCCSClock();
        Clock utc = clock.utcClock;
        // a coarse clock makes the threads meet on equal readings
        clock.utcClock = Clock.tick(utc, Duration.ofMillis(1));
        try {
            // The same concurrent check runs once with useSync true and once with it false.
            for (boolean sync : new boolean[]{true, false}) {
                UniqueMonotonicClock.useSync = sync;
                Set<Instant> all = ConcurrentHashMap.newKeySet();
                List<String> faults = new ArrayList<>();
                Thread[] threads = new Thread[4];
                for (int i = 0; i < threads.length; i++) {
                    threads[i] = new Thread(() -> {
                        Instant prev = Instant.MIN;
                        // Four threads each take 50000 readings, so all 200000 readings must be
                        // distinct.
                        for (int k = 0; k < 50000; k++) {
                            Instant t = Timing.getCCSClock().instant();
                            // A fault is a reading that is not after the same thread's previous
                            // one, or that any thread has already seen.
                            if (!t.isAfter(prev) || !all.add(t)) {
                                // faults is a plain ArrayList, so additions from several threads
                                // are guarded by its lock.
                                synchronized (faults) {
                                    faults.add((sync ? "sync " : "atomic ") + prev + " then " + t);
                                }
                            }
                            prev = t;
                        }
                    });
                    threads[i].start();
                }
                for (Thread t : threads) {
                    t.join(20000);
                }
                assertEquals(List.of(), faults);
                assertEquals(200000, all.size());
            }
        } finally {
            // The original UTC clock and the atomic mode are restored even when an assertion
            // fails.
            clock.utcClock = utc;
            UniqueMonotonicClock.useSync = false;
        }
    }

    @Test
    void clockStallsAndStepsBackStillIncrease() throws Exception {
        Instant t = Instant.now().plusSeconds(3600);
        // Traced: the repeat of t is bumped to t+1ns; t+1ns then equals the last value and becomes
        // t+2ns; the step back to t-1s becomes t+3ns; t+5s is already later and is taken as is.
        List<Instant> readings = List.of(t, t, t.plusNanos(1), t.minusSeconds(1), t.plusSeconds(5));
        List<Instant> expected = List.of(t, t.plusNanos(1), t.plusNanos(2), t.plusNanos(3), t.plusSeconds(5));
        for (Function<UniqueMonotonicClock, Instant> mode : List.<Function<UniqueMonotonicClock, Instant>>of(
                UniqueMonotonicClock::syncInstant, UniqueMonotonicClock::atomicInstant)) {
            // The constructor is private, so it is opened by reflection; each mode gets a fresh
            // instance with no earlier readings.
            var ctor = UniqueMonotonicClock.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            UniqueMonotonicClock c = ctor.newInstance();
            Iterator<Instant> it = readings.iterator();
            // Each instant() call consumes the next reading, so every mode call must read the UTC
            // clock exactly once, or the sequence shifts or runs out.
            c.utcClock = new Clock() {
                public Instant instant() {
                    return it.next();
                }

                public ZoneId getZone() {
                    return ZoneOffset.UTC;
                }

                public Clock withZone(ZoneId z) {
                    return this;
                }
            };
            List<Instant> got = new ArrayList<>();
            readings.forEach(r -> got.add(mode.apply(c)));
            assertEquals(expected, got);
        }
    }
}
