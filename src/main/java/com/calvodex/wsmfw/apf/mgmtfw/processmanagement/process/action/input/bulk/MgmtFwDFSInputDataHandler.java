/*
 * Loads the task and execution records for one action execution and derives the storage key of the
 * task's input. It then reads the serialized entities behind that key and, outside a retry,
 * records each of them as a pending action-entity row. getDataForAction sets the retry flag and
 * fills the cached data object, which handleInputData and getTaskId then reuse, and the first load
 * fixes the query for the life of the instance. On a retry, only entities whose earlier rows are
 * in error are returned, and nothing is written.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.bulk;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwResponseConstants;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwActionManager;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwDataTable;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwProcessAction;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.MgmtFwInputDataHandler;
import com.calvodex.wsmfw.apf.mgmtfw.utils.MgmtFwQueryGenerator;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * The {@code MgmtFwDFSInputDataHandler} class reads the input entities of a task
 * from DFS and maps them to the action execution.
 */
public class MgmtFwDFSInputDataHandler implements MgmtFwInputDataHandler<String, HashSet<MgmtFwEntityDetails>> {
	/**
	 * Filled from the first MgmtFwTask row on the first getTaskId call and returned unchanged
	 * afterwards.
	 */
	private Long taskId;
	/**
	 * Stays false until getDataForAction sets it; it decides both which rows the first load
	 * selects and whether handleInputData writes anything.
	 */
	protected boolean isRetry;

	/**
	 * Identifiers gathered from the action-entity rows of the loaded data object; when empty,
	 * handleInputData keeps every entity.
	 */
	private Set<Long> failedEntityIds = new HashSet<Long>();

	protected Long getTaskId(DataObject dataObject) throws DataAccessException {
		if (this.taskId == null) {
			Row row = dataObject.getFirstRow("MgmtFwTask");
			this.taskId = (Long) row.get("TASK_ID");
		}
		return this.taskId;
	}

	/**
	 * Adds to the set without clearing it, so repeated calls accumulate; a duplicate identifier is
	 * kept once.
	 */
	public void setFailedEntityIds(Iterator<Row> rows, String objectTypeIdentifier){
		while (rows.hasNext()) {
			this.failedEntityIds.add(rows.next().getLong(objectTypeIdentifier));
		}
	}

	public Set<Long> getFailedEntityIds() {
		return this.failedEntityIds;
	}

	/**
	 * Empty until the first successful load; afterwards every getMgmtTaskDataObject call returns
	 * this object, whatever actionExecId or retry flag it is given.
	 */
	private Optional<DataObject> inputDataObject = Optional.empty();

	protected DataObject getMgmtTaskDataObject(Long actionExecId, MgmtFwProcessAction action) {
		return getMgmtTaskDataObject(actionExecId, action, this.isRetry);
	}

