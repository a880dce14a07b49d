/*
 * Discovers a domain through the native handler and stores it. getDetails can delete existing
 * records first, rejects a domain flagged as already existing, and otherwise passes the enriched
 * details from getDomainDetails to the DB handler. getDomainDetails splits the user name from its
 * domain, merges the native results into the same Properties, records a status message taken from
 * the native error handler, and rebuilds the domain controller list as Properties with priorities.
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

public class DomainNativeImpl implements ADDiscoveryNativeInterface {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public void getDetails(Properties domainDetails, ADDiscoveryDBInterface domainDB, boolean deleteAndUpdate) throws Exception {
        if (deleteAndUpdate) {
            domainDB.deleteDetails(domainDetails);
        }
        // The delete above runs before this check, so with deleteAndUpdate the old records are
        // gone even when the exception is thrown. If IS_DOMAIN_EXISTS is absent, unboxing throws
        // NullPointerException.
        boolean domainExists = (Boolean) domainDetails.get("IS_DOMAIN_EXISTS");
        if (!domainExists) {
            domainDetails = getDomainDetails(domainDetails);
            domainDB.addDetails(domainDetails);
        } else {
            throw new Exception("Given Domain is already exists");
        }
    }

    public Properties getDomainDetails(Properties domainDetails) throws Exception {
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
                userDNName = userDomain + '\\' + userName;
                domainDetails.put("USER_NAME", userName);
            } else {
                domainDetails.put("USER_NAME", userDNName);
            }
        }
        domainDetails.put("USER_DOMAIN_NAME", userDomain);
        Properties details = ADSNativeHandler.getDomainDetails(domainDetails);
        // The native results overwrite keys in place, including the DOMAIN_NAME read next.
        domainDetails.putAll(details);
        String domainName = (String) domainDetails.get("DOMAIN_NAME");
        ArrayList dcs = new ArrayList();
        ADSADErrorHandler nativeError = (ADSADErrorHandler) domainDetails.get("ERROR");
        Hashtable domainError = nativeError.getError(domainName);
        if (domainError != null) {
            logger.log(Level.INFO, "Error : " + domainError.get("ERROR_MESSAGE"));
            domainDetails.put("STATUS_MESSAGE", domainError.get("ERROR_MESSAGE"));
            // Only a SEVERE error aborts discovery; other errors keep their message as the status
            // and discovery continues.
            if (nativeError.getSeverityLevel(domainDetails.get("DOMAIN_NAME")).equalsIgnoreCase("SEVERE")) {
                throw new Exception((String) domainError.get("ERROR_MESSAGE"));
            }
        } else {
            domainDetails.put("STATUS_MESSAGE", "admp.domain_settings.common.statmsg.success");
        }
        // The raw list of names is removed here and replaced below by Properties entries; if the
        // list is missing, size() throws.
        ArrayList dcDetails = (ArrayList) domainDetails.remove("DOMAIN_CONTROLLER_LIST");
        int priorityId = 1;
        for (int i = 0; i < dcDetails.size(); i++) {
            String domainControllerName = (String) dcDetails.get(i);
            Properties p = new Properties();
            p.put("DOMAIN_CONTROLLER_NAME", domainControllerName);
            p.put("DOMAIN_NAME", domainName);
            Hashtable error = nativeError.getError(domainControllerName);
            if (error != null) {
                p.put("MESSAGE", (String) error.get("ERROR_MESSAGE"));
                // Healthy controllers get 1, 2, 3 and so on in order, and failed ones are placed
                // after them. Example with four controllers where A and C are healthy and B and D
                // failed: A=1, B=4-1+1=4, C=2, D=4-3+2=3.
                p.put("PRIORITY_ID", new Long(dcDetails.size() - i + (priorityId - 1)));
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
