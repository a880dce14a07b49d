/*
 * Checks from the command line that a backup or restore may run, and starts an in-process backup.
 * main exits with 1 if a backup is requested and the indication file reports getFirstTimeUser as
 * false, with 2 for a driver other than PostgreSQL, with 3 on a non-master server, and otherwise
 * with 0. backupDB starts a BackupThread unless one is recorded as running. The thread wraps
 * BackUpRestoreHandler.backupDB between the processor's pre and post hooks and puts the status
 * into the shared configuration. runWinCmd runs a command through cmd /c and returns its standard
 * output.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.prevalent.Indication;
import com.calvodex.ads.fw.ha.HAConstants;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.json.JSONObject;
import java.io.BufferedReader;
import java.io.InputStreamReader;

public class BackupAPI {
    private static Logger logger = Logger.getLogger("ADSLogger");

	public static final String BACKUP = "Backup";
	public static final String RESTORE = "Restore";
	public static final int SUCCESS = 0;
	public static final int PRODUCT_NOT_STARTED_ONCE = 1;
	public static final int UNSUPPORTED_DB = 2;
	public static final int HA_SLAVE = 3;

	/**
	 * The optional first argument selects "Backup" or "Restore"; each failed check shows a dialog
	 * and exits with its own code; an exception ends main without exit code SUCCESS.
	 */
	public static void main(String[] args) {
		try {
			// Any first argument other than "Backup" (compared ignoring case), for example
			// "Restore", skips the first-run check but still goes through the driver and master
			// checks.
			String operation = "Backup";
			if (args.length > 0) {
				if (args[0] != null) {
					operation = args[0];
				}
			}

			// Checking product started or not
			String errorStr = null;
			// No space is added, so the title reads, for example, "RestoreDB Information".
			String header = operation + "DB Information";
			String serverHome = System.getProperty("server.home");

			if ("Backup".equalsIgnoreCase(operation)) {

				String sName = serverHome + File.separator + "lib" + File.separator + "petinfo.dat";
				String prdName = serverHome + File.separator + "lib" + File.separator + "productinfo.dat";
				Indication indicationObject = Indication.getInstanceToWrite(sName, prdName);
				indicationObject.deSerialize();
				if (!indicationObject.getFirstTimeUser()) {
					errorStr = "The product must be started at least once before you can back up its database. "
							+ "Please contact support@helpdesk.example for further suppport.";
					JOptionPane.showMessageDialog(null, errorStr, header, JOptionPane.ERROR_MESSAGE);
					System.exit(PRODUCT_NOT_STARTED_ONCE);
				}
			}

			Properties props = StartupUtil.getProperties(HAHandler.getFilePath(HAConstants.HA_DB_PARAMS));
			String dbDriver = props.getProperty("drivername");

			// Checking database driver
			if (!"org.postgresql.Driver".equalsIgnoreCase(dbDriver)) {
				errorStr = "Only PostgreSQL database " + operation + " is supported. You cannot " + operation
						+ " other database using this command. "
						+ "Please contact support@helpdesk.example for further suppport.";
				JOptionPane.showMessageDialog(null, errorStr, header, JOptionPane.ERROR_MESSAGE);
				System.exit(UNSUPPORTED_DB);
			}

			// The product home must be set before isMasterServer is called.
			HAHandler.setProductHome(serverHome);
			// Checking slave server
			if (!HAHandler.isMasterServer()) {
				errorStr = "Database " + operation + " can be carried out only from the primary server. "
						+ "Please contact support@helpdesk.example for further suppport.";
				JOptionPane.showMessageDialog(null, errorStr, header, JOptionPane.ERROR_MESSAGE);
				System.exit(HA_SLAVE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		System.exit(SUCCESS);
	}

	/**
	 * Returns as soon as the thread starts; the result reaches the processor's postAutoBackup
	 * through the configuration. LOCATION is replaced by the resolved directory before the thread
	 * reads it. A missing LOCATION or BACKUP_RUNNING key throws, and the exception is only logged,
	 * so no backup starts.
	 */
	public static void backupDB(JSONObject configuration) {
		try {
			JSONObject auditTableDetails = AutoBackupHandler.getRecentBackupDetails();
			if (!(auditTableDetails.getBoolean("BACKUP_RUNNING"))) {
				String backupDir =  BackupDBUtil.getValidBackupLocation( configuration.get("LOCATION").toString() );
				configuration.put("LOCATION", backupDir);
				try {
					BackupThread backup = new BackupThread(configuration);
					backup.start();
				} catch (Exception e) {
					BackupAPI.logger.log(Level.INFO, " ", e);
				}
			} else {
				BackupAPI.logger.log(Level.INFO, "Already backup DB process is running");
			}
		} catch (Exception e) {
			BackupAPI.logger.log(Level.INFO, " ", e);
		}
	}

	/**
	 * Keeps the caller's JSONObject itself, so the BackupStatus it writes is visible to the caller
	 * and to postAutoBackup.
	 */
	public static class BackupThread extends Thread {
		private JSONObject configuration = new JSONObject();

		public BackupThread(JSONObject configuration) {
			this.configuration = configuration;
		}

		@Override
		public void run() {
			try {
				int status = 0;
				String backupDir = configuration.get("LOCATION").toString();
				// The processor class must have a public no-argument constructor. If preAutoBackup
				// throws, postAutoBackup is not called.
				String backupProcessorClass = AutoBackupHandler.getBackupProcessorClass(configuration);
				BackupProcessor backupProcessorImpl = (BackupProcessor) Class.forName(backupProcessorClass).newInstance();
				backupProcessorImpl.preAutoBackup(configuration);
				
				String bundledDBName = PersistenceInitializer.getConfigurationValue("DBName");
				logger.log(Level.INFO, "In DBBackupManager class - Bundled DB Name: " + bundledDBName);
				// Only the bundled DB name "postgres" (ignoring case) runs the backup, with status
				// 0, 1, 2 or 3; any other name records BackupProcessor.UNSUPPORTED_DB (5). A null
				// name throws NullPointerException, which is caught here.
				if (bundledDBName.equalsIgnoreCase("postgres")) {
					status = BackUpRestoreHandler.backupDB(backupDir, null);
					configuration.put("BackupStatus", status);
				} else {
					configuration.put("BackupStatus", BackupProcessor.UNSUPPORTED_DB);
				}
				backupProcessorImpl.postAutoBackup(configuration);
			} catch (Exception e) {
				BackupAPI.logger.log(Level.INFO, " ", e);
			}
		}

	}

	/**
	 * Each stdout line is returned followed by the platform line separator. Read errors are logged
	 * and the output read so far is returned; an exec failure propagates to the caller. The method
	 * doesn't wait for the process to exit and doesn't read its error stream.
	 */
	public static String runWinCmd(String cmd) throws Exception{
		StringBuilder output = new StringBuilder();
		Process p = Runtime.getRuntime().exec("cmd /c " + cmd);//NO I18N;
		try
		{
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream())))
			{
				String line;
				while((line=in.readLine()) != null)
				{
					output.append(line).append(System.lineSeparator());
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO, "Unable to run cmd:: " + cmd, ex);
		}
		return output.toString();
	}
}
