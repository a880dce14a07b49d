/*
 * Fetches a forest's global catalog names from the native layer and hands them to the DB handler
 * under GC_LIST, optionally clearing the old rows first.
 */
package com.calvodex.ads.fw.discovery.ad.domain;

import com.calvodex.ads.fw.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryNativeInterface;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

public class GCsNativeImpl implements ADDiscoveryNativeInterface
{
	private static Logger logger = Logger.getLogger("ADSLogger");
	
	public void getDetails(Properties domainDetails, ADDiscoveryDBInterface domainDB, boolean deleteAndUpdate) throws Exception
    {
    	if(deleteAndUpdate)
        {
        	domainDB.deleteDetails(domainDetails);
        }
    	ArrayList gcList = ADSNativeHandler.getGCs(domainDetails);
    	// The key must match what GCsDBHandler.addDetails reads.
    	domainDetails.put("GC_LIST", gcList);
    	domainDB.addDetails(domainDetails);
    }
}
