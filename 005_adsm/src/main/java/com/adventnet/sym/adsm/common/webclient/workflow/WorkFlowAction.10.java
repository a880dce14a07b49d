package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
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
	 * This method checks, for each task of the request, whether any of the
	 * selected objects exist in that task's data and returns the ids of the
	 * tasks that have none.
	 * @param request
	 * @param response
	 */
	public void checkObjectCount(HttpServletRequest request, HttpServletResponse response) {
		boolean isReqMonitorFlow = true;
		Integer categoryId = 0;
		try {
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			Long loginId = ClientUtil.getSessionLoginId(request);
			JSONArray emptyTaskId = new JSONArray();
			SelectQuery reqMonitorFlowCheckQuery = new SelectQueryImpl(Table.getTable("ADSMRequests"));
			Join join1 = new Join("ADSMRequests","ADSMRequestDetails",new String[]{"REQUEST_ID"},new String[] {"REQUEST_ID"},1);
			reqMonitorFlowCheckQuery.addJoin(join1);
			reqMonitorFlowCheckQuery.addSelectColumn(Column.getColumn(null, "*"));
			reqMonitorFlowCheckQuery.setCriteria(new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), requestId, 0));
			try {
				DataObject dataObject = CommonUtil.getPersistence().get(reqMonitorFlowCheckQuery);
				if (!dataObject.isEmpty()) {
					Row requestRow = dataObject.getRow("ADSMRequests");
					isReqMonitorFlow = (Boolean) requestRow.get("IS_REQ_MONITOR_FOLLOWED");
					Row reqDetailsRow = dataObject.getRow("ADSMRequestDetails");
					categoryId = (Integer) reqDetailsRow.get("CATEGORY");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (categoryId.equals(WorkFlowUtil.WF_CATEGORY_PERMISSION_MANAGEMENT)) {
				String[] selectedSidList = FcJSONUtility.getStringArray(requestParams.getJSONArray("selectedList"));
				JSONObject wfTaskDetailsJson = requestParams.getJSONObject("wfTaskDetails");
				String[] taskDetailsIdList = wfTaskDetailsJson.get("taskDetailsId").toString().split(",");
				for (int i = 0; i < taskDetailsIdList.length; i++) {
					try {
						Long taskId = Long.parseLong(taskDetailsIdList[i]);
						DataObject dObj = WorkFlowUtil.getCVCDataObject(taskId);
						Criteria c = new Criteria(Column.getColumn("WFCVCDataSummary", "UNIQUE_ID"), selectedSidList, 9);
						c = c.and(new Criteria(Column.getColumn("WFCVCDataSummary", "REQ_MONITOR_TASK_ID"), taskId, 0));
						c = c.and(new Criteria(Column.getColumn("WFCVCDataSummary", "IS_REMOVED"), false, 0));
						Iterator it = dObj.getRows("WFCVCDataSummary",c);
						if(!it.hasNext()){
							emptyTaskId.put(taskId);
						} 
					}catch (Exception e) {
						e.printStackTrace();
					}
				} 	
			} else {
				if (isReqMonitorFlow) {
					JSONArray selectedGuidList = requestParams.getJSONArray("selectedList");
					String[] selectedSidList = FcJSONUtility.getStringArray(selectedGuidList);
					String[] taskDetailsIdList = requestParams.getJSONObject("wfTaskDetails").get("taskDetailsId").toString().split(",");
					for (int i = 0; i < taskDetailsIdList.length; i++) {
						Long taskId = Long.parseLong(taskDetailsIdList[i]);
						Long reqActionId = WFRequestUtil.getRequestActionId(taskId);

						if (reqActionId.compareTo(WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID) == 0) {
							Long user_creation_id = WFRequestUtil.getUserCreationId(taskId);
							SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
							Column col = Column.getColumn(null, "*").count();

							Criteria c = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"), selectedSidList, 9)
									.and(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), user_creation_id, 0);
							query.addSelectColumn(col);
							query.setCriteria(c);
							int rowCount = DBUtil.getCount(query);

							if (rowCount == 0) {
								emptyTaskId.put(taskId);
							}
						} else if (reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0) {
							Long user_creation_id = WFRequestUtil.getUserCreationId(taskId);
							SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkObjectIndexDetails"));
							Column col = Column.getColumn(null, "*").count();
							Criteria c = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_GUID"), selectedSidList, 9);
							c = c.and(new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), user_creation_id, 0));
							query.addSelectColumn(col);
							query.setCriteria(c);
							int rowCount = DBUtil.getCount(query);

							if (rowCount == 0) {
								emptyTaskId.put(taskId);
							}
						} else {
							SelectQuery query = new SelectQueryImpl(Table.getTable("REQMONITORTASKRESULTDETAILS"));
							Column col = Column.getColumn(null, "*").count();
							Criteria c = new Criteria(Column.getColumn("REQMONITORTASKRESULTDETAILS", "REQ_MONITOR_TASK_ID"), taskId, 0);
							c = c.and(new Criteria(Column.getColumn("REQMONITORTASKRESULTDETAILS", "OBJECT_GUID"), selectedSidList, 9));
							query.addSelectColumn(col);
							query.setCriteria(c);
							int rowCount = DBUtil.getCount(query);

							if (rowCount == 0) {
								emptyTaskId.put(taskId);
							}
						}
					}
					if(emptyTaskId.length() == 0){
						Hashtable hash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId,loginId);
						Boolean isMacroBasedTechnician = (Boolean)hash.get("IS_ASSIGNED_BY_MACRO");
						if(isMacroBasedTechnician){
							String macro = (String) hash.get("MACRO");
							Hashtable macroCountHash = WFAssigneeMacroHandler.getObjectsForTechnician(macro, requestId,loginId);
							if(selectedGuidList.length() == macroCountHash.size()){
								for(int i =0; i<taskDetailsIdList.length; i++){
									Long taskId = Long.parseLong(taskDetailsIdList[i]);
									emptyTaskId.put(taskId);
								}
							}
						} 
					}
				} else if (!isReqMonitorFlow) {
					responseObj.put("emptyTask", "false");
				}
			}
			responseObj.put("emptyTaskId",emptyTaskId);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method is used to update assignee for specified requestId.
	 * @param request
	 * @param response
	 */
	public void updateAssignee(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			String message = rb.getString("admp.mgmt.common.statmsg.successfully_updated");
			String status = "success";
			try{
				Long loginId = ClientUtil.getSessionLoginId(request);
				Long requestId = requestParams.getLong("requestId");
				JSONArray assigneeIdList = requestParams.getJSONArray("assigneeId");
				if(loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
					HashMap requestDetails = WorkFlow.getRequestDetails(requestId,loginId);
					Integer wFstatusId = (Integer)requestDetails.get("WFStatus");
					Long ruleId = (Long)requestDetails.get("ruleId");
					Long wFCount = (Long)requestDetails.get("WFCount");
					ArrayList<Properties> assigneeList = new ArrayList<>();
					for(int i = 0; i<assigneeIdList.length(); i++){
						Properties props = new Properties();
						props.setProperty("LOGIN_ID",assigneeIdList.getString(i));
						assigneeList.add((props));
					}
					BusinessWorkflowRule bwf = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);
					Integer nextWorkFlow = bwf.getNextElement(wFstatusId, wFCount);
					Integer statusId = wFstatusId;
					if(nextWorkFlow.equals(statusId)){
						wFstatusId = bwf.getPrevWFElementId(statusId);
					}
					WFAssigningRuleUtil.assignRequestToTechnician(assigneeList, Boolean.FALSE, requestId, 0L, (long)wFstatusId);
					WorkFlow.updateAssigneeAudit(assigneeList,requestId,wFstatusId);
				}
			}catch(Exception e){
				status = "error";
				message = rb.getString("admp.workflow.view_request.fsm.error_in_modifying_the_request");
				e.printStackTrace();
			}
			responseObj.put("status", status);
			responseObj.put("message", message);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method is used to apply template
	 * @param request
	 * @param response
	 */
	public void applyTemplate(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			Long loginId = ClientUtil.getSessionLoginId(request);
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long templateId = requestParams.getLong("templateId");
			Long requestId = requestParams.getLong("requestId");
			Long taskDetailsId = requestParams.getLong("taskDetailsId");
			String uid = requestParams.getString("uid");
			request.setAttribute("uid", uid);
			WFViewRequest wfViewRequest = new WFViewRequest(requestId,rb);
			Hashtable<String,Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfViewRequest, loginId, requestId);
			if(!isAuthourized.get("isAllowToEdit")){
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return; 
			}
			wfViewRequest.updateWFTaskDetails();
			WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
			HashMap requestDetails = WorkFlow.getRequestDetails(requestId,loginId);
			String workflowStatus = rb.getString((String)requestDetails.get("workflowStatus"));
			Long userCreationID = wfTask.getUserCreationId();
			LOGGER.info(String.format("Going to apply the templateId: %s to the requestId: %s by loginId: %s; userCreationId: %s; workflowStatus: %s",templateId,requestId,loginId,userCreationID,workflowStatus));
			HashMap resultMap = wfTask.getRequestUserCreationDetails();
			Long templateCategoryId = null;
			for(AdmpInput admpInput : wfTask.getInputList()){
				if(admpInput.getName().equalsIgnoreCase("templateCategoryId")){
					templateCategoryId = new Long(admpInput.getValue());
				}	
			}
			String domainName = (String) resultMap.get("DOMAIN_NAME");
			Long layoutId = (Long)resultMap.get("LAYOUT_ID");
			Hashtable fcBulkExecuteParams = new Hashtable();
			fcBulkExecuteParams.put("objectCreationId", userCreationID);
			fcBulkExecuteParams.put("domainName", domainName);
			fcBulkExecuteParams.put("templateCategoryId",templateCategoryId);
			fcBulkExecuteParams.put("dpValues", FcLayoutUtil.getDPValues(templateCategoryId, loginId,domainName, rb,true));
			fcBulkExecuteParams.put("selectedLayoutId", templateId);
			fcBulkExecuteParams.put("isWorkflowMode",true);
			Long oldLayoutId  = null;
			if (layoutId == -1L) {
				oldLayoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, false);
			} else {
				oldLayoutId = layoutId;
			}
			FcBulkExecuteFormFlow.applyTemplateForBulkObjects(request, oldLayoutId , fcBulkExecuteParams);
			WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId, taskDetailsId, loginId);
			auditActivities.setAuditActivityType(WFRequestUtil.TASK_ACTIVITY_TYPE);
			auditActivities.updateBoardId();
			auditActivities.updateIsCSVImportActionType();
			String selectedTemplateName = FcLayoutViewHandler.getLayoutName(templateId, null);
			String oldTemplateName = FcLayoutViewHandler.getLayoutName(oldLayoutId, null);
			JSONObject fieldChangesHistory = new JSONObject();
			fieldChangesHistory.put("filedName", "admp.popup.common.label_template_name");
			fieldChangesHistory.put("oldValue", oldTemplateName);
			fieldChangesHistory.put("newValue", selectedTemplateName);
			auditActivities.updateAuditActivities(fieldChangesHistory, -1L,new JSONArray(),new JSONArray());
			if(WorkFlowUserHandler.isRequester(loginId)){
				AdmpInput admpInput = new AdmpInput("templateName",templateId.toString(),false);
				auditActivities.updateReqMonitorTaskToWFBoradStatus(admpInput);
			}
			WorkFlow.updateWFModifiedTime(requestId);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception ex) {
			LOGGER.info("Exception occurred while applying template in workflow mode");
			ex.printStackTrace();
		}
	}
	
	/**
	 * This method is used to update inputs. 
	 * @param request
	 * @param response
	 */
	public void updateInputs(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			Long reqMonitorTaskId =  requestParams.getLong("reqMonitorTaskId");
			String paramName = requestParams.getString("paramName");
			String paramValue = requestParams.getString("paramValue");
			long loginId = ClientUtil.getSessionLoginId(request);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(Long.valueOf(loginId));
			WFViewRequest wfViewRequest = new WFViewRequest(requestId,rb);
			Hashtable<String,Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfViewRequest, loginId, requestId);
			if(!isAuthourized.get("isAllowToEdit")){
				responseObj.put("isAuthorized", false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			wfViewRequest.updateWFTaskDetails();
			WFTask wfTask = wfViewRequest.getWFTask(reqMonitorTaskId);
			wfTask.updateInputValues(paramName,paramValue);
			Long reqActionId = wfTask.getRequestActionId();
			JSONObject detailsJson = requestParams.getJSONObject("inputDetails");
			String oldValue = detailsJson.getString("oldValue");
			JSONObject fieldChangesHistory = new JSONObject();
			fieldChangesHistory.put("filedName",rb.getString("admp.mgmt.fc_layout_common.text_container"));
			fieldChangesHistory.put("oldValue",oldValue);
			fieldChangesHistory.put("newValue",paramValue);
			WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId, wfTask.getReqMonitorTaskId(), loginId);
			auditActivities.updateBoardId();
			auditActivities.updateIsCSVImportActionType();
			if (reqActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0
					||reqActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || reqActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0
					||reqActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) == 0|| reqActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0
					||reqActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID) == 0) {
				auditActivities.setAuditActivityType(WFRequestUtil.TASK_OBJECT_ACTIVITY_TYPE);
				auditActivities.setAuditActivitySubType(WFRequestUtil.TASK_OBJECT_MODIFIED);
			} else if (Arrays.asList(WorkFlowUtil.MOVE_OBJECT_ACTION_IDS).contains(reqActionId)) {
				auditActivities.setAuditActivityType(WFRequestUtil.TASK_ACTIVITY_TYPE);
			}
			auditActivities.updateAuditActivities(fieldChangesHistory, -1L,new JSONArray(),new JSONArray());
			WorkFlow.updateWFModifiedTime(requestId);
			ClientUtil.writeJSONResponse(response, responseObj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
