package org.galvirio.ccs.state;

import java.io.Serializable;

/**
 * The state of an agent as published on the status bus: the name of the state constant.
 */
public class PublishedState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public PublishedState(Enum<?> state) {
        this.name = state.name();
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
