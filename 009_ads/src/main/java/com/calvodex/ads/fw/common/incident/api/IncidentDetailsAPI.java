/*
 * Serves the incident HTTP endpoints: form drop-down options, a paged list, and creating, reading,
 * updating and deleting incidents. Each handler wraps the servlet pair in a ClientRequestHandler
 * and sets a JSON content type. It then records on a ResponseBuilder either a response with status
 * 0 or only a numeric BaseStatusCode. Finally it writes the body, resolved to the caller's locale.
 * All handlers except the drop-down one parse the "request" parameter as JSON. Every handler
 * writes its own response and returns null, and the single instance holds no state.
 */
package com.calvodex.ads.fw.common.incident.api;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.incident.adapter.IncidentAdapterFactory;
import com.calvodex.ads.fw.common.incident.data.provider.IncidentBasicDataProvider;
import com.calvodex.ads.fw.common.incident.data.updater.IncidentBasicDataUpdater;
import com.calvodex.ads.fw.common.incident.data.updater.IncidentTabDataUpdater;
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

public class IncidentDetailsAPI {

    /**
     * Eagerly created single instance. The private constructor keeps it the only one.
     */
    private static final IncidentDetailsAPI INCIDENT_DETAILS_API = new IncidentDetailsAPI();

    public static IncidentDetailsAPI getInstance() {
        return INCIDENT_DETAILS_API;
    }

    private static final Logger LOGGER = Logger.getLogger(IncidentDetailsAPI.class.getName());

    private IncidentDetailsAPI() {

    }

    /**
     * Returns option lists for the incident form under ASSIGNEE, SEVERITY and STATUS, localized
     * with the caller's bundle. It reads no request parameter and checks no permission.
     */
    public String getIncidentDropDownDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        JSONObject responseJson = new JSONObject();

