/*
 * Declares what a log-data source must provide for playbooks: a log's basic data as JSON, and a
 * per-user authorisation check.
 */
package com.calvodex.ads.fw.incident.imworkflow.playBookRecommendation.adapter.logData;

import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public interface LogDataAdapterForPlayBook
{
	JSONObject getLogBasicData(TimeZone userTimezone, Locale locale, String logUniqueId) throws BaseStatusCode;

	Boolean isUserAuthorisedToLog(String userName) throws Exception;
}
