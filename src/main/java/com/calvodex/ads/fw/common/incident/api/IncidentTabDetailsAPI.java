/*
 * Serves the incident tab endpoints: static UI details, one incident's tab data, updates to that
 * data, tab data for an incident not yet saved, tickets linked to an incident, and raising a new
 * ticket. Most handlers read INCIDENT_ID from the JSON "request" parameter and gate on a view or
 * edit access check. They then delegate to IncidentTabDataProvider, IncidentTabDataUpdater or
 * IncidentTicketHandler. Failures are recorded as BaseStatusCode values on a ResponseBuilder: a
 * missing INCIDENT_ID gives 7427 and refused access gives 7426. The result is written directly to
 * the servlet response, so each handler returns null.
 */
package com.calvodex.ads.fw.common.incident.api;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.incident.IncidentManagementStatus;
import com.calvodex.ads.fw.common.incident.IncidentTicketHandler;
import com.calvodex.ads.fw.common.incident.TicketingToolsHandlerUtils;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.data.provider.IncidentBasicDataProvider;
import com.calvodex.ads.fw.common.incident.data.provider.IncidentTabDataProvider;
import com.calvodex.ads.fw.common.incident.data.updater.IncidentBasicDataUpdater;
import com.calvodex.ads.fw.common.incident.data.updater.IncidentTabDataUpdater;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * <p>
 * Class Name	: IncidentTabDetailsAPI
 * Description	: Incident Tab details APIs handling
 * </p>
 */
public class IncidentTabDetailsAPI {

	/**
	 * Shared instance returned by getInstance; the class has no mutable fields, so one object
	 * serves all requests.
	 */
	private static final IncidentTabDetailsAPI INCIDENT_TAB_DETAILS_API = new IncidentTabDetailsAPI();
	private static final Logger LOGGER = Logger.getLogger(IncidentTabDetailsAPI.class.getName());

	public static IncidentTabDetailsAPI getInstance() {
		return INCIDENT_TAB_DETAILS_API;
	}

	private IncidentTabDetailsAPI() {

	}

	/**
	 * Returns the incident tab UI details
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String getIncidentTabUIDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);

		ResponseBuilder responseBuilder = new ResponseBuilder();
		try {
			// No request parameter is read and no access check is made; the result depends only on
			// the caller's locale.
			JSONObject responseObject = IncidentTabDataProvider.getIncidentTabUIDetails(requestHandler.getLocale());
			responseBuilder.setResponse(responseObject);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "DataAccess exception while getting incident data : ", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
		} catch (BaseStatusCode bsc) {
			responseBuilder.setStatus(bsc);
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

		return null;
	}

	/**
	 * Gives incident details for a particular incident id
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String getIncidentTabData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);

		ResponseBuilder responseBuilder = new ResponseBuilder();
		String requestString = requestHandler.getRequestParameter("request");
		// Parsed outside any try, so a missing or malformed "request" parameter throws from the
		// constructor instead of producing a status.
		JSONObject requestJSON = new JSONObject(requestString);

		// has() only proves the key exists. getLong below still throws JSONException for a
		// non-numeric value, and because it sits outside the try, that exception is not mapped to
		// a status.
		if ((requestJSON != null) && requestJSON.has("INCIDENT_ID")) {
			Long incidentId = requestJSON.getLong("INCIDENT_ID");
			// The view check runs before the try, so refused access writes 7426 without calling
			// the provider.
			if (!IncidentBasicDataProvider.isAccessGrantedForViewIncident(requestHandler.getUserID(), incidentId)) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			} else {
				try {
					// The whole request JSON, not just the ID, is passed to the provider along
					// with the user, locale and time zone.
					JSONObject responseObject = IncidentTabDataProvider.getIncidentTabDetails(incidentId, requestHandler.getUserID(), requestJSON, requestHandler.getLocale(), requestHandler.getTimeZone());
					responseBuilder.setResponse(responseObject);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
				} catch (DataAccessException e) {
					LOGGER.log(Level.SEVERE, "DataAccess exception while getting incident data : ", e);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
				} catch (BaseStatusCode bsc) {
					responseBuilder.setStatus(bsc);
				}
			}
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

		return null;
	}

	/**
	 * Updates incident details
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String updateIncidentTabData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);

		ResponseBuilder responseBuilder = new ResponseBuilder();
		String requestString = requestHandler.getRequestParameter("request");
		JSONObject requestJSON = new JSONObject(requestString);

		if ((requestJSON != null) && requestJSON.has("INCIDENT_ID")) {
			Long incidentId = requestJSON.getLong("INCIDENT_ID");
			// Editing uses the edit check from IncidentBasicDataUpdater, not the view check used
			// by the read handlers.
			if (!IncidentBasicDataUpdater.isAccessGrantedForEditIncident(requestHandler.getUserID(), incidentId)) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			} else {
				try {
					// When this check returns false, neither a body nor a status is set, so the
					// response carries whatever status ResponseBuilder starts with.
					if (IncidentAdapterFactory.getIncidentUtilAdapter().isIncidentFeatureAllowed(requestHandler.getUserID())) {
						// The third argument is passed as null and the request JSON is passed
						// whole; the updater's returned object becomes the body.
						JSONObject responseObject = IncidentTabDataUpdater.updateIncidentDetails(incidentId, requestHandler.getUserID(), null, requestJSON, requestHandler.getTimeZone(), requestHandler.getLocale());
						// The notes flag is only ever set to true, and only after the update
						// returns. A request without notes leaves the stored flag unchanged.
						boolean isNotesAvailable = IncidentAdapterFactory.getIncidentDetailsAdapter().isNotesAvailable(requestJSON);
						if (isNotesAvailable) {
							IncidentBasicDataUpdater.setIsNotesAvailable(incidentId, isNotesAvailable);
						}
						responseBuilder.setResponse(responseObject);
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					}
				} catch (BaseStatusCode baseStatusCode) {
					responseBuilder.setStatus(baseStatusCode);
				} catch (DataAccessException e) {
					LOGGER.log(Level.SEVERE, "Exception while updating incident tab data : ", e);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Exception while updating incident tab data : ", e);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
				}
			}
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

		return null;
	}

	/**
	 * Returns incident tab details for an incident that is not saved yet
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String getUnsavedIncidentTabData(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);

		ResponseBuilder responseBuilder = new ResponseBuilder();
		String requestString = requestHandler.getRequestParameter("request");
		JSONObject requestJSON = new JSONObject(requestString);
		try {
			// No INCIDENT_ID or access check applies here; the provider receives the user ID and
			// the raw request JSON. A DataAccessException maps to 7432 here, whereas
			// getIncidentTabData uses 7429.
			JSONObject responseObject = IncidentTabDataProvider.getUnsavedIncidentTabDetails(requestHandler.getUserID(), requestJSON, requestHandler.getTimeZone(), requestHandler.getLocale());
			responseBuilder.setResponse(responseObject);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
		} catch (BaseStatusCode baseStatusCode) {
			responseBuilder.setStatus(baseStatusCode);
		} catch (DataAccessException e) {
			LOGGER.log(Level.SEVERE, "Exception while getting unsaved incident tab data : ", e);
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

		return null;
	}

	/**
	 * Get the created incident linked ticket list 
	 * @param request
	 * @param response
	 * @return
	 * @throws IOException
	 */
	public String getCreatedTicketDetailsForIncident(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);

