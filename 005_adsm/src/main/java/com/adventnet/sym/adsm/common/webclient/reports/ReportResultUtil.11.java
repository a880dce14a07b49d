package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADMPUserPreferencesCacheHandler;
import com.adventnet.sym.adsm.common.server.gpomgmt.GPOMgmtHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportResultUtil 
{
    
	/**
	 * Builds one page of report rows by selecting from the base table, joining any extra attribute
	 * tables, and keeping only keys found in the result table. The result JSONObject is keyed by
	 * the row's unique value. This method appends to columnList, tableNames, uniqIdList and
	 * multipleValuesSids. Any exception is printed and swallowed, so callers get whatever rows
	 * were filled before the failure, possibly none.
	 */
	public static JSONObject getResultRows(Long generationId, String baseTableName, String resultTableName, ArrayList tableNames, ArrayList columnList, JSONArray attributeList,Criteria reportFilterCriteria, Criteria columnSearchCriteria, Criteria dbFilterCriteria,JSONObject sortAttributeProp, boolean ascending, int startIndex, int numOfObjects, JSONObject multipleValuesSids, 
                                           boolean isRelationTypeExists, String tableKey, Integer reportId, Long loginId, JSONArray rvcFiltersArray, String uniqueColumn, ArrayList<String> uniqIdList, boolean isTempTableResult, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap, String viewOf, ArrayList<Column> managerColumns)
    {
        JSONObject resultRows = new JSONObject();
        Connection connection = null;
        Boolean isWmiFilter = false;
        DataSet dataSet = null;

        try
        {
            Table baseTable = Table.getTable(baseTableName);
                       
            SelectQuery query = new SelectQueryImpl(baseTable);
            
            Row reportRow = ReportHandler.getReportDetailsRow(reportId);
            String onClickText = ((String) reportRow.get("ONCLICK_TEXT"));            
            JSONObject onClickTextJSON = getOnClickTextAttribsJSON(onClickText);
            JSONArray onClickTextAttribJSON = onClickTextJSON.optJSONArray("onClickJSON");
            String onClickAction = onClickTextJSON.optString("action");

              if(onClickTextAttribJSON!=null)
              {
                for(int jsonitr = 0; jsonitr < onClickTextAttribJSON.length(); jsonitr++)
                {
                    JSONObject j = (JSONObject)onClickTextAttribJSON.get(jsonitr);
                    String table = j.getString("TABLE_NAME");
                    // Folder attributes are read from the base table itself, not from a separate
                    // join.
                    if(table.equalsIgnoreCase("ADSMFolderDetails")){
                        table = baseTableName;
                    }

                    String columnName = j.getString("ATTRIB_COLUMN_NAME");
                    Column column = new Column(table, columnName);
                    if(!columnList.contains(column))
                    {
                        columnList.add(column);
                    }
                    // The base table is never added as a join target.
                    if(!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName))
                    {
                        tableNames.add(table);
                    }
                }
              }
            // The WMI filter attribute is looked for only in these reports. The first match is
            // enough.
            if(reportId == 503 || reportId == 504 || reportId == 505 || reportId == 506 || reportId == 507 || reportId == 512 || reportId == 513)
            {
             for(int i=0;i<attributeList.length();i++)
               {
                JSONObject attributeProp = (JSONObject)attributeList.get(i);
                Integer attributeId = (Integer)attributeProp.get("ATTRIB_ID");
                if(attributeId.equals(6058))
                {
                      isWmiFilter = true;
                      break;
                }
               }
            } 
           
            if(isWmiFilter && !tableNames.contains("ADSMWMIFilters")){
                tableNames.add("ADSMWMIFilters");
            }
            
           
            ArrayList<String> domainList = DomainUtil.getDomainList(generationId);
            
            // Each extra table is joined on tableKey unless one of the cases below sets other
            // columns.
            for (int i = 0; i < tableNames.size(); i++)
            {
               String table = (String)tableNames.get(i);
               Join join = new Join(baseTable, Table.getTable(table), new String[]{tableKey}, new String[]{tableKey}, 1);
               if(table.equalsIgnoreCase("ADSMReplErrorDetails")){
                   join = new Join(baseTable, Table.getTable(table), new String[]{"LAST_SYNC_RESULT"}, new String[]{"LAST_SYNC_RESULT"}, 1);
               }
               else if(baseTableName.equals("ADSMComputerGeneralDetails") && table.equals("ADSMComputerObjectDetails")){
                join = new Join(baseTable, new Table(table), new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, 1); 
               }
               else if(table.equalsIgnoreCase("ADSMWMIFilters"))
               {
                   // Called before the join is built. Its return value is not used.
                   GPOMgmtHandler.getResolvedWmiFilters(domainList, loginId);
                   join = new Join(baseTable,Table.getTable(table),new String[]{"WMI_ID"},new String[]{tableKey},1);

               }
               else if(table.equalsIgnoreCase("ADSMLinkedAttrMemberDetails")){
                   // isMemberOfOrMembers must be non-null whenever this table is in tableNames.
                   if(isMemberOfOrMembers.equalsIgnoreCase("memberOf")){
                        join = new Join(baseTable, Table.getTable(table),new String[]{tableKey}, new String[]{"BACKLINK_OBJECT_ID"}, 1);
                   }
                   else{
                     join = new Join(baseTable, Table.getTable(table),new String[]{tableKey}, new String[]{"FRONTLINK_OBJECT_ID"}, 1);  
                   }
                  
               }
                
               query.addJoin(join);
           }
            
          Column keyColumn = Column.getColumn(baseTableName, uniqueColumn);
          if(!columnList.contains(keyColumn)){
             columnList.add(keyColumn);
          }
          
          Column keyColumn2 = Column.getColumn(baseTableName, tableKey);
          if(!columnList.contains(keyColumn2)){
             columnList.add(keyColumn2);
          }
          
          Column distinctColumn = null;   
          // The member-details join can repeat a base object once per link, so the first UNIQUE_ID
          // column is selected as distinct.
          if(tableNames.contains("ADSMLinkedAttrMemberDetails"))
          {
              for(int i=0; i<columnList.size(); i++)
              {
                  Column column = (Column)columnList.get(i);
           
                  if(column.getColumnName().equalsIgnoreCase("UNIQUE_ID"))
                  {
                      distinctColumn = column.distinct();
                      break;
                    }
                }
           }
          
          Column guidCol = null;
          TableDefinition baseTableDef = MetaDataUtil.getTableDefinitionByName(baseTableName);
          if(baseTableDef.getColumnNames().contains("OBJECT_GUID"))
          {
            guidCol = Column.getColumn(baseTableName, "OBJECT_GUID");
            // reports tab preferences of the admin login decide the GUID case
            boolean isGuidLowerCaseInUi = (Boolean) ADMPUserPreferencesCacheHandler.getInstance().getFilterPrefForTab(CommonUtil.ADMIN_LOGIN_ID, "reports").getOrDefault("IS_GUID_LOWER_CASE_IN_UI", false);
            if (isGuidLowerCaseInUi) {
                  // Aliased back to OBJECT_GUID so the column keeps its name when lowered.
                  Column lowerCaseGuidCol = Column.createFunction("LOWER", new Object[]{guidCol});
                  lowerCaseGuidCol.setDataType("CHAR");
                  lowerCaseGuidCol.setColumnAlias("OBJECT_GUID");
                  guidCol=lowerCaseGuidCol;
                  if (!columnList.contains(guidCol)) {                     //guid for ui
                    columnList.add(guidCol);
                  }
            }   
           else if(!columnList.contains(guidCol)){                     //guid for ui
                    columnList.add(guidCol);
                 }
          }

          if(isWmiFilter)
          {
              columnList.add(Column.getColumn("ADSMWMIFilters","WMI_NAME")); //select wmi name if filter is required
          }
         // Inserted at position 0 so it leads the select list. The alias keeps it apart from the
         // plain UNIQUE_ID column.
         if(distinctColumn != null)  {
            distinctColumn.setColumnAlias("DISTINCT_UNIQUE_ID");
            columnList.add(0,distinctColumn);
          }
           query.addSelectColumns(columnList);   
           
        // viewOf must be non-null. The "member" view joins links whose front link is this object
        // and selects the back link; "memberof" is the inverse.
        if(viewOf.equalsIgnoreCase("member")){  
           Join join = new Join(baseTable, new Table("ADSMLinkedAttrMemberDetails"),new String[]{"UNIQUE_ID"}, new String[]{"FRONTLINK_OBJECT_ID"}, 1);
           query.addJoin(join);
           query.addSelectColumn(new Column("ADSMLinkedAttrMemberDetails", "BACKLINK_OBJECT_ID"));
        }
        else if(viewOf.equalsIgnoreCase("memberof")){              //inverted view
            Join join = new Join(baseTable, new Table("ADSMLinkedAttrMemberDetails"), new String[]{"UNIQUE_ID"},new String[]{"BACKLINK_OBJECT_ID"},1);
            query.addJoin(join);
            query.addSelectColumn(new Column("ADSMLinkedAttrMemberDetails","FRONTLINK_OBJECT_ID"));
        }
           
           if(managerColumns.size() != 0 )
           {
               String userTableName = "ADSMUserGeneralDetails";
               String groupTableName = "ADSMGroupGeneralDetails";
               String dnCol = "MANAGER_DN";
               Join join=null;
               
               // A group's manager can be a user or a group, so DN and manager columns come from a
               // union of both tables. Each manager column name must therefore exist in both.
               // Other base tables self-join under the alias ManagerTable on MANAGER_DN.
               if(baseTableName.equalsIgnoreCase(groupTableName))
               {
                   dnCol = "MANAGED_BY_DN";
                   SelectQuery userQuery = new SelectQueryImpl(Table.getTable(userTableName));
                   userQuery.addSelectColumn(Column.getColumn(userTableName,"DISTINGUISHED_NAME"));
                   SelectQuery groupQuery = new SelectQueryImpl(Table.getTable(groupTableName));
                   groupQuery.addSelectColumn(Column.getColumn(groupTableName,"DISTINGUISHED_NAME"));
                   for(Column col:managerColumns){
                      String colName = col.getColumnName();
                      userQuery.addSelectColumn(Column.getColumn(userTableName,colName));
                      groupQuery.addSelectColumn(Column.getColumn(groupTableName,colName));
                   }
                   
                  UnionQueryImpl impl = new UnionQueryImpl(userQuery, groupQuery, true);
                  DerivedTable managerResultTable = new DerivedTable("ManagerTable", impl);
                  join = new Join(Table.getTable(baseTableName), managerResultTable ,new String[]{dnCol}, new String[]{"DISTINGUISHED_NAME"}, 1);   // Join is created with managerResultTable
                   
               }
               else
               {
                  join = new Join(baseTable, new Table(baseTableName,"ManagerTable"),new String[]{dnCol}, new String[]{"DISTINGUISHED_NAME"}, 1);   // Join is created with same table
               }
               query.addJoin(join);
               query.addSelectColumns(managerColumns);
           }
        
           boolean isInputAvailableForLinkedGpos = false;
          Criteria crit  = null;
          // Search and DB filter criteria are ANDed on the outer query. If both are null, no
          // criteria are set.
          if( columnSearchCriteria != null)
          {
              crit = columnSearchCriteria;
          }
          if(dbFilterCriteria !=null)
          { 
              if( crit == null)
              {
                   crit = dbFilterCriteria;
              }
              else
              {
                   crit = crit.and(dbFilterCriteria);   
              }
          }
          query.setCriteria(crit);
          if(reportId==522){
          isInputAvailableForLinkedGpos = isInputAvailable(generationId);}
         
              
         
           Criteria resultTableCriteria = null;
            
          if (generationId != null)
          {
              resultTableCriteria = new Criteria(Column.getColumn(resultTableName,"REPORT_GENERATION_ID"), generationId, 0);
          }
          
          SelectQuery subInnerQuery = null;
          
          // With range-value filters the key set comes from the intersect subquery.
          // reportFilterCriteria is not applied in this branch.
          if(rvcFiltersArray.length()>0) {            
              subInnerQuery =  getIntersectSubquery(rvcFiltersArray,resultTableName,generationId,tableKey,isTempTableResult);
          }
          else {
              subInnerQuery = new SelectQueryImpl(Table.getTable(resultTableName));
              // These reports keep the domain controller name so the later join can match on key
              // and controller together. Other reports select distinct keys only.
              if(reportId==520){
               subInnerQuery.addSelectColumn(Column.getColumn(resultTableName,tableKey));
               subInnerQuery.addSelectColumn(Column.getColumn(resultTableName, "DOMAIN_CONTROLLER_NAME"));
              }
              else{
              subInnerQuery.addSelectColumn((Column.getColumn(resultTableName,tableKey).distinct()));
              }

              // Combines the generation restriction and the report filter with AND. If both are
              // null, the subquery stays unfiltered.
              if(resultTableCriteria == null && reportFilterCriteria != null) {
                  resultTableCriteria = reportFilterCriteria;
              }
              else if(reportFilterCriteria != null){
                  resultTableCriteria = resultTableCriteria.and(reportFilterCriteria);
              }
             if(resultTableCriteria != null)
             {
                  subInnerQuery.setCriteria(resultTableCriteria);
             }
          }
           // -1 means no paging: every matching row is returned.
           if(startIndex != -1)
           {
               query.setRange(new Range(startIndex, numOfObjects));
           }
           
           if(sortAttributeProp != null && sortAttributeProp.getString("TABLE_NAME") != null)
           {
               SortColumn sortcolumn;  
               if(sortAttributeProp.get("ATTRIB_ID").equals(6058))
               {
                  sortcolumn = new SortColumn(Column.getColumn("ADSMWMIFilters", "WMI_NAME"), ascending);   //sorting by wmi name
               }
               else
               {
                  sortcolumn = new SortColumn(Column.getColumn(sortAttributeProp.getString("TABLE_NAME"), sortAttributeProp.getString("ATTRIB_COLUMN_NAME")), ascending);
               }
               query.addSortColumn(sortcolumn);
               
               // A secondary ascending sort on the table key gives a fixed order among equal sort
               // values, so paged ranges do not overlap or skip rows.
               if(!tableKey.equalsIgnoreCase(sortAttributeProp.getString("ATTRIB_COLUMN_NAME")))
               {
                 SortColumn sortcolumn2 = new SortColumn(new Column(baseTableName, tableKey),true);
                 query.addSortColumn(sortcolumn2);
               }
           }
        if(viewOf.equalsIgnoreCase("member")){
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMLinkedAttrMemberDetails","BACKLINK_OBJECT_ID"),true));
        }
        else if(viewOf.equalsIgnoreCase("memberof")){
            query.addSortColumn(new SortColumn(Column.getColumn("ADSMLinkedAttrMemberDetails","FRONTLINK_OBJECT_ID"),true));
        }
           DerivedTable derivedTable = new DerivedTable(resultTableName, subInnerQuery);
          
           // Report 520 needs ADSMGPOVersions joined before the derived table is joined on it, so
           // the join is added when tableNames lacks it.
           if (reportId == 520){
               String key2 = "DOMAIN_CONTROLLER_NAME";
                    if (!tableNames.contains("ADSMGPOVersions")){
                         Join join = new Join(baseTable, Table.getTable("ADSMGPOVersions"), new String[]{tableKey}, new String[]{tableKey}, 1);
                         query.addJoin(join);
                    }
               query.addJoin(new Join(Table.getTable("ADSMGPOVersions"), derivedTable,new String[]{tableKey, key2}, new String[]{tableKey, key2}, 2));
           }else if(reportId == 522 && !isInputAvailableForLinkedGpos){
               SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(resultTableName));
               selectQuery.addSelectColumn((Column.getColumn(resultTableName,tableKey).distinct()));
               selectQuery.addJoin(new Join(Table.getTable(resultTableName), Table.getTable("ADSMGPOLinks"),new String[]{tableKey}, new String[]{tableKey}, 1));
               Criteria nonEmptyCrit = new Criteria(Column.getColumn("ADSMGPOLinks", "GPO_LINK_OBJECT"), "-",1);
               selectQuery.setCriteria(nonEmptyCrit.and(resultTableCriteria));
               DerivedTable nonEmptyGpos = new DerivedTable(resultTableName, selectQuery);
               query.addJoin(new Join(Table.getTable(baseTableName), nonEmptyGpos, new String[]{tableKey},new String[]{tableKey}, 2));
            }else{
                query.addJoin(new Join(Table.getTable(baseTableName), derivedTable, new String[]{tableKey}, new String[]{tableKey}, 2));
           }
           // The map must hold a Boolean under "isMembersBasedListPresent" once it is non-empty.
           if(memberBasedCriteriaMap != null && !memberBasedCriteriaMap.isEmpty() && (boolean)memberBasedCriteriaMap.get("isMembersBasedListPresent")){
            CustomReportUtil.updateQueryForMemberOfCriteria(query,resultTableName,isMemberOfOrMembers,(ArrayList)memberBasedCriteriaMap.get("memberbasedCritList"));
           }
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            relationalAPI.getSelectSQL(query);
            dataSet = relationalAPI.executeQuery(query,connection);
            
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            
            ArrayList<Integer> uIValueCases = new ArrayList<Integer>();
            
            while(dataSet.next())
            {
                JSONObject resultTable = new JSONObject();
                fillResult(dataSet, resultTable, attributeList, rb, loginId,uIValueCases,viewOf);
                fillonClickParams(dataSet, resultTable, onClickTextAttribJSON, rb, loginId,onClickAction,tableKey);
                
                Object guid = null;
                if(guidCol != null){
                    // Reads the GUID by position: DataSet columns are 1-based, hence indexOf+1.
                    // This only holds because columnList is exactly the list passed to
                    // addSelectColumns, including the distinct column at index 0. Manager and
                    // member columns are added after it, so they do not shift these positions.
                    guid = dataSet.getValue(columnList.indexOf(guidCol)+1);
                }

                Object uniqueValueObj = dataSet.getValue(uniqueColumn);  
                Object userUniqueValueObj = new Object();
                
                if(viewOf.equalsIgnoreCase("member")){
                    userUniqueValueObj = dataSet.getValue("BACKLINK_OBJECT_ID");
                }
                else if(viewOf.equalsIgnoreCase("memberof")){
                    userUniqueValueObj = dataSet.getValue("FRONTLINK_OBJECT_ID");
                }
                
                // Order matters: a non-null key column value put below overwrites this GUID. The
                // GUID only survives when the key column is null.
                if(guid!=null){
                    resultTable.put(uniqueColumn, guid);
                }
                
                
                Object uniqueId= dataSet.getValue(columnList.indexOf(keyColumn)+1);
                if(uniqueId!=null){
                    resultTable.put(uniqueColumn,uniqueId);
                }
                
                
                if(isRelationTypeExists)
                {
                    // A null unique value throws here, which ends the loop and drops the remaining
                    // rows.
                    multipleValuesSids.put(uniqueValueObj.toString(), new JSONObject());
                }
                
                // userUniqueValueObj starts as a non-null placeholder, so outside the member views
                // this test turns on viewOf alone. In member views one object can appear once per
                // linked object, so the row key is unique value plus linked id, e.g. "101" and
                // "205" give "101205". uniqIdList gets both the bare and combined keys, each only
                // once.
                if(userUniqueValueObj!=null && !viewOf.equalsIgnoreCase("default") ) {
                    if(!uniqIdList.contains(uniqueValueObj.toString()))
                    {
                        uniqIdList.add(uniqueValueObj.toString());
                    }
                    if(!uniqIdList.contains(uniqueValueObj.toString()+userUniqueValueObj.toString()))
                    {
                       uniqIdList.add(uniqueValueObj.toString()+userUniqueValueObj.toString());
                    }
                    resultRows.put(uniqueValueObj.toString()+userUniqueValueObj.toString(), resultTable);
                }
                else {
                    // For these reports a GPO is keyed per domain controller, e.g. "42" and "DC1"
                    // give "42DC1". A null controller name leaves the bare key.
                    if(reportId == 520){
                        String dc = (String) dataSet.getValue("DOMAIN_CONTROLLER_NAME");
                        if(dc != null)
                        {
                            uniqueValueObj = uniqueValueObj+dc;
                        }                       
                   }
                    // No duplicate check here. A repeated key is appended again to uniqIdList, and
                    // the later row replaces the earlier one in resultRows.
                    uniqIdList.add(uniqueValueObj.toString());
                    resultRows.put(uniqueValueObj.toString(), resultTable);
                }
            }
           
        }
        catch(Exception ex)
        {
           ex.printStackTrace();
        }
        finally{
            // Runs on success and on error, so the data set and connection are always released.
            DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return resultRows;
    }
}
