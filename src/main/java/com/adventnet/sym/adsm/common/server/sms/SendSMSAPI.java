/*
 * Sends an SMS through whichever provider the stored SMS settings select, and returns status
 * message keys instead of throwing. The public single-number method checks its inputs, wraps the
 * number in an array and calls the private array method. That method reads the settings, resolves
 * the provider class by name, and merges the API_SETTINGS entries and the proxy settings into one
 * JSON object. It then passes that object, the numbers and the text to the class-based method,
 * which builds the provider, calls setSMSProperties before sendSMS, and returns a map with keys
 * isMsgSent and statusMessage. Bulk sending runs the single-number path once per number.
 */
package com.adventnet.sym.adsm.common.server.sms;

import com.adventnet.sym.adsm.common.server.util.SMSServerUtil;
import com.calvodex.ads.fw.sms.SMSProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.Property;

public class SendSMSAPI {

    private static final Logger LOGGER = Logger.getLogger(SendSMSAPI.class.getName());

    /**
     * Method to send SMS.
     * 
     * @param mobileNo
     *            Mobile Number String
     * @param msg
     *            Message String
     * @return This method returns String.
     */
    public static String sendSMS(final String mobileNo, final String msg) {
        String statusMsg = null;
        // A lone "-" counts as a blank number, so placeholder values return the empty-recipient
        // key without loading any settings.
        if (mobileNo == null || mobileNo.trim().isEmpty() || mobileNo.trim().equals("-")) {
            return "admp.admin.notification_history.empty_recipient_sms";
        }
        if (msg == null || msg.trim().isEmpty()) {
            return "admp.admin.notification_history.empty_message";
        }

        // Only statusMessage is read from the result map and the isMsgSent flag is dropped, so
        // callers of this method learn the outcome only through the returned key.
        final HashMap<String, Object> statusMap = sendSMS(new String[] { mobileNo }, msg);
        statusMsg = (String) statusMap.get("statusMessage");
        return statusMsg;
    }

    /**
     * Method to send SMS.
     * 
     * @param mobileNos
     *            Mobile Numbers Set
     * @param msg
     *            Message String
     * @return This method returns Map.
     */
    public static Map<String, String> sendBulkSMS(final Set<String> mobileNos, final String msg) {
        String statusMsg = null;
        final Map<String, String> mobileMap = new HashMap<>();
        // Each number gets its own provider call, and the map pairs each number with its own
        // status key; an empty set returns an empty map.
        for(String mobileNo : mobileNos){
            statusMsg = sendSMS(mobileNo, msg);
            mobileMap.put(mobileNo, statusMsg);
        }
        return mobileMap;
    }

    /**
     * Method to send SMS.
     * 
     * @param mobileNos
     *            Mobile Numbers Array
     * @param msg
     *            Message String
     * @return This method returns HashMap.
     */
    private static HashMap<String, Object> sendSMS(final String[] mobileNos, final String msg) {
        HashMap<String, Object> statusMap = new HashMap<>();
        try {
            final JSONObject smsSettings = SMSServerUtil.getSMSSettings();
            if (!smsSettings.isNull("SELECTED_PROVIDER")) {
                final String selectedProvider = smsSettings.getString("SELECTED_PROVIDER");
                Class<?> classToInvoke = null;
                final JSONArray providers = smsSettings.getJSONArray("PROVIDERS");
                // The loop does not stop at the first match, so if several providers share the
                // selected name the last one's CLASS_NAME wins; if none match, classToInvoke stays
                // null and instantiating it in the class-based method throws, which is caught
                // there and reported as the unexpected-error key.
                for (int i = 0; i < providers.length(); i++) {
                    final JSONObject provider = providers.getJSONObject(i);
                    if (selectedProvider.equals(provider.getString("PROVIDER_NAME"))) {
                        classToInvoke = Class.forName(provider.getString("CLASS_NAME").trim());
                    }
                }
                final JSONObject providerProps = new JSONObject();
                JSONObject setting = null;
                final JSONArray apiSettings = smsSettings.getJSONArray("API_SETTINGS");
                // All API_SETTINGS entries are merged into one object, so a key that appears in a
                // later entry overwrites the value from an earlier one.
                for (int i = 0; i < apiSettings.length(); i++) {
                    setting = apiSettings.getJSONObject(i);
                    Iterator keys = setting.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        Object val = setting.get(key);
                        providerProps.putOpt(key, val != null ? val : "");
                    }
                }
                // Proxy settings are added after the merge, so they replace any PROXY_SETTINGS
                // value taken from API_SETTINGS.
                providerProps.putOpt("PROXY_SETTINGS", SMSServerUtil.getProxySettings());
                final Properties msgProps = new Properties();
                // NUMBERS holds the String array itself, not a joined string, so provider classes
                // receive an array even for one recipient.
                msgProps.put("NUMBERS", mobileNos);
                msgProps.put("MESSAGE", msg);
                statusMap = SendSMSAPI.sendSMS(classToInvoke, providerProps, msgProps);
                LOGGER.log(Level.INFO, "Response received after sending the SMS: " + statusMap);
            } else {
                // With no selected provider no class is loaded, but the map still gets the same
                // two keys as a real send, so callers read it the same way.
                statusMap.put("isMsgSent", Boolean.FALSE);
                statusMap.put("statusMessage", "admp.admin.sms_settings.sms_gateway.common.no_provider_configured");
                LOGGER.log(Level.INFO, "No SMS Provider is Configured.");
            }
        } catch (final Exception e) {
            e.printStackTrace();
            statusMap.put("isMsgSent", Boolean.FALSE);
            statusMap.put("statusMessage", "admp.admin.sms_settings.custom.message_unexpected_error");
            LOGGER.log(Level.INFO, "Exception while sending the SMS: " + e.getMessage());
        }
        return statusMap;
    }

    /**
     * The provider class needs a no-argument constructor and must implement SMSProvider, otherwise
     * newInstance or the cast throws and the catch sets a false flag with the unexpected-error
     * key. Either way the map gets both keys.
     */
    public static HashMap<String, Object> sendSMS(final Class<?> classToInvoke, final JSONObject providerProps, final Properties msgProps) {
        Boolean isMsgSent;
        String statusMessage;
        final HashMap<String, Object> prop = new HashMap<>();
        try {
            final SMSProvider providerClass = (SMSProvider) classToInvoke.newInstance();
            providerClass.setSMSProperties(Property.toProperties(providerProps), msgProps);
            providerClass.sendSMS();
            isMsgSent = providerClass.isMsgSent();
            statusMessage = providerClass.getDeliveryStatus();
        } catch (final Exception e) {
            e.printStackTrace();
            isMsgSent = Boolean.FALSE;
            statusMessage = "admp.admin.sms_settings.custom.message_unexpected_error";
            LOGGER.log(Level.INFO, "Exception while sending the SMS: " + e.getMessage());
        }
        prop.put("isMsgSent", isMsgSent);
        prop.put("statusMessage", statusMessage);
        return prop;
    }
}
