/*
 * Reads, validates and stores IP restriction settings for this product, and gathers or forwards
 * the same settings for integrated products over a REST API. For this product, saveSettings
 * validates the input, writes a single row to ADSIPRestriction, stamps lastUpdateTimestamp,
 * updates the RemoteIpValve entry through enableRemoteIPValve, and when clustering is active sends
 * the timestamp to the other nodes. For other products, getIntegProductSettings and saveSettings
 * call GET_IP_RESTRICTION_SETTINGS or SAVE_IP_RESTRICTION_SETTINGS and fill in placeholder entries
 * when a call fails. The matching helpers test a client address against single IPs, wildcard
 * patterns, host names and ranges. isSameClientIp uses them to reject settings that would lock out
 * the requesting client. Static caches hold the force-restriction flag and the adapter, and saves
 * reset IPRestrictionFilter.isEnabled.
 */
package com.calvodex.ads.fw.iprestriction;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ConnectionUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.ads.startup.util.ServerHandler;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class used for getting, saving the IP address setting and for IP
 * handling.
 */

public class IPRestrictionHandler {
    /**
     * Set to the save time after each local write and sent to cluster nodes; resetConfig sets it
     * back to 0.
     */
    protected static long lastUpdateTimestamp = 0;

    private static final String IP_RESTRICTION_TABLE_NAME = "ADSIPRestriction";
    public static final String REMOTEIP_VALVE_CLASS_ATTRIB_NAME = "className";
    /**
     * Class attribute value used by ServerHandler to find the Tomcat RemoteIpValve entry among the
     * configured Valve elements.
     */
    public static final String REMOTEIP_VALVE_CLASS_ATTRIB_VALUE = "org.apache.catalina.valves.RemoteIpValve";
    public static final String REMOTEIP_VALVE_INTERNAL_PROXIES = "internalProxies";
    public static final String REMOTEIP_VALVE_TRUSTED_PROXIES = "trustedProxies";
	/**
	 * Cached force-restriction flag; null means it has not been loaded yet.
	 * setForceIPRestrictionStatus clears it and isForceIPRestrictionEnabled fills it.
	 */
	private static Boolean isForceIPRestrictionEnabled=null;
	private static final String REMOTEIP_VALVE_PROTOCOL_HEADER = "protocolHeader";
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Created on first use in isSameClientIp from the IPRESTRICTION_IMPL_CLASS implementation and
     * reused afterwards.
     */
    private static IPRestrictionAdapter ipRestrictionAdapter =null;

