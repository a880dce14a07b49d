package com.adventnet.sym.adsm.common.server.workflow;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.constants.AutomationConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Helpers for workflow requests: deleting and closing requests, their schedules
 * and related records, and looking up request details.
 */
public class WorkFlowUtil {
    
    private static Logger out = Logger.getLogger("WFLogger");
  
    public static int WORKFLOW_STATUS_CREATED  = 1;
    public static int WORKFLOW_STATUS_COMMITED = 4;
    public static int WORKFLOW_STATUS_REJECTED = 5;
    public static int WORKFLOW_STATUS_CLOSED = 6;
    public static int WORKFLOW_STATUS_CANCELED = 7;
    public static int WORKFLOW_STATUS_EXPIRED = 9;
    
    public static int WORKFLOW_REQUEST_STAUS_OPEN     = 1;
    public static int WORKFLOW_REQUEST_STAUS_CLOSED   = 2;
    
    public static final Long CREATE_USER_ACTION_ID = 21L;
    public static final Long CREATE_BULK_USER_ACTION_ID = 22L;
    public static final Long MODIFY_USER_ACTION_ID = 24L;
    public static final Long CREATE_GROUP_ACTION_ID = 43L;
    
    private static Set<Long> WF_SELF_REQUESTER_IDS = null;

    public static Set<Long> getSupportedSelfActionIds() {
        // Built lazily on first call. If the fetch throws before the set is created, null is
        // returned and the next call tries again.
        if(WF_SELF_REQUESTER_IDS == null ) {
            try {
                Iterator<?> itr = CommonUtil.getPersistence().get(
                AutomationConstants.ADSMWorkFlowActions, 
                            new Criteria(Column.getColumn(AutomationConstants.ADSMWorkFlowActions, "CAN_BE_SELF_ACTION"), true, 0)).getRows(AutomationConstants.ADSMWorkFlowActions);
                WF_SELF_REQUESTER_IDS = new HashSet<Long>();
                while( itr.hasNext()) {
                    WF_SELF_REQUESTER_IDS.add((Long)((Row)itr.next()).get("WF_ACTION_ID"));
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return WF_SELF_REQUESTER_IDS;
    }
    
    public static boolean isAllowToModifyWorkflowStatus(Long requestId, Long currentLoginId, Integer workflowStatus){
        // The default is true, so the action is also allowed when the lookup throws.
        boolean flag = Boolean.TRUE;
        try{
            /* Check whether this login already took a workflow action on this request
               with the same workflow status in the current retry
                Params - REQUEST_ID
                       - MODIFIER
                       - WORKFLOW_STATUS / MODIFIED_STATUS
                       - RETRY_COUNT
            */
            SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequestWorkflowDetails));
            
            query.addSelectColumn(Column.getColumn(null, "*"));
            Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"), requestId, 0);
            criteria =  criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "MODIFIER"), currentLoginId, 0));

