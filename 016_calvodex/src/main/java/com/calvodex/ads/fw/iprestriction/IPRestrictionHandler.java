/*
 * Reads, checks and stores a one-row IP restriction setting, and collects the same setting from
 * other products over a REST call. getIntegProductSettings walks the enabled IP_RESTRICTION
 * features in product ID order, using getSettings for the local product and a remote GET for the
 * others, with placeholder entries when a product can't answer. saveSettings checks ranges and
 * addresses with isValidIP, isSmallerIP and isValidHostName before it writes the local row or
 * forwards the request to the owning product. After a local write it stamps lastUpdateTimestamp
 * and calls enableRemoteIPValve, which re-reads the settings and, if they are enabled, adds this
 * host to the server's RemoteIpValve internal proxies.
 */
package com.calvodex.ads.fw.iprestriction;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.CommonUtil;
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

/**
 * This Class handles the functionality related to IP Restriction
 *
 */
public class IPRestrictionHandler {

    /**
     * Starts at 0 and is set to the current time in milliseconds only after a local save reaches
     * the database add or update.
     */
    protected static long lastUpdateTimestamp = 0;
    /**
     * Holds a single settings row: getSettings reads the first row, and saveSettings either
     * creates it with ID 1 or updates the first row.
     */
    private static final String IP_RESTRICTION_TABLE_NAME = "ADSIPRestriction";

