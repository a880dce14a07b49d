package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.input.bulk;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwActionManager;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.process.action.MgmtFwProcessAction;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.List;

/**
 * The {@code MgmtFwContainerDataHandler} class loads the entities stored in a
 * storage container into the action-entity map of an action execution.
 */
public class MgmtFwContainerDataHandler extends MgmtFwFileDataHandler {

	/**
	 * Handle the raw data passed for a management action: every entity stored
	 * in the container is added to the action-entity map.
	 * 
	 * @param action
	 *            Management action corresponding to data.
	 * @param actionExecId
	 *            ActionExecId of the action during which the data is ingested.
	 * @param inputData
	 *            Key of the container holding the entities subjected to this management action.
	 * @return Returns the container key passed as input
	 */
	@Override
	public String handleInputData(MgmtFwProcessAction action, Long actionExecId, String inputData) {
		// Each key in the container holds its own stream of serialized objects. Every key is read
		// in turn.
		try {

			// fetches data from dfs, split and load to DB individually
			List<String> dataList = APFDataStorageUtil.getAllKeysFromBucket(inputData);

			DataObject dataObject = getMgmtTaskDataObject(actionExecId);

			DataObject actionUsersDO = CommonUtil.getPersistence().constructDataObject();
			long objectCount = 0;

			// A container that returns no key list fails the action. An empty list is accepted and
			// records a count of 0.
			if(dataList == null){
				throw new MgmtFwException.DataError("No inputStream inside container", MgmtFwException.DataError.ErrorType.DATA_HANDLING_ERROR);
			}
			for (String data : dataList){
				InputStream dataInputStream = APFDataStorageUtil.getDataFromBucket(inputData, data);
				try (InputStream inputStream = new BufferedInputStream(dataInputStream);
					 ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);) {
					// Reading a key stops at a null object or at end of stream. Objects that are
					// not MgmtFwEntityDetails are skipped and not counted.
					while (true) {
						try {
							Object object;
							if ((object = objectInputStream.readObject()) != null) {
								if (object instanceof MgmtFwEntityDetails) {
									MgmtFwEntityDetails entityDetails = (MgmtFwEntityDetails) object;
									updateActionEntityMap(dataObject, actionUsersDO, actionExecId, action.getTableNameByObjectType(true), entityDetails.getMgmtEntityUniqueId());
									objectCount++;
								}
							} else {
								break;
							}
						} catch (EOFException exception) {
							break;
						}
					}
				}
			}
			// Rows are added in one call, only after every key has been read. A failure while
			// reading any key therefore persists none of them.
			MgmtFwActionManager.updateAssociatedObjectsCount(actionExecId, objectCount);
			CommonUtil.getPersistence().add(actionUsersDO);
			return inputData;

		} catch(Exception e) {
			throw new MgmtFwException.DataError("Exception while handling input-data for management action.", MgmtFwException.DataError.ErrorType.DATA_HANDLING_ERROR, e);
		}
	}

	/**
	 * Derives the container key from the task id, e.g. task 42 gives "task-input-42". An empty
	 * task data object is a query error.
	 */
	@Override
	public String getDataForAction(Long prevActionExecId, MgmtFwProcessAction action, Long actionExecId, Boolean isRetry)  {
		try {
			DataObject dataObject = getMgmtTaskDataObject(actionExecId);
			if(dataObject.isEmpty()) {
				throw new MgmtFwException.DBError("Error while retrieving the taskId.", MgmtFwException.DBError.ErrorType.DATABASE_QUERY_ERROR);
			}
			Long taskId = getTaskId(dataObject);
			return "task-input-" + taskId;
		} catch (DataAccessException e) {
			throw new MgmtFwException.DBError("Error while retrieving the taskId.", MgmtFwException.DBError.ErrorType.DATABASE_ERROR, e);
		}
	}

}
