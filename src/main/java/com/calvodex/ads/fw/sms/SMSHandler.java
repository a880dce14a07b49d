/*
 * Stores SMS provider settings in three persistence tables (ADSSMSProvider, ADSSMSServerConfig and
 * ADSSMSAPISettings), reads them back as JSON and sends messages through a provider class loaded
 * by name. getSMSSettings lists every provider and adds the account and API settings of a provider
 * whose server config row is selected, plus fixed option lists; isSMSConfigured just checks that
 * result for SELECTED_PROVIDER. setSMSSettings writes API settings and account values back, and
 * can move the selection to another account. The String-based sendSMS overloads and sendTestSMS
 * turn a settings JSON into provider and message Properties, and the Class overload runs the
 * provider and collects its outcome. Exceptions are logged and swallowed, so callers see empty
 * JSON, null or empty status strings instead.
 */
package com.calvodex.ads.fw.sms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import java.util.HashMap;
import com.calvodex.ads.fw.util.JSONUtil;
import java.lang.reflect.Method;
import java.util.Properties;
import com.calvodex.ads.fw.proxy.ProxyHandler;

public class SMSHandler {
    
    /**
     * Shared by every method here; each failure is logged at INFO and never rethrown.
     */
    private static Logger logger = Logger.getLogger("ADSLogger");
    
    /**
     * Pairs each SMPP type-of-number code with a display label; parsed on every getSMSSettings
     * call into ADDRESS_TON.
     */
    private static final String SMPP_ADDRESS_TON="[{\"SERVER_VALUE\":0,\"CLIENT_VALUE\":\"Unknown\"},{\"SERVER_VALUE\":1,\"CLIENT_VALUE\":\"International\"},{\"SERVER_VALUE\":2,\"CLIENT_VALUE\":\"National\"},{\"SERVER_VALUE\":3,\"CLIENT_VALUE\":\"Network Specific\"},{\"SERVER_VALUE\":4,\"CLIENT_VALUE\":\"Subscriber Number\"},{\"SERVER_VALUE\":5,\"CLIENT_VALUE\":\"Alphanumeric\"},{\"SERVER_VALUE\":6,\"CLIENT_VALUE\":\"Abbreviated\"}]";
    
    /**
     * The codes skip numbers (for example 2, 5 and 7), so a client must send back SERVER_VALUE
     * rather than a list index.
     */
    private static final String SMPP_ADDRESS_NPI="[{\"SERVER_VALUE\":0,\"CLIENT_VALUE\":\"Unknown\"},{\"SERVER_VALUE\":1,\"CLIENT_VALUE\":\"ISDN\"},{\"SERVER_VALUE\":3,\"CLIENT_VALUE\":\"Data\"},{\"SERVER_VALUE\":4,\"CLIENT_VALUE\":\"Telex\"},{\"SERVER_VALUE\":6,\"CLIENT_VALUE\":\"Land Mobile\"},{\"SERVER_VALUE\":8,\"CLIENT_VALUE\":\"National\"},{\"SERVER_VALUE\":9,\"CLIENT_VALUE\":\"Private\"},{\"SERVER_VALUE\":10,\"CLIENT_VALUE\":\"ERMES\"},{\"SERVER_VALUE\":14,\"CLIENT_VALUE\":\"Internet (IP)\"},{\"SERVER_VALUE\":18,\"CLIENT_VALUE\":\"WAP Client Id \"}]";
    
    /**
     * An empty SERVER_VALUE stands for no connection security.
     */
    private static final String SMTP_CONNECTION_SECURITY="[{\"SERVER_VALUE\":\"\",\"CLIENT_VALUE\":\"None\"},{\"SERVER_VALUE\":\"TLS\",\"CLIENT_VALUE\":\"TLS\"},{\"SERVER_VALUE\":\"SSL\",\"CLIENT_VALUE\":\"SSL\"}]";
    
    /**
     * True only if getSMSSettings found a provider with a selected account; no provider rows, no
     * selection or an exception all give false.
     */
    public static boolean isSMSConfigured(){
        boolean result = Boolean.FALSE;
        try{
            JSONObject smsSettings = getSMSSettings();
            if(smsSettings.has("SELECTED_PROVIDER")){
                result = Boolean.TRUE;
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "", e);
        }
        return result;
    }
    
