package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants;

/**
 * The tenant's token lifetime policies, listed in full on every run.
 */
public class TokenLifetimePolicyBackupWorker extends IObjectBackupWorker {

	public TokenLifetimePolicyBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.AzureObjectType.TOKEN_LIFETIME_POLICY, azureOperationType);
	}

	@Override
	public void doWork() throws Exception {
		// The path is relative, in the same form as "users" in UserBackupWorker.
		backupObjects("policies/tokenLifetimePolicies");
	}
}
