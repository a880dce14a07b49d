/*
 * Turns the outcome of a SharePoint backup or restore job into a filled notification email, and
 * gathers per-tenant success and failure counts for scheduled summary mails. setSharePointMailInfo
 * reads the finished worker and builds a notificationData object. That object holds
 * operation_status, the commonData placeholders and, on success, a backupData section, and is
 * passed to the success or the failure content builder. Both builders load the stored template for
 * the notification type and status, splice the template's sections into its body and fill
 * placeholders from that data. getAllTenantIDs and setSharePointScheduledMailInfo query
 * configuration and operation tables to count operations per tenant inside a date window. Apart
 * from the status mapper, each method logs and swallows exceptions, returning null or a partly
 * built array instead of throwing.
 */
package com.calvodex.rmp.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.me.util.JSONObjectUtil;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.sharepoint.SPConstants;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.backup.BackupWorker;
import com.calvodex.rmp.sharepoint.backup.SPBackupUtil;
import com.calvodex.rmp.sharepoint.configuration.SPConfigurationServer;
import com.calvodex.rmp.sharepoint.restore.RestoreWorker;
import com.calvodex.rmp.sharepoint.restore.SPRestoreUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own; every method is static and works only from its arguments and database
 * reads.
 */
public class MailInfoSharePoint
{
    /**
     * Builds the notification email content.
     * @param notificationType notification type (backup/restore)
     * @param data worker thread data
     * @param isSuccess Are the tasks performed successfully
     * @return mailer JSON content
     */
    public static JSONObject setSharePointMailInfo(NotificationType notificationType, WorkerThread data, boolean isSuccess)
    {
        LogWriter.general.info("MailInfoSharePoint.setSharePointMailInfo()");
        JSONObject mailerContent;

        // Any failure below is caught and turns into a null return, so callers must handle a
        // missing mail. This includes casting a worker that is neither backup nor restore, or a
        // missing JSON key.
        try
        {
            JSONObject tenantDetails = SPConfigurationServer.getSPAccountDetails(data.spAccountId, false);
            // When the account lookup answers with a NoTenants key, no mail data is built at all.
            if (tenantDetails.has("NoTenants"))
            {
                return null;
            }

            // Resource strings come from the default locale returned by I18NUtil, so the phrases
            // in the mail do not depend on the worker or the recipient.
            RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
            JSONObject notificationData = new JSONObject();
            String message;
            // The keys of commonData are the literal %TOKEN% strings of the template, so the later
            // replacement can use the key names directly.
            JSONObject commonData = new JSONObject();

            commonData.put("%ORG_TYPE%", "Tenant");
            commonData.put("%TOTAL_COUNT%", data.transferredItemsCount.get());
            // The job name is HTML-escaped for the body, and the content builders unescape it
            // again for the subject. For example, "R&D" is stored here as "R&amp;D" and appears as
            // "R&D" in the subject.
            commonData.put("%JOB_NAME%", StringEscapeUtils.escapeHtml4(data.jobName));
            commonData.put("%START_TIME%", MailTemplate.getMailDateFormat().format(data.startTime));
            commonData.put("%INITIATED_BY%", data.initiator);
            commonData.put("%TENANT_NAME%", tenantDetails.get("TENANT_NAME"));
            // Elapsed milliseconds are divided down to whole seconds and 1 is added, so the shown
            // time is never zero. For example, 2500 ms gives 2 + 1 = 3 seconds and 400 ms gives 0
            // + 1 = 1.
            commonData.put("%TIME_TAKEN%", GeneralUtil.formatTimeUnit((new Date().getTime() - data.startTime.getTime()) / 1000 + 1));
            // Each branch below sets message to the operation name followed by a localized
            // completed, interrupted or failed phrase.
            message = "";
            String operation = MailTemplate.getOperationNameFromNotificationType(notificationType);

            // Any worker that is not a BackupWorker is cast to RestoreWorker; a worker of another
            // type fails the cast and ends in the catch block with null.
            if (data instanceof BackupWorker)
            {
                BackupWorker backupWorker = (BackupWorker) data;
                // The numeric status id is stored so that
                // getSharePointOperationstatusMailnotification can later pick the template variant
                // from it.
                notificationData.put("operation_status",backupWorker.backupJobStatus.getId());
                commonData.put("%STATUS%", backupWorker.backupJobStatus.toString());
                if(backupWorker.backupJobStatus == SPConstants.BackupJobStatus.COMPLETED)
                {
                    message = operation + " " + resBundle.getString("rmp.mail.common.operation_completed");
                }
                else if (backupWorker.backupJobStatus == SPConstants.BackupJobStatus.INTERRUPTED)
                {
                    message = operation + " " + resBundle.getString("rmp.mail.common.operation_interrupted");
                }
                else if(backupWorker.backupJobStatus == SPConstants.BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION)
                {
                    message = operation + " " + resBundle.getString("rmp.mail.common.operation_failed");
                    // A failure before site enumeration reports the titles of the worker's failed
                    // steps, read as a JSON array and flattened to text. Any other non-completed,
                    // non-interrupted status falls to the else branch with one generic
                    // backup-failed string.
                    commonData.put("%FAILURE_MESSAGE%", SPBackupUtil.parseJSONToString(new JSONArray(data.getStepTitleFromEnum(SPConstants.OperationStatus.FAILED))));
                    // A null errorMsg becomes an empty string, so the %ADDITIONAL_INFO% token is
                    // still filled.
                    commonData.put("%ADDITIONAL_INFO%", data.errorMsg != null ? data.errorMsg : "");
                }
                else
                {
                    message = operation + " " + resBundle.getString("rmp.mail.common.operation_failed");
                    commonData.put("%FAILURE_MESSAGE%", resBundle.getString("rmp.sharepoint.step.backup_failed"));
                    commonData.put("%ADDITIONAL_INFO%", data.errorMsg != null ? data.errorMsg : "");
                }
                // The backupData section is built only for the success mail; the failure builder
                // never reads it.
                if (isSuccess)
                {
                    JSONObject backupData = new JSONObject();
                    JSONObject completedInfo = backupWorker.completedInfo;
                    // For example, SUCCESSFUL_SITES_COUNT 8 and totalSitesCount 10 give "8 out of
                    // 10 Sites Completed". completedInfo must hold that key, or the get throws and
                    // the whole method returns null.
                    String backupStatusStr = completedInfo.get("SUCCESSFUL_SITES_COUNT").toString() + " out of " + data.totalSitesCount + " Sites Completed";
                    // Combines the item count with GeneralUtil's size text, e.g. "120 Items (" +
                    // formatted size + ")".
                    String backupSizeStr = data.transferredItemsCount.longValue() + " Items (" + GeneralUtil.formatSize(backupWorker.transferredSize.longValue()) + ")";
                    backupData.put("%BACKUP_STATUS_STR%",backupStatusStr);
                    backupData.put("%BACKUP_DETAILS_STR%",backupSizeStr);
                    notificationData.put("backupData", backupData);
                }
            }
            else
            {
                RestoreWorker restoreWorker = (RestoreWorker) data;
                notificationData.put("operation_status",restoreWorker.operationStatus.getId());
                commonData.put("%STATUS%", restoreWorker.operationStatus.toString());
                // Restores are judged by OperationStatus rather than BackupJobStatus, and their
                // failure split depends on the failedAfterSiteEnumeration flag instead of a
                // dedicated status value.
                if(restoreWorker.operationStatus == SPConstants.OperationStatus.SUCCESS)
                {
                    message = operation + " " + resBundle.getString("rmp.mail.common.operation_completed");
                }
                else if (restoreWorker.operationStatus == SPConstants.OperationStatus.INTERRUPTED)
                {
                    message = operation + " " + resBundle.getString("rmp.mail.common.operation_interrupted");
                }
                else if(!restoreWorker.failedAfterSiteEnumeration)
                {
                    message = operation + " " + resBundle.getString("rmp.mail.common.operation_failed");
                    commonData.put("%FAILURE_MESSAGE%", SPRestoreUtil.parseJSONToString(new JSONArray(data.getStepTitleFromEnum(SPConstants.OperationStatus.FAILED))));
                    commonData.put("%ADDITIONAL_INFO%", data.errorMsg != null ? data.errorMsg : "");
                }
                else
                {
                    message = operation + " " + resBundle.getString("rmp.mail.common.operation_failed");
                    commonData.put("%FAILURE_MESSAGE%", resBundle.getString("rmp.sharepoint.step.restore_failed"));
                    commonData.put("%ADDITIONAL_INFO%", data.errorMsg != null ? data.errorMsg : "");
                }
                if (isSuccess)
                {
                    JSONObject backupData = new JSONObject();
                    // Restore counts go under the same "backupData" key as the backup figures, so
                    // the success builder fills its optional section the same way for both
                    // operations.
                    backupData.put("%SITE_COUNT%",restoreWorker.totalSitesCount);
                    backupData.put("%SUCCESS_COUNT%", restoreWorker.successfulItemsCount);
                    backupData.put("%FAILED_COUNT%", restoreWorker.failedItemsCount);
                    backupData.put("%SKIPPED_COUNT%", restoreWorker.skippedItemsCount);
                    notificationData.put("backupData",backupData);
                }

            }
            // Message and operation are added only after the branches, because the message text
            // depends on the branch taken.
            commonData.put("%MESSAGE%", message);
            commonData.put("%OPERATION%", operation);
            notificationData.put("commonData", commonData);

            // isSuccess alone chooses which builder runs, while operation_status chooses the
            // template variant inside it; the two are passed independently.
            if (isSuccess)
            {
                // The enum ordinal is the numeric notification type id that the template lookup
                // expects.
                mailerContent = getSharePointSuccessMailerContent(notificationType.ordinal(), notificationData);
            }
            else
            {
                mailerContent = getSharePointFailureMailerContent(notificationType.ordinal(), notificationData);
            }

            return mailerContent;
        }
        catch (Exception e)
        {
            LogWriter.general.severe("MailInfoSharePoint.setSharePointMailInfo : " + LogWriter.getStackTrace(e));
        }

        return null;
    }

