/*
 * Loads the rows, total count and multi-valued cell values for one result-view report table.
 * initDataSource first reads the report's result table name, then the select and count query keys
 * and view details, then builds a select template from the chosen column list. It runs that
 * template, in chunks of 300 when rows were picked by GUID, and turns each result row into a
 * display map. Unless the request is an export, a count query then fills the total. Finally,
 * relational and member/memberOf columns are gathered per object GUID through the unique-id map
 * built during the row pass, so that pass must finish first.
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
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.cvc.CVCUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.IDataModel;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.resultview.TableViewQueryHandler;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.RVColumnUtil;
import com.adventnet.sym.adsm.common.server.util.RVUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;
import com.adventnet.sym.adsm.common.webclient.transformers.Transformers;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;

/**
 * Every result collection is created in the constructor; tableData and the multi-value maps are
 * only ever added to, while totalColumnList is replaced by getSelectQueryTemplate.
 */
public class RVTableDataSource implements DataSource, TableDataSource {

	/**
	 * Holds one HashMap per result row. Cell text is keyed by attribute id (Integer), and string
	 * keys such as OBJECT_GUID, OBJECT_CLASS, HELP_TEXT and ONCLICK_ACTION_SCRIPT hold the row
	 * extras.
	 */
	private List tableData;  //Actual table values 

	/**
	 * Holds one HashMap of attribute properties per column (ATTRIB_ID, ATTRIB_COLUMN_NAME,
	 * RELATIONAL_TYPE, TRANSFORMER_CLASS, TABLE_NAME, TRIM_SIZE). It drives row rendering, the
	 * count template and the multi-value lookup.
	 */
	protected ArrayList totalColumnList;

	/**
	 * Starts at 0 and stays 0 for exports, or when the count query fails or returns no row.
	 */
	private Long totalResultCount;  //total count

	/**
	 * Maps an object GUID to a Hashtable of attribute id to a value map. Each value map holds
	 * valuesList, valuesStr, isMoreLinkExists and, when the list is over TRIM_SIZE, valuesCount.
	 * An entry is created only for rows whose column list has a relational column.
	 */
	private Hashtable multipleValueSids;  //For the object with multiple values
	
	/**
	 * Holds view settings from initBasicProperties plus POPUP_TYPE_ID when column customization is
	 * off. Each row reads HELP_TEXT and ONCLICK_SCRIPT back from it.
	 */
	protected Hashtable details;

	/**
	 * Written only by getUniqueColIdentityMap.
	 */
	private HashMap uniqueColumnIdentityMap;

	protected RVReqParams reqParams;

	private DataObject dataObject; //View Configurations dataObject

	protected String resultTableName;  //Result table name

	protected String selectQueryKey;  //dataObject selectQuery key 

	private String countQueryKey;  //dataObject count query key 

	protected String tableJoinKey;  //Unique column key based on which join is done between the result table and base tables

	protected boolean isUnionQuery;  //Flag to indicate whether the query need to be executed with Union or not(Default is false)

	protected boolean isIntersectQuery;  //Flag to indicate whether the query need to be executed with Intersect or not(Default is false)

	protected boolean isForExport = false;

	protected boolean isForScheduler = false;

	private AdventNetResourceBundle rb;

	/**
	 * Maps each unique id from ObjectUVHCache to the object GUID of its row. The keys form the id
	 * list for the relational-table and linked-attribute lookups, and the values send fetched rows
	 * back to their entry in multipleValueSids.
	 */
	private Hashtable uvhIDVsGuid;

	//Default Constructor
	public RVTableDataSource() 
	{
		multipleValueSids = new Hashtable();
		totalResultCount =0L;
		totalColumnList = new ArrayList();
		tableData = new ArrayList();
		details = new Hashtable();
		uniqueColumnIdentityMap = new HashMap( );
		uvhIDVsGuid = new Hashtable();
	}

	//initialize based on viewConfig Id properties
	private void initProperties(AdventNetResourceBundle resourceBundle,RVReqParams reqParams,DataObject dataObject,boolean isForExport,boolean isForScheduler) throws Exception {

		this.reqParams=reqParams;

		this.dataObject=dataObject;

		this.isForExport = isForExport;

		this.isForScheduler = isForScheduler;

		rb = resourceBundle;

		reqParams.setRb(rb);

		initBasicProperties();

	}

