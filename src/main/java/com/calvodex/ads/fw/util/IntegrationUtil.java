/*
 * Decides whether this product is still integrated under a parent application, and reads
 * integration data from the ADSProductDetails and ADSProductParams tables.
 * restoreProductIntegration gets stored settings through getProductDetails and the parent's list
 * of integrated components through getIntegratedProductsDetails. When sequence numbers no longer
 * line up, it calls removeIntegrationDetails. The only shared state is the cached https answer:
 * areIntegratedProductsUsingHttps writes it and resetProductsDetailsCache clears it. Errors are
 * logged and turned into default results instead of being thrown.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.version.VersionManager;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class IntegrationUtil {

    private static Logger out=Logger.getLogger("ADSLogger");

    /** Whether no integrated product uses plain http; null until first asked and after a reset. */
    private static Boolean isIntegratedProductsUsingHttps = null;

    /**
     * Removes this product's integration records when the parent no longer lists it, or lists it
     * with a different sequence number. Any exception inside the try is only logged.
     */
    public static void restoreProductIntegration() {
	String productName  = CommonUtil.getProductName();
	String parentAppName = CommonUtil.getParentAppName();
	// Proceeds only when a parent app is set and names a different product, ignoring case. For
	// example, a product X with parent x returns at once.
	if(!(parentAppName!=null && !productName.equalsIgnoreCase(parentAppName))){
	    return;
	}
	boolean isProductRemoved = false;
	try {
	    JSONObject parentDetails = getProductDetails(parentAppName);
	    // The checks run only when the parent is flagged IS_INTEGRATED and has a stored
	    // SEQUENCE_ID.
	    if(parentDetails.has("IS_INTEGRATED") && parentDetails.getBoolean("IS_INTEGRATED") && parentDetails.has("SEQUENCE_ID")){
		String parentSequenceId = parentDetails.getString("SEQUENCE_ID");
		JSONObject integratedProductsDetails = getIntegratedProductsDetails(parentAppName);
		JSONObject parentAppDetails = integratedProductsDetails.has(parentAppName) ? integratedProductsDetails.getJSONObject(parentAppName) : new JSONObject();
		// When the parent's PRODUCT_SEQ_NO from the REST response differs from its stored
		// SEQUENCE_ID, nothing is removed. The child is checked only while the parent still
		// matches.
		if(parentSequenceId.equalsIgnoreCase(parentAppDetails.optString("PRODUCT_SEQ_NO"))){
		    if(integratedProductsDetails.has(productName)){
			String childSequenceId = CommonUtil.getProductParamValue("PRODUCT_SEQ_NO");
			JSONObject integratedChildsDetails = integratedProductsDetails.getJSONObject(productName);
			// A child with no stored PRODUCT_SEQ_NO is left alone. A stored one that differs from
			// the parent's record counts as removed, and so does a child absent from the parent's
			// list.
			if((childSequenceId!=null) && !(childSequenceId.equalsIgnoreCase(integratedChildsDetails.optString("PRODUCT_SEQ_NO")))){
			    isProductRemoved = true;
		            }
			}
		    else{
			isProductRemoved = true;
		        }
		    }
		}
	    if(isProductRemoved){
	    	removeIntegrationDetails(parentAppName);
	        }
	} catch (Exception e) {
	    out.log(Level.INFO, "Exception in restoreProductIntegration :"+e.getMessage());
	    }
	}

    /**
     * Deletes the ADSProductDetails entry whose INTEGRATED_PRODUCT_NAME is the parent, then the
     * PARENT_APP and PARENT_APP_SEQNO params. A failing delete skips the ones after it.
     */
    public static void removeIntegrationDetails(String parentAppName) {
	try {
	    Criteria cri = new Criteria(Column.getColumn("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"), parentAppName, 0);
	    CommonUtil.getPersistence().delete(cri);
	    cri = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "PARENT_APP", 0);
	    CommonUtil.getPersistence().delete(cri);
	    cri = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "PARENT_APP_SEQNO", 0);
	    CommonUtil.getPersistence().delete(cri);
	    }
	catch (Exception e) {
	    out.log(Level.INFO, "Exception in removeIntegrationDetails :"+e.getMessage());
	    }
	}

    /**
     * Returns the object under the last key that the iterator over JumpToHandler's settings
     * yields, so with a single key it is that key's object. Any exception returns the empty
     * object.
     */
    public static JSONObject getProductDetails(String productName) {
	JSONObject productDetails = new JSONObject();
	try {
	    JSONObject details = JumpToHandler.getProductSettings(productName);
	    Iterator it = details.keys();
	    String key=null;
	    while (it.hasNext()) {
		key = ((String) it.next());
		}
	    productDetails = details.getJSONObject(key);
	    }
	catch (Exception e) {
	    out.log(Level.INFO, "Exception in getProductDetails :"+e.getMessage());
	    }
	return productDetails;
	}

    /**
     * Sends GET_INTEGRATED_COMPONENTS to the named product's id through RestAPI and returns the
     * response JSON. restoreProductIntegration reads that response as product name mapped to
     * details holding PRODUCT_SEQ_NO. Errors give an empty object.
     */
    public static JSONObject getIntegratedProductsDetails(String productName) {
	JSONObject productDetails = new JSONObject();
	try {
	    RestAPI api = new RestAPI();
	    api.execute(CommonUtil.getProductId(productName), "GET_INTEGRATED_COMPONENTS", new Properties());
	    productDetails = api.getResponseJSON();
	    }
	catch (Exception e) {
	    out.log(Level.INFO, "Exception in getIntegratedProductDetails :"+e.getMessage());
	    }
	return productDetails;
	}

    /**
     * True when the product of that name is integrated and its stored SEQUENCE_ID is the given one.
     */
    public static boolean isIntegratedProduct(String productName, String sequenceId) {
        boolean isProductIntegrated = false;
        JSONObject integrationSettings = getProductDetails(productName);
        if (integrationSettings.has("SEQUENCE_ID")) {
            // When the value is missing, sequenceId.equalsIgnoreCase(null) is false, so the result
            // stays false.
            String productSequenceId = integrationSettings.optString("SEQUENCE_ID", null);
            if (sequenceId.equalsIgnoreCase(productSequenceId)) {
                isProductIntegrated = true;
            }
        }
        return isProductIntegrated;
    }

    /**
     * Returns false only when the product reports a PRODUCT_NAME and its PRODUCT_SEQ_NO is missing
     * or differs from the stored SEQUENCE_ID. No stored SEQUENCE_ID, a failed version lookup, or
     * any exception all give true.
     */
    public static boolean isIntegratedProduct(JSONObject productSettings) {
	try{
	    Long productId = productSettings.getLong("PRODUCT_ID");
	    String productName = CommonUtil.getProductName(productId.toString());
	    String url = CommonUtil.constructURL(productSettings).toString();
	    JSONObject integrationSettings = getProductDetails(productName);
	    if(!(integrationSettings.has("SEQUENCE_ID"))){
		return true;
		}
	    JSONObject versionDetails = new JSONObject();
	    try {
		versionDetails = VersionManager.getProductVersion(productId, new StringBuilder(url));
		}
	    catch (Exception e) {
		out.log(Level.INFO, "Unable to get productSequence number :"+productName);
		}
	    String productSequenceId = versionDetails.has("PRODUCT_SEQ_NO")?versionDetails.getString("PRODUCT_SEQ_NO"):null;
	    String sequenceId = integrationSettings.getString("SEQUENCE_ID");
	    // With a stored "A1", a reported "a1" gives true and a reported "B2" gives false. A failed
	    // version lookup leaves versionDetails empty, so there is no PRODUCT_NAME and the result
	    // is true.
	    if((!versionDetails.has("PRODUCT_NAME")) || (sequenceId.equalsIgnoreCase(productSequenceId))){
		return true;
		}
	    //Sequence numbers differ, so not an integrated product
	    return false;
	    }
	catch (Exception e) {
	    out.log(Level.INFO, "Exception in isIntegratedProduct:"+e.getMessage());
	    //return true since, exception in identifying integrated product.
	    return true;
	    }
	}

    /**
     * True when ADSProductDetails has a row meeting the PRODUCT_ID, HOST and PORT criteria. A
     * missing key in productSettings or a query error is logged and returns false.
     */
    public static boolean validateProductSettings(JSONObject productSettings) {
	boolean status = false;
	try {
	    Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), Long.valueOf(productSettings.getLong("PRODUCT_ID")), 0);
	    c = c.and(new Criteria(Column.getColumn("ADSProductDetails", "HOST"), productSettings.getString("HOST"), 0));
	    c = c.and(new Criteria(Column.getColumn("ADSProductDetails", "PORT"), Integer.valueOf(productSettings.getInt("PORT")), 0));
	    if (CommonUtil.getPersistence().get("ADSProductDetails", c).isEmpty()) {
		status = false;
	        } else {
		status = true;
	        }
	    }
	catch (Exception e) {
	    out.log(Level.INFO, " ", e.getMessage());
	        }
        return status;
	        }

    
    /**
     * Maps each ADSProductDetails row's product tag name to a URL built from its PROTOCOL, HOST
     * and PORT. Rows sharing a tag name keep only the last one. An exception ends the loop and
     * returns the entries added so far.
     */
    public static JSONObject getIntergatedProductsURL() {
        String table        = "ADSProductDetails";
    	String url          = null;
        JSONObject urlObj   = new JSONObject();

        try {
	    DataObject dO = CommonUtil.getPersistence().get(table, (Criteria) null);
	    Iterator it = dO.getRows(table);
	    while (it.hasNext()) {
		Row productRow = (Row) it.next();
		String protocol = (String) productRow.get("PROTOCOL");
		String host = (String) productRow.get("HOST");
		int port = ((Integer) productRow.get("PORT")).intValue();
		String tagName = CommonUtil.getProductTagName((Long) productRow.get("PRODUCT_ID"));
		url = CommonUtil.constructURL(protocol, host, port).toString();
		urlObj.put(tagName, url);
	        }
            }
        catch (Exception e) {
    		out.log(java.util.logging.Level.INFO, "Exception in getIntergatedProductsURL : ", e.getMessage());
        	}
        return urlObj;
    
        }

    public static void resetProductsDetailsCache() {
        isIntegratedProductsUsingHttps = null;
    }

    /**
     * Passes false, so this form always runs the query, yet it still rewrites the cache.
     */
    public static boolean areIntegratedProductsUsingHttps() {
        return areIntegratedProductsUsingHttps(false);
    }

    /**
     * Whether no integrated product in ADSProductDetails uses plain http. The cached answer is
     * used only when checkFromCache is set, until resetProductsDetailsCache clears it; an error
     * gives false without caching.
     */
    public static boolean areIntegratedProductsUsingHttps(boolean checkFromCache) {
        if (checkFromCache && isIntegratedProductsUsingHttps != null) {
            return isIntegratedProductsUsingHttps;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "PROTOCOL"), "http", 0, false);
            criteria = criteria.and(new Criteria(Column.getColumn("ADSProductDetails", "IS_INTEGRATED"), true, 0));
            Iterator iterator = com.calvodex.ads.fw.common.db.DBUtil.getRows("ADSProductDetails", criteria);
            // A non-null iterator from DBUtil.getRows is treated as at least one integrated
            // product on http, so false is cached.
            if (iterator != null) {
                isIntegratedProductsUsingHttps = false;
                return isIntegratedProductsUsingHttps;
            }
        } catch (Exception e) {
            out.log(Level.INFO, "Error in areIntegratedProductsUsingHttps " + e.getMessage());
            // An error returns false without caching it, so a later cached call queries again.
            return false;
        }
        // Reached only when getRows gave null, and true is cached.
        isIntegratedProductsUsingHttps = true;
        return isIntegratedProductsUsingHttps;
    }
}
