/*
 * A Runnable that runs the normal sub-module update for one domain and logs any exception instead
 * of letting it leave run.
 */
package com.calvodex.ads.fw.discovery.ad;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

class Discovery implements Runnable {

	public static Logger logger = Logger.getLogger("ADSLogger");

	public Properties domainDetails = null;

	public Discovery(Properties details) {
		domainDetails = details;
	}

	public void run() {
		try {
			ADDiscoveryModuleHandler.updateDomainModules(domainDetails);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception occured in DomainDiscovery : " + e);
		}
	}
}
