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
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkFlowAction extends DispatchAction
{  
	private static final Logger LOGGER = Logger.getLogger("WFLogger");
	   
	public ActionForward deleteSingleObject(ActionMapping mapping,ActionForm form, HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject responseObj = new JSONObject();
			Long requestId = new Long(request.getParameter("requestId"));
			Long objectIndexId = new Long(request.getParameter("objectIndexId"));
			Long taskDetailsId = new Long(request.getParameter("taskDetailsId"));
			WFViewRequest wfViewRequest = new WFViewRequest(requestId,rb);
			wfViewRequest.updateWFTaskDetails();
			WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
			Long userCreationID = wfTask.getUserCreationId();
			if(wfTask.getRequestActionId().equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)){
				FcExecuteFormFlow.deleteSingleObject(userCreationID,objectIndexId,6L);
			}
			else{
				WorkFlowUtil.deleteUserCreationRequest(objectIndexId);
			}
			responseObj.put("ID", objectIndexId);
			ClientUtil.writeJSONResponse(response, responseObj);			
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	public void getSSPWFRequest(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			Long taskDetailsId = requestParams.getLong("taskDetailsId");
			Long loginId = ClientUtil.getSessionLoginId(request);
			AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
			WFViewRequest wfviRequest = new WFViewRequest(requestId,rb);
			wfviRequest.updateWFTaskDetails();
			WFTask wfTask = wfviRequest.getWFTask(taskDetailsId);
			Hashtable requestTableFilters = new Hashtable();
			Integer range =1;
			requestTableFilters.put("RANGE", range);
			requestTableFilters.put("FROM_INDEX", 1l);
			requestTableFilters.put("ascending", "true");
			requestTableFilters.put("attributeId", wfTask.getSortColumnId());
			ArrayList<HashMap> ResultColumns = wfTask.getColumnList();
			Hashtable multiValues= new Hashtable();
			ArrayList requestRows =  wfTask.getRequestResultRows(requestTableFilters, ResultColumns, multiValues, loginId);
			ArrayList needColumns = new ArrayList();
			AdmpInput admpInputDetails = (AdmpInput) wfTask.getInputList().get(0);
			int i = 0;
			JSONObject inputDetails = new JSONObject();
			String[] ldapName=  new String[admpInputDetails.getMultipleInput().size()]; 
			for(FcOption admpDetails : admpInputDetails.getMultipleInput()) {
				ldapName[i++] = admpDetails.getLabel();
				inputDetails.put(admpDetails.getLabel(), admpDetails.getValue());
			}
			if(requestRows != null && !requestRows.isEmpty()) {
			
				// attribute id under which the result row holds the request message
				Integer messageAttribId=1101454;
				Object message = ((HashMap)requestRows.get(0)).get(messageAttribId);
				if(message == null)
				{
					inputDetails.put("message","-");
				}
				else
				{
					inputDetails.put("message",message);
				}
			}
			ArrayList<Hashtable>   attributeList=  ReportAttributesUtil.getAttributeProps(ldapName, "ATTRIB_LDAP_NAME", "user");
			Hashtable attrib = null;
			Set<String> tempSet1 = new LinkedHashSet<>();
			JSONObject attributes = new JSONObject();
			for (int j=0 ; j<attributeList.size();j++) 
			 {
					attrib = attributeList.get(j);
					Enumeration<String> enumeration = attrib.keys();
					JSONObject jsonObject = new JSONObject();
					while (enumeration.hasMoreElements()) {
						String keyName = (String) enumeration.nextElement();
						keyName = keyName.trim();
						Object keyValue = attrib.get(keyName);
						jsonObject.put(keyName, keyValue);
					}
					jsonObject.put("IS_SORT", false);
					jsonObject.put("SHOW_SEARCH", "false");
					attributes.put((String)jsonObject.get("ATTRIB_LDAP_NAME"),jsonObject);
					tempSet1.add((String)jsonObject.get("TABLE_NAME"));
					needColumns.add(jsonObject);  
			 }
			needColumns.add(new JSONObject(ResultColumns.get(ResultColumns.size()-1)));
			if(requestRows != null && !requestRows.isEmpty()){
				HashMap record = (HashMap) requestRows.get(0);
				ArrayList tableType = new ArrayList(tempSet1);
				Criteria criteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails","OBJECT_GUID"), (String)record.get("OBJECT_GUID"), 0);
				for (String tableName  : tempSet1) {
					if(!tableName.equalsIgnoreCase("ADSMUserGeneralDetails")) {
						criteria =criteria.and(new Criteria(Column.getColumn(tableName,"OBJECT_GUID"), (String)record.get("OBJECT_GUID"), 0));
				}
				}
				DataObject dataObject = CommonUtil.getPersistence().get(tableType, criteria);
				Iterator tableNames = attributes.keys();

				while(tableNames.hasNext()) {
				    
				    JSONObject attribute = attributes.getJSONObject((String)tableNames.next());
				    Row row = dataObject.getFirstRow(attribute.getString("TABLE_NAME"));
					attribute.put("ATTRIB_VALUE", row.get(attribute.getString("ATTRIB_COLUMN_NAME").toString()));
				 }
			
			}
			
			JSONArray resultArray = new JSONArray();
			resultArray.put(inputDetails);
			responseObj.put("columnList", needColumns);
			responseObj.put("inputDetails", resultArray);
			responseObj.put("actualDetails", attributes);
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	public void getResultRowEditActions(HttpServletRequest request, HttpServletResponse response)
	{
		try{
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long objectId = requestParams.getLong("objectId");
			String reqTableName = requestParams.getString("reqTableName");
			String reqColumnName = requestParams.getString("reqColumnName");
			Integer subCategory= requestParams.getInt("subCategory");
			responseObj.put("editActions", WorkFlowUtil.getRequestRowEditActions(subCategory, reqTableName, reqColumnName, objectId, true));
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void applyResultRowEditActions(HttpServletRequest request, HttpServletResponse response)
	{
		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
		String message = rb.getString("admp.mgmt.common.statmsg.successfully_updated");
		String status = "success";
		try{
			long loginId = ClientUtil.getSessionLoginId(request);
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			JSONObject selectedActions = requestParams.getJSONObject("selectedActions");
			Long uniqueId = requestParams.getLong("uniqueId");
			Long taskDetailsId = requestParams.getLong("taskDetailsId");
			Long requestId = requestParams.getLong("requestId");
			Hashtable<String, Boolean> isAuthourized =WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(new WFViewRequest(requestId,rb), loginId, requestId);
			if(!isAuthourized.get("isAllowToEdit")){
				responseObj.put("isAuthorized",false);
				response.setContentType("application/json");
				ClientUtil.writeJSONResponse(response, responseObj);
				return;
			}
			try{
				ArrayList<Properties> changedRows = WorkFlowUtil.updateRequestRowEditActions(selectedActions, uniqueId, taskDetailsId);
				if(!changedRows.isEmpty())
				{
					WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId,taskDetailsId,loginId);
					auditActivities.setAuditActivityType(WFRequestUtil.REQ_ROW_EDIT_ACTION_MODIFIED);
					auditActivities.updateBoardId();
					auditActivities.updateIsCSVImportActionType();
					auditActivities.setIsCVCRequest();
					JSONArray changesJSON = new JSONArray();
					for(Properties changesProp : changedRows)
					{
						changesJSON.put((Object) changesProp);
					}
					auditActivities.updateAuditActivities(new JSONObject(), -1l, changesJSON, new JSONArray());
				}
			}
			catch(Exception e){
				status = "error";
				message = rb.getString("admp.workflow.view_request.fsm.error_in_modifying_the_request");
				e.printStackTrace();
			}
			responseObj.put("taskDetailsId", taskDetailsId);
			responseObj.put("status", status);
			responseObj.put("statusMessage", message);
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void getRequestRevertDurations(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject responseObj = new JSONObject().put("durationList",WorkFlowUtil.getRequestRevertDurationsList());
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void editAdditionalExecutionActions(HttpServletRequest request, HttpServletResponse response)
	{
		long loginId = ClientUtil.getSessionLoginId(request);
		AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle(request);
		String message = rb.getString("admp.mgmt.common.statmsg.successfully_updated");
		String status="success";
		try {
			JSONObject responseObj = new JSONObject();
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			Long reqMonitorTaskId = requestParams.getLong("reqMonitorTaskId");
			Long actionId = requestParams.getLong("actionId");
			boolean isWFRequest = requestParams.getBoolean("isWFRequest");
			String valueStr = requestParams.get("value").toString();
			if(isWFRequest){
				WFViewRequest wfviRequest = new WFViewRequest(requestId,rb);
				Hashtable<String, Boolean> isAuthourized =WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfviRequest, loginId, requestId);
				if(!isAuthourized.get("isAllowToEdit")){
					responseObj.put("isAuthorized",false);
					response.setContentType("application/json");
					ClientUtil.writeJSONResponse(response, responseObj);
					return;
				}
				SelectQuery query = new SelectQueryImpl(Table.getTable("ReqExeAdditionalActionDetails"));
				query.addJoin(new Join("ReqExeAdditionalActionDetails","ReqExeAdditionalActions",new String[] {"ACTION_ID"},new String[] {"ACTION_ID"},2));
				query.addSelectColumn(Column.getColumn(null, "*"));
				Criteria c = new Criteria(Column.getColumn("ReqExeAdditionalActionDetails", "REQUEST_ID"),requestId, 0);
				c = c.and(new Criteria(Column.getColumn("ReqExeAdditionalActionDetails", "ACTION_ID"),actionId, 0));
				query.setCriteria(c);
				DataObject dObj = CommonUtil.getPersistence().get(query);
				Row r = dObj.getFirstRow("ReqExeAdditionalActionDetails");
				if(r !=null)
				{
					String actionValue = (String)r.get("ACTION_VALUE");
					if(!valueStr.equals(actionValue)){
						r.set("ACTION_VALUE", valueStr);
						dObj.updateRow(r);
						CommonUtil.getPersistence().update(dObj);
						Row actionRow= dObj.getFirstRow("ReqExeAdditionalActions");
						Properties auditProp = new Properties();
						auditProp.put("ACTION_NAME", (String)actionRow.get("INPUT_NAME"));
						auditProp.put("ACTION_ID",actionId);
						auditProp.put("OLD_ACTION_VALUE", actionValue);
						auditProp.put("NEW_ACTION_VALUE",valueStr);
						JSONArray changesJSON = new JSONArray();
						changesJSON.put((Object) auditProp);
						WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId,reqMonitorTaskId,loginId);
						auditActivities.setAuditActivityType(WFRequestUtil.REQ_ADDITIONAL_EXE_ACTION_MODIFIED);
						auditActivities.updateBoardId();
						auditActivities.updateIsCSVImportActionType();
						auditActivities.setIsCVCRequest();
						auditActivities.updateAuditActivities(new JSONObject(), -1l, changesJSON, new JSONArray());
						WorkFlow.updateWFModifiedTime(requestId);
						
					}
				}
			}
			else{
				Long singleInputId = requestParams.getLong("singleInputId");
				Criteria c = new Criteria(Column.getColumn("ReqMonitorTaskMultiInput","TASK_SINGLE_INPUT_ID"), singleInputId,0);
				c= c.and(new Criteria(Column.getColumn("ReqMonitorTaskMultiInput","CLIENT_VALUE"), "duration",0));
				DataObject dObj = CommonUtil.getPersistence().get("ReqMonitorTaskMultiInput",c);
				Row r = dObj.getFirstRow("ReqMonitorTaskMultiInput");
				if(r !=null)
				{
					String actionValue = (String)r.get("SERVER_VALUE");
					if(!valueStr.equals(actionValue)){
						r.set("SERVER_VALUE", valueStr);
						dObj.updateRow(r);
						CommonUtil.getPersistence().update(dObj);
						Properties auditProp = new Properties();
						auditProp.put("ACTION_NAME", "admp.workflow.view_request.input_details.revert_changes");
						auditProp.put("ACTION_ID",actionId);
						auditProp.put("OLD_ACTION_VALUE", actionValue);
						auditProp.put("NEW_ACTION_VALUE",valueStr);
						JSONArray changesJSON = new JSONArray();
						changesJSON.put((Object) auditProp);
						WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId,reqMonitorTaskId,loginId);
						auditActivities.setAuditActivityType(WFRequestUtil.REQ_ADDITIONAL_EXE_ACTION_MODIFIED);
						auditActivities.updateBoardId();
						auditActivities.updateIsCSVImportActionType();
						auditActivities.setIsCVCRequest();
						auditActivities.updateAuditActivities(new JSONObject(), -1l, changesJSON, new JSONArray());
						WorkFlow.updateWFModifiedTime(requestId);
						
					}
				}
			}
			responseObj.put("status", status);
			responseObj.put("message", message);
			ClientUtil.writeJSONResponse(response, responseObj);
		}
		catch(Exception e)
		{
			status = "error";
			message = rb.getString("admp.workflow.view_request.fsm.error_in_modifying_the_request");
			e.printStackTrace();
			try {
				JSONObject responseObj = new JSONObject();
				responseObj.put("status", status);
				responseObj.put("message", message);
				ClientUtil.writeJSONResponse(response, responseObj);
			}catch (Exception e2) {
				e.printStackTrace();
			}
			
		}
	}
	
	public void updateWFExecutionTime(HttpServletRequest request, HttpServletResponse response) throws Exception {
	    JSONObject responseObj = new JSONObject();
	    String message = "--";
	    Long loginId = ClientUtil.getSessionLoginId(request);
	    JSONObject requestParams = new JSONObject(request.getParameter("params"));
	    Long requestId = requestParams.getLong("requestId");
	    Long scheduleId = 0l;
	    String WFExecutionValue = requestParams.get("wfExecutionValue").toString();
	    String executionTime = WorkFlowUtil.getWFReqExecutionTime(WFExecutionValue);
	    Boolean canChangeWFScheduledTime = WorkFlowUserHandler.canChangeWFScheduledTime(requestId, WorkFlowUtil.WORKFLOW_STATUS_SCHEDULED, loginId);
	    if(canChangeWFScheduledTime)
	    {
	        WorkFlowUtil.updateWFRequestExecutionTime(requestId, executionTime);
	        message = executionTime;
			SimpleDateFormat formatter1 = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.US);
			Date executeDate = formatter1.parse(executionTime);
			SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			String executeDateValue = formatter2.format(executeDate);
	        LOGGER.info(String.format("Update the execution time of the requestId: %s by loginId: %s to %s", requestId, loginId, executeDate));
			Hashtable requestDetails = WorkFlowUtil.getWFReqestScheduleMapping("REQUEST_ID", requestId);
			if(requestDetails.size() > 0 ){
				scheduleId = (Long)requestDetails.get("SCHEDULE_ID");
			}
	        WorkFlowUtil.updateTaskInputSchedulerTime(scheduleId,executeDateValue);
	        responseObj.put("status", "success");
	    }
	    else
	    {
	        responseObj.put("status", "failed");
	    }
	    responseObj.put("newExecutionTime", message);
	    ClientUtil.writeJSONResponse(response, responseObj);
	}
}
