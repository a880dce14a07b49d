/*
 * Fills a template's components with one user's stored attribute values, tagged "NATIVE".
 * applyNativeValues first gathers the attribute IDs named in every component's app list.
 * getUserAttributeValues then maps the AAA user to a discovered user row in the primary app
 * config's user base table. getAttributeValues reads each attribute's column from that row, and
 * handleSpecialAttributes replaces some values with group lists from getMemberList or
 * getPrimaryGroup, or with strings. Errors are logged, never thrown, so callers get empty or
 * partial results instead of an exception.
 */
package com.calvodex.wsmfw.apf.templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.calvodex.ads.fw.common.templates.TemplateComponent;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFTemplateNativeHandler {
	private static final Logger LOGGER = Logger.getLogger(APFTemplateNativeHandler.class.getName());

	/**
	 * Delegates with the template's component container and its primaryAppId field.
	 */
	public static void applyNativeValues(APFTemplate template, Long userId, Long primaryAppConfigID) {
		ADSTemplateComponentContainer componentContainer = template.getTemplateComponentContainer();
		applyNativeValues(componentContainer, userId, template.primaryAppId, primaryAppConfigID);
	}

	/**
	 * Works in two passes so one database lookup serves every component: first it collects a
	 * deduplicated set of attribute IDs, then it hands the same ID-to-value map to each component.
	 * Any exception stops the whole run and is only logged, so components not yet reached stay
	 * unchanged.
	 */
	public static void applyNativeValues(ADSTemplateComponentContainer componentContainer, Long userId, Long primaryAppId, Long primaryAppConfigId) {
		try {
			HashSet<Long> attributesList = new HashSet<Long>();
			for (TemplateComponent templateComponent : componentContainer.values()) {
				// The cast requires every component's service to return
				// APFTemplateComponentFields.
				ArrayList<JSONObject> appList = ((APFTemplateComponentFields) (templateComponent.getTemplateComponentService().getTemplateComponentFields(templateComponent))).appList;
				for (JSONObject jsonObject : appList) {
					// App entries without ATTRIBUTES add nothing.
					if (jsonObject.has("ATTRIBUTES")) {
						JSONArray attributes = jsonObject.getJSONArray("ATTRIBUTES");
						for (Object attribute : attributes) {
							Object attributeId = ((JSONObject) attribute).get("ATTRIBUTE_ID");
							// The set drops IDs shared by several components, and the cast needs
							// each ATTRIBUTE_ID to already be held as a Long.
							attributesList.add((Long) attributeId);
						}
					}
				}
			}

			HashMap<Long, Object> attributeValues = getUserAttributeValues(userId, attributesList, primaryAppId, primaryAppConfigId);

			// Runs only after all values are resolved, so each component sees the full map.
			for (TemplateComponent templateComponent : componentContainer.values()) {
				((APFTemplateComponentService) templateComponent.getTemplateComponentService()).setAttributeValue(templateComponent, attributeValues, "NATIVE");
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while applyNativeValues " + e.getMessage(), e);
		}
	}


	/**
	 * Does two lookups: the APFDiscUserVsAAAUser row matching both the AAA user and the app config
	 * gives DISCOVERED_USER_ID, and that ID is the UNIQUE_ID of the user's row in the config's
	 * user entity base table.
	 */
	private static HashMap<Long, Object> getUserAttributeValues(Long userId, HashSet<Long> attributesList, Long primaryAppId, Long primaryAppConfigID) throws Exception {
		String appEntityBaseTableName = APFApplicationUtil.getAppEntity(primaryAppConfigID, ApplicationConstants.APFEntityType.USER).getBaseTableName();
		Criteria aaaUserCriteria = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), userId, QueryConstants.EQUAL);
		Criteria appConfigCriteria = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), primaryAppConfigID, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistenceLite().get("APFDiscUserVsAAAUser", aaaUserCriteria.and(appConfigCriteria));
		// Only the first matching mapping row is used.
		Row apfDiscUserVsAAAUserRow = dataObject.getFirstRow("APFDiscUserVsAAAUser");
		Criteria criteriaBaseTable = new Criteria(Column.getColumn(appEntityBaseTableName, "UNIQUE_ID"), apfDiscUserVsAAAUserRow.get("DISCOVERED_USER_ID"), QueryConstants.EQUAL);
		// Attributes whose table is not in this DataObject get no entry in the returned map.
		DataObject valueDataObject = CommonUtil.getPersistenceLite().get(appEntityBaseTableName, criteriaBaseTable);

		HashMap<Long, Object> attributeValues = getAttributeValues(attributesList, valueDataObject);

		return attributeValues;
	}

	/**
	 * Lists the groups a user belongs to. Membership rows link a group (FRONTLINK_OBJECT_ID) to a
	 * member (BACKLINK_OBJECT_ID), and the member type must be the AD directory app's user entity.
	 * Each group becomes a map of its detail columns. On error the list built so far, often empty,
	 * is returned.
	 */
	public static ArrayList<HashMap> getMemberList(Long userId) {
		ArrayList<HashMap> memberList = new ArrayList<>();

		try {
			Long appId = APFApplicationUtil.getAppIdByName(ApplicationConstants.APFAppType.AD_DIRECTORY.getAppTypeName());
			// Only the first entity is used below, so at least one must exist; otherwise get(0)
			// throws and an empty list is returned.
			List<APFAppEntity> appEntities = APFApplicationUtil.getAppEntitiesFromAppIdList(Collections.singletonList(appId), ApplicationConstants.APFEntityType.USER);

			SelectQuery query = new SelectQueryImpl(new Table("APFDiscADGroupDetails"));
			// The inner join leaves out groups that have no membership row for this user.
			query.addJoin(new Join(new Table("APFDiscADGroupDetails"), new Table("APFDiscADGroupMemberDetails"), new String[]{"UNIQUE_ID"}, new String[]{"FRONTLINK_OBJECT_ID"}, Join.INNER_JOIN));

			query.addSelectColumn(Column.getColumn("APFDiscADGroupMemberDetails", "*"));
			query.addSelectColumn(new Column("APFDiscADGroupDetails", "GROUP_NAME"));
			query.addSelectColumn(new Column("APFDiscADGroupDetails", "GROUP_SCOPE"));
			query.addSelectColumn(new Column("APFDiscADGroupDetails", "UNIQUE_ID"));
			query.addSelectColumn(new Column("APFDiscADGroupDetails", "DISTINGUISHED_NAME"));
			query.addSelectColumn(new Column("APFDiscADGroupDetails", "SID_STRING"));
			query.addSelectColumn(new Column("APFDiscADGroupDetails", "GROUP_TYPE"));

			Criteria criteria = new Criteria(Column.getColumn("APFDiscADGroupMemberDetails", "BACKLINK_OBJECT_ID"), userId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("APFDiscADGroupMemberDetails", "BACKLINK_OBJECT_TYPE"), appEntities.get(0).getAppEntityId(), QueryConstants.EQUAL);
			query.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistenceLite().get(query);

			Iterator<Row> rows = dataObject.getRows("APFDiscADGroupDetails");
			while (rows.hasNext()) {
				Row row = rows.next();
				HashMap<Object, Object> groupData = new HashMap<>();

				groupData.put("GROUP_NAME", row.get("GROUP_NAME"));
				groupData.put("GROUP_SCOPE", row.get("GROUP_SCOPE"));
				groupData.put("UNIQUE_ID", row.get("UNIQUE_ID"));
				groupData.put("DISTINGUISHED_NAME", row.get("DISTINGUISHED_NAME"));
				groupData.put("SID_STRING", row.get("SID_STRING"));
				groupData.put("GROUP_TYPE", row.get("GROUP_TYPE"));
				// GROUP_ID repeats UNIQUE_ID, so callers can read either key.
				groupData.put("GROUP_ID", row.get("UNIQUE_ID"));

				memberList.add(groupData);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred " + e.getMessage(), e);
		}
		return memberList;
	}

	/**
	 * Same query as getMemberList, plus the IS_PRIMARY_GROUP_LINK = TRUE filter, so only the
	 * user's primary group links are returned.
	 */
	public static ArrayList<HashMap> getPrimaryGroup(Long userId) {
		ArrayList<HashMap> primaryGroupList = new ArrayList<>();

		try {
			Long appId = APFApplicationUtil.getAppIdByName(ApplicationConstants.APFAppType.AD_DIRECTORY.getAppTypeName());
			List<APFAppEntity> appEntities = APFApplicationUtil.getAppEntitiesFromAppIdList(Collections.singletonList(appId), ApplicationConstants.APFEntityType.USER);

			SelectQuery query = new SelectQueryImpl(new Table("APFDiscADGroupDetails"));
			query.addJoin(new Join(new Table("APFDiscADGroupDetails"), new Table("APFDiscADGroupMemberDetails"), new String[]{"UNIQUE_ID"}, new String[]{"FRONTLINK_OBJECT_ID"}, Join.INNER_JOIN));

			query.addSelectColumn(Column.getColumn("APFDiscADGroupMemberDetails", "*"));
			query.addSelectColumn(new Column("APFDiscADGroupDetails", "GROUP_NAME"));
			query.addSelectColumn(new Column("APFDiscADGroupDetails", "GROUP_SCOPE"));
			query.addSelectColumn(new Column("APFDiscADGroupDetails", "UNIQUE_ID"));
			query.addSelectColumn(new Column("APFDiscADGroupDetails", "DISTINGUISHED_NAME"));
			query.addSelectColumn(new Column("APFDiscADGroupDetails", "SID_STRING"));
			query.addSelectColumn(new Column("APFDiscADGroupDetails", "GROUP_TYPE"));

			Criteria criteria = new Criteria(Column.getColumn("APFDiscADGroupMemberDetails", "BACKLINK_OBJECT_ID"), userId, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("APFDiscADGroupMemberDetails", "IS_PRIMARY_GROUP_LINK"), Boolean.TRUE, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("APFDiscADGroupMemberDetails", "BACKLINK_OBJECT_TYPE"), appEntities.get(0).getAppEntityId(), QueryConstants.EQUAL);
			query.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistenceLite().get(query);
			Iterator<Row> rows = dataObject.getRows("APFDiscADGroupDetails");
			while (rows.hasNext()) {
				Row row = rows.next();
				HashMap<Object, Object> groupData = new HashMap<>();

				groupData.put("GROUP_NAME", row.get("GROUP_NAME"));
				groupData.put("GROUP_SCOPE", row.get("GROUP_SCOPE"));
				groupData.put("UNIQUE_ID", row.get("UNIQUE_ID"));
				groupData.put("DISTINGUISHED_NAME", row.get("DISTINGUISHED_NAME"));
				groupData.put("SID_STRING", row.get("SID_STRING"));
				groupData.put("GROUP_TYPE", row.get("GROUP_TYPE"));
				groupData.put("GROUP_ID", row.get("UNIQUE_ID"));

				primaryGroupList.add(groupData);
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred " + e.getMessage(), e);
		}
		return primaryGroupList;
	}


	/**
	 * Returns a value that replaces the plain column value, or null for no replacement. memberOf
	 * on APFDiscADUserDetails returns its group list even when empty. primaryGroupID returns a
	 * list only when it is non-empty. The three SDPOD flags return the column as a String, so
	 * Boolean true becomes "true". Every other attribute, and any error, gives null.
	 */
	public static Object handleSpecialAttributes(Row attributeRow, Row attributeTableRow) {
		try {
			String attributeName = attributeRow.get("ATTRIBUTE_NAME").toString();
			String attributeTableName = attributeRow.get("ATTRIBUTE_TABLE_NAME").toString();
			String attributeColumnName = attributeRow.get("ATTRIBUTE_COLUMN_NAME").toString();
			if (attributeName.equals("memberOf") && attributeTableName.equals("APFDiscADUserDetails")) {
				return getMemberList((Long) attributeTableRow.get("UNIQUE_ID"));
			} else if (attributeName.equals("primaryGroupID") && attributeTableName.equals("APFDiscADUserDetails")) {
				ArrayList<HashMap> primaryGroupList = getPrimaryGroup((Long) attributeTableRow.get("UNIQUE_ID"));
				if (!primaryGroupList.isEmpty()) {
					return primaryGroupList;
				}
			} else if (attributeTableName.equals("APFDiscSDPODUserDetails") && (attributeName.equals("is_technician") || attributeName.equals("is_login_user") || attributeName.equals("is_vip_user"))) {
			    // Keeps null as null instead of letting String.valueOf turn it into "null".
			    if (attributeTableRow.get(attributeColumnName) == null) {
					return null;
				} else {
					return String.valueOf(attributeTableRow.get(attributeColumnName));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred " + e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Loads the APFAttributes rows for all requested IDs with one IN query. For each row whose
	 * ATTRIBUTE_TABLE_NAME is present in dataObjectValue, it reads ATTRIBUTE_COLUMN_NAME from that
	 * table's first row. Example: ID 7 naming memberOf in APFDiscADUserDetails maps to that user's
	 * list of group maps. An ID whose table is absent gets no key, and an ID whose column is
	 * absent maps to null. On error the map built so far is returned.
	 */
	public static HashMap<Long, Object> getAttributeValues(HashSet<Long> attributesList, DataObject dataObjectValue) {
		HashMap<Long, Object> attributeMap = new HashMap<>();

		try {
			List<String> tables = new ArrayList<>();
			tables.add("APFAttributes");
			// Fetch attribute info
			DataObject dataObject = CommonUtil.getPersistenceLite().get(tables, new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"), attributesList.toArray(), QueryConstants.IN));
			Iterator<Row> attributes = dataObject.getRows("APFAttributes");

			// Iterate through the attributes
			while (attributes.hasNext()) {
				Row attributeRow = attributes.next();
				Long attributeId = (Long) attributeRow.get("ATTRIBUTE_ID");

				String attributeTableName = (String) attributeRow.get("ATTRIBUTE_TABLE_NAME");
				if (dataObjectValue.containsTable(attributeTableName)) {
					Row row = dataObjectValue.getFirstRow(attributeTableName);
					Object attributeValue = null;
					// The column is read only when the row has it; otherwise the value stays null
					// unless special handling supplies one.
					if (row.getColumns().contains((String) attributeRow.get("ATTRIBUTE_COLUMN_NAME"))) {
						attributeValue = row.get((String) attributeRow.get("ATTRIBUTE_COLUMN_NAME"));
					}
					// A non-null special value wins over the raw column value.
					if (handleSpecialAttributes(attributeRow, row) != null) {
						attributeValue = handleSpecialAttributes(attributeRow, row);
						attributeMap.put(attributeId, attributeValue);
					}
					// Records every attribute whose table was found, including null values.
					attributeMap.put(attributeId, attributeValue);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred " + e.getMessage(), e);
		}
		return attributeMap;
	}
}
