/*
 * Feeds search result rows to an export one page at a time. Each getNextList call runs
 * SearchHandler for a window that starts at startFrom and holds up to FETCH_LIMIT rows, then
 * either moves startFrom forward or marks the fill as completed. The first response fixes the
 * total: the result's COUNT, capped by a maximum number of export entries. Later calls use that
 * total to shrink the last page and to stop.
 */
package com.calvodex.ads.fw.common.search.export;

import com.calvodex.ads.fw.common.export.itext.DefaultExportDataList;
import com.calvodex.ads.fw.common.search.SearchDataFactory;
import com.calvodex.ads.fw.common.search.SearchHandler;
import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ads.fw.common.search.adapters.SearchCustomizationAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableModelDataList extends DefaultExportDataList {

    /**
     * Built on the first call from the export parameters and then reused, so later pages change
     * only the start index and the limit.
     */
    private SearchRequest searchRequest;

    public TableModelDataList(int id, JSONObject exportDetails) throws Exception {
        super(id, exportDetails);
    }

    @Override
    public JSONArray getNextList() throws Exception {
        JSONArray array = new JSONArray();
        // Once startFrom has passed the known total, the list is marked complete and an empty
        // array is returned.
        if (isTotalCountPresent && getTotalCount() < startFrom) {
            setDataFillCompleted();
            return array;
        }
        if (searchRequest == null) {
            searchRequest = new SearchRequest(getExportParams(),null,1);
        }
        searchRequest.setStartIndex(startFrom);
        if (!searchRequest.getIsLimitRestricted()) {
            // Indexes are inclusive, so the last page is trimmed to fit. Take a total of 250,
            // startFrom of 201 and FETCH_LIMIT of 100: 201 + 99 = 300 exceeds 250, so the limit
            // becomes 250 - 201 + 1 = 50. A request with a restricted limit keeps its own limit.
            searchRequest.setLimit((isTotalCountPresent && ((startFrom + FETCH_LIMIT - 1) > getTotalCount()))?((getTotalCount() - startFrom)+1):FETCH_LIMIT);
        }
        SearchHandler searchHandler = new SearchHandler();
        JSONObject result = searchHandler.handle(searchRequest, true);
        if (result.has("ROWS")) {
            if (!isTotalCountPresent) {
                long count = result.getLong("COUNT");
                long maxEntries;
                // The cap comes from the customization adapter when one exists. Otherwise it is
                // the result's MAX_ENTRIES_LIMIT, or MAX_ENTRIES when that key is absent.
                SearchCustomizationAdapter searchCustomizationAdapter = SearchDataFactory.getSearchProductCustomizationImpl(false);
                if (searchCustomizationAdapter != null)
                    maxEntries = searchCustomizationAdapter.getNumOFEntriesToBeExported();
                else
                    maxEntries = result.optLong("MAX_ENTRIES_LIMIT", MAX_ENTRIES);
                setTotalCount(Math.min(count, maxEntries));
                isTotalCountPresent = true;
            }
            array = result.getJSONArray("ROWS");
            // The window moves forward only when rows remain past this page's last index. With 250
            // and 201 as above, 250 > 300 is false, so the fill ends here.
            if (getTotalCount() > (startFrom + FETCH_LIMIT - 1)) {
                startFrom += FETCH_LIMIT;
            } else {
                setDataFillCompleted();
            }
            return array;
        } else {
            // A response without ROWS ends the fill and returns an empty array.
            setDataFillCompleted();
            return array;
        }

    }


}
