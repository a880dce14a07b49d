package com.calvodex.ads.fw.common.credentials.tfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSCredentialTFAHandler {

    private static final Logger LOGGER = Logger.getLogger(ADSCredentialTFAHandler.class.getName());

    /**
     * Fields removed from buffered credential data by clearSecureKeys.
     */
    private static final String[] SECURE_KEYS = new String[] {"USERNAME", "PASSWORD"};

    /**
     * Returns -1 on failure rather than throwing, so callers must check for it before using the
     * id.
     */
    public static Long createTFABuffer(JSONObject credentialProps) {
        try {
            DataObject tfaBufferDO = new WritableDataObject();
            Row tfaBufferRow = new Row("ADSCredentialTFABuffer");
            tfaBufferRow.set("TFA_PROPS", credentialProps.toString());
            // Zero is the PENDING status, which clearBuffer() leaves untouched.
            tfaBufferRow.set("TFA_REQUEST_STATUS", 0);
            tfaBufferDO.addRow(tfaBufferRow);
            // The returned object carries the generated TFA_BUFFER_ID read below.
            tfaBufferDO = DBHandler.getPersistenceObject().add(tfaBufferDO);
            return (Long) tfaBufferDO.getRow("ADSCredentialTFABuffer").get("TFA_BUFFER_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while adding tfaBufferRow :: "+e.getMessage(), e);
            return -1L;
        }
    }

    /**
     * Process Server Response
     * @param response Server Response
     * @param phaseObject Phase Expression
     * @param request Request Object
     */
    public static void processServerResponse(JSONObject response, JSONArray phaseObject, JSONObject request) {
        // Do-while reads index 0 before any length check, so an empty array throws JSONException.
        int iterator=0;
        do {
            ADSCredentialTFAHandler.processServerResponse(response, phaseObject.getJSONObject(iterator), request);
            iterator++;
        } while(phaseObject.length()>iterator);
    }

    /**
     * Process Server Response
     * @param response Server Response
     * @param phaseObject Phase Expression
     * @param request Request Object
     */
    public static void processServerResponse(JSONObject response, JSONObject phaseObject, JSONObject request) {
        Object paramValue = getValueFromPath(response, phaseObject.getString(ADSCredentialTFAConstants.PATH), phaseObject.getString(ADSCredentialTFAConstants.KEY));
        // A null value from getValueFromPath makes JSONObject.put remove TRANSFORM_KEY from the
        // request.
        request.put(phaseObject.getString(ADSCredentialTFAConstants.TRANSFORM_KEY), paramValue);
    }

    /**
     * Walks the dot separated path through the response and reads the key from the object found there
     * @param response Server Response
     * @param path dot separated path
     * @param key key to read at the end of the path
     * @return value of the key, or null if the path does not end in a JSON object
     */
    public static Object getValueFromPath(JSONObject response, String path, String key) {
        Object targetPath = response;
        String[] subPathArray = path.split("\\.");
        for(String subPath: subPathArray) {
            // Path steps are applied only while the current value is a valid JSON object; once a
            // step yields a non-object, later steps are skipped instead of failing.
            if(JSONUtil.isJSONValid(targetPath.toString())) {
                // A missing path segment throws JSONException from get.
                targetPath = ((JSONObject) targetPath).get(subPath);
            }
        }
        if(JSONUtil.isJSONValid(targetPath.toString())) {
            // A missing key throws JSONException rather than returning null.
            return ((JSONObject)targetPath).get(key);
        }
        return null;
    }

    /**
     * Get TFABuffer row
     * @param bufferId Buffer ID
     * @return Buffer Row
     */
    public static JSONObject getTFABuffer(Long bufferId) {
        try {
            Row tfaBufferRow = (Row) DBUtil.getRowFromTable("ADSCredentialTFABuffer", "TFA_BUFFER_ID", bufferId);
            return JSONUtil.rowToJSON(tfaBufferRow);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while getting TFA Buffer row for :: "+bufferId+" :: "+e.getMessage(), e);
        }
        // Null is returned both for a lookup failure and after logging the exception.
        return null;
    }

    /**
     * Check for error in response
     * @param response Response
     * @throws Exception error description
     */
    public static void checkForError(JSONObject response) throws Exception {
        if(response.has("error_description")) {
            throw new Exception(response.getString("error_description"));
        }
    }

    /**
     * Check for error in response, clearing the buffer on error
     * @param response Response
     * @param bufferId Buffer ID
     * @throws Exception error description
     */
    public static void checkForError(JSONObject response, Long bufferId) throws Exception {
        try {
            checkForError(response);
        } catch (Exception e) {
            clearBuffer(bufferId);
            // The buffer is removed before the error is rethrown, so a failed TFA flow cannot be
            // resumed with this id.
            throw e;
        }
    }

    /**
     * Clear TFA buffer entries that have succeeded or failed
     */
    public static void clearBuffer() {
        try {
            Criteria bufferClearCriteria = new Criteria(Column.getColumn("ADSCredentialTFABuffer", "TFA_REQUEST_STATUS"),
                    new Integer[] {ADSCredentialTFAConstants.ADSTFAStatus.FAILURE.getTfaStatus(), ADSCredentialTFAConstants.ADSTFAStatus.SUCCESS.getTfaStatus()} , 8);
            DBHandler.getPersistenceObject().delete(bufferClearCriteria);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while clearing TFA Buffer :: "+e.getMessage(), e);
        }
    }

    /**
     * Clear TFA buffer with buffer id
     * @param bufferId Buffer ID
     */
    public static void clearBuffer(Long bufferId) {
        try {
            Criteria bufferClearCriteria = new Criteria(Column.getColumn("ADSCredentialTFABuffer", "TFA_BUFFER_ID"),
                    bufferId, 0);
            DBHandler.getPersistenceObject().delete(bufferClearCriteria);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while clearing TFA Buffer :: "+e.getMessage(), e);
        }
    }

    public static void clearSecureKeys(JSONObject bufferData) {
        for(String secureKey: ADSCredentialTFAHandler.SECURE_KEYS) {
            if(bufferData.has(secureKey)) {
                bufferData.remove(secureKey);
            }
        }
    }

    /**
     * Removes the given key only; SECURE_KEYS is not used here.
     */
    public static void clearSecureKeys(JSONObject bufferData, String key) {
        bufferData.remove(key);
    }

    public static void clearPhaseKeys(JSONObject bufferData, JSONObject phaseObject) {
        // Throws if the phase object has no TRANSFORM_KEY.
        bufferData.remove(phaseObject.getString("TRANSFORM_KEY"));
    }

    /**
     * Get TFA Verification status; currently always an empty object
     * @param tfaBufferId Buffer ID
     * @return TFA Verification status
     */
    public static JSONObject getTFAVerificationStatus(Long tfaBufferId) {
        JSONObject tfaVerificationStatus = new JSONObject();
        return tfaVerificationStatus;
    }

}
