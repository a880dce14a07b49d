// Stand-in for the host's persistence layer: loading of data dictionaries into the definitions in
// use (MetaDataUtil).
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.net.URL;

public final class MetaDataAccess {

    private MetaDataAccess() {
    }

    /** Reads the data dictionary and defines its tables; with createTables, also creates them. */
    public static DataDictionary loadDataDictionary(URL url, boolean createTables) throws MetaDataException {
        return MetaDataUtil.loadDataDictionary(url, createTables);
    }
}
