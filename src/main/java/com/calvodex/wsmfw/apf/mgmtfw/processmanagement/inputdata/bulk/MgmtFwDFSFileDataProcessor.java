/*
 * Reads one stored file, named by the request's input data, as a stream of serialized
 * MgmtFwEntityDetails and adds one task row per object to a single DataObject. When isAAAUsers is
 * false and an object has no unique id, it takes the generated UNIQUE_ID of its new row. A copy
 * carrying that id is written to TASK_INPUT_DATA_<appConfigId>_<taskId>. Read failures become a
 * DataError with the cause attached.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.bulk;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.Management;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.interfaces.MgmtFwInputDataProcessor;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.utils.MgmtFwDataProcessorUtils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Collections;

public class MgmtFwDFSFileDataProcessor implements MgmtFwInputDataProcessor {

    @Override
    public void processInputData(Long taskId, Management mgmtObj, MgmtFwTaskRequest taskRequest) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            String taskEntityMapTable = mgmtObj.getTableNameByObjectType(taskRequest.isAAAUsers());
            Object inputData = taskRequest.getInputData();
            String fileName = (String) inputData;
            // A null stream is reported as a DataError instead of reaching the reader.
            try (InputStream inputStream = APFDataStorageUtil.readInputStream(fileName)) {
                if (inputStream == null) {
                    throw new MgmtFwException.DataError("Cannot read details from DFS", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
                }
                try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                     ObjectInputStream objectInputStream = new ObjectInputStream(bufferedInputStream)) {
                    Object object = null;
                    // The loop ends at EOFException when the data runs out, or at a null object.
                    // Other object types are skipped.
                    while ((object = objectInputStream.readObject()) != null) {
                        if (object instanceof MgmtFwEntityDetails) {
                            MgmtFwEntityDetails entityDetails = (MgmtFwEntityDetails) object;
                            Row row = new Row(taskEntityMapTable);
                            row.set("TASK_ID", taskId);
                            row.set("APP_INSTANCE_ID", taskRequest.getSourceConfigId());
                            // With no unique id the identifier column is left unset.
                            if (entityDetails.getMgmtEntityUniqueId() != null) {
                                row.set(mgmtObj.getObjectTypeIdentifier(), entityDetails.getMgmtEntityUniqueId().toString());
                            }
                            dataObject.addRow(row);
                            // Generated values are filled only after the row is added, so
                            // UNIQUE_ID is readable on the next line. Example: an object with no
                            // unique id, app config id 9, in task 42, gets its new row's
                            // UNIQUE_ID. Details with that id and the same app entity id, config
                            // id and attribute map are then written to TASK_INPUT_DATA_9_42.
                            if (!taskRequest.isAAAUsers() && entityDetails.getMgmtEntityUniqueId() == null) {
                                DataAccess.fillGeneratedValues(dataObject);
                                Long uniqueId = row.getLong("UNIQUE_ID");
                                MgmtFwEntityDetails newEntityDetails = new MgmtFwEntityDetails(uniqueId, entityDetails.getAppEntityUniqueId(), entityDetails.getAppConfigId(), entityDetails.getAttributeMap());
                                MgmtFwDataProcessorUtils.writeEntityDetailsToFile("TASK_INPUT_DATA_" + entityDetails.getAppConfigId() + "_" + taskId, Collections.singleton(newEntityDetails));
                            }
                        }
                    }
                }  catch (EOFException e) {
                    //User Data DFS container is completely read
                }
                // Persisted only after the whole file is read; an IOException or
                // ClassNotFoundException skips this, so no rows are added and an error is raised.
                CommonUtil.getPersistence().add(dataObject);
            } catch (IOException | ClassNotFoundException e) {
                // Wrapping keeps the IOException or ClassNotFoundException as the cause.
                throw new MgmtFwException.DataError("Cannot read details from DFS", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR, e);
            }
        } catch (Exception e) {
            throw new MgmtFwException.DataError("Error while processing input data.", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR, e);
        }
    }
}
