package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.usermanagement.UserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.reports.customreport.CustomReportListener;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportResultUtil {
	
	static Logger reportLogger = Logger.getLogger("ReportLogger");

	/**
	 * The listener must be non-null, since it is read before any check. A startIndex of -1
	 * disables paging. On an exception the rows read so far, or null, are returned.
	 */
	public static ArrayList getRows(CustomReportListener listener,
	                                Long generationId, String resultTableName, ArrayList attributeList,
	                                Properties attributeProp, boolean ascending,
	                                int startIndex, int numOfObjects,
	                                Hashtable multipleValuesSids, Criteria reportFiltercriteria, Criteria columnSearchCriteria,
	                                Criteria dbFilterCriteria, String tableKey, ArrayList<String> reportFilterTableNames, ReportReqParams reqParams, String interSect, boolean isScheduledReport, boolean isDistinct, ReportFilterConfig reportFilterConfig)
	{
		Connection connection = null;
		
		ArrayList resultList = null;
		DataSet dataSet = null;
		String joinKey = null; 
		try
		{
			Boolean isTempTableResult = Boolean.FALSE;
			ArrayList selectColumnList = new ArrayList();
			String baseTableName = listener.baseTableName;
			if(resultTableName.equalsIgnoreCase("ADSMGPOVersionReportResult")){
				baseTableName = "ADSMGPOVersions";
			}
			joinKey = tableKey;
			// When a temp result table exists, rows come from it keyed by UNIQUE_ID and are not
			// filtered by REPORT_GENERATION_ID. joinKey becomes UNIQUE_ID whenever useTableName is
			// true, even when tableKey stays unchanged.
			if(ReportHandler.useTableName(resultTableName)){
				String tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
				joinKey = "UNIQUE_ID";
				if(tempTableName != null){
					isTempTableResult = Boolean.TRUE;
					resultTableName = tempTableName;
					tableKey = "UNIQUE_ID";
				}
			}
			
			ArrayList tableNames = new ArrayList();
			boolean relationalTypePresent = false;
			ReportAttributeHandler.getInstance().removeAttribsWithoutColDef(attributeList);
			List<String> linkedLdapAttribs = new ArrayList<>(Arrays.asList(new String[0])); 
			Boolean isLockoutStatusPresent = false;
			for (int i = 0; i < attributeList.size(); i++)
			{
				Properties attributeProperties = (Properties)attributeList.get(i);
				Integer relationalType = (Integer)attributeProperties.get("RELATIONAL_TYPE");
				String ldapName = attributeProperties.getProperty("ATTRIB_LDAP_NAME");
				String columnName = attributeProperties.getProperty("ATTRIB_COLUMN_NAME");
				// LOCK_OUT_STATUS and to-many attributes (RELATIONAL_TYPE 1) are not selected
				// directly. Every other attribute needs RELATIONAL_TYPE set, or equals fails on
				// null.
				if(columnName.equals("LOCK_OUT_STATUS")){
				  isLockoutStatusPresent = true;
				}else if(relationalType.equals(new Integer(1))){
					//if true, is to-many relation
					relationalTypePresent = true;
				}else{
					// check if it is a group linked attribute
					if(linkedLdapAttribs.contains(ldapName)){
						relationalTypePresent = true;
					}
					
					String table = attributeProperties.getProperty("TABLE_NAME");
					// With no listener base table, the first attribute's table becomes the base.
					if (baseTableName == null) {
						baseTableName = table;
					}
					Column column = new Column(table, columnName);
					// An NTFS_PERMISSION column is not selected, but its table is still joined.
					if (!(attributeProperties.getProperty("ATTRIB_COLUMN_NAME")).equalsIgnoreCase("NTFS_PERMISSION")) {
						selectColumnList.add(column);
					}
					if (!tableNames.contains(table) && !(table.equalsIgnoreCase(baseTableName))) {
						tableNames.add(table);
					}
				}
			
			}
			if(isLockoutStatusPresent){
			    UserHandler.fillLockoutStatusDependentColumns(selectColumnList, tableNames, baseTableName);
			}
			ArrayList onClickTextAttributeList = getOnClickTextAttributes(listener.onClickText);
			for (int i = 0; onClickTextAttributeList != null && i < onClickTextAttributeList.size(); i++)
			{
				Properties p = (Properties)onClickTextAttributeList.get(i);
				String table = p.getProperty("TABLE_NAME");
				// ADSMFolderDetails columns are read from the sort attribute's table, so
				// attributeProp must be set in that case.
				if(table.equalsIgnoreCase("ADSMFolderDetails")) {
					table = attributeProp.getProperty("TABLE_NAME");
				}
				String columnName = p.getProperty("ATTRIB_COLUMN_NAME");
				Column column = new Column(table, columnName);
				if (!selectColumnList.contains(column))
				{
					selectColumnList.add(column);
				}

				if (!tableNames.contains(table) && !table.equalsIgnoreCase(baseTableName))
				{
					tableNames.add(table);
				}
			}
				for (String reportFilterTableName : reportFilterTableNames) {
					if (!tableNames.contains(reportFilterTableName) && !reportFilterTableName.equalsIgnoreCase(baseTableName))
						tableNames.add(reportFilterTableName);
				}
				Table baseTable = Table.getTable(baseTableName);
				SelectQuery query = new SelectQueryImpl(baseTable);
				String listenerBaseTable = listener.baseTableName; 
				// The listener's own base table must be joined when the base was switched, because
				// the key and GUID columns are taken from it.
				if (!tableNames.contains(listenerBaseTable) && !listenerBaseTable.equalsIgnoreCase(baseTableName)) {
					tableNames.add(listenerBaseTable);
				}
				for (int i = 0; i < tableNames.size(); i++) {
					String table = (String)tableNames.get(i);
					// Each extra table is joined on the same column name on both sides.
					Join join = new Join(baseTable, Table.getTable(table),
							new String[]{joinKey}, new String[]{joinKey}, 1);
					query.addJoin(join);
				}
				
				
				Column keyColumn = Column.getColumn(listener.baseTableName, tableKey);

				if (!selectColumnList.contains(keyColumn))
				{
					selectColumnList.add(keyColumn);
				}
				
				//add GUID 
				Column keyColumn1 = null;
				TableDefinition baseTableDef = MetaDataUtil.getTableDefinitionByName(listener.baseTableName);
				if(baseTableDef.getColumnNames().contains("OBJECT_GUID")){	
					keyColumn1 = Column.getColumn(listener.baseTableName,"OBJECT_GUID");
					if (!selectColumnList.contains(keyColumn1)){
							selectColumnList.add(keyColumn1);
						}
				}
				
				query.addSelectColumns(selectColumnList);
				if(reportFilterConfig != null) {
					reportFilterConfig.getQueryForNotMemberOf(query, listenerBaseTable, tableKey);
				}
				Criteria crit = null;
				if(listener != null) {
					// The listener may replace the search criteria, which are then ANDed with
					// dbFilterCriteria.
					columnSearchCriteria = listener.getMultiDCReportFilterCriteria(columnSearchCriteria, generationId, reportFilterConfig);
				}
				if (columnSearchCriteria != null) {
					crit = columnSearchCriteria;
				}
				if (dbFilterCriteria != null) {
					if (crit == null) {
						crit = dbFilterCriteria;
					} else{ 
						crit = crit.and(dbFilterCriteria);
					}
				}
				if (crit != null) {
					query.setCriteria(crit);
				}
				SelectQuery subInnerQuery = null;
				DerivedTable derivedtable = null;
				
				// The derived table gives each key (plus DOMAIN_CONTROLLER_NAME for GPO versions)
				// once for this generation. Joining it therefore limits base rows to keys in the
				// result without multiplying them by repeated result rows.
				subInnerQuery =  new SelectQueryImpl(Table.getTable(resultTableName));
				subInnerQuery.addSelectColumn(Column.getColumn(resultTableName,tableKey));
				if(baseTableName.equalsIgnoreCase("ADSMGPOVersions")){
					subInnerQuery.addSelectColumn(Column.getColumn(resultTableName,"DOMAIN_CONTROLLER_NAME"));
				}
				Criteria resultTableCriteria = null;
				if(!isTempTableResult){
					resultTableCriteria = new Criteria(Column.getColumn(resultTableName,"REPORT_GENERATION_ID"), generationId, 0);
				}
				if(resultTableCriteria == null && reportFiltercriteria != null){
					resultTableCriteria = reportFiltercriteria;
				}else
					if(reportFiltercriteria != null){
						resultTableCriteria = resultTableCriteria.and(reportFiltercriteria);
				}
				if (resultTableCriteria != null) {
					subInnerQuery.setCriteria(resultTableCriteria);
				}
				ArrayList<Column> groupByColumnsList = new ArrayList<Column>();
				groupByColumnsList.add(Column.getColumn(resultTableName,tableKey));
				if(baseTableName.equalsIgnoreCase("ADSMGPOVersions")){
					groupByColumnsList.add(Column.getColumn(resultTableName,"DOMAIN_CONTROLLER_NAME"));
				}
				GroupByClause groupByClause = new GroupByClause(groupByColumnsList);
				subInnerQuery.setGroupByClause(groupByClause);
				derivedtable = 	new DerivedTable(resultTableName,subInnerQuery);
				
				

				//Adding range and sorting
				if (startIndex != -1)
				{
					// The range applies to the joined outer query, so paging counts rows after all
					// joins and DISTINCT.
					query.setRange(new Range(startIndex, numOfObjects));
				}
				//Sorting
				if (attributeProp != null && attributeProp.getProperty("TABLE_NAME") != null)
				{
					SortColumn sortcolumn = new SortColumn(new Column(attributeProp.getProperty("TABLE_NAME"),
							attributeProp.getProperty("ATTRIB_COLUMN_NAME")), ascending);

					query.addSortColumn(sortcolumn);
					// This adds joinKey as a tie-breaker unless it is already the sort column, so
					// rows with equal sort values keep one order across pages.
					if (!joinKey.equalsIgnoreCase(attributeProp.getProperty("ATTRIB_COLUMN_NAME"))) {
						SortColumn sortcolumn2 = new SortColumn(new Column(listener.baseTableName, joinKey), true);
						query.addSortColumn(sortcolumn2);

					}

				}
				if(baseTableName.equalsIgnoreCase("ADSMGPOVersions")){
					// GPOVersions report		
					String dcname = "DOMAIN_CONTROLLER_NAME"; 
					query.addJoin(new Join(Table.getTable(baseTableName),derivedtable, new String[]{tableKey,dcname} , new String[]{tableKey,dcname}, 2));
				}else{
					query.addJoin(new Join(Table.getTable(baseTableName),derivedtable, new String[]{tableKey} , new String[]{tableKey}, 2));
				}
				
				
				
				RelationalAPI relationalAPI = RelationalAPI.getInstance();
				connection = relationalAPI.getConnection();
				// DISTINCT is never used for GPO versions, whose rows are told apart by domain
				// controller.
				if(!baseTableName.equalsIgnoreCase("ADSMGPOVersions") && (isDistinct || reportFilterConfig != null)) {
					query.setDistinct(true);
				}
				
				reportLogger.log(Level.FINE, "$$$$ Final query in reportResultUtil.getRows " + RelationalAPI.getInstance().getSelectSQL(query));
				dataSet = relationalAPI.executeQuery(query, connection);
				resultList = new ArrayList();
				// Scheduled reports skip a row whose key equals the previous row's key, so only
				// adjacent duplicates are dropped and the sort order decides which are adjacent.
				// Report 520 keeps every row. The empty start value means the first row is never
				// skipped.
				String tempTableKeyValue = "";
				while (dataSet.next())
				{
					// DataSet columns are 1-based, so the value sits at the list position plus
					// one. A key at list index 3 is read from column 4.
					Object guid = dataSet.getValue(selectColumnList.indexOf(keyColumn) + 1);
					if (listener.reportId != 520 && isScheduledReport && guid != null) {
						if (tempTableKeyValue.equals(guid)) {
							continue;
						} else {
							tempTableKeyValue= guid.toString();
						}
					}
				
					Hashtable resultTable = new Hashtable();
					
					fillResult(dataSet, resultTable, attributeList);
					fillResult(dataSet, resultTable, onClickTextAttributeList);
					if(guid != null){
						resultTable.put(tableKey, guid );
					}
					
					// Report 957 needs OBJECT_GUID in the listener base table; otherwise
					// keyColumn1 is null and its index lookup gives -1.
					if(listener.reportId == 957){
						Object objGuid = dataSet.getValue(selectColumnList.indexOf(keyColumn1) + 1);
						// the object GUID is kept under a fixed attribute id
						Integer objectGuidLDAPName = 11115; 
						resultTable.put(objectGuidLDAPName, objGuid);
					}
					
					if(relationalTypePresent)
					{
						// One empty table is kept per key, replacing any earlier entry for the
						// same key.
						multipleValuesSids.put(guid, new Hashtable());
					}
					
					if(listener.reportId != 951 && listener.reportId != 803){
						fillOnClickText(listener.onClickText, resultTable);
					}else{
						fillOnClickText(listener.onClickText, resultTable,generationId);
					}
					
					resultList.add(resultTable);
				}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The data set and connection are closed on every path.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		
		return resultList;
	}

	/**
	 * Returns each tableKey value once, in first-seen order, for rows whose INPUT_ID is in the
	 * list. On error it returns what was collected.
	 */
	public static ArrayList<String> getResultantList(String tableName,String tableKey,ArrayList<Long> inputIdList){
		ArrayList<String> list = new ArrayList<String>();
		try{
			Long[] inputIds = inputIdList.toArray(new Long[inputIdList.size()]);
			Criteria c = new Criteria(Column.getColumn(tableName,"INPUT_ID"),inputIds,8);
			DataObject dataObj = CommonUtil.getPersistence().get(tableName, c);
			if(!dataObj.isEmpty()){
				Iterator it = dataObj.getRows(tableName);
				while(it.hasNext()){
					Row r = (Row)it.next();
					String path = (String)r.get(tableKey);
					if(!list.contains(path)){
						list.add(path);
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * Merges the selectedSids_1 to selectedSids_4 lists in type order. Each value must be an
	 * ArrayList.
	 */
	public static ArrayList<String> getSelectedSidList(Hashtable reqParams, Long generationId,String resultTableName)
	{
		ArrayList<String> selectedSidList = new ArrayList<String>();
		for (int objectTYpe = 1; objectTYpe <= 4; objectTYpe++) {
			String currentObjectType = String.valueOf(objectTYpe);
			String currentObjectTYpeKey = "selectedSids_" + currentObjectType;
			if (reqParams.containsKey(currentObjectTYpeKey) )
			{
				selectedSidList.addAll((ArrayList)reqParams.get(currentObjectTYpeKey));
			}
		}
		
		return selectedSidList;
	}	

	
	public static Criteria getSelectedSidCriteria(String tableName, String[] selectedSidArray, String filterCol)
	{
		Column column = Column.getColumn(tableName, filterCol);
		Criteria criteria = new Criteria(column, selectedSidArray, 8);
		return criteria;
	}	
	/**
	 * This matches getSelectedSidCriteria except for the operator, so keep both in step.
	 */
	public static Criteria getDeSelectedSidCriteria(String tableName, String[] selectedSidArray, String filterCol)
	{
		Column column = Column.getColumn(tableName, filterCol);
		Criteria criteria = new Criteria(column, selectedSidArray, 9);
		return criteria;
	}	
	
	/**
	 * Returns "table" and "column", swapped to the temp table and UNIQUE_ID the same way getRows
	 * does.
	 */
	public static HashMap getResultTableAndColumn(String tableName, String primaryKeyCol ,Long generationId){
		HashMap tableDetails = new HashMap();
		if(ReportHandler.useTableName(tableName)){
			String tempTableName = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
			if(tempTableName != null){
				tableName =  tempTableName;
				primaryKeyCol = "UNIQUE_ID";
			}
		}
		tableDetails.put("table", tableName);
		tableDetails.put("column", primaryKeyCol);
		return tableDetails;
	}
	
	/**
	 * Writes the selectedSids_N keys read by getSelectedSidList. Empty selections leave the key
	 * absent. A selectedObjs without selectedSids throws JSONException.
	 */
	public static void setSelectedSids(Hashtable params, JSONObject searchProp) {
		for (int objectTYpe = 1; objectTYpe <= 4; objectTYpe++) {
			String currentObjectType = String.valueOf(objectTYpe);
			if (searchProp.has(currentObjectType)) {
				JSONObject currentObj = (JSONObject) searchProp.get(currentObjectType);
				JSONObject selectedObjs = currentObj.has("selectedObjs") ? (JSONObject) currentObj.get("selectedObjs") : null;
				JSONArray arr = selectedObjs !=null ? (JSONArray) selectedObjs.get("selectedSids") : new JSONArray();
				if (arr.length() > 0) {
					ArrayList<String> selectedSidList = new ArrayList<String>();
					for (int i = 0; i < arr.length(); i++) {
						selectedSidList.add(arr.optString(i));
					}
					params.put("selectedSids_" + currentObjectType, selectedSidList);
				}
			}
		}
	}
	

	/**
	 * The result is an OR of one criterion per PSO and per domain whose lockout duration is not
	 * -1. It is null when no domain has any. A non-numeric duration throws, and nothing here
	 * catches it.
	 */
	public static Criteria getLockoutCriteria(boolean isLocked, Long generationId)
	{
		Criteria lockoutCriteria = null;
		ArrayList<String> domainList;
		if (generationId != null) {
			domainList = DomainUtil.getDomainList(generationId);
		} else {
			domainList = DomainUtil.getDomainList();
		}
		
		for (String domainName : domainList) {
			Long currentTime = DomainInfoCache.getInstance().getDcTime(domainName);
			ArrayList psoList = PolicyHandler.getPSObjects(domainName);
			
			if(psoList!=null && psoList.size() > 0){
				for(int psoIndex=0; psoIndex < psoList.size(); psoIndex++){
					Properties pso = (Properties)psoList.get(psoIndex);
					String resultantDomainPSO = (String)pso.get("PSO_DIS_NAME");
					String psoLockoutDurationStr = (String)pso.get("LOCK_OUT_DURATION");
					Long psoLockoutDuration = Long.parseLong(psoLockoutDurationStr);
					// LOCK_OUT_DURATION is negated before use. A value of "-1800" with currentTime
					// 100000 gives 1800 and a cutoff of 98200. The domain policy duration below is
					// not negated.
					psoLockoutDuration = psoLockoutDuration * -1;
					Long effectiveLockoutTime = currentTime - psoLockoutDuration;
					Criteria singlePSOCriteria;
					// A locked user has a nonzero LOCK_OUT_TIME and a lock time past the cutoff.
					// The unlocked branch uses OR: a zero time, or a time on the other side of the
					// cutoff.
					if (isLocked) {
						singlePSOCriteria = new Criteria(Column.getColumn("ADSMUserAccountDetails", "LOCK_OUT_TIME"), Long.valueOf(0), 1);
						Criteria subCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "PSO_RESULTANT"), resultantDomainPSO, 0);
						subCriteria = subCriteria.and(Column.getColumn("ADSMUserAccountDetails", "LOCK_OUT_TIME"), effectiveLockoutTime, 5);
						singlePSOCriteria = singlePSOCriteria.and(subCriteria);
					} else {
						singlePSOCriteria = new Criteria(Column.getColumn("ADSMUserAccountDetails", "LOCK_OUT_TIME"), Long.valueOf(0), 0);
						Criteria subCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "PSO_RESULTANT"), resultantDomainPSO, 0);
						subCriteria = subCriteria.and(Column.getColumn("ADSMUserAccountDetails", "LOCK_OUT_TIME"), effectiveLockoutTime, 6);
						singlePSOCriteria = singlePSOCriteria.or(subCriteria);

					}
					if (lockoutCriteria == null) {
						lockoutCriteria = singlePSOCriteria;
					} else {
						lockoutCriteria = lockoutCriteria.or(singlePSOCriteria);
					}
				}
			}
			Long domainPolicyLockDuration = Long.parseLong(PolicyHandler.getPolicyProp(domainName, Long.valueOf(1L), "lockoutDuration"));
			if(domainPolicyLockDuration != -1){
				Long effectiveLockoutTime = currentTime - domainPolicyLockDuration;
				Criteria domainPolicyCriteria;
				if (isLocked) {
					domainPolicyCriteria = new Criteria(Column.getColumn("ADSMUserAccountDetails", "LOCK_OUT_TIME"), Long.valueOf(0), 1);
					// "-" as PSO_RESULTANT marks users without a PSO, who fall under the domain
					// policy.
					Criteria subCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "PSO_RESULTANT"), "-", 0);
					subCriteria = subCriteria.and(Column.getColumn("ADSMUserAccountDetails", "LOCK_OUT_TIME"), effectiveLockoutTime, 5);
					domainPolicyCriteria = domainPolicyCriteria.and(subCriteria);
				} else {
					domainPolicyCriteria = new Criteria(Column.getColumn("ADSMUserAccountDetails", "LOCK_OUT_TIME"), Long.valueOf(0), 0);
					Criteria subCriteria = new Criteria(Column.getColumn("ADSMUserGeneralDetails", "PSO_RESULTANT"), "-", 0);
					subCriteria = subCriteria.and(Column.getColumn("ADSMUserAccountDetails", "LOCK_OUT_TIME"), effectiveLockoutTime, 6);
					domainPolicyCriteria = domainPolicyCriteria.or(subCriteria);

				}
				if(lockoutCriteria == null) {
					lockoutCriteria = domainPolicyCriteria;
				} else {
					lockoutCriteria = lockoutCriteria.or(domainPolicyCriteria);
				}	
			
			}		
		}

		return lockoutCriteria;
	}
	public static Join getResutTableCustomJoin(Column resultTableColumn, String baseTableName, String baseTableKey) {
		// The column's table alias is used as the table name, so it must name a real table.
		String resultTableName = resultTableColumn.getTableAlias();
		Column BaseTableColumn = Column.getColumn(baseTableName, baseTableKey);
		if (baseTableKey.equalsIgnoreCase("ACLS_ID")) {
			// ACLS_ID result values are cast and typed as BIGINT (java.sql.Types -5) before
			// comparing with the base key.
			resultTableColumn = Column.createFunction("CAST_AS_INT", new Object[] {resultTableColumn});
			resultTableColumn.setType(-5);
		}
		Criteria joinCrit = new Criteria(BaseTableColumn, resultTableColumn, 0);
		Join join = new Join(Table.getTable(baseTableName), Table.getTable(resultTableName),  joinCrit, 2);
		return join;
	}

}
