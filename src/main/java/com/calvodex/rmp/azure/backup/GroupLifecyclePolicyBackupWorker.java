package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants;

/**
 * The tenant's group lifecycle (expiration) policies, listed in full on every run.
 */
public class GroupLifecyclePolicyBackupWorker extends IObjectBackupWorker {

	public GroupLifecyclePolicyBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.AzureObjectType.GROUP_LIFECYCLE_POLICY, azureOperationType);
	}

	@Override
	public void doWork() throws Exception {
		backupObjects("groupLifecyclePolicies");
	}
}
