/*
 * Exposes report endpoints as methods of one lazily created instance. Each endpoint builds an
 * anonymous ReportRequestHandler whose execute calls the matching ReportsHandler method. The
 * handler's constructor reads and parses the "request" parameter. getResult then runs execute,
 * maps the int status or a caught exception to a BaseStatusCode, and writes the localized response
 * itself. Because the response is written directly, every public endpoint returns null.
 */
package com.calvodex.ads.fw.common.reports.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.reports.handler.ReportsHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsAPI {
	private static final Logger LOGGER = Logger.getLogger(ReportsAPI.class.getName());
	/**
	 * volatile lets the double-checked locking in getInstance see a fully built instance. The
	 * second null check inside the lock stops two threads that both passed the first check from
	 * creating two instances.
	 */
	private static volatile ReportsAPI instance = null;

	private ReportsAPI() {

	}
	
	public static ReportsAPI getInstance() {
		if (instance == null) {
			synchronized (ReportsAPI.class) {
				if (instance == null) {
					instance = new ReportsAPI();
				}
			}
		}
		return instance;
	}
	
	/*
	 * API starts from here
	 */
	public String getOuterFrameData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// execute assigns to the inherited status field, and getResult converts that field after
		// execute returns.
		return new ReportRequestHandler(request, response) {
			void execute() throws Exception {
				status=ReportsHandler.getOuterFrameData(reqJSONObject, responseBuilder, requestHandler);
			}
		}.getResult();
	}
	
	
	public String getInnerFrameData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return new ReportRequestHandler(request, response) {
			void execute() throws Exception {
				status=ReportsHandler.getInnerFrameData(reqJSONObject, responseBuilder, requestHandler);
			}
		}.getResult();
	}
	
	
	public String getViewTabData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return new ReportRequestHandler(request, response) {
			void execute() throws Exception {
				status=ReportsHandler.getViewTabData(reqJSONObject, responseBuilder, requestHandler);
			}
		}.getResult();
	}
	
	
	public String getTopLeastData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return new ReportRequestHandler(request, response) {
			void execute() throws Exception {
				status=ReportsHandler.getTopLeastData(reqJSONObject, responseBuilder, requestHandler);
			}
		}.getResult();
	}
	
	public String getFilterFields(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return new ReportRequestHandler(request, response) {
			void execute() throws Exception {
				status=ReportsHandler.getFilterFields(reqJSONObject, responseBuilder);
			}
		}.getResult();
	}
	
	/**
	 * Gives the same work and response as pinToDashboard, because both names reach the same
	 * handler call.
	 */
	public String getPinToDashboardDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return pinToDashboard(request,response);
	}
	
	public String pinToDashboard(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return new ReportRequestHandler(request, response) {
			void execute() throws Exception {
				status=ReportsHandler.pinToDashboard(reqJSONObject, responseBuilder);
			}
		}.getResult();
	}
	
	public String getFields(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return new ReportRequestHandler(request, response) {
			void execute() throws Exception {
				status=ReportsHandler.getFields(reqJSONObject, responseBuilder);
			}
		}.getResult();
	}
	
	public String saveFields(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return new ReportRequestHandler(request, response) {
			void execute() throws Exception {
				status=ReportsHandler.saveFields(reqJSONObject, responseBuilder);
			}
		}.getResult();
	}

	/*
	 * API base class
	 */
	abstract class ReportRequestHandler {
		ClientRequestHandler requestHandler;
		ResponseBuilder responseBuilder;
		/**
		 * Stays 65535 if execute never assigns status, and that value is still passed to
		 * getBaseStatusCode.
		 */
		int status = 65535;
		/**
		 * Stays null when the request parameter is absent, and getResult answers that case with
		 * 7427.
		 */
		JSONObject reqJSONObject;

		ReportRequestHandler(HttpServletRequest req, HttpServletResponse res) {
			requestHandler = new ClientRequestHandler(req, res);
			responseBuilder = new ResponseBuilder();
			String request = requestHandler.getRequestParameter("request");

			if (request != null) {
				// Parsing happens here in the constructor, outside getResult's try, so malformed
				// JSON throws JSONException straight to the caller of the endpoint method and
				// getResult writes no response.
				reqJSONObject = new JSONObject(request);
			}
		}

		/**
		 * Must call the ReportsHandler method and store its return value in status. It may instead
		 * throw BaseStatusCode to set the status directly.
		 */
		abstract void execute() throws Exception;

		public String getResult() throws IOException {
			if (reqJSONObject != null) {
				try {
					execute();
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));

				} catch (BaseStatusCode e) {
					// A thrown BaseStatusCode is used as the status as it is. JSON errors map to
					// 7427 and anything else maps to 7429, and both are logged.
					responseBuilder.setStatus(e);
				} catch (JSONException e) {
					LOGGER.log(Level.INFO, e.getMessage(), e);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				} catch (Exception e) {
					LOGGER.log(Level.INFO, e.getMessage(), e);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
				}
			} else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

			// Callers get null, because the real output has already gone out through
			// writeResponse.
			return null;
		}
	}

}
