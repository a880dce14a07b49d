/*
 * Finds template components whose values would collide with existing records and, following each
 * component's duplication settings, rewrites the value, flags it, or reports it.
 * checkAndUpdateDuplicates picks the components with duplication selected and loads the
 * APFAttributes rows for all their app attributes in one query. It also maps each app to its
 * selected config, then asks checkIfDuplicateAttributes, which calls hasDuplicates once per
 * attribute, whether a candidate value already exists in that attribute's backing table. The
 * loaded attribute rows and the app-to-config map are shared by every component checked in one
 * call. fillListenerComponents applies the same selection test to record component IDs.
 */
package com.calvodex.wsmfw.apf.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.templates.namingformat.NamingFormatUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateDuplicationHandler {

	/**
	 * In immediate-check mode this only sets isDuplicateValue on components whose settings ask for
	 * an immediate check, and writes no values back. Otherwise it resolves each collision and
	 * returns the components still left as duplicates: those set to "doNotCreateAcc", and
	 * naming-format ones whose new value also collides or could not be produced. It returns an
	 * empty list when no component has duplication selected or appConfigInfo is null.
	 */
	public static ArrayList<TemplateComponent> checkAndUpdateDuplicates(ADSTemplateComponentContainer compContainer, ArrayList<HashMap<String, Object>> appConfigInfo, Boolean isImmediateCheck) throws Exception {
		ArrayList<TemplateComponent> duplicateEnabledComponents = new ArrayList<>();
		ArrayList<TemplateComponent> duplicateComponents = new ArrayList<>();
		for (Long componentID : compContainer.keySet()) {
			TemplateComponent templateComponent = compContainer.get(componentID);
			JSONObject duplicationDetails = templateComponent.getDuplicationDetails();
			// The flag must be present and true; a null details object or a missing key leaves the
			// component out.
			if (duplicationDetails != null && duplicationDetails.has("isDuplicationSelected") && duplicationDetails.getBoolean("isDuplicationSelected")) {
				duplicateEnabledComponents.add(templateComponent);
			}
		}
		// Gathers every attribute ID across the apps of the selected components so one query can
		// load all their metadata; the same ID may appear more than once.
		ArrayList<Long> attributeList = new ArrayList<>();
		for (TemplateComponent duplicateEnabledComponent : duplicateEnabledComponents) {
			ArrayList<JSONObject> appList = ((APFTemplateComponentFields)duplicateEnabledComponent.getTemplateComponentService().getTemplateComponentFields(duplicateEnabledComponent)).appList;
			for (JSONObject jsonObject : appList) {
				JSONArray appConfigJSONArray = jsonObject.getJSONArray("ATTRIBUTES");
				for (Object attributes : appConfigJSONArray) {
					Long attributeId = (Long) ((JSONObject) attributes).get("ATTRIBUTE_ID");
					attributeList.add(attributeId);
				}
			}
		}

		if (duplicateEnabledComponents.isEmpty() || appConfigInfo == null) {
			return duplicateComponents;
		}
		// Built on the first naming-format collision and reused for later components in the same
		// call.
		JSONObject attributeValues = null;
		DataObject apfAttributes = getAttributeDataObject(attributeList);
		// Keys each app ID to its selected config ID; a later entry for the same app replaces an
		// earlier one. Only domain-level checks read the config ID.
		HashMap<Long, Long> appToConfigMap = new HashMap<Long, Long>();
		for (HashMap<String, Object> appDetails : appConfigInfo) {
			appToConfigMap.put((Long) appDetails.get("APP_ID"), (Long) appDetails.get("APP_CONFIG_ID"));
		}
		for (TemplateComponent duplicateEnabledComponent : duplicateEnabledComponents) {
			JSONObject duplicationDetails = duplicateEnabledComponent.getDuplicationDetails();
			Boolean isDomainLevel = duplicationDetails.getString("duplicationLevel").equals("DOMAIN_LEVEL_DUPLICATION");
			String duplicationOption = duplicationDetails.getString("duplicationOption");
			Boolean isImmediateDuplicateCheck = duplicationDetails.getBoolean("isImmediateDuplicateCheck");
			// In immediate mode, components not flagged for immediate checking are skipped and
			// keep their values.
			if (isImmediateCheck && !isImmediateDuplicateCheck) {
				continue;
			}
			HashMap<Long, Object> attributeMap = ((APFTemplateComponentService) duplicateEnabledComponent.getTemplateComponentService()).getAttributeValue(duplicateEnabledComponent);
			if (attributeMap.isEmpty()) {
				continue;
			}
			// Only the value under the first key the map's iterator returns is checked; after
			// resolution the same final value is written under every key.
			String attributeValue = (String) attributeMap.get(attributeMap.keySet().iterator().next());
			String attributeValueNew = attributeValue;
			boolean hasDuplicates = checkIfDuplicateAttributes(apfAttributes, appToConfigMap, duplicateEnabledComponent, attributeValueNew, isDomainLevel);

			// Immediate mode records the result and skips both resolution and write-back.
			if (isImmediateCheck) {
				duplicateEnabledComponent.isDuplicateValue = hasDuplicates;
				continue;
			}
			if (hasDuplicates) {
				switch (duplicationOption) {
					case "namingFormat": {
						if (attributeValues == null) {
							HashMap<String, String> paramValueMap = NamingFormatUtil.getParamValueMap(compContainer);
							attributeValues = new JSONObject(paramValueMap);
						}
						Long namingFormatId = duplicationDetails.getLong("namingFormatId");
						String formatValue = getFormatValue(namingFormatId);
						String result = NamingFormatUtil.parseNamingFormat(attributeValues, namingFormatId, formatValue);
						if (result != null) {
							// The new candidate is built by the component from the original value
							// and the parsed format result, and it is checked only once. If it
							// still collides, the component is reported, but the new value is
							// still written back below.
							attributeValueNew = duplicateEnabledComponent.getNamingFomatValue(attributeValue, result);
							hasDuplicates = checkIfDuplicateAttributes(apfAttributes, appToConfigMap, duplicateEnabledComponent, attributeValueNew, isDomainLevel);
							if(hasDuplicates){
								duplicateComponents.add(duplicateEnabledComponent);
							}
						} else {
							// When parsing yields null, the component is reported and its original
							// value is written back unchanged.
							duplicateComponents.add(duplicateEnabledComponent);
						}
						break;
					}
					case "appendNumber": {
						// Each try builds the candidate from the original value, not the previous
						// candidate, and the number grows by one per try. For example, with
						// appendNumberFrom 1, the value plus "1" is checked first, then the value
						// plus "2", until a candidate is free.
						Long appendNumberFrom = duplicationDetails.getLong("appendNumberFrom");
						while (hasDuplicates) {
							attributeValueNew = duplicateEnabledComponent.appendValue(attributeValue, String.valueOf(appendNumberFrom));
							hasDuplicates = checkIfDuplicateAttributes(apfAttributes, appToConfigMap, duplicateEnabledComponent, attributeValueNew, isDomainLevel);
							appendNumberFrom++;
						}
						break;
					}
					case "doNotCreateAcc":{
						duplicateComponents.add(duplicateEnabledComponent);
						break;
					}
				}
			}
			// Writes the final value under every attribute key, which is the original value when
			// there was no collision, and then hands the map back through the component service.
			for (Long attributeIDValue : attributeMap.keySet()) {
				attributeMap.put(attributeIDValue, attributeValueNew);
			}
			((APFTemplateComponentService) duplicateEnabledComponent.getTemplateComponentService()).setAttributeValue(duplicateEnabledComponent, attributeMap);
		}
		return duplicateComponents;
	}

	/**
	 * Reads FORMAT_VALUE from the APFNamingFormat row with the given ID. It returns null when no
	 * row matches or when any exception is raised; the exception is printed rather than rethrown.
	 */
	public static String getFormatValue(Long formatId) throws DataAccessException {
		try {
			Criteria criteria = new Criteria(Column.getColumn("APFNamingFormat", "FORMAT_ID"), formatId, QueryConstants.EQUAL);
			DataObject dataObj = CommonUtil.getPersistence().get("APFNamingFormat", criteria);
			if (dataObj.isEmpty()) {
				return null;
			}
			Row row = dataObj.getRow("APFNamingFormat");
			String formatValue = (String) row.get("FORMAT_VALUE");
			return formatValue;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Checks every attribute of every app in the component's app list and returns true at the
	 * first collision. An app with no entry in the map passes a null config ID.
	 */
	private static boolean checkIfDuplicateAttributes(DataObject apfAttributes, HashMap<Long, Long> appToConfigMap, TemplateComponent duplicateEnabledComponent, String attributeValueNew, Boolean isDomainLevel) throws DataAccessException {
		ArrayList<JSONObject> appList = ((APFTemplateComponentFields) duplicateEnabledComponent.getTemplateComponentService().getTemplateComponentFields(duplicateEnabledComponent)).appList;
		for (JSONObject appObject : appList) {
			Long appId = appObject.getLong("APP_ID");
			JSONArray attributesList = appObject.getJSONArray("ATTRIBUTES");
			for (Object attributes : attributesList) {
				Long attributeId = (Long) ((JSONObject) attributes).get("ATTRIBUTE_ID");
				Long apppConfigID = appToConfigMap.get(appId);
				boolean hasDuplicates = hasDuplicates(apfAttributes, attributeValueNew, attributeId, isDomainLevel, apppConfigID);
				if (hasDuplicates) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Looks up the attribute's table and column in the preloaded rows, then queries that table for
	 * an exact match on the value. At domain level, the match is further limited to rows whose
	 * APP_CONFIG_ID equals the given config.
	 */
	private static boolean hasDuplicates(DataObject apfAttributes, String attributeValue, Long attributeId, Boolean isDomainLevel, Long apppConfigID) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"), attributeId, QueryConstants.EQUAL);
		Row row = apfAttributes.getRow("APFAttributes", criteria);
		String tableName = (String) row.get("ATTRIBUTE_TABLE_NAME");
		String columnName = (String) row.get("ATTRIBUTE_COLUMN_NAME");
		Criteria tableCriteria = new Criteria(Column.getColumn(tableName, columnName), attributeValue, QueryConstants.EQUAL);
		if (isDomainLevel) {
			Criteria domainCriteria = new Criteria(Column.getColumn(tableName, "APP_CONFIG_ID"), apppConfigID, QueryConstants.EQUAL);
			tableCriteria = tableCriteria.and(domainCriteria);
		}
		DataObject dataObject = CommonUtil.getPersistenceLite().get(tableName, tableCriteria);
		boolean hasDuplicates = !dataObject.isEmpty();
		return hasDuplicates;
	}

	/**
	 * Loads the APFAttributes rows for all collected IDs with a single IN query, so later checks
	 * read metadata from memory.
	 */
	private static DataObject getAttributeDataObject(ArrayList<Long> attributeList) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"), attributeList.toArray(), QueryConstants.IN);
		DataObject apfAttributes = CommonUtil.getPersistenceLite().get("APFAttributes", criteria);
		Iterator<Row> iteratorRows = apfAttributes.getRows("APFAttributes", (Criteria) null);
		while (iteratorRows.hasNext()) {
			Row row = iteratorRows.next();
			row.get("ATTRIBUTE_ID");
		}
		return apfAttributes;
	}

	/**
	 * Adds the ID of each component with duplication selected to both caller-owned sets; nothing
	 * is removed from them.
	 */
	public static void fillListenerComponents(HashSet<Long> listenerComps, HashSet<Long> processingComps, ADSTemplateComponentContainer componentContainer) {
		for (Long componentID : componentContainer.keySet()) {
			TemplateComponent templateComponent = componentContainer.get(componentID);
			JSONObject duplicationDetails = templateComponent.getDuplicationDetails();
			if (duplicationDetails != null && duplicationDetails.has("isDuplicationSelected") && duplicationDetails.getBoolean("isDuplicationSelected")) {
				listenerComps.add(templateComponent.templateComponentId);
				processingComps.add(templateComponent.templateComponentId);
			}
		}
	}
}
