/*
 * Reads the domain's password and lockout policies from the native layer and adds the password
 * setting objects when the functional level allows them. It hands the result to the DB handler,
 * optionally clearing stored rows first.
 */
package com.calvodex.ads.fw.discovery.ad.domain;

import com.calvodex.ads.fw.common.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.common.discovery.ad.ADDiscoveryNativeInterface;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

public class PolicyNativeImpl implements ADDiscoveryNativeInterface {
    
    private static Logger logger = Logger.getLogger("ADSLogger");
    

    public void getDetails(Properties domainDetails, ADDiscoveryDBInterface domainDB, boolean deleteAndUpdate) throws Exception {
	if (deleteAndUpdate) {
	    domainDB.deleteDetails(domainDetails);
	}
	String domainName = domainDetails.getProperty("DOMAIN_NAME");
	Properties pswdPolicy = ADSNativeHandler.getPasswordPolicy(domainDetails);
	Properties accountPolicy = ADSNativeHandler.getAccountLockOutPolicy(domainDetails);
	// Only DOMAIN_NAME and the policy data go into this new Properties, so the DB handler sees no
	// other domain details.
	Properties p = new Properties();
	p.put("DOMAIN_NAME", domainName);
	p.put("PSWD_POLICY", pswdPolicy);
	p.put("ACCOUNT_POLICY", accountPolicy);
	String domainFuncLevel = domainDetails.getProperty("DOMAIN_FUNCTIONAL_LEVEL");
	// The comparison ignores case; for any other level, or none, PSO_LIST stays unset.
	if (domainFuncLevel != null && (domainFuncLevel.equalsIgnoreCase("Windows Server 2008") || domainFuncLevel.equalsIgnoreCase("Windows Server 2008 R2"))) {
	    ArrayList psoList = ADSNativeHandler.getPasswordSettingObjects(domainDetails);
	    p.put("PSO_LIST", psoList);
	}
	domainDB.addDetails(p);
    }
}
