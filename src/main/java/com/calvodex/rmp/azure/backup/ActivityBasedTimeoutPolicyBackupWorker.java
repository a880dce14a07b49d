package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants;

/**
 * The tenant's activity based timeout policies, listed in full on every run.
 */
public class ActivityBasedTimeoutPolicyBackupWorker extends IObjectBackupWorker {

	public ActivityBasedTimeoutPolicyBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.AzureObjectType.ACTIVITY_BASED_TIMEOUT_POLICY, azureOperationType);
	}

	@Override
	public void doWork() throws Exception {
		// Path under the client's service root; with no delta query, each run lists every policy.
		backupObjects("policies/activityBasedTimeoutPolicies");
	}
}
