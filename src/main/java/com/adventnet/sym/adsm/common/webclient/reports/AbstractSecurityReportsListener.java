/*
 * Base listener for reports over access-control entries read from the "securityacls" Elasticsearch
 * index through one "Security" subreport. Per-tab settings in tabSelectionDetails, keyed by the
 * subreport's OBJECT_ID, supply the view id, search text and sort choices, so they must be filled
 * in before getACERows or getGroupRowsExportData runs. Report ids in SECURITY_RISK_REPORT_IDS take
 * a risk path through a SecurityRiskIndicatorListener and Elasticsearch alone. Other ids pair a
 * database SelectQuery with an Elasticsearch permission lookup. Export rows carry query
 * descriptors per primary value, not fetched data, and completedAction closes a generation run.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESSearchRetriever;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.reports.advanced.AdvancedReportsUtil;
import com.adventnet.sym.adsm.common.webclient.reports.riskassessment.SecurityRiskIndicatorListener;
import com.adventnet.sym.adsm.common.webclient.util.ReportClientUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the abstract class for the hierarchical report when Root Objects are Security Ids.
 */

public abstract class AbstractSecurityReportsListener extends AbstractNTFSReportsListener
{
	protected Long inputId;
	protected int uniqueDocId=0;
	protected Properties showOnlyFilters=null;
	protected Properties excludeFilters=null;
	protected HashMap<String,ArrayList<String>> guidVsAclsSids;
	protected boolean fromADExplorer=false;
	protected HashMap guidHash=null; 

	@Override
	public Long getCategoryId()
	{
		// A fixed category id of -1 is returned for every security report, as a new Long on each
		// call.
		Long categoryId = new Long(-1);
		return categoryId;
	}
	
	@Override
	public void setESIndexPattern()
	{
		// Both fill methods read this field through this.indexPattern when building the permission
		// retriever; getACERows instead uses a local indexPattern taken from the generation's
		// results.
		this.indexPattern = "securityacls";
	}
	
	@Override
	protected void checkAttributeList(ArrayList attributeList)
	{
		// Forces userAccountControl and displayName into the caller's list in place, adding each
		// at most once.
		if(!attributeList.contains("userAccountControl"))
		{
			attributeList.add("userAccountControl");
		}
		if(!attributeList.contains("displayName"))
		{
			attributeList.add("displayName");
		}
	}

	@Override
	public ArrayList getAttributeList(Integer reportId)
	{
		ArrayList attributeList = new ArrayList();
		// Attribute metadata for this report's base table; only the LDAP names are kept,
		// deduplicated in first-seen order.
		ArrayList l=ReportAttributeHandler.getInstance().getAttributes(this.baseTableName, reportId);
		
		for(int j=0;j<l.size();j++)
		{
			Properties p=(Properties)l.get(j);
			if(!attributeList.contains(p.get("ATTRIB_LDAP_NAME")))
			{
				attributeList.add(p.get("ATTRIB_LDAP_NAME"));
			}
			String ver=p.get("ATTRIB_COLUMN_NAME").toString();
			
		}
		// objectSID and objectGUID are appended last when absent, so they are always requested;
		// e.g. [cn, objectSID] becomes [cn, objectSID, objectGUID].
		if(!attributeList.contains("objectSID")){
			attributeList.add("objectSID");
		}if(!attributeList.contains("objectGUID")){
			attributeList.add("objectGUID");
		}
			
		return attributeList;
	}
	
	@Override
	public void completedAction()
	{
		reportLogger.log(Level.INFO,"Receiving Completed Action");
		// Order matters: pending queue items are flushed and tables updated before the generation
		// is deregistered and recorded with status 1.
		this.updateQueue();
		updatetables();
		queue.deRegister(generationId);
		reportLogger.log(Level.INFO,"Updating Completed Action");
		ReportHandler.updateReportGenerationDetails(generationId,1,desc,loginId);
		// When a sync object exists this waits for sync completion, so isCompleted and the status
		// controller are set only after that wait returns.
		if (syncStatusObject != null) 
		{
			waitForSyncCompletion();
		} 
		isCompleted=true;
		if (this.statusController!=null) 
		{
			statusController.setIsCompleted(isCompleted);
		}

		// Counters are zeroed only after completion has been reported to the status controller.
		totalCount=0;
		updatedCount=0;
		reportLogger.log(Level.INFO,"Manual report generation completed for the reportID : "+this.reportId+" and generationId : "+this.generationId);
	}
	
