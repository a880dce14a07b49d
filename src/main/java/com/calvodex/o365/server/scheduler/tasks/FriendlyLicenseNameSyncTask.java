/*
 * Scheduled task that fetches every PRODUCT_AND_SERVICE_PLANS record through CreatorV2API and
 * compares each SKU's friendly name with the default SKU display file. Only SKUs missing from the
 * defaults or named differently are written to the synced file, after which the display values are
 * reloaded. Any failure is logged and the task still ends normally.
 */
package com.calvodex.o365.server.scheduler.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.fw.api.CreatorV2API;
import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.db.DataHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendlyLicenseNameSyncTask implements Task
{
	private static Logger logger = Logger.getLogger("O365Logger");

	public void executeTask(TaskContext taskContext) throws TaskExecutionException
	{
		CommonConstants.logger.info("FriendlyLicenseNameSyncTask Task Starts......");
		try
		{

			CreatorV2API creatorV2API = new CreatorV2API("PRODUCT_AND_SERVICE_PLANS");
			JSONArray licenseDetails = creatorV2API.getAllRecords("PRODUCT_AND_SERVICE_PLANS");

			parseAndUpdateData(licenseDetails);

		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception occurred in FriendlyLicenseNameSyncTask Task error message " + e.getMessage(), e);
		}
		logger.log(Level.INFO, "FriendlyLicenseNameSyncTask Task Ends......");
	}

	/**
	 * SKU ids are trimmed and upper-cased and names trimmed before comparing, ignoring case. For
	 * example, a default of "E3" mapped to "Office E3" drops a record " e3 " named "office e3" but
	 * keeps one named "Office 365 E3".
	 */
	private static void parseAndUpdateData(JSONArray data) throws Exception
	{
		JSONObject syncedFriendlyLicenseName = new JSONObject();
		String filePath = CustomOptionsHandler.CustomOptionFiles.LICENSE_SKU_DISPLAY_VALUES.getDefaultFilePath();
		JSONObject licenseSKUDetails = JSONUtil.loadJSONObjectFromFile(filePath);

		for(int i = 0; i < data.length(); i++)
		{
			JSONObject obj = data.getJSONObject(i);
			String displayName = ((String) obj.get("FRIENDLY_NAME")).trim();
			String skuId = ((String) obj.get("SKU_ID")).trim().toUpperCase();

			if(!licenseSKUDetails.has(skuId) || !(displayName.equalsIgnoreCase(licenseSKUDetails.getString(skuId))))
			{
				syncedFriendlyLicenseName.put(skuId, displayName);
			}
		}

		// The synced file is overwritten with just this run's differences, so it never keeps
		// entries from earlier runs; DataHandler then reloads the display values.
		JSONUtil.writeJSONObjectToFile(syncedFriendlyLicenseName, CustomOptionsHandler.CustomOptionFiles.LICENSE_SKU_DISPLAY_VALUES.getSyncedFilePath());
		DataHandler.loadLicenseSKUsToDisplayValues();
	}

	public void stopTask() throws TaskExecutionException
	{
	}
}
