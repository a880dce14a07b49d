/*
 * Reads and writes SMS gateway configuration kept in the ADSSMSProvider, ADSSMSServerConfig and
 * ADSSMSAPISettings tables, using CommonUtil persistence. getSMSSettings builds one JSON object
 * from these tables. It lists every provider row, the account and API settings of the provider
 * treated as selected, and fixed option lists for the client. isSMSConfigured only checks that
 * object for a selected provider. setSMSSettings takes the same keys back and inserts or updates
 * the API-settings and account rows for one provider id. All methods log exceptions instead of
 * throwing them, so callers get empty, null or partly filled results.
 */
package com.calvodex.ads.fw.sms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SMSHandler {
	/**
	 * Bundle loaded in the static block and used to build the localized timeout labels.
	 */
	public static ADSResourceBundle rb;
	/**
	 * JSON array text of SMPP timeout options. It is built at class load because its labels come
	 * from the bundle, unlike the constant lists below.
	 */
	private static String smppTimeOut;
	private static Logger logger;
	/**
	 * Each option list pairs a stored SERVER_VALUE with a CLIENT_VALUE label. getSMSSettings
	 * parses every list into a new JSONArray on each call.
	 */
	private static final String SMPP_ADDRESS_TON = "[{\"SERVER_VALUE\":0,\"CLIENT_VALUE\":\"Unknown\"},{\"SERVER_VALUE\":1,\"CLIENT_VALUE\":\"International\"},{\"SERVER_VALUE\":2,\"CLIENT_VALUE\":\"National\"},{\"SERVER_VALUE\":3,\"CLIENT_VALUE\":\"Network Specific\"},{\"SERVER_VALUE\":4,\"CLIENT_VALUE\":\"Subscriber Number\"},{\"SERVER_VALUE\":5,\"CLIENT_VALUE\":\"Alphanumeric\"},{\"SERVER_VALUE\":6,\"CLIENT_VALUE\":\"Abbreviated\"}]";
	private static final String SMPP_ADDRESS_NPI = "[{\"SERVER_VALUE\":0,\"CLIENT_VALUE\":\"Unknown\"},{\"SERVER_VALUE\":1,\"CLIENT_VALUE\":\"ISDN\"},{\"SERVER_VALUE\":3,\"CLIENT_VALUE\":\"Data\"},{\"SERVER_VALUE\":4,\"CLIENT_VALUE\":\"Telex\"},{\"SERVER_VALUE\":6,\"CLIENT_VALUE\":\"Land Mobile\"},{\"SERVER_VALUE\":8,\"CLIENT_VALUE\":\"National\"},{\"SERVER_VALUE\":9,\"CLIENT_VALUE\":\"Private\"},{\"SERVER_VALUE\":10,\"CLIENT_VALUE\":\"ERMES\"},{\"SERVER_VALUE\":14,\"CLIENT_VALUE\":\"Internet (IP)\"},{\"SERVER_VALUE\":18,\"CLIENT_VALUE\":\"WAP Client Id \"}]";	
	private static final String SMTP_CONNECTION_SECURITY = "[{\"SERVER_VALUE\":\"\",\"CLIENT_VALUE\":\"None\"},{\"SERVER_VALUE\":\"SSL\",\"CLIENT_VALUE\":\"SSL\"},{\"SERVER_VALUE\":\"TLS\",\"CLIENT_VALUE\":\"TLS\"}]";
	/**
	 * The SERVER_VALUE entries here are bare words, which the org.json parser reads as strings
	 * equal to their labels.
	 */
	private static final String CUSTOM_SMS_TYPE="[{\"SERVER_VALUE\":HTTP,\"CLIENT_VALUE\":\"HTTP\"},{\"SERVER_VALUE\":SMTP,\"CLIENT_VALUE\":\"SMTP\"},{\"SERVER_VALUE\":SMPP,\"CLIENT_VALUE\":\"SMPP\"}]";
	private static final String RESPONSE_TYPE="[{\"SERVER_VALUE\":Success,\"CLIENT_VALUE\":\"Success\"},{\"SERVER_VALUE\":Failure,\"CLIENT_VALUE\":\"Failure\"}]";
	private static final String ESME_BIND_TYPE="[{\"SERVER_VALUE\":Bind Transmitter,\"CLIENT_VALUE\":\"Bind Transmitter\"},{\"SERVER_VALUE\":Bind Tranceiver,\"CLIENT_VALUE\":\"Bind Tranceiver\"}]";
	static {
		try {
            // The bundle must be fetched before the timeout string is concatenated from its
            // entries.
            rb = I18N.getInstance().getBundle();
            smppTimeOut = "[{\"SERVER_VALUE\":5,\"CLIENT_VALUE\":\""+rb.getString("ads.smshandler.smpp_timeout.5mins")+"\"},{\"SERVER_VALUE\":10,\"CLIENT_VALUE\":\""+rb.getString("ads.smshandler.smpp_timeout.10mins")+"\"},{\"SERVER_VALUE\":15,\"CLIENT_VALUE\":\""+rb.getString("ads.smshandler.smpp_timeout.15mins")+"\"},{\"SERVER_VALUE\":20,\"CLIENT_VALUE\":\""+rb.getString("ads.smshandler.smpp_timeout.20mins")+"\"},{\"SERVER_VALUE\":25,\"CLIENT_VALUE\":\""+rb.getString("ads.smshandler.smpp_timeout.25mins")+"\"}]";
            
        } catch (Exception e) {
            e.printStackTrace();
        }
		// The logger is assigned outside the try, so it is set even when the bundle lookup throws.
		logger = Logger.getLogger("ADSLogger");
	}
	
	/**
	 * Method to check the configuration of SMS Settings
	 */
	public static boolean isSMSConfigured() {
    	// The result becomes true only when getSMSSettings marked some provider as selected. An
    	// empty table or any error leaves it false.
    	boolean result = Boolean.FALSE;
    	try {
    		JSONObject smsSettings = getSMSSettings();
    		if (smsSettings.has("SELECTED_PROVIDER")) {
    			result = Boolean.TRUE;
    		}
    	} catch (Exception e) {
    		logger.log(Level.INFO,"",e);
    	}
    	return result;
    }
	
	/**
	 * Method to get SMS Settings 
	 * @return JSON 
	 */
	public static JSONObject getSMSSettings() {
		// An empty provider table, or an early exception, returns this object with no keys.
		JSONObject smsSettings = new JSONObject();
		try {
				// A null criteria loads every provider row.
				DataObject obj = CommonUtil.getPersistence().get("ADSSMSProvider", (Criteria) null);
                if (!obj.isEmpty()) {
                    JSONArray providers = new JSONArray();
                    Iterator providerIt = obj.getRows("ADSSMSProvider");
                    while (providerIt.hasNext()) {
                        Row providerRow = (Row) providerIt.next();
                        Long providerId = (Long) providerRow.get("PROVIDER_ID");
                        JSONObject provider = new JSONObject();
                        // Every column is copied, and nulls become "" so the client sees each key.
                        for(Object object : providerRow.getColumns()) {
                			String cN = (String)object;
                			Object rowValue = providerRow.get(cN);
							provider.put(cN, rowValue != null ? rowValue : "");
                		}
                        providers.put(provider);
                        // Set when this provider contributes an account or API settings, which
                        // makes it the selected provider.
                        boolean isConfigured = false;
                        // Only account rows flagged IS_SELECTED for this provider count.
                        Criteria accCri = new Criteria(Column.getColumn("ADSSMSServerConfig", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
                        accCri = accCri.and(new Criteria(Column.getColumn("ADSSMSServerConfig", "IS_SELECTED"), true, QueryConstants.EQUAL));
                        DataObject accDO = CommonUtil.getPersistence().get("ADSSMSServerConfig", accCri);
                        if (!accDO.isEmpty()) {
                        	JSONObject smsAccount = new JSONObject();
                            // If several rows match, only the one getRow returns is used.
                            Row accRow = accDO.getRow("ADSSMSServerConfig");
                            for(Object object : accRow.getColumns()) {
                    			String cN = (String)object;
                    			Object rowValue = accRow.get(cN);
                    			smsAccount.put(cN, rowValue != null ? rowValue : "");
                    		}
                            // SMS_ACCOUNT, API_SETTINGS and the selected-provider fields are
                            // single keys. The provider with the selected account takes precedence
                            // over providers that only have API settings.
                            smsSettings.remove("API_SETTINGS");
                            // put replaces any account taken from an earlier provider, so the last
                            // provider with a selected account wins.
                            smsSettings.put("SMS_ACCOUNT", smsAccount);
                            isConfigured = true;
                        }
                        Criteria apiCri = new Criteria(Column.getColumn("ADSSMSAPISettings", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
                        DataObject apiDO = CommonUtil.getPersistence().get("ADSSMSAPISettings", apiCri);
                        // API settings are taken for this provider if it has a selected account,
                        // or if no provider so far had one. Example: A has only API settings and B
                        // has a selected account. After A, API_SETTINGS holds A's settings. At B
                        // they are removed, B's account is stored, then B's API settings. A
                        // provider C after B with only API settings is skipped.
                        if (!apiDO.isEmpty() && (isConfigured || !smsSettings.has("SMS_ACCOUNT"))) {
                        	JSONObject apiSettings = new JSONObject();
                            Row apiRow = apiDO.getFirstRow("ADSSMSAPISettings");
                            for(Object object : apiRow.getColumns()) {
                    			String cN = (String)object;
                    			Object rowValue = apiRow.get(cN);
                    			apiSettings.put(cN, rowValue != null ? rowValue : "");
                    		}
                            smsSettings.put("API_SETTINGS", apiSettings);
                            isConfigured = true;
                        }
                        // A provider counts as selected when it has a selected account, or any
                        // API settings while no other provider has a selected account.
                        if (isConfigured) {
                        	// These keys are overwritten by each later qualifying provider, so
                        	// they always describe the provider whose data is stored last.
                        	smsSettings.put("SELECTED_PROVIDER",(String) providerRow.get("PROVIDER_NAME"));
                        	smsSettings.put("DISPLAY_NAME",(String) providerRow.get("DISPLAY_NAME"));
                        }
                    }
                    // The provider list and option lists are only added when at least one provider
                    // row exists.
                    smsSettings.put("PROVIDERS", providers);
                    smsSettings.put("CUSTOM_SMS_TYPE", new JSONArray(CUSTOM_SMS_TYPE));
                    logger.log(Level.INFO,"CustomTypes : " + CUSTOM_SMS_TYPE);
                    smsSettings.put("RESPONSE_TYPE", new JSONArray(RESPONSE_TYPE));
                    smsSettings.put("ESME_BIND_TYPE", new JSONArray(ESME_BIND_TYPE));
                    smsSettings.put("SMPP_TIME_OUT", new JSONArray(smppTimeOut));
                    smsSettings.put("ADDRESS_TON",new JSONArray(SMPP_ADDRESS_TON));
                    smsSettings.put("ADDRESS_NPI", new JSONArray(SMPP_ADDRESS_NPI));
                    smsSettings.put("SMTP_CONNECTION_SECURITY", new JSONArray(SMTP_CONNECTION_SECURITY));
                    // The mail server state is sent with the SMS settings for the client to read.
                    boolean isMailServerConfigured = MailHandler.isMailConfigured();
                    smsSettings.put("IS_MAIL_SERVER_CONFIGURED", isMailServerConfigured);
                }
		}catch (Exception e) {
			// Only the message is logged, and whatever was built before the failure is still
			// returned.
			logger.log(Level.INFO,"Exception in getSMSSettings :"+e.getMessage());
		}
		return smsSettings;
	}
	
	/**
	 * Method to save SMS Settings 
	 */
	public static void setSMSSettings(JSONObject smsSettings) {
        try {
        	// PROVIDER_ID is required. getLong throws if it is missing, and then nothing is saved.
        	Long providerId = smsSettings.getLong("PROVIDER_ID");
        	if(!smsSettings.isNull("API_SETTINGS")) {
        		JSONObject jsonObj = smsSettings.getJSONObject("API_SETTINGS");
        		if (!jsonObj.isNull("API_TYPE")) {
        			String apiType = jsonObj.getString("API_TYPE");
        			Criteria c = new Criteria(Column.getColumn("ADSSMSAPISettings", "PROVIDER_ID"), providerId,QueryConstants.EQUAL);
            		// API rows are looked up by provider and API_TYPE together. A new type for the
            		// same provider therefore adds a row instead of changing the existing one.
            		c = c.and(new Criteria(Column.getColumn("ADSSMSAPISettings", "API_TYPE"), apiType,QueryConstants.EQUAL));
            		DataObject obj = CommonUtil.getPersistence().get("ADSSMSAPISettings", c);
            		Row r = !obj.isEmpty() ? obj.getRow("ADSSMSAPISettings") : new Row("ADSSMSAPISettings");
            		Iterator keys = jsonObj.keys();
                	while( keys.hasNext() ) {
                		String key = (String)keys.next();
                		// Empty strings are stored as null, which clears the column.
                		if (!"".equalsIgnoreCase(jsonObj.getString(key))) {
                			r.set(key, jsonObj.get(key));
                		} else {
                			r.set(key, null);
                		}
                	}
                	// The row is updated when it was found and inserted when it is new.
                	if (!obj.isEmpty()) {
                        obj.updateRow(r);
                        CommonUtil.getPersistence().update(obj);
                    }else {
                    	obj.addRow(r);
                        CommonUtil.getPersistence().add(obj);
                    }
        			}
        		}
        	if(!smsSettings.isNull("SMS_ACCOUNT")) {
        		DataObject obj = null;
        		JSONObject jsonObj = smsSettings.getJSONObject("SMS_ACCOUNT");
        		if (!jsonObj.isNull("IS_SELECTED")) {
        			// When IS_SELECTED is sent, every account row of every provider is first set
        			// unselected. Only the row saved below can then end up selected.
        			obj = CommonUtil.getPersistence().get("ADSSMSServerConfig", (Criteria) null);
            		if (!obj.isEmpty()) {
            			Iterator rows = obj.getRows("ADSSMSServerConfig");
                        while (rows.hasNext()) {
                            Row r = (Row) rows.next();
                            r.set("IS_SELECTED", Boolean.FALSE);
                            obj.updateRow(r);
                        }
                        CommonUtil.getPersistenceLite().update(obj);
            		}
        		}
        		Criteria c = new Criteria(Column.getColumn("ADSSMSServerConfig", "PROVIDER_ID"), providerId,QueryConstants.EQUAL);
        		obj = CommonUtil.getPersistence().get("ADSSMSServerConfig", c);
        		// One account row per provider is expected. getRow supplies the existing one, or a
        		// new row is created.
        		Row r = !obj.isEmpty() ? obj.getRow("ADSSMSServerConfig") : new Row("ADSSMSServerConfig");
        		Iterator keys = jsonObj.keys();
            	while( keys.hasNext() ) {
            		String key = (String)keys.next();
            		// Unlike API settings, empty values are skipped, so the stored column keeps
            		// its old value.
            		if (!jsonObj.get(key).equals("")) {
            			r.set(key, jsonObj.get(key));
            		}
            	}
            	if (!obj.isEmpty()) {
                    obj.updateRow(r);
                    CommonUtil.getPersistence().update(obj);
                }else {
                	// New account rows start their sent counter at "0".
                	r.set("NO_OF_SMS_SENT", "0");
                	obj.addRow(r);
                    CommonUtil.getPersistence().add(obj);
                }
        	}
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in setSMSSettings :",e);
		}
	}
	
	/**
	 * Get Provider Id for the given provider name 
	 * @param providerName
	 */
	public static Long getProviderId(String providerName) {
		try {
			// Exact match on the name. It returns null when no row matches or on error, and the
			// first row if several match.
			Criteria c = new Criteria(Column.getColumn("ADSSMSProvider", "PROVIDER_NAME"), providerName, QueryConstants.EQUAL);
	        DataObject obj = CommonUtil.getPersistence().get("ADSSMSProvider", c);
	        if (obj.isEmpty()) {
	        	return null;
	        }
            Row r = obj.getRow("ADSSMSProvider");
            return (Long) r.get("PROVIDER_ID");
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in getProviderId : ", e);
		}
		return null;
	}
	
	/**
	 * Get Provider Name for the given provider id 
	 * @param providerId
	 */
	public static String getProviderName(Long providerId) {
		try {
			// Reverse of getProviderId. It returns null for an unknown id or on any exception.
			Criteria c = new Criteria(Column.getColumn("ADSSMSProvider", "PROVIDER_ID"), providerId, QueryConstants.EQUAL);
	        DataObject obj = CommonUtil.getPersistence().get("ADSSMSProvider", c);
	        if (obj.isEmpty()) {
	        	return null;
	        }
            Row r = obj.getRow("ADSSMSProvider");
            return (String) r.get("PROVIDER_NAME");
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception in getProviderName : ", e);
		}
		return null;
	}
}
