/*
 * Runnable that updates the domain modules for one set of domain details on whatever thread runs
 * it. A failure is logged at INFO with the exception text and not rethrown, so the thread ends
 * normally.
 */
package com.calvodex.ads.fw.discovery.ad;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

class Discovery implements Runnable {

    public static Logger logger = Logger.getLogger("ADSLogger");
    public Properties domainDetails = null;

    public Discovery(Properties details) {
        this.domainDetails = details;
    }

    public void run() {
        try {
            ADDiscoveryModuleHandler.updateDomainModules(this.domainDetails);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception occured in DomainDiscovery : " + e);
        }
    }
}
