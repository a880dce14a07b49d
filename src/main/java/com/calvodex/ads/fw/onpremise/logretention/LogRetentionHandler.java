/*
 * Manages retention of archived log files through the task-engine schedule named
 * LogRetentionSchedule. One method stores the enable flag as a product parameter and switches the
 * schedule on or off. Another rebuilds the schedule's rows to repeat every given number of hours.
 * The period written there is read back as whole days to decide which archive files
 * deleteOldArchive removes. Every public method catches and logs its exceptions, so callers never
 * see a failure.
 */
package com.calvodex.ads.fw.onpremise.logretention;

import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogRetentionHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * To enable "LogRetentionSchedule" Schedule or to disable it
     *
     * @param status :- If true it will enable the schedule, if false it will disable the schedule
     */
    public static void enableDisableSchedule(boolean status) {
        try {
            Long productId = CommonUtil.getProductId();
            // The flag is saved before the schedule lookup, so it stays stored even if the
            // schedule step then fails and is only logged.
            CommonUtil.setProductParamValue(productId.toString(), "ENABLE_LOG_RETENTION", String.valueOf(status));
            Long scheduleID = PersistenceUtil.getIDByNameForSchedule("LogRetentionSchedule");
            JSONArray scheduleIDs = new JSONArray();
            scheduleIDs.put(scheduleID);
            SchedulerUtil.enableDisableSchedule(scheduleIDs, status);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * For updating the log retention schedule time
     *
     * @param retentionPeriod, as the user sets
     */
    public static void updateLogRetentionPeriod(String retentionPeriod) {
        try {
            Long scheduleID = PersistenceUtil.getIDByNameForSchedule("LogRetentionSchedule");
            Properties schedulerDetails = new Properties();
            // The schedule repeats every retentionPeriod hours and also runs at once. The string
            // is stored as given, so a value such as "4320" reads back as 180 days when
            // getLogRetentionPeriod divides by 24.
            schedulerDetails.put("REPEAT_FREQUENCY", "Hourly");
            schedulerDetails.put("TIME_PERIOD", retentionPeriod);
            schedulerDetails.put("UNIT_OF_TIME", "Hours");
            schedulerDetails.put("EXECUTE_IMMEDIATELY", "true");
            // Rows are deleted and recreated under the same ID one call at a time; an exception
            // stops the sequence partway and is only logged.
            com.calvodex.ads.fw.util.SchedulerUtil.deleteScheduleRow(scheduleID);
            com.calvodex.ads.fw.util.SchedulerUtil.createScheduleRow(scheduleID, "LogRetentionSchedule", "Schedule for log retention");
            com.calvodex.ads.fw.util.SchedulerUtil.createPeriodicRow(scheduleID, schedulerDetails);
            com.calvodex.ads.fw.util.SchedulerUtil.createScheduledTaskRow("LogRetentionSchedule", "LogRetentionTask");
            com.calvodex.ads.fw.util.SchedulerUtil.updateScheduledTask(scheduleID);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }


    /**
     * fetch the log retention period from the db
     *
     * @return log retention period
     */
    public static int getLogRetentionPeriod() {
        // The default of 180 days is returned when the schedule has no settings or any lookup
        // throws.
        int retentionPeriod = 180;
        try {
            Long scheduleID = PersistenceUtil.getIDByNameForSchedule("LogRetentionSchedule");
            JSONObject schedulerTable = new JSONObject();
            DataObject schedulerDO = com.calvodex.ads.fw.util.SchedulerUtil.getSchedulerSettings(scheduleID);
            if (!schedulerDO.isEmpty()) {
                schedulerTable = JSONUtil.getTableFirstRowAsJSON(schedulerDO, "Periodic");
                // TIME_PERIOD is in hours, and integer division truncates: 4320 gives 180, 30
                // gives 1, and a missing value gives optInt's 0.
                retentionPeriod = (schedulerTable.optInt("TIME_PERIOD")) / 24;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return retentionPeriod;
    }


    /**
     * deletes the old archive
     */
    public static void deleteOldArchive() {
        FileReader in = null;
        try {
            int retentionPeriod = getLogRetentionPeriod();
            String homeDir = System.getProperty("server.home");
            String logFile = homeDir + File.separator + "conf" + File.separator + "logging.properties";
            String defaultArchiveDir = homeDir + File.separator + "logs" + File.separator + "archive";
            in = new FileReader(logFile);
            Properties prop = new Properties();
            prop.load(in);
            in.close();
            // Handler names come from the file just read, but each handler's archive directory is
            // looked up in the running LogManager configuration.
            String[] handlers = (prop.getProperty("handlers")).split(",");
            ArrayList<String> dirList = new ArrayList<String>();
            for (String handler : handlers) {
                String dir = LogManager.getLogManager().getProperty(handler + ".archive.dir");
                dir = dir != null ? dir.trim() : defaultArchiveDir;
                // dirList keeps each distinct directory once, so handlers that share a directory
                // do not scan it twice.
                if (!dirList.contains(dir)) {
                    dirList.add(dir);
                    File archiveDir = new File(dir);
                    if (archiveDir.exists() && archiveDir.list().length != 0) {
                        File[] files = archiveDir.listFiles();
                        for (File file : files) {
                            // This is the age in whole days since last modification, truncated: a
                            // file changed 36 hours ago counts as 1 day.
                            int diff = (int) ((new Date().getTime() - file.lastModified()) / (24 * 60 * 60 * 1000));
                            // With a period of 0, every file matches.
                            if (diff >= retentionPeriod) {
                                file.delete();
                            }
                        }
                    }
                }

            }}catch (Exception e) {
                logger.log(Level.INFO, " ", e);
            }finally
            {
                // Closing again in finally releases the reader when an exception came before the
                // explicit close.
                try{
                    if(in!=null){
                        in.close();
                    }
                } catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }

        }
}
