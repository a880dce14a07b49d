/*
 * Builds the data behind custom report result screens and exports: the tab list, the column
 * metadata, per-tab counts and the pages of result rows. Tabs come from ADMPObjects rows and
 * column metadata from ADSMAttributeDetails. Each result request first assembles a Criteria from
 * the column search, the report's multi-DC filters, the grid-level DB filters and the saved DB
 * filters. It runs a count query with that Criteria and fetches rows only when the count is
 * non-zero. Row, count and member-based filter work goes to ReportResultUtil, with TABLE_KEY as
 * the key column. Failures are caught and printed, so callers receive whatever was built before
 * the failure.
 */
package com.adventnet.sym.adsm.common.webclient.reports.customreport;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcJSONUtility;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilter;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.resultview.IDataModel;
import com.adventnet.sym.adsm.common.server.resultview.SelectionTableModel;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskReportUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.CriteriaBuilderUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.reports.riskassessment.RiskReportResultUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static; the only shared state is the logger and TABLE_KEY, so the helpers can be
 * called in any order.
 */
public class CustomReportResultUtil {
    
    private static Logger  reportLogger = Logger.getLogger(CustomReportResultUtil.class.getName());

    /**
     * Key column name given to the ReportResultUtil count and row calls below and sent to the
     * client as "uniqueColumn"; it is public and not final, so an assignment anywhere changes the
     * key for every later call.
     */
    public static String TABLE_KEY = "UNIQUE_ID";
    
