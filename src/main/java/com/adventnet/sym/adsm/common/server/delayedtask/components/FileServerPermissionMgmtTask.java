/*
 * Runs a delayed file-server task that applies delete permission operations for a set of trustees
 * on one folder and records the outcome. The constructor loads the task's input rows into
 * domainName, shareProp and permDetails, giving each trustee the same two-entry list from
 * getRemoveACE. run hands these to FileServerMgmtTask.SetPermissions, maps the returned error code
 * to status, and then writes the queue row, a result row and the audit object's status text.
 * Exceptions are printed and not rethrown, so a failure shows only through status and the stored
 * message.
 */
package com.adventnet.sym.adsm.common.server.delayedtask.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delayedtask.AbstractDelayedTask;
import com.adventnet.sym.adsm.common.server.delayedtask.DelayedTaskUtil;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtErrorHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtTask;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class FileServerPermissionMgmtTask extends AbstractDelayedTask {

	/**
	 * Stays false until the constructor's fillInputDetails call finishes; afterwards that method
	 * returns at once, so permDetails is not filled twice.
	 */
	boolean isInputFilled = Boolean.FALSE;
	Properties shareProp = new Properties();
	/**
	 * One Properties per trustee, each holding TRUSTEE and the shared PERMISSION list.
	 */
	ArrayList permDetails = new ArrayList();
	ArrayList permissionList = new ArrayList();

	public FileServerPermissionMgmtTask(DataObject dObj) throws Exception {
		super(dObj);

		fillInputDetails();
		isInputFilled = Boolean.TRUE;
	}

	/**
	 * Returns a new list of two delete operations that differ only in ACE_ID and ACE_TYPE; ACE_ID
	 * and the -1 fields are Integers while ACE_TYPE is a Long, so readers must cast accordingly.
	 */
	public ArrayList getRemoveACE() {
		ArrayList permissionList = new ArrayList();
		Properties permission = new Properties();

		permission.put("operation", "delete");
		permission.put("ACE_ID", 0);
		permission.put("ACCESS_MASK", -1);
		permission.put("ACE_TYPE", 0L);
		permission.put("INHERIT_TYPE_FLAG", -1);
		permissionList.add(permission);

		permission = new Properties();
		permission.put("operation", "delete");
		permission.put("ACE_ID", 1);
		permission.put("ACCESS_MASK", -1);
		permission.put("ACE_TYPE", 1L);
		permission.put("INHERIT_TYPE_FLAG", -1);
		permissionList.add(permission);

		return permissionList;
	}

	@Override
	public void run() {
		try {

			Integer reportId = 8010;
			// The generation id ties this run's report entry to the FileServerMgmtTask created
			// next.
			Long generationId = ReportHandler.addReportGenerationDetails(reportId, "", loginId);

			FileServerMgmtTask task = new FileServerMgmtTask(generationId, loginId, true, rb);

			Long errorCode = task.SetPermissions(domainName, permDetails, shareProp);

			String message = FileServerMgmtErrorHandler.getErrorMessage(rb, errorCode);

			// updateStatus must come first, because calculateCompletionPercent and fillResult both
			// read status.
			updateStatus(errorCode);
			calculateCompletionPercent();
			fillResult(message);
			CommonUtil.getPersistence().update(dataObject);

			ReportHandler.updateReportGenerationDetails(generationId, FileServerMgmtUtil.TASK_SUCCESS.intValue(), "", loginId);

		} catch (Exception e) {
			// Only status is set here; fillResult is not reached, so no queue or result rows are
			// written for this run.
			status = 4;
			e.printStackTrace();
		}

	}

	/**
	 * Error codes 0 and -2 give status 0; any other code, for example 5, gives status 4.
	 */
	public void updateStatus(Long errorCode) {
		status = 0;
		if (!errorCode.equals(0L) && !errorCode.equals(-2L)) {
			status = 4;
		}
	}

	/**
	 * Writes status, percent and a result row for delayedTaskId, then stores the message, with
	 * newlines escaped, as the STATUS of audit object objectId; any exception is printed and
	 * swallowed.
	 */
	public void fillResult(String message) {
		try {
			endTime = System.currentTimeMillis();
			Criteria crit = new Criteria(Column.getColumn("ADSMBackgroundTaskQueue", "TASK_QUEUE_ID"), delayedTaskId, 0);
			DataObject dObj = CommonUtil.getPersistence().get("ADSMBackgroundTaskQueue", crit);

			// If the queue row is missing, only the audit status below is updated.
			if (dObj != null && !dObj.isEmpty()) {

				Row r = dObj.getFirstRow("ADSMBackgroundTaskQueue");
				r.set("STATUS", status);
				r.set("COMPLETED_PERCENT", completedPrecent);

				// A failed run increments the retry counter and resets QUEUED_TIME to now.
				if (status == 4) {
					r.set("RETRY_COUNT", ++this.retryCount);
					r.set("QUEUED_TIME", System.currentTimeMillis());
				}

				dObj.updateRow(r);

				r = new Row("BackgroundTaskResult");
				r.set("TASK_QUEUE_ID", delayedTaskId);
				r.set("START_TIME", startTime);
				r.set("END_TIME", endTime);
				r.set("RESULT_MESSAGE", message);
				dObj.addRow(r);

				CommonUtil.getPersistence().update(dObj);

			}
			message = EscapeUtil.escapeNewLineChars(message);
			crit = new Criteria(Column.getColumn("ADSMAuditObjs", "OBJECT_ID"), objectId, 0);
			UpdateQuery uq = new UpdateQueryImpl("ADSMAuditObjs");
			uq.setCriteria(crit);
			uq.setUpdateColumn("STATUS", message);
			CommonUtil.getPersistence().update(uq);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void calculateCompletionPercent() {
		// Only success sets a value; on failure completedPrecent keeps whatever it already held.
		if (status == 0) {
			completedPrecent = 100;
		}
	}

	@Override
	protected void fillInputDetails() {
		if (isInputFilled) {
			return;
		}
		try {

			// Built once and shared by every trustee entry, so changing it changes the PERMISSION
			// of all entries.
			permissionList = getRemoveACE();
			DataObject inputDO = DelayedTaskUtil.getInputDetails(delayedTaskId);
			if (inputDO != null && !inputDO.isEmpty()) {
				Iterator inputItr = inputDO.getRows("BackgroundTaskInputDetails");
				while (inputItr.hasNext()) {

					Row inputRow = (Row) inputItr.next();
					String name = (String) inputRow.get("ATTRIB_NAME");
					String value = (String) inputRow.get("VALUE");
					boolean isMultiValue = (Boolean) inputRow.get("IS_MULTIPLE_VALUE");

					if (name.equalsIgnoreCase("DOMAIN_NAME")) {
						domainName = value;
					} else if (name.equalsIgnoreCase("FOLDER_TYPE")) {
						shareProp.put("FOLDER_TYPE", value);
					} else if (name.equalsIgnoreCase("FOLDER_NAME")) {
						shareProp.put("FOLDER_NAME",value);
					} else if (name.equalsIgnoreCase("FOLDER_PATH")) {
						shareProp.put("FOLDER_PATH",value);
					} else if (name.equalsIgnoreCase("LOCAL_PATH")) {
						shareProp.put("LOCAL_PATH",value);
					}

					// Every multi-valued row, whatever its name, adds trustees: each child row
					// linked by TASK_INPUT_ID becomes one entry, so two SID values give two
					// entries.
					if (isMultiValue) {
						Long inputId = (Long) inputRow.get("TASK_INPUT_ID");
						Criteria crit = new Criteria(Column.getColumn("BackgroundTaskMultiInputDetails", "TASK_INPUT_ID"), inputId, 0);
						Iterator multiItr = inputDO.getRows("BackgroundTaskMultiInputDetails", crit);

						while (multiItr.hasNext()) {

							Row multiInputRow = (Row) multiItr.next();
							String sid = (String) multiInputRow.get("VALUE");
							Properties permProp = new Properties();
							permProp.put("PERMISSION",permissionList);
							permProp.put("TRUSTEE",sid);
							permDetails.add(permProp);
							
						}
					}
				}

			}
		}

		catch (Exception e) {
			// A failure partway leaves permDetails and shareProp partly filled, and run still uses
			// them.
			e.printStackTrace();
		}
	}

}
