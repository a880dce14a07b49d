/*
 * Static helpers for database backups that work on persistence tables and on the backup folder.
 * They read the excluded-table list and the stored backup settings, resolve and create the backup
 * directory, and remove leftover backup folders and expired zips. They also rank zip backups by
 * the backupTime in their version.conf. Only zips whose version.conf productName equals the
 * running product are purged, listed or compared. getBackupFilesList feeds doSort, and compareSize
 * uses the two newest entries it returns.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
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

public class BackupDBUtil {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Returns null when the query throws or the table is absent from the result; otherwise it
     * returns a list that can be empty.
     */
    public static ArrayList<String> getExcludedTableList() {
        ArrayList<String> excludedTables = null;
        try {
            DataObject obj = CommonUtil.getPersistence().get("ADSBDBExcludeTables", (Criteria)null);
            Iterator itr = obj.getRows("ADSBDBExcludeTables");
            if (obj.containsTable("ADSBDBExcludeTables")) {
                excludedTables = new ArrayList<String>();
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String tableName = (String) row.get("TABLE_NAME");
                    excludedTables.add(tableName);
                }
            }
        } catch (Exception e) {
            BackupDBUtil.logger.log(Level.INFO, " ", e);
        }
        BackupDBUtil.logger.log(Level.INFO,"In BackupDBUtil - Excluded tables are: "+excludedTables);
        return excludedTables;
    }

    /**
     * Copies only the non-null columns of the first ADSBackupDB row; if an exception is thrown,
     * the object keeps whatever was copied before it, possibly nothing.
     */
    public static JSONObject getBackupDetails() {
        JSONObject backupDetails = new JSONObject();
        try {
            DataObject obj = CommonUtil.getPersistence().get("ADSBackupDB",(Criteria) null);
            Row row = obj.getFirstRow("ADSBackupDB");
            List<String> columns = row.getColumns();
            for (String col : columns) {
                if (row.get(col) != null) {
                	backupDetails.put(col, row.get(col));
                }
            }
        } catch (Exception e) {
            BackupDBUtil.logger.log(Level.INFO, " ", e);
        }
        BackupDBUtil.logger.log(Level.FINE,"In BackupDBUtil - BackupDetails : "+backupDetails);
        return backupDetails;
    }

    /**
     * Falls back to "<canonical server.home>/Backup". A configured path has
     * "%installationDirectory%" replaced by the server home, for example
     * "%installationDirectory%/Backups" becomes "<home>/Backups". It is used only if it exists or
     * can be created. If getCanonicalPath throws, null is returned.
     */
    public static String getValidBackupLocation(String backupDir){
        // server.home must be set: new File(null) throws NullPointerException here, outside the
        // try.
        File BackupDir = new File(System.getProperty("server.home"));
        String AbsoluteBackupDir = null;
        try{
            String serverHomePath = BackupDir.getCanonicalPath();
            AbsoluteBackupDir = serverHomePath + File.separator + "Backup";
            if(backupDir != null){
                if (backupDir.contains("%installationDirectory%")) {
                     backupDir = backupDir.replace("%installationDirectory%", serverHomePath);
                }
                boolean isValidLocation = isValidLocation(backupDir);
                logger.log(Level.INFO,"In DBBackupManager class - Backup Location: "+backupDir+" isValidLocation: "+isValidLocation);
                if(isValidLocation){
                    AbsoluteBackupDir = backupDir;
                }
            }
        }catch (Exception e) {
        	 BackupDBUtil.logger.log(Level.INFO, " ", e);
        }
        
        return AbsoluteBackupDir;
    }
    
    /**
     * Creates any missing directories as a side effect; returns false when the path is a regular
     * file or mkdirs fails.
     */
    public static boolean isValidLocation(String dir){
        File f = new File(dir);
        boolean location = f.isDirectory() || f.mkdirs();
        return location;
    }
    
    /**
     * Formats today in the default locale as weekday, month abbreviation, day and year, each
     * separated by a space.
     */
    public static String getBackupName(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd yyyy");
        String backupFile = new String(dateFormat.format(new Date()));
        return backupFile;
	}
    
    /**
     * Treats each non-zip subfolder that holds a file whose name starts with "version" and ends
     * with ".conf" as a leftover backup: it deletes that folder's files, then the folder. Zips,
     * plain files and folders without such a marker stay. Errors are logged, not thrown.
     */
    public static void deleteFailedBackupFile(String backupDir) throws Exception {
        try {
            Boolean deleteFile = false;
            File directory = new File(backupDir);
            if (directory.exists()) {
                File[] listFiles = directory.listFiles();
                for (File listFile : listFiles) {
                    // Reset for each entry so a marker found in one folder doesn't cause the next
                    // entry to be deleted.
                    deleteFile = false;
                    String filePath = listFile.getCanonicalPath();
                    if (!filePath.endsWith(".zip")) {
                        File backupFolder = new File(filePath);
                        if (backupFolder.isDirectory()) {
                            File[] backupFiles = backupFolder.listFiles();
                            for (File backupFile : backupFiles) {
                                if (backupFile.getName().startsWith("version") && backupFile.getName().endsWith(".conf")) {
                                    deleteFile = true;
                                }
                            }
                            if(deleteFile){
                                for (File backupFile : backupFiles) {
                                    backupFile.delete();
                                }
                            }
                        }
                    }
                    if(deleteFile){
                        listFile.delete();
                    }
                }
            }
        } catch (Exception e) {
        	BackupDBUtil.logger.log(Level.INFO, " ", e);
        }
    }

    /**
     * Cutoff is now minus oldDays days; with oldDays 7, a matching zip last modified 8 days ago is
     * deleted and one modified 6 days ago stays. A failure on one file is logged and the loop goes
     * on.
     */
    public static void deleteOldBackup(String backupDir,int oldDays){
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1 * oldDays);
        long purgeTime = cal.getTimeInMillis();
        BackupDBUtil.logger.log(Level.INFO,"In deleteOldBackup method purgeTime : "+purgeTime+"Date : "+cal.getTime());
        File directory = new File(backupDir);
        if (directory.exists()) {
            File[] listFiles = directory.listFiles();
            for (File listFile : listFiles) {
                try{
                    String filePath = listFile.getCanonicalPath();
                    if (filePath.endsWith(".zip")) {
                        ZipFile zipFile = new ZipFile(filePath);
                        ZipEntry entry = zipFile.getEntry("version.conf");
                        if (entry != null) {
                            Properties props = new Properties();
                            props.load(zipFile.getInputStream(entry));
                            String version = (String) props.getProperty("version");
                            JSONObject productDetails = new JSONObject(version);
                            if (productDetails.getString("productName").equals(CommonUtil.getProductName())) {
                                // Closed before deleting, because an open zip can block deletion
                                // on Windows; the second close below has no effect on an already
                                // closed ZipFile.
                                zipFile.close();
                                if (listFile.lastModified() < purgeTime){
                                    String dateAsText = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(listFile.lastModified()));
                                    BackupDBUtil.logger.log(Level.FINE,"files name is : "+listFile+" modified on : "+dateAsText+" purgeTime "+purgeTime);
                                    if (!listFile.delete()) {
                                        BackupDBUtil.logger.log(Level.FINE,"Sorry! Unable to delete file: " + listFile);
                                    }
                                }
                            }
                            zipFile.close();
                        }
                    }
                }catch (Exception e) {
                	BackupDBUtil.logger.log(Level.INFO, " ", e);
                }
            }
        }
    }

    /**
     * Returns at most two entries, newest first, each with ZipFileName and backupTime. A missing
     * directory gives an empty array. When no zip matches, getJSONObject(0) throws, the exception
     * is logged and the array is still empty.
     */
    public static JSONArray getBackupFilesList(String backupDir){
        File directory = new File(backupDir);
        JSONArray recentFile = new JSONArray();
        JSONArray backupDetailsArray = new JSONArray();
        try {
            if (directory.exists()) {
                File[] listFiles = directory.listFiles();
                for (File listFile : listFiles) {
                    // Built for every entry, but added to the result only for a zip whose product
                    // name matches.
                    JSONObject backupDetails = new JSONObject();
                    String filePath = listFile.getCanonicalPath();
                    backupDetails.put("ZipFileName", filePath);
                    if (filePath.endsWith(".zip")) {
                        try {
                            ZipFile zipFile = new ZipFile(filePath);
                            ZipEntry entry = zipFile.getEntry("version.conf");
                            if (entry != null) {
                                Properties props = new Properties();
                                props.load(zipFile.getInputStream(entry));
                                String version = (String) props.getProperty("version");
                                JSONObject productDetails = new JSONObject(version);
                                if (productDetails.getString("productName").equals(CommonUtil.getProductName())) {
                                    backupDetails.put("backupTime", productDetails.getString("backupTime"));
                                    backupDetailsArray.put(backupDetails);
                                }
                            }
                            zipFile.close();
                        } catch (Exception e) {
                        	BackupDBUtil.logger.log(Level.INFO, " ", e);
                        }
                        
                    }
                }
                backupDetailsArray = doSort(backupDetailsArray);
                recentFile.put(backupDetailsArray.getJSONObject(0));
                if(backupDetailsArray.length() > 1){
                    recentFile.put(backupDetailsArray.getJSONObject(1));    
                }
            }
        } catch (Exception e) {
        	BackupDBUtil.logger.log(Level.INFO, " ", e);
        }
        return recentFile;
    }
    
    /**
     * Swap sort, in place, by backupTime descending. Example [5,9,7]: i=1 swaps to [9,5,7]; i=2
     * swaps 7 past 5 to [9,7,5], and 7 is not moved past 9. An exception returns the array as far
     * as it was sorted.
     */
    public static JSONArray doSort(JSONArray backupDetailsArray){
        try{
            for (int i = 1; i < backupDetailsArray.length(); i++) {
                for (int j = i; j > 0; j--) {
                    JSONObject backupDetails = backupDetailsArray.getJSONObject(j);
                    JSONObject previousBackupDetails = backupDetailsArray.getJSONObject( j- 1);
                    if (backupDetails.getLong("backupTime") > previousBackupDetails.getLong("backupTime")){
                        backupDetailsArray.put( j, previousBackupDetails);
                        backupDetailsArray.put( j - 1, backupDetails);
                    }
                }
            }
        }catch (Exception e) {
        	  BackupDBUtil.logger.log(Level.INFO, " ", e);
        }
        return backupDetailsArray;
    }

    /**
     * True only when the newest backup is strictly smaller, in whole KB, than the one before it.
     * Integer division makes 2047 and 1024 bytes both 1 KB, so that pair gives false. Fewer than
     * two backups also gives false.
     */
    public static boolean compareSize(String backupDir){
        boolean status = false;
        try {
            JSONArray backupFilesList = getBackupFilesList(backupDir);
            if (backupFilesList.length() > 1) {
                JSONObject backupDetails = backupFilesList.getJSONObject(0);
                String ZipFileName = backupDetails.getString("ZipFileName");
                File zipFile = new File(ZipFileName);
                long backupFileSize = zipFile.length()/1024;
                backupDetails = backupFilesList.getJSONObject(1);
                String BackupFile = backupDetails.getString("ZipFileName");
                File PreviousBackup = new File(BackupFile);
                long previousFileSize = PreviousBackup.length()/1024;
                if (backupFileSize < previousFileSize) {
                    status = true;
                }
            }
        } catch (Exception e) {
        	BackupDBUtil.logger.log(Level.INFO, " ", e);
        }
        return status;
    }
}
