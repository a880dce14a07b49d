package com.adventnet.sym.adsm.common.webclient.workflow;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.audit.DataImportExportAudit;
import com.adventnet.sym.adsm.common.server.customview.NavigateRangeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflow;
import com.adventnet.sym.adsm.common.webclient.csv.CSVUserAction;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowAction extends DispatchAction {
    private static final Logger LOGGER = Logger.getLogger("WFLogger");

    /**
     * Builds the bulk-task result rows for a workflow request and writes them as a report of
     * reportType, then records an export audit entry when export auditing is on.
     */
    @SuppressWarnings("deprecation")
    public void dynamicExport(HttpServletRequest request,HttpServletResponse response,Map inputParams,HashMap resultMap,WFTask wfTask,Long loginId,Long requestId,Long requestAction,Long userCreationID,String domainName,Long taskDetailsId,String reportType,String reportFileName,AdventNetResourceBundle rb){
        Long templateCategoryId = null;
        inputParams.put("actionText", rb.getString("admp.deleg.hdt_deleg.cre_hdt.text_action"));
        inputParams.put("dateText", rb.getString("admp.reports_export.pageheader.generated_at"));
        String action = "";
        // These checks are independent ifs; at most one should match, and an unmatched action
        // leaves "action" unset in inputParams.
        if(requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID)==0){
            action = "admp.deleg.hdt_deleg.cre_role.action_name.bulk_user_modify";
        }
        if(requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID)==0 || requestAction.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)==0){
            action = "admp.reports.report_actions.create_request.options.create_bulk_user";
        }
        if(requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)==0){
            action = "jsp.UserManagement.UserAdmin.create_bulk_contacts";
        }
        if(requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID)==0){
            action = "admp.deleg.hdt_deleg.cre_role.action_name.cre_group";
        }
        // Only the first templateCategoryId input is used; if none exists, templateCategoryId
        // stays null and is passed on as null.
        for (AdmpInput admpInput:wfTask.getInputList()){
            if (admpInput.getName().equalsIgnoreCase("templateCategoryId")){
                templateCategoryId = new Long(admpInput.getValue());
                break;
            }
        }
        Long layoutId = (Long)resultMap.get("LAYOUT_ID");
        BusinessWorkflow businessWF = new BusinessWorkflow(requestId, loginId);
        
        JSONObject pageNavigation = NavigateRangeUtil.getDefaultNavigationConfig(loginId, "BulkModification");
        // Integer.MAX_VALUE as the range makes the navigation return every row, so the export is
        // not cut to one page.
        pageNavigation.put("range", Integer.MAX_VALUE);
        
        JSONObject responseObj = new JSONObject();
        Hashtable fcBulkExecuteParams = new Hashtable();
        
        fcBulkExecuteParams.put("templateCategoryId", templateCategoryId);
        fcBulkExecuteParams.put("userCreationID", userCreationID);
        fcBulkExecuteParams.put("layoutId", layoutId);
        fcBulkExecuteParams.put("domainName", domainName);
        fcBulkExecuteParams.put("pageNavigation", pageNavigation);
        
        WorkFlowClientUtil.getUserDetailsRows(request, fcBulkExecuteParams, resultMap, rb, businessWF.getCurrentWorkFlowStatus(),taskDetailsId,responseObj,requestId);
        
        JSONArray sortedColumnsArr = (JSONArray)responseObj.get("sortedColumnsList");
        ArrayList sortedColumnsList = new ArrayList();
        
        for(int i=0;i<sortedColumnsArr.length();i++){
            sortedColumnsList.add(sortedColumnsArr.get(i));
        }
        JSONArray objectsList = (JSONArray)responseObj.get("objectsList");
        ArrayList resultValueList = new ArrayList();
        ArrayList resultValueIDList = new ArrayList();
        
        Hashtable atrrIdVsColumnName = new Hashtable();
        ArrayList modifiedsortedColumnsList = new ArrayList();
        
        for(int i=0;i<sortedColumnsList.size();i++){
            JSONObject sortedColumnObj = (JSONObject)sortedColumnsList.get(i);
            Hashtable sortedColumnMap = new Hashtable();
            Iterator<String> keys = sortedColumnObj.keys();
            
            while( keys.hasNext() ) {
                String key = (String)keys.next();
                sortedColumnMap.put(key, sortedColumnObj.get(key));
                if(key.equals("ATTRIB_COLUMN_NAME")){
                    atrrIdVsColumnName.put(String.valueOf(sortedColumnObj.get("ATTRIB_ID")), sortedColumnObj.get(key));
                }
            }
            
            modifiedsortedColumnsList.add(sortedColumnMap);
        }
        
        // Adds a synthetic status column appended last; 604 and CREATION_MESSAGE must match the
        // keys put into every row at lines 154 and 155.
        Hashtable attributeProp = new Hashtable();
        attributeProp.put("ATTRIB_ID", 604);
        attributeProp.put("ATTRIB_LDAP_NAME", "message");
        attributeProp.put("ATTRIB_DISP_NAME", rb.getString("admp.mgmt.user_mgmt.cre_bulk_user.text_status"));
        attributeProp.put("TABLE_NAME", "EMPTY");
        attributeProp.put("ATTRIB_COLUMN_NAME", "CREATION_MESSAGE");
        modifiedsortedColumnsList.add(attributeProp);
        
        for(int i=0;i<objectsList.length();i++){
            JSONObject obj = objectsList.getJSONObject(i);
            Iterator<String> attrIds = obj.keys();
            Properties resultProps = new Properties();
            Properties resultIDProps = new Properties();
            
            while( attrIds.hasNext() ) {
                String attrId = (String)attrIds.next();
                // Only attribute entries that are themselves JSON objects carry a VALUE; plain
                // entries such as creationMessage are skipped here and handled separately below.
                if(obj.get(attrId).getClass().getSimpleName().equals("JSONObject")){
                    JSONObject attr = (JSONObject)obj.get(attrId);
                    // Attributes whose id has no column mapping from sortedColumnsList are
                    // dropped, so the export only holds columns that will be shown.
                    if(atrrIdVsColumnName.get(attrId)!=null){
                        resultProps.put(atrrIdVsColumnName.get(attrId), attr.get("VALUE"));
                        try{
                            // The ID-keyed props use Integer keys, so a non-numeric attribute id
                            // is left out of resultIDProps but still kept in resultProps by column
                            // name.
                            Integer attributeId = Integer.parseInt(attrId);
                            resultIDProps.put(attributeId, attr.get("VALUE").toString());
                        } catch(Exception ex){
                            //IGNORE
                        }
                    }
                }
            }
            
            String creationMessage = obj.optString("creationMessage");
            // Trouble-shoot and redirect link texts only make sense in the web view, so they are
            // stripped or replaced with plain text before export; a row with no message gets no
            // status value.
            if(creationMessage!=null && !creationMessage.isEmpty()){
                if(rb!=null && creationMessage.contains(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"))){
                    creationMessage = creationMessage.replace(rb.getString("admp.mgmt.common.statmsg.click_here_trobuleshoot"), "");
                }
                if(rb!=null && creationMessage.contains(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"))){
                    creationMessage = creationMessage.replace(rb.getString("admp.mgmt.o365.exchange_online_later_click_to_view"), rb.getString("admp.mgmt.o365.exchange_online_later"));
                }
                if(rb!=null && creationMessage.contains(rb.getString("admp.mgmt.o365.delayed_task_redirect_link"))){
                    creationMessage = creationMessage.replace(rb.getString("admp.mgmt.o365.delayed_task_redirect_link"), "");
                }
                // Line breaks are removed so the message stays on one cell line in the exported
                // file.
                creationMessage = creationMessage.replace("<br/>", "");
                resultProps.put("CREATION_MESSAGE", creationMessage);
                resultIDProps.put(604, creationMessage);
            }
            
            resultValueList.add(resultProps);
            resultValueIDList.add(resultIDProps);
        }
        if(!action.equals("")){
            inputParams.put("action", rb.getString(action));
        }
        
        String actionText = "";
        // The fallback actionId is audited only when the form bean carries no actionId of its own;
        // a bean-supplied id always wins at line 190.
        Integer actionId = 0;
        FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
        // Only the four template categories below override reportFileName, actionText and
        // actionId; any other category keeps the caller's file name, an empty actionText and
        // actionId 0.
        if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userCreationTemplateCategoryId) == 0) {
            reportFileName = "UserCreationStatus";
            actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_mod_obj";
            actionId = 1003;
        }
        else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.contactCreationTemplateCategoryId) == 0) {
            reportFileName = "ContactCreationStatus";
            actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_contacts";
            actionId = 1061;
        }
        else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.groupCreationTemplateCategoryId) == 0) {
            reportFileName = "GroupCreationStatus";
            actionText = "admp.deleg.hdt_deleg.cre_role.action_name.cre_group";
            actionId = 1056;
        }
        else if (fcBulkExecuteFormBean.getTemplateCategoryId().compareTo(FcExecuteActionConstants.userModificationTemplateCategoryId) == 0) {
            reportFileName = "UserModificationStatus";
            actionText = "admp.deleg.hdt_deleg.cre_role.action_name.mod_users";
            actionId = 1010;
        }
        CSVUserAction.exportResultsForAttributes(reportFileName, reportType, resultValueList, resultValueIDList, modifiedsortedColumnsList, inputParams, request, response);
        if (PrivacyHandler.getInstance().isExportAuditEnabled()) {
            actionId = fcBulkExecuteFormBean.getActionId() == null ? actionId.intValue() : fcBulkExecuteFormBean.getActionId().intValue();
            DataImportExportAudit.auditDataFlow(System.currentTimeMillis(), loginId, HelpdeskUtil.getLoginUserName(loginId),
                    request.getRemoteAddr(), "admp.deleg.hdt_deleg.cre_role.text.ad_management", actionText, actionId,
                    "-", Boolean.FALSE, reportFileName + "." + reportType, reportType.toLowerCase(),
                    "-", resultValueList.size());
        }
    }
    
    /**
     * Removes the selected rows from a modify-using-template task: each selected GUID found in the
     * task's objects is audited, then all found objects are deleted in one call. Returns false if
     * any audit update or the delete fails.
     */
    public boolean deleteModifyUsingTemplateTasks(WFTask wfTask, HttpServletRequest request, WFTaskAuditActivities auditActivities, JSONArray selectedGuidArray) {
        boolean isSuccess = true;
        Long loginId = ClientUtil.getSessionLoginId(request);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request.getLocale());
        HashMap userRequestDetails = wfTask.getRequestUserCreationDetails();
        Long templateCategoryId = null;
        
        // Unlike dynamicExport, this loop does not break, so the last templateCategoryId input
        // wins; templateCategoryId must be set or line 223 throws a NullPointerException.
        for (AdmpInput admpInput:wfTask.getInputList()){
            if (admpInput.getName().equalsIgnoreCase("templateCategoryId")){
                templateCategoryId = new Long(admpInput.getValue());
            }
        }
        
        FcBulkExecuteFormBean fcBulkExecuteFormBean = new FcBulkExecuteFormBean();
        
        String domainName = (String) userRequestDetails.get("DOMAIN_NAME");
        String templateName = (String) userRequestDetails.get("TEMPLATE_NAME");
        
        Long  layoutId = (Long) userRequestDetails.get("LAYOUT_ID");
        Long  userCreationId = (Long) userRequestDetails.get("USER_CREATION_ID");
        
        // A task with an empty template name and layout -1 falls back to the category's default
        // layout; layoutId must be non-null here or unboxing throws.
        if (templateName != null && templateName.equals("") && layoutId == -1L) {
            layoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, false);
        }
        
        fcBulkExecuteFormBean.initBean(request, templateCategoryId.toString(), userCreationId, layoutId, domainName);
        
        auditActivities.setAuditActivityType(WFRequestUtil.TASK_OBJECT_ACTIVITY_TYPE);
        auditActivities.setAuditActivitySubType(WFRequestUtil.TASK_OBJECT_REMOVED);
        
        auditActivities.updateBoardId();
        auditActivities.updateIsCSVImportActionType();
        auditActivities.setIsCVCRequest();
        // CVC requests are audited as CVC row removals instead of plain task object removals.
        if (auditActivities.isCVCRequest()) {
            auditActivities.setAuditActivityType(WFRequestUtil.CVC_ROW_REMOVED);
        }
        
        JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, (Long)null, userCreationId, fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName(), loginId, rb, -1, -1, null, ClientUtil.getAuthObject(request), fcBulkExecuteFormBean.getActionId(), false, fcBulkExecuteFormBean.getDPValues());
        JSONObject columnsList = fcBulkExecuteFormBean.getColumnsList();
        FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray,columnsList);
        JSONArray objectsList = FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);
        ArrayList<Long> objectUniqueIdsList = new ArrayList<Long>();
        
        // Maps each GUID to its position in objectsList so every selected GUID is looked up once;
        // GUIDs not in the task are ignored.
        HashMap<String,Integer> gUIDVsObjectsDetailsIndexMap = new HashMap<String,Integer>();
        for (int indx=0; indx<objectsList.length(); indx++) {
            JSONObject currentObject = (JSONObject) objectsList.get(indx);
            gUIDVsObjectsDetailsIndexMap.put(currentObject.get("objectGuid").toString(), indx);
        }
        for (int ai=0; ai<selectedGuidArray.length(); ai++) {
            String selectedGUID = selectedGuidArray.getString(ai);
            if (gUIDVsObjectsDetailsIndexMap.containsKey(selectedGUID)) {
                JSONObject objectDetails = (JSONObject) objectsList.get(gUIDVsObjectsDetailsIndexMap.get(selectedGUID));

                Long uniqueObjectIndexId = objectDetails.getLong("objectIndexId");
                objectUniqueIdsList.add(uniqueObjectIndexId);
                JSONArray mObjectDetailsArray = new JSONArray();
                mObjectDetailsArray.put(objectDetails);
                // Once one audit update fails, later ones are skipped by the short-circuit, but
                // their ids were already added and are still passed to the delete.
                isSuccess = isSuccess && auditActivities.updateAuditActivities(new JSONObject(), uniqueObjectIndexId, mObjectDetailsArray, new JSONArray());
            }
        }        
        
        // The delete runs only if every audit update succeeded.
        isSuccess = isSuccess && FcExecuteFormFlow.deleteSingleObject(fcBulkExecuteFormBean.getObjectCreationId(), objectUniqueIdsList, fcBulkExecuteFormBean.getTemplateCategoryId());
        
        return isSuccess;
    }
    
    /**
     * Handles the request to remove selected result rows from one or more tasks of a workflow
     * request and replies with JSON holding the status, a message and the per-task result counts.
     */
    public void deleteWFResultRows(HttpServletRequest request,HttpServletResponse response) {
        try {
            JSONObject responseObj = new JSONObject();
            JSONObject requestParams = new JSONObject(request.getParameter("params"));
            boolean isRefreshRequired = false;
            JSONArray selectedGuidArray = requestParams.getJSONArray("selectedList");
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            Long loginId = ClientUtil.getSessionLoginId(request);
            Long requestId = requestParams.getLong("requestId");
            
            JSONObject wfTaskDetailsJson = requestParams.getJSONObject("wfTaskDetails");
            String comments = wfTaskDetailsJson.getString("comments");
           
            // taskDetailsId may hold several ids separated by commas; each must parse as a Long or
            // the whole request fails into the catch.
            String[] taskDetailsIdList = wfTaskDetailsJson.get("taskDetailsId").toString().split(",");
            
            String message = rb.getString("admp.workflow.workflow_result.text.successfully_removed_objects");
            
            WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
            Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfViewRequest, loginId, requestId);
            
            // Users without edit rights get only isAuthorized false, and nothing is removed.
            if (!isAuthourized.get("isAllowToEdit")) {
                responseObj.put("isAuthorized", false);
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            
            Boolean isSuccess=true;
            JSONObject wfTaskCount = new JSONObject();
            for (int i=0; i<taskDetailsIdList.length; i++) {
                Long taskDetailsId = Long.parseLong(taskDetailsIdList[i]);
                WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
                Long requestActionId = wfTask.getRequestActionId();
                WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId, taskDetailsId, loginId);
                auditActivities.setComments(comments);
                LOGGER.info(String.format("Going the delete GUIDs for the requestId: %s by loginId: %s; taskDetailsId: %s; Comments::: %s;", requestId,loginId,taskDetailsId,comments));
                // Only modify-user tasks change the stored objects, so only they require the
                // client to refresh.
                if (requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) {
                    isRefreshRequired = true;
                    isSuccess = isSuccess && deleteModifyUsingTemplateTasks(wfTask, request, auditActivities, selectedGuidArray);
                }
                else{
                    auditActivities.updateBoardId();
                    auditActivities.updateIsCSVImportActionType();
                    auditActivities.setIsCVCRequest();
                    if (auditActivities.isCVCRequest()) {
                        auditActivities.setAuditActivityType(WFRequestUtil.CVC_ROW_REMOVED);
                    }
                    // Unlike the modify branch, this assignment does not combine with earlier
                    // results, so a later success hides an earlier failure in the final isSuccess.
                    isSuccess = auditActivities.updateAuditActivities(new JSONObject(), Long.valueOf(-1L), new JSONArray(), selectedGuidArray);
                }
                LOGGER.info(String.format("Delete object guid operation status: %s; currentWorkFlow status: %s;", isSuccess, auditActivities.getBoardId()));
                if(!isSuccess){
                    message = rb.getString("admp.workflow.workflow_result.text.error_occurred_while_delete");
                }
                // The count is read after the removal so the client can show each task's updated
                // result count.
                Long count = wfTask.getReqActionResultCount();
                wfTaskCount.put(taskDetailsId.toString(), count);
            }
            // The request's modified time is updated even when a removal failed.
            WorkFlow.updateWFModifiedTime(requestId);
            responseObj.put("isSuccess", isSuccess);
            responseObj.put("message", message);
            responseObj.put("isRefreshRequired", isRefreshRequired);
            responseObj.put("objectCounts", wfTaskCount);
            ClientUtil.writeJSONResponse(response, responseObj);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

}
