package org.galvirio.ccs.bus;

/**
 * Tells the sender that a command was refused, and why.
 */
public class NegativeAck extends CommandAck {

    private static final long serialVersionUID = 5591062748136840733L;

    private final String reason;

    public NegativeAck(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
