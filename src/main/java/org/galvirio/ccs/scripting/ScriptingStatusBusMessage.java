/*
 * Snapshot of a bus status message for scripts. The origin, summary and class name are read once,
 * when the object is built. The original message is kept as a plain Object for callers that need
 * more detail.
 */
package org.galvirio.ccs.scripting;

import org.galvirio.ccs.bus.BusMessage;

/**
 * 
 * Status bus message to be delivered to scripting side
 *
 */
public class ScriptingStatusBusMessage {


    
    private String origin;
    private String summary;
    private String className;
    private Object busMessage;
    
    protected ScriptingStatusBusMessage(BusMessage busMessage) {
        this.origin = busMessage.getOrigin();
        this.summary = busMessage.getSummary();
        // Uses the canonical name, so a nested class reads as Outer.Inner rather than Outer$Inner.
        this.className = busMessage.getClass().getCanonicalName();
        this.busMessage = busMessage;
    }
    
    public String getOrigin() {
        return origin;
    }
    
    public String getSummary() {
        return summary;
    }
    
    public String getClassName() {
        return className;
    }
    
    public Object getBusMessage() {
        return busMessage;
    }
}
