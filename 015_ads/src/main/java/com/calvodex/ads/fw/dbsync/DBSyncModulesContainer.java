/*
 * Reads the database-sync configuration and bookkeeping tables through Persistence and returns
 * them as lists, maps and JSON objects for the sync components. A settings row is loaded on first
 * use into a static JSONObject, and the class names stored there are turned into Publisher,
 * Subscriber, Distributor and Executor instances by reflection. Module metadata (modules, module
 * columns, table and column filters, reference tables and columns) is joined into publication
 * criteria and per-column detail objects, and four static maps cache per-module and per-column
 * answers. getColumnValue and getColumnValueForExecutor use those details as a pair: the first
 * turns a referencing value into "~"-joined reference values, and the second looks the referenced
 * key up again. Last-read event ids are read and written per product in the distribution and
 * subscription tables.
 */
package com.calvodex.ads.fw.dbsync;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.mickey3.np.meta.db.FKDefn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static. The cache maps are plain HashMaps that fill on the first request for a
 * key, and nothing in this class clears them, so metadata changed later is not seen by the cached
 * lookups.
 */
public class DBSyncModulesContainer {

    private static java.util.logging.Logger out = java.util.logging.Logger.getLogger("ADSDBSyncLogger");

    /**
     * Cache for getColumnSyncDetails, keyed by table name and column name joined with no
     * separator. A null result is cached too, so a column that matched no metadata keeps returning
     * null.
     */
    private static Map<String, JSONObject> tableColumnMap = new HashMap<>();
    /**
     * Cache for getColumnSyncDetailsForModule, keyed by module name and module column name joined
     * with no separator.
     */
    private static Map<String, JSONObject> moduleColumnMap = new HashMap<>();
    private static Map<String, String> referenceMap = new HashMap<>();
    /**
     * Keyed by module name. Each value is the list of column-filter column names that
     * getUniqueTableColumnsForModule found for that module.
     */
    private static Map<String, List<String>> tableUniqueColumnsMap = new HashMap<>();
    /**
     * Keyed by module name. Each value is the list of unique module column names from
     * getUniqueModuleColumnsForModule.
     */
    private static Map<String, List<String>> moduleUniqueColumnsMap = new HashMap<>();
    /**
     * Stays null until the first getSynchronizationObject call. After that it maps each column
     * name of the settings row to its value as a string.
     */
    private static JSONObject synchronizationDetails = null;

