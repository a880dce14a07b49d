/*
 * Routes configuration requests for custom applications to the addition, edit, read and delete
 * utilities by configName, one of application, endpoints, actions or events. Ids such as
 * application_id, endpoint_id, action_id and event_id come from requestSpecific, and new or
 * changed values come from requestData. Additions and edits give the utilities a fresh DataObject
 * from the persistence layer, and addConfiguration then stores it itself. In each method, any
 * exception raised inside the try block that is not an ADSException is logged at SEVERE with the
 * configName and rethrown as an ADSException, while ADSExceptions propagate unchanged.
 */
package com.calvodex.wsmfw.apf.acf.configuration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAPIConfigurationHandler {

    private static final Logger LOGGER = Logger.getLogger(APFAPIConfigurationHandler.class.getName());

    /**
     * Adds one configuration and returns what was added. For application, actions and events that
     * is the utility's JSON result; for endpoints it is the stored endpoint read back from the
     * database. The rows are built into appDo and written by persistence.add after the utility
     * returns.
     */
    public static JSONObject addConfiguration(JSONObject requestData, String configName, JSONObject requestSpecific) throws Exception {
        final Persistence persistence = CommonUtil.getPersistence();
        final DataObject appDo = persistence.constructDataObject();
        try {
            // Every configName except application needs application_id; a missing key makes
            // getLong throw a JSONException, which the catch turns into INTERNAL_ERROR.
            if (!configName.equals("application")) {
                final Long appId = requestSpecific.getLong("application_id");
                APFAPIRequestValidator.isValidCustomAppId(appId);
            }

            JSONObject addedConfiguration = new JSONObject();
            switch (configName) {
                case "application":
                    addedConfiguration = APFAPIConfigurationAdditionUtil.handleAppAddition(appDo, requestData);
                    break;
                case "endpoints":
                    final JSONObject addedEndpoint = APFAPIConfigurationAdditionUtil.addEndpoint(requestData, requestSpecific.getLong("application_id"), appDo);
                    // The endpoint is stored here, before the read-back below, so the query can
                    // find the new rows; this case returns early and never reaches the second
                    // persistence.add.
                    persistence.add(appDo);
                    final Iterator<String> catalogNameIterator = addedEndpoint.keys();
                    // Only the first key yielded by keys() is used. Its value is read as a long
                    // and passed in the slot that getConfiguration fills with endpoint_id, and
                    // element 0 of the resulting array is returned.
                    final Long capabilityId = addedEndpoint.getLong(catalogNameIterator.next());
                    return APFAPIGetConfigurationUtil.getApplicationEndpoints(APFAPIConfigurationDOHandler.getEndpointsDo(null, capabilityId)).getJSONObject(0);
                case "actions":
                    addedConfiguration = APFAPIConfigurationAdditionUtil.createEntityAction(requestData, null, requestSpecific.getString("entity_name"), requestSpecific.getLong("application_id"), new JSONObject(), appDo);
                    break;
                case "events":
                    addedConfiguration = APFAPIConfigurationAdditionUtil.createEvent(requestData, requestSpecific.getLong("application_id"), appDo);
                    break;
                default:
                    // This plain Exception is caught below and, not being an ADSException, reaches
                    // the caller as INTERNAL_ERROR, the same as a database failure.
                    throw new Exception("invalid configName");
            }
            persistence.add(appDo);
            return addedConfiguration;
        } catch (final Exception ex) {
            if (!(ex instanceof ADSException)) {
                LOGGER.log(Level.SEVERE, "exception occurred during configuration addition. Configuration name : " + configName, ex);
                throw new ADSException(ADSInternalError.INTERNAL_ERROR);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Applies requestData to an existing configuration and returns the utility's result. Endpoints
     * need application_id and endpoint_id, while actions and events need only action_id or
     * event_id. A configName matching no case returns the empty object created at the start.
     * Wrapped errors carry the text Internal server error instead of the INTERNAL_ERROR constant.
     */
    public static JSONObject editConfiguration(JSONObject requestData, String configName, JSONObject requestSpecific) throws Exception {
        JSONObject editedConfiguration = new JSONObject();
        final Persistence persistence = CommonUtil.getPersistence();
        final DataObject appDo = persistence.constructDataObject();
        try {
            switch (configName) {
                case "application":
                    editedConfiguration = APFAPIEditConfigurationUtil.editApplicationData(requestData, requestSpecific.getLong("application_id"), appDo);
                    break;
                case "endpoints":
                    editedConfiguration = APFAPIEditConfigurationUtil.editEndpointData(requestData, requestSpecific.getLong("application_id"), requestSpecific.getLong("endpoint_id"), appDo);
                    break;
                case "actions":
                    editedConfiguration = APFAPIEditConfigurationUtil.editActionData(requestSpecific.getLong("action_id"), requestData, appDo);
                    break;
                case "events":
                    editedConfiguration = APFAPIEditConfigurationUtil.editEvents(requestSpecific.getLong("event_id"), requestData, appDo);
                    break;
            }
            return editedConfiguration;
        } catch (final Exception ex) {
            if (!(ex instanceof ADSException)) {
                LOGGER.log(Level.SEVERE, "exception occurred during configuration edition. Configuration name : " + configName, ex);
                throw new ADSException("Internal server error");
            } else {
                throw ex;
            }
        }
    }

    /**
     * Returns every configuration of one kind: all custom applications, or the endpoints, events,
     * or one entity's actions for an application_id. Endpoints and events pass null where
     * getConfiguration passes a single-item id.
     */
    public static JSONArray getBulkConfiguration(String configName, JSONObject requestSpecific) throws Exception {
        try {
            if (!configName.equals("application")) {
                final Long appId = requestSpecific.getLong("application_id");
                APFAPIRequestValidator.isValidCustomAppId(appId);
            }

            switch (configName) {
                case "application":
                    return APFAPIGetConfigurationUtil.getBulkCustomAppAPIData();
                case "endpoints":
                    return APFAPIGetConfigurationUtil.getApplicationEndpoints(APFAPIConfigurationDOHandler.getEndpointsDo(requestSpecific.getLong("application_id"), null));
                case "actions":
                    return APFAPIGetConfigurationUtil.getBulkActionData(requestSpecific.getLong("application_id"), requestSpecific.getString("entity_name"));
                case "events":
                    return APFAPIGetConfigurationUtil.getEventData(requestSpecific.getLong("application_id"), null);
                default:
                    // This exception is already an ADSException, so the catch rethrows it without
                    // a second, SEVERE log entry.
                    LOGGER.log(Level.INFO, "Invalid config name received from service {0}", configName);
                    throw new ADSException(ADSInternalError.INTERNAL_ERROR);
            }
        } catch (final Exception ex) {
            if (!(ex instanceof ADSException)) {
                LOGGER.log(Level.SEVERE, "exception occurred getting configuration. Configuration name : " + configName, ex);
                throw new ADSException(ADSInternalError.INTERNAL_ERROR);
            } else {
                throw ex;
            }
        }
    }

    /**
     * Returns one configuration chosen by its id, and validates application_id even for configName
     * application. The endpoint, action and event lookups yield an array and return element 0. An
     * empty array makes getJSONObject(0) throw a JSONException, which is reported as
     * INTERNAL_ERROR, and an unknown configName returns an empty object.
     */
    public static JSONObject getConfiguration(String configName, JSONObject requestSpecific) throws Exception {
        JSONObject responseData = new JSONObject();
        try {
            final Long appId = requestSpecific.getLong("application_id");
            APFAPIRequestValidator.isValidCustomAppId(appId);

            switch (configName) {
                case "application":
                    responseData = APFAPIGetConfigurationUtil.getApplicationData(requestSpecific.getLong("application_id"));
                    break;
                case "endpoints":
                    responseData = APFAPIGetConfigurationUtil.getApplicationEndpoints(APFAPIConfigurationDOHandler.getEndpointsDo(null, requestSpecific.getLong("endpoint_id"))).getJSONObject(0);
                    break;
                case "actions":
                    responseData = APFAPIGetConfigurationUtil.getActionData(APFAPIConfigurationDOHandler.getEntityActionDo(requestSpecific.getLong("action_id"), null, null), null, requestSpecific.getLong("action_id")).getJSONObject(0);
                    break;
                case "events":
                    responseData = APFAPIGetConfigurationUtil.getEventData(null, requestSpecific.getLong("event_id")).getJSONObject(0);
                    break;
            }
        } catch (final Exception ex) {
            if (!(ex instanceof ADSException)) {
                LOGGER.log(Level.SEVERE, "exception occurred getting configuration. Configuration name : " + configName, ex);
                throw new ADSException(ADSInternalError.INTERNAL_ERROR);
            } else {
                throw ex;
            }
        }
        return responseData;
    }

    /**
     * Deletes one configuration and returns an empty object on success. The application_id check
     * runs before the try block, so an exception from it reaches the caller unwrapped and
     * unlogged.
     */
    public static JSONObject deleteConfiguration(String configName, JSONObject requestSpecific) throws Exception {
        JSONObject responseData = new JSONObject();
        final Long appId = requestSpecific.getLong("application_id");
        APFAPIRequestValidator.isValidCustomAppId(appId);
        try {
            switch (configName) {
                case "application":
                    APFAPIDeleteConfigurationUtil.deleteApplication(requestSpecific.getLong("application_id"));
                    break;
                case "endpoints":
                    // The endpoint row is removed by endpoint_id only if it belongs to
                    // application_id. The same holds for events below.
                    final Criteria endpointCriteria = new Criteria(Column.getColumn("APFAPIURLs", "URL_ID"), Long.valueOf(requestSpecific.getLong("endpoint_id")), 0)
                            .and(new Criteria(Column.getColumn("APFAPIURLs", "APP_ID"), appId, 0));
                    DBUtil.deleteRow("APFAPIURLs", endpointCriteria);
                    break;
                case "actions":
                    // An unknown action_id raises ADSException INVALID_ATTRIBUTE_VALUE, which is
                    // rethrown unchanged.
                    APFAPIDeleteConfigurationUtil.deleteEntityActions(requestSpecific.getLong("action_id"));
                    break;
                case "events":
                    final Criteria eventCriteria = new Criteria(Column.getColumn("APFEvents", "EVENT_ID"), Long.valueOf(requestSpecific.getLong("event_id")), 0)
                            .and(new Criteria(Column.getColumn("APFEvents", "APP_ID"), appId, 0));
                    DBUtil.deleteRow("APFEvents", eventCriteria);
                    break;
            }
        } catch (final Exception ex) {
            if (!(ex instanceof ADSException)) {
                LOGGER.log(Level.SEVERE, "exception occurred during configuration deletion. Configuration name : " + configName, ex);
                throw new ADSException(ADSInternalError.INTERNAL_ERROR);
            } else {
                throw ex;
            }
        }
        return responseData;
    }
}