    /**
     * Sharepoint backup and restore success notification email
     * @param notificationType Notification id (backup/restore)
     * @param data notification data
     * @return the message
     */
    public static JSONObject getSharePointSuccessMailerContent(int notificationType, JSONObject data)
    {
        LogWriter.general.info("API called: MailInfoSharePoint.getSharePointSuccessMailerContent()");
        try
        {
            // To get notification details.
            JSONObject mailTemplate = NotificationAPI.getNotificationTemplate(notificationType, getSharePointOperationstatusMailnotification(data.getInt("operation_status")));
            // The stored MESSAGE is itself JSON text whose keys are section names such as %HEADER%
            // and %GENERAL_INFO%, plus a "message" body that refers to them.
            JSONObject messageTemplate = JSONObjectUtil.parse(String.valueOf(mailTemplate.get("MESSAGE")));
            JSONObject commonData = data.getJSONObject("commonData");
            String subject = String.valueOf(mailTemplate.get("SUBJECT"));
            // Only job name, tenant name and total count are replaced in the subject. The job name
            // is unescaped because commonData holds the HTML-escaped form meant for the body.
            subject = subject.replace("%JOB_NAME%", StringEscapeUtils.unescapeHtml4(commonData.get("%JOB_NAME%").toString()))
                    .replace("%TENANT_NAME%", commonData.get("%TENANT_NAME%").toString())
                    .replace("%TOTAL_COUNT%", commonData.get("%TOTAL_COUNT%").toString());
            String generalInfo = String.valueOf(messageTemplate.get("%GENERAL_INFO%"));
            String objectwiseChangeInfo = "";
            // Without backupData, the change-type section stays an empty string, so its
            // placeholder disappears from the body.
            if(data.has("backupData"))
            {
                // The optional section is filled from backupData on its own before splicing,
                // because its tokens (such as %SITE_COUNT%) are not in commonData.
                objectwiseChangeInfo = MailTemplate.keyReplacer(String.valueOf(messageTemplate.get("%OBJECTWISE_CHANGETYPEWISE%")), data.getJSONObject("backupData"));
            }
            String message = String.valueOf(messageTemplate.get("message"));
            // Sections are spliced into the body first, and every %doublequote% token becomes a
            // double-quote character.
            message = message.replace("%HEADER%", String.valueOf(messageTemplate.get("%HEADER%")))
                    .replace("%FOOTER_MESSAGE%", String.valueOf(messageTemplate.get("%FOOTER_MESSAGE%")))
                    .replace("%GENERAL_INFO%", generalInfo)
                    .replace("%OBJECTWISE_CHANGETYPEWISE%", objectwiseChangeInfo)
                    .replace("%doublequote%", "\"");

            // keyReplacer receives the fully assembled body, so text carried in by the spliced
            // header, footer and general-info sections is processed with commonData too.
            message = MailTemplate.keyReplacer(message, commonData);
            // The template object itself becomes the result: MESSAGE and SUBJECT are overwritten,
            // and any other fields it held are returned unchanged.
            mailTemplate.put("MESSAGE", message);
            mailTemplate.put("SUBJECT", subject);

            return mailTemplate;
        }
        catch (Exception e)
        {
            LogWriter.general.severe("MailInfoSharePoint.getOffice365SuccessMailerContent " + LogWriter.getStackTrace(e));
        }

        return null;
    }

