/*
 * Defines the contract a schedule executor follows: init, then executeSchedule, which in the
 * executor shown here calls setReportDetails, checkPreRequisites and processPermittedReports in
 * turn. Report generation and export each report back through their own success and failure
 * callbacks, and completeReport, sendNotification and completeSchedule finish the run.
 */
package com.calvodex.o365.server.scheduler;

import com.adventnet.persistence.DataObject;
import com.calvodex.o365.server.jobs.Job;

import org.json.JSONObject;

public interface ScheduleExecutor {

    // Scheduler

    void init(JSONObject scheduleDetails);

    void executeSchedule(boolean isManualRun) throws Exception;

    /**
     * A factory for one report and account pair; implementations may return a subtype such as
     * ReportProfile.
     */
    ScheduleReport scheduleReport(Long reportID, Long accountID);

    void setReportDetails() throws Exception;

    void checkPreRequisites() throws Exception;

    void processPermittedReports() throws Exception;

    // Report Generator

    void generateReport(Long reportID, Long accountID);

    void onReportSuccess(Job job, Long reportID);

    void onReportFailed(Job job, Long reportID);

    // Report Exporter

    void exportReport(Long reportID, Long accountID, Long generationID);

    void setExportColumns(JSONObject exportDetails, Long reportID) throws Exception;

    void setExportFilter(JSONObject exportDetails, Long reportID) throws Exception;

    void convertToFilter(JSONObject exportDetails, DataObject obj, String tableName) throws Exception;

    void onExportSuccess(Job job, Long reportID);

    void onExportFailed(Job job, Long reportID);

    // Report Handler

    void completeReport(ScheduleReport scheduleReport, boolean isFailed);

    void sendNotification(ScheduleReport scheduleReport, boolean isFailed);

    void stopSchedule();

    void onException(Exception exp);

    void completeSchedule();

}
