package com.calvodex.rmp.es.cluster;

import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESClusterUtil;
import com.calvodex.rmp.common.LogWriter;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Changes of the product's Elasticsearch cluster settings (ADSESClusterSettings).
 */
public class ESClusterActions {

	/**
	 * Saves each given notification setting (e.g. alertForNodeStatus, alertForNodeStorage,
	 * storageValueForAlert) as SETTING_NAME to VALUE; "Success" when all were saved, else "Failed".
	 */
	public static String updateNotificationSettings(JSONObject params) {
		String status = "Success";
		for (Iterator<String> keys = params.keys(); keys.hasNext();) {
			String settingName = keys.next();
			// Values are stored as text, so numbers and booleans arrive as their string forms.
			JSONObject result = ESClusterUtil.updateSettingInDB(settingName, String.valueOf(params.get(settingName)));
			// A failed setting does not stop the loop. The remaining settings are still saved, and
			// the result only reports that at least one failed.
			if (!"Success".equals(result.optString("STATUS"))) {
				LogWriter.elasticsearch.severe("Unable to update the cluster setting " + settingName + " : " + result.optString("MESSAGE"));
				status = "Failed";
			}
		}
		return status;
	}
}
