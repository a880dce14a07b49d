/*
 * Stores, reads and applies reverse proxy settings: one context-based proxy that serves several
 * products under context paths, and port-based proxies that each serve a product on their own
 * port. Each setting is an ADSReverseProxyConfig row linked by CONFIG_ID to
 * ADSReverseProxyConfigVSProduct rows. The save paths validate first, and validation stops the
 * running proxy. The old rows are then replaced, and on any failure the stopped servers are
 * started again. The read paths turn rows into JSON and enrich them with product details, license
 * data from each product's REST API and a live reachability test. ReverseProxyProvider does the
 * actual starting, stopping and context changes. The class keeps a client-IP map, a tag set and a
 * cached https flag in static state shared by all callers.
 */
package com.calvodex.ads.fw.reverseproxy;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.iprestriction.IPRestrictionHandler;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so callers use the class directly and every piece of shared state below
 * lives for the whole process.
 */
public class ReverseProxyHandler implements ReverseProxyConstants {

	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Maps a client unique id to the client IP seen by the proxy. It is filled only by
	 * setRPClientIP and read by getRPClientIP; a REST fallback result is never stored here.
	 */
	public static Map<String, String> rpClientIPMap = new HashMap<>();

	/** Whether every enabled reverse proxy uses https; null until first asked and after a reset. */
	private static Boolean isIntegratedProductsConfiguredHttps = null;

	/**
	 * Holds strings of the form primary_product_tag built by setReverseProxyTag and pruned by
	 * removeReverseProxyTags; getReverseProxyTagSet hands out this live set itself.
	 */
	public static Set<String> reverseProxyTagSet = new HashSet<>();