	//initialize DataSource
	@Override
	public void initDataSource(AdventNetResourceBundle rb,RVReqParams reqParams,DataObject dataObject,boolean isForExport,boolean isForScheduler) {

		// Everything in this method sits in one try. An exception is printed and leaves whatever
		// rows or count were set before it. The finally block closes the connection and the data
		// set held at that point.
		IDataModel dataModel=null;

		DataSet dataSet=null;

		Connection connection=null;

		try {

			int viewModelId=reqParams.getViewModelId();

			Integer reportId = reqParams.getReportId();

			// Has to be read before initProperties, because initBasicProperties copies
			// resultTableName into details.
			resultTableName = RVUtil.getReportColumnValue(reportId, "RESULT_TABLE_NAME");
				
				
			initProperties(rb, reqParams, dataObject, isForExport, isForScheduler); //init dataobject, reqparams, rb

			// Initiate IDataModel Based on the view model id
			String className=RVUtil.getClassNameForViewModelId(viewModelId);

			// The data model class is created by reflection from the view model id; if its name
			// cannot be loaded, the load stops here before any query runs.
			dataModel=(IDataModel) Class.forName(className.trim()).newInstance();

			// Also replaces totalColumnList, which the row pass and the count template both read,
			// so it has to run before them.
			HashMap selectQueryTemplateMap = getSelectQueryTemplate();   //Template Map

			// When the custom parameter is "setRangeNull", the RANGE template entry is set to null
			// before the select runs.
			if("setRangeNull".equalsIgnoreCase(reqParams.getCustomParams())) {

				selectQueryTemplateMap.put("RANGE",null);

			}

			// Passed to every transformer; it is true for both export and scheduler runs.
			boolean flag=isForExport||isForScheduler;

			String[] selectedSidList =null;

			String[] selectedSidChunkList =null;


			// When rows were picked by GUID, their ids are copied out of the JSON array and only
			// those rows are fetched.
			if(reqParams.getSelectedObjectIds().length()>0) { //for getting values for selected rows 

				JSONArray arr = reqParams.getSelectedObjectIds();

				List<String> selectedSIDs = new ArrayList<String>();

				for (int i = 0; i< arr.length(); i++) {

					selectedSIDs.add(arr.optString(i));
				}

				selectedSidList = selectedSIDs.toArray(new String[selectedSIDs.size()]);
			}

			RelationalAPI relationalAPI = RelationalAPI.getInstance();

			connection = relationalAPI.getConnection();

			// Here AND_CRITERIA is dropped, and each chunk puts its own GUID filter into
			// AND_CRITERIA_INNER. Example: 650 selected GUIDs give chunks 0-299, 300-599 and
			// 600-649, so three queries run and their rows are appended to tableData in that
			// order.
			if (selectedSidList!=null && selectedSidList.length>0){

				selectQueryTemplateMap.remove("AND_CRITERIA");

				int CHUNK_SIZE = 300;

				for(int currentChunkSize=0; currentChunkSize<selectedSidList.length; currentChunkSize=currentChunkSize+CHUNK_SIZE){ //chunk wise data handling

					// Math.min keeps the last chunk inside the array: starting at 600 with 650
					// ids, the end is min(650, 900) = 650.
					selectedSidChunkList = Arrays.copyOfRange(selectedSidList, currentChunkSize,Math.min(selectedSidList.length, currentChunkSize+CHUNK_SIZE));

					Criteria selectedSidFilterCriteria = ReportResultUtil.getSelectedSidCriteria(resultTableName ,selectedSidChunkList,"OBJECT_GUID");

					selectQueryTemplateMap.put("AND_CRITERIA_INNER",selectedSidFilterCriteria);

					dataSet = relationalAPI.executeQueryWithKey(selectQueryKey, selectQueryTemplateMap, connection); //execute query

					setDataSetToTableData(dataSet,flag);  //set data
				}

			}else{

				dataSet = relationalAPI.executeQueryWithKey(selectQueryKey, selectQueryTemplateMap, connection);

				setDataSetToTableData(dataSet,flag);
			}


			// Count errors are caught on their own, so the multi-value step below still runs when
			// counting fails.
			try {

				// Exports skip the count query, leaving totalResultCount at 0.
				if(!isForExport){

					HashMap countQueryTemplateMap=new HashMap(); 

					// For report id 40 with filter id 5, the count comes from a shallow clone of
					// the select template. Its columns entry becomes COUNT(*), and ORDER_BY and
					// RANGE are removed.
					if(reqParams.getReportId() == 40 && reqParams.getFilterId() == 5 ){  //count taken from the select query itself

						countQueryTemplateMap = (HashMap)selectQueryTemplateMap.clone();

						Column countCol =  Column.getColumn(null, "*").count(); //set count col
						countQueryTemplateMap.put("columns",countCol);

						countQueryTemplateMap.remove("ORDER_BY");
						countQueryTemplateMap.remove("RANGE");

						// countQueryKey is overwritten with the select key, so setCount runs the
						// cloned template against the select query.
						countQueryKey = selectQueryKey;

					}else{

						countQueryTemplateMap = getCountQueryTemplate();                    //Template Map for the Count Query

					}

					setCount(countQueryKey,countQueryTemplateMap); // get table count

				}

			}catch(Exception ex) {

				ex.printStackTrace();
			}


			//For retrieving additional values of the table
			getMultipleValues(rb,totalColumnList,multipleValueSids,uvhIDVsGuid,"UNIQUE_ID",isForExport);

		} catch(Exception ex) {

			ex.printStackTrace();

		} finally {

			DBUtil.closeDataSetAndConnection(dataSet, connection);   //Close Connection and DataSet
		}
	}

