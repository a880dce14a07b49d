/*
 * Pages search result rows into an export, one FETCH_LIMIT-sized window per getNextList call. It
 * reuses a single SearchRequest and advances the 1-based startFrom until the total count is
 * reached.
 */
package com.calvodex.ads.fw.common.search.export;

import com.calvodex.ads.fw.common.export.itext.DefaultExportDataList;
import com.calvodex.ads.fw.common.search.SearchHandler;
import com.calvodex.ads.fw.common.search.SearchRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableModelDataList extends DefaultExportDataList {

    private SearchRequest searchRequest;

    public TableModelDataList(int id, JSONObject exportDetails) throws Exception {
        super(id, exportDetails);
    }

    public JSONArray getNextList() throws Exception {
        JSONArray array = new JSONArray();
        // Once startFrom is past the known total, nothing is left to fetch.
        if(isTotalCountPresent && getTotalCount() < startFrom) {
            setDataFillCompleted();
            return array;
        }
        if(searchRequest == null) {
            searchRequest = new SearchRequest(getExportParams(), null, 1);
        }
        searchRequest.setStartIndex(startFrom);
        // This trims the last page to what remains. If FETCH_LIMIT were 100, with a total of 250
        // and startFrom 201, the end index 300 exceeds 250, so the limit becomes 250 - 201 + 1 =
        // 50.
        searchRequest.setLimit(isTotalCountPresent && (startFrom + FETCH_LIMIT - 1L) > getTotalCount() ? getTotalCount() - startFrom + 1L : (long) FETCH_LIMIT);
        SearchHandler searchHandler = new SearchHandler();
        JSONObject result = searchHandler.handle(searchRequest, true);
        if(result.has("ROWS")) {
            if(!isTotalCountPresent) {
                // The first response with rows fixes the total, capped at the response's
                // MAX_ENTRIES_LIMIT or, when that is absent, at MAX_ENTRIES.
                long maxEntries = result.optLong("MAX_ENTRIES_LIMIT", MAX_ENTRIES);
                long count = result.getLong("COUNT");
                setTotalCount(count > maxEntries ? maxEntries : count);
                isTotalCountPresent = true;
            }
            array = result.getJSONArray("ROWS");
            // Advance only if rows remain beyond this window; otherwise this page is the last one.
            if(getTotalCount() > ((startFrom + FETCH_LIMIT) - 1L)) {
                startFrom += (long) FETCH_LIMIT;
            } else {
                setDataFillCompleted();
            }
            return array;
        } 
        setDataFillCompleted();
        return array;
    }
}
