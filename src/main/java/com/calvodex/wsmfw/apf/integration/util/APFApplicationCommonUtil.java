/*
 * Static helpers that read APF application configuration data through select queries and turn the
 * rows into entity, attribute and config objects, plus a few cache-backed helpers. Most lookups
 * start from an app config ID. getAppID maps that ID to the APP_ID of its APFAppConfig row, and
 * getAppEntityDetails then uses that APP_ID to find the linked entities. getAppEntities instead
 * joins outward from the config row itself. Job statuses share one global cache hash named
 * RUNNING_JOBS, keyed by job ID. App configs are cached in serialized form in account scope and
 * reloaded on a miss, and new configs get priorities one above the current maximum.
 */
package com.calvodex.wsmfw.apf.integration.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheMetaData;
import com.calvodex.ads.fw.common.cache.CacheMetaData.CacheScope;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeInterface;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributesGenericProps;
import com.calvodex.wsmfw.apf.applications.attributes.enums.AttributeType;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.integration.bean.APFAppConfig;
import com.calvodex.wsmfw.apf.util.APFCommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class APFApplicationCommonUtil {

	/**
	 * Name of the global cache hash whose fields are job IDs and whose values are one of the two
	 * status strings below.
	 */
	private static final String RUNNING_JOBS = "RUNNING_JOBS";

	/**
	 * Status values stored in RUNNING_JOBS; isJobRunning and isJobReRunning compare against them
	 * by exact string equality.
	 */
	private static final String STATUS_RUNNING = "RUNNING";
	private static final String STATUS_RE_RUN = "RE_RUNNING";

	/**
	 * Resolves the name to an APFEntityType first, then delegates; the result is an APP_ENTITY_ID,
	 * or null when the config has no entity of that type.
	 */
	public static Long getAppEntityId(Long appConfigId, String entityName) throws Exception {
		return getAppEntityId(appConfigId, ApplicationConstants.APFEntityType.getEntityType(entityName));
	}

	public static Long getAppEntityId(Long appConfigId, ApplicationConstants.APFEntityType apfEntity) throws Exception {
		// The list comes back sorted by ENTITY_ID ascending, so with several matching rows the one
		// with the lowest entity ID is returned.
		List<APFAppEntity> appEntityList = getAppEntities(appConfigId, Collections.singletonList(apfEntity));
		return appEntityList.isEmpty() ? null : appEntityList.get(0).getAppEntityId();
	}

	/**
	 * Keeps the order of getAppEntities; a null or empty type list returns the IDs of all entities
	 * of the config.
	 */
	public static List<Long> getAppEntitiesIdList(Long appConfigId, List<ApplicationConstants.APFEntityType> apfEntityTypes) throws APFException {
		List<APFAppEntity> appEntities = getAppEntities(appConfigId, apfEntityTypes);
		return appEntities.stream()
				.map(APFAppEntity::getAppEntityId)
				.collect(Collectors.toList());
	}

	/**
	 * Looks up APP_ID by an exact APP_NAME match and reads only the single row that getRow yields
	 * from the result.
	 */
	public static Long getAppIdByName(String appName) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("APFApplications"));
		sq.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));

		Criteria criteria = new Criteria(Column.getColumn("APFApplications", "APP_NAME"), appName, QueryConstants.EQUAL);
		sq.setCriteria(criteria);

		DataObject dataObject = CommonUtil.getPersistence().get(sq);
		Row appRow = dataObject.getRow("APFApplications");
		return (Long) appRow.get("APP_ID");
	}

	/**
	 * Method to get app entities by APF application configuration ID
	 *
	 * @param appConfigId APF application config ID
	 * @return list of APF application entities
	 */
	public static List<APFAppEntity> getAppEntities(Long appConfigId) throws APFException {
		// Passing null skips the entity-type filter, so every linked entity is returned.
		return getAppEntities(appConfigId, null);
	}

	public static APFAppEntity getAppEntity(Long appConfigId, ApplicationConstants.APFEntityType apfEntityType) throws APFException {
		// An empty result makes get(0) throw IndexOutOfBoundsException, which is not wrapped in
		// APFException.
		return getAppEntities(appConfigId, Arrays.asList(apfEntityType)).get(0);
	}

	/**
	 * Method to get app entities by APF application configuration ID and APF entity names
	 *
	 * @param appConfigId   APF application config ID
	 * @param apfEntityTypes list of APF entity types
	 * @return list of APF application entities
	 */
	public static List<APFAppEntity> getAppEntities(Long appConfigId, List<ApplicationConstants.APFEntityType> apfEntityTypes) throws APFException {
		try {
			List<APFAppEntity> entities = new ArrayList<>();

			SelectQuery sq = new SelectQueryImpl(Table.getTable("APFAppConfig"));
			// All columns are selected so that each APFAppEntity can read its entity and
			// sync-props rows from the shared data object.
			sq.addSelectColumn(Column.getColumn(null, "*"));

			// Config and entity links are joined on APP_ID, so every entity of the config's
			// application is reached.
			Join appVsEntityJoin = new Join("APFAppConfig", "APFAppVsEntity", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.LEFT_JOIN);
			sq.addJoin(appVsEntityJoin);

			Join fetchEntityJoin = new Join("APFAppVsEntity", "APFEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.LEFT_JOIN);
			sq.addJoin(fetchEntityJoin);

			// Because this is also a left join, an entity without an APFAppEntitySyncProps row
			// still appears in the result.
			Join syncPropsJoin = new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.LEFT_JOIN);
			sq.addJoin(syncPropsJoin);

			Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
			if (apfEntityTypes != null && !apfEntityTypes.isEmpty()) {
				Criteria entityCrit = null;
				// A single type is matched with EQUAL on ENTITY_NAME; several types are matched
				// with one IN over all their names.
				if (apfEntityTypes.size() == 1) {
					entityCrit = new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"), apfEntityTypes.get(0).getEntityTypeName(), QueryConstants.EQUAL);
				} else {
					String[] entityNamesArray = apfEntityTypes.stream().map(ApplicationConstants.APFEntityType::getEntityTypeName).toArray(String[]::new);
					criteria = criteria.and(Column.getColumn("APFEntity", "ENTITY_NAME"), entityNamesArray, QueryConstants.IN);
				}
				criteria = criteria.and(entityCrit);
			}

			sq.setCriteria(criteria);

			// Ascending ENTITY_ID order is what getAppEntityId and getAppEntity rely on when they
			// take the first element.
			sq.addSortColumn(new SortColumn(Column.getColumn("APFEntity", "ENTITY_ID"), true));

			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			// Without a type filter the result is empty only when no APFAppConfig row matched,
			// because the left joins keep the config row even with no entities. With a type filter
			// an existing config with no matching entity yields an empty list instead.
			if (dataObject.isEmpty()) {
				if (apfEntityTypes != null && !apfEntityTypes.isEmpty() && getAppID(appConfigId) != null) {
					return entities;
				}
				throw new APFException("Invalid app config ID");
			}

			// Builds one APFAppEntity per APFAppVsEntity row, and each one receives the whole data
			// object so it can find its own joined rows.
			Iterator appVsEntityItr = dataObject.getRows("APFAppVsEntity");
			while (appVsEntityItr.hasNext()) {
				Row appVsEntityRow = (Row) appVsEntityItr.next();
				Long entityId = (Long) appVsEntityRow.get("ENTITY_ID");
				entities.add(new APFAppEntity(entityId, dataObject, appVsEntityRow.getLong("APP_ENTITY_ID")));
			}

			return entities;
		} catch (APFException apfException) {
			throw apfException;
		} catch (Exception e) {
			throw new APFException("Exception while getting app entity list", e);
		}
	}

	/**
	 * @param appConfgID
	 * @return return Map with key as App Entity ID and values as Entity Details Like Entity Name, Base Table Name, Sync Table Name, Buffer Table Name
	 * @throws Exception
	 */
	public static Map<Long, JSONObject> getAppEntityDetails(Long appConfgID) throws Exception {
		return getAppEntityDetails(appConfgID, null);
	}

	/**
	 * @param appConfigID
	 * @param appEntityIDs
	 * @return return Map with key as App Entity ID and values as Entity Details Like Entity Name, Base Table Name, Sync Table Name, Buffer Table Name
	 * @throws Exception
	 */
	public static Map<Long, JSONObject> getAppEntityDetails(Long appConfigID, List<Long> appEntityIDs) throws Exception {
		return getAppEntityDetails(appConfigID, appEntityIDs, null);
	}

	public static Map<Long, JSONObject> getAppEntityDetails(Long appConfigID, List<Long> appEntityIDs, List<ApplicationConstants.APFEntityType> apfEntityTypes) throws Exception {
		try {
			// The config is first resolved to its APP_ID, because APFAppVsEntity links entities to
			// applications, not to configs.
			Long appID = getAppID(appConfigID);
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFAppVsEntity"));
			// These inner joins drop any link lacking an APFEntity row or an APFAppEntitySyncProps
			// row, unlike the left joins in getAppEntities.
			selectQuery.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), appID, QueryConstants.EQUAL);

			// A null or empty ID list means no ID filter, so all entities of the app are returned.
			if (appEntityIDs != null && appEntityIDs.size() > 0) {
				criteria = criteria.and(Column.getColumn("APFAppVsEntity", "APP_ENTITY_ID"), appEntityIDs.toArray(), QueryConstants.IN);
			}

			// Filtering APF Entities based on the provided APF Entity Types.
			if (apfEntityTypes != null && !apfEntityTypes.isEmpty()) {
				// Names are collected into an array for a single IN condition; for example, two
				// types give a two-element array, and a row matching either name is kept.
				String[] entityTypesArr = new String[apfEntityTypes.size()];
				for (int i = 0; i < apfEntityTypes.size(); i++) {
					entityTypesArr[i] = apfEntityTypes.get(i).getEntityTypeName();
				}
				criteria = criteria.and(Column.getColumn("APFEntity", "ENTITY_NAME"), entityTypesArr, QueryConstants.IN, false);
			}

			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("APFAppVsEntity", "*"));
			selectQuery.addSelectColumn(Column.getColumn("APFEntity", "*"));
			selectQuery.addSelectColumn(Column.getColumn("APFAppEntitySyncProps", "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> itr = dataObject.getRows("APFAppVsEntity");
			Map<Long, JSONObject> map = new HashMap<>();
			while (itr.hasNext()) {
				Row appEntityRow = itr.next();
				// The entity row is found through the link row, while the sync-props row is picked
				// from the loaded data object by an explicit APP_ENTITY_ID criteria.
				Row entityRow = dataObject.getRow("APFEntity", appEntityRow);
				Long appEntityId = (Long) appEntityRow.get("APP_ENTITY_ID");
				Row appEntitySyncPropsRow = dataObject.getRow("APFAppEntitySyncProps", new Criteria(Column.getColumn("APFAppEntitySyncProps", "APP_ENTITY_ID"), appEntityId, QueryConstants.EQUAL));
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("ENTITY_NAME", entityRow.get("ENTITY_NAME"));
				jsonObject.put("BASE_TABLE_NAME", appEntitySyncPropsRow.get("BASE_TABLE_NAME"));
				jsonObject.put("SYNC_BASE_TABLE_NAME", appEntitySyncPropsRow.get("SYNC_BASE_TABLE_NAME"));
				jsonObject.put("SYNC_BUFFER_TABLE_NAME", appEntitySyncPropsRow.get("SYNC_BUFFER_TABLE_NAME"));
				// The map is keyed by APP_ENTITY_ID, and each value holds the entity name and the
				// three table names.
				map.put(appEntityId, jsonObject);
			}
			return map;
		} catch (Exception e) {
			// Every failure, including one from the config lookup, surfaces as a plain Exception
			// that wraps the cause.
			throw new Exception("Exception while getting app entity details", e);
		}
	}

	/**
	 * @param appConfigID
	 * @return return Application ID
	 */
	public static Long getAppID(Long appConfigID) {
		// getAppEntities treats a null result from this lookup as a config that does not exist.
		Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL);
		Long appTypeID = (Long) DBUtil.getColumnValue("APFAppConfig", "APP_ID", criteria);
		return appTypeID;
	}

	public static boolean isJobRunning(String jobId) {
		String jobStatus = getJobStatus(jobId);
		// Only an exact RUNNING value counts; an absent entry or RE_RUNNING gives false.
		return jobStatus != null && jobStatus.equals(STATUS_RUNNING);
	}

	public static void setReRunStatus(String jobId) {
		setJobStatus(jobId, STATUS_RE_RUN);
	}

	public static void setRunningStatus(String jobId) {
		setJobStatus(jobId, STATUS_RUNNING);
	}

	private static String getJobStatus(String jobId) {
		return CacheHandler.getHash(CacheScope.GLOBAL, RUNNING_JOBS, jobId);
	}

	private static void setJobStatus(String jobId, String status) {
		CacheHandler.putHash(CacheScope.GLOBAL, RUNNING_JOBS, jobId, status, null);
	}

	/**
	 * Unlike the other status methods, this one takes a Long; String.valueOf turns 42L into "42",
	 * the same field that a caller writes with the string "42".
	 */
	public static void removeJobStatus(Long jobId) {
		final String jobIdString = String.valueOf(jobId);
		CacheHandler.removeHash(CacheScope.GLOBAL, RUNNING_JOBS, jobIdString);
	}

	public static boolean isJobReRunning(String jobId) {
		String jobStatus = getJobStatus(jobId);
		return jobStatus != null && jobStatus.equals(STATUS_RE_RUN);
	}


	/**
	 * Filters attributes by both the entity and the numeric code of the attribute type.
	 */
	public static Map<Long, APFAttribute> getAttributesByType(Long appEntityId, AttributeType attributeType) throws Exception {
		APFAttributeInterface attrManager = new APFAttributesGenericProps();

		Map<String, List<Object>> attrCrit = new HashMap<>();
		attrCrit.put("APP_ENTITY_ID", Collections.singletonList(appEntityId));
		attrCrit.put("ATTRIBUTE_TYPE", Collections.singletonList(attributeType.getAttributeTypeNumber()));
		return attrManager.fetchAttributes(attrCrit);
	}

	public static List<APFAttribute> getAttributesByIdAsList(List<Long> attributeIds) throws Exception {
		APFAttributeInterface attrManager = new APFAttributesGenericProps();
		Map<String, List<Object>> attrCrit = new HashMap<>();
		// The IDs are copied into a new ArrayList to fit the List<Object> value type of the
		// criteria map.
		attrCrit.put("ATTRIBUTE_ID", new ArrayList<>(attributeIds));
		return new ArrayList<>(attrManager.fetchAttributes(attrCrit).values());
	}

	/**
	 * @param appEntityId
	 * @return fetch list of Attribute Ids for the entity
	 * @throws Exception
	 */
	public static List<Long> getAttributesIDbyAppEntityID(Long appEntityId) throws Exception {
		APFAttributesGenericProps attrManager = new APFAttributesGenericProps();
		Map<String, List<Object>> attrCrit = new HashMap<>();
		attrCrit.put("APP_ENTITY_ID", Collections.singletonList(appEntityId));
		// Asks only for the ATTRIBUTE_ID column of the entity's attributes, rather than loading
		// full attribute objects.
		return attrManager.getAttributeDetails("ATTRIBUTE_ID", attrCrit);
	}

	public static HashMap<Long, APFAttribute> getAttributesById(List<Long> attributeIds) throws Exception {
		APFAttributeInterface attrManager = new APFAttributesGenericProps();
		Map<String, List<Object>> attrCrit = new HashMap<>();
		attrCrit.put("ATTRIBUTE_ID", new ArrayList<>(attributeIds));
		return attrManager.fetchAttributes(attrCrit);
	}

	/**
	 * Throws when no APFAppConfig row has this ID; otherwise returns APP_ID from the first
	 * matching row.
	 */
	public static Long getApplicationIdFromAppConfigId(Long appConfigId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("APFAppConfig", criteria);
		if (dataObject.isEmpty()) {
			throw new Exception("Invalid app config id");
		}
		Row appConfigRow = dataObject.getFirstRow("APFAppConfig");
		return (Long) appConfigRow.get("APP_ID");
	}

	/**
	 * Checks only whether the per-config key exists, not what value it holds.
	 */
	public static boolean hasFirstTimeApplicationAdditionKey(Long appConfigId) {
		String firstTimeApplicationAdditionKey = getFirstTimeApplicationAdditionKey(appConfigId);
		return CacheHandler.containsKey(firstTimeApplicationAdditionKey);
	}

	private static String getFirstTimeApplicationAdditionKey(Long appConfigId) {
		// For example, config 7 gives the key FIRST_TIME_DIRECTORY_ADDITION_7.
		return "FIRST_TIME_DIRECTORY_ADDITION_" + appConfigId;
	}

	/**
	 * Returns one more than the largest value in the given APFAppConfig column, or 0 when the
	 * table has no rows.
	 */
	public static int getNextPriorityValue(String columnName) throws Exception {
		int nextPriority = 0;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFAppConfig"));
		selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
		selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", columnName));
		// A descending sort puts the largest value first; for example, priorities 1, 4 and 2 make
		// the first row 4 and the result 5.
		SortColumn sortColumn = new SortColumn(Column.getColumn("APFAppConfig", columnName), false);
		selectQuery.addSortColumn(sortColumn);
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		if (!dataObject.isEmpty()) {
			Row row = dataObject.getFirstRow("APFAppConfig");
			// The cast unboxes the column value, so the top row must hold a non-null integer in
			// this column.
			int priority = (int) row.get(columnName);
			nextPriority = priority + 1;
		}
		return nextPriority;
	}

	public static int getNextAppPriority() throws Exception {
		final int nextPriority = APFApplicationCommonUtil.getNextPriorityValue("APP_PRIORITY");
		return nextPriority;
	}

	public static int getNextAppAttributePriority() throws Exception {
		final int nextPriority = APFApplicationCommonUtil.getNextPriorityValue("APP_ATTRIBUTE_PRIORITY");
		return nextPriority;
	}

	public static Set<Long> getConfiguredAppIds() throws Exception {
		return getConfiguredAppIds(null);
	}

	public static Set<Long> getConfiguredAppIds(Criteria criteria) throws Exception {
		return getConfiguredAppIds(criteria,null);
	}

	/**
	 * A set is used so that several configs of the same application yield its ID once;
	 * directory-only filtering is off here.
	 */
	public static Set<Long> getConfiguredAppIds(Criteria criteria, ApplicationConstants.APFCapability capability) throws Exception {
			List<APFAppConfig> apfAppConfigList = getConfiguredDirectories(criteria,null, false, capability);
			Set<Long> appIdsList = new HashSet<>();
			for (APFAppConfig apfAppConfig : apfAppConfigList) {
				appIdsList.add(apfAppConfig.getApplication().getAppId());
			}
			return appIdsList;
	}

	public static List<APFAppConfig> getConfiguredDirectories(Criteria criteria, SortColumn sortColumn, Boolean isDirectoryOnly, ApplicationConstants.APFCapability capability) throws Exception {
		return getConfiguredDirectories(criteria, sortColumn, isDirectoryOnly, capability, null);
	}

	public static List<APFAppConfig> getConfiguredDirectories(Criteria criteria, SortColumn sortColumn, Boolean isDirectoryOnly, ApplicationConstants.APFCapability capability, Range range) throws Exception {
		List<APFAppConfig> appConfigList = new ArrayList<>();

		SelectQuery appConfigSQ = getConfiguredDirectoriesSelectQuery(criteria, sortColumn, isDirectoryOnly, capability, range);
		DataObject appConfigDO = CommonUtil.getPersistence().get(appConfigSQ);
		Iterator<Row> appConfigItr = appConfigDO.getRows("APFAppConfig");
		while (appConfigItr.hasNext()) {
			Row appConfigRow = appConfigItr.next();
			// Each APFAppConfig is built from its config row plus the whole data object, which
			// also carries the joined APFApplications rows.
			appConfigList.add(new APFAppConfig(appConfigRow, appConfigDO));

		}
		return appConfigList;
	}

	private static SelectQuery getConfiguredDirectoriesSelectQuery(Criteria criteria, SortColumn sortColumn, Boolean isDirectoryOnly, ApplicationConstants.APFCapability capability, Range range) throws Exception {
		SelectQuery appConfigSQ = new SelectQueryImpl(Table.getTable("APFAppConfig"));
		appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig", "*"));
		appConfigSQ.addSelectColumn(Column.getColumn("APFApplications", "*"));

		final Join appConfigJoin = new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, Join.INNER_JOIN);
		appConfigSQ.addJoin(appConfigJoin);

		// isDirectoryOnly is unboxed here, so callers must pass true or false, not null.
		if (isDirectoryOnly) {
			Criteria directoryCriteria = new Criteria(Column.getColumn("APFApplications", "APP_TYPE"), ApplicationConstants.DIRECTORY_APP_TYPE, QueryConstants.EQUAL);
			// The directory criteria is ANDed onto any caller criteria, or used alone when there
			// is none.
			criteria = Objects.isNull(criteria) ? directoryCriteria : criteria.and(directoryCriteria);
		}

		if (capability != null) {
			// These inner joins keep only configs that have a capability row with this name and
			// IS_ENABLED set to true.
			Join appConfigVsCapabilityJoin = new Join("APFAppConfig", "APFAppConfigVsCapability", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN);
			Join capabilityJoin = new Join("APFAppConfigVsCapability", "APFCapabilities", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, Join.INNER_JOIN);
			appConfigSQ.addJoin(appConfigVsCapabilityJoin);
			appConfigSQ.addJoin(capabilityJoin);

			Criteria capabilityCriteria = new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), capability.getCapabilityName(), QueryConstants.EQUAL);
			capabilityCriteria = capabilityCriteria.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), true, QueryConstants.EQUAL));

			criteria = (criteria == null) ? capabilityCriteria : criteria.and(capabilityCriteria);
		}

		// With no criteria at all, every config that has a matching application row is selected.
		if (criteria != null) {
			appConfigSQ.setCriteria(criteria);
		}

		if (sortColumn != null) {
			appConfigSQ.addSortColumn(sortColumn);
		}
		if (Objects.nonNull(range)) {
			appConfigSQ.setRange(range);
		}
		return appConfigSQ;
	}

	public static long handleExternalDirectoryAddition(String appConfigName, Long appId) throws Exception {
		final InsertQueryImpl insertQuery = new InsertQueryImpl("APFAppConfig", 1);
		final long currentTime = System.currentTimeMillis();
		final Row row = new Row("APFAppConfig");
		row.set("APP_ID", appId);
		row.set("APP_CONFIG_NAME", appConfigName);
		row.set("CREATION_TIME", currentTime);
		row.set("MODIFIED_TIME", currentTime);
		// Both priorities are computed before the insert, each as the current column maximum plus
		// one, so the new config holds the highest value in each.
		row.set("APP_ATTRIBUTE_PRIORITY", APFApplicationCommonUtil.getNextAppAttributePriority());
		row.set("APP_PRIORITY", APFApplicationCommonUtil.getNextAppPriority());
		insertQuery.addRow(row);
		// Filling in the generated values on the row before it is added is what makes
		// APP_CONFIG_ID readable at the return.
		DataAccess.generateValues(row);
		CommonUtil.getPersistence().add(insertQuery);
		return ((Long) (row.get("APP_CONFIG_ID")));
	}

	public static APFAppConfig getAppConfig(Long appConfigId) {
		// This is a read-through cache in account scope: the hash field is the config ID as a
		// string, and the value is the serialized APFAppConfig.
		String appConfigSerializedString = CacheHandler.getHash(CacheMetaData.CacheScope.APP_ACCOUNT, "APP_CONFIG_ID_VS_APF_APP_CONFIG", appConfigId.toString());
		if (appConfigSerializedString == null) {
			// On a miss, the config is loaded and cached, and the freshly loaded object is
			// returned without a deserialize step.
			return setAppConfigIdVsApfAppConfigToCache(appConfigId);
		}
		return (APFAppConfig) CacheUtil.deSerializeObject(appConfigSerializedString);
	}

	public static APFAppConfig setAppConfigIdVsApfAppConfigToCache(Long appConfigId) {
		final APFAppConfig apfAppConfig = APFApplicationUtil.getApplicationConfiguration(appConfigId);
		String appConfigSerializedString = CacheUtil.serializeObject(apfAppConfig);
		// Stored under the loaded config's own ID, with the THREE_MINUTE_TIMEOUT constant passed
		// as its timeout.
		CacheHandler.putHash(CacheScope.APP_ACCOUNT, "APP_CONFIG_ID_VS_APF_APP_CONFIG", apfAppConfig.getAppConfigId().toString(), appConfigSerializedString, APFCommonUtil.Constants.THREE_MINUTE_TIMEOUT);
		return apfAppConfig;
	}

	public static String getUniqueIdentifierColumn(APFAppEntity apfEntity) throws Exception {
		// Throws APFDiscException when the entity has no UNIQUE_IDENTIFIER_COLUMN attribute at
		// all.
		Map<Long, APFAttribute> attributeMap = getAttributesByType(apfEntity.getAppEntityId(), AttributeType.UNIQUE_IDENTIFIER_COLUMN);
		if (attributeMap == null || attributeMap.isEmpty()) {
			throw new APFDiscException(AttributeType.UNIQUE_IDENTIFIER_COLUMN.name() + " attribute is not present");
		}
		// With several such attributes, whichever entry the map yields first supplies the column
		// name.
		APFAttribute apfAttribute = attributeMap.entrySet().stream().findFirst().get().getValue();
		return apfAttribute.getAttributeColumnName();
	}

}
