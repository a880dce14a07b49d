/*
 * Serves incident operations over HTTP: dropdown options, a paged incident list, and creating,
 * reading, updating and deleting incidents. Each public method follows the same path. It wraps the
 * servlet pair in a ClientRequestHandler set to JSON and reads the JSON "request" parameter where
 * one is used. It then checks feature and access rights through the adapter factory and the data
 * provider and updater classes, and fills a ResponseBuilder with a payload and a BaseStatusCode.
 * Finally it writes the locale-resolved response itself and returns null. Exceptions that reach a
 * catch block become status codes rather than being rethrown.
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

/**
 * Stateless singleton: no instance fields hold request data, and each call builds its own handler
 * and builder, so the one shared instance serves every request.
 */
public class IncidentDetailsAPI {

    private static final IncidentDetailsAPI INCIDENT_DETAILS_API = new IncidentDetailsAPI();

    private static final Logger LOGGER = Logger.getLogger(IncidentDetailsAPI.class.getName());

    /**
     * Returns the instance created eagerly when the class loads; the private constructor prevents
     * any other instance.
     */
    public static IncidentDetailsAPI getInstance() {
        return INCIDENT_DETAILS_API;
    }

    private IncidentDetailsAPI() {
    }

    /**
     * Builds the ASSIGNEE, SEVERITY and STATUS option lists, with labels taken from the caller's
     * locale bundle; the request body is not read.
     */
    public String getIncidentDropDownDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        JSONObject responseJson = new JSONObject();
        try {
            ADSResourceBundle resourceBundle = null;
            // A failure to load the locale bundle is rethrown as status 1003 and lands in the
            // BaseStatusCode catch below, so no option list is built without labels.
            try{
                resourceBundle = I18N.getInstance().getBundle(requestHandler.getLocale());
            }catch(Exception e){
                throw BaseStatusCode.getBaseStatusCode(1003);
            }
            // When the feature is not allowed for this user, neither payload nor status is set,
            // and the builder is written out unchanged.
            if(IncidentAdapterFactory.getIncidentUtilAdapter().isIncidentFeatureAllowed(requestHandler.getUserID())){
                responseJson.put("ASSIGNEE", IncidentBasicDataProvider.getUsersWithUnassignedOption(requestHandler.getUserID(),resourceBundle));
                // Severity and status share one provider method; only the table data passed in and
                // the bundle key prefix differ, and null is passed as the argument to both DB
                // getters.
                responseJson.put("SEVERITY", IncidentBasicDataProvider.getSeverityOrStatusTableData(IncidentDBUtil.getSeverityDO(null), "ADSIncidentSeverity", resourceBundle));
                responseJson.put("STATUS", IncidentBasicDataProvider.getSeverityOrStatusTableData(IncidentDBUtil.getStatusDO(null),"ADSIncidentStatus", resourceBundle));
                responseBuilder.setResponse(responseJson);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }
        } catch(DataAccessException e){
            LOGGER.log(Level.SEVERE, "Exception while getting new incident data : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while getting new incident data : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Returns one page of incidents matching SEARCH_VALUE, starting at START_FROM, plus a flag
     * telling the client whether more rows exist.
     */
    public String getIncidentList(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        String requestString = requestHandler.getRequestParameter("request");
        // Parsing happens before the try, so a malformed or missing request parameter escapes as
        // an exception instead of being turned into a status.
        JSONObject requestJSON = new JSONObject(requestString);
        try {
            Integer startValue = requestJSON.getInt("START_FROM");
            // One extra row is fetched to detect whether more incidents exist
            Integer limit = Math.min(requestJSON.getInt("LIMIT") + 1, 100);
            String searchValue = requestJSON.getString("SEARCH_VALUE");
            if (IncidentAdapterFactory.getIncidentUtilAdapter().isIncidentFeatureAllowed(requestHandler.getUserID())) {
                JSONArray incidentJSONArray = IncidentBasicDataProvider.getIncidentList(requestHandler.getUserID(),startValue,limit,searchValue);
                // An empty or null result is reported as status 7430 rather than as an empty list.
                if (incidentJSONArray == null || incidentJSONArray.length() <= 0) {
                    throw BaseStatusCode.getBaseStatusCode(7430);
                }

                JSONObject responseJson = new JSONObject();
                // The flag is true only when the provider filled the whole padded limit, e.g. 21
                // rows for LIMIT 20.
                boolean showMoreDetailsLink = incidentJSONArray.length() == limit.intValue() ? true: false;
                responseJson.put("SHOW_MORE_DETAILS", showMoreDetailsLink);
                // Drops the extra probe row at index limit-1, e.g. index 20 for LIMIT 20. When
                // fewer rows came back, that index is past the end and org.json's remove leaves
                // the array as is.
                incidentJSONArray.remove(limit.intValue()-1);
                responseJson.put("INCIDENT_LIST", incidentJSONArray);
                responseBuilder.setResponse(responseJson);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while creating incident : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Creates an incident from INCIDENT_DATA. If tab data is supplied, it is stored against the
     * new incident in a second step.
     */
    public String saveNewIncident(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestJSON = new JSONObject(requestString);
        try {
            // Two gates apply in turn. When the feature is off, nothing is set. When the feature
            // is on but create rights are missing, the result is 7426.
            if (IncidentAdapterFactory.getIncidentUtilAdapter().isIncidentFeatureAllowed(requestHandler.getUserID())) {
                if (IncidentAdapterFactory.getIncidentUtilAdapter().isAccessGrantedToCreateIncident(requestHandler.getUserID())) {
                    JSONObject createJSON = requestJSON.getJSONObject("INCIDENT_DATA");
                    // Whether notes are present is decided by the adapter from the create payload,
                    // and the result is handed to the creator.
                    boolean isNotesAvailable = IncidentAdapterFactory.getIncidentDetailsAdapter().isNotesAvailable(createJSON);
                    JSONObject responseJSON = IncidentBasicDataUpdater.createIncident(requestHandler.getUserID(),createJSON,isNotesAvailable,requestHandler.getLocale(), false);
                    // The tab step runs only when creation returned an INCIDENT_ID and the request
                    // carried INCIDENT_TAB_DATA; otherwise the creation result is returned as is.
                    if (responseJSON.has("INCIDENT_ID") && createJSON.has("INCIDENT_TAB_DATA")) {
                        Long incidentId = responseJSON.getLong("INCIDENT_ID");
                        // Builds a fresh JSONObject by serialising and reparsing the tab data, so
                        // the updater works on a separate object from the request's.
                        JSONObject createTabJSON = new JSONObject(createJSON.get("INCIDENT_TAB_DATA").toString());
                        // The tab updater's result replaces the creation result, and it is passed
                        // the creation's CREATED_TIME plus the caller's time zone and locale.
                        responseJSON = IncidentTabDataUpdater.updateIncidentDetails(incidentId,requestHandler.getUserID(),responseJSON.getLong("CREATED_TIME"),createTabJSON,requestHandler.getTimeZone(),requestHandler.getLocale());
                        // INCIDENT_ID is put back into the replaced result, and as a string this
                        // time, so the client still learns which incident was created.
                        responseJSON.put("INCIDENT_ID", incidentId.toString());
                    }
                    responseBuilder.setResponse(responseJSON);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                } else {
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
                }
            }
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while creating incident : ", e);
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Returns the details of one incident after confirming the caller may view it.
     */
    public String getIncidentBasicDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestJSON = new JSONObject(requestString);
        // A request without INCIDENT_ID gets status 7427 and no lookup is made.
        if (requestJSON != null && requestJSON.has("INCIDENT_ID")) {
            Long incidentId = requestJSON.getLong("INCIDENT_ID");
            // The view-access check runs outside the try, so an exception it raises is not
            // converted into a status here; a denied check gives 7426.
            if (IncidentBasicDataProvider.isAccessGrantedForViewIncident(requestHandler.getUserID(),incidentId)) {
                try {
                    if (IncidentAdapterFactory.getIncidentUtilAdapter().isIncidentFeatureAllowed(requestHandler.getUserID())) {
                        // The whole request JSON is passed along with the id, so other fields in
                        // it reach the provider too.
                        JSONObject responseObject = IncidentBasicDataProvider.getIncidentDetails(incidentId,requestHandler.getUserID(),requestJSON, requestHandler.getLocale(), requestHandler.getTimeZone());
                        responseBuilder.setResponse(responseObject);
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                    }
                }catch(DataAccessException e){
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
                }catch (BaseStatusCode bsc) {
                    responseBuilder.setStatus(bsc);
                }catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while getting incident basic details : ", e);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                }
            }else{
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Applies edits to one incident after confirming edit rights; it mirrors the read method's
     * checks and error mapping.
     */
    public String updateIncidentBasicDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestJSON = new JSONObject(requestString);
        if (requestJSON != null && requestJSON.has("INCIDENT_ID")) {
            Long incidentId = requestJSON.getLong("INCIDENT_ID");
            // The edit-access check sits outside the try, so its own exceptions propagate; a false
            // result gives 7426.
            if (IncidentBasicDataUpdater.isAccessGrantedForEditIncident(requestHandler.getUserID(),incidentId)) {
                try{
                    if (IncidentAdapterFactory.getIncidentUtilAdapter().isIncidentFeatureAllowed(requestHandler.getUserID())) {
                        // The full request JSON, including INCIDENT_ID, is handed to the updater,
                        // which decides which fields to change.
                        JSONObject responseObject = IncidentBasicDataUpdater.updateIncidentDetails(incidentId,requestHandler.getUserID(),requestJSON, requestHandler.getLocale());
                        responseBuilder.setResponse(responseObject);
                        responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
                    }
                }catch(DataAccessException e){
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
                }catch (BaseStatusCode baseStatusCode) {
                    responseBuilder.setStatus(baseStatusCode);
                }catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception while updating incident basic details : ", e);
                    responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                }
            }else{
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7426));
            }
        } else {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Deletes one or more incidents, given as an INCIDENT_ID array, after checking delete rights
     * for the whole set at once.
     */
    public String deleteIncident(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        String requestString = requestHandler.getRequestParameter("request");
        JSONObject requestJSON = new JSONObject(requestString);
        if (requestJSON != null && requestJSON.has("INCIDENT_ID")) {
            // INCIDENT_ID must be a JSON array here; a single number would make getJSONArray
            // throw, and that exception is not caught in this method.
            Long[] incidentIds = JSONUtil.toLongArray(requestJSON.getJSONArray("INCIDENT_ID"));
            // Access is granted or refused for all the ids together, so a caller cannot delete
            // part of a set; refusal gives 7426.
            if (IncidentBasicDataUpdater.isAccessGrantedToDeleteIncidents(requestHandler.getUserID(),incidentIds)) {
                try {
                    // Tab data is removed before the incident rows. If the basic delete then
                    // returns false, status 7433 is reported, but the tab deletion has already
                    // run.
                    IncidentTabDataUpdater.deleteIncidents(incidentIds);
                    if (IncidentBasicDataUpdater.deleteIncident(incidentIds)) {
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
