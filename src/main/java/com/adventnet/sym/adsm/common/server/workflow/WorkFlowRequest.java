/*
 * Builds and stores one workflow request. createRequest puts every row into a single DataObject,
 * calling DataAccess.fillGeneratedValues so that later rows can reference keys generated for
 * earlier ones, and persists the lot in one add call at the end. The request mode picks a
 * raised-request row (manual, campaign history or automation) and then an action builder for CVC,
 * manual, entitlement or policy tasks. These builders share instance state: the request, monitor
 * and task id lists and the id maps, which addMappingTableEntries then turns into mapping rows.
 * init reloads a stored request's mode, monitor id and raised id, and the static updateGuidList
 * records object GUIDs as task results.
 */
package com.adventnet.sym.adsm.common.server.workflow;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCEntitlementAction;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.automation.AdmpTaskSet;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.cvc.CVCDataUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.reports.O365ReportRefreshListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;
import com.adventnet.sym.adsm.common.server.workflow.businessworkflow.BusinessWorkflowRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the in-progress ids and inputs of one request; an instance is configured through its
 * setters before createRequest, or loaded through init.
 */
public class WorkFlowRequest
{
	/**
	 * Key of the ADSMRequests row; null until init or createRequest sets it, and createRequest
	 * resets it to null when nothing is stored or to -3 on a DataAccessException.
	 */
	private Long requestId	= null;
	/**
	 * Generated id of the raised-request row (manual, automation or campaign history) this request
	 * belongs to; stays 0 when none is found or created.
	 */
	private Long raisedRequestId	= 0L;
	private String domainName = null;
	private Long loginId = null;
	/**
	 * Written to the PRIORITY column of new requests; setPriority overrides the default of 2.
	 */
	private Integer priority	= 2;
	/**
	 * Drives every branch in createRequest and in the mapping step; init overwrites it with the
	 * stored value.
	 */
	private Long requestMode	= AutomationConstants.REQUEST_MANUAL_MODE;
	/**
	 * Stored in IS_POLICYBASED_REQUEST and on the automation row; when true, createRequest takes
	 * the GUID list and user creation id from robo.
	 */
	private boolean isPolicyBasedRequest = false;
	public boolean isPolicyBasedRequest() {
		return isPolicyBasedRequest;
	}

	public void setPolicyBasedRequest(boolean isPolicyBasedRequest) {
		this.isPolicyBasedRequest = isPolicyBasedRequest;
	}
	/**
	 * Each map holds a Long under "RequestAction" and an ArrayList of AdmpInput under
	 * "MultipleInputs"; the manual and CVC builders read both keys.
	 */
	private ArrayList<HashMap> requestInputActions = null;
	/**
	 * Ids of requests made by this object; the same list instance is stored in
	 * raisedIdToRequestIdMap, so ids added later still show up there.
	 */
	private ArrayList<Long> requestIdList	= null;
	/**
	 * Monitor ids added by the builders; the same list instance is stored in
	 * raisedIdToAutoMonitorMap, so the mapping step sees ids added after that put.
	 */
	private ArrayList<Long> autoMonitorIdList	= null;
	/**
	 * Ids of scheduled tasks: filled per action by the manual builder and, for policy automations,
	 * with every task row present after the time-based task sets are added.
	 */
	private ArrayList<Long> reqMonitorTaskIdList	= null;
	/**
	 * Ids of the task rows present after the instant policy tasks or the entitlement tasks are
	 * added.
	 */
	private ArrayList<Long> instantReqMonitorTaskIdList	= null;
	
	/**
	 * Raised-request id to its list of request ids; the manual and automation mapping methods read
	 * it back using raisedRequestId.
	 */
	private Hashtable raisedIdToRequestIdMap	= null;
	/**
	 * Request id to its ADSMReqMonitor id; addMappingTableEntries writes one
	 * ADSMRequestsToReqMonitorMap row per entry.
	 */
	private Hashtable requestIdToAutoMonitorMap	= null;
	private Hashtable raisedIdToAutoMonitorMap	= null;
	
	/**
	 * GUIDs of target objects; the manual builder adds one ReqMonitorTaskResultDetails row per
	 * entry for each action.
	 */
	private ArrayList selectedGuidList	= null;
	private ArrayList selectedObjectIdList = null;
	private Long userCreationId	= null;
	/**
	 * Scheduled source of automation requests; createRequest reads its start time, policy,
	 * schedule and unmapped-object data, so it must be set for modes other than manual and
	 * campaign.
	 */
	private ScheduledRequest robo = null; 
	/**
	 * Campaign data; must be set before createRequest in access certification mode, where its
	 * expiry, schedule, creator and entitlement actions are read.
	 */
	private ACCObject accRequest = null;
	private Boolean isCVCRequest = false;
	/**
	 * When true, options whose label appears in WorkFlowUtil's additional execution action table
	 * also become ReqExeAdditionalActionDetails rows.
	 */
	private Boolean hasAdditionalExeActions = false;
	private static Logger out = Logger.getLogger("WFLogger");
	
	/**
	 * Allocates empty collections so the builders can add to them; the selected GUID and object id
	 * lists stay null until they are set.
	 */
	public WorkFlowRequest(){
		
		requestIdList	= new ArrayList<Long>();
		autoMonitorIdList	= new ArrayList<Long>();
		reqMonitorTaskIdList	= new ArrayList<Long>();
		instantReqMonitorTaskIdList = new ArrayList<Long>();
		
		raisedIdToRequestIdMap	= new Hashtable();
		raisedIdToAutoMonitorMap	= new Hashtable();
		requestIdToAutoMonitorMap	= new Hashtable();
		requestInputActions = new ArrayList<HashMap>();
	}
	
