/*
 * Database-backed table model that turns a client table request into a SelectQuery, runs it and
 * returns one page of rows as JSON plus a total count. loadRequestHandler and loadAdapter supply
 * the DB request handler and the adapter that holds the query. The select-column, sort, criteria
 * and group-by steps then add to that adapter, and loadResult either runs a key-based search or
 * counts and pages. Much of the query's shape comes from the table's meta JSON (join, column,
 * group and default-criteria arrays), while the protected methods that return null or fixed
 * defaults let a subclass add table-specific columns, criteria and count settings.
 */
package com.calvodex.ads.fw.common.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.criteria.JSONCriteriaBuilder;
import com.calvodex.ads.fw.common.db.datasource.KeyBasedSearchResult;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.ClientTableDBCriteriaBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDBDataAdapter;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.constants.SearchType;
import com.calvodex.ads.fw.common.table.handler.ClientTableDBHandler;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;
import com.calvodex.ads.fw.common.table.request.handler.ClientTableDBRequestHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientTableDBModel extends ClientTableModel {
	
	private static final Logger LOGGER = Logger.getLogger(ClientTableDBModel.class.getName());

	@Override
	public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException, BaseStatusCode {
		super.execute(requestHandler, requestJSON, responseBuilder);
	}

	@Override
	public BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJSON, Locale locale) throws BaseStatusCode {
		// The other overrides here cast the handler they receive to ClientTableDBRequestHandler,
		// so they depend on this method producing that type.
		return new ClientTableDBRequestHandler(requestJSON, locale);
	}

	/**
	 * Missing startTime or endTime keys leave that bound null for the adapter. A query from
	 * getDefaultSelectQuery takes priority over the meta-driven base query; if both are null, no
	 * select query is set on the adapter here.
	 */
	@Override
	public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode {
		Long startTime = null;
		Long endtTime  = null;
		
		if(tableRequestHandler.getOptLong("startTime", null) != null) {
			startTime = tableRequestHandler.getOptLong("startTime", null);
		}
		
		if(tableRequestHandler.getOptLong("endTime", null) != null) {
			endtTime = tableRequestHandler.getOptLong("endTime", null);
		}
		
		ClientTableDBDataAdapter clientTableDataAdapter = new ClientTableDBDataAdapter(tableRequestHandler.getTableIdentifier(), requestHandler.getLocale(), requestHandler.getTimeZone(), requestHandler.getDateFormat(), startTime, endtTime);

		if (clientTableDataAdapter != null) {
			SelectQuery selectQuery = getDefaultSelectQuery();

			if (selectQuery == null) {
				selectQuery = getBaseQuery(requestHandler, (ClientTableDBRequestHandler) tableRequestHandler);
			}

			if (selectQuery != null) {
				clientTableDataAdapter.setSelectQuery(selectQuery);
			}
		}

		return clientTableDataAdapter;
	}

	/**
	 * An auto-complete search selects only the one search column. Any other request selects the
	 * handler's "original_columns" and registers its "pseudo_columns" as dummy columns on the
	 * adapter.
	 */
	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
		ClientTableDBRequestHandler tableHandler = (ClientTableDBRequestHandler) tableRequestHandler;
		ClientTableDBDataAdapter tableAdapter = (ClientTableDBDataAdapter) tableDataAdapter;

		if (tableHandler.isSearchRequest() && tableHandler.isAutoComplete()) {
			tableAdapter.addSelectColumn(getSingleSearchColumn(requestHandler, tableHandler, tableAdapter));
		} else {
			Map<String,ArrayList<Column>> allColumns = tableHandler.getAllSQLColumns();
			tableAdapter.addSelectColumn(allColumns.get("original_columns"));
			tableAdapter.addDummyColumns(allColumns.get("pseudo_columns"));
		}
	}

	/**
	 * Sort columns from the request are added first, then the configured default column and the
	 * meta-defined defaults. Because getDefaultSortColumn returns null unless overridden, the null
	 * entry is stripped out. For example, with the default hook and an empty meta list, [null]
	 * becomes [], and the second addSortColumn call is skipped.
	 */
	@Override
	public void addSortColumnsForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
		ClientTableDBRequestHandler tableHandler = (ClientTableDBRequestHandler) tableRequestHandler;
		ClientTableDBDataAdapter tableadapter = (ClientTableDBDataAdapter) tableDataAdapter;
		tableadapter.addSortColumn(tableHandler.getSQLSortColumns());

		List<SortColumn> sortColumns = new ArrayList<>();
		// add default configured sort column
		SortColumn col = getDefaultSortColumn(requestHandler, tableHandler);
		sortColumns.add(col);

		sortColumns.addAll(getDefaultDBSortColumn(requestHandler, tableHandler));
		sortColumns.removeAll(Collections.singleton(null));

		if (sortColumns.size() > 0) {
			tableadapter.addSortColumn(sortColumns);
		}
	}

	/**
	 * Criteria are added in a fixed order: non-key-based search criteria, the filter hook, filter
	 * JSON from the custom structure request, then postSearchAction. After those come the default
	 * hook, the meta default criteria and finally the adapter's own where-clause criteria.
	 * postSearchAction therefore sees search and filter criteria but none of the defaults.
	 */
	@Override
	public void addCriteriaForTable(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode {
		ClientTableDBRequestHandler tableHandler = (ClientTableDBRequestHandler) tableRequestHandler;
		ClientTableDBDataAdapter tableAdapter = (ClientTableDBDataAdapter) tableDataAdapter;

		if (tableHandler.isSearchRequest()) {
			addSearchCriteria(requestHandler, tableHandler, tableAdapter, tableRequestHandler.getSearchType());
		}
		
		tableAdapter.addCriteria(getFilterCriteria(requestHandler, tableHandler));
		
		tableAdapter.addCriteriaJSON(getFilterDBCriteria(requestHandler, tableHandler));
		
		postSearchAction(requestHandler, tableHandler, tableAdapter, responseBuilder);

		tableAdapter.addCriteria(getDefaultCriteria(requestHandler, tableHandler));
		
		tableAdapter.addCriteriaJSON(getDefaultDBCriteria(requestHandler, tableHandler));

		tableAdapter.addCriteria(tableAdapter.getWhereClauseCriteria());
	}

	/**
	 * Two paths. A key-based search goes through getKeyBasedSearchResult with offset before limit.
	 * Any other request sets the count options, counts, then pages with limit before offset. A
	 * count of zero skips paging and returns null while the response still gets a total count of
	 * 0.
	 */
	@Override
	public JSONArray loadResult(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException {
		ClientTableDBRequestHandler tableHandler = (ClientTableDBRequestHandler) tableRequestHandler;
		ClientTableDBDataAdapter tableAdapter = (ClientTableDBDataAdapter) tableDataAdapter;

		JSONArray resultJsonArray = null;
		if (tableHandler.isSearchRequest() && tableRequestHandler.getSearchType() == SearchType.KEYBASED) {						// accomodate keyBasedSearch filter here

			String condnString = tableHandler.getSQLSearchActionValue();

			if (condnString == null) {
				// Status 7427 is also thrown by getSingleSearchColumn when no search column can be
				// resolved.
				throw BaseStatusCode.getBaseStatusCode(7427);
			}

			Column column = getSingleSearchColumn(requestHandler, tableHandler, tableAdapter);
			Column conditionColumn = getKeyBasedSearchConditionColumn(requestHandler, tableHandler);

			KeyBasedSearchResult result = getKeyBasedSearchResult(tableAdapter, column, condnString, conditionColumn, requestHandler.getLocale(), tableHandler.getOffset(), tableHandler.getLimit());

			// A null result leaves the returned array null and sets no total count.
			if (result != null) {
				resultJsonArray = result.getResultArrayForClient();
				responseBuilder.setTotalCount (result.getTotalCount());
			}
		} else {
			// do stuffs needed to calculate total count
			tableAdapter.setTableAliasNameToGetCount(getTableAliasNameToGetCount());
			tableAdapter.setColumnNameToGetCount(getColumnNameToGetCount());
			tableAdapter.setDistinctCount(getCountFromDistinctColumn());
			long totalCount = tableAdapter.getTotalCount();

			responseBuilder.setTotalCount (totalCount);

			if (totalCount > 0) {
				resultJsonArray = tableAdapter.page(tableHandler.getLimit(), tableHandler.getOffset());
			}
		}

		return resultJsonArray;

	}

	public KeyBasedSearchResult getKeyBasedSearchResult(ClientTableDBDataAdapter tableAdapter, Column column, String conditionString, Column conditionColumn, Locale locale, int offset, int limit) {
		// Delegates to the adapter with the column, the condition string and the optional
		// condition column; note the offset-then-limit parameter order.
		return tableAdapter.getkeyBasedSearchResult(column, conditionString, conditionColumn, locale, offset, limit);
	}

	// -------------------------------------------------------------------------------------
	// --------------------------override in modal-------------------------------------------
	// ------------------------------------------------------------------------------------

	public SelectQuery getDefaultSelectQuery() {
		// A non-null query here replaces the query that getBaseQuery builds from
		// ADSUIColumnJoinDetails in loadAdapter.
		return null;
	}

	protected void addSearchCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter tableDataAdapter, SearchType searchType) throws IllegalAccessError, JSONException {
		// Key-based searches add no criteria here because loadResult handles them through the
		// search column and condition string.
		if (searchType != SearchType.KEYBASED) {
			tableDataAdapter.addCriteria(tableRequestHandler.getSQLSearchCriteria());
		}
	}

	/**
	 * The search-by column named in the request wins over getDefaultSearchColumn. With the default
	 * hook returning null, a table without an override needs the request to name the column, or
	 * status 7427 is thrown.
	 */
	private Column getSingleSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException {
		Column col = null;

		if (tableRequestHandler.getSQLSearchByColumn() != null) {
			return tableRequestHandler.getSQLSearchByColumn();
		} else {
			col = getDefaultSearchColumn(requestHandler, tableRequestHandler);

			if (col != null) {
				return col;
			} else {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
		}
	}

	/**
	 * Copies the IDs into an Object array and builds an IN criteria on table.column, which is
	 * returned alone when criteria is null or otherwise ANDed onto it. For example, IDs [3,5] with
	 * null criteria give column IN (3,5). An empty array returns criteria unchanged. Any exception
	 * is logged and the incoming criteria is returned.
	 */
	public Criteria getDefaultTableFilterCriteria(JSONArray filterIDs, String table, String column, Criteria criteria) {

		try {
			if (filterIDs.length() > 0) {
				Object[] filterIDArray = new Object[filterIDs.length()];
				for (int i = 0; i < filterIDs.length(); i++) {
					filterIDArray[i] = filterIDs.get(i);
				}

				// 8 is the IN comparator
				Criteria filterCriteria = new Criteria(Column.getColumn(table, column), filterIDArray, 8);

				if (criteria == null) {
					return filterCriteria;
				}

				criteria = criteria.and(filterCriteria);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in getDefaultTableFilterCriteria() ::", e);
		}

		return criteria;
	}

	/**
	 * Only a present, non-empty array under filterName changes the criteria. For example,
	 * {"groups":[1,2]} with filterName "groups" ANDs column IN (1,2). A value that is not an array
	 * makes getJSONArray throw, which is logged, and the incoming criteria is returned.
	 */
	public Criteria addFilterCriteria(JSONObject filters, String filterName, String table, String column, Criteria criteria) {
		try {
			if (filters.has(filterName)){
				JSONArray groupFilter = filters.getJSONArray(filterName);

				if (groupFilter.length() > 0) {
					criteria = getDefaultTableFilterCriteria(groupFilter, table, column, criteria);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred in addFilterCriteria() ::", e);
		}

		return criteria;
	}

	protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		// Unless overridden, passes null to the adapter as the filter criteria in
		// addCriteriaForTable.
		return null;
	}

	protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		// With this null default, getSingleSearchColumn falls through to status 7427 when the
		// request names no search column.
		return null;
	}

	protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		// A null here is removed from the sort list in addSortColumnsForTable.
		return null;
	}

	protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		// Added after postSearchAction runs, along with the meta default criteria.
		return null;
	}

	protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		// Passed as the condition column to the key-based search in loadResult; null unless
		// overridden.
		return null;
	}

	/**
	 * Empty unless overridden; it is called with the adapter and response builder after the search
	 * and filter criteria are in place and before the default criteria are added.
	 */
	protected void postSearchAction(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) {

	}

	@Override
	public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode {
		super.postAction(requestHandler, tableRequestHandler, responseBuilder);

	}

	// override in modal
	protected String getTableAliasNameToGetCount() {
		// Read in loadResult as the table alias for the count query; null unless overridden.
		return null;
	}

	protected String getColumnNameToGetCount() {
		// "*" makes the count cover whole rows unless a subclass names a column.
		return "*";
	}

	protected boolean getCountFromDistinctColumn() {
		// When true, the adapter is told to count distinct values of the count column.
		return false;
	}
	
	/**
	 * Builds group-by columns from ADSUIColumnGroupDetails and adds a GroupByClause, with the
	 * adapter's group-by criteria, only when that list is non-empty. Unlike the criteria methods
	 * below, any failure, including a missing key, is only logged and not rethrown.
	 */
	@Override
	public void finalizeSelectQuery(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) {
		try {
			ClientTableDBDataAdapter dataAdapter = (ClientTableDBDataAdapter) tableDataAdapter;
			
			JSONObject tableMetaObj = tableRequestHandler.getTableIdentifier().getTableMetaObj();
			List<Column> groupList = ClientTableDBHandler.getQueryGroupByColumns(tableMetaObj.getJSONArray("ADSUIColumnGroupDetails"));
			if(groupList !=null && groupList.size() > 0) {
				GroupByClause gbc = new GroupByClause(groupList, dataAdapter.getGroupByCriteria());
				dataAdapter.addGroupByClause(gbc);
			}			
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while finalizing select query ::", e);
		}
	}
	
	/**
	 * Parses the FILTER string of the custom structure request, using "{}" when it is absent. It
	 * maps the resulting builder to query criteria against ADSUIColumnConfigurations. The result
	 * is an empty object when the request or the meta is missing or empty, or when no builder is
	 * returned. Any exception is logged and rethrown as status 65535.
	 */
	protected JSONObject getFilterDBCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		JSONObject filterCriteriaObj = new JSONObject();
		try {
			JSONObject request = tableRequestHandler.getTableIdentifier().getCustomStructureRequest();
			
			JSONObject tableMetaObj = tableRequestHandler.getTableIdentifier().getTableMetaObj();
			
			JSONCriteriaBuilder criteriaBuilder = null;
			if(request != null && tableMetaObj != null && tableMetaObj.length() > 0) {
				criteriaBuilder =  JSONCriteriaBuilder.fetchCriteriaBuilder(new JSONObject(request.optString("FILTER", "{}")) );
				if(criteriaBuilder != null) {
					filterCriteriaObj = ClientTableDBCriteriaBuilder.getQueryCriteria(criteriaBuilder, tableMetaObj.getJSONArray("ADSUIColumnConfigurations"));	
				}
			}

			return filterCriteriaObj;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting filter criteria ::", e);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}
	
	/**
	 * Combines ADSUIColumnConfigurations with ADSUIColumnDefaultCriteria. A null or empty meta
	 * gives an empty object, and any failure, such as a missing array key, becomes status 65535.
	 */
	protected JSONObject getDefaultDBCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		JSONObject defaultCriteriaObject = new JSONObject();
		try {
			JSONObject tableMetaObj = tableRequestHandler.getTableIdentifier().getTableMetaObj();
			if(tableMetaObj != null && tableMetaObj.length() > 0 && tableMetaObj.length() > 0) {
				defaultCriteriaObject = ClientTableDBHandler.getTableDefaultCriteria(tableMetaObj.getJSONArray("ADSUIColumnConfigurations"), tableMetaObj.getJSONArray("ADSUIColumnDefaultCriteria"));
			}
			return defaultCriteriaObject;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting default criteria ::", e);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}
	
	/**
	 * Builds the query from ADSUIColumnJoinDetails. A null meta yields null, which loadAdapter
	 * then leaves unset on the adapter, and a failure becomes status 65535.
	 */
	protected SelectQuery getBaseQuery(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		SelectQuery query = null;
		try {
			JSONObject tableMetaObj = tableRequestHandler.getTableIdentifier().getTableMetaObj();
			if(tableMetaObj != null) {
				query = ClientTableDBHandler.getBaseQuery(tableMetaObj.getJSONArray("ADSUIColumnJoinDetails"));
			}
			return query;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occured while getting base query::",e);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}
	
	/**
	 * Default sort columns come from ADSUIColumnConfigurations. A null meta gives an empty list,
	 * and a failure becomes status 65535.
	 */
	protected List<SortColumn> getDefaultDBSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode {
		List<SortColumn> sortColumns = new ArrayList<>();
		try {
			JSONObject tableMetaObj = tableRequestHandler.getTableIdentifier().getTableMetaObj();
			if(tableMetaObj != null) {
				sortColumns =  ClientTableDBHandler.getDefaultDBSortColumn(tableMetaObj.getJSONArray("ADSUIColumnConfigurations"));				
			}
			return sortColumns;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception occured while getting default sort column ::",e);
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}
}
