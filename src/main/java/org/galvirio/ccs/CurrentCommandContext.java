/*
 * Carries the originator, name, optional type and parameters of the command being executed, plus
 * context data that can be attached later. The constructor turns a null type into an empty
 * Optional and null parameters into an empty array, so those getters never return null.
 */
package org.galvirio.ccs;

import java.io.Serializable;
import java.util.Arrays;

import org.galvirio.ccs.command.annotations.Command;
import org.galvirio.ccs.utilities.beanutils.Optional;

/**
 * Provides access to information pertaining to the current command
 * being executed.
 * <b>This resource is intended for framework developers; application developers should not
 * require this resource.</b>
 * 
 */
public class CurrentCommandContext implements Serializable {
    
    private final String commandOriginator;
    private final String commandName;
    private final Optional<Command.CommandType> commandType;
    private final Object[] parms;
    /**
     * Unlike the final fields, this can be replaced after construction; setContextData(null) puts
     * it back to empty through ofNullable.
     */
    private Optional<Object> contextData = Optional.empty();

    public CurrentCommandContext(String commandOriginator, String commandName, Command.CommandType commandType, Object[] parms) {
        this.commandOriginator = commandOriginator;
        this.commandName = commandName;
        if(commandType == null) {
            this.commandType = Optional.empty();
        } else {
            this.commandType = Optional.of(commandType);
        }
        if(parms == null) {
            this.parms = new Object[0];
        } else {
            // The caller's array is stored as is and getParms hands back the same array, so
            // changes on either side show through.
            this.parms = parms;
        }
    }

    /**
     * The element name goes into the originator slot and the execution phase into the command-name
     * slot, with an empty type and no parameters.
     */
    public CurrentCommandContext(String subsystemElementName, String executionPhase) {
        this(subsystemElementName, executionPhase, null, null);
    }

    public String getCommandOriginator() {
        return commandOriginator;
    }
    
    public String getCommandName() {
        return commandName;
    }

    public Optional<Command.CommandType> getCommandType() {
        return commandType;
    }

    public Object[] getParms() {
        return parms;
    }
    
    public Optional<Object> getContextData() {
        return contextData;
    }
    public void setContextData(Object contextData) {
        this.contextData = Optional.ofNullable(contextData);
    }

    /**
     * Context data is left out; the parameters print through Arrays.toString, e.g. [1, a].
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CurrentCommandContext{");
        sb.append("commandOriginator='").append(commandOriginator).append('\'');
        sb.append(", commandName='").append(commandName).append('\'');
        sb.append(", commandType=").append(commandType);
        sb.append(", parms=").append(Arrays.toString(parms));
        sb.append('}');
        return sb.toString();
    }

}
