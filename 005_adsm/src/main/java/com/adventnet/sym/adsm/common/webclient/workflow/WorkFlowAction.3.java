package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskSet;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroHandler;
import com.adventnet.sym.adsm.common.server.workflow.assigneemacro.WFAssigneeMacroUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleHandler;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflow;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowAction extends DispatchAction
{
	private static boolean getAuthorizationForWorkflowTemplate(String actionName, HttpServletRequest request, String domain){
		Long templateCategoryId = null;
		if(actionName.equals("admp.reports.report_actions.create_request.options.create_user")){
			templateCategoryId = FcExecuteActionConstants.userCreationTemplateCategoryId;
		}else if(actionName.equals("admp.reports.report_actions.create_request.options.create_group")){
			templateCategoryId = FcExecuteActionConstants.groupCreationTemplateCategoryId;
		}else if(actionName.equalsIgnoreCase("admp.deleg.hdt_deleg.cre_role.action_name.cre_comp")){
			templateCategoryId = FcExecuteActionConstants.computerCreationTemplateCategoryId;
		}else if(actionName.equalsIgnoreCase("admp.workflow.layout.createrequest.category_modify_users_by_csv")){
			templateCategoryId = FcExecuteActionConstants.userModificationTemplateCategoryId;
		}else if(actionName.equalsIgnoreCase("admp.workflow.layout.createrequest.category_single_group_modification")){
	        templateCategoryId = FcExecuteActionConstants.userModificationTemplateCategoryId;
		}else{
			return true;
		}
		Long actionIdWfTemplate = FcLayoutViewHandler.getActionIdForChangingWorkflowTemplate(templateCategoryId);
		return ClientAuthorizationUtil.isAuthorizedForChooseTemplate(request, domain, actionIdWfTemplate);
	}
	
	public void viewRequests(HttpServletRequest aRequest,HttpServletResponse aResponse)
    {
        Long loginId = ClientUtil.getSessionLoginId(aRequest);
		try
		{
            JSONObject responseObj = new JSONObject();
            Long requestId = Long.parseLong(aRequest.getParameter("requestId"));
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(aRequest);
            String isAssociateAssigningRuleCompleted = ADSMPersUtil.getSyMParameter("IsAssociateAssigningRuleCompleted");
	    if(isAssociateAssigningRuleCompleted.equalsIgnoreCase("false")){
	    		WFRuleHandler.checkAndAssociateAssigningRule(requestId);
	    }
            WFViewRequest wfviRequest = new WFViewRequest(requestId, loginId, rb);
            ArrayList taskDetailsIdList = new ArrayList();
            BusinessWorkflow businessWF = new BusinessWorkflow(requestId, loginId);
            
            Long requestMode = wfviRequest.getRequestMode();
            if(requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE) && System.currentTimeMillis() >= wfviRequest.getExpiryTime() && WorkFlowUtil.isAllowToRejectRequest(requestId)) {
            	ACCUtil.processExpiredRequests(wfviRequest, rb);
            }
            Long scheduleId = 0L;
			ArrayList<WFTaskSet> wfTaskSetList = wfviRequest.getInstantTaskSetList();
			for( WFTaskSet wfTaskSet : wfTaskSetList)
			{
			    scheduleId = wfTaskSet.getScheduleId();
			    for( WFTask workFlowTask : wfTaskSet.getAdmpTaskList() )
				{
				    Long reqMonitorTaskId = workFlowTask.getReqMonitorTaskId();
				    if(wfviRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)){ 
				    	Boolean preventSelfCertify = ACCUtil.getACCSettings(scheduleId, "SCHEDULE_ID").optBoolean("PREVENT_SELF_CERTIFICATION", false); 
					HashMap<String,Integer> certDetailsCount = WFRequestUtil.getCertificationDetailsCount(loginId,preventSelfCertify,"",workFlowTask);
					Integer totalCount = 0;
					for (Map.Entry<String,Integer> entry : certDetailsCount.entrySet()) totalCount+=entry.getValue();	
				    	workFlowTask.setCertificationObjCount(certDetailsCount);
				    	workFlowTask.setReqActionResultCount(Long.valueOf(totalCount.toString()));
					}
					else {
				        workFlowTask.setReqActionResultCount(workFlowTask.getReqActionResultCount(loginId));
					}
				    if(businessWF.isAllowToModifyRequestData(workFlowTask.isExecuted())){
				    	taskDetailsIdList.add(reqMonitorTaskId);
				    }
				}
			}
			
			WFTaskSet firstTaskSet = wfTaskSetList.get(0);
			WFTask firstTask = (WFTask)firstTaskSet.getAdmpTaskList().get(0);
			Long firstReqMonitorTaskId = firstTask.getReqMonitorTaskId();
			Long reqActionId = firstTask.getRequestActionId();
			responseObj.put("isAuthorizedForWorkflowTemplate",getAuthorizationForWorkflowTemplate(firstTask.getReqActionName(),aRequest,wfviRequest.getDomainName()));
			boolean isUnclosedCommittedRequest = wfviRequest.isUnclosedCommittedRequest();
			
			//Authorize user to resend request for failed objects.
			boolean canResendRequest = loginId.equals(wfviRequest.getRequester());
			if (wfviRequest.getRequestMode().longValue() == 1 && (!canResendRequest)){
			    canResendRequest = isResendRequestForLogin(loginId, requestId);
			}

			if(!canResendRequest){
			    canResendRequest = WorkFlowUserHandler.isAuthorizedToManageFailedRequests(requestId, loginId);
			}
			responseObj.put("canResendRequest",canResendRequest);

			if( (reqActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0
				|| reqActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) ==0
				|| reqActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) ==0
				|| reqActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID) ==0
				|| reqActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) ==0
				|| reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) ==0
				|| reqActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) ==0)
				&& isUnclosedCommittedRequest && canResendRequest && !FcLayoutViewHandler.isAllObjectsSucceeded(firstTask.getUserCreationId()) 
				&& reqActionId.compareTo(WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID)!=0
				&& reqActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID)!=0
				&& reqActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID)!=0
			)
			{
				responseObj.put("resendRequestLink",true);
				responseObj.put("requestId",requestId);
				responseObj.put("taskDetailsId",firstReqMonitorTaskId);
				responseObj.put("info", rb.getString("admp.mgmt.gpo_mgmt_some_err_occ"));
			 } 
			wfTaskSetList = wfviRequest.getSuccessiveTaskSetList();
			for(WFTaskSet wfTaskSet : wfTaskSetList) {
			    for( WFTask workFlowTask : wfTaskSet.getAdmpTaskList() ) {
			        Long reqMonitorTaskId = workFlowTask.getReqMonitorTaskId();
			        workFlowTask.setReqActionResultCount(workFlowTask.getReqActionResultCount(loginId));
				if(businessWF.isAllowToModifyRequestData(workFlowTask.isExecuted())){
					taskDetailsIdList.add(reqMonitorTaskId);
				}
			    }
			}

			WorkFlowClientUtil.viewRequest(wfviRequest, aRequest, responseObj);

			String taskDetailsIdString = taskDetailsIdList.toString();
			taskDetailsIdString = taskDetailsIdString.substring(1, taskDetailsIdString.length()-1).replaceAll("\\s", "");
			responseObj.put("taskDetailsIdList", taskDetailsIdString);
				
			if( requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE) ){ 
			    Hashtable hash = WFAssigneeMacroUtil.getMacroBasedTechnicianHash(requestId, loginId);
			    String macro = (String)hash.get("MACRO");
                JSONObject accSettings = ACCUtil.getACCSettings(scheduleId, "SCHEDULE_ID");
			    JSONObject expireTimeDetails = WorkFlowUtil.getExpireTimeDetails(wfviRequest.getExpiryTime(), wfviRequest.getRequestId(), rb);

			    JSONObject accDetails = new JSONObject();
                accDetails.put("accSettings", accSettings);
			    accDetails.put("requestId", wfviRequest.getRequestId());
			    accDetails.put("boardId", wfviRequest.getNextWorkflowStatus());
			    accDetails.put("isResOwnerMacroTechnician", (WFAssigneeMacroHandler.RESOURCE_OWNER_MACRO.equalsIgnoreCase(macro)));
			    accDetails.put("inlineMultiValue", true);
			    
			    responseObj.put("accDetails", accDetails);
			    responseObj.put("isACC", true);
			    responseObj.put("expiryTime", expireTimeDetails.optString("expiryTime"));
			    responseObj.put("showExpireAlert", expireTimeDetails.optBoolean("showExpireAlert", false));
			}
			
			responseObj.put("wfDetails", WorkFlowClientUtil.getRequestWorkFlowDetailsObj(requestId, loginId, rb));
			boolean isDemo = CommonUtil.isDemo();
			boolean isWFTaskExecutionCompleted = !isDemo && WorkFlowUtil.isWFTaskExecutionCompleted(firstTaskSet.getReqMonitorId());
			responseObj.put("isWFTaskExecutionCompleted", isWFTaskExecutionCompleted);
		 	ClientUtil.writeJSONResponse(aResponse, responseObj);
		 }
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}
	
	// True when the login created the request's automation or is mapped to its schedule.
	private boolean isResendRequestForLogin(Long loginId, Long requestId) {
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReqMonitorTaskSet"));
			query.addJoin(new Join("ADSMReqMonitorTaskSet","ScheduleIdVsLoginIdMapping",new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},1));
			query.addJoin(new Join("ADSMReqMonitorTaskSet","ADSMAutomation",new String[] {"SCHEDULE_ID"},new String[] {"SCHEDULE_ID"},2));
			Criteria cr = (new Criteria(Column.getColumn("ADSMAutomation","CREATED_BY"),loginId,0)).or(new Criteria(Column.getColumn("ScheduleIdVsLoginIdMapping","LOGIN_ID"),loginId,0)).and(new Criteria(Column.getColumn("ADSMReqMonitorTaskSet","REQ_MONITOR_ID"),requestId,0));
			query.setCriteria(cr);
			query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_ID"));
			query.addSelectColumn(Column.getColumn("ADSMReqMonitorTaskSet", "REQ_MONITOR_TASKSET_ID"));
			query.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"));
			query.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping", "SCHEDULE_ID"));
			query.addSelectColumn(Column.getColumn("ScheduleIdVsLoginIdMapping", "LOGIN_ID"));
			DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
			if( dataObject.getRow("ADSMReqMonitorTaskSet") == null) {
				return false;
			}				
			return true;
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return false;
		}
	}	
	public void getRequestHistory(HttpServletRequest aRequest,HttpServletResponse aResponse) {
		try
		{
			JSONObject responseObj = new JSONObject();
			Long loginId = ClientUtil.getSessionLoginId(aRequest);
			Long requestId = Long.parseLong(aRequest.getParameter("requestId"));
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(aRequest);
			WFViewRequest wfviRequest = new WFViewRequest(requestId,rb);
			if(!ClientAuthorizationUtil.isAuthorized(aRequest, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)){
				Hashtable<String , Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfviRequest, loginId, requestId);
				if(!(isAuthourized.get("isAuthorizedToManage")) && !(isAuthourized.get("isAuthorizedToView"))){
					ClientUtil.writeAsUnauthorizedRequest(aResponse);
					return;
				}
			}
			Hashtable dateTimeFormat 		= DateTimeUtil.getDateTimeFormats(loginId);
			String dateFormat = (String)dateTimeFormat.get("dateFormat");
			String timeFormat = (String)dateTimeFormat.get("timeFormat");
			SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
			
			dateFormatter.setTimeZone(TimeZone.getTimeZone(String.valueOf(dateTimeFormat.get("timeZone"))));
			SimpleDateFormat timeFormatter = new SimpleDateFormat(timeFormat);
			timeFormatter.setTimeZone(TimeZone.getTimeZone(String.valueOf(dateTimeFormat.get("timeZone"))));
			JSONArray historyJSON = wfviRequest.getRequestHistory(rb, loginId, timeFormatter);
			JSONArray params = new JSONArray(aRequest.getParameter("params"));
			for(int i = 0 ; i < params.length() ; i++) {
				JSONObject paramObj = params.getJSONObject(i);
				boolean getCertificationHistoy = wfviRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE);
				JSONObject objectHistory = WorkFlowUtil.getObjectHistory(requestId, paramObj.getLong("requestAction"), paramObj.getLong("taskDetailsId"), rb, loginId, paramObj.optString("reqActionName"), getCertificationHistoy);
				Iterator iterator = objectHistory.keys();
				while(iterator.hasNext()) {
					String time = (String)iterator.next();
					JSONObject objectJSON = objectHistory.getJSONObject(time);
					objectJSON.put("timestamp", Long.parseLong(time));
					historyJSON.put(objectJSON);
				}
			}
			
			JSONObject datesJSON = new JSONObject();
			for(int i = 0; i < historyJSON.length(); i++) {
				String date = dateFormatter.format(new Date(historyJSON.getJSONObject(i).getLong("timestamp")));
				datesJSON.append(date,historyJSON.getJSONObject(i));
			}
			JSONArray returnArr = new JSONArray(); 
			for(String date : datesJSON.keySet()) { 
				JSONObject returnObj = new JSONObject();
				returnObj.put("date",date);
				JSONArray dataJSON = new JSONArray();
				JSONArray dateArray = datesJSON.getJSONArray(date);
				for(int i = 0; i < dateArray.length(); i++){
					JSONObject temp = dateArray.getJSONObject(i);
					temp.put("index", i);
				        JSONObject tableLayout = new JSONObject();
				        tableLayout.put("enableScrollbar",true);
				        tableLayout.put("applyfloatThead",true);
				        tableLayout.put("reflowTHead",false);
				        tableLayout.put("tableMaxHeight",275);
				        tableLayout.put("showToolbar",false);
				        tableLayout.put("hasNavigate",false);
				        tableLayout.put("isSingleOrMultiple",0);
					temp.put("tableLayout", tableLayout);
					dataJSON.put(temp);	
				}
				List<JSONObject> dataList = new ArrayList<>();
				for (int i = 0; i < dataJSON.length(); i++) {
				    dataList.add(dataJSON.getJSONObject(i));
				}
				dataList.sort(Comparator.comparing((JSONObject lhs) -> lhs.getLong("timestamp")));
				returnObj.put("data", dataList);
				returnArr.put(returnObj);
			}
			
			responseObj.put("history", FcJSONUtility.sortJsonArray(returnArr,"date"));
			ClientUtil.writeJSONResponse(aResponse, responseObj);
		}
		catch(Exception exp)
		{
		    exp.printStackTrace();
		}
	}
}
