/*
 * Handles user entities for access-management tasks. Provisioning looks up each AaaUser row and
 * assigns or unassigns it to an app. CSV requests resolve email addresses to user IDs and wrap
 * them in the selected-objects shape before a task starts. Each task method builds a management
 * task request, creates the task, starts it and returns its task and action-execution IDs, and
 * getEntityResponseStats reads back per-user status rows for a task and tallies them. Most
 * failures are caught and logged, so callers get null, an empty or partial JSON object, or an
 * entry in the passed error array.
 */
package com.calvodex.wsmfw.apf.entity.user;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.wsmfw.apf.acf.api.action.APFActionsHandler;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.impl.APFBaseEntityAssignmentImpl;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.MgmtFwProcessManagement;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwUtil;
import com.calvodex.wsmfw.apf.module.accessmanagement.handler.APFAccessManagementHandler;
import com.calvodex.wsmfw.apf.templates.TemplateUtils;
import com.calvodex.wsmfw.apf.util.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAccessManagementUserEntityAssignmentImpl extends APFBaseEntityAssignmentImpl {

    private static Logger logger = Logger.getLogger(APFAccessManagementUserEntityAssignmentImpl.class.getName());

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static APFAccessManagementUserEntityAssignmentImpl instance = null;

    public static APFAccessManagementUserEntityAssignmentImpl getInstance() {
        if(instance == null) {
            instance = new APFAccessManagementUserEntityAssignmentImpl();
        }
        return instance;
    }

    @Override
    public void handleUserProvisioning(Long configID, JSONArray userIDS, Long scimOperation, JSONArray errorsArray) {

        try {
            // Fetched once and reused for every user lookup in the loop.
            Persistence persistence = CommonUtil.getPersistence();
            for (int i = 0; i < userIDS.length(); i++) {
                // getLong throws if an entry is not numeric, which ends the whole loop and lands
                // in the catch below.
                DataObject userDO = persistence.get("AaaUser",new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIDS.getLong(i), QueryConstants.EQUAL));
                // IDs with no AaaUser row are skipped without adding an error.
                if (userDO.containsTable("AaaUser")) {
                    Row userRow = userDO.getFirstRow("AaaUser");
                    JSONObject userProperties = JSONUtil.rowToJSON(userRow);
                    // The login name is copied in as MAPPING_VALUE before the row is handed to the
                    // assign or unassign handler. Operation values other than 1 and 8 leave the
                    // user untouched.
                    userProperties.put("MAPPING_VALUE",userProperties.get("LOGIN_NAME"));

                    // SCIM operation 1 assigns the user, 8 unassigns
                    if (Objects.equals(scimOperation, Long.valueOf(1L))) {
                        APFActionsHandler.assignUserToApp(configID, userProperties);
                    }
                    else if (Objects.equals(scimOperation, Long.valueOf(8L))) {
                        APFActionsHandler.unAssignUserToApp(configID, userProperties);
                    }
                }
            }
        }catch (Exception e){
            logger.log(Level.SEVERE, "Exception occurred while handling user provisioning :: " + e.getMessage(),e);
            // One error, keyed to SELECTED_ENTITY_IDS, covers the whole batch, and users handled
            // before the failure keep their changes.
            errorsArray.put(JSONAPIUtil.getErrorObject("SELECTED_ENTITY_IDS", e.getMessage()));
        }

    }

    @Override
    public JSONObject initiateAccessMgmtTaskFromCSV(Long configID,Long templateId,String entitySelected,String managementId,JSONArray templateData, JSONArray search, JSONArray errorArray) {
        try {
            JSONArray selEntities=new JSONArray();
            // Each search entry is an email. Unknown emails add an error keyed by that email and
            // are dropped, and the task is still started with whatever IDs remain, even none.
            for(int i=0;i<search.length();i++){
                String email = search.getString(i);
                Long userId= APFAccessManagementHandler.checkUsersInUD(email);
                if(userId==null){
                    errorArray.put(JSONAPIUtil.getErrorObject(email, "appfw.applications.access_management.invalid_user"));
                }else{
                    selEntities.put(userId);
                }
            }

            return APFAppHandler.initiateAccessMgmtTask(configID, templateId, templateData,getSelectedEntities(configID,selEntities),entitySelected, managementId);
        } catch (Exception e) {
            // The exception message is not logged here, and the caller receives null.
            logger.log(Level.SEVERE,"Error occured while creating the users from csv file");
        }
        return null;
    }

    @Override
    public JSONObject initiateAccessMgmtTask(Long appConfigId, Long templateId,JSONArray templateData, JSONObject selEntities,String managementId) {
        try {

            // The task has to be created before it is initiated, because initiation needs the ID
            // that creation returns.
            MgmtFwTaskRequest requestObject = APFAccessManagementHandler.updateDataForRequest(appConfigId,templateId,templateData,selEntities, managementId);
            Long taskId =  MgmtFwProcessManagement.createManagementTask(requestObject);
            MgmtFwProcessManagement.initiateManagementTask(taskId, requestObject);
            JSONObject attributes=new JSONObject();
            attributes.put("TASK_ID",taskId);
            attributes.put("ACTION_EXECTION_ID",MgmtFwUtil.getActionExecIdFromTaskId(taskId));
            // Response shape is {"attributes":{"TASK_ID":t,"ACTION_EXECTION_ID":a}}, with the
            // action-execution ID looked up from the new task.
            return new JSONObject().put("attributes", attributes);
        } catch (Exception e) {
            logger.log(Level.INFO, "Error while creating entities in the application: " + e.getMessage(), e);
            return null;
        }

    }

    /**
     * Builds {"SELECTED_OBJECTS":{"USER":[...]}} with one APP_INSTANCE_ID/USER_ID pair per entry.
     * For example, configID 5 and [10, 11] give two objects, both with APP_INSTANCE_ID 5. optLong
     * turns a non-numeric entry into USER_ID 0, and an empty input gives an empty USER array.
     */
    public JSONObject getSelectedEntities(Long configID,JSONArray selEntities) {
        JSONObject selectedEntities=new JSONObject();
        JSONObject userObjects=new JSONObject();
        JSONArray userObjectsArray=new JSONArray();
        for (int i=0;i<selEntities.length();i++){
            JSONObject appUserDetails = new JSONObject();
            appUserDetails.put("APP_INSTANCE_ID", configID);
            appUserDetails.put("USER_ID", selEntities.optLong(i));
            userObjectsArray.put(appUserDetails);
        }
        userObjects.put("USER",userObjectsArray);
        selectedEntities.put("SELECTED_OBJECTS",userObjects);
        return selectedEntities;
    }

    @Override
    public JSONObject getEntityResponseStats(Long taskId, Long actionExecId) throws Exception {
        JSONObject response=new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
        try{
            // The filter mixes columns from two joined tables: rows must belong to the task and to
            // the given action execution.
            Criteria responseCrit=new Criteria(Column.getColumn("MgmtFwTask","TASK_ID"),taskId,QueryConstants.EQUAL);
            responseCrit=responseCrit.and(new Criteria(Column.getColumn("MgmtFwActionAAAUsersMap","ACTION_EXEC_ID"),actionExecId,QueryConstants.EQUAL));
            SelectQuery respQuery=new SelectQueryImpl(Table.getTable("MgmtFwTask"));
            respQuery.setCriteria(responseCrit);
            respQuery.addJoin(new Join("MgmtFwTask","MgmtFwTaskAAAUsers",new String[]{"TASK_ID"},new String[]{"TASK_ID"},Join.INNER_JOIN));
            respQuery.addJoin(new Join("MgmtFwTaskAAAUsers","AaaUser",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
            respQuery.addJoin(new Join("AaaUser","MgmtFwActionAAAUsersMap",new String[]{"USER_ID"},new String[]{"USER_ID"},Join.INNER_JOIN));
            respQuery.addSelectColumn(Column.getColumn("MgmtFwActionAAAUsersMap","STATUS"));
            // TOTAL_COUNT comes from a separate count over the same query, not from the loop
            // below.
            Long totalCount = DBUtilHandler.getTotalCount(respQuery);
            response.put("TOTAL_COUNT", totalCount);
            RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(respQuery, connection);
            // count rows per status
            while(dataSet.next()){
                String status = (String) dataSet.getValue("STATUS");
                // Each row increments the key named by its status. For example, rows SUCCESS,
                // SUCCESS, FAILED give SUCCESS 2 and FAILED 1. A null STATUS makes put throw,
                // which the catch logs, and the counts gathered so far are returned.
                response.put(status, response.optLong(status, 0) + 1);
            }

        }catch(Exception e){
            logger.log(Level.SEVERE,"Error while getting users response reports :: "+e.getMessage(),e);
        }finally {
            // Closes the data set and connection whether or not the query succeeded.
            DBUtil.safeClose(null,dataSet,null,null,connection);
        }
        return response;
    }

    @Override
    public JSONObject createEntities(JSONObject requestJSON) {
        JSONObject respObj = new JSONObject();

        try {
            String jsonString = requestJSON.toString();
            ObjectMapper mapper = new ObjectMapper();
            // The request JSON is round-tripped through Jackson into a typed MgmtFwTaskRequest
            // with a JSONArray payload.
            MgmtFwTaskRequest<JSONArray> taskRequest = mapper.readValue(jsonString, new TypeReference<MgmtFwTaskRequest<JSONArray>>(){});
            List<Object> selectedAppConfigs = new ArrayList<>();
            selectedAppConfigs.add(taskRequest.getSourceConfigId());
            // Only the source config ID is passed, and its row map becomes the request's
            // multi-directory config data before the task is created.
            ArrayList<HashMap<String, Object>> appConfigList = TemplateUtils.getApplicationRowMap(selectedAppConfigs, null, taskRequest.getSourceConfigId());
            taskRequest.setMultiDirectoryConfigData(new JSONArray(appConfigList));
            Long taskId = MgmtFwProcessManagement.createManagementTask(taskRequest);
            MgmtFwProcessManagement.initiateManagementTask(taskId, taskRequest);
            JSONObject attributes=new JSONObject();
            attributes.put("TASK_ID",taskId);
            attributes.put("ACTION_EXECTION_ID",MgmtFwUtil.getActionExecIdFromTaskId(taskId));
            respObj.put("attributes",attributes);
            // Applied to the finished response just before it is returned.
            StringUtil.stringifyResponseLargeNumerics(respObj);
        }catch(Exception e){
            // On failure the object returned may be empty, or may already carry the attributes if
            // the error came after they were set.
            logger.log(Level.SEVERE,"Error occured while creating users :: "+e.getMessage(),e);
        }
        return respObj;
    }
}
