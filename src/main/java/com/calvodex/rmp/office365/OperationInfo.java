package com.calvodex.rmp.office365;

import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.constants.OperationType;

import java.util.Date;

import org.json.JSONObject;

/**
 * What a Microsoft 365 mailbox operation did, as its notification mail tells it.
 */
public class OperationInfo {

	private final Long accountId;
	private final OperationType operationType;
	private final Date startTime;
	/**
	 * Not final: the exchange type may change after construction through setExchangeType.
	 */
	private Integer exchangeType;
	private final String initiator;
	private final Long operationIdentifier;
	private final String scheduleName;
	private String tenantName;
	private OperationStatus operationStatus;
	private String failureMessage;
	private String additionalInfo;
	/**
	 * Counts start at 0, not null, so the getters read 0 until set; the setters still accept null.
	 */
	private Long totalCount = 0L;
	private Long backupSize = 0L;
	/**
	 * Primitives, read as 0 until set.
	 */
	private long timeTaken;
	private int mailboxCount;
	private JSONObject completedInfo;

	/**
	 * Only the identity of the operation is set here; tenant name, status, messages and completed
	 * info stay null until set.
	 */
	public OperationInfo(Long accountId, OperationType operationType, Date startTime, Integer exchangeType, String initiator, Long operationIdentifier, String scheduleName) {
		this.accountId = accountId;
		this.operationType = operationType;
		// The Date is kept as given, not copied, so later changes by the caller show here.
		this.startTime = startTime;
		this.exchangeType = exchangeType;
		this.initiator = initiator;
		this.operationIdentifier = operationIdentifier;
		this.scheduleName = scheduleName;
	}

	public Long getAccountId() { return accountId; }
	public OperationType getOperationType() { return operationType; }
	public Date getStartTime() { return startTime; }
	public Integer getExchangeType() { return exchangeType; }
	public String getInitiator() { return initiator; }
	public Long getOperationIdentifier() { return operationIdentifier; }
	public String getScheduleName() { return scheduleName; }
	public String getTenantName() { return tenantName; }
	public OperationStatus getOperationStatus() { return operationStatus; }
	public String getFailureMessage() { return failureMessage; }
	public String getAdditionalInfo() { return additionalInfo; }
	public Long getTotalCount() { return totalCount; }
	public Long getBackupSize() { return backupSize; }
	public long getTimeTaken() { return timeTaken; }
	public int getMailboxCount() { return mailboxCount; }
	public JSONObject getCompletedInfo() { return completedInfo; }

	public void setExchangeType(Integer exchangeType) { this.exchangeType = exchangeType; }
	public void setTenantName(String tenantName) { this.tenantName = tenantName; }
	public void setOperationStatus(OperationStatus operationStatus) { this.operationStatus = operationStatus; }
	public void setFailureMessage(String failureMessage) { this.failureMessage = failureMessage; }
	public void setAdditionalInfo(String additionalInfo) { this.additionalInfo = additionalInfo; }
	public void setTotalCount(Long totalCount) { this.totalCount = totalCount; }
	public void setBackupSize(Long backupSize) { this.backupSize = backupSize; }
	public void setTimeTaken(long timeTaken) { this.timeTaken = timeTaken; }
	public void setMailboxCount(int mailboxCount) { this.mailboxCount = mailboxCount; }
	public void setCompletedInfo(JSONObject completedInfo) { this.completedInfo = completedInfo; }
}
