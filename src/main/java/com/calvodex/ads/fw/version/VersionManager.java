/*
 * Checks whether an integrated product's build is one this application accepts. getAPIURL builds
 * the product's base URL from ADSProductDetails. getProductVersion appends the GET_PRODUCT_VERSION
 * API path and returns the JSON the product answers with. isVersionCompatible compares its
 * PRODUCT_NAME and BUILD_NUMBER with the configured product name and the ADSProductVersions build
 * range. Failures surface as exceptions whose message is the text of an error object chosen by
 * code.
 */
package com.calvodex.ads.fw.version;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class VersionManager {
    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Version details of products already asked, by product id.
     */
    private static java.util.HashMap<Long, JSONObject> productVersionDetails = new java.util.HashMap<Long, JSONObject>();

    /**
     * Drops the cached version details of the product, or of all products for a null id.
     */
    public static void resetCachedProductVersion(Long productId) {
        if (productId != null) {
            productVersionDetails.remove(productId);
        } else {
            productVersionDetails.clear();
        }
    }

    /**
     * The cached version details of the product, asked from it (getProductVersion) the first
     * time; on failure an empty object is returned and nothing is cached.
     */
    public static JSONObject getCachedProductVersion(Long productId) {
        JSONObject versionDetails = new JSONObject();
        try {
            if (productVersionDetails.containsKey(productId)) {
                return productVersionDetails.get(productId);
            }
            // getProductVersion throws rather than returning on failure, so the put is skipped and
            // the empty object created above is what the caller gets.
            versionDetails = getProductVersion(productId);
            productVersionDetails.put(productId, versionDetails);
        } catch (Exception e) {
            out.log(Level.SEVERE, "Exception in getProductVersion", e);
        }
        return versionDetails;
    }
    
    public static boolean isVersionCompatible(Long productId) throws Exception  {
        boolean isVersionCompatible = false;
        try{
            StringBuilder url = getAPIURL(productId);
            isVersionCompatible = isVersionCompatible(productId, url);
            
            return isVersionCompatible;
        } catch(Exception e) {
            throw e;
        }
    }
    
    /**
     * Returns true or throws, never false; the given url is extended in place by
     * getProductVersion.
     */
    public static boolean isVersionCompatible(Long productId, StringBuilder url) throws Exception {
        JSONObject versionDetails = new JSONObject();
        try{
           
            versionDetails = getProductVersion(productId, url);
            out.log(Level.INFO, "Inside the isVersionCompatible(Long productId,StringBuilder url) method. Version Details are "+versionDetails);
            if(versionDetails == null){
                throw new Exception(VersionManagerErrorHandler.getErrorObject("00000300").toString());
            }
            String productName = versionDetails.optString("PRODUCT_NAME", null);
            // getLong throws when BUILD_NUMBER is missing or not numeric, and that exception
            // propagates like the coded errors.
            Long buildNo = versionDetails.getLong("BUILD_NUMBER");
            
            Criteria c = new Criteria(Column.getColumn("ADSProductVersions", "PRODUCT_ID"), productId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSProductVersions", c);
            Row apiRow = dO.getRow("ADSProductVersions");
            
            Long minBuild = (Long) apiRow.get("MIN_BUILD_NUMBER");
            Long maxBuild = (Long) apiRow.get("MAX_BUILD_NUMBER");
            
            String integratedProduct = CommonUtil.getProductName(String.valueOf(productId));
            
            // Compared ignoring case; a response without PRODUCT_NAME leaves productName null,
            // which never matches, so the call throws.
            if(!integratedProduct.equalsIgnoreCase(productName)) {
                throw new Exception(VersionManagerErrorHandler.getErrorObject("00000400").toString());
            }
            // With a minimum of 100 and a maximum of 200, build 50 throws, 150 passes, and 250 is
            // only logged and still passes; a maximum of -1 skips the upper check.
            if(buildNo < minBuild){
                throw new Exception(VersionManagerErrorHandler.getErrorObject("00000100").toString());
            }
            if(maxBuild != -1 && buildNo > maxBuild) {
                out.log(Level.INFO, "BuildNo exceeds the max build number buildNo : "+buildNo+" MaxbuildNo : "+maxBuild);
            }         
           
            return true;
        } catch(Exception e) {
           
            throw e;
        }
    }
    
    /**
     * Any failure, including the specific codes raised by the two-argument form, is replaced by
     * the 00000300 error.
     */
    public static JSONObject getProductVersion(Long productId) throws Exception  {
        JSONObject versionDetails = new JSONObject();
        try{
            StringBuilder url = getAPIURL(productId);
            versionDetails = getProductVersion(productId, url);
            return versionDetails;
        } catch(Exception e) {
           
            throw new Exception(VersionManagerErrorHandler.getErrorObject("00000300").toString());
        }
    }
    
    public static JSONObject getProductVersion(Long productId, StringBuilder url) throws Exception {
        JSONObject versionDetails = new JSONObject();
        try{
            Long apiId = RestAPIUtil.getAPIId(productId, "GET_PRODUCT_VERSION");
                            
            Criteria c = new Criteria(Column.getColumn("ADSProductAPIs", "API_ID"), apiId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIs", c);
            Row row = dO.getRow("ADSProductAPIs");
            // API_URL is appended directly after the base URL with no separator added, and the
            // caller's builder keeps the change.
            url.append(row.get("API_URL"));

            RestAPI restApi = new RestAPI();
            restApi.execute(apiId, url, new Properties());
            versionDetails = restApi.getResponseJSON();
            return versionDetails;
        } catch(Exception e) {
            // Exceptions are mapped by message: exactly 00000011 becomes that RestAPI error, one
            // mentioning servlet/GetProductVersion becomes 00000400, and anything else, including
            // a null message, becomes 00000300.
            if("00000011".equals(e.getMessage())){
                throw new Exception(new RestAPIErrorHandlerImpl().getErrorProperties("00000011").toString());
            } else if(e.getMessage() != null && e.getMessage().contains("servlet/GetProductVersion")){
                throw new Exception(VersionManagerErrorHandler.getErrorObject("00000400").toString());
            } else {
                throw new Exception(VersionManagerErrorHandler.getErrorObject("00000300").toString());
            }
        }
    }
    
    private static StringBuilder getAPIURL(Long productId) {
        StringBuilder url = new StringBuilder();
        try{
            Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0);
            DataObject dO = CommonUtil.getPersistence().get("ADSProductDetails", c);
            if(!dO.isEmpty()) {
                Row row = dO.getRow("ADSProductDetails");
                url.append((String)row.get("PROTOCOL"));
                url.append("://");
                url.append((String)row.get("HOST"));
                if(row.get("PORT") != null) {
                    url.append(":");
                    url.append((Integer)row.get("PORT"));
                }
                if(row.get("CONTEXT") != null) {
                    url.append("/");
                    url.append((String)row.get("CONTEXT"));
                }
            }
        } catch(Exception e) {
            out.log(Level.INFO," ",e);
        }
        return url;
        
    }
}
