package org.galvirio.ccs.bus;

/**
 * An answer to a command, carrying the command it answers.
 */
public class CommandAckOrReply extends BusMessage {

    private static final long serialVersionUID = 2650189344806271950L;

    private Command originalCommand;

    public Command getOriginalCommand() {
        return originalCommand;
    }

    public void setOriginalCommand(Command originalCommand) {
        this.originalCommand = originalCommand;
    }
}
