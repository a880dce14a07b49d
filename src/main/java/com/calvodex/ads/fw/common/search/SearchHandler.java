/*
 * Runs a search in two stages. First, a pluggable preprocess adapter, looked up by key from
 * ObjectFactory, adjusts the SearchRequest. Results then come either from a pluggable retrieval
 * adapter, when the alternative data source is active, or from a data model chosen by request
 * type. Either path returns client data, or export data when the optional flag is set.
 */
package com.calvodex.ads.fw.common.search;

import com.calvodex.ads.fw.common.search.adapters.LogSearchDataRetrievalAdapter;
import com.calvodex.ads.fw.common.search.adapters.LogSearchPreprocessAdapter;
import com.calvodex.ads.fw.common.search.datamodel.GraphDataModel;
import com.calvodex.ads.fw.common.search.datamodel.SearchDataModel;
import com.calvodex.ads.fw.common.search.datamodel.TableDataModel;
import com.calvodex.ads.fw.common.search.datamodel.TopLeastDataModel;
import com.calvodex.ads.fw.common.search.util.SearchUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import org.json.JSONObject;

/**
 * Does search for Log Search product
 *
 */
public class SearchHandler
{

	/**
	 * Returns search result
	 *
	 * @param request SearchRequest
	 * @return JSONObject
	 * @throws Exception
	 */
    public JSONObject handle(SearchRequest request, boolean... isExportData) throws Exception
    {

        LogSearchPreprocessAdapter searchImpl = (LogSearchPreprocessAdapter) ObjectFactory.getInstance().getImpl("SEARCH_PRE_PROCESS_IMPL");

        // Preprocessing runs before the data-source check, so both paths see the adjusted request.
        searchImpl.preProcessRequest(request);

        if (SearchUtil.isUsingAlternativeDataSource())
        {
            LogSearchDataRetrievalAdapter dataRetrievalAdapter  = (LogSearchDataRetrievalAdapter) ObjectFactory.getInstance().getImpl("SEARCH_DATA_RETRIEVAL_IMPL");
            // The varargs flag is optional; only its first element is read, and omitting it means
            // client data.
            if (isExportData.length > 0 && isExportData[0])
            {
                return dataRetrievalAdapter.getExportData(request);
            }
            return dataRetrievalAdapter.getClientData(request);
        }

        SearchDataModel model = getDataModel(request);
        if (isExportData.length > 0 && isExportData[0])
        {
            return model.getExportData(request);
        }
        return model.getClientData(request);
    }

    /**
     * Returns data model object
     *
     * @param request SearchRequest
     * @return SearchDataModel
     */
    public SearchDataModel getDataModel(SearchRequest request)
    {
        // A new model is built on every call; a type other than the three constants yields null.
        switch (request.getRequestType())
        {
            case SearchRequest.TABLE:
                return new TableDataModel();
            case SearchRequest.GRAPH:
                return new GraphDataModel();
            case SearchRequest.TOP_LEAST:
                return new TopLeastDataModel();
            default:
                return null;
        }
    }
}
