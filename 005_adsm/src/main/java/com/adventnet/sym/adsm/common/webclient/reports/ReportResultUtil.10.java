package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.replication.ReplicationUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportResultUtil {

    /**
     * Quick, lightweight fetch of report rows, used when showing only 24 records in UI.
     * @return resultHash
     */
    public static Hashtable<Long, Properties> getUIReportResultRows(final String baseTableName,
            final String resultTableName, final ArrayList columnList, final ArrayList guidList) {
        final Hashtable<Long, Properties> resultHash = new Hashtable<Long, Properties>();
        Connection conn = null;
        DataSet ds = null;
        try {
            Table baseTable = Table.getTable(baseTableName);
            SelectQuery sq = new SelectQueryImpl(baseTable);
            final ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributeProps(columnList);
            final ArrayList selectColumnList = new ArrayList();
            Column keyColumn = null;
            for (int i = 0; i < attributeList.size(); i++) {
                final Properties prop = (Properties) attributeList.get(i);
                final String tableName = (String) prop.get("TABLE_NAME");
                if (tableName.equals(baseTableName)) {
                    keyColumn = Column.getColumn(baseTableName, (String) prop.get("ATTRIB_COLUMN_NAME"));
                    selectColumnList.add(keyColumn);
                }
            }
            selectColumnList.add(Column.getColumn(baseTableName, "UNIQUE_ID"));
            sq.addSelectColumns(selectColumnList);
            // Caps the fetch at the first 24 rows; rows beyond that are never read, so the result
            // never has more than 24 entries.
            final Range range = new Range(0, 24);
            sq.setRange(range);
            // keyColumn ends up as the last base-table attribute in attributeList, so rows sort on
            // that column, or on UNIQUE_ID when no requested attribute lives in the base table.
            if (keyColumn != null) {
                sq.addSortColumn(new SortColumn(keyColumn, Boolean.TRUE.booleanValue()));
            }
            else {
                sq.addSortColumn(new SortColumn(Column.getColumn(baseTableName, "UNIQUE_ID"), Boolean.TRUE.booleanValue()));
            }
            // Limits rows to the given GUIDs. An empty guidList still builds a criteria from an
            // empty array.
            sq.setCriteria(new Criteria(Column.getColumn(baseTableName, "UNIQUE_ID"), StrUtil.getStringArray(guidList), 8));
            final RelationalAPI relAPI = RelationalAPI.getInstance();
            conn = relAPI.getConnection();
            relAPI.getDBAdapter().getSQLGenerator().getSQLForSelect(sq);
            ds = relAPI.executeQuery(sq, conn);
            while (ds.next()) {
                final Properties hash = new Properties();
                // Only base-table attributes are copied into the row. Null values are left out
                // rather than stored, so a missing key means null. A failure on one attribute is
                // logged and the others still load.
                for (int i2 = 0; i2 < attributeList.size(); ++i2) {
                    try {
                        final Properties attributeProperties = (Properties) attributeList.get(i2);
                        final String columnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
                        final Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                        final String tableName2 = (String) attributeProperties.get("TABLE_NAME");
                        if (tableName2.equals(baseTableName)) {
                            if (ds.getValue(columnName) != null) {
                                final Object obj = ds.getValue(columnName);
                                hash.put(attributeId, obj.toString());
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Rows are keyed by UNIQUE_ID cast to Long, so that column must hold Long values
                // or the whole fetch stops here.
                resultHash.put((Long) ds.getValue("UNIQUE_ID"), hash);
            }
        }
        catch (Exception e2) {
            // On any failure the rows gathered so far are returned, not an empty or null result.
            e2.printStackTrace();
            return resultHash;
        }
        finally {
            DBUtil.closeDataSetAndConnection(ds, conn);
        }
        return resultHash;
    }

    /**
     * Builds one criteria from the per-column search texts. It returns null when there is no
     * search text, when no column produces a criteria, or when matchingCriteria is neither AND nor
     * OR. Tables used by the criteria are appended to tableNames, which the caller owns, so it can
     * add joins for them.
     */
    public static Criteria getColumnSearchCriteria(final JSONArray totalColumnList, final JSONObject reqParams, final ArrayList tableNames, final Integer reportId) {
        Criteria andCriteria = null;
        try {
            final JSONObject searchTextJson = (reqParams.has("searchText")) ? reqParams.getJSONObject("searchText") : null;
            final JSONObject searchCriteriaType = (reqParams.has("searchCriteriaType")) ? reqParams.getJSONObject("searchCriteriaType") : new JSONObject();
            final String matchingCriteria = reqParams.has("matchingCriteria") ? reqParams.getString("matchingCriteria") : "AND";
            // The replication-only branches for ERROR_LEGEND and LAST_SYNC_RESULT apply only when
            // reportId is 440.
            final boolean isDCReplicationReport = reportId.equals(440);
            if (searchTextJson != null && searchTextJson.length() > 0) {
                for (int i = 0; i < totalColumnList.length(); ++i) {
                    final JSONObject attributeProperties = (JSONObject) totalColumnList.get(i);
                    final Integer id = (Integer) attributeProperties.get("ATTRIB_ID");
                    String table = (String) attributeProperties.get("TABLE_NAME");
                    final Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                    final Integer dataHandlerType = ((Long) attributeProperties.get("DATA_HANDLER_TYPE")).intValue();
                    String attribColumnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
                    if (attribColumnName.equals("DOMAIN_CONTROLLER_NAME") && table.equals("ADSMGPOVersions")) {
                        table = "ADSMGPOVersionReportResult";
                    }
                    // Attributes with RELATIONAL_TYPE 1 never take part in the search.
                    if (relationalType.equals(new Integer(1))) {
                        continue;
                    }
                    if (!searchTextJson.has(attribColumnName)) {
                        continue;
                    }
                    try {
                        String searchText = String.valueOf(searchTextJson.get(attribColumnName));
                        // Escaping runs before the '*' wrapping below, so only the added stars act
                        // as wildcards.
                        searchText = DBUtil.escapeDBWildChars(searchText);
                        // A type that is missing or set to -1 falls back to 2.
                        final Integer criteriaFlag = (searchCriteriaType.optInt(attribColumnName, -1) != -1) ? searchCriteriaType.getInt(attribColumnName) : 2; // Use the common way
                        // when the searchCriteriaType is not set
                        if (id.equals(6058)) { // WMI Filter column
                            table = "ADSMWMIFilters";
                            attribColumnName = "WMI_NAME";
                        }
                        // Text that is empty after escaping is skipped here, so the charAt(0) and
                        // charAt(len - 1) calls below always have a character to read.
                        if (searchText == null || searchText.equalsIgnoreCase("")) { // Not include this filter in the Query if we didn't have the Search Text
                            continue;
                        }
                        Criteria crit = null;
                        if (dataHandlerType.intValue() == 6) { // Boolean Filter
                            // Accepts both the literal words and their translation keys. Any other
                            // text falls through to a wildcard match using criteriaFlag.
                            if (searchText.equalsIgnoreCase("true") || searchText.equalsIgnoreCase("admp.mgmt.fc_layout_common.text_true")) {
                                crit = new Criteria(Column.getColumn(table, attribColumnName), "true", 0);
                            }
                            else if (searchText.equalsIgnoreCase("false") || searchText.equalsIgnoreCase("admp.mgmt.fc_layout_common.text_false")) {
                                crit = new Criteria(Column.getColumn(table, attribColumnName), "false", 0);
                            }
                            else {
                                final int len = searchText.length();
                                // Plain text is wrapped on both sides, e.g. "abc" becomes "*abc*".
                                // When the text already starts or ends with '*', one more '*' is
                                // added on that side only, e.g. "abc*" becomes "abc**".
                                if (searchText.charAt(0) == '*' && searchText.charAt(len - 1) == '*') {
                                    searchText = "*" + searchText + "*";
                                } else if (searchText.charAt(len - 1) == '*') {
                                    searchText = searchText + "*";
                                } else if (searchText.charAt(0) == '*') {
                                    searchText = "*" + searchText;
                                } else {
                                    searchText = "*" + searchText + "*";
                                }
                                crit = new Criteria(Column.getColumn(table, attribColumnName), searchText, (int)criteriaFlag);
                            }
                        }
                        else if (isDCReplicationReport && attribColumnName.equals("ERROR_LEGEND")) {
                            // The search text must be a JSON array of values. If it is not, the
                            // JSONException is caught below and this column is dropped from the
                            // search.
                            final JSONArray searchArr = new JSONArray(searchText);
                            crit = new Criteria(Column.getColumn(table, attribColumnName), searchArr.toList().toArray(), 8);
                        }
                        else if (isDCReplicationReport && attribColumnName.equals("LAST_SYNC_RESULT")) {
                            // Requires viewId in reqParams. Without it the JSONException drops
                            // this column only.
                            final int viewId = reqParams.getInt("viewId");
                            crit = ReplicationUtil.getReportFilterCriteria(viewId, searchText);
                        }
                        else if (attribColumnName.equalsIgnoreCase("IS_INHERITED_LINK")) {
                            // Text other than the yes/no keys leaves crit null.
                            if (searchText.equalsIgnoreCase("ads.common.text.translation.yes")) {
                                crit = new Criteria(Column.getColumn(table, attribColumnName), Boolean.valueOf(true), 0);
                            }
                            else if (searchText.equalsIgnoreCase("ads.common.text.translation.no")) {
                                crit = new Criteria(Column.getColumn(table, attribColumnName), Boolean.valueOf(false), 0);
                            }
                        }
                        else if (attribColumnName.equalsIgnoreCase("PERMISSIONS") && table.equalsIgnoreCase("GPOACLDetails")) {
                            crit = new Criteria(Column.getColumn(table, attribColumnName), searchText, 0);
                        }
                        else if (attribColumnName.equalsIgnoreCase("LOCK_OUT_STATUS")) {
                            boolean isLocked = true;
                            // Requires generationId in reqParams. Any text containing "Not_Locked"
                            // selects unlocked accounts; every other text selects locked ones.
                            final Long generationId = reqParams.getLong("generationId");
                            if (searchText.contains("Not_Locked")) {
                                isLocked = false;
                            }
                            crit = getLockoutCriteria(isLocked, generationId);
                        }
                        else { // Common Filters
                            final int len = searchText.length();
                            if (searchText.charAt(0) == '*' && searchText.charAt(len - 1) == '*') {
                                searchText = "*" + searchText + "*";
                            } else if (searchText.charAt(len - 1) == '*') {
                                searchText = searchText + "*";
                            } else if (searchText.charAt(0) == '*') {
                                searchText = "*" + searchText;
                            } else {
                                searchText = "*" + searchText + "*";
                            }
                            crit = new Criteria(Column.getColumn(table, attribColumnName), searchText, (int)criteriaFlag);
                        }
                        // ADSMGPOVersionReportResult is the table swapped in for
                        // DOMAIN_CONTROLLER_NAME and is never added for joining. Each table is
                        // added only once.
                        if (!table.isEmpty() && !tableNames.contains(table) && !table.equals("ADSMGPOVersionReportResult")) {
                            tableNames.add(table);
                        }
                        // The first criteria seeds the result, and later ones are combined with
                        // AND or OR in column order.
                        if (matchingCriteria.equalsIgnoreCase("AND")) {
                            if (andCriteria == null) {
                                andCriteria = crit;
                            }
                            else {
                                andCriteria = andCriteria.and(crit);
                            }
                        }
                        else if (matchingCriteria.equalsIgnoreCase("OR")) {
                            if (andCriteria == null) {
                                andCriteria = crit;
                            }
                            else {
                                andCriteria = andCriteria.or(crit);
                            }
                        }
                    }
                    catch (final JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return andCriteria;
    }

    public static JSONArray replaceLinkedValues(final Long loginId, final JSONObject resultRows, final Hashtable<String, ArrayList<JSONObject>> linkedAttribs, final JSONObject multipleValueSids, final ArrayList<String> uniqueIdList, final String tableKey) {
        return replaceLinkedValues(loginId, resultRows, linkedAttribs, multipleValueSids, uniqueIdList, tableKey, "default");
    }

    /**
     * Fills linked attribute values into resultRows, then returns the rows as an array in
     * uniqueIdList order.
     */
    public static JSONArray replaceLinkedValues(final Long loginId, final JSONObject resultRows, final Hashtable<String, ArrayList<JSONObject>> linkedAttribs, final JSONObject multipleValueSids, final ArrayList<String> uniqueIdList, final String tableKey, final String viewOf) {
        final JSONArray resultArray = new JSONArray();
        try {
            // The linked-value lookup runs only when rows are keyed by UNIQUE_ID. Every id must
            // parse as a Long; otherwise the exception is logged and an empty array is returned.
            if (uniqueIdList != null && !uniqueIdList.isEmpty() && tableKey.equalsIgnoreCase("UNIQUE_ID")) {
                final ArrayList<Long> tempList = new ArrayList<Long>();
                for (final String uid : uniqueIdList) {
                    tempList.add(Long.valueOf(uid));
                }
                LinkedAttributesUtil.getValuesForReport(loginId, resultRows, linkedAttribs, multipleValueSids, tempList, Boolean.TRUE, viewOf);
            }
            // A null uniqueIdList fails here and yields an empty array. Ids with no row in
            // resultRows are skipped.
            for (final String uniqueId : uniqueIdList) {
                if (resultRows.optJSONObject(uniqueId) != null) {
                    resultArray.put(resultRows.getJSONObject(uniqueId));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resultArray;
    }

    public static JSONArray replaceLinkedValuesForMgmt(final Long loginId, final JSONObject resultRows, final Hashtable<String, ArrayList<JSONObject>> linkedAttribs, final Hashtable multipleValueSids, final ArrayList<String> uniqueIdList, final String tableKey) {
        final JSONArray resultArray = new JSONArray();
        try {
            if (uniqueIdList != null && !uniqueIdList.isEmpty() && tableKey.equalsIgnoreCase("UNIQUE_ID")) {
                final ArrayList<Long> tempList = new ArrayList<Long>();
                for (final String uid : uniqueIdList) {
                    tempList.add(Long.valueOf(uid));
                }
                LinkedAttributesUtil.getValuesForMgmt(loginId, resultRows, linkedAttribs, multipleValueSids, tempList, Boolean.TRUE);
            }
            // Unlike the report variant, an id without a row throws. Output stops there and holds
            // only the rows before it.
            for (final String uniqueId : uniqueIdList) {
                resultArray.put(resultRows.getJSONObject(uniqueId));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return resultArray;
    }

    /**
     * Adds one join per entry in tableNames, in list order. Each table joins from the base table
     * on tableKey.
     */
    public static void getReplReportJoins(final String baseTableName, final String resultTableName, final ArrayList tableNames, final String tableKey, final SelectQuery query) {
        for (int k = 0; k < tableNames.size(); ++k) {
            final String table = (String) tableNames.get(k);
            String foreignTable = baseTableName;
            String foreignKey = tableKey;
            // Error details join on LAST_SYNC_RESULT instead of tableKey. They join from the NC
            // result rows when that table is listed, else from the object result rows, else from
            // the base table.
            if (table.equalsIgnoreCase("ADSMReplErrorDetails")) {
                if (tableNames.contains("ADSMReplNCResultRows")) {
                    foreignTable = "ADSMReplNCResultRows";
                }
                else if (tableNames.contains("ADSMReplObjResultRows")) {
                    foreignTable = "ADSMReplObjResultRows";
                }
                foreignKey = "LAST_SYNC_RESULT";
            }
            final Join join = new Join(new Table(foreignTable), new Table(table), new String[] { foreignKey }, new String[] { foreignKey }, 1);
            query.addJoin(join);
        }
    }

    public static JSONObject getResultRows(final Long generationId, final String baseTableName, final String resultTableName, final ArrayList tableNames, final ArrayList columnList, final JSONArray attributeList, final Criteria reportFilterCriteria, final Criteria columnSearchCriteria, final JSONObject sortAttributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final JSONObject multipleValuesSids, final boolean isRelationTypeExists, final String tableKey, final Integer reportId, final Long loginId, final JSONArray rvcFiltersArray, final String uniqueColumn, final ArrayList<String> uniqIdList) {
        // Defaults: not a temp-table result, view "default", and no manager columns.
        return getResultRows(generationId, baseTableName, resultTableName, tableNames, columnList, attributeList, reportFilterCriteria, columnSearchCriteria, sortAttributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, isRelationTypeExists, tableKey, reportId, loginId, rvcFiltersArray, uniqueColumn, uniqIdList, Boolean.FALSE.booleanValue(), "default", new ArrayList<Column>());
    }

    public static JSONObject getResultRows(final Long generationId, final String baseTableName, final String resultTableName, final ArrayList tableNames, final ArrayList columnList, final JSONArray attributeList, final Criteria reportFilterCriteria, final Criteria columnSearchCriteria, JSONObject sortAttributeProp, final boolean ascending, final int startIndex, final int numOfObjects, final JSONObject multipleValuesSids, final boolean isRelationTypeExists, final String tableKey, final Integer reportId, final Long loginId, final JSONArray rvcFiltersArray, final String uniqueColumn, final ArrayList<String> uniqIdList, final boolean isTempTableResult, final String viewOf, final ArrayList<Column> managerColumns) {
        // Passes null, "" and null for the extra parameters the full overload takes.
        return getResultRows(generationId, baseTableName, resultTableName, tableNames, columnList, attributeList, reportFilterCriteria, columnSearchCriteria, null, sortAttributeProp, ascending, startIndex, numOfObjects, multipleValuesSids, isRelationTypeExists, tableKey, reportId, loginId, rvcFiltersArray, uniqueColumn, uniqIdList, isTempTableResult, "", null, viewOf, managerColumns);
    }
    
}
