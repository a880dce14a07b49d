/*
 * Exposes directory and application-source operations as JSON, built from persistence queries and
 * calls to APFDirectoryHandler, APFDirectoryImpl and APFProductImplHandler. Methods that take a
 * JSONObject return a resource document whose "data" holds objects with "id", "type" and
 * "attributes". Numeric values in that document are passed through
 * StringUtil.stringifyResponseLargeNumerics before it is returned. The servlet-style methods read
 * request parameters and write their result object with CommonUtil.setResponseJSON. Besides the
 * logger, the only shared state is the lazily created instance returned by getInstance.
 */
package com.calvodex.wsmfw.apf.directory.client;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.model.APFResources;
import com.calvodex.wsmfw.apf.directory.server.APFDirectory;
import com.calvodex.wsmfw.apf.directory.server.APFDirectoryHandler;
import com.calvodex.wsmfw.apf.directory.server.APFDirectoryImpl;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFDirectoryAPI {
    private static Logger logger = Logger.getLogger(APFDirectoryAPI.class.getName());
    /**
     * Stays null until the first getInstance call creates it, and is then returned to every later
     * caller.
     */
    private static APFDirectoryAPI instance = null;

    /**
     * Because the method is synchronized, two threads making the first call together cannot each
     * construct a separate instance.
     */
    public synchronized static APFDirectoryAPI getInstance() {
        if (instance == null) {
            instance = new APFDirectoryAPI();
        }
        return instance;
    }

    /**
     * Joins APFApplications to APFAppProps on APP_ID, filtered on the PRIORITY column, and emits
     * one directory-type resource per joined pair plus a fixed "Applications" entry. If anything
     * in the try block throws, the exception is logged and the returned object has no "data" key.
     */
    public JSONObject getDirectoryTypes(JSONObject request) {
        JSONObject response = new JSONObject();
        JSONArray allDirectories = new JSONArray();
        Persistence persistence = CommonUtil.getPersistence();
        SelectQuery selectQuery = new SelectQueryImpl(new Table("APFApplications"));
        selectQuery.addSelectColumn(Column.getColumn("APFApplications", "*"));
        selectQuery.addSelectColumn(Column.getColumn("APFAppProps", "*"));
        Join join = new Join("APFApplications", "APFAppProps", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 1);
        Criteria appPriorityCriteria =  new Criteria(Column.getColumn("APFAppProps", "PRIORITY"), 1, 5);
        selectQuery.setCriteria(appPriorityCriteria);
        selectQuery.addJoin(join);
        Long importSyncId =  APFDirectoryHandler.getImportSyncCapabilityId();
        try{
            DataObject dataObject = persistence.get(selectQuery);
            Iterator it = dataObject.getRows("APFApplications");
            Iterator it2 = dataObject.getRows("APFAppProps");
            // Rows are paired by position across the two tables' iterators, so the i-th
            // application row is combined with the i-th props row. The loop ends as soon as either
            // iterator is exhausted.
            while (it.hasNext() && it2.hasNext()) {
                Row row = (Row) it.next();
                Row row2 = (Row) it2.next();
                JSONObject directoryTypeAttrs = new JSONObject();
                String appName = row.get("APP_NAME").toString();
                directoryTypeAttrs.put("TAG_NAME", appName);
                directoryTypeAttrs.put("TYPE_DISPLAY_NAME",row.get("DISPLAY_NAME"));
                // AD_DIRECTORY also counts as configured while an AD domain is pending, even when
                // no directory for it is configured yet. Every other type relies only on
                // areDirectoriesConfigured for its APP_ID and the import-sync capability id.
                if(appName.equals("AD_DIRECTORY")){
                    directoryTypeAttrs.put("IS_CONFIGURED", APFProductImplHandler.isADDomainPending() || APFDirectoryHandler.areDirectoriesConfigured(persistence, (Long) row.get("APP_ID"), importSyncId));
                }
                else{
                    directoryTypeAttrs.put("IS_CONFIGURED", APFDirectoryHandler.areDirectoriesConfigured(persistence, (Long) row.get("APP_ID"), importSyncId));
                }
                directoryTypeAttrs.put("IS_VISIBLE",row2.get("IS_VISIBLE"));
                directoryTypeAttrs.put("PRIORITY",row2.get("PRIORITY"));
                directoryTypeAttrs.put("DIRECTORY_TYPE_ID",row.get("APP_ID"));
                JSONObject directoryType = new JSONObject();
                directoryType.put("id", row.get("APP_ID"));
                directoryType.put("type", APFResources.ResourceType.DIRECTORY_TYPE.getResType());
                directoryType.put("attributes", directoryTypeAttrs);
                allDirectories.put(directoryType);
            }
            // This entry is synthetic rather than read from a row. Its id 1 is the APPLICATION_ID
            // that both getDirectories variants treat as a special case. PRIORITY 1000 stands
            // apart from the values read out of APFAppProps.
            JSONObject directoryTypeAttrs = new JSONObject();
            directoryTypeAttrs.put("TAG_NAME","Applications");
            directoryTypeAttrs.put("TYPE_DISPLAY_NAME","Applications");
            // Marked as configured only when at least one import-sync application is configured,
            // for example a count of 2 gives true and 0 gives false.
            directoryTypeAttrs.put("IS_CONFIGURED", APFDirectoryHandler.getTotalConfiguredImportSyncApplications() > 0);
            directoryTypeAttrs.put("IS_VISIBLE",true);
            directoryTypeAttrs.put("PRIORITY",1000);
            directoryTypeAttrs.put("DIRECTORY_TYPE_ID",1);
            JSONObject directoryType = new JSONObject();
            directoryType.put("id", 1);
            directoryType.put("type", APFResources.ResourceType.DIRECTORY_TYPE.getResType());
            directoryType.put("attributes", directoryTypeAttrs);
            allDirectories.put(directoryType);
            response.put("data", allDirectories);
        }
        catch(Exception exception){
            logger.log(Level.SEVERE,"Exception occurred while fetching directory types :: ", exception);
        }
        // Runs on the failure path too, so the caller always receives an object, possibly an empty
        // one.
        StringUtil.stringifyResponseLargeNumerics(response);
        return response;
    }

    /**
     * APPLICATION_ID is read with getLong outside the try block, so a missing or non-numeric value
     * propagates to the caller. PAGE_NUMBER and PAGE_SIZE default to 1 and 25 when absent.
     */
    public JSONObject getDirectories(JSONObject request){
        Long applicationId = request.getLong("APPLICATION_ID");
        Integer pageNumber = request.optInt("PAGE_NUMBER", 1);
        Integer pageSize = request.optInt("PAGE_SIZE", 25);
        String type = APFResources.ResourceType.DIRECTORY.getResType();
        JSONObject resp = new JSONObject();
        JSONArray directories = new JSONArray();
        JSONObject meta = new JSONObject();
        JSONArray included = null;
        JSONObject directoryAttrs= new JSONObject();
        try{
            // Comparing the boxed Long with 1L unboxes it and compares by value. The id 1 matches
            // the synthetic "Applications" type, the only case passed false as the last argument.
            if(applicationId == 1L)
                APFDirectoryHandler.getManageDirectories(applicationId, pageNumber, pageSize, null, directoryAttrs, false);
            else {
                APFDirectoryHandler.getManageDirectories(applicationId, pageNumber, pageSize, null, directoryAttrs, true);
            }
            // getManageDirectories is expected to have placed its rows under "response" in
            // directoryAttrs. If that key is missing, getJSONArray throws and the exception is
            // caught below, which leaves "data" unset.
            JSONArray resultList = directoryAttrs.getJSONArray("response");
            for(int i=0; i<resultList.length(); i++){
                JSONObject directory = new JSONObject();
                JSONObject relationship = new JSONObject();
                // included is created as soon as the first row is seen, so the response carries
                // "included" exactly when at least one directory was returned. Nothing is ever
                // added to that array.
                if (included == null) {
                    included = new JSONArray();
                }
                JSONObject directoryInfo = resultList.getJSONObject(i);
                // Links each directory to its directory-types resource, keyed by the row's APP_ID
                // converted to a string.
                relationship.put("apf-directory-type", JSONAPIUtil.getResourceObject(JSONAPIUtil.getResourceObject("directory-types",directoryInfo.get("APP_ID").toString())));
                // The resource id is the row's appConfigId, not its APP_ID. The whole row object
                // is reused as the attributes.
                directory.put("id", directoryInfo.get("appConfigId"));
                directory.put("type", type);
                directory.put("attributes", directoryInfo);
                directory.put("relationships", relationship);
                directories.put(directory);
            }
            resp.put("data", directories);
            resp.put("meta", meta);
            if (included != null) {
                resp.put("included", included);
            }
        }
        catch (Exception exception){
            logger.log(Level.SEVERE,"Exception Occurred while getting data :: "+ exception);
        }
        StringUtil.stringifyResponseLargeNumerics(resp);
        return resp;
    }

    /**
     * Reads everything from one JSON-encoded "request" parameter. STARTFROM and LIMIT are cast
     * directly from the parsed value, so they must arrive as plain JSON integers or the cast fails
     * before the try block. SEARCH is optional and, when present, must parse as a JSON array;
     * otherwise an empty array is passed.
     */
    public void getDirectories(HttpServletRequest request, HttpServletResponse response) {
        JSONObject requestParams = new JSONObject(request.getParameter("request"));
        int startIndex = (int) requestParams.get("STARTFROM");
        int noOfObjects = (int) requestParams.get("LIMIT");
        Long applicationId = requestParams.getLong("APPLICATION_ID");
        String searchParams = requestParams.optString("SEARCH", null);
        JSONArray search = new JSONArray();
        if(searchParams != null)
            search= new JSONArray(searchParams);
        JSONObject resultObj= new JSONObject();
        try {
            // Uses the same special case for application id 1 as the JSONObject variant. Here the
            // handler's result object is written out as it is.
            if(applicationId == 1L)
                APFDirectoryHandler.getManageDirectories(applicationId, startIndex, noOfObjects, search, resultObj, false);
            else {
                APFDirectoryHandler.getManageDirectories(applicationId, startIndex, noOfObjects, search, resultObj, true);
            }
        }
        catch (Exception exception){
            logger.log(Level.SEVERE,"Exception occurred while fetching Directories :: "+ exception);
            // On failure, whatever the handler had already put into resultObj is still sent, with
            // "status" set to "failed".
            resultObj.put("status","failed");
        }
        CommonUtil.setResponseJSON(response, resultObj.toString());
    }

    public void setFirstPrimarySource(HttpServletRequest request, HttpServletResponse response) {
        // Parsed before the try block, so a missing or malformed APP_CONFIG_ID throws to the
        // caller instead of producing an error response.
        Long appConfigId = Long.parseLong(request.getParameter("APP_CONFIG_ID"));
        JSONObject resultObj = new JSONObject();
        Row appRow;
        try {
            appRow = APFDirectoryHandler.getApplicationUsingAppConfigId(appConfigId);

            // Only an application whose APP_TYPE is 1 can be raised to high priority. Any other
            // type gets the error message key, and its priority is left unchanged. The cast
            // requires APP_TYPE to be stored as a Long.
            if ((long)appRow.get("APP_TYPE") == 1) {
                getDirectoryImpl().setAppConfigAsHighPriority(appConfigId);
                resultObj.put("STATUS", "success");
                resultObj.put("MESSAGE", "apf.universal-directory.primary_source_changed.success");
            } else {
                resultObj.put("STATUS","error");
                resultObj.put("MESSAGE", "apf.universal-directory.primary_source_changed.error");
            }

        }
        catch (Exception exception){
            logger.log(Level.SEVERE,"Exception occurred while fetching Directories :: "+ exception);
            resultObj.put("STATUS","error");
            resultObj.put("MESSAGE", "apf.universal-directory.primary_source_changed.error");
        }
        CommonUtil.setResponseJSON(response, resultObj.toString());
    }

    /**
     * Builds one list with the enabled directory ids first (flag true) and the enabled application
     * ids after them (flag false). Each entry is typed as a directory type and uses its APP_ID as
     * the id. Nothing here catches exceptions.
     */
    public JSONObject getAllImports(JSONObject request){
        JSONObject response = new JSONObject();
        Persistence persistence = CommonUtil.getPersistence();
        ArrayList<JSONObject> enabledDirectoryIDs =  APFDirectoryHandler.getEnabledIDs(persistence, true);
        ArrayList<JSONObject> enabledApplicationIDs =  APFDirectoryHandler.getEnabledIDs(persistence, false);
        JSONArray allEnabledApps = new JSONArray();
        for(int i=0; i<enabledDirectoryIDs.size(); i++) {
            JSONObject directoryType = new JSONObject();
            directoryType.put("id", enabledDirectoryIDs.get(i).get("APP_ID"));
            directoryType.put("type", APFResources.ResourceType.DIRECTORY_TYPE.getResType());
            directoryType.put("attributes", enabledDirectoryIDs.get(i));
            allEnabledApps.put(directoryType);
        }
        for(int i=0; i<enabledApplicationIDs.size(); i++) {
            JSONObject directoryType = new JSONObject();
            directoryType.put("id", enabledApplicationIDs.get(i).get("APP_ID"));
            directoryType.put("type", APFResources.ResourceType.DIRECTORY_TYPE.getResType());
            directoryType.put("attributes", enabledApplicationIDs.get(i));
            allEnabledApps.put(directoryType);
        }
        response.put("data", allEnabledApps);
        StringUtil.stringifyResponseLargeNumerics(response);
        return response;
    }

    /**
     * Checks, in order, for a running sync, use in orchestration profiles, directory use per
     * APFProductImplHandler, group configuration, and the applications integration's pre-delete
     * check. The first check that fails decides the error STATUS key that is returned.
     */
    public void deleteDirectory(HttpServletRequest request, HttpServletResponse response) throws  Exception{
        Long appConfigId = Long.parseLong(request.getParameter("APP_CONFIG_ID").toString());
        String selectedValue = request.getParameter("SELECTED_VALUE").toString();
        JSONObject resultObj = new JSONObject();

        Persistence persistence = CommonUtil.getPersistence();
        try {
            if(getDirectoryImpl().isSyncRunning(appConfigId)) {
                resultObj.put("TYPE", "error");
                resultObj.put("STATUS" , "apf.universal_directory.deletion.sync_running");
                CommonUtil.setResponseJSON(response,resultObj.toString());
                return;
            }

            if(getDirectoryImpl().isAppInstanceConfiguredInOrchestrationProfiles(appConfigId)) {
                resultObj.put("TYPE", "error");
                resultObj.put("STATUS" , "apf.universal_directory.deletion.orchestration_configured");
                CommonUtil.setResponseJSON(response,resultObj.toString());
                return;
            }

            if(APFProductImplHandler.isDirectoryInUse(appConfigId)) {
                resultObj.put("TYPE", "error");
                resultObj.put("STATUS" , "apf.universal_directory.deletion.authentication_running");
                CommonUtil.setResponseJSON(response,resultObj.toString());
                return;
            }

            if(getDirectoryImpl().isGroupConfigured(appConfigId)) {
                resultObj.put("TYPE", "error");
                resultObj.put("STATUS" , "apf.universal_directory.deletion.group_configured");
                CommonUtil.setResponseJSON(response,resultObj.toString());
                return;
            }

            // The integration's own pre-check reports a blocking condition through ERROR_MSG. That
            // text is passed back as STATUS without change.
            APFIntegrationInterface applicationsImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            JSONObject directoryDeletePreCheck = applicationsImpl.preDirectoryDeleteCheck(appConfigId);
            if(directoryDeletePreCheck.has("ERROR_MSG")) {
                resultObj.put("TYPE", "error");
                resultObj.put("STATUS", directoryDeletePreCheck.getString("ERROR_MSG"));
                CommonUtil.setResponseJSON(response,resultObj.toString());
                return;
            }

            // DELETE_DIRECTORY_DISABLED acts as an in-progress marker. When it is absent,
            // Boolean.valueOf(null) yields false, so deletion continues and the param is created
            // as false. A stored "true" in any letter case stops the request as already in
            // progress.
            String storedDeletionValue = APFDirectoryHandler.getAppConfigParam(appConfigId, "DELETE_DIRECTORY_DISABLED") != null ?
                    APFDirectoryHandler.getAppConfigParam(appConfigId, "DELETE_DIRECTORY_DISABLED").toString() : null;
            Boolean deletionStatus = Boolean.valueOf(storedDeletionValue);

            if (storedDeletionValue == null) {
               APFDirectoryHandler.addAppConfigParam(appConfigId, "DELETE_DIRECTORY_DISABLED", false);
            }
            if (deletionStatus) {
                resultObj.put("TYPE", "error");
                resultObj.put("STATUS" , "apf.universal_directory.deletion.already_in_progress");
                CommonUtil.setResponseJSON(response,resultObj.toString());
                return;
            }

            // For "deleteyes", the marker is set to true and a status message with STATUS_TYPE "2"
            // is stored before the delete job is queued and the domain users are removed. The
            // "loader" TYPE tells the caller that the work continues after this response. Any
            // other value deletes synchronously with CHANGE_PRIMARY_SOURCE_ALONE behaviour.
            if(selectedValue.equalsIgnoreCase("deleteyes")) {
                JSONObject appConfigParams = new JSONObject();
                appConfigParams.put("DELETE_DIRECTORY_DISABLED", true);
                appConfigParams.put("STATUS_MESSAGE", "apf.universal-directory.deletion.in_progress");
                appConfigParams.put("STATUS_TYPE", "2");
                APFDirectoryHandler.updateAppConfigParams(persistence, appConfigId, appConfigParams);
                getDirectoryImpl().addZohoDirectoryDeleteJob(appConfigId);
                getDirectoryImpl().deleteDomainUsersByAppConfigId(appConfigId);
                resultObj.put("TYPE", "loader");
                resultObj.put("STATUS" , "apf.universal_directory.deletion.processing");
            } else {
                APFDirectoryHandler.deleteDirectory(appConfigId, ApplicationConstants.DomainDeletionObjectChangeBehavior.CHANGE_PRIMARY_SOURCE_ALONE, null);
                resultObj.put("TYPE", "success");
                resultObj.put("STATUS", "apf.universal_directory.deletion.success");
            }

        } catch (Exception exception) {
            logger.log(Level.SEVERE, "Exception occurred while trying to delete directory -|- Exception :: ", exception);
            resultObj.put("TYPE", "error");
            resultObj.put("STATUS" , "apf.universal-directory.deletion.failure");
            // The marker is reset to false so that a failed attempt does not block later ones as
            // "already in progress". A failure of that reset is logged separately so the error
            // response is still produced.
            try{
                APFDirectoryHandler.updateAppConfigParam(persistence, appConfigId, "DELETE_DIRECTORY_DISABLED", false);
            } catch (DataAccessException dataAccessException){
                logger.log(Level.SEVERE, "Unable to update deletion status -|- Exception :: ", dataAccessException);
            }
            // Only the "deleteyes" path queues a delete job, so only that path updates the job
            // with false here.
            if(selectedValue.equalsIgnoreCase("deleteyes")) {
                getDirectoryImpl().updateZohoDirectoryDeleteJob(appConfigId , false);
            }
        } finally {
            // Writes the final resultObj on both the success and the failure path.
            CommonUtil.setResponseJSON(response, resultObj.toString());
        }
    }



    /**
     * Expects data.attributes.AUTH_DETAILS to carry AUTH_CREDENTIAL_NAME and APP_ID. The
     * credential is resolved by name, and the directory implementation chosen for APP_ID checks
     * whether that credential may add a directory. No exceptions are caught here, so failures in
     * lookup or creation reach the caller.
     */
    public JSONObject addDirectory(JSONObject request){
        JSONObject response=new JSONObject();
        JSONObject credentialData=new JSONObject();
        JSONObject attributes = request.getJSONObject("data").getJSONObject("attributes");
        JSONObject authDetails = attributes.getJSONObject("AUTH_DETAILS");
        Long credentialId= APFCredentialUtil.getCredentialIdUsingName(authDetails.getString("AUTH_CREDENTIAL_NAME"));
        Long appId = authDetails.getLong("APP_ID");
        APFDirectory directoryImpl = APFDirectoryHandler.getDirectoryType(appId);
        boolean canAdd = directoryImpl.hasPermissions(appId, credentialId);
        if(canAdd){
            // The order matters: preAdd creates the app config and returns its id. That id is
            // needed to map the credential and to run addDirectory and postAdd.
            Long appConfigId = APFDirectoryHandler.preAdd(authDetails, CommonUtil.getPersistence());
            APFDirectoryHandler.preMapCredentials(appConfigId, credentialId);
            APFDirectoryHandler.addDirectory(appId, appConfigId);
            APFDirectoryHandler.postAdd(appId, appConfigId);
            credentialData.put("STATUS_ALERT","Success");
        }
        else {
            credentialData.put("STATUS_ALERT","Failed");
        }
        JSONObject directoryData = new JSONObject();
        // The returned id is the application id, not the newly created app config id. The result
        // is reported only through STATUS_ALERT.
        directoryData.put("id",appId);
        directoryData.put("type", APFResources.ResourceType.DIRECTORY.getResType());
        directoryData.put("attributes",credentialData);
        response.put("data",directoryData);
        StringUtil.stringifyResponseLargeNumerics(response);
        return response;
    }
    /**
     * Both deletion and primary-source changes go through this accessor, so they share whatever
     * implementation the handler returns.
     */
    public APFDirectoryImpl getDirectoryImpl() throws Exception {
        return APFDirectoryHandler.getDirectoryImpl();
    }

    /**
     * Builds a summary of an app config and its application. Both ids are converted to strings
     * with String.valueOf, so a configId of 42 is emitted as "42". LOGO_CLASS is copied as read,
     * without conversion.
     */
    public static JSONObject getFormattedAppConfigDetails(Row appConfigRow, Row appRow){
        JSONObject directory = new JSONObject();
        directory.put("id", String.valueOf(appConfigRow.getLong("APP_CONFIG_ID")));
        directory.put("applicationName", appConfigRow.getString("APP_CONFIG_NAME"));
        JSONObject applicationService = new JSONObject();
        applicationService.put("id", String.valueOf(appRow.getLong("APP_ID")));
        applicationService.put("name", appRow.getString("DISPLAY_NAME"));
        applicationService.put("serviceName", appRow.getString("APP_NAME"));
        applicationService.put("logo", appRow.get("LOGO_CLASS"));
        directory.put("applicationService", applicationService);
        return directory;
    }
}
