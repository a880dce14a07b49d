/*
 * Runs domain discovery and keeps the reported domains in a static list. startDomainDiscovery
 * reads the enabled ADSDomainDiscovery row and asks the native layer for domains in the configured
 * scope. It then shuts down a fresh thread pool and waits a scope-based time for the pool's tasks.
 * addDomain records each domain and starts a Discovery task for it, on the pool while the pool is
 * open or on a new thread otherwise. The list and the pool are static state shared by these calls.
 */
package com.calvodex.ads.fw.discovery.ad;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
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

	public enum SearchScope {
		LOCAL,
		FOREST,
		ALL
	}

	// Domain Details///
	private static ArrayList<Properties> domains = null;
	private static ExecutorService pool = null;

	/**
	 * Returns the live list, not a copy. It is null until discovery or addDomain first runs.
	 */
	public static ArrayList<Properties> getAllDiscoveredDomains() {
		return domains;
	}

	/**
	 * The callback runs after the inner method returns, whether discovery finished, timed out or
	 * failed, because that method catches every exception.
	 */
	public static synchronized void startDomainDiscovery(ADSCallBack callBack) {
		startDomainDiscovery();
		if(callBack!=null){
			callBack.callBackMethod();
		}
	}

	public static synchronized void startDomainDiscovery() {
		long waitTime = 0;
		// Each run starts a new list and a new pool, dropping the domains from earlier runs.
		domains = new ArrayList<Properties>();

		pool = Executors.newCachedThreadPool();

		try {
			Criteria c = new Criteria(Column.getColumn("ADSDomainDiscovery", "IS_ENABLED"), true, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("ADSDomainDiscovery", c);
			if (!dataObject.isEmpty()) {
				// Only the first enabled row is used.
				Row row = dataObject.getFirstRow("ADSDomainDiscovery");

				String scope = (String) row.get("SEARCH_SCOPE");
				logger.log(Level.INFO, "ADDiscovery startDomainDiscovery got invoked, SearchScope set to " + scope);
				// ALL is the fallback when SEARCH_SCOPE is null or not an exact enum name. valueOf
				// is case-sensitive, so "local" also falls back.
				SearchScope searchScope = SearchScope.ALL;
				try {
					searchScope = SearchScope.valueOf(scope);
				} catch (Exception e) {
					logger.log(Level.INFO, "Wrong scope configured in DB use [ALL/LOCAL/FOREST] Exception: " + e.getMessage());
				}
				switch (searchScope) {
				case LOCAL:
					// The waits are 60000 ms for LOCAL, 120000 ms for FOREST and 180000 ms for any
					// other scope.
					waitTime = 1 * 60 * 1000;
					ADSNativeHandler.GetLocalDomain();
					break;
				case FOREST:
					waitTime = 2 * 60 * 1000;
					ADSNativeHandler.GetAllForestWideDomains();
					break;
				default:
					waitTime = 3 * 60 * 1000;
					ADSNativeHandler.GetAllValidDomains();
				}
				// Shutdown stops new tasks, so domains reported after this point run on their own
				// thread. awaitTermination returns after waitTime even if tasks are still
				// running.
				pool.shutdown();
				pool.awaitTermination(waitTime, TimeUnit.MILLISECONDS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void addDomain(Properties domainDetails) {
		if (domains == null) {
			domains = new ArrayList<Properties>();
		}
		try {
			// When the flag is missing, defaults are written into the caller's own Properties
			// object.
			if (domainDetails.get("IS_AUTHENTICATION_REQUIRED") == null) {
				domainDetails.put("IS_AUTHENTICATION_REQUIRED", "false");
				domainDetails.put("USER_DISTINGUISHED_NAME", "");
				domainDetails.put("PASSWORD", "");
			}
			// Only the clone loses PASSWORD, so the stored properties still carry it.
			Properties logDetails = (Properties) domainDetails.clone();
			logDetails.remove("PASSWORD");
			logger.log(Level.INFO, "Domain Details : " + logDetails);
			domains.add(domainDetails);
			// A null or shut-down pool means no discovery run accepts work, so the work goes to its own thread.
			if (pool == null || pool.isShutdown()) {
				// If the pool is not used to schedule, then we have to start
				// this thread now.
				new Thread(new Discovery(domainDetails)).start();
			} else {
				pool.execute(new Discovery(domainDetails));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
