/*
 * Builds a DataDictionaryCompro from DataProviderInfo entries and checks that every entry comes
 * back unchanged through forward and backward iteration and through lookup by full path. The
 * inputs mix eight dev entries that share a pattern of units and page, paths where one is a prefix
 * of another, a key with slashes, and a null or empty path or key.
 */
package org.galvirio.ccs.services;

import static org.galvirio.ccs.bus.data.DataProviderInfo.Attribute.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import org.galvirio.ccs.bus.data.DataProviderInfo;
import org.junit.jupiter.api.Test;

class DataDictionaryComproTest {

    static String s(DataProviderInfo i) {
        // The TreeMap orders attributes by enum order, so two equal entries always give the same
        // string.
        Map<DataProviderInfo.Attribute, String> m = new TreeMap<>();
        for (DataProviderInfo.Attribute a : i.getAttributes()) {
            m.put(a, i.getAttributeValue(a));
        }
        return i.getPath() + "|" + i.getKey() + "|" + m;
    }

    @Test
    void roundTripsManyPaths() {
        List<DataProviderInfo> in = new ArrayList<>();
        for (String r : List.of("r1", "r2", "r3", "r4")) {
            for (String c : List.of("temp", "pres")) {
                // r4/temp gets F, so one entry breaks the pattern shared by the others.
                String units = r.equals("r4") && c.equals("temp") ? "F" : c.equals("temp") ? "C" : "mbar";
                in.add(new DataProviderInfo("dev/" + r + "/" + c, c, Map.of(UNITS, units, PAGE, "1")));
            }
        }
        // "a/b" and "a/bc" share a prefix, and the lookup below must keep them apart.
        in.add(new DataProviderInfo("a/bc", "c", Map.of(FORMAT, "%d")));
        in.add(new DataProviderInfo("a/b", "c", Map.of(FORMAT, "%d")));
        in.add(new DataProviderInfo("x/y/z", "y/z", Map.of()));
        in.add(new DataProviderInfo(null, "k", Map.of()));
        in.add(new DataProviderInfo("", "e", Map.of(PAGE, "1")));
        in.add(new DataProviderInfo("n/p", null, Map.of()));
        in.add(new DataProviderInfo("n/q", "", Map.of()));
        DataDictionaryCompro d = new DataDictionaryCompro(in);

        List<String> fwd = d.getDataProviderInfos().stream().map(DataDictionaryComproTest::s).toList();
        // Both sides are sorted, so the dictionary may return entries in any order.
        assertEquals(in.stream().map(DataDictionaryComproTest::s).sorted().toList(), fwd.stream().sorted().toList());
        List<String> back = new ArrayList<>();
        // Walking back from listIterator(size) must give the same sequence as forward iteration.
        for (ListIterator<DataProviderInfo> it = d.getDataProviderInfos().listIterator(d.size()); it.hasPrevious();) {
            back.add(0, s(it.previous()));
        }
        assertEquals(fwd, back);
        for (DataProviderInfo i : in) {
            assertEquals(s(i), s(d.getDataProviderInfoForPath(i.getFullPath())));
        }
        assertNull(d.getDataProviderInfoForPath("dev/r1/volt"));
        // An empty dictionary returns null for any path.
        assertNull(new DataDictionaryCompro(List.of()).getDataProviderInfoForPath("dev/r1/temp"));
    }
}
