package com.adventnet.sym.adsm.common.webclient.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.automation.orchestration.OrchestrationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAccessCertificationHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

/**
 * Struts dispatch action for workflow requests. Exporting the data of a
 * workflow request task builds the attribute, result and input lists and
 * writes them out through WorkFlowClientUtil.export.
 */
public class WorkFlowAction extends DispatchAction {

	private static final Logger LOGGER = Logger.getLogger("WFLogger");

	/**
	 * Exports one workflow request task. Reads a JSON "params" request parameter holding
	 * requestId, taskDetailsId and reportType, with optional attributeId, ascending, searchText
	 * and statusFilter. Any exception is printed and swallowed, so the caller receives no error
	 * response.
	 */
	public void exportTaskData(HttpServletRequest request, HttpServletResponse response)
	{
		LOGGER.info("Export data is started");
		try {
			JSONObject requestParams = new JSONObject(request.getParameter("params"));
			Long requestId = requestParams.getLong("requestId");
			Long taskDetailsId = requestParams.getLong("taskDetailsId");
			String reportType = requestParams.getString("reportType");
			// getString throws when the key is absent rather than returning null, so reportType
			// must be present in params.
			if (reportType == null) {
				reportType = "";
			}
			request.getSession().getServletContext().getRealPath("/");
			Long loginId = ClientUtil.getSessionLoginId(request);
			HashMap requestDetails = WorkFlow.getRequestDetails(requestId, loginId);
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Map inputParams = new HashMap();
			inputParams.put("loginId", loginId);
			ArrayList resultList = new ArrayList();
			WFViewRequest wfViewRequest = new WFViewRequest(requestId, rb);
			wfViewRequest.updateWFTaskDetails();
			WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
			// The report id is set on the task before the permission check, so task loading runs
			// even for callers who are later refused.
			wfTask.setReportId();
			//checking permission
			if (!ClientAuthorizationUtil.isAuthorized(request, AutomationConstants.MGMT_AUTOMATION_ACTION_ID)) {
				Hashtable<String, Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfViewRequest, loginId, requestId);
				// Either manage or view rights on the request allow the export. The unboxed
				// lookups assume both keys are always present in the returned table.
				if (!isAuthourized.get("isAuthorizedToManage") && !isAuthourized.get("isAuthorizedToView")){
					JSONObject responseObj = new JSONObject();
					responseObj.put("isAuthorized",false);
					response.setContentType("application/json");
					ClientUtil.writeJSONResponse(response, responseObj);
					return;
				}
			}
			wfTask.setRequestMode(wfViewRequest.getRequestMode());
			ArrayList attributelist = new ArrayList();
			Long requestAction = wfTask.getRequestActionId();
			Integer reportId = 0;
			ArrayList<HashMap> columnList = null;
			if(requestAction.equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID)){
			Long automationId = AutomationUtil.getAutomationIdForRequest(requestId);
			reportId = AutomationUtil.getReportId(automationId);
			// A report id of 0 means the automation has none, so report 15 is used instead.
			reportId =(reportId==0) ? 15 : reportId;
			columnList = WFAttributeHandler.getInstance().getWFRequestDisplayColumns(reportId,1L, true);
			//Fall back to the columns of report 15
			if(columnList.size() == 1){
				columnList = WFAttributeHandler.getInstance().getWFRequestDisplayColumns(15,1L, true);
			}
			// The loop stops one short of the end, so the last entry of columnList is never copied
			// as an attribute. With 5 entries, only indexes 0 to 3 become attributes.
			for(int i=0 ; i<columnList.size()-1 ; i++)
			{
				HashMap attributes = columnList.get(i);
				Properties p= new Properties();
				p.putAll(attributes);
				attributelist.add(p);
			}
			
			/*Adding Message Value for Execution SummaryTable*/
			Integer wfStatusId = WorkFlowUtil.getWorkflowStatus(requestId);
			// The MESSAGE column is added only for committed workflows. Its attribute id 1101454
			// is the same key that is read back from result rows further down.
			if(wfStatusId.compareTo(Integer.valueOf(WorkFlowUtil.WORKFLOW_STATUS_COMMITED)) == 0){
			Properties prop = new Properties();
				prop.put("ATTRIB_ID", 1101454);
				prop.put("ATTRIB_DISP_NAME", "admp.common.attrib_disp_name.message");
				prop.put("ATTRIB_LDAP_NAME", "MESSAGE");
				prop.put("RELATIONAL_TYPE", 0);
				prop.put("TABLE_NAME", "ADSMWorkFlowResult");
				prop.put("ATTRIB_COLUMN_NAME", "MESSAGE");
				attributelist.add(prop);
			}
			}
			else{
			columnList = wfTask.getColumnList();
			attributelist =  wfTask.getAttributeListForExport();
		}
			// The task-specific branches below may replace attributelist. The columnList and
			// reportId chosen above still feed the notification table key and the multi-value
			// lookups.
			String creationTime = (String) requestDetails.get("creationTime");
			HashMap resultMap = wfTask.getRequestUserCreationDetails();
			String domainName = (String) resultMap.get("DOMAIN_NAME");
			Long userCreationID = (Long) resultMap.get("USER_CREATION_ID");
			String workflowStatus = rb.getString((String) requestDetails.get("workflowStatus"));
			String status = (String) requestDetails.get("status");

