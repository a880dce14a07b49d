/*
 * Reads the stored proxy configuration from the first row of the ADSProxySettings table and
 * returns it as a JSON object keyed by column name.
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
	 * These keys are column names of that table, because getProxySettings copies each column under
	 * its own name.
	 */
	public static final String KEY_USE_IN_RESTAPI = "USE_IN_RESTAPI";
	public static final String KEY_SERVER_NAME = "SERVER_NAME";
	public static final String KEY_USER_NAME = "USER_NAME";
	public static final String KEY_PASSWORD = "PASSWORD";
	public static final String KEY_PORT="PORT";

	/**
	 * Get proxy settings from database
	 *
	 * @return {@link JSONObject} , with proxy settings result
	 */
	public static JSONObject getProxySettings() {
		JSONObject proxySettings = new JSONObject();
		try {
			DataObject dO = ObjectFactory.getInstance().getDBAdapter().getPersistenceObject().get(TABLE_ADS_PROXY_SETTINGS, (Criteria) null);
			if (!dO.isEmpty()) {
				proxySettings = new JSONObject();
				Row row = dO.getFirstRow(TABLE_ADS_PROXY_SETTINGS);
				List<String> columns = row.getColumns();
				for (String col : columns) {
					// Null columns are left out, so has() on the result tells callers whether a
					// value was actually set.
					if (row.get(col) != null) {
						proxySettings.put(col, row.get(col));
					}
				}
			}
		} catch (Exception ex) {
			out.log(Level.INFO, "Exception occured while getting proxy settings", ex);
		}
		// An empty object comes back when the table has no rows or the read throws.
		return proxySettings;
	}
}
