/*
 * Builds the rows, columns, multi-valued cell text and total count for an Office 365 group report
 * view. initDataSource first loads configuration: the query keys and union flag for the filter,
 * the menu display details, and the join from group rows to AD group tables, found through the
 * WAAD-to-AD attribute mapping for the selected account or previewed domain. It then builds select
 * and count templates from the report's view columns and runs the select query. Each single-valued
 * column is rendered through its transformer class, and GROUP_IDs are keyed in multipleValueSids
 * once a relational column is seen. getMultipleValues then fetches those values one table at a
 * time and stores rendered text back in that table, and the getters expose the results.
 */
package com.adventnet.sym.adsm.common.webclient.resultview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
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
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.resultview.DataSource;
import com.adventnet.sym.adsm.common.server.resultview.IDataModel;
import com.adventnet.sym.adsm.common.server.resultview.RVCConstants;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.resultview.TableDataSource;
import com.adventnet.sym.adsm.common.server.resultview.TableViewQueryHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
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

public class WAADGroupsDataSource implements DataSource, TableDataSource {

	/**
	 * Only read on the preview path of initBasicProperties, where its domain part selects the WAAD
	 * account linked to that AD domain.
	 */
	private String domainName = null;
	private RVReqParams reqParams;
	private DataObject dataObject;
	private String resultTableName;
	private String selectQueryKey;
	private String countQueryKey;
	private String tableJoinKey;
	private boolean isUnionQuery;
	private boolean isForExport = false;
	private boolean isForScheduler = false;
	/**
	 * One HashMap per result row, keyed by "GROUP_ID", "HELP_TEXT", onclick data and the Integer
	 * attribute id of each single-valued column.
	 */
	private List tableData; 

	/**
	 * Replaced in getSelectQueryTemplate by the report's view columns, so it is empty until that
	 * runs.
	 */
	private ArrayList totalColumnList; // Will contain all the Columns for the view
	private Long totalResultCount;
	private AdventNetResourceBundle rb;

	/**
	 * Attribute property maps sent to the select template: non-relational view columns, mandatory
	 * attributes not already present and the OU restriction attribute.
	 */
	private ArrayList allColumnList = new ArrayList();
	/**
	 * Column names already added to allColumnList, used to skip duplicates among mandatory
	 * attributes and the OU restriction column.
	 */
	private ArrayList<String> distinctColumnAliasList = new ArrayList<String>();

	/**
	 * Maps the chosen join table name to the Properties built in initBasicProperties (child key,
	 * base key, join type).
	 */
	private Properties splCaseJoinDetails;
	
	/**
	 * GROUP_ID to a Hashtable of attribute id to a Hashtable holding "valuesList", "valuesStr",
	 * "valuesCount" and "isMoreLinkExists".
	 */
	private Hashtable multipleValueSids;
	/**
	 * Display and query settings for the view, filled in initBasicProperties and read back by
	 * initDataSource and the caller.
	 */
	private Hashtable details;
	private HashMap uniqueColumnIdentityMap;
	
	private ArrayList<String> adTableNames = new ArrayList<String>(); //To store tables of AD class.
	private String splCaseJoinTableName = null;//To store Special Join table name.
	//Delegated linked domain names of the selected account.
	private ArrayList<String> delegatedLinkedDomainNames = new ArrayList<String>();
	/**
	 * Both constructors create the same empty containers; this one leaves domainName null, so it
	 * suits only the non-preview path.
	 */
	public WAADGroupsDataSource()
	{
		multipleValueSids = new Hashtable();
		totalResultCount = 0L;
		totalColumnList = new ArrayList();
		tableData = new ArrayList();
		details = new Hashtable();
		uniqueColumnIdentityMap = new HashMap();
	}

	public WAADGroupsDataSource(String domainName)
	{
		multipleValueSids = new Hashtable();
		totalResultCount = 0L;
		totalColumnList = new ArrayList();
		tableData = new ArrayList();
		details = new Hashtable();
		uniqueColumnIdentityMap = new HashMap();
		this.domainName = domainName;
	}