	protected DataObject getMgmtTaskDataObject(Long actionExecId, MgmtFwProcessAction action, Boolean isRetry) {
		return inputDataObject.orElseGet(() -> {
			try{
				List<MgmtFwDataTable> dataTables = new ArrayList<MgmtFwDataTable>();
				dataTables.add(new MgmtFwDataTable("MgmtFwTask"));
				dataTables.add(new MgmtFwDataTable(action.getTableNameByObjectType(action.isAAAEntities(),false)));
				dataTables.add(new MgmtFwDataTable("MgmtFwProcessExecution"));
				dataTables.add(new MgmtFwDataTable("MgmtFwSubProcessExecution"));
				dataTables.add(new MgmtFwDataTable("MgmtFwActionExecution"));
				Criteria criteria = new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), actionExecId, 0);
				// On a retry the action-entity table joins the query and only its rows with STATUS
				// ERROR are kept, so the failed set holds just the entities to redo.
				if(isRetry) {
					dataTables.add(new MgmtFwDataTable(action.getTableNameByObjectType(action.isAAAEntities(),true)));
					criteria = criteria.and(new Criteria(Column.getColumn(action.getTableNameByObjectType(action.isAAAEntities(),true), "STATUS"), MgmtFwResponseConstants.ResponseStatus.ERROR, 0));
				}
				DataObject dataObject = CommonUtil.getPersistence().get(MgmtFwQueryGenerator.get(dataTables, criteria));
				// Fills the failed set from the same object that is then cached, so both describe
				// one load.
				setFailedEntityIds(dataObject.getRows(action.getTableNameByObjectType(action.isAAAEntities(),true)), action.getObjectTypeIdentifier());
				inputDataObject = Optional.of(dataObject);
				return dataObject;
			} catch(DataAccessException | MetaDataException e) {
				throw new MgmtFwException.DBError("Error while retrieving the taskId.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR, e);
			}
		});
	}

	@Override
	public String getDataForAction(Long prevActionExecId, MgmtFwProcessAction action, Long actionExecId, Boolean isRetry)  {
		this.isRetry = isRetry;
		try {
			DataObject dataObject = getMgmtTaskDataObject(actionExecId, action, isRetry);
			if(dataObject.isEmpty()) {
				throw new MgmtFwException.DBError("Error while retrieving the taskId.", MgmtFwException.DBError.ErrorType.DATABASE_QUERY_ERROR);
			}
			Long taskId = getTaskId(dataObject);
			Long appConfigId = dataObject.getFirstRow("MgmtFwSubProcessExecution").getLong("APP_INSTANCE_ID");
			// For example, app instance 7 and task 42 give the key TASK_INPUT_DATA_7_42.
			return "TASK_INPUT_DATA_" + appConfigId + "_" + taskId;
		} catch (DataAccessException e) {
			throw new MgmtFwException.DBError("Error while retrieving the taskId.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR, e);
		}
	}


	/**
	 * Handle the raw data passed for a management action: the entities are read
	 * from DFS and, unless retrying, added to the action-entity map.
	 *
	 * @param action
	 *            Management action corresponding to data.
	 * @param actionExecId
	 *            ActionExecId of the action during which the data is ingested.
	 * @param inputData
	 *            DFS key of the entities subjected to this management action.
	 * @return Returns the entities read from the input data
	 */
	@Override
	public HashSet<MgmtFwEntityDetails> handleInputData(MgmtFwProcessAction action, Long actionExecId, String inputData){
		HashSet<MgmtFwEntityDetails> entityDetailsSet = new HashSet<>();
		long objectCount = 0;
		try {
			DataObject dataObject = getMgmtTaskDataObject(actionExecId, action);
			DataObject actionUsersDO = CommonUtil.getPersistence().constructDataObject();
			try (InputStream inputStream = new BufferedInputStream(APFDataStorageUtil.readInputStream(inputData));
					ObjectInputStream objectInputStream = new ObjectInputStream(inputStream)) {
				if(inputStream != null) {
					// Objects are read one after another until a null object or the end of the
					// stream (EOFException) stops the loop; objects of other types are skipped.
					while (true) {
						try {
							Object object;
							if ((object = objectInputStream.readObject()) != null) {
								if (object instanceof MgmtFwEntityDetails) {
									MgmtFwEntityDetails entityDetails = (MgmtFwEntityDetails) object;
									// With an empty failed set every entity passes; otherwise only
									// those whose unique id is in it pass, e.g. ids {3, 5} keep
									// entities 3 and 5 and drop entity 4.
									if(getFailedEntityIds().isEmpty() || getFailedEntityIds().contains(entityDetails.getMgmtEntityUniqueId())) {
										// On a retry no row is built and the count is not raised,
										// but the entity is still returned.
										if(!isRetry) {
											updateActionEntityMap(dataObject, actionUsersDO, action, actionExecId, entityDetails.getMgmtEntityUniqueId());
											objectCount++;
										}
										entityDetailsSet.add(entityDetails);
									}
								}
							} else {
								break;
							}
						} catch (EOFException exception) {
							break;
						}
					}
				} else{
					throw new MgmtFwException.DataError("Cannot read details from DFS", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
				}
			}
			// The count update and the single insert of all gathered rows happen only after the
			// whole stream is read, so a failure while reading persists nothing from this call.
			if(!isRetry) {
				MgmtFwActionManager.updateAssociatedObjectsCount(actionExecId, objectCount);
				CommonUtil.getPersistence().add(actionUsersDO);
			}

		}catch(Exception e) {
			// Any failure, including a DBError from building a row, is rethrown as a DataError
			// with the cause attached.
			throw new MgmtFwException.DataError("Exception while handling input-data for management action.", MgmtFwException.DataError.ErrorType.DATA_HANDLING_ERROR, e);
		}  
		return entityDetailsSet;
	}

	/**
	 * Builds one PENDING action-entity row for an entity and adds it to actionUsersDO without
	 * persisting it; the caller saves the whole batch.
	 */
	protected void updateActionEntityMap(DataObject dataObject, DataObject actionUsersDO, MgmtFwProcessAction action, Long actionExecId, Long mgmtFwUniqueId) {
		try {
			// AAA entities are matched on the object-type identifier column, others on UNIQUE_ID,
			// against the numeric id.
			Criteria criteria = new Criteria(Column.getColumn(action.getTableNameByObjectType(action.isAAAEntities(),false), action.isAAAEntities()?action.getObjectTypeIdentifier():"UNIQUE_ID"), mgmtFwUniqueId, 0);
			Long appInstanceId = dataObject.getFirstRow("MgmtFwSubProcessExecution").getLong("APP_INSTANCE_ID");
			Row entityRow = dataObject.getRow(action.getTableNameByObjectType(action.isAAAEntities(), false), criteria);
			// Fallback: the identifier column is compared with the id's string form, e.g. 42
			// becomes "42".
			if(entityRow==null) {
				entityRow = dataObject.getRow(action.getTableNameByObjectType(action.isAAAEntities(), false), new Criteria(Column.getColumn(action.getTableNameByObjectType(action.isAAAEntities(), false), action.getObjectTypeIdentifier()), mgmtFwUniqueId.toString(), 0) );
			}
			final
			Row finalUserRow = entityRow;
			// The row is filled in an instance initializer of an anonymous Row subclass, and
			// UNIQUE_ID is copied only for non-AAA entities. If neither lookup found a row,
			// reading finalUserRow fails and surfaces as a DBError.
			Row row = new Row(action.getTableNameByObjectType(action.isAAAEntities(), true)) {
				{
					if(!action.isAAAEntities()){
						set("UNIQUE_ID", finalUserRow.get("UNIQUE_ID"));
					}
					set(action.getObjectTypeIdentifier(), finalUserRow.get(action.getObjectTypeIdentifier()));
					set("APP_INSTANCE_ID", appInstanceId);
					set("ACTION_EXEC_ID", actionExecId);
					set("STATUS", MgmtFwResponseConstants.ResponseStatus.PENDING.name());
					set("MESSAGE", I18N.getInstance().getBundle().getString(MgmtFwResponseConstants.Constants.PENDING.getDescription()));
				}
			};
			actionUsersDO.addRow(row);
		} catch (Exception e) {
			throw new MgmtFwException.DBError("Error while updating the action-entity map.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR, e);
		}
	}

	public boolean isRetry() {
		return isRetry;
	}

}
