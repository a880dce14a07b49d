/*
 * Shared status board for schedule threads. Each thread records its finished id as completed or
 * failed and registers the parent it waits on, and other threads poll these arrays.
 */
package com.calvodex.ads.fw.common.compliance.analyzer.scheduler;

import java.util.logging.Logger;

import org.json.JSONArray;

public class ComplianceAnalyzerScheduleExecutor {

    private static final Logger LOGGER = Logger.getLogger(ComplianceAnalyzerScheduleExecutor.class.getName());
    private static volatile ComplianceAnalyzerScheduleExecutor instance = null;

    public JSONArray failedScheduleIds = new JSONArray();
    public JSONArray completedScheduleIds = new JSONArray();
    public JSONArray parentIds = new JSONArray();

    public synchronized void updateScheduleId(Long scheduleId, boolean status) {
        // True goes to completed and false to failed. Ids are appended, so repeats are kept.
        JSONArray scheduleIds = status ? completedScheduleIds : failedScheduleIds;
        scheduleIds.put(scheduleId);
    }

    public synchronized void updateParentId(Long scheduleId) {
        if(scheduleId != null) parentIds.put(scheduleId);
    }
}
