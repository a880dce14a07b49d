/*
 * Audits and reports automatic backups. preAutoBackup hands the configuration to
 * AutoBackupHandler.setAuditTable. postAutoBackup reads the latest audit details from
 * AutoBackupHandler, records the run's outcome and archive size through updatePreviousBackup,
 * prunes old backups, and may mail the admin through sendMail. sendMail builds a mail request from
 * the stored mail settings.
 */
package com.calvodex.ads.fw.db.backup;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class will be extended by application(s) <br>
 * to control automatic backup operations like sending backup notification mails to admin
 *
 */
public class DefaultBackupProcessorImpl implements BackupProcessor
{

    private static Logger out = Logger.getLogger("ADSLogger");
    public void preAutoBackup(JSONObject configuration)
    {
        AutoBackupHandler.setAuditTable(configuration);
    }

    public void postAutoBackup(JSONObject configuration)
    {
        JSONObject auditUpdateDetails = new JSONObject();
        try
        {
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject auditTableDetails = AutoBackupHandler.getRecentBackupDetails();
            // The update carries the BACKUP_STARTTIME of the latest audit details; a missing key
            // throws, and the catch below skips every later step.
            auditUpdateDetails.put("BACKUP_STARTTIME", auditTableDetails.getLong("BACKUP_STARTTIME"));
            String backupDir = configuration.get("LOCATION").toString();
            // STATUS starts at 1 and is overwritten for BackupStatus 5 and for any other value, so
            // it stays 1 only when BackupStatus is 1.
            auditUpdateDetails.put("STATUS", 1);

            if (configuration.getInt("BackupStatus") == 1)
            {
                JSONArray recentBackupFiles = BackupDBUtil.getBackupFilesList(backupDir);
                // Uses the first entry of the list for backupDir; an empty list throws, so no
                // audit update, pruning or mail happens for that run.
                JSONObject obj = recentBackupFiles.getJSONObject(0);
                String ZipFileName = obj.getString("ZipFileName");
                File zipFile = new File(ZipFileName);
                // Integer division gives whole kilobytes, rounded down: 5,000,000 bytes becomes
                // 4882; File.length gives 0 for a missing file.
                long backupFileSize = zipFile.length() / 1024;
                auditUpdateDetails.put("FILE_SIZE", backupFileSize);
            }
            else if (configuration.getInt("BackupStatus") == 5)
            {
                auditUpdateDetails.put("STATUS", 5);
                auditUpdateDetails.put("FILE_SIZE", 0L);
            }
            else
            {
                // Any BackupStatus other than 1 or 5 counts as failed: status 2, size 0, and the
                // leftover backup file in backupDir is deleted.
                auditUpdateDetails.put("STATUS", 2);
                auditUpdateDetails.put("FILE_SIZE", 0L);
                BackupDBUtil.deleteFailedBackupFile(backupDir);
            }

            AutoBackupHandler.updatePreviousBackup(auditUpdateDetails);

            // Pruning runs whatever the outcome, but only when DAYS_TO_OVERWRITE is configured.
            if (configuration.has("DAYS_TO_OVERWRITE"))
            {
                BackupDBUtil.deleteOldBackup(backupDir, configuration.getInt("DAYS_TO_OVERWRITE"));
            }

            // Mail goes out for status 5 as well as for failures, since any status other than 1
            // qualifies; the product parameter must equal exactly "true".
            if ("true".equals(CommonUtil.getProductParamValue("NOTIFY_ADMIN_FOR_BACKUP")) && configuration.getInt("BackupStatus") != 1)
            {
                out.log(Level.INFO, "Backup Failed");
                sendMail(rb.getString("ads.admin.autobackup.backup_failed"), rb.getString("ads.admin.autobackup.logs"));
            }
        }
        catch (Exception e)
        {
            // Every exception, including missing JSON keys, is logged at INFO and swallowed, so
            // callers never see a failed post-backup step.
            out.log(Level.INFO, " ", e);
        }
    }

    public void sendMail(String title, String message)
    {
        // This call sits outside the try, so an exception from getMailSettings reaches the caller.
        JSONObject mailSettings = MailHandler.getMailSettings();
        try
        {
            // Only ADMIN_MAIL_ID is checked; a missing FROM_MAIL_ID throws from getString and is
            // only logged.
            if (mailSettings != null && mailSettings.has("ADMIN_MAIL_ID"))
            {
                JSONObject settings = new JSONObject();
                settings.put("FROM_MAIL_ID", mailSettings.getString("FROM_MAIL_ID"));
                settings.put("TO_ADDRESSES", mailSettings.getString("ADMIN_MAIL_ID"));
                settings.put("SUBJECT", title);
                settings.put("MESSAGE", message);
                MailAction.sendMail(settings);
            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO, " ", e);
        }
    }
}
