package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncUtil;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportInterface;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractListener implements NativeListener, ReportTask, RiskReportInterface {

    protected Integer reportId = null;
    protected Long resultRegID = null;
    protected String baseTableName = null;
    protected String resultTableName = null;
    protected Boolean useTempTable = false;
    protected boolean isExcludeChildOU = false;
    public String domainName = null;
    protected boolean isDashboardRefresh = false;
    protected HashMap<String, HashMap<String, String>> domainVsErrorData = null;
    protected Boolean isScheduler = false;
    protected String title = "";
    protected String tableKey = "OBJECT_GUID";
    protected String mgmtResultTableName = null;
    protected String errorMessageKeys = null;
    protected String errorMessage = null;
    protected Hashtable errorList = null;
    protected boolean isSyncEnabled = false;
    protected boolean processMultiDCAttribs = false;
    protected boolean multiDC = false;
    protected ArrayList multiDCAttribProps = null;
    protected ReportFilterConfig reportFilterConfig;
    protected ArrayList tableNames;

    public String getErrorMessageKeys() {
        return errorMessageKeys;
    }

    /**
     * Builds a comma-joined list of distinct error messages for the inputs named in the RVC
     * filters. Example: two filters mapping to messages "A" and "A" give "A". errorList must be
     * set before this is called. An empty filter array leaves errorMessage unchanged.
     */
    public void updateNativeErrorMessage(ReportReqParams reqParams) {

        JSONArray rvcFiltersArray = reqParams.getRvcFilters();

        try {
            if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) {

                String[] inputFiltervalues = new String[rvcFiltersArray.length()];
                JSONObject rvcFilterObject = null;
                int index = 0;
                ArrayList<String> errorMessageList = new ArrayList();
                errorMessage = null;
                for (index = 0; index < rvcFiltersArray.length(); index++) {
                    rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
                    Iterator iterator = rvcFilterObject.keys();
                    while (iterator.hasNext()) {
                        String inputId = (String) iterator.next();
                        Hashtable errorValues = (Hashtable) errorList.get(inputId);
                        if (errorValues != null && !errorMessageList.contains(errorValues.get("ERROR_MESSAGE"))) {
                            if (errorMessage == null) {
                                errorMessage = (String) errorValues.get("ERROR_MESSAGE");
                            } else {
                                errorMessage = errorMessage + "," + (String) errorValues.get("ERROR_MESSAGE");
                            }
                            errorMessageList.add((String) errorValues.get("ERROR_MESSAGE"));

                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }


    @Override
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    @Override
    public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
        if (isExcludeChildOU != null) {
            this.isExcludeChildOU = isExcludeChildOU;
        }
    }

    /**
     * Enabling dashboard refresh replaces any earlier error map with a new, empty one. A null
     * argument throws on unboxing.
     */
    public void setIsDashboardRefresh(Boolean isDashboardRefresh) {
        this.isDashboardRefresh = isDashboardRefresh;
        if (isDashboardRefresh) {
            domainVsErrorData = new HashMap<>();
        }
    }

    public HashMap<String, HashMap<String, String>> getDashboardErrors() {
        return domainVsErrorData;
    }

    /**
     * Recorded only during a dashboard refresh, and a later call for the same domain replaces the
     * entry.
     */
    public void setNativeError(String domainName, Hashtable errorHash) {
        if (isDashboardRefresh && errorHash != null) {
            HashMap<String, String> errorData = new HashMap<>();
            errorData.put("ERROR_CODE", (String) errorHash.get("ERROR_CODE"));
            errorData.put("ERROR_MESSAGE", (String) errorHash.get("ERROR_MESSAGE"));
            domainVsErrorData.put(domainName, errorData);
        }
    }

    /**
     * Per-DC errors build up in a JSON array held as a string under MULTI_DC_ERROR_JSON_ARRAY.
     * Writing it back replaces the domain's whole entry, so any single-domain ERROR_CODE or
     * ERROR_MESSAGE stored earlier is dropped.
     */
    public void setNativeError(String domainName, String dCName, Hashtable errorHash) {
        try {
            if (isDashboardRefresh && errorHash != null) {
                JSONObject dCError = new JSONObject();
                dCError.put("DC_NAME", dCName);
                dCError.put("DOMAIN_NAME", domainName);
                dCError.put("ERROR_CODE", errorHash.get("ERROR_CODE"));
                dCError.put("ERROR_MESSAGE", errorHash.get("ERROR_MESSAGE"));
                JSONArray dCErrorArray = null;
                if (domainVsErrorData.get(domainName) != null) {
                    HashMap<String, String> errorData = domainVsErrorData.get(domainName);
                    if (errorData.get("MULTI_DC_ERROR_JSON_ARRAY") != null) {
                        dCErrorArray = new JSONArray(errorData.get("MULTI_DC_ERROR_JSON_ARRAY"));
                    }
                }

                if (dCErrorArray == null) {
                    dCErrorArray = new JSONArray();
                }

                dCErrorArray.put(dCError);
                HashMap<String, String> multiDCError = new HashMap<>();
                multiDCError.put("MULTI_DC_ERROR_JSON_ARRAY", dCErrorArray.toString());
                domainVsErrorData.put(domainName, multiDCError);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Hashtable getProperties() {
        Hashtable hash = new Hashtable();
        hash.put("baseTableName", this.baseTableName);
        hash.put("resultTableName", this.resultTableName);
        hash.put("title", this.title);
        if (this.mgmtResultTableName != null) {
            hash.put("mgmtResultTableName", this.mgmtResultTableName);
        }
        hash.put("tableKey", this.tableKey);
        return hash;
    }

    public String getSchedulerDomains(ArrayList containerList, Hashtable dnDomainNameMap) {
        return ListenerUtil.getSchedulerDomains(containerList, dnDomainNameMap);
    }

    protected Hashtable getTableColumns() {
        Hashtable hash = new Hashtable();
        ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
        useTempTable = ReportHandler.useTableName(resultTableName);
        // The base table is moved to index 0 so it is handled first. An index of 0 needs no move,
        // and -1 (absent) is left untouched.
        int baseTableIndex = tableNames.indexOf(baseTableName);
        if (baseTableIndex > 0) {
            tableNames.remove(baseTableIndex);
            tableNames.add(0, baseTableName);
        }
        for (int i = 0; i < tableNames.size(); i++) {
            String tableName = (String) tableNames.get(i);
            ArrayList attributeList = new ArrayList();
            if (multiDC) {
                if (isScheduler && reportFilterConfig != null) {
                    attributeList = MultiDCUtil.getNonMultiDCAttribs(ReportAttributeHandler.getInstance().getScheduleAttributes(tableName, this.reportId, reportFilterConfig));
                } else {
                    attributeList = MultiDCUtil.getNonMultiDCAttribs(ReportAttributeHandler.getInstance().getAttributes(tableName, this.reportId));
                }
            } else {
                // With sync enabled, sync tables are skipped completely and get no entry in the
                // returned map.
                if (this.isSyncEnabled && ADSyncUtil.isSyncTable(tableName)) {
                    continue;
                }
                // The ADSMGPODetails table always uses the plain attribute list, even for
                // scheduled runs.
                if (isScheduler && reportFilterConfig != null && !tableName.equalsIgnoreCase("ADSMGPODetails")) {
                    attributeList = ReportAttributeHandler.getInstance().getScheduleAttributes(tableName, this.reportId, reportFilterConfig, this);
                } else {
                    attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, this.reportId);
                }
            }
            ArrayList columns = new ArrayList();
            for (int j = 0; j < attributeList.size(); j++) {
                Properties p = (Properties) attributeList.get(j);
                String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
                // Password columns are never selected, whatever the attribute configuration says.
                if (!columnName.equalsIgnoreCase("password")) {
                    columns.add(columnName);
                }
            }
            // The key column is moved to the front so it is always the first column. Temp tables
            // key on UNIQUE_ID; otherwise tableKey is used. Tables with no columns are left out of
            // the map.
            if (this.useTempTable && !columns.isEmpty()) {
                columns.remove("UNIQUE_ID");
                columns.add(0, "UNIQUE_ID");
                hash.put(tableName, columns);
            } else if (!columns.isEmpty()) {
                columns.remove(this.tableKey);
                columns.add(0, this.tableKey);
                hash.put(tableName, columns);
            }
        }
        // Records only the tables that actually got columns; because Hashtable order is
        // unspecified, the base-table-first order is not kept here.
        this.tableNames = new ArrayList(hash.keySet());
        return hash;
    }

    /**
     * processMultiDCAttribs is only ever switched on here, never reset to false.
     */
    protected ArrayList getMultiDCAttributes() {
        multiDCAttribProps = MultiDCUtil.getMultiDCAttributes(reportId);
        if (multiDCAttribProps.size() > 0) {
            processMultiDCAttribs = true;
        }
        return multiDCAttribProps;
    }

    protected ArrayList getBitLockerAttributes() {
        ArrayList attribute = new ArrayList();
        attribute.add("objectGUID");
        attribute.add("objectSID");
        attribute.add("bitlockerstatus");
        return attribute;
    }

    // Keeps only the result rows whose attribute value occurs more than once in the domain.
    protected void deriveData(String domainName, String attrbName, String tableName) {
        ArrayList res = new ArrayList();
        RelationalAPI relAPI = RelationalAPI.getInstance();
        Connection connection = null;
        try {
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            ColumnDefinition colDef = tableDef.getColumnDefinitionByName(attrbName);
            String dataType = colDef.getDataType();
            // CHAR columns compare against "-" as their empty marker; other types use the type's
            // zero converted by the metadata layer.
            String selctAttrbCol_defaultValue = "-";
            if (!dataType.equals("CHAR")) {
                try {
                    selctAttrbCol_defaultValue = MetaDataUtil.convert("0", dataType).toString();
                } catch (MetaDataException me) {
                    if (dataType.equals("INTEGER")) {
                        selctAttrbCol_defaultValue = "0";
                    } else if (dataType.equals("BIGINT")) {
                        selctAttrbCol_defaultValue = "0";
                    } else if (dataType.equals("BOOLEAN")) {
                        selctAttrbCol_defaultValue = "false";
                    }
                    me.printStackTrace();
                }
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addSelectColumn(Column.getColumn(tableName, attrbName));
            query.addSelectColumn(Column.getColumn(baseTableName, "DOMAIN_NAME"));
            // Inner join (type 2) against the RDH_<resultRegID> table limits the duplicate search
            // to rows already in this report's result set.
            query.addJoin(new Join(Table.getTable(baseTableName), Table.getTable("RDH_" + resultRegID), new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 2));
            // Rows holding the column's default value are left out (comparator 1), so empty or
            // unset attributes never count as duplicates. Example: a BIGINT column with several
            // rows at "0" does not turn those rows into matches.
            Criteria criteria = new Criteria(Column.getColumn(tableName, attrbName), selctAttrbCol_defaultValue, 1);
            criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainName, 0));
            query.setCriteria(criteria);
            List<GroupByColumn> gbcList = new ArrayList<>();
            gbcList.add(new GroupByColumn(new Column(tableName, attrbName), true));
            gbcList.add(new GroupByColumn(new Column(baseTableName, "DOMAIN_NAME"), true));
            // HAVING count(attribute) > 1 (comparator 5) keeps only values that occur at least
            // twice within this domain's result rows.
            GroupByClause gbcl = new GroupByClause(gbcList, new Criteria(Column.getColumn(tableName, attrbName).count(), Integer.valueOf(1), 5));
            query.setGroupByClause(gbcl);
            // The extra join is needed only when the attribute lives in a table other than the
            // base table; joining the base table to itself would duplicate the join.
            if (!tableName.equalsIgnoreCase(baseTableName)) {
                query.addJoin(new Join(Table.getTable(baseTableName), Table.getTable(tableName), new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 2));
            }
            res = getResult(query, attrbName);
            ArrayList subList = new ArrayList();
            if (res.size() > 0) {
                SelectQuery subquery = new SelectQueryImpl(new Table(tableName));
                subquery.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
                subquery.addSelectColumn(Column.getColumn("RDH_" + resultRegID, "UNIQUE_ID"));
                subquery.addSelectColumn(Column.getColumn(tableName, attrbName));
                Join subQueryjoin = new Join(Table.getTable(tableName), Table.getTable("RDH_" + resultRegID), new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 2);
                subquery.addJoin(subQueryjoin);
                Object[] attrbVals = new Object[res.size()];
                for (int i = 0; i < res.size(); i++) {
                    attrbVals[i] = res.get(i);
                }
                // Comparator 8 matches any of the duplicated values, so every row sharing a
                // repeated value is collected, not one per group.
                Criteria crit = new Criteria(Column.getColumn(tableName, attrbName), attrbVals, 8);
                subquery.setCriteria(crit);
                DataObject subDataObj = CommonUtil.getPersistence().get(subquery);
                Iterator iter = subDataObj.getRows(tableName);
                while (iter.hasNext()) {
                    Row r = (Row) iter.next();
                    subList.add(r.get("UNIQUE_ID").toString());
                }
            }
            // When no duplicates are found the result table is still emptied, so the report then
            // shows no rows for this run.
            if (subList.size() > 0) {
                // Criteria with a null value and comparator 1 selects every row in
                // RDH_<resultRegID>, so the whole result table is cleared before the duplicate
                // rows are written back.
                Criteria crit = new Criteria(Column.getColumn("RDH_" + resultRegID, "UNIQUE_ID"), null, 1);
                CommonUtil.getPersistence().delete(crit);
                ReportHandler.addSIDReportResult(null, "RDH_" + resultRegID, subList);
            } else {
                Criteria crit = new Criteria(Column.getColumn("RDH_" + resultRegID, "UNIQUE_ID"), null, 1);
                CommonUtil.getPersistence().delete(crit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the values of one column across all rows, in query order. It returns an empty list
     * if the query fails, and the dataset and connection are always closed.
     */
    private static ArrayList getResult(SelectQuery query, String column) {
        ArrayList result = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            while (dataSet.next()) {
                result.add(dataSet.getValue(column));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return result;
    }

    
    /**
     * Counts distinct key values of the result table that also appear in the intersect subquery,
     * joined on tableKey. If building the query fails, sq may still be null when passed to
     * getCount.
     */
    public int getIntersectCountSQ(Criteria crit, AbstractListener listener, Long generationId, ArrayList tableNames, ReportReqParams reqParams) {
        SelectQuery sq = null;
        int count = 0;
        try {
            Table resultTable = new Table(listener.resultTableName, "ResultTable");
            sq = new SelectQueryImpl(resultTable);
            Column column = Column.getColumn("ResultTable", listener.tableKey);
            Column countColumn = column.distinct();

            sq.addSelectColumn(countColumn.count());
            SelectQuery subInnerQuery = getIntersectSubquery(reqParams, listener.resultTableName, generationId, listener.tableKey);
            DerivedTable derivedTable = new DerivedTable("SubInnerQuerytable", subInnerQuery);
            sq.addJoin(new Join(resultTable, derivedTable, new String[]{listener.tableKey}, new String[]{listener.tableKey}, 2));

        } catch (Exception e) {
            e.printStackTrace();
        }
        count = DBUtil.getCount(sq);
        return count;
    }
    
    
    /**
     * The derived table takes the result table's name as its alias, so outer queries can refer to
     * its columns by that name.
     */
    public DerivedTable getIntersectSubqueryTable(ReportReqParams reqParams, String resultTableName, Long generationId, String tableKey) {
        SelectQuery sq = getIntersectSubquery(reqParams, resultTableName, generationId, tableKey);
        DerivedTable derivedTable = new DerivedTable(resultTableName, sq);
        return derivedTable;
    }
}
