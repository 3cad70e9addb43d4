/*
 * Acts as the master subsystem on the bus: it reports itself as master, registers as bus master
 * when started, and sends lock acquire or release commands for other subsystems through its
 * messaging factory.
 */
package org.galvirio.ccs;

import org.galvirio.ccs.bus.MessagingFactory;
import org.galvirio.ccs.bus.locking.AcquireReleaseLockCommand;
import org.galvirio.ccs.utilities.logging.Logger;

public class BusMaster extends Subsystem {
    
    static {
        Logger.configure();
    }


    public BusMaster() {
        
    }

    @Override
    public boolean isMaster() {
        return true ;
    }
    

    @Override
    public void doStart() {
        registerAsBusMaster();
    }
    
    public void lockSubsystem(String subSystem) {
        MessagingFactory factory = MessagingFactory.getInstance().forSubsystem(getName());
        // Each call builds a fresh factory for this subsystem's name and puts that factory's token
        // in the command; the third argument is true here and false in unlockSubsystem.
        AcquireReleaseLockCommand cmd = new AcquireReleaseLockCommand(subSystem,factory.getToken(),true);
        factory.sendCommand(cmd);
        
    }
    
    public void unlockSubsystem(String subSystem) {
        MessagingFactory factory = MessagingFactory.getInstance().forSubsystem(getName());
        AcquireReleaseLockCommand cmd = new AcquireReleaseLockCommand(subSystem,factory.getToken(),false);
        factory.sendCommand(cmd);
        
    }
    
    

}
