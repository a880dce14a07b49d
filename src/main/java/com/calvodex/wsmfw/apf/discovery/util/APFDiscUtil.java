package com.calvodex.wsmfw.apf.discovery.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.cache.CacheMetaData;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.cache.APFCache;
import com.calvodex.wsmfw.apf.cache.APFCacheComponent;
import com.calvodex.wsmfw.apf.cache.membership_cache.APFMembershipCacheHandler;
import com.calvodex.wsmfw.apf.cache.membership_cache.dto.APFMemberCache;
import com.calvodex.wsmfw.apf.cache.membership_cache.enums.APFGroupMemberType;
import com.calvodex.wsmfw.apf.cache.membership_cache.enums.APFMembershipType;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFErrorCode;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.discovery.callback.APFDiscoveryCallback;
import com.calvodex.wsmfw.apf.discovery.constants.APFDiscoveryConstant;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscDataProcessorState;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscEntityStatusDTO;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscHistoryDTO;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscProfileProperties;
import com.calvodex.wsmfw.apf.discovery.dto.APFDiscoveryConfigDTO;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscEntityStatus;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscProfileStatus;
import com.calvodex.wsmfw.apf.discovery.enums.APFDiscoveryStatus;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscException;
import com.calvodex.wsmfw.apf.discovery.exception.APFDiscExceptionType;
import com.calvodex.wsmfw.apf.discovery.input.APFDiscInput;
import com.calvodex.wsmfw.apf.discovery.props.APFDiscProps;
import com.calvodex.wsmfw.apf.discovery.service.data_fetch_handler.APFDataFetchHandler;
import com.calvodex.wsmfw.apf.discovery.service.data_processor.APFDiscAttributeProcessorImpl;
import com.calvodex.wsmfw.apf.discovery.service.data_processor.APFDiscDataProcessor;
import com.calvodex.wsmfw.apf.discovery.service.data_pub_sub.APFDiscCommonDataSubscriber;
import com.calvodex.wsmfw.apf.discovery.service.data_pub_sub.APFDiscDataPublisher;
import com.calvodex.wsmfw.apf.discovery.service.data_pub_sub.APFDiscRangedDataSubscriber;
import com.calvodex.wsmfw.apf.discovery.service.guid_service.APFGuidUniqueIdService;
import com.calvodex.wsmfw.apf.discovery.service.post_data_fetch_handler.APFDiscPostDataFetchHandler;
import com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHook;
import com.calvodex.wsmfw.apf.discovery.service.profile_transformer.APFDiscHandlerHookImpl;
import com.calvodex.wsmfw.apf.discovery.service.row_transformer.APFDiscRowUtilHandler;
import com.calvodex.wsmfw.apf.discovery.task.APFDiscoveryTaskInputModel;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;
import com.calvodex.wsmfw.apf.lock.APFLock;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.APFProductType;

import java.lang.reflect.Constructor;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.SerializationUtils;
import org.json.JSONObject;

/**
 * Has no fields. The only shared state is the database tables and the cache entries its methods
 * read and write, so callers coordinate through history, process and profile ids.
 */
public final class APFDiscUtil {

	/**
	 * The message embeds the field name; for example, a null value with fieldName "refId" throws
	 * "refId cannot be null or empty".
	 */
	public static void validateIsEmpty(Object value, String fieldName) throws APFDiscException {

		// Only null and the empty String count as empty; whitespace and other types pass.
		boolean nullOrEmpty = value == null || (value instanceof String && ((String) value).isEmpty());
		if (nullOrEmpty)
			throw new APFDiscException(fieldName + " cannot be null or empty");
	}

	/**
	 * The returned DISC_HISTORY_ID is the key that getDiscoveryProperties, decideDiscoveryStatus,
	 * updateDiscoveryStatus and the remove methods take later. The new history starts in RUNNING,
	 * with INSERTION_TIME equal to START_TIME.
	 */
	public static long registerDiscovery(APFDiscInput discInputData) throws DataAccessException  {

		Long appConfigId = discInputData.getAppConfigId();
		String refId = discInputData.getRefId();
		String callbackClassName = discInputData.getCallbackClassName();
		Properties discoveryProperties = discInputData.getDiscoveryProperties();

		Row discHistoryRow = constructNewDiscHistoryRow(appConfigId, refId, callbackClassName);
		// Generated values must be filled in before the properties row is built, because that row
		// copies DISC_HISTORY_ID from this row; built earlier, it would carry no id.
		DataAccess.generateValues(discHistoryRow);

		Row discHistoryVsPropertiesRow = constructNewDiscHistoryVsPropertiesRow(discHistoryRow, discoveryProperties);

		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(discHistoryRow);
		dataObject.addRow(discHistoryVsPropertiesRow);

		// Both rows are added through one DataObject, so the history row and its serialized
		// properties are persisted in a single add call.
		CommonUtil.getPersistence().add(dataObject);

		return (long) discHistoryRow.get("DISC_HISTORY_ID");
	}

	/**
	 * One clock reading feeds both timestamps, so insertion and start times are always equal.
	 * END_TIME and REMARKS are not set here; updateDiscoveryStatus fills them when the run ends.
	 */
	private static Row constructNewDiscHistoryRow(Long appConfigId, String refId, String callbackClassName) {

		long currentTimeInMills = System.currentTimeMillis();

		Row discHistoryRow = new Row("APFDiscHistory");
		discHistoryRow.set("APP_CONFIG_ID", appConfigId);
		discHistoryRow.set("REF_ID", refId);
		discHistoryRow.set("CALLBACK_CLASS_PATH", callbackClassName);
		discHistoryRow.set("INSERTION_TIME", currentTimeInMills);
		discHistoryRow.set("START_TIME", currentTimeInMills);
		discHistoryRow.set("STATUS", APFDiscoveryStatus.RUNNING.getStatusCode());

		return discHistoryRow;
	}

	/**
	 * Expects discHistoryRow to already hold its generated DISC_HISTORY_ID. registerDiscovery adds
	 * exactly one such row per history, and getDiscoveryProperties reads that single row back.
	 */
	private static Row constructNewDiscHistoryVsPropertiesRow(Row discHistoryRow, Properties discoveryProperties) {

		// Properties are stored as Java-serialized bytes in Base64 text; getDiscoveryProperties
		// reverses exactly these two steps, so the encodings must change together.
		byte[] serializedPropertiesBytes = SerializationUtils.serialize(discoveryProperties);
		String serializedProperties = Base64.encodeBase64String(serializedPropertiesBytes);

		Row discHistoryVsDiscPropertiesRow = new Row("APFDiscHistoryVsProperties");
		Long discHistoryId = (Long) discHistoryRow.get("DISC_HISTORY_ID");
		discHistoryVsDiscPropertiesRow.set("DISC_HISTORY_ID", discHistoryId);
		discHistoryVsDiscPropertiesRow.set("PROPERTIES", serializedProperties);

		return discHistoryVsDiscPropertiesRow;
	}

	/**
	 * Rebuilds the task input from a job's string map, where every value arrives as text. The
	 * numeric ids are parsed with Long.parseLong, which throws NumberFormatException when the
	 * entry is absent or not a number.
	 */
	public static APFDiscoveryTaskInputModel convertJobInputMapToTaskInputModel(HashMap<String, String> jobInputMap) {

		String refId = jobInputMap.get("DISC_REF_ID");
		Long discHistoryId = Long.parseLong(jobInputMap.get("DISCOVERY_HISTORY_ID"));
		Long appConfigId = Long.parseLong(jobInputMap.get("APP_CONFIG_ID"));
		String currentUserId = APFDiscProps.getCurrentUserId(jobInputMap);

		List<Long> discProcessIds = new ArrayList<>();

		String discProcessIdStr = jobInputMap.get("DISC_PROCESS_IDS");
		// DISC_PROCESS_IDS is expected in list form such as "[12, 15]": the first and last
		// characters are dropped, the rest split on commas and each part trimmed, giving 12 and
		// 15. An empty list "[]" yields one empty part, and Long.parseLong then throws
		// NumberFormatException.
		String[] discProcessIdArr = discProcessIdStr.substring(1, discProcessIdStr.length() - 1).split(",");

		for (String discProcessId : discProcessIdArr)
			discProcessIds.add(Long.parseLong(discProcessId.trim()));

		return new APFDiscoveryTaskInputModel(refId, discHistoryId, appConfigId, currentUserId, discProcessIds);
	}

	/**
	 * Returns null when the history has no properties row, for example after
	 * removeDiscoveryProperties has deleted it, so callers must handle a null Properties.
	 */
	public static Properties getDiscoveryProperties(Long discHistoryId) throws DataAccessException {

		Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsProperties", "DISC_HISTORY_ID"),
						discHistoryId, 0);

		Row discHistoryVsPropertiesRow = DBUtil.getRowFromTable("APFDiscHistoryVsProperties", criteria);
		if (discHistoryVsPropertiesRow == null)
			return null;
		
		String serializedProperties = (String) discHistoryVsPropertiesRow.get("PROPERTIES");

		byte[] serializedBytes = Base64.decodeBase64(serializedProperties);

