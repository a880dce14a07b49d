/*
 * Serves the administrator's SMS settings screen and sends SMS through a configurable provider
 * class. Settings travel as JSON. The read handler strips stored passwords from the provider
 * access parameters before returning them. The save and test handlers normalise the posted
 * settings, stamp the provider id from SMSHandler and build an account record. Sending looks up
 * the selected provider's class name in the PROVIDERS list, copies API_SETTINGS and any proxy
 * settings into Properties, creates the class by reflection and calls setSMSProperties, sendSMS,
 * isMsgSent and getDeliveryStatus in that order.
 */
package com.calvodex.ads.fw.sms;

import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a Struts DispatchAction, the public handler that runs is chosen by a request parameter set in
 * the action mapping. Each handler writes its JSON reply straight to the response.
 */
public class SMSAction extends DispatchAction {

    /**
     * Every caught exception in this class is logged at INFO level through this one named logger.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Returns the stored settings as JSON text, with the custom provider's SMPP and mail passwords
     * removed. Any failure is only logged, so the client gets an empty body; one example is a
     * missing SELECTED_PROVIDER when API_SETTINGS exists. Returning null tells Struts the response
     * is already complete.
     */
    public ActionForward getSMSSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        I18N.getInstance().getBundle(request);
        JSONObject smsSettings = new JSONObject();
        try {
            smsSettings = SMSHandler.getSMSSettings();
            JSONObject apiSettings = smsSettings.optJSONObject("API_SETTINGS");
            if (apiSettings != null) {
                String selectedProvider = smsSettings.getString("SELECTED_PROVIDER");
                // The match ignores case, so "custom" or "CUSTOM" also qualify; for other
                // providers ACCESS_PARAM passes through unchanged.
                if (selectedProvider.equalsIgnoreCase("Custom")) {
                    // Stored passwords are not sent back to the client
                    JSONObject params = new JSONObject(apiSettings.getString("ACCESS_PARAM"));
                    if (params.has("CUSTOM_SMPP_PASSWORD")) {
                        params.remove("CUSTOM_SMPP_PASSWORD");
                    }
                    if (params.has("CUSTOM_MAIL_PASSWORD")) {
                        params.remove("CUSTOM_MAIL_PASSWORD");
                    }
                    // ACCESS_PARAM is kept as serialized JSON text, as the save handlers write it
                    // with toString, so it is parsed above and written back as a string.
                    apiSettings.put("ACCESS_PARAM", params.toString());
                }
                smsSettings.put("API_SETTINGS",apiSettings);
            }
            response.getWriter().write(smsSettings.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }
        return null;
    }

    /**
     * Saves the settings posted in the SMS_SETTINGS parameter. ACCESS_PARAM is always stored as
     * text, so an object such as {"A":1} becomes the string "{\"A\":1}". A missing key or
     * malformed JSON makes the catch reply with the failed key instead of the success key.
     */
    public ActionForward setSMSSettings(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        try {
            JSONObject smsSettings = new JSONObject(request.getParameter("SMS_SETTINGS"));
            JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
            String providerName = smsSettings.getString("SELECTED_PROVIDER");
            // The id comes from SMSHandler's lookup by provider name. It is written below into
            // API_SETTINGS, the account object and the top-level settings, so all three agree.
            Long providerId = SMSHandler.getProviderId(providerName);
            
            // Posted password fields are passed through StrUtil.decryptString before storage;
            // getSMSSettings later removes these same two keys on read.
            if (apiSettings.get("ACCESS_PARAM") instanceof JSONObject) {
                JSONObject accessparamObj = apiSettings.getJSONObject("ACCESS_PARAM");
                if (accessparamObj.has("CUSTOM_SMPP_PASSWORD")) {
                    accessparamObj.put("CUSTOM_SMPP_PASSWORD", StrUtil.decryptString(accessparamObj.getString("CUSTOM_SMPP_PASSWORD")));
                }
                if (accessparamObj.has("CUSTOM_MAIL_PASSWORD")) {
                    accessparamObj.put("CUSTOM_MAIL_PASSWORD", StrUtil.decryptString(accessparamObj.getString("CUSTOM_MAIL_PASSWORD")));
                }
                apiSettings.put("ACCESS_PARAM", accessparamObj.toString());
            }
            else {
                // Values that are not objects, such as a string already holding JSON, are stored
                // via toString. A missing ACCESS_PARAM throws here and leads to the failed status.
                apiSettings.put("ACCESS_PARAM", apiSettings.get("ACCESS_PARAM").toString());
            }
            
            apiSettings.put("PROVIDER_ID", providerId);

            // The account object always marks this provider as selected and carries the sent count
            // as the string "0".
            JSONObject smsAccount = new JSONObject();
            smsAccount.put("PROVIDER_ID", providerId);
            smsAccount.put("IS_SELECTED", true);
            smsAccount.put("NO_OF_SMS_SENT", "0");

            smsSettings.put("PROVIDER_ID", providerId);
            smsSettings.put("API_SETTINGS", apiSettings);
            smsSettings.put("SMS_ACCOUNT", smsAccount);

            SMSHandler.setSMSSettings(smsSettings);
            status.put("sSTATUS", "ads.admin.server_settings.sms_settings.success");
        } catch (Exception e) {
            status.put("eSTATUS", "ads.admin.server_settings.sms_settings.failed");
            logger.log(Level.INFO, "", e);
        }
        response.getWriter().write(status.toString());
        return actionmapping.findForward(null);
    }

