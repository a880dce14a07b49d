/*
 * A database-backed table model. It supplies a DB request handler and a DB data adapter whose
 * select query comes from getDefaultSelectQuery or, when that is null, from the join details in
 * the table metadata. It then fills the adapter with select, sort, criteria and group-by settings,
 * and reads either a total count plus one page of rows or a key-based search result. Most
 * protected methods are hooks returning null, "*", false or nothing, and subclasses override them.
 * The metadata-driven helpers turn any failure into status code 65535.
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

public class ClientTableDBModel extends ClientTableModel
{

    private static final Logger LOGGER = Logger.getLogger(ClientTableDBModel.class.getName());
    
	@Override
	public void execute(ClientRequestHandler requestHandler, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException
	{
		super.execute(requestHandler, requestJSON, responseBuilder);
	}

	/**
	 * Every other method here casts the request handler to ClientTableDBRequestHandler. A subclass
	 * overriding this must return that type or a subtype, or those casts throw ClassCastException.
	 */
	@Override
	public BaseClientTableRequestHandler loadRequestHandler(
			JSONObject requestJSON, Locale locale) throws BaseStatusCode
	{
		return new ClientTableDBRequestHandler(requestJSON, locale);
	}

	@Override
	public ClientTableDataAdapter loadAdapter(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode
	{
		// Both bounds stay null when the request has no "startTime" or "endTime", and the adapter
		// is built with those nulls.
		Long startTime = null;
		Long endtTime = null;
		if( tableRequestHandler.getOptLong("startTime", null) != null ){
			startTime = tableRequestHandler.getOptLong("startTime", null);
		}
		if( tableRequestHandler.getOptLong("endTime", null) != null ){
			endtTime = tableRequestHandler.getOptLong("endTime", null);
		}

		ClientTableDBDataAdapter clientTableDataAdapter = new ClientTableDBDataAdapter(tableRequestHandler.getTableIdentifier(), requestHandler.getLocale(),requestHandler.getTimeZone(), requestHandler.getDateFormat(), startTime, endtTime);
		if(clientTableDataAdapter != null)
		{
			// The subclass hook takes priority. Only when it returns null is a query built from
			// "ADSUIColumnJoinDetails". If both are null, the adapter is left without a select
			// query.
			SelectQuery selectQuery = getDefaultSelectQuery();
			if(selectQuery == null)
			{
				selectQuery = getBaseQuery(requestHandler, (ClientTableDBRequestHandler) tableRequestHandler);
			}
			if(selectQuery != null)
			{
				clientTableDataAdapter.setSelectQuery(selectQuery);
			}
		}
		return clientTableDataAdapter;
	}

	@Override
	public void selectColumnsForTable(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException
	{
		ClientTableDBRequestHandler tableHandler = (ClientTableDBRequestHandler) tableRequestHandler;
		ClientTableDBDataAdapter tableAdapter = (ClientTableDBDataAdapter) tableDataAdapter;
		// An auto-complete search selects only the single search column. Every other request
		// selects the handler's "original_columns" and registers its "pseudo_columns" as dummy
		// columns.
		if(tableHandler.isSearchRequest() && tableHandler.isAutoComplete())
		{
			tableAdapter.addSelectColumn(getSingleSearchColumn(requestHandler, tableHandler, tableAdapter));
		}
		else
		{
		    Map<String,ArrayList<Column>> allColumns = tableHandler.getAllSQLColumns();
		    tableAdapter.addSelectColumn(allColumns.get("original_columns"));
		    tableAdapter.addDummyColumns(allColumns.get("pseudo_columns"));
		}
	}

	@Override
	public void addSortColumnsForTable(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException
	{
		ClientTableDBRequestHandler tableHandler = (ClientTableDBRequestHandler) tableRequestHandler;
		ClientTableDBDataAdapter tableadapter = (ClientTableDBDataAdapter) tableDataAdapter;
		// The columns the request asks to sort by are added first. Defaults follow in a second
		// call.
		tableadapter.addSortColumn(tableHandler.getSQLSortColumns());
		
		List<SortColumn> sortColumns = new ArrayList<SortColumn>();
		// The hook's single column is listed before the metadata defaults. Nulls are then
		// stripped, e.g. a null hook result with metadata [A] gives [null, A], which becomes [A].
		// Nothing is added when the list ends up empty.
		SortColumn col = getDefaultSortColumn(requestHandler, tableHandler);		
		sortColumns.add(col);
		sortColumns.addAll(getDefaultDBSortColumn(requestHandler, tableHandler));
		
		sortColumns.removeAll(Collections.singleton(null));
		if(sortColumns.size() > 0)
		{
			tableadapter.addSortColumn(sortColumns);
		}
	}

	@Override
	public void addCriteriaForTable(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode
	{
		ClientTableDBRequestHandler tableHandler = (ClientTableDBRequestHandler) tableRequestHandler;
		ClientTableDBDataAdapter tableAdapter = (ClientTableDBDataAdapter) tableDataAdapter;
		// Criteria are applied in a fixed order: search criteria (skipped for key-based search),
		// then filter criteria, then the postSearchAction hook, then default criteria, then the
		// adapter's own where-clause criteria. The hook therefore sees the search and filter
		// criteria but not the defaults.
		if(tableHandler.isSearchRequest())
		{
			addSearchCriteria(requestHandler, tableHandler, tableAdapter, tableRequestHandler.getSearchType());
		}
		tableAdapter.addCriteria(getFilterCriteria(requestHandler, tableHandler));
		tableAdapter.addCriteriaJSON(getFilterDBCriteria(requestHandler, tableHandler));
		
		postSearchAction(requestHandler, tableHandler, tableAdapter, responseBuilder);
		
		tableAdapter.addCriteria(getDefaultCriteria(requestHandler, tableHandler));
		tableAdapter.addCriteriaJSON(getDefaultDBCriteria(requestHandler, tableHandler));
        tableAdapter.addCriteria(tableAdapter.getWhereClauseCriteria());
	}

	@Override
	public JSONArray loadResult(ClientRequestHandler requestHandler,
			BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException
	{
		ClientTableDBRequestHandler tableHandler = (ClientTableDBRequestHandler) tableRequestHandler;
		ClientTableDBDataAdapter tableAdapter = (ClientTableDBDataAdapter) tableDataAdapter;
		JSONArray resultJsonArray = null;
		// A key-based search needs a non-null search action value and a resolvable search column.
		// Either missing raises status 7427. When the adapter returns no result, both the array
		// and the total count are left unset.
		if(tableHandler.isSearchRequest() && tableRequestHandler.getSearchType() == SearchType.KEYBASED)
		{
			String condnString = tableHandler.getSQLSearchActionValue();
			if(condnString == null)
			{
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			Column column = getSingleSearchColumn(requestHandler, tableHandler, tableAdapter);
			Column conditionColumn = getKeyBasedSearchConditionColumn(requestHandler, tableHandler);
			KeyBasedSearchResult result = getKeyBasedSearchResult(tableAdapter, column, condnString, conditionColumn, requestHandler.getLocale(), tableHandler.getOffset(), tableHandler.getLimit());
			if(result != null)
			{
				resultJsonArray = result.getResultArrayForClient();
				responseBuilder.setTotalCount(result.getTotalCount());
			}
		}
		else
		{
			// The count is configured through the three count hooks before it is read. By default
			// that is column "*", no alias and no distinct.
			tableAdapter.setTableAliasNameToGetCount(getTableAliasNameToGetCount());
			tableAdapter.setColumnNameToGetCount(getColumnNameToGetCount());
			tableAdapter.setDistinctCount(getCountFromDistinctColumn());
			long totalCount = tableAdapter.getTotalCount();
			responseBuilder.setTotalCount(totalCount);
			// A zero count skips paging, so the method returns null rather than an empty array.
			// Note that page takes limit before offset, while the key-based call takes offset
			// before limit.
			if(totalCount > 0)
			{
				resultJsonArray = tableAdapter.page(tableHandler.getLimit(), tableHandler.getOffset());
			}
		}
		return resultJsonArray;
	}

	/**
	 * Public hook around the adapter's key-based search, so a subclass can change how that result
	 * is obtained.
	 */
	public KeyBasedSearchResult getKeyBasedSearchResult(ClientTableDBDataAdapter tableAdapter, Column column, String conditionString, Column conditionColumn, Locale locale, int offset, int limit)
	{
		return tableAdapter.getkeyBasedSearchResult(column, conditionString, conditionColumn, locale, offset, limit);
	}
	
	/**
	 * Returning null makes loadAdapter fall back to the metadata-built base query.
	 */
	public SelectQuery getDefaultSelectQuery()
	{
		return null;
	}

	/**
	 * Key-based search adds no criteria here. It is resolved in loadResult from the search action
	 * value instead.
	 */
	protected void addSearchCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter tableDataAdapter, SearchType searchType) throws IllegalAccessError, JSONException
	{
		if(searchType != SearchType.KEYBASED)
		{
			tableDataAdapter.addCriteria(tableRequestHandler.getSQLSearchCriteria());
		}
	}
	
	/**
	 * The column named in the request wins. Otherwise the getDefaultSearchColumn hook decides, and
	 * status 7427 is thrown when neither gives a column. Both auto-complete selection and
	 * key-based search depend on this.
	 */
	private Column getSingleSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException
	{
		if(tableRequestHandler.getSQLSearchByColumn() != null)
		{
			return tableRequestHandler.getSQLSearchByColumn();
		}
		else
        {
            Column col = getDefaultSearchColumn(requestHandler,tableRequestHandler);
            if(col ==  null){
                throw BaseStatusCode.getBaseStatusCode(7427);
            }else{
                return col;
            }
        }
	}
	
	/**
	 * Default hooks return null. addCriteriaForTable, addSortColumnsForTable and loadResult pass
	 * these nulls on, and the sort path filters them out.
	 */
	protected Criteria getFilterCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
	{
		return null;
	}
	
	protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
	{
		return null;
	}
	
	protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
	{
		return null;
	}
	
	protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
	{
		return null;
	}
		
	/**
	 * The null default is passed through unchanged as the condition column of the key-based
	 * search.
	 */
	protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
	{
		return null;
	}

	/**
	 * No-op hook, called after search and filter criteria and before default criteria are added.
	 */
	protected void postSearchAction(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler, ClientTableDBDataAdapter tableDataAdapter, ResponseBuilder responseBuilder)
	{
	}
	
	@Override
	public void postAction(ClientRequestHandler requestHandler, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode
	{
		super.postAction(requestHandler, tableRequestHandler, responseBuilder);
	}
	
	protected String getTableAliasNameToGetCount()
	{
		return null;
	}
	
	protected String getColumnNameToGetCount()
	{
		return "*";
	}
	
	protected boolean getCountFromDistinctColumn()
	{
		return false;
	}

	@Override
	public void finalizeSelectQuery(ClientRequestHandler request, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) 
	{
	    try
	    {
    		// Group-by columns come from "ADSUIColumnGroupDetails" and are combined with the
    		// adapter's group-by criteria. Any exception, including a missing key or null
    		// metadata, is only logged, so the query runs without grouping.
    		ClientTableDBDataAdapter dataAdapter = (ClientTableDBDataAdapter)tableDataAdapter;
    		
    		JSONObject tableMetaObj = tableRequestHandler.getTableIdentifier().getTableMetaObj();
    		List<Column> groupList = ClientTableDBHandler.getQueryGroupByColumns(tableMetaObj.getJSONArray("ADSUIColumnGroupDetails"));
    		if(groupList != null && groupList.size() > 0)
    		{
    		    GroupByClause gbc = new GroupByClause(groupList,dataAdapter.getGroupByCriteria());
    		    dataAdapter.addGroupByClause(gbc);
    		}
    		
	    }
	    catch(Exception e)
	    {
	        LOGGER.log(Level.SEVERE, "Exception occurred while finalizing select query ::", e);
	    }
	}
	
	protected JSONObject getFilterDBCriteria(ClientRequestHandler request,ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
    {
	    // Starts as an empty object and stays so when there is no custom structure request or the
	    // metadata is null or empty.
	    JSONObject filterCriteriaObj = new JSONObject();
		try
		{
		    JSONObject customRequest = tableRequestHandler.getTableIdentifier().getCustomStructureRequest();
		    JSONObject tableMetaObj = tableRequestHandler.getTableIdentifier().getTableMetaObj();
		    
		    if(customRequest != null && tableMetaObj != null && tableMetaObj.length() > 0)
			{
				// A custom request without "FILTER" parses as "{}". The resulting criteria builder
				// is mapped against "ADSUIColumnConfigurations".
				JSONCriteriaBuilder criteriaBuilder = JSONCriteriaBuilder.fetchCriteriaBuilder(new JSONObject(customRequest.optString("FILTER", "{}")));
				if(criteriaBuilder != null)
				{
					filterCriteriaObj = ClientTableDBCriteriaBuilder.getQueryCriteria(criteriaBuilder,tableMetaObj.getJSONArray("ADSUIColumnConfigurations"));
				}
			}
		}	
		catch(Exception e)
		{
		    LOGGER.log(Level.SEVERE, "Exception occurred while getting filter criteria ::", e);
			// Any failure in building the filter, such as unparsable FILTER text, surfaces as
			// status 65535 after logging.
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
		return filterCriteriaObj;
    }
	
	protected JSONObject getDefaultDBCriteria(ClientRequestHandler request,ClientTableDBRequestHandler tableRequestHandler)  throws BaseStatusCode{
	    JSONObject defaultCriteriaObject = new JSONObject();
	    try
        {
            JSONObject tableMetaObj = tableRequestHandler.getTableIdentifier().getTableMetaObj();
            // Both "ADSUIColumnConfigurations" and "ADSUIColumnDefaultCriteria" must exist in
            // non-empty metadata. A missing one raises a JSONException, which becomes status
            // 65535. Null or empty metadata yields an empty object.
            if(tableMetaObj != null && tableMetaObj.length() > 0 && tableMetaObj.length() > 0){
                    defaultCriteriaObject = ClientTableDBHandler.getTableDefaultCriteria(tableMetaObj.getJSONArray("ADSUIColumnConfigurations"), tableMetaObj.getJSONArray("ADSUIColumnDefaultCriteria"));
            }
        } 
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting default criteria ::", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return defaultCriteriaObject;
	}
	
	protected SelectQuery getBaseQuery(ClientRequestHandler request,ClientTableDBRequestHandler tableRequestHandler)  throws BaseStatusCode
    {
        SelectQuery query = null;
        try
        {
            JSONObject tableMetaObj = tableRequestHandler.getTableIdentifier().getTableMetaObj();
            // Null metadata gives a null query, which leaves the adapter without a select query.
            if(tableMetaObj != null){
                query = ClientTableDBHandler.getBaseQuery(tableMetaObj.getJSONArray("ADSUIColumnJoinDetails"));
            }
        } 
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting base query::", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return query;
    }
	
	protected List<SortColumn> getDefaultDBSortColumn(ClientRequestHandler requestHandler, ClientTableDBRequestHandler tableRequestHandler) throws BaseStatusCode
	{
	    List<SortColumn> sortColumns = new ArrayList<SortColumn>();
	    try
        {
            JSONObject tableMetaObj = tableRequestHandler.getTableIdentifier().getTableMetaObj();
            // Null metadata keeps the empty list. Otherwise the list comes from
            // "ADSUIColumnConfigurations", and failures become status 65535.
            if(tableMetaObj != null){
                sortColumns = ClientTableDBHandler.getDefaultDBSortColumn(tableMetaObj.getJSONArray("ADSUIColumnConfigurations"));
            }
        } 
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occured while getting default sort column ::", e);
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return sortColumns;
	}
	
}
