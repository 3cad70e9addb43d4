package org.galvirio.ccs.framework;

/**
 * The "context" bean of a modular subsystem: its name from the XML description, and the subsystem
 * itself once built.
 */
public class Context {

    private String subsystemName;

    private ModularSubsystem subsystem;

    public String getSubsystemName() {
        return subsystemName;
    }

    public void setSubsystemName(String subsystemName) {
        this.subsystemName = subsystemName;
    }

    public ModularSubsystem getSubsystem() {
        return subsystem;
    }

    public void setSubsystem(ModularSubsystem subsystem) {
        this.subsystem = subsystem;
    }
}
