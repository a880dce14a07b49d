package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants;

/**
 * The tenant's activated directory roles, listed in full on every run.
 */
public class DirectoryRoleBackupWorker extends IObjectBackupWorker {

	public DirectoryRoleBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.AzureObjectType.DIRECTORY_ROLE, azureOperationType);
	}

	@Override
	public void doWork() throws Exception {
		// Listed in full. Directory role members are read separately by RelationsBackupWorker, one
		// role at a time.
		backupObjects("directoryRoles");
	}
}
