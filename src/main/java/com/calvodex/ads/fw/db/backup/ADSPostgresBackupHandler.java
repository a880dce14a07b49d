/*
 * Postgres backup handler with two product rules. It removes the configured excluded tables from
 * the parent's table selection, and it installs the product's version handler before each backup.
 * Both overrides wrap failures, so callers see either an unchecked exception or a
 * BackupRestoreException.
 */
package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.postgres.PostgresBackupHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSPostgresBackupHandler extends PostgresBackupHandler {

    Logger logger = Logger.getLogger("ADSLogger");

    @Override
    protected List<String> getTableNamesForBackUp(){
        List<String> tableListWithExcludeTables = new ArrayList<String>();
        List<String> tableListWithoutExcludeTables = new ArrayList<String>();
        List<String> excludedTableList = BackupDBUtil.getExcludedTableList();
        logger.log(Level.INFO,"PostgresDBAdapter : getTableNamesForBackUp method");
        try {
           // The parent's list is filtered in order. A null exclusion list keeps every table, and
           // the null check on the parent list never skips a table.
           tableListWithExcludeTables = super.getTableNamesForBackUp();
           for(String tableName:tableListWithExcludeTables){
               if(excludedTableList == null || tableListWithExcludeTables == null || !excludedTableList.contains(tableName)){
                   tableListWithoutExcludeTables.add(tableName);
               }
           }  
        } catch (Exception ioe) {
            logger.log(Level.INFO," ", ioe);
            // Any failure from the parent is rethrown unchecked, so no backup starts with an
            // unfiltered list.
            throw new RuntimeException(ioe);
        } 
        logger.log(Level.INFO,"No of tables going to be backed up is : "+tableListWithoutExcludeTables.size());
        return tableListWithoutExcludeTables;
     }

    @Override
   public BackupResult doBackup(BackupDBParams backupdbparams) throws BackupRestoreException{
    	BackupResult backupResult = null;
    	try {
             String postgresBackUpRestoreVersionHandler = CommonUtil.getProductParamValue("VERSION_HANDLER_CLASS");
             // The handler class comes from the VERSION_HANDLER_CLASS product parameter and is
             // installed on every call, before super.doBackup.
             initVersionHandler(postgresBackUpRestoreVersionHandler);
             
            backupResult = super.doBackup(backupdbparams);
         
         } catch(BackupRestoreException bre) {
    		logger.log(Level.SEVERE," ", bre);
    		// BackupRestoreException passes through unchanged. Any other exception becomes one
    		// that keeps only the original message, not the cause.
    		throw bre;
         } catch(Exception ioe) {
    		logger.log(Level.INFO," ", ioe);
    		throw new BackupRestoreException("Backup failed : " + ioe.getMessage());
    	}
       return backupResult;
    }
}
