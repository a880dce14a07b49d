package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.tenants.TenantConstants;

/**
 * The tenant's administrative units, listed in full on every run. Outside the worldwide cloud a
 * failure ends this pass without failing the backup, as for service principals.
 */
public class AdministrativeUnitBackupWorker extends IObjectBackupWorker {

	private TenantConstants.AzureRegion azureRegion;

	public AdministrativeUnitBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType, TenantConstants.AzureRegion azureRegion) {
		super(backupWorker, AzureConstants.AzureObjectType.ADMINISTRATIVE_UNIT, azureOperationType);
		this.azureRegion = azureRegion;
	}

	@Override
	public void doWork() throws Exception {
		try {
			backupObjects("directory/administrativeUnits");
		} catch (Exception e) {
			// Only the worldwide cloud fails the backup; other regions log and go on to the next
			// object type.
			if (azureRegion == TenantConstants.AzureRegion.WORLDWIDE) {
				throw e;
			}
			LogWriter.azure.info("AdministrativeUnitBackupWorker: administrative units skipped in region " + azureRegion);
		}
	}
}
