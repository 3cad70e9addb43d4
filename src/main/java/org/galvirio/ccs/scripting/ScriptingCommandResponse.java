package org.galvirio.ccs.scripting;

/**
 * The outcome of a scripted command: its result, or the exception it ended with.
 */
public class ScriptingCommandResponse {

    private final Object result;

    public ScriptingCommandResponse(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }
}
