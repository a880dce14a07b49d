package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.RestoreResult;
import com.adventnet.db.adapter.postgres.PostgresRestoreHandler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.PersistenceInitializer;

import java.io.File;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSPostgresRestoreHandler extends PostgresRestoreHandler {

	Logger logger = Logger.getLogger("ADSLogger");
    
	@Override
	public RestoreResult restoreBackup(String backupZipFileName) throws BackupRestoreException{
		RestoreResult restoreResult = null;
		Connection conn = null;
		try {
			String confFileDir = System.getProperty("server.home") + File.separator + "conf" + File.separator;
			PersistenceInitializer.initializeDB(confFileDir);
    		RelationalAPI relAPI = RelationalAPI.getInstance();
    		conn = relAPI.getConnection();
    		relAPI.getDBAdapter();
    		if(RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(conn,null,"SeqGenState")){
    			PersistenceInitializer.stopDB();
    			restoreResult = super.restoreBackup(backupZipFileName);
    		} else{
    			PersistenceInitializer.stopDB(); 
    			logger.log(Level.SEVERE, "RestoreDB is not allowed if the product has not been started at-least once");
    			ConsoleOut.println("RestoreDB is not allowed if the product has not been started at-least once");
    		}    
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	try {
        	if(conn != null){
    			conn.close();
    		}
        	} catch (Exception exp) {
        		exp.printStackTrace();
        	}
        }
		
		return restoreResult;
	}
}