	/**
	 * The id must be stored first because setRequestDetails filters on it.
	 */
	public void init(Long requestId) {
		this.requestId = requestId;
		setRequestDetails();
	}
	/**
	 * Method to get the request details
	 */
	private void setRequestDetails() {
		// Fetches the request with its details and monitor mapping rows in one query; when no row
		// matches, every field stays as it was.
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMRequests"));
        query.addJoin(new Join("ADSMRequests", "ADSMRequestDetails",new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 2));
        query.addJoin(new Join("ADSMRequests", "ADSMRequestsToReqMonitorMap",new String[]{"REQUEST_ID"}, new String[]{"REQUEST_ID"}, 1));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"),requestId,0));
        DataObject dataObject = null;
        try {
        	DataObject dataObject_Temp = CommonUtil.getPersistence().get(query);
        	if(!dataObject_Temp.isEmpty()) {
        		Row requestRow = dataObject_Temp.getRow("ADSMRequests");
        		isPolicyBasedRequest = (Boolean)requestRow.get("IS_POLICYBASED_REQUEST");
        		// The mode read here decides below which raised-request map table is queried.
        		requestMode = (Long)requestRow.get("REQUEST_MODE");
        		
        		Row reqDetailsRow = dataObject_Temp.getRow("ADSMRequestDetails");
        		Row reqMonitorMapRow = dataObject_Temp.getRow("ADSMRequestsToReqMonitorMap");
        		// The mapping row's REQ_MONITOR_ID is recorded as this request's monitor in
        		// requestIdToAutoMonitorMap.
        		Long autoMonitorId = (Long)reqMonitorMapRow.get("REQ_MONITOR_ID");
        		requestIdToAutoMonitorMap.put(requestId, autoMonitorId);
        		
        		// Manual requests read the manual map and leave raisedRequestId unchanged if no
        		// row exists; any other mode reads AutoRaisedToRequestMap.
        		if(WorkFlowUtil.isManualRequest(requestMode)) {
        			dataObject = CommonUtil.getPersistence().get("ManualRaisedToRequestMap",new Criteria(Column.getColumn("ManualRaisedToRequestMap", "REQUEST_ID"),requestId,0));
        			if(!dataObject.isEmpty()) {
        				Row manualReqRow = dataObject.getRow("ManualRaisedToRequestMap");
        				raisedRequestId = (Long)manualReqRow.get("MANUAL_REQ_ID");
        			}
        		}
        		else {
        			dataObject= CommonUtil.getPersistence().get("AutoRaisedToRequestMap",new Criteria(Column.getColumn("AutoRaisedToRequestMap", "REQUEST_ID"),requestId,0));
        			Row autoReqRow = dataObject.getRow("AutoRaisedToRequestMap");
        			raisedRequestId = (Long)autoReqRow.get("AUTO_RAISED_ID");
        		}
        	}
        }
        catch (Exception ex) {
			// Failures are only printed; the object keeps whatever fields were set before the
			// error.
			ex.printStackTrace();
		}
	}
	/**
	 * Returns the new request id; null when no target objects were supplied or on a general
	 * failure, and -3 on a DataAccessException. The add is the last step, so an error before it
	 * stores nothing, though the instance lists and maps may already hold generated ids.
	 */
	public Long createRequest(Long loginId,Long requestTriggeredId,String subject,String description,int reportCategory,int reportSubCategory) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			Long requestCreationTime = System.currentTimeMillis();
			
