/*
 * Resolves a criteria profile and builds the JSON a criteria editor needs: available fields
 * grouped by category, operator sets with their options, and component details. getFieldDetails
 * drives the flow: it resolves the profile id, widens it to all transitively linked profiles,
 * loads fields, operator sets and operators for them in one joined query, and then converts that
 * DataObject into field and operator JSON. Whether criteriaComponentService is a
 * CriteriaComponentServiceImpl decides how operator sets and operators are keyed, by set name and
 * OPERATOR_ID or by the FIELD_* ids. The field "type" and the operator-set keys rely on that same
 * choice so that they match each other.
 */
package com.calvodex.ads.fw.criteriabuilder.service.profileservice;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.criteriabuilder.constants.CriteriaCategory;
import com.calvodex.ads.fw.criteriabuilder.constants.Operator;
import com.calvodex.ads.fw.criteriabuilder.service.componentService.CriteriaComponentService;
import com.calvodex.ads.fw.criteriabuilder.service.componentService.CriteriaComponentServiceImpl;
import com.calvodex.ads.fw.criteriabuilder.service.fieldservice.CriteriaFieldService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CriteriaProfileServiceImpl extends CriteriaProfileService {

	
	public CriteriaProfileServiceImpl(CriteriaFieldService criteriaFieldService, CriteriaComponentService criteriaComponentService) {
		super(criteriaFieldService, criteriaComponentService);
	}
	
	/**
	 * Requires an exact PROFILE_NAME match on exactly one row; zero rows or more than one row both
	 * throw, so names are effectively required to be unique.
	 */
	public Long getProfileId(String profileName) throws Exception {
		Criteria criteria = new Criteria(new Column("ADSCriteriaProfiles", "PROFILE_NAME"), profileName, QueryConstants.EQUAL);
		Iterator<Row> profileRows = CommonUtil.getPersistence().get("ADSCriteriaProfiles", criteria).getRows("ADSCriteriaProfiles");
		if (profileRows.hasNext()) {
			Long profileId = (Long) profileRows.next().get("PROFILE_ID");
			if (profileRows.hasNext()) {
				throw new Exception("Invalid Profile name "+profileName+".There are multiple profiles with the same name");
			}
			else {
				return profileId;
			}
		}
		else {
			throw new Exception("Invalid Profile name "+profileName+". No profiles are found with the given name");
		}
	}
	
	/**
	 * Goes from the criteria row to its profile through an inner join on PROFILE_ID, then reads
	 * the name from the first profile row of the result.
	 */
	public String getProfileNameByCriteriaId(Long criteriaId) throws Exception {
		Table baseTable = Table.getTable("ADSCriteriaProfiles");
		SelectQuery query = new SelectQueryImpl(baseTable);
		query.addJoin(new Join("ADSCriteriaProfiles", "ADSCriteria", new String[]{"PROFILE_ID"}, new String[]{"PROFILE_ID"}, Join.INNER_JOIN));
		Criteria criteria = new Criteria(new Column("ADSCriteria", "CRITERIA_ID"), criteriaId, QueryConstants.EQUAL);
		query.setCriteria(criteria);
		return (String) CommonUtil.getPersistence().get(query).getRow("ADSCriteriaProfiles").get("PROFILE_NAME");
	}
	
	public String getProfileNameByProfileId(Long profileId) throws Exception {
			Criteria criteria = new Criteria(new Column("ADSCriteriaProfiles", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
			Row profileRow = CommonUtil.getPersistence().get("ADSCriteriaProfiles", criteria).getRow("ADSCriteriaProfiles");
			return (String) profileRow.get("PROFILE_NAME");
	}
	
	/**
	 * Reads PROFILE_ID straight from the ADSCriteria row, with no join to the profile table.
	 */
	public Long getProfileId(Long criteriaId) throws Exception {
			Criteria crit = new Criteria(new Column("ADSCriteria","CRITERIA_ID"),criteriaId, QueryConstants.EQUAL);
			Row row = CommonUtil.getPersistence().get("ADSCriteria", crit).getFirstRow("ADSCriteria");
			Long profileId=(Long)row.get("PROFILE_ID");
			return profileId;
	}

	// Adds all profiles linked (directly or transitively) to the given set
	public void getLinkedProfiles(Set<Long> profileIdList) throws Exception {
		// Passing the same set as both the work set and the seen set means the starting ids count
		// as already seen, and the caller's set grows in place. Example: with links 1→2 and 2→3,
		// the set {1} becomes {1,2,3}; adding a link 3→1 makes the second pass throw.
		getLinkedProfiles(profileIdList, profileIdList);
	}

	private void getLinkedProfiles(Set<Long> profileIdList, Set<Long> seenIds) throws Exception {
		// An empty set ends the recursion; this is reached once a pass finds no further links.
		if(profileIdList==null || profileIdList.isEmpty()) {
			return;
		}
		Set<Long> localList = new HashSet<Long>();
		Criteria crit =new Criteria(new Column("ADSCriteriaProfileLinking","PROFILE_ID"), profileIdList.toArray(new Long[profileIdList.size()]) , QueryConstants.IN);
		Iterator<Row> itr = CommonUtil.getPersistence().get("ADSCriteriaProfileLinking",crit).getRows("ADSCriteriaProfileLinking");
		while(itr.hasNext()) {
			Long profileId = (Long) itr.next().get("LINKED_PROFILE_ID");
			// A linked id already seen is treated as a cycle, so a profile reached by two
			// different paths (a diamond) also throws here.
			if (seenIds.contains(profileId)) {
				throw new Exception("Circular Dependency in Criteria profiles");
			}
			// Rows from the same pass are checked only against earlier passes, so two profiles at
			// the same depth that link to one id add it once, without throwing.
			localList.add(profileId);
		}
		// Record the newly found ids as seen, then recurse on only them, so each level's cycle
		// check runs against every id gathered up to that point.
		seenIds.addAll(localList);
		getLinkedProfiles(localList, seenIds);
		profileIdList.addAll(localList);
	}

	/**
	 * Precedence is: a given profileId, then a non-empty profileName, then the criteria id. The
	 * name is always reloaded from the id, so the returned profileName is the stored one.
	 */
	public JSONObject getFieldDetails(Long criteriaId, String profileName, Long profileId, Criteria criteria, boolean shouldRetrieveApplyValues, JSONObject properties) throws Exception {
		JSONObject fieldElementsObj = new JSONObject();
		JSONObject customObject=new JSONObject();
		if(profileId==null) {
			if(profileName==null || profileName.isEmpty()) {
				profileId=getProfileId(criteriaId);
			}
			else {
				profileId=getProfileId(profileName);
			}
		}
		profileName = getProfileNameByProfileId(profileId);
		Set<Long> profileIdList=new HashSet<Long>();
		profileIdList.add(profileId);
		getLinkedProfiles(profileIdList);			
		// One query covers the profile and every linked profile, so fields from all of them end up
		// in a single list.
		DataObject dataObject=getFieldDetailsDO(profileIdList.toArray(new Long[profileIdList.size()]), criteria);
		JSONObject fieldList = getFieldList(dataObject,shouldRetrieveApplyValues);
		JSONObject operators = getOperators(dataObject,shouldRetrieveApplyValues);
		// Component building runs before fieldsMap and optionsMap are stripped, so it still sees
		// those entries in the shared objects.
		JSONObject components = criteriaComponentService.getComponentsMap(getFieldInfoList(fieldList), operators, properties);
		if(!shouldRetrieveApplyValues) {
			fieldList.remove("fieldsMap");
			operators.remove("optionsMap");
		}
		customObject.put("operators", operators);
		customObject.put("componentList", components);
		fieldElementsObj.put("custom", customObject);
		fieldElementsObj.put("availableFields", fieldList);
		fieldElementsObj.put("profileName", profileName);
		return fieldElementsObj;
	}
	
	/**
	 * Accepts either a full getFieldDetails result (fields under availableFields) or a bare
	 * getFieldList result. It walks icons, then groups, then options, and keys each option by its
	 * "id". If an id repeats, the later option wins. The map holds the same JSONObject instances
	 * as the list, so editing one edits the other.
	 */
	public Map<Long, JSONObject> getFieldInfoList(JSONObject fieldsObject) throws Exception {
		JSONArray fieldList; 
		if(fieldsObject.has("availableFields")) {
			fieldList = fieldsObject.getJSONObject("availableFields").getJSONArray("fieldList");
		}
		else {
			fieldList = fieldsObject.getJSONArray("fieldList");
		}
		Map<Long, JSONObject> fieldInfoMap = new HashMap<Long, JSONObject>();
		for(Object iconObj :fieldList) {

			JSONArray groups = ((JSONObject) iconObj).getJSONArray("groups");
			for(Object groupObj : groups ) {	
				JSONArray options = ((JSONObject) groupObj).getJSONArray("options");
				for(Object fieldObj: options) {
					fieldInfoMap.put(((JSONObject) fieldObj).getLong("id"), (JSONObject) fieldObj);
				}
			}
		}
		return fieldInfoMap;
	}

	
	/**
	 * Categories are processed in CriteriaCategory list order, and within a category fields keep
	 * the DataObject order set by the query's sort. Fields that setFieldValues marks isInvalid are
	 * skipped entirely. Categories with no remaining fields are left out. All groups sit under one
	 * icon entry with iconId -1 and iconIndex 0.
	 */
	protected JSONObject getFieldList(DataObject dataObject,boolean shouldRetrieveApplyValues) throws Exception {
		JSONObject fieldObjectMap = new JSONObject();
		JSONArray categoryArray=new JSONArray();
		List<CriteriaCategory> criteriaCategoryList=CriteriaCategory.getCriteriaCategoriesList();
		for(int itr=0; itr<criteriaCategoryList.size(); itr++) {
			CriteriaCategory categoryObj=criteriaCategoryList.get(itr);
			JSONArray fieldArray = new JSONArray();
			Iterator<Row> fieldRowItr= dataObject.getRows("ADSCriteriaFields", new Criteria(new Column("ADSCriteriaFields","CATEGORY"),categoryObj.getCategoryId(), QueryConstants.EQUAL));
			while(fieldRowItr.hasNext()) {
				Row fieldRow=fieldRowItr.next();
				JSONObject fieldObj=new JSONObject();
				criteriaFieldService.setFieldValues(dataObject, fieldRow, fieldObj, (Integer) fieldRow.get("FIELD_TYPE_ID"),shouldRetrieveApplyValues);
				if(fieldObj.optBoolean("isInvalid",false)){
					continue;
				}

				// Looks up this field's operator-set row in the DataObject. Its id becomes "type",
				// which has to match a key produced by getOperators.
				Row operatorSetRow=dataObject.getRow("ADSCriteriaFieldOperatorSets",fieldRow);
				// "id" and "value" both carry FIELD_ID. Because put returns the same object, this
				// single instance goes into both the array and fieldsMap.
				fieldArray.put(fieldObj.put("id",fieldRow.get("FIELD_ID")).put("value",fieldRow.get("FIELD_ID")).put("type",getFieldOperatorSetId(operatorSetRow)));
				fieldObjectMap.put(fieldRow.get("FIELD_ID")+"",fieldObj);
				// This runs after the object has been added to both collections, so the value
				// options it sets appear in each.
				criteriaComponentService.setValueOptions(dataObject, fieldRow, fieldObj);
			}

			if(!fieldArray.isEmpty()) {
				categoryArray.put(new JSONObject().put("options", fieldArray).put("value",categoryObj.getCategoryDisplayName()).put("id",categoryObj.getCategoryId()));
			}
		}
		JSONObject iconObj = new JSONObject().put("groups", categoryArray).put("iconId", -1).put("iconIndex", 0);
		JSONObject result = new JSONObject().put("fieldList", new JSONArray().put(iconObj));

		result.put("fieldsMap",fieldObjectMap);
		return result;
	}

	/**
	 * Same choice as getFieldOperatorSetUIId. If the two differed, a field's "type" would no
	 * longer find its operator set in getOperators.
	 */
	protected Object getFieldOperatorSetId(Row operatorSetRow) throws Exception{
		if( criteriaComponentService instanceof CriteriaComponentServiceImpl) {
			String setName =(String) operatorSetRow.get("OPERATOR_SET_NAME");

			return setName;
		}else{
			return operatorSetRow.get("FIELD_OPERATOR_SET_ID");
		}
	}

	protected Object getFieldOperatorSetUIId(Row operatorSetRow) throws Exception{
		if( criteriaComponentService instanceof CriteriaComponentServiceImpl) {
			String setName =(String) operatorSetRow.get("OPERATOR_SET_NAME");

			return setName;
		}else{
			return operatorSetRow.get("FIELD_OPERATOR_SET_ID");
		}
	}

	/**
	 * With CriteriaComponentServiceImpl the option value is the generic OPERATOR_ID, so two rows
	 * in one set with the same operator share one optionsMap key and the later row wins.
	 */
	protected Object getFieldOperatorId(Row fieldOperatorRow) {
		if( criteriaComponentService instanceof CriteriaComponentServiceImpl) {
			return fieldOperatorRow.get("OPERATOR_ID");
		}else{
			return fieldOperatorRow.get("FIELD_OPERATOR_ID");
		}

	}
	
	/**
	 * Produces one entry per operator-set row in the DataObject, keyed by the string form of its
	 * UI id. Options keep the query order, and optionsMap indexes the same option objects by
	 * String.valueOf(value).
	 */
	protected JSONObject getOperators(DataObject dataObject,boolean shouldRetrieveApplyValues) throws Exception {
		JSONObject operatorListObj = new JSONObject();
		Iterator<Row> operatorSetsItr=dataObject.getRows("ADSCriteriaFieldOperatorSets");
		while(operatorSetsItr.hasNext()) {
			JSONObject operatorSetObj = new JSONObject();
			JSONArray optionList = new JSONArray();
			Row operatorSetRow=operatorSetsItr.next();
			Iterator<Row> fieldOperatorsItr = dataObject.getRows("ADSCriteriaFieldOperators", operatorSetRow);
			JSONObject operatorsMap= new JSONObject();
			while(fieldOperatorsItr.hasNext()) {
				JSONObject operatorOptionObj = new JSONObject();
				Row fieldOperatorRow= fieldOperatorsItr.next();	
				// OPERATOR_ID is cast to Integer to look up the Operator constant that supplies
				// the display title and operatorId.
				Operator operator = Operator.getOperator((Integer) fieldOperatorRow.get("OPERATOR_ID"));
				Object fieldOperatorId = getFieldOperatorId(fieldOperatorRow);
				operatorOptionObj.put("title", operator.getDisplayName());
				operatorOptionObj.put("value", fieldOperatorId);
				operatorOptionObj.put("operatorId", operator.getOperatorId());
				if( criteriaComponentService instanceof CriteriaComponentServiceImpl) {
					operatorOptionObj.put("fieldOperatorId", fieldOperatorRow.get("FIELD_OPERATOR_ID"));
				}
				operatorOptionObj.put("componentDetails",criteriaComponentService.getComponentDetailForFieldOperatorRow(dataObject, fieldOperatorRow));
				// valueTypeId is added only for apply-time requests, just as fieldsMap and
				// optionsMap are kept only in that case.
				if(shouldRetrieveApplyValues) {
					operatorOptionObj.put("valueTypeId", fieldOperatorRow.get("VALUE_TYPE_ID"));
				}
				optionList.put(operatorOptionObj);
				operatorsMap.put(String.valueOf(fieldOperatorId), operatorOptionObj);
			}		
			operatorSetObj.put("options", optionList);
			operatorSetObj.put("optionsMap", operatorsMap);
			operatorSetObj.put("fieldOperatorSetId", operatorSetRow.get("FIELD_OPERATOR_SET_ID"));
			operatorListObj.put(getFieldOperatorSetUIId(operatorSetRow).toString(), operatorSetObj);
		}
		return operatorListObj;
	}
	
	/**
	 * The field service extends the query built here before it runs, so field-specific tables load
	 * into the same DataObject.
	 */
	protected DataObject getFieldDetailsDO(Long[] profileIdList, Criteria criteria) throws Exception {
		SelectQuery query = getFieldElementsQuery(profileIdList,criteria);
		query=criteriaFieldService.addFieldEntriesQuery(query);
		return CommonUtil.getPersistence().get(query);
	}

	
	/**
	 * The caller's filter is ANDed with the profile-id IN clause and never replaces it. Because
	 * every join is inner, profiles without fields and fields whose operator set has no operators
	 * drop out. Rows come back ordered by profile, field and operator PRIORITY. The component
	 * service gets the last chance to extend the query.
	 */
	protected SelectQuery getFieldElementsQuery(Long[] profileIdList,Criteria filterCriteria)  {
		Table baseTable = Table.getTable("ADSCriteriaProfiles");
		SelectQuery query = new SelectQueryImpl(baseTable);
		Criteria criteria=new Criteria(new Column("ADSCriteriaProfiles","PROFILE_ID"),profileIdList, QueryConstants.IN);
		if(filterCriteria!=null) {
			criteria=criteria.and(filterCriteria);
		}
		query.setCriteria(criteria);
		query.addJoin(new Join("ADSCriteriaProfiles","ADSCriteriaFields",new String[]{"PROFILE_ID"},new String[]{"PROFILE_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("ADSCriteriaFields","ADSCriteriaFieldOperatorSets",new String[]{"FIELD_OPERATOR_SET_ID"},new String[]{"FIELD_OPERATOR_SET_ID"},Join.INNER_JOIN));
		query.addJoin(new Join("ADSCriteriaFieldOperatorSets","ADSCriteriaFieldOperators",new String[]{"FIELD_OPERATOR_SET_ID"},new String[]{"FIELD_OPERATOR_SET_ID"},Join.INNER_JOIN));
		List<Column> columnsList = new ArrayList<>();
		columnsList.add(new Column("ADSCriteriaProfiles","*"));
		columnsList.add(new Column("ADSCriteriaFields","*"));
		columnsList.add(new Column("ADSCriteriaFieldOperatorSets","*"));
		columnsList.add(new Column("ADSCriteriaFieldOperators","*"));
		query.addSelectColumns(columnsList);
		List<SortColumn> sortColumnList = new ArrayList<>();
		sortColumnList.add(new SortColumn("ADSCriteriaProfiles","PRIORITY",true));
		sortColumnList.add(new SortColumn("ADSCriteriaFields","PRIORITY",true));
		sortColumnList.add(new SortColumn("ADSCriteriaFieldOperators","PRIORITY",true));
		query.addSortColumns(sortColumnList);
		query = criteriaComponentService.addComponentQuery(query);
		return query;
	}
}
