/*
 * Handles incident requests from the web client. Each public method wraps the servlet request and
 * response in a ClientRequestHandler, sets a JSON content type and usually parses the "request"
 * parameter as JSON. It then checks the feature and permissions through IncidentAdapterFactory or
 * the data classes, and calls IncidentBasicDataProvider, IncidentBasicDataUpdater or
 * IncidentTabDataUpdater. Each outcome becomes a BaseStatusCode on a ResponseBuilder, whose
 * message is resolved for the caller's locale and written as the body. Every method returns null,
 * so the body is the only result.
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
     * This single shared instance is handed out by getInstance. The class has no mutable fields,
     * so concurrent requests carry no per-call state through it.
     */
    private static final IncidentDetailsAPI INCIDENT_DETAILS_API = new IncidentDetailsAPI();
    private static final Logger LOGGER = Logger.getLogger(IncidentDetailsAPI.class.getName());

    public static IncidentDetailsAPI getInstance(){
        return INCIDENT_DETAILS_API;
    }
    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private IncidentDetailsAPI(){
    }

    /**
     * Builds the option lists for the incident form: assignees (including an unassigned choice),
     * severities and statuses, each localized with the caller's resource bundle. It reads no
     * request parameter.
     */
    public String getIncidentDropDownDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject responseJson = new JSONObject();
        try {
            ADSResourceBundle resourceBundle = null;
            // If the bundle fails to load, the error becomes status 1003, which the BaseStatusCode
            // catch below records as the response status.
            try{
                resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
            }catch (Exception e){
                throw BaseStatusCode.getBaseStatusCode(1003);
            }
            if(IncidentAdapterFactory.getIncidentUtilAdapter().isIncidentFeatureAllowed(requestHandler.getUserID())) {
                responseJson.put("ASSIGNEE", IncidentBasicDataProvider.getUsersWithUnassignedOption(requestHandler.getUserID(), resourceBundle));
                responseJson.put("SEVERITY", IncidentBasicDataProvider.getSeverityOrStatusTableData(IncidentDBUtil.getSeverityDO(null), "ADSIncidentSeverity", resourceBundle));
                responseJson.put("STATUS", IncidentBasicDataProvider.getSeverityOrStatusTableData(IncidentDBUtil.getStatusDO(null), "ADSIncidentStatus", resourceBundle));
                responseBuilder.setResponse(responseJson);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }
        }
        catch(DataAccessException e){
            LOGGER.log(Level.INFO, "Exception while getting new incident data : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
        }
        catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        }
        catch(Exception e){
            LOGGER.log(Level.INFO, "Exception while getting new incident data : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Returns one page of incidents for the user, filtered by SEARCH_VALUE and starting at
     * START_FROM. A flag tells the client whether more rows exist.
     */
    public String getIncidentList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        String requestString = requestHandler.getRequestParameter("request");
        // This parse runs before the try. A request string that is not valid JSON makes the
        // constructor throw out of the method before any response is written.
        JSONObject requestJSON = new JSONObject(requestString);
        try{
            Integer startValue = requestJSON.getInt("START_FROM");
            // Asks for one row more than the page size, so the extra row shows whether another
            // page exists; with LIMIT 10, up to 11 rows are fetched.
            Integer limit = requestJSON.getInt("LIMIT") + 1;
            String searchValue = requestJSON.getString("SEARCH_VALUE");
            if(IncidentAdapterFactory.getIncidentUtilAdapter().isIncidentFeatureAllowed(requestHandler.getUserID())) {
                JSONArray incidentJSONArray = IncidentBasicDataProvider.getIncidentList(requestHandler.getUserID(), startValue, limit, searchValue);
                if (incidentJSONArray != null && incidentJSONArray.length() > 0) {
                    JSONObject responseJson = new JSONObject();
                    // With LIMIT 10, getting back exactly 11 rows sets SHOW_MORE_DETAILS to true;
                    // getting 7 rows sets it to false.
                    boolean showMoreDetailsLink = (incidentJSONArray.length() == limit);
                    responseJson.put("SHOW_MORE_DETAILS", showMoreDetailsLink);
                    // Drops the extra row at index limit - 1 (index 10 when LIMIT is 10), so the
                    // client sees at most LIMIT rows. When fewer rows came back, that index is
                    // past the end and org.json's remove leaves the array unchanged.
                    incidentJSONArray.remove(limit - 1);
                    responseJson.put("INCIDENT_LIST", incidentJSONArray);
                    responseBuilder.setResponse(responseJson);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                } else {
                    // A null or empty result is reported as status 7430 rather than as an empty
                    // list.
                    throw BaseStatusCode.getBaseStatusCode(7430);
                }
            }
        }
        catch (BaseStatusCode e){
            responseBuilder.setStatus(e);
        }
        catch(Exception e){
            // A missing START_FROM, LIMIT or SEARCH_VALUE key raises JSONException inside the try
            // and ends up here as 7427.
            LOGGER.log(Level.INFO, "Exception while creating incident : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Creates an incident from INCIDENT_DATA once both the feature check and the create permission
     * pass. If the new incident got an id and tab data was sent, it then saves that tab data
     * against the incident.
     */
    public String saveNewIncident(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestJSON = new JSONObject(requestString);
        try{
            if(IncidentAdapterFactory.getIncidentUtilAdapter().isIncidentFeatureAllowed(requestHandler.getUserID())) {
                if (IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedToCreateIncident(requestHandler.getUserID())) {
                    JSONObject createJSON = requestJSON.getJSONObject("INCIDENT_DATA");
                    // The details adapter works out from the raw create data whether notes are
                    // present, and the answer is passed to createIncident.
                    boolean isNotesAvailable = IncidentAdapterFactory.getIncidentDetailsAdapter().isNotesAvailable(createJSON);
                    JSONObject responseJSON = IncidentBasicDataUpdater.createIncident(requestHandler.getUserID(), createJSON, isNotesAvailable, requestHandler.getLocale(), false);
                    // Tab data is saved only after the basic incident exists, because the update
                    // takes the INCIDENT_ID and CREATED_TIME that createIncident returns. If
                    // creation returns no id, tab data is skipped and the creation result is sent
                    // as is.
                    if (responseJSON.has("INCIDENT_ID") && createJSON.has("INCIDENT_TAB_DATA")) {
                        Long incidentId = responseJSON.getLong("INCIDENT_ID");
                        // Rebuilding the object from toString gives a separate JSONObject, whether
                        // INCIDENT_TAB_DATA holds a nested object or a JSON string.
                        JSONObject createTabJSON = new JSONObject(createJSON.get("INCIDENT_TAB_DATA").toString());
                        // The tab update's result replaces the creation result, so the client
                        // receives whatever updateIncidentDetails returns.
                        responseJSON = IncidentTabDataUpdater.updateIncidentDetails(incidentId, requestHandler.getUserID(), responseJSON.getLong("CREATED_TIME"), createTabJSON, requestHandler.getTimeZone(), requestHandler.getLocale());
                    }
                    responseBuilder.setResponse(responseJSON);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                } else {
                    // A user without create permission gets 7426, the same code the view, edit and
                    // delete handlers set for a denied permission.
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                }
            }
        }catch (BaseStatusCode e){
            responseBuilder.setStatus(e);
        }catch(Exception e){
            LOGGER.log(Level.INFO, "Exception while creating incident : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Returns the details of one incident. It first checks that INCIDENT_ID is present (7427 if
     * not) and that the user may view the incident (7426 if not). The whole request JSON is passed
     * to the provider along with the locale and time zone.
     */
    public String getIncidentBasicDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestJSON = new JSONObject(requestString);
        if (requestJSON != null && requestJSON.has("INCIDENT_ID")) {
            Long incidentId = requestJSON.getLong("INCIDENT_ID");
            // The view-permission check runs outside the try, so only exceptions from the feature
            // check and the detail lookup are turned into status codes.
            if (IncidentBasicDataProvider.isAccessGrantedForViewIncident(requestHandler.getUserID(), incidentId)) {
                try {
                    if(IncidentAdapterFactory.getIncidentUtilAdapter().isIncidentFeatureAllowed(requestHandler.getUserID())) {
                        JSONObject responseObject = IncidentBasicDataProvider.getIncidentDetails(incidentId, requestHandler.getUserID(), requestJSON, requestHandler.getLocale(), requestHandler.getTimeZone());
                        responseBuilder.setResponse(responseObject);
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                    }
                }
                catch (DataAccessException e){
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
                }
                catch (BaseStatusCode bsc){
                    responseBuilder.setStatus(bsc);
                }
                catch (Exception e) {
                    LOGGER.log(Level.INFO, "Exception while getting incident basic details : ", e);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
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
     * Applies edits from the request JSON to one incident. The guards run in the same order as in
     * getIncidentBasicDetails, but the permission checked is the edit permission from
     * IncidentBasicDataUpdater.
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
                    if(IncidentAdapterFactory.getIncidentUtilAdapter().isIncidentFeatureAllowed(requestHandler.getUserID())) {
                        JSONObject responseObject = IncidentBasicDataUpdater.updateIncidentDetails(incidentId, requestHandler.getUserID(), requestJSON, requestHandler.getLocale());
                        responseBuilder.setResponse(responseObject);
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                    }
                } catch (DataAccessException e){
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
                }
                catch (BaseStatusCode baseStatusCode) {
                    responseBuilder.setStatus(baseStatusCode);
                }
                catch(Exception e){
                    LOGGER.log(Level.INFO, "Exception while updating incident basic details : ", e);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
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
     * Deletes one or more incidents. Unlike the other handlers, INCIDENT_ID here must be a JSON
     * array, which JSONUtil converts to a Long[].
     */
    public String deleteIncident(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();

        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestJSON = new JSONObject(requestString);

        if (requestJSON != null && requestJSON.has("INCIDENT_ID")) {
            Long[] incidentIds = JSONUtil.toLongArray(requestJSON.getJSONArray("INCIDENT_ID"));
            // Permission is checked once for the whole batch; a denial sets 7426 and nothing is
            // deleted.
            if (IncidentBasicDataUpdater.isAccessGrantedToDeleteIncidents(requestHandler.getUserID(), incidentIds)) {
                try{
                    // Tab data is deleted first. If that throws a BaseStatusCode, the incident
                    // rows are not touched. If deleteIncident then returns false, the status is
                    // 7433.
                    IncidentTabDataUpdater.deleteIncidents(incidentIds);
                    if (IncidentBasicDataUpdater.deleteIncident(incidentIds)) {
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                    } else {
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7433));
                    }
                }catch (BaseStatusCode e) {
                    responseBuilder.setStatus(e);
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
