/*
 * Registers a new domain. getDetails optionally clears stored rows, refuses a domain flagged as
 * existing, and passes the result of getDomainDetails to the DB handler. getDomainDetails splits
 * the login into user and domain, merges what the native layer reports, and stops on a severe
 * domain error. It then turns the flat list of controller names into per-controller Properties
 * with a priority. The same Properties object is read, updated and returned throughout.
 */
package com.calvodex.ads.fw.discovery.ad.domain;

import com.calvodex.ads.fw.common.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.common.discovery.ad.ADDiscoveryNativeInterface;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DomainNativeImpl implements ADDiscoveryNativeInterface {
    
    private static Logger logger = Logger.getLogger("ADSLogger");

    public void getDetails(Properties domainDetails, ADDiscoveryDBInterface domainDB, boolean deleteAndUpdate) throws Exception {
	// Deletion runs before the existence check, so stored rows are already gone when the method
	// then throws for an existing domain.
	if(deleteAndUpdate && domainDB != null) {
	    domainDB.deleteDetails(domainDetails);
	}
	// IS_DOMAIN_EXISTS must be present as a Boolean; a missing key makes the unboxing throw
	// NullPointerException.
	boolean domainExists = (Boolean) domainDetails.get("IS_DOMAIN_EXISTS");
	if (!domainExists) {
	    domainDetails = getDomainDetails(domainDetails);
	    if (domainDB != null) {
		domainDB.addDetails(domainDetails);
	    }
	    return;
	} else {
	    throw new Exception("Given Domain is already exists");
	}
    }

    public Properties getDomainDetails(Properties domainDetails)
	    throws Exception {
	String userName = "";
	String userDNName = (String) domainDetails.get("USER_DISTINGUISHED_NAME");
	String userDomain = (String) domainDetails.get("DOMAIN_NAME");
	if (userDNName != null) {
	    if (userDNName.contains("@")) {
		int pos = userDNName.indexOf('@');
		userName = userDNName.substring(0, pos);
		userDomain = userDNName.substring(pos + 1, userDNName.length());
		domainDetails.put("USER_NAME", userName);
	    } else if (userDNName.contains("\\")) {
		int pos = userDNName.indexOf('\\');
		userDomain = userDNName.substring(0, pos);
		userName = userDNName.substring(pos + 1, userDNName.length());
		userDNName = userDomain + "\\" + userName;
		domainDetails.put("USER_NAME", userName);
	    } else {
		domainDetails.put("USER_NAME", userDNName);
	    }
	}
	domainDetails.put("USER_DOMAIN_NAME", userDomain);
	Properties details = ADSNativeHandler.getDomainDetails(domainDetails);
	// Native values overwrite same-named keys, so the DOMAIN_NAME read below is the native one
	// whenever the native result contains it.
	domainDetails.putAll(details);
	String domainName = (String) domainDetails.get("DOMAIN_NAME");
	ArrayList dcs = new ArrayList();
	ADSADErrorHandler nativeError = (ADSADErrorHandler) domainDetails.get("ERROR");
	Hashtable domainError = nativeError.getError(domainName);
	if (domainError != null) {
	    logger.log(Level.INFO, "Error : "+domainError.get("ERROR_MESSAGE"));
	    domainDetails.put("STATUS_MESSAGE", domainError.get("ERROR_MESSAGE"));
	    // A non-severe error keeps its message as STATUS_MESSAGE, and the controller list is still
	    // built.
	    if(nativeError.getSeverityLevel(domainDetails.get("DOMAIN_NAME")).equalsIgnoreCase("SEVERE")) {
		throw new Exception((String)domainError.get("ERROR_MESSAGE"));
	    }
	} else {
	    domainDetails.put("STATUS_MESSAGE","admp.domain_settings.common.statmsg.success");
	}
	ArrayList dcDetails = (ArrayList) domainDetails.remove("DOMAIN_CONTROLLER_LIST");
	int priorityId = 1;
	for (int i = 0; i < dcDetails.size(); i++) {
	    String domainControllerName = (String) dcDetails.get(i);
	    Properties p = new Properties();
	    p.put("DOMAIN_CONTROLLER_NAME", domainControllerName);
	    p.put("DOMAIN_NAME", domainName);
	    Hashtable error = nativeError.getError(domainControllerName);
	    if (error != null) {
		// controllers with errors are ranked after the reachable ones
		p.put("MESSAGE", (String)error.get("ERROR_MESSAGE"));
		// With four controllers A ok, B failing, C ok, D failing: A gets 1, B gets 4-1+1=4, C gets
		// 2, D gets 4-3+2=3.
		p.put("PRIORITY_ID", new Long(dcDetails.size()-i + (priorityId-1)));
	    } else {
		p.put("PRIORITY_ID", new Long(priorityId));
		priorityId++;
	    }
	    dcs.add(p);
	}
	domainDetails.put("DOMAIN_CONTROLLER_LIST", dcs);
	return domainDetails;

    }

}
