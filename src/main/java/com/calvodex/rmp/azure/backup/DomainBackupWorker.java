package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tenant's domains, kept as objects of type OTHER and listed in full on every run. A domain's
 * id is its name, which is also kept as its display name.
 */
public class DomainBackupWorker extends IObjectBackupWorker {

	public DomainBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.AzureObjectType.OTHER, azureOperationType);
	}

	@Override
	public void doWork() throws Exception {
		backupObjects("domains");
	}

	@Override
	protected void processPage(JSONArray objects) throws Exception {
		for (int index = 0; index < objects.length(); index++) {
			JSONObject domain = objects.getJSONObject(index);
			// The id, which is the domain's name, is copied to displayName before the page goes to
			// the common backup. getString throws if an object has no id.
			domain.put("displayName", domain.getString("id"));
		}
		super.processPage(objects);
	}
}
