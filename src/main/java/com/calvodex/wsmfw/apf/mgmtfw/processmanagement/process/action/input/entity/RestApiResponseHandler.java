/*
 * Turns the per-object outcome of a management-framework action into stored task results. For a
 * response collection, handleResult marks every object as failed. For a REST entity response, it
 * reads the paged results left in the cache store, merges them per request id into a map of
 * status, message and optional application object id, and deletes the cache entries it read. That
 * map gets error entries for skipped objects, is written row by row to MgmtFwActionUsersMap, and
 * its success count is stored on the MgmtFwActionExecution row. The static helpers supply the
 * application name, its unique identifier attribute, and localized or application-specific
 * messages along that path.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.applications.attributes.enums.AttributeType;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.util.APFConstants;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwEnums;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwResponseConstants;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwProcessAction;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.MgmtFwResultDataHandler;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response.MgmtFwObjectResponse;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.result.response.MgmtFwObjectResponseCollection;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the framework's result callback with Object data, so handleResult has to test the
 * runtime type of the data itself before casting it.
 */
public class RestApiResponseHandler implements MgmtFwResultDataHandler<Object> {

    private static final Logger LOGGER = Logger.getLogger(RestApiResponseHandler.class.getName());
    /**
     * Stored as the STATUS text for FAILURE results, while SUCCESS, ERROR and PARTIAL_SUCCESS use
     * the response status enum names.
     */
    private static final String FAILED = "FAILED";
    /**
     * Key names of the per-object map built in handleResult and read in
     * updateTaskEntitiesResponse. The value under RESPONSE_MESSAGE must be a StringBuilder,
     * because updateTaskEntitiesResponse casts it back to one when writing the row.
     */
    private static final String RESPONSE_STATUS = "RESPONSE_STATUS";
    private static final String RESPONSE_MESSAGE = "RESPONSE_MESSAGE";

