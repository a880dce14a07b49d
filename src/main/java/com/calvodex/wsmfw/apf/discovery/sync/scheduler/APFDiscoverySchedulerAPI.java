/*
 * Servlet-facing entry point for the object sync schedule settings, reached through one lazily
 * created shared instance. saveScheduleSettings reads the request parameters, fills in a default
 * run time when none is given, and passes everything to APFDiscoverySchedulerHandler as a
 * non-full-sync schedule before answering with a status code. getScheduleDetails returns the
 * handler's stored schedule for an app config as JSON.
 */
package com.calvodex.wsmfw.apf.discovery.sync.scheduler;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFDiscoverySchedulerAPI {
	private static final Logger LOGGER = Logger.getLogger(APFDiscoverySchedulerAPI.class.getName());

	/**
	 * Declared volatile so that the double-checked lazy creation in getInstance hands other
	 * threads a fully constructed object.
	 */
	private static volatile APFDiscoverySchedulerAPI instance = null;

	private APFDiscoverySchedulerAPI() {
	}

	public static APFDiscoverySchedulerAPI getInstance() {
		if (instance == null) {
			synchronized (APFDiscoverySchedulerAPI.class) {
				if (instance == null) {
					instance = new APFDiscoverySchedulerAPI();
				}
			}
		}
		return instance;
	}


	/**
	 * A missing or non-numeric appConfigId makes Long.valueOf throw; that is logged and answered
	 * with the still-empty result object. Without scheduleTimeConfig the default is 23:00, with
	 * day of week, day of month, week of month and month of year all set to 1. STATUS_CODE is "0"
	 * whenever the handler returns a job scheduler id, enabled or not, and "1" when it returns
	 * null.
	 */
	public void saveScheduleSettings(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resultObj = new JSONObject();
		try {
			Long appConfigId = Long.valueOf(request.getParameter("appConfigId"));
			JSONArray selectedObjects = new JSONArray(request.getParameter("selectedObjects"));
			String scheduleFrequency = request.getParameter("scheduleFrequency");
			boolean isScheduleEnabled = Boolean.parseBoolean(request.getParameter("isScheduleEnabled"));
			JSONObject scheduleTimeConfig = new JSONObject();
			if(request.getParameter("scheduleTimeConfig") != null) {
				scheduleTimeConfig = new JSONObject(request.getParameter("scheduleTimeConfig"));
			} else {
				scheduleTimeConfig.put("hours", 23).put("minutes", 0).put("dayOfWeek", 1).put("dayOfMonth", 1).put("weekOfMonth", 1).put("monthOfYear", 1);
			}

			Long jobSchedulerId = APFDiscoverySchedulerHandler.saveDataSyncScheduler(appConfigId, selectedObjects, isScheduleEnabled, scheduleFrequency, scheduleTimeConfig, false);

			if (jobSchedulerId != null) {
				if (isScheduleEnabled) {
					resultObj.put("sStatus", "itsf.cs.settings.m365.object_sync.scheduler.enabled_msg");
					resultObj.put("STATUS_CODE", "0");
				} else {
					resultObj.put("sStatus", "itsf.cs.settings.m365.object_sync.scheduler.disabled_msg");
					resultObj.put("STATUS_CODE", "0");
				}
			} else {
					resultObj.put("eStatus", "Sync Schedule Failed");
					resultObj.put("STATUS_CODE", "1");
			}

			CommonUtil.setResponseJSON(response, resultObj.toString());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while syncNow :: " + e);
		}
		CommonUtil.setResponseJSON(response, resultObj.toString());
	}

	/**
	 * Any exception, such as a missing appConfigId, leaves an empty JSON object as the response.
	 */
	public void getScheduleDetails(HttpServletRequest request, HttpServletResponse response) {
		JSONObject resultObj = new JSONObject();
		try {
			Long appConfigId = Long.valueOf(request.getParameter("appConfigId"));
			resultObj = APFDiscoverySchedulerHandler.getScheduleDetails(appConfigId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while syncNow :: " + e);
		}
		CommonUtil.setResponseJSON(response, resultObj.toString());
	}
}
