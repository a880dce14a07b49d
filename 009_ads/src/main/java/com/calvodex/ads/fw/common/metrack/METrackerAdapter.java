package com.calvodex.ads.fw.common.metrack;

import org.json.JSONObject;

/**
 * Implementations are looked up by the key METRACKER_ADAPTER in ObjectFactory.
 */
public interface METrackerAdapter {

	/*Method to update details in METracker*/
	public void updateDetailsInMETracker(Modules module, JSONObject details);

	public static enum Modules {
		COMPLIANCE
	}
}
