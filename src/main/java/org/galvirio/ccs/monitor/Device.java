package org.galvirio.ccs.monitor;

/**
 * A piece of hardware that the {@link Monitor} reads its {@link Channel}s from.
 * A device may read a whole group of channels at once before each channel is read.
 */
public interface Device {

    String getName();

    /**
     * Reads the current value of a channel.
     *
     * @param ch the channel to read
     * @return the value read
     */
    double readChannel(Channel ch);

    default boolean isOnline() {
        return true;
    }

    /**
     * Reads all the channels of this device in one go.
     */
    default void readChannelGroup() {
    }

    /**
     * Reads one group of channels of this device in one go.
     *
     * @param group the group of channels to read
     */
    default void readChannelGroup(String group) {
    }
}
