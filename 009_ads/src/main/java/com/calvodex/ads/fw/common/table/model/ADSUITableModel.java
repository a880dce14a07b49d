package com.calvodex.ads.fw.common.table.model;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.table.adapter.ClientTableDataAdapter;
import com.calvodex.ads.fw.common.table.request.handler.BaseClientTableRequestHandler;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface for model classes associated with the table
 *
 */
public interface ADSUITableModel extends Serializable
{
	/**
	 * Executes the methods that performs an action and prepares a response for it
	 * 
	 * @param request
	 *            client request object
	 * @param requestJSON
	 *            JSON that has information of the request and values required
	 *            for handling and presenting the request of the client
	 * @param responseBuilder
	 *            builder object to build the response for the client request
	 * 
	 * @throws IOException 
	 */
	public void execute(ClientRequestHandler request, JSONObject requestJSON, ResponseBuilder responseBuilder) throws IOException, BaseStatusCode;
	
	/**
	 * Loads the request handler required for the request
	 * 
	 * @param requestJSON
	 *            JSON that has information of the request
	 * @param locale
	 *            locale string that is required for data handling and
	 *            representation of the data
	 * @return request handler that is loaded using the values
	 * @throws BaseStatusCode 
	 */
	public BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJSON, Locale locale) throws BaseStatusCode;
	
	/**
	 * Performs the actions required to execute before executing the main
	 * request
	 * 
	 * @param request
	 *            client request object
	 * @param tableRequestHandler
	 *            request handler object that has information for data
	 *            representation for this table
	 * @param responseBuilder
	 *            builder object to build the response for the client request
	 * @throws BaseStatusCode 
	 */
	public void preAction(ClientRequestHandler request, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode;
	
	/**
	 * Loads the data adapter required to handle the data of this table
	 * 
	 * @param request
	 *            client request object
	 * @param tableRequestHandler
	 *            request handler object that has information for data
	 *            representation for this table
	 * @return data adapter loaded for this table
	 * @throws BaseStatusCode 
	 */
	public ClientTableDataAdapter loadAdapter(ClientRequestHandler request, BaseClientTableRequestHandler tableRequestHandler) throws BaseStatusCode;
	
	/**
	 * Prepares the data adapters after loading and before columns, sort and criteria are added.
	 * Unlike its neighbours it declares no checked exceptions, so implementations must handle
	 * their own failures.
	 */
	public void initializeDataAdapters(ClientRequestHandler request, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder);
	
	/**
	 * Adds the list of columns to be retrieved from the data source
	 * 
	 * @param request
	 *            client request object
	 * @param tableRequestHandler
	 *            request handler object that has information for data
	 *            representation for this table
	 * @param tableDataAdapter
	 *            data adapter object that handles the data of this table
	 * @throws BaseStatusCode 
	 * @throws JSONException 
	 */
	public void selectColumnsForTable(ClientRequestHandler request, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException;
	
	/**
	 * Adds the list of columns that should be used for sorting the data in the
	 * table
	 * 
	 * @param request
	 *            client request object
	 * @param tableRequestHandler
	 *            request handler object that has information for data
	 *            representation for this table
	 * @param tableDataAdapter
	 *            data adapter object that handles the data of this table
	 * @throws BaseStatusCode 
	 * @throws JSONException 
	 */
	public void addSortColumnsForTable(ClientRequestHandler request, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter) throws BaseStatusCode, JSONException;
	
	/**
	 * Adds additional information to the data adapter that handles the data of
	 * the client table
	 * 
	 * @param request
	 *            client request object
	 * @param tableRequestHandler
	 *            request handler object that has information for data
	 *            representation for this table
	 * @param tableDataAdapter
	 *            data adapter object that handles the data of this table
	 */
	public void updateAdapterSettings(ClientRequestHandler request, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter);
	
	/**
	 * Adds the criteria for the table to the data adapter that handles the
	 * data of the client table
	 * 
	 * @param request
	 *            client request object
	 * @param tableRequestHandler
	 *            request handler object that has information for data
	 *            representation for this table
	 * @param tableDataAdapter
	 *            data adapter object that handles the data of this table
	 * @param responseBuilder
	 *            builder object to build the response for the client request
	 * @throws JSONException 
	 * @throws BaseStatusCode 
	 */
	public void addCriteriaForTable(ClientRequestHandler request, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws JSONException, BaseStatusCode;
	
	/**
	 * Complete the 'SELECT QUERY'
	 * 
	 * @param request
	 *            client request object
	 * @param tableRequestHandler
	 *            request handler object that has information for data
	 *            representation for this table
	 * @param tableDataAdapter
	 *            data adapter object that handles the data of this table
	 * @param responseBuilder
	 *            builder object to build the response for the client request
	 */
	public void finalizeSelectQuery(ClientRequestHandler request, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder);
	
	/**
	 * Retrieves the records for the data adapter and prepare a result JSON
	 * array
	 * 
	 * @param request
	 *            client request object
	 * @param tableRequestHandler
	 *            request handler object that has information for data
	 *            representation for this table
	 * @param tableDataAdapter
	 *            data adapter object that handles the data of this table
	 * @param responseBuilder
	 *            builder object to build the response for the client request
	 * @return JSONArray object that has the result for the table
	 * @throws JSONException 
	 * @throws BaseStatusCode 
	 */
	public JSONArray loadResult(ClientRequestHandler request, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder) throws BaseStatusCode, JSONException;
	
	/**
	 * Facility to process the result JSON array against business logic of the
	 * application and prepare a new JSON Array
	 * 
	 * @param request
	 *            client request object
	 * @param tableRequestHandler
	 *            request handler object that has information for data
	 *            representation for this table
	 * @param tableDataAdapter
	 *            data adapter object that handles the data of this table
	 * @param responseBuilder
	 *            builder object to build the response for the client request
	 * @param loadedResult
	 *            result JSON array received from data adapter
	 * @return processed result JSON array for the table
	 * @throws BaseStatusCode 
	 * @throws JSONException 
	 */
	public JSONArray postProcessResult(ClientRequestHandler request, BaseClientTableRequestHandler tableRequestHandler, ClientTableDataAdapter tableDataAdapter, ResponseBuilder responseBuilder, JSONArray loadedResult) throws BaseStatusCode, JSONException;
	
	/**
	 * Customize the search result if required
	 * 
	 * @param request
	 *            client request object
	 * @param tableRequestHandler
	 *            request handler object that has information for data
	 *            representation for this table
	 * @param resultList
	 *            result JSON array to customize
	 * @return customized JSON array
	 * @throws BaseStatusCode 
	 */
	public JSONArray customizeSearchResults(ClientRequestHandler request, BaseClientTableRequestHandler tableRequestHandler, JSONArray resultList) throws BaseStatusCode;
	
	/**
	 * Facility to perform functions after the data preparations and building
	 * the response
	 * 
	 * @param request
	 *            client request object
	 * @param tableRequestHandler
	 *            request handler object that has information for data
	 *            representation for this table
	 * @param responseBuilder
	 *            builder object to build the response for the client request
	 * @throws BaseStatusCode 
	 */
	public void postAction(ClientRequestHandler request, BaseClientTableRequestHandler tableRequestHandler, ResponseBuilder responseBuilder) throws BaseStatusCode;
}
