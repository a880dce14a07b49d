/*
 * Fills template component fields whose source is native with values read from the discovered user
 * record linked to the executing user. applyNativeValues first gathers the ATTRIBUTE_IDs listed in
 * every component's application field lists. It then finds the user's record in the primary
 * application's user base table through APFDiscUserVsAAAUser and reads each attribute by the table
 * and column stored in APFAttributes. Finally it hands the id-to-value map to every component's
 * service with the source tag NATIVE, and any exception on the way is printed and not rethrown.
 */
package com.calvodex.wsmfw.apf.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MgmtTemplateNativeHandler {

	/**
	 * To set the attribute values for which source is set to native
	 *
	 * @param template APFTemplate
	 * @param userId User ID of current execution
	 */
	public static void applyNativeValues(APFTemplate template, Long userId, Long primaryAppConfigID ) {

		// Delegates with the template's primaryAppId and the given config id.
		ADSTemplateComponentContainer componentContainer = template.getTemplateComponentContainer();
		applyNativeValues(componentContainer,userId,template.primaryAppId,primaryAppConfigID);
	}

	/**
	 * To set the attribute values for which source is set to native
	 *
	 * @param componentContainer ADSTemplateComponentContainer
	 * @param userId User ID of current execution
	 */
	public static void applyNativeValues(ADSTemplateComponentContainer componentContainer, Long userId, Long primaryAppId,Long primaryAppConfigId) {
		try {
			// A set, so an attribute named by several components or apps is looked up once.
			HashSet<Long> attributesList = new HashSet<>();
			for (TemplateComponent component : componentContainer.values()) {
				// The cast requires each component's fields to be APFTemplateComponentFields;
				// otherwise the ClassCastException is caught below and no values are applied.
				APFTemplateComponentFields multiDirTemplateComponentFields = (APFTemplateComponentFields) component.getTemplateComponentService().getTemplateComponentFields(component);
				ArrayList<JSONObject> appList = multiDirTemplateComponentFields.appList;
				for (JSONObject jsonObject : appList) {
					if (jsonObject.has("ATTRIBUTES")) {
						JSONArray attributes = jsonObject.getJSONArray("ATTRIBUTES");
						for (Object attribute : attributes) {
							Object attributeId = ((JSONObject) attribute).get("ATTRIBUTE_ID");
							attributesList.add((Long) attributeId);
						}
					}
				}
			}
			// All values are resolved before any component is updated, and every component
			// receives the same full map.
			HashMap<Long, Object> attributeValues = getUserAttributeValues(userId, attributesList,primaryAppId,primaryAppConfigId);
			for (TemplateComponent component : componentContainer.values()) {
				TemplateComponent multiDirTemplateComponent = component;
				((APFTemplateComponentService)multiDirTemplateComponent.getTemplateComponentService()).setAttributeValue(multiDirTemplateComponent, attributeValues, "NATIVE");
			}
		}
		catch (Exception e) {
			// Failures are only printed, and the method returns normally.
			e.printStackTrace();
		}
	}

	/**
	 * Returning attribute values as hash-map based on the field source
	 *
	 * @param userId User ID of current execution
	 * @param attributesList set of attribute ID's
	 * @param primaryAppConfigID primaryAppConfig Id
	 */
	private static HashMap<Long, Object> getUserAttributeValues(Long userId, HashSet<Long> attributesList, Long primaryAppId, Long primaryAppConfigID) throws Exception {
		// The user's record lives in the base table of the USER entity configured for the primary
		// app config.
		String appEntityBaseTableName = APFApplicationUtil.getAppEntity(primaryAppConfigID, ApplicationConstants.APFEntityType.USER).getBaseTableName();

		Criteria aaaUserCriteria = new Criteria(Column.getColumn("APFDiscUserVsAAAUser","AAA_USER_ID"), userId, QueryConstants.EQUAL);
		Criteria appConfigCriteria = new Criteria(Column.getColumn("APFDiscUserVsAAAUser","APP_CONFIG_ID"), primaryAppConfigID, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistenceLite().get("APFDiscUserVsAAAUser",aaaUserCriteria.and(appConfigCriteria));
		// Only the first mapping row for this user and app config is used.
		Row apfDiscUserVsAAAUserRow = dataObject.getFirstRow("APFDiscUserVsAAAUser");

		// DISCOVERED_USER_ID from the mapping is matched against UNIQUE_ID in the base table.
		Criteria criteriaBaseTable = new Criteria(Column.getColumn(appEntityBaseTableName, "UNIQUE_ID"), apfDiscUserVsAAAUserRow.get("DISCOVERED_USER_ID"), QueryConstants.EQUAL);
		DataObject valueDataObject = CommonUtil.getPersistenceLite().get(appEntityBaseTableName,criteriaBaseTable);

		// Only the base table is fetched, so only attributes whose ATTRIBUTE_TABLE_NAME is that
		// table get entries.
		HashMap<Long,Object> attributeValues = getAttributeValues(attributesList, valueDataObject);
		return attributeValues;
	}

	/**
	 * Returning attribute values as hash-map based on the field source
	 *
	 * @param attributesList user attributes
	 * @param dataObjectValue dataObject Value for specific user id
	 */
	public static HashMap<Long, Object> getAttributeValues(HashSet<Long> attributesList, DataObject dataObjectValue)
	{
		// Looks up each attribute's table and column in APFAttributes and reads the value from the
		// first row of that table in dataObjectValue. For example, take attribute 7 with table T
		// and column C: if T is present and its first row has C, 7 maps to that value; if T is
		// present without C, 7 maps to null; if T is absent, key 7 is missing. On failure the map
		// built so far is returned.
		HashMap<Long,Object> attributeMap = new HashMap<>();
		try {
			List<String> tables = new ArrayList<>();
			tables.add("APFAttributes");
			DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"), attributesList.toArray(), QueryConstants.IN));
			Iterator<Row> attributes = dataObject.getRows("APFAttributes");
			while(attributes.hasNext())
			{
				Row attributeRow = attributes.next();
				Long attributeId = (Long) attributeRow.get(TemplateConstants.ATTRIBUTE_ID);
				String attributeTableName = (String) attributeRow.get("ATTRIBUTE_TABLE_NAME");
				if(dataObjectValue.containsTable(attributeTableName))
				{
					Row row = dataObjectValue.getFirstRow(attributeTableName);
					Object attributeValue = null;

					if (row.getColumns().contains((String) attributeRow.get("ATTRIBUTE_COLUMN_NAME")))
					{
						attributeValue = row.get((String) attributeRow.get("ATTRIBUTE_COLUMN_NAME"));
					}

					attributeMap.put(attributeId, attributeValue);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return attributeMap;
	}
}
