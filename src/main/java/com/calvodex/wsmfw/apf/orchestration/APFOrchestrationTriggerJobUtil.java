/*
 * Loads orchestration trigger batches from bucket storage and turns their RESPONSE keys into
 * per-entity UDID lists. It builds a user query that left-joins AaaUser to one derived subquery
 * per table named in a profile criteria, and maps tracked attribute values onto target application
 * attribute IDs. It also deletes user link rows from APFDiscUserVsAAAUser and refreshes USER and
 * GROUP entity counts afterwards. No state is shared between the methods apart from the logger.
 */
package com.calvodex.wsmfw.apf.orchestration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.attributes.enums.AttributeType;
import com.calvodex.wsmfw.apf.applications.primarysource.APFPrimarySourceHandler;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFEntityType;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SerializationUtils;
import org.json.JSONObject;

public class APFOrchestrationTriggerJobUtil {

	private static final Logger LOGGER = java.util.logging.Logger.getLogger("APFLogger");

	/**
	 * This method is used to retrieve the orchestration input JSONobject from DFS
	 *
	 * @param containerName
	 * @param batchId
	 * @return
	 * @throws Exception
	 */
	public static JSONObject retrieveOrchestrationInput(String containerName, String batchId) throws Exception {
		// Assigned only in the non-null branch. Try-with-resources closes the stream whether this
		// method returns or throws.
		JSONObject orchInput;
		//Add resource in try to close the resource
		try (InputStream inputStream = APFDataStorageUtil.getDataFromBucket(containerName, batchId)) {
			if (inputStream != null) {
				//Retrieved the stream data and created a JSONObject from the data
				orchInput = new JSONObject(SerializationUtils.deserialize(inputStream).toString());
			} else {
				throw new Exception("Input stream is null while reading from the given container");
			}
			return orchInput;
		}
	}

	/**
	 * Retrieve the entity type and UDID list from DFS
	 * @param containerName
	 * @param batchId
	 * @return
	 * @throws Exception
	 */
	public static HashMap<APFEntityType, ArrayList<String>> retrieveUDIDListFromDFS(String containerName, String batchId) throws Exception {
		// On success the map holds exactly one entry, keyed by the batch's ENTITY value.
		HashMap<APFEntityType, ArrayList<String>> entityTypeVsUDIDList = new HashMap<>();
		JSONObject orchestrationInputs = retrieveOrchestrationInput(containerName, batchId);
		// org.json's getString throws if ENTITY is absent, so a batch without it fails here before
		// RESPONSE is read.
		APFEntityType entityType = APFEntityType.getEntityType(orchestrationInputs.getString("ENTITY"));
		Object responseObject = orchestrationInputs.get("RESPONSE");
		if(responseObject instanceof JSONObject){
			// Fetch all keys from the retrieved JSONObject and add it to a list
			JSONObject responseJObj = (JSONObject) responseObject;
			if(!responseJObj.isEmpty()) {
				// Only the keys of RESPONSE are kept, and its values are ignored. For example,
				// RESPONSE {"u1":{..},"u2":{..}} whose ENTITY resolves to USER yields USER -> [u1,
				// u2].
				ArrayList<String> udIdList = new ArrayList<>(responseJObj.keySet());
				entityTypeVsUDIDList.put(entityType, udIdList);
			} else {
				throw new Exception("Orchestration input response object is empty");
			}
		}else{
			throw new Exception("Invalid orchestration trigger response object");
		}
		return entityTypeVsUDIDList;
	}


