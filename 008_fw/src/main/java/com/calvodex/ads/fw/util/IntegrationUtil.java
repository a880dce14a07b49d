/*
 * Tracks this product's integrations with other products, using the ADSProductDetails and
 * ADSProductParams tables, settings from JumpToHandler and REST calls to the other product.
 * restoreProductIntegration asks the parent application whether it still counts this product as
 * integrated and, if not, deletes the parent's stored integration rows. Other methods compare a
 * stored SEQUENCE_ID with a product's reported sequence number, check given connection settings
 * against stored rows and build a map from tag name to URL. The http/https answer is cached in a
 * static field that resetProductsDetailsCache clears.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;
import com.calvodex.ads.fw.version.VersionManager;

import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

public class IntegrationUtil {
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Cached result of areIntegratedProductsUsingHttps; null means it has not been computed since
	 * start or since the last reset.
	 */
	private static Boolean isIntegratedProductsUsingHttps = null;
	
	public static void restoreProductIntegration() {
		String productName = CommonUtil.getProductName();
		String parentAppName = CommonUtil.getParentAppName();
		boolean isProductRemoved = false;
		// There is nothing to restore when there is no parent app or when this product is itself
		// the parent.
		if(parentAppName == null || productName.equalsIgnoreCase(parentAppName)) {
			return;
		}
		try {
			JSONObject parentDetails = getProductDetails(parentAppName);
			// The parent is queried over REST only when its stored details say IS_INTEGRATED is
			// true. Otherwise isProductRemoved stays false and nothing is deleted.
			if(parentDetails.has("IS_INTEGRATED") && parentDetails.getBoolean("IS_INTEGRATED")) {
				isProductRemoved = !isProductIntegrated(parentAppName);
			}
			if(isProductRemoved) {
				removeIntegrationDetails(parentAppName);
			}
		} catch (Exception e) {
			out.log(Level.INFO,"Exception in restoreProductIntegration :"+e.getMessage());
		}
	}
	
	/**
	 * To remove the parent product's integration details
	 * @param parentAppName - parent product name
	 */
	public static void removeIntegrationDetails(String parentAppName) {
		try {
			
			// All three deletes share one try, so a failure in one delete skips the deletes after
			// it. The two ADSProductParams deletes match on parameter name only, not on
			// parentAppName.
			Criteria cri = new Criteria(Column.getColumn("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"), parentAppName, QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(cri);
			
			cri = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "PARENT_APP", QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(cri);
			
			cri = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "PARENT_APP_SEQNO", QueryConstants.EQUAL);
			CommonUtil.getPersistence().delete(cri);
		} catch (Exception e) {
			out.log(Level.INFO,"Exception in removeIntegrationDetails :"+e.getMessage());
		}
	}	
	/**
	 * to get product details
	 * @param productName - product name
	 * @return - product details
	 */
	public static JSONObject getProductDetails(String productName) {
		JSONObject productDetails = new JSONObject();
		try {
			JSONObject details = JumpToHandler.getProductSettings(productName);
			// The loop keeps only the last key, so the settings of a single product are returned.
			// With no keys, key stays null, the lookup fails into the catch, and the empty object
			// is returned.
			Iterator it = details.keys();
			String key = null;
			 while(it.hasNext()) {
				 key = (String)it.next();
			}
			productDetails = details.getJSONObject(key);
		} catch (Exception e) {
			out.log(Level.INFO,"Exception in getProductDetails :"+e.getMessage());
		}
		return productDetails;
	}
	
	/**
	 * To check product integration status
	 * @param productName - product name
	 * @return - Product integration status
	 */
	public static boolean isProductIntegrated(String productName) {
		// The value starts as true, so a failed REST call counts as still integrated and
		// restoreProductIntegration does not delete rows because of an error.
		boolean isProductIntegrated = true;
		try {
			Properties properties = new Properties();			
			String productSeqId = CommonUtil.getProductParamValue("PRODUCT_SEQ_NO");
			properties.setProperty("PRODUCT_SEQ_ID", productSeqId);
			RestAPI api = new RestAPI();
			api.execute(CommonUtil.getProductId(productName), "CHECK_PRODUCT_INTEGRATION", properties);		
			// Only a response of "false", in any case, means not integrated; any other text counts
			// as integrated.
			isProductIntegrated = !api.getResponseText().equalsIgnoreCase("false");			
		} catch (Exception e) {
			out.log(Level.INFO,"Exception in isProductIntegrated :"+e.getMessage());
		}
		return isProductIntegrated;
	}
	
	public static boolean isIntegratedProduct(String productName, String sequenceId) {
		boolean isProductIntegrated = false;
		JSONObject integrationSettings = getProductDetails(productName);
		if(integrationSettings.has("SEQUENCE_ID")) {
			String productSequenceId = integrationSettings.optString("SEQUENCE_ID", null);
			if(sequenceId.equalsIgnoreCase(productSequenceId)) {
				isProductIntegrated = true;
			}
		}
		return isProductIntegrated;
	}
	
	public static boolean isIntegratedProduct(JSONObject productSettings) {		
		try {
			Long productId = productSettings.getLong("PRODUCT_ID");
			String productName = CommonUtil.getProductName(productId.toString());
			String url = CommonUtil.constructURL(productSettings).toString();
			
			JSONObject integrationSettings = getProductDetails(productName);
			// A product with no stored SEQUENCE_ID is accepted without checking its version.
			if(!integrationSettings.has("SEQUENCE_ID")) {
				return true;
			}
			
			JSONObject versionDetails = productSettings.optJSONObject("VERSION_DETAILS");
			
			// Version details are fetched from the product with the given credentials only when
			// the settings do not already carry them.
			if(versionDetails == null) {
				try {
					Properties props = new Properties();
					props.put("USERNAME", productSettings.optString("USERNAME"));
					props.put("PASSWORD", productSettings.optString("PASSWORD"));
					versionDetails = VersionManager.getProductVersion(productId, new StringBuilder(url), props);
				} catch (Exception e) {
					out.log(Level.INFO, "Unable to get productSequence number :" + productName);
				}
			}
			String productSequenceId = versionDetails.optString("PRODUCT_SEQ_NO", null);
			String sequenceId = integrationSettings.optString("SEQUENCE_ID", null);
			// For example, a stored SEQUENCE_ID of "12" with a reported PRODUCT_SEQ_NO of "12"
			// gives true, and a reported "13" gives false. Details without PRODUCT_NAME give true
			// whatever the numbers are. Any exception also returns true, so false comes only from
			// a definite mismatch.
			if(!versionDetails.has("PRODUCT_NAME") || (sequenceId.equalsIgnoreCase(productSequenceId))) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			out.log(Level.INFO,"Exception in isIntegratedProduct:"+e.getMessage());
		}
		return true;
	}
	
	public static boolean validateProductSettings(JSONObject productSettings) {
		boolean status = false;
		try {
			
			// A match needs one row equal on all four of PRODUCT_ID, HOST, PORT and PROTOCOL. A
			// missing PRODUCT_ID or PORT throws, which leaves status false.
			Criteria c = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"),productSettings.getLong("PRODUCT_ID"),QueryConstants.EQUAL);
			c = c.and(new Criteria(Column.getColumn("ADSProductDetails", "HOST"),productSettings.optString("HOST", null),QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("ADSProductDetails", "PORT"),productSettings.getInt("PORT"),QueryConstants.EQUAL));
			c = c.and(new Criteria(Column.getColumn("ADSProductDetails", "PROTOCOL"),productSettings.optString("PROTOCOL"),QueryConstants.EQUAL));

			if(CommonUtil.getPersistence().get("ADSProductDetails", c).isEmpty()){
				status = false;
			} else {
				status = true;
			}	
		} 
		catch (Exception e) {
			out.log(java.util.logging.Level.INFO, " ",e.getMessage());
		} 
		return status;		
	}
	
	public static JSONObject getIntergatedProductsURL(){
		String table ="ADSProductDetails";
		String url = null;
		JSONObject urlObj = new JSONObject();
		try { 
			DataObject dO = CommonUtil.getPersistence().get(table, (Criteria)null);
			Iterator it = dO.getRows(table);
			while(it.hasNext()) {
				Row productRow = (Row)it.next();
				String protocol = (String)productRow.get("PROTOCOL");
				String host = (String)productRow.get("HOST");
				int port = (Integer)productRow.get("PORT");
				String tagName = CommonUtil.getProductTagName((Long)productRow.get("PRODUCT_ID"));
				url = CommonUtil.constructURL(protocol, host, port).toString();
				// Rows that share a tag name overwrite each other, so the last row read wins. A
				// failure part way through returns the entries added so far.
				urlObj.put(tagName,url);
			}
		} catch (Exception e) {			
			out.log(java.util.logging.Level.INFO, "Exception in getIntergatedProductsURL : ", e.getMessage());
		}
		return urlObj;
	}
	
	public static void resetProductsDetailsCache(){
		isIntegratedProductsUsingHttps = null;
	}
	
	public static boolean areIntegratedProductsUsingHttps(){
		return areIntegratedProductsUsingHttps(false);
	}
	
	public static boolean areIntegratedProductsUsingHttps(boolean checkFromCache){
		// The cache is used only when the caller asks for it and a value is present; the
		// no-argument overload always queries.
		if(checkFromCache && (isIntegratedProductsUsingHttps != null)){
			return isIntegratedProductsUsingHttps;
		}
		Iterator iterator;
		try{
			Criteria criteria = new Criteria(Column.getColumn("ADSProductDetails", "PROTOCOL"),"http",QueryConstants.EQUAL,false);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSProductDetails", "IS_INTEGRATED"),true,QueryConstants.EQUAL));
			// Looks for integrated products whose protocol is http. Any non-null iterator is taken
			// to mean at least one exists, and false is cached.
			iterator = DBUtil.getRows("ADSProductDetails", criteria);
			if(iterator != null){
				isIntegratedProductsUsingHttps = false;
				return isIntegratedProductsUsingHttps;
			}
		}catch(Exception e){
			out.log(java.util.logging.Level.INFO, "Error in areIntegratedProductsUsingHttps "+e.getMessage());
			// A query failure returns false without caching it, so the next call queries again.
			return false;
		}		
		isIntegratedProductsUsingHttps=true;
		return isIntegratedProductsUsingHttps;
	}
	
	


}
