/*
 * Builds a DataProviderDictionary from the channels held in the list annotated for tree lookup,
 * with one DataProviderInfoImpl per channel that carries that channel's attributes. It also adds
 * per-channel metadata entries to a KeyValueDataList, keyed by the channel path and stamped with
 * the current CCS time.
 */
package org.galvirio.ccs.services;

import java.util.ArrayList;
import java.util.List;

import org.galvirio.ccs.bus.data.DataProviderDictionary;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.bus.data.KeyValueDataList;
import org.galvirio.ccs.commons.annotations.LookupField;
import org.galvirio.ccs.monitor.Channel;
import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * Agent service describing the data the agent publishes: one entry per channel, with its
 * attributes.
 */
public class DataProviderDictionaryService implements AgentService {

    /**
     * Starts empty, so getDataProviderDictionary returns a dictionary with no entries until the
     * list holds channels.
     */
    @LookupField(strategy = LookupField.Strategy.TREE)
    private List<Channel> channels = new ArrayList<>();

    @Override
    public String getAgentServiceName() {
        return "dataProviderDictionaryService";
    }

    public DataProviderDictionary getDataProviderDictionary() {
        List<DataProviderInfo> infos = new ArrayList<>();
        for (Channel channel : channels) {
            // The channel path is passed as both constructor arguments.
            DataProviderInfoImpl info = new DataProviderInfoImpl(channel.getPath(), channel.getPath());
            info.addAttributesForObject(channel);
            infos.add(info);
        }
        return new DataDictionaryCompro(infos);
    }

    /**
     * Adds {@code path/attribute = value} to the list when the object is a channel.
     */
    public void addMetadataForObject(KeyValueDataList list, String attribute, String value, Object obj) {
        if (obj instanceof Channel) {
            // For path "a/b" and attribute "units" the key is "a/b/units". Objects that are not
            // channels add nothing.
            list.addData(((Channel) obj).getPath() + "/" + attribute, value, CCSTimeStamp.currentTime());
        }
    }
}
