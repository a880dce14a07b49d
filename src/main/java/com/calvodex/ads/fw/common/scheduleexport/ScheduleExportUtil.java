/*
 * Persists and drives scheduled exports through their whole life: creation, editing, enabling or
 * disabling, deletion, history bookkeeping and delivery of the produced files. Creating a schedule
 * registers a job with the scheduler first, because the returned schedule id is stored in
 * ExportScheduleConfigurations and the generated export id is then looked up from it to key the
 * template mapping, the parameter rows and the history rows. Run-time callers open a history row
 * with updateExportHistory, which trims old history first, then patch it through
 * updateHistoryTable and updateExportNotification. getNextSchedule and getStartAndEndTime do the
 * calendar maths for the next run time and the reported time window, both in a chosen time zone.
 * All database access goes through the persistence layer's query objects, and most rows are looked
 * up by export id or schedule id.
 */
package com.calvodex.ads.fw.common.scheduleexport;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.export.ExportManager;
import com.calvodex.ads.fw.common.scheduleexport.adapter.ScheduleExportModuleAdapter;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleExportUtil {

    private static final Logger LOGGER = Logger.getLogger(ScheduleExportUtil.class.getName());
    /**
     * Single-letter fields accept numbers without zero padding, which matches the unpadded date
     * string built in getHourlyNextSchedule, such as "2030-3-7 9:5:0".
     */
    private static final String DEFAULT_DATE_FORMAT = "yyyy-M-d H:m:s";

    /**
     * Removes ADSExportHistory rows for all the given export ids in one IN query through the
     * cached write persistence; the files they name are not touched here.
     */
    public static void deleteExportHistory(JSONArray exportids) throws Exception {

        Long[] exportIds = JSONUtil.toLongArray(exportids);
        Persistence persistence = ObjectFactory.getInstance().getDBAdapter().getCachedWritePersistence();
        DeleteQueryImpl deleteQuery = new DeleteQueryImpl("ADSExportHistory");
        Criteria crit = new Criteria(Column.getColumn("ADSExportHistory", "EXPORT_ID"), exportIds, QueryConstants.IN);
        deleteQuery.setCriteria(crit);
        persistence.delete(deleteQuery);
    }

    /**
     * Each element is turned into a file name with toString and deleted through the file adapter
     * one at a time, so a failure partway leaves the earlier files already removed.
     */
    public static void deleteExportFiles(JSONArray fileNames) throws Exception 
	{
    	
    	for(Object fileName : fileNames)
    	{
    		ObjectFactory.getInstance().getFileAdapter().deleteUserFile(fileName.toString());
    	}
    }

    /**
     * Opens a history row for a run that is starting and returns its generated HISTORY_ID, which
     * callers pass to updateHistoryTable and updateExportNotification afterwards.
     */
    static long updateExportHistory(long scheduleId, long startTime, long endTime,String module) throws Exception {

        long exportId = ScheduleExportUtil.getExportId(scheduleId);
        LOGGER.log(Level.INFO, "Going to update history table with schedule id : {0} and export id: {1}",new Object[]{scheduleId,exportId});
        // Trimming runs before the insert so that the new row keeps the history within the cap
        // instead of pushing it one over.
        ScheduleExportUtil.handleExportHistoryLimits(exportId,module);
        DataObject dataObject = new WritableDataObject();
        Row rowExp = new Row("ExportScheduleHistory");
        rowExp.set("EXPORT_ID", exportId);
        rowExp.set("EXPORT_START_TIME", startTime);
        rowExp.set("EXPORT_END_TIME", endTime);
        // The status is stored as the ordinal in text form, so later updates must write the same
        // text encoding.
        rowExp.set("EXPORT_STATUS", String.valueOf(ScheduleExportConstants.ExportStatus.INPROGRESS.ordinal()));
        // "-" marks that no notification has been recorded yet; updateExportNotification checks
        // for it before parsing the column as JSON.
        rowExp.set("NOTIFICATION_STATUS","-");
        dataObject.addRow(rowExp);
        ObjectFactory.getInstance().getDBAdapter().getPersistence().add(dataObject);
        // The add fills the generated key into rowExp, which is why HISTORY_ID can be read back
        // from the same row object.
        return Long.parseLong(rowExp.get("HISTORY_ID").toString());
    }

    /**
     * Takes column names and values as alternating pairs, for example ("EXPORT_STATUS", "2",
     * "DOWNLOAD_PATH", "a.zip") sets two columns; an odd number of arguments fails on the missing
     * value at i+1.
     */
    public static void updateHistoryTable(long historyId, String... columnVsValue) throws DataAccessException {

        UpdateQueryImpl updateQuery = new UpdateQueryImpl("ExportScheduleHistory");
        for (int i=0; i<columnVsValue.length; i+=2) {
            updateQuery.setUpdateColumn(columnVsValue[i],columnVsValue[i+1]);
        }
        updateQuery.setCriteria(new Criteria(Column.getColumn("ExportScheduleHistory","HISTORY_ID"),historyId,QueryConstants.EQUAL));
        DBHandler.getPersistence().update(updateQuery);
    }
    
    /**
     * Keeps the history of one export under its cap, with a smaller cap chosen for hourly
     * schedules, by deleting the oldest rows before a new one is added.
     */
    public static void handleExportHistoryLimits(long exportId,String module) throws Exception {
        
        DataObject dObj = ScheduleExportUtil.getScheduleExportAndHistoryDO(exportId);
        // Reads the frequency from the configuration row fetched by the left join, so it works
        // even when the export has no history yet.
        long frequency = Long.parseLong(dObj.getFirstRow("ExportScheduleConfigurations").get("EXPORT_FREQUENCY").toString());
        boolean isHourly = frequency == ScheduleExportConstants.ExportFrequency.HOURLY.ordinal();
        int totalCount = dObj.size("ExportScheduleHistory");
        int exportHistoryMaxCount = isHourly ? ScheduleExportConstants.MAX_SCHEDULE_EXPORT_HISTORY_LIMIT_PER_FREQUENCY : ScheduleExportConstants.MAX_SCHEDULE_EXPORT_HISTORY_LIMIT;
        if (totalCount >= exportHistoryMaxCount) {
            long scheduleId = ScheduleExportUtil.getScheduleId(exportId);
            // One extra row is removed to make room for the row about to be inserted: with a cap
            // of 10 and 12 rows, 3 are deleted, leaving 9 plus the new one.
            int limit = totalCount - exportHistoryMaxCount + 1;
            // The adapter is found by a key built from the module name, so each module must
            // register an implementation under "<module>_SCHEDULE_EXPORT_IMPL_CLASS".
            ScheduleExportModuleAdapter scheduleExportModuleAdapter = (ScheduleExportModuleAdapter) ObjectFactory.getInstance().getImpl(module+"_SCHEDULE_EXPORT_IMPL_CLASS");
            // Files are cleared through the module adapter before the rows are deleted; the true
            // flag is passed on to the adapter unchanged.
            scheduleExportModuleAdapter.removeScheduleHistoryFiles(new JSONArray().put(scheduleId), true);
            DeleteQueryImpl deleteQuery = new DeleteQueryImpl("ExportScheduleHistory");
            // The sort on start time combined with the limit picks which rows the delete removes.
            deleteQuery.addSortColumn(new SortColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_START_TIME"),true));
            deleteQuery.setCriteria(new Criteria(Column.getColumn("ExportScheduleHistory", "EXPORT_ID"), exportId, QueryConstants.EQUAL));
            deleteQuery.setLimit(limit);
            ObjectFactory.getInstance().getDBAdapter().getPersistence().delete(deleteQuery);
        }
        
    }
    
    /**
     * Maps an export id back to its scheduler id through the configuration table; callers depend
     * on the row existing.
     */
    public static long getScheduleId(long exportId) throws Exception{
        
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
        sql.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"));
        sql.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"));

        Criteria crit = new Criteria(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"), exportId, QueryConstants.EQUAL);
        sql.setCriteria(crit);

        DataObject dObj = DBHandler.getPersistence().get(sql);
        return (long) dObj.getFirstRow("ExportScheduleConfigurations").get("SCHEDULE_ID");
    }

    /**
     * Records the outcome of one notification channel as JSON in NOTIFICATION_STATUS, merging it
     * with any other channel already stored, for example {"mail":{...},"sms":{...}}.
     */
    public static void updateExportNotification(long historyId,Object status,String mode) throws DataAccessException {
        
        Criteria criteria = new Criteria(Column.getColumn("ExportScheduleHistory","HISTORY_ID"),historyId,QueryConstants.EQUAL);
        DataObject dataObject = DBHandler.getPersistence().get("ExportScheduleHistory", criteria);
        JSONObject statusObj = new JSONObject();
        JSONObject mailObj = new JSONObject();
        JSONObject smsObj = new JSONObject();
        // The "-" placeholder written at insert time is not JSON, so parsing is skipped for it and
        // an empty object is used instead.
        if(!dataObject.getFirstRow("ExportScheduleHistory").get("NOTIFICATION_STATUS").equals("-")){
            statusObj= new JSONObject(dataObject.getFirstRow("ExportScheduleHistory").get("NOTIFICATION_STATUS").toString());
        }
        // Any status whose text contains "fail" or "false" in any case counts as a failure, so
        // both Boolean.FALSE and "Failed" give "failed"; everything else counts as success.
        boolean failCheck = status.toString().toLowerCase().contains("fail") || status.toString().toLowerCase().contains("false");
        // Only "mail" in any case selects the mail branch; every other mode is recorded under the
        // "sms" key.
        if(mode.equalsIgnoreCase("mail")){

            if(failCheck){
                mailObj.put("status","failed");
                mailObj.put("statusMsg","ads.notification_template.mail_not_sent");
            }
            else{
                mailObj.put("status","success");
                mailObj.put("statusMsg","ads.notification_template.mail_sent");
            }
            // put replaces only this channel's entry, so a previously stored result for the other
            // channel is kept.
            statusObj.put("mail",mailObj);
            
        }
        else{
            if(failCheck){
                smsObj.put("status","failed");
                smsObj.put("statusMsg","ads.notification_template.sms_not_sent");
            }
            else{
                smsObj.put("status","success");
                smsObj.put("statusMsg","ads.notification_template.sms_sent");
            }
            statusObj.put("sms",smsObj);
        
        }
        Row row = dataObject.getFirstRow("ExportScheduleHistory");
        row.set("NOTIFICATION_STATUS", statusObj.toString());
        dataObject.updateRow(row);
        
        DBHandler.getPersistence().update(dataObject);
    }

    /**
     * Fetches one export's configuration together with all its history rows; the left join keeps
     * the configuration row even when there is no history, and history is sorted by start time
     * with the descending flag.
     */
    public static DataObject getScheduleExportAndHistoryDO(long exportId) throws Exception {

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
        selectQuery.addJoin(new Join("ExportScheduleConfigurations", "ExportScheduleHistory", new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleHistory", "*"));
        selectQuery.addSortColumn(new SortColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_START_TIME"),false));
        Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"),exportId,QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        return DBHandler.getPersistence().get(selectQuery);
    }

    /**
     * Streams the named stored files into one zip written to os, encrypting the entries when a
     * non-empty password is given; the entry settings for each file come from ExportManager.
     */
    public static void processExportResponse(JSONArray exportFileList, OutputStream os, String password) throws Exception {

        ZipOutputStream zos = null;
        try {
            if (password != null && !password.isEmpty()){
                zos = new ZipOutputStream(new BufferedOutputStream(os),password.toCharArray());
            }
            else {
                zos = new ZipOutputStream(new BufferedOutputStream(os));
            }
            // The counter counts 8 KB chunks across all files and is never reset, so a flush
            // happens after every 5000 chunks, about 40 MB (5000 × 8192 = 40,960,000 bytes) of
            // data.
            int counter = 0;
            for(Object fileName : exportFileList) {
                BufferedInputStream bin = new BufferedInputStream(ObjectFactory.getInstance().getFileAdapter().readUserFile(fileName.toString()));
                zos.putNextEntry(ExportManager.getZipParams(fileName.toString(),password));
                byte[] buff = new byte[8192];
                try {
                    int len;
                    while ((len = bin.read(buff)) > 0) {
                        zos.write(buff,0,len);
                        counter++;
                        // flush periodically while streaming large files
                        if(counter%5000 == 0){
                            zos.flush();
                        }
                    }
                }finally {
                    // The entry is closed and the input released even if reading fails, so the zip
                    // is not left with an open entry.
                    zos.closeEntry();
                    IOUtils.closeQuietly(bin);
                }
            }
        }
        finally {
            // os is closed directly only when the zip stream could not be built; otherwise closing
            // the zip stream handles it.
            if(zos != null){
                IOUtils.closeQuietly(zos);
            }
            else{
                IOUtils.closeQuietly(os);
            }
        }
    }

    /**
     * Inserts the configuration row for a newly registered scheduler job; EXPORT_ID is not set
     * here and is read back later with getExportId.
     */
    public static void addToSchedule(JSONObject configurationParams,long userId,long scheduleId,int export_type) throws DataAccessException {

        DataObject dataObject  = new WritableDataObject();
        int exportFormat = configurationParams.getInt("EXPORT_FORMAT");
        Row rowExp = new Row("ExportScheduleConfigurations");
        rowExp.set("SCHEDULE_ID",scheduleId);
        rowExp.set("SCHEDULE_DISPLAY_NAME",configurationParams.get("SCHEDULE_DISPLAY_NAME"));
        rowExp.set("EXPORT_FREQUENCY",configurationParams.get("EXPORT_FREQUENCY"));
        // Numeric formats map as 1 to PDF, 2 to CSV, 3 to XLSX and 4 to HTML, and any other number
        // falls back to CSV; updateSchedule repeats this mapping.
        rowExp.set("EXPORT_FORMAT",exportFormat == 1 ? "PDF" : exportFormat == 2 ? "CSV" : exportFormat == 3 ? "XLSX" : exportFormat == 4 ? "HTML" :"CSV");
        rowExp.set("USER_ID",userId);
        rowExp.set("ADDITIONAL_PARAMS","{}");
        rowExp.set("EXPORT_TIME_TYPE",export_type);
        // The module name is kept in TABLE_NAME, and getModuleName reads it back from there.
        rowExp.set("TABLE_NAME", configurationParams.getString("MODULE"));
        rowExp.set("REQ_UNIQUE_ID", "-1");
        dataObject.addRow(rowExp);
        DBHandler.getPersistence().add(dataObject);

    }

    /**
     * Links an export to one notification template; updateScheduleVsTemplateMapping and
     * remapDefaultToDeletedTemplates later change this link by export id or template id.
     */
    public static void mappingScheduleVsTemplate(long templateId,long exportId) throws DataAccessException {

        DataObject dataObject = new WritableDataObject();
        Row row = new Row("ExportScheduleVsNotificationTemplates");
        row.set("EXPORT_ID", exportId);
        row.set("NOTIFICATION_TEMPLATE_ID", templateId);
        dataObject.addRow(row);
        DBHandler.getPersistence().add(dataObject);
    }

    /**
     * Stores the schedule parameters as key-value rows: one row for each top-level export
     * parameter, plus whole-object copies of both parameter sets and an enabled flag.
     */
    public static void addToParams(JSONObject exportParams, JSONObject configurationParams, long exportId) throws DataAccessException {

        DataObject dataObject = new WritableDataObject();
        // These two keys are added to the caller's exportParams object itself, so they also appear
        // in the per-key rows and in the SCHEDULE_EXPORT_PARAMS copy.
        exportParams.put("EXPORT_FORMAT",configurationParams.get("EXPORT_FORMAT"));
        exportParams.put("SCHEDULE_DISPLAY_NAME",configurationParams.get("SCHEDULE_DISPLAY_NAME"));
        Iterator itr = exportParams.keys();
        while(itr.hasNext()){
            String key = (String) itr.next();
            Object value = exportParams.opt(key);
            // opt gives null only for a missing key, so a key present with a JSON null value still
            // gets a row.
            if(value != null){
                Row row = new Row("ExportScheduleParams");
                row.set("EXPORT_ID", exportId);
                row.set("KEY", key);
                row.set("VALUE", value);
                dataObject.addRow(row);
            }

        }

        Row addConfigurationParamsRow = new Row("ExportScheduleParams");
        addConfigurationParamsRow.set("EXPORT_ID", exportId);
        addConfigurationParamsRow.set("KEY", "SCHEDULE_CONFIGURATION_PARAMS");
        addConfigurationParamsRow.set("VALUE", configurationParams);
        dataObject.addRow(addConfigurationParamsRow);

        Row addExportParamsRow = new Row("ExportScheduleParams");
        addExportParamsRow.set("EXPORT_ID", exportId);
        addExportParamsRow.set("KEY", "SCHEDULE_EXPORT_PARAMS");
        addExportParamsRow.set("VALUE", exportParams);
        dataObject.addRow(addExportParamsRow);

        Row addScheduleStatusRow = new Row("ExportScheduleParams");
        addScheduleStatusRow.set("EXPORT_ID", exportId);
        addScheduleStatusRow.set("KEY", "STATUS");
        // STATUS true marks the schedule as enabled; enableOrDisableSchedule flips it and
        // getEnabledCount counts the rows where it is true.
        addScheduleStatusRow.set("VALUE", true);
        dataObject.addRow(addScheduleStatusRow);

        DBHandler.getPersistence().add(dataObject);
    }

    /**
     * Builds the common job description for the scheduler; failed runs are retried every 5 minutes
     * and given up after 3 failures.
     */
    public static JSONObject getJobParams(String module, String scheduleName, long scheduleTime) {

        JSONObject jobParams = new JSONObject();
        jobParams.put("SCHEDULE_NAME", scheduleName);
        jobParams.put("SCHEDULE_CLASS", ObjectFactory.getServiceProperty("ads.schedule_export.job_class"));
        jobParams.put("MODULE", module);
        jobParams.put("THREAD_POOL", ObjectFactory.getServiceProperty("ads.schedule_export.threadpool"));
        JSONObject retryRepititionTime = new JSONObject();
        retryRepititionTime.put("MINUTES", 5);
        jobParams.put("RETRY_TIME", retryRepititionTime);
        jobParams.put("FAIL_MAX_COUNT", 3);

        // -1 means no start time, so SCHEDULE_TIME is left out of the job.
        if (scheduleTime != -1) {
            jobParams.put("SCHEDULE_TIME", scheduleTime);
        }

        return jobParams;
    }

    /**
     * Registers the job with the scheduler type that matches the frequency: one-time for
     * ONLY_ONCE, periodic for HOURLY and calendar-based for every other value, and returns the
     * schedule id the scheduler assigns.
     */
    public static long triggerSchedule(JSONObject params) throws Exception {

        int scheduleFrequency = params.getInt("EXPORT_FREQUENCY");
        String module = params.getString("MODULE");
        long scheduleId;
        if (scheduleFrequency == ScheduleExportConstants.ExportFrequency.ONLY_ONCE.ordinal()) {

            JSONObject jobParams = ScheduleExportUtil.getJobParams(params, module);
            scheduleId = (long) ObjectFactory.getInstance().getScheduler().addOneTimeSchedule(jobParams, null).get("ScheduleId");
        } else if (scheduleFrequency == ScheduleExportConstants.ExportFrequency.HOURLY.ordinal()) {

            JSONObject jobParams = ScheduleExportUtil.getJobParams(params, module);
            scheduleId = (long) ObjectFactory.getInstance().getScheduler().addPeriodicRepetitiveSchedule(jobParams, null).get("ScheduleId");
        } else {

            JSONObject jobParams = ScheduleExportUtil.getJobParams(params, module);
            scheduleId = (long) ObjectFactory.getInstance().getScheduler().addCalenderRepetitiveSchedule(jobParams, null).get("ScheduleId");
        }
        return scheduleId;
    }

    /**
     * Mirrors triggerSchedule for an existing job: the same frequency picks which update call is
     * used, so changing the frequency of an existing job goes through the update for the new type.
     */
    public static void updateTriggeredSchedule(JSONObject params,long scheduleId) throws Exception {

        int scheduleFrequency = params.getInt("EXPORT_FREQUENCY");
        String module = params.getString("MODULE");
        if (scheduleFrequency == ScheduleExportConstants.ExportFrequency.ONLY_ONCE.ordinal()) {

            JSONObject jobParams = ScheduleExportUtil.getJobParams(params, module);
            ObjectFactory.getInstance().getScheduler().updateOneTimeJob(scheduleId,jobParams);
        } else if (scheduleFrequency == ScheduleExportConstants.ExportFrequency.HOURLY.ordinal()) {

            JSONObject jobParams = ScheduleExportUtil.getJobParams(params, module);
            ObjectFactory.getInstance().getScheduler().updatePeriodicRepetitiveSchedule(scheduleId, jobParams);
        } else {

            JSONObject jobParams = ScheduleExportUtil.getJobParams(params, module);
            ObjectFactory.getInstance().getScheduler().updateCalenderRepetitiveSchedule(scheduleId, jobParams);

        }
    }

    /**
     * Turns the stored configuration into scheduler job parameters; the first run time comes from
     * SCHEDULE_AT for one-time jobs and from getNextSchedule for the others.
     */
    public static JSONObject getJobParams(JSONObject params, String module) {

        int scheduleFrequency = params.getInt("EXPORT_FREQUENCY");
        JSONObject jobParams;
        if (scheduleFrequency == ScheduleExportConstants.ExportFrequency.ONLY_ONCE.ordinal()) {
            JSONObject time = params.getJSONObject("TIME");
            long scheduleAt = time.getLong("SCHEDULE_AT");
            jobParams = ScheduleExportUtil.getJobParams(module, params.getString("SCHEDULE_DISPLAY_NAME"), scheduleAt);
        } else if (scheduleFrequency == ScheduleExportConstants.ExportFrequency.HOURLY.ordinal()) {
            JSONObject configurationParams = new JSONObject();
            configurationParams.put("TIME", params.getJSONObject("TIME"));
            // The frequency passed to getNextSchedule here is the literal 1 rather than the value
            // taken from params.
            configurationParams.put("EXPORT_FREQUENCY", 1);
            long scheduleAt = getNextSchedule(configurationParams);
            jobParams = ScheduleExportUtil.getJobParams(module, params.getString("SCHEDULE_DISPLAY_NAME"), scheduleAt);
            // Hourly jobs repeat on a fixed 60-minute period that starts at the computed first
            // run, given as START_DATE.
            JSONObject reqtime = new JSONObject();
            reqtime.put("DAY", 0);
            reqtime.put("HOUR", 0);
            reqtime.put("MINUTES", 60);
            reqtime.put("SECONDS", 0);
            jobParams.put("TIME", reqtime);
            Date start_date = new Date(scheduleAt);
            jobParams.put("START_DATE", start_date);
        } else {

            JSONObject configurationParams = new JSONObject();
            configurationParams.put("TIME", params.getJSONObject("TIME"));
            configurationParams.put("EXPORT_FREQUENCY", params.getLong("EXPORT_FREQUENCY"));
            long scheduleAt = getNextSchedule(configurationParams);
            jobParams = ScheduleExportUtil.getJobParams(module, params.getString("SCHEDULE_DISPLAY_NAME"), scheduleAt);
            // Calendar jobs get the user's TIME object unchanged, and the scheduler uses it with
            // the repetition type.
            jobParams.put("TIME", params.getJSONObject("TIME"));
            String repititionType = "MONTHLY";
            // Frequency 2 maps to DAILY and 3 to WEEKLY, and any other value that reaches this
            // branch becomes MONTHLY.
            if (scheduleFrequency == 2) {
                repititionType = "DAILY";
            } else if (scheduleFrequency == 3) {
                repititionType = "WEEKLY";
            }

            jobParams.put("REPETITION_TYPE", repititionType);

        }
        return jobParams;
    }
    
    public static void updateScheduleVsTemplateMapping(long exportId,long templateId) throws Exception {
        
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("ExportScheduleVsNotificationTemplates");
        updateQuery.setUpdateColumn("NOTIFICATION_TEMPLATE_ID",templateId);
        updateQuery.setCriteria(new Criteria(Column.getColumn("ExportScheduleVsNotificationTemplates","EXPORT_ID"),exportId,QueryConstants.EQUAL));
        DBHandler.getPersistence().update(updateQuery);
    }

    /**
     * Rewrites only the parameter rows that already exist for the export; a key in exportParams
     * with no stored row is not added.
     */
    public static void updateParams(JSONObject exportParams, JSONObject configurationParams, long exportId) throws Exception {
        
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ExportScheduleParams"));
        sql.addSelectColumn(Column.getColumn("ExportScheduleParams", "*"));
        Criteria crit = new Criteria(Column.getColumn("ExportScheduleParams", "EXPORT_ID"), exportId, QueryConstants.EQUAL);
        sql.setCriteria(crit);
        DataObject dObj = DBHandler.getPersistence().get(sql);
        // EXPORT_FORMAT is copied into exportParams before the loop so both its own row and the
        // SCHEDULE_EXPORT_PARAMS copy get the new format.
        exportParams.put("EXPORT_FORMAT",configurationParams.get("EXPORT_FORMAT"));

        if(!dObj.isEmpty()){
            Iterator rows = dObj.getRows("ExportScheduleParams");
            while(rows.hasNext()){
                Row row = (Row) rows.next();
                String key =row.get("KEY").toString();
                if(key.equals("SCHEDULE_CONFIGURATION_PARAMS") || key.equals("SCHEDULE_EXPORT_PARAMS")){
                    if(key.equals("SCHEDULE_CONFIGURATION_PARAMS")){
                        // The two whole-object rows are replaced with the serialized JSON of the
                        // new objects.
                        row.set("VALUE",configurationParams.toString());
                        dObj.updateRow(row);
                    }
                    else{
                        row.set("VALUE",exportParams.toString());
                        dObj.updateRow(row);
                    }
                }
                else{
                    // A stored key that is absent from the new parameters keeps its old value.
                    if(exportParams.has(key)){
                        row.set("VALUE", exportParams.opt(key));
                        dObj.updateRow(row);
                    }

                }

            }
        }
        DBHandler.getPersistence().update(dObj);
    }

    /**
     * Reads the export id generated for a scheduler job; addSchedule calls it right after
     * inserting the configuration row.
     */
    public static long getExportId(long scheduleId) throws Exception {

        SelectQuery sql = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
        sql.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "*"));

        Criteria crit = new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        sql.setCriteria(crit);

        DataObject dObj = DBHandler.getPersistence().get(sql);
        return (long) dObj.getFirstRow("ExportScheduleConfigurations").get("EXPORT_ID");
    }

    /**
     * Result order follows the rows returned, not the input order, and schedule ids with no
     * configuration row add nothing.
     */
    public static JSONArray getExportIds(JSONArray scheduleids) throws Exception {
        
        Long[] scheduleIds = JSONUtil.toLongArray(scheduleids);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
        sql.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "*"));

        Criteria crit = new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"), scheduleIds, QueryConstants.IN);
        sql.setCriteria(crit);

        DataObject dataObject = DBHandler.getPersistence().get(sql);
        Iterator itr = dataObject.getRows("ExportScheduleConfigurations");
        JSONArray exportIds = new JSONArray();
        while(itr.hasNext()){
            Row row = (Row) itr.next();
            exportIds.put(row.get("EXPORT_ID"));
        }
        return exportIds;
    }

    /**
     * Copies the given history rows onto the export that belongs to a new schedule, carrying over
     * at most the same cap that handleExportHistoryLimits enforces.
     */
    public static void reloadExportHistory(long newScheduleId,DataObject dataObject,long frequency) throws Exception {
        
        Iterator itr = dataObject.getRows("ExportScheduleHistory");
        boolean isHourly = frequency == ScheduleExportConstants.ExportFrequency.HOURLY.ordinal();
        int exportHistoryMaxCount = isHourly ? ScheduleExportConstants.MAX_SCHEDULE_EXPORT_HISTORY_LIMIT_PER_FREQUENCY : ScheduleExportConstants.MAX_SCHEDULE_EXPORT_HISTORY_LIMIT;
        long newExportId = ScheduleExportUtil.getExportId(newScheduleId);
        DataObject dObj = new WritableDataObject();
        // Rows are taken in the order the data object holds them, so with
        // getScheduleExportAndHistoryDO as the source the ones listed first are kept when the cap
        // is reached; HISTORY_ID is not copied, so new ids are generated.
        while(itr.hasNext() && exportHistoryMaxCount>0){
            Row row = (Row) itr.next();
            Row rowExp = new Row("ExportScheduleHistory");
            rowExp.set("EXPORT_ID", newExportId);
            rowExp.set("EXPORT_START_TIME", row.get("EXPORT_START_TIME"));
            rowExp.set("EXPORT_END_TIME", row.get("EXPORT_END_TIME"));
            rowExp.set("DOWNLOAD_PATH", row.get("DOWNLOAD_PATH"));
            rowExp.set("EXPORT_STATUS", row.get("EXPORT_STATUS"));
            rowExp.set("NOTIFICATION_STATUS",row.get("NOTIFICATION_STATUS"));
            rowExp.set("EXPORT_DETAILS", row.get("EXPORT_DETAILS"));
            dObj.addRow(rowExp);
            exportHistoryMaxCount--;
        }
        DBHandler.getPersistence().add(dObj);
    }

    /**
     * Returns the next run time in epoch milliseconds for the configured frequency, working in the
     * schedule's TIME_ZONE so hour and day fields mean local wall-clock time.
     */
    public static Long getNextSchedule(JSONObject configurationParams) {
        
        Calendar calendar = Calendar.getInstance();
        JSONObject time = configurationParams.getJSONObject("TIME");
        TimeZone timeZone = TimeZone.getTimeZone(time.getString("TIME_ZONE"));
        calendar.setTimeZone(timeZone);
        // The current instant is captured before any field is changed, so each branch compares the
        // candidate time against the real now.
        long currentTime = calendar.getTimeInMillis();
        int frequency = configurationParams.getInt("EXPORT_FREQUENCY");
        if(frequency == ScheduleExportConstants.ExportFrequency.ONLY_ONCE.ordinal()){
            long scheduleAt = time.getLong("SCHEDULE_AT");
            // One-time schedules return SCHEDULE_AT unchanged, even if it is already past.
            calendar.setTimeInMillis(scheduleAt);
        }
        else{
            if(frequency == ScheduleExportConstants.ExportFrequency.HOURLY.ordinal()){
                int minute = time.getInt("MINUTES");
                return getHourlyNextSchedule(timeZone,minute);

            }
            else if(frequency == ScheduleExportConstants.ExportFrequency.DAILY.ordinal()){
                // Setting the day to its own value leaves the date as it is; the hour and minute
                // below move the time to today's run slot.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));
                int hour = time.getInt("HOUR");
                int minute = time.getInt("MINUTES");
                calendar.set(Calendar.SECOND,0);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                // If today's slot has passed it moves to tomorrow: at 14:00 with HOUR 9 the result
                // is 9:00 the next day.
                if(currentTime > calendar.getTimeInMillis()){
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
            else if(frequency == ScheduleExportConstants.ExportFrequency.WEEKLY.ordinal()){
                int day = time.getInt("DAY_OF_WEEK");
                int hour = time.getInt("HOUR");
                int minute = time.getInt("MINUTES");
                calendar.set(Calendar.SECOND,0);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                // DAY_OF_WEEK picks that weekday within the calendar's current week, which can lie
                // before today; in that case seven days are added to reach the following week.
                calendar.set(Calendar.DAY_OF_WEEK, day);
                if(currentTime > calendar.getTimeInMillis()){
                    calendar.set(Calendar.DAY_OF_WEEK, day);
                    calendar.add(Calendar.DAY_OF_MONTH, 7);
                }
            }
            else if(frequency == ScheduleExportConstants.ExportFrequency.MONTHLY.ordinal()){
                int date = time.getInt("DATE_OF_MONTH");
                int hour = time.getInt("HOUR");
                int minute = time.getInt("MINUTES");
                // Calendar is lenient by default, so a date beyond the month's length rolls over,
                // for example 31 in a 30-day month becomes the 1st of the next month.
                calendar.set(Calendar.DAY_OF_MONTH, date);
                calendar.set(Calendar.SECOND,0);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                // A slot that is already past this month moves one month ahead, keeping the day,
                // hour and minute.
                if(currentTime > calendar.getTimeInMillis()){
                    calendar.add(Calendar.MONTH, 1);
                }
            }
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Creation has to run in this order: the scheduler id comes first, the configuration row is
     * then inserted with it, and the export id generated by that insert keys the template mapping
     * and the parameter rows.
     */
    public static void addSchedule(JSONObject scheduleParams) throws Exception {
        
        JSONObject configurationParams = scheduleParams.getJSONObject("SCHEDULE_CONFIGURATION_PARAMS");
        JSONObject exportParams = scheduleParams.getJSONObject("SCHEDULE_EXPORT_PARAMS");
        long userId = (long) scheduleParams.get("userId");
        int export_type = exportParams.getInt("EXPORT_TIME_TYPE");
        long scheduleId = ScheduleExportUtil.triggerSchedule(configurationParams);
        ScheduleExportUtil.addToSchedule(configurationParams,userId,scheduleId,export_type);
        long exportId = ScheduleExportUtil.getExportId(scheduleId);
        ScheduleExportUtil.mappingScheduleVsTemplate(configurationParams.getLong("NOTIFICATION_TEMPLATE_ID"),exportId);
        ScheduleExportUtil.addToParams(exportParams,configurationParams, exportId);
    }

    /**
     * Changes the state in the scheduler first and then the STATUS parameter rows of the matching
     * exports, so both records share the same flag.
     */
    public static void enableDisableSchedule(JSONObject enableDisableObj) throws Exception {

        JSONArray scheduleIds = enableDisableObj.getJSONArray("scheduleIds");
        boolean status = enableDisableObj.getBoolean("status");
        ObjectFactory.getInstance().getScheduler().enableOrDisableSchedule(scheduleIds,status);
        JSONArray exportIds = ScheduleExportUtil.getExportIds(scheduleIds);
        ScheduleExportUtil.enableOrDisableSchedule(exportIds,status);
    }

    /**
     * Updates an existing schedule from a caller-supplied data object expected to hold its
     * ExportScheduleConfigurations row, then refreshes the template link and the parameter rows.
     */
    public static void updateSchedule(JSONObject scheduleParams) throws Exception {
        
        long exportId = scheduleParams.getLong("exportId");
        DataObject dataObject = (DataObject) scheduleParams.get("exportHistoryDO");
        JSONObject configurationParams = scheduleParams.getJSONObject("SCHEDULE_CONFIGURATION_PARAMS");
        JSONObject exportParams = scheduleParams.getJSONObject("SCHEDULE_EXPORT_PARAMS");
        long scheduleAt = ScheduleExportUtil.getNextSchedule(configurationParams);
        // NEXT_SCHEDULE is stored inside exportParams, so updateParams saves it as part of the
        // SCHEDULE_EXPORT_PARAMS copy and in its own row if one exists.
        exportParams.put("NEXT_SCHEDULE",scheduleAt);
        long notificationId = configurationParams.getLong("NOTIFICATION_TEMPLATE_ID");
        // With an empty data object only the template mapping and parameters are updated and the
        // configuration row is left as it was.
        if (!dataObject.isEmpty()) {
            Row rowExp = dataObject.getFirstRow("ExportScheduleConfigurations");
            rowExp.set("SCHEDULE_DISPLAY_NAME", configurationParams.get("SCHEDULE_DISPLAY_NAME"));
            rowExp.set("EXPORT_FREQUENCY", configurationParams.get("EXPORT_FREQUENCY"));
            // Uses the same format mapping as addToSchedule.
            int exportFormat = configurationParams.getInt("EXPORT_FORMAT");
            rowExp.set("EXPORT_FORMAT", exportFormat == 1 ? "PDF" : exportFormat == 2 ? "CSV" : exportFormat == 3 ? "XLSX" : exportFormat == 4 ? "HTML" : "CSV");
            rowExp.set("EXPORT_TIME_TYPE", exportParams.get("EXPORT_TIME_TYPE"));
            dataObject.updateRow(rowExp);
            DBHandler.getPersistence().update(dataObject);
        }
        ScheduleExportUtil.updateScheduleVsTemplateMapping(exportId,notificationId);
        ScheduleExportUtil.updateParams(exportParams,configurationParams,exportId);
    }
    
    /**
     * Returns the module stored in TABLE_NAME by addToSchedule; the result is used to look up the
     * module's adapter.
     */
    public static String getModuleName(long scheduleId) throws DataAccessException
    {
        Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        DataObject dataObject = DBHandler.getPersistence().get("ExportScheduleConfigurations",criteria);
        return dataObject.getRow("ExportScheduleConfigurations").get("TABLE_NAME").toString();
    }

	/**
	 * Gathers the FILE_NAME of every ADSExportHistory row for the given export ids, read through
	 * the cached read persistence.
	 */
	public static ArrayList<String> getExportFiles(JSONArray exportids) throws Exception
	{
		Long[] exportIds = JSONUtil.toLongArray(exportids);
		SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ADSExportHistory"));
		sQuery.addSelectColumn(Column.getColumn("ADSExportHistory", "*"));
		Criteria crit = new Criteria(Column.getColumn("ADSExportHistory", "EXPORT_ID"), exportIds, QueryConstants.IN);
		sQuery.setCriteria(crit);
		DataObject dObject = DBHandler.getCachedReadPersistence().get(sQuery);
		Iterator iter = dObject.getRows("ADSExportHistory");
		ArrayList<String> filesName = new ArrayList<>();
		while (iter.hasNext()) {
			Row row = (Row) iter.next();
			filesName.add(row.get("FILE_NAME").toString());
		}
		return filesName;
	}

    /**
     * Runs one select and one update per export id, setting only the STATUS parameter row to the
     * given flag and leaving the others unchanged.
     */
    public static void enableOrDisableSchedule(JSONArray exportIds, boolean status) throws Exception {

        for (int i = 0; i < exportIds.length(); i++) {
            long exportId=exportIds.getLong(i);
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ExportScheduleParams"));
            sql.addSelectColumn(Column.getColumn("ExportScheduleParams", "*"));
            Criteria crit = new Criteria(Column.getColumn("ExportScheduleParams", "EXPORT_ID"), exportId, QueryConstants.EQUAL);
            sql.setCriteria(crit);
            DataObject dObj = DBHandler.getPersistence().get(sql);

            if (!dObj.isEmpty()) {
                Iterator rows = dObj.getRows("ExportScheduleParams");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    String key = row.get("KEY").toString();

                    if (key.equals("STATUS")) {
                        row.set("VALUE", status);
                        dObj.updateRow(row);
                    }
                }
            }
            DBHandler.getPersistence().update(dObj);
        }

    }

    /**
     * Computes the start and end instants of a reporting window in the current user's personalized
     * time zone; an unmatched type yields an object holding only dateTimeFilter.
     */
    public static JSONObject getStartAndEndTime(int exportTimeType) throws JSONException {
        
        JSONObject date = new JSONObject();
        JSONObject dateTimeObj = PersonalizeUtil.getDateTimeFormat(UserHandler.getUserId());
        TimeZone timeZone = TimeZone.getTimeZone(dateTimeObj.getString("TIME_ZONE_STRING"));
        Calendar calendar = Calendar.getInstance(timeZone);
        LOGGER.log(Level.FINE,"getStartAndEndTime:: Timezone: {0} and time: {1} and timeInMillis: {2}",new Object[]{calendar.getTimeZone(),calendar.getTime(),calendar.getTimeInMillis()});
        if (exportTimeType == ScheduleExportConstants.ExportTimeRange.PREVIOUS_HOUR.ordinal()) {
            
            // Whole previous hour: at 14:25 this gives 13:00:00 to 13:59:59; milliseconds keep
            // their current value.
            calendar.add(Calendar.HOUR,-1);
            calendar.set(Calendar.SECOND,0);
            calendar.set(Calendar.MINUTE, 0);
            date.put("startDate",calendar.getTimeInMillis());
            calendar.set(Calendar.SECOND,59);
            calendar.set(Calendar.MINUTE, 59);
            date.put("endDate",calendar.getTimeInMillis());

        }
        else if (exportTimeType == ScheduleExportConstants.ExportTimeRange.LAST_1_HOUR.ordinal()) {
            
            // A rolling hour plus one second: the start is now minus 1:00:01 and the end is the
            // current instant.
            calendar.add(Calendar.MINUTE,-60);
            calendar.add(Calendar.SECOND,-1);
            date.put("startDate",calendar.getTimeInMillis());
            calendar = Calendar.getInstance();
            date.put("endDate",calendar.getTimeInMillis());
        }
        else if (exportTimeType == ScheduleExportConstants.ExportTimeRange.PREVIOUS_DAY.ordinal()) {
            
            // Whole previous day from 00:00:00 to 23:59:59 in the user's zone.
            calendar.add(Calendar.DATE,-1);
            calendar.set(Calendar.SECOND,0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            date.put("startDate",calendar.getTimeInMillis());
            calendar.set(Calendar.SECOND,59);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.HOUR_OF_DAY,23);
            date.put("endDate",calendar.getTimeInMillis());
        }
        else if (exportTimeType == ScheduleExportConstants.ExportTimeRange.LAST_24_HOURS.ordinal()) {
            
            calendar.add(Calendar.HOUR,-24);
            calendar.add(Calendar.SECOND,-1);    
            date.put("startDate",calendar.getTimeInMillis());
            calendar = Calendar.getInstance();
            date.put("endDate",calendar.getTimeInMillis());
        }
        else if (exportTimeType == ScheduleExportConstants.ExportTimeRange.PREVIOUS_WEEK.ordinal()) {
            
            // i is the number of days since the calendar's first day of the week: with Sunday
            // first and today Wednesday, (4 - 1 + 7) % 7 = 3, so stepping back 3 + 7 = 10 days
            // reaches the previous week's Sunday.
            int i = (calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7;
            calendar.add(Calendar.DATE, -i - 7);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            date.put("startDate",calendar.getTimeInMillis());
            // Six days on from that start is the last day of the same week, closed at 23:59:59.
            calendar.add(Calendar.DATE, 6);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            date.put("endDate",calendar.getTimeInMillis());
        }
        else if (exportTimeType == ScheduleExportConstants.ExportTimeRange.LAST_7_DAYS.ordinal()) {
            
            // Going back 6 days makes a seven-day span that includes today.
            calendar.add(Calendar.DATE,-6);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            date.put("startDate",calendar.getTimeInMillis());
            // The end is taken from a fresh Calendar in the JVM default time zone and set to
            // 23:59:59 there.
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            date.put("endDate",calendar.getTimeInMillis());
        }
        else if (exportTimeType == ScheduleExportConstants.ExportTimeRange.PREVIOUS_MONTH.ordinal()) {
            
            // Setting day 1 and stepping back a day lands on the last day of the previous month,
            // which gives the end; setting day 1 again then gives that month's start.
            calendar.set(Calendar.DAY_OF_MONTH,1);
            calendar.add(Calendar.DATE,-1);
            calendar.set(Calendar.SECOND,59);
            calendar.set(Calendar.MINUTE,59);
            calendar.set(Calendar.HOUR_OF_DAY,23);
            date.put("endDate",calendar.getTimeInMillis());
            calendar.set(Calendar.DAY_OF_MONTH,1);
            calendar.set(Calendar.SECOND,0);
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.HOUR_OF_DAY,0);
            date.put("startDate",calendar.getTimeInMillis());
            
        }
        else if (exportTimeType == ScheduleExportConstants.ExportTimeRange.LAST_30_DAYS.ordinal()) {
            
            // Going back 29 days gives 30 calendar days including today; the end is built the same
            // way as for the last 7 days.
            calendar.add(Calendar.DATE,-29);    
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            date.put("startDate",calendar.getTimeInMillis());
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            date.put("endDate",calendar.getTimeInMillis());
        }
        // dateTimeFilter is always written as 0, whatever the range type.
        date.put("dateTimeFilter", 0);
        return date;
    }

    /**
     * Clears both cache entries kept for a schedule, keyed by the id and by the id with "_failed"
     * appended, for example "42" and "42_failed".
     */
    public static void deleteCacheHandlings(long scheduleId) {

        CacheHandler.removeCache(String.valueOf(scheduleId));
        CacheHandler.removeCache(scheduleId + "_failed");
    }

    /**
     * Deletes schedules in a set order: history files (optional), then scheduler jobs, then
     * configuration rows.
     */
    public static void deleteSchedules(JSONObject scheduleObj) throws Exception{
        
        boolean deleteHistoryFiles = scheduleObj.optBoolean("deleteHistoryFiles");
        JSONArray scheduleIds = scheduleObj.getJSONArray("scheduleIds");
        // The module is looked up from the first id only, so all ids passed together are handled
        // by that module's adapter.
        long scheduleId = scheduleIds.getLong(0);
        // This lookup reads the configuration row, so it has to run before that row is deleted
        // below.
        String module = ScheduleExportUtil.getModuleName(scheduleId);
        if(deleteHistoryFiles) {
            ScheduleExportModuleAdapter scheduleExportModuleAdapter = (ScheduleExportModuleAdapter) ObjectFactory.getInstance().getImpl(module+"_SCHEDULE_EXPORT_IMPL_CLASS");
            scheduleExportModuleAdapter.removeScheduleHistoryFiles(scheduleIds,false);
        }
        ObjectFactory.getInstance().getScheduler().deleteSchedule(scheduleIds);
        Long[] scheduleids = JSONUtil.toLongArray(scheduleIds);
        DeleteQueryImpl deleteQuery = new DeleteQueryImpl("ExportScheduleConfigurations");
        Criteria crit = new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"), scheduleids, QueryConstants.IN);
        deleteQuery.setCriteria(crit);
        DBHandler.getPersistence().delete(deleteQuery);
        LOGGER.log(Level.INFO, "Schedules deleted successfully for Ids: {0}",scheduleIds);
    }

    /**
     * Filters an already loaded parameters data object in memory instead of querying; returns null
     * when it is empty or holds no row for that export and key.
     */
    public static Object getExportScheduleParamsValue(DataObject dataObject, long exportId, String paramName) throws DataAccessException {
        
        Criteria scheduleIdCriteria = new Criteria(Column.getColumn("ExportScheduleParams", "EXPORT_ID"), exportId, QueryConstants.EQUAL);
        Criteria paramCriteria = new Criteria(Column.getColumn("ExportScheduleParams", "KEY"), paramName, QueryConstants.EQUAL);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getRow("ExportScheduleParams",scheduleIdCriteria.and(paramCriteria));
            if (row != null) {
                return row.get("VALUE");
            }
        }
        return null;
    }
    
    /**
     * Loads every parameter row for the given exports in one query, for repeated lookups with
     * getExportScheduleParamsValue.
     */
    public static DataObject getExportScheduleParamsDO(Long[] exportIds) throws DataAccessException{
        
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ExportScheduleParams"));
        sql.addSelectColumn(Column.getColumn("ExportScheduleParams", "*"));
        Criteria crit = new Criteria(Column.getColumn("ExportScheduleParams", "EXPORT_ID"), exportIds, QueryConstants.IN);
        sql.setCriteria(crit);
        return DBHandler.getPersistence().get(sql);
    }
    
    /**
     * Returns the stored DOWNLOAD_PATH of one history row, or null when no row has that id.
     */
    public static String getDownloadFile(long historyId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ExportScheduleHistory", "HISTORY_ID"), historyId, QueryConstants.EQUAL);
        DataObject dobj = DBHandler.getPersistence().get("ExportScheduleHistory", crit);
        return dobj.getRow("ExportScheduleHistory")!=null ? dobj.getRow("ExportScheduleHistory").get("DOWNLOAD_PATH").toString():null;
    }
    
    /**
     * Copies the stream to the response in 32 KB chunks; try-with-resources closes both the input
     * and the response output stream when done or on error.
     */
    protected static void fillResponse(String contentType, HttpServletResponse response, InputStream inputStream)
        throws IOException {

        response.setContentType(contentType);
        try(BufferedInputStream bin = new BufferedInputStream(inputStream);
            BufferedOutputStream bout = new BufferedOutputStream(response.getOutputStream())) {
            byte[] buff = new byte[32768];
            int len;
            while((len = bin.read(buff)) > 0) {
                bout.write(buff, 0, len);
            }
        }
    }

    /**
     * Moves every schedule that uses the given template to another template of the same module,
     * chosen by subqueries run inside the database.
     */
    public static void remapDefaultToDeletedTemplates(long templateId) throws DataAccessException {

        SelectQueryImpl selQuery = new SelectQueryImpl(new Table("ADSNotificationTemplates"));
        selQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates","MODULE_ID"));
        selQuery.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplates","NOTIFICATION_TEMPLATE_ID"),templateId, QueryConstants.EQUAL));
        // Subquery giving the module of the template being replaced.
        Column moduleColumn = new DerivedColumn("MODULE_ID",selQuery);
        SelectQueryImpl subSelQuery = new SelectQueryImpl(new Table("ADSNotificationTemplates"));
        subSelQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates","NOTIFICATION_TEMPLATE_ID"));
        subSelQuery.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplates","MODULE_ID"),moduleColumn,QueryConstants.EQUAL));
        // The range keeps only the first template returned for that module, and that one becomes
        // the replacement.
        subSelQuery.setRange(new Range(0, 1));
        Column defaultTemplateIdColumn = new DerivedColumn("NOTIFICATION_TEMPLATE_ID",subSelQuery);
        // The parameter JSON must be rewritten first, because updateTemplateParam finds its rows
        // by joining on the old template id, which the mapping update below replaces.
        updateTemplateParam(defaultTemplateIdColumn,templateId); 
        UpdateQueryImpl updateQuery = new UpdateQueryImpl("ExportScheduleVsNotificationTemplates");
        updateQuery.setUpdateColumn("NOTIFICATION_TEMPLATE_ID",defaultTemplateIdColumn);
        updateQuery.setCriteria(new Criteria(Column.getColumn("ExportScheduleVsNotificationTemplates","NOTIFICATION_TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
        DBHandler.getPersistence().update(updateQuery);
    }

    /**
     * Rewrites NOTIFICATION_TEMPLATE_ID inside the SCHEDULE_CONFIGURATION_PARAMS JSON of every
     * export linked to the given template, so the stored copy matches the new mapping.
     */
    public static void updateTemplateParam(Column defaultTemplateIdColumn, long templateId) throws DataAccessException {

        SelectQueryImpl selectQuery = new SelectQueryImpl(new Table("ExportScheduleParams"));
        selectQuery.addJoin(new Join("ExportScheduleParams","ExportScheduleVsNotificationTemplates", new String[] {"EXPORT_ID"},new String[] {"EXPORT_ID"}, Join.INNER_JOIN));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleParams","PARAM_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleParams","EXPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleParams","KEY"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleParams","VALUE"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleVsNotificationTemplates", "UNIQUE_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleVsNotificationTemplates", "EXPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleVsNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
        Criteria criteria = new Criteria(Column.getColumn("ExportScheduleVsNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"),templateId,QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ExportScheduleParams","KEY"),"SCHEDULE_CONFIGURATION_PARAMS",QueryConstants.EQUAL));
        selectQuery.setCriteria(criteria);
        DataObject dataObject = DBHandler.getPersistence().get(selectQuery);
        // A size of -1 is treated here as no matching rows, and nothing is updated.
        if(dataObject.size("ExportScheduleParams")==-1){
            return;
        }
        Iterator itr = dataObject.getRows("ExportScheduleParams");
        Criteria crit = new Criteria(Column.getColumn("ADSNotificationTemplates","NOTIFICATION_TEMPLATE_ID"),defaultTemplateIdColumn, QueryConstants.EQUAL);
        // The derived column is resolved to an actual id once, then the same value is written into
        // every matching row.
        Object defaultTemplateId = DBHandler.getPersistence().get("ADSNotificationTemplates",crit).getFirstRow("ADSNotificationTemplates").get("NOTIFICATION_TEMPLATE_ID");

        while(itr.hasNext()){
            Row row = (Row) itr.next();
            JSONObject confParams = new JSONObject(row.get("VALUE").toString());
            confParams.put("NOTIFICATION_TEMPLATE_ID",defaultTemplateId);
            row.set("VALUE",confParams);
            dataObject.updateRow(row);
        }
        DBHandler.getPersistence().update(dataObject);
    }
    
    /**
     * Counts the given schedules whose STATUS parameter is true; -1 from size is reported as 0.
     */
    public static long getEnabledCount(JSONArray scheduleIds) throws Exception{
        
        Long[] exportIds =JSONUtil.toLongArray(getExportIds(scheduleIds));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ExportScheduleParams"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleParams", "EXPORT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleParams","PARAM_ID"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleParams", "KEY"));
        selectQuery.addSelectColumn(Column.getColumn("ExportScheduleParams", "VALUE"));
        Criteria criteria = new Criteria(Column.getColumn("ExportScheduleParams", "KEY"),"STATUS",QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ExportScheduleParams","VALUE"),true, QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ExportScheduleParams", "EXPORT_ID"), exportIds, QueryConstants.IN));
        selectQuery.setCriteria(criteria);
        long count = DBHandler.getPersistence().get(selectQuery).size("ExportScheduleParams");
        return count == -1 ? 0:count;
    }

    /**
     * Returns the single history row for the id, or null when it does not exist.
     */
    public static Row getExortHistoryDO(long historyId) throws DataAccessException {

        Criteria criteria = new Criteria(Column.getColumn("ExportScheduleHistory","HISTORY_ID"),historyId,QueryConstants.EQUAL);
        DataObject dataObject = DBHandler.getPersistence().get("ExportScheduleHistory", criteria);
        return dataObject.isEmpty()?null:dataObject.getFirstRow("ExportScheduleHistory");
    }

    /**
     * Admins may act on any schedule; other users only when every listed schedule belongs to them.
     */
    public static boolean canPerformOperation(long userId, JSONArray scheduleIds) throws Exception {

        if(UserHandler.isAdmin(userId)){
            return true;
        }
        Criteria criteria = new Criteria(Column.getColumn("ExportScheduleConfigurations", "SCHEDULE_ID"),JSONUtil.toLongArray(scheduleIds),QueryConstants.IN); 
        criteria = criteria.and(new Criteria(Column.getColumn("ExportScheduleConfigurations", "USER_ID"),userId,QueryConstants.EQUAL));
        DataObject dataObject = DBHandler.getPersistence().get("ExportScheduleConfigurations", criteria);
        // The match count must equal the input length, so an id listed twice, as in [5,5], gives 1
        // row against a length of 2 and is refused.
        return dataObject.size("ExportScheduleConfigurations") == scheduleIds.length();
    }

    /**
     * Returns the next run at the given minute of an hour in the given zone, built as a local
     * date-time and converted with ZonedDateTime so daylight-saving offsets are applied.
     */
    public static long getHourlyNextSchedule(TimeZone timeZone, int minute) {
        
        Calendar calendar = Calendar.getInstance(timeZone);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        // the next run falls in the following hour once the given minute has passed
        boolean nextHour = min>minute;
        // The string is built unpadded to match DEFAULT_DATE_FORMAT, with the target minute and
        // zero seconds.
        String dateString = year+"-"+month+"-"+day+" "+hour+":"+minute+":0";
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DEFAULT_DATE_FORMAT);
        ZonedDateTime zonedDateTime = ZonedDateTime.of(LocalDateTime.parse(dateString,formatter), ZoneId.of(timeZone.getID()));
        // At 10:47 with minute 30 this gives 11:30, at 10:20 it gives 10:30; when the current
        // minute equals the target, the same hour's time is returned.
        if (nextHour) {
            zonedDateTime = zonedDateTime.plusHours(1);
        }
        return zonedDateTime.toInstant().toEpochMilli();
    }
}
