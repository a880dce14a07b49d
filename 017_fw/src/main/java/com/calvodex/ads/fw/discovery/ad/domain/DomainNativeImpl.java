/*
 * Discovers a domain's details through the native layer, stores them, and turns its raw controller
 * names into prioritized records. getDetails optionally clears stored rows, refuses a domain
 * already flagged as existing, then runs getDomainDetails and hands the enriched Properties to the
 * supplied DB handler. getDomainDetails splits the user name, calls the native lookup, maps native
 * errors to a status message or an exception, and rewrites the controller list.
 */
package com.calvodex.ads.fw.discovery.ad.domain;

import com.calvodex.ads.fw.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryNativeInterface;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DomainNativeImpl implements ADDiscoveryNativeInterface
{
	private static Logger logger = Logger.getLogger("ADSLogger");

    public void getDetails(Properties domainDetails, ADDiscoveryDBInterface domainDB, boolean deleteAndUpdate) throws Exception
    {
    	// Deletion runs before the existence check, so stored rows are removed even when the call
    	// then throws for an existing domain.
    	if(deleteAndUpdate)
        {
        	domainDB.deleteDetails(domainDetails);
        }
    	// IS_DOMAIN_EXISTS must be present as a Boolean; a missing value fails on unboxing.
    	boolean domainExists = (Boolean)domainDetails.get("IS_DOMAIN_EXISTS");
    	if(!domainExists)
    	{
    		domainDetails = getDomainDetails(domainDetails);
    		domainDB.addDetails(domainDetails);
    	}
    	else
    	{
    		throw new Exception("Given Domain is already exists");
    	}
    }
    
    public Properties getDomainDetails(Properties domainDetails) throws Exception
    {
    	String userName = "";
    	String userDNName = (String)domainDetails.get("USER_DISTINGUISHED_NAME");
    	String userDomain = (String)domainDetails.get("DOMAIN_NAME");
        if(userDNName != null)
		{	
			if (userDNName.contains("@"))
			{
				int pos = userDNName.indexOf('@');
				userName = userDNName.substring(0, pos);
				userDomain = userDNName.substring(pos+1, userDNName.length());
				domainDetails.put("USER_NAME", userName);
			}
			else if (userDNName.contains("\\"))
			{
				int pos = userDNName.indexOf('\\');
				userDomain = userDNName.substring(0, pos);
				userName = userDNName.substring(pos+1, userDNName.length());
				userDNName = userDomain+"\\"+userName;
				domainDetails.put("USER_NAME", userName);
			}
			else
			{
				domainDetails.put("USER_NAME", userDNName);
			}
		}
        // When no user name is given the domain comes from DOMAIN_NAME; either way it must be
        // non-null, since Properties rejects null values.
        domainDetails.put("USER_DOMAIN_NAME", userDomain);
    	Properties details = ADSNativeHandler.getDomainDetails(domainDetails);
    	// Native results overwrite matching keys, so DOMAIN_NAME is read again afterwards.
    	domainDetails.putAll(details);
    	String domainName = (String)domainDetails.get("DOMAIN_NAME");
    	ArrayList dcs = new ArrayList();
    	ADSADErrorHandler nativeError = (ADSADErrorHandler)domainDetails.get("ERROR");
    	Hashtable domainError = nativeError.getError(domainName);
    	if (domainError != null)
    	{
    		logger.log(Level.INFO, "Error : "+domainError.get("ERROR_MESSAGE"));
    		domainDetails.put("STATUS_MESSAGE", domainError.get("ERROR_MESSAGE"));
    		// Only a SEVERE error aborts; lesser errors are kept as the status message and
    		// discovery continues.
    		if(nativeError.getSeverityLevel(domainDetails.get("DOMAIN_NAME")).equalsIgnoreCase("SEVERE"))
            {	
        		throw new Exception((String) domainError.get("ERROR_MESSAGE"));
        	}
    	}
    	else
    	{
    		domainDetails.put("STATUS_MESSAGE", "admp.domain_settings.common.statmsg.success");
    	}
    	ArrayList dcDetails = (ArrayList)domainDetails.remove("DOMAIN_CONTROLLER_LIST");
    	int priorityId = 1;
    	for(int i=0; i<dcDetails.size(); i++)
    	{
    		String domainControllerName = (String)dcDetails.get(i);
    		Properties p = new Properties();
    		p.put("DOMAIN_CONTROLLER_NAME", domainControllerName);
    		p.put("DOMAIN_NAME", domainName);
			Hashtable error = nativeError.getError(domainControllerName);
			if(error != null )
			{
				p.put("MESSAGE", (String) error.get("ERROR_MESSAGE"));
				// Controllers without errors take 1, 2, 3 in list order, while a failing one is
				// pushed back by its distance from the end. With three controllers where the
				// second fails: the first gets 1, the second 3-1+1 = 3, the third 2.
				p.put("PRIORITY_ID", new Long(dcDetails.size()-i+(priorityId-1)));
			}
			else
			{
				p.put("PRIORITY_ID", new Long(priorityId));
				priorityId++;
			}
    		dcs.add(p);
    	}
    	domainDetails.put("DOMAIN_CONTROLLER_LIST", dcs);
    	return domainDetails;
    }
}
