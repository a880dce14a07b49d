/*
 * Handles a REST API request that sets or removes file server folder permissions, and appends one
 * JSON result to the inherited outputFormat array. commitAPIRequest is the entry point. It checks
 * the API usage limit and the caller's access to each file server named in the folders parameter,
 * calls init to parse the request into the component fields, and then branches on actionId. For
 * 1909 with a revert duration, it raises and commits a workflow request; otherwise it sets the
 * permission, adds the account to a group, or does both. For 1910 it removes the permission. The
 * direct paths end in setFolderPermission, which saves the configuration data, writes audit rows
 * through setAuditObjectDetails, queues a file server task and polls it for up to timeOut seconds.
 */
package com.adventnet.sym.adsm.clientapi.mgmt;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.api.APIRequestsCountHandler;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtTask;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerTaskManager;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerTaskMgmtUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.reports.GroupHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;
import com.adventnet.sym.adsm.common.server.resultview.ResultViewDataHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WFTask;
import com.adventnet.sym.adsm.common.server.workflow.WFTaskSet;
import com.adventnet.sym.adsm.common.server.workflow.WFViewRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.webclient.api.workflow.WorkflowAPIUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.common.webclient.workflow.WorkFlowClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestAPIFSMHandler extends MobileCommitListener {

	/**
	 * The parsed folders parameter wrapped under the key "folder". It is passed as
	 * FOLDER_SELECTION_COMPONENT both to the saved configuration data and to the workflow request
	 * input.
	 */
	JSONObject foldersComponent = new JSONObject();
	/**
	 * Holds the IsInherited, RemoveExisting and ApplyInherit flags, rebuilt by init from the three
	 * fields below. It is sent only on the set paths; removal uses folderLevelComponent instead.
	 */
	JSONObject checkBoxComponent = new JSONObject();
	/**
	 * The parsed revertDuration parameter, or an empty object when that parameter is absent or
	 * empty.
	 */
	JSONObject revertDurationComponent = new JSONObject();
	/**
	 * Holds {"folderlevel": n}, which init fills from FolderLevel. Only removeFolderPermission
	 * reads it.
	 */
	JSONObject folderLevelComponent = new JSONObject();
	/**
	 * The parsed PERMISSION_COMPONENT array. The keys of account.user in its first element are the
	 * account ids used by the group and workflow paths. addToGroupAndAssignToFolder replaces that
	 * account object in place, so later readers see the group instead.
	 */
	JSONArray permissionsComponent = new JSONArray();
	
	/**
	 * These defaults stand when the request leaves out the matching parameter.
	 */
	Boolean isInherited = true;
	Boolean removeExisting = false;
	Boolean applyInherit = false;
	/**
	 * A duration of "0" with the type "-" means no revert duration. commitAPIRequest takes the
	 * workflow route only when both fields differ from these values.
	 */
	String duration ="0";
	String durationType = "-";
	/**
	 * Set to 8001 or 8002 by commitAPIRequest before any report generation, result view, task or
	 * audit call reads it.
	 */
	Integer reportId = 0;
	
	/**
	 * Stays 0 unless additionalData carries a usable reqId. A nonzero value selects a different
	 * workflow comment and is passed to the task and the audit entry.
	 */
	Long thirdPartyRequestId = 0L;
	
	/**
	 * Polling limit in seconds for setFolderPermission. It is multiplied by 1000, so the default
	 * of 10 allows 10000 ms from the method's entry.
	 */
	Long timeOut = 10L;
	public RestAPIFSMHandler(HttpServletRequest request) throws Exception {
		
		super(request);
	}

	/**
	 * Looks up the auth object's domain-to-action map and asks ClientUtil whether this.domainName
	 * and this.actionId are allowed. Any exception gives false, including a missing
	 * ADMP_AUTH_OBJECT attribute, which fails at the getDomainActionMap call.
	 */
	public boolean checkAuthorization() {
		boolean isAuthorized = false;
		try {
			ADMPAuthObject authObject = (ADMPAuthObject)request.getAttribute("ADMP_AUTH_OBJECT");
			Hashtable domainVsIds = authObject.getDomainActionMap();
			isAuthorized = ClientUtil.checkAuthorization(domainVsIds, this.domainName, this.actionId);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return isAuthorized;
	}

	@Override
	public void init(){
		// The whole body shares one try block. A parse failure stops init at that point and is
		// only printed, so the fields not yet reached keep their defaults or earlier values.
		try {			
//			Read the folder, permission and option parameters of the request.
			String foldersString = request.getParameter("folders");
			// The raw folders object is keyed by folder path. commitAPIRequest reads it again
			// unwrapped for the file server check.
			this.foldersComponent = new JSONObject().put("folder", new JSONObject(foldersString));
			String permissionString= request.getParameter("PERMISSION_COMPONENT");
			this.permissionsComponent = new JSONArray(permissionString);
			if(request.getParameter("IsInherited")!= null){
			    // new Boolean(String) yields true only for "true", ignoring case. Any other
			    // non-null value, such as "yes", gives false.
			    this.isInherited = new Boolean( request.getParameter("IsInherited"));
			}
			if(request.getParameter("RemoveExisting")!= null) {
			    this.removeExisting = new Boolean( request.getParameter("RemoveExisting"));
			}
			if (request.getParameter("ApplyInherit")!= null){
				this.applyInherit = new Boolean( request.getParameter("ApplyInherit"));
			}
			// Built after the three flags so it carries either the parsed values or the defaults.
			this.checkBoxComponent = new JSONObject();
			this.checkBoxComponent.put("IsInherited", this.isInherited);
			this.checkBoxComponent.put("RemoveExisting", this.removeExisting);
			this.checkBoxComponent.put("ApplyInherit", this.applyInherit);
			
			this.revertDurationComponent = new JSONObject();
			String revertDurationString = request.getParameter("revertDuration");
			// Only a non-empty revertDuration replaces the defaults. duration is read with
			// get().toString(), so a JSON number 2 and a string "2" both become "2". durationType
			// must be a string.
			if(revertDurationString !=null && !revertDurationString.equals("")) {
				this.revertDurationComponent = new JSONObject(revertDurationString);
				this.duration  = this.revertDurationComponent.get("duration").toString();
				this.durationType = this.revertDurationComponent.getString("durationType");
			}
			
			// The folder level defaults to 0 when the parameter is absent or empty. A non-numeric
			// value throws NumberFormatException, which ends init.
			Integer folderlevel = 0;
			String folderLevelString = request.getParameter("FolderLevel");
			if(folderLevelString !=null && !folderLevelString.equals("")) {
				folderlevel = new Integer(request.getParameter("FolderLevel"));
			}
			this.folderLevelComponent = new JSONObject();
			this.folderLevelComponent.put("folderlevel",folderlevel);
			
			// additionalData is optional JSON. reqId may be a number or a string, and "-" or ""
			// leave thirdPartyRequestId at 0. For example, {"reqId":"42"} gives 42L, while a
			// non-numeric reqId throws in Long.valueOf and ends init.
			String additionalData = request.getParameter("additionalData");
			if(additionalData !=null && !additionalData.equals("")) {
				JSONObject additionalDataJson  = new JSONObject(additionalData);
				if(additionalDataJson.has("reqId")) {
					String reqId = String.valueOf(additionalDataJson.get("reqId"));
					if (!reqId.equals("-") && !reqId.equals("")) {
						this.thirdPartyRequestId  = Long.valueOf(reqId);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void commitAPIRequest() {
		
		// The limit and access checks each append their own result and return early. The branches
		// below append through the single call at the end. An exception reaching the outer catch
		// appends nothing.
		try {
			
			JSONObject singleResultFormat = new JSONObject();
			Long apiID = 0L;
			String folderPath = "";
			
			// For any other actionId, apiID stays 0 and neither branch below runs, so an empty
			// result object is appended.
			if (actionId == 1909) {
				apiID = APIRequestsCountHandler.SET_FOLDER_PERMISSION;
			} else if (actionId == 1910) {
				apiID = APIRequestsCountHandler.REMOVE_FOLDER_PERMISSION;
			}
			
			// The limit is checked before any parameter is parsed, so a rejected call does no
			// further work.
			if (hasAPILimitExceeded(apiID)) {
				singleResultFormat.put("status", "0");
				singleResultFormat.put("statusMessage", rb.getString("admp.api.mgmt.api_limit_exceeded"));
				
				System.out.println(" Finished exectuing RestAPIFSMHandler in MResetpwdCommitListener: singleResultJsonFormat " + singleResultFormat);
				this.outputFormat.put(singleResultFormat);
				return;
			}
				
			// The folders parameter is parsed here directly because init has not run yet. The loop
			// stops at the first folder path whose server this login may not use.
			String foldersString = request.getParameter("folders");
			JSONObject folders = new JSONObject(foldersString);
			Iterator it = folders.keys();
			boolean hasFileServerAccess = true;
			while (hasFileServerAccess && it.hasNext()) {
				folderPath = (String) it.next();
				hasFileServerAccess = isValidFileServer(folderPath, this.loginId);
			}
			if (!hasFileServerAccess) {
				singleResultFormat.put("status", "0");
				singleResultFormat.put("statusMessage", this.rb.getString("admp.admin.tp_integ.perm_mgmt.not_have_access_to_the_computer"));

				this.outputFormat.put(singleResultFormat);
				return;
			}
			
			// init runs only after both checks pass. It fills the component fields that every
			// branch below reads.
			this.init();
			// Copies the login id and auth object from request attributes into the session, so
			// that the workflow and task calls below, which receive the request or its session,
			// can find them there.
			HttpSession session = request.getSession();
			session.setAttribute("ADMP_SESSION_LOGIN_ID", request.getAttribute("ADMP_SESSION_LOGIN_ID"));
			session.setAttribute("ADMP_AUTH_OBJECT", request.getAttribute("ADMP_AUTH_OBJECT"));
			
			if(this.actionId == 1909) {
				// Report 8001 is used for the workflow request, report generation, audit and task
				// of this branch.
				this.reportId= 8001;
				
				// The request's "actionId" parameter differs from the inherited actionId field. It
				// picks 1 to set the folder permission (the default), 2 to add the account to a
				// group, and 3 to do both. On the direct path, any other value leaves the result
				// empty.
				Long actionTypeId = 1L;
				String actionValueId = "";
				String actionValue = "";
				
				if(this.request.getParameter("actionId")!=null) {
					actionTypeId = new Long(this.request.getParameter("actionId"));
					actionValueId = this.request.getParameter("actionValueId");
					actionValue = this.request.getParameter("actionValue");
				}
				try {
					// The workflow route applies only when both duration fields were supplied.
					// Otherwise the change is made directly in the else branch.
					if (!this.durationType.equals("-") && !this.duration.equals("0")) {
						// Only a workflow requester may raise a timed request.
						if(!WorkFlowUserHandler.isRequester(this.loginId)) {
							singleResultFormat.put("status", "0");
							singleResultFormat.put("statusMessage", this.rb.getString("admp.restapi.add_user_to_group.workflow_request.access_error"));
							this.outputFormat.put(singleResultFormat);
							return;
						}
						// isValidDuration returns a resource key describing the error, or null
						// when the duration is acceptable.
						String errMessage = WorkflowAPIUtil.isValidDuration(this.duration, this.durationType,this.rb);
						if(errMessage !=null) {
							singleResultFormat.put("status", "0");
							singleResultFormat.put("statusMessage",this.rb.getString(errMessage));
							this.outputFormat.put(singleResultFormat);
							return;
						}
						// The workflow input lists the folder, permission and revert-duration
						// components as one multiple input. The check box flags are not part of
						// it.
						JSONArray multipleInput = new JSONArray();
						JSONObject fieldObj = new JSONObject();
						fieldObj.put("label", "FOLDER_SELECTION_COMPONENT");
						fieldObj.put("value", this.foldersComponent);
						fieldObj.put("isSelected", "false");
						multipleInput.put(fieldObj);
						
						fieldObj = new JSONObject();
						fieldObj.put("label", "PERMISSION_COMPONENT");
						fieldObj.put("value", this.permissionsComponent);
						fieldObj.put("isSelected", "false");
						multipleInput.put(fieldObj);
						
						fieldObj = new JSONObject();
						fieldObj.put("label", "REVERT_PERMISSION_DURATION");
						fieldObj.put("value", this.revertDurationComponent);
						fieldObj.put("isSelected", "false");
						multipleInput.put(fieldObj);
						
						JSONObject inputValue = new JSONObject();
						inputValue.put("name", "");
						inputValue.put("value", "");
						inputValue.put("isMultiple", "true");
						inputValue.put("singleInputId", "-1");
						inputValue.put("multipleInput", multipleInput);
						
						// requestAction 5001 is the same value that setAuditObjectDetails writes
						// as REQUEST_ACTION for the direct paths.
						JSONObject paramsJSON =new JSONObject();
						paramsJSON.put("subject", this.rb.getString("admp.admin.tp_integ.perm_mgmt.set_folder_permission"));
						paramsJSON.put("description", MessageFormat.format( this.rb.getString("admp.admin.tp_integ.perm_mgmt.workflow_request.description"),new Object[]{this.getModule()}));
						paramsJSON.put("requestAction", 5001);
						paramsJSON.put("domainName",this. domainName);					
						paramsJSON.put("priority", 1);
						paramsJSON.put("categoryId", 5);			
						paramsJSON.put("inputValue", inputValue);
						paramsJSON.put("guidList", this.guidList);
						paramsJSON.put("isAuthCheckNeeded", "false");				
						
						// Every key of the first permission entry's account.user object goes into
						// sidList for the request.
						JSONObject guidJSON = this.permissionsComponent.getJSONObject(0).getJSONObject("account").getJSONObject("user");
						ArrayList<String> sidList = new ArrayList<String>();
						Iterator itr = guidJSON.keys();
						while(itr.hasNext()) {
							sidList.add((String)itr.next());
						}
						WorkFlowClientUtil.createRequest(request, paramsJSON, sidList,this.reportId);
						// createRequest leaves the new request's id in the request attribute
						// "requestId", which is read back here.
						Long requestId = (Long) request.getAttribute("requestId");
						WFViewRequest wfViewRequest = new WFViewRequest(requestId, this.rb);
						
						ArrayList<WFTaskSet> wfTaskSetList = wfViewRequest.getInstantTaskSetList();

						// For types 2 and 3, the first WFCVCDataSummary row of each instant task
						// is rewritten to carry the group action and its values. Type 1 keeps what
						// createRequest stored.
						if(actionTypeId !=1) {
							for(WFTaskSet wfTaskSet:wfTaskSetList ) {
								for(WFTask wfTask : wfTaskSet.getAdmpTaskList()) {
									Long reqMonitirTaskId = wfTask.getReqMonitorTaskId();
									SelectQuery query = new SelectQueryImpl(Table.getTable("WFCVCDataSummary"));
									Criteria criteria = new Criteria(Column.getColumn("WFCVCDataSummary", "REQ_MONITOR_TASK_ID"),reqMonitirTaskId,0);
									query.setCriteria(criteria);
									query.addSelectColumn(new Column("WFCVCDataSummary", "*"));
									DataObject dataObject = CommonUtil.getPersistence().get(query);
									Row row = dataObject.getFirstRow("WFCVCDataSummary");
									row.set("ACTION_ID",actionTypeId);
									row.set("ACTION_VALUE",actionValue);
									row.set("ACTION_VALUE_ID",actionValueId);
									dataObject.updateRow(row);
									CommonUtil.getPersistence().update(dataObject);
								}
							}
						}
						String comment = MessageFormat.format( this.rb.getString("admp.admin.tp_integ.perm_mgmt.workflow_request.comment"),new Object[]{this.getModule()});
						if(this.thirdPartyRequestId !=0) {
							comment = MessageFormat.format( this.rb.getString("admp.admin.tp_integ.perm_mgmt.workflow_request.comment_with_req_id"),new Object[]{this.getModule(),this.thirdPartyRequestId});
						}
						// The request is committed with an empty list of additional execution
						// actions.
						wfViewRequest.setAdditionalExecutionActions(new ArrayList());
						// Commits the request as this login with the chosen comment. The returned
						// value is used below as a resource key.
						String message = wfViewRequest.commitRequestedTask(this.loginId, comment, this.rb);
						
						// After the commit, each task's first result row is read (range 25 from
						// index 1, ascending on its sort column), and its value under key 1101454
						// becomes the message key. With several tasks, the last one read wins.
						for(WFTaskSet wfTaskSet:wfTaskSetList ) {
							for(WFTask wfTask : wfTaskSet.getAdmpTaskList()) {
								wfTask.getReqMonitorTaskId();
								Hashtable requestProperties = new Hashtable();
								requestProperties.put("RANGE", 25);
								requestProperties.put("FROM_INDEX", 1L);
								requestProperties.put("ascending", "true");
								requestProperties.put("attributeId", wfTask.getSortColumnId());
								ArrayList resultList = wfTask.getRequestResultRows(requestProperties, wfTask.getColumnList(), new Hashtable());
								message = (String) ((HashMap) resultList.get(0)).get(1101454);
							}
						}
						// Status 1 here means the workflow request was created and committed.
						// requestId lets the caller follow it up.
						singleResultFormat.put("status", "1");
						singleResultFormat.put("requestId", requestId);
						singleResultFormat.put("statusMessage", this.rb.getString(message) + " " + this.rb.getString("admp.admin.tp_integ.perm_mgmt.refer_admp_wf_for_successive_task"));
						// The usage count is raised only for APIs restricted by licence, and only
						// when the result has status "1".
						if (isAPIRestrictedByLicense(apiID) && singleResultFormat.get("status") == "1") {
							APIRequestsCountHandler.getInstance().updateCount(apiID, 1);
						}
					}
					else {
						// accountId is the first key of the first permission entry's user object.
						// The group actions use it.
						String accountId = this.permissionsComponent.getJSONObject(0).getJSONObject("account").getJSONObject("user").keys().next();
						if(actionTypeId == 1) {
							singleResultFormat = setFolderPermissionToFolder();
						}
						else if (actionTypeId == 2) {
							singleResultFormat = addToGroup(actionValueId,actionValue,accountId,true);
						}
						else if(actionTypeId == 3){
							singleResultFormat = addToGroupAndAssignToFolder(actionValueId, actionValue, accountId);
						}
						if (isAPIRestrictedByLicense(apiID) && singleResultFormat.get("status") == "1") {
							APIRequestsCountHandler.getInstance().updateCount(apiID, 1);

						}
					}
				}
				catch(Exception e) {
					// Any exception on either route overwrites status and statusMessage with the
					// generic permission failure.
					e.printStackTrace();
					singleResultFormat.put("status", "0");
					singleResultFormat.put("statusMessage", this.rb.getString("admp.workflow.workflow_result.problem_in_setting_permission"));
				}			
			}
			else if(this.actionId == 1910) {
				// Removal uses report 8002 and the folder level component, and skips the duration
				// and action type handling.
				this.reportId= 8002;
				singleResultFormat = removeFolderPermission();
				if (isAPIRestrictedByLicense(apiID) && singleResultFormat.get("status") == "1") {
					APIRequestsCountHandler.getInstance().updateCount(apiID, 1);

				}
			}
			this.outputFormat.put(singleResultFormat);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Sends the folder, permission and check box components to setFolderPermission as a "modify"
	 * with action id 1 and no group values. If building the data throws, it returns an empty
	 * object.
	 */
	public JSONObject setFolderPermissionToFolder() {
		
		JSONObject singleResultFormat  = new JSONObject();
		try {
			JSONObject cvcData = new JSONObject();
			cvcData.put("FOLDER_SELECTION_COMPONENT",this.foldersComponent);
			cvcData.put("PERMISSION_COMPONENT",this.permissionsComponent);
			cvcData.put("CHECK_BOX_COMPONENT", this.checkBoxComponent);
			singleResultFormat = setFolderPermission(cvcData, "modify",1l ,"","",null);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return singleResultFormat;
	}
	
	/**
	 * Resolves the account's DN and the group's DN from actionValueId, then calls modifyGroup with
	 * nothing to remove and that one group to add. The status comes from the error severity
	 * recorded for that group. With isAuditRequired set, it also saves the configuration data, a
	 * modification result row, the workflow audit rows and a helpdesk audit entry, because this
	 * path queues no file server task.
	 */
	public JSONObject addToGroup(String actionValueId, String actionValue, String accountId, Boolean isAuditRequired) {
		
		JSONObject singleResultFormat =  new JSONObject();
		String message = this.rb.getString("admp.mgmt.fileserver.perm_mgmt.succesfully_modified");
		String addToGroupNativeErr = null;
		try {
			try {
				ArrayList addToGroupSidList = new ArrayList();
				addToGroupSidList.add(actionValueId);
				
				String dn = CommonUtil.getDistinguishedName(this.domainName, accountId);
				ArrayList<String> groupList = GroupHandler.getDNList(this.domainName, addToGroupSidList);
				NativeError errHdlr = ADHandlerForMgmt.modifyGroup(domainName, this.loginId, accountId, dn, new ArrayList(), groupList, true);
				// A null severity for the group's DN means the addition succeeded. Only the first
				// DN returned by getDNList is checked.
				String errorSeverity = errHdlr.getSeverityLevel(groupList.get(0));
				
				if(errorSeverity == null) {
					singleResultFormat.put("status", "1");
					singleResultFormat.put("statusMessage", message);
				}else {
					Hashtable errorDetails = errHdlr.getErrorDetails(groupList.get(0));
					message = this.rb.getString("admp.workflow.workflow_result.problem_in_setting_permission");
					// The native error is kept so that it can be stored as ACTION_RESULT in the
					// summary row, here or through addToGroupAndAssignToFolder.
					addToGroupNativeErr =  (String)errorDetails.get("NATIVE_ERROR_MESSAGE");
					singleResultFormat.put("status", "0");
					singleResultFormat.put("statusMessage", this.rb.getString((String)errorDetails.get("ERROR_MESSAGE"))+" "+  errorDetails.get("NATIVE_ERROR_MESSAGE"));
					singleResultFormat.put("addToGroupNativeErr",addToGroupNativeErr);
				}
			  
			}catch (Exception e) {
				message = this.rb.getString("admp.workflow.workflow_result.problem_in_setting_permission");
				singleResultFormat.put("status", "0");
				singleResultFormat.put("statusMessage", message);
				e.printStackTrace();
			}
			// Auditing runs whether or not the group change failed. On failure, message carries
			// the failure text into the audit status.
			if(isAuditRequired) {
				JSONObject cvcData = new JSONObject();
				cvcData.put("FOLDER_SELECTION_COMPONENT",this.foldersComponent);
				cvcData.put("PERMISSION_COMPONENT",this.permissionsComponent);
				cvcData.put("CHECK_BOX_COMPONENT", this.checkBoxComponent);
				DataObject cvcDataDO = CVCDataUtil.saveCVCData(cvcData);
				Long cvcDataId = (Long)cvcDataDO.getFirstRow("CVConfigurationData").get("CVC_DATA_ID");
				Long generationID = ReportHandler.addReportGenerationDetails(this.reportId, "", this.loginId);
				
				Long folderInputId = (Long)cvcDataDO.getFirstRow("CVCFolderSelectionData").get("INPUT_ID");
				Long permInputId = (Long)cvcDataDO.getFirstRow("CVCPermissionData").get("INPUT_ID");
				Long accessMaskId = (Long)cvcDataDO.getFirstRow("CVCAccessMaskData").get("UNIQUE_ID");
				String folderPath = (String)cvcDataDO.getFirstRow("CVCFolderSelectionData").get("FOLDER_PATH");
				String folderName = (String)cvcDataDO.getFirstRow("CVCFolderSelectionData").get("FOLDER_NAME");
				
//				Create DataObject and fill details.
				DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
				// The result row is tied to this generation id and to the saved folder and access
				// mask ids, so the generation has a folder entry.
				Row r = new Row("ADSMFolderModificationResult");
				r.set("REPORT_GENERATION_ID", generationID );
				r.set("FOLDER_PATH", folderPath);
				r.set("FOLDER_NAME", folderName);
				r.set("CVC_FOLDER_ID", folderInputId);
				r.set("CVC_PERMISSION_ID", accessMaskId);
				r.set("ERROR_CODE", 0L);
				dataObj.addRow(r);
				CommonUtil.getPersistence().add(dataObj);
				// Action id 2 records a group addition, along with the group value and any native
				// error.
				this.setAuditObjectDetails(folderInputId, permInputId, cvcDataId,2L,actionValue,actionValueId,generationID,addToGroupNativeErr);
				
				DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
				// The audit entry records the login, the OS user from the user.name system
				// property, the report, the module and the third-party id. Its object status is
				// then filled from message.
				Long audit_id = HDTAuditUtil.fillAuditDetails(this.loginId,System.getProperty("user.name"),this.reportId,auditDataObj,this.rb,this.getModule(),this.thirdPartyRequestId);
				Long object_id = HDTAuditUtil.fillAuditObjDetails(audit_id, folderInputId, null, folderPath, this.domainName, "fsm", true, auditDataObj);
				Hashtable audit_info = new Hashtable();
				audit_info.put("object_id", object_id);
				audit_info.put("error_msg", message);
				HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, this.rb);
				CommonUtil.getPersistence().update(auditDataObj);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return singleResultFormat;
	}
	/**
	 * Adds the account to the group without auditing. It then replaces the first permission
	 * entry's account with {"group": {groupId: accountName}}, so the folder permission is granted
	 * to the group. The group step's own status is discarded in favour of setFolderPermission's
	 * result; only its native error is passed on.
	 */
	public JSONObject addToGroupAndAssignToFolder(String actionValueId, String actionValue, String accountId) {
		
		JSONObject singleResultFormat = new JSONObject();
		try {
			singleResultFormat = addToGroup(actionValueId,actionValue,accountId,false);			
			JSONObject valueJSON = this.permissionsComponent.getJSONObject(0).getJSONObject("account").getJSONObject("user");
			String accountName = "";
			Iterator it1 = valueJSON.keys();
			if (it1.hasNext()) {
				// accountName is the value stored under the first user key. It stays "" if the
				// user object is empty.
				accountName =(String)  valueJSON.get((String)it1.next());
			}
			JSONObject accountDetails = new JSONObject().put("group",new JSONObject().put(actionValueId,accountName));			
			this.permissionsComponent.getJSONObject(0).put("account", accountDetails);
			
			JSONObject cvcData = new JSONObject();
			cvcData.put("FOLDER_SELECTION_COMPONENT",this.foldersComponent);
			cvcData.put("PERMISSION_COMPONENT",this.permissionsComponent);
			cvcData.put("CHECK_BOX_COMPONENT", this.checkBoxComponent);
			String addToGroupNativeErr = singleResultFormat.has("addToGroupNativeErr")?singleResultFormat.getString("addToGroupNativeErr"):null;
			// Action id 3 records the combined group and folder action in the summary row.
			singleResultFormat = setFolderPermission(cvcData, "modify",3L ,actionValue,actionValueId,addToGroupNativeErr);			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return singleResultFormat;
	}
	/**
	 * Like setFolderPermissionToFolder, but it sends the folder level component in place of the
	 * check box flags and runs "remove" with action id 6.
	 */
	public JSONObject removeFolderPermission() {
		
		JSONObject singleResultFormat = new JSONObject();
		
		try {
			JSONObject cvcData = new JSONObject();
			cvcData.put("FOLDER_SELECTION_COMPONENT",this.foldersComponent);
			cvcData.put("PERMISSION_COMPONENT",this.permissionsComponent);
			cvcData.put("FOLDER_LEVEL_COMPONENT", this.folderLevelComponent);
			singleResultFormat = setFolderPermission(cvcData, "remove",6L,"","",null);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return singleResultFormat;
	}
	
	
	/**
	 * Saves the configuration data and loads the result view configuration for reportId. It
	 * creates the status updater named there, opens a report generation, records the audit rows
	 * and queues a FileServerMgmtTask for that generation. It then polls the task and maps the
	 * stored error code to the result. If setup fails, it returns an empty object.
	 */
	public JSONObject setFolderPermission(JSONObject cvcData,String action,Long actionId,String actionValue,String actionValueId,String errMsg) {
		// The start time is taken on entry, so the polling timeout also counts the setup work
		// below.
		Long startTime = System.currentTimeMillis();
		JSONObject singleResultFormat  = new JSONObject();		
		String message = this.rb.getString("admp.mgmt.fileserver.perm_mgmt.succesfully_modified");
		try{
			Long cvcDataId = 0l;
			Long generationId = 0l;
			DataObject rvcDataObject  = null;
			ADMPAuthObject authObject = (ADMPAuthObject) this.request.getAttribute("ADMP_AUTH_OBJECT");
			String hostId = this.request.getRemoteHost();
			
			DataObject cvcDataDO = CVCDataUtil.saveCVCData(cvcData);
			cvcDataId = (Long)cvcDataDO.getFirstRow("CVConfigurationData").get("CVC_DATA_ID");
			
			Long folderInputId = (Long)cvcDataDO.getFirstRow("CVCFolderSelectionData").get("INPUT_ID");
			Long permInputId = (Long)cvcDataDO.getFirstRow("CVCPermissionData").get("INPUT_ID");
			
			rvcDataObject = ResultViewDataHandler.getRVCDataObject(this.reportId);
			Row rvcDataRow = rvcDataObject.getFirstRow("ADSMRVCDataConfiguration");
			String dynamicHandlerClassName = (String)rvcDataRow.get("CLASS_NAME");
			// The status updater class is named in the result view configuration row. Its trimmed
			// name must denote a StatusUpdater with a no-argument constructor.
			StatusUpdater statusUpdater = (StatusUpdater)Class.forName(dynamicHandlerClassName.trim()).newInstance();
			statusUpdater.init(rvcDataObject, cvcDataId);
			generationId = ReportHandler.addReportGenerationDetails(this.reportId, "", this.loginId);
			
			// Result columns come from the PermissionMgmt view of the admin login, not of the
			// caller.
			Long cvId = ColumnConfiguration.getCVId("PermissionMgmt", DelegationUtil.ADMIN_LOGIN_ID);
			ArrayList columnList = ColumnConfiguration.getHeaderColumnList(cvId);
		
			// The returned summary UNIQUE_ID links the task to its workflow audit row. It is 0 if
			// writing those rows failed.
			Long uniqueid = this.setAuditObjectDetails(folderInputId,permInputId,cvcDataId,actionId,actionValue,actionValueId,generationId,errMsg);
			FileServerMgmtTask task  = new FileServerMgmtTask(statusUpdater,generationId,this.loginId,cvcDataDO,action,columnList,this.reportId,hostId,rb,authObject);
			task.setmoduleName(this.getModule());
			task.setRequestId(this.thirdPartyRequestId);
			task.setIsWorkFlowMode(true);
			task.setWfCvcUniqueId(uniqueid);
			// If the task manager refuses the task, the thrown exception reaches the outer catch,
			// and an empty result is returned.
			Boolean ret= FileServerTaskManager.getInstance().addTask(task,generationId);
			if(!ret){
				throw new Exception("ERROR");
			}
	 
			HttpSession session = this.request.getSession();
			CVCUtil.saveDataModelId(session.getId(), this.loginId, this.reportId, cvcDataId, generationId);
			
			Row reportToViewMappingrow = rvcDataObject.getRow("ADSMReportToRVCDataMapping");
			Integer rvcDataId = (Integer)reportToViewMappingrow.get("RVC_ID");
			JSONObject rvcJsonObject = ResultViewDataHandler.getRVCConfigJson(this.reportId, rvcDataId, cvcDataId, rvcDataObject, this.rb,this.loginId);
			rvcJsonObject.put("generationId", generationId);
			rvcJsonObject.put("isReportRunning", true);
			// Builds the status query that the updater's getJSONObject reads for this report, data
			// id and generation.
			JSONObject reqJSONObject = new JSONObject();
			reqJSONObject.put("cvcDataId", cvcDataId);
			reqJSONObject.put("rvId", 151);
			reqJSONObject.put("reportId", this.reportId);
			reqJSONObject.put("generationId", generationId);
			reqJSONObject.put("rvFilterIdList", new JSONArray("[151]"));
			reqJSONObject.put("filterIdAttributeList", new JSONArray("[[95,96,97]]"));
			
			// A null updater from the task manager is treated as a finished task, so the status is
			// read from the stored generation details instead.
			StatusUpdater dynamicUpdator = FileServerTaskManager.getInstance().getTaskStatus(generationId);
			JSONObject statusObject = new JSONObject();  
			if( dynamicUpdator == null) {
				statusObject = new JSONObject();
				statusObject.put("isCompleted", true);
				HashMap genDetails = FileServerTaskMgmtUtil.getGenerationStatus(this.rb, generationId);
				statusObject.put("statusMessage", genDetails.get("statusMessage"));
				statusObject.put("status", genDetails.get("status"));
			}else {
				statusObject = dynamicUpdator.getJSONObject(reqJSONObject, this.rb);
			}
			// Poll the task status until it completes or the timeout elapses.
			Boolean isCompleted = (Boolean) statusObject.get("isCompleted");
			// Polls every 100 ms. With timeOut 10, once more than 10000 ms have passed since
			// entry, it returns status 1 with a message that tasks are still running in the
			// background.
			while(isCompleted ==false) {
			if(System.currentTimeMillis() - startTime > this.timeOut*1000){
				singleResultFormat.put("status", "1");
				singleResultFormat.put("statusMessage",MessageFormat.format( this.rb.getString("admp.mgmt.fileserver.perm_mgmt.modify_perm.statmsg.have_tasks_running_in_background"),new Object[]{1}) + " "+"Please refer ADManager Plus audit for the task details.");
				return singleResultFormat;
			}
			Thread.sleep(100L);
			statusObject = dynamicUpdator.getJSONObject(reqJSONObject, this.rb);
			isCompleted = (Boolean) statusObject.get("isCompleted");
			}   
			try{
				// The final outcome comes from the first modification result row of this
				// generation. ERROR_CODE 0 gives status 1 and any other code gives status 0, with
				// the message key looked up by FileServerMgmtErrorHandler. A missing row throws
				// and yields the generic failure.
				SelectQuery query = 
					new SelectQueryImpl(Table.getTable("ADSMFolderModificationResult"));
				Criteria c2FolderCVC = new Criteria(Column.getColumn("ADSMFolderModificationResult", "REPORT_GENERATION_ID"), generationId, 0);     

				query.setCriteria(c2FolderCVC);  
				query.addSelectColumn(Column.getColumn(null, "*"));	
				DataObject dObj = CommonUtil.getPersistence().get(query);	

				Row r = dObj.getFirstRow("ADSMFolderModificationResult");
				Long errorCode = (Long)r.get("ERROR_CODE");
				message = this.rb.getString(FileServerMgmtErrorHandler.getErrorMessage(errorCode));
				if(errorCode ==0) {
					singleResultFormat.put("status", "1");
				}else {
					singleResultFormat.put("status", "0");
				}
				singleResultFormat.put("statusMessage", message);
			}catch (Exception e) {
				message = this.rb.getString("admp.workflow.workflow_result.problem_in_setting_permission");
				singleResultFormat.put("status", "0");
				singleResultFormat.put("statusMessage", message);
				e.printStackTrace();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return singleResultFormat;
	}
	
	/**
	 * Appends a single status-0 result carrying the access-denied message.
	 */
	public void fillResultFormat() {  
		try {
			JSONObject singleResultJsonFormat = new JSONObject();   
			singleResultJsonFormat.put("status", "0");
			singleResultJsonFormat.put("statusMessage", this.rb.getString("admp.mgmt.common.statmsg.access_denied"));
			this.outputFormat.put(singleResultJsonFormat);
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
	/**
	 * Takes seconds, matching the multiplication by 1000 in setFolderPermission.
	 */
	public void setTimeOut(Long timeOut) {
		this.timeOut = timeOut;
	}
	/**
	 * Takes the computer name from a UNC folder path: the text after the two-backslash prefix, cut
	 * at the next backslash and then at the first dot. For example, \\srv.dom\share\a gives "srv".
	 * The name must match, ignoring case, the NAME of one of the login's file servers, unless the
	 * login has all servers selected. A null or empty path counts as valid.
	 */
	public static Boolean isValidFileServer(String folderPath,Long loginId) {
		Boolean isValidFileServer  = false;
		if (folderPath != null && !folderPath.equals("")) {
			// A path without the two-backslash prefix gives indexOf -1, so this substring drops
			// only the first character.
			String computer = folderPath.substring(folderPath.indexOf("\\\\") + 2);
			if (computer.indexOf("\\") != -1) {
				computer = computer.substring(0, computer.indexOf("\\"));
			}
			if (computer.contains(".")) {
				computer = computer.substring(0, computer.indexOf("."));
			}
			Hashtable fileServerListHash = HelpdeskUtil.getFileServersList(loginId, "ADMPUserAllfileserverMap","ADMPUsersFileServerMap", "LOGIN_ID");
			Boolean isAllSelected = (Boolean) fileServerListHash.get("isAllSelected");
			if (!isAllSelected) {
				ArrayList<Properties> fileServerList = (ArrayList<Properties>) fileServerListHash.get("fileServerList");
				for (Properties fsProp : fileServerList) {
					String fsName = (String) fsProp.get("NAME");
					if (computer.equalsIgnoreCase(fsName)) {
						isValidFileServer = true;
						break;
					}
				}
			}else {
				isValidFileServer = true;
			}
			
		}else { 
			isValidFileServer = true;
		}
		return isValidFileServer;
	}
	
	/**
	 * Builds linked rows in one DataObject: monitor, task set, task, WFCVCDataSummary, and the map
	 * from task to report generation. Generated ids are filled in after adding the rows whose ids
	 * later rows need, and everything is added in one persistence call. It returns the summary
	 * row's UNIQUE_ID, or 0 on any exception.
	 */
	private Long setAuditObjectDetails(Long folderInputId,Long permInputId,Long cvcDataId,Long actionId,String actionValue,String actionValueId,Long generationId,String errmsg) {

		try {

			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();

			/*
			 * Insert INTO ADSMReqMonitor
			 */
			Row reqMonitorRow = new Row("ADSMReqMonitor");								
			dataObj.addRow(reqMonitorRow);
			// The generated REQ_MONITOR_ID must exist before the task set row can reference it.
			DataAccess.fillGeneratedValues(dataObj);
			Long autoMonitorId = (Long)reqMonitorRow.get("REQ_MONITOR_ID");


			/*
			 * Insert INTO ADSMReqMonitorTaskSet Row.
			 */
			Row reqMonitorTaskSetRow = new Row("ADSMReqMonitorTaskSet");
			reqMonitorTaskSetRow.set("REQ_MONITOR_ID", autoMonitorId);
			reqMonitorTaskSetRow.set("SCHEDULE_ID", 0L);
			reqMonitorTaskSetRow.set("IS_EXECUTED", true);
			reqMonitorTaskSetRow.set("AUTOMATIC_EXECUTION_ENABLED", false);
			reqMonitorTaskSetRow.set("EXECUTION_STATUS", WorkFlowUtil.TASKSET_SCHEDULER_COMMITED);
			dataObj.addRow(reqMonitorTaskSetRow);

			/*
			 * Insert INTO ADSMReqMonitorTask Row.
			 */

			Row reqMonitorTaskRow = new Row("ADSMReqMonitorTask");
			reqMonitorTaskRow.set("REQ_MONITOR_TASKSET_ID", reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID"));
			reqMonitorTaskRow.set("REQUEST_ACTION",5001L);
			reqMonitorTaskRow.set("CREATION_TIME", Long.valueOf(System.currentTimeMillis()));
			dataObj.addRow(reqMonitorTaskRow);
			// Fills the generated ids again so that the new task id can be read and stored in the
			// summary and map rows.
			DataAccess.fillGeneratedValues(dataObj);
			Long reqMonitorTaskId = (Long)reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID");

			
			/*
			 * Insert INTO WFCVCDataSummary Row.
			 */		


			JSONObject cvcSummary = new JSONObject();
			// The summary JSON records the folder and permission input ids of the saved
			// configuration data.
			cvcSummary.put("CVC_FOLDER_INPUT_ID", folderInputId);
			cvcSummary.put("CVC_PERMISSION_INPUT_ID", permInputId);

			Row summaryRow = new Row("WFCVCDataSummary");
			summaryRow.set("CVC_DATA_ID", cvcDataId);
			summaryRow.set("CVC_DATA_SUMMARY", cvcSummary.toString());			
			summaryRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
			
			summaryRow.set("ACTION_ID",actionId);
			summaryRow.set("ACTION_VALUE",actionValue);
			summaryRow.set("ACTION_VALUE_ID",actionValueId);
			summaryRow.set("ACTION_VALUE_DOMAIN",this.domainName);
			summaryRow.set("IS_EXECUTED",true);
			// ACTION_RESULT is written only when a group step supplied a native error.
			if(errmsg !=null) {
				summaryRow.set("ACTION_RESULT",errmsg);
			}

			dataObj.addRow(summaryRow);
			// A third fill produces the summary row's UNIQUE_ID, which is the value returned to
			// the caller.
			DataAccess.fillGeneratedValues(dataObj);
			Long uniqueid = (Long) summaryRow.get("UNIQUE_ID");

			/*
			 * Insert INTO RequestCVCResultGenerationMap Row.
			 */
			Row generationMap = new Row("RequestCVCResultGenerationMap");
			// Links the monitor task to the report generation so that the generation's results can
			// be found from the task.
			generationMap.set("REQ_MONITOR_TASK_ID",reqMonitorTaskId );
			generationMap.set("REPORT_GENERATION_ID",generationId);
			dataObj.addRow(generationMap);
			CommonUtil.getPersistence().add(dataObj);
			
			return uniqueid;

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return 0l;

	}


}
