/*
 * Stages one sync run's user changes for review, for a single app configuration. It reads the sync
 * buffer table and, where needed, the sync base table, the APFDiscUserVsAAAUser mapping table and
 * AaaUser. It then writes APFSyncReviewResults rows, their attribute-detail rows and sync history
 * rows. State such as appConfigID, syncHistoryID, the table names, the account-linking attribute,
 * the mapping attributes and the advanced settings comes from the base class and is shared by
 * every method here. Deletion, update, restoration and creation handling each page through buffer
 * rows ordered by UNIQUE_ID in windows of 100 and persist each page before fetching the next.
 * Duplicate handling runs in three steps: it flags created users that share a linking value,
 * reconciles them with duplicates already recorded, and passes both ID lists to the data transfer
 * manager.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.management;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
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
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeDTO;
import com.calvodex.wsmfw.apf.applications.attributes.model.AttribMapping;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFEntityType;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants.APFHistoryStatus;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants.APFSyncOperation;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants.APFSyncReviewResultsStatus;
import com.calvodex.wsmfw.apf.sync.service.APFDFSZuidVsAaaUserIdService;
import com.calvodex.wsmfw.apf.sync.service.APFSyncHandler;
import com.calvodex.wsmfw.apf.sync.service.history.APFSyncHistoryHandler;
import com.calvodex.wsmfw.apf.sync.service.results.APFSyncReviewResultsModel;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;
import com.calvodex.wsmfw.apf.sync.util.SyncLogUtil;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFSyncUserEntityManagement extends APFSyncBaseEntityManagement {
	private static final Logger LOGGER = Logger.getLogger(APFSyncUserEntityManagement.class.getName());

	/**
	 * Only delegates to the base constructor; no state of its own is set here.
	 */
	public APFSyncUserEntityManagement(Long appConfigID, Long syncHistoryID, Long syncProcessID, Long udAppConfigID, String discoveryEntityBaseTableName, String syncEntityBaseTableName,  String syncEntityBufferTableName, String entityName, String dataTransferClassName) throws Exception {
		super(appConfigID, syncHistoryID, syncProcessID, udAppConfigID, discoveryEntityBaseTableName, syncEntityBaseTableName, syncEntityBufferTableName, entityName, dataTransferClassName);
	}

	/**
	 * On an exception, clears this app configuration's rows from the sync buffer table through the
	 * data transfer manager.
	 */
	@Override
	void handleExceptionOperations() throws Exception {
		dataTransferManager.clearBufferTable(syncEntityBufferTableName, appConfigID);
	}
	
	/**
	 * Ensures no duplicate users are to be updated
	 * @throws Exception
	 */
	@Override
	void handleAdditionalEntityOperations() throws Exception {
		// Duplicate handling is the only additional step for users; its exception propagates
		// unchanged.
		handleEntityDuplication();
		
	}
	/**
	 * Runs the duplicate steps in a fixed order and shares two ID lists between them.
	 * duplicateDiscoveryIdsList collects discovery IDs of users newly flagged as duplicates.
	 * updatesDiscIdsList collects IDs of existing users whose pending duplicate review was
	 * re-checked. The earlier duplicate values are read before the buffer scan adds new review
	 * rows, so that list holds only results recorded before this step. Any failure is rethrown
	 * with the sync history ID in its message.
	 */
	private void handleEntityDuplication() throws Exception {
		try {
			LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Sync:: handling duplicate started for appConfigID  = " + appConfigID));
			// Column name of the linking attribute in the linked app's tables, used by all three
			// steps.
			String linkedAttribColumnName = accountLinkingAttrib.getAppAttribute().getAttributeColumnName();
			List<Long> duplicateDiscoveryIdsList=new ArrayList<>();
			List<Long> updatesDiscIdsList=new ArrayList<>();
			List<Object> existingDuplicateLinkingValueList = getDuplicateLinkingValue(linkedAttribColumnName);
			handleDuplicateUsersInSyncBufferTable(linkedAttribColumnName, duplicateDiscoveryIdsList);
			// Reconciliation runs only when earlier duplicates exist; getDuplicateLinkingValue
			// returns null when its query finds no base rows.
			if (existingDuplicateLinkingValueList != null && !existingDuplicateLinkingValueList.isEmpty()) {
				checkWithExistingDuplicateData(linkedAttribColumnName, existingDuplicateLinkingValueList, duplicateDiscoveryIdsList,updatesDiscIdsList);
			}
			// Both lists are converted to arrays and passed even when empty, so the data transfer
			// manager is called after every successful scan.
			dataTransferManager.handleDuplicatesInSyncTables(syncEntityBufferTableName, syncEntityBaseTableName, duplicateDiscoveryIdsList.toArray(new Long[0]), updatesDiscIdsList.toArray(new Long[0]),appConfigID);
			LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Sync:: handling duplicate completed for appConfigID  = " + appConfigID));
		}catch(Exception e) {
			throw new Exception("Exception while handling duplicate users for sync history id="+syncHistoryID,e);
		}
	}

	/**
	 * Collects linking-attribute values of base-table users of this configuration whose review
	 * result is flagged duplicate, is linked to this configuration and has a status other than
	 * SUCCESS. The inner join leaves out base rows without a review result. Returns null, not an
	 * empty list, when the result holds no base-table rows.
	 */
	private List<Object> getDuplicateLinkingValue(String linkedAttribColumnName) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(syncEntityBaseTableName));
		selectQuery.addJoin(new Join(syncEntityBaseTableName,"APFSyncReviewResults",new String[]{"UNIQUE_ID"},new String[]{"DISC_USER_ID"},Join.INNER_JOIN));
		Criteria reviewResultsTableCrit = new Criteria(Column.getColumn("APFSyncReviewResults", "IS_DUPLICATE"),true,QueryConstants.EQUAL).and(Column.getColumn("APFSyncReviewResults", "SYNC_STATUS"),SyncConstants.APFSyncReviewResultsStatus.SUCCESS.getStatusCode(),QueryConstants.NOT_EQUAL).and(Column.getColumn("APFSyncReviewResults","LINKED_APP_CONFIG_ID" ), appConfigID, QueryConstants.EQUAL);
		Criteria baseTableCrit = new Criteria(Column.getColumn(syncEntityBaseTableName, "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL);
		selectQuery.setCriteria(reviewResultsTableCrit.and(baseTableCrit));
		selectQuery.addSelectColumn(Column.getColumn(syncEntityBaseTableName, "UNIQUE_ID"));
		selectQuery.addSelectColumn(Column.getColumn(syncEntityBaseTableName, linkedAttribColumnName));
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		List<Object> duplicateLinkingValueList = null;
		if (dataObject.containsTable(syncEntityBaseTableName)) {
			duplicateLinkingValueList = DBUtil.getValuesFromDO(dataObject, syncEntityBaseTableName,
					linkedAttribColumnName, null);
		}
		return duplicateLinkingValueList;
	}
	
	
	/**
	 * Walks this configuration's buffer users that have a linking value, are not deleted after the
	 * last sync and are not yet flagged duplicate, in pages of 100 by UNIQUE_ID, with any review
	 * result left-joined. A created user whose value matches an earlier unresolved duplicate gets
	 * a new pending-review duplicate result, and its ID goes to duplicateDiscoveryIdsList. An
	 * existing user whose value no longer matches has its pending duplicate result re-checked
	 * against AaaUser, and its ID goes to updatesDiscIdsList.
	 */
	private void checkWithExistingDuplicateData(String linkedAttribColumnName, List<Object> existingDuplicatelinkingValueList, List<Long> duplicateDiscoveryIdsList, List<Long> updatesDiscIdsList) throws Exception{
		boolean hasNext = true;
		int RANGE_BATCH_SIZE = 100;
		int startIndex = 1;
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(syncEntityBufferTableName));
		selectQuery.addJoin(new Join(syncEntityBufferTableName,"APFSyncReviewResults",new String[]{"UNIQUE_ID"},new String[]{"DISC_USER_ID"},Join.LEFT_JOIN));
		Criteria accountLinkingColumnCrt = new Criteria(Column.getColumn(syncEntityBufferTableName,linkedAttribColumnName),null,QueryConstants.NOT_EQUAL);
		Criteria appConfigCrit = new Criteria(Column.getColumn(syncEntityBufferTableName, "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL);
		Criteria userCreationCrt = new Criteria(Column.getColumn(syncEntityBufferTableName, "IS_CREATED"), true, QueryConstants.EQUAL).and(Column.getColumn(syncEntityBufferTableName, "IS_DELETED_AFTER_LAST_SYNC"), false, QueryConstants.EQUAL);
		Criteria userUpdateCrt = new Criteria(Column.getColumn(syncEntityBufferTableName, "IS_CREATED"), false, QueryConstants.EQUAL).and(Column.getColumn(syncEntityBufferTableName, "IS_DELETED_AFTER_LAST_SYNC"), false, QueryConstants.EQUAL);
		// userCreationCrt OR userUpdateCrt reduces to IS_DELETED_AFTER_LAST_SYNC = false with
		// IS_CREATED either true or false; a row with null IS_CREATED matches neither.
		Criteria criteria = accountLinkingColumnCrt.and(appConfigCrit).and(userCreationCrt.or(userUpdateCrt));
		// Rows that handleDuplicateUsersInSyncBufferTable flagged earlier in this run have
		// IS_DUPLICATE true, so they are excluded here and never get a second review result.
		criteria = criteria.and(new Criteria(Column.getColumn(syncEntityBufferTableName, "IS_DUPLICATE"), false, QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn(syncEntityBufferTableName, "*"));
		selectQuery.addSelectColumn(Column.getColumn("APFSyncReviewResults", "*"));
		SortColumn sortColumn = new SortColumn(Column.getColumn(syncEntityBufferTableName, "UNIQUE_ID"),true);
		selectQuery.addSortColumn(sortColumn);
		while(hasNext) {
			// Range(startIndex, 100) reads windows starting at 1, 101, 201 and so on; with 250
			// matching rows the third window returns 50 rows and ends the loop.
			Range range = new Range(startIndex, RANGE_BATCH_SIZE);
			selectQuery.setRange(range);
			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			Iterator<Row> iterator = dataObject.getRows(syncEntityBufferTableName);
			// Loaded lazily at most once per page and reused for each row of that page; it starts
			// as null again on the next page.
			DataObject udUsersLinkingAttrValuesDo = null;
			while(iterator.hasNext()){
				Row row = iterator.next();
				Long discoveryUserID = (Long) row.get("UNIQUE_ID");
				Object linkedAttribValue = row.get(linkedAttribColumnName);
				Boolean isCreated = (Boolean) row.get("IS_CREATED");
				Boolean isDeletedAfterLastSync = (Boolean) row.get("IS_DELETED_AFTER_LAST_SYNC");
				String udLinkingAttrColName = accountLinkingAttrib.getUdAttribute().getAttributeColumnName();
				// Created rows are only compared with earlier duplicates. The else branch is
				// reached only for rows with IS_CREATED false, because the query already excludes
				// rows deleted after the last sync.
				if(isCreated && !isDeletedAfterLastSync ) { 
					// contains compares with equals, so a match needs the same value and type as
					// read from the base table; for strings, a difference in case is not a match.
					if(existingDuplicatelinkingValueList.contains(linkedAttribValue)){
						APFSyncReviewResultsModel syncReviewResultModel = new APFSyncReviewResultsModel();
						syncReviewResultModel.setUniversalDirectoryAppConfigID(udAppConfigID);
						syncReviewResultModel.setLinkedAppConfigID(appConfigID);
						syncReviewResultModel.setDiscoveryUserID(discoveryUserID);
						syncReviewResultModel.setSyncStatus(APFSyncReviewResultsStatus.PENDING_REVIEW);
						syncReviewResultModel.setIsDuplicate(true);
						syncReviewResultModel.setLinked(false);
						syncReviewResultModel.setSyncOperation(SyncConstants.APFSyncOperation.CREATE);
						Row syncReviewResultsRow = APFSyncEntityProcessUtil.convertReviewResultsModelToRow(syncReviewResultModel);
						dataObject.addRow(syncReviewResultsRow);
						duplicateDiscoveryIdsList.add(discoveryUserID);
						// Assigns the generated SYNC_REVIEW_RESULT_ID to the new review row, which
						// is read right after to build the attribute-detail rows.
						DataAccess.fillGeneratedValues(dataObject);
						Long syncReviewResultID = (Long) syncReviewResultsRow.get("SYNC_REVIEW_RESULT_ID");
						// Attribute details come from this buffer row and mappingAttribDetails and
						// are merged into the page's DataObject, so they are written together with
						// the review result.
						DataObject syncReviewAttribDO = APFSyncEntityMgmtHandler.getSyncReviewResultsAttributeDetails(syncReviewResultID, mappingAttribDetails, row);
						dataObject.merge(syncReviewAttribDO);
					}
				}else if(!existingDuplicatelinkingValueList.contains(linkedAttribValue)) {
					Criteria reviewResultsCriteria = new Criteria(Column.getColumn("APFSyncReviewResults","DISC_USER_ID"), discoveryUserID, QueryConstants.EQUAL);
					// The review row comes from the left join, so it is null when the user has no
					// review result, and such users are skipped.
					Row syncReviewResultsRow = dataObject.getRow("APFSyncReviewResults", reviewResultsCriteria);
					if(syncReviewResultsRow != null) {
						Boolean isDuplicate = (Boolean) syncReviewResultsRow.get("IS_DUPLICATE");
						Integer syncStatus = (Integer) syncReviewResultsRow.get("SYNC_STATUS");
						if(isDuplicate && syncStatus.equals(SyncConstants.APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode())) {
							if(udUsersLinkingAttrValuesDo == null) {
								// One query fetches every AaaUser whose UD linking column matches
								// any linking value in the current page, so the per-row check
								// below is a lookup in memory.
								udUsersLinkingAttrValuesDo = CommonUtil.getPersistence().get("AaaUser", new Criteria(Column.getColumn("AaaUser", udLinkingAttrColName),DBUtil.getValuesFromDO(dataObject, syncEntityBufferTableName, linkedAttribColumnName),QueryConstants.IN)); 
							}
							// If no AaaUser holds this value, the duplicate flag is cleared. The
							// ID is added to updatesDiscIdsList either way, as long as the result
							// was a pending-review duplicate.
							if(udUsersLinkingAttrValuesDo.getValue("AaaUser", udLinkingAttrColName, new Criteria(Column.getColumn("AaaUser", udLinkingAttrColName), linkedAttribValue, QueryConstants.EQUAL)) == null) {
								syncReviewResultsRow.set("IS_DUPLICATE", false);
								dataObject.updateRow(syncReviewResultsRow);
							}
							updatesDiscIdsList.add(discoveryUserID);
						}
					}
				}
				// Persists the page's DataObject after each row, so that row's added or changed
				// review rows are written before the next row is read.
				CommonUtil.getPersistence().update(dataObject);
			}
			// A page with fewer than 100 buffer rows is the last. A page of exactly 100 leads to
			// one more query, which returns fewer rows and ends the loop.
			if(dataObject.size(syncEntityBufferTableName)<RANGE_BATCH_SIZE) {
				hasNext = false;
			}
			startIndex = startIndex + RANGE_BATCH_SIZE;
		}
		
	}
	
	/**
	 * Flags every created, not-deleted buffer user of this configuration whose linking value is
	 * shared with another such user. Each one gets IS_DUPLICATE true and a pending-review CREATE
	 * review result, and its discovery ID is appended to duplicateDiscoveryIdsList. Example:
	 * created users with values a, a and b give one grouped value, a; both a users are flagged and
	 * the b user is left alone.
	 */
	public void handleDuplicateUsersInSyncBufferTable(String linkedAttribColumnName, List<Long> duplicateDiscoveryIdsList) throws Exception {
		
		try {
			List<Object> duplicateUsersLinkedValues = new ArrayList<Object>();
			DataSet dataSet = null;
			Connection connection = null;
			
			/* Select linking values that occur more than once among created users in the sync buffer table */
			
			Criteria criteria = new Criteria(Column.getColumn(syncEntityBufferTableName, linkedAttribColumnName),null, QueryConstants.NOT_EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn(syncEntityBufferTableName, "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL));
			Criteria userCreationCrt = new Criteria(Column.getColumn(syncEntityBufferTableName, "IS_CREATED"), true, QueryConstants.EQUAL).and(Column.getColumn(syncEntityBufferTableName, "IS_DELETED_AFTER_LAST_SYNC"), false, QueryConstants.EQUAL);
			
			try{	
				SelectQuery duplicateUsersLinkedAttrValuesSQ = new SelectQueryImpl(Table.getTable(syncEntityBufferTableName));
				duplicateUsersLinkedAttrValuesSQ.addSelectColumn(Column.getColumn(syncEntityBufferTableName, linkedAttribColumnName));
				duplicateUsersLinkedAttrValuesSQ.setCriteria(criteria.and(userCreationCrt));
				GroupByColumn grp1 = new GroupByColumn(new Column(syncEntityBufferTableName,linkedAttribColumnName),false);
				List<GroupByColumn> groupByColumnList = new ArrayList<GroupByColumn>();
				groupByColumnList.add(grp1);
				Column linkingValueCount = new Column(syncEntityBufferTableName,linkedAttribColumnName).count();
				linkingValueCount.setType(4);
				GroupByClause groupByClause = new GroupByClause(groupByColumnList, new Criteria(linkingValueCount, 1, 5));
				duplicateUsersLinkedAttrValuesSQ.setGroupByClause(groupByClause);
				RelationalAPI relationalAPI = DBHandler.getRelationalAPI();
				// The grouped query runs on a connection from the relational API; the finally
				// block closes the data set and the connection whether or not it succeeds.
				connection = relationalAPI.getConnection();
				dataSet = relationalAPI.executeQuery(duplicateUsersLinkedAttrValuesSQ, connection); 
				while(dataSet.next()) {
					duplicateUsersLinkedValues.add(dataSet.getValue(linkedAttribColumnName));
				}
			}catch(Exception e){
				// This failure is logged and not rethrown. The list keeps whatever was read before
				// it, and an empty list skips the flagging phase.
				LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Exception while finding duplicate values in sync buffer table"));
			}finally{
				DBUtil.safeClose(null,dataSet,null,null,connection);
			}
			
			// With no shared values nothing is flagged, the ID list is unchanged and the cache is
			// not written.
			if(!duplicateUsersLinkedValues.isEmpty()){
				boolean hasNext = true;
				int RANGE_BATCH_SIZE = 100;
				int startIndex = 1;
				
				SelectQuery duplicateUsersSelectQuery = new SelectQueryImpl(Table.getTable(syncEntityBufferTableName));
				duplicateUsersSelectQuery.addSelectColumn(Column.getColumn(syncEntityBufferTableName, "*"));
				
				// Combines a non-null value, this configuration, created and not deleted after the
				// last sync, and a value in the shared-value set.
				duplicateUsersSelectQuery.setCriteria(criteria.and(userCreationCrt)
						.and(new Criteria(Column.getColumn(syncEntityBufferTableName, linkedAttribColumnName),duplicateUsersLinkedValues.toArray(), QueryConstants.IN)));
				SortColumn sortColumn = new SortColumn(Column.getColumn(syncEntityBufferTableName, "UNIQUE_ID"),true);
				duplicateUsersSelectQuery.addSortColumn(sortColumn);				
				
				
				while(hasNext) {
					int rowCount = 0;
					Range range = new Range(startIndex, RANGE_BATCH_SIZE);
					duplicateUsersSelectQuery.setRange(range);
					RelationalAPI.getInstance().getSelectSQL(duplicateUsersSelectQuery);
					DataObject dataObject = CommonUtil.getPersistence().get(duplicateUsersSelectQuery);
					
					
					Iterator duplicateUsersRows = dataObject.getRows(syncEntityBufferTableName);
					while(duplicateUsersRows.hasNext()){
						
						Row duplicateUserRow = (Row) duplicateUsersRows.next();
						Long discoveryUserID = (Long) duplicateUserRow.get("UNIQUE_ID");
						APFSyncReviewResultsModel syncReviewResultModel = new APFSyncReviewResultsModel();
						syncReviewResultModel.setUniversalDirectoryAppConfigID(udAppConfigID);
						syncReviewResultModel.setLinkedAppConfigID(appConfigID);
						syncReviewResultModel.setDiscoveryUserID(discoveryUserID);
						syncReviewResultModel.setSyncStatus(APFSyncReviewResultsStatus.PENDING_REVIEW);
						syncReviewResultModel.setIsDuplicate(true);
						syncReviewResultModel.setLinked(false);
						syncReviewResultModel.setSyncOperation(SyncConstants.APFSyncOperation.CREATE);
						Row syncReviewResultsRow = APFSyncEntityProcessUtil.convertReviewResultsModelToRow(syncReviewResultModel);
						// Setting IS_DUPLICATE on the buffer row keeps these users out of
						// checkWithExistingDuplicateData, whose query requires IS_DUPLICATE false.
						duplicateUserRow.set("IS_DUPLICATE", true);
						dataObject.updateRow(duplicateUserRow);
						dataObject.addRow(syncReviewResultsRow);
						
						duplicateDiscoveryIdsList.add(discoveryUserID);
						
						// Generated keys are filled after each added row, so the new
						// SYNC_REVIEW_RESULT_ID can be read for that user's attribute-detail rows.
						DataAccess.fillGeneratedValues(dataObject);
						Long syncReviewResultID = (Long)syncReviewResultsRow.get("SYNC_REVIEW_RESULT_ID");
						DataObject syncReviewAttribDO = APFSyncEntityMgmtHandler.getSyncReviewResultsAttributeDetails(syncReviewResultID,mappingAttribDetails,duplicateUserRow);
						dataObject.merge(syncReviewAttribDO);
						rowCount++;
					}
					CommonUtil.getPersistence().update(dataObject);
					// After each page, the list accumulated so far is put in the cache under
					// DUPLICATE_USERS.
					CacheHandler.put("DUPLICATE_USERS", duplicateDiscoveryIdsList);
					
					// The stop test counts rows handled in this page rather than the DataObject
					// size; fewer than 100 ends the loop.
					if(rowCount < RANGE_BATCH_SIZE) {
						hasNext = false;
					}
					startIndex = startIndex + RANGE_BATCH_SIZE;
				}
			}
		} catch (Exception e) {
			throw new Exception("Exception while handling duplicate users in sync base table",e);
		}
	
	}

	/**
	 * Stages users deleted in the application since the last sync. These are existing (not
	 * created) buffer rows flagged IS_DELETED_AFTER_LAST_SYNC, with their review result (inner
	 * join) and, when present, their mapping and AaaUser rows (left joins). A user with no mapping
	 * is closed at once as a successful DELETE with history status DELETED_IN_APPLICATION. A
	 * mapped user is set back to pending review with an operation chosen from the settings, and
	 * gets a PENDING_REVIEW history row.
	 */
	@Override
	protected void handleEntityDeletion() throws Exception
	{			
		LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Sync:: User Entity management handling object deletion for appConfigID = " + appConfigID));
		try {
			boolean hasNext = true;
			int RANGE_BATCH_SIZE = 100;
			int startIndex = 1;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("APFSyncReviewResults"));
			selectQuery.addJoin(new Join("APFSyncReviewResults", syncEntityBufferTableName, new String[]{"DISC_USER_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join(syncEntityBufferTableName, "APFDiscUserVsAAAUser", new String[]{"UNIQUE_ID"}, new String[]{"DISCOVERED_USER_ID"}, Join.LEFT_JOIN));
			selectQuery.addJoin(new Join("APFDiscUserVsAAAUser", "AaaUser", new String[]{"AAA_USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
			Criteria criteria = new Criteria(Column.getColumn(syncEntityBufferTableName, "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL)
					.and(Column.getColumn(syncEntityBufferTableName, "IS_DELETED_AFTER_LAST_SYNC"), true, QueryConstants.EQUAL)
					.and(Column.getColumn(syncEntityBufferTableName, "IS_CREATED"),false, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(syncEntityBufferTableName, "*"));
			selectQuery.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", "*"));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
			selectQuery.addSelectColumn(Column.getColumn("APFSyncReviewResults", "*"));
			SortColumn sortColumn = new SortColumn(Column.getColumn(syncEntityBufferTableName, "UNIQUE_ID"),true);
			selectQuery.addSortColumn(sortColumn);
			// The entity type is looked up once and used for every history row written by this
			// method.
			APFAppEntity apfAppEntity = new APFAppEntity(syncAdvSettings.getAppEntityId());
			APFEntityType apfEntityType = apfAppEntity.getEntityType();
			while(hasNext) {
				Range range = new Range(startIndex, RANGE_BATCH_SIZE);
				selectQuery.setRange(range);
				DataObject deletedEntityDO = CommonUtil.getPersistence().get(selectQuery);
				// An empty page skips processing; the size check below still ends the loop.
				if(!deletedEntityDO.isEmpty()) {
					Iterator<Row> itr = deletedEntityDO.getRows(syncEntityBufferTableName);  
					LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Sync:: has data for object delete for appConfigID = " + appConfigID));
					while(itr.hasNext()) {
						Row syncEntityBufferRow = itr.next();
						Criteria syncReviewResultsCrit = new Criteria(Column.getColumn("APFSyncReviewResults", "DISC_USER_ID"), syncEntityBufferRow.get("UNIQUE_ID"),QueryConstants.EQUAL);
						// The inner join ensures a review row exists for each buffer row returned.
						Row syncReviewResultRow = deletedEntityDO.getRow("APFSyncReviewResults",syncReviewResultsCrit);
						Criteria discUserVsAaaUserCrit = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "DISCOVERED_USER_ID"), syncEntityBufferRow.get("UNIQUE_ID"),QueryConstants.EQUAL);
						Row discoveredVsAAAuserRow = deletedEntityDO.getRow("APFDiscUserVsAAAUser",discUserVsAaaUserCrit);
						// No mapping row means the user was never linked to an AaaUser, so there
						// is nothing left to review.
						if(discoveredVsAAAuserRow == null) {
							syncReviewResultRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.SUCCESS.getStatusCode());
							syncReviewResultRow.set("OPERATION", SyncConstants.APFSyncOperation.DELETE.getOperationCode());
							Row syncHistoryRow = APFSyncHistoryHandler.getSyncHistoryDetailsRow(syncHistoryID,(Long)syncReviewResultRow.get("SYNC_REVIEW_RESULT_ID"),accountLinkingAttrib,mappingAttribDetails,syncEntityBufferRow,null,SyncConstants.APFHistoryStatus.DELETED_IN_APPLICATION,apfEntityType, (String)syncReviewResultRow.get("Remarks"));
							deletedEntityDO.addRow(syncHistoryRow);
							deletedEntityDO.updateRow(syncReviewResultRow);
						}
						else {
							Criteria aaaUserCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), discoveredVsAAAuserRow.get("AAA_USER_ID"),QueryConstants.EQUAL);
							Row aaaUserRow = deletedEntityDO.getRow("AaaUser",aaaUserCrit);
							Long primaryAppConfigIdOfAAAUser = (Long) aaaUserRow.get("PRIMARY_APP_CONFIG_ID");
							boolean isPrimary = primaryAppConfigIdOfAAAUser.equals(appConfigID);
							// The base-class directory flag, checked first, forces DELETE.
							// Otherwise, when this configuration is the AaaUser's primary one, the
							// automatic off-boarding setting decides. Otherwise only the mapping
							// is removed. Example: a user whose PRIMARY_APP_CONFIG_ID is another
							// configuration gets DELETE_MAPPING unless the flag is set.
							APFSyncOperation syncOperation = APFSyncOperation.DELETE_MAPPING;
							Integer operation = (Integer) syncReviewResultRow.get("OPERATION");
							APFSyncOperation currentOperation = APFSyncOperation.getOperation(operation);
							Integer status = (Integer) syncReviewResultRow.get("SYNC_STATUS");
							APFSyncReviewResultsStatus apfSyncReviewResultsStatus = APFSyncReviewResultsStatus.getStatus(status);
							if(isSyncRunningForZohoDirectory) {
								syncOperation = APFSyncOperation.DELETE;
							}else if(isPrimary) {
								syncOperation = APFSyncEntityProcessUtil.getSyncOperationForAutoRemovalOperation(syncAdvSettings.getAutomaticOffBoardingOperation());
							}
							// Operation and status are set only when they differ from the stored
							// values; the row is marked updated either way.
							if(!currentOperation.equals(syncOperation)) {
								syncReviewResultRow.set("OPERATION", syncOperation.getOperationCode());
							}
							if(!apfSyncReviewResultsStatus.equals(APFSyncReviewResultsStatus.PENDING_REVIEW)) {
								syncReviewResultRow.set("SYNC_STATUS", APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode());
							}
							deletedEntityDO.updateRow(syncReviewResultRow);
							// Unlike the unmapped branch, the history row here carries the AaaUser
							// row.
							Row syncHistoryRow = APFSyncHistoryHandler.getSyncHistoryDetailsRow(syncHistoryID,(Long)syncReviewResultRow.get("SYNC_REVIEW_RESULT_ID"),accountLinkingAttrib,mappingAttribDetails,syncEntityBufferRow,aaaUserRow,APFHistoryStatus.PENDING_REVIEW,apfEntityType, (String)syncReviewResultRow.get("Remarks"));
							deletedEntityDO.addRow(syncHistoryRow);
						}
					}
					// One update per page writes the review changes and all added history rows.
					CommonUtil.getPersistence().update(deletedEntityDO);
				}
				if(deletedEntityDO.size(syncEntityBufferTableName)<RANGE_BATCH_SIZE) {
					hasNext = false;
				}
				startIndex = startIndex + RANGE_BATCH_SIZE;
			}
			LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Sync:: User Entity management handling object deletion completed for appConfigID = " + appConfigID));
		}catch(Exception e) {
			// The failure is logged here and also rethrown wrapped, so callers get both a log
			// entry and the cause.
			LOGGER.log(Level.SEVERE, SyncLogUtil.getLogMessage(syncHistoryID, "Exception while staging entity data for deletion"), e);
			throw new Exception("Exception while staging entity data for deletion",e);
		}
	}
	
	/**
	 * Stages attribute updates for existing, linked users. It reads buffer rows of this
	 * configuration that were neither created nor deleted since the last sync and have IS_DELETED
	 * null. These are inner-joined to their base row, review result, mapping for this
	 * configuration and a non-deleted AaaUser, so a user missing any of these is not considered.
	 * For each user, eligible mapped attributes with a non-null new value go to
	 * APFSyncReviewResultsAttribDetails, and the review result becomes a pending-review UPDATE.
	 */
	@Override
	protected void handleEntityUpdates() throws Exception {
		LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Sync:: User Entity management handling object update for appConfigID = " + appConfigID));
		try {
			boolean hasNext = true;
			int RANGE_BATCH_SIZE = 100;
			int startIndex = 1;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(syncEntityBufferTableName));
			selectQuery.addJoin(new Join(syncEntityBufferTableName, syncEntityBaseTableName, new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join(syncEntityBaseTableName, "APFSyncReviewResults", new String[]{"UNIQUE_ID"}, new String[]{"DISC_USER_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("APFSyncReviewResults", "APFDiscUserVsAAAUser", new String[]{"DISC_USER_ID"}, new String[]{"DISCOVERED_USER_ID"}, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("APFDiscUserVsAAAUser", "AaaUser", new String[]{"AAA_USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn(syncEntityBufferTableName, "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL)
					.and(Column.getColumn(syncEntityBufferTableName, "IS_DELETED_AFTER_LAST_SYNC"), false, QueryConstants.EQUAL)
					.and(Column.getColumn(syncEntityBufferTableName,"IS_CREATED"), false, QueryConstants.EQUAL)
					.and(Column.getColumn("APFDiscUserVsAAAUser", "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL)
					.and(Column.getColumn(syncEntityBaseTableName, "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL)
					.and(Column.getColumn("APFSyncReviewResults","LINKED_APP_CONFIG_ID" ), appConfigID, QueryConstants.EQUAL)
					.and(Column.getColumn("AaaUser","IS_DELETED" ), false, QueryConstants.EQUAL);
			Criteria mappingAttribCrit = APFSyncEntityMgmtHandler.getMappingAttribCriteriaForUpdates(syncEntityBufferTableName, new ArrayList<AttribMapping>(mappingAttribDetails) , accountLinkingAttrib);
			// IS_DELETED must be null, not false; handleEntityRestoration selects the rows where
			// it is false.
			criteria = criteria.and(new Criteria(Column.getColumn(syncEntityBufferTableName, "IS_DELETED"), null, QueryConstants.EQUAL));
			criteria = criteria.and(mappingAttribCrit);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("APFDiscUserVsAAAUser", "*"));
			selectQuery.addSelectColumn(Column.getColumn(syncEntityBaseTableName, "*"));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "*"));
			selectQuery.addSelectColumn(Column.getColumn("APFSyncReviewResults", "*"));
			// The buffer table is not selected with *; its columns come from the helper plus the
			// linking column, so any buffer column read below must be among them.
			APFSyncEntityProcessUtil.addSyncEntityBufferSelectColumns(syncEntityBufferTableName, selectQuery, mappingAttribDetails);
			selectQuery.addSelectColumn(Column.getColumn(syncEntityBufferTableName, accountLinkingAttrib.getAppAttribute().getAttributeColumnName()));
			SortColumn sortColumn = new SortColumn(Column.getColumn(syncEntityBufferTableName, "UNIQUE_ID"),true);
			selectQuery.addSortColumn(sortColumn);
			while(hasNext) {
				Range range = new Range(startIndex, RANGE_BATCH_SIZE);
				selectQuery.setRange(range);
				DataObject linkedUseEntityDO = CommonUtil.getPersistence().get(selectQuery);
				if(!linkedUseEntityDO.isEmpty()){
					// Priority and the preceding-app attribute map are computed once per non-empty
					// page and shared by all users in it.
					Integer appConfigAttribPriority = APFSyncHandler.getAppConfigSyncAttribPriority(appConfigID);
					Map<Long, List<Long>> precedingAppConfigIdVsFilteredUDAttrib = APFSyncEntityMgmtHandler.getPrecedingAppFilteredUdAttribDetails(appConfigID, appConfigAttribPriority, mappingAttribDetails);
					// Iterates the mapping rows; each supplies the AaaUser and discovery IDs used
					// to pick the matching rows of the other joined tables.
					Iterator<Row> itr = linkedUseEntityDO.getRows("APFDiscUserVsAAAUser");
					APFAppEntity apfAppEntity = new APFAppEntity(syncAdvSettings.getAppEntityId());
					APFEntityType apfEntityType = apfAppEntity.getEntityType();
					while(itr.hasNext()) {
						Row row = itr.next();
						Long aaaUserID = (Long) row.get("AAA_USER_ID");
						Long discoveredUserID = (Long) row.get("DISCOVERED_USER_ID");
						Criteria aaaUsrCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), aaaUserID, QueryConstants.EQUAL);
						Criteria syncEntityBufferCrit = new Criteria(Column.getColumn(syncEntityBufferTableName, "UNIQUE_ID"), discoveredUserID, QueryConstants.EQUAL);
						Criteria syncEntityBaseCrit = new Criteria(Column.getColumn(syncEntityBaseTableName, "UNIQUE_ID"), discoveredUserID, QueryConstants.EQUAL);
						Criteria syncReviewResultsCrit = new Criteria(Column.getColumn("APFSyncReviewResults", "DISC_USER_ID"), discoveredUserID, QueryConstants.EQUAL);
						Row aaaUserRow = linkedUseEntityDO.getRow("AaaUser", aaaUsrCrit);
						Row syncEntityBufferRow = linkedUseEntityDO.getRow(syncEntityBufferTableName, syncEntityBufferCrit);
						Row syncEntityBaseRow = linkedUseEntityDO.getRow(syncEntityBaseTableName,syncEntityBaseCrit);
						Row syncReviewResultsRow = linkedUseEntityDO.getRow("APFSyncReviewResults",syncReviewResultsCrit);
						try {
							// Only logs, for one buffer table and an AaaUser holding the role
							// value shown. Any exception from these reads, such as a null ROLE, is
							// logged and ignored, so it never stops staging.
							if (syncEntityBufferTableName.equalsIgnoreCase("APFSyncZohoUserDetailsBuffer")) {
								if (aaaUserRow.getString("ROLE").equalsIgnoreCase("Super Admin")) {
									if (null != syncEntityBufferRow.get("DISPLAY_NAME")) {
										LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID,"New Display Name of Super Admin is " + syncEntityBufferRow.getString("DISPLAY_NAME")));
									}
								}
							}
						} catch (Exception e) {
							LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID,"This exception can be ignored"));
						}
						List<Long> precedingApplicationList = APFSyncEntityMgmtHandler.getPrecedingAppConfigForUser(aaaUserID,appConfigAttribPriority);
						// Only attributes in this list may be staged for the user; the list is
						// built from the preceding configurations of this AaaUser and the
						// page-level map.
						List<AttribMapping>  eligibleMappingAttribIds = APFSyncEntityMgmtHandler.getEligibleMappingAttributes(precedingAppConfigIdVsFilteredUDAttrib,precedingApplicationList,new ArrayList<AttribMapping>(mappingAttribDetails), accountLinkingAttrib, appConfigID,aaaUserID);
						Long syncReviewResultsID = (Long) syncReviewResultsRow.get("SYNC_REVIEW_RESULT_ID");
						// Existing detail rows for this review result are loaded, so an attribute
						// staged in an earlier run is updated rather than added twice.
						DataObject syncResultsUpdateDO = APFSyncEntityMgmtHandler.getUpdateDetailsDO(syncReviewResultsID);
						if(eligibleMappingAttribIds.size() > 0) {
							boolean hasUpdates = false;
							for(AttribMapping mapping:eligibleMappingAttribIds) {
								APFAttributeDTO udAttribModel = mapping.getUdAttribute();
								APFAttributeDTO linkedAttribModel = mapping.getLinkAppAttribute();
								Object linkedAttribValue = syncEntityBufferRow.get(linkedAttribModel.getAttributeColumnName());
								
								// A null new value skips the attribute: no detail row is written
								// and the review result is not changed for it.
								if(linkedAttribValue != null) {
									Criteria updateDetailsCrit = new Criteria(Column.getColumn("APFSyncReviewResultsAttribDetails", "UD_ATTRIBUTE_ID"), udAttribModel.getAttributeId(), QueryConstants.EQUAL);
									Row syncReviewResultsAttribDetailsRow = syncResultsUpdateDO.getRow("APFSyncReviewResultsAttribDetails",updateDetailsCrit);
									Long linkedAttributeID = linkedAttribModel.getAttributeId();
									boolean isApprovalRequired = false;
									// Approval is required only when update approval is on and the
									// linked app's attribute ID is in the approval list. Otherwise
									// the value is false, which also overwrites an earlier true on
									// an existing detail row.
									if(syncAdvSettings.getUpdateApprovalRequired() && syncAdvSettings.getAppApprovalAttribs().contains(linkedAttributeID)) {
										isApprovalRequired = true;
									}
									if(syncReviewResultsAttribDetailsRow == null) {
										syncReviewResultsAttribDetailsRow = new Row("APFSyncReviewResultsAttribDetails");
										syncReviewResultsAttribDetailsRow.set("SYNC_REVIEW_RESULT_ID", syncReviewResultsID);
										// The value is stored as its toString form.
										syncReviewResultsAttribDetailsRow.set("CURRENT_VALUE",linkedAttribValue.toString());
										syncReviewResultsAttribDetailsRow.set("UD_ATTRIBUTE_ID", udAttribModel.getAttributeId());
										syncReviewResultsAttribDetailsRow.set("IS_APPROVAL_REQUIRED", isApprovalRequired);
										syncResultsUpdateDO.addRow(syncReviewResultsAttribDetailsRow);		
									}
									else {
										syncReviewResultsAttribDetailsRow.set("CURRENT_VALUE",linkedAttribValue.toString());
										syncReviewResultsAttribDetailsRow.set("IS_APPROVAL_REQUIRED", isApprovalRequired);
										syncResultsUpdateDO.updateRow(syncReviewResultsAttribDetailsRow);
									}
									// Set on every staged attribute with the same values, so one
									// staged attribute is enough to make the result a
									// pending-review UPDATE.
									syncReviewResultsRow.set("OPERATION", SyncConstants.APFSyncOperation.UPDATE.getOperationCode());
									syncReviewResultsRow.set("SYNC_STATUS", SyncConstants.APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode());
									linkedUseEntityDO.updateRow(syncReviewResultsRow);
									hasUpdates = true;
								}
							}
							// At most one history row per user, built with both the base row and
							// the buffer row.
							if(hasUpdates) {
								LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Sync:: has data for object update for appConfigID = " + appConfigID));
								Row syncHistoryRow = APFSyncHistoryHandler.getSyncHistoryDetailsRow(syncHistoryID,(Long)syncReviewResultsRow.get("SYNC_REVIEW_RESULT_ID"),accountLinkingAttrib,mappingAttribDetails,syncEntityBaseRow,syncEntityBufferRow,aaaUserRow,APFHistoryStatus.PENDING_REVIEW,apfEntityType, (String)syncReviewResultsRow.get("Remarks"));
								linkedUseEntityDO.addRow(syncHistoryRow);
							}
						}
						// Merged even when no attribute was eligible, so any detail rows loaded or
						// changed travel with the page's DataObject.
						linkedUseEntityDO.merge(syncResultsUpdateDO,true);
					}
					// One update per page writes review results, detail rows and history rows.
					CommonUtil.getPersistence().update(linkedUseEntityDO);
				}
				if(linkedUseEntityDO.size(syncEntityBufferTableName)<RANGE_BATCH_SIZE) {
					hasNext = false;
				}
				startIndex = startIndex + RANGE_BATCH_SIZE;
			}
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, SyncLogUtil.getLogMessage(syncHistoryID, "Exception while staging user data for updates"), e);
			throw new Exception("Exception while staging user data for updates",e);
		}
	}
	
	/**
	 * Stages users that reappear: buffer rows of this configuration with IS_DELETED false and
	 * IS_CREATED false that already have a review result. Each one is set to a pending-review
	 * RESTORATION and then checked against AaaUser by its linking value. With no live AaaUser the
	 * RESTORATION stays; a live one without a mapping for this configuration turns it into
	 * CREATE_MAPPING; one already mapped here marks the result a duplicate. History and attribute
	 * details are rebuilt for every row.
	 */
	@Override
	protected void handleEntityRestoration() throws Exception {
		LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Sync:: User Entity management handling objects restoration for appConfigID = " + appConfigID));
		try {
			boolean hasNext = true;
			int RANGE_BATCH_SIZE = 100;
			int startIndex = 1;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(syncEntityBufferTableName));
			selectQuery.addJoin(new Join(syncEntityBufferTableName, "APFSyncReviewResults", new String[]{"UNIQUE_ID"}, new String[]{"DISC_USER_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn(syncEntityBufferTableName, "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(syncEntityBufferTableName, "IS_DELETED"), false, QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn(syncEntityBufferTableName, "IS_CREATED"), false, QueryConstants.EQUAL));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn("APFSyncReviewResults", "*"));
			selectQuery.addSelectColumn(Column.getColumn(syncEntityBufferTableName, "*"));
			SortColumn sortColumn = new SortColumn(Column.getColumn(syncEntityBufferTableName, "UNIQUE_ID"),true);
			selectQuery.addSortColumn(sortColumn);
			while(hasNext) {
				Range range = new Range(startIndex, RANGE_BATCH_SIZE);
				selectQuery.setRange(range);
				DataObject restoredUsersDo = CommonUtil.getPersistence().get(selectQuery);
				if(!restoredUsersDo.isEmpty()) {
					APFAppEntity apfAppEntity = new APFAppEntity(syncAdvSettings.getAppEntityId());
					APFEntityType apfEntityType = apfAppEntity.getEntityType();
					Iterator  bufferTableRows = restoredUsersDo.getRows(syncEntityBufferTableName);
					while(bufferTableRows.hasNext()) {
						Row bufferTableRow = (Row) bufferTableRows.next();
						Row reviewResultsRow = restoredUsersDo.getRow("APFSyncReviewResults", new Criteria(Column.getColumn("APFSyncReviewResults", "DISC_USER_ID"), bufferTableRow.get("UNIQUE_ID"), QueryConstants.EQUAL));
						APFHistoryStatus historyStatus = APFHistoryStatus.PENDING_REVIEW;
						reviewResultsRow.set("OPERATION", APFSyncOperation.RESTORATION.getOperationCode());
						reviewResultsRow.set("SYNC_STATUS", APFSyncReviewResultsStatus.PENDING_REVIEW.getStatusCode());
						// One query per buffer row: non-deleted AaaUser rows whose UD linking
						// column equals the buffer's linking value, with their mapping rows for
						// any configuration left-joined.
						SelectQuery aaaUserAndMappingRowSQ = new SelectQueryImpl(Table.getTable("AaaUser"));
						aaaUserAndMappingRowSQ.addSelectColumn(Column.getColumn(null,"*"));
						aaaUserAndMappingRowSQ.addJoin(new Join("AaaUser","APFDiscUserVsAAAUser",new String[] {"USER_ID"},new String[] {"AAA_USER_ID"},Join.LEFT_JOIN));
						aaaUserAndMappingRowSQ.setCriteria(new Criteria(Column.getColumn("AaaUser",accountLinkingAttrib.getUdAttribute().getAttributeColumnName()),bufferTableRow.get(accountLinkingAttrib.getAppAttribute().getAttributeColumnName()),QueryConstants.EQUAL,false).and(new Criteria(Column.getColumn("AaaUser","IS_DELETED"),false,QueryConstants.EQUAL)));
						DataObject aaaUserAndMappingTableDO = CommonUtil.getPersistence().get(aaaUserAndMappingRowSQ);
						Row aaaUserRow = null;
						if(aaaUserAndMappingTableDO.containsTable("AaaUser")) {
							aaaUserRow = aaaUserAndMappingTableDO.getFirstRow("AaaUser");
							// The mapping is searched among the joined mapping rows and filtered
							// to this configuration; only the first AaaUser row is used for the
							// history.
							Row mappingRow = aaaUserAndMappingTableDO.getRow("APFDiscUserVsAAAUser", new Criteria(Column.getColumn("APFDiscUserVsAAAUser","APP_CONFIG_ID"),appConfigID,QueryConstants.EQUAL));
							if(mappingRow == null) {
								reviewResultsRow.set("OPERATION", APFSyncOperation.CREATE_MAPPING.getOperationCode());
							}
							else {
								reviewResultsRow.set("IS_DUPLICATE", true);
							}
						}
						// The history row has no base row and always uses PENDING_REVIEW;
						// aaaUserRow is null when no live AaaUser matched.
						Row syncHistoryRow = APFSyncHistoryHandler.getSyncHistoryDetailsRow(syncHistoryID,(Long)reviewResultsRow.get("SYNC_REVIEW_RESULT_ID"),accountLinkingAttrib,mappingAttribDetails,null,bufferTableRow,aaaUserRow,historyStatus,apfEntityType, (String)reviewResultsRow.get("Remarks"));
						restoredUsersDo.addRow(syncHistoryRow);
						restoredUsersDo.updateRow(reviewResultsRow);
						// Attribute details are regenerated from the buffer row and merged, so
						// they are written with the page.
						DataObject syncReviewAttribDO = APFSyncEntityMgmtHandler.getSyncReviewResultsAttributeDetails((Long)reviewResultsRow.get("SYNC_REVIEW_RESULT_ID"), mappingAttribDetails, bufferTableRow);
						restoredUsersDo.merge(syncReviewAttribDO);
						
					}
					CommonUtil.getPersistence().update(restoredUsersDo);
				}
				if(restoredUsersDo.size(syncEntityBufferTableName)<RANGE_BATCH_SIZE) {
					hasNext = false;
				}
				startIndex = startIndex + RANGE_BATCH_SIZE;
			}
		}catch(Throwable e) {
			LOGGER.log(Level.SEVERE, SyncLogUtil.getLogMessage(syncHistoryID, "Exception while staging user data for restoration"), e);
			throw new Exception("Exception while staging user data for restoration",e);
		}		
	}
	
	/**
	 * Stages new users: created buffer rows of this configuration not deleted since the last sync.
	 * Each gets a new CREATE review result and a history row. With a linking value, a live AaaUser
	 * without a mapping here gives CREATE_MAPPING with its ID; one already mapped here marks a
	 * duplicate with no linked ID; a deleted AaaUser is queued for removal. Without a linking
	 * value the result fails with a mandatory-attribute remark.
	 */
	@Override
	protected void handleEntityCreation() throws Exception {
		LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Sync:: User Entity management handling object creation for appConfigID = " + appConfigID));
		try {
			boolean hasNext = true;
			int RANGE_BATCH_SIZE = 100;
			int startIndex = 1;
			ADSResourceBundle rb = I18N.getInstance().getBundle();
			
			// The linking attribute has one column in the app's buffer table and another in
			// AaaUser; both are needed to match users.
			String targetAccountLinkingAttribColumnName = accountLinkingAttrib.getAppAttribute().getAttributeColumnName();
			String udAccountLinkingAttribColumnName = accountLinkingAttrib.getUdAttribute().getAttributeColumnName();
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(syncEntityBufferTableName));
			Criteria syncEntityBufferTableCriteria = new Criteria(Column.getColumn(syncEntityBufferTableName, "IS_CREATED"), true, QueryConstants.EQUAL)
					.and(Column.getColumn(syncEntityBufferTableName, "IS_DELETED_AFTER_LAST_SYNC"), false, QueryConstants.EQUAL)
					.and(Column.getColumn(syncEntityBufferTableName, "APP_CONFIG_ID"), appConfigID, QueryConstants.EQUAL);
			selectQuery.setCriteria(syncEntityBufferTableCriteria);
			selectQuery.addSelectColumn(Column.getColumn(syncEntityBufferTableName, "*"));
			SortColumn sortColumn = new SortColumn(Column.getColumn(syncEntityBufferTableName, "UNIQUE_ID"),true);
			selectQuery.addSortColumn(sortColumn);
			APFAppEntity apfAppEntity = new APFAppEntity(syncAdvSettings.getAppEntityId());
			APFEntityType apfEntityType = apfAppEntity.getEntityType();
			while(hasNext) {
				Range range = new Range(startIndex, RANGE_BATCH_SIZE);
				selectQuery.setRange(range);

				DataObject syncEntityBufferTableDO = CommonUtil.getPersistence().get(selectQuery);
				// A page without rows has no buffer table in its DataObject, so nothing is written
				// for it.
				if(syncEntityBufferTableDO.containsTable(syncEntityBufferTableName)) {
					// The map file name is obtained once per non-empty page and used after the row
					// loop.
					String zuidVsAaaUserFileName = APFSyncUtil.createOrGetZuidVsAaaUserMapFileName();
					Iterator<Row>  syncEntityBufferTableItr = syncEntityBufferTableDO.getRows(syncEntityBufferTableName);
					// New rows for the page collect in one DataObject and are added in a single
					// call after the loop.
					DataObject syncReviewResultsDo = new WritableDataObject();
					
					//list of zuids and AAA USERIDS
					ArrayList<Long> deletedZuids = new ArrayList<Long>();
					List<Long> deletedAAAUserIDs = new ArrayList<Long>();
					
					while(syncEntityBufferTableItr.hasNext()) {
						
						Row syncEntityBufferRow = syncEntityBufferTableItr.next();
						Long discoveryUserID = (Long) syncEntityBufferRow.get("UNIQUE_ID");
						
						
						// The cast requires the linking column to hold strings.
						String targetLinkingAttribValue = (String) syncEntityBufferRow.get(targetAccountLinkingAttribColumnName);
						APFSyncReviewResultsModel syncReviewResultModel = new APFSyncReviewResultsModel();
						syncReviewResultModel.setUniversalDirectoryAppConfigID(udAppConfigID);
						syncReviewResultModel.setLinkedAppConfigID(appConfigID);
						syncReviewResultModel.setDiscoveryUserID(discoveryUserID);
						APFHistoryStatus historyStatus = APFHistoryStatus.PENDING_REVIEW;
						syncReviewResultModel.setSyncOperation(SyncConstants.APFSyncOperation.CREATE);
						if(targetLinkingAttribValue != null) {
							
							Criteria aaaUserCriteria = new Criteria(Column.getColumn("AaaUser", udAccountLinkingAttribColumnName), targetLinkingAttribValue,QueryConstants.EQUAL,false);
							// Only the first matching AaaUser row is used, whether it is deleted
							// or not.
							Row aaaUserRow = DBUtil.getFirstRow("AaaUser",aaaUserCriteria);								
							syncReviewResultModel.setSyncStatus(APFSyncReviewResultsStatus.PENDING_REVIEW);
							syncReviewResultModel.setIsDuplicate(false);
							syncReviewResultModel.setLinked(false);
							if(aaaUserRow != null){
								// A live AaaUser: the mapping for this configuration decides
								// between CREATE_MAPPING and duplicate.
								if(aaaUserRow.get("IS_DELETED").equals(false)){
									Long aaaUserID = (Long) aaaUserRow.get("USER_ID");
									Criteria criteria = new Criteria(Column.getColumn("APFDiscUserVsAAAUser", "AAA_USER_ID"), aaaUserID, QueryConstants.EQUAL).and(Column.getColumn("APFDiscUserVsAAAUser","APP_CONFIG_ID"),appConfigID, QueryConstants.EQUAL);
									Row row = DBUtil.getFirstRow("APFDiscUserVsAAAUser",criteria);
									if(row == null){
										syncReviewResultModel.setSyncOperation(SyncConstants.APFSyncOperation.CREATE_MAPPING);
									}else{								
										syncReviewResultModel.setIsDuplicate(true);																		
										// The user is already mapped to this configuration, so the
										// result is a duplicate and no linked UD user ID is
										// stored.
										aaaUserID = null; // no need to map
									}
									syncReviewResultModel.setLinkedUdUserID(aaaUserID);
								}
								else {								
									// A deleted AaaUser: its USER_ID and ZUID are collected, and
									// the review result stays a pending-review CREATE with no
									// linked user.
									deletedAAAUserIDs.add((Long) aaaUserRow.get("USER_ID"));
									deletedZuids.add((Long) aaaUserRow.get("ZUID"));
								}
							}
						}else{
							syncReviewResultModel.setIsDuplicate(false);
							syncReviewResultModel.setLinked(false);
							// Without a linking value the user cannot be matched, so the result
							// fails and the history status becomes UNABLE_TO_CREATE.
							syncReviewResultModel.setSyncStatus(APFSyncReviewResultsStatus.FAILED);
							// The remark fills the bundle's mandatory-attribute message with the
							// bundle text for the UD linking attribute's display name.
							syncReviewResultModel.setRemarks(MessageFormat.format(rb.getString("appfw.universal-directory.review.remarks.failure.mandatory-attribute"), new String[]{rb.getString(accountLinkingAttrib.getUdAttribute().getDisplayName())}));
							historyStatus = APFHistoryStatus.UNABLE_TO_CREATE;
						}
						Row syncReviewResultsRow = APFSyncEntityProcessUtil.convertReviewResultsModelToRow(syncReviewResultModel);
						syncReviewResultsDo.addRow(syncReviewResultsRow);
						// Fills the generated SYNC_REVIEW_RESULT_ID after each row, so the history
						// row built next can reference it.
						DataAccess.fillGeneratedValues(syncReviewResultsDo);
						Row syncHistoryRow = APFSyncHistoryHandler.getSyncHistoryDetailsRow(syncHistoryID,(Long)syncReviewResultsRow.get("SYNC_REVIEW_RESULT_ID"),accountLinkingAttrib,mappingAttribDetails,syncEntityBufferRow,null,historyStatus,apfEntityType, (String)syncReviewResultsRow.get("Remarks"));
						syncReviewResultsDo.addRow(syncHistoryRow);						
					}
					
					// After the loop, the collected ZUIDs are removed from the map file first,
					// then the review and history rows are added, then the AaaUser rows of the
					// collected IDs are deleted.
					APFDFSZuidVsAaaUserIdService.deleteZuidsMapToDFS(zuidVsAaaUserFileName,deletedZuids);
					CommonUtil.getPersistence().add(syncReviewResultsDo);
					// remove the AaaUser rows of the already deleted users found above
					CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), deletedAAAUserIDs.toArray(),QueryConstants.IN));
				}
				// Fewer than 100 buffer rows in a page ends the loop; startIndex then moves on by
				// 100.
				if(syncEntityBufferTableDO.size(syncEntityBufferTableName)<RANGE_BATCH_SIZE) {
					hasNext = false;
				}
				startIndex = startIndex + RANGE_BATCH_SIZE;
			}
			LOGGER.log(Level.INFO, SyncLogUtil.getLogMessage(syncHistoryID, "Sync:: User Entity management handling object creation completed for appConfigID = " + appConfigID));
		}catch(Exception e) {
			LOGGER.log(Level.SEVERE, SyncLogUtil.getLogMessage(syncHistoryID, "Exception while staging user creation data"), e);
			throw new Exception("Exception while staging user creation data",e);
		}			
	}

}
