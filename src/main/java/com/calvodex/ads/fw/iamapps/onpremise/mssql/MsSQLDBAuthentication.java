/*
 * Checks SQL Server credentials by opening and immediately closing a jTDS connection. authenticate
 * runs getHostInfo, openConnection and closeConnection in that order. openConnection configures
 * the data source from host: SSL when PROTOCOL is "SSL", and NTLMv2 with DOMAINNAME when
 * AUTHEN_TYPE is "WIN". A connection failure saves the SQL error code and throws MsSQLDBException,
 * which maps that code to a message key unless status already holds one.
 */
package com.calvodex.ads.fw.iamapps.onpremise.mssql;

import com.calvodex.ads.fw.iamapps.interfaces.AuthenticationInterface;
import com.calvodex.ads.fw.util.ADSErrorHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sourceforge.jtds.jdbcx.JtdsDataSource;

import org.json.JSONObject;

public class MsSQLDBAuthentication implements AuthenticationInterface
{
	
	private static Logger logger = Logger.getLogger(MsSQLDBAuthentication.class.getName());
	
	private JSONObject host;
	
	private JSONObject status;
	
	private String errorState;
	
	private String errorMessage;
	
	/**
	 * Stays -1 unless a SQLException occurred, so other failures reach MsSQLDBException with -1
	 * and map to internal_error.
	 */
	private int errorCode = -1;
	
	private JtdsDataSource mssqldatasource;
	
	private Connection mssqlserverconnection = null;
	

	public MsSQLDBAuthentication()
	{
		this.host = null;
		this.status = new JSONObject();
	}
	
	public Connection openConnection(final JSONObject host) throws Exception
	{
		logger.log(Level.INFO, "Connecting MSSQL server Database...");
		try
		{
			mssqldatasource = new JtdsDataSource();
	        mssqldatasource.setPortNumber(Integer.parseInt((String)host.get("PORT_NO")));
	        mssqldatasource.setServerName((String)host.get("HOST_NAME"));
	        mssqldatasource.setUser((String)host.get("USER_NAME"));
	        mssqldatasource.setPassword((String)host.get("PASSWORD"));
	        
	        // optString yields an empty string for a missing key, so an absent PROTOCOL or
	        // AUTHEN_TYPE just leaves the plain settings in place.
	        final String protocol = host.optString("PROTOCOL");
            if (protocol.equalsIgnoreCase("SSL")) {
                // jTDS "authenticate" mode requires SSL and validates the server certificate, so
                // an untrusted certificate shows up as the PKIX error matched below.
                mssqldatasource.setSsl("authenticate");
            }
	        
	        final String authType = host.optString("AUTHEN_TYPE");
            if (authType.equalsIgnoreCase("WIN")) {
                mssqldatasource.setUseNTLMV2(true);
                mssqldatasource.setDomain((String)host.get("DOMAINNAME"));
            }
	        
            mssqlserverconnection = mssqldatasource.getConnection();
	        logger.log(Level.INFO, "Connection established successfully for MSSQL server database.");
			return mssqlserverconnection;
		}
		catch(final SQLException sqle)
		{
			this.errorState = sqle.getSQLState();
			this.errorCode = sqle.getErrorCode();
			this.errorMessage = sqle.getMessage();
            // Presetting eSTATUS here makes MsSQLDBException keep this key instead of mapping the
            // numeric error code.
            if (this.errorMessage.contains("sun.security.validator.ValidatorException: PKIX path building failed: sun.security.provider.certpath.SunCertPathBuilderException:"))
            {
            	this.status.put("eSTATUS", "adssp.nonad.pwdsync.mssql.not_trussted_ca");
            }
            logger.log(Level.INFO, "Exception occured while connecting to MsSQL Server - Detailed Message : " + this.errorMessage);
		}
		catch(final Exception e)
		{
			logger.log(Level.INFO,"Problem while connecting sqlserver domain. ["+e.getMessage()+"]" );
		}
		// Reached only after a catch, so openConnection either returns a connection or throws.
		throw new MsSQLDBException(this.status, this.errorCode);
	}
	
	/**
	 * A close failure is logged and recorded in status but not rethrown, so authenticate still
	 * returns true.
	 */
	private void closeConnection() throws Exception
	{
		try 
		{
			mssqlserverconnection.close();
			logger.log(Level.INFO, "SQLServer connection closed.");
		} 
		catch (final Exception e) 
		{
			logger.log(Level.INFO,"Problem while closing SQLServer domain. ["+e.getMessage()+"]" );
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
		}
	
	}
	/**
	 * Unlike the LDAP variant, only PORT_NO is copied when PARAMS is absent; PROTOCOL, AUTHEN_TYPE
	 * and DOMAINNAME arrive only through PARAMS.
	 */
	private JSONObject getHostInfo(final JSONObject details) throws Exception
	{
		host =  new JSONObject();
		
		host.put("HOST_NAME",(String) details.get("HOST_NAME"));
		
	    host.put("USER_NAME",(String) details.get("USER_NAME"));
		
		host.put("PASSWORD",(String) details.get("PASSWORD"));

   		if(details.has("PARAMS"))
		{
			final JSONObject parameter=details.getJSONObject("PARAMS");
			
			final Iterator it=parameter.keys();
			
		 	while(it.hasNext())
			{
				final String pName=it.next().toString();
				host.put(pName,(String)parameter.get(pName));
			}
			
   		}
   		else
   		{
   			host.put("PORT_NO",(String) details.get("PORT_NO"));
   		}

		return host;
	}
	
	@Override
	public boolean authenticate(JSONObject details) throws Exception 
	{
		// getHostInfo sets the host field and also returns the same object.
		openConnection(getHostInfo(details));
		closeConnection();
		return true;
	}

}