		// The stored text must come from constructNewDiscHistoryVsPropertiesRow; any other content
		// fails deserialization or the cast to Properties.
		return (Properties) SerializationUtils.deserialize(serializedBytes);
	}

	/**
	 * Maps a process id to the profile it runs. An unknown id raises APFDiscException instead of
	 * returning null. When several rows match, only the first is read.
	 */
	public static Long getDiscProfileIdFromDiscProcessId(Long discProcessId) throws APFDiscException, DataAccessException {

		SelectQuery discProcessSQ = new SelectQueryImpl(Table.getTable("APFDiscHistoryVsDiscProfiles"));
		discProcessSQ.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROCESS_ID"));
		discProcessSQ.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROFILE_ID"));

		Criteria discProcessCriteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROCESS_ID"),
						discProcessId, 0);
		discProcessSQ.setCriteria(discProcessCriteria);

		DataObject discProcessDO = CommonUtil.getPersistence().get(discProcessSQ);
		if (discProcessDO.isEmpty())
			throw new APFDiscException("Invalid disc process id");

		Row discProcessRow = discProcessDO.getFirstRow("APFDiscHistoryVsDiscProfiles");

		return (Long) discProcessRow.get("DISC_PROFILE_ID");
	}

	/**
	 * Non-discovery exceptions collapse to the generic internal server error key, so the remark
	 * never shows raw exception text.
	 */
	public static String getDiscProcessFailedRemark(Throwable e) {

		if (e instanceof APFDiscException)
			return ((APFDiscException) e).getClientErrorKey();

		return APFDiscExceptionType.INTERNAL_SERVER_ERROR.getKey();
	}

	/**
	 * Reads PROFILE_STATUS for one process and converts the stored integer with
	 * APFDiscProfileStatus.getStatus. An unknown process id throws instead of yielding a default
	 * status.
	 */
	public static APFDiscProfileStatus getDiscProcessStatus(Long discProcessId) throws APFDiscException, DataAccessException {

		SelectQuery discProcessSQ = new SelectQueryImpl(Table.getTable("APFDiscHistoryVsDiscProfiles"));

		discProcessSQ.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROCESS_ID"));
		discProcessSQ.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "PROFILE_STATUS"));

		Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROCESS_ID"),
						discProcessId, 0);

		discProcessSQ.setCriteria(criteria);

		DataObject discProcessDO = CommonUtil.getPersistence().get(discProcessSQ);
		if (discProcessDO.isEmpty())
			throw new APFDiscException("Invalid discProcessId provided");

		Row discProcessRow = discProcessDO.getRow("APFDiscHistoryVsDiscProfiles");
		int profileStatus = (int) discProcessRow.get("PROFILE_STATUS");

		return APFDiscProfileStatus.getStatus(profileStatus);
	}

	/**
	 * REMARKS is overwritten on every call, even with null. When otherCriteria excludes the row,
	 * nothing is updated, which checkAndUpdateDiscProcessDataFetchingStatus relies on to make the
	 * change conditional.
	 */
	public static void updateDiscProcessStatusWithRemarks(Long discProcessId, APFDiscProfileStatus discProfileStatus, String remark,
			Criteria otherCriteria) throws DataAccessException {

		UpdateQuery discProcessUQ = new UpdateQueryImpl("APFDiscHistoryVsDiscProfiles");
		discProcessUQ.setUpdateColumn("PROFILE_STATUS", discProfileStatus.getStatusCode());
		discProcessUQ.setUpdateColumn("REMARKS", remark);

		// END_TIME is set only for completed statuses, so intermediate status changes leave it as
		// it was.
		if (discProfileStatus.isCompleted())
			discProcessUQ.setUpdateColumn("END_TIME", System.currentTimeMillis());

		Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROCESS_ID"),
						discProcessId, 0);

		// Extra criteria are ANDed onto the process id, so the update can be made conditional on
		// the current row state.
		criteria = otherCriteria == null ? criteria : criteria.and(otherCriteria);

		discProcessUQ.setCriteria(criteria);

		CommonUtil.getPersistence().update(discProcessUQ);
	}

	/**
	 * Derives one discovery status from all process rows of a history without writing it.
	 * updateDiscoveryStatus is what persists a status.
	 */
	public static APFDiscoveryStatus decideDiscoveryStatus(Long discHistoryId) throws DataAccessException, APFDiscException {

		SelectQuery discHistoryVsDiscProfileStatusSQ = new SelectQueryImpl(Table.getTable("APFDiscHistoryVsDiscProfiles"));

		discHistoryVsDiscProfileStatusSQ.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROCESS_ID"));
		discHistoryVsDiscProfileStatusSQ.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "PROFILE_STATUS"));

		Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_HISTORY_ID"),
						discHistoryId, 0);

		discHistoryVsDiscProfileStatusSQ.setCriteria(criteria);

		DataObject discHistoryVsDiscProfileStatusDO = CommonUtil.getPersistence().get(discHistoryVsDiscProfileStatusSQ);
		// A history id with no profile rows is rejected instead of being reported as SUCCESS by
		// the loop below.
		if (discHistoryVsDiscProfileStatusDO.isEmpty())
			throw new APFDiscException("Invalid discHistoryId provided");

		Iterator<Row> discHistoryVsDiscProfileStatusItr = discHistoryVsDiscProfileStatusDO.getRows("APFDiscHistoryVsDiscProfiles");

		boolean hasFailed = false;
		// allFailed starts true and is cleared only by a status that is neither stopped nor
		// failed. A history whose rows are all STOPPED therefore keeps it true, but hasStopped is
		// checked first, so the result is still STOPPED.
		boolean allFailed = true;
		boolean hasStopped = false;

		while (discHistoryVsDiscProfileStatusItr.hasNext()) {

			Row discHistoryVsDiscProfileStatusRow = discHistoryVsDiscProfileStatusItr.next();
			int profileStatus = (int) discHistoryVsDiscProfileStatusRow.get("PROFILE_STATUS");
			APFDiscProfileStatus discProfileStatus = APFDiscProfileStatus.getStatus(profileStatus);

			// Any queued, waiting or running profile makes the whole discovery RUNNING at once, so
			// the remaining rows are not inspected.
			if (discProfileStatus.isQueued() || discProfileStatus.isWaiting() || discProfileStatus.isRunning())
				return APFDiscoveryStatus.RUNNING;
			// Stopped rows do not count as failures, and every status outside the stopped and
			// failed groups, such as success, counts as a non-failure.
			if (discProfileStatus.isStopped())
				hasStopped = true;
			else if (discProfileStatus.isFailed())
				hasFailed = true;
			else
				allFailed = false;
		}

		// Precedence is stopped, then all failed, then some failed, then success. For example,
		// statuses {SUCCESS, FAILED} give PARTIALLY_SUCCESS, {FAILED, FAILED} give FAILED, and any
		// STOPPED gives STOPPED whatever the others are.
		return hasStopped ? APFDiscoveryStatus.STOPPED
							: allFailed ? APFDiscoveryStatus.FAILED
										: hasFailed ? APFDiscoveryStatus.PARTIALLY_SUCCESS
													: APFDiscoveryStatus.SUCCESS;
	}

	/**
	 * Deletes the serialized properties of one history. After this, getDiscoveryProperties returns
	 * null for that id.
	 */
	public static void removeDiscoveryProperties(Long discHistoryId) throws DataAccessException {

		Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsProperties", "DISC_HISTORY_ID"),
						discHistoryId, 0);
		CommonUtil.getPersistence().delete(criteria);
	}

	/**
	 * Removes every direct-dependency row recorded for the history in a single delete.
	 */
	public static void removeDiscProcessDirectDependencies(Long discHistoryId) throws DataAccessException {

		Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProcessDirectDependencies",
			"DISC_HISTORY_ID"), discHistoryId, 0);

		CommonUtil.getPersistence().delete(criteria);
	}

	/**
	 * Unlike updateDiscProcessStatusWithRemarks, END_TIME is stamped whatever the status, even
	 * RUNNING. getDiscHistoryStatuses then reports that time instead of 0.
	 */
	public static void updateDiscoveryStatus(Long discHistoryId, APFDiscoveryStatus discoveryStatus, String remark) throws DataAccessException {

		UpdateQuery discoveryStatusUQ = new UpdateQueryImpl("APFDiscHistory");
		discoveryStatusUQ.setUpdateColumn("STATUS", discoveryStatus.getStatusCode());
		discoveryStatusUQ.setUpdateColumn("REMARKS", remark);
		discoveryStatusUQ.setUpdateColumn("END_TIME", System.currentTimeMillis());

		Criteria criteria = new Criteria(Column.getColumn("APFDiscHistory", "DISC_HISTORY_ID"),
						discHistoryId, 0);
		discoveryStatusUQ.setCriteria(criteria);

		CommonUtil.getPersistence().update(discoveryStatusUQ);
	}

	/**
	 * Returns the history row joined with its process rows on DISC_HISTORY_ID, selecting every
	 * column. An unknown id gives an empty DataObject rather than an exception.
	 */
	public static DataObject getDiscoveryVsDiscProcessDO(Long discHistoryId) throws DataAccessException {

		SelectQuery discoveryVsDiscProcessSQ = new SelectQueryImpl(Table.getTable("APFDiscHistory"));

		discoveryVsDiscProcessSQ.addJoin(new Join("APFDiscHistory", "APFDiscHistoryVsDiscProfiles",
			new String[]{"DISC_HISTORY_ID"}, new String[]{"DISC_HISTORY_ID"}, 1));

		discoveryVsDiscProcessSQ.addSelectColumn(Column.getColumn(null, "*"));

		Criteria criteria = new Criteria(Column.getColumn("APFDiscHistory", "DISC_HISTORY_ID"),
						discHistoryId, 0);
		discoveryVsDiscProcessSQ.setCriteria(criteria);

		return CommonUtil.getPersistence().get(discoveryVsDiscProcessSQ);
	}

	/**
	 * Takes a class name such as the one registerDiscovery stores in CALLBACK_CLASS_PATH. Any
	 * failure, including a loaded class that cannot be cast to APFDiscoveryCallback, surfaces as
	 * APFDiscException with the cause attached.
	 */
	public static APFDiscoveryCallback getDiscoveryCallbackInstance(String callbackClassName) throws APFDiscException {

		try {

			return (APFDiscoveryCallback) APFDiscSafeUtils.getInstance(callbackClassName, null, APFDiscoveryCallback.class.getName());
		}
		catch (Exception e) {
			throw new APFDiscException("unable to instantiate APFDiscoveryCallback object", e);
		}
	}

	/**
	 * Reads the app's config only through its link to the current endpoint, so an app whose config
	 * is not linked to this endpoint throws APFDiscException even if the config row exists. Only
	 * the row util handler is instantiated here; the other handler names are passed on as strings.
	 */
	public static APFDiscoveryConfigDTO getDiscoveryConfigDTO(Long appId) throws Exception {

		SelectQuery discoveryConfigSQ = new SelectQueryImpl(Table.getTable("APFDiscoveryConfig"));

		discoveryConfigSQ.addSelectColumn(Column.getColumn("APFDiscoveryConfig", "*"));
		discoveryConfigSQ.addSelectColumn(Column.getColumn("APFDiscoveryConfigVsEndpoints", "*"));

		discoveryConfigSQ.addJoin(new Join("APFDiscoveryConfig", "APFDiscoveryConfigVsEndpoints",
			new String[]{"DISC_CONFIG_ID"}, new String[]{"DISC_CONFIG_ID"}, 2));

		// The endpoint comes from ObjectFactory at call time, so the same appId can resolve
		// differently on different endpoints.
		long endpointId = ObjectFactory.getAPFEndpoint().getEndpointId();

		Criteria criteria = new Criteria(Column.getColumn("APFDiscoveryConfig", "APP_ID"), appId, 0)
							.and(new Criteria(Column.getColumn("APFDiscoveryConfigVsEndpoints", "ENDPOINT_ID"),
							endpointId, 0));

		discoveryConfigSQ.setCriteria(criteria);

		DataObject discoveryConfigDO = CommonUtil.getPersistence().get(discoveryConfigSQ);
		if (discoveryConfigDO.isEmpty())
			throw new APFDiscException("Discovery config is not present for the appId :: " + appId);

		Row discoveryConfigRow = discoveryConfigDO.getRow("APFDiscoveryConfig");

		String rowUtilHandler = (String) discoveryConfigRow.get("ROW_UTIL_HANDLER");
		String appSpecificHook = (String) discoveryConfigRow.get("APP_SPECIFIC_HOOK");
		String dataFetchHandler =  (String) discoveryConfigRow.get("DATA_FETCH_HANDLER");
		String postDataFetchHandler = (String) discoveryConfigRow.get("POST_DATA_FETCH_HANDLER");
		// The flags and the refresh interval are read as boxed values and may be null.
		// shouldTriggerFullSync treats a null or non-positive interval as 7 days.
		Boolean isDeleteImplRequired = (Boolean) discoveryConfigRow.get("IS_DELETE_IMPL_REQUIRED");
		Boolean isUVHImplRequired = (Boolean) discoveryConfigRow.get("IS_UVH_IMPL_REQUIRED");

		Long fullRefreshInterval = (Long) discoveryConfigRow.get("FULL_REFRESH_INTERVAL");
		String fullRefreshUnitOfTime =  (String) discoveryConfigRow.get("FULL_REFRESH_UNIT_OF_TIME");

		Boolean enableAudit = (Boolean) discoveryConfigRow.get("ENABLE_AUDIT");

		APFDiscRowUtilHandler discRowUtilHandler =  getDiscoveryRowUtilHandler(rowUtilHandler);

		return new APFDiscoveryConfigDTO(discRowUtilHandler, appSpecificHook, dataFetchHandler, postDataFetchHandler,
			isDeleteImplRequired, isUVHImplRequired, fullRefreshInterval, fullRefreshUnitOfTime, enableAudit);
	}

	/**
	 * An unloadable ROW_UTIL_HANDLER makes getDiscoveryConfigDTO fail as a whole, because this
	 * call happens before the DTO is built.
	 */
	private static APFDiscRowUtilHandler getDiscoveryRowUtilHandler(String rowUtilHandler) throws APFDiscException {

		try {

			return (APFDiscRowUtilHandler) APFDiscSafeUtils.getInstance(rowUtilHandler, null, APFDiscRowUtilHandler.class.getName());
		}
		catch (Exception e) {
			throw new APFDiscException("unable to initiate APFDiscRowUtilHandler object", e);
		}
	}

	// Disc Profile information
	
	public static APFDiscProfileProperties getDiscProfileDTO(Long discProfileId) throws Exception {

		// Builds the profile DTO from one profile row plus its attributes and extended properties.
		// An unknown profile id throws from getDiscProfileDO before any attribute lookup runs.
		DataObject discProfileDO = getDiscProfileDO(discProfileId);
		Row discProfileRow = discProfileDO.getRow("APFDiscProfiles");

		Long appEntityId = (Long) discProfileRow.get("APP_ENTITY_ID");
		String profileName = (String) discProfileRow.get("PROFILE_NAME");
		String bufferTableName = (String) discProfileRow.get("BUFFER_TABLE_NAME");
		String responseDataProcessor = (String) discProfileRow.get("RESPONSE_DATA_PROCESSOR");
		String profileSpecificDataFetchHandler = (String) discProfileRow.get("PROFILE_SPECIFIC_DATA_FETCH_HANDLER");
		String profileSpecificHook = (String) discProfileRow.get("PROFILE_SPECIFIC_HOOK");

		Boolean includeAllAttributes = (Boolean) discProfileRow.get("INCLUDE_ALL_ATTRIBUTES");
		// With INCLUDE_ALL_ATTRIBUTES every attribute of the app entity is used; otherwise only
		// the profile's mapped attributes are used, which can be an empty list but never null.
		List<Long> attributeIds = includeAllAttributes ? APFApplicationCommonUtil.getAttributesIDbyAppEntityID(appEntityId)
														: getProfileSpecificAttributes(discProfileId);

		// An empty list passes this check; only a null list is rejected.
		if (attributeIds == null)
			throw new APFDiscException("Empty attributeId list is provided for discovery");

		// Extended properties are loaded before the delete flag is decided, because the
		// profile-level override for that flag is stored among them.
		Properties discProfileExtendedProperties = getDiscprofileExtendedProperties(discProfileId);
		
		Boolean shouldDeleteMisMatchRecordsAtProfileLevel = getShouldDeleteMismatchedRecordsAtProfileLevel(discProfileExtendedProperties);
		
		// The profile-level extended property overrides the entity-level flag. The entity-level
		// flag is used only when the key is absent; a present key that is not "true", ignoring
		// case, yields false.
		boolean shouldDeleteMismatchedRecords = shouldDeleteMisMatchRecordsAtProfileLevel != null
				? shouldDeleteMisMatchRecordsAtProfileLevel : getShouldDeleteMismatchedRecordsAtEntityLevel(discProfileDO);  

		return new APFDiscProfileProperties(discProfileId, appEntityId, profileName, bufferTableName, responseDataProcessor,
			profileSpecificDataFetchHandler, profileSpecificHook, attributeIds, discProfileExtendedProperties, shouldDeleteMismatchedRecords);
	}

	/**
	 * Boolean.valueOf gives true only for "true", ignoring case, so values such as "yes" or "1"
	 * count as false. Values come from getDiscprofileExtendedProperties, which stores only
	 * Strings, so the cast holds for them.
	 */
	private static Boolean getShouldDeleteMismatchedRecordsAtProfileLevel(Properties discProfileExtendedProperties) {
		
		String isDeleteImplRequiredKey = getIsDeleteImplRequiredKey();
		
		if (discProfileExtendedProperties.containsKey(isDeleteImplRequiredKey)) {

			return Boolean.valueOf((String) discProfileExtendedProperties.get(isDeleteImplRequiredKey));
		}
		
		return null;
	}

	/**
	 * Reads the entity props row from the DataObject that getDiscProfileDO already loaded, so no
	 * extra query runs.
	 */
	private static Boolean getShouldDeleteMismatchedRecordsAtEntityLevel(DataObject discProfileDO) throws DataAccessException {
		
		Row discEntityPropsRow = discProfileDO.getRow("APFAppEntityDiscProps", (Criteria) null);

		// The entity props come from an outer join and may be missing; no row means records are
		// not deleted.
		return discEntityPropsRow != null && (Boolean) discEntityPropsRow.get("DELETE_MISMATCHED_RECORDS");
	}

	/**
	 * The same text as the IS_DELETE_IMPL_REQUIRED column read by getDiscoveryConfigDTO; here it
	 * is used as a key in a profile's extended properties.
	 */
	public static String getIsDeleteImplRequiredKey() {
		
		return "IS_DELETE_IMPL_REQUIRED";
	}

	/**
	 * Loads the profile row with the APFAppEntityDiscProps join on APP_ENTITY_ID. A missing
	 * profile throws, so callers never receive an empty DataObject.
	 */
	private static DataObject getDiscProfileDO(Long discProfileId) throws APFDiscException, DataAccessException {

		SelectQuery discProfileSQ = new SelectQueryImpl(Table.getTable("APFDiscProfiles"));
		discProfileSQ.addSelectColumn(Column.getColumn("APFDiscProfiles", "*"));
		discProfileSQ.addJoin(new Join("APFDiscProfiles", "APFAppEntityDiscProps", new String[]{"APP_ENTITY_ID"},
			new String[]{"APP_ENTITY_ID"}, 1));

		Criteria criteria = new Criteria(Column.getColumn("APFDiscProfiles", "DISC_PROFILE_ID"),
						discProfileId, 0);

		discProfileSQ.setCriteria(criteria);

		DataObject discProfileDO = CommonUtil.getPersistence().get(discProfileSQ);
		if (discProfileDO.isEmpty())
			throw new APFDiscException("discProfile details is not present for discProfileId :: " + discProfileId);

		return discProfileDO;
	}

	/**
	 * Returns attribute ids in the order the rows come back, with duplicates kept. A profile with
	 * no mapping rows gives an empty list, which getDiscProfileDTO accepts.
	 */
	private static List<Long> getProfileSpecificAttributes(Long discProfileId) throws DataAccessException {

		List<Long> attributeIds = new ArrayList<>();
		DataObject discProfileVsAttributesDO = getDiscProfileVsAttributesDO(discProfileId);

		if (!discProfileVsAttributesDO.isEmpty()) {

			Iterator<Row> discProfileVsAttributesItr = discProfileVsAttributesDO.getRows("APFDiscProfileVsAttributes");

			while (discProfileVsAttributesItr.hasNext()) {

				Row discProfileVsAttributeRow = discProfileVsAttributesItr.next();
				Long attributeId = (Long) discProfileVsAttributeRow.get("ATTRIBUTE_ID");

				attributeIds.add(attributeId);
			}
		}

		return attributeIds;
	}

	/**
	 * Selects every mapping row of the profile with all columns; getProfileSpecificAttributes
	 * reads only ATTRIBUTE_ID from them.
	 */
	private static DataObject getDiscProfileVsAttributesDO(Long disProfileId) throws DataAccessException {

		SelectQuery discProfileVsAttributesSQ = new SelectQueryImpl(Table.getTable("APFDiscProfileVsAttributes"));
		discProfileVsAttributesSQ.addSelectColumn(Column.getColumn("APFDiscProfileVsAttributes", "*"));

		Criteria criteria = new Criteria(Column.getColumn("APFDiscProfileVsAttributes", "DISC_PROFILE_ID"),
				disProfileId, 0);

		discProfileVsAttributesSQ.setCriteria(criteria);

		return CommonUtil.getPersistence().get(discProfileVsAttributesSQ);
	}

	/**
	 * Flattens key/value rows into one Properties object. A repeated PARAM_KEY keeps the value of
	 * the last row read, and because Properties is a Hashtable, a null key or value makes put
	 * throw NullPointerException.
	 */
	private static Properties getDiscprofileExtendedProperties(Long discProfileId) throws DataAccessException {

		Criteria criteria = new Criteria(Column.getColumn("APFDiscProfilesExtendedProps", "DISC_PROFILE_ID"),
						discProfileId, 0);

		Properties discProfileExtendedProperties = new Properties();

		DataObject discProfileExtendedPropertiesDO = CommonUtil.getPersistence()
				.get("APFDiscProfilesExtendedProps", criteria);
		
		if(discProfileExtendedPropertiesDO.isEmpty())
			return discProfileExtendedProperties;

		Iterator<Row> discProfileExtendedPropertiesRows = discProfileExtendedPropertiesDO
				.getRows("APFDiscProfilesExtendedProps");

		while (discProfileExtendedPropertiesRows.hasNext()) {

			Row discProfileExtendedPropertiesRow = discProfileExtendedPropertiesRows.next();

			String key = (String) discProfileExtendedPropertiesRow.get("PARAM_KEY");
			String value = (String) discProfileExtendedPropertiesRow.get("PARAM_VALUE");

			discProfileExtendedProperties.put(key, value);
		}

		return discProfileExtendedProperties;
	}

	// Disc Profile sync information

	public static Row getDiscSynchronizationRow(Long appConfigId, Long discProfileId) throws DataAccessException {

		// Returns null when the config and profile have no synchronization row, which
		// shouldTriggerFullSync treats as a reason for a full sync.
		DataObject discSynchronizationDO = getDiscSynchronizationDO(appConfigId, discProfileId);

		return discSynchronizationDO == null ? null : discSynchronizationDO.getRow("APFDiscSynchronization");
	}

	/**
	 * Returns null instead of an empty DataObject, so callers test for null rather than calling
	 * isEmpty.
	 */
	public static DataObject getDiscSynchronizationDO(Long appConfigId, Long discProfileId) throws DataAccessException {

		SelectQuery discSynchronizationSQ = new SelectQueryImpl(Table.getTable("APFDiscSynchronization"));
		discSynchronizationSQ.addSelectColumn(Column.getColumn("APFDiscSynchronization", "*"));

		Criteria criteria = new Criteria(Column.getColumn("APFDiscSynchronization", "APP_CONFIG_ID"),
										appConfigId, 0)
								.and(new Criteria(Column.getColumn("APFDiscSynchronization", "DISC_PROFILE_ID"),
										discProfileId, 0));

		discSynchronizationSQ.setCriteria(criteria);

		DataObject discSynchronizationDO = CommonUtil.getPersistence().get(discSynchronizationSQ);
		if (discSynchronizationDO.isEmpty())
			return null;

		return discSynchronizationDO;
	}

	// Utils
	
	public static Long getTimeIntervalInMillis(Long interval, String unit) {

		// Units are matched ignoring case. An unknown unit returns the interval unchanged, so it
		// is treated as milliseconds. For example, 7 DAYS gives 7*24*60*60*1000 = 604800000 ms.
		if (unit.equalsIgnoreCase("DAYS"))
			interval = (interval * 24 * 60 * 60 * 1000L);
		else if (unit.equalsIgnoreCase("HOURS"))
			interval = (interval * 60 * 60 * 1000L);
		else if (unit.equalsIgnoreCase("MINUTES"))
			interval = (interval * 60 * 1000L);
		else if (unit.equalsIgnoreCase("SECONDS"))
			interval = (interval * 1000L);

		// An unknown unit returns the same Long object, so a null interval comes back as null,
		// while a known unit with a null interval throws on unboxing. A null unit throws at the
		// first comparison.
		return interval;
	}

	/**
	 * Wraps the chosen hook, which may be null, in the product-specific APFDiscHandlerHookImpl.
	 * Any failure, whether in loading the hook, finding the class or running the constructor,
	 * becomes APFDiscException.
	 */
	public static APFDiscHandlerHookImpl getDiscHandlerHookImpl(String appSpecificHook, String profileSpecificHook) throws APFDiscException {

		try {
			APFProductType moduleType = APFProductImplHandler.getProductType();
			APFDiscHandlerHook discHandlerHook = getDiscHandlerHook(appSpecificHook, profileSpecificHook);
			// The wrapper class is chosen by product type and loaded by name, so it need not be on
			// the compile classpath of this module.
			Class<?> discHandlerHookImplClazz = moduleType == APFProductType.SAS
					? Class.forName("com.calvodex.wsmfw.apf.discovery.sas.service.profile_transformer.APFSasDiscHandlerHook")
					: Class.forName("com.calvodex.wsmfw.apf.discovery.onpremise.service.profile_transformer.APFOnPremDiscHandlerHook");
			// The constructor is looked up by this exact parameter type, so each wrapper class
			// must declare a constructor taking APFDiscHandlerHook.
			Class<?>[] args = { APFDiscHandlerHook.class };
			Constructor<?> constructor = discHandlerHookImplClazz.getDeclaredConstructor(args);

			return (APFDiscHandlerHookImpl) constructor.newInstance(discHandlerHook);
		}
		catch (Exception e) {
			throw new APFDiscException("unable to instantiate APFDiscHandlerHookImpl object", e);
		}
	}

	private static APFDiscHandlerHook getDiscHandlerHook(String appSpecificHook, String profileSpecificHook) throws Exception {

		// A profile-specific hook takes precedence over the app hook; with neither set the hook is
		// null and the product wrapper receives null.
		String hookClassName = profileSpecificHook != null ? profileSpecificHook : appSpecificHook;
		if (hookClassName == null) {

			return null;
		}

		return (APFDiscHandlerHook) APFDiscSafeUtils.getInstance(hookClassName, null, APFDiscHandlerHook.class.getName());
	}

	/**
	 * Copies the profile fields, and the row util handler from the config, into one state object.
	 * isFullSync and fwSyncId come straight from the caller. Both DTO arguments are dereferenced,
	 * so neither may be null.
	 */
	public static APFDiscDataProcessorState getDataProcessorState(Long appId, Long appConfigId, String refId,
		Long discHistoryId, Long discProcessId, Properties discoveryProperties, boolean isFullSync, APFDiscoveryConfigDTO discoveryConfigDTO,
		APFDiscProfileProperties discSyncProfileProperties, APFAppEntity apfEntity, APFDiscHandlerHookImpl discHandlerHookImpl, Long fwSyncId)
	{
		return new APFDiscDataProcessorState(appId, appConfigId, refId, discHistoryId, discProcessId, discSyncProfileProperties.getProfileId(), apfEntity,
				discoveryProperties, discSyncProfileProperties.getProfileName(), discSyncProfileProperties.getBufferTableName(),
				discSyncProfileProperties.getAttributeIds(), discSyncProfileProperties.getDiscProfileExtendedProperties(),
				discSyncProfileProperties.getResponseDataProcessor(), isFullSync, fwSyncId,	discoveryConfigDTO.getDiscRowUtilHandler(),
				discHandlerHookImpl, discSyncProfileProperties.shouldDeleteMismatchedRecords());
	}

	public static String getDataFetchHandler(Properties discoveryProperties, String profileSpecificDataFetchHandler,
			String applicationSpecificDataFetchHandler) {

		// Handler precedence is the CUSTOM_DATA_FETCH_HANDLER discovery property, then the profile
		// handler, then the application handler. Empty strings are skipped for the first two only.
		String customDataFetchHandler = getCustomDataFetchHandler(discoveryProperties);

		if (customDataFetchHandler != null && !customDataFetchHandler.isEmpty())
			return customDataFetchHandler;

		if (profileSpecificDataFetchHandler != null && !profileSpecificDataFetchHandler.isEmpty())
			return profileSpecificDataFetchHandler;

		// For example, with no custom property, a null profile handler and an application handler
		// "AppFetcher", the result is "AppFetcher". The application handler is returned as given,
		// even if null or empty.
		return applicationSpecificDataFetchHandler;
	}

	/**
	 * A null Properties is allowed and means no custom handler. A value under the key that is not
	 * a String fails the cast with ClassCastException.
	 */
	private static String getCustomDataFetchHandler(Properties discoveryProperties) {

		if (discoveryProperties == null)
			return null;

		String customDataFetchHandlerKey = "CUSTOM_DATA_FETCH_HANDLER";
		return (String) discoveryProperties.getOrDefault(customDataFetchHandlerKey, null);
	}

	/**
	 * Here the interface name goes in the second argument position of
	 * APFDiscSafeUtils.getInstance, as for the post-data-fetch handler and the attribute
	 * processor. Callbacks, row util handlers, hooks and data processors pass it in the third.
	 */
	public static APFDataFetchHandler getDataFetchHandlerImpl(String dataFetchHandlerClassName) throws APFDiscException {

		try {

			return (APFDataFetchHandler) APFDiscSafeUtils.getInstance(dataFetchHandlerClassName, APFDataFetchHandler.class.getName(), null);
		}
		catch (Exception e) {
			throw new APFDiscException("unable to instantiate APFDataFetchHandler object", e);
		}
	}

	/**
	 * Chooses the subscriber by the entity type of the state's app entity and builds it with the
	 * same state object. The publisher only wraps that subscriber.
	 */
	public static APFDiscDataPublisher getDiscDataPublisher(APFDiscDataProcessorState dataProcessorState) throws Exception {

		// Member and administrative-unit-member entities use the ranged subscriber; every other
		// entity type uses the common subscriber.
		if (dataProcessorState.getApfAppEntity().getEntityType().equals(ApplicationConstants.APFEntityType.MEMBER)
		||	dataProcessorState.getApfAppEntity().getEntityType().equals(ApplicationConstants.APFEntityType.ADMINISTRATIVE_UNIT_MEMBER))
		{
			return new APFDiscDataPublisher(new APFDiscRangedDataSubscriber(dataProcessorState));
		}

		return new APFDiscDataPublisher(new APFDiscCommonDataSubscriber(dataProcessorState));
	}

	/**
	 * Returns the persisted STATUS of the history. decideDiscoveryStatus, by contrast, derives a
	 * status from the process rows.
	 */
	public static APFDiscoveryStatus getDiscoveryStatus(Long discHistoryId) throws DataAccessException, APFDiscException {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFDiscHistory"));
		selectQuery.addSelectColumn(Column.getColumn("APFDiscHistory", "DISC_HISTORY_ID"));
		selectQuery.addSelectColumn(Column.getColumn("APFDiscHistory", "STATUS"));

		Criteria criteria = new Criteria(Column.getColumn("APFDiscHistory", "DISC_HISTORY_ID"),
						discHistoryId, 0);
		selectQuery.setCriteria(criteria);

		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		if (dataObject.isEmpty())
			throw new APFDiscException("Invalid discHistoryId provided to get status");

		Row discoveryRow = dataObject.getRow("APFDiscHistory");
		int statusCode = (int) discoveryRow.get("STATUS");

		return APFDiscoveryStatus.getStatus(statusCode);
	}

	// Cache
	
	public static Object addDataProcessorStateInCache(Long discProcessId, APFDiscDataProcessorState processorState) {

		// Uses the global scope of APFCacheComponent.REDIS. The state written here is later either
		// consumed once by getDataProcessorStateFromCache or read repeatedly by
		// getDataProcessorStateForDataFetch; all three build the same key.
		String cacheKeyForDataFetch = getCacheKeyForDataFetch(discProcessId);
		return APFCache.put(CacheMetaData.CacheScope.GLOBAL, APFCacheComponent.REDIS, cacheKeyForDataFetch, processorState, null);
	}

	public static APFDiscDataProcessorState getDataProcessorStateFromCache(Long discProcessId) throws APFDiscException {

		String cacheKeyForDataFetch = getCacheKeyForDataFetch(discProcessId);
		APFDiscDataProcessorState dataProcessorState = (APFDiscDataProcessorState) APFCache.get(CacheMetaData.CacheScope.GLOBAL, APFCacheComponent.REDIS,
																											cacheKeyForDataFetch);
		// A null result covers both a key that was never set and one that has expired, so the two
		// cases cannot be told apart.
		if (dataProcessorState == null)
			throw new APFDiscException("Discovery processor state not found, either expired or not set");

		// The cached state is read once: it is removed after a successful read, so a second call
		// for the same process throws. Use getDataProcessorStateForDataFetch when the entry must
		// stay in the cache.
		removeDataProcessorStateFromCache(discProcessId);

		return dataProcessorState;
	}

	private static String getCacheKeyForDataFetch(Long discProcessId) {

		// The key depends only on the process id, so putting state again for the same process
		// overwrites the earlier state.
		return "DISCOVERY_DATA_FETCH_KEY_" + discProcessId;
	}

	/**
	 * Removes only this process's key; state cached for other processes stays in place.
	 */
	private static void removeDataProcessorStateFromCache(Long discProcessId) {

		String cacheKeyForDataFetch = getCacheKeyForDataFetch(discProcessId);
		APFCache.removeCache(CacheMetaData.CacheScope.GLOBAL, APFCacheComponent.REDIS, new String[]{cacheKeyForDataFetch});
	}

	/**
	 * Instantiates the handler through a constructor taking APFDiscDataProcessorState and passes
	 * the current state, so each handler instance is bound to one process.
	 */
	public static APFDiscPostDataFetchHandler getPostDataFetchHandler(String postDataFetchHandler, APFDiscDataProcessorState dataProcessorState) throws APFDiscException {

		try {
			Class<?>[] argType = { APFDiscDataProcessorState.class };
			return (APFDiscPostDataFetchHandler) APFDiscSafeUtils.getInstance(postDataFetchHandler, APFDiscPostDataFetchHandler.class.getName(), null, argType, new Object[]{dataProcessorState});
		}
		catch (Exception e) {
			throw new APFDiscException("unable to instantiate APFDiscPostDataFetchHandler object", e);
		}
	}

	public static String getDeltaTokenSynchronizationLockName(Long appConfigId, Long discProfileId) {

		// The lock name is per app config and profile, so delta token updates for different
		// profiles do not block each other.
		return "DISC_DELTA_TOKEN_SYNC_LOCK_" + appConfigId + "_" + discProfileId;
	}

	public static boolean shouldTriggerFullSync(Row discSynchronizationRow, APFDiscoveryConfigDTO discoveryApplicationConfig) {

		// With no synchronization row for this config and profile, a full sync always runs.
		if (discSynchronizationRow == null)
			return true;

		Long lastFullRefreshedTime = (Long) discSynchronizationRow.get("FULL_REFRESHED_TIME");
		Long fullRefreshInterval = discoveryApplicationConfig.getFullRefreshInterval();
		String fullRefreshUnitOfTime = discoveryApplicationConfig.getFullRefreshUnitOfTime();

		// A missing or non-positive interval falls back to 7 days, i.e. 604800000 ms.
		if (fullRefreshInterval == null || fullRefreshInterval <= 0) {

			fullRefreshInterval = 7L;
			fullRefreshUnitOfTime = "DAYS";
		}

		// The configured unit is used as stored. A unit that getTimeIntervalInMillis does not know
		// leaves the number as milliseconds; for example, interval 7 with unit "WEEKS" becomes 7
		// ms.
		long intervalInMillis = getTimeIntervalInMillis(fullRefreshInterval, fullRefreshUnitOfTime);

		// A full sync is due when no full refresh has been recorded, or when the last one is at
		// least one interval old. For example, with a 7-day interval, a refresh 8 days ago
		// triggers a full sync.
		return lastFullRefreshedTime == null || lastFullRefreshedTime <= System.currentTimeMillis() - intervalInMillis;
	}

	public static void checkAndUpdateDiscProcessDataFetchingStatus(APFDiscDataProcessorState dataProcessorState) throws Exception {

		// The current status must be one of the completed statuses, so only a finished process
		// moves to DATA_FETCH_STARTED; a process already fetching or running matches no row and
		// stays unchanged.
		Integer[] discProfileCompletedStatus = APFDiscProfileStatus.getCompletedStatus().stream()
												.map(APFDiscProfileStatus::getStatusCode).toArray(Integer[]::new);

		Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "PROFILE_STATUS"),
						discProfileCompletedStatus, 9);

		updateDiscProcessStatusWithRemarks(dataProcessorState.getDiscProcessId(), APFDiscProfileStatus.DATA_FETCH_STARTED,
				"apf.discovery.status.data_fetch_started", criteria);
	}

	/**
	 * Attribute names shared by several attributes appear once. The order follows the HashMap's
	 * value iteration, so it is not tied to attribute ids.
	 */
	public static List<String> getAttributeNameListFromAttributeProps(HashMap<Long, APFAttribute> attributeMap) {

		return attributeMap.values().stream()
			.map(APFAttribute::getAttributeName).distinct()
			.collect(Collectors.toList());
	}

	/**
	 * When several synchronization rows match, only the first is read.
	 */
	public static Long getDiscProfileLastSyncTime(Long discProfileId, Long appConfigId) throws Exception {

		// A missing synchronization row yields 0; a row with a null time yields null.
		Long discProfileLastSyncTime = 0L;

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFDiscSynchronization"));
		selectQuery.addSelectColumn(Column.getColumn("APFDiscSynchronization", "SYNC_ID"));
		selectQuery.addSelectColumn(Column.getColumn("APFDiscSynchronization", "DEFAULT_OBJ_REFRESHED_TIME"));

		Criteria criteria = new Criteria(Column.getColumn("APFDiscSynchronization", "DISC_PROFILE_ID"), discProfileId,
				0);
		criteria = criteria.and(new Criteria(Column.getColumn("APFDiscSynchronization", "APP_CONFIG_ID"),
				appConfigId, 0));
		selectQuery.setCriteria(criteria);

		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		Iterator<Row> iterator = dataObject.getRows("APFDiscSynchronization");
		if (iterator.hasNext()) {

			Row row = iterator.next();
			discProfileLastSyncTime = (Long) row.get("DEFAULT_OBJ_REFRESHED_TIME");
		}

		return discProfileLastSyncTime;
	}

	/**
	 * Selects the given columns from an entity base table for one config, with an IS_DELETED
	 * criterion against false. Incremental syncs add a LAST_SYNCED_TIME criterion on the last sync
	 * time, which is passed in as a string.
	 */
	private static DataObject getDiscTablesDO(Long appConfigId, boolean isFullSync, String discProfileLastSyncTime,
									   String baseTableName, List<String> selectColumns) throws Exception {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTableName));
		for (String column : selectColumns) {
			selectQuery.addSelectColumn(Column.getColumn(baseTableName, column));
		}
		Criteria criteria = new Criteria(
				Column.getColumn(baseTableName, "IS_DELETED"),
				false, 0);
		criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "APP_CONFIG_ID"), appConfigId,
				0));

		if (!isFullSync) {
			criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "LAST_SYNCED_TIME"),
					discProfileLastSyncTime, 5));
		}

		selectQuery.setCriteria(criteria);
		return CommonUtil.getPersistence().get(selectQuery);
	}

	/**
	 * Returns the groupIdColumn values as strings. A row whose value in that column is null throws
	 * NullPointerException at toString.
	 */
	public static List<String> getLastDiscoveryGroupIds(APFDiscDataProcessorState dataProcessorState, String groupIdColumn) throws Exception {

		List<String> groupIds = new ArrayList<>();

		boolean isFullSync = dataProcessorState.isFullSync();
		Long discProfileId = dataProcessorState.getDiscProfileId();
		Long appConfigId = dataProcessorState.getAppConfigId();

		// A full sync passes "0", but the LAST_SYNCED_TIME filter is applied only for incremental
		// syncs, so the value is unused in that case.
		String discProfileLastSyncTime = isFullSync ? "0" : String.valueOf(getDiscProfileLastSyncTime(discProfileId, appConfigId));

		// The base table is always the GROUP entity's for this config, whatever entity the state
		// itself belongs to.
		String baseTableName = APFApplicationCommonUtil.getAppEntity(appConfigId, ApplicationConstants.APFEntityType.GROUP)
				.getBaseTableName();

		DataObject dataObject = getDiscTablesDO(appConfigId, isFullSync, discProfileLastSyncTime, baseTableName,
				Arrays.asList("UNIQUE_ID", groupIdColumn));

		Iterator<Row> iterator = dataObject.getRows(baseTableName);
		while (iterator.hasNext()) {

			Row row = iterator.next();
			groupIds.add(row.get(groupIdColumn).toString());
		}

		return groupIds;
	}


	/**
	 * For example, groupId "g1" with isDeleted false gives a JSON object with OBJECT_ID "g1" and
	 * IS_DELETED false. JSONObject does not keep key order in its text.
	 */
	public static String getRangedObjectMetaData(String groupId, boolean isDeleted) {

		JSONObject jsonObject = new JSONObject();
		jsonObject.put("OBJECT_ID", groupId);
		jsonObject.put("IS_DELETED", isDeleted);

		return jsonObject.toString();
	}

	/**
	 * A null or empty Properties and an absent key all give false. Only a value equal to "true",
	 * ignoring case, enables ignoring new data.
	 */
	public static boolean shouldIgnoreNewData(Properties discProfileExtendedProps) {
		
		if(discProfileExtendedProps == null || discProfileExtendedProps.isEmpty())
			return false;
		
		String ignoreNewData = (String) discProfileExtendedProps.getOrDefault(APFDiscoveryConstant.IGNORE_NEW_DATA, "false");
		return ignoreNewData.equalsIgnoreCase("TRUE");
	}

	/**
	 * Returns the full history row with all columns, or throws APFDiscException with the message
	 * "Invalid discHistoryId" when the id is unknown.
	 */
	public static Row getDiscHistoryRow(Long discHistoryId) throws APFDiscException, DataAccessException {

		DataObject discHistoryDO = getDiscHistoryDO(discHistoryId);
		if (discHistoryDO.isEmpty())
			throw new APFDiscException("Invalid discHistoryId");

		return discHistoryDO.getFirstRow("APFDiscHistory");
	}

	private static DataObject getDiscHistoryDO(Long discHistoryId) throws DataAccessException, APFDiscException {

		SelectQuery discHistorySQ = new SelectQueryImpl(Table.getTable("APFDiscHistory"));
		discHistorySQ.addSelectColumn(Column.getColumn(null, "*"));

		Criteria discHistoryCriteria = new Criteria(Column.getColumn("APFDiscHistory", "DISC_HISTORY_ID"),
						discHistoryId, 0);
		discHistorySQ.setCriteria(discHistoryCriteria);

		DataObject discHistoryDO = CommonUtil.getPersistence().get(discHistorySQ);
		if (discHistoryDO.isEmpty())
			throw new APFDiscException("Invalid discHistoryId");

		return discHistoryDO;
	}

	public static int getWriteBatchSize(APFDiscHandlerHook discHandlerHook) throws APFDiscException {

		// Without a CustomBatch hook the default is 2000, which is above the 100–1000 range
		// enforced on custom values.
		int batchSize = 2000;

		if (discHandlerHook instanceof APFDiscHandlerHook.CustomBatch) {

			// getBatchSize is read only when the hook implements CustomBatch. A null hook fails
			// the instanceof test and keeps 2000; for example, a custom 500 is accepted, while 50
			// throws.
			batchSize = ((APFDiscHandlerHook.CustomBatch) discHandlerHook).getBatchSize();

			if (batchSize < 100 || batchSize > 1000)
				throw new APFDiscException("The provided batchSize " + batchSize + " is not in the allowed ranged");
		}

		return batchSize;
	}

	public static int getBulkWriteBatchSize(APFDiscHandlerHook discHandlerHook) throws APFDiscException {

		// Custom bulk batch sizes must lie in 1–10; the default is 5.
		int batchSize = 5;

		if (discHandlerHook instanceof APFDiscHandlerHook.CustomBatch) {

			// A null hook keeps 5. For example, a CustomBatch returning 12 throws, while 10 is
			// accepted.
			batchSize = ((APFDiscHandlerHook.CustomBatch) discHandlerHook).getBulkBatchSize();

			if (batchSize < 1 || batchSize > 10)
				throw new APFDiscException("The provided batchSize " + batchSize + " is not in the allowed ranged");
		}

		return batchSize;
	}

	/**
	 * Loads the class named by the state's response data processor through a constructor taking
	 * APFDiscDataProcessorState, binding the processor to this state.
	 */
	private static APFDiscAttributeProcessorImpl getAttributeProcessorImpl(APFDiscDataProcessorState dataProcessorState)
			throws APFDiscException {

		try {

			String attributeProcessClassName = dataProcessorState.getResponseDataProcessor();
			Class<?>[] argType = {APFDiscDataProcessorState.class};

			return (APFDiscAttributeProcessorImpl) APFDiscSafeUtils.getInstance(attributeProcessClassName,
				APFDiscAttributeProcessorImpl.class.getName(), null, argType, new Object[]{dataProcessorState});
		}
		catch (Exception e) {
			throw new APFDiscException("unable to instantiate APFDiscAttributeProcessorImpl object", e);
		}
	}

	/**
	 * Reloads the discovery config for the state's app on every call, so a config not linked to
	 * the current endpoint makes this fail. The product-specific processor is then built through a
	 * constructor taking the attribute processor, the state and the config, in that order.
	 */
	public static APFDiscDataProcessor getDataProcessor(APFDiscDataProcessorState dataProcessorState) throws Exception {

	    APFDiscAttributeProcessorImpl attributeProcessor = getAttributeProcessorImpl(dataProcessorState);
	    APFDiscoveryConfigDTO discoveryConfigDTO = getDiscoveryConfigDTO(dataProcessorState.getAppId());
        // The product type picks between the cloud and on-premise processor classes, which are
        // loaded by name.
        APFProductType moduleType = APFProductImplHandler.getProductType();
        String className =  moduleType == APFProductType.SAS
				? "com.calvodex.wsmfw.apf.discovery.sas.service.data_processor.APFDiscCloudDataProcessor"
				: "com.calvodex.wsmfw.apf.discovery.onpremise.service.data_processor.APFDiscOnPremDataProcessor";
        Class<?>[] args = {APFDiscAttributeProcessorImpl.class, APFDiscDataProcessorState.class, APFDiscoveryConfigDTO.class};

	    return (APFDiscDataProcessor) APFDiscSafeUtils.getInstance(
                className, null, APFDiscDataProcessor.class.getName(),
                args, new Object[] {attributeProcessor, dataProcessorState, discoveryConfigDTO});
    }

    /**
     * For example, refId "r1" gives "APF_DISC_AMF_DATA_READER_JOB_r1", so each discovery reference
     * has its own reader job name.
     */
    public static String getDiscoveryAMFReaderJobName(String refId) {

		return "APF_DISC_AMF_DATA_READER_JOB_" + refId;
	}

    public static APFDiscDataProcessorState getDataProcessorStateForDataFetch(Long discProcessId) throws APFDiscException {

		String cacheKeyForDataFetch = getCacheKeyForDataFetch(discProcessId);

		// Unlike getDataProcessorStateFromCache, this read leaves the entry in the cache.
		APFDiscDataProcessorState dataProcessorState = (APFDiscDataProcessorState) APFCache.get(CacheMetaData.CacheScope.GLOBAL, APFCacheComponent.REDIS,
			cacheKeyForDataFetch);

		if (dataProcessorState == null)
			throw new APFDiscException("Discovery processor state not found, either expired or not set");

		return dataProcessorState;
	}

	/**
	 * Groups a history's process rows by app entity and reports one status per entity. A history
	 * with no process rows gives an empty map.
	 */
	public static Map<Long, APFDiscEntityStatusDTO> getDiscEntityStatus(long discHistoryId) throws Exception {

		DataObject discProcessVsAppEntityDO = getDiscProcessDO(discHistoryId);
		
		return getDiscEntityStatus(discProcessVsAppEntityDO);
	}

	/**
	 * Chains each process row to its profile, the profile to its app-entity link, and that link to
	 * the entity, so every process can reach its entity's DISPLAY_NAME.
	 */
	private static DataObject getDiscProcessDO(Long discHistoryId) throws DataAccessException {

		SelectQuery discProcessSQ = new SelectQueryImpl(Table.getTable("APFDiscHistoryVsDiscProfiles"));

		discProcessSQ.addJoin(new Join("APFDiscHistoryVsDiscProfiles", "APFDiscProfiles",
			new String[]{"DISC_PROFILE_ID"}, new String[]{"DISC_PROFILE_ID"}, 2));

		discProcessSQ.addJoin(new Join("APFDiscProfiles", "APFAppVsEntity",
			new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, 2));

		discProcessSQ.addJoin(new Join("APFAppVsEntity", "APFEntity",
			new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2));

		discProcessSQ.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "*"));
		discProcessSQ.addSelectColumn(Column.getColumn("APFDiscProfiles", "*"));
		discProcessSQ.addSelectColumn(Column.getColumn("APFAppVsEntity", "*"));
		discProcessSQ.addSelectColumn(Column.getColumn("APFEntity", "*"));

		Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_HISTORY_ID"),
						discHistoryId, 0);
		discProcessSQ.setCriteria(criteria);

		return CommonUtil.getPersistence().get(discProcessSQ);
	}

	private static Map<Long, APFDiscEntityStatusDTO> getDiscEntityStatus(DataObject discProcessVsAppEntityDO) throws Exception {

		Map<Long, APFDiscEntityStatusDTO> discEntityStatusMap = new HashMap<>();
		Iterator<Row> discProcessVsAppEntityItr = discProcessVsAppEntityDO.getRows("APFDiscHistoryVsDiscProfiles");

		while (discProcessVsAppEntityItr.hasNext()) {

			Row discHistoryVsDiscProfileRow = discProcessVsAppEntityItr.next();
			// Each lookup follows the join from the row found one step earlier, so the three rows
			// belong to the same process.
			Row discProfileRow = discProcessVsAppEntityDO.getRow("APFDiscProfiles", discHistoryVsDiscProfileRow);
			Row appVsEntityRow = discProcessVsAppEntityDO.getRow("APFAppVsEntity", discProfileRow);
			Row entityRow = discProcessVsAppEntityDO.getRow("APFEntity", appVsEntityRow);

			Long appEntityId = (Long) appVsEntityRow.get("APP_ENTITY_ID");
			String entityName = (String) entityRow.get("DISPLAY_NAME");
			int profileStatus = (int) discHistoryVsDiscProfileRow.get("PROFILE_STATUS");
			String remarks = (String) discHistoryVsDiscProfileRow.get("REMARKS");
			Long startTime = (Long) discHistoryVsDiscProfileRow.get("START_TIME");
			Long endTime = (Long) discHistoryVsDiscProfileRow.get("END_TIME");

			APFDiscProfileStatus discProfileStatus = APFDiscProfileStatus.getStatus(profileStatus);
			APFDiscEntityStatus discEntityStatus = getDiscEntityStatus(discProfileStatus);

			APFDiscEntityStatusDTO discEntityStatusDTO = new APFDiscEntityStatusDTO(entityName, discEntityStatus, remarks, startTime, endTime);
			// The first profile seen for an entity supplies the name, remarks and times. Later
			// profiles can only replace the status, and only with one of higher priority.
			discEntityStatusMap.putIfAbsent(appEntityId, discEntityStatusDTO);

			// An entity may span several profiles; keep the highest-priority status
			if (discEntityStatus.getPriority() > discEntityStatusMap.get(appEntityId).getEntityStatus().getPriority()) {

				discEntityStatusMap.get(appEntityId).setEntityStatus(discEntityStatus);
			}
		}

		return discEntityStatusMap;
	}

	private static APFDiscEntityStatus getDiscEntityStatus(APFDiscProfileStatus discProfileStatus) throws APFDiscException {

		if (discProfileStatus.isStopped())
			return APFDiscEntityStatus.STOPPED;
		else if (discProfileStatus.isFailed())
			return APFDiscEntityStatus.FAILED;
		else if (discProfileStatus.isSuccess())
			return APFDiscEntityStatus.SUCCESS;
		else if (discProfileStatus.isQueued() || discProfileStatus.isWaiting() || discProfileStatus.isRunning()
				 || discProfileStatus.isWaitingForDependantProfileCompletion())
			return APFDiscEntityStatus.RUNNING;

		// Profile statuses outside these groups, for example DATA_FETCH_STARTED if it matches none
		// of them, fail the whole map build.
		throw new APFDiscException("Invalid discProfileStatus provided to get discEntityStatus");
	}

	/**
	 * Pages the config's histories, optionally filtered by status, into a map keyed by history id.
	 * When nothing matches, the map is empty.
	 */
	public static Map<Long, APFDiscHistoryDTO> getDiscHistoryStatuses(long appConfigId, int startIndex, int noOfObjects, APFDiscoveryStatus discoveryStatus)
			throws DataAccessException, APFDiscException {

		Map<Long, APFDiscHistoryDTO> discHistoryStatusMap = new HashMap<>();
		DataObject filteredDiscHistoryDO = getFilteredDiscHistoryDO(appConfigId, startIndex, noOfObjects, discoveryStatus);

		if (filteredDiscHistoryDO.isEmpty())
			return discHistoryStatusMap;

		Iterator<Row> discHistoryItr = filteredDiscHistoryDO.getRows("APFDiscHistory");
		while (discHistoryItr.hasNext()) {

			Row disHistoryRow = discHistoryItr.next();

			long discHistoryId = (long) disHistoryRow.get("DISC_HISTORY_ID");
			// START_TIME is always set at registration, so it is read as a primitive; END_TIME is
			// read boxed because it can be missing.
			long startTime = (long) disHistoryRow.get("START_TIME");
			// END_TIME is not set while a discovery is running; such a row reports 0 as its end
			// time.
			Long endTimeInDB = (Long) disHistoryRow.get("END_TIME");
			long endTime = endTimeInDB == null ? 0L : endTimeInDB;
			int status = (int) disHistoryRow.get("STATUS");
			String remarks = (String) disHistoryRow.get("REMARKS");

			APFDiscoveryStatus discoveryStatusInDB = APFDiscoveryStatus.getStatus(status);
			APFDiscHistoryDTO discHistoryDTO = new APFDiscHistoryDTO(discHistoryId, startTime, endTime, discoveryStatusInDB, remarks);

			discHistoryStatusMap.put(discHistoryId, discHistoryDTO);
		}

		return discHistoryStatusMap;
	}

	private static DataObject getFilteredDiscHistoryDO(long appConfigId, int startIndex, int noOfObjects, APFDiscoveryStatus discoveryStatus) throws DataAccessException {

		SelectQuery discHistorySQ = new SelectQueryImpl(Table.getTable("APFDiscHistory"));

		discHistorySQ.addSelectColumn(Column.getColumn("APFDiscHistory", "*"));

		Criteria criteria = new Criteria(Column.getColumn("APFDiscHistory", "APP_CONFIG_ID"),
				appConfigId, 0);

		if(discoveryStatus != null) {
			
			criteria = criteria.and(new Criteria(Column.getColumn("APFDiscHistory", "STATUS"),
					(Object) discoveryStatus.getStatusCode()));
		}

		discHistorySQ.setCriteria(criteria);

		// The range is taken after sorting by DISC_HISTORY_ID ascending, so startIndex pages from
		// the oldest history. The result is a HashMap, so iteration order is not kept.
		Range range = new Range(startIndex, noOfObjects);
		discHistorySQ.setRange(range);

		SortColumn sortColumn = new SortColumn(Column.getColumn("APFDiscHistory",
				"DISC_HISTORY_ID"), true);
		discHistorySQ.addSortColumn(sortColumn);

		return CommonUtil.getPersistence().get(discHistorySQ);
	}

	/**
	 * Maps each app entity that has synchronization rows for this config to its latest
	 * DEFAULT_OBJ_REFRESHED_TIME. A config without such rows gives an empty map.
	 */
	public static Map<Long, Long> getEntitiesLastRefreshedTime(long appConfigId) throws DataAccessException {

		Map<Long, Long> entitiesLastRefreshedTimeMap = new HashMap<>();
		DataObject discSynchronizationDO = getDiscEntitySynchronizationDO(appConfigId);

		if (discSynchronizationDO.isEmpty())
			return entitiesLastRefreshedTimeMap;

		Iterator<Row> discSynchronizationItr = discSynchronizationDO.getRows("APFDiscSynchronization");
		while (discSynchronizationItr.hasNext()) {

			Row discSynchronizationRow = discSynchronizationItr.next();

			Row discProfileRow = discSynchronizationDO.getRow("APFDiscProfiles", discSynchronizationRow);
			long appEntityId = (long) discProfileRow.get("APP_ENTITY_ID");

			// Read as a primitive, so a row with a null DEFAULT_OBJ_REFRESHED_TIME throws
			// NullPointerException here, whereas getDiscProfileLastSyncTime returns null for it.
			long lastRefreshedTime = (long) discSynchronizationRow.get("DEFAULT_OBJ_REFRESHED_TIME");
			// putIfAbsent seeds the first time seen. For example, times 100 then 250 for one
			// entity leave 250, and 250 then 100 also leave 250.
			entitiesLastRefreshedTimeMap.putIfAbsent(appEntityId, lastRefreshedTime);

			// An entity with several profiles keeps the latest DEFAULT_OBJ_REFRESHED_TIME among
			// them.
			if (lastRefreshedTime > entitiesLastRefreshedTimeMap.get(appEntityId)) {
				
				entitiesLastRefreshedTimeMap.put(appEntityId, lastRefreshedTime);
			}
		}

		return entitiesLastRefreshedTimeMap;
	}

	/**
	 * Joins synchronization rows to their profiles so each row can reach its APP_ENTITY_ID.
	 */
	private static DataObject getDiscEntitySynchronizationDO(long appConfigId) throws DataAccessException {

		SelectQuery discSynchronizationSQ = new SelectQueryImpl(Table.getTable("APFDiscSynchronization"));
		discSynchronizationSQ.addJoin(new Join("APFDiscSynchronization", "APFDiscProfiles",
			new String[]{"DISC_PROFILE_ID"}, new String[]{"DISC_PROFILE_ID"}, 2));

		discSynchronizationSQ.addSelectColumn(Column.getColumn(null, "*"));
		Criteria criteria = new Criteria(Column.getColumn("APFDiscSynchronization", "APP_CONFIG_ID"),
										appConfigId, 0);
		discSynchronizationSQ.setCriteria(criteria);

		return CommonUtil.getPersistence().get(discSynchronizationSQ);
	}

	public static JSONObject popAMFExceptionFromCacheIfPresent(String actionRefName) {

		// The entry is removed only after it has been found, so each stored exception is returned
		// once; the value must be a JSON string.
		Object exceptionObject = CacheHandler.get(actionRefName, true, false, true);

		if (exceptionObject == null) return null;

		CacheHandler.removeCache(actionRefName, true, false, true);

		String exceptionObjectString = (String) exceptionObject;
		// The entry has already been removed when the cast runs, so a value that is not a String
		// is lost and the call throws ClassCastException.
		return new JSONObject(exceptionObjectString);
	}

	/**
	 * Builds a BULK input from the config's group ids, taken from the GROUP entity's base table as
	 * in getLastDiscoveryGroupIds. For example, groups 5 and 7 give BULK holding {ID 5,
	 * UNIQUE_IDENTIFIER "5"} and {ID 7, UNIQUE_IDENTIFIER "7"}.
	 */
	public static HashMap<Object, Object> getDiscEventProperties(boolean isFullSync, Long discProfileId, Long appConfigId, APFAppEntity appEntity) throws Exception {

		String discProfileLastSyncTime = isFullSync ? "0" : String.valueOf(getDiscProfileLastSyncTime(discProfileId, appConfigId));
		String baseTableName = APFApplicationCommonUtil.getAppEntity(appConfigId, ApplicationConstants.APFEntityType.GROUP)
				.getBaseTableName();

		DataObject dataObject = getGroupsDO(appConfigId, isFullSync, discProfileLastSyncTime, baseTableName,
				Arrays.asList("UNIQUE_ID", "GROUP_ID"));

		Iterator iterator = dataObject.getRows(baseTableName);

		ArrayList<Object> inputList = new ArrayList<>();

		while (iterator.hasNext()) {

			HashMap<Object, Object> inputGroupsId = new HashMap<>();
			Row row = (Row) iterator.next();

			// Each entry carries GROUP_ID both as its raw value under ID and as a string under
			// UNIQUE_IDENTIFIER.
			inputGroupsId.put("ID", row.get("GROUP_ID"));

			String uniqueIdentifier = String.valueOf(row.get("GROUP_ID"));
			inputGroupsId.put("UNIQUE_IDENTIFIER", uniqueIdentifier);

			inputList.add(inputGroupsId);
		}
		// No matching groups yields null rather than a map with an empty BULK list.
		if (inputList.isEmpty()) {
			return null;
		} else {
			HashMap<Object, Object> input = new HashMap<>();
			input.put("BULK", inputList);
			return input;
		}
	}

	/**
	 * Applies the same criteria and select columns as getDiscTablesDO for the same inputs.
	 */
	private static DataObject getGroupsDO(Long appConfigId, boolean isFullSync, String discProfileLastSyncTime,
			String baseTableName, List<String> selectColumns) throws Exception {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTableName));

		Criteria criteria = new Criteria(
				Column.getColumn(baseTableName, "IS_DELETED"),
				false, 0);
		criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "APP_CONFIG_ID"), appConfigId,
				0));

		if (!isFullSync) {
			criteria = criteria.and(new Criteria(Column.getColumn(baseTableName, "LAST_SYNCED_TIME"),
					discProfileLastSyncTime, 5));
		}

		selectQuery.setCriteria(criteria);

		for (String column : selectColumns) {
			selectQuery.addSelectColumn(Column.getColumn(baseTableName, column));
		}

		return CommonUtil.getPersistence().get(selectQuery);
	}

	/**
	 * Returns the config's APP_CONFIG_NAME as its domain name. An unknown config throws instead of
	 * returning null.
	 */
	public static String getDomainNameUsingAppConfigId(Long appConfigId) throws DataAccessException, APFDiscException {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFAppConfig"));
		selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"));
		selectQuery.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0));

		DataObject appConfigDO = CommonUtil.getPersistence().get(selectQuery);
		if (appConfigDO.isEmpty())
			throw new APFDiscException("No domainName found for the given appConfigId: " + appConfigId);

		return (String) appConfigDO.getFirstRow("APFAppConfig")
				.get("APP_CONFIG_NAME");
	}

	/**
	 * Compares the hash size in the APP_ACCOUNT scope of APFCacheComponent.HYPERMEM with the
	 * base-table row count, and rebuilds the GUID-to-unique-id hash only when it is short. For
	 * example, 50 rows and 51 entries return early, while 40 entries trigger a rebuild with the
	 * dummy entry plus 50 rows.
	 */
	public static void ensureCacheConsistency(Long appConfigId, APFAppEntity appEntity, String cacheKey, String hashField, String dummyKey) throws Exception {

		long cacheSize = APFCache.getHashLength(CacheMetaData.CacheScope.APP_ACCOUNT, APFCacheComponent.HYPERMEM, cacheKey);

		String baseTableName = appEntity.getBaseTableName();
		int dbRecordCount = DBUtil.getUnmodifiedQueryCount(getDiscBaseTableSQ(appConfigId, baseTableName));
		// The cache holds one extra dummy entry besides the DB records
		if (cacheSize >= dbRecordCount + 1) {
			return;
		}

		Map<String, String> guidVsUniqueIdMap = new HashMap<>();
		// The dummy entry is added even when the table is empty, so a rebuilt cache is never empty
		// and the size check above counts it.
		guidVsUniqueIdMap.put(dummyKey, dummyKey);

		DataObject discBaseTableDO = getDiscBaseTableDO(appConfigId, baseTableName);
		if (!discBaseTableDO.isEmpty()) {

			Iterator<Row> discRows = discBaseTableDO.getRows(baseTableName);
			discRows.forEachRemaining(row -> {

				// String.valueOf turns a null column into the text "null", so rows without a hash
				// value share the key "null" and only the last of them is kept.
				String guid = String.valueOf(row.get(hashField));
				String uniqueId = String.valueOf(row.get("UNIQUE_ID"));

				guidVsUniqueIdMap.put(guid, uniqueId);
			});
		}

		// The lock name comes from APFGuidUniqueIdService, so this rebuild and any other user of
		// that name are serialized per config and entity.
		String lockName = APFGuidUniqueIdService.getGuidVsUniqueIdCacheLock(appConfigId, appEntity.getAppEntityId());

		// The insert runs under a per-config, per-entity lock, so concurrent rebuilds of the same
		// mapping do not interleave.
		APFLock.synchronize(lockName, () -> APFGuidUniqueIdService.insertGUIDVsUniqueIdMap(appConfigId, appEntity, cacheKey, guidVsUniqueIdMap));
	}

	/**
	 * Loads every column of every base-table row for the config. The query carries no IS_DELETED
	 * criterion, unlike getDiscTablesDO.
	 */
	public static DataObject getDiscBaseTableDO(Long appConfigId, String baseTableName) throws DataAccessException {

		SelectQuery selectQuery = getDiscBaseTableSQ(appConfigId, baseTableName);
		return CommonUtil.getPersistence().get(selectQuery);
	}

	/**
	 * Shared by the row count in ensureCacheConsistency and by getDiscBaseTableDO, so the count
	 * and the rebuild both work on the same row set.
	 */
	public static SelectQuery getDiscBaseTableSQ(Long appConfigId, String baseTableName) {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTableName));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn(baseTableName, "APP_CONFIG_ID"), appConfigId, 0));

		return selectQuery;
	}

	/**
	 * Resolves the profile's entity through APFAppVsEntity and APFEntity and converts its
	 * ENTITY_NAME with APFEntityType.getEntityType. An unknown profile throws.
	 */
	public static ApplicationConstants.APFEntityType getEntityTypeFromProfileId(Long profileId) throws Exception {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFDiscProfiles"));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));

		selectQuery.addJoin(new Join("APFDiscProfiles", "APFAppVsEntity",
				new String[]{"APP_ENTITY_ID"}, new String[]{"APP_ENTITY_ID"}, 2));

		selectQuery.addJoin(new Join("APFAppVsEntity", "APFEntity",
				new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2));

		selectQuery.setCriteria(new Criteria(Column.getColumn("APFDiscProfiles", "DISC_PROFILE_ID"),
				profileId, 0));

		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		if (dataObject.isEmpty())
			throw new APFDiscException("Invalid discProfileId provided");

		Row discProfileRow = dataObject.getRow("APFDiscProfiles");
		Row appVsEntityRow = dataObject.getRow("APFAppVsEntity", discProfileRow);
		Row appEntityRow = dataObject.getRow("APFEntity", appVsEntityRow);

		String entityName = (String) appEntityRow.get("ENTITY_NAME");

		return ApplicationConstants.APFEntityType.getEntityType(entityName);
	}

	/**
	 * Uses GROUP_MEMBERSHIP as the membership type; getAADObjectInfo is the same call with
	 * AAD_GROUP_MEMBERSHIP.
	 */
	public static Map<String, APFMemberCache> getObjectInfo(long appConfigId, long appEntityId, String hashField, List<String> guids)
			throws Exception {

		return getObjectInfo(APFMembershipType.GROUP_MEMBERSHIP, appConfigId, appEntityId, hashField, guids);
	}

	/**
	 * Here the caller's hashField serves both as the cache key prefix and as the column read on a
	 * rebuild. getObjectInfoForGUID instead takes the key from APFGuidUniqueIdService and the
	 * column from the entity's unique identifier.
	 */
	public static Map<String, APFMemberCache> getObjectInfo(APFMembershipType membershipType, long appConfigId, long appEntityId,
															String hashField, List<String> guids) throws Exception {

		APFAppEntity appEntity = new APFAppEntity(Long.valueOf(appEntityId));
		String cacheKey = getUniqueIdMapKey(appConfigId, appEntityId, hashField);
		APFGroupMemberType groupMemberType = APFGroupMemberType.getGroupMemberType(appEntity.getEntityType());

		return getObjectInfo(membershipType, groupMemberType, appConfigId, appEntityId, cacheKey, hashField, guids);
	}

	/**
	 * Uses GROUP_MEMBERSHIP as the membership type; getAADObjectInfoForGUID is the same call with
	 * AAD_GROUP_MEMBERSHIP.
	 */
	public static Map<String, APFMemberCache> getObjectInfoForGUID(long appConfigId, long appEntityId, List<String> guids)
			throws Exception {

		return getObjectInfoForGUID(APFMembershipType.GROUP_MEMBERSHIP, appConfigId, appEntityId, guids);
	}

	public static Map<String, APFMemberCache> getObjectInfoForGUID(APFMembershipType membershipType, long appConfigId, long appEntityId,
																   List<String> guids) throws Exception {

		APFAppEntity appEntity = new APFAppEntity(Long.valueOf(appEntityId));
		String cacheKey = APFGuidUniqueIdService.getGUIDVsUniqueIdCacheKey(appConfigId, appEntityId);
		String hashField = APFApplicationCommonUtil.getUniqueIdentifierColumn(appEntity);
		APFGroupMemberType groupMemberType = APFGroupMemberType.getGroupMemberType(appEntity.getEntityType());

		return getObjectInfo(membershipType, groupMemberType, appConfigId, appEntityId, cacheKey, hashField, guids);
	}

	/**
	 * Works in two steps: GUIDs are turned into unique ids through the hash cache, then unique ids
	 * into member info through APFMembershipCacheHandler. When no GUID resolves, the result is an
	 * empty map rather than a map of nulls.
	 */
	private static Map<String, APFMemberCache> getObjectInfo(APFMembershipType membershipType, APFGroupMemberType groupMemberType, long appConfigId, long appEntityId,
															 String cacheKey, String hashField, List<String> guids) throws Exception {

		Map<String, Long> uniqueIdMap = getUniqueIdMap(appConfigId, appEntityId, hashField, cacheKey, guids);
		if (uniqueIdMap.isEmpty())
			return new HashMap<>();

		// The unique ids are taken from the map values, so two GUIDs that share a unique id send
		// it twice.
		Map<Long, APFMemberCache> objectInfo = APFMembershipCacheHandler.getObjectInfoMap(membershipType, groupMemberType, appConfigId,
				new ArrayList<>(uniqueIdMap.values()));

		Map<String, APFMemberCache> guidVsObjectInfoMap = new HashMap<>();

		// Every requested GUID appears in the result; it maps to null when it has no unique id or
		// no cached object info.
		for (String guid : guids) {

			Long uniqueId = uniqueIdMap.get(guid);
			if (uniqueId != null && objectInfo.containsKey(uniqueId)) {

				guidVsObjectInfoMap.put(guid, objectInfo.get(uniqueId));
			}
			else {

				guidVsObjectInfoMap.put(guid, null);
			}
		}

		return guidVsObjectInfoMap;
	}

	/**
	 * Both attempts use the same cache key and hash field.
	 */
	private static Map<String, Long> getUniqueIdMap(long appConfigId, long appEntityId, String hashField, String cacheKey, List<String> guids)
			throws Exception {

		APFAppEntity appEntity = new APFAppEntity(Long.valueOf(appEntityId));

		Map<String, Long> uniqueIdMap = getUniqueIdsForGUIDs(appConfigId, appEntity, hashField, cacheKey, guids);
		if (!uniqueIdMap.isEmpty())
			return uniqueIdMap;

		// The lookup is tried a second time when the first returns no mappings; it is not retried
		// when only some mappings are missing.
		return getUniqueIdsForGUIDs(appConfigId, appEntity, hashField, cacheKey, guids);
	}

	private static Map<String, Long> getUniqueIdsForGUIDs(Long appConfigId, APFAppEntity appEntity, String hashField, String cacheKey, List<String> guids)
			throws Exception {

		List<String> value = null;

		try {

			value = APFGuidUniqueIdService.getUniqueIds(appConfigId, appEntity.getAppEntityId(), cacheKey, guids.toArray(new String[]{}));
		}
		catch (APFException e) {

			// Only a "Cache expired" failure triggers a rebuild and one retry; any other
			// APFException is rethrown. getMessage must not be null here.
			if ( ! e.getMessage().equalsIgnoreCase("Cache expired") )
				throw e;

			// Rebuilds the hash through the service's own ensureCacheConsistency, which takes no
			// dummy key, and then retries the lookup once. A second failure propagates to the
			// caller.
			APFGuidUniqueIdService.ensureCacheConsistency(appConfigId, appEntity, cacheKey, hashField);

			value = APFGuidUniqueIdService.getUniqueIds(appConfigId, appEntity.getAppEntityId(), cacheKey, guids.toArray(new String[]{}));
		}

		// For example, guids [a, b, c] with values ["10", null, "12"] give {a=10, c=12}. A value
		// that is not numeric makes Long.valueOf throw NumberFormatException.
		Map<String, Long> guidVsUniqueIdMap = new HashMap<>();
		// The result list is read by position, so it is assumed to be aligned with guids. GUIDs
		// with no unique id are left out of the map.
		for (int i = 0; i < guids.size(); i++) {
			if (value.get(i) != null)
				guidVsUniqueIdMap.put(guids.get(i), Long.valueOf(value.get(i)));
		}

		return guidVsUniqueIdMap;
	}

	public static String getUniqueIdMapKey(long appConfigId, long appEntityId, String cacheName) {

		// For example, cacheName "X" with config 3 and entity 9 gives "X_3_9".
		return cacheName + "_" + appConfigId + "_" + appEntityId;
	}
	
	/**
	 * Returns display text taken from the error code, whereas getDiscProcessFailedRemark returns a
	 * client error key.
	 */
	public static String getDiscFailedRemark(Throwable throwable) {

		String remark = APFErrorCode.INTERNAL_SERVER_ERROR.getMessage();

		// A custom message wins over the error code's message; anything that is not an
		// APFException maps to the generic internal error message.
		if ( ! (throwable instanceof APFException) )
			return remark;

		APFException apfException = (APFException) throwable;

		String customErrorMessage = apfException.getCustomErrorMessage();
		if (customErrorMessage != null)
			return customErrorMessage;

		APFErrorCode errorCode = apfException.getErrorCode();
		if (errorCode == null)
			return remark;

		return errorCode.getMessage();
	}

	/**
	 * Selects the ids of histories whose STATUS is among the codes from
	 * APFDiscoveryStatus.getRunningStatus(), further filtered on START_TIME against startTime.
	 * When nothing matches, the list is empty.
	 */
	public static List<Long> getRunningDiscHistoryIds(long startTime) throws DataAccessException {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFDiscHistory"));
		selectQuery.addSelectColumn(Column.getColumn("APFDiscHistory", "DISC_HISTORY_ID"));

		Criteria criteria = new Criteria(Column.getColumn("APFDiscHistory", "STATUS"),
				APFDiscoveryStatus.getRunningStatus().stream().map(APFDiscoveryStatus::getStatusCode).toArray(), 8)
				.and(new Criteria(Column.getColumn("APFDiscHistory", "START_TIME"),
				startTime, 6));
		selectQuery.setCriteria(criteria);

		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);

		List<Long> discHistoryIds = new ArrayList<>();
		if (dataObject.isEmpty())
			return discHistoryIds;

		Iterator<Row> iterator = dataObject.getRows("APFDiscHistory");
		while (iterator.hasNext()) {

			Row row = iterator.next();
			discHistoryIds.add((Long) row.get("DISC_HISTORY_ID"));
		}

		return discHistoryIds;
	}

	/**
	 * Checks only the single history that sorts first by END_TIME for the config, and reports
	 * whether its status is stopped. A config with no histories gives false.
	 */
	public static boolean isLastCompletedDiscStopped(Long appConfigId) throws DataAccessException, APFDiscException {

		SelectQuery latestCompletedDiscSQ = new SelectQueryImpl(Table.getTable("APFDiscHistory"));
		latestCompletedDiscSQ.addSelectColumn(Column.getColumn(null, "*"));

		// Rows are sorted by END_TIME descending and only one is taken, so the result depends on
		// where the database places null END_TIME values of running discoveries.
		SortColumn orderByColumn = new SortColumn(Column.getColumn("APFDiscHistory", "END_TIME"), false);
		latestCompletedDiscSQ.addSortColumn(orderByColumn);

		Range limit1 = new Range(0, 1);
		latestCompletedDiscSQ.setRange(limit1);

		Criteria appConfigCriteria = new Criteria(Column.getColumn("APFDiscHistory", "APP_CONFIG_ID"),
				appConfigId, 0);
		latestCompletedDiscSQ.setCriteria(appConfigCriteria);

		DataObject latestDiscHistoryDO = CommonUtil.getPersistence().get(latestCompletedDiscSQ);
		if (latestDiscHistoryDO.isEmpty())
			return false;

		Row lastDiscRow = latestDiscHistoryDO.getFirstRow("APFDiscHistory");

		int discStatusCode = (int) lastDiscRow.get("STATUS");
		APFDiscoveryStatus discoveryStatus = APFDiscoveryStatus.getStatus(discStatusCode);

		return discoveryStatus.isStopped();
	}

	/**
	 * Returns full history rows still in RUNNING whose START_TIME is compared against the current
	 * time minus thresholdTime seconds.
	 */
	public static DataObject getDiscHistoryExceedingThresholdTimeLimitDO(int thresholdTime) throws DataAccessException {

		SelectQuery discProcessSQ = new SelectQueryImpl(Table.getTable("APFDiscHistory"));
		discProcessSQ.addSelectColumn(Column.getColumn(null, "*"));

		int[] discHistoryStatus = { APFDiscoveryStatus.RUNNING.getStatusCode() };
		// thresholdTime is in seconds. For example, 3600 selects running discoveries that started
		// before one hour ago.
		long thresholdTimeStamp = Instant.now().minusSeconds(thresholdTime).toEpochMilli();

		Criteria discHistoryCriteria = new Criteria(Column.getColumn("APFDiscHistory", "STATUS"), discHistoryStatus, 8)
					.and(Column.getColumn("APFDiscHistory", "START_TIME"), thresholdTimeStamp, 7);

		discProcessSQ.setCriteria(discHistoryCriteria);

		return CommonUtil.getPersistence().get(discProcessSQ);
	}

	/**
	 * Same as getObjectInfoForGUID, but resolves member info under AAD_GROUP_MEMBERSHIP.
	 */
	public static Map<String, APFMemberCache> getAADObjectInfoForGUID(long appConfigId, long appEntityId, List<String> guids) throws Exception {

		return getObjectInfoForGUID(APFMembershipType.AAD_GROUP_MEMBERSHIP, appConfigId, appEntityId, guids);
	}

	/**
	 * Same as getObjectInfo with a caller-given hash field, but resolves member info under
	 * AAD_GROUP_MEMBERSHIP.
	 */
	public static Map<String, APFMemberCache> getAADObjectInfo(long appConfigId, long appEntityId, String hashField, List<String> guids) throws Exception {

		return getObjectInfo(APFMembershipType.AAD_GROUP_MEMBERSHIP, appConfigId, appEntityId, hashField, guids);
	}

	/**
	 * True when at least one process row matches the running statuses, the config, the app entity
	 * and the START_TIME criterion built by getDiscProcessRunningDO.
	 */
	public static boolean isAnyDiscProcessRunning(long appConfigId, long appEntityId, long startTime) throws DataAccessException {

		return ! getDiscProcessRunningDO(appConfigId, appEntityId, startTime).isEmpty();
	}

	/**
	 * Joins process rows to their history and their profile, so the config filter can apply to the
	 * history and the entity filter to the profile.
	 */
	private static DataObject getDiscProcessRunningDO(Long appConfigId, long appEntityId, long startTime) throws DataAccessException {

		SelectQuery discProfileRunningSQ = new SelectQueryImpl(Table.getTable("APFDiscHistoryVsDiscProfiles"));

		discProfileRunningSQ.addJoin(new Join("APFDiscHistoryVsDiscProfiles", "APFDiscHistory",
				new String[]{"DISC_HISTORY_ID"}, new String[]{"DISC_HISTORY_ID"}, 2));

		discProfileRunningSQ.addJoin(new Join("APFDiscHistoryVsDiscProfiles", "APFDiscProfiles",
				new String[]{"DISC_PROFILE_ID"}, new String[]{"DISC_PROFILE_ID"}, 2));

		discProfileRunningSQ.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROCESS_ID"));
		discProfileRunningSQ.addSelectColumn(Column.getColumn("APFDiscHistoryVsDiscProfiles", "DISC_PROFILE_ID"));
		discProfileRunningSQ.addSelectColumn(Column.getColumn("APFDiscHistory", "DISC_HISTORY_ID"));
		discProfileRunningSQ.addSelectColumn(Column.getColumn("APFDiscProfiles", "DISC_PROFILE_ID"));

		// The running set is whatever APFDiscProfileStatus.getRunningStatus() returns. This may
		// differ from the queued, waiting and running checks that decideDiscoveryStatus makes one
		// by one.
		Integer[] discProfileRunningStatus = APFDiscProfileStatus.getRunningStatus().stream()
											.map(APFDiscProfileStatus::getStatusCode).toArray(Integer[]::new);

		Criteria criteria = new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "PROFILE_STATUS"), discProfileRunningStatus, 8)
				.and(new Criteria(Column.getColumn("APFDiscHistory", "APP_CONFIG_ID"), appConfigId, 0))
				.and(new Criteria(Column.getColumn("APFDiscProfiles", "APP_ENTITY_ID"), appEntityId, 0))
				.and(new Criteria(Column.getColumn("APFDiscHistoryVsDiscProfiles", "START_TIME"), startTime, 4));

		discProfileRunningSQ.setCriteria(criteria);

		return CommonUtil.getPersistence().get(discProfileRunningSQ);
	}
}