    @Override
    public void handleResult(Long actionExecId, Object responseData, MgmtFwProcessAction action) {
        // Any exception ends the whole handling and is only logged, so objects not yet written
        // keep whatever task state they had before.
        try{
            // Maps each object id to its map of status, message and, for creation tasks, the
            // application's own object id.
            HashMap<Long,HashMap<String,Object>> responseStatus = new HashMap<>();
            if (responseData instanceof MgmtFwObjectResponseCollection){
                MgmtFwObjectResponseCollection responseCollection = (MgmtFwObjectResponseCollection) responseData;
                // The cast assumes getResponses returns a HashSet. Each response's message is a
                // resource-bundle key that is translated here.
                HashSet<MgmtFwObjectResponse> responseSet = (HashSet) responseCollection.getResponses();
                for (MgmtFwObjectResponse objectResponse : responseSet){
                    HashMap<String,Object> resp = new HashMap<>();
                    resp.put(RESPONSE_STATUS, APFConstants.AppUserResponseStatus.FAILURE);
                    resp.put(RESPONSE_MESSAGE,new StringBuilder(I18N.getInstance().getBundle().getString(objectResponse.getMessage())));
                    // The object id is parsed from its string form, so it must be decimal text. A
                    // duplicate id overwrites the earlier entry.
                    responseStatus.put(Long.parseLong(objectResponse.getObjectId().toString()),resp);
                }
                // In this branch only the task rows are updated; no processed count or action
                // success flag is written.
                updateTaskEntitiesResponse(actionExecId,responseStatus);
            }
            else{
                HashMap<Long,HashMap<String,Object>> response = new HashMap<>();
                if(actionExecId != null){
                    String managementId = MgmtFwUtil.getTaskDetails(actionExecId).optString("MANAGEMENT_ID");
                    String appName = getAppNameByActionExecId(actionExecId,managementId);
                    // The unique identifier attribute is looked up only for bulk app-user creation
                    // and orchestrated user creation, where the created account's application id
                    // is later written in place of USER_ID. For every other task it stays null and
                    // no APP_OBJECT_ID is collected.
                    String uniqueAttrName = managementId.equalsIgnoreCase(MgmtFwEnums.ManagementId.BULK_APP_USERS_CREATION.name()) || managementId.equalsIgnoreCase(MgmtFwEnums.ManagementId.ORCH_USER_CREATION.name()) ? getPrimaryAttributeName(appName, ApplicationConstants.APFEntityType.USER.getEntityTypeName()) : null;

                    RestApiEntityResponse responseEntity = (RestApiEntityResponse)responseData;
                    // The response text is a cache key whose value is a JSON array of action
                    // reference names. Each name addresses a bucket named apf-ds- plus that name,
                    // which lists the cache keys of that action's result pages.
                    JSONArray resultObjectArray = new JSONArray(APFCacheStorageUtil.get(responseEntity.getResponse().toString()));

                    for (int i = 0; i < resultObjectArray.length(); i++) {
                        String actionRefName = resultObjectArray.get(i).toString();
                        String bucketName = "apf-ds-"+actionRefName;
                        List<Object> keys = APFCacheStorageUtil.getList(bucketName);

                        for(Object key : keys)
                        {
                            // Each page is a JSON object with REQUEST_ID and IS_SUCCESS and, on
                            // failure, EXCEPTION or RESULT and CODE, which getAppCustomMessage
                            // reads.
                            JSONObject actionObjectsPerPage = new JSONObject(APFCacheStorageUtil.get(key.toString()));
                            Long objectId = Long.parseLong(actionObjectsPerPage.opt("REQUEST_ID").toString());

                            if(objectId != null){
                                // getBoolean throws when IS_SUCCESS is missing, which stops the
                                // whole handling through the outer catch.
                                Boolean isSuccess = actionObjectsPerPage.getBoolean("IS_SUCCESS");
                                Long respStatus = isSuccess ? APFConstants.AppUserResponseStatus.SUCCESS : APFConstants.AppUserResponseStatus.FAILURE;
                                StringBuilder respMessage = null;
                                if(!isSuccess){
                                    // A page with an EXCEPTION entry gets the generic internal
                                    // server error text. Otherwise the application-specific
                                    // reading of RESULT and CODE is used, with the app name
                                    // upper-cased to match the case labels there.
                                    respMessage = new StringBuilder(actionObjectsPerPage.has("EXCEPTION")?
                                            new StringBuilder(I18N.getInstance().getBundle().getString("apf.error.internal_server_error")):
                                            getAppCustomMessage(actionExecId, appName.toUpperCase(), actionObjectsPerPage,managementId));
                                }
                                else{
                                    // Success text depends only on the task's management id, not
                                    // on the page content.
                                    respMessage = new StringBuilder(getStaticResponse(actionExecId,isSuccess));
                                }
                                // A request id already seen in an earlier page or action is
                                // merged. The status becomes PARTIAL_SUCCESS once outcomes differ,
                                // and a new non-empty message that differs from the stored one,
                                // ignoring case, is appended after a dash. For example, stored
                                // SUCCESS with Created plus a new FAILURE with Not found gives
                                // PARTIAL_SUCCESS and Created - Not found.
                                if(response.containsKey(objectId)){
                                    HashMap<String, Object> resp =  response.get(objectId);
                                    Long status = (Long) resp.get(RESPONSE_STATUS);
                                    // A missing stored message becomes an empty builder. An empty
                                    // stored or new message is never joined, so an empty result
                                    // text adds nothing to the stored message.
                                    StringBuilder message = resp.get(RESPONSE_MESSAGE) != null ? new StringBuilder(resp.get(RESPONSE_MESSAGE).toString()) : new StringBuilder(new String());
                                    status = checkPartialSuccess(status, respStatus, message);

                                    if (!message.toString().equalsIgnoreCase(respMessage.toString()) && !StringUtil.isNullOrEmpty(respMessage.toString()) && !StringUtil.isNullOrEmpty(message.toString())) {
                                        message.append(" - "+ respMessage);
                                    }

                                    resp.put(RESPONSE_STATUS,status);
                                    resp.put(RESPONSE_MESSAGE, message);
                                    response.put(objectId,resp);
                                } else {
                                    HashMap<String,Object> resp = new HashMap<>();
                                    resp.put(RESPONSE_STATUS,respStatus);
                                    resp.put(RESPONSE_MESSAGE,respMessage);
                                    Object appObjectId = null;

                                    // Only a RESULT that is a JSON array is read, and its last
                                    // element is taken as the created object. APP_OBJECT_ID is set
                                    // only on the first page seen for a request id, not in the
                                    // merge branch above.
                                    JSONArray resultArray = actionObjectsPerPage.has("RESULT") && actionObjectsPerPage.get("RESULT") instanceof JSONArray ? actionObjectsPerPage.getJSONArray("RESULT") : new JSONArray();
                                    if(uniqueAttrName != null && resultArray.length()>0){
                                        JSONObject result = resultArray.getJSONObject(resultArray.length()-1);
                                        appObjectId = result.has(uniqueAttrName) ? result.get(uniqueAttrName) : null;
                                    }

                                    if(appObjectId != null){
                                        resp.put("APP_OBJECT_ID",appObjectId);
                                    }
                                    response.put(objectId,resp);
                                }
                            }
                        }
                        // The bucket list and every page key it named are removed once read, so a
                        // second call for the same response finds no pages.
                        APFCacheStorageUtil.remove(bucketName);
                        APFCacheStorageUtil.removeKeys(keys.toArray(new String[0]));
                    }
                    // The top-level entry listing the action reference names is removed after all
                    // buckets are processed.
                    APFCacheStorageUtil.remove(responseEntity.getResponse().toString());
                    // Skipped objects must be added before persisting, so that they are written as
                    // ERROR and included in response.size() below.
                    updateUnprocessedTaskEntities(actionExecId,response);
                    Long count = updateTaskEntitiesResponse(actionExecId,response);
                    updateProcessObjectCount(actionExecId, count);
                    // The action counts as successful only when every entry, skipped ones
                    // included, ended in SUCCESS. For example, three objects with two SUCCESS and
                    // one PARTIAL_SUCCESS give a count of 2 against a size of 3, so the flag is
                    // false.
                    responseEntity.setIsActionSuccess(response.size() == count);
                }
            }
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while getting response :: "+e.getMessage(),e);
        }
    }

