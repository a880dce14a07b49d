/*
 * Extends DataSource with a readObjects that returns null rather than a DataSourceReader.
 */
package com.calvodex.o365.server.dataprocessor.datasource.cachesource;

import com.calvodex.o365.server.dataprocessor.datasource.DataSource;
import com.calvodex.o365.server.datasource.DataSourceReader;

public class CacheDataSource extends DataSource {
    @Override
    public DataSourceReader readObjects() {
        return null;
    }
}
