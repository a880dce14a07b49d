/*
 * Reads the files a management task leaves behind and loads them into public fields for callback
 * handlers. Each file holds Java-serialized objects read one by one until end of stream: success
 * records map management-entity IDs to application unique IDs, failure records give failed
 * management-entity IDs, entity-detail records give attribute maps, and metadata records give JSON
 * from which a small set of account properties is derived. For create operations the input is a
 * bucket whose every key is read in turn; other operations read one stream. Read errors are logged
 * and whatever was gathered, or an empty collection, is returned, so callers never see an
 * exception.
 */
package com.calvodex.wsmfw.apf.sync.service.dataprocessing.entity.ud_provisioning.callbacks;

import com.calvodex.wsmfw.apf.acf.util.storage.APFDataStorageUtil;
import com.calvodex.wsmfw.apf.common.exception.APFException;
import com.calvodex.wsmfw.apf.mgmtfw.common.MgmtFwEntityDetails;
import com.calvodex.wsmfw.apf.mgmtfw.common.dto.MgmtFwAppUniqueIdVsMetaData;
import com.calvodex.wsmfw.apf.mgmtfw.common.dto.MgmtFwEntityIdVsAppUniqueId;
import com.calvodex.wsmfw.apf.sync.constants.SyncConstants;
import com.calvodex.wsmfw.apf.sync.util.APFSyncUtil;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFBaseCallbackAction {

    /**
     * Management-entity unique ID to application unique ID, filled by readDataFromFiles.
     */
    public HashMap<Long, String> succeedUniqueIdVsZuidMap;

    /**
     * Management-entity unique IDs reported as failed, in file order and with duplicates kept.
     */
    public List<Long> failedUniqueIDList;

    /**
     * Management-entity unique ID to attribute map; reset and refilled on each
     * readAttributeDataFromInputFile call.
     */
    public Map<Long, Map<String, Object>> discUserIdVsAttributeList;

    public Map<Long, JSONObject> additionalProps;

    public String mgmtTaskName;

    private static final Logger LOGGER = Logger.getLogger(APFUserBaseCallbackAction.class.getName());

    /**
     * Returns application unique ID to derived properties; for create, records from all bucket
     * keys are merged so a later key overrides an earlier one, and an error keeps the keys already
     * merged.
     */
    public Map<Long, JSONObject> readAdditionalPropsFromInputFile (String inputFileName, int taskOperation) {

        Map<Long, JSONObject> additionalPropsForZoho = new HashMap<>();
        try {
            if (SyncConstants.APFSyncMgmtTaskOperation.getOperation(taskOperation).equals(SyncConstants.APFSyncMgmtTaskOperation.CREATE)) {
                List<String> metaDataList = APFDataStorageUtil.getAllKeysFromBucket(inputFileName);
                if (metaDataList == null || metaDataList.isEmpty()) {
                    return additionalPropsForZoho;
                }
                for (String metaData : metaDataList) {
                    InputStream metaInputStream = APFDataStorageUtil.getDataFromBucket(inputFileName, metaData);
                    additionalPropsForZoho.putAll(getMetaDataFromStream(metaInputStream));
                }
            } else {
                additionalPropsForZoho = getMetaDataFromStream(APFDataStorageUtil.readInputStream(inputFileName));
            }
        } catch (Exception e) {
            logging(Level.SEVERE, "Exception while adding additional meta data");
        }
        return additionalPropsForZoho;
    }

    /**
     * A record of any other type aborts the read with APFException; both streams are closed in the
     * finally block either way.
     */
    private Map<Long, JSONObject> getMetaDataFromStream(InputStream inputStream) throws Exception {

        Map<Long, JSONObject> additionalPropsForZoho = new HashMap<>();

        if (inputStream == null) {
            return new HashMap<>();
        }

        final ObjectInputStream objectInputStream = new ObjectInputStream(Objects.requireNonNull(inputStream));
        Object eachObject;

        try {
            // readObject yields null only for a written null, so the normal exit is the
            // EOFException caught below.
            while ((eachObject = objectInputStream.readObject()) != null) {
                if (!(eachObject instanceof MgmtFwAppUniqueIdVsMetaData)) {
                    throw new APFException("Invalid data file format, expected - " + MgmtFwAppUniqueIdVsMetaData.class.getName() + " got - " + eachObject.getClass().getName());
                }

                final MgmtFwAppUniqueIdVsMetaData eachData = (MgmtFwAppUniqueIdVsMetaData) eachObject;

                // The metadata string is parsed as a JSON object; empty objects add no entry, and
                // a non-numeric unique ID makes Long.valueOf throw.
                final JSONObject metaData = new JSONObject((String) eachData.getMetaData());
                if (!metaData.isEmpty()) {
                    additionalPropsForZoho.put(Long.valueOf(eachData.getAppEntityUniqueId()), getAdditionalProps(metaData));
                }
            }
        } catch (EOFException e) {
            logging(Level.INFO, "reached end of file");
        } finally {
            inputStream.close();
            objectInputStream.close();
        }
        return additionalPropsForZoho;
    }


    /**
     * Missing email array, LOCALE_INFO or USER_STATUS makes the getters throw JSONException, which
     * ends the whole read in the caller.
     */
    private JSONObject getAdditionalProps (JSONObject metaData) {

        JSONObject additionalProps = new JSONObject();
        JSONObject emailObject = (JSONObject) metaData.getJSONArray("com.adventnet.iam.UserEmail").get(0);
        String status = emailObject.getString("EMAIL_STATUS");
        // True only when EMAIL_STATUS is the string "1", compared without case.
        additionalProps.put("HAS_VERIFIED_EMAIL", status.equalsIgnoreCase("1") ? true : false);
        additionalProps.put("REGISTERED_TIME", metaData.optString("REGISTERED_TIME"));
        additionalProps.put("LAST_UPDATED_TIME", metaData.optString("LAST_MODIFIED_TIME"));
        // Keeps the text before the first pipe, so "AA|bb|cc" gives "AA".
        additionalProps.put("COUNTRY", metaData.getString("LOCALE_INFO").split("\\|")[0]);
        additionalProps.put("USER_STATUS", metaData.getString("USER_STATUS"));
        additionalProps.put("FIRST_NAME", APFSyncUtil.deriveFirstName(metaData.optString("FIRST_NAME"), emailObject.get("EMAIL_ID").toString()));
        return additionalProps;

    }

    /**
     * Objects of other types are skipped silently; a repeated management ID keeps the last
     * application ID read.
     */
    public HashMap<Long, String> readSucceedUniqueIdVsZuidMapFromFile(String fileName) {

        if (fileName == null) {
            return new HashMap<>();
        }

        HashMap<Long, String> SucceedUniqueIdVsZuidMap = new HashMap<>();

        try (InputStream inputStream = new BufferedInputStream(APFDataStorageUtil.readInputStream(fileName));
             final ObjectInputStream objectInputStream = new ObjectInputStream(inputStream)) {
            Object object;
            try {
                while ((object = objectInputStream.readObject()) != null) {
                    if (object instanceof MgmtFwEntityIdVsAppUniqueId) {
                        MgmtFwEntityIdVsAppUniqueId entityIdVsAppUniqueIds = (MgmtFwEntityIdVsAppUniqueId) object;
                        SucceedUniqueIdVsZuidMap.put(entityIdVsAppUniqueIds.getMgmtEntityUniqueId(), entityIdVsAppUniqueIds.getAppEntityUniqueId());
                    }
                }
            } catch (EOFException e) {
                //reading completed
            }
        } catch (Exception e) {
            logging(Level.SEVERE, "failed to read SuccessUniqueId From File");
        }

        return SucceedUniqueIdVsZuidMap;
    }

    /**
     * Only the management ID of each record is kept; other object types are skipped.
     */
    public List<Long> readFailureUniqueIdFromFile(String failedObjectListFileName) {
        if (failedObjectListFileName == null) {
            return new ArrayList<>();
        }

        List<Long> failedObjectUniqueIds = new ArrayList<>();
        try (InputStream inputStream = new BufferedInputStream(APFDataStorageUtil.readInputStream(failedObjectListFileName));
             final ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);) {

            Object object;
            try {
                while ((object = objectInputStream.readObject()) != null) {
                    if (object instanceof MgmtFwEntityIdVsAppUniqueId) {
                        MgmtFwEntityIdVsAppUniqueId entityIdVsAppUniqueIds = (MgmtFwEntityIdVsAppUniqueId) object;
                        failedObjectUniqueIds.add(entityIdVsAppUniqueIds.getMgmtEntityUniqueId());
                    }
                }
            } catch (EOFException e) {
                //reading completed
            }

        } catch (Exception e) {
            logging(Level.SEVERE, "failed to read FailureUniqueId From File");
        }

        return failedObjectUniqueIds;
    }

    /**
     * The field is reset before anything else, so after a null name or an error it is still a map;
     * on error the field may keep partial data while the return value is empty.
     */
    public Map<Long, Map<String, Object>> readAttributeDataFromInputFile(String inputFileName, int taskOperation) {
        this.discUserIdVsAttributeList = new HashMap<>();
        if (inputFileName == null) {
            return new HashMap<>();
        }

        try {
            if (SyncConstants.APFSyncMgmtTaskOperation.getOperation(taskOperation).equals(SyncConstants.APFSyncMgmtTaskOperation.CREATE)) {
                List<String> inputDataList = APFDataStorageUtil.getAllKeysFromBucket(inputFileName);
                if (inputDataList == null || inputDataList.isEmpty()) {
                    return this.discUserIdVsAttributeList;
                }
                for (String inputData : inputDataList) {
                    InputStream inputDataStream = APFDataStorageUtil.getDataFromBucket(inputFileName, inputData);
                    getInputDataFromStream(inputDataStream);
                }
            } else {
                getInputDataFromStream(APFDataStorageUtil.readInputStream(inputFileName));
            }
            return this.discUserIdVsAttributeList;
        } catch (Exception e) {
            logging(Level.SEVERE, "failed to get all inputSteam input file ");
        }
        return new HashMap<>();
    }

    /**
     * Fills discUserIdVsAttributeList as a side effect, one entry per entity-detail record.
     */
    private void getInputDataFromStream(InputStream inputDataStream) throws Exception {
        if (inputDataStream == null) {
            return;
        }
        try (InputStream inputStream = new BufferedInputStream(inputDataStream);
             final ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);) {

            Object object;
            try {
                while ((object = objectInputStream.readObject()) != null) {
                    if (object instanceof MgmtFwEntityDetails) {
                        MgmtFwEntityDetails inputDataList = (MgmtFwEntityDetails) object;
                        discUserIdVsAttributeList.put(inputDataList.getMgmtEntityUniqueId(), inputDataList.getAttributeMap());
                    }
                }
            } catch (EOFException e) {
                //reading completed
            } finally {
                inputStream.close();
                objectInputStream.close();
            }
        }
    }

    public void logging(Level severe, String message) {
        LOGGER.log(severe, message);
    }

    /**
     * Reads success, failure and attribute files in that order; a null input name stops before any
     * of them, leaving the fields as they were, while null success or failure names only log and
     * yield empty collections.
     */
    protected void readDataFromFiles(String inputFileName, String succeededObjectListFileName, String failedObjectListFileName, int taskOperation) {
        if (inputFileName == null) {
            logging(Level.SEVERE, "input File Name is null");
            return;
        }

        if (succeededObjectListFileName == null) {
            logging(Level.SEVERE, "succeed File Name is null");
        }

        if (failedObjectListFileName == null) {
            logging(Level.SEVERE, "failed File Name is null");
        }

        succeedUniqueIdVsZuidMap = readSucceedUniqueIdVsZuidMapFromFile(succeededObjectListFileName);
        logging(Level.INFO, "length of successful uniqueIds : +" + succeedUniqueIdVsZuidMap.size());

        failedUniqueIDList = readFailureUniqueIdFromFile(failedObjectListFileName);
        logging(Level.INFO, "length of failed uniqueIds : +" + failedUniqueIDList.size());

        readAttributeDataFromInputFile(inputFileName, taskOperation);
        logging(Level.INFO, "length of discUserIdVsAttributeList : +" + discUserIdVsAttributeList.size());

        logging(Level.INFO, " [UD Callback] data Read from files is competed");
    }

}