  /**
   * @param baseTableName    - base table name
   * @param attributeList    - array of properties
   * @param guidList         - guid list
   * @return                 - resultset
   */
  public static ArrayList getUIReportResultRows(String baseTableName, JSONArray attributeList, ArrayList guidList)
  {
      // One Properties per fetched row, keyed by the Integer ATTRIB_ID with the value's
      // toString(); an empty list is returned when nothing matches or the query fails.
      ArrayList resultRows = new ArrayList();
      Connection connection = null;
      DataSet dataSet = null;
    try {
        Table baseTable = Table.getTable(baseTableName);
        SelectQuery query = new SelectQueryImpl(baseTable);

        
        ArrayList selectColumnList = new ArrayList();
        Column keyColumn = null;

        // Only attributes stored in the base table become select columns; keyColumn ends up as the
        // last such attribute, so with base-table attributes A then B the rows are sorted on B.
        for(int i=0;i<attributeList.length();i++)
        {
            JSONObject prop = (JSONObject) attributeList.get(i);

            String tableName = (String)prop.get("TABLE_NAME");
            
            if(tableName.equals(baseTableName)){
                keyColumn =  Column.getColumn(baseTableName, (String)prop.get("ATTRIB_COLUMN_NAME"));
                selectColumnList.add(keyColumn);
            }
            
        }
        
        
        // UNIQUE_ID is appended after the attribute columns, so each row carries its key even
        // though the key is not copied into the Properties.
        selectColumnList.add(Column.getColumn(baseTableName, "UNIQUE_ID"));
        
        query.addSelectColumns(selectColumnList);
        
        // Caps the read at the Range(0, 24) window, taken from the start of the sorted matches,
        // whatever the size of guidList.
        query.setRange(new Range(0,24));

        // Sorts ascending on the chosen base-table attribute; when attributeList has no base-table
        // attribute, the rows are ordered by UNIQUE_ID instead.
        if(keyColumn!=null){
            query.addSortColumn(new SortColumn(keyColumn, Boolean.TRUE));
        } else {
            query.addSortColumn(new SortColumn(Column.getColumn(baseTableName, "UNIQUE_ID"), Boolean.TRUE));
        }
        
        // Restricts the rows to the given ids through an IN condition on UNIQUE_ID, after StrUtil
        // turns the list into a String array.
        query.setCriteria(new Criteria(Column.getColumn(baseTableName, "UNIQUE_ID"), StrUtil.getStringArray(guidList), QueryConstants.IN));
        
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        // The connection and the data set opened here are both released in the finally block,
        // whether the query succeeds or throws.
        connection = relationalAPI.getConnection();
        relationalAPI.getDBAdapter().getSQLGenerator().getSQLForSelect(query);
        dataSet = relationalAPI.executeQuery(query, connection);


        // Each data set row becomes one Properties; attributes from other tables and null column
        // values leave no key, so a row can hold fewer entries than attributeList.
        while(dataSet.next()){
            
            Properties hash = new Properties();
            
            for(int i=0;i<attributeList.length();i++)
            {
                // Per-attribute try: a bad attribute entry, such as an ATTRIB_ID that is not an
                // Integer, is printed and skipped while the other attributes of the row are still
                // copied.
                try{
                    JSONObject attributeProperties = (JSONObject)attributeList.get(i);
                    String columnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
                    Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
                    String tableName = (String)attributeProperties.get("TABLE_NAME");
                    
                    if(tableName.equals(baseTableName) && dataSet.getValue(columnName)!=null)
                    {
                        Object obj = dataSet.getValue(columnName);
                        // The key is an Integer, so Properties.getProperty(String) cannot find it;
                        // readers must call get with the Integer id.
                        hash.put(attributeId, obj.toString());
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            resultRows.add(hash);
        }

    }catch(Exception e){
        // On any failure the rows collected so far are returned, which may be an empty list.
        e.printStackTrace();
    } finally {
          // Runs on both the success path and the failure path, so the connection is never left
          // open by this method.
          DBUtil.closeDataSetAndConnection(dataSet, connection);
    }
    return resultRows;

  }    
    
  /**
   * @param reportId      - Report Id
   * @param objectIdList  - Object Id List
   * @param rb            - Resource bundle
   * @return              - Tab List
   */
  public static ArrayList getTabList(Integer reportId, ArrayList objectIdList, AdventNetResourceBundle rb)
  {
      // Each tab is a Hashtable with TAB_ID, the translated TAB_NAME, OBJECT_NAME and
      // OBJECT_CLASS.
      ArrayList tabList = new ArrayList();
        try{

            // toArray into an Integer[] throws ArrayStoreException if the list holds a
            // non-Integer; the catch below then yields an empty tab list.
            Integer[] objectIds = new Integer[objectIdList.size()];

            objectIdList.toArray(objectIds);

            Criteria crit = new Criteria(Column.getColumn("ADMPObjects","OBJECT_ID"),(Object)objectIds,QueryConstants.IN);
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ADMPObjects"));
            sq.addSelectColumn(Column.getColumn("ADMPObjects","*"));
            // Tabs come back in ascending OBJECT_ID order, not in the order of objectIdList: ids
            // [3, 1] give tab 1 then tab 3. Ids with no ADMPObjects row give no tab.
            SortColumn sortcolumn = new SortColumn(Column.getColumn("ADMPObjects","OBJECT_ID"),true);
            sq.addSortColumn(sortcolumn);
            sq.setCriteria(crit);

            DataObject dataObj = CommonUtil.getPersistence().get(sq);

            // No matching objects leaves tabList empty.
            if (!dataObj.isEmpty()) {

                Iterator it = dataObj.getRows("ADMPObjects");

                while (it.hasNext()) {

                    Hashtable tabProp = new Hashtable();
                    Row r = (Row) it.next();

                    // Hashtable rejects null values, so a row with a null field throws here; tabs
                    // added before that row are kept and the rest are dropped by the catch.
                    tabProp.put("TAB_ID", (Integer)r.get("OBJECT_ID"));
                    // The stored display name is a resource key, translated through rb into the
                    // tab caption.
                    tabProp.put("TAB_NAME", rb.getString((String)r.get("OBJECT_DISP_NAME")));
                    tabProp.put("OBJECT_NAME",(String)r.get("OBJECT_NAME"));
                    tabProp.put("OBJECT_CLASS",(String)r.get("OBJECT_CLASS"));

                    tabList.add(tabProp);
                }
            }

        }catch(Exception e){
            // Printed only; the caller receives whatever tabs were built before the failure.
            e.printStackTrace();
        }

      return tabList;
  }
    
  /**
   * @param loginId         - Login Id
   * @param reportId        - Report Id
   * @param objectList      - Object Id List
   * @return                - Viewable columns for each tab
   */
  public static JSONObject getViewColumns(Long loginId, Integer reportId, ArrayList objectList, AdventNetResourceBundle rb)
  {
        // Result maps each object id, as a string such as "1", to the JSONArray of column metadata
        // for that tab.
        JSONObject reportColumnList = new JSONObject();

        try{
            
            for(int i=0;i<objectList.size();i++){

                Integer objectId = (Integer)objectList.get(i);

                // The ids are the columns saved for this login, report and object; they are
                // resolved into metadata by the list overload below.
                ArrayList columnIds = CustomReportUtil.getViewColumnIds(loginId, reportId, objectId);

                reportColumnList.put(Integer.toString(objectId), getViewColumns(columnIds, rb) );
            }
    
    }catch(Exception e){
        e.printStackTrace();
    }
    return reportColumnList;
  }

  /**
   * Turns attribute ids into column-metadata JSON objects in the order the ids are given, and
   * silently skips ids with no ADSMAttributeDetails row.
   */
  public static JSONArray getViewColumns(ArrayList reportColumnList, AdventNetResourceBundle rb)
  {
      JSONArray columnList = new JSONArray();

      try{
          // The whole ADSMAttributeDetails table is read once from cached persistence, and each id
          // is then looked up in memory rather than queried separately.
          DataObject attributeDO = CommonUtil.getCachedPersistence().get("ADSMAttributeDetails",(Criteria) null);
          
          for(int i=0;i<reportColumnList.size();i++){
              
              Criteria colCrit = new Criteria(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"),(Integer)reportColumnList.get(i),QueryConstants.EQUAL);
              Row r = attributeDO.getRow("ADSMAttributeDetails",colCrit);
              
              // Unknown ids produce no entry, so the output can be shorter than reportColumnList.
              if(r!=null){
                  
                  JSONObject columnProp = new JSONObject();
                  
                  Integer attribId = (Integer)r.get("ATTRIB_ID");
                  
                  // org.json's put with a null value removes the key, so a null field in the row
                  // leaves no such key in columnProp.
                  columnProp.put("ATTRIB_ID",(Integer)r.get("ATTRIB_ID"));
                  columnProp.put("ATTRIB_COLUMN_NAME",(String)r.get("ATTRIB_COLUMN_NAME"));
                  columnProp.put("ATTRIB_LDAP_NAME",(String)r.get("ATTRIB_LDAP_NAME"));
                  // The display name is stored as a resource key and sent already translated.
                  columnProp.put("ATTRIB_DISP_NAME",rb.getString((String)r.get("ATTRIB_DISP_NAME")));
                  columnProp.put("TABLE_NAME",(String)r.get("TABLE_NAME"));
                  columnProp.put("RELATIONAL_TYPE",(Integer)r.get("RELATIONAL_TYPE"));
                  columnProp.put("DATA_HANDLER_TYPE",(Long)r.get("DATA_HANDLER_TYPE"));
                  columnProp.put("IS_SORT",(Boolean)r.get("IS_SORT"));
                  columnProp.put("SHOW_SEARCH",(String)r.get("SHOW_SEARCH"));
                  columnProp.put("TRANSFORMER_CLASS",(String)r.get("TRANSFORMER_CLASS"));
                  columnProp.put("TRIM_SIZE",(Integer)r.get("TRIM_SIZE"));
                  // HELP_TEXT is defaulted to an empty string, so unlike the other fields this key
                  // is always present.
                  columnProp.put("HELP_TEXT",(r.get("HELP_TEXT") != null)? (String)r.get("HELP_TEXT") : "");
                  
                  //if we have drop down values then those values should be send in the props json object.
                  if(attribId.equals(1034) || attribId.equals(3021)){
                      
                      // The first option has an empty value, which stands for no selection in the
                      // column's search drop-down.
                      JSONArray searchValues = new JSONArray();
                      
                      JSONObject opt = new JSONObject();
                      
                      opt.put("label",rb.getString("admp.common.text.select_option"));
                      opt.put("value","");
                      
                      searchValues.put(opt);
                      
                      JSONObject opt1 = new JSONObject();
                      
                      opt1.put("label",rb.getString("admp.reports.user.customized_column_values.Enabled"));
                      // The value sent is the resource key itself and only the label is
                      // translated, so a search on this column compares against the key text.
                      opt1.put("value","admp.reports.user.customized_column_values.Enabled");
                      
                      searchValues.put(opt1);
                      
                      JSONObject opt2 = new JSONObject();
                      
                      opt2.put("label",rb.getString("admp.reports.user.customized_column_values.Disabled"));
                      opt2.put("value","admp.reports.user.customized_column_values.Disabled");
                      
                      searchValues.put(opt2);
                      
                      columnProp.put("SEARCH_VALUES",searchValues);
                      
                  } else if(attribId.equals(1255)) {
                      
                      // Same three-entry shape as above: the empty "select" option, then two
                      // options whose values are their own resource keys.
                      JSONArray searchValues = new JSONArray();
                      
                      JSONObject opt = new JSONObject();
                      
                      opt.put("label",rb.getString("admp.common.text.select_option"));
                      opt.put("value","");
                      
                      searchValues.put(opt);
                      
                      JSONObject opt1 = new JSONObject();
                      
                      opt1.put("label",rb.getString("report.user.account_status.locked"));
                      opt1.put("value","report.user.account_status.locked");
                      
                      searchValues.put(opt1);
                      
                      JSONObject opt2 = new JSONObject();
                      
                      opt2.put("label",rb.getString("admp.reports.user.customized_column_values.Not_Locked"));
                      opt2.put("value","admp.reports.user.customized_column_values.Not_Locked");
                      
                      searchValues.put(opt2);
                      
                      columnProp.put("SEARCH_VALUES",searchValues);
                      
                  }
                  
                  // Added only for ids that matched a row, keeping the output in input order.
                  columnList.put(columnProp);
              }
          
          }
          
      }catch(Exception e){
          // On failure the columns resolved so far are returned.
          e.printStackTrace();
      }
  
      return columnList;
  }    
  
  /**
   * Saves a column selection: first the report-wide column list is replaced for the login, then
   * each object's view columns are updated from objIdVsAttribs, keyed by Integer object id; an
   * object id missing from the map passes null on.
   */
  public static void updateADSerchColumns(Integer reportId, Long loginId, ArrayList objectIds, Hashtable objIdVsAttribs,ArrayList attributeIds){
      
      try{
        
        // Runs before the per-object updates; if it throws, no per-object view columns are
        // updated.
        ReportAttributeHandler.getInstance().deleteAndInsertTotalColumns(reportId,loginId,attributeIds);
          
        for(int i=0;i<objectIds.size();i++){
 
            Integer objectId = (Integer)objectIds.get(i);
            ArrayList attribIds = (ArrayList)objIdVsAttribs.get(objectId);

            // Each tab's columns are written separately; a failure stops the remaining tabs, while
            // earlier updates stay in place.
            CustomReportUtil.updateViewColumns(reportId,loginId,objectId,attribIds);
        }
        
    }catch(Exception e){
        e.printStackTrace();
    }
      
      
  }

  /**
   * @param crit             - Base Criteria with all the filter 
   * @return                 - List of rows in a particular tab
   */
  public static ArrayList getRows(Long loginId, Integer reportId, Long generationId, Integer objectId, ArrayList attributeList, Properties sortAttributeProp,boolean ascending, int startIndex, int numOfObjects,Hashtable multipleValuesSids,Criteria reportFilterCriteria,Criteria crit,ArrayList reportFilterTableNames,String isMemberOfOrMembers,HashMap memberBasedCriteriaMap)
  {
      // List of row objects for one tab page, built by ReportResultUtil from the criteria and
      // paging given by the caller.
      ArrayList resultRows = new ArrayList();

    try{

      // The report's stored result table name may be replaced by the table holding this
      // generation's result, as ReportHandler.useTableName decides.
      Row reportDetails =  ReportHandler.getReportDetailsRow(reportId);
      ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
      String baseTableName = objectClass.getBaseTable();
      String resultTableName = (String)reportDetails.get("RESULT_TABLE_NAME");
      Boolean isTempTableResult = Boolean.FALSE;
      if(ReportHandler.useTableName(resultTableName)) {
            resultTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
            isTempTableResult = Boolean.TRUE;
      }
      // Set when any attribute has RELATIONAL_TYPE 1; such attributes add no select column and are
      // handled inside ReportResultUtil.
      boolean isRelationTypeExists = false;
      ArrayList tableNames = new ArrayList();
      // The base table is added first so that the contains checks below never add it a second
      // time.
      tableNames.add(baseTableName);

      ArrayList columnList = new ArrayList();
      ArrayList <Column> managerColumns = new ArrayList<Column>();
      for(int i=0;i<attributeList.size();i++)
      {
        // Each attribute adds at most one column; an attribute with an empty TABLE_NAME and no
        // relational type adds nothing.
        Properties attributeProp = (Properties) attributeList.get(i);
        String tableName = (String)attributeProp.get("TABLE_NAME");
        Integer relationalType  = (Integer)attributeProp.get("RELATIONAL_TYPE");
        String ldapName = attributeProp.getProperty("ATTRIB_LDAP_NAME");
        if (ldapName != null && ldapName.equalsIgnoreCase("manager_email")) {
                 // Each manager_email attribute adds ManagerTable.EMAIL_ADDRESS under the alias
                 // MANAGER_EMAIL to a separate list passed to ReportResultUtil.
                 managerColumns.add(Column.getColumn("ManagerTable", "EMAIL_ADDRESS", "MANAGER_EMAIL"));
        }
            
        if(relationalType.equals(new Integer(1))) {
            isRelationTypeExists = true;
        } else if(!tableName.equals("")) {
            // No duplicate check is made here, unlike the on-click loop below, so the same column
            // can be listed twice.
            Column column = new Column(tableName, (String)attributeProp.get("ATTRIB_COLUMN_NAME"));
            columnList.add(column);

            if(!tableNames.contains(tableName))
            {
              tableNames.add(tableName);
            }
        }    
      }

        // Columns needed by the on-click details of the tab are added when missing; a null list is
        // tolerated by the loop condition.
        ArrayList onClickTextAttributeList = CustomReportResultUtil.getOnClickTextAttributes(objectId);
        for(int i=0;onClickTextAttributeList!=null && i<onClickTextAttributeList.size();i++) {
            Properties p = (Properties)onClickTextAttributeList.get(i);
            String table = p.getProperty("TABLE_NAME");
            String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
            Column column = new Column(table, columnName);
            if(!columnList.contains(column)) {
                columnList.add(column);
            }
            if(!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName)) {
                tableNames.add(table);
            }
        }
      // From here tableNames lists only the tables to join; the base table is passed to
      // ReportResultUtil separately.
      tableNames.remove(baseTableName);
      // Tables referenced by the report filters are joined as well, without repeats and never the
      // base table.
      for(int i=0;i<reportFilterTableNames.size();i++)
      {
        String tableName = (String)reportFilterTableNames.get(i);
        if(!tableNames.contains(tableName) && !tableName.equalsIgnoreCase(baseTableName))
        {
          tableNames.add(tableName);
        }
      }

      // Paging, sort and criteria are passed through unchanged; the attribute list and sort
      // properties are converted to JSON first.
      resultRows = ReportResultUtil.getResultRows(generationId, baseTableName, resultTableName, tableNames , columnList , FcJSONUtility.listToJSONArray(attributeList), onClickTextAttributeList, crit, FcJSONUtility.mapToJSONObject(sortAttributeProp), ascending, startIndex, numOfObjects, multipleValuesSids, isRelationTypeExists,TABLE_KEY,isMemberOfOrMembers,memberBasedCriteriaMap,reportId,loginId,objectClass.getObjectClass(),true,"",managerColumns);
      // A round trip through JSONArray gives callers rows in the form
      // FcJSONUtility.JSONArrayToList produces.
      resultRows = (ArrayList)FcJSONUtility.JSONArrayToList(FcJSONUtility.listToJSONArray(resultRows));
    }catch(Exception e){
        e.printStackTrace();
    }
    // An empty list is returned when an exception occurs before any rows were fetched.
    return resultRows;
  }    
    
  /**
   * @param reqParams   - tab id, columns, page navigation, sorting and filter details
   * @return            - count and rows of the tab
   */
  public static JSONObject getReportResultRows(Long loginId,Integer reportId, Long generationId, JSONObject reqParams, AdventNetResourceBundle rb)
  {
      // Filled with "count" and "uniqueColumn", then "resultRows", "multipleValuesSids" and, when
      // a sort column resolves, "sortAttribId".
      JSONObject resultTable = new JSONObject();

      try{

        // tabId, columns, pageNavigateData, sortAttribId and sortingOrder are required; a missing
        // one throws and the partly built resultTable is returned.
        Integer objectId = (Integer)reqParams.get("tabId");
      JSONArray attributeList = reqParams.getJSONArray("columns");
        JSONObject pageNavigateData = reqParams.getJSONObject("pageNavigateData");
        // Both filter sets arrive as JSON strings and are parsed here; when absent they stay null
        // and are skipped.
        JSONObject dbUpdatedFilters = reqParams.has("dbUpdatedFilters") ? new JSONObject(reqParams.getString("dbUpdatedFilters")) : null;
        JSONObject dbFilterDetails = reqParams.has("dbFilterDetails") ? new JSONObject(reqParams.getString("dbFilterDetails")) : null;
        Boolean isReportDBFiltersAvail = reqParams.has("isReportDBFiltersAvail") ? reqParams.getBoolean("isReportDBFiltersAvail") : false;
        ArrayList columnList = new ArrayList();
        
        Row reportDetails =  ReportHandler.getReportDetailsRow(reportId);

        ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
        String baseTableName = objectClass.getBaseTable();
        String resultTableName = (String)reportDetails.get("RESULT_TABLE_NAME");
        Boolean isTempTableResult = Boolean.FALSE;
        if(ReportHandler.useTableName(resultTableName)) {
            resultTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
            isTempTableResult = Boolean.TRUE;
        }
        boolean isRelationTypeExists = false;
        ArrayList tableNames = new ArrayList();
        tableNames.add(baseTableName);

        // Groups member and memberOf attribute properties under the ldap name as sent, for
        // replaceLinkedValues to fill those columns after the rows are fetched.
        Hashtable<String,ArrayList<JSONObject>> linkedAttributes = new Hashtable<String,ArrayList<JSONObject>>();
        ArrayList <Column> managerColumns = new ArrayList<Column>();
        Boolean isLockoutStatusPresent=false;
        for(int i=0;i<attributeList.length();i++){
            JSONObject attributeProp = (JSONObject)attributeList.get(i);

            String tableName = (String)attributeProp.get("TABLE_NAME");
            Integer relationalType  = (Integer)attributeProp.get("RELATIONAL_TYPE");
            String ldapName = (String)attributeProp.get("ATTRIB_LDAP_NAME");
            if ("member".equalsIgnoreCase(ldapName) || "memberOf".equalsIgnoreCase(ldapName)) {
                ArrayList<JSONObject> attribList = linkedAttributes.get(ldapName);
                if(attribList ==null){
                    attribList = new ArrayList<JSONObject>();
                    linkedAttributes.put(ldapName, attribList);
                }
                attribList.add(attributeProp);
            }
            if ("manager_email".equalsIgnoreCase(ldapName)) {
                managerColumns.add(Column.getColumn("ManagerTable", "EMAIL_ADDRESS", "MANAGER_EMAIL"));
            }
            
            // The branch order matters: RELATIONAL_TYPE 1 wins over lockoutStatus, and a
            // lockoutStatus attribute adds no column of its own.
            if(relationalType.equals(new Integer(1))){
                isRelationTypeExists = true;
            }else if(ldapName.equalsIgnoreCase("lockoutStatus")){
                isLockoutStatusPresent=true;
            }else if(!tableName.equals("")) {
                Column column = new Column(tableName, (String)attributeProp.get("ATTRIB_COLUMN_NAME"));
                // Column equality drives the dedupe, so two attributes mapped to the same table
                // and column select it once.
                if(!columnList.contains(column)) {
                    columnList.add(column);
                }
                if(!tableNames.contains(tableName)){
                    tableNames.add(tableName);
                }
            }    
        }
        if(isLockoutStatusPresent){
            // Lockout status is derived from other columns, which UserHandler adds to columnList
            // and tableNames.
            UserHandler.fillLockoutStatusDependentColumns(columnList,tableNames,baseTableName);
        }
        
        //Additional columns needed by the on-click popups of the tab
        ArrayList onClickTextAttributeList = CustomReportResultUtil.getOnClickTextAttributes(objectId);
        for(int i=0;onClickTextAttributeList!=null && i<onClickTextAttributeList.size();i++) {
            Properties p = (Properties)onClickTextAttributeList.get(i);
            String table = p.getProperty("TABLE_NAME");
            String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
            Column column = new Column(table, columnName);
            if(!columnList.contains(column)) {
                columnList.add(column);
            }
            if(!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName)) {
                tableNames.add(table);
            }
        }

        // The column search criteria is the first part of the combined criteria; when there is
        // none, crit stays null until the report filters below.
        Criteria crit = null; 
        Criteria columnSearchCriteria = ReportResultUtil.getColumnSearchCriteria(attributeList,reqParams, tableNames,reportId);

        if (null != columnSearchCriteria) {
                crit = columnSearchCriteria;
            }


            // These four risk reports build their multi-DC filter through RiskReportResultUtil;
            // every other report uses CustomReportUtil. Both combine it with the crit passed in.
            if (RiskAssessmentConstants.INACTIVE_COMPUTERS_RISK_REPORT_ID.equals(reportId)
                    || RiskAssessmentConstants.PRIVILEGED_INACTIVE_USERS_RISK_REPORT_ID.equals(reportId)
                    || RiskAssessmentConstants.NON_PRIVILEGED_INACTIVE_USERS_RISK_REPORT_ID.equals(reportId)
                    || RiskAssessmentConstants.USERS_NEVER_LOGGED_ON_RISK_REPORT_ID.equals(reportId)) {
                crit = RiskReportResultUtil.getRiskMultiDCReportFilterCriteria(reportId, generationId, null, loginId, crit);
            } else {
                //Report Filters are always applied across multiple DCs
                crit = CustomReportUtil.getMultiDCReportFilterCriteria(crit, generationId, reportId, objectId, rb);
            } 

        //then the filters modified in the grid component should be applied here
        JSONArray updatedDbFilters = dbUpdatedFilters == null ? null : dbUpdatedFilters.getJSONArray("filters");

        // Empty until a filter builder reports a member-based filter; the grid filters overwrite
        // it at once, while later builders fill it only while it is still empty.
        String isMemberOfOrMembers="";
        HashMap memberBasedCriteriaMap = new HashMap();
        ArrayList memberbasedCritList = new ArrayList();
        Boolean isMembersBasedListPresent=false;
        // Grid filters changed by the user are applied only when the array is present and not
        // empty.
        if(updatedDbFilters !=null && !updatedDbFilters.isEmpty()) {
            JSONArray reportDBFilters = new JSONArray();
            // When report-level filters are present, level-1 entries are split off: [A level 1, B
            // level 0, C level 1] leaves [B] here and [A, C] as report filters.
            if(isReportDBFiltersAvail) {
                JSONArray dbFilters = new JSONArray();
                for(int i=0; i< updatedDbFilters.length(); i++) {
                    if(updatedDbFilters.getJSONObject(i).getInt("filterLevel") == 1) {
                        reportDBFilters.put(updatedDbFilters.getJSONObject(i));
                    } else {
                        dbFilters.put(updatedDbFilters.getJSONObject(i));
                    }
                }
                updatedDbFilters = dbFilters;
            }
            // Each call returns a map with dbFilterCriteria, isMemberOfOrMembers,
            // memberbasedCritList and isMembersBasedListPresent.
            HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(updatedDbFilters, tableNames, rb);
            Criteria updatedDBFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
            isMemberOfOrMembers = (String)dbCriteriaMap.get("isMemberOfOrMembers");
            if (crit != null) {
                crit = crit.and(updatedDBFilterCriteria);
            } else {
                crit = updatedDBFilterCriteria;
            }
            // This list replaces the empty one created above; the later filter sets append to it.
            memberbasedCritList = (ArrayList)dbCriteriaMap.get("memberbasedCritList");
            isMembersBasedListPresent = (Boolean)dbCriteriaMap.get("isMembersBasedListPresent");
            // Report-level filters are joined to the whole criteria so far with the
            // processMatchCriteria of their first entry: with OR, (search AND grid) OR report.
            if(isReportDBFiltersAvail) {
                HashMap dbCriteriaMap1 = CustomReportUtil.getDBlevelFilterCriteria(reportDBFilters, tableNames, rb);
                Criteria reportDBFilterCriteria = (Criteria) dbCriteriaMap1.get("dbFilterCriteria");
                if(isMemberOfOrMembers.equalsIgnoreCase("")){
                    isMemberOfOrMembers = (String)dbCriteriaMap1.get("isMemberOfOrMembers");
                }
                if (crit != null) {
                    if(reportDBFilters.getJSONObject(0).getString("processMatchCriteria").equalsIgnoreCase("AND")) {
                    crit = crit.and(reportDBFilterCriteria);
                } else {
                        crit = crit.or(reportDBFilterCriteria);
                }
                } else {
                    crit = reportDBFilterCriteria;
                }
                memberbasedCritList.addAll((ArrayList)dbCriteriaMap1.get("memberbasedCritList"));
                if(!isMembersBasedListPresent){
                    isMembersBasedListPresent =(Boolean)dbCriteriaMap1.get("isMembersBasedListPresent");
                }
            }
        } 
        
        //Filters saved in the DB for the tab; risk reports fall back to their default filters
        JSONArray dbFilters = dbFilterDetails == null ? null : dbFilterDetails.getJSONArray("filters");
        // For a risk report with no saved filters supplied, the report's default filters are
        // loaded; only the first dbFilterDetails entry is read, because the same filters apply to
        // every tab.
        if((dbFilters ==null || dbFilters.isEmpty()) && (RiskReportUtil.isRiskReport(reportId))) {
            JSONObject reportTabFilterDetails = CustomReportUtil.getReportDetailsUpdatedTabList(reportId, loginId, new JSONArray(), ListenerUtil.getDomainList(generationId), rb);
            // same filter details applied for all the tabs in the Risk Report.
            dbFilters = reportTabFilterDetails.getJSONArray("dbFilterDetails").getJSONObject(0).getJSONArray("filters");
        }
        // Saved filters are always ANDed, after the grid and report-level filters.
        if(dbFilters !=null && !dbFilters.isEmpty()) {
            HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters, tableNames, rb);
            Criteria dbFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
            if(isMemberOfOrMembers.equalsIgnoreCase("")){
                isMemberOfOrMembers = (String)dbCriteriaMap.get("isMemberOfOrMembers");
            }
            if (crit != null) {
                crit = crit.and(dbFilterCriteria);
            } else {
                crit = dbFilterCriteria;
            }
            memberbasedCritList.addAll((ArrayList)dbCriteriaMap.get("memberbasedCritList"));
            if(!isMembersBasedListPresent){
                isMembersBasedListPresent =(Boolean)dbCriteriaMap.get("isMembersBasedListPresent");
            }
        }
        // The member-based results are stored only after every filter set, so the count query and
        // the row query see the same state.
        memberBasedCriteriaMap.put("isMembersBasedListPresent", isMembersBasedListPresent);
        memberBasedCriteriaMap.put("memberbasedCritList", memberbasedCritList);
        // The base table is still in tableNames here; it is removed only before the row fetch.
        SelectQuery sq = ReportResultUtil.getCountSQ(crit, null,resultTableName, baseTableName, tableNames, TABLE_KEY,null,Boolean.TRUE,isMemberOfOrMembers,memberBasedCriteriaMap, "default"); 
        Integer count = DBUtil.getCount(sq);
        resultTable.put("count",count);
        resultTable.put("uniqueColumn",TABLE_KEY);

        // Rows are fetched only for a non-zero count; otherwise empty rows and sids are sent, so
        // the client always gets those keys when no exception occurs.
        if(count!=null && count!=0)   
        {
             tableNames.remove(baseTableName);

           // getInt yields a primitive, so the report's default sort column is used when the
           // client sends -1; a missing key throws.
           Integer sortAttributeId = reqParams.getInt("sortAttribId");

          if(sortAttributeId==null || sortAttributeId.equals(new Integer(-1))) {
              sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList);
          }

            // Page start and page size come from the client's pageNavigateData.
            Integer startIndex = (Integer)pageNavigateData.get("startIndex"); 
            Integer numOfObjs = (Integer)pageNavigateData.get("range");

            //if the startIndex value is greater than the number of objects that are there in the table then we are just setting the startIndex
            //value as the starting object of the last page in the grid
            if(startIndex > count){
                //by this the existing changes of startIndex is replaced based upon the number of objects per page
                startIndex = ((count/numOfObjs)*numOfObjs) + 1;
                // Example: count 57, range 25 and startIndex 80 give (57/25)*25+1 = 51, the first
                // row of the last page. It is written back because the row query reads startIndex
                // from pageNavigateData.
                pageNavigateData.put("startIndex",startIndex);
         }

            JSONObject sortAttributeProp = null;
          if(sortAttributeId!=null){

            // The sort column must be among the requested columns; otherwise the report's default
            // sort column is looked up in the same list.
            sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);
              if(sortAttributeProp==null){ //if the sortAttributeProp is null then we are not getting any information about that columnId from the DataBase then we are just getting the default sortAttribId based on which we can get the sortAttributeProp
                sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList);
                sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);
            }
            // The resolved sort id is returned so the client shows the column actually used.
            resultTable.put("sortAttribId", (Integer)sortAttributeProp.get("ATTRIB_ID"));//sent back to the client
          }