	@Override
	public ArrayList getSubreportDetails()
	{
		// Exactly one subreport entry. Its SUBREPORT_ID "1" is matched against the caller's id in
		// getACERows, and its Integer OBJECT_ID 17 is turned into the string key for
		// tabSelectionDetails.
		ArrayList propList = new ArrayList();
		Properties prop = new Properties();
		prop.put("SUBREPORT_ID", "1");
		prop.put("NAME", "Security");
		prop.put("FILE_NAME", "SubReportDesign.xml");
		prop.put("HEADING", "");
		prop.put("OBJECT_ID", 17);
		prop.put("OBJECT_CLASS", "security");
		prop.put("DETAILS_TABLE", "ADSMReportAclsDetails");
		propList.add(prop);
		
		return propList;
	}

	@Override
	public ArrayList getACERows(ArrayList attributeList,Properties attributeProp,boolean ascending,int startIndex,int numOfObjects,Hashtable multipleValuesSids,Criteria crit,String subReportId,Long inputId) 
	{
		try
		{
			// The result is a list holding only the row count. It is empty when there are no tab
			// settings, no subreport id matches, the count is zero, or an exception is thrown; the
			// exception is printed, not rethrown.
			if(!tabSelectionDetails.isEmpty()){	
				ArrayList<Properties> subReportDetails = getSubreportDetails();
				for(Properties subReportProp : subReportDetails)
				{
					String id = (String)subReportProp.get("SUBREPORT_ID");
					if(subReportId.equals(id)){ 
						Integer tabId = (Integer) subReportProp.get("OBJECT_ID");
						String objectClass = (String) subReportProp.get("OBJECT_CLASS");
						ArrayList columnList=new ArrayList();
						Properties tabProp = (Properties) tabSelectionDetails.get(tabId.toString());
						// Search settings for the tab; the fill methods copy the same three keys
						// the same way.
						JSONObject reqParams = new JSONObject();
						reqParams.put("searchText", tabProp.get("searchText"));
						reqParams.put("searchCriteriaType", tabProp.get("searchCriteriaType"));
						reqParams.put("matchingCriteria", tabProp.get("matchingCriteria"));

						Integer count = 0;

						if(Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId))
						{

							// Risk path: the count is taken over the generation's result index
							// with the risk listener's query, keyed by the view's primary unique
							// column.
							Long viewId = Long.parseLong(tabProp.get("viewId").toString());
							JSONObject primaryColumn = ReportESUtil.getPrimaryViewColumn(reportId, viewId, tabId);
							JSONObject primUniqueCol = primaryColumn.getJSONObject("primaryUniqueColumn");

							String domainName = "";
							// Only the first domain of the generation, if there is one, is given
							// to the risk listener.
							ArrayList domainList = ListenerUtil.getDomainList(generationId);
							if(domainList.size() > 0)
							{
								domainName = (String)domainList.get(0);
							}
							String indexPattern = AdvancedReportsUtil.getResultAvailableForGenerationId(generationId);
							String[] indices = {indexPattern};

							SecurityRiskIndicatorListener listener = ReportClientUtil.getSecurityRiskReportListener(reportId,loginId);

							listener.setDomainName(domainName);
							listener.authObject = this.authObject;
							ESQueryBuilder queryBuilder = listener.getRiskReportQueryBuilder(reportId,indexPattern,false);
							ESQueryBuilder colSearchQueryBuilder = ReportESUtil.getColumnSearchQueryBuilders(attributeList, reqParams);
							// The column search is ANDed with the risk query when both exist. When
							// the risk builder holds no inner query, the column search replaces
							// it. With no column search, the risk query stands unchanged.
							if(colSearchQueryBuilder != null)
							{
								if(queryBuilder.getQueryBuilder() != null)
								{
									queryBuilder = ESQueryBuilder.getESQueryBuilder(queryBuilder, colSearchQueryBuilder, "AND");
								}
								else
								{
									queryBuilder = colSearchQueryBuilder;
								}
							}
							count = ReportESUtil.getTableViewResultCount(indices,queryBuilder,primUniqueCol);
						}
						else
						{
							count = ReportESUtil.getACERowsCount(reportId,generationId,objectClass,attributeList,reqParams);
						}
						// Plain reports retry with null search parameters when the filtered count
						// is zero; e.g. a filtered count of 0 followed by 12 from the retry yields
						// [12].
						if(count == 0 && !Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId))
						{
							count = ReportESUtil.getACERowsCount(reportId, generationId, objectClass, attributeList,null);
						}
						ArrayList rowList = new ArrayList();
						if(count > 0)
						{
							rowList.add(count);
						}
						return rowList;
					}

				}

			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList();
	}
	
