/*
 * Runs an online database backup through a backup handler picked from the DB adapter or the
 * configured DB name, and maps the handler's result to an int status. The static initializer fixes
 * the archive extension once, at class load, from the BackupRestore configuration.
 * updateBackupContentType must run before the backup parameters are built, because it can rewrite
 * the content type in the passed config and persist that change through BackupAPI. As a
 * VersionHandler it also writes a JSON version string (build number, product name, time) and later
 * compares such a string against the running product to decide whether an archive is compatible.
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

public class BackUpRestoreHandler implements VersionHandler {

    /**
     * Mutable and static: the initializer below switches it to ".ezip" when a password provider is
     * configured, and backupDB appends it to any file name that lacks it.
     */
    public static String archiveExtension = ".zip";

    private static Logger logger = Logger.getLogger("ADSLogger");

    static {
        try {
            // Configurations are loaded only when the BackupRestore section is absent, so that
            // isPasswordProtected below can see it; a load failure is logged and the extension
            // stays ".zip".
            if (PersistenceInitializer.getConfigurationProps("BackupRestore") == null) {
                PersistenceInitializer.loadPersistenceConfigurations();
            }
        } catch (Exception ex) {
            logger.log(Level.INFO," ", ex );
        }

        if(isPasswordProtected()){
            archiveExtension = ".ezip";
        }
    }

     public static int backupDB(String backupDir, String backupFile)
    {
        JSONObject backupConfig = AutoBackupHandler.getBackupConfig();
        return backupDB(backupDir, backupFile, backupConfig);
    }

    public static int backupDB(String backupDir, String backupFile, JSONObject backupConfig)
    {
        // Result codes: 1 for completed, 3 for still in progress, and 2 for any other handler
        // status or for any exception caught below.
        int backUpStatus = 2;
        try {
            Class.forName("com.adventnet.db.adapter.BackupDBParams");
            BackupHandler backupHandler = null;
            DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
            String DBName = PersistenceInitializer.getConfigurationValue("DBName");
            // The adapter's own "backuphandler" property wins over the DB-name lookup; for a DB
            // name other than postgres or mssql no handler is set, doBackup then throws, and 2 is
            // returned.
            if(dbAdapter.getDBProps().getProperty("backuphandler") != null){
                backupHandler = dbAdapter.getBackupHandler();
            }else if("postgres".equalsIgnoreCase(DBName)) {
                backupHandler = (BackupHandler) Class.forName("com.calvodex.ads.fw.db.backup.ADSPostgresBackupHandler").newInstance();
            }else if("mssql".equalsIgnoreCase(DBName)) {
                backupHandler = (BackupHandler) Class.forName("com.calvodex.ads.fw.db.backup.ADSMssqlBackupHandler").newInstance();
            }
            // Must precede reading BACKUP_CONTENT_TYPE below, since it may replace that value
            // inside backupConfig.
            updateBackupContentType(DBName, backupConfig);
            BackupDBParams params = new BackupDBParams();
            params.backupStartTime = System.currentTimeMillis();
            // A null name becomes a timestamped one; "nightly" turns into "nightly.zip", while
            // "nightly.zip" is kept as is.
            backupFile = backupFile == null ? getBackupZipFileName() : backupFile;
            params.zipFileName = backupFile.endsWith(archiveExtension) ? backupFile : backupFile+archiveExtension;
            params.backupFolder = new File(backupDir);
            params.backupLabelWaitDuration = 200;
            // Both enum values come from config strings; a missing key gives valueOf(null), which
            // throws and yields status 2, so the config must hold exact constant names.
            params.backupType = BackupRestoreConfigurations.BACKUP_TYPE.valueOf(backupConfig.optString("BACKUP_TYPE",null));
            params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.valueOf(backupConfig.optString("BACKUP_CONTENT_TYPE",null));
            params.backupMode = BackupRestoreConfigurations.BACKUP_MODE.ONLINE_BACKUP;
            BackupResult backupResult = backupHandler.doBackup(params);
            // Cleanup of the handler's listed files runs before the status is inspected, whatever
            // that status is.
            backupHandler.doCleanup(backupResult.getFilesToBeCleaned());
            if (backupResult.getBackupStatus()
                    == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED){
                backUpStatus = 1;
            }else if (backupResult.getBackupStatus()
                    == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_IN_PROGRESS){
                backUpStatus = 3;
            }
         }catch (Exception e) {
            logger.log(Level.INFO," ", e);
        }
        return  backUpStatus;

    }

    /**
     * Mutates backupConfig in place and also persists the new type, so later backups start from
     * the corrected value; a config with no BACKUP_CONTENT_TYPE throws here for postgres or mssql.
     */
    public static void updateBackupContentType(String dbName, JSONObject backupConfig) throws Exception {
        String backupContentType = backupConfig.optString("BACKUP_CONTENT_TYPE",null);
        if ("postgres".equalsIgnoreCase(dbName) && backupContentType.equalsIgnoreCase("BINARY")) {
                // Postgres falls back from BINARY to DUMP in two cases: the installed PgSQL cannot
                // take a binary full backup, or the database is not the built-in one.
                if (!new PostgresBackupHandler().checkBinaryForFullBackup()){
                    logger.log(Level.INFO, "Binary backup is not supported by current version of PgSQL. Hence taking Dump backup...");
                    backupContentType = "DUMP";
                    backupConfig.put("BACKUP_CONTENT_TYPE", backupContentType);
                    BackupAPI.updateBackupConfig(backupContentType);
                }
                else if(!DBUtil.isBuiltInDB()){
                    logger.log(Level.INFO, "Postgres Online Backup does not support binary backup for installed DB. Hence taking Dump backup...");
                    backupContentType = "DUMP";
                    backupConfig.put("BACKUP_CONTENT_TYPE", backupContentType);
                    BackupAPI.updateBackupConfig(backupContentType);
                }
            }
            else if ("mssql".equalsIgnoreCase(dbName) && backupContentType.equalsIgnoreCase("DUMP")) {
                logger.log(Level.INFO, "Mssql does not support dump backup solution. Hence taking binary backup...");
                backupContentType = "BINARY";
                backupConfig.put("BACKUP_CONTENT_TYPE", backupContentType);
                BackupAPI.updateBackupConfig(backupContentType);
            }
    }

    /**
     * Forces BACKUP_TYPE to FULL_BACKUP on the stored config; if that put fails it is only logged
     * and the backup still runs with the stored type.
     */
    public static int fullBackupDB(String backupDir, String backupFile)
    {
        JSONObject backupConfig = AutoBackupHandler.getBackupConfig();
        try {
            backupConfig.put("BACKUP_TYPE","FULL_BACKUP");
        }catch (Exception ex){
            logger.log(Level.INFO," ", ex );
        }

        return backupDB(backupDir, backupFile, backupConfig);
    }

    private static String getBackupZipFileName() {
        Calendar calender = Calendar.getInstance();
        // Fields are zero-padded from year down to seconds, so names with the same product tag
        // sort in time order.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        String displayName = CommonUtil.getProductTagName();
        return displayName + "_Backup_" + dateFormat.format(calender.getTime());
    }

    /**
     * Returns null when anything fails, for example a missing or non-numeric product.build_number.
     */
    public String getCurrentVersion() {
        String version = null;
        try {
            JSONObject versionDetails = new JSONObject();
            Properties productDetails = CommonUtil.getProductDetails();
            versionDetails.put("versionNo", Long.parseLong(productDetails.getProperty("product.build_number")));
            versionDetails.put("backupTime", System.currentTimeMillis());
            versionDetails.put("productName",productDetails.getProperty("product.name"));
            version = versionDetails.toString();
        } catch (Exception e) {
            logger.log(Level.INFO," ", e);
        }
        return version;
    }

    /**
     * Only versionNo and productName are compared, both ignoring case; backupTime is ignored. A
     * null current version or a missing key in either string throws inside the try, so the result
     * is false.
     */
    public boolean isCompatible(String buildNumberFromZip) {
        boolean result = false;
        try{
            JSONObject buildNoFromZip = new JSONObject(buildNumberFromZip);
            JSONObject buildNoFromConfFile = new JSONObject(getCurrentVersion());

            String zipVersionNo = buildNoFromZip.optString("versionNo",null);
            String confVersionNo = buildNoFromConfFile.optString("versionNo",null);
            String zipProductName = buildNoFromZip.optString("productName",null);
            String confProductName = buildNoFromConfFile.optString("productName",null);
            result = zipVersionNo.equalsIgnoreCase(confVersionNo) &&
                    zipProductName.equalsIgnoreCase(confProductName);
        }catch (Exception ex){
            logger.log(Level.INFO," ", ex );
        }

        return  result;
    }

    /**
     * Unlike getCurrentVersion, a missing or non-numeric build number propagates as
     * NumberFormatException.
     */
    public long getCurrentBuildNumber() {
        Properties productDetails = CommonUtil.getProductDetails();
        return Long.parseLong(productDetails.getProperty("product.build_number"));
    }

    public static boolean isPasswordProtected() {
        return getPasswordProvider() != null;
    }

    /**
     * Null when the BackupRestore section was never loaded or has no PasswordProvider entry.
     */
    public static String getPasswordProvider() {
        Properties props = PersistenceInitializer.getConfigurationProps("BackupRestore");
        return props != null ? props.getProperty("PasswordProvider") : null;
    }
}
