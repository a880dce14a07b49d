/*
 * Supplies column and table metadata for client UI tables and caches it per table. A provider
 * class named in ADSUITableDetails.STRUCTURE_HANDLER_CLASS is loaded by reflection and its
 * retrieveStructure result is stored as a JSON string in the TABLESTRUCTURE_CACHE map, keyed by
 * the table's unique id. The public getters parse that string and return one section
 * (column_properties, table_properties or TABLE_META_PROPERTIES), translating DISPLAY_KEY into
 * DISPLAY_NAME for the caller's locale. editColumn writes HIDDEN or VISIBLE display types to
 * ADSUIColumnConfigurations and then evicts the table's entry, so the next read rebuilds it.
 * Tables listed in ADSUINonCacheableTables are rebuilt on every read.
 */
package com.calvodex.ads.fw.common.table.structure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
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
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.io.IOException;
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

//******************************
//This class gives us the table column metadata
// It builds the structure through the table's structure handler and caches it
//******************************
public class ClientTableStructureHandler {

    public static final String PSEUDO_COLUMNS = "pseudo_columns";
    public static final String ORIGINAL_COLUMNS = "original_columns";
    public static final String COLUMN_PROPERTIES = "column_properties";
    public static final String TABLE_PROPERTIES = "table_properties";

    /**
     * Key of the column array inside the column_properties section; each element may carry
     * DISPLAY_KEY and receives DISPLAY_NAME.
     */
    public static final String COLUMN_DEFINITION = "COLUMNDEFINITION";
    public static final String CUSTOM_COLUMNS = "CUSTOMCOLUMNS";

    public static final String TABLE_NAME = "TABLE_NAME";
    public static final String TABLE_META_PROPERTIES = "TABLE_META_PROPERTIES";

    /**
     * Fair lock: the write lock is held while a provider builds a structure, and the read lock
     * while a cached string is parsed, so parsing waits for any build in progress.
     */
    private static final ReadWriteLock RWLOCK = new ReentrantReadWriteLock(true);

    /**
     * 60 * 60 = 3600, passed as the timeout each time the structure cache map is written back.
     */
    private static final Integer DEFAULT_TIMEOUT = 60 * 60;

    /**
     * Result has TABLE_NAME plus the translated column section under "structure"; if the lookup
     * fails the error is printed and an empty object is returned.
     */
    public static JSONObject getTableStructure(TableUniqueIdentifier tableIdentifier) {//No I18N
        JSONObject tableStructureJsonObject = new JSONObject();

        try {
            JSONObject structure = getColumnConfigurationFromCache(tableIdentifier);

            tableStructureJsonObject.put(TABLE_NAME, tableIdentifier.getTableName());

            // Translation happens after the structure string was stored, so the cache keeps
            // untranslated entries and each locale is applied on read.
            getLocaleTranslatedColumns(structure, tableIdentifier.getLocale());

            tableStructureJsonObject.put("structure", structure);
        } catch (Exception exp) {

            exp.printStackTrace();
        }
        return tableStructureJsonObject;
    }

    /**
     * Returns null when COLUMNDEFINITION is absent or JSON null; any other failure reading it
     * becomes status 65535.
     */
    public static JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        JSONArray resArray;

        JSONObject structure = getColumnConfigurationFromCache(tableIdentifier);

        getLocaleTranslatedColumns(structure, tableIdentifier.getLocale());