		ResponseBuilder responseBuilder = new ResponseBuilder();
		String requestString = requestHandler.getRequestParameter("request");
		JSONObject requestJSON = new JSONObject(requestString);

		if (requestJSON.has("INCIDENT_ID")) {
			Long incidentId = requestJSON.getLong("INCIDENT_ID");
			if (!IncidentBasicDataProvider.isAccessGrantedForViewIncident(requestHandler.getUserID(), incidentId)) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			} else {
				try {
					// When no ticketing tool is configured, the result is 7427 (the same code as a
					// missing INCIDENT_ID) and the provider is not called.
					if (TicketingToolsHandlerUtils.isTicketingToolConfigured()) {
						JSONObject responseObject = IncidentTabDataProvider.getCreatedTicketDetailsForIncident(requestHandler.getUserID(), incidentId, requestHandler.getTimeZone(), requestHandler.getLocale());
						responseBuilder.setResponse(responseObject);
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					} else {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
					}
				} 
				catch (BaseStatusCode baseStatusCode) {
					responseBuilder.setStatus(baseStatusCode);
				} 
				catch (Exception e) {
					// Any other failure is logged at INFO, not SEVERE as in the other read
					// handlers, and reported as 65535.
					LOGGER.log(Level.INFO, "Exception while getting configured ticket details : ", e);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
				}
			}
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

		return null;
	}


	/**
	 * Raises a ticket for an incident after only a view-access check; no edit check is made. The
	 * request JSON is enriched with the caller's details and handed whole to
	 * IncidentTicketHandler.
	 */
	public String raiseNewTicket(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
		requestHandler.setContentType(ResponseType.APPLICATIONJSON);

		ResponseBuilder responseBuilder = new ResponseBuilder();
		String requestString = requestHandler.getRequestParameter("request");
		JSONObject requestJSON = new JSONObject(requestString);
		if (requestJSON.has("INCIDENT_ID")) {
			Long incidentId = requestJSON.getLong("INCIDENT_ID");
			if (!IncidentBasicDataProvider.isAccessGrantedForViewIncident(requestHandler.getUserID(), incidentId)) {
				responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
			} else {
				// put overwrites any client-sent user_id, timezone or locale. The locale here
				// comes from the servlet request's getLocale, while the response message below
				// uses requestHandler.getLocale().
				requestJSON.put("user_id", requestHandler.getUserID());
				requestJSON.put("timezone", requestHandler.getTimeZone());
				requestJSON.put("locale", request.getLocale());
				try {
					JSONObject responseObject = IncidentTicketHandler.raiseNewTicket(requestJSON);
					responseBuilder.setResponse(responseObject);
					// opt returns an Object and == compares references, so success requires STATUS
					// to hold that same constant object. A missing STATUS or any other value gives
					// 7431, while the handler's JSON is still sent as the body.
					if (responseObject.opt("STATUS") == IncidentManagementStatus.IncidentManagementServerStatus.STATUS_SUCCESS) {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
					} else {
						responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
					}
				} catch (BaseStatusCode baseStatusCode) {
					responseBuilder.setStatus(baseStatusCode);
				} catch (DataAccessException e) {
					// Data access failures and all other failures are both logged at INFO and
					// reported as 7432.
					LOGGER.log(Level.INFO, "DataAccessException while raising new ticket : ", e);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Exception while raising new ticket : ", e);
					responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
				}
			}
		} else {
			responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
		}
		requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
		return null;
	}

}