          // Filled by getResultRows and getMultipleValues with the multi-valued data, keyed by row
          // id; uniqueIdList collects the ids of the fetched rows.
          JSONObject multipleValuesSids  =  new JSONObject();
          ArrayList<String> uniqueIdList = new ArrayList<String>();
          JSONObject resultMap = ReportResultUtil.getResultRows(generationId, baseTableName, resultTableName,tableNames, columnList, attributeList,onClickTextAttributeList, crit, sortAttributeProp, reqParams.getBoolean("sortingOrder"),((Integer)pageNavigateData.get("startIndex")).intValue(),((Integer)pageNavigateData.get("range")).intValue(),multipleValuesSids,isRelationTypeExists,TABLE_KEY,isMemberOfOrMembers,memberBasedCriteriaMap, reportId,loginId,uniqueIdList, managerColumns);
          // Must run after getResultRows, which fills multipleValuesSids with the rows' ids first.
          ReportResultUtil.getMultipleValues(attributeList, multipleValuesSids, TABLE_KEY, (Criteria)null);
          // Runs last because it needs the fetched rows, the filled multipleValuesSids and
          // uniqueIdList together.
          JSONArray resultRows = ReportResultUtil.replaceLinkedValues(loginId, resultMap, linkedAttributes, multipleValuesSids,uniqueIdList,TABLE_KEY); //we are adding the linked attributes such as computers in group, users in group, groups for the users in a corresponding column
          resultTable.put("resultRows",resultRows);
          resultTable.put("multipleValuesSids",multipleValuesSids);

        }  else {

            resultTable.put("resultRows",new JSONArray());
            resultTable.put("multipleValuesSids",new JSONObject());
        } 

    }catch(Exception e){
        // The count and partial data already put in resultTable are still returned after a
        // failure.
        e.printStackTrace();
    }

    return resultTable;
  }    
    
  /**
   * @param request             - HttpServletRequest
   * @param loginId             - AdventNet Id of the logged in user   
   * @param objectList          - List of Ids corresponding to the tabs 
   * @param reportId            - Integer
   * @param generationId        - Long
   * @param reqParams           - JSONObject
   * @param rb                  - AdventNetResourceBundle
   * @param domainList          - Domain list
   */ 
  public static JSONArray getTabVsCount(HttpServletRequest request, Long loginId, ArrayList objectList, Integer reportId, Long generationId, JSONObject reqParams,AdventNetResourceBundle rb, ArrayList domainList){
      // One {tabId, count} object per tab, in the OBJECT_ID order of getTabList.
      JSONArray tabVsCount = new JSONArray();

      try{

        // Tabs come from getTabList, so only object ids with an ADMPObjects row are counted.
        JSONArray tabList = FcJSONUtility.listToJSONArray(getTabList(reportId, objectList, rb));
        JSONObject dbUpdatedFilters = reqParams.has("dbUpdatedFilters") ? new JSONObject(reqParams.getString("dbUpdatedFilters")) : null;
        JSONObject dbFilterDetails = reqParams.has("dbFilterDetails") ? new JSONObject(reqParams.getString("dbFilterDetails")) : null;
        Boolean isReportDBFiltersAvail = reqParams.has("isReportDBFiltersAvail") ? reqParams.getBoolean("isReportDBFiltersAvail") : false;
        // getAdvScheduledReportCount passes a null request and empty reqParams, and the filters
        // per tab come from this report detail in both cases.
        JSONObject reportDetail = CustomReportUtil.getReportDetailsUpdatedTabList(request, reportId, loginId, tabList, domainList,rb);  
        JSONArray allTabsFilter = reportDetail.has("dbFilterDetails") ? reportDetail.getJSONArray("dbFilterDetails") : null;
        JSONObject filters = new JSONObject();
        // Indexes each tab's filter array by its objectId as a string, for lookup by tab inside
        // the loop below.
        for(int i=0;i<allTabsFilter.length();i++){
            filters.put(String.valueOf(allTabsFilter.getJSONObject(i).get("objectId")),allTabsFilter.getJSONObject(i).get("filters"));
        }

        for(int j=0;j<tabList.length();j++)
        {
            JSONObject jsonObject = new JSONObject();
            Integer objectId=(Integer)((JSONObject)tabList.get(j)).get("TAB_ID");
            jsonObject.put("tabId",objectId);
            // The report row and the result table are resolved inside the loop, once per tab.
            Row reportDetails =  ReportHandler.getReportDetailsRow(reportId);
            ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
            String baseTableName = objectClass.getBaseTable();
            String resultTableName = (String)reportDetails.get("RESULT_TABLE_NAME");
            if(ReportHandler.useTableName(resultTableName)) {
                resultTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
            }
            ArrayList tableNames = new ArrayList();
            tableNames.add(baseTableName);

            // Counts start from the report's multi-DC filters alone; no column search criteria is
            // used for tab counts.
            Criteria crit = CustomReportUtil.getMultiDCReportFilterCriteria(null, generationId, reportId, objectId, rb);
            Boolean hasMultiLevelFilters = false;

            // Throws if the report detail has no filter entry for this tab, which ends the loop
            // with the tabs counted so far.
            JSONArray updatedDbFilters = filters.getJSONArray(objectId.toString());

            String isMemberOfOrMembers="";
            HashMap memberBasedCriteriaMap = new HashMap();
            ArrayList memberbasedCritList = new ArrayList();
            Boolean isMembersBasedListPresent=false;
            // Here level-1 entries are always split off, and hasMultiLevelFilters records whether
            // there were any, instead of relying on a request flag.
            if(updatedDbFilters!=null && !updatedDbFilters.isEmpty()) {
                JSONArray reportDBFilters = new JSONArray();
                JSONArray dbFilters = new JSONArray();
                for(int i=0; i< updatedDbFilters.length(); i++) {
                    if(updatedDbFilters.getJSONObject(i).getInt("filterLevel") == 1) {
                        reportDBFilters.put(updatedDbFilters.getJSONObject(i));
                        hasMultiLevelFilters = true;
                    } else {
                        dbFilters.put(updatedDbFilters.getJSONObject(i));
                    }
                }
                // Only the filters other than the filterLevel 1 entries are ANDed in here.
                // The report filters are then applied below through AND or OR.
                HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters, tableNames, rb);
                Criteria updatedDBFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
                isMemberOfOrMembers = (String)dbCriteriaMap.get("isMemberOfOrMembers");
                if (crit != null) {
                    crit = crit.and(updatedDBFilterCriteria);
                } else {
                    crit = updatedDBFilterCriteria;
                }
                memberbasedCritList = (ArrayList)dbCriteriaMap.get("memberbasedCritList");
                isMembersBasedListPresent = (Boolean)dbCriteriaMap.get("isMembersBasedListPresent");
                if(hasMultiLevelFilters) {
                    HashMap dbCriteriaMap1 = CustomReportUtil.getDBlevelFilterCriteria(reportDBFilters, tableNames, rb);
                    Criteria reportDBFilterCriteria = (Criteria) dbCriteriaMap1.get("dbFilterCriteria");
                    if(isMemberOfOrMembers.equalsIgnoreCase("")){
                        isMemberOfOrMembers = (String)dbCriteriaMap1.get("isMemberOfOrMembers");
                    }
                    if (crit != null) {
                        // As in getReportResultRows, the first report-level filter's
                        // processMatchCriteria decides AND or OR against everything combined so
                        // far.
                        if(reportDBFilters.getJSONObject(0).getString("processMatchCriteria").equalsIgnoreCase("AND")) {
                        crit = crit.and(reportDBFilterCriteria);
                    } else {
                            crit = crit.or(reportDBFilterCriteria);
                    }
                    } else {
                        crit = reportDBFilterCriteria;
                    }
                    memberbasedCritList.addAll((ArrayList)dbCriteriaMap1.get("memberbasedCritList"));
                    if(!isMembersBasedListPresent){
                        isMembersBasedListPresent =(Boolean)dbCriteriaMap1.get("isMembersBasedListPresent");
                    }
                }
            }
            // Stored after both filter sets, so the count query sees the combined member-based
            // state.
            memberBasedCriteriaMap.put("isMembersBasedListPresent", isMembersBasedListPresent);
            memberBasedCriteriaMap.put("memberbasedCritList", memberbasedCritList);
            SelectQuery sq = ReportResultUtil.getCountSQ(crit, null, resultTableName, baseTableName, tableNames, TABLE_KEY,null,Boolean.TRUE,isMemberOfOrMembers,memberBasedCriteriaMap, "default"); 
            // Uses the same count query as getReportResultRows, so a tab's count matches the grid
            // count when both get the same filters.
            Integer count = DBUtil.getCount(sq);
            jsonObject.put("count",count);
            tabVsCount.put(jsonObject);
        }                
        
    }catch(Exception e){
        // A failure stops the loop; the counts for earlier tabs are still returned.
        e.printStackTrace();
    }    
    
    return tabVsCount;    
  }    
    
  /**
   * @param crit        - Criteria
   * @param generationId  - Generation Id
   * @param reportId    - Report Id
   * @param objectId    - Object Id
   * @return            - the given criteria combined with the report's multi DC filters
   */ 
  public static Criteria getMultiDCReportFilterCriteria(Criteria crit, Long generationId, Integer reportId, Integer objectId,AdventNetResourceBundle rb)
  {
      //The report filter criteria/wizard criteria should be applied across multiple DC's in the report result.

      Hashtable reportDetails = CustomReportUtil.getReportDetails(reportId);
      // Filter details are keyed by object id; each entry is a Hashtable describing one saved
      // filter.
      Hashtable filterDetails = (Hashtable)reportDetails.get("filterDetails");
      ArrayList filters = (ArrayList)filterDetails.get(objectId);
      ArrayList<Integer> processingLevels = new ArrayList<Integer>();
      ArrayList<String> processMatchCriteria = new ArrayList<String>();
      ArrayList<Criteria> criteriaList = new ArrayList<Criteria>();
      // Only filters on attributes listed in CustomReportUtil.multiDCAttribIds are turned into
      // criteria here.
      for(int index =0 ; index<filters.size() ; index++) {
          Hashtable filter = (Hashtable)filters.get(index);
          Long filterId = (Long)filter.get("filterId");
          Integer columnId  = (Integer)filter.get("columnId");
          // only filters on attributes whose data handler type is multi dc are applied across multiple DC's
          if(CustomReportUtil.multiDCAttribIds.contains(columnId)){
              Integer matchCriteria = (Integer)filter.get("matchCriteria");
              String processCriteria = (String)filter.get("processCriteria");
              Integer processingOrder =   (Integer)filter.get("processingOrder");
              Integer processingLevel = (Integer)filter.get("processingLevel");
              Integer filterLevel = (Integer)filter.get("filterLevel");
              // Inputs are read from the custom report filter input tables for this filter id.
              ArrayList<AdmpInput> inputList = ColumnFilterHandler.getCfInputList(filterId,"ADSMCRFilterInputDetails","ADSMCRFilterMultipleInputs","FILTER_DETAILS_ID","FILTER_SINGLE_INPUT_ID",rb);
              ColumnFilter columnFilter = new ColumnFilter(filterId, columnId, matchCriteria, processingOrder, processingLevel, processCriteria, inputList, filterLevel);
              // getCriteria receives a fresh list per filter; the tables it adds are not read
              // afterwards here.
              ArrayList tableNames = new ArrayList();
              // processingLevels, processMatchCriteria and criteriaList are kept parallel: index i
              // in each describes the same filter.
              processingLevels.add(processingLevel);
              processMatchCriteria.add(processCriteria);
              criteriaList.add(columnFilter.getCriteria(tableNames, null, 1l,rb));
          }
      }


      // CriteriaBuilderUtil builds an expression from the levels and AND/OR words and then
      // evaluates it over criteriaList by position, so the three lists must keep that order.
      String criteriaString = CriteriaBuilderUtil.getCriteriaString(processingLevels,processMatchCriteria);
      Criteria result = CriteriaBuilderUtil.evaluateCriteriaFilters(criteriaString, criteriaList);

      // The given criteria is ANDed with the filter result; with a null input the filter result
      // alone is returned.
      if(crit!=null){
          crit = crit.and(result);
      } else {
          crit = result;
      }

      return crit;
        
  }
  
    /**
     * Returns the attribute properties needed by the on-click details of a tab: two fixed
     * attribute ids for each object id 1 to 4, and an empty list for any other id.
     */
    public static ArrayList getOnClickTextAttributes(Integer objectId) {
        ArrayList onClickTextAttributeList = new ArrayList();
        try{
            // Switching on the Integer unboxes it; a null objectId throws, which the catch turns
            // into an empty list.
            switch(objectId) {
                case 1 :
                    onClickTextAttributeList.add(ReportAttributeHandler.getInstance().getAttributeProps(1145));
                    onClickTextAttributeList.add(ReportAttributeHandler.getInstance().getAttributeProps(1143));
                    break;
                case 2 :
                    onClickTextAttributeList.add(ReportAttributeHandler.getInstance().getAttributeProps(2021));
                    onClickTextAttributeList.add(ReportAttributeHandler.getInstance().getAttributeProps(2022));
                    break;
                case 3 :
                    onClickTextAttributeList.add(ReportAttributeHandler.getInstance().getAttributeProps(3016));
                    onClickTextAttributeList.add(ReportAttributeHandler.getInstance().getAttributeProps(3017));
                    break;
                case 4:
                    onClickTextAttributeList.add(ReportAttributeHandler.getInstance().getAttributeProps(10048));
                    onClickTextAttributeList.add(ReportAttributeHandler.getInstance().getAttributeProps(10050));
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return onClickTextAttributeList;
    }

  /**
   * Builds the table model for an export: either the rows selected by the user, fetched in chunks,
   * or every row matching the search and filters, together with the columns and the multi-valued
   * data.
   */
  public static IDataModel getDataModel(Hashtable reqParams, JSONObject params, AdventNetResourceBundle rb){

        IDataModel dataModel = null;

        try{
            // reqParams carries objectId, reportId, generationId, loginId and exportType with
            // these exact types, or the casts fail.
            Integer objectId = (Integer)reqParams.get("objectId");
            Integer reportId = (Integer)reqParams.get("reportId");
            Long generationId = (Long)reqParams.get("generationId");
            Long loginId = (Long)reqParams.get("loginId");
            String exportType = (String)reqParams.get("exportType");
            
            // Columns come from the user's saved view for the tab, not from the client, and go
            // through the same metadata lookup as the grid.
            ArrayList viewColumnIds = CustomReportUtil.getViewColumnIds(loginId, reportId, objectId);
            JSONArray attributeList = CustomReportResultUtil.getViewColumns(viewColumnIds, rb);
            ArrayList columnList = new ArrayList();

            // Unlike getReportResultRows, the filter sets are read here as JSON objects, not as
            // JSON strings.
            JSONObject dbFilterDetails = params.has("dbFilterDetails") ? params.getJSONObject("dbFilterDetails") : null;
            JSONObject dbUpdatedFilters = params.has("dbUpdatedFilters") ? params.getJSONObject("dbUpdatedFilters") : null;
            Boolean isReportDBFiltersAvail = params.has("isReportDBFiltersAvail") ? params.getBoolean("isReportDBFiltersAvail") : false;

            Row reportDetails =  ReportHandler.getReportDetailsRow(reportId);
            ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(objectId);
            String baseTableName = objectClass.getBaseTable();
            String objClass = objectClass.getObjectClass();
            // The stored result table name is used as is, with generationId passed alongside to
            // the ReportResultUtil calls.
            String resultTableName = (String)reportDetails.get("RESULT_TABLE_NAME");

            boolean isRelationTypeExists = false;
            ArrayList tableNames = new ArrayList();
            tableNames.add(baseTableName);
            // Puts generationId into params, which is later passed to getColumnSearchCriteria.
            params.put("generationId",generationId);

            // manager and manager_dn attributes also set the relational flag, besides adding their
            // own column.
            ArrayList<String> linkedLdapAttribs = new ArrayList<String>(Arrays.asList("manager","manager_dn"));
            ArrayList <Column> managerColumns = new ArrayList<Column>();

            Boolean isLockoutStatusPresent=false;
            for(int i=0;i<attributeList.length();i++){
                JSONObject attributeProp = (JSONObject)attributeList.get(i);
                String tableName = (String)attributeProp.get("TABLE_NAME");
                Integer relationalType  = (Integer)attributeProp.get("RELATIONAL_TYPE");
                String ldapName = (String)attributeProp.get("ATTRIB_LDAP_NAME");
                if ("manager_email".equalsIgnoreCase(ldapName)) {
                     managerColumns.add(Column.getColumn("ManagerTable", "EMAIL_ADDRESS", "MANAGER_EMAIL"));
                }
                
                if(relationalType.equals(new Integer(1))){
                    isRelationTypeExists = true;
                }else if(ldapName.equalsIgnoreCase("lockoutStatus")){
                    isLockoutStatusPresent=true;
                }else if(!tableName.equals("")) {
                    // An attribute reaching this branch both sets the relational flag and adds its
                    // column.
                    if(linkedLdapAttribs.contains(ldapName)){
                        isRelationTypeExists=true;
                    }
                    Column column = new Column(tableName, (String)attributeProp.get("ATTRIB_COLUMN_NAME"));
                    columnList.add(column);

                    if(!tableNames.contains(tableName)){
                        tableNames.add(tableName);
                    }
                }    
            }
            if(isLockoutStatusPresent){
                UserHandler.fillLockoutStatusDependentColumns(columnList,tableNames,baseTableName);
            }

            // A missing sortAttribId throws; an id not among the view columns falls back to the
            // report's default sort column.
            Integer sortAttributeId = params.getInt("sortAttribId");
            JSONObject sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);
            if(sortAttributeProp==null){ // if the sortAttributeProp is null then we are just getting the default sorting Prop
              sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId, attributeList);
              sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId, attributeList);
          }
          Hashtable multipleValuesSids  = new Hashtable();
          // Selected ids are processed 300 at a time: 650 ids give chunks [0,300), [300,600) and
          // [600,650).
          int CHUNK_SIZE = 300;
          // The user's selected row ids; when there are none, the whole filtered result is
          // exported instead.
          ArrayList<String> selectedSIDs = ReportResultUtil.getSelectedSidList(reqParams,generationId, resultTableName);
          String[] selectedSidList = selectedSIDs.toArray(new String[selectedSIDs.size()]);
          // The table and key column that the selected-id criteria is built on.
          HashMap tableDetails = ReportResultUtil.getResultTableAndColumn(resultTableName, TABLE_KEY, generationId);
          String tableName = (String)tableDetails.get("table");
          String primaryKeyCol = (String)tableDetails.get("column");
          ArrayList resultRows = new ArrayList();
          int totalCount = 0;
          String isMemberOfOrMembers="";
          HashMap memberBasedCriteriaMap = new HashMap();
          ArrayList memberbasedCritList = new ArrayList();
          Boolean isMembersBasedListPresent=false;
          JSONArray updatedDBFilters = dbUpdatedFilters != null ?   dbUpdatedFilters.getJSONArray("filters") : null;
          JSONArray dbFilters = dbFilterDetails != null ?   dbFilterDetails.getJSONArray("filters") : null;

          // In the selected-rows path the base table is removed from tableNames before any count
          // query, unlike the whole-result path.
          if (selectedSidList.length>0){
                tableNames.remove(baseTableName);
                // Multi-valued data is loaded before the chunks and again after every chunk that
                // returns rows.
                ReportResultUtil.getMultipleValues(attributeList, multipleValuesSids, TABLE_KEY, (Criteria)null,true);
                for (int currentChunkSize=0; currentChunkSize < selectedSidList.length; currentChunkSize+=CHUNK_SIZE) {
                    String[] selectedSidChunkList = Arrays.copyOfRange(selectedSidList, currentChunkSize, Math.min(selectedSidList.length, currentChunkSize+CHUNK_SIZE));
                            // Each chunk starts a fresh criteria from its own ids, so the filters
                            // below are rebuilt and ANDed per chunk.
                            Criteria selectedSidFilterCriteria = ReportResultUtil.getSelectedSidCriteria(tableName,selectedSidChunkList, primaryKeyCol);
                            if(updatedDBFilters !=null && !updatedDBFilters.isEmpty()) {
                                JSONArray reportDBFilters = new JSONArray();
                                // split per chunk without overwriting updatedDBFilters, so every chunk keeps the report level filters
                                JSONArray chunkUpdatedDBFilters = updatedDBFilters;
                                if(isReportDBFiltersAvail) {
                                    JSONArray dbFilters1 = new JSONArray();
                                    for(int i=0; i< updatedDBFilters.length(); i++) {
                                        if(updatedDBFilters.getJSONObject(i).getInt("filterLevel") == 1) {
                                            reportDBFilters.put(updatedDBFilters.getJSONObject(i));
                                        } else {
                                            dbFilters1.put(updatedDBFilters.getJSONObject(i));
                                        }
                                    }
                                    chunkUpdatedDBFilters = dbFilters1;
                                }
                                // Only the level-0 grid filters are used here when report-level
                                // filters are flagged; the level-1 ones are joined below.
                                HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(chunkUpdatedDBFilters, tableNames, rb);
                                Criteria updatedDBFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
                                isMemberOfOrMembers = (String)dbCriteriaMap.get("isMemberOfOrMembers");
                                if (selectedSidFilterCriteria != null) {
                                    selectedSidFilterCriteria = selectedSidFilterCriteria.and(updatedDBFilterCriteria);
                                } else {
                                    selectedSidFilterCriteria = updatedDBFilterCriteria;
                                }
                                // Replaced per chunk, so a chunk's member-based list holds only
                                // its own filter results plus the appended saved ones.
                                memberbasedCritList = (ArrayList)dbCriteriaMap.get("memberbasedCritList");
                                isMembersBasedListPresent = (Boolean)dbCriteriaMap.get("isMembersBasedListPresent");
                                if(isReportDBFiltersAvail) {
                                    HashMap dbCriteriaMap1 = CustomReportUtil.getDBlevelFilterCriteria(reportDBFilters, tableNames, rb);
                                    Criteria reportDBFilterCriteria = (Criteria) dbCriteriaMap1.get("dbFilterCriteria");
                                    if(isMemberOfOrMembers.equalsIgnoreCase("")){
                                        isMemberOfOrMembers = (String)dbCriteriaMap1.get("isMemberOfOrMembers");
                                    }
                                    if (selectedSidFilterCriteria != null) {
                                        // The first report-level filter's processMatchCriteria
                                        // decides AND or OR against this chunk's criteria.
                                        if(reportDBFilters.getJSONObject(0).getString("processMatchCriteria").equalsIgnoreCase("AND")) {
                                        selectedSidFilterCriteria = selectedSidFilterCriteria.and(reportDBFilterCriteria);
                                    } else {
                                            selectedSidFilterCriteria = selectedSidFilterCriteria.or(reportDBFilterCriteria);
                                    }
                                    } else {
                                        selectedSidFilterCriteria = reportDBFilterCriteria;
                                    }
                                    memberbasedCritList.addAll((ArrayList)dbCriteriaMap1.get("memberbasedCritList"));
                                    if(!isMembersBasedListPresent){
                                        isMembersBasedListPresent =(Boolean)dbCriteriaMap1.get("isMembersBasedListPresent");
                                    }
                                }
                            } 
                            // Saved filters are ANDed onto every chunk.
                            if(dbFilters !=null && !dbFilters.isEmpty()) {
                                HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters, tableNames, rb);
                                Criteria dbFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
                                if(isMemberOfOrMembers.equalsIgnoreCase("")){
                                    isMemberOfOrMembers = (String)dbCriteriaMap.get("isMemberOfOrMembers");
                                }
                                if (selectedSidFilterCriteria != null) {
                                    selectedSidFilterCriteria = selectedSidFilterCriteria.and(dbFilterCriteria);
                                } else {
                                    selectedSidFilterCriteria = dbFilterCriteria;
                                }
                                memberbasedCritList.addAll((ArrayList)dbCriteriaMap.get("memberbasedCritList"));
                                if(!isMembersBasedListPresent){
                                    isMembersBasedListPresent =(Boolean)dbCriteriaMap.get("isMembersBasedListPresent");
                                }
                            }
                            memberBasedCriteriaMap.put("isMembersBasedListPresent", isMembersBasedListPresent);
                            memberBasedCriteriaMap.put("memberbasedCritList", memberbasedCritList);
                            // This count overload takes generationId and no separate base table
                            // name.
                            SelectQuery sq = ReportResultUtil.getCountSQ(selectedSidFilterCriteria, generationId, resultTableName, tableNames, TABLE_KEY, isMemberOfOrMembers, memberBasedCriteriaMap);
                            Integer count = DBUtil.getCount(sq);
                            // A chunk with no matching rows adds nothing to the count or to the
                            // rows.
                            if(count!=null && count!=0)   {
                                totalCount += count;
                                // Fetches all matching rows of the chunk from offset 0, sorted
                                // within that chunk's query, and appends them after the earlier
                                // chunks.
                                resultRows.addAll(ReportResultUtil.getResultRows(generationId, baseTableName, resultTableName, tableNames, columnList, attributeList, new ArrayList(), selectedSidFilterCriteria,sortAttributeProp, params.getBoolean("sortingOrder"), 0, count, multipleValuesSids,isRelationTypeExists,TABLE_KEY,isMemberOfOrMembers, memberBasedCriteriaMap, reportId,loginId,objClass,false,exportType, managerColumns));
                                ReportResultUtil.getMultipleValues(attributeList, multipleValuesSids, TABLE_KEY, (Criteria)null,true);
                            }   
                }  
          } else{
            // Whole-result path: starts from the column search criteria built from params, which
            // may be null.
            Criteria crit = ReportResultUtil.getColumnSearchCriteria(attributeList,params, tableNames,reportId);

            // The same risk-report split as in getReportResultRows selects how the multi-DC
            // filters are built.
            if (RiskAssessmentConstants.INACTIVE_COMPUTERS_RISK_REPORT_ID.equals(reportId)
                    || RiskAssessmentConstants.PRIVILEGED_INACTIVE_USERS_RISK_REPORT_ID.equals(reportId)
                    || RiskAssessmentConstants.NON_PRIVILEGED_INACTIVE_USERS_RISK_REPORT_ID.equals(reportId)
                    || RiskAssessmentConstants.USERS_NEVER_LOGGED_ON_RISK_REPORT_ID.equals(reportId)) {
                crit = RiskReportResultUtil.getRiskMultiDCReportFilterCriteria(reportId, generationId, null, loginId, crit);
            } else {
                //Report Filters are always applied across multiple DCs
                crit = CustomReportUtil.getMultiDCReportFilterCriteria(crit, generationId, reportId, objectId, rb);
            }


            // Risk report db level filters

            if (Arrays.asList(RiskAssessmentConstants.DB_FILTERED_RISK_REPORT_IDS).contains(reportId)) {
                // For these risk reports the default filters replace dbFilters taken from params,
                // and are ANDed into crit here.
                JSONObject reportTabFilterDetails = null;
                // A failure loading the defaults is printed and the export continues without them.
                try {
                    reportTabFilterDetails = CustomReportUtil.getReportDetailsUpdatedTabList(reportId, loginId, new JSONArray(), ListenerUtil.getDomainList(generationId), rb);
                    dbFilters = reportTabFilterDetails.getJSONArray("dbFilterDetails").getJSONObject(0).getJSONArray("filters");
                    if(dbFilters !=null && !dbFilters.isEmpty()) {
                        HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters, tableNames, rb);
                        Criteria dbFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
                        if (crit != null) {
                            crit = crit.and(dbFilterCriteria);
                        } else {
                            crit = dbFilterCriteria;
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Same split and combination as in getReportResultRows: grid filters ANDed,
            // report-level filters joined by the first one's AND or OR.
            if(updatedDBFilters !=null && !updatedDBFilters.isEmpty()) {
                JSONArray reportDBFilters = new JSONArray();
                if(isReportDBFiltersAvail) {
                    JSONArray dbFilters1 = new JSONArray();
                    for(int i=0; i< updatedDBFilters.length(); i++) {
                        if(updatedDBFilters.getJSONObject(i).getInt("filterLevel") == 1) {
                        reportDBFilters.put(updatedDBFilters.getJSONObject(i));
                        } else {
                        dbFilters1.put(updatedDBFilters.getJSONObject(i));
                        }
                    }
                    // Reassigned after the split; nothing later in this path reads the full array.
                    updatedDBFilters = dbFilters1;
                } 
                HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(updatedDBFilters, tableNames, rb);
                Criteria updatedDBFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
                isMemberOfOrMembers = (String)dbCriteriaMap.get("isMemberOfOrMembers");
                if (crit != null) {
                    crit = crit.and(updatedDBFilterCriteria);
                } else {
                    crit = updatedDBFilterCriteria;
                }
                memberbasedCritList = (ArrayList)dbCriteriaMap.get("memberbasedCritList");
                isMembersBasedListPresent = (Boolean)dbCriteriaMap.get("isMembersBasedListPresent");
                if(isReportDBFiltersAvail) {
                    HashMap dbCriteriaMap1 = CustomReportUtil.getDBlevelFilterCriteria(reportDBFilters, tableNames, rb);
                    Criteria reportDBFilterCriteria = (Criteria) dbCriteriaMap1.get("dbFilterCriteria");
                    if(isMemberOfOrMembers.equalsIgnoreCase("")){
                        isMemberOfOrMembers = (String)dbCriteriaMap1.get("isMemberOfOrMembers");
                    }
                    if (crit != null) {
                        if(reportDBFilters.getJSONObject(0).getString("processMatchCriteria").equalsIgnoreCase("AND")) {
                        crit = crit.and(reportDBFilterCriteria);
                    } else {
                            crit = crit.or(reportDBFilterCriteria);
                    }
                    } else {
                        crit = reportDBFilterCriteria;
                    }
                    memberbasedCritList.addAll((ArrayList)dbCriteriaMap1.get("memberbasedCritList"));
                    if(!isMembersBasedListPresent){
                        isMembersBasedListPresent =(Boolean)dbCriteriaMap1.get("isMembersBasedListPresent");
                    }
                } 
            }
            // Saved filters are ANDed last, after the grid filters.
            if(dbFilters !=null && !dbFilters.isEmpty()) {
                HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters, tableNames, rb);
                Criteria dbFilterCriteria = (Criteria) dbCriteriaMap.get("dbFilterCriteria");
                if(isMemberOfOrMembers.equalsIgnoreCase("")){
                    isMemberOfOrMembers = (String)dbCriteriaMap.get("isMemberOfOrMembers");
                }
                if (crit != null) {
                    crit = crit.and(dbFilterCriteria);
                } else {
                    crit = dbFilterCriteria;
                        }
                memberbasedCritList.addAll((ArrayList)dbCriteriaMap.get("memberbasedCritList"));
                if(!isMembersBasedListPresent){
                    isMembersBasedListPresent =(Boolean)dbCriteriaMap.get("isMembersBasedListPresent");
                }
            }

            memberBasedCriteriaMap.put("isMembersBasedListPresent", isMembersBasedListPresent);
            memberBasedCriteriaMap.put("memberbasedCritList", memberbasedCritList);
            // The base table is still in tableNames here; it is removed only when rows are
            // fetched.
            SelectQuery sq = ReportResultUtil.getCountSQ(crit, generationId, resultTableName, tableNames, TABLE_KEY, isMemberOfOrMembers, memberBasedCriteriaMap);
            Integer count = DBUtil.getCount(sq);

            if(count!=null && count!=0)   {
              tableNames.remove(baseTableName);
              totalCount = count;
              // Exports read every matching row at once: offset 0 and the full count, with no
              // paging.
              resultRows = ReportResultUtil.getResultRows(generationId, baseTableName, resultTableName, tableNames, columnList, attributeList, new ArrayList(), crit,sortAttributeProp, params.getBoolean("sortingOrder"), 0, totalCount, multipleValuesSids,isRelationTypeExists,TABLE_KEY,isMemberOfOrMembers, memberBasedCriteriaMap, reportId,loginId,objClass,false,exportType, managerColumns);
              ReportResultUtil.getMultipleValues(attributeList, multipleValuesSids, TABLE_KEY, (Criteria)null,true);
          }
      }   

      // RVTableModel is loaded by name and must implement both IDataModel and SelectionTableModel
      // for the cast below.
      dataModel = (IDataModel) Class.forName("com.adventnet.sym.adsm.common.webclient.resultview.RVTableModel").newInstance();
      SelectionTableModel tableDataModel = ((SelectionTableModel) dataModel);
      // Column metadata is passed to the model as a list of maps.
      ArrayList columns = (ArrayList)FcJSONUtility.JSONArrayToList(attributeList,"map");
      tableDataModel.setTableData(resultRows);
      tableDataModel.setColumnList(columns);
      tableDataModel.setMulitpleValuesSids(multipleValuesSids);
      Hashtable details = new Hashtable();
      details.put("JOIN_TABLE_KEY",TABLE_KEY);
      // The model is marked not selectable, with TABLE_KEY as the key for joins.
      details.put("SELECTABLE",0);
      tableDataModel.setDetails(details);
      HashMap uniqueColumnIdentityMap = new HashMap();
      uniqueColumnIdentityMap.put("COLUMN_ID", "ATTRIB_ID");
      uniqueColumnIdentityMap.put("COLUMN_NAME","ATTIB_DISP_NAME");
      tableDataModel.setUniqueColIdentityMap(uniqueColumnIdentityMap);
      // The total is the single count, or the sum of the chunk counts when selected ids were
      // exported.
      tableDataModel.setTotalResultCount((long)totalCount);

    }catch(Exception e){
        // If the failure happens before the model is created, null is returned; after that, a
        // partly configured model is returned.
        e.printStackTrace();
    }

    return dataModel;
  }    
    
  /**
   * @param loginId      - Login Id 
   * @param reportId     - Report Id
   * @param generationId   - Generation Id 
   * @return             - total count over all tabs
   */
  public static Integer getAdvScheduledReportCount(Long loginId, Integer reportId, Long generationId,AdventNetResourceBundle rb)
  {

    // Total rows over all tabs of the report for one generation, built from the per-tab counts.
    Integer count = 0;

    try{

        ArrayList objectList = CustomReportUtil.getObjectIds(reportId);
        ArrayList domainList = ListenerUtil.getDomainList(generationId);
        // No request and empty reqParams: each tab is counted with the report's own filters only.
        JSONArray tabVsCount = CustomReportResultUtil.getTabVsCount(null, loginId, objectList, reportId, generationId, new JSONObject(),rb,domainList);
        
        for(int i=0; i<tabVsCount.length(); i++) {
            JSONObject tab = tabVsCount.getJSONObject(i);
            // optInt yields 0 for a missing count, so a tab whose count was null adds nothing:
            // counts 5, missing and 12 give 17.
            count += tab.optInt("count");
        }

    }catch(Exception e){
        // On failure the sum so far is returned, which is 0 when getTabVsCount itself failed.
        e.printStackTrace();
    }
    
    return count;
  }
  
}
