/*
 * Builds the rows, column list, total count and display settings that a result-view page reads
 * through the getters, from one of two queries chosen by the "isCsvMgmt" custom parameter. In the
 * default path, initDataSource reads WAADCreateUserResult joined to ADSMMailBoxObjects on
 * OBJECT_GUID for one report generation, turns each row into a map keyed by configured column ids,
 * and then getMultipleValues fills multi-valued columns from their own tables. In the CSV path,
 * initDataSourceForCSVView reads ADSMAUNamingAttributes rows for chosen user indexes and puts them
 * into details instead of tableData. initDataSource must run before the getters; until then they
 * return empty collections, zero and the unset id.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVHandler;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class corresponds to Datasource. Output of this classes funtions are getter methods will be used by jsp page 
 */
public class RemoteMailboxDisableStatusDataSource implements DataSource, TableDataSource {
    /**
     * Row maps for the default path; each holds "OBJECT_GUID" plus Integer column ids mapped to
     * rendered values. The CSV path leaves this list empty.
     */
    private List tableData = new ArrayList();
    private ArrayList totalColumnList = new ArrayList();
    /**
     * Comes from a separate count query, so it can be larger than the number of rows in tableData,
     * which holds only the requested page.
     */
    private Long totalResultCount = 0L;
    /**
     * Keyed by object GUID; each value maps a column id first to an ArrayList of raw related
     * values and, after getMultipleValues finishes, to that column's rendered String. Filled only
     * when some configured column has RELATIONAL_TYPE 1.
     */
    private Hashtable multipleValueSids = new Hashtable();
    /**
     * Display flags read by the page; the CSV path also stores its headers, column names and rows
     * here.
     */
    private Hashtable details = new Hashtable();
    private HashMap uniqueColumnIdentityMap = new HashMap();
    private int uniqueId;
    
    public List getTableData() {
        return tableData;
    }

    public Long getTotalResultCount() {
        return totalResultCount;
    }

    public Hashtable getMulitpleValuesSids() {
        return multipleValueSids;
    }

    public ArrayList getColumnList() {
        return totalColumnList;
    }

    public int getUniqueId() { 
        return uniqueId;
    }

    /**
     * The two entries are written on every call, so repeated calls overwrite the same keys rather
     * than adding new ones.
     */
    public HashMap getUniqueColIdentityMap() {
        uniqueColumnIdentityMap.put("COLUMN_ID", "COLUMN_ID");
        uniqueColumnIdentityMap.put("COLUMN_NAME", "DISPLAY_NAME");
        return uniqueColumnIdentityMap;
    }

    public Hashtable getDetails() {
        return details;
    }

