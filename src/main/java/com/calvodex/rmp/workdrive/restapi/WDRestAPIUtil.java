package com.calvodex.rmp.workdrive.restapi;

import com.calvodex.rmp.workdrive.util.WDDataCenter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single WorkDrive API reads used by the backup.
 */
public class WDRestAPIUtil
{
	/**
	 * The resource (file or folder) with the id as the API describes it: "data" with its "id" and
	 * "attributes", or the API's error answer.
	 */
	public static JSONObject getResourceData(String resourceId, long accountId, WDDataCenter dataCenter) throws Exception
	{
		// The base URL ends with "/" (see WDDataCenter), so the path is appended without a leading
		// slash.
		String url = dataCenter.getBaseUrl() + "api/v1/files/" + resourceId;
		return WDRestAPIHandler.processRequest(accountId, dataCenter, url, "GET", null, null, null);
	}

	/**
	 * Version number of the file: that of the first entry its versions list gives, 1 when the list
	 * gives none.
	 */
	public static double getVersionNumber(String resourceId, long accountId, WDDataCenter dataCenter) throws Exception
	{
		// 1 stays the answer when the reply has no "data" or an empty list.
		double versionNumber = 1;
		String versionUrl = dataCenter.getBaseUrl() + "api/v1/files/" + resourceId + "/versions";
		JSONObject versionResponse = WDRestAPIHandler.processRequest(accountId, dataCenter, versionUrl, "GET", null, null, null, null);
		if (versionResponse.has("data"))
		{
			JSONArray versionData = versionResponse.getJSONArray("data");
			if (!versionData.isEmpty())
			{
				// A first entry lacking attributes or version_number throws a JSONException
				// instead of falling back to 1.
				versionNumber = versionData.getJSONObject(0).getJSONObject("attributes").getDouble("version_number");
			}
		}
		return versionNumber;
	}
}
