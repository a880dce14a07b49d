package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants;

/**
 * The tenant's home realm discovery policies, listed in full on every run.
 */
public class HomeRealmDiscoveryPolicyBackupWorker extends IObjectBackupWorker {

	public HomeRealmDiscoveryPolicyBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.AzureObjectType.HOME_REALM_DISCOVERY_POLICY, azureOperationType);
	}

	@Override
	public void doWork() throws Exception {
		backupObjects("policies/homeRealmDiscoveryPolicies");
	}
}
