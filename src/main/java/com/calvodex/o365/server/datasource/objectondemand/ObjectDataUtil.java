/*
 * Static helpers that read object data source configuration from persistence tables and apply it
 * to REST API requests and to the property objects that travel with them. Callers typically
 * resolve a config id from a data source name, derive the REST API path id from it, and then fill
 * path parameters, the attribute map, the payload and a JSONTransformer from the related tables.
 * setRestAPIProperties needs REPORT_ID and ID_TABLE_NAME in restAPIProps and objectId in
 * restAPIParamProps. Nearly every method catches any exception, logs it at INFO and falls back to
 * null, 0, an empty string or leaving its arguments untouched, so callers must check those values.
 */
package com.calvodex.o365.server.datasource.objectondemand;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.restapi.RestAPIRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ObjectDataUtil {

    /**
     * Shared by every method here; all failures are logged at INFO with the stack trace rather
     * than rethrown.
     */
    public static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Builds a transformer from every attribute row of one object data source, feeding each
     * attribute's TRANSFORMER_MODEL into a shared model and key order; returns null if anything
     * throws, even after part of the model was built.
     */
    public static JSONTransformer getJSONTransformer(Long objectSourceConfigId) {
        JSONTransformer jsonTransformer = null;
        try {
            // Both tables are fetched in one query so getAttribName can resolve names from the
            // same in-memory DataObject without another database read.
            List<String> tables = new ArrayList<>();
            tables.add("O365ObjectDataSourceAttributes");
            tables.add("O365AttributeDetails");

            Criteria criteria = new Criteria(Column.getColumn("O365ObjectDataSourceAttributes", "OBJECT_SOURCE_CONFIG_ID"), objectSourceConfigId, 0);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, criteria);
            Iterator rows = dataObject.getRows("O365ObjectDataSourceAttributes");

            JSONObject model = new JSONObject();
            ArrayList<String> keyOrder = new ArrayList<>();
            while (rows.hasNext()) {
                Row row = (Row) rows.next();

                Long attribId = (Long) row.get("ATTRIB_ID");
                String attribName = getAttribName(attribId, dataObject);
                String transformerModel = (String) row.get("TRANSFORMER_MODEL");

                JSONTransformer.updateTransformerModel(attribName, transformerModel, model, keyOrder);
            }
            // Strips every null entry from keyOrder so the transformer is constructed only with
            // non-null keys.
            keyOrder.removeAll(Collections.singleton(null));
            jsonTransformer = new JSONTransformer(model, keyOrder);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return jsonTransformer;
    }

    /**
     * Looks the name up in the preloaded DataObject; when no detail row exists, rows.next() throws
     * and the empty-string default is returned, so the transformer model then receives an empty
     * attribute name.
     */
    private static String getAttribName(Long attribId, DataObject dataObject) {
        String attribName = "";
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), attribId, 0);

            Iterator rows = dataObject.getRows("O365AttributeDetails", criteria);
            Row row = (Row) rows.next();
            attribName = (String) row.get("ATTRIB_NAME");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return attribName;
    }

    /**
     * Returns null whenever the lookup throws, so callers must handle a missing path id.
     */
    public static Long getRestAPIURLPathId(Long objectSourceConfigId) {
        Long restAPIURLPathId = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365ObjectDataSource", "OBJECT_SOURCE_CONFIG_ID"), objectSourceConfigId, 0);

            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365ObjectDataSource", criteria);
            Row row = dataObject.getFirstRow("O365ObjectDataSource");

            restAPIURLPathId = (Long) row.get("REST_API_URL_PATH_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return restAPIURLPathId;
    }

    /**
     * The argument is matched against DATA_SOURCE_CONFIG_ID of O365DataSourceConfig, so it is
     * treated as a data source config id; null comes back on any failure.
     */
    public static String getDataSourceName(Long objectSourceConfigId) {
        String soDataName = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365DataSourceConfig", "DATA_SOURCE_CONFIG_ID"), objectSourceConfigId, 0);

            DataObject dataObject = CommonUtil.getPersistenceLite().get("O365DataSourceConfig", criteria);
            Row row = dataObject.getFirstRow("O365DataSourceConfig");

            soDataName = (String) row.get("CONFIG_NAME");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return soDataName;
    }

    /**
     * For each path parameter of the object data source, reads the value from the object's row in
     * the ID table and stores it in restAPIParamProps under the attribute name.
     */
    public static void setRestAPIProperties(Long restAPIURLPathId, JSONObject restAPIParamProps, JSONObject restAPIProps) {
        try {
            List<String> tables = new ArrayList<>();
            tables.add("O365ObjectDataSource");
            tables.add("O365ObjectDataSourceRestAPIPathParams");
            tables.add("O365AttributeDetails");
            tables.add("O365ReportColumnDetails");

            Criteria criteria = new Criteria(Column.getColumn("O365ObjectDataSource", "REST_API_URL_PATH_ID"), restAPIURLPathId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get(tables, criteria);
            Iterator rows = dataObject.getRows("O365ObjectDataSourceRestAPIPathParams");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Long attributeId = (Long) row.get("ATTRIB_ID");
                // The attribute row is read from the fetched DataObject, so an attribute missing
                // from it throws on the next line and aborts the remaining parameters.
                Row attribRow = dataObject.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), row.get("ATTRIB_ID"), 0));
                // The Graph attribute name wins when present; otherwise ATTRIB_NAME is used,
                // matching the choice in setRestAPIAttributes so both maps share keys.
                String attribName = attribRow.get("MS_GRAPH_ATTRIB_NAME") != null ? (String) attribRow.get("MS_GRAPH_ATTRIB_NAME") : (String) attribRow.get("ATTRIB_NAME");
                // getLong and getString throw when REPORT_ID or ID_TABLE_NAME is absent, which
                // ends the whole loop through the catch below.
                String pathParamColumnName = getParamColumnName(dataObject, attributeId, restAPIProps.getLong("REPORT_ID"), restAPIProps.getString("ID_TABLE_NAME"));
                // Parameters with no report column for this report and table are skipped, leaving
                // any existing value in restAPIParamProps.
                if (pathParamColumnName != null) {
                    String paramValue = getParamValue(restAPIParamProps.getString("objectId"), restAPIProps.getString("ID_TABLE_NAME"), pathParamColumnName);
                    // With org.json, putting a null value removes the key, so a missing object row
                    // clears the parameter.
                    restAPIParamProps.put(attribName, paramValue);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Registers, for each path parameter, the URL placeholder name against the attribute name, so
     * the request can look up the value stored under that attribute name by setRestAPIProperties.
     */
    public static void setRestAPIAttributes(RestAPIRequest restAPI, Long restAPIURLPathId) {
        try {
            List<String> tables = new ArrayList<>();
            tables.add("O365ObjectDataSource");
            tables.add("O365ObjectDataSourceRestAPIPathParams");
            tables.add("O365RestAPIURLPathParams");
            tables.add("O365AttributeDetails");

            Criteria criteria = new Criteria(Column.getColumn("O365ObjectDataSource", "REST_API_URL_PATH_ID"), restAPIURLPathId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get(tables, criteria);
            Iterator rows = dataObject.getRows("O365ObjectDataSourceRestAPIPathParams");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                Row attribRow = dataObject.getRow("O365AttributeDetails", new Criteria(Column.getColumn("O365AttributeDetails", "ATTRIB_ID"), row.get("ATTRIB_ID"), 0));
                String attribName = attribRow.get("MS_GRAPH_ATTRIB_NAME") != null ? (String) attribRow.get("MS_GRAPH_ATTRIB_NAME") : (String) attribRow.get("ATTRIB_NAME");
                Row pathParamRow = dataObject.getRow("O365RestAPIURLPathParams", new Criteria(Column.getColumn("O365RestAPIURLPathParams", "REST_API_URL_PATH_PARAM_ID"), row.get("REST_API_URL_PATH_PARAM_ID"), 0));
                String paramName = (String) pathParamRow.get("PATH_PARAM_NAME");
                restAPI.setAttributesMap(paramName, attribName);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * tableName supplies both the table and the OBJECT_ID column filter, so the table must have an
     * OBJECT_ID column; returns null when no row matches or on any error, and the value is cast to
     * String.
     */
    public static String getParamValue(String objectId, String tableName, String columnName) {
        try {
            DataObject dO = CommonUtil.getPersistenceLite().get(tableName, new Criteria(Column.getColumn(tableName, "OBJECT_ID"), objectId, 0));
            if (dO.isEmpty()) {
                return null;
            }
            return (String) dO.getFirstRow(tableName).get(columnName);
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Exception: ", e);
            return null;
        }
    }

    /**
     * A column name is returned only when a row matches all three of report, attribute and result
     * table; otherwise null.
     */
    private static String getParamColumnName(DataObject dataObject, Long attributeId, Long reportId, String resultTableName) {
        String pathParamColumnName = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "ATTRIB_ID"), attributeId, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "RESULT_TABLE_NAME"), resultTableName, 0));

            Row row = dataObject.getRow("O365ReportColumnDetails", criteria);
            pathParamColumnName = row != null ? (String) row.get("RESULT_COLUMN_NAME") : null;
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return pathParamColumnName;
    }

    /**
     * Leaves the request payload unchanged when no object data source row exists or its PAYLOAD is
     * null or empty.
     */
    public static void updatePayload(RestAPIRequest restAPI, Long objectSourceConfigId, JSONObject restAPIParamProps) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("O365ObjectDataSource", "OBJECT_SOURCE_CONFIG_ID"), objectSourceConfigId, 0);

            DataObject dataObject = CommonUtil.getPersistence().get("O365ObjectDataSource", criteria);
            if (dataObject.isEmpty()) {
                return;
            }

            Row row = dataObject.getFirstRow("O365ObjectDataSource");

            String payloadString = (String) row.get("PAYLOAD");
            if (payloadString == null || payloadString.isEmpty()) {
                return;
            }

            // Every %objectId% in the stored text is replaced before parsing; for example
            // {"id":"%objectId%"} with objectId abc becomes {"id":"abc"}. optString yields an
            // empty string when objectId is absent, and text that is not a JSON object makes
            // getAsJsonObject throw, so no payload is set.
            JsonObject payload = JsonParser.parseString(payloadString.replace("%objectId%", restAPIParamProps.optString("objectId"))).getAsJsonObject();
            restAPI.setPayload(payload);

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Reverse of getParamValue: finds the row whose given column holds idValue and returns its
     * OBJECT_ID, or null when nothing matches or the lookup fails.
     */
    public static String getObjectId(String idValue, String tableName, String columnName) {
        try {
            DataObject dO = CommonUtil.getPersistenceLite().get(tableName, new Criteria(Column.getColumn(tableName, columnName), idValue, 0));
            if (dO.isEmpty()) {
                return null;
            }
            return (String) dO.getFirstRow(tableName).get("OBJECT_ID");
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Exception: ", e);
            return null;
        }
    }

    /**
     * Matches the config by name and reads the joined object data source row; on failure the
     * result is 0L, not null.
     */
    public static Long getObjectSourceConfigId(String dataSourceName) {
        Long objectSourceConfigId = 0L;
        try {
            List<String> tables = new ArrayList<>();
            tables.add("O365DataSourceConfig");
            tables.add("O365ObjectDataSource");

            Criteria criteria = new Criteria(Column.getColumn("O365DataSourceConfig", "CONFIG_NAME"), dataSourceName, 0);
            DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, criteria);
            Row row = dataObject.getFirstRow("O365ObjectDataSource");

            objectSourceConfigId = (Long) row.get("OBJECT_SOURCE_CONFIG_ID");
        } catch (Exception e) {
            logger.log(java.util.logging.Level.INFO, "Exception: ", e);
        }
        return objectSourceConfigId;
    }

    /**
     * Runs the EX_USER_DETAILS data source for the object in restAPIParamProps and treats an
     * ERROR_CODE of -1 as a user not enabled for Exchange Online.
     */
    public static boolean isExchangeOnlineEnabledUser(JSONObject restAPIProps, JSONObject restAPIParamProps) {
    	// Defaults to true, so any exception, or any other error code, reports the user as
    	// enabled.
    	boolean isExchangeOnlineEnabledUser = true;
    	try {
    		Long objectSourceConfigId = getObjectSourceConfigId("EX_USER_DETAILS");
			// These puts overwrite the caller's restAPIProps, which stays changed after the method
			// returns.
			restAPIProps.put("IS_JSON_TRANSFORMER_NEEDED", false);
			restAPIProps.put("OBJECT_SOURCE_CONFIG_ID", objectSourceConfigId);
			restAPIProps.put("OBJECT_DATA_SOURCE_NAME", "EX_USER_DETAILS");
			
    		ObjectDataCollector dataCollector = new ObjectDataCollector(restAPIProps, restAPIParamProps);
    		JSONObject responseData = dataCollector.getObjectData();
    		
    		if(responseData.has("ERROR_CODE") && responseData.getInt("ERROR_CODE") == -1) {
    			isExchangeOnlineEnabledUser = false;
    		}
    	} catch(Exception e) {
    		logger.log(Level.INFO, e.getMessage(), e);
    	}
    	return isExchangeOnlineEnabledUser;
	}
}
