/*
 * Static helpers for push-notification setup that read the persistence layer. fetchKeys turns an
 * app configuration ID into a platform row and an application row, then gathers their decrypted
 * key and settings into a JSON object. getThreadLimit copies two numeric settings into the
 * caller's JSON, and getPushNotificationInstance builds a PNInterface by reflection. Lookup
 * failures are logged at INFO and yield null or unchanged results.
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

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PNHandler implements PNConstants{

    private static Logger logger = Logger.getLogger("ADSLogger");


    /**
     * Loads the whole settings table with a null Criteria and reads one column of its first row.
     * Returns "" when the table is empty or the read fails, and the text "null" when the column
     * holds null, because the value is concatenated onto a string.
     */
    private static String retrieveValue(String columnName){
        String value = "";
        try{
                DataObject mpnsSettingsObj=CommonUtil.getPersistence().get(ADS_MPNS_SETTINGS, (Criteria)null);
                Iterator settingsIterator=mpnsSettingsObj.getRows(ADS_MPNS_SETTINGS);
                if(settingsIterator.hasNext()){
                     Row settingsRow=(Row) settingsIterator.next();
                     value="" + settingsRow.get(columnName);
            }
        }catch(Exception ex){
            logger.log(Level.INFO, " ", ex);
        }
        return value;
    }
    
    
    /**
     * The argument is used as a fully qualified class name whose class needs a public no-argument
     * constructor and must implement PNInterface; otherwise the reflection or cast exception
     * reaches the caller.
     */
    public static PNInterface getPushNotificationInstance(String platform) throws Exception {
         return (PNInterface) Class.forName(platform).getConstructor(null).newInstance(null);
    }
    
    

    
   /**
    * Returns null when the platform has no row, when no application matches both bundle ID and
    * platform, or when any step throws, since every exception is caught and logged here.
    */
   public static JSONObject fetchKeys(String appConfigID) throws ClassNotFoundException{
        JSONObject fetchedKeys = null;
        try{
                 // appConfigID has the form "<bundle id>-<platform>"
                 String[] keys = appConfigID.split("-(?=[^-]*$)");
                 // The lookahead splits only at the last hyphen, so "com.example.app-ios" gives
                 // ["com.example.app", "ios"] and "a-b-ios" keeps "a-b"; an ID with no hyphen
                 // gives one element, keys[1] throws, and the result is null.
                 Criteria platformCrit = new Criteria(Column.getColumn(ADS_MPNS_PLATFORM_DETAILS,MPNS_PLATFORM),keys[1].trim(),0);
                 DataObject platformDataObj = CommonUtil.getPersistence().get(ADS_MPNS_PLATFORM_DETAILS,platformCrit);
                 if(!platformDataObj.isEmpty()){
                     Row platformDetRow = platformDataObj.getFirstRow(ADS_MPNS_PLATFORM_DETAILS);
                     platformCrit=new Criteria(Column.getColumn(ADS_MOBILE_APPLICATIONS, MAPP_PLATFORM),keys[1],0);
                     Criteria bunldIdCrit=new Criteria(Column.getColumn(ADS_MOBILE_APPLICATIONS,MAPP_BUNDLE_ID),keys[0],0);
                     bunldIdCrit=bunldIdCrit.and(platformCrit);
                     DataObject applicationDataObj =CommonUtil.getPersistence().get(ADS_MOBILE_APPLICATIONS, bunldIdCrit);
                     if(!applicationDataObj.isEmpty()){
                         fetchedKeys = new JSONObject();
                         Row applicationDetFirstRow= applicationDataObj.getFirstRow(ADS_MOBILE_APPLICATIONS);
                         // The stored key is Base64 text of encrypted bytes and is decrypted so
                         // callers get plain text.
                         fetchedKeys.put( MAPP_SECURITY_KEY, decryptParams(applicationDetFirstRow.get(MAPP_SECURITY_KEY).toString()));
                         fetchedKeys.put(MPNS_IMPL_CLASS,platformDetRow.get(MPNS_IMPL_CLASS));
                         fetchedKeys.put(MAPP_CERTIFICATE_DIR,applicationDetFirstRow.get(MAPP_CERTIFICATE_DIR));   
                         fetchedKeys.put(MAPP_BUNDLE_ID, applicationDetFirstRow.get(MAPP_BUNDLE_ID));
                         fetchedKeys.put(MAPP_PROJECT_ID, applicationDetFirstRow.get(MAPP_PROJECT_ID));
                     }
                 }
         }catch(Exception ex){
              logger.log(Level.INFO, " ", ex);
         }
         return fetchedKeys;
     }
    
    /**
     * Both settings are parsed before either is stored, so a missing or non-integer value is
     * logged and configData comes back unchanged. The token count setting is stored under the
     * DEVICE_TOKEN_LIMIT key.
     */
    public static JSONObject getThreadLimit(JSONObject configData) {
        try {
            int deviceTokenCount = Integer.parseInt(retrieveValue(DEVICE_TOKEN_COUNT));
            int threadPoolSize = Integer.parseInt(retrieveValue(THREAD_POOL_SIZE));
            configData.put(DEVICE_TOKEN_LIMIT, deviceTokenCount);
            configData.put(THREAD_POOL_SIZE, threadPoolSize);
       } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
       }
        return configData;
    }
    
    /**
     * Base64-decodes, decrypts natively, builds a string with the default charset and trims it;
     * decryption failures propagate.
     */
    public static String decryptParams(String receivedParams) throws Exception {
        byte[] receivedDataByte = Base64.decodeBase64(receivedParams);
        String receivedDataString = new String(ADSNativeHandler.decryptBytes(receivedDataByte));
        return receivedDataString.trim();
    }

    public static List<String> convertJSONArray2List(JSONArray inputArray) throws JSONException {
        List<String> outputList = new ArrayList<String>();
        int length = inputArray.length();
        for(int i=0; i < length; i++) {
            outputList.add(inputArray.optString(i).toString());
        }
        return outputList;
    }
}
