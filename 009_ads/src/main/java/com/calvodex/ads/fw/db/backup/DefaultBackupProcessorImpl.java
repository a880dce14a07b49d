/*
 * Hooks around an automatic backup: before the run, the configuration is passed to
 * AutoBackupHandler.setAuditTable. After the run, the audit record gets the outcome and file size,
 * a failed run's leftovers are removed, old backups are purged by age or count, and the admin may
 * be mailed when the run did not succeed. Cleanup and retention go through BackupDBUtil, using the
 * directory named by LOCATION.
 */
package com.calvodex.ads.fw.db.backup;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultBackupProcessorImpl implements BackupProcessor {

    private static Logger logger = Logger.getLogger("ADSLogger");

    @Override
    public void preAutoBackup(JSONObject configuration) {
        AutoBackupHandler.setAuditTable(configuration);
    }

    @Override
    public void postAutoBackup(JSONObject configuration) {
        // An exception, such as a missing BackupStatus or a non-numeric DAYS_TO_OVERWRITE, skips
        // every later step, which can include the audit update, the purge and the mail.
        JSONObject auditUpdateDetails = new JSONObject();
        try {
            String backupDir = configuration.optString("LOCATION", null);
            JSONObject recentBackup = AutoBackupHandler.getRecentBackupDetails();
            auditUpdateDetails.put("BACKUP_STARTTIME", recentBackup.getLong("BACKUP_STARTTIME"));
            // STATUS starts as 1 and is overwritten with 5 for an interrupted run or 2 for a
            // failed one.
            auditUpdateDetails.put("STATUS", 1);
            // BackupStatus 1: successful, 5: interrupted, otherwise failed
            if(configuration.getInt("BackupStatus") == 1) {
                JSONArray backupFileList = BackupDBUtil.getAllBackupFileList(backupDir);
                // Index 0 of the catalogue is taken as the backup just written, and its size is
                // stored in whole KiB.
                String zipFileName = backupFileList.getJSONObject(0).optString("zipFileName", null);
                long backupFileSize = new File(zipFileName).length() / 1024;
                auditUpdateDetails.put("FILE_SIZE", backupFileSize);
            }
            else if(configuration.getInt("BackupStatus") == 5) {
                auditUpdateDetails.put("STATUS", 5);
                auditUpdateDetails.put("FILE_SIZE",0L);
            }
            else {
                auditUpdateDetails.put("STATUS", 2);
                auditUpdateDetails.put("FILE_SIZE",0L);
                // A failed run removes the non-archive files in the backup directory; complete
                // archives stay.
                BackupDBUtil.deleteFailedBackupFile(backupDir);
            }
            AutoBackupHandler.updatePreviousBackup(auditUpdateDetails);
            if (configuration.has("DAYS_TO_OVERWRITE")) {
                // The DAYS_TO_OVERWRITE setting becomes an OVERWRITE object of type Days,
                // replacing any OVERWRITE already present in the caller's configuration.
                JSONObject overwrite = new JSONObject();
                overwrite.put("type", "Days");
                overwrite.put("limit", Integer.parseInt(configuration.optString("DAYS_TO_OVERWRITE", null)));
                configuration.put("OVERWRITE", overwrite);
            }
            // optString renders a stored JSONObject as text, which is parsed back here; a missing
            // key gives the text of an empty object.
            JSONObject overwrite = new JSONObject(configuration.optString("OVERWRITE", new JSONObject().toString()));
            // If OVERWRITE is missing, the JSON is empty and purging is skipped.
            if (overwrite.has("limit")) {
                int limit = overwrite.getInt("limit");
                // Type Days, ignoring case, purges by age; any other type purges by file count,
                // where a limit of -1 keeps every backup.
                if (overwrite.optString("type").equalsIgnoreCase("Days")) {  // NO I18N
                    BackupDBUtil.deleteOldBackup(backupDir, limit);
                } else {
                    BackupDBUtil.deleteOldBackupOnFileLimit(backupDir, limit);
                }
            }
            // Mail goes out for any status other than 1, so interrupted runs notify as well, and
            // only when the product parameter equals true, ignoring case.
            if ("true".equalsIgnoreCase(CommonUtil.getProductParamValue("NOTIFY_ADMIN_FOR_BACKUP")) && configuration.getInt("BackupStatus") != 1) {
                ADSResourceBundle rb = I18N.getInstance().getBundle();
                sendMail(rb.getString("ads.admin.autobackup.backup_failed"), rb.getString("ads.admin.autobackup.logs"));
                logger.log(Level.INFO, "Backup Failed");
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }

    public void sendMail(String title,String message) {
        // Sends from FROM_MAIL_ID to ADMIN_MAIL_ID. Without mail settings or an admin address
        // nothing is sent, and send errors are only logged.
        JSONObject mailSettings = MailHandler.getMailSettings();
        try {
            if (mailSettings != null && mailSettings.has("ADMIN_MAIL_ID")) {
                JSONObject settings = new JSONObject();
                settings.put("FROM_MAIL_ID",mailSettings.optString("FROM_MAIL_ID", null));
                settings.put("TO_ADDRESSES",mailSettings.optString("ADMIN_MAIL_ID", null));
                settings.put("SUBJECT",title);
                settings.put ("MESSAGE",message);
                MailAction.sendMail(settings);
            }
        }catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
    }
}