	/**
	 * Builds one map per result row into tableData. For each column, relational (type 1) columns
	 * are only flagged, attribute 1255 gets a localized locked or not-locked text from
	 * UserHandler, non-null values go through the column's transformer, and null values become
	 * "-". A non-null value with no transformer class leaves its cell absent. A row with a
	 * relational column also gets an empty entry in multipleValueSids, and its cached unique id is
	 * mapped back to its GUID.
	 */
	private void setDataSetToTableData(DataSet dataSet,boolean flag) throws SQLException,ClassNotFoundException, InstantiationException, IllegalAccessException,Exception{

		HashMap rowData=null;

		// Declared outside the row loop, so once a relational column has been seen, every later
		// row also gets a multipleValueSids entry.
		boolean relationalTypePresent=false;

		//Get the values from the dataSet
		while(dataSet.next())
		{   rowData=new HashMap();

		Object guid = null;

		// guid stays null when the row has no OBJECT_GUID value.
		if(dataSet.getValue("OBJECT_GUID") != null)
		{      rowData.put("OBJECT_GUID", dataSet.getValue("OBJECT_GUID"));
		guid = dataSet.getValue("OBJECT_GUID");
		}

		for(int index=0;index<totalColumnList.size();index++)

		{   
			HashMap attributeProperties=(HashMap)totalColumnList.get(index);

			String columnName=(String)attributeProperties.get("ATTRIB_COLUMN_NAME");

			Integer attributeId=(Integer)attributeProperties.get("ATTRIB_ID");

			Integer relationalType=(Integer)attributeProperties.get("RELATIONAL_TYPE");

			String transformerClassName=(String)attributeProperties.get("TRANSFORMER_CLASS");

			// Relational columns hold several values per object, so no cell is written here;
			// getMultipleValues fills their value maps later.
			if (relationalType.equals(1)){

				relationalTypePresent=true;

			}else if(attributeId.intValue()==1255)	//Logic for getting the locked column status
			{    
				boolean isLocked = UserHandler.getLockoutStatus(dataSet);

				String lockoutStatus = rb.getString("admp.reports.user.customized_column_values.Not_Locked");

				if(isLocked)
				{    
					lockoutStatus=rb.getString("report.user.account_status.locked");
				}

				rowData.put(attributeId,lockoutStatus);

			}else if(dataSet.getValue(columnName)!=null){  //Object not null condition

				dataSet.getValue(columnName);

				HashMap inputMap = new HashMap();

				inputMap.put("LOGIN_ID", reqParams.getLoginId());

				if(transformerClassName!=null && !transformerClassName.equals("")) {

					// A new transformer instance is made by reflection for every cell and receives
					// the login id in inputMap.
					Transformers uiTransformer = (Transformers)Class.forName(transformerClassName.trim()).newInstance();
					rowData.put(attributeId, uiTransformer.renderCell(rb,columnName, dataSet.getValue(columnName),attributeProperties,inputMap,flag));
				}

			}else{

				// Null cells are shown as "-".
				rowData.put(attributeId, "-");
			}
		}

		if(relationalTypePresent) {

			multipleValueSids.put(guid, new Hashtable());

		}

		// Defaults to "user" when the row has no OBJECT_CLASS. The class name is also used below
		// to find the object id for the unique-id lookup.
		String objectClass="user";

		if(dataSet.getValue("OBJECT_CLASS")!=null){  //User/Computer Cases


			objectClass=dataSet.getAsString("OBJECT_CLASS");


		}

		rowData.put("OBJECT_CLASS",objectClass);


		if(details.get("HELP_TEXT")!=null) {


			rowData.put("HELP_TEXT", details.get("HELP_TEXT"));


		}


		// RVUtil.fillOnClickText receives the view's ONCLICK_SCRIPT from details together with the
		// row map.
		RVUtil.fillOnClickText((String) details.get("ONCLICK_SCRIPT"),rowData);

		rowData.put("ONCLICK_ACTION_SCRIPT", "RVTableView.onRowSelect(this)");

		tableData.add(rowData);



		//For getting uvh id 

		Integer objectId = DirectoryObjectAPI.getInstance().getObjectClass(objectClass).getId();

		// Uses the object class id and the GUID string to select the row's unique id. A row with
		// no cached id gets no uvhIDVsGuid entry, so its relational values are never fetched.
		Long uvhId = ObjectUVHCache.getUniqueId(objectId,guid.toString());

		if(uvhId!=null){


			uvhIDVsGuid.put(uvhId,guid);

		}


		}

	}


	//Customized column values for multivalued attributes


