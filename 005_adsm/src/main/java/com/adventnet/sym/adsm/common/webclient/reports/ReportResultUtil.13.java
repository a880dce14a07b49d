package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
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
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportResultUtil
{

    /**
     * Builds one OR over every searchable string column for a single search text and ANDs it onto
     * reportColumnCrit. Each table used is added to reportFilterTableNames so the caller can join
     * it. On an exception the criteria passed in is returned unchanged.
     */
    public static Criteria getSearchCriteria( Criteria reportColumnCrit, JSONArray attributeList, String searchTxt, ArrayList<String> reportFilterTableNames )
    {
        JSONObject attrProps = null;
        try
        {
        	Criteria crit = null;
        	
        	for(Object obj : attributeList){
            	attrProps = (JSONObject) obj;
            	String colLdapName = (String) attrProps.get("ATTRIB_LDAP_NAME");
            	// logonCount is skipped by its LDAP name before any table lookup.
            	if(colLdapName.equalsIgnoreCase("logonCount")){
            		continue;
            	}
            	String colName = (String) attrProps.get("ATTRIB_COLUMN_NAME");
            	String tableName = (String) attrProps.get("TABLE_NAME");
            	TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
            	// Attributes whose table has no definition are skipped instead of failing.
            	if(tableDef == null){
            		continue;
            	}
            	ColumnDefinition colDef = tableDef.getColumnDefinitionByName(colName);
            	// Search will be applied only for string columns
            	if(!colDef.getDataType().equals("CHAR")){
            		continue;
            	}
            	Integer relType = (Integer) attrProps.get("RELATIONAL_TYPE");
            	Long dataType = null;
            	if(attrProps.has("DATA_HANDLER_TYPE")){
            		dataType = (Long)attrProps.get("DATA_HANDLER_TYPE");
            	}
            	Boolean showSearch = Boolean.valueOf((String) attrProps.get("SHOW_SEARCH"));
            	// Relational type 1 is never searched, and SHOW_SEARCH must be the string "true"
            	// in any case.
            	if(relType.intValue() != 1 && showSearch){
            		// Only data handler types 1 and 3 are searched
            		if(dataType == null || (dataType.longValue() != 3L && dataType.longValue() != 1L)){
            			continue;
            		}
            		// Each table is recorded once, however many of its columns match.
            		if (!reportFilterTableNames.contains(tableName)) {
	                    reportFilterTableNames.add(tableName);
	                }
            		Criteria colCrit  = new Criteria(Column.getColumn(tableName, colName), searchTxt, 2, false);
            		
            		if(crit == null){
            			crit = colCrit;
            		}
            		else{
            			//Or criteria to be made for all columns.
            			crit = crit.or( colCrit );
            		}
            	}
        	}

            if (reportColumnCrit == null)
            {
                reportColumnCrit = crit;
            }
            else
            {
                reportColumnCrit = reportColumnCrit.and(crit);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return reportColumnCrit;
    }
    
    /**
     * Builds per-column criteria from reqParams "searchText", a map keyed by column name. Columns
     * are joined by "matchingCriteria", which defaults to AND; any value other than AND or OR adds
     * no criteria. Returns null when searchText is absent or empty.
     */
    public static Criteria getColumnSearchCriteria( ArrayList totalColumnList, JSONObject reqParams, ArrayList tableNames)
    {
        Criteria andCriteria = null;
        try
        {
            // fetching the requested parameters
            JSONObject searchTextJson = reqParams.has("searchText") ? reqParams.getJSONObject("searchText") : null;
            JSONObject searchCriteriaType = reqParams.has("searchCriteriaType") ? reqParams.getJSONObject("searchCriteriaType") : new JSONObject();
            String matchingCriteria = (reqParams.has("matchingCriteria") ? reqParams.getString("matchingCriteria") : "AND");
        
            if(searchTextJson!= null && searchTextJson.length()>0)
            {
                for (int i = 0; i < totalColumnList.size(); i++)
                {
                    Properties attributeProperties = (Properties) totalColumnList.get(i);
                    
                    Integer id = (Integer) attributeProperties.get("ATTRIB_ID");
                    String table = (String) attributeProperties.get("TABLE_NAME");
                    Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");

                    String attribColumnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
                    if (!relationalType.equals(new Integer(1)))
                    {
                        if (searchTextJson.has(attribColumnName))
                        {
                            try
                            {
                                String searchText = searchTextJson.getString( attribColumnName );
                                // Escaping runs before the '*' markers below are added, so the
                                // markers themselves are never escaped.
                                searchText = DBUtil.escapeDBWildChars(searchText);
                                // The comparator falls back to 2 when the column has no entry or
                                // holds -1.
                                Integer criteriaFlag = searchCriteriaType.optInt( attribColumnName, -1) != -1 ?  searchCriteriaType.getInt( attribColumnName) : 2;
                                // Empty text is skipped here, which keeps charAt(0) and
                                // charAt(len-1) below in range.
                                if(searchText != null && searchText.equalsIgnoreCase("") != true){
                                	
                                    int len = searchText.length();
                                    // Each '*' already at an edge is doubled and a bare term gets
                                    // one on each side, e.g. "abc" -> "*abc*", "ab*" -> "ab**",
                                    // "*ab" -> "**ab", "*ab*" -> "**ab**", and "*" -> "***".
                                    if(searchText.charAt(0) == '*' && searchText.charAt(len-1) == '*'){
                                    	
                                    	searchText = "*" + searchText +"*";
                                    }
                                    else if(searchText.charAt(len-1) == '*' ){
                                    	
                                    	searchText = searchText + "*";
                                    }
                                    else if(searchText.charAt(0) == '*'){
                                    	
                                    	searchText = "*" + searchText;
                                    }
                                    else{
                                    	
                                    	searchText = "*" + searchText +"*";
                                    }
                                    
                                    Criteria crit = new Criteria(Column.getColumn(table,attribColumnName), searchText, criteriaFlag.intValue());
                                    // Tables are added without duplicates so the caller joins each
                                    // one once.
                                    if (!tableNames.contains(table))
                                    {
                                        tableNames.add(table);
                                    }
                                    //createCriteria for the searchText on column
                                    if (matchingCriteria.equalsIgnoreCase("AND"))
                                    {
                                        //Anding
                                        if (andCriteria == null)
                                        {
                                            andCriteria = crit;
                                        }
                                        else
                                        {
                                            andCriteria = andCriteria.and(crit);
                                        }
                                    }
                                    else if (matchingCriteria.equalsIgnoreCase("OR"))
                                    {
                                        //Or criteria to be made for all columns.
                                        if (andCriteria == null)
                                        {
                                            andCriteria = crit;
                                        }
                                        else
                                        {
                                            andCriteria = andCriteria.or(crit);
                                        }
                                    }
                                }
                            }
                            catch(JSONException ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return andCriteria;
    }
    
    /**
     * building the query and fetching the result rows from the table for rendering
     */
    public static JSONObject getResultRows(Long generationId, String baseTableName, String resultTableName, ArrayList tableNames, ArrayList columnList,
            JSONArray attributeList, ArrayList onClickTextAttributeList, Criteria crit, JSONObject sortAttributeProp, boolean ascending, int startIndex, int numOfObjects, 
            JSONObject multipleValuesSids, boolean isRelationTypeExists, String tableKey, String isMemberOfOrMembers, HashMap memberBasedCriteriaMap,
            Integer reportId, Long loginId, ArrayList<String> uniqIdList, ArrayList<Column> managerColumns)
    {
        JSONObject resultRows = new JSONObject();
        Connection connection = null;
        DataSet dataSet = null;
        try
        {
        	//Variable to check if the results are present in a temp table
        	Boolean isTempTableResult = Boolean.FALSE; 
            
            // Get the Table object of the given table name
            Table baseTable = Table.getTable(baseTableName);
            // Instantiate the SelectQuery object by passing the baseTable
            SelectQuery query = new SelectQueryImpl(baseTable);

            for(int i =0; i < tableNames.size(); i++){
            	String table = (String)tableNames.get(i);
            	String tableUniqueKey = tableKey;
            	// The linked member table is joined on the back link or front link id
            	// depending on the direction of the membership.
            	if(table.equalsIgnoreCase("ADSMLinkedAttrMemberDetails")){
            		
            		if(isMemberOfOrMembers.equalsIgnoreCase("memberOf")){
            			
            			tableUniqueKey = "BACKLINK_OBJECT_ID";
            		}
            		else{
            			
            			tableUniqueKey = "FRONTLINK_OBJECT_ID";
            		}
            	}
            	Join join = new Join(baseTable, new Table(table), new String[]{tableKey},
                                                                  new String[]{tableUniqueKey}, 1);
            	query.addJoin(join);
            }
            
            if(ReportHandler.useTableName(resultTableName))
            {
            	if(AdvancedReportsUtil.getResultAvailableForGenerationId(generationId)!=null)
            	{
            		// A result table recorded for this generation id replaces the name passed in.
            		resultTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
            	}
            	isTempTableResult=Boolean.TRUE;
            }
            Column keyColumn  = Column.getColumn(baseTableName, tableKey);
            if(!columnList.contains(keyColumn)){
            	columnList.add(keyColumn);
            }
            Column distinctColumn = null;
            if(tableNames.contains("ADSMLinkedAttrMemberDetails")){
	            for(int i=0; i<columnList.size(); i++){
	            	Column column = (Column) columnList.get(i);
	            	if(column.getColumnName().equalsIgnoreCase("UNIQUE_ID")){
	            		// With the linked member table joined, the first UNIQUE_ID column is
	            		// selected DISTINCT under the alias DISTINCT_UNIQUE_ID.
	            		distinctColumn = column.distinct();
	            		break;
	            	}
	            }
	            if(distinctColumn!=null){
	            	distinctColumn.setColumnAlias("DISTINCT_UNIQUE_ID");
	            }
	            // The DISTINCT column goes first in the select list, ahead of the key column
	            // appended above.
	            columnList.add(0, distinctColumn);
            }
            query.addSelectColumns(columnList);
            if(managerColumns.size() !=0 ){
	        	String userTableName = "ADSMUserGeneralDetails";
	        	String groupTableName = "ADSMGroupGeneralDetails";
	        	String dnCol = "MANAGER_DN";
	        	Join join = null;
	        	// For group reports the manager can be a user or a group, so both tables' DN and
	        	// manager columns are unioned into a derived ManagerTable joined on MANAGED_BY_DN.
	        	// Other reports join the base table to itself under the alias ManagerTable on
	        	// MANAGER_DN.
	        	if(baseTableName.equalsIgnoreCase(groupTableName)){
	        		dnCol = "MANAGED_BY_DN";
	        		SelectQuery userQuery = new SelectQueryImpl(Table.getTable(userTableName));
	        		userQuery.addSelectColumn(Column.getColumn(userTableName, "DISTINGUISHED_NAME"));
	        		SelectQuery groupQuery = new SelectQueryImpl(Table.getTable(groupTableName));
	        		groupQuery.addSelectColumn(Column.getColumn(groupTableName, "DISTINGUISHED_NAME"));
	        		
	        		for(Column col: managerColumns){
	        			String colName = col.getColumnName();
	        			userQuery.addSelectColumn(Column.getColumn(userTableName, colName));
	        			groupQuery.addSelectColumn(Column.getColumn(groupTableName, colName));
	        		}
	        		
	        		UnionQueryImpl impl = new UnionQueryImpl(userQuery, groupQuery, true);
	        		DerivedTable managerResultTable = new DerivedTable("ManagerTable",impl);
	        		join = new Join(Table.getTable(baseTableName), managerResultTable, new String[] {dnCol}, new String[] {
	        		"DISTINGUISHED_NAME" }, 1);
	        	}
	        	else{
		        	join = new Join(baseTable, new Table(baseTableName,"ManagerTable"), new String[] {dnCol}, new String[] {
		        			"DISTINGUISHED_NAME" }, 1);
	        	}
	        	query.addJoin(join);
	        	query.addSelectColumns(managerColumns);
        	}
            
            if(crit != null){
            	query.setCriteria(crit);
            }
            
            SelectQuery subInnerQuery = new SelectQueryImpl(Table.getTable(resultTableName));
            subInnerQuery.addSelectColumn(Column.getColumn(resultTableName, tableKey));
            
            // Only the shared result table holds several generations and needs the
            // REPORT_GENERATION_ID filter; a temp result table is read in full.
            if(!isTempTableResult){
                Criteria resultTableCriteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
                subInnerQuery.setCriteria(resultTableCriteria);
            }
            
            // A startIndex of -1 turns paging off and returns every matching row.
            if(startIndex != -1){
            	query.setRange(new Range(startIndex, numOfObjects));
            }
            if(sortAttributeProp != null && sortAttributeProp.getString("TABLE_NAME") != null){
	            SortColumn sortcolumn = new SortColumn(new Column(sortAttributeProp.getString("TABLE_NAME"),sortAttributeProp.getString("ATTRIB_COLUMN_NAME")), ascending);
	       	    query.addSortColumn(sortcolumn);
            }
            
            // A second ascending sort on the key gives rows with equal sort values a fixed order
            // across pages; it is left out when the key is already the sort column.
            if(tableKey.equalsIgnoreCase(sortAttributeProp.getString("ATTRIB_COLUMN_NAME")) == false){
            	SortColumn sortcolumn2 = new SortColumn(new Column(baseTableName, tableKey), true);
                query.addSortColumn(sortcolumn2);
            }

            DerivedTable derivedTable = new DerivedTable(resultTableName,subInnerQuery);
            // The base rows are limited to keys present in the result subquery, joined on
            // tableKey.
            query.addJoin(new Join(Table.getTable(baseTableName), derivedTable, new String[] {tableKey}, new String[] {
                    tableKey }, 2));
            
            // A non-empty map must hold the Boolean "isMembersBasedListPresent", because it is
            // unboxed here.
            if(memberBasedCriteriaMap!=null && !memberBasedCriteriaMap.isEmpty() && (Boolean)memberBasedCriteriaMap.get("isMembersBasedListPresent")){
            	CustomReportUtil.updateQueryForMemberOfCriteria(query, resultTableName, isMemberOfOrMembers, (ArrayList)memberBasedCriteriaMap.get("memberbasedCritList"));
            }

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query, connection);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
            
            // UI value cases are worked out once per query and reused for every row.
            ArrayList<Integer> uIValueCases = new ArrayList<>();
            ListenerUtil.fillUIValueCases(attributeList,reportId,uIValueCases);
            
            while (dataSet.next())
            {
                JSONObject resultTable = new JSONObject();
                fillResult(dataSet, resultTable, attributeList,rb,loginId,uIValueCases,"default");
                // The key column's position is looked up here, after the DISTINCT column was
                // inserted at index 0, so the shift is already counted; DataSet indexes are
                // 1-based, hence the +1.
                Object guid = dataSet.getValue(columnList.indexOf(keyColumn)+1);
                
                if(guid != null){
                	resultTable.put(tableKey, guid);
                }

                // Each key gets an empty object in multipleValuesSids, which is filled elsewhere.
                if(isRelationTypeExists){

                		multipleValuesSids.put(guid.toString(), new JSONObject());
                }
                
                uniqIdList.add(guid.toString());
                
                fillResult(dataSet, resultTable, onClickTextAttributeList);
                

                // On-click properties are built after both fills and after the key is stored in
                // the row.
                fillOnClickProp(onClickTextAttributeList,resultTable, tableKey);
                
                // Rows are keyed by the key value's string, so a repeated key overwrites the
                // earlier row, while uniqIdList above keeps every occurrence in result order.
                resultRows.put(guid.toString(), resultTable);
            }
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closing the dataset and connection
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        // If an exception is thrown, the rows collected before it are still returned.
        return resultRows;
    }
    
    /**
     * Fills the placeholder shown for a column without a value, keyed by the attribute id as a
     * string. Counter and date columns get "0", IS_DELETED gets "1" and ACCOUNT_EXPIRY_DATE gets
     * "-2". The three overloads must keep the same mapping.
     */
    public static void fillDefaultValue(Integer attributeId, String columnName, JSONObject result, AdventNetResourceBundle rb){
    	String value = "-";
    	if(columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")){
    		value = "0";
    	}
    	else if(columnName.equalsIgnoreCase("MESSAGE_SIZE") || columnName.equalsIgnoreCase("LOCK_OUT_TIME") || 
    			columnName.equalsIgnoreCase("LOGON_COUNT") || columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE") ||
    			columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD") || columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")
    			|| columnName.equalsIgnoreCase("PASSWORD_LAST_SET") || columnName.equalsIgnoreCase("EXCHANGE_SERVER_VERSION")
        		|| columnName.equalsIgnoreCase("MOBILE_SERVICE_FLAG")){
    		value = "0";
    	}
    	else if(columnName.equalsIgnoreCase("LOGON_TO")){
    		value = rb.getString("admp.reports.user.customized_column_values.logonto.all_workstations");
    	}
    	else if(columnName.equalsIgnoreCase("IS_DELETED")){
    		value = "1";
    	}
		else if(columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")){
    		value = "-2";
    	}
    	result.put(Integer.toString(attributeId),value);
    }
    
    /**
     * Same mapping as the JSONObject overload, keyed by the Integer attribute id.
     */
    public static void fillDefaultValue(Integer attributeId, String columnName, HashMap result, AdventNetResourceBundle rb){
    	String value = "-";
    	if(columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")){
    		value = "0";
    	}
    	else if(columnName.equalsIgnoreCase("MESSAGE_SIZE") || columnName.equalsIgnoreCase("LOCK_OUT_TIME") || 
    			columnName.equalsIgnoreCase("LOGON_COUNT") || columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE") ||
    			columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD") || columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")
    			|| columnName.equalsIgnoreCase("PASSWORD_LAST_SET") || columnName.equalsIgnoreCase("EXCHANGE_SERVER_VERSION")
        		|| columnName.equalsIgnoreCase("MOBILE_SERVICE_FLAG")){
    		value = "0";
    	}
    	else if(columnName.equalsIgnoreCase("LOGON_TO")){
    		value = rb.getString("admp.reports.user.customized_column_values.logonto.all_workstations");
    	}
    	else if(columnName.equalsIgnoreCase("IS_DELETED")){
    		value = "1";
    	}
		else if(columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")){
    		value = "-2";
    	}
    	result.put(attributeId,value);
    }
    
    /**
     * Same mapping keyed by the Integer id, and the only overload that falls back to the default
     * bundle when rb is null.
     */
    public static void fillDefaultValue(Integer attributeId, String columnName, Hashtable result, AdventNetResourceBundle rb, String viewOf){
    	String value = "-";
    	if(rb == null){
    		rb = ResourceBundleMgr.getInstance().getBundle();
    	}
    	if(columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")){
    		value = "0";
    	}
    	else if(columnName.equalsIgnoreCase("MESSAGE_SIZE") || columnName.equalsIgnoreCase("LOCK_OUT_TIME") || 
    			columnName.equalsIgnoreCase("LOGON_COUNT") || columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE") ||
    			columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD") || columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")
    			|| columnName.equalsIgnoreCase("PASSWORD_LAST_SET") || columnName.equalsIgnoreCase("EXCHANGE_SERVER_VERSION")
        		|| columnName.equalsIgnoreCase("MOBILE_SERVICE_FLAG")){
    		value = "0";
    	}
    	else if(columnName.equalsIgnoreCase("LOGON_TO")){
    		value = rb.getString("admp.reports.user.customized_column_values.logonto.all_workstations");
    	}
    	else if(columnName.equalsIgnoreCase("IS_DELETED")){
    		value = "1";
    	}
		else if(columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")){
    		value = "-2";
    	}
    	result.put(attributeId,value);
    }
    
    /**
     * Delegates with the trailing flag set to false.
     */
    public static void fillResult(DataSet dataSet, JSONObject result, JSONArray attributeList, AdventNetResourceBundle rb,Long loginId,ArrayList<Integer> uIValueCases,String viewOf){
    	fillResult(dataSet, result, attributeList, rb, loginId, uIValueCases, viewOf, Boolean.FALSE.booleanValue());
    }
    
}