    /**
     * Returns an empty object when no provider rows exist or when an early query fails. For
     * example, with two providers where only the second has a selected account, PROVIDERS holds
     * both rows and SELECTED_PROVIDER is the second one's name.
     */
    public static JSONObject getSMSSettings(){
        JSONObject smsSettings = new JSONObject();
        try{
            DataObject obj = CommonUtil.getPersistence().get("ADSSMSProvider", (Criteria) null);
            if(!obj.isEmpty()){
                JSONArray providers = new JSONArray();
                Iterator providerIt = obj.getRows("ADSSMSProvider");
                while(providerIt.hasNext()){
                    Row providerRow = (Row) providerIt.next();
                    Long providerId = (Long) providerRow.get("PROVIDER_ID");
                    JSONObject provider = new JSONObject();
                    // Null column values become "" so each column keeps its key, since org.json
                    // drops a key that is put with null.
                    for(Object object : providerRow.getColumns()){
                        String cN = (String) object;
                        Object rowValue = providerRow.get(cN);
                        provider.put(cN, rowValue != null ? rowValue : "");
                    }
                    providers.put(provider);
                    Criteria accCri = new Criteria(Column.getColumn("ADSSMSServerConfig", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
                    // Only the selected account counts; providers without one add nothing but
                    // their PROVIDERS entry.
                    accCri = accCri.and(new Criteria(Column.getColumn("ADSSMSServerConfig", "IS_SELECTED"), true, QueryConstants.EQUAL));
                    DataObject accDO = CommonUtil.getPersistence().get("ADSSMSServerConfig", accCri);
                    if(!accDO.isEmpty()){
                        JSONObject smsAccount = new JSONObject();
                        // If several providers have a selected account, a later one in row order
                        // overwrites SMS_ACCOUNT and SELECTED_PROVIDER.
                        Row accRow = accDO.getRow("ADSSMSServerConfig");
                        for(Object object : accRow.getColumns()){
                            String cN = (String) object;
                            Object rowValue = accRow.get(cN);
                            smsAccount.put(cN, rowValue != null ? rowValue : "");
                        }
                        smsSettings.put("SMS_ACCOUNT", smsAccount);
                        // API settings are matched by provider alone, not by API_TYPE, and only
                        // the first row is used.
                        Criteria apiCri = new Criteria(Column.getColumn("ADSSMSAPISettings", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
                        DataObject apiDO = CommonUtil.getPersistence().get("ADSSMSAPISettings", apiCri);
                        if(!apiDO.isEmpty()){
                            JSONObject apiSettings = new JSONObject();
                            Row apiRow = apiDO.getFirstRow("ADSSMSAPISettings");
                            for(Object object : apiRow.getColumns()){
                                String cN = (String) object;
                                Object rowValue = apiRow.get(cN);
                                apiSettings.put(cN, rowValue != null ? rowValue : "");
                            }
                            smsSettings.put("API_SETTINGS", apiSettings);
                        }
                        // Set only inside the selected-account branch, so its presence is what
                        // isSMSConfigured and the send methods test for.
                        smsSettings.put("SELECTED_PROVIDER", (String) providerRow.get("PROVIDER_NAME"));
                    }
                }
                smsSettings.put("PROVIDERS", providers);
                // Option lists are added whenever any provider row exists, whether or not one is
                // selected.
                smsSettings.put("CUSTOM_SMS_TYPE", new JSONArray("['HTTP','SMTP','SMPP']"));
                smsSettings.put("ADDRESS_TON",new JSONArray(SMPP_ADDRESS_TON));
                smsSettings.put("ADDRESS_NPI",new JSONArray(SMPP_ADDRESS_NPI));
                smsSettings.put("SMTP_CONNECTION_SECURITY",new JSONArray(SMTP_CONNECTION_SECURITY));
                boolean isMailServerConfigured = MailHandler.isMailConfigured();
                smsSettings.put("IS_MAIL_SERVER_CONFIGURED",isMailServerConfigured);
            }
        }
        catch(Exception e){
            // Only the message is logged, not the stack trace; whatever keys were already put are
            // still returned.
            logger.log(Level.INFO, "Exception in getSMSSettings :" + e.getMessage());
        }
        return smsSettings;
    }
    
    /**
     * PROVIDER_ID is required: without it getLong throws, the exception is logged and nothing is
     * saved. API settings are keyed by provider and API_TYPE, so an existing row is updated in
     * place and otherwise a new row is inserted.
     */
    public static void setSMSSettings(JSONObject smsSettings){
        try{
            Long providerId = smsSettings.getLong("PROVIDER_ID");
            if(!smsSettings.isNull("API_SETTINGS")){
                JSONObject jsonObj = smsSettings.getJSONObject("API_SETTINGS");
                // Without an API_TYPE the API settings are ignored entirely.
                if(!jsonObj.isNull("API_TYPE")){
                    String apiType = jsonObj.getString("API_TYPE");
                    Criteria c = new Criteria(Column.getColumn("ADSSMSAPISettings", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
                    c = c.and(new Criteria(Column.getColumn("ADSSMSAPISettings", "API_TYPE"), apiType, QueryConstants.EQUAL));
                    DataObject obj = CommonUtil.getPersistence().get("ADSSMSAPISettings",c);
                    Row r;
                    if(!obj.isEmpty()){
                        r = obj.getRow("ADSSMSAPISettings");
                    }
                    else{
                        r = new Row("ADSSMSAPISettings");
                    }
                    // Every JSON key is used directly as a column name, so the keys must match the
                    // table's columns.
                    Iterator keys= jsonObj.keys();
                    while(keys.hasNext()){
                        String key=(String)keys.next();
                        // Values are stored as given (PROVIDER_ID is a number); empty strings
                        // clear the column to null.
                        if(!jsonObj.get(key).equals("")){
                            r.set(key, jsonObj.get(key));
                        }
                        else{
                            r.set(key, null);
                        }
                    }
                    // obj still reflects the query result here, since addRow has not yet been
                    // called, so this picks update or insert correctly.
                    if(!obj.isEmpty()){
                        obj.updateRow(r);
                        CommonUtil.getPersistence().update(obj);
                    }
                    else{
                        obj.addRow(r);
                        CommonUtil.getPersistence().add(obj);
                    }
                }
            }
            if(!smsSettings.isNull("SMS_ACCOUNT")){
                DataObject obj = null ;
                JSONObject jsonObj = smsSettings.getJSONObject("SMS_ACCOUNT");
                // Any IS_SELECTED value, even false, first clears the flag on every account; the
                // row saved below then sets it, which keeps at most one account selected.
                if(!jsonObj.isNull("IS_SELECTED")){
                    obj=CommonUtil.getPersistence().get("ADSSMSServerConfig",(Criteria) null);
                    if(!obj.isEmpty()){
                        Iterator rows=obj.getRows("ADSSMSServerConfig");
                        while(rows.hasNext()){
                            Row r=(Row)rows.next();
                            r.set("IS_SELECTED",false);
                            obj.updateRow(r);
                        }
                        CommonUtil.getPersistenceLite().update(obj);
                    }
                }
                // The account row is looked up by provider only.
                Criteria c = new Criteria(Column.getColumn("ADSSMSServerConfig", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
                obj=CommonUtil.getPersistence().get("ADSSMSServerConfig",c);
                Row r;
                if(!obj.isEmpty()){
                    r=obj.getRow("ADSSMSServerConfig");
                }
                else{
                    r = new Row("ADSSMSServerConfig");
                }
                Iterator keys= jsonObj.keys();
                while(keys.hasNext()){
                    String key=(String)keys.next();
                    // Unlike API settings, empty strings are skipped here, so an existing column
                    // keeps its stored value.
                    if(!jsonObj.get(key).equals("")){
                        r.set(key, jsonObj.get(key));
                    }
                }
                if(!obj.isEmpty()){
                    obj.updateRow(r);
                    CommonUtil.getPersistence().update(obj);
                }
                else{
                    // A newly inserted account starts its sent counter at "0".
                    r.set("NO_OF_SMS_SENT", "0");
                    obj.addRow(r);
                    CommonUtil.getPersistence().add(obj);
                }
            }
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception in setSMSSettings :",e);
        }
    }
    
    /**
     * Returns null when no provider has this name or the query fails; with duplicate names the
     * first row's id is returned.
     */
    public static Long getProviderId(String providerName){
        try{
            Criteria c = new Criteria(Column.getColumn("ADSSMSProvider", "PROVIDER_NAME"), providerName, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("ADSSMSProvider",c);
            if(obj.isEmpty()){
                return null;
            }
            Row r = obj.getRow("ADSSMSProvider");
            return (Long) r.get("PROVIDER_ID");
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception in getProviderId : ", e);
        }
        return null;
    }
    
    /**
     * Returns null when the id is unknown or the query fails.
     */
    public static String getProviderName(Long providerId){
        try{
            Criteria c = new Criteria(Column.getColumn("ADSSMSProvider", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
            DataObject obj = CommonUtil.getPersistence().get("ADSSMSProvider",c);
            if(obj.isEmpty()){
                return null;
            }
            Row r = obj.getRow("ADSSMSProvider");
            return (String) r.get("PROVIDER_NAME");
        }
        catch(Exception e){
            logger.log(Level.INFO, "Exception in getProviderName : ", e);
        }
        return null;
    }

    /**
     * Wraps a single number so both overloads share one sending path.
     */
    public static String sendSMS(String mobileNo, String msg) {
        return sendSMS(new String[]{mobileNo}, msg);
    }

    /**
     * Returns the provider's delivery status, a message key when no provider is selected, or "" if
     * anything throws. Settings come from the SMSInterface implementation, not directly from
     * getSMSSettings.
     */
    public static String sendSMS(String[] mobileNos, String msg) {
        String statusMessage = "";
        HashMap prop = new HashMap();

        try {
            SMSInterface smsHandler = ADSObjectBuilder.getInstance().getSMSHandlerImpl();
            JSONObject smsSettings = smsHandler.getSMSServerSettings();

            if (!smsSettings.isNull("SELECTED_PROVIDER")) {
                String selectedProvider = smsSettings.optString("SELECTED_PROVIDER", null);
                Class classToInvoke = null;
                JSONArray providers = smsSettings.getJSONArray("PROVIDERS");

                // The loop does not stop at a match, so the last provider with the selected name
                // wins; classToInvoke stays null when none matches.
                for (int i = 0; i < providers.length(); i++) {
                    JSONObject provider = providers.getJSONObject(i);

                    if (selectedProvider.equals(provider.optString("PROVIDER_NAME", null))) //No I18N
                    {
                        // The provider implementation is loaded from its trimmed CLASS_NAME
                        // column.
                        classToInvoke = Class.forName(provider.optString("CLASS_NAME").trim()); //No I18N
                    }
                }

                Properties providerProps = new Properties();

                // API_SETTINGS must be present; getJSONObject throws otherwise, and the caller
                // gets "".
                JSONObject apiSettings = smsSettings.getJSONObject("API_SETTINGS");
                Iterator keys = apiSettings.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object val = apiSettings.get(key);
                    providerProps.put(key, val != null ? val : "");
                }

                // Proxy settings are passed unless the product parameter EXCLUDE_PROXY_FOR_SMS is
                // true, and only when they are non-empty; they travel as a nested Properties under
                // PROXY_SETTINGS.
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
                // NUMBERS holds a String[] rather than a string, so providers must read it with
                // get and a cast, not getProperty.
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
     * Calls run in a fixed order: create the instance (this needs a public no-argument
     * constructor), setSMSProperties, sendSMS, then isMsgSent and getDeliveryStatus. The returned
     * map always holds both keys; isMsgSent starts as true and statusMessage as "", and an
     * exception leaves whatever values were reached by then.
     */
    public static HashMap sendSMS(Class classToInvoke, Properties providerProps, Properties msgProps) {
        HashMap prop = new HashMap();
        Boolean isMsgSent = true;
        String statusMessage = "";

        try {
            SMSProvider providerClass = (SMSProvider) classToInvoke.newInstance();

            // The second argument carries the message Properties (NUMBERS and MESSAGE).
            providerClass.setSMSProperties(providerProps, msgProps);

            providerClass.sendSMS();

            Method[] methods = classToInvoke.getDeclaredMethods();

            // Only trust isMsgSent() when the provider class declares it itself
            for (Method method : methods) {
                if (method.getName().equalsIgnoreCase("isMsgSent")) {
                    isMsgSent = providerClass.isMsgSent();
                }
            }

            // The provider's own status text becomes the message that the String-returning callers
            // pass back.
            statusMessage = providerClass.getDeliveryStatus();

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in sendSMS:" + e); //No I18N
        }

        prop.put("isMsgSent", isMsgSent);
        prop.put("statusMessage", statusMessage);

        return prop;
    }

    /**
     * Works like the array sendSMS, but uses settings supplied by the caller instead of reading
     * the stored ones, and sends to a single number.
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
                // Wrapped in an array to match the NUMBERS contract that the Class-based sendSMS
                // uses.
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
}
