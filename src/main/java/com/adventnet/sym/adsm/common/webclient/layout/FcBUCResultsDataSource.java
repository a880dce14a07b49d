/*
 * Builds paged result rows for a bulk user creation view, plus lookups of extra user attributes.
 * initDataSource reads the custom view's column configuration and runs one select over
 * FcBulkObjectIndexDetails for a generation id. It turns each result row into a map keyed by
 * column id, with separate per-row lookups for OU, manager and custom attribute values. The
 * getters return what that call filled, so they give empty or default values until it has run. A
 * second path, used by other callers, works as follows: checkForAdditionalColumns finds profile
 * attributes not already shown, getCustomAttributeList splits off the custom ones, and
 * getCustomAttributeData and getAdditionalAttribData fill a map from SAM account name to values
 * formatted by getConvertedValue.
 */
package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileConstants;
import com.adventnet.sym.adsm.common.server.customview.CVUtil;
import com.adventnet.sym.adsm.common.server.customview.ColumnConfiguration;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutBulkViewHandler;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public class FcBUCResultsDataSource implements DataSource,TableDataSource{
    
    /**
     * One HashMap per fetched row, keyed by Integer column id plus the string keys OBJECT_INDEX_ID
     * and PASSWORD_TYPE. initDataSource only appends to it, so a second call on the same instance
     * adds its rows after the first call's rows.
     */
    private List tableData = new ArrayList();
    /**
     * Visible header columns, without any ADSMUserCustomDetails column. setTotalColumnList
     * replaces it, and checkForAdditionalColumns reads it to exclude attributes that are already
     * shown.
     */
    private ArrayList totalColumnList = new ArrayList();
    /**
     * Set from the generation's CSV row count rather than from tableData, which holds only the
     * requested page.
     */
    private Long totalResultCount = 0L; 
    /**
     * Nothing in this class adds entries, so the getter returns an empty table.
     */
    private Hashtable multipleValueSids = new Hashtable();
    /**
     * Display flags for the view, filled by setDetails at the start of initDataSource.
     */
    private Hashtable details = new Hashtable();
    private HashMap uniqueColumnIdentityMap=new HashMap();
    /**
     * Filter id taken from the request parameters in initDataSource.
     */
    private int uniqueId;
    
    
    @Override
    public List getTableData() {
        return tableData;
    }

    @Override
    public Long getTotalResultCount() {
        return totalResultCount;
    }

    @Override
    public Hashtable getMulitpleValuesSids() {
        return multipleValueSids;
    }

    @Override
    public ArrayList getColumnList() {
        return totalColumnList;
    }

    public int getUniqueId() {
        return uniqueId;
    }
    
    public HashMap getUniqueColIdentityMap() {
        // The same two keys are written on every call, so repeated calls overwrite them instead of
        // adding entries.
        uniqueColumnIdentityMap.put("COLUMN_ID", "COLUMN_ID");
        uniqueColumnIdentityMap.put("COLUMN_NAME", "DISPLAY_NAME");
        return uniqueColumnIdentityMap;
    }

    public Hashtable getDetails() {
        return details;
    }

    @Override
    public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject dataObject, boolean isForExport, boolean isForScheduler) {
        
        DataSet dataSet = null;
        Connection connection     = null;
        
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection                  = relationalAPI.getConnection();
            // The returned login id is not used.
            reqParams.getLoginId();
            ArrayList<HashMap> headerColumnList=new ArrayList();
            ArrayList<HashMap> headerList=new ArrayList();
            Long cvId = RVUtil.getCustomViewId(reqParams.getRvId());
            logger.log(Level.FINE, "CV ID for the rvid " + reqParams.getRvId() + " is " + cvId);
            
            // Runs before any query, so the display flags are present even if a later query fails.
            setDetails(dataObject, reqParams);
            headerColumnList = ColumnConfiguration.getHeaderColumnList(cvId);
            
            for(int i=0;i<headerColumnList.size();i++){
                HashMap details = headerColumnList.get(i);
                String tableName = (String) details.get("TABLE_NAME");
                // Custom detail columns are left out of the visible header list; the value loop
                // below skips them as well.
                if(!tableName.equalsIgnoreCase("ADSMUserCustomDetails")) {
                    headerList.add(details);
                }
            }
            
            setTotalColumnList(headerList);
            setUniqueId(reqParams.getFilterId());
            // This full column list drives both the select columns and the per-row value building
            // below, so it can contain columns that the header list lacks.
            ArrayList columnList = ColumnConfiguration.getTotalColumnList(cvId);
            List selectColumns = new ArrayList();
            
            
            for (int i = 0; i < columnList.size(); i++) {
                HashMap details = (HashMap) columnList.get(i);
                String columnName = (String) details.get("COLUMN_NAME");
                String tableName = (String) details.get("TABLE_NAME");
                
                // Columns from these four tables are not selected from the main query. Custom
                // detail columns are skipped entirely, and the other three are read per row by
                // separate persistence lookups keyed on the object index id.
                if(!tableName.equalsIgnoreCase("ADSMUserCustomDetails")
                        && !tableName.equalsIgnoreCase("FcBulkUserManagerVals")
                        && !tableName.equalsIgnoreCase("FcBulkUserSelectContainerVals")
                        && !tableName.equalsIgnoreCase("FcBulkUserCustomAttrVals")){
                    selectColumns.add(Column.getColumn(tableName, columnName));
                }
                
            }
            // Always selected because each row also stores PASSWORD_TYPE next to the PASSWORD
            // value.
            selectColumns.add(Column.getColumn("FcBulkUserSingleVals", "PASSWORD_TYPE"));
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkObjectIndexDetails"));
            query.addSelectColumns(selectColumns);
            boolean isFcBulkExchOnlineSingleValsPresent = false;
            // Decides whether the Exchange Online derived table join below is needed. The check
            // passes only if at least one selected column carries that table alias.
            for(Column c : query.getSelectColumns()){
                if(c.getTableAlias().equalsIgnoreCase("FcBulkExchOnlineSingleVals")){
                    isFcBulkExchOnlineSingleValsPresent = true;
                    break;
                }
            }
            // Joins each object index to its single-value row on OBJECT_INDEX_ID.
            query.addJoin(new Join("FcBulkObjectIndexDetails", "FcBulkUserSingleVals", new String[]{"OBJECT_INDEX_ID"}, new String[]{"OBJECT_INDEX_ID"}, 1));
            Criteria crit = new Criteria(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), reqParams.getGenerationId(), QueryConstants.EQUAL);
            // Each bulk value table read in this class is filtered on OBJECT_INDEX_TYPE 2, both
            // here and in the per-row lookups.
            crit = crit.and(new Criteria(Column.getColumn("FcBulkUserSingleVals","OBJECT_INDEX_TYPE"),Integer.valueOf(2),QueryConstants.EQUAL));
            if(isFcBulkExchOnlineSingleValsPresent){
                // The derived table carries OBJECT_INDEX_ID plus the same Exchange Online columns
                // as the outer select, filtered by its own OBJECT_INDEX_TYPE. It is joined under
                // the table's own name so the outer select columns resolve against it.
                SelectQueryImpl q1 = new SelectQueryImpl(Table.getTable("FcBulkExchOnlineSingleVals"));
                q1.addSelectColumn(Column.getColumn("FcBulkExchOnlineSingleVals", "OBJECT_INDEX_ID"));
                for(Column c : query.getSelectColumns()){
                    if(c.getTableAlias().equalsIgnoreCase("FcBulkExchOnlineSingleVals")){
                        q1.addSelectColumn(c);
                    }
                }
                q1.setCriteria(new Criteria(Column.getColumn("FcBulkExchOnlineSingleVals", "OBJECT_INDEX_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL));
                query.addJoin(new Join(Table.getTable("FcBulkObjectIndexDetails"), new DerivedTable("FcBulkExchOnlineSingleVals", q1), new String[]{"OBJECT_INDEX_ID"}, new String[]{"OBJECT_INDEX_ID"}, 1));
            }
            query.setCriteria(crit);
            
            // One page, starting at fromIndex and holding up to range rows. Sorting on
            // OBJECT_INDEX_ID keeps the page order stable between requests.
            Range range = new Range(reqParams.getFromIndex(), reqParams.getRange());
            query.setRange(range);
            query.addSortColumn(new SortColumn(Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_INDEX_ID"), true));
            dataSet = relationalAPI.executeQuery(query, connection);
            HashMap rowData = null;
            HashMap pwdMap= null;
            // Passwords may be kept in a per-generation temporary table
            String tempTable = "ADSMUserBUCDetails_"+String.valueOf(reqParams.getGenerationId());
            // pwdMap stays null when no temporary table is defined for this generation, and the
            // PASSWORD column then falls back to the main query's value.
            TableDefinition td  = MetaDataUtil.getTableDefinitionByName(tempTable);
            if(td != null){
                pwdMap = FcLayoutBulkViewHandler.getFromBulkUserLayoutTempTable(tempTable);
            }
            while (dataSet.next()) {
                
                rowData = new HashMap();
                HashMap inputValues = null;
                // Reset for each row. It is set only when the OBJECT_INDEX_ID column is reached,
                // so that column must come before the OU, manager, password and custom attribute
                // columns in columnList for their lookups to see the current row's id.
                String objectIndexID = null;
                for (int index = 0; index < columnList.size(); index++) {
                    inputValues = new HashMap();
                    HashMap details = (HashMap) columnList.get(index);
                    Integer columnId = (Integer) details.get("COLUMN_ID");
                    String columnName = (String) details.get("COLUMN_NAME");
                    String tableName = (String) details.get("TABLE_NAME");
                    String value = "";
                    if(!tableName.equalsIgnoreCase("ADSMUserCustomDetails")) {
                        if(columnName.equalsIgnoreCase("OBJECT_INDEX_ID")){
                            value = ((Long)dataSet.getValue(columnName)).toString();
                            objectIndexID=value;
                            rowData.put("OBJECT_INDEX_ID", value);
                        }
                        else if(columnName.equalsIgnoreCase("OU_NAME")){
                            // Runs a separate persistence query for each row and takes OU_NAME
                            // from the first matching row. The value stays an empty string when no
                            // row matches.
                            Criteria c = new Criteria(Column.getColumn("FcBulkUserSelectContainerVals", "OBJECT_INDEX_ID"),objectIndexID, QueryConstants.EQUAL);
                            c = c.and(new Criteria(Column.getColumn("FcBulkUserSelectContainerVals", "OBJECT_INDEX_TYPE"),Integer.valueOf(2), QueryConstants.EQUAL));
                            DataObject dataObj = CommonUtil.getPersistence().get("FcBulkUserSelectContainerVals", c);
                            if(!dataObj.isEmpty()){
                                Row r = dataObj.getFirstRow("FcBulkUserSelectContainerVals");
                                if(r != null){
                                    value = (String)r.get("OU_NAME");
                                }
                            }
                        }
                        else if(columnName.equalsIgnoreCase("MANAGER") || columnName.equalsIgnoreCase("MANAGED_BY")){
                            Criteria c = new Criteria(Column.getColumn("FcBulkUserManagerVals", "OBJECT_INDEX_ID"),objectIndexID, QueryConstants.EQUAL);
                            c = c.and(new Criteria(Column.getColumn("FcBulkUserManagerVals", "OBJECT_INDEX_TYPE"),Integer.valueOf(2), QueryConstants.EQUAL));
                            DataObject dataObj = CommonUtil.getPersistence().get("FcBulkUserManagerVals", c);
                            if(!dataObj.isEmpty()){
                                Row r = dataObj.getFirstRow("FcBulkUserManagerVals");
                                if(r != null){
                                    value = (String)r.get("MANAGER");
                                }
                            }
                        }
                        else if (columnName.equalsIgnoreCase("PASSWORD")) {
                            // Prefers the temporary table value when pwdMap holds an entry for
                            // this object. For example, with pwdMap {101L → "s"} and objectIndexID
                            // "101" the value is "s"; with no entry, the main query's PASSWORD is
                            // used, and null becomes an empty string.
                            if(objectIndexID != null && pwdMap != null && pwdMap.get(Long.valueOf(objectIndexID)) != null){
                                value = pwdMap.get(Long.valueOf(objectIndexID)) == null ? "" : (String) pwdMap.get(Long.valueOf(objectIndexID));
                            }
                            else{
                                value = (String) dataSet.getValue(columnName) == null ? "" : (String) dataSet.getValue(columnName);
                            }
                            rowData.put("PASSWORD_TYPE",(String) dataSet.getValue("PASSWORD_TYPE"));
                        }
                        else if (columnName.equalsIgnoreCase("O365MANAGER")) {
                            if(dataSet.getValue(columnName) == null){
                                value = "";
                            }else {
                                value = (String)dataSet.getValue(columnName);
                                // Replaces the stored id with the Exchange identity when the
                                // handler returns one; otherwise the stored value is shown
                                // unchanged.
                                String newValue = O365MgmtHandler.getExchangeIdentityForObjectId(value);
                                if(newValue != null){
                                    value = newValue;
                                }
                            }
                        }
                        else if(tableName.equalsIgnoreCase("FcBulkUserCustomAttrVals")){
                            Criteria c = new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_ID"),objectIndexID, QueryConstants.EQUAL);
                            c = c.and(new Criteria(Column.getColumn(tableName, "OBJECT_INDEX_TYPE"),Integer.valueOf(2), QueryConstants.EQUAL));
                            // Picks the custom attribute whose CUSTOM_ATTRIB_NAME equals this
                            // configured column name, taking the first match.
                            c = c.and(new Criteria(Column.getColumn(tableName, "CUSTOM_ATTRIB_NAME"),columnName, QueryConstants.EQUAL));
                            DataObject dataObj = CommonUtil.getPersistence().get(tableName, c);
                            if(!dataObj.isEmpty()){
                                Row r = dataObj.getFirstRow(tableName);
                                if(r != null){
                                    value = (String)r.get("CUSTOM_ATTRIB_VALUE");
                                }
                            }
                        }
                        else {
                            // All remaining columns pass the stored value to rb.getString as a
                            // resource key, so the shown text is the bundle lookup result; a null
                            // value gives an empty string.
                            value = dataSet.getValue(columnName) == null ? "" : rb.getString((String) dataSet.getValue(columnName));
                        }
                        // Keyed by the Integer column id, unlike the string-keyed OBJECT_INDEX_ID
                        // and PASSWORD_TYPE entries in the same map.
                        rowData.put(columnId, value);
                    }
                }
                
                tableData.add(rowData);
            }
            
            // The total counts all CSV rows of the generation, so paging can report more rows than
            // this page holds.
            setTotalResultCount((long)FcLayoutBulkViewHandler.getCSVRowCount(reqParams.getGenerationId()));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        
    }
    
    /**
     * Returns the attributes of the fixed REST API bulk user creation search profile whose
     * ATTRIB_COLUMN_NAME is not among the visible column names. Each result map holds the values
     * named in CVUtil.BUC_REST_API_COLUMNNAMES. The method reads totalColumnList, so it depends on
     * initDataSource having set it. On an exception it returns whatever was collected before the
     * failure.
     */
    public ArrayList checkForAdditionalColumns(){
        
        DataSet dataSet           = null;
        Connection connection     = null;
        ArrayList additionalColumns = new ArrayList();
        
        try{
            ArrayList columnNames = new ArrayList();
            for(Object columnObj : totalColumnList ){
                HashMap columnMap = (HashMap)columnObj;
                if(columnMap.containsKey("COLUMN_NAME") && columnMap.get("COLUMN_NAME") != null) {
                    columnNames.add((String)columnMap.get("COLUMN_NAME"));
                }
                
            }
            
            // These three names are taken out of the exclusion list, so profile attributes with
            // these column names are not filtered out. Each remove call drops only the first
            // occurrence.
            if(columnNames.contains("OBJECT_INDEX_ID")){
                columnNames.remove("OBJECT_INDEX_ID");
            }
            if(columnNames.contains("CREATION_MESSAGE")){
                columnNames.remove("CREATION_MESSAGE");
            }
            if(columnNames.contains("VALIDATION_STATUS_MESSAGE")){
                columnNames.remove("VALIDATION_STATUS_MESSAGE");
            }
            
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMAttributeDetails"));
            query.addSelectColumn(new Column("ADSMAttributeDetails","*"));
            Criteria crit = new Criteria(
                    Column.getColumn("ADSMSPDisplayColumns","SEARCH_PROFILE_ID"), SearchProfileConstants.REST_API_BULK_USER_CREATION_SEARCH_PROFILE_ID, QueryConstants.EQUAL);
            // The join brings in ADSMSPDisplayColumns so the SEARCH_PROFILE_ID criterion can limit
            // attributes to that profile.
            query.addJoin(new Join("ADSMAttributeDetails","ADSMSPDisplayColumns", new String[]{"ATTRIB_ID"},new String[]{"ATTRIB_ID"},2));
            crit = crit.and(new Criteria(Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"),
                    columnNames.toArray(), QueryConstants.NOT_IN));

            query.setCriteria(crit);
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection                  = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            
            while(dataSet.next()) {
                HashMap details = new HashMap();
                for(String columnName : CVUtil.BUC_REST_API_COLUMNNAMES){
                    details.put(columnName, dataSet.getValue(columnName));
                }
                additionalColumns.add(details);
            }
            
        }
        catch(Exception ex){
            ex.printStackTrace();
        } 
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return additionalColumns;
    }
    
    /**
     * Keeps entries whose TABLE_NAME is ADSMUserCustomDetails or whose LDAP name is
     * employeeNumber. These are exactly the entries getAdditionalAttribData does not write, so
     * getCustomAttributeData supplies them instead. Entries missing either key are simply not
     * matched.
     */
    public ArrayList<HashMap> getCustomAttributeList(ArrayList additionalColumns) {
        ArrayList<HashMap> customAttributes = new ArrayList<>();
        Iterator it = additionalColumns.iterator();
        while( it.hasNext()){
            HashMap details = (HashMap)it.next();
            if( (details.get("TABLE_NAME") != null
                     && details.get("TABLE_NAME").equals("ADSMUserCustomDetails"))
                     || (details.get("ATTRIB_LDAP_NAME") != null
                     && details.get("ATTRIB_LDAP_NAME").equals("employeeNumber"))){
                
                customAttributes.add(details);
            }
        }
        return customAttributes;
    }
    
    /**
     * Builds SAM account name → (ATTRIB_COLUMN_NAME → formatted value) from the bulk custom
     * attribute rows of the given object index ids. Keys of objectIndexIdVsSamName must be Strings
     * because they are cast that way. Errors are printed, and the partial map is returned.
     */
    public Hashtable getCustomAttributeData(Long loginId, ArrayList<HashMap> customAttributes, Hashtable objectIndexIdVsSamName) {
        
        DataSet dataSet           = null;
        Connection connection     = null;
        Hashtable samNameVsData = new Hashtable();
        
        try{
            
            // The same key set feeds both the IN criterion and the per-row matching below.
            Set objectIndexIds = objectIndexIdVsSamName.keySet();
            SelectQuery query = new SelectQueryImpl(Table.getTable("FcBulkUserCustomAttrVals"));
            query.addSelectColumn(Column.getColumn("FcBulkUserCustomAttrVals", "*"));
            Criteria crit = new Criteria(
                    Column.getColumn("FcBulkUserCustomAttrVals", "OBJECT_INDEX_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("FcBulkUserCustomAttrVals", "OBJECT_INDEX_ID"),
                    objectIndexIds.toArray(), QueryConstants.IN));
            query.setCriteria(crit);
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection                  = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            
            while(dataSet.next()) {
                // Each fetched row is compared against every id as a string, so the work grows
                // with rows times ids. The loop breaks after the first match.
                for(Object data:objectIndexIds){
                    String ObjId=(String)data;
                    if(ObjId.equals(dataSet.getAsString("OBJECT_INDEX_ID"))){
                        String samName = (String)objectIndexIdVsSamName.get(ObjId);
                        // Rows whose object has no or an empty SAM account name are skipped.
                        if(samName != null && !samName.equals("")) {
                            HashMap rowData = new HashMap();
                            // Reuses the existing map for this SAM name, so several custom
                            // attribute rows for one user merge into one map.
                            if(samNameVsData.get(samName)  != null){
                                rowData = (HashMap)samNameVsData.get(samName);
                            }
                            for (HashMap colDetails : customAttributes) {
                                String columnName = (String)colDetails.get("ATTRIB_COLUMN_NAME");
                                String ldapName = (String)colDetails.get("ATTRIB_LDAP_NAME");
                                // Matches the stored attribute name to the configured LDAP name
                                // ignoring case; each custom attribute entry must therefore have a
                                // non-null ATTRIB_LDAP_NAME.
                                if(ldapName.equalsIgnoreCase(dataSet.getAsString("CUSTOM_ATTRIB_NAME"))){
                                    String value = getConvertedValue(colDetails, dataSet.getAsString("CUSTOM_ATTRIB_VALUE"), loginId);
                                    rowData.put(columnName, value);
                                }
                            }
                            samNameVsData.put(samName, rowData);
                        }
                        break;
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        } 
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        
        return samNameVsData;
    }
    
    /**
     * Reads ADSMUserGeneralDetails rows for the given SAM names where IS_DELETED equals 1. Each
     * additional column's table is joined on UNIQUE_ID and its column selected. The converted
     * values are written into samNameVsData in place, and the same table is returned, partly
     * filled if an error occurs.
     */
    public Hashtable getAdditionalAttribData(Long loginId, ArrayList additionalColumns, Hashtable samNameVsData, ArrayList samNames) {
        DataSet dataSet           = null;
        Connection connection     = null;
        
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMUserGeneralDetails"));
            query.addSelectColumn(new Column("ADSMUserGeneralDetails", "*"));
            Criteria crit = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "SAM_ACCOUNT_NAME"), samNames.toArray(), QueryConstants.IN);
            crit = crit.and(new Criteria(Column.getColumn("ADSMUserGeneralDetails","IS_DELETED"),1, QueryConstants.EQUAL));
            query.setCriteria(crit);
            
            Iterator it = additionalColumns.iterator();
            while( it.hasNext()){
                HashMap details = (HashMap)it.next();
                String columnName = (String)details.get("ATTRIB_COLUMN_NAME");
                String tableName = (String)details.get("TABLE_NAME");
                // General detail columns need no join because the base table's columns are already
                // selected with "*".
                if(!tableName.equalsIgnoreCase("ADSMUserGeneralDetails")) {
                    Join join = null;
                    // Custom detail tables use join type 1 and all other tables use join type 2.
                    if(!tableName.equals("ADSMUserCustomDetails")){
                        join = new Join("ADSMUserGeneralDetails", tableName,new String[]{"UNIQUE_ID"},new String[]{"UNIQUE_ID"},2);
                    }else {
                        join = new Join("ADSMUserGeneralDetails", tableName,new String[]{"UNIQUE_ID"},new String[]{"UNIQUE_ID"},1);
                    }
                    
                    query.addJoin(join);
                    query.addSelectColumn(Column.getColumn(tableName, columnName));
                }
                
            }
            
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection                  = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            
            while(dataSet.next()) {
                HashMap rowData = new HashMap();
                String samName = dataSet.getAsString("SAM_ACCOUNT_NAME");
                // Merges into any map already stored for this user, so values from
                // getCustomAttributeData survive when that method ran first.
                if(samNameVsData.get(samName) != null){
                    rowData = (HashMap)samNameVsData.get(samName);
                }
                
                for(int index = 0; index < additionalColumns.size(); index++){
                    HashMap details = (HashMap) additionalColumns.get(index);
                    String columnName = (String)details.get("ATTRIB_COLUMN_NAME");
                    String ldapName = (String)details.get("ATTRIB_LDAP_NAME");
                    String tableName = (String)details.get("TABLE_NAME");
                    
                    // Custom detail and employeeNumber columns are not written here even though
                    // they were joined and selected; getCustomAttributeData provides those values.
                    if(!tableName.equalsIgnoreCase("ADSMUserCustomDetails") && !ldapName.equalsIgnoreCase("employeeNumber")) {
                        String value = getConvertedValue(details,  dataSet.getAsString(columnName), loginId);
                        rowData.put(columnName, value);
                    }
                }
                samNameVsData.put(samName, rowData);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        } 
        finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        
        return samNameVsData;
    }
    
    /**
     * Null or empty input gives "-". Conversion applies only when DATA_HANDLER_TYPE (a Long) is 9,
     * or is 10 with either the named transformer class or an LDAP name of accountExpires or
     * pwdLastSet. For example, type 10 with no transformer and LDAP name mail returns the value
     * unchanged. A non-numeric value on a converting path makes the number parse throw to the
     * caller.
     */
    public String getConvertedValue(HashMap columnDetails, String value, Long loginId){
        if(value == null || value.equals("")){
            return "-";
        } else {
            ArrayList<String> dateTimeCol = new ArrayList<String>(Arrays.asList("accountExpires", "pwdLastSet"));
            Long dataHandlerType = (Long)columnDetails.get("DATA_HANDLER_TYPE");
            String transformerClass = (String)columnDetails.get("TRANSFORMER_CLASS");
            String ldapName = (String)columnDetails.get("ATTRIB_LDAP_NAME");

            if(dataHandlerType != null && (dataHandlerType.equals(9L)
                    || (dataHandlerType.equals(10L)
                    && ( (transformerClass != null && "com.adventnet.sym.adsm.common.webclient.transformers.CustomFieldsTransformers".equalsIgnoreCase(transformerClass) )
                    || dateTimeCol.contains(ldapName) )))) {
                // For accountExpires, "0" maps to the bundle's never-expires text. Any other value
                // is treated as a file time and converted for the login's date settings.
                if(ldapName.equals("accountExpires")){
                    AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
                    value = value.equals("0") ? rb.getString("admp.reports.user.account_exp_date.never_expires") : (DateTimeUtil.getAccountExpiresDateFromFileTime(Long.parseLong(value), rb, loginId));
                }
                else{
                    value = DateTimeUtil.getDateFromFileTime(Long.valueOf(value), loginId);
                }
            }
            return value;
        }
    }
    
    /**
     * Returns CREATION_STATUS of the first index row with this creation id. It returns null when
     * there is no row or when the lookup throws.
     */
    public String getCreationStatus(Long newObjectCreationId){
        String creationStatus = null;
        try {
            Criteria crit = new Criteria(
                    Column.getColumn("FcBulkObjectIndexDetails", "OBJECT_CREATION_ID"), newObjectCreationId, QueryConstants.EQUAL);
                DataObject objectCreationDetailsDO =
                        CommonUtil.getPersistence().get("FcBulkObjectIndexDetails", crit);
                Row objectIndexRow = objectCreationDetailsDO.getRow("FcBulkObjectIndexDetails");
                if(objectIndexRow != null) {
                creationStatus = (String)objectIndexRow.get("CREATION_STATUS");
            }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return creationStatus;
    }
    
    public void setTotalResultCount(Long totalResultCount) {
        this.totalResultCount = totalResultCount;
    }
    
    /**
     * Stores the given list itself, so later changes the caller makes to that list show through
     * getColumnList.
     */
    public void setTotalColumnList(ArrayList columnList) {
        this.totalColumnList = columnList;
    }
    
    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }
    
    /**
     * The dataObject argument is not read. UNIQUE_COLUMN_NAME names OBJECT_INDEX_ID, which is the
     * string key initDataSource puts in each row map.
     */
    private void setDetails(DataObject dataObject, RVReqParams reqParams) throws Exception{
        details.put("uniqueId", reqParams.getFilterId());
        details.put("SHOW_IMAGE", Boolean.FALSE);
        details.put("SHOW_SEARCH", Boolean.FALSE);
        details.put("SELECTABLE", 0);
        details.put("IS_ACTION_COLUMN", Boolean.FALSE);
        details.put("COLUMN_CUSTOM_ENABLE", Boolean.FALSE);
        details.put("RELATIONALTYPE", Boolean.FALSE);
        details.put("UNIQUE_COLUMN_NAME", "OBJECT_INDEX_ID");
    }
}