    /**
     * Collects TABLE_NAME from every ADSDBSTableFilter row, in the order the DataObject returns
     * them. On any exception the stack trace is printed and the list built so far is returned,
     * which may be empty.
     */
    public static List getPublicationTables() {
        List publicationTables = new ArrayList();
        try {
            Persistence p = CommonUtil.getPersistence();
            DataObject dataObject = p.get("ADSDBSTableFilter", (Criteria) null);
            Iterator iterator = dataObject.getRows("ADSDBSTableFilter"); // No I18N
            Row row = null;
            while (iterator.hasNext()) {
                row = (Row) iterator.next();
                publicationTables.add((String) row.get("TABLE_NAME")); // No I18N
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return publicationTables;

    }

    /**
     * Each of the four component getters creates a new instance on every call from the class name
     * in its settings column. They return null if the settings cannot be loaded or the class
     * cannot be instantiated.
     */
    public static Publisher getPublisher() {
        return (Publisher) getSynchronizationObject("PUBLISHER_CLASS");
    }

    public static Subscriber getSubscriber() {
        return (Subscriber) getSynchronizationObject("SUBSCRIBER_CLASS");
    }

    public static Distributor getDistributor() {
        return (Distributor) getSynchronizationObject("DISTRIBUTOR_CLASS");
    }

    public static Executor getExecutor() {
        return (Executor) getSynchronizationObject("EXECUTOR_CLASS");
    }

    /**
     * The settings value is stored as a string. getBoolean accepts "true" or "false" in any case,
     * and parseBoolean then yields true only for true.
     */
    public static Boolean canRepublish() {
        return Boolean.parseBoolean(getSynchronizationObject("REPUBLISH").toString());
    }

    /**
     * The three LOG_FILE settings are returned as raw strings. With org.json, putting a null value
     * removes the key, so a setting that could not be read is left out of the result.
     */
    public static JSONObject getLogFileConfiguration() throws Exception {
        JSONObject result = new JSONObject();
        result.put("LOG_FILE_PATH", getSynchronizationObject("LOG_FILE_PATH"));
        result.put("LOG_FILE_NAME", getSynchronizationObject("LOG_FILE_NAME"));
        result.put("LOG_FILE_SIZE", getSynchronizationObject("LOG_FILE_SIZE"));
        return result;
    }

    /**
     * Chooses how to interpret the setting from the key. A key containing "LOG_FILE" returns the
     * string, "REPUBLISH" returns a Boolean, and any other key is taken as a class name and
     * instantiated; for example "PUBLISHER_CLASS" leads to getString and then createInstance. Any
     * failure is printed and null is returned.
     */
    private static Object getSynchronizationObject(String requestType) {

        Object result = null;
        try {
            // The settings are loaded lazily. If loading fails the field stays null, getString
            // then throws, the catch returns null, and the next call tries to load again.
            if (synchronizationDetails == null) {
                initializeSyncDetails();
            }
            // indexOf matches any key that contains "LOG_FILE", not only keys that equal it, and
            // the REPUBLISH check has to come before instance creation.
            if (requestType.indexOf("LOG_FILE") == -1 && !requestType.equals("REPUBLISH")) {//no I18N
                String data = synchronizationDetails.getString(requestType);
                result = createInstance(data);
            } else if (requestType.equals("REPUBLISH")) {//NO I18N
                Boolean data = synchronizationDetails.getBoolean(requestType);
                result = data;
            } else {
                result = synchronizationDetails.getString(requestType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the settings table and publishes the result only once it is fully built. Exceptions
     * are printed, and the cached details are left as they were.
     */
    private static void initializeSyncDetails() {
        try {
            Persistence p = CommonUtil.getPersistence();
            DataObject dataObject = p.get("ADSDBSynchronization", (Criteria) null);
            // Only the first row of the settings table is used, and every non-null column is stored
            // as its string form.
            Row row = dataObject.getFirstRow("ADSDBSynchronization");   // No I18N
            List columns = row.getColumns();
            JSONObject details = new JSONObject();
            for (Object column : columns) {
                String columnName = column.toString();
                Object value = row.get(columnName);
                // A null column value removes the key rather than storing JSON null. A later
                // getString on that key throws, and getSynchronizationObject turns that into a
                // null result.
                details.put(columnName, value == null ? null : value.toString());
            }
            // The field is assigned only after every column has been copied, so readers never see
            // a partly filled settings object.
            synchronizationDetails = details;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Class.forName followed by newInstance requires the named class to have an accessible
     * no-argument constructor. Checked exceptions from the constructor pass straight through to
     * the caller's catch.
     */
    private static Object createInstance(String className) throws Exception {
        return Class.forName(className).newInstance();
    }

    /**
     * Builds one JSON object per module, holding TABLE_NAME, ALLOWED_OPERATION and COLUMNS, and
     * keys the result by table name. All four tables are fetched in a single call and then joined
     * in memory with Criteria on the DataObject: module, then its table filter, then module
     * columns, then their column filters.
     */
    public static Map getPublicationCriteriaMap() {
        Map<String, JSONObject> result = new HashMap();
        try {
            List<String> tables = new ArrayList();
            tables.add("ADSDBSyncModules");
            tables.add("ADSDBSyncModuleColumns");
            tables.add("ADSDBSTableFilter");
            tables.add("ADSDBSColumnFilter");
            DataObject dataObject = CommonUtil.getPersistence().get(tables, (Criteria) null);
            Iterator moduleRows = dataObject.getRows("ADSDBSyncModules");
            Iterator iterator = null;
            Row moduleRow = null;
            Row moduleColumn = null;
            Row tableFilterRow = null;
            Row columnFilterRow = null;
            Long moduleId, moduleColumnId;
            JSONObject publicationCriteria = null;

            while (moduleRows.hasNext()) {
                publicationCriteria = new JSONObject();
                moduleRow = (Row) moduleRows.next();
                moduleId = (Long) moduleRow.get("DBS_MODULE_ID");// No I18N
                // getRow takes the first table-filter row for the module, so each module is read
                // as publishing exactly one table.
                tableFilterRow = dataObject.getRow("ADSDBSTableFilter", new Criteria(Column.getColumn("ADSDBSTableFilter", "DBS_MODULE_ID"), moduleId, QueryConstants.EQUAL)); // No I18N
                publicationCriteria.put("TABLE_NAME", (String) tableFilterRow.get("TABLE_NAME")); // No I18N
                // ALLOWED_OPERATIONS is stored as its string form, whatever its column type.
                publicationCriteria.put("ALLOWED_OPERATION", tableFilterRow.get("ALLOWED_OPERATIONS").toString());// NO I18N
                iterator = dataObject.getRows("ADSDBSyncModuleColumns", new Criteria(Column.getColumn("ADSDBSyncModuleColumns", "DBS_MODULE_ID"), moduleId, QueryConstants.EQUAL)); // No I18N

                while (iterator.hasNext()) {
                    moduleColumn = (Row) iterator.next();
                    moduleColumnId = (Long) moduleColumn.get("DBS_MODULE_COLUMN_ID");
                    Iterator columnFilterRows = dataObject.getRows("ADSDBSColumnFilter", new Criteria(Column.getColumn("ADSDBSColumnFilter", "DBS_MODULE_COLUMN_ID"), moduleColumnId, QueryConstants.EQUAL)); // No I18N

                    while (columnFilterRows.hasNext()) {
                        columnFilterRow = (Row) columnFilterRows.next();
                        // accumulate stores the first name as a plain string and turns the key
                        // into an array on the second. One filtered column gives "COLUMNS":"NAME",
                        // two give ["NAME","EMAIL"], and none leaves the key out, so readers must
                        // handle all three shapes.
                        publicationCriteria.accumulate("COLUMNS", (String) columnFilterRow.get("COLUMN_NAME"));// No I18N
                    }
                }
                // When two modules publish the same table, the module read later replaces the
                // earlier entry.
                result.put(publicationCriteria.getString("TABLE_NAME"), publicationCriteria); // No I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns LAST_EVENT_ID from every distribution row without the product it belongs to. Each
     * value is cast to String.
     */
    public static List<String> getDistributedEventIdList() {
        List<String> distributedEventIndexList = new ArrayList<>();
        try {
            String tableName = "ADSDBSyncDistribution";
            Persistence p = CommonUtil.getPersistence();
            DataObject dataObject = p.get(tableName, (Criteria) null);
            Iterator iterator = dataObject.getRows(tableName); // No I18N
            Row row = null;
            while (iterator.hasNext()) {
                row = (Row) iterator.next();
                distributedEventIndexList.add((String) row.get("LAST_EVENT_ID")); // No I18N
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return distributedEventIndexList;
    }

    /**
     * Only updates an existing distribution row for the product; it never inserts one, so an
     * unknown product returns false. The string event id is converted to the column's declared
     * type before it is set, and only the first matching row is changed.
     */
    public static boolean storeDistributionDetails(Long productId, String lastReadEvent) {
        boolean result = false;
        try {
            String tableName = "ADSDBSyncDistribution"; // NO I18N
            Criteria criteria = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productId, QueryConstants.EQUAL); // NO I18N
            Persistence p = CommonUtil.getPersistence();
            DataObject dataObject = p.get(tableName, criteria);
            Row row = null;
            // containsTable is false when the criteria matched no row, which is the case that
            // returns false without writing.
            if (dataObject.containsTable(tableName)) {
                row = dataObject.getFirstRow(tableName);  // No I18N
                row.set("LAST_EVENT_ID", MetaDataUtil.convert(lastReadEvent, row.getColumnType("LAST_EVENT_ID")));
                dataObject.updateRow(row);
                p.update(dataObject);
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Maps each subscription row's PRODUCT_ID, as a string, to its LAST_EVENT_ID string. The
     * variable called serverName holds the product id. If ids repeat, the later row wins.
     */
    public static Map<String, String> getLastSubscriptionDetails() {
        Map<String, String> result = new HashMap();
        try {
            Persistence p = CommonUtil.getPersistence();
            List tablesList = new ArrayList();
            tablesList.add("ADSDBSyncSubscription");
            tablesList.add("ADSProducts");
            tablesList.add("ADSProductDetails");
            DataObject dataObject = p.get(tablesList, (Criteria) null);
            Iterator iterator = dataObject.getRows("ADSDBSyncSubscription"); // No I18N
            Row row = null;
            while (iterator.hasNext()) {
                row = (Row) iterator.next();
                String serverName = row.get("PRODUCT_ID").toString(); // No I18N
                String transactionIndex = row.get("LAST_EVENT_ID").toString(); // No I18N
                result.put(serverName, transactionIndex);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Updates each entry through the single-product overload. The return value only says that the
     * loop finished, because each entry's own boolean result is not examined.
     */
    public static boolean storeSubscriptionDetails(Map<String, String> serverEventIdMap) {
        boolean result = false;
        try {
            Set<String> keySet = serverEventIdMap.keySet();
            for (String serverName : keySet) {
                String eventId = serverEventIdMap.get(serverName);
                storeSubscriptionDetails(serverName, eventId);
            }
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * The product id is compared as a string against PRODUCT_ID. There is no containsTable check
     * before the first row is read, so any exception raised there, or from using its result, is
     * caught and gives false.
     */
    public static boolean storeSubscriptionDetails(String productId, String lastReadEventId) {
        boolean result = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSDBSyncSubscription", "PRODUCT_ID"), productId, QueryConstants.EQUAL); // NO I18N
            Persistence p = CommonUtil.getPersistence();
            DataObject dataObject = p.get("ADSDBSyncSubscription", criteria);
            Row row = dataObject.getFirstRow("ADSDBSyncSubscription");  // No I18N
            row.set("LAST_EVENT_ID", MetaDataUtil.convert(lastReadEventId, row.getColumnType("LAST_EVENT_ID")));
            dataObject.updateRow(row);
            p.update(dataObject);
            result = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Maps table name to module name. getValue takes TABLE_NAME from the first table-filter row of
     * each module, and when one table serves several modules the last module read wins.
     */
    public static Map<String, String> getTableModuleMap() {
        Map<String, String> tableModuleMap = new HashMap();
        try {
            List<String> tables = new ArrayList();
            tables.add("ADSDBSyncModules");
            tables.add("ADSDBSTableFilter");
            DataObject dataObject = CommonUtil.getPersistence().get(tables, (Criteria) null);
            Iterator moduleRows = dataObject.getRows("ADSDBSyncModules");
            Row moduleRow = null;
            Long moduleId;
            String moduleName, tableName;
            while (moduleRows.hasNext()) {
                moduleRow = (Row) moduleRows.next();
                moduleId = (Long) moduleRow.get("DBS_MODULE_ID");// No I18N
                moduleName = (String) moduleRow.get("MODULE_NAME");
                tableName = (String) dataObject.getValue("ADSDBSTableFilter", "TABLE_NAME", new Criteria(Column.getColumn("ADSDBSTableFilter", "DBS_MODULE_ID"), moduleId, QueryConstants.EQUAL));
                tableModuleMap.put(tableName, moduleName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tableModuleMap;
    }

    /**
     * Returns the table column names (from the column filters) whose module columns are marked
     * IS_UNIQUE, for one module. The answer is cached per module and the cached list object itself
     * is returned, so callers that change it also change the cache.
     */
    public static List<String> getUniqueTableColumnsForModule(String moduleName) {
        if (tableUniqueColumnsMap.containsKey(moduleName)) {
            return tableUniqueColumnsMap.get(moduleName);
        }
        List<String> uniqueColumns = new ArrayList();
        try {
            List<String> tableNames = new ArrayList();
            tableNames.add("ADSDBSyncModules");// No I18N
            tableNames.add("ADSDBSyncModuleColumns");// No I18N
            tableNames.add("ADSDBSColumnFilter");// No I18N
            Persistence p = CommonUtil.getPersistence();
            Criteria criteria = new Criteria(Column.getColumn("ADSDBSyncModules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);// NO I18N;
            // Both conditions go into a single fetch across three tables. Persistence joins the
            // tables, so only column-filter rows linked to unique columns of this module come
            // back.
            criteria = criteria.and(Column.getColumn("ADSDBSyncModuleColumns", "IS_UNIQUE"), true, QueryConstants.EQUAL);// NO I18N;
            DataObject dataObject = p.get(tableNames, criteria);
            Iterator iterator = dataObject.getRows("ADSDBSColumnFilter"); // No I18N
            Row row = null;
            while (iterator.hasNext()) {
                row = (Row) iterator.next();
                uniqueColumns.add((String) row.get("COLUMN_NAME")); // No I18N
            }
            // The cache is written only on success. After a failure the partial list is returned
            // uncached, and the next call queries again.
            tableUniqueColumnsMap.put(moduleName, uniqueColumns);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return uniqueColumns;
    }

    /**
     * For a physical table and column, returns COLUMN_NAME (the table column), MODULE_COLUMN_NAME
     * (the module's name for it), IS_UNIQUE, REFERENCE_TABLES and REFERENCE_COLUMNS. Reference
     * entries are given as "Table.Column". The two reference tables are passed as optional, and
     * each one is checked with containsTable before it is read.
     */
    public static JSONObject getColumnSyncDetails(String tableName, String columnName) {
        JSONObject result = null;
        if (tableColumnMap.containsKey(tableName + columnName)) {
            return tableColumnMap.get(tableName + columnName);
        }
        try {
            List<String> tableNames = new ArrayList();
            Row row = null;
            Iterator iterator = null;
            Map<String, String> referenceTableMap = null;
            tableNames.add("ADSDBSyncModules");// No I18N
            tableNames.add("ADSDBSyncModuleColumns"); // NO I18N
            tableNames.add("ADSDBSReferenceTables");   // NO I18N
            tableNames.add("ADSDBSReferenceColumns");  // NO I18N
            tableNames.add("ADSDBSTableFilter"); // No I18N
            tableNames.add("ADSDBSColumnFilter");//no I18n
            List<String> optionalTableNames = new ArrayList();
            optionalTableNames.add("ADSDBSReferenceTables");
            optionalTableNames.add("ADSDBSReferenceColumns");
            Persistence p = (Persistence) BeanUtil.lookup("Persistence");
            Criteria criteria = new Criteria(Column.getColumn("ADSDBSTableFilter", "TABLE_NAME"), tableName, QueryConstants.EQUAL);//no I18n
            criteria = criteria.and(Column.getColumn("ADSDBSColumnFilter", "COLUMN_NAME"), columnName, QueryConstants.EQUAL); //no I18n;
            DataObject dataObject = p.get(tableNames, optionalTableNames, criteria);
            if (dataObject.containsTable("ADSDBSyncModuleColumns")) {
                result = new JSONObject();
                // Starting both keys as empty arrays makes accumulate append to them, so these
                // keys are always arrays, even when they hold a single reference.
                result.put("REFERENCE_TABLES", new JSONArray());//no I18n
                result.put("REFERENCE_COLUMNS", new JSONArray());//no I18n
                Row columnDetailsRow = dataObject.getFirstRow("ADSDBSyncModuleColumns");
                result.put("COLUMN_NAME", columnName);//NO I18N
                result.put("MODULE_COLUMN_NAME", (String) columnDetailsRow.get("COLUMN_NAME"));//NO I18n
                result.put("IS_UNIQUE", (Boolean) columnDetailsRow.get("IS_UNIQUE")); // No I18N
            }
            if (dataObject.containsTable("ADSDBSReferenceTables")) {
                iterator = dataObject.getRows("ADSDBSReferenceTables");// No I18N
                referenceTableMap = new HashMap<>();
                while (iterator.hasNext()) {
                    row = (Row) iterator.next();
                    // Maps REFERENCE_TABLE_ID to the table name so that reference columns can be
                    // qualified. For example, id 5 to "Users" together with column "NAME" gives
                    // "Users.NAME".
                    referenceTableMap.put(row.get("REFERENCE_TABLE_ID").toString(), row.get("TABLE_NAME").toString()); // No I18N
                    result.accumulate("REFERENCE_TABLES", (String) row.get("TABLE_NAME")); // No I18N
                }
            }
            if (dataObject.containsTable("ADSDBSReferenceColumns")) {
                List referenceColumnList = new ArrayList<>();
                iterator = dataObject.getRows("ADSDBSReferenceColumns");// No I18N
                while (iterator.hasNext()) {
                    row = (Row) iterator.next();
                    String referenceTableName = referenceTableMap.get(row.get("REFERENCE_TABLE_ID").toString());
                    result.accumulate("REFERENCE_COLUMNS", referenceTableName + "." + (String) row.get("COLUMN_NAME")); // No I18N
                }
            }
            // The result is cached even when it is null.
            tableColumnMap.put(tableName + columnName, result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    // Resolves a referenced value into its reference column values, joined with "~".
    public static String getColumnValue(String tableName, String columnName, String columnValue, JSONObject columnSyncDetails) {
        String result = null;
        try {
            JSONArray referenceTables = columnSyncDetails.getJSONArray("REFERENCE_TABLES");// No I18N
            JSONArray referenceColumns = columnSyncDetails.getJSONArray("REFERENCE_COLUMNS");// No I18N
            // With no reference tables, the value passes through unchanged; for example "42"
            // returns "42".
            if (referenceTables == null || referenceTables.length() == 0) {
                result = columnValue;
            } else if (columnValue != null) {
                List<String> referenceTablesList = new ArrayList<>();
                // The source table goes first, and the criteria select the source row by the given
                // value. The reference tables are fetched together with it so that the related
                // rows come back in the same DataObject.
                referenceTablesList.add(tableName);
                for (int i = 0; i < referenceTables.length(); i++) {
                    referenceTablesList.add(referenceTables.getString(i));
                }
                String referencevalue = null;
                Persistence p = (Persistence) BeanUtil.lookup("Persistence");
                Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), columnValue, QueryConstants.EQUAL);
                DataObject dataObject = p.get(referenceTablesList, criteria);
                for (int i = 0; i < referenceColumns.length(); i++) {
                    String referenceColumn = referenceColumns.getString(i);
                    // The dot is escaped because split takes a regex, and each entry must be
                    // exactly "Table.Column".
                    String[] data = referenceColumn.split("\\.");//No I18N
                    String refTable = data[0];
                    String refColumn = data[1];
                    // For each reference column, the value is read from the first row of its table
                    // and appended in REFERENCE_COLUMNS order. For example, Users.NAME = "jdoe"
                    // and Users.DOMAIN = "corp" give "jdoe~corp".
                    Row row = dataObject.getFirstRow(refTable);
                    referencevalue = row.get(refColumn).toString();
                    if (result != null) {
                        result = result + "~" + referencevalue;// No I18N
                    } else {
                        result = referencevalue;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * The inverse of getTableModuleMap: it maps module name to table name, so each module keeps
     * its own entry even when modules share a table.
     */
    public static Map<String, String> getModuleTableMap() {
        Map<String, String> moduleTableMap = new HashMap();
        try {
            List<String> tables = new ArrayList();
            tables.add("ADSDBSyncModules");
            tables.add("ADSDBSTableFilter");
            DataObject dataObject = CommonUtil.getPersistence().get(tables, (Criteria) null);
            Iterator moduleRows = dataObject.getRows("ADSDBSyncModules");
            Row moduleRow = null;
            Long moduleId;
            String moduleName, tableName;
            while (moduleRows.hasNext()) {
                moduleRow = (Row) moduleRows.next();
                moduleId = (Long) moduleRow.get("DBS_MODULE_ID");// No I18N
                moduleName = (String) moduleRow.get("MODULE_NAME");
                tableName = (String) dataObject.getValue("ADSDBSTableFilter", "TABLE_NAME", new Criteria(Column.getColumn("ADSDBSTableFilter", "DBS_MODULE_ID"), moduleId, QueryConstants.EQUAL));
                moduleTableMap.put(moduleName, tableName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return moduleTableMap;
    }

    /**
     * The module-side counterpart of getColumnSyncDetails, looked up by module name and module
     * column name. Here COLUMN_NAME is the column-filter column, and REFERENCE_COLUMNS holds bare
     * column names rather than "Table.Column".
     */
    public static JSONObject getColumnSyncDetailsForModule(String moduleName, String columnName) {
        JSONObject result = null;
        if (moduleColumnMap.containsKey(moduleName + columnName)) {
            return moduleColumnMap.get(moduleName + columnName);
        }
        try {
            List<String> tableNames = new ArrayList();
            Row row = null;
            tableNames.add("ADSDBSyncModules");// No I18N
            tableNames.add("ADSDBSyncModuleColumns"); // NO I18N
            tableNames.add("ADSDBSReferenceTables");   // NO I18N
            tableNames.add("ADSDBSReferenceColumns");  // NO I18N
            tableNames.add("ADSDBSTableFilter"); // No I18N
            tableNames.add("ADSDBSColumnFilter");//no I18n
            List<String> optionalTableNames = new ArrayList();
            optionalTableNames.add("ADSDBSReferenceTables");
            optionalTableNames.add("ADSDBSReferenceColumns");
            Persistence p = (Persistence) BeanUtil.lookup("Persistence");
            Criteria criteria = new Criteria(Column.getColumn("ADSDBSyncModules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("ADSDBSyncModuleColumns", "COLUMN_NAME"), columnName, QueryConstants.EQUAL); // NO I18N
            DataObject dataObject = p.get(tableNames, optionalTableNames, criteria);
            // The result object is created only when a column-filter row matched, and the blocks
            // below add to it.
            if (dataObject.containsTable("ADSDBSColumnFilter")) {
                result = new JSONObject();
                Row columnDetailsRow = dataObject.getFirstRow("ADSDBSColumnFilter");// No I18N
                result.put("COLUMN_NAME", (String) columnDetailsRow.get("COLUMN_NAME"));//No I18N
                result.put("MODULE_COLUMN_NAME", columnName);//no I18N
                result.put("REFERENCE_TABLES", new JSONArray());
                result.put("REFERENCE_COLUMNS", new JSONArray());
            }
            if (dataObject.containsTable("ADSDBSyncModuleColumns")) {
                row = dataObject.getFirstRow("ADSDBSyncModuleColumns");
                // IS_UNIQUE comes from the first matching module-column row.
                result.put("IS_UNIQUE", (Boolean) row.get("IS_UNIQUE")); // No I18N                
            }
            if (dataObject.containsTable("ADSDBSReferenceTables")) {
                List referenceTablesList = new ArrayList<>();
                Iterator iterator = dataObject.getRows("ADSDBSReferenceTables");
                while (iterator.hasNext()) {
                    row = (Row) iterator.next();
                    result.accumulate("REFERENCE_TABLES", (String) row.get("TABLE_NAME"));//no I18N                    
                }
            }
            if (dataObject.containsTable("ADSDBSReferenceColumns")) {
                List referenceColumnList = new ArrayList<>();
                Iterator iterator = dataObject.getRows("ADSDBSReferenceColumns");
                while (iterator.hasNext()) {
                    row = (Row) iterator.next();
                    result.accumulate("REFERENCE_COLUMNS", (String) row.get("COLUMN_NAME")); // No I18N
                }
            }
            // Cached per module and column, including a null result.
            moduleColumnMap.put(moduleName + columnName, result);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Reverses getColumnValue. It splits the "~"-joined value, matches the i-th part against the
     * i-th REFERENCE_COLUMNS entry, ANDs all the conditions, and reads the parent column given by
     * the foreign key on tableName.columnName. For example, "jdoe~corp" with Users.NAME and
     * Users.DOMAIN, and a foreign key to Users.USER_ID, returns that row's USER_ID as a string.
     * REFERENCE_COLUMNS entries must be in "Table.Column" form.
     */
    public static String getColumnValueForExecutor(String tableName, String columnName, String columnValue, JSONObject columnSyncDetails) throws Exception {
        String result = null;
        // These reads sit outside the try, so a missing key is thrown to the caller rather than
        // printed.
        JSONArray referenceTables = columnSyncDetails.getJSONArray("REFERENCE_TABLES");
        JSONArray referenceColumns = columnSyncDetails.getJSONArray("REFERENCE_COLUMNS");
        try {
            // The literal text "null" counts as no value, as well as a real null.
            if (columnValue != null && !columnValue.equals("null")) {
                if (referenceTables == null || referenceTables.length() <= 0) {
                    result = columnValue;
                } else {
                    List<String> referenceTableList = new ArrayList<>();
                    String[] columnValues = columnValue.split("~");
                    int index = 0;
                    Persistence p = (Persistence) BeanUtil.lookup("Persistence");
                    Criteria criteria = null;
                    String referencedTableColumn = getReferencedTableColumnName(tableName, columnName);
                    for (int i = 0; i < referenceTables.length(); i++) {
                        referenceTableList.add(referenceTables.getString(i));
                    }
                    for (int i = 0; i < referenceColumns.length(); i++) {
                        String referenceColumn = referenceColumns.getString(i);
                        String[] refColumnArray = referenceColumn.split("\\.");
                        String refTableName = refColumnArray[0];
                        String refColumnName = refColumnArray[1];
                        // index advances in step with i. The first reference column starts the
                        // criteria and every later one is added with AND, so the value must have
                        // at least as many "~" parts as there are reference columns.
                        if (index == 0) {
                            criteria = new Criteria(Column.getColumn(refTableName, refColumnName), columnValues[index], QueryConstants.EQUAL);
                        } else {
                            criteria = criteria.and(Column.getColumn(refTableName, refColumnName), columnValues[index], QueryConstants.EQUAL);
                        }
                        index++;
                    }
                    DataObject dataObject = p.get(referenceTableList, criteria);
                    // The referenced "Table.Column" is split again here to choose the table's
                    // first row and the column to return.
                    Row row = dataObject.getFirstRow(referencedTableColumn.split("\\.")[0]);
                    result = row.get(referencedTableColumn.split("\\.")[1]).toString();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Scans the table's foreign keys and returns "ParentTable.ParentColumn" for the first key
     * whose child columns include columnName. For a multi-column key only the first parent column
     * is used, and with no matching key the result is null.
     */
    private static String getReferencedTableColumnName(String tableName, String columnName) {
        String result = null;
        try {
            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            Collection<FKDefn> fkDefList = tableDefinition.FKDefs();
            FKDefn fkDefn;
            List<String> childColumns;
            for (Iterator fkDefIterator = fkDefList.iterator(); fkDefIterator.hasNext();) {
                fkDefn = (FKDefn) fkDefIterator.next();
                childColumns = fkDefn.childColumnNames();
                if (childColumns.contains(columnName)) {
                    result = fkDefn.parentTableName() + "." + fkDefn.parentColumnNames().get(0);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the module's own column names that have IS_UNIQUE set. The flag is tested in Java
     * rather than in the criteria, and the list is cached per module, returning the same list
     * object each time.
     */
    public static List<String> getUniqueModuleColumnsForModule(String moduleName) {
        if (moduleUniqueColumnsMap.containsKey(moduleName)) {
            return moduleUniqueColumnsMap.get(moduleName);
        }
        List<String> uniqueColumns = new ArrayList();
        try {
            List<String> tableNames = new ArrayList();
            tableNames.add("ADSDBSyncModules");// No I18N
            tableNames.add("ADSDBSyncModuleColumns");// No I18N
            Persistence p = (Persistence) BeanUtil.lookup("Persistence");
            Criteria criteria = new Criteria(Column.getColumn("ADSDBSyncModules", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);// NO I18N
            DataObject dataObject = p.get(tableNames, criteria);
            Iterator iterator = dataObject.getRows("ADSDBSyncModuleColumns");
            Row row = null;
            while (iterator.hasNext()) {
                row = (Row) iterator.next();
                // Going through toString and parseBoolean accepts both a Boolean value and a
                // stored "true" string.
                if (Boolean.parseBoolean(row.get("IS_UNIQUE").toString())) {  //no I18N
                    uniqueColumns.add(row.get("COLUMN_NAME").toString());   // No I18N
                }
            }
            moduleUniqueColumnsMap.put(moduleName, uniqueColumns);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return uniqueColumns;
    }

    /**
     * Returns the PRODUCT_ID of every subscription row as a string. These are the same ids that
     * getLastSubscriptionDetails uses as keys.
     */
    public static JSONArray getSubscriberList() {
        JSONArray result = new JSONArray();
        try {
            Persistence p = CommonUtil.getPersistence();
            DataObject dataObject = p.get("ADSDBSyncSubscription", (Criteria) null);
            Iterator iterator = dataObject.getRows("ADSDBSyncSubscription");//no I18N
            Row row = null;
            while (iterator.hasNext()) {
                row = (Row) iterator.next();
                String productId = row.get("PRODUCT_ID").toString();  //No I18N
                result.put(productId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

}
