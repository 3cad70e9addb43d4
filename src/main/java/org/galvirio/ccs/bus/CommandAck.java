package org.galvirio.ccs.bus;

/**
 * Tells the sender that a command was accepted for execution.
 */
public class CommandAck extends CommandAckOrReply {

    private static final long serialVersionUID = -2475364519308312566L;
}
