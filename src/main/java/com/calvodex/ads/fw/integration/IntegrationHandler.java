/*
 * Links this product with other products whose connection details live in the ADSProductDetails
 * table, and manages custom app entries in ADSProducts. The remote calls go through RestAPI, and
 * the rows are saved through JumpToHandler and the persistence layer. For an integration, settings
 * are sent to the remote product's UpdateProductDetails servlet first, and they are saved locally
 * only after that call returns a success text. For a custom app, the details are validated, an
 * optional logo is written under the icon path from getCustomIconPath, and then the rows are
 * created or updated. All methods are static, and the only shared state is the logger.
 */
package com.calvodex.ads.fw.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.dbsync.DBSyncLogHandler;
import com.calvodex.ads.fw.dbsync.DBSyncModulesContainer;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.ssl.HostVerifier;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.util.ADSErrorHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.version.VersionManager;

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
import com.calvodex.ads.fw.util.ADSObjectBuilder;
import com.calvodex.ads.fw.appspane.AppsPaneProvider;
import com.calvodex.ads.fw.db.util.DBUtil;
import org.json.JSONException;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.util.StrUtil;
import java.io.File;
import com.calvodex.ads.fw.common.util.FileUtil;
import org.apache.commons.io.FilenameUtils;

/**
 * Implements IntegrationConstants, so constants such as MAX_LOGO_LENGTH and
 * INTEGRATED_PRODUCT_NAME can be used without qualification.
 */
public class IntegrationHandler implements IntegrationConstants
{
    /**
     * One logger, shared under the name "ADSLogger", used by every method here that logs.
     */
    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger("ADSLogger");

