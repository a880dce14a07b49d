/*
 * Stores and serves IP-restriction settings kept as a single row of the ADSIPRestriction table,
 * and gathers the same settings from integrated products. getIntegProductSettings walks the
 * products that have the feature enabled, reading the local product through getSettings and the
 * others through RestAPI calls. saveSettings checks input with isValidIPRange,
 * isValidIndividualIPs and isValidURLs, then writes the row locally or forwards the request to the
 * owning product. A local save calls enableRemoteIPValve, which rereads the row and, when enabled,
 * adds this host to the Tomcat RemoteIpValve's internalProxies. A successful save clears the
 * shared IPRestrictionFilter.isEnabled and, in an active cluster, broadcasts lastUpdateTimestamp;
 * resetConfig clears that same state.
 */
package com.calvodex.ads.fw.iprestriction;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterWideChangeHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.ConnectionUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.ads.startup.util.ServerHandler;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IPRestrictionHandler {

    /**
     * Set to the current time in milliseconds after each local database write and broadcast to the
     * cluster on success; resetConfig puts it back to 0.
     */
    protected static long lastUpdateTimestamp = 0;

    private static final String IP_RESTRICTION_TABLE_NAME = "ADSIPRestriction";
    public static final String REMOTEIP_VALVE_CLASS_ATTRIB_NAME = "className";
    /**
     * Used as the className attribute value that ServerHandler matches to find, update or remove
     * the Valve element.
     */
    public static final String REMOTEIP_VALVE_CLASS_ATTRIB_VALUE = "org.apache.catalina.valves.RemoteIpValve";
    public static final String REMOTEIP_VALVE_INTERNAL_PROXIES = "internalProxies";
    public static final String REMOTEIP_VALVE_TRUSTED_PROXIES = "trustedProxies";
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Returns one settings object per product with IP_RESTRICTION enabled in ADSFeatures, in
     * ascending PRODUCT_ID order; an error during the query stops the loop and returns whatever
     * was collected.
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
            dO.sortRows(tableName, new SortColumn[]{
                    new SortColumn(new Column(tableName, "PRODUCT_ID"), true)});
            Iterator itr = dO.getRows(tableName, (Criteria) null);
            while (itr.hasNext()) {
                // Reset for each row so a previous product's response is never added again; the
                // local branch leaves it null because getSettings was already added.
                productDetails = null;
                Row row = (Row) itr.next();
                productID = (Long) row.get("PRODUCT_ID");
                // The local product is read straight from its own table; every other product is
                // asked over REST.
                if (productID.equals(CommonUtil.getProductId())) {
                    ipDetails.put(getSettings());
                } else {
                    try {
                        Properties params = new Properties();
                        RestAPI api = new RestAPI();
                        api.execute(productID, "GET_IP_RESTRICTION_SETTINGS", params);
                        productDetails = api.getResponseJSON();
                    } catch (Exception ex) {
                        logger.log(Level.INFO, "Exception caught in RestAPI execution", ex.getMessage());
                        // When the message contains this code the product is left out of the list;
                        // any other failure adds a placeholder marked unavailable, with empty
                        // address lists and restriction off.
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
                    // A reply without COMPONENT_NAME is treated as a failed exchange and filled in
                    // as a communicationfailed placeholder with the same defaults.
                    if (!(productDetails.has("COMPONENT_NAME"))) {
                        productDetails.put("PRODUCT_NAME", CommonUtil.getProductName(productID));
                        productDetails.put("PRODUCT_ID", productID);
                        productDetails.put("COMPONENT_NAME", CommonUtil.getProductDisplayName(productID));
                        productDetails.put("STATUS", "ads.admin.logonsettings.status.communicationfailed");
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
     * Builds the local product's settings from the first row of ADSIPRestriction; with no row it
     * returns disabled defaults with empty lists and STATUS nodata. Errors are logged and the
     * object built so far is returned.
     */
    public static JSONObject getSettings() {
        JSONObject ipSettings = new JSONObject();
        try {
            ipSettings.put("PRODUCT_NAME", CommonUtil.getProductName());
            ipSettings.put("PRODUCT_ID", CommonUtil.getProductId());
            ipSettings.put("COMPONENT_NAME", CommonUtil.getProductDisplayName());
            ipSettings.put("HAS_ERROR", false);
            ipSettings.put("IS_URL_BASED", true);
            DataObject obj = CommonUtil.getPersistence().get(IP_RESTRICTION_TABLE_NAME, (Criteria) null);
            if (obj != null && !obj.isEmpty()) {
                Row row = obj.getFirstRow(IP_RESTRICTION_TABLE_NAME);
                if (row != null) {
                    ipSettings.put("IP_ADDRESS", row.get("IP_ADDRESS"));
                    ipSettings.put("URL_IP_ADDRESS", row.get("URL_ALLOWED_IP_ADDRESS"));
                    // Gives a missing URL column an empty urls/ipRange structure so the parse
                    // below finds the arrays it reads.
                    if(row.get("URL_ALLOWED_IP_ADDRESS") == null) {
                        ipSettings.put("URL_IP_ADDRESS", "{\"urls\":[],\"ipRange\":[]}");
                    }
                    ipSettings.put("IS_ALLOWED_IPS", row.get("IS_ALLOWED_IPS"));
                    ipSettings.put("IS_ENABLED", row.get("IS_ENABLED"));
                    ipSettings.put("IS_URL_ENABLED", row.get("IS_URL_BASED_ENABLED"));
                    // IP_ADDRESS and URL_ALLOWED_IP_ADDRESS are stored as JSON text, so they are
                    // parsed back into objects to count their entries.
                    JSONObject ipaddr = new JSONObject(ipSettings.optString("IP_ADDRESS", new JSONObject().toString()));
                    JSONObject urlIPAddress = new JSONObject(ipSettings.optString("URL_IP_ADDRESS", new JSONObject().toString()));
                    // STATUS is nodata only when no unique address, IP range or URL IP range
                    // exists; the urls list is not counted, so rules holding only urls still
                    // report nodata.
                    if (ipaddr.getJSONArray("uniqueAddress").length() == 0 && ipaddr.getJSONArray("ipRange").length() == 0 && urlIPAddress.getJSONArray("ipRange").length() == 0) {
                        ipSettings.put("STATUS", "ads.admin.logonsettings.status.nodata");
                    } else {
                        ipSettings.put("STATUS", "-");
                    }
                }
            } else {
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
     * Returns an object whose eSTATUS is empty on success or a message key on failure; a
     * validation failure returns that validator's result at once, skipping the database write and
     * the cluster broadcast.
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
            // A non-empty PRODUCT_NAME takes precedence over PRODUCT_ID when picking the target
            // product.
            String productName = ipSetting.optString("PRODUCT_NAME", null);
            if (!StrUtil.isEmpty(productName)) {
                productId = CommonUtil.getProductId(productName);
            } else {
                productId = ipSetting.has("PRODUCT_ID") ? ipSetting.getLong("PRODUCT_ID") : null;
            }
            if (Objects.equals(productId, CommonUtil.getProductId())) {
                // Without IP_ADDRESS only IS_ENABLED is written, because ipAddress stays null and
                // the address columns are left as stored.
                if (ipSetting.has("IP_ADDRESS")) {
                    isAllowedIps = ipSetting.getBoolean("IS_ALLOWED_IPS");
                    // IP_ADDRESS must arrive as a nested JSON object holding ipRange and
                    // uniqueAddress arrays; a missing array throws and is reported as unavailable
                    // by the outer catch.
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
                    isUrlEnabled = ipSetting.has("IS_URL_ENABLED") ? ipSetting.getBoolean("IS_URL_ENABLED") : false;
                    // URL rules are checked and kept only for an allow-list with URL mode on;
                    // otherwise urlIPAddress stays null and the stored URL column is set to null
                    // below.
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
                    // optString returns the nested object as JSON text, which is the form
                    // getSettings parses back.
                    ipAddress = ipSetting.optString("IP_ADDRESS", null);
                }
                isEnabled = ipSetting.getBoolean("IS_ENABLED");
                try {
                    DataObject obj = CommonUtil.getPersistence().get(IP_RESTRICTION_TABLE_NAME, (Criteria) null);
                    if (obj != null) {
                        // The table holds at most one row: the first existing row is updated, or a
                        // new row with ID 1 is added.
                        Row row = obj.isEmpty() ? new Row(IP_RESTRICTION_TABLE_NAME) : obj.getFirstRow(IP_RESTRICTION_TABLE_NAME);
                        if (ipAddress != null) {
                            row.set("IP_ADDRESS", ipAddress);
                            row.set("IS_ALLOWED_IPS", isAllowedIps);
                            row.set("IS_URL_BASED_ENABLED", isUrlEnabled);
                            row.set("URL_ALLOWED_IP_ADDRESS", urlIPAddress);
                        }
                        row.set("IS_ENABLED", isEnabled);
                        if (obj.isEmpty()) {
                            row.set("ID", 1L);
                            obj.addRow(row);
                            CommonUtil.getPersistence().add(obj);
                        } else {
                            obj.updateRow(row);
                            CommonUtil.getPersistence().update(obj);
                        }
                        // Stamped after the write so the broadcast below carries the time of this
                        // change.
                        lastUpdateTimestamp = System.currentTimeMillis();
                    }
                    // Runs after the write so the getSettings call inside sees the new IS_ENABLED
                    // value.
                    enableRemoteIPValve();
                } catch (Exception ex) {
                    error = "ads.admin.logonsettings.message.dbfailure";
                    logger.log(Level.INFO, "Exception while saving details to DB.", ex);
                }
            } else {
                // Any other product gets the whole request over REST, and its eSTATUS becomes this
                // call's error.
                Properties params = new Properties();
                params.put("ipDetails", ipSetting);
                RestAPI api = new RestAPI();
                api.execute(productId, "SAVE_IP_RESTRICTION_SETTINGS", params);
                error = api.getResponseJSON().optString("eSTATUS", null);
            }
        } catch (Exception ex) {
            // Covers failures in product lookup, missing keys, validation or the REST call.
            error = "ads.admin.logonsettings.status.unavailable";
            logger.log(Level.INFO, "Exception while retrieving from ADSProducts ", ex);
        }
        try {
            // Reached on success for forwarded saves too; then lastUpdateTimestamp still holds the
            // last local save time.
            if (error.isEmpty()) {
                IPRestrictionFilter.isEnabled = null;
                if (ClusterUtil.isClusteringEnabledAndActive()) {
                    ClusterWideChangeHandler.castIPRestrictionConfig(lastUpdateTimestamp);
                }
            }
            result.put("eSTATUS", error);
        } catch (JSONException ex) {
            logger.log(Level.INFO, null, ex);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static JSONObject isValidIPRange(JSONArray ipRange) throws Exception {
        JSONObject result = new JSONObject();
        for (int i = 0; i < ipRange.length(); i++) {
            String fromIP = ipRange.getJSONObject(i).optString("fromIP", null);
            String toIP = ipRange.getJSONObject(i).optString("toIP", null);
            if (fromIP != null && toIP != null) {
                if (!ConnectionUtil.isValidIP(fromIP, false) || !ConnectionUtil.isValidIP(toIP, false)) {
                    result.put("eSTATUS", "ads.admin.logonsettings.message.invalidiprange");
                    return result;
                }
                if (!isSmallerIP(fromIP, toIP)) {
                    result.put("eSTATUS", "ads.admin.logonsettings.message.smalleripaddress");
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Each entry must be a valid host name or an IP address, with wildcard octets allowed; the
     * first bad entry stops the check.
     */
    public static JSONObject isValidIndividualIPs(JSONArray uniqueAddress) throws Exception {
        JSONObject result = new JSONObject();
        for (int i = 0; i < uniqueAddress.length(); i++) {
            String ip = uniqueAddress.optString(i, null);
            if (isValidHostName(ip) || ConnectionUtil.isValidIP(ip, true)) {
                continue;
            } else {
                result.put("eSTATUS", "ads.admin.logonsettings.message.invalidipaddress");
                return result;
            }
        }
        return result;
    }

    public static boolean isValidIP(String ip, boolean isWildcardAllowed) {
        if (Pattern.matches("0*", ip.substring(0, ip.indexOf(".")))) {
            return false;
        }
        String ipPattern = null;
        if (isWildcardAllowed) {
            ipPattern = "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)|(\\*))){3}$";
        } else {
            ipPattern = "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)){3}$";
        }
        return Pattern.matches(ipPattern, ip);
    }

    /**
     * Accepts letters, digits and hyphens with single dots between them, no leading or trailing
     * dot, shorter than 255 characters.
     */
    public static boolean isValidHostName(String hostName) {
        String serverNamePattern = "^[a-zA-Z0-9\\-](\\.?[\\-a-zA-Z0-9])*$";
        if (!(hostName.length() < 255 && Pattern.matches(serverNamePattern, hostName))) {
            return false;
        }
        // The added hyphen counts toward the last label, so that label may hold at most 62
        // characters while the others may hold 63.
        hostName = hostName + "-";
        for (String label : hostName.split("\\.")) {
            if (label.length() > 63) {
                return false;
            }
        }
        return true;
    }

    public static boolean isSmallerIP(String fromIP, String toIP) {
        String ip1[] = fromIP.split("\\.");
        String ip2[] = toIP.split("\\.");
        for (int i = 0; i < ip1.length; i++) {
            if (Integer.parseInt(ip1[i]) > Integer.parseInt(ip2[i])) {
                return false;
            } else if (Integer.parseInt(ip1[i]) < Integer.parseInt(ip2[i])) {
                break;
            }
        }
        return true;
    }

    /**
     * Collects the given column from every row of ADSProductDetails; returns an empty array when
     * the table is empty or the read fails.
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
     * Returns true whether or not the valve was touched and false only on a JSON error; it never
     * removes the valve, which disableRemoteIPValve does.
     */
    public static boolean enableRemoteIPValve() {
        try {
            JSONObject ipRestrictionSettings = getSettings();
            if (ipRestrictionSettings.has("IS_ENABLED") && ipRestrictionSettings.getBoolean("IS_ENABLED")) {
                updateRemoteIpValve();
            }
            return true;
        } catch (JSONException e) {
            logger.log(Level.INFO, "Exception in IPRestrictionHandler.enableRemoteIPValve()" + e.getMessage());
            return false;
        }
    }

    public static void disableRemoteIPValve() {
        ServerHandler.remove("Valve", REMOTEIP_VALVE_CLASS_ATTRIB_NAME, REMOTEIP_VALVE_CLASS_ATTRIB_VALUE);
    }

    /**
     * Reads the RemoteIpValve attributes, adds this host's address to internalProxies, and writes
     * them back, creating the valve entry if none exists.
     */
    private static void updateRemoteIpValve() {
        try {
            Properties remoteIpValveProps = ServerHandler.getAllValues("Valve", REMOTEIP_VALVE_CLASS_ATTRIB_NAME, REMOTEIP_VALVE_CLASS_ATTRIB_VALUE);
            String hostAddress = InetAddress.getLocalHost().getHostAddress().replaceAll("\\.", "\\\\.");
            if (!remoteIpValveProps.isEmpty()) {
                if (remoteIpValveProps.containsKey(REMOTEIP_VALVE_INTERNAL_PROXIES)) {
                    String internalProxies = remoteIpValveProps.getProperty(REMOTEIP_VALVE_INTERNAL_PROXIES);
                    // The contains check keeps repeated saves from appending the same address
                    // again.
                    if (!internalProxies.contains(hostAddress)) {
                        remoteIpValveProps.put(REMOTEIP_VALVE_INTERNAL_PROXIES, internalProxies + "|" + hostAddress);
                    }
                } else {
                    remoteIpValveProps.put(REMOTEIP_VALVE_INTERNAL_PROXIES, hostAddress);
                }
            } else {
                remoteIpValveProps.put(REMOTEIP_VALVE_CLASS_ATTRIB_NAME, REMOTEIP_VALVE_CLASS_ATTRIB_VALUE);
                remoteIpValveProps.put(REMOTEIP_VALVE_INTERNAL_PROXIES, hostAddress);
            }
            ServerHandler.updateValues("Valve", REMOTEIP_VALVE_CLASS_ATTRIB_NAME, REMOTEIP_VALVE_CLASS_ATTRIB_VALUE, remoteIpValveProps);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in IPRestrictionHandler.updateRemoteIpValve()" + e.getMessage());
        }
    }
    
    /**
     * Each URL must be a path starting with / made of letters, digits, dots and slashes, ending in
     * one of those characters or in .*, such as /api/v1 or /admin.*; the single entry /.* is also
     * accepted.
     */
    public static JSONObject isValidURLs(JSONArray urls) throws Exception {
        JSONObject result = new JSONObject();
        String pattern = "^(/)[A-Za-z0-9/.]+([A-Za-z.0-9]|[.][*]|[/])$|^[/][.][*]";
        for (int i = 0; i < urls.length(); i++) {
            String url = urls.optString(i, null);
            if (!Pattern.matches(pattern, url)) {
                result.put("eSTATUS", "ads.admin.logonsettings.message.invalidurl");
                return result;
            }
        }
        return result;
    }

     /**
      * Only when clustering is enabled, resets the timestamp to 0 and clears the shared
      * IPRestrictionFilter.isEnabled value; the argument is not read.
      */
     public static void resetConfig(Long lastUpdateTimestamp){
        if(ClusterUtil.isClusteringEnabled()){
            IPRestrictionHandler.lastUpdateTimestamp = 0;
            IPRestrictionFilter.isEnabled = null;
        }
    }

}
