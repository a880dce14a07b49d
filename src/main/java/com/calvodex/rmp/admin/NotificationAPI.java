/*
 * Sends the notification mail for a finished SharePoint, Microsoft 365 or Azure AD operation. Each
 * notify method maps the operation's outcome to a mail status, reads the template stored for that
 * operation and status, fills in the %KEY% placeholders and passes the result to
 * MailAction.sendMail. The SharePoint path leaves building the mail content to MailInfoSharePoint.
 * Every notify method catches and logs any exception, so a failed lookup or send never reaches the
 * caller.
 */
package com.calvodex.rmp.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.rmp.admin.constants.NotificationType;
import com.calvodex.rmp.admin.constants.OperationstatusMailnotification;
import com.calvodex.rmp.azure.AzureConstants;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.constants.OperationStatus;
import com.calvodex.rmp.office365.OperationInfo;
import com.calvodex.rmp.office365.configuration.TenantConfigurationServer;
import com.calvodex.rmp.sharepoint.WorkerThread;
import com.calvodex.rmp.sharepoint.backup.BackupWorker;
import com.calvodex.rmp.sharepoint.restore.RestoreWorker;

import java.util.Date;

import org.json.JSONObject;

/**
 * Notification mails of finished operations. The mail of each operation (NotificationType ordinal) and outcome
 * is a template kept in RMPMailNotificationTemplate: SUBJECT, and MESSAGE as a JSON object of the message parts.
 */
public class NotificationAPI
{
    /**
     * One table name is used for the column criteria and for reading the row, so they cannot refer
     * to different tables.
     */
    private static final String TEMPLATE_TABLE = "RMPMailNotificationTemplate";

