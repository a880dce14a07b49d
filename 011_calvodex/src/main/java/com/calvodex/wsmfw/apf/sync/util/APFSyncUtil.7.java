package com.calvodex.wsmfw.apf.sync.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.UserAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.orchestration.APFOrchestrationProfileHandler;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook.APFSyncBaseImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.SerializationUtils;
import org.json.JSONObject;

/**
 * Static helpers for sync history, sync properties, app configuration lookups, Zoho Directory
 * attribute conversion, orchestration triggers and sync status updates.
 */
public class APFSyncUtil {
	private static final List<Object> ALLOWED_STATUS_FOR_ACTIVE = new ArrayList<>();

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	public static JSONObject getCountsForSyncOperations(Long syncHistoryId, Long appEntityId) throws Exception {
		JSONObject counts = new JSONObject();
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("APFSyncHistoryVsAppEntity"));
			sq.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("APFSyncHistoryVsAppEntity", "SYNC_HISTORY_ID"), syncHistoryId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("APFSyncHistoryVsAppEntity", "APP_ENTITY_ID"), appEntityId, 0));
			sq.setCriteria(criteria);
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			Row row = dataObject.getRow("APFSyncHistoryVsAppEntity");
			// When no row matches, an empty JSON object is returned instead of an error.
			if(row != null) {
				counts.put("created", row.get("CREATED_COUNT"));
				counts.put("modified", row.get("MODIFIED_COUNT"));
				counts.put("deleted", row.get("DELETED_COUNT"));
			}
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Error while fetching the counts for the sync operations performed for syncHistoryId: " + syncHistoryId + " and appEntityId: " + appEntityId, e);
			// The original cause is kept, but the exception type is widened to a plain Exception.
			throw new Exception("Error while fetching syncHistory details for syncHistoryId: " + syncHistoryId + " and appEntityId: " + appEntityId, e);
		}
		return  counts;
	}

	public static void addSyncProperties(Long syncHistoryId, Properties syncProperties) throws DataAccessException {
		// A null argument stores no row, so getSyncProperties later returns null for this history.
		if(syncProperties == null) {
			LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "No sync properties provided"));
			return;
		}
		// Properties are stored as Base64 text of Java serialization; getSyncProperties reverses
		// exactly this, so both must change together.
		byte[] serializedPropertiesBytes = SerializationUtils.serialize(syncProperties);
		String serializedProperties = Base64.encodeBase64String(serializedPropertiesBytes);

		Persistence persistence = CommonUtil.getPersistence();
		DataObject propertyDO = new WritableDataObject();
		Row row = new Row("APFSyncHistoryVsProperties");
		row.set("SYNC_HISTORY_ID", syncHistoryId);
		row.set("PROPERTIES", serializedProperties);
		propertyDO.addRow(row);
		persistence.add(propertyDO);
	}

	public static Properties getSyncProperties(Long syncHistoryId) throws DataAccessException {
		Criteria propertiesCriteria = new Criteria(Column.getColumn("APFSyncHistoryVsProperties", "SYNC_HISTORY_ID"), syncHistoryId, 0);
		Row propertyRow = DBUtil.getRowFromTable("APFSyncHistoryVsProperties", propertiesCriteria);
		// No stored row returns null rather than empty Properties; isMgmtContainsZDTemplate treats
		// that as false.
		if(propertyRow == null) {
			return null;
		}
		String serializedProperties = (String) propertyRow.get("PROPERTIES");
		byte[] serializedBytes = Base64.decodeBase64(serializedProperties);
		return (Properties) SerializationUtils.deserialize(serializedBytes);
	}

	public static void removeSyncProperties(Long syncHistoryId) throws DataAccessException {
		Persistence persistence = CommonUtil.getPersistence();
		Criteria propertiesCriteria = new Criteria(Column.getColumn("APFSyncHistoryVsProperties", "SYNC_HISTORY_ID"), syncHistoryId, 0);
		persistence.delete(propertiesCriteria);
	}

	public static ApplicationConstants.APFAppType getAppConfigOffAppType(Long appConfigId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("APFApplications"));
		query.addJoin(new Join(Table.getTable("APFApplications"), Table.getTable("APFAppConfig"), new String[] { "APP_ID" },
				new String[] { "APP_ID" }, 2));
		query.setCriteria(
				new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0));
		query.addSelectColumn(new Column("APFApplications", "APP_ID"));
		query.addSelectColumn(new Column("APFAppConfig", "APP_CONFIG_ID"));
		query.addSelectColumn(new Column("APFApplications", "APP_NAME"));
		DataObject dobj = CommonUtil.getPersistence().get(query);

		// When nothing matches, the DataObject lacks the table entirely, which is how an unknown
		// id is detected.
		if (!dobj.containsTable("APFApplications")) {
			throw new APFException("Invalid app config Id");
		}

		Row row = dobj.getFirstRow("APFApplications");
		return ApplicationConstants.APFAppType.getAppType((String) row.get("APP_NAME"));

	}

	public static Properties getAppConfigForZD() {
		Properties ZDProperties = new Properties();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("APFAppConfig"));
			query.addJoin(new Join(Table.getTable("APFAppConfig"), Table.getTable("APFApplications"),
					new String[] { "APP_ID" }, new String[] { "APP_ID" }, 2));
			query.addJoin(new Join(Table.getTable("APFApplications"), Table.getTable("APFAppVsEntity"),
					new String[] { "APP_ID" }, new String[] { "APP_ID" }, 2));
			query.addJoin(new Join(Table.getTable("APFAppVsEntity"), Table.getTable("APFEntity"),
					new String[] { "ENTITY_ID" }, new String[] { "ENTITY_ID" }, 2));
			query.setCriteria(
					new Criteria(Column.getColumn("APFApplications", "APP_NAME"),
							ApplicationConstants.APFAppType.ZOHO_DIRECTORY,
							0).and(new Criteria(Column.getColumn("APFEntity", "ENTITY_NAME"),
									"user", 0)));
			query.addSelectColumn(new Column("APFApplications", "APP_ID"));
			query.addSelectColumn(new Column("APFAppConfig", "APP_CONFIG_ID"));
			query.addSelectColumn(new Column("APFAppVsEntity", "APP_ENTITY_ID"));
			DataObject dobj = CommonUtil.getPersistence().get(query);

			// If no Zoho Directory user entity is configured, the returned Properties is empty
			// rather than null; errors are logged and also give empty Properties.
			if (dobj.containsTable("APFAppConfig")) {
				Row appConfigRow = dobj.getFirstRow("APFAppConfig");
				ZDProperties.put("APP_CONFIG_ID", (Long) appConfigRow.get("APP_CONFIG_ID"));

				Row entityRow = dobj.getFirstRow("APFAppVsEntity");
				ZDProperties.put("APP_ENTITY_ID", (Long) entityRow.get("APP_ENTITY_ID"));
			}

		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "unable to get zoho Directory Config details ", e);
		}

		return ZDProperties;
	}

	/**
	 * Checks whether the specified email address belongs
	 * to one of the verified domain names.
	 * 
	 * @param orgDomains	msp admin verified domain
	 * @param email			user-entered email
	 * @return True if the domain part of the email matches one of the given domains.<br><br>
	 * False otherwise, or if the email or the domain list is null or empty.
	 */
	public static boolean isDomainVerified(List<OrgDomain> orgDomains, String email) {
		if(email == null || orgDomains == null || orgDomains.isEmpty()) {
			return false;
		}
		String domainName = email.substring(email.indexOf('@') + 1);
		for(OrgDomain orgDomain: orgDomains) {
			if(orgDomain.getDomainName().equalsIgnoreCase(domainName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts AaaUser fields to Zoho Directory attribute IDs
	 * @param hook - Can be null
	 */
	public static Map<Long, Object> convertAttrsFromUDtoZoho(
			HashMap<String, Object> attributeValues, Map<String, JSONObject> udtoZDAttributeNameList, APFSyncBaseImpl hook) throws Exception {
		Map<Long, Object> zdAttributeValues = new HashMap<>();
		for(String key : attributeValues.keySet()) {
			if(udtoZDAttributeNameList.containsKey(key)) {
				Object value = attributeValues.get(key);
				// Status is normalised before the hook runs, so a hook sees "1", "0" or null
				// rather than the raw status.
				if(key.equalsIgnoreCase("STATUS")) {
					value = populateZDStatusValue(value);
				}
				if(hook != null) {
					value = hook.transformData(key, value);
				}
				// Each mapping entry must carry ATTRIBUTE_ID as a Long; keys missing from the
				// mapping are dropped silently.
				zdAttributeValues.put((Long) udtoZDAttributeNameList.get(key).get("ATTRIBUTE_ID"), value);
			}
		}
		return zdAttributeValues;
	}

	public static Map<String, Object> convertAttrsFromZohoToUD(Map<String, Object> attributeValues,Map<String, JSONObject> udtoZDAttributeNameList) {
		Map<String, Object> udAttributeValues = new HashMap<>();
		for(String key : udtoZDAttributeNameList.keySet()) {
			// Attributes whose Zoho value is null or absent are skipped entirely, so the result
			// never holds a null value from this loop.
			if(key != null && attributeValues.get(udtoZDAttributeNameList.get(key).getString("ATTRIBUTE_NAME")) != null) {
				Object value = attributeValues.get(udtoZDAttributeNameList.get(key).getString("ATTRIBUTE_NAME"));
				if(key.equalsIgnoreCase("STATUS")) {
					value = populateAaaUserStatusValue(value);
				}if(key.equalsIgnoreCase("HAS_VERIFIED_EMAIL")) {
					key = "IS_DOMAIN_VERIFIED";
				}
				udAttributeValues.put(key, value);
			}
		}

		// The three login fields are copied from the raw PRIMARY_EMAIL key of the input map, not
		// from the mapped value, so they can differ when the Zoho attribute name for PRIMARY_EMAIL
		// is something other than "PRIMARY_EMAIL".
		if(udAttributeValues.containsKey("PRIMARY_EMAIL") && udAttributeValues.get("PRIMARY_EMAIL") != null) {
			udAttributeValues.put("LOGIN_NAME", attributeValues.get("PRIMARY_EMAIL" ));
			udAttributeValues.put("EMAIL", attributeValues.get("PRIMARY_EMAIL" ));
			udAttributeValues.put("USER_NAME", attributeValues.get("PRIMARY_EMAIL" ));
		}

		return udAttributeValues;
	}

	/**
	 * Checks whether every management task of the sync process has reached either SUCCESS or FAILURE.
	 * @param syncProcessId
	 * @return true if all the MgmtTask completed, otherwise false
	 */
	public static boolean isAllMgmtTaskCompleted(Long syncProcessId) {
		try {
			// Looks for any task still not in SUCCESS or FAILURE; finding one means the process is
			// unfinished. No rows at all for the process also counts as completed.
			Criteria criteria = new Criteria(Column.getColumn("APFSyncProcessVsMgmtTaskDetails", "SYNC_PROCESS_STATUS"), new Integer[] {SyncConstants.APFSyncProcessStatus.FAILURE.getStatusCode(), SyncConstants.APFSyncProcessStatus.SUCCESS.getStatusCode()}, 9)
					.and(new Criteria(Column.getColumn("APFSyncProcessVsMgmtTaskDetails", "SYNC_PROCESS_ID"),syncProcessId,0));
			Row row = DBUtil.getFirstRow("APFSyncProcessVsMgmtTaskDetails", criteria);
			if(row != null) {
				return false;
			}
			return true;
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Error while checking all management task is completed or not for sync processID "+ syncProcessId, e);
			// On a query error the process is reported as not completed, so callers keep waiting
			// rather than proceeding.
			return false;
		}
	}

	public static boolean isMgmtContainsZDTemplate(Long syncHistoryID) throws DataAccessException {
		Properties syncProperties = APFSyncUtil.getSyncProperties(syncHistoryID);
		// Absent properties or an absent key both yield false; a present key must hold a Boolean,
		// or the cast fails with ClassCastException.
		return syncProperties == null ? false : syncProperties.containsKey("IS_MGMT_CONTAINS_ZOHO_DIRECTORY_TEMPLATE")? (Boolean) syncProperties.get("IS_MGMT_CONTAINS_ZOHO_DIRECTORY_TEMPLATE"): false;
	}

	public static boolean isMgmtContainsZDTemplate(Properties syncProperties) {
		return syncProperties == null ? false : syncProperties.containsKey("IS_MGMT_CONTAINS_ZOHO_DIRECTORY_TEMPLATE")? (Boolean) syncProperties.get("IS_MGMT_CONTAINS_ZOHO_DIRECTORY_TEMPLATE"): false;
	}

	public static Long filterZohoAppConfigs(List<Long> appConfigList) throws APFException {
		try {
			SelectQuery appConfigSQ = new SelectQueryImpl(Table.getTable("APFAppConfig"));
			appConfigSQ.addJoin(new Join("APFAppConfig", "APFApplications", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
			// The list must be non-empty for the IN criterion; when several Zoho Directory configs
			// match, only the first row's id is returned.
			Criteria appConfigCriteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigList.toArray(), 8)
					.and(Column.getColumn("APFApplications", "APP_NAME"), ApplicationConstants.APFAppType.ZOHO_DIRECTORY.getAppTypeName(), 0);
			appConfigSQ.setCriteria(appConfigCriteria);
			appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"));
			appConfigSQ.addSelectColumn(Column.getColumn("APFAppConfig", "APP_ID"));
			appConfigSQ.addSelectColumn(Column.getColumn("APFApplications", "APP_ID"));
			appConfigSQ.addSelectColumn(Column.getColumn("APFApplications", "APP_NAME"));
			DataObject appConfigDO = CommonUtil.getPersistence().get(appConfigSQ);
			if(appConfigDO.isEmpty()) {
				throw new APFException("No zoho directory found");
			}
			Row appConfigRow = appConfigDO.getFirstRow("APFAppConfig");
			return (Long) appConfigRow.get("APP_CONFIG_ID");
		} catch (Throwable throwable) {
			throw new APFException("Cannot filter ZOHO appConfig", throwable);
		}
	}

	public static String createContainerForOrchestration (Long uniqueId, Long appConfigId, int operation) {
		return createContainerForOrchestration(uniqueId, appConfigId, String.valueOf(operation));
	}

	public static String createContainerForOrchestration (Long uniqueId, Long appConfigId, String operation) {
		// For example, uniqueId 5, appConfigId 12 and operation "1" give "apf-orch-5-12-1"; the
		// same inputs reuse the same container name.
		String containerName = "apf-orch-" + uniqueId + "-" + appConfigId + "-" + operation;
		APFDataStorageUtil.createBucket(containerName);
		return containerName;
	}

	public static void triggerOrchestration (Map orchestrationInputMap, String entityType, String containerName, String batchName, String processName) {
		triggerOrchestration(orchestrationInputMap, entityType, containerName, batchName, processName, null);
	}

	public static void triggerOrchestration (Map orchestrationInputMap, String entityType, String containerName, String batchName, String processName, Long primaryAppConfigId) {
		try {
			// The payload must be fully written to the bucket before the trigger job is created;
			// any failure in either step is only logged and never reaches the caller.
			writeObjectsIntoStream(entityType, processName, orchestrationInputMap, containerName, batchName, primaryAppConfigId);
			APFOrchestrationProfileHandler.createOrchestrationTriggerJob(containerName, batchName);
		} catch (Throwable e) {
			LOGGER.log(Level.SEVERE, "Exception while writing file for orchestration", e);
		}
	}

	private static void writeObjectsIntoStream (String entityType, String processName, Object jsArray, String containerName, String batchName, Long primaryAppConfigId) throws IOException{
		JSONObject jObj=new JSONObject();
		jObj.put("ENTITY",entityType);
		jObj.put("ACTION",processName);
		jObj.put("RESPONSE",jsArray);
		jObj.put("PRIMARY_APP_CONFIG_ID", primaryAppConfigId);
		OutputStream outputStream = APFDataStorageUtil.addDataInBucket(containerName, batchName);
		// The JSON text is Java-serialized as a String, not written as raw UTF-8, so readers must
		// deserialize it before parsing.
		outputStream.write(SerializationUtils.serialize(jObj.toString()));
		outputStream.close();
	}
	
	public static DataObject getSyncHistoryWithDiscHistoryDetailsDO(Long discoveryHistoryID) throws DataAccessException {
		SelectQuery syncHistorySQ = new SelectQueryImpl(Table.getTable("APFSyncHistory"));
		syncHistorySQ.setCriteria(new Criteria(Column.getColumn("APFSyncHistory", "DISC_HISTORY_ID"), discoveryHistoryID, 0));
		syncHistorySQ.addJoin(new Join("APFSyncHistory","APFDiscHistoryVsDiscProfiles", new String[] {"DISC_HISTORY_ID"}, new String[] {"DISC_HISTORY_ID"}, 2));
		syncHistorySQ.addJoin(new Join("APFDiscHistoryVsDiscProfiles","APFDiscProfiles", new String[] {"DISC_PROFILE_ID"}, new String[] {"DISC_PROFILE_ID"}, 2));
		syncHistorySQ.addJoin(new Join("APFDiscProfiles","APFAppVsEntity", new String[] {"APP_ENTITY_ID"}, new String[] {"APP_ENTITY_ID"}, 2));
		syncHistorySQ.addJoin(new Join("APFAppVsEntity", "APFEntity", new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, 2));
		syncHistorySQ.addJoin(new Join("APFAppVsEntity", "APFAppEntitySyncProps", new String[] {"APP_ENTITY_ID"}, new String[] {"APP_ENTITY_ID"}, 2));
		syncHistorySQ.addSelectColumn(Column.getColumn(null, "*"));
		return CommonUtil.getPersistence().get(syncHistorySQ);
	}
	
	/**
	 * Gets appropriate right User status value to be set
	 * @param status
	 */
	public static String populateAaaUserStatusValue(Object status) {
		if(status == null) {
			return null;
		}
		// The list is never filled in the code shown, so any non-null status maps to "INACTIVE"
		// unless entries are added elsewhere before this runs.
		return ALLOWED_STATUS_FOR_ACTIVE.contains(status) ? "ACTIVE" : "INACTIVE";
	}

	public static String populateZDStatusValue(Object status) {
		if(status == null) {
			return null;
		}
		// Same rule as the AaaUser variant but yields "1"/"0"; a null status stays null so the
		// caller can tell missing from inactive.
		return ALLOWED_STATUS_FOR_ACTIVE.contains(status) ? "1" : "0";
	}

	/**
	 * Gets appropriate right User Role
	 * @param value - IAM role
	 */
	public static Object populateAaaUserRoleValue(Object value) {
		if(value == null) {
			// Null and any value other than Integer 2 or 1 fall back to the USER role; a Long 2
			// does not equal Integer 2, so it also maps to USER.
			return APFZohoDirectoryRole.getIAMRole(APFZohoDirectoryRole.Role.USER);
		}else if(value.equals(2)) {
			return APFZohoDirectoryRole.getIAMRole(APFZohoDirectoryRole.Role.SUPER_ADMIN);
		}else if(value.equals(1)) {
			return APFZohoDirectoryRole.getIAMRole(APFZohoDirectoryRole.Role.ADMIN);
		}else {
			return APFZohoDirectoryRole.getIAMRole(APFZohoDirectoryRole.Role.USER);
		}
	}

	/**
	 * Get the current user name from Zuid
	 * @param zuid
	 * @param userAPI
	 */
	public static String getCurrentUserName(Long zuid, UserAPI userAPI) {
		String currentUserName = "";
		if(zuid != null && userAPI != null) {
			try {
				// If the given UserAPI fails, a second lookup goes through the IAMProxy instance;
				// an empty name is returned when both fail or the inputs are null.
				currentUserName = userAPI.getUserFromZUID(String.valueOf(zuid)).getFirstName();
			} catch (Exception e) {
				try {
					currentUserName = IAMProxy.getInstance().getUserAPI().getUserFromZUID(String.valueOf(zuid)).getFirstName();
				}catch(Exception ex) {
					// Logs the first failure, not the fallback's.
					LOGGER.log(Level.SEVERE, "Exception while getting current user name", e);
				}
			}
		}else {
			LOGGER.log(Level.SEVERE, "zuid or userAPI is null");
		}
		return currentUserName;
	}
	
	/**
     * Adds new sync history details to the APFSyncHistory table.
     *
     * @param appConfigId The ID of the application configuration associated with the sync.
     * @return The synchronization history ID of the newly created sync history entry.
	 * @throws DataAccessException 
     */
    public static Long addNewSyncHistoryDetails(Long appConfigId, List<Long> appEntityIds) throws DataAccessException {
		Row syncHistoryRow = new Row("APFSyncHistory");
		syncHistoryRow.set("APP_CONFIG_ID", appConfigId);
		syncHistoryRow.set("STATUS", SyncConstants.APFSyncStatus.STARTED.getStatusCode());
		syncHistoryRow.set("START_TIME", System.currentTimeMillis());
		// Entity ids are stored as the List's toString text, for example "[3, 7]".
		syncHistoryRow.set("APP_ENTITY_IDS", appEntityIds.toString());
		DataObject syncResultDO = new WritableDataObject();
		syncResultDO.addRow(syncHistoryRow);
		CommonUtil.getPersistence().add(syncResultDO);
		// The id is read back from the row after add, relying on persistence to fill the generated
		// key into it.
		return (Long) syncHistoryRow.get("SYNC_HISTORY_ID");
    }
    
    /**
     * Sets the sync status for a given sync history ID in the APFSyncHistory table.
     *
     * @param syncHistoryId The ID of the sync history entry to be updated.
     * @param syncStatus The new sync status to be set.
     * @throws APFException 
     * @throws DataAccessException Signals an error in fetching or updating sync history details.
     */
    public static void setSyncStatus(Long syncHistoryId, SyncConstants.APFSyncStatus syncStatus) throws DataAccessException, APFException {
    	setSyncStatus(syncHistoryId, syncStatus, null);
    }
    
    /**
     * Sets the sync status for a given sync history ID in the APFSyncHistory table,
     * along with the remark when one is given.
     *
     * @param syncHistoryId The ID of the sync history entry to be updated.
     * @param remark The remarks for an appConfig sync by admin
     * @param syncStatus The new sync status to be set.
     * @throws APFException
     * @throws DataAccessException Signals an error in fetching or updating sync history details.
     */
    public static void setSyncStatus(Long syncHistoryId, SyncConstants.APFSyncStatus syncStatus, String remark) throws DataAccessException, APFException {
    	DataObject syncHistoryDO = getSyncHistoryDO(syncHistoryId);
		// Assumes the history row exists; a missing row makes this null and the set below throws.
		Row syncHistoryRow = syncHistoryDO.getFirstRow("APFSyncHistory");
		syncHistoryRow.set("STATUS", syncStatus.getStatusCode());
		// An empty or null remark leaves any existing REMARKS untouched.
		if(remark != null && !remark.isEmpty()) {
			syncHistoryRow.set("REMARKS", remark);
		}
		syncHistoryDO.updateRow(syncHistoryRow);
		CommonUtil.getPersistence().update(syncHistoryDO);
    }
}