    /*
     * This method will prepare data(tableData,multipleValueSids) for jsp page via funtion call . 
     */
    public void initDataSource(AdventNetResourceBundle rb,
            RVReqParams reqParams, DataObject dataObject, boolean isForExport,
            boolean isForScheduler) { 

        DataSet dataSet = null;
        Connection connection = null;
        try {
            // A missing "isCsvMgmt" key makes getBoolean throw, which the catch below reports,
            // leaving every result empty.
            JSONObject customParams = new JSONObject(reqParams.getCustomParams());
            boolean isCsvMgmt = customParams.getBoolean("isCsvMgmt");
            if(isCsvMgmt) {
                initDataSourceForCSVView(rb, reqParams, dataObject);
                // Returning inside the try still runs the finally block below.
                return;
            }
            long generationId = reqParams.getGenerationId();
            setUniqueId(reqParams.getFilterId());
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            ArrayList headerColumnList = new ArrayList();
            String moduleName = RVHandler.getCustomViewModuleName(reqParams.getFilterId());
            // Columns are taken from the view configured under the admin login id, not from the
            // requesting user's view.
            Long cvId = ColumnConfiguration.getCVId(moduleName, DelegationUtil.ADMIN_LOGIN_ID);
            setDetails(dataObject, reqParams);
            headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
            // totalColumnList and headerColumnList now refer to the same list, so the loops below
            // and getMultipleValues all see the same columns in the same order.
            setTotalColumnList(headerColumnList);

            String baseTableName = "ADSMMailBoxObjects";
            String joinTableName = "WAADCreateUserResult";
            
            boolean relationalTypePresent = false;
            
            // Decides whether row GUIDs are recorded for the second pass in getMultipleValues; one
            // column with RELATIONAL_TYPE 1 is enough.
            for(HashMap columnDetailMap : (ArrayList<HashMap>)totalColumnList){
                Integer relationalType = (Integer)columnDetailMap.get("RELATIONAL_TYPE");
                if(relationalType.equals(1)) { 
                    relationalTypePresent = true;
                    break;
                }
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable(joinTableName));
            Join join = new Join(joinTableName, baseTableName, new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 1);
            query.addJoin(join);
            query.addSelectColumn(Column.getColumn(joinTableName, "MESSAGE"));
            query.addSelectColumn(Column.getColumn(baseTableName, "OBJECT_GUID"));
            query.addSelectColumn(Column.getColumn(baseTableName, "SAM_ACCOUNT_NAME"));
            query.addSelectColumn(Column.getColumn(baseTableName, "LOGON_NAME"));
            query.addSelectColumn(Column.getColumn(baseTableName, "FOLDER"));
            // The sort falls back to LOGON_NAME on ADSMMailBoxObjects unless the requested sort id
            // matches a configured COLUMN_ID; if several match, the last one wins.
            Integer sortColumnId = reqParams.getSortAttribId();
            String sortColumnName = "LOGON_NAME";
            String sortTableName = "ADSMMailBoxObjects";
            for(HashMap columnDetailMap : (ArrayList<HashMap>) totalColumnList) {
                String columnName = (String)columnDetailMap.get("COLUMN_NAME");
                if(((Integer)columnDetailMap.get("COLUMN_ID")).equals(sortColumnId)) {
                    sortColumnName = columnName;
                    sortTableName = (String)columnDetailMap.get("TABLE_NAME");
                }
            }
            query.addSortColumn(new SortColumn(sortTableName, sortColumnName, reqParams.isSortOrder()));
            Criteria criteria = new Criteria(Column.getColumn(joinTableName, "REPORT_GENERATION_ID"), Long.valueOf(generationId), 0);
            query.setCriteria(criteria);
            // The second Range argument is a row count, to - from + 1; for example, from 1 to 25
            // gives 25.
            Range range = new Range(reqParams.getFromIndex(), (reqParams.getToIndex() - reqParams.getFromIndex()) + 1);
            query.setRange(range);
            dataSet = relationalAPI.executeQuery(query, connection);
            HashMap rowData = null;
            long countVal = 0;

            while (dataSet.next()) {
                rowData = new HashMap();
                HashMap inputValues = null;
                // Rows whose GUID is null or empty are rendered by the else branch with a fixed
                // layout instead of from the column configuration.
                if (dataSet.getValue("OBJECT_GUID") != null 
                        && ((String)dataSet.getValue("OBJECT_GUID")).length() != 0) {
                    rowData.put("OBJECT_GUID", dataSet.getValue("OBJECT_GUID"));
                    if(relationalTypePresent) {
                        // An empty table is registered per GUID so getMultipleValues knows which
                        // objects to fetch related rows for; a GUID seen twice gets its table
                        // replaced.
                        multipleValueSids.put(dataSet.getValue("OBJECT_GUID"), new Hashtable());
                    }
                    for (int index = 0; index < headerColumnList.size(); index++) {
                        inputValues = new HashMap();
                        HashMap details = (HashMap) headerColumnList.get(index);

                        Integer relationalType = (Integer) details.get("RELATIONAL_TYPE");
                        // RELATIONAL_TYPE 1 columns are skipped here; their values live in
                        // multipleValueSids and are rendered later.
                        if (!relationalType.equals(1)) {
                            Integer columnId = (Integer) details.get("COLUMN_ID");
                            String columnName = (String) details.get("COLUMN_NAME");
                            String transformerClassName = (String) details.get("TRANSFORMER_CLASS");

                            if (transformerClassName != null && transformerClassName.length() > 0) {
                                // The transformer is loaded by name and instantiated anew for
                                // every cell; a bad class name throws, ending the loop and leaving
                                // tableData with only the rows built so far.
                                Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();
                                HashMap colDetails = new HashMap();
                                colDetails.put("TRIM_SIZE", 2);
                                Object columnValue = uiTransformer.renderCell(rb, columnName, dataSet.getValue(columnName),colDetails, inputValues, false);
                                rowData.put(columnId, columnValue);
                            } else {
                                // Without a transformer the stored value is used as a key into the
                                // resource bundle; for example a null value shows "-".
                                String val = "-";
                                if(dataSet.getValue(columnName) != null) {
                                    val = rb.getString((String)dataSet.getValue(columnName));
                                }
                                rowData.put(columnId,val);
                            }
                        }
                    }
                    tableData.add(rowData);
                    countVal++;
                } else {
                    // The localized MESSAGE goes under id 708, ids 88, 84 and 87 show "-", and id
                    // 85 shows SAM_ACCOUNT_NAME; these ids are fixed here and not taken from the
                    // header column list.
                    rowData.put(708, rb.getString((String) dataSet.getValue("MESSAGE")));
                    rowData.put(88, "-");
                    rowData.put(84, "-");
                    rowData.put(87, "-");
                    rowData.put("OBJECT_GUID", dataSet.getValue("OBJECT_GUID"));
                    rowData.put(85, dataSet.getValue("SAM_ACCOUNT_NAME"));
                    tableData.add(rowData);
                    countVal++;
                }
            }
            // The total count uses a separate query with the same tables and join type 1,
            // filtered on the same generation id. So it does not depend on the paging range or on
            // which rows had a GUID.
            query = new SelectQueryImpl(Table.getTable(joinTableName));
            query.addSelectColumn(Column.getColumn(null, "*").count());
            join = new Join(joinTableName, baseTableName, new String[] { "OBJECT_GUID" }, new String[] { "OBJECT_GUID" }, 1);
            query.addJoin(join);
            criteria = new Criteria(Column.getColumn(joinTableName, "REPORT_GENERATION_ID"), Long.valueOf(generationId), 0);   
            query.setCriteria(criteria);
            // The count is narrowed to int before widening to long, so a count beyond the int
            // range would not survive.
            setTotalResultCount((long) DBUtil.getCount(query).intValue());
            // Must run after the row loop, because the GUID keys in multipleValueSids are only
            // added there.
            getMultipleValues(rb, totalColumnList, "OBJECT_GUID", isForExport,isForScheduler);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * First pass: for every column whose RELATIONAL_TYPE is not 0, fetches that column's table
     * once for all collected GUIDs and appends each row's configured column values to the
     * per-GUID, per-column lists. Second pass: renders every RELATIONAL_TYPE 1 column's list
     * through its transformer and stores the resulting string in place of the list. Exceptions are
     * printed and stop the remaining work.
     */
    private void getMultipleValues(AdventNetResourceBundle rb, ArrayList totalColumnList, String tableKey,
            boolean isExport, boolean isForScheduler) { 

        try {
            ArrayList checkList = new ArrayList();
            for (int i = 0; i < totalColumnList.size(); i++) {
                HashMap columnDetailMap = (HashMap) totalColumnList.get(i);
                Integer relationalType = (Integer) columnDetailMap.get("RELATIONAL_TYPE");
                if (!relationalType.equals(0)) {
                    String tableName = (String) columnDetailMap.get("TABLE_NAME");
                    // One query fills every configured column of a table, so recording the table
                    // name stops several columns from the same table from querying it again.
                    if (!checkList.contains(tableName)) {
                        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                        // The GUID array is rebuilt from the current keys for each table; the key
                        // set does not change during this pass, so each table sees the same GUIDs.
                        Object[] guids = new Object[multipleValueSids.size()];
                        int j = 0;
                        for (Enumeration e = multipleValueSids.keys(); e.hasMoreElements(); ) {
                            guids[j] = e.nextElement();
                            j++;
                        }
                        Criteria crit = null;
                        crit = new Criteria(Column.getColumn(tableName, tableKey), guids, 8);
                        sq.setCriteria(crit);
                        sq.addSelectColumn(new Column(tableName, "*"));
                        DataObject dataObj = CommonUtil.getPersistence().get(sq);
                        if (!dataObj.isEmpty()) {
                            Iterator it = dataObj.getRows(tableName);
                            while (it.hasNext()) {
                                Row r = (Row) it.next();
                                Object s = r.get(tableKey);
                                // Gives the configured columns that belong to this table, so each
                                // fetched row contributes one value per such column.
                                ArrayList<Properties> tableValues = ColumnConfiguration.getColumnListProperties(totalColumnList,tableName);
                                // Rows are fetched by matching tableKey against the collected
                                // GUIDs, so this lookup finds the table registered in
                                // initDataSource.
                                Hashtable attributeIds = (Hashtable) multipleValueSids.get(s);
                                for (int k = 0; k < tableValues.size(); k++) {
                                    Properties props = tableValues.get(k);
                                    // The list is created on first use; a GUID with three related
                                    // rows ends with three values in each of that table's column
                                    // lists.
                                    ArrayList values = (ArrayList) attributeIds.get((Integer) props.get("COLUMN_ID"));
                                    if (values == null) {
                                        values = new ArrayList();
                                        attributeIds.put((Integer) props.get("COLUMN_ID"), values);
                                    }
                                    values.add(r.get((String) props.get("COLUMN_NAME")));
                                }
                            }
                        }
                        checkList.add(tableName);
                    }
                }
            }
            HashMap inputValues = null;
            // Passed to the transformer as its last argument, true when the data is for export or
            // the scheduler.
            boolean flag = isExport || isForScheduler;
            for (Enumeration e = multipleValueSids.keys(); e.hasMoreElements(); ) {
                inputValues = new HashMap();
                Object objectId = e.nextElement();
                inputValues.put("OBJECT_ID", objectId);
                Hashtable attributeIds = (Hashtable) multipleValueSids.get(objectId);

                if (attributeIds != null) {
                    for (int index = 0; index < totalColumnList.size(); index++) {
                        HashMap attributeProperties = (HashMap) totalColumnList.get(index);
                        String columnName = (String) attributeProperties.get("COLUMN_NAME");
                        Integer attributeId = (Integer) attributeProperties.get("COLUMN_ID");
                        Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                        String transformerClassName = (String) attributeProperties.get("TRANSFORMER_CLASS");
                        if (relationalType.equals(1)) {
                            // This list is null when the related table had no row for this GUID,
                            // and the transformer receives that null.
                            ArrayList mulitpleValueList = (ArrayList) attributeIds.get(attributeId);
                            Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();
                            Object columnValue = uiTransformer.renderCell(rb, columnName, mulitpleValueList, attributeProperties, inputValues,flag);
                            // After this the entry holds a String, so this table maps column ids
                            // to rendered text rather than lists.
                            attributeIds.put(attributeId, columnValue.toString());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Reads the naming-attribute rows of one user creation id for the chosen user indexes, with
     * two conditions on CREATION_MESSAGE comparing it to null and to the empty string, sorted by
     * USER_INDEX and limited to the requested range. Rows, headers and column names are placed in
     * details, not in tableData or totalColumnList.
     */
    public void initDataSourceForCSVView(AdventNetResourceBundle rb,RVReqParams reqParams, DataObject dataObject) {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            setUniqueId(reqParams.getFilterId());
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            JSONObject customParams = new JSONObject(reqParams.getCustomParams());
            // "userCreationID", "headerJsonArray" and "userIndexes" must all be present in the
            // custom parameters; a missing one throws and the catch leaves details partly filled.
            Long userCreationID = customParams.getLong("userCreationID");
            JSONArray headerJsonArray = customParams.getJSONArray("headerJsonArray");
            details.put("headerJsonArray", headerJsonArray);
            JSONArray selectedUsersList = customParams.getJSONArray("userIndexes");
            String[] userIndexes = StrUtil.getStringArray(selectedUsersList);
            Criteria userIndexesCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX") , userIndexes , 8);
            ArrayList<Column> selectColumnList = new ArrayList();
            ArrayList columns = new ArrayList();
            columns.add("USER_INDEX");
            selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"));
            // Each header is mapped to a database column name: four names, compared ignoring case,
            // use fixed attribute ids and take the first match, and any other header is looked up
            // by its LDAP name. A header with no match leaves attributesdetails null, and the next
            // line then throws.
            for(int i = 0; i < headerJsonArray.length(); i++) {
                String currentHeader = headerJsonArray.getString(i);
                Hashtable attributesdetails = null;
                if(currentHeader.equalsIgnoreCase("userPrincipalName")){
                    ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"4012"},"ATTRIB_ID",null);
                    attributesdetails = l.get(0);
                }else if(currentHeader.equalsIgnoreCase("objectGuid")){
                    ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"4011"},"ATTRIB_ID",null);
                    attributesdetails = l.get(0);
                }else if(currentHeader.equalsIgnoreCase("samAccountName")){
                    ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"4014"},"ATTRIB_ID",null);
                    attributesdetails = l.get(0);
                }else if(currentHeader.equalsIgnoreCase("distinguishedName")){
                    ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"4013"},"ATTRIB_ID",null);
                    attributesdetails = l.get(0);
                }else {
                    attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME" , currentHeader);
                }
                // columns holds USER_INDEX, then one name per header in header order, then
                // CREATION_MESSAGE; the same names later read the result set and key each row map.
                columns.add(attributesdetails.get("ATTRIB_COLUMN_NAME"));
                selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes", (String) attributesdetails.get("ATTRIB_COLUMN_NAME")));
            }
            columns.add("CREATION_MESSAGE"); 
            selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes", "CREATION_MESSAGE"));
            details.put("columnList", columns);
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
            query.addSelectColumns(selectColumnList);
            Criteria userCreationCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID") , userCreationID , 0);
            Criteria msgCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "CREATION_MESSAGE") , null , 1);
            msgCrit = msgCrit.and(new Criteria(Column.getColumn("ADSMAUNamingAttributes", "CREATION_MESSAGE") , "" , 1));
            Criteria crit = userCreationCrit.and(userIndexesCrit);
            crit = crit.and(msgCrit); 
            query.setCriteria(crit);
            // Same row count formula as the default path: to minus from plus one.
            Range range = new Range(reqParams.getFromIndex(), (reqParams.getToIndex() - reqParams.getFromIndex()) + 1);
            query.setRange(range);
            // Always ascending by USER_INDEX; the sort requested in reqParams is not used here.
            query.addSortColumn(new SortColumn("ADSMAUNamingAttributes", "USER_INDEX", true));
            // This local list hides the field, so the rows reach the page only through details
            // under "tableData".
            ArrayList tableData = new ArrayList();
            dataSet = relationalAPI.executeQuery(query, connection);
            HashMap rowData = null;
            while (dataSet.next()) {
                rowData = new HashMap();
                for (int index = 0; index < columns.size(); index++) {
                    String columnName = (String) columns.get(index);
                    rowData.put(columnName, dataSet.getValue(columnName));
                }
                tableData.add(rowData);
            }

            // Reusing crit without the range makes the total cover every matching row, not just
            // the current page.
            query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
            query.addSelectColumn(Column.getColumn(null, "*").count());
            query.setCriteria(crit);
            setTotalResultCount((long) DBUtil.getCount(query).intValue());
            details.put("isResultPage", true);
            details.put("uniqueId", reqParams.getFilterId());
            details.put("tableData", tableData);
            details.put("SHOW_IMAGE", false);
            details.put("SHOW_SEARCH", false);
            details.put("SELECTED_OBJECTS_VIEW", 2);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    public void setTotalResultCount(Long totalResultCount) {
        this.totalResultCount = totalResultCount;
    }

    public void setTotalColumnList(ArrayList columnList) {
        // Stores the caller's list itself, so later changes to that list are visible through
        // getColumnList.
        this.totalColumnList = columnList;

    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    /**
     * Sets fixed display options for the default path, such as OBJECT_ID as the unique and join
     * key and no selection, search or images; only the filter id comes from the request.
     */
    private void setDetails(DataObject dataObject, RVReqParams reqParams)
            throws Exception {
        details.put("uniqueId", reqParams.getFilterId());
        details.put("JOIN_TABLE_KEY", "OBJECT_ID");
        details.put("SHOW_IMAGE", false);
        details.put("SHOW_SEARCH", false);
        details.put("SELECTABLE", 0);
        details.put("IS_ACTION_COLUMN", false);
        details.put("COLUMN_CUSTOM_ENABLE", false);
        details.put("RELATIONALTYPE", false);
        details.put("UNIQUE_COLUMN_NAME", "OBJECT_ID");
    }
}
