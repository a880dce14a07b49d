/*
 * Registers the entities listed in a serialized input file against one management action
 * execution. getMgmtTaskDataObject loads the task, task users, process, sub-process and action
 * execution rows for an action execution id. getDataForAction turns those rows into a storage key
 * built from the app instance and the task id. handleInputData opens the stream stored under that
 * key and builds one PENDING row per entity-details object. It then records how many objects were
 * found and persists all the rows in a single add.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.bulk;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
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
import java.util.List;

public class MgmtFwFileDataHandler implements MgmtFwInputDataHandler<String, String> {

    /**
     * Cached on the first getTaskId call and kept for the life of this handler instance.
     */
    private Long taskId;

    /**
     * Reads TASK_ID from the first MgmtFwTask row only while the cache is empty; later calls
     * return the cached id even when given a different data object.
     */
    Long getTaskId(DataObject dataObject) throws DataAccessException {

        if (taskId == null) {
            Row row = dataObject.getFirstRow("MgmtFwTask");
            taskId = (Long) row.get("TASK_ID");
        }
        return taskId;
    }

    /**
     * Loads the rows for one action execution. Each MgmtFwDataTable names a table and the columns
     * to select from it, and MgmtFwQueryGenerator combines them with the criteria into one select
     * query.
     */
    DataObject getMgmtTaskDataObject(Long actionExecId) {

        try {
            List<MgmtFwDataTable> dataTables = new ArrayList<>();

            dataTables.add(new MgmtFwDataTable("MgmtFwTask", new ArrayList() {{
                add("TASK_ID");
            }}));

            dataTables.add(new MgmtFwDataTable("MgmtFwTaskUsers", new ArrayList() {{
                add("UNIQUE_ID");
                add("USER_ID");
            }}));

            dataTables.add(new MgmtFwDataTable("MgmtFwProcessExecution", new ArrayList() {{
                add("EXEC_ID");
            }}));

            dataTables.add(new MgmtFwDataTable("MgmtFwSubProcessExecution", new ArrayList() {{
                add("SUB_PROCESS_EXEC_ID");
                add("APP_INSTANCE_ID");
            }}));

            dataTables.add(new MgmtFwDataTable("MgmtFwActionExecution", new ArrayList() {{
                add("ACTION_EXEC_ID");
            }}));

            // Restricts the result to the single action execution being processed.
            Criteria criteria = new Criteria(Column.getColumn("MgmtFwActionExecution", "ACTION_EXEC_ID"), actionExecId, QueryConstants.EQUAL);

            SelectQuery query = MgmtFwQueryGenerator.get(dataTables, new ArrayList(), criteria);

            // Execute query
            DataObject dataObject = CommonUtil.getPersistence().get(query);
            return dataObject;
        } catch (DataAccessException | MetaDataException e) {
            // Checked database and metadata failures are rethrown as an unchecked DBError that
            // keeps the cause.
            throw new MgmtFwException.DBError("Error while retrieving the taskId.",
                    MgmtFwException.DBError.ErrorType.DATABASE_ERROR, e);
        }
    }

    /**
     * Adds one PENDING row for an entity to actionUsersDO. The row links the matching task user's
     * UNIQUE_ID to the action execution and the sub-process app instance. Nothing is written to
     * the database here.
     */
    void updateActionEntityMap(DataObject dataObject, DataObject actionUsersDO, Long actionExecId, String actionEntityMapTable, Long uniqueId) {
        try {
            // Get the user associated with given unique-id
            Row userRow = dataObject.getRow("MgmtFwTaskUsers", new Criteria(Column.getColumn("MgmtFwTaskUsers", "UNIQUE_ID"), uniqueId, QueryConstants.EQUAL));

            // If no UNIQUE_ID matches, the id is compared as text with USER_ID; for example, id
            // 1005 first tries UNIQUE_ID = 1005 and then USER_ID = "1005".
            if (userRow == null) {
                // Fall back to matching the given unique-id against the user-id column
                userRow = dataObject.getRow("MgmtFwTaskUsers", new Criteria(Column.getColumn("MgmtFwTaskUsers", "USER_ID"), uniqueId.toString(), QueryConstants.EQUAL));
            }

            // Copied into an effectively final local so the anonymous Row initializer below can
            // read it.
            Row finalUserRow = userRow;
            Row row = new Row(actionEntityMapTable) {{
                this.set("UNIQUE_ID", finalUserRow.get("UNIQUE_ID"));
                this.set("ACTION_EXEC_ID", actionExecId);
                // Taken from the first sub-process execution row, so every row built for one
                // action execution gets the same app instance.
                this.set("APP_INSTANCE_ID", dataObject.getFirstRow("MgmtFwSubProcessExecution").get("APP_INSTANCE_ID"));
                this.set("STATUS", MgmtFwResponseConstants.ResponseStatus.PENDING.name());
                this.set("MESSAGE", MgmtFwResponseConstants.Constants.PENDING.getDescription());
            }};

            actionUsersDO.addRow(row);
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Error while updating the action-entity map.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR, e);
        }
    }

    /**
     * Returns the storage key that handleInputData later receives as inputData. An empty lookup
     * result is treated as a query error rather than yielding a key with missing ids.
     */
    @Override
    public String getDataForAction(Long prevActionExecId, MgmtFwProcessAction action, Long actionExecId, Boolean isRetry) {
        try {
            DataObject dataObject = getMgmtTaskDataObject(actionExecId);

            if (dataObject.isEmpty()) {
                throw new MgmtFwException.DBError("Error while retrieving the taskId.", MgmtFwException.DBError.ErrorType.DATABASE_QUERY_ERROR);
            }

            Long taskId = getTaskId(dataObject);
            Long appConfigId = dataObject.getFirstRow("MgmtFwSubProcessExecution").getLong("APP_INSTANCE_ID");

            // For example, app instance 7 and task 42 give "TASK_INPUT_DATA_7_42".
            return "TASK_INPUT_DATA_" + appConfigId + "_" + taskId;
        } catch (DataAccessException e) {
            throw new MgmtFwException.DBError("Error while retrieving the taskId.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR, e);
        }
    }

    /**
     * Reads the serialized objects stored under inputData and queues one action-entity row per
     * entity. It then stores the count and persists the rows, and returns the key unchanged.
     */
    @Override
    public String handleInputData(MgmtFwProcessAction action, Long actionExecId, String inputData) {
        try {
            DataObject dataObject = getMgmtTaskDataObject(actionExecId);

            // Construct a new data-object to store entity-related user details
            DataObject actionUsersDO = CommonUtil.getPersistence().constructDataObject();
            // Counts only MgmtFwEntityDetails objects, not every object read from the stream.
            long objectCount = 0L;
            // The storage key is resolved to a stream. Both streams are closed by
            // try-with-resources, even when reading fails.
            try (InputStream inputStream = new BufferedInputStream(APFDataStorageUtil.readInputStream(inputData)); ObjectInputStream objectInputStream = new ObjectInputStream(inputStream)) {
                if (inputStream == null) {
                    throw new MgmtFwException.DataError("Cannot read details from DFS", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
                }

                try {
                    // Iterate over the objects to extract entity-related details
                    Object object;
                    // Reading stops at a null object or, more usually, at the EOFException thrown
                    // past the last object.
                    while ((object = objectInputStream.readObject()) != null) {
                        // Objects of any other type are skipped and not counted.
                        if (object instanceof MgmtFwEntityDetails) {
                            MgmtFwEntityDetails entityDetails = (MgmtFwEntityDetails) object;
                            updateActionEntityMap(dataObject, actionUsersDO, actionExecId, action.getTableNameByObjectType(true), entityDetails.getMgmtEntityUniqueId());
                            objectCount++;
                        }
                    }
                } catch (EOFException e) {
                    // Do nothing; reached the end of file
                }
            }

            // The count is recorded before the collected rows are added to the database.
            MgmtFwActionManager.updateAssociatedObjectsCount(actionExecId, objectCount);
            // Add the data to the database;
            CommonUtil.getPersistence().add(actionUsersDO);
            return inputData;
        } catch (Exception e) {
            // Any failure, including a DBError from the lookup, is rethrown as a DataError with
            // the original cause.
            throw new MgmtFwException.DataError("Exception while handling input-data for management action.",
                    MgmtFwException.DataError.ErrorType.DATA_HANDLING_ERROR, e);
        }
    }
}
