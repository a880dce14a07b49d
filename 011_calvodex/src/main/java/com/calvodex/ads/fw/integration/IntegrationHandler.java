/*
 * Connects this server with other product servers and with custom apps. Product rows are kept in
 * persistence tables, and remote products are called through REST APIs to register, update or
 * remove an integration and to start database synchronisation. save and remove follow a fixed
 * order: build a listener by reflection, run preIntegrationSettings, then updateProductDetails
 * posts to the remote "/servlet/UpdateProductDetails". After that, JumpToHandler stores or drops
 * the settings and the product details cache is reset. Custom apps take a separate path through
 * validation, logo storage and JumpToHandler, with no remote registration call. State lives in the
 * tables and helper classes; the class itself holds only a logger.
 */
package com.calvodex.ads.fw.integration;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.appspane.AppsPaneProvider;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.onpremise.delegation.CentralisedTechnicianHandler;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.IntegrationUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.ProductAccessHostHandler;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.version.VersionManager;
import com.calvodex.ads.startup.util.ServerHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static. Implementing IntegrationConstants lets constants such as MAX_LOGO_LENGTH
 * be used without qualification.
 */
public class IntegrationHandler implements IntegrationConstants 
{
		
	/**
	 * One shared named logger serves all methods, including those that only log and swallow
	 * failures.
	 */
	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Sets IS_ENABLED on the ADSProducts row with the given id. Exceptions are printed and never
	 * thrown, so save, remove and enableDisable go on even if the flag was not written.
	 */
	public static void updateProductStatus(Long productId, Boolean isEnabled){
		try {
			Criteria cri = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			DataObject dO = CommonUtil.getPersistence().get("ADSProducts", cri);
			// The criteria match on PRODUCT_ID, so at most one product row is expected here.
			Row row = dO.getRow("ADSProducts");
			row.set("IS_ENABLED", isEnabled);
			dO.updateRow(row);
			// updateRow only changes the in-memory DataObject; nothing reaches the table until
			// this update call.
			CommonUtil.getPersistence().update(dO);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resolves the bundle for the request's locale so product names and error texts come back
	 * localised, then delegates.
	 */
	public static JSONArray synchronizeNow(HttpServletRequest request) throws Exception
	{
		return synchronize(I18N.getInstance().getBundle(request));
	}
	
	/**
	 * Synchronises this server first, then asks every other subscribed product to sync through its
	 * SYNC_NOW API. The result holds one JSON entry per product, with this product first, e.g.
	 * [{PRODUCT_NAME:local,STATUS:true},{PRODUCT_NAME:other,STATUS:false}]. A failure for one
	 * product does not stop the loop.
	 */
	public static JSONArray synchronize(ADSResourceBundle rb) throws Exception
	{
		JSONArray synchronizedProducts = new JSONArray();
		
		DBSynchronizer synchronizer = new DBSynchronizer();
		// The local run returns an array of per-module status objects, or null.
		JSONArray adsSyncStatus = synchronizer.synchronize(true);
		
		// Overall status starts true and becomes false if any entry reports "failure" (ignoring
		// case) in FETCH_STATUS or EXEC_STATUS. For example,
		// [{FETCH_STATUS:"success"},{EXEC_STATUS:"FAILURE"}] gives false, while a null result
		// leaves true.
		boolean syncStatus = true;
		if(adsSyncStatus != null){
			for (int i = 0; i < adsSyncStatus.length(); i++) {
				JSONObject productStatus = adsSyncStatus.getJSONObject(i);
				if(productStatus.optString("FETCH_STATUS").equalsIgnoreCase("failure") || productStatus.optString("EXEC_STATUS").equalsIgnoreCase("failure")){
					syncStatus = false;
				}
			} 
		}
		
		JSONObject adsProduct = new JSONObject();
		adsProduct.put("PRODUCT_NAME", CommonUtil.getProductName());
		adsProduct.put("STATUS", syncStatus);
		synchronizedProducts.put(adsProduct);
		
		// Callers without a request pass null, so the default bundle is used for the names and
		// messages below.
		if(rb == null){
			rb = I18N.getInstance().getBundle();
		}
		
		Persistence p = CommonUtil.getPersistence();
		List tablesList = new ArrayList();
		tablesList.add("ADSDBSyncSubscription");
		tablesList.add("ADSProducts");
		tablesList.add("ADSProductDetails");
		// Loads the three tables for all products except this one. The loop walks subscription
		// rows, not product rows, so only products with an ADSDBSyncSubscription row are asked to
		// sync.
		DataObject dataObject = p.get(tablesList, new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), CommonUtil.getProductId(), QueryConstants.NOT_EQUAL));
		Iterator iterator = dataObject.getRows("ADSDBSyncSubscription");
		
		JSONObject products;
		Row row;
		Long productId;
		Properties properties;
		String responseText;
		// One RestAPI instance is reused for every product; each execute call replaces the
		// response read after it.
		RestAPI restApi = new RestAPI();
		JSONArray syncStatusArray;
		
		while(iterator.hasNext()) {
			// Reset per product so an entry built in an earlier pass is never appended twice.
			products = null;
			row = (Row)iterator.next();
			productId = (Long)row.get("PRODUCT_ID");
			properties = new Properties();
			products = new JSONObject();
			try {
				logger.log(Level.INFO, "IntegrationHandler -> synchronize() : Synchronisation will be triggred for product : "+productId);
				Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
				DataObject dO = CommonUtil.getPersistence().get("ADSProducts", c);
				Row r = dO.getFirstRow("ADSProducts");
				// DISPLAY_NAME in the table holds a resource key, which is resolved through the
				// bundle.
				products.put("PRODUCT_NAME",rb.getString((String)r.get("DISPLAY_NAME")));
				restApi.execute(productId, "SYNC_NOW", properties);
				responseText  = restApi.getResponseText();
				// Reused flag, set to false first so a null response counts as a failed sync. Any
				// non-null response is parsed as a status array with the same failure rule as the
				// local run.
				syncStatus = false;
				if(responseText != null)
				{
					syncStatus = true;
					syncStatusArray= new JSONArray(responseText);
					for (int i = 0; i < syncStatusArray.length(); i++) {
						JSONObject productStatus = syncStatusArray.getJSONObject(i);
						if(productStatus.optString("FETCH_STATUS").equalsIgnoreCase("failure") || productStatus.optString("EXEC_STATUS").equalsIgnoreCase("failure")){
							syncStatus = false;
						}
					}
				}
				// STATUS is stored before the GUID refresh. postUpdateProductDetails handles its
				// own API and update errors, so a problem there does not change this entry's
				// status.
				products.put("STATUS", syncStatus);
				postUpdateProductDetails(productId);
			}
			catch (Exception ex) {
				// The entry is still appended on failure. EXCEPTION is added only for activated
				// products, so an inactive product's entry may hold just a name, or nothing if the
				// name lookup itself failed.
				ex.printStackTrace();
				if(CommonUtil.isProductActivated(productId))
				{
					products.put("EXCEPTION",IntegrationErrorHandler.getStatusMessage(ex.getMessage(),rb));
				}
			}
			synchronizedProducts.put(products);
		}
		
		return synchronizedProducts;
	}
	
	// Fetches the GUID of the integrated product and stores it in ADSProductInfos
	private static void postUpdateProductDetails(Long productID) throws Exception  {
		// Does nothing unless the product defines GET_POST_INTEGRATION_PRODUCT_DETAILS. A failed
		// call is only logged and leaves response null, which skips the table update below.
		if(RestAPIUtil.checkApiExists(productID, "GET_POST_INTEGRATION_PRODUCT_DETAILS"))
		{
			JSONObject response = null;
			try {
				Properties params = new Properties();
				RestAPI api = new RestAPI();
				api.execute(productID, "GET_POST_INTEGRATION_PRODUCT_DETAILS", params);				
				 response = api.getResponseJSON();
				
				
			}
			catch (Exception e) {
				logger.log(Level.INFO," ", e.getMessage());
				
			}
			
			try {
				// GUID is written only when the response has a non-empty value and an
				// ADSProductInfos row already exists for the product; no row is created here.
				if(response != null && response.has("GUID") && !response.get("GUID").equals(""))
				{				
					Criteria cri = new Criteria(Column.getColumn("ADSProductInfos","PRODUCT_ID"), productID,QueryConstants.EQUAL);
					DataObject dO = CommonUtil.getPersistence().get("ADSProductInfos",cri);
					if(!dO.isEmpty())
					{
						Row row = dO.getFirstRow("ADSProductInfos");
						row.set("GUID", response.get("GUID"));
						dO.updateRow(row);
						CommonUtil.getPersistence().update(dO);
					}
				}
			}
			catch (Exception e) {
				logger.log(Level.INFO, "Exception in postUpdateProductDetails"+e.getMessage());
			}
			

		}
	}
	
