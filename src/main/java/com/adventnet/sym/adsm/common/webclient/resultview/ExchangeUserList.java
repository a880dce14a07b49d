/*
 * Builds paged table data for a result view that lists mailbox users of one domain, reading a
 * mailbox-object table joined to a user-detail table on OBJECT_GUID. initDataSource reads the
 * column configuration and builds one criteria from domain, recipient types, delegated OUs, column
 * search and row selection. It then runs a ranged query and a count query with the same criteria,
 * and fills tableData, totalResultCount and details, which callers read through the getters
 * afterwards. Columns flagged as relational are left out of the rows; getMultipleValues fills them
 * into multipleValueSids, keyed by object GUID. Selected-objects views 2 and 3 go instead to
 * initDataSourceForCSVView, which reads naming-attribute rows for one user creation ID. Both paths
 * cap paging and counts at the licensed object count unless the license says unlimited.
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
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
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
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;
import com.adventnet.sym.adsm.common.webclient.usermanagement.MgmtActionIdConstants;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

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
 * Holds the results of one init call; no field is cleared before loading, so a second init on the
 * same instance appends to tableData and multipleValueSids and overwrites details entries.
 */
public class ExchangeUserList implements DataSource, TableDataSource {

    /**
     * Each entry is a HashMap keyed by OBJECT_GUID, by column ID for plain columns, and by
     * ONCLICK_ACTION_SCRIPT; only the main path adds to this list.
     */
    private List tableData = new ArrayList();
    private ArrayList totalColumnList = new ArrayList();
    private Long totalResultCount = 0L;
    /**
     * Maps each row's object GUID to a Hashtable from column ID to that column's values;
     * getMultipleValues first stores value lists there, then replaces each list with its rendered
     * string.
     */
    private Hashtable multipleValueSids = new Hashtable();
    /**
     * Rendering options and, in the CSV path, the rows themselves, handed to the view through
     * getDetails.
     */
    private Hashtable details = new Hashtable();
    private HashMap uniqueColumnIdentityMap = new HashMap();
    private int uniqueId;
    /**
     * Read from the license once per instance, when the object is created.
     */
    private String noOfObjects = LicenseMgr.getInstance().getLicenseProperty("ADReports", "NumberOfObjects");
    /**
     * Stays 0 when the license is unlimited; every use of it is guarded by a check that the
     * license is not unlimited.
     */
    private int licensedCount;

    public ExchangeUserList() {
        // A missing license property is treated as a limit of 100 objects.
        if (noOfObjects == null) {
            noOfObjects = "100";
        }
        // Any value other than "unlimited" must parse as an int, or the constructor throws
        // NumberFormatException.
        if (!noOfObjects.equalsIgnoreCase("unlimited")) {
            licensedCount = Integer.parseInt(noOfObjects);
        }
    }

    public List getTableData() {
        return this.tableData;
    }

    public Long getTotalResultCount() {
        return this.totalResultCount;
    }

    public Hashtable getMulitpleValuesSids() {
        return this.multipleValueSids;
    }

    public ArrayList getColumnList() {
        return this.totalColumnList;
    }

    public int getUniqueId() {
        return this.uniqueId;
    }

    /**
     * Puts the same two fixed entries on every call, so repeated calls leave the map unchanged.
     */
    public HashMap getUniqueColIdentityMap() {
        this.uniqueColumnIdentityMap.put("COLUMN_ID", "COLUMN_ID");
        this.uniqueColumnIdentityMap.put("COLUMN_NAME", "DISPLAY_NAME");
        return this.uniqueColumnIdentityMap;
    }

    public Hashtable getDetails() {
        return this.details;
    }