			Row requestRow	= new Row("ADSMRequests");
			requestRow.set("REQUESTER", loginId);
			requestRow.set("CREATION_TIME", requestCreationTime);
			requestRow.set("STATUS", new Integer(1));
			requestRow.set("WORKFLOW_STATUS", new Integer(1));
			requestRow.set("PRIORITY", priority);
			requestRow.set("LEVEL", new Integer(1));
			// Campaign requests take the rule id of the default access certification rule; all
			// other modes use rule 1.
			if(requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE))
			{
				requestRow.set("RULE_ID", WFAssigningRuleUtil.getRuleId(ACCConstants.DEFAULT_ACC_RULE));
			}
			else
			{
				requestRow.set("RULE_ID", new Integer(1));
			}
			
			requestRow.set("NEXT_WORKFLOW_STATUS", BusinessWorkflowRule.getBusinessWorkflowRule(new Long(1)).getNextElement(new Integer(1)));
			requestRow.set("REQUEST_MODE", requestMode);
			requestRow.set("IS_POLICYBASED_REQUEST",new Boolean(isPolicyBasedRequest()) );
			requestRow.set("WORKFLOW_PROCESS_COUNT", 0L);
			requestRow.set("IS_REQ_MONITOR_FOLLOWED", new Boolean(true));
			requestRow.set("IS_REQ_MONITOR_FOLLOWED", new Boolean(true));
			requestRow.set("IS_CVC_REQUEST", isCVCRequest);
			if(requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE))
			{
				requestRow.set("EXPIRY_TIME",accRequest.getExpireTime());
			}
			
			dataObject.addRow(requestRow);
			// Filled now because REQUEST_ID is needed for requestIdList and for every child row
			// built below.
			DataAccess.fillGeneratedValues(dataObject);
			requestId  = (Long)requestRow.get("REQUEST_ID");
			requestIdList.add(requestId);
			System.out.println("New Request Id " + requestId + " for given Input sub : " + subject + " LoginId : " + loginId + " req Mode : " + requestMode);
			
			Row reqDetailsRow = new Row("ADSMRequestDetails");
			reqDetailsRow.set("REQUEST_ID",requestId);
			reqDetailsRow.set("SUBJECT",subject);
			reqDetailsRow.set("DESCRIPTION",description);
			reqDetailsRow.set("CATEGORY",reportCategory);
			reqDetailsRow.set("SUB_CATEGORY",reportSubCategory);
			dataObject.addRow(reqDetailsRow);
			
			Row wfReqCreationHistoryRow	= new Row("ADSMRequestWorkflowDetails");
			wfReqCreationHistoryRow.set("REQUEST_ID",requestId);
			wfReqCreationHistoryRow.set("MODIFIER",loginId);
			wfReqCreationHistoryRow.set("MODIFIER_NAME",WorkFlowUtil.getFullName(loginId));
			wfReqCreationHistoryRow.set("WORKFLOW_STATUS",WorkFlowUtil.WORKFLOW_STATUS_REQUESTED);
			wfReqCreationHistoryRow.set("MODIFIED_STATUS",WorkFlowUtil.WORKFLOW_STATUS_REQUESTED);
			wfReqCreationHistoryRow.set("MODIFIED_TIME",requestCreationTime);
			wfReqCreationHistoryRow.set("COMMENTS","");
			wfReqCreationHistoryRow.set("RETRY_COUNT", 0);
			dataObject.addRow(wfReqCreationHistoryRow);
			
			// Exactly one raised-request row is created per call, chosen by mode, and its
			// generated id becomes raisedRequestId for the mapping rows.
			if(WorkFlowUtil.isManualRequest(requestMode)) { 
				Row manualRequests	= new Row("ADSMManualRequests");
				manualRequests.set("DOMAIN_NAME",domainName);
				manualRequests.set("OBJECT_TYPE",reportSubCategory);
				manualRequests.set("SUBJECT",subject);
				manualRequests.set("DESCRIPTION",description);
				dataObject.addRow(manualRequests);
				DataAccess.fillGeneratedValues(dataObject);
				raisedRequestId = (Long)manualRequests.get("MANUAL_REQ_ID");
				System.out.println("This is Manual request... ADSMManualRequests.MANUAL_REQ_ID ..." + raisedRequestId);
			}
			else if(requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE))
			{
				// Snapshot of the campaign stored as CAMPAIGN_DETAILS; texts from ACCUtil are
				// localized with the campaign creator's resource bundle.
				JSONObject capaignDetails = new JSONObject();
				AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(accRequest.getCreatedBy());
				capaignDetails.put("ObjectType",reportSubCategory);
				capaignDetails.put("Domain", domainName);
				capaignDetails.put("CampaignDesc", description);
				capaignDetails.put("CampaignName",subject);
				capaignDetails.put("ClosingAction",accRequest.getClosingAction());
				capaignDetails.put("CreatedBy",HelpdeskUtil.getName(accRequest.getCreatedBy()));
				capaignDetails.put("CertifierType",accRequest.getCertifierType());
				capaignDetails.put("Certifier",HelpdeskUtil.getName(accRequest.getCertifierId()));
				capaignDetails.put("expiration",new JSONObject(accRequest.getExpiration()));
				capaignDetails.put("ObjectSelectionType",accRequest.getObjectSelectionType());
				capaignDetails.put("reportInput",ACCUtil.getReportInputDetails(accRequest,accRequest.getCreatedBy(),rb));
				capaignDetails.put("filterDetails",ACCUtil.getFilterDetails(accRequest.getScheduleId(),rb));
				capaignDetails.put("customeSelected",ACCUtil.getcustomSelection(requestTriggeredId, reportSubCategory,rb));
				Row accRequestRow = new Row("ADSMACCRequestHistory");
				accRequestRow.set("CAMPAIGN_ID",requestTriggeredId);
				accRequestRow.set("REQUEST_ID",requestId);
				accRequestRow.set("CAMPAIGN_DETAILS",capaignDetails);
				accRequestRow.set("START_TIME",accRequest.getStartTime());
				dataObject.addRow(accRequestRow);
				DataAccess.fillGeneratedValues(dataObject);
				raisedRequestId = (Long)accRequestRow.get("ACC_RAISED_ID");
				out.log(Level.INFO,"This is request raised by Campaign Id : "+requestTriggeredId+" Request Id : "+raisedRequestId);
				
			}
			else {
				Row automationReqRow	= new Row("ADSMAutoRequests");
				automationReqRow.set("AUTOMATION_ID", requestTriggeredId);
				automationReqRow.set("DOMAIN_NAME",domainName);
				automationReqRow.set("OBJECT_TYPE",reportSubCategory);
				automationReqRow.set("AUTOMATION_DESC",description);
				automationReqRow.set("AUTOMATION_NAME",subject);
				automationReqRow.set("IS_POLICYBASED_AUTOMATION",isPolicyBasedRequest);
				// robo must be non-null here; its start time is copied to the automation row.
				automationReqRow.set("START_TIME", robo.starttime);
				dataObject.addRow(automationReqRow);
				DataAccess.fillGeneratedValues(dataObject);
				raisedRequestId = (Long)automationReqRow.get("AUTO_RAISED_ID");
				System.out.println("This is Manual request... ADSMAUTOREQUESTS.AUTO_RAISED_ID ..." + raisedRequestId);
			}
			// Both maps store the live lists, so the monitor id that the action builder adds below
			// is still seen by the mapping step.
			raisedIdToRequestIdMap.put(raisedRequestId, requestIdList);
			raisedIdToAutoMonitorMap.put(raisedRequestId, autoMonitorIdList);
			// The CVC flag is tested before the mode, so a CVC request uses the CVC builder
			// whatever its mode.
			if(isCVCRequest)
			{
				addCVCRequestActionDetails(dataObject);
			}
			else if(WorkFlowUtil.isManualRequest(requestMode))
			{
				boolean isAutoExecution = false; Long scheduleId = 0L;
				this.addRequestActionDetails(dataObject, scheduleId, isAutoExecution);
			}
			else if(requestMode.compareTo(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE)==0)
			{
				addRequestActionDetailsFromEntitlements(dataObject);
			}
			else 
			{
				addRequestActionDetailsFromPolicy(dataObject);
			}
			
			// Runs only after the builder has put this request's monitor id into
			// requestIdToAutoMonitorMap.
			addMappingTableEntries(dataObject);
			// Objects robo could not map are attached to the task row found with REQUEST_ACTION 24
			// by setting the task id on the ReqMonitorTaskRemovedGUIDMap row, then appended; if no
			// such task exists they are not added.
			if(robo != null && robo.getUnMappedADObj() != null && !robo.getUnMappedADObj().isEmpty()){
				Row reqMonitorTaskSetRow = dataObject.getRow("ADSMReqMonitorTask", new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQUEST_ACTION"), Integer.valueOf(24), 0));
				if(reqMonitorTaskSetRow != null) {
					Long reqMonitorTaskId = reqMonitorTaskSetRow.getLong("REQ_MONITOR_TASK_ID");
					if(reqMonitorTaskId != null) {
						DataObject unMappedADObj = robo.getUnMappedADObj();
						Row skippedCSVObj = unMappedADObj.getRow("ReqMonitorTaskRemovedGUIDMap");
						skippedCSVObj.set("REQ_MONITOR_TASK_ID", reqMonitorTaskSetRow.get("REQ_MONITOR_TASK_ID"));
						dataObject.append(unMappedADObj);
					}
				}
			}
			boolean isReadyToCreateRequest = true;
			boolean policyCreationActionValidated = true;
			// Assigned after the action builders have run, so these values feed only the readiness
			// check below, not rows already built.
			if(isPolicyBasedRequest) {
				selectedGuidList = robo.getGUIDList();
				userCreationId = robo.getUserCreationId();
			}
			// Campaign requests rely on the ACCObject's flag; any other request needs a user
			// creation id, a non-empty GUID list or a non-empty object id list. Example: both
			// lists empty and no user creation id give false, so nothing is stored and null is
			// returned.
			if(accRequest  != null)
			{
				isReadyToCreateRequest = accRequest.getObjAvailableToCreateRequest();	
			}
			else {
				if(userCreationId == null && (selectedGuidList == null
						|| (selectedGuidList != null && selectedGuidList.isEmpty()))
						&& (selectedObjectIdList == null
								|| (selectedObjectIdList != null && selectedObjectIdList.isEmpty()))) {
					isReadyToCreateRequest = false;
				}
			}
			System.out.println("isReadyToCreateRequest " + isReadyToCreateRequest);
			if(isReadyToCreateRequest) {
				// The only database write in this method; every row built above is persisted here
				// together.
				CommonUtil.getPersistence().add(dataObject);
			}
			else {
				requestId = null;
				System.out.println("As policy guidList and userCreationid was empty.. So no need to create the request");
			}
		}
		catch(DataAccessException DAException){
			// -3 marks a persistence failure and differs from the null returned for other errors.
			requestId = -3L;
			DAException.printStackTrace();
		}
		catch(Exception ex){
			requestId = null;
			ex.printStackTrace();
		}
		return requestId;
	}
	/**
	 * Builds the monitor, a task set with schedule 0 and automatic execution off, and one task per
	 * action. Each input's options are gathered into a JSON object that CVCDataUtil converts to
	 * rows and merges into the same DataObject.
	 */
	private void addCVCRequestActionDetails(DataObject dataObject) throws Exception {
		System.out.println("This request has single action... so getting single automonitorid and its sub tables ids");
		Row reqMonitorRow	= new Row("ADSMReqMonitor");
		dataObject.addRow(reqMonitorRow);
		DataAccess.fillGeneratedValues(dataObject);
		Long autoMonitorId = (Long)reqMonitorRow.get("REQ_MONITOR_ID");
		autoMonitorIdList.add(autoMonitorId);
		DataAccess.fillGeneratedValues(dataObject);
		// REQUEST_ID is read again from the ADSMRequests row in the DataObject and used as the key
		// for the monitor mapping.
		Row newRow = dataObject.getRow("ADSMRequests");
		requestId = (Long)newRow.get("REQUEST_ID");
		requestIdToAutoMonitorMap.put(requestId,autoMonitorId);
		
		Row reqMonitorTaskSetRow = new Row("ADSMReqMonitorTaskSet");
		reqMonitorTaskSetRow.set("REQ_MONITOR_ID",autoMonitorId);
		reqMonitorTaskSetRow.set("SCHEDULE_ID",Long.valueOf(0l));
		reqMonitorTaskSetRow.set("IS_EXECUTED",Boolean.valueOf(true));
		reqMonitorTaskSetRow.set("AUTOMATIC_EXECUTION_ENABLED",Boolean.valueOf(false));
		reqMonitorTaskSetRow.set("EXECUTION_STATUS",WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT);
		dataObject.addRow(reqMonitorTaskSetRow);
	
		ArrayList<HashMap> multipleActions = getRequestInputActions();
		for(HashMap singleAction:multipleActions){
			Long requestAction = (Long)singleAction.get("RequestAction");
			
			Row reqMonitorTaskRow = new Row("ADSMReqMonitorTask");
			reqMonitorTaskRow.set("REQ_MONITOR_TASKSET_ID",reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID"));
			reqMonitorTaskRow.set("REQUEST_ACTION",requestAction);
			reqMonitorTaskRow.set("CREATION_TIME",Long.valueOf(System.currentTimeMillis()));
			dataObject.addRow(reqMonitorTaskRow);
			// Filled here so the task id can be recorded and passed to the CVC summary below.
			DataAccess.fillGeneratedValues(dataObject);
			Long reqMonitorTaskId = (Long) reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID");
			reqMonitorTaskIdList.add(reqMonitorTaskId);
			
			ArrayList<AdmpInput> multipleInputs = (ArrayList<AdmpInput>)singleAction.get("MultipleInputs");
			for(AdmpInput admpInput:multipleInputs){
				Object inputName = admpInput.getName();
				Object inputValue = admpInput.getValue();
				boolean isMultiple = admpInput.getIsMultiple(); 
				// Inputs named AUTO_REQACTION_DETAILS_ID produce nothing.
				if(!admpInput.getName().equals("AUTO_REQACTION_DETAILS_ID")) {
				
				ArrayList<FcOption> inputList = admpInput.getMultipleInput();
					JSONObject cvcDataJSON = new JSONObject();
					Hashtable<String,Long> additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionNameVsId();
					for(FcOption fcOption : inputList){
						String lable = fcOption.getLabel();
						// A label from the additional execution action table becomes its own row
						// only when hasAdditionalExeActions is set; otherwise it falls through to
						// the JSON branches.
						if(additionalExeActions.containsKey(lable) && (hasAdditionalExeActions))
						{
							Row additionalActionRow = new Row("ReqExeAdditionalActionDetails");
							additionalActionRow.set("REQUEST_ID", requestId);
							additionalActionRow.set("ACTION_ID", additionalExeActions.get(lable));
							additionalActionRow.set("ACTION_VALUE", fcOption.getValue());
							dataObject.addRow(additionalActionRow);
						}
						else if(lable.equalsIgnoreCase("PERMISSION_COMPONENT")||lable.equalsIgnoreCase("OBJECT_TYPES_COMPONENT")||lable.equalsIgnoreCase("COLUMN_CUSTOMIZATION_COMPONENT")||
								lable.equalsIgnoreCase("FILTER_SELECTION_COMPONENT")||lable.equalsIgnoreCase("CRITERIA_SELECTION_COMPONENT"))
						{
							// These five component labels hold JSON arrays. Any other label's
							// value must parse as a JSON object, or the exception propagates and
							// createRequest returns null.
							cvcDataJSON.put(lable, new JSONArray(fcOption.getValue()));
						}
						else
						{
							cvcDataJSON.put(lable, new JSONObject(fcOption.getValue()));
						}
					}
					// Built per input, so each multi-option input yields its own merged CVC data
					// set and summary for the same task.
					DataObject cvcDo = CVCDataUtil.constructCVCDataDo(cvcDataJSON);
					dataObject.merge(cvcDo);
					DataAccess.fillGeneratedValues(dataObject);
					CVCDataUtil.fillCVCDataSummary(dataObject, reqMonitorTaskId);
				}
			}
		}
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}
	/**
	 * Writes one request-to-monitor row per map entry, then the raised-id mapping rows for the
	 * mode; campaign requests get none.
	 */
	private void addMappingTableEntries(DataObject dataObject) throws Exception {
		Enumeration en = requestIdToAutoMonitorMap.keys();
		while(en.hasMoreElements()) {
			Long requestId = (Long)en.nextElement();
			Row reqIdToReqMonitorMappingRow = new Row("ADSMRequestsToReqMonitorMap");
			reqIdToReqMonitorMappingRow.set("REQ_MONITOR_ID",requestIdToAutoMonitorMap.get(requestId));
			reqIdToReqMonitorMappingRow.set("REQUEST_ID",requestId);
			dataObject.addRow(reqIdToReqMonitorMappingRow);
		}
		if(WorkFlowUtil.isManualRequest(requestMode))
		{
			addManualRaisedMappingEntries(dataObject);
		}
		else if(requestMode.equals(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE))
		{
			//There is no mapping table for access certification request
		}
		else
			addAutoRaisedMappingEntries(dataObject);
	}
	/**
	 * Requires raisedIdToRequestIdMap and raisedIdToAutoMonitorMap to hold raisedRequestId, as
	 * createRequest puts them; each request id and each monitor id gets one row linked to the
	 * manual raised id.
	 */
	private void addManualRaisedMappingEntries(DataObject dataObject) throws Exception {
		System.out.println("Manual Request mapping table entries "+raisedIdToRequestIdMap+" raisedIdToAutoMonitorMap :: " +raisedIdToAutoMonitorMap);
		ArrayList<Long> requestIdList = (ArrayList<Long>)raisedIdToRequestIdMap.get(raisedRequestId);
		for(Long requestId:requestIdList) {
			Row manualToRequestIdMappingRow	= new Row("ManualRaisedToRequestMap");
			manualToRequestIdMappingRow.set("REQUEST_ID",requestId);
			manualToRequestIdMappingRow.set("MANUAL_REQ_ID",raisedRequestId);
			dataObject.addRow(manualToRequestIdMappingRow);
		}
		ArrayList<Long> autoMonitorIdList = (ArrayList<Long>)raisedIdToAutoMonitorMap.get(raisedRequestId);
		for(Long autoMonitorId:autoMonitorIdList) {
			Row manualToReqMonitorMappingRow	= new Row("ManualRaisedToReqMonitorMap");
			manualToReqMonitorMappingRow.set("MANUAL_REQ_ID",raisedRequestId);
			manualToReqMonitorMappingRow.set("REQ_MONITOR_ID",autoMonitorId);
			dataObject.addRow(manualToReqMonitorMappingRow);
		}
	}
	
	/**
	 * Same as the manual variant, but writes AutoRaisedToRequestMap and AutoRaisedToReqMonitorMap
	 * rows keyed by AUTO_RAISED_ID.
	 */
	private void addAutoRaisedMappingEntries(DataObject dataObject) throws Exception {
		System.out.println("Automatic Request mapping table entries "+raisedIdToRequestIdMap+" raisedIdToAutoMonitorMap :: " +raisedIdToAutoMonitorMap);
		ArrayList<Long> requestIdList = (ArrayList<Long>)raisedIdToRequestIdMap.get(raisedRequestId);
		for(Long requestId:requestIdList) {
			Row autoToRequestIdMappingRow	= new Row("AutoRaisedToRequestMap");
			autoToRequestIdMappingRow.set("REQUEST_ID",requestId);
			autoToRequestIdMappingRow.set("AUTO_RAISED_ID",raisedRequestId);
			dataObject.addRow(autoToRequestIdMappingRow);
		}
		ArrayList<Long> autoMonitorIdList = (ArrayList<Long>)raisedIdToAutoMonitorMap.get(raisedRequestId);
		for(Long autoMonitorId:autoMonitorIdList) {
			Row manualToReqMonitorMappingRow	= new Row("AutoRaisedToReqMonitorMap");
			manualToReqMonitorMappingRow.set("AUTO_RAISED_ID",raisedRequestId);
			manualToReqMonitorMappingRow.set("REQ_MONITOR_ID",autoMonitorId);
			dataObject.addRow(manualToReqMonitorMappingRow);
		}
	}
	/**
	 * Builds one monitor and task set, then per action a task row with its input rows, GUID result
	 * rows, a CSV import link and, for create or modify actions, the layout to use. Manual
	 * requests call it with schedule 0 and no automatic execution; non-policy automations call it
	 * with robo's schedule and flag.
	 */
	private void addRequestActionDetails(DataObject dataObject,Long scheduleId,boolean isAutoExecution) throws Exception {
		System.out.println("This request has single action... so getting single automonitorid and its sub tables ids");
		Row reqMonitorRow	= new Row("ADSMReqMonitor");
		dataObject.addRow(reqMonitorRow);
		DataAccess.fillGeneratedValues(dataObject);
		Long autoMonitorId = (Long)reqMonitorRow.get("REQ_MONITOR_ID");
		autoMonitorIdList.add(autoMonitorId);
		DataAccess.fillGeneratedValues(dataObject);
		// REQUEST_ID is read from the ADSMRequests row already in the DataObject.
		Row newRow = dataObject.getRow("ADSMRequests");
		requestId = (Long)newRow.get("REQUEST_ID");
		requestIdToAutoMonitorMap.put(requestId,autoMonitorId);
		
		Row reqMonitorTaskSetRow = new Row("ADSMReqMonitorTaskSet");
		reqMonitorTaskSetRow.set("REQ_MONITOR_ID",autoMonitorId);
		reqMonitorTaskSetRow.set("SCHEDULE_ID",scheduleId);
		reqMonitorTaskSetRow.set("IS_EXECUTED",Boolean.valueOf(true));
		reqMonitorTaskSetRow.set("AUTOMATIC_EXECUTION_ENABLED",Boolean.valueOf(isAutoExecution));
		reqMonitorTaskSetRow.set("EXECUTION_STATUS",WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT);
		
		dataObject.addRow(reqMonitorTaskSetRow);
		ArrayList<HashMap> multipleActions = getRequestInputActions();
		for(HashMap singleAction:multipleActions){
			Long requestAction = (Long)singleAction.get("RequestAction");
			
			Row reqMonitorTaskRow = new Row("ADSMReqMonitorTask");
			reqMonitorTaskRow.set("REQ_MONITOR_TASKSET_ID",reqMonitorTaskSetRow.get("REQ_MONITOR_TASKSET_ID"));
			reqMonitorTaskRow.set("REQUEST_ACTION",requestAction);
			reqMonitorTaskRow.set("CREATION_TIME",Long.valueOf(System.currentTimeMillis()));
			dataObject.addRow(reqMonitorTaskRow);
			DataAccess.fillGeneratedValues(dataObject);
			Long reqMonitorTaskId = (Long) reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID");
			reqMonitorTaskIdList.add(reqMonitorTaskId);
			
			ArrayList<AdmpInput> multipleInputs = (ArrayList<AdmpInput>)singleAction.get("MultipleInputs");
			for(AdmpInput admpInput:multipleInputs){
			Object inputName = admpInput.getName();
			Object inputValue = admpInput.getValue();
			boolean isMultiple = admpInput.getIsMultiple(); 
			// Inputs named AUTO_REQACTION_DETAILS_ID produce no rows.
			if(admpInput.getName().equals("AUTO_REQACTION_DETAILS_ID")) {
				
			}
			else if(!isMultiple){
				// A single-value input is kept only when both its name and its value are non-null,
				// and it is stored as text.
				if((inputName != null) &&(inputValue!=null)) {
				Row taskInputDetailsRow = new Row("ReqMonitorTaskInputDetails");
				taskInputDetailsRow.set("VARIABLE_NAME",inputName.toString());
				taskInputDetailsRow.set("VALUE",inputValue.toString());
				taskInputDetailsRow.set("IS_MULTIPLE_VALUE",Boolean.valueOf(false));
				taskInputDetailsRow.set("REQ_MONITOR_TASK_ID",reqMonitorTaskId);
				dataObject.addRow(taskInputDetailsRow);
				}
			}
			else {
				// A multi-value input gets a parent row whose generated TASK_SINGLE_INPUT_ID links
				// one ReqMonitorTaskMultiInput row per kept option.
				Row taskInputDetailsRow = new Row("ReqMonitorTaskInputDetails");
				taskInputDetailsRow.set("VARIABLE_NAME",inputName.toString());
				taskInputDetailsRow.set("IS_MULTIPLE_VALUE",Boolean.valueOf(true));
				taskInputDetailsRow.set("REQ_MONITOR_TASK_ID",reqMonitorTaskId);
				if(inputValue!= null)
					taskInputDetailsRow.set("VALUE", inputValue);
				dataObject.addRow(taskInputDetailsRow);
				DataAccess.fillGeneratedValues(dataObject);
				Long taskInputId = (Long)taskInputDetailsRow.get("TASK_SINGLE_INPUT_ID");
				ArrayList<FcOption> inputList = admpInput.getMultipleInput();
				Hashtable<String,Long> additionalExeActions = WorkFlowUtil.getAdditionalExecutionActionNameVsId();
				for(FcOption fcOption : inputList){
					String label = fcOption.getLabel();
					// Not an else branch: an additional action option also gets a multi input row
					// when it passes the test below.
					if(additionalExeActions.containsKey(label) && (hasAdditionalExeActions))
					{
						Row additionalActionRow = new Row("ReqExeAdditionalActionDetails");
						additionalActionRow.set("REQUEST_ID", requestId);
						additionalActionRow.set("ACTION_ID", additionalExeActions.get(label));
						additionalActionRow.set("ACTION_VALUE", fcOption.getValue());
						dataObject.addRow(additionalActionRow);
					}
					// The three password flag options are kept only when selected, and every other
					// option is always kept. Example: an unselected PwdNeverExpires is dropped,
					// while an unselected displayName is stored.
					if(fcOption.getIsSelected()||(!fcOption.getLabel().equalsIgnoreCase("UserMustChangePwd") && !fcOption.getLabel().equalsIgnoreCase("CantChangePwd") && !fcOption.getLabel().equalsIgnoreCase("PwdNeverExpires"))) 
					{
						Row taskMultiInputRow = new Row("ReqMonitorTaskMultiInput");
						taskMultiInputRow.set("CLIENT_VALUE",fcOption.getLabel());
						// The password is encrypted inside the FcOption itself before being
						// stored, so the caller's input object now holds the encrypted text.
						if(fcOption.getLabel().equalsIgnoreCase("password"))
						{
							fcOption.setValue(CommonUtil.encrypt(fcOption.getValue()));
						}
						taskMultiInputRow.set("SERVER_VALUE",fcOption.getValue());
						taskMultiInputRow.set("TASK_SINGLE_INPUT_ID",taskInputId);
						dataObject.addRow(taskMultiInputRow);
					}
				}
				
			}
			}
			// Every action gets one result row for each selected GUID.
			if(selectedGuidList !=null && !selectedGuidList.isEmpty()) {
				for(int index=0;index < selectedGuidList.size();index++) {
					Row reqMonitorTaskResultDetailsRow = new Row("ReqMonitorTaskResultDetails");
					reqMonitorTaskResultDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
					reqMonitorTaskResultDetailsRow.set("OBJECT_GUID", selectedGuidList.get(index).toString());
					dataObject.addRow(reqMonitorTaskResultDetailsRow);
				}
			}
			System.out.println("Create User Action Type.. So update the UserCreationId..." + userCreationId);
			// Links the task to the CSV import run when a user creation id is set.
			if(userCreationId !=null) {
				Row csvImportUpdateRow = new Row("ReqMonitorTaskCSVImportResult");
				csvImportUpdateRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
				csvImportUpdateRow.set("USER_CREATION_ID", userCreationId);
				dataObject.addRow(csvImportUpdateRow);
			}
				
			// Create user, group, contact or computer actions and modify user actions record which
			// layout to apply.
			if(requestAction.compareTo(WorkFlowUtil.CREATE_USER_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.CREATE_GROUP_ACTION_ID) == 0 ||   
					requestAction.compareTo(WorkFlowUtil.CREATE_CONTACT_ACTION_ID) == 0 || requestAction.compareTo(WorkFlowUtil.MODIFY_USER_ACTION_ID) == 0 || 
							requestAction.compareTo(WorkFlowUtil.CREATE_COMPUTERS_ACTION_ID) == 0) {
				Long layoutId = WorkFlowCommit.getLayoutIdForUserCreationId(this.userCreationId);
				// -1 means no layout is known for the user creation id, so the value of the input
				// named template is parsed instead; with several such inputs the last one wins,
				// and a non-numeric value throws.
				if(layoutId.longValue() == -1) {
					for(AdmpInput input:multipleInputs) {
						if(input.getName().equalsIgnoreCase("template")) {
							layoutId = Long.parseLong(input.getValue());
						}
					}
				}
				
				Row taskInputToWFBoradRow = new Row("ReqMonitorTaskInputToADSMBoard");
				taskInputToWFBoradRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
				taskInputToWFBoradRow.set("WF_ELEMENT_ID", WorkFlowUtil.WORKFLOW_STATUS_CREATED);
				taskInputToWFBoradRow.set("VARIABLE_NAME", "templateName");
				taskInputToWFBoradRow.set("VALUE", layoutId);
				dataObject.addRow(taskInputToWFBoradRow);
			}
				
			}
		
	}
	
	/**
	 * Builds one monitor and a task set with the campaign schedule and a
	 * REGENERATE_REPORT_SCHEDULE_ID of -1; each entitlement action adds its own task rows. Every
	 * ADSMReqMonitorTask row then in the DataObject goes into the instant task list.
	 */
	private void addRequestActionDetailsFromEntitlements(DataObject dataObject) throws Exception
	{
		Row reqMonitorRow	= new Row("ADSMReqMonitor");
		dataObject.addRow(reqMonitorRow);
		DataAccess.fillGeneratedValues(dataObject);
		Long autoMonitorId = (Long)reqMonitorRow.get("REQ_MONITOR_ID");
		autoMonitorIdList.add(autoMonitorId);
		
		// Uses the requestId already set by createRequest instead of reading the request row
		// again.
		requestIdToAutoMonitorMap.put(requestId,autoMonitorId);
		Row reqMonitorTaskSetRow = new Row("ADSMReqMonitorTaskSet");
		reqMonitorTaskSetRow.set("REQ_MONITOR_ID", reqMonitorRow.get("REQ_MONITOR_ID"));
		reqMonitorTaskSetRow.set("SCHEDULE_ID", accRequest.getScheduleId());
		reqMonitorTaskSetRow.set("IS_EXECUTED", true);
		reqMonitorTaskSetRow.set("AUTOMATIC_EXECUTION_ENABLED",false);
		reqMonitorTaskSetRow.set("EXECUTION_STATUS",WorkFlowUtil.TASKSET_SCHEDULER_YET_TO_COMMIT);
		reqMonitorTaskSetRow.set("REGENERATE_REPORT_SCHEDULE_ID",-1l);
		dataObject.addRow(reqMonitorTaskSetRow);
		// The task set key is filled before the entitlement actions reference it.
		DataAccess.fillGeneratedValues(dataObject);
		for(ACCEntitlementAction admpEntitlement : accRequest.getEntitlementActions())
		{
			admpEntitlement.addAdmpTaskHistoryRow(dataObject, reqMonitorTaskSetRow, accRequest);
		}
		Iterator it = dataObject.getRows("ADSMReqMonitorTask");
		while(it.hasNext())
		{
			Row reqMonitorTaskRow = (Row)it.next();
			Long reqMonitorTaskId = (Long) reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID");
			instantReqMonitorTaskIdList.add(reqMonitorTaskId);
		}
		
		
	}
	
	/**
	 * Non-policy automations reuse the manual builder with robo's schedule and execution flag.
	 * Policy automations add instant task sets first and then time-based ones.
	 */
	private void addRequestActionDetailsFromPolicy(DataObject dataObject) throws Exception {
		System.out.println("Policy Based action...So updating input details..");
		if(!robo.isPolicyBasedAutomation()) {
			this.addRequestActionDetails(dataObject, robo.getSchedulerId(), robo.isAutoExecution());
		}
		else {
			 Row reqMonitorRow	= new Row("ADSMReqMonitor");
			 dataObject.addRow(reqMonitorRow);
			 DataAccess.fillGeneratedValues(dataObject);
			 Long autoMonitorId = (Long)reqMonitorRow.get("REQ_MONITOR_ID");
			 autoMonitorIdList.add(autoMonitorId);
			 requestIdToAutoMonitorMap.put(requestId,autoMonitorId);
			 for(AdmpTaskSet admpTaskSet :robo.getMgmtPolicy().getInstantTaskList()){
				 admpTaskSet.addInstantAdmpTaskSetHistoryRow(dataObject, reqMonitorRow,robo);
	    	 }
			 
			 Calendar preTaskCalendar = null;
			 // Records the tasks present after the instant sets as instant task ids.
			 Iterator it = dataObject.getRows("ADSMReqMonitorTask");
				while(it.hasNext())
				{
					Row reqMonitorTaskRow = (Row)it.next();
					Long reqMonitorTaskId = (Long) reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID");
					instantReqMonitorTaskIdList.add(reqMonitorTaskId);
				}
			 for(AdmpTaskSet admpTaskSet :robo.getMgmtPolicy().getTimeBasedTaskList()){
				 // preTaskCalendar chains the sets: it starts as null, and each call's result is
				 // passed to the next call.
				 preTaskCalendar = admpTaskSet.addTimeBasedAdmpTaskSetHistoryRow(dataObject, reqMonitorRow,robo,preTaskCalendar);
	    	 }
			 // This pass walks every task row, so ids recorded as instant above also go into
			 // reqMonitorTaskIdList.
			 it = dataObject.getRows("ADSMReqMonitorTask");
				while(it.hasNext())
				{
					Row reqMonitorTaskRow = (Row)it.next();
					Long reqMonitorTaskId = (Long) reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID");
					reqMonitorTaskIdList.add(reqMonitorTaskId);
				}
		}
	}
	/**
	 * Method to update the table for the given report's requested rolcallguid and exceeded rowlimit guid
	 * @param guidList
	 * @param reqMonitorTaskIdList
	 * @param domainName
	 * @param loginId
	 */
	public static void updateGuidList(ArrayList guidList,ArrayList<Long> reqMonitorTaskIdList, String domainName, Long loginId){
		// Records GUIDs as results for every task and stores them in one add at the end; an
		// exception skips that add.
		try {
			DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
			for(Long reqMonitorTaskId:reqMonitorTaskIdList){
				ArrayList removeList = new ArrayList();
				SelectQuery query = new SelectQueryImpl(Table.getTable("ReqMonitorTaskResultDetails"));
				query.setCriteria(new Criteria(Column.getColumn("ReqMonitorTaskResultDetails", "REQ_MONITOR_TASK_ID"), reqMonitorTaskId, 0));
			    query.addSelectColumn(Column.getColumn(null, "*"));
			    DataObject dataObj = CommonUtil.getPersistence().get(query);
			    Iterator it = dataObj.getRows("ReqMonitorTaskResultDetails");
			    while (it.hasNext())
			    {
			      Row r = (Row)it.next();
			      String objectGUID = (String)r.get("OBJECT_GUID");
			      // guidList is changed in place: GUIDs already stored for this task are removed,
			      // and the removal carries into later tasks of the loop and into the caller's
			      // list. Example: for {a,b,c} with a stored for task 1, both task 1 and task 2
			      // continue with {b,c}.
			      guidList.remove(objectGUID);
			    }
				if(guidList != null){
					Long actionId = WorkFlowUtil.getRequestActionId(reqMonitorTaskId);
                    // O365 management actions resolve the remaining GUIDs to O365 object ids; with
                    // no O365 config for the domain and login, that task gets no rows.
                    if(actionId!=null && Arrays.asList(WorkFlowUtil.O365_MGMT_ACTION_IDS).contains(actionId)){
                    	Properties o365ConfigProp = O365MgmtHandler.getO365ConfigData(domainName, loginId);
						if(o365ConfigProp !=null){
							// The username property is used as the tenant id, which leads to the
							// directory id and then to the account id.
							String tenantId = o365ConfigProp.getProperty("username");
							Long waadDomainId = O365MgmtHandler.getWaadDomainId(tenantId);
							Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(waadDomainId);
							O365ReportRefreshListener o365ReportRefreshListener = new O365ReportRefreshListener(o365AccountId,"O365_ALL_USERS_PROXY_REPORT", null);
							// The all-users proxy report is refreshed before the lookup.
							o365ReportRefreshListener.refreshO365Reports();
							updateM365UserObjects(waadDomainId,guidList,o365AccountId,reqMonitorTaskId,dataObject);
						}
                    }else{
						// All other actions store the GUIDs directly.
						for(int index=0;index < guidList.size();index++){
							Row reqMonitorTaskResultDetailsRow = new Row("ReqMonitorTaskResultDetails");
							reqMonitorTaskResultDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
							reqMonitorTaskResultDetailsRow.set("OBJECT_GUID", guidList.get(index).toString());
							dataObject.addRow(reqMonitorTaskResultDetailsRow);
						}
                    }
				}
			}
			CommonUtil.getPersistence().add(dataObject);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Maps AD GUIDs to O365 user object ids through the user source anchor column and adds one
	 * result row per match to the caller's DataObject; nothing is written to the database here.
	 * Errors are printed, and rows added before the error stay in dataObject.
	 */
	public static void updateM365UserObjects(Long waadDomainId, ArrayList<String> guidList, Long o365AccountId, Long reqMonitorTaskId, DataObject dataObject) {
		try {
			String o365BaseTable = "O365Users";
			String joinTableName = "ADSMUserGeneralDetails";
			Properties sourceAnchorDetails = O365InfoCache.getInstance().getSourceAnchorDetails(waadDomainId);
			Properties sourceAnchorProps = (Properties) sourceAnchorDetails.get("user");
			// Column of ADSMUserGeneralDetails that the join compares with O365Users.IMMUTABLE_ID.
			String columnName = (String) sourceAnchorProps.get("COLUMN_NAME");

			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(o365BaseTable));
			selectQuery.addSelectColumn(Column.getColumn(o365BaseTable, "OBJECT_ID").count());
			Criteria joinCriteria = new Criteria(Column.getColumn(o365BaseTable, "IMMUTABLE_ID"),
					Column.getColumn(joinTableName, columnName), 0, false);
			selectQuery.addJoin(new Join(Table.getTable(o365BaseTable), Table.getTable(joinTableName), joinCriteria,
					2));

			// Restricted to the given GUIDs, this O365 account and the IS_DELETED condition.
			Criteria criteria = new Criteria(Column.getColumn(joinTableName, "OBJECT_GUID"), guidList.toArray(),
					8);
			criteria = criteria.and(new Criteria(Column.getColumn(o365BaseTable, "O365_ACCOUNT_ID"), o365AccountId,
					0));
			criteria = criteria
					.and(new Criteria(Column.getColumn(o365BaseTable, "IS_DELETED"), true, 1));

			selectQuery.setCriteria(criteria);

			// Counts the matches first; the count column is then swapped for OBJECT_ID to fetch
			// the rows.
			int startRange = 0, chunk = 1000, numOfRows = DBUtil.getCount(selectQuery);
			selectQuery.removeSelectColumn(0);
			selectQuery.addSelectColumn(Column.getColumn(o365BaseTable, "OBJECT_ID"));

			// Pages through the matches 1000 at a time. Example: 2500 matches give startRange
			// values of 0, 1000 and 2000, so three fetches.
			for (; startRange < numOfRows; startRange += chunk) {
				selectQuery.setRange(new Range(startRange, chunk));
				selectQuery.addSortColumn(new SortColumn(Column.getColumn(o365BaseTable, "OBJECT_ID"), true));
				DataObject dObj = CommonUtil.getPersistence().get(selectQuery);

				if (!dObj.isEmpty()) {
					for (Iterator iterator = dObj.getRows(o365BaseTable); iterator.hasNext();) {
						Row row = (Row) iterator.next();
						Row reqMonitorTaskResultDetailsRow = new Row("ReqMonitorTaskResultDetails");
						reqMonitorTaskResultDetailsRow.set("REQ_MONITOR_TASK_ID", reqMonitorTaskId);
						// The O365 OBJECT_ID is stored in the OBJECT_GUID column.
						reqMonitorTaskResultDetailsRow.set("OBJECT_GUID",
								(String) row.get("OBJECT_ID"));
						dataObject.addRow(reqMonitorTaskResultDetailsRow);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the live list, which createRequest fills as it runs.
	 */
	public ArrayList<Long> getReqMonitorTaskIdList(){
		return reqMonitorTaskIdList;
	}
	public ArrayList<Long> getInsantReqMonitorTaskIdList(){
		return instantReqMonitorTaskIdList;
	}
	public void setRequestMode(Long requestMode){
		this.requestMode = requestMode;
	}
	public ArrayList getSelectedGuidList() {
		return selectedGuidList;
	}

	public void setSelectedGuidList(ArrayList selectedGuidList) {
		this.selectedGuidList = selectedGuidList;
	}
	public ArrayList getSelectedObjectIdList() {
		return selectedObjectIdList;
	}

	public void setSelectedObjectIdList(ArrayList selectedObjectIdList) {
		this.selectedObjectIdList = selectedObjectIdList;
	}
	public String getDomainName() {
		return domainName;
	}
	public ArrayList<Long> getAutoMonitorIdList() {
		return autoMonitorIdList;
	}
	public Hashtable getRequestIdToraisedIdMap(){
		return requestIdToAutoMonitorMap;
	}
	public Hashtable getRequestIdToAutoMonitorMap(){
		return requestIdToAutoMonitorMap;
	}
	public Hashtable getRaisedIdToAutoMonitorMap(){
		return raisedIdToAutoMonitorMap;
	}
	public Long getRaisedRequestId(){
		return raisedRequestId;
	}
	
	public ArrayList<HashMap> getRequestInputActions() {
		return requestInputActions;
	}
	/**
	 * Replaces the list that the manual and CVC builders read, so set it before createRequest on
	 * those paths.
	 */
	public void setRequestInputActions(ArrayList<HashMap> requestInputActions) {
		this.requestInputActions = requestInputActions;
	}
	
	public Long getUserCreationId(){
		return userCreationId;
	}
	/**
	 * Any non-null value also satisfies the readiness check in createRequest.
	 */
	public void setUserCreationId(Long userCreationId){
		this.userCreationId = userCreationId;
	}
	
	public Long getLoginId() {
		return loginId;
	}
	public Long getRequestMode() {
		return requestMode;
	}
	
	public Long getRequestId() {
		return requestId;
	}
	/**
	 * Does not reload anything; init both sets the id and loads the stored fields.
	 */
	public void setRequestId(Long requestId) {
		this.requestId = requestId;
	}
	
	public void setDomainName(String domainName)
	{	
		this.domainName = domainName;
	}
	public ScheduledRequest getRobo() {
		return robo;
	}
	public void setRobo(ScheduledRequest robo) {
		this.robo = robo;
	}
	public void setAccRequest(ACCObject accRequest) {
		this.accRequest = accRequest;
	}

	public Boolean getIsCVCRequest() {
		return isCVCRequest;
	}

	public void setIsCVCRequest(Boolean isCVCRequest) {
		this.isCVCRequest = isCVCRequest;
	}
	public Boolean getHasAdditionalExeActions() {
		return hasAdditionalExeActions;
	}

	public void setHasAdditionalExeActions(Boolean hasAdditionalExeActions) {
		this.hasAdditionalExeActions = hasAdditionalExeActions;
	}
}
