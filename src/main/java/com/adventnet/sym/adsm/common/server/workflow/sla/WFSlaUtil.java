/*
 * Reads and updates workflow SLA records in the ADSMWorkflowSLA table and turns them, along with
 * the option lists an SLA editor needs, into JSON arrays. The grid path is getSlaRows: it narrows
 * rows to the WF_SLA type, optionally through getSlaSearchCriteria, and pages them. It then
 * renders each row with constructCriteriaText and getResponseTimeSummary; getSlaCount reuses the
 * same criteria to get totals. setSlaStatus, updateSlaPriorities and deleteSla each load rows,
 * change them inside the DataObject and write them back in one persistence update. Several option
 * lists go through getLabelValueArray to build LABEL/VALUE pairs, and every method is static with
 * no shared state.
 */
package com.adventnet.sym.adsm.common.server.workflow.sla;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.workflow.WorkflowConfigDataCacheUtil;
import com.adventnet.sym.adsm.common.server.workflow.assigningrules.WFRuleConstants;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class WFSlaUtil {
	
	/**
	 * Builds one page of SLA grid rows. reqParamsJSON must hold sortAttributeId, sortOrder,
	 * searchText and pageNavigation with startIndex and range, or the org.json getters throw.
	 * columnList must include RESPONSE_TIME, because its value is read back from prop after the
	 * column loop.
	 */
	public static JSONArray getSlaRows(JSONObject reqParamsJSON, ArrayList<?> columnList, String[] searchColumns, AdventNetResourceBundle rb) throws Exception {
		
		JSONArray list = new JSONArray();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkflowSLA"));
		query.addSelectColumn(Column.getColumn("ADSMWorkflowSLA","*"));
		
		// The default filter keeps only WF_SLA rows and applies when there is no search text.
		Criteria criteria = new Criteria(Column.getColumn("ADSMWorkflowSLA", "SLA_TYPE_ID"), WFSlaConstants.WF_SLA, 0);
		query.setCriteria(criteria);
		
		String 	sortAttribId 	= reqParamsJSON.getString("sortAttributeId");
		boolean sortOrder 		= reqParamsJSON.getBoolean("sortOrder");
		String searchText       = reqParamsJSON.getString("searchText");
		JSONObject pageNavigation = reqParamsJSON.getJSONObject("pageNavigation");
		int fromIndex = pageNavigation.getInt("startIndex");
		int range = pageNavigation.getInt("range");
		query.addSortColumn(new SortColumn(Column.getColumn("ADSMWorkflowSLA",sortAttribId),sortOrder));
		
		if((searchText != null) && !(searchText.isEmpty())) {
			Criteria searchCrit = getSlaSearchCriteria(searchText, searchColumns);
			if(searchCrit!=null) {
				// This replaces the type filter entirely, which works because getSlaSearchCriteria
				// adds the same SLA_TYPE_ID condition to its result.
				query.setCriteria(searchCrit);
			}
		}
		
		// Paging comes last, after sort and criteria. For example, startIndex 11 with range 10
		// asks for the next ten rows from that position.
		query.setRange(new Range(fromIndex, range) );
		
		DataObject dataObj = CommonUtil.getPersistence().get(query);
		Iterator<?> it = dataObj.getRows("ADSMWorkflowSLA");
		while(it.hasNext()){
			Row row = (Row)it.next();
			JSONObject prop = new JSONObject();
			String slaID = row.get("SLA_ID").toString();
			// The SLA_ID serves as both the checkbox id and the row key the grid uses.
			prop.put("chkBoxId", slaID);
			prop.put("uniqueId", slaID);
			
			Iterator<?> columnListItr = columnList.iterator();
			while(columnListItr.hasNext()) {
				HashMap<?, ?> columnMap = (HashMap<?, ?>)columnListItr.next();
				String columnName = (String) columnMap.get("COLUMN_NAME");
				// SLA_NAME and SLA_DESCRIPTION hold resource keys and are translated through rb.
				// SLA_CRITERIA is not a stored value; it is rebuilt as text from the SLA's
				// criteria list. Every other listed column is copied as a string, so it must not
				// be null.
				if(!(columnName.equals("SLA_NAME") || columnName.equals("SLA_DESCRIPTION"))) {
					if(columnName.equals("SLA_CRITERIA")) {
						prop.put(columnName, constructCriteriaText((Long)row.get("SLA_ID"), rb));
					} else {
						prop.put(columnName, row.get(columnName).toString());
					}
				} else {
					prop.put(columnName, rb.getString(row.get(columnName).toString()));
				}
			}
			// IS_ENABLED is always added as the raw value, whether or not columnList names it.
			prop.put("IS_ENABLED", (Object) row.get("IS_ENABLED"));
			// The raw RESPONSE_TIME JSON is replaced in prop by its readable summary.
			prop.put("RESPONSE_TIME",getResponseTimeSummary(prop.getString("RESPONSE_TIME"), rb));
			list.put(prop);
		}
		return list;
	}
	
	/**
	 * Returns false when no SLA has this id or when any step throws. The exception is printed and
	 * not rethrown. Only the first matching row is changed.
	 */
	public static boolean setSlaStatus(Long slaID, boolean status) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMWorkflowSLA", "SLA_ID"), slaID, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkflowSLA", criteria);
			
			if(dataObj.isEmpty()) return false;
			Row row = dataObj.getRow("ADSMWorkflowSLA");
			row.set("IS_ENABLED", status);
			dataObj.updateRow(row);
			CommonUtil.getPersistence().update(dataObj);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	/**
	 * Applies new priorities, keyed by SLA_ID, to every SLA except those of the ACC_SLA type.
	 * Returns false without writing when either the table or the map is empty. All changed rows
	 * are saved in a single update.
	 */
	public static boolean updateSlaPriorities(Hashtable<Long, Integer> slaPriorityTable) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkflowSLA"));
		query.addSelectColumn(Column.getColumn("ADSMWorkflowSLA", "SLA_ID"));
		query.addSelectColumn(Column.getColumn("ADSMWorkflowSLA", "PRIORITY"));
		query.addSelectColumn(Column.getColumn("ADSMWorkflowSLA", "SLA_TYPE_ID"));
		
		DataObject dataObj = CommonUtil.getPersistence().get(query);
		if(dataObj.isEmpty() || slaPriorityTable.isEmpty()) {
			return false;
		}
		Iterator<?> it = dataObj.getRows("ADSMWorkflowSLA");
		while(it.hasNext())
		{
			Row row = (Row)it.next();
			Integer slaTypeId =  (Integer) row.get("SLA_TYPE_ID");
			
			if(WFSlaConstants.ACC_SLA.equals(slaTypeId))
			{
				continue;
			}
			Long slaID = (Long)row.get("SLA_ID");
			row.set("PRIORITY", slaPriorityTable.get(slaID));
			dataObj.updateRow(row);
		}
		CommonUtil.getPersistence().update(dataObj);
		return true;
	}
	
	/**
	 * Deletes one SLA. Returns false if the id is unknown or anything throws, and true after the
	 * update.
	 */
	public static boolean deleteSla(Long slaID)  
	{
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSMWorkflowSLA", "SLA_ID"), slaID, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkflowSLA", criteria);
			if(dataObj.isEmpty()) {
				return Boolean.FALSE;
			}
			Row row = dataObj.getRow("ADSMWorkflowSLA");
			dataObj.deleteRow(row);
			// The deleted row's PRIORITY is still read from the Row object and decides the offset
			// passed to incrementSlaPriorities. Priority 0 uses offset 0; any other priority, for
			// example 3, uses offset -1.
			int startPriority = (int) row.get("PRIORITY");
			if(startPriority == 0 ) {
				// Merging the returned rows means the delete and those priority rows are written
				// together by the single update below.
				dataObj.merge(WFSlaHandler.incrementSlaPriorities(0,startPriority));
			} else {
				dataObj.merge(WFSlaHandler.incrementSlaPriorities(-1,startPriority));
			}
			CommonUtil.getPersistence().update(dataObj);
		}
		catch (Exception e) {
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

    /**
     * Returns condition fields in two groups, in the fixed order of fieldGroupList. Each group
     * label and each field's display text are translated through rb.
     */
    public static JSONArray getWFSLAConditionFields(AdventNetResourceBundle rb) throws Exception {
		JSONArray fieldArray = new JSONArray();
		String[] fieldGroupList = new String[] {"admp.tab.requests", "admp.workflow.business_workflow.wf_elements_requestor"};
		// All condition fields are loaded once, and each group is then filtered in memory by
		// FIELD_GROUP, so only one database read is needed.
		DataObject dataObj = CommonUtil.getPersistence().get("WFSLAConditionFields", (Criteria) null);
		
		for (String field_group : fieldGroupList) {
			JSONObject fieldGroup = new JSONObject();
			fieldGroup.put("LABEL", rb.getString(field_group));
			JSONArray fieldValues = new JSONArray();
			Iterator<?> it = dataObj.getRows("WFSLAConditionFields",new Criteria(Column.getColumn("WFSLAConditionFields", "FIELD_GROUP"), field_group,0));
			while(it.hasNext()) {
				Row row = (Row)it.next();
				JSONObject field = new JSONObject();
				field.put("fieldId", (Object) row.get("FIELD_ID"));
				field.put("fieldName", (Object) row.get("FIELD_NAME"));
				field.put("defaultComponentId", (Object) row.get("DEFAULT_COMPONENT_ID"));
				field.put("attribDisplayText", rb.getString(row.get("FIELD_NAME").toString()));
				fieldValues.put(field);
			}
			fieldGroup.put("VALUES", fieldValues);
			fieldArray.put(fieldGroup);
		} 
		return fieldArray;
	}
    
    /**
     * Department options come from org attributes of type DEPT that are not marked deleted. The
     * name serves as both label and value, and the cached persistence is used.
     */
    public static JSONArray getDepartmentList() throws Exception {
    	String table = "ADSMOrgAttributes";
    	Criteria criteria = new Criteria(Column.getColumn(table, "ORG_ATTRIB_TYPE"), "DEPT", 0);
    	criteria = criteria.and(new Criteria(Column.getColumn(table, "IS_DELETED"), "FALSE", 0));
    	DataObject dataObj = CommonUtil.getCachedPersistence().get(table, criteria);
    	
    	ArrayList<Properties> list = CommonUtil.getList(dataObj, table);
		return getLabelValueArray(list, "ORG_ATTRIB_NAME", "ORG_ATTRIB_NAME");
	}
    
    public static JSONArray getDomainList(Long loginId) throws Exception {
    	JSONArray domainList = new JSONArray();
		ArrayList<?> configuredDomainList = DomainUtil.getConfiguredDomainNamesList(); 
		// Boolean.parseBoolean yields false for null or any text other than "true" ignoring case,
		// so delegation filtering applies only when the parameter is explicitly true.
		boolean isOUDelegation = Boolean.parseBoolean(ADSMPersUtil.getSyMParameter("OU_BASED_DELEGATION"));
		if(isOUDelegation) {
			ArrayList<?> delegatedDomainsForAction = HelpdeskUtil.getDelegatedDomainsForAction(loginId, DelegationUtil.WF_CONFIG_ACTION_ID);
			// retainAll keeps only configured domains that are also delegated to this login for
			// the workflow config action.
			configuredDomainList.retainAll(delegatedDomainsForAction);
		}
		Iterator<?> it = configuredDomainList.iterator();
		while(it.hasNext()) {
			String cachedDomainName = (String) it.next();
			Properties p = DomainUtil.getDomainCacheMgr().getDomainDataAsProps(cachedDomainName);
			JSONObject labelValue = new JSONObject();
			labelValue.put("LABEL", p.get("DOMAIN_NAME"));
			labelValue.put("VALUE", p.get("DOMAIN_NAME"));
			domainList.put(labelValue);
		}
		return domainList;
	}
    
    public static JSONArray getPriorityList() {
		ArrayList<Properties> list = WorkflowConfigDataCacheUtil.getRequestPriorityList();
		return getLabelValueArray(list, "PRIORITY_NAME", "PRIORITY_NAME");
	}
    
    /**
     * Builds three fixed entries. LABEL and VALUE are both resource keys, returned untranslated.
     */
    public static JSONArray getWorkflowStatusList() {
		JSONArray array = new JSONArray();
		JSONObject prop = new JSONObject();
		prop.put("LABEL","admp.workflow.requests.my_review_requests");
		prop.put("VALUE", "admp.workflow.view_request.workflow_status.reviewed");
		array.put(prop);
		
		prop = new JSONObject();
		prop.put("LABEL","admp.workflow.requests.my_approval_requests");
		prop.put("VALUE","admp.workflow.view_request.workflow_status.approved");
		array.put(prop);
		
		prop = new JSONObject();
		prop.put("LABEL","admp.workflow.requests.my_commit_requests");
		prop.put("VALUE","admp.workflow.view_request.workflow_status.committed");
		array.put(prop);
		return array;
	}
    
    public static JSONArray getRequestTypeList() throws Exception {
    	// Request types are restricted to three fixed REQUESTFILTER_ID values and read through the
    	// cached persistence.
    	DataObject dataObj = CommonUtil.getCachedPersistence().get(WFRuleConstants.ADSMRequestFilter,new Criteria(Column.getColumn(WFRuleConstants.ADSMRequestFilter, "REQUESTFILTER_ID"),new int[] {19, 20, 24},8));
		ArrayList<Properties> list = CommonUtil.getList(dataObj,WFRuleConstants.ADSMRequestFilter);
		return getLabelValueArray(list,"REQUESTFILTER_NAME","REQUESTFILTER_NAME");
    }
    
    public static JSONArray getMatchCriteriaList() {
    	ArrayList<Properties> list = WorkflowConfigDataCacheUtil.getQueryConstantList();
		// Here the label is the match criteria name and the value is its id. constructCriteriaText
		// compares that value, as a string, against a criterion's matchCriteriaId.
		return getLabelValueArray(list,"MATCH_CRITERIA_NAME","MATCH_CRITERIA_ID");
    }
    
    /**
     * Makes one LABEL/VALUE object per Properties entry, in list order. Only LABEL is
     * HTML-encoded. A missing label or value property makes toString throw.
     */
    public static JSONArray getLabelValueArray(ArrayList<Properties> list,String label, String value){
		JSONArray array = new JSONArray();
		for (Properties properties : list) {
			JSONObject labelValue = new JSONObject();
			labelValue.put("LABEL", ADMPEncoder.encodeHTML(properties.get(label).toString()));
			labelValue.put("VALUE", properties.get(value).toString());
			array.put(labelValue);
		}
		return array;
	}	
    
/**
 * Each search column gets a condition matching the pattern wrapped in asterisks, and the
 * conditions are joined with or. The SLA_TYPE_ID condition is then added with and. For example,
 * the pattern "vpn" over SLA_NAME and SLA_DESCRIPTION matches "*vpn*" in either column, restricted
 * to WF_SLA rows.
 */
public static Criteria getSlaSearchCriteria(String searchPattern,String[] searchColumns ) {
		
		Criteria criteria=null;
		
		if((searchPattern != null) && !(searchPattern.isEmpty())) {
			for(int i=0;i<searchColumns.length; i++){
			    if(i==0){
			        criteria = new Criteria(Column.getColumn("ADSMWorkflowSLA",searchColumns[i]), "*"+searchPattern+"*", 2, false);
			    }
			    else{
			        criteria= criteria.or(new Criteria(Column.getColumn("ADSMWorkflowSLA", searchColumns[i]),"*"+searchPattern+"*" ,2 ,false) );
			    }
		    }
		}
		// A null or empty pattern, or an empty column array, leaves criteria null, so only the
		// type filter is returned. searchColumns is never read when the pattern is empty, so it
		// may be null then.
		if(criteria == null) {
			criteria = new Criteria(Column.getColumn("ADSMWorkflowSLA", "SLA_TYPE_ID"), WFSlaConstants.WF_SLA, 0);
			}else {
			criteria = criteria.and(new Criteria(Column.getColumn("ADSMWorkflowSLA", "SLA_TYPE_ID"), WFSlaConstants.WF_SLA, 0) );
		}
		return criteria;
	}

/**
 * Applies only in demo mode. There, restriction starts once the unfiltered WF_SLA count exceeds
 * 10, so 10 SLAs pass and 11 are restricted.
 */
public static Boolean isDemoRestrictionApplied() {
		boolean isRestricted = false;
		if(CommonUtil.isDemo()) {
			isRestricted = getSlaCount(null,null)>10;
		}
		return isRestricted;
	}

//Duplicate check for new SLA and update operation
	
	public static boolean isDuplicateSla(Long slaID , String slaName) throws Exception {
		// Returns true when any row has this name and also satisfies the SLA_ID condition built
		// from slaID.
		Criteria criteria = new Criteria(Column.getColumn("ADSMWorkflowSLA", "SLA_NAME"), slaName, 0);
		criteria = criteria.and(Column.getColumn("ADSMWorkflowSLA", "SLA_ID"), slaID, 1);
		DataObject dataObj = CommonUtil.getPersistence().get("ADSMWorkflowSLA",criteria);
		
		return !dataObj.isEmpty();
	}
	
	public static boolean isTemplateInUse(long templateId) throws Exception {
		// A notification template counts as in use when any WFSLANotification row references it.
		Criteria criteria = new Criteria(Column.getColumn("WFSLANotification", "MGMT_NOTIFICATION_TEMPLATE_ID"), templateId, 0);
		DataObject dataObj = CommonUtil.getPersistence().get("WFSLANotification", criteria);
		return !dataObj.isEmpty();
	}

/**
 * Counts SLA_ID values under the same criteria getSlaRows uses, so the grid total matches the
 * search.
 */
public static int getSlaCount(String searchPattern,String[] searchColumns) {
		Criteria criteria = getSlaSearchCriteria(searchPattern,searchColumns);		
		return DBUtil.getCount(criteria,  "ADSMWorkflowSLA", "SLA_ID");
	}

    /**
     * Returns ids of enabled SLAs ordered by PRIORITY, with only SLA_ID selected.
     */
    public static ArrayList<Long> getEnabledSlaIdList() throws Exception{
		ArrayList<Long> slaIdList = new ArrayList<Long>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkflowSLA"));
		query.setCriteria(new Criteria(Column.getColumn("ADSMWorkflowSLA","IS_ENABLED"),true,0));
		query.addSortColumn(new SortColumn(Column.getColumn("ADSMWorkflowSLA","PRIORITY"),true));
		query.addSelectColumn(Column.getColumn("ADSMWorkflowSLA","SLA_ID"));
		Iterator<?> it = CommonUtil.getPersistence().get(query).getRows("ADSMWorkflowSLA");
		while(it.hasNext()) {
			slaIdList.add((Long)((Row)it.next()).get("SLA_ID"));
		}
		return slaIdList;
	}
	
	/**
	 * Maps each SLA_ID to its name and enabled flag. On any exception it prints the error and
	 * returns whatever entries were collected, possibly none. Hashtable rejects null values, so a
	 * null name or flag ends the loop this way.
	 */
	public static Hashtable<Long, Hashtable<String,Object>> getSlaIDsWithNameAndStatus(){
		Hashtable<Long, Hashtable<String,Object>> slaIDsWithNameAndStatus = new Hashtable<>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSMWorkflowSLA"));
			query.addSelectColumn(Column.getColumn("ADSMWorkflowSLA","SLA_ID"));
			query.addSelectColumn(Column.getColumn("ADSMWorkflowSLA","SLA_NAME"));
			query.addSelectColumn(Column.getColumn("ADSMWorkflowSLA","IS_ENABLED"));
			Iterator<?> it = CommonUtil.getPersistence().get("ADSMWorkflowSLA", (Criteria) null).getRows("ADSMWorkflowSLA");
			while(it.hasNext()) {
				Row row = (Row) it.next();
				Hashtable<String, Object> slaNameAndStatus = new Hashtable<>();
				slaNameAndStatus.put("slaName", row.get("SLA_NAME"));
				slaNameAndStatus.put("isEnabled", row.get("IS_ENABLED"));
				slaIDsWithNameAndStatus.put((Long)row.get("SLA_ID"), slaNameAndStatus);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return slaIDsWithNameAndStatus;
	}
	
	/**
	 * Maps each condition FIELD_ID to its property name and the data provider class of its default
	 * component, joined through DEFAULT_COMPONENT_ID to COMPONENT_ID. Properties is a Hashtable,
	 * so a null value throws and ends the loop early.
	 */
	public static Hashtable<Long, Properties> getSlaFieldsDetails(){
		Hashtable<Long,Properties> fieldDetailsHash = new Hashtable<>();
		Connection connection = null;
		DataSet dataSet = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("WFSLAConditionFields"));
			query.addSelectColumn(Column.getColumn("WFSLAConditionFields","FIELD_ID"));
			query.addSelectColumn(Column.getColumn("WFSLAConditionFields","PROPERTY_NAME"));
			query.addSelectColumn(Column.getColumn("FcComponents","DATA_PROVIDER_CLASS"));
			query.addJoin(new Join("WFSLAConditionFields","FcComponents",new String[] {"DEFAULT_COMPONENT_ID"},new String[] {"COMPONENT_ID"},1));
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next()) {
				Properties prop = new Properties();
				prop.put("propertyName",dataSet.getValue("PROPERTY_NAME"));
				prop.put("dataProviderClass",dataSet.getValue("DATA_PROVIDER_CLASS"));
				fieldDetailsHash.put((Long)dataSet.getValue("FIELD_ID"), prop);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			// The data set and connection are closed in every case, including after a failed
			// query.
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		} 
		return fieldDetailsHash;
	}
	
	/**
	 * Returns null when no escalation action has this id; otherwise returns its ACTION_CLASS_NAME
	 * from the cached persistence.
	 */
	public static String getSlaActionClassName(int actionId) throws Exception {
		String className = null;
		Criteria criteria = new Criteria(Column.getColumn("WFSLAEscalationAction", "ACTION_ID"), actionId, 0);
		DataObject dataObj = CommonUtil.getCachedPersistence().get("WFSLAEscalationAction", criteria);
		if(!dataObj.isEmpty()) {
			className = dataObj.getRow("WFSLAEscalationAction").get("ACTION_CLASS_NAME").toString();
		}
		return className;
	}
	
	/**
	 * Builds readable criteria text as "<field> <match> <values>" for each criterion. Every
	 * criterion after the first is preceded by its processMatchCriteria in parentheses, for
	 * example "A is x (and) B contains y". On any exception the partial text built so far is
	 * returned.
	 */
	public static String constructCriteriaText(Long slaID, AdventNetResourceBundle rb) {
		StringBuilder cString = new StringBuilder();
		try {
			JSONArray criteriaList = WFSlaHandler.getCriteriaList(slaID,rb);
			for (int index=0; index < criteriaList.length() ; index++) {
				JSONObject criteria = criteriaList.getJSONObject(index);
				if(index != 0) cString.append(" ("+criteria.getString("processMatchCriteria")+") ");
				int fieldId = criteria.getInt("fieldId");
				int matchCriteriaId = criteria.getInt("matchCriteriaId");
				JSONObject fieldValue = criteria.getJSONObject("fieldValue");
				
				SelectQuery query = new SelectQueryImpl(Table.getTable("WFSLAConditionFields"));
				query.addSelectColumn(Column.getColumn("WFSLAConditionFields","FIELD_ID"));
				query.addSelectColumn(Column.getColumn("WFSLAConditionFields","FIELD_NAME"));
				query.setCriteria(new Criteria(Column.getColumn("WFSLAConditionFields","FIELD_ID"),fieldId,0));
				// A separate query per criterion resolves the field's resource key. getFirstRow
				// fails, and ends the text early, when the fieldId has no row.
				String fieldName = CommonUtil.getPersistence().get(query).getFirstRow("WFSLAConditionFields").get("FIELD_NAME").toString();
				cString.append(rb.getString(fieldName));
				
				JSONArray matchCriteriaList = getMatchCriteriaList();
				for(int i=0; i<matchCriteriaList.length(); i++) {
					JSONObject matchCriteria = matchCriteriaList.getJSONObject(i);
					if(matchCriteria.getString("VALUE").equals(String.valueOf(matchCriteriaId))) {
						// The matching label is translated and lowercased. If no id matches,
						// nothing is appended for the match part.
						cString.append(" "+rb.getString(matchCriteria.getString("LABEL")).toLowerCase()+" ");
						break;
					}
				}
				boolean isMultiple= fieldValue.getBoolean("isMultiple");

					if (isMultiple) {
						JSONArray multipleInput = fieldValue.getJSONArray("multipleInput");
						ArrayList<String> inputArray = new ArrayList<>();
						for (int i=0; i<multipleInput.length(); i++) {
							JSONObject input = multipleInput.getJSONObject(i);
							// Entries whose value is selectedDomainName or excludeChildOU are left
							// out, so only real choices appear, joined with ", ".
							if(!input.getString("value").equals("selectedDomainName") && !input.getString("value").equals("excludeChildOU") )
							inputArray.add(input.getString("label"));
						}
						cString.append(String.join(", ", inputArray));
					} else {
						cString.append(fieldValue.getString("value"));
					}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return cString.toString();
	}
	
	/**
	 * Turns response time JSON into text, in day, hour, minute order, keeping only keys that are
	 * present and positive. For example, {"day":1,"hour":0,"minute":30} becomes "1 <days>, 30
	 * <minutes>" with the translated unit words. All zero gives an empty string, and text that is
	 * not JSON makes the constructor throw.
	 */
	public static String getResponseTimeSummary(String responseTime,AdventNetResourceBundle rb) {
		JSONObject json = new JSONObject(responseTime);
		String[] keys = new String[] {"day","hour","minute"};
		String[] i18NKeys = new String[] {"admp.workflow.sla.time.days","admp.workflow.sla.time.hours","admp.workflow.sla.time.minutes"};
		ArrayList<String> timeArray = new ArrayList<>();
		for(int i=0; i<keys.length; i++) {
			if(json.has(keys[i]) && json.getInt(keys[i])>0) {
				timeArray.add(String.format("%d %s",json.getInt(keys[i]),rb.getString(i18NKeys[i])));
				
			}
		}
		return String.join(", ", timeArray);
	}
}
