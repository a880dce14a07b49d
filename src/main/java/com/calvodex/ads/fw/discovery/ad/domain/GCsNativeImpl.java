/*
 * Refreshes a forest's global catalog list. It can delete the stored rows first, then asks the
 * native handler for the current GC names, puts them under GC_LIST in the caller's Properties and
 * hands those details to the DB handler to add.
 */
package com.calvodex.ads.fw.discovery.ad.domain;

import com.calvodex.ads.fw.discovery.ad.ADDiscoveryDBInterface;
import com.calvodex.ads.fw.discovery.ad.ADDiscoveryNativeInterface;
import com.calvodex.ads.fw.jni.ADSNativeHandler;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

public class GCsNativeImpl implements ADDiscoveryNativeInterface {

    private static Logger logger = Logger.getLogger("ADSLogger");

    public GCsNativeImpl() {
    }

    public void getDetails(Properties domainDetails, ADDiscoveryDBInterface domainDB, boolean deleteAndUpdate) throws Exception {
        if (deleteAndUpdate) {
            domainDB.deleteDetails(domainDetails);
        }
        ArrayList gcList = ADSNativeHandler.getGCs(domainDetails);
        domainDetails.put("GC_LIST", gcList);
        domainDB.addDetails(domainDetails);
    }
}
