/*
 * Manages reverse-proxy configurations stored as parent rows in ADSReverseProxyConfig and
 * per-product child rows in ADSReverseProxyConfigVsProduct. A context-based config gives its
 * products a CONTEXT on one listener, while each port-based config here serves the product in its
 * first product row. Save paths validate first, which stops the running proxy. After a failed
 * validation or a failed save they restart from the stored rows, so the previous enabled setup
 * comes back. Read paths turn rows into JSON and add product, license and reachability details.
 * The static tag set, client-IP map and cached HTTPS flag are shared across all callers of the
 * class.
 */
package com.calvodex.ads.fw.reverseproxy;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.iprestriction.IPRestrictionHandler;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so each caller shares the same fields and the same database tables.
 */
public class ReverseProxyHandler implements ReverseProxyConstants {
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Entries have the form origin_access_tag, added by setReverseProxyTag and removed by pattern
	 * in removeReverseProxyTags.
	 */
	public static Set<String> reverseProxyTagSet = new HashSet<>();
	/**
	 * Holds the last result of areIntegratedProductsConfiguredHttps; null means not yet computed,
	 * and resetIntegratedProductsConfigured puts it back to null.
	 */
	public static Boolean isIntegratedProductsConfiguredHttps = null;
	/**
	 * Maps a CLIENT_UNIQUE_ID cookie value to the client IP recorded for it; getRPClientIP reads
	 * this before asking the parent product.
	 */
	public static Map<String, String> rpClientIPMap = new HashMap<>();

	/**
	 * Saves a single config and its product rows, replacing any stored config with the same
	 * CONFIG_ID. validateConfig stops the running proxy for that id as a side effect, so every
	 * failure path restarts it from the stored rows. When the stand-alone reverse proxy is
	 * enabled, validation errors are ignored and the save goes ahead.
	 */
	public static JSONObject saveConfig(JSONObject config) throws Exception {
		JSONObject result = new JSONObject();
		try {

			JSONObject validationResult = validateConfig(config);
			if (!validationResult.optString("STATUS").equalsIgnoreCase("SUCCESS")
					&& !isStandAloneReverseProxyEnabled()) {
				if (config.has("CONFIG_ID")) {
					// validateConfig already stopped this config, so the stored version is
					// restarted. With checkIsEnabled set to true, it restarts only if the stored
					// row is enabled.
					startServer(config.optString("CONFIG_ID", null), true);
				}
				return validationResult;
			}

			DataObject dataObject = new WritableDataObject();
			Row configRow = new Row("ADSReverseProxyConfig");

			List<String> columnNames = configRow.getColumns();
			// Only keys that match a column of the table are copied. Each value is passed as a
			// string and converted to the column's type, and other keys in the JSON are ignored.
			for (String column : columnNames) {
				if (config.has(column)) {
					configRow.set(column,
							MetaDataUtil.convert(config.optString(column, null), configRow.getColumnType(column)));
				}

				// This runs after every column copy, so the last pass always leaves PROTOCOL as
				// HTTPS and PORT from the first stand-alone access URL, whatever the input held.
				if (isStandAloneReverseProxyEnabled()) {
					configRow.set("PROTOCOL", "HTTPS");
					String standAloneReverseProxyHost = ADSObjectBuilder.getClusterAdapter()
							.getAllStandAloneReverseProxyAccessURLs().get(0).toString();
					// The port is the text after the first colon of the first access URL; for
					// example, host:8443 gives 8443.
					configRow.set("PORT", Integer.parseInt(standAloneReverseProxyHost.split(":")[1]));
				}
			}

			dataObject.addRow(configRow);

			JSONArray productConfigArray = config.getJSONArray("PRODUCT_CONFIG");

			for (int i = 0; i < productConfigArray.length(); i++) {
				JSONObject productConfig = productConfigArray.getJSONObject(i);
				Row productConfigRow = new Row("ADSReverseProxyConfigVsProduct");
				columnNames = productConfigRow.getColumns();
				for (String column : columnNames) {
					if (productConfig.has(column)) {
						productConfigRow.set(column, MetaDataUtil.convert(productConfig.optString(column, null),
								productConfigRow.getColumnType(column)));
					}
				}
				// Each product row takes whatever CONFIG_ID the parent row holds, which links
				// child and parent inside the same DataObject.
				productConfigRow.set("CONFIG_ID", configRow.get("CONFIG_ID"));
				dataObject.addRow(productConfigRow);
			}

			// Deleting the stored config by id before the update makes the save a full replacement
			// rather than a merge.
			if (config.has("CONFIG_ID")) {
				Criteria deleteCriteria = new Criteria(Column.getColumn("ADSReverseProxyConfig", "CONFIG_ID"),
						config.optString("CONFIG_ID", null), QueryConstants.EQUAL);
				CommonUtil.getPersistence().delete(deleteCriteria);
			}
			CommonUtil.getPersistence().update(dataObject);
			// Once a config is stored, the remote-IP valve is switched on if any enabled config
			// now exists.
			enableRemoteIPValve();
			result.put("STATUS", "SUCCESS");
			result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.saved_successfully");

		} catch (Exception e) {
			// On any error the stored config is restarted if it is enabled, and the caller gets
			// ERROR. A failure during that restart is only logged.
			if (config.has("CONFIG_ID")) {
				try {
					startServer(config.optString("CONFIG_ID", null), true);
				} catch (Exception e1) {
					logger.log(Level.INFO, "Exception in ReverseProxyHandler.saveConfig()", e1);
				}
			}
			result.put("STATUS", "ERROR");
			result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.save_error");
		}
		return result;
	}

	/**
	 * Returns the config linked to this product that is not the context-based one, which is the
	 * product's port-based config. Any exception is logged and null is returned, so callers must
	 * handle a null id.
	 */
	public static Long getPortBasedConfigId(Long productId) {
		Long configId = null;
		try {
			Criteria c1 = new Criteria(Column.getColumn("ADSReverseProxyConfigVsProduct", "PRODUCT_ID"), productId,
					QueryConstants.EQUAL);
			Criteria c2 = new Criteria(Column.getColumn("ADSReverseProxyConfigVsProduct", "CONFIG_ID"),
					getContextBasedConfigId(), QueryConstants.NOT_EQUAL);
			Criteria c = c1.and(c2);
			Row row = DBUtil.getFirstRow("ADSReverseProxyConfigVsProduct", c);
			configId = (Long) row.get("CONFIG_ID");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getPortBasedConfigId ", e);
		}
		return configId;
	}