    /**
     * A PARTIAL_SUCCESS status stays as it is, and equal statuses are kept; any mix becomes
     * PARTIAL_SUCCESS. For example, FAILURE then SUCCESS gives PARTIAL_SUCCESS, while FAILURE then
     * FAILURE stays FAILURE.
     */
    public Long checkPartialSuccess(Long status, Long respStatus, StringBuilder message){
        return  status.equals(APFConstants.AppUserResponseStatus.PARTIAL_SUCCESS) ? status : status.equals(respStatus) ? status : APFConstants.AppUserResponseStatus.PARTIAL_SUCCESS;
    }

    /**
     * Writes each map entry to the MgmtFwActionUsersMap row of that object's task user in this
     * action execution, and returns how many entries had SUCCESS status. An exception stops the
     * loop, and the count reached so far is returned.
     */
    public static Long updateTaskEntitiesResponse(Long actionExecId, HashMap<Long,HashMap<String,Object>> response){
        Long count = 0L;
        try{
            Set<Long> objectIds = response.keySet();
            for(Long objectId : objectIds){
                // The task user is matched by USER_ID and joined on UNIQUE_ID to the map row that
                // carries this execution id.
                Criteria taskCrit = new Criteria(Column.getColumn("MgmtFwTaskUsers", "USER_ID"),objectId, QueryConstants.EQUAL);
                taskCrit = taskCrit.and(new Criteria(Column.getColumn("MgmtFwActionUsersMap", "ACTION_EXEC_ID"),actionExecId,QueryConstants.EQUAL));

                SelectQuery query = new SelectQueryImpl(Table.getTable("MgmtFwTaskUsers"));
                query.setCriteria(taskCrit);
                query.addJoin(new Join("MgmtFwTaskUsers", "MgmtFwActionUsersMap", new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN));
                query.addSelectColumn(Column.getColumn("MgmtFwActionUsersMap", "*"));

                DataObject taskUserDO = CommonUtil.getPersistence().get(query);
                // Only the first matching map row is updated for each object id.
                Row taskUserRow = taskUserDO.getFirstRow("MgmtFwActionUsersMap");

                HashMap<String,Object> respStructure = response.get(objectId);
                Long status = (Long) respStructure.get(RESPONSE_STATUS);
                // SUCCESS, ERROR and FAILURE are stored as SUCCESS, ERROR and FAILED; any other
                // value is stored as PARTIAL_SUCCESS.
                String statusMsg = status.equals(APFConstants.AppUserResponseStatus.SUCCESS) ? MgmtFwResponseConstants.ResponseStatus.SUCCESS.name() : status.equals(APFConstants.AppUserResponseStatus.ERROR) ? MgmtFwResponseConstants.ResponseStatus.ERROR.name() : status.equals(APFConstants.AppUserResponseStatus.FAILURE) ? FAILED : MgmtFwResponseConstants.ResponseStatus.PARTIAL_SUCCESS.name() ;
                // Only plain SUCCESS counts toward the returned total; partial results do not.
                if(status.equals(APFConstants.AppUserResponseStatus.SUCCESS))
                    count++;
                taskUserRow.set("STATUS",statusMsg);
                // The cast relies on every producer of the map storing the message as a
                // StringBuilder.
                taskUserRow.set("MESSAGE",new String((StringBuilder)respStructure.get(RESPONSE_MESSAGE)));
                if(respStructure.containsKey("APP_OBJECT_ID")){
                    // For creation tasks, the application's own id of the new account replaces
                    // USER_ID on the map row.
                    taskUserRow.set("USER_ID",respStructure.get("APP_OBJECT_ID"));
                }
                taskUserDO.updateRow(taskUserRow);
                // Each object is persisted by its own update call, so rows written before a
                // failure stay written.
                CommonUtil.getPersistence().update(taskUserDO);
            }
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while updating task entities :: "+e.getMessage(),e);
        }
        return count;
    }

