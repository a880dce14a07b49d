/*
 * Converts a popup component's stored selection to and from per-attribute values, looks up display
 * names in the database, and reports changes, emptiness and a UI label. A selection is JSON of the
 * form {"selectedList":{<objectType>:{<id>:<displayName>}}}. setAttributeValue reads an attribute
 * value, resolves names through getDisplayValue or one of the private lookup helpers, and passes
 * the JSON to updateComponentValue. getAttributeValue goes the other way: it takes the ids out of
 * the stored JSON and writes them into the caller's attribute map. isModified, isEmptyValue and
 * getUIDisplayValue all read the same selectedList shape, and the first two collect ids through
 * getSelectedObjects.
 */
package com.calvodex.wsmfw.apf.templates.templatecomponent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.StringUtil;
import com.calvodex.wsmfw.apf.templates.APFTemplateAppConfigDetails;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentFields;
import com.calvodex.wsmfw.apf.templates.APFTemplateComponentInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopupComponent extends TemplateComponent implements APFTemplateComponentInterface
{
	/**
	 * Reports a change when the two selections hold different sets of ids, and ignores display
	 * names. A null side counts as an empty selection. Ids from every object type go into one set,
	 * so an id listed under two types counts once. For example, ids {"a","b"} against {"a"}
	 * returns true at the size check, {"a"} against {"b"} returns true in the loop, and {"a"}
	 * against {"a"} returns false.
	 */
	@Override
	public boolean isModified(Object attributeValue, Object nativeValue) {

	JSONObject jsonUserData = attributeValue != null ? new JSONObject(attributeValue.toString()) : new JSONObject("{}");
	JSONObject jsonDirectoryData  = nativeValue != null ? new JSONObject(nativeValue.toString()) :new JSONObject("{}");
	HashSet<Object> attributeValues = getSelectedObjects(jsonUserData);
	HashSet<Object> nativeValues = getSelectedObjects(jsonDirectoryData);
	boolean result = false;
	// With equal sizes, finding every native id among the attribute ids proves the two sets are
	// equal, so a single one-way pass is enough.
	if (attributeValues.size() != nativeValues.size()) {
		return true;
		}
	for (Object o : nativeValues) {
		if (!attributeValues.contains(o)) {
			result = true;
			break;
		}
		}
	return result;
	}

	/**
	 * Collects the id keys from every object type under selectedList. If selectedList is absent or
	 * is not a JSON object, the result is an empty set. Each value under selectedList must itself
	 * be a JSON object, or getJSONObject throws JSONException.
	 */
	private HashSet<Object> getSelectedObjects(JSONObject jsonUserData) {
		HashSet<Object> attributeValues = new HashSet<Object>();
			JSONObject selectedList = jsonUserData.optJSONObject("selectedList");
			if (selectedList == null) {
				return attributeValues;
			}
			for (String objectTypes : selectedList.keySet()) {
				JSONObject objects = selectedList.getJSONObject(objectTypes);
				for (String uniqueValues : objects.keySet()) {
					attributeValues.add(uniqueValues);
				}
			}
			return attributeValues;
	}
	
	/**
	 * Treats the inherited value as empty when it is null or when its selectedList holds no ids.
	 * That includes a selectedList whose object types map to empty objects.
	 */
	@Override
	public boolean isEmptyValue() {
		JSONObject popupData = value != null ? new JSONObject(value.toString()) : new JSONObject("{}");
		HashSet<Object> attributeValues = getSelectedObjects(popupData);
		if (attributeValues.size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the popup JSON for componentName from the attribute map, resolving ids to display
	 * names, and stores it through updateComponentValue under the given type.
	 */
	@Override 
	public void setAttributeValue(HashMap<Long, Object> attributeValueMap, String type) throws Exception {
		
		Object value = null;
		APFTemplateComponentFields fields = (APFTemplateComponentFields) (APFTemplateComponentFields) this.getTemplateComponentService().getTemplateComponentFields(this);
		ArrayList<JSONObject> appList = fields.appList;
		// value is reassigned for each ATTRIBUTE_ID in appList, so the switch below works on the
		// map entry of the last attribute visited.
		for(JSONObject apps : appList)
		{
			JSONArray attributes = apps.getJSONArray("ATTRIBUTES");
			for(Object attribute :  attributes)
			{
				Long attributeId = ((JSONObject)attribute).getLong("ATTRIBUTE_ID");
				value = attributeValueMap.get(attributeId);
			}
		}
		JSONObject popupValue = null;
		switch (componentName) {
		
		// The value is parsed as a numeric ZUID, so a non-numeric string throws
		// NumberFormatException. A null value leaves popupValue null.
		case "ZOHO_MANAGER_POPUP":
			if (value != null) {
				Long zuid = Long.parseLong(value.toString());
				popupValue = getZohoUserPopupData(zuid);
				}
			break;
			
		case "AZURE_MANAGER_POPUP":
			popupValue = getAADUserPopupData((String) value);
			break;

		// All five group and role types share one lookup. The helper chooses the table, column and
		// selectedList key from componentName. The non-empty check is on value.toString(), so an
		// empty list ("[]") still reaches the helper.
		case "AZURE_ROLE_POPUP":
		case "AZURE_SECURITY_GROUP":
		case "AZURE_DISTRIBUTION_GROUP":
		case "AZURE_M365_GROUP":
		case "AZURE_MAIL_ENABLED_SECURITY_GROUP_POPUP":
			if (value != null && !StringUtil.isNullOrEmpty(value.toString())) {
				popupValue = getAADGroupsAndRolesData((ArrayList<String>) value, componentName);
			}
			break;
			
			// The HUBSPOT_TEAM_POPUP case and the Freshdesk and Freshservice cases below follow
			// one pattern. They cast value to a list of ids, fetch the matching rows with
			// getDisplayValue, map each id string to its name, and wrap the result as
			// {"selectedList":{<key>:{...}}}. The key must match the one getAttributeValue reads
			// back.
			case "HUBSPOT_TEAM_POPUP":	
			if (value != null) {
				JSONObject selectedTeamList = new JSONObject();
				JSONObject hubspotTeam = new JSONObject();
				ArrayList<Long> hubspotTeamIdList = (ArrayList<Long>) value;
				DataObject dataObject = getDisplayValue(hubspotTeamIdList.toArray(new Long[hubspotTeamIdList.size()]), "APFDiscHubSpotTeamDetails", "TEAM_ID");
            Iterator iterator = dataObject.getRows("APFDiscHubSpotTeamDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String teamId = String.valueOf(row.get("TEAM_ID"));
					String teamName = String.valueOf(row.get("TEAM_NAME"));
					hubspotTeam.put(teamId, teamName);
				}
				selectedTeamList.put("HUBSPOT_TEAM", hubspotTeam);
				popupValue = new JSONObject();
				popupValue.put("selectedList", selectedTeamList);
			}
			break;
			
				case "FRESHDESK_GROUP_POPUP":
			if (value != null) {
				JSONObject selectedGroupList = new JSONObject();
				JSONObject freshdeskGroup = new JSONObject();
				ArrayList<Long> freshdeskGroupIdList = (ArrayList<Long>) value;
				DataObject dataObject = getDisplayValue(freshdeskGroupIdList.toArray(new Long[freshdeskGroupIdList.size()]), "APFDiscFreshdeskGroupDetails", "GROUP_ID");
            Iterator iterator = dataObject.getRows("APFDiscFreshdeskGroupDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String groupId = (String) row.get("GROUP_ID");
					String groupName = (String) row.get("GROUP_NAME");
					freshdeskGroup.put(groupId, groupName);
				}
				selectedGroupList.put("FRESHDESK_GROUP_POPUP", freshdeskGroup);
				popupValue = new JSONObject();
				popupValue.put("selectedList", selectedGroupList);
			}
			break;
			
		case "FRESHDESK_ROLE_POPUP":
			if (value != null) {
				JSONObject selectedRoleList = new JSONObject();
				JSONObject freshdeskRole = new JSONObject();
				ArrayList<Long> freshdeskRoleIdList = (ArrayList<Long>) value;
				DataObject dataObject = getDisplayValue(freshdeskRoleIdList.toArray(new Long[freshdeskRoleIdList.size()]), "APFDiscFreshdeskRoleDetails", "ROLE_ID");
            Iterator iterator = dataObject.getRows("APFDiscFreshdeskRoleDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String roleId = (String) row.get("ROLE_ID");
					String roleName = (String) row.get("ROLE_NAME");
					freshdeskRole.put(roleId, roleName);
				}
				selectedRoleList.put("FRESHDESK_ROLE_POPUP", freshdeskRole);
				popupValue = new JSONObject();
				popupValue.put("selectedList", selectedRoleList);
			}
			break;

			case "FRESHDESK_SKILL_POPUP":
			if (value != null) {
				JSONObject selectedSkillList = new JSONObject();
				JSONObject freshdeskSkill = new JSONObject();
				ArrayList<Long> freshdeskSkillIdList = (ArrayList<Long>) value;
				DataObject dataObject = getDisplayValue(freshdeskSkillIdList.toArray(new Long[freshdeskSkillIdList.size()]), "APFDiscFreshdeskSkillDetails", "SKILL_ID");
            Iterator iterator = dataObject.getRows("APFDiscFreshdeskSkillDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String skillId = (String) row.get("SKILL_ID");
					String skillName = (String) row.get("SKILL_NAME");
					freshdeskSkill.put(skillId, skillName);
				}
				selectedSkillList.put("FRESHDESK_SKILL_POPUP", freshdeskSkill);
				popupValue = new JSONObject();
				popupValue.put("selectedList", selectedSkillList);
			}
			break;
			case "FRESHSERVICE_DEPARTMENT":
			if (value != null) {
				JSONObject selectedDepartmentList = new JSONObject();
				JSONObject freshserviceDepartment = new JSONObject();
				ArrayList<Long> freshserviceDepartmentIdList = (ArrayList<Long>) value;
				DataObject dataObject = getDisplayValue(freshserviceDepartmentIdList.toArray(new Long[freshserviceDepartmentIdList.size()]), "APFDiscFreshserviceDepartmentsDetails", "DEPARTMENT_ID");
            Iterator iterator = dataObject.getRows("APFDiscFreshserviceDepartmentsDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String departmentId = String.valueOf(row.get("DEPARTMENT_ID"));
					String departmentName = String.valueOf(row.get("DEPARTMENT_NAME"));
					freshserviceDepartment.put(String.valueOf(departmentId), departmentName);
				}
				selectedDepartmentList.put("FRESHSERVICE_DEPARTMENT", freshserviceDepartment);
				popupValue = new JSONObject();
				popupValue.put("selectedList", selectedDepartmentList);
			}
			break;
			// Both group cases read the same agent-group table and use componentName itself as the
			// selectedList key, which matches the key each case reads in getAttributeValue.
			case "FRESHSERVICE_GROUP_MEMBER_OF":
			case "FRESHSERVICE_GROUP_OBSERVER_OF":
			if(value!=null)
			{
				JSONObject selectedGroupOfList = new JSONObject();
				JSONObject freshserviceGroupOf = new JSONObject();
				ArrayList<Long> freshserviceGroupOfIdList = (ArrayList<Long>) value;
				DataObject dataObject = getDisplayValue( freshserviceGroupOfIdList.toArray(new Long[freshserviceGroupOfIdList.size()]), "APFDiscFreshserviceAgentGroupDetails", "GROUP_ID");
            Iterator iterator = dataObject.getRows("APFDiscFreshserviceAgentGroupDetails");
				while (iterator.hasNext()) 
				{
					Row row = (Row)iterator.next();
					String groupId = String.valueOf(row.get("GROUP_ID"));
					String groupName = String.valueOf(row.get("GROUP_NAME"));
					freshserviceGroupOf.put(groupId, groupName);
				}
				selectedGroupOfList.put(componentName, freshserviceGroupOf);
				popupValue = new JSONObject();
				popupValue.put("selectedList", selectedGroupOfList);
			}
			break;
				// value here is a list of maps in the shape getAttributeValue produces for this
				// component. Every map value that is a Long is kept as a role id and other values
				// are dropped. For [{"role_id":5L,"assignment_scope":"entire_helpdesk"}] only 5 is
				// used in the query.
				case "FRESHSERVICE_ROLE_POPUP":
			if (value != null) {
				JSONObject selectedGroupList = new JSONObject();
				JSONObject freshserviceRole= new JSONObject();
				ArrayList<HashMap<String, Object>> freshserviceRoleIdList = (ArrayList<HashMap<String, Object>>) value;
				DataObject dataObject = getDisplayValue(freshserviceRoleIdList.stream().flatMap(map -> map.values().stream()).filter(roleId -> roleId instanceof Long).map(roleId -> (Long) roleId).toArray(Long[]::new), "APFDiscFreshserviceAgentRolesDetails", "ROLE_ID");
            Iterator iterator = dataObject.getRows("APFDiscFreshserviceAgentRolesDetails");
				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					String roleId = String.valueOf((row.get("ROLE_ID")));
					String roleName = String.valueOf((row.get("ROLE_NAME")));
					freshserviceRole.put(roleId, roleName);
				}
				selectedGroupList.put("FRESHSERVICE_ROLE_POPUP", freshserviceRole);
				popupValue = new JSONObject();
				popupValue.put("selectedList", selectedGroupList);
			}
			break;
		}
		// popupValue is still null when no case matches componentName or the chosen case skipped
		// its lookup, and that null is what gets stored.
		this.updateComponentValue(type, popupValue);
	}

	/**
	 * Fetches every row of tableName whose columnName matches one of uniqueIds, through the
	 * persistence-lite API. Callers read the rows back by the same table name.
	 */
	public DataObject getDisplayValue(Long[] uniqueIds, String tableName, String columnName) throws Exception {
		
        Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), uniqueIds, 8);
        DataObject dataObject = CommonUtil.getPersistenceLite().get(tableName, criteria);
		  return dataObject;
	}
	
	/**
	 * Reads the component value stored for valueType and writes the selected ids into
	 * attributeValueMap under every ATTRIBUTE_ID in appList. It returns the same map it was given,
	 * changed in place. When there is no stored value or the JSON is empty, the map comes back
	 * unchanged.
	 */
	@Override 
	public HashMap<Long, Object> getAttributeValue(HashMap<Long, Object> attributeValueMap, String valueType) throws Exception {
		Object value = getComponentValueType(valueType);
		JSONObject jsonObject = new JSONObject();
		if (value != null) {
			jsonObject = new JSONObject(value.toString());
			
			ArrayList<JSONObject> appList = ((APFTemplateComponentFields) this.getTemplateComponentService().getTemplateComponentFields(this)).appList;
			if (jsonObject.length() > 0) {
				// A missing selectedList becomes an empty object, so each case below finds no ids.
				JSONObject selectedList = jsonObject.has("selectedList") ? jsonObject.getJSONObject("selectedList") : new JSONObject();
				for (JSONObject apps : appList) {
					JSONArray attributes = apps.getJSONArray("ATTRIBUTES");
					for (Object attribute : attributes) {
						Long attributeId = ((JSONObject)attribute).getLong("ATTRIBUTE_ID");
						switch (this.componentName) {
						
						// Only one manager is kept: the first key of ZOHO_USERS, or "0" when none
						// is selected. With several keys, the one taken depends on the key set's
						// iteration order.
						case "ZOHO_MANAGER_POPUP":
							JSONObject zohoManagerObject = selectedList.optJSONObject("ZOHO_USERS", new JSONObject());
							ArrayList<String> zohoManager = new ArrayList<>(zohoManagerObject.keySet());
							attributeValueMap.put(attributeId, zohoManager.size() > 0 ? zohoManager.get(0) : "0");
							break;
						// Takes the single manager object id, or an empty string when no user is
						// selected.
						case "AZURE_MANAGER_POPUP":
							JSONObject managerObject = selectedList.optJSONObject("AZURE_USERS", new JSONObject());
							ArrayList<String> managerAzure = new ArrayList<>(managerObject.keySet());
							attributeValueMap.put(attributeId, managerAzure.isEmpty() ? "" : managerAzure.get(0));
							break;
						// The Azure role and group cases always write a list of ids, even an empty
						// one. That clears the attribute when nothing is selected. The keys match
						// those written by getAADGroupsAndRolesData, for example
						// MICROSOFT_365_ROLES for AZURE_ROLE_POPUP.
						case "AZURE_ROLE_POPUP":
							JSONObject roleObject = selectedList.optJSONObject("MICROSOFT_365_ROLES", new JSONObject());
							attributeValueMap.put(attributeId, new ArrayList<>(roleObject.keySet()));
							break;
						case "AZURE_SECURITY_GROUP":
							JSONObject securityGroupObject = selectedList.optJSONObject("AZURE_SECURITY_GROUP", new JSONObject());
							attributeValueMap.put(attributeId, new ArrayList<>(securityGroupObject.keySet()));
							break;
						case "AZURE_DISTRIBUTION_GROUP":
							JSONObject distributionGroupObject = selectedList.optJSONObject("AZURE_DISTRIBUTION_GROUP", new JSONObject());
							attributeValueMap.put(attributeId, new ArrayList<>(distributionGroupObject.keySet()));
							break;
						case "AZURE_M365_GROUP":
							JSONObject m365GroupObject = selectedList.optJSONObject("AZURE_M365_GROUP", new JSONObject());
							attributeValueMap.put(attributeId, new ArrayList<>(m365GroupObject.keySet()));
							break;
						case "AZURE_MAIL_ENABLED_SECURITY_GROUP_POPUP":
							JSONObject mailEnabledGroupObject = selectedList.optJSONObject("AZURE_MAIL_ENABLED_SECURITY_GROUP", new JSONObject());
							attributeValueMap.put(attributeId, new ArrayList<>(mailEnabledGroupObject.keySet()));
							break;	
						// The HUBSPOT_TEAM_POPUP and Freshdesk cases write a list of Long ids only
						// when something is selected. Otherwise any existing entry for the
						// attribute stays as it was. For {"HUBSPOT_TEAM":{"12":"Sales"}} the
						// attribute gets [12L]. A non-numeric key throws NumberFormatException.
						case "HUBSPOT_TEAM_POPUP":
							JSONObject hubspotTeams = selectedList.optJSONObject("HUBSPOT_TEAM", new JSONObject());
							if (hubspotTeams.length() > 0) {
								ArrayList<Long> hubspotTeamList = new ArrayList<>();
								Set<String> hubspotTeamIds = hubspotTeams.keySet();
								for (String teamId : hubspotTeamIds) {
									hubspotTeamList.add(Long.valueOf(Long.parseLong(teamId)));
								}
								attributeValueMap.put(attributeId, hubspotTeamList);
							}
							break;	
						case "FRESHDESK_SKILL_POPUP":
							JSONObject freshdeskSkills = selectedList.optJSONObject("FRESHDESK_SKILL_POPUP", new JSONObject());
							if (freshdeskSkills.length() > 0) {
								ArrayList<Long> freshdeskSkillList = new ArrayList<>();
								Set<String> freshdeskSkillIds = freshdeskSkills.keySet();
								for (String skillId : freshdeskSkillIds) {
									freshdeskSkillList.add(Long.valueOf(Long.parseLong(skillId)));
								}
								attributeValueMap.put(attributeId, freshdeskSkillList);
							}
							break;	
						case "FRESHDESK_ROLE_POPUP":
							JSONObject freshdeskRoles = selectedList.optJSONObject("FRESHDESK_ROLE_POPUP", new JSONObject());
							if (freshdeskRoles.length() > 0) {
								ArrayList<Long> freshdeskRoleList = new ArrayList<>();
								Set<String> freshdeskRoleIds = freshdeskRoles.keySet();
								for (String roleId : freshdeskRoleIds) {
									freshdeskRoleList.add(Long.valueOf(Long.parseLong(roleId)));
								}
								attributeValueMap.put(attributeId, freshdeskRoleList);
							}
							break;	
						case "FRESHDESK_GROUP_POPUP":
							JSONObject freshdeskGroups = selectedList.optJSONObject("FRESHDESK_GROUP_POPUP", new JSONObject());
							if (freshdeskGroups.length() > 0) {
								ArrayList<Long> freshdeskGroupList = new ArrayList<>();
								Set<String> freshdeskGroupIds = freshdeskGroups.keySet();
								for (String groupId : freshdeskGroupIds) {
									freshdeskGroupList.add(Long.valueOf(Long.parseLong(groupId)));
								}
								attributeValueMap.put(attributeId, freshdeskGroupList);
							}
							break;
						case "FRESHSERVICE_DEPARTMENT":
								// optJSONObject yields an empty object when the FRESHSERVICE_DEPARTMENT
								// key is absent, like the lookups used by the other cases.
								JSONObject freshserviceDepartmentObject = selectedList.optJSONObject("FRESHSERVICE_DEPARTMENT", new JSONObject());
								if (freshserviceDepartmentObject.length() > 0) {
									ArrayList<Long> freshserviceDepartmentList = new ArrayList<>();
									Set<String> freshserviceDepartmentIds = freshserviceDepartmentObject.keySet();
									for (String departmentId : freshserviceDepartmentIds) {
										freshserviceDepartmentList.add(Long.valueOf(Long.parseLong(departmentId)));
									}
									attributeValueMap.put(attributeId, freshserviceDepartmentList);
								}
								break;
						// getJSONObject requires the key, so a selectedList without
						// FRESHSERVICE_GROUP_MEMBER_OF raises JSONException here instead of being
						// treated as an empty selection. The OBSERVER_OF case below behaves the
						// same way.
						case "FRESHSERVICE_GROUP_MEMBER_OF":
									JSONObject freshserviceMemberOfObject = selectedList.getJSONObject("FRESHSERVICE_GROUP_MEMBER_OF");
									if (freshserviceMemberOfObject.length() > 0) {
										ArrayList<Long> freshserviceMemberOfList = new ArrayList<>();
										Set<String> freshserviceMemberOfIds = freshserviceMemberOfObject.keySet();
										for (String groupId : freshserviceMemberOfIds) {
											freshserviceMemberOfList.add(Long.valueOf(Long.parseLong(groupId)));
										}
										attributeValueMap.put(attributeId, freshserviceMemberOfList);
									}
									break;
						case "FRESHSERVICE_GROUP_OBSERVER_OF":
										JSONObject freshserviceObserverOfObject = selectedList.getJSONObject("FRESHSERVICE_GROUP_OBSERVER_OF");
										if (freshserviceObserverOfObject.length() > 0) {
											ArrayList<Long> freshserviceObserverOfList = new ArrayList<>();
											Set<String> freshserviceObserverOfIds = freshserviceObserverOfObject.keySet();
											for (String groupId : freshserviceObserverOfIds) {
												freshserviceObserverOfList.add(Long.valueOf(Long.parseLong(groupId)));
											}
											attributeValueMap.put(attributeId, freshserviceObserverOfList);
										}
										break;
						// Each selected role becomes a map holding role_id as a Long and
						// assignment_scope fixed to "entire_helpdesk". The FRESHSERVICE_ROLE_POPUP
						// case in setAttributeValue reads this shape back by keeping only the Long
						// values.
						case "FRESHSERVICE_ROLE_POPUP":
										JSONObject freshserviceRoles = selectedList.optJSONObject("FRESHSERVICE_ROLE_POPUP", new JSONObject());
										ArrayList<HashMap> freshserviceRoleList = new ArrayList<>();
										Set<String> freshserviceRoleIds = freshserviceRoles.keySet();
										if (freshserviceRoles.length() > 0) {
										     
											for (String roleId : freshserviceRoleIds) {
												HashMap<String , Object> roleMap = new HashMap<>();
												roleMap.put("role_id", Long.parseLong(roleId));
												roleMap.put("assignment_scope", "entire_helpdesk");
												freshserviceRoleList.add(roleMap);
											}
											attributeValueMap.put(attributeId, freshserviceRoleList);
										}
										break;
						}
					}
				}
				
			}
			return attributeValueMap;
			}
		return attributeValueMap;
		}
	
	/**
	 * Looks up the user in AaaUser whose ZUID matches and whose IS_DELETED is false, and takes the
	 * first AaaUser row. The result is never null. If no such user exists, ZOHO_USERS holds an
	 * empty object, which isEmptyValue treats as empty.
	 */
	private JSONObject getZohoUserPopupData(Long zuid) throws DataAccessException {
		JSONObject popupValue = null;
		String displayName = null;
		List<String> tables = new ArrayList<String>();
		tables.add("AaaUser");
		List<String> optional = new ArrayList<String>();
		Criteria aaaUserCriteria = new Criteria(Column.getColumn("AaaUser", "ZUID"), zuid, 0);
		Criteria isDeletedCriteria = new Criteria(Column.getColumn("AaaUser", "IS_DELETED"), Boolean.FALSE, 0);
		DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optional, aaaUserCriteria.and(isDeletedCriteria));
		Row row =dataObject.getRow("AaaUser", (Criteria) null);
		popupValue = new JSONObject();
		JSONObject selectList = new JSONObject();
		JSONObject objects = new JSONObject();
		if (row != null) {
			displayName = (String) row.get("DISPLAY_NAME");
			objects.put(String.valueOf(zuid), displayName);
		}
		selectList.put("ZOHO_USERS", objects);
		popupValue.put("selectedList", selectList);
		
		return popupValue;
	}
	
	/**
	 * Resolves an object id to its USER_PRINCIPAL_NAME from the first matching row. It returns
	 * null when no row matches, so nothing is selected in that case.
	 */
	private JSONObject getAADUserPopupData(String objectId) {
		JSONObject popupValue = null;
		Criteria criteria = new Criteria(Column.getColumn("APFDiscAADUserDetails", "OBJECT_ID"), objectId, 0);
		Row row = DBUtil.getFirstRow("APFDiscAADUserDetails", criteria);
		if (row != null) {
			String displayName = (String) row.get("USER_PRINCIPAL_NAME");
			popupValue = new JSONObject();
			JSONObject selectList = new JSONObject();
			JSONObject objects = new JSONObject();
			objects.put(objectId, displayName);
			selectList.put("AZURE_USERS", objects);
			popupValue.put("selectedList", selectList);
		}
		return popupValue;
	}
	
    /**
     * Chooses the table, id column and selectedList key from the popup type, and maps each
     * matching row's id to its DISPLAY_NAME. It returns null when no rows match.
     */
    private JSONObject getAADGroupsAndRolesData(ArrayList<String> objectIDs, String popupType) {
        String tableName;
        String columnName;

        // Determine table and column names based on popupType
        switch (popupType) {
            // The role popup uses the directory-role table and is stored under
            // MICROSOFT_365_ROLES. Every other type uses the group table and keeps its own name as
            // the key.
            case "AZURE_ROLE_POPUP":
                tableName = "APFDiscAADDirectoryRoleDetails";
                columnName = "OBJECT_GUID";
                popupType = "MICROSOFT_365_ROLES";
                break;
            default:
                tableName = "APFDiscAADGroupDetails";
                columnName = "GROUP_ID";
                break;
        }
        // The mail-enabled popup name is shortened to the key that getAttributeValue looks up,
        // AZURE_MAIL_ENABLED_SECURITY_GROUP.
        if ( popupType.equals( "AZURE_MAIL_ENABLED_SECURITY_GROUP_POPUP")) {
            popupType = "AZURE_MAIL_ENABLED_SECURITY_GROUP";
        }

        JSONObject popupValue = null;
        // The lookup value is an array of all requested ids, so one query returns rows for every
        // selected object.
        Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), objectIDs.toArray(), 8);
        Iterator<Row> rows = DBUtil.getRows(tableName, criteria);
        JSONObject objects = new JSONObject();

        // Collect display names based on the objectIDs
        while (rows != null && rows.hasNext()) {
            Row row = rows.next();
            objects.put((String) row.get(columnName), (String) row.get("DISPLAY_NAME"));
        }

        // If objects are not empty, construct the popupValue JSON object
        if (!objects.isEmpty()) {
            popupValue = new JSONObject();
            JSONObject selectList = new JSONObject();
            selectList.put(popupType, objects);
            popupValue.put("selectedList", selectList);
        }

        return popupValue;
    }
	
	/**
	 * Builds {"LABEL":label,"VALUE":names} by joining every display name, across every top-level
	 * key and object type, with commas. For
	 * {"selectedList":{"HUBSPOT_TEAM":{"1":"Sales","2":"Support"}}} VALUE is "Sales,Support", in
	 * key set iteration order. With no entries, displayValue stays null. The method needs a
	 * non-null value, and every nested value must be a JSON object.
	 */
	public JSONObject getUIDisplayValue() {
		String displayValue = null;
		JSONObject componentValueJson = new JSONObject(this.value.toString());
		for(String valuType : componentValueJson.keySet())
		{
			JSONObject value = componentValueJson.getJSONObject(valuType);
			for(String objectTypes : value.keySet())
			{
				JSONObject objects = value.getJSONObject(objectTypes);
								for(String uniqueValue : objects.keySet())
				{
					// The first name starts the string, so no leading comma is added.
					if(displayValue == null)
					{
						displayValue = objects.get(uniqueValue).toString();
					}
						else
					{
						displayValue += "," + objects.get(uniqueValue);
					}
				}
			}
		}
		JSONObject compValue = new JSONObject();
		compValue.put("LABEL", this.label);
		compValue.put("VALUE", displayValue);
		return compValue;
	}
	
	/**
	 * The switch has only an empty default, so every value is eligible and the method always
	 * returns true.
	 */
	@Override
	public boolean isEligibleAppConfigValue(Object value, APFTemplateAppConfigDetails appConfigDetails) throws Exception {
		boolean result = true;
		switch (componentName) {
		default:
		}
		return result;
	}
}
