/*
 * Helpers for the database backup feature: they read the exclusion list and backup settings from
 * persistence, resolve and validate backup folders, and inspect backup archives on disk. Archive
 * inspection goes through the property file inside each archive, which is version.conf or an index
 * file. getProperties reads it, plainly or with a password from a configured provider, and
 * deleteOldBackup and getBackupFilesList use its version JSON to keep to this product's archives.
 * isDBSupported and isValidBackupLocation report failure through one static error key that callers
 * read afterwards with getErrorKey.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.ads.fw.db.util.DBUtil;
import java.sql.Connection;
import com.adventnet.ds.query.DataSet;
import com.adventnet.db.api.RelationalAPI;

public class BackupDBUtil {
		
	private static Logger                  logger = Logger.getLogger("ADSLogger");

	/** Key of the last failure of isDBSupported or isValidBackupLocation; shared by all callers. */
	private static String errorKey = null;
	
	/**
	 * Returns null, not an empty list, when ADSBDBExcludeTables is absent from the result or the
	 * read fails, so callers must check for null. The overload taking a RelationalAPI returns an
	 * empty list instead.
	 */
	public static ArrayList<String> getExcludedTableList() {
		ArrayList<String> excludedTables = null;
		try {
			DataObject obj = CommonUtil.getPersistence().get("ADSBDBExcludeTables", (Criteria) null);
			Iterator itr = obj.getRows("ADSBDBExcludeTables");
			if (obj.containsTable("ADSBDBExcludeTables")) {
				excludedTables = new ArrayList();
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					String tableName = (String) row.get("TABLE_NAME");
					excludedTables.add(tableName);
				}
			}
		} 
		catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		logger.log(Level.INFO, "In BackupDBUtil - Excluded tables are: " + excludedTables);
		return excludedTables;
	}
	
	/**
	 * Copies every non-null column of the first ADSBackupDB row into a JSON object keyed by column
	 * name. On any failure the object is returned as filled so far, possibly empty.
	 */
	public static JSONObject getBackupDetails() {
		JSONObject backupDetails = new JSONObject();
		try {
			DataObject obj = CommonUtil.getPersistence().get("ADSBackupDB", (Criteria) null);
			Row row = obj.getFirstRow("ADSBackupDB");
			List<String> columns = row.getColumns();
			for (String col : columns) {
				if (row.get(col) != null) {
					backupDetails.put(col, row.get(col));
				}
			}}
		catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		logger.log(Level.FINE, "In BackupDBUtil - BackupDetails : " + backupDetails);

		return backupDetails;
	}
	
	/**
	 * Falls back to the Backup folder under the canonical server.home path. A given folder is used
	 * only if isValidLocation accepts it, which may create it. Every occurrence of
	 * %installationDirectory% is replaced first, so with server.home C:\App,
	 * "%installationDirectory%\Bkp" becomes C:\App\Bkp.
	 */
	public static String getValidBackupLocation(String backupDir) {
		File BackupDir = new File(System.getProperty("server.home"));
		String AbsoluteBackupDir = null;
		try {
			String serverHomePath = BackupDir.getCanonicalPath();
			AbsoluteBackupDir = serverHomePath + File.separator +"Backup";
			if (backupDir != null) {
				if(backupDir.contains("%installationDirectory%")) {
					backupDir = backupDir.replace("%installationDirectory%", serverHomePath);
				}
				boolean isValidLocation = isValidLocation(backupDir);						logger.log(Level.INFO,"In DBBackupManager class - Backup Location: "+backupDir+" isValidLocation: "+isValidLocation);
				if (isValidLocation) {
					AbsoluteBackupDir = backupDir;
				}
			}
		}
		catch (Exception e) {
			logger.log(Level.INFO, " ", e);
		}
		return AbsoluteBackupDir;
	}
	
	/**
	 * True for an existing directory; otherwise it tries to create the directory with all missing
	 * parents, so the check has that side effect. An existing regular file at the path gives
	 * false.
	 */
	public static boolean isValidLocation(String dir) {
		File f = new File(dir);
		boolean location = f.isDirectory() || f.mkdirs();
		return location;
	}
	/**
	 * Builds the name from the current date as weekday, month, day and four-digit year in the
	 * default locale, so every backup taken on the same day gets the same name.
	 */
	public static String getBackupName() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd yyyy");
		String backupFile = new String((dateFormat.format(new Date())));
		return backupFile;
	}
    
    /**
     * Removes leftovers of unfinished backups: each non-archive subfolder that holds a file named
     * version*.conf has its direct files deleted, then the folder itself. Archives, plain files
     * and folders without such a file are kept. Deletion is not recursive, so a folder that still
     * has subfolders stays. Errors are logged, not thrown.
     */
    public static void deleteFailedBackupFile(String backupDir) throws Exception{
    	
    	try {
    		Boolean deleteFile = false;
    		File directory = new File(backupDir);
    		if(directory.exists()) {
    			File[] listFiles = directory.listFiles();
    			for(File listFile : listFiles) {
    				// Reset for each entry so a marker found in one folder does not cause the next
    				// entry to be deleted.
    				deleteFile = false;
    				String filePath = listFile.getCanonicalPath();
    				if(!filePath.endsWith(BackUpRestoreHandler.archiveExtension)) {
    					File backupFolder = new File(filePath);
	    				if(backupFolder.isDirectory()) {
	    					File[] backupFiles = backupFolder.listFiles();
	    					for(File backupFile : backupFiles) {
	    						if(backupFile.getName().startsWith("version") && backupFile.getName().endsWith(".conf")) {
	    							deleteFile = true;
	    						}
	    					}
	    					if(deleteFile) {
		    					for(File backupFile : backupFiles) {
		    						backupFile.delete();
		    					}
	    					}
	    				}
    				}
    				if(deleteFile) {
    					listFile.delete();
    				}
    			}
    		}
    	} catch (Exception e) {
    		logger.log(Level.INFO, " ", e);
    	}	
    }
    
    /**
     * Deletes archives in backupDir whose last-modified time is more than oldDays days before now;
     * with oldDays 7 the cutoff is the current time minus seven days. An archive counts as this
     * product's when its version JSON names the current product. When no properties can be read,
     * it counts as this product's if its file name contains the product tag name. A failure on one
     * file is logged and the loop goes on.
     */
    public static void deleteOldBackup(String backupDir, int oldDays) {
    	Calendar cal = Calendar.getInstance();
  		cal.add(Calendar.DATE, -1 * oldDays);
  		     
        long purgeTime = cal.getTimeInMillis();   		
        logger.log(Level.INFO, "In deleteOldBackup method purgeTime : "+purgeTime+"Date : "+cal.getTime());
        File directory = new File(backupDir);
        if(directory.exists()) {
            File[] listFiles = directory.listFiles(); 
            
            for(File listFile : listFiles) {
                 try {
                	 String filePath = listFile.getCanonicalPath();
                	 if(filePath.endsWith(BackUpRestoreHandler.archiveExtension)) {
                		 Properties props = getProperties(filePath);
                		 // Empty properties mean the archive's property file could not be read, so
                		 // the file-name check in the else branch is used instead.
                		 if(props != null && !props.isEmpty()){
                			 String version = props.getProperty("version"); 
                			 JSONObject productDetails = new JSONObject(version);
                			 if(productDetails.getString("productName").equals(CommonUtil.getProductName())) {
                				 if(listFile.lastModified() < purgeTime){
                					 String dateAsText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(listFile.lastModified()));                        
                					 logger.log(Level.FINE, "files name is : "+ listFile + " modified on : "+dateAsText+" purgeTime "+purgeTime);
                					 if(!listFile.delete()){
                						 logger.log(Level.FINE, "Sorry! Unable to delete file: " + listFile);
                					 }
                				 }
                			 }
                		 }
                		 else{
                			 if(listFile.getName().contains(CommonUtil.getProductTagName())) {
                				 if(listFile.lastModified() < purgeTime){
                					 String dateAsText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(listFile.lastModified()));                        
                					 logger.log(Level.FINE, "files name is : "+ listFile + " modified on : "+dateAsText+" purgeTime "+purgeTime);
                					 if(!listFile.delete()){
                						 logger.log(Level.FINE, "Sorry! Unable to delete file: " + listFile);
                					 }
                				 }
                			 }
                		 }
                	 }                	 
                 }
                 catch(Exception e)
                 {
                 	logger.log(Level.INFO, " ", e);
                 }
            }
        }
    }
    
    /**
     * Returns this product's newest one or two archives, newest first, each as {ZipFileName,
     * backupTime}. Archives with unreadable properties or another product name are skipped. With
     * no matching archive, getJSONObject(0) throws and the catch returns an empty array.
     */
    public static JSONArray getBackupFilesList(String backupDir) {
    	File directory = new File(backupDir);
    	JSONArray recentFile = new JSONArray();
    	JSONArray backupDetailsArray = new JSONArray();
    	try {
    		if(directory.exists()) {
    			File[] listFiles = directory.listFiles();
    			for(File listFile : listFiles) {
    				JSONObject backupDetails = new JSONObject();
    				String filePath = listFile.getCanonicalPath();
    				backupDetails.put("ZipFileName", filePath);
    				if(filePath.endsWith(BackUpRestoreHandler.archiveExtension)) {
    					try {
    						Properties props = getProperties(filePath);
    						if(props != null && !props.isEmpty()){
    							String version = props.getProperty("version");
    							JSONObject productDetails = new JSONObject(version);
    							if(productDetails.getString("productName").equals(CommonUtil.getProductName())) {
    								backupDetails.put("backupTime", productDetails.getLong("backupTime"));  
    								backupDetailsArray.put(backupDetails);
    							}
    						}
    					}
    					catch(Exception e)
    					{
    						logger.log(Level.INFO, " ", e);
    					}
    				}					
    			}
    			// doSort puts the largest backupTime first, so index 0 is the most recent backup.
    			backupDetailsArray=doSort(backupDetailsArray);
    			recentFile.put(backupDetailsArray.getJSONObject(0));
    			if(backupDetailsArray.length()>1) {
    				recentFile.put(backupDetailsArray.getJSONObject(1));
    			}
    		}
    	} catch (Exception e) {
    		logger.log(Level.INFO, " ", e);
    	}
    	return recentFile;
    }
    
    /**
     * Sorts in place by insertion sort, descending by backupTime. For times [1, 3, 2], i=1 swaps
     * to [3, 1, 2] and i=2 swaps to [3, 2, 1]. The inner loop does not stop early, so all earlier
     * pairs are rechecked. An entry without backupTime throws, and the array is returned as far as
     * it was sorted.
     */
    public static JSONArray doSort(JSONArray backupDetailsArray){
    	try  {
    		for (int i = 1; i < backupDetailsArray.length(); i++) {
    			for (int j = i; j > 0; j--) {
    				JSONObject backupDetails=backupDetailsArray.getJSONObject(j);
    				JSONObject previousBackupDetails=backupDetailsArray.getJSONObject(j-1);
    				if (backupDetails.getLong("backupTime") > previousBackupDetails.getLong("backupTime")) {
    					backupDetailsArray.put(j,previousBackupDetails);
    					backupDetailsArray.put(j-1,backupDetails);
    				}
    			}
    		}
    	}catch (Exception e) {
    		logger.log(Level.INFO, " ", e);
    	}
    	return backupDetailsArray;
    }
    
    /**
     * True only when at least two archives exist and the newest is smaller than the one before it.
     * Sizes are compared in whole kilobytes, so sizes of 2047 and 1500 bytes both give 1 and count
     * as equal.
     */
    public static boolean compareSize(String backupDir) {
    	boolean status = false;
    	try {
    		JSONArray backupFilesList = getBackupFilesList(backupDir);
    		if(backupFilesList.length() > 1) {
        		JSONObject backupDetails = backupFilesList.getJSONObject(0);
        		String ZipFileName = backupDetails.getString("ZipFileName");
        		File zipFile = new File(ZipFileName);
        		long backupFileSize = zipFile.length()/1024;
        		backupDetails = backupFilesList.getJSONObject(1);
        		String BackupFile = backupDetails.getString("ZipFileName");
        		File PreviousBackup = new File(BackupFile);
        		long previousFileSize = PreviousBackup.length()/1024; 
        		if(backupFileSize < previousFileSize) {
        			status = true;
        		}	
    		}
    	} catch (Exception e) {
    		logger.log(Level.INFO, " ", e);
    	}
    	return status;
    }
    
    /**
     * Reads the archive's property file through SevenZipUtils.readProperty, called by reflection
     * with the caller's password. Unlike the one-argument form, it throws on failure.
     */
    public static Properties getProperties(String backupZipFile, String archivePassword) throws Exception {
        String targetFileName = getPropertyFileName(backupZipFile);
        Class aClass = Class.forName("com.zoho.framework.utils.archive.SevenZipUtils");
        Object obj = aClass.newInstance();
        Method method = aClass.getMethod("readProperty", String.class, String.class, String.class);
        return (Properties) method.invoke(obj, backupZipFile, targetFileName, archivePassword);
      }
    
    /**
     * When backups are password protected, the password comes from the class named by
     * BackUpRestoreHandler.getPasswordProvider, whose getPassword is called with
     * BackUpRestoreHandler.params. Otherwise the entry is read with java.util.zip. Any failure is
     * logged and an empty Properties is returned, which callers treat as an unreadable archive.
     */
    public static Properties getProperties(String backupZipFile){
        Properties props = new Properties();
        try {
            if(BackUpRestoreHandler.isPasswordProtected()) {
                String targetFileName = getPropertyFileName(backupZipFile);
               Class aClass = Class.forName("com.zoho.framework.utils.archive.SevenZipUtils");
                Object obj = aClass.newInstance();
                Method method = aClass.getMethod("readProperty", String.class, String.class, String.class);
                Class passwordProvider = Class.forName(BackUpRestoreHandler.getPasswordProvider());
                Object passwordProviderObj = passwordProvider.newInstance();
                Method passwordProviderMethod = passwordProvider.getMethod("getPassword", Object.class);
                props = (Properties) method.invoke(obj, backupZipFile, targetFileName, (String) passwordProviderMethod.invoke(passwordProviderObj, BackUpRestoreHandler.params));
            }
            else {
                // If no known property file exists, the name is null, the ZipEntry constructor
                // throws, and the result is empty.
                String targetFileName = getPropertyFileName(backupZipFile);
                try (ZipFile zipFile = new ZipFile(backupZipFile)) {
                ZipEntry entry = new ZipEntry(targetFileName);
                props.load(zipFile.getInputStream(entry));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
        return props;
    }
    
    /**
     * Returns the first of these names found in the archive, in this order, so version.conf wins
     * over any index file. Returns null when none is present.
     */
    private static String getPropertyFileName(String backupZipFile) throws Exception {
	      String[] propFileNames = {"version.conf", "index.props", "full_index.props", "incremental_index.props"};
	      for (String name : propFileNames) {
	        if (SevenZipUtils.isFileExistsInZip(backupZipFile, name)) {
	          return name;
	        }
	      }
	      return null;
	    }
   
  
 

    /**
     * Compares dotted numeric versions part by part as integers, so "1.2.10" is greater than
     * "1.2.9". When the shared parts are equal, the longer version is greater: "1.2" against
     * "1.2.0" gives a negative value. A non-numeric part throws NumberFormatException.
     */
    public static int compareVersion(String version1, String version2) {
        String[] a = version1.split("\\.");
        String[] b = version2.split("\\.");
        int minLen = a.length <= b.length ? a.length : b.length;
        for (int i = 0; i < minLen; i++) {
            int retVal = Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i]));
            if (retVal != 0) {
                return retVal;
            }
        }
        return Integer.compare(a.length, b.length);
    }

    /**
     * Compares only the parts before the first dot: "12.3" against "9.8" compares 12 with 9 and is
     * positive.
     */
    public static int compareMajorVersion(String version1, String version2) {
        String a = version1.split("\\.")[0];
        String b = version2.split("\\.")[0];
        return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
    }

    /**
     * A backup is full when the archive holds postgresql.conf or full_index.props. An archive that
     * cannot be read counts as not full.
     */
    public static boolean isFullBackup(String backupZipFile) {
        boolean isFull = false;
        String[] propFileNames = // NO I18N
                {"postgresql.conf", "full_index.props"};
        try {
            for (String propFile : propFileNames) {
                if (SevenZipUtils.isFileExistsInZip(backupZipFile, propFile)) {  //If any of these files exists, then it is a full backup
                    isFull = true;
                    break;
                }
            }
        } catch (Exception ex) {
            isFull = false;
            logger.log(Level.INFO, "", ex);
        }
        return isFull;
    }

    /**
     * Same test on an archive that needs the given password, read through BackupZipUtil.
     */
    public static boolean isFullBackup(String backupZipFile, String password) {
        String[] propFileNames = {"postgresql.conf", "full_index.props"};
        boolean isFull = false;
        try {
            for (String propFile : propFileNames) {
                if (BackupZipUtil.isFileExistsInZip(backupZipFile, propFile, password)) {
                    isFull = true;
                    break;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
        return isFull;
    }

    /** As isValidDBBackupFile(backupFileName, password), for an archive without a password. */
    public static boolean isValidDBBackupFile(String backupFileName) {
        try {
            if (DBUtil.isMSSQL() && !SevenZipUtils.isFileExistsInZip(backupFileName, "full_index.props") && !SevenZipUtils.isFileExistsInZip(backupFileName, "incremental_index.props")) {
                return false;
            } else if (!DBUtil.isMSSQL() && !SevenZipUtils.isFileExistsInZip(backupFileName, "index.props") && !SevenZipUtils.isFileExistsInZip(backupFileName, "backuprestore.conf")) {
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
            return false;
        }
        return true;
    }

    /**
     * On MSSQL a valid archive holds full_index.props or incremental_index.props; on other
     * databases it holds index.props or backuprestore.conf. Read errors count as invalid.
     */
    public static boolean isValidDBBackupFile(String backupFileName, String password) {
        try {
            if (DBUtil.isMSSQL() && !BackupZipUtil.isFileExistsInZip(backupFileName, "full_index.props", password) && !BackupZipUtil.isFileExistsInZip(backupFileName, "incremental_index.props", password)) {
                return false;
            } else if (!DBUtil.isMSSQL() && !BackupZipUtil.isFileExistsInZip(backupFileName, "index.props", password) && !BackupZipUtil.isFileExistsInZip(backupFileName, "backuprestore.conf", password)) {
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
            return false;
        }
        return true;
    }

    /** Expands %installationDirectory% at the start of LOCATION to the server.home directory. */
    public static JSONObject replaceBackupLocationRegex(JSONObject schedulerSettings) throws Exception {
        // LOCATION must be present: with the null default, a missing key makes isEmpty throw.
        // Canonicalizing after the replacement resolves parts such as .. in the expanded path.
        String backupLocation = schedulerSettings.optString("LOCATION", null);
        if (!backupLocation.isEmpty() && backupLocation.startsWith("%installationDirectory%")) {
            String serverHomePath = new File(System.getProperty("server.home")).getCanonicalPath();
            backupLocation = backupLocation.replace("%installationDirectory%", serverHomePath);
            backupLocation = new File(backupLocation).getCanonicalPath();
            schedulerSettings.put("LOCATION", backupLocation);
        }
        return schedulerSettings;
    }

    /** Whether the path is a UNC share path such as \\server\share\folder. */
    public static boolean isValidUNCPath(String path) {
        // Matches two leading backslashes and a server name without slashes, wildcards, quotes,
        // angle brackets, pipes or whitespace. Then come one or more backslash-separated segments
        // and an optional trailing backslash. Pattern.matches requires the whole string to match.
        final String uncPathRegex = "\\\\\\\\([^\\\\/*?\"<>|\\s]+)(\\\\[^\\\\/:*?\"<>|]+)+\\\\?";
        return java.util.regex.Pattern.matches(uncPathRegex, path);
    }

    /** Whether the product supports backup and restore on the database in use; sets the error key when not. */
    public static boolean isDBSupported() {
        boolean status = false;
        try {
            // A failed lookup leaves status false, and a missing DB_SUPPORTED key also reads as
            // false. The error key is set only when ERROR_KEY is present; otherwise the key from
            // an earlier call remains.
            com.calvodex.ads.fw.util.ProductDataProvider productData = com.calvodex.ads.fw.util.ADSObjectBuilder.getInstance().getProductDataProviderImpl();
            JSONObject dbData = productData.isDBSupported();
            if (dbData.has("ERROR_KEY")) {
                setErrorKey(dbData.optString("ERROR_KEY", null));
            }
            status = dbData.optBoolean("DB_SUPPORTED");
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return status;
    }

    /**
     * Whether LOCATION can take backups: at most 160 characters; a share path only on Windows and
     * reachable with the given credentials; a local folder that exists (or is created unless
     * checkDirectoryExists is set) and is writable. On failure the error key is set.
     */
    public static boolean isValidBackupLocation(JSONObject configuration) throws Exception {
        // LOCATION must be present, since a missing key gives null and length throws. The
        // 160-character limit is checked before any file system access.
        String backupDir = configuration.optString("LOCATION", null);
        if (backupDir.length() > 160) {
            setErrorKey("ads.admin.autobackup.cannot_exceed_max_path");
            return false;
        }
        if (isValidUNCPath(backupDir)) {
            if (!CommonUtil.isWindows()) {
                logger.log(Level.INFO, "Linux doesn't support shared path : {0}", backupDir);
                setErrorKey("ads.admin.autobackup.savesettings.invalidbackuplocation");
                return false;
            }
            // An empty result means success; any other result becomes the error key.
            String error = AutoBackupHandler.checkPermissionAndAuthenticate(configuration);
            if (!error.isEmpty()) {
                // For a scheduled task whose share server is unavailable, the configured backup
                // processor is loaded by name and told of the remote failure before false is
                // returned.
                if (configuration.has("SCHEDULE_TASK") && configuration.getBoolean("SCHEDULE_TASK") && error.contains("serverunavailable")) {
                    String backupProcessorClass = AutoBackupHandler.getBackupProcessorClass(new JSONObject());
                    BackupProcessor backupProcessorImpl = (BackupProcessor) new com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler().forName(backupProcessorClass, DefaultBackupProcessorImpl.class.getName()).newInstance();
                    backupProcessorImpl.backupRemoteLocationFail();
                }
                setErrorKey(error);
                return false;
            }
        } else if (!new File(backupDir).isDirectory()) {
            // With checkDirectoryExists set, a missing folder fails at once; otherwise mkdirs must
            // succeed. A folder created here skips the write-permission check of the next branch.
            if (configuration.optBoolean("checkDirectoryExists") || !(new File(backupDir).mkdirs())) {
                logger.log(Level.INFO, "Invalid backup location : {0}", backupDir);
                setErrorKey("ads.admin.autobackup.savesettings.invalidbackuplocation");
                return false;
            }
        } else if (!com.calvodex.ads.fw.common.util.FileUtil.isFolderWritePermitted(backupDir)) {
            logger.log(Level.WARNING, "No write access in backup location : {0}", backupDir);
            setErrorKey("ads.admin.autobackup.savesettings.nowriteaccessbackuplocation");
            return false;
        }
        return true;
    }

    /** Read it right after the failing call: concurrent validations overwrite each other's key. */
    public static String getErrorKey() {
        return errorKey;
    }

    private static void setErrorKey(String code) {
        errorKey = code;
    }

    /**
     * Reads the exclusion list over the given connection with plain SQL instead of the persistence
     * layer. Returns an empty list, never null, when the query fails or has no rows. Only the
     * DataSet is closed here, not the connection.
     */
    static ArrayList<String> getExcludedTableList(RelationalAPI relationalAPI, Connection conn) {
        ArrayList<String> excludedTables = new ArrayList<>();
        String query = "SELECT table_name FROM ADSBDBExcludeTables";
        try (DataSet ds = relationalAPI.executeQuery(query, conn)) {
            while (ds.next()) {
                excludedTables.add(ds.getAsString(1));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "In BackupDBUtil - Excluded tables are: " + excludedTables);
        return excludedTables;
    }
}
