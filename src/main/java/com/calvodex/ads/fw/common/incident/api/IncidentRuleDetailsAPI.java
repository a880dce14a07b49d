/*
 * Serves the incident-rule endpoints: it fetches the option lists for a new rule, loads one rule
 * for editing, saves a rule, switches rules on or off, and deletes rules. Each handler wraps the
 * servlet pair in a ClientRequestHandler and, where it needs input, parses a JSON document from
 * the "request" parameter. It then checks rule access through the util adapter and delegates to
 * IncidentRuleDataProvider or IncidentRuleUpdater. Results are recorded as a BaseStatusCode on a
 * ResponseBuilder: thrown codes pass straight through and DataAccessException becomes 7429. The
 * builder's output, resolved for the caller's locale, is written directly to the servlet response,
 * so the String-returning handlers all return null.
 */
package com.calvodex.ads.fw.common.incident.api;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.data.provider.IncidentBasicDataProvider;
import com.calvodex.ads.fw.common.incident.data.provider.IncidentRuleDataProvider;
import com.calvodex.ads.fw.common.incident.data.updater.IncidentRuleUpdater;
import com.calvodex.ads.fw.common.incident.util.IncidentDBUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Class Name	: IncidentRuleDetailsAPI
 * Description	: Incident rule APIs handling
 * </p>
 */
public class IncidentRuleDetailsAPI {
	
	/**
	 * Single shared instance returned by getInstance; the private constructor prevents others
	 * being made. The class has no mutable fields, so one object serves all requests.
	 */
	private static final IncidentRuleDetailsAPI INCIDENT_RULE_DETAILS_API = new IncidentRuleDetailsAPI();
	private static final Logger LOGGER = Logger.getLogger(IncidentRuleDetailsAPI.class.getName());
	public static IncidentRuleDetailsAPI getInstance() {
		return INCIDENT_RULE_DETAILS_API;
	}
	private IncidentRuleDetailsAPI() {
		
	}

	/**
	 * Returns required datas for creating new rule
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String getCreateIncidentRuleDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Sets the JSON content type before anything is written; status and body are only gathered
		// on responseBuilder and written once at the end.
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);

		ResponseBuilder responseBuilder = new ResponseBuilder();
		JSONObject responseJson = null;
		try {

			// Any failure while looking up the bundle for the caller's locale is rethrown as
			// status 1003. The outer catch then handles it like any other thrown code, and the
			// lookups that need the bundle never run.
			ADSResourceBundle resourceBundle = null;

			try {
				resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
			} catch (Exception e) {
				throw BaseStatusCode.getBaseStatusCode(1003);
			}
			// OPERATORS, FIELDS, ASSIGNEE and SEVERITY are filled in turn. A DataAccessException
			// from any of these calls skips setResponse, so no partial object is sent.
			responseJson = new JSONObject();
			responseJson.put("OPERATORS", IncidentRuleDataProvider.getCriteriaFieldComparisonOptions(resourceBundle));
			responseJson.put("FIELDS", IncidentRuleDataProvider.getIncidentRuleCriteriaFieldDetails(requestHandler.getUserID(), resourceBundle));
			responseJson.put("ASSIGNEE", IncidentAdapterFactory.getIncidentDetailsAdapter().getUsersList(requestHandler.getUserID(), false));
			responseJson.put("SEVERITY", IncidentBasicDataProvider.getSeverityOrStatusTableData(IncidentDBUtil.getSeverityDO(null), "ADSIncidentSeverity", resourceBundle));
			responseBuilder.setResponse(responseJson);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting new incident rule data : ", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		} catch (BaseStatusCode baseStatusCode) {
			responseBuilder.setStatus(baseStatusCode);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	
	/**
	 * Returns assigned incident rule details by its id.
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String editIncidentRuleDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);

		ResponseBuilder responseBuilder = new ResponseBuilder();
		String requestString = requestHandler.getRequestParameter("request");
		// Parsed before the try, so a missing or malformed "request" value throws from the
		// JSONObject constructor and none of the catches below turns it into a status.
		JSONObject requestJSON = new JSONObject(requestString);
		JSONObject responseJson = null;
		try {
			// optLong falls back to -1 when INCIDENT_RULE_ID is absent or not numeric, and the
			// check rejects that along with zero or negatives. For example, {} gives -1 and status
			// 7427, and {"INCIDENT_RULE_ID":0} also gives 7427.
			Long incidentRuleId = requestJSON.optLong("INCIDENT_RULE_ID", -1L);
			if(incidentRuleId <= 0) {
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			// Access is checked before the bundle or rule data is loaded, so a refused caller gets
			// 7426 without any of those lookups.
			if (! IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedToCreateOrEditRule(requestHandler.getUserID(), incidentRuleId)) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			
			ADSResourceBundle resourceBundle = null;

			try {
				resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
			} catch (Exception e) {
				throw BaseStatusCode.getBaseStatusCode(1003);
			}
			// The rule is nested under INCIDENT_RULE_DATA, the same key createOrUpdateIncidentRule
			// reads back on save.
			responseJson = new JSONObject().put("INCIDENT_RULE_DATA", IncidentRuleDataProvider.getIncidentRuleDetails(requestHandler.getUserID(), incidentRuleId, resourceBundle));
			responseBuilder.setResponse(responseJson);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting new incident rule data : ", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		} catch (BaseStatusCode baseStatusCode) {
			responseBuilder.setStatus(baseStatusCode);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	
	/**
	 * Create or Updates incident rule details of new or existing rule
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String createOrUpdateIncidentRule(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);

		ResponseBuilder responseBuilder = new ResponseBuilder();
		String requestString = requestHandler.getRequestParameter("request");
		JSONObject requestJSON = new JSONObject(requestString);
		JSONObject responseJson = null;
		try {
			// optJSONObject yields null both when INCIDENT_RULE_DATA is missing and when it is not
			// an object; either case ends in 7427.
			JSONObject incidentRuleJson = requestJSON.optJSONObject("INCIDENT_RULE_DATA");
			if(incidentRuleJson == null) {
				throw BaseStatusCode.getBaseStatusCode(7427);	
			}
			
			// Unlike editIncidentRuleDetails there is no positivity check here. A missing ID
			// reaches both the access check and the updater as -1, so handling of a non-positive
			// ID is left to those calls.
			Long incidentRuleId = incidentRuleJson.optLong("INCIDENT_RULE_ID", -1L);
			
			if (! IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedToCreateOrEditRule(requestHandler.getUserID(), incidentRuleId)) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			
			// Whatever JSON the updater returns becomes the response body unchanged.
			responseJson = IncidentRuleUpdater.createOrUpdateIncidentRuleDetails(requestHandler.getUserID(), incidentRuleId, incidentRuleJson);
			responseBuilder.setResponse(responseJson);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));	
			
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting new incident rule data : ", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		} catch (BaseStatusCode baseStatusCode) {
			responseBuilder.setStatus(baseStatusCode);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

	
	/**
	 * Both toggles delegate with a fixed flag and discard the String result;
	 * enableOrDisableIncidentRule has already written the response.
	 */
	public void enableIncidentRule(HttpServletRequest request, HttpServletResponse response) throws IOException {
		enableOrDisableIncidentRule(request, response, Boolean.TRUE);
	}

