/*
 * Keeps the NTLM single sign-on configuration in two places: a centralized setting,
 * NTLM_ENABLED_PRODUCTS, holding a JSON object that maps product tag names to an enabled flag, and
 * ADSSSOConfig rows holding each domain's settings, keyed by DOMAIN_DNS_NAME. The status checks
 * combine both and report SSO as on only when a product flag is true and at least one domain row
 * has IS_ENABLED set. getNTLMConfiguredProducts builds the per-product list, and
 * setNTLMConfiguredProducts writes the same ID and IS_ENABLED shape back as the whole setting.
 * syncResult and failedSyncDetails push the choice to the other subscribed products.
 */
package com.calvodex.ads.fw.sso.ntlm;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;
import com.calvodex.ads.fw.util.jumpto.JumpToHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility methods for the NTLM SSO configuration.
 *
 */
public class NTLMSSOUtil {
    private static Logger out = Logger.getLogger("ADSLogger");
    /**
     * Returns true if SSO is enabled for the product.
     * @return true if SSO is enabled for the current product and at least one domain
     */
    public static boolean isSSOEnabled(){
        boolean result = false;
        try{
            // Only the current product's own flag counts. Its TAG_NAME is matched against the
            // stored keys ignoring case, and a missing setting or missing key leaves the result
            // false.
            String ntlmEnabledProducts = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
                if(ntlmEnabledProducts != null){
                    JSONObject ntlmProducts = new JSONObject(ntlmEnabledProducts);
                    Iterator keys =ntlmProducts.keys();
                    String tagName = CommonUtil.getADSProductDetails(CommonUtil.getProductName()).getString("TAG_NAME");
                    while(keys.hasNext()){
                      String key = (String)keys.next();
                      if (key.equalsIgnoreCase(tagName)){
                          // A stored value that is not a Boolean fails this cast and ends in the
                          // catch.
                          result = Boolean.valueOf((Boolean)ntlmProducts.get(key));
                      }
                    }
                    // A product flag alone is not enough; at least one domain must also be
                    // enabled.
                    if(result){
                        result = isSSOEnabledForDomains();
                    }
                }
        }catch(Exception e){
             out.log(Level.INFO, "Exception in CommonUtil: getCentralizedSettings() "+e.getMessage());
        }
        return result;
    }
    
    /**
     * Check is SSO is enabled for atleast one domain.
     * @return Function returns true if one domain has SSO enabled.
     */
    public static boolean isSSOEnabledForDomains(){
        try {
            // True when at least one ADSSSOConfig row has IS_ENABLED equal to true; query failures
            // are logged and read as false.
            Criteria c = new Criteria(Column.getColumn("ADSSSOConfig", "IS_ENABLED"), true, QueryConstants.EQUAL, false);
            DataObject dO = CommonUtil.getPersistence().get("ADSSSOConfig", c);
            if(dO.isEmpty()){
                 return false;
            }else{
                 return true;
            }
        } catch (Exception ex) {
            out.log(Level.INFO, "Exception in isSSOEnabledForDomains:"+ex.getMessage());
            return false;
        }
    }
    
    /**
     * Stores the SSO enabled status of each product in the centralized settings.
     * @param products
     */
    public static boolean setSSOSettings(JSONObject products){
         // Replaces the whole stored setting with the given object, so any product key it lacks is
         // dropped; returns whatever setCentralizedSettings reports.
         return CommonUtil.setCentralizedSettings("NTLM_ENABLED_PRODUCTS", products.toString());
    }
    
    /**
     * Stores the SSO configuration of a domain.
     * @param ssoSettings
     * @throws Exception 
     */
    public static void setSSOConfiguration(JSONObject ssoSettings, boolean... flags) throws Exception{
         try {
            // The domain's DNS name is the lookup key: a matching row is updated, otherwise a new
            // row is inserted. Because the key is read from ssoSettings, the loop below also
            // copies it into a new row. The same flags are passed to each getPersistence call.
            Criteria c = new Criteria(Column.getColumn("ADSSSOConfig", "DOMAIN_DNS_NAME"), ssoSettings.getString("DOMAIN_DNS_NAME"), QueryConstants.EQUAL, false);
            DataObject dO = CommonUtil.getPersistence(flags).get("ADSSSOConfig", c);
            Row row = null;
            if(!dO.isEmpty()){
                row = dO.getFirstRow("ADSSSOConfig");
            }else{
                row = new Row("ADSSSOConfig");
            }
            List<String> columns=row.getColumns();
            for(String col : columns) {
                if(ssoSettings.has(col)) {
                    // An empty string or the text "null" clears the column. Any other value is
                    // converted from its string form to the column's type, for example "true" for
                    // a boolean column.
                    if (ssoSettings.getString(col).equalsIgnoreCase("") || ssoSettings.getString(col).equals("null")) {
                        row.set(col, null);
                    } else {
                        row.set(col, MetaDataUtil.convert(ssoSettings.getString(col),row.getColumnType(col)));
                    }
                }
            }
            if(!dO.isEmpty()){
                dO.updateRow(row);
                CommonUtil.getPersistence(flags).update(dO);
            }else{
                dO.addRow(row);
                CommonUtil.getPersistence(flags).add(dO);
            }
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
            // The original exception is wrapped, so callers receive it as the cause.
            throw new Exception(ex);
        }
    }
    
