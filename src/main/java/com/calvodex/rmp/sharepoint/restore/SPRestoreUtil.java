/*
 * Static helpers that record a SharePoint restore run in the database, report its progress and
 * results, and clean up after an interrupted run. A run starts with one RMPSPRestoreOperation row
 * created by populateRestoreOperation, and updateRestoreStatus later writes its final counts and
 * duration to that row. Per-step rows in RMPSPRestoreSteps, plus sub-step warnings in
 * RMPSPOperationSubSteps, are read back into JSON shapes for summaries, paged step lists and
 * download listings. Each result is mirrored into the usage tracker through MeTrackerUtil. Step
 * TITLE and MESSAGE columns hold JSON arrays of a resource key plus arguments, and
 * parseJSONToString turns them into display text.
 */
package com.calvodex.rmp.sharepoint.restore;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.DateUtil;
import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.OperationType;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.calvodex.rmp.metracker.MeTrackerUtil;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.StepMessage;
import com.calvodex.rmp.sharepoint.StepTitle;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static methods. Every public method except populateRestoreOperation catches
 * its own exceptions, logs them, and returns an empty or default value instead of throwing.
 */
public class SPRestoreUtil 
{
    /**
     * Creates the QUEUED operation row, opens an audit entry, counts the sites involved by type
     * and registers the run with the usage tracker. It returns {restoreId, auditPK, jobName}.
     * JOB_NAME and SP_ACCOUNT_ID must be present, and a missing key or a failed lookup throws to
     * the caller. Because the tenant lookup and audit entry come before the row is added, a
     * failure there leaves no operation row behind.
     */
    public static JSONObject populateRestoreOperation(JSONObject inputParams, String initiator, Date restoreStartTime, SPConstants.SPOperationType spOperationType) throws Exception
    {
        DataObject dObj = CommonUtil.getPersistence().constructDataObject();
        Row insertRow = new Row("RMPSPRestoreOperation");
        // Fills the row's generated columns, so RESTORE_IDENTIFIER can be read below before the
        // row is persisted.
        DataAccess.generateValues(insertRow);
        insertRow.set("RESTORE_JOB_NAME", inputParams.getString("JOB_NAME"));
        insertRow.set("STATUS", SPConstants.OperationStatus.QUEUED.getId());
        insertRow.set("RESTORE_DURATION", 0L);
        insertRow.set("INITIATOR", initiator);
        insertRow.set("RESTORE_TIME", DateUtil.DateToTimestamp(restoreStartTime));
        insertRow.set("SP_ACCOUNT_ID", inputParams.getLong("SP_ACCOUNT_ID"));
        insertRow.set("BACKUP_OPERATION_ID", inputParams.getLong("BACKUP_OPERATION_ID"));
        insertRow.set("RESTORE_ITEMS_COUNT", 0L);
        // The operation kind is stored as the enum ordinal, so reordering SPOperationType
        // constants would change stored values.
        insertRow.set("OPERATION_ID", spOperationType.ordinal());
        dObj.addRow(insertRow);
        long restoreIdentifier = (long) insertRow.get("RESTORE_IDENTIFIER");
        String organizationName = SPConfigurationServer.getSPAccountDetails(inputParams.getLong("SP_ACCOUNT_ID"), false).getString("TENANT_NAME");   
        // The audit label is the job name followed by the tenant in parentheses, for example
        // "Nightly (contoso)". The numeric code chosen depends on whether the operation ordinal is
        // 1.
        long auditPK = SPConstants.fillAuditDetails(RMPAuditHandler.RMP_RECOVERY, inputParams.getString("JOB_NAME") + " (" + organizationName + ")", spOperationType.ordinal() == 1 ? 70 : 73, "Running");
        CommonUtil.getPersistence().add(dObj);
        // Per-type site counters, all zero when neither SITE_TYPE nor sitesFilter is supplied.
        long spSitesCount = 0,odSitesCount = 0,teamsCount = 0;
        // A single-site restore passes SITE_TYPE directly. Types 0, 1 and 2 each add one to their
        // counter, and any other value adds nothing.
        if(inputParams.has("SITE_TYPE"))
        {
            int siteType = inputParams.getInt("SITE_TYPE");
            switch(siteType)
            {
                case 0: spSitesCount += 1;
                        break;
                case 1: odSitesCount += 1;
                        break;
                case 2: teamsCount += 1;
                        break;
            }
        }
        else if(inputParams.has("sitesFilter"))
        {
            JSONObject sitesFilter = inputParams.getJSONObject("sitesFilter");
            Boolean isSelectedAll = sitesFilter.getBoolean("isSelectedAll");
            // "Select all" mode counts every site tied to the given BACKUP_JOB_ID through
            // RMPSPBackupObjects, leaving out the sites listed under "unselected".
            if(isSelectedAll)
            {
                SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPSites"));
                query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_ID"));
                query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_TYPE"));
                Join join=new Join("RMPSPSites","RMPSPBackupObjects",new String[]{"SITE_ID"},new String[]{"SITE_ID"},2);
                query.addJoin(join);
                Criteria criteria = new Criteria(Column.getColumn("RMPSPBackupObjects", "BACKUP_JOB_ID"), inputParams.getInt("BACKUP_JOB_ID"), 0);
                JSONArray unselectedSites = sitesFilter.getJSONArray("unselected");
                // The exclusion condition is added only when the list is non-empty, so an empty
                // array does not produce an empty value list in the query.
                if(unselectedSites.length() > 0)
                {
                    int[] unselectedSiteIds = new int[unselectedSites.length()];
                    for(int i = 0; i < unselectedSites.length(); i++)
                    {
                        unselectedSiteIds[i] = unselectedSites.getJSONObject(i).getInt("siteId");
                    }
                    Criteria exculdeCriteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), unselectedSiteIds, 9);
                    criteria = criteria.and(exculdeCriteria);
                }
                query.setCriteria(criteria);
                DataObject dObject = CommonUtil.getPersistence().get(query);
                if(!dObject.isEmpty())
                {
                    Iterator iterator = dObject.getRows("RMPSPSites");
                    while (iterator.hasNext()) 
                    {
                        Row row = (Row) iterator.next();
                        int sitetype = (int) row.get("SITE_TYPE");
                        switch(sitetype)
                        {
                            case 0: spSitesCount += 1;
                                    break;
                            case 1: odSitesCount += 1;
                                    break;
                            case 2: teamsCount += 1;
                                    break;
                        }
                    }
                }
            }
            else
            {
                // Explicit selection runs one lookup per selected siteId. An id with no RMPSPSites
                // row adds nothing, and a repeated id is counted again.
                JSONArray selectedSites = sitesFilter.getJSONArray("selectedSites");
                for(int i = 0; i < selectedSites.length(); i++)
                {
                    int siteId = selectedSites.getJSONObject(i).getInt("siteId");
                    Criteria criteria = new Criteria(Column.getColumn("RMPSPSites", "SITE_ID"), siteId, 0);
                    DataObject dataObject= CommonUtil.getPersistenceLite().get("RMPSPSites", criteria);
                    if(!dataObject.isEmpty())
                    {
                        Iterator iterator = dataObject.getRows("RMPSPSites");
                        while(iterator.hasNext()) 
                        {
                            Row row = (Row) iterator.next();
                            int sitetype = (int) row.get("SITE_TYPE");
                            switch(sitetype)
                            {
                                case 0: spSitesCount += 1;
                                        break;
                                case 1: odSitesCount += 1;
                                        break;
                                case 2: teamsCount += 1;
                                        break;
                            }
                        }
                    }
                }
            }
        }
        // Tracker record keyed by the new restore identifier. REPOSITORY_ID is -1 and the
        // per-object count array starts empty, and updateRestoreStatus fills it in later.
        HashMap<String,Object> meTrackerInfo = new HashMap<String,Object>();
        meTrackerInfo.put("ACCOUNT_ID", inputParams.getLong("SP_ACCOUNT_ID"));
        meTrackerInfo.put("OPERATION_ID", restoreIdentifier);
        meTrackerInfo.put("MODULE_ID", com.calvodex.rmp.metracker.MeTrackerUtil.Module.SHAREPOINT_ONLINE.ordinal());
        meTrackerInfo.put("OPERATION_TYPE", com.calvodex.rmp.constants.OperationType.Restore.ordinal());
        meTrackerInfo.put("REPOSITORY_ID", -1L);
        meTrackerInfo.put("START_TIME", new Timestamp(Calendar.getInstance().getTime().getTime()));
        meTrackerInfo.put("STATUS", SPConstants.OperationStatus.QUEUED.getId());
        meTrackerInfo.put("STATUS_MESSAGE", "EXCHANGE " + com.calvodex.rmp.constants.OperationType.Restore.name() + " " + SPConstants.OperationStatus.QUEUED.name());
        meTrackerInfo.put("INITIATOR", initiator);
        JSONArray objects = new JSONArray();
        objects.put("SHAREPOINT_SITES");
        JSONArray objectsCount = new JSONArray();
        meTrackerInfo.put("OBJECTS_ARRAY", objects.toString());
        meTrackerInfo.put("OBJECTS_COUNT", objectsCount.toString());
        meTrackerInfo.put("SP_SITES_COUNT", spSitesCount);
        meTrackerInfo.put("OD_SITES_COUNT", odSitesCount);
        meTrackerInfo.put("TEAMS_COUNT", teamsCount);
        com.calvodex.rmp.metracker.MeTrackerUtil.insertOperationInfo(meTrackerInfo);
        JSONObject retObj = new JSONObject().put("restoreId", restoreIdentifier).put("auditPK", auditPK).put("jobName", inputParams.getString("JOB_NAME"));      
        return retObj;
    }  
    
    /**
     * Writes the final status, the item counts and the elapsed seconds to the operation row, then
     * pushes the same figures to the tracker under the same identifier. Any failure, including a
     * missing row, is only logged, so callers get no signal.
     */
    public static void updateRestoreStatus(long restoreId,SPConstants.OperationStatus status,long totalItemsCount,long successCount,long failedCount, long skippedCount)
    {
        try
        {
            Criteria criteria1 = new Criteria(Column.getColumn("RMPSPRestoreOperation", "RESTORE_IDENTIFIER"), Long.valueOf(restoreId), 0);
            DataObject dataObject = CommonUtil.getPersistence().get("RMPSPRestoreOperation", criteria1);
            Row updateRow = dataObject.getFirstRow("RMPSPRestoreOperation");
            Timestamp restoreStartTime = (Timestamp) updateRow.get("RESTORE_TIME");
            // The current time is formatted as "yyyy-MM-dd HH:mm:ss" and parsed back, which drops
            // the sub-second part before the difference is taken.
            long currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(DateUtil.DateToTimestamp(Calendar.getInstance().getTime())).getTime();
            // Elapsed whole seconds. For a start of 10:00:00 and a current time of 10:05:30, the
            // result is 330000 ms / 1000 = 330.
            long duration = (currentTime - restoreStartTime.getTime())/1000;
            updateRow.set("RESTORE_DURATION", duration);
            updateRow.set("RESTORE_ITEMS_COUNT", totalItemsCount);
            updateRow.set("SUCCESS_COUNT", successCount);
            updateRow.set("FAILURE_COUNT", failedCount);
            updateRow.set("SKIPPED_COUNT", skippedCount);
            updateRow.set("STATUS", status.getId());
            dataObject.updateRow(updateRow);
            CommonUtil.getPersistence().update(dataObject);  
            HashMap<String,Object> meTrackerInfo = new HashMap<String,Object>();
            JSONArray objectsCount = new JSONArray();
            // The tracker gets a one-element array with the sum of processed items. For 40
            // successes, 3 failures and 2 skips it holds [45].
            objectsCount.put(successCount + failedCount + skippedCount);
            meTrackerInfo.put("OBJECTS_COUNT", objectsCount.toString());
            meTrackerInfo.put("DURATION", duration);
            meTrackerInfo.put("ITEMS_COUNT", totalItemsCount);
            meTrackerInfo.put("SUCCESS_COUNT", successCount);
            // Skipped items are reported to the tracker as warnings.
            meTrackerInfo.put("WARNING_COUNT", skippedCount);        
            meTrackerInfo.put("FAILURE_COUNT", failedCount);
            meTrackerInfo.put("STATUS", status.getId());
            meTrackerInfo.put("STATUS_MESSAGE", "SHAREPOINT RESTORE " + status.name());
            com.calvodex.rmp.metracker.MeTrackerUtil.updateOperationInfo(restoreId, com.calvodex.rmp.metracker.MeTrackerUtil.Module.SHAREPOINT_ONLINE.ordinal(), com.calvodex.rmp.constants.OperationType.Restore.ordinal(), meTrackerInfo);            
        }
        catch(Exception ex)
        {
            LogWriter.sharepoint.severe("Exception in SPRestoreUtil.updateRestoreStatus(): "+LogWriter.getStackTrace(ex));
        }
    }
    
    /**
     * Builds the summary card for one restore: the operation row's fields, the total site count
     * taken from the enumeration step, and the number of completed site steps. If the operation
     * row is missing, only the two site counts appear. If an error occurs partway, the fields
     * filled so far are still returned.
     */
    public static JSONObject formRestoreStepsSummary(Long restoreIdentifier)
    {
        JSONObject restoreSummary = new JSONObject();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPRestoreOperation"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "RESTORE_IDENTIFIER"), restoreIdentifier, 0);
            query.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "*"));
            query.setCriteria(criteria);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            if(!dataObject.isEmpty()) 
            {
                Row row = dataObject.getFirstRow("RMPSPRestoreOperation");
                restoreSummary.put("RESTORE_NAME", row.get("RESTORE_JOB_NAME"));
                restoreSummary.put("START_TIME", DateTimeUtil.formatDate((Timestamp) row.get("RESTORE_TIME")));
                restoreSummary.put("RESTORE_TIME", (Timestamp) row.get("RESTORE_TIME"));
                restoreSummary.put("TOTAL_TIME", GeneralUtil.formatTimeUnit((Long) row.get("RESTORE_DURATION")));
                restoreSummary.put("TOTAL_ITEMS", (Long) row.get("RESTORE_ITEMS_COUNT"));
                // Skipped items count as restored. For example, 5 skipped plus 40 succeeded gives
                // 45.
                restoreSummary.put("RESTORED_ITEMS", (Long) row.get("SKIPPED_COUNT") + (Long) row.get("SUCCESS_COUNT"));
                restoreSummary.put("RESTORE_STATUS", (int) row.get("STATUS"));
            }
            JSONArray restoreSteps = getRestoreSteps(restoreIdentifier);
            long totalSiteCount = 0, successSiteCount = 0;
            totalSiteCount = getTotalSitesCount(restoreIdentifier);
            for(int i=0;i<restoreSteps.length();i++)
            {
                // Only per-site steps (siteId > 0) whose status is COMPLETED count toward
                // SUCCESS_SITE_COUNT. General steps such as enumeration are ignored.
                if(restoreSteps.getJSONObject(i).getInt("siteId") > 0 && restoreSteps.getJSONObject(i).getInt("status") == SPConstants.BackupJobStatus.COMPLETED.getId())
                {
                    successSiteCount += 1;
                }
            }
            restoreSummary.put("TOTAL_SITE_COUNT", totalSiteCount);
            restoreSummary.put("SUCCESS_SITE_COUNT", successSiteCount);
        }
        catch(Exception ex)
        {
            LogWriter.sharepoint.severe("Exception in SPRestoreUtil.formRestoreStepsSummary(): "+LogWriter.getStackTrace(ex));
        }
        return restoreSummary;
    }
    
    /**
     * Reads the site total recorded by the "enumerating sites" success step of a restore. It
     * returns 0 when that step is absent, when its title cannot be parsed, or on any query error.
     */
    public static long getTotalSitesCount(Long restoreIdentifier)
    {
        long totalSitesCount = 0;
        try
        {
            SelectQuery totalSiteBoxQuery = new SelectQueryImpl(Table.getTable("RMPSPRestoreSteps"));
            // The compared text is the opening of a JSON array whose first element is the success
            // title, built to match the TITLE column's JSON form.
            Criteria stepCriteria = new Criteria(Column.getColumn("RMPSPRestoreSteps", "TITLE"), "[\""+StepTitle.ENUMERATING_SITES.successTitle+"\"", 10);
            Criteria backupIdCriteria = new Criteria(Column.getColumn("RMPSPRestoreSteps", "RESTORE_IDENTIFIER"), restoreIdentifier, 0);
            totalSiteBoxQuery.addSelectColumn(Column.getColumn("RMPSPRestoreSteps", "*"));
            totalSiteBoxQuery.setCriteria(stepCriteria.and(backupIdCriteria));
            DataObject dObj = CommonUtil.getPersistence().get(totalSiteBoxQuery);
            if(!dObj.isEmpty())
            {
                // Only the first matching step row contributes, even if several match.
                Row row=dObj.getFirstRow("RMPSPRestoreSteps");
                // the step title is a JSON array whose second element is the site count
                JSONArray jsonArray = new JSONArray(row.get("TITLE").toString());
                totalSitesCount += jsonArray.getLong(1);
            }
        }
        catch(Exception ex)
        {
            LogWriter.sharepoint.severe("Exception in getTotalSitesCount: "+LogWriter.getStackTrace(ex));
        }
        return totalSitesCount;
    }
    
    /**
     * Converts raw step records from getRestoreSteps into the UI step-list shape: title, subtitle
     * timestamp, status, progress text, report data, and for site steps a countInfo block. If
     * params is non-null but lacks any paging key, the inner call returns an empty object, the
     * lookup of "restoreSteps" throws, and the result is an empty object.
     */
    public static JSONObject formRestoreStepsData(Long restoreIdentifier, boolean isRunning, JSONObject params)
    {
        JSONObject retval = new JSONObject();
        try
        {
            JSONObject steps = getRestoreSteps(restoreIdentifier, isRunning,params);
            JSONArray backupSteps = steps.getJSONArray("restoreSteps");
            JSONArray newStepsArray = new JSONArray();
            for(int i=0;i<backupSteps.length();i++)
            {
                JSONObject temp = backupSteps.getJSONObject(i);
                JSONObject real = new JSONObject();
                real.put("title", temp.getString("restorestep"));
                real.put("subtitle", temp.get("timestamp"));
                real.put("status", temp.get("status"));
                real.put("hasExpansion", false);
                JSONArray reportArray = new JSONArray();
                // A running step shows empty progress text and a completed step shows its
                // formatted duration. Every other status gets a "Reason" report entry carrying the
                // step message instead.
                if(temp.getInt("status") == SPConstants.BackupJobStatus.RUNNING.getId() || temp.getInt("status") == SPConstants.BackupJobStatus.COMPLETED.getId())
                {
                    if(temp.getInt("status") == SPConstants.BackupJobStatus.RUNNING.getId())
                    {
                        real.put("progresstext", "");
                    }
                    else
                    {
                        long duration = temp.getLong("restorestepduration");
                        real.put("progresstext",GeneralUtil.formatTimeUnit(duration));
                    }
                }
                else
                {
                    JSONObject tempObject = new JSONObject();
                    tempObject.put("title", "Reason");
                    tempObject.put("data", temp.get("message").toString());
                    reportArray.put(tempObject);
                }
                // For a per-site step, the report is replaced by one untitled entry with the
                // message, whatever the status, and item counters are attached. getRestoreSteps
                // supplies those counter keys only for site steps, so this check must match its
                // siteId > 0 rule.
                if(Long.compare(temp.getLong("siteId"), 0) > 0)
                {
                    reportArray = new JSONArray();
                    JSONObject tempObject = new JSONObject();
                    tempObject.put("data", temp.get("message").toString());
                    reportArray.put(tempObject);
                    JSONObject countInfo = new JSONObject();
                    countInfo.put("TOTAL_COUNT",temp.getLong("totalItems"));
                    countInfo.put("SUCCESS_COUNT",temp.getLong("successItems"));
                    countInfo.put("FAILURE_COUNT",temp.getLong("failedItems"));
                    countInfo.put("SKIPPED_COUNT",temp.getLong("skippedItems"));
                    countInfo.put("PROGRESS_TITLE",temp.getString("progressTitle"));
                    countInfo.put("RESTORE_IDENTIFIER",restoreIdentifier);
                    countInfo.put("SITE_ID",temp.getLong("siteId"));
                    real.put("countInfo", countInfo);
                }
                real.put("reportdata", reportArray);
                real.put("stepId", temp.getLong("stepId"));
                // hasWarnings exists only on site steps, so the key is copied only when present.
                if(temp.has("hasWarnings"))
                {
                    real.put("hasWarnings", temp.getBoolean("hasWarnings"));
                }
                newStepsArray.put(real);
            }
            retval.put("restoresteps", newStepsArray);
            retval.put("count", steps.getInt("count"));  
        }
        catch(Exception e)
        {
            LogWriter.sharepoint.severe("Exception in SPRestoreUtil.formRestoreStepsData: "+LogWriter.getStackTrace(e));
        }
        return retval;          
    }
    
    /**
     * Non-running step list for the filtered or paged view, keeping just the step array and the
     * total count from formRestoreStepsData.
     */
    public static JSONObject formRestoreStepsWithFilter(JSONObject params, Long restoreId)
    {
        JSONObject retval = new JSONObject();
        try
        {
            JSONObject steps = null; 
            steps = formRestoreStepsData(restoreId,false,params);
            JSONArray stepList = steps.getJSONArray("restoresteps");
            retval.put("restoresteps", stepList);
            retval.put("count", steps.getInt("count"));       
        }
        catch(Exception ex)
        {
            LogWriter.sharepoint.severe("Exception SPRestoreUtil.formRestoreStepsWithFilter(): "+LogWriter.getStackTrace(ex));
        }
        return retval;
    }
    
    /**
     * Queries the steps of one restore, filtered by view mode and search text, and returns
     * {restoreSteps, count}. count is the number of all matching rows, and the array holds one
     * page of them unless isRunning is true. With params null the defaults are showing -1, page 0,
     * limit 0 and no search. Otherwise showing, pageNo, stepsLimit and searchQuery must all be
     * present, or the method logs and returns an empty object.
     */
    public static JSONObject getRestoreSteps(Long restoreIdentifier, boolean isRunning,JSONObject params)
    {
        JSONArray restoreSteps = new JSONArray();
        JSONObject retval = new JSONObject();
        try
        {
            int showing = -1;
            int pageNo = 0;
            int stepsLimit = 0;
            String searchQuery = null;
            if(params != null)
            {
                showing = params.getInt("showing");
                pageNo = params.getInt("pageNo");
                stepsLimit = params.getInt("stepsLimit");
                searchQuery = params.getString("searchQuery");
                searchQuery = !searchQuery.equals("")?searchQuery:"";
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPRestoreSteps"));
            query.addSelectColumn(Column.getColumn("RMPSPRestoreSteps", "*"));
            Criteria criteria;
            criteria = new Criteria(Column.getColumn("RMPSPRestoreSteps", "RESTORE_IDENTIFIER"), restoreIdentifier, 0);
            // The live view with no explicit filter keeps only steps that are RUNNING or IN_QUEUE.
            if(isRunning && showing == -1)
            {
                Criteria runningCrit = new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.RUNNING.getId(), 0);
                runningCrit = runningCrit.or(new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.IN_QUEUE.getId(), 0));
                criteria = criteria.and(runningCrit);
            }
            // Filter 3 combines the failed, interrupted and interrupted-in-queue statuses with a
            // FAILURE_COUNT condition as alternatives. That whole group is then ANDed with a
            // further STATUS condition against RUNNING.
            if(showing == 3)
            {
                Criteria criteria2 = new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.FAILED.getId(), 0);
                criteria2 = criteria2.or(new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.INTERRUPTED.getId(), 0));
                criteria2 = criteria2.or(new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.INTERRUPTED_IN_QUEUE.getId(), 0));
                criteria2 = criteria2.or(new Criteria(Column.getColumn("RMPSPRestoreSteps", "FAILURE_COUNT"), 0, 5));
                criteria2 = criteria2.and(new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.RUNNING.getId(), 1));
                criteria = criteria.and(criteria2);
            }
            else if(showing == 1)
            {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.COMPLETED.getId(), 0));
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPRestoreSteps", "FAILURE_COUNT"), 0, 0));
            }
            else if(showing == 0)
            {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.RUNNING.getId(), 1));
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPRestoreSteps", "STATUS"), SPConstants.BackupJobStatus.IN_QUEUE.getId(), 1));
            }
            
            // A search adds a case-insensitive condition on TITLE and a SITE_ID condition against
            // 0. TITLE holds the JSON key-and-arguments text, not the rendered display string.
            if(searchQuery != null && !searchQuery.equals(""))
            {
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPRestoreSteps", "TITLE"), searchQuery, 12, false));
                criteria = criteria.and(new Criteria(Column.getColumn("RMPSPRestoreSteps", "SITE_ID"), 0, 1));
            }
            query.setCriteria(criteria);
            SortColumn sortclmn = new SortColumn("RMPSPRestoreSteps","UNIQUE_ID",true);
            query.addSortColumn(sortclmn);
            // The total is counted through the table-view manager with the open range set here,
            // before any page range is applied, so count covers every matching step.
            query.setRange(new Range(1,-1));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            int stepCount = model.getRowCount();
            if(!isRunning)
            {
                // Paging happens only for the non-running view, with a 1-based start row. For
                // pageNo 2 and stepsLimit 10, the range is (21, 10), which gives rows 21 to 30.
                query.setRange(new Range((pageNo*stepsLimit)+1,stepsLimit));
            }
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator rowIterator = dataObject.getRows("RMPSPRestoreSteps");
            while (rowIterator.hasNext()) 
            {
                JSONObject jSONObject = new JSONObject();
                Row row = (Row) rowIterator.next();
                Long stepId = (Long) row.get("UNIQUE_ID");
                String backupStep = parseJSONToString(new JSONArray(row.get("TITLE").toString()));
                Long backupStepDuration = (Long) row.get("DURATION");
                int backupStatus = Integer.parseInt(row.get("STATUS").toString());
                // A null MESSAGE becomes an empty string, and anything else is rendered from its
                // JSON key-and-arguments form.
                String backupMessage = row.get("MESSAGE") == null ? "" : parseJSONToString(new JSONArray(row.get("MESSAGE").toString()));
                // A null SITE_ID is treated as 0, which marks a general step rather than a
                // per-site step.
                long siteId = (row.get("SITE_ID") != null) ? (Long)row.get("SITE_ID") : 0;
                jSONObject.put("stepId", stepId);
                if(Long.compare(siteId, 0) > 0)
                {
                    Long totalItems = (Long)row.get("RESTORE_ITEMS_COUNT");
                    Long successItems = (Long)row.get("SUCCESS_COUNT");
                    Long failedItems = (Long)row.get("FAILURE_COUNT");
                    Long skippedItems = (Long)row.get("SKIPPED_COUNT");
                    jSONObject.put("totalItems",totalItems);
                    jSONObject.put("successItems",successItems);
                    jSONObject.put("failedItems",failedItems);
                    jSONObject.put("skippedItems",skippedItems);
                    // Progress counts both successes and failures as processed. With 30 successes,
                    // 2 failures and 50 items in total, it reads "Restored 32 out of 50 items".
                    jSONObject.put("progressTitle","Restored "+(successItems+failedItems)+" out of "+totalItems+" items");
                    SelectQuery subStepsQuery = new SelectQueryImpl(Table.getTable("RMPSPOperationSubSteps"));
                    subStepsQuery.addSelectColumn(Column.getColumn("RMPSPOperationSubSteps", "*"));
                    Criteria subStepscriteria = new Criteria(Column.getColumn("RMPSPOperationSubSteps", "STEP_ID"), stepId, 0);
                    // Warnings are sub-steps with this step's id and the RESTORE operation
                    // ordinal, so backup sub-steps sharing a STEP_ID are not counted.
                    subStepscriteria = subStepscriteria.and(new Criteria(Column.getColumn("RMPSPOperationSubSteps", "OPERATION_TYPE"), SPConstants.SPOperationType.RESTORE.ordinal(), 0));
                    subStepsQuery.setCriteria(subStepscriteria);
                    int warningsCount = CommonUtil.getPersistence().get(subStepsQuery).size("RMPSPOperationSubSteps");
                    jSONObject.put("hasWarnings",warningsCount > 0);
                }
                jSONObject.put("restorestep", backupStep);
                jSONObject.put("restorestepduration", backupStepDuration);
                jSONObject.put("status", backupStatus);
                jSONObject.put("message", backupMessage);
                jSONObject.put("siteId", siteId);
                // TIME_STAMP holds epoch milliseconds and is parsed from its text form before
                // formatting.
                Timestamp timestamp = new Timestamp(Long.parseLong(row.get("TIME_STAMP").toString()));
                jSONObject.put("timestamp", DateTimeUtil.formatDate(timestamp));
                restoreSteps.put(jSONObject);
            }
            retval.put("restoreSteps", restoreSteps);
            retval.put("count", stepCount);
        }
        catch(Exception ex)
        {
            LogWriter.sharepoint.severe("Exception in SPRestoreUtil.getRestoreSteps(): "+LogWriter.getStackTrace(ex));
        }
        return retval;
    }
    
    /**
     * Renders a stored message array. The first element is a resource-bundle key whose text is a
     * MessageFormat pattern, and the remaining elements fill {0}, {1} and so on. Nested arrays are
     * rendered recursively first. For ["key", "3", ["other"]], {0} is "3" and {1} is the rendered
     * text of "other". An empty array, or any failure such as a missing key, yields an empty
     * string.
     */
    public static String parseJSONToString(JSONArray array) 
    {
        try
        {
            int arrayLength = array.length();
            if (arrayLength <= 0 ) 
            {
                return "";
            }
            array.getString(0);
            RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle();
            String message = resBundle.getString(array.getString(0));
            String[] values = new String[arrayLength - 1];
            // A lone key is still passed through MessageFormat with no arguments, so quote and
            // brace handling match the case with arguments.
            if (arrayLength == 1) 
            {
                return new MessageFormat(message).format(values);
            }
            for (int i = 1; i < arrayLength; i++) 
            {
                if (array.get(i) instanceof JSONArray) 
                {
                    values[i-1] = parseJSONToString(array.getJSONArray(i));
                }
                else 
                {
                    values[i-1] = array.get(i).toString();
                }
            }
            return new MessageFormat(message).format(values);
        }
        catch(Exception e)
        {
            LogWriter.sharepoint.severe("Exception in SPRestoreUtil.parseJSONToString(): "+LogWriter.getStackTrace(e));
            return "";
        }
    }
    
    /**
     * Unpaged, unfiltered list of all steps of a restore in UNIQUE_ID order. Each entry carries
     * only status and siteId, plus counters for per-site steps. formRestoreStepsSummary uses it to
     * count completed sites.
     */
    public static JSONArray getRestoreSteps(Long restoreIdentifier) 
    {
        JSONArray restoreSteps = new JSONArray();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPRestoreSteps"));
            query.addSelectColumn(Column.getColumn("RMPSPRestoreSteps", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPRestoreSteps", "RESTORE_IDENTIFIER"), restoreIdentifier, 0);
            query.setCriteria(criteria);
            SortColumn sortclmn = new SortColumn("RMPSPRestoreSteps","UNIQUE_ID",true);
            query.addSortColumn(sortclmn); 
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator rowIterator = dataObject.getRows("RMPSPRestoreSteps");
            while (rowIterator.hasNext()) 
            {
                JSONObject jSONObject = new JSONObject();
                Row row = (Row) rowIterator.next();
                int backupStatus = Integer.parseInt(row.get("STATUS").toString());
                long siteId = (row.get("SITE_ID") != null) ? (Long) row.get("SITE_ID") : 0;
                if(Long.compare(siteId, 0) > 0)
                {
                    Long totalItems = (Long) row.get("RESTORE_ITEMS_COUNT");
                    Long successItems = (Long) row.get("SUCCESS_COUNT");
                    Long failedItems = (Long) row.get("FAILURE_COUNT");
                    Long skippedItems = (Long)row.get("SKIPPED_COUNT");
                    jSONObject.put("totalItems", totalItems);
                    jSONObject.put("successItems", successItems);
                    jSONObject.put("failedItems", failedItems);
                    jSONObject.put("skippedItems",skippedItems);
                    jSONObject.put("progressTitle","Restored "+(successItems + failedItems) + " out of " + totalItems+" items");
                }
                jSONObject.put("status", backupStatus);
                jSONObject.put("siteId", siteId);
                restoreSteps.put(jSONObject);
            }
        }
        catch(Exception ex)
        {
            LogWriter.sharepoint.severe("Exception in SPRestoreUtil.getRestoreSteps() : "+LogWriter.getStackTrace(ex));
        }
        return restoreSteps;
    }
    
    /**
     * Collects the restore warnings of one step, grouped by LIST_GUID. Each group becomes {TITLE:
     * guid, DESCRIPTION: [error messages]}. Messages within a group keep ascending UNIQUE_ID
     * order, but the groups come out in HashMap order, which is not sorted. LIST_GUID or ERROR_MSG
     * being null on a row makes the whole call log an error and return whatever was collected
     * before it.
     */
    public static JSONArray getWarnings(Long stepId)
    {
        JSONArray itemWarnings = new JSONArray();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPOperationSubSteps"));
            query.addSelectColumn(Column.getColumn("RMPSPOperationSubSteps", "*"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPOperationSubSteps", "STEP_ID"), stepId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("RMPSPOperationSubSteps", "OPERATION_TYPE"), SPConstants.SPOperationType.RESTORE.ordinal(), 0));
            query.setCriteria(criteria);
            SortColumn sortclmn = new SortColumn("RMPSPOperationSubSteps","UNIQUE_ID",true);
            query.addSortColumn(sortclmn);
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Iterator rowIterator = dataObject.getRows("RMPSPOperationSubSteps");
            Map<String,List<String>> guidVsDesc = new HashMap<String,List<String>>();
            Map<String,String> guidVsTitle = new HashMap<String,String>();
            while (rowIterator.hasNext()) 
            {
                Row row = (Row) rowIterator.next();
                String listId = row.get("LIST_GUID").toString();
                if(guidVsDesc.containsKey(listId))
                {
                    List<String> desc = guidVsDesc.get(listId);
                    desc.add(row.get("ERROR_MSG").toString());
                }
                else
                {
                    List<String> desc = new ArrayList<String>();
                    desc.add(row.get("ERROR_MSG").toString());
                    guidVsDesc.put(listId,desc);
                    guidVsTitle.put(listId, "myList");
                }
            }
            for(Map.Entry<String, List<String>> map : guidVsDesc.entrySet())
            {
                JSONObject jsonObject = new JSONObject();
                String listGuid = map.getKey();
                jsonObject.put("TITLE", listGuid);
                jsonObject.put("DESCRIPTION", new JSONArray(map.getValue()));
                itemWarnings.put(jsonObject);
            }
        }
        catch(Exception ex)
        {
            LogWriter.sharepoint.severe("Exception in SPRestoreUtil.getWarnings(): "+LogWriter.getStackTrace(ex));
        }
        return itemWarnings;
    }
    
    /**
     * Runs three independent batch updates for restores left RUNNING. Running steps are marked
     * failed with an interrupted message. Running operations are marked interrupted, their counts
     * are recomputed, and a notification is sent for each. Running tracker rows matching fixed
     * module and type codes are marked interrupted. It returns the identifiers of the interrupted
     * operations. Each phase is persisted on its own, so an error in a later phase leaves the
     * earlier phases already saved.
     */
    public static List<Long> checkAndUpdateInterruptedRestores()
    {
        List<Long> restoreIdentifiers = new ArrayList<Long>();
        try
        {
            Criteria criteria = new Criteria(new Column("RMPSPRestoreSteps", "STATUS"),SPConstants.BackupJobStatus.RUNNING.getId(),0);
            DataObject stepsDobj = CommonUtil.getPersistence().get("RMPSPRestoreSteps", criteria);
            Iterator stepsIterator = stepsDobj.getRows("RMPSPRestoreSteps");
            while(stepsIterator.hasNext())
            {
                Row row = (Row) stepsIterator.next();
                row.set("STATUS",SPConstants.BackupJobStatus.FAILED.getId());
                row.set("MESSAGE",StepMessage.RESTORE_WAS_INTERRUPTED.getJSONArray().toString());
                // Whatever a step had not finished is counted as failed. For 100 items with 60
                // succeeded and 10 skipped, FAILURE_COUNT becomes 30.
                row.set("FAILURE_COUNT",(long)row.get("RESTORE_ITEMS_COUNT") - (long)row.get("SUCCESS_COUNT") - (long)row.get("SKIPPED_COUNT"));
                stepsDobj.updateRow(row);
            }
            CommonUtil.getPersistence().update(stepsDobj);                 
            Criteria criteria1 = new Criteria(new Column("RMPSPRestoreOperation", "STATUS"),SPConstants.BackupJobStatus.RUNNING.getId(),0);
            DataObject dataObj = CommonUtil.getPersistence().get("RMPSPRestoreOperation", criteria1);
            Iterator rowIterator = dataObj.getRows("RMPSPRestoreOperation");
            while(rowIterator.hasNext())
            {
                Row row = (Row) rowIterator.next();
                row.set("STATUS",SPConstants.BackupJobStatus.INTERRUPTED.getId());
                long restoreIdentifier = (long)row.get("RESTORE_IDENTIFIER");
                restoreIdentifiers.add(restoreIdentifier);
                long successfulItemsCount = 0;
                long skippedItemsCount = 0;
                Criteria criteria2 = new Criteria(new Column("RMPSPRestoreSteps", "RESTORE_IDENTIFIER"),row.get("RESTORE_IDENTIFIER"),0);
                // Sums success and skip counts over all steps of the operation, including the
                // steps just marked failed. Those steps keep their recorded success and skip
                // counts.
                DataObject dataObj1 = CommonUtil.getPersistence().get("RMPSPRestoreSteps", criteria2);
                if(!(dataObj1.isEmpty()))
                {
                    Iterator rowIterator1 = dataObj1.getRows("RMPSPRestoreSteps");
                    while(rowIterator1.hasNext())
                    {
                        Row row1 = (Row) rowIterator1.next();
                        successfulItemsCount += (long)row1.get("SUCCESS_COUNT");
                        skippedItemsCount += (long)row1.get("SKIPPED_COUNT");
                    }
                }
                // The failures are the operation's total minus the summed successes and skips, in
                // the same way as for each step.
                long failedItemsCount = (long)row.get("RESTORE_ITEMS_COUNT") - successfulItemsCount - skippedItemsCount;
                row.set("FAILURE_COUNT", failedItemsCount);
                row.set("SUCCESS_COUNT", successfulItemsCount); 
                dataObj.updateRow(row);
                RestoreWorker restoreWorker = new RestoreWorker((Long)row.get("RESTORE_ITEMS_COUNT"), Long.valueOf(failedItemsCount), Long.valueOf(successfulItemsCount), Long.valueOf(skippedItemsCount), DateTimeUtil.formatDate((Timestamp)row.get("RESTORE_TIME")), row.get("INITIATOR").toString(), (Long)row.get("SP_ACCOUNT_ID"), row.get("RESTORE_JOB_NAME").toString());
                // Notifications go out inside the loop, before the operation rows are saved in one
                // update after the loop.
                com.calvodex.rmp.admin.NotificationAPI.notifySharePoint(NotificationType.SharePointRestore,restoreWorker);
            }
            CommonUtil.getPersistence().update(dataObj);
            
            Criteria meTrackCriteria = new Criteria(new Column("RMPMETrackData", "STATUS"),SPConstants.BackupJobStatus.RUNNING.getId(),0);
            meTrackCriteria = meTrackCriteria.and(new Criteria(new Column("RMPMETrackData", "MODULE_ID"), 3, 0));
            meTrackCriteria = meTrackCriteria.and(new Criteria(new Column("RMPMETrackData", "OPERATION_TYPE"), 1, 0));
            DataObject meDobj = CommonUtil.getPersistence().get("RMPMETrackData", meTrackCriteria);
            Iterator iterator = meDobj.getRows("RMPMETrackData");
            while(iterator.hasNext())
            {
                Row meRow = (Row) iterator.next();
                meRow.set("STATUS",SPConstants.BackupJobStatus.INTERRUPTED.getId());
                meDobj.updateRow(meRow);
            }
            CommonUtil.getPersistence().update(meDobj); 
        }
        catch(Exception e)
        {
            LogWriter.sharepoint.severe("Exception in SPRestoreUtil.checkAndUpdateInterruptedRestores: "+LogWriter.getStackTrace(e));
        }
        return restoreIdentifiers;
    }
    
    /**
     * Lists the per-site steps of a restore, joined to their site title, URL and type, for a
     * download-status view, with optional paging and total. The identifier is read from
     * RESTORE_IDENTIFIER, or else from restoreId, and defaults to 0. The response always has a
     * DownloadOperations array, and TOTAL/count appear only when NEED_TOTAL or isCountNeeded is
     * true. They are preset to 0, so they stay 0 if the query fails.
     */
    public static JSONObject getDownloadStatus(JSONObject params)
    {
        JSONObject response = new JSONObject();
        int MAX_SIZE = Integer.MAX_VALUE;
        try
        {
            long restoreId = 0L;
            if (params.has("RESTORE_IDENTIFIER")) 
            {
              restoreId = params.getLong("RESTORE_IDENTIFIER");
            }
            else if (params.has("restoreId")) 
            {
              restoreId = params.getLong("restoreId");
            }
            int from = params.optInt("FROM", 0);
            int size = params.optInt("SIZE", 0);

            boolean needTotal = params.optBoolean("NEED_TOTAL") || params.optBoolean("isCountNeeded");
            if (needTotal) 
            {
              response.put("TOTAL", 0);
              response.put("count", 0);
            }
            response.put("DownloadOperations", new JSONArray());
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPRestoreSteps"));
            Join join=new Join("RMPSPRestoreSteps","RMPSPSites",new String[]{"SITE_ID"},new String[]{"SITE_ID"},2);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("RMPSPRestoreSteps", "MESSAGE"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "TITLE"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));
            query.addSelectColumn(Column.getColumn("RMPSPRestoreSteps", "STATUS"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_TYPE"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPRestoreSteps", "RESTORE_IDENTIFIER"), Long.valueOf(restoreId), 0);
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("RMPSPSites", "SITE_ID"), true));
            // The total is taken with the full range before a page range replaces it, so it counts
            // every matching row.
            if(needTotal)
            {
                query.setRange(DBUtil.FULL_RANGE);
                response.put("TOTAL", DBUtil.getCVTableModel(query).getRowCount());
                response.put("count", DBUtil.getCVTableModel(query).getRowCount());
            }
            // A non-zero SIZE selects rows by FROM and SIZE. Otherwise pageNo pages in fixed
            // blocks of 25, so pageNo 0 gives range (1, 25) and pageNo 3 gives (76, 25). With
            // neither, no rows are fetched at all.
            if (size != 0) 
            {
              size = Math.min(size, Integer.MAX_VALUE);
              query.setRange(new Range(from, size));
            }
            else if (params.has("pageNo")) 
            {
              int pageNo = params.getInt("pageNo");
              query.setRange(new Range((pageNo * 25) + 1, 25));
            }
            if ((size != 0) || params.has("pageNo")) 
            {
              CVTableModel model = DBUtil.getCVTableModel(query);
              int rowCount = model.getRowCount();
              // Column indexes 0 to 4 follow the order of the select columns added above (MESSAGE,
              // TITLE, SITE_URL, STATUS, SITE_TYPE), so changing that order would shift these
              // fields.
              for (int i = 0; i < rowCount; i++) 
              {
                response.getJSONArray("DownloadOperations").put(new JSONObject()
                  .put("MESSAGE",model.getValueAt(i, 0) == null ? "": parseJSONToString(new JSONArray(model.getValueAt(i, 0).toString())))
                  .put("TITLE", model.getValueAt(i, 1))
                  .put("SITE_URL", model.getValueAt(i, 2))
                  .put("STATUS", Integer.parseInt(model.getValueAt(i, 3).toString()))
                  .put("SITE_TYPE", Integer.parseInt(model.getValueAt(i, 4).toString())));
              }
            }
        }    
        catch(Exception ex)
        {
            LogWriter.sharepoint.severe("Exception in getDownloadStatus: "+LogWriter.getStackTrace(ex));
        }
        return response;
    }
    
    /**
     * Counts the same joined site rows that getDownloadStatus lists, without paging. It returns -1
     * on any error, including a missing restoreId, so callers can tell a failure from an empty
     * result of 0.
     */
    public static long getDownloadSitesCount(JSONObject params)
    {
        try
        {
            Long restoreId = params.getLong("restoreId");
            SelectQuery query = new SelectQueryImpl(Table.getTable("RMPSPRestoreSteps"));
            Join join=new Join("RMPSPRestoreSteps","RMPSPSites",new String[]{"SITE_ID"},new String[]{"SITE_ID"},2);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("RMPSPRestoreSteps", "MESSAGE"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "TITLE"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_URL"));
            query.addSelectColumn(Column.getColumn("RMPSPRestoreSteps", "STATUS"));
            query.addSelectColumn(Column.getColumn("RMPSPSites", "SITE_TYPE"));
            Criteria criteria = new Criteria(Column.getColumn("RMPSPRestoreSteps", "RESTORE_IDENTIFIER"), restoreId, 0);
            query.setCriteria(criteria);
            query.addSortColumn(new SortColumn(Column.getColumn("RMPSPSites", "SITE_ID"), true));
            query.setRange(new Range(1,-1));
            CustomViewRequest cvRequest = new CustomViewRequest(query);
            CustomViewManager cvManager = (CustomViewManager) BeanUtil.lookup("TableViewManager");
            ViewData viewData = cvManager.getData(cvRequest);
            CVTableModel model = (CVTableModel) viewData.getModel();
            return model.getRowCount();
        }
        catch(Exception ex)
        {
            LogWriter.sharepoint.severe("Exception in getDownloadStatus: "+LogWriter.getStackTrace(ex));
        }
        return -1L;
    }
}
