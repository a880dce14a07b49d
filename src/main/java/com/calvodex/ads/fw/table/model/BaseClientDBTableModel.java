/*
 * Runs one client table request end to end: it checks access, builds a database adapter, adds
 * columns, sort order and criteria, and fetches a page or a key-based search result. It writes the
 * JSON data, the total count or an error status into the response builder. execute fixes the order
 * of the steps and calls protected hooks that subclasses override to supply a default query,
 * columns, criteria, sorting and access rules, and to adjust results. The private helpers all act
 * on the one adapter created per request, so columns and criteria build up on it before the final
 * fetch.
 */
package com.calvodex.ads.fw.table.model;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.response.ResponseBuilder;
import com.calvodex.ads.fw.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.table.adapter.ClientDBTableDataAdapter;
import com.calvodex.ads.fw.table.constants.ResponseType;
import com.calvodex.ads.fw.table.constants.SearchType;
import com.calvodex.ads.fw.table.datasource.KeyBasedSearchResult;
import com.calvodex.ads.fw.table.request.handler.ADSUITableRequestHandler;
import com.calvodex.ads.fw.table.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.table.structure.ClientTableStructure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseClientDBTableModel implements ADSUITableModel {
@Override
public void execute(ClientRequestHandler requestHandler,JSONObject requestJSON,ResponseBuilder responseBuilder) throws IOException {
    // Set before the try block, so the error statuses set below also go out as JSON.
    requestHandler.setContentType(ResponseType.APPLICATIONJSON);
    try {
        ADSUITableRequestHandler tableRequestHandler = new ADSUITableRequestHandler(requestJSON,requestHandler.getLocale());
        TableUniqueIdentifier tableIdentifier = tableRequestHandler.getTableIdentifier();
        SelectQuery selectQuery;
        
        // preAction runs before the access check, so a BaseStatusCode it throws skips all query
        // work and postAction and becomes the response status.
        preAction(requestHandler,tableRequestHandler,responseBuilder);
        // When access is denied only status 7426 is set; no query runs, but postAction still does.
        if(!checkISAllowedAccess(requestHandler,tableRequestHandler)) {
        		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
        }
        else {
        		JSONObject tableProperties = ClientTableStructure.getTableProperties(tableIdentifier);
        		// The request's search type is read with the table's DEFAULT_SEARCHTYPE property
        		// passed as the fallback value.
        		SearchType searchType = SearchType.get(tableRequestHandler.getoptSearchType(tableProperties.getInt("DEFAULT_SEARCHTYPE")));
	        selectQuery = getDefaultSelectQuery();
	        	ClientDBTableDataAdapter emberTableAdapter;
	        // Without a subclass query the adapter is built from the table identifier; otherwise
	        // it wraps the given query and the table name.
	        if(selectQuery == null) {
	        		emberTableAdapter = new ClientDBTableDataAdapter(tableIdentifier,requestHandler.getLocale(),requestHandler.getTimeZone());
	        }
	        else {
	        		emberTableAdapter = new ClientDBTableDataAdapter(selectQuery,tableIdentifier.getTableName(),requestHandler.getLocale(),requestHandler.getTimeZone());
	        }
	        // Order matters: columns, sort and criteria are added to the adapter before
	        // finalizeSelectQuery gets its last look and before getResultArray runs the query.
	        initializeDataAdapters(requestHandler,tableRequestHandler,emberTableAdapter,responseBuilder);
	        selectColumnsForEmberTable(requestHandler,tableRequestHandler,emberTableAdapter);
	        addSortColumnsForEmberTable(requestHandler,tableRequestHandler,emberTableAdapter);
	        addCriteriaForEmberTable(requestHandler,tableRequestHandler,emberTableAdapter,responseBuilder,searchType);
            finalizeSelectQuery(requestHandler, tableRequestHandler, emberTableAdapter, responseBuilder);
	        JSONArray resultJsonArray = getResultArray(requestHandler,tableRequestHandler,emberTableAdapter,responseBuilder,searchType);
	        // A null or empty array leaves the response data unset, though getResultArray may
	        // already have set the total count.
	        if(resultJsonArray != null && resultJsonArray.length() > 0) {
	        		resultJsonArray = customizeSearchResults(requestHandler,tableRequestHandler,resultJsonArray);
	        		responseBuilder.setResponse(resultJsonArray);
	        }
        }
        postAction(requestHandler,tableRequestHandler,responseBuilder);
    }
    catch(BaseStatusCode statusCode) {
    		responseBuilder.setStatus(statusCode);
    }
    catch(Exception exp) {
        exp.printStackTrace();
    		responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
    }

}

/**
 * Subclasses can return a prepared query for the adapter to start from; null makes the adapter
 * build its own query from the table identifier.
 */
public SelectQuery getDefaultSelectQuery() {
    return null;
}

private void selectColumnsForEmberTable(ClientRequestHandler requestHandler,
		ADSUITableRequestHandler tableRequestHandler, ClientDBTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {
	// An autocomplete search selects only the single search column; every other request selects
	// the original columns and adds the pseudo columns as dummy columns.
	if(tableRequestHandler.isSearchRequest() && tableRequestHandler.isAutoComplete()) {
		emberTableAdapter.addSelectColumn(getSingleSearchColumn(requestHandler,tableRequestHandler,emberTableAdapter));
	}
	else {
		Map<String,ArrayList<Column>> allColumns = tableRequestHandler.getAllSQLColumns();
		emberTableAdapter.addSelectColumn(allColumns.get("original_columns"));
		emberTableAdapter.addDummyColumns(allColumns.get("pseudo_columns"));
	}
}

private void addSortColumnsForEmberTable(ClientRequestHandler requestHandler,
		ADSUITableRequestHandler tableRequestHandler, ClientDBTableDataAdapter emberTableAdapter) throws JSONException, BaseStatusCode {
   // The request's sort columns go in first, and the model's default sort column, if any, is added
   // after them.
   emberTableAdapter.addSortColumn(tableRequestHandler.getSQLSortColumns());
   SortColumn col = getDefaultSortColumn(requestHandler,tableRequestHandler);
   if(col != null) {
	   emberTableAdapter.addSortColumn(getDefaultSortColumn(requestHandler,tableRequestHandler));
   }
}

private void addCriteriaForEmberTable(ClientRequestHandler requestHandler, ADSUITableRequestHandler tableRequestHandler,
		ClientDBTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder, SearchType searchType)
		throws JSONException, BaseStatusCode {


	// Search criteria apply only to search requests, and addSearchCrietraia skips key-based ones
	// because getResultArray handles those.
	if (tableRequestHandler.isSearchRequest()) {
		addSearchCrietraia(requestHandler, tableRequestHandler, emberTableAdapter, searchType);
	}

	emberTableAdapter.addCriteria(getFilterCriteria(requestHandler, tableRequestHandler));
	// postSearchAction sees the adapter after the search and filter criteria are added but before
	// the default criteria.
	postSearchAction(requestHandler,tableRequestHandler,emberTableAdapter,responseBuilder);

	emberTableAdapter.addCriteria(getDefaultCriteria(requestHandler, tableRequestHandler));
}

private void addSearchCrietraia(ClientRequestHandler requestHandler, ADSUITableRequestHandler tableRequestHandler, ClientDBTableDataAdapter emberTableAdapter, SearchType searchType) throws IllegalAccessError, JSONException {
	// Key-based search adds no SQL criteria here; its condition is passed to
	// getkeyBasedSearchResult later.
	if (searchType != SearchType.KEYBASED) {
		emberTableAdapter.addCriteria(tableRequestHandler.getSQLSearchCriteria());
	}
}

protected JSONArray getResultArray(ClientRequestHandler requestHandler,ADSUITableRequestHandler tableRequestHandler,
		ClientDBTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder, SearchType searchType) throws BaseStatusCode, JSONException{
	JSONArray resultJsonArray = null;
	// Key-based search needs the search action value, a search column and the hook's condition
	// column, which is null by default.
	if(tableRequestHandler.isSearchRequest() && (searchType == SearchType.KEYBASED)) {
		String condnString = tableRequestHandler.getSQLSearchActionValue();
		// A missing condition value fails the request with status 7427.
		if(condnString == null) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		Column column = getSingleSearchColumn(requestHandler,tableRequestHandler,emberTableAdapter);
		Column conditionColumn = getKeyBasedSearchConditionColumn(requestHandler,tableRequestHandler);
		KeyBasedSearchResult result = emberTableAdapter.getkeyBasedSearchResult(column,condnString,conditionColumn,requestHandler.getLocale(),tableRequestHandler.getOffset(),tableRequestHandler.getLimit());
		// A null result leaves both the array and the total count unset.
		if(result != null) {
			resultJsonArray = result.getResultArrayForClient();
			responseBuilder.setTotalCount(result.getTotalCount());
		}
	}
	else {
		// Other requests count first and page only when rows exist, so a count of 0 gives a total
		// of 0 and a null array, and execute then sets no data. page takes the limit before the
		// offset, the reverse of the key-based call.
		long totalCount = emberTableAdapter.getTotalCount();
		responseBuilder.setTotalCount(totalCount);
		if(totalCount > 0) {
			resultJsonArray = emberTableAdapter.page(tableRequestHandler.getLimit(), tableRequestHandler.getOffset());
		}
	}
	return resultJsonArray;
}

private Column getSingleSearchColumn(ClientRequestHandler requestHandler,ADSUITableRequestHandler tableRequestHandler,ClientDBTableDataAdapter emberTableAdapter) throws BaseStatusCode, JSONException {
	// The column named by the request wins; otherwise the model's default search column is used.
	// With neither, status 7427 is thrown, so autocomplete and key-based search fail on a model
	// with no default when the request names no column.
	if(tableRequestHandler.getSQLSearchByColumn() != null) {
		return tableRequestHandler.getSQLSearchByColumn();
	}
	else {
		Column col = getDefaultSearchColumn(requestHandler,tableRequestHandler);
		if(col != null) {
			return col;
		}
	}
	throw BaseStatusCode.getBaseStatusCode(7427);
}

//Overridable methods
//these methods facilitate custom hooks

protected void preAction(ClientRequestHandler requestHandler, ADSUITableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode{

}

/**
 * Runs after both a normal pass and an access-denied pass, but not when an exception ends execute.
 */
protected void postAction(ClientRequestHandler requestHandler,ADSUITableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode{

}

/**
 * Last chance to change the adapter's query, after columns, sort and criteria are in place and
 * before the count and fetch.
 */
protected void finalizeSelectQuery(ClientRequestHandler requestHandler,ADSUITableRequestHandler tableRequestHandler, ClientDBTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder) {

}

protected JSONArray customizeSearchResults(ClientRequestHandler requestHandler,ADSUITableRequestHandler tableRequestHandler, JSONArray resultJsonArray) throws BaseStatusCode{
	/*
	 * Called with the non-empty result array before it is set on the response.
	 * Models can override this to further customise the returned values.
	 * This method is not used for any DB Operations
	 */
    return resultJsonArray;
}

protected Criteria getFilterCriteria(ClientRequestHandler requestHandler,ADSUITableRequestHandler tableRequestHandler) throws BaseStatusCode{
	//Overridden methods are expected to return the filter criteria to be applied to the table
	return null;
}

protected Column getDefaultSearchColumn(ClientRequestHandler requestHandler,ADSUITableRequestHandler tableRequestHandler) throws BaseStatusCode{
	//Overridden method is expected to return the default column on which autoComplete or normal search for the table happens
	//Total Search on the Data or on Default Columns is not added use getDefaultCriteria for that
	return null;
}
protected SortColumn getDefaultSortColumn(ClientRequestHandler requestHandler, ADSUITableRequestHandler tableRequestHandler) throws BaseStatusCode {
	//Overridden method is expected to return a sort column for the DB calls. This method is used to return default sorting for the query of the table
	return null;
}

protected Criteria getDefaultCriteria(ClientRequestHandler requestHandler,ADSUITableRequestHandler tableRequestHandler) throws BaseStatusCode{
	//Overridden method is expected to return a criteria which will be always applied on the DB Calls. This criteria will never be removed regardless of the parameters passed
	return null;
}

/**
 * Returning false makes execute set status 7426 and skip the query.
 */
protected boolean checkISAllowedAccess(ClientRequestHandler requestHandler,ADSUITableRequestHandler tableRequestHandler) throws BaseStatusCode{
	//Check if the current user has access to the data
	return true;
}
/**
 * The returned column is passed to getkeyBasedSearchResult along with the search column and the
 * search value.
 */
protected Column getKeyBasedSearchConditionColumn(ClientRequestHandler requestHandler, ADSUITableRequestHandler tableRequestHandler) throws BaseStatusCode{
	//Overridden method is expected to be implemented for TableModels that make use of KeyBasedSearch
	return null;
}

/**
 * Called after the adapter is built and before any columns are added to it.
 */
protected void initializeDataAdapters(ClientRequestHandler requestHandler,ADSUITableRequestHandler tableRequestHandler,ClientDBTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder) {
		//Override this method if the emberTableAdapter used in processing table request is not enough
		//For additional adapters called by the Model for DB Operation
		
}

protected void postSearchAction(ClientRequestHandler requestHandler, ADSUITableRequestHandler tableRequestHandler,
								ClientDBTableDataAdapter emberTableAdapter, ResponseBuilder responseBuilder) {
	//If there is any after action required
}

}
