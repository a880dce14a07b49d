package com.calvodex.ads.fw.common.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.db.datasource.KeyBasedSearchResult;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.constants.SearchType;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Database-backed table model. Subclasses supply default columns, criteria and sort through the
 * protected hooks, which all return null here.
 */
public class ClientTableDBModel extends ClientTableModel
{

	public ClientTableDBModel()
	{

		super();
	}

	@Override
	public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder)
			throws IOException
	{

		super.execute(requestHandler, requestJSON, responseBuilder);

	}

	@Override
	public BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJSON, Locale locale)
			throws BaseStatusCode
	{

		return new ClientTableDBRequestHandler(requestJSON, locale);
	}

	@Override
	public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler)
	{

		Long startTime = null;
		Long endtTime = null;
		// A missing or null startTime or endTime is passed on as null, which leaves that bound
		// unset in the adapter.
		if (tableRequestHandler.getOptLong("startTime", null)!=null)
			startTime = tableRequestHandler.getOptLong("startTime", null);
		if (tableRequestHandler.getOptLong("endTime", null)!=null)
			endtTime = tableRequestHandler.getOptLong("endTime", null);
		return new ClientTableDBDataAdapter(tableRequestHandler.getTableIdentifier(), requestHandler.getLocale(),
				requestHandler.getTimeZone(), requestHandler.getDateFormat(), startTime, endtTime);
	}

	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter)
			throws BaseStatusCode, JSONException
	{

		ClientTableDBRequestHandler tableHandler = (ClientTableDBRequestHandler) tableRequestHandler;
		ClientTableDBDataAdapter tableAdapter = (ClientTableDBDataAdapter) tableDataAdapter;
		// An autocomplete search selects only the one search column; every other request selects
		// all mapped and pseudo columns.
		if (tableHandler.isSearchRequest() && tableHandler.isAutoComplete())
		{
			tableAdapter.addSelectColumn(getSingleSearchColumn(requestHandler, tableHandler, tableAdapter));
		}
		else
		{
			Map<String, ArrayList<Column>> allColumns = tableHandler.getAllSQLColumns();
			tableAdapter.addSelectColumn(allColumns.get("original_columns"));
			tableAdapter.addDummyColumns(allColumns.get("pseudo_columns"));
		}
	}

	@Override
	public void addSortColumnsForTable(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter)
			throws BaseStatusCode, JSONException
	{

		ClientTableDBRequestHandler tableHandler = (ClientTableDBRequestHandler) tableRequestHandler;
		ClientTableDBDataAdapter tableadapter = (ClientTableDBDataAdapter) tableDataAdapter;
		// Sort columns from the request are added before the default one, so the default only
		// breaks ties.
		tableadapter.addSortColumn(tableHandler.getSQLSortColumns());
		SortColumn col = getDefaultSortColumn(requestHandler, tableHandler);
		// Calls getDefaultSortColumn a second time; an override should return the same result on
		// every call.
		if (col != null)
			tableadapter.addSortColumn(getDefaultSortColumn(requestHandler, tableHandler));
	}

	/**
	 * Get filter, default criteria for the SQL query.
	 * Add criteria in the following order:
	 * 1. SearchCriteria :
	 * Add only the search criteria for the search request. For keybased search, no
	 * searchcriteria is generated here.
	 * 2. FilterCriteria;
	 * 3. Post search action.
	 * 4. DefaultCriteria should be always added at last
	 */
	@Override
	public void addCriteriaForTable(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter,
			ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode
	{

		ClientTableDBRequestHandler tableHandler = (ClientTableDBRequestHandler) tableRequestHandler;
		ClientTableDBDataAdapter tableAdapter = (ClientTableDBDataAdapter) tableDataAdapter;

		// Add search criteria
		if (tableHandler.isSearchRequest())
			addSearchCrietraia(requestHandler, tableHandler, tableAdapter, tableRequestHandler.getSearchType());

		// The filter criteria may be null when no filter applies; the base getFilterCriteria
		// always returns null.
		tableAdapter.addCriteria(getFilterCriteria(requestHandler, tableHandler));
		postSearchAction(requestHandler, tableHandler, tableAdapter, responseBuilder);
		// Added last, after postSearchAction, so that hook cannot replace the default restriction.
		tableAdapter.addCriteria(getDefaultCriteria(requestHandler, tableHandler));
	}

	@Override
	public JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler,
			ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException
	{

		ClientTableDBRequestHandler tableHandler = (ClientTableDBRequestHandler) tableRequestHandler;
		ClientTableDBDataAdapter tableAdapter = (ClientTableDBDataAdapter) tableDataAdapter;
		JSONArray resultJsonArray = null;
		// Key-based search goes through its own adapter call and count; all other requests count
		// first and page only when rows exist.
		if (tableHandler.isSearchRequest() && tableRequestHandler.getSearchType() == SearchType.KEYBASED)
		{
			String condnString = tableHandler.getSQLSearchActionValue();
			if (condnString == null)
			{
				// Status 7427 is also used when no search column can be resolved.
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			Column column = getSingleSearchColumn(requestHandler, tableHandler, tableAdapter);
			Column conditionColumn = getKeyBasedSearchConditionColumn(requestHandler, tableHandler);
			KeyBasedSearchResult result = tableAdapter.getkeyBasedSearchResult(column, condnString, conditionColumn,
					requestHandler.getLocale(), tableHandler.getOffset(), tableHandler.getLimit());
			// A null result leaves the total count unset and returns null.
			if (result != null)
			{
				resultJsonArray = result.getResultArrayForClient();
				responseBuilder.setTotalCount(result.getTotalCount());
			}
		}
		else
		{
			long totalCount = tableAdapter.getTotalCount();
			responseBuilder.setTotalCount(totalCount);
			if (totalCount > 0)
			{
				// The return value stays null when the count is zero, so callers must handle null
				// for an empty table.
				resultJsonArray = tableAdapter.page(tableHandler.getLimit(), tableHandler.getOffset());
			}
		}
		return resultJsonArray;
	}

	public SelectQuery getDefaultSelectQuery()
	{

		return null;
	}

	/**
	 * Adds searchcriteria based on SearchType apart from KEYBASED.
	 * 
	 * @param requestHandler
	 * @param tableRequestHandler
	 * @param tableDataAdapter
	 * @param searchType
	 * @throws IllegalAccessError
	 */
	protected void addSearchCrietraia(ClientRequestHandler requestHandler,
			ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter tableDataAdapter,
			SearchType searchType) throws IllegalAccessError, JSONException
	{

		// Key-based search adds no criteria here; its condition is applied in loadResult.
		if (searchType != SearchType.KEYBASED)
		{
			tableDataAdapter.addCriteria(tableRequestHandler.getSQLSearchCriteria());
		}
	}

	/**
	 * Returns the column for Keybased Search.
	 * If the sql_searchBy is set by the request handler return the column formed.
	 * Else, retrieves the search column by calling getDefaultSearchColumn().
	 * 
	 * @param requestHandler
	 * @param tableRequestHandler
	 * @param tableDataAdapter
	 * @return
	 * @throws BaseStatusCode
	 */
	private Column getSingleSearchColumn(ClientRequestHandler requestHandler,
			ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter tableDataAdapter)
			throws BaseStatusCode, JSONException
	{

		// A search-by column from the request wins over the subclass default; if neither exists,
		// status 7427 is thrown.
		if (tableRequestHandler.getSQLSearchByColumn() != null)
		{
			return tableRequestHandler.getSQLSearchByColumn();
		}
		else
		{
			Column col = getDefaultSearchColumn(requestHandler, tableRequestHandler);
			if (col != null)
			{
				return col;
			}
			else
			{
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
		}
	}

	/**
	 * If any filter criteria is present then this method will return
	 * a combined criteria of all filters to apply in the SQL query;
	 * 
	 * @param requestHandler
	 * @param tableRequestHandler
	 * @return
	 */
	protected Criteria getFilterCriteria(ClientRequestHandler requestHandler,
			ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
	{

		return null;
	}

	/**
	 * Sub classes should return the column on which search should be performed when normal search/keybased search(i.e) no search column is specified.
	 * 
	 * @param requestHandler
	 * @param tableRequestHandler
	 * @return
	 */
	protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler,
			ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
	{

		return null;
	}

	/**
	 * Sub classes should return the default sort column.
	 * @param requestHandler
	 * @param tableRequestHandler
	 * @return
	 */
	protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler,
			ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
	{

		return null;
	}

	/**
	 * Return the default criteria which to be applied.
	 * @param requestHandler
	 * @param tableRequestHandler
	 * @return
	 */
	protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler,
			ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
	{

		return null;
	}

	/**
	 * Sub class should override the method and return the condition column that need to be appended with given search value to form the criteria condition.
	 * E.g.
	 * if the serarchvalue is "admi" then the condition could be 'where username like '%adm%'
	 * and the column returned from this column is should be 'username'
	 * 
	 * @param requestHandler
	 * @param tableRequestHandler
	 * @return
	 * @throws BaseStatusCode
	 */
	protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler,
			ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
	{

		return null;
	}

	/**
	 * If any changes needed to be made during search operation, it will be done in the override method
	 * 
	 * @param requestHandler
	 * @param tableRequestHandler
	 * @param tableDataAdapter
	 * @param responseBuilder
	 */
	protected void postSearchAction(ClientRequestHandler requestHandler,
			ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter tableDataAdapter,
			ResponseBuilder responseBuilder)
	{

	}

	@Override
	public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler,
			ResponseBuilder responseBuilder) throws BaseStatusCode
	{

		super.postAction(requestHandler, tableRequestHandler, responseBuilder);
	}
}
