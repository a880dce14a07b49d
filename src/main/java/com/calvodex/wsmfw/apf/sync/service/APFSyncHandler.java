/*
 * Records and closes out sync runs and builds the user and group rows a sync writes. A run's
 * APFSyncHistory row is updated through updateSyncHistoryDetails. Each app entity gets a QUEUED
 * row in APFSyncHistoryVsAppEntity from addSyncProcessEntry, and that row is later given counts by
 * postOperationAfterSyncProcessCompletion. postSync then refreshes the cached entity counts and
 * calls updateSyncCompletionStatus, which marks the run SUCCESS or FAILED once no process row is
 * QUEUED or RUNNING. The user, group and linking helpers mostly add or change rows in a DataObject
 * the caller supplies, so the caller must persist it; only some methods write to the database
 * themselves. State outside the database is the per-app-config results map in CacheHandler and the
 * GUID-vs-unique-id map, which is written under an APFLock.
 */
package com.calvodex.wsmfw.apf.sync.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.OrgDomain;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.applications.attributes.enums.APFColumDataType;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.applications.primarysource.APFPrimarySourceHandler;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.service.guid_service.APFGuidUniqueIdService;
import com.calvodex.wsmfw.apf.lock.APFLock;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management.APFSyncGroupEntityManagement;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management.APFSyncUserEntityManagement;
import com.calvodex.wsmfw.apf.sync.service.history.APFSyncHistoryHandler;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;
import com.calvodex.wsmfw.apf.sync.util.SyncLogUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * Every member is static, and the only field is the logger, so the methods share state only
 * through the database, the cache and named locks.
 */
public class APFSyncHandler {
	private static final Logger LOGGER = Logger.getLogger(APFSyncHandler.class.getName());

	/**
	 * Looks the history up by discovery ID rather than sync history ID, and fails fast when
	 * nothing matches. When several rows share the discovery ID, only the first is updated,
	 * because the loaded DataObject is passed on and the null ID is never used.
	 */
	public static void updateSyncHistoryWithDiscoveryID(JSONObject jsonObject, Long discoveryID)
			throws Exception {
		DataObject dataObject = DBUtil.getDataObject("APFSyncHistory", "DISC_HISTORY_ID", discoveryID);
		if (dataObject.isEmpty()) {
			throw new Exception("No syncHistory records found with discoveryHistoryID=" + discoveryID);
		}
		updateSyncHistoryDetails(jsonObject, null, dataObject);
	}

	/**
	 * The first argument is used as the sync history ID. The status is wrapped into a one-key
	 * JSON, so this goes through the same REMARKS and key-removal rules as the JSON form.
	 */
	public static DataObject updateSyncHistoryDetails(Long syncHistoryDetails, SyncConstants.APFSyncStatus syncStatus) throws Exception {
		JSONObject syncDetails = new JSONObject();
		syncDetails.put("STATUS", syncStatus.getStatusCode());
		return updateSyncHistoryDetails(syncDetails, syncHistoryDetails);
	}

	public static DataObject updateSyncHistoryDetails(JSONObject syncDetails, Long syncHistoryID) throws Exception {
		return updateSyncHistoryDetails(syncDetails, syncHistoryID, null);
	}

	/**
	 * Each key of syncDetails is treated as a column name on the first APFSyncHistory row. The row
	 * is loaded by ID only when no DataObject is given. After the row is persisted, a terminal
	 * status also clears the first-time-application-addition key for the row's app config. Any
	 * failure is logged at INFO and rethrown wrapped.
	 */
	public static DataObject updateSyncHistoryDetails(JSONObject syncDetails, Long syncHistoryID,
			DataObject syncHistoryDO) throws Exception {
		try {
			if (syncHistoryDO == null) {
				syncHistoryDO = DBUtil.getDataObject("APFSyncHistory", "SYNC_HISTORY_ID", syncHistoryID);
			}

			Row row = syncHistoryDO.getFirstRow("APFSyncHistory");
			for (String columnName : syncDetails.keySet()) {
				// REMARKS is written only while the stored value is null or empty, so the first
				// remark sticks. For example, a stored "Success" is kept when a later call passes
				// "error".
				if (columnName.equalsIgnoreCase("REMARKS")) {
					if (row.get("REMARKS") == null || (row.get("REMARKS").toString()).equalsIgnoreCase("")) {
						row.set(columnName, syncDetails.get(columnName));
					}
				} else {
					row.set(columnName, syncDetails.get(columnName));
				}
			}
			syncHistoryDO.updateRow(row);
			CommonUtil.getPersistence().update(syncHistoryDO);
			// Updates without a STATUS key skip the key removal, so changes such as END_TIME alone
			// leave the first-time key in place.
			if (!syncDetails.has("STATUS")) {
				return syncHistoryDO;
			}
			SyncConstants.APFSyncStatus apfSyncStatus = SyncConstants.APFSyncStatus
					.getStatus((Integer) syncDetails.get("STATUS"));
			if (apfSyncStatus.equals(SyncConstants.APFSyncStatus.SUCCESS) || apfSyncStatus.equals(SyncConstants.APFSyncStatus.FAILED)) {
				Long appConfigId = (Long) row.get("APP_CONFIG_ID");
				APFApplicationUtil.removeFirstTimeApplicationAdditionKey(appConfigId);
			}
			return syncHistoryDO;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while updating sync history details", (Throwable) e);
			throw new Exception("Exception while updating sync history details", e);
		}
	}

	/**
	 * Parses the list text kept in APP_ENTITY_IDS. Brackets and spaces are stripped, the rest is
	 * split on commas, and each piece becomes a Long, so "[12, 34]" becomes "12,34" and then [12,
	 * 34]. An empty list such as "[]" leaves one empty piece, so it fails with
	 * NumberFormatException, as does null, and both are rethrown wrapped.
	 */
	public static List<Long> convertStringToLongList(String listString) throws Exception {
		try {
			String[] strArray = listString.replaceAll("\\[|\\]| ", "").split(",");
			List<Long> longList = Stream.<String>of(strArray).<Long>map(Long::valueOf).collect(Collectors.toList());
			return longList;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while converting string to list", (Throwable) e);
			throw new Exception("Exception while converting string to list", e);
		}
	}

	/**
	 * Unlike updateSyncHistoryDetails, this always sets STATUS and END_TIME, even when endTime is
	 * null, and it overwrites REMARKS whenever remarks is non-null. The caller must pass an
	 * already loaded APFSyncHistory DataObject.
	 */
	public static void updateSyncHistory(SyncConstants.APFSyncStatus apfSyncStatus, Long endTime,
			String remarks, DataObject dataObject) throws Exception {
		try {
			Row row = dataObject.getFirstRow("APFSyncHistory");

			row.set("STATUS", apfSyncStatus.getStatusCode());
			row.set("END_TIME", endTime);
			if (remarks != null) {
				row.set("REMARKS", remarks);
			}
			dataObject.updateRow(row);
			CommonUtil.getPersistence().update(dataObject);

			// Only SUCCESS and FAILED clear the first-time-application-addition key. Intermediate
			// statuses leave it set.
			if (apfSyncStatus.equals(SyncConstants.APFSyncStatus.SUCCESS) || apfSyncStatus.equals(SyncConstants.APFSyncStatus.FAILED)) {
				Long appConfigId = (Long) row.get("APP_CONFIG_ID");
				APFApplicationUtil.removeFirstTimeApplicationAdditionKey(appConfigId);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while updating syncHistory details", (Throwable) e);
			throw new Exception(e);
		}
	}

	/**
	 * Reads the DISC_HISTORY_ID column of the history row with the given ID. The value is cast to
	 * Long, so the column must hold Long values.
	 */
	public static Long getDiscoveryHistoryID(Long syncHistoryID) {
		Criteria criteria = new Criteria(Column.getColumn("APFSyncHistory", "SYNC_HISTORY_ID"),
				syncHistoryID, 0);
		Long discHistoryID = (Long) DBUtil.getColumnValue("APFSyncHistory", "DISC_HISTORY_ID", criteria);
		return discHistoryID;
	}

	/**
	 * Adds one APFSyncHistoryVsAppEntity row per app entity ID, all under the same history ID, and
	 * persists them in a single add call. Each row starts as QUEUED, which is what
	 * isAllSyncProcessCompleted waits on. An empty set adds no rows.
	 */
	public static DataObject addSyncProcessEntry(Long syncHistoryID, Set<Long> appEntityIDs,
			SyncConstants.APFSyncEntityMgmtStatus apfSyncEntityMgmtStatus) throws Exception {
		try {
			DataObject dataObject = (DataObject) new WritableDataObject();
			for (Long appEntityID : appEntityIDs) {
				Row syncProcessDetails = new Row("APFSyncHistoryVsAppEntity");
				syncProcessDetails.set("APP_ENTITY_ID", appEntityID);
				syncProcessDetails.set("SYNC_HISTORY_ID", syncHistoryID);
				syncProcessDetails.set("STATUS", SyncConstants.APFSyncEntityMgmtStatus.QUEUED.getStatusCode());
				dataObject.addRow(syncProcessDetails);
			}
			CommonUtil.getPersistence().add(dataObject);
			return dataObject;
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception while adding sync process details for syncHistoryID=" + syncHistoryID,
					(Throwable) e);
			throw new Exception("Exception while adding sync process details for syncHistoryID=" + syncHistoryID, e);
		}
	}

