/*
 * Runs database synchronization for this server and for every subscribed product, and registers or
 * unregisters this server with other products by posting its own scheme, host, port and context to
 * their update endpoint. It also tests connections and version compatibility, and maintains the
 * locally stored product rows. Custom applications have their own path: saveCustomProduct
 * validates the input, stores any uploaded logo under the server's docbase, then creates or
 * updates product and settings records through JumpToHandler. All methods are static and share
 * only the logger. State lives in the ADSProducts, ADSProductDetails, ADSProductInfos and
 * subscription tables, reached through CommonUtil's persistence handles. Several public methods
 * swallow exceptions and report failure as null, false or a status JSON.
 */
package com.calvodex.ads.fw.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.appspane.AppsPaneProvider;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.ads.fw.db.util.DBUtil;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.StrUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.version.VersionManager;

import java.io.File;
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

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IntegrationConstants so INTEGRATED_PRODUCT_NAME and MAX_LOGO_LENGTH can be used here
 * without qualification.
 */
public class IntegrationHandler implements IntegrationConstants
{
	
	  /**
	   * Any other code that asks for the logger name "ADSLogger" gets this same logger, so
	   * messages go to the same handlers.
	   */
	  private static Logger logger = Logger.getLogger("ADSLogger");
	
	 /**
	  * Loads the product's ADSProducts row, sets IS_ENABLED and writes the row back. Any error is
	  * printed and not rethrown, so callers get no signal that the update failed.
	  */
	 public static void updateProductStatus(Long productId,Boolean isEnabled){
		 try{
			 Criteria cri = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
			 // get only reads the row into an in-memory DataObject. Changes to that row are saved
			 // only when update(dO) is called on the persistence.
			 DataObject dO = CommonUtil.getPersistence().get("ADSProducts", cri);
			 Row row = dO.getRow("ADSProducts");
			 row.set("IS_ENABLED", isEnabled);
			 dO.updateRow(row);
			 CommonUtil.getPersistence().update(dO);
		 }catch(Exception e){
			 e.printStackTrace();
		 }
	 }
    /**
     * Runs the local sync first, then asks each subscribed product to sync through its SYNC_NOW
     * API. Returns one status object per product, with this server's entry first. Each entry has
     * PRODUCT_NAME and STATUS, or EXCEPTION instead of STATUS when a product's remote call fails.
     */
    public static JSONArray synchronizeNow(HttpServletRequest request) throws Exception 
    {
        JSONArray synchronizedProducts = new JSONArray();
        JSONArray productStatus;
        JSONObject products;
        JSONObject adsProduct;
        ADSResourceBundle rb=null;
        
        DBSynchronizer synchronizer = new DBSynchronizer();
        // synchronize(true) returns an array of status objects, or null. A null result leaves
        // syncStatus true.
        JSONArray adsSyncStatus = synchronizer.synchronize(true);
        boolean syncStatus = true;
        if(adsSyncStatus != null)
        {
            for(int i=0; i < adsSyncStatus.length(); i++)
            {
                JSONObject productStatus1 = adsSyncStatus.getJSONObject(i);
                // A single entry whose FETCH_STATUS or EXEC_STATUS equals "failure" (ignoring
                // case) marks the whole sync as failed. A missing key gives "" from optString and
                // counts as success. Example: [{FETCH_STATUS:success},{EXEC_STATUS:FAILURE}] gives
                // false.
                if(productStatus1.optString("FETCH_STATUS").equalsIgnoreCase("failure") || productStatus1.optString("EXEC_STATUS").equalsIgnoreCase("failure"))
                {
                    syncStatus = false;
                }
            }
        }
        adsProduct = new JSONObject();
        adsProduct.put("PRODUCT_NAME",CommonUtil.getProductName());
        adsProduct.put("STATUS", syncStatus);
        synchronizedProducts.put(adsProduct);
        
        Persistence p = CommonUtil.getPersistence();
        
        List tablesList = new ArrayList();
        tablesList.add("ADSDBSyncSubscription");
        tablesList.add("ADSProducts");
        tablesList.add("ADSProductDetails");
        // Fetches every row of the three tables with no criteria. Only the subscription rows are
        // iterated, one per subscribed product.
        DataObject dataObject = p.get(tablesList,(Criteria)null);
        Iterator iterator = dataObject.getRows("ADSDBSyncSubscription");
        // One RestAPI instance serves all products. Its response is read right after each execute,
        // before the next product's call.
        RestAPI restApi = new RestAPI();
        while(iterator.hasNext())
        {
        	  
            Row row = (Row)iterator.next();
            Long productId = (Long)row.get("PRODUCT_ID");
            Properties properties = new Properties();
            // The local product name is URL-encoded before it is handed to the remote SYNC_NOW
            // call.
            properties.put("PRODUCT_NAME", URLEncoder.encode(CommonUtil.getProductName()));
            products = new JSONObject();
            try
            {
            	  // The product's DISPLAY_NAME is used as a key into the request's bundle, so each
            	  // entry carries a localized name.
            	  rb = I18N.getInstance().getBundle(request);
            	  Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"),productId, QueryConstants.EQUAL);
            	  DataObject dO = CommonUtil.getPersistence().get("ADSProducts", c);
            	  Row r = dO.getFirstRow("ADSProducts");
            	  products.put("PRODUCT_NAME",rb.getString((String)r.get("DISPLAY_NAME")));
                restApi.execute(productId, "SYNC_NOW", properties);
                String responseText = restApi.getResponseText();
                // syncStatus is reset for each product. A null response counts as failure;
                // otherwise the returned JSON array gets the same failure scan as the local sync.
                syncStatus = false;
                if(responseText != null)
                {
                    syncStatus = true;
                    productStatus = new JSONArray(responseText);
                    for(int j=0; j<productStatus.length(); j++)
                    {
                        JSONObject productStatus1 = productStatus.getJSONObject(j);
                        if(productStatus1.optString("FETCH_STATUS").equalsIgnoreCase("failure") || productStatus1.optString("EXEC_STATUS").equalsIgnoreCase("failure") )
                        {
                            syncStatus = false;
                        }
                    }
                }
                products.put("STATUS", syncStatus);
                // After a successful call, refreshes the stored GUID for this product when it
                // offers the post-integration details API.
                postUpdateProductDetails(productId);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();

                // EXCEPTION is added only for activated products. Other products keep whatever the
                // entry held before the failure, possibly just PRODUCT_NAME or nothing.
                if(CommonUtil.isProductActivated(productId)){
                	 // The exception message is first mapped to a status message key, and that key
                	 // is then localized through the bundle.
                	 products.put("EXCEPTION",rb.getString(IntegrationErrorHandler.getStatusMessage(request, ex.getMessage())));
                }
            }
            synchronizedProducts.put(products);
        }
        return synchronizedProducts;
    }
    
