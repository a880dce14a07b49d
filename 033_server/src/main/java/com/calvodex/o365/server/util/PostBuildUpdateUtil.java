package com.calvodex.o365.server.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handlers of the changes that a build update brings to data kept from earlier builds.
 */
public class PostBuildUpdateUtil {

	/**
	 * Audit and alert rows name their caller by CALLER (user principal name) and, from the time
	 * the sequence ids were brought in, also by CALLER_SEQ_ID (USER_SEQ_ID of O365Users). That
	 * time is kept in the product parameter SEQ_ID_CRITERIA_START_TIME (milliseconds).
	 */
	public static class ManageCriteriaChangeHandler {

		public static final String SEQ_ID_START_TIME_PARAM = "SEQ_ID_CRITERIA_START_TIME";

		/** Same default window start as the report's time period: midnight UTC 30 days back. */
		private static final long DAY = 24L * 60L * 60L * 1000L;

		/**
		 * True when every row the report's time period (DB_TIME_PERIOD component) can reach has
		 * CALLER_SEQ_ID, so callers can be compared by sequence id; false otherwise, and when no
		 * time period or no start time of the sequence ids is known.
		 */
		public static Boolean useSequenceIdCriteria(JSONArray uiComponents) {
			String startParam = com.calvodex.ads.fw.common.util.CommonUtil.getProductParamValue(SEQ_ID_START_TIME_PARAM, null);
			if (uiComponents == null || startParam == null || startParam.trim().isEmpty()) {
				return false;
			}
			long seqIdStartTime;
			try {
				seqIdStartTime = Long.parseLong(startParam.trim());
			} catch (NumberFormatException e) {
				return false;
			}
			for (int i = 0; i < uiComponents.length(); i++) {
				JSONObject uiComponent = uiComponents.optJSONObject(i);
				if (uiComponent != null && "DB_TIME_PERIOD".equalsIgnoreCase(uiComponent.optString("COMPONENT_NAME", null))) {
					long startTime = uiComponent.optLong("START_TIME", System.currentTimeMillis() / DAY * DAY - 30L * DAY);
					return startTime >= seqIdStartTime;
				}
			}
			return false;
		}
	}
}
