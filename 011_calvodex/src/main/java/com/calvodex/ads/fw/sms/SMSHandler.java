/*
 * Reads, stores and uses the SMS gateway configuration held in the ADSSMSProvider,
 * ADSSMSServerConfig and ADSSMSAPISettings tables, and sends messages through a provider class
 * loaded by name. Settings flow out of getSMSServerSettings as one JSONObject with
 * SELECTED_PROVIDER, PROVIDERS, API_SETTINGS, SMS_ACCOUNT and the option lists the client renders,
 * and flow back in through setSMSServerSettings. The static send methods read that JSON, pick the
 * class of the selected provider, and build provider and message Properties. The three-argument
 * sendSMS then instantiates the class, sends, and collects its status. The static entry points
 * reach settings through whatever SMSInterface implementation ADSObjectBuilder returns.
 */
package com.calvodex.ads.fw.sms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.audit.CommonAuditInterface;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.alarm.DownTimeAlarm;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Combines the SMSInterface implementation backed by persistence with static helpers that the rest
 * of the product calls without holding an instance.
 */
public class SMSHandler implements SMSInterface {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Default bundle loaded once in the static block; getResourceBundle falls back to it when the
     * per-user bundle cannot be loaded.
     */
    public static ADSResourceBundle rb;
    /**
     * Built once at class load with labels from the default bundle, so unlike the TON, NPI,
     * bind-type and response-type lists it is not localized per user; it stays null if the static
     * block throws before assigning it.
     */
    private static String smppTimeOut;

    /**
     * Option lists are JSON arrays of SERVER_VALUE and CLIENT_VALUE pairs: the first is what gets
     * stored, the second is what the client shows.
     */
    private static final String SMTP_CONNECTION_SECURITY = "[{\"SERVER_VALUE\":\"\",\"CLIENT_VALUE\":\"None\"},{\"SERVER_VALUE\":\"SSL\",\"CLIENT_VALUE\":\"SSL\"},{\"SERVER_VALUE\":\"TLS\",\"CLIENT_VALUE\":\"TLS\"}]"; //No I18N
    private static final String CUSTOM_SMS_TYPE = "[{\"SERVER_VALUE\":HTTP,\"CLIENT_VALUE\":\"HTTP\"},{\"SERVER_VALUE\":SMTP,\"CLIENT_VALUE\":\"SMTP\"},{\"SERVER_VALUE\":SMPP,\"CLIENT_VALUE\":\"SMPP\"}]"; //No I18N

    static {
        try {
            rb = I18N.getInstance().getBundle();

            // SERVER_VALUE runs from 5 to 25 in steps of 5, each paired with the matching
            // localized label key.
            smppTimeOut = "[{\"SERVER_VALUE\":5,\"CLIENT_VALUE\":\"" + rb.getString("ads.smshandler.smpp_timeout.5mins") + "\"},"
            + "{\"SERVER_VALUE\":10,\"CLIENT_VALUE\":\"" + rb.getString("ads.smshandler.smpp_timeout.10mins") + "\"},"
            + "{\"SERVER_VALUE\":15,\"CLIENT_VALUE\":\"" + rb.getString("ads.smshandler.smpp_timeout.15mins") + "\"},"
            + "{\"SERVER_VALUE\":20,\"CLIENT_VALUE\":\"" + rb.getString("ads.smshandler.smpp_timeout.20mins") + "\"},"
            + "{\"SERVER_VALUE\":25,\"CLIENT_VALUE\":\"" + rb.getString("ads.smshandler.smpp_timeout.25mins") + "\"}]"; //No I18N
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in Static method", e);
        }
    }

