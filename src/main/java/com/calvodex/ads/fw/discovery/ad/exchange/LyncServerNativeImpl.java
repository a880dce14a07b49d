/*
 * Collects Lync pool names and policy details for one forest and stores them through the supplied
 * DB interface as one Properties record keyed by FOREST_ID. getDetails optionally deletes the old
 * record first. It then asks each server in LCS_DNS_NAMES_LIST for pool names, in order, through
 * the native handler. The policy query starts at the server that answered the pool query.
 * isCrossForest turns the forest's root naming context into a flag that is passed to both native
 * calls.
 */
package com.calvodex.ads.fw.discovery.ad.exchange;

import com.calvodex.ads.fw.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryHandler;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryNativeInterface;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LyncServerNativeImpl implements ADDiscoveryNativeInterface {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public LyncServerNativeImpl() {
    }

    @Override
    public void getDetails(Properties domainDetails, ADDiscoveryDBInterface domainDB, boolean deleteAndUpdate) throws Exception {

        // Deletion runs before any native call, so if a later step throws, the old record is
        // already gone and nothing new is added.
        if (deleteAndUpdate) {
            domainDB.deleteDetails(domainDetails);
        }

        ArrayList lyncPolicyDetails = (ArrayList) domainDetails.get("LYNC_POLICY_INFO_LIST");
        Long forestID = (Long) domainDetails.get("FOREST_ID");

        Properties resultProp = new Properties();
        resultProp.put("FOREST_ID", forestID);

        ArrayList dnsList = (ArrayList) domainDetails.get("LCS_DNS_NAMES_LIST");
        String serverName = "";
        String connectionUri = "";
        ArrayList poolNames;
        boolean isCrossForest = isCrossForest(domainDetails.getProperty("ROOT_DOMAIN_NAMING_CONTEXT"));
        // Stays 0 when every server fails the pool query, so the policy loop then retries from the
        // first server.
        int connectedServerIndex = 0;

        // Try each server until one returns the pool names successfully
        for (int serverIndex = 0; serverIndex < dnsList.size(); serverIndex++) {
            String dnsName = (String) dnsList.get(serverIndex);
            int index = dnsName.indexOf(".");
            // Each DNS name must contain a dot; the short host name is the text before the first
            // dot, e.g. "a.b.c" gives "a", and a name without a dot makes substring throw.
            serverName = dnsName.substring(0, index);
            connectionUri = new String("https://" + dnsName + "/ocspowershell/");
            poolNames = ADSNativeHandler.updatePoolsName(domainDetails, serverName, connectionUri, isCrossForest);
            // Only the first entry's IsSuccess flag is checked; an empty list counts as success,
            // so the loop stops there without storing POOL_NAMES.
            if (!poolNames.isEmpty()) {
                Properties prop = (Properties) poolNames.get(0);
                String IsSuccess = prop.getProperty("IsSuccess");
                if (!IsSuccess.equals("true")) {
                    continue;
                }
            }
            logger.log(Level.FINE, "poolNames --- " + poolNames);
            if (!poolNames.isEmpty()) {
                resultProp.put("POOL_NAMES", poolNames);
            }
            // Example: with servers a, b and c, where a reports IsSuccess "false" and b succeeds,
            // this records 1 and the policy loop begins at b.
            connectedServerIndex = serverIndex;
            break;
        }
        ArrayList policyList;
        // Same retry rule as the pool loop; if no server succeeds, POLICY_LIST is simply absent
        // from the stored record.
        for (int serverIndex = connectedServerIndex; serverIndex < dnsList.size(); serverIndex++) {
            String dnsName = (String) dnsList.get(serverIndex);
            int index = dnsName.indexOf(".");
            serverName = dnsName.substring(0, index);
            connectionUri = new String("https://" + dnsName + "/ocspowershell/");
            policyList = ADSNativeHandler.updatePolicyName(lyncPolicyDetails, domainDetails, serverName, connectionUri, isCrossForest);
            if (!policyList.isEmpty()) {
                Properties prop = (Properties) policyList.get(0);
                String IsSuccess = prop.getProperty("IsSuccess");
                if (!IsSuccess.equals("true")) {
                    continue;
                }
            }
            logger.log(Level.FINE, "policyList --- " + policyList);
            if (!policyList.isEmpty()) {
                resultProp.put("POLICY_LIST", policyList);
            }
            break;
        }
        // FOREST_ID is stored even when neither list was obtained.
        domainDB.addDetails(resultProp);
    }

    public boolean isCrossForest(String rootDomainNamingContext) {
        // Defaults to cross-forest; only a case-insensitive match with the local root naming
        // context clears it, and any exception while fetching or comparing, including a null
        // argument, leaves it true.
        Boolean isCrossForest = true;
        try {
            logger.log(Level.FINE, "Getting LocalRootDomainNamingContext");
            String localRootDn = ADDiscoveryHandler.getLocalRootDomainNamingContext();
            if ((localRootDn != null) && rootDomainNamingContext.equalsIgnoreCase(localRootDn)) {
                isCrossForest = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isCrossForest;
    }
}
