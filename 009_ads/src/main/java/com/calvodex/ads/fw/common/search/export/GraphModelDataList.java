/*
 * Supplies the graph image for an export: it runs one search in request mode 2 over the stored
 * export parameters and returns a list holding the result's IMAGE value, or an empty list when
 * none comes back.
 */
package com.calvodex.ads.fw.common.search.export;

import com.calvodex.ads.fw.common.export.itext.DefaultExportDataList;
import com.calvodex.ads.fw.common.search.SearchHandler;
import com.calvodex.ads.fw.common.search.SearchRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphModelDataList extends DefaultExportDataList {

    public GraphModelDataList( JSONObject exportDetails) {
        setExportParams(exportDetails);
    }

    public JSONArray getNextList() throws Exception {
        JSONArray list = new JSONArray();
        SearchRequest searchRequest = new SearchRequest(getExportParams(), null, 2);
        SearchHandler searchHandler = new SearchHandler();          
        JSONObject result = searchHandler.handle(searchRequest, true);
        if(result.has("IMAGE")) {
            list.put(result.get("IMAGE"));
        }
        // This is set on every call, with or without an image, so one search fills the whole list.
        setDataFillCompleted();
        return list;
    }
}
