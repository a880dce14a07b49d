/*
 * Keeps an in-memory record, per login id, of the scheduled runs that are saving, processing or
 * completed, in four process-wide instances, one for each RunNowType. updateScheduleStatus is the
 * only writer: a SAVING or PROCESSING call appends a JSON entry to the login's array, and
 * PROCESSING also lists the login under the schedule id. A later COMPLETED call fills in the open
 * entries' path and message, works out the folder the output went to, and maps that folder back to
 * the schedule id. The getters scan the same arrays, and getScheduleIdFromReportDir reads the
 * folder map. The type field picks which util supplies schedule details; an instance made with the
 * public constructor has no type and takes the automation lookup.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.util.AdvancedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.DelayedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * @bean
 *         <p/>
 *           holds and retrieves the Run Now Object details.
 */
public class SchedulerRunNowObject {

    /**
     * Login id to a JSON array of run entries, each holding SCHEDULE_ID, CURRENT_STATUS,
     * START_TIME, REPORT_DIR and MESSAGE. PROCESSING entries also hold DOMAINS, DESCRIPTION,
     * SCHEDULE_NAME and UNIQUE_ID. Entries are updated in place, so a completed run stays with
     * status COMPLETED and its message.
     */
    private Hashtable<Long, JSONArray> scheduleHash;
    /**
     * Each of the four static fields is created on first call to its getter and carries a fixed
     * RunNowType.
     */
    private static SchedulerRunNowObject instance = null;
    private static SchedulerRunNowObject automationInstance = null;
    private static SchedulerRunNowObject delayedTaskInstance = null;
    private static SchedulerRunNowObject accTaskInstance = null;

    /**
     * Describes what is being run on current instance
     */
    public enum RunNowType {
        /**
         * For Automation instance
         */
        AUTOMATION,
        /**
         * For Report Instance
         */
        REPORTS,
        /**
         * For Delayed Task Instance
         */
        DELAYEDTASK,
        /**
         * ACC Task Instance
         */
        ACCTASK
    }

    /**
     * Schedule id to the login ids that started a PROCESSING run of it and have not yet completed
     * it; the raw list holds Long values.
     */
    private Hashtable<Long, ArrayList> scheduleIdVsLoginId = new Hashtable<Long, ArrayList>();

    /**
     * Resolved output folder to schedule id, filled only on COMPLETED. Lookups match the exact
     * string, so a caller must use the same form that was stored: a UNC path, a canonical local
     * path or the raw storage path.
     */
    private Hashtable<String, Long> filePathVsscheduleId = new Hashtable<String, Long>();

    /**
     * Manual-run flag per schedule id, shared by every login and cleared when any login completes
     * that schedule.
     */
    private Hashtable<Long, Boolean> scheduleIdVsIsManualRun = new Hashtable<Long, Boolean>();

    /**
     * Assigned only inside the getInstance methods; updateScheduleStatus branches on it to choose
     * the details source.
     */
    private RunNowType type;

    /**
     * Constructor of SchedulerRunNowObject.
     */
    public SchedulerRunNowObject() {
        this.scheduleHash = new Hashtable<Long, JSONArray>();
    }

    /**
     * returns an instance of Current Report Running Scheduler Details.
     *
     * @return Instance of SchedulerRunNowObject
     */
    public static SchedulerRunNowObject getInstance() {
        // Double-checked creation: the outer check skips the lock once the instance exists, and
        // the inner check under the class lock stops two threads from both creating one. All four
        // getters use the same lock.
        if (instance == null) {
            synchronized (SchedulerRunNowObject.class) {
                if (instance == null) {
                    instance = new SchedulerRunNowObject();
                    instance.type = RunNowType.REPORTS;
                }
            }
        }
        return instance;
    }

    /**
     * returns an instance of Current Automation Running Scheduler Details.
     *
     * @return Instance of SchedulerRunNowObject
     */
    public static SchedulerRunNowObject getInstanceForAutomation() {
        // Same double-checked pattern as getInstance, typed AUTOMATION.
        if (automationInstance == null) {
            synchronized (SchedulerRunNowObject.class) {
                if (automationInstance == null) {
                    automationInstance = new SchedulerRunNowObject();
                    automationInstance.type = RunNowType.AUTOMATION;
                }
            }
        }
        return automationInstance;
    }

