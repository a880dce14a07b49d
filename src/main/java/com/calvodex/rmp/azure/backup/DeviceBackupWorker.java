package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants;

/**
 * The tenant's devices, read as a Graph delta (devices/delta).
 */
public class DeviceBackupWorker extends IObjectBackupWorker {

	public DeviceBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.BackupEntity.DEVICE, azureOperationType);
	}

	@Override
	public void doWork() throws Exception {
		// backupObjects appends /delta itself, so only the collection path is passed here.
		backupObjects("devices");
	}
}
