/*
 * Reads and writes the incident ticketing-tool setup held in five joined tables: tools,
 * tool-to-configuration links, connection configurations, ticket properties and their chosen
 * values. getConfigDO loads one tool's whole tree into a DataObject. The save, status and property
 * methods change rows in that DataObject and write it back through updateConfigDO. Saving a
 * configuration leaves a single configuration row in the table, clears two cache entries and then
 * deletes every stored property value, so default properties must be saved again afterwards. Two
 * factory methods build the handler objects that work on this data.
 */
package com.calvodex.ads.fw.common.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TicketingToolsDBUtil implements IncidentManagementConstants {

    private static final Logger LOGGER = Logger.getLogger(TicketingToolsDBUtil.class.getName());

    /**
     * Delegates with a null tool ID, so only the name filter is applied.
     */
    public static DataObject getConfigDO(String toolName) throws Exception {
        return getConfigDO(toolName, null);
    }

    /**
     * With both arguments null no criteria are set and the query returns every tool with its
     * configuration and properties. Every join uses type 1, so a tool with no configuration or no
     * property values still comes back.
     */
    public static DataObject getConfigDO(String toolName, Long toolID) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));

        query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig", "*"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "*"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolTicketProperties", "*"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolTicketPropertyValues", "*"));

        if (toolName != null) {
            query.setCriteria(new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, 0));
        }
        if (toolID != null) {
            query.setCriteria(new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_ID"), toolID, 0));
        }

        query.addJoin(new Join("ADSIncidentManagementCenter", "ADSIncidentToolVsConfig", new String[]{"TOOL_ID"}, new String[]{"TOOL_ID"}, 1));
        query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentToolConfiguration", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 1));
        query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentToolTicketProperties", new String[]{"TOOL_ID"}, new String[]{"TOOL_ID"}, 1));
        query.addJoin(new Join("ADSIncidentToolTicketProperties", "ADSIncidentToolTicketPropertyValues", new String[]{"PROPERTY_ID"}, new String[]{"PROPERTY_ID"}, 1));
        // Reads through the cached write persistence, so the returned DataObject can be changed
        // and passed back to updateConfigDO.
        return DBHandler.getCachedWritePersistence().get(query);
    }

    /**
     * Writes all added, changed and deleted rows of the DataObject in one call and returns the
     * DataObject the persistence layer gives back.
     */
    public static DataObject updateConfigDO(DataObject dobj) throws Exception {
        return DBHandler.getCachedWritePersistence().update(dobj);
    }

    /**
     * A null configID deletes every configuration row. Failures are only logged, so the caller
     * cannot tell whether rows were removed.
     */
    public static void deletePreviousIncidentConfiguration(Long configID) {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSIncidentToolConfiguration");
            if (configID != null) {
                // Removes every configuration except the given one
                deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidentToolConfiguration", "CONFIG_ID"), configID, 1));
            } else {
                deleteQuery.setCriteria(null);
            }
            DBHandler.getCachedWritePersistence().delete(deleteQuery);
            // Evicts both cached views of the configuration so later reads reload from the
            // database rather than returning deleted rows.
            TicketingToolsHandlerUtils.removeFromCache("TICKETING_TOOL_CONFIGURATION_DATA");
            TicketingToolsHandlerUtils.removeFromCache("TICKETING_TOOL_CUSTOM_HEADER_DATA");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in IncidentManagementDBUtil.deletePreviousConfiguration Method : ", e);
        }
    }

    /**
     * Deletes property values for every tool, not just one, because no criteria are set.
     * Exceptions are logged and swallowed.
     */
    public static void deletePreviousIncidentMappingData() {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSIncidentToolTicketPropertyValues");
            deleteQuery.setCriteria(null);
            DBHandler.getCachedWritePersistence().delete(deleteQuery);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in IncidentManagementDBUtil.deletePreviousIncidentMappingData Method : ", e);
        }
    }

    /**
     * Uses join type 2 where getConfigDO uses 1, and reads through CommonUtil's cached persistence
     * instead of DBHandler's write persistence.
     */
    public static DataObject getCurrentConfiguredTicketingToolDO() throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));

        query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig", "*"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "*"));

        query.addJoin(new Join("ADSIncidentManagementCenter", "ADSIncidentToolVsConfig", new String[]{"TOOL_ID"}, new String[]{"TOOL_ID"}, 2));
        query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentToolConfiguration", new String[]{"CONFIG_ID"}, new String[]{"CONFIG_ID"}, 2));
        return CommonUtil.getCachedPersistence().get(query);
    }

    /**
     * Returns the same response object with STATUS set to SUCCESS, or to UNABLE_TO_UPDATE when no
     * tool row matches toolName. Exceptions from loading or writing propagate.
     */
    public static JSONObject saveConfigurationInDb(Map<String, Object> rowMap, String toolName, JSONObject response) throws Exception {
        DataObject dobj = getConfigDO(toolName);
        if (!dobj.containsTable("ADSIncidentManagementCenter")) {
            return response.put("STATUS", "UNABLE_TO_UPDATE");
        }
        // Update path: the tool already has a configuration, which is reused, and any other
        // configuration rows are deleted.
        if (dobj.containsTable("ADSIncidentToolConfiguration")) {
            Row detailsRow = dobj.getFirstRow("ADSIncidentToolConfiguration");
            // Copies the stored PASSWORD and AUTHENTICATION into the response before rowMap
            // overwrites the row, so the caller gets the values in effect before this save.
            response.put("PASSWORD", detailsRow.get("PASSWORD"));
            response.put("AUTHENTICATION", detailsRow.get("AUTHENTICATION"));
            deletePreviousIncidentConfiguration((Long) detailsRow.get("CONFIG_ID"));
            // Each rowMap key must be a column of ADSIncidentToolConfiguration; keys missing from
            // rowMap keep their stored values.
            for (Map.Entry<String, Object> row : rowMap.entrySet()) {
                detailsRow.set(row.getKey(), row.getValue());
            }
            detailsRow.set("CONNECTION_STATUS", true);
            dobj.updateRow(detailsRow);
        } else {
            // Insert path: with no configuration linked to this tool, every existing configuration
            // row is deleted first.
            deletePreviousIncidentConfiguration(null);
            Row detailsRow = new Row("ADSIncidentToolConfiguration");
            Row toolRow = dobj.getFirstRow("ADSIncidentManagementCenter");
            for (Map.Entry<String, Object> row : rowMap.entrySet()) {
                detailsRow.set(row.getKey(), row.getValue());
            }
            dobj.addRow(detailsRow);
            // The new configuration row is written before its CONFIG_ID is read, so the link row
            // below uses the ID the persistence layer assigned on insert.
            updateConfigDO(dobj);

            Long configID = (Long) detailsRow.get("CONFIG_ID");
            Row r = new Row("ADSIncidentToolVsConfig");
            r.set("TOOL_ID", toolRow.get("TOOL_ID"));
            r.set("CONFIG_ID", configID);
            dobj.addRow(r);
        }
        // Runs on both paths: previously chosen ticket property values for every tool are removed
        // before the final write.
        deletePreviousIncidentMappingData();
        updateConfigDO(dobj);
        return response.put("STATUS", "SUCCESS");
    }

    /**
     * Expects a DataObject from getConfigDO that holds a configuration row; the flag is set on the
     * first such row and written at once.
     */
    public static void updateConnectionStatus(DataObject configDataObject, boolean connectionStatus) throws Exception {
        Row r = configDataObject.getFirstRow("ADSIncidentToolConfiguration");
        r.set("CONNECTION_STATUS", connectionStatus);
        configDataObject.updateRow(r);
        updateConfigDO(configDataObject);
    }

    /**
     * defaultProperties maps PROPERTY_NAME to a JSON string holding CLIENT_VALUE and SERVER_VALUE.
     * For example, "priority" mapped to {"CLIENT_VALUE":"High","SERVER_VALUE":"2"} stores
     * PROPERTY_VALUE "2" and DISPLAY_VALUE "High". Returns false for a null or empty DataObject,
     * one without properties, or any exception.
     */
    public static boolean saveDefaultPropertiesList(JSONObject defaultProperties, DataObject dobj) {
        boolean status = Boolean.FALSE;
        try {
            if (dobj != null && !dobj.isEmpty() && dobj.containsTable("ADSIncidentToolTicketProperties")) {
                Iterator it = dobj.getRows("ADSIncidentToolTicketProperties");
                List<Row> newAdvPropsList = new ArrayList<>();
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    Long propertyID = (Long) row.get("PROPERTY_ID");
                    String propertyName = (String) row.get("PROPERTY_NAME");
                    // Properties missing from defaultProperties are skipped and keep their current
                    // value rows.
                    String propertyObjStr = defaultProperties.optString(propertyName, null);
                    if (propertyObjStr != null) {
                        JSONObject propertyObj = new JSONObject(propertyObjStr);
                        // optString yields an empty string when a key is absent, so a missing
                        // CLIENT_VALUE or SERVER_VALUE is stored as empty.
                        String displayKey = propertyObj.optString("CLIENT_VALUE");
                        String propertyValue = propertyObj.optString("SERVER_VALUE");
                        // Updates the first existing value row for this property in place; only
                        // properties without one get a new row.
                        Row propertiesRow = dobj.getRow("ADSIncidentToolTicketPropertyValues", new Criteria(Column.getColumn("ADSIncidentToolTicketPropertyValues", "PROPERTY_ID"), propertyID, 0));
                        if (propertiesRow != null) {
                            propertiesRow.set("PROPERTY_VALUE", propertyValue);
                            propertiesRow.set("DISPLAY_VALUE", displayKey);
                            propertiesRow.set("IS_VALUE_NEEDED", Boolean.TRUE);
                            dobj.updateRow(propertiesRow);
                        } else {
                            Row newRow = new Row("ADSIncidentToolTicketPropertyValues");
                            newRow.set("PROPERTY_ID", propertyID);
                            newRow.set("PROPERTY_VALUE", propertyValue);
                            newRow.set("DISPLAY_VALUE", displayKey);
                            newRow.set("IS_VALUE_NEEDED", Boolean.TRUE);
                            newAdvPropsList.add(newRow);
                        }
                    }
                }
                // New rows are added after iteration finishes so the DataObject is not changed
                // while its row iterator is in use.
                for (Row row : newAdvPropsList) {
                    dobj.addRow(row);
                }
                updateConfigDO(dobj);
                status = Boolean.TRUE;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in IncidentManagementDBUtil.saveDefaultPropertiesList method : ", e);
        }
        return status;
    }

    /**
     * Returns null when the factory lookup fails; the exception is only logged.
     */
    public static IncidentManagementOperationInterface getIncidentManagementOperationObj() {
        IncidentManagementOperationInterface handler = null;
        try {
            handler = (IncidentManagementOperationInterface) ObjectFactory.getInstance().getImpl("INCIDENT_MANAGEMENT_OPERATIONS_HANDLER", true);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in IncidentManagementDBUtil.getIncidentManagementOperationsObj method : ", e);
        }
        return handler;
    }

    /**
     * Loads the class named in the row's IMPL_CLASS column through the whitelist, checked against
     * IncidentManagementInterface. newInstance needs an accessible no-argument constructor, and
     * any failure propagates to the caller.
     */
    public static IncidentManagementInterface getIncidentManagementInterfaceObj(Row r) throws Exception {
        WhitelistedReflectionHandler whitelist = new WhitelistedReflectionHandler();

        Class<?> implClass = whitelist.forName((String) r.get("IMPL_CLASS"), "", IncidentManagementInterface.class.getName());
        return (IncidentManagementInterface) implClass.newInstance();
    }

    /**
     * Returns only properties whose value row has IS_VALUE_NEEDED true, giving both server and
     * client keys for each.
     */
    public static JSONObject getSelectedDefaultProperties(DataObject configDataObject) throws Exception {
        return getSelectedDefaultProperties(configDataObject, Boolean.FALSE, new Criteria(Column.getColumn("ADSIncidentToolTicketPropertyValues", "IS_VALUE_NEEDED"), Boolean.TRUE, 0));
    }

    /**
     * For property "priority" with PROPERTY_VALUE "2" and DISPLAY_VALUE "High", the result holds
     * priority_selected_server_value "2" and priority_selected_client_value "High", or just
     * priority "High" when isOnlyDisplayValueNeeded is true. isOnlyDisplayValueNeeded is unboxed,
     * so it must not be null. A null additionalCriteria matches on property ID alone.
     */
    public static JSONObject getSelectedDefaultProperties(DataObject configDataObject, Boolean isOnlyDisplayValueNeeded, Criteria additionalCriteria) throws Exception {
        JSONObject selectedProperties = new JSONObject();

        // Without any value rows the result is an empty object; properties with no matching value
        // row are left out.
        if (configDataObject.containsTable("ADSIncidentToolTicketPropertyValues")) {
            Iterator properties = configDataObject.getRows("ADSIncidentToolTicketProperties");

            while (properties.hasNext()) {
                Row property = (Row) properties.next();
                Long propertyId = (Long) property.get("PROPERTY_ID");
                String propertyName = (String) property.get("PROPERTY_NAME");
                Criteria criteria = new Criteria(Column.getColumn("ADSIncidentToolTicketPropertyValues", "PROPERTY_ID"), propertyId, 0);
                if(additionalCriteria != null) {
                    criteria = criteria.and(additionalCriteria);
                }
                Row propertiesRow = configDataObject.getRow("ADSIncidentToolTicketPropertyValues", criteria);

                if (propertiesRow != null) {
                    String propertyValue = (String) propertiesRow.get("PROPERTY_VALUE");
                    String displayValue = (String) propertiesRow.get("DISPLAY_VALUE");
                    // org.json's put drops the key when given null, so a null stored value leaves
                    // that key out.
                    if (isOnlyDisplayValueNeeded) {
                        selectedProperties.put(propertyName, displayValue);
                    } else {
                        selectedProperties.put(propertyName + "_selected_server_value", propertyValue);
                        selectedProperties.put(propertyName + "_selected_client_value", displayValue);
                    }
                }
            }
        }
        return selectedProperties;
    }

    /**
     * Each fieldList entry matches value rows whose property name equals the key and whose
     * PROPERTY_VALUE or DISPLAY_VALUE equals the value; entries are ORed. For example
     * {"priority":"High"} flags the priority row stored with value or display "High". Returns true
     * only when at least one row matched and was written.
     */
    public static boolean updateDefaultPropertiesToUseDefaultValues(Map<String, String> fieldList, Boolean isValueNeeded) {
        boolean status = Boolean.FALSE;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentToolTicketProperties"));

            query.addSelectColumn(Column.getColumn("ADSIncidentToolTicketPropertyValues", "*"));

            // Join type 2 with only value columns selected, so the result holds just value rows
            // whose property matched.
            query.addJoin(new Join("ADSIncidentToolTicketProperties", "ADSIncidentToolTicketPropertyValues", new String[]{"PROPERTY_ID"}, new String[]{"PROPERTY_ID"}, 2));
            Criteria criteria = null;
            for(Map.Entry<String, String> entry : fieldList.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                Criteria propertyNameCriteria = new Criteria(Column.getColumn("ADSIncidentToolTicketProperties", "PROPERTY_NAME"), key, 0);
                Criteria propertyValueCriteria = new Criteria(Column.getColumn("ADSIncidentToolTicketPropertyValues", "PROPERTY_VALUE"), value, 0);
                propertyValueCriteria = propertyValueCriteria.or(new Criteria(Column.getColumn("ADSIncidentToolTicketPropertyValues", "DISPLAY_VALUE"), value, 0));
                propertyNameCriteria = propertyNameCriteria.and(propertyValueCriteria);
                if(criteria == null) {
                    criteria = propertyNameCriteria;
                }
                else {
                    criteria = criteria.or(propertyNameCriteria);
                }

            }
            // An empty fieldList leaves the query without criteria, so IS_VALUE_NEEDED is set on
            // every value row.
            if(criteria != null) {
                query.setCriteria(criteria);
            }

            DataObject ticketPropertyDataObject = DBHandler.getCachedWritePersistence().get(query);
            if (ticketPropertyDataObject.containsTable("ADSIncidentToolTicketPropertyValues")) {
                Iterator it = ticketPropertyDataObject.getRows("ADSIncidentToolTicketPropertyValues");
                while(it.hasNext()) {
                    Row row = (Row) it.next();
                    row.set("IS_VALUE_NEEDED",isValueNeeded);
                    ticketPropertyDataObject.updateRow(row);
                }
                // Reuses updateConfigDO to write back the changed value rows; exceptions are
                // logged and yield false.
                updateConfigDO(ticketPropertyDataObject);
                status = Boolean.TRUE;
            }
        } catch (Exception e) {
            IncidentManagementUtil.log(Level.SEVERE, "Error Occurred in IncidentManagementDBUtil.updateDefaultPropertiesToUseDefaultValues method : ", e);
        }
        return status;
    }
}