	public void disableIncidentRule(HttpServletRequest request, HttpServletResponse response) throws IOException {
		enableOrDisableIncidentRule(request, response, Boolean.FALSE);
	}
	
	/**
	 * Sets the enable status for the incident rules
	 * @param request
	 * @param response
	 * @param enableStatus
	 * @return
	 * @throws IOException
	 */
	public String enableOrDisableIncidentRule(HttpServletRequest request, HttpServletResponse response, Boolean enableStatus) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);

		ResponseBuilder responseBuilder = new ResponseBuilder();
		String requestString = requestHandler.getRequestParameter("request");
		JSONObject requestJSON = new JSONObject(requestString);
		try {
			// optJSONArray returns null when INCIDENT_RULE_ID is missing or is not an array. A
			// single bare number is therefore refused with 7427, the same as an empty array.
			JSONArray incidentRuleIdsJSONArray = requestJSON.optJSONArray("INCIDENT_RULE_ID");
			
			if((incidentRuleIdsJSONArray == null) || (incidentRuleIdsJSONArray.length() <= 0)) {
				throw BaseStatusCode.getBaseStatusCode(7427);	
			}
			
			Long[] incidentRuleIds = JSONUtil.toLongArray(incidentRuleIdsJSONArray);
			
			// The array overload of the access check is used, so the whole batch is refused with
			// 7426 when it returns false.
			if (! IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedToCreateOrEditRule(requestHandler.getUserID(), incidentRuleIds)) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			
			// A false return from the updater is not an exception; it maps to 7432 and no response
			// body is set.
			if(IncidentRuleUpdater.enableOrDisableIncidentRules(requestHandler.getUserID(), incidentRuleIds, enableStatus)) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));	
			}			
			else {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));	
			}
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while enable or disable incident rule data : ", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		} catch (BaseStatusCode baseStatusCode) {
			responseBuilder.setStatus(baseStatusCode);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}
	
	/**
	 * Delete the given incident rule id's
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String deleteIncidentRule(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);

		ResponseBuilder responseBuilder = new ResponseBuilder();
		String requestString = requestHandler.getRequestParameter("request");
		JSONObject requestJSON = new JSONObject(requestString);
		JSONObject responseJson = null;

		try {
			// getJSONArray throws JSONException when INCIDENT_RULE_ID is missing or is not an
			// array. That type is not caught here, so the method exits before any response is
			// written. An empty array is not rejected and goes on to the checks below.
			JSONArray incidentRuleIdsArray = requestJSON.getJSONArray("INCIDENT_RULE_ID");
			Long[] incidentRuleIds = JSONUtil.toLongArray(incidentRuleIdsArray);
			
			// Deletion has its own access check, separate from the create-or-edit check used by
			// the other handlers.
			if (! IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedToDeleteRules(requestHandler.getUserID(), incidentRuleIds)) {
				throw BaseStatusCode.getBaseStatusCode(7426);
			}
			
			// The JSON returned by deleteIncidentRules becomes the response body.
			responseJson = IncidentRuleUpdater.deleteIncidentRules(requestHandler.getUserID(), incidentRuleIds);
			responseBuilder.setResponse(responseJson);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting new incident rule data : ", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		} catch (BaseStatusCode baseStatusCode) {
			responseBuilder.setStatus(baseStatusCode);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

}
