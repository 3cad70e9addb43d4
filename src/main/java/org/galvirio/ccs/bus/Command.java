package org.galvirio.ccs.bus;

import org.apache.log4j.Logger;

/**
 * A command sent to the subsystem (or path below it) named by its destination, which executes it.
 */
public abstract class Command extends BusMessage {

    private static final long serialVersionUID = -1739026811427906355L;

    protected static Logger log = Logger.getLogger("org.galvirio.ccs.bus");

    protected String destination;
    private String key;
    private boolean unParsed;

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /** The token of the sender, checked against locks. */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** Whether the command holds a whole command line still to be parsed. */
    public boolean isUnParsed() {
        return unParsed;
    }

    public void setUnParsed(boolean unParsed) {
        this.unParsed = unParsed;
    }

    public boolean canRunInActiveMode() {
        return false;
    }

    public boolean canWaitForReady() {
        return false;
    }

    public abstract Object execute(CommandExecutor s);
}
