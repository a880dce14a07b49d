package com.adventnet.sym.adsm.common.server.automation;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ScheduledMgmtUtil;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutomationUtil {

    public static List<String> matchCriteriaIdsWithNoComponent = Arrays.asList("4", "5", "15", "16", "17", "18", "20", "21");

    /**
     * Private and unused in this class; returns "csv" when no request row exists, when any
     * exception occurs, or when CSV_LOCATION holds a value.
     */
    private static String getDataSourceType(Long autoRaisedId) {
        String dataSourceType = "csv";
        Connection connection = null;
        DataSet dataSet = null;

        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAutoRequests"));
            // Selecting "*" across the joins lets CSV_LOCATION and DATASOURCE_TYPE be read by bare
            // name from the one result row.
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.addJoin(new Join(Table.getTable("ADSMAutoRequests"), Table.getTable("ADSMAutomation"), new String[] {
                "AUTOMATION_ID"
            }, new String[] {
                "AUTOMATION_ID"
            }, 1));
            query.addJoin(new Join(Table.getTable("ADSMAutomation"), Table.getTable("AutoIntegAdvancCriteria"), new String[] {
                "SCHEDULE_ID"
            }, new String[] {
                "SCHEDULE_ID"
            }, 1));
            Criteria crit = new Criteria(Column.getColumn("ADSMAutoRequests", "AUTO_RAISED_ID"), autoRaisedId, 0);
            query.setCriteria(crit);
            dataSet = relationalAPI.executeQuery(query, connection);
            if (dataSet.next()) {
                // A stored DATASOURCE_TYPE wins only when CSV_LOCATION is empty; a null
                // CSV_LOCATION throws here, and the catch keeps the "csv" default.
                if (dataSet.getValue("CSV_LOCATION").toString().isEmpty() && dataSet.getValue("DATASOURCE_TYPE") != null) {
                    dataSourceType = (String) dataSet.getValue("DATASOURCE_TYPE");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure so the pooled connection is always handed back.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return dataSourceType;
    }

    /**
     * With a criteria id, the type comes from the advanced criteria row; without one, it is the
     * DB_TYPE of the input config mapped to the schedule. Returns null when nothing matches or a
     * lookup fails.
     */
    public static String getDataSourceType(Long integAdvncCriteriaId, Long scheduleId) {
        String dataSourceType = null;
        if (integAdvncCriteriaId != null) {
            Criteria criteria = new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "CRITERIA_ID"), integAdvncCriteriaId, 0);
            try {
                DataObject dataObject = CommonUtil.getPersistence().get("AutoIntegAdvancCriteria", criteria);
                if (dataObject != null) {
                    if (dataObject.getFirstRow("AutoIntegAdvancCriteria") != null) {
                        Row row = dataObject.getFirstRow("AutoIntegAdvancCriteria");
                        dataSourceType = (String) row.get("DATASOURCE_TYPE");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                SelectQuery query = new SelectQueryImpl(Table.getTable("TPIntegrationScheduleMapping"));
                query.addJoin(new Join("TPIntegrationScheduleMapping", "DBInputConfig", new String[] {
                    "CONFIG_ID"
                }, new String[] {
                    "CONFIG_ID"
                }, 1));
                query.addSelectColumn(Column.getColumn(null, "*"));
                Criteria dataSourceCriteria = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "SCHEDULE_ID"), scheduleId, 0);
                query.setCriteria(dataSourceCriteria);
                DataObject dataObject = CommonUtil.getPersistence().get(query);
                // When several configs map to the schedule, the last row read decides the result.
                Iterator it = dataObject.getRows("DBInputConfig");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    dataSourceType = (String) row.get("DB_TYPE");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return dataSourceType;
    }

    /**
     * Tests syntax only: any string with a scheme the platform knows parses, and nothing is
     * fetched.
     */
    private static boolean isValidURL(String urlStr) {
        try {
            new URL(urlStr);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Rebuilds the advanced criteria for a schedule and appends the new rows to dataObj, which the
     * caller must commit. An empty or "0" criteriaId creates a new criteria; any other value
     * reuses that id. Failures are printed, and the id computed so far, possibly null, is
     * returned.
     */
    public static Long saveIntegAdvncDetails(Long scheduleId, JSONObject integAdvncDetails, DataObject dataObj) {
        DataObject dataObject = null;
        Long criteriaId = null;
        try {
            // Every criteria row for the schedule is deleted first and at once, not in the
            // caller's transaction, so one schedule never keeps two criteria rows.
            deletePreviousCriterias(scheduleId);
            // criteriaId must arrive as a string: a numeric JSON value fails both checks, and the
            // cast in the other branch then throws.
            if (integAdvncDetails.get("criteriaId").equals("") || integAdvncDetails.get("criteriaId").equals("0")) {
                String configType = integAdvncDetails.getString("configType");
                int configId = integAdvncDetails.getInt("configId");
                Row autoIntegCriteriaRow = new Row("AutoIntegAdvancCriteria");
                autoIntegCriteriaRow.set("CONFIG_ID", configId);
                autoIntegCriteriaRow.set("DATASOURCE_TYPE", configType);
                autoIntegCriteriaRow.set("SCHEDULE_ID", scheduleId);
                dataObject = CommonUtil.getPersistence().constructDataObject();
                dataObject.addRow(autoIntegCriteriaRow);
                // Assigns the generated CRITERIA_ID before commit, so the detail rows below can
                // point to it.
                DataAccess.fillGeneratedValues(dataObject);
                autoIntegCriteriaRow = dataObject.getRow("AutoIntegAdvancCriteria");
                criteriaId = (Long) autoIntegCriteriaRow.get("CRITERIA_ID");
            } else {
                criteriaId = Long.parseLong((String) integAdvncDetails.get("criteriaId"));
                String configType = integAdvncDetails.getString("configType");
                int configId = integAdvncDetails.getInt("configId");
                Row autoIntegCriteriaRow = new Row("AutoIntegAdvancCriteria");
                // The old row was removed with the schedule's criteria, so a row is added again
                // with the same id to keep existing references valid.
                autoIntegCriteriaRow.set("CRITERIA_ID", criteriaId);
                autoIntegCriteriaRow.set("CONFIG_ID", configId);
                autoIntegCriteriaRow.set("DATASOURCE_TYPE", configType);
                autoIntegCriteriaRow.set("SCHEDULE_ID", scheduleId);
                dataObject = CommonUtil.getPersistence().constructDataObject();
                dataObject.addRow(autoIntegCriteriaRow);
                criteriaId = Long.parseLong((String) integAdvncDetails.get("criteriaId"));
                Criteria c = new Criteria(Column.getColumn("AutoIntegAdvancCriteriaDetails", "CRITERIA_ID"), criteriaId, 0);
                // Old detail rows are deleted directly, not through dataObj; the whole set is then
                // written again from configDetails.
                DataAccess.delete(c);
            }
            JSONArray criteriaArray = (JSONArray) integAdvncDetails.get("configDetails");
            for (int i = 0; i < criteriaArray.length(); i++) {
                // Each array entry is a JSON string, not an object, and is parsed on its own.
                String currentFilter = (String) criteriaArray.get(i);
                JSONObject obj = new JSONObject(currentFilter);
                Row autoIntegCriteriaDetRow = new Row("AutoIntegAdvancCriteriaDetails");
                autoIntegCriteriaDetRow.set("CRITERIA_ID", criteriaId);
                autoIntegCriteriaDetRow.set("COLUMN_NAME", obj.get("dbColumnName"));
                autoIntegCriteriaDetRow.set("PROCESSING_ORDER", obj.get("processingOrder"));
                autoIntegCriteriaDetRow.set("PROCESSING_LEVEL", obj.get("processingLevel"));
                // String.valueOf makes numeric and string ids match the string list of match
                // criteria that take no component value.
                String matchCritID = String.valueOf(obj.get("matchCriteriaId"));
                autoIntegCriteriaDetRow.set("MATCH_CRITERIA", matchCritID);
                autoIntegCriteriaDetRow.set("ATTRIB_ID", obj.get("attribId"));
                autoIntegCriteriaDetRow.set("COMPONENT_ID", obj.get("componentId"));
                JSONObject componentVals = (JSONObject) obj.get("componentVals");
                // These match criteria take no value, so whatever the client sent is dropped and
                // the stored value is "".
                if (matchCriteriaIdsWithNoComponent.contains(matchCritID)) {
                    componentVals = new JSONObject();
                }
                // "value" is used first, then "expiryValue", then "". A non-string value there
                // throws a ClassCastException and ends the save.
                String conditionValue = componentVals.has("value") ? (String) componentVals.get("value") : componentVals.has("expiryValue") ? (String) componentVals.get("expiryValue") : "";

                // Strings that parse as URLs are URL-decoded, so "%20" becomes a space. Other
                // strings only lose JSON-style escaping: a doubled backslash becomes one, and \"
                // becomes ".
                if (isValidURL(conditionValue)) {
                    conditionValue = URLDecoder.decode(conditionValue, "UTF-8");
                } else {
                    conditionValue = conditionValue.replace("\\\\", "\\").replace("\\\"", "\"");
                }
                autoIntegCriteriaDetRow.set("COLUMN_VALUE", conditionValue);
                autoIntegCriteriaDetRow.set("PROCESS_MATCH_CRITERIA", obj.get("processMatchCriteria"));
                dataObject.addRow(autoIntegCriteriaDetRow);
            }
            dataObj.append(dataObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return criteriaId;
    }

    private static void deletePreviousCriterias(Long schedule_id) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "SCHEDULE_ID"), schedule_id, 0);
            DataAccess.delete(criteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether a column that is still in use is missing from mappedColumnNames. A failure
     * returns {"message":"failed","columnInUse":...}. The advanced filter check also names the
     * automations. An unknown checkScope, or an exception, returns an empty object.
     */
    public static JSONObject checkColumnInUse(Long configId, ArrayList mappedColumnNames, String checkScope, String configType) {
        JSONObject resultObj = new JSONObject();
        try {
            // Advanced filter scope: each filter column saved for this config and data source type
            // must still be mapped.
            if (checkScope.equals("advancedFilter")) {
                SelectQuery critQuery = new SelectQueryImpl(Table.getTable("AutoIntegAdvancCriteria"));
                critQuery.addSelectColumn(Column.getColumn(null, "*"));
                Criteria criteria = new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "CONFIG_ID"), configId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("AutoIntegAdvancCriteria", "DATASOURCE_TYPE"), configType, 0));
                critQuery.addJoin(new Join("AutoIntegAdvancCriteria", "AutoIntegAdvancCriteriaDetails", new String[] {
                    "CRITERIA_ID"
                }, new String[] {
                    "CRITERIA_ID"
                }, 1));
                critQuery.setCriteria(criteria);
                DataObject obj = CommonUtil.getPersistence().get(critQuery);
                if (obj != null) {
                    Iterator it = obj.getRows("AutoIntegAdvancCriteriaDetails");
                    while (it.hasNext()) {
                        Row detailsRow = (Row) it.next();
                        // A null COLUMN_NAME throws here; the exception is printed and the empty
                        // result is returned.
                        String critColumnName = detailsRow.get("COLUMN_NAME").toString();
                        if (!mappedColumnNames.contains(critColumnName)) {
                            // The first unmapped column found stops the loop, so at most one
                            // column is reported.
                            String automationName = getAutomationNames(obj, critColumnName);
                            resultObj.put("message", "failed");
                            resultObj.put("columnInUse", critColumnName);
                            resultObj.put("automationName", automationName);
                            return resultObj;
                        }
                    }
                } else {
                    resultObj.put("message", "success");
                    return resultObj;
                }
                resultObj.put("message", "success");
                return resultObj;
            } else if (checkScope.equals("modifyUserAttributes")) {
                // Schedule mappings store "DB" for both database types, so the type is normalised
                // before matching.
                if (configType.equals("oracle") || configType.equals("mssql")) {
                    configType = "DB";
                }
                SelectQuery query = new SelectQueryImpl(Table.getTable("TPIntegrationScheduleMapping"));
                query.addJoin(new Join("TPIntegrationScheduleMapping", "ADSMAutomation", new String[] {
                    "SCHEDULE_ID"
                }, new String[] {
                    "SCHEDULE_ID"
                }, 2));
                query.addJoin(new Join("ADSMAutomation", "ADSMAutomationRequestActions", new String[] {
                    "AUTOMATION_ID"
                }, new String[] {
                    "AUTOMATION_ID"
                }, 2));
                Criteria criteria = new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_ID"), configId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("TPIntegrationScheduleMapping", "CONFIG_TYPE"), configType, 0));
                // Only automations with request action 23 are checked here.
                criteria = criteria.and(new Criteria(Column.getColumn("ADSMAutomationRequestActions", "REQUEST_ACTION"), 23L, 0));
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("TPIntegrationScheduleMapping", "SCHEDULE_ID"));
                query.addSelectColumn(Column.getColumn("ADSMAutomation", "AUTOMATION_ID"));
                query.addSelectColumn(Column.getColumn("ADSMAutomationRequestActions", "AUTO_REQACTION_DETAILS_ID"));
                DataObject obj1 = CommonUtil.getPersistence().get(query);
                if (obj1 != null) {
                    ArrayList<Long> autoReqActionDetailsIds = new ArrayList<Long>();
                    Iterator<Row> it = obj1.getRows("ADSMAutomationRequestActions");
                    while (it.hasNext()) {
                        Row detailsRow = it.next();
                        autoReqActionDetailsIds.add((Long) detailsRow.get("AUTO_REQACTION_DETAILS_ID"));
                    }
                    // If the list is empty, the IN criteria below gets an empty array.
                    Long[] autoReqActionDetailsIdsArr = autoReqActionDetailsIds.toArray(new Long[autoReqActionDetailsIds.size()]);
                    String[] serverValues = {"validSelected", "validSelectedValues", "customAttributes"};
                    SelectQuery query2 = new SelectQueryImpl(Table.getTable("AutoReqActionInputDetails"));
                    query2.addJoin(new Join("AutoReqActionInputDetails", "AutoReqActionMultiInputDetails", new String[] {
                        "ACTION_SINGLE_INPUT_ID"
                    }, new String[] {
                        "ACTION_SINGLE_INPUT_ID"
                    }, 2));
                    Criteria criteria2 = new Criteria(Column.getColumn("AutoReqActionInputDetails", "AUTO_REQACTION_DETAILS_ID"), autoReqActionDetailsIdsArr, 8);
                    criteria2 = criteria2.and(new Criteria(Column.getColumn("AutoReqActionInputDetails", "VARIABLE_NAME"), "modifyUserAttributes", 0));
                    // Match is case-sensitive here, but the loop below compares with
                    // equalsIgnoreCase, so rows whose case differs from these three strings never
                    // reach it.
                    criteria2 = criteria2.and(new Criteria(Column.getColumn("AutoReqActionMultiInputDetails", "SERVER_VALUE"), serverValues, 8));
                    query2.setCriteria(criteria2);
                    query2.addSelectColumn(Column.getColumn("AutoReqActionInputDetails", "ACTION_SINGLE_INPUT_ID"));
                    query2.addSelectColumn(Column.getColumn("AutoReqActionMultiInputDetails", "ACTION_MULTI_INPUT_ID"));
                    query2.addSelectColumn(Column.getColumn("AutoReqActionMultiInputDetails", "CLIENT_VALUE"));
                    query2.addSelectColumn(Column.getColumn("AutoReqActionMultiInputDetails", "SERVER_VALUE"));
                    DataObject obj2 = CommonUtil.getPersistence().get(query2);
                    if (obj2 != null) {
                        HashSet<Long> usedLdapAttributeIdsSet = new HashSet<Long>();
                        HashSet<String> customLdapAttributeSet = new HashSet<String>();
                        Iterator<Row> it2 = obj2.getRows("AutoReqActionMultiInputDetails");
                        while (it2.hasNext()) {
                            Row row = it2.next();
                            String serverValue = (String) row.get("SERVER_VALUE");
                            // Selected attributes are stored as ";"-separated attribute ids, for
                            // example "12;40" gives ids 12 and 40. A part that is not a number
                            // throws, and that aborts the whole check.
                            if (serverValue.equalsIgnoreCase("validSelected") || serverValue.equalsIgnoreCase("ValidSelectedValues")) {
                                String clientValue = (String) row.get("CLIENT_VALUE");
                                if (clientValue != null && clientValue.length() > 0) {
                                    String[] values = clientValue.split(";");
                                    for (String value : values) {
                                        usedLdapAttributeIdsSet.add(Long.valueOf(value));
                                    }
                                }
                            } else if (serverValue.equalsIgnoreCase("customAttributes")) {
                                String clientValue = (String) row.get("CLIENT_VALUE");
                                if (clientValue != null && clientValue.length() > 0) {
                                    // Custom attributes are stored as ";"-separated LDAP names and
                                    // are compared to mapped columns as they stand.
                                    String[] values = clientValue.split(";");
                                    for (String value : values) {
                                        customLdapAttributeSet.add(value);
                                    }
                                }
                            }
                        }
                        if (!usedLdapAttributeIdsSet.isEmpty()) {
                            HashSet<String> usedLdapNames = new HashSet<String>();
                            // Ids are turned into LDAP names so they can be compared with
                            // mappedColumnNames, which holds names.
                            Long[] usedLdapAttribIds = usedLdapAttributeIdsSet.toArray(new Long[usedLdapAttributeIdsSet.size()]);
                            SelectQuery query3 = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
                            Criteria criteria3 = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"), usedLdapAttribIds, 8);
                            query3.setCriteria(criteria3);
                            query3.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
                            query3.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
                            DataObject obj3 = CommonUtil.getPersistence().get(query3);
                            if (obj3 != null) {
                                Iterator<Row> it3 = obj3.getRows("ADSMAttributeDetails");
                                while (it3.hasNext()) {
                                    Row row = it3.next();
                                    usedLdapNames.add((String) row.get("ATTRIB_LDAP_NAME"));
                                }
                                for (String usedLdap : usedLdapNames) {
                                    if (!mappedColumnNames.contains(usedLdap)) {
                                        resultObj.put("message", "failed");
                                        resultObj.put("columnInUse", usedLdap);
                                        return resultObj;
                                    }
                                }
                            }
                        }
                        if (!customLdapAttributeSet.isEmpty()) {
                            for (String usedLdap : customLdapAttributeSet) {
                                if (!mappedColumnNames.contains(usedLdap)) {
                                    resultObj.put("message", "failed");
                                    resultObj.put("columnInUse", usedLdap);
                                    return resultObj;
                                }
                            }
                        }
                    }
                    // Passing every check returns an empty object with no "success" message,
                    // unlike the advanced filter scope.
                    return resultObj;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultObj;
    }

    /**
     * Builds a ", "-joined list of the distinct names of automations whose filter uses columnName.
     * Returns "" when obj is null, nothing matches, or a lookup fails.
     */
    public static String getAutomationNames(DataObject obj, String columnName) {
        String resultStr = "";
        try {
            List<String> automationNames = new ArrayList<String>();
            Criteria criteria = new Criteria(Column.getColumn("AutoIntegAdvancCriteriaDetails", "COLUMN_NAME"), columnName, 0);
            if (obj != null) {
                // The criteria is on the details table but filters criteria rows, so this depends
                // on obj holding the join from the advanced filter query.
                Iterator it = obj.getRows("AutoIntegAdvancCriteria", criteria);
                while (it.hasNext()) {
                    Row advCritRow = (Row) it.next();
                    String automationName = ScheduledMgmtUtil.getAutomationName((Long) advCritRow.get("SCHEDULE_ID"));
                    // One automation can own several matching rows, so names are kept only once,
                    // in first-seen order.
                    if (!automationNames.contains(automationName)) {
                        automationNames.add(automationName);
                        if ("".equals(resultStr)) {
                            resultStr = automationName;
                        } else {
                            resultStr += ", " + automationName;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultStr;
    }

}
