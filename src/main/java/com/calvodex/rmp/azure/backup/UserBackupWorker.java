package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants;

/**
 * The tenant's users, read as a Graph delta (users/delta).
 */
public class UserBackupWorker extends IObjectBackupWorker {

	public UserBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.BackupEntity.USER, azureOperationType);
	}

	@Override
	public void doWork() throws Exception {
		// The path is relative, in the same form as the policy workers.
		backupObjects("users");
	}
}
