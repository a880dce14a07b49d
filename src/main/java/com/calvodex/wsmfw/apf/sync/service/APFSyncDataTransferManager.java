/*
 * Copies an app config's discovered entity rows into a sync buffer table, marks each buffered row
 * as created, modified or deleted against the sync base table, and then applies those marks to the
 * sync base table. The expected order of public calls is populateSyncBufferTable, then
 * updateBaseTable or handleDuplicatesInSyncTables, then clearBufferTable. Rows of different app
 * configs are kept apart by APP_CONFIG_ID in every query. Most multi-statement work is turned into
 * SQL strings and passed to ADSyncDBDump.dbDump together with a key built from the table name and
 * config id. Single inserts go through the persistence layer directly.
 */
package com.calvodex.wsmfw.apf.sync.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.adsync.dbhandler.ADSyncDBDump;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;
import com.calvodex.wsmfw.apf.util.APFCommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The class keeps no instance state, only static constants and a logger, so separate calls share
 * nothing except the database tables.
 */
public class APFSyncDataTransferManager {

	private static final Logger LOGGER = Logger.getLogger(APFSyncDataTransferManager.class.getName());
	
	/**
	 * Prefix of the key passed to ADSyncDBDump.dbDump; for example, buffer table "Buf" and config
	 * 5 give "SQLQueriesLock_Buf_APP_CONFIG_ID_5".
	 */
	private static final String LOCK_STRING = "SQLQueriesLock_";
	
	private static final String OPEN_PARENTHESIS = "(";
	private static final String CLOSE_PARENTHESIS = ")";
	private static final String DOT = ".";
	private static final String COMMA = ",";
	private static final String EQUALS ="=";

	private static final String UNDERSCORE = "_";

	private static final String APP_CONFIG_ID = "APP_CONFIG_ID";
	
	private static final String UNIQUE_ID = "UNIQUE_ID";

	/**
	 * Flag columns of the buffer table that updateBufferTable fills and that updateBaseTable and
	 * the query builders read back to decide which rows to insert, update or mark deleted.
	 */
	private static final String IS_DELETED_AFTER_LAST_SYNC = "IS_DELETED_AFTER_LAST_SYNC";
	private static final String IS_CREATED = "IS_CREATED";
	private static final String IS_MODIFIED = "IS_MODIFIED";
	private static final String IS_DELETED = "IS_DELETED";
	private static final String LAST_SYNCED_TIME = "LAST_SYNCED_TIME";
	private static final String DELETION_STATUS = "DELETION_STATUS";