	private void getMultipleValues(AdventNetResourceBundle rb,ArrayList attributeList,Hashtable multipleValuesSids,Hashtable uvhIDVsGuid,String tableKey,boolean isExport){

		// Fills multipleValueSids in two passes. First, member/memberOf tables are grouped by LDAP
		// name for getValuesForAdvancedReport, while every other relational table is queried once
		// for all unique ids and each fetched row's values are appended to valuesList. Second,
		// each type-1 list is rendered into valuesStr and checked against TRIM_SIZE. An exception
		// is printed and skips the rest.
		try{

			ArrayList<Long> uniqueIdList = new ArrayList();

			Object[] uvhIds = new Object[uvhIDVsGuid.size()];

			Enumeration e = uvhIDVsGuid.keys(); 

			while(e.hasMoreElements()){

				// The keys of uvhIDVsGuid become the id list for both the table query and the
				// linked-attribute lookup.
				uniqueIdList.add((Long)e.nextElement());  //Unique id list
			}

			// Records tables already queried, so several columns from one table share a single
			// query.
			ArrayList checkList = new ArrayList();

			logger.log(Level.FINE, "Get Mulitple value sids "+multipleValuesSids.size());

			Hashtable<String,ArrayList<HashMap>> linkedAttributes = new Hashtable<String, ArrayList<HashMap>>();

			for(int i=0;i<attributeList.size();i++) {

				HashMap attributeProp=(HashMap)attributeList.get(i);

				Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE");

				if(!relationalType.equals(Integer.valueOf(0)))
				{

					String tableName = (String)attributeProp.get("TABLE_NAME");

					String ldapName = (String)attributeProp.get("ATTRIB_LDAP_NAME");

					// Linked columns are grouped per LDAP name and skip the table query. For
					// example, two memberOf columns end up in one list under "memberOf".
					if(LinkedAttributesUtil.MEMBEROF_TABLES.contains(tableName) || "ADSMGroupMembers".equalsIgnoreCase(tableName)){
						ArrayList<HashMap> attribList = linkedAttributes.get(ldapName);						
						if(attribList == null)
						{
							attribList = new ArrayList<HashMap>();
							linkedAttributes.put(ldapName, attribList);
						}
						attribList.add(attributeProp);
						continue;
					}

					if(!checkList.contains(tableName)){

						SelectQuery sq = new SelectQueryImpl(new Table(tableName));

						Criteria crit = null;

						// Selects every column of the table for rows whose tableKey column
						// (UNIQUE_ID, as initDataSource passes it) matches the collected unique
						// ids.
						crit = new Criteria(Column.getColumn(tableName, tableKey),uniqueIdList.toArray(),8);

						sq.setCriteria(crit);

						sq.addSelectColumn(new Column(tableName, "*"));

						DataObject dataObj = CommonUtil.getPersistence().get(sq);

						if(!dataObj.isEmpty()) {

							Iterator it = dataObj.getRows(tableName);

							while(it.hasNext()) {

								Row r = (Row) it.next();

								Long uvhId = (Long) r.get(tableKey);

								Object s = uvhIDVsGuid.get(uvhId);

								// Skips fetched rows whose id has no GUID in the map.
								if(s==null){

									continue;
								}


								// The attribute entries for this table are read as Properties with
								// COLUMN_NAME and ATTRIB_ID. IS_DELETED is never stored as a
								// value.
								ArrayList tableValues = TableViewQueryHandler.getTableAttributes(attributeList,tableName);

								Hashtable attributeIds = (Hashtable) multipleValuesSids.get(s);


								for(int k=0; k<tableValues.size(); k++) {

									Properties props = (Properties)tableValues.get(k);

									String columnName = (String)props.get("COLUMN_NAME");
									if(!columnName.equalsIgnoreCase("IS_DELETED"))
									{
										int attribId = (Integer)props.get("ATTRIB_ID");

										Hashtable multipleValues = (Hashtable)attributeIds.get(attribId);

										// Value maps and lists are created on first use, so each
										// fetched row appends one value per column. Three rows for
										// one object give a valuesList of three.
										if(multipleValues == null) {

											multipleValues = new Hashtable();
											attributeIds.put((Integer)props.get("ATTRIB_ID"), multipleValues);

										}

										ArrayList values = (ArrayList)multipleValues.get("valuesList");

										if(values == null) {

											values = new ArrayList();
											multipleValues.put("valuesList", values);

										}

										values.add(r.get(columnName));
									}
								}
							}
						}

						checkList.add(tableName);            

					}            
				}
			}

			HashMap inputValues =  null;               

			// Same export-or-scheduler flag as in initDataSource.
			boolean flag = isExport||isForScheduler;

			//For custom Multiple values for ldap indexed tables

			Enumeration e1 = multipleValuesSids.keys();                                

			while(e1.hasMoreElements()){                                        

				inputValues =  new HashMap();

				Object objectGuid = e1.nextElement();                    
				inputValues.put("OBJECT_GUID",objectGuid);                            

				Hashtable attributeIds = (Hashtable)multipleValueSids.get(objectGuid);            

				if(attributeIds != null){                                

					for(int index=0;index<attributeList.size();index++)

					{   
						HashMap attributeProperties=(HashMap)attributeList.get(index);

						String columnName=(String)attributeProperties.get("ATTRIB_COLUMN_NAME");

						Integer attributeId=(Integer)attributeProperties.get("ATTRIB_ID");

						Integer relationalType=(Integer)attributeProperties.get("RELATIONAL_TYPE");

						String transformerClassName=(String)attributeProperties.get("TRANSFORMER_CLASS");

						// Renders only type-1 columns that received values; the transformer gets
						// the whole list and the object GUID.
						if (relationalType.equals(1)&&(attributeIds.get(attributeId)!=null))
						{

							Hashtable multipleValues = (Hashtable)attributeIds.get(attributeId);

							ArrayList mulitpleValueList = (ArrayList)multipleValues.get("valuesList");

							Transformers uiTransformer = (Transformers)Class.forName(transformerClassName.trim()).newInstance();

							Object columnValue = uiTransformer.renderCell(rb, columnName,mulitpleValueList,attributeProperties,inputValues,flag);

							// Example: with TRIM_SIZE 10, a list of 12 values sets
							// isMoreLinkExists to true and valuesCount to 12. A list of 10 sets it
							// to false and stores no count.
							if(mulitpleValueList.size()>(Integer)attributeProperties.get("TRIM_SIZE")) {

								multipleValues.put("isMoreLinkExists",true);

								multipleValues.put("valuesCount" ,mulitpleValueList.size());

							}else{

								multipleValues.put("isMoreLinkExists" ,false);

							}

							multipleValues.put("valuesStr", columnValue.toString());
						}                                        
					}                     
				}                                                
			}


			// Linked attributes are resolved after the table-based values, with cached values
			// allowed (Boolean.TRUE).
			if(!linkedAttributes.isEmpty()){     //For Cutom getting values for ldap indexed attributes                              

				getValuesForAdvancedReport(reqParams.getLoginId(),linkedAttributes, multipleValueSids, uniqueIdList, uvhIDVsGuid, flag, Boolean.TRUE, rb);     //Custom Member,MemberOf for Advanced reports

			}    

		}catch(Exception e){

			e.printStackTrace();         

		}

		logger.log(Level.FINE, "Final Mulitple sids .. "+multipleValueSids.size());

	}


	//Gets linked attribute (member/memberOf) values for customized columns