	/**
	 * Returns the CONFIG_ID of the first row flagged IS_CONTEXT_BASED, or null after logging if
	 * the lookup throws.
	 */
	public static Long getContextBasedConfigId() {
		Long configId = null;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_CONTEXT_BASED"), true,
					QueryConstants.EQUAL);
			Row row = DBUtil.getFirstRow("ADSReverseProxyConfig", c);
			configId = (Long) row.get("CONFIG_ID");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getContextBaseConfigId ", e);
		}
		return configId;
	}

	/**
	 * Removes every tag ending in _access_tag whatever its origin prefix. For access B and tag
	 * ContextBase, the entry A_B_ContextBase matches. The names are placed into the regex as
	 * given.
	 */
	public static void removeReverseProxyTags(String accessProductName, String reverseProxyTag) {
		Iterator<String> tagIterator = getReverseProxyTagSet().iterator();
		while (tagIterator.hasNext()) {
			if (tagIterator.next().matches("(.*)" + "_" + accessProductName + "_" + reverseProxyTag)) {
				// Removing through the iterator lets entries be dropped during the loop without a
				// ConcurrentModificationException.
				tagIterator.remove();
			}
		}
	}

	/**
	 * Returns the PROTOCOL column of the config with this id, or null after logging if the lookup
	 * fails.
	 */
	public static String getReverseProxyProtocol(Long configId) {
		String protocol = null;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSReverseProxyConfig", "CONFIG_ID"), configId,
					QueryConstants.EQUAL);
			Row row = DBUtil.getFirstRow("ADSReverseProxyConfig", c);
			protocol = (String) row.get("PROTOCOL");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getReverseProxyProtocol ", e);
		}
		return protocol;
	}

	public static void resetIntegratedProductsConfigured() {
		isIntegratedProductsConfiguredHttps = null;
	}

	public static boolean areIntegratedProductsConfiguredHttps() {
		return areIntegratedProductsConfiguredHttps(false);
	}

	/**
	 * The cached answer is used only when the stand-alone flag is false; a stand-alone call always
	 * queries again and overwrites the cache. The answer is false when an enabled config has
	 * PROTOCOL http.
	 */
	public static boolean areIntegratedProductsConfiguredHttps(boolean isStandAloneReverseProxy) {
		if (isIntegratedProductsConfiguredHttps != null && !isStandAloneReverseProxy) {
			return isIntegratedProductsConfiguredHttps;
		}
		try {
			Criteria c = new Criteria(Column.getColumn("ADSReverseProxyConfig", "PROTOCOL"), "http", QueryConstants.EQUAL,
					false);
			c = c.and(new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_ENABLED"), true, QueryConstants.EQUAL));
			Iterator iterator = DBUtil.getRows("ADSReverseProxyConfig", c);

			// The result depends only on whether DBUtil.getRows returns null. A non-null iterator
			// sets false without the code checking whether it has any rows.
			if (iterator != null) {
				isIntegratedProductsConfiguredHttps = false;
				return isIntegratedProductsConfiguredHttps;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in areIntegratedProductsConfiguredHttps ", e);
			// An exception returns false without caching it, so the next call queries again.
			return false;
		}
		isIntegratedProductsConfiguredHttps = true;
		return isIntegratedProductsConfiguredHttps;
	}

	/**
	 * Returns the PORT column of the config with this id, or null after logging if the lookup
	 * fails.
	 */
	public static Integer getReverseProxyPort(Long configId) {

		Integer port = null;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSReverseProxyConfig", "CONFIG_ID"), configId,
					QueryConstants.EQUAL);
			Row row = DBUtil.getFirstRow("ADSReverseProxyConfig", c);
			port = (Integer) row.get("PORT");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getReverseProxyPort ", e);
		}
		return port;
	}

	/**
	 * Replaces the whole set of port-based configs with the given array. validateConfigArray first
	 * stops every running port-based proxy, so each failure path calls startPortBasedServers to
	 * bring the stored enabled ones back.
	 */
	public static JSONObject savePortBasedConfig(JSONArray configArray) throws Exception {
		JSONObject result = new JSONObject();
		try {

			JSONObject validationResult = validateConfigArray(configArray);
			// Same rule as saveConfig: validation errors are ignored when the stand-alone reverse
			// proxy is enabled.
			if (!validationResult.optString("STATUS").equalsIgnoreCase("SUCCESS") && !isStandAloneReverseProxyEnabled()) {
				startPortBasedServers();
				return validationResult;
			}

			DataObject dataObject = new WritableDataObject();
			for (int i = 0; i < configArray.length(); i++) {
				JSONObject config = configArray.getJSONObject(i);
				Row configRow = new Row("ADSReverseProxyConfig");
				List<String> columnNames = configRow.getColumns();
				for (String column : columnNames) {
					if (config.has(column)) {
						// Values are turned into strings with toString before conversion, so any
						// JSON type present under a column key is accepted as text.
						configRow.set(column, MetaDataUtil.convert(config.get(column).toString(),
								configRow.getColumnType(column)));
					}
				}
				dataObject.addRow(configRow);

				JSONArray productConfigArray = config.getJSONArray("PRODUCT_CONFIG");

				for (int j = 0; j < productConfigArray.length(); j++) {
					JSONObject productConfig = productConfigArray.getJSONObject(j);
					Row productConfigRow = new Row("ADSReverseProxyConfigVsProduct");
					columnNames = productConfigRow.getColumns();
					for (String column : columnNames) {
						if (productConfig.has(column)) {
							productConfigRow.set(column, MetaDataUtil.convert(productConfig.get(column).toString(),
									productConfigRow.getColumnType(column)));
						}
					}
					productConfigRow.set("CONFIG_ID", configRow.get("CONFIG_ID"));
					dataObject.addRow(productConfigRow);
				}
			}
			// Every non-context-based config is deleted before the write. Any port-based config
			// missing from the array is therefore removed from storage.
			Criteria deleteCriteria = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_CONTEXT_BASED"),
					false, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(deleteCriteria);
			CommonUtil.getPersistence().update(dataObject);

			// The valve is enabled only after the new rows are written, so
			// isReverseProxyConfigured sees the saved state.
			enableRemoteIPValve();
			result.put("STATUS", "SUCCESS");
			result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.saved_successfully");

		} catch (Exception e) {
			startPortBasedServers();
			result.put("STATUS", "ERROR");
			result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.save_error");
		}
		return result;
	}

	/*
	 * if Reverse Proxy is configured, RemoteIPValve is to be enabled.
	 */
	private static void enableRemoteIPValve() {
		if (isReverseProxyConfigured()) {
			IPRestrictionHandler.enableRemoteIPValve();
		}
	}

	public static JSONObject setEnabled(String configId, boolean isEnabled) throws Exception {
		return setEnabled(configId, isEnabled, true);
	}

	/**
	 * Writes IS_ENABLED for the config and, when updateRouterState is true, stops or starts the
	 * proxy to match. With updateRouterState false, only the column changes and the returned
	 * object is empty, with no STATUS.
	 */
	public static JSONObject setEnabled(String configId, boolean isEnabled, boolean updateRouterState)
			throws Exception {
		JSONObject result = new JSONObject();
		try {
			UpdateQueryImpl updateQuery = new UpdateQueryImpl("ADSReverseProxyConfig");
			updateQuery.setUpdateColumn("IS_ENABLED", isEnabled);
			updateQuery.setCriteria(
					new Criteria(Column.getColumn("ADSReverseProxyConfig", "CONFIG_ID"), configId, QueryConstants.EQUAL));
			CommonUtil.getPersistence().update(updateQuery);

			if (updateRouterState && !isEnabled) {
				ReverseProxyProvider.stop(configId);
				result.put("STATUS", "SUCCESS");
				result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.disabled_successfully");
			} else if (updateRouterState) {
				// startServer disables the config again when the proxy fails to start, so a failed
				// enable leaves the stored flag false.
				JSONObject startResult = startServer(configId);
				if (startResult.optString("STATUS").equalsIgnoreCase("SUCCESS")) {
					result.put("STATUS", "SUCCESS");
					result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.enabled_successfully");
				} else {
					result.put("STATUS", "ERROR");
					result.put("STATUS_MESSAGE", startResult.optString("STATUS_MESSAGE", null));
				}
			}
		} catch (Exception e) {
			result.put("STATUS", "ERROR");
			result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.save_error");
		}
		return result;
	}

	public static JSONObject getContextBasedConfig() {
		return getContextBasedConfig(true);
	}

	/**
	 * Builds the context-based view from the first context-based config returned by getAllConfig.
	 * getAllConfig leaves out configs that have no resolvable product rows, so such a config shows
	 * up here as the empty case.
	 */
	public static JSONObject getContextBasedConfig(boolean excludeStandAloneRPDetails) {
		JSONObject result = new JSONObject();
		try {
			JSONArray resultArray = getAllConfig(null, true);
			List<String> productIds = new ArrayList<>();

			if (resultArray.length() > 0) {
				JSONObject config = resultArray.getJSONObject(0);
				config.put("HOST", getHostName());
				// Stand-alone access details are used only for an enabled config, and only when
				// the caller asks for them by passing false.
				if (config.optBoolean("IS_ENABLED", false) && !excludeStandAloneRPDetails && isStandAloneReverseProxyEnabled()) {
					config.put("PROTOCOL", "HTTPS");
					JSONArray standAloneReverseProxyAccessHosts = ADSObjectBuilder.getClusterAdapter()
							.getAllStandAloneReverseProxyAccessURLs();

					// PORT becomes the text after the first colon of the first access URL, stored
					// as a string.
					config.put("PORT", standAloneReverseProxyAccessHosts.getString(0).split(":")[1]);
				}

				result.put("CONFIG", config);

				boolean isReverseProxyEnabled = false;
				boolean isProductEnabled = false;

				if (config.optBoolean("IS_ENABLED")) {
					isReverseProxyEnabled = true;
				}
				JSONArray productConfigArray = config.getJSONArray("PRODUCT_CONFIG");
				for (int i = 0; i < productConfigArray.length(); i++) {
					JSONObject productConfig = productConfigArray.getJSONObject(i);
					// The product ids collected here are excluded from the PRODUCTS list below, so
					// that list shows only products not yet in the config.
					productIds.add(productConfig.get("PRODUCT_ID").toString());
					if (isReverseProxyEnabled && productConfig.optBoolean("IS_ENABLED")) {
						isProductEnabled = true;
					}
				}

				// This read also writes: an enabled config with no enabled product is disabled in
				// storage, its proxy is stopped, and the returned copy is updated to match.
				if (isReverseProxyEnabled && !isProductEnabled) {
					setEnabled(config.optString("CONFIG_ID"), false);
					config.put("IS_ENABLED", false);
				}

			} else {
				JSONObject config = new JSONObject();
				config.put("HOST", getHostName());
				// With no stored config, only a parent product suggests itself as PRIMARY_PRODUCT.
				if(CommonUtil.isParentProduct()) {
					config.put("PRIMARY_PRODUCT", CommonUtil.getProductTagName());
				}
				result.put("CONFIG", config);
			}
			JSONArray integratedProducts = getIntegratedProducts(productIds);
			result.put("PRODUCTS", integratedProducts);
			result.put("IS_HA_ENABLED", HAHandler.isHAEnabled());
			if (ADSObjectBuilder.getClusterAdapter() != null) {
				boolean isAGCEnabled = isStandAloneReverseProxyEnabled();
				if (isAGCEnabled) {
					result.put("IS_AGC_CONFIGURED", isAGCEnabled);
					result.put("AGC_HOSTS", ADSObjectBuilder.getClusterAdapter().getAllStandAloneReverseProxyAccessURLs());
					result.put("PRODUCT_NAME", CommonUtil.getProductName());
				}
			}
		} catch (Exception e) {
			// On an exception the stack trace is printed and whatever was already put into the
			// result is returned.
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns all port-based configs, plus the integrated products that do not yet have one.
	 */
	public static JSONObject getPortBasedConfig() {
		JSONObject result = new JSONObject();
		try {
			JSONArray config = getAllConfig(null, false);

			List<String> excludedProductIds = new ArrayList<>();

			for (int i = 0; i < config.length(); i++) {
				// The first product row stands for the whole config. getAllConfig only returns
				// configs with at least one product row, so index 0 exists.
				JSONObject productConfig = config.getJSONObject(i).getJSONArray("PRODUCT_CONFIG").getJSONObject(0);
				excludedProductIds.add(productConfig.get("PRODUCT_ID").toString());
			}

			result.put("CONFIG", config);
			result.put("PRODUCTS", getIntegratedProducts(excludedProductIds));
			result.put("HOST", getHostName());
			result.put("IS_HA_ENABLED", HAHandler.isHAEnabled());
			if (ADSObjectBuilder.getClusterAdapter() != null) {
				boolean isAGCEnabled = isStandAloneReverseProxyEnabled();
				if (isAGCEnabled) {
					result.put("IS_AGC_CONFIGURED", isAGCEnabled);
					result.put("AGC_HOSTS", ADSObjectBuilder.getClusterAdapter().getAllStandAloneReverseProxyAccessURLs());
					result.put("PRODUCT_NAME", CommonUtil.getProductName());
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.getPortBasedConfig()" + e.getMessage());
		}
		return result;
	}

	/**
	 * Prefers SERVER_NAME from this product's access-URL row. When no row exists, or reading it
	 * throws, the HOST value from the startup product details is returned instead.
	 */
	public static String getHostName() {
		try {
			Long productID = CommonUtil.getProductId();
			String tableName = "ADSProductAccessURL";
			Criteria hostCriteria = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), productID,
					QueryConstants.EQUAL);
			Row productAccessURLRow = DBUtil.getFirstRow(tableName, hostCriteria);

			if (productAccessURLRow != null) {
				return productAccessURLRow.get("SERVER_NAME").toString();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in ReverseProxyHandler.getHostName()", e);
		}
		return StartupUtil.getProductDetails("HOST", null);
	}

	/**
	 * Returns configs, each with a PRODUCT_CONFIG array. configId filters by the child's CONFIG_ID
	 * and isContextBased filters by the parent flag. When both are given, only the
	 * IS_CONTEXT_BASED filter is used, because the second assignment replaces the first.
	 */
	public static JSONArray getAllConfig(String configId, Boolean isContextBased) {
		JSONArray result = new JSONArray();
		try {

			Criteria configCriteria = null;
			if (configId != null) {
				configCriteria = new Criteria(Column.getColumn("ADSReverseProxyConfigVsProduct", "CONFIG_ID"), configId,
						QueryConstants.EQUAL);
			}
			if (isContextBased != null) {
				configCriteria = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_CONTEXT_BASED"),
						isContextBased, QueryConstants.EQUAL);
			}

			// Both tables are loaded in one DataObject, and the child rows are then filtered per
			// config in memory.
			DataObject dataObject = CommonUtil.getPersistence().get(
					Arrays.asList(new String[] { "ADSReverseProxyConfig", "ADSReverseProxyConfigVsProduct" }),
					configCriteria);

			Iterator<Row> configRows = dataObject.getRows("ADSReverseProxyConfig");

			while (configRows.hasNext()) {
				Row configRow = configRows.next();
				List<String> columns = configRow.getColumns();
				JSONObject configData = new JSONObject();
				for (String columnName : columns) {
					configData.put(columnName, configRow.get(columnName));
				}

				JSONArray productConfigArray = new JSONArray();
				Criteria productConfigCriteria = new Criteria(
						Column.getColumn("ADSReverseProxyConfigVsProduct", "CONFIG_ID"),
						configData.optString("CONFIG_ID", null), QueryConstants.EQUAL);// filter with
																						// CONFIG_ID

				Iterator<Row> productConfigRows = dataObject.getRows("ADSReverseProxyConfigVsProduct",
						productConfigCriteria);// iterator for
														// ReverseProxyConfigVsProduct

				while (productConfigRows.hasNext()) {
					Row productConfigRow = productConfigRows.next();
					List<String> productConfigColumns = productConfigRow.getColumns();
					JSONObject productConfig = new JSONObject();
					for (String columnName : productConfigColumns) {
						productConfig.put(columnName, productConfigRow.get(columnName));
					}

					JSONObject productJSON = CommonUtil.getADSProductDetails("PRODUCT_ID",
							productConfig.get("PRODUCT_ID").toString());
					productConfig.put("PRODUCT_NAME", productJSON.get("PRODUCT_NAME"));
					productConfig.put("DISPLAY_NAME", productJSON.get("DISPLAY_NAME"));
					productConfig.put("TAG_NAME", productJSON.get("TAG_NAME"));
					productConfig.put("PRIORITY_ID", productJSON.get("PRIORITY_ID"));
					String defaultContext = CommonUtil
							.getProductInfoDetails(productConfig.getLong("PRODUCT_ID"), "REVERSE_PROXY_CONTEXT");

					if (defaultContext != null) {
						productConfig.put("DEFAULT_CONTEXT", defaultContext);
					}

					if (!productConfig.optString("PRODUCT_NAME").equalsIgnoreCase(CommonUtil.getProductName())) {
						try {
							// Only other products get a live connection test, with a limit of 2500
							// passed to testConnection. If the test throws, IS_UP is false; the
							// local product is always marked up.
							productConfig.put("IS_UP", JumpToHandler.testConnection(
									CommonUtil.getProductURL("PRODUCT_ID", productConfig.optString("PRODUCT_ID", null)),
									2500));
						} catch (Exception e) {
							productConfig.put("IS_UP", false);
						}
					} else {
						productConfig.put("IS_UP", true);
					}

					Long productId = productJSON.getLong("PRODUCT_ID");
					JSONObject licenseDetails = new JSONObject();
					licenseDetails = LicenseHandler.getModuleLicenseDetails(productId, "REVERSE_PROXY");
					// License fields for the REVERSE_PROXY module are merged into the product
					// entry so the client can show licensing state.
					JSONUtil.mergeJSON(licenseDetails, productConfig, false);

					// getLong returns a primitive long, so this compares ids by value. The local
					// product's host, port and protocol come from its own conf file and SSL
					// settings, not from ADSProductDetails.
					if (productConfig.getLong("PRODUCT_ID") == CommonUtil.getProductId()) {
						populateLocalProductDetails(productConfig);
						productConfigArray.put(productConfig);
						continue;
					}

					Criteria productDetailsCriteria = new Criteria(
							Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productConfig.get("PRODUCT_ID"),
							QueryConstants.EQUAL);
					DataObject productDataObject = CommonUtil.getPersistence()
							.get(Arrays.asList(new String[] { "ADSProducts", "ADSProductDetails" }),
									productDetailsCriteria);

					// A remote product with no ADSProductDetails row is left out of the config's
					// product list.
					if (!productDataObject.isEmpty()) {
						Row productDetailsRow = productDataObject.getRow("ADSProductDetails");
						productConfig.put("HOST", productDetailsRow.get("HOST"));
						productConfig.put("PORT", productDetailsRow.get("PORT"));
						productConfig.put("PROTOCOL", productDetailsRow.get("PROTOCOL"));
						productConfig.put("PRODUCT_CONTEXT", productDetailsRow.get("CONTEXT"));
						productConfigArray.put(productConfig);
					}

				}
				// A config whose product rows were all left out is not returned at all.
				if (productConfigArray.length() > 0) {
					configData.put("PRODUCT_CONFIG", productConfigArray);
					result.put(configData);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.getAllConfig()" + e.getMessage());
		}
		return result;
	}

	/**
	 * Lists activated, non-custom products not in excludedProductIds, sorted by PRIORITY_ID
	 * ascending. Each comes with host, port, protocol, license and IS_UP fields.
	 */
	public static JSONArray getIntegratedProducts(List<String> excludedProductIds) {
		JSONArray result = new JSONArray();
		try {

			Criteria excludedCriteria = null;
			// An empty exclusion list adds no NOT_IN filter, so only the custom-app filter
			// applies.
			if (!excludedProductIds.isEmpty()) {
				excludedCriteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"),
						excludedProductIds.toArray(), QueryConstants.NOT_IN);
			}

			Criteria customAppExcludeCriteria = new Criteria(Column.getColumn("ADSProducts", "IS_CUSTOM_APP"), false,
					QueryConstants.EQUAL);

			excludedCriteria = (excludedCriteria != null) ? excludedCriteria.and(customAppExcludeCriteria)
					: customAppExcludeCriteria;

			DataObject dataObject = CommonUtil.getPersistence()
					.get(Arrays.asList(new String[] { "ADSProducts", "ADSProductDetails" }),
							Arrays.asList(new String[] { "ADSProductDetails" }), excludedCriteria);

			dataObject.sortRows("ADSProducts", new SortColumn[] { new SortColumn(new Column("ADSProducts", "PRIORITY_ID"),
					true) });/*
					 * sort rows by
					 * priority_id in
					 * ascending order
					 */
			Iterator<Row> productRows = dataObject.getRows("ADSProducts");

			while (productRows.hasNext()) {
				Row row = productRows.next();
				Long productId = (Long) row.get("PRODUCT_ID");
				if (!CommonUtil.isProductActivated(productId)) {
					continue;
				}
				JSONObject data = new JSONObject();
				data.put("PRODUCT_ID", productId);
				data.put("PRIORITY_ID", row.get("PRIORITY_ID"));
				data.put("PRODUCT_NAME", row.get("PRODUCT_NAME"));
				data.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
				data.put("TAG_NAME", row.get("TAG_NAME"));

				String defaultContext = CommonUtil.getProductInfoDetails(productId, "REVERSE_PROXY_CONTEXT");
				if (defaultContext != null) {
					data.put("DEFAULT_CONTEXT", defaultContext);
				}
				JSONObject licenseDetails = new JSONObject();
				licenseDetails = LicenseHandler.getModuleLicenseDetails(productId, "REVERSE_PROXY");
				JSONUtil.mergeJSON(licenseDetails, data, false);

				// The local product is always listed and always marked up, whatever its
				// ADSProductDetails row holds.
				if (data.getLong("PRODUCT_ID") == CommonUtil.getProductId()) {
					populateLocalProductDetails(data);
					data.put("IS_UP", true);
					result.put(data);
					continue;
				}

				Row productDetailsRow = dataObject.getRow("ADSProductDetails",
						new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), row.get("PRODUCT_ID"),
								QueryConstants.EQUAL));

				// A remote product is listed only if its details row exists, IS_INTEGRATED reads
				// true, and JumpToHandler reports it activated. If IS_INTEGRATED is null, toString
				// throws here and the outer catch ends the listing.
				if (productDetailsRow != null
						&& Boolean.parseBoolean(productDetailsRow.get("IS_INTEGRATED").toString())) {
					if (JumpToHandler.isProductActivated((Long) row.get("PRODUCT_ID"))) {
						data.put("HOST", productDetailsRow.get("HOST"));
						data.put("PORT", productDetailsRow.get("PORT"));
						data.put("PROTOCOL", productDetailsRow.get("PROTOCOL"));
						try {
							// If the running check throws, the product is still listed, with IS_UP
							// false.
							data.put("IS_UP", JumpToHandler.isProductRunning(productId));
						} catch (Exception e) {
							data.put("IS_UP", false);
						}

						result.put(data);

					} else {
						continue;
					}
				}

			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.getIntegratedProducts()" + e.getMessage());
		}
		return result;
	}

	/**
	 * Only the presence of the header counts; any value, including an empty one, is treated as
	 * true.
	 */
	public static boolean isRequestFromContextBaseReverseProxy(HttpServletRequest request) throws Exception {
		return request.getHeader("isContextBaseReverseProxyRequest") != null;
	}

	public static void setReverseProxyTag(String accessProductName, String originProductName, String reverseProxyTag) {
		// Tags are stored as origin_access_tag; adding the same triple again leaves the set
		// unchanged.
		reverseProxyTagSet.add(originProductName + "_" + accessProductName + "_" + reverseProxyTag);
	}

	public static Set<String> getReverseProxyTagSet() {
		return reverseProxyTagSet;
	}

	public static void setRPClientIP(String key, String value) {
		rpClientIPMap.put(key, value);
	}

	/**
	 * True only when the ReverseProxy header is present, the CLIENT_UNIQUE_ID cookie exists, and
	 * X-Forwarded-For exactly equals the IP known for that client. A missing X-Forwarded-For
	 * header throws and is caught, which yields false.
	 */
	public static boolean isReverseProxyIP(HttpServletRequest request) {
		boolean isReverseProxyIp = false;
		try {

			String clientUniqueId = CommonUtil.getCookie(request, "CLIENT_UNIQUE_ID");

			if (isRequestFromReverseProxy(request) && clientUniqueId != null) {
				isReverseProxyIp = request.getHeader("X-Forwarded-For").equals(getRPClientIP(clientUniqueId));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.isReverseProxyIP()" + e.getMessage());
		}
		return isReverseProxyIp;
	}

	/**
	 * Uses the local map first. Otherwise it asks the parent product through the
	 * GET_REVERSE_PROXY_CLIENT_IP API and returns the response text, without storing it in the
	 * map; on failure it returns null.
	 */
	public static String getRPClientIP(String clientUniqueId) {
		String clientIP = null;
		if (rpClientIPMap.containsKey(clientUniqueId)) {
			clientIP = rpClientIPMap.get(clientUniqueId);
		} else {
			try {
				Properties params = new Properties();
				RestAPI api = new RestAPI();
				params.put("CLIENT_UNIQUE_ID", clientUniqueId);
				api.execute(CommonUtil.getParentProductId(), "GET_REVERSE_PROXY_CLIENT_IP", params);
				clientIP = api.getResponseText();

			} catch (Exception e) {
				logger.log(Level.INFO, "Exception in ReverseProxyHandler.getClientIp()" + e.getMessage());
			}
		}
		return clientIP;
	}

	/**
	 * Returns the first matching config, or null when getAllConfig finds none with resolvable
	 * products.
	 */
	public static JSONObject getConfig(String configId) throws Exception {
		JSONArray result = getAllConfig(configId, null);
		return (result.length() > 0) ? result.getJSONObject(0) : null;
	}

	/**
	 * Starts the config whatever its IS_ENABLED flag; the id should resolve through getConfig.
	 */
	public static JSONObject startServer(String configId) throws Exception {
		return startServer(getConfig(configId));
	}

	/**
	 * With checkIsEnabled true, a disabled config is not started and null is returned. With false,
	 * it is started regardless of the flag.
	 */
	public static JSONObject startServer(String configId, boolean checkIsEnabled) throws Exception {
		JSONObject config = getConfig(configId);
		if (checkIsEnabled && config.getBoolean("IS_ENABLED")) {
			return startServer(config);
		} else if (!checkIsEnabled) {
			return startServer(config);
		}
		return null;
	}

	/**
	 * Starts every enabled config, both context-based and port-based; nothing is started while the
	 * stand-alone reverse proxy is enabled.
	 */
	public static void startAllEnabledServers() {
		try {
			if (isStandAloneReverseProxyEnabled()) {
				return;
			}
			JSONArray configArray = getAllConfig(null, null);
			for (int i = 0; i < configArray.length(); i++) {
				JSONObject config = configArray.getJSONObject(i);
				if (config.getBoolean("IS_ENABLED")) {
					JSONObject validationResponse = validateConfig(config);
					// An api_not_found license message still lets the proxy start; validateConfig
					// also leaves DISABLE_CONFIG unset for that message.
					if (validationResponse.optString("STATUS").equalsIgnoreCase("SUCCESS")
							|| validationResponse.optString("STATUS_MESSAGE").equals("ads.restapi.error.api_not_found_description")) {

						// This calls the provider directly, so a failed start here does not
						// disable the config the way startServer(JSONObject) does.
						ReverseProxyProvider.start(config);
					}

					// Protocol-mismatch and license errors set DISABLE_CONFIG, so those configs
					// are switched off in storage; a busy port only skips the start.
					if (validationResponse.optBoolean("DISABLE_CONFIG")) {
						setEnabled(config.optString("CONFIG_ID", null), false);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.startAllEnabledServers():", e);
		}
	}

	/**
	 * Starts each enabled port-based config. A proxy that fails to start is disabled by
	 * startServer, yet the overall STATUS stays SUCCESS. An exception stops the loop and returns
	 * ERROR.
	 */
	public static JSONObject startPortBasedServers() throws Exception {
		JSONObject response = new JSONObject();
		try {
			JSONArray configArray = getAllConfig(null, false);
			for (int i = 0; i < configArray.length(); i++) {
				JSONObject config = configArray.getJSONObject(i);
				if (config.getBoolean("IS_ENABLED")) {
					startServer(config);
				}
			}
			response.put("STATUS", "SUCCESS");
			response.put("STATUS_MESSAGE", "ads.admin.reverseproxy.enabled_successfully");
		} catch (Exception e) {
			response.put("STATUS", "ERROR");
			response.put("STATUS_MESSAGE", "ads.admin.reverseproxy.start_server_error");
		}
		return response;
	}

	/**
	 * Stops every port-based config, enabled or not, and reports the exception message on failure.
	 */
	public static JSONObject stopPortBasedServers() throws Exception {
		JSONObject response = new JSONObject();
		try {
			JSONArray configArray = getAllConfig(null, false);
			for (int i = 0; i < configArray.length(); i++) {
				JSONObject config = configArray.getJSONObject(i);
				stopServer(config.optString("CONFIG_ID", null));
			}
			response.put("STATUS", "SUCCESS");
			response.put("STATUS_MESSAGE", "ads.admin.reverseproxy.disabled_successfully");
		} catch (Exception e) {
			response.put("STATUS", "ERROR");
			response.put("STATUS_MESSAGE", e.getMessage());
		}
		return response;
	}

	/**
	 * Every start that goes through this method turns the config off when the provider does not
	 * report SUCCESS. setEnabled with router update also stops it.
	 */
	private static JSONObject startServer(JSONObject config) throws Exception {
		JSONObject response = ReverseProxyProvider.start(config);
		if (!response.optString("STATUS").equals("SUCCESS")) {
			setEnabled(config.get("CONFIG_ID").toString(), false);
		}
		return response;
	}

	public static void stopServer(JSONObject config) throws Exception {
		stopServer(config.optString("CONFIG_ID", null));
	}

	public static void stopServer(String configId) throws Exception {
		ReverseProxyProvider.stop(configId);
	}

	/**
	 * Fills HOST and PRODUCT_CONTEXT from conf/product_detail.conf under the server.home system
	 * property, and PORT and PROTOCOL from the SSL connection details.
	 */
	private static void populateLocalProductDetails(JSONObject data) {
		try {
			JSONObject connectionDetails = SSLHandler.getConnectionDetails();

			String confFile = System.getProperty("server.home") + File.separator + "conf" + File.separator
					+ "product_detail.conf";
			Properties props = StartupUtil.getProperties(confFile);
			data.put("HOST", props.get("HOST"));
			data.put("PRODUCT_CONTEXT", props.get("CONTEXT"));
			// For example, IS_SSL_ENABLED true gives HTTPS_PORT and HTTPS; a missing or false flag
			// gives HTTP_PORT and HTTP.
			if (connectionDetails.has("IS_SSL_ENABLED") && connectionDetails.getBoolean("IS_SSL_ENABLED")) {
				data.put("PORT", connectionDetails.get("HTTPS_PORT"));
				data.put("PROTOCOL", "HTTPS");
			} else {
				data.put("PORT", connectionDetails.get("HTTP_PORT"));
				data.put("PROTOCOL", "HTTP");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.populateLocalProductDetails()" + e.getMessage());
		}
	}

	/**
	 * Checks one config and returns STATUS SUCCESS or ERROR with a message key. The stop below is
	 * a side effect callers rely on: it frees the config's own port before the port check. An
	 * exception leaves STATUS unset, which callers treat as failure.
	 */
	private static JSONObject validateConfig(JSONObject config) {
		JSONObject result = new JSONObject();
		try {/*
					 * Check if any of the products which are enabled also have the config
					 * available in license otherwise show the license error and disable the config
					 */

			if (config.has("CONFIG_ID")) {
				// Stopping first means an unchanged running config does not find its own port
				// busy.
				stopServer(config.optString("CONFIG_ID", null));
			}
			if (config.getBoolean("IS_ENABLED")) {
				int port = config.getInt("PORT");
				String protocol = config.optString("PROTOCOL");

				// For example, port 443 with protocol http gives secured_port_error, and port 80
				// with https gives default_port_error.
				if ((port == 443 && protocol.equalsIgnoreCase("http"))) {
					result.put("STATUS", "ERROR");
					result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.secured_port_error");
					return result;
				} else if ((port == 80 && protocol.equalsIgnoreCase("https"))) {
					result.put("STATUS", "ERROR");
					result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.default_port_error");
					return result;
				}

			}

			// A disabled config skips this check and those below, so it passes after only being
			// stopped.
			if (config.getBoolean("IS_ENABLED") && !PersistenceUtil.isPortFree(config.getInt("PORT"), "localhost")) {
				result.put("STATUS", "ERROR");
				result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.port_already_in_use");
				result.put("DATA", new JSONArray().put(config.get("PORT")));
				return result;
			}

			if (config.getBoolean("IS_ENABLED")) {
				JSONArray productConfigArray = config.getJSONArray("PRODUCT_CONFIG");

				for (int i = 0; i < productConfigArray.length(); i++) {
					JSONObject productConfig = productConfigArray.getJSONObject(i);
					if (productConfig.optBoolean("IS_ENABLED")) {
						// An HTTP proxy in front of an enabled HTTPS product is rejected, and
						// DISABLE_CONFIG tells startAllEnabledServers to switch the config off.
						if (productConfig.optString("PROTOCOL").equalsIgnoreCase("https")
								&& config.optString("PROTOCOL").equalsIgnoreCase("http")) {
							result.put("STATUS", "ERROR");
							result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.protocol_mismatch_https_required");
							result.put("DISABLE_CONFIG", true);
							return result;
						}
					}

					if (productConfig.has("IS_ENABLED") && productConfig.getBoolean("IS_ENABLED")) {
						Long productId = productConfig.getLong("PRODUCT_ID");
						JSONObject licenseDetails = LicenseHandler.getModuleLicenseDetails(productId, "REVERSE_PROXY");
						JSONUtil.mergeJSON(licenseDetails, productConfig, false);

						// A license failure counts only when IS_LICENSED is present and false. The
						// message falls back from LIC_WARNING_MESSAGE to LIC_ERROR_MSG.
						if (productConfig.has("IS_LICENSED") && !productConfig.getBoolean("IS_LICENSED")) {
							result.put("STATUS", "ERROR");
							result.put("STATUS_MESSAGE", productConfig.optString("LIC_WARNING_MESSAGE",
									productConfig.optString("LIC_ERROR_MSG")));
							if (!result.optString("STATUS_MESSAGE").equals("ads.restapi.error.api_not_found_description")) {
								result.put("DISABLE_CONFIG", true);
							}
							return result;
						}
					}
				}
			}

			result.put("STATUS", "SUCCESS");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.validateConfig()" + e.getMessage());
		}
		return result;
	}

	/**
	 * Checks a port-based array in order: duplicate ports, license, then port availability. The
	 * first problem found is returned. It first stops every running port-based proxy so their own
	 * ports read as free.
	 */
	private static JSONObject validateConfigArray(JSONArray configArray) {
		JSONObject result = new JSONObject();
		try {/*
					 * 1. Check if a port is being used twice in different configs 2. Check if any of
					 * the products which are enabled also have the config available in license
					 * otherwise show the license error 3. Check if port is available
					 */
			stopPortBasedServers();
			HashMap<Integer, String> portMap = new HashMap<>();
			for (int i = 0; i < configArray.length(); i++) {
				JSONObject config = configArray.getJSONObject(i);
				if (config.has("IS_ENABLED") && config.getBoolean("IS_ENABLED")) {
					JSONObject prodConfig = config.getJSONArray("PRODUCT_CONFIG").getJSONObject(0);
					int port = config.getInt("PORT");
					// Only enabled configs claim a port. For example, two enabled configs on 9090
					// report the second one's product name. This error sets no STATUS, which
					// callers treat as a failure.
					if (!portMap.containsKey(port)) {
						portMap.put(port, prodConfig.optString("PRODUCT_NAME"));
					} else {
						result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.port_already_present_for_product");
						result.put("DATA", prodConfig.optString("PRODUCT_NAME"));
						return result;
					}
				}

				if (config.has("IS_ENABLED") && config.getBoolean("IS_ENABLED")) {
					JSONObject prodConfig = config.getJSONArray("PRODUCT_CONFIG").getJSONObject(0);
					Long productId = prodConfig.getLong("PRODUCT_ID");
					JSONObject licenseDetails = new JSONObject();
					licenseDetails = LicenseHandler.getModuleLicenseDetails(productId, "REVERSE_PROXY");
					JSONUtil.mergeJSON(licenseDetails, prodConfig, false);
					// optBoolean treats a missing IS_LICENSED as false, so this check is stricter
					// than the one in validateConfig.
					if (!prodConfig.optBoolean("IS_LICENSED")) {
						result.put("STATUS", "ERROR");
						result.put("STATUS_MESSAGE", prodConfig.optString("LIC_WARNING_MESSAGE",
								prodConfig.optString("LIC_ERROR_MSG")));
						return result;
					}
				}

				// getBoolean throws when IS_ENABLED is missing, and the catch below then returns a
				// result with no STATUS.
				if (config.getBoolean("IS_ENABLED") && !PersistenceUtil.isPortFree(config.getInt("PORT"), "localhost")) {
					result.put("STATUS", "ERROR");
					JSONArray data = new JSONArray();
					// A port-based conflict also reports the product's DISPLAY_NAME next to the
					// port.
					if (config.has("IS_CONTEXT_BASED") && config.getBoolean("IS_CONTEXT_BASED")) {
						result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.port_already_in_use");
						data.put(config.get("PORT"));
					} else {
						result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.port_already_in_use_for_product");
						data.put(config.get("PORT"));
						data.put(
								config.getJSONArray("PRODUCT_CONFIG").getJSONObject(0).optString("DISPLAY_NAME", null));
					}
					result.put("DATA", data);
					return result;
				}
			}

			result.put("STATUS", "SUCCESS");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.validateConfigArray()" + e.getMessage());
		}
		return result;
	}

	/**
	 * Unlinks a product from all configs. A row with no CONTEXT belongs to a port-based config,
	 * whose proxy is stopped and whose whole config is deleted. A row with a CONTEXT only loses
	 * that context on the running proxy, and only that row is deleted. It returns true even when
	 * an exception was logged.
	 */
	public static boolean removeProduct(String productId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSReverseProxyConfigVsProduct", "PRODUCT_ID"), productId,
					QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSReverseProxyConfigVsProduct", criteria);
			Iterator<Row> rows = dO.getRows("ADSReverseProxyConfigVsProduct");
			while (rows.hasNext()) {
				Row row = rows.next();
				String configId = row.get("CONFIG_ID").toString();
				String context = (String) row.get("CONTEXT");
				if (context == null || context.isEmpty()) {
					stopServer(configId);
					CommonUtil.getPersistence().delete(new Criteria(
							Column.getColumn("ADSReverseProxyConfig", "CONFIG_ID"), configId, QueryConstants.EQUAL));
				} else {
					ReverseProxyProvider.removeProductContext(configId, context);
					CommonUtil.getPersistence().delete(row);
				}
			}

			// Stand-alone proxies are re-synced so they drop the removed product too.
			if(isStandAloneReverseProxyEnabled()) {
				ADSObjectBuilder.getClusterAdapter().syncAllStandAloneReverseProxies();
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.removeProduct()" + e);
		}
		return true;
	}

	/**
	 * Reapplies a product's current ADSProductDetails to every config it belongs to, and returns
	 * true even on failure.
	 */
	public static boolean updateProduct(String productId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSReverseProxyConfigVsProduct", "PRODUCT_ID"), productId,
					QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence()
					.get(Arrays.asList(new String[] { "ADSReverseProxyConfig", "ADSReverseProxyConfigVsProduct" }),
							criteria);
			Iterator<Row> rows = dO.getRows("ADSReverseProxyConfigVsProduct");
			while (rows.hasNext()) {
				Row row = rows.next();
				String configId = row.get("CONFIG_ID").toString();
				Row configRow = dO.getRow("ADSReverseProxyConfig",
						new Criteria(Column.getColumn("ADSReverseProxyConfig", "CONFIG_ID"), configId,
								QueryConstants.EQUAL));
				String serverProtocol = configRow.get("PROTOCOL").toString();
				String context = (String) row.get("CONTEXT");
				JSONObject productDetails = new JSONObject();
				Row productDetailsRow = CommonUtil.getPersistence().get("ADSProductDetails",
						new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), row.get("PRODUCT_ID"),
								QueryConstants.EQUAL)).getFirstRow("ADSProductDetails");
				// With no details row, productDetails stays empty, its PROTOCOL reads as an empty
				// string, and the restart or update path is taken.
				if (productDetailsRow != null) {
					productDetails.put("HOST", productDetailsRow.get("HOST"));
					productDetails.put("PORT", productDetailsRow.get("PORT"));
					productDetails.put("PROTOCOL", productDetailsRow.get("PROTOCOL"));
				}

				if (context == null || context.isEmpty()) {
					// A port-based HTTP proxy in front of a product now on HTTPS disables the
					// whole config. Otherwise the proxy is restarted to pick up the new details.
					if (serverProtocol.equalsIgnoreCase("http")
							&& productDetails.optString("PROTOCOL").equalsIgnoreCase("https")) {
						setEnabled(configId, false);
					} else {
						stopServer(configId);
						startServer(configId);
					}
				} else {
					// In a context-based config, the same mismatch removes the context and
					// disables only this product's row, leaving the other products served.
					if (serverProtocol.equalsIgnoreCase("http")
							&& productDetails.optString("PROTOCOL").equalsIgnoreCase("https")) {
						ReverseProxyProvider.removeProductContext(configId, context);
						row.set("IS_ENABLED", false);
						dO.updateRow(row);
						CommonUtil.getPersistence().update(dO);
					} else {
						ReverseProxyProvider.updateProductContext(configId, context, productDetails);
					}
				}
			}
			if(isStandAloneReverseProxyEnabled()) {
				ADSObjectBuilder.getClusterAdapter().syncAllStandAloneReverseProxies();
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.removeProduct()" + e);
		}
		return true;
	}

	/**
	 * Matches any stored config, enabled or not, with this protocol upper-cased and this port; for
	 * example, https and 443 query HTTPS and 443. A null protocol throws and gives false.
	 */
	public static boolean isReverseProxyConfigured(String protocol, int port) {
		try {

			Criteria criteria = new Criteria(Column.getColumn("ADSReverseProxyConfig", "PROTOCOL"),
					protocol.toUpperCase(), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSReverseProxyConfig", "PORT"), port,
					QueryConstants.EQUAL));
			DataObject dO = CommonUtil.getPersistence().get("ADSReverseProxyConfig", criteria);
			return (!dO.isEmpty()) ? true : false;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.isReverseProxyConfigured()" + e);
			return false;
		}

	}

	/**
	 * True when any config is enabled; enableRemoteIPValve uses this to decide whether to switch
	 * the valve on.
	 */
	public static boolean isReverseProxyConfigured() {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_ENABLED"), true,
					QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSReverseProxyConfig", criteria);
			return (!dO.isEmpty()) ? true : false;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.isReverseProxyConfigured()" + e);
			return false;
		}
	}

	/**
	 * True only when an enabled config has an enabled product row for this product id.
	 */
	public static boolean isReverseProxyConfigured(String productId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_ENABLED"), true,
					QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ADSReverseProxyConfigVsProduct", "PRODUCT_ID"), productId,
					QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ADSReverseProxyConfigVsProduct", "IS_ENABLED"), true,
					QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence()
					.get(Arrays.asList(new String[] { "ADSReverseProxyConfig", "ADSReverseProxyConfigVsProduct" }),
							criteria);
			return (!dO.isEmpty()) ? true : false;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.isReverseProxyConfigured()" + e);
			return false;
		}
	}

	/**
	 * Only the tags ContextBase and PortBase are handled; any other tag, or null, gives an empty
	 * object. The host is the HA virtual host when HA is enabled, otherwise the product host name.
	 */
	public static JSONObject getReverseProxyURLDetails(String reverseProxyTag, String accessProductName) {
		JSONObject reverseProxyDetails = new JSONObject();
		try {
			if (reverseProxyTag != null && reverseProxyTag.equals("ContextBase")) {
				Long configId = ReverseProxyHandler.getContextBasedConfigId();
				reverseProxyDetails.put("PORT", ReverseProxyHandler.getReverseProxyPort(configId));
				reverseProxyDetails.put("PROTOCOL", ReverseProxyHandler.getReverseProxyProtocol(configId));
				reverseProxyDetails.put("HOST", HAHandler.isHAEnabled()
						? HAHandler.getVirtualHostName(CommonUtil.getProductName())
						: CommonUtil.getProductHostName());
			} else if (reverseProxyTag != null && reverseProxyTag.equals("PortBase")) {
				// A port-based lookup needs the access product's id, because each port-based
				// config belongs to one product.
				Long configId = ReverseProxyHandler.getPortBasedConfigId(CommonUtil.getProductId(accessProductName));
				reverseProxyDetails.put("PORT", ReverseProxyHandler.getReverseProxyPort(configId));
				reverseProxyDetails.put("PROTOCOL", ReverseProxyHandler.getReverseProxyProtocol(configId));
				reverseProxyDetails.put("HOST", HAHandler.isHAEnabled()
						? HAHandler.getVirtualHostName(CommonUtil.getProductName())
						: CommonUtil.getProductHostName());
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.getReverseProxyDetails()" + e);
		}
		return reverseProxyDetails;
	}

	/**
	 * Without filtering, an HTTP result is preferred only if it carries a CONTEXT, meaning a
	 * context-based config. Otherwise the HTTPS result is returned even when it is empty or null.
	 */
	public static JSONObject getReverseProxyDetails(String productId, String protocol, boolean filterByProtocol) {
		if (filterByProtocol) {
			return getReverseProxyDetails(productId, protocol);
		} else {
			JSONObject reverseProxyDetailsInHttp = getReverseProxyDetails(productId, "http");
			if (reverseProxyDetailsInHttp != null && reverseProxyDetailsInHttp.has("CONTEXT")) {
				return reverseProxyDetailsInHttp;
			} else {
				return getReverseProxyDetails(productId, "https");
			}
		}
	}

	/**
	 * Returns PROTOCOL and PORT, plus CONTEXT for a context-based match, for an enabled config
	 * with the given protocol and an enabled row for the product. It returns an empty object when
	 * nothing matches and null on an exception.
	 */
	public static JSONObject getReverseProxyDetails(String productId, String protocol) {
		try {
			Boolean isContextBased = false;
			JSONObject result = new JSONObject();
			Criteria criteria = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_ENABLED"), true,
					QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ADSReverseProxyConfig", "PROTOCOL"), protocol.toUpperCase(),
					QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ADSReverseProxyConfigVsProduct", "PRODUCT_ID"), productId,
					QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ADSReverseProxyConfigVsProduct", "IS_ENABLED"), true,
					QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence()
					.get(Arrays.asList(new String[] { "ADSReverseProxyConfig", "ADSReverseProxyConfigVsProduct" }),
							criteria);

			if (!dO.isEmpty()) {
				Iterator<Row> rows = dO.getRows("ADSReverseProxyConfig");
				// Each row overwrites PROTOCOL and PORT until a context-based one is reached and
				// ends the loop. With no context-based match, the values of the last row are kept.
				while (rows.hasNext()) {
					Row row = rows.next();
					result.put("PROTOCOL", row.get("PROTOCOL").toString());
					result.put("PORT", row.get("PORT"));
					isContextBased = (Boolean) row.get("IS_CONTEXT_BASED");
					if (isContextBased) {
						Row productConfigRow = dO.getRow("ADSReverseProxyConfigVsProduct",
								new Criteria(Column.getColumn("ADSReverseProxyConfigVsProduct", "CONFIG_ID"),
										row.get("CONFIG_ID"), QueryConstants.EQUAL));
						result.put("CONTEXT", productConfigRow.get("CONTEXT"));
						break;
					}
				}

				// Stand-alone access details replace PORT and PROTOCOL only for a context-based
				// match. For example, host:8443 gives PORT 8443 and PROTOCOL HTTPS.
				if (result.length() > 0 && isStandAloneReverseProxyEnabled() && isContextBased) {
					JSONArray standAloneReverseProxyAccessHosts = ADSObjectBuilder.getClusterAdapter()
							.getAllStandAloneReverseProxyAccessURLs();
					result.put("PORT", standAloneReverseProxyAccessHosts.getString(0).split(":")[1]);
					result.put("PROTOCOL", "HTTPS");
				}
			}
			return result;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.getReverseProxyDetails()" + e);
			return null;
		}
	}

	public static boolean isRequestFromReverseProxy(HttpServletRequest request) throws Exception {
		return request.getHeader("ReverseProxy") != null;
	}

	/**
	 * Same lookup as the two-argument form, for the current product and any protocol, except that
	 * an exception returns an empty object instead of null.
	 */
	public static JSONObject getReverseProxyDetails() {
		JSONObject result = new JSONObject();
		try {
			Boolean isContextBased = false;
			Criteria criteria = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_ENABLED"), true,
					QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ADSReverseProxyConfigVsProduct", "PRODUCT_ID"),
					CommonUtil.getProductId(), QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("ADSReverseProxyConfigVsProduct", "IS_ENABLED"), true,
					QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence()
					.get(Arrays.asList(new String[] { "ADSReverseProxyConfig", "ADSReverseProxyConfigVsProduct" }),
							criteria);

			if (!dO.isEmpty()) {
				Iterator<Row> rows = dO.getRows("ADSReverseProxyConfig");
				while (rows.hasNext()) {
					Row row = rows.next();
					result.put("PROTOCOL", row.get("PROTOCOL").toString());
					result.put("PORT", row.get("PORT"));
					isContextBased = (Boolean) row.get("IS_CONTEXT_BASED");
					if (isContextBased) {
						Row productConfigRow = dO.getRow("ADSReverseProxyConfigVsProduct",
								new Criteria(Column.getColumn("ADSReverseProxyConfigVsProduct", "CONFIG_ID"),
										row.get("CONFIG_ID"), QueryConstants.EQUAL));
						result.put("CONTEXT", productConfigRow.get("CONTEXT"));
						break;
					}
				}

				if (result.length() > 0 && isStandAloneReverseProxyEnabled() && isContextBased) {
					JSONArray standAloneReverseProxyAccessHosts = ADSObjectBuilder.getClusterAdapter()
							.getAllStandAloneReverseProxyAccessURLs();
					result.put("PORT", standAloneReverseProxyAccessHosts.getString(0).split(":")[1]);
					result.put("PROTOCOL", "HTTPS");
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.getReverseProxyDetails()" + e);
		}
		return result;
	}

	/**
	 * Goes through getContextBasedConfig, so calling it can also disable an enabled context-based
	 * config that has no enabled product.
	 */
	public static boolean isContextBaseReverseProxyEnabled() {
		try {
			JSONObject contextBasedConfig = ReverseProxyHandler.getContextBasedConfig().getJSONObject("CONFIG");
			if (contextBasedConfig.optBoolean("IS_ENABLED")) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the IS_ENABLED flag of the product row whose PRODUCT_NAME exactly equals
	 * productName. It returns false when the config is disabled, has no products, or has no
	 * matching row.
	 */
	public static boolean isContextBaseReverseProxyEnabled(String productName) {
		try {
			JSONObject contextBasedConfig = ReverseProxyHandler.getContextBasedConfig().getJSONObject("CONFIG");
			if (contextBasedConfig.has("PRODUCT_CONFIG")) {
				JSONArray productsConfiguration = contextBasedConfig.getJSONArray("PRODUCT_CONFIG");
				// This loads the context-based config a second time, through the no-argument
				// check.
				if (ReverseProxyHandler.isContextBaseReverseProxyEnabled()) {
					for (int i = 0; i < productsConfiguration.length(); i++) {
						JSONObject productConfig = productsConfiguration.getJSONObject(i);
						if (productConfig.optString("PRODUCT_NAME").equals(productName)) {
							return productConfig.optBoolean("IS_ENABLED");
						}
					}
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Copies the REVERSE_PROXY_REQUEST_MAX_LINE_LENGTH product parameter into the JVM system
	 * property. When the parameter is absent, the property keeps whatever value it already has.
	 */
	public static void setReverseProxyMaxLineLength() {
		String maxLineLength = CommonUtil.getProductParamValue("REVERSE_PROXY_REQUEST_MAX_LINE_LENGTH");
		if (maxLineLength != null) {
			System.setProperty("membrane.core.http.body.maxlinelength", maxLineLength);
		}
	}

	/**
	 * Sets IS_ENABLED false on every stored config. Only the stored flag changes; no running proxy
	 * is stopped here.
	 */
	public static void disableAllReverseProxies() {
		try{
			UpdateQueryImpl updateQuery = new UpdateQueryImpl("ADSReverseProxyConfig");
			updateQuery.setUpdateColumn("IS_ENABLED", false);
			CommonUtil.getPersistence().update(updateQuery);
		}catch(Exception e){
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.disableAllReverseProxies()" + e);
		}
	}
	
	/**
	 * All three conditions must hold, and the null check on the cluster adapter runs before its
	 * method is called. An exception counts as not enabled.
	 */
	public static boolean isStandAloneReverseProxyEnabled() {
		try {
			return FeatureUtil.getFeatureDetails("FAILOVER_LB_RP").optBoolean("IS_ENABLED")
					&& ADSObjectBuilder.getClusterAdapter() != null && ADSObjectBuilder.getClusterAdapter().isStandAloneReverseProxyEnabled();
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.isStandAloneReverseProxyEnabled()" + e);
			return false;
		}
	}
	
	/**
	 * Always reports SUCCESS, and lists unreachable servers joined by commas; for example, a and b
	 * give "a,b". The cluster adapter must exist, since it is used without a null check.
	 */
	public static JSONObject syncStandAloneReverseProxies() {
		JSONObject responseJson = new JSONObject();
		responseJson.put("STATUS", "SUCCESS");
		List<String> syncFailedGatewayServers = ADSObjectBuilder.getClusterAdapter().syncAllStandAloneReverseProxies();
		if (syncFailedGatewayServers != null && !syncFailedGatewayServers.isEmpty()) {
			responseJson.put("UNREACHABLE_SGS", String.join(",", syncFailedGatewayServers));
		}		
		responseJson.put("STATUS_MESSAGE", "ads.admin.reverseproxy.start_server_success");
		return responseJson;
	}
}
