package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants;

/**
 * The tenant's groups, read as a Graph delta (groups/delta); their members are backed up by RelationsBackupWorker.
 */
public class GroupBackupWorker extends IObjectBackupWorker {

	public GroupBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.BackupEntity.GROUP, azureOperationType);
	}

	@Override
	public void doWork() throws Exception {
		backupObjects("groups");
	}
}