    /**
     * Sharepoint backup and restore failure notification email
     * @param notificationType Notification id (backup/restore)
     * @param data notification data
     * @return the message
     */
    public static JSONObject getSharePointFailureMailerContent(int notificationType, JSONObject data)
    {
        LogWriter.general.info("API called: MailInfoSharePoint.getSharePointFailureMailerContent()");
        try
        {
            // To get notification details.
            JSONObject mailTemplate = NotificationAPI.getNotificationTemplate(notificationType, getSharePointOperationstatusMailnotification(data.getInt("operation_status")));
            JSONObject messageTemplate = JSONObjectUtil.parse(String.valueOf(mailTemplate.get("MESSAGE")));
            JSONObject commonData = data.getJSONObject("commonData");
            String subject = String.valueOf(mailTemplate.get("SUBJECT"));
            subject = subject.replace("%JOB_NAME%", StringEscapeUtils.unescapeHtml4(commonData.get("%JOB_NAME%").toString()))
                    .replace("%TENANT_NAME%", commonData.get("%TENANT_NAME%").toString())
                    .replace("%TOTAL_COUNT%", commonData.get("%TOTAL_COUNT%").toString());
            // Unlike the success builder, no change-type section is spliced here, and backupData
            // is ignored even if present.
            String generalInfo = String.valueOf(messageTemplate.get("%GENERAL_INFO%"));
            String message = String.valueOf(messageTemplate.get("message"));
            message = message.replace("%HEADER%", String.valueOf(messageTemplate.get("%HEADER%")))
                    .replace("%FOOTER_MESSAGE%", String.valueOf(messageTemplate.get("%FOOTER_MESSAGE%")))
                    .replace("%GENERAL_INFO%", generalInfo)
                    .replace("%doublequote%", "\"");

            // Filled from commonData, which on the failed paths also carries %FAILURE_MESSAGE% and
            // %ADDITIONAL_INFO%.
            message = MailTemplate.keyReplacer(message, commonData);
            mailTemplate.put("MESSAGE", message);
            mailTemplate.put("SUBJECT", subject);

            return mailTemplate;
        }
        catch (Exception e)
        {
            LogWriter.general.severe("MailInfoSharePoint.getSharePointFailureMailerContent " + LogWriter.getStackTrace(e));
        }

        return null;
    }