	/**
	 * Fills the buffer with this config's disc-base rows selected by an INSERT ... SELECT, then
	 * calls updateBufferTable to compute the change flags. Throws APFException, after recording a
	 * remark in sync history, when the configured filter criteria is invalid.
	 */
	public void populateSyncBufferTable(Long syncHistoryID, String discBaseTableName, String syncBufferTableName, String syncBaseTableName, Long appConfigId, String entityName) throws Exception
	{
		String EXISTING_ENTITIES_COL_NAME = "EXISTING_ENTITIES_COL";
		List<String> colList = new ArrayList<>();
		SelectQuery deltaSupportFinderQuery = new SelectQueryImpl(Table.getTable("APFAppConfig"));
		deltaSupportFinderQuery.addJoin(new Join(Table.getTable("APFAppConfig"),Table.getTable("APFAppProps"),new String[] {"APP_ID"},new String[] {"APP_ID"},Join.INNER_JOIN));
		deltaSupportFinderQuery.setCriteria(new Criteria(Column.getColumn("APFAppConfig","APP_CONFIG_ID"),appConfigId,QueryConstants.EQUAL));
		deltaSupportFinderQuery.addSelectColumn(Column.getColumn(null,"*"));
		DataObject deltaSupportDetails=CommonUtil.getPersistence().get(deltaSupportFinderQuery);
		// The app's delta-support flag comes from APFAppProps, joined to APFAppConfig on APP_ID,
		// and it decides whether LAST_SYNCED_TIME is copied and used as a filter.
		Boolean isDeltaSyncSupported = (Boolean) deltaSupportDetails.getFirstRow("APFAppProps").get("IS_DELTA_SYNC_SUPPORTED");

		/* Disc_Base_Table to Sync_Buffer_Table */
		SelectQuery discBaseTableQuery = new SelectQueryImpl(Table.getTable(discBaseTableName));
		TableDefinition discBaseTableDef = MetaDataUtil.getTableDefinitionByName(discBaseTableName);
		discBaseTableDef.getColumnDefinitionByName(IS_DELETED).getDataType();
		// The same column names are used for the SELECT and for the INSERT target, so the buffer
		// table must have every disc-base column kept here; DELETION_STATUS is always dropped.
		for(String col: discBaseTableDef.getColumnNames()) {
			/**
			 * The field 'LAST_SYNCED_TIME' is not added to the select query when
			 * delta sync is not supported.
			 */
			if(col.equals(LAST_SYNCED_TIME) && !isDeltaSyncSupported)
			{
				continue;
			}
			if(col.equals(DELETION_STATUS)) {
				continue;
			}
			discBaseTableQuery.addSelectColumn(Column.getColumn(discBaseTableName, col));
			colList.add(col);
		}
		
		// The base criteria limits rows to this config, and later steps only narrow it further
		// with AND.
		Criteria criteria = new Criteria(Column.getColumn(discBaseTableName,APP_CONFIG_ID),appConfigId,QueryConstants.EQUAL);
		JSONObject syncSettingsJsonObj = APFSyncUtil.getSyncSettingsJsonObj(appConfigId, entityName);
		if(syncSettingsJsonObj.getBoolean("IS_FILTER_ENABLED")) {
			long criteriaId = syncSettingsJsonObj.getLong("CRITERIA_ID");
			// The check runs before getDBCriteria, so an invalid filter stops the transfer with
			// nothing inserted. A valid id whose criteria comes back null adds no restriction.
			if(!APFSyncUtil.getCriteriaService().isValidCriteria(criteriaId))
			{
				String message = "Invalid Criteria, Kindly check and review the Advanced Filter in sync settings";
				updateErrorMessageInSyncTable(syncHistoryID,message);
				throw new APFException(message+"Criteria Id: "+criteriaId);
			}
			Criteria filterCriteria = APFSyncUtil.getCriteriaService().getDBCriteria(criteriaId);
			if(filterCriteria != null)
			{
				criteria = criteria.and(filterCriteria);
			}
		}
		
		// Only disc rows changed since the newest sync are taken; for example, if the sync base's
		// maximum LAST_SYNCED_TIME for this config is 1000, only disc rows with LAST_SYNCED_TIME
		// greater than 1000 are copied.
		if(isDeltaSyncSupported) {
			SelectQuery maxLastSyncTime = new SelectQueryImpl(Table.getTable(syncBaseTableName));
			maxLastSyncTime.addSelectColumn(Column.getColumn(syncBaseTableName,LAST_SYNCED_TIME).maximum());
			maxLastSyncTime.setCriteria(new Criteria(Column.getColumn(syncBaseTableName,APP_CONFIG_ID),appConfigId,QueryConstants.EQUAL));
			DataObject lastSyncTimeDo = CommonUtil.getPersistence().get(maxLastSyncTime);
			
			// When the result holds no sync-base row, no time filter is added and every matching
			// disc row is copied.
			if(lastSyncTimeDo.containsTable(syncBaseTableName)) {
				Long lastSyncTime = (Long) lastSyncTimeDo.getFirstRow(syncBaseTableName).get(LAST_SYNCED_TIME);
				criteria = criteria.and( new Criteria(Column.getColumn(discBaseTableName,LAST_SYNCED_TIME),lastSyncTime,QueryConstants.GREATER_THAN));
			}
		}
		
		// Subclasses can add an entity-specific restriction here; the base implementation returns
		// null, which leaves the criteria unchanged.
		Criteria additionalCriteria = getCriteriaForDiscBaseToSyncBufferDataTransfer(entityName);
		criteria = additionalCriteria!= null ? criteria.and(additionalCriteria) : criteria;
		discBaseTableQuery.setCriteria(criteria);

		InsertQueryImpl discBaseToSyncBufferInsertQuery = new InsertQueryImpl(syncBufferTableName,colList.toArray(new String[0]),discBaseTableQuery);
		CommonUtil.getPersistence().add(discBaseToSyncBufferInsertQuery);

		// Must run after the insert, because the flag updates work on the rows just copied into
		// the buffer.
		updateBufferTable(syncBufferTableName, syncBaseTableName, appConfigId);
		
	}