    /**
     * Relies on getSMSSettings adding SELECTED_PROVIDER only when some provider has a selected
     * account row or API settings, so an empty provider table or an error gives false.
     */
    public static boolean isSMSConfigured() {

        boolean isConfigured = Boolean.FALSE;

        try {

            // Never null here, because getSMSSettings returns an empty object on failure, so has()
            // is a plain false rather than an exception.
            JSONObject smsSettings = getSMSSettings();

            if (smsSettings.has("SELECTED_PROVIDER")) {
                isConfigured = Boolean.TRUE;
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "", e);
        }

        return isConfigured;
    }

    /**
     * Returns an empty JSONObject instead of null when the implementation lookup or the read
     * fails, so callers can query keys without a null check.
     */
    public static JSONObject getSMSSettings() {
        JSONObject smsSettings = new JSONObject();
        try {
            // The concrete SMSInterface comes from ADSObjectBuilder, so this static call may reach
            // a different implementation than the one in this class.
            SMSInterface smsHandler = (SMSInterface) ADSObjectBuilder.getInstance().getSMSHandlerImpl();
            smsSettings = smsHandler.getSMSServerSettings();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getSMSSettings :" + e.getMessage()); //No I18N
        }
        return smsSettings;
    }

    /**
     * Any failure, including one raised by the implementation's own save, is only logged, so the
     * caller gets no signal that nothing was stored.
     */
    public static void setSMSSettings(JSONObject smsSettings) {
        try {
            SMSInterface smsHandler = (SMSInterface) ADSObjectBuilder.getInstance().getSMSHandlerImpl();
            smsHandler.setSMSServerSettings(smsSettings);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in setSMSSettings :", e);
        }
    }