    /**
     * Acts only when the product has a GET_POST_INTEGRATION_PRODUCT_DETAILS API. It copies a
     * non-empty GUID from that API's JSON response into the product's ADSProductInfos row.
     * Failures of the call or of the update are logged at INFO and swallowed; only an exception
     * from checkApiExists reaches the caller.
     */
    private static void postUpdateProductDetails(Long productID) throws Exception
    {
    	     if(RestAPIUtil.checkApiExists(productID,"GET_POST_INTEGRATION_PRODUCT_DETAILS"))
    	      {
    	    	 JSONObject response=null;
    	    	 try{
    	    	  Properties params = new Properties();
    	          RestAPI api = new RestAPI();
    	          api.execute(productID, "GET_POST_INTEGRATION_PRODUCT_DETAILS", params);
    	          response = api.getResponseJSON();
    	    	 }
    	    	 catch (Exception e)
    	    	 {
    	    		 logger.log(Level.INFO," ",e.getMessage());
    	    	 }
    	    	  try
    	    	  {
    	    	     // A failed call leaves response null and skips this block. GUID must be
    	    	     // present and not equal to "". No row is created when ADSProductInfos has
    	    	     // none for this product.
    	    	     if(response!=null && response.has("GUID") && !(response.get("GUID").equals("")))
    	    	     {
    	          	   Criteria cri = new Criteria(Column.getColumn("ADSProductInfos", "PRODUCT_ID"), productID, QueryConstants.EQUAL);
    	               DataObject dO = CommonUtil.getPersistence().get("ADSProductInfos", cri);
    	               if(!dO.isEmpty())
    	               {
        	            Row row = dO.getFirstRow("ADSProductInfos");
        	            row.set("GUID",response.get("GUID"));
        	            dO.updateRow(row);
        			    CommonUtil.getPersistence().update(dO);
    	               }
    	         }
    	       } 
    	    	 catch(Exception e) {
    	    	    logger.log(Level.INFO,"Exception in postUpdateProductDetails"+e.getMessage());
    	    	}
    	   }
    	    	 
    	    }
    
