/*
 * Builds the rows, column list, multi-valued cell data and total count for an Office 365 user
 * result view. initDataSource first reads join settings, delegated domains and query keys from
 * configuration tables. It then builds the select and count template maps and runs the select
 * query, rendering each single-valued column through a transformer class. Multi-valued columns are
 * gathered afterwards, one query per table over all collected row ids. The fields are filled in
 * that order and shared between the steps, so the getters return meaningful data only after
 * initDataSource. Report 43 reads account SKU details instead, skips the count query and copies
 * license service text into its rows.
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
import com.adventnet.ds.query.QueryConstants;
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
import com.adventnet.sym.adsm.common.server.util.StrUtil;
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

/**
 * Holds the state of one view load, so each request needs its own instance.
 */
public class WAADUsersDataSource implements DataSource,TableDataSource{

	/**
	 * Each entry is a HashMap row keyed by attribute id (Integer) for cell values, plus the
	 * "OBJECT_ID", "HELP_TEXT" and onclick keys.
	 */
	private List tableData;
	/**
	 * Column property maps from RVColumnUtil, including relational type 1 columns; initDataSource
	 * may remove the object guid entry while rendering rows.
	 */
	private ArrayList totalColumnList;
	private Long totalResultCount;
	/**
	 * Keyed by row id; each value is a Hashtable from attribute id to a Hashtable with valuesList,
	 * valuesStr, valuesCount and isMoreLinkExists, or to the rendered String in export or
	 * scheduler mode.
	 */
	private Hashtable multipleValueSids;
	/**
	 * View display settings from the menu details table plus the query keys, result table name and
	 * join key.
	 */
	private Hashtable details;
	private HashMap uniqueColumnIdentityMap;
	private RVReqParams reqParams;
	private DataObject dataObject;
	private String resultTableName;
	private String selectQueryKey;
	private String countQueryKey;
	private String tableJoinKey;
	/**
	 * When true, the select and count templates are returned as empty maps instead of being built.
	 */
	private boolean isUnionQuery;
	private boolean isForExport = false;
	private boolean isForScheduler = false;
	/**
	 * True only when the view's own columns include attribute 1145; otherwise that column exists
	 * solely for OU restriction and is not shown.
	 */
	private boolean objectGuidPresent = false;
	private AdventNetResourceBundle rb;
	/**
	 * Maps the join table name to Properties holding childTableJoinKey, baseTableJoinKey and
	 * joinType.
	 */
	private Properties splCaseJoinDetails;
	private ArrayList allColumnList = new ArrayList();
	/**
	 * Select column names without duplicates, in insertion order; for report 43 the first entry is
	 * the count column.
	 */
	private ArrayList<String> distinctColumnAliasList = new ArrayList<String>();
	/**
	 * Set, together with adColumnName, only when the mapped join column is of char type;
	 * getMultipleValues uses both for the AD proxy table lookup.
	 */
	private String adTableName = null;
	private String adColumnName = null;
	private ArrayList<String> adTableNames = new ArrayList<String>();
	private String splCaseJoinTableName = null;
	private String domainName = null;
	private ArrayList<String> delegatedLinkedDomainNames = new ArrayList<String>();

	@Override
	public Long getTotalResultCount() {
		return totalResultCount;
	}
	
	private static final Integer O365_LICENSE_SERVICES_ATTRIB_ID = 12106;
	private static final Integer OBJECT_GUID_ATTRIB_ID = 1145;

	/**
	 * Leaves domainName null; the preview branch of initBasicProperties reads domainName, which
	 * only the String constructor sets.
	 */
	public WAADUsersDataSource() {
		multipleValueSids = new Hashtable();
		totalResultCount = 0L;
		totalColumnList = new ArrayList();
		tableData = new ArrayList();
		details = new Hashtable();
		uniqueColumnIdentityMap = new HashMap();
	}
	
	public WAADUsersDataSource(String domainName){
		this.multipleValueSids = new Hashtable();
		this.totalResultCount = 0L;
		this.totalColumnList = new ArrayList();
		this.tableData = new ArrayList();
		this.details = new Hashtable();
		this.uniqueColumnIdentityMap = new HashMap();
		this.domainName = domainName;
	}

