package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.objects.DirectoryObjectAPI;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportHandler {

    private static Logger reportLogger = Logger.getLogger("ReportLogger");
    
    public static void updateMgmtCustomReport(Long loginID, Integer objectID, Integer reportId, String domainName, Row reportRow, ArrayList guidList, Long reportGenerationId, boolean isADGuid) {
        try {
            SelectQuery sq = null;
            
            AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(loginID);
            String resultTableName = (String) reportRow.get("RESULT_TABLE_NAME");
            
            ObjectClass objClass = DirectoryObjectAPI.getInstance().getObjectClass(objectID);
           	String baseTableName = objClass.getBaseTable();
            String reportName = (String) reportRow.get("REPORT_NAME");
            String joinKey = "OBJECT_GUID";
            String key = joinKey;
            
            ArrayList domainList = new ArrayList();
			domainList.add(domainName);
			JSONObject reportTabFilterDetails = CustomReportUtil.getReportDetailsUpdatedTabList(reportId, loginID, new JSONArray(), domainList, rb);
			JSONArray dbUpdatedFilters = reportTabFilterDetails.getJSONArray("dbFilterDetails");
			
			ArrayList reportFilterTableNames = new ArrayList();
			reportFilterTableNames.add(baseTableName);
			Boolean isTempTableResult = Boolean.FALSE;
			
			// For a temp result table the join switches to UNIQUE_ID.
			// getResultAvailableForGenerationId is called twice; the second call's value replaces
			// the table name only when the first returned non-null.
			if (useTableName(resultTableName)){
           		if (getResultAvailableForGenerationId(reportGenerationId) != null) {
           			resultTableName = getResultAvailableForGenerationId(reportGenerationId);
           		}
           		joinKey = "UNIQUE_ID";
           		isTempTableResult = Boolean.TRUE;
           	}
			
			ArrayList adTableNames = new ArrayList();
    		ObjectClass userObjClass = DirectoryObjectAPI.getInstance().getObjectClass("user");
    		adTableNames.add(userObjClass.getBaseTable());
    		adTableNames.addAll(userObjClass.getChildTables());
    		adTableNames.addAll(userObjClass.getMultiValueTables());
    		// Key choice: non-AD GUID with an O365 user report joins and reads OBJECT_ID; other
    		// non-AD reports take the base table and read column from the domain's mapping props;
    		// AD GUID with an O365 user report joins on OBJECT_ID but reads IMMUTABLE_ID.
    		// Otherwise OBJECT_GUID is used for both.
    		if(!isADGuid){			     			
    			if(Arrays.asList(ReportsUtil.o365Userreports).contains(reportId)){    				
    				joinKey="OBJECT_ID";
    				key = "OBJECT_ID";
    			} else{
    				Hashtable keyProps = O365MgmtHandlerUtil.getADO365MappingKeyPropsFromDomainName(domainName);
		    		baseTableName = (String) keyProps.get("TABLE_NAME");
		    		key = (String) keyProps.get("ATTRIB_COLUMN_NAME");
    			}
    		}else if(Arrays.asList(ReportsUtil.o365Userreports).contains(reportId)){
				joinKey="OBJECT_ID";
    			key = "IMMUTABLE_ID";
	    	}
			sq = new SelectQueryImpl(Table.getTable(resultTableName));

			// Criteria on REPORT_GENERATION_ID is built only for a persistent result table; a temp
			// result table (isTempTableResult) holds one generation, so it starts with no criteria
			// and relies on the multi-DC filter below.
			Column col = Column.getColumn(resultTableName, "REPORT_GENERATION_ID");
			Criteria criteria = null;
			if(!isTempTableResult){
				criteria = new Criteria(col,reportGenerationId, 0);	
			}			
			criteria = CustomReportUtil.getMultiDCReportFilterCriteria(criteria, reportGenerationId, reportId, objectID, rb);
			JSONObject dbFilterDetails = new JSONObject();
			Boolean isReportDBFiltersAvail = false;
             			
			// Picks the first filter block whose objectId matches; if none match, dbFilterDetails
			// stays empty and getJSONArray("filters") below throws, which the outer catch
			// swallows, leaving guidList unchanged.
			for(int j =0; j < dbUpdatedFilters.length(); j++){
				JSONObject filterDetails = dbUpdatedFilters.getJSONObject(j);
				if(objectID == filterDetails.getInt("objectId")){
					dbFilterDetails = dbUpdatedFilters.getJSONObject(j);
					break;
				}
			}
			String isMemberOfOrMembers="";
			HashMap memberBasedCriteriaMap = new HashMap();
			ArrayList memberbasedCritList=new ArrayList();
			Boolean isMembersBasedListPresent=false;
				
			JSONArray dbFilters = dbFilterDetails.getJSONArray("filters");
			JSONArray reportDBFilters = new JSONArray();
			JSONArray tempdbFilters = new JSONArray();
			// filterLevel 1 marks report-level filters; they are combined separately so their
			// processMatchCriteria (AND/OR) applies to everything built before them.
			for(int j=0; j < dbFilters.length(); j++){
				if (dbFilters.getJSONObject(j).getInt("filterLevel") == 1){
					reportDBFilters.put(dbFilters.getJSONObject(j));
				}	else{
					tempdbFilters.put(dbFilters.getJSONObject(j));
				}
			}
			if(!reportDBFilters.isEmpty()){
					isReportDBFiltersAvail = true;				
					// Only when report-level filters exist is dbFilters narrowed to the rest;
					// otherwise all filters go through the first pass.
					dbFilters = tempdbFilters;
			}
				HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(dbFilters, reportFilterTableNames, rb);
				Criteria dbFilterCriteria = (Criteria)dbCriteriaMap.get("dbFilterCriteria");
				isMemberOfOrMembers= (String)dbCriteriaMap.get("isMemberOfOrMembers");
				if(criteria!=null){
					criteria = criteria.and(dbFilterCriteria);
				}else{
					criteria = dbFilterCriteria;
				}
				memberbasedCritList = (ArrayList)dbCriteriaMap.get("memberbasedCritList");
				isMembersBasedListPresent= (Boolean)dbCriteriaMap.get("isMembersBasedListPresent");
				
				if(isReportDBFiltersAvail){
					HashMap dbCriteriaMap1 = CustomReportUtil.getDBlevelFilterCriteria(reportDBFilters, reportFilterTableNames, rb);
					Criteria reportDBFilterCriteria = (Criteria)dbCriteriaMap1.get("dbFilterCriteria");
					// The first pass's memberOf/members choice wins; the report-level pass only
					// fills it when the first gave an empty string.
					if(isMemberOfOrMembers.equalsIgnoreCase("")){
						isMemberOfOrMembers= (String)dbCriteriaMap1.get("isMemberOfOrMembers");
					}
					if(criteria!=null){
						// The AND/OR decision uses only the first report-level filter's
						// processMatchCriteria, e.g. OR turns "generation AND dbFilters" into
						// "(generation AND dbFilters) OR reportFilters".
						if(reportDBFilters.getJSONObject(0).getString("processMatchCriteria").equalsIgnoreCase("AND")){
							criteria = criteria.and(reportDBFilterCriteria);
						}else{
							criteria = criteria.or(reportDBFilterCriteria);
						}
					}else{
						criteria = reportDBFilterCriteria;
					}
					memberbasedCritList.addAll((ArrayList)dbCriteriaMap1.get("memberbasedCritList"));
					if(!isMembersBasedListPresent){
						isMembersBasedListPresent= (Boolean)dbCriteriaMap1.get("isMembersBasedListPresent");
					}					
				}
				memberBasedCriteriaMap.put("isMembersBasedListPresent", isMembersBasedListPresent);
				memberBasedCriteriaMap.put("memberbasedCritList", memberbasedCritList);
			
			String mainTableName = resultTableName;
			// When a base table is known, later joins hang off it instead of the result table.
			if (baseTableName != null) {
				Join join = new Join(Table.getTable(resultTableName), Table.getTable(baseTableName), new String[] {joinKey}, new String[] {joinKey}, Join.INNER_JOIN);
				sq.addJoin(join);
				mainTableName = baseTableName;
			}
			for (int i = 0; i < reportFilterTableNames.size(); i++) {
				String tableName = (String) reportFilterTableNames.get(i);
				if (tableName.equals("ADSMGPOVersions")) {
					Join join = new Join(Table.getTable(resultTableName), Table.getTable(tableName), new String[] {joinKey,"DOMAIN_CONTROLLER_NAME"}, new String[] {joinKey,"DOMAIN_CONTROLLER_NAME"}, Join.INNER_JOIN);
					sq.addJoin(join);
				} else if (tableName.equals("ADSMWMIFilters")) {
					// WMI filters are reached through the GPO details table
					Join join = new Join(Table.getTable("ADSMGPODetails"), Table.getTable(tableName), new String[] {"WMI_ID"}, new String[] {joinKey}, 1);
					sq.addJoin(join);
				} else if (!sq.getTableList().contains("ADSMLinkedAttrMemberDetails") && (baseTableName == null || !tableName.equalsIgnoreCase(baseTableName))) {
					String tableJoinKey = joinKey;
					if (tableName.equalsIgnoreCase("ADSMLinkedAttrMemberDetails")) {
						// For the linked-attribute table, memberOf joins on the back link and
						// anything else on the front link.
						if (isMemberOfOrMembers.equalsIgnoreCase("memberOf")) {
							tableJoinKey = "BACKLINK_OBJECT_ID";
						}else {
							tableJoinKey = "FRONTLINK_OBJECT_ID";
						}
					}
					
					Join join = new Join(Table.getTable(mainTableName), Table.getTable(tableName), new String[] {joinKey}, new String[] {tableJoinKey}, 1);
					// ADSMReplErrorDetails is never joined here even though it may be listed.
					if(!tableName.equalsIgnoreCase("ADSMReplErrorDetails")){
						sq.addJoin(join);
					}
				}
			}
			sq.addSelectColumn(Column.getColumn(resultTableName, joinKey));
			sq.addSelectColumn(Column.getColumn(baseTableName, joinKey));
			sq.addSelectColumn(Column.getColumn(baseTableName, key));
			sq.setCriteria(criteria);
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			// Only rows of the base table are read, so the key column must belong to it; each key
			// value is appended to the caller's guidList, which is the method's only output.
			Iterator it = dataObj.getRows(baseTableName);
			while(it.hasNext()){
				Row r = (Row)it.next();
				String guid = (String)r.get(key);
				guidList.add(guid);
			}
			reportLogger.log(Level.FINE, "Automation updateMgmtCustomReport, filtered guid list: " + guidList);
		} catch (Exception e) {
			e.printStackTrace();
		}   
        return;
    }
    
    /**
     * Delegates to the overload with a null last argument.
     */
    public static void updateMgmtReport(Long loginID, Integer reportID, String domainName, Row reportRow, ArrayList guidList, Long reportGenerationId, Criteria reportsFilterCriteria, ArrayList<String> tableNames, boolean isADGuid) {
    	updateMgmtReport(loginID, reportID, domainName, reportRow, guidList, reportGenerationId, reportsFilterCriteria, tableNames, isADGuid, null);
    }
    
}
