/*
 * An empty DataSourceReader: next and nextAsMap yield null and close does nothing.
 */
package com.calvodex.o365.server.dataprocessor.datasource.cachesource;

import com.calvodex.o365.server.datasource.DataSourceReader;

import java.util.Map;

import org.json.JSONObject;

public class CacheSourceReader extends DataSourceReader {
    @Override
    public boolean hasNext() throws Exception {
        // With false here, a loop guarded by hasNext stops before calling next.
        return false;
    }

    @Override
    public JSONObject next() throws Exception {
        return null;
    }

    @Override
    public Map<String, Object> nextAsMap() {
        return null;
    }

    @Override
    public void close() {

    }
}
