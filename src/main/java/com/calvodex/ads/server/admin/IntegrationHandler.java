/*
 * Connects this product with the other products it knows of: it stores and reads their connection
 * settings, switches them on or off in ADSProducts, tests and registers a connection, and starts
 * data synchronization. Settings come from the servlet request or from a JSON object built by the
 * caller, and are saved through JumpToHandler.updateSettings. Table rows are read and written
 * through the Persistence that CommonUtil.getPersistence returns. testConnection checks that a
 * peer can be reached and that its version is compatible, while syncProductSettings registers this
 * server with a peer through a RestAPI call. synchronizeNow first syncs locally with
 * DBSynchronizer and then asks each subscribed peer to sync, using getStatusMessage to turn peer
 * errors into localized text.
 */
package com.calvodex.ads.server.admin;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.version.VersionManager;
import com.calvodex.ads.server.common.DownloadManager;

import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the shared logger is the only state.
 */
public class IntegrationHandler
{
	/**
	 * The logger is named ADSLogger. Only updateSettings and syncProductSettings write to it; the
	 * other methods print stack traces instead.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Copies eight connection fields from the request parameters into a JSON object, adds this
	 * product's name, and passes the result to JumpToHandler.updateSettings. getParameter returns
	 * null for an absent parameter, and org.json's put removes the key for a null value, so
	 * missing fields are left out rather than stored as null. Any failure is printed and
	 * swallowed, so the caller gets no signal that nothing was saved.
	 */
	public static void updateSettings(HttpServletRequest request)
	{
		try
		{
			logger.log(Level.INFO, "Entered in the IntegrationHandler-updateSettings");
			JSONObject productSettings = new JSONObject();
			productSettings.put("HOST", request.getParameter("HOST"));
			productSettings.put("PORT", request.getParameter("PORT"));
			productSettings.put("PROTOCOL", request.getParameter("PROTOCOL"));
			productSettings.put("CONTEXT", request.getParameter("CONTEXT"));
			productSettings.put("PRODUCT_ID", request.getParameter("PRODUCT_ID"));
			productSettings.put("PASSWORD", request.getParameter("PASSWORD"));
			productSettings.put("USERNAME", request.getParameter("USERNAME"));
			productSettings.put("IS_REMOTELY_HOSTED", request.getParameter("IS_REMOTELY_HOSTED"));
			productSettings.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
			// the password is kept out of the log
			JSONObject loggedSettings = new JSONObject(productSettings.toString());
			loggedSettings.remove("PASSWORD");
			logger.log(Level.INFO, "IntegrationHandler-updateSettings before calling JumpToHandler: " + loggedSettings);
			// The full settings, password included, go to JumpToHandler.
			JumpToHandler.updateSettings(productSettings);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Finds the ADSProducts row with this PRODUCT_ID and sets IS_ENABLED to true. It does none of
	 * the checks that enableDisable makes, and it prints any error instead of throwing it.
	 */
	public static void enableProduct(Long productId)
	{
		try
		{
			Criteria cri = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSProducts", cri);
			Row row = dO.getRow("ADSProducts");
			row.set("IS_ENABLED", true);
			// updateRow changes only the DataObject held in memory; the persistence update on the
			// next statement is what stores the change.
			dO.updateRow(row);

			CommonUtil.getPersistence().update(dO);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets IS_ENABLED from the given string, converted to the column's type by MetaDataUtil.
	 * Refusals are thrown as exceptions whose message is a resource key. A null isEnabled throws
	 * NullPointerException at the first comparison.
	 */
	public static void enableDisable(Long productId, String isEnabled) throws Exception
	{

		try
		{
			Criteria cri = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSProducts", cri);
			Row row;
			// Only the exact lowercase string "false" triggers the checks. Any other value skips
			// them and goes straight to the conversion.
			if (isEnabled.equals("false"))
			{
				if (CommonUtil.isProductIntegrated(productId))
				{
					throw new Exception("ads.admin.integration_settings.message.cannot_disable_integrated_product");
				}
				// Counts enabled products other than this one; IS_ENABLED is compared with the
				// string "true". Example: with two others enabled, disabling one passes (2 > 1)
				// and leaves one enabled. With only one enabled, disabling it is refused.
				Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.NOT_EQUAL);
				Criteria crit = c.and(new Criteria(Column.getColumn("ADSProducts", "IS_ENABLED"), "true", QueryConstants.EQUAL));
				DataObject dObj = CommonUtil.getPersistence().get("ADSProducts", crit);
				if (dObj.size("ADSProducts") <= 1)
				{
					throw new Exception("ads.admin.integration_settings.message.disable_fail");
				}
			}
			row = dO.getRow("ADSProducts");
			row.set("IS_ENABLED", (MetaDataUtil.convert(isEnabled, row.getColumnType("IS_ENABLED"))));
			dO.updateRow(row);

			CommonUtil.getPersistence().update(dO);
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}

	/**
	 * Deletes the product's rows from ADSProductDetails and then from ADSFeatures; the ADSProducts
	 * row itself stays. If the first delete fails, the catch prints the error and the second
	 * delete never runs.
	 */
	public static void removeSettings(Long productId)
	{
		try
		{
			Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(c);

			c = new Criteria(Column.getColumn("ADSFeatures", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(c);

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	// used while integrating new ADS, persisting the ADS details provided by user
	public static boolean syncProductSettings(Properties params, JSONObject settings)
	{
		// Returns true only when the peer answers Success and the settings have been saved. Every
		// exception, including the failure built below, is printed and becomes false.
		try
		{
			// API_URL and the product name are put into settings before constructURL reads them.
			// They are still in settings when settings is saved after a successful call.
			settings.put("API_URL", "/servlet/UpdateProductDetails");
			settings.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
			StringBuilder apiUrl = CommonUtil.constructURL(settings);
			// HOST in params is replaced with the name HostVerifier returns for this protocol,
			// host, port and context. params must already hold PROTOCOL, HOST and CONTEXT as
			// strings and PORT as an Integer, or the casts fail. getProductProperties builds
			// params in exactly this shape.
			params.put("HOST", HostVerifier.getValidHostName((String) params.get("PROTOCOL"), (String) params.get("HOST"), (Integer) params.get("PORT"), (String) params.get("CONTEXT")));
			// To behave like IPV4
			System.setProperty("java.net.preferIPv4Stack", "true");
			// Each resolved address adds three entries in a fixed order, so a host with two
			// addresses gives six values. Repeated names are kept.
			JSONArray hostNames = new JSONArray();
			// Collects host name, canonical name and address for every address of the host
			for (InetAddress hostAddress : InetAddress.getAllByName((String) params.get("HOST")))
			{
				hostNames.put(hostAddress.getHostName());
				hostNames.put(hostAddress.getCanonicalHostName());
				hostNames.put(hostAddress.getHostAddress());
			}
			params.put("HOST_NAMES", hostNames);

			// The result of getInstance is discarded; the key is then read through the static
			// getKey.
			RestAPIKey.getInstance();
			params.put("HANDSHAKE_KEY", RestAPIKey.getKey());
			// The API id is looked up from the peer's PRODUCT_ID and the name
			// UPDATE_PRODUCT_DETAILS. params, now carrying the host names and the key, is then
			// sent to apiUrl.
			Long apiId = RestAPIUtil.getAPIId(settings.getLong("PRODUCT_ID"), "UPDATE_PRODUCT_DETAILS");
			RestAPI api = new RestAPI();
			api.execute(apiId, apiUrl, params);

			// The comparison ignores case, so "SUCCESS" also counts. A null response text throws
			// here and the method returns false.
			if (api.getResponseText().equalsIgnoreCase("Success"))
			{
				// IS_INTEGRATED is stored as the string "true", not as a boolean.
				settings.put("IS_INTEGRATED", "true");
				// persisting the seqNum along with settings
				JSONObject versionDetails = VersionManager.getProductVersion(settings.getLong("PRODUCT_ID"));
				// If the version details are null or lack PRODUCT_SEQ_NO, the settings are still
				// saved, just without SEQUENCE_ID, and only a log line records the gap.
				if (versionDetails != null && versionDetails.has("PRODUCT_SEQ_NO"))
				{
					settings.put("SEQUENCE_ID", versionDetails.getString("PRODUCT_SEQ_NO"));
				}
				else
				{
					logger.log(Level.INFO, "Product seqNumber Not found  : " + versionDetails);
				}
				JumpToHandler.updateSettings(settings);
				return true;
			}
			else
			{
				// The message is JSON text with a resource key under STATUS_MESSAGE. Because the
				// catch below returns false, it reaches only the printed stack trace.
				String failureMsg = (new JSONObject()).put("STATUS_MESSAGE", "ads.admin.integration_settings.message.failed_integrate").toString();
				throw new Exception(failureMsg);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns one status entry per product: first this product, from the local DBSynchronizer run,
	 * then one entry for each ADSDBSyncSubscription row. A product's STATUS is false when any
	 * element of its result has FETCH_STATUS or EXEC_STATUS equal to failure, ignoring case.
	 * Exceptions from the local run propagate to the caller. Exceptions for a peer are caught,
	 * recorded in that peer's entry, and the loop goes on.
	 */
	public static JSONArray synchronizeNow(HttpServletRequest request) throws Exception
	{
		JSONArray synchronizedProducts = new JSONArray();
		ADSResourceBundle rb = null;
		DBSynchronizer synchronizer = new DBSynchronizer();
		JSONArray adsSyncStatus = synchronizer.synchronize(new boolean[]
		{ true });
		boolean syncStatus = true;
		// A null local result leaves syncStatus true, so this product is then reported as
		// synchronized.
		if (adsSyncStatus != null)
		{
			for (int i = 0; i < adsSyncStatus.length(); i++)
			{
				JSONObject productStatus = adsSyncStatus.getJSONObject(i);
				if (productStatus.getString("FETCH_STATUS").equalsIgnoreCase("failure") || productStatus.getString("EXEC_STATUS").equalsIgnoreCase("failure"))
				{
					syncStatus = false;
				}
			}
		}
		JSONObject adsProduct = new JSONObject();
		adsProduct.put("PRODUCT_NAME", CommonUtil.getProductName());
		adsProduct.put("STATUS", syncStatus);
		synchronizedProducts.put(adsProduct);

		Persistence p = CommonUtil.getPersistence();
		List tablesList = new ArrayList();
		tablesList.add("ADSDBSyncSubscription");
		tablesList.add("ADSProducts");
		tablesList.add("ADSProductDetails");
		// All rows of the three tables are loaded with null criteria, but only the
		// ADSDBSyncSubscription rows are walked. Each peer's display name is fetched with its own
		// query.
		DataObject dataObject = p.get(tablesList, (Criteria) null);
		Iterator iterator = dataObject.getRows("ADSDBSyncSubscription");
		RestAPI restApi = new RestAPI();
		while (iterator.hasNext())
		{
			Row row = (Row) iterator.next();
			Long productId = (Long) row.get("PRODUCT_ID");
			Properties properties = new Properties();
			// The PRODUCT_NAME sent to each peer is this product's name, URL-encoded, not the
			// peer's name.
			properties.put("PRODUCT_NAME", URLEncoder.encode(CommonUtil.getProductName()));
			JSONObject products = new JSONObject();
			try
			{
				// The bundle is fetched inside the try, so a failure here is recorded against this
				// peer instead of aborting the loop.
				rb = I18N.getInstance().getBundle(request);
				Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
				DataObject dO = CommonUtil.getPersistence().get("ADSProducts", c);
				Row r = dO.getFirstRow("ADSProducts");
				// DISPLAY_NAME is used as a resource key and localized for the request.
				products.put("PRODUCT_NAME", rb.getString((String) r.get("DISPLAY_NAME")));
				// The single RestAPI object is reused for every peer, and getResponseText reads
				// the reply of the call just made.
				restApi.execute(productId, "SYNC_NOW", properties);
				String responseText = restApi.getResponseText();
				// syncStatus is reset for each peer. A null response counts as false; otherwise
				// the array is scanned like the local result. Example:
				// [{"FETCH_STATUS":"success","EXEC_STATUS":"Failure"}] gives false, because the
				// match ignores case.
				syncStatus = false;
				if (responseText != null)
				{
					syncStatus = true;
					JSONArray syncStatusArray = new JSONArray(responseText);
					for (int i = 0; i < syncStatusArray.length(); i++)
					{
						JSONObject productStatus = syncStatusArray.getJSONObject(i);
						if (productStatus.getString("FETCH_STATUS").equalsIgnoreCase("failure") || productStatus.getString("EXEC_STATUS").equalsIgnoreCase("failure"))
						{
							syncStatus = false;
						}
					}
				}
				products.put("STATUS", syncStatus);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// The exception message is handed to getStatusMessage, which expects JSON with
				// ERROR_CODE. On this path STATUS is never set, so the entry carries EXCEPTION
				// instead. PRODUCT_NAME is present if the failure came after the name was looked
				// up.
				products.put("EXCEPTION", getStatusMessage(request, ex.getMessage()));
			}
			synchronizedProducts.put(products);
		}
		return synchronizedProducts;
	}

	/**
	 * Parses status as JSON, reads ERROR_CODE, and returns the localized text for one of eleven
	 * codes, matched ignoring case. Any other code gives the unexpected_error text. Example:
	 * {"ERROR_CODE":"00000003"} returns the text for the hskey_auth_failed key. A null or non-JSON
	 * status, a missing ERROR_CODE, or a failed bundle lookup lands in the catch, which returns
	 * the connection_problem text, the same text code "00000011" yields.
	 */
	public static String getStatusMessage(HttpServletRequest request, String status)
	{
		String statusMessage = "";
		ADSResourceBundle rb = null;
		try
		{
			rb = I18N.getInstance().getBundle(request);
			JSONObject sstatus = new JSONObject(status);
			String statusCode = sstatus.getString("ERROR_CODE");
			if (statusCode.equalsIgnoreCase("00000001"))
			{
				statusMessage = rb.getString("ads.admin.integration_settings.sync_now.no_product_configured");
			}
			else if (statusCode.equalsIgnoreCase("00000002"))
			{
				statusMessage = rb.getString("ads.admin.integration_settings.sync_now.service_unavailable");
			}
			else if (statusCode.equalsIgnoreCase("00000003"))
			{
				statusMessage = rb.getString("ads.admin.integration_settings.sync_now.hskey_auth_failed");
			}
			else if (statusCode.equalsIgnoreCase("00000004"))
			{
				statusMessage = rb.getString("ads.admin.integration_settings.sync_now.no_user_found");
			}
			else if (statusCode.equalsIgnoreCase("00000005"))
			{
				statusMessage = rb.getString("ads.admin.integration_settings.sync_now.no_domain_access");
			}
			else if (statusCode.equalsIgnoreCase("00000006"))
			{
				statusMessage = rb.getString("ads.admin.integration_settings.sync_now.api_not_found");
			}
			else if (statusCode.equalsIgnoreCase("00000007"))
			{
				statusMessage = rb.getString("ads.admin.integration_settings.sync_now.invalid_params");
			}
			else if (statusCode.equalsIgnoreCase("00000008"))
			{
				statusMessage = rb.getString("ads.admin.integration_settings.sync_now.user_not_authorized");
			}
			else if (statusCode.equalsIgnoreCase("00000009"))
			{
				statusMessage = rb.getString("ads.admin.integration_settings.sync_now.api_not_authorized");
			}
			else if (statusCode.equalsIgnoreCase("00000010"))
			{
				statusMessage = rb.getString("ads.admin.integration_settings.sync_now.domain_not_found");
			}
			else if (statusCode.equalsIgnoreCase("00000011"))
			{
				statusMessage = rb.getString("ads.admin.integration_settings.sync_now.connection_problem");
			}
			else
			{
				statusMessage = rb.getString("ads.admin.integration_settings.sync_now.unexpected_error");
			}
			return statusMessage;
		}
		catch (Exception e)
		{
			statusMessage = rb.getString("ads.admin.integration_settings.sync_now.connection_problem");
			return statusMessage;
		}
	}

	/**
	 * Opens a connection to the URL built from the settings and, if it connects, asks
	 * VersionManager whether the peer's version is compatible. A null connection returns false
	 * without throwing. Each connection failure is rethrown as an Exception whose message is the
	 * JSON error object IntegrationErrorHandler returns for a fixed code.
	 */
	public static boolean testConnection(JSONObject integrationSettings) throws Exception
	{
		StringBuilder url = null;

		boolean isVersionCompatible = false;
		try
		{
			url = CommonUtil.constructURL(integrationSettings);

			URLConnection connection = ADSURLConnection.openADSURLConnection(url.toString());
			if (connection == null)
			{
				return false;
			}
			connection.connect();
		}
		catch (SSLHandshakeException e)
		{
			throw new Exception((IntegrationErrorHandler.getErrorObject("00000050")).toString());
		}
		catch (MalformedURLException e)
		{
			throw new Exception((IntegrationErrorHandler.getErrorObject("00000040")).toString());
		}
		catch (FileNotFoundException e)
		{
			throw new Exception((IntegrationErrorHandler.getErrorObject("00000030")).toString());
		}
		catch (ConnectException e)
		{
			throw new Exception((IntegrationErrorHandler.getErrorObject("00000010")).toString());
		}
		catch (UnknownHostException e)
		{
			throw new Exception((IntegrationErrorHandler.getErrorObject("00000020")).toString());
		}
		catch (Exception e)
		{
			if ( (e.getMessage() != null) && (e.getMessage().contains("HTTPS hostname wrong")) )
			{
				e.printStackTrace();
				throw new Exception((IntegrationErrorHandler.getErrorObject("00000050")).toString());
			}
			else
			{
				throw new Exception((IntegrationErrorHandler.getErrorObject("00000010")).toString());
			}
		}

		// url is not null here, because every failure before connect either returns or throws. The
		// same URL goes to the version check, whose exceptions propagate unchanged.
		try
		{
			isVersionCompatible = VersionManager.isVersionCompatible(integrationSettings.getLong("PRODUCT_ID"), url);
			return isVersionCompatible;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * Settings of every other product keyed by PRODUCT_ID: its ADSProducts columns, and for a
	 * product with an ADSProductDetails row also those columns (but the PASSWORD) and IS_INTEGRATED.
	 */
	public static JSONObject getSettings()
	{
		JSONObject settings = new JSONObject();
		try
		{
			// Runs in two passes. The first adds an entry for each ADSProducts row other than this
			// product. The second merges ADSProductDetails rows into those entries and skips a
			// details row with no matching entry. Example: products 2 and 3, with details only for
			// 3, give "2" with product columns only and "3" with product and detail columns plus
			// IS_INTEGRATED.
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.NOT_EQUAL);
			DataObject products = CommonUtil.getPersistence().get("ADSProducts", c);
			Iterator iterator = products.getRows("ADSProducts");
			while (iterator.hasNext())
			{
				Row r = (Row) iterator.next();
				JSONObject product = new JSONObject();
				for (String col : r.getColumns())
				{
					// org.json drops a key whose value is null, so null columns do not appear in
					// the entry.
					product.put(col, r.get(col));
				}
				// The key is the string form of PRODUCT_ID, which is how the second pass finds the
				// entry again.
				settings.put(String.valueOf(r.get("PRODUCT_ID")), product);
			}
			DataObject details = CommonUtil.getPersistence().get("ADSProductDetails", new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.NOT_EQUAL));
			iterator = details.getRows("ADSProductDetails");
			while (iterator.hasNext())
			{
				Row r = (Row) iterator.next();
				JSONObject product = settings.optJSONObject(String.valueOf(r.get("PRODUCT_ID")));
				if (product == null)
				{
					continue;
				}
				for (String col : r.getColumns())
				{
					if (!"PASSWORD".equalsIgnoreCase(col))
					{
						// A detail column with the same name as a product column overwrites the
						// product value.
						product.put(col, r.get(col));
					}
				}
				// This is set after the column copy, so it replaces any IS_INTEGRATED value taken
				// from the details row with the boolean true.
				product.put("IS_INTEGRATED", true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// After a failure, the entries built so far are returned rather than an empty object.
		return settings;
	}

	/**
	 * Method to return Product Related Details in a Properties Object
	 */
	public static Properties getProductProperties(Long productId)
	{
		Properties params = new Properties();
		try
		{
			// Reads the first ADSProductDetails row for productId. PORT is kept as an Integer, the
			// type syncProductSettings casts it to. Properties is a Hashtable, so a null HOST,
			// PROTOCOL or PORT throws on put. That, or a failed lookup, ends in the catch, which
			// returns whatever was filled so far, possibly nothing.
			Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSProductDetails", c);
			Row r = dataobject.getFirstRow("ADSProductDetails");
			params.put("PROTOCOL", (String) r.get("PROTOCOL"));
			params.put("HOST", (String) r.get("HOST"));
			params.put("PORT", (Integer) r.get("PORT"));
			// Properties cannot hold a null value, so a null CONTEXT is stored as an empty string.
			if (r.get("CONTEXT") == null)
			{
				params.put("CONTEXT", "");
			}
			else
			{
				params.put("CONTEXT", (String) r.get("CONTEXT"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return params;
	}

	/**
	 * Method to list all other locally hosted ADS products
	 * <p>
	 * All the details of the products are put in JSONObject
	 */
	public static JSONArray getLocallyHostedOtherProducts()
	{
		JSONArray products = new JSONArray();
		try
		{
			// Keeps only rows whose PRODUCT_ID differs from the id looked up by this product's
			// name and whose IS_REMOTELY_HOSTED is false or null. A flag that was never set
			// therefore counts as local.
			Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), CommonUtil.getProductId(CommonUtil.getProductName()), QueryConstants.NOT_EQUAL);

			//Considering only locally hosted ADSs
			Criteria c1 = new Criteria(Column.getColumn("ADSProductDetails", "IS_REMOTELY_HOSTED"), false, QueryConstants.EQUAL);
			c1 = c1.or(Column.getColumn("ADSProductDetails", "IS_REMOTELY_HOSTED"), null, QueryConstants.EQUAL);
			c = c.and(c1);

			DataObject dataobject = CommonUtil.getPersistence().get("ADSProductDetails", c);
			Iterator iterator = dataobject.getRows("ADSProductDetails");
			while (iterator.hasNext())
			{
				Row r = (Row) iterator.next();
				JSONObject product = new JSONObject();
				product.put("HOST", r.get("HOST"));
				product.put("PORT", r.get("PORT"));
				product.put("PROTOCOL", r.get("PROTOCOL"));
				// A null CONTEXT becomes an empty string so the key is always present. Null
				// IS_REMOTELY_HOSTED or IS_INTEGRATED values are dropped by put.
				if (r.get("CONTEXT") == null)
				{
					product.put("CONTEXT", "");
				}
				else
				{
					product.put("CONTEXT", r.get("CONTEXT"));
				}
				product.put("PRODUCT_ID", r.get("PRODUCT_ID"));
				product.put("IS_REMOTELY_HOSTED", r.get("IS_REMOTELY_HOSTED"));
				product.put("IS_INTEGRATED", r.get("IS_INTEGRATED"));
				products.put(product);
			}
			// An empty array means there are no other local products. null is returned only when
			// an exception occurs, whereas getSettings returns its partial result instead.
			return products;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * For one of six product names, matched exactly and case-sensitively, returns a description
	 * resource key, a download link, a learn-more link, and a PROMO_MENUS array of name keys with
	 * links. An unmatched name gives an empty object. A null name throws inside the try, and null
	 * is returned.
	 */
	public static JSONObject getProductsPromotionalDetails(String productName)
	{
		JSONObject promotionalDetails = new JSONObject();
		try
		{
			if (productName.equals("CalvoDex ADManager Plus"))
			{
				promotionalDetails.put("DESCRIPTION", "ads.admin.integration_settings.desc.admp");
				promotionalDetails.put("DOWNLOAD_NOW", DownloadManager.getDownloadUrl("ADMP"));
				promotionalDetails.put("LEARN_MORE", "http://www.calvodex.com/products/ad-manager/index.html");
				JSONArray promoMenus = new JSONArray();
				JSONObject promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.admp.ad_mgmt");
				promoMenuDetails.put("URL", "http://www.calvodex.com/products/ad-manager/active_directory_bulk_user_management.html");
				promoMenus.put(promoMenuDetails);
				// promoMenuDetails is pointed at a new object before each entry. Refilling the
				// same object would leave every array element as one shared instance holding the
				// last values.
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.admp.ad_reporting");
				promoMenuDetails.put("URL", "http://www.calvodex.com/products/ad-manager/windows-active-directory-reports.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.admp.ad_delegation");
				promoMenuDetails.put("URL", "http://www.calvodex.com/products/ad-manager/windows-active-directory-helpdesk-delegation.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.admp.workflow_mgmt");
				promoMenuDetails.put("URL", "http://www.calvodex.com/products/ad-manager/active-directory-workflow.html");
				promoMenus.put(promoMenuDetails);
				promotionalDetails.put("PROMO_MENUS", promoMenus);
			}
			else if (productName.equals("CalvoDex ADAudit Plus"))
			{
				promotionalDetails.put("DESCRIPTION", "ads.admin.integration_settings.desc.adap");
				promotionalDetails.put("DOWNLOAD_NOW", DownloadManager.getDownloadUrl("ADAP"));
				promotionalDetails.put("LEARN_MORE", "http://www.calvodex.com/products/active-directory-audit/index.html");
				JSONArray promoMenus = new JSONArray();
				JSONObject promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.adap.user_audit");
				promoMenuDetails.put("URL", "http://www.calvodex.com/products/active-directory-audit/user-management-reports.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.adap.computer_audit");
				promoMenuDetails.put("URL", "http://www.calvodex.com/products/active-directory-audit/user-management-reports.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.adap.group_audit");
				promoMenuDetails.put("URL", "http://www.calvodex.com/products/active-directory-audit/user-management-reports.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.adap.gpo_audit");
				promoMenuDetails.put("URL", "http://www.calvodex.com/products/active-directory-audit/gpo-settings-changes-audit.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.adap.server_audit");
				promoMenuDetails.put("URL", "http://www.calvodex.com/products/active-directory-audit/windows-file-server-auditing.html");
				promoMenus.put(promoMenuDetails);
				promotionalDetails.put("PROMO_MENUS", promoMenus);
			}
			else if (productName.equals("CalvoDex ADSelfService Plus"))
			{
				promotionalDetails.put("DESCRIPTION", "ads.admin.integration_settings.desc.adssp");
				promotionalDetails.put("DOWNLOAD_NOW", DownloadManager.getDownloadUrl("ADSSP"));
				promotionalDetails.put("LEARN_MORE", "http://www.calvodex.com/products/self-service-password/index.html");
				JSONArray promoMenus = new JSONArray();
				JSONObject promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.adssp.pwd_reset");
				promoMenuDetails.put("URL", "http://www.calvodex.com/products/self-service-password/self-service-password-reset.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.adssp.acc_unlock");
				promoMenuDetails.put("URL", "http://www.calvodex.com/products/self-service-password/self-service-account-unlock.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.adssp.expiry_notify");
				promoMenuDetails.put("URL", "https://www.calvodex.com/products/self-service-password/password-expiration-notifier.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.adssp.credential_provider");
				promoMenuDetails.put("URL", "http://www.calvodex.com/products/self-service-password/active-directory-password-reset-gina-credential-provider.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.adssp.self_update");
				promoMenuDetails.put("URL", "http://www.calvodex.com/products/self-service-password/active-directory-self-update.html");
				promoMenus.put(promoMenuDetails);
				promotionalDetails.put("PROMO_MENUS", promoMenus);
			}
			else if (productName.equals("CalvoDex Exchange Reporter Plus"))
			{
				promotionalDetails.put("DESCRIPTION", "ads.admin.integration_settings.desc.erp");
				promotionalDetails.put("DOWNLOAD_NOW", DownloadManager.getDownloadUrl("ERP"));
				promotionalDetails.put("LEARN_MORE", "http://www.calvodex.com/products/exchange-reports/index.html");
				JSONArray promoMenus = new JSONArray();
				JSONObject promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.erp.exchange_analytics");
				promoMenuDetails.put("URL", "http://www.calvodex.com/products/exchange-reports/features.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.erp.exchange_supervision");
				promoMenuDetails.put("URL", "http://www.calvodex.com/products/exchange-reports/features.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.erp.exchange_reports");
				promoMenuDetails.put("URL", "http://www.calvodex.com/products/exchange-reports/features.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.erp.exchange_security");
				promoMenuDetails.put("URL", "http://www.calvodex.com/products/exchange-reports/features.html");
				promoMenus.put(promoMenuDetails);
				promotionalDetails.put("PROMO_MENUS", promoMenus);
			}
			else if (productName.equals("CalvoDex Office365 Manager Plus"))
			{
				promotionalDetails.put("DESCRIPTION", "ads.admin.integration_settings.desc.o365");
				// This branch uses a fixed download link where the others ask DownloadManager.
				promotionalDetails.put("DOWNLOAD_NOW", "https://www.calvodex.com/office365-management-reporting/13024552/CalvoDex_Office365_Manager_Plus.exe");
				promotionalDetails.put("LEARN_MORE", "https://www.calvodex.com/office365-management-reporting");
				JSONArray promoMenus = new JSONArray();
				JSONObject promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.o365.exchange_online");
				promoMenuDetails.put("URL", "https://www.calvodex.com/office365-management-reporting/mailbox-size-reports.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.o365.azure_ad");
				promoMenuDetails.put("URL", "https://www.calvodex.com/office365-management-reporting/office-365-user-reports.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.o365.skype_business");
				promoMenuDetails.put("URL", "https://www.calvodex.com/office365-management-reporting/skype-for-business-reports.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.o365.one_drive");
				promoMenuDetails.put("URL", "https://www.calvodex.com/office365-management-reporting/onedrive-for-business-file-auditing-reporting.html");
				promoMenus.put(promoMenuDetails);
				promotionalDetails.put("PROMO_MENUS", promoMenus);
			}
			else if (productName.equals("CalvoDex RecoveryManager Plus"))
			{
				promotionalDetails.put("DESCRIPTION", "ads.admin.integration_settings.desc.rmp");
				promotionalDetails.put("DOWNLOAD_NOW", DownloadManager.getDownloadUrl("RMP"));
				promotionalDetails.put("LEARN_MORE", "https://www.calvodex.com/ad-recovery-manager/");
				JSONArray promoMenus = new JSONArray();
				JSONObject promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.rmp.automatic_backup");
				promoMenuDetails.put("URL", "https://download.calvodex.com/ad-recovery-manager/active-directory-backup-highlights.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.rmp.recover_group_membership");
				promoMenuDetails.put("URL", "https://download.calvodex.com/ad-recovery-manager/active-directory-user-group-membership-recovery.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.rmp.ad_recyclebin");
				promoMenuDetails.put("URL", "https://download.calvodex.com/ad-recovery-manager/restore-active-directory-objects-recycle-bin.html");
				promoMenus.put(promoMenuDetails);
				promoMenuDetails = new JSONObject();
				promoMenuDetails.put("NAME", "ads.admin.integration_settings.highlights.rmp.search_objects");
				promoMenuDetails.put("URL", "https://download.calvodex.com/ad-recovery-manager/extensive-search-active-directory-object-changes.html");
				promoMenus.put(promoMenuDetails);
				promotionalDetails.put("PROMO_MENUS", promoMenus);
			}
			// A name that matched no branch reaches here with the object still empty.
			return promotionalDetails;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
