package com.adventnet.sym.adsm.common.webclient.audit;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGenerator;
import com.adventnet.sym.adsm.common.server.querygenerator.QueryGeneratorFactory;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.webclient.util.AuditUtil;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class HDTAuditReportAction extends DispatchAction {
    
    static AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    static String[] creationIds = new String[] { "6001", "6002", "2006" , "5004" , "10015"};
    private static final long[] CREATION_ACTION_IDS = {1002L, 1003L, 1080L, 1081L, 1045L, 1056L, 1060L, 1061L, 50102L, 50103L, 60102L, 60152L, 60157L, 60802L};
    private static final long[] DELETION_ACTION_IDS = {1046L, 1100L, 1200L, 1052L, 1071L, 51027L};
    private static final long[] RESTORATION_ACTION_IDS = {1068L, 1075L,1087L, 1082L};
	public static final Integer[] htmlNoEscapeListIds =  {11149};
    private static volatile HDTAuditReportAction instance = null;

    public static HDTAuditReportAction getInstance() {
        if(instance == null) {
            synchronized(HDTAuditReportAction.class) {
                if(instance == null) {
                    instance = new HDTAuditReportAction();
                }
            }
        }
        return instance;
    }    
    
    
    /**
     * Collects the distinct action names, categories and module names for the time window and
     * selected login ids, keyed as "nameList", "categoryList" and "moduleList". The paging,
     * sorting, attribute and criteria arguments are not used here.
     */
    public static Hashtable getActionList(Long[] selectedHDT,long fromTime,long toTime,ArrayList attributeList,int startIndex, int range, boolean ascending, String sortColumn,Criteria criteria,boolean isArchiveTable,Long archiveTime,AdventNetResourceBundle rb){
        
        Hashtable<String,ArrayList> actionList=new Hashtable<String,ArrayList>();
        // Archive tables carry the archive time as a suffix, for example an archive time of 1700
        // gives "ADSMAuditDetails_1700".
        String auditDetailsTable = isArchiveTable ? "ADSMAuditDetails_" + archiveTime : "ADSMAuditDetails";        
        Criteria crit=new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), fromTime, 4);
        crit=crit.and(new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), toTime, 6));       
        int hdtLen=selectedHDT.length;
        // An empty login id array means no login filter, so every login id in the window is
        // included.
        if(hdtLen>0){
            crit=crit.and(new Criteria(Column.getColumn(auditDetailsTable,"LOGIN_ID"),selectedHDT,8));            
        }
        ArrayList actionNameList=getAuditSearchValues(auditDetailsTable,"ACTION_NAME",crit);
        actionList.put("nameList", actionNameList);
        ArrayList categoryList=getAuditSearchValues(auditDetailsTable,"ACTION_CATEGORY",crit);
        actionList.put("categoryList", categoryList);                
        ArrayList moduleList=getAuditSearchValues(auditDetailsTable,"MODULE_NAME",crit);
        actionList.put("moduleList", moduleList);
        return actionList;
    }   
    
    public static ArrayList getAuditSearchValues(String tableName,String columnName, Criteria crit){
        
        ArrayList<String> nameList = new ArrayList();
        ArrayList<String> duplicateCheck = new ArrayList();
        Connection connection = null;
        DataSet dataSet = null;
        String value = null;
        try {                        
            SelectQuery query = new SelectQueryImpl(new Table(tableName));                        
            query.setCriteria(crit);
            query.addSelectColumn(Column.getColumn(tableName, columnName).distinct());                                
            // The distinct select collapses repeated raw values in SQL; a second pass below
            // collapses different keys that resolve to the same display text.
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(query, connection);
            // Null values are skipped before resolving, so they never appear in the list.
            while (dataSet.next()) { 
                if(dataSet.getValue(1) == null) {
                    continue;
                }
                String keyValue = (String) dataSet.getValue(1);
                // Entries are compared by resolved display text, so two keys that render
                // identically count as one entry in the list.
                value = rb.getString((String) dataSet.getValue(1));
                if(!duplicateCheck.contains(value)){
                    nameList.add(keyValue);
                    duplicateCheck.add(value);
                }else{
                    // prefer the dotted resource key over a key with the same display text
                    if(!nameList.contains(keyValue)){
                        // Looks up the display text itself as an entry; this only finds a match
                        // when an earlier row stored a plain key equal to its own resolved text,
                        // which is then swapped for the dotted key.
                        int index = nameList.indexOf(value);
                        if(keyValue.contains(".")&&index != -1){
                            nameList.remove(index);
                            nameList.add(keyValue);
                    	}
                    }
                }
            }            
        } catch (Exception ex) {
            // Any query or lookup failure is printed and swallowed; the caller then gets whatever
            // was collected so far, possibly an empty list.
            ex.printStackTrace();
        }finally{
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return nameList;
    }
    
    /**
     * Builds the report criteria: optional search criteria ANDed with a domain filter over the
     * objects table. Returns null if anything throws before the criteria is assigned.
     */
    public static Criteria getCriteria(HttpServletRequest request,DynaActionForm bean,ArrayList attributeList,AdventNetResourceBundle rb, String search, ArrayList<String> authorizedDomainNamesList,String objsTable,boolean isArchive,Long archiveTime){        
        HttpSession session=request.getSession();
        Criteria crit=null;
        try{
            Criteria domainCriteria = new Criteria(Column.getColumn(objsTable,"OBJECT_DOMAIN"), authorizedDomainNamesList.toArray(), 8);
            ArrayList<String> o365WaadTenatIdList =  O365MgmtHandler.getO365WaadTenantIdList((ADMPAuthObject) (session.getAttribute("ADMP_AUTH_OBJECT")));
            if(o365WaadTenatIdList != null && o365WaadTenatIdList.size() > 0){
                // Objects whose domain is one of the session's tenant ids also pass the domain
                // filter, alongside the authorized domain names.
                domainCriteria = domainCriteria.or(new Criteria(Column.getColumn(objsTable,"OBJECT_DOMAIN"), o365WaadTenatIdList.toArray(), 8));
            }
            // Throws if search is null; that exception is caught below and leaves crit null.
            if(search.equalsIgnoreCase("true")){
                crit=AuditUtil.getSearchCriteria(request,bean,attributeList, isArchive, archiveTime, rb);
            }
            if(crit == null) {
                crit = domainCriteria;
            } else {
                crit = crit.and(domainCriteria);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }        
        return crit;
    }    
    
    public static int getCount(Long[] hdtArray,long fromTime,long toTime, Criteria crit){
        return getCount(hdtArray, fromTime, toTime, crit, false, null);
    }
   
    /**
     * Counts audit rows joined to their object rows within the time window. Returns 0 on failure
     * or when the count comes back null.
     */
    public static int getCount(Long[] hdt, long fromTime, long toTime, Criteria cr, boolean isArchiveTable, Long archiveTime){
        int count = 0;
        try{                            
            String auditDetailsTable = isArchiveTable ? "ADSMAuditDetails_" + archiveTime : "ADSMAuditDetails";          
            String auditObjsTable = isArchiveTable ? "ADSMAuditObjs_" + archiveTime : "ADSMAuditObjs";          
            SelectQuery sq = new SelectQueryImpl(Table.getTable(auditDetailsTable));
            Criteria crit= new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), toTime, 6);
            // A fromTime of 0 leaves the lower bound open here, unlike getSelectQuery, which
            // always applies it.
            if(fromTime !=0) {
                crit=crit.and(new Criteria(Column.getColumn(auditDetailsTable,"AUDIT_TIME"),fromTime,4));            
            }
            int hdtLen=hdt.length;
            if(hdtLen>0){
                crit=crit.and(new Criteria(Column.getColumn(auditDetailsTable,"LOGIN_ID"),hdt,8));            
            }
            if(cr!=null){
                crit=crit.and(cr);            
            }
            // Both tables are joined on AUDIT_ID, so the count reflects joined rows and not just
            // detail rows.
            Join join=new Join(Table.getTable(auditDetailsTable),Table.getTable(auditObjsTable),new String[]{"AUDIT_ID"},new String[]{"AUDIT_ID"},2);           
            Column col = Column.getColumn(auditDetailsTable, "AUDIT_ID").count();
            sq.addSelectColumn(col);
            sq.addJoin(join);
            sq.setCriteria(crit);           
            Integer tempCount = ((Integer) DBUtil.getCount(sq));
            if(tempCount!=null){
                count=tempCount;
            }
            System.out.println("count ::"+count);                        
        }catch(Exception ex){
            ex.printStackTrace();
        }        
        return count;
    }

    /**
     * Sums the counts from the live tables and from each table set named in additionalTables.
     * criteriaList must hold one criteria for the live tables at index 0, then one per additional
     * table in the same order, so its size must be at least additionalTables.size() + 1.
     */
    public static Integer getCountFromAllTables(Long[] hdt, long fromTime, long toTime, ArrayList criteriaList, List<String> additionalTables) {
       	Integer totalCount = 0;
        try{                                   
            Criteria criteria = (Criteria)criteriaList.get(0) ;  
            String auditDetailsTable = "ADSMAuditDetails"  ;          
            String auditObjsTable = "ADSMAuditObjs";          
            SelectQuery sq = getSelectQuery(auditDetailsTable, auditObjsTable, hdt, fromTime, toTime, criteria);
            // The same count column object is reused for every per-table query.
            Column col = Column.getColumn(null, "*").count();
            sq.addSelectColumn(col);
            Integer count = ((Integer) DBUtil.getCount(sq));
            totalCount = (count != null) ? count : 0;
            for(int k = 0 ; k<additionalTables.size() ; k++){
            	Criteria finalCrit = (Criteria)criteriaList.get(k+1);   
            	String auditTime = (String)additionalTables.get(k);          
                String detailsTable = "ADSMAuditDetails_"+auditTime  ;          
                String objsTable = "ADSMAuditObjs_"+auditTime;          
                SelectQuery selQuery = getSelectQuery(detailsTable, objsTable, hdt, fromTime, toTime, finalCrit);            
                selQuery.addSelectColumn(col);
                count = ((Integer) DBUtil.getCount(selQuery));
                // A null count from one table leaves the running total unchanged, so it counts as
                // zero.
                totalCount = (count != null) ? totalCount+count : totalCount;
            }            
            System.out.println("count from all tables ::"+totalCount);                        
        }catch(Exception ex){
            ex.printStackTrace();
        }        
        return totalCount;
    } 

    /**
     * Builds the joined details/objects query for one table pair with an inclusive time window;
     * the lower bound is applied even when fromTime is 0.
     */
    private static SelectQuery getSelectQuery(String auditDetailsTable, String auditObjsTable, Long[] hdt, long fromTime, long toTime, Criteria criteria){
        SelectQuery sq = new SelectQueryImpl(Table.getTable(auditDetailsTable)); 
        Criteria crit= new Criteria(Column.getColumn(auditDetailsTable, "AUDIT_TIME"), fromTime, 4);
        crit=crit.and(new Criteria(Column.getColumn(auditDetailsTable,"AUDIT_TIME"),toTime,6));
        int hdtLen=hdt.length;
        if(hdtLen>0){
            crit=crit.and(new Criteria(Column.getColumn(auditDetailsTable,"LOGIN_ID"),hdt,8));            
        }
        if(criteria!=null){
            crit=crit.and(criteria);
        }        
        Join join=new Join(Table.getTable(auditDetailsTable),Table.getTable(auditObjsTable),new String[]{"AUDIT_ID"},new String[]{"AUDIT_ID"},2);  
        sq.setCriteria(crit);
        sq.addJoin(join); 
        return sq;
    }

    /**
     * Returns the stored column name that matches case-insensitively, or null when there is no
     * match, so only known attribute columns can reach the ORDER BY.
     */
    private static String getSelectedColumnName(ArrayList attributeList, String columnName) {
        if (columnName == null) {
            return null;
        }
        for (Object attribute : attributeList) {
            String attribColumn = ((Properties) attribute).getProperty("ATTRIB_COLUMN_NAME");
            if (attribColumn != null && attribColumn.equalsIgnoreCase(columnName)) {
                return attribColumn;
            }
        }
        return null;
    }

    /**
     * Lists the TIME values of meta table rows not marked archived, as strings used for table name
     * suffixes. Throws, and is caught, if a TIME value is null.
     */
    private static List<String> getAdditionalAuditTableInfo() {
    	Connection connection = null;
        DataSet dataSet = null;
        List<String> addlAuditList = new ArrayList<>() ;
        try {  
        	Criteria crit  = new Criteria(Column.getColumn("ADSMAuditMetaTable", "IS_ARCHIVED"), false, 0);
        	SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSMAuditMetaTable"));  
        	sq.setCriteria(crit);
        	Column timeColumn = Column.getColumn("ADSMAuditMetaTable", "TIME").distinct();
        	sq.addSelectColumn(timeColumn);
        	RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);
            while (dataSet.next()) {
               Long time = (Long)dataSet.getValue(1);
               addlAuditList.add(time.toString());
            }
        } catch (Exception e) {
        	e.printStackTrace();
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return addlAuditList;
	}
    
    /**
     * Runs one select per table set, combines them into a paged union ordered by TIME, and returns
     * the rows under "resultList". The ascending and sortColumn arguments are ignored; the order
     * is always ascending by TIME. On failure the result has no "resultList" key.
     */
    public static Hashtable getRowsFromAllTables(Long[] selectedHDT,long fromTime,long toTime,ArrayList attributeList,int startIndex, int range, boolean ascending, String sortColumn,ArrayList criteriaList,List<String> additionalTables){
        
        Hashtable result = new Hashtable();
        ArrayList resultList =new ArrayList();        
        Connection connection=null;
        ResultSet rs=null;
        Statement stmt=null;
        try {
        	Criteria criteria = (Criteria)criteriaList.get(0) ;  
        	String auditDetailsTable = "ADSMAuditDetails"  ;          
            String auditObjsTable = "ADSMAuditObjs";          
            SelectQuery sq = getSelectQuery(auditDetailsTable, auditObjsTable, selectedHDT, fromTime, toTime, criteria);           
            int i=0;
            ArrayList selectColumnList = new ArrayList(), columnList = new ArrayList();
            Properties attributeProperties = null;
            String table="",columnName="";
            // Each attribute's column must be selected in the same order in every branch of the
            // union, so the columns line up across tables.
            for (i=0; i<attributeList.size(); i++) {
                attributeProperties = (Properties) attributeList.get(i);
                table = attributeProperties.getProperty("TABLE_NAME");
                columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                int attribId = (Integer) attributeProperties.get("ATTRIB_ID"); 
                Column column;
                // this attribute is aliased as TIME, the sort column of the union query
                if (attribId == 11146) { 
                    column = Column.getColumn(table, columnName,"TIME");
                    selectColumnList.add(column);
                } else {
					column = Column.getColumn(table, columnName);
					selectColumnList.add(column);
                }             						
            }
            // LOGIN_ID is appended last in every branch to keep the union column counts equal.
            selectColumnList.add(Column.getColumn(auditDetailsTable, "LOGIN_ID"));
            sq.addSelectColumns(selectColumnList);                       
			ArrayList <String> queryList = new ArrayList();
            queryList.add(RelationalAPI.getInstance().getSelectSQL(sq));
            for(int k = 0;k<additionalTables.size();k++){
             Criteria  finalCrit = (Criteria) criteriaList.get(k+1);
             String auditTime = (String) additionalTables.get(k);          
             String detailsTable = "ADSMAuditDetails_"+auditTime  ;          
             String objsTable = "ADSMAuditObjs_"+auditTime;          
             SelectQuery selQuery = getSelectQuery(detailsTable, objsTable, selectedHDT, fromTime, toTime, finalCrit);
             selectColumnList = new ArrayList();
             for (i=0; i<attributeList.size(); i++) {
                 attributeProperties = (Properties) attributeList.get(i);
                 // Attribute tables for an archive get the same suffix, for example
                 // "ADSMAuditObjs" with time 1700 becomes "ADSMAuditObjs_1700".
                 table = attributeProperties.getProperty("TABLE_NAME")+"_"+auditTime;
                 columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                 int attribId = (Integer) attributeProperties.get("ATTRIB_ID"); 
                 Column column;
                 if (attribId == 11146) { 
                     column = Column.getColumn(table, columnName,"TIME");
                     selectColumnList.add(column);
                 } else {
 					column = Column.getColumn(table, columnName);
 					selectColumnList.add(column);
                 }             						
             }   
             selectColumnList.add(Column.getColumn(detailsTable, "LOGIN_ID"));
             selQuery.addSelectColumns(selectColumnList);
             queryList.add(RelationalAPI.getInstance().getSelectSQL(selQuery));
            } 
           QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
   		   // Sorting is by the TIME alias, so an attribute with id 11146 has to be in
   		   // attributeList or the union query has nothing to order by.
   		   String queryString = queryGen.getUnionQuery(startIndex, range, "TIME", true, queryList,true);
           RelationalAPI relationalAPI = RelationalAPI.getInstance();
           connection = relationalAPI.getConnection();      
           stmt=connection.createStatement();
           rs = stmt.executeQuery(queryString);
           columnList = null;  
           while(rs.next()){
			   Hashtable resultHash=new Hashtable();			   
			   HDTAuditReportAction.fillResultHash(rs,resultHash,attributeList);				
			   resultList.add(resultHash);
		   }
           result.put("resultList",resultList);
        } catch(Exception ex) {
            ex.printStackTrace();
        }finally{
			try{
				if(rs!=null){
					rs.close();
					rs=null;
				}
			}catch(Exception e){}
			DBUtil.closeStmtAndConnection(stmt,connection);
        }
        return result;
    }

    /**
     * JSON variant of the union query. Every column is aliased as its name plus "_ALIAS", so the
     * sort can name a column that exists in every branch.
     */
    public static JSONArray getRowsFromAllTables(Long[] selectedHDT,long fromTime,long toTime,ArrayList attributeList,int startIndex, int range, boolean ascending, String sortColumn,ArrayList criteriaList,List<String> additionalTables, Long loginId){
        
        JSONArray resultList =new JSONArray();        
        Connection connection=null;
        ResultSet rs=null;
        Statement stmt=null;
        try {
        	Criteria criteria = (Criteria)criteriaList.get(0) ;  
        	String auditDetailsTable = "ADSMAuditDetails"  ;          
            String auditObjsTable = "ADSMAuditObjs";          
            SelectQuery sq = getSelectQuery(auditDetailsTable, auditObjsTable, selectedHDT, fromTime, toTime, criteria);           
            int i=0;
            ArrayList selectColumnList = new ArrayList(), columnList = new ArrayList();
            Properties attributeProperties = null;
            String table="",columnName="";
            for (i=0; i<attributeList.size(); i++) {
                attributeProperties = (Properties) attributeList.get(i);
                table = attributeProperties.getProperty("TABLE_NAME");
                columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                Column column = Column.getColumn(table, columnName,columnName+"_ALIAS");					
				selectColumnList.add(column);					
            }
            selectColumnList.add(Column.getColumn(auditDetailsTable, "LOGIN_ID"));
            sq.addSelectColumns(selectColumnList);                       
			ArrayList <String> queryList = new ArrayList();
            queryList.add(RelationalAPI.getInstance().getSelectSQL(sq));
            for(int k = 0;k<additionalTables.size();k++){
             Criteria  finalCrit = (Criteria) criteriaList.get(k+1);
             String auditTime = (String) additionalTables.get(k);          
             String detailsTable = "ADSMAuditDetails_"+auditTime  ;          
             String objsTable = "ADSMAuditObjs_"+auditTime;          
             SelectQuery selQuery = getSelectQuery(detailsTable, objsTable, selectedHDT, fromTime, toTime, finalCrit);
             selectColumnList = new ArrayList();
             for (i=0; i<attributeList.size(); i++) {
                 attributeProperties = (Properties) attributeList.get(i);
                 table = attributeProperties.getProperty("TABLE_NAME")+"_"+auditTime;
                 columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
                 Column column = Column.getColumn(table, columnName,columnName+"_ALIAS");					
 				 selectColumnList.add(column);	              						
             }   
             selectColumnList.add(Column.getColumn(detailsTable, "LOGIN_ID"));
             selQuery.addSelectColumns(selectColumnList);
             queryList.add(RelationalAPI.getInstance().getSelectSQL(selQuery));
            } 
           QueryGenerator queryGen = QueryGeneratorFactory.getInstance().getQueryGenerator();
           sortColumn = getSelectedColumnName(attributeList, sortColumn);
           // An unknown or null sort column falls back to "AUDIT_TIME_ALIAS", which only exists if
           // AUDIT_TIME is one of the attributes.
           sortColumn = (sortColumn == null) ? "AUDIT_TIME_ALIAS" : sortColumn+"_ALIAS" ;
   		   String queryString = queryGen.getUnionQuery(startIndex, range, sortColumn, ascending, queryList,true);
           RelationalAPI relationalAPI = RelationalAPI.getInstance();
           connection = relationalAPI.getConnection();      
           stmt=connection.createStatement();
           rs = stmt.executeQuery(queryString);
           columnList = null;  
           while(rs.next()){
			   JSONObject resultObj=new JSONObject();			   
			   HDTAuditReportAction.fillResultObj(rs,resultObj,attributeList,loginId);
			   // Every row is expected to carry an "OBJECT_ID" object; without it getJSONObject
			   // throws, the loop stops, and the rows collected so far are returned.
			   JSONObject valueObj = resultObj.getJSONObject("OBJECT_ID");
			   // Tags each row's object entry with the action that opens its audit details.
			   valueObj.put("ACTION_NAME","showAuditDetails");
			   resultList.put(resultObj);
		   }           
        } catch(Exception ex) {
            ex.printStackTrace();
        }finally{
			try{
				if(rs!=null){
					rs.close();
					rs=null;
				}
			}catch(Exception e){}
			DBUtil.closeStmtAndConnection(stmt,connection);
        }
        return resultList;
    }
}
