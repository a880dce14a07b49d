/*
 * Runs a full online dump backup of the Postgres database and reports the outcome as an integer
 * code, and supplies the version data used when a backup is restored. backupDB picks the backup
 * handler, fills a BackupDBParams, runs the backup and maps its status to a code.
 * getCurrentVersion writes the build number, time and product name as JSON. isCompatible reads
 * versionNo from that JSON and from the JSON taken from a backup zip, and compares the two.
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
     * Reassigned on every backupDB call, so it holds the adapter from the most recent call and is
     * shared by all callers.
     */
    public static PostgresDBAdapter dbAdapter;
    public static Logger logger =Logger.getLogger("ADSLogger");

	/** 
	 * gets backup params and adapter
	 * calls backUpHandler
	 * @param backupDir
	 * @param backupFile
	 * @return backUpStatus
	 */
    public static int backupDB(String backupDir,String backupFile)
    {
        // Result codes: 1 completed, 3 still in progress, 2 any other backup status, and 0 when an
        // exception is thrown before a status is read.
        int backUpStatus=0;
            try
            {
                // If BackupDBParams cannot be loaded, the exception is caught below and the method
                // returns 0.
                Class.forName("com.adventnet.db.adapter.BackupDBParams");
                BackupHandler postgresBackupHandler = null;
                BackupDBParams params = new BackupDBParams();
                dbAdapter = (PostgresDBAdapter) RelationalAPI.getInstance().getDBAdapter();

                // A "backuphandler" entry in the DB properties selects the adapter's own handler;
                // without it, ADSPostgresBackupHandler is created by reflection.
                if(dbAdapter.getDBProps().getProperty("backuphandler")!=null){
                    postgresBackupHandler = dbAdapter.getBackupHandler();
                }
                else{
                        postgresBackupHandler = (BackupHandler) Class.forName("com.calvodex.ads.fw.db.backup.ADSPostgresBackupHandler").newInstance();
                    }
                
                params.backupStartTime = System.currentTimeMillis();
                // ".zip" is always appended, so callers pass a name without an extension:
                // "nightly" becomes "nightly.zip", and null becomes the generated
                // product-name-and-timestamp name plus ".zip".
                backupFile = ( backupFile == null) ? getBackupZipFileName() : backupFile;
                backupFile = backupFile+".zip";
                params.zipFileName = backupFile;
                params.backupFolder = new File(backupDir);
                
                params.backupLabelWaitDuration = 200;
                params.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
                params.incrementalBackupEnabled = false;
                params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.DUMP;
                params.backupMode=BackupRestoreConfigurations.BACKUP_MODE.ONLINE_BACKUP;

                BackupResult backupResult = postgresBackupHandler.doBackup(params);

                if(backupResult.getBackupStatus() == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED)
					{
                    backUpStatus = 1;
                }
					else if(backupResult.getBackupStatus() == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_IN_PROGRESS )
                {
                     backUpStatus=3;
                }
                else
                {
                      backUpStatus=2;
                }
            }
            catch (Exception e)
            {
            logger.log(Level.INFO , " ", e);
            }
        
        return backUpStatus;
    }
    /**
	 * Builds the backup file name from the product display name and the current time
     * @return the backup zip file name
     */
    
    private static String getBackupZipFileName() {
		
		// The name is the display name for the current product id, then "_Backup_", then the
		// current local time in yyyy_MM_dd_HH_mm_ss form.
		Calendar calender = Calendar.getInstance();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		Long productId= CommonUtil.getProductId();
		String displayName=CommonUtil.getProductDisplayName(productId);
		String retVal = "_Backup_" + dateFormat.format(calender.getTime());
		
		retVal = displayName+retVal;
		
		return retVal;
	}
    
    
	/** 
	 * set the filed for objectType and assign a type
	 * above it gets the objectType field and iterate through it
	 * to get fields in that class
     * @param className
     * @param objectType
     * @param fieldType
     * @param backupParams
     */
    private static void setBackupField(String className,String objectType,String fieldType, Object backupParams)
    {

        try
        {
            // className must name an enum type. Otherwise getEnumConstants returns null, the loop
            // throws, and the exception is logged. Names are matched case-insensitively, and
            // getField only finds public fields.
            Enum[] typeConstants = (Enum[]) Class.forName(className).getEnumConstants();
            for (Enum obj : typeConstants)
            {
                if (obj.name().equalsIgnoreCase(objectType))
                {
                	backupParams.getClass().getField(fieldType).set(backupParams, obj);
                }
            }
        }
        catch (Exception e)
        {
        	logger.log(Level.INFO , " ", e);
             
        }
    }

	
	/** getCurrentVersion
	 * 
	 * @return JSON string - This includes version buildNo time
	 */
	@Override
	public String getCurrentVersion()
	{
		String versionProperties = null;
		try
		{
			JSONObject versionFileDetails = new JSONObject();
			Properties productDetails=CommonUtil.getProductDetails();
			// product.build_number must parse as a long. If it is missing or not a number, the
			// exception is logged and the method returns null.
			versionFileDetails.put("versionNo",Long.parseLong(productDetails.getProperty("product.build_number").toString()));
			versionFileDetails.put("backupTime",System.currentTimeMillis());
			versionFileDetails.put("productName",productDetails.getProperty("product.name"));
			versionProperties=versionFileDetails.toString();
		} 
		catch (Exception e)
		{
			logger.log(Level.INFO , " ", e);
		}
		 return versionProperties;
	}
	/**Return current version number
	 *  Returns 0 always because getCurrentVersion returns a JSON string
	 */
	@Override
	public long getCurrentBuildNumber()
	{
		// Always 0, whatever the product's build number.
		return 0;
		
	}
	/** isCompatible
	 * Checks compatible for both zip and product.conf
	 */
	@Override
	public boolean isCompatible(String buildNumberFromZip)
	{
		
		// If the parsing below throws, any value not yet replaced is compared as it stood, for
		// example the whole JSON text.
		String buildNumberConf = getCurrentVersion();
		try{
			JSONObject buildNoConfFile = new JSONObject(buildNumberConf);
			buildNumberConf=buildNoConfFile.getString("versionNo");
			JSONObject BuildNoFromZip = new JSONObject(buildNumberFromZip);
			buildNumberFromZip=BuildNoFromZip.getString("versionNo");
		}
		catch (Exception e)
		{
			logger.log(Level.INFO , " ", e);
		}

        // A null current build number skips the check, so the method returns true. Otherwise the
        // two build numbers must match, ignoring case.
        if (buildNumberConf != null && !buildNumberConf.equalsIgnoreCase(buildNumberFromZip))
        {
        	logger.log(Level.INFO , "BuildNumber in conf file "+buildNumberConf + " Build Number in version conf file "+buildNumberFromZip);
        	ConsoleOut.println("Versions from zip file  ::: "+ buildNumberFromZip);
        	ConsoleOut.println("Versions from product.conf file ::: "+buildNumberConf);
            return false;
        }

        return true;
	}
	
}
