package com.calvodex.rmp.sharepoint.restore;

import com.calvodex.rmp.admin.NotificationAPI;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.SPManagedNative;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.beans.SPTenant;
import com.calvodex.rmp.sharepoint.beans.manager.SPAccountManager;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.util.DateTimeUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * One SharePoint restore job: its operation row (RMPSPRestoreOperation), steps and audit entry. The items are
 * written back to the tenant by the native SharePoint library.
 */
public class RestoreWorker extends WorkerThread implements Runnable
{
    public long restoreId;
    public Long auditPK = null;
    public SPConstants.OperationStatus operationStatus = SPConstants.OperationStatus.QUEUED;
    // True once the sites to restore were found, so a failure is one of the restore itself.
    public boolean failedAfterSiteEnumeration;
    public long successfulItemsCount;
    public long failedItemsCount;
    public long skippedItemsCount;
    public JSONObject normalAuditParams = new JSONObject().put("Success", 0).put("Failed", 0).put("Skipped", 0);
    public JSONObject auditParams = new JSONObject().put("NORMAL", normalAuditParams);

    private JSONObject args;
    private SPTenant spTenant;

    public RestoreWorker(JSONObject args, String initiator) throws Exception
    {
        // The restore signs in with the tenant's Azure AD application; without one it cannot start.
        if (SPConfigurationServer.getSPAccountDetails(args.getLong("SP_ACCOUNT_ID"), true).optString("CLIENT_ID", "").isEmpty())
        {
            // Thrown before populateRestoreOperation, so a rejected restore gets no operation row
            // or audit entry.
            throw new Exception("rmp.o365.sharepoint.please_configure_aad_application_to_restore");
        }
        startTime = Calendar.getInstance().getTime();
        JSONObject retObj = SPRestoreUtil.populateRestoreOperation(args, initiator, startTime, SPConstants.SPOperationType.RESTORE);
        transferredItemsCount = new AtomicLong(0);
        restoreId = retObj.getLong("restoreId");
        auditPK = retObj.getLong("auditPK");
        jobName = args.getString("JOB_NAME");
        spAccountId = args.getLong("SP_ACCOUNT_ID");
        totalSitesCount = 0L;
        this.initiator = initiator;
        this.args = args;
        initialize(SPConstants.SPOperationType.RESTORE, restoreId);
        spTenant = SPAccountManager.getCollectionManager().getSPTenant(spAccountId);
        spTenant.registerDownloadOperation(restoreId, this);
        LogWriter.sharepoint.info("RestoreWorker::RestoreWorker() - spAccountId: " + spAccountId + ", restoreId: " + restoreId);
    }

    /**
     * A restore that was interrupted (e.g. by a restart), with the counts it reached; used to notify of it.
     */
    public RestoreWorker(Long restoreItemsCount, Long failedItemsCount, Long successfulItemsCount, Long skippedItemsCount, String restoreTime, String initiator, Long spAccountId, String jobName)
    {
        // Only restoreItemsCount may be null. The other counts are unboxed into long fields, so a
        // null one throws NullPointerException.
        this.transferredItemsCount = new AtomicLong(restoreItemsCount != null ? restoreItemsCount : 0L);
        this.failedItemsCount = failedItemsCount;
        this.successfulItemsCount = successfulItemsCount;
        this.skippedItemsCount = skippedItemsCount;
        this.initiator = initiator;
        this.spAccountId = spAccountId;
        this.jobName = jobName;
        this.operationStatus = SPConstants.OperationStatus.INTERRUPTED;
        this.failedAfterSiteEnumeration = true;
        this.totalSitesCount = 0L;
        try
        {
            // restoreTime is read in the product's date-time format and time zone. A null or
            // unparsable value falls back to the current time.
            SimpleDateFormat format = new SimpleDateFormat(DateTimeUtil.getDateTimeFormat());
            format.setTimeZone(TimeZone.getTimeZone(DateTimeUtil.getTimeZone()));
            this.startTime = format.parse(restoreTime);
        }
        catch (Exception e)
        {
            this.startTime = Calendar.getInstance().getTime();
        }
    }

    public void run()
    {
        LogWriter.sharepoint.info("RestoreWorker started...");
        // doRestore catches its exceptions, so each run sets the termination flag and removes the
        // tenant registration.
        doRestore();
        isTerminated = true;
        spTenant.unRegisterDownloadOperation(restoreId);
        LogWriter.sharepoint.info("RestoreWorker completed...");
    }

    private void doRestore()
    {
        operationStatus = SPConstants.OperationStatus.RUNNING;
        try
        {
            // Whatever this throws reaches the catch, which records INTERRUPTED when
            // forceTerminate is set and FAILED otherwise.
            checkForTermination();
            SPRestoreUtil.updateRestoreStatus(restoreId, operationStatus, 0, 0, 0, 0);
            JSONObject accountCredentials = SPConfigurationServer.getSPAccountDetails(spAccountId, true);
            failedAfterSiteEnumeration = true;
            // put adds RESTORE_IDENTIFIER to the stored args itself and returns that object.
            JSONObject result = SPManagedNative.restore(accountCredentials, args.put("RESTORE_IDENTIFIER", restoreId), this);
            // Counts missing from the native result are taken as 0.
            transferredItemsCount.set(result.optLong("ITEMS_COUNT", 0L));
            successfulItemsCount = result.optLong("SUCCESS_COUNT", 0L);
            failedItemsCount = result.optLong("FAILED_COUNT", 0L);
            skippedItemsCount = result.optLong("SKIPPED_COUNT", 0L);
            checkForTermination();
            // No failures gives SUCCESS, even with zero items. Failures beside any success or skip
            // give WARNING, and only failures give FAILED. For example, 8 successes and 2 failures
            // is WARNING; 0 successes, 0 skips and 3 failures is FAILED.
            operationStatus = failedItemsCount == 0 ? SPConstants.OperationStatus.SUCCESS
                    : successfulItemsCount + skippedItemsCount > 0 ? SPConstants.OperationStatus.WARNING : SPConstants.OperationStatus.FAILED;
        }
        catch (Exception e)
        {
            LogWriter.sharepoint.severe("RestoreWorker::doRestore() - restoreId: " + restoreId + " " + LogWriter.getStackTrace(e));
            errorMsg = e.getMessage();
            // The counts keep the values they had, which are 0 when the native restore threw.
            operationStatus = forceTerminate ? SPConstants.OperationStatus.INTERRUPTED : SPConstants.OperationStatus.FAILED;
        }
        finally
        {
            // The final status, counts, audit entry and notification are written on success and
            // failure alike. An error here is only logged.
            try
            {
                totalSitesCount = SPRestoreUtil.getTotalSitesCount(restoreId);
                SPRestoreUtil.updateRestoreStatus(restoreId, operationStatus, transferredItemsCount.get(), successfulItemsCount, failedItemsCount, skippedItemsCount);
                normalAuditParams.put("Success", successfulItemsCount).put("Failed", failedItemsCount).put("Skipped", skippedItemsCount);
                // Only FAILED is audited as "Failed"; WARNING and INTERRUPTED are audited as
                // "Completed".
                RMPAuditHandler.updateAuditDetails(auditPK, operationStatus == SPConstants.OperationStatus.FAILED ? "Failed" : "Completed", auditParams);
                NotificationAPI.notifySharePoint(NotificationType.SharePointRestore, this);
            }
            catch (Exception e)
            {
                LogWriter.sharepoint.severe("RestoreWorker::doRestore() - " + LogWriter.getStackTrace(e));
            }
        }
    }
}
