/*
 * Runs a full online PostgreSQL dump backup and supplies version data for compatibility checks on
 * restore. The static initializer loads the persistence configuration if the BackupRestore section
 * is missing. It then switches the archive extension to ".ezip" when that section names a password
 * provider, so the extension is fixed once, at class load. backupDB fills a shared static
 * BackupDBParams, chooses a backup handler and maps the result to a status code. getCurrentVersion
 * builds a JSON string with the build number, and isCompatible compares that number with the one
 * taken from an archive.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.VersionHandler;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class BackUpRestoreHandler implements VersionHandler{

	/**
	 * dbAdapter and params are static and are overwritten by every backupDB call, so they hold the
	 * state of the most recent call.
	 */
	public static PostgresDBAdapter dbAdapter = null;
        public static Logger logger = Logger.getLogger("ADSLogger");
        public static BackupDBParams params =null;
        /**
         * Appended to every backup file name, including names the caller passes in.
         */
        public static String archiveExtension=".zip";
        static
        {
        try{
            if(PersistenceInitializer.getConfigurationProps("BackupRestore")== null){
                PersistenceInitializer.loadPersistenceConfigurations();
            }
        }catch(Exception ex){
            logger.log(Level.INFO," ",ex);
        }
        if(isPasswordProtected())
        {
            archiveExtension=".ezip";
        }
    }

    /**
     * Returns 1 on success, 3 when a backup is already in progress, and 2 for any other status or
     * any exception. backupFile is a name without extension; null means a generated name is used.
     */
    public static int backupDB(String backupDir, String backupFile) {
        int backUpStatus = 2;
        try {
            // If BackupDBParams cannot be loaded, the exception is caught below and the method
            // returns 2.
            Class.forName("com.adventnet.db.adapter.BackupDBParams");
            BackupHandler postgresBackupHandler = null;
            params = new BackupDBParams();
            dbAdapter = (PostgresDBAdapter) RelationalAPI.getInstance().getDBAdapter();
            // When the database properties contain a "backuphandler" entry, the adapter's own
            // handler is used; otherwise ADSPostgresBackupHandler is created by reflection.
            if (dbAdapter.getDBProps().getProperty("backuphandler") != null) {
                postgresBackupHandler = dbAdapter.getBackupHandler();
            } else {
                postgresBackupHandler = (BackupHandler) Class.forName("com.calvodex.ads.fw.db.backup.ADSPostgresBackupHandler").newInstance();
            }
            params.backupStartTime = System.currentTimeMillis();
            backupFile = backupFile == null ? getBackupZipFileName() : backupFile;
            // Example: a null name with a password provider configured becomes
            // "<tag>_Backup_<yyyy_MM_dd_HH_mm_ss>.ezip".
            backupFile = backupFile + archiveExtension;
            params.zipFileName = backupFile;
            params.backupFolder = new File(backupDir);
            params.backupLabelWaitDuration = 200;
            params.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
            params.incrementalBackupEnabled = false;
            params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.DUMP;
            params.backupMode = BackupRestoreConfigurations.BACKUP_MODE.ONLINE_BACKUP;
            BackupResult backupResult = postgresBackupHandler.doBackup(params);
            if (backupResult.getBackupStatus() == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED) {
                backUpStatus = 1;
            } else if (backupResult.getBackupStatus() == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_IN_PROGRESS) {
                backUpStatus = 3;
            } else {
                backUpStatus = 2;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return backUpStatus;
    }

    /**
     * The name is the product tag name, then "_Backup_", then the local time to the second. Two
     * backups started within the same second therefore get the same name.
     */
    private static String getBackupZipFileName() {
        Calendar calender = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        Long productId = CommonUtil.getProductId();
        String tagName = CommonUtil.getProductTagName(productId);
        String retVal = "_Backup_" + dateFormat.format(calender.getTime());
        retVal = tagName + retVal;
        return retVal;
    }

    /**
     * Sets the public field named fieldType on backupParams to the constant of enum className
     * whose name matches objectType, ignoring case. With no match the field is left unchanged;
     * reflection errors are only logged.
     */
    private static void setBackupField(String className, String objectType, String fieldType, Object backupParams) {
        try {
            Object[] typeConstants = (Object[]) Class.forName(className).getEnumConstants();
            for (Object obj : typeConstants) {
                if (((Enum) obj).name().equalsIgnoreCase(objectType)) {
                    backupParams.getClass().getField(fieldType).set(backupParams, (Enum) obj);
                }
            }
        } catch (Exception e) {
           logger.log(Level.INFO," ",e);
        }
    }

    /**
     * Returns null if any step throws, for example when product.build_number is missing or is not
     * a number.
     */
    public String getCurrentVersion()
    {
        String versionProperties = null;
        try
        {
             JSONObject versionFileDetails = new JSONObject();
             Properties productDetails = CommonUtil.getProductDetails();
             versionFileDetails.put("versionNo",Long.parseLong(productDetails.getProperty("product.build_number").toString()));
             versionFileDetails.put("backupTime",System.currentTimeMillis());
             versionFileDetails.put("productName",productDetails.getProperty("product.name"));
             versionProperties = versionFileDetails.toString();
        }
        catch(Exception e)
        {
            logger.log(Level.INFO," ",e);
        }
        return versionProperties;
    }

    /**
     * If getCurrentVersion returns null, parsing throws, buildNumberConf stays null, and the
     * method returns true without comparing. Otherwise the two version values are compared as
     * strings, ignoring case.
     */
    public boolean isCompatible(String buildNumberFromZip)
    {
        String buildNumberConf = getCurrentVersion();
        try
        {
            JSONObject buildNoConfFile = new JSONObject(buildNumberConf);
            buildNumberConf = buildNoConfFile.getString("versionNo");
            JSONObject BuildNoFromZip = new JSONObject(buildNumberFromZip);
            buildNumberFromZip = BuildNoFromZip.getString("versionNo");
        }
        catch (Exception e)
        {
            logger.log(Level.INFO," ",e);
        }
        if(buildNumberConf != null && !buildNumberConf.equalsIgnoreCase(buildNumberFromZip))
        {
            logger.log(Level.INFO,"BuildNumber in conf file " +buildNumberConf+ " Build Number in version conf file "+buildNumberFromZip);
            ConsoleOut.println("Versions from zip file  ::: "+buildNumberFromZip);
            ConsoleOut.println("Versions from product.conf file ::: "+buildNumberConf);
            return false;
        }
        return true;
    }

	public long getCurrentBuildNumber() {
		return 0;
	}

    /**
     * Protection depends only on whether a PasswordProvider entry exists in the BackupRestore
     * configuration, not on its value.
     */
    public static boolean isPasswordProtected() {
        return (getPasswordProvider() != null);
    }
    
    public static String getPasswordProvider() {
        Properties props = PersistenceInitializer.getConfigurationProps("BackupRestore");
        return (props != null) ? props.getProperty("PasswordProvider") : null;
    }
}
