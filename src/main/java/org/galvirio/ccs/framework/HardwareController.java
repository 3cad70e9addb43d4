package org.galvirio.ccs.framework;

import org.galvirio.ccs.HardwareException;

/**
 * Indicates that the implementing class controls some hardware.
 * Offers a hook {@link #checkHardware()} to check
 * the hardware is behaving normally, and a hook {@link #checkStopped()} to check
 * whether the hardware is in a safe state.

 */
public interface HardwareController {

    /**
     * Checks that the hardware is behaving normally. <p> This implementation
     * returns GO only
     *
     * @return the Treewalker diagnosis for this instance
     * @throws HardwareException if there is a hardware problem
     */
    default TreeWalkerDiag checkHardware() throws HardwareException {
        // GO lets implementers with nothing to check skip overriding this method; checkStopped
        // likewise succeeds by default.
        return TreeWalkerDiag.GO;
    }


    /**
     * Checks whether the hardware is in a safe state. <p> This implementation
     * does nothing
     *
     * @throws HardwareException if the hardware is not in a safe state.
     * @see org.galvirio.ccs.framework.HardwareController#checkHardware() 
     */
    default void checkStopped() throws HardwareException {
    }
}