	/**
	 * Records the message as REMARKS on the sync history row. An empty message sends an empty JSON
	 * object, and any failure is only logged so that the caller's own exception still propagates.
	 */
	private void updateErrorMessageInSyncTable(Long syncHistoryID, String errorMessage) {
		
		try {
			JSONObject jsonObject = new JSONObject();
			if (!errorMessage.equalsIgnoreCase("")) {
				jsonObject.put("REMARKS", "An Internal Server Error occurred in Entity Module . " + errorMessage);
			}
			APFSyncHandler.updateSyncHistoryDetails(jsonObject, syncHistoryID);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while updating error Message in SyncHistory Table");
		}
		
	}

	/**
	 * Builds three UPDATE statements on the buffer and passes them in a fixed order: mark created
	 * rows, null out unchanged values of existing rows, then set IS_MODIFIED. Each later statement
	 * depends on values written by the earlier ones.
	 */
	private void updateBufferTable(String bufferTableName, String baseTableName, Long appConfigId) throws Exception
	{
		String NOT_EQUALS = "!=";
		TableDefinition baseTableDef = MetaDataUtil.getTableDefinitionByName(baseTableName);
		String colDataType = baseTableDef.getColumnDefinitionByName(IS_DELETED).getDataType();
		
		Criteria deletionCrit = null, newEntitiesIsDeletedCrit = null;
		// The IS_DELETED column may be stored as an integer (1/0) or a boolean, so the comparison
		// literals follow the base table's column type.
		if(colDataType.equalsIgnoreCase("Integer")) {
			deletionCrit = new Criteria(Column.getColumn(bufferTableName,IS_DELETED),1,QueryConstants.EQUAL);
			deletionCrit = deletionCrit.and(new Criteria(Column.getColumn(baseTableName,IS_DELETED),0,QueryConstants.EQUAL));
			newEntitiesIsDeletedCrit = new Criteria(Column.getColumn(bufferTableName,IS_DELETED),1,QueryConstants.EQUAL);
		}
		else {
			deletionCrit = new Criteria(Column.getColumn(bufferTableName,IS_DELETED),true,QueryConstants.EQUAL);
			deletionCrit = deletionCrit.and(new Criteria(Column.getColumn(baseTableName,IS_DELETED),false,QueryConstants.EQUAL));
			newEntitiesIsDeletedCrit = new Criteria(Column.getColumn(bufferTableName,IS_DELETED),true,QueryConstants.EQUAL);
		}
		
		/** CaseExpression for the below cases
		 * in buffer IS_DELETED is set and in base IS_DELETED is not set -> IS_DELETED = true
		 * otherwise -> IS_DELETED = false
		 */
		CaseExpression deletionCaseExpression = new CaseExpression(IS_DELETED);
		deletionCaseExpression.addWhen(deletionCrit, true);
		deletionCaseExpression.elseVal(false);

		//Derived Column to check whether the unique id exists in Sync Base Table or not
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable(baseTableName));
		subQuery.addSelectColumn(Column.getColumn(baseTableName, UNIQUE_ID));
		subQuery.setCriteria(new Criteria(Column.getColumn(baseTableName, APP_CONFIG_ID), appConfigId, QueryConstants.EQUAL));
		DerivedColumn baseTableUniqueIdCol = new DerivedColumn(UNIQUE_ID, subQuery);
		
		/**	New Entities which doesn't exist in Sync Base Table */
		UpdateQuery isCreatedUpdateQuery = new UpdateQueryImpl(bufferTableName);
		// A buffer row counts as new when its UNIQUE_ID is not among the sync-base UNIQUE_IDs of
		// the same config, found by the subquery.
		Criteria uniqueIdCrit = new Criteria(Column.getColumn(bufferTableName,APP_CONFIG_ID),appConfigId,QueryConstants.EQUAL);
		uniqueIdCrit = uniqueIdCrit.and(new Criteria(Column.getColumn(bufferTableName, UNIQUE_ID), baseTableUniqueIdCol, QueryConstants.NOT_IN));
		isCreatedUpdateQuery.setCriteria(uniqueIdCrit);
		//To determine whether this is mark for deletion for Newly Added users
		CaseExpression isDeletedCaseExpression = new CaseExpression(IS_DELETED_AFTER_LAST_SYNC);
		isDeletedCaseExpression.addWhen(newEntitiesIsDeletedCrit, true);
		isDeletedCaseExpression.elseVal(false);
		