    /**
     * These constants find the server's Valve element by its className attribute and name the
     * proxy properties edited on it.
     */
    public static final String REMOTEIP_VALVE_CLASS_ATTRIB_NAME = "className";
    public static final String REMOTEIP_VALVE_CLASS_ATTRIB_VALUE = "org.apache.catalina.valves.RemoteIpValve";
    public static final String REMOTEIP_VALVE_INTERNAL_PROXIES = "internalProxies";
    public static final String REMOTEIP_VALVE_TRUSTED_PROXIES = "trustedProxies";
    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Returns the List Of JSONObject with Product ID, Unique Addresses,IP
     * Ranges and IS_Allowed_Ips
     */
    public static JSONArray getIntegProductSettings() {
        JSONArray ipDetails = new JSONArray();
        JSONObject productDetails = null;
        Long productID = (long) 0;
        try {
            String tableName = "ADSFeatures";
            // Only features named IP_RESTRICTION that are also enabled are selected, so products
            // without the feature enabled get no entry in the result.
            Criteria criteria = new Criteria(new Column(tableName, "FEATURE_NAME"), "IP_RESTRICTION", 0);
            criteria = criteria.and(new Criteria(new Column(tableName, "IS_ENABLED"), true, 0));
            DataObject dO = CommonUtil.getPersistence().get(tableName, criteria);
            // Rows are sorted by ascending PRODUCT_ID, so the returned array is ordered by
            // product.
            dO.sortRows(tableName, new SortColumn[]{new SortColumn(new Column(tableName, "PRODUCT_ID"), true)});
            Iterator itr = dO.getRows(tableName, (Criteria) null);
            while (itr.hasNext()) {
                // Reset on every row so that a response from an earlier product is never added
                // again for this one.
                productDetails = null;
                Row row = (Row) itr.next();
                productID = (Long) row.get("PRODUCT_ID");
                // The local product is read straight from the database and added here;
                // productDetails stays null, so the block below skips it.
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
                        // If the message contains the code string checked here, productDetails
                        // stays null and the product is left out of the result. Any other failure,
                        // including a null message, adds an "unavailable" placeholder.
                        if (ex.getMessage() == null || !ex.getMessage().contains("00000006")) {
                            productDetails = new JSONObject();
                            productDetails.put("PRODUCT_ID", productID);
                            productDetails.put("COMPONENT_NAME", CommonUtil.getProductDisplayName(productID));
                            productDetails.put("STATUS", "ads.admin.logonsettings.status.unavailable");
                            productDetails.put("HAS_ERROR", true);
                            // IP_ADDRESS is a JSON string, not a nested object, which matches the
                            // column value that getSettings returns.
                            productDetails.put("IP_ADDRESS", "{\"uniqueAddress\":[],\"ipRange\":[]}");
                            productDetails.put("IS_ENABLED", false);
                            productDetails.put("IS_ALLOWED_IPS", true);
                        }
                    }
                }
                if (productDetails != null) {
                    // A reply without COMPONENT_NAME is treated as a failed exchange: the listed
                    // keys are overwritten with "communicationfailed" defaults, and any other keys
                    // in the reply stay.
                    if (!productDetails.has("COMPONENT_NAME")) {
                        productDetails.put("PRODUCT_ID", productID);
                        productDetails.put("COMPONENT_NAME", CommonUtil.getProductDisplayName(productID));
                        productDetails.put("STATUS", "ads.admin.logonsettings.status.communicationfailed");
                        productDetails.put("HAS_ERROR", true);
                        productDetails.put("IP_ADDRESS", "{\"uniqueAddress\":[],\"ipRange\":[]}");
                        productDetails.put("IS_ENABLED", false);
                        productDetails.put("IS_ALLOWED_IPS", true);
                    }
                    ipDetails.put(productDetails);
                }
            }
        } catch (Exception ex) {
            // An outer failure returns whatever entries were collected before it, which may be
            // none.
            logger.log(Level.INFO, "Exception while retrieving from ADSProducts ", ex);
        }
        return ipDetails;
    }

    /**
     * Returns the JSONObject with Product ID, Unique Addresses, IP Ranges and
     * IS_Allowed_Ips
     */
    public static JSONObject getSettings() {
        // If an exception occurs, the keys put before it stay, so callers can get an object that
        // has no STATUS or IS_ENABLED.
        JSONObject ipSettings = new JSONObject();
        try {
            ipSettings.put("PRODUCT_ID", CommonUtil.getProductId());
            ipSettings.put("COMPONENT_NAME", CommonUtil.getProductDisplayName());
            ipSettings.put("HAS_ERROR", false);
            DataObject obj = CommonUtil.getPersistence().get(IP_RESTRICTION_TABLE_NAME, (Criteria) null);
            // A null or empty table yields defaults: no addresses, allow-list mode and disabled.
            if ((obj != null) && !obj.isEmpty()) {
                Row row = obj.getFirstRow(IP_RESTRICTION_TABLE_NAME);
                if (row != null) {
                    ipSettings.put("IP_ADDRESS", row.get("IP_ADDRESS"));
                    ipSettings.put("IS_ALLOWED_IPS", row.get("IS_ALLOWED_IPS"));
                    ipSettings.put("IS_ENABLED", row.get("IS_ENABLED"));
                    // The stored IP_ADDRESS string must parse to an object with both arrays. For
                    // {"uniqueAddress":[],"ipRange":[]} the status is "nodata", and with any entry
                    // it is "-". A missing array throws and leaves STATUS unset.
                    JSONObject ipaddr = new JSONObject(ipSettings.getString("IP_ADDRESS"));
                    if (ipaddr.getJSONArray("uniqueAddress").length() == 0 && ipaddr.getJSONArray("ipRange").length() == 0) {
                        ipSettings.put("STATUS", "ads.admin.logonsettings.status.nodata");
                    } else {
                        ipSettings.put("STATUS", "-");
                    }
                }
            } else {
                ipSettings.put("IP_ADDRESS", "{\"uniqueAddress\":[],\"ipRange\":[]}");
                ipSettings.put("IS_ALLOWED_IPS", true);
                ipSettings.put("IS_ENABLED", false);
                ipSettings.put("STATUS", "ads.admin.logonsettings.status.nodata");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while retrieving ip address from DB.", ex);
        }
        return ipSettings;
    }

    /**
     * Store the IP Settings for the given JSONObject
     */
    public static JSONObject saveSettings(JSONObject ipSetting) {
        // The result holds only eSTATUS, where an empty string means success and otherwise it is a
        // message key.
        JSONObject result = new JSONObject();
        String error = "";
        Long productId = null;
        Boolean isAllowedIps = null;
        Boolean isEnabled = null;
        String ipAddress = null;
        try {
            // A missing PRODUCT_ID becomes null, which is unequal to any non-null local ID, so the
            // request takes the remote branch.
            productId = ipSetting.has("PRODUCT_ID") ? ipSetting.getLong("PRODUCT_ID") : null;
            if (Objects.equals(productId, CommonUtil.getProductId())) {
                if (ipSetting.has("IP_ADDRESS")) {
                    JSONArray ipRange = ipSetting.getJSONObject("IP_ADDRESS").getJSONArray("ipRange");
                    for (int i = 0; i < ipRange.length(); i++) {
                        String fromIP = ipRange.getJSONObject(i).has("fromIP") ? ipRange.getJSONObject(i).getString("fromIP") : null;
                        String toIP = ipRange.getJSONObject(i).has("toIP") ? ipRange.getJSONObject(i).getString("toIP") : null;
                        if (fromIP != null && toIP != null) {
                            if (!isValidIP(fromIP, false) || !isValidIP(toIP, false)) {
                                result.put("eSTATUS", "ads.admin.logonsettings.message.invalidiprange");
                                return result;
                            } else if (!isSmallerIP(fromIP, toIP)) {
                                result.put("eSTATUS", "ads.admin.logonsettings.message.smalleripaddress");
                                return result;
                            }
                        }
                    }
                    JSONArray uniqueAddress = ipSetting.getJSONObject("IP_ADDRESS").getJSONArray("uniqueAddress");
                    for (int i = 0; i < uniqueAddress.length(); i++) {
                        String ip = uniqueAddress.getString(i);
                        if (!isValidHostName(ip) && !isValidIP(ip, true)) {
                            result.put("eSTATUS", "ads.admin.logonsettings.message.invalidipaddress");
                            return result;
                        }
                    }
                    // The address and mode are taken only when IP_ADDRESS is present; otherwise
                    // only IS_ENABLED changes and the stored addresses remain.
                    ipAddress = ipSetting.getString("IP_ADDRESS");
                    isAllowedIps = ipSetting.getBoolean("IS_ALLOWED_IPS");
                }
                // IS_ENABLED is required here; if it is missing, the outer catch reports
                // "unavailable".
                isEnabled = ipSetting.getBoolean("IS_ENABLED");
                try {
                    DataObject obj = CommonUtil.getPersistence().get(IP_RESTRICTION_TABLE_NAME, (Criteria) null);
                    if (obj != null) {
                        // An empty table gets a new row, and otherwise the first existing row is
                        // edited in place.
                        Row row = obj.isEmpty() ? new Row(IP_RESTRICTION_TABLE_NAME) : obj.getFirstRow(IP_RESTRICTION_TABLE_NAME);
                        if (ipAddress != null) {
                            row.set("IP_ADDRESS", ipAddress);
                            row.set("IS_ALLOWED_IPS", isAllowedIps);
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
                        // Stamped only after the add or update returned without throwing.
                        lastUpdateTimestamp = System.currentTimeMillis();
                    }
                    // Called after the write so that getSettings inside it sees the new
                    // IS_ENABLED. It also runs when the persistence call returned null.
                    enableRemoteIPValve();
                } catch (Exception ex) {
                    // A non-empty error skips the reset of IPRestrictionFilter.isEnabled below.
                    error = "ads.admin.logonsettings.message.dbfailure";
                    logger.log(Level.INFO, "Exception while saving details to DB.", ex);
                }
            } else {
                Properties params = new Properties();
                params.put("ipDetails", ipSetting);
                RestAPI api = new RestAPI();
                api.execute(productId, "SAVE_IP_RESTRICTION_SETTINGS", params);
                // The remote product's own eSTATUS is passed back as is. A reply without it throws
                // and becomes "unavailable".
                error = api.getResponseJSON().getString("eSTATUS");
            }
        } catch (Exception ex) {
            error = "ads.admin.logonsettings.status.unavailable";
            logger.log(Level.INFO, "Exception while retrieving from ADSProducts ", ex);
        }
        try {
            // Only a save with no error, local or remote, resets the filter's isEnabled.
            // Validation failures have already returned, so they never reach this point.
            if (error.isEmpty()) {
                IPRestrictionFilter.isEnabled = null;
            }
            result.put("eSTATUS", error);
        } catch (JSONException ex) {
            logger.log(Level.INFO, null, ex);
        }
        return result;
    }

    /**
     * Function to check the IP is valid
     */
    public static boolean isValidIP(String ip, boolean isWildcardAllowed) {
        // Input without a dot is rejected before any pattern runs.
        if (ip.indexOf(".") < 0) {
            return false;
        }
        if (Pattern.matches("0*", ip.substring(0, ip.indexOf(".")))) {
            return false;
        }
        String ipPattern = null;
        if (isWildcardAllowed) {
            // Each octet is 0 to 255, with an optional leading 0 or 1 allowed, as in "01". A "*"
            // may replace only the last three octets: "10.*.*.*" passes and "*.1.2.3" fails.
            ipPattern = "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)|(\\*))){3}$";
        } else {
            ipPattern = "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)){3}$";
        }
        return Pattern.matches(ipPattern, ip);
    }

    /**
     * Function to check the given host name is valid or not
     */
    public static boolean isValidHostName(String hostName) {
        // Letters, digits and hyphens grouped into labels joined by single dots, with no empty
        // label and no leading or trailing dot.
        String serverNamePattern = "^[a-zA-Z0-9\\-](\\.?[\\-a-zA-Z0-9])*$";
        if (hostName.length() < 255 && Pattern.matches(serverNamePattern, hostName)) {
            // The appended hyphen makes the last label one character longer before the check, so a
            // final label of 63 characters becomes 64 and is rejected, while earlier labels may
            // have 63.
            hostName = hostName + "-";
            for (String label : hostName.split("\\.")) {
                if (label.length() > 63) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Compare 2 IP addresses,returns true if first IP is smaller than or equal
     * to second IP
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
     * Extract the given parameter of all the products from the ProductDetails
     * Table
     */
    public static JSONArray getProductDetails(String column) {
        // Collects the named column from every row in the order the rows are returned. On an empty
        // table or any exception the array is empty or partly filled.
        JSONArray param = new JSONArray();
        try {
            String tableName = "ADSProductDetails";
            DataObject obj = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            if ((obj != null) && !obj.isEmpty()) {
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
     * Returns true whether or not the valve was changed, because updateRemoteIpValve handles its
     * own failures. It returns false only when reading IS_ENABLED throws. Settings lacking
     * IS_ENABLED are treated as disabled.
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

    /**
     * Removes the Valve element whose className is RemoteIpValve.
     */
    public static void disableRemoteIPValve() {
        ServerHandler.remove("Valve", REMOTEIP_VALVE_CLASS_ATTRIB_NAME, REMOTEIP_VALVE_CLASS_ATTRIB_VALUE);
    }

    // Adds the local host address to the RemoteIpValve's internal proxies, creating the valve if absent
    private static void updateRemoteIpValve() {
        try {
            Properties remoteIpValveProps = ServerHandler.getAllValues("Valve", REMOTEIP_VALVE_CLASS_ATTRIB_NAME, REMOTEIP_VALVE_CLASS_ATTRIB_VALUE);
            String hostAddress = InetAddress.getLocalHost().getHostAddress().replaceAll("\\.", "\\\\.");
            if (!remoteIpValveProps.isEmpty()) {
                if (remoteIpValveProps.containsKey(REMOTEIP_VALVE_INTERNAL_PROXIES)) {
                    String internalProxies = (String) remoteIpValveProps.getProperty(REMOTEIP_VALVE_INTERNAL_PROXIES);
                    // Checking against the escaped form stops a second append, and a new address
                    // is joined with the regex alternation "|", giving "existing|10\.0\.0\.5".
                    if (!internalProxies.contains(hostAddress)) {
                        remoteIpValveProps.put(REMOTEIP_VALVE_INTERNAL_PROXIES, internalProxies + "|" + hostAddress);
                    }
                } else {
                    remoteIpValveProps.put(REMOTEIP_VALVE_INTERNAL_PROXIES, hostAddress);
                }
            } else {
                // When no such valve exists, new properties are built that name the valve class
                // and hold only this host.
                remoteIpValveProps.put(REMOTEIP_VALVE_CLASS_ATTRIB_NAME, REMOTEIP_VALVE_CLASS_ATTRIB_VALUE);
                remoteIpValveProps.put(REMOTEIP_VALVE_INTERNAL_PROXIES, hostAddress);
            }
            // The edited or new properties are written back to the Valve element matched by
            // className.
            ServerHandler.updateValues("Valve", REMOTEIP_VALVE_CLASS_ATTRIB_NAME, REMOTEIP_VALVE_CLASS_ATTRIB_VALUE, remoteIpValveProps);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in IPRestrictionHandler.updateRemoteIpValve()" + e.getMessage());
        }
    }
}
