/*
 * Gathers product-wide settings: install paths, ports and names read from system properties with
 * built-in defaults; key/value parameters in O365ProductParams keyed by parameter name, account id
 * and user id; the execution policy file; the HTTP(S) proxy; and the Elasticsearch state flags.
 * Parameter reads fall back to a default and write failures are only logged, so callers never see
 * exceptions from them. The execution policy and proxy settings are cached in volatile fields.
 * initElasticSearch sets the three ES flags that checkForESProcess and getElasticSearchHealth
 * later report.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.es.ESUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Product-wide settings of the Microsoft 365 server: the install layout, the product parameters
 * (table O365ProductParams, optionally per tenant account and per user), the execution policy
 * file, the proxy used for cloud calls, and the Elasticsearch state.
 */
public class ProductHandler {

	private static final Logger logger = CommonConstants.logger;

	private static final String PARAMS_TABLE = "O365ProductParams";
	private static final String ES_FEATURE = "ELASTICSEARCH";

	/**
	 * server.home wins, then product.home, then the absolute path of the working directory, which
	 * keeps its trailing "." (for example /opt/app/.).
	 */
	public static final String INSTALL_LOCATION = System.getProperty("server.home", System.getProperty("product.home", new File(".").getAbsolutePath()));
	public static final String MMP_TMP_DIR = INSTALL_LOCATION + File.separator + "temp" + File.separator + "o365";
	public static final String BUILD_ARCHITECTURE = System.getProperty("os.arch", "");
	/** Folder of the report JRXML models under the install folder; null uses the webapp's jrxml folder. */
	public static final String jrxmlPath = System.getProperty("o365.jrxml.path");

	/**
	 * Mutable and read on every call by the ProductDefaults getters, so a change here shows up in
	 * the display names at once.
	 */
	public static String productName = System.getProperty("o365.product.name", "CalvoDex Office365 Manager Plus");
	/** True when the server runs inside another product rather than as its own install. */
	public static boolean isIntegratedProduct = Boolean.getBoolean("o365.integrated.product");

	/**
	 * Volatile so threads that check the status see the flags written by the thread running
	 * initElasticSearch.
	 */
	public static volatile boolean isESEnabled = false;
	public static volatile boolean isESInitCompleted = false;
	public static volatile boolean isESStartupFail = false;

	/**
	 * Null means the policy file has not been loaded yet, or was reset.
	 */
	private static volatile JSONObject executionPolicy = null;
	private static volatile JSONObject proxySettingsCache = null;

	private static final ProductDefaults PRODUCT_DEFAULTS = new ProductDefaults();

	/** Display names, built-in logins and support address of the product. */
	public static class ProductDefaults {
		/**
		 * Unmodifiable, so callers of getInbuiltTechnicians cannot add or remove logins.
		 */
		private final List<String> inbuiltTechnicians = Collections.unmodifiableList(Arrays.asList("admin", "guest"));

		public String getM365productDisplayName() {
			return productName;
		}

		public String getMeProductDisplayName() {
			// For example "Office365 Manager Plus" becomes "CalvoDex Office365 Manager Plus",
			// while the default name already has the prefix and comes back unchanged.
			return productName.startsWith("CalvoDex ") ? productName : "CalvoDex " + productName;
		}

		public List<String> getInbuiltTechnicians() {
			return inbuiltTechnicians;
		}

		public String getSupportMailId() {
			return System.getProperty("o365.support.mail", "support@product.example");
		}
	}

	public static ProductDefaults getProductDefaults() {
		return PRODUCT_DEFAULTS;
	}

	// ---------------------------------------------------------------- product parameters

