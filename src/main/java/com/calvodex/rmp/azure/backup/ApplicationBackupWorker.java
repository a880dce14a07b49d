package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants;

/**
 * The tenant's app registrations, listed in full on every run.
 */
public class ApplicationBackupWorker extends IObjectBackupWorker {

	public ApplicationBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.AzureObjectType.APPLICATION, azureOperationType);
	}

	@Override
	public void doWork() throws Exception {
		// Path under the client's service root; each run lists every app registration.
		backupObjects("applications");
	}
}
