package org.galvirio.ccs.command.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a command; holds the kinds of command.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Command {

    /**
     * A command either queries the agent or acts on it.
     */
    enum CommandType {
        QUERY, ACTION
    }
}
