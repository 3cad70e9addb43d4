/*
 * Holds a data provider's path and key together with a map of attribute strings, filled from a
 * monitored channel's metadata and read back by attribute. Only non-empty values are stored, so a
 * lookup returns null for any attribute that was never given a value.
 */
package org.galvirio.ccs.services;

import java.util.HashMap;
import java.util.Map;

import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.galvirio.ccs.monitor.Channel;

class DataProviderInfoImpl extends DataProviderInfo {

    private static final long serialVersionUID = -905853368743117573L;

    private final String path;
    private final String key;
    private final Map<Attribute, String> attributes = new HashMap<Attribute, String>();

    DataProviderInfoImpl(String path, String key) {
        // The superclass gets its own empty map; attributes added later are kept only in this
        // class's map.
        super(path, key, new HashMap<>());
        this.path = path;
        this.key = key;
    }

    void addAttribute(Attribute attribute, String value) {
        // Null or empty values are skipped, leaving any earlier entry unchanged, while a new
        // non-empty value replaces it.
        if (value != null && !value.isEmpty()) {
            attributes.put(attribute, value);
        }
    }

    public String getPath() {
        return path;
    }

    public String getAttributeValue(Attribute attr) {
        return attributes.get(attr);
    }

    public String getKey() {
        return key;
    }

    public Attribute[] getAttributes() {
        // The array's order follows HashMap iteration, which is not defined.
        return attributes.keySet().toArray(new Attribute[0]);
    }

    @Override
    public String toString() {
        return path + "(" + key + ")";
    }
    
    void addAttributesForObject(Object obj) {
        // Any object that is not a Channel adds no attributes.
        if (obj instanceof Channel) {
            Channel channel = (Channel) obj;
            addAttribute(Attribute.UNITS, channel.getUnits());
            addAttribute(Attribute.FORMAT, channel.getFormat());
            addAttribute(Attribute.DESCRIPTION, channel.getDescription());
            // String.valueOf never yields null or empty here, so the page entry is always stored,
            // for example page 3 as "3".
            addAttribute(Attribute.PAGE, String.valueOf(channel.getPageId()));
            addAttribute(Attribute.ALARMHI, channel.getAlarmNameHi());
            addAttribute(Attribute.ALARMLO, channel.getAlarmNameLo());
        }
    }
}