    /**
     * Looks up a single provider row by name and returns its PROVIDER_ID; no match or any
     * persistence error gives null.
     */
    public static Long getProviderId(String providerName) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSSMSProvider", "PROVIDER_NAME"), (Object) providerName, 0);
            DataObject obj = CommonUtil.getPersistence().get("ADSSMSProvider", c);
            if (obj.isEmpty()) {
                return null;
            }
            // getRow returns the first ADSSMSProvider row, so if several providers share a name
            // only one id comes back.
            Row r = obj.getRow("ADSSMSProvider");
            return (Long) r.get("PROVIDER_ID");
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getProviderId : ", ex);
            return null;
        }
    }

    /**
     * Reverse of getProviderId: null for an unknown id, a missing row or a persistence error.
     */
    public static String getProviderName(Long providerId) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSSMSProvider", "PROVIDER_ID"), (Object) providerId, 0);
            DataObject obj = CommonUtil.getPersistence().get("ADSSMSProvider", c);
            if (obj.isEmpty()) {
                return null;
            }
            Row r = obj.getRow("ADSSMSProvider");
            return (String) r.get("PROVIDER_NAME");
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in getProviderName : ", ex);
            return null;
        }
    }

    /**
     * Sends one message to each number in MOBILE_NOS through the single-number sendSMS and
     * summarizes the results; a missing MOBILE_NOS array throws out of this method, while a
     * missing MESSAGE becomes null.
     */
    public static JSONObject sendBulkSMS(JSONObject smsSettings) throws Exception {
        JSONObject response = new JSONObject();

        String msg = smsSettings.optString("MESSAGE", null);
        JSONArray mobileNos = smsSettings.getJSONArray("MOBILE_NOS");
        int totalMobileNos = mobileNos.length();
        int successCount = 0;

        JSONArray bulkSMSStatus = new JSONArray();
        String status = null;

        for (int i = 0; i < mobileNos.length(); i++) {
            JSONObject statusMessage = new JSONObject();
            String mobileNo = mobileNos.optString(i, null);
            // A send that throws inside sendSMS yields an empty status string, which falls into
            // the FAILED branch below.
            String statusMsg = sendSMS(mobileNo, msg);

            // With no provider the result would be the same for every number, so the loop stops
            // after the first try and the summary below reports FAILED with a success count of
            // zero.
            if (statusMsg.equals("ads.admin.server_settings.sms_settings.no_provider_configured")) {
                break;
            }

            int statusCode;

            if (statusMsg.equals("ads.common.text.smssent")) {
                status = "SUCCESS";
                statusCode = 0;
                successCount++;
            } else {
                status = "FAILED";
                statusCode = 0xffff;
            }

            statusMessage.put("RECIPIENT", mobileNo);
            statusMessage.put("STATUS", status);
            statusMessage.put("MESSAGE", statusMsg);
            statusMessage.put("STATUS_CODE", statusCode);

            bulkSMSStatus.put(statusMessage);
        }

        // Example with 3 numbers and 2 successes: neither 3 nor 0 matches, so the result is
        // PARTIAL SUCCESS with SUCCESS_COUNT 2. An empty MOBILE_NOS gives 0 == 0 and therefore
        // SUCCESS.
        if (successCount == totalMobileNos) {
            response.put("STATUS_MESSAGE", "SUCCESS");
            response.put("STATUS_CODE", 0);
        } else if (successCount == 0) {
            response.put("STATUS_MESSAGE", "FAILED");
            response.put("STATUS_CODE", 0xffff);
        } else {
            response.put("STATUS_MESSAGE", "PARTIAL SUCCESS");
            response.put("STATUS_CODE", 0x1d01);
            // The per-recipient details are attached only in the partial case; when every send
            // succeeds or every send fails, only the totals are returned.
            response.put("SMS_STATUS", bulkSMSStatus);
        }

        response.put("SUCCESS_COUNT", successCount);

        return response;
    }

    public static String sendSMS(String mobileNo, String msg) {
        return sendSMS(new String[]{mobileNo}, msg);
    }

    /**
     * Reads the stored settings on each call, resolves the selected provider class and its
     * properties, and returns the provider's delivery status. The returned string is either an
     * i18n key or the provider's own text, and it is empty when anything throws.
     */
    public static String sendSMS(String[] mobileNos, String msg) {
        String statusMessage = "";
        HashMap prop = new HashMap();

        try {
            SMSInterface smsHandler = (SMSInterface) ADSObjectBuilder.getInstance().getSMSHandlerImpl();
            JSONObject smsSettings = smsHandler.getSMSServerSettings();

            // isNull is true both when SELECTED_PROVIDER is absent and when it is JSON null, so an
            // empty settings object takes the no-provider branch.
            if (!smsSettings.isNull("SELECTED_PROVIDER")) {
                String selectedProvider = smsSettings.optString("SELECTED_PROVIDER", null);
                Class classToInvoke = null;
                JSONArray providers = smsSettings.getJSONArray("PROVIDERS");

                // The loop does not break, so if several entries carry the selected name the last
                // one wins. If none matches, classToInvoke stays null and the inner sendSMS fails
                // on newInstance, logs it, and returns an empty status.
                for (int i = 0; i < providers.length(); i++) {
                    JSONObject provider = providers.getJSONObject(i);

                    if (selectedProvider.equals(provider.optString("PROVIDER_NAME", null))) //No I18N
                    {
                        // An unknown class name throws ClassNotFoundException, which the outer
                        // catch turns into an empty status message.
                        classToInvoke = Class.forName(provider.optString("CLASS_NAME").trim()); //No I18N
                    }
                }

                Properties providerProps = new Properties();

                // getJSONObject throws when API_SETTINGS is absent, so a selected provider that
                // has an account row but no API settings row cannot send through this path.
                JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
                Iterator keys = apiSettings.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object val = apiSettings.get(key);
                    // Properties, being a Hashtable, rejects null values, which is why any null is
                    // stored as an empty string.
                    providerProps.put(key, val != null ? val : "");
                }

                // Proxy settings are passed as a nested Properties under PROXY_SETTINGS unless the
                // product excludes proxies for SMS; an empty proxy configuration adds nothing.
                if (!CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "EXCLUDE_PROXY_FOR_SMS")) { //No I18N
                    JSONObject proxySet = ProxyHandler.getProxySettings();
                    if (proxySet != null) {
                        Properties proxySettings = JSONUtil.getProperties(proxySet);
                        if (!proxySettings.isEmpty()) {
                            providerProps.put("PROXY_SETTINGS", proxySettings);
                        }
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
            logger.log(Level.INFO, "Exception in sendSMS:" + e); //No I18N
        }
        return statusMessage;
    }

    /**
     * Runs one provider call in a fixed order: instantiate with the no-argument constructor, hand
     * over the properties, send, then read the outcome. The returned map always has isMsgSent and
     * statusMessage, even after an exception.
     */
    public static HashMap sendSMS(Class classToInvoke, Properties providerProps, Properties msgProps) {
        HashMap prop = new HashMap();
        // Starts as true, so a provider class that does not itself declare isMsgSent, or one that
        // throws before that check, still reports sent; callers in this class read only
        // statusMessage.
        Boolean isMsgSent = true;
        String statusMessage = "";

        try {
            SMSProvider providerClass = (SMSProvider) classToInvoke.newInstance();

            providerClass.setSMSProperties(providerProps, msgProps);

            providerClass.sendSMS();

            // getDeclaredMethods lists only methods written in classToInvoke itself, not inherited
            // ones, and the case-insensitive name match calls isMsgSent once for each overload
            // found.
            Method[] methods = classToInvoke.getDeclaredMethods();

            // Only trust isMsgSent() when the provider class declares it itself
            for (Method method : methods) {
                if (method.getName().equalsIgnoreCase("isMsgSent")) {
                    isMsgSent = providerClass.isMsgSent();
                }
            }

            // The delivery status is read after sending; an exception before this line leaves it
            // as the empty string set above.
            statusMessage = providerClass.getDeliveryStatus();

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in sendSMS:" + e); //No I18N
        }

        prop.put("isMsgSent", isMsgSent);
        prop.put("statusMessage", statusMessage);

        return prop;
    }

    /**
     * Follows the same steps as the array form of sendSMS, but uses the settings passed in instead
     * of the stored ones, so values can be tried before they are saved. The single number is
     * wrapped into a one-element array.
     */
    public static String sendTestSMS(String mobileNos, String msg, JSONObject smsSettings) {
        String statusMessage = "";
        HashMap prop = new HashMap();

        try {

            if (!smsSettings.isNull("SELECTED_PROVIDER")) {
                String selectedProvider = smsSettings.optString("SELECTED_PROVIDER", null);
                Class classToInvoke = null;

                JSONArray providers = smsSettings.getJSONArray("PROVIDERS");

                for (int i = 0; i < providers.length(); i++) {
                    JSONObject provider = providers.getJSONObject(i);

                    if (selectedProvider.equals(provider.optString("PROVIDER_NAME", null))) //No I18N
                    {
                        classToInvoke = Class.forName(provider.optString("CLASS_NAME").trim()); //No I18N
                    }
                }

                Properties providerProps = new Properties();
                JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
                Iterator keys = apiSettings.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object val = apiSettings.get(key);
                    providerProps.put(key, val != null ? val : "");
                }

                if (!CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "EXCLUDE_PROXY_FOR_SMS")) { //No I18N
                    JSONObject proxySet = ProxyHandler.getProxySettings();
                    if (proxySet != null) {
                        Properties proxySettings = JSONUtil.getProperties(proxySet);
                        if (!proxySettings.isEmpty()) {
                            providerProps.put("PROXY_SETTINGS", proxySettings);
                        }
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
            logger.log(Level.INFO, "Exception in sendTestSMS:" + e); //No I18N
        }
        return statusMessage;
    }

    @Override
    public JSONObject getSMSServerSettings() {
        JSONObject smsSettings = new JSONObject();
        try {
            DataObject obj = CommonUtil.getPersistence().get("ADSSMSProvider", (Criteria) null);
            if (!obj.isEmpty()) {

                JSONArray providers = new JSONArray();
                Iterator providerIt = obj.getRows("ADSSMSProvider");

                DataObject dObj = CommonUtil.getPersistence().get("ADSSMSServerConfig", (Criteria) null);
                // True when at least one account row exists, selected or not; this decides below
                // whether providers lacking a selected account are skipped.
                boolean isServerConfigured = !dObj.isEmpty();

                while (providerIt.hasNext()) {
                    Row providerRow = (Row) providerIt.next();
                    Long providerId = (Long) providerRow.get("PROVIDER_ID");

                    JSONObject provider = new JSONObject();

                    for (Object object : providerRow.getColumns()) {
                        String cN = (String) object;
                        Object rowValue = providerRow.get(cN);
                        // Null column values become empty strings because org.json's put with a
                        // null value removes the key instead of storing it.
                        provider.put(cN, rowValue != null ? rowValue : "");
                    }

                    providers.put(provider);

                    boolean isConfigured = false;

                    // Only an account row marked IS_SELECTED for this provider counts as its
                    // configured account.
                    Criteria accCri = new Criteria(Column.getColumn("ADSSMSServerConfig", "PROVIDER_ID"), (Object) providerId, 0);
                    accCri = accCri.and(new Criteria(Column.getColumn("ADSSMSServerConfig", "IS_SELECTED"), (Object) true, 0));
                    DataObject accDO = CommonUtil.getPersistence().get("ADSSMSServerConfig", accCri);

                    if (!accDO.isEmpty()) {
                        JSONObject smsAccount = new JSONObject();
                        Row accRow = accDO.getRow("ADSSMSServerConfig");

                        for (Object object : accRow.getColumns()) {
                            String cN = (String) object;
                            Object rowValue = accRow.get(cN);
                            smsAccount.put(cN, rowValue != null ? rowValue : "");
                        }

                        smsSettings.put("SMS_ACCOUNT", smsAccount);
                        isConfigured = true;
                    }

                    // The condition reduces to not configured while account rows exist: in that
                    // case the provider stays in PROVIDERS but contributes no API settings and
                    // cannot become selected. When the account table is empty, any provider with
                    // an API settings row qualifies.
                    if (!(isConfigured || !isServerConfigured) == true) {
                        continue;
                    }

                    Criteria apiCri = new Criteria(Column.getColumn("ADSSMSAPISettings", "PROVIDER_ID"), (Object) providerId, 0);
                    DataObject apiDO = CommonUtil.getPersistence().get("ADSSMSAPISettings", apiCri);

                    if (!apiDO.isEmpty()) {
                        JSONObject apiSettings = new JSONObject();
                        // getFirstRow takes one row even if the provider has rows for several
                        // API_TYPE values, so only one API type reaches the client.
                        Row apiRow = apiDO.getFirstRow("ADSSMSAPISettings");

                        for (Object object : apiRow.getColumns()) {
                            String cN = (String) object;
                            Object rowValue = apiRow.get(cN);
                            apiSettings.put(cN, rowValue != null ? rowValue : "");
                        }

                        smsSettings.put("API_SETTINGS", apiSettings);
                        isConfigured = true;
                    }

                    // Example: provider A has a selected account and provider B has only API
                    // settings, so B is skipped and SELECTED_PROVIDER is A. With no account rows
                    // at all and both having API settings, B, read later, overwrites A.
                    if (isConfigured) {
                        smsSettings.put("SELECTED_PROVIDER", (String) providerRow.get("PROVIDER_NAME"));
                        smsSettings.put("DISPLAY_NAME", (String) providerRow.get("DISPLAY_NAME"));
                    }
                }

                smsSettings.put("PROVIDERS", providers);
                smsSettings.put("CUSTOM_SMS_TYPE", new JSONArray(CUSTOM_SMS_TYPE));
                logger.log(Level.INFO, "CustomTypes : " + CUSTOM_SMS_TYPE);
                smsSettings.put("RESPONSE_TYPE", getResponseType());
                smsSettings.put("ESME_BIND_TYPE", getBindTypes());
                smsSettings.put("SMPP_TIME_OUT", new JSONArray(smppTimeOut));
                smsSettings.put("ADDRESS_TON", getSMPPAddressTon());
                smsSettings.put("ADDRESS_NPI", getSMPPAddressNPI());
                smsSettings.put("SMTP_CONNECTION_SECURITY", new JSONArray(SMTP_CONNECTION_SECURITY));

                boolean isMailServerConfigured = MailHandler.isMailConfigured();
                smsSettings.put("IS_MAIL_SERVER_CONFIGURED", isMailServerConfigured);

                // Passing null to put removes the key, so IS_MODERN_MAIL_SERVER_ENABLED is present
                // only when the modern setting is on.
                smsSettings.put("IS_MODERN_MAIL_SERVER_ENABLED", MailHandler.isModernMailSettingEnabled(CommonUtil.getProductId()) ? true : null);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getSMSSettings :" + e.getMessage()); //No I18N
        }
        return smsSettings;
    }

    /**
     * Built on every call so the labels follow the current user's bundle; the SERVER_VALUE numbers
     * are stored as given and the label strings are placed into the JSON text as they are.
     */
    private JSONArray getSMPPAddressNPI() {
        ADSResourceBundle resourceBundle = getResourceBundle();
        String SMPP_ADDRESS_NPI = "[{\"SERVER_VALUE\":0,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.address_ton.unknown") + "},"
                + "{\"SERVER_VALUE\":1,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.address_npi.isdn") + "},"
                + "{\"SERVER_VALUE\":3,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.address_npi.data") + "},"
                + "{\"SERVER_VALUE\":4,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.address_npi.telex") + "},"
                + "{\"SERVER_VALUE\":6,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.address_npi.land_mobile") + "},"
                + "{\"SERVER_VALUE\":8,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.address_npi.national") + "},"
                + "{\"SERVER_VALUE\":9,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.address_npi.private") + "},"
                + "{\"SERVER_VALUE\":10,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.address_npi.ermes") + "},"
                + "{\"SERVER_VALUE\":14,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.address_npi.internet_ip") + "},"
                + "{\"SERVER_VALUE\":18,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.address_npi.wap_client_id") + "}]"; //No I18N

        return new JSONArray(SMPP_ADDRESS_NPI);
    }

    private JSONArray getSMPPAddressTon() {
        ADSResourceBundle resourceBundle = getResourceBundle();
        String SMPP_ADDRESS_TON = "[{\"SERVER_VALUE\":0,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.address_ton.unknown") + "},"
                + "{\"SERVER_VALUE\":1,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.address_ton.international") + "},"
                + "{\"SERVER_VALUE\":2,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.address_ton.national") + "},"
                + "{\"SERVER_VALUE\":3,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.address_ton.network_specific") + "},"
                + "{\"SERVER_VALUE\":4,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.address_ton.subscriber_number") + "},"
                + "{\"SERVER_VALUE\":5,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.address_ton.alphanumeric") + "},"
                + "{\"SERVER_VALUE\":6,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.address_ton.abbreviated") + "}]"; //No I18N

        return new JSONArray(SMPP_ADDRESS_TON);
    }

    /**
     * Prefers the bundle of the user returned by UserHandler.getUserId and falls back to the
     * static default when that lookup throws.
     */
    private ADSResourceBundle getResourceBundle() {
        ADSResourceBundle resourceBundle = rb;
        try {
            resourceBundle = I18N.getInstance().getBundle(UserHandler.getUserId());
        } catch (Exception ex) {
            logger.log(Level.INFO, "", ex);
        }
        return resourceBundle;
    }

    private JSONArray getBindTypes() {
        ADSResourceBundle resourceBundle = getResourceBundle();
        String ESME_BIND_TYPE = "[{\"SERVER_VALUE\":Bind Transmitter,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.bind_transmitter") + "},"
                + "{\"SERVER_VALUE\":Bind Tranceiver,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.smshandler.smpp.bind_transceiver") + "}]"; //No I18N

        return new JSONArray(ESME_BIND_TYPE);
    }

    private JSONArray getResponseType() {
        ADSResourceBundle resourceBundle = getResourceBundle();
        String RESPONSE_TYPE = "[{\"SERVER_VALUE\":Success,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.common.status.success") + "},"
                + "{\"SERVER_VALUE\":Failure,\"CLIENT_VALUE\":" + resourceBundle.getString("ads.common.status.failure") + "}]"; //No I18N

        return new JSONArray(RESPONSE_TYPE);
    }

    @Override
    public void setSMSServerSettings(JSONObject smsSettings) throws Exception {
        try {
            Long providerId = smsSettings.getLong("PROVIDER_ID");

            Criteria c;
            DataObject obj;
            Row r;

            if (!smsSettings.isNull("API_SETTINGS")) {
                JSONObject jsonObj = smsSettings.getJSONObject("API_SETTINGS");
                // The API row is keyed by provider and API_TYPE, so without API_TYPE the whole
                // API_SETTINGS section is ignored.
                if (!jsonObj.isNull("API_TYPE")) {
                    String apiType = jsonObj.optString("API_TYPE", null);
                    c = new Criteria(Column.getColumn("ADSSMSAPISettings", "PROVIDER_ID"), (Object) providerId, 0);
                    c = c.and(new Criteria(Column.getColumn("ADSSMSAPISettings", "API_TYPE"), (Object) apiType, 0));
                    obj = CommonUtil.getPersistence().get("ADSSMSAPISettings", c);
                    r = !obj.isEmpty() ? obj.getRow("ADSSMSAPISettings") : new Row("ADSSMSAPISettings");

                    Iterator keys = jsonObj.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // An empty string clears the column to null, so blanked fields are wiped
                        // in the stored row; the account section below handles empty values
                        // differently.
                        if (!"".equalsIgnoreCase(jsonObj.optString(key, null))) {
                            r.set(key, jsonObj.get(key));
                        } else {
                            r.set(key, null);
                        }
                    }

                    // The emptiness of the lookup result decides the write: an existing row is
                    // updated in place, otherwise the new row is added.
                    if (!obj.isEmpty()) {
                        obj.updateRow(r);
                        CommonUtil.getPersistence().update(obj);
                    } else {
                        obj.addRow(r);
                        CommonUtil.getPersistence().add(obj);
                    }
                }
            }

            if (!smsSettings.isNull("SMS_ACCOUNT")) {
                obj = null;
                JSONObject jsonObj = smsSettings.getJSONObject("SMS_ACCOUNT");
                // Any non-null IS_SELECTED first deselects every account row, which keeps at most
                // one selected account; this has to run before the upsert below or it would also
                // clear the row being saved.
                if (!jsonObj.isNull("IS_SELECTED")) {
                    obj = CommonUtil.getPersistence().get("ADSSMSServerConfig", (Criteria) null);
                    if (!obj.isEmpty()) {
                        Iterator rows = obj.getRows("ADSSMSServerConfig");
                        while (rows.hasNext()) {
                            r = (Row) rows.next();
                            r.set("IS_SELECTED", Boolean.FALSE);
                            obj.updateRow(r);
                        }
                        CommonUtil.getPersistenceLite().update(obj);
                    }
                }

                c = new Criteria(Column.getColumn("ADSSMSServerConfig", "PROVIDER_ID"), (Object) providerId, 0);
                obj = CommonUtil.getPersistence().get("ADSSMSServerConfig", c);
                r = !obj.isEmpty() ? obj.getRow("ADSSMSServerConfig") : new Row("ADSSMSServerConfig");

                Iterator keys = jsonObj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // Unlike the API section, empty values are skipped, so sending an empty string
                    // leaves the stored account value unchanged.
                    if (!jsonObj.get(key).equals("")) {
                        r.set(key, jsonObj.get(key));
                    }
                }

                if (!obj.isEmpty()) {
                    obj.updateRow(r);
                    CommonUtil.getPersistence().update(obj);
                } else {
                    // A brand-new account row starts its sent counter at zero; updates keep the
                    // existing count.
                    r.set("NO_OF_SMS_SENT", "0");
                    obj.addRow(r);
                    CommonUtil.getPersistence().add(obj);
                }

                // Runs only after an account save, so changing API settings alone does not trigger
                // storeConfig.
                DownTimeAlarm.storeConfig();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in setSMSSettings :", e);
        }
    }

    /**
     * Records the change under the SMS audit category through the implementation from
     * ADSObjectBuilder; failures are logged and do not reach the caller.
     */
    public static void updateAuditDetails(HttpServletRequest request, JSONObject auditDetails) {
        try {
            CommonAuditInterface configAuditClass = (CommonAuditInterface) ADSObjectBuilder.getInstance().getAuditImpl();
            configAuditClass.updateAuditDetails("SMS", request, auditDetails);
        } catch (Exception ex) {
            logger.log(Level.INFO, " ", ex);
        }
    }
    
    /**
     * Modifies inputParam in place, blanking URL_PARAMETERS only when the product hides them and
     * the value is non-empty; an absent key is left absent.
     */
    protected static void removeCustomSMSParameterField(JSONObject inputParam){
        if(CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "HIDE_SMS_URL_PARAMETERS")){
            String urlParameters = inputParam.optString("URL_PARAMETERS");
            if(urlParameters != null && !urlParameters.isEmpty()){
                inputParam.put("URL_PARAMETERS", "");
            }
        }
    }
    
    /**
     * Returns the trimmed CLASS_NAME of the last provider entry whose name equals
     * SELECTED_PROVIDER, without loading the class. It returns null when nothing matches, when
     * PROVIDERS is missing, or when SELECTED_PROVIDER is missing and the list is non-empty, since
     * equals is then called on null.
     */
    public static String getClassToInvoke(JSONObject smsSettings) {
        String classToInvoke = null;
        try {
            String selectedProvider = smsSettings.optString("SELECTED_PROVIDER", null);

            JSONArray providers = smsSettings.getJSONArray("PROVIDERS");

            for (int i = 0; i < providers.length(); i++) {
                JSONObject provider = providers.getJSONObject(i);

                if (selectedProvider.equals(provider.optString("PROVIDER_NAME", null))) //No I18N
                {
                    classToInvoke = provider.optString("CLASS_NAME").trim(); //No I18N
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getClassToInvoke", e);
        }
        return classToInvoke;
    }
    
    /**
     * Builds the same provider Properties as the send methods, but a missing API_SETTINGS yields
     * an object holding only the proxy entry, if any, instead of failing.
     */
    public static Properties getProvierProps(JSONObject smsSettings){
        Properties providerProps = new Properties();
        try{
        JSONObject apiSettings =  smsSettings.optJSONObject("API_SETTINGS", new JSONObject()); //No I18N
            Iterator keys = apiSettings.keys();

            while (keys.hasNext()) {
                String key =  (String)keys.next();
                Object val = apiSettings.get(key);
                providerProps.put(key,val!=null?val:"");
            }

            if( ! CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "EXCLUDE_PROXY_FOR_SMS")){   //No I18N
                JSONObject proxySet = ProxyHandler.getProxySettings();
                if(proxySet != null ){
                    Properties proxySettings  = JSONUtil.getProperties(proxySet);
                    if(!proxySettings.isEmpty()){
                        providerProps.put("PROXY_SETTINGS", proxySettings);
                    }
                }
            }            
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getProviderProps", e);
        }
        return providerProps;
    }
}
