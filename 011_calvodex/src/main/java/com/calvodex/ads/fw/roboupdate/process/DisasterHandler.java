/*
 * Runs database backup and restore for the update process, outside a running server. A static
 * block creates the standalone persistence object once and loads persistence settings. backupDB
 * starts that object's server, takes a full backup and stops it again. restoreDB checks the
 * archive and the server state, kills any leftover PostgreSQL process and hands the archive to the
 * server class's restoreDB by reflection. Both return a plain status text that callers compare
 * against BACKUP SUCCESS or RESTORE SUCCESS.
 */
package com.calvodex.ads.fw.roboupdate.process;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.RestoreDB;
import com.adventnet.mfw.Starter;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.backup.BackUpRestoreHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.ads.fw.util.MickeyLiteUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DisasterHandler {

	public static String fileName = null;

	public static final int RESTORE_SUCCESS = 1;

	public static final int BACKUP_SUCCESS = 1;
	
	private static Object sap = null;

	private static Logger logger = Logger.getLogger("ADSLogger");

	static {
		try {

			// If this fails, sap stays null and the later reflective calls on it fail inside
			// backupDB's own catch, which ends as BACKUP FAILED.
			sap = Class.forName("com.adventnet.persistence.StandAlonePersistence").newInstance();
	        PersistenceInitializer.loadPersistenceConfigurations();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the database, takes a full backup and stops the database again.
	 */
	public static String backupDB(String folder, String backupDBName) {
	
		int backUpStatus = 0;

		try {
			// The status stays 0 unless fullBackupDB returns 1, so any exception ends as BACKUP
			// FAILED.
			System.setProperty("concurrent.tablecreation", "false");
			Method method = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("startServer",new Class[] {});
			method.invoke(sap, new Object[] {});
			backUpStatus = com.calvodex.ads.fw.db.backup.BackUpRestoreHandler.fullBackupDB(folder, backupDBName);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			
			// The database is stopped in finally so it is not left running after a failed backup.
			try {
				logger.log(Level.INFO, "Going to StopDB with backUpStatus : "+backUpStatus);
				Method method = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("stopDB",new Class[] {});
				method.invoke(sap, new Object[] {});
				logger.log(Level.INFO, "Sucessfully stoped DB");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (backUpStatus == BACKUP_SUCCESS) {
			ConsoleOut.println("BACKUP SUCCESS");
			return "BACKUP SUCCESS";
		} else {
			ConsoleOut.println("BACKUP FAILED");
			return "BACKUP FAILED";
		}

	}

	public static void changeFNIfExists(String folder, String fileName) {

		// Both the bare name and the archive name are checked. For build 5200 a found file 5200
		// becomes 5200_ followed by the current milliseconds, and the archive keeps its extension
		// after that suffix.
		String[] oldFiles = { fileName, fileName + com.calvodex.ads.fw.db.backup.BackUpRestoreHandler.archiveExtension };

		for (String oldFileName : oldFiles) {
			File oldfile = new File(folder, oldFileName);
			if (oldfile.exists()) {
				long time = System.currentTimeMillis();
				String strNewFileName = oldFileName.replace(fileName, fileName + "_" + time);
				File newfile = new File(folder, strNewFileName);
				oldfile.renameTo(newfile);
			}
		}

	}

	public static String getCurrentTime() {
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		String currentTime = dateFormat.format(date);
		return currentTime;
	}

	/**
	 * Restores the database from the given backup file.
	 * 
	 * @param src path of the backup file
	 * @return the restore status message
	 */
	public static String restoreDB(String src) {
		int restoreStatus = 0;
		try {
			RestoreDB.RESTORING_DB_USING_SCRIPTS = true;
			// The archive must exist and the shutdown listener check must pass, meaning no server
			// is running, before anything is stopped.
			if (!new File(src).exists()) {
				throw new FileNotFoundException("Please enter a valid File Name [" + src + "].");
			}
			if(!Starter.checkShutdownListenerPort())
			{
				throw new RuntimeException("Server seems to be running. Please shutdown server.");
			}
			String userDir = System.getProperty("user.dir");
			int lastSeparatorIndex = userDir.lastIndexOf("\\");
			String homeDir = userDir.substring(0, lastSeparatorIndex);
			// Any PostgreSQL process still named in postmaster.pid under the home directory is
			// killed so the restore does not meet a running database.
			String filePath = homeDir+"\\pgsql\\data\\postmaster.pid";
			String pId=FileUtil.getPgSQLPid(filePath);
			logger.log(Level.INFO, "Kill postgress process : "+pId);
			
			if(pId != null){
				CommonUtil.killProcess(pId);
			}
		
			restoreStatus = restore( src);
	
		} catch (Exception e) {
			logger.log(Level.INFO, "error : "+e.getMessage());
			e.printStackTrace();
		} 

		if (restoreStatus == RESTORE_SUCCESS) {
			ConsoleOut.println("RESTORE SUCCESS");
			return "RESTORE SUCCESS";
		} else {
			ConsoleOut.println("RESTORE FAILED");
			return "RESTORE FAILED";
		}
	}

	/**
	 * 
	 * @param src path of the backup file
	 * @throws Exception
	 */
	private static int restore( String src) throws Exception {
		int restoreStatus = 0;
		
		RestoreDB.RESTORING_DB_USING_SCRIPTS = true;
		Class serverClass = MickeyLiteUtil.getServerClass();
		Object obj = serverClass.newInstance();
		// A password-protected setup calls the two-argument restoreDB with a null password;
		// otherwise the one-argument form is used.
		if (BackUpRestoreHandler.isPasswordProtected()) {
			Method method = serverClass.getMethod("restoreDB", new Class[] { String.class, String.class });
			method.invoke(obj, new Object[] { src, null });
		} else {
			Method method = serverClass.getMethod("restoreDB", new Class[] { String.class });
			method.invoke(obj, new Object[] { src });
		}
	
		// Success is reported only when the reflective call returned without throwing.
		restoreStatus = RESTORE_SUCCESS;

		return restoreStatus;
	}

}
