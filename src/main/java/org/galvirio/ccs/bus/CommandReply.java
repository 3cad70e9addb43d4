package org.galvirio.ccs.bus;

/**
 * The result of an executed command (or the exception it threw).
 */
public class CommandReply extends CommandAckOrReply {

    private static final long serialVersionUID = -8370255129647305216L;

    private final Object reply;

    public CommandReply(Object reply) {
        this.reply = reply;
    }

    public Object getReply() {
        return reply;
    }
}