	/**
	 * Saves one configuration and its product links and returns a JSON object with STATUS and
	 * STATUS_MESSAGE. A failed validation is returned as it is, carrying its own message and DATA.
	 */
	public static JSONObject saveConfig(JSONObject reverseProxyConfig) throws Exception {
		JSONObject result = new JSONObject();

		try {

			// validateConfig stops the server for an existing CONFIG_ID before checking the port.
			// Every early return and the catch below must therefore start that server again, or it
			// stays down.
			JSONObject validateResult = validateConfig(reverseProxyConfig);

			if (!validateResult.optString("STATUS").equalsIgnoreCase("SUCCESS")) {
				if (reverseProxyConfig.has("CONFIG_ID")) {
					// This restarts the old stored configuration, and only if that one is flagged
					// IS_ENABLED; a disabled proxy stays stopped.
					startServer(reverseProxyConfig.optString("CONFIG_ID", null), true);
				}

				return validateResult;
			}

			DataObject dO = new WritableDataObject();

			Row configRow = new Row("ADSReverseProxyConfig");
			List<String> columnList = configRow.getColumns();

			// Only keys that match a table column are copied, and each value is converted from its
			// string form to the column's type; other keys, such as PRODUCT_CONFIG, are ignored
			// here.
			for (String columnName : columnList) {
				if (reverseProxyConfig.has(columnName)) {
					configRow.set(columnName, MetaDataUtil.convert(reverseProxyConfig.optString(columnName, null),
							configRow.getColumnType(columnName)));
				}
			}

			dO.addRow(configRow);

			// getJSONArray throws when PRODUCT_CONFIG is absent, which lands in the catch and
			// yields the save_error status.
			JSONArray productConfigArray = reverseProxyConfig.getJSONArray("PRODUCT_CONFIG");

			for (int i = 0; i < productConfigArray.length(); i++) {

				JSONObject productConfig = productConfigArray.getJSONObject(i);

				Row productConfigRow = new Row("ADSReverseProxyConfigVSProduct");
				columnList = productConfigRow.getColumns();

				for (String columnName : columnList) {
					if (productConfig.has(columnName)) {
						productConfigRow.set(columnName, MetaDataUtil.convert(productConfig.optString(columnName, null),
								productConfigRow.getColumnType(columnName)));

					}
				}
				// Copies the config row's CONFIG_ID into each product row, so that the two kinds
				// of row written together stay linked.
				productConfigRow.set("CONFIG_ID", configRow.get("CONFIG_ID"));

				dO.addRow(productConfigRow);
			}
			// An edit is saved by deleting the stored row with that CONFIG_ID and writing the new
			// DataObject. This happens only after every row is built, so a malformed product entry
			// leaves the old data untouched.
			if (reverseProxyConfig.has("CONFIG_ID")) {
				Criteria c = new Criteria(Column.getColumn("ADSReverseProxyConfig", "CONFIG_ID"),
						reverseProxyConfig.optString("CONFIG_ID", null), 0);
				CommonUtil.getPersistence().delete(c);
			}

			CommonUtil.getPersistence().update(dO);

			// Runs after the write so that the enabled-config query inside sees the saved
			// IS_ENABLED value.
			enableRemoteIPValve();

			result.put("STATUS", "SUCCESS");
			result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.saved_successfully");

		} catch (Exception e) {

			// The server stopped during validation is brought back from the stored configuration.
			// A failure here is only logged, so the caller still gets the save_error status.
			if (reverseProxyConfig.has("CONFIG_ID")) {
				try {
					startServer(reverseProxyConfig.optString("CONFIG_ID", null), true);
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
	 * Returns the CONFIG_ID of the product's link row. The query joins a match on productId with a
	 * condition on the context-based config id, which keeps the port-based link apart from the
	 * context-based one. Any exception, including no row found, is logged and null is returned.
	 */
	public static Long getPortBasedConfigId(Long productId) {

		Long configId = null;
		try {
			Criteria c1 = new Criteria(Column.getColumn("ADSReverseProxyConfigVSProduct", "PRODUCT_ID"), productId,
					0);
			Criteria c2 = new Criteria(Column.getColumn("ADSReverseProxyConfigVSProduct", "CONFIG_ID"),
					getContextBasedConfigId(), 1);
			Criteria c = c1.and(c2);
			Row row = DBUtil.getFirstRow("ADSReverseProxyConfigVSProduct", c);
			configId = (Long) row.get("CONFIG_ID");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getPortBasedConfigId ", e);
		}

		return configId;
	}

	/**
	 * Returns the CONFIG_ID of the first config row flagged IS_CONTEXT_BASED. When none exists the
	 * exception is logged and null is returned.
	 */
	public static Long getContextBasedConfigId() {

		Long configId = null;
		try {
			Criteria c = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_CONTEXT_BASED"), true,
					0);
			Row row = DBUtil.getFirstRow("ADSReverseProxyConfig", c);
			configId = (Long) row.get("CONFIG_ID");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getContextBaseConfigId ", e);
		}
		return configId;
	}

	/**
	 * Removes every tag whose tail is _productName_reverseProxyTag, whatever its primary-product
	 * prefix. For example, with "A_B_PortBase" and "C_B_PortBase" in the set, the call ("B",
	 * "PortBase") removes both and keeps "A_X_PortBase".
	 */
	public static void removeReverseProxyTags(String productName, String reverseProxyTag) {

		Iterator<String> iterator = getReverseProxyTagSet().iterator();

		while (iterator.hasNext()) {
			String currentTagName = iterator.next();
			// The product name and tag are joined into a regular expression as given, so any regex
			// characters in them keep their regex meaning.
			if (currentTagName.matches("(.*)" + "_" + productName + "_" + reverseProxyTag)) {
				iterator.remove();
			}
		}

	}

	/**
	 * Reads PROTOCOL of the config row; a null or unknown configId ends in a logged exception and
	 * a null result.
	 */
	public static String getReverseProxyProtocol(Long configId) {

		String protocol = null;

		try {
			Criteria c = new Criteria(Column.getColumn("ADSReverseProxyConfig", "CONFIG_ID"), configId,
					0);
			Row row = DBUtil.getFirstRow("ADSReverseProxyConfig", c);
			protocol = (String) row.get("PROTOCOL");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getReverseProxyProtocol ", e);
		}

		return protocol;
	}

	/**
	 * Same lookup as getReverseProxyProtocol, but for PORT, which is cast to Integer.
	 */
	public static Integer getReverseProxyPort(Long configId) {

		Integer port = null;

		try {
			Criteria c = new Criteria(Column.getColumn("ADSReverseProxyConfig", "CONFIG_ID"), configId,
					0);
			Row row = DBUtil.getFirstRow("ADSReverseProxyConfig", c);
			port = (Integer) row.get("PORT");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getReverseProxyPort ", e);
		}

		return port;
	}

	/**
	 * Saves the full list of port-based configurations, one per array entry, each with its
	 * PRODUCT_CONFIG links. The result uses the same STATUS, STATUS_MESSAGE and DATA shape as
	 * saveConfig.
	 */
	public static JSONObject savePortBasedConfig(JSONArray configArray) throws Exception {

		JSONObject result = new JSONObject();

		try {

			// validateConfigArray stops every stored port-based server before checking ports. For
			// that reason both the validation failure path and the catch below call
			// startPortBasedServers.
			JSONObject validateResult = validateConfigArray(configArray);

			if (!validateResult.optString("STATUS").equalsIgnoreCase("SUCCESS")) {
				startPortBasedServers();
				return validateResult;
			}

			DataObject dO = new WritableDataObject();

			for (int i = 0; i < configArray.length(); i++) {

				JSONObject reverseProxyConfig = configArray.getJSONObject(i);

				Row configRow = new Row("ADSReverseProxyConfig");
				List<String> columnList = configRow.getColumns();

				for (String columnName : columnList) {
					if (reverseProxyConfig.has(columnName)) {
						// Uses get().toString(), so booleans and numbers in the JSON, such as true
						// or 8443, reach MetaDataUtil.convert as their text form.
						configRow.set(columnName, MetaDataUtil.convert(reverseProxyConfig.get(columnName).toString(),
								configRow.getColumnType(columnName)));
					}
				}

				dO.addRow(configRow);

				JSONArray productConfigArray = reverseProxyConfig.getJSONArray("PRODUCT_CONFIG");

				for (int j = 0; j < productConfigArray.length(); j++) {

					JSONObject productConfig = productConfigArray.getJSONObject(j);

					Row productConfigRow = new Row("ADSReverseProxyConfigVSProduct");
					columnList = productConfigRow.getColumns();

					for (String columnName : columnList) {
						if (productConfig.has(columnName)) {
							productConfigRow.set(columnName, MetaDataUtil.convert(productConfig.get(columnName).toString(),
									productConfigRow.getColumnType(columnName)));

						}
					}

					productConfigRow.set("CONFIG_ID", configRow.get("CONFIG_ID"));

					dO.addRow(productConfigRow);
				}

			}

			// Saving port-based configurations replaces all of them: every non-context-based row
			// is deleted, and what is missing from configArray is dropped. The delete runs only
			// after all new rows are built.
			Criteria c = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_CONTEXT_BASED"), false,
					0);
			CommonUtil.getPersistence().delete(c);
			// The stored port-based rows are deleted before the new DataObject is written. The
			// context-based row is kept because it matches a different IS_CONTEXT_BASED value.
			CommonUtil.getPersistence().update(dO);

			enableRemoteIPValve();
			
			result.put("STATUS", "SUCCESS");
			result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.saved_successfully");

		} catch (Exception e) {
			// Restarts whatever enabled port-based configurations are stored after the failure;
			// when the delete already ran, that may be none.
			startPortBasedServers();
			result.put("STATUS", "ERROR");
			result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.save_error");
		}

		return result;
	}

	/**
	 * Turns on the remote-IP valve only when at least one enabled reverse proxy config is stored;
	 * otherwise it does nothing.
	 */
	private static void enableRemoteIPValve() {

		if (ReverseProxyHandler.isReverseProxyConfigured()) {
			IPRestrictionHandler.enableRemoteIPValve();
		}
	}

	/**
	 * Writes the flag and also stops or starts the embedded router to match it.
	 */
	public static JSONObject setEnabled(String configId, boolean enabled) throws Exception {
		return setEnabled(configId, enabled, true);
	}

	/**
	 * Stores the enabled flag; the embedded router is stopped or started only when
	 * updateRouterState is true (a stand-alone reverse proxy runs its own router).
	 */
	public static JSONObject setEnabled(String configId, boolean enabled, boolean updateRouterState) throws Exception {
		JSONObject result = new JSONObject();
		try {
			UpdateQueryImpl uQ = new UpdateQueryImpl("ADSReverseProxyConfig");
			uQ.setUpdateColumn("IS_ENABLED", enabled);
			uQ.setCriteria(new Criteria(Column.getColumn("ADSReverseProxyConfig", "CONFIG_ID"), configId,
					0));
			CommonUtil.getPersistence().update(uQ);
			// Disabling stops the router and always reports success. Enabling starts it from the
			// stored configuration and passes on the start error message if that fails. With
			// updateRouterState false only the flag is written and the returned object stays
			// empty.
			if (updateRouterState && !enabled) {
				ReverseProxyProvider.stop(configId);
				result.put("STATUS", "SUCCESS");
				result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.disabled_successfully");
			} else if (updateRouterState) {
				// startServer itself sets IS_ENABLED back to false if the router does not start,
				// so the flag written above does not stay true after a failed start.
				JSONObject statusResult = startServer(configId);

				if (statusResult.optString("STATUS").equalsIgnoreCase("SUCCESS")) {
					result.put("STATUS", "SUCCESS");
					result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.enabled_successfully");
				} else {
					result.put("STATUS", "ERROR");
					result.put("STATUS_MESSAGE", statusResult.optString("STATUS_MESSAGE", null));
				}
			}
		} catch (Exception e) {
			result.put("STATUS", "ERROR");
			result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.save_error");
		}
		return result;
	}

	/**
	 * Builds the context-based settings screen. CONFIG is the stored context-based config plus
	 * HOST, and PRODUCTS lists the integrated products that are not yet linked to it. Exceptions
	 * are printed and a partly filled object is returned.
	 */
	public static JSONObject getContextBasedConfig() {

		JSONObject result = new JSONObject();

		try {

			JSONArray configArray = getAllConfig(null, true);

			List<String> excludeProductIds = new ArrayList<>();

			if (configArray.length() > 0) {
				// Only the first context-based config returned by getAllConfig is used.
				JSONObject config = configArray.getJSONObject(0);
				config.put("HOST", StartupUtil.getProductDetails("HOST", null));
				result.put("CONFIG", config);

				JSONArray productConfigArray = config.getJSONArray("PRODUCT_CONFIG");

				for (int i = 0; i < productConfigArray.length(); i++) {
					JSONObject productConfig = productConfigArray.getJSONObject(i);
					// Every linked product is excluded, so a product shows in PRODUCTS only while
					// it has no context under this proxy.
					excludeProductIds.add(productConfig.get("PRODUCT_ID").toString());
				}
			} else {
				// With nothing stored, a default CONFIG carries only HOST and, on a parent
				// product, PRIMARY_PRODUCT set to this product's tag name.
				JSONObject config = new JSONObject();
				config.put("HOST", StartupUtil.getProductDetails("HOST", null));
				if (CommonUtil.isParentProduct()) {
					config.put("PRIMARY_PRODUCT", CommonUtil.getProductTagName());
				}
				result.put("CONFIG", config);
			}

			JSONArray products = getIntegratedProducts(excludeProductIds);
			result.put("PRODUCTS", products);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Builds the port-based settings screen. CONFIG holds all stored port-based configs, PRODUCTS
	 * holds the integrated products not yet given a port, and HOST is the local host.
	 */
	public static JSONObject getPortBasedConfig() {

		JSONObject result = new JSONObject();

		try {

			JSONArray configArray = getAllConfig(null, false);

			List<String> excludeProductIds = new ArrayList<>();

			for (int i = 0; i < configArray.length(); i++) {
				JSONObject config = configArray.getJSONObject(i);

				JSONArray productConfigArray = config.getJSONArray("PRODUCT_CONFIG");

				// A port-based config is treated as serving a single product, so only element 0 of
				// PRODUCT_CONFIG is read for the exclusion list.
				JSONObject productConfig = productConfigArray.getJSONObject(0);

				excludeProductIds.add(productConfig.get("PRODUCT_ID").toString());
			}

			result.put("CONFIG", configArray);

			JSONArray products = getIntegratedProducts(excludeProductIds);
			result.put("PRODUCTS", products);

			result.put("HOST", StartupUtil.getProductDetails("HOST", null));

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.getPortBasedConfig()" + e.getMessage());
		}

		return result;
	}

	/**
	 * Turns stored config rows into JSON objects, each with a PRODUCT_CONFIG array, filtered by
	 * configId or by IS_CONTEXT_BASED; with both null, every config is read. Exceptions are logged
	 * and whatever was built so far is returned.
	 */
	public static JSONArray getAllConfig(String configId, Boolean isContextBased) {

		JSONArray result = new JSONArray();

		try {

			Criteria c = null, criteria = null;

			if (configId != null) {
				c = new Criteria(Column.getColumn("ADSReverseProxyConfigVSProduct", "CONFIG_ID"), configId,
						0);
			}

			// When isContextBased is given, this criteria replaces the configId one built above,
			// so only the context-based filter applies.
			if (isContextBased != null) {
				c = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_CONTEXT_BASED"), isContextBased,
						0);
			}

			DataObject dO = CommonUtil.getPersistence().get(Arrays.asList(
					new String[] { "ADSReverseProxyConfig", "ADSReverseProxyConfigVSProduct" }), c);

			Iterator<Row> iterator = dO.getRows("ADSReverseProxyConfig");

			while (iterator.hasNext()) {

				Row configRow = iterator.next();
				List<String> columnList = configRow.getColumns();

				JSONObject reverseProxyConfig = new JSONObject();

				for (String columnName : columnList) {
					reverseProxyConfig.put(columnName, configRow.get(columnName));
				}

				JSONArray productConfigArray = new JSONArray();

				// Picks from the DataObject the product rows belonging to this config row, matched
				// on its CONFIG_ID.
				criteria = new Criteria(Column.getColumn("ADSReverseProxyConfigVSProduct", "CONFIG_ID"),
						reverseProxyConfig.optString("CONFIG_ID", null), 0);

				Iterator<Row> productIterator = dO.getRows("ADSReverseProxyConfigVSProduct", criteria);

				while (productIterator.hasNext()) {

					Row productConfigRow = productIterator.next();
					List<String> columnList1 = productConfigRow.getColumns();

					JSONObject productConfig = new JSONObject();

					for (String columnName : columnList1) {
						productConfig.put(columnName, productConfigRow.get(columnName));
					}

					JSONObject product = CommonUtil.getADSProductDetails("PRODUCT_ID",
							productConfig.get("PRODUCT_ID").toString());

					productConfig.put("PRODUCT_NAME", product.get("PRODUCT_NAME"));
					productConfig.put("DISPLAY_NAME", product.get("DISPLAY_NAME"));
					productConfig.put("TAG_NAME", product.get("TAG_NAME"));

					// The local product is always marked up. Any other product is marked up only
					// if a connection test to its URL succeeds; a thrown test counts as down. Each
					// test blocks this call until it returns.
					if (!productConfig.optString("PRODUCT_NAME").equalsIgnoreCase(CommonUtil.getProductName())) {
						try {
							boolean isProductUp = JumpToHandler.testConnection(
									CommonUtil.getProductURL("PRODUCT_ID", productConfig.optString("PRODUCT_ID", null)),
									2500);
							productConfig.put("IS_UP", isProductUp);
						} catch (Exception e) {
							productConfig.put("IS_UP", false);
						}
					} else {
						productConfig.put("IS_UP", true);
					}

					// Adds IS_LICENSED and any fields of the license response to productConfig
					// before the product is placed in the array.
					ReverseProxyHandler.getRPLicenseData(productConfig);

					// The local product's host, port and protocol come from its own files and SSL
					// settings. Other products' values come from their ADSProductDetails row.
					if (productConfig.getLong("PRODUCT_ID") == CommonUtil.getProductId()) {
						populateLocalProductDetails(productConfig);
						productConfigArray.put(productConfig);
					} else {

						criteria = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"),
								productConfig.get("PRODUCT_ID"), 0);

						DataObject DO = CommonUtil.getPersistence().get(Arrays.asList(new String[] {"ADSProducts", "ADSProductDetails"}),criteria);

						// A linked product with no ADSProductDetails row is left out of the
						// output.
						if (!DO.isEmpty()) {
							Row productDetails = DO.getRow("ADSProductDetails");

							productConfig.put("HOST", productDetails.get("HOST"));
							productConfig.put("PORT", productDetails.get("PORT"));
							productConfig.put("PROTOCOL", productDetails.get("PROTOCOL"));
							productConfig.put("PRODUCT_CONTEXT", productDetails.get("CONTEXT"));

							productConfigArray.put(productConfig);
						}
					}

				}

				// A config whose products were all left out is dropped entirely, so callers never
				// see an empty PRODUCT_CONFIG.
				if (productConfigArray.length() > 0) {
					reverseProxyConfig.put("PRODUCT_CONFIG", productConfigArray);
					result.put(reverseProxyConfig);
				}

			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.getAllConfig()" + e.getMessage());
		}

		return result;
	}

	/**
	 * Adds license fields to productDetails in place. If the product is integrated and offers the
	 * IS_MODULE_LICENSED API, the API is asked about the REVERSE_PROXY module. Otherwise the
	 * product counts as licensed.
	 */
	private static void getRPLicenseData(JSONObject productDetails) {

		try {
			if (CommonUtil.isProductIntegrated(productDetails.getLong("PRODUCT_ID"))
					&& RestAPIUtil.checkApiExists(productDetails.getLong("PRODUCT_ID"), "IS_MODULE_LICENSED")) {
				RestAPI restAPI = new RestAPI();

				Properties paramProp = new Properties();
				paramProp.put("LICENSE_MODULE", "REVERSE_PROXY");
				
				restAPI.execute(productDetails.getLong("PRODUCT_ID"), "IS_MODULE_LICENSED", paramProp);

				String responseText = restAPI.getResponseText();
				JSONObject responseJSON = new JSONObject(responseText);

				Iterator<String> responseParamNames = responseJSON.keys();

				while (responseParamNames.hasNext()) {
					String respParamName = responseParamNames.next();
					// Every key of the response is copied: IS_LICENSED as a boolean and the rest
					// as strings. Messages such as LIC_WARNING_MESSAGE therefore reach the
					// validators.
					if ("IS_LICENSED".equalsIgnoreCase(respParamName)) {
						productDetails.put(respParamName, responseJSON.getBoolean(respParamName));
					} else {
						productDetails.put(respParamName, responseJSON.optString(respParamName, null));
					}
				}
			} else {
				// Products that are not integrated, or that lack the API, default to licensed.
				productDetails.put("IS_LICENSED", true);
			}
		} catch (Exception e) {
			try {
				// Any failure in the check, including an unparsable response, marks the product
				// unlicensed with the api_not_found message key, which then blocks validation.
				productDetails.put("IS_LICENSED", false);
				productDetails.put("LIC_ERROR_MSG", "ads.restapi.error.api_not_found_description");
			} catch (JSONException e1) {
				logger.log(Level.INFO, "Exception in ReverseProxyHandler.getRPLicenseData()" + e1.getMessage());
			}
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.getRPLicenseData()" + e.getMessage());
		}

	}

	/**
	 * Lists activated, non-custom products ordered by PRIORITY_ID, each with id, names, license
	 * data, host, port, protocol and IS_UP. Exceptions are logged and a partial list is returned.
	 */
	public static JSONArray getIntegratedProducts(List<String> excludeProductIds) {

		JSONArray result = new JSONArray();

		try {

			Criteria c = null;

			// The condition on excludeProductIds is added only when the list has entries; an empty
			// list leaves just the IS_CUSTOM_APP filter.
			if (!excludeProductIds.isEmpty()) {
				c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), excludeProductIds.toArray(),
						9);
			}

			Criteria c1 = new Criteria(Column.getColumn("ADSProducts", "IS_CUSTOM_APP"), false, 0);

			c = c != null ? c.and(c1) : c1;

			DataObject dO = CommonUtil.getPersistence().get(Arrays.asList(new String[] { "ADSProducts", "ADSProductDetails" }),
					Arrays.asList(new String[] { "ADSProductDetails" }), c);

			dO.sortRows("ADSProducts", new SortColumn[] { new SortColumn(new Column("ADSProducts", "PRIORITY_ID"), true) });

			Iterator<Row> iterator = dO.getRows("ADSProducts");

			while (iterator.hasNext()) {

				Row product = iterator.next();

				Long productId = (Long) product.get("PRODUCT_ID");

				// Products that CommonUtil does not report as activated are skipped before any
				// license call.
				if (!CommonUtil.isProductActivated(productId)) {
					continue;
				}

				JSONObject productDetails = new JSONObject();

				productDetails.put("PRODUCT_ID", productId);
				productDetails.put("PRODUCT_NAME", product.get("PRODUCT_NAME"));
				productDetails.put("DISPLAY_NAME", product.get("DISPLAY_NAME"));
				productDetails.put("TAG_NAME", product.get("TAG_NAME"));

				ReverseProxyHandler.getRPLicenseData(productDetails);

				// The local product is always listed and marked up. Other products are listed only
				// if a details row exists, it is flagged IS_INTEGRATED, and JumpToHandler also
				// reports them activated.
				if (productDetails.getLong("PRODUCT_ID") == CommonUtil.getProductId()) {
					populateLocalProductDetails(productDetails);
					productDetails.put("IS_UP", true);
					result.put(productDetails);
				} else {

					Row productDetailsRow = dO.getRow("ADSProductDetails",
							new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), product.get("PRODUCT_ID"),
									0));

					if (productDetailsRow != null && Boolean.parseBoolean(productDetailsRow.get("IS_INTEGRATED").toString())
							&& JumpToHandler.isProductActivated((Long) product.get("PRODUCT_ID"))) {

						productDetails.put("HOST", productDetailsRow.get("HOST"));
						productDetails.put("PORT", productDetailsRow.get("PORT"));
						productDetails.put("PROTOCOL", productDetailsRow.get("PROTOCOL"));
						try {
							boolean isProductUp = JumpToHandler.testConnection(CommonUtil.getProductURL(productId),
									2500);
							productDetails.put("IS_UP", isProductUp);
						} catch (Exception e) {
							productDetails.put("IS_UP", false);
						}
						result.put(productDetails);
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.getIntegratedProducts()" + e.getMessage());
		}

		return result;
	}

	/**
	 * Any value of the isContextBaseReverseProxyRequest header, even an empty one, counts; only an
	 * absent header returns false.
	 */
	public static boolean isRequestFromContextBaseReverseProxy(HttpServletRequest request) throws Exception {

		String contextReq = request.getHeader("isContextBaseReverseProxyRequest");

		if (contextReq != null) {
			return true;
		}

		return false;
	}

	/**
	 * Stores the key as primary_access_tag. For example, ("B", "A", "PortBase") stores
	 * "A_B_PortBase". A duplicate call leaves the set unchanged.
	 */
	public static void setReverseProxyTag(String accessProductName, String primaryProduct, String reverseProxyTag) {

		reverseProxyTagSet.add(primaryProduct + "_" + accessProductName + "_" + reverseProxyTag);

	}

	/**
	 * Returns the shared set itself, so changes made by the caller affect every other user of it.
	 */
	public static Set<String> getReverseProxyTagSet() {

		return reverseProxyTagSet;
	}

	/**
	 * Returns the first config that getAllConfig builds for this id, or null when none is stored
	 * or all its products were dropped.
	 */
	public static JSONObject getConfig(String configId) throws Exception {

		JSONArray configArray = getAllConfig(configId, null);

		if (configArray.length() > 0) {
			return configArray.getJSONObject(0);
		}

		return null;
	}

	public static JSONObject startServer(String configId) throws Exception {
		return startServer(getConfig(configId));
	}

	/**
	 * With onlyEnabled true a disabled config returns null and nothing is started; with false the
	 * config is started whatever its flag. A config that getConfig cannot find makes the call
	 * throw.
	 */
	public static JSONObject startServer(String configId, boolean onlyEnabled) throws Exception {

		JSONObject config = getConfig(configId);

		if (onlyEnabled && config.getBoolean("IS_ENABLED")) {
			return startServer(config);
		} else if (!onlyEnabled) {
			return startServer(config);
		}

		return null;
	}

	/**
	 * Startup path: each enabled config is validated again, which also stops it. A config that
	 * passes is started; one that fails is stored as disabled. Errors are logged, not thrown.
	 */
	public static void startAllEnabledServers() {
		try {
			JSONArray configArray = getAllConfig(null, null);
			for (int i = 0; i < configArray.length(); i++) {
				JSONObject config = configArray.getJSONObject(i);
				if (config.getBoolean("IS_ENABLED")) {

					JSONObject validateResult = validateConfig(config);

					if (validateResult.optString("STATUS").equalsIgnoreCase("SUCCESS")) {
						startServer(config);
					} else {
						setEnabled(config.optString("CONFIG_ID", null), false);
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.startAllEnabledServers():", e);
		}
	}

	/**
	 * Starts every enabled port-based config and reports success unless an exception escapes. A
	 * router that fails to start is disabled inside startServer and not reported here.
	 */
	public static JSONObject startPortBasedServers() throws Exception {
		JSONObject result = new JSONObject();

		try {
			JSONArray configArray = getAllConfig(null, false);
			for (int i = 0; i < configArray.length(); i++) {
				JSONObject config = configArray.getJSONObject(i);
				if (config.getBoolean("IS_ENABLED")) {
					startServer(config);
				}
			}

			result.put("STATUS", "SUCCESS");
			result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.enabled_successfully");
		} catch (Exception e) {
			result.put("STATUS", "ERROR");
			result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.start_server_error");
		}

		return result;
	}

	/**
	 * Stops all stored port-based servers, enabled or not. If an exception occurs, its message
	 * becomes STATUS_MESSAGE.
	 */
	public static JSONObject stopPortBasedServers() throws Exception {

		JSONObject result = new JSONObject();

		try {
			JSONArray configArray = getAllConfig(null, false);
			for (int i = 0; i < configArray.length(); i++) {
				JSONObject config = configArray.getJSONObject(i);
				stopServer(config.optString("CONFIG_ID", null));
			}
			result.put("STATUS", "SUCCESS");
			result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.disabled_successfully");
		} catch (Exception e) {
			result.put("STATUS", "ERROR");
			result.put("STATUS_MESSAGE", e.getMessage());
		}

		return result;
	}

	/**
	 * Starts the router for an already loaded config. Any status other than exactly SUCCESS stores
	 * the config as disabled, which also stops it, so flag and router stay in step.
	 */
	private static JSONObject startServer(JSONObject config) throws Exception {

		JSONObject resultJSON = ReverseProxyProvider.start(config);

		if (!resultJSON.optString("STATUS").equals("SUCCESS")) {
			ReverseProxyHandler.setEnabled(config.get("CONFIG_ID").toString(), false);
		}

		return resultJSON;
	}

	/**
	 * Only CONFIG_ID of the JSON is used; a missing id passes null on to the provider.
	 */
	public static void stopServer(JSONObject config) throws Exception {
		stopServer(config.optString("CONFIG_ID", null));
	}

	public static void stopServer(String configId) throws Exception {
		ReverseProxyProvider.stop(configId);
	}

	/**
	 * Fills HOST and PRODUCT_CONTEXT from conf/product_detail.conf under the server.home system
	 * property, and PORT and PROTOCOL from the SSL settings. For example, with IS_SSL_ENABLED true
	 * it uses HTTPS_PORT and "HTTPS". On failure it logs and leaves the fields unset.
	 */
	private static void populateLocalProductDetails(JSONObject productConfig) {
		try {
			JSONObject sslConf = SSLHandler.getConnectionDetails();
			String productDetailFilePath = System.getProperty("server.home") + File.separator + "conf"
					+ File.separator + "product_detail.conf";
			Properties prop = StartupUtil.getProperties(productDetailFilePath);
			productConfig.put("HOST", prop.get("HOST"));
			productConfig.put("PRODUCT_CONTEXT", prop.get("CONTEXT"));
			if (sslConf.has("IS_SSL_ENABLED") && sslConf.getBoolean("IS_SSL_ENABLED")) {
				productConfig.put("PORT", sslConf.get("HTTPS_PORT"));
				productConfig.put("PROTOCOL", "HTTPS");
			} else {
				productConfig.put("PORT", sslConf.get("HTTP_PORT"));
				productConfig.put("PROTOCOL", "HTTP");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.populateLocalProductDetails()" + e.getMessage());
		}
	}

	/**
	 * Returns STATUS SUCCESS or an error with STATUS_MESSAGE and, for a port clash, DATA holding
	 * the port. An exception leaves STATUS unset, and callers that compare STATUS with SUCCESS
	 * then treat it as a failure.
	 */
	private static JSONObject validateConfig(JSONObject reverseProxyConfig) {

		JSONObject result = new JSONObject();

		try {

			// The proxy is stopped first so that the port check below is not failed by this
			// proxy's own listener. Callers must restart it when they give up.
			if (reverseProxyConfig.has("CONFIG_ID")) {
				stopServer(reverseProxyConfig.optString("CONFIG_ID", null));
			}

			// A disabled config skips both checks and always passes.
			if (reverseProxyConfig.getBoolean("IS_ENABLED")
					&& !PersistenceUtil.isPortFree(reverseProxyConfig.getInt("PORT"), "localhost")) {
				result.put("STATUS", "ERROR");
				result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.port_already_in_use");
				JSONArray data = new JSONArray();
				data.put(reverseProxyConfig.get("PORT"));
				result.put("DATA", data);
				return result;
			}

			// Only http proxies are checked. An enabled https product behind one fails with a
			// protocol mismatch, and each other enabled product must be licensed. Products without
			// an IS_ENABLED key are skipped.
			if (reverseProxyConfig.getBoolean("IS_ENABLED")
					&& reverseProxyConfig.optString("PROTOCOL").equalsIgnoreCase("http")) {

				JSONArray productConfigArray = reverseProxyConfig.getJSONArray("PRODUCT_CONFIG");

				for (int i = 0; i < productConfigArray.length(); i++) {

					JSONObject productConfig = productConfigArray.getJSONObject(i);

					if (!productConfig.has("IS_ENABLED") || !productConfig.getBoolean("IS_ENABLED")) {
						continue;

					} else if (productConfig.optString("PROTOCOL").equalsIgnoreCase("https")) {
						result.put("STATUS", "ERROR");
						result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.protocol_mismatch_https_required");
						return result;
					} else {
						ReverseProxyHandler.getRPLicenseData(productConfig);
						if (!productConfig.optBoolean("IS_LICENSED")) {
							result.put("STATUS", "ERROR");
							// The license warning is preferred; without it the error message set
							// by getRPLicenseData is used.
							result.put("STATUS_MESSAGE", productConfig.optString("LIC_WARNING_MESSAGE",
									productConfig.optString("LIC_ERROR_MSG")));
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
	 * Validates the whole port-based list and stops at the first problem. An enabled entry must
	 * have a licensed first product and a free port.
	 */
	private static JSONObject validateConfigArray(JSONArray configArray) {
		
		JSONObject result = new JSONObject();
		
		try {
			// Stops every stored port-based server first, so a port still held by the
			// configuration being replaced does not count as in use.
			stopPortBasedServers();
			for (int i = 0; i < configArray.length(); i++) {
				JSONObject reverseProxyConfig = configArray.getJSONObject(i);
				
				// The license check reads only the first PRODUCT_CONFIG entry, matching the
				// one-product-per-port layout.
				if (reverseProxyConfig.has("IS_ENABLED") && reverseProxyConfig.getBoolean("IS_ENABLED")) {
					JSONObject productConfig = reverseProxyConfig.getJSONArray("PRODUCT_CONFIG").getJSONObject(0);
					ReverseProxyHandler.getRPLicenseData(productConfig);
					
					if( !productConfig.optBoolean("IS_LICENSED")) {
						result.put("STATUS", "ERROR");
						result.put("STATUS_MESSAGE", productConfig.optString("LIC_WARNING_MESSAGE",productConfig.optString("LIC_ERROR_MSG")));
						return result;
					}
				}
					
				if (reverseProxyConfig.getBoolean("IS_ENABLED")
						&& !PersistenceUtil.isPortFree(reverseProxyConfig.getInt("PORT"), "localhost")) {
					result.put("STATUS", "ERROR");
					
					JSONArray data = new JSONArray();
					
					// The message differs by kind. A context-based entry gives DATA [port], while
					// a port-based one gives DATA [port, display name of its product], for example
					// [9443, "Some Product"].
					if(reverseProxyConfig.has("IS_CONTEXT_BASED")&& reverseProxyConfig.getBoolean("IS_CONTEXT_BASED")) {
						result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.port_already_in_use");
						data.put(reverseProxyConfig.get("PORT"));
					}else {
						result.put("STATUS_MESSAGE", "ads.admin.reverseproxy.port_already_in_use_for_product");
						data.put(reverseProxyConfig.get("PORT"));
						data.put(reverseProxyConfig.getJSONArray("PRODUCT_CONFIG").getJSONObject(0).optString("DISPLAY_NAME", null));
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
	 * Unlinks a removed product from all proxies. A context link loses only that context and row,
	 * while a port-based link loses its whole config and server. Exceptions are logged and true is
	 * always returned.
	 */
	public static boolean removeProduct(String productId) {

		try {
			Criteria c = new Criteria(
					Column.getColumn("ADSReverseProxyConfigVSProduct", "PRODUCT_ID"), productId,
					0);
			DataObject dO = CommonUtil.getPersistence().get("ADSReverseProxyConfigVSProduct", c);

			Iterator<Row> iterator = dO.getRows("ADSReverseProxyConfigVSProduct");

			while (iterator.hasNext()) {

				Row row = iterator.next();

				String configId = row.get("CONFIG_ID").toString();
				String context = (String) row.get("CONTEXT");

				// A non-empty CONTEXT marks a context-based link; an empty or null one marks the
				// product's own port-based proxy.
				if (context != null && !context.isEmpty()) {
					ReverseProxyProvider.removeProductContext(configId, context);
					CommonUtil.getPersistence().delete(row);
				} else {
					ReverseProxyHandler.stopServer(configId);
					CommonUtil.getPersistence()
							.delete(new Criteria(Column.getColumn("ADSReverseProxyConfig", "CONFIG_ID"), configId,
									0));
				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.removeProduct()" + e);
		}

		return true;
	}

	/**
	 * Applies a product's changed host, port or protocol to every proxy linked to it. The result
	 * is always true, and exceptions are only logged.
	 */
	public static boolean updateProduct(String productId) {

		try {
			Criteria c = new Criteria(
					Column.getColumn("ADSReverseProxyConfigVSProduct", "PRODUCT_ID"), productId,
					0);
			
			DataObject dO = CommonUtil.getPersistence().get(
					Arrays.asList(new String[] {"ADSReverseProxyConfig", "ADSReverseProxyConfigVSProduct"}), c);

			Iterator<Row> iterator = dO.getRows("ADSReverseProxyConfigVSProduct");

			while (iterator.hasNext()) {

				Row row = iterator.next();

				String configId = row.get("CONFIG_ID").toString();
				
				Row configRow = dO.getRow("ADSReverseProxyConfig", new Criteria(Column.getColumn("ADSReverseProxyConfig", "CONFIG_ID"), configId, 0));
				
				String serverProtocol = configRow.get("PROTOCOL").toString();
				String context = (String) row.get("CONTEXT");

				JSONObject productDetails = new JSONObject();
				
				// Reads the product's current host, port and protocol. With no details row
				// productDetails stays empty and the https checks below see no protocol.
				Row productRow = CommonUtil.getPersistence().get("ADSProductDetails", new Criteria(
						Column.getColumn("ADSProductDetails", "PRODUCT_ID"), row.get("PRODUCT_ID"), 0))
						.getFirstRow("ADSProductDetails");
				
				if( productRow != null) {
					productDetails.put("HOST", productRow.get("HOST"));
					productDetails.put("PORT", productRow.get("PORT"));
					productDetails.put("PROTOCOL", productRow.get("PROTOCOL"));
				}

				if (context != null && !context.isEmpty()) {
					// An http proxy cannot forward to an https product. Its context is removed and
					// the link row stored as disabled; otherwise the context is updated with the
					// new details.
					if( serverProtocol.equalsIgnoreCase("http") && productDetails.optString("PROTOCOL").equalsIgnoreCase("https")) {
						ReverseProxyProvider.removeProductContext(configId, context);
						row.set("IS_ENABLED", false);
					    dO.updateRow(row);
					    CommonUtil.getPersistence().update(dO);
					}else {
						ReverseProxyProvider.updateProductContext(configId, context, productDetails);
					}
				} else {
					// For a port-based proxy the same mismatch disables the whole config.
					// Otherwise the server is stopped and started again from the stored
					// configuration.
					if( serverProtocol.equalsIgnoreCase("http") && productDetails.optString("PROTOCOL").equalsIgnoreCase("https")) {
						setEnabled(configId, false);
					}else {
						ReverseProxyHandler.stopServer(configId);
						ReverseProxyHandler.startServer(configId);		
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.removeProduct()" + e);
		}

		return true;
	}

	/**
	 * True when a config with this protocol and port exists, enabled or not. The protocol is
	 * upper-cased before matching, so "https" matches "HTTPS". A null protocol ends in a logged
	 * exception and false.
	 */
	public static boolean isReverseProxyConfigured(String protocol, int port) {
		try {

			Criteria c = new Criteria(Column.getColumn("ADSReverseProxyConfig", "PROTOCOL"), protocol.toUpperCase(),
					0);

			c = c.and(Column.getColumn("ADSReverseProxyConfig", "PORT"), port, 0);

			DataObject dO = CommonUtil.getPersistence().get("ADSReverseProxyConfig", c);

			return !dO.isEmpty();

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.isReverseProxyConfigured()" + e);
		}

		return false;
	}

	/**
	 * True when at least one config row is enabled; any failure reads as false.
	 */
	public static boolean isReverseProxyConfigured() {
		try {

			Criteria c = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_ENABLED"), true, 0);

			DataObject dO = CommonUtil.getPersistence().get("ADSReverseProxyConfig", c);

			return !dO.isEmpty();

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.isReverseProxyConfigured()" + e);
		}

		return false;
	}

	/**
	 * Requires both an enabled config and an enabled link row for this productId in the same
	 * joined query.
	 */
	public static boolean isReverseProxyConfigured(String productId) {

		try {

			Criteria c1 = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_ENABLED"), true, 0);
					
			Criteria c2 = c1.and(Column.getColumn("ADSReverseProxyConfigVSProduct", "PRODUCT_ID"), productId,
					0);

			Criteria c = c2.and(Column.getColumn("ADSReverseProxyConfigVSProduct", "IS_ENABLED"), true,
					0);

			DataObject dO = CommonUtil.getPersistence().get(
					Arrays.asList(new String[] { "ADSReverseProxyConfig", "ADSReverseProxyConfigVSProduct" }), c);

			return !dO.isEmpty();

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.isReverseProxyConfigured()" + e);
		}

		return false;
	}

	/**
	 * Returns PORT, PROTOCOL and HOST of the proxy named by the tag. Only "ContextBase" and
	 * "PortBase" are recognised; any other value or null returns an empty object.
	 */
	public static JSONObject getReverseProxyURLDetails(String reverseProxyTag, String productName) {

		JSONObject reverseProxyDetails = new JSONObject();
		try {
			if (reverseProxyTag != null && reverseProxyTag.equals("ContextBase")) {
				Long configId = ReverseProxyHandler.getContextBasedConfigId();
				reverseProxyDetails.put("PORT", ReverseProxyHandler.getReverseProxyPort(configId));
				reverseProxyDetails.put("PROTOCOL", ReverseProxyHandler.getReverseProxyProtocol(configId));
				// Under HA the host is the virtual host name of this product, not the local host
				// name.
				reverseProxyDetails.put("HOST", HAHandler.isHAEnabled()
						? HAHandler.getVirtualHostName(CommonUtil.getProductName())
						: (CommonUtil.getProductHostName()));
			} else if (reverseProxyTag != null && reverseProxyTag.equals("PortBase")) {
				
				// The product id is resolved from productName, and then the product's port-based
				// config is found.
				Long configId = ReverseProxyHandler
						.getPortBasedConfigId(CommonUtil.getProductId(productName));				
				reverseProxyDetails.put("PORT", ReverseProxyHandler.getReverseProxyPort(configId));
				reverseProxyDetails.put("PROTOCOL", ReverseProxyHandler.getReverseProxyProtocol(configId));
				reverseProxyDetails.put("HOST", HAHandler.isHAEnabled()
						? HAHandler.getVirtualHostName(CommonUtil.getProductName())
						: CommonUtil.getProductHostName());
			}
		} catch (Exception e) {
			logger.log(Level.INFO,
					"Exception in ReverseProxyHandler.getReverseProxyDetails()" + e);
		}
		return reverseProxyDetails;
	}

	/**
	 * Returns PROTOCOL and PORT, plus CONTEXT for a context-based proxy, for an enabled proxy that
	 * serves productId over the protocol. The object is empty when none matches and null after an
	 * exception.
	 */
	public static JSONObject getReverseProxyDetails(String productId, String protocol) {

		try {
			JSONObject result = new JSONObject();

			Criteria c1 = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_ENABLED"), true, 0);

			c1 = c1.and(Column.getColumn("ADSReverseProxyConfig", "PROTOCOL"), protocol.toUpperCase(), 0);

			c1 = c1.and(Column.getColumn("ADSReverseProxyConfigVSProduct", "PRODUCT_ID"), productId,
					0);

			Criteria c = c1.and(Column.getColumn("ADSReverseProxyConfigVSProduct", "IS_ENABLED"), true,
					0);

			DataObject dO = CommonUtil.getPersistence().get(
					Arrays.asList(new String[] { "ADSReverseProxyConfig", "ADSReverseProxyConfigVSProduct" }), c);

			if (!dO.isEmpty()) {

				Iterator iterator = dO.getRows("ADSReverseProxyConfig");

				while (iterator.hasNext()) {

					Row row = (Row) iterator.next();
					result.put("PROTOCOL", row.get("PROTOCOL").toString());
					result.put("PORT", row.get("PORT"));

					// A context-based row wins and ends the loop. Otherwise the loop keeps going,
					// so with several port-based matches the last row read fills the result.
					boolean isContextBased = (boolean) row.get("IS_CONTEXT_BASED");

					if (isContextBased) {
						Row prodConfigRow = dO.getRow("ADSReverseProxyConfigVSProduct", new Criteria(
								Column.getColumn("ADSReverseProxyConfigVSProduct", "CONFIG_ID"), row.get("CONFIG_ID"), 0));
						result.put("CONTEXT", prodConfigRow.get("CONTEXT"));
						break;
					}
				}
			}
			return result;
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.getReverseProxyDetails()" + e); 
		}

		return null;
	}

	/**
	 * Any value of the ReverseProxy header counts; only its absence returns false.
	 */
	public static boolean isRequestFromReverseProxy(HttpServletRequest request) throws Exception {

		String reverseProxyReq = request.getHeader("ReverseProxy");

		if (reverseProxyReq != null) {
			return true;
		}

		return false;
	}

	/**
	 * Same lookup as the two-argument form, for the local product and any protocol; exceptions
	 * leave an empty object instead of null.
	 */
	public static JSONObject getReverseProxyDetails() {
		JSONObject result = new JSONObject();
		try {
			Criteria c1 = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_ENABLED"), true, 0);
			c1 = c1.and(Column.getColumn("ADSReverseProxyConfigVSProduct", "PRODUCT_ID"), CommonUtil.getProductId(),
					0);

			Criteria c = c1.and(Column.getColumn("ADSReverseProxyConfigVSProduct", "IS_ENABLED"), true,
					0);

			DataObject dO = CommonUtil.getPersistence().get(
					Arrays.asList(new String[] { "ADSReverseProxyConfig", "ADSReverseProxyConfigVSProduct" }), c);
			if (!dO.isEmpty()) {

				Iterator iterator = dO.getRows("ADSReverseProxyConfig");

				while (iterator.hasNext()) {

					Row row = (Row) iterator.next();
					result.put("PROTOCOL", row.get("PROTOCOL").toString());
					result.put("PORT", row.get("PORT"));

					boolean isContextBased = (boolean) row.get("IS_CONTEXT_BASED");

					if (isContextBased) {
						Row prodConfigRow = dO.getRow("ADSReverseProxyConfigVSProduct",
								new Criteria(Column.getColumn("ADSReverseProxyConfigVSProduct", "CONFIG_ID"),
										row.get("CONFIG_ID"), 0));
						result.put("CONTEXT", prodConfigRow.get("CONTEXT"));
						break;
					}
				}
			}

		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.getReverseProxyDetails()" + e);
		}
		return result;
	}
	
	/**
	 * Reads IS_ENABLED of the context-based config; a default config without that key gives false.
	 * Each call runs the full getContextBasedConfig, including connection tests of linked
	 * products.
	 */
	public static boolean isContextBaseReverseProxyEnabled() {
		try {
			JSONObject contextBaseReverseProxyConfig = getContextBasedConfig().getJSONObject("CONFIG");
			return contextBaseReverseProxyConfig.optBoolean("IS_ENABLED");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * True only when the context-based proxy is enabled and the link entry whose PRODUCT_NAME
	 * equals productName exactly is enabled.
	 */
	public static boolean isContextBaseReverseProxyEnabled(String productName) {
		try {
			JSONObject contextBaseReverseProxyConfig = getContextBasedConfig().getJSONObject("CONFIG");
			if(contextBaseReverseProxyConfig.has("PRODUCT_CONFIG")) {
				JSONArray productsConfiguration = contextBaseReverseProxyConfig.getJSONArray("PRODUCT_CONFIG");
				if(isContextBaseReverseProxyEnabled()) { 
					for(int count=0; count<productsConfiguration.length(); count++) {
						JSONObject currentProductConfig = productsConfiguration.getJSONObject(count);
						if(currentProductConfig.optString("PRODUCT_NAME").equals(productName)) {
							return currentProductConfig.optBoolean("IS_ENABLED");
						}
					}
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** Remembers the client IP seen by the reverse proxy for the client's unique id. */
	public static void setRPClientIP(String clientUniqueId, String clientIP) {
		rpClientIPMap.put(clientUniqueId, clientIP);
	}

	/**
	 * Answers from the local map when it holds the id. Otherwise it asks the parent product's
	 * GET_REVERSE_PROXY_CLIENT_IP API and returns its raw response text, or null on failure.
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
	 * Clears the cached answer, so the next areIntegratedProductsConfiguredHttps call queries the
	 * table again.
	 */
	public static void resetIntegratedProductsConfigured() {
		isIntegratedProductsConfiguredHttps = null;
	}

	/**
	 * Uses the cached answer when one exists.
	 */
	public static boolean areIntegratedProductsConfiguredHttps() {
		return areIntegratedProductsConfiguredHttps(false);
	}

	/** Whether no enabled reverse proxy uses http; a stand-alone proxy always reads the table afresh. */
	public static boolean areIntegratedProductsConfiguredHttps(boolean isStandAloneReverseProxy) {
		// The cache is used only for the embedded proxy. A stand-alone proxy call still queries
		// and then overwrites the cached value.
		if (isIntegratedProductsConfiguredHttps != null && !isStandAloneReverseProxy) {
			return isIntegratedProductsConfiguredHttps;
		}
		try {
			Criteria c = new Criteria(Column.getColumn("ADSReverseProxyConfig", "PROTOCOL"), "http", 0, false);
			c = c.and(new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_ENABLED"), true, 0));
			Iterator iterator = com.calvodex.ads.fw.common.db.DBUtil.getRows("ADSReverseProxyConfig", c);
			// One enabled row matching "http" is enough to make the answer false, and that false
			// is cached.
			if (iterator != null && iterator.hasNext()) {
				isIntegratedProductsConfiguredHttps = false;
				return isIntegratedProductsConfiguredHttps;
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in areIntegratedProductsConfiguredHttps ", e);
			// A failed query returns false without caching, so the next call tries again.
			return false;
		}
		// No enabled http row was found, which includes the case of no rows at all, so true is
		// cached.
		isIntegratedProductsConfiguredHttps = true;
		return isIntegratedProductsConfiguredHttps;
	}

	/**
	 * All three checks must pass: the FAILOVER_LB_RP feature flag, a cluster adapter being
	 * present, and the adapter's own stand-alone setting. A null adapter stops the chain before it
	 * is used.
	 */
	public static boolean isStandAloneReverseProxyEnabled() {
		try {
			return com.calvodex.ads.fw.util.FeatureUtil.getFeatureDetails("FAILOVER_LB_RP").optBoolean("IS_ENABLED")
					&& com.calvodex.ads.fw.util.ADSObjectBuilder.getClusterAdapter() != null
					&& com.calvodex.ads.fw.util.ADSObjectBuilder.getClusterAdapter().isStandAloneReverseProxyEnabled();
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in ReverseProxyHandler.isStandAloneReverseProxyEnabled()" + e);
			return false;
		}
	}

	/** Pushes the reverse proxy configuration to every stand-alone reverse proxy; unreachable ones are listed. */
	public static JSONObject syncStandAloneReverseProxies() {
		JSONObject responseJson = new JSONObject();
		responseJson.put("STATUS", "SUCCESS");
		List<String> syncFailedGatewayServers = com.calvodex.ads.fw.util.ADSObjectBuilder.getClusterAdapter().syncAllStandAloneReverseProxies();
		// STATUS stays SUCCESS even when some proxies could not be reached; their names go into
		// UNREACHABLE_SGS joined by commas, for example "gw1,gw2".
		if (syncFailedGatewayServers != null && !syncFailedGatewayServers.isEmpty()) {
			responseJson.put("UNREACHABLE_SGS", String.join(",", syncFailedGatewayServers));
		}
		responseJson.put("STATUS_MESSAGE", "ads.admin.reverseproxy.start_server_success");
		return responseJson;
	}
}
