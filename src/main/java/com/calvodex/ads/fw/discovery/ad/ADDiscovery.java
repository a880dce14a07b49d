/*
 * Discovers domains through the native layer and runs a Discovery task for each one reported.
 * startDomainDiscovery resets the shared domain list and thread pool, reads the configured search
 * scope, and calls the matching native lookup. That lookup reports domains back through addDomain,
 * which records each domain and starts its task. The pool is then shut down and awaited for a
 * scope-dependent time.
 */
package com.calvodex.ads.fw.discovery.ad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.util.ADSCallBack;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ADDiscovery {
    
    public static Logger logger = Logger.getLogger("ADSLogger");

    public static enum SearchScope {
	LOCAL, FOREST, ALL
    };

    /**
     * Shared by startDomainDiscovery and addDomain; getAllDiscoveredDomains returns this same
     * list, and each run replaces it with a new one.
     */
    private static ArrayList<Properties> domains = null;
    private static ExecutorService pool = null;

    public static ArrayList<Properties> getAllDiscoveredDomains() {
	return domains;
    }

    public static synchronized void startDomainDiscovery(ADSCallBack callBack) {
	startDomainDiscovery();
	// The callback runs after the wait even when discovery failed, since startDomainDiscovery
	// catches its own exceptions.
	if (callBack != null) {
	    callBack.callBackMethod();
	}
    }

    public static synchronized void startDomainDiscovery() {
	long waitTime = 0;
	domains = new ArrayList<Properties>();
	pool = Executors.newCachedThreadPool();
	try {
	    Criteria c = new Criteria(Column.getColumn("ADSDomainDiscovery",
		    "IS_ENABLED"), true, 0);
	    DataObject dataObject = CommonUtil.getPersistence().get(
		    "ADSDomainDiscovery", c);
	    // With no enabled ADSDomainDiscovery row nothing is discovered and there is no wait.
	    if (!dataObject.isEmpty()) {
		Row row = dataObject.getFirstRow("ADSDomainDiscovery");
		String scope = (String) row.get("SEARCH_SCOPE");
		logger.log(Level.INFO, "ADDiscovery startDomainDiscovery got invoked, SearchScope set to "+scope);
		SearchScope searchScope = SearchScope.ALL;
		try {
		    // An unknown or null SEARCH_SCOPE makes valueOf throw, and the catch keeps the ALL
		    // default.
		    searchScope = SearchScope.valueOf(scope);
		} catch (Exception e) {
	            logger.log(Level.INFO, "Wrong scope configured in DB use [ALL/LOCAL/FOREST] Exception: "+e.getMessage());
		}
		switch (searchScope) {
		case LOCAL:
		    // The waits are one, two and three minutes for LOCAL, FOREST and ALL.
		    waitTime = (60 * 1000); 
		    ADSNativeHandler.GetLocalDomain();
		    break;
		case FOREST:
		    waitTime = (60 * 1000 * 2); 
		    ADSNativeHandler.GetAllForestWideDomains();
		    break;
		default:
		    waitTime = (60 * 1000 * 3); 
		    ADSNativeHandler.GetAllValidDomains();
		    break;
		}	
		// Waits up to waitTime for Discovery tasks queued by addDomain during the native call.
		// Domains reported after shutdown are still listed and their task runs on its own thread.
		pool.shutdown();
		pool.awaitTermination(waitTime, TimeUnit.MILLISECONDS);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public static void addDomain(Properties domainDetails) {
    	 logger.log(Level.INFO, "addDomain method invoked properly ");
	if(domains == null) {
	    domains = new ArrayList<Properties>();
	}
	try {
	    // Without IS_AUTHENTICATION_REQUIRED, the domain is marked as not needing authentication,
	    // and any login and password are replaced by empty strings.
	    if (domainDetails.get("IS_AUTHENTICATION_REQUIRED") == null) {
		domainDetails.put("IS_AUTHENTICATION_REQUIRED", "false");
		domainDetails.put("USER_DISTINGUISHED_NAME", "");
		domainDetails.put("PASSWORD", "");
	    }
	    // The password is removed only from a clone, so the log omits it while the stored and
	    // queued Properties keep it.
	    Properties logDetails = (Properties) domainDetails.clone();
	    logDetails.remove("PASSWORD");
	    logger.log(Level.INFO,"Domain Details : "+ logDetails);
	    domains.add(domainDetails);	 	    
	    // Outside a discovery run there is no pool, or it is shut down, so each domain gets its own thread.
	    if (pool == null || pool.isShutdown()) {
		new Thread(new Discovery(domainDetails)).start();
	    } else {
		pool.execute(new Discovery(domainDetails));
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

}
