/*
 * Reads the stored proxy settings row into a JSON object keyed by column name. getProxySettings
 * catches every Exception and never returns null: failures are logged at INFO level, and the
 * method returns whatever had been gathered before the failure, which may be nothing.
 */
package com.calvodex.ads.fw.common.proxy;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ProxyHandler {
    private static Logger out = Logger.getLogger("ADSLogger");
    private static final String TABLE_ADS_PROXY_SETTINGS = "ADSProxySettings";

    /**
     * Keys for reading the returned object. Since its keys are the row's column names, each one is
     * present only when a column of that name held a non-null value.
     */
    public static final String KEY_USE_IN_RESTAPI = "USE_IN_RESTAPI";
    public static final String KEY_SERVER_NAME = "SERVER_NAME";
    public static final String KEY_USER_NAME = "USER_NAME";
    public static final String KEY_PASSWORD = "PASSWORD";
    public static final String KEY_PORT = "PORT";

    public static JSONObject getProxySettings() {
        JSONObject proxySettings = new JSONObject();
        try {
            // Reads the table with no criteria, and only its first row is used.
            DataObject dO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(TABLE_ADS_PROXY_SETTINGS, (Criteria) null);
            if (!dO.isEmpty()) {
                proxySettings = new JSONObject();
                Row row = dO.getFirstRow(TABLE_ADS_PROXY_SETTINGS);
                List<String> columns = row.getColumns();
                for (String col : columns) {
                    // Null columns are left out rather than stored, so callers should check has()
                    // before reading a key.
                    if (row.get(col) != null) {
                        proxySettings.put(col, row.get(col));
                    }
                }
            }
        } catch (Exception ex) {
            out.log(Level.INFO, "Exception occured while getting proxy settings", ex);
        }
        return proxySettings;
    }
}
