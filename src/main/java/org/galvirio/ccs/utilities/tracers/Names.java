package org.galvirio.ccs.utilities.tracers;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Builds agent names.
 */
public class Names {

    /**
     * @return the name plus "_" and a short random suffix, e.g. "worker_3fa9c1"
     */
    public static String almostUniqueAgentName(String name) {
        return name + "_" + String.format("%06x", ThreadLocalRandom.current().nextInt(1 << 24));
    }
}
