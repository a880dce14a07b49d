/*
 * Serves the SMS settings screen through Struts and also lets other code send SMS with the stored
 * settings. The string-array sendSMS reads the saved settings and resolves the selected provider's
 * class by name. It copies API_SETTINGS and any proxy settings into Properties, then hands them to
 * the Class-based sendSMS. That method builds the provider by reflection, sends, and returns a map
 * of the sent flag and status.
 */
package com.calvodex.ads.fw.sms;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONArray;
import com.calvodex.ads.fw.util.JSONUtil;
import java.util.logging.Level;
import java.lang.reflect.Method;
import java.util.Properties;
import com.calvodex.ads.fw.proxy.ProxyHandler;

/**
 * Struts dispatch action; the method name comes from the request and each call hands off to
 * SMSAPI.
 */
public class SMSAction extends DispatchAction {

    private static Logger logger
            = Logger.getLogger("ADSLogger");

    public ActionForward getSMSSettings(
            ActionMapping mapping, ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        SMSAPI smsAPI = SMSAPI.getInstance();
        // SMSAPI writes the response itself and returns null, so this forward is null and Struts
        // renders nothing further.
        return mapping.findForward(smsAPI.getSMSSettings(request, response));
    }

    public ActionForward setSMSSettings(
            ActionMapping mapping, ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        SMSAPI smsAPI = SMSAPI.getInstance();
        return mapping.findForward(smsAPI.setSMSSettings(request, response));
    }

    public ActionForward sendTestSMS(
            ActionMapping mapping, ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        SMSAPI smsAPI = SMSAPI.getInstance();
        return mapping.findForward(smsAPI.sendTestSMS(request, response));
    }

    /**
     * Static entry for sending a test SMS from code with ready settings, skipping the request
     * parsing and password decryption SMSAPI does.
     */
    public static String sendTestSMS(String mobileNos, String msg, JSONObject smsSettings) {
        return SMSHandler.sendTestSMS(mobileNos, msg, smsSettings);
    }

    public static String sendSMS(String mobileNo, String msg) {
        // Wraps the single number in a one-element array so both overloads share one path.
        return sendSMS(new String[]{mobileNo}, msg);
    }

    public static String sendSMS(String[] mobileNos, String msg) {
        // Stays empty when any step below throws, since the catch only logs; callers then get an
        // empty status rather than an error key.
        String statusMessage = "";
        HashMap prop = new HashMap();
        try {
            JSONObject smsSettings = SMSHandler.getSMSSettings();
            if (!smsSettings.isNull("SELECTED_PROVIDER")) {
                String selectedProvider = smsSettings.getString("SELECTED_PROVIDER");
                Class classToInvoke = null;
                JSONArray providers = smsSettings.getJSONArray("PROVIDERS");
                // The loop does not stop at a match, so the last provider with that name wins.
                // With no match the class stays null, and the reflective call throws and is caught
                // there, giving an empty status.
                for (int i = 0; i < providers.length(); i++) {
                    JSONObject provider = providers.getJSONObject(i);
                    if (selectedProvider.equals(provider.getString("PROVIDER_NAME"))) {
                        // An unknown class name throws here and ends in the outer catch.
                        classToInvoke = Class.forName(provider.getString("CLASS_NAME").trim());
                    }
                }

                Properties providerProps = new Properties();
                JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
                Iterator keys = apiSettings.keys();
                // Every API_SETTINGS entry is copied as-is, so ACCESS_PARAM reaches the provider
                // as the stored string.
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object val = apiSettings.get(key);
                    providerProps.put(key, (val != null) ? val : "");
                }
                JSONObject proxySet = ProxyHandler.getProxySettings();
                if (proxySet != null) {
                    Properties proxySettings = JSONUtil.getProperties(proxySet);
                    // Proxy settings go in as nested Properties under one key, and only when there
                    // is at least one entry.
                    if (!proxySettings.isEmpty()) {
                        providerProps.put("PROXY_SETTINGS", proxySettings);
                    }
                }

                Properties msgProps = new Properties();
                // The whole array is stored as one value; the provider receives all numbers
                // together.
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

    public static HashMap sendSMS(Class classToInvoke, Properties providerProps, Properties msgProps) {
        HashMap prop = new HashMap();
        // Starts true, so a provider without its own isMsgSent counts as sent unless sending
        // throws.
        Boolean isMsgSent = true;
        String statusMessage = "";
        try {
            SMSProvider providerClass = (SMSProvider) classToInvoke.newInstance();
            providerClass.setSMSProperties(providerProps, msgProps);
            providerClass.sendSMS();

            // Only ask for the sent flag when the provider class declares isMsgSent itself
            Method[] methods = classToInvoke.getDeclaredMethods();
            // getDeclaredMethods lists only methods declared on this exact class, not inherited
            // ones; the name match ignores case.
            for (Method method : methods) {
                if (method.getName().equalsIgnoreCase("isMsgSent")) {
                    isMsgSent = providerClass.isMsgSent();
                }
            }
            // Read only after a send that did not throw; otherwise the status stays empty.
            statusMessage = providerClass.getDeliveryStatus();
        } catch (Exception e) {
            isMsgSent = false;
            logger.log(Level.INFO, "Exception in sendSMS:" + e);
        }
        // These two keys are what the array-based sendSMS reads back.
        prop.put("isMsgSent", isMsgSent);
        prop.put("statusMessage", statusMessage);
        return prop;
    }
}
