/*
 * Builds per-table UI structure JSON (column definitions, table properties and meta properties)
 * and keeps each table's details as a JSON string in a shared cache map keyed by the table's
 * unique id. A read first checks that map; on a miss, a provider class named in the
 * ADSUITableDetails row is instantiated by reflection, remembered, and asked for the structure,
 * which is cached unless the table appears in the non-cacheable list. Public readers then pick a
 * sub-object, apply provider modifications and fill DISPLAY_NAME from the locale's resource
 * bundle. Column visibility edits update ADSUIColumnConfigurations and drop the table's cache
 * entry so the next read rebuilds it.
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
import com.calvodex.ads.fw.common.table.filter.ADSUITableFilterDataProvider;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains methods used to get table structure
 */
public class ClientTableStructureHandler
{
    private static final Logger LOGGER = Logger.getLogger(ClientTableStructureHandler.class.getName()) ;

    public static final String PSEUDO_COLUMNS = "pseudo_columns";
    public static final String ORIGINAL_COLUMNS = "original_columns";
    /**
     * Keys of the details object a provider returns: column properties, table properties and table
     * meta properties, with COLUMNDEFINITION being the column array inside the column properties.
     */
    public static final String COLUMN_PROPERTIES = "column_properties";
    public static final String TABLE_PROPERTIES = "table_properties";
    public static final String COLUMN_DEFINITION = "COLUMNDEFINITION";
    public static final String CUSTOM_COLUMNS = "CUSTOMCOLUMNS";
    public static final String TABLE_NAME = "TABLE_NAME";
    public static final String TABLE_META_PROPERTIES = "TABLE_META_PROPERTIES";

    /**
     * Fair lock: the write lock wraps building details (including provider instantiation), the
     * read lock wraps parsing a cached string.
     */
    private static final ReadWriteLock RWLOCK = new ReentrantReadWriteLock(true);
    /**
     * Passed as the timeout argument each time the structure cache map is written back.
     */
    private static final Long DEFAULT_TIMEOUT=Long.valueOf(3600);

    // Table identifier Vs structure provider

    private static HashMap<String, ClientTableStructureProvider> tableStructureModelContainer = new HashMap<String, ClientTableStructureProvider>();



    /**
     * gets table structure for particular table
     * @param tableIdentifier identifier of the requested table
     * @return table structure in JSON
     */
    public static JSONObject getTableStructure(TableUniqueIdentifier tableIdentifier)
    {
        JSONObject tableStructureJsonObject=new JSONObject();
        try
        {
            JSONObject structure=getColumnConfigurationFromCache(tableIdentifier);

            // The container is filled under the unique id, but a provider stored under the table
            // name is preferred here.
            ClientTableStructureProvider model = tableStructureModelContainer.get(tableIdentifier.getTableName());
            if(model==null) {
                model = tableStructureModelContainer.get(tableIdentifier.getUniqueId());
            }
            if(model!=null)
            {
                // The returned object is not used, so only changes a provider makes to the passed
                // structure reach the result.
                model.handleStructureModifications(tableIdentifier, structure);
            }
            tableStructureJsonObject.put(TABLE_NAME, tableIdentifier.getTableName());

            // Safe to mutate because the structure was parsed from or built for this call; the
            // cache keeps only the string form.
            getLocaleTranslatedColumns(structure,tableIdentifier.getLocale());
            
            tableStructureJsonObject.put("structure",structure);
        }
        catch(Exception exp)
        {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting table data structure", exp);
        }
        // Any failure is logged and yields an object holding at most TABLE_NAME, without a
        // "structure" key.
        return tableStructureJsonObject;
    }

    /**
     * Adds conversionLocale to the caller's request object before delegating, so the request is
     * changed even if the filter lookup fails; failures give null.
     */
    public static JSONArray getTableFilterStructure(TableUniqueIdentifier tableIdentifier, Long userID, JSONObject request)
    {
    	try
        {
            request.put("conversionLocale", tableIdentifier.getLocale());
    		return ADSUITableFilterDataProvider.getFilters(userID, tableIdentifier.getTableName(), request);
        }
    	catch(Exception exp)
        {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting table filter structure", exp);
    	}
    	return null;
    }
    
