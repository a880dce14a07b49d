package com.calvodex.ads.fw.common.queryexecutor;

import org.json.JSONObject;

/**
 * QueryResult interface is a representation of a raw query result and this can be implemented by Data Source
 * wrappers, which return the result in the form of JSON object.
 *
 */
public interface QueryResult {

    /**
     * Returns if the query executed is success or failure
     * @return
     */
    public boolean isSuccess();
    /**
     * Returns the query result content
     * @return
     */
    public JSONObject getContent();
}
