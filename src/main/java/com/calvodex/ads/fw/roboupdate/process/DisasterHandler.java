/*
 * Backs up and restores the product database for the command-line launcher and prints the outcome
 * through ConsoleOut. Backup starts the database through a persistence instance created by
 * reflection, delegates to BackUpRestoreHandler and then stops the database again. Restore goes
 * ahead only when the shutdown-listener check passes. Exceptions are printed rather than rethrown,
 * and they turn into the FAILED result.
 */
package com.calvodex.ads.fw.roboupdate.process;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.RestoreDB;
import com.adventnet.mfw.Server;
import com.adventnet.mfw.Starter;
import com.calvodex.ads.fw.db.backup.BackUpRestoreHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Console entry points for backup, restore and patch install; each prints its outcome and
 * backup and restore also return it as a status string.
 */
public class DisasterHandler {

	public static String fileName = null;

	public static final int RESTORE_SUCCESS = 1;
	public static final int BACKUP_SUCCESS = 1;

	/**
	 * Created once in the static block; if creation fails it stays null, and the reflective calls
	 * in backupDB then throw and are caught.
	 */
	private static Object sap = null;

	static {
		try {
			sap = Class.forName("com.adventnet.persistence.StandAlonePersistence").newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns BACKUP SUCCESS only when BackUpRestoreHandler.backupDB returns BACKUP_SUCCESS (1).
	 * Any other code, or an exception during startup or backup, leaves the status at 0 and yields
	 * BACKUP FAILED.
	 */
	public static String backupDB(String folder, String backupDBName) {
		BackUpRestoreHandler backUpRestoreHandler = new BackUpRestoreHandler();
		RelationalAPI relAPI = null;
		Connection conn = null;
		int backUpStatus = 0;
		try {
			// The database must be started through startServer before the handler can back it up.
			Method method = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("startServer");
			method.invoke(sap);
			backUpStatus = backUpRestoreHandler.backupDB(folder, backupDBName);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(conn!=null) 
				conn.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			// stopDB runs in finally, so the database is stopped even when the backup throws. A
			// failure here is only printed and does not alter the result.
			try {
				Method method = Class.forName("com.adventnet.persistence.StandAlonePersistence").getDeclaredMethod("stopDB");
				method.invoke(sap);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (backUpStatus == DisasterHandler.BACKUP_SUCCESS) {
			ConsoleOut.println("BACKUP SUCCESS");
			return "BACKUP SUCCESS";
		} else {
			ConsoleOut.println("BACKUP FAILED");
			return "BACKUP FAILED";
		}
	}	
	
	/**
	 * Moves aside an existing fileName and fileName.zip in folder by appending an underscore and
	 * the current milliseconds, so db.zip becomes db_<millis>.zip and a new backup of the same
	 * name does not overwrite it.
	 */
	public static void changeFNIfExists(String folder, String fileName){
		File oldfile = null;
		File newfile = null; 
		long time = 0;
		String strNewFileName = null; 
		String[] oldFiles = { fileName, fileName + ".zip" };
		for(String oldFileName : oldFiles){
			oldfile = new File(folder, oldFileName);
			if (oldfile.exists()) {
				time = System.currentTimeMillis();
				// fileName is the prefix of both candidate names, so the timestamp goes before any
				// .zip suffix.
				strNewFileName = oldFileName.replace(fileName, fileName+"_" +time);
				newfile = new File(folder, strNewFileName);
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
	 * src is the full path of the archive. The result is RESTORE SUCCESS only when the file
	 * exists, the listener check passes and Server.restoreDB returns normally; otherwise the
	 * exception is printed and RESTORE FAILED is returned.
	 */
	public static String restoreDB(String src) {
		File file1 = null;
		RelationalAPI relAPI = null;
		Connection conn = null;
		int restoreStatus = 0;
		Server ser = new Server();
		try {
			RestoreDB.RESTORING_DB_USING_SCRIPTS = true;
			file1 = new File(src);
			if (!file1.exists()) {
				throw new FileNotFoundException("Please enter a valid File Name [" + src + "].");
			}
			// A true result is taken to mean the server is down; false aborts with the message
			// below.
			if (Starter.checkShutdownListenerPort()) {
				ser.restoreDB(src);
				restoreStatus = 1;
			} else {
				throw new RuntimeException("Server seems to be running. Please shutdown server.");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			try {
				if(conn!=null) 
				conn.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		if (restoreStatus == 1) {
			ConsoleOut.println("RESTORE SUCCESS");
			return "RESTORE SUCCESS";
		} else {
			ConsoleOut.println("RESTORE FAILED");
			return "RESTORE FAILED";
		}
	}
}
