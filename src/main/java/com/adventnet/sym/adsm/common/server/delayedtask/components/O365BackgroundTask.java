/*
 * Base for delayed Office 365 tasks. The constructor loads the task's stored inputs into inputMap
 * and sets the rerun interval. run() wraps a subclass's executeTask in an audit record, then
 * writes the outcome back to the task queue. Subclasses set taskName, subTaskName and actionId,
 * which serve as resource-bundle keys and the audit action id, and they set status inside
 * executeTask. run() then reads status to fill STATUS, COMPLETED_PERCENT and the retry fields, and
 * stores the returned message in a BackgroundTaskResult row.
 */
package com.adventnet.sym.adsm.common.server.delayedtask.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.delayedtask.AbstractDelayedTask;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

public abstract class O365BackgroundTask extends AbstractDelayedTask {
	/**
	 * Maps each ATTRIB_NAME to a String, or to an ArrayList<String> for multi-valued inputs;
	 * filled by fillInputDetails.
	 */
	protected HashMap inputMap = new HashMap();
	protected String taskName = "admp.deleg.hdt_deleg.cre_role.action_name.office_365_exchange";
	protected String subTaskName = "";
	protected Long actionId = 0L;
	protected Properties o365Props = new Properties();
	/**
	 * Read once when the class loads; the constructor treats it as minutes.
	 */
	private static Long delayInterval = O365InfoCache.getDelayedTaskInterval();
	protected static Integer o365RetryCount = 3 ;
	public O365BackgroundTask(DataObject dObj) throws Exception {
		super(dObj);
		// Runs after super(dObj), so the superclass constructor must already have set
		// delayedTaskId and domainName, which this method reads.
		fillInputDetails();
		// Converts minutes to milliseconds, e.g. an interval of 5 gives 5 * 60 * 1000 = 300000 ms.
		this.timeInterval = delayInterval * 60 * 1000l;
	}
	public void run() {
		try {
			ArrayList auditPropList = new ArrayList();
	        DataObject auditDataObj = (DataObject) CommonUtil.getPersistence().constructDataObject();
	        String hostId = System.getProperty("user.name");
	        // The audit entry is built in auditDataObj before the task runs, so executeTask can
	        // add its own rows to the same object before it is persisted below.
	        Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, actionId,rb.getString(subTaskName),rb.getString(taskName), null, auditDataObj, rb,"admp.deleg.hdt_deleg.cre_role.action_name.o365_mgmt");
	        Long object_id=HDTAuditUtil.fillAuditObjDetails(audit_id, (String)inputMap.get("OBJECT_NAME"),this.domainName,auditDataObj);
			Hashtable audit_info = new Hashtable();
			audit_info.put("object_id",object_id);
			startTime = System.currentTimeMillis();
			String message = "";
			try{
				message = executeTask(auditPropList,audit_info,auditDataObj);
			}catch(Exception ex)
			{
				// A throwing task keeps whatever status executeTask last set; only the message
				// changes to the generic error key.
				ex.printStackTrace();
				message = rb.getString("admp.mgmt.gpo_mgmt_some_err_occ");
			}
			endTime = System.currentTimeMillis();
			audit_info.put("error_msg",rb.getString(message));
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj,rb);
			// The audit is saved before the queue row is touched, so a failure in the queue update
			// below still leaves the audit stored.
			CommonUtil.getPersistence().update(auditDataObj);
			
			
			Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"),delayedTaskId,0);
			DataObject dObj = CommonUtil.getPersistence().get("ADSMBackgroundTaskQueue", crit);

			if(dObj != null && !dObj.isEmpty()) {
				Row r = dObj.getFirstRow("ADSMBackgroundTaskQueue");
				r.set("STATUS", status);
				calculateCompletionPercent();
				r.set("COMPLETED_PERCENT", completedPrecent);
				// Status 4 (set by subclasses on failure) or 2 counts one more retry and resets
				// QUEUED_TIME to now.
				if(status == 4 || status == 2) {
					r.set("RETRY_COUNT", ++retryCount);
					r.set("QUEUED_TIME", System.currentTimeMillis());
				}
			    dObj.updateRow(r);
			    
			    // The result row is added to the same DataObject, so the queue update and the
			    // result are written by one update call.
			    r = new Row("BackgroundTaskResult");
			    r.set("TASK_QUEUE_ID", delayedTaskId);
			    r.set("START_TIME", startTime);
			    r.set("END_TIME", endTime);
			    r.set("RESULT_MESSAGE", message);
			    dObj.addRow(r);
			    
			    CommonUtil.getPersistence().update(dObj);
				}
		} catch(Exception e ) {
			e.printStackTrace();
		}
	}
	
	
	protected abstract String executeTask(ArrayList auditPropList,Hashtable auditInfo, DataObject auditDataObj);

	/**
	 * Only status 0 sets 100; any other status keeps the current completedPrecent.
	 */
	protected void calculateCompletionPercent() {
		if(status == 0) {
			completedPrecent = 100;
		}
	}

	/**
	 * Reads this task's BackgroundTaskInputDetails rows; multi-valued rows take their values from
	 * BackgroundTaskMultiInputDetails by TASK_INPUT_ID. Any failure is rethrown as a
	 * RuntimeException, so the constructor fails instead of building a task with partial input.
	 */
	protected void fillInputDetails() {
		try {
			Criteria crit = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"),delayedTaskId,0);
			DataObject dataObj = CommonUtil.getPersistence().get("BackgroundTaskInputDetails", crit);
			if(!dataObj.isEmpty()) {
				Iterator it = dataObj.getRows("BackgroundTaskInputDetails");
				while(it.hasNext()) {
					Row r = (Row)it.next();
					Boolean isMultiInput = (Boolean)r.get("IS_MULTIPLE_VALUE");
					if(isMultiInput) {
						Long taskInputId = (Long)r.get("TASK_INPUT_ID");
						crit = new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"),taskInputId,0);
						DataObject dataObject = CommonUtil.getPersistence().get("BackgroundTaskMultiInputDetails", crit);
						ArrayList<String> valueList = new ArrayList<String>();
						if(!dataObject.isEmpty()) {
							Iterator iterator = dataObject.getRows("BackgroundTaskMultiInputDetails");
							while(iterator.hasNext()) {
								Row row = (Row)iterator.next();
								valueList.add((String)row.get("VALUE"));
							}
						}
						// An empty list is stored when the input has no multi-value rows.
						inputMap.put(((String)r.get("ATTRIB_NAME")),valueList);
					}else {
						inputMap.put(((String)r.get("ATTRIB_NAME")),(String)r.get("VALUE"));
					}
				}
				// Loaded only when input rows were found; otherwise o365Props stays empty.
				o365Props = DomainInfoCache.getInstance().getWAADDomainProperties(domainName);
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
	}

	
}
