package org.galvirio.ccs.bus;

/**
 * Receives what arrives on the command bus: commands, acks and replies.
 */
public interface CommandListener {

    void onCommand(Command cmd);

    void onReply(CommandReply reply);

    void onAck(CommandAck ack);
}