    /**
     * Adds an ERROR entry with the localized skipped-entities text for each object id recorded as
     * unprocessed for this execution that has no result yet. The stored data must be a TreeSet of
     * Long ids; when nothing can be read it is null and the map is left unchanged.
     */
    public void updateUnprocessedTaskEntities(Long actionExecId, HashMap<Long, HashMap<String, Object>> response) throws Exception {
        String skippedMessage = "appfw.application.task.actions.skipped_entities";
        TreeSet<Long> skippedEntities = (TreeSet<Long>) getUnprocessedUniqueIdentifiers(actionExecId.toString());
        if ( skippedEntities!= null){
            for (Long objectId : skippedEntities){
                // An existing non-empty entry is kept as it is; a new map is stored only after it
                // is filled.
                HashMap<String,Object> resp = response.containsKey(objectId) ? response.get(objectId) : new HashMap<>();
                if(resp.isEmpty()){
                    resp.put(RESPONSE_STATUS,APFConstants.AppUserResponseStatus.ERROR);
                    resp.put(RESPONSE_MESSAGE,new StringBuilder(I18N.getInstance().getBundle().getString(skippedMessage)));
                    response.put(objectId,resp);
                }
            }
        }
    }

    /**
     * Reads the serialized objects stored under the execution id and returns the last one read, or
     * null when the stream cannot be opened or holds nothing. The loop ends when readObject
     * returns null or throws, as ObjectInputStream does at end of stream. That exception is
     * logged, and the object read before it is kept.
     */
    private Object getUnprocessedUniqueIdentifiers(String actionExecId) {
        Object data = null;
        try (InputStream inputStream = new BufferedInputStream(APFDataStorageUtil.readInputStream(actionExecId));
             ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);) {

            if (inputStream != null) {
                try {

                    Object object;
                    while ((object = objectInputStream.readObject()) != null) {
                        data = object;
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Error occurred while getting data from the input stream :: " + e.getMessage(), e);
                }
            } else {
                throw new Exception("Cannot read details from input stream");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting getting input stream:: " + e.getMessage(), e);
        }
        return data;
    }

    /**
     * Stores the number of successful objects on the execution row. Nothing is written when no row
     * matches, and failures are only logged.
     */
    public static void updateProcessObjectCount(Long actionExecId, Long count){
        try{
            Criteria actionCrit = new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"),actionExecId, QueryConstants.EQUAL);
            DataObject actionDO = CommonUtil.getPersistence().get("MgmtFwActionExecution",actionCrit);
            if(!actionDO.isEmpty()){
                Row actionRow = actionDO.getFirstRow("MgmtFwActionExecution");
                actionRow.set("PROCESSED_OBJECTS_COUNT", count);
                actionDO.updateRow(actionRow);
                CommonUtil.getPersistence().update(actionDO);
            }
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while updating count :: "+e.getMessage(),e);
        }
    }

    /**
     * Chooses the generic success or failure text from the task's management id, matched ignoring
     * case. Creation, access management and deletion have their own keys; every other id falls
     * back to the process success or failure text.
     */
    public static String getStaticResponse(Long actionExecId, Boolean isSuccess) throws Exception {
        String managementId = MgmtFwUtil.getTaskDetails(actionExecId).optString("MANAGEMENT_ID");
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        if (managementId != null){
            if(MgmtFwEnums.ManagementId.BULK_APP_USERS_CREATION.name().equalsIgnoreCase(managementId)){
                return rb.getString(isSuccess ? APFConstants.AppUserStaticResponse.CREATION_SUCCESS.getMessage() : APFConstants.AppUserStaticResponse.CREATION_FAILURE.getMessage());
            }
            else if(MgmtFwEnums.ManagementId.BULK_USERS_ACCESS_MANAGEMENT.name().equalsIgnoreCase(managementId)){
                return rb.getString(isSuccess ? APFConstants.AppUserStaticResponse.UPDATION_SUCCESS.getMessage() : APFConstants.AppUserStaticResponse.UPDATION_FAILURE.getMessage());
            }
            else if(MgmtFwEnums.ManagementId.BULK_APP_USERS_DELETION.name().equalsIgnoreCase(managementId)){
                return rb.getString(isSuccess ? APFConstants.AppUserStaticResponse.DELETION_SUCCESS.getMessage() : APFConstants.AppUserStaticResponse.DELETION_FAILURE.getMessage());
            }
        } else {
            LOGGER.log(Level.SEVERE, "Error occurred while getting management id from task :: "+managementId);
        }
        return rb.getString(isSuccess ? APFConstants.AppUserStaticResponse.PROCESS_SUCCESS.getMessage() : APFConstants.AppUserStaticResponse.PROCESS_FAILURE.getMessage());
    }

    /**
     * Resolves the application behind an action execution by joining its map rows through
     * APFAppConfig to APFApplications. With several rows the first application row is used; null
     * is returned when none match or the query fails.
     */
    public static String getAppNameByActionExecId(Long actionExecId, String managementId){
        String appName = null;
        try{
            Criteria crit = new Criteria(Column.getColumn("MgmtFwActionUsersMap", "ACTION_EXEC_ID"),actionExecId,QueryConstants.EQUAL);

            SelectQuery query = new SelectQueryImpl(Table.getTable("MgmtFwActionUsersMap"));
            query.setCriteria(crit);
            // APP_INSTANCE_ID on the map row holds the APP_CONFIG_ID of the application
            // configuration.
            query.addJoin(new Join("MgmtFwActionUsersMap", "APFAppConfig", new String[]{"APP_INSTANCE_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("APFApplications","*"));
            query.setDistinct(true);

            DataObject appDO = CommonUtil.getPersistence().get(query);
            if(appDO.containsTable("APFApplications")){
                Row appRow = appDO.getFirstRow("APFApplications");
                appName = (String) appRow.get("APP_NAME");
            }
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while getting app name :: "+e.getMessage(),e);
        }
        return appName;
    }

    /**
     * Turns a failed page into a user-facing message for one application. The default message is
     * the RESULT text, or the static failure text when RESULT is absent. Several cases fall
     * through into the next one, so the order of the cases matters.
     */
    public static String getAppCustomMessage(Long actionExecId, String appName, JSONObject response, String managementId) throws Exception {
        ADSResourceBundle rb = I18N.getInstance().getBundle();
        String message = response.opt("RESULT") != null ? response.opt("RESULT").toString() : getStaticResponse(actionExecId,false);
        // A missing CODE becomes -1, which matches no status check. The cast assumes CODE is
        // stored as an Integer.
        int code = response.opt("CODE") != null ? (int) response.opt("CODE") : -1;

        switch (appName){
            case "INSIGHTLY" :
                // Replaces field names with readable labels, so givenName is required becomes
                // First Name is required.
                if(message.contains("familyName") || message.contains("givenName") || message.contains("userName")){
                    message = message.replace("familyName","Last Name").replace("givenName","First Name").replace("userName","Email");
                }
                return message;

            case  "FRESHSERVICE" :
                // The FRESHSERVICE case maps 403 and 404 itself. For example, code 401 falls
                // through, fails the SERVICE_NOW 403 check, and returns the expired API key text
                // from the FRESHDESK case.
                switch(code) {
                    case STANDARD_ERROR_CODE.FORBIDDEN_REQUEST :
                        return rb.getString("apf.application.freshapps.api_key_expired.message");
                    case STANDARD_ERROR_CODE.NOT_FOUND :
                        return rb.getString("apf.application.common.object_not_found");
                    default: break;
                }
                // other codes continue with the Service Now and Freshdesk checks

            case  "SERVICE_NOW" :
                if(code == STANDARD_ERROR_CODE.FORBIDDEN_REQUEST && message.contains(rb.getString("apf.application.service_now.group.error.members")) ){
                    return rb.getString("apf.application.service_now.group.already.members");

                }
                // otherwise continue with the Freshdesk checks

            case "FRESHDESK" :
                // Every path of this case returns, so nothing falls into the VELPIC case below.
                if(code == STANDARD_ERROR_CODE.UNAUTHORIZED){
                    return rb.getString("apf.application.freshapps.api_key_expired.message");
                }
                else if(code == STANDARD_ERROR_CODE.NOT_FOUND){
                    return rb.getString("apf.application.common.object_not_found");
                }
                else if(code == 500){
                    return rb.getString("apf.application.freshdesk.internal_error.message");
                }
                else return message;

            case "VELPIC" :
                if(message.equalsIgnoreCase(rb.getString("apf.application.velpic.password.message"))){
                    return rb.getString("apf.application.velpic.password.custom_message");
                }
                else return message;

            case "BAMBOOHR" :
                if(code == STANDARD_ERROR_CODE.NOT_FOUND){
                    return rb.getString("apf.application.common.object_not_found");
                } else if(code == 409){
                    return rb.getString("apf.application.common.user_email_exists");
                } else return message;

            case "BONUSLY" :
                // The helper returns a bundle key or, when no rule applies, the raw message, which
                // is then itself looked up as a key.
                return rb.getString(getBonuslyErrorMessage(managementId,message));

            case "ZOHO_PEOPLE" :
                // Any @ in the message is treated as the onboarding-already-triggered condition.
                if(message.contains("@")){
                    return  rb.getString("idmpod.mgmtfw.onboarding.already.triggered");
                }
                else if(message.equals("There is no modification done in this record")){
                    return rb.getString("apf.application.common.no_modification");
                }
                else{
                    int errorCode = 0;
                    // Messages reaching this point are parsed as JSON with an errors entry, either
                    // an array whose first element supplies the code or an object with the code.
                    // Code 7049 maps to object not found, and any other code returns the message.
                    JSONObject jsonObject = new JSONObject(message);

                    if (jsonObject.get("errors") instanceof JSONArray) {
                        JSONArray errors = jsonObject.getJSONArray("errors");
                        errorCode = errors.getJSONObject(0).getInt("code");
                    } else if (jsonObject.get("errors") instanceof JSONObject) {
                        JSONObject errors = jsonObject.getJSONObject("errors");
                        errorCode = errors.getInt("code");
                    }

                    switch(errorCode){
                        case 7049 : return rb.getString("apf.application.common.object_not_found");
                        default: return message;
                    }
                }

            case "JUMP_CLOUD":
                // Checks run in this order: server errors first, then a 404 Not Found during
                // access management is read as a missing user or group, and only then the broader
                // 401 and 404 text checks.
                if(code == 500 || code == 503){
                    return rb.getString("apf.application.jumpcloud.internal_error.message");
                }
                else if(code == STANDARD_ERROR_CODE.NOT_FOUND && message.equals("Not Found") && managementId.equals("BULK_USERS_ACCESS_MANAGEMENT")){
                    return rb.getString("apf.application.common.user-group_not_found");
                }
                else if(code == STANDARD_ERROR_CODE.UNAUTHORIZED || message.contains("Unauthorized")){
                    return rb.getString("apf.application.common.invalid_api_key");
                }
                else if(code == STANDARD_ERROR_CODE.NOT_FOUND || message.contains("not found")){
                    // Any message mentioning group gets the group text; all others get the generic
                    // object-not-found text.
                    return rb.getString(message.contains("group") ? "apf.application.common.group_not_found" : "apf.application.common.object_not_found");
                }
                else {
                    if(message.contains("Bad Request: ")){
                        message = message.replace("Bad Request: ","");
                    }
                    // Trims the text from the space before for id. For example, Bad Request: User
                    // already exists for id 12 first loses its prefix, for id is found at index
                    // 20, and the result is User already exists.
                    if(message.contains("for id")){
                        return message.substring(0,message.indexOf("for id")-1)+".";
                    } else return message;
                }

            case "SAGE_HR" :
                if(code == STANDARD_ERROR_CODE.NOT_FOUND){
                    return rb.getString("apf.application.common.object_not_found");
                } else if(code == STANDARD_ERROR_CODE.UNAUTHORIZED || message.contains("Wrong API key")){
                    return rb.getString("apf.application.common.invalid_api_key");
                } else return message;

            case "TRELLO":
                // Messages for this case are themselves JSON objects whose RESULT string is
                // matched exactly. Any unmatched text, or any other status code, returns that
                // string.
                String resMsg = new JSONObject(message).getString("RESULT");
                if(code == STANDARD_ERROR_CODE.FORBIDDEN_REQUEST || code == STANDARD_ERROR_CODE.UNAUTHORIZED || code == STANDARD_ERROR_CODE.BAD_REQUEST){
                    if(resMsg.equals("Bad member type")){
                        return rb.getString("apf.application.trello.upgrade_bad_member_type");
                    }
                    else if(resMsg.equals("member not found")){
                        return rb.getString("apf.application.common.object_not_found");
                    }
                    else if(resMsg.equals("Cannot demote sole admin")){
                        return rb.getString("apf.application.trello.demote.sole.admin");
                    }
                    else if(resMsg.equals("Free workspaces cannot change memberships")){
                        return rb.getString("apf.application.trello.upgrade_to_change_membership");
                    }
                    else if(resMsg.equals("Cannot add admins to a workspace using a non-privileged token")){
                        return rb.getString("apf.application.trello.upgrade_to_add_or_update");
                    }
                    else if(resMsg.equals("Too many collaborators for workspace")){
                        return rb.getString("apf.application.trello.upgrade_to_add_collaborators");
                    }
                    else if(resMsg.equals("Member already invited")){
                        return rb.getString("apf.application.common.user_email_exists");
                    }

                    else{
                        return resMsg;
                    }
                }
                else{
                    return resMsg;
                }
            case "SLACK":
                // Each listed error code has a bundle key made of apf.application.slack. plus the
                // code. The first code found in the message, in array order, decides the key.
                String[] slackErrors = {"already_in_channel", "email_taken", "username_taken", "resource_locked", "unable_to_add_deleted_or_guest_to_group",
                        "addresses_invalid", "bad_email_address", "cannot_make_user_guest", "cannot_modify_owner", "cannot_disable_primary_owner",
                        "email_invalid","emails_invalid", "groups_invalid", "group_member_max_exceeded", "no_such_group", "no_such_user","user_creation_failed",
                        "unknown_user"};
                for(String slackError : slackErrors){
                    // For user creation, a message containing already_in_channel returns an empty
                    // string, which handleResult does not append when merging.
                    if(managementId.equals(MgmtFwEnums.ManagementId.BULK_APP_USERS_CREATION.name())){
                        if(message.contains("already_in_channel")){
                            return "";
                        }
                    }
                    if(message.contains(slackError)){
                        return rb.getString("apf.application.slack."+slackError);
                    }
                }
                // unmatched Slack errors continue with the Jira checks

            case "JIRA" :
                if(message.contains("User is already a member of")){
                    return rb.getString("apf.application.service_now.group.already.members");
                } else if(message.contains("jira-core not found")){
                    return rb.getString("apf.application.jira.product.jira_core_access");
                } else if(message.contains("jira-servicedesk not found")){
                    return rb.getString("apf.application.jira.product.jira_servicedesk_access");
                } else if(message.contains("jira-software not found")){
                    return rb.getString("apf.application.jira.product.jira_software_access");
                } else if(message.contains("jira-product-discovery not found")){
                    return rb.getString("apf.application.jira.product.jira_product_discovery_access");
                } else if(message.contains("We can't find") && message.contains("in any accessible user directory") || message.contains("User not found")  || message.contains("The supplied users did not contain any valid account IDs") || message.contains("is not a valid account ID")){
                    return  rb.getString("apf.application.jira.user_no_longer_available");
                } else if(message.contains("GroupModificationNotAllowed")){
                    return rb.getString("apf.application.jira.group_modification_not_allowed");
                } else if(message.contains("Illegal Entity Scope for Entity class (PERMISSION_SCHEME)")){
                    return rb.getString("apf.application.jira.can_not_assign_permission");
                } else return message;

            default: return message;
        }
    }

    /**
     * Returns a bundle key for the not-found and email-taken cases. Any access-management task is
     * treated as not found, whatever the message says.
     */
    public static String getBonuslyErrorMessage(String managenentId, String message) throws Exception {
        if (message.contains("User not found") || managenentId.equalsIgnoreCase("BULK_USERS_ACCESS_MANAGEMENT")) {
            return "apf.application.common.object_not_found";
        }

        else if (message.equals("User with email already exists and is active. and Email has already been taken")) {
            return "apf.application.common.user_email_exists";
        }

        else return message;
    }

    /**
     * Finds the attribute of type UNIQUE_IDENTIFIER_COLUMN for the given application and entity,
     * by joining APFAppVsEntity to APFEntity, APFApplications and APFAttributes. The first
     * attribute row is used; null is returned when none match or the query fails.
     */
    public static String getPrimaryAttributeName(String appName, String entityName) {
        String uniquePrimaryAttr = null;
        try {
            Criteria queryCrit = new Criteria(Column.getColumn("APFEntity","ENTITY_NAME"),entityName,QueryConstants.EQUAL);
            queryCrit = queryCrit.and(new Criteria(Column.getColumn("APFApplications","APP_NAME"),appName,QueryConstants.EQUAL));
            queryCrit = queryCrit.and(new Criteria(Column.getColumn("APFAttributes","ATTRIBUTE_TYPE"), AttributeType.UNIQUE_IDENTIFIER_COLUMN.getAttributeTypeNumber(),QueryConstants.EQUAL));

            SelectQuery query = new SelectQueryImpl(Table.getTable("APFAppVsEntity"));
            query.setCriteria(queryCrit);
            query.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("APFAppVsEntity", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("APFAppVsEntity", "APFAttributes", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("APFAttributes","*"));

            DataObject queryDO = CommonUtil.getPersistence().get(query);
            if (queryDO.containsTable("APFAttributes")) {
                Row queryRow = queryDO.getFirstRow("APFAttributes");
                uniquePrimaryAttr = (String) queryRow.get("ATTRIBUTE_NAME");
            }

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting primary attribute :: " + e.getMessage(), e);
        }
        return uniquePrimaryAttr;
    }

    /**
     * HTTP status codes declared as compile-time int constants, so they can serve as case labels
     * in getAppCustomMessage.
     */
    public static class STANDARD_ERROR_CODE {
        public static final int BAD_REQUEST = 400;
        public static final int UNAUTHORIZED = 401;
        public static final int FORBIDDEN_REQUEST = 403;
        public static final int NOT_FOUND = 404;
    }
}
