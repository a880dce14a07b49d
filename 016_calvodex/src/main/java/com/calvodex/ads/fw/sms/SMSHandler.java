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

/**
 * Static helpers that read and write the SMS provider, selected account and API settings as JSON
 * objects keyed by column name.
 */
public class SMSHandler {
    
    private static Logger logger = Logger.getLogger("ADSLogger");
    
    /**
     * Option lists sent to the client with the settings; each SERVER_VALUE is stored and each
     * CLIENT_VALUE is shown.
     */
    private static final String SMPP_ADDRESS_TON="[{\"SERVER_VALUE\":0,\"CLIENT_VALUE\":\"Unknown\"},{\"SERVER_VALUE\":1,\"CLIENT_VALUE\":\"International\"},{\"SERVER_VALUE\":2,\"CLIENT_VALUE\":\"National\"},{\"SERVER_VALUE\":3,\"CLIENT_VALUE\":\"Network Specific\"},{\"SERVER_VALUE\":4,\"CLIENT_VALUE\":\"Subscriber Number\"},{\"SERVER_VALUE\":5,\"CLIENT_VALUE\":\"Alphanumeric\"},{\"SERVER_VALUE\":6,\"CLIENT_VALUE\":\"Abbreviated\"}]";
    
    private static final String SMPP_ADDRESS_NPI="[{\"SERVER_VALUE\":0,\"CLIENT_VALUE\":\"Unknown\"},{\"SERVER_VALUE\":1,\"CLIENT_VALUE\":\"ISDN\"},{\"SERVER_VALUE\":3,\"CLIENT_VALUE\":\"Data\"},{\"SERVER_VALUE\":4,\"CLIENT_VALUE\":\"Telex\"},{\"SERVER_VALUE\":6,\"CLIENT_VALUE\":\"Land Mobile\"},{\"SERVER_VALUE\":8,\"CLIENT_VALUE\":\"National\"},{\"SERVER_VALUE\":9,\"CLIENT_VALUE\":\"Private\"},{\"SERVER_VALUE\":10,\"CLIENT_VALUE\":\"ERMES\"},{\"SERVER_VALUE\":14,\"CLIENT_VALUE\":\"Internet (IP)\"},{\"SERVER_VALUE\":18,\"CLIENT_VALUE\":\"WAP Client Id \"}]";
    
    private static final String SMTP_CONNECTION_SECURITY="[{\"SERVER_VALUE\":\"\",\"CLIENT_VALUE\":\"None\"},{\"SERVER_VALUE\":\"TLS\",\"CLIENT_VALUE\":\"TLS\"},{\"SERVER_VALUE\":\"SSL\",\"CLIENT_VALUE\":\"SSL\"}]";
    
