/*
 * Extends the MSSQL backup handler to refuse backups of a database the product has not set up,
 * force binary backups, and decide whether a requested incremental backup can run or must fall
 * back to a full one. doBackup finds the most recent backup recorded in msdb, reads the index
 * properties of its archive in the backup folder, and picks the full backup the new incremental
 * builds on. The length of the incremental chain is kept in a static field that doBackup sets and
 * generateIndexProperties writes into the archive properties, where the next doBackup reads it
 * back.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.BackupStatus;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.mssql.MssqlBackupHandler;
import com.adventnet.db.adapter.mssql.MssqlDBInitializer;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.mfw.ConsoleOut;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSMssqlBackupHandler extends MssqlBackupHandler {

	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Shared by every instance; changed only on the incremental path of doBackup, where it is
	 * loaded from the last archive, incremented or reset to 0.
	 */
	private static long incrementalBackupCount = 0;

	/**
	 * Any exception, including the refusal below, is logged and thrown as a
	 * BackupRestoreException.
	 */
	@Override
	public BackupResult doBackup(BackupDBParams backupdbparams) throws BackupRestoreException {

		BackupResult result = null;
		RelationalAPI relAPI = RelationalAPI.getInstance();
		try(Connection conn = relAPI.getConnection()) {
			DBAdapter dbAdapter = relAPI.getDBAdapter();
			// The ADSProducts table marks a database the product has already set up; without it
			// all tables are dropped and the backup is refused.
			boolean isValidForBackup = dbAdapter.isTablePresentInDB(conn, null, "ADSProducts");
			if (!isValidForBackup) {
				dbAdapter.dropAllTables(conn, true);
				String msg = "BackupDB is not allowed if the product has not been started at-least once";
				logger.log(Level.SEVERE, "BackupDB is not allowed if the product has not been started at-least once");
				ConsoleOut.println(msg);
				throw new BackupRestoreException("BackupDB is not allowed if the product has not been started at-least once");
			}
			
			// The caller's params object is changed in place, so the caller sees the binary
			// content type that is actually used.
			if (backupdbparams.backupContentType.equals(BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.DUMP)) {
				logger.log(Level.INFO, "Dump backup is not supported in Mssql. Hence taking Binary backup...");
				backupdbparams.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.BINARY;
			}
			
			if(backupdbparams.backupType.equals(BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP)) {
				backupdbparams.incrementalBackupEnabled = false;
			}
			else{
				if(isIncrementalBackupValid()) {
					backupdbparams.incrementalBackupEnabled = true;
					enableIncrementalBackup();
					
					String lastFullBackupZipName = "";
					final String lastBackupZipName = getLastBackupZipName();
					// Names containing Offline and files missing from the backup folder are
					// skipped, leaving no base and forcing a full backup.
					if(!lastBackupZipName.isEmpty() && !lastBackupZipName.contains("Offline")) {
						File file = new File(backupdbparams.backupFolder, lastBackupZipName);
						if(file.exists()) {
							final Properties props = BackupDBUtil.getProperties(file.getAbsolutePath());
							if(props != null && !props.isEmpty()) {
								JSONObject backupConfig = AutoBackupHandler.getBackupConfig();
								long maxBackupCount = backupConfig.getLong("MAX_INCREMENTAL_BACKUP");
								// The chain continues only while the stored count is below
								// MAX_INCREMENTAL_BACKUP: with a maximum of 5, a stored 4 allows
								// one more incremental, recorded as 5, and a stored 5 forces a
								// full backup. A missing count makes parseLong throw, which ends
								// the backup with a BackupRestoreException.
								final long INCREMENTAL_BACKUP_COUNT = Long.parseLong(props.getProperty("incremental_backup_count"));
								if(INCREMENTAL_BACKUP_COUNT < maxBackupCount) {
									incrementalBackupCount = Long.parseLong(props.getProperty("incremental_backup_count"));
									lastFullBackupZipName = props.getProperty("fullbackup_zipname","");
									// An empty fullbackup_zipname means the last archive was
									// itself a full backup, so its own zipfilename becomes the
									// base; a named full backup is used only if its file is still
									// in the backup folder, otherwise the name is cleared.
									lastFullBackupZipName = lastFullBackupZipName.isEmpty() ? props.getProperty("zipfilename") : new File(backupdbparams.backupFolder, lastFullBackupZipName).exists() ? lastFullBackupZipName : "";
								}
							}
						}
					}
					
					// With no usable base the request becomes a full backup and the chain count
					// restarts at 0.
					if(lastFullBackupZipName.isEmpty()) {
						logger.log(Level.INFO, "Either maximum incremental backup count reached or at least one full backup is needed in backup folder. Hence taking full backup...");
						backupdbparams.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
						incrementalBackupCount = 0;
					}
					else {
						// The base full backup name travels on the params to the superclass
						// backup.
						backupdbparams.fullbackup_zipname = lastFullBackupZipName;
						incrementalBackupCount = incrementalBackupCount + 1;
					}
				}
				else {
					// When the superclass reports incremental backup as not valid, it is disabled
					// and a full backup is taken instead.
					disableIncrementalBackup();
					backupdbparams.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
				}
			}
			
			String mssqlBackupRestoreVersionHandler = CommonUtil.getProductParamValue("VERSION_HANDLER_CLASS");
			// The version handler class comes from the VERSION_HANDLER_CLASS product parameter and
			// is set up before the superclass backup runs.
			initVersionHandler(mssqlBackupRestoreVersionHandler);
			result = super.doBackup(backupdbparams);
		}
		catch (Exception ex) {
			logger.log(Level.INFO, " ", ex);
			if (ex instanceof BackupRestoreException) {
				throw (BackupRestoreException) ex;
			}
			throw new BackupRestoreException(ex.getMessage(), ex);
		}
		return result;
	}
	
	@Override
	protected Properties generateIndexProperties(BackupDBParams params, BackupStatus status){
		Properties props = super.generateIndexProperties(params, status);
		String version = new BackUpRestoreHandler().getCurrentVersion();
		 if(version == null) {
	            logger.severe("Current version cannot be null. Provide proper version.");
	     }
		// Adds the product version from BackUpRestoreHandler and the current chain count, the
		// value doBackup reads back from this archive on the next incremental run.
		props.setProperty("version", version);
		props.setProperty("incremental_backup_count", String.valueOf(incrementalBackupCount));
		return props;
	}

	private String getLastBackupZipName() {
		final int LOCATION_INDEX = 1;
		final String[] lastBackupDetails = getLastBackupDetails();
		final String lastBackupZipPath = lastBackupDetails[LOCATION_INDEX];
		String lastBackupZipName = "";
		if(!lastBackupZipPath.isEmpty()) {
			// Keeps the text after the last backslash of the Windows device path and swaps .bak
			// for the archive extension, so a path ending in \ads.bak becomes ads followed by the
			// archive extension, the zip name looked up in the backup folder.
			lastBackupZipName = lastBackupZipPath.substring(lastBackupZipPath.lastIndexOf("\\")+1);
			lastBackupZipName = lastBackupZipName.replace(".bak", BackUpRestoreHandler.archiveExtension);
		}
		return lastBackupZipName;
	}
	private String[] getLastBackupDetails() {
		// Holds size, device path and backup set id in that order; if a query fails, entries not
		// yet filled stay null.
		final String[] details = new String[3];
		try {
			try(Connection conn = dataSource.getConnection()){
				final int BACKUP_SIZE_INDEX = 0;
				final int LOCATION_INDEX = 1;
				final int BACKUP_SET_ID_INDEX = 2;
				String backupSetId = "";
				// Finds the most recent restore into this product's database, keeping its backup
				// set id only for restores of type I.
				String query = "SELECT TOP 1 msdb.dbo.restorehistory.backup_set_id, msdb.dbo.restorehistory.restore_type "
						+ " FROM msdb.dbo.restorehistory "
						+ "WHERE msdb.dbo.restorehistory.destination_database_name ='"
						+ ((MssqlDBInitializer)dbInitializer).getDBName()
						+ "' ORDER BY msdb.dbo.restorehistory.restore_date DESC";
				try (DataSet ds1 = RelationalAPI.getInstance().executeQuery(query, conn) ) {
					if(ds1.next())
					{
						String restoreType = ds1.getAsString(2);
						if(restoreType != null && restoreType.equalsIgnoreCase("I")) {
							backupSetId = ds1.getAsString(1);
						}
					}
				}
				
				// Takes the latest backup of this database by finish time, joined to its media
				// family to get the physical file path.
				query = "SELECT TOP 1 msdb.dbo.backupset.compressed_backup_size, msdb.dbo.backupmediafamily.physical_device_name, msdb.dbo.backupset.backup_set_id " +
						"FROM msdb.dbo.backupmediafamily INNER JOIN msdb.dbo.backupset " +
						"ON msdb.dbo.backupmediafamily.media_set_id = msdb.dbo.backupset.media_set_id " +
						"WHERE msdb.dbo.backupset.database_name  = '"+((MssqlDBInitializer)dbInitializer).getDBName() + "' "
						+ "ORDER BY msdb.dbo.backupset.backup_finish_date DESC";
				try (DataSet ds2 = RelationalAPI.getInstance().executeQuery(query, conn) ) {
					if(ds2.next())
					{
						details[BACKUP_SIZE_INDEX] = ds2.getAsString(1);
						details[LOCATION_INDEX] = ds2.getAsString(2);
						details[BACKUP_SET_ID_INDEX] = ds2.getAsString(3);
					}
					else
					{
						// With no backup recorded, size -1 and empty strings mark the absence, and
						// the empty location makes getLastBackupZipName return an empty name.
						details[BACKUP_SIZE_INDEX] = "-1";
						details[LOCATION_INDEX] = "";
						details[BACKUP_SET_ID_INDEX] = "";
					}
				}
				// The latest backup was already restored as an incremental backup, so it is not usable as a base
				if(!backupSetId.isEmpty() && !details[BACKUP_SET_ID_INDEX].isEmpty() && backupSetId.equals(details[BACKUP_SET_ID_INDEX])) {
					details[LOCATION_INDEX] = "";
				}
			}
		}
		catch (Exception ex) {
			logger.log(Level.INFO, " ", ex);
		}
		return details;
	}
}