		// New rows get IS_CREATED true, and IS_DELETED_AFTER_LAST_SYNC becomes true only when the
		// buffered row itself has IS_DELETED set.
		isCreatedUpdateQuery.setUpdateColumn(IS_CREATED, true);
		isCreatedUpdateQuery.setUpdateColumn(IS_DELETED_AFTER_LAST_SYNC, isDeletedCaseExpression);
		
		/** Entities which was modified after last Sync  */
		UpdateQuery modifiedEntitiesUpdateQuery = new UpdateQueryImpl(bufferTableName);
		// The join only reaches rows with IS_CREATED false, so rows just marked created by the
		// first statement are left out, as are base rows already marked deleted.
		Criteria joinCriteria = new Criteria(Column.getColumn(bufferTableName, UNIQUE_ID),Column.getColumn(baseTableName, UNIQUE_ID), QueryConstants.EQUAL);
		joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(bufferTableName, APP_CONFIG_ID), Column.getColumn(baseTableName, APP_CONFIG_ID), QueryConstants.EQUAL));
		joinCriteria = joinCriteria.and(Column.getColumn(bufferTableName, IS_CREATED), false, QueryConstants.EQUAL);
		joinCriteria = joinCriteria.and(Column.getColumn(baseTableName, IS_DELETED), colDataType.equalsIgnoreCase("Integer") ? (Object) 0 : (Object) false, QueryConstants.EQUAL);//Entities already deleted in base table are not updated
		modifiedEntitiesUpdateQuery.addJoin(new Join(bufferTableName,baseTableName, joinCriteria, Join.INNER_JOIN));
		Criteria isModifiedColCrit = null;
		// UNIQUE_ID and APP_CONFIG_ID are skipped because they are the match keys and must keep
		// their values for the later join and for updateBaseTable.
		for(String colName : baseTableDef.getColumnNames()) {
			
			if(colName.equals(UNIQUE_ID) || colName.equals(APP_CONFIG_ID))
			{
				continue;
			}
			
			CaseExpression caseExpression = new CaseExpression(colName);
			// Each buffer value equal to the base value is set to null and a differing one is
			// kept. For example, NAME "a" in both tables becomes null, while TITLE "x" against
			// base "y" stays "x".
			caseExpression.addWhen(new Criteria(Column.getColumn(bufferTableName, colName),Column.getColumn(baseTableName, colName),QueryConstants.EQUAL),null);//When both old and new values are same
			caseExpression.elseVal(Column.getColumn(bufferTableName, colName));

			modifiedEntitiesUpdateQuery.setUpdateColumn(colName, caseExpression);
			
			//To determine whether the record has been changed
			Criteria crit = new Criteria(Column.getColumn(bufferTableName, colName),null,QueryConstants.NOT_EQUAL);
			// The OR of "column not null" over all compared columns is true when at least one
			// value survived the nulling step, meaning the row changed.
			isModifiedColCrit = (isModifiedColCrit == null) ? crit : isModifiedColCrit.or(crit);
		}
		
		modifiedEntitiesUpdateQuery.setUpdateColumn(IS_DELETED_AFTER_LAST_SYNC, isDeletedCaseExpression);
		
		//Determine 'IS_MODIFIED' for entities not deleted after last sync
		UpdateQuery isModifiedUpdateQuery = new UpdateQueryImpl(bufferTableName);
		// IS_MODIFIED is only computed for rows not flagged as deleted after last sync; for the
		// TITLE example above it becomes true, and a row whose values all matched gets false.
		joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(bufferTableName, IS_DELETED_AFTER_LAST_SYNC), false, QueryConstants.EQUAL));
		isModifiedUpdateQuery.addJoin(new Join(bufferTableName, baseTableName, joinCriteria, Join.INNER_JOIN));
		
		CaseExpression isModifiedColCaseExp = new CaseExpression(IS_MODIFIED);
		isModifiedColCaseExp.addWhen(isModifiedColCrit, true);
		isModifiedColCaseExp.elseVal(false);
		isModifiedUpdateQuery.setUpdateColumn(IS_MODIFIED, isModifiedColCaseExp);
		
		// The SQL is generated from the query objects by the DB adapter's relational API, and the
		// list order is the execution dependency described above.
		ArrayList<String> queries = new ArrayList<>();
		queries.add(ObjectFactory.getInstance().getDBAdapter().getRelationalApi().getUpdateSQL(isCreatedUpdateQuery));
		queries.add(ObjectFactory.getInstance().getDBAdapter().getRelationalApi().getUpdateSQL(modifiedEntitiesUpdateQuery));
		queries.add(ObjectFactory.getInstance().getDBAdapter().getRelationalApi().getUpdateSQL(isModifiedUpdateQuery));
		ADSyncDBDump.dbDump(LOCK_STRING + bufferTableName + UNDERSCORE + APP_CONFIG_ID + UNDERSCORE + appConfigId, queries);
	}

	/**
	 * Builds an INSERT ... SELECT that copies buffer rows into the base table, using the base
	 * table's column list for both sides, so each base column must also exist in the buffer.
	 */
	private InsertQueryImpl getNewUsersInsertQuery(Long appConfigId, String syncBaseTableName, String syncBufferTableName,Long... ids) throws Exception
	{
		SelectQuery newUsers = new SelectQueryImpl(Table.getTable(syncBufferTableName));
		// With no ids, every new undeleted row for this config is selected. With ids, only those
		// UNIQUE_IDs of this config are selected and the other flags are ignored.
		if(ids == null || ids.length == 0)
		{
			newUsers.setCriteria(new Criteria(Column.getColumn(syncBufferTableName,IS_CREATED),true,QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(syncBufferTableName, IS_DELETED_AFTER_LAST_SYNC), false, QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn(syncBufferTableName, APP_CONFIG_ID), appConfigId, QueryConstants.EQUAL)));
		}
		else
		{
			newUsers.setCriteria(new Criteria(Column.getColumn(syncBufferTableName,UNIQUE_ID),ids,QueryConstants.IN)
					.and(new Criteria(Column.getColumn(syncBufferTableName, APP_CONFIG_ID), appConfigId, QueryConstants.EQUAL)));
		}

		TableDefinition baseTableDef = MetaDataUtil.getTableDefinitionByName(syncBaseTableName);
		for (String colName : baseTableDef.getColumnNames()) {
			newUsers.addSelectColumn(Column.getColumn(syncBufferTableName, colName));
		}

		// Column names are read from the same table definition as the SELECT columns, so the
		// insert and select lists line up by position.
		return new InsertQueryImpl(syncBaseTableName, baseTableDef.getColumnNames().toArray(new String[0]), newUsers);
	}

	/**
	 * Builds an UPDATE of the base table joined to the buffer on UNIQUE_ID and APP_CONFIG_ID. With
	 * no ids it targets existing rows that were not deleted after last sync; with ids it targets
	 * exactly those UNIQUE_IDs.
	 */
	private UpdateQuery getExistingUsersUpdateQuery(String syncBaseTableName, String syncBufferTableName, Long... ids) throws Exception {
		UpdateQuery modifiedEntitiesUpdateQuery = new UpdateQueryImpl(syncBaseTableName);
		Criteria joinCriteria = new Criteria(Column.getColumn(syncBaseTableName, UNIQUE_ID), Column.getColumn(syncBufferTableName, UNIQUE_ID), QueryConstants.EQUAL);
		joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(syncBaseTableName, APP_CONFIG_ID), Column.getColumn(syncBufferTableName, APP_CONFIG_ID), QueryConstants.EQUAL));
		if(ids == null || ids.length == 0)
		{
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(syncBufferTableName, IS_CREATED), false, QueryConstants.EQUAL));
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(syncBufferTableName, IS_DELETED_AFTER_LAST_SYNC), false, QueryConstants.EQUAL));
		}
		else
		{
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(syncBufferTableName, UNIQUE_ID), ids, QueryConstants.IN));
		}
		modifiedEntitiesUpdateQuery.addJoin(new Join(syncBaseTableName, syncBufferTableName, joinCriteria, Join.INNER_JOIN));

		TableDefinition baseTableDef = MetaDataUtil.getTableDefinitionByName(syncBaseTableName);
		for (String colName : baseTableDef.getColumnNames()) {
			Column bufferTableColumn = Column.getColumn(syncBufferTableName, colName);
			Column baseTableColumn = Column.getColumn(syncBaseTableName, colName);
			CaseExpression caseExpression = new CaseExpression(colName);
			// A null buffer value keeps the base value. Because updateBufferTable nulls unchanged
			// values, only changed columns are overwritten; for example, base TITLE "y" becomes
			// "x", while NAME keeps "a".
			caseExpression.addWhen(new Criteria(bufferTableColumn, null, QueryConstants.NOT_EQUAL), bufferTableColumn);
			caseExpression.elseVal(baseTableColumn);
			modifiedEntitiesUpdateQuery.setUpdateColumn(colName, caseExpression);
		}

		return modifiedEntitiesUpdateQuery;
	}
	/**
	 * Applies the buffer flags to the base table: it marks deleted rows, merges changed values
	 * into existing rows and inserts new rows. Any exception is logged and not rethrown, so
	 * callers get no failure signal.
	 */
	public void updateBaseTable(String baseTableName, String bufferTableName, Long appConfigId)
	{
		try {
			Join baseToBufferJoin = new Join(Table.getTable(baseTableName), Table.getTable(bufferTableName),new String[]{UNIQUE_ID},new String[]{UNIQUE_ID},Join.INNER_JOIN);
			TableDefinition baseTableDef = MetaDataUtil.getTableDefinitionByName(baseTableName);

			/* Move new users from buffer table to base table */
			InsertQueryImpl newUsersInsertQuery = getNewUsersInsertQuery(appConfigId, baseTableName, bufferTableName);

			// The base table's IS_DELETED type again chooses between 1 and true as the deleted
			// value.
			String colDataType = baseTableDef.getColumnDefinitionByName(IS_DELETED).getDataType();

			/* Mark users deleted after last sync as deleted in base table */
			UpdateQuery deletedUsersUpdateQuery = new UpdateQueryImpl(baseTableName);
			deletedUsersUpdateQuery.addJoin(baseToBufferJoin);
			// The join matches base and buffer rows on UNIQUE_ID alone, so the criteria limits
			// both tables to this app config.
			deletedUsersUpdateQuery.setCriteria(new Criteria(Column.getColumn(bufferTableName,IS_DELETED_AFTER_LAST_SYNC),true,QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn(bufferTableName, APP_CONFIG_ID), appConfigId, QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn(baseTableName, APP_CONFIG_ID), appConfigId, QueryConstants.EQUAL)));
			if(colDataType.equalsIgnoreCase("Integer")) {
				deletedUsersUpdateQuery.setUpdateColumn(IS_DELETED,1);
			}
			else {
				deletedUsersUpdateQuery.setUpdateColumn(IS_DELETED,true);
			}

			/* Modify existing users in base table with changes in buffer table */
			UpdateQuery modifiedEntitiesUpdateQuery = getExistingUsersUpdateQuery(baseTableName, bufferTableName);

			// The delete-marking statement is listed before the merge so both run from the same
			// buffer state. The merge excludes rows with IS_DELETED_AFTER_LAST_SYNC true, so the
			// two statements touch different rows.
			ArrayList<String> queries = new ArrayList<>();
			queries.add(ObjectFactory.getInstance().getDBAdapter().getRelationalApi().getUpdateSQL(deletedUsersUpdateQuery));
			queries.add(ObjectFactory.getInstance().getDBAdapter().getRelationalApi().getUpdateSQL(modifiedEntitiesUpdateQuery));
			ADSyncDBDump.dbDump(LOCK_STRING + baseTableName + UNDERSCORE + APP_CONFIG_ID + UNDERSCORE + appConfigId, queries);
			// New rows are inserted after the existing-row statements have been handed over. They
			// do not collide with those statements because the UPDATE joins only to buffer rows
			// with IS_CREATED false.
			CommonUtil.getPersistence().add(newUsersInsertQuery);
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while updating sync base table", e);
		}
	}
	
	/**
	 * Deletes this config's buffer rows in batches ordered by UNIQUE_ID and repeats while a full
	 * batch was deleted.
	 */
	public void clearBufferTable(String bufferTableName, Long appConfigId){
		try{
			DeleteQuery bufferTableClearQuery = new DeleteQueryImpl(bufferTableName);
			Criteria bufferTableClearCriteria = new Criteria(Column.getColumn(bufferTableName, APP_CONFIG_ID), appConfigId, QueryConstants.EQUAL);
			bufferTableClearQuery.setCriteria(bufferTableClearCriteria);
			// With a batch size of 1000 and 2500 rows, the loop deletes 1000, 1000 and then 500,
			// and stops. With exactly 2000 rows, a third pass deletes 0 and ends the loop.
			bufferTableClearQuery.setLimit(APFCommonUtil.Constants.DELETE_BATCH_SIZE);
			SortColumn uniqueIdColumn = new SortColumn(Column.getColumn(bufferTableName,UNIQUE_ID), true);
			bufferTableClearQuery.addSortColumn(uniqueIdColumn);
			int deletedRows = 0;
			do{
				deletedRows = CommonUtil.getPersistence().delete(bufferTableClearQuery);
			} while(deletedRows >= APFCommonUtil.Constants.DELETE_BATCH_SIZE);
		}
		catch(Exception e){
			
		}
	}

	/**
	 * Moves specific UNIQUE_IDs out of the buffer right away: existingUsers are merged into base
	 * rows and newUsers are inserted. Then those ids are deleted from the buffer. Both arrays must
	 * be non-null, because their lengths are read directly.
	 */
	public void handleDuplicatesInSyncTables(String syncBufferTableName, String syncBaseTableName, Long[] newUsers, Long existingUsers[], Long appConfigId) throws Exception
	{
		List<String> queries = new ArrayList<>();
		// Existing ids are placed first and new ids after them; for example, existing {3,4} and
		// new {9} give {3,4,9}.
		Long[] duplicateIds = new Long[newUsers.length + existingUsers.length];
		InsertQueryImpl newDuplicatesInsertQuery = null;

		if(existingUsers.length > 0)
		{
			// Passing ids makes the update match those UNIQUE_IDs regardless of the IS_CREATED and
			// deletion flags.
			UpdateQuery existingDuplicatesUpdateQuery = getExistingUsersUpdateQuery(syncBaseTableName, syncBufferTableName, existingUsers);
			queries.add(RelationalAPI.getInstance().getUpdateSQL(existingDuplicatesUpdateQuery));

			System.arraycopy(existingUsers, 0, duplicateIds, 0, existingUsers.length);
		}

		if(newUsers.length > 0)
		{
			newDuplicatesInsertQuery = getNewUsersInsertQuery(appConfigId, syncBaseTableName, syncBufferTableName, newUsers);

			System.arraycopy(newUsers, 0, duplicateIds, existingUsers.length, newUsers.length);
		}

		// When both arrays are empty, no query is built or run.
		if (duplicateIds.length > 0) 
		{
			DeleteQuery clearDuplicatesQuery = new DeleteQueryImpl(syncBufferTableName);
			clearDuplicatesQuery.setCriteria(new Criteria(Column.getColumn(syncBufferTableName,UNIQUE_ID), duplicateIds, QueryConstants.IN)
					.and(new Criteria(Column.getColumn(syncBufferTableName, APP_CONFIG_ID), appConfigId, QueryConstants.EQUAL)));
			// The buffer delete is listed after the existing-row update so the update can still
			// read the buffer values it joins to.
			queries.add(ObjectFactory.getInstance().getDBAdapter().getRelationalApi().getDeleteSQL(clearDuplicatesQuery));

			if (newUsers.length > 0)
			{
				// The insert of new ids runs immediately, before the queued update and delete
				// statements are handed to dbDump, so it still finds its rows in the buffer.
				CommonUtil.getPersistence().add(newDuplicatesInsertQuery);
			}
			ADSyncDBDump.dbDump(LOCK_STRING + syncBaseTableName + UNDERSCORE + APP_CONFIG_ID + UNDERSCORE + appConfigId, queries);
		}

	}
	
	/**
	 * Extension point for the disc-to-buffer transfer. A non-null result is ANDed into the
	 * selection criteria, and null adds nothing.
	 */
	protected Criteria getCriteriaForDiscBaseToSyncBufferDataTransfer(String entityName) {
		return null;
	}

}
