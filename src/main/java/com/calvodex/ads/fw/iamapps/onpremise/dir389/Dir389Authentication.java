/*
 * Checks directory credentials by binding through the JDK LDAP provider: authenticate copies the
 * connection settings via getHostInfo, opens a connection, closes it and returns true.
 * openConnection binds with simple authentication, and for LDAPS retries once after installing the
 * server certificate into the trust store. Failures are mapped to message keys stored under
 * eSTATUS in status and rethrown as Dir389Exception, so bad credentials surface as an exception
 * rather than false. host, status and connection are instance fields, so calls on one instance
 * share them.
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
import javax.naming.NameNotFoundException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.json.JSONObject;

public class Dir389Authentication implements AuthenticationInterface
{

	 private static Logger logger = Logger.getLogger(Dir389Authentication.class.getName());
	 private final String INIT_CTX_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
	 private JSONObject host = null;
	 private JSONObject status = null;
	 private DirContext connection = null;

    public Dir389Authentication()
    {
        this.host = null;
        // status is created once and reused; each failure overwrites its eSTATUS.
        this.status = new JSONObject();
    }

    @Override
    public boolean authenticate(JSONObject details) throws Exception
    {
        // openConnection either returns a connection or throws, so true is returned only after a
        // successful bind.
        openConnection(getHostInfo(details));
    	connection.close();
    	connection = null;
    	logger.log(Level.INFO, "Dir389 connection closed.");
    	return true;
    }	
   
    private DirContext getConnection() throws Exception
    {
        Hashtable env = new Hashtable();
        InitialDirContext ctx = null;

        env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY, INIT_CTX_FACTORY);
        env.put(javax.naming.Context.SECURITY_AUTHENTICATION, "simple");

        String systemname = (String) this.host.get("PORT_TYPE") + "://" + (String) this.host.get("HOST_NAME") + ":" + (String) this.host.get("PORT_NO");

        env.put(javax.naming.Context.PROVIDER_URL, systemname);
        env.put(javax.naming.Context.SECURITY_PRINCIPAL, (String) this.host.get("USER_NAME"));
        env.put(javax.naming.Context.SECURITY_CREDENTIALS, (String) this.host.get("PASSWORD"));
        // Creating the InitialDirContext performs the bind with the principal and credentials set
        // above.
        ctx = new InitialDirContext(env);
        DirContext connection =  ctx;
        
        // Looking up FQ_DOMAIN_NAME also checks that the entry exists; a missing entry ends in the
        // NameNotFoundException handler.
        connection.lookup((String)this.host.get("FQ_DOMAIN_NAME"));
        logger.log(Level.INFO, "Dir389 connection established, URL:" + systemname);
        return connection;
    }

    public DirContext openConnection(JSONObject host) throws Exception
    {
        try
        {
            this.host = host;
            String port_type = (String)this.host.get("PORT_TYPE");
            if(port_type.equalsIgnoreCase("LDAPS")){
            	
            	 try{
                 	connection = getConnection();
                 } catch(Exception e)
                {
                	  // parseInt on PORT_NO can throw NumberFormatException, which the outer
                	  // handler maps to "00018".
                	  TrustStoreUtil.installCertificateToTrustStore(host.optString("HOST_NAME", null),Integer.parseInt(host.optString("PORT_NO", null)));
                	  try{
                		  connection = getConnection();
                	  }catch(Exception ex)
                	  {
                		  // A second failure is replaced by error "00011", and the underlying
                		  // cause is not kept.
                		  throw new Dir389Exception(ADSErrorHandler.getFormattedError("00011"));
                	  }
                }
            }else{
            	connection = getConnection();
            }
        	 return connection;
        	                   
        }
        catch (Dir389Exception e)
        {
        	this.status.put("eSTATUS", e.getMessage());
        } catch (UnknownHostException e)
        {
            this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00012"));
        } catch (NumberFormatException e)
        {
        	this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00018"));
        } catch (CommunicationException e)
        {
        	this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00012"));
        } catch (AuthenticationException e)
        {
        	this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00013"));
        	// A message containing "49" replaces the generic authentication error with the
        	// password-invalid key.
        	if (e.getMessage().contains("49"))
            {
        		this.status.put("eSTATUS", "ads.nonad.pwdsync.dir389.user_password_invalid");
            }
        } 
        catch (NameNotFoundException e)
		{
			this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00006"));
		}
        catch (Exception e)
        {
            // Text matches are tested before the "48" and "34" substring matches, so those digits
            // cannot mask a lock or inactivation message.
            String message = e.getMessage();
            if (message.contains("Exceed password retry limit"))
            {
            	this.status.put("eSTATUS", "ads.nonad.pwdsync.dir389.user_account_locked");
            }else if (message.contains("Account inactivated"))
            {
            	this.status.put("eSTATUS", "ads.nonad.pwdsync.dir389.user_account_inactivated");
            }
            else if (message.contains("48"))
            {
            	this.status.put("eSTATUS", "ads.nonad.pwdsync.dir389.user_credential_invalid");
            }
            else if (message.contains("34"))
            {
            	this.status.put("eSTATUS", "ads.nonad.pwdsync.dir389.user_dn_wrong");
            }
            else
            {
            	this.status.put("eSTATUS", ADSErrorHandler.getFormattedError("00009"));
            }
            logger.log(Level.INFO,"Problem while connecting Dir389 system. [" + message + "]");
        }
		// Reached after any handled failure, and rethrows whichever key was stored last.
		throw new Dir389Exception((String) this.status.get("eSTATUS"));
        
    }

    /**
     * With PARAMS present, FQ_DOMAIN_NAME, PORT_NO and PORT_TYPE must come from PARAMS, because
     * getConnection reads them from host, and PARAMS keys can overwrite HOST_NAME, USER_NAME or
     * PASSWORD.
     */
    public JSONObject getHostInfo(JSONObject details) throws Exception
    {
        this.host = new JSONObject();
        this.host.put("HOST_NAME", (String)details.get("HOST_NAME"));
        this.host.put("USER_NAME", (String)details.get("USER_NAME"));
        this.host.put("PASSWORD", (String)details.get("PASSWORD"));

        if (details.has("PARAMS"))
        {
            JSONObject parameter = details.getJSONObject("PARAMS");
            Iterator it = parameter.keys();

            while (it.hasNext())
            {
                String pName = it.next().toString();
                // Each parameter value is cast to String, so a non-string value such as a number
                // throws ClassCastException.
                this.host.put(pName, (String) parameter.get(pName));
            }
        }
        else
        {
        	this.host.put("FQ_DOMAIN_NAME", (String)details.get("FQ_DOMAIN_NAME"));
        	this.host.put("PORT_NO", (String) details.get("PORT_NO"));
        	this.host.put("PORT_TYPE", (String) details.get("PORT_TYPE"));
        }

        return this.host;
    }
}
