/*
 * Exposes the report endpoints as methods of a lazily created singleton, each answering one HTTP
 * request with a JSON status response. Every endpoint builds an anonymous ReportRequestHandler
 * whose execute forwards the parsed request, the response builder and usually the client handler
 * to the matching ReportsHandler method, and records the status it returns. getResult runs the
 * shared sequence: adjust the request, call execute, map the status or any exception to a
 * BaseStatusCode, then write the response. Endpoints return null, and the body reaches the client
 * only through the servlet response.
 */
package com.calvodex.ads.fw.common.reports.servlet;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.reports.handler.ReportsHandler;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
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
	
	private ReportsAPI() {

	}

	/**
	 * volatile so that a thread reading a non-null value outside the lock also sees a fully
	 * constructed instance.
	 */
	private static volatile ReportsAPI instance = null;
	
	public static ReportsAPI getInstance() {
		
		// Double-checked locking: the outer check skips synchronization once the instance exists,
		// and the inner one stops two threads that both saw null from each creating an instance.
		if (instance == null) {
			synchronized (ReportsAPI.class) {
				if (instance == null) {
					instance = new ReportsAPI();
				}
			}
		}
		return instance;
	}
	
	public String getOuterFrameData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		return new ReportRequestHandler(request, response) {

			@Override
			void execute() throws Exception {

				status = ReportsHandler.getOuterFrameData(reqJSONObject, responseBuilder, requestHandler);
			}
		}.getResult();
	}
	
	public String getInnerFrameData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		return new ReportRequestHandler(request, response) {

			@Override
			void execute() throws Exception {

				status = ReportsHandler.getInnerFrameData(reqJSONObject, responseBuilder, requestHandler);
			}
		}.getResult();
	}

	public String getViewTabData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		return new ReportRequestHandler(request, response) {

			@Override
			void execute() throws Exception {

				status = ReportsHandler.getViewTabData(reqJSONObject, responseBuilder, requestHandler);
			}
		}.getResult();
	}
	
	public String getTopLeastData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		return new ReportRequestHandler(request, response) {

			@Override
			void execute() throws Exception {

				status = ReportsHandler.getTopLeastData(reqJSONObject, responseBuilder, requestHandler);
			}
		}.getResult();
	}
	
	public String getTopData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		return new ReportRequestHandler(request, response) {

			@Override
			void execute() throws Exception {

				status = ReportsHandler.getTopData(reqJSONObject, responseBuilder, requestHandler);
			}
		}.getResult();
	}
	
	public String getLeastData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		return new ReportRequestHandler(request, response) {

			@Override
			void execute() throws Exception {

				status = ReportsHandler.getLeastData(reqJSONObject, responseBuilder, requestHandler);
			}
		}.getResult();
	}
	
	public String getFilterFields(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		return new ReportRequestHandler(request, response) {

			@Override
			void execute() throws Exception {

				status = ReportsHandler.getFilterFields(reqJSONObject, responseBuilder, requestHandler);
			}
		}.getResult();
	}
	
	/**
	 * Behaves exactly like pinToDashboard; both names reach the same ReportsHandler call.
	 */
	public String getPinToDashboardDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		return pinToDashboard(request, response);
	}
	
	public String pinToDashboard(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		return new ReportRequestHandler(request, response) {

			@Override
			void execute() throws Exception {

				status = ReportsHandler.pinToDashboard(reqJSONObject, responseBuilder, requestHandler);
			}
		}.getResult();
	}
	
	public String getFields(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		return new ReportRequestHandler(request, response) {

			@Override
			void execute() throws Exception {

				// Unlike most endpoints, this call receives only the request and the builder, not
				// the client handler.
				status = ReportsHandler.getFields(reqJSONObject, responseBuilder);
			}
		}.getResult();
	}
	
	public String saveFields(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		return new ReportRequestHandler(request, response) {

			@Override
			void execute() throws Exception {

				status = ReportsHandler.saveFields(reqJSONObject, responseBuilder);
			}
		}.getResult();
	}
	
	public String getAllCategories(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		return new ReportRequestHandler(request, response) {

			@Override
			void execute() throws Exception {

				// No request JSON is passed here, yet getResult still requires the request
				// parameter to be present and parseable before execute runs.
				status = ReportsHandler.getAllCategories(responseBuilder,requestHandler.getUserID());
			}
		}.getResult();
	}
	
	public String getReportListforCategory(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		return new ReportRequestHandler(request, response) {

			@Override
			void execute() throws Exception {

				status = ReportsHandler.getReportListforCategory(reqJSONObject,responseBuilder);
			}
		}.getResult();
	}
	
	public String addRemoveFields(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		return new ReportRequestHandler(request, response) {

			@Override
			void execute() throws Exception {

				status = ReportsHandler.addRemoveFields(reqJSONObject, responseBuilder, requestHandler);
			}
		}.getResult();
	}
	
	public String getCriteriaFields(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		return new ReportRequestHandler(request, response) {

			@Override
			void execute() throws Exception {

				status = ReportsHandler.getCriteriaFields(reqJSONObject, responseBuilder, requestHandler);
			}
		}.getResult();
	}
	
	public String getReportDetailsForUITable(HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		return new ReportRequestHandler(request, response) {

			@Override
			void execute() throws Exception {

				status = ReportsHandler.getReportDetailsForUITable(reqJSONObject, requestHandler, responseBuilder);
			}
		}.getResult();
	}
	
	/**
	 * Base for every endpoint; as an inner class, each instance is tied to the singleton.
	 * Subclasses set status inside execute.
	 */
	abstract class ReportRequestHandler {
		
		ClientRequestHandler requestHandler;
		ResponseBuilder responseBuilder;
		/**
		 * Stays 65535 if execute returns without assigning it. Every execute in this class assigns
		 * it, so the default matters only for new subclasses.
		 */
		int status  = 65535;
		JSONObject reqJSONObject;
		
		ReportRequestHandler(HttpServletRequest req, HttpServletResponse res) {
			
			requestHandler = new ClientRequestHandler(req, res);
			responseBuilder = new ResponseBuilder();
			// The whole request arrives as a JSON string in the "request" parameter.
			String request = requestHandler.getRequestParameter("request"); // No I18N
			// A missing parameter leaves reqJSONObject null, which getResult answers with 7427. An
			// unparseable one throws JSONException from this constructor, outside getResult's
			// handlers, so it reaches the endpoint's caller.
			if(request != null) {
				reqJSONObject = new JSONObject(request);
			}
		}
		
		abstract void execute() throws Exception;
		
		public String getResult() throws IOException {
			
			if(reqJSONObject != null) {
				
				try {
					
					// Runs before execute so the ReportsHandler method sees the adjusted request.
					// If it throws, execute is skipped and the exception is mapped like any other.
					ReportsUtil.modifyReportsRequest(reqJSONObject, requestHandler);
					execute();
					// Converts the numeric status returned by the handler into the status object
					// sent back.
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(status));
				}catch(BaseStatusCode e) {
					
					// A handler that throws a BaseStatusCode has it sent as-is, without logging.
					responseBuilder.setStatus(e);
				}catch(JSONException e) {
					
					LOGGER.log(Level.INFO, e.getMessage(), e);
					// JSON errors during processing, such as a missing required key, map to 7427,
					// the same code as an absent request.
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
				}catch(Exception e) {

					LOGGER.log(Level.INFO, e.getMessage(), e);
					// Any other failure maps to 7429.
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
				}
			}
			else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
			}
			
			// After any of the branches above, the response is written with its status message
			// resolved for the client's locale.
			requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
			// Callers receive null; the output has already gone to the servlet response.
			return null;
		}
	}
}
