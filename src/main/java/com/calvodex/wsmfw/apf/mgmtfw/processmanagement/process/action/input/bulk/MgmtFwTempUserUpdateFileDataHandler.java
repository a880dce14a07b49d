/*
 * Builds pending action-entity rows from a serialized file of entity details, choosing every table
 * through the action's object type. getMgmtTaskDataObject loads the task, the action's entity
 * table and the execution tables for an action execution. On retry it also joins the entity-map
 * table and keeps only rows whose STATUS is ERROR. getDataForAction derives the storage key from
 * that data. handleInputData reads the stored objects, adds one PENDING row per entity, records
 * the count and persists the rows.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.bulk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.constants.MgmtFwResponseConstants;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwActionManager;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwProcessAction;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.MgmtFwInputDataHandler;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class MgmtFwTempUserUpdateFileDataHandler implements MgmtFwInputDataHandler<String, String> {

    /**
     * Set once by getTaskId and reused for every later call on this instance.
     */
    private Long taskId;

    /**
     * Only the first call reads TASK_ID from the first MgmtFwTask row; after that the cached value
     * is returned.
     */
    private Long getTaskId(DataObject dataObject) throws DataAccessException {

        if(taskId==null) {
            Row row = dataObject.getFirstRow("MgmtFwTask");
            taskId = (Long) row.get("TASK_ID");
        }
        return taskId;
    }

    /**
     * Lists the tables to fetch and restricts them to the given action execution. The entity table
     * comes from the action, using its AAA flag with false.
     */
    private DataObject getMgmtTaskDataObject(Long actionExecId, MgmtFwProcessAction action, boolean isRetry) {
        try {
            List<String> tables = new ArrayList<>();
            tables.add("MgmtFwTask");
            tables.add(action.getTableNameByObjectType(action.isAAAEntities(),false));
            tables.add("MgmtFwProcessExecution");
            tables.add("MgmtFwSubProcessExecution");
            tables.add("MgmtFwActionExecution");

            Criteria criteria =new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), actionExecId, QueryConstants.EQUAL);
            // On retry the entity-map table is added, and only rows whose STATUS equals ERROR are
            // kept, so only entities that failed before are picked up.
            if(isRetry) {
                tables.add(action.getTableNameByObjectType(action.isAAAEntities(), true));
                criteria = criteria.and(new Criteria(Column.getColumn(action.getTableNameByObjectType(action.isAAAEntities(), true), "STATUS"), MgmtFwResponseConstants.ResponseStatus.ERROR, QueryConstants.EQUAL));
            }
            // The persistence layer fetches rows from the listed tables that match the combined
            // criteria.
            DataObject dataObject = CommonUtil.getPersistence().get(tables, criteria);
            return dataObject;
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Error while retrieving the taskId.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }

    /**
     * Looks up the entity in the action's entity table and queues a PENDING row for it in the
     * action's entity-map table.
     */
    private void updateActionEntityMap(DataObject dataObject, DataObject actionUsersDO, MgmtFwProcessAction action, Long actionExecId, String actionEntityMapTable, Long mgmtFwUniqueId) {
        try {
            // For AAA entities the match is on the action's object-type identifier column;
            // otherwise it is on UNIQUE_ID.
            Criteria criteria = new Criteria(Column.getColumn(action.getTableNameByObjectType(action.isAAAEntities(), false), action.isAAAEntities() ? action.getObjectTypeIdentifier() :  "UNIQUE_ID"), mgmtFwUniqueId, QueryConstants.EQUAL);
            Row userRow = dataObject.getRow(action.getTableNameByObjectType(action.isAAAEntities(), false), criteria);

            Row row = new Row(action.getTableNameByObjectType(action.isAAAEntities(), true)) {{
                // UNIQUE_ID is copied only for entities that are not AAA entities; USER_ID and
                // APP_INSTANCE_ID come from the matched row in both cases.
                if(!action.isAAAEntities())
                    this.set("UNIQUE_ID", userRow.get("UNIQUE_ID"));
                this.set("USER_ID", userRow.get("USER_ID"));
                this.set("APP_INSTANCE_ID", userRow.get("APP_INSTANCE_ID"));
                this.set("ACTION_EXEC_ID", actionExecId);
                this.set("APP_INSTANCE_ID", userRow.get("APP_INSTANCE_ID"));
                this.set("STATUS", MgmtFwResponseConstants.ResponseStatus.PENDING.name());
                this.set("MESSAGE", MgmtFwResponseConstants.Constants.PENDING.getDescription());
            }};

            actionUsersDO.addRow(row);
        } catch (DataAccessException e) {
                // A database error is only printed; the method returns without adding a row for
                // this entity.
                e.printStackTrace();
        }
    }

    /**
     * Uses the retry-aware lookup and returns a key of the form
     * "TASK_INPUT_DATA_<appInstance>_<taskId>", for example "TASK_INPUT_DATA_7_42".
     */
    @Override
    public String getDataForAction(Long prevActionExecId, MgmtFwProcessAction action, Long actionExecId, Boolean isRetry) {
        try {
            DataObject dataObject = getMgmtTaskDataObject(actionExecId, action, isRetry);

            if(dataObject.isEmpty()) {
                throw new MgmtFwException.DBError("Error while retrieving the taskId.", MgmtFwException.DBError.ErrorType.DATABASE_QUERY_ERROR);
            }

            Long taskId = getTaskId(dataObject);
            Long appConfigId = dataObject.getFirstRow("MgmtFwSubProcessExecution").getLong("APP_INSTANCE_ID");


            return "TASK_INPUT_DATA_" + appConfigId + "_" + taskId;
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Error while retrieving the taskId.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR);
        }
    }

    @Override
    public String handleInputData(MgmtFwProcessAction action, Long actionExecId, String inputData) {
        try {
            // Always uses the lookup without the retry filter, so every entity row of the action's
            // entity table is available for matching.
            DataObject dataObject = getMgmtTaskDataObject(actionExecId, action, false);

            // Construct a new data-object to store entity-related user details
            DataObject actionUsersDO = CommonUtil.getPersistence().constructDataObject();
            long objectCount =0L;
            // The storage key is resolved to a stream, and both streams are closed when this block
            // exits.
            try (InputStream inputStream = new BufferedInputStream(APFDataStorageUtil.readInputStream(inputData)); ObjectInputStream objectInputStream = new ObjectInputStream(inputStream)) {
                if (inputStream == null) {
                    throw new MgmtFwException.DataError("Cannot read details from DFS", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
                }

                try {
                    // Iterate over the objects to extract entity-related details
                    Object object;
                    // The loop ends on a null object or on the EOFException thrown after the last
                    // object.
                    while ((object = objectInputStream.readObject()) != null) {
                        if (object instanceof MgmtFwEntityDetails) {
                            MgmtFwEntityDetails entityDetails = (MgmtFwEntityDetails) object;
                            // Each entity-details object adds one row; objects of other types are
                            // skipped and not counted.
                            updateActionEntityMap(dataObject, actionUsersDO, action, actionExecId, action.getTableNameByObjectType(action.isAAAEntities(), true), entityDetails.getMgmtEntityUniqueId());
                            objectCount++;
                        }
                    }
                } catch (EOFException e) {
                    // Do nothing; reached the end of file
                }
            }

            // The object count is stored before the queued rows are persisted in one add.
            MgmtFwActionManager.updateAssociatedObjectsCount(actionExecId,objectCount);

            // Add the data to the database;
            CommonUtil.getPersistence().add(actionUsersDO);
            return inputData;
        } catch (Exception e) {
            // Every exception raised while handling the input is wrapped in a DataError that keeps
            // the cause.
            throw new MgmtFwException.DataError("Exception while handling input-data for management action.",
                    MgmtFwException.DataError.ErrorType.DATA_HANDLING_ERROR, e);
        }
    }
}
