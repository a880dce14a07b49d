/*
 * Adjusts the Postgres adapter in three ways. Every version check passes. The bundled-server
 * answer also depends on the StartDBServer setting. Before the inherited server start runs, the
 * superuser password is copied from the DB params file into dbProps.
 */
package com.calvodex.o365.server.db.adapter;

import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.db.adapter.ADSPostgresDBAdapter;

import java.io.IOException;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class O365PostgresDBAdapter extends ADSPostgresDBAdapter {

    private static Logger logger = Logger.getLogger(O365PostgresDBAdapter.class.getName());

    /**
     * Accepts any server version without looking at the connection.
     */
    public boolean validateVersion(Connection con)
    {
        return true;
    }

    @Override
    public boolean isBundledDB()
    {
        isBundledDB=super.isBundledDB();
        if(isBundledDB) {
            String value = PersistenceInitializer.getConfigurationValue("StartDBServer");
            // The database counts as bundled only if the parent says so and StartDBServer parses
            // as true; a missing or other value gives false.
            isBundledDB = Boolean.parseBoolean(value);
        }
        return isBundledDB;
    }

    @Override
    protected void startAndCheckDBServer(String connectionURL,String userName, String password,int port) throws IOException 
	{
        try
        {
			// The superuser password is copied only when dbProps has no url entry.
			if(!this.dbProps.containsKey("url"))
			{
				Properties dbProps = PersistenceInitializer.getDBProps(PersistenceInitializer.getDBParamsFilePath());
				if(dbProps!=null && dbProps.containsKey("superuser_pass"))
				{
					this.dbProps.put("superuser_pass",dbProps.getProperty("superuser_pass"));
				}
			}
		}
        catch(Exception e)
		{
			logger.log(Level.INFO,"Exception while getting superuser password",e);
		}
		finally {
			// This runs in finally, so the server start is still attempted when reading the params
			// file failed.
			super.startAndCheckDBServer(connectionURL,userName,password,port);
		}
	}
}
