/*
 * Runs database backups through a backup handler chosen for the configured database, and, as a
 * VersionHandler, stamps backups with product version details and checks them on restore. The
 * static initializer loads the persistence configuration when the BackupRestore properties are
 * absent, and switches the archive extension to .ezip when a password provider is configured.
 * backupDB picks the handler and may rewrite the content type, both in the passed config and in
 * the stored one. It then builds the parameters, kept in a static field, runs the backup and
 * cleanup, and maps the result to 1, 2 or 3. isCompatible compares the JSON stored with a backup
 * against the JSON that getCurrentVersion builds.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.postgres.PostgresBackupHandler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BackUpRestoreHandler implements VersionHandler
{
	/**
	 * Appended to backup names that lack it; it is set only by the static initializer.
	 */
	public static String archiveExtension = ".zip";
	/** Parameters of the latest backup, which the archive password provider is given. */
	public static BackupDBParams params = null;
    private static Logger logger = Logger.getLogger("ADSLogger");
    
    static
    {
        try 
        {
            // Loading the configurations here lets the isPasswordProtected check below see the
            // BackupRestore properties.
            Properties props = PersistenceInitializer.getConfigurationProps("BackupRestore");
            if(props==null)
            {
                PersistenceInitializer.loadPersistenceConfigurations();
            }
        }
        catch (Exception ex) 
        {
          logger.log(Level.INFO, " " , ex);
        }
        // Evaluated once at class load, so a password provider configured later does not change
        // the extension.
        if(isPasswordProtected())
        {
        	archiveExtension = ".ezip" ;
        }
    }

    /**
     * Used to take backup of the data base using the saved backup configuration.
     * @param backupDir backupDir in which backup file to be stored
     * @param backupFile name of the backup file
     * @return the status of the backup task
     */
    public static int backupDB(String backupDir, String backupFile)
    {
    	JSONObject backupConfig = AutoBackupHandler.getBackupConfig();
    	
    	return backupDB(backupDir, backupFile, backupConfig);
    }

    /**
     * Returns 1 when the backup completed, 3 while it is still in progress, and 2 for any other
     * status or any exception.
     */
    public static int backupDB(String backupDir, String backupFile, JSONObject backupConfig)
    {    
    	int backUpStatus = 2;
        try
        {
        	Class.forName("com.adventnet.db.adapter.BackupDBParams");
            BackupHandler backupHandler = null;
            DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
            String DBName = PersistenceInitializer.getConfigurationValue("DBName");
            // A backuphandler named in the DB properties takes precedence; otherwise postgres and
            // mssql DBName values pick a handler by class name, and any other DBName leaves the
            // handler null, which ends in the catch with status 2.
            if(dbAdapter.getDBProps().getProperty("backuphandler") != null)
            {
                backupHandler = dbAdapter.getBackupHandler();
            }
            else if("postgres".equalsIgnoreCase(DBName))
            {
                backupHandler = (BackupHandler) Class.forName("com.calvodex.ads.fw.db.backup.ADSPostgresBackupHandler").newInstance();
            }
            else if("mssql".equalsIgnoreCase(DBName))
            {
                backupHandler = (BackupHandler) Class.forName("com.calvodex.ads.fw.db.backup.ADSMssqlBackupHandler").newInstance();
            }
            
            // Runs before the parameters are built, so the BACKUP_CONTENT_TYPE read below is the
            // adjusted value.
            updateBackupContentType(DBName,backupConfig);
            // Each call replaces the shared static instance, which holds the latest backup's
            // parameters.
            params = new BackupDBParams();
            params.backupStartTime = System.currentTimeMillis(); 
            backupFile = (backupFile == null) ? getBackupZipFileName() : backupFile;
            // A null name becomes "<tag>_Backup_yyyy_MM_dd_HH_mm_ss"; with the .zip extension,
            // "db" becomes "db.zip" while "db.zip" stays as it is.
            params.zipFileName = backupFile.endsWith(archiveExtension) ? backupFile : backupFile + archiveExtension;
            params.backupFolder = new File(backupDir); 
            params.backupLabelWaitDuration = 200;
            // valueOf needs the stored string to match an enum constant name exactly; any other
            // text throws and yields status 2.
            params.backupType = BackupRestoreConfigurations.BACKUP_TYPE.valueOf(backupConfig.getString("BACKUP_TYPE"));
            params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.valueOf(backupConfig.getString("BACKUP_CONTENT_TYPE"));
            params.backupMode = BackupRestoreConfigurations.BACKUP_MODE.ONLINE_BACKUP;
            BackupResult backupResult = backupHandler.doBackup(params); 
            // Cleanup runs whatever the backup status is, before that status is checked.
            backupHandler.doCleanup(backupResult.getFilesToBeCleaned());
            if(backupResult.getBackupStatus() == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED)
            {
                backUpStatus = 1;
            }
            else if(backupResult.getBackupStatus() == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_IN_PROGRESS)
            {
                backUpStatus = 3;
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, " " , e);
        }
        return backUpStatus;
    }
    

	/**
	 * Case-insensitive: postgres with BINARY falls back to DUMP when binary backup is unsupported
	 * or the DB is not built in, and mssql with DUMP switches to BINARY. Each change updates both
	 * the given config and the stored config.
	 */
	public static void updateBackupContentType(String dbName, JSONObject backupConfig)	throws Exception
	{		
		String backupContentType = backupConfig.getString("BACKUP_CONTENT_TYPE");
		
        if ("postgres".equalsIgnoreCase(dbName) && backupContentType.equalsIgnoreCase("BINARY"))
        {
        	if (!((new PostgresBackupHandler()).checkBinaryForFullBackup()))
        	{
        		logger.log(Level.INFO, "Binary backup is not supported by current version of PgSQL. Hence taking Dump backup...");
        		backupContentType = "DUMP";
        		backupConfig.put("BACKUP_CONTENT_TYPE", backupContentType);
        		AutoBackupHandler.setBackupConfig(AutoBackupHandler.getBackupConfig().put("BACKUP_CONTENT_TYPE", backupContentType));
        	}
        	// online binary backup is only kept for the built-in database
        	else if (!DBUtil.isBuiltInDB())
        	{
        		logger.log(Level.INFO, "Postgres Online Backup does not support binary backup for installed DB. Hence taking Dump backup...");
        		backupContentType = "DUMP";
        		backupConfig.put("BACKUP_CONTENT_TYPE", backupContentType);
        		AutoBackupHandler.setBackupConfig(AutoBackupHandler.getBackupConfig().put("BACKUP_CONTENT_TYPE", backupContentType));
        	}
        }
        else if ("mssql".equalsIgnoreCase(dbName) && backupContentType.equalsIgnoreCase("DUMP"))
        {
        	logger.log(Level.INFO, "Mssql does not support dump backup solution. Hence taking binary backup...");
        	backupContentType = "BINARY";
        	backupConfig.put("BACKUP_CONTENT_TYPE", backupContentType);
    		AutoBackupHandler.setBackupConfig(AutoBackupHandler.getBackupConfig().put("BACKUP_CONTENT_TYPE", backupContentType));
        }
	}


    /**
     * Forces FULL_BACKUP on the stored configuration; if that put fails, it is only logged and the
     * backup runs with whatever type is already set.
     */
    public static int fullBackupDB(String backupDir, String backupFile)
    {
    	JSONObject backupConfig = AutoBackupHandler.getBackupConfig();
    	try {
    		backupConfig.put("BACKUP_TYPE", "FULL_BACKUP");
		} catch (Exception ex) {
			logger.log(Level.INFO, " " , ex);
		}
    	return backupDB(backupDir, backupFile, backupConfig);
    }

    private static String getBackupZipFileName()
    {
    	Calendar calender  = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String displayName = CommonUtil.getProductTagName();
        return displayName + "_Backup_" + dateFormat.format(calender.getTime());
    }

    /**
     * Builds JSON with a numeric versionNo, the current backupTime and productName; any failure,
     * such as a non-numeric build number, returns null.
     */
    public String getCurrentVersion()
    {
        String version = null;
        try
        {
            JSONObject versionDetails = new JSONObject();
            Properties productDetails = CommonUtil.getProductDetails();
            versionDetails.put("versionNo", Long.parseLong(productDetails.getProperty("product.build_number")));
            versionDetails.put("backupTime", System.currentTimeMillis());
            versionDetails.put("productName", productDetails.getProperty("product.name"));
            version = versionDetails.toString();
        }
        catch(Exception e)
        {
            logger.log(Level.INFO, " " , e);
        }
        return version;
    }

    /**
     * Only versionNo and productName are compared, both ignoring case, and backupTime is ignored;
     * any parse failure, including a null current version, gives false.
     */
    public boolean isCompatible(String buildNumberFromZip)
    {
        boolean result = false;
        try
        {
            JSONObject buildNoFromZip = new JSONObject(buildNumberFromZip);
            JSONObject buildNoFromConfFile = new JSONObject(getCurrentVersion());
            String zipVersionNo = buildNoFromZip.optString("versionNo");
            String confVersionNo = buildNoFromConfFile.optString("versionNo");
            String zipProductName = buildNoFromZip.getString("productName");
            String confProductName = buildNoFromConfFile.getString("productName");
            result = zipVersionNo.equalsIgnoreCase(confVersionNo) && zipProductName.equalsIgnoreCase(confProductName);
        }
        catch(Exception ex)
        {
          logger.log(Level.INFO, " " , ex);
        }
        return result;
    }

    public long getCurrentBuildNumber()
    {
    	Properties productDetails = CommonUtil.getProductDetails();
    	// Unlike getCurrentVersion, a missing or non-numeric build number throws to the caller
    	// here.
    	return Long.parseLong(productDetails.getProperty("product.build_number"));
    }
    
    public static boolean isPasswordProtected()
    {
    	return getPasswordProvider() != null;
    }

	/**
	 * Returns the configured PasswordProvider value, or null when it is unset or the BackupRestore
	 * properties are absent.
	 */
	public static String getPasswordProvider()
	{		
		Properties props = PersistenceInitializer.getConfigurationProps("BackupRestore");
		return props != null ? props.getProperty("PasswordProvider") : null;
	}

}
