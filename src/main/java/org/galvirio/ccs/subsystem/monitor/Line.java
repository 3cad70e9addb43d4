package org.galvirio.ccs.subsystem.monitor;

/**
 * This class has been deprecated as it moved to a different package.
 */
@Deprecated
public class Line extends org.galvirio.ccs.monitor.Line {
    @Deprecated
    public Line() {
        // Each construction prints this warning again to standard output, not to a logger.
        System.out.println("WARNING: this class has been deprecated as it moved to a different package. "
                + "Use org.galvirio.ccs.monitor.Line instead.");
    }
}
