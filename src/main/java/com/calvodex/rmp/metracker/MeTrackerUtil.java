/*
 * Sends usage records to METrack and keeps local tracking rows in the product database. Every push
 * goes through updateRecord, which wraps one Properties record under a form name and sends it with
 * an optional proxy; the wrappers pick the form and swallow failures after logging.
 * getMeTrackerStatus and enableMeTracker read and toggle whether METrack is on. The remaining
 * methods write rows through the shared persistence: recovery and login rows dated as
 * day-month-year text, and per-operation rows in RMPMETrackData that updateOperationInfo either
 * creates or patches column by column.
 */
package com.calvodex.rmp.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationType;
import com.me.tools.upload.Response;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.METrack;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

/**
 * <code>MeTrackerUtil</code> class is used to send any type of information to METrack.
 * <code>updateRecord</code> metho is used to update the details to METrack.
 * Other functions are used for storing different aspects/informations and send it with the help of <code>updateRecord</code> function.
 */

public class MeTrackerUtil
{
    /**
     * To get the status on whether the Metracker is active or not.
     *
     * @return
     * <b>true</b> : Metracker in enable<br>
     * <b>false</b> : Metracker is disable<br>
     * <b>null</b> : Exception.<br>
     */

    public static Boolean getMeTrackerStatus()
    {
        // Stays null when METrack.isEnable throws, so callers can tell a failed check from a
        // disabled tracker.
        Boolean flag;

        try
        {
            flag = METrack.isEnable();
        }
        catch (Exception e)
        {
            flag = null;
            LogWriter.general.severe("MeTrackerUtil.getMeTrackerStatus : " + e);
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * This function enables/disables the Metracker according to requirement.
     *
     * @param isMeTrackerEnable To enable/disable the MeTracker.
     * @return <b>true</b> : If success <br>
     * <b>false</b> : If an exception occurs.<br>
     */

    public static Boolean enableMeTracker(Boolean isMeTrackerEnable)
    {
        try
        {
            // The status check runs once or twice; if it returns null, unboxing throws
            // NullPointerException, which the catch turns into false, as it does for a null
            // argument. METrack is only called on a state change, so asking for the current state
            // returns true without doing anything.
            if (getMeTrackerStatus() && !isMeTrackerEnable)
            {
                METrack.disable();
            }
            else if (!getMeTrackerStatus() && isMeTrackerEnable)
            {
                METrack.enable();
            }
            return true;
        }
        catch (Exception e)
        {
            LogWriter.general.severe("MeTrackerUtil.enableMeTracker: " + e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Function to update the record to METrack.
     *
     * @param formName     Name of the form where the details has to be updated.
     * @param recordProp   Details of the record that has to be updated.
     * @param metrackProxy Proxy details.
     * @return <b>Response</b> : METrack response.
     */

    public static Response updateRecord(String formName, Properties recordProp, Properties metrackProxy) throws Exception
    {
        // Each call sends exactly one record under one form; exceptions from building or pushing
        // reach the caller, and every wrapper here except updateOperationsInfoToMeTracker passes a
        // null proxy.
        ApplicationData applicationData = new ApplicationData();
        applicationData.addRecord(formName, recordProp);
        Response res = METrack.pushMultiFormdData(applicationData, metrackProxy);
        return res;
    }

    /**
     * To store the Recovery operation details to the MeTrack.
     *
     * @param recordProp Details information about the recovery operations.
     * @return <b>Response</b> : METrack response.
     */

    public static Response updateRecoveryDataToMetracker(Properties recordProp)
    {
        // Starts as null and is returned as null when the push throws, so callers must check it
        // before use.
        Response response = null;
        try
        {
            response = MeTrackerUtil.updateRecord(MeTrackFormName.recovery, recordProp, null);
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Error in updateRecoveryDataToMetracker: " + e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Same flow as the recovery push but under the Azure recovery form, again returning null on
     * failure.
     */
    public static Response updateAzureRecoveryDataToMetracker(Properties recordProp)
    {
        Response response = null;
        try
        {
            response = MeTrackerUtil.updateRecord(MeTrackFormName.azureRecoveryDetails, recordProp, null);
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Error in updateAzureRecoveryDataToMetracker: " + e);
            e.printStackTrace();
        }
        return response;
    }

    /**
     * To store the Backup operation details to the MeTrack.
     *
     * @param recordProp Details information about the Backup operations.
     */

    public static void updateBackupDataToMetracker(Properties recordProp)
    {
        // The METrack response is discarded, and a failed push is only logged and printed, so
        // callers cannot detect it.
        try
        {
            MeTrackerUtil.updateRecord(MeTrackFormName.inputload, recordProp, null);
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Error in updateBackupDataToMetracker: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Azure counterpart of the backup push, with the same discard-and-log handling.
     */
    public static void updateAzureBackupDataToMetracker(Properties recordProp)
    {
        try
        {
            MeTrackerUtil.updateRecord(MeTrackFormName.azureBackupDetails, recordProp, null);
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Error in updateAzureBackupDataToMetracker: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Pushes license details under the license form; failures are logged and swallowed.
     */
    public static void updateLicenseDataToMeTracker(Properties recordProp)
    {
        try
        {
            MeTrackerUtil.updateRecord(MeTrackFormName.licenseDetails, recordProp, null);
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Error in updateLicenseDataToMetracker: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Pushes data migration configuration details; failures are logged and swallowed.
     */
    public static void updateDataMigrationToMeTracker(Properties recordProp)
    {
        try
        {
            MeTrackerUtil.updateRecord(MeTrackFormName.input_configurations, recordProp, null);
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Error in updateDataMigrationToMetracker: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the METrack response directly, or null after logging when the push throws.
     */
    public static Response updateAccountDetailsToMeTracker(Properties recordProp)
    {
        try
        {
            return updateRecord(MeTrackFormName.login, recordProp, null);
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Error in updateDataMigrationToMetracker: " + e);
            e.printStackTrace();
        }
       return null;
    }

    /**
     * Adds one RMPRecoveryTrackInfo row per call with the operation type, today's date text and
     * the count, so repeated calls on one day add separate rows rather than summing. Errors are
     * only logged, without a stack trace.
     */
    public static void insertRecoveryInfo(OperationType operationType, int count)
    {
        try
        {

            DataObject dobj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("RMPRecoveryTrackInfo");
            row.set("OPERATION_TYPE", operationType);
            String dateToStr = getCurrentDateToString();
            row.set("OPERATION_DATE", dateToStr);
            row.set("COUNTS", count);
            dobj.addRow(row);
            CommonUtil.getPersistence().add(dobj);

        }
        catch (Exception e)
        {
            LogWriter.general.severe(String.format("MeTrackerUtil InsertRecoveryInfo %s", e));
        }
    }

    /**
     * Adds one RMPLoginTrackInfo row per call, dated like the recovery rows, with the
     * default-admin flag stored as the text true or false.
     */
    public static void updateLoginTrackInfo(Long accountId, boolean isDefaultAdmin)
    {
        try
        {
            String dateToStr = getCurrentDateToString();
            DataObject dobj = CommonUtil.getPersistence().constructDataObject();
            Row row = new Row("RMPLoginTrackInfo");
            row.set("LOGIN_DATE", dateToStr);
            row.set("ACCOUNT_ID", accountId);
            row.set("IS_DEFAULT_ADMIN", isDefaultAdmin ? "true" : "false");
            dobj.addRow(row);
            CommonUtil.getPersistence().add(dobj);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogWriter.general.severe(String.format("MeTrackerUtil updateLoginTrackInfo %s", e));
        }
    }

    /**
     * A fresh SimpleDateFormat per call avoids sharing that non-thread-safe class between callers;
     * the pattern gives a two-digit day, the month abbreviation in the default locale and a
     * four-digit year, joined by hyphens.
     */
    private static String getCurrentDateToString()
    {
        Date curDate = new Date();
        SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
        String dateToStr = format.format(curDate);
        return dateToStr;
    }
    /**
     * Pushes virtual machine configuration details; failures are logged and swallowed.
     */
    public static void updateVirtualEnvironmentDataToMetracker(Properties recordProp)
    {
        try
        {
            MeTrackerUtil.updateRecord(MeTrackFormName.virtualEnvironment, recordProp, null);
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Error in updateVirtualEnvironmentDataToMetracker: " + e);
            e.printStackTrace();
        }
    }
    /**
     * Pushes failed Exchange configuration details under their own form, separate from the regular
     * Exchange push below.
     */
    public static void updateFailedExchangeDataToMetracker(Properties recordProp)
    {
        try
        {
            MeTrackerUtil.updateRecord(MeTrackFormName.failedEexchangeConfiguration, recordProp, null);
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Error in updateExchangeDataToMetracker: " + e);
            e.printStackTrace();
        }
    }
    /**
     * Pushes Exchange configuration details; failures are logged and swallowed.
     */
    public static void updateExchangeDataToMetracker(Properties recordProp)
    {
        try
        {
            MeTrackerUtil.updateRecord(MeTrackFormName.exchange, recordProp, null);
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Error in updateExchangeDataToMetracker: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Pushes Google configuration details; failures are logged and swallowed.
     */
    public static void updateGoogleDataToMetracker(Properties recordProp)
    {
        try
        {
            MeTrackerUtil.updateRecord(MeTrackFormName.inputGoogleDetails, recordProp, null);
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Error in updateGoogleDataToMetracker: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Pushes SharePoint configuration details; failures are logged and swallowed.
     */
    public static void updateSharePointDataToMetracker(Properties recordProp)
    {
        try
        {
            MeTrackerUtil.updateRecord(MeTrackFormName.sharepoint, recordProp, null);
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Error in updateSharePointDataToMetracker: " + e);
            e.printStackTrace();
        }
    }

    public enum Module
    {
        ACTIVE_DIRECTORY,
        AZURE_ACTIVE_DIRECTORY,
        EXCHANGE,
        SHAREPOINT_ONLINE,
        GSUITE,
        WORKDRIVE;
    }

    /**
     * Generic push where the caller chooses both form and proxy; returns null on failure and,
     * unlike the other wrappers, logs without printing a stack trace.
     */
    public static Response updateOperationsInfoToMeTracker(Properties recordProp, String formName, Properties metrackProxy)
    {
        Response res = null;
        try
        {
            res = MeTrackerUtil.updateRecord(formName, recordProp, metrackProxy);
        }
        catch (Exception e)
        {
            LogWriter.general.severe("Error in MeTrackerUtil.updateOperationsInfoToMeTracker(): " + e);
        }
        return res;
    }

    /**
     * Writes a new RMPMETrackData row straight from the map; keys not in the map become null
     * columns, except five that get defaults below. DataAccessException reaches the caller.
     */
    public static void insertOperationInfo(HashMap<String, Object> meTrackInfo) throws DataAccessException
    {
        Persistence persistence = CommonUtil.getPersistence();
        Row meTrackerDataRow = new Row("RMPMETrackData");
        meTrackerDataRow.set("ACCOUNT_ID", meTrackInfo.get("ACCOUNT_ID"));
        meTrackerDataRow.set("OPERATION_ID", meTrackInfo.get("OPERATION_ID"));
        meTrackerDataRow.set("MODULE_ID", meTrackInfo.get("MODULE_ID"));
        meTrackerDataRow.set("OPERATION_TYPE", meTrackInfo.get("OPERATION_TYPE"));
        meTrackerDataRow.set("REPOSITORY_ID", meTrackInfo.get("REPOSITORY_ID"));
        meTrackerDataRow.set("START_TIME", meTrackInfo.get("START_TIME"));
        // The map key DURATION fills the OPERATION_DURATION column, defaulting to 0 when absent.
        meTrackerDataRow.set("OPERATION_DURATION", meTrackInfo.containsKey("DURATION") ? meTrackInfo.get("DURATION") : 0);
        // An absent object list defaults to the text [], and the count column below gets the same
        // [] default.
        meTrackerDataRow.set("OBJECTS_ARRAY", !meTrackInfo.containsKey("OBJECTS_ARRAY") ? "[]" : meTrackInfo.get("OBJECTS_ARRAY"));
        meTrackerDataRow.set("OBJECTS_COUNT", !meTrackInfo.containsKey("OBJECTS_COUNT") ? "[]" : meTrackInfo.get("OBJECTS_COUNT"));
        meTrackerDataRow.set("INITIATOR", meTrackInfo.get("INITIATOR"));
        // Absent STATUS_ID here and ITEMS_COUNT below default to 0 as a long.
        meTrackerDataRow.set("STATUS_ID", meTrackInfo.containsKey("STATUS_ID") ? meTrackInfo.get("STATUS_ID") : 0l);
        meTrackerDataRow.set("STATUS", meTrackInfo.get("STATUS"));
        meTrackerDataRow.set("STATUS_MESSAGE", meTrackInfo.get("STATUS_MESSAGE"));
        meTrackerDataRow.set("ITEMS_COUNT", meTrackInfo.containsKey("ITEMS_COUNT") ? meTrackInfo.get("ITEMS_COUNT") : 0l);
        meTrackerDataRow.set("SP_SITES_COUNT", meTrackInfo.get("SP_SITES_COUNT"));
        meTrackerDataRow.set("OD_SITES_COUNT", meTrackInfo.get("OD_SITES_COUNT"));
        meTrackerDataRow.set("TEAMS_COUNT", meTrackInfo.get("TEAMS_COUNT"));
        // BACKUP_SIZE, SUCCESS_COUNT, WARNING_COUNT, FAILURE_COUNT and MORE_INFO are never set on
        // insert; only updateOperationInfo fills them.
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(meTrackerDataRow);
        persistence.add(dataObject);
    }

    /**
     * Upserts the tracking row keyed by operation id, module id and operation type: the first call
     * inserts, later calls patch.
     */
    public static void updateOperationInfo(long operationId, long moduleId, int operationType, HashMap<String, Object> meTrackInfo) throws DataAccessException
    {
        Persistence persistence = CommonUtil.getPersistence();
        // All three filters must match, and the same criteria both finds the row and scopes the
        // update.
        Criteria criteria = new Criteria(new Column("RMPMETrackData", "OPERATION_ID"), operationId, 0);
        criteria = criteria.and(new Criteria(new Column("RMPMETrackData", "MODULE_ID"), moduleId, 0));
        criteria = criteria.and(new Criteria(new Column("RMPMETrackData", "OPERATION_TYPE"), operationType, 0));
        DataObject operationInof = persistence.get("RMPMETrackData", criteria);

        // On insert the key columns come from the map, not the parameters, so the map must carry
        // matching OPERATION_ID, MODULE_ID and OPERATION_TYPE, or later calls will not find the
        // row and will insert again.
        if (operationInof.isEmpty())
        {
            insertOperationInfo(meTrackInfo);
            return;
        }
        // Only keys present in the map are written, so absent keys keep their stored values; e.g.
        // a map with STATUS and DURATION changes just STATUS and OPERATION_DURATION.
        UpdateQuery updateQuery = new UpdateQueryImpl("RMPMETrackData");
        updateQuery.setCriteria(criteria);
        if (meTrackInfo.containsKey("STATUS"))
        {
            updateQuery.setUpdateColumn("STATUS", meTrackInfo.get("STATUS"));
        }
        if (meTrackInfo.containsKey("DURATION"))
        {
            updateQuery.setUpdateColumn("OPERATION_DURATION", meTrackInfo.get("DURATION"));
        }
        if (meTrackInfo.containsKey("OBJECTS_ARRAY"))
        {
            updateQuery.setUpdateColumn("OBJECTS_ARRAY", meTrackInfo.get("OBJECTS_ARRAY"));
        }
        if (meTrackInfo.containsKey("OBJECTS_COUNT"))
        {
            updateQuery.setUpdateColumn("OBJECTS_COUNT", meTrackInfo.get("OBJECTS_COUNT"));
        }
        if (meTrackInfo.containsKey("ITEMS_COUNT"))
        {
            updateQuery.setUpdateColumn("ITEMS_COUNT", meTrackInfo.get("ITEMS_COUNT"));
        }
        if (meTrackInfo.containsKey("BACKUP_SIZE"))
        {
            updateQuery.setUpdateColumn("BACKUP_SIZE", meTrackInfo.get("BACKUP_SIZE"));
        }
        if (meTrackInfo.containsKey("SUCCESS_COUNT"))
        {
            updateQuery.setUpdateColumn("SUCCESS_COUNT", meTrackInfo.get("SUCCESS_COUNT"));
        }
        if (meTrackInfo.containsKey("WARNING_COUNT"))
        {
            updateQuery.setUpdateColumn("WARNING_COUNT", meTrackInfo.get("WARNING_COUNT"));
        }
        if (meTrackInfo.containsKey("FAILURE_COUNT"))
        {
            updateQuery.setUpdateColumn("FAILURE_COUNT", meTrackInfo.get("FAILURE_COUNT"));
        }
        if (meTrackInfo.containsKey("STATUS_ID"))
        {
            updateQuery.setUpdateColumn("STATUS_ID", meTrackInfo.get("STATUS_ID"));
        }
        if (meTrackInfo.containsKey("STATUS_MESSAGE"))
        {
            updateQuery.setUpdateColumn("STATUS_MESSAGE", meTrackInfo.get("STATUS_MESSAGE"));
        }
        if (meTrackInfo.containsKey("MORE_INFO"))
        {
            updateQuery.setUpdateColumn("MORE_INFO", meTrackInfo.get("MORE_INFO"));
        }
        // Every row matching the three keys is updated, so duplicate rows all receive the same
        // values.
        persistence.update(updateQuery);
    }
}
