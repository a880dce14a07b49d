/*
 * Builds a paged, searchable table of DFS namespaces that also have a configured entry, for a
 * result view. initDataSource loads the display flags into details and the header columns into
 * totalColumnList. It then selects those columns from ADSMDFSNamespaces for the requested rows
 * only, turns each row into a map keyed by column id, and runs a second count query with the same
 * join and search criteria. The getters return the fields as they stand, so they are meaningful
 * only after initDataSource; failures are printed, and the data set and connection are closed
 * either way.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class DFSFileServerList implements DataSource, TableDataSource {

    /**
     * Holds one map per fetched row: column id to value, plus OBJECT_GUID and
     * ONCLICK_ACTION_SCRIPT entries.
     */
    private List tableData = new ArrayList();
    private ArrayList totalColumnList = new ArrayList();
    private Long totalResultCount = 0L;
    /**
     * Stays empty in this class.
     */
    private Hashtable multipleValueSids = new Hashtable();
    private Hashtable details = new Hashtable();
    private HashMap uniqueColumnIdentityMap = new HashMap();
    private int uniqueId;

    @Override
    public List getTableData() {
        return this.tableData;
    }

    @Override
    public Long getTotalResultCount() {
        return this.totalResultCount;
    }

    @Override
    public Hashtable getMulitpleValuesSids() {
        return this.multipleValueSids;
    }

    // getting all the Columns that are to be shown with the result.
    @Override
    public ArrayList getColumnList() {
        return this.totalColumnList;
    }

    public int getUniqueId() {
        return this.uniqueId;
    }

    /**
     * Puts the two fixed entries on each call before returning the same map.
     */
    public HashMap getUniqueColIdentityMap() {
        uniqueColumnIdentityMap.put("COLUMN_ID", "COLUMN_ID");
        uniqueColumnIdentityMap.put("COLUMN_NAME", "DISPLAY_NAME");
        return uniqueColumnIdentityMap;
    }

    /* returning details hashtable */
    public Hashtable getDetails() {
        return details;
    }

    //Initialize the Data Source.
    @Override
    public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject dataObject, boolean isForExport, boolean isForScheduler) {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            // The filter id serves as the unique id here and is also stored in details under
            // uniqueId.
            setUniqueId(reqParams.getFilterId());
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // This raw connection is released in the finally block together with the data set.
            connection = relationalAPI.getConnection();
            ArrayList headerColumnList = new ArrayList();
            ArrayList selectColumnList = null;

            // The custom view is looked up by the fixed name dfsserverlist and the admin login id,
            // so every user gets the same column layout.
            Long cvId = ColumnConfiguration.getCVId("dfsserverlist", DelegationUtil.ADMIN_LOGIN_ID);

            setDetails(dataObject, reqParams);

            headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
            setTotalColumnList(headerColumnList);
            String baseTableName = "ADSMDFSNamespaces";
            String joinTableName = "ADSMConfiguredDFSNamespaces";

            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            // The inner join on OBJECT_GUID keeps only namespaces that also appear in
            // ADSMConfiguredDFSNamespaces.
            Join join = new Join(baseTableName, joinTableName, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.INNER_JOIN);
            query.addJoin(join);
            selectColumnList = new ArrayList();
            // Each header column is selected under the same name from ADSMDFSNamespaces, and its
            // map is marked searchable with its own name as the attribute column; these are the
            // same maps that getColumnList returns.
            for (int colList = 0; colList < totalColumnList.size(); colList++) {
                HashMap colDetails = (HashMap) totalColumnList.get(colList);
                String columnName = (String) colDetails.get("COLUMN_NAME");
                selectColumnList.add(Column.getColumn("ADSMDFSNamespaces", columnName));
                colDetails.put("SHOW_SEARCH", "true");
                colDetails.put("ATTRIB_COLUMN_NAME", columnName);
            }

            query.addSelectColumns(selectColumnList);
            // Rows are ordered by EntryPath ascending before the range is applied.
            query.addSortColumn(new SortColumn(baseTableName, "EntryPath", true));

            String matchingCriteria = reqParams.getMatchCriteria();
            JSONObject searchJsonObj = reqParams.getSearchStringJson();
            Criteria searchCrit = null;
            if (searchJsonObj != null) {
                // Each search key is a base-table column name matched with CONTAINS against its
                // value; the conditions are joined by OR or AND as the match criteria says, and
                // with any other match value only the first key's condition is used.
                Iterator keys = searchJsonObj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = searchJsonObj.getString(key);
                    Criteria crit = new Criteria(Column.getColumn(baseTableName, key), value, QueryConstants.CONTAINS);
                    if (searchCrit == null) {
                        searchCrit = crit;
                    } else if (matchingCriteria.equalsIgnoreCase("OR")) {
                        searchCrit = searchCrit.or(crit);
                    } else if (matchingCriteria.equalsIgnoreCase("AND")) {
                        searchCrit = searchCrit.and(crit);
                    }
                }
            }
            if (searchCrit != null) {
                query.setCriteria(searchCrit);
            }

            // Range takes the request's from index and a count of to - from + 1, so only the requested
            // page is fetched.
            Range range = new Range(reqParams.getFromIndex(), reqParams.getToIndex() - reqParams.getFromIndex() + 1);
            // For example, a request for 26 to 50 gives Range(26, 25), which is the 25 rows of the
            // second page of 25.
            query.setRange(range);
            dataSet = relationalAPI.executeQuery(query, connection);

            HashMap rowData = null;
            while (dataSet.next()) {
                rowData = new HashMap();
                HashMap inputValues = null;

                // OBJECT_GUID is kept under its own string key, beside the integer column ids,
                // when the data set holds a value for it.
                if (dataSet.getValue("OBJECT_GUID") != null) {
                    rowData.put("OBJECT_GUID", dataSet.getValue("OBJECT_GUID"));
                }
                for (int index = 0; index < totalColumnList.size(); index++) {
                    inputValues = new HashMap();
                    HashMap details = (HashMap) totalColumnList.get(index);
                    Integer columnId = (Integer) details.get("COLUMN_ID");
                    String columnName = (String) details.get("COLUMN_NAME");
                    // Every value is cast to String, so each selected column must yield a string
                    // or null.
                    rowData.put(columnId, (String) dataSet.getValue(columnName));
                }
                // Every row carries the same click handler, used for row selection.
                rowData.put("ONCLICK_ACTION_SCRIPT", "RVTableView.onRowSelect(this)");
                tableData.add(rowData);
            }
            // The count query repeats the join and the search criteria but sets no range, so the
            // total spans all pages.
            query = new SelectQueryImpl(Table.getTable(baseTableName));
            join = new Join(baseTableName, joinTableName, new String[]{"OBJECT_GUID"}, new String[]{"OBJECT_GUID"}, Join.INNER_JOIN);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn("ADSMDFSNamespaces", "OBJECT_GUID").count());
            if (searchCrit != null) {
                query.setCriteria(searchCrit);
            }
            // The count is narrowed to int, then widened to long for storage.
            setTotalResultCount((long) DBUtil.getCount(query).intValue());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on success and on failure, so the connection is released even when a query
            // throws.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    public void setTotalResultCount(Long totalResultCount) {
        this.totalResultCount = totalResultCount;
    }

    public void setTotalColumnList(ArrayList columnList) {
        this.totalColumnList = columnList;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    private void setDetails(DataObject dataObject, RVReqParams reqParams) throws Exception {
        // The fixed flags are set first; SELECTABLE is always 2 and no action column is shown.
        details.put("uniqueId", reqParams.getFilterId());
        details.put("SELECTABLE", 2);
        details.put("IS_ACTION_COLUMN", false);
        details.put("RELATIONALTYPE", false);

        // The menu mapping row for the filter id must be in the passed DataObject; its RV_MENU_ID
        // selects the menu details loaded from persistence.
        Row viewConfigToMenuRow = dataObject.getRow(RVCConstants.RVTOMENUMAPPING_TABLE, new Criteria(Column.getColumn(RVCConstants.RVTOMENUMAPPING_TABLE, RVCConstants.FILTER_ID), reqParams.getFilterId(), QueryConstants.EQUAL));
        DataObject dataObj = CommonUtil.getPersistence().get(RVCConstants.RVMENUDETAILS_TABLE, new Criteria(Column.getColumn(RVCConstants.RVMENUDETAILS_TABLE, RVCConstants.RV_MENU_ID), viewConfigToMenuRow.get(RVCConstants.RV_MENU_ID), QueryConstants.EQUAL));

        // When the menu details are found, their row adds the image, search and column
        // customization flags and UNIQUE_COLUMN_NAME.
        if (dataObj != null) {
            Row viewToObjectTypeMapping = dataObj.getRow(RVCConstants.RVMENUDETAILS_TABLE);
            details.put("SHOW_IMAGE", (Boolean) viewToObjectTypeMapping.get("SHOW_OBJECT_IMAGE"));
            details.put("SHOW_SEARCH", (Boolean) viewToObjectTypeMapping.get("SHOW_SEARCH"));
            details.put("COLUMN_CUSTOM_ENABLE", (Boolean) viewToObjectTypeMapping.get("COLUMN_CUSTOM_ENABLE"));
            details.put("UNIQUE_COLUMN_NAME", (String) viewToObjectTypeMapping.get("UNIQUE_COLUMN_NAME"));

        }
    }

    /**
     * Builds an OR of one condition per DN in the list on
     * ADSMComputerGeneralDetails.DISTINGUISHED_NAME and returns null for an empty list; if an
     * exception occurs, it is printed and the criteria built so far are returned.
     */
    private static Criteria getCriteria(ArrayList ouList) {
        Criteria ouCrit = null;
        try {
            for (int i = 0; i < ouList.size(); i++) {
                String ouDN = (String) ouList.get(i);
                Criteria crite = new Criteria(Column.getColumn("ADSMComputerGeneralDetails", "DISTINGUISHED_NAME"), ouDN, 11);

                if (ouCrit == null) {
                    ouCrit = crite;
                } else {
                    ouCrit = ouCrit.or(crite);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ouCrit;
    }
}
