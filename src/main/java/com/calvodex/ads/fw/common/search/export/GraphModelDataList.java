/*
 * Exports a search result as a graph image in one call: getNextList builds a type 2 SearchRequest
 * from the stored export parameters, runs it through SearchHandler with the flag true, and returns
 * an array with the IMAGE value, or empty when there is none.
 */
package com.calvodex.ads.fw.common.search.export;

import com.calvodex.ads.fw.common.export.itext.DefaultExportDataList;
import com.calvodex.ads.fw.common.search.SearchHandler;
import com.calvodex.ads.fw.common.search.SearchRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphModelDataList extends DefaultExportDataList {

    public GraphModelDataList(JSONObject exportDetails) {
        super();
        setExportParams(exportDetails);
    }



    @Override
    public JSONArray getNextList() throws Exception {

        JSONArray list = new JSONArray();
        SearchRequest searchRequest = new SearchRequest(getExportParams(),null,2);
        SearchHandler searchHandler = new SearchHandler();
        JSONObject result = searchHandler.handle(searchRequest,true);
        if(result.has("IMAGE")){
            list.put(result.get("IMAGE"));
        }
        // Marked completed on every call, so a caller that stops on completion fetches only once.
        setDataFillCompleted();
        return list;
    }
}
