package org.galvirio.ccs.bus;

import java.io.Serializable;

/**
 * A status message: any serializable object published on the status bus.
 */
public class Status extends BusMessage {

    private static final long serialVersionUID = -5183417446360942177L;

    private final Serializable object;

    public Status(Serializable object) {
        this.object = object;
    }

    public Serializable getObject() {
        return object;
    }

    @Override
    public String getSummary() {
        return "Status from " + getOrigin() + ": " + object;
    }
}
