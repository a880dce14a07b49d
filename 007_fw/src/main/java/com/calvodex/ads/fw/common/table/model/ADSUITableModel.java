/*
 * Declares the stages a table model implements to answer one client table request, with the stages
 * sharing state only through their arguments. loadRequestHandler builds the table request handler
 * from the request JSON and locale, and loadAdapter turns that handler into a data adapter. The
 * column, sort and criteria hooks then receive that handler and adapter. loadResult returns rows
 * as a JSONArray, which postProcessResult receives in turn.
 */
package com.calvodex.ads.fw.common.table.model;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface ADSUITableModel
{
	/**
	 * Returns nothing and declares only IOException, so any outcome has to be written into
	 * responseBuilder.
	 */
	public void execute(ClientRequestHandler request, JSONObject requestJSON, ResponseBuilder responseBuilder)
			throws IOException;

	/**
	 * The database-backed model returns a ClientTableDBRequestHandler here, and its later hooks
	 * cast the handler argument to that type, so the two must match.
	 */
	public BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJSON, Locale locale)
			throws BaseStatusCode;

	public void preAction(ClientRequestHandler request, BaseClientTableRequestHandler tableRequestHandler,
			ResponseBuilder responseBuilder) throws BaseStatusCode;

	/**
	 * The database-backed model reads optional startTime and endTime longs from the handler and
	 * passes them, possibly null, to the adapter along with the client's locale, time zone and
	 * date format.
	 */
	public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode;

	public void initializeDataAdapters(ClientRequestHandler request, BaseClientTableRequestHandler tableRequestHandler,
			ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder);

	public void selectColumnsForTable(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter)
			throws BaseStatusCode, JSONException;

	public void addSortColumnsForTable(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter)
			throws BaseStatusCode, JSONException;

	public void updateAdapterSettings(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter);

	/**
	 * The database-backed model adds search criteria, then filter criteria, then calls
	 * postSearchAction, and adds the default criteria last.
	 */
	public void addCriteriaForTable(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter,
			ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode;

	public void finalizeSelectQuery(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter,
			ResponseBuilder responseBuilder);

	/**
	 * The database-backed model sets the total count on responseBuilder and returns null when the
	 * count is zero or no key-based result is found.
	 */
	public JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler,
			ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException;

	/**
	 * resultArray is whatever loadResult returned, which may be null.
	 */
	public JSONArray postProcessResult(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter,
			ResponseBuilder responseBuilder, JSONArray resultArray) throws BaseStatusCode, JSONException;

	public JSONArray customizeSearchResults(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler, JSONArray resultArray) throws BaseStatusCode;

	public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler,
			ResponseBuilder responseBuilder) throws BaseStatusCode;
}
