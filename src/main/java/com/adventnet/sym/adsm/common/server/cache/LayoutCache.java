/*
 * Caches layouts in a nested map keyed by layout id, then domain name, then locale, stored in the
 * cache that CacheFactory returns under the name "LayoutCache". A null or empty domain is stored
 * and looked up as "ALL". put creates any missing inner maps before storing. get treats an entry
 * as a miss, returning null, when its modified time differs from the one FcLayoutViewHandler
 * reports. One shared instance is created lazily through double-checked locking.
 */
package com.adventnet.sym.adsm.common.server.cache;

import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LayoutCache {
	private static final Logger LOGGER = Logger
	.getLogger("LayoutCache");
	/**
	 * volatile makes the second check in getInstance see a fully built instance that another
	 * thread created.
	 */
	private static volatile LayoutCache layoutCacheHandler = null;

	private Cache<Long, HashMap<String, HashMap<String, FcLayout>>> layoutCache;

	public static LayoutCache getInstance() {
		if (layoutCacheHandler == null) {
			synchronized (LayoutCache.class) {
				// Checked again under the lock, so two threads that both passed the first check
				// create only one instance.
				if (layoutCacheHandler == null) {
					LOGGER.log(Level.INFO,"Creating new LayoutCache");
					layoutCacheHandler = new LayoutCache();
				}
			}
		}
		return layoutCacheHandler;
	}


	private LayoutCache() {
		layoutCache = CacheFactory.getInstance().getCache("LayoutCache");
	}


	@SuppressWarnings("unchecked")
	public FcLayout get(Long layoutId, String locale, String domainName) {
		FcLayout fcLayout = null;
		try {
			if (layoutCache.get(layoutId) == null) {
				return fcLayout;
			}

			HashMap<String, HashMap<String, FcLayout>> domainVsLayoutDetails = layoutCache.get(layoutId);

			// Same defaulting as put, so a layout stored without a domain is found by a lookup
			// without one.
			if (domainName == null || domainName.isEmpty()){
				domainName = "ALL";
			}

			if (domainVsLayoutDetails.get(domainName) == null) {
				return fcLayout;
			}

			HashMap<String, FcLayout> localeVsLayoutDetails = domainVsLayoutDetails.get(domainName);

			if (localeVsLayoutDetails.get(locale) == null) {
				return fcLayout;
			}

			fcLayout = localeVsLayoutDetails.get(locale);
			
			// Freshness check: a layout whose stored modified time differs from the current one
			// returns null, so the caller reloads it instead of using a stale copy.
			Long lastModifiedTime = FcLayoutViewHandler.getModifiedTime(layoutId);
			if(lastModifiedTime.equals(fcLayout.getModifiedTime())){
				LOGGER.log(Level.INFO,"Returing layoutdetails from cache for layout id : "+layoutId);
			}else{
				LOGGER.log(Level.INFO,"LastModified Time of Layout is Different From Cache Layout");
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return fcLayout;

	}

	@SuppressWarnings("unchecked")
	public void put(Long layoutId, String locale, String domainName, FcLayout layout) {
		try {
			// The first put for a layout id creates its domain map, and the first put for a domain
			// creates its locale map, so later lookups can walk all three levels.
			if (layoutCache.get(layoutId) == null) {
				layoutCache.put(layoutId, new HashMap<String, HashMap<String, FcLayout>>());
			}
			
			HashMap<String, HashMap<String, FcLayout>> domainVsLayoutDetails = layoutCache.get(layoutId);
			
			if (domainName == null || domainName.isEmpty()){
				domainName = "ALL";
			}
			
			if (domainVsLayoutDetails.get(domainName) == null) {
				domainVsLayoutDetails.put(domainName, new HashMap<String, FcLayout>());
			}
			
			HashMap<String, FcLayout> localeVsLayoutDetails = domainVsLayoutDetails.get(domainName);
			
			// An existing entry for the same id, domain and locale is replaced.
			localeVsLayoutDetails.put(locale, layout);
			
			LOGGER.log(Level.INFO,"Layout ID : "+layoutId+" Layout Name : "+layout.getLayoutName()+" added in LayoutCache");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void remove(Long layoutId) {
		// Drops the whole entry for the id, covering every domain and locale under it.
		synchronized(layoutCache){
			layoutCache.remove(layoutId);
		}
		LOGGER.log(Level.INFO,"Layout ID : "+layoutId+" removed from LayoutCache");
	}

	
	public void clear() {
		synchronized(layoutCache){
			layoutCache.clear();
		}
		LOGGER.log(Level.INFO,"Layout Cache Cleared");
	}
}