	public void getValuesForAdvancedReport(Long loginId,Hashtable<String,ArrayList<HashMap>> linkedAttribs,Hashtable multipleValueSids,ArrayList<Long> uniqueIdList,Hashtable uvhIdVsGuid,boolean isExport,boolean useCachedValues,AdventNetResourceBundle rb){                //Get values for member/memberOf columns for Advanced Type Query
		// For each LDAP key, maps the column names through LinkedAttributesUtil.getMappedColumn
		// and fetches values for all unique ids in one call. Then, for each returned id, every
		// type-1 column with a non-empty list is rendered. A fresh value map is stored under the
		// object's GUID, replacing any earlier one for that attribute. Keys other than member or
		// memberOf leave props null and are skipped. An exception is printed and ends the whole
		// call.
		try{
			Enumeration<String> attrEnum = linkedAttribs.keys();

			while(attrEnum.hasMoreElements()){          //Enumeration for the column key(members/memberOf)               

				String ldapKey = attrEnum.nextElement();                    

				ArrayList<HashMap> attribList = linkedAttribs.get(ldapKey);                    

				ArrayList<String> columnList = new ArrayList();                    

				ArrayList<Integer> relationTypeIds = new ArrayList();                    

				Hashtable<Integer,HashMap> idVsColumn = new Hashtable();                    

				for(HashMap attribMap : attribList){                        

					Integer attribId = (Integer)attribMap.get("ATTRIB_ID");                                            

					String colName = (String)attribMap.get("ATTRIB_COLUMN_NAME");                        

					Integer relationalType = (Integer)attribMap.get("RELATIONAL_TYPE");

					if(Integer.valueOf(1).equals(relationalType)){

						relationTypeIds.add(attribId);

					}

					colName = LinkedAttributesUtil.getMappedColumn(colName);                        

					columnList.add(colName);                        

					// Stored in the attribute map itself, which may be shared with
					// totalColumnList, so the returned column-to-values table can be read back by
					// mapped name below.
					attribMap.put("MAPPED_COLUMN_NAME", colName);                        

					idVsColumn.put(attribId, attribMap);                    

				}                    

				Hashtable<Long,Hashtable<String,ArrayList<Object>>> props = null;                    

				if(ldapKey.equalsIgnoreCase("member")){                        

					props = LinkedAttributesUtil.getMembersForReport(uniqueIdList,loginId,null,columnList.toArray(new String[columnList.size()]),LinkedAttributesUtil.ALL_TYPES,false,useCachedValues,"default");                        

				}else if(ldapKey.equalsIgnoreCase("memberOf")){                        

					props = LinkedAttributesUtil.getMemberOfForReport(uniqueIdList,loginId,null,columnList.toArray(new String[columnList.size()]),null,false,useCachedValues,"default");                    

				}            

				HashMap inputValues = null;

				if(props == null || props.isEmpty())continue;              

				Enumeration<Long> keyEnum = props.keys();                  

				while(keyEnum.hasMoreElements()){

					inputValues = new HashMap();  

					Long uniqueId = keyEnum.nextElement();             

					Hashtable<String,ArrayList<Object>> colVsValue = props.get(uniqueId);                       

					// Maps the returned unique id back to the GUID that owns the object's entry in
					// multipleValueSids.
					Object s = uvhIdVsGuid.get(uniqueId);             

					Hashtable attributeIds = (Hashtable)multipleValueSids.get(s);               

					inputValues.put("OBJECT_GUID", s.toString());

					Enumeration<Integer> idEnum = idVsColumn.keys();                        

					while(idEnum.hasMoreElements()){                            

						Integer attributeId = idEnum.nextElement();                            

						HashMap attributeProperties = idVsColumn.get(attributeId);                                                        

						String columnName=(String)attributeProperties.get("ATTRIB_COLUMN_NAME");                            

						Integer relationalType=(Integer)attributeProperties.get("RELATIONAL_TYPE");                            

						String transformerClassName=(String)attributeProperties.get("TRANSFORMER_CLASS");                                                        

						ArrayList<Object> mulitpleValueList =  colVsValue.get((String)attributeProperties.get("MAPPED_COLUMN_NAME"));                                                    

						if(relationalType.equals(Integer.valueOf(1)) && (mulitpleValueList != null && !mulitpleValueList.isEmpty()))

						{                                

							Hashtable multipleValues = new Hashtable();                                

							Transformers uiTransformer = (Transformers)Class.forName(transformerClassName.trim()).newInstance();                                

							Object columnValue = uiTransformer.renderCell(rb, columnName,mulitpleValueList,attributeProperties,inputValues,isExport);                                

							if(mulitpleValueList.size()>(Integer)attributeProperties.get("TRIM_SIZE")){                                    

								multipleValues.put("isMoreLinkExists",true);                                    

								multipleValues.put("valuesCount" ,mulitpleValueList.size());                                

							}else{                                    

								multipleValues.put("isMoreLinkExists",false);                                

							}                                

							multipleValues.put("valuesStr", columnValue.toString());                                

							multipleValues.put("valuesList",mulitpleValueList);                        

							attributeIds.put(attributeId,multipleValues);                            

						}                            

					}                    

				}                

			}           

		}catch(Exception e){                

			e.printStackTrace();           

		}        

	}

	/**
	 * Returns the column value in canonical DN form from StrUtil.getCanonicalFormDN. It returns ""
	 * when the value is null, is not a String, or conversion throws.
	 */
	private String getCustomizedValue(Row r,String columnName){

		try{                

			String value = (String)r.get(columnName);                

			if(value == null){                    

				return "";                

			}                

			value = StrUtil.getCanonicalFormDN(value);          

			return value;            

		}catch(Exception e){                

			return "";            

		}       

	}




	/**
	 * Runs queryKey with the given template on its own connection and stores the first column of
	 * each returned row as the total, so with several rows the last one wins. The value is parsed
	 * from its toString. A null or non-numeric value throws, is printed, and leaves the previous
	 * count. Both resources are closed in finally.
	 */
	private void setCount(String queryKey,HashMap countQueryMap)
	{
		DataSet dataSet=null;

		Connection connection=null;

		try
		{
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQueryWithKey(queryKey,countQueryMap,connection);

			while(dataSet.next())
			{
				Object val = dataSet.getValue(1);
				setTotalResultCount(Long.valueOf(val.toString()));
			}
		}
		catch(Exception ex)
		{ 
			ex.printStackTrace();
		} 
		finally 
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}


