/*
 * Feeds a JasperReports grouped report from a list of rows, where each cell is either a plain
 * value or a Hashtable describing a sub-report. JasperReports calls next() to move to a row and
 * getFieldValue() once per field, in column order. A sub-report cell becomes a
 * GroupResultFieldJRDataSource that holds a reference back to this object. That child later calls
 * one of the getResultRowData variants, which run a database query, an Elasticsearch search or
 * both, once per query. The results are grouped by primary column and cached in
 * selectQueryVsprimaryColumResult, then handed out one group at a time.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESSearchRetriever;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class GroupResultRowsJRDataSource implements JRDataSource{
	/**
	 * Position of the current row in data; next() advances it.
	 */
	private int index=0;				
	/**
	 * Column position within the current row; getFieldValue reads cell j and moves it forward, and
	 * next() resets it to 0.
	 */
	private int j=0;
	/**
	 * Counts calls to next(), starting at -1, so that the first call stays on row 0 and each later
	 * call moves forward by one row.
	 */
	private int test=-1;				
	/**
	 * Rows of cells; each cell is a display value, null, or a Hashtable with "QueryProps" and
	 * "UniqueColumn" keys for a nested sub-report.
	 */
	public  ArrayList data=null;			
	/**
	 * Multi-valued attribute data keyed by object GUID, shared with the caller through the
	 * constructor; the fetch methods add newly loaded entries to it.
	 */
	public  Hashtable multipleValuesSids=null;
	private RelationalAPI relationalAPI=null;
	private Connection connection=null; 
	private boolean showSerialNo=false;
	private boolean showHyphen=true;
	/**
	 * Two-level cache: the SelectQuery or ESSearchRetriever maps to primary column value, which
	 * maps to resultProps. Each group is removed as it is handed out.
	 */
	public Hashtable selectQueryVsprimaryColumResult = new Hashtable();
	
	/**
	 * Attribute ids (as Strings) whose RELATIONAL_TYPE is non-zero; they are parsed to Integer
	 * when probing entries of multipleValuesSids.
	 */
	public ArrayList multipleValueColumns = new java.util.ArrayList();
	private AdventNetResourceBundle rb;
	/**
	 * Rows seen by the Elasticsearch-based fetches; getResultRowDataWithoutES does not add to it.
	 */
	private Integer totalResultCount;
	private Long loginId;
	static Logger reportLogger = Logger.getLogger("ReportLogger");

	/**
	 * Opens a database connection right away; any failure is only printed, so connection can stay
	 * null until getConnection() is called.
	 */
	public GroupResultRowsJRDataSource(ArrayList inputData,boolean showSno,boolean showHyphen,Hashtable multipleVal,AdventNetResourceBundle rb, Long loginId){
		
		try {
			this.data=inputData;
			this.multipleValuesSids=multipleVal;
			this.rb=rb;
			showSerialNo=showSno;
			this.showHyphen=showHyphen;
			totalResultCount=0;
			this.loginId=loginId;			
			relationalAPI=RelationalAPI.getInstance();	
			connection=relationalAPI.getConnection();
		}catch(Exception e){e.printStackTrace();}
	}

	/**
	 * Each call takes exactly one cell, so the report's fields must be requested in the same order
	 * as the row's columns. A Hashtable cell yields a nested data source instead of a String.
	 */
	public Object getFieldValue(JRField jRField) throws JRException {
		ArrayList list=(ArrayList)this.data.get(index); //Retrieve the current record
		Object val=list.get(j);
		Hashtable tmp = new Hashtable();
		String value=null;
		if(val!=null && val.getClass().equals(Hashtable.class)){
			tmp = (Hashtable)val;
			//A Hashtable cell holds the subQuery information to be displayed on the subReport
			Hashtable subReportData = ((Hashtable)tmp.get("QueryProps"));
			String uniqueColumn = (String)tmp.get("UniqueColumn");
			j=j+1;
			// Passing this lets the nested source reach getResultRowData and the shared
			// multipleValuesSids cache.
			return new GroupResultFieldJRDataSource(subReportData, uniqueColumn, showSerialNo, showHyphen,this);
		}	
		if(val!=null){
			value=val.toString();
			// With showHyphen off, a lone "-" becomes an empty string; with it on, a blank or
			// whitespace-only value becomes "-". For example, "  " with showHyphen on becomes "-".
			if(!showHyphen && value.trim().equals("-")){
				value="";
			}
			else if(showHyphen && value.trim().isEmpty()){
				value="-";
			}
		}
		// Null cells follow the same rule: "-" when showHyphen is on, "" when it is off.
		if(value==null){
			if(showHyphen)
				value="-";
			else
				value="";
		}
			j=j+1;
			return ClientUtil.removeInvalidChars(value);
	}

	/**
	 * For data of size 2, the calls return true (row 0), true (row 1), then false. For empty data
	 * the first call returns false. Reaching the end also closes the shared connection.
	 */
	public boolean next() throws JRException {
		boolean hasNext=false;
		// The first call (test becomes 0) keeps index at 0; every later call resets the column and
		// moves to the next row.
		test++;
		if(test!=0){	 				
			j=0;
			index++;
		}
		if(index==0 && this.data.size() > 0) {			
			return index==0;			
		}	
		else if((index==0) || (index<this.data.size())){
			hasNext=index<this.data.size();
		}			
		else{
			// Reached only when index equals or exceeds data.size(), so hasNext is false here
			// whenever index equals the size.
			hasNext=index>this.data.size();
		}
		if(!hasNext){
			closeConnection();
		}
		return hasNext;
	}

	/**
	 * SQLException on close is swallowed; a closed connection is not reset to null, so
	 * getConnection returns it unchanged afterwards.
	 */
	public void closeConnection() {
		try {
			if(connection!=null)
				connection.close();
		} catch (SQLException e) {}
	}	

	public Hashtable getMultipleValuesSids() {
		return multipleValuesSids;
	}

	public RelationalAPI getRelationalAPI() {
		if(relationalAPI==null){
			relationalAPI = RelationalAPI.getInstance();
		}
		return relationalAPI;
	}

	public void setRelationalAPI(RelationalAPI relationalAPI) {
		this.relationalAPI = relationalAPI;
	}

	/**
	 * Opens a connection lazily only when the field is null, using relationalAPI, which the
	 * constructor or setRelationalAPI must have set.
	 */
	public Connection getConnection() throws SQLException{
		if(this.connection==null)
			this.connection=this.relationalAPI.getConnection();
		return this.connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public ArrayList getMultipleValueColumns() {
		return multipleValueColumns;
	}

	public Integer getTotalResultCount() {
		return totalResultCount;
	}
	
	/**
	 * Chooses the fetch path by the keys in subReportData: "dataFromDBAndES" means the combined
	 * path, a missing "esRetriever" means database only, and anything else means Elasticsearch
	 * only.
	 */
	public Hashtable getResultRowData(Hashtable subReportData,String uniqueColumn){

		Long s = System.currentTimeMillis();
		if(subReportData.get("dataFromDBAndES") != null ) { //Reports that combine DB and ES data
			return getResultDataFromDBAndES(subReportData, uniqueColumn);
		}
		else if(subReportData.get("esRetriever") == null ) {
			return getResultRowDataWithoutES(subReportData, uniqueColumn);
		}
		ESSearchRetriever esRetriever = (ESSearchRetriever)subReportData.get("esRetriever");
		
		// Cached case: removing the group means each uniqueColumn is returned once, and a repeat
		// request for it returns null.
		if(selectQueryVsprimaryColumResult.containsKey(esRetriever)){
			Hashtable primColVsResult = (Hashtable)selectQueryVsprimaryColumResult.get(esRetriever);
			Hashtable resultProps = (Hashtable)primColVsResult.remove(uniqueColumn);
			return  resultProps;
		}
		Hashtable primaryColumnVsResult = new Hashtable(); //Stores the result for each primaryColumn
		// The empty map is stored before the search, so the recursive call at the end always takes
		// the cached branch, even if the search throws.
		selectQueryVsprimaryColumResult.put(esRetriever,primaryColumnVsResult);
		int resultCount = 0;
		
		try{
			java.util.ArrayList attributeList = (ArrayList)subReportData.get("attr");
			String rowIdColumn = (String)subReportData.get("rowIdColumn");
			String primaryColColumn = (String)subReportData.get("primColColumn");
			String primaryValColumn = (String)subReportData.get("primValColumn");
			Integer reportId =(Integer) subReportData.get("reportId");
			reportLogger.log(Level.FINE, "Executing the Query...");

			ArrayList<Map<String, Object>> esResultList=esRetriever.searchAndRetrieveAsList();
			Hashtable multipleValProps = new Hashtable();
			HashMap<String, HashMap<String, Object>> primaryColVsDetails = new HashMap<String, HashMap<String, Object>>();
			
			// For this one report id, extra attribute values per primary column are fetched up
			// front. The FIELD_NAME-less attributes below read their values from it; for other
			// reports it stays empty.
			if(reportId == 953) {
				primaryColVsDetails = ReportESUtil.getOtherAttribValues(reportId,esResultList,primaryColColumn,attributeList);
			}
			// This loop variable shadows the field j used by getFieldValue; the field is left
			// untouched.
			for(int j=0;j<esResultList.size();j++){
				
				resultCount++;
				Map<String, Object> resultMap = esResultList.get(j);
				ArrayList result = new ArrayList();

				Object rowId = resultMap.get(rowIdColumn);
				
				// Both lookups call toString(), so a hit missing either column throws. The catch
				// below then ends processing with whatever was grouped so far.
				String primaryCol = resultMap.get(primaryColColumn).toString();
				String primaryVal = resultMap.get(primaryValColumn).toString();

				Hashtable resultHash = null;
				ArrayList rowIdList = null;
				Hashtable rowIdVsObjectGuid = null;
				// Per primary column, resultHash maps rowId to a list of rows. rowIdList records
				// one rowId per hit, with repeats. rowIdVsObjectGuid links a rowId to its GUID.
				if(primaryColumnVsResult.containsKey(primaryCol)){
					Hashtable resultProps = (Hashtable)primaryColumnVsResult.get(primaryCol);
					resultHash = (Hashtable)resultProps.get("resultHash");
					rowIdList = (ArrayList)resultProps.get("rowIdList");
					rowIdVsObjectGuid = (Hashtable)resultProps.get("rowIdVsObjectGuid");
				}
				else{
					Hashtable resultProps = new Hashtable();
					resultProps.put("resultHash", resultHash = new Hashtable());
					resultProps.put("rowIdList",rowIdList = new ArrayList());
					resultProps.put("rowIdVsObjectGuid",rowIdVsObjectGuid = new Hashtable());
					primaryColumnVsResult.put(primaryCol, resultProps);
				}

				// Builds one row in attributeList order, holding only single-valued attributes;
				// multi-valued ones are just registered in multipleValueColumns.
				for (int i=0; i<attributeList.size(); i++) {

					java.util.Properties attribProp = (java.util.Properties)attributeList.get(i);
					if((Integer)attribProp.get("RELATIONAL_TYPE")!=0){
						String attribId = ((attribProp.get("ATTRIB_ID")).toString());

						if(!multipleValueColumns.contains(attribId)){
							multipleValueColumns.add(attribId);
						}
					}
					else {

						String columnName = (String)attribProp.get("FIELD_NAME");		
						Object val = null;
						// No FIELD_NAME means the value comes from the per-primary-column details
						// rather than the search hit.
						if(columnName == null) {
							columnName = (String)attribProp.get("ATTRIB_COLUMN_NAME");      
							if(primaryColVsDetails.get(primaryCol) != null ) {        
								HashMap<String, Object> objDetails = primaryColVsDetails.get(primaryCol);
								if(objDetails != null) 
									val = objDetails.get(columnName);
							}
						}
						else if(Arrays.asList(ReportESUtil.I18N_COLS_FOR_PERMISSION).contains(columnName)) { 
							val = resultMap.get(columnName);
							String permissionStr = ReportsUtil.getPermissionStr(val,rb);
							val = permissionStr;
						}
						else if(Arrays.asList(ReportESUtil.I18N_COLS_FOR_PERMISSION).contains(columnName)) {
							val =  ReportESUtil.getUICustomizedValues(columnName, resultMap.get(columnName),rb);
						}
						else {
							val =  resultMap.get(columnName);
						}
						// A MAX_USER_COUNT of "-1" is shown as a localized text instead of the
						// number.
						if(columnName.equalsIgnoreCase("MAX_USER_COUNT")){
							val=val.toString().equals("-1")?rb.getString("admp.reports.ntfs_reports.shares_in_servers.reportresulttxt.max_allowed"):val;
						}
						else if(columnName.equalsIgnoreCase("CREATION_TIME") || columnName.equalsIgnoreCase("LAST_ACCESS_TIME") || columnName.equalsIgnoreCase("LAST_WRITE_TIME")){
							// The string "0" is kept as is; any other value must be a Long file
							// time, which is formatted with the admin login id.
							val=val.equals("0")?val:DateTimeUtil.getDateFromFileTime((Long)val, CommonUtil.ADMIN_LOGIN_ID);
						}

						result.add(val);
					}
				}

				ArrayList resultList = null;

				// Rows sharing a rowId are appended to the same list, so one rowId can own several
				// result rows.
				if(resultHash.containsKey(rowId)){
					resultList = (ArrayList)resultHash.get(rowId);
				}
				else{
					resultList = new ArrayList();
					resultHash.put(rowId, resultList);
				}

				resultList.add(result);

				Object guid = resultMap.get("OBJECT_GUID");
				rowIdList.add(rowId);

				if(guid != null){
					rowIdVsObjectGuid.put(rowId, guid);

					// A GUID goes into the fetch batch when it has no cached entry, or when its
					// cached entry lacks any registered multi-value column.
					Hashtable valueProps = (Hashtable)multipleValuesSids.get(guid);
					if(valueProps == null){
						multipleValProps.put(guid, new Hashtable());
					}
					else{	
						//Check if multipleValueColumns are present in valueProps	
						for(int i=0; i<multipleValueColumns.size();i++){
							if(valueProps.get(Integer.parseInt((String)multipleValueColumns.get(i)))==null){
								multipleValProps.put(guid, valueProps);
							}
						}
					}
				}
			}

			// Loads the batch's multi-valued data in one call, then merges it into the shared
			// cache so later groups reuse it.
			if(!multipleValProps.isEmpty()){
				ReportHandler.getMultipleValues(attributeList,multipleValProps);
				multipleValuesSids.putAll(multipleValProps);
			}
			totalResultCount += resultCount;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		reportLogger.log(Level.FINE, "Updating the data in selectQueryVsprimaryColumResult completed for size "+resultCount);
		// Recursion now hits the cached branch and returns this uniqueColumn's group, or null if
		// the search produced none.
		return getResultRowData(subReportData,uniqueColumn);
	}
	
	public Hashtable getResultRowDataWithoutES(Hashtable subReportData,String uniqueColumn){
		
		// Same caching and grouping scheme as the Elasticsearch path, but the cache is keyed by
		// the SelectQuery and rows come from the database.
		SelectQuery sq = (SelectQuery)subReportData.get("sq");
		
		if(selectQueryVsprimaryColumResult.containsKey(sq)){
			Hashtable primColVsResult = (Hashtable)selectQueryVsprimaryColumResult.get(sq);
			Hashtable resultProps = (Hashtable)primColVsResult.remove(uniqueColumn);
			return  resultProps;
		}
		Hashtable primaryColumnVsResult = new Hashtable(); //Stores the result for each primaryColumn
		selectQueryVsprimaryColumResult.put(sq,primaryColumnVsResult);
		DataSet dataSet=null;
		Integer ret=null;
		int resultCount = 0;
		try{
			java.util.ArrayList attributeList = (ArrayList)subReportData.get("attr");
			String rowIdColumn = (String)subReportData.get("rowIdColumn");
			String primaryColColumn = (String)subReportData.get("primColColumn");
			String primaryValColumn = (String)subReportData.get("primValColumn");
			String primaryColTable = (String)subReportData.get("primColTable");
			// This local bundle comes from subReportData and hides the field; when present, every
			// single-valued cell is replaced by its translation.
			AdventNetResourceBundle rb = (AdventNetResourceBundle)subReportData.get("rb");
			reportLogger.log(Level.FINE, "Executing the Query...");
			dataSet=relationalAPI.executeQuery(sq,connection);
			Hashtable multipleValProps = new Hashtable();
			while(dataSet.next()){
				
				resultCount++;
				ArrayList result = new ArrayList();

				Object rowId = dataSet.getValue(rowIdColumn);
				
				String primaryCol = dataSet.getValue(primaryColColumn).toString();
				String primaryVal = dataSet.getValue(primaryValColumn).toString();

				Hashtable resultHash = null;
				ArrayList rowIdList = null;
				Hashtable rowIdVsObjectGuid = null;
				if(primaryColumnVsResult.containsKey(primaryCol)){
					Hashtable resultProps = (Hashtable)primaryColumnVsResult.get(primaryCol);
					resultHash = (Hashtable)resultProps.get("resultHash");
					rowIdList = (ArrayList)resultProps.get("rowIdList");
					rowIdVsObjectGuid = (Hashtable)resultProps.get("rowIdVsObjectGuid");
				}
				else{
					Hashtable resultProps = new Hashtable();
					resultProps.put("resultHash", resultHash = new Hashtable());
					resultProps.put("rowIdList",rowIdList = new ArrayList());
					resultProps.put("rowIdVsObjectGuid",rowIdVsObjectGuid = new Hashtable());
					primaryColumnVsResult.put(primaryCol, resultProps);
				}

				for (int i=0; i<attributeList.size(); i++) {

					java.util.Properties attribProp = (java.util.Properties)attributeList.get(i);
					if((Integer)attribProp.get("RELATIONAL_TYPE")!=0){
						String attribId = ((attribProp.get("ATTRIB_ID")).toString());

						if(!multipleValueColumns.contains(attribId)){
							multipleValueColumns.add(attribId);
						}
					}
					else {

						String columnName = (String)attribProp.get("ATTRIB_COLUMN_NAME");
						// Values are read by ATTRIB_COLUMN_NAME here, not by FIELD_NAME.
						Object val = dataSet.getValue(columnName);
						if(rb!=null){
							val=rb.getString(val.toString());					
						}

						result.add(val);
					}
				}

				ArrayList resultList = null;

				if(resultHash.containsKey(rowId)){
					resultList = (ArrayList)resultHash.get(rowId);
				}
				else{
					resultList = new ArrayList();
					resultHash.put(rowId, resultList);
				}

				resultList.add(result);

				Object guid = dataSet.getValue("OBJECT_GUID");	
				// For the GPOACLDetails table, a non-null TRUSTEE_GUID takes the place of
				// OBJECT_GUID when keying multi-valued data.
				if(primaryColTable.equalsIgnoreCase("GPOACLDetails")){
					Object trustee_guid = dataSet.getValue("TRUSTEE_GUID");
					if(trustee_guid!=null){
						guid=trustee_guid;
					}
				}

				rowIdList.add(rowId);
				rowIdVsObjectGuid.put(rowId, guid);

				// Unlike the Elasticsearch paths, only GUIDs with no cached entry at all are
				// queued; existing entries are not checked for missing columns.
				Hashtable valueProps = (Hashtable)multipleValuesSids.get(guid);
				
				if(valueProps == null){
					multipleValProps.put(guid, new Hashtable());
				}
			}

			if(!multipleValProps.isEmpty()){
				ReportHandler.getMultipleValues(attributeList,multipleValProps);
				multipleValuesSids.putAll(multipleValProps);
			}
		}catch(QueryConstructionException qe){
			ret=0;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally {
			try{
				if(dataSet!=null)
					dataSet.close();
			} catch(SQLException e){}
		}
		reportLogger.log(Level.FINE, "Updating the data in selectQueryVsprimaryColumResult completed for size "+resultCount);
		// The cache entry was stored before the query, so this recursion returns from the cached
		// branch.
		return getResultRowDataWithoutES(subReportData,uniqueColumn);
	}
	/* Retrieves the data from both DB and ES */
	public  Hashtable getResultDataFromDBAndES(Hashtable subReportData,String uniqueColumn){

		Long s = System.currentTimeMillis();
		// Runs in two phases: a database pass collects single-valued details per primary column,
		// then an Elasticsearch pass builds the rows. Permission and owner values come from the
		// search hits, and everything else is looked up from the database details.
		SelectQuery sq = (SelectQuery)subReportData.get("sq");
		
		if(selectQueryVsprimaryColumResult.containsKey(sq)){
			Hashtable primColVsResult = (Hashtable)selectQueryVsprimaryColumResult.get(sq);
			Hashtable resultProps = (Hashtable)primColVsResult.remove(uniqueColumn);
			return  resultProps;
		}
		Hashtable primaryColumnVsResult = new Hashtable(); //Stores the result for each primaryColumn
		selectQueryVsprimaryColumResult.put(sq,primaryColumnVsResult);
		DataSet dataSet=null;
		int resultCount = 0;

		try{
			java.util.ArrayList attributeList = (ArrayList)subReportData.get("attr");
			String rowIdColumn = (String)subReportData.get("rowIdColumn");
			String primaryColColumn = (String)subReportData.get("primColColumn");
			String primaryValColumn = (String)subReportData.get("primValColumn");
			Integer reportId =(Integer) subReportData.get("reportId");
			reportLogger.log(Level.FINE, "Executing the Query...");
			HashMap<String,HashMap<String,Object>> primaryColVsDetails = new HashMap<String, HashMap<String,Object>>();
			// Phase one: each database row adds a details map keyed by its primary column value; a
			// later row with the same key replaces the earlier one.
			dataSet=relationalAPI.executeQuery(sq,connection);

			while(dataSet.next()) {
				String primColId = (String)dataSet.getValue(primaryColColumn);
				HashMap<String,Object> details = new HashMap<String,Object>();
				for(int i=0;i<attributeList.size();i++) {
					Properties attribProp=(Properties)attributeList.get(i);

					if((Integer)attribProp.get("RELATIONAL_TYPE")!=0){
						String attribId = ((attribProp.get("ATTRIB_ID")).toString());
						if(!multipleValueColumns.contains(attribId)){
							multipleValueColumns.add(attribId);

						}
					}
					else{
						String ldapName = (String)attribProp.get("ATTRIB_LDAP_NAME");
						String columnName=(String)attribProp.get("ATTRIB_COLUMN_NAME");
						// PERMISSION and OWNER attributes are skipped here because phase two reads
						// them from the search hits.
						if(!(ldapName.equalsIgnoreCase("PERMISSION") || ldapName.equalsIgnoreCase("OWNER"))){
							Object o1=dataSet.getValue(columnName);
							if(o1!=null) {
								// Columns in this list hold file-time numbers and are formatted
								// with this object's loginId; others are stored as strings.
								String[] dateFormatCols ={"WHEN_CHANGED","WHEN_CREATED","MODIFIED_TIME","CREATION_TIME","LAST_LOGON_TIME"};

								if(StrUtil.getList(dateFormatCols).contains(columnName)){
									details.put(columnName,DateTimeUtil.getDateFromFileTime(Long.parseLong(o1.toString()), this.loginId));
								}
								else{
									details.put(columnName,o1.toString());
								}
							}
							else {
								// A null database value is stored as "-", so a group matched in
								// phase two shows a hyphen rather than null.
								details.put(columnName,"-");
							}
						}
					}
				}

				primaryColVsDetails.put(primColId, details);
			}
			Hashtable multipleValProps = new Hashtable();
			// Phase two: each search hit becomes one row, grouped by primary column exactly as in
			// getResultRowData.
			ESSearchRetriever esRetriever = (ESSearchRetriever)subReportData.get("esRetriever");
			ArrayList<Map<String, Object>> esResultList= esRetriever.searchAndRetrieveAsList();
			 for(int j=0;j<esResultList.size();j++){
				 resultCount++;
				 Map<String, Object> resultMap = esResultList.get(j);

				 ArrayList result = new ArrayList();

				 Object rowId = resultMap.get(rowIdColumn);
				 String primaryCol = resultMap.get(primaryColColumn).toString();
				 String primaryVal = resultMap.get(primaryValColumn).toString();

				 Hashtable resultHash = null;
				 ArrayList rowIdList = null;
				 Hashtable rowIdVsObjectGuid = null;
				 if(primaryColumnVsResult.containsKey(primaryCol)){
					 Hashtable resultProps = (Hashtable)primaryColumnVsResult.get(primaryCol);
					 resultHash = (Hashtable)resultProps.get("resultHash");
					 rowIdList = (ArrayList)resultProps.get("rowIdList");
					 rowIdVsObjectGuid = (Hashtable)resultProps.get("rowIdVsObjectGuid");
				 }
				 else{
					 Hashtable resultProps = new Hashtable();
					 resultProps.put("resultHash", resultHash = new Hashtable());
					 resultProps.put("rowIdList",rowIdList = new ArrayList());
					 resultProps.put("rowIdVsObjectGuid",rowIdVsObjectGuid = new Hashtable());
					 primaryColumnVsResult.put(primaryCol, resultProps);
				 }

				 // Search hits are joined to phase one through the primary column value. For
				 // example, a hit whose primary column is "A" takes its non-permission values from
				 // the database details stored under "A".
				 for (int i=0; i<attributeList.size(); i++) {
					 java.util.Properties attribProp = (java.util.Properties)attributeList.get(i);

					 if((Integer)attribProp.get("RELATIONAL_TYPE")!=0){
						 String attribId = ((attribProp.get("ATTRIB_ID")).toString());

						 if(!multipleValueColumns.contains(attribId)){
							 multipleValueColumns.add(attribId);
						 }
					 }
					 else {
						 String columnName = (String)attribProp.get("FIELD_NAME");

						 String ldapName = (String)attribProp.get("ATTRIB_LDAP_NAME");
						 Object val = null;
						 if(ldapName.equalsIgnoreCase("PERMISSION")|| ldapName.equalsIgnoreCase("OWNER")){

							 if(Arrays.asList(ReportESUtil.I18N_COLS_FOR_PERMISSION).contains(columnName)) { 
								 val =  ReportESUtil.getUICustomizedValues(columnName, resultMap.get(columnName),rb);
							 }
							 else {
								 val =  resultMap.get(columnName);
							 }
						 }
						 else {
							 // Switching columnName means the MAX_USER_COUNT and time checks below
							 // test the database column name for these attributes.
							 columnName = (String)attribProp.get("ATTRIB_COLUMN_NAME");
							 
							 if(primaryColVsDetails.get(primaryCol) != null ) {
								 HashMap<String,Object> objDetails = primaryColVsDetails.get(primaryCol);
								 if(objDetails != null) 
									 val = objDetails.get(columnName);
							 }
							}
							// These conversions use the admin login id, while the database pass
							// used loginId.
							if(columnName.equalsIgnoreCase("MAX_USER_COUNT")){
								val=val.toString().equals("-1")?rb.getString("admp.reports.ntfs_reports.shares_in_servers.reportresulttxt.max_allowed"):val;
							}
							else if(columnName.equalsIgnoreCase("CREATION_TIME") || columnName.equalsIgnoreCase("LAST_ACCESS_TIME") || columnName.equalsIgnoreCase("LAST_WRITE_TIME")){
								val=val.equals("0")?val:DateTimeUtil.getDateFromFileTime((Long)val, CommonUtil.ADMIN_LOGIN_ID);
							}
							result.add(val);
						}
					}

					ArrayList resultList = null;

					// As in the other paths, rows with the same rowId accumulate under one list.
					if(resultHash.containsKey(rowId)){
						resultList = (ArrayList)resultHash.get(rowId);
					}
					else{
						resultList = new ArrayList();
						resultHash.put(rowId, resultList);
					}

					resultList.add(result);

					Object guid = resultMap.get("OBJECT_GUID");
					rowIdList.add(rowId);

					// Hits without OBJECT_GUID are still grouped but get no GUID mapping and fetch
					// no multi-valued data.
					if(guid != null){
						rowIdVsObjectGuid.put(rowId, guid);

						Hashtable valueProps = (Hashtable)multipleValuesSids.get(guid);
						if(valueProps == null){
							multipleValProps.put(guid, new Hashtable());
						}
						else{	
							//Check if multipleValueColumns are present in valueProps	
							for(int i=0; i<multipleValueColumns.size();i++){
								// Any registered multi-value column missing from the cached entry
								// puts the GUID back into the fetch batch.
								if(valueProps.get(Integer.parseInt((String)multipleValueColumns.get(i)))==null){
									multipleValProps.put(guid, valueProps);
								}
							}
						}
					}
				}

				// The multi-value fetch and totalResultCount update happen once, after all search
				// hits are grouped.
				if(!multipleValProps.isEmpty()){
					ReportHandler.getMultipleValues(attributeList, multipleValProps);
					multipleValuesSids.putAll(multipleValProps);
				}
				totalResultCount += resultCount;
		}
		catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(dataSet!=null)
					dataSet.close();
			} catch(SQLException e){}
		}
		reportLogger.log(Level.FINE,"Updating the data in selectQueryVsprimaryColumResult completed for size "+resultCount);
		// The cache entry keyed by sq already exists, so this call returns the group for
		// uniqueColumn and ends the recursion.
		return getResultDataFromDBAndES(subReportData,uniqueColumn);
	}
}
