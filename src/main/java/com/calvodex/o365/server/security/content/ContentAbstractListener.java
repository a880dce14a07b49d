/*
 * Turns REST API responses into rows queued for the tables described in a profile's TABLE_DETAILS,
 * with Elasticsearch indexing when ProductHandler.isESEnabled is set. setProps must run first: it
 * keeps the props, registers each table with the shared DBQueue under an instance id built from
 * REPORT_PROFILE_ID, and records column attributes, types and the key column. processResponse
 * merges each response into the previous result and either follows a child request through
 * MSRestAPIDataCollector or passes the merged object to updateData. updateData builds one row per
 * registered table, keyed by getUniqueId, and adds it to the queue. auditProps and cacheDetails,
 * filled in setProps, are read by every later call.
 */
package com.calvodex.o365.server.security.content;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBChangeNotifier;
import com.calvodex.o365.server.db.DBQueue;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBTableUpdater;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.db.DataHandlerInterface;
import com.calvodex.o365.server.db.DefaultDBUpdater;
import com.calvodex.o365.server.es.ESDataUpdater;
import com.calvodex.o365.server.msrestapi.MSRestAPIDataCollector;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.restapi.RestAPIDataListener;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class ContentAbstractListener extends Thread implements RestAPIDataListener {

    /**
     * Static, so it counts records across every listener instance; it is used only to log progress
     * every 1000 records.
     */
    public static int countIds = 0;
    protected static Logger logger = Logger.getLogger("O365Logger");
    protected DBQueue queue = null;
    protected ESIndexer esIndexer = null;
    JSONObject auditProps = null;

    /**
     * Set by getQueueProps; stays null until that method runs.
     */
    Long generationId = null;
    private Hashtable tableRowMap;
    private Hashtable idMap;
    /**
     * Holds O365_ACCOUNT_ID and is passed to the data handler with every value conversion in
     * updateData.
     */
    private JSONObject cacheDetails = new JSONObject();
    protected DBChangeNotifier dbChangeNotifier = null;
    public DataHandlerInterface dataHandler;

    public void setProps(JSONObject props) throws Exception {
        dataHandler = new DataHandler(ProductHandler.isESEnabled);
        this.queue = DBQueue.getInstance();
        if (ProductHandler.isESEnabled) {
            esIndexer = ESHandler.getESIndexer("ContentSearchIndexer_" + props.optString("REPORT_PROFILE_ID", null));
        }
        this.auditProps = props;
        // These calls sit outside the try block, so a missing O365_ACCOUNT_ID or PROFILE_ID makes
        // setProps throw to its caller instead of only being logged.
        cacheDetails.put("O365_ACCOUNT_ID", auditProps.getLong("O365_ACCOUNT_ID"));
        ProfileHandler.getColumnAttributeMap(auditProps.getLong("PROFILE_ID"), auditProps);
        // A failure inside this loop is logged, not thrown, so the tables after the failing one
        // stay unregistered while setProps still returns normally.
        try {

            JSONObject tables = auditProps.getJSONObject("TABLE_DETAILS");
            Iterator<String> it = tables.keys();
            while (it.hasNext()) {
                String tableName = it.next();
                JSONObject tableDetails = tables.getJSONObject(tableName);

                // Every table of this listener gets the same instance id, and storing it in
                // tableDetails lets updateData find the registered table again.
                String instanceId = "ContentListener_" + auditProps.optString("REPORT_PROFILE_ID", null);
                tableDetails.put("DB_TABLE_INSTANCE_ID", instanceId);
                DBTable table = queue.registerTableWithInstance(tableName, instanceId, 
                        ProductHandler.isESEnabled ? (List<String>) ((List<String>) tableDetails.get("TABLE_COLUMNS")) : null);
                if (ProductHandler.isESEnabled) {
                    // Adds a REPORT_PROFILE_ID column, which updateData fills from auditProps when
                    // the record lacks that attribute.
                    table.updateSchema("REPORT_PROFILE_ID", true);
                }
                JSONObject tableColumnDetails = tableDetails.getJSONObject("COLUMN_DETAILS");
                JSONObject columnTypeDetails = tableDetails.getJSONObject("COLUMN_TYPE_DETAILS");
                Iterator<String> columnDetails = tableColumnDetails.keys();
                while (columnDetails.hasNext()) {
                    String column = columnDetails.next();
                    String attrib = tableColumnDetails.optString(column, null);
                    // Lowercases only the first character, for example "UserId" becomes "userId";
                    // an empty or missing attribute throws and ends the loop through the catch
                    // below.
                    attrib = attrib.replaceFirst(attrib.substring(0, 1), attrib.substring(0, 1).toLowerCase());
                    table.setColumnAttribute(column, attrib);
                    table.setColumnType(column, ColumnDataType.getColumnDataType(columnTypeDetails.getInt(column)));
                }
                // The cast needs an ArrayList, not a JSONArray, and the list is changed in place,
                // so getUniqueId later reads the lowercased names.
                ArrayList<String> uniqueColumns = (ArrayList<String>) tableDetails.get("UNIQUE_ATTRIBUTES");
                for (int j = 0; j < uniqueColumns.size(); j++) {
                    String attrib = uniqueColumns.get(j);
                    attrib = attrib.replaceFirst(attrib.substring(0, 1), attrib.substring(0, 1).toLowerCase());
                    uniqueColumns.set(j, attrib);
                }
                table.setPkColumn(tableDetails.optString("KEY_COLUMN", null));
                // Runs after the columns and key are set on the table.
                DBUtil.createTableIfMissing(tableName);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
    }

    public void onError() {

    }

    public void onComplete() {

    }

    /**
     * generationId falls back to the current time when AUDIT_GENERATION_ID is absent, and the
     * thread is named after the report profile.
     */
    public Hashtable getQueueProps() {
        Hashtable tableProps = new Hashtable();
        try {
            generationId = auditProps.optLong("AUDIT_GENERATION_ID", System.currentTimeMillis());
            tableProps.put("GENERATION_ID", generationId);
            tableProps.put("TABLE_DETAILS", auditProps.getJSONObject("TABLE_DETAILS"));
            tableProps.put("AUDIT_PROPS", auditProps);
            this.setName("Profile:" + auditProps.optLong("REPORT_PROFILE_ID"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
        return tableProps;
    }

    @Override
    public void updateData(JSONObject data) {
        updateData(data, false);
    }

    public void updateData(JSONObject data, boolean isPartial) {
        try {
            tableRowMap = new Hashtable();
            idMap = new Hashtable();
            JSONObject tableDetails = auditProps.getJSONObject("TABLE_DETAILS");
            Iterator<String> it = tableDetails.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject tables = tableDetails.getJSONObject(key);
                // Depends on setProps having registered the table under this instance id.
                DBTable table = queue.getRegisteredTableWithInstance(key, tables.optString("DB_TABLE_INSTANCE_ID"));
                // The updater is attached lazily on the first row written to each table.
                if (table.getDbTableUpdater() == null) {
                    table.setDbTableUpdater(getDBUpdater());
                }
                Object id = getUniqueId(data, tables, table.getPkColumn());
                Hashtable<String, Integer> schemaMap = table.getSchema();
                Set<String> keys = schemaMap.keySet();
                // Each column's slot comes from the index stored in schemaMap, so the array
                // follows the schema order, not the order of the key set.
                Object[] list = new Object[keys.size()];
                Hashtable<String, String> attributeMap = table.getAttributeMap();
                Hashtable<String, ColumnDataType> type = table.getColumnTypeMap();
                for (String column : keys) {
                    int integer = schemaMap.get(column);
                    String attrib = attributeMap.get(column);
                    // Order of choice: the converted record value if present, then the profile id
                    // for REPORT_PROFILE_ID, otherwise DBTable.EMPTY.
                    if (data.has(attrib)) {
                        Object dbValue = dataHandler.getDBCustomizedValues(attrib, type.get(column), data, cacheDetails);
                        list[integer] = dbValue;
                    } else if (column.equalsIgnoreCase("REPORT_PROFILE_ID")) {
                        list[integer] = auditProps.get("REPORT_PROFILE_ID");
                    } else {
                        list[integer] = DBTable.EMPTY;
                    }
                }
                // Written after the loop, so the computed id always replaces whatever the loop put
                // in the key column.
                list[schemaMap.get(table.getPkColumn())] = id;
                DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(id, list, isPartial);
                if (dbChangeNotifier != null) {
                    dbTableRow.setNotifiers(dbChangeNotifier);
                }
                queue.addTableRow(table, dbTableRow, id);
            }
            // Counted once per record, however many tables received a row.
            countIds++;
            if (countIds % 1000 == 0) {
                logger.info("Count:" + countIds);
            }
        } catch (Exception e) {
            // An error in one table skips the remaining tables for this record.
            logger.log(Level.SEVERE, "", e);
        }
    }

    /**
     * With two or more unique attributes, values are joined and hashed: "u1" and "42" give
     * sha256Hex("u142"). With one attribute, a HASH_ID key hashes its value and any other key uses
     * the raw value. With none, the record value under the key column's attribute is used. Any
     * failure is logged and null is returned.
     */
    Object getUniqueId(JSONObject dataObject, JSONObject tableColumns, String pkColumn) {
        Object value = null;
        try {
            ArrayList<String> uniqueAttribs = (ArrayList<String>) tableColumns.get("UNIQUE_ATTRIBUTES");
            if (uniqueAttribs.size() > 1) {
                StringBuilder id = new StringBuilder();
                for (String attrib : uniqueAttribs) {
                    id.append(dataObject.get(attrib).toString());
                }
                value = DigestUtils.sha256Hex(id.toString());

            } else if (pkColumn.equalsIgnoreCase("HASH_ID")) {
                value = DigestUtils.sha256Hex(dataObject.get(uniqueAttribs.get(0)).toString());
            } else if (uniqueAttribs.size() > 0) {
                value = dataObject.get(uniqueAttribs.get(0));
            } else {
                value = dataObject.get(tableColumns.getJSONObject("COLUMN_DETAILS").optString(tableColumns.optString("KEY_COLUMN", null), null));
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
        return value;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(50000);
        } catch (InterruptedException e) {
            logger.log(Level.SEVERE, "", e);
        }
    }

    /**
     * Picks the updater from the ES flag, so rows go to the database or to Elasticsearch.
     */
    private DBTableUpdater getDBUpdater() {
        if (!ProductHandler.isESEnabled) {
            return new DefaultDBUpdater();
        }
        return new ESDataUpdater();
    }

    @Override
    public void processResponse(RestAPIRequest request, JSONObject previousResult, JSONArray values) throws Exception {
        for (int i = 0; i < values.length(); i++) {
            processResponse(request, previousResult, values.optJSONObject(i));
        }
    }

    @Override
    public boolean processResponse(RestAPIRequest request, JSONObject previousResult, JSONObject r) throws Exception {
        // With no previous result the response is used as it is; otherwise the two are merged by
        // JSONUtil.appendJSON.
        JSONObject currentResult = previousResult == null ? r : JSONUtil.appendJSON(previousResult, r);
        if (currentResult == null || isStopped()) {
            return false;
        }

        // The child template is cloned before the transformer, bearer header, path values and
        // query values are filled from currentResult, so the shared request is not changed. This
        // listener and currentResult are then passed to the collector. A request without a child
        // stores currentResult as a row.
        if (request.getChildRequest() != null) {
            RestAPIRequest leadingRequest = request.getChildRequest().clone();
            if (leadingRequest.getJsonTransformer() != null) {
                leadingRequest.getJsonTransformer().transformInOld(currentResult);
            }
            leadingRequest.setHeader("BEARER_TOKEN", leadingRequest.getToken());
            leadingRequest.updatePathValues(currentResult);
            leadingRequest.updateQueryMap(currentResult);
            MSRestAPIDataCollector.collectData(leadingRequest, this, currentResult);
        } else {
            updateData(currentResult);
        }

        return true;
    }
}