	@Override
	public void initDataSource(AdventNetResourceBundle rb, RVReqParams reqParams, DataObject dataObject,
			boolean isForExport, boolean isForScheduler) {
		IDataModel dataModel = null;
		try {
			int viewModelId = reqParams.getViewModelId();
			// Set before initProperties so initBasicProperties can store it under
			// "RESULT_TABLE_NAME" in details.
			resultTableName = "O365GroupReportResult";
			initProperties(rb, reqParams, dataObject, isForExport, isForScheduler);
			String className = RVUtil.getClassNameForViewModelId(viewModelId);
			dataModel = (IDataModel) Class.forName(className.trim()).newInstance();
			// The select template must be built before the count template: it fills
			// totalColumnList and distinctColumnAliasList, and the count template reads both.
			HashMap selectQueryTemplateMap = getSelectQueryTemplate();
			HashMap countQueryTemplateMap = getCountQueryTemplate();
			// Same value as the tableJoinKey field, read back from details where
			// initBasicProperties stored it.
			String tableJoinKey = (String) details.get("JOIN_TABLE_KEY");
			DataSet dataSet = null;
			Connection connection = null;
			boolean relationalTypePresent = false;
			// True for export or scheduled runs and passed to every renderCell call.
			boolean flag = isForExport || isForScheduler ? true : false;
			try
			{
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQueryWithKey(selectQueryKey, selectQueryTemplateMap, connection);
				HashMap rowData = null;
				// One rowData map is built per result row of the select query.
				while(dataSet.next())
				{
					rowData = new HashMap();
					Object guid = null;
					
					if(dataSet.getValue("GROUP_ID")!=null)
					{
						rowData.put("GROUP_ID", dataSet.getValue("GROUP_ID"));
						guid = dataSet.getValue("GROUP_ID");
					}
					// Relational-type-1 columns get no cell here; their values come from
					// getMultipleValues. Every other column is rendered, or shown as "-" when the
					// value is null.
					for(int index = 0; index < totalColumnList.size(); index++)
					{
						HashMap attributeProperties = (HashMap)totalColumnList.get(index);
						String columnName = (String)attributeProperties.get("ATTRIB_COLUMN_NAME");
						Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
						Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
						String transformerClassName = (String)attributeProperties.get("TRANSFORMER_CLASS");
						if(relationalType.equals(new Integer(1)))
							relationalTypePresent = true;
						else
							if(dataSet.getValue(columnName) != null)
							{
								Object columnValue = dataSet.getValue(columnName);
								HashMap inputMap = new HashMap();
								inputMap.put("LOGIN_ID", reqParams.getLoginId());
								// The transformer is created by reflection from the column's
								// TRANSFORMER_CLASS for each non-null cell, with the login id
								// passed in inputMap.
								Transformers uiTransformer = (Transformers)Class.forName(transformerClassName.trim()).newInstance();
								rowData.put(attributeId, uiTransformer.renderCell(rb, columnName, dataSet.getValue(columnName), attributeProperties, inputMap, flag));
							}
							else
								rowData.put(attributeId, "-");
					}

					// An empty Hashtable keyed by this row's GROUP_ID is the slot
					// getMultipleValues fills for the group.
					if(relationalTypePresent)
						multipleValueSids.put(guid, new Hashtable());

					if(details.get("HELP_TEXT") != null)
						rowData.put("HELP_TEXT", details.get("HELP_TEXT"));

					// Adds onclick data to the row from the menu's ONCLICK_SCRIPT template.
					RVUtil.fillOnClickText((String)details.get("ONCLICK_SCRIPT"), rowData);


					tableData.add(rowData);
				}

				// Runs the count query on its own connection after all rows are read; it is
				// skipped if reading rows throws.
				setCount(countQueryKey, countQueryTemplateMap);
			}
			catch(Exception ex) {
				// Errors are printed and swallowed, so rows read before the failure stay in
				// tableData, and the finally block still closes the data set and connection.
				ex.printStackTrace();
			}
			finally {
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
			// Runs after the connection is closed, because it reads through the persistence layer
			// rather than this connection.
			getMultipleValues(rb, totalColumnList, multipleValueSids, tableJoinKey, isForExport);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the per-group Hashtables in multipleValuesSids: first the raw values from each
	 * multi-value table, then rendered text, a count and a more-link flag per relational
	 * attribute.
	 */
	private void getMultipleValues(AdventNetResourceBundle rb, ArrayList attributeList, Hashtable multipleValuesSids, String tableKey, boolean isExport)
	{
		try
		{
			// Tables already queried, so a table shared by several relational attributes is read
			// only once.
			ArrayList checkList = new ArrayList();
			Iterator it;
			DataObject dataObj;

			logger.log(Level.FINE, "Get Mulitple value sids "+multipleValuesSids.size());
			for(int i = 0; i < attributeList.size(); i++)
			{
				HashMap attributeProp = (HashMap)attributeList.get(i);

				Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE");

				if(!relationalType.equals(new Integer(0)))
				{
					Row r;
					String tableName = (String)attributeProp.get("TABLE_NAME");
					// One query per table covers all its attributes, since getTableAttributes
					// below returns every attribute of the list that belongs to that table.
					if(!checkList.contains(tableName))
					{
						SelectQuery sq = new SelectQueryImpl(new Table(tableName));
						// Collects every GROUP_ID recorded by initDataSource as the key values the
						// query is matched against.
						Object guids[] = new Object[multipleValuesSids.size()];
						Object s;

						int j = 0;
						Enumeration e = multipleValuesSids.keys();
						while(e.hasMoreElements())
						{
							guids[j] = e.nextElement();
							j++;
						}
						Criteria crit = null;
						crit = new Criteria(Column.getColumn(tableName, tableKey), guids, 8);
						sq.setCriteria(crit);
						sq.addSelectColumn(new Column(tableName, "*"));
						dataObj = CommonUtil.getPersistence(new boolean[0]).get(sq);
						if(!dataObj.isEmpty())
						{
							for(it = dataObj.getRows(tableName); it.hasNext();)
							{
								r = (Row)it.next();
								s = null;
								// The row's join-key value finds the group's attribute Hashtable
								// created in initDataSource.
								s = r.get(tableKey);
								ArrayList tableValues = TableViewQueryHandler.getTableAttributes(attributeList, tableName);
								Hashtable attributeIds = null;
								Properties props = null;
								String columnName = null;
								int attribId = 0;
								attributeIds = (Hashtable)multipleValuesSids.get(s);

								for(int k1 = 0; k1 < tableValues.size(); k1++)
								{
									props = (Properties)tableValues.get(k1);
									columnName = (String)props.get("COLUMN_NAME");
									attribId = ((Integer)props.get("ATTRIB_ID")).intValue();

									// The int id autoboxes to Integer, matching the Integer key
									// used on put, so repeated rows for the same attribute append
									// to one list.
									Hashtable multipleValues = (Hashtable)attributeIds.get(attribId);

									if(multipleValues == null)
									{
										multipleValues = new Hashtable();
										attributeIds.put((Integer)props.get("ATTRIB_ID"), multipleValues);
									}

									ArrayList values = (ArrayList)multipleValues.get("valuesList");
									if(values == null)
									{
										values = new ArrayList();
										multipleValues.put("valuesList", values);
									}
									
									// Each matching row adds one value, so a group with three
									// member rows in the table gets a three-item valuesList.
									values.add(r.get(columnName));
								}

							}

						}
						checkList.add(tableName);
					}
				}
			}

			HashMap inputValues = null;
			boolean flag = isForExport || isForScheduler;

			// Second pass: every collected list is rendered once per group and attribute.
			Enumeration e = multipleValuesSids.keys();
			while(e.hasMoreElements())
			{
				inputValues = new HashMap();
				Object objectId = e.nextElement();
				inputValues.put("OBJECT_ID", objectId);

				// Reads the multipleValueSids field, which is the same table initDataSource passed
				// in as multipleValuesSids.
				Hashtable attributeIds = (Hashtable)multipleValueSids.get(objectId);

				if(attributeIds != null)
				{
					for(int index = 0; index < attributeList.size(); index++)
					{
						HashMap attributeProperties = (HashMap)attributeList.get(index);
						String columnName = (String)attributeProperties.get("ATTRIB_COLUMN_NAME");
						Integer attributeId = (Integer)attributeProperties.get("ATTRIB_ID");
						Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
						String transformerClassName = (String)attributeProperties.get("TRANSFORMER_CLASS");

						if(relationalType.equals(new Integer(1)) && attributeIds.get(attributeId)!=null)//If attributeIds hashtable has null value then it may throw null pointer Exception  
						{
							Hashtable multipleValues = (Hashtable)attributeIds.get(attributeId);
							ArrayList mulitpleValueList = (ArrayList)multipleValues.get("valuesList");

							Transformers uiTransformer = (Transformers)Class.forName(transformerClassName.trim()).newInstance();
							// The transformer gets the whole value list, plus OBJECT_ID so the
							// rendering can refer to the group.
							Object columnValue = uiTransformer.renderCell(rb, columnName, mulitpleValueList, attributeProperties, inputValues, flag);

							// A list longer than the column's TRIM_SIZE sets the flag; with 7
							// values and TRIM_SIZE 5 it is true, with 5 values it is false.
							if(mulitpleValueList.size() > ((Integer)attributeProperties.get("TRIM_SIZE")).intValue())
								multipleValues.put("isMoreLinkExists", true);
							else
								multipleValues.put("isMoreLinkExists", false);

							multipleValues.put("valuesStr", columnValue.toString());
							multipleValues.put("valuesCount", mulitpleValueList.size());
						}
					}
				}
			}

		}
		catch(Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.FINE, "Final Mulitple sids .. "+multipleValueSids.size());
	}

	/**
	 * Saves the request state, gives the request the resource bundle, then loads the view
	 * configuration.
	 */
	private void initProperties(AdventNetResourceBundle resourceBundle, RVReqParams reqParams, DataObject dataObject, boolean isForExport, boolean isForScheduler)
	throws Exception {
		this.reqParams = reqParams;
		this.dataObject = dataObject;
		this.isForExport = isForExport;
		this.isForScheduler = isForScheduler;
		rb = resourceBundle;
		reqParams.setRb(rb);
		initBasicProperties();
	}

	/**
	 * Builds the special-case join details, AD table names, query keys and menu details that the
	 * select and count templates rely on.
	 */
	private void initBasicProperties() throws Exception {		
		//To identify Parent tables for the view model 
		long accId = 0;
		Properties joinDetails = new Properties();
		//childTableJoinKey is for joining MultiValueTables with main table guid is taken if it not found in table taken in below part. 
		joinDetails.put("childTableJoinKey","OBJECT_GUID");		
		// The O365 group side of the join uses the source anchor column named by O365MgmtHandler.
		joinDetails.put("baseTableJoinKey", O365MgmtHandler.GROUP_SOURCE_ANCHOR_AD_JOIN_COLUMN);
		joinDetails.put("joinType",1);

		//table to be joined with basetable table 
		String joinTableName = "ADSMGroupGeneralDetails";
		//To get the mapped AD column name and table name
		SelectQuery query = new SelectQueryImpl(Table.getTable("WAADADMapping"));
		query.addSelectColumn(Column.getColumn("WAADADMapping", "*"));
		query.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_ID"));
		query.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_LDAP_NAME"));
		query.addSelectColumn(Column.getColumn("ADSMAttributeDetails","TABLE_NAME"));
		query.addSelectColumn(Column.getColumn("ADSMAttributeDetails","ATTRIB_COLUMN_NAME"));
		query.addJoin(new Join("WAADADMapping","ADSMAttributeDetails",new String[] {"ATTRIB_ID"},new String[] {"ATTRIB_ID"},2));
		Criteria crit= null;
		// The mapping is restricted to one WAAD account, chosen by the cvc data id for a normal
		// run or by the previewed domain otherwise.
		if (reqParams.getIsPreview() == false){
			// Joins the mapping to the account select data so the criteria on CVC_DATA_ID keeps
			// only that account's mappings.
			query.addJoin(new Join("WAADADMapping","CVCO365AccountSelectData",new String[] {"WAAD_DOMAIN_ID"},new String[] {"O365_ACCOUNT_ID"},2)); 	
			crit = new Criteria(Column.getColumn("CVCO365AccountSelectData","CVC_DATA_ID"),Long.valueOf(reqParams.getCvcDataId()),0);
			Criteria criter = new Criteria(Column.getColumn("CVCO365AccountSelectData","CVC_DATA_ID"),Long.valueOf(reqParams.getCvcDataId()),0);
			SelectQuery sq= new SelectQueryImpl(Table.getTable("CVCO365AccountSelectData"));
			sq.addSelectColumn(new Column("CVCO365AccountSelectData","*"));
			sq.setCriteria(criter);
			// The selected account's O365_ACCOUNT_ID gives the delegated linked domain names
			// passed on to both query templates.
			DataObject datObject = CommonUtil.getPersistence().get(sq);
			if(!datObject.isEmpty()){
				delegatedLinkedDomainNames = O365MgmtHandlerUtil.getDelegatedLinkedDomainNames((Long)datObject.getFirstRow("CVCO365AccountSelectData").get("O365_ACCOUNT_ID"),FcLayoutConstants.OFFICE_365_APPID,reqParams.getLoginId());
			}
		} 
		else if(reqParams.getIsPreview() == true){
			//In view domain name will be there so the accountId has to fetched.
			DataObject waadIdDo = CommonUtil.getPersistence().get("ADSMWAADADDomainLinkDetails",new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails","AD_DOMAIN_NAME"),DomainUtil.getDomainNamefromDN(domainName),0) );
			Iterator it = waadIdDo.getRows("ADSMWAADADDomainLinkDetails");
			// The first matching link row supplies the account id.
			Row r = (Row)it.next();
			accId = (Long)r.get("WAAD_DOMAIN_ID");
			crit = new Criteria(Column.getColumn("WAADADMapping","WAAD_DOMAIN_ID"),accId,0);
			delegatedLinkedDomainNames = O365MgmtHandlerUtil.getDelegatedLinkedDomainNames(accId,FcLayoutConstants.OFFICE_365_APPID,reqParams.getLoginId());
		}
		// Both branches set crit, so the group object class filter is always added to an account
		// filter.
		crit = crit.and(new Criteria(Column.getColumn("WAADADMapping","AD_OBJECT_CLASS_NAME"),"group",0));

		query.setCriteria(crit);
		DataObject joinDataObj = CommonUtil.getPersistence(new boolean[0]).get(query);
		if(!(joinDataObj.isEmpty())){
			Row r = joinDataObj.getFirstRow("ADSMAttributeDetails");
			String joinColumnName = (String)r.get("ATTRIB_COLUMN_NAME");
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName((String)r.get("TABLE_NAME"));
			ColumnDefinition colDef = tableDef.getColumnDefinitionByName(joinColumnName);
			// Only when the mapped AD column is of char type do the join table and child key
			// switch to that column's table and column; otherwise ADSMGroupGeneralDetails and
			// OBJECT_GUID stay.
			if(colDef.getDataType().equalsIgnoreCase("char"))
			{
				joinTableName = (String)r.get("TABLE_NAME");
				joinDetails.put("childTableJoinKey", r.get("ATTRIB_COLUMN_NAME"));
			}
		}

		splCaseJoinDetails = new Properties();
		splCaseJoinDetails.put(joinTableName, joinDetails);
		splCaseJoinTableName = joinTableName;

		//Table names of the AD group object class and its multi-value tables.
		ObjectClass userObjClass = DirectoryObjectAPI.getInstance().getObjectClass("group");
		// Child and multi-value tables of the AD group class are handed to both templates as
		// adTableNames.
		adTableNames.addAll(userObjClass.getChildTables());
		adTableNames.addAll(userObjClass.getMultiValueTables());


		// The filter id selects the query mapping row, which gives the join key, the union flag
		// and the ids of the select and count queries.
		DataObject sqldataObject = CommonUtil.getPersistence(new boolean[0]).get(RVCConstants.RVTOQUERYMAPPING_TABLE, new Criteria(Column.getColumn(RVCConstants.RVTOQUERYMAPPING_TABLE, RVCConstants.FILTER_ID), Integer.valueOf(reqParams.getFilterId()), 0));
		Row queryIdRow = sqldataObject.getRow(RVCConstants.RVTOQUERYMAPPING_TABLE);
		tableJoinKey = (String)queryIdRow.get("TABLE_KEY");
		isUnionQuery = (Boolean)queryIdRow.get(RVCConstants.IS_UNION);

		Long queryIdArray[] = new Long[2];
		queryIdArray[0] = (Long)queryIdRow.get("SELECT_QUERY_ID");
		queryIdArray[1] = (Long)queryIdRow.get("COUNT_QUERY_ID");

		// Both SQL string rows are fetched in one call, then each is picked by its own query id.
		sqldataObject = CommonUtil.getPersistence().get(RVCConstants.SELECTSQLSTRING_TABLE, new Criteria(Column.getColumn(RVCConstants.SELECTSQLSTRING_TABLE, RVCConstants.QUERY_ID), queryIdArray, 8));

		queryIdRow = sqldataObject.getRow(RVCConstants.SELECTSQLSTRING_TABLE, new Criteria(Column.getColumn(RVCConstants.SELECTSQLSTRING_TABLE, RVCConstants.QUERY_ID), queryIdArray[0], 0));
		selectQueryKey = (String)queryIdRow.get(RVCConstants.QUERY_KEY);

		queryIdRow = sqldataObject.getRow("SelectSQLString", new Criteria(Column.getColumn(RVCConstants.SELECTSQLSTRING_TABLE, RVCConstants.QUERY_ID), queryIdArray[1], 0));
		countQueryKey = (String)queryIdRow.get(RVCConstants.QUERY_KEY);

		// The DataObject passed to initDataSource must hold the menu mapping row for this filter
		// id.
		Row viewConfigToMenuRow = dataObject.getRow(RVCConstants.RVTOMENUMAPPING_TABLE, new Criteria(Column.getColumn(RVCConstants.RVTOMENUMAPPING_TABLE, RVCConstants.FILTER_ID), Integer.valueOf(reqParams.getFilterId()), 0));
		DataObject dataObj = CommonUtil.getPersistence().get(RVCConstants.RVMENUDETAILS_TABLE, new Criteria(Column.getColumn(RVCConstants.RVMENUDETAILS_TABLE, RVCConstants.RV_MENU_ID), (Integer)viewConfigToMenuRow.get(RVCConstants.RV_MENU_ID), 0));

		if(dataObj != null)
		{
			Row viewToObjectTypeMapping = dataObj.getRow(RVCConstants.RVMENUDETAILS_TABLE);
			// Display settings from the menu details row are copied into details for the caller.
			details.put("SHOW_IMAGE", (Boolean)viewToObjectTypeMapping.get("SHOW_OBJECT_IMAGE"));
			details.put("SHOW_SEARCH", (Boolean)viewToObjectTypeMapping.get("SHOW_SEARCH"));
			details.put("SELECTABLE", ((Integer)viewToObjectTypeMapping.get("IS_SELECTABLE")).intValue());
			details.put("UNIQUE_COLUMN_NAME", (String)viewToObjectTypeMapping.get("UNIQUE_COLUMN_NAME"));
			details.put("ONCLICK_SCRIPT", (String)viewToObjectTypeMapping.get("ONCLICK_SCRIPT"));
			details.put("COLUMN_CUSTOM_ENABLE", (Boolean)viewToObjectTypeMapping.get("COLUMN_CUSTOM_ENABLE"));
		}
		details.put("uniqueId", reqParams.getFilterId());
		details.put("IS_ACTION_COLUMN", Boolean.valueOf(false));
		details.put("JOIN_TABLE_KEY", tableJoinKey);
		details.put("SELECT_QUERY_KEY", selectQueryKey);
		details.put("COUNT_QUERY_KEY", countQueryKey);
		details.put("RESULT_TABLE_NAME", resultTableName);
	}

	/**
	 * Collects columns for the select query and, when the view is not a union query, returns the
	 * template map for selectQueryKey; a union view gets an empty map.
	 */
	private HashMap getSelectQueryTemplate()
	{
		HashMap queryTemplate = null;
		try {
			Long cvcDataId = Long.valueOf(reqParams.getCvcDataId());
			queryTemplate = new HashMap();
			//Get all the Display Columns for the given report
			totalColumnList = RVColumnUtil.getViewColumnList(reqParams.getLoginId(), reqParams.getReportId());

			for(int index = 0; index < totalColumnList.size(); index++)
			{
				HashMap attributeProperties = (HashMap)totalColumnList.get(index);
				Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
				// Relational-type-1 columns stay out of the main select; getMultipleValues loads
				// them by GROUP_ID.
				if(!relationalType.equals(new Integer(1)))
				{
					String columnName = (String)attributeProperties.get("ATTRIB_COLUMN_NAME");
					distinctColumnAliasList.add(columnName);
					allColumnList.add(attributeProperties);
				}
			}

			// get the mandatory columns required for the query
			int objectId = reqParams.getObjectIdList().getInt(0);
			ArrayList queryMandatoryAttribList = ReportAttributesUtil.getReportMandatoryAttributes(objectId);
			for (int i=0; i<queryMandatoryAttribList.size(); i++) 
			{
				HashMap attributeProperties = (HashMap)queryMandatoryAttribList.get(i);
				String columnName = (String)attributeProperties.get("ATTRIB_COLUMN_NAME");
				if (!(distinctColumnAliasList.contains(columnName))) 
				{
					distinctColumnAliasList.add(columnName);
					allColumnList.add(attributeProperties);
				}
			}
			
			if(reqParams.getApplyOURestriction()) {
				// The attribute props come back as a Hashtable and are copied into a HashMap,
				// because totalColumnList entries are cast to HashMap when rows are rendered.
				Hashtable attribProps = ReportAttributeHandler.getInstance().getAttributeProps(Integer.valueOf(2004));
				HashMap attribMap = new HashMap();
				Enumeration e = attribProps.keys();
				while(e.hasMoreElements()) {
					String key = (String)e.nextElement();
					attribMap.put(key, attribProps.get(key));
				}
				String columnName = (String)attribProps.get("ATTRIB_COLUMN_NAME");
				allColumnList.add(attribMap);
				// The OU restriction attribute is always appended to both column lists; only the
				// alias list checks for duplicates.
				totalColumnList.add(attribMap);
				if (!(distinctColumnAliasList.contains(columnName))) {
					distinctColumnAliasList.add(columnName);
				}
			}

			if (!isUnionQuery) {
				queryTemplate = TableViewQueryHandler.getO365UnionQueryTemplate(allColumnList, distinctColumnAliasList, reqParams, selectQueryKey, resultTableName, "GROUP_ID", splCaseJoinDetails,"O365Groups",isForScheduler,adTableNames,splCaseJoinTableName,delegatedLinkedDomainNames);
				logger.log(Level.FINE, "Select Query For Plain view(without Union)"+SelectQueryStringUtil.replaceAllTemplatesForKey(selectQueryKey, queryTemplate));
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return queryTemplate; 
	}

	/**
	 * Builds the count template from the same columns, join details and linked domains as the
	 * select; a union view gets an empty map.
	 */
	private HashMap getCountQueryTemplate()
	{
		HashMap countQueryTemplate = null;
		try {
			countQueryTemplate = new HashMap();
			if (!isUnionQuery) {
				countQueryTemplate = TableViewQueryHandler.getO365UnionCountQuery(totalColumnList,resultTableName, "O365Groups", "GROUP_ID", reqParams, distinctColumnAliasList, splCaseJoinDetails,adTableNames,delegatedLinkedDomainNames);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return countQueryTemplate;
	}

	/**
	 * Runs the count query and keeps the first column of the last row read as the total; on error
	 * or no rows the total keeps its previous value, 0 at construction.
	 */
	private void setCount(String queryKey, HashMap countQueryMap)
	{
		DataSet dataSet = null;
		Connection connection = null;


		try
		{
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQueryWithKey(queryKey, countQueryMap, connection);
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
		logger.log(Level.FINE, (new StringBuilder()).append("Total result count is ").append(getTotalResultCount()).append(" For the input unique id ").append(getUniqueId()).toString());
	}

	public void setTotalResultCount(Long totalResultCount)
	{
		this.totalResultCount = totalResultCount;
	}

	@Override
	public ArrayList getColumnList()
	{
		return totalColumnList;
	}

	public Hashtable getDetails() {
		return details;
	}

	@Override
	public Hashtable getMulitpleValuesSids() {
		return multipleValueSids;
	}

	@Override
	public List getTableData()
	{
		return tableData;
	}

	@Override
	public Long getTotalResultCount()
	{
		return totalResultCount;
	}

	/**
	 * Each call puts the same two entries, so repeated calls leave the map unchanged.
	 */
	public HashMap getUniqueColIdentityMap()
	{
		uniqueColumnIdentityMap.put("COLUMN_ID", "ATTRIB_ID");
		uniqueColumnIdentityMap.put("COLUMN_NAME", "ATTIB_DISP_NAME");
		return uniqueColumnIdentityMap;
	}

	/**
	 * The filter id doubles as the unique id and is also stored as "uniqueId" in details.
	 */
	public int getUniqueId()
	{
		return reqParams.getFilterId();
	}

}
