/*
 * Postgres adapter with product rules for backup, setup and restore. The backup table list comes
 * from table metadata, minus a configured exclusion list, plus the instances of template tables.
 * backupDB installs the product's version handler by reflection on an ancestor class, delegates,
 * and logs a message per status code. restoreDB starts the database only to check that the product
 * has run before, then stops it and delegates; otherwise it refuses. setUpDB delegates and
 * rethrows setup failures as a fresh IOException.
 */
package com.calvodex.ads.fw.db.adapter;

import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.db.persistence.metadata.util.TemplateMetaHandler;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSPostgresDBAdapter extends PostgresDBAdapter {

    Logger logger = Logger.getLogger("ADSLogger");
    
    /**
     * Non-template tables are kept unless excluded. Each template table contributes its backup
     * instances instead, each added once. The exclusion list is not applied to those instances.
     */
    protected List<String> getTableNamesForBackUp(){
    List<String> tableList = new ArrayList<String>();
    List<String> excludedTableList = BackupDBUtil.getExcludedTableList();
    logger.log(Level.INFO,"PostgresDBAdapter : getTableNamesForBackUp method");
    try {
        for(Object tdObj : MetaDataUtil.getTableDefinitions()){
            TableDefinition tDef = (TableDefinition)tdObj;
            if(!tDef.isTemplate()){                
                String tableName = tDef.getTableName();
                // tableList is created above and never reassigned, so it is never null here. The
                // test comes down to: keep the table unless the exclusion list exists and contains
                // it.
                if(excludedTableList == null || tableList == null || !excludedTableList.contains(tableName)){
                	tableList.add(tDef.getTableName());
                }
            } else {
                TemplateMetaHandler templateHandler = MetaDataUtil.getTemplateHandler();
                List<String> templateInstances = templateHandler.getTemplateInstancesForBackUp(tDef.getTableName());
                if(templateInstances != null){
                    for(int k=0;k<templateInstances.size();k++){
                        if(!tableList.contains(templateInstances.get(k))){
                            tableList.add(templateInstances.get(k));
                        }
                    }
                }
            }
        }
    } catch (MetaDataException e) {                
        logger.log(Level.INFO," ", e);
        // A metadata read failure aborts with an unchecked exception instead of returning a
        // partial list.
        throw new IllegalStateException("Unable to read table definitions for backup", e);
    }
    logger.log(Level.INFO,"No of tables going to be backed up is : "+tableList.size());
       return tableList;
    }
    
    @Override
    public void setUpDB(String connectionURL, String userName, String password) throws IOException {
        String dbHome = System.getProperty("db.home",System.getProperty("server.home")+File.separator+"pgsql");
        String pgctlPath = dbHome+File.separator+"bin"+File.separator+"pg_ctl.exe";
        try {
            super.setUpDB(connectionURL,userName,password);
        } catch (IOException ex) {
            logger.log(Level.INFO," ", ex);
            logger.log(Level.INFO,"Some Problem occurred in setting up the DB");
            // The new IOException carries only the message; the original stack trace survives only
            // in the log.
            throw new IOException(ex.getMessage());
        }
    }
    
    @Override
    public int backupDB(String backupDir, String backupFile) throws Exception {
        int backupStatus=-1;
        // A null file name is replaced by one generated by BackupDBUtil.
        backupFile = (backupFile == null) ? BackupDBUtil.getBackupName() : backupFile;
        try {
        	String versionHandlerClass=CommonUtil.getProductParamValue("VERSION_HANDLER_CLASS");
			// Two getSuperclass steps reach the grandparent of this class. getDeclaredMethod
			// searches only that class, so initVersionHandler must be declared there. It installs
			// the handler named by VERSION_HANDLER_CLASS before the parent backup runs.
			Class myClass=Class.forName("com.calvodex.ads.fw.db.adapter.ADSPostgresDBAdapter").getSuperclass().getSuperclass();          
            Method method = myClass.getDeclaredMethod("initVersionHandler",String.class);
            method.invoke(this, versionHandlerClass);
            backupStatus= super.backupDB(backupDir,backupFile);
            // Per the messages below: 1 means backed up, 2 means the last backup was under a
            // minute ago, 3 means a backup is already running. Any other value, including the
            // initial -1, is reported as a failure.
            if (backupStatus==1) {
            logger.log(Level.INFO, "backupStatus : " + backupStatus + " Database successfully backed up at "+backupDir);
			} else if(backupStatus==2) {
			logger.log(Level.INFO, "backupStatus : " + backupStatus + " Please try again after few minutes. Because You need at least one minute interval between next backup.");
			} else if(backupStatus==3) {
			logger.log(Level.INFO, "backupStatus : " + backupStatus + " A DB backup is in progress already.");
			} else {
			logger.log(Level.INFO, "backupStatus : " + backupStatus + " Please contact AD360 Support Team support@helpdesk.example.");
			}
		} catch(Exception ex) {
			// Exceptions, including reflection failures, are logged and swallowed, so the caller
			// sees -1 instead of an exception.
			logger.log(Level.INFO, " ", ex);
		}
        return backupStatus;
    }
    
    @Override
    public int restoreDB(String zipFile) throws Exception {
        int restoreStatus=-1;
    	Connection conn = null;
    	try {
    		String confFileDir = System.getProperty("server.home") + "/conf/";
    		// The database is started here only to check for SeqGenState, which is taken as proof
    		// the product has run at least once.
    		PersistenceInitializer.initializeDB(confFileDir);
    		RelationalAPI relAPI = RelationalAPI.getInstance();
    		conn = relAPI.getConnection();
    		relAPI.getDBAdapter();
    		if(RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(conn,null,"SeqGenState")){
    			// The database is stopped on both branches, and before super.restoreDB runs.
    			PersistenceInitializer.stopDB();
    			restoreStatus= super.restoreDB(zipFile);
    		} else{
    			PersistenceInitializer.stopDB(); 
    			logger.log(Level.SEVERE, "RestoreDB is not allowed if the product has not been started at-least once");
    			ConsoleOut.println("RestoreDB is not allowed if the product has not been started at-least once");
    		}    
    	} catch (Exception e) {
    		// Failures are printed and swallowed, and -1 is returned. Only an exception from
    		// closing the connection below can leave this method.
    		e.printStackTrace();
    	} finally {
    		if(conn != null){
    			conn.close();
    		}
    	}
        return restoreStatus;
    }

}
