/*
 * Builds the data behind O365 report pages and report exports, and reads the latest generation
 * status of a set of reports. For a page, the requested column list is split into plain columns,
 * which are selected directly, and relational attributes, which are loaded later. Matching objects
 * are counted, then one sorted page is fetched and keyed by the base table's unique column. A
 * second pass then fills the relational attributes from their own tables, matched on the same ids.
 * The two passes share multipleValuesSids: the row fetch must first register each id with an empty
 * holder, which the multi-value method then reads and fills. The export methods follow the same
 * two-pass order using Properties and Hashtable, and the generation-status method runs on its own.
 */
package com.adventnet.sym.adsm.common.webclient.reports.o365;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.riskassessment.O365RiskReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers. Each method catches its own exceptions, prints the stack trace and
 * returns whatever it had built so far, so callers get partial or empty results, or null from
 * getO365ReportExportRows, instead of an exception.
 */
public class O365ReportResultUtil {

    /**
     * Returns a JSON object with uniqueColumn, count, resultRows and multipleValuesSids, and adds
     * noDataText or sortAttributeId and sortingOrder depending on the count. reqParams must carry
     * columns, pageNavigateData and sortingOrder. The tenant comes from the o365TenantId request
     * parameter, and viewOf from the optional params request parameter, which holds JSON.
     */
    public static JSONObject getO365ReportResultRows(
            Long loginId,
            Integer reportId,
            JSONObject reqParams,
            HttpServletRequest request
    ) {

        JSONObject resultTable = new JSONObject();
        try {
            // The view stays Default unless the params JSON names one; it is passed on to
            // fillResult and replaceLinkedValues.
            String viewOf = "Default";
            if (request.getParameter("params") != null) {
                JSONObject params = new JSONObject(
                        request.getParameter("params")
                );
                if (params.has("viewOf") && params.get("viewOf") != null) {
                    viewOf = (String) params.get("viewOf");
                }
            }
            HttpSession session = request.getSession();
            AdventNetResourceBundle rb = ResourceBundleMgr
                    .getInstance()
                    .getBundle(request);
            // The session's auth object is read here only so it can be handed to
            // getO365ObjectResultRows.
            ADMPAuthObject authObject = (ADMPAuthObject) session.getAttribute(
                    "ADMP_AUTH_OBJECT"
            );
            String o365TenantId = request.getParameter("o365TenantId");
            JSONArray attributeList = reqParams.getJSONArray("columns");
            JSONObject pageNavigateData = reqParams.getJSONObject(
                    "pageNavigateData"
            );
            // getBoolean throws when sortingOrder is absent or not boolean, and the outer catch
            // then returns the still-empty result table.
            Boolean sortingOrder = reqParams.getBoolean("sortingOrder");
            JSONArray resultRows = new JSONArray();
            JSONObject multipleValuesSids = new JSONObject();

            // BASE_TABLE_NAME from the report definition is the table the count and the page query
            // start from.
            Row reportRow = ReportHandler.getReportDetailsRow(reportId);
            String baseTableName = (String) reportRow.get("BASE_TABLE_NAME");

            // Set when any attribute has RELATIONAL_TYPE 1. Such attributes are not selected as
            // columns; their values are loaded per object afterwards by
            // getMultipleValuesForO365Objects.
            boolean isRelationTypeExists = false;
            ArrayList<Column> columnList = new ArrayList<Column>();
            ArrayList<String> tableNames = new ArrayList<String>();
            // The base table is seeded first so the contains check below never adds it twice. It
            // stays in the list for the search-criteria call and is removed before the page query.
            tableNames.add(baseTableName);

            for (int index = 0; index < attributeList.length(); index++) {
                JSONObject attributeProp = (JSONObject) attributeList.get(
                        index
                );

                String tableName = (String) attributeProp.get("TABLE_NAME");

                Integer relationalType = (Integer) attributeProp.get(
                        "RELATIONAL_TYPE"
                );
                if (relationalType.equals(1)) {
                    isRelationTypeExists = true;
                } else {
                    String columnName = (String) attributeProp.get(
                            "ATTRIB_COLUMN_NAME"
                    );
                    // Id columns are left out here because getO365ObjectResultRows adds the unique
                    // key itself as the first, distinct select column.
                    if (
                        columnName.equals("OBJECT_ID")
                        || columnName.equals("GROUP_ID")
                    ) {
                        continue;
                    }
                    Column column = Column.getColumn(
                            tableName,
                            columnName
                    );
                    columnList.add(column);
                    // Each extra table is recorded once, in the order it first appears in the
                    // column list.
                    if (!tableNames.contains(tableName)) {
                        tableNames.add(tableName);
                    }
                }
            }

            // The key column is chosen case-insensitively from the base table: O365Groups gives
            // GROUP_ID, O365OfficeUserLastActivity gives HASH_ID, and any other table gives
            // OBJECT_ID. For example, a base of o365groups yields GROUP_ID.
            String uniqueColumn = "OBJECT_ID";
            if (baseTableName.equalsIgnoreCase("O365Groups")) {
                uniqueColumn = "GROUP_ID";
            } else if (
                baseTableName.equalsIgnoreCase(
                        "O365OfficeUserLastActivity"
                )
            ) {
                uniqueColumn = "HASH_ID";
            }
            resultTable.put("uniqueColumn", uniqueColumn);

            // The tenant id is turned into the domain id that both the count and the query builder
            // filter on.
            Long o365DomainId = O365MgmtHandler.getWaadDomainId(
                    o365TenantId
            );
            // The search criteria is built while tableNames still holds the base table, and the
            // same criteria is used for the count and for the page query, so the total and the
            // rows agree.
            Criteria columnSearchCriteria =
                    ReportResultUtil.getColumnSearchCriteria(
                            attributeList,
                            reqParams,
                            tableNames,
                            reportId
                    );

            Integer count = O365RiskReportUtil.getO365ObjectsCount(
                    reportId,
                    o365DomainId,
                    Boolean.TRUE,
                    columnSearchCriteria
            );
            resultTable.put("count", count);

            // The no-data text is added only for the admin login. Other logins with zero matches
            // get count 0 and an empty resultRows with no text.
            if (
                count.equals(0)
                    && loginId.equals(CommonUtil.ADMIN_LOGIN_ID)
            ) {
                resultTable.put(
                    "noDataText",
                    rb.getString("admp.deleg.hdt_deleg.hdt_reports.no_data_available")
                );
            }

            // The page fetch and the multi-value pass run only when something matched.
            if (!count.equals(0)) {
                Integer startIndex = (Integer) pageNavigateData.get(
                        "startIndex"
                );
                Integer numOfObjs = (Integer) pageNavigateData.get("range");
                // A start past the total is moved to k*range+1. For example, count 45 with range
                // 20 and start 61 gives 45/20 = 2, then 2*20+1 = 41, the first row of the last
                // page. The value is written back into pageNavigateData, which lives inside
                // reqParams, so the caller sees the adjusted start. A range of 0 throws
                // ArithmeticException here, which the outer catch absorbs.
                if (startIndex.intValue() > count.intValue()) {
                    startIndex = (count.intValue() / numOfObjs.intValue())
                            * numOfObjs.intValue()
                            + 1;
                    pageNavigateData.put("startIndex", startIndex);
                }

                // With the base table removed, tableNames lists only the extra tables the query
                // builder must join.
                tableNames.remove(baseTableName);

                // -1 marks a request without a sort attribute, and the report's default sorting
                // attribute is used instead.
                Integer sortAttributeId = reqParams.optInt(
                        "sortAttribId",
                        -1
                );
                if (sortAttributeId.equals(-1)) {
                    sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(
                            reportId,
                            attributeList
                    );
                }
                JSONObject sortAttributeProp = ListenerUtil.getAttributeProp(
                        sortAttributeId,
                        attributeList
                );

                // A requested sort id that is not among the current columns yields no attribute
                // properties, so the report default is looked up again.
                if (sortAttributeProp == null) {
                    sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(
                            reportId,
                            attributeList
                    );
                    sortAttributeProp = ListenerUtil.getAttributeProp(
                            sortAttributeId,
                            attributeList
                    );
                }

                // Filled by getO365ObjectResultRows in the order the sorted query returns rows;
                // resultMap is keyed by id and does not keep that order.
                ArrayList<String> uniqueIdList = new ArrayList<String>();

                JSONObject resultMap = getO365ObjectResultRows(
                        o365TenantId,
                        authObject,
                        baseTableName,
                        tableNames,
                        columnList,
                        attributeList,
                        columnSearchCriteria,
                        sortAttributeProp,
                        sortingOrder,
                        startIndex,
                        numOfObjs,
                        multipleValuesSids,
                        isRelationTypeExists,
                        uniqueColumn,
                        reportId,
                        loginId,
                        uniqueIdList,
                        viewOf
                );

                // Must run after the row fetch because it reads the ids that fetch registered in
                // multipleValuesSids. A null criteria means only the id filter applies, and the
                // null key argument is replaced inside the method.
                getMultipleValuesForO365Objects(
                        attributeList,
                        multipleValuesSids,
                        uniqueColumn,
                        null,
                        rb
                );

                // Merges the rows with the collected multi-values; an empty Hashtable is passed
                // for the linked-values argument.
                resultRows = ReportResultUtil.replaceLinkedValues(
                        loginId,
                        resultMap,
                        new Hashtable<String, ArrayList<JSONObject>>(),
                        multipleValuesSids,
                        uniqueIdList,
                        uniqueColumn,
                        viewOf
                );
                resultTable.put("sortAttributeId", sortAttributeId);
                resultTable.put("sortingOrder", sortingOrder);
            }

            // When nothing matched, resultRows is still the empty array created above.
            resultTable.put("resultRows", resultRows);
            resultTable.put("multipleValuesSids", multipleValuesSids);
        } catch (Exception e) {
            // On failure the table is returned holding only the keys put before the exception.
            e.printStackTrace();
        }
        return resultTable;
    }