    /** SUBJECT and MESSAGE of the template of the operation and outcome; null when there is none. */
    public static JSONObject getNotificationTemplate(int notificationType, OperationstatusMailnotification status) throws Exception
    {
        // A null status returns at once, before any query, and the caller then sends nothing.
        if (status == null)
        {
            return null;
        }
        // Both columns must match. The status is compared by its enum ordinal, so the declared
        // order of OperationstatusMailnotification has to agree with the stored OPERATION_STATUS
        // values.
        Criteria criteria = new Criteria(Column.getColumn(TEMPLATE_TABLE, "NOTIFICATION_TYPE"), notificationType, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(TEMPLATE_TABLE, "OPERATION_STATUS"), status.ordinal(), QueryConstants.EQUAL));
        DataObject dataObject = CommonUtil.getPersistence().get(TEMPLATE_TABLE, criteria);
        if (dataObject.isEmpty())
        {
            return null;
        }
        // If more than one row matches, only the first is used.
        Row row = dataObject.getFirstRow(TEMPLATE_TABLE);
        // SUBJECT and MESSAGE are returned as stored. The notify methods turn them into text with
        // String.valueOf before replacing keys.
        return new JSONObject().put("SUBJECT", row.get("SUBJECT")).put("MESSAGE", row.get("MESSAGE"));
    }

    /** Mails the result of a SharePoint backup or restore worker. */
    public static void notifySharePoint(NotificationType notificationType, WorkerThread worker)
    {
        try
        {
            // Any worker that is not a BackupWorker is cast to RestoreWorker. A worker of another
            // type fails the cast and ends in the catch below.
            int operationStatus = worker instanceof BackupWorker ? ((BackupWorker) worker).backupJobStatus.getId() : ((RestoreWorker) worker).operationStatus.getId();
            // Operation statuses that the mapping returns null for send no mail.
            OperationstatusMailnotification status = MailInfoSharePoint.getSharePointOperationstatusMailnotification(operationStatus);
            if (status == null)
            {
                return;
            }
            // The success flag is true only for Success. Interrupted and Failure both pass false.
            JSONObject mailContent = MailInfoSharePoint.setSharePointMailInfo(notificationType, worker, status == OperationstatusMailnotification.Success);
            if (mailContent != null)
            {
                MailAction.sendMail(mailContent);
            }
        }
        catch (Exception e)
        {
            LogWriter.general.severe("NotificationAPI.notifySharePoint : " + LogWriter.getStackTrace(e));
        }
    }

    /**
     * Mails the result of a Microsoft 365 mailbox operation: the template of its outcome (Success when
     * Completed, Interrupted when the user stopped it, Failure otherwise) with the %KEY% values of the operation.
     */
    public static void notifyOffice365(NotificationType notificationType, OperationInfo operationInfo)
    {
        try
        {
            // Completed maps to Success and Interrupted to Interrupted. Every other status,
            // including one that is not finished, maps to Failure.
            OperationstatusMailnotification status = operationInfo.getOperationStatus() == OperationStatus.Completed ? OperationstatusMailnotification.Success
                    : operationInfo.getOperationStatus() == OperationStatus.Interrupted ? OperationstatusMailnotification.Interrupted : OperationstatusMailnotification.Failure;
            // Without a stored template for this operation and outcome, nothing is sent.
            JSONObject mailTemplate = getNotificationTemplate(notificationType.ordinal(), status);
            if (mailTemplate == null)
            {
                return;
            }
            // The keys include the percent signs, so keyReplacer is given the full placeholder
            // text.
            JSONObject values = new JSONObject();
            values.put("%JOB_NAME%", String.valueOf(operationInfo.getScheduleName()));
            values.put("%TENANT_NAME%", String.valueOf(operationInfo.getTenantName()));
            values.put("%INITIATED_BY%", String.valueOf(operationInfo.getInitiator()));
            values.put("%OPERATION%", MailTemplate.getOperationNameFromNotificationType(notificationType));
            values.put("%STATUS%", String.valueOf(operationInfo.getOperationStatus()));
            // A missing start time is reported as the time the mail is built.
            values.put("%START_TIME%", MailTemplate.getMailDateFormat().format(operationInfo.getStartTime() != null ? operationInfo.getStartTime() : new Date()));
            values.put("%TIME_TAKEN%", operationInfo.getTimeTaken());
            values.put("%TOTAL_COUNT%", operationInfo.getTotalCount());
            values.put("%MAILBOX_COUNT%", operationInfo.getMailboxCount());
            values.put("%BACKUP_SIZE%", operationInfo.getBackupSize());
            // An empty string keeps the key present, because org.json's put removes a key whose
            // value is null.
            values.put("%FAILURE_MESSAGE%", operationInfo.getFailureMessage() != null ? operationInfo.getFailureMessage() : "");
            values.put("%ADDITIONAL_INFO%", operationInfo.getAdditionalInfo() != null ? operationInfo.getAdditionalInfo() : "");
            // The filled subject and message overwrite the template fields, and the whole template
            // object is what gets mailed.
            mailTemplate.put("SUBJECT", MailTemplate.keyReplacer(String.valueOf(mailTemplate.get("SUBJECT")), values));
            mailTemplate.put("MESSAGE", MailTemplate.keyReplacer(String.valueOf(mailTemplate.get("MESSAGE")), values));
            MailAction.sendMail(mailTemplate);
        }
        catch (Exception e)
        {
            // The failure is only logged. The operation that called this is not affected.
            LogWriter.general.severe("NotificationAPI.notifyOffice365 : " + LogWriter.getStackTrace(e));
        }
    }
    /**
     * Mails the result of an Azure AD backup, restore or rollback: the template of its outcome (Success when
     * completed, also with warnings or as the backup before a rollback, Interrupted when stopped, Failure
     * otherwise) with the %KEY% values of the operation.
     */
    public static void notifyAzureAD(NotificationType notificationType, com.calvodex.rmp.azure.OperationInfo operationInfo)
    {
        try
        {
            AzureConstants.AzureOperationStatus operationStatus = operationInfo.getOperationStatus();
            // Completed, completed with warnings and the backup taken before a rollback all count
            // as Success.
            OperationstatusMailnotification status = (operationStatus == AzureConstants.AzureOperationStatus.COMPLETED || operationStatus == AzureConstants.AzureOperationStatus.COMPLETED_WITH_WARNINGS
                    || operationStatus == AzureConstants.AzureOperationStatus.BACKUP_COMPLETED_FOR_ROLLBACK) ? OperationstatusMailnotification.Success
                    : operationStatus == AzureConstants.AzureOperationStatus.INTERRUPTED ? OperationstatusMailnotification.Interrupted : OperationstatusMailnotification.Failure;
            JSONObject mailTemplate = getNotificationTemplate(notificationType.ordinal(), status);
            if (mailTemplate == null)
            {
                return;
            }
            JSONObject values = new JSONObject();
            // The tenant name is the account's O365_ACCOUNT value. When that is absent, the
            // numeric tenant id is used as text.
            values.put("%TENANT_NAME%", TenantConfigurationServer.getAccountDetails(operationInfo.getTenantId(), false).optString("O365_ACCOUNT", String.valueOf(operationInfo.getTenantId())));
            values.put("%INITIATED_BY%", String.valueOf(operationInfo.getInitiator()));
            values.put("%OPERATION%", MailTemplate.getOperationNameFromNotificationType(notificationType));
            values.put("%OPERATION_TYPE%", operationInfo.getOperationType().getDisplayName());
            values.put("%STATUS%", String.valueOf(operationStatus));
            // As in notifyOffice365, a missing start time falls back to the current time.
            values.put("%START_TIME%", MailTemplate.getMailDateFormat().format(operationInfo.getOperationStartTime() != null ? operationInfo.getOperationStartTime() : new Date()));
            values.put("%TIME_TAKEN%", operationInfo.getOperationDuration());
            values.put("%TOTAL_COUNT%", operationInfo.getTotalObjectsCount());
            // Azure AD mails carry no mailbox count, backup size or additional info, so those
            // placeholders are not filled here.
            values.put("%FAILURE_MESSAGE%", operationInfo.getErrorMessage() != null ? operationInfo.getErrorMessage() : "");
            mailTemplate.put("SUBJECT", MailTemplate.keyReplacer(String.valueOf(mailTemplate.get("SUBJECT")), values));
            mailTemplate.put("MESSAGE", MailTemplate.keyReplacer(String.valueOf(mailTemplate.get("MESSAGE")), values));
            MailAction.sendMail(mailTemplate);
        }
        catch (Exception e)
        {
            LogWriter.general.severe("NotificationAPI.notifyAzureAD : " + LogWriter.getStackTrace(e));
        }
    }
}