    /**
     * True only when some provider has a selected account row, since only then is
     * SELECTED_PROVIDER added; any failure yields false.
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
     * Returns an empty object when no provider rows exist or a lookup fails, so callers must check
     * keys before use.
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
                    for(Object object : providerRow.getColumns()){
                        String cN = (String) object;
                        Object rowValue = providerRow.get(cN);
                        // Null column values become "" so every column name is present in the
                        // JSON.
                        provider.put(cN, rowValue != null ? rowValue : "");
                    }
                    providers.put(provider);
                    Criteria accCri = new Criteria(Column.getColumn("ADSSMSServerConfig", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
                    // Only the account marked selected counts; a provider without one contributes
                    // to PROVIDERS but sets no account.
                    accCri = accCri.and(new Criteria(Column.getColumn("ADSSMSServerConfig", "IS_SELECTED"), true, QueryConstants.EQUAL));
                    DataObject accDO = CommonUtil.getPersistence().get("ADSSMSServerConfig", accCri);
                    if(!accDO.isEmpty()){
                        JSONObject smsAccount = new JSONObject();
                        Row accRow = accDO.getRow("ADSSMSServerConfig");
                        for(Object object : accRow.getColumns()){
                            String cN = (String) object;
                            Object rowValue = accRow.get(cN);
                            smsAccount.put(cN, rowValue != null ? rowValue : "");
                        }
                        // Fixed keys are overwritten per provider, so if several providers had
                        // selected accounts the last one iterated would win.
                        smsSettings.put("SMS_ACCOUNT", smsAccount);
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
                        // Set after the account and API settings so its presence implies
                        // SMS_ACCOUNT was filled.
                        smsSettings.put("SELECTED_PROVIDER", (String) providerRow.get("PROVIDER_NAME"));
                    }
                }
                smsSettings.put("PROVIDERS", providers);
                // The option lists and mail flag are added only when at least one provider row
                // exists.
                smsSettings.put("CUSTOM_SMS_TYPE", new JSONArray("['HTTP','SMTP','SMPP']"));
                smsSettings.put("ADDRESS_TON",new JSONArray(SMPP_ADDRESS_TON));
                smsSettings.put("ADDRESS_NPI",new JSONArray(SMPP_ADDRESS_NPI));
                smsSettings.put("SMTP_CONNECTION_SECURITY",new JSONArray(SMTP_CONNECTION_SECURITY));
                boolean isMailServerConfigured = MailHandler.isMailConfigured();
                smsSettings.put("IS_MAIL_SERVER_CONFIGURED",isMailServerConfigured);
            }
        }
        catch(Exception e){
            // Logs just the message, without the stack trace, and returns whatever was built
            // before the failure.
            logger.log(Level.INFO, "Exception in getSMSSettings :" + e.getMessage());
        }
        return smsSettings;
    }
    
    /**
     * Upserts the API settings and account for PROVIDER_ID; a missing PROVIDER_ID throws and
     * nothing is written.
     */
    public static void setSMSSettings(JSONObject smsSettings){
        try{
            Long providerId = smsSettings.getLong("PROVIDER_ID");
            if(!smsSettings.isNull("API_SETTINGS")){
                JSONObject jsonObj = smsSettings.getJSONObject("API_SETTINGS");
                if(!jsonObj.isNull("API_TYPE")){
                    String apiType = jsonObj.getString("API_TYPE");
                    Criteria c = new Criteria(Column.getColumn("ADSSMSAPISettings", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
                    // API settings are keyed by provider and API type, so each type keeps its own
                    // row.
                    c = c.and(new Criteria(Column.getColumn("ADSSMSAPISettings", "API_TYPE"), apiType, QueryConstants.EQUAL));
                    DataObject obj = CommonUtil.getPersistence().get("ADSSMSAPISettings",c);
                    Row r;
                    if(!obj.isEmpty()){
                        r = obj.getRow("ADSSMSAPISettings");
                    }
                    else{
                        r = new Row("ADSSMSAPISettings");
                    }
                    Iterator keys= jsonObj.keys();
                    while(keys.hasNext()){
                        String key=(String)keys.next();
                        // getString throws for non-string values, aborting the whole save; empty
                        // strings clear the column to null.
                        if(!"".equalsIgnoreCase(jsonObj.getString(key))){
                            r.set(key, jsonObj.get(key));
                        }
                        else{
                            r.set(key, null);
                        }
                    }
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
                // Selecting this account first clears IS_SELECTED on every account so at most one
                // stays selected.
                if(!jsonObj.isNull("IS_SELECTED")){
                    obj=CommonUtil.getPersistence().get("ADSSMSServerConfig",(Criteria) null);
                    if(!obj.isEmpty()){
                        Iterator rows=obj.getRows("ADSSMSServerConfig");
                        while(rows.hasNext()){
                            Row r=(Row)rows.next();
                            r.set("IS_SELECTED",false);
                            obj.updateRow(r);
                        }
                        // This clear goes through the lite persistence and is committed before the
                        // account below is written, so a later failure leaves no account selected.
                        CommonUtil.getPersistenceLite().update(obj);
                    }
                }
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
                    // Unlike API settings, empty values here are skipped, leaving the stored
                    // column unchanged.
                    if(!jsonObj.get(key).equals("")){
                        r.set(key, jsonObj.get(key));
                    }
                }
                if(!obj.isEmpty()){
                    obj.updateRow(r);
                    CommonUtil.getPersistence().update(obj);
                }
                else{
                    // A new account starts with a sent count of zero; existing rows keep their
                    // count.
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
     * Returns null both when no provider has this name and when the lookup fails.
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
     * Returns null both when the id is unknown and when the lookup fails.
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
}
