/*
 * Contract for a scheduling back end: implementations create one-time, periodic and calendar
 * schedules from a JSON description plus a map of extra string parameters, then update, delete,
 * enable or disable them by schedule id.
 */
package com.calvodex.ads.fw.common.scheduler;

import com.adventnet.persistence.Row;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SchedulerAdapter
{
    JSONObject addPeriodicRepetitiveSchedule(JSONObject jsonObject, HashMap<String, String> additionalParams) throws Exception;

    JSONObject addCalenderRepetitiveSchedule(JSONObject jsonObject, HashMap<String, String> additionalParams) throws Exception;

    JSONObject addOneTimeSchedule(JSONObject jsonObject, HashMap<String, String> additionalParams) throws Exception;

    /**
     * Same as the two-argument form, with an extra flag that marks the one-time schedule as
     * unique.
     */
    JSONObject addOneTimeSchedule(JSONObject jsonObject, HashMap<String, String> additionalParams, boolean isUniqueSchedule) throws Exception;

    JSONObject forceAddOneTimeSchedule(JSONObject jsonObject, HashMap<String, String> additionalParams) throws Exception;

    void updatePeriodicRepetitiveSchedule(Long aLong, JSONObject jsonObject) throws Exception;

    /**
     * Array overload that applies one JSON update to several schedule ids in a single call.
     */
    void updatePeriodicRepetitiveSchedule(Long[] scheduleIds, JSONObject jsonObject) throws Exception;

    void updateCalenderRepetitiveSchedule(Long aLong, JSONObject jsonObject) throws Exception;

    void deleteSchedule(JSONArray scheduleIds) throws Exception;

    void enableOrDisableSchedule(JSONArray scheduleIds, Boolean isEnabled) throws Exception;

    void preProcessJob(Row jobDetails, HashMap<String, String> additionalParams) throws Exception;
}
