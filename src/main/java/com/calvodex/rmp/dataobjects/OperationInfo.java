package com.calvodex.rmp.dataobjects;

import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;

import java.sql.Timestamp;
import java.util.Date;

import org.json.JSONObject;

/**
 * One backup or recovery operation of a domain as kept in RMPOperationInfo: who started it, when,
 * its status and status id, how many objects it handled and how long it took.
 */
public class OperationInfo {

	/**
	 * The last id handed out. It is shared by all instances and changed only in the synchronized
	 * newOperationId.
	 */
	private static long lastOperationId = 0L;

	public long domainId;
	public long operationId;
	public OperationType operationType;
	public String initiator;
	public OperationStatus status;
	public long statusId;
	public int count;
	public Date startTime;
	public Long timeTaken;
	public JSONObject data;
	public String clientIp;
	public String loggedInUserDomainName;
	public String sessionLoginName;
	public Long loginId;

	protected OperationInfo() {
	}

	/** operationId -1 gives the operation a new id. */
	public OperationInfo(long domainId, OperationType operationType, String initiator, long statusId, long operationId) {
		init(domainId, operationType, initiator, statusId, operationId);
	}

	protected void init(long domainId, OperationType operationType, String initiator, long statusId, long operationId) {
		this.domainId = domainId;
		this.operationType = operationType;
		this.initiator = initiator;
		this.statusId = statusId;
		this.status = OperationStatus.Initiated;
		this.count = 0;
		this.startTime = new Date();
		this.timeTaken = 0L;
		this.data = new JSONObject();
		// Any other value, 0 included, is kept as given.
		this.operationId = operationId == -1L ? newOperationId() : operationId;
	}

	/**
	 * Ids grow with time and never repeat within a run, so later operations sort after earlier ones
	 * by OPERATION_ID.
	 */
	private static synchronized long newOperationId() {
		// Takes the clock unless the last id has already reached it. Two operations in the same
		// millisecond, or a clock set back, still get rising ids: last 1000 and clock 1000 give
		// 1001.
		lastOperationId = Math.max(lastOperationId + 1, System.currentTimeMillis());
		return lastOperationId;
	}

	/** Records the end of the operation: its count, final status id and status, and the time it took. */
	public void finish(int count, long statusId, OperationStatus status) {
		this.count = count;
		this.statusId = statusId;
		this.status = status;
		// Counts from the startTime set in init. Calling finish again overwrites the earlier
		// count, status and time.
		this.timeTaken = System.currentTimeMillis() - startTime.getTime();
	}

	public Timestamp startTimeToTimestamp() {
		return new Timestamp(startTime.getTime());
	}
}
