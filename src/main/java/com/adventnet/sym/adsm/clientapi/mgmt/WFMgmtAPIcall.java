/*
 * Client API entry points for workflow requests: listing and paging requests, showing one request
 * with its history and tasks, listing the objects a task acts on, moving a request through review,
 * approval, execution, rejection, closing and cancelling, removing single task objects, and
 * creating requests. Every method reads the caller's login id from the ADMP_SESSION_LOGIN_ID
 * request attribute and its inputs from request parameters, then returns a JSON string or a
 * boolean. State-changing methods check the caller's board assignment or ownership before writing,
 * and some then start rule, notification and push threads. Form-based object lists depend on a
 * FcBulkExecuteFormBean kept in the HTTP session, and automation-raised requests register a macro
 * in the static NotificationTemplateHandler.macroMap keyed by request id.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationMacro;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplate;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTrigger;
import com.adventnet.sym.adsm.common.server.automation.AutomationNotificationMacro;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcAttributes;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.pushnotification.PushNotificationTrigger;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFAttributeHandler;
import com.adventnet.sym.adsm.common.server.workflow.WFNotificationMacro;
import com.adventnet.sym.adsm.common.server.workflow.WFRequestUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskAuditActivities;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskSet;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssignToRule;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflow;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.FcBulkExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.workflow.WorkFlowClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static methods; each call builds its own WFViewRequest and helper objects,
 * so nothing carries over between calls except the session and static maps named above.
 */
