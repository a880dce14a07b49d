/*
 * Turns a SearchRequest into a JSON result. handle first runs the configured preprocess adapter on
 * the request. When SearchUtil reports an alternative data source, it hands the request to the
 * configured retrieval adapter; otherwise getDataModel picks a table, graph or top-least model
 * from the request type. In both paths the optional flag chooses export data over client data.
 */
package com.calvodex.ads.fw.common.search;

import com.calvodex.ads.fw.common.search.adapters.LogSearchDataRetrievalAdapter;
import com.calvodex.ads.fw.common.search.adapters.LogSearchPreprocessAdapter;
import com.calvodex.ads.fw.common.search.datamodel.GraphDataModel;
import com.calvodex.ads.fw.common.search.datamodel.SearchDataModel;
import com.calvodex.ads.fw.common.search.datamodel.TableDataModel;
import com.calvodex.ads.fw.common.search.datamodel.TopLeastDataModel;
import com.calvodex.ads.fw.common.search.util.SearchUtil;

import org.json.JSONObject;

public class SearchHandler
{
	/**
	 * Returns null for any type other than the three SearchRequest constants, so handle needs a
	 * request built with one of them.
	 */
	public SearchDataModel getDataModel(SearchRequest request)
	{

		SearchDataModel dataModel = null;

		switch (request.getRequestType())
		{
			case SearchRequest.TABLE:
				dataModel = new TableDataModel();
				break;
			case SearchRequest.GRAPH:
				dataModel = new GraphDataModel();
				break;
			case SearchRequest.TOP_LEAST:
				dataModel = new TopLeastDataModel();
		}

		return dataModel;

	}

	public JSONObject handle(SearchRequest request, boolean... isExportData) throws Exception
	{
		LogSearchPreprocessAdapter searchImpl = SearchDataFactory.getSearchPreProcessImpl();
		searchImpl.preProcessRequest(request);
		if (SearchUtil.isUsingAlternativeDataSource())
		{
			LogSearchDataRetrievalAdapter dataRetrievalAdapter = SearchDataFactory.getSearchDataRetrievalImpl();
		
			// Only the first vararg is read; omitting it or passing false yields client data.
			if (isExportData.length > 0 && isExportData[0])
			{
				return dataRetrievalAdapter.getExportData(request);
			}
			else
			{
				return dataRetrievalAdapter.getClientData(request);
			}
		}
		else {
			
			SearchDataModel model = getDataModel(request);
			
			if (isExportData.length > 0 && isExportData[0])
			{
				return model.getExportData(request);
			}
			else
			{
				return model.getClientData(request);
			}
		}

	}
}