    /**
     * returns an instance of Current Delayed Task Scheduler Details.
     *
     * @return Instance of SchedulerRunNowObject
     */
    public static SchedulerRunNowObject getInstanceForDelayedTask() {
        // Same pattern, typed DELAYEDTASK, so details come from DelayedSchedulerUtil.
        if (delayedTaskInstance == null) {
            synchronized (SchedulerRunNowObject.class) {
                if (delayedTaskInstance == null) {
                    delayedTaskInstance = new SchedulerRunNowObject();
                    delayedTaskInstance.type = RunNowType.DELAYEDTASK;
                }
            }
        }
        return delayedTaskInstance;
    }

    /**
     * returns an instance of Current ACC Task Scheduler Details.
     *
     * @return Instance of SchedulerRunNowObject
     */
    public static SchedulerRunNowObject getInstanceForACCTask() {
        // Same pattern, typed ACCTASK, so details come from ACCUtil.
        if (accTaskInstance == null) {
            synchronized (SchedulerRunNowObject.class) {
                if (accTaskInstance == null) {
                    accTaskInstance = new SchedulerRunNowObject();
                    accTaskInstance.type = RunNowType.ACCTASK;
                }
            }
        }
        return accTaskInstance;
    }


    /**
     * Sets the completed status for the deleted schedule
     *
     * @param scheduleId
     */
    public void setCompletedStatusForDeletedSchedule(Long scheduleId) {

        // Completes the run for every login still listed as processing this schedule, with an
        // empty path and message, then drops the schedule's key.
        if (this.scheduleIdVsLoginId.get(scheduleId) != null) {
            // copy, since updateScheduleStatus removes entries from the stored list
            ArrayList loginIds = new ArrayList(this.scheduleIdVsLoginId.get(scheduleId));
            for (int i = 0; i < loginIds.size(); i++) {
                // Each call runs the full COMPLETED path, including the details lookup and the
                // folder resolution for an empty storage path.
                updateScheduleStatus((Long) loginIds.get(i), scheduleId, "COMPLETED", "", "");
            }
            // Each COMPLETED call has already removed its login from the list; removing the key
            // also drops the now-empty list.
            this.scheduleIdVsLoginId.remove(scheduleId);
        }

    }


    /**
     * updates the Schedule Status Details.
     *
     * @param loginId      login id
     * @param scheduleId   The Schedule ID
     * @param scheduleStat Completed/Processing/Saving
     * @param storagePath  The Storage path of the reports
     * @param acKnowledge  The message reagrding the reports.
     */
    public void updateScheduleStatus(Long loginId, Long scheduleId, String scheduleStat, String storagePath, String acKnowledge) {
        // Treats the schedule as a standard one, so a REPORTS instance reads details through
        // SchedulerUtil.
        this.updateScheduleStatus(loginId, scheduleId, scheduleStat, storagePath, acKnowledge, false);

    }


    public void updateScheduleStatus(Long loginId, Long scheduleId, String scheduleStat, String storagePath, String acKnowledge, Boolean isAdvReport) {
        // With no unique id, the entry's UNIQUE_ID is stored as JSONObject.NULL, which getUniqueId
        // skips.
        this.updateScheduleStatus(loginId, scheduleId, scheduleStat, storagePath, acKnowledge, isAdvReport, null);
    }

