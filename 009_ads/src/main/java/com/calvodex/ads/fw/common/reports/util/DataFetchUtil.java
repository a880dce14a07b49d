/*
 * Runs report data through adapters whose class names come from the database. A report type, a
 * view type or the fixed TOPLEAST view type names a DataFetchAdapter class. Each fetch calls
 * getReportsData, constructQuery, executeQuery and transform in that order, and passes the same
 * reportsData object to each later step. getHandlerClass resolves other pluggable classes by key
 * from FwReportsHandlers.
 */
package com.calvodex.ads.fw.common.reports.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.reports.adapter.DataFetchAdapter;

import org.json.JSONObject;

public class DataFetchUtil {

	/**
	 * Returns null when no FwReportsHandlers row has this KEY. Class.forName throws if the stored
	 * HANDLER_CLASS cannot be loaded.
	 */
	public static Class<?> getHandlerClass(String key) throws Exception {
		DataObject dobj = DBHandler.getPersistenceObject().get("FwReportsHandlers",
				new Criteria(Column.getColumn("FwReportsHandlers", "KEY"), key, 0));

		if (dobj.isEmpty()) {
			return null;
		} else {
			return Class.forName((String) dobj.getFirstValue("FwReportsHandlers", "HANDLER_CLASS"));
		}
	}

	public static JSONObject getReportData(Long reportId, ClientRequestHandler requestHandler) throws Exception {

		DataFetchAdapter dataFetchAdapter = getDataFetchAdapter(
				(String) ReportsUtil.getReportTypeDetails(reportId, "HANDLER_CLASS"));

		Object reportsData = dataFetchAdapter.getReportsData(reportId, requestHandler);

		Object query = dataFetchAdapter.constructQuery(reportsData);

		Object response = dataFetchAdapter.executeQuery(query, reportsData);

		return dataFetchAdapter.transform(response, reportsData);

	}

	public static JSONObject getViewTabData(Long reportId, Long viewTabId, ClientRequestHandler requestHandler)
			throws Exception {

		DataFetchAdapter dataFetchAdapter = getDataFetchAdapter(
				(String) ViewsUtil.getViewTypeDetails(viewTabId, "HANDLER_CLASS"));

		Object reportsData = dataFetchAdapter.getReportsData(reportId, viewTabId, requestHandler);

		Object query = dataFetchAdapter.constructQuery(reportsData);

		Object response = dataFetchAdapter.executeQuery(query, reportsData);

		return dataFetchAdapter.transform(response, reportsData);
	}

	public static JSONObject getTopLeastData(Long reportId, String field, ClientRequestHandler requestHandler)
			throws Exception {
		JSONObject result = new JSONObject();
		DataFetchAdapter dataFetchAdapter = getDataFetchAdapter(ViewsUtil.getViewTypeHandler("TOPLEAST"));

		// The run with true is stored under TOPDATA and the run with false under LEASTDATA. Each
		// is a full separate pipeline, so one call queries twice.
		Object reportsData = dataFetchAdapter.getReportsData(reportId, field, requestHandler, true);
		Object query = dataFetchAdapter.constructQuery(reportsData);
		Object response = dataFetchAdapter.executeQuery(query, reportsData);

		result.put("TOPDATA", dataFetchAdapter.transform(response, reportsData));

		reportsData = dataFetchAdapter.getReportsData(reportId, field, requestHandler, false);
		query = dataFetchAdapter.constructQuery(reportsData);
		response = dataFetchAdapter.executeQuery(query, reportsData);

		result.put("LEASTDATA", dataFetchAdapter.transform(response, reportsData));

		return result;
	}

	private static DataFetchAdapter getDataFetchAdapter(String handlerClassName) throws Exception {
		// A new adapter is built on each call through its no-argument constructor, so no adapter
		// instance is shared between calls. A class that is not a DataFetchAdapter fails the cast
		// with ClassCastException.
		return (DataFetchAdapter) Class.forName(handlerClassName).newInstance();
	}
}