public class WFMgmtAPIcall {

	
	/**
	 * Returns one page of workflow requests as JSON with REQUEST_LIST, plus REQUEST_COUNT and
	 * ISADMIN on a first load. Any exception is printed and whatever was already put is returned,
	 * so a missing or non-numeric FROM_INDEX yields "{}".
	 */
	public static String getWFRequestList(HttpServletRequest httpRequest)throws  Exception {
		JSONObject wfRequestList = new JSONObject();
		try
		{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(httpRequest);
			Long loginId = (Long) httpRequest.getAttribute("ADMP_SESSION_LOGIN_ID"); 
			Integer startIndex = Integer.parseInt(httpRequest.getParameter("FROM_INDEX"));
			Integer toIndex = Integer.parseInt(httpRequest.getParameter("END_INDEX"));
			Integer attributeId = Integer.parseInt(httpRequest.getParameter("ATTRIBUTE_ID"));
			String searchFilter = httpRequest.getParameter("SEARCH_FILTER");
			// new Boolean(String) is true only for "true" in any case; a missing parameter gives
			// false, so an absent IS_NAVIGATION is treated as a first load that recounts.
			boolean ascending = new Boolean(httpRequest.getParameter("ASCENDING"));
			boolean isNavigation = new Boolean(httpRequest.getParameter("IS_NAVIGATION"));
			Object requestId = httpRequest.getParameter("REQUEST_ID");

			// The same column list drives the query and the output: each row is read by
			// WF_ATTRIB_ID and written under ATTRIB_COLUMN_NAME.
			ArrayList<HashMap> columnList = WFAttributeHandler.getInstance().listRequestsAllColumns();
			// -1 marks "not counted". On a navigation call the count stays -1, which is neither
			// null nor zero, so the page is still fetched, but REQUEST_COUNT and ISADMIN are left
			// out of the reply.
			Integer count  = -1;
			if(!isNavigation) { 
				// A null SEARCH_FILTER makes toString throw, which ends in the catch and returns
				// the partly built JSON.
				count = (WorkFlow.getListReqResultCount(searchFilter.toString(),loginId,requestId));
				wfRequestList.put("REQUEST_COUNT", count);
				// The Long is unboxed for the comparison; only login id 1 gets ISADMIN true.
				if(loginId == 1) {
					wfRequestList.put("ISADMIN", true);
				} else {
					wfRequestList.put("ISADMIN", false);
				}
			}
			JSONArray requestList = new JSONArray();
			// A counted total of zero skips the query and returns an empty REQUEST_LIST.
			if(count!=null && count != 0)
			{
				List result = new ArrayList();
				result = (WorkFlow.listRequests(startIndex, toIndex, searchFilter.toString(), columnList, attributeId, ascending, loginId,requestId, rb));
				
				for(int i=0; i<result.size(); i++)
				{
					Hashtable requestDetail = (Hashtable) result.get(i);
					JSONObject newRequestDetail = new JSONObject();

					for (int j=0; j<columnList.size(); j++) {
						HashMap attributeProp = columnList.get(j);
						String attribName = (String)attributeProp.get("ATTRIB_COLUMN_NAME");
						Integer attribId = (Integer)attributeProp.get("WF_ATTRIB_ID");
						// The value for attribute 11003 is cast to String before it is put, so a
						// non-String value there throws ClassCastException and the whole list is
						// abandoned in the catch.
						if (attribId == 11003) {
							String createdTime = (String)requestDetail.get(attribId);
							newRequestDetail.put(attribName, createdTime);
						} else {
							newRequestDetail.put(attribName, requestDetail.get(attribId));
						}
					}
					// Each row echoes the caller's search filter as REQUEST_TYPE.
					newRequestDetail.put("REQUEST_TYPE", searchFilter);
					requestList.put(newRequestDetail);
				}
			}
			wfRequestList.put("REQUEST_LIST", requestList);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return wfRequestList.toString();
	}

	/**
	 * Builds the detail view of one request: access flags, the stage acting next, flattened
	 * history, full history, and the instant and successive task lists. STATUS is "deleted" when
	 * the request has no workflow status, "fail" when the caller may not see it, and "success"
	 * otherwise.
	 */
	public static String getWFRequestDetail(HttpServletRequest request)throws Exception {
		JSONObject resultantJson = new JSONObject();

		try
		{
			request.getSession();
			Long loginId  = (Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long requestId = Long.parseLong(request.getParameter("REQUEST_ID").toString());
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			HashMap requestDetails = WorkFlow.getRequestDetails(requestId, loginId);
			Long ruleId = (Long)requestDetails.get("ruleId");
			Long wfCount = (Long)requestDetails.get("WFCount");
			int currentWorkFlow = 0;
			boolean commitRequest = false;
			Integer wFstatusId = (Integer) requestDetails.get("WFStatus");
			if(wFstatusId == null)
			{
				resultantJson.put("STATUS", "deleted");
				return resultantJson.toString();
			}

			// For requests not yet committed or rejected, asks the rule for the stage after the
			// current status and processed count. A result of 0, meaning no further stage, is
			// treated as the commit stage and flagged with COMMIT_REQUEST; committed or rejected
			// requests keep currentWorkFlow at 0.
			if((wFstatusId!=WFRuleConstants.WORKFLOW_STATUS_COMMITED) && (wFstatusId!=WFRuleConstants.WORKFLOW_STATUS_REJECTED))
			{
				BusinessWorkflowRule businesWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(ruleId);
				currentWorkFlow = businesWorkflowRule.getNextElement(wFstatusId, wfCount);
				if(currentWorkFlow == 0 || currentWorkFlow == WFRuleConstants.WORKFLOW_STATUS_COMMITED)
				{
					currentWorkFlow=WFRuleConstants.WORKFLOW_STATUS_COMMITED;
					commitRequest=true;
				}
			}
			// Manage rights start from board assignment for currentWorkFlow; for any login other
			// than CommonUtil.ADMIN_LOGIN_ID the BusinessWorkflow check can still revoke them, and
			// a scheduled request is never manageable here.
			Boolean isAuthorizedToManage = WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId, wFstatusId,new Long(""+currentWorkFlow), loginId);
			if(isAuthorizedToManage && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID)){
				BusinessWorkflow businessWF = new BusinessWorkflow(requestId, loginId);
				isAuthorizedToManage = businessWF.isAllowToModifyWorkflowStatus();
			}
			if(isAuthorizedToManage && wFstatusId == WFRuleConstants.WORKFLOW_STATUS_SCHEDULED){
				isAuthorizedToManage = false;
			}

			// The view check passes the workflow status id both as the status and, wrapped as a
			// Long, as the board argument.
			Boolean isAuthorizedToView = WorkFlowUserHandler.isAuthorizedToView(requestId, wFstatusId,new Long(""+wFstatusId), loginId);
			String status = (String)requestDetails.get("status");
			Long requestor_id=(Long) requestDetails.get("requestor_id");

			// Access is refused only when a requester is recorded, the caller is not that
			// requester, and both the manage and view checks fail; a request with a null
			// requestor_id is shown to anyone.
			if((requestor_id!=null) && (!requestor_id.equals(loginId)) && (!isAuthorizedToManage) && (!isAuthorizedToView))
			{
				resultantJson.put("STATUS", "fail");
				return resultantJson.toString();
			}
			resultantJson.put("STATUS", "success");


			WFViewRequest wfViewRequest=new WFViewRequest(requestId,rb);

			ArrayList<WFTaskSet> wfTaskSetList =wfViewRequest.getInstantTaskSetList();

			// new JSONObject(Map) turns every entry of the details map into a top-level key, and
			// the flags below are added beside them.
			JSONObject jsonRequestDetails = new JSONObject(requestDetails);
			jsonRequestDetails.put("IS_AUTHORIZED_TO_MANAGE",isAuthorizedToManage);
			jsonRequestDetails.put("IS_AUTHORIZED_TO_VIEW",isAuthorizedToView);
			jsonRequestDetails.put("COMMIT_REQUEST",commitRequest);
			jsonRequestDetails.put("CURRENT_WORKFLOW",currentWorkFlow);
			jsonRequestDetails.put("REQUEST_MODE", wfViewRequest.getRequestMode());
			jsonRequestDetails.put("isSameAsRequester",false);
			
			if(requestor_id!=null && requestor_id.equals(loginId)) jsonRequestDetails.put("isSameAsRequester", true);

			// Task details are refreshed here, before the history and task JSON are read from the
			// same WFViewRequest.
			wfViewRequest.updateWFTaskDetails();
			
			// Each history entry is an array whose first object holds the event text and an
			// optional second holds comments; the entry is replaced in place by one string.
			// Example: [{"value":"Approved"},{"value":"ok"}] becomes "Approved,  Comments : ok".
			// HISTORY_DETAILS is stored as the serialized text of the array, not as a nested
			// array.
			JSONArray requestHistoryArray = wfViewRequest.getRequestHistoryJSONArray(1l, rb);
			for(int i =0 ; i<requestHistoryArray.length();i++)
			{
				String requestDetail = requestHistoryArray.getJSONArray(i).getJSONObject(0).getString("value");
				if(requestHistoryArray.getJSONArray(i).length()>1)
					requestHistoryArray.put(i,requestDetail + ",  Comments : "+requestHistoryArray.getJSONArray(i).getJSONObject(1).getString("value"));
				else
					requestHistoryArray.put(i,requestDetail);
			}
			jsonRequestDetails.put("HISTORY_DETAILS",requestHistoryArray.toString());
			jsonRequestDetails.put("COMPLETE_HISTORY_DETAILS",WorkFlowUtil.getRequestHistoryForMobile(requestId,loginId, rb));

			JSONArray taskDetailsList = new JSONArray();
			// For each instant task, the request mode and localized input values are set before
			// the input display value is read, and requestObjectCount comes from
			// getWFTaskRequestObjectCount so access certification requests get their summed count.
			for(WFTaskSet wfTaskSet : wfTaskSetList)
			{
				for(WFTask wfTask : wfTaskSet.getAdmpTaskList()){
					wfTask.setRequestMode(wfViewRequest.getRequestMode());
					JSONObject taskDetails = new JSONObject();
					wfTask.setActionInputValue(rb);
					taskDetails.put("requestActionId",wfTask.getRequestActionId());
					taskDetails.put("taskDetailsId",wfTask.getReqMonitorTaskId());
					taskDetails.put("requestObjectCount", getWFTaskRequestObjectCount(wfViewRequest, wfTask, loginId));
					taskDetails.put("taskName",wfTask.getReqActionName());
					taskDetails.put("inputDetails",StrUtil.getHTMLUnescapedForMobileWFInput(wfTask.getReqActionInputDisplayValue()));
					taskDetailsList.put(taskDetails);
				}
			}
			jsonRequestDetails.put("TASK_DETAILS",taskDetailsList);
			
			taskDetailsList = new JSONArray();
		    wfTaskSetList =wfViewRequest.getSuccessiveTaskSetList();
			// Successive tasks are emitted the same way as instant tasks, with an added
			// timeDetails entry from getTimeSummary.
			for(WFTaskSet wfTaskSet : wfTaskSetList)
			{
				for(WFTask wfTask : wfTaskSet.getAdmpTaskList()){
					wfTask.setRequestMode(wfViewRequest.getRequestMode());
					JSONObject taskDetails = new JSONObject();
					wfTask.setActionInputValue(rb);
					taskDetails.put("requestActionId",wfTask.getRequestActionId());
					taskDetails.put("taskDetailsId",wfTask.getReqMonitorTaskId());
					taskDetails.put("requestObjectCount", getWFTaskRequestObjectCount(wfViewRequest, wfTask, loginId));
					taskDetails.put("taskName",wfTask.getReqActionName());
					taskDetails.put("inputDetails",StrUtil.getHTMLUnescapedForMobileWFInput(wfTask.getReqActionInputDisplayValue()));
					taskDetails.put("timeDetails",wfTask.getTimeSummary());
					taskDetailsList.put(taskDetails);
				}
			}
			jsonRequestDetails.put("SUCCESSIVE_TASK_DETAILS",taskDetailsList);
			// workflowStatus in the details map holds a resource key; it is replaced by the
			// localized text and the raw key is kept under workflowStatusKey. A non-String value
			// or a key missing from the bundle throws and ends in the catch.
			String wfStatusKey = (String)jsonRequestDetails.get("workflowStatus");

			jsonRequestDetails.put("workflowStatus",rb.getString(wfStatusKey));
			jsonRequestDetails.put("workflowStatusKey", wfStatusKey);

			resultantJson.put("REQUEST_DETAILS", jsonRequestDetails);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return  resultantJson.toString();
	}

	/**
	 * Lists the objects a single task acts on, choosing by action id between form-based creation
	 * data from the session bean, user-attribute modification rows, and report-style result rows.
	 * The reply holds OBJECT_LIST and, depending on the branch, OBJECT_COUNT; an unauthorized
	 * caller or any exception gives the JSON built so far, often "{}".
	 */
	public static String getWFRequestObjectList(HttpServletRequest request) throws Exception {

		JSONObject requestObjectList = new JSONObject();
		try
		{
			Long requestActionId = Long.parseLong(request.getParameter("REQUEST_ACTION_ID"));
			Long requestId = Long.parseLong(request.getParameter("REQUEST_ID"));
			Long loginId  = (Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long taskDetailsId = Long.parseLong(request.getParameter("TASK_DETAILS_ID"));
			String fromIndesStr = request.getParameter("FROM_INDEX");
			String rangeStr = request.getParameter("RANGE");
			String sortColumnNameStr = request.getParameter("ATTRIBUTE_ID");
			String sortingOrder = request.getParameter("ASCENDING");
			boolean isNavigation = new Boolean(request.getParameter("IS_NAVIGATION"));
			// Uses the same rules as the detail view: requester, view right or manage right.
			if(!isAuthorizedToViewWFRequest(request, requestId, loginId)) {
				return requestObjectList.toString();
			}

			// Form-based actions read their rows through the FcBulkExecuteFormBean stored in the
			// session under that name; if it is absent, the getter calls throw and the catch
			// returns "{}".
			if((requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID)==0) || (requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)==0) || (requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID)==0)||(requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)==0)||(requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID)==0) || (requestActionId.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID)==0) || (requestActionId.compareTo(WorkFlowUtil.MODIFY_GROUP_ACTION_ID)==0))
			{
				Locale locale = request.getLocale();
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

				// FROM_INDEX defaults to 1, but RANGE has no default, so a missing RANGE fails in
				// parseInt and ends in the catch.
				Integer fromIndex = 1; 
				if(fromIndesStr!=null){
					fromIndex = Integer.parseInt(fromIndesStr);
				}

				WFViewRequest wfViewRequest=new WFViewRequest(requestId,rb);
				wfViewRequest.updateWFTaskDetails();
				WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);

				HashMap requestDetails=WorkFlow.getRequestDetails(requestId, loginId);
				Integer workflowStatus = (Integer) requestDetails.get("WFStatus");
				// Workflow status, request details, task inputs, action id and request id are
				// placed on the request, which is itself passed into getObjectDetails below.
				request.setAttribute("WORKFLOW_STATUS",workflowStatus);
				request.setAttribute("requestDetails", requestDetails);

				ArrayList<AdmpInput> taskInputDetails=wfTask.getUserDetailsInputs(rb);
				request.setAttribute("taskInputDetails",taskInputDetails);
				request.setAttribute("requestActionId", wfTask.getRequestActionId());
				request.setAttribute("requestId", requestId);

				HttpSession session = request.getSession();
				FcBulkExecuteFormBean fcBulkExecuteFormBean = (FcBulkExecuteFormBean) session.getAttribute("FcBulkExecuteFormBean");
				// Steps run in order: fetch one page of object details, mark which bean columns
				// appear in them, sort the columns, flatten the values, drop columns with no
				// values, then store the sorted list back in the bean; the loop below walks that
				// same sorted list.
				JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails((Long) null, fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), fcBulkExecuteFormBean.getDomainName(), loginId, rb, fromIndex, Integer.parseInt(rangeStr), null, request, fcBulkExecuteFormBean.getActionId(), false, fcBulkExecuteFormBean.getDPValues());
				JSONObject columnsList = fcBulkExecuteFormBean.getColumnsList();
				FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray, columnsList);
				ArrayList sortedColumnsList = FcBulkExecuteFormFlow.sortColumnsList(columnsList);
				JSONArray jsonArray = FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);
				FcBulkExecuteFormFlow.removeNonValueColumnNames(fcBulkExecuteFormBean, sortedColumnsList, jsonArray);
				fcBulkExecuteFormBean.setSortedColumnsList(sortedColumnsList);

				if(!isNavigation) {
					// The total comes from the task's stored result count, and only on a first
					// load.
					requestObjectList.put("OBJECT_COUNT", wfTask.getReqActionResultCount());
				}

				JSONArray objectList = new JSONArray();
				for(int i = 0 ; i< jsonArray.length() ; i++)
				{
					JSONObject objectDetails = new JSONObject();
					JSONObject singleObjRowDetails = jsonArray.getJSONObject(i).getJSONObject("objectRowDetails");
					objectDetails.put("OBJECT_UNIQUE_ID", jsonArray.getJSONObject(i).getLong("objectIndexId"));  
					objectDetails.put("message", jsonArray.getJSONObject(i).getString("creationMessage"));

					// Objects without an OUName entry get "-" so every row carries the key.
					if(singleObjRowDetails.has("OUName")) {
						objectDetails.put("OUName", singleObjRowDetails.getJSONObject("OUName").get("value")).toString(); 
					} else {
						objectDetails.put("OUName", "-");
					}

					// Only columns present in the row are written, each under its LDAP name, so
					// rows may have different key sets.
					for(int j = 0; j < sortedColumnsList.size(); j++)
					{
						FcAttributes fcAttr = (FcAttributes) sortedColumnsList.get(j);
						String ldapName = fcAttr.getAttribLdapName();
						if(singleObjRowDetails.has(ldapName)) {
							JSONObject valueDetails = singleObjRowDetails.getJSONObject(ldapName);
							String attribValue = valueDetails.get("value").toString();
							// A password column is replaced by CommonUtil.getMaskValue() when
							// PasswordUtil.getHidePasswordValue() returns false; otherwise its
							// stored value is sent.
							if(ldapName.equalsIgnoreCase("password") && PasswordUtil.getHidePasswordValue() == false) {
								attribValue = CommonUtil.getMaskValue();
							}
							objectDetails.put(ldapName, attribValue);
						}
					}

					objectList.put(objectDetails);
				}

				requestObjectList.put("OBJECT_LIST", objectList); 

			} else if (requestActionId == WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID || requestActionId == WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE) {

				Locale locale = request.getLocale();
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
				WFViewRequest wfViewRequest=new WFViewRequest(requestId,rb);
				wfViewRequest.updateWFTaskDetails();
				WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
				String domainName= wfViewRequest.getDomainName();

				Long userCreationID = wfTask.getUserCreationId(); 
				ArrayList<Hashtable> attributeList= wfTask.getUserDetailsAttribList();

				// An extra column maps CREATION_MESSAGE to the LDAP name Status, so each user row
				// also carries its creation message under Status.
				Hashtable hash1 = new Hashtable();
				hash1.put("RELATIONAL_TYPE",new Integer(0));
				hash1.put("ATTRIB_COLUMN_NAME","CREATION_MESSAGE");
				hash1.put("ATTRIB_LDAP_NAME","Status");
				hash1.put("ATTRIB_DISP_NAME","admp.mgmt.common.text.status");
				attributeList.add(hash1);

				ArrayList<Hashtable> userDetailsList;
				// Plain attribute modification and CSV-with-template modification read their user
				// rows through different AddUserHandler methods but produce the same row shape.
				if(requestActionId == WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID) {
					userDetailsList=AddUserHandler.getInstance().getUserDetailsList(userCreationID,attributeList);
				} else {
					userDetailsList=AddUserHandler.getInstance().getUserDetailsListWithCSV(userCreationID,attributeList);
				}
				Hashtable customAttributes = AddUserHandler.getInstance().getCustomAttributesList(userCreationID);

				// Collects the union of custom attribute names across all users, skipping
				// duplicates with contains; the order follows Hashtable key enumeration, which has
				// no defined order, so column order can differ between calls.
				ArrayList customAttributeList = new ArrayList();
				if(!customAttributes.isEmpty()){
					Enumeration enumeration = customAttributes.keys();
					while(enumeration.hasMoreElements()){
						Object key = enumeration.nextElement();
						Hashtable nameVsValues = (Hashtable)customAttributes.get(key);
						if(!nameVsValues.isEmpty()){
							Enumeration enumeration2 = nameVsValues.keys();
							while(enumeration2.hasMoreElements()){
								Object object = enumeration2.nextElement();
								if(!customAttributeList.contains(object)){
									customAttributeList.add(object);
								}
							}
						}
					}
				}
				JSONArray objectList = new JSONArray();
				for(int i =0 ; i<userDetailsList.size(); i++) 
				{
					JSONObject objectDetails = new JSONObject(); 
					Hashtable userAttributeDetails=userDetailsList.get(i);
					// USER_INDEX serves both as the row id sent to the client and as the key for
					// this user's custom attributes at the lookup below.
					Long userIndex = (Long)userAttributeDetails.get("USER_INDEX");  // will be unique value
					objectDetails.put("OBJECT_UNIQUE_ID", userIndex);
					// The domain name is added to every row under a resource-key style name so the
					// client can label it.
					objectDetails.put("admp.common.attrib_disp_name.domain_name",domainName);

					ArrayList<Hashtable> tempList=(ArrayList)userAttributeDetails.get("USER_VALUES");
					for(Hashtable hashtable : tempList){
						Object value =hashtable.get("ATTRIB_VALUE");
						// A null attribute value becomes "" before HTML escaping, so every listed
						// attribute appears in the row.
						if(value==null){
							value="";
						}
						String displayObject = ClientUtil.htmlEscape(value.toString()); 
						String columnName = (String)hashtable.get("ATTRIB_LDAP_NAME");
						if(columnName.equalsIgnoreCase("password") && PasswordUtil.getHidePasswordValue() == false) {
							displayObject = CommonUtil.getMaskValue();
						}
						objectDetails.put(columnName, displayObject);
					}

					Hashtable customNameVsValues = (Hashtable)customAttributes.get(userIndex);
					// Every user gets every collected custom attribute name: "" when the user has
					// none, the single value as is, or the list's toString for several. Example:
					// values [a, b] become "[a, b]"; all are HTML-escaped.
					for(int j=0; j<customAttributeList.size(); j++){
						String attName = (String)customAttributeList.get(j);
						String val = "";
						if(customNameVsValues!=null) {
							ArrayList values = (ArrayList)customNameVsValues.get(attName);
							if(values!=null && values.size()>0){
								if(values.size() == 1) val = (String) values.get(0);
								else val = values.toString();
							}
						}
						String displayObject = ClientUtil.htmlEscape(val); 
						objectDetails.put(attName, displayObject);
					}
					objectList.put(objectDetails);
				}
				// Here OBJECT_COUNT is always set and equals the number of rows returned, since
				// this branch does not page.
				requestObjectList.put("OBJECT_COUNT", userDetailsList.size());
				requestObjectList.put("OBJECT_LIST", objectList);
			}
			else
			{
				// Report-style tasks fetch one page of result rows and convert each column by
				// type: file-time dates, joined multi-values, starred passwords, or raw values.
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
				WFViewRequest wfViewRequest=new WFViewRequest(requestId,rb);
				wfViewRequest.updateWFTaskDetails();
				WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
				// The report id is set on the task before getReportId is read for the table key
				// and the PASSWORD_LAST_SET rule below.
				wfTask.setReportId();

				Long fromIndex = 1L; 
				if(fromIndesStr!=null){
					fromIndex = new Long(fromIndesStr);
				}
				// access certification requests always use the task's own sort column
				sortColumnNameStr = wfViewRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE) ? null : sortColumnNameStr;
				// Sorting uses ATTRIBUTE_ID when given, otherwise the task's own sort column; a
				// non-numeric ATTRIBUTE_ID throws in the Integer constructor.
				Integer attributeId = 0;
				if(sortColumnNameStr!=null){
					attributeId = new Integer(sortColumnNameStr);
				} else {
					attributeId = wfTask.getSortColumnId();
				}

				// These keys are what getRequestResultRows receives; ascending is passed as the
				// raw parameter string and may be null.
				Hashtable requestProperties = new Hashtable();
				requestProperties.put("RANGE",Integer.parseInt(rangeStr));
				requestProperties.put("FROM_INDEX",fromIndex);
				requestProperties.put("ascending",sortingOrder);
				requestProperties.put("attributeId", attributeId);

				// Tasks whose report id appears in ReportsUtil.o365reports use O365_TABLE_KEY when
				// fetching multiple values; all others use TABLE_KEY.
				String key = ReportsUtil.TABLE_KEY;
				if(Arrays.asList(ReportsUtil.o365reports).contains(wfTask.getReportId())) {
					key = ReportsUtil.O365_TABLE_KEY;
				}
				ArrayList<HashMap> columnList;
				// Send-notification tasks take their columns from the report of the automation
				// that raised the request. If the list has exactly one column, the column set of
				// report 15 is used instead.
				if(!requestActionId.equals(WorkFlowUtil.SEND_NOTIFICATION_ACTION_ID)) {
					columnList = wfTask.getColumnList();
				} else {
					Long automationId = AutomationUtil.getAutomationIdForRequest(requestId);
					Integer reportId = AutomationUtil.getReportId(automationId);
					reportId = (reportId == 0) ? 15 : reportId; // falls back to report 15 when the automation has no report id
					columnList = WFAttributeHandler.getInstance().getWFRequestDisplayColumns(reportId, 1L, true);
					if(columnList.size()==1){
						columnList = WFAttributeHandler.getInstance().getWFRequestDisplayColumns(15, 1L, true);
					}
				}
				// multipleValuesSids is filled by getRequestResultRows and then enriched by the
				// four calls below, in order; it maps an object GUID to a table of attribute id to
				// value list, as read in the loop.
				Hashtable multipleValuesSids = new Hashtable();
				ArrayList resultList = wfTask.getRequestResultRows(requestProperties, columnList, multipleValuesSids);
				WFAttributeHandler.getInstance();
				WFAttributeHandler.getMultipleValues(columnList, multipleValuesSids, key, null);
				WFAttributeHandler.getInstance();
				WFAttributeHandler.getLinkedAttributeValues(columnList,multipleValuesSids,loginId);
				ReportResultUtil.getCustomizedMultipleValues(multipleValuesSids);
				ReportResultUtil.getCustomizedO365Values(multipleValuesSids, rb);

				JSONArray requestArray = new JSONArray();
				for(int i = 0; i< resultList.size() ; i++)
				{
					JSONObject requestDetails = new JSONObject();
					HashMap result = (HashMap) resultList.get(i);
					String guidValue=null;
					guidValue=(String)result.get("OBJECT_GUID");
					// Rows are identified by OBJECT_GUID, and the same GUID selects the row's
					// multi-values.
					requestDetails.put("OBJECT_UNIQUE_ID", result.get("OBJECT_GUID"));
					for(int j =0 ; j<columnList.size();j++)
					{
						HashMap attributeProp = columnList.get(j);
						// Output keys are the display names from ATTRIB_DISP_NAME, even though the
						// variable is called ldapName.
						String ldapName = (String)  attributeProp.get("ATTRIB_DISP_NAME");
						Integer attribId = (Integer) attributeProp.get("ATTRIB_ID");
						String column = (String)attributeProp.get("ATTRIB_COLUMN_NAME");
						
						// Columns outside this list of time columns are handled in this branch;
						// the listed time columns go to the file-time conversion in the else
						// branch.
						if(!column.equalsIgnoreCase("WHEN_CREATED") 
								&& !column.equalsIgnoreCase("WHEN_CHANGED") 
								&& !column.equalsIgnoreCase("LAST_LOGON_TIME") 
								&& !column.equalsIgnoreCase("LAST_LOGON_TIMESTAMP") 
								&& !column.equalsIgnoreCase("LAST_LOGOFF_TIME") 
								&& !column.equalsIgnoreCase("BAD_PASSWORD_TIME") 
								&& !column.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME") 
								&& !column.equalsIgnoreCase("PASSWORD_LAST_SET") 
								&& !column.equalsIgnoreCase("CREATION_TIME") 
								&& !column.equalsIgnoreCase("LAST_ACCESS_TIME") 
								&& !column.equalsIgnoreCase("LAST_WRITE_TIME")
								&& !column.equalsIgnoreCase("MODIFIED_TIME")
								&& !column.equalsIgnoreCase("CREATED_ON")
								&& !column.equalsIgnoreCase("CHANGED_ON")
								&& !column.equalsIgnoreCase("LOCK_OUT_TIME")
								){
							if(column.equalsIgnoreCase("WHEN_CREATED") 
									|| column.equalsIgnoreCase("WHEN_CHANGED") 
									|| column.equalsIgnoreCase("LAST_LOGON_TIME") 
									|| column.equalsIgnoreCase("LAST_LOGOFF_TIME") 
									|| column.equalsIgnoreCase("BAD_PASSWORD_TIME") 
									|| column.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME") 
									|| column.equalsIgnoreCase("CREATION_TIME") 
									|| column.equalsIgnoreCase("MODIFIED_TIME")){
								String val = (String)result.get(attribId);
								if(val==null){
									val="-";
								}
								if(val.equals("0") || val.equals("-"))
								{
								}
								else{
									Long fileTime = Long.parseLong(val);
									val = DateTimeUtil.getDateFromFileTime(fileTime,loginId);
								}                        
								requestDetails.put(ldapName, val);
							} else if(column.equalsIgnoreCase("MEMBER_OF") || column.equalsIgnoreCase("MEMBERS") || column.equalsIgnoreCase("protocol_settings") || column.equalsIgnoreCase("reject_messages_from") || column.equalsIgnoreCase("accept_messages_from") || column.equalsIgnoreCase("send_on_behalf") || column.equalsIgnoreCase("LICENSES") || column.equalsIgnoreCase("SERVICES") || column.equalsIgnoreCase("LICENSE_DETAILS")){
								String val = "";
								Hashtable multipleValues = (Hashtable)multipleValuesSids.get(guidValue);
								ArrayList values = null;
								if(multipleValues==null){
									values = null;
								} else {
									values = (ArrayList)multipleValues.get(attribId);
								}
								if(values==null || values.size()==0 || values.contains("-")){
									val = "-";
								}else {
									int l = values.size();
									for(int k=0; values!=null && k<l; k++){
										val = val + values.get(k);
										if(k != l-1){
											val = val + "; ";
										}else{
											val = val + ".";
										}
									}
								}
								requestDetails.put(ldapName, val);
							} else if(column.equalsIgnoreCase("Password")){
								String pwdValue=(String)result.get(attribId);
								String hidePwdValue="******";
								if(pwdValue!=null && !pwdValue.equals("")){
									hidePwdValue=pwdValue.replaceAll(".","*");
								}
								requestDetails.put(ldapName, hidePwdValue);
							} else {
								// Any other column is copied unchanged from the row by attribute
								// id, which may put null for a missing value.
								requestDetails.put(ldapName, result.get(attribId));
							}
						}
						else{
							// A missing value becomes "-"; "0" and "-" are kept as they are, any
							// other value is parsed as a file time and formatted for the caller. A
							// non-numeric value is logged and kept raw, so one bad cell does not
							// abort the list.
							String val = (String)result.get(attribId);
							if(val==null){
								val="-";
							}
							if(val.equals("0") || val.equals("-"))
							{
							} else {
								try {
									Long fileTime = Long.parseLong(val);
									val = DateTimeUtil.getDateFromFileTime(fileTime,loginId);
								} catch(java.lang.NumberFormatException ex) {
									ex.printStackTrace();
								}
							}
							
							// PASSWORD_LAST_SET of "0" or "-" is replaced by the
							// must-change-at-next-logon resource key only for report ids outside
							// 201 to 299; for example report 15 gets the key, report 250 keeps
							// "-".
							if(column.equalsIgnoreCase("PASSWORD_LAST_SET")){
								if(wfTask.getReportId()<=200 || wfTask.getReportId()>=300){
									if(val.equals("0") || val.equals("-")) {
										val = "admp.reports.common.reportresulttxt.must_change_at_next_logon";
									} 
								}
							}
							
							requestDetails.put(ldapName, val);
						}
					}
					requestArray.put(requestDetails);
				}
				
				// Uses getWFTaskRequestObjectCount, so access certification tasks report the
				// summed certification count instead of the task's result count.
				if(!isNavigation) {
					requestObjectList.put("OBJECT_COUNT", getWFTaskRequestObjectCount(wfViewRequest, wfTask, loginId));
				}
				requestObjectList.put("OBJECT_LIST", requestArray);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return requestObjectList.toString();
	}

	/**
	 * Marks a request as reviewed for a caller assigned to the reviewer board and allowed to
	 * change its status. Returns true only when the workflow store reports isModified; any
	 * exception is printed and yields false.
	 */
	public static boolean reviewWFRequest(HttpServletRequest request) 
	{
		boolean status = false;
		try
		{
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			Integer wFStatusId =null;
			Long loginId  =(Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long requestId = Long.parseLong(request.getParameter("REQUEST_ID"));
			String comment = request.getParameter("COMMENTS");
			wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_REVIEWED;
			WFViewRequest wfviRequest=new WFViewRequest(requestId,rb);
			if(WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId,wFStatusId,WorkFlowUserHandler.REVIEWER_BOARD_ID,loginId))
			{
				if(WorkFlowClientUtil.isAllowToModifyWFStatus(wfviRequest,wFStatusId))
				{
					// The returned table carries isModified, isWFStatusChanged and ruleId, which
					// drive the audit update, the result and the rule run below.
					Hashtable hash = WorkFlow.modifyRequestWorkflowWithCount(wfviRequest,loginId,comment,wFStatusId,null);

					if(hash.get("isModified")!=null && (Boolean)hash.get("isModified"))
					{
						// For template-based tasks the chosen layout id is recorded as a
						// templateName input on the task's board-status audit for the reviewed
						// status.
						boolean isTemplateBasedActionAvailable=wfviRequest.isTemplateBasedWFActionAvailable();
						if(isTemplateBasedActionAvailable)
						{
							WFTask wfTask=wfviRequest.getTemplateBasedWFTask();
							if(wfTask!=null){
								HashMap resultMap=wfTask.getRequestUserCreationDetails();
								Long layoutId = (Long)resultMap.get("LAYOUT_ID");
								WFTaskAuditActivities auditActivities=new WFTaskAuditActivities(requestId,wfTask.getReqMonitorTaskId(),loginId);
								auditActivities.setCurrentWFStatus(wFStatusId);
								AdmpInput admpInput =new AdmpInput("templateName",layoutId.toString(),false);
								auditActivities.updateReqMonitorTaskToWFBoradStatus(admpInput);
							}
						}
						status = true;
					}
					else
					{
						status = false;
					}

					if(hash.get("isWFStatusChanged")!=null && (Boolean)hash.get("isWFStatusChanged"))
					{
						// The rule executor runs on its own thread, but this method polls it every
						// 100 ms until it ends, so the call returns only after the rules have run;
						// an interrupt ends in the catch.
						WFRuleExecutor ruleExecutor = new WFRuleExecutor(wFStatusId, requestId, rb, loginId,(Long)hash.get("ruleId"));
						ruleExecutor.start();
						while (ruleExecutor.isAlive()) {
							Thread.sleep(100);
						}
					}
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Approves a request for a caller assigned to the approver board, commits it when approval was
	 * the last stage, then runs the workflow rules and waits for them. Returns false when either
	 * check fails, when nothing was modified, or on any exception.
	 */
	public static boolean approveWFRequest(HttpServletRequest request){
		try
		{
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			Integer wFStatusId =null;
			Long loginId  =(Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long requestId = Long.parseLong(request.getParameter("REQUEST_ID"));
			String comment = request.getParameter("COMMENTS");
			WFViewRequest wfviRequest=new WFViewRequest(requestId,rb);
			if(WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId,WorkFlowUtil.WORKFLOW_STATUS_APPROVED,WorkFlowUserHandler.APPROVER_BOARD_ID,loginId) && WorkFlowClientUtil.isAllowToModifyWFStatus(wfviRequest,WorkFlowUtil.WORKFLOW_STATUS_APPROVED))
			{
				wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_APPROVED;
				Hashtable hash = WorkFlow.modifyRequestWorkflowWithCount(wfviRequest,loginId,comment,wFStatusId,null);
				boolean isTemplateBasedActionAvailable;
				if(hash.get("isModified")!=null && (Boolean)hash.get("isModified"))
				{
					isTemplateBasedActionAvailable=wfviRequest.isTemplateBasedWFActionAvailable();
					if(isTemplateBasedActionAvailable)
					{
						WFTask wfTask=wfviRequest.getTemplateBasedWFTask();
						if(wfTask!=null)
						{
							HashMap resultMap=wfTask.getRequestUserCreationDetails();
							Long layoutId = (Long)resultMap.get("LAYOUT_ID");
							WFTaskAuditActivities auditActivities=new WFTaskAuditActivities(requestId,wfTask.getReqMonitorTaskId(),loginId);
							auditActivities.setCurrentWFStatus(wFStatusId);
							AdmpInput admpInput =new AdmpInput("templateName",layoutId.toString(),false);
							auditActivities.updateReqMonitorTaskToWFBoradStatus(admpInput);
						}
					}

					Boolean isNotificationNeeded=true;

					// A next element of 0 after the approved status means no stage follows
					// approval, so the requested tasks are committed right away.
					if(BusinessWorkflowRule.getBusinessWorkflowRule(wfviRequest.getWfRuleId()).getNextElement(WorkFlowUtil.WORKFLOW_STATUS_APPROVED).intValue()==0)
					{
						boolean canCommit=true;
						// When the request contains an approval task for the companion product,
						// its status is fetched; an ERROR_CODE other than the literal compared
						// here skips the commit, while a null status lets it proceed. Approval
						// itself is already saved, so the method still returns true.
						if(WorkFlowUtil.anySSPApprovalTask(wfviRequest)){
							JSONObject status=JumpToHandler.getProductStatus("CalvoDex ADSelfService Plus");
							if(status!=null && !"00000000".equalsIgnoreCase(status.get("ERROR_CODE").toString()))/* No I18N */
							{
								canCommit=false;
							}
						}
						if(canCommit)
						{
							// request mode 1 is an automation raised request
							if(wfviRequest.getRequestMode().longValue() == 1L) {
								// The automation macro is put in the static macroMap under the
								// request id before commitRequestedTask runs. When the automation
								// has its own notification enabled, the rule executor below is
								// told not to notify.
								Long automationId = AutomationUtil.getAutomationIdFromRaisedId(wfviRequest.getRaisedRequestId());
								
								NotificationMacro notificationMacro = new AutomationNotificationMacro();
								Hashtable ids = new Hashtable();
								ids.put("automationId", automationId);
								ids.put("autoRaisedId", wfviRequest.getRaisedRequestId());
								ids.put("requestId", requestId);
								ids.put("errorMessage", rb.getString("admp.automation.notification.success_message"));
								notificationMacro.init(ids);
								NotificationTemplateHandler.macroMap.put(requestId, notificationMacro);

								if(AutomationUtil.isNotifyEnabledAutomation(automationId))
									isNotificationNeeded = false;
							}

							wfviRequest.commitRequestedTask(loginId,comment,rb);
						}
					}
					// The rule executor runs after every successful approval, whether or not a
					// commit happened, and the method waits for it as in review.
					WFRuleExecutor ruleExecutor = new WFRuleExecutor(wFStatusId, requestId, rb, loginId, isNotificationNeeded);
					ruleExecutor.start();
					while (ruleExecutor.isAlive()) {
						Thread.sleep(100);
					}
				}
				else
				{
					return false;
				}

			}
			else
			{
				return false;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Executes a request for a caller on the executor board who may move it to committed. Only
	 * RuntimeException is caught, so checked exceptions from the steps, and parse errors on
	 * REQUEST_ID before the try, reach the caller; any refused check returns false.
	 */
	public static boolean executeWFRequest(HttpServletRequest request) throws Exception
	{

		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

		Long loginId  =(Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
		Long requestId = Long.parseLong(request.getParameter("REQUEST_ID"));
		String comment = request.getParameter("COMMENTS");
		String msg = "";
		boolean canCommit=true;

		WFViewRequest wfviRequest=new WFViewRequest(requestId,rb);
		if(WorkFlowUserHandler.isAssignedWorkflowTechnician(requestId,WorkFlowUtil.WORKFLOW_STATUS_COMMITED,WorkFlowUserHandler.EXECUTOR_BOARD_ID,loginId))
		{
			if(WorkFlowClientUtil.isAllowToModifyWFStatus(wfviRequest,WorkFlowUtil.WORKFLOW_STATUS_COMMITED))
			{
				try{


					// When the companion product reports an error for a request containing its
					// approval task, the method returns false before any commit or notification.
					if(WorkFlowUtil.anySSPApprovalTask(wfviRequest)){
						JSONObject status=JumpToHandler.getProductStatus("CalvoDex ADSelfService Plus");
						if(status!=null && !"00000000".equalsIgnoreCase(status.get("ERROR_CODE").toString()))/* No I18N */
						{
							msg = "admp.workflow.viewrequest.statmsg.execute_failed_ssp_down";/* No I18N */
							canCommit=false;
						}
					}
					if(!canCommit)
					{
						return false;
					}
					Integer wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_COMMITED;
					Boolean isNotificationNeeded = true;

					// request mode 1 is an automation raised request
					if(wfviRequest.getRequestMode().longValue() == 1L) {
						Long automationId = AutomationUtil.getAutomationIdFromRaisedId(wfviRequest.getRaisedRequestId());

						NotificationMacro notificationMacro = new AutomationNotificationMacro();
						Hashtable ids = new Hashtable();
						ids.put("automationId", automationId);
						ids.put("autoRaisedId", wfviRequest.getRaisedRequestId());
						ids.put("requestId", requestId);
						ids.put("errorMessage", rb.getString("admp.automation.notification.success_message"));
						notificationMacro.init(ids);
						NotificationTemplateHandler.macroMap.put(requestId, notificationMacro);

						if(AutomationUtil.isNotifyEnabledAutomation(automationId))
							isNotificationNeeded = false;
					}
					
					msg = wfviRequest.commitRequestedTask(loginId,comment,rb);
					// Template-based tasks get a board-status audit for the committed status after
					// the commit, using the task's layout id as the templateName input.
					boolean isTemplateBasedActionAvailable=wfviRequest.isTemplateBasedWFActionAvailable();
					if(isTemplateBasedActionAvailable)
					{
						WFTask wfTask=wfviRequest.getTemplateBasedWFTask();
						if(wfTask!=null)
						{
							HashMap resultMap=wfTask.getRequestUserCreationDetails();
							Long layoutId = (Long)resultMap.get("LAYOUT_ID");
							WFTaskAuditActivities auditActivities=new WFTaskAuditActivities(requestId,wfTask.getReqMonitorTaskId(),loginId);
							auditActivities.setCurrentWFStatus(wFStatusId);
							AdmpInput admpInput =new AdmpInput("templateName",layoutId.toString(),false);
							auditActivities.updateReqMonitorTaskToWFBoradStatus(admpInput);
						}
					}

					// The notification stage is derived from the status and processed count that
					// the WFViewRequest reports at this point, and the rule's templates for that
					// stage are loaded; if the rule has none, the trigger still starts with an
					// empty template list.
					if(isNotificationNeeded){
						final Integer statusId=wfviRequest.getWorkflowStatus();
						BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(wfviRequest.getWfRuleId());
						final int currentWorkFlow=businessWorkflowRule.getNextElement(statusId,wfviRequest.getwFProcessedCount());

						WFAssignToRule ruledetails=new WFAssignToRule(wfviRequest.getWfRuleId(),rb);
						ruledetails.initRuleResultData(true);
						Long[] notificationTemplateIds=ruledetails.getNotificationTemplateIdList((long) currentWorkFlow);
						/* RETRIEVE FETCHED TEMPLATE LIST */
						ArrayList<NotificationTemplate> associatedTemplates=new ArrayList<NotificationTemplate>();
						if(notificationTemplateIds!=null)
						{
							for(Long notificationTemplateId : notificationTemplateIds){
								JSONObject jsonObject=NotificationTemplateHandler.getTemplateDetails(notificationTemplateId,rb);
								NotificationTemplate notificationTemplate=new NotificationTemplate(notificationTemplateId,jsonObject);
								associatedTemplates.add(notificationTemplate);
							}
						}
						NotificationMacro macro=new WFNotificationMacro();
						Hashtable macroDetailsMap=new Hashtable();
						macroDetailsMap.put("requestId", requestId);
						macroDetailsMap.put("triggerId", (long)currentWorkFlow);
						macroDetailsMap.put("adsmWorkFlowStatusID", (long)WorkFlowUtil.WORKFLOW_STATUS_COMMITED);
						macro.init(macroDetailsMap);
						// NotificationTrigger and PushNotificationTrigger both start their own
						// threads and are not awaited, so true is returned before delivery
						// finishes.
						NotificationTrigger trigger=new NotificationTrigger(wfviRequest.getDomainName(),rb,loginId,macro,"Workflow",wfviRequest.getSource());
						trigger.setNotificationTemplates(associatedTemplates);
						trigger.start();
					}
					new PushNotificationTrigger(loginId, wFStatusId.longValue(), requestId, new JSONObject().put("NA", 1).put("REQUEST_ID", requestId), rb).start();
					return true;

				}catch(RuntimeException e)
				{
					e.printStackTrace();

				}
			}
		}
		return false;
	}


	/**
	 * Rejects a request for a manager who is not its requester, when WorkFlowUtil allows
	 * rejection. A missing isAuthorizedToManage entry unboxes to null, throws, and ends as false;
	 * refused checks also give false.
	 */
	public static boolean rejectWFRequest(HttpServletRequest request) throws Exception {
		try
		{
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			Long loginId  =(Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long requestId = Long.parseLong(request.getParameter("REQUEST_ID"));
			String comment = request.getParameter("COMMENTS");
			WFViewRequest wfviRequest=new WFViewRequest(requestId,rb);
			Hashtable<String,Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfviRequest,loginId,requestId);

			if(isAuthourized.get("isAuthorizedToManage") && !loginId.equals(wfviRequest.getRequester()) && WorkFlowUtil.isAllowToRejectRequest(requestId))
			{
				// The stage is derived from the status loaded before the rejection is written, so
				// the rejected-notification templates are those of the stage the request was at.
				final Integer statusId=wfviRequest.getWorkflowStatus();
				BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(wfviRequest.getWfRuleId());
				final int currentWorkFlow=businessWorkflowRule.getNextElement(statusId,wfviRequest.getwFProcessedCount());
				Integer wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_REJECTED;

				wfviRequest.updateRejectRequestTaskStatus();

				if(WorkFlow.modifyRequestWorkflow(wfviRequest, loginId, comment, wFStatusId, null))
				{

					// After a successful rejection the request's SLA mapping is removed, then
					// rejected-notification templates for that stage are sent with the closed
					// request status in the macro.
					WFSlaHandler.removeExistingRequestSlaMapping(requestId);
					WFAssignToRule ruledetails=new WFAssignToRule(wfviRequest.getWfRuleId(),rb);
					ruledetails.initRuleResultData(true);
					Long[] rejectedNotificationTemplateIds=ruledetails.getRejectedNotificationTemplateIdList((long) currentWorkFlow);

					/* RETRIEVE FETCHED TEMPLATE LIST */
					ArrayList<NotificationTemplate> associatedTemplates=new ArrayList<NotificationTemplate>();
					if(rejectedNotificationTemplateIds!=null)
					{
						for(Long notificationTemplateId : rejectedNotificationTemplateIds){
							JSONObject jsonObject=NotificationTemplateHandler.getTemplateDetails(notificationTemplateId,rb);
							NotificationTemplate notificationTemplate=new NotificationTemplate(notificationTemplateId,jsonObject);
							associatedTemplates.add(notificationTemplate);
						}
					}
					NotificationMacro macro=new WFNotificationMacro();
					Hashtable macroDetailsMap=new Hashtable();
					macroDetailsMap.put("requestId", requestId);
					macroDetailsMap.put("triggerId", (long)currentWorkFlow);
					macroDetailsMap.put("adsmWorkFlowStatusID", (long)WFRuleConstants.WORKFLOW_REQUEST_STAUS_CLOSED);
					macro.init(macroDetailsMap);
					NotificationTrigger trigger=new NotificationTrigger(wfviRequest.getDomainName(),rb,loginId,macro,"Workflow",wfviRequest.getSource());
					trigger.setNotificationTemplates(associatedTemplates);
					trigger.start();
					// The push notification carries the stage number computed above as its status
					// argument.
					new PushNotificationTrigger(loginId, (long) currentWorkFlow, Long.valueOf(requestId), new JSONObject().put("NA", 1).put("REQUEST_ID", requestId), rb).start();
					return true;
				}
				else
				{
					return false;
				}
			}

		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Closes a request for a manager or its requester and deletes any schedule for it. REQUEST_ID
	 * is parsed before the try, so a bad value throws to the caller, while failures inside give
	 * false.
	 */
	public static boolean closeWFRequest(HttpServletRequest request) throws Exception{

		Locale locale = request.getLocale();
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
		Integer wFStatusId =null;
		Long loginId  =(Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
		Long requestId= Long.parseLong(request.getParameter("REQUEST_ID"));
		String comment = request.getParameter("COMMENTS");
		String[] requestIdStr = new String[1];
		requestIdStr[0] = Long.toString(requestId);
		try
		{
			wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_CLOSED;
			WFViewRequest wfviRequest=new WFViewRequest(requestId,rb);
			Hashtable<String,Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfviRequest,loginId,requestId);
			// Either right is enough: only a caller who is neither a manager nor the requester is
			// refused.
			if(!Boolean.TRUE.equals(isAuthourized.get("isAuthorizedToManage")) && !loginId.equals(wfviRequest.getRequester()))
			{
				return false;
			}
			if(WorkFlow.modifyRequestWorkflow(wfviRequest,loginId,comment,wFStatusId, WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED))
			{
				// deleteWFRequestSchedule takes an array of id strings, so the single request id
				// is wrapped in a one-element array.
				WorkFlowUtil.deleteWFRequestSchedule(requestIdStr,"close");
				return true;
			}
			else
			{
				return false;
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	
	/**
	 * Cancels a request; only its requester may do so, and only when WorkFlowUtil allows
	 * rejection. On success it sends the same rejected-notification templates and push
	 * notification as a rejection, with the stage taken from the status before cancelling.
	 */
	public static boolean cancelWFRequest(HttpServletRequest request) throws Exception{

		try
		{
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			Integer wFStatusId =null;
			Long loginId  = (Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long requestId=Long.parseLong(request.getParameter("REQUEST_ID"));
			String comment = request.getParameter("COMMENTS");
			WFViewRequest wfviRequest=new WFViewRequest(requestId,rb);
			if(loginId.equals(wfviRequest.getRequester()) &&  WorkFlowUtil.isAllowToRejectRequest(requestId))
			{
				final Integer statusId=wfviRequest.getWorkflowStatus();
				BusinessWorkflowRule businessWorkflowRule = BusinessWorkflowRule.getBusinessWorkflowRule(wfviRequest.getWfRuleId());
				final int currentWorkFlow=businessWorkflowRule.getNextElement(statusId,wfviRequest.getwFProcessedCount());
				wFStatusId = WorkFlowUtil.WORKFLOW_STATUS_CANCELED;

				wfviRequest.updateRejectRequestTaskStatus();

				if(WorkFlow.modifyRequestWorkflow(requestId, loginId, comment, wFStatusId, 4))
				{

					WFAssignToRule ruledetails=new WFAssignToRule(wfviRequest.getWfRuleId(),rb);
					ruledetails.initRuleResultData(true);
					Long[] rejectedNotificationTemplateIds=ruledetails.getRejectedNotificationTemplateIdList((long) currentWorkFlow);

					/* RETRIEVE FETCHED TEMPLATE LIST */
					ArrayList<NotificationTemplate> associatedTemplates=new ArrayList<NotificationTemplate>();
					if(rejectedNotificationTemplateIds!=null)
					{
						for(Long notificationTemplateId : rejectedNotificationTemplateIds){
							JSONObject jsonObject=NotificationTemplateHandler.getTemplateDetails(notificationTemplateId,rb);
							NotificationTemplate notificationTemplate=new NotificationTemplate(notificationTemplateId,jsonObject);
							associatedTemplates.add(notificationTemplate);
						}
					}
					NotificationMacro macro=new WFNotificationMacro();
					Hashtable macroDetailsMap=new Hashtable();
					macroDetailsMap.put("requestId", requestId);
					macroDetailsMap.put("triggerId", (long)currentWorkFlow);
					macroDetailsMap.put("adsmWorkFlowStatusID", (long)WFRuleConstants.WORKFLOW_REQUEST_STAUS_CLOSED);
					macro.init(macroDetailsMap);
					NotificationTrigger trigger=new NotificationTrigger(wfviRequest.getDomainName(),rb,loginId,macro,"Workflow",wfviRequest.getSource());
					trigger.setNotificationTemplates(associatedTemplates);
					trigger.start();
					new PushNotificationTrigger(loginId, (long) currentWorkFlow, Long.valueOf(requestId), new JSONObject().put("NA", 1).put("REQUEST_ID", requestId), rb).start();
					return true;
				}
				else
				{
					return false;
				}
			}

		}catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Removes one object from a task or records its removal, for a caller whose authorization
	 * grants isAllowToEdit. Returns the result of the final delete or audit call, or false on
	 * refusal or any exception.
	 */
	public static boolean deleteWFRequestObject(HttpServletRequest request) {

		boolean status = false;
		try
		{
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);

			// OBJECT_UNIQUE_ID holds JSON array text, e.g. ["42","43"]; the delete branches use
			// only the first element, while the audit branch passes the whole list.
			JSONArray selectedGuidList = new JSONArray(request.getParameter("OBJECT_UNIQUE_ID"));
			Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
			Long taskDetailsId = Long.parseLong(request.getParameter("TASK_DETAILS_ID"));
			Long requestId = Long.parseLong(request.getParameter("REQUEST_ID"));
			Long requestActionId = Long.parseLong(request.getParameter("REQUEST_ACTION_ID"));
			String comments = request.getParameter("COMMENTS");
			WFTaskAuditActivities auditActivities = new WFTaskAuditActivities(requestId,taskDetailsId,loginId);
			Hashtable<String,Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(new WFViewRequest(requestId,rb),loginId,requestId);
			if(!Boolean.TRUE.equals(isAuthourized.get("isAllowToEdit")))
			{
				return false;
			}

			// Actions outside these form-based creation and modification actions go to the first
			// branch; the form-based ones read the session bean in the else branch.
			if((requestActionId.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID)!=0) && (requestActionId.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID)!=0) && (requestActionId.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID)!=0)&&(requestActionId.compareTo(WorkFlowUtil.CREATE_BULK_USER_ACTION_ID)!=0)&&(requestActionId.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID)!=0)) {
				// For user-attribute modification the first id names a user creation row:
				// CSV-with-template rows are deleted through the task's user creation id with
				// template category 6, other rows through deleteUserCreationRequest.
				if(requestActionId == WorkFlowUtil.MODIFY_USERATTIBUTES_ACTION_ID || requestActionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)) {
					Long objectUniqueId = Long.parseLong(selectedGuidList.getString(0));

					if(requestActionId.equals(WorkFlowUtil.MODIFY_USERS_BY_CSV_WITH_TEMPLATE)) { 
						WFViewRequest wfViewRequest=new WFViewRequest(requestId,rb);
						wfViewRequest.updateWFTaskDetails();
						WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);
						Long userCreationID = wfTask.getUserCreationId();
						FcExecuteFormFlow.deleteSingleObject(userCreationID, objectUniqueId, 6L);
					} else {
						WorkFlowUtil.deleteUserCreationRequest(objectUniqueId);
					}
					status = true;
				} else {
					// For other tasks nothing is deleted here; the selected ids are recorded as
					// removed through the audit, with board, CSV-import flag and comments set
					// first, and the CVC activity type overriding the default when the request is
					// a CVC one.
					auditActivities.updateBoardId();
					auditActivities.updateIsCSVImportActionType();
					auditActivities.setComments(comments);
					auditActivities.setIsCVCRequest();
					if(auditActivities.isCVCRequest())
					{
						auditActivities.setAuditActivityType(WFRequestUtil.CVC_ROW_REMOVED);
					}
					status = auditActivities.updateAuditActivities(new JSONObject(), -1L, new JSONArray(), selectedGuidList);
				}
			}
			else
			{
				// Form-based deletes audit first: the single object's details are fetched with
				// paging disabled by -1 and recorded, so the audit holds its values, and only then
				// is the object deleted; the delete result becomes the return value.
				HttpSession session = request.getSession();
				FcBulkExecuteFormBean fcBulkExecuteFormBean = (FcBulkExecuteFormBean) session.getAttribute("FcBulkExecuteFormBean");
				auditActivities.setAuditActivityType(WFRequestUtil.TASK_OBJECT_ACTIVITY_TYPE);
				auditActivities.setAuditActivitySubType(WFRequestUtil.TASK_OBJECT_REMOVED);
				auditActivities.updateBoardId();
				auditActivities.updateIsCSVImportActionType();
				auditActivities.setIsCVCRequest();
				if(auditActivities.isCVCRequest())
				{
					auditActivities.setAuditActivityType(WFRequestUtil.CVC_ROW_REMOVED);
				}
				auditActivities.setComments(comments);

				Long objectUniqueId = Long.parseLong(selectedGuidList.getString(0));
				JSONArray objectDetailsArray = FcBulkExecuteFormFlow.getObjectDetails(null, (Long) null, fcBulkExecuteFormBean.getObjectCreationId(), fcBulkExecuteFormBean.getTemplateCategoryId(), objectUniqueId, fcBulkExecuteFormBean.getDomainName(), loginId, rb, -1, -1, null, ClientUtil.getAuthObject(request), fcBulkExecuteFormBean.getActionId(), false, fcBulkExecuteFormBean.getDPValues());

				JSONObject columnsList = fcBulkExecuteFormBean.getColumnsList();
				FcExecuteFormFlow.updateAvailableColumnsList(objectDetailsArray, columnsList);
				JSONArray objectsList = FcExecuteFormFlow.getValuesList(objectDetailsArray, rb);
				auditActivities.updateAuditActivities(new JSONObject(), objectUniqueId, objectsList, new JSONArray());
				status = FcExecuteFormFlow.deleteSingleObject(fcBulkExecuteFormBean.getObjectCreationId(), objectUniqueId, fcBulkExecuteFormBean.getTemplateCategoryId());
			}

		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return status;
	}

	/**
	 * Builds and initializes a FcBulkExecuteFormBean for one task, also setting the workflow
	 * status, request details, inputs and ids as request attributes. Any exception is printed and
	 * the bean is returned, possibly uninitialized.
	 */
	public static FcBulkExecuteFormBean getBulkExecuteFormBean(HttpServletRequest request) {
		FcBulkExecuteFormBean fcBulkExecuteFormBean = new FcBulkExecuteFormBean();
		try {
			Long requestId = Long.parseLong(request.getParameter("REQUEST_ID"));
			Long loginId  =(Long)request.getAttribute("ADMP_SESSION_LOGIN_ID");
			Locale locale = request.getLocale();
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
			Long taskDetailsId = Long.parseLong(request.getParameter("TASK_DETAILS_ID"));

			WFViewRequest wfViewRequest=new WFViewRequest(requestId,rb);
			wfViewRequest.updateWFTaskDetails();
			WFTask wfTask = wfViewRequest.getWFTask(taskDetailsId);

			HashMap requestDetails=WorkFlow.getRequestDetails(requestId, loginId);
			Integer workflowStatus = (Integer) requestDetails.get("WFStatus");
			request.setAttribute("WORKFLOW_STATUS",workflowStatus);
			request.setAttribute("requestDetails", requestDetails);

			HashMap resultMap = wfTask.getRequestUserCreationDetails();

			ArrayList<AdmpInput> taskInputDetails=wfTask.getUserDetailsInputs(rb);
			request.setAttribute("taskInputDetails",taskInputDetails);
			request.setAttribute("requestActionId", wfTask.getRequestActionId());
			request.setAttribute("requestId", requestId);
			Long userCreationID = wfTask.getUserCreationId();
			Long templateCategoryId = null;
			// The template category comes from the task input named templateCategoryId, compared
			// without case; the last match wins, and with no match the toString call at initBean
			// throws and leaves the bean uninitialized.
			for(AdmpInput admpInput: wfTask.getInputList()) {
				if(admpInput.getName().equalsIgnoreCase("templateCategoryId")) {
					templateCategoryId = new Long(admpInput.getValue());
				}
			}

			String domainName = (String)resultMap.get("DOMAIN_NAME");
			String templateName = (String)resultMap.get("TEMPLATE_NAME"); 
			Long layoutId = (Long)resultMap.get("LAYOUT_ID");

			// An empty template name together with layout id -1 means no layout was recorded, so
			// the default layout for the template category is used.
			if(templateName!=null && templateName.equals("") && layoutId==-1) {
				layoutId=FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, false);
				templateName=FcLayoutViewHandler.getLayoutName(layoutId,null);
			}
			fcBulkExecuteFormBean.initBean(request, templateCategoryId.toString(), userCreationID, layoutId, domainName);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return fcBulkExecuteFormBean;
	}


	/**
	 * Creates a request through MCreateWFRequestListener and returns its formatted result as JSON
	 * array text.
	 */
	public static String createRequest(HttpServletRequest request) throws Exception {

		Long loginId = (Long) request.getAttribute("ADMP_SESSION_LOGIN_ID");
		JSONArray jsonArray = new JSONArray();
		MCreateWFRequestListener createRequest = new MCreateWFRequestListener(request);
		HttpSession session = request.getSession();
		ADMPAuthObject admpAuthObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
		// The auth object and login id are copied from request attributes into the session before
		// the listener's authorization check and commit run.
		session.setAttribute("ADMP_AUTH_OBJECT",admpAuthObject);
		session.setAttribute("ADMP_SESSION_LOGIN_ID",loginId);

		// An unauthorized caller gets only a formatted result with no commit; both paths return
		// getFormattedResult.
		if (!createRequest.checkAuthorization()) {
			createRequest.fillResultFormat();
		}else {
			createRequest.commitMobileRequest();
		}
		jsonArray = createRequest.getFormattedResult();

		return jsonArray.toString() ;
	}

	/**
	 * Grants view access when the request has a workflow status and the caller is its requester,
	 * has view rights, or has manage rights; a null requestor_id also grants access, and a missing
	 * status denies it.
	 */
	private static boolean isAuthorizedToViewWFRequest(HttpServletRequest request, Long requestId, Long loginId) throws Exception {
		HashMap requestDetails = WorkFlow.getRequestDetails(requestId, loginId);
		Integer wFstatusId = (Integer) requestDetails.get("WFStatus");
		if(wFstatusId == null) {
			return false;
		}
		Long requestor_id = (Long) requestDetails.get("requestor_id");
		if(requestor_id == null || requestor_id.equals(loginId) || Boolean.TRUE.equals(WorkFlowUserHandler.isAuthorizedToView(requestId, wFstatusId, new Long(""+wFstatusId), loginId))) {
			return true;
		}
		WFViewRequest wfviRequest = new WFViewRequest(requestId, ResourceBundleMgr.getInstance().getBundle(request));
		Hashtable<String,Boolean> isAuthourized = WorkFlowUserHandler.isUserAuthourizedForWFRequestTaskAction(wfviRequest, loginId, requestId);
		return Boolean.TRUE.equals(isAuthourized.get("isAuthorizedToManage"));
	}

	/**
	 * Counts a task's objects. For access certification requests it sums every value of the
	 * certification count map, honoring the campaign's PREVENT_SELF_CERTIFICATION setting with
	 * false as default; e.g. values 3 and 5 give 8. Other requests use the task's stored result
	 * count.
	 */
	public static Long getWFTaskRequestObjectCount(WFViewRequest wfViewRequest, WFTask wfTask, Long loginId) {
		Long count = 0L;
		if(wfViewRequest.getRequestMode().equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)) {
			Boolean prevenSelfCert = ACCUtil.getACCSettings(wfViewRequest.getCampaignId(), "CAMPAIGN_ID").optBoolean("PREVENT_SELF_CERTIFICATION", false); //No I18N
			HashMap<String,Integer> certificationCount =  WFRequestUtil.getCertificationDetailsCount(loginId, prevenSelfCert, null, wfTask);
			for (Map.Entry<String, Integer> entry : certificationCount.entrySet()) {
				count = count + entry.getValue();
			}
		} else {
			count = wfTask.getReqActionResultCount();
		}

		return count;
	}
}