    /**
     * Stores the SSO enabled status of the given products.
     * @param configuredProducts
     * @return true if the status was stored without error
     */
    
    public static boolean setNTLMConfiguredProducts(JSONArray configuredProducts){
        try {
            // Builds the tag-to-flag object from entries shaped {ID, IS_ENABLED}, as returned by
            // getNTLMConfiguredProducts. A later entry with the same ID overwrites an earlier one,
            // and any missing key or write error yields false.
            JSONObject configuredStatus = new JSONObject();
            for(int i=0; i<configuredProducts.length() ; i++){
                JSONObject product = (JSONObject)configuredProducts.get(i);
                String tagName = product.getString("ID");
                boolean isEnabled = product.getBoolean("IS_ENABLED");
                configuredStatus.put(tagName,isEnabled);
            }
            return NTLMSSOUtil.setSSOSettings(configuredStatus);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
     /**
     * Returns the integrated products with the centralized NTLM SSO feature and their SSO status
     * @return JSONArray
     */
    public static JSONArray getNTLMConfiguredProducts(){
        JSONArray productDetails = new JSONArray();
         try
        { 
            // Lists, in ascending numeric order of their keys, the products that are integrated
            // and have the CENTRALIZED_NTLM_SSO feature enabled; the current product always counts
            // as integrated. Each entry carries DISPLAY_NAME, ID, its stored IS_ENABLED flag
            // defaulting to false, and SAME_PRODUCT for the current product.
            String productName = CommonUtil.getProductName();
            String productsList = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
            JSONObject features = FeatureUtil.getFeatures("CENTRALIZED_NTLM_SSO");
            JSONObject configuredProducts = productsList != null? new JSONObject(productsList):new JSONObject();
            JSONObject prodDetails = JumpToHandler.getProductSettingsWOC(null);
            Iterator it = prodDetails.keys();
            // Keys are parsed as numbers so they sort numerically, putting 10 after 2. A
            // non-numeric key throws here, and the method then returns the still empty array.
            ArrayList<Long> priority = new ArrayList();
            while(it.hasNext()){
                    String key = (String)it.next();
                    priority.add(Long.parseLong(key));
            }
            if(priority.size()>0){
               Collections.sort(priority);
               for(Long pId : priority) {
                    JSONObject settings = prodDetails.getJSONObject(pId.toString());
                    String tagName = settings.getString("TAG_NAME");
                    Long productId = settings.getLong("PRODUCT_ID");
                    boolean isIntegrated = settings.has("IS_INTEGRATED")?settings.getBoolean("IS_INTEGRATED"):false;
                    if(CommonUtil.getProductName().equalsIgnoreCase(settings.getString("PRODUCT_NAME"))){
                        isIntegrated = true;
                    }
                    JSONObject featureDetails = features.has(productId.toString())?features.getJSONObject(productId.toString()) : new JSONObject();
                    boolean isFeatureEnabled = featureDetails.has("IS_ENABLED")?featureDetails.getBoolean("IS_ENABLED") : false;
                    if (isFeatureEnabled == false) {
                        // A product whose feature entry is off still qualifies when database sync
                        // is enabled for it.
                        isFeatureEnabled = featureDetails.has("IS_DB_SYNC_ENABLED") ? featureDetails.getBoolean("IS_DB_SYNC_ENABLED") : false;
                    }
                    
                    if (isIntegrated && isFeatureEnabled) {
                        JSONObject details = new JSONObject();
                        details.put("DISPLAY_NAME", settings.getString("DISPLAY_NAME"));
                        details.put("ID", tagName);
                        if (configuredProducts.has(tagName)) {
                            details.put("IS_ENABLED", configuredProducts.getString(tagName).equalsIgnoreCase("true") ? true : false);
                        } else {
                            details.put("IS_ENABLED", false);
                        }
                        if (productName.equalsIgnoreCase(settings.getString("PRODUCT_NAME"))) {
                            details.put("SAME_PRODUCT", productName);
                        }
                        productDetails.put(details);
                    }
                }
            }
        }catch(Exception e){
             e.printStackTrace();
        }
        return productDetails;
    }
    
     /**
      * Returns true if SSO is enabled atleast for one product.
      * @return true if SSO is enabled for at least one product and one domain
      */
    public static boolean getSSOStatus(){
        // Unlike isSSOEnabled, a true flag for any product is enough, but at least one enabled
        // domain is still required. A non-boolean value throws and leaves the result as set so
        // far.
        boolean result = false;
        try {
            String productsList = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
            if(productsList!=null){
                JSONObject configuredProducts = new JSONObject(productsList);
                Iterator it = configuredProducts.keys();
                while(it.hasNext()){
                   String key = (String)it.next();
                   if(configuredProducts.getBoolean(key) == true ){
                       result = true;
                   }
                }
                if(result){
                    result = isSSOEnabledForDomains();
                }
            }
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        return result;
    }
    
     /**
     * Returns the details of the current product as enabled
     * @return JSONArray 
     */
    public static JSONArray getNTLMConfigurationDetails(){
        // Describes only the current product, as a one-element array with IS_ENABLED true and
        // SAME_PRODUCT, shaped like the entries of getNTLMConfiguredProducts; an error leaves the
        // array empty.
        JSONArray productDetails = new JSONArray();
         try
        { 
            String productsList = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
            JSONObject configuredProducts = productsList != null? new JSONObject(productsList):new JSONObject();
            JSONObject prodDetails = CommonUtil.getADSProductDetails(CommonUtil.getProductName());
            String tagName = prodDetails.getString("TAG_NAME");
            JSONObject details = new JSONObject();
            details.put("DISPLAY_NAME",prodDetails.getString("DISPLAY_NAME"));
            details.put("ID",tagName);
            details.put("IS_ENABLED",true);
            details.put("SAME_PRODUCT",prodDetails.getString("PRODUCT_NAME")); 
            productDetails.put(details);
        }catch(Exception e){
             e.printStackTrace();
        }
        return productDetails;
    }
    
    /**
     * Syncs with the subscribers of the given products other than the current product.
     * @return the sync result of each subscriber
     */    
    public static JSONArray syncResult(JSONArray configuredProducts){
        JSONArray syncResult = new JSONArray();
        try {
                // Resolves each entry's ID to a PRODUCT_ID by tag name and collects the ids of
                // products other than the current one as keys with the value true. Syncing is
                // attempted only when at least one id remains; otherwise, or on error, the result
                // is an empty array.
                JSONObject syncProductId = new JSONObject();
                for(int i = 0 ; i< configuredProducts.length(); i++ ){
                    JSONObject product =(JSONObject)configuredProducts.get(i);
                    String tagName = product.getString("ID");
                    Long prodId = CommonUtil.getADSProductDetails("TAG_NAME", tagName).getLong("PRODUCT_ID");
                    if(prodId !=null && !prodId.equals(CommonUtil.getProductId())) { 
                        syncProductId.put(prodId.toString(),true);
                    }
                }
               if(syncProductId.length() >0) {
                    syncResult = DBSynchronizer.syncWithSubscribers(syncProductId);
               } 
         }catch(Exception e){
             e.printStackTrace();
        }
        return syncResult;
        
    }
    
    /**
     * Returns the sync results that contain an exception.
     * @param configuredProducts
     * @return the failed sync results
     */    
    public static JSONArray failedSyncDetails(JSONArray configuredProducts){
        JSONArray failedDetails = new JSONArray();
        try{
                // Runs the sync itself, so calling this also pushes the settings, then keeps only
                // the result entries that carry an EXCEPTION key.
                JSONArray syncResult = syncResult(configuredProducts);
                for(int i=0; i< syncResult.length() ; i++) {
                    JSONObject syncstatus = syncResult.getJSONObject(i);
                    if(syncstatus.has("EXCEPTION")){
                        failedDetails.put(syncstatus);
                    }
                }
        }catch(Exception e){
            e.printStackTrace();
        }
        return failedDetails;
    }
  

	public static JSONObject getMETrackDetails() {
		JSONObject ssoDetails = null;
			try
			{
				// Returns the stored product flags, adding the current product's tag as false when
				// it is missing; a parse failure leaves null.
				ssoDetails = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS") != null ? new JSONObject(CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS")) : new JSONObject();
				if(!ssoDetails.has(CommonUtil.getProductTagName())) {
					ssoDetails.put(CommonUtil.getProductTagName(), false);
				}
			}
			catch(Exception e)
			{
				out.log(Level.INFO,"Error in Fetching NTLM MeTrack Details "+e.getMessage());
			}
		return ssoDetails;
	}

	/**
	 * True when the NTLM library that NTLMSSOImpl configures as its provider can be loaded, i.e.
	 * its jar has been placed in the product's library folder.
	 */
	public static boolean isNTLMJarPresent() {
		try {
			// Class.forName also initializes the class, so a jar that is present but fails to link
			// or initialize is caught as a LinkageError and reported as absent.
			Class.forName("jespa.ntlm.NtlmSecurityProvider");
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			out.log(Level.INFO, "NTLM library not found: " + e.getMessage());
			return false;
		}
	}
}