		logger.log(Level.FINE, "Total result count is " + getTotalResultCount() +" For the input unique id "+getUniqueId());

	}

	public void setTotalResultCount(Long totalResultCount)
	{
		this.totalResultCount = totalResultCount;
	}

	private void initBasicProperties() throws Exception
	{

		// Loads the query mapping row for the view's filter id. It supplies the join key, the
		// union and intersect flags, and the select and count query ids.
		DataObject sqldataObject=CommonUtil.getPersistence().get(RVCConstants.RVTOQUERYMAPPING_TABLE,new Criteria(Column.getColumn(RVCConstants.RVTOQUERYMAPPING_TABLE,RVCConstants.FILTER_ID), reqParams.getFilterId(),0)); //get query id (filterId = view/subview id)

		Row queryIdRow=sqldataObject.getRow(RVCConstants.RVTOQUERYMAPPING_TABLE); //Row from dataobject

		tableJoinKey = (String)queryIdRow.get("TABLE_KEY"); //unique column

		isUnionQuery = (Boolean)queryIdRow.get(RVCConstants.IS_UNION);  //Union or Not

		isIntersectQuery = (Boolean)queryIdRow.get("IS_INTERSECT");

		// Index 0 holds the select query id and index 1 the count query id, so a single lookup
		// fetches both SQL string rows.
		Long[] queryIdArray = new Long[2]; //Array for storing query id

		queryIdArray[0] = (Long)queryIdRow.get("SELECT_QUERY_ID"); // select query id

		queryIdArray[1] = (Long)queryIdRow.get("COUNT_QUERY_ID");// Count query id

		sqldataObject = CommonUtil.getPersistence().get(RVCConstants.SELECTSQLSTRING_TABLE,new Criteria(Column.getColumn(RVCConstants.SELECTSQLSTRING_TABLE,RVCConstants.QUERY_ID),queryIdArray,8)); //Get the query string for the Array of queryIds

		// Each key is then picked out of the fetched rows by its own query id.
		queryIdRow=sqldataObject.getRow(RVCConstants.SELECTSQLSTRING_TABLE,new Criteria(Column.getColumn(RVCConstants.SELECTSQLSTRING_TABLE,RVCConstants.QUERY_ID), queryIdArray[0],0)); //Get the query key for the query id

		selectQueryKey=(String)queryIdRow.get(RVCConstants.QUERY_KEY);

		queryIdRow=sqldataObject.getRow("SelectSQLString",new Criteria(Column.getColumn(RVCConstants.SELECTSQLSTRING_TABLE,RVCConstants.QUERY_ID), queryIdArray[1],0)); //Get the query key for the query id

		countQueryKey=(String)queryIdRow.get(RVCConstants.QUERY_KEY);

		// The menu id comes from the view-configuration dataObject passed in, not from a fresh
		// query.
		Row viewConfigToMenuRow = dataObject.getRow(RVCConstants.RVTOMENUMAPPING_TABLE,new Criteria(Column.getColumn(RVCConstants.RVTOMENUMAPPING_TABLE, RVCConstants.FILTER_ID), reqParams.getFilterId(),0)); // Get the RVMenu_Id from RVToMenuMapping

		DataObject dataObj = CommonUtil.getPersistence().get(RVCConstants.RVMENUDETAILS_TABLE,new Criteria(Column.getColumn(RVCConstants.RVMENUDETAILS_TABLE, RVCConstants.RV_MENU_ID),

				(Integer)viewConfigToMenuRow.get((RVCConstants.RV_MENU_ID)),0));

		//Fetches the View properties from RVMenuDetails Table

		if(dataObj != null)
		{
			Row viewToObjectTypeMapping =dataObj.getRow(RVCConstants.RVMENUDETAILS_TABLE);

			details.put("SHOW_IMAGE",(Boolean)viewToObjectTypeMapping.get("SHOW_OBJECT_IMAGE")); //Show_Object_Image

			details.put("SHOW_SEARCH",(Boolean)viewToObjectTypeMapping.get("SHOW_SEARCH")); //Show_Search

			details.put("SELECTABLE",(Integer)viewToObjectTypeMapping.get("IS_SELECTABLE")); //Is_Selectable Type

			details.put("UNIQUE_COLUMN_NAME",(String)viewToObjectTypeMapping.get("UNIQUE_COLUMN_NAME")); //Unique_Column_Name

			details.put("ONCLICK_SCRIPT",(String)viewToObjectTypeMapping.get("ONCLICK_SCRIPT")); //Onclick_Script

			details.put("COLUMN_CUSTOM_ENABLE",(Boolean)viewToObjectTypeMapping.get("COLUMN_CUSTOM_ENABLE")); //CUSTOM_ENABLE

		}


		// Set whether or not menu details were found, so the query keys and result table name are
		// always available through getDetails.
		details.put("uniqueId",reqParams.getFilterId());

		details.put("IS_ACTION_COLUMN",false);

		details.put("JOIN_TABLE_KEY",tableJoinKey);            

		details.put("SELECT_QUERY_KEY",selectQueryKey);   //Select query Key

		details.put("COUNT_QUERY_KEY",countQueryKey);     //Count query key

		details.put("RESULT_TABLE_NAME",resultTableName); //Result Table name

	}

	protected HashMap getSelectQueryTemplate()
	{
		// Chooses the column list: customized columns when the report has the column-customization
		// component, otherwise the saved view columns plus POPUP_TYPE_ID 103. A plain view builds
		// its template from the base table of the view's first object class, altered for intersect
		// when needed. A union view gets a union or union-intersect template from
		// TableViewQueryHandler. An exception is printed and the map built so far is returned.
		HashMap queryTemplate = null;

		try
		{  
			Long cvcId = reqParams.getCvcDataId();

			queryTemplate=new HashMap();  //Initiate the Query Template Map

			if(CVCUtil.isComponentAvailable(reqParams.getReportId(), "COLUMN_CUSTOMIZATION_COMPONENT")) {

				totalColumnList = RVColumnUtil.getColumnList(reqParams,isForScheduler);

			}else{

				totalColumnList = RVColumnUtil.getViewColumnList(reqParams.getLoginId(),reqParams.getReportId(),reqParams.getFilterId());
				details.put("POPUP_TYPE_ID", Long.valueOf(103));

			}

			// Exactly one branch runs: the else-if below is reached whenever isUnionQuery is true.
			if(!isUnionQuery)   //Normal View
			{
				JSONArray objectIds = RVUtil.getObjectIdsList(dataObject,reqParams.getFilterId());//Base Table Extraction from objectClasses

				String baseTableName=DirectoryObjectAPI.getInstance().getObjectClass((Integer)objectIds.get(0)).getBaseTable();

				queryTemplate=TableViewQueryHandler.getQueryTemplateHashMap(totalColumnList, reqParams,resultTableName,tableJoinKey,new Properties(),baseTableName,isForExport); //process the data

				if(isIntersectQuery)
				{
					queryTemplate = TableViewQueryHandler.alterIntersectQueryTemplate(queryTemplate,reqParams,resultTableName);
				}

				logger.log(Level.FINE, "Select Query For Plain view(without Union)" + SelectQueryStringUtil.replaceAllTemplatesForKey(selectQueryKey,queryTemplate));

			}
			else if(isUnionQuery)   //Union Query
			{
				Hashtable objectIdVsColumnListMap = new Hashtable();//Column list for each object id

				ArrayList objectIdList = CVCUtil.getObjectIdList(cvcId);  //Object id List from cvcId

				// Starts as every column name in display order; mandatory attributes are appended
				// below only if missing.
				ArrayList<String> distinctColumnAliasList = new ArrayList();        

				for(int index=0;index<totalColumnList.size();index++)

				{   
					HashMap attributeProperties=(HashMap)totalColumnList.get(index);

					String columnName=(String)attributeProperties.get("ATTRIB_COLUMN_NAME");

					distinctColumnAliasList.add(columnName);    

				}



				logger.log(Level.FINE, "Before query mand list "+distinctColumnAliasList);
				ArrayList queryMandatoryAttribList =  ReportAttributesUtil.getReportMandatoryAttributes(reqParams.getObjectIdList());

				// Example: columns A and B with mandatory attributes B and C give the list A, B,
				// C.
				for(int i=0;i<queryMandatoryAttribList.size();i++){
					String columnName =  (String)queryMandatoryAttribList.get(i);
					if(!distinctColumnAliasList.contains(columnName)){

						distinctColumnAliasList.add(columnName);               
					}
				}

				for(int index=0;index<objectIdList.size();index++)  //for each object
				{
					Integer objectId = (Integer)objectIdList.get(index);

					// An all-view export gives each object its full attribute list instead of one
					// filtered by the alias list.
					if(reqParams.isAllViewExport()){
						objectIdVsColumnListMap.put(objectId,RVColumnUtil.getObjectIdAllViewAttributeList(objectId)); 
					}else{
						objectIdVsColumnListMap.put(objectId,RVColumnUtil.getObjectIdAttributeList(cvcId,objectId,distinctColumnAliasList));
					}
				}            

				if(isIntersectQuery)
				{
					queryTemplate = TableViewQueryHandler.getUnionIntersectQuery(distinctColumnAliasList,reqParams,selectQueryKey,resultTableName,tableJoinKey,objectIdList,objectIdVsColumnListMap,isForExport,false);
				}
				else
					queryTemplate = TableViewQueryHandler.getUnionQuery(distinctColumnAliasList,reqParams,selectQueryKey,resultTableName,tableJoinKey,objectIdList,objectIdVsColumnListMap,isForExport);

				logger.log(Level.FINE, "Final Union Select Query" +SelectQueryStringUtil.replaceAllTemplatesForKey(selectQueryKey,queryTemplate));
			}          
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return queryTemplate;
	}

	private HashMap getCountQueryTemplate()
	{
		// Builds the template for countQueryKey. It gathers the distinct tables of non-relational,
		// non-MESSAGE columns and joins the result table to one of them on tableJoinKey. A plain
		// view counts distinct join keys under the combined criteria; an intersect view counts
		// over the first column table; a union view gets its count from TableViewQueryHandler. The
		// built query is only logged here, and setCount runs it.
		HashMap countQueryTemplate=null;  
		try
		{
			countQueryTemplate=new HashMap();  

			Long cvcId = reqParams.getCvcDataId();

			JSONArray objectIds = RVUtil.getObjectIdsList(dataObject,reqParams.getFilterId());

			String joinTableName = DirectoryObjectAPI.getInstance().getObjectClass((Integer)objectIds.get(0)).getBaseTable();

			Column countColumn;

			ArrayList tableNamesList = new ArrayList();

			ArrayList joinTableList = new ArrayList ();

			for(int index=0;index<totalColumnList.size();index++)
			{
				HashMap columnMap = (HashMap)totalColumnList.get(index);

				Integer relationalType = (Integer)columnMap.get("RELATIONAL_TYPE");

				String colName = (String)columnMap.get("ATTRIB_COLUMN_NAME");             

				if(relationalType.equals(Integer.valueOf(1)) || colName.equalsIgnoreCase("MESSAGE")){
					continue;
				}

				String tableName = (String)columnMap.get("TABLE_NAME");            

				if(!tableNamesList.contains(tableName)){

					tableNamesList.add(tableName);
				}
			}

			// The join uses the first object's base table only if a counted column comes from it;
			// otherwise it uses the first collected table. If no column qualifies, get(0) throws,
			// which is printed, and the empty template is returned.
			if(!tableNamesList.contains(joinTableName)) {  

				joinTableName = (String)tableNamesList.get(0);
			}

			Join join = new Join(new Table(resultTableName),new Table(joinTableName),new String[]{tableJoinKey},new String[]{tableJoinKey},2); 

			joinTableList.add(join);

			if(!isUnionQuery)   //For plain/without Union view       
			{
				countQueryTemplate.put("RESULT_TABLE",resultTableName);

				countQueryTemplate.put("generation_id", reqParams.getGenerationId());

				// The filter flag is added only when it is non-zero.
				if(reqParams.getFilterFlagId() != 0L){
					countQueryTemplate.put("FILTER_CRITERIA_VALUE",reqParams.getFilterFlagId());                                                
				}

				if(isIntersectQuery)
				{

					String baseTableName =(String)tableNamesList.get(0);

					countColumn =Column.getColumn(baseTableName,tableJoinKey).distinct(); //Get the distinct count for the column

					countQueryTemplate.put("COLUMNS",countColumn.count().toString()); //Count criteria (distinct count)

					countQueryTemplate.put("TABLES",baseTableName);

					countQueryTemplate.put("BASE_TABLE",baseTableName);

					countQueryTemplate.put("TABLE_KEY",tableJoinKey); 

					countQueryTemplate = TableViewQueryHandler.alterIntersectQueryTemplate(countQueryTemplate,reqParams,resultTableName);

					Criteria crit = TableViewQueryHandler.getCriteria(totalColumnList, reqParams, resultTableName);

					if(crit!=null)
					{

						countQueryTemplate.put("AND_CRITERIA",crit);
					}    

				}
				else
				{
					countColumn=Column.getColumn(resultTableName,tableJoinKey).distinct(); //Get the distinct count for the column

					countQueryTemplate.put("COLUMNS",countColumn.count().toString()); //Count criteria (distinct count)

					countQueryTemplate.put("TABLES",joinTableList);

					Criteria crit = TableViewQueryHandler.getCriteria(totalColumnList, reqParams, resultTableName);

					Criteria resultTableCriteria = TableViewQueryHandler.getOutputFilterCriteria(resultTableName,reqParams); //resultflagcriteria for actual filter

					// Each criterion alone is used as is, and both together are joined with AND.
					// With neither, no AND_CRITERIA entry is set.
					if(resultTableCriteria!=null) {

						if(crit==null){

							crit= resultTableCriteria;

						}else{

							crit =crit.and(resultTableCriteria); //Added and

						}

					}

					if(crit!=null){                        

						countQueryTemplate.put("AND_CRITERIA",crit);                        

					}
				}

				String simpleCounttQuery = SelectQueryStringUtil.replaceAllTemplatesForKey(countQueryKey, countQueryTemplate); //the final count query

				logger.log(Level.FINE, "CountQuery for plain view (without union type):  "+simpleCounttQuery);
			}
			else if(isUnionQuery) //for union query
			{   
				ArrayList objectIdList = CVCUtil.getObjectIdList(cvcId);

				ArrayList distinctColumnAliasList = new ArrayList();        

				for(int index=0;index<totalColumnList.size();index++)

				{   
					HashMap attributeProperties=(HashMap)totalColumnList.get(index);

					String columnName=(String)attributeProperties.get("ATTRIB_COLUMN_NAME");

					distinctColumnAliasList.add(columnName);               
				}

				logger.log(Level.FINE, "Get union count query "+distinctColumnAliasList);

				Hashtable objectIdVsColumnListMap = new Hashtable();//Column list for each object id

				for(int index=0;index<objectIdList.size();index++)  //for each object
				{   
					Integer objectId = (Integer)objectIdList.get(index);

					objectIdVsColumnListMap.put(objectId,RVColumnUtil.getObjectIdAttributeList(cvcId,objectId,distinctColumnAliasList));
				}

				// The intersect case fills union_query and a distinct count on tempTable under the
				// lower-case columns key. Otherwise getUnionCountQuery replaces the whole
				// template.
				if(isIntersectQuery)   
				{   ArrayList columnList = new ArrayList();

				columnList.add(tableJoinKey);

				countQueryTemplate.put("union_query",TableViewQueryHandler.getUnionIntersectCountQuery(distinctColumnAliasList,columnList,reqParams,resultTableName,tableJoinKey,objectIdList,objectIdVsColumnListMap));

				String baseTableName=(String)tableNamesList.get(0);

				countColumn =Column.getColumn("tempTable",tableJoinKey).distinct();

				countQueryTemplate.put("columns",countColumn.count().toString()); 
				}
				else
					countQueryTemplate = TableViewQueryHandler.getUnionCountQuery(resultTableName,tableJoinKey,reqParams,objectIdList,distinctColumnAliasList,objectIdVsColumnListMap);

				String UnionCounttQuery = SelectQueryStringUtil.replaceAllTemplatesForKey(countQueryKey, countQueryTemplate); 
				logger.log(Level.FINE, "CountQuery with union type :: " +UnionCounttQuery);

			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return countQueryTemplate;   

	}

	//Get methods

	@Override
	public List getTableData() {
		// Returns the live list, so callers see and share the same row maps.
		return tableData;
	}

	@Override
	public Long getTotalResultCount() {
		return totalResultCount;
	}

	@Override
	public ArrayList getColumnList() {
		return totalColumnList;
	}

	@Override
	public Hashtable getMulitpleValuesSids() {
		return multipleValueSids;
	}

	public int getUniqueId()
	{
		// The filter id is also stored under "uniqueId" in details and logged by setCount.
		return reqParams.getFilterId();
	}

	public Hashtable getDetails()
	{
		return details;
	}

	public HashMap getUniqueColIdentityMap()
	{
		// Writes the same two entries on every call, so the map always holds exactly these two
		// keys.
		uniqueColumnIdentityMap.put("COLUMN_ID","ATTRIB_ID");
		uniqueColumnIdentityMap.put("COLUMN_NAME","ATTIB_DISP_NAME");
		return this.uniqueColumnIdentityMap;

	}

}
