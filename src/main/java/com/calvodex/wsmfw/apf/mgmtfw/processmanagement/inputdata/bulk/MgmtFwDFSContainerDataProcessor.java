/*
 * Reads every entry of the stored container named by the request's input data and turns each
 * serialized MgmtFwEntityDetails into a task row. Entries are handled one by one, each with its
 * own DataObject, so an entry's rows are persisted as soon as it has been read. An entry that
 * fails with IOException or ClassNotFoundException is skipped. Other failures end the task as a
 * DataError carrying the cause.
 */
package com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.bulk;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.mgmtfw.api.MgmtFwTaskRequest;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.Management;
import com.calvodex.wsmfw.apf.mgmtfw.processmanagement.inputdata.interfaces.MgmtFwInputDataProcessor;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.List;

public class MgmtFwDFSContainerDataProcessor implements MgmtFwInputDataProcessor {

    @Override
    public void processInputData(Long taskId, Management mgmtObj, MgmtFwTaskRequest taskRequest) {
        InputStream dataInputStream = null;
        try {
            String taskEntityMapTable = mgmtObj.getTableNameByObjectType(taskRequest.isAAAUsers());
            Object inputData = taskRequest.getInputData();
            String fileName = (String) inputData;
            // A null key list is an error, while an empty list adds nothing and returns normally.
            List<String> dataInputList = APFDataStorageUtil.getAllKeysFromBucket(fileName);
            if (dataInputList == null) {
                throw new MgmtFwException.DataError("No inputStream inside container", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
            }
            for (String dataInput : dataInputList) {
                DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
                dataInputStream = APFDataStorageUtil.getDataFromBucket(fileName, dataInput);
                // The try-with-resources closes this entry's stream before the next key is
                // fetched. A null stream raises DataError.
                try (InputStream inputStream = dataInputStream) {
                    if (inputStream == null) {
                        throw new MgmtFwException.DataError("Cannot read details from DFS", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR);
                    }
                    try (BufferedInputStream bufferedInputStream = new BufferedInputStream(dataInputStream);
                         ObjectInputStream objectInputStream = new ObjectInputStream(bufferedInputStream)) {
                        Object object = null;
                        // Reading stops at the end of the serialized data through EOFException, or
                        // at a null object. Objects of any other type are ignored.
                        while ((object = objectInputStream.readObject()) != null) {
                            if (object instanceof MgmtFwEntityDetails) {
                                MgmtFwEntityDetails entityDetails = (MgmtFwEntityDetails) object;
                                Row row = new Row(taskEntityMapTable);
                                row.set("TASK_ID", taskId);
                                row.set("APP_INSTANCE_ID", taskRequest.getSourceConfigId());
                                // Without a unique id the identifier column stays unset, but the
                                // row is still added.
                                if (entityDetails.getMgmtEntityUniqueId() != null) {
                                    row.set(mgmtObj.getObjectTypeIdentifier(), entityDetails.getMgmtEntityUniqueId().toString());
                                }
                                dataObject.addRow(row);
                            }
                        }
                    } catch (EOFException e) {
                        //User Data DFS container is completely read
                    }
                    // An IOException other than end of data jumps past this add. That entry's rows
                    // are dropped, while rows from entries already added stay.
                    CommonUtil.getPersistence().add(dataObject);
                } catch (IOException | ClassNotFoundException e) {
                    continue;
                }
            }
        } catch (Exception e) {
            throw new MgmtFwException.DataError("Error while processing input data.", MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR, e);
        }
    }
}
