/*
 * Runs a database backup through a backup handler and answers version checks for backup archives.
 * The static block makes sure the BackupRestore configuration is loaded. It also switches the
 * archive extension to .ezip when a password provider is configured, so later file names use that
 * extension. backupDB picks a handler from the adapter properties or the database name. It then
 * lets updateBackupContentType adjust the requested content type to what the database supports,
 * fills BackupDBParams, and maps the handler's result to a status code. getCurrentVersion builds
 * the JSON version stamp that isCompatible compares with a stamp taken from an archive.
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
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class BackUpRestoreHandler implements VersionHandler
{

    /**
     * Not final because the static initializer may replace it with .ezip; backupDB appends it to
     * any file name that does not already end with it.
     */
    public static String archiveExtension = ".zip";
    private static Logger logger = Logger.getLogger("ADSLogger");


    static
    {
    	try
        {
            // Configurations are loaded only when the BackupRestore section is missing, so that
            // isPasswordProtected below can read it; a load failure is only logged.
            if(PersistenceInitializer.getConfigurationProps("BackupRestore")==null)
            {
            	PersistenceInitializer.loadPersistenceConfigurations();
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, " ", ex);
        }

        if (isPasswordProtected())
        {
            archiveExtension = ".ezip";
        }
    }


    /**
     * Uses the stored auto-backup configuration; a null backupFile gets a timestamped name in the
     * three-argument overload.
     */
    public static int backupDB(String backupDir, String backupFile)
    {
        JSONObject backupConfig = AutoBackupHandler.getBackupConfig();

        return backupDB(backupDir, backupFile, backupConfig);
    }



    // Returns 1 on success, 2 on failure, 3 when a backup is already in progress
    public static int backupDB(String backupDir, String backupFile, JSONObject backupConfig)
    {
        // Starts at 2, so an exception or any handler status other than the two checked below
        // returns failure.
        int backUpStatus = 2;
        try
        {
            // A missing backup parameter class throws here and ends in the catch with status 2.
            Class.forName("com.adventnet.db.adapter.BackupDBParams");
            BackupHandler backupHandler = null;
            String tmpPath = CommonUtil.getTempDir();
            DBAdapter dbAdapter=RelationalAPI.getInstance().getDBAdapter();
            String DBName = PersistenceInitializer.getConfigurationValue("DBName");
            
        	// An explicit backuphandler adapter property takes precedence over the name-based
        	// choice; for a name other than postgres or mssql the handler stays null, and the run
        	// ends in the catch with status 2.
        	if (dbAdapter.getDBProps().getProperty("backuphandler") != null) {
        	      backupHandler = dbAdapter.getBackupHandler();
        	 } 
        	  
        	else if("postgres".equalsIgnoreCase(DBName)) {
               backupHandler = (BackupHandler ) Class.forName("com.calvodex.ads.fw.db.backup.ADSPostgresBackupHandler").newInstance();
        	}
        	
        	else if ("mssql".equalsIgnoreCase(DBName)) {
              backupHandler = (BackupHandler)Class.forName("com.calvodex.ads.fw.db.backup.ADSMssqlBackupHandler").newInstance();
        	} 
            
            // Runs before the params are filled so backupConfig already holds the adjusted content
            // type read below.
            updateBackupContentType(DBName,backupConfig);
            BackupDBParams params = new BackupDBParams();
            params.backupStartTime = System.currentTimeMillis();
            backupFile = backupFile == null ? getBackupZipFileName() : backupFile;
            // With .zip as extension, "nightly" becomes "nightly.zip" and "nightly.zip" stays
            // unchanged.
            params.zipFileName = backupFile.endsWith(archiveExtension) ? backupFile : backupFile + archiveExtension;

           
            // For a UNC target the archive is written to the temp directory first and copied to
            // the share only after a successful backup.
            if (BackupDBUtil.isValidUNCPath(backupDir))
            {
                params.backupFolder = new File(tmpPath);
            }
            else
            {
                params.backupFolder = new File(backupDir);
            }
            params.backupLabelWaitDuration = 200;

            // valueOf throws when the key is absent (null) or not an enum constant name, which
            // returns status 2 through the catch.
            params.backupType = BackupRestoreConfigurations.BACKUP_TYPE.valueOf(backupConfig.optString("BACKUP_TYPE", null));
            params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.valueOf(backupConfig.optString("BACKUP_CONTENT_TYPE", null));
            params.backupMode = BackupRestoreConfigurations.BACKUP_MODE.ONLINE_BACKUP;


            BackupResult backupResult = backupHandler.doBackup(params);
            // Cleanup runs before the status is inspected, whatever the outcome.
            backupHandler.doCleanup(backupResult.getFilesToBeCleaned());

           
                if (backupResult.getBackupStatus() == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED)
                {
                    backUpStatus = 1;

                    if (BackupDBUtil.isValidUNCPath(backupDir))
                    {
						try{
							// tmpPath now names the archive itself, so the finally deletes the
							// temp copy whether or not the copy to the share worked.
							tmpPath = tmpPath + File.separator + params.zipFileName;
							FileUtils.copyFileToDirectory(new File(tmpPath), new File(backupDir));
						}catch (Exception e) {
							logger.log(Level.SEVERE, e.getMessage(), e);
							// A failed copy turns a successful backup into status 2.
							return 2;
						}finally {
							FileUtil.deleteFile(tmpPath);
						}
                    }

                }
                else if (backupResult.getBackupStatus() == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_IN_PROGRESS)
                {
                    backUpStatus = 3;
                }
            
            return backUpStatus;
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, " ", e);
            return backUpStatus;
        }
    }



    /**
     * Saves a substitute BACKUP_CONTENT_TYPE through AutoBackupHandler.setBackupConfig when the
     * requested type does not fit the database. Postgres BINARY becomes DUMP when the server
     * cannot do binary full backups or the DB is not built in, and mssql DUMP becomes BINARY. A
     * built-in DB asked for DUMP becomes BINARY when binary is supported and
     * USE_DUMP_BACKUP_FOR_BUNDLEDDB is false. The content type must be present because it is
     * dereferenced.
     */
    public static void updateBackupContentType(String dbName,JSONObject backupConfig) throws Exception{
    	 String backupContentType = backupConfig.optString("BACKUP_CONTENT_TYPE", null);
    	 Boolean isBundledDumpBackupEnabled = CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "USE_DUMP_BACKUP_FOR_BUNDLEDDB");
         	if ("postgres".equalsIgnoreCase(dbName) && (backupContentType.equalsIgnoreCase("BINARY"))) {
              
                if(!new PostgresBackupHandler().checkBinaryForFullBackup()){
                    logger.log(Level.INFO, "Binary backup is not supported by current version of PgSQL. Hence taking Dump backup...");
                    backupContentType = "DUMP";
                    backupConfig.put("BACKUP_CONTENT_TYPE",backupContentType);
                    AutoBackupHandler.setBackupConfig(backupConfig);
                }else if ( !DBUtil.isBuiltInDB())
                {	
                	logger.log(Level.INFO, "Postgres Online Backup does not support binary backup for installed DB. Hence taking Dump backup...");
                    backupContentType = "DUMP";
                    backupConfig.put("BACKUP_CONTENT_TYPE",backupContentType);
                    AutoBackupHandler.setBackupConfig(backupConfig);    
                }
            } else if ("mssql".equalsIgnoreCase(dbName) && backupContentType.equalsIgnoreCase("DUMP")){
                logger.log(Level.INFO,"Mssql does not support dump backup solution. Hence taking binary backup...");
                backupContentType = "BINARY";
    			backupConfig.put("BACKUP_CONTENT_TYPE",backupContentType);
                AutoBackupHandler.setBackupConfig(backupConfig);
          }else if(DBUtil.isBuiltInDB() && backupContentType.equalsIgnoreCase("DUMP")&&(new PostgresBackupHandler().checkBinaryForFullBackup())&&(!isBundledDumpBackupEnabled)){
        	logger.log(Level.INFO,"Since it is bundled Postgres DB. Taking binary backup...");
                backupContentType = "BINARY";
                backupConfig.put("BACKUP_CONTENT_TYPE",backupContentType);
                AutoBackupHandler.setBackupConfig(backupConfig);
         }
}


    /**
     * Forces BACKUP_TYPE to FULL_BACKUP before delegating; if the put fails it is logged and the
     * backup still runs.
     */
    public static int fullBackupDB(String backupDir, String backupFile)
    {
        JSONObject backupConfig = AutoBackupHandler.getBackupConfig();

        try
        {
            backupConfig.put("BACKUP_TYPE", "FULL_BACKUP");
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO," ",ex);
        }

        return backupDB(backupDir, backupFile, backupConfig);
    }


    /**
     * Gives <product tag>_Backup_yyyy_MM_dd_HH_mm_ss in local time, without an extension; backupDB
     * adds archiveExtension.
     */
    private static String getBackupZipFileName()
    {
        Calendar calender = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String displayName = CommonUtil.getProductTagName();
        return displayName + "_Backup_" + dateFormat.format(calender.getTime());
    }


    /**
     * Stamp holds the build number, the current time and the product name; returns null if the
     * build number is missing or not numeric, since the exception is only logged.
     */
    @Override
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
        catch (Exception e)
        {
            logger.log(Level.INFO," ",e);
        }
        return version;
    }



    /**
     * Compatible only when the build number and the product name both match, ignoring case;
     * backupTime is not compared. A parse error or a missing field gives false.
     */
    @Override
    public boolean isCompatible(String buildNumberFromZip)
    {
        boolean result = false;
        try
        {
            JSONObject buildNoFromZip = new JSONObject(buildNumberFromZip);
            JSONObject buildNoFromConfFile = new JSONObject(getCurrentVersion());

            String zipVersionNo         = buildNoFromZip.optString("versionNo", null);
            String confVersionNo        = buildNoFromConfFile.optString("versionNo", null);

            String zipProductName       = buildNoFromZip.optString("productName", null);
            String confProductName      = buildNoFromConfFile.optString("productName", null);

            result = zipVersionNo.equalsIgnoreCase(confVersionNo) && zipProductName.equalsIgnoreCase(confProductName);
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO," ",ex);
        }
        return result;
    }


    /**
     * Long.parseLong throws NumberFormatException when product.build_number is absent or not
     * numeric.
     */
    @Override
    public long getCurrentBuildNumber()
    {
        Properties productDetails = CommonUtil.getProductDetails();
        return Long.parseLong(productDetails.getProperty("product.build_number"));
    }


    public static boolean isPasswordProtected()
    {
        return (getPasswordProvider() != null);
    }


    /**
     * Null when the BackupRestore section or its PasswordProvider entry is missing, which keeps
     * the extension at .zip.
     */
    public static String getPasswordProvider()
    {
    	Properties props = PersistenceInitializer.getConfigurationProps("BackupRestore"); 
        return props != null ? props.getProperty("PasswordProvider") : null;
    }
}
