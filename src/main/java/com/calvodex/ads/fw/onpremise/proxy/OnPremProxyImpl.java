/*
 * Reads the first row of the ADSProxySettings table and returns its non-null columns as a JSON
 * object keyed by column name, or an empty object when the table has no rows or the read fails.
 */
package com.calvodex.ads.fw.onpremise.proxy;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.proxy.ProxyAdapter;
import com.calvodex.ads.fw.db.util.DBUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OnPremProxyImpl implements ProxyAdapter {

    private static Logger out = Logger.getLogger("ADSLogger");
    private static final String TABLE_ADS_PROXY_SETTINGS = "ADSProxySettings";

    @Override
    public JSONObject getProxySettings() {
        JSONObject proxySettings = new JSONObject();
        try {
            DataObject dO = DBUtil.getDataObject(TABLE_ADS_PROXY_SETTINGS, null, null);

            if (!dO.isEmpty()) {
                proxySettings = new JSONObject();
                Row row = dO.getFirstRow(TABLE_ADS_PROXY_SETTINGS);
                List<String> columns = row.getColumns();

                for (String col : columns) {
                    // Null columns are left out, so callers see an absent key rather than a JSON
                    // null for an unset setting.
                    if (row.get(col) != null) {
                        proxySettings.put(col, row.get(col));
                    }
                }

            }
        } catch (Exception ex) {
            // The exception is only logged, so the caller gets whatever was put before the
            // failure, possibly an empty or partly filled object.
            out.log(Level.INFO, "Exception occured while getting proxy settings", ex);
        }

        return proxySettings;
    }

}
