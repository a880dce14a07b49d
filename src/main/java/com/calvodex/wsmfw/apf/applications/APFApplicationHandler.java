/*
 * Converts a user's attribute values from one configured application to another by loading both
 * applications' user entities, reading the source user's row, and copying values along linking and
 * mapping attribute pairs from APFAttributeHandler. Each pair list alternates source and target
 * entries and is walked in steps of two. Which entry of a pair is read and which is written
 * depends on a direction chosen from the target application's type. Other methods build target
 * attribute lists for user creation or modification, where a target attribute covered by a pair
 * takes its value from the paired source column, and look up entity columns and next priority
 * values.
 */
package com.calvodex.wsmfw.apf.applications;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeDTO;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributesGenericProps;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.applications.attributes.service.APFAttributeHandler;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application handler class for all application actions
 */
public class APFApplicationHandler
{
	/**
	 * Used only by getEntity, which logs a failed lookup here before returning null.
	 */
	private static final Logger LOGGER = Logger.getLogger(APFApplicationHandler.class.getName());

	/**
	 * Resolves an app config id to its application id by reading the matching APFAppConfig row,
	 * and throws instead of returning null when no row matches.
	 */
	public static Long getApplicationIdFromAppConfigId(Long appConfigId)
	throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("APFAppConfig", criteria);
		if(dataObject.isEmpty())
		{
			throw new Exception("Invalid app config id");
		}
		Row appConfigRow = dataObject.getFirstRow("APFAppConfig");
		return (Long) appConfigRow.get("APP_ID");
	}

	/**
	 * Provides the target application object from the source application object
	 * using the available linked attributes among the two applications
	 *
	 * @param aaaUserId     Object Id of the object to be converted
	 * @param sourceAppConfigId Application Instance Id of source application
	 * @param targetAppConfigId Application Instance Id of target application
	 * @return Attribute details of the target application object
	 * @throws Exception
	 */
	public static List<APFAttribute> convertToTargetAppUserObject(Long aaaUserId, Long sourceAppConfigId, Long targetAppConfigId)
	throws Exception
	{
		// Passes every attribute of the target config's user entity as the required set, with
		// includeRequiredAttributesOnly false. Every linking and mapping pair is converted, and
		// any target attribute not written by a pair is appended afterwards with whatever value it
		// already carries.
		return convertToTargetAppUserObject(aaaUserId, sourceAppConfigId, targetAppConfigId, APFAttributeHandler.getAttributesByAppEntityId(APFApplicationUtil.getAppEntityId(targetAppConfigId, ApplicationConstants.APFEntityType.USER.getEntityTypeName())), false);
	}

	/**
	 * Provides the target application object from the source application object
	 * using the available linked attributes among the two applications
	 *
	 * @param aaaUserId     Object Id of the object to be converted
	 * @param sourceAppConfigId Application Instance Id of source application
	 * @param targetAppConfigId Application Instance Id of target application
	 * @param includeMappingAttributesOnly Currently not used.
	 * @return Attribute details of the target application object
	 * @throws Exception
	 */
	public static List<APFAttribute> convertToTargetAppUserObject(Long aaaUserId, Long sourceAppConfigId, Long targetAppConfigId, boolean includeMappingAttributesOnly)
	throws Exception
	{
		// Passing null for both the map and the flag makes the core method keep every pair and
		// append nothing. The null Boolean is never unboxed because the null map check at the
		// filter short-circuits first.
		return convertToTargetAppUserObject(aaaUserId, sourceAppConfigId, targetAppConfigId, (HashMap<Long, APFAttribute>) null, null);
	}

	/**
	 * Provides the target application object from the source application object
	 * using the available linked attributes among the two applications
	 *
	 * @param aaaUserId     Object Id of the object to be converted
	 * @param sourceAppConfigId Application Instance Id of source application
	 * @param targetAppConfigId Application Instance Id of target application
	 * @param requiredAttributes Attribute ID list of attributes whose values
	 * needed to be provided.
	 * @param includeRequiredAttributesOnly True - only provide mapped attributes
	 * whose source attribute is in requiredAttributes, plus the remaining
	 * attributes of requiredAttributes.
	 *
	 * False - provide values for mapped attributes and attributes provided in requiredAttributes<br>
	 *
	 * @return Attribute details of the target application object
	 * @throws Exception if requiredAttributes is empty or null
	 */
	public static List<APFAttribute> convertToTargetAppUserObject(Long aaaUserId, Long sourceAppConfigId, Long targetAppConfigId, List<Long> requiredAttributes, boolean includeRequiredAttributesOnly)
	throws Exception
	{
		// The required set is rejected up front because an empty map would silently give a
		// pair-only result with no filtering meaning.
		if(requiredAttributes == null || requiredAttributes.isEmpty())
		{
			throw new Exception("Attribute ID list cannot be empty or null");
		}
		// The id-to-attribute map from getAttributesById is consumed by the core method: entries
		// are removed as pairs fill them, and whatever remains is appended.
		return convertToTargetAppUserObject(aaaUserId, sourceAppConfigId, targetAppConfigId, APFAttributeHandler.getAttributesById(requiredAttributes), includeRequiredAttributesOnly);
	}
	/**
	 * Core conversion shared by the public overloads. requiredAttributes may be null, meaning no
	 * filter. When it is not null it is mutated in place.
	 */
	private static List<APFAttribute> convertToTargetAppUserObject(Long aaaUserId, Long sourceAppConfigId, Long targetAppConfigId, HashMap<Long, APFAttribute> requiredAttributes, Boolean includeRequiredAttributesOnly)
	throws Exception
	{
		List<Long> appConfigIds = new ArrayList<Long>();
		appConfigIds.add(sourceAppConfigId);
		appConfigIds.add(targetAppConfigId);
		// A single fetch covers both configs' user entities. The getRow lookups below then pick
		// the rows for each side out of this one DataObject.
		DataObject appEntityDetails = APFApplicationUtil.getAppEntityDetails(appConfigIds, Collections.singletonList(ApplicationConstants.APFEntityType.USER.getEntityTypeName()));

		Long targetAppId = (Long) appEntityDetails.getRow("APFAppConfig", new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), targetAppConfigId, QueryConstants.EQUAL)).get("APP_ID");
		Long sourceAppId = (Long) appEntityDetails.getRow("APFAppConfig", new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), sourceAppConfigId, QueryConstants.EQUAL)).get("APP_ID");
		// The target application's name is the only input that decides the conversion direction
		// below.
		String targetAppName = (String) appEntityDetails.getRow("APFApplications", new Criteria(Column.getColumn("APFApplications", "APP_ID"), targetAppId, QueryConstants.EQUAL)).get("APP_NAME");

		Row targetAppEntityRow = appEntityDetails.getRow("APFAppVsEntity", new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), targetAppId,QueryConstants.EQUAL));
		Row sourceAppEntityRow = appEntityDetails.getRow("APFAppVsEntity", new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), sourceAppId, QueryConstants.EQUAL));
		Long sourceAppEntityId = (Long)sourceAppEntityRow.get("APP_ENTITY_ID");
		Long targetAppEntityId = (Long)targetAppEntityRow.get("APP_ENTITY_ID");

		// The sync props row supplies the source's sync base table name, which only the directory
		// branch uses.
		Row sourceAppEntitySyncPropsRow = appEntityDetails.getRow("APFAppEntitySyncProps", new Criteria(Column.getColumn("APFAppEntitySyncProps", "APP_ENTITY_ID"), sourceAppEntityId, QueryConstants.EQUAL));

		int direction;
		int srcAttrIndex;
		int targetAttrIndex;
		Row sourceUserRow;


		// When the target is the directory app type, direction is 0 and each pair is read from its
		// second entry into its first. Otherwise, direction is 1 and each pair is read from its
		// first entry into its second.
		if(targetAppName.equals(ApplicationConstants.APFAppType.ZOHO_DIRECTORY.getAppTypeName()))
		{
			direction = 0;
			srcAttrIndex = 1;
			targetAttrIndex = 0;
			String syncBaseTableName = (String) sourceAppEntitySyncPropsRow.get("SYNC_BASE_TABLE_NAME");

			SelectQuery sourceUserQuery = new SelectQueryImpl(Table.getTable("APFDiscUserVsAAAUser"));
			// Joins the discovered-user link table to the source's sync base table, matching
			// DISCOVERED_USER_ID to UNIQUE_ID. This lets the source row be found by AAA user id
			// within the source config.
			sourceUserQuery.addJoin(new Join(Table.getTable("APFDiscUserVsAAAUser"), Table.getTable(syncBaseTableName), new String[]{"DISCOVERED_USER_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN));
			Criteria sourceUserCrit = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), aaaUserId, QueryConstants.EQUAL);
			sourceUserCrit = sourceUserCrit.and(new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), sourceAppConfigId,QueryConstants.EQUAL));
			sourceUserQuery.setCriteria(sourceUserCrit);
			sourceUserQuery.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", "MAPPING_ID"));
			sourceUserQuery.addSelectColumn(Column.getColumn(syncBaseTableName, "*"));
			// Only the first matching row is used, so if several discovered users link to the same
			// AAA user in this config, just one of them is converted.
			sourceUserRow = CommonUtil.getPersistence().get(sourceUserQuery).getFirstRow(syncBaseTableName);
		}
		else
		{
			direction = 1;
			srcAttrIndex = 0;
			targetAttrIndex = 1;
			// In the other direction the source data is the AaaUser row itself, looked up by
			// USER_ID.
			sourceUserRow = CommonUtil.getPersistence().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), aaaUserId, QueryConstants.EQUAL)).getFirstRow("AaaUser");
		}

		List<APFAttribute> convertedUser = new ArrayList<APFAttribute>();
		// The pair lists are always fetched for the side that is not the directory: the source
		// config and entity when the direction is 0, the target's when it is 1.
		Map<String, List<APFAttribute>> linkingAndMappingAttributes = APFAttributeHandler.getLinkingAndMappingAttributes(direction == 0 ? sourceAppConfigId : targetAppConfigId, direction == 0 ? sourceAppEntityId : targetAppEntityId, direction);
		List<APFAttribute> conversionAttributes = linkingAndMappingAttributes.get("LinkingAttribute");
		// Appending onto the returned linking list puts linking pairs first and mapping pairs
		// after, in one flat list. Every pair is two consecutive entries.
		conversionAttributes.addAll(linkingAndMappingAttributes.get("MappingAttributes"));

		APFAttribute srcAppAttr;
		APFAttribute targetAppAttr;
		Long sourceAppAttributeId;
		Long targetAppAttributeId;

		// With entries [a0,a1,b0,b1] and direction 1, the loop reads a0 into a1, then b0 into b1,
		// and stops when the source index reaches 4. With direction 0 it starts at index 1, reads
		// a1 into a0, then b1 into b0, and stops at 5.
		while(srcAttrIndex < conversionAttributes.size())
		{
			srcAppAttr = conversionAttributes.get(srcAttrIndex);
			targetAppAttr = conversionAttributes.get(targetAttrIndex);
			sourceAppAttributeId = srcAppAttr.getAttributeId();
			targetAppAttributeId = targetAppAttr.getAttributeId();
			// The value is read from the source row by the source attribute's column name. The
			// target attribute object is updated in place and flagged as a mapping attribute.
			Object value = sourceUserRow.get(srcAppAttr.getAttributeColumnName());
			targetAppAttr.setAttributeValue(value);
			targetAppAttr.setMappingAttribute(true);
			// A pair is kept when there is no filter, the filter flag is off, or the source
			// attribute id is in the required set. A kept target's id is removed from the set so
			// it is not appended a second time below.
			if(requiredAttributes == null || !includeRequiredAttributesOnly || requiredAttributes.containsKey(sourceAppAttributeId))
			{
				convertedUser.add(targetAppAttr);
				if(requiredAttributes != null)
				{
					requiredAttributes.remove(targetAppAttributeId);
				}
			}
			srcAttrIndex += 2;
			targetAttrIndex += 2;
		}

		// Leftover required attributes are appended unchanged, so their values are whatever their
		// objects held when they were fetched.
		if(requiredAttributes != null && !requiredAttributes.isEmpty())
		{
			convertedUser.addAll(requiredAttributes.values());
		}
		return convertedUser;
	}

	/**
	 * Builds a map from source attribute name to the ids of the target attributes it feeds, always
	 * in direction 1 for the target config's user entity. One source name can map to several
	 * target ids. For example, pairs (mail→t1) and (mail→t2) give mail→[t1, t2]. Mapping pairs are
	 * added before linking pairs, which sets the order inside each id list.
	 */
	public static HashMap<String, List<Long>> convertToTargetAppUserAttribute(Long targetAppConfigId) throws Exception {
		HashMap<String, List<Long>> targetAppAttributes = new HashMap<>();

		APFAttributesGenericProps attrManager = new APFAttributesGenericProps();
		int direction = 1;
		Map<String, List<APFAttribute>> attributes = attrManager.getLinkingAndMappingAttributes(
				targetAppConfigId, APFApplicationUtil.getAppEntityId(targetAppConfigId, ApplicationConstants.APFEntityType.USER.getEntityTypeName()), direction);
		List<APFAttribute> linkingAndMappingAttributes = new ArrayList<APFAttribute>();
		linkingAndMappingAttributes.addAll(attributes.get("MappingAttributes"));
		linkingAndMappingAttributes.addAll(attributes.get("LinkingAttribute"));

		int srcAttrIndex = 0;
		int targetAttrIndex = 1;
		while (srcAttrIndex < linkingAndMappingAttributes.size()) {
			APFAttribute srcAppAttr = linkingAndMappingAttributes.get(srcAttrIndex);
			APFAttribute targetAppAttr = linkingAndMappingAttributes.get(targetAttrIndex);

			List<Long> attributeIdList = new ArrayList<>();
			// An existing list is extended in place, and the put below stores that same list
			// again. A new name gets a fresh one-element list.
			if (targetAppAttributes.containsKey(srcAppAttr.getAttributeName())) {
				attributeIdList = targetAppAttributes.get(srcAppAttr.getAttributeName());
				attributeIdList.add(targetAppAttr.getAttributeId());
			}else {
				attributeIdList.add(targetAppAttr.getAttributeId());
			}
			targetAppAttributes.put(srcAppAttr.getAttributeName(), attributeIdList);
			srcAttrIndex += 2;
			targetAttrIndex += 2;
		}
		return targetAppAttributes;
	}

	/**
	 * Returns a DTO for each requested attribute row. Only attributes flagged true in
	 * requiredAttributes get a value fetched; false ones are returned without one. Mapping pairs
	 * are fetched for each attribute's entity on every iteration, without caching, and linking
	 * pairs are not consulted.
	 */
	public static List<APFAttributeDTO> getTargetAttributesForModification(Long aaaUserId,
			Long targetAppConfigId, HashMap<Long, Boolean> requiredAttributes) throws Exception {
		List<APFAttributeDTO> apfAttributes = new ArrayList<>();
		Iterator<Row> attributeRows = APFAttributeHandler.getAttributeRow(requiredAttributes.keySet().toArray());
		int direction = 1;
		while (attributeRows.hasNext()) {
			Row attriRow = attributeRows.next();
			APFAttributeDTO apfAttribute = new APFAttributeDTO(attriRow);
			Boolean isAttrActive = requiredAttributes.get(apfAttribute.getAttributeId());
			if(isAttrActive) {
				Map<String, List<APFAttribute>> linkingAndMappingAttributes = APFAttributeHandler.getLinkingAndMappingAttributes(
						targetAppConfigId,apfAttribute.getAppEntityId(), direction);
				List<APFAttribute> mappingAttributes = linkingAndMappingAttributes
						.getOrDefault("MappingAttributes", new ArrayList<APFAttribute>());
				String tableName = apfAttribute.getAttributeTableName();
				String tableCoumn = apfAttribute.getAttributeColumnName();
				boolean isMappedAttr = false;
				// Even indexes hold source attributes and odd indexes hold their targets. If this
				// attribute is the target of a pair, its value is read from the AaaUser column of
				// the paired source instead of its own table and column.
				for (int i = 0; i < mappingAttributes.size(); i+=2) {
					APFAttribute srcAttrib = mappingAttributes.get(i);
					APFAttribute targetAttrib = mappingAttributes.get(i+1);
					if (apfAttribute.getAttributeId().equals(targetAttrib.getAttributeId())) {
						tableName = "AaaUser";
						tableCoumn = srcAttrib.getAttributeColumnName();
						isMappedAttr = true;
						break;
					}
				}
				Object value = APFAttributeHandler.getAttributeValue(aaaUserId, targetAppConfigId, apfAttribute.getAppEntityId(),
						tableName, tableCoumn, isMappedAttr);
				apfAttribute.setAttributeValue(value);
			}
			apfAttributes.add(apfAttribute);
		}
		return apfAttributes;
	}

	/**
	 * Returns the named APFEntity column for the app entity, reached through its APFAppVsEntity
	 * row. It returns null when no row matches or when any exception occurs, which is logged. The
	 * column's value must be a String, because of the cast.
	 */
	public static String getEntity(Long appEntityId, String columnName) {
		try {
			Criteria entityCrit = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL);
			SelectQuery query = DBUtil.getJoinQuery("APFAppVsEntity", "APFEntity", "ENTITY_ID", "ENTITY_ID", Join.INNER_JOIN, entityCrit);
			query.addSelectColumn(Column.getColumn("APFEntity", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("APFEntity", columnName));
			DataObject entityDO = CommonUtil.getPersistence().get(query);
			Row entityRow = entityDO.getFirstRow("APFEntity");
			if (entityRow == null) {
				return null;
			}
			return (String) entityRow.get(columnName);
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error occurred while getting the app entity :: " + e.getMessage(), e);
		}
		return null;
	}

	public static int getNextAppPriority() throws Exception {
		// Delegates with the APP_PRIORITY key, so the result comes from APFApplicationUtil's
		// shared priority lookup.
		int nextPriority = APFApplicationUtil.getNextPriorityValue("APP_PRIORITY");
		return nextPriority;
	}

	public static int getNextAppAttributePriority() throws Exception {
		// Same lookup as getNextAppPriority, keyed by APP_ATTRIBUTE_PRIORITY.
		int nextPriority = APFApplicationUtil.getNextPriorityValue("APP_ATTRIBUTE_PRIORITY");
		return nextPriority;
	}

	/**
	 * Builds DTOs for the requested attributes of a new user. Pair lists are cached per app entity
	 * in entityMapping, so each entity is queried once. Linking pairs are checked before mapping
	 * pairs, and the first match wins. Unmapped attributes are added directly without a value.
	 * Mapped ones are handed, keyed by source column, to getUDAttributeValues together with
	 * apfAttributes.
	 */
	public static List<APFAttributeDTO> getTargetAttributesForCreation(Long aaaUserId, Long targetAppConfigId,
			HashMap<Long, Boolean> requiredAttributes) throws Exception {
		List<APFAttributeDTO> apfAttributes = new ArrayList<>();
		Iterator<Row> attributeRows = APFAttributeHandler.getAttributeRow(requiredAttributes.keySet().toArray());
		int direction = 1;
		HashMap<String, APFAttributeDTO> mapTableAttributeCol = new HashMap<String, APFAttributeDTO>();
		ArrayList<String> tableColumns = new ArrayList<>();
		HashMap<Long, Map<String, List<APFAttribute>>> entityMapping = new HashMap<>();
		while (attributeRows.hasNext()) {
			Row attriRow = attributeRows.next();
			APFAttributeDTO apfAttribute = new APFAttributeDTO(attriRow);
			List<APFAttribute> mappingAttributes = null;
			List<APFAttribute> linkingAttributes = null;
			if (entityMapping.containsKey(apfAttribute.getAppEntityId())) {
				mappingAttributes = entityMapping.get(apfAttribute.getAppEntityId())
						.getOrDefault("MappingAttributes", new ArrayList<APFAttribute>());
				linkingAttributes = entityMapping.get(apfAttribute.getAppEntityId())
						.getOrDefault("LinkingAttribute", new ArrayList<APFAttribute>());
			}else {
				Map<String, List<APFAttribute>> linkingAndMappingAttributes = APFAttributeHandler.getLinkingAndMappingAttributes(
						targetAppConfigId,apfAttribute.getAppEntityId(), direction);
				mappingAttributes = linkingAndMappingAttributes
						.getOrDefault("MappingAttributes", new ArrayList<APFAttribute>());
				linkingAttributes = linkingAndMappingAttributes
						.getOrDefault("LinkingAttribute", new ArrayList<APFAttribute>());
				entityMapping.put(apfAttribute.getAppEntityId(), linkingAndMappingAttributes);
			}

			Boolean isAttributeMapped = false;
			for (int i = 0; i < linkingAttributes.size(); i+=2) {
				APFAttribute srcLinkingAttrib = linkingAttributes.get(i);
				APFAttribute targetLinkingAttrib = linkingAttributes.get(i+1);
				if (apfAttribute.getAttributeId().equals(targetLinkingAttrib.getAttributeId())) {
					String tableColumn = srcLinkingAttrib.getAttributeColumnName();
					// Keyed by source column name, so a later attribute sharing one source column
					// is filled by its own call instead of replacing the earlier one.
					addMappedAttribute(aaaUserId, tableColumn, apfAttribute, tableColumns, mapTableAttributeCol, apfAttributes);
					isAttributeMapped =true;
					break;
				}
			}
			// Mapping pairs are searched only when no linking pair targeted this attribute.
			if (!isAttributeMapped) {
				for (int j = 0; j < mappingAttributes.size(); j+=2) {
					APFAttribute srcAttrib = mappingAttributes.get(j);
					APFAttribute targetAttrib = mappingAttributes.get(j+1);
					if (apfAttribute.getAttributeId().equals(targetAttrib.getAttributeId())) {
						String tableColumn = srcAttrib.getAttributeColumnName();
						addMappedAttribute(aaaUserId, tableColumn, apfAttribute, tableColumns, mapTableAttributeCol, apfAttributes);
						isAttributeMapped =  true;
						break;
					}
				}
			}
			if (!isAttributeMapped) {
				apfAttributes.add(apfAttribute);
			}
		}
		// A single batched call covers every distinct source column collected, each with the first
		// attribute queued for it.
		APFAttributeHandler.getUDAttributeValues(aaaUserId, tableColumns, mapTableAttributeCol, apfAttributes);
		return apfAttributes;
	}

	/**
	 * mapTableAttributeCol holds one DTO per source column. The first attribute for a column is
	 * queued for the final batch, and a later one with the same column is fetched at once through
	 * a one-entry call. For example, if X and Y both come from column C, X is queued and Y is
	 * fetched immediately.
	 */
	private static void addMappedAttribute(Long aaaUserId, String tableColumn, APFAttributeDTO apfAttribute,
			ArrayList<String> tableColumns, HashMap<String, APFAttributeDTO> mapTableAttributeCol,
			List<APFAttributeDTO> apfAttributes) throws Exception {
		if (mapTableAttributeCol.containsKey(tableColumn)) {
			HashMap<String, APFAttributeDTO> singleAttributeCol = new HashMap<String, APFAttributeDTO>();
			singleAttributeCol.put(tableColumn, apfAttribute);
			APFAttributeHandler.getUDAttributeValues(aaaUserId, new ArrayList<String>(Collections.singletonList(tableColumn)), singleAttributeCol, apfAttributes);
		} else {
			tableColumns.add(tableColumn);
			mapTableAttributeCol.put(tableColumn, apfAttribute);
		}
	}
}
