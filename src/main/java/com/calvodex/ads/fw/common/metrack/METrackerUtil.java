/*
 * Forwards module details to the METrackerAdapter that ObjectFactory returns under
 * METRACKER_ADAPTER. If no adapter is registered, the call does nothing. Exceptions from the
 * lookup or the update are logged at SEVERE and not rethrown.
 */
package com.calvodex.ads.fw.common.metrack;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class METrackerUtil {

	private static final Logger LOGGER = Logger.getLogger(METrackerUtil.class.getName());

	public static void updateDetailsInMETracker(METrackerAdapter.Modules module, JSONObject details) {
		METrackerAdapter meTrackerAdapter = null;
		try {
			meTrackerAdapter = (METrackerAdapter) ObjectFactory.getInstance().getImpl("METRACKER_ADAPTER");
			if(meTrackerAdapter != null) {
				meTrackerAdapter.updateDetailsInMETracker(module, details);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting METRACKER ADAPTER", e);
		}
	}
}
