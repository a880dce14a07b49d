/*
 * Postgres restore handler that allows a restore only into a database the product has already
 * started at least once. It also offers a helper that works out which password opens an encrypted
 * backup archive. restoreBackup starts the database for the check, stops it, and only then
 * delegates; when refused, it returns null instead of throwing.
 */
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
			// For example, a server.home of /opt/app gives /opt/app/conf/ on Unix; initializeDB
			// starts the database from that folder.
			String confFileDir = System.getProperty("server.home") + File.separator + "conf" + File.separator;
			PersistenceInitializer.initializeDB(confFileDir);
    		RelationalAPI relAPI = RelationalAPI.getInstance();
    		conn = relAPI.getConnection();
    		relAPI.getDBAdapter();
    		if(RelationalAPI.getInstance().getDBAdapter().isTablePresentInDB(conn,null,"SeqGenState")){
    			PersistenceInitializer.stopDB();
    			restoreResult = super.restoreBackup(backupZipFileName);
    		} else{
    			// On refusal the database is stopped and null is returned without an exception, so
    			// callers must check for a null result.
    			PersistenceInitializer.stopDB(); 
    			logger.log(Level.SEVERE, "RestoreDB is not allowed if the product has not been started at-least once");
    			ConsoleOut.println("RestoreDB is not allowed if the product has not been started at-least once");
    		}    
        } catch (BackupRestoreException e) {
        	e.printStackTrace();
        	throw e;
        } catch (Exception e) {
        	e.printStackTrace();
        	// Other exceptions are wrapped with their cause kept. A BackupRestoreException from
        	// the parent is rethrown as it is.
        	throw new BackupRestoreException(e.getMessage(), e);
        } finally {
        	try {
        	// A failure while closing is only printed, so it cannot replace the result or the
        	// exception from the try block.
        	if(conn != null){
    			conn.close();
    		}
        	} catch (Exception exp) {
        		exp.printStackTrace();
        	}
        }
		
		return restoreResult;
	}

	/**
	 * Returns the password to open the backup archive with: the given one, or for an encrypted
	 * archive given without one, the provider's default password or else the current backup
	 * password, whichever opens the archive. If neither does, the given password is returned.
	 */
	public static String checkPassword(String backupZipName, String password) throws Exception {
		// A non-empty password, or any password for an archive that is not encrypted, is returned
		// as given without trying to open the archive.
		if ((password != null && !password.isEmpty()) || !com.zoho.framework.utils.archive.SevenZipUtils.isZipFileEncrypted(backupZipName)) {
			return password;
		}
		java.util.List<String> candidates = new java.util.ArrayList<String>();
		// The provider class is named by BackUpRestoreHandler and needs a no-argument constructor.
		// A missing getDefaultPassword is only logged, and the next candidate is still tried.
		Class providerClass = Class.forName(BackUpRestoreHandler.getPasswordProvider());
		try {
			candidates.add((String) providerClass.getMethod("getDefaultPassword").invoke(providerClass.newInstance()));
		} catch (NoSuchMethodException ex) {
			Logger.getLogger("ADSLogger").info("No Such Method :" + ex.getMessage());
		}
		// The second candidate is the product's backup password for the archive's bare file name,
		// asked for with the "RESTORE" purpose.
		candidates.add(com.calvodex.ads.fw.util.ADSObjectBuilder.getInstance().getProductDataProviderImpl().getDBBackupPassword(new File(backupZipName).getName(), "RESTORE"));
		for (String candidate : candidates) {
			if (candidate == null) {
				continue;
			}
			try {
				// Reading the archive's properties serves as a trial open: success returns this
				// candidate, failure logs it and moves on. Null candidates are skipped.
				BackupDBUtil.getProperties(backupZipName, candidate);
				return candidate;
			} catch (Exception ex) {
				Logger.getLogger("ADSLogger").log(Level.INFO, "Backup archive not opened with this password", ex);
			}
		}
		// When no candidate opens the archive, the given null or empty password comes back
		// unchanged.
		return password;
	}
}
