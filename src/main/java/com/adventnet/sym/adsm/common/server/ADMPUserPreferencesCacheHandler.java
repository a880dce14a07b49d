package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.calvodex.ads.fw.util.ADSCache;
import com.zoho.mickey.ds.Records;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This handler is used to store the user personal settings of the tables
 * and cache it during server startup or when new user preference is set
 */
public class ADMPUserPreferencesCacheHandler {
	/**
	 * Lookups that find no cached entry trigger a database read filtered by LOGIN_ID, so a user
	 * with no stored preferences costs a query on every read.
	 */
	private static Logger logger = Logger.getLogger("ADMPUserPreferencesCacheHandler");
	private static volatile ADMPUserPreferencesCacheHandler handler = null;
	
	/**
	 *  Map of Map<LoginId, Map<TabName, Map<Column, Object>>>
	 */
	private final ADSCache<Long, Map<String, Object>> loginIdVsPref;
	
	private ADMPUserPreferencesCacheHandler() {
		logger.info("ADMPUserPreferencesCacheHandler constructor");
		loginIdVsPref = new ADSCache<>();
		init();
	}

	public static ADMPUserPreferencesCacheHandler getInstance(){
		if (handler == null){
			synchronized (ADMPUserPreferencesCacheHandler.class){
				if (handler == null){
					// The volatile field plus the second null check under the class lock ensure
					// only one instance is built and that other threads see it fully constructed.
					handler = new ADMPUserPreferencesCacheHandler();
				}
			}
		}
		return handler;
	}
	
	/**
	 * After a reset, the next getInstance call builds a new handler and reloads every user's
	 * preferences from the database.
	 */
	public static synchronized void resetInstance(){
		handler = null;
	}
	
	/**
	 * Called from the constructor, so the first getInstance call blocks until all stored
	 * preferences have been read.
	 */
	private void init() {
		logger.info("ADMPUserPreferencesCacheHandler init");
		Long startTime = System.currentTimeMillis();
		// A null criteria loads every row of ADMPUsersPersonal into the cache.
		getTabVsFilterPrefFromDb(null);
		Long endTime = System.currentTimeMillis();
		logger.info("ADMPUserPreferencesCacheHandler init completed timeTaken: "+(endTime - startTime)+" ms");
	}

	/**
	 * Merges the given filter preferences for the tab into the user's cached preferences and stores them in db
	 * @param loginId - login id of the user
	 * @param tabName
	 * @param newFilterPref
	 */
	public void setLoginIdVsPreferencesMap(Long loginId, String tabName, Map<String,Object> newFilterPref) {
		// The whole read-merge-write runs under the cache lock so two updates for the same user
		// cannot lose each other's keys.
		synchronized (loginIdVsPref) {
			// The stored row is loaded first so the new keys merge into the saved preferences
			// rather than replacing them.
			if(!loginIdVsPref.containsKey(loginId)) {
				getTabVsFilterPrefFromDb(new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			}
			Map<String,Object> oldTabVsFilterPref = loginIdVsPref.get(loginId);
			if(oldTabVsFilterPref == null) {
				Map<String, Object> newTabVsFilterPref = new HashMap<>();
				newTabVsFilterPref.put(tabName, newFilterPref);
				loginIdVsPref.put(loginId, newTabVsFilterPref);
			} else {
				// to append the existing preferences with the newly set 
				Map<String,Object> oldFilterPref = oldTabVsFilterPref.containsKey(tabName) ? (Map<String, Object>) oldTabVsFilterPref.get(tabName) : new HashMap<>();
				// Keys in newFilterPref overwrite same-named keys; keys absent from it are kept.
				// Example: old {a:1,b:2} plus new {b:3} gives {a:1,b:3}.
				oldFilterPref.putAll(newFilterPref);
				oldTabVsFilterPref.put(tabName, oldFilterPref);
				loginIdVsPref.put(loginId, oldTabVsFilterPref);
			}
			// The whole map for the user is written back, not just the changed tab.
			updateDb(loginId);
		}
		
		// The broadcast happens outside the lock, so a slow cluster call never holds up other
		// preference updates. Failures are only printed and do not undo the local update.
		try {
			if(ClusterUtil.isClusteringEnabled()){
				JSONObject clusterData = new JSONObject();
				ClusterUtil.getClusterInstance().castMessageToAllNodes("ADMP_UPDATE_USER_PREFERENCE_CACHE", clusterData);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * get the filter preference Map for the table with userLogin id
	 * @param loginId - login id of the user
	 * @param tabName
	 * @return - Map<Column, Object> for the table corresponding to the login id
	 */
	public Map<String ,Object> getFilterPrefForTab(Long loginId, String tabName) {
		// A null loginId returns an empty map and never reaches the cache or the database.
		if(loginIdVsPref != null && loginId != null) {
			Map<String, Object> preference = loginIdVsPref.get(loginId);
			if(preference == null) {
				getTabVsFilterPrefFromDb(new Criteria(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
				preference = loginIdVsPref.get(loginId);
			}
			if(preference != null) {
				// An unknown tab yields a new empty map. Changes to it are not kept in the cache.
				return (Map<String, Object>) preference.getOrDefault(tabName, new HashMap<>());
			}
		}
		return new HashMap<>();
	}
	/*
	 * store the user preference Map in db, with key as loginId for the user Map<TabName, Map<ColumnName, Value>>
	 */
	private void updateDb(Long loginId) {
		try {
			UpdateQuery s = new UpdateQueryImpl("ADMPUsersPersonal");
			s.setCriteria(new Criteria(new Column("ADMPUsersPersonal", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			// The stored value is the user's full tab map serialised as JSON, matching what
			// getTabVsFilterPrefFromDb parses back.
			s.setUpdateColumn("PREFERENCES", new JSONObject(loginIdVsPref.get(loginId)).toString());
			// Only an existing row for the login id is updated; a user without a row gets nothing
			// persisted. Errors are logged and the cached change stays.
			CommonUtil.getPersistence().update(s);
		} catch(Exception e) {
			logger.log(Level.WARNING, "Caught exception while setting user personal settings for user account id: "+loginId, e);
		}
	}
	
	/*
	 *  update the cache with user preference settings by fetching from db
	 */
	private void getTabVsFilterPrefFromDb(Criteria criteria) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADMPUsersPersonal"));
		selectQuery.addSelectColumn(Column.getColumn("ADMPUsersPersonal", "LOGIN_ID"));
		Column column = Column.getColumn("ADMPUsersPersonal", "PREFERENCES");
		selectQuery.addSelectColumn(column);
		selectQuery.addSortColumn(new SortColumn(column, true));
		if(criteria != null){
			selectQuery.setCriteria(criteria);
		}
		Records.query(selectQuery).forEach(record -> 
		{
			Long loginId = record.getAsLong("LOGIN_ID");
			String tabVsFilterPrefJsonStr = record.getString("PREFERENCES");
			// Rows with null or empty PREFERENCES are skipped, leaving that user absent from the
			// cache.
			if(tabVsFilterPrefJsonStr != null && !tabVsFilterPrefJsonStr.isEmpty()) {
				Map<String, Object> tabVsFilterPref = new JSONObject(tabVsFilterPrefJsonStr).toMap();
				loginIdVsPref.put(loginId, tabVsFilterPref);
			}
		});
	}
}
