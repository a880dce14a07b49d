/*
 * Exposes list, read, create, update and delete operations on OAuth2 connection configurations as
 * static methods that each return an APIResponse. Each method turns its annotated input (offset
 * pagination, a path id or a JSON body) into a reference JSON object and hands it to
 * APFAPIConfigurationHandler under the configuration type "oauth2_connection". The handler's
 * result is then wrapped by APIResponseBuilder as a table, a single resource or an empty response.
 */
package com.calvodex.wsmfw.apf.acf.configuration.service;

import com.calvodex.ads.fw.common.api.rest.ADSRestConstants;
import com.calvodex.ads.fw.common.api.rest.annotation.Pagination;
import com.calvodex.ads.fw.common.api.rest.annotation.PathParam;
import com.calvodex.ads.fw.common.api.rest.annotation.RequestBody;
import com.calvodex.ads.fw.common.api.rest.response.APIResponse;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseBuilder;
import com.calvodex.ads.fw.common.table.bean.ADSPagination;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIConfigurationHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFConnectionConfigurationService
{ 
	/**
	 * Only the pagination range is passed to the bulk lookup, under the key "range", and the
	 * returned array is sent back as a table response with no extra table metadata.
	 */
	public static APIResponse getConnections(@Pagination(ADSPagination.PaginationType.OFFSET) ADSPagination pagination)
			throws Exception
	{
		JSONObject referenceJson = new JSONObject();
		referenceJson.put("range", pagination.getRange());
		JSONArray connectionsData = APFAPIConfigurationHandler.getBulkConfiguration("oauth2_connection", referenceJson);
		return APIResponseBuilder.getTableResponse(connectionsData, null);
	}
	
	/**
	 * The path id is placed under "oauth2_connection_id", the same key that update and delete use
	 * to select a connection.
	 */
	public static APIResponse getConnection(@PathParam("connections") Long connectionId)
			throws Exception
	{
		JSONObject referenceJson = new JSONObject();
		referenceJson.put("oauth2_connection_id", connectionId);
		JSONObject connectionData = APFAPIConfigurationHandler.getConfiguration("oauth2_connection", referenceJson);
		return APIResponseBuilder.getResourceResponse(connectionData);
	}
	
	/**
	 * The JSON body is passed on unchanged and no reference object is given, so the new connection
	 * is not matched against an existing id here.
	 */
	public static APIResponse createConnection(@RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject connectionJson)
			throws Exception
	{
		JSONObject connectionData = APFAPIConfigurationHandler.addConfiguration(connectionJson, "oauth2_connection", null);
		return APIResponseBuilder.getResourceResponse(connectionData);
	}
	
	/**
	 * The body supplies the new values, while the path id, kept in a separate reference object,
	 * picks the connection that is edited.
	 */
	public static APIResponse updateConnection(@PathParam("connections") Long connectionId, @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject connectionJson)
			throws Exception
	{
		JSONObject referenceJson = new JSONObject();
		referenceJson.put("oauth2_connection_id", connectionId);
		JSONObject connectionData = APFAPIConfigurationHandler.editConfiguration(connectionJson, "oauth2_connection", referenceJson);
		return APIResponseBuilder.getResourceResponse(connectionData);
	}
	
	/**
	 * Once the handler call returns without an exception, the response carries no body; any
	 * failure from the handler propagates to the caller.
	 */
	public static APIResponse deleteConnection(@PathParam("connections") Long connectionId)
			throws Exception
	{
		JSONObject referenceJson = new JSONObject();
		referenceJson.put("oauth2_connection_id", connectionId);
		APFAPIConfigurationHandler.deleteConfiguration("oauth2_connection", referenceJson);
		return APIResponseBuilder.getEmptyResponse();
	}
}
