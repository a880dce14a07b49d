/*
 * Static helpers that answer client requests with JSON built from session data, product settings
 * and calls to the community server. The remote calls put a requestURL and its arguments into a
 * params JSON, pass its text through EncryptionUtil.getEncryptedString and append the result as
 * the params query value of CommunityUtil.getCommunityAPIUrl(). CSURLConnection fetches that URL,
 * and most methods parse the reply as JSON. Every method catches its own exceptions and logs them,
 * so a failure gives the caller an empty or flagged object, not a thrown error. The only shared
 * state is the logger.
 */
package com.zoho.za.communityclient;

import com.zoho.za.community.server.util.EncryptionUtil;
import com.zoho.za.community.server.util.StringUtil;
import com.zoho.za.communityclient.connection.CSURLConnection;
import com.zoho.za.communityclient.util.CommunityUtil;
import com.zoho.za.communityclient.util.ProductClientUtil;
import com.zoho.za.communityclient.util.SystemUtil;

import java.security.Principal;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CommunityClientHandler {

    private static Logger logger = Logger.getLogger(CommunityClientHandler.class.getName());

    /**
     * Builds the page start-up data from the session resource bundle, i18n properties, the
     * community path and a product key. The key falls back to the lower-cased product name when
     * the "product_key" property is null. If the session has no "communityResourceBundle", rb is
     * null and the USER_LANG line throws. The catch then adds "error":1 to the partly filled
     * object, so keys already put are still returned.
     */
    public static JSONObject getInitData(HttpServletRequest request) {
        JSONObject responseJson = new JSONObject();
        try {
            ResourceBundle rb = (ResourceBundle) request.getSession().getAttribute("communityResourceBundle");
            responseJson = (new JSONObject()).put("i18n", CommunityUtil.getI18NProps(request));
            responseJson.put("communityPath", CommunityUtil.getCommunityPath());
            String productKey = CommunityHandler.getCommunityPropertyByKey("product_key");
            responseJson.put("key", (productKey != null) ? productKey : ProductClientUtil.getProductName().toLowerCase());
            responseJson.put("USER_LANG", rb.getLocale().getLanguage());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting init data", e);
            responseJson.put("error", 1);
        }
        return responseJson;
    }
    /**
     * The reply body from the event-details URL is ignored. Any exception counts as
     * "offline-system" (no 2), and a completed fetch counts as "online" (no 1). userPrincipal must
     * be non-null, because its name is read outside the try.
     */
    public static JSONObject checkNetworkConnection(Principal userPrincipal) {
        JSONObject responseJson = new JSONObject();
        responseJson.put("user", userPrincipal.getName());
        try {
            CSURLConnection.getConnectionResult(CommunityUtil.getCommunityAPIUrl("client.event_details"));
            responseJson.put("result", "online");
            responseJson.put("no", 1);
            logger.log(Level.FINE, "CheckNet Connection to adcommunity is success");
        } catch (Exception e) {
            responseJson.put("result", "offline-system");
            responseJson.put("no", 2);
            logger.log(Level.WARNING, "CheckNet  System net connection is off "+e.toString());
        }
        return responseJson;
    }
    
    /**
     * Sends the system details for this installation only when a license identifier exists.
     * Otherwise no request is made and the log line reports a null response. Nothing is returned,
     * so failures are visible only in the log.
     */
    public static void updateSystemDetails(String communityID) {
        JSONObject responseJson = null;
        try {
            String licenseIdentifier = CommunityUtil.getLicenseID();
            if(!StringUtil.isNullorEmpty(licenseIdentifier)) {
                JSONObject params = new JSONObject();
                params.put("LICENSE_IDENTIFIER", licenseIdentifier);
                params.put("communityID", communityID);
                params.put("requestURL", CommunityUtil.getApiPath("server.product_details"));
                params.put("method", "addAdditionalProductInformation");
                params.put("ADDITIONAL_INFO", SystemUtil.getSystemDetails());
                String url = CommunityUtil.getCommunityAPIUrl()+ "?params="+EncryptionUtil.getEncryptedString(params.toString());
                String result = CSURLConnection.getConnectionResult(url);
                responseJson = new JSONObject(result);
            }
            logger.log(Level.INFO,"License identifier : {0} | Add/Update system details response : {1}",new Object[] {licenseIdentifier,responseJson});
        } catch (Exception e) {
            logger.log(Level.WARNING,"Exception while updating system details : ",e);
        }
    }

    /**
     * Returns the server's field definitions, or an empty object if the fetch or the JSON parse
     * fails.
     */
    public static JSONObject getCommunityFields() {
        JSONObject responseJson = new JSONObject();
        try {
            JSONObject params = new JSONObject();
            params.put("requestURL", "/api/ui/fields");
            String url = CommunityUtil.getCommunityAPIUrl()+ "?params="+EncryptionUtil.getEncryptedString(params.toString());
            String result = CSURLConnection.getConnectionResult(url);
            responseJson = new JSONObject(result);
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception while getting community field details from community server : ",e);
        }
        return responseJson;
    }
    
    /**
     * Returns the products the server lists for communityID, or an empty object on any failure.
     */
    public static JSONObject getUserProducts(String communityID) {
        JSONObject responseJson = new JSONObject();
        try{
            JSONObject params = new JSONObject();
            params.put("communityID", communityID);
            params.put("requestURL", "/api/user/products");
            String url = CommunityUtil.getCommunityAPIUrl()+ "?params="+EncryptionUtil.getEncryptedString(params.toString());
            String result = CSURLConnection.getConnectionResult(url);
            responseJson = new JSONObject(result);
        } catch (Exception e) {
            logger.log(Level.SEVERE,"Exception while getting user products from community server :: ",e);
        }
        return responseJson;

    }

}
