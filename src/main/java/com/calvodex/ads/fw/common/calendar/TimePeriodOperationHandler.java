package com.calvodex.ads.fw.common.calendar;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the calendar time periods (named date ranges) of the users. The implementation is
 * configured as CALENDAR_IMPL_CLASS in ObjectFactory; CalendarAPI calls it for the
 * save, delete and fetch requests.
 */
public interface TimePeriodOperationHandler {

	/**
	 * Saves the time period described by the request JSON for the user.
	 * @param timeZone time zone of the user, in which the period's dates are given
	 * @return status code, mapped by the caller through BaseStatusCode.getBaseStatusCode
	 */
	public int saveTimePeriod(JSONObject request, Long userId, TimeZone timeZone) throws Exception;

	/**
	 * Deletes the time periods named by the request JSON ("calendarIds", "calendarNames").
	 * @return status code, mapped by the caller through BaseStatusCode.getBaseStatusCode
	 */
	public int deleteTimePeriods(JSONObject request, Long userId) throws Exception;

	/**
	 * @return the time periods the user has created
	 */
	public JSONArray fetchTimeperiods(Long userId) throws Exception;
}
