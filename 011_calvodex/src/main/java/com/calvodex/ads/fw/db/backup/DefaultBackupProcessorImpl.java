/*
 * Records the outcome of an automatic database backup, applies backup retention and optionally
 * mails the admin on failure. preAutoBackup passes the configuration to AutoBackupHandler to set
 * the audit table. postAutoBackup then builds an audit update from the latest backup's start time
 * plus a status and file size chosen by BackupStatus, applies it, prunes old backups by day or
 * file-count limit, and sends the mail. Any exception inside postAutoBackup is logged and not
 * thrown, so every step after the failing one is skipped.
 */
package com.calvodex.ads.fw.db.backup;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;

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
		JSONObject auditUpdateDetails = new JSONObject();
		try {

			String backupDir = configuration.optString("LOCATION", null);

			JSONObject recentBackup = AutoBackupHandler.getRecentBackupDetails();

			// Status starts as 1 and is overwritten below for non-success outcomes.
			auditUpdateDetails.put("BACKUP_STARTTIME", recentBackup.getLong("BACKUP_STARTTIME"));
			auditUpdateDetails.put(TableNameConstants.ADSBackupDBAudit.STATUS, 1);

			// Size is in kilobytes from the first listed backup file, truncated by integer
			// division, for example 2,560,000 bytes gives 2500. An empty list makes
			// getJSONObject(0) throw, so the audit update and the rest are skipped.
			if (configuration.getInt("BackupStatus") == 1) {
				JSONArray backupFileList = BackupDBUtil.getAllBackupFileList(backupDir);
				String zipFileName = backupFileList.getJSONObject(0).optString("zipFileName", null);
				long backupFileSize = (new File(zipFileName).length() / 1024);
				auditUpdateDetails.put(TableNameConstants.ADSBackupDBAudit.FILE_SIZE, backupFileSize);

			} else if (configuration.getInt("BackupStatus") == 5) {
				auditUpdateDetails.put(TableNameConstants.ADSBackupDBAudit.STATUS, 5);
				auditUpdateDetails.put(TableNameConstants.ADSBackupDBAudit.FILE_SIZE, 0L);
			} else {
				// Any status other than 1 or 5 is recorded as 2, and the failed backup file is
				// deleted.
				auditUpdateDetails.put(TableNameConstants.ADSBackupDBAudit.STATUS, 2);
				auditUpdateDetails.put(TableNameConstants.ADSBackupDBAudit.FILE_SIZE, 0L);
				BackupDBUtil.deleteFailedBackupFile(backupDir);
			}

			AutoBackupHandler.updatePreviousBackup(auditUpdateDetails);

			// A present DAYS_TO_OVERWRITE replaces any OVERWRITE setting with a Days limit;
			// non-numeric text makes parseInt throw and skips retention and mail.
			if (configuration.has("DAYS_TO_OVERWRITE")) {
				JSONObject overwrite = new JSONObject();
				overwrite.put("type", "Days");
				overwrite.put("limit", Integer.parseInt(configuration.optString("DAYS_TO_OVERWRITE", null)));
				configuration.put("OVERWRITE", overwrite);
			}

			// OVERWRITE may be stored as a JSON object, so it is read back as text and parsed
			// again.
			JSONObject overwrite = new JSONObject(configuration.optString("OVERWRITE", new JSONObject().toString()));
			// When no OVERWRITE is set, the default "{}" has no limit, so old backups are not
			// removed.
			int limit = overwrite.has("limit") ? overwrite.getInt("limit") : 0;

			if (!overwrite.has("limit")) {
				// No limit is configured, so existing backups are kept.
			} else if (overwrite.optString("type").equalsIgnoreCase("Days")) {
				BackupDBUtil.deleteOldBackup(backupDir, limit);

			} else {
				// Any type other than Days, including a missing type, is treated as a file-count
				// limit.
				BackupDBUtil.deleteOldBackupOnFileLimit(backupDir, limit);
			}
			
			boolean notifyAdmin = false;
			if(configuration.has("NOTIFY_ADMIN_FOR_FAILURE")){
				notifyAdmin = configuration.optBoolean("NOTIFY_ADMIN_FOR_FAILURE");
			}
			
			// Both status 5 and status 2 count as failures here, since only status 1 is excluded.
			if(notifyAdmin && configuration.getInt("BackupStatus") != 1){
				ADSResourceBundle rb = I18N.getInstance().getBundle();
				sendMail(rb.getString("ads.admin.autobackup.backup_failed"),rb.getString("ads.admin.autobackup.logs"));
				logger.log(Level.INFO, "Backup Failed");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
	}
	
	/*
	 * Send mail
	 */
	public void sendMail(String title, String message){
		// Nothing is sent when settings are null or lack ADMIN_MAIL_ID; send errors are logged,
		// not thrown.
		JSONObject mailSettings = MailHandler.getMailSettings();
		
		try{
			if(mailSettings != null && mailSettings.has("ADMIN_MAIL_ID")){
				JSONObject settings = new JSONObject();
				settings.put("FROM_MAIL_ID", mailSettings.optString("FROM_MAIL_ID", null));
				settings.put("TO_ADDRESSES", mailSettings.optString("ADMIN_MAIL_ID", null));
				settings.put("SUBJECT", title);
				settings.put("MESSAGE", message);
				MailAction.sendMail(settings);
			}
		}catch(Exception e){
			logger.log(Level.INFO," ",e);
		}
	}

	@Override
	public void backupRemoteLocationFail() {

		
	}

}
