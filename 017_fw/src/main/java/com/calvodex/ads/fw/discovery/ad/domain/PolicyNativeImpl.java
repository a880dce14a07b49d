/*
 * Reads a domain's password and lockout policies, and for some functional levels its password
 * settings objects, through the native layer and passes them to the DB handler in one new
 * Properties whose keys match what PolicyDBHandler.addDetails reads.
 */
package com.calvodex.ads.fw.discovery.ad.domain;

import com.calvodex.ads.fw.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryNativeInterface;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

public class PolicyNativeImpl implements ADDiscoveryNativeInterface
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	public void getDetails(Properties domainDetails, ADDiscoveryDBInterface domainDB, boolean deleteAndUpdate) throws Exception
    {
    	if(deleteAndUpdate)
        {
        	domainDB.deleteDetails(domainDetails);
        }
        String domainName = domainDetails.getProperty("DOMAIN_NAME");
    	Properties p1 = ADSNativeHandler.getPasswordPolicy(domainDetails);
    	Properties p2 = ADSNativeHandler.getAccountLockOutPolicy(domainDetails);
    	// A fresh map is built so only these keys reach the handler; DOMAIN_NAME must be non-null
    	// here.
    	Properties p = new Properties();
    	p.put("DOMAIN_NAME", domainName);
    	p.put("PSWD_POLICY", p1);
    	p.put("ACCOUNT_POLICY", p2);
    	
    	//Get Password Setting Objects for domain levels "Windows Server 2008" and "Windows Server 2008 R2"
    	String domainFuncLevel = domainDetails.getProperty("DOMAIN_FUNCTIONAL_LEVEL");
    	if (domainFuncLevel != null && (domainFuncLevel.equalsIgnoreCase("Windows Server 2008") || domainFuncLevel.equalsIgnoreCase("Windows Server 2008 R2")))
    	{
			ArrayList psoList = ADSNativeHandler.getPasswordSettingObjects(domainDetails);
			// At other levels PSO_LIST is absent and addDetails skips the object rows.
			p.put("PSO_LIST", psoList);
    	}
    	domainDB.addDetails(p);
    }
}
