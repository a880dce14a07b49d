/*
 * Static helpers for mobile push notifications that read settings, resolve app keys and create
 * sender objects by reflection. fetchKeys splits an app config id into a bundle id and a platform.
 * It then reads the ADSMPNSPlatformDetails and ADSMobileApplications tables to return a decrypted
 * security key, an implementation class name and a certificate directory. getThreadLimit copies
 * two integer settings from the ADSMPNSSettings table into a caller's config object through
 * retrieveValue. The three database readers catch and log their exceptions, while
 * getPushNotificationInstance, decryptParams and convertJSONArray2List pass exceptions to the
 * caller.
 */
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

import org.json.JSONArray;
import org.json.JSONObject;

public class PNHandler implements PNConstants{
	
	/**
	 * Shared named logger; each caught exception in this class is logged at INFO with a blank
	 * message, so failures show up only as stack traces.
	 */
	private static  Logger logger = Logger.getLogger("ADSLogger");

    // Reads the given column from the first row of the settings table; empty string if none
    private static String retrieveValue(String columnName) {
        // The whole table is loaded with a null criteria and only its first row is read. A null
        // column value becomes the text "null" through the concatenation below, and any
        // persistence failure leaves the empty string.
        String value = "";
        try {
            DataObject mpnsSettingsObj = CommonUtil.getPersistence().get("ADSMPNSSettings", (Criteria) null);
            Iterator settingsIterator = mpnsSettingsObj.getRows("ADSMPNSSettings");
            if (settingsIterator.hasNext()) {
                Row settingsRow = (Row) settingsIterator.next();
                value = settingsRow.get(columnName)+"";
            }
        } catch (Exception e) {
            logger.log(Level.INFO," ",e);
        }
        return value;
    }

	public static PNInterface getPushNotificationInstance(String platform) throws Exception {
		// The argument must be a fully qualified class name with a public no-argument constructor.
		// A missing class, a missing constructor or a class that does not implement PNInterface
		// throws to the caller rather than being logged.
		PNInterface pn = (PNInterface) Class.forName(platform).getConstructor().newInstance();
		return pn;
	}

    /**
     * The appConfigID is split on "-". Text before the last hyphen is the bundle id and text
     * after it is the platform. Returns null if there is no hyphen, no platform row, no app row,
     * or any lookup or decrypt failure.
     */
    public static JSONObject fetchKeys(String appConfigID) throws ClassNotFoundException {
        JSONObject fetchedKeys = null;

        try {
            // The regex splits only at a hyphen with no later hyphen, so "a-b-c" gives ["a-b",
            // "c"]. With no hyphen the array has one element, keys[1] throws, and the catch
            // returns null.
            String[] keys = appConfigID.split("-(?=[^-]*$)");
            Criteria platformCrit = new Criteria(Column.getColumn("ADSMPNSPlatformDetails", "MPNS_PLATFORM"), keys[1].trim(),0);
            DataObject platformDataObj = CommonUtil.getPersistence().get("ADSMPNSPlatformDetails", platformCrit);
            // The platform row must exist before the application is looked up; its MPNS_IMPL_CLASS
            // is read later from platformDetRow.
            if(!platformDataObj.isEmpty()) {
                Row platformDetRow = platformDataObj.getFirstRow("ADSMPNSPlatformDetails");
                platformCrit = new Criteria(Column.getColumn("ADSMobileApplications", "MAPP_PLATFORM"), keys[1], 0);
                Criteria bunldIdCrit = new Criteria(Column.getColumn("ADSMobileApplications", "MAPP_BUNDLE_ID"), keys[0], 0);
                // The application must match both bundle id and platform, and only the first
                // matching row is used.
                bunldIdCrit = bunldIdCrit.and(platformCrit);
                DataObject applicationDataObj = CommonUtil.getPersistence().get("ADSMobileApplications", bunldIdCrit);

                if(!applicationDataObj.isEmpty()) {
                    // fetchedKeys is assigned before the puts, so an exception from decryption or
                    // a null security key column makes the method return this empty object, not
                    // null.
                    fetchedKeys=new JSONObject();
                    Row applicationDetFirstRow= applicationDataObj.getFirstRow("ADSMobileApplications");
                    fetchedKeys.put("MAPP_SECURITY_KEY", decryptParams(applicationDetFirstRow.get("MAPP_SECURITY_KEY").toString()));
                    fetchedKeys.put("MPNS_IMPL_CLASS",platformDetRow.get("MPNS_IMPL_CLASS"));
                    fetchedKeys.put("MAPP_CERTIFICATE_DIR", applicationDetFirstRow.get("MAPP_CERTIFICATE_DIR"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO," ",e);
        }
        return fetchedKeys;
    }
	
	public static JSONObject getThreadLimit(JSONObject configData)
	{
        try{
            // Both values are parsed before either put. If either setting is missing or not an
            // integer (an empty string fails parseInt), configData comes back with neither key
            // added. Each retrieveValue call reloads the settings table.
            int deviceTokenCount =  Integer.parseInt(retrieveValue("DEVICE_TOKEN_COUNT"));
            int threadPoolSize = Integer.parseInt(retrieveValue("THREAD_POOL_SIZE"));

            configData.put("DEVICE_TOKEN_LIMIT", deviceTokenCount);
            configData.put("THREAD_POOL_SIZE", threadPoolSize);
        }catch(Exception ex){
            logger.log(Level.INFO," ", ex);
        }
		return configData;
	}
    //Below method is used to convert the encrypted string (Base64 encoded value) to decrypted
    // string and then the trimmed string is returned
    public static String decryptParams(String receivedParams) throws Exception{
        byte[] receivedDataByte = org.apache.commons.codec.binary.Base64.decodeBase64(receivedParams);
        // The decrypted bytes become text in the platform default charset. Decoding or decryption
        // errors propagate; fetchKeys catches them.
        String receivedDataString = new String(ADSNativeHandler.decryptBytes(receivedDataByte));
        return receivedDataString.trim();
    }

    public static List<String> convertJSONArray2List(JSONArray inputArray) throws Exception{
        // Keeps the array order, and an empty array yields an empty list; a failing getString
        // propagates.
        List<String> outputList = new ArrayList<>();
        int length = inputArray.length();
        for(int i=0; i<length; i++){
            outputList.add(inputArray.getString(i).toString());
        }
        return outputList;
    }


}