    /**
     * Translation runs before the check, so the returned array already carries DISPLAY_NAME
     * values; a missing or JSON-null COLUMNDEFINITION gives null rather than an error.
     */
    public static JSONArray getColumnDefinition(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
    {
        JSONObject structure=getColumnConfigurationFromCache(tableIdentifier);

        getLocaleTranslatedColumns(structure,tableIdentifier.getLocale());

        try
        {
            if(structure.isNull(COLUMN_DEFINITION)) {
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
     * A details object without a table_properties object causes a JSONException, reported as
     * status 7427.
     */
    public static JSONObject getTableProperties(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
    {
        JSONObject tableProperties=new JSONObject();
        try
        {
            JSONObject tableCache=getTableDetailsFromCache(tableIdentifier);
            tableProperties=tableCache.getJSONObject(TABLE_PROPERTIES);
        }
        catch(JSONException exp)
        {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
        return tableProperties;
    }

    /**
     * Unlike table properties, a missing meta entry is not an error and gives null.
     */
    public static JSONObject getTableMetaJSONObject(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        try {
            JSONObject tableCache=getTableDetailsFromCache(tableIdentifier);
            JSONObject tableMetaObj = tableCache.optJSONObject(TABLE_META_PROPERTIES);
            return tableMetaObj;
        }
        catch (Exception exp){
            throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }



    public static void removeTableStructureFromCache(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode {
        // The cache holds a map of unique id to serialized details; it is read, changed and
        // written back whole.
        Map<String, String> tableStructureCache =(HashMap<String, String>)CacheHandler.get("TABLESTRUCTURE_CACHE",Boolean.FALSE, true);
        if(tableStructureCache!=null)
        {
            tableStructureCache.remove(tableIdentifier.getUniqueId());
            CacheHandler.put("TABLESTRUCTURE_CACHE",tableStructureCache,DEFAULT_TIMEOUT,Boolean.TRUE,true);
        }
    }

    /**
     * Same as the identifier overload, for callers that hold only the unique id.
     */
    public static void removeTableStructureFromCache(String uniqueID) throws BaseStatusCode {
        Map<String, String> tableStructureCache =(HashMap<String, String>)CacheHandler.get("TABLESTRUCTURE_CACHE",Boolean.FALSE, true);
        if(tableStructureCache!=null)
        {
            tableStructureCache.remove(uniqueID);
            CacheHandler.put("TABLESTRUCTURE_CACHE",tableStructureCache,DEFAULT_TIMEOUT,Boolean.TRUE,true);
        }
    }

    /**
     * Empties the map but keeps it in the cache, so later reads see misses and rebuild each table.
     */
    public static void clearAllCache(){
        Map<String, String> tableStructureCache =(HashMap<String, String>)CacheHandler.get("TABLESTRUCTURE_CACHE",Boolean.FALSE, true);
        if(tableStructureCache!=null)
        {
            tableStructureCache.clear();
            CacheHandler.put("TABLESTRUCTURE_CACHE",tableStructureCache,DEFAULT_TIMEOUT,Boolean.TRUE,true);
        }
    }

    public static String getStructureHandler(TableUniqueIdentifier tableIdentifier)
    {
        try
        {
            // Selects the ADSUITableDetails row whose NAME is the table name; only the first
            // matching row is used.
            Criteria parent = new Criteria(Column.getColumn("ADSUITableDetails", "NAME"),
                    tableIdentifier.getTableName(), 0);
            SelectQueryImpl tableDetailsQuery = new SelectQueryImpl(Table.getTable("ADSUITableDetails"));
            tableDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
            tableDetailsQuery.setCriteria(parent);
            DataObject dobj = DBHandler.getPersistenceObject().get(tableDetailsQuery);
            Row row = dobj.getFirstRow("ADSUITableDetails");
            // No row, a query failure or a cast failure all end in the catch and return null,
            // which callers treat as "no handler".
            return (String) row.get("STRUCTURE_HANDLER_CLASS");
        }
        catch(Exception exp)
        {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting structure handler class", exp);
            return null;
        }
    }


    /**
     * Resolves the provider by unique id, creating and storing one on first use, then asks it for
     * the full details object.
     */
    private static JSONObject getBaseStructureForTable(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
    {
        ClientTableStructureProvider model=null;
        if(tableStructureModelContainer != null
                && tableStructureModelContainer.containsKey(tableIdentifier.getUniqueId())
                && tableStructureModelContainer.get(tableIdentifier.getUniqueId())!=null)
        {
            model = tableStructureModelContainer.get(tableIdentifier.getUniqueId());
        }
        if(model==null)
        {
            // Null here means no handler class is configured or the lookup failed; both become
            // status 7427.
            String structureHandler=getStructureHandler(tableIdentifier);
            if(structureHandler==null)
            {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }

            try
            {
                // The class is loaded through WhitelistedReflectionHandler checked against the
                // provider interface name and needs a public no-argument constructor; any failure
                // becomes status 7427.
                model = (ClientTableStructureProvider)new WhitelistedReflectionHandler().forName(structureHandler, "", ClientTableStructureProvider.class.getName()).getConstructor().newInstance();
                // Later calls for the same unique id reuse this instance instead of reading the
                // database again.
                tableStructureModelContainer.put(tableIdentifier.getUniqueId(),model);
            }
            catch(Exception exp)
            {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
        }

        return model.retrieveStructure(tableIdentifier);
    }

    private static JSONObject getColumnConfigurationFromCache(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
    {
        JSONObject structure=new JSONObject();
        try
        {
            JSONObject tableCache=getTableDetailsFromCache(tableIdentifier);
            // A details object with no column_properties object causes a JSONException, mapped to
            // 7427.
            structure = tableCache.getJSONObject(COLUMN_PROPERTIES);
        }
        catch(JSONException exp)
        {
            throw BaseStatusCode.getBaseStatusCode(7427);
        }

        return structure;
    }




    /**
     * Returns a fresh JSONObject per call, either just built or parsed from the cached string; a
     * parse failure is logged and returns null.
     */
    private static JSONObject getTableDetailsFromCache(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
    {
        JSONObject tableDetails = null;
        ArrayList<String> nonCacheableTables = (ArrayList<String>)CacheHandler.get("NON_CACHEABLE_TABLES");
        if(nonCacheableTables==null)
        {
            // This stores the list in the cache but leaves the local variable null, so on this
            // call the built details are not cached; a later call finds the list and caches them.
            getNonCacheableTables();
        }
        // A missing map is replaced by an empty one, so the first built entry creates the map when
        // it is put back.
        Map<String, String> tableStructureCache = (HashMap<String, String>)CacheHandler.get("TABLESTRUCTURE_CACHE",Boolean.FALSE, true);

        if(tableStructureCache==null)
        {
            tableStructureCache = new HashMap<String, String>();
        }
        if(!tableStructureCache.containsKey(tableIdentifier.getUniqueId())) {
            tableDetails = collectADSUITableDetails(tableIdentifier);
            // Tables named in the non-cacheable list are rebuilt on every call.
            if(nonCacheableTables != null && !nonCacheableTables.contains(tableIdentifier.getTableName()))
            {
                tableStructureCache.put(tableIdentifier.getUniqueId(), tableDetails.toString());
                CacheHandler.put("TABLESTRUCTURE_CACHE",tableStructureCache,DEFAULT_TIMEOUT,Boolean.TRUE,true);
            }
        }
        else
        {
            RWLOCK.readLock().lock();
            try
            {
                // Parsing the stored string gives each caller its own copy, so in-place
                // translation or provider edits never alter the cache.
                tableDetails = new JSONObject(tableStructureCache.get(tableIdentifier.getUniqueId()));
            }
            catch(JSONException exp)
            {
                LOGGER.log(Level.SEVERE,"Exception occurred while getting table details from cache", exp);
            }
            finally
            {
                RWLOCK.readLock().unlock();
            }
        }

        return tableDetails;
    }

    private static JSONObject collectADSUITableDetails(TableUniqueIdentifier tableIdentifier) throws BaseStatusCode
    {
        // Serializes details building with cache reads and with other builds, guarding the plain
        // HashMap of providers as it is filled here.
        RWLOCK.writeLock().lock();
        try
        {
            return getBaseStructureForTable(tableIdentifier);
        }
        catch(BaseStatusCode e)
        {
            throw e;
        }
        finally
        {
            RWLOCK.writeLock().unlock();
        }
    }

    /**
     * Fills DISPLAY_NAME in place for each COLUMNDEFINITION entry whose DISPLAY_KEY is not blank;
     * entries without a key are left untouched.
     */
    public static void getLocaleTranslatedColumns( JSONObject structure, Locale locale )
    {
        try
        {
            ADSResourceBundle instance = I18N.getInstance().getBundle( locale );
            if ( structure.has( COLUMN_DEFINITION ) )
            {
                JSONArray coloumnList = structure.getJSONArray( COLUMN_DEFINITION );
                for( int j = 0; j < coloumnList.length() ; j++ )
                {
                    try
                    {
                        String keyValue = coloumnList.getJSONObject( j ).optString( "DISPLAY_KEY", null );
                        if ( keyValue != null && !keyValue.trim().isEmpty() )
                        {
                            String localeString=instance.getString(keyValue);
                            // A bundle result equal to the key is treated as untranslated: key
                            // "col.name" returning "col.name" stores "", while returning "Name"
                            // stores "Name".
                            localeString = localeString.equals( keyValue ) ? "" : localeString;
                            coloumnList.getJSONObject( j ).put( "DISPLAY_NAME", localeString );
                        }
                    }
                    catch( Exception exp )
                    {
                        // A bad entry is logged and skipped so the rest of the columns are still
                        // translated.
                        LOGGER.log(Level.SEVERE,"Exception occurred while getting locale translated columns", exp);
                    }
                }
            }
        }
        catch( Exception exp )
        {
            LOGGER.log(Level.SEVERE,"Exception occurred while getting locale translated columns", exp);
        }
    }

    /**
     * Returns a status instead of throwing: 0 on success, the thrown status as is, 7427 for JSON
     * errors or an empty request, 7429 for other failures.
     */
    public static BaseStatusCode editColumn( JSONObject reqJsonObject, Locale locale )throws IOException {
        if(reqJsonObject!=null && reqJsonObject.length()>0)
        {
            try
            {


                // Built before any update, so if it throws no column is changed.
                TableUniqueIdentifier tableIdentifier=new TableUniqueIdentifier(reqJsonObject,locale);
                if(reqJsonObject.has("HIDDEN"))
                {
                    Long[] hiddenColumns=JSONUtil.toLongArray(reqJsonObject.getJSONArray("HIDDEN"));
                    if(hiddenColumns.length>0)
                    {
                        updateColumn(hiddenColumns,"HIDDEN");
                    }
                }
                if(reqJsonObject.has("VISIBLE"))
                {
                    Long[] visibleColumns=JSONUtil.toLongArray(reqJsonObject.getJSONArray("VISIBLE"));
                    if(visibleColumns.length>0)
                    {
                        // Runs after the HIDDEN update, so an id listed in both arrays ends
                        // VISIBLE.
                        updateColumn(visibleColumns,"VISIBLE");
                    }
                }

                // Drops the cached details so the next read rebuilds them with the new display
                // types.
                removeTableStructureFromCache(tableIdentifier);
                return BaseStatusCode.getBaseStatusCode(0);
            }
            catch(BaseStatusCode exp)
            {
                LOGGER.log(Level.SEVERE,"BaseStatusCode Exception occurred while editing column", exp);
                return exp;
            }
            catch(JSONException exp)
            {
                LOGGER.log(Level.SEVERE,"JSONException Exception occurred while editing column", exp);
                return BaseStatusCode.getBaseStatusCode(7427);
            }
            catch(Exception exp)
            {
                LOGGER.log(Level.SEVERE,"Exception occurred while editing column", exp);
                return BaseStatusCode.getBaseStatusCode(7429);
            }
        }
        else
        {
            return BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Sets COLUMN_DISPLAY_TYPE to the given value on every ADSUIColumnConfigurations row whose
     * CONFIG_ID is in the array, in one update query.
     */
    private static void updateColumn(Long[] columnConfigIDs,String displayType) throws Exception
    {
        try
        {
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSUIColumnConfigurations");
            Criteria criteria = new Criteria(Column.getColumn("ADSUIColumnConfigurations", "CONFIG_ID"), columnConfigIDs, 8);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn("COLUMN_DISPLAY_TYPE",displayType);
            DBHandler.getPersistenceObject().update(updateQuery);
        }
        catch(DataAccessException exp)
        {
            LOGGER.log(Level.SEVERE,"Exception occurred while updating columns", exp);
            // Only data access errors become 7429 here; other exceptions propagate, and editColumn
            // also maps them to 7429.
            throw BaseStatusCode.getBaseStatusCode(7429);
        }

    }


    /**
     * Collects names of tables that must not be cached and stores them under NON_CACHEABLE_TABLES.
     */
    private static void getNonCacheableTables()
    {
        ArrayList<String> nonCacheableTables = new ArrayList<String>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUINonCacheableTables"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        // Joins on TABLEID so each non-cacheable entry can be read back as its ADSUITableDetails
        // NAME.
        selectQuery.addJoin(new Join("ADSUINonCacheableTables", "ADSUITableDetails", new String[]{"TABLEID"}, new String[]{"TABLEID"}, 2));

        try
        {
            Iterator it = CommonUtil.getPersistence().get(selectQuery).getRows("ADSUITableDetails");
            while (it.hasNext())
            {
                Row row = (Row)it.next();
                nonCacheableTables.add(row.get("NAME").toString());
            }
            CacheHandler.put("NON_CACHEABLE_TABLES", nonCacheableTables);
        }
        catch ( DataAccessException exp)
        {
            // On failure nothing is stored, so the next details lookup queries again.
            LOGGER.log(Level.SEVERE,"Exception occurred while getting non-cacheable tables", exp);
        }
    }
}