    /**
     * To find the backup or restore operation status
     * @param operationStatus operation status
     * @return operation status
     */
    public static OperationstatusMailnotification getSharePointOperationstatusMailnotification(int operationStatus)
    {
        // Maps the numeric status id stored by setSharePointMailInfo to a template variant. 0, 4
        // and 5 give Failure, 1 gives Success and 3 gives Interrupted; any other id, such as 2,
        // leaves the switch and returns null.
        switch (operationStatus)
        {
            case 0:
                return OperationstatusMailnotification.Failure;
            case 1:
                return OperationstatusMailnotification.Success;
            case 3:
                return OperationstatusMailnotification.Interrupted;
            case 4:
                return OperationstatusMailnotification.Failure;
            case 5:
                return OperationstatusMailnotification.Failure;
        }

        return null;
    }

    /**
     * Returns the SP_ACCOUNT_ID of every RMPSPConfiguration row. With no rows the array is empty,
     * and on an error it holds only the ids read before the failure.
     */
    public static JSONArray getAllTenantIDs() {
        JSONArray returnValue = new JSONArray();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RMPSPConfiguration"));
            selectQuery.addSelectColumn(Column.getColumn("RMPSPConfiguration", "SP_ACCOUNT_ID"));
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(selectQuery);
            if (!dataObject.isEmpty()) {
                Iterator rows = dataObject.getRows("RMPSPConfiguration");
                while (rows.hasNext()) {
                    Row row = (Row)rows.next();
                    // The value is cast to Long, so a column holding another type throws and stops
                    // the loop early.
                    returnValue.put((Long)row.get("SP_ACCOUNT_ID"));
                }
            }
        }
        catch (Exception e) {
            LogWriter.general.severe("MailInfoSharePoint.getAllTenantIDs: " + LogWriter.getStackTrace(e));
        }
        return returnValue;
    }
    /**
     * Builds one entry per tenant with its name and, for each requested operation type, counts the
     * operations whose time falls between fromDate and toDate. Each entry is {domainName,
     * operationDetails}, and each detail holds operation, totalCount, successCount, failureCount
     * and operationId.
     */
    public static JSONArray setSharePointScheduledMailInfo(boolean isAllTenantsSelectedExchange, JSONArray exchangeDomains, JSONArray exchangeOperationsConfigured, Date fromDate, Date toDate){
        LogWriter.general.info("API Called: MailInfoSharePoint.setSharePointScheduledMailInfo()");

        JSONArray exchangeMailData = new JSONArray();

            try{

                // With the all-tenants flag set, the passed tenant list is ignored and replaced by
                // every configured account id.
                if (isAllTenantsSelectedExchange) {
                    exchangeDomains = getAllTenantIDs();
                }

                // The try wraps the whole loop, so one failing tenant ends the work, and the
                // returned array keeps only the tenants finished before it.
                for(int i = 0; i < exchangeDomains.length();i++){
                    long domainID = exchangeDomains.getLong(i);
                    JSONObject domainData = new JSONObject();
                    // getString throws when the lookup has no TENANT_NAME, for example when it
                    // answers with NoTenants; the catch block then ends the loop.
                    domainData.put("domainName", SPConfigurationServer.getSPAccountDetails(domainID, false).getString("TENANT_NAME"));
                    JSONArray operationDetails = new JSONArray();
                    Iterator rows = null;
                    DataObject data = null;
                    SelectQuery selectQuery;

                    for(int j = 0; j < exchangeOperationsConfigured.length(); j++){
                        JSONObject operationData = new JSONObject();
                        ArrayList<Long> operationId = new ArrayList<>();
                        int notificationType = exchangeOperationsConfigured.getInt(j);
                        int totalCount = 0;
                        int successCount = 0;
                        int failureCount = 0;
                        // Only the SharePointBackup ordinal takes the backup query; every other
                        // operation value is counted from the restore table.
                        if(notificationType == NotificationType.SharePointBackup.ordinal())  {
                            Criteria tenantIdCriteria = new Criteria(Column.getColumn("RMPSPBackupJobs", "SP_ACCOUNT_ID"), (Object) domainID, 0);
                            Criteria joinCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"), Column.getColumn("RMPSPBackupJobs", "BACKUP_JOB_ID"), 0);
                            Criteria fromDateCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_TIME"), (Object) new Timestamp(fromDate.getTime()), 5);
                            Criteria toDateCriteria = new Criteria(Column.getColumn("RMPSPBackupOperations", "BACKUP_TIME"), (Object) new Timestamp(toDate.getTime()), 7);
                            Criteria finalCriterion = tenantIdCriteria.and(fromDateCriteria).and(toDateCriteria);
                            selectQuery = new SelectQueryImpl(Table.getTable("RMPSPBackupOperations"));
                            // The tenant filter is on RMPSPBackupJobs, so operations are joined to
                            // their jobs on BACKUP_JOB_ID. BACKUP_TIME is then checked against
                            // both window ends.
                            selectQuery.addJoin(new Join("RMPSPBackupOperations", "RMPSPBackupJobs", joinCriteria, 2));
                            selectQuery.setCriteria(finalCriterion);
                            selectQuery.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_OPERATION_ID"));
                            selectQuery.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_JOB_ID"));
                            selectQuery.addSelectColumn(Column.getColumn("RMPSPBackupOperations", "BACKUP_STATUS"));
                            data = DataAccess.get(selectQuery);
                            rows = data.getRows("RMPSPBackupOperations");
                        }

                        else {
                            Criteria tenantIdCriteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "SP_ACCOUNT_ID"), (Object) domainID, 0);
                            Criteria fromDateCriteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "RESTORE_TIME"), (Object) new Timestamp(fromDate.getTime()), 5);
                            Criteria toDateCriteria = new Criteria(Column.getColumn("RMPSPRestoreOperation", "RESTORE_TIME"), (Object) new Timestamp(toDate.getTime()), 7);
                            // Only restore rows whose OPERATION_ID equals the RESTORE ordinal of
                            // SPOperationType are counted.
                            Criteria operationTypeCritera= new Criteria(Column.getColumn("RMPSPRestoreOperation", "OPERATION_ID"), (Object) SPConstants.SPOperationType.RESTORE.ordinal(), 0);
                            Criteria finalCriterion = tenantIdCriteria.and(fromDateCriteria).and(toDateCriteria).and(operationTypeCritera);
                            selectQuery = new SelectQueryImpl(Table.getTable("RMPSPRestoreOperation"));
                            selectQuery.setCriteria(finalCriterion);
                            selectQuery.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "RESTORE_IDENTIFIER"));
                            selectQuery.addSelectColumn(Column.getColumn("RMPSPRestoreOperation", "STATUS"));
                            data = DataAccess.get(selectQuery);
                            rows = data.getRows("RMPSPRestoreOperation");
                        }

                        LogWriter.general.info(String.valueOf(data.isEmpty()));

                        while(rows.hasNext()){
                            boolean successCondition;
                            boolean failureCondition;
                            int status;
                            Row row = (Row) rows.next();
                            // Only the backup query selects BACKUP_JOB_ID, so its presence tells
                            // which status and id columns this row carries.
                            if(row.getColumns().contains("BACKUP_JOB_ID")){
                                status =(int)row.get("BACKUP_STATUS");
                                // Each row's id is recorded in operationId, even if the row ends
                                // up counted as neither success nor failure.
                                operationId.add((Long)row.get("BACKUP_OPERATION_ID"));
                            }
                            else {
                                status = (int) row.get("STATUS");
                                operationId.add((Long) row.get("RESTORE_IDENTIFIER"));
                            }

                            if(notificationType == NotificationType.SharePointBackup.ordinal()) {
                                // COMPLETED and WARNING count as success for backups; SUCCESS and
                                // WARNING count as success for restores.
                                successCondition = status == SPConstants.BackupJobStatus.COMPLETED.getId() ||
                                        status == SPConstants.BackupJobStatus.WARNING.getId();
                                failureCondition = status != SPConstants.BackupJobStatus.NOBACKUPS.getId() &&
                                        status != SPConstants.BackupJobStatus.RUNNING.getId() &&
                                        status == SPConstants.BackupJobStatus.IN_QUEUE.getId() ||
                                                status == SPConstants.BackupJobStatus.FAILED.getId() ||
                                                status == SPConstants.BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION.getId() ||
                                                status == SPConstants.BackupJobStatus.FAILED_BEFORE_SITE_ENUMERATION_AND_INTERRUPTED.getId() ||
                                                status == SPConstants.BackupJobStatus.INTERRUPTED.getId() ||
                                                        status == SPConstants.BackupJobStatus.INTERRUPTED_IN_QUEUE.getId();
                            }
                            else{
                                successCondition = status == SPConstants.OperationStatus.SUCCESS.getId() ||
                                    status == SPConstants.OperationStatus.WARNING.getId();
                                failureCondition = status != SPConstants.OperationStatus.RUNNING.getId() ||
                                status == SPConstants.OperationStatus.FAILED.getId() ||
                                            status ==SPConstants.OperationStatus.INTERRUPTED.getId();
                            }

                            // Success is tested first, so a row meeting both conditions counts
                            // only once, as a success. A row meeting neither condition adds to no
                            // counter, so totalCount can be smaller than the size of operationId.
                            if (successCondition) {
                                successCount++;
                                totalCount++;
                            }
                            else if (failureCondition) {
                                failureCount++;
                                totalCount++;
                            }
                        }

                        // One detail is added per requested operation per tenant, even when no
                        // rows matched; in that case every count is 0 and operationId is empty.
                        operationData.put("operation", notificationType);
                        operationData.put("totalCount", totalCount);
                        operationData.put("successCount", successCount);
                        operationData.put("failureCount", failureCount);
                        operationData.put("operationId", (Object) operationId);
                        operationDetails.put(operationData);

                    }
                    domainData.put("operationDetails", operationDetails);
                    exchangeMailData.put(domainData);
                }

            }
            catch(Exception e){
                LogWriter.general.severe("MailInfoSharePoint.setSharePointScheduledMailInfo "+LogWriter.getStackTrace(e));
            }

        // Empty when there are no tenants to process or when the first tenant already fails.
        return exchangeMailData;
    }
}
