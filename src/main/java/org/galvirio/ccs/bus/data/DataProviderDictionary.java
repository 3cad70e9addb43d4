package org.galvirio.ccs.bus.data;

import java.io.Serializable;
import java.util.List;

/**
 * The data providers of an agent, listed and found by path.
 */
public interface DataProviderDictionary extends Serializable {

    List<DataProviderInfo> getDataProviderInfos();

    /**
     * @return the data provider with that full path, or null
     */
    DataProviderInfo getDataProviderInfoForPath(String path);

    int size();
}