	/**
	 * Closes a run once every process row has left QUEUED and RUNNING, and otherwise does nothing,
	 * so calling it after each process finishes is harmless. The outcome starts as FAILED and
	 * becomes SUCCESS only when no process row is FAILURE. Exceptions are logged and not rethrown.
	 */
	public static void updateSyncCompletionStatus(Long syncHistoryID) {
		LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID,
				"SYNC:: updating sync completion status for syncHistoryID={0}" + syncHistoryID));
		try {
			if (isAllSyncProcessCompleted(syncHistoryID)) {
				LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID,
						"SYNC:: All sync Process is completed for syncHistoryID={0}" + syncHistoryID));
				JSONObject jsonObject = new JSONObject();
				SyncConstants.APFSyncStatus apfSyncStatus = SyncConstants.APFSyncStatus.FAILED;
				String remarks = "An Internal Server Error occurred in Entity Module .";
				if (!hasAnyFailedSyncProcess(syncHistoryID)) {
					LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID,
							"SYNC::all sync process is completed successfully for syncHistoryID={0}"
									+ syncHistoryID));
					apfSyncStatus = SyncConstants.APFSyncStatus.SUCCESS;
					remarks = "Success";
				}
				jsonObject.put("END_TIME", System.currentTimeMillis());
				jsonObject.put("STATUS", (Object) apfSyncStatus.getStatusCode());
				// REMARKS is only stored when the history row has none yet, so an earlier failure
				// remark outlives the "Success" text set here.
				jsonObject.put("REMARKS", remarks);

				// The per-run sync properties are removed before the history row is marked
				// terminal.
				APFSyncUtil.removeSyncProperties(syncHistoryID);
				updateSyncHistoryDetails(jsonObject, syncHistoryID);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Exception while updating sync completion status for syncHistoryID=" + syncHistoryID,
					(Throwable) e);
		}
	}

	/**
	 * Returns true when no process row of this run is QUEUED or RUNNING. That includes a run with
	 * no process rows at all, for example when addSyncProcessEntry was never called, and a null
	 * iterator.
	 */
	public static boolean isAllSyncProcessCompleted(Long syncHistoryID) throws Exception {
		Criteria criteria = (new Criteria(Column.getColumn("APFSyncHistoryVsAppEntity", "SYNC_HISTORY_ID"),
				syncHistoryID, 0))
						.and(Column.getColumn("APFSyncHistoryVsAppEntity", "STATUS"), new Integer[] {
								Integer.valueOf(SyncConstants.APFSyncEntityMgmtStatus.QUEUED.getStatusCode()),
								Integer.
								valueOf(SyncConstants.APFSyncEntityMgmtStatus.RUNNING.getStatusCode()) }, 8);
		Iterator<Row> itr = DBUtil.getRows("APFSyncHistoryVsAppEntity", criteria);
		return (itr == null || !itr.hasNext());
	}

	/**
	 * True as soon as one process row of the run has the FAILURE status. Other non-success
	 * statuses do not count.
	 */
	public static boolean hasAnyFailedSyncProcess(Long syncHistoryID) {
		Criteria criteria = (new Criteria(Column.getColumn("APFSyncHistoryVsAppEntity", "SYNC_HISTORY_ID"),
				syncHistoryID, 0))
						.and(Column.getColumn("APFSyncHistoryVsAppEntity", "STATUS"),
								Integer.valueOf(SyncConstants.APFSyncEntityMgmtStatus.FAILURE.getStatusCode()), 0);
		Iterator<Row> itr = DBUtil.getRows("APFSyncHistoryVsAppEntity", criteria);
		if (itr != null && itr.hasNext()) {
			return true;
		}
		return false;
	}

	/**
	 * Every key of the JSON becomes an update of the column with that name on the single process
	 * row matched by SYNC_PROCESS_ID. The update goes straight to the database. Failures are only
	 * logged at INFO, so callers cannot tell whether it was written.
	 */
	public static void updateSyncProcessDetails(Long syncProcessID, JSONObject syncProcessDetails) {
		try {
			UpdateQuery updateQuery = (UpdateQuery) new UpdateQueryImpl("APFSyncHistoryVsAppEntity");
			for (String columnName : syncProcessDetails.keySet()) {
				updateQuery.setUpdateColumn(columnName, syncProcessDetails.opt(columnName));
			}

			Criteria criteria = new Criteria(Column.getColumn("APFSyncHistoryVsAppEntity", "SYNC_PROCESS_ID"),
					syncProcessID, 0);
			updateQuery.setCriteria(criteria);
			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			LOGGER.log(Level.INFO,
					"Exception while updating sync process details for syncProcessId=" + syncProcessID,
					(Throwable) e);
		}
	}

	/**
	 * Returns the ATTRIBUTE_PRIORITY stored for the app config in APFAppConfigSyncPriorities, cast
	 * to Integer.
	 */
	public static Integer getAppConfigSyncAttribPriority(Long appConfigID) {
		Criteria criteria = new Criteria(Column.getColumn("APFAppConfigSyncPriorities", "APP_CONFIG_ID"),
				appConfigID, 0);
		Integer attribPriority = (Integer) DBUtil.getColumnValue("APFAppConfigSyncPriorities", "ATTRIBUTE_PRIORITY",
				criteria);
		return attribPriority;
	}

	/**
	 * Converts a raw attribute value to the Java type of its column type. Values not already of
	 * the target type are cast to String before parsing, so a Long passed for INTEGER, for
	 * instance, fails. Any failure is logged and gives null, and so does any column type not named
	 * in the switch.
	 */
	public static Object getDBCustomizedValue(Object dataValue, APFColumDataType dataType) {
		Object data = null;
		try {
			switch (dataType) {
			case BOOLEAN:
				if (dataValue != null) {
					// Strings go through parseBoolean below, so "1" gives true, "0" gives false,
					// and "yes" gives false.
					if (!(dataValue instanceof Boolean)) {
						data = Boolean.valueOf(parseBoolean((String) dataValue));
					} else {
						data = dataValue;
					}
				}
				break;
			case INTEGER:
				if (dataValue != null) {
					// Strings go through parseInt below, so "true" gives 1, "42" gives 42, and
					// "abc" ends in the catch, which returns null.
					if (!(dataValue instanceof Integer)) {
						data = Integer.valueOf(parseInt((String) dataValue));
					} else {
						data = dataValue;
					}
				}
				break;
			case BIGINT:
			case DATETIME:
				if (dataValue != null) {
					// BIGINT and DATETIME both become Long. For example, "1700000000000" is parsed
					// to that long value.
					if (!(dataValue instanceof Long)) {
						data = Long.valueOf(Long.parseLong((String) dataValue));
					} else {
						data = dataValue;
					}
				}
				break;
			case CHAR:
			case BLOB:
			case COUNTRY:
			case LANGUAGE:
			case GENDER:
				// Besides Java null, the text "null" in any case is treated as absent. Any other
				// value is stored through String.valueOf, so 5 becomes "5".
				if (dataValue != null && !String.valueOf(dataValue).equalsIgnoreCase("null")) {
					data = String.valueOf(dataValue);
				}
				break;
			case JSONOBJECT:
				if (dataValue != null) {
					// A String is parsed as JSON, and malformed text ends in the catch, which
					// returns null. Any other object, including a JSONObject, is passed through
					// unchanged.
					if (dataValue instanceof String) {
						data = new JSONObject((String) dataValue);
					} else {
						data = dataValue;
					}
				}
				break;
			case STATUS:
				// STATUS values are returned as they came, including null, and are converted later
				// by the row builders.
				data = dataValue;
				break;
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting dn customized value for " + dataType.getColumDataType(),
					(Throwable) e);
		}
		return data;
	}

	/**
	 * Reads the APP_ENTITY_IDS text of the run and parses it with convertStringToLongList. It then
	 * keeps only the entities of the app config whose sync level is UD_PROVISIONING or
	 * SYNC_SETTING_EDITABLE. Any failure, including a bad ID list, is logged and rethrown wrapped.
	 */
	public static Map<Long, JSONObject> getSyncAppEntityDetails(Long syncHistoryID, Long appConfigID) throws Exception {
		try {
			Criteria criteria = new Criteria(Column.getColumn("APFSyncHistory", "SYNC_HISTORY_ID"),
					syncHistoryID, 0);
			Row syncHistoryRow = DBUtil.getFirstRow("APFSyncHistory", criteria);
			String appEntityIdsString = (String) syncHistoryRow.get("APP_ENTITY_IDS");
			List<Long> appEntityIds = convertStringToLongList(appEntityIdsString);
			return APFApplicationUtil.filterAndGetAppEntityDetailsWithSyncLevel(appConfigID, appEntityIds,
					Arrays.asList(new ApplicationConstants.APFSyncLevel[] {
							ApplicationConstants.APFSyncLevel.UD_PROVISIONING,
							ApplicationConstants.APFSyncLevel.SYNC_SETTING_EDITABLE }));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting sync app entity ids for syncHistoryID=" + syncHistoryID,
					(Throwable) e);
			throw new Exception("Exception while getting sync app entity ids for syncHistoryID=" + syncHistoryID, e);
		}
	}

	/**
	 * Counts the app config's history rows and treats up to one as a first sync, so the current
	 * run's own row is allowed for. A count of 0 or 1 gives true, and 2 gives false.
	 */
	public static boolean isFirstSync(Long appConfigID) throws Exception {
		SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("APFSyncHistory"));
		Criteria criteria = new Criteria(Column.getColumn("APFSyncHistory", "APP_CONFIG_ID"), appConfigID, 0);
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("APFSyncHistory", "SYNC_HISTORY_ID"));

		Integer count = DBUtil.getUnmodifiedQueryCount(selectQuery);
		if (count.intValue() > 1) {
			return false;
		}
		return true;
	}

	/**
	 * Removes APP_CONFIG_ID and SYNC_HISTORY_ID from the caller's JSON, which changes it in place.
	 * Each remaining value is read with getInt into a new map, which is stored under appConfigID +
	 * "_SYNC_RESULTS", for example "42_SYNC_RESULTS" for ID 42. The map holds only the keys given
	 * in this call, and it is written to the cache, not to a table.
	 */
	public static Map<String, Integer> addOrUpdateAppConfigResults(Long appConfigID,
			JSONObject syncConfigResultsDetails) throws Exception {
		try {
			syncConfigResultsDetails.remove("APP_CONFIG_ID");
			syncConfigResultsDetails.remove("SYNC_HISTORY_ID");
			// When no count key remains, for example when the run had neither USER nor GROUP
			// entities, an APFException is thrown. It is rethrown here wrapped.
			if (syncConfigResultsDetails.isEmpty()) {
				throw new APFException("Error while setting App Config Sync Results in Cache: Missing required details");
			}
			Map<String, Integer> appConfigSyncResults = new HashMap<>();
			for (String keyName : syncConfigResultsDetails.keySet()) {
				appConfigSyncResults.put(keyName, Integer.valueOf(syncConfigResultsDetails.getInt(keyName)));
			}
			CacheHandler.put(appConfigID + "_SYNC_RESULTS", appConfigSyncResults);
			return appConfigSyncResults;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Exception while adding/updating appConfig sync results table for appConfigID=" + appConfigID,
					(Throwable) e);
			throw new Exception(
					"Exception while adding/updating appConfig sync results table for appConfigID=" + appConfigID, e);
		}
	}

	/**
	 * Recomputes the cached counts for the entity types listed in the run's APP_ENTITY_IDS. USER
	 * adds the total and review user counts, and GROUP adds the group count. On any failure,
	 * including the empty-map exception from addOrUpdateAppConfigResults, it still calls
	 * updateSyncCompletionStatus, so a counting error does not keep the run open.
	 */
	public static void updateAppConfigResultsEntityCount(Long appConfigID, Long syncHistoryID) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("APFSyncHistory", "SYNC_HISTORY_ID"),
					syncHistoryID, 0);
			Row syncHistoryRow = DBUtil.getFirstRow("APFSyncHistory", criteria);
			String appEntityIds = (String) syncHistoryRow.get("APP_ENTITY_IDS");
			List<Long> entityTypeIds = convertStringToLongList(appEntityIds);
			Map<Long, JSONObject> appEntityDetails = APFApplicationUtil.getAppEntityDetails(appConfigID,
					entityTypeIds);
			JSONObject appConfigSyncResultsDetails = new JSONObject();
			for (Long appEntityID : appEntityDetails.keySet()) {
				String appEntityName = appEntityDetails.get(appEntityID).getString("ENTITY_NAME");
				ApplicationConstants.APFEntityType entityType = ApplicationConstants.APFEntityType
						.getEntityType(appEntityName);
				// Entity types other than USER and GROUP add nothing. A list with only such types
				// leads to the missing-details exception and, through the catch, to the completion
				// update.
				switch (entityType) {
				case USER:
					appConfigSyncResultsDetails.put("TOTAL_USER_COUNT", getTotalUserCount(appConfigID));
					appConfigSyncResultsDetails.put("REVIEW_USER_COUNT", getReviewUsersCount(appConfigID));
					break;

				case GROUP:
					appConfigSyncResultsDetails.put("TOTAL_GROUP_COUNT", getTotalGroupsCount(appConfigID));
					break;
				}
			}

			addOrUpdateAppConfigResults(appConfigID, appConfigSyncResultsDetails);
		} catch (Exception e) {
			LOGGER.log(Level.INFO,
					"Exception while updating entity count in appConfigSyncResults for appConfigID=" + appConfigID,
					(Throwable) e);
			updateSyncCompletionStatus(syncHistoryID);
		}
	}

	/**
	 * Does the same as the history-based overload but takes the entity types directly and lets
	 * exceptions propagate. An empty list, or one without USER or GROUP, ends in the
	 * missing-details APFException. Repeated types simply overwrite the same keys.
	 */
	public static Map<String, Integer> updateAppConfigResultsEntityCount(Long appConfigID,
			List<ApplicationConstants.APFEntityType> entityTypes) throws Exception {
		JSONObject appConfigSyncResultsDetails = new JSONObject();
		for (ApplicationConstants.APFEntityType entityType : entityTypes) {
			switch (entityType) {
			case USER:
				appConfigSyncResultsDetails.put("TOTAL_USER_COUNT", getTotalUserCount(appConfigID));
				appConfigSyncResultsDetails.put("REVIEW_USER_COUNT", getReviewUsersCount(appConfigID));
				break;

			case GROUP:
				appConfigSyncResultsDetails.put("TOTAL_GROUP_COUNT", getTotalGroupsCount(appConfigID));
				break;
			}
		}

		return addOrUpdateAppConfigResults(appConfigID, appConfigSyncResultsDetails);
	}

	/**
	 * Counts AaaUser rows that are linked to the app config through APFDiscUserVsAAAUser and are
	 * not deleted. Distinct USER_IDs are counted, so a user linked from several discovered users
	 * counts once.
	 */
	public static int getTotalUserCount(Long appConfigID) {
		SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("APFDiscUserVsAAAUser"));

		selectQuery.addJoin(
				new Join("APFDiscUserVsAAAUser", "AaaUser", new String[] { "AAA_USER_ID" }, new String[] { "USER_ID" },
						2));

		Criteria criteria = (new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"),
				appConfigID, 0))
						.and(Column.getColumn("AaaUser", "IS_DELETED"), Boolean.valueOf(false), 0);
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		selectQuery.setDistinct(true);
		return DBUtil.getUnmodifiedQueryCount(selectQuery);
	}

	/**
	 * Users still needing attention are review results linked to this app config whose status is
	 * PENDING_REVIEW, FAILED or IGNORED. SUCCESS results are left out.
	 */
	private static int getReviewUsersCount(Long appConfigID) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
		Criteria criteria = (new Criteria(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"),
				appConfigID, 0)).and(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"),
						new Integer[] {
								Integer.valueOf(SyncConstants.APFSyncReviewResultsStatus.PENDING_REVIEW
										.getStatusCode()),
								Integer.valueOf(SyncConstants.APFSyncReviewResultsStatus.FAILED
										.getStatusCode()),
								Integer.valueOf(SyncConstants.APFSyncReviewResultsStatus.IGNORED.getStatusCode()) },
						8);
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn("APFSyncReviewResults", "SYNC_REVIEW_RESULT_ID"));
		return DBUtil.getUnmodifiedQueryCount(query);
	}

	/**
	 * Counts the app config's APFGroups rows whose IS_DELETED is false.
	 */
	public static int getTotalGroupsCount(Long appConfigID) {
		SelectQuery query = new SelectQueryImpl(Table.getTable("APFGroups"));
		query.addSelectColumn(Column.getColumn("APFGroups", "GROUP_ID"));
		Criteria criteria = (new Criteria(Column.getColumn("APFGroups", "APP_CONFIG_ID"),
				appConfigID, 0))
						.and(Column.getColumn("APFGroups", "IS_DELETED"), Boolean.valueOf(false), 0);
		query.setCriteria(criteria);
		return DBUtil.getUnmodifiedQueryCount(query);
	}

	/**
	 * Finishes one entity's process after its data reached the buffer table. The class named in
	 * DATA_TRANSFER_CLASS is created through its public no-argument constructor and must implement
	 * APFSyncDataTransferManager. It moves buffer rows into the base table and then clears the
	 * buffer. Created, updated and deleted counts are then read from the history details table and
	 * written to the process row. Any failure is only logged, so the process row then keeps its
	 * earlier values.
	 */
	public static void postOperationAfterSyncProcessCompletion(long syncHistoryID, long syncProcessId,
			long appConfigID, long appEntityId, String syncEntityBaseTableName, String syncEntityBufferTableName,
			ApplicationConstants.APFEntityType entityType, JSONObject syncProcessDetails) {
		try {
			String dataTransferClassName = (String) CommonUtil.getPersistence()
					.get("APFAppEntitySyncProps", new Criteria(
							Column.getColumn("APFAppEntitySyncProps", "APP_ENTITY_ID"), Long.valueOf(appEntityId), 0))
					.getFirstRow("APFAppEntitySyncProps").get("DATA_TRANSFER_CLASS");

			APFSyncDataTransferManager dataTransferManager = (APFSyncDataTransferManager) Class
					.forName(dataTransferClassName).getConstructor(new Class[0]).newInstance(new Object[0]);
			// The base table must be updated before the buffer is cleared, or the synced rows
			// would be lost.
			dataTransferManager.updateBaseTable(syncEntityBaseTableName, syncEntityBufferTableName, appConfigID);

			// For USER entities the primary source is worked out from the buffer table, so this
			// must also run before clearBufferTable.
			if (Objects.equals(entityType, ApplicationConstants.APFEntityType.USER)) {
				APFPrimarySourceHandler.updatePrimarySource(Long.valueOf(appConfigID), syncEntityBufferTableName);
			}

			dataTransferManager.clearBufferTable(syncEntityBufferTableName, appConfigID);

			String historyDetailsTableName = APFSyncHistoryHandler.getSyncHistoryDetailsTableName(appEntityId);

			int createdCount = APFSyncHistoryHandler.getTotalEntityCountForSyncHistoryStatus(
					historyDetailsTableName, syncHistoryID, SyncConstants.APFHistoryStatus.CREATED);

			int modifiedCount = APFSyncHistoryHandler.getTotalEntityCountForSyncHistoryStatus(
					historyDetailsTableName, syncHistoryID, SyncConstants.APFHistoryStatus.UPDATED);

			int deletedCount = APFSyncHistoryHandler.getTotalEntityCountForSyncHistoryStatus(
					historyDetailsTableName, syncHistoryID, SyncConstants.APFHistoryStatus.DELETED);

			LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(Long.valueOf(syncHistoryID),
					"in postOperationAfterSyncProcessCompletion for Entity : " + entityType.getEntityTypeName()));
			LOGGER.log(Level.INFO,
					SyncLogUtil.getLogMessage(Long.valueOf(syncHistoryID), " CreatedCount : " + createdCount));
			LOGGER.log(Level.INFO,
					SyncLogUtil.getLogMessage(Long.valueOf(syncHistoryID), "modifiedCount : " + modifiedCount));
			LOGGER.log(Level.INFO,
					SyncLogUtil.getLogMessage(Long.valueOf(syncHistoryID), "deletedCount : " + deletedCount));

			// The caller's JSON is changed in place. The end time and the three counts are added
			// to whatever status fields it already holds before the single row update.
			syncProcessDetails.put("END_TIME", System.currentTimeMillis());
			syncProcessDetails.put("CREATED_COUNT", createdCount);
			syncProcessDetails.put("MODIFIED_COUNT", modifiedCount);
			syncProcessDetails.put("DELETED_COUNT", deletedCount);
			updateSyncProcessDetails(Long.valueOf(syncProcessId), syncProcessDetails);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while updating sync process status for sync historyID=" + syncHistoryID,
					(Throwable) e);
		}
	}

	/**
	 * Copies every key of the JSON stored for this zuid into attributeObject and overwrites
	 * attributes with the same name. A null map or a missing zuid leaves attributeObject
	 * unchanged.
	 */
	public static void addAdditionalProperties(Map<Long, JSONObject> additionalProps,
			Map<String, Object> attributeObject, Long zuid) {
		if (additionalProps != null && additionalProps.containsKey(zuid)) {
			JSONObject additionalProp = additionalProps.get(zuid);
			Iterator<String> itr = additionalProp.keySet().iterator();
			while (itr.hasNext()) {
				String key = itr.next();
				attributeObject.put(key, additionalProp.get(key));
			}
		}
	}

	/**
	 * Builds a discovered user row and a sync user row from the attribute mapping, plus a SUCCESS
	 * CREATE review result and the link to the AaaUser. All rows are added to entityDataObject and
	 * nothing is persisted here. Returns the generated UNIQUE_ID of the discovered row. Failures
	 * are logged and rethrown wrapped.
	 */
	public static Long addUserToZdDiscTableAndAddLinking(Map<String, Object> zdAttributeValues,
			Map<String, JSONObject> udToZDAttributeNameList, Long appConfigID, Long zuid,
			DataObject entityDataObject, Long aaaUserID) throws Exception {
		try {
			Row discRow = new Row("APFDiscZohoUserDetails");
			Row zohosyncRow = new Row("APFSyncZohoUserDetails");

			// Each mapping value gives an ATTRIBUTE_NAME to look up in the values and an
			// ATTRIBUTE_COLUMN_NAME to write to in both rows. A mapping whose name is PASSWORD or
			// EMAIL is skipped even when a value is present.
			for (JSONObject jsonObj : udToZDAttributeNameList.values()) {
				if (zdAttributeValues.containsKey(jsonObj.getString("ATTRIBUTE_NAME"))) {
					Object value = zdAttributeValues.get(jsonObj.getString("ATTRIBUTE_NAME"));
					if (!jsonObj.getString("ATTRIBUTE_NAME").equals("PASSWORD")
							&& !jsonObj.getString("ATTRIBUTE_NAME").equals("EMAIL")) {
						zohosyncRow.set(jsonObj.get("ATTRIBUTE_COLUMN_NAME").toString(), value);
						discRow.set(jsonObj.get("ATTRIBUTE_COLUMN_NAME").toString(), value);
					}
				}
			}
			discRow.set("ROLE", Integer.valueOf(0));
			discRow.set("ZUID", zuid);
			discRow.set("APP_CONFIG_ID", appConfigID);
			discRow.set("STATUS", Integer.valueOf(1));
			entityDataObject.addRow(discRow);
			// fillGeneratedValues must run after the discovered row is added and before UNIQUE_ID
			// is read. The sync row, the review result and the link all reuse that generated ID.
			DataAccess.fillGeneratedValues(entityDataObject);

			Long zohoDiscUserId = (Long) discRow.get("UNIQUE_ID");
			zohosyncRow.set("ROLE", Integer.valueOf(0));
			zohosyncRow.set("UNIQUE_ID", zohoDiscUserId);
			zohosyncRow.set("ZUID", zuid);
			zohosyncRow.set("APP_CONFIG_ID", appConfigID);
			zohosyncRow.set("IS_DELETED", Boolean.valueOf(false));
			zohosyncRow.set("LAST_SYNCED_TIME", Long.valueOf(System.currentTimeMillis()));
			zohosyncRow.set("STATUS", Integer.valueOf(1));
			entityDataObject.addRow(zohosyncRow);

			Row reviewResultsRow = new Row("APFSyncReviewResults");
			reviewResultsRow.set("DISC_USER_ID", discRow.get("UNIQUE_ID"));
			reviewResultsRow.set("SYNC_STATUS",
					Integer.valueOf(SyncConstants.APFSyncReviewResultsStatus.SUCCESS.getStatusCode()));
			reviewResultsRow.set("OPERATION",
					Integer.valueOf(SyncConstants.APFSyncOperation.CREATE.getOperationCode()));
			reviewResultsRow.set("LINKED_UD_USER_ID", aaaUserID);
			reviewResultsRow.set("IS_DUPLICATE", Boolean.valueOf(false));
			reviewResultsRow.set("IS_LINKED", Boolean.valueOf(true));
			reviewResultsRow.set("LINKED_APP_CONFIG_ID", appConfigID);
			reviewResultsRow.set("UD_APP_CONFIG_ID", appConfigID);
			entityDataObject.addRow(reviewResultsRow);

			addLinkingToUser(zohoDiscUserId, appConfigID, aaaUserID, entityDataObject);
			return zohoDiscUserId;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "exception while adding user to zoho disc and sync table", (Throwable) e);
			throw new Exception(e);
		}
	}

	/**
	 * Builds the same discovered and sync user rows as addUserToZdDiscTableAndAddLinking, without
	 * the review result or link, and leaves persisting to the caller.
	 */
	public static Long addUserToZdDiscTable(Map<String, Object> zdAttributeValues,
			Map<String, JSONObject> udToZDAttributeNameList, Long appConfigID, Long zuid,
			DataObject entityDataObject) throws Exception {
		try {
			Row discRow = new Row("APFDiscZohoUserDetails");
			Row zohosyncRow = new Row("APFSyncZohoUserDetails");

			for (JSONObject jsonObj : udToZDAttributeNameList.values()) {
				if (zdAttributeValues.containsKey(jsonObj.getString("ATTRIBUTE_NAME"))) {
					Object value = zdAttributeValues.get(jsonObj.getString("ATTRIBUTE_NAME"));
					if (!jsonObj.getString("ATTRIBUTE_NAME").equals("PASSWORD")
							&& !jsonObj.getString("ATTRIBUTE_NAME").equals("EMAIL")) {
						zohosyncRow.set(jsonObj.get("ATTRIBUTE_COLUMN_NAME").toString(), value);
						discRow.set(jsonObj.get("ATTRIBUTE_COLUMN_NAME").toString(), value);
					}
				}
			}

			discRow.set("ROLE", Integer.valueOf(0));
			discRow.set("ZUID", zuid);
			discRow.set("APP_CONFIG_ID", appConfigID);
			discRow.set("STATUS", Integer.valueOf(1));
			// LOGIN_NAME copies whatever a mapping has already put into the PRIMARY_EMAIL column,
			// so it depends on the mapping loop above having run first.
			discRow.set("LOGIN_NAME", discRow.get("PRIMARY_EMAIL"));
			entityDataObject.addRow(discRow);
			DataAccess.fillGeneratedValues(entityDataObject);

			Long zohoDiscUserId = (Long) discRow.get("UNIQUE_ID");
			zohosyncRow.set("ROLE", Integer.valueOf(0));
			zohosyncRow.set("UNIQUE_ID", zohoDiscUserId);
			zohosyncRow.set("ZUID", zuid);
			zohosyncRow.set("APP_CONFIG_ID", appConfigID);
			zohosyncRow.set("IS_DELETED", Boolean.valueOf(false));
			zohosyncRow.set("LAST_SYNCED_TIME", Long.valueOf(System.currentTimeMillis()));
			zohosyncRow.set("STATUS", Integer.valueOf(1));
			zohosyncRow.set("LOGIN_NAME", discRow.get("PRIMARY_EMAIL"));
			entityDataObject.addRow(zohosyncRow);

			return zohoDiscUserId;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "exception while adding user to zoho disc and sync table", (Throwable) e);
			throw new Exception(e);
		}
	}

	/**
	 * Applies changed attributes to a user's discovered row, sync row and review result, which are
	 * found through the user's link, and persists them at once, unlike the add methods. A user
	 * with no link row for this app config is skipped. Failures are logged only.
	 */
	public static void updateUserInZDBaseTables(Map<String, Object> zdAttributeValues,
			Map<String, JSONObject> udToZDAttributeNameList, Long appConfigId, Long aaaUserId,
			SyncConstants.APFSyncOperation syncOperation) {
		try {
			DataObject zdDataObject = getBaseTableDOForZD(appConfigId, aaaUserId);
			if (zdDataObject != null) {
				Row discBaseRow = zdDataObject.getFirstRow("APFDiscZohoUserDetails");
				Row syncBaseRow = zdDataObject.getFirstRow("APFSyncZohoUserDetails");
				Row reviewResultsRow = zdDataObject.getFirstRow("APFSyncReviewResults");

				for (JSONObject jsonObj : udToZDAttributeNameList.values()) {
					if (zdAttributeValues.containsKey(jsonObj.getString("ATTRIBUTE_NAME"))) {
						Object value = zdAttributeValues.get(jsonObj.getString("ATTRIBUTE_NAME"));
						if (!jsonObj.getString("ATTRIBUTE_NAME").equals("PASSWORD")
								&& !jsonObj.getString("ATTRIBUTE_NAME").equals("EMAIL")) {
							// STATUS values are converted by populateZDStatusValue before being
							// stored, and all other mapped values are written as given.
							if (jsonObj.getString("ATTRIBUTE_NAME").equalsIgnoreCase("STATUS")) {
								value = APFSyncUtil.populateZDStatusValue(value);
							}
							syncBaseRow.set(jsonObj.get("ATTRIBUTE_COLUMN_NAME").toString(), value);
							discBaseRow.set(jsonObj.get("ATTRIBUTE_COLUMN_NAME").toString(), value);
						}
					}
				}
				reviewResultsRow.set("SYNC_STATUS",
						Integer.valueOf(SyncConstants.APFSyncReviewResultsStatus.SUCCESS.getStatusCode()));
				reviewResultsRow.set("OPERATION", Integer.valueOf(syncOperation.getOperationCode()));

				zdDataObject.updateRow(discBaseRow);
				zdDataObject.updateRow(syncBaseRow);
				zdDataObject.updateRow(reviewResultsRow);
				CommonUtil.getPersistence().update(zdDataObject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while updating user details in zoho base tables", (Throwable) e);
		}
	}

	/**
	 * Finds the discovered user linked to the AaaUser for this app config and uses the first link
	 * row if there are several. It then loads that user's review result joined with the sync and
	 * discovered detail rows that share its DISC_USER_ID as UNIQUE_ID. Returns null only when no
	 * link row exists.
	 */
	public static DataObject getBaseTableDOForZD(Long appConfigId, Long aaaUserId) throws Exception {
		DataObject zdDataObject = null;
		Criteria zdMappingCriteria = (new Criteria(new Column("APFDiscUserVsAAAUser", "AAA_USER_ID"), aaaUserId,
				0))
						.and(new Criteria(new Column("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), appConfigId,
								0));
		Row zdMappingRow = DBUtil.getFirstRow("APFDiscUserVsAAAUser", zdMappingCriteria);
		if (zdMappingRow != null) {
			Long zdUniqueId = (Long) zdMappingRow.get("DISCOVERED_USER_ID");
			SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
			selectQuery.addJoin(new Join("APFSyncReviewResults", "APFSyncZohoUserDetails",
					new String[] { "DISC_USER_ID" }, new String[] {
							"UNIQUE_ID"
					}, 2));
			selectQuery.addJoin(new Join("APFSyncReviewResults", "APFDiscZohoUserDetails",
					new String[] { "DISC_USER_ID" }, new String[] {
							"UNIQUE_ID"
					}, 2));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			Criteria zdUserCriteria = new Criteria(new Column("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"),
					appConfigId, 0).and(new Column("APFSyncReviewResults", "DISC_USER_ID"),
							zdUniqueId, 0);
			selectQuery.setCriteria(zdUserCriteria);
			zdDataObject = CommonUtil.getPersistence().get(selectQuery);
		}
		return zdDataObject;
	}

	/**
	 * Same as the full overload with userStatus false, so a DISABLE operation sets STATUS to 0.
	 */
	public static void updateUserOffBoardingStatusInZD(Long appConfigID, Long aaaUserId,
			SyncConstants.APFSyncOperation syncOperation, Long lastModifiedTime) {
		updateUserOffBoardingStatusInZD(appConfigID, aaaUserId, syncOperation, lastModifiedTime, false);
	}

	/**
	 * DELETE sets IS_DELETED on both detail rows. DISABLE sets STATUS to 1 when userStatus is true
	 * and to 0 otherwise. Other operations change only the timestamp and the review result. The
	 * review result is always set to SUCCESS with the given operation, and everything is persisted
	 * here. Errors are logged and not rethrown.
	 */
	public static void updateUserOffBoardingStatusInZD(Long appConfigID, Long aaaUserId,
			SyncConstants.APFSyncOperation syncOperation, Long lastModifiedTime, boolean userStatus) {
		LOGGER.log(Level.INFO, "Updating offBoarding status of user in zoho base tables");
		try {
			DataObject zdDataObject = getBaseTableDOForZD(appConfigID, aaaUserId);
			if (zdDataObject != null) {
				Row discBaseRow = zdDataObject.getFirstRow("APFDiscZohoUserDetails");
				Row syncBaseRow = zdDataObject.getFirstRow("APFSyncZohoUserDetails");
				Row reviewResultsRow = zdDataObject.getFirstRow("APFSyncReviewResults");
				if (syncOperation.equals(SyncConstants.APFSyncOperation.DELETE)) {
					discBaseRow.set("IS_DELETED", Boolean.valueOf(true));
					syncBaseRow.set("IS_DELETED", Boolean.valueOf(true));
				} else if (syncOperation.equals(SyncConstants.APFSyncOperation.DISABLE)) {
					if (!userStatus) {
						discBaseRow.set("STATUS", Integer.valueOf(0));
						syncBaseRow.set("STATUS", Integer.valueOf(0));
					} else {
						discBaseRow.set("STATUS", Integer.valueOf(1));
						syncBaseRow.set("STATUS", Integer.valueOf(1));
					}
				}
				if (lastModifiedTime != null) {
					discBaseRow.set("LAST_UPDATED_TIME", lastModifiedTime);
					syncBaseRow.set("LAST_UPDATED_TIME", lastModifiedTime);
				}
				reviewResultsRow.set("SYNC_STATUS",
						Integer.valueOf(SyncConstants.APFSyncReviewResultsStatus.SUCCESS.getStatusCode()));
				reviewResultsRow.set("OPERATION", Integer.valueOf(syncOperation.getOperationCode()));
				zdDataObject.updateRow(discBaseRow);
				zdDataObject.updateRow(syncBaseRow);
				zdDataObject.updateRow(reviewResultsRow);
				CommonUtil.getPersistence().update(zdDataObject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while updating offBoarding status of user in zoho base tables",
					(Throwable) e);
		}
		LOGGER.log(Level.INFO, "Successfully updated offBoarding status of user in zoho base tables");
	}

	/**
	 * Adds one zuid-to-discovered-ID entry, with the ID stored as a string, to the
	 * GUID-vs-unique-id map of the app config's USER entity. The insert runs under the lock named
	 * for that app config and entity, so concurrent writers to the same cache key go one at a
	 * time. Insert errors are logged inside the lock and not thrown.
	 */
	public static void addZUIDInGUIDVsUniqueMap(Long appConfigId, String zuid, Long discId) throws Exception {
		Long appEntityId = APFApplicationUtil.getAppEntityId(appConfigId,
				ApplicationConstants.APFEntityType.USER);
		String guidVsUniqueIdCacheKey = APFGuidUniqueIdService.getGUIDVsUniqueIdCacheKey(appConfigId,
				appEntityId);
		String guidVsUniqueIdLockName = APFGuidUniqueIdService.getGuidVsUniqueIdCacheLock(appConfigId,
				appEntityId);

		APFLock.synchronize(guidVsUniqueIdLockName, () -> {
			try {
				Map<String, String> guidIdVsUniqueIdMap = new HashMap<>();
				guidIdVsUniqueIdMap.put(zuid, discId.toString());
				APFGuidUniqueIdService.insertGUIDVsUniqueIdMap(appConfigId,
						new APFAppEntity(appEntityId), guidVsUniqueIdCacheKey,
						guidIdVsUniqueIdMap);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception occurred in putHash for cacheKey: " + guidVsUniqueIdCacheKey,
						(Throwable) e);
			}
		});
	}

	/**
	 * Batch form of the single-entry method. A null or empty map returns before the entity lookup
	 * and takes no lock.
	 */
	public static void addZUIDInGUIDVsUniqueMap(Long appConfigId, Map<String, String> guidIdVsUniqueIdMap)
			throws Exception {
		if (guidIdVsUniqueIdMap != null && !guidIdVsUniqueIdMap.isEmpty()) {
			Long appEntityId = APFApplicationUtil.getAppEntityId(appConfigId,
					ApplicationConstants.APFEntityType.USER);
			String guidVsUniqueIdCacheKey = APFGuidUniqueIdService.getGUIDVsUniqueIdCacheKey(appConfigId,
					appEntityId);
			String guidVsUniqueIdLockName = APFGuidUniqueIdService.getGuidVsUniqueIdCacheLock(appConfigId,
					appEntityId);

			APFLock.synchronize(guidVsUniqueIdLockName, () -> {
				try {
					APFGuidUniqueIdService.insertGUIDVsUniqueIdMap(appConfigId,
							new APFAppEntity(appEntityId), guidVsUniqueIdCacheKey,
							guidIdVsUniqueIdMap);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE,
							"Exception occurred in putHash for cacheKey: " + guidVsUniqueIdCacheKey,
							(Throwable) e);
				}
			});
		}
	}

	/**
	 * Only adds the link row between the discovered user and the AaaUser to the DataObject. It is
	 * written when the caller persists it.
	 */
	public static void addLinkingToUser(Long discId, Long appConfigID, Long aaaUserID,
			DataObject entityDataObject) throws Exception {
		Row discUsrVsAaaUsrRow = new Row("APFDiscUserVsAAAUser");
		discUsrVsAaaUsrRow.set("AAA_USER_ID", aaaUserID);
		discUsrVsAaaUsrRow.set("APP_CONFIG_ID", appConfigID);
		discUsrVsAaaUsrRow.set("DISCOVERED_USER_ID", discId);
		entityDataObject.addRow(discUsrVsAaaUsrRow);
	}

	/**
	 * An aaaUserId of -1 means the user is not yet in AaaUser. A new row is then added, and its
	 * generated USER_ID is used for the link and review updates. For any other ID the built row is
	 * not added, and only the link and review rows change. Exceptions are logged, and the returned
	 * ID stays at its incoming value when the failure comes before generation.
	 */
	public static Long insertRowInUserTable(Map<String, Object> userAttributes, Long disUserId,
			Long appConfigId, Long primarySourceId, DataObject dataObject, Long aaaUserId, String zuid,
			boolean isSyncRunningForZohoDirectory, List<OrgDomain> orgDomains, String currentUserName) {
		boolean isUserAlreadyInAaaUser = (aaaUserId.longValue() != -1L);
		try {
			String emailId = (String) userAttributes.getOrDefault("USER_NAME", null);
			Criteria reviewResultsCriteria = new Criteria(Column.getColumn("APFSyncReviewResults", "DISC_USER_ID"),
					disUserId, 0);
			// The review result for this discovered user must already be in the DataObject, or
			// updateReviewAndUserHistoryDetails fails and the error is only logged.
			Row reviewResultsRow = dataObject.getRow("APFSyncReviewResults", reviewResultsCriteria);

			Row aaaUserRow = new Row("AaaUser");
			setValuesInAaaUserRow(aaaUserRow, emailId, userAttributes, zuid, primarySourceId, orgDomains,
					currentUserName, isSyncRunningForZohoDirectory);
			if (!isUserAlreadyInAaaUser) {
				dataObject.addRow(aaaUserRow);
				DataAccess.fillGeneratedValues(dataObject);
				aaaUserId = (Long) aaaUserRow.get("USER_ID");
			}
			addLinkingToUser(disUserId, appConfigId, aaaUserId, dataObject);
			updateReviewAndUserHistoryDetails(reviewResultsRow, dataObject, aaaUserId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while creating rows For userTables(Aaauser and its mapping table)",
					(Throwable) e);
		}
		return aaaUserId;
	}

	/**
	 * Every user attribute key is set as an AaaUser column of the same name. ROLE and STATUS go
	 * through their converters, and EMPLOYEE_ID becomes a string. The fixed columns set after the
	 * loop overwrite attributes with the same names, except CREATED_TIME, which is set only when
	 * absent.
	 */
	private static void setValuesInAaaUserRow(Row aaaUserRow, String email,
			Map<String, Object> userAttributes, String zuid, Long primarySourceId, List<OrgDomain> orgDomains,
			String currentUserName, boolean isSyncRunningForZohoDirectory) {
		for (String columName : userAttributes.keySet()) {
			Object value = userAttributes.get(columName);
			switch (columName) {
			case "ROLE":
				value = APFSyncUtil.populateAaaUserRoleValue(value);
				break;
			case "EMPLOYEE_ID":
				value = (value == null) ? null : value.toString();
				break;
			case "STATUS":
				value = APFSyncUtil.populateAaaUserStatusValue(value);
				break;
			}
			aaaUserRow.set(columName, value);
		}
		aaaUserRow.set("CREATED_BY", currentUserName);
		if (!userAttributes.containsKey("CREATED_TIME")) {
			aaaUserRow.set("CREATED_TIME", Long.valueOf(System.currentTimeMillis()));
		}
		// A Boolean TRUE attribute wins outright. Otherwise the string form is parsed, so the
		// String "true" also gives true, and failing that the email's domain is checked against
		// orgDomains.
		if (userAttributes.containsKey("IS_DOMAIN_VERIFIED")
				&& Boolean.TRUE.equals(userAttributes.get("IS_DOMAIN_VERIFIED"))) {
			aaaUserRow.set("IS_DOMAIN_VERIFIED", Boolean.valueOf(true));
		} else {
			aaaUserRow.set("IS_DOMAIN_VERIFIED",
					Boolean.valueOf(Boolean.parseBoolean(
							userAttributes.getOrDefault("IS_DOMAIN_VERIFIED", Boolean.valueOf(false)).toString()))
							|| APFSyncUtil.isDomainVerified(orgDomains, email));
		}
		aaaUserRow.set("IS_USER_FROM_ZOHO_SYNC", Boolean.valueOf(isSyncRunningForZohoDirectory));
		aaaUserRow.set("LAST_UPDATED_TIME", Integer.valueOf(0));
		aaaUserRow.set("PRIMARY_APP_CONFIG_ID", primarySourceId);
		if (!isSyncRunningForZohoDirectory) {
			// The zuid text is parsed only outside directory-type syncs, and "123" becomes 123L. A
			// null or non-numeric zuid throws NumberFormatException, which reaches the caller's
			// catch.
			aaaUserRow.set("ZUID", Long.valueOf(Long.parseLong(zuid)));
		}
		aaaUserRow.set("IS_DELETED", Boolean.valueOf(false));
	}

	/**
	 * Adds a group row with its generated GROUP_ID and a row linking the discovered group to it,
	 * unless the group name is missing. In both cases the group's sync history details row in the
	 * DataObject gets the resulting status. Nothing is persisted here, and exceptions are logged
	 * only.
	 */
	public static Long insertRowInGroupTable(DataObject dataObject, Long dicGroupId,
			Map<String, Object> groupAttrib, Long appConfigID, Long zgid) throws Exception {
		Long aaaGroupId = Long.valueOf(-1L);
		SyncConstants.APFHistoryStatus syncStatus = SyncConstants.APFHistoryStatus.CREATED;
		try {
			Row apfGroupRow = new Row("APFGroups");
			apfGroupRow.set("CREATED_TIME", Long.valueOf(System.currentTimeMillis()));

			for (String columnName : groupAttrib.keySet()) {
				if (columnName.equalsIgnoreCase("GROUP_NAME")) {
					String groupName = (String) groupAttrib.get(columnName);
					// The key is matched case-insensitively. A null or empty name marks the group
					// UNABLE_TO_CREATE, so no group or link row is added.
					if (groupName == null || groupName.equalsIgnoreCase("")) {
						syncStatus = SyncConstants.APFHistoryStatus.UNABLE_TO_CREATE;
					}
				}
				apfGroupRow.set(columnName, groupAttrib.get(columnName));
			}

			if (!syncStatus.equals(SyncConstants.APFHistoryStatus.UNABLE_TO_CREATE)) {
				apfGroupRow.set("ZGID", zgid);
				apfGroupRow.set("GROUP_GUID", zgid.toString());
				apfGroupRow.set("APP_CONFIG_ID", appConfigID);
				apfGroupRow.set("IS_DELETED", Boolean.valueOf(false));
				apfGroupRow.set("CREATED_BY", "");
				dataObject.addRow(apfGroupRow);
				// GROUP_ID is generated here so that the link row below can reference it before
				// anything is persisted.
				DataAccess.fillGeneratedValues(dataObject);
				Long apfGroupId = (Long) apfGroupRow.get("GROUP_ID");

				Row discGroupVsAPFGroupRow = new Row("APFDiscGroupVsAPFGroup");
				discGroupVsAPFGroupRow.set("DISCOVERED_GROUP_ID", dicGroupId);
				discGroupVsAPFGroupRow.set("APF_GROUP_ID", apfGroupId);
				discGroupVsAPFGroupRow.set("APP_CONFIG_ID", appConfigID);
				dataObject.addRow(discGroupVsAPFGroupRow);
			}

			Row syncHistoryDetailsRow = dataObject.getRow("APFAppGroupSyncHistoryDetails",
					new Criteria(
							Column.getColumn("APFAppGroupSyncHistoryDetails", "DISCOVERED_GROUP_ID"),
							dicGroupId, 0));

			// Without a history details row for this discovered group, the outcome is not
			// recorded, and the group rows are still added.
			if (syncHistoryDetailsRow != null) {
				syncHistoryDetailsRow.set("ZGID", zgid);
				syncHistoryDetailsRow.set("STATUS", Integer.valueOf(syncStatus.getStatusCode()));
				dataObject.updateRow(syncHistoryDetailsRow);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while creating rows For userTables(Aaauser and its mapping table)",
					(Throwable) e);
		}
		return aaaGroupId;
	}

	/**
	 * Marks the discovered user's review result FAILED and the related user sync history row
	 * UNABLE_TO_CREATE, both with the error message as Remarks. The history row is the one the
	 * DataObject relates to the review row. Only the DataObject changes, and a missing row is
	 * logged.
	 */
	public static void handleFailedUser(Long discUserId, DataObject dataObject, String errorMessage) {
		try {
			Criteria reviewResultsCriteria = new Criteria(Column.getColumn("APFSyncReviewResults", "DISC_USER_ID"),
					discUserId, 0);
			Row reviewResultsRow = dataObject.getRow("APFSyncReviewResults", reviewResultsCriteria);
			reviewResultsRow.set("SYNC_STATUS",
					Integer.valueOf(SyncConstants.APFSyncReviewResultsStatus.FAILED.getStatusCode()));
			reviewResultsRow.set("Remarks", errorMessage);
			dataObject.updateRow(reviewResultsRow);
			Row userReviewResultsRow = dataObject.getRow("APFAppUserSyncHistoryDetails", reviewResultsRow);
			userReviewResultsRow.set("STATUS",
					Integer.valueOf(SyncConstants.APFHistoryStatus.UNABLE_TO_CREATE.getStatusCode()));
			userReviewResultsRow.set("Remarks", errorMessage);
			dataObject.updateRow(userReviewResultsRow);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while creating rows For userTables(Aaauser and its mapping table)",
					(Throwable) e);
		}
	}

	/**
	 * Gives the entity management class name for USER and GROUP. Any other entity type throws
	 * APFException.
	 */
	public static String getSyncEntityManagementClass(ApplicationConstants.APFEntityType entityType)
			throws APFException {
		switch (entityType) {
		case USER:
			return APFSyncUserEntityManagement.class.getName();

		case GROUP:
			return APFSyncGroupEntityManagement.class.getName();
		}
		throw new APFException(
				"No Sync Entity Management Class Found for the entity type " + entityType.getEntityTypeName());
	}

	/**
	 * Refreshes counts and tries to close the run when the app type is the ZOHO_DIRECTORY
	 * constant, when the entity is GROUP, or when all management tasks of the process are done.
	 * Because of short-circuiting, the task check runs only for non-group entities of other app
	 * types.
	 */
	public static void postSync(Long appConfigID, Long syncHistoryID, Long syncProcessId, String entityName)
			throws Exception {
		if (APFSyncUtil.getAppConfigOffAppType(appConfigID)
				.equals(ApplicationConstants.APFAppType.ZOHO_DIRECTORY)
				|| entityName.equalsIgnoreCase(ApplicationConstants.APFEntityType.GROUP.getEntityTypeName())
				|| APFSyncUtil
						.isAllMgmtTaskCompleted(syncProcessId.longValue())) {
			updateAppConfigResultsEntityCount(appConfigID, syncHistoryID);
			updateSyncCompletionStatus(syncHistoryID);
		}
	}

	/**
	 * Marks every PENDING_REVIEW result of this operation and app config FAILED. The user history
	 * rows of those results get the UNABLE_TO status and the localized remark for the operation.
	 * For operations other than create, update and delete, including their mapping forms, no
	 * history column is set. Any exception is dropped here, so callers see no failure.
	 */
	public static void updateReviewResultsForFailure(Long appConfigID,
			SyncConstants.APFSyncOperation apfSyncOperation) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			Persistence persistence = CommonUtil.getPersistence();
			Criteria criteria = (new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"),
					Integer.valueOf(apfSyncOperation.getOperationCode()), 0))
							.and(new Criteria(
									Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"), Integer.valueOf(
											SyncConstants.APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode()),
									0))
							.and(new Criteria(
									Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"),
									appConfigID, 0));
			DataObject syncReviewDO = persistence.get("APFSyncReviewResults", criteria);
			// The IDs are read before the status update, because after the change to FAILED the
			// PENDING_REVIEW filter would no longer find these rows for the history update.
			List<Object> syncReviewResultsIds = DBUtil.getValuesFromDO(syncReviewDO, "APFSyncReviewResults",
					"SYNC_REVIEW_RESULT_ID", null);
			UpdateQuery syncReviewUpdateQuery = (UpdateQuery) new UpdateQueryImpl("APFSyncReviewResults");
			syncReviewUpdateQuery.setCriteria(new Criteria(
					Column.getColumn("APFSyncReviewResults", "SYNC_REVIEW_RESULT_ID"),
					syncReviewResultsIds.toArray(), 8));
			syncReviewUpdateQuery.setUpdateColumn("SYNC_STATUS", Integer
					.valueOf(SyncConstants.APFSyncReviewResultsStatus.FAILED.getStatusCode()));
			persistence.update(syncReviewUpdateQuery);
			UpdateQuery userHistoryUpdateQuery = (UpdateQuery) new UpdateQueryImpl(
					"APFAppUserSyncHistoryDetails");
			userHistoryUpdateQuery
					.setCriteria(
							new Criteria(
									Column.getColumn("APFAppUserSyncHistoryDetails", "SYNC_REVIEW_RESULT_ID"),
									syncReviewResultsIds.toArray(), 8));
			if (apfSyncOperation.equals(SyncConstants.APFSyncOperation.CREATE)
					|| apfSyncOperation.equals(SyncConstants.APFSyncOperation.CREATE_MAPPING)) {
				userHistoryUpdateQuery.setUpdateColumn("STATUS", Integer
						.valueOf(SyncConstants.APFHistoryStatus.UNABLE_TO_CREATE.getStatusCode()));
				userHistoryUpdateQuery.setUpdateColumn("Remarks",
						rb.getString("appfw.universal-directory.review.remarks.failure.user-not-created"));
			} else if (apfSyncOperation.equals(SyncConstants.APFSyncOperation.UPDATE)) {
				userHistoryUpdateQuery.setUpdateColumn("STATUS", Integer
						.valueOf(SyncConstants.APFHistoryStatus.UNABLE_TO_UPDATE.getStatusCode()));
				userHistoryUpdateQuery.setUpdateColumn("Remarks",
						rb.getString("appfw.universal-directory.history-remarks.unable-to-update"));
			} else if (apfSyncOperation.equals(SyncConstants.APFSyncOperation.DELETE)
					|| apfSyncOperation.equals(SyncConstants.APFSyncOperation.DELETE_MAPPING)) {
				userHistoryUpdateQuery.setUpdateColumn("STATUS", Integer
						.valueOf(SyncConstants.APFHistoryStatus.UNABLE_TO_DELETE.getStatusCode()));
				userHistoryUpdateQuery.setUpdateColumn("Remarks",
						rb.getString("idmpod.mgmtfw.delete_user.delete_user_failed"));
			}
			persistence.update(userHistoryUpdateQuery);
		} catch (Exception exception) {}
	}

	/**
	 * True when any management task row of the process has the FAILURE status. No row, or any
	 * error during the lookup, gives false.
	 */
	public static boolean checkAnyFailureInUDCallBack(Long syncProcessId) {
		try {
			Criteria criteria = (new Criteria(
					Column.getColumn("APFSyncProcessVsMgmtTaskDetails", "SYNC_PROCESS_STATUS"),
					Integer.valueOf(SyncConstants.APFSyncProcessStatus.FAILURE.getStatusCode()), 0))
							.and(new Criteria(
									Column.getColumn("APFSyncProcessVsMgmtTaskDetails", "SYNC_PROCESS_ID"),
									syncProcessId, 0));
			Row row = DBUtil.getFirstRow("APFSyncProcessVsMgmtTaskDetails", criteria);
			if (row == null) {
				return false;
			}
			return true;
		} catch (Exception exception) {
			return false;
		}
	}

	/**
	 * Removes MGMT_ACTION_STATUS from the caller's JSON and writes every other key as an APFGroups
	 * column. JSONObject.NULL becomes a real null. The group's history details row, found through
	 * its discovered group ID, is then marked UPDATED. The group and link rows must be in the
	 * DataObject, and nothing is persisted here.
	 */
	public static void updateSingleGroupDetails(DataObject linkedGroupEntityDO, JSONObject updateAttribValues,
			Long apfGroupID) {
		try {
			updateAttribValues.remove("MGMT_ACTION_STATUS");

			Criteria apfGroupCrit = new Criteria(Column.getColumn("APFGroups", "GROUP_ID"),
					apfGroupID, 0);
			Row apfGroupRow = linkedGroupEntityDO.getRow("APFGroups", apfGroupCrit);

			Criteria discGroupCrit = new Criteria(Column.getColumn("APFDiscGroupVsAPFGroup", "APF_GROUP_ID"),
					apfGroupID, 0);
			Long discoveredGroupId = (Long) linkedGroupEntityDO.getRow("APFDiscGroupVsAPFGroup", discGroupCrit)
					.get("DISCOVERED_GROUP_ID");

			for (String columnName : updateAttribValues.keySet()) {
				Object columnValue = updateAttribValues.get(columnName);
				apfGroupRow.set(columnName, JSONObject.NULL.equals(columnValue) ? null : columnValue);
			}

			linkedGroupEntityDO.updateRow(apfGroupRow);
			Row syncHistoryDetailsRow = linkedGroupEntityDO.getRow("APFAppGroupSyncHistoryDetails",
					new Criteria(
							Column.getColumn("APFAppGroupSyncHistoryDetails", "DISCOVERED_GROUP_ID"),
							discoveredGroupId, 0));
			if (syncHistoryDetailsRow != null) {
				syncHistoryDetailsRow.set("STATUS", Integer.valueOf(SyncConstants.APFHistoryStatus.UPDATED.getStatusCode()));
				linkedGroupEntityDO.updateRow(syncHistoryDetailsRow);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while modifying single group", (Throwable) e);
		}
	}

	/**
	 * True when the history row with this ID has one of the statuses DISCOVERY_COMPLETED, STOPPED,
	 * SUCCESS or FAILED. The four are ORed together and then ANDed with the ID, so a RUNNING run
	 * or an unknown ID gives false.
	 */
	public static boolean isDiscoveryOrSyncAlreadyCompleted(Long syncHistoryId) throws Exception {
		DataObject syncHistoryDO = CommonUtil.getPersistence()
				.get("APFSyncHistory",
						new Criteria(Column.getColumn("APFSyncHistory", "SYNC_HISTORY_ID"), syncHistoryId,
								0)
										.and(new Criteria(Column.getColumn("APFSyncHistory", "STATUS"),
												Integer.valueOf(SyncConstants.APFSyncStatus.DISCOVERY_COMPLETED.getStatusCode()), 0)
														.or(new Criteria(
																Column.getColumn("APFSyncHistory", "STATUS"),
																Integer.valueOf(
																		SyncConstants.APFSyncStatus.STOPPED.getStatusCode()),
																0))
														.or(new Criteria(
																Column.getColumn("APFSyncHistory", "STATUS"),
																Integer.valueOf(
																		SyncConstants.APFSyncStatus.SUCCESS.getStatusCode()),
																0))
														.or(new Criteria(
																Column.getColumn("APFSyncHistory", "STATUS"),
																Integer.valueOf(
																		SyncConstants.APFSyncStatus.FAILED.getStatusCode()),
																0))));
		return syncHistoryDO.containsTable("APFSyncHistory");
	}

	/**
	 * Builds the lock name from the given text, so "123" gives "USER_SYNC_LOCK_FOR_ZAAID:123".
	 */
	public static String getUserSyncLockName(String zaaid) {
		return "USER_SYNC_LOCK_FOR_ZAAID:" + zaaid;
	}

	// Accepts "true"/"false" besides numeric text
	private static int parseInt(String value) {
		// Matching is case-insensitive, so "TRUE" gives 1. Any other non-numeric text, such as
		// "yes", throws NumberFormatException.
		if (value.equalsIgnoreCase("true")) {
			return 1;
		}
		if (value.equalsIgnoreCase("false")) {
			return 0;
		}
		return Integer.parseInt(value);
	}

	// Accepts "1"/"0" besides boolean text
	private static boolean parseBoolean(String value) {
		// Any text other than "1", "0" or "true" in any case gives false, for example "yes" or
		// "2".
		if (value.equalsIgnoreCase("1")) {
			return true;
		}
		if (value.equalsIgnoreCase("0")) {
			return false;
		}
		return Boolean.parseBoolean(value);
	}

	/**
	 * Reactivates an existing AaaUser found through the review result's LINKED_UD_USER_ID, which
	 * must already be loaded in the DataObject. The attributes are applied again, and then the
	 * link and review updates are made. The incoming aaaUserId is replaced by the row's own
	 * USER_ID. Errors are logged only.
	 */
	public static void updateAaaUserForRestoration(Map<String, Object> userAttributes, Long disUserId,
											  Long appConfigId, Long primarySourceId, DataObject dataObject, Long aaaUserId,
											  String zuid, boolean isSyncRunningForZohoDirectory, List<OrgDomain> orgDomains,
											  String currentUserName) {
		try {
			String emailId = (String) userAttributes.getOrDefault("USER_NAME", null);
			Criteria reviewResultsCriteria = new Criteria(Column.getColumn("APFSyncReviewResults", "DISC_USER_ID"), disUserId, 0);
			Row reviewResultsRow = dataObject.getRow("APFSyncReviewResults", reviewResultsCriteria);
			Row aaaUserRow = dataObject.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), reviewResultsRow.get("LINKED_UD_USER_ID"), 0));
			setValuesInAaaUserRow(aaaUserRow, emailId, userAttributes, zuid, primarySourceId, orgDomains, currentUserName, isSyncRunningForZohoDirectory);
			// Set after setValuesInAaaUserRow so that "ACTIVE" overrides any STATUS the attributes
			// gave.
			aaaUserRow.set("STATUS", "ACTIVE");
			dataObject.updateRow(aaaUserRow);
			aaaUserId = (Long) aaaUserRow.get("USER_ID");
			addLinkingToUser(disUserId, appConfigId, aaaUserId, dataObject);
			updateReviewAndUserHistoryDetails(reviewResultsRow, dataObject, aaaUserId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while creating rows For userTables(Aaauser and its mapping table)", e);
		}
	}

	/**
	 * Links the review result to the AaaUser and marks it linked, not duplicate and SUCCESS. It
	 * removes the review result's attribute detail rows from the DataObject, so persisting it
	 * deletes them, and sets the related user history row to CREATED. The review row must carry
	 * SYNC_REVIEW_RESULT_ID for the delete to match.
	 */
	private static void updateReviewAndUserHistoryDetails(Row reviewResultsRow, DataObject dataObject, Long aaaUserId) throws Exception {
		reviewResultsRow.set("LINKED_UD_USER_ID", aaaUserId);
		reviewResultsRow.set("IS_LINKED", true);
		reviewResultsRow.set("IS_DUPLICATE", false);
		Criteria criteria = new Criteria(Column.getColumn("APFSyncReviewResultsAttribDetails", "SYNC_REVIEW_RESULT_ID"), reviewResultsRow.get("SYNC_REVIEW_RESULT_ID"), 0);
		dataObject.deleteRows("APFSyncReviewResultsAttribDetails", criteria);
		reviewResultsRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.SUCCESS.getStatusCode());
		dataObject.updateRow(reviewResultsRow);
		Row userReviewResultsRow = dataObject.getRow("APFAppUserSyncHistoryDetails",  reviewResultsRow);
		userReviewResultsRow.set("STATUS", SyncConstants.APFHistoryStatus.CREATED.getStatusCode());
		dataObject.updateRow(userReviewResultsRow);
	}
}
