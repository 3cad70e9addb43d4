package org.galvirio.ccs.framework;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import org.galvirio.ccs.HardwareException;
import org.galvirio.ccs.utilities.logging.Logger;

/**
 * A named part of a modular subsystem, built from the XML description. It is started once, then
 * ticks every tickMillis (0 = never) until it is shut down.
 */
public class Module extends ConfigurableComponent implements Serializable {

    private static final long serialVersionUID = 4915376508231390416L;

    protected static Logger log = Logger.getLogger("org.galvirio.ccs.framework");

    /**
     * The registry of the modular subsystem being built.
     */
    public static ModuleRegistry registry;

    protected String name;

    protected int tickMillis;

    private transient Timer ticker;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTickMillis() {
        return tickMillis;
    }

    public void setTickMillis(int tickMillis) {
        this.tickMillis = tickMillis;
    }

    /**
     * Starts the module: calls initModule.
     */
    public void start() {
        initModule();
    }

    /**
     * Hook run once at start; does nothing here.
     */
    public void initModule() {
    }

    /**
     * Calls tick every tickMillis on a daemon thread, when tickMillis is positive.
     */
    public void startTicking() {
        if (tickMillis <= 0) {
            return;
        }
        ticker = new Timer("tick " + name, true);
        ticker.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    tick();
                } catch (RuntimeException e) {
                    log.error("tick failed for " + name, e);
                }
            }
        }, tickMillis, tickMillis);
    }

    /**
     * Periodic work; does nothing here.
     */
    public void tick() {
    }

    /**
     * Checks the hardware this module drives; nothing to check here.
     * @throws HardwareException if the hardware misbehaves
     */
    public void checkHardware() throws HardwareException {
    }

    /**
     * Stops ticking.
     */
    public void shutdownNow() {
        if (ticker != null) {
            ticker.cancel();
        }
    }
}