	private static Criteria getParamCriteria(String paramName, Long accountId, Long userId) {
		// All three columns are AND-ed, so a value stored for one account and user is a separate
		// row from one stored for other ids.
		Criteria criteria = new Criteria(Column.getColumn(PARAMS_TABLE, "PARAM_NAME"), paramName, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(PARAMS_TABLE, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
		return criteria.and(new Criteria(Column.getColumn(PARAMS_TABLE, "USER_ID"), userId, QueryConstants.EQUAL));
	}

	public static String getParam(String paramName) {
		return getParam(paramName, null, null);
	}

	public static String getParam(String paramName, Long accountId, Long userId) {
		return getParam(paramName, accountId, userId, null);
	}

	/** The stored value, or defaultValue when the parameter is not stored or cannot be read. */
	public static String getParam(String paramName, Long accountId, Long userId, String defaultValue) {
		try {
			DataObject dataObject = CommonUtil.getPersistenceLite().get(PARAMS_TABLE, getParamCriteria(paramName, accountId, userId));
			if (!dataObject.isEmpty()) {
				// Only the first matching row is read if several rows match.
				Object value = dataObject.getFirstRow(PARAMS_TABLE).get("PARAM_VALUE");
				if (value != null) {
					// A row whose PARAM_VALUE is null also yields defaultValue.
					return value.toString();
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "ProductHandler - unable to read param " + paramName, e);
		}
		return defaultValue;
	}

	/** Stores the value; a null value removes the parameter. */
	public static void setParam(String paramName, Long accountId, Long userId, String value) {
		try {
			if (value == null) {
				CommonUtil.getPersistenceLite().delete(getParamCriteria(paramName, accountId, userId));
				return;
			}
			DataObject dataObject = CommonUtil.getPersistenceLite().get(PARAMS_TABLE, getParamCriteria(paramName, accountId, userId));
			// Without an existing row a new one is added with all four columns; otherwise only
			// PARAM_VALUE is changed.
			if (dataObject.isEmpty()) {
				Row row = new Row(PARAMS_TABLE);
				row.set("PARAM_NAME", paramName);
				row.set("O365_ACCOUNT_ID", accountId);
				row.set("USER_ID", userId);
				row.set("PARAM_VALUE", value);
				dataObject.addRow(row);
			} else {
				Row row = dataObject.getFirstRow(PARAMS_TABLE);
				row.set("PARAM_VALUE", value);
				dataObject.updateRow(row);
			}
			// One update call writes either the added row or the changed one.
			CommonUtil.getPersistenceLite().update(dataObject);
		} catch (Exception e) {
			logger.log(Level.INFO, "ProductHandler - unable to store param " + paramName, e);
		}
	}

	/** The stored values of the named parameters; parameters not stored are left out. */
	public static JSONObject getParams(Collection<String> paramNames, Long accountId, Long userId) {
		JSONObject values = new JSONObject();
		for (String paramName : paramNames) {
			// This overload has a null default, so parameters that fail to read are left out too.
			String value = getParam(paramName, accountId, userId);
			if (value != null) {
				values.put(paramName, value);
			}
		}
		return values;
	}

	public static void setParams(Map<String, String> params, Long accountId, Long userId) {
		for (Map.Entry<String, String> param : params.entrySet()) {
			setParam(param.getKey(), accountId, userId, param.getValue());
		}
	}

	public static void removeParams(Collection<String> paramNames, Long accountId, Long userId) {
		for (String paramName : paramNames) {
			// Each name is deleted separately; a failure on one is logged and the loop goes on.
			setParam(paramName, accountId, userId, null);
		}
	}

	/** Removes the parameter for every account and user. */
	public static void removeParamForAll(String paramName) {
		try {
			// Only the name is matched, so rows for every account id and user id go.
			CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(PARAMS_TABLE, "PARAM_NAME"), paramName, QueryConstants.EQUAL));
		} catch (Exception e) {
			logger.log(Level.INFO, "ProductHandler - unable to remove param " + paramName, e);
		}
	}

	/** Parameters an integrating product hands over, as system properties "o365.integration.NAME". */
	public static String getIntegrationParam(String paramName, String defaultValue) {
		return System.getProperty("o365.integration." + paramName, defaultValue);
	}

	// ---------------------------------------------------------------- install layout

	public static String getRelativeWebappDirectory() {
		return File.separator + "webapps" + File.separator + "o365" + File.separator;
	}

	public static String getDefaultWebappContext() {
		return "/o365/";
	}

	public static String getMMPDirectory() {
		return INSTALL_LOCATION + File.separator + "mmp" + File.separator;
	}

	/** GLOBAL unless the build was made for one region (e.g. US, CN). */
	public static String getBuildRegion() {
		return System.getProperty("o365.build.region", "GLOBAL");
	}

	public static String getProductDefaultLocale() {
		// Locale.toString form, for example "en_US".
		return System.getProperty("o365.default.locale", Locale.getDefault().toString());
	}

	/** Protocol and ports the web server listens on: SSL, HTTP and HTTPS. */
	public static JSONObject getConnectionSettings() {
		JSONObject settings = new JSONObject();
		// Boolean.getBoolean is true only when the property equals "true", ignoring case; the
		// ports stay strings.
		settings.put("SSL", Boolean.getBoolean("o365.ssl.enabled"));
		settings.put("HTTP", System.getProperty("o365.http.port", "8365"));
		settings.put("HTTPS", System.getProperty("o365.https.port", "8366"));
		return settings;
	}

	public static boolean isSSLEnabled() {
		// The settings object is rebuilt on each call.
		return getConnectionSettings().optBoolean("SSL");
	}

	public static void updateLoggerSettings(String logLevel) {
		// Upper-casing with the English locale keeps names such as "info" parsing as INFO under
		// any default locale; an unknown name makes Level.parse throw, and the level stays
		// unchanged.
		Level level = Level.parse(logLevel.toUpperCase(Locale.ENGLISH));
		CommonConstants.logger.setLevel(level);
		// Logged after the change, so the line appears only if the new level allows INFO.
		logger.log(Level.INFO, "ProductHandler - log level set to " + level);
	}

	/** Turns the automatic update manager (its download schedule) on or off. */
	public static void updateRUManager(boolean enable) {
		setParam("RU_MANAGER_ENABLED", null, null, String.valueOf(enable));
	}

	public static void storeProductInstallationTime() {
		// Only the first call stores a time; later calls keep the original value.
		if (getParam("PRODUCT_INSTALLATION_TIME") == null) {
			setParam("PRODUCT_INSTALLATION_TIME", null, null, String.valueOf(System.currentTimeMillis()));
		}
	}

	public static Long getProductInstallationTime() {
		String time = getParam("PRODUCT_INSTALLATION_TIME");
		// A stored value that is not a number makes Long.valueOf throw NumberFormatException.
		return time == null ? null : Long.valueOf(time);
	}

	public static void checkAndUpdateForcePasswordReset() {
		ForcePasswordResetUtil.refreshDataSet();
	}

	// ---------------------------------------------------------------- execution policy

	public static String getExecutionPolFilePath() {
		return INSTALL_LOCATION + File.separator + "conf" + File.separator + "O365" + File.separator + "ExecutionPolicy.json";
	}

	/** The execution policy file as JSON, read once and kept until resetExecutionPolicy. */
	public static JSONObject getExecutionPolicy() {
		// The volatile field is read once into a local, so a concurrent reset cannot make it null
		// partway through.
		JSONObject policy = executionPolicy;
		if (policy == null) {
			policy = new JSONObject();
			File file = new File(getExecutionPolFilePath());
			try {
				if (file.isFile()) {
					String content = FileUtils.readFileToString(file, StandardCharsets.UTF_8).trim();
					if (!content.isEmpty()) {
						policy = new JSONObject(content);
					}
				}
			} catch (Exception e) {
				logger.log(Level.INFO, "ProductHandler - unable to read the execution policy", e);
			}
			// A missing, empty or unparsable file caches an empty object, so the file is not read
			// again until resetExecutionPolicy.
			executionPolicy = policy;
		}
		// Callers get a copy through the string form, so changing it leaves the cache untouched.
		return new JSONObject(policy.toString());
	}

	public static void resetExecutionPolicy() {
		executionPolicy = null;
	}

	// ---------------------------------------------------------------- proxy

	public static boolean isProxyConfigured() {
		JSONObject proxy = getProxySettingsCache();
		return proxy != null && !proxy.optString("SERVER_NAME", "").isEmpty();
	}

	/** SERVER_NAME, PORT, USER_NAME, PASSWORD of the proxy, or null when none is set. */
	public static JSONObject getProxySettingsCache() {
		return proxySettingsCache;
	}

	public static void updateProxySettings(JSONObject proxySettings) {
		// The copy means later changes to the caller's object do not reach the cache; a null
		// argument throws here.
		proxySettingsCache = new JSONObject(proxySettings.toString());
		setProxySystemProperties(proxySettingsCache);
	}

	public static void resetProxySettings() {
		proxySettingsCache = null;
		// With the cache already null, the null argument also resolves to null, so both proxy
		// property pairs are cleared.
		setProxySystemProperties(null);
	}

	/** Points the JVM's HTTP(S) proxy properties at the given proxy, or at the cached one when null. */
	public static void setProxySystemProperties(JSONObject proxySettings) {
		JSONObject proxy = proxySettings != null ? proxySettings : proxySettingsCache;
		String[] schemes = {"http", "https"};
		for (String scheme : schemes) {
			// The same host and port go to both http.* and https.*; an empty or missing
			// SERVER_NAME clears both pairs.
			if (proxy != null && !proxy.optString("SERVER_NAME", "").isEmpty()) {
				System.setProperty(scheme + ".proxyHost", proxy.getString("SERVER_NAME"));
				System.setProperty(scheme + ".proxyPort", String.valueOf(proxy.opt("PORT")));
			} else {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
		}
	}

	// ---------------------------------------------------------------- Elasticsearch

	public static boolean isESEnabled() {
		return isESEnabled;
	}

	public static void updateESStatus() {
		// Re-reads the feature on each call, so isESEnabled follows the current feature state.
		isESEnabled = FeatureUtil.isFeatureEnabled(CommonUtil.getProductId(), ES_FEATURE);
	}

	/** Starts the Elasticsearch node when the feature is on; runs on the calling thread. */
	public static void initElasticSearch() {
		updateESStatus();
		// When disabled, the init and failure flags keep whatever values they had.
		if (!isESEnabled) {
			return;
		}
		try {
			// Cleared first so a retry that succeeds no longer reports an earlier failure.
			isESStartupFail = false;
			ESHandler.startESNode();
			ESHandler.init();
			// Set only after startESNode and init both succeed; if checkAndAllowWriteOperations
			// then throws, the startup-failure flag is also set while this stays true.
			isESInitCompleted = true;
			ESUtil.checkAndAllowWriteOperations();
		} catch (Exception e) {
			isESStartupFail = true;
			logger.log(Level.SEVERE, "ProductHandler - Elasticsearch failed to start", e);
			ESUtil.notifyESFailure();
		}
	}

	/** Null when Elasticsearch can take requests, else the reason it cannot. */
	public static String checkForESProcess() {
		// Startup failure wins over starting, and the live connection is checked last; each failed
		// connection check calls notifyESFailure again.
		if (isESStartupFail) {
			return "Elasticsearch failed to start.";
		}
		if (!isESInitCompleted) {
			return "Elasticsearch is starting. Please try again later.";
		}
		if (!ESHandler.isESConnected()) {
			ESUtil.notifyESFailure();
			return "Unable to connect to Elasticsearch.";
		}
		return null;
	}

	public static JSONObject getElasticSearchHealth() {
		JSONObject health = new JSONObject();
		health.put("ENABLED", isESEnabled);
		health.put("INIT_COMPLETED", isESInitCompleted);
		health.put("STARTUP_FAILED", isESStartupFail);
		// The && short-circuits, so isESConnected is asked only when ES is enabled and
		// initialized.
		health.put("CONNECTED", isESEnabled && isESInitCompleted && ESHandler.isESConnected());
		return health;
	}
}