	@Override
	public ArrayList getGroupRowsExportData(Hashtable inputValues,ArrayList subRepAttributeList,Boolean isSchedule,ArrayList<Properties> subReportDetails) {
		// Each element of resultGroupList is itself a list of row descriptors from the fill
		// methods. On an exception it is printed and the groups built so far are returned.
		ArrayList resultGroupList = new ArrayList();
		ArrayList resultList = new ArrayList();
		try {
			Long inputId = (Long) inputValues.get("INPUT_ID");
			String inputIdStr = String.valueOf(inputValues.get("INPUT_ID"));
			Row reportRow = ReportHandler.getReportDetailsRow(reportId);
			// baseTableName is set from the report row, but each subreport below overwrites it
			// with its object class's base table.
			baseTableName = (String)reportRow.get("BASE_TABLE_NAME");
			resultTableName = (String)reportRow.get("RESULT_TABLE_NAME");
			Boolean isRelationTypeExists = false;
			ArrayList primaryColumnList = new ArrayList();
			Hashtable primaryColValues = new Hashtable();
			
			for(Properties subReportProp : subReportDetails){
				String subReportId = (String)subReportProp.get("SUBREPORT_ID");
				Integer tabId = (Integer) subReportProp.get("OBJECT_ID");
				Properties tabProp = (Properties) tabSelectionDetails.get(tabId.toString());

				// With an output filter present, a subreport is skipped unless the filter has an
				// entry keyed by this input id as a string.
				Boolean applyOutputFilter = tabProp.containsKey("outputFiltersList");
				JSONObject outputFiltersList = applyOutputFilter ? (JSONObject)tabProp.get("outputFiltersList") : new JSONObject();  
				if(applyOutputFilter && !outputFiltersList.has(inputIdStr))
				{
					continue;
				}

				ObjectClass objectClass = DirectoryObjectAPI.getInstance().getObjectClass(tabId);
				this.baseTableName = objectClass.getBaseTable();
				String permissionType = objectClass.getObjectClass();
				Long viewId = new Long((String)tabProp.get("viewId"));

				JSONObject primaryColumn = ReportESUtil.getPrimaryViewColumn(reportId, viewId,tabId);
				ArrayList attributeList = getSubReportAttributes(subReportId);
				for(int i=0; i<attributeList.size(); i++)
				{
					Properties attributeProp = (Properties)attributeList.get(i);
					Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE");
					if(relationalType.equals(new Integer(1)))
					{
						isRelationTypeExists = true;
					}
				}
				Boolean primaryColumnSortOrder = (Boolean) tabProp.get("primaryColumnSortOrder");

				JSONObject reqParams = new JSONObject();
				reqParams.put("searchText", tabProp.get("searchText"));
				reqParams.put("searchCriteriaType", tabProp.get("searchCriteriaType"));
				reqParams.put("matchingCriteria", tabProp.get("matchingCriteria"));
				// Fills primaryColumnList with unique keys and primaryColValues with
				// key-to-display-value mappings, using the tab's primary column sort order. The
				// risk variant scopes by login and auth object, the plain one by input id.
				if(Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId))
				{
					ReportESUtil.getPrimaryColumValues(this.reportId,this.generationId,this.loginId, attributeList,reqParams, primaryColumn,primaryColumnSortOrder,primaryColumnList,primaryColValues,permissionType,this.authObject);
				}
				else
				{
					ReportESUtil.getPrimaryColumValues(this.reportId,this.generationId,inputId, attributeList,reqParams, primaryColumn, primaryColumnSortOrder,primaryColumnList,primaryColValues);
				}

				ESQueryBuilder excludeFiltersQueryBuilder=null;
				// Report id 302 adds an exclude-filter query, built only when there are primary
				// values to fetch.
				if(this.reportId.intValue() == 302 && !primaryColumnList.isEmpty())
				{
					excludeFiltersQueryBuilder = ReportESUtil.getExcludeFiltersQueryBuilder(this.reportId, this.loginId, this.generationId);
				}
				ArrayList<String> tempList = new ArrayList<String>();
				int groupListSize = 0;
				// e.g. 1050 values: batches end at indexes 199, 399, 599, 799 and 999, closing a
				// 1000-row group. The last 50 values close a second group at index 1049, because
				// the last index flushes both the batch and the group. An empty list adds no
				// group.
				for(int i=0; i< primaryColumnList.size(); i++){
					tempList.add((String) primaryColumnList.get(i));
					if(i == primaryColumnList.size()-1 || tempList.size() >= 200)
					{
						//fetch the data in sets of 200 and group every 5 sets
						ArrayList rowDataList = new ArrayList();
						if(Arrays.asList(RiskAssessmentConstants.SECURITY_RISK_REPORT_IDS).contains(reportId))
						{
							rowDataList = fillSubReportESDetails(reportId, generationId,tempList,primaryColValues,subRepAttributeList, subReportDetails);
						}
						else
						{
							rowDataList = fillSubReportSelectQuery(tempList,primaryColValues,inputId,subRepAttributeList,reportRow, subReportDetails,excludeFiltersQueryBuilder);
						}
						resultList.addAll(rowDataList);
						tempList = new ArrayList<String>();
						groupListSize++;
						if(groupListSize == 5 || i == primaryColumnList.size()-1)
						{
							resultGroupList.add(resultList);
							resultList = new ArrayList();
							groupListSize = 0;
						}
					}
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return resultGroupList;
	}

	/**
	 * For each key in the batch, builds a row whose first cell is the key's display value. Each
	 * remaining cell, one per subreport, pairs that subreport's query descriptor with the key.
	 * Queries are built here but not run. An exception is printed and the rows built so far are
	 * returned.
	 */
	private ArrayList fillSubReportSelectQuery(ArrayList<String> uniqueColList,Hashtable primaryColValues, Long inputId,ArrayList subRepAttributeList,Row reportRow,ArrayList<Properties> subReportDetails,ESQueryBuilder excludeFiltersQueryBuilder){

		ArrayList rowDataList = new ArrayList();
		try{
			Boolean isRelationTypeExists = false;

			ArrayList<Hashtable> subReportQueries = new ArrayList<Hashtable>();
			for(Properties subReportProp : subReportDetails)
			{
				ArrayList columnList=new ArrayList();
				Integer objectId = (Integer) subReportProp.get("OBJECT_ID");
				String subReportId = (String)subReportProp.get("SUBREPORT_ID");
				String detailsTable = (String)subReportProp.get("DETAILS_TABLE");
				String permissionType = (String)subReportProp.get("OBJECT_CLASS");
				String name = (String)subReportProp.get("NAME");
				Properties tabProp = (Properties) tabSelectionDetails.get(objectId.toString());
				Long viewId = new Long((String)tabProp.get("viewId")); 
				JSONObject primaryColumn = ReportESUtil.getPrimaryViewColumn(reportId,viewId,objectId);
				// The primary view column supplies both the unique-key field and the display-value
				// field recorded in the descriptor.
				String primUniqueCol = (primaryColumn.getJSONObject("primaryUniqueColumn")).getString("FIELD_NAME");
				String primValueCol = (primaryColumn.getJSONObject("primaryValueColumn")).getString("FIELD_NAME");
				ArrayList primColArray = new ArrayList();
				primColArray.add(primUniqueCol);
				primColArray.add(primValueCol);

				ArrayList attributeList = getSubReportAttributes(subReportId);
				for(int i=0; i<attributeList.size(); i++)
				{
					Properties attributeProp = (Properties)attributeList.get(i);
					Integer relationalType = (Integer)attributeProp.get("RELATIONAL_TYPE");
					if(relationalType.equals(new Integer(1)))
					{
						isRelationTypeExists = true;
					}
				}
				JSONObject reqParams = new JSONObject();
				reqParams.put("searchText", tabProp.get("searchText"));
				reqParams.put("searchCriteriaType", tabProp.get("searchCriteriaType"));
				reqParams.put("matchingCriteria", tabProp.get("matchingCriteria"));
				Boolean primaryColumnSortOrder = (Boolean) tabProp.get("primaryColumnSortOrder");
				Integer sortAttributeId = (Integer) tabProp.get("sortAttribId");
				ArrayList<Integer> excludeAttribForSort = new ArrayList<Integer>();
				excludeAttribForSort.add(primaryColumn.getJSONObject("primaryUniqueColumn").getInt("ATTRIB_ID"));
				// Sort fallback: -1 means no sort was chosen, and an id absent from this
				// subreport's attributes also falls back to the default, which excludes the
				// primary unique column. E.g. a stored id 42 not in the list is replaced by the
				// default.
				if(sortAttributeId.equals(new Integer(-1)))
				{
					sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(this.reportId,attributeList,excludeAttribForSort);
				}
				Properties sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId,attributeList);
				if(sortAttributeProp == null)
				{
					sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(this.reportId,attributeList,excludeAttribForSort);
					sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId,attributeList);
				}
				// The database query selects this batch's keys with the tab's search and sort. The
				// Elasticsearch retriever covers the same keys under the permission type, plus the
				// optional exclude filter.
				SelectQuery query =	ReportESUtil.getSubReportQuery(reportRow,primaryColumn,uniqueColList,attributeList,reqParams, sortAttributeProp, (Boolean) tabProp.get("sortingOrder"));

				ESSearchRetriever esRetriever =	ReportESUtil.getPermissionDetails(this.indexPattern,permissionType,primaryColumn,uniqueColList,primaryColumnSortOrder,excludeFiltersQueryBuilder);					

				Hashtable subreportData = new Hashtable();
				subreportData.put("name", name);
				subreportData.put("attr", attributeList);
				subreportData.put("sq", query);
				// Descriptors on this path identify rows by UNIQUE_ID and are flagged as combining
				// database and Elasticsearch data.
				subreportData.put("rowIdColumn", "UNIQUE_ID");
				subreportData.put("primColColumn",primUniqueCol);
				subreportData.put("primValColumn", primValueCol);
				subreportData.put("reportId", this.reportId);
				subreportData.put("esRetriever", esRetriever);
				subreportData.put("dataFromDBAndES", Boolean.TRUE);
				subReportQueries.add(subreportData);
			}
			// All rows share the same descriptor instances; only the UniqueColumn entry differs
			// per key.
			for(String uniqueCol : uniqueColList)
			{
				String uniqueVal = (String) primaryColValues.get(uniqueCol);
				ArrayList rowData = new ArrayList();
				rowData.add(uniqueVal);

				for(int i=0; i< subReportQueries.size();i++)
				{
					Hashtable subReportData = subReportQueries.get(i);
					
					Hashtable subReportProps = new Hashtable();
					subReportProps.put("QueryProps",subReportData);
					subReportProps.put("UniqueColumn",uniqueCol);
					rowData.add(subReportProps);
				}
				rowDataList.add(rowData);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return rowDataList;
	}

	/**
	 * Risk-report counterpart of fillSubReportSelectQuery. It builds no database query, and its
	 * Elasticsearch retriever also takes login, generation, sort attribute, sort order and auth
	 * object.
	 */
	private ArrayList fillSubReportESDetails(Integer reportId,Long generationId,ArrayList<String> uniqueColList,Hashtable primaryColValues,ArrayList subRepAttributeList,ArrayList<Properties> subReportDetails){

		ArrayList rowDataList = new ArrayList();
		try{

			ArrayList<Hashtable> subReportQueries = new ArrayList<Hashtable>();
			for(Properties subReportProp : subReportDetails)
			{
				Integer objectId = (Integer) subReportProp.get("OBJECT_ID");
				String subReportId = (String)subReportProp.get("SUBREPORT_ID");
				String permissionType = (String)subReportProp.get("OBJECT_CLASS");
				String name = (String)subReportProp.get("NAME");
				Properties tabProp = (Properties) tabSelectionDetails.get(objectId.toString());
				Long viewId = new Long((String)tabProp.get("viewId")); 
				JSONObject primaryColumn = ReportESUtil.getPrimaryViewColumn(reportId,viewId,objectId);
				String primUniqueCol = (primaryColumn.getJSONObject("primaryUniqueColumn")).getString("FIELD_NAME");
				String primValueCol = (primaryColumn.getJSONObject("primaryValueColumn")).getString("FIELD_NAME");
				ArrayList primColArray = new ArrayList();
				primColArray.add(primUniqueCol);
				primColArray.add(primValueCol);

				ArrayList attributeList = getSubReportAttributes(subReportId);

				JSONObject reqParams = new JSONObject();
				reqParams.put("searchText", tabProp.get("searchText"));
				reqParams.put("searchCriteriaType", tabProp.get("searchCriteriaType"));
				reqParams.put("matchingCriteria", tabProp.get("matchingCriteria"));
				Boolean primaryColumnSortOrder = (Boolean) tabProp.get("primaryColumnSortOrder");
				Integer sortAttributeId = (Integer) tabProp.get("sortAttribId");
				ArrayList<Integer> excludeAttribForSort = new ArrayList<Integer>();
				excludeAttribForSort.add(primaryColumn.getJSONObject("primaryUniqueColumn").getInt("ATTRIB_ID"));
				if(sortAttributeId.equals(new Integer(-1)))
				{
					sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId,attributeList,excludeAttribForSort);
				}
				Properties sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId,attributeList);
				if(sortAttributeProp == null)
				{
					sortAttributeId = ReportAttributesUtil.getDefaultSortingProp(reportId,attributeList,excludeAttribForSort);
					sortAttributeProp = ListenerUtil.getAttributeProp(sortAttributeId,attributeList);
				}

				ESSearchRetriever esRetriever =	ReportESUtil.getPermissionDetails(this.loginId,reportId,generationId,this.indexPattern,permissionType,primaryColumn,uniqueColList,primaryColumnSortOrder,sortAttributeProp,(Boolean)tabProp.get("sortingOrder"),this.authObject);					

				Hashtable subreportData = new Hashtable();
				subreportData.put("name", name);
				subreportData.put("attr", attributeList);
				// Rows are identified by OBJECT_GUID for the broken-inheritance risk report and by
				// TRUSTEE_SID for each other report.
				if(reportId.equals(RiskAssessmentConstants.BROKEN_INHERITANCE_RISK_REPORT_ID))
				{
					subreportData.put("rowIdColumn", "OBJECT_GUID");
				}
				else
				{
					subreportData.put("rowIdColumn", "TRUSTEE_SID");
				}
				subreportData.put("primColColumn",primUniqueCol);
				subreportData.put("primValColumn", primValueCol);
				subreportData.put("reportId", reportId);
				subreportData.put("esRetriever", esRetriever);
				subReportQueries.add(subreportData);
			}
			for(String uniqueCol : uniqueColList)
			{
				String uniqueVal = (String) primaryColValues.get(uniqueCol);
				ArrayList rowData = new ArrayList();
				rowData.add(uniqueVal);

				for(int i=0; i< subReportQueries.size();i++)
				{
					Hashtable subReportData = subReportQueries.get(i);
					Hashtable subReportProps = new Hashtable();
					subReportProps.put("QueryProps",subReportData);
					subReportProps.put("UniqueColumn",uniqueCol);
					rowData.add(subReportProps);
				}
				rowDataList.add(rowData);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return rowDataList;
	}

	/**
	 * Query selecting the result documents of a security risk report; a plain security report
	 * adds no condition of its own.
	 */
	public ESQueryBuilder getRiskReportQueryBuilder(Integer reportId, String indexName, boolean isReportGeneration)
	{
		return new ESQueryBuilder();
	}

	/**
	 * Attributes shown for the report in the given view; a plain security report shows all of them.
	 */
	public JSONArray getUpdatedAttrList(JSONArray attributeList, Boolean isTableView)
	{
		// The same array is returned, not a copy, so changes by the caller affect the input.
		return attributeList;
	}

}