        try {
            if (structure.isNull(COLUMN_DEFINITION)) {
                return null;
            } else {
                resArray = structure.getJSONArray(COLUMN_DEFINITION);
            }
        } catch (Exception exp) {
            throw BaseStatusCode.getBaseStatusCode(65535);
        }
        return resArray;
    }

    public static JSONObject getTableProperties(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        JSONObject tableProperties = new JSONObject();
        try {
            JSONObject tableCache = getTableDetailsFromCache(tableIdentifier);
            // getJSONObject throws JSONException when the section is missing or not an object,
            // which becomes status 7427.
            tableProperties = tableCache.getJSONObject(TABLE_PROPERTIES);
        } catch (JSONException exp) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return tableProperties;
    }

    public static JSONObject getTableMetaJSONObject(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        JSONObject tableMetaObj;
        try {
            JSONObject tableCache = getTableDetailsFromCache(tableIdentifier);

            // optJSONObject yields null when the section is absent, so callers get null rather
            // than an error.
            tableMetaObj = tableCache.optJSONObject(TABLE_META_PROPERTIES);
        } catch (Exception exp) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return tableMetaObj;
    }

    public static void removeTableStructureFromCache(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        Map<String, String> tableStructureCache = (HashMap<String, String>) CacheHandler.get("TABLESTRUCTURE_CACHE", false, true);
        if (tableStructureCache != null) {
            // The entry is removed and the whole map is put back, so the cache holds the map
            // without this table.
            tableStructureCache.remove(tableIdentifier.getUniqueId());
            CacheHandler.put("TABLESTRUCTURE_CACHE", tableStructureCache, DEFAULT_TIMEOUT, true);
        }
    }

    public static void removeTableStructureFromCache(String uniqueID) throws BaseStatusCode {
        Map<String, String> tableStructureCache = (HashMap<String, String>) CacheHandler.get("TABLESTRUCTURE_CACHE", false, true);
        if (tableStructureCache != null) {
            tableStructureCache.remove(uniqueID);
            CacheHandler.put("TABLESTRUCTURE_CACHE", tableStructureCache, DEFAULT_TIMEOUT, true);
        }
    }

    /**
     * Empties the map but keeps it in the cache; provider instances in
     * TABLE_STRUCTURE_MODEL_CONTAINER are left as they are.
     */
    public static void clearAllCache() {
        Map<String, String> tableStructureCache = (HashMap<String, String>) CacheHandler.get("TABLESTRUCTURE_CACHE", false, true);
        if (tableStructureCache != null) {
            tableStructureCache.clear();
            CacheHandler.put("TABLESTRUCTURE_CACHE", tableStructureCache, DEFAULT_TIMEOUT, true);
        }
    }

    public static String getStructureHandler(TableUniqueIdentifier tableIdentifier) {

        try {
            Criteria parent = new Criteria(
                    Column.getColumn("ADSUITableDetails", "NAME"),//No I18N
                    tableIdentifier.getTableName(),
                    0);
            SelectQueryImpl tableDetailsQuery = new SelectQueryImpl(Table.getTable("ADSUITableDetails"));//No I18N
            tableDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));//No I18N
            tableDetailsQuery.setCriteria(parent);
            // Any failure here, including no matching table row, is printed and null is returned,
            // which getBaseStructureForTable turns into status 7427.
            DataObject dobj = DBHandler.getPersistenceObject().get(tableDetailsQuery);
            Row row = dobj.getFirstRow("ADSUITableDetails");//No I18N
            return (String) row.get("STRUCTURE_HANDLER_CLASS");//No I18N
        } catch (Exception exp) {
            exp.printStackTrace();//No I18N
        }
        return null;
    }

    private static JSONObject getBaseStructureForTable(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        ClientTableStructureProvider model = null;
        Map<String, ClientTableStructureProvider> tableStructureModel;
        tableStructureModel = (HashMap<String, ClientTableStructureProvider>) CacheHandler.get("TABLE_STRUCTURE_MODEL_CONTAINER");

        // Reuses a previously loaded provider for this unique id, so reflection runs only on a
        // miss.
        if (tableStructureModel != null && tableStructureModel.containsKey(tableIdentifier.getUniqueId()) && tableStructureModel.get(tableIdentifier.getUniqueId()) != null) {
            model = tableStructureModel.get(tableIdentifier.getUniqueId());
        }

        if (model == null) {
            String structureHandler = getStructureHandler(tableIdentifier);
            if (structureHandler == null) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }

            try {
                // The named class needs a public no-argument constructor and must be a
                // ClientTableStructureProvider; any reflection or cast failure becomes status
                // 7427.
                Class<?> dynamicStructureClass = Class.forName(structureHandler);
                model = (ClientTableStructureProvider) dynamicStructureClass.getConstructor().newInstance();

                // A fresh map holding only this entry replaces the container, so it keeps at most
                // the most recently loaded provider.
                tableStructureModel = new HashMap<>();
                tableStructureModel.put(tableIdentifier.getUniqueId(), model);

                CacheHandler.put("TABLE_STRUCTURE_MODEL_CONTAINER", tableStructureModel);
            } catch (Exception exp) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
        }

        return model.retrieveStructure(tableIdentifier);
    }

    private static JSONObject getColumnConfigurationFromCache(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        JSONObject structure = new JSONObject();
        try {
            JSONObject tableCache = getTableDetailsFromCache(tableIdentifier);

            structure = tableCache.getJSONObject(ClientTableStructureHandler.COLUMN_PROPERTIES);
        } catch (JSONException exp) {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return structure;
    }

    private static JSONObject getTableDetailsFromCache(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        JSONObject tableDetails = null;

        // The local list stays null on the call that triggers the load, so on a cache miss during
        // that first call the built details are returned but not stored, because the check below
        // needs a non-null list.
        ArrayList<String> nonCacheableTables = (ArrayList<String>) CacheHandler.get("NON_CACHEABLE_TABLES");
        if (nonCacheableTables == null) {
            getNonCacheableTables();
        }

        Map<String, String> tableStructureCache = (HashMap<String, String>) CacheHandler.get("TABLESTRUCTURE_CACHE", false, true);
        if (tableStructureCache == null) {
            tableStructureCache = new HashMap<>();
        }

        // The containsKey check runs outside the lock, so two threads can both miss and each build
        // and store the structure.
        if (tableStructureCache.containsKey(tableIdentifier.getUniqueId())) {
            RWLOCK.readLock().lock();
            try {
                tableDetails = new JSONObject(tableStructureCache.get(tableIdentifier.getUniqueId()));
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                RWLOCK.readLock().unlock();
            }
        } else {
            tableDetails = collectADSUITableDetails(tableIdentifier);

            // Only tables not listed as non-cacheable are stored in the cache
            if (nonCacheableTables != null && !nonCacheableTables.contains(tableIdentifier.getTableName())) {
                // Stored as a string, so every read parses a separate JSONObject and changes
                // callers make to it do not reach the cache.
                tableStructureCache.put(tableIdentifier.getUniqueId(), tableDetails.toString());
                CacheHandler.put("TABLESTRUCTURE_CACHE", tableStructureCache, DEFAULT_TIMEOUT, true);
            }
        }
        return tableDetails;
    }

    private static JSONObject collectADSUITableDetails(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        // Serializes structure builds across threads and keeps readers from parsing while a build
        // runs.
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
     * For each column with a non-blank DISPLAY_KEY, sets DISPLAY_NAME in place; a failure on one
     * column is printed and the loop moves on to the next.
     */
    public static void getLocaleTranslatedColumns(JSONObject tableStructure, Locale locale) {
        try {
            ADSResourceBundle instance = I18N.getInstance().getBundle(locale);
            if (tableStructure.has(COLUMN_DEFINITION)) {
                JSONArray coloumnList = tableStructure.getJSONArray(COLUMN_DEFINITION);
                for (int i = 0; i < coloumnList.length(); i++) {
                    try {
                        String keyValue = coloumnList.getJSONObject(i).optString("DISPLAY_KEY", null);
                        if (keyValue != null && !keyValue.trim().isEmpty()) {
                            String localeString = instance.getString(keyValue);
                            // When the bundle returns the key itself, for example "col.name" for
                            // "col.name", DISPLAY_NAME becomes "" rather than the raw key.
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

    /**
     * Errors are returned as status values, not thrown: a null or empty request gives 7427, a JSON
     * error 7427, other failures 7429, success 0.
     */
    public static BaseStatusCode editColumn(JSONObject reqJsonObject, Locale locale) throws IOException {

        if (reqJsonObject != null && reqJsonObject.length() > 0) {
            try {
                TableUniqueIdentifier tableIdentifier = new TableUniqueIdentifier(reqJsonObject, locale);

                if (reqJsonObject.has("HIDDEN")) {
                    Long[] hiddenColumns = JSONUtil.toLongArray(reqJsonObject.getJSONArray("HIDDEN"));

                    if (hiddenColumns.length > 0) {
                        updateColumn(hiddenColumns, "HIDDEN");
                    }
                }
                // HIDDEN is applied before VISIBLE, so a config id listed in both ends up VISIBLE.
                if (reqJsonObject.has("VISIBLE")) {
                    Long[] visibleColumns = JSONUtil.toLongArray(reqJsonObject.getJSONArray("VISIBLE"));

                    if (visibleColumns.length > 0) {
                        updateColumn(visibleColumns, "VISIBLE");
                    }
                }

                // Evicts after the updates so the next read rebuilds the structure with the new
                // display types.
                removeTableStructureFromCache(tableIdentifier);

                return BaseStatusCode.getBaseStatusCode(0);
            } catch (BaseStatusCode e) {
                e.printStackTrace();
                return e;
            } catch (JSONException e) {
                e.printStackTrace();
                return BaseStatusCode.getBaseStatusCode(7427);

            } catch (Exception e) {
                e.printStackTrace();
                return BaseStatusCode.getBaseStatusCode(7429);
            }
        }
        return BaseStatusCode.getBaseStatusCode(7427);
    }

    /**
     * Sets COLUMN_DISPLAY_TYPE to displayType on every ADSUIColumnConfigurations row whose
     * CONFIG_ID is in the array, in one update; a DataAccessException becomes status 7429.
     */
    private static void updateColumn(Long[] columnConfigIDs, String displayType) throws Exception {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSUIColumnConfigurations");
            Criteria criteria = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "CONFIG_ID"), columnConfigIDs, 8);//No I18N
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("COLUMN_DISPLAY_TYPE", displayType);

            DBHandler.getPersistenceObject().update(updateQuery);
        } catch (
                DataAccessException e) {
            e.printStackTrace();
            throw BaseStatusCode.getBaseStatusCode(7429);
        }
    }

    /**
     * Collects the NAME of each table referenced from ADSUINonCacheableTables through TABLEID and
     * caches the list; on a DataAccessException nothing is cached, so the next cache read tries
     * again.
     */
    private static void getNonCacheableTables() {

        ArrayList<String> nonCacheableTables = new ArrayList<String>();

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUINonCacheableTables"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));

        selectQuery.addJoin(new Join("ADSUINonCacheableTables", "ADSUITableDetails", new String[]{"TABLEID"}, new String[]{"TABLEID"}, 2));

        try {
            Iterator it = CommonUtil.getPersistence().get(selectQuery).getRows("ADSUITableDetails");
            while (it.hasNext()) {
                Row row = (Row) it.next();
                nonCacheableTables.add(row.get("NAME").toString());
            }
            CacheHandler.put("NON_CACHEABLE_TABLES", nonCacheableTables);
        } catch (DataAccessException e) {
            e.printStackTrace();
        }
    }
}
