/*
 * Runs a scheduled access certification campaign as a task-engine job. It maps the schedule to its
 * campaign, checks the campaign's date window and the license, resolves the target objects and
 * creates one workflow request from them. When no request results, it stores a history row
 * describing the campaign. When one does, it either assigns the request straight to the certifier
 * or runs the campaign's certification rule, then saves any error message and updates a usage
 * counter. The outcome is reported through the task context's audit status message, and a run
 * started by a user is then marked completed in the run-now tracker.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.acc.ACCConstants;
import com.adventnet.sym.adsm.common.server.acc.ACCObject;
import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.metrack.METrackerConstantsUtil;
import com.adventnet.sym.adsm.common.server.metrack.ModuleFeatureCountsHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerHandler;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.workflow.RequestExecutionFlow;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowRequest;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUserHandler;
import com.adventnet.sym.adsm.common.server.workflow.WorkFlowUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFAssigningRuleUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleExecutor;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaHandler;
import com.adventnet.sym.adsm.common.server.workflow.sla.WFSlaUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ScheduledACCTask implements Task {

    /**
     * Each progress and error message in executeTask is written to both loggers, so either log
     * alone traces a run.
     */
    protected static Logger workflowLogger = Logger.getLogger("WFLogger"); //No I18N
    protected static Logger sIMFLogger = Logger.getLogger("SIMFLogger"); //No I18N

    @Override
    public void executeTask(TaskContext taskcontext) throws com.adventnet.taskengine.TaskExecutionException {
        Row audit_row = taskcontext.getAuditRow();
        // Starts at 0 and becomes the campaign creator once the campaign loads; it is later passed
        // to the usage counter.
        Long loginId = 0l;
        // The audit id appears only in the log line below, so a missing value is logged as "Empty"
        // instead of failing.
        String auditId = audit_row.get("AUDIT_ID") == null ? "Empty" : audit_row.get("AUDIT_ID").toString(); //No I18N        
        workflowLogger.log(Level.INFO, "Executing the Scheduled Campaign Task... : "+ taskcontext.getScheduleID()+",Task ID : "+taskcontext.getTaskID()+", TaskInstanceID : "+taskcontext.getID()+", and Audit ID : "+auditId); //No I18N
        workflowLogger.log(Level.INFO, "Executing the campaign task in the thread pool : "+taskcontext.getPoolName()); //No I18N
        sIMFLogger.log(Level.INFO, "----------Executing the Scheduled Campaign Task... TaskInstanceID : "+taskcontext.getID() +", Schedule Id : "+taskcontext.getScheduleID()+", Build Number : "+CommonUtil.getBuildNumber()+"----------");            //NO I18N
        Long scheduleId = (Long) taskcontext.getScheduleID();
        // The task engine supplies only the schedule id, so the campaign and its settings are
        // looked up from it.
        Long campaignId = ACCUtil.getCampaignId(scheduleId);
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Long autoRequestId = null;
        try {
            DataObject accDataobject = ACCUtil.getACCampaignDO(campaignId);
            ACCObject accRequest = new ACCObject(accDataobject, rb);
            
            loginId = accRequest.getCreatedBy();
            //need to check if End date is never 
            Long currenTime = System.currentTimeMillis();
            boolean canExecute = true;
            
            SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstanceForACCTask();
            // A manual run skips the date-window check below, so the campaign runs even outside
            // its start and end dates.
            boolean isManualRun = runNowObj.getIsManualRun(scheduleId);
                       
            // The campaign is skipped if now is before the start date, or if it has an end date
            // and now is past it. For example, with an end date yesterday and isNever false, the
            // scheduler is disabled; with a start date tomorrow, only this run is skipped.
            if(!isManualRun && ((!accRequest.getIsNever() && (currenTime > accRequest.getEndDate())) || (currenTime < accRequest.getStartDate()))) {
            
                Long taskId = SchedulerUtil.getTaskID("AccessCertification");
                // Only an expired campaign has its SLA status set to false and its scheduler
                // disabled; a campaign that has not started keeps its schedule for later runs.
                if(!accRequest.getIsNever() && currenTime > accRequest.getEndDate()) {

                Long slaId = accRequest.getSlaId();
                if(slaId != 0l) {
                    WFSlaUtil.setSlaStatus(slaId, false);
                }
                SchedulerHandler.enableDisableScheduler(scheduleId, taskId, 4);
                //disable task scheduler
                sIMFLogger.log(Level.INFO, "Access certification campaign is supposed to run in between the scheduled date. So, disabling this campaign scheduler"); //No I18N
                }
                canExecute = false;
                
            }
            // If the product is unlicensed or the window check failed, no request is created and
            // no audit message is set.
            if ((ACCUtil.isACCLicensed()) && canExecute) {
                // The map holds the resolved targets under the keys "guidList" and "ObjectIds".
                // Each list present is copied to both the campaign object and the workflow request
                // so the two agree.
                Hashtable<String, ArrayList> guidListMap = RequestExecutionFlow.getUniqueIdsFromObjectSelection(accRequest);
                WorkFlowRequest wfRequest = new WorkFlowRequest();
                wfRequest.setRequestMode(AutomationConstants.REQUEST_ACCESS_CERTIFICATION_MODE);
		wfRequest.setDomainName(accRequest.getDomainName());
                workflowLogger.log(Level.INFO, "Access certification campaign  For the domainName :: "+accRequest.getDomainName()+" Created by :: "+loginId); //No LOG
                sIMFLogger.log(Level.INFO, "Access certification campaign  For the domainName :: "+accRequest.getDomainName()+" Created by :: "+loginId);        //No I18N
                // Empty defaults keep the isEmpty checks below valid when a key is missing from
                // the map.
                ArrayList guidList = new ArrayList();
                ArrayList objectIds = new ArrayList();
                if (guidListMap.get("guidList") != null) {
                    guidList = guidListMap.get("guidList");
                    accRequest.setSelectedGuids(guidList);
                    wfRequest.setSelectedGuidList(guidList);
                }
                if (guidListMap.get("ObjectIds") != null) {
                    objectIds = guidListMap.get("ObjectIds");
                    accRequest.setSelectedObjectIdList(objectIds);
                    wfRequest.setSelectedObjectIdList(objectIds);
                }
                // A request is created when every object is selected, or when either list has at
                // least one entry; otherwise an error key is recorded and autoRequestId stays
                // null.
                if (accRequest.getObjectSelectionType().equals(ACCConstants.ALL_OBJECT_SELECTION) || !guidList.isEmpty() || !objectIds.isEmpty()) { //Checking whether guidList empty
                    wfRequest.setAccRequest(accRequest);
                    wfRequest.setPriority(accRequest.getPriority());
                    autoRequestId = wfRequest.createRequest(accRequest.getCreatedBy(), campaignId,accRequest.getSubject(),accRequest.getDescription(),accRequest.getCategory(),accRequest.getSubCategory());
                    
                } else {
                    accRequest.setErrorMsg("admp.workflow.robo_requester.history.empty_result_request_not_created");
                }

                //guidList is empty then no need to create request
                if (autoRequestId == null) {
                    workflowLogger.log(Level.INFO, "As guidlist for the selected task was empty, request was not created for this campaignId " + campaignId+" ScheduleId "+scheduleId);    //No I18N
                    sIMFLogger.log(Level.INFO, "As guidlist for the selected task was empty, REQUEST WAS NOT CREATED for this campaignId " + campaignId+" ScheduleId "+scheduleId);    //No I18N
                   String errorMsg = accRequest.getErrorMsg();
                   JSONObject campaignDetails = new JSONObject();
                   campaignDetails.put("ObjectType", accRequest.getObjectType());  //No I18N
                   campaignDetails.put("Domain", accRequest.getDomainName());   //No I18N
                   campaignDetails.put("CampaignDesc", accRequest.getDescription()); //No I18N
                   campaignDetails.put("CampaignName", accRequest.getCampaignName()); //No I18N
                   campaignDetails.put("ClosingAction", accRequest.getClosingAction()); //No I18N
                   campaignDetails.put("CreatedBy", HelpdeskUtil.getName(accRequest.getCreatedBy())); //No I18N
                   campaignDetails.put("CertifierType", accRequest.getCertifierType()); //No I18N
                   campaignDetails.put("Certifier", HelpdeskUtil.getName(accRequest.getCertifierId())); //No I18N
                   // The expiration value is parsed as JSON text so it is nested as an object
                   // inside the campaign details.
                   campaignDetails.put("expiration", new JSONObject(accRequest.getExpiration())); //No I18N
                   DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                   Row accReqRow = new Row(ACCConstants.ADSM_ACC_REQUESTS_HISTORY);
                   accReqRow.set("CAMPAIGN_ID", campaignId); //NO I18N
                   accReqRow.set("REQUEST_ID", autoRequestId); //NO I18N
                   accReqRow.set("CAMPAIGN_DETAILS",campaignDetails); //NO I18N
                   accReqRow.set("START_TIME",System.currentTimeMillis()); //NO I18N
                   accReqRow.set("END_TIME",System.currentTimeMillis()); //NO I18N
                   // The stored message keeps the campaign's own error only when that error is
                   // non-empty and is not, ignoring case, the localized empty-entitlement message;
                   // otherwise the generic unable-to-raise key is stored.
                   accReqRow.set("STATUS_MESSAGE",(!errorMsg.isEmpty() && !errorMsg.equalsIgnoreCase(rb.getString("admp.auto.acc.empty_entitlement_task_message"))) ? errorMsg :"admp.auto.acc.unable_to_raise_request"); //NO I18N
                   dataObject.addRow(accReqRow);
                   CommonUtil.getPersistence().add(dataObject);
                   // The audit message falls back to the generic key only when no error was
                   // recorded.
                   taskcontext.setAuditStatusMessage(errorMsg.isEmpty() ? "admp.auto.acc.unable_to_raise_request" : errorMsg); //No I18N
                } else {
                    workflowLogger.log(Level.INFO, "Request Id for the given inputs " + accRequest.getActionDetailsList() + " is " + autoRequestId);
                    sIMFLogger.log(Level.INFO, "Request Id for the given inputs " + accRequest.getActionDetailsList() + " is " + autoRequestId);

                    Integer certifierType = accRequest.getCertifierType();
                    // For this certifier type, the request is assigned directly under the default
                    // ACC rule instead of running the campaign's certification rule.
                    if (certifierType.equals(ACCConstants.HDT_CERTIFIER)) {
                        Long defaultRuleId = WFAssigningRuleUtil.getRuleId(ACCConstants.DEFAULT_ACC_RULE);

                        Properties properties = new Properties();
                        properties.setProperty("CLASSTYPE", "USER");                     //No I18N
                        properties.setProperty("LOGIN_ID", accRequest.getCertifierId().toString()); //No I18N
                        ArrayList<Properties> technicianList = new ArrayList<>();
                        technicianList.add(properties);
                        boolean isExecutor = WorkFlowUserHandler.isTechnician("COMMITTER", accRequest.getCertifierId());
                        // The Properties object is already in technicianList, so changing it here
                        // also changes the list entry. A certifier who is not a COMMITTER
                        // technician is replaced by the admin login.
                        if (!isExecutor) { properties.setProperty("LOGIN_ID", CommonUtil.ADMIN_LOGIN_ID.toString()); } //No I18N
                        WFSlaHandler.addOrUpdateSLaForRequest(wfRequest.getRequestId(), rb);
                        WFAssigningRuleUtil.assignRequestToTechnician(technicianList, new ArrayList(), false, wfRequest.getRequestId(), defaultRuleId, Long.valueOf("1"), false);
                    } else {
                        // This is built with the created workflow status and the campaign's
                        // certification rule id; only this branch sets the audit message to the
                        // new request id.
                        WFRuleExecutor executeRule = new WFRuleExecutor(WorkFlowUtil.WORKFLOW_STATUS_CREATED, autoRequestId, rb, accRequest.getCreatedBy(), false,accRequest.getCertificationRuleId());
                        executeRule.start();
                        workflowLogger.log(Level.INFO, "Created the Request and notified for the Request ID:" + autoRequestId + " for the scheduleId " + scheduleId);
                        sIMFLogger.log(Level.INFO, "Created the Request and notified for the Request ID:" + autoRequestId + " for the scheduleId " + scheduleId);
                        taskcontext.setAuditStatusMessage(autoRequestId.toString()); //No I18N
                    }
                    // An error recorded while the request was being created is written to the
                    // history row that has this request id.
                    if(!accRequest.getErrorMsg().isEmpty()) {
                       UpdateQuery updateQuery = new UpdateQueryImpl(ACCConstants.ADSM_ACC_REQUESTS_HISTORY);
                       updateQuery.setCriteria(new Criteria(Column.getColumn(ACCConstants.ADSM_ACC_REQUESTS_HISTORY, "REQUEST_ID"),autoRequestId,  0));//No I18N    
                       updateQuery.setUpdateColumn("STATUS_MESSAGE",accRequest.getErrorMsg());//No I18N
                       CommonUtil.getPersistence().update(updateQuery); 
                    }
                    // A counter failure is caught here so it cannot reach the outer catch, which
                    // would replace the audit message after the request already exists.
                    try{
                        ModuleFeatureCountsHandler.getInstance().updateFeatureCount(METrackerConstantsUtil.CERTIFICATION_CAMPAIGN_REQUESTS,METrackerConstantsUtil.REQUESTS_CREATED , 1l,loginId,false,false);//number of requests created from certification campaign
                    }catch(Exception e) {
                       workflowLogger.log(Level.INFO, "Exception occured in ME Tracker");  //No I18N
                       sIMFLogger.log(Level.INFO, "Exception occured in ME Tracker. Error message: "+e.getMessage());  //No I18N
                       e.printStackTrace();
                    }       
                }
            }

        } catch (Exception e) {
            workflowLogger.log(Level.SEVERE, "Exception while executing the campaign for the scheduleId " + scheduleId, e); //No I18N
            sIMFLogger.log(Level.SEVERE, "Exception while executing the campaign for the scheduleId " + scheduleId + ". Error message: " + e.getMessage()); //No I18N
            taskcontext.setAuditStatusMessage("admp.auto.acc.unable_to_raise_request"); //No I18N
            e.printStackTrace();
        }

        // This step runs after both success and failure. The user object holds the id of whoever
        // started a run-now, and a null or 0 value means a normal scheduled run with nothing to
        // update.
        Long startedBy = (Long) taskcontext.getUserObject();
        if (startedBy != null && startedBy != 0l) {
            SchedulerRunNowObject runNowObj = SchedulerRunNowObject.getInstanceForACCTask();
            runNowObj.updateScheduleStatus(startedBy, scheduleId, "COMPLETED", ""/*No I18N*/, "");
        }
	workflowLogger.log(Level.INFO, "Finished the access certification campaign. Schedule Id : "+scheduleId);
        sIMFLogger.log(Level.INFO, "--------------Finished the certification campaign. Schedule Id : "+scheduleId + " TaskInstanceID : "+taskcontext.getID()+"--------------");
    }

    /**
     * The body is empty, so a stop request has no effect on a run already inside executeTask.
     */
    @Override
    public void stopTask()throws com.adventnet.taskengine.TaskExecutionException{
    
    }
}