	/**
	 * Runs initProperties before the templates because they need reqParams, the query keys and the
	 * join details, and builds the select template before the count template because the count
	 * uses the column lists filled by the select step. Exceptions are printed and swallowed, so a
	 * failure leaves the data partially filled rather than reaching the caller.
	 */
	@Override
	public void initDataSource(
			AdventNetResourceBundle rb,RVReqParams reqParams, DataObject dataObject, boolean isForExport,boolean isForScheduler) {
		IDataModel dataModel = null;
		try {
			int viewModelId = reqParams.getViewModelId();
			
			// Set before initProperties because initBasicProperties copies it into details.
			resultTableName = "O365UserReportResult";

			initProperties(rb, reqParams,dataObject, isForExport, isForScheduler);
			String className = RVUtil.getClassNameForViewModelId(viewModelId);
			dataModel = (IDataModel) Class.forName(className.trim()).newInstance();
			HashMap selectQueryTemplateMap = getSelectQueryTemplate();
			HashMap countQueryTemplateMap = getCountQueryTemplate();
			// This local copy is what getMultipleValues receives; report 43 replaces it, the field
			// keeps the configured key.
			String tableJoinKey = (String) details.get("JOIN_TABLE_KEY");
			DataSet dataSet = null;
			Connection connection = null;
			boolean relationalTypePresent = false;
			// Tells transformers the output is for export, scheduler or preview rather than the
			// interactive view.
			boolean flag = isForExport || isForScheduler || reqParams.getIsPreview();
			try {
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQueryWithKey(selectQueryKey, selectQueryTemplateMap, connection);
				HashMap rowData = null;
				while (dataSet.next()) {
					rowData = new HashMap();
					Object guid = null;
		            // Report 43 rows are identified by UNIQUE_ID and their multi-valued data is
		            // joined on ACCOUNT_SKU_UNIQUE_ID; for other reports a row without OBJECT_ID
		            // keeps a null id.
		            if(reqParams.getReportId() == 43){
		            	tableJoinKey="ACCOUNT_SKU_UNIQUE_ID";
		            	rowData.put("OBJECT_ID", dataSet.getValue("UNIQUE_ID"));
		            	guid=dataSet.getValue("UNIQUE_ID");
		            }else if(dataSet.getValue("OBJECT_ID") != null){
		            	rowData.put("OBJECT_ID", dataSet.getValue("OBJECT_ID"));
		            	guid=dataSet.getValue("OBJECT_ID");
		            }
					for (int index = 0; index < totalColumnList.size(); index++) {
						HashMap attributeProperties = (HashMap) totalColumnList.get(index);
						String columnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
						Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
						Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
						String transformerClassName = (String) attributeProperties.get("TRANSFORMER_CLASS");

						// Relational type 1 values come from other tables in getMultipleValues;
						// once this flag is set it stays true for every following row, so each
						// later row id is also registered.
						if (relationalType.equals(new Integer(1))) {
							 //Skip multi row attributes
							relationalTypePresent = true;
						}
						else if(attributeId.intValue() == OBJECT_GUID_ATTRIB_ID.intValue() && !objectGuidPresent){
							 //Remove object guid property from list if ou restriction set
							totalColumnList.remove(index);
							index--;
						}else if (dataSet.getValue(columnName) != null) {
							Object obj = dataSet.getValue(columnName);
							HashMap inputMap = new HashMap();
							inputMap.put("LOGIN_ID", reqParams.getLoginId());
							// The transformer is created by reflection for each cell, so the
							// configured class needs a public no-argument constructor and must
							// implement Transformers.
							Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();
							// SKU ids are converted to display names in place: the call rewrites
							// the one-element list, and its first element replaces the raw value
							// before rendering.
							if (columnName.equalsIgnoreCase("ACCOUNT_SKU_ID")) {
								ArrayList list = new ArrayList();
								list.add(obj.toString());
								O365MgmtHandler.getUserFriendlyValues(list, "LICENSES", rb);
								obj = list.get(0);
							}
							rowData.put(attributeId, uiTransformer.renderCell(rb, columnName, obj, attributeProperties, inputMap, flag));
						}
						else {
							// A null database value is shown as "-" without calling the
							// transformer.
							rowData.put(attributeId, "-");
						}
					}
					// Registers the row with an empty Hashtable so getMultipleValues includes its
					// id in the IN criteria; rows with the same id share one entry.
					if (relationalTypePresent)
						multipleValueSids.put(guid, new Hashtable());
					if (details.get("HELP_TEXT") != null)
						rowData.put("HELP_TEXT", details.get("HELP_TEXT"));
					// Fills the row's onclick text from the menu's ONCLICK_SCRIPT before the fixed
					// row selection handler is added.
					RVUtil.fillOnClickText((String) details.get("ONCLICK_SCRIPT"), rowData);
					rowData.put("ONCLICK_ACTION_SCRIPT", "RVTableView.onRowSelect(this)");
					tableData.add(rowData);
				}
				// For report 43 no count query runs, so totalResultCount keeps its initial 0.
				if(reqParams.getReportId() != 43){
					setCount(countQueryKey, countQueryTemplateMap);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				// The data set and connection are closed before the multi-value queries, which go
				// through the persistence layer instead.
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
			getMultipleValues(rb, totalColumnList, multipleValueSids, tableJoinKey, isForExport);
			//Custom code(to set more link value for license services)
			if(reqParams.getReportId() == 43)
				customizeTableData();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies each row's license services value out of multipleValueSids into the row under
	 * attribute 12106. The cast expects a String there, which getMultipleValues stores only in
	 * export or scheduler mode, and OBJECT_ID must be a Long as UNIQUE_ID is for report 43.
	 */
	private void customizeTableData() {
		for (int i = 0; i < tableData.size(); i++) {
			HashMap rowData = (HashMap) tableData.get(i);
			Long objectId = (Long) rowData.get("OBJECT_ID");
			Hashtable multiValueTable = (Hashtable) multipleValueSids.get(objectId);
			String valueList = (String) multiValueTable.get(O365_LICENSE_SERVICES_ATTRIB_ID);
			rowData.put(O365_LICENSE_SERVICES_ATTRIB_ID, valueList);
		}
	}

	/**
	 * Works in two passes. First, for each table that holds non-zero relational type columns, one
	 * query fetches the rows of all collected ids, and each column value is appended to the owning
	 * row's valuesList for its attribute. Second, each list is rendered by its transformer,
	 * trimmed of link markup, flagged against TRIM_SIZE and, in export or scheduler mode, replaced
	 * by the rendered text.
	 */
	private void getMultipleValues(AdventNetResourceBundle rb, ArrayList attributeList, Hashtable multipleValuesSids, String tableKey, boolean isExport) {
		try {
			// Records queried tables so several attributes stored in one table cause just one
			// query.
			ArrayList checkList = new ArrayList();
			// Rows of this table are keyed by AD OBJECT_GUID rather than the O365 row id, so they
			// need the guid to object id mapping built below.
			ArrayList adMultiValueTableNames = new ArrayList();
			adMultiValueTableNames.add("ADSMUserExchProxy");
			boolean isAdTable = false;
			logger.log(Level.FINE, "Get Mulitple value sids " + multipleValuesSids.size());
			// The ids of every registered row, used as the IN list for each table query.
			Object[] guids = new Object[multipleValuesSids.size()];
			int j = 0;
			for (Enumeration e = multipleValuesSids.keys(); e.hasMoreElements();) {
				guids[j] = e.nextElement();
				j++;
			}
			Hashtable objGuid_objId_mapping = new Hashtable();
			Hashtable objId_objGuid_mapping = new Hashtable();
			Object[] adGuids = new Object[0];
			ArrayList adGuidsList = new ArrayList();
			for (int i = 0; i < attributeList.size(); i++) {
				isAdTable = false;
				HashMap attributeProp = (HashMap) attributeList.get(i);
				Integer relationalType = (Integer) attributeProp.get("RELATIONAL_TYPE");
				if (!relationalType.equals(new Integer(0))) {
					String tableName = (String) attributeProp.get("TABLE_NAME");
					if (!checkList.contains(tableName)) {
						SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
						if (adMultiValueTableNames.contains(tableName)) {
							isAdTable = true;
							// The mapping is built once and reused for every AD table in the loop.
							if (objGuid_objId_mapping.size() == 0) {
								SelectQuery selQuery = new SelectQueryImpl(Table.getTable("O365Users"));
								// Joins each O365 user's IMMUTABLE_ID to the AD join column found
								// in initBasicProperties.
								selQuery.addJoin(new Join("O365Users", adTableName, new String[] { "IMMUTABLE_ID" }, new String[] { adColumnName }, Join.INNER_JOIN));
								selQuery.addSelectColumn(Column.getColumn("O365Users", tableKey));
								selQuery.addSelectColumn(Column.getColumn("O365Users", "IMMUTABLE_ID"));
								selQuery.addSelectColumn(Column.getColumn(adTableName, adColumnName));
								// OBJECT_GUID is selected separately when it is not already the
								// join column.
								if (!adColumnName.equals("OBJECT_GUID"))
									selQuery.addSelectColumn(Column.getColumn(adTableName, "OBJECT_GUID"));
								selQuery.setCriteria(new Criteria(Column.getColumn("O365Users", tableKey), guids, QueryConstants.IN));
								DataObject datObject = CommonUtil.getPersistence().get(selQuery);
								if (!datObject.isEmpty()) {
									Iterator iter = datObject.getRows("O365Users");
									while (iter.hasNext()) {
										Row r = (Row) iter.next();
										String decId = (String) r.get("IMMUTABLE_ID");
										// The mappings pair the O365 OBJECT_ID with the AD object
										// guid, in both directions.
										String objId = (String) r.get("OBJECT_ID");
										Criteria crit = new Criteria(Column.getColumn(adTableName, adColumnName), decId, QueryConstants.EQUAL);
										// Picks the AD row whose join column equals this user's
										// IMMUTABLE_ID within the same fetched result.
										Row adRow = datObject.getRow(adTableName, crit);
										String objectGuid = (String) adRow.get("OBJECT_GUID");
										objGuid_objId_mapping.put(objectGuid, objId);
										objId_objGuid_mapping.put(objId, objectGuid);
										adGuidsList.add(objectGuid);
									}
									// Rebuilt after all rows so the AD table query uses every
									// mapped guid.
									adGuids = adGuidsList.toArray();
								}
							}
						}
						Criteria crit = null;
						if (!isAdTable) {
							crit = new Criteria(Column.getColumn(tableName, tableKey), guids, QueryConstants.IN);
						}
						else {
							crit = new Criteria(Column.getColumn(tableName, "OBJECT_GUID"), adGuids, QueryConstants.IN);
						}
						sq.setCriteria(crit);
						sq.addSelectColumn(new Column(tableName, "*"));
						DataObject dataObj = CommonUtil.getPersistence().get(sq);
						if (!dataObj.isEmpty()) {
							Iterator it = dataObj.getRows(tableName);
							while (it.hasNext()) {
								Row r = (Row) it.next();
								// The owning row id is the table key column for O365 tables, or
								// the AD guid mapped back to the O365 object id for AD tables.
								Object s = (!isAdTable) ? r.get(tableKey) : objGuid_objId_mapping.get(r.get("OBJECT_GUID"));
								// The attributes that read from this table, each with its
								// COLUMN_NAME and ATTRIB_ID.
								ArrayList tableValues = TableViewQueryHandler.getTableAttributes(attributeList, tableName);
								Hashtable attributeIds = (Hashtable) multipleValuesSids.get(s);
								for (int k = 0; k < tableValues.size(); k++) {
									Properties props = (Properties) tableValues.get(k);
									String columnName = (String) props.get("COLUMN_NAME");
									// For the service plan details table the SERVICES attribute is
									// read from the SERVICE_NAME column.
									if (tableName.equalsIgnoreCase("ADSMWAADServicePlanDetails") && columnName.equalsIgnoreCase("SERVICES"))
										columnName = "SERVICE_NAME";
									int attribId = ((Integer) props.get("ATTRIB_ID")).intValue();
									// The int is autoboxed to an Integer, so it finds entries
									// stored with the Integer ATTRIB_ID key.
									Hashtable multipleValues = (Hashtable) attributeIds.get(attribId);
									if (multipleValues == null) {
										multipleValues = new Hashtable();
										attributeIds.put((Integer) props.get("ATTRIB_ID"), multipleValues);
									}
									ArrayList values = (ArrayList) multipleValues.get("valuesList");
									if (values == null) {
										values = new ArrayList();
										multipleValues.put("valuesList", values);
									}
									// Values are appended in the order rows arrive, null column
									// values included.
									values.add(r.get(columnName));
								}
							}
						}
						// Marked only after the table's rows are processed, so a later attribute
						// on the same table is skipped.
						checkList.add(tableName);
					}
				}
			}
			HashMap inputValues = null;
			// Unlike initDataSource, preview does not count here, so preview output keeps the
			// Hashtable form.
			boolean flag = isForExport || isForScheduler;
			for (Enumeration e = multipleValuesSids.keys(); e.hasMoreElements();) {
				inputValues = new HashMap();
				Object objectId = e.nextElement();
				inputValues.put("OBJECT_ID", String.valueOf(objectId));
				// OBJECT_GUID is null for ids that never went through the AD mapping.
				inputValues.put("OBJECT_GUID", objId_objGuid_mapping.get(objectId));
				Hashtable attributeIds = (Hashtable) multipleValuesSids.get(objectId);
				if (attributeIds != null) {
					for (int index = 0; index < attributeList.size(); index++) {
						HashMap attributeProperties = (HashMap) attributeList.get(index);
						String columnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
						Integer attributeId = (Integer) attributeProperties.get("ATTRIB_ID");
						Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
						String transformerClassName = (String) attributeProperties.get("TRANSFORMER_CLASS");
						// Only relational type 1 attributes are rendered; other non-zero types are
						// collected above but left as raw lists.
						if (relationalType.equals(new Integer(1)) && attributeIds.get(attributeId) != null) {
							Hashtable multipleValues = (Hashtable) attributeIds.get(attributeId);
							ArrayList mulitpleValueList = (ArrayList) multipleValues.get("valuesList");
							Transformers uiTransformer = (Transformers) Class.forName(transformerClassName.trim()).newInstance();
							Object columnValue = uiTransformer.renderCell(rb, columnName, mulitpleValueList, attributeProperties, inputValues, flag);
							String columnValueStr = columnValue.toString();
							// Keeps the text before the first "<a id=", so "a, b<a id=..." is
							// stored as "a, b" in valuesStr.
							int position = columnValueStr.indexOf("<a id=");
							if (position != -1) {
								columnValueStr = columnValueStr.substring(0, position);
							}
							// With TRIM_SIZE 3, five values set isMoreLinkExists to true while
							// three values set it to false.
							if ((mulitpleValueList.size()) > ((Integer) attributeProperties.get("TRIM_SIZE")).intValue()) {
								multipleValues.put("isMoreLinkExists", true);
							}
							else {
								multipleValues.put("isMoreLinkExists", false);
							}
							multipleValues.put("valuesStr", columnValueStr);
							multipleValues.put("valuesCount", mulitpleValueList.size());
							// In export or scheduler mode the attribute entry becomes the full
							// rendered text, untrimmed, so readers get a String instead of the
							// Hashtable.
							if (flag) {
								attributeIds.put(attributeId, columnValue.toString());
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.FINE, "Final Mulitple sids .. " + multipleValueSids.size());
	}

	/**
	 * Stores the request state on the instance and gives reqParams the resource bundle before the
	 * configuration lookups that depend on them.
	 */
	private void initProperties(AdventNetResourceBundle resourceBundle,RVReqParams reqParams, DataObject dataObject, boolean isForExport,boolean isForScheduler) throws Exception {
		this.reqParams = reqParams;
		this.dataObject = dataObject;
		this.isForExport = isForExport;
		this.isForScheduler = isForScheduler;
		rb = resourceBundle;
		reqParams.setRb(rb);

		initBasicProperties();
	}

	/**
	 * Determines the AD join table and column, the delegated linked domains, the AD user tables,
	 * the select and count query keys and the view display settings.
	 */
	private void initBasicProperties() throws Exception {
		long accId = 0L;
		// Defaults to joining O365 IMMUTABLE_ID to ADSMUserGeneralDetails OBJECT_GUID, with
		// joinType 1 as a left join.
		Properties joinDetails = new Properties();
		joinDetails.put("childTableJoinKey","OBJECT_GUID");
		joinDetails.put("baseTableJoinKey","IMMUTABLE_ID");
		joinDetails.put("joinType",new Integer(1)); // Left Join
		String joinTableName= "ADSMUserGeneralDetails";
		SelectQuery query = new SelectQueryImpl(Table.getTable("WAADADMapping"));
		query.addSelectColumn(Column.getColumn("WAADADMapping", "*"));
		query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_ID"));
		query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_LDAP_NAME"));
		query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "TABLE_NAME"));
		query.addSelectColumn(Column.getColumn("ADSMAttributeDetails", "ATTRIB_COLUMN_NAME"));
		query.addJoin(new Join("WAADADMapping","ADSMAttributeDetails",new String[]{"ATTRIB_ID"},new String[]{"ATTRIB_ID"},Join.INNER_JOIN));
		Criteria crit = null;
		// Outside preview the account comes from the CVC data id; in preview it comes from the AD
		// domain link row found by the domain name taken from domainName.
		if(!reqParams.getIsPreview()){
		   query.addJoin(new Join("WAADADMapping","CVCO365AccountSelectData",new String[]{"WAAD_DOMAIN_ID"},new String[]{"O365_ACCOUNT_ID"},Join.INNER_JOIN));
		   crit = new Criteria(Column.getColumn("CVCO365AccountSelectData","CVC_DATA_ID"), Long.valueOf(reqParams.getCvcDataId()),QueryConstants.EQUAL);
		   Criteria criter=new Criteria(Column.getColumn("CVCO365AccountSelectData","CVC_DATA_ID"),Long.valueOf(reqParams.getCvcDataId()),QueryConstants.EQUAL);
		   SelectQuery sq=new SelectQueryImpl(Table.getTable("CVCO365AccountSelectData"));
		   sq.addSelectColumn(new Column("CVCO365AccountSelectData","*"));
		   sq.setCriteria(criter);
		   DataObject datObject=CommonUtil.getPersistence().get(sq);
		   if(!datObject.isEmpty()){
			   delegatedLinkedDomainNames =  O365MgmtHandlerUtil.getDelegatedLinkedDomainNames((Long) datObject.getFirstRow("CVCO365AccountSelectData").get("O365_ACCOUNT_ID"), FcLayoutConstants.OFFICE_365_APPID,reqParams.getLoginId()); 
		   } 
		}else{
		   DataObject waadIdDo = CommonUtil.getPersistence().get("ADSMWAADADDomainLinkDetails",new Criteria(Column.getColumn("ADSMWAADADDomainLinkDetails","AD_DOMAIN_NAME"),DomainUtil.getDomainNamefromDN(domainName),QueryConstants.EQUAL));
		   Iterator it = waadIdDo.getRows("ADSMWAADADDomainLinkDetails");
		   // Uses the first link row for the domain; with no row, next() throws and the whole
		   // initialisation stops in initDataSource's catch.
		   Row r = (Row) it.next();
		   accId = (Long) r.get("WAAD_DOMAIN_ID");
		   crit = new Criteria(Column.getColumn("WAADADMapping", "WAAD_DOMAIN_ID"), accId, QueryConstants.EQUAL);
		   delegatedLinkedDomainNames = O365MgmtHandlerUtil.getDelegatedLinkedDomainNames(accId, FcLayoutConstants.OFFICE_365_APPID,reqParams.getLoginId());
		}
		// Each branch above sets crit, so the user object class restriction is always added to it.
		crit = crit.and(new Criteria(Column.getColumn("WAADADMapping", "AD_OBJECT_CLASS_NAME"), "user",QueryConstants.EQUAL));
		query.setCriteria(crit);
		DataObject joinDataObj = CommonUtil.getPersistence().get(query);
		if(!joinDataObj.isEmpty()){
			// Only the first mapped attribute is considered; when its column is of char type its
			// table and column become the join target and the AD lookup, otherwise the default
			// join stays and adTableName remains null.
			Row r = joinDataObj.getFirstRow("ADSMAttributeDetails");
            String joinColumnName = (String) r.get("ATTRIB_COLUMN_NAME");
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName((String)r.get("TABLE_NAME"));
            ColumnDefinition colDef=tableDef.getColumnDefinitionByName(joinColumnName);
            if(colDef.getDataType().equalsIgnoreCase("char")){
            	joinTableName =  (String)r.get("TABLE_NAME");
            	joinDetails.put("childTableJoinKey",r.get("ATTRIB_COLUMN_NAME"));
            	adTableName = joinTableName;
            	adColumnName = (String) r.get("ATTRIB_COLUMN_NAME");
            }
		}	
		splCaseJoinDetails = new Properties();
		splCaseJoinDetails.put(joinTableName,joinDetails);
		splCaseJoinTableName = joinTableName;
		
		// The user class child and multi-value tables are passed to both template builders.
		ObjectClass userObjClass = DirectoryObjectAPI.getInstance().getObjectClass("user");
		adTableNames.addAll(userObjClass.getChildTables());
		adTableNames.addAll(userObjClass.getMultiValueTables());

        //Get the RVToQueryMappingId applicable for this view
		DataObject sqldataObject = CommonUtil.getPersistence().get(RVCConstants.RVTOQUERYMAPPING_TABLE, new Criteria(Column.getColumn(RVCConstants.RVTOQUERYMAPPING_TABLE, RVCConstants.FILTER_ID), reqParams.getFilterId(), QueryConstants.EQUAL));
		// The mapping row for the filter id supplies the table key, the union flag and the ids of
		// the select and count queries.
		Row queryIdRow = sqldataObject.getRow(RVCConstants.RVTOQUERYMAPPING_TABLE);

        tableJoinKey = (String) queryIdRow.get("TABLE_KEY");
        isUnionQuery = (Boolean) queryIdRow.get(RVCConstants.IS_UNION);

        //Get the SelectSQLString associated to this view configuration.
        Long[] queryIdArray = new Long[2];
        queryIdArray[0] = (Long) queryIdRow.get("SELECT_QUERY_ID");
        queryIdArray[1] = (Long) queryIdRow.get("COUNT_QUERY_ID");
        // Fetches both SQL string rows in one IN query, then picks each by its id.
        sqldataObject = CommonUtil.getPersistence().get(RVCConstants.SELECTSQLSTRING_TABLE, new Criteria(Column.getColumn(RVCConstants.SELECTSQLSTRING_TABLE, RVCConstants.QUERY_ID), queryIdArray, QueryConstants.IN));
        queryIdRow = sqldataObject.getRow(RVCConstants.SELECTSQLSTRING_TABLE, new Criteria(Column.getColumn(RVCConstants.SELECTSQLSTRING_TABLE, RVCConstants.QUERY_ID), queryIdArray[0], QueryConstants.EQUAL));
        selectQueryKey = (String) queryIdRow.get(RVCConstants.QUERY_KEY);
        queryIdRow = sqldataObject.getRow("SelectSQLString", new Criteria(Column.getColumn(RVCConstants.SELECTSQLSTRING_TABLE, RVCConstants.QUERY_ID), queryIdArray[1], QueryConstants.EQUAL));
        countQueryKey = (String) queryIdRow.get(RVCConstants.QUERY_KEY);

        DataObject dataObj = null;
        // The menu mapping row is read from the passed dataObject rather than queried again.
        Row viewConfigToMenuRow = dataObject.getRow(RVCConstants.RVTOMENUMAPPING_TABLE, new Criteria(Column.getColumn(RVCConstants.RVTOMENUMAPPING_TABLE, RVCConstants.FILTER_ID), reqParams.getFilterId(), QueryConstants.EQUAL));
        dataObj = CommonUtil.getPersistence().get(RVCConstants.RVMENUDETAILS_TABLE, new Criteria(Column.getColumn(RVCConstants.RVMENUDETAILS_TABLE, RVCConstants.RV_MENU_ID), (Integer) viewConfigToMenuRow.get(RVCConstants.RV_MENU_ID), QueryConstants.EQUAL));
        if (dataObj != null) {
            Row viewToObjectTypeMapping = dataObj.getRow(RVCConstants.RVMENUDETAILS_TABLE);
            details.put("SHOW_IMAGE", (Boolean) viewToObjectTypeMapping.get("SHOW_OBJECT_IMAGE"));
            details.put("SHOW_SEARCH", (Boolean) viewToObjectTypeMapping.get("SHOW_SEARCH"));
            details.put("SELECTABLE",((Integer)viewToObjectTypeMapping.get("IS_SELECTABLE")).intValue());
            details.put("UNIQUE_COLUMN_NAME", (String) viewToObjectTypeMapping.get("UNIQUE_COLUMN_NAME"));
            details.put("ONCLICK_SCRIPT", (String) viewToObjectTypeMapping.get("ONCLICK_SCRIPT"));
            details.put("COLUMN_CUSTOM_ENABLE", (Boolean) viewToObjectTypeMapping.get("COLUMN_CUSTOM_ENABLE"));
        }
        // These entries are set whether or not the menu details were found.
        details.put("uniqueId", reqParams.getFilterId());
        details.put("IS_ACTION_COLUMN", false);
        details.put("JOIN_TABLE_KEY", tableJoinKey);
        details.put("SELECT_QUERY_KEY", selectQueryKey);
        details.put("COUNT_QUERY_KEY", countQueryKey);
        details.put("RESULT_TABLE_NAME", resultTableName);
	}
	
	/**
	 * Fills totalColumnList, distinctColumnAliasList and allColumnList and returns the template
	 * map for selectQueryKey; getCountQueryTemplate depends on these lists, so this must run
	 * first. On an exception it returns what was filled so far.
	 */
	private HashMap getSelectQueryTemplate() {
		HashMap queryTemplate = null;
		try {
			queryTemplate = new HashMap();
      totalColumnList = RVColumnUtil.getViewColumnList(reqParams.getLoginId(), reqParams.getReportId());
      for (int index = 0; index < totalColumnList.size(); index++) {
        HashMap attributeProperties = (HashMap) totalColumnList.get(index);
      	Integer relationalType = (Integer) attributeProperties.get("RELATIONAL_TYPE");
      	// Relational type 1 columns stay in totalColumnList for rendering but are not selected
      	// here.
      	if(!relationalType.equals(new Integer(1))) {
      		//Skip multi row attributes
	        	String columnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
	        	if(!distinctColumnAliasList.contains(columnName)){
	        		distinctColumnAliasList.add(columnName);
	        	}
	        	allColumnList.add(attributeProperties);
	        	if(((Integer)attributeProperties.get("ATTRIB_ID")).intValue() == OBJECT_GUID_ATTRIB_ID.intValue()){
	        		objectGuidPresent = true;
	        	}
      	}
      }
      // OU restriction needs the object guid, so it is added to the select and to totalColumnList,
      // where initDataSource later hides it.
      if (reqParams.getApplyOURestriction() && !objectGuidPresent) {
      //Add object guid property for processing ou restriction
      	  Hashtable objGuidProps = ReportAttributeHandler.getInstance().getAttributeProps(OBJECT_GUID_ATTRIB_ID);
		  HashMap objGuidMap =  new HashMap();
		  // Copies the Hashtable properties into a HashMap because the column lists are read as
		  // HashMap.
		  for(Enumeration e=objGuidProps.keys(); e.hasMoreElements();){
			  String key = (String) e.nextElement();
			  objGuidMap.put(key, objGuidProps.get(key));
		  }
		  String columnName = (String)objGuidProps.get("ATTRIB_COLUMN_NAME");
		  allColumnList.add(objGuidMap);
		  totalColumnList.add(objGuidMap);
		  if(!distinctColumnAliasList.contains(columnName)){
        		distinctColumnAliasList.add(columnName);
      	  }
      }
      //Report 43 reads the account SKU details directly
      if(reqParams.getReportId() == 43){
    	  // Report 43 selects the view columns plus UNIQUE_ID from the account SKU table of the
    	  // chosen account.
    	  queryTemplate.put("columns", StrUtil.getString(distinctColumnAliasList)+","+"UNIQUE_ID");
    	  queryTemplate.put("RESULT_TABLE", "ADSMWAADAccountSKUDetails");
    	  Criteria crit = new Criteria(Column.getColumn("CVCO365AccountSelectData","CVC_DATA_ID"), Long.valueOf(reqParams.getCvcDataId()),QueryConstants.EQUAL);
    	  DataObject dataObj = CommonUtil.getPersistence().get("CVCO365AccountSelectData", crit);
          Row row = dataObj.getFirstRow("CVCO365AccountSelectData");
    	  queryTemplate.put("DOMAIN_ID", row.get("O365_ACCOUNT_ID"));
    	  queryTemplate.put("TABLE_KEY", tableJoinKey);
    	  return queryTemplate;
      }
      // Mandatory attributes of the first object id are selected but added only to allColumnList,
      // so they are fetched without becoming displayed columns.
      ArrayList queryMandatoryAttribList = ReportAttributesUtil.getReportMandatoryAttributes(reqParams.getObjectIdList().getInt(0));
      for(int i = 0; i < queryMandatoryAttribList.size(); i++){
    	  HashMap attributeProperties = (HashMap) queryMandatoryAttribList.get(i);
    	  String columnName = (String) attributeProperties.get("ATTRIB_COLUMN_NAME");
    	  if(!distinctColumnAliasList.contains(columnName)){
        		distinctColumnAliasList.add(columnName);
        		allColumnList.add(attributeProperties);
      	  }
      }
      // Report 47 passes an extra false argument; other reports use the shorter overload.
      if (!isUnionQuery) {
      	//Get the select query template if it is not a union query
      	if(reqParams.getReportId() == 47)
      		queryTemplate = TableViewQueryHandler.getO365UnionQueryTemplate(allColumnList,distinctColumnAliasList,reqParams, selectQueryKey, resultTableName, tableJoinKey, splCaseJoinDetails, "O365Users", isForExport,adTableNames,splCaseJoinTableName,delegatedLinkedDomainNames,false);
      	else
      		queryTemplate = TableViewQueryHandler.getO365UnionQueryTemplate(allColumnList,distinctColumnAliasList,reqParams, selectQueryKey, resultTableName, tableJoinKey, splCaseJoinDetails, "O365Users", isForExport,adTableNames,splCaseJoinTableName,delegatedLinkedDomainNames);
        logger.log(Level.FINE, "Select Query For Plain view(without Union)" + SelectQueryStringUtil.replaceAllTemplatesForKey(selectQueryKey, queryTemplate));
      }
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return queryTemplate;
	}
	
	/**
	 * For report 43 the count uses the first distinct column over the account SKU table; an empty
	 * column list throws inside the try, and the partly filled map is returned.
	 */
	private HashMap getCountQueryTemplate() {
		HashMap countQueryTemplate = null;
		try {
			countQueryTemplate = new HashMap();
			if(reqParams.getReportId() == 43){
				countQueryTemplate.put("column", distinctColumnAliasList.get(0));
				countQueryTemplate.put("RESULT_TABLE", "ADSMWAADAccountSKUDetails");
				Criteria crit = new Criteria(Column.getColumn("CVCO365AccountSelectData","CVC_DATA_ID"), Long.valueOf(reqParams.getCvcDataId()),QueryConstants.EQUAL);
				DataObject dataObj = CommonUtil.getPersistence().get("CVCO365AccountSelectData", crit);
			    Row row = dataObj.getFirstRow("CVCO365AccountSelectData");
				countQueryTemplate.put("DOMAIN_ID", row.get("O365_ACCOUNT_ID"));
				countQueryTemplate.put("TABLE_KEY", tableJoinKey);
				return countQueryTemplate;
			}
			if (!isUnionQuery) {
				//Get the count query template if it is not a union query
				countQueryTemplate = TableViewQueryHandler.getO365UnionCountQuery(totalColumnList, resultTableName, "O365Users", tableJoinKey,reqParams,distinctColumnAliasList,splCaseJoinDetails,adTableNames,delegatedLinkedDomainNames);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return countQueryTemplate;
	}
	
	/**
	 * Each result row overwrites the total, so the last row's first column wins; a value of "125"
	 * becomes 125L. Failures are printed and leave the previous total.
	 */
	private void setCount(String queryKey, HashMap countQueryMap) {
		DataSet dataSet = null;
		Connection connection = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQueryWithKey(queryKey, countQueryMap, connection);
			while (dataSet.next()) {
				Object val = dataSet.getValue(1);
				setTotalResultCount(Long.valueOf(val.toString()));
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		// getUniqueId returns the filter id that selected this view's queries.
		logger.log(Level.FINE, "Total result count is " + getTotalResultCount() + " For the input unique id " + getUniqueId());
	}

	public void setTotalResultCount(Long totalResultCount) {
		this.totalResultCount = totalResultCount;
	}

	@Override
	public ArrayList getColumnList() {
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
	public List getTableData() {
		return tableData;
	}
	
	/**
	 * Puts the same two fixed entries on each call, so repeated calls leave the map unchanged.
	 */
	public HashMap getUniqueColIdentityMap() {
		uniqueColumnIdentityMap.put("COLUMN_ID", "ATTRIB_ID");
		uniqueColumnIdentityMap.put("COLUMN_NAME", "ATTIB_DISP_NAME");
		return uniqueColumnIdentityMap;
	}

	/**
	 * Reads reqParams, which initProperties sets; before initDataSource it is null.
	 */
	public int getUniqueId() {
		return reqParams.getFilterId();
	}


}
