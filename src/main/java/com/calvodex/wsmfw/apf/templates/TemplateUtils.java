/*
 * Turns persistence rows and template UI JSON into plain maps and trimmed JSON arrays. The two
 * shorter getApplicationRowMap overloads pass nulls to the three-argument form. That form joins
 * app configs with their applications, optionally joins template configuration too, and flattens
 * each config into a map. getApplicationDetails does the same for applications alone, keyed by app
 * ID, and convertToSelectedAppConfigInfo copies JSON objects into maps. fillUIComponentData walks
 * tabs, groups, columns and components; with fillLayoutDetails and the recursive
 * getParamsFromChildGroups it copies only the keys listed in requiredAttributes.
 */
package com.calvodex.wsmfw.apf.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateUtils {

	/**
	 * Whitelist of keys that fillLayoutDetails copies from each UI component node; keys a node
	 * lacks are left out.
	 */
	static String[] requiredAttributes = new String[] {"UI_COMPONENT_DEFINITION_ID", "VALUE", "NATIVE_VALUE", "TEMPLATE_VALUE", "IS_USER_VALUE", "PARAM_NAME", "FORMAT_ID"};

	public static ArrayList<HashMap<String, Object>> getApplicationRowMap(List<Object> selectedAppConfigs) throws DataAccessException {
		return getApplicationRowMap(selectedAppConfigs, null, null);
	}

	public static ArrayList<HashMap<String, Object>> getApplicationRowMap(List<Object> selectedAppConfigs, Long templateID) throws DataAccessException {
		return getApplicationRowMap(selectedAppConfigs, templateID, null);
	}

	/**
	 * Returns null for a null list; otherwise it returns one map per APFAppConfig row with the
	 * config's name and its application's fields. When templateID is given,
	 * APFAppVsTemplateConfiguration is joined as an optional table with a criterion on
	 * TEMPLATE_ID, and IS_MANDATORY_DIRECTORY is added where a matching row exists.
	 */
	public static ArrayList<HashMap<String, Object>> getApplicationRowMap(List<Object> selectedAppConfigs, Long templateID, Long primaryConfigID) throws DataAccessException {
		if(selectedAppConfigs == null){
			return null;
		}
		ArrayList<HashMap<String, Object>> templateAppConfigs = new ArrayList<>();
		List<String> tables = new ArrayList<>();
		tables.add("APFAppConfig");
		tables.add("APFApplications");
		List<String> optional = new ArrayList<>();
		Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), selectedAppConfigs.toArray(), QueryConstants.IN);
		if (templateID != null) {
			optional.add("APFAppVsTemplateConfiguration");
			tables.add("APFAppVsTemplateConfiguration");
			Criteria templateIdCrit = new Criteria(Column.getColumn("APFAppVsTemplateConfiguration", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
			criteria = criteria.and(templateIdCrit);
		}
		DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optional, criteria);
		Iterator<Row> iteratorRows = dataObject.getRows("APFAppConfig", (Criteria) null);
		while (iteratorRows.hasNext()) {
			Row configRow = iteratorRows.next();
			HashMap<String, Object> appConfigDetails = new HashMap<>();
			Object appConfigID = configRow.get("APP_CONFIG_ID");
			// The same criterion on the config ID picks the matching application row, and the
			// matching template row, out of the joined data object.
			Criteria appCrit = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL);
			Row appRow = dataObject.getRow("APFApplications", appCrit);
			appConfigDetails.put("APP_CONFIG_ID", appConfigID);
			appConfigDetails.put("APP_CONFIG_NAME", configRow.get("APP_CONFIG_NAME"));
			appConfigDetails.put("APP_ID", appRow.get("APP_ID"));
			appConfigDetails.put("LOGO_CLASS", appRow.get("LOGO_CLASS"));
			appConfigDetails.put("DISPLAY_NAME", appRow.get("DISPLAY_NAME"));
			appConfigDetails.put("APP_NAME", appRow.get("APP_NAME"));
			if (templateID != null) {
				Row selectRow = dataObject.getRow("APFAppVsTemplateConfiguration", appCrit);
				if (selectRow != null) {
					appConfigDetails.put("IS_MANDATORY_DIRECTORY", selectRow.get("IS_MANDATORY_DIRECTORY"));
				}
			}
			// Only the primary config gets IS_PRIMARY; other maps lack the key instead of holding
			// false. Since equals compares boxed types, a Long row value matches a Long 5 but not
			// an Integer 5.
			if (primaryConfigID != null && appConfigID.equals(primaryConfigID)) {
				appConfigDetails.put("IS_PRIMARY", true);
			}
			templateAppConfigs.add(appConfigDetails);
		}
		return templateAppConfigs;
	}

	/**
	 * Returns null for a null list; otherwise it maps each found app ID to its APP_ID, LOGO_CLASS,
	 * DISPLAY_NAME and APP_NAME. IDs with no matching row get no entry.
	 */
	public static HashMap<Long,HashMap<String, Object>> getApplicationDetails(List<Long> appIDList) throws DataAccessException {
		if(appIDList == null){
			return null;
		}
		HashMap<Long,HashMap<String, Object>> appDetails = new HashMap<>();
		List<String> tables = new ArrayList<>();
		tables.add("APFApplications");
		List<String> optional = new ArrayList<>();
		Criteria criteria = new Criteria(Column.getColumn("APFApplications", "APP_ID"), appIDList.toArray(), QueryConstants.IN);
		DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, optional, criteria);
		Iterator<Row> iteratorRows = dataObject.getRows("APFApplications", (Criteria) null);
		while (iteratorRows.hasNext()) {
			Row appRow = iteratorRows.next();
			HashMap<String, Object> appConfigDetails = new HashMap<>();
			Long appID = (Long) appRow.get("APP_ID");
			appConfigDetails.put("APP_ID", appID);
			appConfigDetails.put("LOGO_CLASS", appRow.get("LOGO_CLASS"));
			appConfigDetails.put("DISPLAY_NAME", appRow.get("DISPLAY_NAME"));
			appConfigDetails.put("APP_NAME", appRow.get("APP_NAME"));
			appDetails.put(appID,appConfigDetails);
		}
		return appDetails;
	}

	/**
	 * Each element must be a JSONObject or the cast throws. Only the top level is copied, so
	 * nested values stay as JSON objects and arrays.
	 */
	public static ArrayList<HashMap<String, Object>> convertToSelectedAppConfigInfo(JSONArray appIdList) {
		ArrayList<HashMap<String, Object>> selectedApplications = new ArrayList<>();
		for (Object appID : appIdList) {
			JSONObject jsonObject = (JSONObject) appID;
			HashMap<String, Object> objectHashMap = new HashMap<>();
			for (String key : jsonObject.keySet()) {
				objectHashMap.put(key, jsonObject.get(key));
			}
			selectedApplications.add(objectHashMap);
		}
		return selectedApplications;
	}

	/**
	 * Flattens the selected tabs into one array with an entry per component. A null
	 * requiredComponentIdList keeps every component; otherwise only the listed IDs are kept.
	 * org.json's getJSONArray throws when CHILD_TABS, COLUMN_LIST, COMPONENTS_LIST or
	 * UI_COMPONENTS is missing.
	 */
	public static JSONArray fillUIComponentData(JSONArray templateDataUIItems, ArrayList<Long> requiredComponentIdList) throws Exception {
		JSONArray uiElements = new JSONArray();
		for (Object uiItem : templateDataUIItems) {
			JSONObject uiItemObject = (JSONObject) uiItem;
			JSONArray childTabs = uiItemObject.getJSONArray("CHILD_TABS");
			for (Object childTab : childTabs) {
				JSONObject childTabObject = (JSONObject) childTab;
				// IS_SELECTED must be present, since getBoolean throws when it is missing; a
				// selected tab without GROUPS is skipped quietly.
				if (!childTabObject.getBoolean("IS_SELECTED") || !childTabObject.has("GROUPS")) {
					continue;
				}
				JSONArray groups = childTabObject.getJSONArray("GROUPS");
				for (Object group : groups) {
					JSONObject groupObject = (JSONObject) group;
					JSONArray columnList = groupObject.getJSONArray("COLUMN_LIST");
					for (Object column : columnList) {
						JSONObject columnObject = (JSONObject) column;
						JSONArray componentsList = columnObject.getJSONArray("COMPONENTS_LIST");
						for (Object component : componentsList) {
							JSONObject componentObject = (JSONObject) component;
							Long templateComponentId = componentObject.getLong("TEMPLATE_COMPONENT_ID");
							if(requiredComponentIdList != null && !requiredComponentIdList.contains(templateComponentId)){
								continue;
							}
							JSONObject uiComponent = new JSONObject();
							uiComponent.put("TEMPLATE_COMPONENT_ID", templateComponentId);
							if (componentObject.has("NATIVE_VALUE")) {
								uiComponent.put("NATIVE_VALUE", componentObject.get("NATIVE_VALUE"));
							}
							if (componentObject.has("TEMPLATE_VALUE")) {
								// Casting to HashMap selects org.json's Map overload of put, which
								// stores the map as a nested JSONObject.
								if(componentObject.get("TEMPLATE_VALUE") instanceof HashMap){
									uiComponent.put("TEMPLATE_VALUE", (HashMap)componentObject.get("TEMPLATE_VALUE"));
								}
								else {
									uiComponent.put("TEMPLATE_VALUE", componentObject.get("TEMPLATE_VALUE"));
								}
							}
							if (componentObject.has("CLIENT_VALUE")) {
								if(componentObject.get("CLIENT_VALUE") instanceof HashMap){
									uiComponent.put("CLIENT_VALUE", (HashMap)componentObject.get("CLIENT_VALUE"));
								}
								else {
									uiComponent.put("CLIENT_VALUE", componentObject.get("CLIENT_VALUE"));
								}
							}
							if (componentObject.has("IS_USER_VALUE")) {
								uiComponent.put("IS_USER_VALUE", componentObject.get("IS_USER_VALUE"));
							}
							JSONArray layoutDetails = new JSONArray();
							JSONArray uiComponentDetails = componentObject.getJSONArray("UI_COMPONENTS");
							for (Object layout : uiComponentDetails) {
								JSONObject layoutObject = (JSONObject) layout;
								// Only nodes that are both enabled and visible are copied, along
								// with their nested PARAM_NAME children; a hidden or disabled node
								// drops its children too.
								if (layoutObject.getBoolean("IS_ENABLED") && layoutObject.getBoolean("IS_VISIBLE")) {
									fillLayoutDetails(layoutObject, layoutDetails);
									getParamsFromChildGroups(layoutObject, layoutDetails);
								}
							}
							uiComponent.put("UI_COMPONENTS", layoutDetails);
							uiElements.put(uiComponent);
						}
					}
				}
			}
		}
		return uiElements;
	}

	/**
	 * Appends one entry even when none of the whitelisted keys are present, so an entry may be
	 * empty.
	 */
	private static void fillLayoutDetails(JSONObject layout, JSONArray layoutDetails) {
		JSONObject childComp = new JSONObject();
		for (String attribute : requiredAttributes) {
			if (layout.has(attribute)) {
				childComp.put(attribute, layout.get(attribute));
			}
		}
		layoutDetails.put(childComp);
	}

	/**
	 * Recurses depth first: only children with PARAM_NAME are added, but every child is searched,
	 * and none are tested for enabled or visible. For example, parent to unnamed group to field
	 * "x" yields the parent's entry followed by the entry for "x".
	 */
	private static void getParamsFromChildGroups(JSONObject layout, JSONArray layoutDetails) {
		if (layout.has("CHILD_UI_COMPONENTS")) {
			JSONArray childGroups = layout.getJSONArray("CHILD_UI_COMPONENTS");
			for (Object child : childGroups) {
				JSONObject childObject = (JSONObject) child;
				if (childObject.has("PARAM_NAME")) {
					fillLayoutDetails(childObject, layoutDetails);
				}
				getParamsFromChildGroups(childObject, layoutDetails);
			}
		}
	}
}
