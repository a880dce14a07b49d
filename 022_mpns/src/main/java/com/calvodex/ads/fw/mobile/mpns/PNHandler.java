package com.calvodex.ads.fw.mobile.mpns;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to process the notification delivered
 */
public class PNHandler implements PNConstants {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * A generic method which executes a simple query with given arguments and
     * returns a String value
     */
    private static String retrieveValue(String columnName) {
        // Reads the column from the first ADSMPNSSettings row. It returns "" when there is no row
        // or an error occurs.
        String value = "";
        try {
            DataObject MPNSSettingsObj = CommonUtil.getPersistence().get("ADSMPNSSettings", (Criteria) null);
            Iterator settingsIterator = MPNSSettingsObj.getRows("ADSMPNSSettings");
            if (settingsIterator.hasNext()) {
                Row settingsRow = (Row) settingsIterator.next();
                value = settingsRow.get(columnName) + "";
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return value;
    }

    /**
     * To return the instance of implementation class
     *
     * @param platform - name of the implementation class for which instance to be
     * created
     * @return PNInterface the instance of the PNInterface class
     */
    public static PNInterface getPushNotificationInstance(String platform) throws Exception {
        PNInterface pushNotificationObj = null;
        // Loads the class named in MPNS_IMPL_CLASS; the class needs a public no-argument
        // constructor.
        pushNotificationObj = (PNInterface) Class.forName(platform).getConstructor().newInstance();
        return pushNotificationObj;
    }

    /**
     * Process the notification object to get the JSON object of security key
     * and implementation class
     *
     * @param appConfigID the bundle id and platform name separated by '-'
     * @return JSONObject the implementation class and security key depend on
     * notification
     */
    public static JSONObject fetchKeys(String appConfigID) throws ClassNotFoundException {
        // Expects "bundleId-platform". A value without '-' raises an index error, which is logged,
        // and null is returned. Null is also returned when no platform or application row matches.
        JSONObject fetchedKeys = null;
        try {
            String[] keys = appConfigID.split("-(?=[^-]*$)");
            // Only the platform lookup trims keys[1]. The application query uses it untrimmed.
            Criteria platformCrit = new Criteria(Column.getColumn("ADSMPNSPlatformDetails", "MPNS_PLATFORM"), keys[1].trim(), 0);
            DataObject platformDataObj = CommonUtil.getPersistence().get("ADSMPNSPlatformDetails", platformCrit);
            if (!platformDataObj.isEmpty()) {
                Row platformDetRow = platformDataObj.getFirstRow("ADSMPNSPlatformDetails");
                platformCrit = new Criteria(Column.getColumn("ADSMobileApplications", "MAPP_PLATFORM"), keys[1], 0);
                Criteria bunldIdCrit = new Criteria(Column.getColumn("ADSMobileApplications", "MAPP_BUNDLE_ID"), keys[0], 0);
                bunldIdCrit = bunldIdCrit.and(platformCrit);
                DataObject applicationDataObj = CommonUtil.getPersistence().get("ADSMobileApplications", bunldIdCrit);
                if (!applicationDataObj.isEmpty()) {
                    fetchedKeys = new JSONObject();
                    Row applicationDetFirstRow = applicationDataObj.getFirstRow("ADSMobileApplications");
                    fetchedKeys.put("MAPP_SECURITY_KEY", decryptParams(applicationDetFirstRow.get("MAPP_SECURITY_KEY").toString()));
                    fetchedKeys.put("MPNS_IMPL_CLASS", platformDetRow.get("MPNS_IMPL_CLASS"));
                    fetchedKeys.put("MAPP_CERTIFICATE_DIR", applicationDetFirstRow.get("MAPP_CERTIFICATE_DIR"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return fetchedKeys;
    }

    /**
     * To return the device token limit value in configuration
     *
     * @param configData the config object receiving the device token limit and thread pool size
     * @return JSONObject the updated configuration
     */
    public static JSONObject getThreadLimit(JSONObject configData) {
        try {
            // If either setting is missing or not a number, parsing fails and configData is
            // returned unchanged. A later getInt on these keys then throws.
            int deviceTokenCount = Integer.parseInt(retrieveValue("DEVICE_TOKEN_COUNT"));
            int threadPoolSize = Integer.parseInt(retrieveValue("THREAD_POOL_SIZE"));            
            configData.put("DEVICE_TOKEN_LIMIT", deviceTokenCount);
            configData.put("THREAD_POOL_SIZE", threadPoolSize);
        } catch (Exception e) {
            logger.log(Level.INFO, " ", e);
        }
        return configData;
    }
    /**
     * To decrypt the given parameter using the native handler
     *
     * @param receivedParams Base64 encoded encrypted data to decrypt
     * @return String the decrypted data
     */
    public static String decryptParams(String receivedParams) throws Exception {
        byte[] receivedDataByte = Base64.decodeBase64(receivedParams);
        // The decrypted bytes use the default charset. Trimming removes any padding or whitespace
        // around the key.
        String receivedDataString = new String(ADSNativeHandler.decryptBytes(receivedDataByte));
        return receivedDataString.trim();
    }
    /**
     * To convert the string JSonArray to List
     *
     * @param inputArray input array to be converted to List<String>
     * @return List<String> the output list
     */
    public static List<String> convertJSONArray2List(JSONArray inputArray) throws Exception {
        List<String> outputList = new ArrayList();
        int length = inputArray.length();
        for (int i = 0; i < length; i++) {
            outputList.add(inputArray.getString(i).toString());
        }
        return outputList;
    }
}
