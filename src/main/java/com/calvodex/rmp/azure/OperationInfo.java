package com.calvodex.rmp.azure;

import java.util.Date;

/**
 * What a notification tells of an Azure AD operation: tenant, kind, id, initiator, and once it
 * has ended its status, start, duration (seconds), objects handled and failure message.
 */
public class OperationInfo {

	/**
	 * Fixed at construction; status, start, duration, count and message stay null or 0 until the
	 * operation ends and they are set.
	 */
	private final long tenantId;
	private final AzureConstants.AzureOperationType operationType;
	private final long operationId;
	private final String initiator;
	private AzureConstants.AzureOperationStatus operationStatus;
	private Date operationStartTime;
	/**
	 * In seconds.
	 */
	private long operationDuration;
	private long totalObjectsCount;
	private String errorMessage;

	public OperationInfo(long tenantId, AzureConstants.AzureOperationType operationType, long operationId, String initiator) {
		this.tenantId = tenantId;
		this.operationType = operationType;
		this.operationId = operationId;
		this.initiator = initiator;
	}

	public long getTenantId() {
		return tenantId;
	}

	public AzureConstants.AzureOperationType getOperationType() {
		return operationType;
	}

	public long getOperationId() {
		return operationId;
	}

	public String getInitiator() {
		return initiator;
	}

	public AzureConstants.AzureOperationStatus getOperationStatus() {
		return operationStatus;
	}

	public void setOperationStatus(AzureConstants.AzureOperationStatus operationStatus) {
		this.operationStatus = operationStatus;
	}

	public Date getOperationStartTime() {
		return operationStartTime;
	}

	public void setOperationStartTime(Date operationStartTime) {
		this.operationStartTime = operationStartTime;
	}

	public long getOperationDuration() {
		return operationDuration;
	}

	public void setOperationDuration(long operationDuration) {
		this.operationDuration = operationDuration;
	}

	public long getTotalObjectsCount() {
		return totalObjectsCount;
	}

	/**
	 * Sets the number of objects the operation handled.
	 */
	public void setTotalObjectsCountFromOperation(long totalObjectsCount) {
		this.totalObjectsCount = totalObjectsCount;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
