/*
 * Static helpers for sync history bookkeeping: they build detail rows for the user or the group
 * history table, bulk-update and count those rows by status, and create, update and query the link
 * between a sync process and a management task. The entity type chooses the history table, user or
 * group, and also the key column for the entity's ID. A management-task entry is inserted with
 * both statuses RUNNING and later changed by task ID. The join query then finds it back together
 * with its history records. Failures in the detail-row helpers are thrown to the caller, while the
 * task insert and the task-status update only log them.
 */
package com.calvodex.wsmfw.apf.sync.service.history;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.applications.attributes.APFAttributeDTO;
import com.calvodex.wsmfw.apf.applications.attributes.model.AccountLinking;
import com.calvodex.wsmfw.apf.applications.attributes.model.AttribMapping;
import com.calvodex.wsmfw.apf.applications.entity.APFAppEntity;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants.APFEntityType;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants.APFHistoryStatus;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants.APFSyncMgmtTaskOperation;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants.APFSyncMgmtTaskStatus;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants.APFSyncProcessStatus;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APFSyncHistoryHandler {
	private static final Logger LOGGER = Logger.getLogger(APFSyncHistoryHandler.class.getName());

	/**
	 * Passes a null base row, so the account-linking value can only come from the UD row or the
	 * buffer row.
	 */
	public static Row getSyncHistoryDetailsRow(Long syncHistoryID, Long entityUniqueId,
			AccountLinking accountLinkingAttrib, List<AttribMapping> mappingAttributeDetails, Row syncBufferRow,
			Row udRow, APFHistoryStatus historyStatus, APFEntityType apfEntityType, String remarks) throws Exception {

		return getSyncHistoryDetailsRow(syncHistoryID, entityUniqueId, accountLinkingAttrib, mappingAttributeDetails,
				null, syncBufferRow, udRow, historyStatus, apfEntityType, remarks);
	}

	/**
	 * Builds a sync history details row for the given entity.
	 */
	public static Row getSyncHistoryDetailsRow(Long syncHistoryID, Long entityUniqueId,
			AccountLinking accountLinkingAttrib, List<AttribMapping> mappingAttributeDetails, Row syncBaseRow,
			Row syncBufferRow, Row udRow, APFHistoryStatus historyStatus, APFEntityType apfEntityType, String remarks)
			throws Exception {

		// The entity type is not checked here, but it is dereferenced by the first equals call
		// below, so it must be non-null as well.
		if (syncHistoryID == null || accountLinkingAttrib == null || mappingAttributeDetails == null) {
			throw new Exception("SyncHistoryID/accountLinkingAttribute/mappingAttributeDetails cannot be null");
		}

		// At least one source row must be given, because the account-linking value is read from
		// one of them.
		if (udRow == null && syncBufferRow == null && syncBaseRow == null) {
			throw new Exception("Sync Base row cannot be empty");
		}

		// Only USER and GROUP choose a table name.
		String tableName = null;

		if (apfEntityType.equals(APFEntityType.USER)) {
			tableName = "APFAppUserSyncHistoryDetails";
		} else if (apfEntityType.equals(APFEntityType.GROUP)) {
			tableName = "APFAppGroupSyncHistoryDetails";
		}

		Row row = new Row(tableName);

		row.set("SYNC_HISTORY_ID", syncHistoryID);

		// The entity ID goes to a key column that depends on the type, and remarks is written only
		// on USER rows.
		if (entityUniqueId != null) {

			if (apfEntityType.equals(APFEntityType.USER)) {

				row.set("SYNC_REVIEW_RESULT_ID", entityUniqueId);
				row.set("Remarks", remarks);
			} else if (apfEntityType.equals(APFEntityType.GROUP)) {
				row.set("DISCOVERED_GROUP_ID", entityUniqueId);
			}
		}

		APFAttributeDTO udAccLinkAttrib = accountLinkingAttrib.getUdAttribute();
		APFAttributeDTO appAccLinkAttrib = accountLinkingAttrib.getAppAttribute();

		// Prefer the UD row value, then the buffer row, then the base row
		Object appAccLinkAttribValue = null;
		if (udRow != null) {
			// The UD row is read with the UD-side column name, while the buffer and base rows are
			// read with the app-side column name.
			appAccLinkAttribValue = udRow.get(udAccLinkAttrib.getAttributeColumnName());
		} else if (syncBufferRow != null) {
			appAccLinkAttribValue = syncBufferRow.get(appAccLinkAttrib.getAttributeColumnName());
			// The base row is only a fallback for a null buffer value; for example, if the buffer
			// value is null and the base row holds 42, the value becomes 42.
			if (appAccLinkAttribValue == null && syncBaseRow != null) {
				appAccLinkAttribValue = syncBaseRow.get(appAccLinkAttrib.getAttributeColumnName());
			}
		} else if (syncBaseRow != null) {
			appAccLinkAttribValue = syncBaseRow.get(appAccLinkAttrib.getAttributeColumnName());
		}

		// The target table's column list filters the mappings, so only UD columns that exist in
		// that history table are written.
		TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
		List<String> historyColumns = tableDefinition.getColumnNames();

		for (AttribMapping mapping : mappingAttributeDetails) {
			APFAttributeDTO udMappedAttribModel = mapping.getUdAttribute();

			if (!historyColumns.contains(udMappedAttribModel.getAttributeColumnName())) {
				continue;
			}

			APFAttributeDTO linkedAttribModel = mapping.getLinkAppAttribute();

			String columnName = linkedAttribModel.getAttributeColumnName();

			Object value = null;

			// Mapped values come only from the buffer row; without one, each mapped column that is
			// kept is set to null.
			if (syncBufferRow != null) {
				value = syncBufferRow.get(columnName);
			}

			row.set(udMappedAttribModel.getAttributeColumnName(), value);
		}

		// This is set after the loop, so it replaces any mapped value for the same column; the
		// value is stored as its toString form, for example a Long 42 becomes "42".
		row.set(udAccLinkAttrib.getAttributeColumnName(),
				appAccLinkAttribValue != null ? appAccLinkAttribValue.toString() : null);
		row.set("STATUS", historyStatus.getStatusCode());

		// The row is only built here; the caller must add it to the database.
		return row;
	}

	/**
	 * Bulk update for the Sync History Details table
	 */
	@SuppressWarnings("rawtypes")
	public static void updateSyncHistoryDetails(Long syncHistoryId, List updateIds, APFHistoryStatus status,
			APFEntityType apfEntityType) throws Exception {

		try {
			String tableName = null;
			Criteria updateCriteria = null;

			// The table and the key column are chosen by the entity type's name string, "user" or
			// "group".
			if (apfEntityType.getEntityTypeName().equals("user")) {
				tableName = "APFAppUserSyncHistoryDetails";
				// The IN list matches entity IDs and is joined by AND with the history ID, so only
				// rows of this sync run change.
				updateCriteria = new Criteria(Column.getColumn(tableName, "SYNC_REVIEW_RESULT_ID"),
						updateIds.toArray(), QueryConstants.IN);
			} else if (apfEntityType.getEntityTypeName().equals("group")) {
				tableName = "APFAppGroupSyncHistoryDetails";
				updateCriteria = new Criteria(Column.getColumn(tableName, "DISCOVERED_GROUP_ID"), updateIds.toArray(),
						QueryConstants.IN);
			}

			UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
			Criteria criteria = new Criteria(Column.getColumn(tableName, "SYNC_HISTORY_ID"), syncHistoryId,
					QueryConstants.EQUAL).and(updateCriteria);
			updateQuery.setCriteria(criteria);
			updateQuery.setUpdateColumn("STATUS", status.getStatusCode());
			// One update statement sets STATUS on every matching row.
			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			// The failure is logged and then rethrown, wrapped, so the caller still sees it.
			LOGGER.log(Level.INFO, "Exception while updating sync history status for syncHistoryID=" + syncHistoryId,
					e);
			throw new Exception("Exception while updating sync history status for syncHistoryID=" + syncHistoryId, e);
		}
	}

	/**
	 * To get number of history details entry for specified status
	 */
	public static int getTotalEntityCountForSyncHistoryStatus(String appEntityHistoryTable, Long syncHistoryID,
			APFHistoryStatus status) {

		// The caller supplies the table name, for example the one returned by
		// getSyncHistoryDetailsTableName.
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(appEntityHistoryTable));
		Criteria criteria = new Criteria(Column.getColumn(appEntityHistoryTable, "SYNC_HISTORY_ID"), syncHistoryID,
				QueryConstants.EQUAL).and(Column.getColumn(appEntityHistoryTable, "STATUS"), status.getStatusCode(),
						QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		// A single column is enough, since only the number of rows matching both the history ID
		// and the status is needed.
		selectQuery.addSelectColumn(Column.getColumn(appEntityHistoryTable, "HISTORY_DETAILS_ID"));

		return DBUtil.getUnmodifiedQueryCount(selectQuery);
	}

	public static void createNewSyncProcessVsMgmtTaskEntry(Long taskId, Long syncProcessId, Long sourceAppConfigId,
			Long appEntityId, String managementID, String callbackClass, APFSyncMgmtTaskOperation operation) {
		try {
			DataObject dataObject;
			// The single row is placed in a new DataObject and saved with one add call.
			dataObject = CommonUtil.getPersistence().constructDataObject();

			Row row = new Row("APFSyncProcessVsMgmtTaskDetails");
			row.set("SYNC_PROCESS_ID", syncProcessId);
			row.set("TASK_ID", taskId);
			row.set("MANAGEMENT_ID", managementID);
			row.set("APP_CONFIG_ID", sourceAppConfigId);
			row.set("SYNC_CALLBACK_CLASS", callbackClass);
			row.set("APP_ENTITY_ID", appEntityId);
			// Both the task status and the process status begin as RUNNING.
			row.set("TASK_STATUS", APFSyncMgmtTaskStatus.RUNNING.getStatusCode());
			row.set("SYNC_PROCESS_STATUS", APFSyncProcessStatus.RUNNING.getStatusCode());
			row.set("OPERATION", operation.getOperationCode());
			dataObject.addRow(row);

			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,
					"Exception while adding APFSyncProcessVsMgmtTaskDetails Row for syncProcessID=" + syncProcessId, e);
		}

	}

	/**
	 * Sets both status columns on every row with this task ID; errors are logged and not thrown.
	 */
	public static void updateMgmtTaskStatus(Long taskId, APFSyncMgmtTaskStatus status,
			APFSyncProcessStatus processStatus) {

		try {
			UpdateQuery updateQuery = new UpdateQueryImpl("APFSyncProcessVsMgmtTaskDetails");
			Criteria updateCriteria = new Criteria(Column.getColumn("APFSyncProcessVsMgmtTaskDetails", "TASK_ID"),
					taskId, QueryConstants.EQUAL);
			updateQuery.setCriteria(updateCriteria);
			updateQuery.setUpdateColumn("TASK_STATUS", status.getStatusCode());
			updateQuery.setUpdateColumn("SYNC_PROCESS_STATUS", processStatus.getStatusCode());

			CommonUtil.getPersistence().update(updateQuery);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "exception while updating APFSyncProcessVsMgmtTaskDetails for taskID=" + taskId,
					e);
		}
	}

	/**
	 * To fetch the sync process details from Task ID
	 */
	public static DataObject getsyncDetailsFromTaskID(Long taskId) throws Exception {
		SelectQuery query = new SelectQueryImpl(new Table("APFSyncHistory"));
		// Inner joins chain APFSyncHistory to APFSyncHistoryVsAppEntity by SYNC_HISTORY_ID, then
		// to the task table by SYNC_PROCESS_ID, so only histories with a task row for this ID are
		// returned.
		query.addJoin(new Join("APFSyncHistory", "APFSyncHistoryVsAppEntity", new String[] { "SYNC_HISTORY_ID" },
				new String[] { "SYNC_HISTORY_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("APFSyncHistoryVsAppEntity", "APFSyncProcessVsMgmtTaskDetails",
				new String[] { "SYNC_PROCESS_ID" }, new String[] { "SYNC_PROCESS_ID" }, Join.INNER_JOIN));
		query.setCriteria(
				new Criteria(Column.getColumn("APFSyncProcessVsMgmtTaskDetails", "TASK_ID"), taskId, QueryConstants.EQUAL));
		// Every column of all three joined tables is selected, so the returned DataObject holds
		// full rows of each.
		query.addSelectColumn(Column.getColumn("APFSyncProcessVsMgmtTaskDetails", "*"));
		query.addSelectColumn(Column.getColumn("APFSyncHistory", "*"));
		query.addSelectColumn(Column.getColumn("APFSyncHistoryVsAppEntity", "*"));
		return CommonUtil.getPersistence().get(query);
	}

	/**
	 * Loads the entity by ID through APFAppEntity and maps its type to a history table; any other
	 * type gives null, and errors from the lookup propagate.
	 */
	public static String getSyncHistoryDetailsTableName(Long appEntityId) throws Exception {
		APFAppEntity appEntity = new APFAppEntity(appEntityId);

		switch (appEntity.getEntityType()) {
		case USER:
			return "APFAppUserSyncHistoryDetails";
		case GROUP:
			return "APFAppGroupSyncHistoryDetails";

		default:
			return null;
		}
	}
}
