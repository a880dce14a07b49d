/*
 * Builds and runs paged report queries: each selects columns from a base table, joins any extra
 * tables on a shared key column, and joins a derived table of keys taken from a result table for
 * one report generation. Each fetched row becomes a JSON object or a map. Both getResultRows
 * overloads append the key column to the caller's columnList, so the list passed in is changed,
 * and the key's position in that list is used to read the key back from each row. The JSON
 * overload also pulls click-through columns from the report's ONCLICK_TEXT and can replace the
 * generation subquery with an intersect subquery built from rvcFiltersArray. Errors are printed,
 * the rows gathered so far are returned, and the data set and connection are handed to DBUtil for
 * closing in a finally block.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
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
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.util.DBUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReplicationReportResultUtil extends ReportResultUtil {

    private static Logger reportLogger = Logger.getLogger(ReplicationReportResultUtil.class.getName());
    public static int CRV_COLUMN_LIMIT_SIZE = 5; 
    public static String TABLE_KEY = "UNIQUE_ID"; 
     

    /**
     * Returns one JSON object per row of the page: fillResult fills the attribute values,
     * fillonClickParams adds the click-through parameters, and the key value is stored under
     * uniqueColumn. When isRelationTypeExists is set, each row's key also gets an empty JSONObject
     * in multipleValuesSids.
     */
    public static JSONArray getResultRows(Long generationId, String baseTableName, String resultTableName, ArrayList tableNames, ArrayList columnList, JSONArray attributeList, Criteria reportFilterCriteria, Criteria columnSearchCriteria, JSONObject sortAttributeProp,boolean ascending, int startIndex, int numOfObjects, JSONObject multipleValuesSids,boolean isRelationTypeExists,String tableKey,Integer reportId, Long loginId,JSONArray rvcFiltersArray, String uniqueColumn){

        JSONArray resultRows = new JSONArray();
        Connection connection = null;
        DataSet dataSet = null;
        try{
            Table baseTable = Table.getTable(baseTableName);
            SelectQuery query = new SelectQueryImpl(baseTable);

            // The report's ONCLICK_TEXT decides which extra columns must be fetched so click
            // parameters can be built for each row.
            Row reportRow = ReportHandler.getReportDetailsRow(reportId);
            String onClickText = (String)reportRow.get("ONCLICK_TEXT");
            JSONObject onClickTextJSON = getOnClickTextAttribsJSON(onClickText);
        	JSONArray onClickTextAttribJSON = onClickTextJSON.optJSONArray("onClickJSON");
        	String onClickAction = onClickTextJSON.optString("action");
        if(onClickTextAttribJSON!=null){
			for(int jsonitr=0; jsonitr<onClickTextAttribJSON.length(); jsonitr++){
				JSONObject attribJSON = (JSONObject)onClickTextAttribJSON.get(jsonitr);
                    String table = attribJSON.getString("TABLE_NAME");
                    // ADSMFolderDetails attributes are read from the base table itself, so that
                    // name is mapped to baseTableName and never joined.
                    if(table.equalsIgnoreCase("ADSMFolderDetails")){
                        table = baseTableName;
                    }
                    String columnName = attribJSON.getString("ATTRIB_COLUMN_NAME");
                        Column column = new Column(table,columnName);
						// Duplicates are skipped so a column already selected or a table already
						// joined is not added twice; the base table never goes into tableNames
						// because it is the query's root.
						if(!columnList.contains(column)){
                            columnList.add(column);
                        }
						if(!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName)){
                            tableNames.add(table);
                        }
                }
            }

            for (int i = 0; i < tableNames.size(); i++) {
                String table = (String) tableNames.get(i);
                // Each extra table is joined with join type 1, matching tableKey on both sides.
                Join join = new Join(baseTable, (new Table(table)), new String[]{tableKey}, new String[]{tableKey}, 1);
                query.addJoin(join);
            }
            // The key column is taken from uniqueColumn here, not tableKey, and is appended to
            // columnList if absent so its value can be read back per row.
            Column keyColumn = Column.getColumn(baseTableName, uniqueColumn);
            if(!columnList.contains(keyColumn)){
                columnList.add(keyColumn);
            }
             query.addSelectColumns(columnList); 
             if(columnSearchCriteria!=null){
                 query.setCriteria(columnSearchCriteria);
             }
             SelectQuery subInnerQuery = null;

             // With RVC filters the subquery comes from getIntersectSubquery and
             // reportFilterCriteria is not applied; otherwise it selects the distinct keys of the
             // result table whose REPORT_GENERATION_ID is compared with generationId, narrowed
             // further by reportFilterCriteria when one is given.
             if(rvcFiltersArray.length()>0 ){
                 subInnerQuery = getIntersectSubquery(rvcFiltersArray,resultTableName,generationId,tableKey);
             }
             else{
                 subInnerQuery = new SelectQueryImpl(Table.getTable(resultTableName));
                 subInnerQuery.addSelectColumn(Column.getColumn(resultTableName, tableKey).distinct());
                 Criteria resultTableCriteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
                 if(reportFilterCriteria != null) {
                    resultTableCriteria = resultTableCriteria.and(reportFilterCriteria);
                 }
                 subInnerQuery.setCriteria(resultTableCriteria);
             }

             // A startIndex of -1 turns paging off; otherwise, for example, startIndex 50 and
             // numOfObjects 25 set a Range starting at 50 with 25 rows.
             if (startIndex != -1) {
                query.setRange(new Range(startIndex, numOfObjects));
            }
            // The chosen sort column comes first, and the result table's tableKey is added as a
            // second ascending sort so rows with equal sort values keep the same order from page
            // to page.
            if(sortAttributeProp!=null && sortAttributeProp.getString("TABLE_NAME") != null){
                SortColumn sortcolumn = new SortColumn(new Column(sortAttributeProp.getString("TABLE_NAME"),sortAttributeProp.getString("ATTRIB_COLUMN_NAME")),ascending);
                query.addSortColumn(sortcolumn);
                sortcolumn = new SortColumn(resultTableName,tableKey,true);
                query.addSortColumn(sortcolumn);  
            }
            // The subquery is wrapped as a derived table named resultTableName and joined to the
            // base table on tableKey with join type 2, unlike the type-1 joins used for the extra
            // tables.
            DerivedTable derivedTable = new DerivedTable(resultTableName, subInnerQuery);
            query.addJoin(new Join(Table.getTable(baseTableName),derivedTable,new String[]{tableKey},new String[]{tableKey},2));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();

            relationalAPI.getDBAdapter().getSQLGenerator().getSQLForSelect(query);

            dataSet = relationalAPI.executeQuery(query,connection);

            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			ArrayList<Integer> uIValueCases = new ArrayList<Integer>();
            ArrayList<Integer> enumValues = new ArrayList<Integer>();
            while(dataSet.next()){
                JSONObject resultTable = new JSONObject();

				fillResult(dataSet,resultTable, attributeList, rb, loginId, uIValueCases, "default");
				fillonClickParams(dataSet,resultTable,onClickTextAttribJSON,rb, loginId, onClickAction,tableKey);
                // DataSet values are read by 1-based position in the select list, so the key's
                // index in columnList is shifted by one: with columnList [A, B] and the key
                // appended third, indexOf gives 2 and getValue(3) is read.
                Object guid = dataSet.getValue(columnList.indexOf(keyColumn)+1);
                if(guid != null){
                    resultTable.put(uniqueColumn, guid);
                }
                if(isRelationTypeExists){
                    multipleValuesSids.put(guid.toString(), new JSONObject());
                }
                resultRows.put(resultTable);
            }
        }
         catch(Exception e){
            e.printStackTrace();
        }finally{
             DBUtil.closeDataSetAndConnection(dataSet,connection);
        }
        return resultRows;
    }


    /**
     * Uses the same query shape as the JSON overload but builds plain maps: there are no
     * click-through columns, no report filter and no RVC subquery, and the key column is tableKey
     * itself. Each row map gets the key under tableKey and, when objectClass is not empty,
     * OBJECT_CLASS set to objectClass.
     */
    public static ArrayList getResultRows(Long generationId,String baseTableName,String resultTableName,ArrayList tableNames,ArrayList columnList,JSONArray attributeList,ArrayList onClickTextAttributeList,Criteria crit,JSONObject sortAttributeProp,boolean ascending, int startIndex, int numOfObjects,Hashtable multipleValuesSids,boolean isRelationTypeExists,String tableKey,Integer reportId, Long loginId,String objectClass){
        ArrayList resultRows = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        try{
            Table baseTable = Table.getTable(baseTableName);
            SelectQuery query = new SelectQueryImpl(baseTable);
            for (int i = 0; i < tableNames.size(); i++) {
                String table = (String) tableNames.get(i);
                Join join = new Join(baseTable, (new Table(table)), new String[]{tableKey}, new String[]{tableKey}, 1);
                query.addJoin(join);
            }
            Column keyColumn = Column.getColumn(baseTableName, tableKey);
            if(!columnList.contains(keyColumn)){
                columnList.add(keyColumn);
            }
             query.addSelectColumns(columnList); 
             if(crit!=null){
                 query.setCriteria(crit);
             }
             SelectQuery subInnerQuery = new SelectQueryImpl(Table.getTable(resultTableName));
             subInnerQuery.addSelectColumn(Column.getColumn(resultTableName, tableKey).distinct());
             // Only the generation filter narrows this subquery; crit applies to the outer query.
             Criteria resultTableCriteria = new Criteria(Column.getColumn(resultTableName, "REPORT_GENERATION_ID"), generationId, 0);
             subInnerQuery.setCriteria(resultTableCriteria);
             if (startIndex != -1) {
                query.setRange(new Range(startIndex, numOfObjects));
            }
            // No tie-break sort on the key is added here, unlike the JSON overload.
            if(sortAttributeProp!=null && sortAttributeProp.getString("TABLE_NAME") != null){
                SortColumn sortcolumn = new SortColumn(new Column(sortAttributeProp.getString("TABLE_NAME"),sortAttributeProp.getString("ATTRIB_COLUMN_NAME")),ascending);
                query.addSortColumn(sortcolumn);  
            }
            DerivedTable derivedTable = new DerivedTable(resultTableName, subInnerQuery);
            query.addJoin(new Join(Table.getTable(baseTableName),derivedTable,new String[]{tableKey},new String[]{tableKey},2));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(query,connection);
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
			ArrayList<Integer> uIValueCases = new ArrayList<Integer>();
			// uIValueCases is filled once for the report before the loop and reused for every row.
			ListenerUtil.fillUIValueCases(attributeList,reportId,uIValueCases);
            while(dataSet.next()){
                HashMap resultTable = new HashMap();

				fillResult(dataSet,resultTable, attributeList, rb, loginId, uIValueCases, false, "");
                Object guid = dataSet.getValue(columnList.indexOf(keyColumn)+1);
                if(guid != null){
                    resultTable.put(tableKey, guid);
                }

                if(!objectClass.equals("")){
                    resultTable.put("OBJECT_CLASS", objectClass);
                }
                if(isRelationTypeExists){
                    // multipleValuesSids gets an empty Hashtable per key; the key is cast to
                    // String, so the key column must hold strings whenever this flag is set.
                    multipleValuesSids.put((String)guid, new Hashtable());
                }
                resultRows.add(resultTable);
            }
        }
         catch(Exception e){
        	 e.printStackTrace();
         }
         finally
         {
             DBUtil.closeDataSetAndConnection(dataSet,connection);
         }
        return resultRows;
    }

}
