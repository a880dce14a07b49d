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
 * Interface for UI table model
 */
public interface ADSUITableModel extends Serializable
{

	/**
	 * Execute the table model
	 *
	 * @param clientRequestHandler 	 Parsed request parameters
	 * @param reqJson			 Request JSONObject
	 * @param respond			 Response builder
     *
	 * @throws IOException
	 * @throws BaseStatusCode
	 */
	void execute(ClientRequestHandler clientRequestHandler, JSONObject reqJson, ResponseBuilder respond) throws IOException, BaseStatusCode;

	/**
	 * Method to initialize Table Request Handler
	 *
	 * @param requestJson request JSON
	 * @param locale locale
	 * @return Table request
	 * @throws BaseStatusCode
	 */
	BaseClientTableRequestHandler loadRequestHandler(JSONObject requestJson, Locale locale) throws BaseStatusCode;

	/**
	 * For actions/ checking permission etc before executing client table model
	 *
	 * @param clientRequestHandler request handler
	 * @param reqHandler table request handler
	 * @param respond response builder
	 * @throws BaseStatusCode
	 */
	void preAction(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler reqHandler, ResponseBuilder respond) throws BaseStatusCode;

	/**
	 * Load data adapter implementation where formatting is handled
	 *
	 * @param reqHandler database request handler
	 * @return Load data adapter implementation object
	 */
	ClientTableDataAdapter loadAdapter(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler reqHandler) throws BaseStatusCode;

	/**
	 * Method to initialize Data Adapters/ Formatters
	 *
	 * @param clientRequestHandler      Request params
	 * @param userReqHandler 	 Parsed request parameters
	 * @param dataAdapter 		 Data adapter/ Formatter
	 * @param respJson 			 Response
	 */
	void initializeDataAdapters(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler userReqHandler, ClientTableDataAdapter dataAdapter, ResponseBuilder respJson);

	/**
	 * Lists columns to be selected in DB in a List
	 *
	 * @param clientRequestHandler      Request params
	 * @param userReqHandler 	 Parsed request parameters
	 * @param dataAdapter 		 dataAdapter/Formatters
	 *
	 * @throws BaseStatusCode 
	 * @throws JSONException 
	 */
	void selectColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler userReqHandler, ClientTableDataAdapter dataAdapter) throws BaseStatusCode, JSONException;

	/**
	 * helps user to add mandatory columns used in secondary search/sort
	 *
	 * @param clientRequestHandler      Request params
	 * @param userReqHandler 	 Parsed request parameters
	 * @param dataAdapter 		 dataAdapter/Formatters
	 *
	 * @throws BaseStatusCode 
	 * @throws JSONException 
	 */
	void addSortColumnsForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler userReqHandler, ClientTableDataAdapter dataAdapter) throws BaseStatusCode, JSONException;

	/**
	 * Customizes settings of adapters/ formatters
	 *
	 * @param clientRequestHandler      Request params
	 * @param userReqHandler 	 Parsed request parameters
	 * @param dataAdapter 		 dataAdapter/Formatters
	 *
	 */
	void updateAdapterSettings(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler userReqHandler, ClientTableDataAdapter dataAdapter);

	/**
	 * Initializes critera
	 *
	 * @param clientRequestHandler      Request params
	 * @param userReqHandler 	 Parsed request parameters
	 * @param dataAdapter 		 dataAdapter/Formatters
	 * @param respJson 			 Response
	 *
	 * @throws JSONException 
	 * @throws BaseStatusCode 
	 */
	void addCriteriaForTable(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler userReqHandler, ClientTableDataAdapter dataAdapter, ResponseBuilder respJson) throws JSONException, BaseStatusCode;

	/**
	 * Finalizes query. Groupby conditions are set here
	 *
	 * @param clientRequestHandler      Request params
	 * @param userReqHandler 	 Parsed request parameters
	 * @param dataAdapter 		 dataAdapter/Formatters
	 * @param respJson 			 Response
	 *
	 */
	void finalizeSelectQuery(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler userReqHandler, ClientTableDataAdapter dataAdapter, ResponseBuilder respJson);


	/**
	 * Loads result
	 *
	 * @param clientRequestHandler      Request params
	 * @param userReqHandler 	 Parsed request parameters
	 * @param dataAdapter 		         dataAdapter/Formatter
	 * @param respJson 			         Response
	 * @return Table result data 
	 *
	 * @throws BaseStatusCode 
	 * @throws JSONException
	 */
	JSONArray loadResult(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler userReqHandler, ClientTableDataAdapter dataAdapter, ResponseBuilder respJson) throws BaseStatusCode, JSONException;

	/**
	 * Post processes result
	 *
	 * @param clientRequestHandler      Request params
	 * @param userReqHandler 	 Parsed request parameters
	 * @param dataAdapter 		         dataAdapter/Formatters
	 * @param respJson 			         Response
	 * @param result 			         Table result data
	 * @return Post processed result 
	 *
	 * @throws BaseStatusCode 
	 * @throws JSONException
	 */
	JSONArray postProcessResult(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler userReqHandler, ClientTableDataAdapter dataAdapter, ResponseBuilder respJson, JSONArray result) throws BaseStatusCode, JSONException;


	/**
	 * Used for customizing search results post processing
	 *
	 * @param clientRequestHandler  Request params
	 * @param userReqHandler 	 Parsed request parameters
	 * @param searchResult 			 Search Result 
	 * @return Search Result
	 *
	 * @throws BaseStatusCode 
	 */
	JSONArray customizeSearchResults(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler userReqHandler, JSONArray searchResult) throws BaseStatusCode;

	/**
	 * To perform general actions after execution
	 *
	 * @param clientRequestHandler  Request params
	 * @param userReqHandler Parsed request parameters
	 * @param respJson Response
	 * @throws BaseStatusCode
	 */
	void postAction(ClientRequestHandler clientRequestHandler, BaseClientTableRequestHandler userReqHandler, ResponseBuilder respJson) throws BaseStatusCode;

	/**
	 * Returns null unless an implementation overrides it, so callers must treat null as meaning
	 * this model has no grouped table view.
	 */
	default ADSUITableModel getGroupTableView(){
		return null;
	}

}
