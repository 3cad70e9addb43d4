package org.galvirio.ccs.bus;

/**
 * Thrown to a command's sender when the command was refused with a negative ack.
 */
public class CommandRejectedException extends Exception {

    private static final long serialVersionUID = 4106930385972415829L;

    public CommandRejectedException(NegativeAck nack) {
        super(nack.getReason());
    }
}
