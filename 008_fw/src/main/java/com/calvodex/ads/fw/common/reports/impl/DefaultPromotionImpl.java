/*
 * Chooses the promotion adapter for a promotion ID and supplies the default way of reading
 * promotion details. getInstance reads the promotion record and, when it names a PROMOTION_ADAPTER
 * class, loads and instantiates that class through the listed handler set. If no class is named,
 * or loading fails, the default instance is returned.
 */
package com.calvodex.ads.fw.common.reports.impl;

import com.calvodex.ads.fw.common.reports.adapter.DefaultPromotionAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsFactory;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DefaultPromotionImpl implements DefaultPromotionAdapter {

	private static final Logger LOGGER = Logger.getLogger(DefaultPromotionImpl.class.getName());
	
	public static synchronized DefaultPromotionAdapter getInstance(Long promotionID) throws  Exception {
		DefaultPromotionAdapter childInstance = new DefaultPromotionImpl();
		// Any exception from fetching the details leaves getInstance; only the three reflection
		// exceptions below fall back to the default.
		JSONObject promotionDetails = ReportsUtil.getPromotionDetails(promotionID);
		String className = promotionDetails.optString("PROMOTION_ADAPTER", null);
		if(className != null) {
			try {
				childInstance = (DefaultPromotionAdapter)(new WhitelistedReflectionHandler().forName(className, ReportsFactory.getInstance().getReportsPromotionHandlersSafeList()).newInstance());
			}catch(InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				LOGGER.log(Level.INFO, "Exception while getting instance for promotion", e);
			}
		}
		return childInstance;
	}
	
	@Override
	public JSONObject getPromotionDetails(JSONObject promotion) throws Exception {
		// optLong yields 0 when PROMOTION_ID is absent, so the lookup then runs for ID 0. Each
		// promotion returned here is marked visible.
		JSONObject promotionDetails = ReportsUtil.getPromotionDetails(promotion.optLong("PROMOTION_ID"));
		promotionDetails.put("IS_VISIBLE", true);
		return promotionDetails;
	}
}
