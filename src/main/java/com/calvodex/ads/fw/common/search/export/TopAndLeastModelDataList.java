/*
 * Supplies either the top or the least value table for an export, chosen at construction. It runs
 * one search in request mode 3 and takes ROWS from TOPDATA or LEASTDATA, recording their length as
 * the total count.
 */
package com.calvodex.ads.fw.common.search.export;

import com.calvodex.ads.fw.common.export.itext.DefaultExportDataList;
import com.calvodex.ads.fw.common.search.SearchHandler;
import com.calvodex.ads.fw.common.search.SearchRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class TopAndLeastModelDataList extends DefaultExportDataList {

    private boolean isTopData;

    public TopAndLeastModelDataList( JSONObject exportDetails,  boolean isTopData) {
        setExportParams(exportDetails);
        this.isTopData = isTopData;
    }

    public JSONArray getNextList() throws Exception {
        JSONArray array = new JSONArray();
        getExportParams().put("IS_TOP_DATA", isTopData);//This is necessary for us to get either top data or least data from the getdata function.
        SearchRequest searchRequest = new SearchRequest(getExportParams(), null, 3);
        SearchHandler searchHandler = new SearchHandler();
        JSONObject result = searchHandler.handle(searchRequest, true);
        JSONObject data = isTopData ? result.optJSONObject("TOPDATA") : result.optJSONObject("LEASTDATA");
        // A status-only response, such as the throttle flag, has neither key, so the list stays
        // empty.
        if(data != null && data.has("ROWS")) {
            array = data.getJSONArray("ROWS");
            setTotalCount(array.length());
        }
        // The list is done after one call whether or not any rows came back.
        setDataFillCompleted();
        return array;
    }
}