	/**
	 * Registers this server with the remote product named in settings or unregisters it, using
	 * UPDATE_TYPE, which defaults to "add". Settings must hold PRODUCT_NAME, HOST, PORT and
	 * PROTOCOL, and may hold CONTEXT and USERNAME/PASSWORD. Any failure is rethrown as a plain
	 * Exception carrying only the message text, which callers may parse as JSON.
	 */
	public static void updateProductSettings(HttpServletRequest request, Properties settings) throws Exception {
		
		try{
			Long productId = CommonUtil.getProductId(settings.getProperty("PRODUCT_NAME"));
			String host = settings.getProperty("HOST");
			String port = settings.getProperty("PORT");
			String protocol = settings.getProperty("PROTOCOL");
			String context = settings.getProperty("CONTEXT", "");
			String userName = settings.getProperty("USERNAME");
			String password = settings.getProperty("PASSWORD");
			String updateType = settings.getProperty("UPDATE_TYPE", "add");
			String localHostName = InetAddress.getLocalHost().getHostName();
			String localHostCN = InetAddress.getLocalHost().getCanonicalHostName();
			
			// Remote means the canonical name of the target host differs from this machine's. For
			// example, a host that resolves to this machine's canonical name gives false. An
			// unresolvable host raises UnknownHostException here.
			boolean isRemotelyHosted = !InetAddress.getByName(host).getCanonicalHostName().equalsIgnoreCase(localHostCN);
			
			Properties params = new Properties();
			Properties credential = new Properties();
			
			// These params tell the remote product how to reach this server. Scheme, port and
			// context path come from the current request, and HOST is this machine's host name.
			params.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
			params.put("PROTOCOL", request.getScheme());
			params.put("HOST", localHostName);
			params.put("PORT", request.getServerPort());
			params.put("CONTEXT", request.getContextPath());
			params.put("UPDATE_TYPE", updateType);
			if(userName != null && password != null){
				params.put("USERNAME", userName);
				// The password is URL-encoded, e.g. "a&b" becomes "a%26b". The same encoded value
				// is kept in credential for the version lookup below.
				params.put("PASSWORD", URLEncoder.encode(password,"UTF-8"));
				credential.put("USERNAME", userName);
				credential.put("PASSWORD", URLEncoder.encode(password,"UTF-8"));
			}
			// Sends the latest DB sync log index and the current sequence number along with the
			// registration.
			params.put("EVENT_INDEX", DBSyncLogHandler.getLatestIndex());
			params.put("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());
			if(CommonUtil.isParentProduct()){
				params.put("PRODUCT_ACTIVATION_DETAILS", ProductActivationHandler.getProductActivationDetail());
			}
			
			// Builds the remote endpoint from the remote product's protocol, host, port and
			// context. Integer.parseInt fails on a missing or non-numeric port, and the outer
			// catch rewraps that error.
			StringBuilder apiUrl = CommonUtil.constructURL(protocol, host, Integer.parseInt(port), context, "/servlet/UpdateProductDetails");
			
			// Any UPDATE_TYPE other than "remove" (ignoring case) is handled as add/update.
			if(!"remove".equalsIgnoreCase(updateType)){
				
				executeUpdateProductAPI(productId, apiUrl, params);
				// Runs only after executeUpdateProductAPI returned normally; it throws on any
				// non-success response, which skips the subscription reset and data publish.
				DBSyncModulesContainer.storeSubscriptionDetails(productId.toString(), "0");
				DBSyncModulesContainer.publishExistingData(productId);
				
				// For HTTPS, the remote product's base URL is added to the trust store so later
				// calls to it can complete.
				if(protocol.equalsIgnoreCase("HTTPS"))
				{
					TrustStoreUtil.trustProductURL(CommonUtil.constructURL(protocol, host, Integer.parseInt(port), context).toString());
					
				}
				// The persisted copy has PASSWORD removed before JumpToHandler stores it, so the
				// password is not kept in the stored settings.
				JSONObject productSettings = JSONUtil.getJSONObject(settings);
				productSettings.put("IS_REMOTELY_HOSTED", String.valueOf(isRemotelyHosted));
				productSettings.put("PRODUCT_ID", productId.toString());
				productSettings.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
				productSettings.put("IS_ENABLED", "true");
				if(productSettings.has("PASSWORD")){
					productSettings.remove("PASSWORD");
				}
				
				String url = (CommonUtil.constructURL(productSettings)).toString();
				// Asks the remote product for its version using the encoded credentials.
				// PRODUCT_SEQ_NO becomes SEQUENCE_ID when present; otherwise the missing value is
				// only logged.
				JSONObject versionDetails = VersionManager.getProductVersion(productId, new StringBuilder(url), credential);
				if(versionDetails != null && versionDetails.has("PRODUCT_SEQ_NO"))
				{
					productSettings.put("SEQUENCE_ID",versionDetails.optString("PRODUCT_SEQ_NO",null));	
				}
				else
				{
					logger.log(Level.INFO, "Product seqNumber Not found  : " + versionDetails);
				}
				// Settings are stored before the cache reset so the reset picks up the new row. A
				// full local sync then runs with the new subscription in place.
				JumpToHandler.updateSettings(productSettings);
				IntegrationUtil.resetProductsDetailsCache();
				DBSynchronizer db = new DBSynchronizer();
				db.synchronize(true);
			}
			else{
				
				// Removal makes the same remote call, then zeroes both subscription and
				// distribution details and drops the stored settings. No sync is started.
				executeUpdateProductAPI(productId, apiUrl, params);
				DBSyncModulesContainer.storeSubscriptionDetails(productId.toString(), "0");
				DBSyncModulesContainer.storeDistributionDetails(productId, "0");
				JumpToHandler.removeSettings(productId);
				
				IntegrationUtil.resetProductsDetailsCache();
			}
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		} 
	}
	
	/**
	 * Resolves the product's UPDATE_PRODUCT_DETAILS API id and posts params to the given URL. A
	 * "success" response (any case) returns normally. "failed" throws a failed_integrate message.
	 * Any other text goes through ADSErrorHandler.getErrorObject, falling back to the unknown
	 * message. Every thrown message is a JSON string carrying STATUS_MESSAGE.
	 */
	private static void executeUpdateProductAPI(Long productId, StringBuilder apiUrl, Properties params) throws Exception{
		
		RestAPI api = new RestAPI();
		Long apiId = RestAPIUtil.getAPIId(productId, "UPDATE_PRODUCT_DETAILS");
		
		api.execute(apiId, apiUrl, params);
		String responseText = api.getResponseText();
		
		if(!responseText.equalsIgnoreCase("success")){
			
			if(responseText.equalsIgnoreCase("failed")) {
				throw new Exception(new JSONObject().put("STATUS_MESSAGE","ads.admin.integration_settings.message.failed_integrate").toString());
			} else {
				JSONObject responseTextException = ADSErrorHandler.getErrorObject(responseText);
				if(responseTextException!=null)
				{
					throw new Exception(responseTextException.toString());
				}else {
					throw new Exception(new JSONObject().put("STATUS_MESSAGE","ads.admin.integration_settings.message.unknown").toString());
				}
			}
		}
		
	} 
	
	/**
	 * Collects a product's promotion text, resolved download, service pack and learn-more links,
	 * and promotion menu entries. Returns an empty object when the product has no promotion row,
	 * and null if anything throws.
	 */
	public static JSONObject getProductsPromotionalDetails(ADSResourceBundle rb,Long productId){
		
		
		JSONObject promotionalDetails = new JSONObject();
		JSONArray promoMenus = new JSONArray();
		
		List tablesList = new ArrayList();
		tablesList.add("ADSProductPromotions");
		tablesList.add("ADSProductPromotionLinks");
		
		try{
			Criteria c = new Criteria(Column.getColumn("ADSProductPromotions", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			// Fetching both tables in one call loads the promotion rows and their link rows into
			// one DataObject. The links are filtered below by the promotion's id.
			DataObject dataobject = CommonUtil.getPersistence().get(tablesList, c);
		
			if(!dataobject.isEmpty()) {
				// Only the first promotion row is used, even if a product has several.
				Row r = dataobject.getFirstRow("ADSProductPromotions");
				promotionalDetails.put("DESCRIPTION",r.get("DESCRIPTION"));
				promotionalDetails.put("DOWNLOAD_NOW", rb.getString(CommonUtil.getDownloadUrl(productId)));
				promotionalDetails.put("SERVICE_PACK", rb.getString(CommonUtil.getServicePackUrl(productId)));
				promotionalDetails.put("LEARN_MORE", rb.getString((String)r.get("LEARN_MORE_LINK")));
				
				Criteria linkCriteria = new Criteria(Column.getColumn("ADSProductPromotionLinks", "PROMOTION_ID"), r.get("PROMOTION_ID"), QueryConstants.EQUAL);
				Iterator iterator = dataobject.getRows("ADSProductPromotionLinks",linkCriteria);
				
				while(iterator.hasNext()) {
					Row row = (Row)iterator.next();
					JSONObject promoMenuDetails = new JSONObject();
					promoMenuDetails.put("NAME", row.get("DISPLAY_NAME"));
					// Menu URLs are stored as resource keys and resolved through the bundle, just
					// like the links above.
					promoMenuDetails.put("URL", rb.getString((String)row.get("URL")));
					promoMenus.put(promoMenuDetails);
				}
				promotionalDetails.put("PROMO_MENUS", promoMenus);
			}
			return promotionalDetails;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Re-sends the registration to an already configured product. params must already hold
	 * PROTOCOL, HOST, an Integer PORT and CONTEXT. Both arguments are changed in place: params
	 * gains HOST_NAMES, and settings gains API_URL, IS_INTEGRATED and SEQUENCE_ID. Returns true on
	 * success and false after printing any exception.
	 */
	public static boolean syncProductSettings(Properties params, JSONObject settings){
		try{
			
			// API_URL is placed in settings so constructURL(settings) builds the
			// UpdateProductDetails endpoint instead of the base URL.
			settings.put("API_URL", "/servlet/UpdateProductDetails");
			settings.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
			
			StringBuilder apiUrl = CommonUtil.constructURL(settings); 
			// Replaces HOST with the name HostVerifier reports as valid for this protocol, port
			// and context. The cast fails if PORT was stored as anything but an Integer.
			params.put("HOST", HostVerifier.getValidHostName((String)params.get("PROTOCOL"),(String)params.get("HOST"), (Integer)params.get("PORT"), (String)params.get("CONTEXT")));
			
			// This sets a JVM-wide system property, so it affects the whole process, not just this
			// call.
			System.setProperty("java.net.preferIPv4Stack" , "true");
			Set<String> hostNames = new HashSet<String>();
			// Each IPv4 address adds its host name, canonical name and literal address to the set,
			// and IPv6 addresses are skipped. One address whose names differ gives three entries;
			// the set merges names that coincide.
			for(InetAddress hostAddress : InetAddress.getAllByName((String)params.get("HOST"))){
				if(hostAddress instanceof Inet6Address) continue;
				hostNames.add(hostAddress.getHostName());
				hostNames.add(hostAddress.getCanonicalHostName());
				hostNames.add(hostAddress.getHostAddress());
			}
			params.put("HOST_NAMES", hostNames);
			
			if(CommonUtil.isParentProduct()){
				params.put("PRODUCT_ACTIVATION_DETAILS", ProductActivationHandler.getProductActivationDetail());
			}
			
			Long apiId = RestAPIUtil.getAPIId( settings.getLong("PRODUCT_ID"), "UPDATE_PRODUCT_DETAILS");
			RestAPI api =  new RestAPI(settings.getLong("PRODUCT_ID"));
			api.execute(apiId, apiUrl, params);
			
			// Only the exact text "Success" (any case) counts. Anything else is turned into a
			// failed_integrate message and ends as a false return.
			if(!api.getResponseText().equalsIgnoreCase("Success"))	{
				String failureMsg = new JSONObject().put("STATUS_MESSAGE","ads.admin.integration_settings.message.failed_integrate").toString();
				throw new Exception(failureMsg);
				
			}
			settings.put("IS_INTEGRATED","true");
			// IS_INTEGRATED is set before the version lookup, so settings stored below are marked
			// integrated even when no sequence number is found.
			JSONObject versionDetails = VersionManager.getProductVersion( settings.getLong("PRODUCT_ID"));
			if(versionDetails != null && versionDetails.has("PRODUCT_SEQ_NO"))
			{
				settings.put("SEQUENCE_ID",versionDetails.optString("PRODUCT_SEQ_NO",null));	
			}
			else
			{
				logger.log(Level.INFO, "Product seqNumber Not found  : " + versionDetails);
			}
			
			JumpToHandler.updateSettings(settings);
			return true;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Opens a connection to the URL built from the settings. Returns false when no connection
	 * object can be made, and otherwise returns the version compatibility result. Connection
	 * failures are turned into IntegrationErrorHandler error objects, thrown as JSON message text.
	 */
	public static boolean testConnection(JSONObject integrationSettings) throws Exception {
		
		StringBuilder url = null;
		boolean isVersionCompatible = false;
		try {
			url = CommonUtil.constructURL(integrationSettings);
			URLConnection connection = ADSURLConnection.openADSURLConnection(url.toString());
			if(connection == null) {
				return false;
			}
			connection.connect();
		}
		catch(SSLHandshakeException e){
			logger.log(Level.INFO, "SSL Exception Occurs: " + e);
			throw new Exception(IntegrationErrorHandler.getErrorObject("00000050").toString());
		}
		catch(MalformedURLException e){
			throw new Exception(IntegrationErrorHandler.getErrorObject("00000040").toString());
		} 
		catch(FileNotFoundException e){
			throw new Exception(IntegrationErrorHandler.getErrorObject("00000030").toString());
		}
		catch (ConnectException e) {
			throw new Exception(IntegrationErrorHandler.getErrorObject("00000010").toString());
		}
		catch (UnknownHostException e) {
			throw new Exception(IntegrationErrorHandler.getErrorObject("00000020").toString());
		}
		catch (Exception e) {
			if(e.getMessage() != null && e.getMessage().contains("HTTPS hostname wrong")){
				e.printStackTrace();
				throw new Exception(IntegrationErrorHandler.getErrorObject("00000050").toString());
			}
			else{
				throw new Exception(IntegrationErrorHandler.getErrorObject("00000010").toString());
			}
		}
		
		//Check version is compatible or not
		try{
			// Reached only after a successful connect. Errors from the compatibility check pass
			// through unchanged, not mapped to error codes.
			isVersionCompatible = VersionManager.isVersionCompatible(integrationSettings.getLong("PRODUCT_ID"));
			 	return isVersionCompatible;
		}
		catch(Exception e){
			 throw e;
		}
			
	}
	
	/**
	 * Lists activated products other than this one whose IS_REMOTELY_HOSTED is false or null, as
	 * JSON with connection fields. A null CONTEXT becomes "". Returns null if the query fails.
	 */
	public static JSONArray getLocallyHostedOtherProducts(){
		JSONArray products = new JSONArray();
		try{
			// The criteria read as PRODUCT_ID not equal to this product AND (IS_REMOTELY_HOSTED =
			// false OR IS_REMOTELY_HOSTED IS NULL), so rows never marked either way count as
			// local.
			Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), CommonUtil.getProductId(CommonUtil.getProductName()), QueryConstants.NOT_EQUAL);
			Criteria c1 = new Criteria(Column.getColumn("ADSProductDetails", "IS_REMOTELY_HOSTED"), false, QueryConstants.EQUAL);
			c1 = c1.or(Column.getColumn("ADSProductDetails", "IS_REMOTELY_HOSTED"), null, QueryConstants.EQUAL);
			c = c.and(c1);
			DataObject dataobject = CommonUtil.getPersistence().get("ADSProductDetails", c);
			
			Iterator iterator = dataobject.getRows("ADSProductDetails");
			Row r;
			JSONObject product;
			while(iterator.hasNext()) {
				r = (Row)iterator.next();
				if(CommonUtil.isProductActivated((Long)r.get("PRODUCT_ID")))
				{
					product = new JSONObject();
					product.put("HOST", r.get("HOST"));
					product.put("PORT", r.get("PORT"));
					product.put("PROTOCOL", r.get("PROTOCOL"));
					if(r.get("CONTEXT") == null) {
						product.put("CONTEXT", "");	
					}
					else {
						product.put("CONTEXT", r.get("CONTEXT"));
					}
					product.put("PRODUCT_ID", r.get("PRODUCT_ID"));
					product.put("IS_REMOTELY_HOSTED", r.get("IS_REMOTELY_HOSTED"));
					product.put("IS_INTEGRATED", r.get("IS_INTEGRATED"));
					products.put(product);
				}
				
			}
			return products;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 *
	 * This method is used to update the host of all products
	 * 
	 * @param hostName
	 *            - new host address
	 * 
	 */
	public static void updateProductHost(String hostName)
	{
		try
		{
			// The update query has no criteria, so every ADSProductDetails row gets the new HOST.
			// A failure is only logged.
			UpdateQuery updateQuery = new UpdateQueryImpl("ADSProductDetails");
			updateQuery.setUpdateColumn("HOST", hostName);
			CommonUtil.getPersistenceLite().update(updateQuery);
		}
		catch(Exception e)
		{
			logger.log(Level.INFO," Exception while updating productHost :: ",e);
			
		}
	}
	/**
	 * Replaces the HOST "localhost" in any product row with the host name HostVerifier derives
	 * from localHostName for that row's protocol, port and context. All rows are read, changed in
	 * memory, and written in one update; exceptions reach the caller.
	 */
	public static void verifyProductsHostdetails(String localHostName) throws Exception{
			
			DataObject dataObject = CommonUtil.getPersistence().get("ADSProductDetails",(Criteria)null);
			Iterator<?> iterator = dataObject.getRows("ADSProductDetails");

			while(iterator.hasNext()) {
				Row row = (Row)iterator.next();
				String host = (String)row.get("HOST");
				// The comparison ignores case and only looks for the literal name; loopback
				// addresses written as numbers are left as they are.
				if(host.equalsIgnoreCase("localhost"))
				{
					String protocol = (String)row.get("PROTOCOL");
					row.set("HOST",HostVerifier.getValidHostName(protocol,localHostName,(Integer)row.get("PORT"), (String)row.get("CONTEXT")));
					dataObject.updateRow(row);
				}
			}

			// One update persists every row changed in the loop, and it is also called when
			// nothing changed.
			CommonUtil.getPersistence().update(dataObject);

	}
	
	/**
	 * Deletes a product only when its id matches and IS_CUSTOM_APP is true, so integrated products
	 * can't be removed this way. Its logo file is deleted first unless the icon style is empty or
	 * the shared "myapp" default.
	 */
	public static void removeCustomProduct(JSONObject params) throws Exception
	{
		String productId = params.optString("PRODUCT_ID");
		Criteria c = new Criteria(Column.getColumn( "ADSProducts" , "PRODUCT_ID" ), productId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn( "ADSProducts" , "IS_CUSTOM_APP" ), true, QueryConstants.EQUAL));

		DataObject dataObject = CommonUtil.getPersistence().get( "ADSProducts" , c);
		
		if(!dataObject.isEmpty())
		{
			Row row = dataObject.getFirstRow("ADSProducts");
			String iconStyle = (String)row.get("ICON_STYLE");
			if (!StrUtil.isEmpty(iconStyle) && !iconStyle.equalsIgnoreCase("myapp")){
				//remove image
				removeCustomLogo(iconStyle);
			}
			dataObject.deleteRow( row );
			CommonUtil.getPersistence().update( dataObject );					
		}
	
	}
	
	/**
	 * Uses the CUSTOM_LOGO_LOCATION param with '/' turned into the platform separator. Without it,
	 * uses "webapps" plus the docbase param, whose default is the separator followed by "ads",
	 * e.g. "webapps/ads" on Unix. Callers resolve the result under server.home.
	 */
	public static String getCustomIconPath() {
		String path = CommonUtil.getProductParamValue("CUSTOM_LOGO_LOCATION");		
		
		if (path == null ) {
			//take defaultDoc base			
			path = "webapps" + CommonUtil.getProductParamValue("PRODUCT_DEFAULT_DOCBASE_VALUE", File.separator + "ads");
		}
		else {
			path = path.replace("/", File.separator);
		}
		return path;
	}
	
	/**
	 * Adds, edits or removes a custom app from the request's JSON. It never throws: success puts a
	 * resource key in sSTATUS, and any failure puts the exception message in eSTATUS, which is
	 * usually a resource key from validation.
	 */
	public static JSONObject saveCustomProduct(JSONObject requestParams, JSONObject fileJson) throws Exception
	{
		JSONObject statusObj = new JSONObject();	
		JSONObject productSettings = new JSONObject();
		JSONObject productDetails = new JSONObject();
				
		try{	
			String logonParams = requestParams.optString("CUSTOMAPPPARAMS");
			String displayName = requestParams.optString("DISPLAY_NAME").trim();
			String productName = requestParams.optString("PRODUCT_NAME").trim();
			
		 	// CUSTOMAPPPARAMS is a JSON string with HOST, PROTOCOL, PORT, UPDATE_TYPE and, when
		 	// editing, PRODUCT_ID. A parse failure ends up in eSTATUS.
		 	JSONObject jsonParam = new JSONObject(logonParams);
		 	jsonParam.put("PRODUCT_NAME", productName);
		 	jsonParam.put("DISPLAY_NAME", displayName);
		 	String type = jsonParam.optString("UPDATE_TYPE", "");
		 	
		 	if(type.equalsIgnoreCase("remove")){
		 		removeCustomProduct(jsonParam);
		 		statusObj.put("sSTATUS", "ads.admin.integration_settings.message.remove_success");
			}
		 	else{
		 		// Validation runs before the logo is saved, so rejected input writes no file.
		 		validateCustomProductDetails(jsonParam);
		 		String host = jsonParam.optString("HOST");
		 		String protocol = jsonParam.optString("PROTOCOL");
		 		String port = jsonParam.optString("PORT");
		 		String logoPath = saveCustomLogo(fileJson); 		
		 		// Without an uploaded logo the icon style is "myapp", which removeCustomProduct
		 		// treats as shared and does not delete.
		 		logoPath = (!StrUtil.isEmpty(logoPath)) ? logoPath : "myapp";
		 		
		 		// An over-long logo path deletes the file just written before reporting the error,
		 		// so no stray file is left.
		 		if (logoPath.length() >= MAX_LOGO_LENGTH){	
		 			removeCustomLogo(logoPath);
		 			throw new Exception("ads.admin.integration_settings.logo_name_exceed");		 				
		 		}
		 		
		 		productSettings.put("PROTOCOL", protocol);
		 		productSettings.put("HOST", host);
		 		productSettings.put("PORT", port);
		 		
		 		productDetails.put("PRODUCT_NAME", productName);
		 		productDetails.put("TAG_NAME", productName);
		 		productDetails.put("DISPLAY_NAME", displayName);
		 		productDetails.put("ICON_STYLE", logoPath);
		 		productDetails.put("ICON_DISPLAY_NAME", displayName);
		 		productDetails.put("COMPONENT_NAME", displayName);
		 		
		 		// When editing, a PRODUCT_ID that doesn't match an existing custom app turns the
		 		// request into a new save. Otherwise the id is copied into both objects so the
		 		// existing rows are updated.
		 		if(jsonParam.has("PRODUCT_ID")){
		 			String productId = jsonParam.optString("PRODUCT_ID");
		 			boolean isProductExist = CommonUtil.isRowExist("ADSProducts", new String[] { "PRODUCT_ID", "IS_CUSTOM_APP" },  new JSONObject().put("PRODUCT_ID", productId).put("IS_CUSTOM_APP", true));
		 			if(!isProductExist){
		 				type = "save";
		 			} else{
		 				productDetails.put("PRODUCT_ID", productId);
		 				productSettings.put("PRODUCT_ID", productId);
		 			}
		 		}
		 		
		 		if(type.equalsIgnoreCase("save")){
		 			// A new app gets a priority one above the current maximum, e.g. max 7 gives 8.
		 			Long highestPriority = DBUtil.getMaxValue("ADSProducts", "PRIORITY_ID", null);

		 			productDetails.put("PRIORITY_ID", highestPriority+1);
		 			productDetails.put("IS_PRIMARY_PRODUCT", false);
		 			productDetails.put("IS_CUSTOM_APP", true);
		 			
		 			productSettings.put("IS_INTEGRATED", true);	
		 			productSettings.put("SEQUENCE_ID", ProductUniqueSeqGenerator.generateUniqueIdentifier());
		 			// The new app is marked remote when isSameHost reports that its host is not
		 			// this machine.
		 			productSettings.put("IS_REMOTELY_HOSTED", !CommonUtil.isSameHost(host));
		 			productSettings.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
		 			
		 		}		 		
		 		// For a new app, productDetails has no PRODUCT_ID before this call, yet the save
		 		// branch below reads it with getLong. That branch therefore depends on this call
		 		// filling the id in.
		 		JumpToHandler.updateCustomProducts(productDetails);
		 		
		 		if(type.equalsIgnoreCase("save")){
		 			productSettings.put("PRODUCT_ID", productDetails.getLong("PRODUCT_ID"));
		 			JumpToHandler.updateSettings(productSettings);
		 			// by default new row will be added at appspane priority details, so alter priority at appspane
		 			AppsPaneProvider appsPaneImpl = ADSObjectBuilder.getInstance().getAppsPaneProvider();
		 			appsPaneImpl.addAppspanePriority(productDetails.getLong("PRODUCT_ID"));
		 			statusObj.put("sSTATUS", "ads.admin.integration_settings.message.custom_add_success");
		 		}
		 		else{
		 			JumpToHandler.updateSettings(productSettings);
		 			statusObj.put("sSTATUS", "ads.admin.integration_settings.message.custom_update_success");
	 			
		 		}	
		 	}
		}
		catch(Exception e){
			e.printStackTrace();
			try {
				statusObj.put("eSTATUS", e.getMessage());
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		
		return statusObj;
	}
	
	/**
	 * Stores the uploaded logo when fileJson has more than one key and FILE_NAME passes the
	 * extension check. The stored name gets a timestamp, e.g. "logo.png" becomes
	 * "logo_<millis>.png". Returns "<separator>images/custom_logos/<name>", or "" when nothing
	 * qualifies.
	 */
	public static String saveCustomLogo(JSONObject fileJson) throws JSONException {
	
		String logoPath = "";
		if (fileJson !=null && fileJson.length() > 1){
			String logoImageName = fileJson.has("FILE_NAME")?(String) fileJson.get("FILE_NAME"):null;
			boolean isValidFileExtension = FileUtil.validateImageFileExtension(logoImageName, 5000l);	
			
			String path = getCustomIconPath();
			
			// The target folder is server.home plus the icon path plus "images/custom_logos/",
			// mixing the platform separator with '/'.
			String dir = System.getProperty("server.home") + File.separator + path + File.separator + "images/custom_logos/";
			
			String newFileName = logoImageName;
			
			if(!StrUtil.isEmpty(logoImageName) && isValidFileExtension) 
			{
				try {
					//adding time stamp along with it
					String baseName = FilenameUtils.getBaseName(logoImageName);
					String extension = FilenameUtils.getExtension(logoImageName);
					newFileName = baseName + "_" + System.currentTimeMillis() + "." + extension;
					com.calvodex.ads.fw.onpremise.util.FileUtil.storeFile((File) fileJson.opt("FILE"), newFileName, dir);
				}
				catch (Exception e) 
				{
					e.printStackTrace();
				}
				// The path is returned whether or not storeFile succeeded, because its exception
				// is only printed.
				logoPath =  File.separator + "images/custom_logos/" + newFileName;
			}
		}
		return logoPath;
		
	}
	
	/**
	 * Resolves logoPath under server.home and the icon path, the same layout saveCustomLogo writes
	 * to. Deletes the file if it exists, and ignores the result of delete.
	 */
	public static void removeCustomLogo(String logoPath) {
		
		String path = getCustomIconPath();		
		String logo = System.getProperty("server.home") + File.separator + path  + File.separator + logoPath;
		File	logoImage = new File(logo);
		if(logoImage.exists()){
			 logoImage.delete();
	    }
	}
	
	/**
	 * Checks custom app input in order: names present, loopback host rewritten, connection
	 * reachable, names not already used, endpoint not already configured. Each failure throws with
	 * a resource key as its message. Only JSONException is mapped to custom_integ_unexpected;
	 * other exceptions pass through.
	 */
	public static void validateCustomProductDetails(JSONObject jsonParam) throws Exception {
		
		try {
			String productName = jsonParam.optString("PRODUCT_NAME");
			String displayName = jsonParam.optString("DISPLAY_NAME");
			
			String host = jsonParam.optString("HOST");
			String protocol = jsonParam.optString("PROTOCOL");
			String port = jsonParam.optString("PORT");
			
			String productId = jsonParam.optString("PRODUCT_ID", null);
		
			if (StrUtil.isEmpty(productName) || StrUtil.isEmpty(displayName)) {
				throw new Exception("ads.admin.integration_settings.custom_invalid_user_input");
			}
			
			// "localhost" or the loopback literal is replaced in jsonParam by this machine's host
			// name, so the connection test and the saved settings use a name other machines can
			// resolve.
			if(CommonUtil.isSameHost(host) && ("localhost".equalsIgnoreCase(host) || host.equals(InetAddress.getLoopbackAddress().getHostAddress())))
			{
				host = InetAddress.getLocalHost().getHostName();
				jsonParam.put("HOST",host);
			}
				
			try {		
				JumpToHandler.testConnection(jsonParam, false); 
			} catch (Exception e) {
				// testConnection reports failures as JSON with STATUS_MESSAGE, which is unwrapped
				// to the bare key. A non-JSON message raises JSONException, which the outer catch
				// maps to custom_integ_unexpected.
				JSONObject error = new JSONObject(e.getMessage());
				throw new Exception(error.optString("STATUS_MESSAGE"));
			}
			
			// Both comparisons ignore case. A clash on either the product name or the display name
			// counts as a duplicate.
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME" ), productName, QueryConstants.EQUAL,false);
			c = c.or(new Criteria(Column.getColumn("ADSProducts", "DISPLAY_NAME" ), displayName, QueryConstants.EQUAL,false));
			
			if(productId!=null){
				//when editing a custom product, exclude the product itself from the duplicate name check
				c = c.and(new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID" ), productId, QueryConstants.NOT_EQUAL));
			}
			DataObject adsProductsDobj= CommonUtil.getPersistence().get("ADSProducts",c);
			
			if(!adsProductsDobj.isEmpty()){
				throw new Exception("ads.admin.integration_settings.duplicate_app_name_or_display_name");
			}
			
			if(isCustomProductConfigurationExists(jsonParam)){
				throw new Exception("ads.admin.integration_settings.custom_integ_already_exists");
			}
			
		}
		catch (JSONException e) {
			throw new Exception("ads.admin.integration_settings.custom_integ_unexpected");
		}
		
	}
	
	/**
	 * True when any ADSProductDetails row has the same host and protocol (ignoring case) and the
	 * same port, excluding the row with the given PRODUCT_ID. Returns false after printing any
	 * query error. Used both for custom apps and in preIntegrationSettings.
	 */
	public static boolean isCustomProductConfigurationExists(JSONObject productSettings) {
		
		try{
			
			String host = productSettings.optString("HOST");
			String protocol = productSettings.optString("PROTOCOL");
			String port = productSettings.optString("PORT");
			String productId = productSettings.optString("PRODUCT_ID", null);
			
			Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "HOST"), host, QueryConstants.EQUAL,false);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSProductDetails", "PROTOCOL" ),protocol, QueryConstants.EQUAL,false));
			criteria = criteria.and(new Criteria(Column.getColumn("ADSProductDetails", "PORT" ), port, QueryConstants.EQUAL));
			
			if(productId !=null){
				criteria = criteria.and(new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID" ), productId, QueryConstants.NOT_EQUAL));
			}
			DataObject dataObject= CommonUtil.getPersistence().get("ADSProductDetails",criteria);
			if(dataObject.isEmpty()) {
				return false;
			}
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Saves integration settings for a product. It builds the listener named by a product param
	 * through whitelisted reflection, and proceeds only when both preIntegrationSettings and the
	 * listener's preUpdate return true. It then pushes details to the remote product, trusts HTTPS
	 * URLs, and stores the settings without credentials. Returns an empty object when a pre-check
	 * returns false.
	 */
	public static JSONObject save(JSONObject productSettings) throws Exception{
		
		JSONObject statusObj = new JSONObject();
		String classNameParam = "INTEGRATION_SETTINGS_CHANGE_LISTENER_IMPL";
		WhitelistedReflectionHandler wrh = new WhitelistedReflectionHandler();
		Class<?> cc = wrh.forName(CommonUtil.getProductParamValue(classNameParam), "",IntegrationSettingsChangeListener.class.getName());
		// newInstance needs a public no-argument constructor on the configured listener class.
		IntegrationSettingsChangeListener integrationSettingsChangeListener = (IntegrationSettingsChangeListener) cc.newInstance();
		Long productId = productSettings.getLong("PRODUCT_ID");
		// The product is marked enabled before any checks, so it stays enabled even if a later
		// step fails or returns false.
		updateProductStatus(productId, true);
		
		if(preIntegrationSettings(productSettings) && integrationSettingsChangeListener.preUpdate(productSettings)){
			String protocol = productSettings.optString("PROTOCOL", null);
			// The remote update runs before the settings are stored; if it throws, nothing below
			// runs and the stored settings stay as they were.
			updateProductDetails(productSettings);
			if(protocol.equalsIgnoreCase("HTTPS")){
				TrustStoreUtil.trustProductURL(CommonUtil.constructURL(productSettings).toString());
			}
			// Credentials are removed after the remote update used them and before the settings
			// are persisted.
			if(productSettings.has("USERNAME")){
				productSettings.remove("USERNAME");
			}
			if(productSettings.has("PASSWORD")){
				productSettings.remove("PASSWORD");
			}
			JumpToHandler.updateSettings(productSettings);
			
			IntegrationUtil.resetProductsDetailsCache();
			// IS_AVAILABLE is cleared on the discovery row, so getDiscoveredProductDetails no
			// longer offers this product.
			DBUtil.updateColumn("ADSProductDiscovery", new Criteria(Column.getColumn("ADSProductDiscovery", "PRODUCT_ID"),productId,QueryConstants.EQUAL), "IS_AVAILABLE",false);
			statusObj.put("sSTATUS", "ads.admin.integration_settings.message.success");
			integrationSettingsChangeListener.postUpdate(productSettings);
		}
	   return statusObj;
	}
	
	/**
	 * Removes a product's integration after the same pre-checks as save, with preRemove. Unknown
	 * hosts, refused connections, connect timeouts and messages with one particular error code are
	 * only logged, so local cleanup still runs for an unreachable product. Other remote errors are
	 * rethrown.
	 */
	public static JSONObject remove(JSONObject productSettings) throws Exception{
		JSONObject statusObj = new JSONObject();
		
		Long productId = productSettings.getLong("PRODUCT_ID");
		String classNameParam = "INTEGRATION_SETTINGS_CHANGE_LISTENER_IMPL";
		WhitelistedReflectionHandler wrh = new WhitelistedReflectionHandler();
		Class<?> cc = wrh.forName(CommonUtil.getProductParamValue(classNameParam), "",IntegrationSettingsChangeListener.class.getName());
		IntegrationSettingsChangeListener integrationSettingsChangeListener = (IntegrationSettingsChangeListener) cc.newInstance();
		updateProductStatus(productId, true);
		
		if(preIntegrationSettings(productSettings) && integrationSettingsChangeListener.preRemove(productSettings)){
			try{
				updateProductDetails(productSettings);
			}
			catch(UnknownHostException e) {
				logger.log(Level.INFO, "Unable to reach the host "+productSettings.optString("HOST", "")+" , So details of "+CommonUtil.getProductDisplayName()+" will not be completely removed from this component.");
			}
			catch(Exception e){
				if(e.getMessage().contains("Connection refused") || e.getMessage().contains("connect timed out") || e.getMessage().contains("00000011")){
					logger.log(Level.INFO, "Product ID - "+productSettings.getLong("PRODUCT_ID")+" is down , So details of "+CommonUtil.getProductDisplayName()+" will not be completely removed from this component." +"  Exception : "+e.getMessage());
				}else{
					logger.log(Level.INFO, "Product ID - "+productSettings.getLong("PRODUCT_ID")+" and Product Name - "+CommonUtil.getProductDisplayName()+" unable to remove. "+" Exception : "+e.getMessage());
					throw e;
				}
			}
			// Local cleanup zeroes subscription and distribution details and drops the stored
			// settings.
			DBSyncModulesContainer.storeSubscriptionDetails(productId.toString(), "0");
			DBSyncModulesContainer.storeDistributionDetails(productId, "0");
			JumpToHandler.removeSettings(productId);
			statusObj.put("sSTATUS", "ads.admin.integration_settings.message.remove_success");
			
			if(FeatureUtil.isFeatureEnabled("CENTRALISED_TECHNICIAN_FEATURE"))
			{
				CentralisedTechnicianHandler.deleteCentralisedTechnicianDetails(productId);
			}
			
			IntegrationUtil.resetProductsDetailsCache();
			integrationSettingsChangeListener.postRemove(productSettings);
            // If other product rows remain, only this product's hosts are deleted and host details
            // resynced. If none remain, all hosts are cleared and real-time hosts refreshed.
            if(DBUtil.getCount("ADSProductDetails", null)>0){
				ProductAccessHostHandler.deleteProductHosts(productId);
                ProductAccessHostHandler.syncProductHostDetails();
			}
			else{
				ProductAccessHostHandler.deleteProductHosts(null);
				ProductAccessHostHandler.updateRealTimeProductHosts();
			}
			
		}
		return statusObj;
	}
	
	/**
	 * Shows or hides a product on the dashboard. Hiding is refused for an integrated product, and
	 * also when at most one enabled product other than this server remains. For example, enabled
	 * others {A,B} allow hiding A, but {A} alone refuses it.
	 */
	public static JSONObject enableDisable(Long productId,boolean isEnabled) throws Exception{
		
		JSONObject statusObj = new JSONObject();
		
		if(!isEnabled){
			if(CommonUtil.isProductIntegrated(productId)){
				throw new Exception("ads.admin.integration_settings.message.cannot_disable_integrated_product");
			}
			
			Criteria criteria = new Criteria(Column.getColumn( "ADSProducts" , "PRODUCT_ID" ), CommonUtil.getProductId(), QueryConstants.NOT_EQUAL);
			// IS_ENABLED is compared with the string "true".
			criteria =  criteria.and( new Criteria(Column.getColumn( "ADSProducts" , "IS_ENABLED" ), "true", QueryConstants.EQUAL));
			
			JSONArray enabledProducts = JSONUtil.getTableDataAsJSON("ADSProducts", criteria );
			if( enabledProducts.length() <= 1 ) {
				throw new Exception("ads.admin.integration_settings.message.disable_fail");
			}
		}
		updateProductStatus(productId, isEnabled);
		
		// The status key ends in "dashboard_hidden_success" or "dashboard_visible_success"
		// depending on isEnabled.
		statusObj.put("sSTATUS", "ads.admin.integration_settings.message.dashboard_" + (!isEnabled ? "hidden_success" : "visible_success"));
		statusObj.put("STATUS_CODE",0);
		
		return statusObj;
	}
	
	public static JSONArray getIntegrationSettings(){
		
		// Settings come from JumpToHandler and are returned as a sorted array.
		JSONObject integrationSettings = JumpToHandler.getProductSettingsWOPC();
		return JSONUtil.sortJSONArray(integrationSettings);
		
	}
	
	/**
	 * Sorts the products, then enriches each entry with promotion details, the IS_INTEG_PROMOTION
	 * flag, DEFAULT_CONTEXT and provider params. Each entry is written back at its own index, and
	 * the array is returned under PRIMARY_PRODUCTS.
	 */
	public static JSONObject getIntegratedProducts(JSONObject integratedProducts, ADSResourceBundle rb) throws Exception {
		JSONObject result = new JSONObject();
		JSONArray integratedProductsArray = JSONUtil.sortJSONArray(integratedProducts);
		
		JSONObject json;
		JSONObject params; 
		long productId;
		String context;
		Row row;
		
		for( int i=0; i< integratedProductsArray.length(); i++ ) {
			json = integratedProductsArray.getJSONObject(i);
			productId = json.getLong("PRODUCT_ID");
			
			json.put("PROMOTIONAL_DETAILS", getProductsPromotionalDetails(rb,productId));
			// Boolean.valueOf on the stored text gives true only for "true" ignoring case; null or
			// any other value gives false.
			json.put("IS_INTEG_PROMOTION", Boolean.valueOf(CommonUtil.getProductInfoDetails(productId, "IS_INTEG_PROMOTION")));
			context = CommonUtil.getProductInfoDetails(productId, "DEFAULT_CONTEXT");
			context = context != null ? context : "";
			json.put("CONTEXT", context );
			params = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getIntegratedProductsAdditionalParams(productId);
			if( params != null ){
				json = JSONUtil.appendJSON(json, params);
			}
			
			row = DBUtil.getFirstRow("ADSProductDiscovery", new Criteria(Column.getColumn("ADSProductDiscovery", "PRODUCT_ID"), productId, QueryConstants.EQUAL));
			// When discovery finds the product, its PORT and PROTOCOL replace the configured ones.
			// With HA enabled and a master server name set, HOST becomes that master name.
			if(row != null && (Boolean)row.get("IS_AVAILABLE")){
				json.put("IS_DISCOVERED_PRODUCT",row.get("IS_AVAILABLE"));
				json.put("PORT",row.get("PORT"));
				json.put("PROTOCOL",row.get("PROTOCOL"));
				if(HAHandler.isHAEnabled()){
					JSONObject haSettings = HAHandler.getHASettings(CommonUtil.getProductName());
					if(haSettings.has("MASTER_SERVER_NAME")){
						String hostName = haSettings.optString("MASTER_SERVER_NAME");
						json.put("HOST",hostName);
					}
				}
			}
			
			integratedProductsArray.put(i, json);
		}
		result.put("PRIMARY_PRODUCTS", integratedProductsArray);
		return result;
	}
	
	/**
	 * Builds the status view of integrated products. Entries with IS_INTEGRATED get a live
	 * connection test ("up" or "down"), a TARGET field and a sync flag. Every entry gets context,
	 * promotion details and provider params.
	 */
	public static JSONObject getIntegratedProductStatus(JSONObject integratedProducts,ADSResourceBundle rb) throws Exception {
		JSONObject result = new JSONObject();
		JSONArray integratedProductsArray = JSONUtil.sortJSONArray(integratedProducts);
		
		JSONObject json;
		JSONObject params; 
		String arrowClass = null;
		String context;
		for( int i=0; i< integratedProductsArray.length(); i++ ) {
			json = integratedProductsArray.getJSONObject(i);
			if(json.has("IS_INTEGRATED")) {
				try {
					// Any exception from the test, not only connection errors, is shown as "down".
					JumpToHandler.testConnection(json,false);
					arrowClass = "up";
				} catch (Exception e) {
					arrowClass = "down";
				}
				
				json.put("SERVER_STATUS",arrowClass);
				// put with a null value removes the key in org.json, so an existing TARGET is kept
				// and a missing one stays missing.
				json.put("TARGET", json.optString("TARGET", null));
				// IS_SYNCHRONIZED copies one static flag, so every integrated entry shows the same
				// value.
				json.put("IS_SYNCHRONIZED",DBSynchronizer.taskCompleted);
			}
			
			context = CommonUtil.getProductInfoDetails(json.getLong("PRODUCT_ID"),"DEFAULT_CONTEXT");
			context = context != null ? context : "";
			json.put("CONTEXT", context);
			json.put("PROMOTIONAL_DETAILS", getProductsPromotionalDetails(rb,json.getLong("PRODUCT_ID")) );
			json.put("IS_INTEG_PROMOTION", Boolean.valueOf(CommonUtil.getProductInfoDetails(json.getLong("PRODUCT_ID"),"IS_INTEG_PROMOTION")));
			params = ADSObjectBuilder.getInstance().getProductDataProviderImpl().getIntegratedProductsAdditionalParams(json.getLong("PRODUCT_ID"));
			if( params != null ) {
				json = JSONUtil.appendJSON(json, params);
			}
			integratedProductsArray.put(i, json);
			
		}
		result.put("PRIMARY_PRODUCTS", integratedProductsArray);
		return result;
	}
	
	/**
	 * Pushes this server's details to the remote product's UpdateProductDetails servlet. It needs
	 * PRODUCT_ID, an int PORT, UPDATE_TYPE and HOST; the REQUEST_* keys describe the request that
	 * reached this server. After success it resets the subscription, publishes data unless
	 * removing, and drops the product's auth tokens. UnknownHostException is rethrown as-is; other
	 * errors are rewrapped keeping their message.
	 */
	private static void updateProductDetails(JSONObject productSettings)throws Exception{
		try{
			Long productId = productSettings.getLong("PRODUCT_ID");
			String protocol = productSettings.optString("PROTOCOL", null);

			String host = productSettings.optString("HOST", null);
			int port = productSettings.getInt("PORT");
			String context = productSettings.optString("CONTEXT", null);
			String updateType = productSettings.getString("UPDATE_TYPE");
			String localHostName = InetAddress.getLocalHost().getHostName();
			String localHostCN = InetAddress.getLocalHost().getCanonicalHostName();
			
			// Resolving an unknown host throws UnknownHostException here, which remove() catches
			// to skip the remote step.
			boolean isRemotelyHosted = !InetAddress.getByName(host).getCanonicalHostName().equalsIgnoreCase(localHostCN);
			productSettings.put("IS_REMOTELY_HOSTED", isRemotelyHosted);
			
			// For HTTPS the host is replaced by the name HostVerifier accepts, and written back so
			// the settings saved afterwards use it.
			if(protocol.equalsIgnoreCase("HTTPS")){
				host = HostVerifier.getValidHostName(protocol, host, port, context);
				productSettings.put("HOST", host);
			}
			
			StringBuilder apiUrl = CommonUtil.constructURL(protocol, host, port, context, "/servlet/UpdateProductDetails");
			
			String integrationUrl = CommonUtil.getProductParamValue("PARENT_JUMPTO_URL");
			String productActivationUrl = CommonUtil.getProductParamValue("PARENT_ACTIVATION_URL");
			
			Properties params = new Properties();		
			
			params.put("INTEGRATED_PRODUCT_NAME", CommonUtil.getProductName());
			// Protocol, server name, port and context come from the REQUEST_* keys; optInt gives 0
			// when REQUEST_PORT is missing.
			params.put("PROTOCOL", productSettings.optString("REQUEST_SCHEME"));
			params.put("HOST", localHostName);
			params.put("SERVER_NAME", productSettings.optString("REQUEST_SERVER_NAME"));
			params.put("PORT", productSettings.optInt("REQUEST_PORT"));
			params.put("CONTEXT", productSettings.optString("REQUEST_CONTEXT"));
			params.put("UPDATE_TYPE", updateType);
			params.put("EVENT_INDEX", DBSyncLogHandler.getLatestIndex());
			// Both keys get the same current sequence number.
			params.put("PARENT_APP_SEQNO", ProductUniqueSeqGenerator.getCurrentSeqNumber());
			params.put("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());
			
			
			if(productSettings.has("ADDITIONAL_PARAMS")) {
				params.put("ADDITIONAL_PARAMS", productSettings.getJSONObject("ADDITIONAL_PARAMS"));
			}
		
			if(CommonUtil.isParentProduct()) {
				params.put("PRODUCT_ACTIVATION_DETAILS", ProductActivationHandler.getProductActivationDetail());
			}
	
			// The user name is split into domain and login name, using the signed-in user's domain
			// when there is one. A user in the application domain is sent as a product user with
			// only the login name; any other domain is sent alongside it.
			if(productSettings.has("USERNAME")){
				String userName = productSettings.optString("USERNAME", null);
				String domainName = (AuthUtil.getUserCredential()!=null) ? AuthUtil.getUserCredential().getDomainName() : null;
				String appDN  = CommonUtil.getApplicationDomainName(); 
				JSONObject credentials = StrUtil.parseUserCredential(domainName, userName);
				
				if(credentials.optString("domainName").equalsIgnoreCase(appDN)){
					params.put("USERNAME", credentials.get("loginName"));
					// isProductUser is true when the user belongs to the application domain
					params.put("isProductUser", true);
					
				} 
				else {
					params.put("domainName", credentials.get("domainName"));
					params.put("isProductUser", false);
					params.put("USERNAME", credentials.get("loginName"));
				}
			}
			// PASSWORD is sent as held in settings; preIntegrationSettings has already URL-encoded
			// it on the save and remove paths.
			if(productSettings.has("PASSWORD")){
				params.put("PASSWORD",  productSettings.optString("PASSWORD", null));
			}
			
			if( productSettings.has("RESET_DB_SYNC_LOG")) {
				params.put("RESET_DB_SYNC_LOG", productSettings.get("RESET_DB_SYNC_LOG"));
			}
	
			params.put("PARENT_APP", CommonUtil.getProductName());
		
			// Both parent URLs are URL-encoded when present and left out when their params are
			// unset.
			if(integrationUrl !=null) {
		                params.put("PARENT_JUMPTO_URL", URLEncoder.encode(integrationUrl,"UTF-8"));
	        }
		
			if(productActivationUrl !=null) {
				params.put("PARENT_ACTIVATION_URL", URLEncoder.encode(productActivationUrl,"UTF-8"));
			}
	
			/*
				 * If a web server bind address is configured, use it as the HOST. If not,
				 * resolve the product host and its host names.
			*/
			String bindAddress = ServerHandler.getWebServerAddress(null);
			// A configured web server bind address becomes HOST directly, and no HOST_NAMES set is
			// sent in that case.
			if(bindAddress != null && !bindAddress.isEmpty()) {
				params.put("HOST",bindAddress);
			}

			else { 
				// Otherwise HOST is checked through HostVerifier against this server's request
				// scheme, port and context, and then expanded to IPv4 names and addresses as in
				// syncProductSettings.
				params.put("HOST", HostVerifier.getValidHostName((String)params.get("PROTOCOL"),(String)params.get("HOST"), (Integer)params.get("PORT"), (String)params.get("CONTEXT")));
				System.setProperty("java.net.preferIPv4Stack" , "true");
				Set<String> hostNames = new HashSet<>();
				for(InetAddress hostAddress : InetAddress.getAllByName((String)params.get("HOST"))){
					if(hostAddress instanceof Inet6Address) continue;
					hostNames.add(hostAddress.getHostName());
					hostNames.add(hostAddress.getCanonicalHostName());
					hostNames.add(hostAddress.getHostAddress());
				}
				// The stored access hosts for this product and the request's server name are
				// added. getString throws if REQUEST_SERVER_NAME is missing, and that failure is
				// rewrapped.
				hostNames.addAll(ProductAccessHostHandler.getAllHosts(productId));
				hostNames.add(productSettings.getString("REQUEST_SERVER_NAME"));
				params.put("HOST_NAMES", hostNames);
				
			}
	
			
			// Use the HA virtual host name when HA is enabled for this product.
			if(HAHandler.isHAEnabled(CommonUtil.getProductName())){
				// The HA virtual host name is applied last, so it overrides both the bind address
				// and the resolved name.
				params.put("HOST", HAHandler.getVirtualHostName(CommonUtil.getProductName()));
			}
			
			// "method" tells RestAPI to send this call as a POST.
			params.put("method", "POST");
	        RestAPI api = new RestAPI(productId);            
	        api.execute(apiUrl, params);
	        String responseText  = api.getResponseText();
	
	        // Response handling matches executeUpdateProductAPI: "success" passes, "failed" and
	        // other texts become JSON STATUS_MESSAGE exceptions.
	        if(!responseText.equalsIgnoreCase("success"))
	        {	if(responseText.equalsIgnoreCase("failed"))
	        	{
	        		throw new Exception(new JSONObject().put("STATUS_MESSAGE","ads.admin.integration_settings.message.failed_integrate").toString());
	        	}
	        	else
	        	{
	        		JSONObject responseTextException = ADSErrorHandler.getErrorObject(responseText);
	        		if(responseTextException!=null)
	        		{
	        			throw new Exception(responseTextException.toString());
	        		}
	        		else
	        		{
	        			throw new Exception(new JSONObject().put("STATUS_MESSAGE","ads.admin.integration_settings.message.unknown").toString());
	        		}
	        	}
	        }
	    	DBSyncModulesContainer.storeSubscriptionDetails(productId.toString(), "0");
	    	if(updateType == null || !updateType.equalsIgnoreCase("remove")){
	    		DBSyncModulesContainer.publishExistingData(productId);
			}
			// All auth tokens held for this product are removed after the remote side accepts the
			// update.
			ADSAuthTokenHandler.removeAllTokens(productId, null);
		}
		catch(UnknownHostException e){
			throw e;
		}
		catch(Exception e){
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Runs the checks before save or remove. Returns true when they pass, and false when a
	 * non-remove connection test returns false. Otherwise it throws with a JSON STATUS_MESSAGE. It
	 * also changes productSettings in place: PASSWORD, VERSION_DETAILS and SEQUENCE_ID may be
	 * written.
	 */
	private static boolean preIntegrationSettings(JSONObject productSettings) throws Exception {
		String host = productSettings.optString("HOST", null);
		Long productId = productSettings.optLong("PRODUCT_ID");
		String userName = productSettings.optString("USERNAME", null);
    	String password = productSettings.optString("PASSWORD", null);
    	if(password != null || "".equalsIgnoreCase(password)){
    		// The encoded password is written back, so the version lookup and updateProductDetails
    		// both send the encoded form.
    		password = URLEncoder.encode(password, "UTF-8");
    		productSettings.put("PASSWORD", password);
    	}
    	// mTCall must be present; without it JSONException is raised and rewrapped below.
    	String operation = productSettings.getString("mTCall");
		
		if(CommonUtil.isSameHost(host) && ("localhost".equalsIgnoreCase(host) || host.equals(InetAddress.getLoopbackAddress().getHostAddress()))) {
			host = InetAddress.getLocalHost().getHostName();
		}
    	// When SKIP_VERSION_COMPATIBILITY_CHECK is true, the credential check on the remove path
    	// below is skipped.
    	boolean skipPasswordCheck = productSettings.optBoolean("SKIP_VERSION_COMPATIBILITY_CHECK", false);
		/* Checking whether connection is successful or not. */
		try {
			// For remove the connection test is not run, because the string comparison
			// short-circuits first.
			if(!"remove".equalsIgnoreCase(operation) && JumpToHandler.testConnection(productSettings,false)) {
				/* Checking whether the product contains username & password or not. */
				if(userName != null && !userName.isEmpty() && password != null && !password.isEmpty()) 
				{
					StringBuilder url = CommonUtil.constructURL(productSettings);
					Properties props = new Properties();
					props.put("USERNAME", productSettings.optString("USERNAME"));
					props.put("PASSWORD", productSettings.optString("PASSWORD"));
					
					// A reachable product must have credentials, its version must be compatible,
					// it must be recognised as an integrated product, and no custom app may use
					// the same endpoint.
					JSONObject versionDetails = VersionManager.getProductVersion( productId, url, props, true);
					productSettings.put("VERSION_DETAILS", versionDetails);
					VersionManager.isVersionCompatible(productId, versionDetails);
					productSettings.put("SEQUENCE_ID",versionDetails.optString("PRODUCT_SEQ_NO",null));
					
					/* checking whether product is a same ADS or not */
					
					if(!IntegrationUtil.isIntegratedProduct(productSettings)){
						throw new Exception(new JSONObject().put("STATUS_MESSAGE","ads.admin.integration_settings.message.invalid_product_details").toString());
					}
					
					/* Check for existing product */

					if(isCustomProductConfigurationExists(productSettings)){
						throw new Exception(new JSONObject().put("STATUS_MESSAGE","ads.admin.integration_settings.integration_error_custom_app_present").toString());

					}
					
					return true;
				} 
				throw new Exception(new JSONObject().put("STATUS_MESSAGE","ads.admin.integration_settings.message.authentication_required").toString());
			} 
			else if(!"remove".equalsIgnoreCase(operation)) {
				return false; 
			}
			
			if(!skipPasswordCheck){
				boolean isComponentRunning = false;
				try{
					// Failures of this test are logged and treated as not running, so an
					// unreachable component can be removed without credentials.
					isComponentRunning = JumpToHandler.testConnection(productSettings,true,true);
				}catch(Exception ex){
					logger.log(Level.INFO,"",ex);
				}
	        	if(isComponentRunning && (userName == null || userName.isEmpty() || password == null || password.isEmpty())){
	        		throw new Exception(new JSONObject().put("STATUS_MESSAGE","ads.admin.integration_settings.message.authentication_required").toString());
	        	}
			}
			
			// The remove path ends with validateProductSettings; if it rejects the settings, a
			// wrong_component message is thrown.
			if(IntegrationUtil.validateProductSettings(productSettings)){
				return true;
			} 
			else {
				throw new Exception(new JSONObject().put("STATUS_MESSAGE","ads.admin.integration_settings.message.wrong_component").toString());
			}	
		}
		catch(Exception e) {
			// Rewrapping keeps only the message, which is already a JSON STATUS_MESSAGE string for
			// the checks above.
			throw new Exception(e.getMessage());
		}
	}
	
	/**
	 * Lists products marked available by discovery that the current user has not hidden, each with
	 * id, display name and icon style. Errors are logged, and whatever was collected before the
	 * failure is returned.
	 */
	static JSONArray getDiscoveredProductDetails(){
		JSONArray availableProducts = new JSONArray();
		try{
			Iterator it = DBUtil.getRows("ADSProductDiscovery", new Criteria(new Column("ADSProductDiscovery", "IS_AVAILABLE"),true,QueryConstants.EQUAL));
			boolean showNotifier = true;
			 while(it != null && it.hasNext()){
				Row row = (Row)it.next();
				Long productID = (Long)row.get("PRODUCT_ID");
				Criteria c = new Criteria(new Column("ADSProductDiscoveryUserNotificationDetails","USER_ID"),UserHandler.getUserId(),QueryConstants.EQUAL);
				c = c.and(new Criteria(new Column("ADSProductDiscoveryUserNotificationDetails","PRODUCT_ID"),productID,QueryConstants.EQUAL));
				Object showNotifierObject = DBUtil.getColumnValue("ADSProductDiscoveryUserNotificationDetails", "SHOW_NOTIFIER", c);
                                // A user with no stored preference sees the notifier; otherwise
                                // the stored SHOW_NOTIFIER value decides.
                                showNotifier = showNotifierObject == null || (Boolean) showNotifierObject;
				if(showNotifier){					
					JSONObject currentProduct = new JSONObject();					
					currentProduct.put("PRODUCT_ID",productID);
					currentProduct.put("DISPLAY_NAME",CommonUtil.getProductDisplayName(productID));
					currentProduct.put("ICON_STYLE",CommonUtil.getProductIconStyle(productID));
					availableProducts.put(currentProduct);
				}
			}		
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception occurred in getDiscoveredProductDetails() ",e);
		}
             	return availableProducts;
	}
	/**
	 * Builds a row of user id, product id and SHOW_NOTIFIER and hands it to DBUtil.addRow,
	 * returning its result. getDiscoveredProductDetails reads this value back per user and
	 * product.
	 */
	public static boolean setUserSpecificNotifierDetails(Long userID, long productID, boolean showNotifier){
		JSONObject tableDetails = new JSONObject();
		tableDetails.put("USER_ID", userID);
		tableDetails.put("SHOW_NOTIFIER", showNotifier);
		tableDetails.put("PRODUCT_ID", productID);
		return DBUtil.addRow("ADSProductDiscoveryUserNotificationDetails", tableDetails);
	}

}
