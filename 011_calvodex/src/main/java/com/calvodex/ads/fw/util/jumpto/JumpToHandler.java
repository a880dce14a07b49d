/*
 * Builds the settings of the products this product can link to. It reads product rows and their
 * integration details from the database, works out a launch URL for each product, and probes
 * whether the product servers answer. getProductSettings assembles the per-product JSON,
 * getProductJumpToURL adds URL and TARGET to those same objects, and the JumpTo page methods
 * regroup them with promotional rows. A scheduler started by initProductStatusListener rebuilds
 * urlObj every five seconds, tests each URL on a five-thread pool and then replaces the shared
 * statusObj, which isProductRunning and hasStatusChanged read. testConnection failures are
 * reported as status objects built by getErrorObject from the eight code constants.
 */
package com.calvodex.ads.fw.util.jumpto;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.appspane.AppsPaneHandler;
import com.calvodex.ads.fw.common.adapter.ClusterAdapter;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.util.DBUtilHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.product.ProductAdapter;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.integration.IntegrationHandler;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.onpremise.util.ProxyUtil;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.IntegrationUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.ads.fw.version.VersionManager;
import com.calvodex.ads.startup.util.RegistryUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Spliterators;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JumpToHandler {
	private static Logger out = Logger.getLogger("ADSLogger");
	private static boolean statusChanged = false;
	/**
	 * Latest probe results, keyed by product tag name, with "true" or "false" stored as strings
	 * because the scheduler copies them through optString. Each scheduler round replaces the whole
	 * object, and getTestConnectionData also writes into it.
	 */
	private static JSONObject statusObj = new JSONObject();
	/**
	 * Map of key to URL that the scheduler probes. createProductURLs reassigns it at the start of
	 * every round, so each round iterates the object built in that same round.
	 */
	private static JSONObject urlObj = new JSONObject();
	/**
	 * A single thread runs the status rounds, so two rounds never overlap. A fixed-rate task whose
	 * run overruns its period starts late instead of running concurrently.
	 */
	private static ScheduledExecutorService scheduleThread = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Pool that runs the individual URL probes, so at most five URLs are tested at the same time.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(5);
	/**
	 * Returns futures in the order the probes finish, so the scheduler can collect results as each
	 * one completes. It is shared across rounds, and each round takes one result per URL key it
	 * iterated.
	 */
	private static ExecutorCompletionService<JSONObject> connectionResult = new ExecutorCompletionService<JSONObject>(executor);

	/**
	 * Promotional category names matched case-insensitively against PROMOTIONAL_CATEGORY_NAME in
	 * setJumpToCategory and getJumpToBottomPanePromotions.
	 */
	public static final String FEATURED_PRODUCTS = "FEATURED_PRODUCTS";
	public static final String ALL_PRODUCTS = "ALL_PRODUCTS";
	public static final String RELATED_PRODUCTS = "RELATED_PRODUCTS";
	public static final String BOTTOM_PANE_PROMOTIONAL_PRODUCTS = "BOTTOM_PANE_PROMOTIONAL_PRODUCTS";

	/**
	 * Status codes accepted by getErrorObject and stored as ERROR_CODE. testConnection throws
	 * exceptions whose message is the JSON text of the status object for one of these codes.
	 */
	public static final String SERVER_RUNNING = "00000000"; // NOT_TO_BE_TRANSLATED
	public static final String CONNECT_EXCEPTION = "00000001"; // NOT_TO_BE_TRANSLATED
	public static final String UNKNOWN_HOST_EXCEPTION = "00000002"; // NOT_TO_BE_TRANSLATED
	public static final String FILE_NOT_FOUND_EXCEPTION = "00000003"; // NOT_TO_BE_TRANSLATED
	public static final String MALFORMED_URL_EXCEPTION = "00000004"; // NOT_TO_BE_TRANSLATED
	public static final String SSL_HANDSHAKE_EXCEPTION = "00000005"; // NOT_TO_BE_TRANSLATED
	public static final String SOCKET_EXCEPTION = "00000006"; // NOT_TO_BE_TRANSLATED
	public static final String NOT_INTEGRATED = "00000007"; // NOT_TO_BE_TRANSLATED

	/**
	 * Each of these overloads fixes the flags of the six-argument getProductSettings, with
	 * child-priority ordering always on. This one leaves out the current product, keeps custom
	 * apps and keeps only activated products.
	 */
	public static JSONObject getProductSettingsWOP() {
		return getProductSettings(null, null, false, true, true); // NO I18N
	}

	public static JSONObject getProductSettingsWOP(HttpServletRequest request) {
		return getProductSettings(null, request, false, true, true); // NO I18N
	}

	public static JSONObject getProductSettingsWOP(HttpServletRequest request, boolean onlyActivatedProducts) {
		return getProductSettings(null, request, false, true, onlyActivatedProducts); // NO I18N
	}

	/**
	 * Leaves out both the current product and custom apps, and keeps only activated products.
	 */
	public static JSONObject getProductSettingsWOPC() {
		return getProductSettings(null, null, false, false, true); // NO I18N
	}

	/**
	 * Keeps the current product but leaves out custom apps.
	 */
	public static JSONObject getProductSettingsWOC(HttpServletRequest request) {
		return getProductSettings(null, request, true, false, true); // NO I18N
	}

	/**
	 * Keeps both the current product and custom apps.
	 */
	public static JSONObject getProductSettingsWPC(HttpServletRequest request) {
		return getProductSettings(null, request, true, true, true); // NO I18N
	}

	public static JSONObject getProductSettingsWPC(HttpServletRequest request, boolean onlyActivatedProducts) {
		return getProductSettings(null, request, true, true, onlyActivatedProducts); // NO I18N
	}

	/**
	 * With a name, the query matches only that product and the two exclusion flags have no effect.
	 * Child ordering still runs, so the single entry may come back keyed by a child priority
	 * instead of its own PRIORITY_ID. Callers here read the entry through names().optString(0), so
	 * the key does not matter to them.
	 */
	public static JSONObject getProductSettings(String productName) {
		return getProductSettings(productName, null, false, false, true);
	}

	/**
	 * Turns child ordering on and turns the activation filter off.
	 */
	public static JSONObject getProductSettings(String productName, HttpServletRequest request, boolean isParentProductNeeded, boolean isCustomAppNeeded) {
		return getProductSettings(productName, request, isParentProductNeeded, isCustomAppNeeded, true, false);
	}

	public static JSONObject getProductSettings(String productName, HttpServletRequest request, boolean isParentProductNeeded, boolean isCustomAppNeeded, boolean onlyActivatedProducts) {
		return getProductSettings(productName, request, isParentProductNeeded, isCustomAppNeeded, true, onlyActivatedProducts);
	}

	/**
	 * Method to get product settings SUPPORTS: - All products settings - Product specific settings
	 * 
	 * @param productName
	 * @param request
	 * @param isParentProductNeeded
	 *        includes the current product's settings in the response
	 * @param isCustomAppNeeded
	 *        appends custom app settings to response
	 * @param onlyChildProducts
	 *        to Arrange Products based on ParentProducts Priority
	 * @param onlyActivatedProducts
	 *        Gives details only about the activated Products.
	 * @return
	 */
	public static JSONObject getProductSettings(String productName, HttpServletRequest request, boolean isParentProductNeeded, boolean isCustomAppNeeded, boolean onlyChildProducts, boolean onlyActivatedProducts) {
		// integrationSettings is keyed by PRIORITY_ID and is the normal result. productDetails is
		// keyed by PRODUCT_ID and feeds the child reordering at the end.
		JSONObject integrationSettings = new JSONObject();
		JSONObject productDetails = new JSONObject();
		try {
			Criteria cri = null;
			// With no name, the two flags each add a condition. For example, false and false give
			// PRODUCT_NAME != current product AND IS_CUSTOM_APP = false. When both flags are true,
			// cri stays null and the query runs with no condition.
			if (productName == null) {
				if (!isParentProductNeeded) {
					cri = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), CommonUtil.getProductName(), QueryConstants.NOT_EQUAL); // NO I18N
				}
				if (!isCustomAppNeeded) {
					Criteria c = new Criteria(Column.getColumn("ADSProducts", "IS_CUSTOM_APP"), false, QueryConstants.EQUAL); // NO I18N
					cri = cri != null ? cri.and(c) : c;
				}
			}
			else {
				cri = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, QueryConstants.EQUAL); // NO I18N
			}
			// Product rows and their detail rows come back in one DataObject. Below, each
			// product's detail row is matched by PRODUCT_ID.
			DataObject obj = CommonUtil.getPersistence().get(Arrays.asList(new String[] { "ADSProducts", "ADSProductDetails" }), Arrays.asList(new String[] { "ADSProductDetails" }), cri); // NO I18N
			if (!obj.isEmpty()) {
				Iterator it = obj.getRows("ADSProducts"); // NO I18N
				while (it.hasNext()) {
					JSONObject settings = new JSONObject();
					Row row = (Row) it.next();
					List<String> columns = row.getColumns();
					for (String col : columns) {
						// A null ICON_STYLE falls back to the lowercased TAG_NAME, so a tag "ABC"
						// gives the style "abc". Every other null column is left out, so later
						// optX calls fall back to their defaults.
						if (col.equalsIgnoreCase("ICON_STYLE")) {
							settings.put(col, row.get(col) != null ? row.get(col) : ((String) row.get("TAG_NAME")).toLowerCase());
							continue;
						}
						if (row.get(col) != null) {
							settings.put(col, row.get(col));
						}
					}
					Long productId = (Long) row.get("PRODUCT_ID"); // NO I18N
					// LOAD_ON_IFRAME defaults to "true". When it is stored as false, the product
					// is marked to open as a plain URL.
					if (!Boolean.parseBoolean(CommonUtil.getProductInfoDetails(productId, "LOAD_ON_IFRAME", String.valueOf(true)))) {
						settings.put("ON_CLICK_ACTION", "OPEN_URL");
					}
					// The detail row is never taken for the current product itself. So the current
					// product gets no stored host or port here, and its URL is derived from the
					// request instead.
					Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL); // NO I18N
					c = c.and(new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.NOT_EQUAL)); // NO I18N
					Row r = obj.getRow("ADSProductDetails", c);
					if (r != null) {
						List<String> cols = r.getColumns();
						for (String col : cols) {
							// PASSWORD is kept out of the settings, which are returned to callers
							// and used to build page data.
							if (r.get(col) != null && !"PASSWORD".equalsIgnoreCase(col)) // NO I18N
							{
								settings.put(col, r.get(col));
							}
						}
						// IS_INTEGRATED is true only when a detail row exists. getProductJumpToURL
						// uses this flag to choose the stored protocol, host and port.
						settings.put("IS_INTEGRATED", true);
					}
					// The URL is built from the settings as they stand at this point, before the
					// secure-protocol flags below are added.
					settings.put("URL", getProductJumpToURL(settings, request)); // NO I18N
					// Check if product supports secure protocol
					if (CommonUtil.getProductInfo(productId).optBoolean("IS_SECURE_PROTOCOL", false)) { // NO I18N
						settings.put("PROTOCOL", "HTTPS"); // NO I18N
						settings.put("IS_SECURE_PROTOCOL", true); // NO I18N
					}
					// PRIORITY_ID becomes the result key, so two products with the same priority
					// overwrite each other in integrationSettings.
					Long key = (Long) row.get("PRIORITY_ID");
					Boolean showSplashScreen = CommonUtil.getProductInfo(productId).optBoolean("SHOW_SPLASHSCREEN", true); // NO I18N
					settings.put("SHOW_SPLASHSCREEN", showSplashScreen); // NO I18N
					// Missing product-info flags count as activated and visible.
					Boolean isActivatedProduct = CommonUtil.getProductInfo(productId).optBoolean("IS_ACTIVATED", true);
					Boolean isVisible = CommonUtil.getProductInfo(productId).optBoolean("IS_VISIBLE", true);
					Boolean isIntegrated = settings.optBoolean("IS_INTEGRATED", false);
					settings.put("IS_PRODUCT_ACTIVATED", isActivatedProduct);
					settings.put("CURRENT_PRODUCT_URL", StartupUtil.getProductURL(CommonUtil.getProductTagName())); // NO I18N
					// A product is listed when it is visible or integrated, and it must also be
					// activated when onlyActivatedProducts is set. For example, with the filter
					// on, an integrated but inactive product is left out here but kept below in
					// productDetails.
					if ((onlyActivatedProducts ? isActivatedProduct && (isVisible || isIntegrated) : isVisible || isIntegrated)) {
						integrationSettings.put(key.toString(), settings);
						productDetails.put(productId.toString(), settings);
					}
					else {
						// Integrated products that are not activated keep their details with the activation URL
						if (!isActivatedProduct && isIntegrated) {
							// This recomputes the URL with IS_INTEGRATED false, so an inactive
							// child can point at the parent app's activation page instead of its
							// own server.
							setActivationProductSettings(settings, request);
							productDetails.put(productId.toString(), settings);
						}
					}
				}
			}
			// The child-priority ordering replaces the result only when it produced at least one
			// entry. Otherwise the PRIORITY_ID-keyed map is returned.
			JSONObject childProductDetails = onlyChildProducts ? getProductSettings(productDetails) : new JSONObject();
			if (childProductDetails.length() != 0) {
				integrationSettings = childProductDetails;
			}
		}
		catch (Exception ex) {
			// On any exception the entries collected so far are returned, which may be an empty
			// object.
			out.log(Level.INFO, " ", ex);
		}
		return integrationSettings;
	}

	private static void setActivationProductSettings(JSONObject settings, HttpServletRequest request) {
		settings.put("IS_INTEGRATED", false);
		settings.put("URL", getProductJumpToURL(settings, request)); // NO I18N
	}

	/**
	 * Method to get product settings which are arranged based on ParentProducts Priority
	 */
	public static JSONObject getProductSettings(JSONObject productDetails) {
		JSONObject integrationSettings = new JSONObject();
		try {
			// Moves a PARENT_APP product param into ADSParentProducts and removes the param
			String parentApp = CommonUtil.getProductParamValue("PARENT_APP");
			// One-time migration: the PARENT_APP parameter's product is flagged as parent in
			// ADSParentProducts. Then every ADSProductParams row named PARENT_APP is deleted, so
			// later calls skip this block.
			if (parentApp != null) {
				Criteria criteria = new Criteria(Column.getColumn("ADSParentProducts", "PARENT_PRODUCT_ID"), CommonUtil.getProductId(parentApp), QueryConstants.EQUAL);
				DataObject object = CommonUtil.getPersistence().get("ADSParentProducts", criteria);
				if (!object.isEmpty()) {
					Row row = object.getRow("ADSParentProducts"); // NO I18N
					row.set("IS_PARENT_PRODUCT", true);
					object.updateRow(row);
					CommonUtil.getPersistence().update(object);
					Criteria paramCriteria = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "PARENT_APP", QueryConstants.EQUAL);
					CommonUtil.getPersistence().delete(paramCriteria);
				}
			}
			// Children are read in ascending PRIORITY_ID order, and each child's priority becomes
			// a key pointing at its settings from productDetails. For a child missing from
			// productDetails, put receives null, which in org.json leaves no key.
			Long parentProductId = CommonUtil.getParentProductId();
			Criteria productsCriteria = new Criteria(Column.getColumn("ADSParentProductsVsChildProducts", "PARENT_PRODUCT_ID"), parentProductId, QueryConstants.EQUAL); // NO I18N
			DataObject childProducts = DBUtilHandler.sortRows(Arrays.asList(new String[] { "ADSParentProductsVsChildProducts" }), productsCriteria, "ADSParentProductsVsChildProducts", "PRIORITY_ID", true); // NO // I18N
			if (!childProducts.isEmpty()) {
				for (Iterator iterator = childProducts.getRows("ADSParentProductsVsChildProducts"); iterator.hasNext();) {
					Row childRow = (Row) iterator.next();
					Long childProductId = (Long) childRow.get("CHILD_PRODUCT_ID");
					Long childPriorityId = (Long) childRow.get("PRIORITY_ID"); // NO I18N
					integrationSettings.put(childPriorityId.toString(), (productDetails.has(childProductId.toString()) ? productDetails.get(childProductId.toString()) : null));
				}
				// The parent goes at its APPSPANE_PRODUCT_PRIORITY unless that value is missing or
				// already taken by a child. Then it goes one past the highest child priority. For
				// example, children 1, 2 and 3 with a parameter of "2" place the parent at "4".
				String parentProductPriority = CommonUtil.getProductParamValue(parentProductId, "APPSPANE_PRODUCT_PRIORITY");
				if (parentProductPriority == null || integrationSettings.has(parentProductPriority)) {
					parentProductPriority = String.valueOf(DBUtilHandler.getMaximumValue("ADSParentProductsVsChildProducts", "PRIORITY_ID", productsCriteria) + 1L); // NO I18N
				}
				// The parent appears only if it passed the filters of the calling method and so is
				// present in productDetails.
				JSONObject parentSettings = productDetails.optJSONObject(parentProductId.toString());
				if (parentSettings != null) {
					parentSettings.put("IS_PARENT_PRODUCT", true); // NO I18N
					integrationSettings.put(parentProductPriority, parentSettings);
				}
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, " ", e);
		}
		return integrationSettings;
	}

	public static boolean testConnection(String urlString) {
		try {
			// Only a 503 response counts as down. If the response code cannot be read after a
			// successful connect, the server is still reported as running.
			HttpURLConnection connection = ADSURLConnection.openADSURLConnection(urlString);
			connection.connect();
			try {
				if (connection.getResponseCode() != 503) {
					return true;
				}
				else {
					return false;
				}
			}
			catch (Exception e) {
				out.log(Level.INFO, "Exception in testConnection:" + e.getMessage()); // NOT_TO_BE_TRANSLATED // NO I18N
				return true;
			}
		}
		catch (Exception e) {
			// Server redirect and authentication failure behaviors are handled as Server is running.
			if (e.getMessage() != null && (e.getMessage().contains("Server redirected too many") || e.getMessage().contains("Authentication failure"))) // NOT_TO_BE_TRANSLATED // NO I18N
			{
				return true;
			}
			return false;
		}
	}

	/**
	 * The timeout applies only to connect(). No response is read, so the result is true as soon as
	 * the connection opens within the given milliseconds. The scheduler uses this with 500.
	 */
	public static boolean testConnection(String urlString, int milliSeconds) {
		try {
			URLConnection connection = ADSURLConnection.openADSURLConnection(urlString);
			connection.setConnectTimeout(milliSeconds);
			connection.connect();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Plain TCP check with no HTTP exchange. The socket closes through try-with-resources, and any
	 * failure, including an unresolved host, gives false.
	 */
	public static boolean quickTestConnection(String host, int port, int timeout) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), timeout);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public static boolean testConnection(JSONObject settings, boolean isVersionCompatibleCheck) throws Exception {
		return testConnection(settings, isVersionCompatibleCheck, false);
	}

	public static boolean testConnection(JSONObject settings, boolean isVersionCompatibleCheck, boolean formatDomainUserName) throws Exception {
		try {
			// The URL is built from the protocol, host, port and context fields of the settings.
			String url = CommonUtil.constructURL(settings).toString();
			HttpURLConnection connection = ADSURLConnection.openADSURLConnection(url);
			connection.connect();
			// Starts at 200, so a response code that cannot be read still counts as reachable.
			int responseCode = 200;
			try {
				responseCode = connection.getResponseCode();
			}
			catch (Exception e) {
				out.log(Level.INFO, e.getMessage());
			}
			// 301, 302 and 400 responses are reported as the socket-exception status, not as
			// success.
			if (responseCode == 301 || responseCode == 302 || responseCode == 400) {
				throw new Exception(getErrorObject(SOCKET_EXCEPTION).toString());
			}
			if (!isVersionCompatibleCheck) {
				return true;
			}
			else {
				// Check if the component version compatible or not
				Properties props = new Properties();
				// optString returns "" when a field is absent, so the version check always
				// receives both properties.
				props.put("USERNAME", settings.optString("USERNAME"));
				props.put("PASSWORD", settings.optString("PASSWORD"));
				return VersionManager.isVersionCompatible(settings.getLong("PRODUCT_ID"), new StringBuilder(url), props, formatDomainUserName);
			}
		}
		catch (SSLHandshakeException e) {
			out.log(Level.INFO, "SSL Exception Occurs: " + e); // NO I18N
			throw new Exception(getErrorObject(SSL_HANDSHAKE_EXCEPTION).toString());
		}
		catch (MalformedURLException e) {
			throw new Exception(getErrorObject(MALFORMED_URL_EXCEPTION).toString());
		}
		catch (FileNotFoundException e) {
			throw new Exception(getErrorObject(FILE_NOT_FOUND_EXCEPTION).toString());
		}
		catch (ConnectException e) {
			throw new Exception(getErrorObject(CONNECT_EXCEPTION).toString());
		}
		catch (UnknownHostException e) {
			throw new Exception(getErrorObject(UNKNOWN_HOST_EXCEPTION).toString());
		}
		catch (SocketException e) {
			throw new Exception(getErrorObject(SOCKET_EXCEPTION).toString());
		}
		catch (IOException e) {
			// A hostname mismatch is reported as the SSL status. Any other SSLException becomes
			// the socket status, and every remaining IOException becomes the unknown-host status.
			if (e.getMessage() != null && e.getMessage().contains("HTTPS hostname wrong")) { // NO I18N
				out.log(Level.INFO, e.getMessage());
				throw new Exception(getErrorObject(SSL_HANDSHAKE_EXCEPTION).toString());
			}
			else if (e instanceof SSLException) {
				// Any other SSLException is reported as server not running.
				throw new Exception(getErrorObject(SOCKET_EXCEPTION).toString());
			}
			out.log(Level.INFO, e.getMessage());
			throw new Exception(getErrorObject(UNKNOWN_HOST_EXCEPTION).toString());
		}
		catch (Exception e) {
			out.log(Level.INFO, e.getMessage());
			// Rethrows with the same message, so the status JSON thrown for 301/302/400 reaches
			// callers unchanged. Plain messages from the version check also pass through as they
			// are.
			throw new Exception(e.getMessage());
		}
	}

	public static JSONObject getConnectionStatus(JSONObject settings, boolean isVersionCompatibleCheck) {
		JSONObject response = new JSONObject();
		try {
			response.put("STATUS", testConnection(settings, isVersionCompatibleCheck)); // NO I18N
		}
		catch (Exception e) {
			response.put("STATUS", false); // NO I18N
			try {
				// Status messages are resource keys inside the JSON text of the exception message.
				// When the message is not JSON, the raw text is used as ERROR_MESSAGE.
				response.put("ERROR_MESSAGE", new JSONObject(e.getMessage()).optString("STATUS_MESSAGE")); // NO I18N
			}
			catch (Exception ee) {
				// Message is not a status object
				response.put("ERROR_MESSAGE", e.getMessage()); // NO I18N
			}
		}
		return response;
	}

	public static String getProductJumpToURL(JSONObject settings) {
		return getProductJumpToURL(settings, null);
	}

	public static String getProductJumpToURL(JSONObject settings, HttpServletRequest request) {
		StringBuilder url = new StringBuilder();
		try {
			// Three cases: an integrated product uses its stored server, adjusted for reverse
			// proxy and gateway requests. A non-integrated product with a request goes through the
			// parent app, a promotional link or the current server. With no request and no
			// integration, only TARGET "_blank" is written and "" is returned.
			String productName = CommonUtil.getProductName();
			String protocol = null, host = null;
			String context = null;
			String proURL = null;
			String target = "_blank"; // NO I18N
			String parentAppName = null, isCustomApp = null;
			int port = 0;
			// If the product is integrated.
			if (settings.has("IS_INTEGRATED") && (Boolean) settings.get("IS_INTEGRATED")) {
				protocol = settings.optString("PROTOCOL", null);
				host = settings.optString("HOST", null);
				port = settings.getInt("PORT");
				context = settings.optString("CONTEXT", null);

				// handling the case if the request goes to reverse proxy
				if (request != null) {
					// Requests carrying the accessGateway header always get an HTTPS link.
					boolean isRequestFromAccessGateway = request.getHeader("accessGateway") != null;
					if (isRequestFromAccessGateway) {
						protocol = "HTTPS";
					}
					JSONObject reverseProxyDetails = ReverseProxyHandler.getReverseProxyDetails(settings.optString("PRODUCT_ID", null), protocol); // NO I18N
					if (ReverseProxyHandler.isRequestFromReverseProxy(request)) {
						proURL = "?ignoreReferer=true";
					}
					// When reverse-proxy details with a PORT exist and the request did not come
					// through the proxy, the link is rewritten to point at the proxy.
					if (reverseProxyDetails != null && reverseProxyDetails.has("PORT") && !ReverseProxyHandler.isRequestFromReverseProxy(request)) {
						// fetching details of reverse proxy from db and setting its details
						protocol = reverseProxyDetails.optString("PROTOCOL", null); // NO I18N
						host = request.getServerName();
						if (isRequestFromAccessGateway) {
							host = (ProxyUtil.getReqURL(request)).getHost();
						}
						port = reverseProxyDetails.getInt("PORT");
						context = reverseProxyDetails.optString("CONTEXT", context);
						proURL = "?ignoreReferer=true";
						if (ADSObjectBuilder.getClusterAdapter() != null && ADSObjectBuilder.getClusterAdapter().isStandAloneReverseProxyEnabled() && (!(isRequestFromAccessGateway))) {
							// Access URLs have the form "host:port". For example, "h:9443" sets
							// the host to h, and sets the port to 9443 only when the proxy details
							// have a CONTEXT.
							JSONArray standAloneReverseProxyAccessHosts = ADSObjectBuilder.getClusterAdapter().getAllStandAloneReverseProxyAccessURLs();
							if (reverseProxyDetails.has("CONTEXT")) {
								port = Integer.parseInt((standAloneReverseProxyAccessHosts.getString(0)).split(":")[1]);
							}
							host = standAloneReverseProxyAccessHosts.getString(0).split(":")[0];
						}
					}
					// handling case when the request goes to reverse proxy from accessGateway with http/https or nginx mode and here the reverseproxy port should be fetched from db and
					// set
					else if (isRequestFromAccessGateway && reverseProxyDetails != null && reverseProxyDetails.has("PORT")) {
						// Gateway requests take their host, and their port when a CONTEXT is
						// configured, from the request URL seen by the gateway.
						if (reverseProxyDetails.has("CONTEXT")) {
							port = (ProxyUtil.getReqURL(request)).getPort();
							context = reverseProxyDetails.optString("CONTEXT");
						}
						host = (ProxyUtil.getReqURL(request)).getHost();
					}
				}
			}
			else if (request != null) {
				isCustomApp = settings.optString("IS_CUSTOM_APP", null);
				parentAppName = AppsPaneHandler.getParentApp();
				JSONObject productSettings = getProductSettings(parentAppName);
				boolean isInsideAppspane = Boolean.parseBoolean(request.getParameter("IS_INSIDE_APPSPANE")); // NO I18N
				ADSResourceBundle rb = I18N.getInstance().getBundle(request);
				// Caller is not the parent product, parent app is integrated and apps pane is in use
				if (!CommonUtil.isParentProduct() && CommonUtil.isProductIntegrated(parentAppName) && (AppsPaneHandler.isSingleConsoleEnabled() || isInsideAppspane) && isCustomApp.equals(String.valueOf(false))
						&& !productName.equals(settings.optString("PRODUCT_NAME", null))) // NO I18N
				{
					Long parentProductId = CommonUtil.getProductId(parentAppName);
					// handling JumpTo feature for child products of Parent Product
					if (CommonUtil.hasParentProductEntry(parentProductId) && (!CommonUtil.isChildProduct(parentProductId, settings.optLong("PRODUCT_ID")))) {
						url.append(rb.getString(getJumpToPromotionalParam(Long.valueOf(settings.getLong("PRODUCT_ID")), "PROMOTIONAL_LEARN_MORE_LINK"))); // NO I18N
						settings.put("ON_CLICK_ACTION", "OPEN_URL"); // NO I18N
					}
					else {
						// Each entry of the parent's settings overwrites protocol, host and port,
						// so the values of the last entry are used.
						for (Iterator it = productSettings.keys(); it.hasNext();) {
							String key = (String) it.next();
							JSONObject parentSettings = productSettings.getJSONObject(key);
							protocol = (String) parentSettings.get("PROTOCOL"); // NO I18N
							host = (String) parentSettings.get("HOST"); // NO I18N
							port = parentSettings.getInt("PORT");

							// If Product is not activated then redirect the URL to Parent App activation URL
							if (settings.has("IS_PRODUCT_ACTIVATED") && !settings.getBoolean("IS_PRODUCT_ACTIVATED")) {
								proURL = CommonUtil.getProductParamValue("PARENT_ACTIVATION_URL");
								proURL += settings.getString("PRODUCT_NAME"); // NO I18N
							}
							else {
								proURL = CommonUtil.getProductParamValue("PARENT_JUMPTO_URL");
								proURL += settings.optString("DISPLAY_NAME", null); // NO I18N
							}

							if (ReverseProxyHandler.isRequestFromReverseProxy(request)) {
								// The ignoreReferer flag is inserted before any fragment. For
								// example, "/a#b" becomes "/a?ignoreReferer=true#b", and "/a?x=1"
								// becomes "/a?x=1&ignoreReferer=true".
								String[] splitURL = proURL.split("#"); // NO I18N
								String urlPart = splitURL[0];
								String hashPart = splitURL.length == 2 ? "#" + splitURL[1] : "";
								urlPart += urlPart.contains("?") ? "&" + "ignoreReferer=true" : "?" + "ignoreReferer=true"; // NO I18N
								proURL = urlPart + hashPart;
							}
							// Links through the parent app get an empty TARGET instead of
							// "_blank".
							target = "";
						}
					}
				}
				else {
					String jumptoPromotionURL = getJumpToPromotionalParam(Long.valueOf(settings.getLong("PRODUCT_ID")), "PROMOTIONAL_LEARN_MORE_LINK"); // NO I18N
					// JUMPTO_URL is read only for the parent product or when no promotional link
					// exists. If it is still null and the target is another product, the
					// translated promotional link is used.
					if (CommonUtil.isParentProduct() || jumptoPromotionURL == null) {
						proURL = CommonUtil.getProductParamValue(Long.valueOf(settings.optLong("PRODUCT_ID")), "JUMPTO_URL");
					}
					if ((proURL == null) && (!productName.equals(settings.optString("PRODUCT_NAME", null)))) // NO I18N
					{
						url.append(rb.getString(jumptoPromotionURL));
						settings.put("ON_CLICK_ACTION", "OPEN_URL"); // NO I18N
					}
					else {
						URL reqURL = ProxyUtil.getReqURL(request);
						if (protocol == null) {
							// protocol is always null on this path, so it comes from the URL of
							// the request.
							protocol = reqURL.getProtocol();
						}
						host = reqURL.getHost();
						port = reqURL.getPort();

						// handling for reverse proxy
						if (CommonUtil.isRequestFromReverseProxy(request)) {
							// Behind a reverse proxy the context comes from the ProductContext
							// header, not from the servlet context path.
							context = request.getHeader("ProductContext");
						}
						else {
							context = request.getContextPath();
						}

						// The derived server is written back into the settings, so later readers
						// of these settings see the same protocol, host and port.
						settings.put("PROTOCOL", protocol); // NO I18N
						settings.put("HOST", host); // NO I18N
						settings.put("PORT", port); // NO I18N

						// The current product opens in the same window and is marked as
						// integrated.
						if (productName.equals(settings.optString("PRODUCT_NAME", null))) // NO I18N
						{
							target = "_self"; // NO I18N
							settings.put("IS_INTEGRATED", true); // NO I18N
						}
					}
				}
			}
			// Create the URL object only when the settings has protocol.
			settings.put("TARGET", target); // NO I18N
			// Without a protocol, url keeps either the promotional link text or stays empty.
			if (protocol != null) {
				url = CommonUtil.constructURL(protocol, host, port, context, proURL);
			}
		}
		catch (Exception e) {
			// Failures are only logged. The settings may already be partly updated, and the URL
			// text built so far is returned.
			out.log(Level.INFO, e.getMessage());
		}
		return url.toString();
	}

	public static void addSettings(JSONObject productSettings) {
		try {
			DataObject dO = CommonUtil.getPersistence().constructDataObject();

			Long productId = null;
			// Without PRODUCT_ID, a new ADSProducts row is added first and its PRODUCT_ID is read
			// back from the row. That value keys the details row, so both rows are written in one
			// update.
			if (!productSettings.has("PRODUCT_ID")) {
				Row proRow = new Row("ADSProducts");
				List<String> columns = proRow.getColumns();
				for (String col : columns) {
					if (productSettings.has(col)) {
						// Values are copied as strings and converted to each column's type. Only
						// columns present in productSettings are set.
						proRow.set(col, MetaDataUtil.convert(productSettings.optString(col, null), proRow.getColumnType(col)));
					}
				}
				dO.addRow(proRow);
				productId = (Long) proRow.get("PRODUCT_ID"); // NO I18N
			}
			else {
				productId = productSettings.getLong("PRODUCT_ID"); // NO I18N
			}
			Row detRow = new Row("ADSProductDetails"); // NO I18N
			detRow.set("PRODUCT_ID", productId); // NO I18N
			List<String> columns = detRow.getColumns();
			for (String col : columns) {
				if (productSettings.has(col)) {
					detRow.set(col, MetaDataUtil.convert(productSettings.optString(col, null), detRow.getColumnType(col)));
				}
			}
			dO.addRow(detRow);
			CommonUtil.getPersistence().update(dO);
		}
		catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
		}
	}

	public static void updateSettings(JSONObject productSettings) {
		try {
			// PRODUCT_ID is required. Without it getLong throws, and the catch below logs the
			// error and nothing is written.
			Long productId = productSettings.getLong("PRODUCT_ID");
			Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSProductDetails", c);
			/* row is empty when the product is not saved */
			Row row = dO.isEmpty() ? new Row("ADSProductDetails") : dO.getRow("ADSProductDetails");// NO I18N
			List<String> columns = row.getColumns();
			for (String col : columns) {
				if (productSettings.has(col)) {
					row.set(col, MetaDataUtil.convert(productSettings.optString(col, null), row.getColumnType(col)));
				}
			}
			if (dO.isEmpty()) {
				dO.addRow(row);
			}
			else {
				dO.updateRow(row);
			}
			CommonUtil.getPersistence().update(dO);
		}
		catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
		}
	}

	public static JSONObject updateCustomProducts(JSONObject productSettings) throws Exception {
		try {
			DataObject dO = null;
			Long productId = productSettings.has("PRODUCT_ID") ? productSettings.getLong("PRODUCT_ID") : null;
			if (productId == null) {
				dO = CommonUtil.getPersistence().constructDataObject();
			}
			else {
				Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
				// Only custom-app rows match. An id that matches no custom app leaves dO empty,
				// and a new row is created.
				c = c.and(new Criteria(Column.getColumn("ADSProducts", "IS_CUSTOM_APP"), true, QueryConstants.EQUAL));
				dO = CommonUtil.getPersistence().get("ADSProducts", c);
				// A missing or "myapp" ICON_STYLE is replaced with "", which the column copy below
				// skips as empty. So the stored icon is kept, and oldImage stays "".
				if (productSettings.optString("ICON_STYLE", "myapp").equalsIgnoreCase("myapp")) {
					productSettings.put("ICON_STYLE", ""); // NO I18N
				}
			}
			Row row = dO.isEmpty() ? new Row("ADSProducts") : dO.getRow("ADSProducts"); // NO I18N
			List<String> columns = row.getColumns();
			String oldImage = "";
			for (String col : columns) {
				// Empty values are skipped, so this method cannot clear a column. The previous
				// ICON_STYLE is captured before it is overwritten, and that old logo is removed
				// after the update.
				if (productSettings.has(col) && !StrUtil.isEmpty(productSettings.optString(col))) {
					if (col.equalsIgnoreCase("ICON_STYLE")) {
						oldImage = row.get("ICON_STYLE") != null ? (String) row.get("ICON_STYLE") : ""; // NO I18N
					}
					row.set(col, MetaDataUtil.convert(productSettings.optString(col), row.getColumnType(col)));
				}
			}
			if (dO.isEmpty()) {
				dO.addRow(row);
			}
			else {
				dO.updateRow(row);
			}
			CommonUtil.getPersistence().update(dO);
			productSettings.put("PRODUCT_ID", (Long) row.get("PRODUCT_ID")); // NO I18N
			IntegrationHandler.removeCustomLogo(oldImage);
			return productSettings;
		}
		catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
			// Any failure is reported to callers as this resource key.
			throw new Exception("ads.admin.integration_settings.custom_integ_unexpected");
		}
	}

	public static void removeSettings(String productName) {
		removeSettings(CommonUtil.getProductId(productName));
	}

	public static void removeSettings(Long productId) {
		try {
			// Deletes the product's feature rows and detail rows. The ADSProducts row stays, so
			// the product still exists but is no longer integrated.
			Criteria crit = new Criteria(Column.getColumn("ADSFeatures", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(crit);
			Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(c);
		}
		catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
		}
	}

	public static JSONObject getProductStatus(String productName) {
		return getProductStatus(productName, false);
	}

	public static JSONObject getProductStatus(String productName, boolean doVersionCheck) {
		// Supports only a single product.
		JSONObject productStatus = null;
		try {
			JSONObject temp = getProductSettings(productName);
			// Takes the first entry of the result. When no product matches, names() is null, the
			// outer catch logs the error and null is returned.
			JSONObject settings = temp.getJSONObject(temp.names().optString(0, null));

			if (!settings.has("IS_INTEGRATED") || !settings.getBoolean("IS_INTEGRATED")) {
				productStatus = getErrorObject(JumpToHandler.NOT_INTEGRATED);
				return productStatus;
			}

			// If Product Server is not running, Get User friendly Severe error message
			// Default Set : Server is Running. If testConnection success
			// else [Exception Occurred - Severe] - return message for exception
			try {
				JumpToHandler.testConnection(settings, doVersionCheck);
				productStatus = JumpToHandler.getErrorObject(JumpToHandler.SERVER_RUNNING);
			}
			catch (Exception e) {
				out.log(Level.INFO, "Error in Get Product Status testConnection:" + e.getMessage()); // NOT_TO_BE_TRANSLATED // NO I18N
				// Parses the status JSON carried in the exception message. A plain-text message
				// makes this parse throw, which the outer catch logs, leaving the result null.
				productStatus = new JSONObject(e.getMessage());
			}

		}
		catch (Exception e) {
			out.log(Level.INFO, "Error in Get Product Status:" + e.getMessage()); // NOT_TO_BE_TRANSLATED // NO I18N
		}
		return productStatus;
	}

	/**
	 * Each known code maps to a severity key and a message key for translation. Any other code
	 * returns null.
	 */
	public static JSONObject getErrorObject(String errorCode) {
		try {
			if (errorCode.equals(JumpToHandler.SERVER_RUNNING)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.success", "ads.admin.integration_settings.message.server_up_running", errorCode); // NO I18N
			}
			else if (errorCode.equals(JumpToHandler.NOT_INTEGRATED)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.product_not_integrated", errorCode); // NO I18N
			}
			else if (errorCode.equals(JumpToHandler.CONNECT_EXCEPTION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.connect_refused", errorCode); // NO I18N
			}
			else if (errorCode.equals(JumpToHandler.UNKNOWN_HOST_EXCEPTION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.unknown_host", errorCode); // NO I18N
			}
			else if (errorCode.equals(JumpToHandler.FILE_NOT_FOUND_EXCEPTION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.context", errorCode); // NO I18N
			}
			else if (errorCode.equals(JumpToHandler.MALFORMED_URL_EXCEPTION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.url_error", errorCode); // NO I18N
			}
			else if (errorCode.equals(JumpToHandler.SSL_HANDSHAKE_EXCEPTION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.unsupported_protocol", errorCode); // NO I18N
			}
			else if (errorCode.equals(JumpToHandler.SOCKET_EXCEPTION)) {
				return getFormattedStatus("ads.admin.integration_settings.severity.severe", "ads.admin.integration_settings.message.socket_exception", errorCode); // NO I18N
			}
			else {
				return null;
			}
		}
		catch (Exception e) {
			out.log(Level.FINE, " ", e.getMessage());
			return null;
		}
	}

	private static JSONObject getFormattedStatus(String severity, String statusMsg, String errorCode) {
		JSONObject props = new JSONObject();
		try {
			props.put("SEVERITY", severity); // NO I18N
			props.put("STATUS_MESSAGE", statusMsg); // NO I18N
			props.put("ERROR_CODE", errorCode); // NO I18N
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return props;
	}

	public static JSONArray getProductInfos(JSONArray integratedProducts) {
		try {
			// Product-info entries missing from the settings are copied in place, and the same
			// array is returned. optJSONObject gives null for values that are not objects, and put
			// with null adds nothing, so only object-valued entries are copied.
			for (int i = 0; i < integratedProducts.length(); i++) {
				JSONObject settings = integratedProducts.getJSONObject(i);
				Long productId = settings.getLong("PRODUCT_ID");
				JSONObject productInfoObject = CommonUtil.getProductInfo(productId);
				for (Iterator iterator = productInfoObject.keys(); iterator.hasNext();) {
					String key = iterator.next().toString();
					if (!settings.has(key)) {
						settings.put(key, (productInfoObject).optJSONObject(key));
					}
				}
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "Exception in getProductInfos" + e.getMessage()); // NOT_TO_BE_TRANSLATED // NO I18N
		}
		return integratedProducts;
	}

	public static JSONArray getProductAttribute(boolean onlyIntegrated, String attribute, boolean skipClusterEnabled) {
		JSONArray retArr = new JSONArray();
		try {
			JSONArray prodList = getProductAttribute(onlyIntegrated, attribute);
			// For each tag, the product's install location is found through its GUID, and its
			// product_detail.conf is read. Tags whose IS_CLUSTER_ENABLED is "true" are dropped,
			// and empty tags are skipped.
			if (skipClusterEnabled) {
				for (int i = 0; i < prodList.length(); i++) {
					String tagName = prodList.optString(i);
					if (!StrUtil.isEmpty(tagName)) {
						String guid = CommonUtil.getProductInfoDetails(CommonUtil.getProductIdByTagName(tagName), "GUID");
						String installLocation = RegistryUtil.getInstalledLocation(guid);
						String isClusterEnabled = StartupUtil.getProductDetails("IS_CLUSTER_ENABLED", installLocation + File.separator + "conf" + File.separator + "product_detail.conf"); // NO I18N
						if (!("true".equalsIgnoreCase(isClusterEnabled))) {
							retArr.put(tagName);
						}
					}
				}
			}
			else {
				retArr = prodList;
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "", e);
		}
		return retArr;
	}

	public static JSONArray getProductAttribute(boolean onlyIntegrated, String attribute) {
		return getProductAttribute(onlyIntegrated, true, attribute);
	}

	public static JSONArray getProductAttribute(boolean onlyIntegrated, boolean onlySameHost, String attribute) {
		JSONArray productList = new JSONArray();
		try {
			// The priority-keyed settings, with the current product excluded, are turned into an
			// array and enriched with product info before filtering.
			JSONArray integratedProducts = JSONUtil.sortJSONArray(getProductSettingsWOP());
			integratedProducts = getProductInfos(integratedProducts);
			for (int i = 0; i < integratedProducts.length(); i++) {
				JSONObject settings = integratedProducts.getJSONObject(i);
				// Remotely hosted products are skipped when onlySameHost is set. Only products
				// that have the attribute are collected, and only integrated ones when
				// onlyIntegrated is set.
				if ((!onlySameHost || !settings.optString("IS_REMOTELY_HOSTED").equalsIgnoreCase("true")) && settings.has(attribute)){ // NO I18N
					if (onlyIntegrated) {
						if (settings.has("IS_INTEGRATED") && settings.getBoolean("IS_INTEGRATED")) {
							productList.put(settings.optString(attribute, null));
						}
					}
					else {
						productList.put(settings.optString(attribute, null));
					}
				}
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "Exception in getIntegratedProductsAttribute" + e.getMessage()); // NOT_TO_BE_TRANSLATED // NO I18N
		}
		return productList;
	}

	public static JSONArray getProductAttributes(boolean onlyIntegrated, List<String> attributes) {
		return getProductAttributes(onlyIntegrated, true, attributes); // NO I18N
	}

	public static JSONArray getProductAttributes(boolean onlyIntegrated, boolean onlySameHost, List<String> attributes) {
		JSONArray productList = new JSONArray();
		try {
			JSONArray integratedProducts = JSONUtil.sortJSONArray(getProductSettingsWOP());
			integratedProducts = getProductInfos(integratedProducts);
			for (int i = 0; i < integratedProducts.length(); i++) {
				JSONObject settings = integratedProducts.getJSONObject(i);
				if (!onlySameHost || !settings.optString("IS_REMOTELY_HOSTED").equalsIgnoreCase("true")) { // NO I18N
					// In a cluster, products whose HOST is not this node are skipped when
					// onlySameHost is set.
					if (onlySameHost) {
						ClusterAdapter clusterAdapter = ObjectFactory.getClusterAdapter();
						if (clusterAdapter != null && clusterAdapter.isClusteringEnabled()) {
							String host = settings.optString("HOST", null);
							if (host != null && !CommonUtil.isSameHost(host)) {
								continue;
							}
						}
					}
					// A product is treated as activated when IS_ACTIVATED is absent.
					if (!(settings.has("IS_ACTIVATED")) || settings.optBoolean("IS_ACTIVATED", false)) { // NO I18N
						JSONObject currentProduct = new JSONObject();
						for (String attribute : attributes) {
							if (settings.has(attribute)) {
								// With onlyIntegrated set, a non-integrated product collects no
								// attributes and is dropped by the length check below.
								if (onlyIntegrated) {
									if (settings.has("IS_INTEGRATED") && settings.getBoolean("IS_INTEGRATED")) { // NO I18N
										currentProduct.put(attribute, settings.optString(attribute, null));
									}
								}
								else {
									currentProduct.put(attribute, settings.optString(attribute, null));
								}
							}
						}
						// Only add the product when at least one attribute was collected.
						if (currentProduct.length() > 0) {
							productList.put(currentProduct);
						}
					}
				}
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "Exception in getIntegratedProductDetails :: ", e);
		}
		return productList;
	}

	public static JSONArray getProductsGUID(JSONArray productList) {
		JSONArray productDetailsList = new JSONArray();
		if (productList != null && productList.length() > 0) {
			try {
				for (int index = 0; index < productList.length(); index++) {
					JSONObject productdetails = new JSONObject();
					Object currentObj = productList.get(index);
					// Object entries get a GUID added in place, and the input array itself is
					// returned. String entries are tag names, which become new objects holding
					// TAG_NAME and GUID.
					if (currentObj instanceof JSONObject) {
						String productTagName = ((JSONObject) productList.get(index)).optString("TAG_NAME", null); // NO I18N
						((JSONObject) productList.get(index)).put("GUID", CommonUtil.getProductInfoDetails(CommonUtil.getProductIdByTagName(productTagName), "GUID"));
						productDetailsList = productList;
					}
					else {
						productdetails.put("TAG_NAME", productList.optString(index)); // NO I18N
						productdetails.put("GUID", CommonUtil.getProductInfoDetails(CommonUtil.getProductIdByTagName(productList.optString(index)), "GUID"));
						productDetailsList.put(productdetails);
					}
				}
			}
			catch (Exception e) {
				out.log(Level.INFO, "Exception in getProductsGUID  : " + e); // NOT_TO_BE_TRANSLATED // NO I18N
			}
		}
		return productDetailsList;
	}

	public static void initProductStatusListener() {
		// Each call schedules another repeating status task and registers another shutdown hook.
		startScheduleThread();
		// Terminate the Server Status Thread while exiting from ADS.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

			@Override
			public void run() {
				out.log(Level.INFO, "Shutting down test connection threads."); // NOT_TO_BE_TRANSLATED // NO I18N
				executor.shutdown();
				scheduleThread.shutdown();
				try {
					// The probe pool gets five seconds to finish. The finally block then forces
					// both executors down whatever the outcome.
					if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
						out.log(Level.INFO, "Server Status Scheduler Thread did not terminate in expected time"); // NOT_TO_BE_TRANSLATED // NO I18N
						executor.shutdownNow();
						scheduleThread.shutdownNow();
					}
				}
				catch (InterruptedException ex) {
					out.log(Level.INFO, "Scheduler Termination interrupted."); // NOT_TO_BE_TRANSLATED // NO I18N
				}
				finally {
					executor.shutdownNow();
					scheduleThread.shutdownNow();
				}
				out.log(Level.INFO, "Shutdown Completed"); // NOT_TO_BE_TRANSLATED // NO I18N
			}
		}));
	}

	public static JSONObject getTestConnectionData() throws JSONException {
		// Records the current product as running in the shared statusObj and returns that same
		// object. So the product serving the request always appears as "true".
		return statusObj.put(CommonUtil.getProductTagName(), "true");
	}

	public static boolean isProductRunning(Long productId) throws JSONException {
		String productTagName = CommonUtil.getProductTagName(productId);
		JSONObject statusObject = getTestConnectionData();
		// A cached scheduler result is used when one exists. Otherwise the product URL is tested
		// live, which blocks until the connection attempt ends.
		if (!(statusObject.isEmpty()) && statusObject.has(productTagName)) {
			return statusObject.getBoolean(CommonUtil.getProductTagName(productId));
		}
		else {
			return JumpToHandler.testConnection(CommonUtil.getProductURL(productId));
		}
	}

	public static boolean hasStatusChanged(JSONObject clientStatus) throws JSONException {

		boolean hasChanged = false;
		JSONObject serverStatus = getTestConnectionData();
		// A different number of entries counts as changed. With equal sizes, a shared key whose
		// values differ ignoring case returns true at once, and keys found only on the client are
		// not compared.
		if (clientStatus.length() == serverStatus.length()) {
			for (Iterator it = clientStatus.keys(); it.hasNext();) {

				String key = (String) it.next();
				if (serverStatus.has(key)) {
					if (!(serverStatus.optString(key).equalsIgnoreCase(clientStatus.optString(key, null)))) {
						return true;
					}
				}
			}

		}
		else {
			hasChanged = true;
		}
		return hasChanged;
	}

	public static void createProductURLs() {
		// Starts from the integrated product URLs, then adds a master and a slave URL for each HA
		// configuration row.
		urlObj = IntegrationUtil.getIntergatedProductsURL();
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSHAConfiguration", (Criteria) null);
			if (!dataObject.isEmpty()) {
				for (Iterator it = dataObject.getRows("ADSHAConfiguration"); it.hasNext();) // NO I18N
				{
					Row row = (Row) it.next();
					Long productId = (Long) row.get("PRODUCT_ID");
					String productName = CommonUtil.getProductName(productId.toString());
					String tagName = CommonUtil.getProductTagName(productId);
					JSONObject productSettings = getProductSettings(productName);
					JSONObject settings = productSettings.getJSONObject(productSettings.names().optString(0, null));
					String protocol = null;
					int port = 0;
					// For the product itself, protocol and port come from its own
					// product_detail.conf under server.home. Other products take them from their
					// stored settings.
					if (productId.intValue() == CommonUtil.getProductId().intValue()) // If the product is self
					{
						String confFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "product_detail.conf";
						Properties props = StartupUtil.getProperties(confFile);
						protocol = props.getProperty("PROTOCOL");
						port = Integer.parseInt(props.getProperty("PORT"));
					}
					else {
						protocol = settings.optString("PROTOCOL", null);
						port = settings.getInt("PORT");
					}
					String masterURL = CommonUtil.constructURL(protocol, (String) row.get("MASTER_SERVER_NAME"), port).toString();
					String slaveURL = CommonUtil.constructURL(protocol, (String) row.get("SLAVE_SERVER_NAME"), port).toString();

					// Example: tag T gives the keys "T_MASTER_URL" and "T_SLAVE_URL", and both use
					// the same protocol and port.
					urlObj.put(tagName + "_MASTER_URL", masterURL); // NO I18N
					urlObj.put(tagName + "_SLAVE_URL", slaveURL); // NO I18N
				}
			}
		}
		catch (Exception e) {
			// A failure keeps the base URLs and any HA entries already added.
			out.log(Level.INFO, "Exception occured while creating Products URL " + e.getMessage());
		}
	}

	private static void startScheduleThread() {
		// The first run starts at once, then a run starts every five seconds. Each run submits one
		// probe per key, collects the same number of results, and only then publishes them.
		scheduleThread.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				// Adding ADSHAConfiguration details in urlObj if products are added afresh in HA Supported Mode
				JumpToHandler.createProductURLs();
				for (Iterator<?> keys = urlObj.keys(); keys.hasNext();) {
					try {
						final String key = (String) keys.next();
						final String url = urlObj.optString(key);
						if (url != null) {
							connectionResult.submit(new Callable<JSONObject>() {
								@Override
								public JSONObject call() throws JSONException {
									// true for server running
									JSONObject connectionStatus = new JSONObject();
									// Each probe uses a 500 ms connect timeout, and its result is
									// a one-key object.
									return connectionStatus.put(key, testConnection(url, 500));
								}
							});
						}
					}
					catch (Exception ex) {
						out.log(Level.INFO, "Exception occured while fetching sevrer URL : " + ex.getMessage());
					}
				}
				// Get the result as soon as the thread is completed
				JSONObject temp = new JSONObject();
				// One result is taken per key. take() blocks until some probe finishes, in
				// whatever order they complete.
				for (int i = 0; i < urlObj.length(); i++) {
					try {
						Future<JSONObject> future = connectionResult.take();
						JSONObject result = future.get();
						String key = (String) (result.keys()).next();
						temp.put(key, result.optString(key, null));
					}
					catch (Exception e) {
						out.log(Level.INFO, "Exception occured during result Execution: " + e.getMessage());
					}
				}
				// This must run before statusObj is replaced, because it compares the new results
				// with the previous ones.
				handleComponentStartup(temp);
				statusObj = temp;
			}
		}, 0, 5, TimeUnit.SECONDS);
	}

	private static void handleComponentStartup(JSONObject temp) {
		try {
			ProductAdapter adapter = (ProductAdapter) ObjectFactory.getInstance().getImpl("PRODUCT_ADAPTER"); // NO I18N
			// Picks products whose status went from "false" to "true". Products absent from the
			// previous map read as "", so they do not count as newly started.
			List<String> productsTurnedOn = StreamSupport.stream(Spliterators.spliteratorUnknownSize(temp.keys(), 0), false).filter(product -> ("true".equalsIgnoreCase(temp.optString(product)) && ("false".equalsIgnoreCase(statusObj.optString(product))))) // NO I18N
					.collect(Collectors.toList());
			if (!(productsTurnedOn.isEmpty())) {
				// The adapter runs asynchronously, so the status round is not held up by component
				// startup.
				CompletableFuture.runAsync(() -> {
					adapter.handleComponentStartup(productsTurnedOn);
				});
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "Exception in handleComponentStartup: ", e); // NO I18N
		}
	}

	public static ArrayList<String> getCertificateHostNames(JSONObject certDetails) {
		ArrayList<String> hostNames = new ArrayList<String>();
		try {
			// Each SAN entry is a list of a type and a value. Values whose type equals 2 are
			// collected.
			Collection sans = (Collection) certDetails.opt("SAN");
			if (sans != null && !sans.isEmpty()) {
				for (Iterator itr = sans.iterator(); itr.hasNext();) {
					List list = (List) itr.next();
					Integer val = (Integer) list.get(0);
					if (val == 2) {
						String sanDnsName = (String) list.get(1);
						hostNames.add(sanDnsName);
					}
				}
			}
			// The CN is always appended last, and it is appended as null when absent.
			hostNames.add(certDetails.optString("CN", null));
		}
		catch (Exception e) {
			out.log(Level.INFO, "Exception in getCertificateHostNames : " + e.getMessage());
		}
		return hostNames;
	}

	public static boolean isProductActivated(Long pId) {
		boolean status = true;
		Criteria cri = new Criteria(Column.getColumn("ADSProductInfos", "PRODUCT_ID"), pId, QueryConstants.EQUAL); // NO I18N
		try {
			DataObject dO = CommonUtil.getPersistence().get("ADSProductInfos", cri);
			// Returns true when the lookup fails with DataAccessException.
			status = (Boolean) dO.getFirstValue("ADSProductInfos", "IS_ACTIVATED");
		}
		catch (DataAccessException e) {
			out.log(Level.INFO, "Exception in isProductActivated" + e.getMessage());
		}
		return status;
	}

	public static boolean checkHostName(ArrayList<String> certHostNames, String hostName) {
		boolean flag = false;
		for (String s : certHostNames) {
			// Exact match ignoring case, with no wildcard expansion. isWildCardCertificate covers
			// "*." entries separately.
			if (s.equalsIgnoreCase(hostName)) {
				flag = true;
			}
		}
		return flag;
	}

	public static boolean isRemotelyHostedProduct(String productName) {
		boolean status = false;
		try {
			// True only when the product's details row has IS_REMOTELY_HOSTED set to true.
			Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), CommonUtil.getProductId(productName), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSProductDetails", "IS_REMOTELY_HOSTED"), true, QueryConstants.EQUAL));
			DataObject dataobject = CommonUtil.getPersistence().get("ADSProductDetails", criteria);
			if (!dataobject.isEmpty()) {
				status = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	public static JSONArray getIntegratedProductsStatus(JSONArray integratedProductsArray) {
		try {
			String arrowClass = null;
			for (int i = 0; i < integratedProductsArray.length(); i++) {
				JSONObject json = integratedProductsArray.getJSONObject(i);
				// Only entries that have IS_INTEGRATED are tested, even when its value is false.
				// The tests run one after another on the calling thread.
				if (json.has("IS_INTEGRATED")) {
					try {
						JumpToHandler.testConnection(json, false);
						arrowClass = "up"; // NO I18N
					}
					catch (Exception e) {
						arrowClass = "down"; // NO I18N
					}
					// SERVER_STATUS is "up" when testConnection returned without throwing and
					// "down" otherwise. TARGET defaults to "".
					json.put("SERVER_STATUS", arrowClass); // NO I18N
					json.put("TARGET", json.optString("TARGET", ""));
					integratedProductsArray.put(i, json);
				}
			}
		}
		catch (Exception e) {
			out.log(Level.FINE, " ", e.getMessage());
		}
		return integratedProductsArray;
	}

	public static JSONArray getPromotionalProducts() {
		return getPromotionalProducts(null);
	}

	public static JSONArray getPromotionalProducts(HttpServletRequest request) {
		JSONArray products = new JSONArray();
		try {
			ADSResourceBundle rb;
			if (request != null) {
				rb = I18N.getInstance().getBundle(request);
			}
			else {
				rb = I18N.getInstance().getBundle();
			}
			// Promotion rows are read in ascending PROMOTIONAL_PRIORITY_ID order together with
			// their category rows.
			DataObject dO = DBUtilHandler.sortRows(Arrays.asList(new String[] { "ADSJumpToPromotion", "ADSJumpToPromotionCategories" }), null, "ADSJumpToPromotion", "PROMOTIONAL_PRIORITY_ID", true); // NO // I18N
			if (!dO.isEmpty()) {
				for (Iterator it = dO.getRows("ADSJumpToPromotion"); it.hasNext();) {
					JSONObject json = new JSONObject();
					Row row = (Row) it.next();
					JSONObject productDetails = new JSONObject();
					List<String> columns = row.getColumns();
					// Child products are listed through their parent product
					if ((row.get("IS_CHILD_PRODUCT")).equals(true)) {
						continue;
					}
					for (String col : columns) {
						if (col.equals("CHILD_PRODUCT_ID") && row.get(col) != null) {
							Long childProductId = (Long) row.get(col);
							Criteria childProductCriteria = new Criteria(Column.getColumn("ADSJumpToPromotion", "IS_CHILD_PRODUCT"), true, QueryConstants.EQUAL);
							childProductCriteria = childProductCriteria.and(new Criteria(Column.getColumn("ADSJumpToPromotion", "PROMOTIONAL_PRODUCT_ID"), childProductId, QueryConstants.EQUAL));
							Row childRow = DBHandler.getPersistenceObject().get("ADSJumpToPromotion", childProductCriteria).getRow("ADSJumpToPromotion");
							if (childRow != null) {
								productDetails.put("CHILD_PRODUCT_DISPLAY_NAME", childRow.get("PROMOTIONAL_DISPLAY_NAME"));
								productDetails.put("CHILD_PRODUT_LEARN_MORE_LINK", rb.getString((String) childRow.get("PROMOTIONAL_LEARN_MORE_LINK")));
							}
						}
						// Learn-more links are stored as resource keys and translated here.
						if (col.equals("PROMOTIONAL_LEARN_MORE_LINK")) {
							productDetails.put(col, rb.getString((String) row.get(col)));
						}
						else {
							productDetails.put(col, row.get(col));
						}
					}
					Long categoryId = (Long) row.get("PROMOTIONAL_CATEGORY_ID"); // NO I18N
					Criteria c = new Criteria(Column.getColumn("ADSJumpToPromotionCategories", "PROMOTIONAL_CATEGORY_ID"), categoryId, QueryConstants.EQUAL); // NO I18N
					Row r = dO.getRow("ADSJumpToPromotionCategories", c);
					// A promotion whose category row is missing throws here, and the catch returns
					// only the products collected before it.
					String categoryName = (String) r.get("PROMOTIONAL_CATEGORY_NAME");
					productDetails.put("PROMOTIONAL_CATEGORY_NAME", categoryName); // NO I18N
					products.put(productDetails);
				}
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, "Exception in getting JumpTOPromoProducts" + e.getMessage());
		}
		return products;
	}

	public static JSONObject categorizeJumpToProducts(JSONArray integratedProductArray) {
		JSONObject integratedProducts = new JSONObject();
		JSONObject primaryProducts = new JSONObject();
		try {
			for (int i = 0; i < integratedProductArray.length(); i++) {
				JSONObject json = integratedProductArray.getJSONObject(i);
				// Custom apps go into a CUSTOM_PRODUCTS array. accumulate appends to the existing
				// array. Other products are keyed by PRODUCT_NAME, so duplicate names overwrite.
				if (json.optBoolean("IS_CUSTOM_APP", false)) // NO I18N
				{
					if (integratedProducts.has("CUSTOM_PRODUCTS")) // NO I18N
					{
						integratedProducts.accumulate("CUSTOM_PRODUCTS", json); // NO I18N
					}
					else {
						integratedProducts.put("CUSTOM_PRODUCTS", new JSONArray().put(json)); // NO I18N
                    }
				}
				else {
					primaryProducts.put(json.optString("PRODUCT_NAME"), json); // NO I18N
				}
			}
			// CUSTOM_PRODUCTS is always present, so getJumpToProducts can call getJSONArray on it.
			if (!(integratedProducts.has("CUSTOM_PRODUCTS"))) {
				integratedProducts.put("CUSTOM_PRODUCTS", new JSONArray()); // NO I18N
			}
			integratedProducts.put("PRIMARY_PRODUCTS", primaryProducts);
		}
		catch (Exception e) {
			out.log(Level.FINE, " ", e.getMessage());
		}
		return integratedProducts;
	}

	public static JSONObject setJumpToCategory(JSONObject integratedProductsArray, HttpServletRequest request) throws Exception {
		JSONObject jumpToProducts = new JSONObject();
		JSONObject jumpToAllProducts = new JSONObject();
		ADSResourceBundle rb = null;
		try {
			rb = I18N.getInstance().getBundle(request);// Internationalization

			// All three keys start as arrays. ALL_PRODUCTS is replaced at the end by an object
			// grouped by category name.
			jumpToProducts.put("FEATURED_PRODUCTS", new JSONArray()); // NO I18N
			jumpToProducts.put("RELATED_PRODUCTS", new JSONArray()); // NO I18N
			jumpToProducts.put("ALL_PRODUCTS", new JSONArray()); // NO I18N
			Long userId = UserHandler.getUserId();
			// Iterate the Complete JumpTo products array.
			JSONArray jumpToPromoProducts = getPromotionalProducts(request);
			for (int i = 0; i < jumpToPromoProducts.length(); i++) {
				JSONObject json = jumpToPromoProducts.getJSONObject(i);
				String productName = json.optString("PROMOTIONAL_PRODUCT_NAME");

				// BOTTOM_PANE_PROMOTIONAL_PRODUCTS should be omitted from RELATED_PRODUCTS and ALL_PRODUCTS
				if (!(json.optString("PROMOTIONAL_CATEGORY_NAME").equalsIgnoreCase(BOTTOM_PANE_PROMOTIONAL_PRODUCTS))) {
					// Promotions for integrated products are merged with the product settings and
					// its promotional details.
					if (integratedProductsArray.has(productName)) {
						JSONObject product = integratedProductsArray.getJSONObject(productName);
						json.put("PROMOTIONAL_DETAILS", IntegrationHandler.getProductsPromotionalDetails(rb, Long.valueOf(product.getLong("PRODUCT_ID")))); // NO // I18N
						json = JSONUtil.mergeJSON(product, json, true);
					}
					if (json.optString("PROMOTIONAL_CATEGORY_NAME").equalsIgnoreCase(FEATURED_PRODUCTS) || json.optString("PROMOTIONAL_CATEGORY_NAME").equalsIgnoreCase(RELATED_PRODUCTS))
					// For Featured and Related Category Products Technician Check Required
					{
						// Featured and related entries are listed only when the product is
						// delegated to the current user. Promotions without a matching product
						// pass PRODUCT_ID 0.
						if (TechnicianUtil.isProductDelegated(userId, json.optLong("PRODUCT_ID"))) // NO I18N
						{
							jumpToProducts.accumulate(json.optString("PROMOTIONAL_CATEGORY_NAME"), json); // NO I18N
						}
					}
					else {
						// Other categories go to ALL_PRODUCTS without a technician check
						if (jumpToAllProducts.has(json.optString("PROMOTIONAL_CATEGORY_NAME"))) {
							// accumulate appends to the existing array, so each category keeps its
							// products in priority order.
							jumpToAllProducts.accumulate(json.optString("PROMOTIONAL_CATEGORY_NAME"), json); // NO I18N
						}
						else {
                            jumpToAllProducts.put(json.optString("PROMOTIONAL_CATEGORY_NAME"), new JSONArray().put(json)); // NO I18N
                        }
					}
				}
			}
			jumpToProducts.put("ALL_PRODUCTS", jumpToAllProducts); // NO I18N
		}
		catch (Exception e) {
			out.log(Level.FINE, " ", e.getMessage());
		}
		return jumpToProducts;
	}

	// product details whose CATEGORY_NAME is "BOTTOM_PANE_PROMOTIONAL_PRODUCTS"
	public static JSONObject getJumpToBottomPanePromotions() {
		JSONObject products = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSJumpToPromotionCategories", "PROMOTIONAL_CATEGORY_NAME"), "BOTTOM_PANE_PROMOTIONAL_PRODUCTS", QueryConstants.EQUAL); // NO I18N
			DataObject dO = DBUtilHandler.sortRows(Arrays.asList(new String[] { "ADSJumpToPromotion", "ADSJumpToPromotionCategories" }), criteria, "ADSJumpToPromotion", "PROMOTIONAL_PRIORITY_ID", true); // NO // I18N
			if (!dO.isEmpty()) {
				for (Iterator it = dO.getRows("ADSJumpToPromotion"); it.hasNext();) {
					JSONObject json = new JSONObject();
					Row row = (Row) it.next();
					JSONObject productDetails = new JSONObject();
					List<String> columns = row.getColumns();
					for (String col : columns) {
						productDetails.put(col, row.get(col));
					}
					// Results are keyed by PROMOTIONAL_PRODUCT_NAME, so a repeated name keeps only
					// the last row.
					products.put(productDetails.getString("PROMOTIONAL_PRODUCT_NAME"), productDetails);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return products;
	}

	public static void setJumpToBottomPanePromotions(JSONArray bottomPaneProducts) {
		setJumpToBottomPanePromotions(bottomPaneProducts, null);
	}

	public static void setJumpToBottomPanePromotions(JSONArray bottomPaneProducts, HttpServletRequest request) {
		try {
			JSONObject jumpToBottomPaneProducts = JumpToHandler.getJumpToBottomPanePromotions();
			ADSResourceBundle rb;
			if (request != null) {
				rb = I18N.getInstance().getBundle(request);
			}
			else {
				rb = I18N.getInstance().getBundle();
			}

			// iterate and change the labels to locale specific value
			if (bottomPaneProducts.length() < 1) {
				Iterator<String> it = jumpToBottomPaneProducts.keys();
				while (it.hasNext()) {
					String productName = it.next();
					JSONObject json = jumpToBottomPaneProducts.getJSONObject(productName);
					json.put("IS_CUSTOM_APP", "true");
					json.put("ON_CLICK_ACTION", "OPEN_URL");
					json.put("DISPLAY_NAME", rb.getString(json.optString("PROMOTIONAL_DISPLAY_NAME")));
					json.put("ICON_STYLE", json.optString("PROMOTIONAL_ICON_STYLE"));
					json.put("URL", rb.getString(json.optString("PROMOTIONAL_LEARN_MORE_LINK")));
					bottomPaneProducts.put(json);
				}
			}
		}
		catch (Exception e) {
			out.log(Level.INFO, " ", e.getMessage());
		}
	}

	public static void getJumpToKeys(JSONObject integratedProducts, HttpServletRequest request) {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);// Internationalization
			JSONObject jumpToKeys = new JSONObject();
			jumpToKeys.put("ads.jumpto.try_now", rb.getString("ads.jumpto.try_now"));// NO I18N
			JSONArray featuredProducts = integratedProducts.getJSONArray("FEATURED_PRODUCTS");// NO I18N
			for (int i = 0; i < featuredProducts.length(); i++) {
				JSONObject product = featuredProducts.getJSONObject(i);
				// Each featured description key maps to its translated text. A product without
				// PROMOTIONAL_DESCRIPTION throws, and then no JUMPTO_I18N_KEYS entry is added.
				jumpToKeys.put(product.getString("PROMOTIONAL_DESCRIPTION"), rb.getString(product.getString("PROMOTIONAL_DESCRIPTION")));
			}
			integratedProducts.put("JUMPTO_I18N_KEYS", jumpToKeys);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static JSONObject getJumpToProducts(HttpServletRequest request) {
		// Uses settings that include the current product and custom apps, with only activated
		// products, turned into an array.
		return getJumpToProducts(request, JSONUtil.sortJSONArray(getProductSettingsWPC(request)));
	}

	public static JSONObject getJumpToProducts(HttpServletRequest request, JSONArray integratedProductsArray) {
		JSONObject integratedProducts = new JSONObject();
		try {
			// Custom Apps support for JumpTo page
			integratedProducts = JumpToHandler.categorizeJumpToProducts(integratedProductsArray);
			JSONArray customProducts = integratedProducts.getJSONArray("CUSTOM_PRODUCTS"); // NO I18N
			JSONObject primaryProducts = integratedProducts.getJSONObject("PRIMARY_PRODUCTS"); // NO I18N
			integratedProducts = JumpToHandler.setJumpToCategory(primaryProducts, request);
			JumpToHandler.getJumpToKeys(integratedProducts, request);
			integratedProducts.put("CUSTOM_PRODUCTS", CommonUtil.isParentProduct() ? customProducts : new JSONArray()); // NO I18N
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return integratedProducts;
	}

	public static String getJumpToPromotionalParam(Long productId, String paramName) {
		String productName = CommonUtil.getProductName(productId);
		return getJumpToPromotionalParam(productName, paramName);
	}

	public static String getJumpToPromotionalParam(String productName, String paramName) {
		String paramValue = null;
		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSJumpToPromotion", "PROMOTIONAL_PRODUCT_NAME"), productName, QueryConstants.EQUAL); // NO I18N
			// Looks up the named column of the promotion row for the product's name. It returns
			// null when the lookup fails.
			paramValue = (String) DBUtil.getColumnValue("ADSJumpToPromotion", paramName, criteria); // NO I18N
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return paramValue;
	}

	public static boolean isWildCardCertificate(ArrayList<String> certHostNames) {
		boolean isWildCardCertificate = false;
		for (String s : certHostNames) {
			if (s.startsWith("*.")) {
				isWildCardCertificate = true;
				break;
			}
		}
		return isWildCardCertificate;
	}

	public static String getWebAuthnAPIAllowedProductOrigins(HttpServletRequest request) {
		String origins = "";
		final String SEPARATOR = " ";
		List<Long> webauthnAPIAllowedProducts = new ArrayList<Long>();
		try {
			JSONObject featuredProducts = FeatureUtil.getFeatures("ALLOW_WEBAUTHN_API_ON_APPS_IFRAME"); // NO I18N
			Iterator iterator = featuredProducts.keys();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				JSONObject product = featuredProducts.getJSONObject(key);
				// Products whose feature entry lacks IS_ENABLED count as enabled.
				if (product.optBoolean("IS_ENABLED", true)) { // NO I18N
					webauthnAPIAllowedProducts.add(product.optLong("PRODUCT_ID")); // NO I18N
				}
			}
			if (!(webauthnAPIAllowedProducts.isEmpty())) {
				// Uses settings that include the current product and custom apps, with no
				// activation filter, so inactive products still contribute their URLs.
				JSONObject productDetails = getProductSettingsWPC(request, false);
				iterator = productDetails.keys();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					JSONObject product = productDetails.getJSONObject(key);
					if (webauthnAPIAllowedProducts.contains(product.optLong("PRODUCT_ID")) && product.has("URL")) { // NO I18N
						// getProductJumpToURL() returns the HOST url with http(when not set or in reverse proxy mode)/https
						origins = origins + SEPARATOR + (product.getString("URL")).toLowerCase();
					}
				}
			}
		}
		catch (Exception ex) {
			out.log(Level.INFO, " ", ex);
		}
		// The origins are space-separated lowercase URLs, so "u1" and "u2" give "u1 u2".
		// substring(1) drops the leading separator, and "none" is returned when no URL was found.
		return origins.isEmpty() ? "none" : origins.substring(1); // NO I18N
	}
}