	/**
	 * Construct the select query from the profile criteria
	 * @param profileCriteria
	 * @return
	 * @throws Exception
	 */
	public static SelectQuery constructQuery(Criteria profileCriteria) throws Exception {

		// These are the tables that DBUtil reports for the profile criteria. Each one gets its own
		// join below.
		List<String> tableList = new ArrayList<>(Arrays.asList(DBUtil.getTableList(profileCriteria)));
		// Maps a member table to the base table it hangs off, for tables that need a two-hop join
		// to reach the discovered user.
		Map<String, String> membersTableMap = APFApplicationUtil.getMembersTableMapWithBaseTableFromTableList(tableList, APFEntityType.USER);
		Table AAATable = Table.getTable("AaaUser");
		SelectQuery selectQuery = new SelectQueryImpl(AAATable);
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));

		for (String tableName : tableList) {
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("APFDiscUserVsAAAUser"));

			// Member tables are reached via the link row, then the base table on
			// DISCOVERED_USER_ID = UNIQUE_ID, then the member table on UNIQUE_ID =
			// BACKLINK_OBJECT_ID.
			if (membersTableMap.containsKey(tableName)) {
				String baseTable = membersTableMap.get(tableName);
				subQuery.addJoin(new Join("APFDiscUserVsAAAUser", baseTable, new String[]{"DISCOVERED_USER_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN));
				subQuery.addJoin(new Join(baseTable, tableName, new String[]{"UNIQUE_ID"}, new String[]{"BACKLINK_OBJECT_ID"}, Join.INNER_JOIN));
			} else {
				// Any other table is joined directly to the link row by its UNIQUE_ID.
				subQuery.addJoin(new Join("APFDiscUserVsAAAUser", tableName, new String[]{"DISCOVERED_USER_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN));
			}

			// AAA_USER_ID is exposed from the subquery so that the outer join can match on it.
			subQuery.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"));
			subQuery.addSelectColumn(Column.getColumn(tableName, "*"));

			// The derived table reuses the real table's name as its alias. Columns qualified by
			// that name, including AAA_USER_ID in the criteria below, therefore resolve against
			// the subquery.
			Table derivedTable = new DerivedTable(tableName, subQuery);
			Criteria criteria = new Criteria(
					Column.getColumn("AaaUser", "USER_ID"),
					Column.getColumn(tableName, "AAA_USER_ID"),
					QueryConstants.EQUAL
			);

			// A left join keeps every AaaUser row, even those with no matching discovered data.
			// The profile criteria itself is not set on the query here.
			selectQuery.addJoin(new Join(AAATable, derivedTable, criteria, Join.LEFT_JOIN));
		}

		return selectQuery;
	}

	/**
	 * This method is used to construct and return a map whose keys are the target application attribute ID's
	 * and their values are from the tracked entity
	 * @param appConfigId
	 * @param udVsTargetAppAttributeIds
	 * @return
	 */
	public static HashMap<Long, Object> getTargetAppUserAttributeValueMap(Long appConfigId, HashMap<String, List<Long>> udVsTargetAppAttributeIds, JSONObject attributeValues) throws Exception {
		// Values are the raw attribute value, a boolean for STATUS, or a TYPE/VALUE map for the
		// password.
		HashMap<Long, Object> targetAppAttributeMap = new HashMap<>();

		for( String attributeName : attributeValues.keySet()) {
			// PASSWORD bypasses the udVsTargetAppAttributeIds mapping. Its target attribute is
			// found in APFAttributes by the password attribute type and this application's USER
			// entity id.
			if (attributeName.equals("PASSWORD")) {
				SelectQuery passwordAttributeQuery = new SelectQueryImpl(Table.getTable("APFAttributes"));
				passwordAttributeQuery.addSelectColumn(Column.getColumn("APFAttributes", "ATTRIBUTE_ID"));
				passwordAttributeQuery.addSelectColumn(Column.getColumn("APFAttributes", "ATTRIBUTE_TYPE"));
				Criteria passwordCriteria = new Criteria(Column.getColumn("APFAttributes", "ATTRIBUTE_TYPE"), AttributeType.PASSWORD_COLUMN.getAttributeTypeNumber(), QueryConstants.EQUAL);
				passwordCriteria = passwordCriteria.and(new Criteria(Column.getColumn("APFAttributes", "APP_ENTITY_ID"), APFApplicationUtil.getAppEntityId(appConfigId, APFEntityType.USER), QueryConstants.EQUAL));
				passwordAttributeQuery.setCriteria(passwordCriteria);
				DataObject passwordDO = CommonUtil.getPersistence().get(passwordAttributeQuery);
				// If no password attribute is configured, the password is not added. If several
				// match, only the first row is used.
				if (!passwordDO.isEmpty()) {
					Row passwordAttributeRow = passwordDO.getFirstRow("APFAttributes");
					HashMap<String, Object> passwordMap = new HashMap<>();
					passwordMap.put("TYPE", "ownPassword");
					passwordMap.put("VALUE", attributeValues.getString("PASSWORD"));
					targetAppAttributeMap.put((Long) passwordAttributeRow.get("ATTRIBUTE_ID"), passwordMap);
				}
			} else if (udVsTargetAppAttributeIds.get(attributeName) != null) {
				List<Long> targetAppAttributeIdList = udVsTargetAppAttributeIds.get(attributeName);
				for (Long targetAppAttributeId : targetAppAttributeIdList) {
					if (attributeName.equals("STATUS")) {
						Object value = attributeValues.get(attributeName);
						// "ACTIVE", Boolean true, Integer 1 or the string "1" give true. Anything
						// else, such as "INACTIVE", 0 or JSON null, gives false.
						if (value.equals("ACTIVE") || value.equals(true) || value.equals(1) || value.equals("1")) {
							targetAppAttributeMap.put(targetAppAttributeId, true);
						} else {
							targetAppAttributeMap.put(targetAppAttributeId, false);
						}
					} else {
						targetAppAttributeMap.put(targetAppAttributeId, attributeValues.get(attributeName));
					}
				}
			}
		}
		return targetAppAttributeMap;
	}

	/**
	 * For example, taskId 42 gives "APF_ORCHESTRATION_MGMT_TASK_ID_42", and a null taskId gives a
	 * key ending in "null".
	 */
	public static String getOrchestrationMgmtCacheKey(Long taskId) {
		return "APF_ORCHESTRATION_MGMT_TASK_ID_" + taskId;
	}

	/**
	 * This method is used to delete all mappings from APFDiscUserVsAAAUser for the given users
	 * and update the entity counts of the affected application configurations.
	 * @param userIds
	 * @throws Exception
	 */
	public static void deleteAllMappingsForUsers(ArrayList<Long> userIds) throws Exception {
		// The affected app config IDs are collected before the delete, because the rows that carry
		// them are gone afterwards.
		HashSet<Long> appConfigIds = new HashSet<>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFDiscUserVsAAAUser"));
		// A null table with "*" selects every column of the queried table.
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		// The same criteria is reused for the delete, so the rows read here are the rows that get
		// deleted.
		Criteria criteria = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), userIds.toArray(), QueryConstants.IN);
		selectQuery.setCriteria(criteria);
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

		if(!dataObject.isEmpty()) {
			Iterator<Row> linkingRows = dataObject.getRows("APFDiscUserVsAAAUser");
			while (linkingRows.hasNext()) {
				Row linkingRow = linkingRows.next();
				appConfigIds.add(linkingRow.getLong("APP_CONFIG_ID"));
			}
		}

		DeleteQuery query = new DeleteQueryImpl("APFDiscUserVsAAAUser");
		query.setCriteria(criteria);
		LOGGER.log(Level.INFO, "APFOrchestrationTriggerJobUtil :: Query to delete mapping: "+ RelationalAPI.getInstance().getDeleteSQL(query));
		CommonUtil.getPersistence().delete(query);
		List<APFEntityType> entityTypes = new ArrayList<>();
		entityTypes.add(APFEntityType.USER);
		entityTypes.add(APFEntityType.GROUP);
		// Counts are recomputed once per distinct config that had a link. When no link rows
		// matched, no counts are updated.
		for(Long appConfigId : appConfigIds){
			APFSyncHandler.updateAppConfigResultsEntityCount(appConfigId, entityTypes);
		}
		LOGGER.log(Level.INFO, "APFOrchestrationTriggerJobUtil :: Deleted mappings");
	}

    /**
     * This method is used to delete the mappings from APFDiscUserVsAAAUser for the given users,
     * limited to the given application configuration when one is passed, and to change their primary source.
     * @param userIds
     * @param appConfigId
     * @throws Exception
     */
    public static void deleteMappingsForUsers(ArrayList<Long> userIds, Long appConfigId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), userIds.toArray(), QueryConstants.IN);

        // With a null appConfigId only the user filter applies, so links in every configuration
        // are deleted.
        if(appConfigId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL));
        }

        DeleteQuery query = new DeleteQueryImpl("APFDiscUserVsAAAUser");
        query.setCriteria(criteria);
        LOGGER.log(Level.INFO, "APFOrchestrationTriggerJobUtil :: Query to delete mapping: "+ RelationalAPI.getInstance().getDeleteSQL(query));
        CommonUtil.getPersistence().delete(query);
        // The primary source is changed for all given users after their links are removed.
        APFPrimarySourceHandler.changePrimarySource(userIds);
		List<APFEntityType> entityTypes = new ArrayList<>();
		entityTypes.add(APFEntityType.USER);
		entityTypes.add(APFEntityType.GROUP);
		// Counts are refreshed only for the passed appConfigId, not for other configurations whose
		// links were deleted.
		APFSyncHandler.updateAppConfigResultsEntityCount(appConfigId, entityTypes);
        LOGGER.log(Level.INFO, "APFOrchestrationTriggerJobUtil :: Deleted mappings and changed primary source");
    }
}
