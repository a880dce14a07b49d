package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants;

/**
 * The tenant's claims mapping policies, listed in full on every run.
 */
public class ClaimsMappingPolicyBackupWorker extends IObjectBackupWorker {

	public ClaimsMappingPolicyBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.AzureObjectType.CLAIMS_MAPPING_POLICY, azureOperationType);
	}

	@Override
	public void doWork() throws Exception {
		// No backup entity is passed, so backupObjects lists this path in full instead of reading
		// a delta.
		backupObjects("policies/claimsMappingPolicies");
	}
}