			inputParams.put("creationTime", creationTime);
			inputParams.put("requestType", rb.getString(AutomationUtil.getActionName(requestAction)));
			inputParams.put("subject", wfViewRequest.getSubject());
			inputParams.put("isWorkFlow", true);
			inputParams.put("wfStatus", workflowStatus);
			inputParams.put("reqStatus", rb.getString(status));
			inputParams.put("requestId", wfViewRequest.getRequestId().toString());
			inputParams.put("tableKey", ReportsUtil.TABLE_KEY);
			inputParams.put("createdBy",rb.getString(WorkFlowUtil.getFullName(loginId)));
			
			ArrayList<Properties> taskList = new ArrayList<Properties>();

			// The parentheses close after MODIFY_USER_ACTION_ID. Because of this, the null check
			// on requestAction guards only the first five ids, while the last three comparisons
			// still run on requestAction.
			if( requestAction != null && (requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)==0 || requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID)== 0) || requestAction.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)==0 || requestAction.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)==0 || requestAction.compareTo(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)==0)
			{
				Long templateCategoryID = 0L;
				Boolean isMgmtModification = false;
				// request is always non-null here, so the inputParams fallback is never reached.
				// inputParams never holds templateCategoryID at this point anyway.
				if(request != null) {
					FcBulkExecuteFormBean fcBulkExecuteFormBean = ClientUtil.getBulkExecuteFormBean(request);
					templateCategoryID = fcBulkExecuteFormBean.getTemplateCategoryId();
					isMgmtModification = fcBulkExecuteFormBean.getIsMgmtModification();
				} else if(inputParams.get("templateCategoryID") != null && inputParams.get("actionID") != null){
					templateCategoryID = (Long)inputParams.get("templateCategoryID");
				}
				
				attributelist = WorkFlowUtil.getTemplateActionAttributes(templateCategoryID, isMgmtModification, rb);
				// User create and modify results are read per container through the layout view.
				// Other template actions read results by creation id alone.
				if(requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)==0 || requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0){
					Properties prop = FcLayoutViewHandler.getObjectCreationIdDetails(userCreationID);
					String containerName = (String)prop.get("CONTAINER_NAME");
					resultList = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(FcExecuteActionConstants.BUC_LAYOUT_VIEW_ID, userCreationID, containerName, rb,true,-1, 0, loginId, requestId);
				}
				else{
					resultList = FcLayoutBulkViewHandler.getBulkMgmtStatusForExport(userCreationID, null, rb, loginId, requestId);
				}
					
										
				String name =  WorkFlowUtil.getExportFileName(templateCategoryID);
				inputParams.put("fileName", name);
				inputParams.put("reportName", name);
				inputParams.put("domain", domainName);
				inputParams.put("domainTxt", rb.getString("admp.common.text.domain"));		
				
				ArrayList inputList = wfTask.getInputList();
				Iterator iter = inputList.iterator();
				String templateName = "";
				// Takes the first input whose localized name equals "template", ignoring case.
				// That input's value is parsed as a layout id. If no such input exists, the
				// template name stays empty.
				while(iter.hasNext()) {
					Object input = (Object) iter.next();
					AdmpInput admpInput = (AdmpInput)input;
					String inputName = admpInput.getName();

					if(rb.getString(inputName).equalsIgnoreCase("template") ) {
							templateName = FcLayoutViewHandler.getLayoutName(Long.valueOf(admpInput.getValue() ), rb);	
						break;
					}
				}
				Properties taskProperties = new Properties();
				taskProperties.put("attributeList", attributelist);
				taskProperties.put("resultList", resultList);
				// Template actions carry no multi-valued attribute lookups, so an empty table is
				// passed.
				taskProperties.put("multipleValuesSids", new Hashtable());
				taskProperties.put("inputParams", inputParams);
				taskProperties.put("taskId", taskDetailsId);
				taskProperties.put("requestType", rb.getString(AutomationUtil.getActionName(requestAction)));
				taskProperties.put("inputDetails", rb.getString("admp.mgmt.user_mgmt.cre_template.text_template_name")+" : "+templateName);
				taskList.add(taskProperties);

			}
			else {
				wfTask.setActionInputValue(rb);
				Long count = wfTask.getReqActionResultCount();
				String tableKey=ReportsUtil.TABLE_KEY;
				// O365 management and revoke actions key their rows by GROUP_ID for group actions
				// and OBJECT_ID for everything else.
				if(Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(wfTask.getRequestActionId()) || ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(wfTask.getRequestActionId())){ 
					if(Arrays.asList(WorkFlowUtil.O365_GROUP_MGMT_ACTION_IDS).contains(wfTask.getRequestActionId()) || ACCConstants.O365_ACC_GROUP_REVOKE_WF_ACTION_IDS.contains(wfTask.getRequestActionId())){
					tableKey="GROUP_ID";
				}
				else{
					tableKey="OBJECT_ID";
				}
				}		
				
				//O365 reports sent through notifications use the O365 table key
				if(wfTask.getRequestActionId().equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID)
									&& Arrays.asList(ReportsUtil.o365reports).contains(reportId))
								{
					tableKey = ReportsUtil.O365_TABLE_KEY;
				}
				inputParams.put("tableKey", tableKey);
				inputParams.put("fileName", "ADMPWorkflowExecutedResult");
				inputParams.put("reportName", "ADMPWorkflowExecutedResult");
				Hashtable multipleValuesSidsTable = new Hashtable();
				
				// A null or zero result count skips result loading. In that case resultList stays
				// empty and multipleValuesSidsTable is not filled.
				if(count != null && count.intValue() != 0) {
					Integer attributeId = 0;
					// opt returns null only when the key is missing. When it is absent, the task's
					// own sort column is used.
					if(requestParams.opt("attributeId")!=null)
						attributeId = new Integer(requestParams.getInt("attributeId"));
					else
						attributeId = wfTask.getSortColumnId();
					String sortingOrder = "true";
					if(requestParams.opt("ascending")!=null)
						sortingOrder = ((Boolean) requestParams.get("ascending")).toString();

					String searchText = requestParams.optString("searchText","");
					Integer statusFilter = requestParams.optInt("statusFilter",-1);
					
					if(requestAction.compareTo(WorkFlowUtil.CSV_MODIFY_NTFS_PERMISSIONS_ACTION_ID)==0){
						ArrayList<HashMap> resMap = wfTask.getRequestModifyPermissionResultRows(null, wfTask.getColumnList(), loginId);
						
						for(HashMap map : resMap) {
							Hashtable htable = new Hashtable();
							htable.putAll(map);
							// OBJECT_GUID is converted to its string form. A row without that key
							// throws NullPointerException.
							htable.put("OBJECT_GUID", htable.get("OBJECT_GUID").toString());
							resultList.add(htable);
						}
					}
					else
						resultList = wfTask.getRequestResult(attributelist, multipleValuesSidsTable, attributeId, sortingOrder, loginId, searchText, statusFilter);
					
					// For action 6001, the MESSAGE cell holds an execution id as a string. It is
					// replaced with the localized execution status when the ADSIMExecution row
					// exists. Otherwise the raw id is kept.
					if(requestAction.equals(6001L))
					{
						for(int i=0;i<resultList.size();i++ )
								{
									Hashtable abba = (Hashtable)resultList.get(i);
									if(abba.containsKey(1101454))
									{
										Long exeId = Long.valueOf((String) abba.get(1101454));
										Criteria crit = new Criteria(Column.getColumn("ADSIMExecution", "EXECUTION_ID"),exeId,0);
										DataObject DO = CommonUtil.getPersistence().get("ADSIMExecution",crit);
										if(!DO.isEmpty()) {
											Row r1=DO.getFirstRow("ADSIMExecution");
											abba.put(1101454,rb.getString((String)OrchestrationUtil.execStatusVsReadableForm.get(r1.get("STATUS"))));
											resultList.set(i,abba);
										}
									}
								}
					}
					// Multi-valued and linked attributes are looked up through
					// multipleValuesSidsTable, after the result rows have been loaded. M365 revoke
					// actions use the access certification handler for linked values.
					WFAttributeHandler.getInstance().getMultipleValues(columnList, multipleValuesSidsTable, tableKey, null);
					if(ACCConstants.O365_ACC_REVOKE_WF_ACTION_IDS.contains(requestAction)){
						WFAccessCertificationHandler.getM365LinkedAttributeValues(columnList, multipleValuesSidsTable, loginId);
					}else{
						WFAttributeHandler.getInstance().getLinkedAttributeValues(columnList, multipleValuesSidsTable, loginId);
					}
					ReportResultUtil.getCustomizedO365Values(multipleValuesSidsTable, rb);
					
					ReportResultUtil.getCustomizedMultipleValues(multipleValuesSidsTable);
					
				}


				Properties taskProperties = new Properties();
				taskProperties.put("attributeList", attributelist);
				taskProperties.put("resultList", resultList);
				taskProperties.put("multipleValuesSids", multipleValuesSidsTable);
				taskProperties.put("inputParams", inputParams);
				taskProperties.put("taskId", taskDetailsId);
				taskProperties.put("requestType", rb.getString(AutomationUtil.getActionName(requestAction)));
				taskProperties.put("inputDetails", wfTask.getReqActionInputDisplayValue());
				taskList.add(taskProperties);
				
			}

			// Every path that reaches here passes a single-task list. The response is written by
			// the export call.
			WorkFlowClientUtil.export(request, response, rb, loginId, inputParams, taskList, reportType);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		LOGGER.info("Export data is finished");

	}

}
