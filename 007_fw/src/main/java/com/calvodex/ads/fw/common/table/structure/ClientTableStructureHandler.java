/*
 * Serves per-table UI structure JSON built by a provider class named in the table's
 * ADSUITableDetails row, and keeps the result as strings in a shared cache map. The public getters
 * call getTableDetailsFromCache. On a miss it goes through collectADSUITableDetails and
 * getBaseStructureForTable to the provider's retrieveStructure, then stores the result unless the
 * table is listed in ADSUINonCacheableTables. Each entry holds a table_properties object and a
 * column_properties object with COLUMNDEFINITION and CUSTOMCOLUMNS arrays. One fair read-write
 * lock guards changes to the cache map and reads of its entries; the remove methods let callers
 * drop entries after a table's configuration changes.
 */
package com.calvodex.ads.fw.common.table.structure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientTableStructureHandler{
	
	public static final String PSEUDO_COLUMNS = "pseudo_columns";
    public static final String ORIGINAL_COLUMNS = "original_columns";
    public static final String COLUMN_PROPERTIES = "column_properties";
    public static final String TABLE_PROPERTIES = "table_properties";
	public static final String COLUMN_DEFINITION = "COLUMNDEFINITION";
	public static final String CUSTOM_COLUMNS = "CUSTOMCOLUMNS";
	public static final String TABLE_NAME = "TABLE_NAME";
	/**
	 * Fair lock guarding changes to the TABLESTRUCTURE_CACHE map and reads of its entries;
	 * fairness makes waiting threads get the lock in arrival order.
	 */
	private static final ReadWriteLock RWLOCK = new ReentrantReadWriteLock(true);
	
	
	/**
	 * Returns an object with TABLE_NAME and structure, where structure is the column_properties
	 * part with DISPLAY_NAME values filled for the identifier's locale. Any failure is printed and
	 * returns whatever keys were set before it, never an exception.
	 */
	public static JSONObject getTableStructure(TableUniqueIdentifier tableIdentifier)
	{
		JSONObject tableStructureJsonObject = new JSONObject();
		try
		{
			
			JSONObject structure = getColumnConfigurationFromCache(tableIdentifier);
			tableStructureJsonObject.put(TABLE_NAME, tableIdentifier.getTableName());
			getLocaleTranslatedColumns(structure, tableIdentifier.getLocale());
			tableStructureJsonObject.put("structure", structure);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}

		return tableStructureJsonObject;
	}
	
	/**
	 * Unlike getTableStructure, this lets cache and lookup failures propagate as BaseStatusCode.
	 * It returns null when the translated structure has no COLUMNDEFINITION key or holds JSON null
	 * there.
	 */
	public static JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
	{
		
        JSONObject structure = getColumnConfigurationFromCache(tableIdentifier);
        getLocaleTranslatedColumns(structure, tableIdentifier.getLocale());
        try
        {
        	if (structure.isNull(COLUMN_DEFINITION))
        	{
        		return null;
        	}
        	return structure.getJSONArray(COLUMN_DEFINITION);
        }
        catch(Exception exp)
        {
        	throw BaseStatusCode.getBaseStatusCode(65535);
        }
		
	}
	
	/**
	 * Returns the table_properties object, which is the ADSUITableDetails row as JSON; a missing
	 * key raises status 7427.
	 */
	public static JSONObject getTableProperties(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
	{
		JSONObject tableProperties = new JSONObject();
		try
		{
			JSONObject tableCache = getTableDetailsFromCache(tableIdentifier);
			tableProperties = tableCache.getJSONObject(TABLE_PROPERTIES);
		}
		catch(JSONException exp)
		{
			throw BaseStatusCode.getBaseStatusCode(7427);
		}

		return tableProperties;
	}
	
	public static void removeTableStructureFromCache(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
	{
		removeTableStructureFromCache(tableIdentifier.getUniqueId());
	}
	
	/**
	 * Drops one entry by unique id and writes the map back; it does nothing if the cache map was
	 * never created, so the next read rebuilds that table's structure.
	 */
	public static void removeTableStructureFromCache(String uniqueID) throws BaseStatusCode
	{
		Map<String,String> tableStructureCache = (HashMap)CacheHandler.get("TABLESTRUCTURE_CACHE");
		if(tableStructureCache != null){
			RWLOCK.writeLock().lock();
			try {
				tableStructureCache.remove(uniqueID);
				CacheHandler.put("TABLESTRUCTURE_CACHE",tableStructureCache);
			} finally {
				RWLOCK.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Empties the existing map in place rather than replacing it, so any holder of the same map
	 * reference also sees it empty.
	 */
	public static void clearAllCache(){
		Map<String,String> tableStructureCache = (HashMap)CacheHandler.get("TABLESTRUCTURE_CACHE");
		if(tableStructureCache != null){
			RWLOCK.writeLock().lock();
			try {
				tableStructureCache.clear();
				CacheHandler.put("TABLESTRUCTURE_CACHE",tableStructureCache);
			} finally {
				RWLOCK.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Reads STRUCTURE_HANDLER_CLASS from the ADSUITableDetails row whose NAME equals the table
	 * name. Any exception, including one caused by a missing row, is printed and gives null, which
	 * getBaseStructureForTable turns into status 7427.
	 */
	public static String getStructureHandler(TableUniqueIdentifier tableIdentifier)
	{
		try{
			Criteria parent = new Criteria(Column.getColumn("ADSUITableDetails", "NAME"), tableIdentifier.getTableName(), 0);
			SelectQueryImpl tableDetailsQuery = new SelectQueryImpl(Table.getTable("ADSUITableDetails"));
			tableDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
			tableDetailsQuery.setCriteria(parent);
			DataObject dobj = DBHandler.getPersistenceObject().get(tableDetailsQuery);
			Row row = dobj.getFirstRow("ADSUITableDetails");
			return (String)row.get("STRUCTURE_HANDLER_CLASS");
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
			return null;
		}
	}
	
	private static JSONObject getBaseStructureForTable(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
	{
		ClientTableStructureProvider model = null;
		// Providers are kept per unique id in the TABLE_STRUCTURE_MODEL_CONTAINER cache, so a
		// class is loaded and instantiated only when no instance is stored for that id.
		Map<String,ClientTableStructureProvider> tableStructureModel = (HashMap)CacheHandler.get("TABLE_STRUCTURE_MODEL_CONTAINER");
		if(tableStructureModel != null && tableStructureModel.containsKey(tableIdentifier.getUniqueId()) && tableStructureModel.get(tableIdentifier.getUniqueId()) != null ){
			model = tableStructureModel.get(tableIdentifier.getUniqueId());
		}
		if(model==null){
			String structureHandler = getStructureHandler(tableIdentifier);
			if(structureHandler==null){
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			else{
				try
				{
					// The named class needs a public no-argument constructor and must implement
					// ClientTableStructureProvider; a missing class, a failed construction or a
					// failed cast all map to status 7427.
					Class<?> dynamicStructureClass = Class.forName(structureHandler);
					model = (ClientTableStructureProvider)dynamicStructureClass.getConstructor().newInstance();
					tableStructureModel = new HashMap();
					tableStructureModel.put(tableIdentifier.getUniqueId(), model);
					CacheHandler.put("TABLE_STRUCTURE_MODEL_CONTAINER", tableStructureModel);
				}
				catch(Exception exp)
				{
					throw BaseStatusCode.getBaseStatusCode(7427);
				}
			}
		}
		return model.retrieveStructure(tableIdentifier);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static JSONObject getColumnConfigurationFromCache(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
	{
		JSONObject structure = new JSONObject();
		try
		{
			// A missing column_properties key raises JSONException, reported as status 7427. The
			// returned object is either parsed fresh from the cached string or was already
			// serialized into the cache, so callers may change it without touching the cache.
			JSONObject tableCache = getTableDetailsFromCache(tableIdentifier);
			structure = tableCache.getJSONObject(COLUMN_PROPERTIES);
		}
		catch(JSONException exp)
		{
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		
		return structure;
	}
	
	private static JSONObject getTableDetailsFromCache(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode{
		JSONObject tableDetails = null;
		// The non-cacheable table list is loaded from the database into the cache whenever it is
		// absent there.
		ArrayList<String> nonCacheableTables = (ArrayList)CacheHandler.get("NON_CACEABLE_TABLES");
		if (nonCacheableTables == null) {
			getNonCacheableTables();
		}
		Map<String, String> tableStructureCache = (HashMap) CacheHandler.get("TABLESTRUCTURE_CACHE");
		if (tableStructureCache == null) {
			tableStructureCache = new HashMap();
		}
		// On a miss the structure is built by the provider and stored as a JSON string, so each
		// later read parses its own copy.
		if (!tableStructureCache.containsKey(tableIdentifier.getUniqueId())) {           //When Table details are not in the cache
			tableDetails = collectADSUITableDetails(tableIdentifier);
			if ( nonCacheableTables != null && !nonCacheableTables.contains(tableIdentifier.getTableName())) { //When the Non-cacheable Tables list is not null and the current table is not in the list of NON_CACHEABLE_TABLES
				RWLOCK.writeLock().lock();
				try {
					// Fetches the map again under the write lock, so a map created by another
					// thread since the first lookup gets updated rather than overwritten by the
					// local new HashMap.
					Map<String, String> currentCache = (HashMap) CacheHandler.get("TABLESTRUCTURE_CACHE");
					if (currentCache != null) {
						tableStructureCache = currentCache;
					}
					tableStructureCache.put(tableIdentifier.getUniqueId(), tableDetails.toString());
					CacheHandler.put("TABLESTRUCTURE_CACHE", tableStructureCache);
				} finally {
					RWLOCK.writeLock().unlock();
				}
			}
		} else {                                                                                  // When the table details are available in the cache
			RWLOCK.readLock().lock();
			try {
				// A stored string that fails to parse is printed and null is returned.
				tableDetails = new JSONObject(tableStructureCache.get(tableIdentifier.getUniqueId()));
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				RWLOCK.readLock().unlock();
			}
		}
		return tableDetails;
	}
	
	private static JSONObject collectADSUITableDetails(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
		// Provider lookup and structure building run under the write lock, so only one structure
		// is built at a time and cache readers wait meanwhile.
		RWLOCK.writeLock().lock();
		try {
			return getBaseStructureForTable(tableIdentifier);
		} catch (BaseStatusCode e) {
			throw e;
		} finally {
			RWLOCK.writeLock().unlock();
		}
	}
	
	/**
	 * Changes the given structure in place: each COLUMNDEFINITION entry with a non-blank
	 * DISPLAY_KEY gets DISPLAY_NAME set to the locale's string. When the bundle returns the key
	 * itself, for example key col.size with no translation, DISPLAY_NAME becomes an empty string.
	 * A failing entry is printed and skipped, and CUSTOMCOLUMNS are left untranslated.
	 */
	public static void getLocaleTranslatedColumns(JSONObject tableStructure, Locale locale){
		try {
			ADSResourceBundle instance = I18N.getInstance().getBundle(locale);
			if (tableStructure.has(COLUMN_DEFINITION)) {
				JSONArray coloumnList = tableStructure.getJSONArray(COLUMN_DEFINITION);
				for (int i = 0; i < coloumnList.length(); i++) {
					
					try {
						String keyValue = coloumnList.getJSONObject(i).optString("DISPLAY_KEY", null);
						if(keyValue != null && !keyValue.trim().isEmpty()){
							String localeString = instance.getString(keyValue);
							localeString = localeString.equals(keyValue) ? "" : localeString;
											
							coloumnList.getJSONObject(i).put("DISPLAY_NAME", localeString);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static void getNonCacheableTables(){
		ArrayList<String> nonCacheableTables = new ArrayList();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUINonCacheableTables"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		// Joins to ADSUITableDetails so the list holds table NAME values, matching the
		// getTableName check in getTableDetailsFromCache; on DataAccessException nothing is
		// cached, so the next call queries again.
		selectQuery.addJoin(new Join("ADSUINonCacheableTables", "ADSUITableDetails",
				new String[] { "TABLEID" }, new String[] { "TABLEID" }, 2));
        try {
        	Iterator it = CommonUtil.getPersistence().get(selectQuery).getRows("ADSUITableDetails");
        	while (it.hasNext()) {
        		Row row = (Row) it.next();
        		nonCacheableTables.add(row.get("NAME").toString());
        	}
        	CacheHandler.put("NON_CACEABLE_TABLES", nonCacheableTables);
        } catch (DataAccessException e) {
        	e.printStackTrace();
        }
	}

}