        try {
            ADSResourceBundle resourceBundle = null;
            // Any failure while loading the bundle becomes status 1003, which the outer catch
            // reports like any other BaseStatusCode.
            try {
                resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
            } catch (Exception e) {
                throw BaseStatusCode.getBaseStatusCode(1003);
            }

            responseJson.put("ASSIGNEE", IncidentBasicDataProvider.getUsersWithUnassignedOption(requestHandler.getUserID(), resourceBundle));
            responseJson.put("SEVERITY", IncidentBasicDataProvider.getSeverityOrStatusTableData(IncidentDBUtil.getSeverityDO(null), "ADSIncidentSeverity",resourceBundle ));
            responseJson.put("STATUS", IncidentBasicDataProvider.getSeverityOrStatusTableData(IncidentDBUtil.getStatusDO(null), "ADSIncidentStatus", resourceBundle));

            responseBuilder.setResponse(responseJson);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        } catch (DataAccessException e) {
            LOGGER.log(Level.INFO, "Exception while getting new incident data : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        }

        // The write sits after the try so that success and both handled failures produce a body.
        // The status message is resolved in the caller's locale first.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        return null;
    }

    /**
     * Returns one page of incidents for the caller, with a flag telling the client whether more
     * rows exist beyond this page.
     */
    public String getIncidentList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        String requestString = requestHandler.getRequestParameter("request");
        // Parsing happens before the try, so a request parameter that is not a JSON object throws
        // out of the method instead of yielding a status code.
        JSONObject requestJSON = new JSONObject(requestString);
        try {
            // A missing START_FROM, LIMIT or SEARCH_VALUE throws JSONException, which the generic
            // catch reports as 7427.
            Integer startValue = requestJSON.getInt("START_FROM");
            // One row more than requested is fetched so a further page can be detected: LIMIT 10
            // asks for 11 rows.
            Integer limit = requestJSON.getInt("LIMIT") + 1;
            String searchValue = requestJSON.getString("SEARCH_VALUE");

            JSONArray incidentJSONArray = IncidentBasicDataProvider.getIncidentList(requestHandler.getUserID(), startValue, limit, searchValue);

            // No rows is reported as status 7430 rather than as an empty list.
            if (incidentJSONArray == null || incidentJSONArray.length() <= 0) {
                // For empty list
                throw BaseStatusCode.getBaseStatusCode(7430);
            }

            JSONObject responseJson = new JSONObject();

            // With LIMIT 10, getting 11 rows sets SHOW_MORE_DETAILS to true, and getting 10 or
            // fewer sets it to false.
            boolean showMoreDetailsLink = (incidentJSONArray.length() == limit);
            responseJson.put("SHOW_MORE_DETAILS", showMoreDetailsLink);
            // Drops the extra probe row, at index 10 in that example. When fewer rows came back,
            // the index is out of range and org.json's remove just returns null, leaving the list
            // unchanged.
            incidentJSONArray.remove(limit-1);
            responseJson.put("INCIDENT_LIST", incidentJSONArray);

            responseBuilder.setResponse(responseJson);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while creating incident : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        return null;
    }

    /**
     * Creates an incident from INCIDENT_DATA. When that object carries INCIDENT_TAB_DATA, it also
     * saves the tab details against the new id in the same request.
     */
    public String saveNewIncident(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestJSON = new JSONObject(requestString);
        try {
            // The util adapter comes from IncidentAdapterFactory and is null if its lookup failed.
            // The resulting exception is caught below and reported as 7427.
            if(IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedToCreateIncident(requestHandler.getUserID())) {

                JSONObject createJSON = requestJSON.getJSONObject("INCIDENT_DATA");
                // The details adapter decides whether the create payload holds notes, and the flag
                // is passed on to createIncident.
                boolean isNotesAvailable = IncidentAdapterFactory.getIncidentDetailsAdapter().isNotesAvailable(createJSON);
                JSONObject responseJSON = IncidentBasicDataUpdater.createIncident(requestHandler.getUserID(), createJSON, isNotesAvailable, requestHandler.getLocale(), false);
                // Tab data is saved only when creation returned an INCIDENT_ID. The tab updater's
                // result then replaces the create response sent to the client.
                if (responseJSON.has("INCIDENT_ID") && createJSON.has("INCIDENT_TAB_DATA")) {
                    Long incidentId = responseJSON.getLong("INCIDENT_ID");
                    // Round-tripping through toString yields a separate JSONObject and accepts
                    // INCIDENT_TAB_DATA given either as a nested object or as a JSON string.
                    JSONObject createTabJSON = new JSONObject(createJSON.get("INCIDENT_TAB_DATA").toString());

                    // The tab update reuses CREATED_TIME from the create response. If that key is
                    // absent, getLong throws and the request reports 7427.
                    responseJSON = IncidentTabDataUpdater.updateIncidentDetails(incidentId, requestHandler.getUserID(), responseJSON.getLong("CREATED_TIME"), createTabJSON, requestHandler.getTimeZone(), requestHandler.getLocale());
                }
                responseBuilder.setResponse(responseJSON);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            } else {
                // 7426 is the permission-denied status used by every handler that checks access.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while creating incident : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        return null;
    }

    /**
     * Returns the full details of one incident after confirming the caller may view it. A request
     * without INCIDENT_ID gets 7427.
     */
    public String getIncidentBasicDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestJSON = new JSONObject(requestString);
        if (requestJSON != null && requestJSON.has("INCIDENT_ID")) {
            Long incidentId = requestJSON.getLong("INCIDENT_ID");
            // The view check runs outside the try. The try below maps only a DataAccessException
            // from the detail read, to 7429.
            if (IncidentBasicDataProvider.isAccessGrantedForViewIncident(requestHandler.getUserID(), incidentId)) {
                try {
                    JSONObject responseObject = IncidentBasicDataProvider.getIncidentDetails(incidentId, requestHandler.getUserID(), requestJSON, requestHandler.getLocale(), requestHandler.getTimeZone());

                    responseBuilder.setResponse(responseObject);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                } catch (DataAccessException e) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
                }
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        return null;
    }

    /**
     * Updates one incident's basic fields from the same request object after an edit-permission
     * check. A DataAccessException maps to 7429, and a thrown BaseStatusCode is returned as is.
     */
    public String updateIncidentBasicDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestJSON = new JSONObject(requestString);
        if (requestJSON != null && requestJSON.has("INCIDENT_ID")) {
            Long incidentId = requestJSON.getLong("INCIDENT_ID");
            if (IncidentBasicDataUpdater.isAccessGrantedForEditIncident(requestHandler.getUserID(), incidentId)) {
                try {
                    JSONObject responseObject = IncidentBasicDataUpdater.updateIncidentDetails(incidentId, requestHandler.getUserID(), requestJSON, requestHandler.getLocale());

                    responseBuilder.setResponse(responseObject);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                } catch (DataAccessException e) {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
                } catch (BaseStatusCode baseStatusCode) {
                    responseBuilder.setStatus(baseStatusCode);
                }
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        return null;
    }

    /**
     * Deletes several incidents at once. Unlike the other handlers, INCIDENT_ID here must be a
     * JSON array of ids.
     */
    public String deleteIncident(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestJSON = new JSONObject(requestString);
        if (requestJSON != null && requestJSON.has("INCIDENT_ID")) {
            Long incidentIds[] = JSONUtil.toLongArray(requestJSON.getJSONArray("INCIDENT_ID"));

            if (IncidentBasicDataUpdater.isAccessGrantedToDeleteIncidents(requestHandler.getUserID(), incidentIds)) {
                try {
                    // Tab data is removed before the incident rows. If that step throws
                    // BaseStatusCode, the row deletion is skipped and that status is returned.
                    IncidentTabDataUpdater.deleteIncidents(incidentIds);

                    // A false result from the row deletion is reported as 7433.
                    if(IncidentBasicDataUpdater.deleteIncident(incidentIds)) {
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                    } else {
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7433));
                    }
                } catch (BaseStatusCode baseStatusCode) {
                    responseBuilder.setStatus(baseStatusCode);
                }
            } else {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());

        return null;
    }



}
