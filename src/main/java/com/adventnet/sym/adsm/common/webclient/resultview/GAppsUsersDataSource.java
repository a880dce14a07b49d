/*
 * Builds the table data for a Google Apps user report view. initDataSource reads the view's
 * configuration rows, fills SQL templates, runs the stored select query and renders each result
 * cell through a transformer class named in the column metadata. Configuration passes between
 * methods through instance fields: initBasicProperties sets the query keys and join key,
 * getSelectQueryTemplate replaces totalColumnList, and getCountQueryTemplate then reads that list,
 * so they must run in that order. Columns with relational type 1 are not read from the main query;
 * getMultipleValues gathers their values afterwards into multipleValueSids, keyed by each row's
 * OBJECT_ID. Callers read the results through getters that return the fields themselves.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.util.SelectQueryStringUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.IDataModel;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.resultview.TableViewQueryHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.RVColumnUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

public class GAppsUsersDataSource implements DataSource,TableDataSource
{

    /**
     * One HashMap per result row, keyed by "OBJECT_ID", by attribute ID for each rendered
     * non-relational column, and by "HELP_TEXT" when details holds one.
     */
    private List tableData;
    /**
     * Column metadata maps for the report view, replaced in getSelectQueryTemplate; each map
     * carries ATTRIB_COLUMN_NAME, ATTRIB_ID, RELATIONAL_TYPE, TRANSFORMER_CLASS and the other keys
     * read below.
     */
    private ArrayList totalColumnList;
    /**
     * Columns sent to the select template: the non-relational view columns plus any mandatory
     * attributes whose column name is not already present.
     */
    private ArrayList allColumnList;
    /**
     * Starts at 0 and stays 0 for export requests, because setCount runs only when isForExport is
     * false.
     */
    private Long totalResultCount;
    /**
     * Maps an OBJECT_ID to a Hashtable of attribute ID to an inner Hashtable holding "valuesList",
     * "isMoreLinkExists" and "valuesStr".
     */
    private Hashtable multipleValueSids ;
    private Hashtable details;
    private HashMap uniqueColumnIdentityMap;

    private RVReqParams reqParams;
    private DataObject dataObject;
    private String resultTableName;
    private String selectQueryKey;
    private String countQueryKey;
    private String tableJoinKey;
    private boolean isUnionQuery;
    private boolean isForExport=false;
    private boolean isForScheduler = false;
    private AdventNetResourceBundle rb;
    private Properties splCaseJoinDetails;
    /**
     * Column names already in allColumnList, used to skip duplicate mandatory attributes.
     */
    private ArrayList<String> distinctColumnAliasList;
    private ArrayList<String> adTableNames;
    private String splCaseJoinTableName= null;
    private ArrayList<String> delegatedLinkedDomainNames;

    /**
     * Creates every collection up front, so the collection getters return empty containers and the
     * count is 0 if they are called before initDataSource or after it fails.
     */
    public GAppsUsersDataSource()
    {
        allColumnList = new ArrayList();
        distinctColumnAliasList = new ArrayList<String>();
        adTableNames = new ArrayList<String>();
        multipleValueSids = new Hashtable();
        totalResultCount = 0L;
        totalColumnList = new ArrayList();
        tableData = new ArrayList();
        details = new Hashtable();
        uniqueColumnIdentityMap = new HashMap();
        delegatedLinkedDomainNames = new ArrayList<String>();
        splCaseJoinDetails = new Properties();
    }


    /**
     * Loads configuration, builds both query templates and fills tableData, totalResultCount and
     * multipleValueSids. Every exception is printed and swallowed, so a failure leaves the fields
     * partly filled instead of reaching the caller.
     */
    @Override
    public void initDataSource(AdventNetResourceBundle rb , RVReqParams reqParams, DataObject dataObject,boolean  isForExport,boolean isForScheduler)
    {
        IDataModel dataModel = null ;
       
        try
        {
        	int viewModelId = reqParams.getViewModelId();
        	// The fixed result table must be set before initProperties runs, because
        	// initBasicProperties copies it into details.
        	this.resultTableName = "GAppsUserReportResult";
            initProperties(rb,reqParams,dataObject,isForExport,isForScheduler);            
           
            String className = RVUtil.getClassNameForViewModelId(viewModelId);
            // The data model is created from the class name registered for the view model ID; a
            // bad name throws, and the outer catch then skips everything that follows.
            Class dataModelClass = Class.forName(className.trim());
            dataModel = (IDataModel)dataModelClass.newInstance();
            
            // The select template must be built first because it replaces totalColumnList, which
            // the count template then reads.
            HashMap selectQueryTemplateMap = getSelectQueryTemplate();         
            HashMap countQueryTemplateMap = getCountQueryTemplate();
            
            String tableJoinKey = (String)details.get("JOIN_TABLE_KEY");
            DataSet dataSet = null;
            Connection connection = null;
            boolean relationalTypePresent = false;
            
            // True for export or scheduled runs; passed to each renderCell call.
            boolean flag = (isForExport || isForScheduler)?true:false;
            try
            {
                RelationalAPI relationalAPI= RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                                               	                
                // Runs the SQL stored under selectQueryKey with the template values filled in; the
                // connection stays open until the finally block.
                dataSet = relationalAPI.executeQueryWithKey(selectQueryKey, selectQueryTemplateMap,connection);    
                HashMap rowData = null;
                while(dataSet.next())
                {
                    rowData = new HashMap();
                    // Stays null when the row has no OBJECT_ID.
                    Object guid = null;
                    if(dataSet.getValue("OBJECT_ID") != null)
                    {
                        rowData.put("OBJECT_ID", dataSet.getValue("OBJECT_ID"));
                        guid = dataSet.getValue("OBJECT_ID");
                    }
                    for(int index=0 ; index< totalColumnList.size();index++)
                    {
                        HashMap attributeProperties = (HashMap)totalColumnList.get(index);
                        String columnName = (String)attributeProperties.get("ATTRIB_COLUMN_NAME");
                        Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
                        Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");    
                        String transformerClassName = (String)attributeProperties.get("TRANSFORMER_CLASS");                        

                        // Relational type 1 columns hold several values per object and are filled
                        // later by getMultipleValues, so here they only raise the flag. The flag
                        // is declared outside the row loop and the column list is the same for
                        // every row, so any such column makes it true from the first row on and
                        // every row's OBJECT_ID is then registered.
                        if(relationalType.equals(new Integer(1)))
                        {	                  
                            relationalTypePresent = true;
                        }
                        else
                        {
                            if(dataSet.getValue(columnName) != null)
                            {
                                dataSet.getValue(columnName);                                 
                                HashMap inputMap = new HashMap();
                                inputMap.put("LOGIN_ID", reqParams.getLoginId());                                 
                                // A new transformer instance is created for each non-null cell,
                                // and its renderCell result becomes the stored value.
                                Transformers uiTransformer = (Transformers)(Class.forName(transformerClassName.trim()).newInstance());                                
                                rowData.put(attributeId, uiTransformer.renderCell(rb,columnName,dataSet.getValue(columnName), attributeProperties, inputMap,flag));       
                            }
                            else{
                            	// Null cells show "-" and skip the transformer.
                            	rowData.put(attributeId, "-");
                            }
                        }
                    }	                
                    if(relationalTypePresent)
                    {
                        // Hashtable rejects null keys, so a row without OBJECT_ID throws here, and
                        // the catch below stops reading further rows.
                        multipleValueSids.put(guid, new Hashtable());
                    }
                    
                    if(details.get("HELP_TEXT") != null)
                    {
                        rowData.put("HELP_TEXT", details.get("HELP_TEXT") );
                    }	                
                    
                    RVUtil.fillOnClickText((String)details.get("ONCLICK_SCRIPT"), rowData);
                    tableData.add(rowData);
                }	            

                // Export skips the count query, leaving totalResultCount at 0.
                if(!isForExport)
                {
                    setCount(countQueryKey, countQueryTemplateMap);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            finally
            {	                
                // Closed before getMultipleValues, which does its own persistence lookups.
                DBUtil.closeDataSetAndConnection(dataSet, connection);
            }
	        // Runs after the row loop so that multipleValueSids already holds every object ID
	        // whose related values are needed.
	        getMultipleValues(rb,totalColumnList,multipleValueSids,tableJoinKey,isForExport);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
        }          
    }

   

    /**
     * Works in two passes. The first loads rows from each related table for the collected object
     * IDs and groups their column values per object and attribute under "valuesList". The second
     * renders each list through the attribute's transformer and stores the text under "valuesStr"
     * together with an "isMoreLinkExists" flag. Errors are printed and the partly built map is
     * kept.
     */
    private void getMultipleValues(AdventNetResourceBundle rb , ArrayList attributeList,Hashtable multipleValuesSids, String tableKey,boolean isExport)
    {
        try
        {
        	// Tables already queried, so attributes that share a table cause only one lookup.
        	ArrayList checkList = new ArrayList();
        	logger.log(Level.FINE,"Get Mulitple value sids "+multipleValuesSids.size());
        	for (int i = 0; i < attributeList.size(); i++) {
        		HashMap attributeProp =  (HashMap) attributeList.get(i);
            	Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE");
            	// Any non-zero relational type triggers a lookup here, while the rendering pass
            	// below handles only type 1.
            	if (!relationalType.equals(new Integer(0))) {
                	String tableName = (String)attributeProp.get("TABLE_NAME");
                	if (!checkList.contains(tableName)) {
                		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	                    // Copies the registered object IDs into an array for the criteria; with no
	                    // IDs registered the array is empty.
	                    Object[] guids = new Object[multipleValuesSids.size()];
	                    int j=0;
	                    Enumeration e = multipleValuesSids.keys();
	                    while(e.hasMoreElements())
	                    {
	                        guids[j] = e.nextElement();
	                        j++;
	                    }
	                    Criteria crit = null;
	                    // Filters the related table's tableKey column, which is the JOIN_TABLE_KEY
	                    // from the view configuration, against the collected object IDs.
	                    crit = new Criteria(Column.getColumn(tableName, tableKey),guids , 8);
	                    
	                    sq.setCriteria(crit);      
	                    sq.addSelectColumn(Column.getColumn(tableName, "*"));         
	                    
	                    DataObject dataObj = (CommonUtil.getPersistence(new boolean[0])).get(sq);	                    
	                    if(!dataObj.isEmpty())
	                    {
	                        Iterator it = dataObj.getRows(tableName);
	                        while(it.hasNext())
	                        {
	                            Row r = (Row)it.next();
	                            // The related row's key value links it back to its entry in
	                            // multipleValuesSids.
	                            Object s = r.get(tableKey);
	                            // The attributes of attributeList that belong to this table, as
	                            // Properties carrying COLUMN_NAME and ATTRIB_ID.
	                            ArrayList tableValues = TableViewQueryHandler.getTableAttributes(attributeList, tableName);
	                            Hashtable attributeIds = (Hashtable)multipleValuesSids.get(s);
	                            for (int k = 0; k < tableValues.size(); k++) {
	                                 Properties props = (Properties)tableValues.get(k);
	                                 String columnName = (String)props.get("COLUMN_NAME");
	                                 int attribId = ((Integer)props.get("ATTRIB_ID")).intValue();
	                                 Hashtable multipleValues = (Hashtable)attributeIds.get(attribId);
	                                 // Inner tables are created on demand, so an attribute gets an
	                                 // entry only once a related row exists for that object.
	                                 if (multipleValues == null) {
	                                 	multipleValues = new Hashtable();
	                                 	attributeIds.put((Integer)props.get("ATTRIB_ID"),multipleValues);
	                                 }
	                                 ArrayList values = (ArrayList)multipleValues.get("valuesList");
	                                 if (values == null) {
	                                 	values = new ArrayList();
	                                 	multipleValues.put("valuesList",values);
	                                 }
	                                 // Each related row appends one value, so an object with three
	                                 // matching rows gets a three-element list.
	                                 values.add(r.get(columnName));
						        }
						    }
					    }
					    
	                    checkList.add(tableName);
	                }
	            }
	        }
	        
	        HashMap inputValues = null;
	        
	        // Uses the fields rather than the isExport parameter to set the flag passed to the
	        // transformers.
	        boolean flag = (isForExport || isForScheduler)?true:false;
	        Enumeration e = multipleValuesSids.keys();
	        while(e.hasMoreElements())
	        {	                
	        	inputValues = new HashMap();
	            Object objectId = e.nextElement();
	            
	            // The transformer receives the object ID through inputValues.
	            inputValues.put("OBJECT_ID", objectId);
	            
	            Hashtable attributeIds = (Hashtable)multipleValueSids.get(objectId);
	            if(attributeIds != null)
	            {	        
	                for(int index=0 ; index< attributeList.size();index++)
	                {
	                    HashMap attributeProperties = (HashMap)attributeList.get(index);
	                    String columnName = (String)attributeProperties.get("ATTRIB_COLUMN_NAME");
	                    Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
	                    Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");    
	                    String transformerClassName = (String)attributeProperties.get("TRANSFORMER_CLASS");
	                    // Attributes with no collected values are skipped, so their entry stays
	                    // absent instead of empty.
	                    if(relationalType.equals(new Integer(1)) && attributeIds.get(attributeId) != null )
	                    {
	                        Hashtable multipleValues = (Hashtable) attributeIds.get(attributeId);
	                        ArrayList mulitpleValueList = (ArrayList)multipleValues.get("valuesList");
	                        
	                        Transformers uiTransformer = (Transformers)(Class.forName(transformerClassName.trim()).newInstance());	                        
	                        Object columnValue = uiTransformer.renderCell(rb,columnName,mulitpleValueList, attributeProperties, inputValues,flag);	                        
	                        
	                        // For example, with TRIM_SIZE 3 a list of 5 values sets
	                        // isMoreLinkExists to true, and a list of exactly 3 sets it to false.
	                        if(mulitpleValueList.size() > ((Integer)attributeProperties.get("TRIM_SIZE")).intValue())
	                        {
	                            multipleValues.put("isMoreLinkExists", true);
	                        }
	                        else
	                        {
	                        	multipleValues.put("isMoreLinkExists", false);
	                        }
	                        // Stores the rendered text; the raw list stays under "valuesList"
	                        // beside it.
	                        multipleValues.put("valuesStr",columnValue.toString());	
	                        
	                    }  	                    
	                }	                
	            }	            
	        }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        logger.log(Level.FINE,"Final Mulitple sids .. "+multipleValueSids.size());
    }

    
    /**
     * Copies the request state into fields and hands the resource bundle to reqParams before
     * initBasicProperties reads the configuration tables; exceptions propagate to initDataSource.
     */
    private void initProperties(AdventNetResourceBundle resourceBundle , RVReqParams reqParams, DataObject dataObject,boolean  isForExport, boolean isForScheduler) throws Exception {
        this.reqParams = reqParams;
        this.dataObject = dataObject;
        this.isForExport = isForExport;
        this.isForScheduler = isForScheduler;
        this.rb = resourceBundle;
        reqParams.setRb(rb);
            
        initBasicProperties();
    }
    
    /**
     * Reads the configuration rows that drive the view: the Google Apps account for this CVC data
     * ID, the query mapping for the filter ID, the stored select and count query keys, and the
     * menu details that populate details.
     */
    private void initBasicProperties() throws Exception{
        
        Criteria criter = new Criteria(Column.getColumn("CVCGAPPSAccountSelectData", "CVC_DATA_ID"),
                Long.valueOf(reqParams.getCvcDataId()),0);
    
        SelectQuery sq = new SelectQueryImpl(Table.getTable("CVCGAPPSAccountSelectData"));
        sq.addSelectColumn(Column.getColumn("CVCGAPPSAccountSelectData", "*"));
        sq.setCriteria(criter);            
        DataObject datObject =  (CommonUtil.getPersistence(new boolean[0])).get(sq);
        // Delegated linked domain names are looked up only when the account row exists; otherwise
        // the list stays the empty one from the constructor.
        if(!datObject.isEmpty()){
            Row row = datObject.getFirstRow("CVCGAPPSAccountSelectData");
            delegatedLinkedDomainNames= O365MgmtHandlerUtil.getDelegatedLinkedDomainNames((Long)row.get("GAPPS_ACCOUNT_ID"), FcLayoutConstants.GOOGLE_APPS_APPID,reqParams.getLoginId()); 
        }
         
        DataObject sqldataObject;
        Row queryIdRow;
        
         sqldataObject = (CommonUtil.getPersistence(new boolean[0])).get(RVCConstants.RVTOQUERYMAPPING_TABLE, new Criteria(Column.getColumn(RVCConstants.RVTOQUERYMAPPING_TABLE, RVCConstants.FILTER_ID),Integer.valueOf(reqParams.getFilterId()),0));
        queryIdRow = sqldataObject.getRow(RVCConstants.RVTOQUERYMAPPING_TABLE);
        // Join column shared by the result table and the attribute tables. It is used for the
        // count joins, the count column and the related-value lookups.
        tableJoinKey = (String)queryIdRow.get("TABLE_KEY");
        // When true, both template builders skip filling their templates and return empty maps.
        isUnionQuery = (Boolean)queryIdRow.get(RVCConstants.IS_UNION);
        
        Long[]  queryIdArray = new Long[2];
        queryIdArray[0] = (Long)queryIdRow.get("SELECT_QUERY_ID");
        queryIdArray[1] = (Long)queryIdRow.get("COUNT_QUERY_ID");
         
        // Fetches both SQL rows in one query, then picks each one out by its query ID.
        sqldataObject = (CommonUtil.getPersistence(new boolean[0])).get(RVCConstants.SELECTSQLSTRING_TABLE, new Criteria(Column.getColumn( RVCConstants.SELECTSQLSTRING_TABLE, RVCConstants.QUERY_ID),queryIdArray,8));
        queryIdRow = sqldataObject.getRow(RVCConstants.SELECTSQLSTRING_TABLE,new Criteria(Column.getColumn(RVCConstants.SELECTSQLSTRING_TABLE, RVCConstants.QUERY_ID),queryIdArray[0],0));
        selectQueryKey = (String)queryIdRow.get(RVCConstants.QUERY_KEY);
    
        queryIdRow = sqldataObject.getRow("SelectSQLString",new Criteria(Column.getColumn( RVCConstants.SELECTSQLSTRING_TABLE, RVCConstants.QUERY_ID),queryIdArray[1],0));
        countQueryKey = (String)queryIdRow.get(RVCConstants.QUERY_KEY);    

        // The menu mapping comes from the dataObject passed in by the caller, not from a fresh
        // query.
        Row viewConfigToMenuRow = dataObject.getRow(RVCConstants.RVTOMENUMAPPING_TABLE,new Criteria(Column.getColumn(RVCConstants.RVTOMENUMAPPING_TABLE,RVCConstants.FILTER_ID),Integer.valueOf(reqParams.getFilterId()),0));
        DataObject dataObj = (CommonUtil.getPersistence(new boolean[0])).get(RVCConstants.RVMENUDETAILS_TABLE,new Criteria(Column.getColumn(RVCConstants.RVMENUDETAILS_TABLE,RVCConstants.RV_MENU_ID),(Integer)viewConfigToMenuRow.get(RVCConstants.RV_MENU_ID),0));
        if(dataObj != null)
        {
            Row viewToObjectTypeMapping = dataObj.getRow(RVCConstants.RVMENUDETAILS_TABLE);
            details.put("SHOW_IMAGE", (Boolean)viewToObjectTypeMapping.get("SHOW_OBJECT_IMAGE"));
            details.put("SHOW_SEARCH",(Boolean)viewToObjectTypeMapping.get("SHOW_SEARCH"));
            // IS_SELECTABLE is unboxed and stored as an int.
            details.put("SELECTABLE",((Integer)viewToObjectTypeMapping.get("IS_SELECTABLE")).intValue());
            details.put("UNIQUE_COLUMN_NAME",(String)viewToObjectTypeMapping.get("UNIQUE_COLUMN_NAME"));
            details.put("ONCLICK_SCRIPT",(String)viewToObjectTypeMapping.get("ONCLICK_SCRIPT"));
            details.put("COLUMN_CUSTOM_ENABLE",(Boolean)viewToObjectTypeMapping.get("COLUMN_CUSTOM_ENABLE"));
        }	     
        // These entries are added whether or not menu details were found.
        details.put("uniqueId", reqParams.getFilterId());
        details.put("IS_ACTION_COLUMN", false);	    
        details.put("JOIN_TABLE_KEY", tableJoinKey);
        details.put("SELECT_QUERY_KEY", selectQueryKey);
        details.put("COUNT_QUERY_KEY",countQueryKey);
        details.put("RESULT_TABLE_NAME", resultTableName);
    }

    /**
     * Loads the view's columns for the login and report into totalColumnList and builds
     * allColumnList from its non-relational columns plus the mandatory attributes. For non-union
     * views it asks TableViewQueryHandler for the select template. If an exception happens before
     * the map is created the result is null; otherwise a union view gets an empty map.
     */
    private HashMap getSelectQueryTemplate(){
        
        HashMap queryTemplate = null;
        try{
            Long.valueOf(reqParams.getCvcDataId());
            queryTemplate = new HashMap();
            // Replaces the constructor's list; getCountQueryTemplate and the row loop in
            // initDataSource depend on this assignment.
            totalColumnList = RVColumnUtil.getViewColumnList(reqParams.getLoginId(), reqParams.getReportId());
            for(int index=0;index<totalColumnList.size();index++)
            {
                HashMap attributeProperties = (HashMap)totalColumnList.get(index);
                Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");    
                if(!relationalType.equals(new Integer(1)))
                {
                    String columnName = (String)attributeProperties.get("ATTRIB_COLUMN_NAME");                    
                    distinctColumnAliasList.add(columnName);
                    allColumnList.add(attributeProperties);
                }
            }		
            // Mandatory attributes come from the first entry of the request's object ID list and
            // are added only when their column name is not already present, so a mandatory column
            // the view already shows is not added twice.
            ArrayList queryMandatoryAttribList = ReportAttributesUtil.getReportMandatoryAttributes(reqParams.getObjectIdList().getInt(0));
            for(int i=0;i<queryMandatoryAttribList.size();i++)
            {
                HashMap attributeProperties = (HashMap)queryMandatoryAttribList.get(i);
                String columnName = (String)attributeProperties.get("ATTRIB_COLUMN_NAME");
                if(!distinctColumnAliasList.contains(columnName))
                {
                	distinctColumnAliasList.add(columnName);
                	allColumnList.add(attributeProperties);
                }
            }

            if(!isUnionQuery)
            {
            	// GAppsUserGeneralDetails is passed as the details table; the filled query is only
            	// logged here.
            	queryTemplate = TableViewQueryHandler.getQueryTemplateHashMap(allColumnList,reqParams, resultTableName, tableJoinKey, splCaseJoinDetails, "GAppsUserGeneralDetails",isForExport);
            	logger.log(Level.FINE,"Select Query For Plain view(without Union)"+SelectQueryStringUtil.replaceAllTemplatesForKey(selectQueryKey, queryTemplate));
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
      return   queryTemplate;       
    }


    /**
     * Builds the values for the count query's placeholders. For union views the join list is still
     * computed, but the returned map stays empty.
     */
    private HashMap getCountQueryTemplate(){
        
        HashMap countQueryTemplate = null ;
            try
        {
            countQueryTemplate = new HashMap();
            Long.valueOf(reqParams.getCvcDataId());
            ArrayList tableNamesList = new ArrayList();
            ArrayList joinTableList = new ArrayList();
            for(int index=0;index<totalColumnList.size();index++)
            {
                HashMap columnMap = (HashMap)totalColumnList.get(index);
                Integer relationalType = (Integer)columnMap.get("RELATIONAL_TYPE");
                String colName = (String)columnMap.get("ATTRIB_COLUMN_NAME");
                // Relational columns and the MESSAGE column add no join to the count query.
                if(!relationalType.equals(new Integer(1)) && !colName.equalsIgnoreCase("MESSAGE")) 
                {
                    String tableName = (String)columnMap.get("TABLE_NAME");
                    if(!tableNamesList.contains(tableName))
                    {                           				
                        tableNamesList.add(tableName);
                        // Each distinct table is joined to the result table on tableJoinKey on
                        // both sides; three columns from two tables, for example, produce two
                        // joins.
                        Join join = new Join(Table.getTable(resultTableName),Table.getTable(tableName), new String[]{tableJoinKey} , new String[]{tableJoinKey} , 2 );
                        joinTableList.add(join);
                    }
                }
            }		            	

            if(!isUnionQuery)
            {
                countQueryTemplate.put("RESULT_TABLE", resultTableName);			
                countQueryTemplate.put("generation_id", reqParams.getGenerationId());

                
                // A filter flag of 0 means no FILTER_CRITERIA_VALUE entry is added.
                if(reqParams.getFilterFlagId() != 0L ){
                	countQueryTemplate.put("FILTER_CRITERIA_VALUE",reqParams.getFilterFlagId());
    		    } 

                // Counts distinct join keys of the result table, so an object that matches several
                // joined rows is counted once.
                Column countColumn = Column.getColumn(resultTableName,tableJoinKey).distinct();
                countQueryTemplate.put("COLUMNS",countColumn.count().toString());
                countQueryTemplate.put("TABLES",joinTableList);		
                Criteria crit = TableViewQueryHandler.getCriteria(totalColumnList,reqParams,resultTableName);
                Criteria resultTableCriteria = TableViewQueryHandler.getOutputFilterCriteria(resultTableName,reqParams);
                // The view criteria and the output filter criteria are combined with AND when both
                // exist; if only one exists it is used as is.
                if(resultTableCriteria != null)
                {
                    if(crit == null)
                    {
                        crit = resultTableCriteria;
                    }
                    else
                    {
                        crit = crit.and(resultTableCriteria);
                    }
                }                
                ArrayList delegatedO365Domains = reqParams.getDelegatedO365Domains(); 
                if(delegatedO365Domains != null && delegatedO365Domains.size()> 0 ){
                    Criteria domainCrit = null;
                    String domainCritColumn="USER_PRINCIPAL_NAME";
                    // The second assignment wins, so the domain filter always uses EMAIL_ADDRESS.
                    domainCritColumn="EMAIL_ADDRESS";
                    for(String iamAppDomain : (ArrayList<String>) delegatedO365Domains){
                        // Builds one criterion per delegated domain, comparing the column with "@"
                        // followed by the domain, and joins them with OR; two domains give two
                        // criteria.
                        Criteria criteria = new Criteria(Column.getColumn("GAppsUserGeneralDetails", domainCritColumn), "@"+iamAppDomain, 11);
                        if(domainCrit == null){                            
                            domainCrit = criteria;                            
                        }else{
                        domainCrit = domainCrit.or(criteria);}
                    }
                    if(domainCrit != null){
                        // Users whose address is null or "-" still pass the domain filter.
                        domainCrit = domainCrit.or(new Criteria(Column.getColumn("GAppsUserGeneralDetails", domainCritColumn), null, 0));
                        domainCrit = domainCrit.or(new Criteria(Column.getColumn("GAppsUserGeneralDetails", domainCritColumn),"-", 0));
                        if(crit==null){
                        crit=domainCrit;}else{
                        // The domain filter narrows any other criteria with AND.
                        crit=crit.and(domainCrit);}
                    }
                }
                if(crit != null)
                {
                    // AND_CRITERIA is left out entirely when no criteria apply.
                    countQueryTemplate.put("AND_CRITERIA", crit);
                }
                String simpleCounttQuery = SelectQueryStringUtil.replaceAllTemplatesForKey(countQueryKey, countQueryTemplate);
                logger.log(Level.FINE,"CountQuery for plain view (without union type):  "+simpleCounttQuery);
            }
        }
        catch(Exception ex)        {
            ex.printStackTrace();
        }
        return countQueryTemplate;
    }
    




    /**
     * Runs the stored count query and stores its first column as totalResultCount. If several rows
     * come back the last one wins. On any failure, including a null value, the count keeps its
     * previous value.
     */
    private void setCount(String queryKey,HashMap countQueryMap)
    {
        DataSet dataSet = null;
        Connection connection = null;
        try
        {
            RelationalAPI relationalAPI= RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQueryWithKey(queryKey, countQueryMap,connection);   
            while(dataSet.next())
            {
                Object val = dataSet.getValue(1);
                setTotalResultCount(new Long(val.toString()));
            }        
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            
        }finally{
            
            DBUtil.closeDataSetAndConnection(dataSet, connection);
    }
        
        logger.log(Level.FINE,"Total result count is " + getTotalResultCount() + " For the input unique id " + getUniqueId());
    }
    
    public void setTotalResultCount(Long totalResultCount)
    {
        this.totalResultCount = totalResultCount;
    }


    /**
     * Before initDataSource this is the constructor's empty list; afterwards it is the list loaded
     * in getSelectQueryTemplate, relational columns included.
     */
    @Override
    public ArrayList getColumnList()
    {
        return totalColumnList ;
    }
    
    /**
     * Returns the table itself, so a caller's changes show up in this data source.
     */
    public Hashtable getDetails()
    {
    
    
        return details ;
    }
    
    @Override
    public Hashtable getMulitpleValuesSids()
    {
        return this.multipleValueSids;
    }
    
    @Override
    public List getTableData()
    {
        return this.tableData;
    }
    
    @Override
    public Long getTotalResultCount()
    {
        return this.totalResultCount ;
    }
    
    /**
     * Writes the same two fixed entries on every call, so the map stays the same after the first
     * call.
     */
    public HashMap getUniqueColIdentityMap()
    {
        
        uniqueColumnIdentityMap.put("COLUMN_ID", "ATTRIB_ID");
        uniqueColumnIdentityMap.put("COLUMN_NAME", "ATTIB_DISP_NAME");
        
        
        return uniqueColumnIdentityMap;
    }

    
    
    /**
     * Requires initDataSource to have set reqParams; returns the same filter ID that details
     * stores under "uniqueId".
     */
    public int getUniqueId() 
    {
        return reqParams.getFilterId();    
    }
}
