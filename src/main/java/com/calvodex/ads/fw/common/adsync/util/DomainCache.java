/*
 * Lazily builds and serves two lookup maps over the configured domain rows: default naming context
 * to domain name, and domain name to its DNS name. Each getter reads its map from CacheHandler.
 * When the map is missing or empty, it calls addDomainCache, which loads every domain row in one
 * query and stores both maps together, and then reads again. A failed load is only logged, so the
 * getters detect it afterwards, either by a still-null map or by an empty map while domain details
 * exist, and throw.
 */
package com.calvodex.ads.fw.common.adsync.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.domain.ADSDomainHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DomainCache {

	private static final Logger LOGGER = Logger.getLogger(DomainCache.class.getName());

	public static Hashtable<String, String> getDefaultNamingContextVsDomainName() throws Exception {
		Hashtable hash = (Hashtable) CacheHandler.get("DefaultNamingContextVsDomainName");
		// An empty map also triggers a reload, so with no domains configured each call queries the
		// database again.
		if (hash == null || hash.isEmpty()) {
			addDomainCache();
			hash = (Hashtable) CacheHandler.get("DefaultNamingContextVsDomainName");
			if (hash == null) {
				throw new Exception("map cannot be null,check for exception while retrieving data from db");
			}
			// An empty map is accepted only when getAllDomainDetails reports length zero;
			// otherwise rows exist that the load failed to read.
			if (hash.isEmpty() && ADSDomainHandler.getAllDomainDetails().length() > 0) {
				throw new Exception(
						"atleast single domain should be configured to start the sync,check for exception while retrieving data from db");
			}

		}
		return hash;
	}

	/**
	 * Same reload-and-check steps as the naming-context getter, applied to the second map filled
	 * by the same load.
	 */
	public static Hashtable<String, String> getDomainNameVsDomainDNSName() throws Exception {
		Hashtable hash = (Hashtable) CacheHandler.get("DomainNameVsDomainDNS");
		if (hash == null || hash.isEmpty()) {
			addDomainCache();
			hash = (Hashtable) CacheHandler.get("DomainNameVsDomainDNS");
			if (hash == null) {
				throw new Exception("map cannot be null,check for exception while retrieving data from db");
			}
			if (hash.isEmpty() && ADSDomainHandler.getAllDomainDetails().length() > 0) {
				throw new Exception(
						"atleast single domain should be configured to start the sync,check for exception while retrieving data from db");
			}
		}
		return hash;
	}

	private static void addDomainCache() {

		Hashtable<String, String> dncVSdn = new Hashtable<>();
		Hashtable<String, String> domainNameVsDomainDNSName = new Hashtable<>();
		try {
			Table table = Table.getTable(ADSDomainHandler.tableName);
			SelectQueryImpl selectQuery = new SelectQueryImpl(table);
			selectQuery.addSelectColumn(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_NAME"));
			selectQuery.addSelectColumn(Column.getColumn(ADSDomainHandler.tableName, "DEFAULT_NAMING_CONTEXT"));
			selectQuery.addSelectColumn(Column.getColumn(ADSDomainHandler.tableName, "DOMAIN_DNS_NAME"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator iterator = dataObject.getRows(ADSDomainHandler.tableName);
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				String domainName = (String) row.get("DOMAIN_NAME");
				String defaultNamingContext = (String) row.get("DEFAULT_NAMING_CONTEXT");
				String domainDNSname = (String) row.get("DOMAIN_DNS_NAME");
				// Hashtable rejects null keys and values, so a row with a null naming context,
				// name or DNS name throws here, lands in the catch, and leaves both cache entries
				// as they were; a repeated key keeps the last row's value.
				dncVSdn.put(defaultNamingContext, domainName);
				domainNameVsDomainDNSName.put(domainName, domainDNSname);
			}
			// The maps stay local until every row is read, so a load that fails midway stores
			// neither of them.
			CacheHandler.put("DefaultNamingContextVsDomainName", dncVSdn);
			CacheHandler.put("DomainNameVsDomainDNS", domainNameVsDomainDNSName);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occured while getting domainCache :", e);
		}
	}
}
