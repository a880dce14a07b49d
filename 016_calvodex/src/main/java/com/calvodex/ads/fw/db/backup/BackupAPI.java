/*
 * Offers two paths for database backup. main is a standalone pre-check before a backup or restore:
 * it shows an error dialog and exits with one of the status codes when a check fails, and exits
 * with SUCCESS otherwise. backupDB is the in-process path and starts a BackupThread unless the
 * latest audit details say a backup is already running. That thread calls a processor's
 * preAutoBackup, runs BackUpRestoreHandler.backupDB, and stores the status under "BackupStatus" in
 * the configuration it then passes to postAutoBackup.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.tools.prevalent.Indication;
import com.calvodex.ads.fw.ha.HAConstants;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import org.json.JSONObject;

public class BackupAPI
{
    private static Logger logger = Logger.getLogger("ADSLogger");
    
    public static final String BACKUP = "Backup";
    public static final String RESTORE = "Restore";

    public static final int SUCCESS = 0; // All pre-checks passed.
    public static final int PRODUCT_NOT_STARTED_ONCE = 1; // Product not yet started on first time
    public static final int UNSUPPORTED_DB = 2; // Database is not PostgreSQL
    public static final int HA_SLAVE = 3; // Not running on the primary server
    
	/**
	 * args[0] selects the operation, defaulting to "Backup". Only the first-run check depends on
	 * it; the driver and primary-server checks apply to any operation. Exceptions are rethrown as
	 * RuntimeException, so no exit code is set in that case.
	 */
	public static void main(String[] args)
	{
		try
		{
			String operation = "Backup";

			if (args.length > 0 && args[0] != null)
			{
				operation = args[0];
			}

			String errorStr = null;
			String header = operation + "DB Information";

			String serverHome = System.getProperty("server.home");
			String supportMailId = "support@helpdesk.example";
			String baseName = System.getProperty("java.i18n.resource.baseName");
			ADSResourceBundle rb;
			// When the resource bundle base name property is set, the support contact comes from
			// the bundle instead of the default.
			if (baseName != null)
			{
				rb = new ADSResourceBundle(baseName, new Locale("en", "US"), new Locale("en", "US"));
				supportMailId = rb.getString("ads.common.text.email");
			}

			if ("Backup".equalsIgnoreCase(operation))
			{
				String sName = serverHome + File.separator + "lib" + File.separator + "petinfo.dat";
				String prdName = serverHome + File.separator + "lib" + File.separator + "productinfo.dat";

				Indication indicationObject = Indication.getInstanceToWrite(sName, prdName);
				indicationObject.deSerialize();
				// Exits with PRODUCT_NOT_STARTED_ONCE when the flag deserialized from the two lib
				// files is false.
				if (!indicationObject.getFirstTimeUser())
				{
					errorStr = "The product must be started at least once before you can back up its database. Please contact " + supportMailId + " for further suppport.";
					JOptionPane.showMessageDialog(null, errorStr, header, JOptionPane.ERROR_MESSAGE);
					System.exit(PRODUCT_NOT_STARTED_ONCE);
				}
			}
			
			// The driver name is read from the HA database parameters file and must equal
			// "org.postgresql.Driver", ignoring case. A missing property gives null and fails the
			// check.
			Properties props = StartupUtil.getProperties(HAHandler.getFilePath(HAConstants.HA_DB_PARAMS));
			String dbDriver = props.getProperty("drivername");
			if(!"org.postgresql.Driver".equalsIgnoreCase(dbDriver))
			{
				errorStr = "Only PostgreSQL database " + operation + " is supported. You cannot " + operation + " other database using this command. Please contact " + supportMailId + " for further suppport.";
				JOptionPane.showMessageDialog(null, errorStr, header, JOptionPane.ERROR_MESSAGE);
				System.exit(UNSUPPORTED_DB);
			}

			HAHandler.setProductHome(serverHome);
			if (!HAHandler.isMasterServer())
			{
				errorStr = "Database " + operation + " can be carried out only from the primary server. Please contact " + supportMailId + " for further suppport.";
				JOptionPane.showMessageDialog(null, errorStr, header, JOptionPane.ERROR_MESSAGE);
				System.exit(HA_SLAVE);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		System.exit(SUCCESS);
	}

    /**
     * Returns at once; the backup result is written only into the configuration by the thread.
     * LOCATION is validated and replaced before the thread starts. If reading the audit details
     * throws, the exception is logged and no backup starts.
     */
    public static void backupDB(JSONObject configuration) 
    {
        try
        {        
            JSONObject auditTableDetails = AutoBackupHandler.getRecentBackupDetails();
            if (auditTableDetails.getBoolean("BACKUP_RUNNING") == false)
            {
                //Verify backup folder.
                String backupDir = BackupDBUtil.getValidBackupLocation(configuration.get("LOCATION").toString());
                configuration.put("LOCATION",backupDir);
                try
                {
                    BackupThread backup = new BackupThread(configuration);
                    backup.start();
                }
                catch(Exception e)
                {
                    logger.log(Level.INFO," ",e);
                }
            }
            else
            {
                logger.log(Level.INFO,"Already backup DB process is running");
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO," ",e);
        }
    }

    public static class BackupThread extends Thread
    {
        /**
         * The constructor stores the caller's object itself, so the BackupStatus entry the thread
         * writes is visible on that same object.
         */
        private JSONObject configuration=new JSONObject();

        public BackupThread(JSONObject configuration)
        {
            this.configuration=configuration;
        }
        @Override
        public void run()
        {
            try
            {
                int status=0;
                String backupDir=configuration.get("LOCATION").toString();
                String backupProcessorClass=AutoBackupHandler.getBackupProcessorClass(configuration);
                BackupProcessor backupProcessorImpl = (BackupProcessor)Class.forName(backupProcessorClass).newInstance();
                // An exception from preAutoBackup skips both the backup and postAutoBackup.
                backupProcessorImpl.preAutoBackup(configuration);
                String bundledDBName = PersistenceInitializer.getConfigurationValue("DBName");
                logger.log(Level.INFO, "In DBBackupManager class - Bundled DB Name: "+bundledDBName);
                // Status 5 marks an unsupported database; otherwise the status is 1, 2 or 3 as
                // returned by BackUpRestoreHandler.backupDB.
                if(AutoBackupHandler.isDBSupported())
                {
                    status = BackUpRestoreHandler.backupDB(backupDir,null);
                    configuration.put("BackupStatus",status);
                }
                else
                {
                    configuration.put("BackupStatus",5);
                }
                backupProcessorImpl.postAutoBackup(configuration);
            }
            catch(Exception e)
            {
                logger.log(Level.INFO," ",e);
            }
        }
    }
}
