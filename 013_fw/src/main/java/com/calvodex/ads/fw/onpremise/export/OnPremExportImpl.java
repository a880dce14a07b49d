/*
 * Tracks on-premise exports in memory: each export is a DefaultExportStatusUpdater kept in the
 * ExportHistory singleton under its export id, and most methods look that entry up by id and read
 * or set one of its fields. addToHistory must run first to create the entry; scheduleExport then
 * hands it to ExportProcessManager, and the update methods move its status, entry counts, file
 * name and times along as the export runs. When the FAILOVER_LB_RP feature is configured, new
 * entries and their later property changes are sent to other cluster nodes through the cluster
 * adapter, while remove and removeAll send deletions without checking the feature. getHistory
 * turns the entries into JSON rows for display, and lookups for scheduled exports read the
 * ExportSchedule tables instead of memory.
 */
package com.calvodex.ads.fw.onpremise.export;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.export.adapter.ExportAdapter;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.onpremise.export.schedule.ExportScheduleUtil;
import com.calvodex.ads.fw.onpremise.file.OnPremFileImpl;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnPremExportImpl implements ExportAdapter
{
    private static final Logger LOGGER = Logger.getLogger(OnPremExportImpl.class.getName());

    @Override
    public long addToHistory(long userId, JSONObject exportDetails) throws Exception
    {
        DefaultExportStatusUpdater exportStatusUpdater = new DefaultExportStatusUpdater(exportDetails);
        // The credential held by the calling thread is used only when it belongs to userId; when
        // there is none, or it belongs to someone else, the owner's credential is rebuilt from the
        // Aaa tables, so the entry carries the credential of userId rather than the caller's.
        Credential credential = AuthUtil.getUserCredential();
        if (credential == null || !credential.getUserId().equals(userId))
        {
            credential = getUserCredential(userId);
        }
        exportStatusUpdater.setCredential(credential);
        // The entry is registered locally before any cluster sync, so its export id already
        // resolves here when other nodes hear of it.
        ExportHistory.getInstance().add(exportStatusUpdater);
        if (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP"))
        {
            // Other nodes receive the new id together with the full exportDetails under the
            // EXPORT/ADD action.
            ADSObjectBuilder.getClusterAdapter().syncData("EXPORT", "ADD", new JSONObject().put("directExportId", exportStatusUpdater.getExportId()).put("exportDetails", exportDetails));
            // Each property change on the entry is forwarded as an EXPORT/UPDATE carrying the
            // property name and its new value as a string. Errors, including a null new value
            // failing on toString, are only logged, so a failed sync does not undo the local
            // change that triggered it.
            exportStatusUpdater.addPropertyChangeListener(propertyChangeEvent -> {
                try
                {
                    ADSObjectBuilder.getClusterAdapter().syncData("EXPORT", "UPDATE", new JSONObject().put("directExportId", exportStatusUpdater.getExportId()).put("propertyName", propertyChangeEvent.getPropertyName()).put("propertyValue", propertyChangeEvent.getNewValue().toString()));
                    LOGGER.log(Level.FINE, "Export status updated in cluster for exportId : {0} and property : {1} with value : {2}", new Object[]{exportStatusUpdater.getExportId(), propertyChangeEvent.getPropertyName(), propertyChangeEvent.getNewValue()});
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Error while syncing export data btw nodes", e);
                }
            });
        }
        return exportStatusUpdater.getExportId();
    }

    public void updateExportHistory(long exportId, JSONObject historyParams) throws Exception
    {
        // Currently not implemented
    }

    /**
     * Queues the registered entry for processing and marks it SCHEDULED only when queuing did not
     * throw. On a failure the entry is marked FAILED and false is returned instead of rethrowing,
     * so callers must check the result.
     */
    public boolean scheduleExport(long userId, long exportId, boolean isChildExport) throws Exception
    {
        boolean scheduled = false;
        ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
        try
        {
            ExportProcessManager.getInstance().addNewExport(exportStatusUpdater);
            exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.SCHEDULED);
            scheduled = true;
        }
        catch (Exception e)
        {
            exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.FAILED);
        }
        return scheduled;
    }

    public void remove(Long exportId, Long userId) throws Exception
    {
        ExportHistory.getInstance().remove(exportId, userId);
        // The DELETE is sent to the cluster after the local removal, whether or not FAILOVER_LB_RP
        // is configured.
        ADSObjectBuilder.getClusterAdapter().syncData("EXPORT", "DELETE", new JSONObject().put("directExportId", exportId).put("userId", userId));
    }

    public boolean removeAll(Long userId) throws Exception
    {
        // DELETE_ALL is sent to other nodes only when the local removal reports true.
        boolean result = ExportHistory.getInstance().removeAll(userId);
        if (result)
        {
            ADSObjectBuilder.getClusterAdapter().syncData("EXPORT", "DELETE_ALL", new JSONObject().put("userId", userId));
        }
        return result;
    }

    public JSONArray getHistory(Long userId, Long limit) throws Exception
    {

        JSONArray returnArray = new JSONArray();
        // One JSON row is built for each entry that getExportsData returns for this user and
        // limit.
        Map<Long, ExportStatusUpdater> exportStatusUpdaterMap = ExportHistory.getInstance().getExportsData(userId, limit, false);
        for (Map.Entry<Long, ExportStatusUpdater> exportStatusUpdaterEntry : exportStatusUpdaterMap.entrySet())
        {
            JSONObject exportObject = new JSONObject();

            Long exportId = exportStatusUpdaterEntry.getKey();
            ExportStatusUpdater exportStatusUpdater = exportStatusUpdaterEntry.getValue();

            Long exportedEntries = exportStatusUpdater.getExportedEntries();
            Long totalEntries = exportStatusUpdater.getTotalEntries();
            Long startedTime = exportStatusUpdater.getStartedTime();

            // Elapsed time is measured from the recorded start; an export with no start time (0)
            // counts as 0 ms elapsed.
            long timeTaken = startedTime != 0 ? System.currentTimeMillis() - startedTime : 0;
            long timeRemaining;
            // With nothing exported yet there is no per-entry rate, so elapsed time is multiplied
            // by the whole remaining count without dividing, which also avoids a divide by zero.
            // For example, 5,000 ms elapsed with 1,000 entries gives 5,000,000.
            if (exportedEntries == 0)
            {
                timeRemaining = timeTaken * (totalEntries - exportedEntries);
            }
            else
            {
                // Average time per exported entry times the entries left, multiplied before
                // dividing to keep integer precision: 60,000 ms elapsed with 200 of 1,000 exported
                // gives 60000 * 800 / 200 = 240,000 ms.
                timeRemaining = timeTaken * (totalEntries - exportedEntries) / exportedEntries;
            }
            // Integer percentage, truncated: 333 of 1,000 gives 33. It stays 0 when either count
            // is 0, so a zero total never divides.
            long percentageCompleted = (exportedEntries != 0 && totalEntries != 0) ? exportedEntries * 100 / totalEntries : 0;

            exportObject.put("EXPORT_ID", exportId);

            // Maps the status to the UI flags. FAILED and STOPPED both count as completed and
            // started and differ in IS_ERROR_OCCURRED and FORCE_STOPPED. INITIALIZING and
            // CANCELLING add their own marker keys, and a status not tested here gets no flag keys
            // at all.
            ExportStatusUpdater.EXPORT_STATUS exportStatus = exportStatusUpdater.getExportStatus();
            if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.COMPLETED)
            {
                exportObject.put("IS_COMPLETED", true);
                exportObject.put("IS_STARTED", true);
                exportObject.put("IS_ERROR_OCCURRED", false);
            }
            else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.EXPORTING)
            {
                exportObject.put("IS_COMPLETED", false);
                exportObject.put("IS_STARTED", true);
                exportObject.put("IS_ERROR_OCCURRED", false);
            }
            else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.INITIALIZING)
            {
                exportObject.put("IS_COMPLETED", false);
                exportObject.put("IS_STARTED", false);
                exportObject.put("IS_ERROR_OCCURRED", false);
                exportObject.put("INITIALIZING", true);
            }
            else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.SCHEDULED)
            {
                exportObject.put("IS_COMPLETED", false);
                exportObject.put("IS_STARTED", false);
                exportObject.put("IS_ERROR_OCCURRED", false);
            }
            else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.FAILED)
            {
                exportObject.put("IS_COMPLETED", true);
                exportObject.put("IS_STARTED", true);
                exportObject.put("IS_ERROR_OCCURRED", true);
            }
            else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.CANCELLING)
            {
                exportObject.put("CANCELLING", true);
                exportObject.put("IS_COMPLETED", false);
                exportObject.put("IS_STARTED", true);
                exportObject.put("IS_ERROR_OCCURRED", false);
            }
            else if (exportStatus == ExportStatusUpdater.EXPORT_STATUS.STOPPED)
            {
                exportObject.put("FORCE_STOPPED", true);
                exportObject.put("IS_COMPLETED", true);
                exportObject.put("IS_STARTED", true);
                exportObject.put("IS_ERROR_OCCURRED", false);
            }

            exportObject.put("COMPLETED_ENTRIES", exportedEntries);
            exportObject.put("CUSTOM_STATUS_MESSAGE", exportStatusUpdater.getCustomStatusMessage());
            exportObject.put("LOADING_MESSAGE", exportStatusUpdater.getLoadingMessage());
            exportObject.put("TIME_REMAINING", timeRemaining);
            exportObject.put("TOTAL_ENTRIES", totalEntries);
            exportObject.put("PERCENTAGE_COMPLETED", percentageCompleted);
            exportObject.put("EXPORT_NAME", exportStatusUpdater.getExportName());
            exportObject.put("EXPORT_TYPE", exportStatusUpdater.getType());
            // Raw epoch milliseconds here; convertTimeStampValues below replaces them with a
            // formatted string before the array is returned.
            exportObject.put("STARTED_TIME", startedTime);
            returnArray.put(exportObject);
        }
        // The cast holds because convertTimeStampValues returns the same JSONArray instance it was
        // given.
        returnArray = (JSONArray) convertTimeStampValues(returnArray);
        return returnArray;
    }

    /**
     * Reads the user's date-time format and time zone once, then replaces STARTED_TIME in place
     * with a formatted string in a single JSONObject or in every object of a JSONArray. It returns
     * the same object it was given, and null for any other type. An unstarted export's 0 is
     * formatted like any other value.
     */
    public Object convertTimeStampValues(Object object)
    {

        String format = PersonalizeUtil.getDateTimeFormat("DATE_TIME_FORMAT");
        String timeZone = PersonalizeUtil.getTimeZone();

        if (object instanceof JSONArray)
        {
            JSONArray jsonArray = (JSONArray) object;
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.has("STARTED_TIME"))
                {
                    long startedTime = jsonObject.getLong("STARTED_TIME");
                    jsonObject.put("STARTED_TIME", PersonalizeUtil.convertDateToTimeZone(startedTime, format, timeZone));
                }
            }
            return jsonArray;
        }
        else if (object instanceof JSONObject)
        {
            JSONObject jsonObject = (JSONObject) object;
            if (jsonObject.has("STARTED_TIME"))
            {
                long startedTime = jsonObject.getLong("STARTED_TIME");
                jsonObject.put("STARTED_TIME", PersonalizeUtil.convertDateToTimeZone(startedTime, format, timeZone));
            }
            return jsonObject;
        }
        else
        {
            return null;
        }
    }

    public JSONObject getHistory(Long userId, Long limit, String exportStatus, Long offset) throws Exception
    {
        return null;
    }

    public JSONObject getHistory(Long exportId) throws Exception
    {
        return null;
    }

    @Override
    public void updateExportStatus(Long exportId, String status) throws Exception
    {
        ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
        // The status string must exactly match an EXPORT_STATUS constant name; Enum.valueOf throws
        // IllegalArgumentException otherwise.
        exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.valueOf(status));
    }

    public void updateExportStatus(Long exportId, String status, Long userID) throws Exception
    {
        // Delegates to the two-argument form.
        updateExportStatus(exportId, status);
    }

    @Override
    public JSONObject getExportParams(Long exportId) throws Exception
    {
        ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
        return exportStatusUpdater.getExportParams();
    }

    @Override
    public void updateExportStatus(Long exportId, String status, String fileName, long startedTime) throws Exception
    {
        ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
        // A COMPLETED report that arrives while the entry is CANCELLING is recorded as STOPPED
        // with the force-stop flag set, which is what makes getHistory show FORCE_STOPPED. Both
        // outcomes stamp the completion time. The startedTime argument is applied only for
        // EXPORTING, and any other status skips the switch.
        switch (status)
        {
            case "COMPLETED":
                final String currentStatus = exportStatusUpdater.getExportStatus().getValue();
                if ("CANCELLING".equals(currentStatus))
                {
                    status = "STOPPED";
                    exportStatusUpdater.setForceStop(true);
                }
                exportStatusUpdater.setCreatedTime(System.currentTimeMillis());
                break;
            case "EXPORTING":
                exportStatusUpdater.setStartedTime(startedTime);
                break;
        }
        // The file name and path change only when a name is supplied. The path is built from the
        // entry's owner id, not from the caller's id.
        if (fileName != null)
        {
            exportStatusUpdater.setOutputFileName(fileName);
            exportStatusUpdater.setFilePath(OnPremFileImpl.buildFilePath(exportStatusUpdater.getUserId(), fileName));
        }
        // The status is set last, so by the time a status change is seen, for example by the
        // cluster listener, the file name, path and times above are already on the entry.
        exportStatusUpdater.setExportStatus(ExportStatusUpdater.EXPORT_STATUS.valueOf(status));
    }

    @Override
    public void setExportParams(Long exportId, JSONObject exportParams) throws Exception
    {
        ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
        exportStatusUpdater.setExportParams(exportParams);
    }

    public void setExportPassword(Long exportId, JSONObject exportParams)
    {

    }

    @Override
    public void updateTotalEntries(long exportId, long totalEntries) throws Exception
    {
        ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
        exportStatusUpdater.setTotalEntries(totalEntries);
    }

    @Override
    public boolean updateExportedEntries(long exportId, long exportedEntries) throws Exception
    {
        ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
        exportStatusUpdater.setExportedEntries(exportedEntries);
        // Returns true only while the entry is CANCELLING, which is how a caller reporting
        // progress learns that a cancel was requested. A later COMPLETED report for that export is
        // then turned into STOPPED by updateExportStatus.
        return exportStatusUpdater.getExportStatus() == ExportStatusUpdater.EXPORT_STATUS.CANCELLING;
    }

    @Override
    public long getTotalEntries(long exportId) throws Exception
    {
        long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
        return exportStatusUpdater.getTotalEntries();
    }

    @Override
    public long getCompletedCount(long exportId) throws Exception
    {
        long userId = ObjectFactory.getInstance().getUserAdapter().getUserId();
        ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
        return exportStatusUpdater.getExportedEntries();
    }

    @Override
    public void setExportName(Long exportId, String exportName) throws Exception
    {
        long userId = AuthUtil.getUserCredential().getUserId();
        ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
        exportStatusUpdater.setExportName(exportName);
    }

    public String getFileName(Long exportId, boolean isSchedule) throws Exception
    {

        // Scheduled exports keep their file name in the schedule history table; all others read it
        // from the in-memory entry.
        if (isSchedule)
        {
            return ExportScheduleUtil.getFileNameFromExportHistoryTable(exportId);
        }
        ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
        return exportStatusUpdater.getOutputFileName();
    }

    @Override
    public String getExportStatus(long exportId) throws Exception
    {
        ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
        return exportStatusUpdater.getExportStatus().getValue();
    }

    public JSONObject getExportDetails()
    {
        return null;
    }

    public JSONObject getExportSetting(long exportEntityID, long userID) throws Exception
    {
        return null;
    }

    public void addUpdateExportSetting(JSONObject exportSettings, long userID) throws Exception
    {

    }

    public String getDefaultDescription(Long exportEntityID) throws Exception
    {
        return null;
    }

    public Boolean getDefaultLogoInHeadersSetting(Long exportEntityID) throws Exception
    {
        return null;
    }

    public String formReadableFileName(String exportName) throws Exception
    {
        return null;
    }

    /**
     * Returns the stored file name and owner id in one shape for both kinds of export, as consumed
     * by isExportDownloadAllowed. For a scheduled export the id is matched against
     * ExportScheduleHistory.HISTORY_ID, joined to its configuration on EXPORT_ID, and the download
     * path and owner are taken from the first row read.
     */
    public JSONObject getFileInfo(Long exportId, boolean isSchedule) throws Exception
    {
        JSONObject fileInfo = new JSONObject();
        String fileName;
        Long exportUserId;
        if (isSchedule)
        {
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ExportScheduleConfigurations"));
            query.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "EXPORT_ID"));
            query.addSelectColumn(Column.getColumn("ExportScheduleConfigurations", "USER_ID"));
            query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "EXPORT_ID"));
            query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "HISTORY_ID"));
            query.addSelectColumn(Column.getColumn("ExportScheduleHistory", "DOWNLOAD_PATH"));
            query.addJoin(new Join(Table.getTable("ExportScheduleConfigurations"), Table.getTable("ExportScheduleHistory"), new String[]{"EXPORT_ID"}, new String[]{"EXPORT_ID"}, 2));
            query.setCriteria(new Criteria(Column.getColumn("ExportScheduleHistory", "HISTORY_ID"), exportId, 0));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            fileName = (String) dObj.getFirstValue("ExportScheduleHistory", "DOWNLOAD_PATH");
            exportUserId = (Long) dObj.getFirstValue("ExportScheduleConfigurations", "USER_ID");
        }
        else
        {
            ExportStatusUpdater exportStatusUpdater = ExportHistory.getInstance().get(exportId);
            exportUserId = exportStatusUpdater.getUserId();
            fileName = exportStatusUpdater.getOutputFileName();
        }

        fileInfo.put("FILE_NAME", fileName);
        fileInfo.put("USER_ID", exportUserId);
        return fileInfo;
    }

    public boolean isExportDownloadAllowed(JSONObject fileInfo) throws Exception
    {
        // optLong yields 0 when USER_ID is missing, so such info can then pass only through the
        // admin check or a current id of 0.
        Long currentUserId = UserHandler.getUserId();
        // other than an admin, exports are only downloaded by the user who has created it
        return currentUserId.equals(fileInfo.optLong("USER_ID")) || UserHandler.isAdmin(currentUserId);
    }

    /**
     * Loads every column of AaaLogin joined to AaaUser, AaaAccount and AaaService, filtered on
     * AaaUser.USER_ID, builds a WritableCredential from the result and converts it to a
     * Credential. addToHistory uses it when the thread's credential does not belong to the
     * export's owner.
     */
    public static Credential getUserCredential(long userId) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addSelectColumn(Column.getColumn((String) null, "*"));
        query.addJoin(new Join("AaaLogin", "AaaUser", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 1));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
        query.addJoin(new Join("AaaAccount", "AaaService", new String[]{"SERVICE_ID"}, new String[]{"SERVICE_ID"}, 2));

        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0);
        query.setCriteria(criteria);

        DataObject accountDO = DataAccess.get(query);
        WritableCredential wcr = AuthDBUtil.constructCredential(accountDO);
        return AuthUtil.transform(wcr);
    }

    public boolean shouldStopExport(long exportStartTime) throws Exception
    {
        return false;
    }

    @Override
    public JSONObject customisePdfIndexPage(JSONObject indexParams) throws Exception
    {
        return indexParams;
    }

    /**
     * Registers every child export description under the parent export id before zipping, since
     * zipChildExportFiles works from what was added. It then opens the output file for userID
     * through the file adapter and writes the children into it as a zip protected by the given
     * password. With an empty array nothing is registered before zipping.
     */
    public ZipOutputStream getZipChildExportHandler(Long userID, Long exportID, JSONArray childExportData, String outputFileName, String password) throws Exception
    {
        ZipChildExportsHandler zipChildExportsHandler = new ZipChildExportsHandler();
        for (int i = 0; i < childExportData.length(); i++)
        {
            zipChildExportsHandler.addScheduleExport(exportID, childExportData.getJSONObject(i));
        }
        return zipChildExportsHandler.zipChildExportFiles(exportID, ObjectFactory.getInstance().getFileAdapter().writeFile(userID, outputFileName), password);
    }
}