    /**
     * Builds one settings entry for each product that has the IP_RESTRICTION feature enabled in
     * ADSFeatures, sorted by ascending PRODUCT_ID. Errors are logged, and the entries gathered so
     * far are returned.
     */
    public static JSONArray getIntegProductSettings() {
        JSONArray ipDetails = new JSONArray();
        JSONObject productDetails = null;
        Long productID = 0L;
        try {
            String tableName = "ADSFeatures";
            Criteria criteria = new Criteria(new Column(tableName, "FEATURE_NAME"), "IP_RESTRICTION", 0);
            criteria = criteria.and(new Criteria(new Column(tableName, "IS_ENABLED"), true, 0));
            DataObject dO = CommonUtil.getPersistence().get(tableName, criteria);
            dO.sortRows(tableName, new SortColumn[]{new SortColumn(new Column(tableName, "PRODUCT_ID"), true)});
            Iterator itr = dO.getRows(tableName, (Criteria) null);
            while (itr.hasNext()) {
                // Reset on every row so a response from an earlier product is never added a second
                // time.
                productDetails = null;
                Row row = (Row) itr.next();
                productID = (Long) row.get("PRODUCT_ID");
                // This product's settings are read straight from the local table; ACCESSED_PRODUCT
                // marks which entry belongs to the product serving the request.
                if (productID.equals(CommonUtil.getProductId())) {
                    JSONObject ipSettings = getSettings();
                    ipSettings.put("ACCESSED_PRODUCT", true);
                    ipDetails.put(ipSettings);
                } else {
                    try {
                        Properties params = new Properties();
                        RestAPI api = new RestAPI();
                        api.execute(productID, "GET_IP_RESTRICTION_SETTINGS", params);
                        productDetails = api.getResponseJSON();
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Exception caught in RestAPI execution", ex.getMessage());
                        // When the failure message contains this code, productDetails stays null
                        // and the product is left out of the list. Any other failure adds a
                        // disabled, error-flagged placeholder.
                        if (!ex.getMessage().contains("00000006")) {
                            productDetails = new JSONObject();
                            productDetails.put("PRODUCT_NAME", CommonUtil.getProductName(productID));
                            productDetails.put("PRODUCT_ID", productID);
                            productDetails.put("COMPONENT_NAME", CommonUtil.getProductDisplayName(productID));
                            productDetails.put("STATUS", "ads.admin.logonsettings.status.unavailable");
                            productDetails.put("HAS_ERROR", true);
                            productDetails.put("IP_ADDRESS", "{\"uniqueAddress\":[],\"ipRange\":[]}");
                            productDetails.put("IS_ENABLED", false);
                            productDetails.put("IS_URL_ENABLED", false);
                            productDetails.put("IS_ALLOWED_IPS", true);
                            productDetails.put("IS_URL_BASED", false);
                        }
                    }
                }
                if (productDetails != null) {
                    // A REST reply without COMPONENT_NAME is treated as a failed reply and
                    // replaced with a disabled, error-flagged placeholder. Exception placeholders
                    // already carry COMPONENT_NAME and skip this block.
                    if (!productDetails.has("COMPONENT_NAME")) {
                        productDetails.put("PRODUCT_NAME", CommonUtil.getProductName(productID));
                        productDetails.put("PRODUCT_ID", productID);
                        productDetails.put("COMPONENT_NAME", CommonUtil.getProductDisplayName(productID));
                        // The status key separates an authorization failure on the remote product
                        // from any other communication failure.
                        if (RestAPIUtil.isAuthorizationFailed(productDetails)) {
                            productDetails.put("STATUS", "ads.restapi.error.no_user_found");
                        } else {
                            productDetails.put("STATUS", "ads.admin.logonsettings.status.communicationfailed");
                        }
                        productDetails.put("HAS_ERROR", true);
                        productDetails.put("IP_ADDRESS", "{\"uniqueAddress\":[],\"ipRange\":[]}");
                        productDetails.put("IS_ENABLED", false);
                        productDetails.put("IS_URL_ENABLED", false);
                        productDetails.put("IS_ALLOWED_IPS", true);
                        productDetails.put("IS_URL_BASED", false);
                    }
                    ipDetails.put(productDetails);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while retrieving from ADSProducts ", ex);
        }
        return ipDetails;
    }

    /**
     * Returns this product's settings from the first ADSIPRestriction row, using empty address
     * lists and a disabled state when the table has no rows. Errors are logged, and whatever keys
     * were set before the error are returned.
     */
    public static JSONObject getSettings() {
        JSONObject ipSettings = new JSONObject();
        try {
            ipSettings.put("PRODUCT_NAME", CommonUtil.getProductName());
            ipSettings.put("PRODUCT_ID", CommonUtil.getProductId());
            ipSettings.put("COMPONENT_NAME", CommonUtil.getProductDisplayName());
            ipSettings.put("HAS_ERROR", false);
            ipSettings.put("IS_URL_BASED", true);
            // The table holds at most one row, because saveSettings always writes a single row
            // with ID 1.
            DataObject obj = CommonUtil.getPersistence().get(IP_RESTRICTION_TABLE_NAME, (Criteria) null);
            if (obj != null && !obj.isEmpty()) {
                Row row = obj.getFirstRow(IP_RESTRICTION_TABLE_NAME);
                if (row != null) {
                    ipSettings.put("IP_ADDRESS", row.get("IP_ADDRESS"));
                    // Null columns are replaced with empty-list JSON text so the parsing below and
                    // later readers always get both arrays.
                    if (row.get("IP_ADDRESS") == null) {
                        ipSettings.put("IP_ADDRESS", "{\"uniqueAddress\":[],\"ipRange\":[]}");
                    }
                    ipSettings.put("URL_IP_ADDRESS", row.get("URL_ALLOWED_IP_ADDRESS"));
                    if (row.get("URL_ALLOWED_IP_ADDRESS") == null) {
                        ipSettings.put("URL_IP_ADDRESS", "{\"urls\":[],\"ipRange\":[]}");
                    }
                    ipSettings.put("IS_ALLOWED_IPS", row.get("IS_ALLOWED_IPS"));
                    ipSettings.put("IS_ENABLED", row.get("IS_ENABLED"));
                    ipSettings.put("IS_URL_ENABLED", row.get("IS_URL_BASED_ENABLED"));
                    JSONObject ipaddr = new JSONObject(ipSettings.optString("IP_ADDRESS", new JSONObject().toString()));
                    JSONObject urlIPAddress = new JSONObject(ipSettings.optString("URL_IP_ADDRESS", new JSONObject().toString()));
                    // STATUS is nodata only when the unique list, the range list and the URL range
                    // list are all empty. For example, one range and no unique IPs gives "-".
                    if (ipaddr.getJSONArray("uniqueAddress").length() == 0 && ipaddr.getJSONArray("ipRange").length() == 0 && urlIPAddress.getJSONArray("ipRange").length() == 0) {
                        ipSettings.put("STATUS", "ads.admin.logonsettings.status.nodata");
                    } else {
                        ipSettings.put("STATUS", "-");
                    }

                }
            } else {
                // Defaults used when no row exists yet: allow-list mode, restriction off,
                // URL-based restriction off.
                ipSettings.put("IP_ADDRESS", "{\"uniqueAddress\":[],\"ipRange\":[]}");
                ipSettings.put("IS_ALLOWED_IPS", true);
                ipSettings.put("IS_URL_BASED", true);
                ipSettings.put("IS_URL_ENABLED", false);
                ipSettings.put("URL_IP_ADDRESS", "{\"urls\":[],\"ipRange\":[]}");
                ipSettings.put("IS_ENABLED", false);
                ipSettings.put("STATUS", "ads.admin.logonsettings.status.nodata");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while retrieving ip address from DB.", ex);
        }
        return ipSettings;
    }

    /**
     * Saves settings for this product or forwards them to another product. Returns a JSON object
     * holding either sSTATUS with a message key or eSTATUS with an error key. A validation failure
     * returns that validator's eSTATUS at once, before anything is stored.
     */
    public static JSONObject saveSettings(JSONObject ipSetting) {
        JSONObject result = new JSONObject();
        String error = "";
        Long productId = null;
        Boolean isAllowedIps = null;
        Boolean isEnabled = null;
        Boolean isUrlEnabled = null;
        String ipAddress = null;
        String urlIPAddress = null;
        try {
            // PRODUCT_NAME takes priority over PRODUCT_ID. If both are missing, productId stays
            // null, no longer equals this product's ID, and the REST branch is taken.
            String productName = ipSetting.optString("PRODUCT_NAME", null);
            if (!StrUtil.isEmpty(productName)) {
                productId = CommonUtil.getProductId(productName);
            } else {
                productId = ipSetting.has("PRODUCT_ID") ? ipSetting.getLong("PRODUCT_ID") : null;
            }

            if (Objects.equals(productId, CommonUtil.getProductId())) {
                // Without IP_ADDRESS the request only switches restriction on or off, and the
                // stored address columns are left unchanged.
                if (ipSetting.has("IP_ADDRESS")) {
                    isAllowedIps = ipSetting.getBoolean("IS_ALLOWED_IPS");
                    JSONArray ipRange = ipSetting.getJSONObject("IP_ADDRESS").getJSONArray("ipRange");
                    result = isValidIPRange(ipRange);
                    if (result.has("eSTATUS")) {
                        return result;
                    }
                    JSONArray uniqueAddress = ipSetting.getJSONObject("IP_ADDRESS").getJSONArray("uniqueAddress");
                    result = isValidIndividualIPs(uniqueAddress);
                    if (result.has("eSTATUS")) {
                        return result;
                    }

                    // URL ranges and URL paths are checked and stored only in allow-list mode with
                    // URL restriction on. Otherwise urlIPAddress stays null, and the URL column is
                    // set to null below.
                    isUrlEnabled = ipSetting.has("IS_URL_ENABLED") ?  ipSetting.getBoolean("IS_URL_ENABLED") : false;
                    if (isAllowedIps && isUrlEnabled) {
                        ipRange = ipSetting.getJSONObject("URL_IP_ADDRESS").getJSONArray("ipRange");
                        result = isValidIPRange(ipRange);
                        if (result.has("eSTATUS")) {
                            return result;
                        }
                        JSONArray urls = ipSetting.getJSONObject("URL_IP_ADDRESS").getJSONArray("urls");
                        result = isValidURLs(urls);
                        if (result.has("eSTATUS")) {
                            return result;
                        }
                        urlIPAddress = ipSetting.optString("URL_IP_ADDRESS", null);
                    }
                    // The IP_ADDRESS object is stored as JSON text; getSettings and isSameClientIp
                    // parse it back.
                    ipAddress = ipSetting.optString("IP_ADDRESS", null);

                }
                // IS_ENABLED is required. When it is missing, getBoolean throws, and the outer
                // catch reports the unavailable error.
                isEnabled = ipSetting.getBoolean("IS_ENABLED");
                try {
                    DataObject obj = CommonUtil.getPersistence().get(IP_RESTRICTION_TABLE_NAME, (Criteria) null);
                    if (obj != null) {
                        // Disabling when nothing has been saved and no addresses are given returns
                        // the empty result at once: no row is written, and no status is set.
                        if (ipAddress == null && obj.isEmpty() && !isEnabled) {return result;}
                        // An existing row is updated in place, so the address columns keep their
                        // values when only IS_ENABLED is sent.
                        Row row = (obj.isEmpty()) ? new Row(IP_RESTRICTION_TABLE_NAME) : obj.getFirstRow(IP_RESTRICTION_TABLE_NAME); //No I18N
                        if (ipAddress != null) {
                            row.set("IP_ADDRESS", ipAddress);//No i18N
                            row.set("IS_ALLOWED_IPS", isAllowedIps);//No i18N
                            row.set("IS_URL_BASED_ENABLED", isUrlEnabled);
                            row.set("URL_ALLOWED_IP_ADDRESS", urlIPAddress);
                        }
                        row.set("IS_ENABLED", isEnabled);//No i18N
                        if (obj.isEmpty()) {
                            // The first insert always uses ID 1, which keeps the table to one row.
                            row.set("ID", 1L);
                            obj.addRow(row);
                            CommonUtil.getPersistence().add(obj);
                        } else {
                            obj.updateRow(row);
                            CommonUtil.getPersistence().update(obj);
                        }
                        lastUpdateTimestamp = System.currentTimeMillis();
                    }
                    // Runs after the write because enableRemoteIPValve rereads the settings
                    // through getSettings to decide whether to update the valve.
                    enableRemoteIPValve();
                } catch (Exception ex) {
                    error = "ads.admin.logonsettings.message.dbfailure";
                    logger.log(Level.INFO, "Exception while saving details to DB.", ex);
                }
            } else {
                // Settings for another product are sent as they are; the remote product validates
                // and stores them.
                Properties params = new Properties();
                params.put("ipDetails", ipSetting);
                RestAPI api = new RestAPI();
                api.execute(productId, "SAVE_IP_RESTRICTION_SETTINGS", params);
                // isEnabled is kept only when the remote reply has sSTATUS. Otherwise it becomes
                // null, so no success message is built below, and the remote eSTATUS is passed
                // back.
                isEnabled = (api.getResponseJSON().optString("sSTATUS", null) != null) ? ipSetting.getBoolean("IS_ENABLED") : null;
                error = api.getResponseJSON().optString("eSTATUS", null);
            }
        } catch (Exception ex) {
            error = "ads.admin.logonsettings.status.unavailable";
            logger.log(Level.INFO, "Exception while retrieving from ADSProducts ", ex);
        }
        try {
            // After a save without errors, IPRestrictionFilter.isEnabled is set to null. In a
            // failover cluster with clustering active, the new timestamp is sent to the other
            // nodes.
            if (error == null || error.isEmpty()) {
                IPRestrictionFilter.isEnabled = null;
                if (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP") && ADSObjectBuilder.getClusterAdapter().isClusteringActive()) {
                    ADSObjectBuilder.getClusterAdapter().castIPRestrictionConfig(lastUpdateTimestamp);
                }
            }
            // A save that turns restriction on and includes addresses reports the general success
            // message.
            if (isEnabled != null && isEnabled && ipSetting.has("IP_ADDRESS") && (error == null || error.isEmpty())) {
                result.put("sSTATUS", "ads.admin.logonsettings.message.success");
            }
            // This can overwrite the success message set just above. A disable reports
            // "disable" only when no error is set.
            if (isEnabled != null && isEnabled && !ipSetting.has("IP_ADDRESS") && (error == null || error.isEmpty())) {
                result.put("sSTATUS", "ads.admin.logonsettings.message.enable");
            } else if (isEnabled != null && !isEnabled && (error == null || error.isEmpty())) {
                result.put("sSTATUS", "ads.admin.logonsettings.message.disable");
            } else {
                // Any other outcome puts the collected error key into eSTATUS.
                result.put("eSTATUS", error);
            }
        } catch (JSONException ex) {
            logger.log(Level.INFO, null, ex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Validates whether the given IP Range is allowed to be added.
     *
     * @param ipRange
     */
    public static JSONObject isValidIPRange(JSONArray ipRange) throws Exception {
        // Stops at the first bad range and returns its error key. An empty result means every
        // range passed.
        JSONObject result = new JSONObject();
        for (int i = 0; i < ipRange.length(); i++) {
            String fromIP = ipRange.getJSONObject(i).optString("fromIP", null);
            String toIP = ipRange.getJSONObject(i).optString("toIP", null);
            // Entries missing fromIP or toIP are skipped rather than rejected.
            if (fromIP != null && toIP != null) {
                if (!ConnectionUtil.isValidIPV4(fromIP, false) || !ConnectionUtil.isValidIPV4(toIP, false)) {
                    result.put("eSTATUS", "ads.admin.logonsettings.message.invalidiprange");
                    return result; //No I18N
                } else if (!isSmallerIP(fromIP, toIP)) {
                    result.put("eSTATUS", "ads.admin.logonsettings.message.smalleripaddress");
                    return result; //No I18N
                }
            }
        }
        return result;
    }

    /**
     * Validates whether the given set of unique IPs are allowed to be added.
     *
     * @param uniqueAddress
     */
    public static JSONObject isValidIndividualIPs(JSONArray uniqueAddress) throws Exception {
        // Each entry passes when it is a valid host name or an IPv4 address that may contain
        // wildcards, such as 192.168.*.*. The first entry that fails returns invalidipaddress.
        JSONObject result = new JSONObject();
        for (int i = 0; i < uniqueAddress.length(); i++) {
            String ip = uniqueAddress.optString(i, null);
            if (!isValidHostName(ip) && !ConnectionUtil.isValidIPV4(ip, true)) {
                result.put("eSTATUS", "ads.admin.logonsettings.message.invalidipaddress");
                return result; //No I18N
            }
        }
        return result;
    }

    /**
     * Checks that a string is a dotted IPv4 address, with "*" allowed in the last three octets
     * when isWildcardAllowed is true. For example, "10.20.*.*" passes only with wildcards allowed.
     */
    public static boolean isValidIPV4(String ip, boolean isWildcardAllowed) {
        String ipPattern = null;
        if(Pattern.matches("0*", ip.substring(0, ip.indexOf(".")))){
            return false;
        }
        if(isWildcardAllowed){
            ipPattern = "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)|(\\*))){3}$"; //No I18N
        } else{
            ipPattern = "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)){3}$"; //No I18N
        }
        return Pattern.matches(ipPattern, ip);
    }
    /**
     * Accepts letters, digits and hyphens, with single dots between characters. Names must be
     * shorter than 255 characters, and each dot-separated label may have at most 63 characters.
     */
    public static boolean isValidHostName(String hostName) {
        String serverNamePattern = "^[a-zA-Z0-9\\-](\\.?[\\-a-zA-Z0-9])*$"; //No I18N
        if (hostName.length() < 255 && Pattern.matches(serverNamePattern, hostName)) {
            // The hyphen is appended before splitting, so the last label is measured one character
            // longer than it is.
            hostName += "-";
            for (String label : hostName.split("\\.")) { //No I18N
                if (label.length() > 63) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }
    /**
     * Check given IPs are allowed to add in IP Range
     *
     * @param fromIP
     * @param toIP
     */
    public static boolean isSmallerIP(String fromIP, String toIP) {
        String[] ip1 = fromIP.split("\\.");
        String[] ip2 = toIP.split("\\.");
        for (int i = 0; i < ip1.length; i++) {
            if (Integer.parseInt(ip1[i]) > Integer.parseInt(ip2[i])) {
                return false;
            } else if (Integer.parseInt(ip1[i]) < Integer.parseInt(ip2[i])) {
                return true;
            }
        }
        return true;
    }

    /**
     * Get column data from ADSProductDetails
     *
     * @param column
     */
    public static JSONArray getProductDetails(String column) {
        JSONArray param = new JSONArray();
        try {
            String tableName = "ADSProductDetails";
            DataObject obj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            if (obj != null && !obj.isEmpty()) {
                Iterator itr = obj.getRows(tableName);
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    param.put(row.get(column));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception caught while retrieving product details", ex.getMessage());
        }
        return param;
    }

    /**
     * enable Remote IP Valve additional property.
     */
    public static boolean enableRemoteIPValve(){
        try {
            JSONObject ipRestrictionSettings = getSettings();
            if (ipRestrictionSettings.has("IS_ENABLED") && ipRestrictionSettings.getBoolean("IS_ENABLED")) {
                updateRemoteIpValve();
            }
            return true;
        } catch (JSONException e) {
            logger.log(Level.INFO, "Exception in IPRestrictionHandler.enableRemoteIPValve()" + e.getMessage());
        }
        return false;
    }

    /**
     * disable Remote IP Valve additional property.
     */
    public static void disableRemoteIPValve(){
        // Removes the whole RemoteIpValve element found by its class attribute.
        ServerHandler.remove("Valve",REMOTEIP_VALVE_CLASS_ATTRIB_NAME, REMOTEIP_VALVE_CLASS_ATTRIB_VALUE);
    }

    /**
     * Add or update Remote IP Valve additional property.
     */
    private static void updateRemoteIpValve(){
        try {
            Properties remoteIpValveProps = ServerHandler.getAllValues("Valve",REMOTEIP_VALVE_CLASS_ATTRIB_NAME, REMOTEIP_VALVE_CLASS_ATTRIB_VALUE);
            String hostAddress = InetAddress.getLocalHost().getHostAddress().replaceAll("\\.", "\\\\.");
            if (!remoteIpValveProps.isEmpty()) {
                if(remoteIpValveProps.containsKey(REMOTEIP_VALVE_INTERNAL_PROXIES)){
                    String internalProxies =remoteIpValveProps.getProperty(REMOTEIP_VALVE_INTERNAL_PROXIES);
                    // The address is appended with "|" only if it is not already in the
                    // expression, so repeated saves do not add duplicates.
                    if (!internalProxies.contains(hostAddress)) {
                        remoteIpValveProps.put(REMOTEIP_VALVE_INTERNAL_PROXIES, internalProxies + "|" + hostAddress);
                    }
                }  else{
                    remoteIpValveProps.put(REMOTEIP_VALVE_INTERNAL_PROXIES, hostAddress);
                }
            } else {
                remoteIpValveProps.put(REMOTEIP_VALVE_CLASS_ATTRIB_NAME, REMOTEIP_VALVE_CLASS_ATTRIB_VALUE);
                remoteIpValveProps.put(REMOTEIP_VALVE_INTERNAL_PROXIES, hostAddress);
            }
            // After this step protocolHeader is always present and empty: it is added when missing
            // and cleared when it holds a value.
            if(!remoteIpValveProps.containsKey(REMOTEIP_VALVE_PROTOCOL_HEADER) || (!StrUtil.isEmpty(remoteIpValveProps.getProperty(REMOTEIP_VALVE_PROTOCOL_HEADER)))){
                remoteIpValveProps.put(REMOTEIP_VALVE_PROTOCOL_HEADER, "");
            }
            ServerHandler.updateValues("Valve",REMOTEIP_VALVE_CLASS_ATTRIB_NAME, REMOTEIP_VALVE_CLASS_ATTRIB_VALUE,remoteIpValveProps);

        }catch (Exception e){
            logger.log(Level.INFO, "Exception in IPRestrictionHandler.updateRemoteIpValve()" + e.getMessage());
        }
    }

    /**
     * Each URL must fully match the pattern: a leading slash, then letters, digits, slashes, dots
     * or underscores, ending in a letter, digit, dot, slash or ".*". For example, "/reports/.*"
     * and "/.*" pass. The first URL that fails returns invalidurl.
     */
    public static JSONObject isValidURLs(JSONArray urls)throws Exception {
        JSONObject result = new JSONObject();
        String pattern = "^(/)[A-Za-z0-9/._]+([A-Za-z.0-9]|[.][*]|[/])$|^[/][.][*]"; //No I18N
        for (int i = 0; i < urls.length(); i++) {
            String url = urls.optString(i, null);
            if (!Pattern.matches(pattern, url)) {
                result.put("eSTATUS", "ads.admin.logonsettings.message.invalidurl");
                return result; //No I18N
            }
        }
        return result;
    }

    /**
     * Resets the IP restriction config
     *
     * @param lastUpdateTimestamp
     */
    public static void resetConfig(Long lastUpdateTimestamp) {
        // Only failover setups reset state. The static timestamp is zeroed through the class name,
        // and IPRestrictionFilter.isEnabled is set to null.
        if (FeatureUtil.isFeatureConfigured("FAILOVER_LB_RP")) {
            IPRestrictionHandler.lastUpdateTimestamp = 0;
            IPRestrictionFilter.isEnabled = null;
        }
    }

    /**
     * Returns true when the address is bound to any network interface on this machine. If the
     * interfaces cannot be listed, the error is logged and false is returned.
     */
    static boolean isLocalMachineAddress(InetAddress reqAddr) {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                if (isLocalMachineAddress(networkInterface, reqAddr)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to retrieve all network interfaces. ", ex);
        }
        return false;
    }

    private static boolean isLocalMachineAddress(NetworkInterface networkInterface, InetAddress address) {
        try {
            // Sub-interfaces are searched recursively before the interface's own addresses are
            // compared with InetAddress.equals.
            Enumeration<NetworkInterface> subInterfaces = networkInterface.getSubInterfaces();
            while (subInterfaces.hasMoreElements()) {
                NetworkInterface subInterface = subInterfaces.nextElement();
                if (isLocalMachineAddress(subInterface, address)) {
                    return true;
                }
            }
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                if (inetAddresses.nextElement().equals(address)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Unable to retrieve all network interfaces. ", ex);
        }
        return false;
    }

    /**
     * addressStr must be JSON with both uniqueAddress and ipRange arrays. Any parse error is
     * logged, and the result is false.
     */
    public static boolean isIPMatches(ArrayList<InetAddress> addresses, String addressStr) {
        try {
            JSONObject ipAddresses = new JSONObject(addressStr);
            JSONArray uniqueAddresses = ipAddresses.getJSONArray("uniqueAddress");
            JSONArray ipRanges = ipAddresses.getJSONArray("ipRange");
            for (InetAddress addr : addresses) {
                // Wildcard entries are never looked up in DNS. For other entries, a failed lookup
                // is logged and counts as no match, and the next entry is still tried.
                boolean dnsForwardLookup = false;
                for (int k = 0; k < uniqueAddresses.length(); k++) {
                    String address = uniqueAddresses.optString(k).trim();
                    dnsForwardLookup = false;
                    try {
                        dnsForwardLookup = address.contains("*") ? false : isResolvedAddress(address, addr);
                    } catch (Exception e) {
                        logger.log(Level.INFO, null, e);
                    }
                    // Wildcard entries match IPv4 clients only, octet by octet. For example,
                    // 192.168.*.* matches 192.168.5.7. Other entries match by exact text or by DNS
                    // resolution.
                    if (address.contains("*") && addr instanceof Inet4Address && isIPMacroMatches(address, addr.getHostAddress())) {
                        return true;
                    } else if (address.equals(addr.getHostAddress()) || dnsForwardLookup) {
                        return true;
                    }
                }
                // Ranges are tried only after every unique entry for this address has failed to
                // match.
                if (isIPRangeMatches(ipRanges, addr)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, null, ex);
        }
        return false;
    }

    private static boolean isResolvedAddress(String hostName, InetAddress addr) throws Exception {
        // Resolves the name to all of its addresses and compares each with the client's address as
        // text, ignoring case.
        for (InetAddress resolved : InetAddress.getAllByName(hostName)) {
            if (resolved.getHostAddress().equalsIgnoreCase(addr.getHostAddress())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at the first range that contains the address. A bad entry throws to the caller,
     * and any later ranges are not checked.
     */
    public static boolean isIPRangeMatches(JSONArray ipRanges, InetAddress addr) throws Exception {
        for (int k = 0; k < ipRanges.length(); k++) {
            JSONObject range = ipRanges.getJSONObject(k);
            String fromIP = range.optString("fromIP", null);
            String toIP = range.optString("toIP", null);
            if (isIPInRange(InetAddress.getByName(fromIP), InetAddress.getByName(toIP), addr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assumes both strings have four dot-separated parts. "*" matches any octet, and every other
     * part must be equal as text.
     */
    private static boolean isIPMacroMatches(String ipMacro, String ipAddress) {
        String[] ipMacroDivs = ipMacro.split("\\.");
        String[] ipDivs = ipAddress.split("\\.");
        for (int i = 0; i < 4; i++) {
            if (!ipMacroDivs[i].equals("*")) {
                if (!ipMacroDivs[i].equals(ipDivs[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isIPInRange(InetAddress startIP, InetAddress endIP, InetAddress givenIP) {
        byte[] startIPBytes = startIP.getAddress();
        long startIPValue = 0;
        for (byte ipBytes : startIPBytes) {
            startIPValue <<= 8;
            // The & 0xFF mask is needed because Java bytes are signed; without it, an octet such
            // as 200 would be sign-extended and would set every high bit.
            startIPValue |= ipBytes & 0xFF;
        }

        // Convert the end IP address to a long
        byte[] endIPBytes = endIP.getAddress();
        long endIPValue = 0;
        for (byte ipBytes : endIPBytes) {
            endIPValue <<= 8;
            endIPValue |= ipBytes & 0xFF;
        }

        // Convert the given IP address to a long
        byte[] givenIPBytes = givenIP.getAddress();
        // An IPv4 address against IPv6 bounds, or the reverse, never matches.
        if (givenIPBytes.length != startIPBytes.length || givenIPBytes.length != endIPBytes.length) {
            return false;
        }
        long givenIPValue = 0;
        for (byte ipBytes : givenIPBytes) {
            givenIPValue <<= 8;
            givenIPValue |= ipBytes & 0xFF;
        }
        // Check if the given IP address is within the range
        return (startIPValue <= givenIPValue) && (givenIPValue <= endIPValue);
    }

    /**
     * Resolves each HOST value from ADSProductDetails and compares it with the remote address. Any
     * exception, such as a host that cannot be resolved, stops the scan and returns false, even if
     * a later host would match.
     */
    public static boolean isIntegratedProductMachineAddress(InetAddress remoteAddress) {
        try {
            JSONArray productAddress = getProductDetails("HOST"); //No I18N
            for (int i = 0; i < productAddress.length(); i++) {
                InetAddress ipAddr = InetAddress.getByName(productAddress.optString(i, null));
                if (ipAddr.equals(remoteAddress)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, null, ex);
        }
        return false;
    }

    /**
     * Only when CHECK_USERIP is true, checks whether the given settings would block remoteIp. If
     * so, it throws an Exception whose message is a message key; otherwise it returns false.
     */
    public static boolean isSameClientIp(String remoteIp, JSONObject ipDetails) throws Exception {
        if (ipRestrictionAdapter == null) {
            ipRestrictionAdapter = (IPRestrictionAdapter) ObjectFactory.getInstance().getImpl("IPRESTRICTION_IMPL_CLASS");
        }
        if (ipDetails.optBoolean("CHECK_USERIP", false)) {
            JSONObject ipSettingsDetails = new JSONObject();
            // Settings that carry no addresses are completed from the integrated product list by
            // PRODUCT_ID. If no entry matches, the empty object makes the reads below throw.
            if(!ipDetails.has("IP_ADDRESS")){
                // Pick the settings of the requested product from the integrated products
                JSONArray ipSettingsIntegratedDetails  = getIntegProductSettings();
                for(Object ipIndividualSettings : ipSettingsIntegratedDetails){
                    JSONObject ipSettings = (JSONObject) ipIndividualSettings;
                    if(ipSettings.getLong("PRODUCT_ID")==(ipDetails.getLong("PRODUCT_ID"))){
                        ipSettingsDetails = ipSettings;
                        break;
                    }
                }
            } else{
                ipSettingsDetails = ipDetails;
            }
            ArrayList<InetAddress> address = new ArrayList<InetAddress>();
            address.add(InetAddress.getByName(remoteIp));
            // IP_ADDRESS may arrive as JSON text, as stored in the table, or as an already parsed
            // object, as sent by the client.
            JSONObject ipAddresses = ipSettingsDetails.get("IP_ADDRESS") instanceof String ? new JSONObject(ipSettingsDetails.getString("IP_ADDRESS")) : ipSettingsDetails.getJSONObject("IP_ADDRESS");
            // IS_ENABLED is read from the request itself, not from the looked-up settings, so a
            // request that disables restriction is never rejected.
            if (ipDetails.getBoolean("IS_ENABLED")) {
                // Restricted means the allow-list flag differs from the match result. In allow
                // mode (true), a client not found gives true != false, so it is restricted. In
                // deny mode (false), a client found gives false != true, so it is restricted too.
                boolean isIpRangeRestricted = ipSettingsDetails.getBoolean("IS_ALLOWED_IPS") != isIPMatches(address, ipAddresses.toString());
                // With URL restriction on, the client is restricted when it falls outside every
                // URL range.
                boolean isURLIpRangeRestricted = ipSettingsDetails.getBoolean("IS_URL_ENABLED") && !isIPRangeMatches((ipSettingsDetails.get("IP_ADDRESS") instanceof String ? new JSONObject(ipSettingsDetails.getString("URL_IP_ADDRESS")) : ipSettingsDetails.getJSONObject("URL_IP_ADDRESS")).getJSONArray("ipRange"),InetAddress.getByName(remoteIp));
                // Requests from this machine, from an integrated product host, or that the adapter
                // counts as internal are never rejected. Otherwise the URL result decides when URL
                // restriction is on, and the general result when it is off.
                if (!isLocalMachineAddress(InetAddress.getByName(remoteIp)) && !isIntegratedProductMachineAddress(InetAddress.getByName(remoteIp)) && !ipRestrictionAdapter.isOtherInternalRequest(InetAddress.getByName(remoteIp)) && (ipSettingsDetails.getBoolean("IS_URL_ENABLED") ? isURLIpRangeRestricted : isIpRangeRestricted)) {
                    String message = "ads.admin.logonsettings.ip_restriction.samehost.info";
                    // The general message is kept unless URL restriction is on, the URL check
                    // blocks the client, and the general lists are empty or do not block it; only
                    // then is the URL-specific key used.
                    if (((ipAddresses.getJSONArray("ipRange").length() > 0 || ipAddresses.getJSONArray("uniqueAddress").length() > 0) && isIpRangeRestricted) || !ipSettingsDetails.getBoolean("IS_URL_ENABLED") || !isURLIpRangeRestricted) {
                    } else {
                        message = "ads.admin.logonsettings.ip_restriction.url.samehost.info";
                    }
                    throw new Exception(message);
                }
            }
        }
        return false;
    }

    public static void redirectTo(HttpServletRequest request, HttpServletResponse response,String url) throws Exception {
        // AJAX callers get 401 with the target in a JSON Location field. Other requests are
        // forwarded on the server, so the browser's URL stays the same.
        if ("XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"))) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            CommonUtil.setResponseJSON(response, new JSONObject().put("Location", url));
        } else {
            request.getRequestDispatcher(url).forward(request, response);
        }
    }

    /**
     * Update force ip restriction status in ads product param table
     */
	public static void setForceIPRestrictionStatus(boolean isEnable) {
        try {
            // The cached flag is cleared only after the parameter is stored, so the next
            // isForceIPRestrictionEnabled call reads the new value.
            CommonUtil.setProductParamValue("IS_FORCE_IP_RESTRICTION_ENABLED", String.valueOf(isEnable));
			isForceIPRestrictionEnabled= null;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in IPRestrictionHandler.setForceIPRestrictionStatus()" + e.getMessage());
        }
    }

    /**
     * fetch force ip restriction status from ads product param table
     */
    protected static boolean isForceIPRestrictionEnabled(){
        try {
			// Loads the parameter once and caches it; a missing parameter is cached as false.
			if(isForceIPRestrictionEnabled==null) {
				String forceIPRestrictionParam = CommonUtil.getProductParamValue("IS_FORCE_IP_RESTRICTION_ENABLED");
				if (forceIPRestrictionParam != null) {
					isForceIPRestrictionEnabled = Boolean.parseBoolean(forceIPRestrictionParam);
				} else {
					isForceIPRestrictionEnabled = false;
				}
			}
        }catch (Exception e){
            logger.log(Level.INFO,"",e);
        }
        return isForceIPRestrictionEnabled;
    }
}
