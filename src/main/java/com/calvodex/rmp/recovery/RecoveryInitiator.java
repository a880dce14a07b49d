package com.calvodex.rmp.recovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.StatusId;
import com.calvodex.rmp.dataobjects.OperationInfo;
import com.calvodex.rmp.jni.RMPNativeManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the restore (or recycle) of selected Active Directory objects as one operation in RMPOperationInfo;
 * the objects are written back by the native library.
 */
public class RecoveryInitiator {

	private final long domainId;
	private final String comment;
	private final JSONArray restoreData;
	private final OperationInfo operationInfo;
	private final JSONObject credsToBeImpersonated;

	public RecoveryInitiator(long domainId, String comment, JSONArray restoreData, OperationInfo operationInfo) {
		this(domainId, comment, restoreData, operationInfo, new JSONObject());
	}

	public RecoveryInitiator(long domainId, String comment, JSONArray restoreData, OperationInfo operationInfo, JSONObject credsToBeImpersonated) {
		this.domainId = domainId;
		this.comment = comment;
		this.restoreData = restoreData;
		this.operationInfo = operationInfo;
		this.credsToBeImpersonated = credsToBeImpersonated != null ? credsToBeImpersonated : new JSONObject();
	}

	/** Records the operation and runs the recovery in its own thread. */
	public void StartRecovery() {
		// The comment is put into the data before the first save, so the row that is created
		// already holds it.
		operationInfo.data.put("COMMENT", comment);
		// Only this first save writes the identifying columns (domain, operation id, type, start
		// time, initiator). Later saves change only counts, status and data.
		saveOperationInfo(true);
		// StartRecovery returns once the row exists; the run's progress is read from the table.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				recover();
			}
		}, "RecoveryInitiator-" + operationInfo.operationId);
		thread.start();
	}

	private void recover() {
		try {
			operationInfo.status = OperationStatus.Processing;
			saveOperationInfo(false);
			JSONObject result = new JSONObject(RMPNativeManager.recoverObjects(domainId, restoreData.toString(), credsToBeImpersonated.toString()));
			int count = result.optInt("COUNT", 0);
			// A result without STATUS_ID counts as success.
			long statusId = result.optLong("STATUS_ID", StatusId.RecoveredObjects.value);
			// Any other status id is Failed. Fewer recovered objects than requested is partial,
			// e.g. COUNT 3 of 5 entries gives PartiallyCompleted.
			OperationStatus status = statusId != StatusId.RecoveredObjects.value ? OperationStatus.Failed
					: count < restoreData.length() ? OperationStatus.PartiallyCompleted : OperationStatus.Completed;
			operationInfo.finish(count, statusId, status);
		} catch (Throwable e) {
			LogWriter.recovery.severe("RecoveryInitiator.recover " + LogWriter.getStackTrace(e));
			operationInfo.finish(0, operationInfo.statusId, OperationStatus.Failed);
		}
		// Runs after both the success and the failure path, so the stored row always gets the
		// final status.
		saveOperationInfo(false);
	}

	private void saveOperationInfo(boolean isStart) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("RMPOperationInfo", "OPERATION_ID"), operationInfo.operationId, 0);
			DataObject dataObject = CommonUtil.getPersistence().get("RMPOperationInfo", criteria);
			// A row is created only when no row has the operation id yet. Otherwise the first
			// matching row is updated.
			boolean isNew = dataObject.isEmpty();
			Row row = isNew ? new Row("RMPOperationInfo") : dataObject.getFirstRow("RMPOperationInfo");
			if (isStart) {
				row.set("DOMAIN_ID", domainId);
				row.set("OPERATION_ID", operationInfo.operationId);
				row.set("OPERATION_TYPE", operationInfo.operationType.ordinal());
				row.set("START_TIME", operationInfo.startTimeToTimestamp());
				row.set("INITIATOR", operationInfo.initiator);
			}
			row.set("COUNTS", operationInfo.count);
			row.set("TIME_TAKEN", operationInfo.timeTaken);
			row.set("STATUS", operationInfo.status.ordinal());
			row.set("STATUS_ID", operationInfo.statusId);
			row.set("DATA", operationInfo.data.toString());
			if (isNew) {
				dataObject.addRow(row);
				CommonUtil.getPersistence().add(dataObject);
			} else {
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			LogWriter.recovery.severe("RecoveryInitiator.saveOperationInfo " + LogWriter.getStackTrace(e));
		}
	}
}