    public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject dataObject, boolean isForExport, boolean isForScheduler) {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            // Views 2 and 3 leave before a connection is opened; the finally block still runs,
            // with dataSet and connection both null.
            if (reqParams.getSelectedObjectsView() == 2 || reqParams.getSelectedObjectsView() == 3) {
                this.initDataSourceForCSVView(rb, reqParams, dataObject);
                return;
            }
            Long loginId = reqParams.getLoginId();
            this.setUniqueId(reqParams.getFilterId());
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            ArrayList headerColumnList = new ArrayList();
            String moduleName = RVHandler.getCustomViewModuleName(reqParams.getFilterId());
            // The column layout comes from the custom view of the admin login, whatever login made
            // the request.
            Long cvId = ColumnConfiguration.getCVId(moduleName, DelegationUtil.ADMIN_LOGIN_ID);
            this.setDetails(dataObject, reqParams);
            // setTotalColumnList stores this same list object, so the SHOW_SEARCH and
            // ATTRIB_COLUMN_NAME entries added in the loop below are visible through both
            // headerColumnList and totalColumnList.
            headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
            this.setTotalColumnList(headerColumnList);
            String customParams = reqParams.getCustomParams();
            String domainName = "";
            // The domain comes from the adDomain key of the custom-params JSON; without it the
            // domain criteria compares against an empty string.
            if ((customParams != null) && (customParams.length() > 0)) {
                JSONObject custParams = new JSONObject(customParams);
                if (custParams.has("adDomain")) {
                    domainName = (String) custParams.get("adDomain");
                }
            }
            String baseTableName = "ADSMMailBoxObjects";
            String joinTableName = "ADSMUserGeneralDetails";
            ArrayList ouList = null;
            // A system parameter chooses between the OUs delegated for the auto-reply action and
            // the OUs tied to the login ID.
            if (Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"))) {
                ouList = HelpdeskUtil.getDelegatedOUListForAction(domainName, MgmtActionIdConstants.AUTO_REPLY_ACTION_ID, reqParams.getAdmpAuthObject());
            } else {
                ouList = HelpdeskUtil.getOUList(domainName, loginId);
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTableName));
            Join join = new Join(baseTableName, joinTableName, new String[] {
                    "OBJECT_GUID"
                }, new String[] { "OBJECT_GUID" }, 2);
            query.addJoin(join);
            Integer sortColumnId = reqParams.getSortAttribId();
            String sortColumnName = "DISPLAY_NAME";
            ArrayList<Column> selectColumnList = new ArrayList();
            // OBJECT_GUID is always selected first, because each row and the later relational
            // lookup are keyed on it.
            selectColumnList.add(Column.getColumn(baseTableName, "OBJECT_GUID"));
            boolean relationalTypePresent = false;
            for(HashMap<String, Object> columnDetailMap : (ArrayList<HashMap<String, Object>>) totalColumnList) {
                Integer relationalType = (Integer) columnDetailMap.get("RELATIONAL_TYPE");
                // Relational columns are not selected here; getMultipleValues fetches them per
                // table once the row GUIDs are known.
                if (relationalType.equals(1)) {
                    relationalTypePresent = true;
                    continue;
                }
                String columnName = (String) columnDetailMap.get("COLUMN_NAME");
                
                columnDetailMap.put("SHOW_SEARCH", "true");
                columnDetailMap.put("ATTRIB_COLUMN_NAME", columnName);
                // FULL_NAME and DISPLAY_NAME live in the joined user table and every other column
                // in the mailbox table; sorting and searching keep the same split.
                if (columnName.equals("FULL_NAME") || columnName.equals("DISPLAY_NAME")) {
                    selectColumnList.add(Column.getColumn(joinTableName, columnName));
                } else {
                    selectColumnList.add(Column.getColumn(baseTableName, columnName));
                }
                // If no plain column's ID equals the requested sort ID, sorting stays on
                // DISPLAY_NAME.
                if (((Integer) columnDetailMap.get("COLUMN_ID")).equals(sortColumnId)) {
                    sortColumnName = columnName;
                }
            }
            query.addSelectColumns(selectColumnList);
            // The sort column is qualified with the same table it was selected from.
            String sortTableName = (sortColumnName.equals("FULL_NAME") || sortColumnName.equals("DISPLAY_NAME")) ? joinTableName : baseTableName;
            query.addSortColumn(new SortColumn(sortTableName, sortColumnName, reqParams.isSortOrder()));
            Criteria domainCrit = null;
            // The recipient type values are matched as one set against RECIPIENT_TYPE.
            String[] mbxRecipientTypes = {"128", "8388608", "549755813888"};
            Criteria crit1 = new Criteria(Column.getColumn(baseTableName, "DOMAIN_NAME"), domainName, 0);
            Criteria crit2 = new Criteria(Column.getColumn(baseTableName, "RECIPIENT_TYPE"), mbxRecipientTypes, 9);
            // crit1 is now domain AND recipient type and is never null, so the OU group is always
            // ANDed onto it and domainCrit ends up equal to crit1.
            crit1 = crit1.and(crit2);
            Criteria ouCrit = null;
            // Each delegated OU adds a DISTINGUISHED_NAME criterion, and these are ORed together;
            // for OUs A and B the result is domain AND types AND (dn matches A OR dn matches B). A
            // null or empty OU list adds no OU restriction.
            if (ouList != null && ( !ouList.isEmpty())) {
                for (int i = 0; i < ouList.size(); i++) {
                    String ouDN = (String) ouList.get(i);
                    Criteria crite = new Criteria(Column.getColumn(baseTableName, "DISTINGUISHED_NAME"), ouDN, 11, false);                               
                    if (ouCrit == null) {
                        ouCrit = crite;
                    } else {
                        ouCrit = ouCrit.or(crite);
                    }
                }
                if (crit1 != null) {
                    crit1 = crit1.and(ouCrit);
                } else {
                    crit1 = ouCrit;
                }
            }            
            if (domainCrit == null) {
                domainCrit = crit1;
            } else {
                domainCrit = domainCrit.or(crit1);
            }            
            JSONObject searchJsonObj = reqParams.getSearchStringJson();
            String matchingCriteria = reqParams.getMatchCriteria();
            Criteria searchCrit = null;
            // Each key of the search JSON names a column and its value is the text to match.
            // Criteria are joined by OR or AND per matchingCriteria; any other value keeps only
            // the first key's criterion, and key order is whatever the JSON object iterates.
            if (searchJsonObj != null) {
                Iterator keys = searchJsonObj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String value = searchJsonObj.getString(key);
                    Criteria crit = null;
                    if (key.equals("FULL_NAME") || key.equals("DISPLAY_NAME")) {
                        crit = new Criteria(Column.getColumn(joinTableName, key), value, 12);
                    } else {
                        crit = new Criteria(Column.getColumn(baseTableName, key), value, 12);
                    }
                    if (searchCrit == null) {
                        searchCrit = crit;
                    } else {
                        if (matchingCriteria.equalsIgnoreCase("OR")) {
                            searchCrit = searchCrit.or(crit);
                        } else if (matchingCriteria.equalsIgnoreCase("AND")) {
                            searchCrit = searchCrit.and(crit);
                        }
                    }
                }
            }            
            Criteria criteria = null;
            if (domainCrit != null) {
                criteria = domainCrit;
            }
            if (searchCrit != null) {
                if (criteria == null) {
                    criteria = searchCrit;
                } else {
                    criteria = criteria.and(searchCrit);
                }
            }            
            // In view 1, check-all keeps every matching row except the deselected GUIDs, otherwise
            // only the selected GUIDs are kept; criteria is not null here because the domain
            // criteria is always set.
            if (reqParams.getSelectedObjectsView() == 1) {
                Criteria crit = null;
                if (reqParams.getCheckAll()) {
                    JSONArray deSelectedObjectIds = reqParams.getDeSelectedObjectIds();
                    String[] deSelectedObjectIdsArr = StrUtil.getStringArray(deSelectedObjectIds);
                    crit = new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), deSelectedObjectIdsArr, 9);
                } else {
                    JSONArray selectedObjectIds = reqParams.getSelectedObjectIds();
                    String[] selectedObjectIdsArr = StrUtil.getStringArray(selectedObjectIds);
                    crit = new Criteria(Column.getColumn(baseTableName, "OBJECT_GUID"), selectedObjectIdsArr, 8);
                }
                criteria = criteria.and(crit);
            }
            query.setCriteria(criteria);
            // The range starts at fromIndex and spans toIndex - fromIndex + 1 rows; a request for
            // 1 to 50 gives start 1 and 50 rows.
            Range range = new Range(reqParams.getFromIndex(), reqParams.getToIndex() - reqParams.getFromIndex() + 1);
            query.setRange(range);
            // With a limit of 75, a request for 51 to 100 becomes start 51 and 25 rows; a request
            // starting past 75, such as 101 to 150, restarts at 1 and gives 75 rows.
            if (!noOfObjects.equalsIgnoreCase("unlimited")) {
                int fromIndex = reqParams.getFromIndex();
                int toIndex = reqParams.getToIndex();
                if (fromIndex > licensedCount) {
                    fromIndex = 1;
                }
                if (toIndex > licensedCount) {
                    toIndex = licensedCount;
                }
                range = new Range(fromIndex, toIndex - fromIndex + 1);
                query.setRange(range);
            }
            dataSet = relationalAPI.executeQuery(query, connection);
            HashMap rowData = null;
            while (dataSet.next()) {
                rowData = new HashMap();
                HashMap inputValues = null;
                // Placeholder maps are created only when some column is relational, which gives
                // getMultipleValues its GUID keys to query.
                if (dataSet.getValue("OBJECT_GUID") != null) {
                    rowData.put("OBJECT_GUID", dataSet.getValue("OBJECT_GUID"));
                    if (relationalTypePresent) {
                        multipleValueSids.put(dataSet.getValue("OBJECT_GUID"), new Hashtable());
                    }
                }				
		String str = "";
                // Each plain column gives either its transformer's output or the raw value. The
                // transformer class is loaded by name and instantiated for every cell, and it
                // receives TRIM_SIZE 2 and a fresh empty input map.
                for (int index = 0; index < headerColumnList.size(); index++) {
                    inputValues = new HashMap();
                    HashMap details = (HashMap) headerColumnList.get(index);
                    Integer relationalType = (Integer) details.get("RELATIONAL_TYPE");
                    if (!relationalType.equals(1)) {
                        Integer columnId = (Integer) details.get("COLUMN_ID");
                        String columnName = (String) details.get("COLUMN_NAME");                        
                                              
                        String transformerClassName = (String) details.get("TRANSFORMER_CLASS");                               
                        Object columnValue = null;
                        if ((transformerClassName != null) && (transformerClassName.length() > 0)) {
							 Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();							 
                             HashMap colDetails = new HashMap();                      	                        	 
                             colDetails.put("TRIM_SIZE", 2);
                        	 columnValue = uiTransformer.renderCell(rb, columnName, dataSet.getValue(columnName), colDetails, inputValues, false);                        	                       
                            rowData.put(columnId, columnValue);                            
                        } else {
                            // The raw value is cast to String, so a non-string column value throws
                            // and the outer catch ends the whole load.
                            rowData.put(columnId, (String) dataSet.getValue(columnName));
							str = (String) dataSet.getValue(columnName);							
                        }
                    }
                }
                // Every row carries the same checkbox click handler name for the client side.
                rowData.put("ONCLICK_ACTION_SCRIPT","AutoReplyHandler.checkBoxEvent(this)");
                 
                tableData.add(rowData);
            }
            // The count reuses the join and criteria but has no range or sort, so it counts every
            // match; 200 matches under a limit of 75 are reported as 75.
            query = new SelectQueryImpl(Table.getTable(baseTableName));
            query.addSelectColumn(Column.getColumn(null, "*").count());
            query.addJoin(join);
            query.setCriteria(criteria);
            int totalCount = DBUtil.getCount(query);
            this.setTotalResultCount((long) totalCount);
            if (!noOfObjects.equalsIgnoreCase("unlimited") && totalCount > licensedCount) {
                this.setTotalResultCount((long) licensedCount);
            }
            // This must run after the rows are read, because it queries only the GUIDs collected
            // while reading them.
            this.getMultipleValues(rb, this.totalColumnList, "OBJECT_GUID", isForExport, isForScheduler);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * Reads rows of ADSMAUNamingAttributes for the request's user creation ID. The columns come
     * from the request's header array and the results are stored in details, not in tableData.
     */
    public void initDataSourceForCSVView(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject dataObject) {
        DataSet dataSet = null;
        Connection connection = null;
        try {
            this.setUniqueId(reqParams.getFilterId());
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            Long userCreationID = reqParams.getUserCreationId();

            JSONArray headerJsonArray = reqParams.getHeaderJsonArray();
            // The header array is passed through so the view can label the columns.
            details.put("headerJsonArray", headerJsonArray);

            ArrayList<Column> selectColumnList = new ArrayList();
            ArrayList columns = new ArrayList();
            
            // USER_INDEX is always the first column; the search loop starts after it and rows are
            // sorted by it.
            columns.add("USER_INDEX");
            selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"));

            for (int i = 0; i < headerJsonArray.length(); i++) {
                String currentHeader = headerJsonArray.getString(i);
                Hashtable attributesdetails = null;
                // Two header names are resolved by fixed attribute IDs and the rest by LDAP name;
                // only the first match is used, and a failed lookup throws and is caught below.
                if (currentHeader.equalsIgnoreCase("UserPrincipalName")) {
                    ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"1005"}, "ATTRIB_ID", null);
                    attributesdetails = l.get(0);
                } else if (currentHeader.equalsIgnoreCase("ObjectId")) {
                    ArrayList<Hashtable> l = ReportAttributesUtil.getAttributeProps(new String[]{"4011"}, "ATTRIB_ID", null);
                    attributesdetails = l.get(0);
                } else {                   
                    attributesdetails = AddUserHandler.getInstance().getAttributeDetails("ATTRIB_LDAP_NAME", currentHeader);
                }
                // columns holds the column names in header order and is also what each row is
                // keyed by.
                columns.add(attributesdetails.get("ATTRIB_COLUMN_NAME"));
                selectColumnList.add(Column.getColumn("ADSMAUNamingAttributes", (String) attributesdetails.get("ATTRIB_COLUMN_NAME")));
            }
            details.put("columnList", columns);

            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
            query.addSelectColumns(selectColumnList);            
            Criteria userCreationCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_CREATION_ID"), userCreationID, 0);
            Criteria crit = userCreationCrit;
            // Only view 3 filters by selection here, on USER_INDEX: check-all excludes the
            // deselected indexes, otherwise only the selected ones are kept.
            if (reqParams.getSelectedObjectsView() == 3) {
                Criteria selectedObjectsViewCrit = null;
                if (reqParams.getCheckAll()) {
                    JSONArray deSelectedObjectIds = reqParams.getDeSelectedObjectIds();
                    String[] deSelectedObjectIdsArr = StrUtil.getStringArray(deSelectedObjectIds);
                    selectedObjectsViewCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"), deSelectedObjectIdsArr, 9);
                } else {
                    JSONArray selectedObjectIds = reqParams.getSelectedObjectIds();
                    String[] selectedObjectIdsArr = StrUtil.getStringArray(selectedObjectIds);
                    selectedObjectsViewCrit = new Criteria(Column.getColumn("ADSMAUNamingAttributes", "USER_INDEX"), selectedObjectIdsArr, 8);
                }
                crit = crit.and(selectedObjectsViewCrit);
            }
            JSONObject searchJsonObj = reqParams.getSearchStringJson();           
            // The one search text is matched against every header column, ORed together, then
            // ANDed with the user creation criteria.
            if ((searchJsonObj != null) && (searchJsonObj.has("csvSearchText"))) {
                Criteria searchCrit = null;
                String value = searchJsonObj.getString("csvSearchText");
                for (int i = 1; i < columns.size(); i++) {
                    String curColName = (String) columns.get(i);                    
                    Criteria c = new Criteria(Column.getColumn("ADSMAUNamingAttributes", curColName), value, 12);                        
                    if (searchCrit == null) {
                        searchCrit = c;
                    } else {
                        searchCrit = searchCrit.or(c);
                    }
                }
                crit = crit.and(searchCrit);
            }

            query.setCriteria(crit);
            Range range = new Range(reqParams.getFromIndex(), reqParams.getToIndex() - reqParams.getFromIndex() + 1);
            query.setRange(range);
            // The same license clamp as the main path; with a limit of 75, a request for 51 to 100
            // becomes 51 with 25 rows.
            if (!noOfObjects.equalsIgnoreCase("unlimited")) {
                int fromIndex = reqParams.getFromIndex();
                int toIndex = reqParams.getToIndex();
                if (fromIndex > licensedCount) {
                    fromIndex = 1;
                }
                if (toIndex > licensedCount) {
                    toIndex = licensedCount;
                }
                range = new Range(fromIndex, toIndex - fromIndex + 1);
                query.setRange(range);
            }
            SortColumn sCol = new SortColumn("ADSMAUNamingAttributes", "USER_INDEX", true);
            query.addSortColumn(sCol);

            // This local list hides the field of the same name, so in this path rows reach the
            // caller only through details under "tableData" and getTableData stays unchanged.
            ArrayList tableData = new ArrayList();

            dataSet = relationalAPI.executeQuery(query, connection);
            HashMap rowData = null;
            // Rows here are keyed by column name, not by column ID as in the main path.
            while (dataSet.next()) {
                rowData = new HashMap();
                for (int index = 0; index < columns.size(); index++) {
                    String columnName = (String) columns.get(index);
                    rowData.put(columnName, dataSet.getValue(columnName));
                }
                tableData.add(rowData);
            }
            // Counts all matches of the same criteria without a range, capped at the license
            // limit.
            query = new SelectQueryImpl(Table.getTable("ADSMAUNamingAttributes"));
            query.addSelectColumn(Column.getColumn(null, "*").count());
            query.setCriteria(crit);
            int totalCount = DBUtil.getCount(query);
            this.setTotalResultCount((long) totalCount);
            if (!noOfObjects.equalsIgnoreCase("unlimited") && totalCount > licensedCount) {
                this.setTotalResultCount((long) licensedCount);
            }
            // Rendering options for the CSV view; unlike the main path there is no SELECTABLE or
            // JOIN_TABLE_KEY entry.
            details.put("ONCLICK_ACTION_SCRIPT","AutoReplyHandler.csvCheckBoxEvent(this)");
            details.put("uniqueId", reqParams.getFilterId());
            details.put("tableData", tableData);
            details.put("SHOW_IMAGE", false);
            details.put("SHOW_SEARCH", false);
            details.put("IS_ACTION_COLUMN", false);
            details.put("COLUMN_CUSTOM_ENABLE", false);
            details.put("UNIQUE_COLUMN_NAME", "OBJECT_GUID");
            details.put("SELECTED_OBJECTS_VIEW", reqParams.getSelectedObjectsView());
            details.put("REMOVE_ALL_OBJ_SCRIPT", "AutoReplyHandler.clearSelectedObjects()");
            details.put("REMOVE_THIS_OBJ_SCRIPT", "AutoReplyHandler.addCurrentObjectForRemovalFromSelectedList(this)");
            details.put("SELECT_ALL_OBJ_SCRIPT", "AutoReplyHandler.selectAllObjectsInPage");
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
    }

    /**
     * Works in two phases: first it collects raw values of relational columns for every GUID in
     * multipleValueSids, then it renders each column's collected values into a single string per
     * GUID.
     */
    private void getMultipleValues(AdventNetResourceBundle rb, ArrayList totalColumnList1, String tableKey, boolean isExport, boolean isForScheduler) {
        try {
            ArrayList checkList = new ArrayList();
            for (int i = 0; i < totalColumnList1.size(); i++) {
                HashMap columnDetailMap = (HashMap) totalColumnList1.get(i);
                Integer relationalType = (Integer) columnDetailMap.get("RELATIONAL_TYPE");
                // Relational type 0 columns are plain and skipped; checkList makes a table that
                // backs several columns get queried only once.
                if (relationalType.equals(0)) {
                    continue;
                }
                String tableName = (String) columnDetailMap.get("TABLE_NAME");
                if (checkList.contains(tableName)) {
                    continue;
                }
                SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
                // Every GUID collected from the result rows goes into one IN-style lookup on the
                // tableKey column.
                Object[] guids = new Object[this.multipleValueSids.size()];
                int j = 0;
                Enumeration e = multipleValueSids.keys();
                while (e.hasMoreElements()) {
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
                        // For each fetched row, every configured column of that table appends its
                        // value to the GUID's list for that column ID; two rows for one GUID in a
                        // column with ID 7 give a list of two values under 7.
                        ArrayList<Properties> tableValues = ColumnConfiguration.getColumnListProperties(totalColumnList1, tableName);
                        Properties props = null;
                        Hashtable attributeIds = (Hashtable) multipleValueSids.get(s);
                        for (int k = 0; k < tableValues.size(); k++) {
                            props = tableValues.get(k);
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
            HashMap inputValues = null;
            // The flag tells transformers the output is for export or a scheduled run rather than
            // screen display.
            boolean flag = (isExport || isForScheduler);
            Enumeration e = multipleValueSids.keys();
            while (e.hasMoreElements()) {
                inputValues = new HashMap();
                Object objectId = e.nextElement();               
                inputValues.put("OBJECT_GUID", objectId);
                
                Hashtable attributeIds = (Hashtable) multipleValueSids.get(objectId);

                if (attributeIds != null) {
                    for (int index = 0; index < totalColumnList1.size(); index++) {
                        HashMap attributeProperties = (HashMap) totalColumnList1.get(index);
                        String columnName = (String) attributeProperties.get("COLUMN_NAME");
                        Integer attributeId = (Integer) attributeProperties.get("COLUMN_ID");
                        Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
                        String transformerClassName = (String) attributeProperties.get("TRANSFORMER_CLASS");
                        // Only relational type 1 columns are rendered; a column with no fetched
                        // rows passes a null list to its transformer. The string result replaces
                        // the list.
                        if (relationalType.equals(1)) {
                            ArrayList mulitpleValueList = (ArrayList) attributeIds.get(attributeId);
				Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();                                                                 
                                Object columnValue = uiTransformer.renderCell(rb, columnName, mulitpleValueList, attributeProperties, inputValues, flag);
                                attributeIds.put(attributeId, columnValue.toString());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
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

    /**
     * Fixed options for the main view: rows are selectable, keyed and joined on OBJECT_GUID, and
     * client-side scripts handle removal and select-all.
     */
    private void setDetails(DataObject dataObject, RVReqParams reqParams) throws Exception {
        this.details.put("uniqueId", reqParams.getFilterId());
        this.details.put("JOIN_TABLE_KEY", "OBJECT_GUID");
        this.details.put("SHOW_IMAGE", false);
        this.details.put("SHOW_SEARCH", false);
        this.details.put("SELECTABLE", 2);
        this.details.put("IS_ACTION_COLUMN", false);
        this.details.put("COLUMN_CUSTOM_ENABLE", false);
        this.details.put("RELATIONALTYPE", false);
        this.details.put("UNIQUE_COLUMN_NAME", "OBJECT_GUID");
        this.details.put("SELECTED_OBJECTS_VIEW", reqParams.getSelectedObjectsView());
        this.details.put("REMOVE_ALL_OBJ_SCRIPT", "AutoReplyHandler.clearSelectedObjects()");
        this.details.put("REMOVE_THIS_OBJ_SCRIPT", "AutoReplyHandler.addCurrentObjectForRemovalFromSelectedList(this)");
        this.details.put("SELECT_ALL_OBJ_SCRIPT", "AutoReplyHandler.selectAllObjectsInPage");
    }

    /**
     * Finds countries whose co column matches the given value and are flagged as usage locations,
     * then ORs an equality criteria on O365Users.USAGE_LOCATION for each such country code.
     * Returns null when nothing matches or the lookup fails.
     */
    Criteria getUsageLocationCriteria(String value) {
        Criteria c = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMCountriesList"));
            query.addSelectColumn(Column.getColumn("ADSMCountriesList", "co"));
            query.addSelectColumn(Column.getColumn("ADSMCountriesList", "c"));
            Criteria crit = new Criteria(Column.getColumn("ADSMCountriesList", "co"), value, 12);
            crit = crit.and(new Criteria(Column.getColumn("ADSMCountriesList", "IS_USAGE_LOCATION"), true, 0));
            query.setCriteria(crit);
            DataObject dataObj = CommonUtil.getPersistence().get(query);
            if (!dataObj.isEmpty()) {
                Iterator it = dataObj.getRows("ADSMCountriesList");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String countryNameAbbr = (String) r.get("c");
                    Criteria curCrit = new Criteria(Column.getColumn("O365Users", "USAGE_LOCATION"), countryNameAbbr, 0);
                    if (c != null) {
                        c = c.or(curCrit);
                    } else {
                        c = curCrit;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return c;
    }

    /**
     * Returns the named column of the first row matching the criteria as an int; no row, a null
     * value, a non-Integer value or any exception all leave the result 0.
     */
    public int getserverid(Criteria criteria, String tableName, String columnName) {

        int id = 0;
        try {
            Persistence per1 = (Persistence) BeanUtil.lookup("Persistence");
            DataObject d1 = per1.get(tableName, criteria);
            Iterator it1 = d1.getRows(tableName);
            if (it1.hasNext()) {
                Row r = (Row) it1.next();
                id = (Integer) r.get(columnName);
            }
        } catch (Exception e) {
        }
        return id;
    }
    /**
     * Returns the named column of the first row matching the criteria; it is an empty string when
     * no row matches or the lookup fails, and null when the column itself is null.
     */
    public String getStringValue(Criteria criteria, String tableName, String columnName) {

        String name = "";
        try {
            Persistence per1 = (Persistence) BeanUtil.lookup("Persistence");
            DataObject d1 = per1.get(tableName, criteria);
            Iterator it1 = d1.getRows(tableName);
            if (it1.hasNext()) {
                Row r = (Row) it1.next();
                name = (String) r.get(columnName);
            }
        } catch (Exception e) {
        }
        return name;
    }
}
