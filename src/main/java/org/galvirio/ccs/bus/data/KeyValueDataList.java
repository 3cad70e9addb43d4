/*
 * Bundles time-stamped key/value entries with a map of list-wide attributes for publication.
 * addData appends entries in order, getListOfKeyValueData returns them as one list, and getKey
 * derives a name from the "taskName" attribute.
 */
package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.utilities.taitime.CCSTimeStamp;

/**
 * A list of time-stamped key/value data, with attributes describing the list as a whole, as
 * published on the status bus.
 */
public class KeyValueDataList implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One time-stamped value.
     */
    public static class KeyValueData implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String key;
        private final Serializable value;
        private final CCSTimeStamp time;

        public KeyValueData(String key, Serializable value, CCSTimeStamp time) {
            this.key = key;
            this.value = value;
            this.time = time;
        }

        public String getKey() {
            return key;
        }

        public Serializable getValue() {
            return value;
        }

        public CCSTimeStamp getCCSTimeStamp() {
            return time;
        }
    }

    private final Map<String, Serializable> attributes;
    /**
     * Entries keep the order in which addData appended them; the list starts empty, and a repeated
     * key becomes a separate entry.
     */
    private final List<KeyValueData> data = new ArrayList<>();

    public KeyValueDataList(Map<String, Serializable> attributes) {
        // The attribute map is copied, so later changes to the caller's map do not reach this
        // list.
        this.attributes = new HashMap<>(attributes);
    }

    public void addData(String key, Serializable value, CCSTimeStamp time) {
        data.add(new KeyValueData(key, value, time));
    }

    public List<KeyValueData> getListOfKeyValueData() {
        return data;
    }

    /**
     * @return the "taskName" attribute, or "" when there is none
     */
    public String getKey() {
        Serializable taskName = attributes.get("taskName");
        // For example, a "taskName" attribute holding Integer 7 gives "7", and a missing attribute
        // gives "".
        return taskName == null ? "" : taskName.toString();
    }

    public Map<String, Serializable> getAttributes() {
        return attributes;
    }
}
