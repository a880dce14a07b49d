/*
 * Gathers a domain's password and account lockout policies from the native handler, and its
 * password settings objects only at the 2008 or 2008 R2 functional level. It then passes them in a
 * new Properties to the DB handler. The optional delete runs first, so a native call that fails
 * after it leaves the domain with no stored policies.
 */
package com.calvodex.ads.fw.discovery.ad.domain;

import com.calvodex.ads.fw.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryNativeInterface;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

public class PolicyNativeImpl implements ADDiscoveryNativeInterface {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public PolicyNativeImpl() {
    }

    public void getDetails(Properties domainDetails, ADDiscoveryDBInterface domainDB, boolean deleteAndUpdate) throws Exception {
        if (deleteAndUpdate) {
            domainDB.deleteDetails(domainDetails);
        }
        String domainName = domainDetails.getProperty("DOMAIN_NAME");
        Properties pswdPolicy = ADSNativeHandler.getPasswordPolicy(domainDetails);
        Properties accountPolicy = ADSNativeHandler.getAccountLockOutPolicy(domainDetails);
        Properties p = new Properties();
        p.put("DOMAIN_NAME", domainName);
        p.put("PSWD_POLICY", pswdPolicy);
        p.put("ACCOUNT_POLICY", accountPolicy);
        String domainFuncLevel = domainDetails.getProperty("DOMAIN_FUNCTIONAL_LEVEL");
        // The level match ignores case. Any other level, or no level at all, leaves PSO_LIST out,
        // and addDetails then stores no PSO rows.
        if (domainFuncLevel != null && (domainFuncLevel.equalsIgnoreCase("Windows Server 2008") || domainFuncLevel.equalsIgnoreCase("Windows Server 2008 R2"))) {
            ArrayList psoList = ADSNativeHandler.getPasswordSettingObjects(domainDetails);
            p.put("PSO_LIST", psoList);
        }
        domainDB.addDetails(p);
    }
}
