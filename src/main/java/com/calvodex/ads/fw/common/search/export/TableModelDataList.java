/*
 * Pages table search results into an export, at most FETCH_LIMIT rows per call. The SearchRequest
 * is built on the first call and reused, with only its start index and limit changed. The first
 * response with ROWS fixes the total, and later calls move startFrom forward until it is reached.
 */
package com.calvodex.ads.fw.common.search.export;

import com.calvodex.ads.fw.common.export.itext.DefaultExportDataList;
import com.calvodex.ads.fw.common.search.SearchHandler;
import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ads.fw.common.search.adapters.SearchCustomizationAdapter;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableModelDataList extends DefaultExportDataList {
    private SearchRequest searchRequest = null;

    public TableModelDataList(int type, JSONObject exportDetails) throws Exception {
        super(type,exportDetails);
    }

    @Override
    public JSONArray getNextList() throws Exception {
        JSONArray array = new JSONArray();
        // Once startFrom passes the known total there is nothing left, so an empty array ends the
        // export.
        if(isTotalCountPresent && getTotalCount() < startFrom){
            setDataFillCompleted();
            return array;
        }
        if(searchRequest == null) {
            searchRequest = new SearchRequest(getExportParams(), null, 1);
        }
        searchRequest.setStartIndex(startFrom);
        if(!searchRequest.getIsLimitRestricted()) {
            // For example, with a total of 1200, startFrom 1001 and a FETCH_LIMIT of 500, 1001 +
            // 499 = 1500 exceeds 1200, so the limit becomes 1200 - 1001 + 1 = 200 for the last
            // partial page.
            searchRequest.setLimit(isTotalCountPresent && (startFrom + FETCH_LIMIT - 1) > getTotalCount() ? (getTotalCount() - startFrom + 1) : FETCH_LIMIT);
        }
        SearchHandler searchHandler = new SearchHandler();
        JSONObject result = searchHandler.handle(searchRequest,true);
        if(result.has("ROWS")){
            if(!isTotalCountPresent){
                // The total is set only from the first result: the smaller of COUNT,
                // MAX_ENTRIES_LIMIT (or MAX_ENTRIES) and the customization's export entry count.
                long maxEntries = result.optLong("MAX_ENTRIES_LIMIT",MAX_ENTRIES);
                long count = result.getLong("COUNT");
                SearchCustomizationAdapter searchCustomizationAdapter = (SearchCustomizationAdapter) ObjectFactory.getInstance().getImpl("SEARCH_PRODUCT_CUSTOMIZATION_IMPL");
                if(searchCustomizationAdapter!=null){
                	long userExportEntries = searchCustomizationAdapter.getNumOFEntriesToBeExported();
                	maxEntries = userExportEntries > maxEntries ? maxEntries : userExportEntries;
                }
                setTotalCount(count > maxEntries ? maxEntries : count);
                isTotalCountPresent = true;
            }
            array = result.getJSONArray("ROWS");
            // Continuing the example, 1200 is not above 1500, so this page completes the fill.
            if(getTotalCount() > (startFrom + FETCH_LIMIT - 1)) {
                startFrom += FETCH_LIMIT;
            } else {
                setDataFillCompleted();
            }

            return array;
        }
        else
        {
            // A result without ROWS ends the export with an empty array.
            setDataFillCompleted();
            return array;
        }
    }
}
