/*
 * Checks Oracle database credentials by opening a thin-driver JDBC connection over TCP and closing
 * it again. authenticate first flattens the caller's details into host with getHostInfo, then
 * calls openConnection and closeConnection in that order. A connect failure becomes an
 * OracleDBException whose message is a formatted error chosen from the exception. A close failure
 * is logged and recorded in status but not thrown.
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

public class OracleDBAuthentication implements AuthenticationInterface{
	private static Logger logger = Logger.getLogger(OracleDBAuthentication.class.getName());
	/**
	 * Replaced with a new object on each getHostInfo call.
	 */
	private JSONObject host = null;
	private JSONObject status = new JSONObject();	
	
	private OracleDataSource oracleDataSource;
	private OracleConnection oracleConnection;
	
	private void openConnection(JSONObject host) throws Exception
	{
		try 
		{		
			oracleDataSource = new OracleDataSource();
			oracleDataSource.setDriverType("thin");
			oracleDataSource.setNetworkProtocol("tcp");
			oracleDataSource.setDatabaseName((String)host.get("SCHEMA_NAME"));
			oracleDataSource.setServerName((String)host.get("HOST_NAME"));
			// PORT_NO must be a numeric string. A value such as "abc" throws
			// NumberFormatException, which is an IllegalArgumentException, so it also lands in the
			// 00017 branch below.
			oracleDataSource.setPortNumber(Integer.parseInt((String)host.get("PORT_NO")));
			oracleDataSource.setUser((String)host.get("USER_NAME"));
			oracleDataSource.setPassword((String)host.get("PASSWORD"));
			oracleConnection = (OracleConnection) oracleDataSource.getConnection();
			return;
		} 
		catch (IllegalArgumentException portOutOfRange) 
		{
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00017"));
		}
		catch(SQLException sqle)
		{
			// Chooses the error by the Oracle code found in the message text: ORA-01017 gives
			// 00002, ORA-12505 gives 00019, and any other SQLException gives 00018.
			if(sqle.getMessage().contains("ORA-01017"))
			{
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00002"));
			}
			else if(sqle.getMessage().contains("ORA-12505"))
			{
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00019"));
			}
			else
			{
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00018"));
			}
		}
		catch (Exception e) 
		{
			logger.log(Level.INFO, "Problem while connecting Oracle domain. ["	+ e.getMessage() + "]");
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
		}
		throw new OracleDBException((String) status.get("eSTATUS"));
	}
	
	private void closeConnection() throws Exception
	{
		try 
		{
			// The data source is closed before the connection; if the first close throws, the
			// connection close is skipped and only the log and status record it.
			oracleDataSource.close();
			oracleConnection.close();
			logger.log(Level.INFO, "Oracle connection closed.");
		} 
		catch (Exception e) {
			logger.log(Level.INFO, "Problem while closing Oracle domain. [" + e.getMessage() + "]");
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
		}
	}
	
	/**
	 * Always copies HOST_NAME, USER_NAME and PASSWORD. When PARAMS is present, SCHEMA_NAME and
	 * PORT_NO must come from it, because the top-level copies are then skipped. For example,
	 * PARAMS {"SCHEMA_NAME":"s","PORT_NO":"1521"} puts both keys into host.
	 */
	private JSONObject getHostInfo(JSONObject details) throws Exception {
		host = new JSONObject();
		host.put("HOST_NAME", (String)details.get("HOST_NAME"));
		host.put("USER_NAME", (String)details.get("USER_NAME"));
		host.put("PASSWORD", (String)details.get("PASSWORD"));
		if(details.has("PARAMS"))
		{
		JSONObject parameter=details.getJSONObject("PARAMS");
	         Iterator it=parameter.keys();
	         while(it.hasNext()){
	        	String pName=it.next().toString();
	        	// Every PARAMS value is cast to String, so a numeric JSON value throws here. A
	        	// PARAMS key with the same name as a copied top-level key overwrites it.
	        	host.put(pName, (String)parameter.get(pName));
	         }
		}
		else{
			host.put("SCHEMA_NAME", (String)details.get("SCHEMA_NAME"));
			host.put("PORT_NO", (String)details.get("PORT_NO"));
		}
		return host;
	}
	public boolean authenticate(JSONObject details) throws Exception{
		openConnection(getHostInfo(details));
		closeConnection();
		return true;
	}
}