    /**
     * Posts this server's callback details to the other product's /servlet/UpdateProductDetails
     * endpoint. The details are scheme, host, port, context, sync log index, sequence number and
     * handshake key. For "remove", the remote outcome is only logged and the local jump-to
     * settings are removed. Otherwise a "success" reply leads to subscription, publishing of
     * existing data, trust for HTTPS, storing of settings and a full sync. Any exception is
     * rethrown as a new Exception that carries only the original message.
     */
    public static void updateProductSettings(HttpServletRequest request, Properties settings) throws Exception
    {
    	try
    	{
        Long productId = CommonUtil.getProductId(settings.getProperty("PRODUCT_NAME"));
        String host = settings.getProperty("HOST");
        String port = settings.getProperty("PORT");
        String protocol = settings.getProperty("PROTOCOL");
        String context = settings.getProperty("CONTEXT", "");
        String userName = settings.getProperty("USERNAME");
        String password = settings.getProperty("PASSWORD");
        // UPDATE_TYPE defaults to "add". Any value other than "remove" takes the registration
        // path.
        String updateType = settings.getProperty("UPDATE_TYPE", "add");
        String localHostName = InetAddress.getLocalHost().getHostName();
        String localHostCN = InetAddress.getLocalHost().getCanonicalHostName();
        // The target counts as remote unless its canonical host name matches this machine's,
        // ignoring case. A host that cannot be resolved throws UnknownHostException, which the
        // outer catch rethrows.
        boolean isRemotelyHosted = !InetAddress.getByName(host).getCanonicalHostName().equalsIgnoreCase(localHostCN);
        // params describes this server as seen by the triggering request: its scheme, server port
        // and context path, with the local host name.
        Properties params = new Properties();
        params.put("INTEGRATED_PRODUCT_NAME", INTEGRATED_PRODUCT_NAME);
        params.put("PROTOCOL", request.getScheme());
        params.put("HOST", localHostName);
        params.put("PORT", request.getServerPort());
        params.put("CONTEXT", request.getContextPath());
        params.put("UPDATE_TYPE", updateType);
        if(userName != null && password != null)
        {
            params.put("USERNAME", userName);
            // Credentials are sent only when both are given, and the password is URL-encoded as
            // UTF-8.
            params.put("PASSWORD", URLEncoder.encode(password, "UTF-8"));
        }
        // Sends the latest sync log index and this server's current sequence number along with the
        // registration.
        params.put("EVENT_INDEX", DBSyncLogHandler.getLatestIndex());
        params.put("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());
        // The returned instance is discarded, so the call is made only for its effect before the
        // static getKey.
        RestAPIKey.getInstance();
        params.put("HANDSHAKE_KEY",RestAPIKey.getKey());
        if(CommonUtil.isParentProduct())
        	params.put("PRODUCT_ACTIVATION_DETAILS", ProductActivationHandler.getProductActivationDetail());
       
        // The endpoint is built from the supplied settings, not from the request. Integer.parseInt
        // throws NumberFormatException for a missing or non-numeric PORT.
        StringBuilder apiUrl = CommonUtil.constructURL(protocol, host, Integer.parseInt(port), context, "/servlet/UpdateProductDetails");        
        // On removal, remote errors are logged but local settings are still removed, so a product
        // that cannot be reached can still be detached.
        if ("remove".equalsIgnoreCase(updateType)) {      	
        	try{
        		String responseText = executeUpdateProductAPI(productId, apiUrl, params);
        		logger.log(Level.INFO, "DeleteProduct Response message :" + responseText);
			}catch (Exception ex) {
				logger.log(Level.INFO, "", ex);
			}
			JumpToHandler.removeSettings(productId);
		}else {
        	String responseText = executeUpdateProductAPI(productId, apiUrl, params);
        	// The reply text decides the outcome. "success" subscribes the product from index "0"
        	// and publishes existing data. "failed" raises the generic failure message key. Any
        	// other text is turned into an error object by ADSErrorHandler.
        	if(responseText.equalsIgnoreCase("success"))
        	{
        		DBSyncModulesContainer.storeSubscriptionDetails(productId.toString(), "0");
        		DBSyncModulesContainer.publishExistingData(productId);
        	}
        	else if(responseText.equalsIgnoreCase("failed"))
        		throw new Exception(new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.failed_integrate").toString());
        	else 
        		throw new Exception(ADSErrorHandler.getErrorObject(responseText).toString());
        		
        	// Only for HTTPS, the product's base URL without the API path is added to the trust
        	// store.
        	if(protocol.equalsIgnoreCase("HTTPS")){
        		TrustStoreUtil.trustProductURL(CommonUtil.constructURL(protocol, host, Integer.parseInt(port), context).toString());
        	}
        	//After updating product details, store product details in ads product database.
        	JSONObject productSettings = JSONUtil.getJSONObject(settings);
        	productSettings.put("IS_REMOTELY_HOSTED", String.valueOf(isRemotelyHosted));
        	productSettings.put("PRODUCT_ID", productId.toString());
        	productSettings.put("INTEGRATED_PRODUCT_NAME", INTEGRATED_PRODUCT_NAME);
        	productSettings.put("IS_ENABLED", "true");
        	
        	if(productSettings.has("PASSWORD"))
        		productSettings.remove("PASSWORD");

        	String url=CommonUtil.constructURL(productSettings).toString();
        	// The version is looked up through the stored settings' URL. A missing PRODUCT_SEQ_NO
        	// only logs and leaves any SEQUENCE_ID that came with the settings.
        	JSONObject versionDetails = VersionManager.getProductVersion(productId,new StringBuilder(url));
        	if(versionDetails!=null && versionDetails.has("PRODUCT_SEQ_NO"))
        		productSettings.put("SEQUENCE_ID",versionDetails.optString("PRODUCT_SEQ_NO", null));
        	else
        		logger.log(Level.INFO, "Product seqNumber Not found  : " + versionDetails);

        	JumpToHandler.updateSettings(productSettings);
        	DBSynchronizer db = new DBSynchronizer();
        	
        	// The full sync after registration returns a status array that is ignored here.
        	db.synchronize(true);
        }
			}
      catch (Exception e) {
		// The messages thrown above are JSON strings or message keys. Rewrapping keeps only that
		// text and drops the cause and stack trace.
		throw new Exception(e.getMessage());
      }
    }
    
    /**
     * Looks up the id of the product's UPDATE_PRODUCT_DETAILS API and runs it against the explicit
     * URL. Returns the raw response text.
     */
    private static String executeUpdateProductAPI(Long productId,StringBuilder apiUrl, Properties params) throws Exception{
    	RestAPI api = new RestAPI();
    	Long apiId = RestAPIUtil.getAPIId(productId, "UPDATE_PRODUCT_DETAILS");
        api.execute(apiId, apiUrl, params);
    	return api.getResponseText();
    }
    
    
    /**
     * Builds a product's promotion from the first promotion row: description, download and
     * learn-more links resolved through the bundle, and a PROMO_MENUS array of NAME/URL pairs.
     * Returns an empty object when the product has no promotion and null on any error.
     */
    public static JSONObject getProductsPromotionalDetails(ADSResourceBundle rb,Long productId)
    {
    	 JSONObject promotionalDetails = new JSONObject();
    	 JSONArray promoMenus = new JSONArray();
    	 List tablesList = new ArrayList();
         tablesList.add("ADSProductPromotions");
         tablesList.add("ADSProductPromotionLinks");
         try{
         Criteria c = new Criteria(Column.getColumn("ADSProductPromotions", "PRODUCT_ID"),productId, QueryConstants.EQUAL);
         // One fetch loads both tables. Links are then filtered in memory by PROMOTION_ID, so only
         // links of the first promotion row are used.
         DataObject dataobject = CommonUtil.getPersistence().get(tablesList,c);
         if(!dataobject.isEmpty())
         {
        	 Row r = dataobject.getFirstRow("ADSProductPromotions");
        	 promotionalDetails.put("DESCRIPTION", r.get("DESCRIPTION"));
        	 // The download URL and the stored link values are treated as resource keys and passed
        	 // to rb.getString.
        	 promotionalDetails.put("DOWNLOAD_NOW",rb.getString(CommonUtil.getDownloadUrl(productId)));
        	 promotionalDetails.put("LEARN_MORE",rb.getString((String)r.get("LEARN_MORE_LINK")));
            Criteria linkCriteria = new Criteria(Column.getColumn("ADSProductPromotionLinks", "PROMOTION_ID"),r.get("PROMOTION_ID"), QueryConstants.EQUAL); 
            Iterator iterator = dataobject.getRows("ADSProductPromotionLinks", linkCriteria);
            while(iterator.hasNext())
            {
        	  Row row = (Row)iterator.next();
        	  JSONObject promoMenuDetails = new JSONObject();
        	  promoMenuDetails.put("NAME",row.get("DISPLAY_NAME"));
        	  promoMenuDetails.put("URL",rb.getString((String)row.get("URL")));
        	  promoMenus.put(promoMenuDetails);
              }
            promotionalDetails.put("PROMO_MENUS", promoMenus);
         }
         }
         catch(Exception e)
         {
        	 e.printStackTrace();
        	 return null;
         }
    	return promotionalDetails;
    }
    
    /**
     * Re-registers this server with a product that is already configured. It resolves a valid host
     * name, collects every name and address form of that host, adds activation details and the
     * handshake key, and posts to UpdateProductDetails. On a "Success" reply (ignoring case) the
     * settings are marked integrated, given the remote sequence number when it is available, and
     * stored. Returns false instead of throwing on any failure, including a reply other than
     * success.
     */
    public static boolean syncProductSettings(Properties params, JSONObject settings)
    {
        try
        {
        	// API_URL and INTEGRATED_PRODUCT_NAME are written into the caller's settings object
        	// before the URL is built from it. params is changed in place as well.
        	settings.put("API_URL", "/servlet/UpdateProductDetails");
        	settings.put("INTEGRATED_PRODUCT_NAME", INTEGRATED_PRODUCT_NAME);
            StringBuilder apiUrl = CommonUtil.constructURL(settings);
            
            //Retrieving valid hostName for products
            params.put("HOST", HostVerifier.getValidHostName((String)params.get("PROTOCOL"), (String)params.get("HOST"), (Integer)params.get("PORT"), (String)params.get("CONTEXT")));
            
            //Retrieving host names in different format for the given host name (i.e, given host can be in host name, FQDN or IP format)
            System.setProperty("java.net.preferIPv4Stack", "true");         
            // Each resolved address adds three strings: host name, canonical name and literal
            // address. Duplicates can occur, and a host with two addresses yields six entries.
            JSONArray hostNames = new JSONArray();
            for (InetAddress hostAddress : InetAddress.getAllByName((String)params.get("HOST"))) {
            	hostNames.put(hostAddress.getHostName());
            	hostNames.put(hostAddress.getCanonicalHostName());
            	hostNames.put(hostAddress.getHostAddress());
            }            
            params.put("HOST_NAMES", hostNames);
            if(CommonUtil.isParentProduct())
            	params.put("PRODUCT_ACTIVATION_DETAILS", ProductActivationHandler.getProductActivationDetail());
            RestAPIKey.getInstance();
            params.put("HANDSHAKE_KEY",RestAPIKey.getKey());
            // getLong throws JSONException when PRODUCT_ID is missing or not numeric. The catch
            // below handles it, and the method returns false.
            Long apiId = RestAPIUtil.getAPIId(settings.getLong("PRODUCT_ID"), "UPDATE_PRODUCT_DETAILS");
            RestAPI api = new RestAPI();
            api.execute(apiId, apiUrl, params);
            if(api.getResponseText().equalsIgnoreCase("Success"))
            {
            	settings.put("IS_INTEGRATED", "true");
            	
            	JSONObject versionDetails = VersionManager.getProductVersion(Long.valueOf(settings.getLong("PRODUCT_ID")));
            	if(versionDetails!=null && versionDetails.has("PRODUCT_SEQ_NO"))
            		settings.put("SEQUENCE_ID",versionDetails.optString("PRODUCT_SEQ_NO", null));
            	else
            		logger.log(Level.INFO, "Product seqNumber Not found  : " + versionDetails);
            	
            	JumpToHandler.updateSettings(settings);
            }
            else
            {
            	String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.failed_integrate").toString();
            	throw new Exception(failureMsg);
            }
           
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Opens the URL built from the settings, then returns whether the product's version is
     * compatible. Each connection failure type becomes an Exception whose message is the error
     * object for a fixed code. A null connection returns false without checking the version.
     * Errors from the version check are rethrown unchanged.
     */
    public static boolean testConnection(JSONObject integrationSettings) throws Exception
    {
    	StringBuilder url = null;
        boolean isVersionCompatible = false;
        //1. Establishing connectivity with the target url. If connection established, target url is reachable. 
        try
        {
        	url = CommonUtil.constructURL(integrationSettings);
            URLConnection connection = ADSURLConnection.openADSURLConnection(url.toString());
            if (connection == null)
            	return false;
            // connect only opens the connection and no response is read, so this step proves only
            // that the URL is reachable.
            connection.connect();
        }
        catch(SSLHandshakeException  e){
        	logger.log(Level.INFO, "SSL Exception Occurs: "+e);
        	throw new Exception(IntegrationErrorHandler.getErrorObject("00000050").toString());
        }
        catch(MalformedURLException e){
        	throw new Exception(IntegrationErrorHandler.getErrorObject("00000040").toString());
        }
        catch(FileNotFoundException e)
        {
        	throw new Exception(IntegrationErrorHandler.getErrorObject("00000030").toString());
        }
        catch(ConnectException e)
        {
        	throw new Exception(IntegrationErrorHandler.getErrorObject("00000010").toString());
        }
        catch(UnknownHostException e)
        {
        	throw new Exception(IntegrationErrorHandler.getErrorObject("00000020").toString());
        }
        catch(Exception e){
        	if(e.getMessage()!=null && e.getMessage().contains("HTTPS hostname wrong")) {
        		e.printStackTrace();
        		throw new Exception(IntegrationErrorHandler.getErrorObject("00000050").toString());
        	}
        	throw new Exception(IntegrationErrorHandler.getErrorObject("00000010").toString());
        }
        			
        try
        {
        	isVersionCompatible = VersionManager.isVersionCompatible(Long.valueOf(integrationSettings.getLong("PRODUCT_ID")));
        }
        catch(Exception e)
        {
        	throw e;
        }
		return isVersionCompatible;
    }
    
    //Takes  products which are locally hosted
    public static JSONArray getLocallyHostedOtherProducts() 
    {
        // Returns null instead of a partial array if the query fails.
        JSONArray products = new JSONArray();
        try
        {
            // Matches every product except this one whose IS_REMOTELY_HOSTED is false or null, so
            // rows stored without the flag count as local. Example: rows (self,false), (A,null),
            // (B,true), (C,false) return A and C.
            Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"),CommonUtil.getProductId(CommonUtil.getProductName()), QueryConstants.NOT_EQUAL);
            Criteria c1 = new Criteria(Column.getColumn("ADSProductDetails", "IS_REMOTELY_HOSTED"),Boolean.valueOf(false), QueryConstants.EQUAL);
            c1 = c1.or(Column.getColumn("ADSProductDetails", "IS_REMOTELY_HOSTED"), null, QueryConstants.EQUAL);
            c = c.and(c1);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSProductDetails", c);
            Iterator iterator = dataobject.getRows("ADSProductDetails");
            while(iterator.hasNext())
            {
                Row r = (Row)iterator.next();
                JSONObject product = new JSONObject();
                product.put("HOST",r.get("HOST"));
                product.put("PORT",r.get("PORT"));
                product.put("PROTOCOL",r.get("PROTOCOL"));
                // Null CONTEXT becomes "" so each entry has a string context. In org.json, put
                // with a null value leaves the key out, so IS_REMOTELY_HOSTED or IS_INTEGRATED may
                // be absent.
                if(r.get("CONTEXT") == null)
                    product.put("CONTEXT","");
                else
                    product.put("CONTEXT",r.get("CONTEXT"));
                product.put("PRODUCT_ID",r.get("PRODUCT_ID"));
                product.put("IS_REMOTELY_HOSTED",r.get("IS_REMOTELY_HOSTED"));
                product.put("IS_INTEGRATED",r.get("IS_INTEGRATED"));
                products.put(product);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }
        return products;
    }
    
    /**
     * No criteria is set, so a single update query writes HOST on every ADSProductDetails row
     * through the lite persistence handle. Errors are logged, not thrown.
     */
    public static void updateProductHost(String hostName)
    {
        try
        {
            UpdateQuery updateQuery = new UpdateQueryImpl("ADSProductDetails");
            updateQuery.setUpdateColumn("HOST", hostName);
            CommonUtil.getPersistenceLite().update(updateQuery);
        }
        catch(Exception e)
        {
        	logger.log(Level.INFO, " Exception while updating productHost :: ", e);
        }
    }
    
    /**
     * Replaces the host of each row stored as "localhost" (ignoring case) with a valid host name
     * derived from localHostName. Rows with other hosts are left as they are.
     */
    public static void verifyProductsHostdetails(String localHostName) throws Exception 
    {
          String host,protocol;
          DataObject dataObject = CommonUtil.getPersistence().get("ADSProductDetails", (Criteria)null);
          Iterator<?> iterator = dataObject.getRows("ADSProductDetails");
          while(iterator.hasNext()){
              Row row = (Row)iterator.next();
              host = (String)row.get("HOST");
              if(host.equalsIgnoreCase("localhost"))
              {
                  protocol = (String) row.get("PROTOCOL");
                  // PORT is read as an Integer and unboxed for HostVerifier, together with the
                  // row's own protocol and context.
                  row.set("HOST",HostVerifier.getValidHostName(protocol, localHostName, ((Integer)row.get("PORT")).intValue(), (String)row.get("CONTEXT")));
                  dataObject.updateRow(row);
              }
          }
          // All modified rows are saved in one update call after the loop.
          CommonUtil.getPersistence().update(dataObject);
    }
    
    /**
     * Deletes the product row only when it matches the id and is flagged IS_CUSTOM_APP, so
     * built-in products are not matched. The uploaded logo is deleted too, unless the icon style
     * is empty or the default "myapp".
     */
    public static void removeCustomProduct(JSONObject params) throws Exception
    {
    	String productId = params.optString("PRODUCT_ID");

		Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
    	c = c.and(new Criteria(Column.getColumn("ADSProducts","IS_CUSTOM_APP"), Boolean.valueOf(true), QueryConstants.EQUAL));

    	DataObject dataObject = CommonUtil.getPersistence().get("ADSProducts", c);
    	if(!dataObject.isEmpty())
    	{
    		Row row = dataObject.getFirstRow("ADSProducts");
    		String iconStyle = (String)row.get("ICON_STYLE");
    		if(!StrUtil.isEmpty(iconStyle) && !iconStyle.equalsIgnoreCase("myapp"))
    		{
    			removeCustomLogo(iconStyle);
    		}

    		dataObject.deleteRow(row);
			CommonUtil.getPersistence().update(dataObject);
    	}
    }

    /**
     * Returns the icon directory relative to server.home. It is CUSTOM_LOGO_LOCATION with "/"
     * turned into the platform separator, or "webapps" followed by the docbase parameter, which
     * defaults to separator plus "ads". Example on Unix with neither parameter set: "webapps/ads".
     */
    public static String getCustomIconPath()
    {
    	String path = CommonUtil.getProductParamValue("CUSTOM_LOGO_LOCATION");
    	if(path == null)
    	{
    		path = "webapps"+CommonUtil.getProductParamValue("PRODUCT_DEFAULT_DOCBASE_VALUE",File.separator+"ads");
    	}
    	else
    	{
    		path = path.replace("/", File.separator);
    	}
    	return path;
    }

	/**
	 * Handles the custom application form. CUSTOMAPPPARAMS holds a JSON string of connection
	 * settings, to which the trimmed product and display names are added. UPDATE_TYPE "remove"
	 * deletes the app. Otherwise the input is validated, any logo is stored, and the app is
	 * created (type "save", or a PRODUCT_ID with no custom row) or updated. The result holds a
	 * message key in sSTATUS, or the exception message in eSTATUS.
	 */
	public static JSONObject saveCustomProduct(JSONObject requestParams,JSONObject fileJson) throws Exception
	{
		JSONObject statusObj = new JSONObject();
		JSONObject productSettings = new JSONObject();
		JSONObject productDetails = new JSONObject();
		try
		{
			String logonParams = requestParams.optString("CUSTOMAPPPARAMS");
			String displayName = requestParams.optString("DISPLAY_NAME").trim();
			String productName = requestParams.optString("PRODUCT_NAME").trim();

			// A missing or non-JSON CUSTOMAPPPARAMS throws JSONException here, and the message
			// ends up in eSTATUS.
			JSONObject jsonParam = new JSONObject(logonParams);
			jsonParam.put("PRODUCT_NAME", productName);
			jsonParam.put("DISPLAY_NAME", displayName);

			
			String type = jsonParam.optString("UPDATE_TYPE",""); 
			if(type.equalsIgnoreCase("remove"))
			{
				removeCustomProduct(jsonParam);
				statusObj.put("sSTATUS","ads.admin.integration_settings.message.remove_success");
			}
			else
			{
				//validationCheck
				validateCustomProductDetails(jsonParam);

				String host = jsonParam.optString("HOST");
				String protocol = jsonParam.optString("PROTOCOL");
				String port = jsonParam.optString("PORT");

				// The logo is written to disk before any product record. An empty path means no
				// valid upload, and the default "myapp" icon is used instead.
				String logoPath = saveCustomLogo(fileJson);
				logoPath = !StrUtil.isEmpty(logoPath)?logoPath:"myapp";
				
				// A path at or above MAX_LOGO_LENGTH is deleted from disk again and rejected with
				// a message key.
				if(logoPath.length() >= MAX_LOGO_LENGTH.intValue())
				{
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
				productDetails.put("COMPONENT_NAME",displayName);

				// A PRODUCT_ID that matches an existing custom app keeps the update path. One that
				// does not switches to "save" and is not copied into the details.
				if (jsonParam.has("PRODUCT_ID"))
				{
					String productId = jsonParam.optString("PRODUCT_ID");

	                boolean isProductExist = CommonUtil.isRowExist("ADSProducts", new String[] { "PRODUCT_ID", "IS_CUSTOM_APP" },
	                        new JSONObject().put("PRODUCT_ID", productId).put("IS_CUSTOM_APP", true));

	                if (!isProductExist) {
	                	/*
	                	 * if given productID is not in db then, its new product so make type = save;
	                	 */
	                	type = "save";
	                }
	                else {
	    				productDetails.put("PRODUCT_ID", productId);
	    				productSettings.put("PRODUCT_ID", productId);	                	
	    			}
				}
				if(type.equalsIgnoreCase("save"))
				{
					// New apps are placed after every existing priority: a current maximum of 7
					// gives PRIORITY_ID 8.
					Long highestPriority = DBUtil.getMaxValue("ADSProducts","PRIORITY_ID",null);
					productDetails.put("PRIORITY_ID",highestPriority.longValue()+1L);
					productDetails.put("IS_PRIMARY_PRODUCT", false);
					productDetails.put("IS_CUSTOM_APP", true);

					productSettings.put("IS_INTEGRATED",true);
					// New settings get a generated sequence id. They are marked remote unless
					// CommonUtil.isSameHost says the host is this machine.
					productSettings.put("SEQUENCE_ID",ProductUniqueSeqGenerator.generateUniqueIdentifier());
					productSettings.put("IS_REMOTELY_HOSTED",(!CommonUtil.isSameHost(host).booleanValue()));
					productSettings.put("INTEGRATED_PRODUCT_NAME",CommonUtil.getProductName());
				}

				// Details must be saved before settings: for new apps, PRODUCT_ID is read back
				// from productDetails after this call.
				JumpToHandler.updateCustomProducts(productDetails);

				if(type.equalsIgnoreCase("save"))
				{

					productSettings.put("PRODUCT_ID", productDetails.getLong("PRODUCT_ID"));

					JumpToHandler.updateSettings(productSettings);

					// New apps are also added to the apps pane ordering through the configured
					// provider.
					AppsPaneProvider appsPaneImpl = ADSObjectBuilder.getInstance().getAppsPaneProvider();
					appsPaneImpl.addAppspanePriority(productDetails.getLong("PRODUCT_ID"));

					
					
					statusObj.put("sSTATUS","ads.admin.integration_settings.message.custom_add_success");
				}
				else
				{
					JumpToHandler.updateSettings(productSettings);
					statusObj.put("sSTATUS","ads.admin.integration_settings.message.custom_update_success");
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			try {
				statusObj.put("eSTATUS",e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return statusObj;
	}

	/**
	 * Stores an uploaded image under images/custom_logos in the icon directory. The current
	 * milliseconds are appended to the base name, so uploads with the same name made at different
	 * times get distinct files. Returns the relative path, or "" when there is no upload or the
	 * file name fails validation. Example: "logo.png" at time 1000 gives
	 * "/images/custom_logos/logo_1000.png" on Unix.
	 */
	public static String saveCustomLogo(JSONObject fileJson) throws JSONException {
		String logoPath = "";
		// Needs more than one key, such as FILE_NAME together with FILE.
		if(fileJson!=null && fileJson.length() >1)
		{
			String logoImageName =  fileJson.has("FILE_NAME") ? (String)fileJson.get("FILE_NAME") : null;
			boolean isValidFileExtension = FileUtil.validateImageFileExtension(logoImageName, 5000L);
			String path = getCustomIconPath();
			String dir =  System.getProperty("server.home")+File.separator + path + File.separator+"images/custom_logos/";
			//store image in disk
			String newFileName = logoImageName;
			if(!StrUtil.isEmpty(logoImageName) && isValidFileExtension)
			{
				 try{
					 String fileName = FilenameUtils.getName(logoImageName);
					 String baseName = FilenameUtils.removeExtension(fileName);
					 String extension = FilenameUtils.getExtension(fileName);
					 newFileName = baseName+"_"+System.currentTimeMillis()+"."+extension;
					 com.calvodex.ads.fw.onpremise.util.FileUtil.storeFile((File)fileJson.opt("FILE"), newFileName, dir);
				 }catch(Exception e){
					 e.printStackTrace();
				 }
				 logoPath = File.separator+"images/custom_logos/"+newFileName;
			}
		}
		return logoPath;
	}
	
	/**
	 * Resolves logoPath against the same server.home and icon directory that saveCustomLogo uses,
	 * and deletes the file if it exists. The result of delete is not checked.
	 */
	public static void removeCustomLogo(String logoPath)
	{
    	String path = getCustomIconPath();
		String logo = System.getProperty("server.home")+File.separator + path + File.separator+logoPath;
		File logoImage = new File(logo);
		if(logoImage.exists())logoImage.delete();
	}

	/**
	 * Throws an Exception whose message is a resource key when the input cannot be used. The cases
	 * are: empty product or display name, a failed connection test, a name or display name already
	 * used by another product, and a host, protocol and port already configured for another
	 * product. May rewrite HOST in jsonParam.
	 */
	public static void validateCustomProductDetails(JSONObject jsonParam) throws Exception
	{
		try
		{
			String productName = jsonParam.optString("PRODUCT_NAME");
			String displayName = jsonParam.optString("DISPLAY_NAME");
			String host = jsonParam.optString("HOST");
			jsonParam.optString("PROTOCOL");
			jsonParam.optString("PORT");
			String productId = jsonParam.optString("PRODUCT_ID",null);

			if(StrUtil.isEmpty(productName) || StrUtil.isEmpty(displayName))
			{
				throw new Exception("ads.admin.integration_settings.custom_invalid_user_input");
			}
			
			//launch point localhost to local host name
			if(CommonUtil.isSameHost(host) &&("localhost".equalsIgnoreCase(host) || host.equals(InetAddress.getLoopbackAddress().getHostAddress())))
			{
				host = InetAddress.getLocalHost().getHostName();
				jsonParam.put("HOST",host);
			}

			try{
				JumpToHandler.testConnection(jsonParam,false);
			}
			catch(Exception e)
			{
				// The connection test throws a JSON message, and only its STATUS_MESSAGE is passed
				// on. A non-JSON message throws JSONException, which becomes the unexpected-error
				// key below.
				JSONObject error = new JSONObject(e.getMessage());
				throw new Exception(error.optString("STATUS_MESSAGE"));
			}

			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, QueryConstants.EQUAL, false);
			c = c.or(new Criteria(Column.getColumn("ADSProducts", "DISPLAY_NAME"), displayName, QueryConstants.EQUAL,false));

			// When an app is being edited, its own row is excluded, so keeping its current names
			// does not count as a duplicate.
			if(productId!=null)
				c = c.and(new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.NOT_EQUAL));

			DataObject adsProductsDobj = CommonUtil.getPersistence().get("ADSProducts", c);
			if(!adsProductsDobj.isEmpty())
			{
				throw new Exception("ads.admin.integration_settings.duplicate_app_name_or_display_name");
			}
			
			if(isCustomProductConfigurationExists(jsonParam))
			{
				throw new Exception("ads.admin.integration_settings.custom_integ_already_exists");
			}			
		}
		catch(JSONException e)
		{
			throw new Exception("ads.admin.integration_settings.custom_integ_unexpected");
		}		
	}

	/**
	 * Returns true when another ADSProductDetails row has the same host, protocol and port. The
	 * given PRODUCT_ID is excluded when present. Any error returns false, which lets validation
	 * pass.
	 */
	public static boolean isCustomProductConfigurationExists(JSONObject productSettings)
	{
		try 
		{
			String host = productSettings.optString("HOST");
			String protocol = productSettings.optString("PROTOCOL");
			String port = productSettings.optString("PORT");
			String productId = productSettings.optString("PRODUCT_ID", null);

			Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "HOST"), host, QueryConstants.EQUAL, false);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSProductDetails", "PROTOCOL"), protocol, QueryConstants.EQUAL, false));
			criteria = criteria.and(new Criteria(Column.getColumn("ADSProductDetails", "PORT"), port, QueryConstants.EQUAL));
			if(productId!=null) 
				criteria = criteria.and(new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.NOT_EQUAL));

			DataObject dataObject = CommonUtil.getPersistence().get("ADSProductDetails", criteria);
			if(dataObject.isEmpty()) return false;

			return true;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
    }
}
