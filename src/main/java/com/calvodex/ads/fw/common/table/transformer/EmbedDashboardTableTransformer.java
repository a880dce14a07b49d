/*
 * Cell transformers for embedded dashboard tables. Each reads the row column named by
 * defaultArgs[0]. Created and expiry times are epoch seconds, rendered in the system default zone
 * using the current user's date-time pattern and the default bundle's locale.
 */
package com.calvodex.ads.fw.common.table.transformer;

import com.adventnet.ds.query.Column;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.layout.EmbedDashboardUtils;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class EmbedDashboardTableTransformer {

	public Long getTimeRangeValue(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) {
		Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
		Long timeValue = (Long) row.get(defaultArgs[0]);
		return timeValue;
	}

	/**
	 * The adapter fills the data object keyed by the row's ID. getString throws JSONException if
	 * it did not set ADDITIONAL_PARAMS.
	 */
	public String getAdditionalParams(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws BaseStatusCode {
		JSONObject data = new JSONObject();
		Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
		Long uniqueId = (Long) row.get(defaultArgs[0]);
		data.put("ID", uniqueId);
		EmbedDashboardUtils.getEmbedDashboardAdapter().fillResponse(data);
		return data.getString("ADDITIONAL_PARAMS");
	}

	public String getCreatedTime(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws Exception {
		Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
		ADSResourceBundle rb = I18N.getInstance().getBundle();		
		Long createdTime = (Long) row.get(defaultArgs[0]);
		String createdDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(createdTime), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(getDateTimeFormat(), rb.getLocale()));
		return createdDateTime;
	}

	public String getExpiryTime(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws Exception {

		Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
		ADSResourceBundle rb = I18N.getInstance().getBundle();
		String ExpiryDateTime;
		String never = rb.getString("ads.home.layout.embed_dashboard.status.never");
		String expired = rb.getString("ads.home.layout.embed_dashboard.status.expired");
		Long expiryTime = (Long) row.get(defaultArgs[0]);
		// Converts the current time to seconds so it matches the stored epoch-second expiry.
		Long currenttime = System.currentTimeMillis() / 1000;
		// An expiry time of 0 means the link never expires
		if (expiryTime == 0) {
			ExpiryDateTime = never;
		} else if (expiryTime < currenttime) {
			// Already expired links get an HTML span with a danger class, so the output is markup
			// rather than plain text.
			ExpiryDateTime = "<span class='text-danger' data-original-title='status'>" + expired + "</span>";
		} else {
			ExpiryDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(expiryTime), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern(getDateTimeFormat(), rb.getLocale()));
		}

		return ExpiryDateTime;
	}

	public String resolveI18NValue(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws Exception {
		Locale locale = (Locale) additionalArgs.get("conversionLocale");
		ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(locale);
		return resourceBundle.getString(obj.toString());
	}
	
	/**
	 * The stored Long goes through its string form into an int, so values outside the int range
	 * throw NumberFormatException.
	 */
	public String getKey(Object obj, Map<Column, Object> row, Map<Object, Object> additionalArgs) throws Exception {
		Column[] defaultArgs = (Column[]) additionalArgs.get("defaultargs");
		Integer value = Integer.parseInt(String.valueOf((Long) row.get(defaultArgs[0])));
		return EmbedDashboardUtils.getTimeRangeValue(null, value);
	}
	
	public String getDateTimeFormat() {
			long userId = UserHandler.getUserId();
			// Falls back to "yyyy-MM-dd HH:mm:ss" when the user's personalization has no
			// TIME_FORMAT.
			String userDateFormat = PersonalizeUtil.getDateTimeFormat(userId).optString("TIME_FORMAT","yyyy-MM-dd HH:mm:ss");
			return userDateFormat;
	}
}
