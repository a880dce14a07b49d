/*
 * Provisions users into the local AaaUser table from a sync run's review results for a Zoho-type
 * application: it creates users in batches, writes changed attribute values onto existing users,
 * and soft-deletes removed ones. createEntity builds entity mappings before users, and
 * deleteEntity removes mappings before user data. Batch creation runs under a per-zaaid user sync
 * lock. Inside the lock it reloads a ZUID-to-user-id map from a DFS file, inserts or links rows,
 * persists them, and appends the new pairs to that file. After each batch or phase the rows are
 * saved, then an orchestration is triggered and product hooks receive the affected users.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.OrgAPI;
import com.adventnet.iam.OrgDomain;
import com.adventnet.iam.UserAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.ids.selfservice.passwordpolicy.PasswordGenerator;
import com.calvodex.ads.fw.sas.util.ADSSaSThreadLocal;
import com.calvodex.wsmfw.apf.applications.attributes.enums.APFColumDataType;
import com.calvodex.wsmfw.apf.applications.attributes.model.APFAttribute;
import com.calvodex.wsmfw.apf.applications.attributes.model.AccountLinking;
import com.calvodex.wsmfw.apf.applications.attributes.model.AttribMapping;
import com.calvodex.wsmfw.apf.applications.attributes.service.APFAttributeHandler;
import com.calvodex.wsmfw.apf.applications.primarysource.APFPrimarySourceHandler;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFAppType;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFEntityType;
import com.calvodex.wsmfw.apf.lock.APFLock;
import com.calvodex.wsmfw.apf.producthook.APFProductImplHandler;
import com.calvodex.wsmfw.apf.producthook.sas.APFProductImplSasHandler;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants.APFHistoryStatus;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants.APFSyncOperation;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants.APFSyncReviewResultsStatus;
import com.calvodex.wsmfw.apf.sync.model.SyncAdvSettings;
import com.calvodex.wsmfw.apf.sync.service.APFDFSZuidVsAaaUserIdService;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management.APFSyncUserEntityManagement;
import com.calvodex.wsmfw.apf.sync.service.dataprocessing.hook.APFSyncBaseImpl;
import com.calvodex.wsmfw.apf.sync.service.history.APFSyncHistoryHandler;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;
import com.calvodex.wsmfw.apf.sync.util.SyncLogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFZohoSyncUDUserProvisioning extends APFSyncUDProvisioning {
	/**
	 * ZUID to AaaUser id (kept as a string), replaced by fetchEmailIdsVsAaaUserIdMap at the start
	 * of every creation batch; a ZUID found here is linked to the existing user instead of getting
	 * a new one.
	 */
	Map<Long, String> zuidsVaAaaUserIds = new HashMap<>();
	/**
	 * Set to true only when the ZUID map file cannot be read; nothing in this class sets it back
	 * to false.
	 */
	boolean isFbRequiredForHandlingDuplication;

	/**
	 * The logger is registered under the APFSyncUserEntityManagement class name, so logging
	 * settings for that name control this output.
	 */
	private static final Logger LOGGER = Logger.getLogger(APFSyncUserEntityManagement.class.getName());

	/**
	 * Holds no state of its own; every argument goes to the superclass, which supplies
	 * appConfigID, syncHistoryId, isFirstSync and the other fields used below.
	 */
	public APFZohoSyncUDUserProvisioning(Long appConfigID, Long appEntityId, Long syncHistoryId, Long syncProcessId,
			String syncEntityBufferTableName, String syncEntityBaseTableName, AccountLinking accountLinkingConfig,
			List<AttribMapping> mappingAttributeDetails, SyncAdvSettings syncAdvSettings, APFSyncBaseImpl syncImpl,
			Boolean isFirstSync) {
		super(appConfigID, appEntityId, syncHistoryId, syncProcessId, syncEntityBufferTableName,
				syncEntityBaseTableName, accountLinkingConfig, mappingAttributeDetails, syncAdvSettings, syncImpl,
				isFirstSync);
	}

	/**
	 * No preparation is needed for Zoho user provisioning, so this hook does nothing.
	 */
	@Override
	protected void preProcess() throws Exception{}

	/**
	 * Mappings must exist before users are created. If createUdEntityMapping throws, user creation
	 * is skipped and the exception is only logged, never rethrown.
	 */
	@Override
	public void createEntity() {

		try {
			createUdEntityMapping();
			createUDEntity();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while adding entry in AAA table for appConfigID=" + appConfigID, e);
		}

	}

	private void createUDEntity() {
		// On the first sync the super admin is recorded in the history before any batch runs; a
		// failure there is logged and creation still continues.
		if (isFirstSync) {
			addingSuperAdminToUserSyncHistory();
		}
		LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "Sync::Zoho create UD Entity Starts"));
		int startIndex = 1;
		// One file name is used for the whole run, so ZUID pairs appended by each batch go into
		// the same DFS file that later batches read back.
		String zuidVsAaaUserFileName = APFSyncUtil.createOrGetZuidVsAaaUserMapFileName();
		SelectQuery reviewQuery = fetchQueryForUserCreation();
		int batchIndex = 1;
		try {
			// Primary source, org id, org domains, app type and current user name are looked up
			// once here and reused by every batch.
			Long primarySourceId = APFPrimarySourceHandler.getPrimarySource(appConfigID);
			UserAPI userAPI = APFProductImplSasHandler.getUserAPI();
			long zoid = userAPI.getZOID(ADSSaSThreadLocal.getCurrentZuid());
			Long zaaid = Long.valueOf(ADSSaSThreadLocal.getCurrentZaaid());
			OrgAPI orgAPI = APFProductImplSasHandler.getOrgAPI();
			List<OrgDomain> orgDomains = orgAPI.getAllOrgDomain(zoid);
			APFAppType apfAppType = APFSyncUtil.getAppConfigOffAppType(appConfigID);
			String currentUserName = APFSyncUtil.getCurrentUserName(ADSSaSThreadLocal.getCurrentZuid(), userAPI);
			DataObject dataObject;
			// A do-while loop always runs at least one batch, even when the first query returns no
			// rows.
			do {
				// startIndex is never advanced, so each pass reads up to 5000 rows starting from
				// the first match; the loop relies on processed rows dropping out of
				// fetchQueryForUserCreation's result.
				reviewQuery.setRange(new Range(startIndex, 5000));
				dataObject = CommonUtil.getPersistence().get(reviewQuery);
				proceedUserCreation(dataObject, apfAppType, batchIndex, zuidVsAaaUserFileName, primarySourceId,
						orgDomains, zaaid, currentUserName);
				batchIndex++;
			} while (dataObject.containsTable("APFSyncReviewResults"));
			LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "Sync::Zoho create UD Entity ends"));
		} catch (Exception e) {
			// Any exception ends all remaining batches and is reported once as a CREATE failure.
			handleException(APFSyncOperation.CREATE, "Exception while creating entry in AAA table", e);
		}
	}

	// Adds the super admin (role 2) found in the discovered users to the user sync history as created
	private void addingSuperAdminToUserSyncHistory() {
		try {
			// Joins discovered Zoho users to their review results on UNIQUE_ID = DISC_USER_ID and
			// keeps only users whose ROLE is 2.
			SelectQuery discTableQuery =  new SelectQueryImpl(Table.getTable("APFDiscZohoUserDetails"));
			discTableQuery.addJoin(new Join("APFDiscZohoUserDetails", "APFSyncReviewResults", new String[] { "UNIQUE_ID" },
					new String[] { "DISC_USER_ID" }, Join.INNER_JOIN));
			discTableQuery.setCriteria(new Criteria(Column.getColumn("APFDiscZohoUserDetails", "ROLE"), 2, QueryConstants.EQUAL));
			discTableQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject userDO = CommonUtil.getPersistence().get(discTableQuery);
			if (userDO.containsTable("APFDiscZohoUserDetails")) {
				// Only the first matching discovered user is recorded, even if several have role
				// 2.
				Row superAdminDiscTableRow = userDO.getFirstRow("APFDiscZohoUserDetails");
				Row syncReviewResultsRow = userDO.getRow("APFSyncReviewResults", superAdminDiscTableRow);
				// Builds a CREATED user-history row for this sync from the user's review result,
				// using the account linking and attribute mappings held by the superclass.
				Row syncHistoryRow = APFSyncHistoryHandler.getSyncHistoryDetailsRow(syncHistoryId,
						(Long) syncReviewResultsRow.get("SYNC_REVIEW_RESULT_ID"), accountLinkingConfig,
						mappingAttributeDetails, superAdminDiscTableRow, null, APFHistoryStatus.CREATED,
						APFEntityType.USER, "");
				// The history row is added to the same DataObject that was read, so one update
				// call persists it.
				userDO.addRow(syncHistoryRow);
				CommonUtil.getPersistence().update(userDO);
			}
		}
		catch (Exception e)
		{
			// The exception object is not passed to the logger, so only this message shows why the
			// super admin row is missing.
			LOGGER.log(Level.SEVERE, SyncLogUtil.getLogMessage(syncHistoryId,"Sync::Exception while adding superAdmin to userSyncHistoryTable"));
		}
	}

	/**
	 * Processes one fetched batch. For each buffer row it either links the row to an existing
	 * AaaUser found by ZUID or creates a new user, then saves the batch. New users get a generated
	 * password and are passed on to orchestration and to the product creation hook.
	 */
	private void proceedUserCreation(DataObject dataObject, APFAppType apfAppType, int batchIndex,
			String zuidVsAaaUserFileName, Long primarySourceId, List orgDomains, Long zaaID, String currentUserName)
			throws Exception {
		List<Row> syncEntityRows = DBUtil.getListOfRows(dataObject, syncEntityBufferTableName, null);
		Map<Long, String> zuidVsUserId = new HashMap<>();
		List<Long> zuidList = new ArrayList<>();
		Map<APFAppType, List<Long>> appTypeVsZuidList = new HashMap<>();
		HashMap<Long, Object> udAttributeDetails = new HashMap<>();
		// A batch number plus a random UUID makes each batch's orchestration reference distinct,
		// for example BATCH_3_<uuid> for the third batch.
		String refName = "BATCH_" + batchIndex + "_" + UUID.randomUUID();
		// Map reload, inserts, persistence and the DFS append all happen under one lock per zaaid.
		// Another holder of the lock therefore sees the ZUIDs this batch created only after its
		// pairs are written.
		APFLock.synchronize(APFSyncHandler.getUserSyncLockName(ADSSaSThreadLocal.getCurrentZaaid()), () -> {
			// Reloaded on every batch, so pairs appended by earlier batches or other lock holders
			// are visible here.
			fetchEmailIdsVsAaaUserIdMap();
			for (Row row : syncEntityRows) {
				// -1 is passed to insertRowInUserTable when no existing user id is known for the
				// ZUID.
				Long aaaUserId = -1L;
				boolean isUserAlreadyCreated = false;
				HashMap<String, Object> attributeValues = processAttributeValuesForUser(row);
				Long zuid = (Long) attributeValues.get("ZUID");
				// Example: if the map holds 1001 -> "55" and the row's ZUID is 1001, aaaUserId
				// becomes 55. No password is generated, and the user is left out of the
				// orchestration and the DFS append.
				if (zuidsVaAaaUserIds.containsKey(zuid)) {
					aaaUserId = Long.valueOf(zuidsVaAaaUserIds.get(zuid));
					isUserAlreadyCreated = true;
				} else {
					zuidList.add((Long) attributeValues.get("ZUID"));
				}
				// Called for both new and already-known users; the returned id replaces aaaUserId
				// and is the key used for the new-user maps below.
				aaaUserId = APFSyncHandler.insertRowInUserTable(attributeValues, (Long) row.get("UNIQUE_ID"),
						appConfigID, primarySourceId, dataObject, aaaUserId, null, true, orgDomains, currentUserName);
				if (!isUserAlreadyCreated) {
					// A password is generated from the row's FIRST_NAME for new users only.
					attributeValues.put("PASSWORD",
							PasswordGenerator.generateRandomPassword((String) row.get("FIRST_NAME"), 0L));
					udAttributeDetails.put(aaaUserId, attributeValues);
					zuidVsUserId.put((Long) attributeValues.get("ZUID"), String.valueOf(aaaUserId));
				}

			}
			// Rows are persisted before the new ZUID pairs are written to DFS, and both happen
			// while the lock is still held.
			CommonUtil.getPersistence().update(dataObject);
			APFDFSZuidVsAaaUserIdService.addZuidVsAaaUserMapToDFS(zuidVsAaaUserFileName, zuidVsUserId);
		});
		// zuidList holds only the ZUIDs that were not already in the map.
		appTypeVsZuidList.put(apfAppType, zuidList);

		LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId,
				"sending created zuids for Product Post Handler for size : " + zuidList.size()));
		// No orchestration container is created when the batch produced no new users; the
		// container name carries the CREATE code plus "-" and the batch number.
		if (!udAttributeDetails.isEmpty()) {
			String containerName = APFSyncUtil.createContainerForOrchestration(syncHistoryId, appConfigID,
					APFSyncOperation.CREATE.getOperationCode() + "-" + batchIndex);
			APFSyncUtil.triggerOrchestration(udAttributeDetails, APFEntityType.USER.getEntityTypeName(), containerName,
					refName, "SYNC_USER_CREATION");
		}

		// Runs for every batch, even when udAttributeDetails is empty; the app type is passed as
		// both arguments.
		APFProductImplHandler.handleUserCreation(apfAppType, apfAppType, udAttributeDetails);
	}

	/**
	 * Applies pending attribute changes from this sync's UPDATE review results onto the linked
	 * AaaUser rows. It marks each result successful and its history UPDATED, then deletes the
	 * consumed attribute-change rows.
	 */
	@Override
	public void updateEntity() {
		LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "Sync::Zoho update UD Entity Starts"));
		try {
			Map<Long, Object> userUpdateDetails = new HashMap<>();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
			selectQuery.addJoin(new Join("APFSyncReviewResults", "APFAppUserSyncHistoryDetails",
					new String[] { "SYNC_REVIEW_RESULT_ID" }, new String[] { "SYNC_REVIEW_RESULT_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("APFSyncReviewResults", "AaaUser", new String[] { "LINKED_UD_USER_ID" },
					new String[] { "USER_ID" }, Join.INNER_JOIN));
			// Limits the result to UPDATE operations for this app config that are recorded in this
			// sync run's user history.
			Criteria updateCriteria = new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"),
					APFSyncOperation.UPDATE.getOperationCode(), QueryConstants.EQUAL)
							.and(Column.getColumn("APFSyncReviewResults", "LINKED_APP_CONFIG_ID"), appConfigID,
									QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("APFAppUserSyncHistoryDetails", "SYNC_HISTORY_ID"), syncHistoryId,
							QueryConstants.EQUAL));
			selectQuery.setCriteria(updateCriteria);
			selectQuery.addSelectColumn(Column.getColumn("APFSyncReviewResults", "*"));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
			selectQuery.addSelectColumn(Column.getColumn("APFAppUserSyncHistoryDetails", "*"));
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			String refName = "ORCHESTRATION_PROCESS_FOR_ZOHO_SYNC_" + UUID.randomUUID();
			HashMap<Long, Object> udAttributeDetails = new HashMap<>();
			// With no matching review results nothing is written, udAttributeDetails stays empty,
			// and no orchestration is triggered.
			if (dataObject.containsTable("APFSyncReviewResults")) {
				Object[] syncReviewResultIds = DBUtil.getValuesFromDO(dataObject, "APFSyncReviewResults",
						"SYNC_REVIEW_RESULT_ID");
				DataObject attributeUpdateDetailsDO = DBUtil.getDataObject("APFSyncReviewResultsAttribDetails",
						"SYNC_REVIEW_RESULT_ID", syncReviewResultIds, QueryConstants.IN);
				Object[] udAttributeIDS = DBUtil.getValuesFromDO(attributeUpdateDetailsDO,
						"APFSyncReviewResultsAttribDetails", "UD_ATTRIBUTE_ID");
				// Converts the Object[] of attribute ids to Long[] for the metadata lookup; an
				// element that is not a Long would raise ArrayStoreException, which the outer
				// catch handles.
				Long[] udAttributeIDSCopy = Arrays.copyOf(udAttributeIDS, udAttributeIDS.length,
						Long[].class);
				HashMap<Long, APFAttribute> udAttribDetails = APFAttributeHandler
						.getAttributesById(Arrays.asList(udAttributeIDSCopy));
				// First pass: builds one JSON object per linked user mapping AaaUser column name
				// to the converted CURRENT_VALUE.
				for (Object syncReviewResultsId : syncReviewResultIds) {
					Criteria syncReviewResultsCrit = new Criteria(Column.getColumn("APFSyncReviewResults",
							"SYNC_REVIEW_RESULT_ID"), syncReviewResultsId, QueryConstants.EQUAL);
					Row syncReviewResultsRow = dataObject.getRow("APFSyncReviewResults", syncReviewResultsCrit);
					Long aaaUserId = (Long) syncReviewResultsRow.get("LINKED_UD_USER_ID");
					Criteria updateDetailsRowCrit = new Criteria(
							Column.getColumn("APFSyncReviewResultsAttribDetails", "SYNC_REVIEW_RESULT_ID"),
							syncReviewResultsId, QueryConstants.EQUAL);
					List<Row> updateDetailsRows = DBUtil.getListOfRows(attributeUpdateDetailsDO,
							"APFSyncReviewResultsAttribDetails", updateDetailsRowCrit);
					JSONObject updateAttributeValues = new JSONObject();
					for (Row row : updateDetailsRows) {
						Long udAttributeID = (Long) row.get("UD_ATTRIBUTE_ID");
						String currentValue = (String) row.get("CURRENT_VALUE");
						// Attribute ids without metadata are skipped, so their changes are not
						// applied.
						if (udAttribDetails.containsKey(udAttributeID)) {
							APFAttribute model = udAttribDetails.get(udAttributeID);
							APFColumDataType dataType = APFColumDataType.getColumDataTypeObject(model.getDataTypeName());
							Object dbCustomizedValue = APFSyncHandler.getDBCustomizedValue(currentValue, dataType);
							updateAttributeValues.put(model.getAttributeColumnName(), dbCustomizedValue);
							if(model.getAttributeColumnName().equalsIgnoreCase("DISPLAY_NAME")){
								LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId,"Current Display Name attribute Value : "+currentValue));
							}
						}
					}
					// Keyed by user id, so if two review results link to the same user, the later
					// one replaces the earlier set of changes.
					userUpdateDetails.put(aaaUserId, updateAttributeValues);
				}

				// Second pass: writes each user's changed columns onto the AaaUser row and updates
				// the status fields in the same DataObject.
				for (Long aaaUserID : userUpdateDetails.keySet()) {
					JSONObject updateAttribValues = (JSONObject) userUpdateDetails.get(aaaUserID);
					// MGMT_ACTION_STATUS is dropped here, so it is neither written to AaaUser nor
					// sent to orchestration or the product hook.
					updateAttribValues.remove("MGMT_ACTION_STATUS");
					Criteria syncReviewResultsCrit = new Criteria(
							Column.getColumn("APFSyncReviewResults", "LINKED_UD_USER_ID"), aaaUserID,
							QueryConstants.EQUAL);
					// The review result is found again by its linked user id; with several results
					// for one user, the first match gets the status change.
					Row syncReviewResultsRow = dataObject.getRow("APFSyncReviewResults", syncReviewResultsCrit);
					Criteria aaauserCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), aaaUserID,
							QueryConstants.EQUAL);
					Row aaauserRow = dataObject.getRow("AaaUser", aaauserCrit);
					for (String columnName : updateAttribValues.keySet()) {
						Object value = updateAttribValues.get(columnName);
						if (columnName.equalsIgnoreCase("STATUS")) {
							value = APFSyncUtil.populateAaaUserStatusValue(value);
						} else if (columnName.equalsIgnoreCase("ROLE")) {
							value = APFSyncUtil.populateAaaUserRoleValue(value);
						}else if(columnName.equalsIgnoreCase("IS_DOMAIN_VERIFIED")){
							// Verification is only ever added: if the row already holds true, an
							// incoming "false" leaves it true; if it holds false, an incoming
							// "true" (any case) sets it.
							value = (Boolean) aaauserRow.get("IS_DOMAIN_VERIFIED") || Boolean.valueOf(value.toString());
						}
						// Every value is written as its string form, including the converted
						// status and role values.
						aaauserRow.set(columnName, value.toString());
					}
					dataObject.updateRow(aaauserRow);
					syncReviewResultsRow.set("SYNC_STATUS", APFSyncReviewResultsStatus.SUCCESS.getStatusCode());
					dataObject.updateRow(syncReviewResultsRow);
					udAttributeDetails.put(aaaUserID, new JSONObject(udAttribDetails));
					Row usersyncHistoryRow = dataObject.getRow("APFAppUserSyncHistoryDetails",
							syncReviewResultsRow);
					usersyncHistoryRow.set("STATUS", APFHistoryStatus.UPDATED.getStatusCode());
					dataObject.updateRow(usersyncHistoryRow);
					// Removes the consumed change rows from the in-memory DataObject; they are
					// deleted from storage by the update call after the loop.
					attributeUpdateDetailsDO.deleteRows("APFSyncReviewResultsAttribDetails",
							new Criteria(
									Column.getColumn("APFSyncReviewResultsAttribDetails", "SYNC_REVIEW_RESULT_ID"),
									syncReviewResultsRow.get("SYNC_REVIEW_RESULT_ID"), QueryConstants.EQUAL));
				}
				// User rows and statuses are saved first, then the attribute-change deletions.
				CommonUtil.getPersistence().update(dataObject);
				CommonUtil.getPersistence().update(attributeUpdateDetailsDO);
			}

			// Orchestration and the product update hook run only when at least one user was
			// processed; both receive the column-to-value maps built in the first pass.
			if (!udAttributeDetails.isEmpty()) {
				String containerName = APFSyncUtil.createContainerForOrchestration(syncHistoryId, appConfigID,
						APFSyncOperation.UPDATE.getOperationCode());
				APFSyncUtil.triggerOrchestration(userUpdateDetails, APFEntityType.USER.getEntityTypeName(),
						containerName, refName, "SYNC_USER_UPDATE");
				APFProductImplHandler.handleUserUpdation(userUpdateDetails);
			}
			LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId,"Zoho Sync::update UD Entity ends"));
		} catch (Exception e) {
			handleException(APFSyncOperation.UPDATE,
					"\"Exception while update user updating data in the produce\"", e);
		}

	}

	/**
	 * Returns false whenever the user lookup or check throws, so an error is reported the same way
	 * as an unverified address.
	 */
	private boolean hasVerifiedMail(Long zuid){
		try {
			UserAPI userAPI = APFProductImplSasHandler.getUserAPI();
			return userAPI.getUserFromZUID(String.valueOf(zuid)).hasVerifiedEmail();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while checking verified mail for zuid=" + zuid, e);
			return false;
		}

	}

	/**
	 * Mappings are removed before the users' data is soft-deleted.
	 */
	@Override
	public void deleteEntity() {
		deleteEntityMapping();
		deleteEntityData();
	}

	/**
	 * Soft-deletes users in batches of up to 5000 and marks each review result successful and its
	 * history DELETED. Deleted ZUIDs go to the product deletion hook and user ids go to
	 * orchestration.
	 */
	public void deleteEntityData() {
		LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "Sync::Zoho delete UD Entity Starts"));
		int startIndex = 1;
		SelectQuery reviewQuery = fetchQueryForUserDeletion();
		// Narrows the base deletion query to DELETE operations only.
		reviewQuery.setCriteria(
				reviewQuery.getCriteria().and(new Criteria(Column.getColumn("APFSyncReviewResults", "OPERATION"),
						APFSyncOperation.DELETE.getOperationCode(), QueryConstants.EQUAL)));
		int batchIndex = 1;
		try {
			DataObject dataObject;
			do {
				HashMap<Long, Object> udIdMap = new HashMap<>();
				String refName = "BATCH_" + batchIndex + "_" + UUID.randomUUID();
				// As in creation, the range always starts at 1, so each pass relies on handled
				// rows no longer matching the query.
				reviewQuery.setRange(new Range(startIndex, 5000));
				dataObject = CommonUtil.getPersistence().get(reviewQuery);
				List<Row> syncReviewResultRows = DBUtil.getListOfRows(dataObject, "APFSyncReviewResults", null);
				List<Long> deletedZUIDs = new ArrayList<>();
				for (Row row : syncReviewResultRows) {
					Criteria aaaUserIDCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"),
							row.get("LINKED_UD_USER_ID"), QueryConstants.EQUAL);
					Row aaaUserRow = dataObject.getRow("AaaUser", aaaUserIDCrit);
					// The AaaUser row is kept but marked deleted and unlicensed.
					aaaUserRow.set("IS_DELETED", true);
					aaaUserRow.set("IS_USER_LICENSED", false);
					dataObject.updateRow(aaaUserRow);
					// The orchestration map uses each user id as both key and value.
					udIdMap.put((Long) aaaUserRow.get("USER_ID"), (Long) aaaUserRow.get("USER_ID"));
					Long zuid = (Long) aaaUserRow.get("ZUID");
					deletedZUIDs.add(zuid);
					row.set("SYNC_STATUS", APFSyncReviewResultsStatus.SUCCESS.getStatusCode());
					dataObject.updateRow(row);
					Criteria userSyncHistoryCriteria = new Criteria(
							Column.getColumn("APFAppUserSyncHistoryDetails", "SYNC_REVIEW_RESULT_ID"),
							row.get("SYNC_REVIEW_RESULT_ID"), QueryConstants.EQUAL);
					Row userReviewResultsRow = dataObject.getRow("APFAppUserSyncHistoryDetails",
							userSyncHistoryCriteria);
					userReviewResultsRow.set("STATUS", APFHistoryStatus.DELETED.getStatusCode());
					dataObject.updateRow(userReviewResultsRow);
				}
				// The user, review-result and history changes for the whole batch are saved in one
				// update.
				CommonUtil.getPersistence().update(dataObject);
				if (!deletedZUIDs.isEmpty()) {
					LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId,
							"sending deleted zuids for Product Post Handler for size : " + deletedZUIDs.size()));
					// The product deletion hook runs before the orchestration for the same batch.
					APFProductImplHandler.handleUserDeletion(deletedZUIDs);
				}
				if (!udIdMap.isEmpty()) {
					String containerName = APFSyncUtil.createContainerForOrchestration(syncHistoryId, appConfigID,
							APFSyncOperation.DELETE.getOperationCode() + "-" + batchIndex);
					APFSyncUtil.triggerOrchestration(udIdMap, APFEntityType.USER.getEntityTypeName(), containerName,
							refName, "SYNC_DELETE_USER");
				}
				batchIndex++;
			} while (dataObject.containsTable("APFSyncReviewResults"));
			LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryId, "Sync::Zoho delete UD Entity ends"));
		} catch (Exception e) {
			handleException(APFSyncOperation.DELETE, "Exception while deleting entry in AAA table", e);
		}

	}

	/**
	 * Replaces the ZUID map with the current contents of the DFS file. If reading fails, the map
	 * keeps its previous contents (empty on the first batch) and the flag is set.
	 */
	private void fetchEmailIdsVsAaaUserIdMap() {
		try {
			zuidsVaAaaUserIds = APFDFSZuidVsAaaUserIdService
					.getZuidVsAaaUserIdMap(APFSyncUtil.createOrGetZuidVsAaaUserMapFileName());
		} catch (Exception e) {
			isFbRequiredForHandlingDuplication = true;
			LOGGER.log(Level.INFO,
					SyncLogUtil.getLogMessage(syncHistoryId, "not able to read the EmailIdsVsAaaUserId file " + e));
		}
	}

}