    /**
     * Sets IS_ENABLED on the ADSProducts row of the given product and writes it back. Any
     * exception is only printed, so the caller gets no signal that the update failed.
     */
    public static void updateProductStatus(Long productId, Boolean isEnabled)
    {
        try
        {
            Criteria cri = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSProducts", cri);
            Row row = dO.getRow("ADSProducts");
            row.set("IS_ENABLED", isEnabled);
            dO.updateRow(row);
            CommonUtil.getPersistence().update(dO);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a status report. Element 0 is this product, holding PRODUCT_NAME and STATUS from the
     * local synchronize run. Each ADSDBSyncSubscription row then adds one element: either a
     * localized PRODUCT_NAME with STATUS, or with EXCEPTION when its remote call failed.
     */
    public static JSONArray synchronizeNow(HttpServletRequest request) throws Exception {
        JSONArray synchronizedProducts = new JSONArray();
        ADSResourceBundle rb = null;
        DBSynchronizer synchronizer = new DBSynchronizer();
        // A single entry whose FETCH_STATUS or EXEC_STATUS is "failure" marks the whole local sync
        // false. For example, [{success, success}, {success, failure}] gives false. A null result
        // leaves the status true.
        JSONArray adsSyncStatus = synchronizer.synchronize(true);
        boolean syncStatus = true;
        if(adsSyncStatus!=null){
            for(int i=0;i < adsSyncStatus.length();i++){
                JSONObject productStatus = adsSyncStatus.getJSONObject(i);
                if(productStatus.getString("FETCH_STATUS").equalsIgnoreCase("failure") ||
                    productStatus.getString("EXEC_STATUS").equalsIgnoreCase("failure")){
                    syncStatus = false;
                }
            }
        }
        JSONObject adsProduct = new JSONObject();
        adsProduct.put("PRODUCT_NAME",CommonUtil.getProductName());
        adsProduct.put("STATUS",syncStatus);
        synchronizedProducts.put(adsProduct);
        Persistence p = CommonUtil.getPersistence();
        List tablesList = new ArrayList();
        tablesList.add("ADSDBSyncSubscription");
        tablesList.add("ADSProducts");
        tablesList.add("ADSProductDetails");
        // Reads all rows of the three tables with a null criteria, but only the subscription rows
        // are walked below.
        DataObject dataObject = p.get(tablesList,(Criteria)null);
        Iterator iterator = dataObject.getRows("ADSDBSyncSubscription");
        // One RestAPI instance is reused for every subscription. Each response is read right after
        // its own execute, so it belongs to that call.
        RestAPI restApi = new RestAPI();
        while(iterator.hasNext()){
            Row row = (Row) iterator.next();
            Long productId = (Long) row.get("PRODUCT_ID");
            Properties properties = new Properties();
            // The name sent to the remote product is this product's own name, URL-encoded, not the
            // subscriber's name.
            properties.put("PRODUCT_NAME", URLEncoder.encode(CommonUtil.getProductName()));
            JSONObject products = new JSONObject();
            try {
                rb = I18N.getInstance().getBundle(request);
                Criteria c = new Criteria(Column.getColumn("ADSProducts","PRODUCT_ID") , productId, 0);
                DataObject dO= CommonUtil.getPersistence().get("ADSProducts", c);
                Row r = dO.getFirstRow("ADSProducts");
                // DISPLAY_NAME holds a resource key, which is resolved through the request's
                // bundle.
                products.put("PRODUCT_NAME",rb.getString((String) r.get("DISPLAY_NAME")));
                restApi.execute(productId, "SYNC_NOW", properties);
                String responseText = restApi.getResponseText();
                syncStatus = false;
                if(responseText!=null){
                    syncStatus = true;
                    JSONArray  syncStatusArray = new JSONArray(responseText);
                    for(int i=0;i < syncStatusArray.length();i++){
                        JSONObject productStatus = syncStatusArray.getJSONObject(i);
                        if(productStatus.getString("FETCH_STATUS").equalsIgnoreCase("failure") || productStatus.getString("EXEC_STATUS").equalsIgnoreCase("failure")){
                            syncStatus = false;
                        }
                    }
                }
                products.put("STATUS",syncStatus);
            }
            catch (Exception ex){
                ex.printStackTrace();
                // The exception message is mapped by IntegrationErrorHandler to a status key and
                // then localized. This entry gets no STATUS key.
                products.put("EXCEPTION",rb.getString(IntegrationErrorHandler.getStatusMessage(request, ex.getMessage())));
            }
            synchronizedProducts.put(products);
        }
        return synchronizedProducts;
    }

    /**
     * Registers this product with a remote product, or unregisters it when UPDATE_TYPE is
     * "remove". The settings carry the remote PRODUCT_NAME, HOST, PORT, PROTOCOL, optional CONTEXT
     * and optional credentials. Every failure is rethrown as a plain Exception that keeps only the
     * message.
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
            String updateType = settings.getProperty("UPDATE_TYPE","add");

            String localHostName = InetAddress.getLocalHost().getHostName();
            String localHostCN = InetAddress.getLocalHost().getCanonicalHostName();
            // The remote host counts as remote when its canonical name differs, ignoring case,
            // from this machine's canonical name.
            boolean isRemotelyHosted = !InetAddress.getByName(host).getCanonicalHostName().equalsIgnoreCase(localHostCN);

            // Details of this product sent to the remote product
            Properties params = new Properties();
            params.put("INTEGRATED_PRODUCT_NAME", IntegrationConstants.INTEGRATED_PRODUCT_NAME);
            // Protocol, port and context come from the incoming request, so the remote product
            // gets the address this server was reached on. HOST is the machine name instead of the
            // request's host.
            params.put("PROTOCOL", request.getScheme());
            params.put("HOST", localHostName);
            params.put("PORT", request.getServerPort());
            params.put("CONTEXT", request.getContextPath());
            params.put("UPDATE_TYPE", updateType);
            if(userName!=null&&password!=null){
                params.put("USERNAME", userName);
                // Credentials are sent only when both are present. The password is URL-encoded in
                // UTF-8.
                params.put("PASSWORD", URLEncoder.encode(password,"UTF-8"));
            }
            params.put("EVENT_INDEX", DBSyncLogHandler.getLatestIndex());
            params.put("SEQUENCE_ID", ProductUniqueSeqGenerator.getCurrentSeqNumber());

            // getInstance is called first and its result is discarded. The key is then read
            // through the static getKey.
            RestAPIKey.getInstance();
            params.put("HANDSHAKE_KEY", RestAPIKey.getKey());
            // parseInt throws on a non-numeric port. The outer catch turns that into a plain
            // Exception.
            StringBuilder apiUrl = CommonUtil.constructURL(protocol, host, Integer.parseInt(port),
                                  										context, "/servlet/UpdateProductDetails");
            if(!"remove".equalsIgnoreCase(updateType)){
                // Execute the Rest API and check if it is success
                String responseText = executeUpdateProductAPI(productId, apiUrl, params);
                // Any case of "success" continues. "failed" becomes a JSON STATUS_MESSAGE key. Any
                // other text is passed to ADSErrorHandler to build the error object.
                if(!responseText.equalsIgnoreCase("success")){
                    if(responseText.equalsIgnoreCase("failed"))
                        throw new Exception(new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.failed_integrate").toString());
                    else
                        throw new Exception(ADSErrorHandler.getErrorObject(responseText).toString());
                }
                //Subscribe for existing published data
                DBSyncModulesContainer.storeSubscriptionDetails(productId.toString(), "0");
                // Runs after the subscription is stored with "0", so the existing data is
                // published for a product that is already subscribed.
                DBSyncModulesContainer.publishExistingData(productId);
                // Trust Product's SSL Certificate, if Product is HTTPS
                if(protocol.equalsIgnoreCase("HTTPS")){
                    // Only HTTPS targets are trusted, using the base URL without the servlet path.
                    TrustStoreUtil.trustProductURL(CommonUtil.constructURL(protocol, host, Integer.parseInt(port), context).toString());
                }
                // APIs Execution Success Means, Persisting the Integration Details
                JSONObject productSettings = JSONUtil.getJSONObject(settings);
                productSettings.put("IS_REMOTELY_HOSTED", String.valueOf(isRemotelyHosted));
                productSettings.put("PRODUCT_ID", productId.toString());
                productSettings.put("INTEGRATED_PRODUCT_NAME", IntegrationConstants.INTEGRATED_PRODUCT_NAME);
                productSettings.put("IS_ENABLED", "true");
                if(productSettings.has("PASSWORD")){
                    productSettings.remove("PASSWORD");
                }
                String url = CommonUtil.constructURL(productSettings).toString();
                // The version lookup uses the saved settings URL. When the result has
                // PRODUCT_SEQ_NO, it sets SEQUENCE_ID; otherwise the result is only logged.
                JSONObject versionDetails = VersionManager.getProductVersion(productId,new StringBuilder(url));
                if((versionDetails != null) && versionDetails.has("PRODUCT_SEQ_NO")){
                    productSettings.put("SEQUENCE_ID",versionDetails.getString("PRODUCT_SEQ_NO"));
                }
                else {
                    logger.log(Level.INFO, "Product seqNumber Not found  : " + versionDetails);
                }
                // Saving happens before synchronize, so the new integration is in place when the
                // sync runs.
                JumpToHandler.updateSettings(productSettings);
                // After Adding this integration info, trigger DBSync Synchronize
                DBSynchronizer db = new DBSynchronizer();
                db.synchronize(true);
            }
            else{
                //Remove product integration
                try{
                // On removal, the remote call is attempted but any failure is only logged. The
                // local settings are removed either way.
                String responseText = executeUpdateProductAPI(productId, apiUrl, params);
                    logger.log(Level.INFO, "DeleteProduct Response message :" + responseText);
                }
                catch(Exception ex){// No consequences this product is removed locally
                    logger.log(Level.INFO, "", ex);
                }
                 JumpToHandler.removeSettings(productId);
            }
        }
        catch(Exception e)
        {
            // Only the message survives. The original type and stack are dropped, and for the
            // failures built above the message is JSON text.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Executes Update Product API of Remote Product
     * @param productId
     * @param apiUrl
     * @param params
     * @return
     */
    private static String executeUpdateProductAPI(Long productId, StringBuilder apiUrl, Properties params) throws Exception
    {
        // Looks up the UPDATE_PRODUCT_DETAILS API id for the product and runs it against the given
        // URL. Returns the raw response text, which may be anything the remote sends.
        RestAPI api = new RestAPI();
        Long apiId = RestAPIUtil.getAPIId(productId, "UPDATE_PRODUCT_DETAILS");
        api.execute(apiId, apiUrl, params);
        return api.getResponseText();
    }

    /**
     * Returns the Promotional Details of the given Product
     * @param rb
     * @param productId
     * @return
     */
    public static JSONObject getProductsPromotionalDetails(ADSResourceBundle rb, Long productId)
    {
        // Returns an empty object when the product has no promotion rows, and null when any
        // exception occurs.
        JSONObject promotionalDetails = new JSONObject();
        JSONArray promoMenus = new JSONArray();
        List tablesList = new ArrayList();
        tablesList.add("ADSProductPromotions");
        tablesList.add("ADSProductPromotionLinks");
        try
		{
            Criteria c = new Criteria(Column.getColumn("ADSProductPromotions", "PRODUCT_ID"), productId, 0);
            DataObject dataobject = CommonUtil.getPersistence().get(tablesList, c);
            if(!dataobject.isEmpty()){
                // Only the first promotion row is used. Its links are filtered in memory by that
                // row's PROMOTION_ID.
                Row r = dataobject.getFirstRow("ADSProductPromotions");
                promotionalDetails.put("DESCRIPTION",r.get("DESCRIPTION"));
                promotionalDetails.put("DOWNLOAD_NOW", CommonUtil.getDownloadUrl(productId));
                // LEARN_MORE_LINK and each link URL are resource keys resolved through rb.
                // DESCRIPTION and DISPLAY_NAME go out unresolved.
                promotionalDetails.put("LEARN_MORE",rb.getString((String) r.get("LEARN_MORE_LINK")));
                Criteria linkCriteria = new Criteria(Column.getColumn("ADSProductPromotionLinks","PROMOTION_ID"),r.get("PROMOTION_ID"),0);
                Iterator iterator = dataobject.getRows("ADSProductPromotionLinks",linkCriteria);
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    JSONObject promoMenuDetails= new JSONObject();
                    promoMenuDetails.put("NAME",row.get("DISPLAY_NAME"));
                    promoMenuDetails.put("URL",rb.getString((String) row.get("URL")));
                    promoMenus.put(promoMenuDetails);
                }
                promotionalDetails.put("PROMO_MENUS",promoMenus);
            }
            return promotionalDetails;
        }
        catch(Exception e){
            e.printStackTrace();
        }
		return null;
    }

    /**
     * Pushes ADSProductDetails to other Product
     * @param params
     * @return
     */
    public static boolean syncProductSettings(Properties params, JSONObject settings)
    {
        // Changes both arguments. Returns true only when the remote answers "Success" (any case)
        // and the settings are saved. Any exception, including a bad cast of the params values, is
        // printed and gives false.
        try
        {
            // Constructing API Url
            settings.put("API_URL", "/servlet/UpdateProductDetails");
            settings.put("INTEGRATED_PRODUCT_NAME", IntegrationConstants.INTEGRATED_PRODUCT_NAME);
            StringBuilder apiUrl = CommonUtil.constructURL(settings);
            // Send All host names from this machine
            params.put("HOST", HostVerifier.getValidHostName((String) params.get("PROTOCOL"), (String) params.get("HOST"), (Integer) params.get("PORT"), (String) params.get("CONTEXT")));
            // This is a JVM-wide system property, set again on every call. It affects the whole
            // process, not only this request.
            System.setProperty("java.net.preferIPv4Stack" , "true");
    	  	JSONArray hostNames = new JSONArray();
    	  	// Adds three entries for each resolved address: host name, canonical name and literal
    	  	// address. Duplicates are kept, so two addresses give six entries.
    	  	for (InetAddress hostAddress : InetAddress.getAllByName((String) params.get("HOST")))
    	  	{
    	  		hostNames.put(hostAddress.getHostName());
    	  		hostNames.put(hostAddress.getCanonicalHostName());
    	  		hostNames.put(hostAddress.getHostAddress());
    	  	}
    	  	params.put("HOST_NAMES", hostNames);

            RestAPIKey.getInstance();
            params.put("HANDSHAKE_KEY", RestAPIKey.getKey());

            // Executing Update Product Details API
            Long apiId = RestAPIUtil.getAPIId(settings.getLong("PRODUCT_ID"), "UPDATE_PRODUCT_DETAILS");
            RestAPI api = new RestAPI();
            api.execute(apiId, apiUrl, params);
            if(!api.getResponseText().equalsIgnoreCase("Success")){
                String failureMsg = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.failed_integrate").toString();
                throw new Exception(failureMsg);
            }
            // IS_INTEGRATED is set only after a successful response. Unlike updateProductSettings,
            // the version is looked up by product id alone.
            settings.put("IS_INTEGRATED", "true");
            JSONObject versionDetails = VersionManager.getProductVersion(settings.getLong("PRODUCT_ID"));
            if((versionDetails != null) && versionDetails.has("PRODUCT_SEQ_NO")){
                settings.put("SEQUENCE_ID",versionDetails.getString("PRODUCT_SEQ_NO"));
            }
            else {
                logger.log(Level.INFO, "Product seqNumber Not found  : " + versionDetails);
            }
            JumpToHandler.updateSettings(settings);
            return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Tests the Connection against the given Integration Details
     * @param integrationSettings
     * @return
     * @throws Exception
     */
    public static boolean testConnection(JSONObject integrationSettings) throws Exception
    {
        StringBuilder url = null;
        boolean isVersionCompatible = false;
        try
        {
            url = CommonUtil.constructURL(integrationSettings);
            URLConnection connection = ADSURLConnection.openADSURLConnection(url.toString());
            // A null connection returns false without any version check.
            if(connection==null)
                return false;
            connection.connect();
        }
        catch (SSLHandshakeException e)
        {
            throw new Exception(IntegrationErrorHandler.getErrorObject("00000050").toString());
        }
        catch(MalformedURLException e)
        {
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
        catch(Exception e)
        {
            // A message containing "HTTPS hostname wrong" gets the same code as an SSL handshake
            // failure. Every other unexpected error gets the code used for ConnectException.
            if(e.getMessage()!=null&&e.getMessage().contains("HTTPS hostname wrong")){
                e.printStackTrace();
                throw new Exception(IntegrationErrorHandler.getErrorObject("00000050").toString());
            }
            throw new Exception(IntegrationErrorHandler.getErrorObject("00000010").toString());
        }
        try{
            // Version-check exceptions are rethrown unchanged, so they are not mapped to error
            // codes.
            isVersionCompatible = VersionManager.isVersionCompatible(integrationSettings.getLong("PRODUCT_ID"), url);
        }catch(Exception e){
            throw e;
        }
        return isVersionCompatible;
    }

    /**
     * Returns a JSONArray representaation of the integrated local products. If there is no such product, then it returns empty array
     * @return
     */
    public static JSONArray getLocallyHostedOtherProducts()
    {
        JSONArray products = new JSONArray();
        try
        {
            // Rows are filtered on PRODUCT_ID against this product's own id. IS_REMOTELY_HOSTED is
            // tested for false or null, so rows with no flag count as local.
            Criteria c = new Criteria(Column.getColumn("ADSProductDetails","PRODUCT_ID"),CommonUtil.getProductId(CommonUtil.getProductName()), 1);
            Criteria c1 = new Criteria(Column.getColumn("ADSProductDetails","IS_REMOTELY_HOSTED"),false, 0);
            c1 = c1.or(Column.getColumn("ADSProductDetails","IS_REMOTELY_HOSTED"), null, 0);
            c = c.and(c1);
            DataObject dataobject = CommonUtil.getPersistence().get("ADSProductDetails", c);
            Iterator iterator = dataobject.getRows("ADSProductDetails");
            while(iterator.hasNext())
            {
                Row r = (Row) iterator.next();
                JSONObject product = new JSONObject();
                product.put("HOST",r.get("HOST"));
                product.put("PORT",r.get("PORT"));
                product.put("PROTOCOL",r.get("PROTOCOL"));
                if(r.get("CONTEXT")==null){
                    product.put("CONTEXT","");
                }
                else{
                    product.put("CONTEXT",r.get("CONTEXT"));
                }
                product.put("PRODUCT_ID",r.get("PRODUCT_ID"));
                product.put("IS_REMOTELY_HOSTED",r.get("IS_REMOTELY_HOSTED"));
                product.put("IS_INTEGRATED",r.get("IS_INTEGRATED"));
                products.put(product);
            }
            return products;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The update query has no criteria, so it is not limited to one product's row. Failures are
     * logged at INFO and not thrown.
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
            logger.log(java.util.logging.Level.INFO," Exception while updating productHost :: ",e);
        }
    }

    /**
     * Rewrites every HOST equal to "localhost" (any case) with the name HostVerifier validates for
     * localHostName and the row's own protocol, port and context. All changed rows are written in
     * one update after the loop.
     */
    public static void verifyProductsHostdetails(String localHostName) throws Exception
    {
        DataObject dataObject = CommonUtil.getPersistence().get("ADSProductDetails", (Criteria) null);
        Iterator<?> iterator = dataObject.getRows("ADSProductDetails");
        while(iterator.hasNext()) {
            Row row = (Row) iterator.next();
            String host = (String) row.get("HOST");
            if (host.equalsIgnoreCase("localhost")) {
                String protocol = (String) row.get("PROTOCOL");
                row.set("HOST", HostVerifier.getValidHostName(protocol, localHostName, (Integer) row.get("PORT"), (String) row.get("CONTEXT")));
                dataObject.updateRow(row);
            }
        }
        CommonUtil.getPersistence().update(dataObject);
    }

	/**
	 * True when another ADSProductDetails row already uses the same host, protocol and port. The
	 * port is compared as text, and the row with the given PRODUCT_ID is left out. Missing keys
	 * become "" through optString. Any exception gives false.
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

	/**
	 * Errors are not thrown: the message, usually a resource key, goes into eSTATUS, and success
	 * keys go into sSTATUS. The "remove" type deletes the app. Any other type validates, stores
	 * the logo, then adds or updates.
	 */
	public static JSONObject saveCustomProduct(JSONObject requestParams,JSONObject fileJson) throws Exception
	{
		JSONObject statusObj = new JSONObject();
		JSONObject productSettings = new JSONObject();
		JSONObject productDetails = new JSONObject();
		try
		{
			String logonParams = requestParams.optString("CUSTOMAPPPARAMS");
			// optString returns "" for a missing key, so trim always has a string.
			String displayName = requestParams.optString("DISPLAY_NAME").trim();
			String productName = requestParams.optString("PRODUCT_NAME").trim();

			// A missing CUSTOMAPPPARAMS gives "", which fails JSON parsing and ends up in eSTATUS.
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

				// Validation runs first, so a rejected request never writes a logo file.
				String logoPath = saveCustomLogo(fileJson);
				// With no uploaded logo, "myapp" is the icon style. removeCustomProduct will not
				// delete a file for that value.
				logoPath = !StrUtil.isEmpty(logoPath)?logoPath:"myapp";
				
				// An over-long path deletes the file just stored before reporting the error.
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

				// A PRODUCT_ID with no matching custom-app row turns the request into a new
				// "save", and that id is dropped. A known id is copied into both objects, so the
				// update targets that row.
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
					Long highestPriority = DBUtil.getMaxValue("ADSProducts","PRIORITY_ID",null);
					// The new app's priority is one above the current maximum. For example, a
					// maximum of 7 gives 8.
					productDetails.put("PRIORITY_ID",highestPriority.longValue()+1L);
					productDetails.put("IS_PRIMARY_PRODUCT", false);
					productDetails.put("IS_CUSTOM_APP", true);

					productSettings.put("IS_INTEGRATED",true);
					productSettings.put("SEQUENCE_ID",ProductUniqueSeqGenerator.generateUniqueIdentifier());
					productSettings.put("IS_REMOTELY_HOSTED",(!CommonUtil.isSameHost(host)));
					productSettings.put("INTEGRATED_PRODUCT_NAME",CommonUtil.getProductName());
				}

				// Runs before the save branch reads PRODUCT_ID from productDetails. That branch
				// relies on this call to put the id there, because getLong throws when the key is
				// missing.
				JumpToHandler.updateCustomProducts(productDetails);

				if(type.equalsIgnoreCase("save"))
				{

					productSettings.put("PRODUCT_ID", productDetails.getLong("PRODUCT_ID"));

					JumpToHandler.updateSettings(productSettings);

					// The apps pane priority is added only for new apps, after both the product
					// and settings rows exist.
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
	 * Builds the file path from server.home, the custom icon path and the stored logo path. The
	 * result of delete is ignored.
	 */
	public static void removeCustomLogo(String logoPath)
	{
    	String path = getCustomIconPath();
		String logo = System.getProperty("server.home")+File.separator + path + File.separator+logoPath;
		File logoImage = new File(logo);
		if(logoImage.exists())logoImage.delete();
	}

    /**
     * Deletes only an ADSProducts row with this id whose IS_CUSTOM_APP is true, so non-custom
     * products are never removed here. Does nothing when no such row exists.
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
    		// The logo file is removed unless the icon style is empty or the shared "myapp"
    		// default.
    		if(!StrUtil.isEmpty(iconStyle) && !iconStyle.equalsIgnoreCase("myapp"))
    		{
    			removeCustomLogo(iconStyle);
    		}

    		dataObject.deleteRow(row);
			CommonUtil.getPersistence().update(dataObject);
    	}
    }

	/**
	 * Returns "" unless fileJson has at least two keys and a FILE_NAME with a valid image
	 * extension. Otherwise returns "images/custom_logos/<name>" prefixed with the separator.
	 */
	public static String saveCustomLogo(JSONObject fileJson) throws JSONException {
		String logoPath = "";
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
					 // getName drops any directory part of the client-supplied name. A timestamp
					 // is then added, so "logo.png" becomes "logo_<millis>.png" and repeated
					 // uploads do not collide.
					 String fileName = FilenameUtils.getName(logoImageName);
					 String baseName = FilenameUtils.removeExtension(fileName);
					 String extension = FilenameUtils.getExtension(fileName);
					 newFileName = baseName+"_"+System.currentTimeMillis()+"."+extension;
					 com.calvodex.ads.fw.onpremise.util.FileUtil.storeFile((File)fileJson.opt("FILE"), newFileName, dir);
				 }catch(Exception e){
					 // A failed store is only printed, and the path is still returned as if the
					 // file existed.
					 e.printStackTrace();
				 }
				 logoPath = File.separator+"images/custom_logos/"+newFileName;
			}
		}
		return logoPath;
	}

	/**
	 * Throws an Exception whose message is a resource key. It changes the caller's jsonParam,
	 * which saveCustomProduct later reads HOST from.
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
				// The test failure is expected to carry JSON. A non-JSON message fails to parse
				// here and falls through to the outer JSONException catch, giving the "unexpected"
				// key.
				JSONObject error = new JSONObject(e.getMessage());
				throw new Exception(error.optString("STATUS_MESSAGE"));
			}

			// Rejects an app whose product name or display name is already used. When PRODUCT_ID
			// is given, that row is left out so an update can keep its own names.
			Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName, QueryConstants.EQUAL, false);
			c = c.or(new Criteria(Column.getColumn("ADSProducts", "DISPLAY_NAME"), displayName, QueryConstants.EQUAL,false));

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
     * Uses CUSTOM_LOGO_LOCATION with '/' changed to the platform separator. Otherwise it uses
     * "webapps" plus the docbase parameter, which defaults to separator+"ads"; on Unix with
     * neither parameter set this gives "webapps/ads". Callers put server.home in front of it.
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
}
