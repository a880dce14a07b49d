package com.adventnet.sym.adsm.common.server.reports.customreport;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilter;
import com.adventnet.sym.adsm.common.server.reports.filter.ColumnFilterHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.CriteriaBuilderUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomReportUtil {	
	private static Logger reportLogger = Logger.getLogger(CustomReportUtil.class.getName());
	
	
	/**
	 * This method returns Hashtable with all the filter configuration for a report
	 * The filter configuration consists of objectIds, search conditions (LDAP_QUERIES), search string obtained from user filters, search string that should be used for a report
	 * @param reportId Id of the report whose filter configuration details are to be obtained
	 * @return Hashtable containing all the filter configuration of the given report
	 */
	public static Hashtable getReportDetails(Integer reportId) {
		Hashtable reportDetails = new Hashtable();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMReports"));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.addJoin(new Join(Table.getTable("ADSMReports"),Table.getTable("ADSMCRCriteria"),new String [] {"REPORT_ID"}, new String [] {"REPORT_ID"},2));
			query.addJoin(new Join(Table.getTable("ADSMReports"),Table.getTable("ADSMCRObjectMapping"),new String [] {"REPORT_ID"}, new String [] {"REPORT_ID"},2));
			query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"),Table.getTable("ADSMCRFilterDetails"), new String [] {"CR_OBJECT_MAPPING_ID"},new String [] {"CR_OBJECT_MAPPING_ID"},1));
			query.addJoin(new Join(Table.getTable("ADSMCRFilterDetails"),Table.getTable("ADSMCRFilterInputDetails"), new String [] {"FILTER_DETAILS_ID"},new String [] {"FILTER_DETAILS_ID"},1));
			query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"),Table.getTable("ADSMCRColumnMapping"), new String [] {"CR_OBJECT_MAPPING_ID"},new String [] {"CR_OBJECT_MAPPING_ID"},1));
			query.addJoin(new Join(Table.getTable("ADSMCRObjectMapping"),Table.getTable("ADSMCRReportMapping"), new String [] {"CR_OBJECT_MAPPING_ID"},new String [] {"CR_OBJECT_MAPPING_ID"},1));
			query.setCriteria(new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId,0));
			ArrayList list = new ArrayList();
			list.add(new SortColumn(Column.getColumn("ADSMCRObjectMapping","OBJECT_ID"), true));
			list.add(new SortColumn(Column.getColumn("ADSMCRFilterDetails","PROCESSING_ORDER"), true));
			query.addSortColumns(list);
			DataObject dataObj = CommonUtil.getPersistence().get(query);
			if(!dataObj.isEmpty()) {
				String searchString = "";
				Hashtable ldapQueries = new Hashtable();
				Iterator queryIterator = dataObj.getRows("ADSMCRCriteria");
				while(queryIterator.hasNext()) {
					Row r = (Row)queryIterator.next();
					Integer objectId = (Integer)r.get("OBJECT_ID");
					searchString = searchString+(String)r.get("SEARCH_STRING");
					ldapQueries.put(objectId,(String)r.get("SEARCH_STRING"));
				}
				ArrayList objectIds = new ArrayList();
				Hashtable filterDetails = new Hashtable();
				Hashtable objVsAttribIds = new Hashtable();
				ArrayList attributeIds = new ArrayList();
				Hashtable reportFilterDetails = new Hashtable();
				Iterator it = dataObj.getRows("ADSMCRObjectMapping");
				while(it.hasNext()) {
					Row objectRow = (Row)it.next();
					Long objectMappingId = (Long)objectRow.get("CR_OBJECT_MAPPING_ID");
					Integer objectId = (Integer)objectRow.get("OBJECT_ID");
					objectIds.add(objectId);
					ArrayList filters = new ArrayList();
					Iterator filterIterator = dataObj.getRows("ADSMCRFilterDetails",new Criteria(Column.getColumn("ADSMCRFilterDetails", "CR_OBJECT_MAPPING_ID"),objectMappingId,0));
					while(filterIterator.hasNext()) {
						Row filterRow = (Row)filterIterator.next();
						String filterType = (String)filterRow.get("FILTER_TYPE");
						if(filterType.equalsIgnoreCase("LDAP")) {
							Hashtable filter = new Hashtable();
							Long filterId = (Long)filterRow.get("FILTER_DETAILS_ID");
							filter.put("filterId",filterId); 
							filter.put("columnId", (Integer)filterRow.get("COLUMN_ID")); 
							filter.put("matchCriteria",(Integer)filterRow.get("MATCH_CRITERIA_ID"));
							filter.put("processCriteria",(String)filterRow.get("PROCESS_MATCH_CRITERIA"));
							filter.put("processingOrder",(Integer)filterRow.get("PROCESSING_ORDER"));
							filter.put("filterLevel",(Integer)filterRow.get("FILTER_LEVEL"));
							Integer processingLevel = (Integer)filterRow.get("PROCESSING_LEVEL");
							if(processingLevel == null) {
								processingLevel = 1;
							}
							filter.put("processingLevel",(Integer)processingLevel);
							Row inputRow = dataObj.getRow("ADSMCRFilterInputDetails", new Criteria(Column.getColumn("ADSMCRFilterInputDetails", "FILTER_DETAILS_ID"),filterId,0));
							filter.put("Value",(String)inputRow.get("VALUE"));
							filters.add(filter);
						}
					}
					filterDetails.put(objectId,filters);
					ArrayList cols = new ArrayList();
					Iterator colIterator = dataObj.getRows("ADSMCRColumnMapping",new Criteria(Column.getColumn("ADSMCRColumnMapping", "CR_OBJECT_MAPPING_ID"),objectMappingId,0));
					while(colIterator.hasNext()) {
						Row colRow = (Row)colIterator.next();
						cols.add((Integer)colRow.get("ATTRIB_ID"));
						attributeIds.add((Integer)colRow.get("ATTRIB_ID"));
					}
					objVsAttribIds.put(objectId,cols);
					Hashtable rpFilter = new Hashtable();
					Iterator rpFilterIterator = dataObj.getRows("ADSMCRReportMapping",new Criteria(Column.getColumn("ADSMCRReportMapping", "CR_OBJECT_MAPPING_ID"),objectMappingId,0));
					while(rpFilterIterator.hasNext()) {
						Row rpFilterRow = (Row)rpFilterIterator.next();
						rpFilter.put("reportMappingId",(Long)rpFilterRow.get("REPORT_MAPPING_ID"));
						rpFilter.put("reportId",(Integer)rpFilterRow.get("REPORT_ID"));
					}
					reportFilterDetails.put(objectId,rpFilter);
				}
				if(objectIds.size() > 1) {
					searchString = "(|"+searchString+")";
				}
				reportDetails.put("ldapQueries",ldapQueries);
				reportDetails.put("searchString",searchString);
				reportDetails.put("isCustomQuery", true);
				reportDetails.put("objectIds", objectIds);
				reportDetails.put("filterDetails", filterDetails);
				reportDetails.put("objVsAttribIds", objVsAttribIds);
				reportDetails.put("attributeIds", attributeIds);
				reportDetails.put("reportFilterDetails", reportFilterDetails);
 			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return reportDetails;
	}
	
	/**
	 * Method returns the report name 
	 * @param reportId
	 * @return reportName
	 */
	public static String getReportName(Integer reportId) {
		String reportName = "";
		try {
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMReports", new Criteria(Column.getColumn("ADSMReports", "REPORT_ID"), reportId,0));
			if(!dataObj.isEmpty()) {
				Row r = (Row)dataObj.getFirstRow("ADSMReports");
				reportName = (String)r.get("REPORT_NAME");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return reportName;
	}
	
	/**
	 * This method returns the ldap search string that corresponds to the particular filters given by the user. It will perform merging of custom query filters(as and operator) 
	 * @param reportId
	 * @param loginId
	 * @param domainList
	 * @param objectId
	 * @return ldap search string
	 */
	public static String getSearchString(Integer reportId, Long loginId, ArrayList domainList, Integer objectId) {
		Hashtable reportDetails = CustomReportUtil.getReportDetails(reportId);
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginId);
		return getSearchString(reportDetails, domainList, loginId, objectId, rb, false);
	}
	
	public static String getSearchString(Hashtable reportDetails,ArrayList domainList,Long loginId,AdventNetResourceBundle rb) {
		return getSearchString(reportDetails, domainList, loginId, rb,false);
	}
	
	public static String getSearchString(Hashtable reportDetails,ArrayList domainList, Long loginId, AdventNetResourceBundle rb, boolean isMultiDCAttribExists){
		return getSearchString(reportDetails, domainList, loginId, null,rb,false);
	}
	
	public static String getSearchString(Hashtable reportDetails,ArrayList domainList, Long loginId, Integer objId, AdventNetResourceBundle rb, boolean isMultiDCAttribExists) {
		String searchString = "";
		String reportSearchQuery ="";
		Boolean isOldCriteriaFlow = false;
		try {
			ArrayList objectIds = (ArrayList)reportDetails.get("objectIds");
			Hashtable ldapQueries = (Hashtable)reportDetails.get("ldapQueries");
			Hashtable filterDetails = (Hashtable)reportDetails.get("filterDetails");
			Hashtable reportFilterDetails = (Hashtable)reportDetails.get("reportFilterDetails");
			for(int i = 0; i < objectIds.size(); i++) {
				Integer objectId = (Integer)objectIds.get(i);
				if(objId == null || (objectId).equals(objId)){
				String searchString1 = "";
				ArrayList filters = (ArrayList)filterDetails.get(objectId);
				ArrayList<String> ldapStrings = new ArrayList<String>();
				ArrayList<Integer> processingLevels = new ArrayList<Integer>();
				ArrayList<String> processMatchCriteria = new ArrayList<String>();
				if(!isMultiDCAttribExists || isMultiDCAttribsInFilters(filters)){
				for(int index = 0; index < filters.size(); index++) {
					Hashtable filter = (Hashtable)filters.get(index);
					Long filterId = (Long)filter.get("filterId");
					Integer columnId = (Integer)filter.get("columnId");
					if(!multiDCAttribIds.contains(columnId)){
						Integer matchCriteria = (Integer)filter.get("matchCriteria");
						String processCriteria = (String)filter.get("processCriteria");
						Integer processingOrder = (Integer)filter.get("processingOrder");
						Integer processingLevel = (Integer)filter.get("processingLevel");
						Integer filterLevel = (Integer)filter.get("filterLevel");
						if(processingLevel == null) {
							processingLevel = 1;
						}
						ArrayList<AdmpInput> inputList = ColumnFilterHandler.getCfInputList(filterId, "ADSMCRFilterInputDetails", "ADSMCRFilterMultipleInputs", "FILTER_DETAILS_ID", "FILTER_SINGLE_INPUT_ID", rb);
						ColumnFilter columnFilter = new ColumnFilter( filterId , columnId , matchCriteria.intValue(),processingOrder.intValue(), (processingLevel.intValue() == -1) ? 1 : processingLevel.intValue()  , processCriteria, inputList, filterLevel.intValue());
						if(processingLevel.intValue() != -1){
							ldapStrings.add(columnFilter.getLdapQuery(domainList,loginId,rb));
							processingLevels.add(Integer.valueOf(columnFilter.getProcessingLevel()));
							processMatchCriteria.add(columnFilter.getProcessMatchCriteria().toLowerCase());
						}
						else if(index!=0){
							if((columnFilter.getProcessMatchCriteria()).equalsIgnoreCase("or"))
							{
								searchString1 = "(|"+searchString1+columnFilter.getLdapQuery(domainList,loginId,rb)+")";
							}
							else{
								searchString1 = "(&"+searchString1+columnFilter.getLdapQuery(domainList,loginId,rb)+")";
							}
						}
						else{
							searchString1 = columnFilter.getLdapQuery(domainList,loginId,rb);
							isOldCriteriaFlow = true;
						}
					}
				}
				if(!isOldCriteriaFlow){
					searchString1 = CriteriaBuilderUtil.getCriteriaString(processingLevels,processMatchCriteria);
					searchString1 = CriteriaBuilderUtil.getPrefixCriteriaString(searchString1);
					searchString1 = CriteriaBuilderUtil.replaceHashesWithCriteriaStrings(searchString1,ldapStrings);
				}
				Hashtable rfDetails = (Hashtable)reportFilterDetails.get(objectId);
				Integer reportID = 0;
				Long reportMappingID = 0l;
				if(!rfDetails.isEmpty()){
					reportID = (Integer)rfDetails.get("reportId");
					reportMappingID =(Long)rfDetails.get("reportMappingId");
				}
				reportSearchQuery = getReportQuery(reportID,reportMappingID,rb);
				if(!searchString1.equalsIgnoreCase("") || !isMultiDCAttribExists){
					if(searchString1.equalsIgnoreCase("") && filters.size()!= 0){
						if(reportSearchQuery ==null){
							searchString1 = (String)ldapQueries.get(objectId);
						}else{
							searchString1 = reportSearchQuery;
						}
					}
					else{
						if(reportSearchQuery==null){
							searchString1 = "(&"+(String)ldapQueries.get(objectId)+searchString1+")";
						}
						else{
							searchString1 = "(&"+reportSearchQuery+searchString1+")";
						}
					}
					reportLogger.log(Level.INFO, "SearchString for objectId "+objectId+" is : "+searchString1);
					if(i!=0) {
						searchString = "(|"+searchString+searchString1+")";
					}
					else {
						searchString = searchString1;
					}
				}
				}
			}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return searchString;
	}
	
	public static String getSearchString(JSONObject ldapQueries,JSONArray filterDetails,JSONObject rfConfigData,ArrayList domainList,Long loginId,AdventNetResourceBundle rb){
		String searchString = "";
		String reportSearchQuery = null;
		try{
			JSONArray reportDataList = rfConfigData == null ? null : rfConfigData.getJSONArray("reportDataList");
			for(int k=0;k < filterDetails.length();k++){
				JSONObject filterProp = filterDetails.getJSONObject(k);
				JSONObject rfConfigProp = reportDataList == null ? null : reportDataList.getJSONObject(k);
				Integer objectId = filterProp.getInt("objectId");
				JSONArray filters = filterProp.getJSONArray("filters");
				String rfConfigStr = rfConfigProp == null ? null: rfConfigProp.getJSONObject("rfConfig").toString();
				ReportFilterConfig rfConfig = null;
				if(rfConfigStr == null || rfConfigStr.equals("{}")){
					rfConfig = new ReportFilterConfig();
				}
				else{
					rfConfig = new ReportFilterConfig(rfConfigStr);
					rfConfig.init();
				}
				String searchString1 = "";
				ArrayList<String> ldapStrings = new ArrayList<String>();
				ArrayList<Integer> processingLevels = new ArrayList<Integer>();
				ArrayList<String> processMatchCriteria = new ArrayList<String>();
				for(int filterIndex=0; filterIndex < filters.length();filterIndex++){
					JSONObject filter = filters.getJSONObject(filterIndex);
					Integer columnId = filter.getInt("attribId");
					if(columnId.equals(0))
					{
						continue;
					}
					Integer matchCriteria = filter.getInt("matchCriteriaId"); 
					Integer processingOrder = filterIndex+1; 
					String processCriteria = filter.getString("processMatchCriteria"); 
					Integer processingLevel = filter.getInt("processingLevel") == -1 ? 1 : filter.getInt("processingLevel"); 
					Integer filterLevel = (filter.has("filterLevel")) ? filter.getInt("filterLevel"):0 ;
					Long filterId = (long)(filterIndex+1);
					ArrayList<AdmpInput> inputList = getFilterInputList(filter);
					ColumnFilter columnFilter = new ColumnFilter(filterId,columnId,matchCriteria.intValue(),processingOrder.intValue(),processingLevel.intValue(),processCriteria,inputList,filterLevel.intValue());
					ldapStrings.add(columnFilter.getLdapQuery(domainList,loginId,rb));
					processingLevels.add(Integer.valueOf(columnFilter.getProcessingLevel()));
					processMatchCriteria.add(columnFilter.getProcessMatchCriteria().toLowerCase());
				}
				searchString1 = CriteriaBuilderUtil.getCriteriaString(processingLevels,processMatchCriteria);
				searchString1 = CriteriaBuilderUtil.getPrefixCriteriaString(searchString1);
				searchString1 = CriteriaBuilderUtil.replaceHashesWithCriteriaStrings(searchString1,ldapStrings);
				reportSearchQuery=null;
				if(reportDataList != null){
					reportSearchQuery = getReportQuery(rfConfig.getReportId(),rfConfig.getInputList(),Boolean.valueOf(true),rb);
				}
				if(searchString1.equalsIgnoreCase("") && filters.length()!= 0){
					if(reportSearchQuery ==null){
						searchString1 = ldapQueries.getString(objectId.toString());
					}
					else{
						searchString1 = reportSearchQuery;
					}
				}
				else{
					if(reportSearchQuery==null){
						searchString1 = "(&"+ldapQueries.getString(objectId.toString())+searchString1+")";
					}
					else{
						searchString1 = "(&"+reportSearchQuery+searchString1+")";
					}
				}
				reportLogger.log(Level.INFO, "SearchString for objectId "+objectId+" is : "+searchString1);
				if(k!=0){
					searchString = "(|"+searchString+searchString1+")";
				}
				else{
					searchString = searchString1;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			reportLogger.log(Level.SEVERE,"Error while generating searchString for the report");
		}
		return searchString;
	}
	
	/**
	 * This method returns ldap query string corresponding to the objectId
	 * @param objectId
	 * @return ldap query
	 */
	public static String getLdapQuery(Integer objectId) {
		String searchString = "";
		if(objectId.equals(1)) {
			searchString = "(&(objectCategory=person)(objectClass=user)";
		}
		else if(objectId.equals(2)) {
			searchString = "(&(objectCategory=group)(objectClass=group)";
		}
		else if(objectId.equals(3)) {
			searchString = "(&(objectCategory=computer)(objectClass=computer)";
		}
		else if(objectId.equals(4)) {
			searchString = "(&(objectCategory=person)(objectClass=contact)";
		}
		return searchString;
	}
	
	/**
	 * This method returns ldap queries corresponding to the reportId 
	 * @param reportId
	 * @return ldap queries
	 */
	public static Hashtable getLdapQueries(Integer reportId) {
		Hashtable ldapQueries = new Hashtable();
		try {
			Criteria crit = new Criteria(Column.getColumn("ADSMCRCriteria", "REPORT_ID"), reportId,0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMCRCriteria", crit);
			if(!dataObj.isEmpty()) {
				Iterator queryIterator = dataObj.getRows("ADSMCRCriteria");
				while(queryIterator.hasNext()) {
					Row r = (Row)queryIterator.next();
					Integer objectId = (Integer)r.get("OBJECT_ID");
					ldapQueries.put(objectId,(String)r.get("SEARCH_STRING"));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return ldapQueries;
	}
	
	public static ArrayList<AdmpInput> getFilterInputList(JSONObject fieldJSONObj){
		ArrayList<AdmpInput> inputList = new ArrayList<AdmpInput>();
		try{
			IComponent iComponent = null;
			Long componentId = fieldJSONObj.getLong("componentId");
			JSONObject componentJsonObj = FcLayoutViewHandler.getComponentDetails(componentId);
			String providerClassName = componentJsonObj.getString("DATA_PROVIDER_CLASS");
			Class componentProviderClass = Class.forName(providerClassName);
			iComponent = (IComponent)componentProviderClass.newInstance();
			iComponent.init(fieldJSONObj.getJSONObject("componentVals"));
			inputList = iComponent.getAdmpInputList();
		}
		catch(Exception e ){
			e.printStackTrace();
		}
		return inputList;
	}
	
	public static Boolean containMultiDCViewColumn(Integer userClassId,Long loginId,Integer reportId, ArrayList objectIds){
		Boolean containsDCColumn = Boolean.FALSE;
		if(objectIds.contains(userClassId)){
			ArrayList viewColumnIds = getViewColumnIds(loginId,reportId,userClassId);
			for(int i=0;i<viewColumnIds.size();i++){
				if(multiDCAttribIds.contains(viewColumnIds.get(i))){
					containsDCColumn = Boolean.TRUE;
				}
			}
		}
		return containsDCColumn;
	}
}
