/*
 * Verifies PostgreSQL credentials by opening a JDBC connection and closing it again. authenticate
 * first normalises the details with getHostInfo, then openConnection builds a PGSimpleDataSource
 * and either returns the connection or throws PostgreSQLDBException. closeConnection then closes
 * the connection kept in the pgconnection field. Errors are gathered in the status object and the
 * errorState and errorMessage fields, which the exception turns into a message key.
 */
package com.calvodex.ads.fw.iamapps.onpremise.postgres;

import com.calvodex.ads.fw.iamapps.interfaces.AuthenticationInterface;
import com.calvodex.ads.fw.util.ADSErrorHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.postgresql.ds.PGSimpleDataSource;

public class PostgreSQLDBAuthentication implements AuthenticationInterface
{
	private static Logger logger = Logger.getLogger(PostgreSQLDBAuthentication.class.getName());
	private JSONObject host=null;
	private JSONObject status=null;
	private String errorState;
	private String errorMessage;
	private PGSimpleDataSource pgsimpledatasource;
	private Connection pgconnection=null;
	private int port;
	public PostgreSQLDBAuthentication() 
	{
		host=null;status=new JSONObject();
	}
	public Connection openConnection(JSONObject host) throws Exception
	{
		logger.log(Level.INFO, "Connecting PostgreSQL server Database...");
		try {
				pgsimpledatasource = new PGSimpleDataSource();
				// NumberFormatException is an IllegalArgumentException, so a PORT_NO such as 54x2
				// is caught by the first handler and reported as error 00017.
				pgsimpledatasource.setPortNumber(Integer.parseInt((String)host.get("PORT_NO")));
				pgsimpledatasource.setServerName((String)host.get("HOST_NAME"));				
				pgsimpledatasource.setDatabaseName((String)host.get("DATABASE_NAME"));
				pgsimpledatasource.setUser((String)host.get("USER_NAME"));
				pgsimpledatasource.setPassword((String)host.get("PASSWORD"));
				port=pgsimpledatasource.getPortNumber();
				pgconnection=pgsimpledatasource.getConnection();
				logger.log(Level.INFO, "Connection established successfully for PostgreSQL server Database...");
				return pgconnection;
			}
		catch(IllegalArgumentException portOutOfRange) {
			status.put("eSTATUS",ADSErrorHandler.getFormattedError("00017"));
		}
		catch (SQLException sqle) {		
			// No eSTATUS is set here, so PostgreSQLDBException picks the key from the SQLState;
			// for example, 28P01 gives adssp.nonad.pwdsync.invalid_credential.
			errorState=sqle.getSQLState();
			errorMessage=sqle.getMessage();
			logger.log(Level.INFO, "Exception occured while authenticating with PostgreSQL DB server:"+errorMessage);
		}
		catch (Exception e) {
			logger.log(Level.INFO, "Exception occured while authenticating with PostgreSQL DB server:"+e.getMessage());
			status.put("eSTATUS",ADSErrorHandler.getFormattedError("00009"));
		}
		// Reached from every catch; the method returns only on a successful connection.
		throw new PostgreSQLDBException(status,errorState,errorMessage);
	}
	private void closeConnection() throws Exception
	{
		try
		{
			pgconnection.close();
			logger.log(Level.INFO, "PostgreSQL connection closed.");
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception occured while authenticating with PostgreSQL DB server:"+e.getMessage());
			// A failure to close is recorded in status but not thrown, so authenticate still
			// returns true.
			status.put("eSTATUS",ADSErrorHandler.getFormattedError("00009"));
		}
	}
	private JSONObject getHostInfo(JSONObject details) throws Exception {
		host = new JSONObject();
			host.put("HOST_NAME", (String) details.get("HOST_NAME"));
			host.put("USER_NAME", (String) details.get("USER_NAME"));
			host.put("PASSWORD", (String) details.get("PASSWORD"));
			// With PARAMS every entry is copied, so DATABASE_NAME and PORT_NO must be inside it,
			// and each value must be a string or the cast fails.
			if (details.has("PARAMS")) {
				JSONObject parameter = details.getJSONObject("PARAMS");
				Iterator<String> it = parameter.keys();
				while(it.hasNext()) {
					String pName = it.next();
					host.put(pName, (String)parameter.get(pName));
				}
			}
			else {
				host.put("DATABASE_NAME", (String) details.get("DATABASE_NAME"));
				host.put("PORT_NO", (String) details.get("PORT_NO"));
			}
		return host;
	}
	@Override
	public boolean authenticate(JSONObject details) throws Exception {
		openConnection(getHostInfo(details));
		closeConnection();
		return true;
	}

}
