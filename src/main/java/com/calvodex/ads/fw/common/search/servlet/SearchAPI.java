/*
 * Exposes the search endpoints as methods of one shared instance. Each method wraps the servlet
 * request and response in a ClientRequestHandler, usually parses the JSON in the "request"
 * parameter, hands the work to SearchHandler, SearchUtil, SaveSearchHandler or
 * FieldSelectionHandler, and puts the result in a ResponseBuilder. A BaseStatusCode becomes the
 * response status, and any other exception's message becomes a custom status message. In every
 * case the builder's response is written as JSON and the method returns null, so the output goes
 * through the HttpServletResponse rather than the return value.
 */
package com.calvodex.ads.fw.common.search.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.search.SearchHandler;
import com.calvodex.ads.fw.common.search.SearchRequest;
import com.calvodex.ads.fw.common.search.handlers.FieldSelectionHandler;
import com.calvodex.ads.fw.common.search.handlers.SaveSearchHandler;
import com.calvodex.ads.fw.common.search.util.SearchUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAPI {

	private static final Logger LOGGER = Logger.getLogger(SearchAPI.class.getName());
	/**
	 * Volatile so that a thread which sees a non-null reference in getInstance also sees a fully
	 * built object.
	 */
	private static volatile SearchAPI instance=null;

	/**
	 * Private so getInstance is the only way to obtain an instance.
	 */
	private SearchAPI(){

	}

	/**
	 * Double-checked locking: the unsynchronized check keeps later calls lock-free, and the second
	 * check inside the lock stops two threads that both saw null from creating two instances.
	 */
	public static SearchAPI getInstance(){
		if(instance==null){
			synchronized (SearchAPI.class) {
				if(instance==null){
					instance = new SearchAPI();
				}
			}
		}
		return instance;
	}

	public String getTableData(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{
			JSONObject request = new JSONObject(req.getParameter("request"));
			// Mode 1 is the table search; getGraphData and getTopLeast build the same request with
			// 2 and 3, and the three methods differ in nothing else.
			SearchRequest searchRequest = new SearchRequest(request, req, 1);
			JSONObject response = new SearchHandler().handle(searchRequest);
			responseBuilder.setResponse(response);
		}
		catch(BaseStatusCode e)
		{
			// The status code carried by the exception is what the client receives.
			responseBuilder.setStatus(e);;
			LOGGER.log(Level.INFO, "Exception at SearchAPI :", e);
		}
		catch(Exception e)
		{
			// Nested because setCustomStatusMsg itself can throw JSONException, which is only
			// logged.
			try
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", e);
				responseBuilder.setCustomStatusMsg(e.getMessage());
			}
			catch(JSONException je)
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", je);
			}
		}
		// Reached after success and after either catch, so a JSON response is written every time.
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.getResponse());
		// Always null; the response has already been written above.
		return null;
	}
	public String getGraphData(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{
			JSONObject request = new JSONObject(req.getParameter("request"));
			// Mode 2 of SearchRequest; everything else matches getTableData.
			SearchRequest searchRequest = new SearchRequest(request, req, 2);
			JSONObject response = new SearchHandler().handle(searchRequest);
			responseBuilder.setResponse(response);
		}
		catch(BaseStatusCode e)
		{
			responseBuilder.setStatus(e);;
			LOGGER.log(Level.INFO, "Exception at SearchAPI :", e);
		}
		catch(Exception e)
		{
			try
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", e);
				responseBuilder.setCustomStatusMsg(e.getMessage());
			}
			catch(JSONException je)
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", je);
			}
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.getResponse());
		return null;
	}
	public String getTopLeast(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{
			JSONObject request = new JSONObject(req.getParameter("request"));
			// Mode 3 of SearchRequest; everything else matches getTableData.
			SearchRequest searchRequest = new SearchRequest(request, req, 3);
			JSONObject response = new SearchHandler().handle(searchRequest);
			responseBuilder.setResponse(response);
		}
		catch(BaseStatusCode e)
		{
			responseBuilder.setStatus(e);;
			LOGGER.log(Level.INFO, "Exception at SearchAPI :", e);
		}
		catch(Exception e)
		{
			try
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", e);
				responseBuilder.setCustomStatusMsg(e.getMessage());
			}
			catch(JSONException je)
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", je);
			}
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.getResponse());
		return null;
	}

	public String getInitialData(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{

			// Takes no input from the request; the data comes entirely from SearchUtil.
			JSONObject response = SearchUtil.getInitialData();
			responseBuilder.setResponse(response);
		}
		catch(BaseStatusCode e)
		{
			responseBuilder.setStatus(e);;
			LOGGER.log(Level.INFO, "Exception at SearchAPI :", e);
		}
		catch(Exception e)
		{
			try
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", e);
				responseBuilder.setCustomStatusMsg(e.getMessage());
			}
			catch(JSONException je)
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", je);
			}
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.getResponse());
		return null;
	}


	public String getLogTypesFieldsSSTags(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{

			// Also reads no request parameter, unlike the search endpoints above.
			JSONObject response = SearchUtil.getLogtypesFieldsSSAndTags();
			responseBuilder.setResponse(response);
		}
		catch(BaseStatusCode e)
		{
			responseBuilder.setStatus(e);
			LOGGER.log(Level.INFO, "Exception at SearchAPI :", e);
		}
		catch(Exception e)
		{
			try
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", e);
				responseBuilder.setCustomStatusMsg(e.getMessage());
			}
			catch(JSONException je)
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", je);
			}
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.getResponse());
		return null;
	}

	public String saveSearch(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{
			JSONObject request = new JSONObject(req.getParameter("request"));
			// INPUTS is required; getJSONObject throws when it is absent, which lands in the
			// generic catch and sends its message.
			JSONObject inputs = request.getJSONObject("INPUTS");
			SaveSearchHandler saveSearchHandler = new SaveSearchHandler();
			saveSearchHandler.saveSearch(inputs);
			// After saving, the full saved-search list is sent back rather than only the new
			// entry.
			responseBuilder.addKeyPair("SAVED_SEARCHES", saveSearchHandler.getAllSavedSearch());
		}
		catch(BaseStatusCode e)
		{
			responseBuilder.setStatus(e);;
			LOGGER.log(Level.INFO, "Exception at SearchAPI :", e);
		}
		catch(Exception e)
		{
			try
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", e);
				responseBuilder.setCustomStatusMsg(e.getMessage());
			}
			catch(JSONException je)
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", je);
			}
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.getResponse());
		return null;
	}

	public String deleteSearch(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{
			JSONObject request = new JSONObject(req.getParameter("request"));
			SaveSearchHandler saveSearchHandler = new SaveSearchHandler();
			// SID is required and must be readable as a long, otherwise getLong throws into the
			// generic catch.
			saveSearchHandler.deleteSavedSearch(request.getLong("SID"));
			// The reply is the list that remains after the delete.
			responseBuilder.addKeyPair("SAVED_SEARCHES", saveSearchHandler.getAllSavedSearch());
		}
		catch(BaseStatusCode e)
		{
			responseBuilder.setStatus(e);;
			LOGGER.log(Level.INFO, "Exception at SearchAPI :", e);
		}
		catch(Exception e)
		{
			try
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", e);
				responseBuilder.setCustomStatusMsg(e.getMessage());
			}
			catch(JSONException je)
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", je);
			}
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.getResponse());
		return null;
	}

	public String saveLogTypeFields(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{
			JSONObject request = new JSONObject(req.getParameter("request"));
			JSONObject response = new JSONObject();
			FieldSelectionHandler fieldSelectionHandler = new FieldSelectionHandler();
			// SELECTED_FIELDS is checked first, so SID is ignored when both are present; with
			// neither key, an empty JSON object is sent.
			if( request.has("SELECTED_FIELDS")){
				// The value is parsed again as a JSON object; because has() was checked just
				// above, the "{}" default applies only if optString gives nothing back.
				fieldSelectionHandler.updateSelColumns(new JSONObject(request.optString("SELECTED_FIELDS",new JSONObject().toString())));
				response.put("SELECTED_FIELDS", fieldSelectionHandler.getFormattedSelectedLogTypeVsFields(true));
			}
			else if( request.has("SID")){
				fieldSelectionHandler.updateSelColumns(Long.valueOf(request.getLong("SID")));
				// This branch replaces the whole response with the field details, using
				// ALL_LOGTYPES (default true) and an empty log type list.
				response = (fieldSelectionHandler.getFormattedFieldDetails(request.optBoolean("ALL_LOGTYPES",true), new JSONArray()));
			}
			responseBuilder.setResponse(response);
		}
		catch(BaseStatusCode e)
		{
			responseBuilder.setStatus(e);;
			LOGGER.log(Level.INFO, "Exception at SearchAPI :", e);
		}
		catch(Exception e)
		{
			try
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", e);
				responseBuilder.setCustomStatusMsg(e.getMessage());
			}
			catch(JSONException je)
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", je);
			}
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.getResponse());
		return null;
	}


	public String getFSLogTypesAndFields(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
		ResponseBuilder responseBuilder = new ResponseBuilder();
		try
		{
			JSONObject request = new JSONObject(req.getParameter("request"));
			// LOGTYPE is optional; when absent it is replaced below by an empty array, so the
			// handler never receives null.
			JSONArray logtypeArray= request.optJSONArray("LOGTYPE");
			FieldSelectionHandler fieldSelectionHandler = new FieldSelectionHandler();
			// ALL_LOGTYPES defaults to true when the request omits it.
			JSONObject response = fieldSelectionHandler.getFormattedFieldDetails(request.optBoolean("ALL_LOGTYPES",true), logtypeArray==null ?new JSONArray() : logtypeArray);
			responseBuilder.setResponse(response);
		}
		catch(BaseStatusCode e)
		{
			responseBuilder.setStatus(e);;
			LOGGER.log(Level.INFO, "Exception at SearchAPI :", e);
		}
		catch(Exception e)
		{
			try
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", e);
				responseBuilder.setCustomStatusMsg(e.getMessage());
			}
			catch(JSONException je)
			{
				LOGGER.log(Level.SEVERE, "Exception at SearchAPI :", je);
			}
		}
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);
		requestHandler.writeResponse(responseBuilder.getResponse());
		return null;
	}
}
