package com.calvodex.ads.fw.db.backup;

import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.RestoreDBParams;
import com.adventnet.db.adapter.postgres.PostgresRestoreHandler;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is to restore the db for postgres database. It adds a check before the restore.
 *
 */
public class ADSPostgresRestoreHandler extends PostgresRestoreHandler
{
	Logger logger = Logger.getLogger("ADSLogger");

    /** Runs the default pre-restore step and stops the restore if the product has never been started.
     *
     * @param backupZipName String backupZipName
     * @return return RestoreDBParams object
     * @throws BackupRestoreException for any exception while doing preRestoreDB process
     */
    @Override
    protected RestoreDBParams preRestoreDB(String backupZipName) throws BackupRestoreException
    {
        RestoreDBParams rdbp = null;
        Connection conn =  null;
        try
        {
            rdbp = super.preRestoreDB(backupZipName);
            
            RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            // The absence of the SeqGenState table is taken to mean the product has never been
            // started, so the restore is refused.
            if (!RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(conn, null, "SeqGenState"))
            {
            	// The database is stopped before the refusal is thrown.
            	PersistenceInitializer.stopDB();
            	logger.log(Level.SEVERE, "RestoreDB is not allowed if the product has not been started at-least once");
            	ConsoleOut.println("RestoreDB is not allowed if the product has not been started at-least once");
            	throw new BackupRestoreException("RestoreDB is not allowed if the product has not been started at-least once");
            }
            if(conn != null)
            {
            	conn.close();
            }
            
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        	// Every failure, including the refusal above, is rethrown as a BackupRestoreException
        	// that carries only the original message.
        	throw new BackupRestoreException(e.getMessage());
        }
        finally
        {
        	// Closing again here covers the paths that throw before the earlier close.
        	try
    		{
        		if (conn != null)
        		{
    				conn.close();
    			}
    		}
        	catch (Exception exp)
    		{
        		exp.printStackTrace();
    		}
        }
        
    	return rdbp;
    }
}