    /**
     * Prepares the posted settings the same way as setSMSSettings, then sends one message to
     * TEST_MOBILE_NO. The settings are saved only when the returned status equals
     * "ads.common.text.smssent". Otherwise the provider's own status key becomes eSTATUS, or the
     * generic test failure key when that status is empty.
     */
    public ActionForward sendTestSMS(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject status = new JSONObject();
        try {
            JSONObject smsSettings = new JSONObject(request.getParameter("SMS_SETTINGS"));
            JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
            String providerName = smsSettings.getString("SELECTED_PROVIDER");
            Long providerId = SMSHandler.getProviderId(providerName);
            
            if (apiSettings.get("ACCESS_PARAM") instanceof JSONObject) {
                JSONObject accessparamObj = apiSettings.getJSONObject("ACCESS_PARAM");
                if (accessparamObj.has("CUSTOM_SMPP_PASSWORD")) {
                    accessparamObj.put("CUSTOM_SMPP_PASSWORD", StrUtil.decryptString(accessparamObj.getString("CUSTOM_SMPP_PASSWORD")));
                }
                if (accessparamObj.has("CUSTOM_MAIL_PASSWORD")) {
                    accessparamObj.put("CUSTOM_MAIL_PASSWORD", StrUtil.decryptString(accessparamObj.getString("CUSTOM_MAIL_PASSWORD")));
                }
                apiSettings.put("ACCESS_PARAM", accessparamObj.toString());
            }
            else {
                apiSettings.put("ACCESS_PARAM", apiSettings.get("ACCESS_PARAM").toString());
            }
            
            apiSettings.put("PROVIDER_ID", providerId);

            JSONObject smsAccount = new JSONObject();
            smsAccount.put("PROVIDER_ID", providerId);
            smsAccount.put("IS_SELECTED", true);
            smsAccount.put("NO_OF_SMS_SENT", "0");

            smsSettings.put("PROVIDER_ID", providerId);
            smsSettings.put("API_SETTINGS", apiSettings);
            smsSettings.put("SMS_ACCOUNT", smsAccount);

            // Provider classes are always taken from the configured provider list
            JSONObject storedSettings = SMSHandler.getSMSSettings();
            // A stored settings object without PROVIDERS throws here, and the exception branch
            // reports it.
            smsSettings.put("PROVIDERS", storedSettings.getJSONArray("PROVIDERS"));

            String testMobileNumber = request.getParameter("TEST_MOBILE_NO");
            String testMessage = request.getParameter("TEST_SMS_CONTENT");
            String statusMessage = sendTestSMS(testMobileNumber, testMessage, smsSettings);
            if ("ads.common.text.smssent".equals(statusMessage)) {
                SMSHandler.setSMSSettings(smsSettings);
                status.put("sSTATUS", "ads.admin.server_settings.sms_settings.tested_and_saved");
            } else {
                if (statusMessage != null && !statusMessage.isEmpty()) {
                    status.put("eSTATUS", statusMessage);
                } else {
                    status.put("eSTATUS", "ads.admin.server_settings.sms_settings.test_sms_failed");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
            // An exception's message goes to the client as eSTATUS when present; only a null or
            // empty message falls back to the exception_test_sms key.
            String responseMessage = e.getMessage();
            if (responseMessage != null && !responseMessage.isEmpty()) {
                status.put("eSTATUS", responseMessage);
            } else {
                status.put("eSTATUS", "ads.admin.server_settings.sms_settings.exception_test_sms");
            }
        }
        response.getWriter().write(status.toString());
        return actionmapping.findForward(null);
    }

    public static String sendSMS(String mobileNo, String msg) {
        // Wraps a single number in a one-element array.
        return sendSMS(new String[]{mobileNo}, msg);
    }

    /**
     * Sends using the stored settings and returns the provider's delivery status. Returns the
     * no_provider_configured key when SELECTED_PROVIDER is absent or null, and an empty string
     * when anything throws, because the catch only logs.
     */
    public static String sendSMS(String[] mobileNos, String msg) {
        String statusMessage = "";
        HashMap prop = new HashMap();
        try {
            JSONObject smsSettings = SMSHandler.getSMSSettings();
            if (!smsSettings.isNull("SELECTED_PROVIDER")) {
                String selectedProvider = smsSettings.getString("SELECTED_PROVIDER");
                Class classToInvoke = null;
                JSONArray providers = smsSettings.getJSONArray("PROVIDERS");
                // The loop keeps going after a match, so with duplicate names the last entry wins.
                // With no match, classToInvoke stays null, the three-argument sendSMS ends in its
                // catch, and an empty status comes back.
                for (int i = 0; i < providers.length(); i++) {
                    JSONObject provider = providers.getJSONObject(i);
                    if (selectedProvider.equals(provider.getString("PROVIDER_NAME"))) {
                        classToInvoke = Class.forName(provider.getString("CLASS_NAME").trim());
                    }
                }

                Properties providerProps = new Properties();
                JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
                Iterator keys = apiSettings.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object val = apiSettings.get(key);
                    // Properties extends Hashtable, which rejects null values, so a null is
                    // replaced by an empty string before put.
                    providerProps.put(key, (val != null) ? val : "");
                }
                JSONObject proxySet = ProxyHandler.getProxySettings();
                if (proxySet != null) {
                    Properties proxySettings = JSONUtil.getProperties(proxySet);
                    if (!proxySettings.isEmpty()) {
                        // Proxy settings are attached as a nested Properties object, and only when
                        // they hold at least one entry.
                        providerProps.put("PROXY_SETTINGS", proxySettings);
                    }
                }

                Properties msgProps = new Properties();
                // NUMBERS holds the String array itself, not a joined string, so the provider
                // receives every recipient in one call.
                msgProps.put("NUMBERS", mobileNos);
                msgProps.put("MESSAGE", msg);

                prop = sendSMS(classToInvoke, providerProps, msgProps);
                statusMessage = (String) prop.get("statusMessage");
            } else {
                statusMessage = "ads.admin.server_settings.sms_settings.no_provider_configured";
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in sendSMS:" + e);
        }
        return statusMessage;
    }

    /**
     * Creates the provider through its no-argument constructor and runs it. The returned map
     * always holds isMsgSent and statusMessage, even after an exception, when they keep their
     * defaults of true and "".
     */
    public static HashMap sendSMS(Class classToInvoke, Properties providerProps, Properties msgProps) {
        HashMap prop = new HashMap();
        Boolean isMsgSent = true;
        String statusMessage = "";
        try {
            // The cast requires the configured class to be an SMSProvider; otherwise the
            // ClassCastException goes to the catch.
            SMSProvider providerClass = (SMSProvider) classToInvoke.newInstance();
            providerClass.setSMSProperties(providerProps, msgProps);
            providerClass.sendSMS();

            // Only ask for the sent flag when the provider class declares isMsgSent itself
            Method[] methods = classToInvoke.getDeclaredMethods();
            // getDeclaredMethods lists only methods declared on that class itself, so an inherited
            // isMsgSent leaves the flag at its default of true.
            for (Method method : methods) {
                if (method.getName().equalsIgnoreCase("isMsgSent")) {
                    isMsgSent = providerClass.isMsgSent();
                }
            }
            // The status is read whether or not the flag is false; the shown callers use only this
            // status string, not the flag.
            statusMessage = providerClass.getDeliveryStatus();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in sendSMS:" + e);
        }
        prop.put("isMsgSent", isMsgSent);
        prop.put("statusMessage", statusMessage);
        return prop;
    }

    /**
     * Follows the String[] sendSMS but takes the settings object from the caller instead of
     * SMSHandler, so posted settings can be tried before they are saved. The single number is
     * wrapped into a one-element array for NUMBERS.
     */
    public static String sendTestSMS(String mobileNos, String msg, JSONObject smsSettings) {
        String statusMessage = "";
        HashMap prop = new HashMap();
        try {
            if (!smsSettings.isNull("SELECTED_PROVIDER")) {
                String selectedProvider = smsSettings.getString("SELECTED_PROVIDER");
                Class classToInvoke = null;
                JSONArray providers = smsSettings.getJSONArray("PROVIDERS");
                for (int i = 0; i < providers.length(); i++) {
                    JSONObject provider = providers.getJSONObject(i);
                    if (selectedProvider.equals(provider.getString("PROVIDER_NAME"))) {
                        classToInvoke = Class.forName(provider.getString("CLASS_NAME").trim());
                    }
                }

                Properties providerProps = new Properties();
                JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
                Iterator keys = apiSettings.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object val = apiSettings.get(key);
                    providerProps.put(key, (val != null) ? val : "");
                }
                JSONObject proxySet = ProxyHandler.getProxySettings();
                if (proxySet != null) {
                    Properties proxySettings = JSONUtil.getProperties(proxySet);
                    if (!proxySettings.isEmpty()) {
                        providerProps.put("PROXY_SETTINGS", proxySettings);
                    }
                }

                Properties msgProps = new Properties();
                msgProps.put("NUMBERS", new String[]{mobileNos});
                msgProps.put("MESSAGE", msg);

                prop = sendSMS(classToInvoke, providerProps, msgProps);
                statusMessage = (String) prop.get("statusMessage");
            } else {
                statusMessage = "ads.admin.server_settings.sms_settings.no_provider_configured";
            }
        } catch (Exception e) {
            // The catch only logs, so the caller sees an empty status and reports the generic test
            // failure key.
            logger.log(Level.INFO, "Exception in sendTestSMS:" + e);
        }
        return statusMessage;
    }
}
