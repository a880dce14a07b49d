/*
 * Exposes four servlet entry points, each passing the JSON in the "request" parameter to the
 * matching PlayBookUtil method and writing back what it returns. Each entry point builds an
 * anonymous subclass of the inner handler and calls getResult on it. The constructor parses the
 * parameter, and getResult runs execute and turns exceptions into a status before writing the
 * response. A BaseStatusCode thrown by the utility keeps its own status, while any other exception
 * becomes the status looked up for code -1.
 */
package com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.client;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.constants.PlayBookConstants;
import com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.util.PlayBookUtil;

import java.io.IOException;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class PlayBookDataAPI implements PlayBookConstants
{
	private static final Logger LOGGER=Logger.getLogger(PlayBookDataAPI.class.getName());
	public static final PlayBookDataAPI INSTANCE=new PlayBookDataAPI();

	public static PlayBookDataAPI getInstance()
	{
		return INSTANCE;
	}

	public void getBlockDataForEdit(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		new PlayBookDataServletHandler(request,response)
		{
			@Override
			void execute() throws Exception
			{
				result = PlayBookUtil.getBlockDataForEdit(requestHandler, requestJSONObject);
			}
		}.getResult();
	}

	public void getRemediationHistory(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		new PlayBookDataServletHandler(request,response)
		{
			@Override
			void execute() throws Exception
			{
				result = PlayBookUtil.getRemediationHistoryData(requestHandler, requestJSONObject);
			}
		}.getResult();
	}

	public void getPlayBookList(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		new PlayBookDataServletHandler(request,response)
		{
			@Override
			void execute() throws Exception
			{
				result = PlayBookUtil.getPlayBookList(requestHandler, requestJSONObject);
			}
		}.getResult();
	}

	public void getRecommendedPlayBooks(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		new PlayBookDataServletHandler(request,response)
		{
			@Override
			void execute() throws Exception
			{
				result = PlayBookUtil.getRecommendedPlayBooks(requestHandler, requestJSONObject);
			}
		}.getResult();
	}

	abstract class PlayBookDataServletHandler
	{
		ClientRequestHandler requestHandler;
		ResponseBuilder responseBuilder;
		JSONObject requestJSONObject;
		JSONObject result;

		/**
		 * If the parameter is present but not valid JSON, the JSONObject constructor throws here,
		 * before getResult runs, so the exception leaves the entry point and no response is
		 * written.
		 */
		PlayBookDataServletHandler(HttpServletRequest request,HttpServletResponse response) throws ServletException {

			requestHandler = new ClientRequestHandler(request, response);
			responseBuilder = new ResponseBuilder();
			String requestString = requestHandler.getRequestParameter("request");
			// A missing parameter leaves requestJSONObject null, and getResult reads that as
			// nothing to execute.
			if(Objects.nonNull(requestString)) {
				requestJSONObject = new JSONObject(requestString);
			}
		}

		abstract void execute() throws Exception;

		public void getResult() throws IOException {

			try
			{
				// With no request JSON, execute is skipped and no response data is set, but a
				// response is still written below.
				if(Objects.nonNull(requestJSONObject))
				{
					execute();
					responseBuilder.setResponse(result);
				}
			}
			catch(BaseStatusCode baseStatusCode)
			{
				// This catch comes before the general Exception catch, so the utility's own status
				// reaches the client instead of the generic one.
				LOGGER.log(Level.SEVERE, baseStatusCode.getMessage());
				responseBuilder.setStatus(baseStatusCode);
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, e.getMessage());
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(-1));
			}

			// Runs after success and after either catch, and resolves the status message with the
			// request's locale before writing.
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		}
	}
}
