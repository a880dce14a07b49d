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
 * This class implements BackupProcessor. For AutoBackup before and post method is follows
 */
public class DefaultBackupProcessorImpl implements BackupProcessor
{
	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * set the audit table before backup
	 * @param configuration Configuration
	 */
	@Override
	public void preAutoBackup(JSONObject configuration)
	{
		AutoBackupHandler.setAuditTable(configuration);
	}
	/**
	 * Update the audit table for the backup, remove old backups
	 * and send a notification mail if the backup did not succeed
	 * audit table update contain backup startTime filesize Status
	 * @param configuration Configuration
	 */
	
	@Override
	public void postAutoBackup(JSONObject configuration)
	{
		JSONObject auditUpdateDetails = new JSONObject();
		try
		{
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			JSONObject auditTableDetails = AutoBackupHandler.getRecentBackupDetails();
			auditUpdateDetails.put("BACKUP_STARTTIME", auditTableDetails.getLong("BACKUP_STARTTIME"));
			String backupDir = configuration.get("LOCATION").toString();
			auditUpdateDetails.put("STATUS", 1);
			// BackupStatus 1 means success, 5 keeps its own status, and any other value is
			// recorded as a failure whose file is deleted.
			if(configuration.getInt("BackupStatus") == 1)
			{
				JSONArray recentBackupFiles = BackupDBUtil.getBackupFilesList(backupDir);
				// This takes the first entry of the list as the file just written; the size is
				// stored in whole kilobytes.
				JSONObject obj = recentBackupFiles.getJSONObject(0);
				String ZipFileName = obj.getString("ZipFileName");
				File zipFile = new File(ZipFileName);
				long backupFileSize = (zipFile.length()/1024);
				auditUpdateDetails.put("FILE_SIZE", backupFileSize);
			}
			else if(configuration.getInt("BackupStatus") == 5 )
			{
				auditUpdateDetails.put("STATUS", 5);
				auditUpdateDetails.put("FILE_SIZE", 0L);
			}
			else
			{
				auditUpdateDetails.put("STATUS", 2);
				auditUpdateDetails.put("FILE_SIZE", 0L);
				BackupDBUtil.deleteFailedBackupFile(backupDir);
				
			}
		
			AutoBackupHandler.updatePreviousBackup(auditUpdateDetails);
			int noOfDays = configuration.getInt("DAYS_TO_OVERWRITE");
			// Old backups are pruned on every run, whatever the result of this one.
			BackupDBUtil.deleteOldBackup(backupDir, noOfDays);
			if("true".equals(CommonUtil.getProductParamValue("NOTIFY_ADMIN_FOR_BACKUP")))
			{
				// An admin mail is sent only when notification is enabled and the backup did not
				// succeed.
				if(configuration.getInt("BackupStatus") != 1)
				{
					out.log(Level.INFO,"Backup Failed");
					sendMail(rb.getString("ads.admin.autobackup.backup_failed"), rb.getString("ads.admin.autobackup.logs"));
				}
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO , " ", e);
		}
	}
	
	/**
	 * get admin mail id and send mail about backup process
	 * @param title
	 * @param message
	 */
	public void sendMail(String title,String message)
	{
		JSONObject mailSettings=MailHandler.getMailSettings();
		try
		{
			// No mail is sent unless an admin address is configured.
			if(mailSettings != null && mailSettings.has("ADMIN_MAIL_ID"))
			{
				JSONObject settings = new JSONObject();
				settings.put("FROM_MAIL_ID",mailSettings.getString("FROM_MAIL_ID"));
				settings.put("TO_ADDRESSES",mailSettings.getString("ADMIN_MAIL_ID"));
				settings.put("SUBJECT",title);
				settings.put("MESSAGE",message);
				MailAction.sendMail(settings);
			}
		}
		catch (Exception e)
		{
			out.log(Level.INFO , " ", e);
		}
	}
	


}