            // Check status for selected WorkFlowStatus and Previous WorkflowStatus
            Criteria modifiedStatusCrit = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "MODIFIED_STATUS"), workflowStatus, 0);
            // A row counts as a match if MODIFIED_STATUS equals the given status, or if
            // MODIFIED_STATUS is null and WORKFLOW_STATUS equals it. This covers entries where
            // only the original status was recorded.
            Criteria statusCrit = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "MODIFIED_STATUS"), null, 0);
            statusCrit = statusCrit.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "WORKFLOW_STATUS"), workflowStatus, 0));
            modifiedStatusCrit = modifiedStatusCrit.or(statusCrit);
            criteria = criteria.and(modifiedStatusCrit);

            //Check active retry count
            Integer requestRetryCount = getRequestRetryCount(requestId);
            // Only actions from the current retry block the login. Entries from earlier retries
            // are ignored, so the same status can be set again after a retry.
            criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "RETRY_COUNT"), requestRetryCount, 0));                                        
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
                flag = Boolean.FALSE;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return flag;
    }
    
    public static Integer getRequestRetryCount(Long requestId){
        Integer count = 0;
        try{
            /* Highest retry count among the created workflow entries of this request
                Params - REQUEST_ID
                       - WORKFLOW_STATUS
            */
            SelectQuery query = new SelectQueryImpl(Table.getTable(WFRuleConstants.ADSMRequestWorkflowDetails));
            query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQ_WORKFLOW_DETAILS_ID"));
            query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"));
            query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "WORKFLOW_STATUS"));
            query.addSelectColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "RETRY_COUNT"));
            Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "REQUEST_ID"), requestId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "WORKFLOW_STATUS"), WorkFlowUtil.WORKFLOW_STATUS_CREATED, 0));
            query.setCriteria(criteria);
            // Descending order puts the highest retry count in the first row. Result is 0 when the
            // request has no created entries or the query fails.
            query.addSortColumn(new SortColumn(Column.getColumn(WFRuleConstants.ADSMRequestWorkflowDetails, "RETRY_COUNT"), Boolean.FALSE));  
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()){
                Row row = dataObject.getFirstRow(WFRuleConstants.ADSMRequestWorkflowDetails);
                count = (Integer)row.get("RETRY_COUNT");
            }
            }catch(Exception e){
            e.printStackTrace();
        }
        return count;
    }
    public static void deleteAutomationResultPhotos(String[] selectedSIDsStr) {
        try {
            String serverHome = System.getProperty("server.home");
            String photoFolder = "";
            for (String sid : selectedSIDsStr) {
                // The name check happens before the id becomes part of a filesystem path.
                if (CommonUtil.isValidFileName(sid)) {
                    photoFolder = serverHome + "\\webapps\\adsm\\temp\\userPhotos\\automationResultPhotos\\" + sid;
                    File file = new File(photoFolder);
                    if (file.exists()) {
                        // The folder is emptied first because File.delete only removes empty
                        // directories.
                        FileUtils.cleanDirectory(file);
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void deleteWFRequestSchedule(String [] selectedRequestList, String operation){
    	if(selectedRequestList != null){
    		ArrayList <Long> selectedScheduleIds = new ArrayList <Long> ();
    		ArrayList <Long> selectedRequestIds = new ArrayList <Long> ();
    		for(int i=0;i<selectedRequestList.length;i++){
    			// 0 marks "no mapping found", and such ids are left out of both delete lists.
    			Long scheduleId = 0l;
    			Long RequestId = 0l;
    			Hashtable requestDetails = getWFReqestScheduleMapping("REQUEST_ID", Long.parseLong(selectedRequestList[i]));
    			if(requestDetails.size()>0){
    				scheduleId = (Long)requestDetails.get("SCHEDULE_ID");
    				RequestId = (Long)requestDetails.get("REQUEST_ID");
    			}
	    		if(scheduleId != 0l){
	    			selectedScheduleIds.add(scheduleId);
	    		}
	    		if(RequestId != 0l){
	    			selectedRequestIds.add(RequestId);
	    		}
    		}
    	    
    		try {
	    		if(selectedScheduleIds.size() > 0){
	    			// Schedule rows are deleted for every operation. Mapping rows are deleted only
	    			// when the operation is "close".
	    			DataAccess.delete("Schedule", new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"), selectedScheduleIds.toArray(), 8 ));
	    			out.log(Level.INFO, "Deleted workflow scheduled requests from scheduleTable count "+selectedScheduleIds.size(), selectedScheduleIds);	
	    		}
	    		if(operation.equalsIgnoreCase("close")){
	    			if(selectedRequestIds.size() > 0){
	    				Criteria c = new Criteria(Column.getColumn("WFRequestScheduleMapping", "REQUEST_ID"), selectedRequestIds.toArray(), 8);
	    				CommonUtil.getPersistence().delete(c);
	    				out.log(Level.INFO, "Deleted workflow scheduled requests from WFRequestScheduleMapping Table count "+selectedScheduleIds.size(), selectedScheduleIds);	
	    			}
	    		}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    // Deletes the bulk object creation details of the given layout requests that are not committed
    public static void deleteBulkLayoutData(Long[] selectedRequestList){
        try {
             Table baseTable =  Table.getTable("ADSMRequests");
             SelectQuery query = new SelectQueryImpl(baseTable);
             query.addSelectColumn(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"));
             query.addJoin(new Join("ADSMRequests", "ADSMRequestsToReqMonitorMap", new String[] {"REQUEST_ID"},new String[] {"REQUEST_ID"}, 2));
             query.addJoin(new Join("ADSMRequestsToReqMonitorMap", "ADSMReqMonitorTaskSet", new String[] {"REQ_MONITOR_ID"},new String[] {"REQ_MONITOR_ID"}, 2));
             query.addJoin(new Join("ADSMReqMonitorTaskSet", "ADSMReqMonitorTask", new String[] {"REQ_MONITOR_TASKSET_ID"},new String[] {"REQ_MONITOR_TASKSET_ID"}, 2));
             query.addJoin(new Join("ADSMReqMonitorTask", "ReqMonitorTaskCSVImportResult", new String[] {"REQ_MONITOR_TASK_ID"},new String[] {"REQ_MONITOR_TASK_ID"}, 2));
             query.addJoin(new Join("ReqMonitorTaskCSVImportResult", "FcBulkObjectCreationDetails", new String[] {"USER_CREATION_ID"},new String[] {"OBJECT_CREATION_ID"}, 2));
             // Only requests with these four layout-based actions have bulk creation details
             // removed.
             Long[] layoutWFActions = new Long[]{CREATE_USER_ACTION_ID, CREATE_BULK_USER_ACTION_ID, MODIFY_USER_ACTION_ID, CREATE_GROUP_ACTION_ID};
             Criteria criteria = new Criteria(Column.getColumn("ADSMRequests", "REQUEST_ID"), selectedRequestList, 8);
             // The literal 4 matches WORKFLOW_STATUS_COMMITED.
             criteria = criteria.and(new Criteria(Column.getColumn("ADSMRequests", "WORKFLOW_STATUS"), Integer.valueOf(4), 1));
             criteria = criteria.and(new Criteria(Column.getColumn("ADSMReqMonitorTask", "REQUEST_ACTION"), layoutWFActions, 8));
             query.setCriteria(criteria);
             DataObject dataobj = CommonUtil.getPersistence().get(query);
             ArrayList objectCreationIDs = new ArrayList();
             Iterator it = dataobj.getRows("FcBulkObjectCreationDetails");
             while(it.hasNext()){
                 Row row = (Row)it.next();
                 objectCreationIDs.add((Long)row.get("OBJECT_CREATION_ID"));
             }
             out.log(Level.INFO, "objectCreationIDs to be deleted : " + objectCreationIDs);
             if(objectCreationIDs.size() > 0){
                 Criteria crit = new Criteria(Column.getColumn("FcBulkObjectCreationDetails", "OBJECT_CREATION_ID"), objectCreationIDs.toArray(new Long[objectCreationIDs.size()]), 8);
                 CommonUtil.getPersistence().delete(crit);
             }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static Boolean deleteRequests(String [] selectedSIDsStr) {
        if(selectedSIDsStr != null) {
            try {
                Criteria c = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"), selectedSIDsStr, 8);
                CommonUtil.getPersistence().delete(c);
                // Photos are removed only after the database delete succeeds. If the delete
                // throws, the photos stay and FALSE is returned.
                deleteAutomationResultPhotos(selectedSIDsStr);
                out.log(Level.INFO, "Deleted requests count "+selectedSIDsStr.length, selectedSIDsStr);            
                return Boolean.TRUE;                
            }catch(Exception e) {
                e.printStackTrace();
                return Boolean.FALSE;                                
            }
        }
        return Boolean.FALSE;
    }
    
    public static Boolean closeMultipleRequests(Long[] requestIds, Long loginId, AdventNetResourceBundle rb) {
        if (requestIds != null) {
            try {
                Criteria criteria = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"), requestIds, 8);
                DataObject dataObject = CommonUtil.getPersistence().get(WFRuleConstants.ADSMRequests, criteria);
                Iterator it = dataObject.getRows(WFRuleConstants.ADSMRequests);
                Long modifiedTime = System.currentTimeMillis();
                Long wFProcessedCount = 0l;
                DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    Long requestId = (Long) r.get("REQUEST_ID");
                    Integer status = (Integer) r.get("STATUS");
                    // Already closed requests get no new workflow detail row and no other change.
                    if (status == WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED ) {
                        continue;
                    } 
                    // This runs before the rows are written, so the task status update happens
                    // even if the later update or add fails.
                    if(isAllowToRejectRequest(requestId)) {
                        WFViewRequest wfviRequest = new WFViewRequest(requestId,rb);
                        wfviRequest.updateClosedRequestTaskStatus();
                    }
                    Integer nextWorkFlowStatus = (Integer) r.get("NEXT_WORKFLOW_STATUS");
                    // Positive values are negated and zero or negative values are kept, so a
                    // closed request keeps its pending step in signed form: 3 becomes -3, and -3
                    // stays -3. A null value throws here; the catch then returns FALSE before
                    // anything is written.
                    if( nextWorkFlowStatus > 0 ) {
                        nextWorkFlowStatus = -nextWorkFlowStatus;
                    }
                    // The process count is reset to 0 on every request this method closes.
                    r.set("WORKFLOW_PROCESS_COUNT", wFProcessedCount);
                    r.set("STATUS", new Integer(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_CLOSED));
                    r.set("MODIFIED_TIME", modifiedTime);
                    r.set("NEXT_WORKFLOW_STATUS", nextWorkFlowStatus);
                    dataObject.updateRow(r);
                    
                    Integer actionStatus = new Integer(WorkFlowUtil.WORKFLOW_STATUS_CLOSED);
                    Row newRow = new Row("ADSMRequestWorkflowDetails");
                    newRow.set("REQUEST_ID", requestId);
                    newRow.set("MODIFIER", loginId);
                    String loginName = getFullName(loginId);
                    newRow.set("MODIFIER_NAME", loginName);
                    newRow.set("WORKFLOW_STATUS", actionStatus);
                    newRow.set("MODIFIED_STATUS", new Integer(0));
                    newRow.set("MODIFIED_TIME", modifiedTime);
                    newRow.set("COMMENTS", "");
                    // Every close record is stored with retry count 0 and modified status 0,
                    // whatever retry the request was in.
                    newRow.set("RETRY_COUNT", 0);
                    dataObj.addRow(newRow);
                }
                // Writes happen only after the loop. Any exception inside the loop means neither
                // the status updates nor the new workflow detail rows are saved.
                CommonUtil.getPersistence().update(dataObject);
                CommonUtil.getPersistence().add(dataObj);
            } catch (Exception e) {
                e.printStackTrace();
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    
    public static boolean isAllowToRejectRequest(Long requestId){
        
        Integer currentWfStausId = getWorkflowStatus(requestId);
        Integer requestStatus = getWorkflowRequestStatus(requestId);
        
        // A request can be rejected unless it is committed, rejected or expired. A canceled
        // request qualifies only while its request status is still open.
        return(   !(currentWfStausId.equals(WorkFlowUtil.WORKFLOW_STATUS_COMMITED))
                && !(currentWfStausId.equals(WorkFlowUtil.WORKFLOW_STATUS_REJECTED))
                && !(currentWfStausId.equals(WorkFlowUtil.WORKFLOW_STATUS_EXPIRED))
                && (  !( currentWfStausId.equals(WorkFlowUtil.WORKFLOW_STATUS_CANCELED) )
                || ( requestStatus.equals(WorkFlowUtil.WORKFLOW_REQUEST_STAUS_OPEN))
                )
        );
    }
    public static boolean deleteSeletedGUIDInRequests(String [] selectedGuid,Long requestId,Long loginId,Long boardId) {
        if(selectedGuid != null) {
            try {
                //record the removed objects in ADSMWorkFlowResultChanges before deleting them
                DataObject dataObject = DataAccess.constructDataObject();
                for(int i=0;i<selectedGuid.length;i++){
                    Row r = new Row(WFRuleConstants.ADSMWorkFlowResultChanges);
                    r.set("REQUEST_ID",requestId);
                    r.set("BOARD_ID",boardId);
                    r.set("LOGIN_ID",loginId);
                    r.set("OBJECT_GUID",selectedGuid[i]);
                    dataObject.addRow(r);
                }
                CommonUtil.getPersistence().add(dataObject);
                
                Criteria crit = new Criteria(Column.getColumn("ADSMWorkFlowResult", "OBJECT_GUID"), selectedGuid, 8);
                // The delete is limited to the given request, so the same GUID under other
                // requests is kept.
                crit = crit.and(new Criteria(Column.getColumn("ADSMWorkFlowResult", "REQUEST_ID"), requestId, 0));
                CommonUtil.getPersistence().delete(crit);
                out.log(Level.INFO, "Deleted requests count "+selectedGuid.length, selectedGuid);
                return Boolean.TRUE;
            } catch(Exception e) {
                e.printStackTrace();
                return Boolean.FALSE;
            }
        }
        return Boolean.FALSE;
    }

    public static void deleteManualRequest(long requestId){
    	deleteRequests(requestId, getManualRequestArray());
    }
    
    public static void deleteAutoRequest(long requestId){
    	deleteRequests(requestId, getAutoRequestArray());
    }
    /**
     * This deletes all requests from one requester whose mode is in the given list.
     */
    private static void deleteRequests(Long requesterId, Long[] requestModes){
    	try {
    		Criteria crit = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUESTER"), requesterId, 0);
    		crit =  crit.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_MODE"), requestModes, 8));
            CommonUtil.getPersistence().delete(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void deleteManualRequests(String [] requesterId) {
        try {
            Criteria crit = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUESTER"), requesterId, 8);
            crit = crit.and(new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_MODE"), WorkFlowUtil.getManualRequestArray(), 8));
            CommonUtil.getPersistence().delete(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	
	public static void deleteRequestAssociatedForDomain(String domainName) {
		try {
			ArrayList<Long> manualRaisedIdList = new ArrayList<Long>();
			out.log(Level.INFO, "Going to delete the WFManual Request details which created by the domainName " + domainName);
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMManualRequests"));
			query.addJoin(new Join("ADSMManualRequests", "ManualRaisedToReqMonitorMap", new String[] { "MANUAL_REQ_ID" }, new String[] { "MANUAL_REQ_ID" }, 1));
			Criteria criteria = new Criteria(Column.getColumn("ADSMManualRequests", "DOMAIN_NAME"), domainName, 0);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			try {
				DataObject dataObj = CommonUtil.getPersistence().get(query);
				Iterator iterator = dataObj.getRows("ADSMManualRequests");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					manualRaisedIdList.add((Long) row.get("MANUAL_REQ_ID"));
				}
				out.log(Level.INFO, "Delete the WFRequest and its associated request details " + manualRaisedIdList);
				// Mapping rows are deleted before the manual requests themselves. Each step has
				// its own catch, so the second step runs even if the first fails.
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ManualRaisedToRequestMap", "MANUAL_REQ_ID"), manualRaisedIdList.toArray(), 8));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				out.log(Level.INFO, "Delete the Automations which are created by the given loginds ");
				Criteria crit = new Criteria(Column.getColumn("ADSMManualRequests", "DOMAIN_NAME"), domainName, 0);
				CommonUtil.getPersistence().delete(crit);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public static void deleteRoboRequesterForLoginId(String[] loginId){
		try{
			Criteria loginIdCriteria = new Criteria(Column.getColumn("ADSMScheduledRequests","CREATED_BY"),loginId, 8);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMScheduledRequests", loginIdCriteria);
			if(!dataObject.isEmpty()){
				 Iterator iterator = dataObject.getRows("ADSMScheduledRequests");
				 while (iterator.hasNext()) {
						Row row = (Row) iterator.next();
						Long scheduleId = (Long) row.get("SCHEDULE_ID");
						ScheduledMgmtUtil.deleteRoboRequester(scheduleId);
						// The schedule id is passed as the requester id of the automatic requests.
						deleteAutoRequest(scheduleId);
					}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}	
	
    public static void closeRequests(String [] selectedSIDsStr) {
        if(selectedSIDsStr != null) {
            try {
                Criteria c = new Criteria(Column.getColumn(WFRuleConstants.ADSMRequests, "REQUEST_ID"), selectedSIDsStr, 8);
                DataObject d = CommonUtil.getPersistence().get(WFRuleConstants.ADSMRequests, c);
                // Every matched row gets STATUS 2, the closed request status. Unlike
                // closeMultipleRequests, no workflow detail rows are added.
                d.set(WFRuleConstants.ADSMRequests, "STATUS", new Integer(2));
                CommonUtil.getPersistence().update(d);
                out.log(Level.INFO, "Closed requests count "+selectedSIDsStr.length, selectedSIDsStr);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String getDetailsTableName(Long requestId){
        // An empty string is returned if the subcategory lookup throws.
        String detailsTableName = "";
        try{
            Integer subcategory = getSubCategoryForRequest(requestId);
            detailsTableName = getDetailsTableName(subcategory);
            
        }catch(Exception e){
            e.printStackTrace();
        }
        return detailsTableName;
    }
}
