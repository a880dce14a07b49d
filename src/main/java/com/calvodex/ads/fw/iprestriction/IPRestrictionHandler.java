/*
 * Reads, validates and saves the IP restriction settings, both for this product and for other
 * integrated products reached through RestAPI calls. The local settings live in the first row of
 * the ADSIPRestriction table. getSettings turns that row into the JSON shape that
 * getIntegProductSettings collects and that saveSettings accepts back. saveSettings runs the
 * static validators before it writes the row, then calls enableRemoteIPValve. That method rereads
 * the settings and, when restriction is on, adds the local host address to the internalProxies of
 * the Tomcat RemoteIpValve. After a successful save, the cached IPRestrictionFilter.isEnabled is
 * cleared, and resetConfig also clears it when clustering is enabled.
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
import com.calvodex.ads.fw.onpremise.loadbalancing.ClusterUtil;

public class IPRestrictionHandler
{

    /**
     * Set to the current time after every local save, and set back to 0 by resetConfig when
     * clustering is enabled.
     */
    protected static long lastUpdateTimestamp = 0;
    /**
     * Only the first row of this table is read or written, so it holds the whole local
     * configuration, with ID 1 when it is first created.
     */
    private static final String IP_RESTRICTION_TABLE_NAME = "ADSIPRestriction";
    /**
     * These four names are used to find the RemoteIpValve element by its className attribute in
     * the server configuration handled by ServerHandler, and to set its proxy attributes.
     */
    public static final String REMOTEIP_VALVE_CLASS_ATTRIB_NAME = "className";
    public static final String REMOTEIP_VALVE_CLASS_ATTRIB_VALUE = "org.apache.catalina.valves.RemoteIpValve";
    public static final String REMOTEIP_VALVE_INTERNAL_PROXIES = "internalProxies";
    public static final String REMOTEIP_VALVE_TRUSTED_PROXIES = "trustedProxies";

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Returns one JSON object per product that has the IP_RESTRICTION feature enabled in
     * ADSFeatures, in ascending PRODUCT_ID order. An exception outside the per-product RestAPI
     * call ends the loop, and the array built so far is returned.
     */
    public static JSONArray getIntegProductSettings()
    {
        JSONArray ipDetails = new JSONArray();
        JSONObject productDetails = null;
        Long productID = 0L;
        try
        {
            String tableName = "ADSFeatures";
            Criteria criteria = new Criteria(new Column(tableName, "FEATURE_NAME"), "IP_RESTRICTION", 0);
            criteria = criteria.and(new Criteria(new Column(tableName, "IS_ENABLED"), true, 0));
            DataObject dO = CommonUtil.getPersistence().get(tableName, criteria);
            dO.sortRows(tableName, new SortColumn[]{new SortColumn(new Column(tableName, "PRODUCT_ID"), true)});
            Iterator itr = dO.getRows(tableName, (Criteria) null);
            while (itr.hasNext())
            {
                // Reset on each pass so a local product, which is added directly, or a skipped
                // remote product does not add a stale object a second time.
                productDetails = null;
                Row row = (Row) itr.next();
                productID = (Long) row.get("PRODUCT_ID");
                // The local product is read straight from the database, and every other product is
                // asked over RestAPI.
                if (productID.equals(CommonUtil.getProductId()))
                {
                    ipDetails.put(getSettings());
                }
                else
                {
                    try
                    {
                        Properties params = new Properties(); // NO I18N

                        RestAPI api = new RestAPI();
                        api.execute(productID, "GET_IP_RESTRICTION_SETTINGS", params); // NO I18N
                        productDetails = api.getResponseJSON();
                    }
                    catch (Exception ex)
                    {
                        logger.log(Level.INFO, "Exception caught in RestAPI execution", ex.getMessage()); // No
                        // I18N
                        if (ex.getMessage() == null || !ex.getMessage().contains("00000006"))
                        {
                            productDetails = new JSONObject();
                            productDetails.put("PRODUCT_ID", productID);
                            productDetails.put("COMPONENT_NAME", CommonUtil.getProductDisplayName(productID)); // No
                            // I18N
                            productDetails.put("STATUS", "ads.admin.logonsettings.status.unavailable"); // No
                            // I18N
                            productDetails.put("HAS_ERROR", true);
                            productDetails.put("IP_ADDRESS", "{\"uniqueAddress\":[],\"ipRange\":[]}");
                            productDetails.put("IS_ENABLED", false);
                            productDetails.put("IS_URL_ENABLED", false);
                            productDetails.put("IS_ALLOWED_IPS", true);
                            productDetails.put("IS_URL_BASED", false);
                        }
                    }
                }
                if (productDetails != null)
                {
                    // A remote response with no COMPONENT_NAME is treated as a failed call. Its
                    // error fields are written over whatever keys the response already holds, and
                    // the object is marked communicationfailed.
                    if (!productDetails.has("COMPONENT_NAME"))
                    {

                        productDetails.put("PRODUCT_ID", productID);
                        productDetails.put("COMPONENT_NAME", CommonUtil.getProductDisplayName(productID));
                        productDetails.put("STATUS", "ads.admin.logonsettings.status.communicationfailed"); // No
                        // I18N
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
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Exception while retrieving from ADSProducts ", ex); // No
            // I18N
        }
        return ipDetails;
    }

    /**
     * Builds the local product's settings from the ADSIPRestriction row, or a disabled, empty
     * default when the table has no rows. If a stored IP value cannot be parsed as JSON holding
     * the expected arrays, the exception is logged and the partly filled object is returned
     * without STATUS.
     */
    public static JSONObject getSettings()
    {
        JSONObject ipSettings = new JSONObject();

        try
        {
            ipSettings.put("PRODUCT_ID", CommonUtil.getProductId()); // No
            // I18N
            ipSettings.put("COMPONENT_NAME", CommonUtil.getProductDisplayName());
            ipSettings.put("HAS_ERROR", false);
            // IS_URL_BASED is true on every path through this method, while IS_URL_ENABLED carries
            // the stored flag.
            ipSettings.put("IS_URL_BASED", true); // URL based IP restriction is enabled by default
            DataObject obj = CommonUtil.getPersistence().get(IP_RESTRICTION_TABLE_NAME, (Criteria) null);
            if ((obj != null) && !obj.isEmpty())
            {
                Row row = obj.getFirstRow(IP_RESTRICTION_TABLE_NAME);
                if (row != null)
                {

                    ipSettings.put("IP_ADDRESS", row.get("IP_ADDRESS"));	// No I18N
                    ipSettings.put("URL_IP_ADDRESS", row.get("URL_ALLOWED_IP_ADDRESS")); // No I18N
                    // A row saved while URL restriction was off has a null URL column, so an empty
                    // urls/ipRange structure is put in its place before it is parsed below.
                    if (row.get("URL_ALLOWED_IP_ADDRESS") == null)
                    {

                        ipSettings.put("URL_IP_ADDRESS", "{\"urls\":[],\"ipRange\":[]}");	// No I18N
                    }

                    ipSettings.put("IS_ALLOWED_IPS", row.get("IS_ALLOWED_IPS"));	// No I18N
                    ipSettings.put("IS_ENABLED", row.get("IS_ENABLED"));	// No I18N
                    ipSettings.put("IS_URL_ENABLED", row.get("IS_URL_BASED_ENABLED")); 	// No I18N

                    JSONObject ipaddr = new JSONObject(ipSettings.getString("IP_ADDRESS")); // No I18N
                    JSONObject urlIPAddress = new JSONObject(ipSettings.getString("URL_IP_ADDRESS")); // No I18N
                    // STATUS is nodata only when the unique addresses, the IP ranges and the URL
                    // IP ranges are all empty. A non-empty urls list alone still gives nodata.
                    if (ipaddr.getJSONArray("uniqueAddress").length() == 0 && ipaddr.getJSONArray("ipRange").length() == 0 && urlIPAddress.getJSONArray("ipRange").length() == 0)
                    {

                        ipSettings.put("STATUS", "ads.admin.logonsettings.status.nodata");
                    }
                    else
                    {
                        ipSettings.put("STATUS", "-");
                    }
                }
            }
            else
            {
                ipSettings.put("IP_ADDRESS", "{\"uniqueAddress\":[],\"ipRange\":[]}");
                ipSettings.put("IS_ALLOWED_IPS", true);
                ipSettings.put("IS_URL_BASED", true);
                ipSettings.put("IS_URL_ENABLED", false);
                ipSettings.put("URL_IP_ADDRESS", "{\"urls\":[],\"ipRange\":[]}"); // No I18N
                ipSettings.put("IS_ENABLED", false);
                ipSettings.put("STATUS", "ads.admin.logonsettings.status.nodata"); // No I18N
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.INFO, "Exception while retrieving ip address from DB.", ex); // No I18N
        }

        return ipSettings;
    }

    /**
     * Returns an object whose eSTATUS is an empty string on success, or a message key on failure.
     * A missing PRODUCT_ID leaves productId null, which fails the equality test against the local
     * id, so the request is sent to RestAPI with a null product id.
     */
    public static JSONObject saveSettings(JSONObject ipSetting)
    {

        JSONObject result = new JSONObject();
        String error = "";
        Long productId = null;

        Boolean isAllowedIps = null;
        Boolean isEnabled = null;
        Boolean isUrlEnabled = null;
        String ipAddress = null;
        String urlIPAddress = null;

        try
        {
            productId = ipSetting.has("PRODUCT_ID") ? ipSetting.getLong("PRODUCT_ID") : null;
            if (Objects.equals(productId, CommonUtil.getProductId()))
            {

                // Without IP_ADDRESS only IS_ENABLED is written, and the stored addresses and
                // flags are kept. IP_ADDRESS and URL_IP_ADDRESS must be JSON objects here, not
                // strings; otherwise the outer catch reports unavailable.
                if (ipSetting.has("IP_ADDRESS"))
                { // No I18N
                    isAllowedIps = ipSetting.getBoolean("IS_ALLOWED_IPS"); // No I18N
                    JSONArray ipRange = ipSetting.getJSONObject("IP_ADDRESS").getJSONArray("ipRange"); // No I18N
                    result = isValidIPRange(ipRange);
                    // Each validator returns an empty object when all entries pass, so the first
                    // failing check returns at once. These early returns skip the write and the
                    // filter reset.
                    if (result.has("eSTATUS"))
                    {
                        return result;
                    }

                    JSONArray uniqueAddress = ipSetting.getJSONObject("IP_ADDRESS").getJSONArray("uniqueAddress"); // No I18N
                    result = isValidIndividualIPs(uniqueAddress);

                    if (result.has("eSTATUS"))
                    {
                        return result;
                    }

                    isUrlEnabled = ipSetting.has("IS_URL_ENABLED") ? ipSetting.getBoolean("IS_URL_ENABLED") : false; // NO I18N

                    // URL rules are checked and stored only for an allow list with URL restriction
                    // on. In every other case urlIPAddress stays null and the URL column is
                    // cleared.
                    if (isAllowedIps && isUrlEnabled)
                    {
                        ipRange = ipSetting.getJSONObject("URL_IP_ADDRESS").getJSONArray("ipRange"); // No I18N
                        result = isValidIPRange(ipRange);
                        if (result.has("eSTATUS"))
                        {
                            return result;
                        }

                        JSONArray urls = ipSetting.getJSONObject("URL_IP_ADDRESS").getJSONArray("urls"); // No I18N
                        result = isValidURLs(urls);

                        if (result.has("eSTATUS"))
                        {
                            return result;
                        }

                        urlIPAddress = ipSetting.get("URL_IP_ADDRESS").toString(); // No I18N

                    }

                    ipAddress = ipSetting.get("IP_ADDRESS").toString(); // No I18N
                }
                isEnabled = ipSetting.getBoolean("IS_ENABLED"); // No
                // I18N
                try
                {
                    DataObject obj = CommonUtil.getPersistence().get(IP_RESTRICTION_TABLE_NAME, (Criteria) null);
                    if (obj != null)
                    {
                        // An empty table gets a new row with ID 1 that is added. Otherwise the
                        // first existing row is changed and updated.
                        Row row = obj.isEmpty() ? new Row(IP_RESTRICTION_TABLE_NAME) : obj.getFirstRow(IP_RESTRICTION_TABLE_NAME);
                        if (ipAddress != null)
                        {
                            row.set("IP_ADDRESS", ipAddress);
                            row.set("IS_ALLOWED_IPS", isAllowedIps);
                            row.set("IS_URL_BASED_ENABLED", isUrlEnabled);
                            row.set("URL_ALLOWED_IP_ADDRESS", urlIPAddress);
                        }
                        row.set("IS_ENABLED", isEnabled);

                        if (obj.isEmpty())
                        {

                            row.set("ID", 1L);
                            obj.addRow(row);
                            CommonUtil.getPersistence().add(obj);
                        }
                        else
                        {
                            obj.updateRow(row);
                            CommonUtil.getPersistence().update(obj);
                        }
                        lastUpdateTimestamp = System.currentTimeMillis();
                    }
                    // Called even when the query returns null, so the valve follows whatever
                    // enabled state is now stored.
                    enableRemoteIPValve();
                }
                catch (Exception ex)
                {
                    error = "ads.admin.logonsettings.message.dbfailure"; // No
                    // I18N
                    logger.log(Level.INFO, "Exception while saving details to DB.", ex); // No
                    // I18N
                }
            }
            else
            {
                Properties params = new Properties(); // NO I18N
                params.put("ipDetails", ipSetting); // No I18N
                RestAPI api = new RestAPI();
                api.execute(productId, "SAVE_IP_RESTRICTION_SETTINGS", params); // NO I18N

                // A remote product's own eSTATUS is passed through, so an empty string from it
                // counts as success and also clears the local filter cache.
                error = api.getResponseJSON().getString("eSTATUS");
            }
        }
        catch (Exception ex)
        {
            error = "ads.admin.logonsettings.status.unavailable";
            logger.log(Level.INFO, "Exception while retrieving from ADSProducts ", ex); // No
            // I18N
        }
        try
        {
            // Clearing the cached flag only on success makes IPRestrictionFilter pick up the new
            // settings, while a failed save leaves the current behaviour in place.
            if (error.isEmpty())
            {
                IPRestrictionFilter.isEnabled = null;
            }
            result.put("eSTATUS", error);
        }
        catch (JSONException ex)
        {
            logger.log(Level.INFO, null, ex);
        }
        return result;
    }

    public static JSONObject isValidIPRange(JSONArray ipRange) throws Exception
    {
        JSONObject result = new JSONObject();
        for (int i = 0; i < ipRange.length(); i++)
        {
            String fromIP = ipRange.getJSONObject(i).has("fromIP") ? ipRange.getJSONObject(i).getString("fromIP") : null; // No
            // I18N
            String toIP = ipRange.getJSONObject(i).has("toIP") ? ipRange.getJSONObject(i).getString("toIP") : null; // No
            // I18N

            if (fromIP != null && toIP != null)
            {
                if (!IPRestrictionHandler.isValidIP(fromIP,false) || !IPRestrictionHandler.isValidIP(toIP,false))
                {
                    result.put("eSTATUS", "ads.admin.logonsettings.message.invalidiprange");
                    return result;
                }
                else if (!IPRestrictionHandler.isSmallerIP(fromIP, toIP))
                {
                    result.put("eSTATUS", "ads.admin.logonsettings.message.smalleripaddress");
                    return result;
                }
            }
        }
        return result;

    }

    public static JSONObject isValidIndividualIPs(JSONArray uniqueAddress) throws Exception
    {
        JSONObject result = new JSONObject();
        for (int i = 0; i < uniqueAddress.length(); i++)
        {

            String ip = uniqueAddress.getString(i);
            if (!IPRestrictionHandler.isValidHostName(ip))
            {
                if (!IPRestrictionHandler.isValidIP(ip,true))
                {
                    result.put("eSTATUS", "ads.admin.logonsettings.message.invalidipaddress");
                    return result;
                }
            }
        }
        return result;
    }

    public static boolean isValidIP(String ip, boolean isWildcardAllowed)
    {
        boolean isValid = false;
        String wildCardRegex2 = "0*";
        // A missing first octet or one made only of zeros is rejected
        int dotIndex = ip.indexOf(".");
        if (dotIndex < 0 || Pattern.matches(wildCardRegex2, ip.substring(0, dotIndex)))
        {
            return isValid;
        }

        String ipPattern = null;
        if (isWildcardAllowed)
        {
            // The octet alternatives cover 250-255, 200-249 and up to three digits starting with 0
            // or 1, so a leading zero such as 010 is accepted.
            ipPattern = "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)|(\\*))){3}$"; // No I18N
        }
        else
        {
            ipPattern = "^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)){3}$"; // No I18N
        }
        isValid = Pattern.matches(ipPattern, ip);

        return isValid;

    }

    /**
     * Returns true for a name under 255 characters that matches the pattern and has no label
     * longer than 63 characters. Every string of digits and dots matches, so this also accepts
     * dotted quads.
     */
    public static boolean isValidHostName(String hostName)
    {

        boolean isValid = false;
        //No of characters in a hostName(including dots) should be lesser than 255
        //Character set explicitly allowed in a hostName are hyphen('-'), dot('.') and alphanumerics
        //For 'dot' character, it cannot be the last character in a hostName
        String serverNamePattern = "^[a-zA-Z0-9\\-](\\.?[\\-a-zA-Z0-9])*$"; // No I18N

        if (hostName.length() < 255)
        {
            if (Pattern.matches(serverNamePattern, hostName))
            {
                isValid = true;
                // Appending a hyphen lengthens the final label by one before the split. The final
                // label therefore passes only at 62 characters or fewer, while earlier labels may
                // reach 63.
                hostName = hostName + '-';
                //A domain name label should be within 63 characters
                String hostNameLabel[] = hostName.split("\\.");

                for (String label : hostNameLabel)
                {
                    if (label.length() > 63)
                    {
                        isValid = false;
                        break;
                    }
                }
            }

        }
        return isValid;
    }

    public static boolean isSmallerIP(String fromIP, String toIP)
    {
        boolean result = true;
        String ip1[] = fromIP.split("\\.");
        String ip2[] = toIP.split("\\.");
        for (int i = 0; i < ip1.length; i++)
        {

            if (Integer.parseInt(ip1[i]) > Integer.parseInt(ip2[i]))
            {
                result = false;
                break;
            }
            else if (Integer.parseInt(ip1[i]) < Integer.parseInt(ip2[i]))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Collects the value of the named column from every ADSProductDetails row, in the order the
     * DataObject returns them. On an exception the error is logged and the values gathered so far
     * are returned.
     */
    public static JSONArray getProductDetails(String column)
    {
        JSONArray param = new JSONArray();
        try
        {
            String tableName = "ADSProductDetails"; // NO I18N
            DataObject obj = CommonUtil.getPersistence().get(
                    tableName, (Criteria) null);
            if ((obj != null) && !obj.isEmpty())
            {
                Row row;
                Iterator itr = obj.getRows(tableName);
                while (itr.hasNext())
                {
                    row = (Row) itr.next();
                    param.put(row.get(column));
                }
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO, "Exception caught while retrieving product details", ex.getMessage()); // No I18N
        }
        return param;
    }

    /**
     * Rereads the stored settings rather than taking them as a parameter, so it reflects the row
     * that was just saved. When restriction is disabled it leaves the valve unchanged, and
     * removing it is left to disableRemoteIPValve. It returns false only when reading IS_ENABLED
     * throws a JSONException.
     */
    public static boolean enableRemoteIPValve()
    {
        try
        {
            JSONObject ipRestrictionSettings = getSettings();
            if (ipRestrictionSettings.has("IS_ENABLED") && ipRestrictionSettings.getBoolean("IS_ENABLED"))
            {
                updateRemoteIpValve();
            }
            return true;
        }
        catch (JSONException e)
        {
            logger.log(Level.INFO, "Exception in IPRestrictionHandler.enableRemoteIPValve()"+e.getMessage());// No I18N
            return false;
        }

    }

    public static void disableRemoteIPValve()
    {
        ServerHandler.remove("Valve", REMOTEIP_VALVE_CLASS_ATTRIB_NAME, REMOTEIP_VALVE_CLASS_ATTRIB_VALUE);// No I18N
    }

    /**
     * The dots in the local address are escaped because RemoteIpValve reads internalProxies as a
     * regular expression. The escaped address is joined to the existing expression with an
     * alternation bar, and only when it is not already there. If no valve is present, one is
     * created with just className and this address. Failures are logged and not thrown.
     */
    private static void updateRemoteIpValve()
    {
        try
        {

            Properties remoteIpValveProps = ServerHandler.getAllValues("Valve", REMOTEIP_VALVE_CLASS_ATTRIB_NAME, REMOTEIP_VALVE_CLASS_ATTRIB_VALUE);// No I18N
            String hostAddress = InetAddress.getLocalHost().getHostAddress().replaceAll("\\.", "\\\\."); // No I18N
            if (!remoteIpValveProps.isEmpty())
            {
                if (remoteIpValveProps.containsKey(REMOTEIP_VALVE_INTERNAL_PROXIES))
                {
                    String internalProxies = remoteIpValveProps.getProperty(REMOTEIP_VALVE_INTERNAL_PROXIES);
                    // The containment test uses the escaped form, matching how the address was
                    // added before, so saving again does not add it twice.
                    if (!internalProxies.contains(hostAddress))
                    {
                        internalProxies += "|" + hostAddress;// No I18N
                        remoteIpValveProps.put(REMOTEIP_VALVE_INTERNAL_PROXIES, internalProxies);
                    }
                }
                else
                {
                    remoteIpValveProps.put(REMOTEIP_VALVE_INTERNAL_PROXIES, hostAddress);
                }
            }
            else
            {
                remoteIpValveProps.put(REMOTEIP_VALVE_CLASS_ATTRIB_NAME, REMOTEIP_VALVE_CLASS_ATTRIB_VALUE);
                remoteIpValveProps.put(REMOTEIP_VALVE_INTERNAL_PROXIES, hostAddress);
            }
            ServerHandler.updateValues("Valve", REMOTEIP_VALVE_CLASS_ATTRIB_NAME, REMOTEIP_VALVE_CLASS_ATTRIB_VALUE, remoteIpValveProps);// No I18N
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception in IPRestrictionHandler.updateRemoteIpValve()"+e.getMessage());// No I18N
        }
    }

    /**
     * Each URL must start with a slash and may contain only letters, digits, slashes and dots. It
     * must end with an alphanumeric, a dot, ".*" or a slash, or else be exactly "/.*". At least
     * two characters must follow the leading slash, so "/ab" and "/admin/.*" pass, while "/a" and
     * "/my-page" fail.
     */
    public static JSONObject isValidURLs(JSONArray urls) throws Exception
    {
        JSONObject result = new JSONObject();

        String pattern = "^(/)[A-Za-z0-9/.]+([A-Za-z.0-9]|[.][*]|[/])$|^[/][.][*]"; // No I18N
        for (int i = 0; i < urls.length(); i++)
        {

            String url = urls.getString(i);
            if (!Pattern.matches(pattern, url))
            {

                result.put("eSTATUS", "ads.admin.logonsettings.message.invalidurl");
                return result;
            }

        }
        return result;
    }

     /**
      * Clears the timestamp and the filter's cached flag only when clustering is enabled. The
      * parameter has the same name as the static field, so the class-qualified name is what points
      * at the field.
      */
     public static void resetConfig(Long lastUpdateTimestamp){
        if(ClusterUtil.isClusteringEnabled()){
            IPRestrictionHandler.lastUpdateTimestamp = 0;
            IPRestrictionFilter.isEnabled = null;
        }
    }

    /**
     * Update force ip restriction status in ads product param table
     */
    public static void setForceIPRestrictionStatus(boolean isEnable) {
        try {
            // The flag is stored as the text "true" or "false" under
            // IS_FORCE_IP_RESTRICTION_ENABLED. A failure is only logged, so the caller cannot tell
            // whether the value was saved.
            CommonUtil.setProductParamValue("IS_FORCE_IP_RESTRICTION_ENABLED", String.valueOf(isEnable));
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in IPRestrictionHandler.setForceIPRestrictionStatus()" + e.getMessage());
        }
    }
}
