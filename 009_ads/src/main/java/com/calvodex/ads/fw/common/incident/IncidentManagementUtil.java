/*
 * Static helpers for the incident code: logging at INFO to one named logger, localized test texts,
 * HTML unescaping, thin CacheHandler wrappers, and reads, updates and deletes on the tool and
 * configuration tables. It also turns a server name into a data-center code, and that code into
 * host names and a protocol. getSDPODDataCenter produces the upper-case codes that the switch
 * lookups match exactly. The logger is the only state kept.
 */
package com.calvodex.ads.fw.common.incident;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;

public class IncidentManagementUtil implements IncidentManagementConstants {

    /**
     * Every log overload writes to this one logger at Level.INFO, exceptions included, so errors
     * appear only when INFO is enabled for it.
     */
    private static Logger logger = Logger.getLogger("INCIDENT_MANAGEMENT_LOGGER");

    // Returns test message to be created.
    public static String getTestMessage(ADSResourceBundle rb) {
        // Example: prefix "P", product name "N" and suffix "S" give "P N. S".
        return rb.getString("ads.incident.testconnection.message_prefix") + " " + rb.getString("ads.incident.testconnection.product_name") + "."
                + " " + rb.getString("ads.incident.testconnection.message_suffix");
    }

    // Returns subject message to be created.
    public static String getTestSubject(ADSResourceBundle rb) {
        // With the same keys this gives "P N.", the product name followed by a period.
        return rb.getString("ads.incident.testconnection.subject_prefix") + " " + rb.getString("ads.incident.testconnection.product_name") + ".";
    }

    // Returns product name
    public static String getProductName(ADSResourceBundle rb) {
        return rb.getString("ads.incident.testconnection.product_name");
    }

    public static void log(String message, String arg) {
        // java.util.logging substitutes arg into a {0} placeholder in the message when the record
        // is formatted; without a placeholder the argument is not shown.
        logger.log(Level.INFO, message, arg);
    }

    public static void log(String message, Object[] arg) {
        logger.log(Level.INFO, message, arg);
    }

    public static void log(String message, Exception e) {
        logger.log(Level.INFO, message, e);
    }

    public static void log(String message) {
        logger.log(Level.INFO, message);
    }

    public static String unescapeHTML(String key) {
        // commons-lang3 returns null for null input rather than throwing, so callers receive null
        // back.
        return StringEscapeUtils.unescapeHtml4(key);
    }

    public static void removeFromCache(String key) {
        // Checking containsKey first makes removing an absent key a no-op.
        if (CacheHandler.containsKey(key)) {
            CacheHandler.removeCache(key);
        }
    }

    public static Object getFromCache(String key) {
        if (CacheHandler.containsKey(key)) {
            return CacheHandler.get(key);
        }
        // Null is returned when the key is absent.
        return null;
    }

    public static void saveInCache(String key, Object value) {
        CacheHandler.put(key, value);
    }

    public static void saveInCache(String key, Object value, int timeOutInSec) {
        CacheHandler.put(key, value, timeOutInSec);
    }

    /**
     * Deletes the stored incident configurations whose configId differs from the
     * passed one, or all of them when configId is null.
     * 
     * @param configID
     */
    public static void deletePreviousIncidentConfiguration(Long configID) {
        try {
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSIncidentToolConfiguration");
            if (configID != null) {
                deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSIncidentToolConfiguration", "CONFIG_ID"), configID, 1));
            } else {
                deleteQuery.setCriteria(null);
            }
            CommonUtil.getPersistence().delete(deleteQuery);
        } catch (Exception e) {
            // Failures are only logged, so the caller gets no signal that the delete did not
            // happen.
            log("Exception occured in IncidentManagementUtil.deletePreviousConfiguration " + "Method : ", e);
        }
    }

    /**
     * Fetches the requested tool configuration details stored in ADSelfService Plus
     * based on tool name.
     * 
     * @param toolName
     * @return DataObject holding the tool and its configuration rows
     * @throws Exception
     */
    public static DataObject getConfigDO(String toolName) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));
        query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "*"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig", "*"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"), toolName, 0));
        // The joins match TOOL_ID and then CONFIG_ID between adjacent tables, linking the tool
        // through ADSIncidentToolVsConfig to its configuration rows; the selected columns of all
        // three tables come back in one DataObject.
        query.addJoin(new Join("ADSIncidentManagementCenter", "ADSIncidentToolVsConfig", new String[] { "TOOL_ID" }, new String[] { "TOOL_ID" },
                1));
        query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentToolConfiguration", new String[] { "CONFIG_ID" }, new String[] { "CONFIG_ID" },
                1));
        return CommonUtil.getPersistence().get(query);
    }

    /**
     * Updates the requested tool configuration details stored in ADSelfService Plus.
     * 
     * @param dobj
     * @throws Exception
     */
    public static DataObject updateConfigDO(DataObject dobj) throws Exception {
        return CommonUtil.getPersistence().update(dobj);
    }

    /**
     * A null serverName throws NullPointerException.
     */
    public static String getSDPODDataCenter(String serverName) {
        // The text after the last dot is taken as the data center. For example,
        // "x.calvodex.eu" gives "EU", and "com" maps to "US". A name with no dot yields the
        // whole name in upper case.
        String domain = serverName.substring(serverName.lastIndexOf(".") + 1);
        if (domain.equalsIgnoreCase("com")) {
            return "US";
        }
        return domain.toUpperCase();
    }

    public static String getSDPODURL(String dataCenter) {
        // Only exact upper-case codes match, so lower-case input yields null, and a null code
        // throws NullPointerException.
        switch (dataCenter) {
        case "US":
            return "sdpondemand.calvodex.com";
        case "EU":
            return "sdpondemand.calvodex.eu";
        case "IN":
            return "sdpondemand.calvodex.in";
        case "CN":
            return "servicedeskplus.cn";
        case "AU":
            return "servicedeskplus.net.au";
        default:
            return null;
        }
    }

    public static String getSDPODAuthenticationURL(String dataCenter) {
        // Takes the same codes as getSDPODURL but maps them to authentication hosts; unknown codes
        // give null.
        switch (dataCenter) {
        case "US":
            return "accounts.zoho.com";
        case "EU":
            return "accounts.zoho.eu";
        case "IN":
            return "accounts.zoho.in";
        case "CN":
            return "accounts.zoho.com.cn";
        case "AU":
            return "accounts.zoho.com.au";
        default:
            return null;
        }

    }

    public static String getSDPODProtocol(String dataCenter) {
        // Compares with the server's own data center ignoring case: own "EU" with argument "eu"
        // returns "HTTP", and any other code returns "HTTPS". A null dataCenter throws
        // NullPointerException.
        if (dataCenter.equalsIgnoreCase(CommonUtil.getDataCenter())) {
            return "HTTP";
        } else {
            return "HTTPS";
        }
    }

    public static String getAlarmsOneProtocol() {
        // Because the literal is the receiver, a null data center does not throw and simply yields
        // "HTTPS".
        if ("US".equalsIgnoreCase(CommonUtil.getDataCenter())) {
            return "HTTP";
        } else {
            return "HTTPS";
        }
    }
}
