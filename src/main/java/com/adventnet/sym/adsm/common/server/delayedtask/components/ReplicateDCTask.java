/*
 * Runs a queued replication from one or more source domain controllers to a destination DC and
 * records a result for each naming context. fillInputDetails turns the stored inputs into the
 * destination DC, its DNS name, the force-sync flag and the naming contexts of each source DC.
 * Only naming contexts not yet marked SUCCESS are kept in sourceDCVsNc. run() triggers replication
 * per source DC, writes each naming context's outcome back to BackgroundTaskMultiInputDetails
 * through updateProcess, and stops early when the task is no longer running. Otherwise
 * postRunAction updates completion and writes one audit entry covering every source DC. Because
 * finished naming contexts are stored as SUCCESS, a resumed task retries only the rest.
 */
package com.adventnet.sym.adsm.common.server.delayedtask.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.NativeError;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUVHCache;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class ReplicateDCTask extends ReplicationMgmtTask {

	/**
	 * Set from the IS_FORCE_SYNC input and passed straight to triggerReplication.
	 */
	private boolean isForceSync = Boolean.FALSE;
	/**
	 * Every naming context per source DC (braces stripped), read by the audit.
	 */
	private Hashtable<String, ArrayList<String>> totalSourceDCVsNc = new Hashtable<String, ArrayList<String>>();
	/**
	 * Only the naming contexts still to replicate; run() iterates this map.
	 */
	private Hashtable<String, ArrayList<String>> sourceDCVsNc = new Hashtable<String, ArrayList<String>>();
	/**
	 * Resource key used as the audit action name.
	 */
	private static String auditActionName = "admp.reports.replication.trigger_replication_task";

	public ReplicateDCTask(DataObject dObj) throws Exception {
		super(dObj);
		fillInputDetails();
	}

	protected void fillInputDetails() {
		// Repeat calls do nothing once a fill has completed; the flag is set only after a
		// non-empty input set was read without error.
		if(isInputFilled) {
			return ;
		}
		try {
			DataObject inputDO = DelayedTaskUtil.getInputDetails(delayedTaskId);
			if(inputDO != null && !inputDO.isEmpty()) {
				Iterator inputItr = inputDO.getRows("BackgroundTaskInputDetails");
				while(inputItr.hasNext()) {
					Row inputRow = (Row)inputItr.next();

					String name = (String)inputRow.get("ATTRIB_NAME");
					String value = (String)inputRow.get("VALUE");
					boolean isMultiInput = (Boolean)inputRow.get("IS_MULTIPLE_VALUE");
					// OBJECT_NAME is the destination DC; dnsName is set only when getDNSForDCs
					// returns an entry for it.
					if("OBJECT_NAME".equalsIgnoreCase(name)) {
						this.destinationDC = value;
						ArrayList temp = new ArrayList();
						temp.add(value);
						Properties dcVsDNS = ReplicationUtil.getDNSForDCs(temp, domainName);
						if(dcVsDNS.containsKey(value)) {
							this.dnsName = dcVsDNS.getProperty(value);
						}
					} else if("IS_FORCE_SYNC".equalsIgnoreCase(name)) {
						// Any value other than "false", in any case, turns force sync on.
						isForceSync = value.equalsIgnoreCase("false") ? Boolean.FALSE : Boolean.TRUE;
					} else if("SOURCE_DC".equalsIgnoreCase(name)) {
						// stored value is wrapped in braces
						value = value.substring(1, value.length() - 1);
						// The stripped value, e.g. "{X}" becoming "X", keys both maps;
						// updateProcess and updateAuditEntries add the braces back to find the row
						// again.
						ArrayList<String> ncList = totalSourceDCVsNc.get(value);
						if(ncList == null ) {
							ncList = new ArrayList<String>();
							totalSourceDCVsNc.put(value, ncList);
						}

						Long inputId = (Long)inputRow.get("TASK_INPUT_ID");
						Criteria crit = new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"), inputId, 0);
						// Multi-value rows are read from the same inputDO, filtered to this
						// input's TASK_INPUT_ID.
						Iterator multiItr = inputDO.getRows("BackgroundTaskMultiInputDetails", crit);
						while(multiItr.hasNext()) {
							Row multiRow = (Row)multiItr.next();
							String nc = (String)multiRow.get("VALUE");
							ncList.add(nc);
							totalObjects++;
							Object errorMsgStr = multiRow.get("ERROR_MESSAGE");
							// Naming contexts already marked SUCCESS by an earlier run count as
							// processed and are not retried. For example, NCs A (SUCCESS) and B
							// (no message) add 2 to totalObjects and 1 to processedObjects, and
							// queue only B.
							if(errorMsgStr != null && ((String)errorMsgStr).equalsIgnoreCase("SUCCESS")) {
								processedObjects++;
							} else {
								ArrayList toBeProcessedNCList = sourceDCVsNc.get(value);
								if(toBeProcessedNCList == null ) {
									toBeProcessedNCList = new ArrayList<String>();
									sourceDCVsNc.put(value, toBeProcessedNCList);
								}
								toBeProcessedNCList.add(nc);
							}
						}
					}
				}
				isInputFilled = Boolean.TRUE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each source DC, replicates its pending naming contexts, counts each one as processed or
	 * failed, and persists the outcome before moving to the next.
	 */
	public void run() {
		boolean isPaused = Boolean.FALSE;
		try {
			// Hashtable key order is unspecified, so source DCs are handled in no fixed order.
			Enumeration<String> keyEnum = sourceDCVsNc.keys();
			while(keyEnum.hasMoreElements()) {
				String sourceDC = keyEnum.nextElement();
				Properties errorProps = new Properties();
				ArrayList<String> ncList = sourceDCVsNc.get(sourceDC);
				try {
					NativeError errorHdlr = ADHandler.triggerReplication(this.domainName, loginId, this.destinationDC, dnsName,ncList, isForceSync, sourceDC);
					Hashtable errors = errorHdlr.getErrors();
					if(errors != null && !errors.isEmpty())
					{
						// An error keyed by the domain name applies to the whole call: every
						// naming context gets that message and counts as failed, but only when the
						// message is non-empty.
						if(errorHdlr.getError(domainName)!=null)
						{
							String errorSeverity = errorHdlr.getSeverityLevel(domainName);
							String errMsg = errorHdlr.getErrorMessage(domainName, rb);
							if(errMsg != null && !errMsg.isEmpty()) {
								for(String nc : ncList) {
									errorProps.put(nc, errMsg);
									failedObjects++;
								}
							}
						} else {
							// Otherwise errors are looked up per naming context. WARNING or SEVERE
							// with a message counts as failed, and any other or missing severity
							// counts as processed. WARNING or SEVERE with an empty message is
							// counted as neither.
							for(String nc : ncList) {
								String errorSeverity = errorHdlr.getSeverityLevel(nc);
								if(errorSeverity != null && (errorSeverity.equals("WARNING") || errorSeverity.equals("SEVERE"))) {
									String errMsg = errorHdlr.getErrorMessage(nc, rb);
									if(errMsg != null && !errMsg.isEmpty()) {
										failedObjects++;
										errorProps.put(nc, errMsg);
									}
								} else {
									processedObjects++;
								}
							}
						}
					} else {
						// No errors at all means every naming context in the list counts as
						// processed.
						processedObjects+=ncList.size();
					}
				}catch (Exception e) {
					// An exception fails the whole list and stores the exception text as each
					// naming context's error.
					failedObjects+=ncList.size();
					for(String nc : ncList) {
						errorProps.put(nc, e.toString());
					}
					e.printStackTrace();
				}
				// Results are persisted after each source DC, so a pause between DCs keeps the
				// work already done.
				isPaused = updateProcess(errorProps, sourceDC);
				if(isPaused) {
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block runs even after the early return, so a paused task skips
			// postRunAction and its audit.
			if(!isPaused) {
				postRunAction();
			}
		}
	}

	/**
	 * Marks each naming context of this source DC with its error or SUCCESS, refreshes completion,
	 * and returns true when the task status is no longer 1. On any exception it returns false and
	 * run() carries on.
	 */
	private boolean updateProcess(Properties errorDetails, String sourceDC) {
		boolean isPaused = Boolean.FALSE;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("BackgroundTaskMultiInputDetails"));
			sq.addJoin(new Join("BackgroundTaskMultiInputDetails", "BackgroundTaskInputDetails", new String[] { "TASK_INPUT_ID" },new String[] { "TASK_INPUT_ID" }, 2));
			Criteria crit = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), delayedTaskId, 0);
			// Braces are added back to match the raw SOURCE_DC value stored in the input row.
			crit = crit.and(new Criteria(Column.getColumn("BackgroundTaskInputDetails", "VALUE"), "{"+sourceDC+"}", 0));
			sq.setCriteria(crit);
			sq.addSelectColumn(Column.getColumn(null, "*"));

			DataObject dObj = CommonUtil.getPersistence().get(sq);
			if(dObj!=null && !dObj.isEmpty()) {
				Iterator itr = dObj.getRows("BackgroundTaskMultiInputDetails");
				while(itr.hasNext()) {
					Row r = (Row)itr.next();
					String nc = (String)r.get("VALUE");
					if(errorDetails.containsKey(nc)) {
						String errMsg = errorDetails.getProperty(nc);
						r.set("ERROR_MESSAGE", errMsg);
					} else {
						// Naming contexts absent from errorDetails are stored as SUCCESS, which a
						// later fillInputDetails skips.
						r.set("ERROR_MESSAGE","SUCCESS");
					}
					dObj.updateRow(r);
				}
				CommonUtil.getPersistence().update(dObj);
			}
			calculateCompletionPercent();
			DelayedTaskUtil.updateCompletionStatus(delayedTaskId,completedPrecent);
			int taskStatus = DelayedTaskUtil.getTaskStatus(delayedTaskId);
			// any status other than running means the task was paused or stopped
			if(1 != taskStatus) {
				isPaused = Boolean.TRUE;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return isPaused;
	}

	/**
	 * Returns all multi-value rows of this task joined with their input rows, from which the audit
	 * reads each source's results.
	 */
	private DataObject getErrorList() throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("BackgroundTaskMultiInputDetails"));
		sq.addJoin(new Join("BackgroundTaskMultiInputDetails", "BackgroundTaskInputDetails", new String[] { "TASK_INPUT_ID" },new String[] { "TASK_INPUT_ID" }, 2));
		Criteria crit = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "TASK_QUEUE_ID"), delayedTaskId, 0);
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn(null, "*"));
		DataObject dObj = CommonUtil.getPersistence().get(sq);
		return dObj;
	}

	private void updateAuditEntries() {
		try {
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, System.getProperty("user.name"),reportId,auditDataObj,rb,null, 0l, auditActionName, auditActionCategory);
			Long object_id=HDTAuditUtil.fillAuditObjDetails(audit_id,destinationDC,domainName,auditDataObj);

			Hashtable audit_info = new Hashtable();
			audit_info.put("object_id",object_id);
			// Completion below 100% records the redirect message with the task id; full completion
			// records the success key.
			if(completedPrecent != 100) {
				audit_info.put("error_msg", MessageFormat.format(rb.getString("admp.reports.replication.mgmt.mgmt_action_redirect_err"),this.delayedTaskId.toString()));
			} else {
				audit_info.put("error_msg", "admp.reports.replication.trigger_replication_task_success");
			}
			HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj,rb);
			// Iterates every source DC, not only those retried in this run, so the audit also
			// covers results stored by earlier runs.
			Enumeration<String> keyEnum = totalSourceDCVsNc.keys();
			ArrayList<Hashtable> propList = new ArrayList<Hashtable>();
			HashMap<String, String> uuidVsName = ReplicationUVHCache.getInstance().getDCNameCache();
			DataObject dObj = getErrorList();
			while(keyEnum.hasMoreElements()) {
				String sourceDC = keyEnum.nextElement();
				JSONObject valueJSON = new JSONObject();
				// The display name comes from the DC-name cache, keyed by the braced value.
				valueJSON.put("source_dc", uuidVsName.get("{"+sourceDC+"}"));
				Criteria crit = new Criteria(Column.getColumn("BackgroundTaskInputDetails", "VALUE"), "{"+sourceDC+"}", 0);
				Row inputRow = dObj.getRow("BackgroundTaskInputDetails", crit);
				Long inputId = (Long)inputRow.get("TASK_INPUT_ID");
				crit = new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"), inputId, 0);
				Iterator itr = dObj.getRows("BackgroundTaskMultiInputDetails", crit);
				while(itr.hasNext()) {
					Row r = (Row)itr.next();
					String value = (String)r.get("VALUE");
					String errMsg = (String)r.get("ERROR_MESSAGE");
					// Each naming context maps to the success key when stored as SUCCESS,
					// otherwise to its stored error text.
					valueJSON.put(value, "SUCCESS".equalsIgnoreCase(errMsg) ? "admp.reports.replication.mgmt.audit.mgmt_time_sync_success" : errMsg);
				}

				// One audit property per source DC, with the JSON as its single value.
				Hashtable props = new Hashtable();
				props.put("ATTRIB_DISP_NAME",uuidVsName.get("{"+sourceDC+"}"));
				props.put("ATTRIB_LDAP_NAME","admp.reports.replication.mgmt.audit.mgmt_time_sync_ldap_name");
				props.put("ATTRIB_VALUE_COUNT",1);
				props.put("ATTRIB_VALUE",valueJSON.toString());
				propList.add(props);
			}
			HDTAuditUtil.fillAuditObjectProperties(object_id,propList,auditDataObj);
			CommonUtil.getPersistence().update(auditDataObj);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the stored completion status, then writes the audit entry; returns true in every
	 * case because exceptions are only printed.
	 */
	public boolean  postRunAction() {
		try {
			this.updateCompletionStatus();
			DataObject auditDataObj = CommonUtil.getPersistence().constructDataObject();
			this.updateAuditEntries();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

}
