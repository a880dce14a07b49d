package com.calvodex.rmp.azure.backup;

import com.calvodex.rmp.azure.AzureConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tenant's subscribed licenses (SKUs), listed in full on every run. A license is kept under its
 * skuId, the key by which users and groups name it in assignedLicenses, and its part number as its
 * name.
 */
public class SubscribedSKUBackupWorker extends IObjectBackupWorker {

	public SubscribedSKUBackupWorker(BackupWorker backupWorker, AzureConstants.AzureOperationType azureOperationType) {
		super(backupWorker, AzureConstants.AzureObjectType.SUBSCRIBED_SKU, azureOperationType);
	}

	@Override
	public void doWork() throws Exception {
		backupPages(getGraphURL("subscribedSkus"));
	}

	@Override
	protected void processPage(JSONArray objects) throws Exception {
		for (int index = 0; index < objects.length(); index++) {
			JSONObject sku = objects.getJSONObject(index);
			// The stored copy takes skuId as its id in place of the one Graph gives, so
			// assignedLicenses entries of users and groups resolve to it. A SKU without skuId
			// throws and fails the page.
			sku.put("id", sku.getString("skuId"));
			// A SKU without skuPartNumber is named by its skuId.
			sku.put("displayName", sku.optString("skuPartNumber", sku.getString("skuId")));
		}
		// Both fields must be rewritten before the page is stored, or the saved copy keeps Graph's
		// id and no name.
		super.processPage(objects);
	}
}