    /**
     * Returns a JSON object mapping each row's unique id string to that row's values. It also has
     * side effects on the caller's objects: it inserts the distinct key column at the front of
     * columnList, appends every id to uniqIdList, and, when relational attributes exist, registers
     * an empty holder per id in multipleValuesSids. A startIndex of -1 fetches all rows.
     */
    public static JSONObject getO365ObjectResultRows(
            String o365TenantId,
            ADMPAuthObject authObject,
            String baseTableName,
            ArrayList<String> tableNames,
            ArrayList<Column> columnList,
            JSONArray attributeList,
            Criteria columnSearchCriteria,
            JSONObject sortAttributeProp,
            boolean ascending,
            int startIndex,
            int numOfObjects,
            JSONObject multipleValuesSids,
            boolean isRelationTypeExists,
            String uniqueValueColumn,
            Integer reportId,
            Long loginId,
            ArrayList<String> uniqIdList,
            String viewOf
    ) {
        DataSet dataSet = null;
        Connection connection = null;
        JSONObject resultRows = new JSONObject();
        try {

            final SelectQuery query = new SelectQueryImpl(
                    Table.getTable(baseTableName)
            );

            Long o365DomainId = O365MgmtHandler.getWaadDomainId(o365TenantId);

            // Whatever criteria this builder leaves on the query is later ANDed with the search
            // criteria through query.getCriteria().
            O365RiskReportUtil.ConstructO365ReportQuery(
                    query,
                    reportId,
                    o365DomainId,
                    Boolean.TRUE,
                    baseTableName,
                    uniqueValueColumn,
                    tableNames
            );

            // The key column is aliased to its own name so that
            // dataSet.getValue(uniqueValueColumn) finds it in each row.
            Column distinctColumn = Column.getColumn(
                    baseTableName,
                    uniqueValueColumn
            ).distinct();
            distinctColumn.setColumnAlias(uniqueValueColumn);

            // Position 0 makes the key the first select column. Because this is the caller's list,
            // calling again with the same list would add it once more.
            columnList.add(0, distinctColumn);

            query.addSelectColumns(columnList);
            if (columnSearchCriteria != null) {
                query.setCriteria(
                        query.getCriteria().and(columnSearchCriteria)
                );
            }

            // The caller's start is used unchanged; after clamping, a page start has the form
            // k*range+1.
            if (startIndex != -1) {
                query.setRange(new Range(startIndex, numOfObjects));
            }

            // No sort column is added when no sort attribute was resolved.
            if (
                sortAttributeProp != null
                    && sortAttributeProp.getString("TABLE_NAME") != null
            ) {
                SortColumn sortcolumn = new SortColumn(
                        Column.getColumn(
                                sortAttributeProp.getString("TABLE_NAME"),
                                sortAttributeProp.getString(
                                        "ATTRIB_COLUMN_NAME"
                                )
                        ),
                        ascending
                );
                query.addSortColumn(sortcolumn);
            }

            // The connection and data set are both closed in the finally block, including after an
            // error.
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // Display strings are resolved with the login's bundle, not the request's.
            AdventNetResourceBundle rb = ResourceBundleMgr
                    .getInstance()
                    .getBundle(loginId);

            // For each row, fillResult writes the attribute values, the key is stored under the
            // key column's name, the id is registered and recorded, and the row is stored by id. A
            // repeated id overwrites the earlier row in the map but appears twice in uniqIdList.
            while (dataSet.next()) {
                JSONObject resultTable = new JSONObject();
                ReportResultUtil.fillResult(
                        dataSet,
                        resultTable,
                        attributeList,
                        rb,
                        loginId,
                        new ArrayList<Integer>(),
                        viewOf
                );
                Object guid = dataSet.getValue(
                        uniqueValueColumn
                );

                Object uniqueValueObj = dataSet.getValue(
                        uniqueValueColumn
                );

                if (guid != null) {
                    resultTable.put(
                            uniqueValueColumn,
                            guid
                    );
                }

                // The empty holder is later filled with one entry per relational attribute id by
                // getMultipleValuesForO365Objects.
                if (isRelationTypeExists) {
                    multipleValuesSids.put(
                            uniqueValueObj.toString(),
                            new JSONObject()
                    );
                }
                uniqIdList.add(uniqueValueObj.toString());
                resultRows.put(
                        uniqueValueObj.toString(),
                        resultTable
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Rows collected before the failure are returned.
            return resultRows;
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return resultRows;
    }

    /**
     * For each attribute whose RELATIONAL_TYPE is not 0 and whose TABLE_NAME is not empty, this
     * method reads that table's rows for the registered ids. It merges each row into
     * multipleValuesSids[id][attribute id] as JSON holding isMoreLinkExists, valuesList, valuesStr
     * and valuesCount. The tableKey argument is overwritten for every attribute, so the value
     * passed in has no effect.
     */
    public static void getMultipleValuesForO365Objects(
            JSONArray attributeList,
            JSONObject multipleValuesSids,
            String tableKey,
            Criteria criteria,
            AdventNetResourceBundle rb
    ) {
        try {
            for (int index = 0; index < attributeList.length(); index++) {
                JSONObject attributeProp = attributeList.getJSONObject(
                        index
                );

                Integer relationalType = (Integer) attributeProp.get(
                        "RELATIONAL_TYPE"
                );
                if (relationalType.equals(0)) {
                    continue;
                }
                String tableName = attributeProp.getString("TABLE_NAME");
                if (tableName.isEmpty()) {
                    continue;
                }

                // The id array is rebuilt for each attribute from all keys currently in
                // multipleValuesSids, in the order the JSON object's iterator returns them.
                int element = 0;
                Object[] o365ObjectIds = new Object[
                    multipleValuesSids.length()
                ];

                Iterator<String> iterator = multipleValuesSids.keys();

                while (iterator.hasNext()) {
                    o365ObjectIds[element++] = iterator.next();
                }

                // O365AdminRoles rows are linked to objects through MEMBER_OBJECT_ID; every other
                // table is linked through OBJECT_ID.
                if (tableName.equalsIgnoreCase("O365AdminRoles")) {
                    tableKey = "MEMBER_OBJECT_ID";
                } else {
                    tableKey = "OBJECT_ID";
                }

                SelectQuery sq = new SelectQueryImpl(new Table(tableName));
                sq.addSelectColumn(new Column(tableName, "*"));
                Criteria crit;
                // The key column is paired with the collected id array, with comparator code 8,
                // and a caller-supplied criteria is ANDed in front of it when present.
                if (criteria == null) {
                    crit = new Criteria(
                        new Column(tableName, tableKey),
                        o365ObjectIds,
                        8
                    );
                } else {
                    crit = criteria.and(
                        new Criteria(
                            new Column(tableName, tableKey),
                            o365ObjectIds,
                            8
                        )
                    );
                }
                sq.setCriteria(crit);
                DataObject dataObj = CommonUtil
                    .getPersistence()
                    .get(sq);
                // When no rows are found, the ids get no entry for this attribute and the loop
                // moves on to the next attribute.
                if (dataObj.isEmpty()) {
                    continue;
                }
                Iterator<?> it = dataObj.getRows(tableName);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String objectId = (String) row.get(tableKey);

                    // The lookup assumes every returned key is one of the registered ids;
                    // getJSONObject throws for an unknown key, and the outer catch then ends the
                    // whole pass.
                    JSONObject attributeIds = multipleValuesSids.getJSONObject(objectId);

                    String attribIdStr = Integer.toString((Integer) attributeProp.get("ATTRIB_ID"));

                    String columnName = (String) attributeProp.get("ATTRIB_COLUMN_NAME");
                    String ldapName = (String) attributeProp.get(
                            "ATTRIB_LDAP_NAME"
                    );

                    // These defaults apply to an object's first row for this attribute; later rows
                    // continue from the entry already stored.
                    JSONObject values = new JSONObject();
                    values.put("isMoreLinkExists", false);
                    values.put("valuesList", new JSONArray());
                    values.put("valuesStr", "");

                    if (attributeIds.has(attribIdStr)) {
                        values = attributeIds.getJSONObject(attribIdStr);
                    }

                    String value = (String) row.get(columnName);
                    // LICENSE_DETAILS holds a JSON object whose keys are license names, each
                    // mapping to an object whose keys are plan names. An ATTRIB_LDAP_NAME of
                    // licenses lists license names; otherwise the plan names under every license
                    // are listed. Both kinds of name are turned into display names through the
                    // bundle.
                    if (
                        columnName.equals(
                                "LICENSE_DETAILS"
                        )
                    ) {
                        JSONArray valuesList = values.getJSONArray("valuesList");
                        StringBuilder valuesStr = new StringBuilder(
                                values.getString("valuesStr")
                        );
                        // A null, empty or "-" value adds a single "-" to the list and leaves
                        // valuesStr unchanged.
                        if (
                            value == null
                                || value.isEmpty()
                                || value.equals("-")
                        ) {
                            valuesList.put("-");
                        } else {
                            JSONObject licenseDetails = new JSONObject(value);
                            Iterator<?> LicenseKeys = licenseDetails.keys();
                            while (LicenseKeys.hasNext()) {
                                String licenseName = (String) LicenseKeys.next();
                                if (
                                    ldapName.equalsIgnoreCase(
                                            "licenses"
                                    )
                                ) {
                                    // Names are collected until the list holds 5, and names are
                                    // joined with ";". For example, 7 licenses give 5 display
                                    // names and set isMoreLinkExists to true.
                                    if (
                                        valuesList.length()
                                            < 5
                                    ) {
                                        String displayName = rb.getString(
                                                O365MgmtHandler.getDispNameForWAADAccountSKU(
                                                        licenseName
                                                )
                                        );
                                        if (
                                            valuesStr
                                                .toString()
                                                .equalsIgnoreCase("")
                                        ) {
                                            valuesStr = new StringBuilder(
                                                    displayName
                                            );
                                        } else {
                                            valuesStr.append(";")
                                                    .append(
                                                            displayName
                                                    );
                                        }
                                        valuesList.put(displayName);
                                    } else {
                                        values.put("isMoreLinkExists", true);
                                        // Stops reading this row's licenses once the cap is
                                        // reached.
                                        break;
                                    }
                                } else {
                                    JSONObject serviceDetails = licenseDetails.getJSONObject(
                                            licenseName
                                    );
                                    Iterator<?> ServiceKeys = serviceDetails.keys();
                                    while (ServiceKeys.hasNext()) {
                                        String planName = (String) ServiceKeys.next();
                                        if (
                                            valuesList.length()
                                                < 5
                                        ) {
                                            String displayName = rb.getString(
                                                    O365MgmtHandler.getDisplayNameForWAADServicePlan(
                                                            planName
                                                    )
                                            );
                                            if (
                                                valuesStr
                                                    .toString()
                                                    .equalsIgnoreCase(
                                                            ""
                                                    )
                                            ) {
                                                valuesStr = new StringBuilder(
                                                        displayName
                                                );
                                            } else {
                                                valuesStr.append(";")
                                                        .append(
                                                                displayName
                                                        );
                                            }
                                            valuesList.put(displayName);
                                        } else {
                                            values.put("isMoreLinkExists", true);
                                            // This leaves only the current license's plan loop;
                                            // the next license's first plan reaches the same cap
                                            // check, so no further names are added.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        values.put(
                            "valuesStr",
                            valuesStr.toString()
                        );
                        values.put("valuesList", valuesList);
                        // valuesCount mirrors the list length after this row's names were added.
                        values.put("valuesCount", valuesList.length());
                    } else {
                        // For other columns a blank value becomes "-". Every value is appended to
                        // valuesList, but valuesStr grows only while the list holds fewer than 5
                        // entries, joined with "; ". For example, six rows a to f give "a; b; c;
                        // d; e", six list entries, valuesCount 6 and isMoreLinkExists true.
                        if (
                            value == null
                                || value.equalsIgnoreCase("")
                        ) {
                            value = "-";
                        }
                        JSONArray valuesList = values.getJSONArray("valuesList");
                        if (
                            valuesList.length()
                                < 5
                        ) {
                            String valuesStr = values.getString("valuesStr");
                            if (valuesStr.equalsIgnoreCase("")) {
                                valuesStr = value;
                            } else {
                                valuesStr = valuesStr + "; " + value;
                            }
                            values.put("valuesStr", valuesStr);
                        } else {
                            values.put("isMoreLinkExists", true);
                        }
                        valuesList.put(value);
                        values.put("valuesList", valuesList);
                        values.put("valuesCount", valuesList.length());
                    }
                    // The entry is stored under the attribute id as a string, replacing the
                    // previous one for this object and attribute.
                    attributeIds.put(attribIdStr, values);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Export counterpart of the page fetch. It uses Properties attributes and returns a list of
     * Hashtables in query order, with no count and no start clamping. Three optional criteria are
     * ANDed, and the report-filter tables are added to the join list. When baseTableName is null,
     * it is taken from the first non-relational attribute that has a table. The result is null if
     * a failure occurs before the list is created.
     */
    public static ArrayList<Hashtable<Object, Object>> getO365ReportExportRows(
            String o365TenantId,
            Integer reportId,
            String baseTableName,
            ArrayList<Properties> attributeList,
            Properties attributeProp,
            boolean ascending,
            int startIndex,
            int numOfObjects,
            Hashtable<Object, Object> multipleValuesSids,
            Criteria reportFilterCriteria,
            Criteria columnSearchCriteria,
            Criteria dbFilterCriteria,
            ArrayList<String> tableNames,
            ArrayList<String> reportFilterTableNames,
            String viewOf
    ) {
        DataSet dataSet = null;
        Connection connection = null;
        ArrayList<Hashtable<Object, Object>> resultList = null;
        try {
            // Only a null tableNames is replaced by a fresh list; a list passed in is changed in
            // place.
            if (tableNames == null) {
                tableNames = new ArrayList<String>();
            }
            boolean relationalTypePresent = false;
            ArrayList<Column> columnList = new ArrayList<Column>();
            // Called on attributeList before the loop, so the loop and fillResult both work on its
            // result.
            ReportAttributeHandler.getInstance()
                    .removeAttribsWithoutColDef(attributeList);

            for (
                Properties attributeProperties
                    : attributeList
            ) {
                Integer relationalType = (Integer) attributeProperties.get(
                        "RELATIONAL_TYPE"
                );
                if (relationalType.equals(1)) {
                    relationalTypePresent = true;
                } else {
                    String table = attributeProperties.getProperty(
                            "TABLE_NAME"
                    );
                    // Attributes without a table are skipped before they can set the base table.
                    // If none supplies one and baseTableName stays null, the key-column check
                    // below throws and the method returns null.
                    if (table.isEmpty()) {
                        continue;
                    } else if (baseTableName == null) {
                        baseTableName = table;
                    }
                    String columnName = attributeProperties.getProperty(
                            "ATTRIB_COLUMN_NAME"
                    );
                    if (
                        columnName.equals("OBJECT_ID")
                        || columnName.equals("GROUP_ID")
                    ) {
                        continue;
                    }
                    Column column = new Column(table, columnName);
                    columnList.add(column);
                    // The base table is kept out of the join list, and each other table is added
                    // once.
                    if (
                        !tableNames.contains(table)
                        && !table.equalsIgnoreCase(baseTableName)
                    ) {
                        tableNames.add(table);
                    }
                }
            }
            // Also drops the base table when the caller's list already contained it.
            tableNames.remove(baseTableName);
            // reportFilterTableNames must not be null. Each filter table is joined once unless it
            // is the base table.
            for (String reportFilterTableName : reportFilterTableNames) {
                if (
                    !tableNames.contains(reportFilterTableName)
                        && !reportFilterTableName.equalsIgnoreCase(baseTableName)
                ) {
                    tableNames.add(reportFilterTableName);
                }
            }
            String uniqueColumn = "OBJECT_ID";
            if (baseTableName.equalsIgnoreCase("O365Groups")) {
                uniqueColumn = "GROUP_ID";
            } else if (
                baseTableName.equalsIgnoreCase(
                        "O365OfficeUserLastActivity"
                )
            ) {
                uniqueColumn = "HASH_ID";
            }

            Column column = Column.getColumn(
                    baseTableName,
                    uniqueColumn
            ).distinct();
            column.setColumnAlias(uniqueColumn);
            columnList.add(0, column);
            SelectQuery query = new SelectQueryImpl(
                    Table.getTable(baseTableName)
            );
            Long o365DomainId = O365MgmtHandler.getWaadDomainId(o365TenantId);
            O365RiskReportUtil.ConstructO365ReportQuery(
                    query,
                    reportId,
                    o365DomainId,
                    Boolean.TRUE,
                    baseTableName,
                    uniqueColumn,
                    tableNames
            );

            query.addSelectColumns(columnList);
            // The final criteria is the builder's criteria ANDed with the search, database-filter
            // and report-filter criteria, in that order, each only when given.
            Criteria criteria = query.getCriteria();
            if (columnSearchCriteria != null) {
                criteria = criteria.and(columnSearchCriteria);
            }

            if (dbFilterCriteria != null) {
                criteria = criteria.and(dbFilterCriteria);
            }
            if (reportFilterCriteria != null) {
                criteria = criteria.and(reportFilterCriteria);
            }

            query.setCriteria(criteria);

            if (startIndex != -1) {
                query.setRange(new Range(startIndex, numOfObjects));
            }

            if (
                attributeProp != null
                    && attributeProp.getProperty("TABLE_NAME") != null
            ) {
                SortColumn sortColumn = new SortColumn(
                        new Column(
                                attributeProp.getProperty("TABLE_NAME"),
                                attributeProp.getProperty(
                                        "ATTRIB_COLUMN_NAME"
                                )
                        ),
                        ascending
                );
                query.addSortColumn(sortColumn);
            }

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);

            resultList = new ArrayList<Hashtable<Object, Object>>();
            while (dataSet.next()) {
                Hashtable<Object, Object> resultTable = new Hashtable<Object, Object>();
                // This fillResult overload takes the Properties list, the view and the flag true.
                ReportResultUtil.fillResult(
                        dataSet,
                        resultTable,
                        attributeList,
                        viewOf,
                        true
                );
                Object guid = dataSet.getValue(
                        uniqueColumn
                );
                Object uniqueValueObj = dataSet.getValue(
                        uniqueColumn
                );

                // The key is stored as OBJECT_GUID whatever the unique column is, unlike the page
                // path, which stores it under the column's own name.
                if (guid != null) {
                    resultTable.put("OBJECT_GUID", guid);
                }

                if (relationalTypePresent) {
                    // An empty Hashtable is registered per id so that getMultipleValuesForExport
                    // can attach attribute lists to it.
                    multipleValuesSids.put(
                            uniqueValueObj.toString(),
                            new Hashtable<Object, Object>()
                    );
                }
                resultList.add(resultTable);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // This may return null when the failure happened before resultList was created.
            return resultList;
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return resultList;
    }

    /**
     * Fills each registered id's Hashtable with attribute id mapped to a plain list of value
     * strings, with no cap and no joined text. Attributes are skipped when they have no table,
     * have RELATIONAL_TYPE 0, or point to a table with no metadata definition or without the key
     * column. Like the page path, it must run after getO365ReportExportRows has registered the
     * ids.
     */
    public static void getMultipleValuesForExport(
            ArrayList<?> attributeList,
            Hashtable<?, ?> multipleValuesSids,
            String tableKey,
            AdventNetResourceBundle rb
    ) {
        try {
            // The id array is built once, before the attribute loop, because this method adds no
            // keys to multipleValuesSids.
            int element = 0;

            Object[] guids = new Object[
                multipleValuesSids.size()
            ];

            Enumeration<?> enu = multipleValuesSids.keys();
            while (enu.hasMoreElements()) {
                guids[element] = enu.nextElement();
                element++;
            }
            for (int index = 0; index < attributeList.size(); index++) {
                Properties attributeProp = (Properties) attributeList.get(
                        index
                );

                Integer relationalType = (Integer) attributeProp.get(
                        "RELATIONAL_TYPE"
                );
                String tableName = attributeProp.getProperty("TABLE_NAME");
                if (
                    tableName == null
                        || tableName.isEmpty()
                        || relationalType.equals(0)
                ) {
                    continue;
                }

                // The metadata check avoids querying a table that is unknown or lacks the chosen
                // key column.
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(
                        tableName
                );

                // As on the page path, O365AdminRoles rows link to objects through
                // MEMBER_OBJECT_ID and other tables through OBJECT_ID.
                if (tableName.equalsIgnoreCase("O365AdminRoles")) {
                    tableKey = "MEMBER_OBJECT_ID";
                } else {
                    tableKey = "OBJECT_ID";
                }

                if (
                    td == null || !td.getColumnNames().contains(tableKey)
                ) {
                    continue;
                }
                SelectQuery sq = new SelectQueryImpl(
                        Table.getTable(tableName)
                );

                // The key column is paired with the id array using comparator code 8, without any
                // extra criteria.
                Criteria criteria = new Criteria(
                        Column.getColumn(
                                tableName,
                                tableKey
                        ),
                        guids,
                        8
                );
                sq.setCriteria(criteria);

                sq.addSelectColumn(
                        Column.getColumn(
                                tableName,
                                "*"
                        )
                );
                DataObject dataObj = CommonUtil
                    .getPersistence()
                    .get(sq);
                if (dataObj.isEmpty()) {
                    continue;
                }
                Iterator<?> it = dataObj.getRows(tableName);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    // The raw key is used to look up the holder directly, so its type must match
                    // the registered keys, which are the strings produced by toString.
                    Object obj = row.get(tableKey);

                    Hashtable<Integer, ArrayList<String>> attributeIds = (Hashtable<Integer, ArrayList<String>>) multipleValuesSids.get(
                            obj
                    );

                    Integer key = (Integer) attributeProp.get("ATTRIB_ID");
                    ArrayList<String> values = attributeIds.get(key);
                    // A list is created and stored on the first value seen for this object and
                    // attribute.
                    if (values == null) {
                        values = new ArrayList<String>();
                        attributeIds.put(
                                (Integer) attributeProp.get("ATTRIB_ID"),
                                values
                        );
                    }

                    String value = (String) row.get(
                            (String) attributeProp.get("ATTRIB_COLUMN_NAME")
                    );
                    String columnName = (String) attributeProp.get(
                            "ATTRIB_COLUMN_NAME"
                    );
                    String ldapName = (String) attributeProp.get(
                            "ATTRIB_LDAP_NAME"
                    );

                    if (
                        columnName.equals(
                                "LICENSE_DETAILS"
                        )
                    ) {
                        if (
                            value == null
                                || value.isEmpty()
                                || value.equals("-")
                        ) {
                            values.add("-");
                        } else {
                            JSONObject licenseDetails = new JSONObject(value);
                            Iterator<?> LicenseKeys = licenseDetails.keys();
                            while (LicenseKeys.hasNext()) {
                                String licenseName = (String) LicenseKeys.next();
                                // An ATTRIB_LDAP_NAME of licenses lists every license's display
                                // name; otherwise plan names are listed.
                                if (
                                    ldapName.equalsIgnoreCase(
                                            "licenses"
                                    )
                                ) {
                                    String displayName = rb.getString(
                                            O365MgmtHandler.getDispNameForWAADAccountSKU(
                                                    licenseName
                                            )
                                    );
                                    values.add(displayName);
                                } else {
                                    JSONObject serviceDetails = licenseDetails.getJSONObject(
                                            licenseName
                                    );
                                    Iterator<?> ServiceKeys = serviceDetails.keys();
                                    while (ServiceKeys.hasNext()) {
                                        String planName = (String) ServiceKeys.next();
                                        // Only plans whose status reads success, in any case, are
                                        // listed; the page path lists every plan name regardless
                                        // of status.
                                        String status = (String) serviceDetails.get(
                                                planName
                                        );
                                        if (
                                            status
                                                .equalsIgnoreCase(
                                                        "success"
                                                )
                                        ) {
                                            String displayName = rb.getString(
                                                    O365MgmtHandler.getDisplayNameForWAADServicePlan(
                                                            planName
                                                    )
                                            );
                                            values.add(displayName);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Null, empty and "-" values all become "-", and each row adds exactly one
                        // entry.
                        if (
                            value == null
                                || value.isEmpty()
                                || value.equals("-")
                        ) {
                            value = "-";
                        }
                        values.add(value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a map from report id to JSON describing that report's most recent generation for the
     * account linked to the given domain. The JSON holds time, a genTime formatted with the
     * login's date format, and flags: a Started status sets isReportRunning with no result
     * available, SUCCESS sets isResultAvailable, and any other status adds the resolved error
     * text. Reports with no generation rows are absent from the map.
     */
    public static Hashtable<Long, JSONObject> getReportGenerationDetailsForOMP(
            ArrayList<Long> ompReportIds,
            Long o365DomainId,
            Long loginId,
            AdventNetResourceBundle rb
    ) {

        DataSet dataSet = null;
        Connection connection = null;
        Hashtable<Long, JSONObject> repGenDetails = new Hashtable<Long, JSONObject>();
        try {
            String tableName = "O365ReportGenerationDetails";
            SelectQuery query = new SelectQueryImpl(
                    Table.getTable(tableName)
            );
            query.addSelectColumn(
                    Column.getColumn(
                            tableName,
                            "REPORT_GENERATION_ID"
                    )
            );
            query.addSortColumn(
                    new SortColumn(
                            Column.getColumn(
                                    tableName,
                                    "GENERATION_TIME"
                            ), false
                    )
            );
            query.addSelectColumn(
                    Column.getColumn(
                            tableName,
                            "GENERATION_TIME"
                    )
            );
            query.addSelectColumn(
                    Column.getColumn(
                            tableName,
                            "GENERATION_END_TIME"
                    )
            );
            query.addSelectColumn(
                    Column.getColumn(
                            tableName,
                            "STATUS"
                    )
            );
            query.addSelectColumn(
                    Column.getColumn(
                            tableName,
                            "REPORT_ID"
                    )
            );
            query.addSelectColumn(
                    Column.getColumn(
                            tableName,
                            "ERROR_DETAILS"
                    )
            );

            // Rows are filtered by the account id linked to the domain, not by the domain id
            // itself.
            Long o365AccountId = O365MgmtHandler.getOMPAccountIDFromWaadValue(
                    o365DomainId
            );
            Criteria criteria = new Criteria(
                    Column.getColumn(
                            tableName,
                            "O365_ACCOUNT_ID"
                    ),
                    o365AccountId,
                    0
            );
            // The report id filter pairs REPORT_ID with the array of requested ids, using
            // comparator code 8.
            criteria = criteria.and(
                    new Criteria(
                            Column.getColumn(
                                    tableName,
                                    "REPORT_ID"
                            ),
                            ompReportIds.toArray(),
                            8
                    )
            );
            query.setCriteria(criteria);

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            // Rows are sorted newest first, so only the latest generation per report is kept
            while (dataSet.next()) {
                JSONObject jsonObject = new JSONObject();
                Long reportId = (Long) dataSet.getValue(
                        "REPORT_ID"
                );

                // The empty JSON is stored before its fields are set; filling the same object
                // afterwards updates the stored entry.
                if (repGenDetails.containsKey(reportId)) {
                    continue;
                } else {
                    repGenDetails.put(reportId, jsonObject);
                }
                String status = (String) dataSet.getValue(
                        "STATUS"
                );

                Long time = (Long) dataSet.getValue(
                        "GENERATION_TIME"
                );
                jsonObject.put("time", time);
                // Date reads the GENERATION_TIME Long as milliseconds. The raw number is kept in
                // time and the login-formatted text in genTime; a null time throws and ends the
                // loop through the catch.
                String genTime = DateTimeUtil.getDateFormat(loginId)
                        .format(new Date(time));
                jsonObject.put("genTime", genTime);
                if (status.equalsIgnoreCase("Started")) {
                    jsonObject.put("isResultAvailable", Boolean.FALSE);
                    jsonObject.put("isReportRunning", Boolean.TRUE);
                } else if (!status.equalsIgnoreCase("SUCCESS")) {
                    jsonObject.put("isResultAvailable", Boolean.FALSE);
                    String errorMessage = (String) dataSet.getValue(
                            "ERROR_DETAILS"
                    );
                    if (errorMessage != null) {
                        // ERROR_DETAILS is parsed as an array of JSON objects. Each object with an
                        // ERROR key contributes a bundle-resolved message followed by "."; the
                        // key's value is looked up in the bundle and that result is looked up
                        // again. For example, two such entries give "first.second.", and entries
                        // without ERROR are skipped.
                        JSONArray jsonArray = new JSONArray(errorMessage);
                        StringBuilder errorMsg = new StringBuilder();
                        for (int index = 0; index < jsonArray.length(); index++) {
                            JSONObject errorObj = jsonArray.getJSONObject(index);
                            if (errorObj.has("ERROR")) {
                                errorMsg.append(
                                    rb
                                        .getString(
                                            rb
                                                .getString(
                                                    errorObj.getString(
                                                            "ERROR"
                                                    )
                                                )
                                        )
                                )
                                        .append(".");
                            }
                        }
                        errorMessage = errorMsg.toString();
                        jsonObject.put("error", errorMessage);
                    }
                } else {
                    jsonObject.put("isResultAvailable", Boolean.TRUE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The entries built before the failure are returned.
            return repGenDetails;
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return repGenDetails;
    }
}