    /**
     * Method to update the schedule status
     *
     * @param loginId
     * @param scheduleId
     * @param scheduleStat
     * @param storagePath
     * @param acKnowledge
     * @param isAdvReport
     */
    public void updateScheduleStatus(Long loginId, Long scheduleId, String scheduleStat, String storagePath, String acKnowledge, Boolean isAdvReport, Long uniqueId) {
        try {
            ArrayList schedulerDetails = null;
            String folderPath = null;
            boolean dontCreateExtraFolder = false;
            // For REPORTS, isAdvReport is unboxed here, so it must not be null. It selects
            // advanced details, where a single Hashtable is wrapped in a list, or standard
            // details. dontCreateExtraFolder is read only for REPORTS and stays false for the
            // other types.
            if (this.type == RunNowType.REPORTS) {
                if (isAdvReport) {
                    Hashtable AdvScheduleDetails = AdvancedSchedulerUtil.getAdvancedSchedulerDetails(scheduleId);
                    schedulerDetails = new ArrayList();
                    schedulerDetails.add(AdvScheduleDetails);
                    dontCreateExtraFolder = AdvancedSchedulerUtil.getDontCreateExtraFolder(scheduleId);
                }
                else {
                    schedulerDetails = SchedulerUtil.getSchedulerDetails(scheduleId);
                    dontCreateExtraFolder = SchedulerUtil.getDontCreateExtraFolder(scheduleId);
                }
            } else if (this.type == RunNowType.DELAYEDTASK) {
                schedulerDetails = DelayedSchedulerUtil.getDelayedTask(scheduleId);
            } else if (this.type == RunNowType.ACCTASK) {
                schedulerDetails = ACCUtil.getACCDetails(scheduleId);
            } else {
                schedulerDetails = AutomationUtil.getAutomationDetails(scheduleId);
            }
            Hashtable scheduledReportsDetails = null;
            // Only the first row is used. With no rows the details stay null, which turns a
            // PROCESSING call into a no-op.
            if (schedulerDetails != null && schedulerDetails.size() > 0) {
                scheduledReportsDetails = (Hashtable) schedulerDetails.get(0);
            }
            // Status words are matched ignoring case. A word other than SAVING, PROCESSING or
            // COMPLETED changes nothing. A SAVING entry is appended without needing schedule
            // details.
            if (scheduleStat.equalsIgnoreCase("SAVING")) {
                JSONArray scheduleJsonArray = this.scheduleHash.get(loginId);
                if (scheduleJsonArray == null) {
                    scheduleJsonArray = new JSONArray();
                }
                JSONObject scheduleJsonObj = new JSONObject();
                scheduleJsonObj.put("SCHEDULE_ID", scheduleId);
                scheduleJsonObj.put("CURRENT_STATUS", scheduleStat);
                scheduleJsonObj.put("START_TIME", DateTimeUtil.formatDate(System.currentTimeMillis(), loginId));
                scheduleJsonObj.put("REPORT_DIR", "");
                scheduleJsonObj.put("MESSAGE", "");
                scheduleJsonArray.put(scheduleJsonObj);
                this.scheduleHash.put(loginId, scheduleJsonArray);
            } else if (scheduleStat.equalsIgnoreCase("PROCESSING") && scheduledReportsDetails != null) {
                String schedule_Name = (String) scheduledReportsDetails.get("SCHEDULER_NAME");
                JSONArray scheduleJsonArray = this.scheduleHash.get(loginId);
                if (scheduleJsonArray == null) {
                    scheduleJsonArray = new JSONArray();
                }
                JSONObject scheduleJsonObj = new JSONObject();
                scheduleJsonObj.put("SCHEDULE_ID", scheduleId);
                scheduleJsonObj.put("DOMAINS", scheduledReportsDetails.get("DOMAIN_NAME"));
                scheduleJsonObj.put("DESCRIPTION", scheduledReportsDetails.get("DESCRIPTION"));
                scheduleJsonObj.put("CURRENT_STATUS", scheduleStat);
                scheduleJsonObj.put("SCHEDULE_NAME", schedule_Name);
                scheduleJsonObj.put("START_TIME", DateTimeUtil.formatDate(System.currentTimeMillis(), loginId));
                scheduleJsonObj.put("REPORT_DIR", "");
                scheduleJsonObj.put("MESSAGE", "");
                scheduleJsonObj.put("UNIQUE_ID", uniqueId != null ? uniqueId : JSONObject.NULL);
                scheduleJsonArray.put(scheduleJsonObj);
                this.scheduleHash.put(loginId, scheduleJsonArray);
                // Registers the login as processing this schedule; the contains check keeps each
                // login at most once even across repeated runs.
                if (this.scheduleIdVsLoginId.get(scheduleId) == null) {
                    this.scheduleIdVsLoginId.put(scheduleId, new ArrayList());
                }
                ArrayList loginIds = this.scheduleIdVsLoginId.get(scheduleId);
                if (!loginIds.contains(loginId)) {
                    loginIds.add(loginId);
                }
            } else if (scheduleStat.equalsIgnoreCase("COMPLETED")) {
                // Every open (PROCESSING or SAVING) entry for this schedule in the login's array
                // is closed, not only the latest one.
                JSONArray scheduleJsonArray = this.scheduleHash.get(loginId);
                if (scheduleJsonArray != null && scheduleJsonArray.length() > 0) {
                    for (int i = 0; i < scheduleJsonArray.length(); i++) {
                        JSONObject scheduleJsonObj = (JSONObject) scheduleJsonArray.get(i);
                        Long schedule_id = (Long) scheduleJsonObj.get("SCHEDULE_ID");
                        String scheduleCurrStat = (String) scheduleJsonObj.get("CURRENT_STATUS");
                        if (schedule_id.equals(scheduleId) && (scheduleCurrStat.equalsIgnoreCase("PROCESSING") || scheduleCurrStat.equalsIgnoreCase("SAVING"))) {
                            scheduleJsonObj.put("CURRENT_STATUS", scheduleStat);
                            scheduleJsonObj.put("REPORT_DIR", storagePath);
                            scheduleJsonObj.put("MESSAGE", acKnowledge);
                            scheduleJsonObj.put("UNIQUE_ID", uniqueId != null ? uniqueId : JSONObject.NULL);
                            // A UNC storage path is resolved through SMB handles. Any other path
                            // is resolved on the local file system.
                            if (SmbjUtil.isValidUNCPath(storagePath, true)) {
                                try {
                                    File smbFile = null;
                                    Directory directory = null;
                                    if (dontCreateExtraFolder) {
                                        // The storage path may list several files joined by
                                        // FILE_LIST_SEPARATOR; the separator is escaped so split
                                        // treats it literally. Only the first file is opened, and
                                        // its folder is the UNC path cut at the last backslash,
                                        // e.g. \\server\share\out\r1.pdf gives \\server\share\out.
                                        String[] fileList = URLDecoder.decode(storagePath, "UTF-8").split("\\" + SchedulerUtil.FILE_LIST_SEPARATOR);
                                        smbFile = SmbjUtil.getSmbJFile(fileList[0], "", true, false);
                                        String pathString = smbFile.getUncPath();
                                        // The SMB handles are closed only on success. If an
                                        // exception occurs, folderPath can stay null, and no
                                        // mapping is then recorded below.
                                        folderPath = pathString.substring(0, pathString.lastIndexOf("\\"));
                                    } else {
                                        // When the directory cannot be opened, the raw storage
                                        // path itself becomes the folder key.
                                        directory = SmbjUtil.getSmbJDirectory(storagePath, "", false, false);
                                        if (directory == null) {
                                            folderPath = storagePath;
                                        } else {
                                            folderPath = directory.getUncPath();
                                        }
                                    }
                                    if(smbFile  != null){
                                        smbFile.close();
                                    }
                                    if(directory != null){
                                        directory.close();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    // Local resolution: with dontCreateExtraFolder, it uses the
                                    // parent of the first listed file. A path starting with
                                    // audit-data is taken relative to the server.home property,
                                    // e.g. server.home C:\app and audit-data\r gives
                                    // C:\app\audit-data\r. Any other path is made canonical
                                    // against the working directory.
                                    if (dontCreateExtraFolder) {
                                        String[] fileList = URLDecoder.decode(storagePath, "UTF-8").split("\\" + SchedulerUtil.FILE_LIST_SEPARATOR);
                                        folderPath = new java.io.File(fileList[0]).getParent();
                                    } else if (storagePath.startsWith("audit-data")) {
                                        folderPath = new java.io.File(System.getProperty("server.home") + "\\" + storagePath).getCanonicalPath();
                                    } else {
                                        folderPath = new java.io.File(storagePath).getCanonicalPath();
                                    }
                                } catch (IOException ioe) {
                                    folderPath = storagePath;
                                    ioe.printStackTrace();
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // Hashtable rejects null keys, so a null folderPath is not recorded.
                            if (folderPath != null) {
                                this.filePathVsscheduleId.put(folderPath, schedule_id);
                            }
                        }
                    }
                }

                // Ends this login's processing registration. The list stays in the map even when
                // empty, until setCompletedStatusForDeletedSchedule removes it.
                if (this.scheduleIdVsLoginId.get(scheduleId) != null) {
                    ArrayList loginIds = this.scheduleIdVsLoginId.get(scheduleId);
                    if (loginIds.contains(loginId)) {
                        loginIds.remove(loginId);
                    }

                }

                // Clearing the flag makes getIsManualRun return false for this schedule after any
                // login completes it.
                if (this.scheduleIdVsIsManualRun.containsKey(scheduleId)) {
                    this.scheduleIdVsIsManualRun.remove(scheduleId);
                }

            }
        } catch (JSONException e) {
            // Only JSONException is caught, so a failing details lookup or cast still reaches the
            // caller.
            e.printStackTrace();
        }
    }

    /**
     * gets the processing schedule id.
     *
     * @param loginId login id
     * @return retScheduleId The schedule ID that is processing
     */
    public Long getProcessingScheduler(Long loginId) {
        // 0L means nothing is processing. The scan does not stop early, so the last PROCESSING
        // entry in array order wins. For example, entries 5 PROCESSING, 7 COMPLETED and 9
        // PROCESSING return 9.
        Long retScheduleId = 0L;
        try {
            JSONArray scheduleJsonArray = this.scheduleHash.get(loginId);
            if (scheduleJsonArray != null && scheduleJsonArray.length() > 0) {
                for (int i = 0; i < scheduleJsonArray.length(); i++) {
                    JSONObject scheduleJsonObj = (JSONObject) scheduleJsonArray.get(i);
                    Long schedule_id = (Long) scheduleJsonObj.get("SCHEDULE_ID");
                    String scheduleCurrStat = (String) scheduleJsonObj.get("CURRENT_STATUS");
                    if (scheduleCurrStat.equalsIgnoreCase("PROCESSING")) {
                        retScheduleId = schedule_id;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retScheduleId;
    }

    /**
     * tells whether schedule is processing or not.
     *
     * @param loginId login id
     * @return schedulerProcessing true or false
     */
    public boolean isSchedulerProcessing(Long loginId) {
        boolean schedulerProcessing = false;
        Long schedule_id = getProcessingScheduler(loginId);
        // Relies on the 0L result from getProcessingScheduler meaning no PROCESSING entry.
        if (schedule_id != 0) {
            schedulerProcessing = true;
        }
        return schedulerProcessing;
    }

    /**
     * tells whether same schedule is processing or not.
     *
     * @param loginId    login id
     * @param scheduleId schedule id
     * @return sameSchedulerProcessing is the same schedule the processing one
     */
    public boolean isSameSchedulerProcessing(Long loginId, Long scheduleId) {
        boolean sameSchedulerProcessing = false;
        Long schedule_id = getProcessingScheduler(loginId);
        // Compares against the latest PROCESSING entry only, so a schedule with an older open
        // entry behind a newer one reports false. Passing 0L gives true when nothing is
        // processing.
        if (schedule_id.equals(scheduleId)) {
            sameSchedulerProcessing = true;
        }
        return sameSchedulerProcessing;
    }

    /**
     * tells whether schedule is saved or not.
     *
     * @param loginId
     * @param scheduleId
     * @return true if the schdule is saved
     */
    public boolean isSchedulerSaved(Long loginId, Long scheduleId) {
        // Defaults to saved, so a schedule with no entry, or whose latest entry is not SAVING,
        // counts as saved.
        boolean schedulerSaved = true;
        if (this.getSchedulerStatus(loginId, scheduleId).equalsIgnoreCase("SAVING")) {
            schedulerSaved = false;
        }
        return schedulerSaved;
    }

    /**
     * returns the Scheduled Details For Tech.
     *
     * @param loginId
     * @return scheduleJsonArray Json Array of the Schedule Details
     */
    public JSONArray getScheduledListforTech(Long loginId) {
        // Returns the array held in the map rather than a copy, so changes by the caller alter the
        // stored state. It is null when the login has no entries, because get replaces the initial
        // empty array.
        JSONArray scheduleJsonArray = new JSONArray();
        try {
            scheduleJsonArray = this.scheduleHash.get(loginId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return scheduleJsonArray;
    }

    /**
     * gets the scheduler status.
     *
     * @param loginId
     * @param scheduleId
     * @return scheduleStatus Processing/Saving, otherwise the message of the schedule
     */
    public String getSchedulerStatus(Long loginId, Long scheduleId) {
        // Empty string when the login has no entry for the schedule.
        String scheduleStatus = "";
        try {
            JSONArray scheduleJsonArray = this.scheduleHash.get(loginId);
            if (scheduleJsonArray != null && scheduleJsonArray.length() > 0) {
                // Scans from the end so the most recent entry decides. An open entry returns its
                // status word, and a completed one returns the message passed at completion.
                for (int i = (scheduleJsonArray.length() - 1); i >= 0; i--) {
                    JSONObject scheduleJsonObj = (JSONObject) scheduleJsonArray.get(i);
                    Long schedule_id = (Long) scheduleJsonObj.get("SCHEDULE_ID");
                    String scheduleCurrStat = (String) scheduleJsonObj.get("CURRENT_STATUS");
                    if (schedule_id.equals(scheduleId) && (scheduleCurrStat.equalsIgnoreCase("PROCESSING") || scheduleCurrStat.equalsIgnoreCase("SAVING"))) {
                        scheduleStatus = scheduleCurrStat;
                        break;
                    } else if (schedule_id.equals(scheduleId)) {
                        scheduleStatus = (String) scheduleJsonObj.get("MESSAGE");
                        break;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return scheduleStatus;
    }

    /**
     * gets the acknowledgement of the schedule.
     *
     * @param loginId
     * @param scheduleId
     * @return scheduleStatus The Acknowledgement
     */
    public String getSchedulerAcknowledge(Long loginId, Long scheduleId) {
        String scheduleStatus = "";
        try {
            JSONArray scheduleJsonArray = this.scheduleHash.get(loginId);
            if (scheduleJsonArray != null && scheduleJsonArray.length() > 0) {
                // Backward scan picks the most recent entry's MESSAGE for the schedule, whatever
                // its status.
                for (int i = (scheduleJsonArray.length() - 1); i >= 0; i--) {
                    JSONObject scheduleJsonObj = (JSONObject) scheduleJsonArray.get(i);
                    Long schedule_id = (Long) scheduleJsonObj.get("SCHEDULE_ID");
                    if (schedule_id.equals(scheduleId)) {
                        scheduleStatus = (String) scheduleJsonObj.get("MESSAGE");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only messages found in SmbjUtil.smbErrorSet are returned. Any other message, or no entry
        // at all, yields an empty string.
        if (!SmbjUtil.smbErrorSet.contains(scheduleStatus)) {
            scheduleStatus = "";
        }
            return scheduleStatus;
    }

    /**
     * gets the storage location of the schedule.
     *
     * @param loginId
     * @param scheduleId
     * @return reportDir The Storage location of the schedule
     */
    public String getSchedulerStoragePath(Long loginId, Long scheduleId) {
        String reportDir = "";
        try {
            JSONArray scheduleJsonArray = this.scheduleHash.get(loginId);
            if (scheduleJsonArray != null && scheduleJsonArray.length() > 0) {
                // Forward scan without a break, so the last matching entry's REPORT_DIR wins. It
                // is empty while that entry is still open.
                for (int i = 0; i < scheduleJsonArray.length(); i++) {
                    JSONObject scheduleJsonObj = (JSONObject) scheduleJsonArray.get(i);
                    Long schedule_id = (Long) scheduleJsonObj.get("SCHEDULE_ID");
                    if (schedule_id.equals(scheduleId)) {
                        reportDir = (String) scheduleJsonObj.get("REPORT_DIR");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reportDir;
    }

    /**
     * gets the schedule id from report directory.
     *
     * @param reportDir The Storage location of the schedule
     * @return scheduleId The Schedule ID
     */
    public Long getScheduleIdFromReportDir(String reportDir) {
        // Null when the folder was never recorded. A null argument throws, since Hashtable rejects
        // null keys.
        return this.filePathVsscheduleId.get(reportDir);
    }

    /**
     * This is a unique Id to identify a schedule by users
     *
     * @param loginId
     * @param scheduleId
     * @return uniqueId
     */
    public Long getUniqueId(Long loginId, Long scheduleId) {
        Long uniqueId = null;
        try {
            JSONArray scheduleJsonArray = this.scheduleHash.get(loginId);
            if (scheduleJsonArray != null && scheduleJsonArray.length() > 0) {
                // Forward scan with no break, so the last matching entry holding a unique id wins.
                // The result stays null if none holds one.
                for (int i = 0; i < scheduleJsonArray.length(); i++) {
                    JSONObject scheduleJsonObj = (JSONObject) scheduleJsonArray.get(i);
                    Long schedule_id = (Long) scheduleJsonObj.get("SCHEDULE_ID");
                    if (schedule_id.equals(scheduleId) && scheduleJsonObj.get("UNIQUE_ID") != JSONObject.NULL) {
                        uniqueId = (Long) scheduleJsonObj.get("UNIQUE_ID");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uniqueId;
    }

    /**
     * The flag is per schedule, not per login, and is cleared by the next COMPLETED update.
     */
    public void setIsManualRun(Long scheduleId, boolean isManualRun) {
        this.scheduleIdVsIsManualRun.put(scheduleId, isManualRun);
    }

    public boolean getIsManualRun(Long scheduleId) {
        // Unknown schedule ids report false; the containsKey check avoids unboxing a null.
        if (this.scheduleIdVsIsManualRun.containsKey(scheduleId)) {
            return this.scheduleIdVsIsManualRun.get(scheduleId);
        }
        return false;
    }

}
