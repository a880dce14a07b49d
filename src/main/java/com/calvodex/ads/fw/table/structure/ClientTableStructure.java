/*
 * Serves table structure JSON from a process-wide cache keyed by the table's unique id. On a miss
 * it reads the handler class name stored in ADSUITableDetails and instantiates that
 * ClientStructureModel reflectively. The handler instance is kept per unique id, and the structure
 * the handler returns is cached. Readers receive column definitions whose DISPLAY_NAME is filled
 * from the resource bundle for the identifier's locale; table properties are returned
 * untranslated. Eviction drops only cached structures, so the next read rebuilds through the
 * already loaded handler.
 */
package com.calvodex.ads.fw.table.structure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.util.ADSCache;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientTableStructure {

	/**
	 * Holds one structure JSON per unique id, shaped as BaseTableStructure.retrieveStructure
	 * returns it.
	 */
	private static final Map<String, JSONObject> TABLESTRUCTURE_CACHE = new ConcurrentHashMap<String, JSONObject>();
	/**
	 * Handler instances are reused across structure rebuilds for the same unique id.
	 */
	private static final ADSCache<String, ClientStructureModel> TABLE_STRUCTURE_MODEL_CONTAINER = new ADSCache<String, ClientStructureModel>();

	/**
	 * These key names match the JSON keys that BaseTableStructure builds.
	 */
	public static final String PSEUDO_COLUMNS = "pseudo_columns";
	public static final String ORIGINAL_COLUMNS = "original_columns";
	public static final String COLUMN_PROPERTIES = "column_properties";
	public static final String TABLE_PROPERTIES = "table_properties";
	public static final String COLUMN_DEFINITION = "COLUMNDEFINITION";
	public static final String CUSTOM_COLUMNS = "CUSTOMCOLUMNS";
	public static final String TABLE_NAME = "TABLE_NAME";

	/**
	 * The lock is fair. Builds run under the write lock and cache hits are read under the read
	 * lock, so a build in progress holds back hit reads.
	 */
	private static final ReadWriteLock RWLOCK = new ReentrantReadWriteLock(true);


	/**
	 * The result is {"TABLE_NAME": name, "structure": translated column_properties}. Failures are
	 * printed, not thrown, and because the lookup runs before the name is put, a table with no
	 * handler yields an empty object.
	 */
	public static JSONObject getTableStructure(TableUniqueIdentifier tableIdentifier){
		JSONObject tableStructureJsonObject = new JSONObject();
		try {
			JSONObject structure = getColumnConfigurationFromCache(tableIdentifier);
			tableStructureJsonObject.put(TABLE_NAME, tableIdentifier.getTableName());
			// Translation writes DISPLAY_NAME into the cached object itself, so each reader
			// applies its own locale before using the structure.
			getLocaleTranslatedColumns(structure,  tableIdentifier.getLocale());
			tableStructureJsonObject.put("structure", structure);
		}catch (Exception exp) {
			exp.printStackTrace();
		}
		return tableStructureJsonObject;
	}

	/**
	 * Returns the translated COLUMNDEFINITION array, or null when that key is missing or null.
	 */
	public static JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
		JSONObject structure = getColumnConfigurationFromCache(tableIdentifier);
		getLocaleTranslatedColumns(structure, tableIdentifier.getLocale());
		try {
			if(structure.isNull(COLUMN_DEFINITION)){
				return null;
			}
			return structure.getJSONArray(COLUMN_DEFINITION);
		}catch(Exception exp) {
			throw BaseStatusCode.getBaseStatusCode(65535);
		}
	}


	/**
	 * Returns the table_properties part of the cached details; if it is missing, the call throws
	 * 7427.
	 */
	public static JSONObject getTableProperties(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
		JSONObject tableProperties = new JSONObject();
		try {
			JSONObject tableCache = getTableDetailsFromCache(tableIdentifier);
			tableProperties = tableCache.getJSONObject(TABLE_PROPERTIES);
		} catch (JSONException exp) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		return tableProperties;
	}


	public static void removeTableStructureFromCache(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
		// Only the structure is dropped; the next read rebuilds it through the cached handler.
		TABLESTRUCTURE_CACHE.remove(tableIdentifier.getUniqueId());
	}

	public static void removeTableStructureFromCache(String uniqueID) throws BaseStatusCode {
		TABLESTRUCTURE_CACHE.remove(uniqueID);
	}

	public static void clearAllCache() {
		// Handler instances in TABLE_STRUCTURE_MODEL_CONTAINER remain; only structures are
		// cleared.
		TABLESTRUCTURE_CACHE.clear();
	}

	/**
	 * Returns STRUCTURE_HANDLER_CLASS from the first ADSUITableDetails row matching the table
	 * name. Any exception, including one from an empty result, is printed and yields null.
	 */
	public static String getStructureHandler(TableUniqueIdentifier tableIdentifier) {
		try {
			Criteria parent= new Criteria(Column.getColumn("ADSUITableDetails","NAME"),tableIdentifier.getTableName(),0);
			SelectQueryImpl tableDetailsQuery = new SelectQueryImpl(Table.getTable("ADSUITableDetails"));
			tableDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
			tableDetailsQuery.setCriteria(parent);
			DataObject dobj = CommonUtil.getPersistence().get(tableDetailsQuery);
			Row row = dobj.getFirstRow("ADSUITableDetails");
			return (String) row.get("STRUCTURE_HANDLER_CLASS");
		}catch(Exception exp) {
			exp.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Uses the cached handler when there is one. Otherwise it loads the named class, which must
	 * have a public no-argument constructor and implement ClientStructureModel. The handler is
	 * cached before retrieveStructure runs, so a failing build keeps the instance for the next
	 * attempt.
	 */
	private static JSONObject getBaseStructureForTable(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
		ClientStructureModel model = null;
		if (TABLE_STRUCTURE_MODEL_CONTAINER.get(tableIdentifier.getUniqueId()) != null) {
			model = TABLE_STRUCTURE_MODEL_CONTAINER.get(tableIdentifier.getUniqueId());
		} else {
			String structureHandler = getStructureHandler(tableIdentifier);
			if (structureHandler == null) {
				// A table with no handler class name cannot be built, so it is reported as 7427.
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
			try {
				Class<?> dynamicStructureClass = Class.forName(structureHandler);
				model = (ClientStructureModel) dynamicStructureClass.newInstance();
				TABLE_STRUCTURE_MODEL_CONTAINER.put(tableIdentifier.getUniqueId(), model);
			} catch (Exception exp) {
				// A class that is missing, not instantiable or of the wrong type is also reported
				// as 7427.
				throw BaseStatusCode.getBaseStatusCode(7427);
			}
		}
		return model.retrieveStructure(tableIdentifier);
	}

	/**
	 * Returns the column_properties part of the cached details; if it is missing, the call throws
	 * 7427.
	 */
	private static JSONObject getColumnConfigurationFromCache(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
		JSONObject structure = new JSONObject();
		try {
			JSONObject tableCache = getTableDetailsFromCache(tableIdentifier);
			structure = tableCache.getJSONObject(COLUMN_PROPERTIES);
		} catch (JSONException exp) {
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		return structure;
	}

	private static JSONObject getTableDetailsFromCache(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
		JSONObject tableDetails = new JSONObject();
		// On a miss the structure is built and then stored. A build that throws leaves nothing
		// cached, so the next call retries.
		if (TABLESTRUCTURE_CACHE.get(tableIdentifier.getUniqueId()) == null) {
			tableDetails = collectADSUITableDetails(tableIdentifier);
			TABLESTRUCTURE_CACHE.put(tableIdentifier.getUniqueId(), tableDetails);
		} else {
			RWLOCK.readLock().lock();
			try {
				tableDetails = TABLESTRUCTURE_CACHE.get(tableIdentifier.getUniqueId());
			}
			finally {
				RWLOCK.readLock().unlock();
			}
		}
		return tableDetails;
	}

	private static JSONObject collectADSUITableDetails(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
		// The write lock is held across the whole build, including the database queries and the
		// handler loading.
		RWLOCK.writeLock().lock();
		try {
			return getBaseStructureForTable(tableIdentifier);
		}
		catch (BaseStatusCode e) {
			throw e;
		}
		finally {
			RWLOCK.writeLock().unlock();
		}
	}

	/**
	 * For each COLUMNDEFINITION entry with a non-blank DISPLAY_KEY, DISPLAY_NAME is set to the
	 * bundle text, or to "" when the lookup returns the key unchanged. For example, key "a.b" with
	 * no translation gives an empty DISPLAY_NAME. An error on one entry is printed and the
	 * remaining entries are still processed.
	 */
	public static void getLocaleTranslatedColumns(JSONObject tableStructure, Locale locale) {
		try {
			ADSResourceBundle instance = I18N.getInstance().getBundle(locale);
			if (tableStructure.has("COLUMNDEFINITION")) {
				JSONArray coloumnList = tableStructure.getJSONArray("COLUMNDEFINITION");
				for (int i = 0; i < coloumnList.length(); i++) {
					try {
						String keyValue = coloumnList.getJSONObject(i).optString("DISPLAY_KEY", null);
						if (keyValue != null && !keyValue.trim().isEmpty()) {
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

}
