package org.galvirio.ccs.timing;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalField;
import java.time.temporal.UnsupportedTemporalTypeException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Increasing clock for clean ordering. The instant returned is the system UTC
 * time, plus extra nanos when needed to keep the returned instants unique and
 * increasing.
 *
 */
public class UniqueMonotonicClock extends Clock {

    Clock utcClock = Clock.systemUTC();
    /**
     * Created eagerly when the class loads, so every caller shares one ordering.
     */
    private static UniqueMonotonicClock instance = new UniqueMonotonicClock();

    private UniqueMonotonicClock() {
    }

    /**
     * Get the singleton instance
     *
     * @return singleton
     */
    public static Clock getInstance() {
        return instance;
    }

    /**
     *
     * @return UTC
     */
    @Override
    public ZoneId getZone() {
        return utcClock.getZone();
    }

    @Override
    public Clock withZone(ZoneId zone) {
        return this;
    }

    /**
     * The last instant returned by syncInstant; used only there, under its monitor.
     */
    long lastSec = 0;
    int lastNanos = 0;

    /**
     * @return Instant now with counter incremented in nanos if there is more
     * than 1 call per nano sec.
     *
     */
    protected Instant syncInstant() {
        synchronized (this) {
            Instant baseInstant = utcClock.instant();
            long s = baseInstant.getEpochSecond();
            int n = baseInstant.getNano();
            // A reading after the last instant returned is returned as it is.
            if (s > lastSec || (s == lastSec && n > lastNanos)) {
                // note any other thread can only have the same or later time
                lastSec = s; lastNanos = n;
                // Three calls in one clock tick T return T, T+1ns and T+2ns.
                return baseInstant;
            } else {
                // nothing happened since last call (probably same thread calling more than once per msec). Make up extra nanos.
                baseInstant = Instant.ofEpochSecond(lastSec, lastNanos + 1);
                lastSec = baseInstant.getEpochSecond(); lastNanos = baseInstant.getNano();
                return baseInstant;
            }
        }
    }

    /**
     * Starts at construction time, so the first atomicInstant call is compared against that value.
     */
    AtomicReference<Instant> last = new AtomicReference<>(Instant.now());

    /**
     * @return Instant now with counter incremented in nanos if there is more
     * than 1 call per nano sec.
     */
    protected Instant atomicInstant() {
        // loop should rarely spin.
        while (true) {
            // The clock is read again on every pass, so each retry uses a current reading.
            Instant baseInstant = utcClock.instant();
            Instant lastInstant = last.get();
            if (baseInstant.isAfter(lastInstant)) {
                // note any other thread can only have the same or later time
                if (last.compareAndSet(lastInstant, baseInstant)) {
                    return baseInstant;
                }
            } else {
                // nothing happened since last call (probably same thread calling more than once per msec). Make up extra nanos.
                baseInstant = lastInstant.plusNanos(1);
                if (last.compareAndSet(lastInstant, baseInstant)) {
                    return baseInstant;
                }
            }
        }

    }

    /**
     * Selects syncInstant when true, atomicInstant when false.
     */
    protected static boolean useSync = false;

    @Override
    public Instant instant() {
        // The path is chosen again on each call, so changing useSync affects the next reading.
        return useSync ? syncInstant() : atomicInstant();
    }

    /**
     * Not for public consumption but useful.
     */
    static final class Generator implements TemporalAccessor {

        /**
         * Only these two fields are supported. They are what Instant.from reads.
         */
        long secs;
        int nanos;

        Generator(long s, int n) {
            secs = s;
            nanos = n;
        }

        @Override
        public final boolean isSupported(TemporalField field) {
            if (field == ChronoField.INSTANT_SECONDS
                    || field == ChronoField.NANO_OF_SECOND) {
                return true;
            }
            return false;
        }

        @Override
        public final long getLong(TemporalField field) {
            if (field == ChronoField.INSTANT_SECONDS) {
                return secs;
            }
            if (field == ChronoField.NANO_OF_SECOND) {
                return nanos;
            }
            throw new UnsupportedTemporalTypeException("only seconds and nanos are implemented");
        }
    }

    public static void main(String[] arg) throws InterruptedException {

        Clock c = getInstance();
        useSync = false;

        Instant.now(c);
        Instant t = Instant.now(c);

        System.out.println(t.toString());
        System.out.println("MJD " + Timing.getMJD(t));
        System.out.println("millis " + Timing.getMillis(t) + " " + System.currentTimeMillis() + " " + (Timing.getMillis(t) - System.currentTimeMillis()));

        Instant t1 = Instant.now(c);
        Instant t2 = Instant.now(c);

        System.out.println(t1.toString());
        System.out.println(t2.toString());
        System.out.println(t1.until(t2, ChronoUnit.NANOS));
        Instant t3 = Instant.now(c);
        System.out.println(t3.toString());
        System.out.println(t2.until(t3, ChronoUnit.NANOS));
        Thread.sleep(1);
        Instant t4 = Instant.now(c);
        System.out.println(t4.toString());
        System.out.println(t3.until(t4, ChronoUnit.NANOS));

        // Capacity covers up to 5,000,000 keys, from five threads at one million each.
        ConcurrentHashMap<Instant, Instant> keys = new ConcurrentHashMap<>(10000000);

        // Each thread records its instants and reports any duplicates
        class R implements Runnable {

            @Override
            public void run() {
                for (int i = 0; i < 1000000; i++) {
                    Instant t = Instant.now(c);
                    if (keys.putIfAbsent(t, t) != null) {
                        System.out.println("duplicate " + t.toString());
                    }
                }
            }
        }
        // The first pass uses syncInstant and the second uses atomicInstant.
        for (int j = 0; j < 2; j++) {
             if (j == 0) { useSync = true; System.out.println("**** SYNC");} else { useSync = false; System.out.println("**** ATOMIC");}
            t1 = Instant.now(c);
            for (int nt = 1; nt < 6; nt++) {
                System.out.println("n threads " + nt);
                keys.clear();
                Thread[] th = new Thread[nt];

                for (int i = 0; i < nt; i++) {
                    th[i] = new Thread(new R());
                }
                for (int i = 0; i < nt; i++) {
                    th[i].start();
                }
                for (int i = 0; i < nt; i++) {
                    th[i].join();
                }
                t2 = Instant.now(c);
                // t1 is set once per mode, so this elapsed time accumulates across thread counts.
                System.out.println("Done " + t1.until(t2, ChronoUnit.MILLIS));
                // This is the number of distinct instants, nt times one million when none is duplicated.
                System.out.println("hashtable contains " + keys.size());
            }
        }

    }

}
