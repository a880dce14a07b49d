/*
 * Serialises entity attribute maps for one task into a storage-backed object stream. The
 * constructor opens the stream immediately under a name derived from the app config and task ids.
 * writeObject appends one MgmtFwEntityDetails per call, and safeClose ends the stream; getFileName
 * lets a reader locate the same data.
 */
package com.calvodex.wsmfw.apf.mgmtfw.utils.group;

import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.exceptions.MgmtFwException;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

public class MgmtFwGroupDataFileHandler {

    private Long taskId;
    private Long appConfigId;
    private String fileName;
    private ObjectOutputStream objectStream;

    public MgmtFwGroupDataFileHandler(Long taskId, Long appConfigId) throws Exception {
        this.taskId = taskId;
        this.appConfigId = appConfigId;
        openObjectStream();
    }

    private void openObjectStream() throws IOException {
        // For appConfigId 7 and taskId 42 the name is TASK_INPUT_DATA_7_42, so each id pair maps
        // to one stored object.
        fileName = "TASK_INPUT_DATA_" + appConfigId + "_" + this.taskId;
        JSONObject additionalObjectInfo = new JSONObject();
        // A ttl of 3600 is handed to the storage layer along with the stream request.
        additionalObjectInfo.put("ttl", 3600);
        OutputStream outputStream = APFDataStorageUtil.getOutputStream(fileName,additionalObjectInfo);
        // A null stream from storage becomes a RuntimeException, so a constructed handler never
        // has an unset objectStream.
        if (Objects.isNull(outputStream)) {
            throw new RuntimeException("Error while opening output stream.");
        }
        this.objectStream = new ObjectOutputStream(outputStream);
    }

    public void writeObject(Long uniqueId, Map<String, Object> attributeMap) throws Exception {
        try {
            MgmtFwEntityDetails objectDetails = new MgmtFwEntityDetails(uniqueId, null, appConfigId, attributeMap);
            objectStream.writeObject(objectDetails);
        } catch (Exception e) {
            // Any failure surfaces as a DataError wrapping the cause, including a write after
            // safeClose has cleared the stream.
            throw new MgmtFwException.DataError("Error while writing group data to file.",MgmtFwException.DataError.ErrorType.DATA_PROCESSING_ERROR,e);
        }
    }

    /**
     * Can be called more than once: a close failure is printed rather than thrown, and the field
     * is cleared either way, so later writes fail.
     */
    public void safeClose() {
        try {
            if (objectStream != null) {
                objectStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            objectStream = null;
        }
    }

    public String getFileName() {
        return fileName;
    }
}
