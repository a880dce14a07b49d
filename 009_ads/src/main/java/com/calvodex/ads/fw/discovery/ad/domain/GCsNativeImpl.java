/*
 * Asks the native layer for the domain's GCs and stores them through the DB handler, first
 * deleting stored ones when deleteAndUpdate is set.
 */
package com.calvodex.ads.fw.discovery.ad.domain;

import com.calvodex.ads.fw.common.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.common.discovery.ad.ADDiscoveryNativeInterface;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

public class GCsNativeImpl implements ADDiscoveryNativeInterface {
    
    private static Logger logger = Logger.getLogger("ADSLogger");
    

    public void getDetails(Properties domainDetails,ADDiscoveryDBInterface domainDB, boolean deleteAndUpdate) throws Exception {
	if(deleteAndUpdate) {
	    domainDB.deleteDetails(domainDetails);
	}	
	ArrayList gcList = ADSNativeHandler.getGCs(domainDetails);
	// GC_LIST is the key GCsDBHandler.addDetails reads.
	domainDetails.put("GC_LIST", gcList);
	domainDB.addDetails(domainDetails);
    }
}
