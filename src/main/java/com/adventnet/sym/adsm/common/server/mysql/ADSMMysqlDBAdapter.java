package com.adventnet.sym.adsm.common.server.mysql;

import com.adventnet.db.adapter.mysql.MysqlDBAdapter;
import com.adventnet.sym.adsm.common.server.util.CleanUpUtil;

import java.io.IOException;
import java.util.logging.Logger;

public class ADSMMysqlDBAdapter extends MysqlDBAdapter {
	private static boolean backupDBInProgress   = false;
	Logger logger                        = Logger.getLogger(ADSMMysqlDBAdapter.class.getName());
	
    /**
     * Sets up the DB and then cleans the table details.
     *
     * @param connectionURL Wrapped URL to use.
     * @param userName      User name of the DB.
     * @param password      Password of the DB.
     */
    @Override
    public void setUpDB(String connectionURL, String userName, String password) throws IOException{        
            // Failures in setup or cleanup are printed and then rethrown to the caller as an
            // IOException.
            try {
                super.setUpDB(connectionURL, userName, password);
                // Table details are cleaned only after the parent setup has returned normally.
                CleanUpUtil.cleanTableDetails();
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
            }
    }
}
