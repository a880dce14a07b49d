/*
 * Checks a user's credentials against an LDAP directory over JNDI by binding, looking up a name,
 * and closing the context again. authenticate first calls getHostInfo, which copies the request
 * details into the host field. openConnection then stores that object in host and calls
 * getConnection, which reads host to build the provider URL, bind settings and lookup name. For
 * LDAPS, a failed first attempt installs the server certificate into the trust store and retries
 * once. Each failure is turned into a message key under "eSTATUS" in status and rethrown as
 * Dir389Exception, so authenticate returns true only on success.
 */
package com.calvodex.ads.fw.iamapps.onpremise.dir389;

import com.calvodex.ads.fw.iamapps.interfaces.AuthenticationInterface;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.util.ADSErrorHandler;

import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.json.JSONObject;

public class Dir389Authentication implements AuthenticationInterface
{
	private static Logger logger = Logger.getLogger(Dir389Authentication.class.getName());

	/**
	 * Provider class name for the LDAP service provider shipped with the JDK.
	 */
	private final String iNITCTX = "com.sun.jndi.ldap.LdapCtxFactory";

    /**
     * getHostInfo sets this and openConnection overwrites it; getConnection reads it, so it must
     * be set before getConnection runs.
     */
    private JSONObject host;
    
    /**
     * Holds the last failure key under "eSTATUS"; each failure overwrites it and it is never
     * cleared.
     */
    private JSONObject status;
    
    private DirContext connection = null;
	
	public Dir389Authentication()
	{
		this.host = null;
		this.status = new JSONObject();
	}
	
	@Override
	public boolean authenticate(final JSONObject details) throws Exception
	{
		openConnection(getHostInfo(details));
		
		// Reached only when openConnection returned without throwing, so connection is non-null
		// here.
		this.connection.close();
		this.connection = null;
		
		logger.log(Level.INFO, "Dir389 connection closed.");
		return true;
	}
	
	private DirContext getConnection() throws Exception
	{
		final Hashtable env = new Hashtable();
	    InitialDirContext ctx = null;
	    env.put(Context.INITIAL_CONTEXT_FACTORY, iNITCTX);
	    env.put(Context.SECURITY_AUTHENTICATION, "simple"); 
	    final String systemname = (String)host.get("PORT_TYPE")+"://"+(String)host.get("HOST_NAME")+":"+(String)host.get("PORT_NO");
	    env.put(Context.PROVIDER_URL, systemname);
	    env.put(Context.SECURITY_PRINCIPAL, (String)host.get("USER_NAME"));
	    env.put(Context.SECURITY_CREDENTIALS, (String)host.get("PASSWORD"));
	    // Creating the LDAP context connects and performs the simple bind, so wrong credentials or
	    // an unreachable host fail here.
	    ctx = new InitialDirContext(env);
	    
	    final DirContext connection = (DirContext) ctx;
	    // The result is discarded; the lookup only proves the FQ_DOMAIN_NAME entry exists, and
	    // NameNotFoundException is mapped to error 00006 by openConnection.
	    ctx.lookup((String)host.get("FQ_DOMAIN_NAME"));
	    
	    logger.log(Level.INFO, "Dir389 connection established, URL:"+systemname);
	    return connection;
	    
	}
	
	public DirContext openConnection(final JSONObject host) throws Exception
	{
		try
		{	
			this.host = host;
            final String port_type = (String)host.get("PORT_TYPE");
            if(port_type.equalsIgnoreCase("LDAPS"))
			{
        		try
        		{
					this.connection = getConnection();
				}
				catch(final Exception e) 
				{
					// install the server certificate and retry once
    		        TrustStoreUtil.installCertificateToTrustStore(host.getString("HOST_NAME"), Integer.parseInt(host.getString("PORT_NO")));
    		        try
    		        {
    		            this.connection = getConnection();
    		        }
    		        catch(final Exception ex)
    		        {    	
    		        	// Any failure on the retry becomes 00011; the outer Dir389Exception catch
    		        	// records that message in status.
    		        	throw new Dir389Exception(ADSErrorHandler.getFormattedError("00011"));
					}
				}
        		
			}
			else
			{
				this.connection = getConnection();
			}
			
			return this.connection;
		}
		
		catch(final Dir389Exception e)
		{
			status.put("eSTATUS", e.getMessage());
		}
		catch(final UnknownHostException e)
		{
     		status.put("eSTATUS", ADSErrorHandler.getFormattedError("00012"));
		}
		catch(final NumberFormatException e)
		{
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00018"));
		}
		catch(final CommunicationException e)
		{
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00012"));
		}
		catch(final AuthenticationException e)
		{
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00013"));
			// Substring test on the provider message; LDAP result code 49 is invalidCredentials in
			// the LDAP standard.
			if(e.getMessage().contains("49"))
			{
				status.put("eSTATUS", "ads.nonad.pwdsync.dir389.user_password_invalid");
			}
		}
		catch(final NameNotFoundException e)
		{
			status.put("eSTATUS", ADSErrorHandler.getFormattedError("00006"));
		}
		catch(final Exception e)
		{
			final String message = e.getMessage();
			// Checks run in order, so the lockout and inactivation texts win over the bare code
			// checks. LDAP result codes 48 (inappropriateAuthentication) and 34 (invalidDNSyntax)
			// are matched as plain substrings of the message.
			if(message.contains("Exceed password retry limit"))
			{
				status.put("eSTATUS", "ads.nonad.pwdsync.dir389.user_account_locked");
			}
			else if(message.contains("Account inactivated"))
			{
				status.put("eSTATUS", "ads.nonad.pwdsync.dir389.user_account_inactivated");
			}
			else if(message.contains("48"))
			{
				status.put("eSTATUS", "ads.nonad.pwdsync.dir389.user_credential_invalid");
			}
			else if(message.contains("34"))
			{
				status.put("eSTATUS", "ads.nonad.pwdsync.dir389.user_dn_wrong");
			}
			else
			{
				status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
			}
			logger.log(Level.INFO,"Problem while connecting Dir389 system. ["+e.getMessage()+"]" );
		}
		// Reached only after a catch block ran, so the method either returns a live context or
		// throws with the recorded key.
		throw new Dir389Exception((String)status.get("eSTATUS"));
	}
	
	public JSONObject getHostInfo(final JSONObject details) throws Exception
    {
    	// With PARAMS present, every PARAMS entry is copied as a string and the top-level
    	// FQ_DOMAIN_NAME, PORT_NO and PORT_TYPE are not read, so PARAMS must supply them. A
    	// non-string value fails the cast.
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
				final String pName=(String)it.next().toString();
				host.put(pName,(String)parameter.get(pName));
			}
		}
		else
		{
			host.put("FQ_DOMAIN_NAME",(String) details.get("FQ_DOMAIN_NAME"));
			host.put("PORT_NO",(String) details.get("PORT_NO"));
			host.put("PORT_TYPE",(String) details.get("PORT_TYPE"));
		}
		
		return host;
    }
	
}
