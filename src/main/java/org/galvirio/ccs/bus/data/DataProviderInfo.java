package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Description of one data provider (e.g. a monitored channel): its path, its key and its
 * attributes.
 */
public class DataProviderInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The attributes a data provider can carry.
     */
    public enum Attribute {
        UNITS, FORMAT, DESCRIPTION, PAGE, ALARMHI, ALARMLO, STATE;

        /**
         * @return the lower-case name, e.g. "units"
         */
        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final String path;
    private final String key;
    private final Map<Attribute, String> attributes;

    public DataProviderInfo(String path, String key, Map<Attribute, String> attributes) {
        this.path = path;
        this.key = key;
        this.attributes = new HashMap<>(attributes);
    }

    public String getPath() {
        return path;
    }

    public String getKey() {
        return key;
    }

    /**
     * @return the key when there is no path; the path when there is no key or the path already
     * ends with the key; else path/key
     */
    public String getFullPath() {
        String p = getPath();
        String k = getKey();
        if (p == null || p.isEmpty()) {
            return k;
        }
        if (k == null || k.isEmpty() || p.equals(k) || p.endsWith("/" + k)) {
            return p;
        }
        return p + "/" + k;
    }

    public Attribute[] getAttributes() {
        return attributes.keySet().toArray(new Attribute[0]);
    }

    public String getAttributeValue(Attribute attribute) {
        return attributes.get(attribute);
    }
}
