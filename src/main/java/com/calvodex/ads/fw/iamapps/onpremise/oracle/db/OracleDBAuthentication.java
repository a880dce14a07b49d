/*
 * Checks Oracle database credentials by building a thin-driver TCP data source from the caller's
 * details, opening a connection and closing it again. authenticate normalizes the details through
 * getHostInfo, then calls openConnection and closeConnection, so true means a connection was
 * obtained. A failed connect throws OracleDBException carrying the formatted error recorded under
 * eSTATUS.
 */
package com.calvodex.ads.fw.iamapps.onpremise.oracle.db;

import com.calvodex.ads.fw.iamapps.interfaces.AuthenticationInterface;
import com.calvodex.ads.fw.util.ADSErrorHandler;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleDataSource;

import org.json.JSONObject;

public class OracleDBAuthentication implements AuthenticationInterface
{
	private static Logger logger = Logger.getLogger(
			OracleDBAuthentication.class.getName());
	
	private JSONObject host = null;

	private JSONObject status = new JSONObject();

	private OracleDataSource oracleDataSource;

	private OracleConnection oracleConnection;

	private void openConnection(JSONObject host) throws Exception
	{
		try
		{
			this.oracleDataSource = new OracleDataSource();
			this.oracleDataSource.setDriverType("thin");
			this.oracleDataSource.setNetworkProtocol("tcp");
			this.oracleDataSource.setDatabaseName((String)host.get("SCHEMA_NAME"));
			this.oracleDataSource.setServerName((String)host.get("HOST_NAME"));
			// NumberFormatException is a subclass of IllegalArgumentException, so a non-numeric
			// PORT_NO such as "15a1" lands in the first catch below.
			this.oracleDataSource.setPortNumber(
					Integer.parseInt((String)host.get("PORT_NO")));
			this.oracleDataSource.setUser((String)host.get("USER_NAME"));
			this.oracleDataSource.setPassword((String)host.get("PASSWORD"));
			this.oracleConnection = (OracleConnection)this.oracleDataSource
					.getConnection();
			return;
		}
		catch(IllegalArgumentException portOutOfRange)
		{
			this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00017"));
		}
		catch (SQLException sqle)
		{
			// The message is searched for two specific Oracle error codes, each mapped to its own
			// formatted error; any other SQL failure gets a general one.
			if (sqle.getMessage().contains("ORA-01017"))
				this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
			else if (sqle.getMessage().contains("ORA-12505"))
				this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00019"));
			else
				this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00018"));
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Problem while connecting Oracle domain. ["
					+ e.getMessage() + "]");
			this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
		}
		throw new OracleDBException((String)this.status.get("eSTATUS"));
	}

	private void closeConnection() throws Exception
	{
		try
		{
			// If closing the data source throws, the connection close is skipped; failures are
			// logged and stored but not rethrown, so authenticate still returns true.
			this.oracleDataSource.close();
			this.oracleConnection.close();
			logger.log(Level.INFO, "Oracle connection closed.");
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Problem while closing Oracle domain. ["
					+ e.getMessage() + "]");
			this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
		}
	}
	
	private JSONObject getHostInfo(JSONObject details) throws Exception
	{
		this.host = new JSONObject();
		this.host.put("HOST_NAME", (String)details.get("HOST_NAME"));
		this.host.put("USER_NAME", (String)details.get("USER_NAME"));
		this.host.put("PASSWORD", (String)details.get("PASSWORD"));
		// With PARAMS present, every entry is copied and can overwrite the three fields above, and
		// SCHEMA_NAME and PORT_NO then have to come from PARAMS; for example PARAMS {SCHEMA_NAME:
		// ORCL, PORT_NO: 1521} yields a five-key host.
		if (details.has("PARAMS"))
		{
			JSONObject parameter = details.getJSONObject("PARAMS");
			Iterator<String> it = parameter.keys();
			while (it.hasNext())
			{
				String pName = it.next().toString();
				// Each value is cast to String, so an unquoted number such as 1521 throws
				// ClassCastException straight out of authenticate.
				this.host.put(pName, (String)parameter.get(pName));
			}
		}
		else
		{
			this.host.put("SCHEMA_NAME", (String)details.get("SCHEMA_NAME"));
			this.host.put("PORT_NO", (String)details.get("PORT_NO"));
		}
		return this.host;
	}

	@Override
	public boolean authenticate(JSONObject details) throws Exception
	{
		openConnection(getHostInfo(details));
		closeConnection();
		return true;
	}

}
