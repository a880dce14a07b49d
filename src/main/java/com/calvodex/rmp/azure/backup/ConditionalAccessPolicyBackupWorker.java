package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants;

/**
 * The tenant's conditional access policies, listed in full on every run.
 */
public class ConditionalAccessPolicyBackupWorker extends IObjectBackupWorker {

	public ConditionalAccessPolicyBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.AzureObjectType.CONDITIONAL_ACCESS_POLICY, azureOperationType);
	}

	@Override
	public void doWork() throws Exception {
		// The path is nested under identity and is listed in full, since this type has no backup
		// entity.
		backupObjects("identity/conditionalAccess/policies");
	}
}
