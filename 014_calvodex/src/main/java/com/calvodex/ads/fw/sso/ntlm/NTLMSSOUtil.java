/*
 * Reads and writes two stores for NTLM single sign-on: the centralized "NTLM_ENABLED_PRODUCTS"
 * setting, a JSON object mapping product tag names to enabled flags, and the per-domain
 * ADSSSOConfig table. The status checks report true only when the product map has an enabled entry
 * and at least one ADSSSOConfig row is enabled. getNTLMConfiguredProducts joins the stored map
 * with product details and feature flags to build the list the settings page shows, and
 * setNTLMConfiguredProducts writes such a list back as a new map. syncResult and failedSyncDetails
 * push settings to the other products through DBSynchronizer and keep the failed entries. Most
 * methods catch every exception and return false, null or an empty or partial array;
 * setSSOConfiguration instead logs and rethrows.
 */
package com.calvodex.ads.fw.sso.ntlm;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

public class NTLMSSOUtil {

    /**
     * Shared by all methods here; only some failure paths log through it, while others print the
     * stack trace.
     */
    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Looks up the entry for the running product only, unlike getSSOStatus, which accepts any
     * enabled product.
     */
    public static boolean isSSOEnabled()
    {
        boolean result = false;
        try {
            String ntlmEnabledProducts = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");

            if (ntlmEnabledProducts != null) {
                JSONObject ntlmProducts = new JSONObject(ntlmEnabledProducts);
                Iterator keys = ntlmProducts.keys();
                // The product's TAG_NAME is the key matched in the stored map; if several keys
                // match ignoring case, the last one iterated decides the result.
                String tagName = CommonUtil.getADSProductDetails(CommonUtil.getProductName()).getString("TAG_NAME");
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    if(key.equalsIgnoreCase(tagName)){
                        result = (Boolean)ntlmProducts.get(key);
                    }
                }

                // The database query runs only when the product flag is true, so a disabled
                // product never reaches the ADSSSOConfig table.
                if (result) {
                    result = isSSOEnabledForDomains();
                }
            }
        }
        catch (Exception e){
            out.log(Level.INFO, "Exception in CommonUtil: getCentralizedSettings() "+e.getMessage());
        }
        return result;
    }

    /**
     * Returns true as soon as any ADSSSOConfig row has IS_ENABLED equal to true, whatever its
     * domain; a lookup failure counts as disabled.
     */
    public static boolean isSSOEnabledForDomains(){
        try{
            Criteria c = new Criteria(Column.getColumn("ADSSSOConfig", "IS_ENABLED"), true, 0, false);
            DataObject dO = CommonUtil.getPersistence().get("ADSSSOConfig", c);
            if(dO.isEmpty()){
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            out.log(Level.INFO, "Exception in isSSOEnabledForDomains:"+e.getMessage());
            return false;
        }
    }

    /**
     * The whole object is stored as one string, so it replaces the previous map, and entries left
     * out are dropped.
     */
    public static boolean setSSOSettings(JSONObject products){
       return CommonUtil.setCentralizedSettings("NTLM_ENABLED_PRODUCTS",products.toString());
    }


    /**
     * Inserts or updates the ADSSSOConfig row whose DOMAIN_DNS_NAME matches ssoSettings; flags
     * pass unchanged to each getPersistence call.
     */
    public static void setSSOConfiguration(JSONObject ssoSettings,boolean... flags) throws Exception {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSSSOConfig", "DOMAIN_DNS_NAME"),ssoSettings.getString("DOMAIN_DNS_NAME"), 0, false);
            DataObject dO = CommonUtil.getPersistence(flags).get("ADSSSOConfig", c);

            // Reusing the stored row keeps the current values of any columns that ssoSettings does
            // not mention.
            Row row = !dO.isEmpty() ? dO.getFirstRow("ADSSSOConfig") : new Row("ADSSSOConfig");

            // Only the table's own columns are copied, so extra keys in ssoSettings are ignored.
            List<String> columns = row.getColumns();
            for (String col : columns) {
                if (ssoSettings.has(col)) {
                    // An empty string or the literal text "null" clears the column instead of
                    // being converted.
                    if(ssoSettings.getString(col).equalsIgnoreCase("") || ssoSettings.getString(col).equals("null")){
                        row.set(col,null);
                    }
                    else {
                        // The text is converted to the column's declared type, so a value that
                        // does not fit that type throws and reaches the wrapping catch below.
                        row.set(col, MetaDataUtil.convert(ssoSettings.getString(col), row.getColumnType(col)));
                    }
                }
            }

            // The emptiness found by the lookup above decides between an update and an add.
            if (!dO.isEmpty()) {
                dO.updateRow(row);
                CommonUtil.getPersistence(flags).update(dO);
            }
            else {
                dO.addRow(row);
                CommonUtil.getPersistence(flags).add(dO);
            }
        }
        catch (Exception ex){
            out.log(Level.INFO," ",ex);
            throw new Exception(ex);
        }
    }

    /**
     * Turns entries shaped like {"ID":tag,"IS_ENABLED":bool} into one map; for example
     * [{"ID":"A","IS_ENABLED":true}] becomes {"A":true}, and a repeated ID keeps its last value.
     * An entry missing either key throws before anything is saved, and the method returns false.
     */
    public static boolean setNTLMConfiguredProducts(JSONArray configuredProducts){
        try
        {
            JSONObject configuredStatus = new JSONObject();
            for(int i=0;i< configuredProducts.length();i++)
            {
                JSONObject product = (JSONObject)configuredProducts.get(i);
                String tagName = product.getString("ID");
                boolean isEnabled = product.getBoolean("IS_ENABLED");
                configuredStatus.put(tagName,isEnabled);
            }
            // The result of the central save is returned, and the stored map is replaced with
            // exactly these entries.
            return NTLMSSOUtil.setSSOSettings(configuredStatus);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds one display entry per product that is integrated and has the centralized NTLM feature
     * on, ordered by numeric product key. Each entry carries DISPLAY_NAME, ID (the tag name) and
     * the stored IS_ENABLED, plus SAME_PRODUCT for the running product.
     */
    public static JSONArray getNTLMConfiguredProducts(){

        JSONArray productDetails = new JSONArray();
        try{
            String productName = CommonUtil.getProductName();
            String productsList = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
            JSONObject features = FeatureUtil.getFeatures("CENTRALIZED_NTLM_SSO");
            JSONObject configuredProducts = productsList != null ? new JSONObject(productsList) : new JSONObject();
            JSONObject prodDetails = JumpToHandler.getProductSettingsWOC(null);
            Iterator it = prodDetails.keys();
            ArrayList<Long> priority = new ArrayList<>();
            while (it.hasNext())
            {
                String key =(String)it.next();
                // Keys must parse as numbers; a non-numeric key throws here and the method returns
                // the still-empty array.
                priority.add(Long.parseLong(key));
            }
            if(priority.size() > 0)
            {
                // Numeric sorting puts key 9 before key 10, which a text sort would reverse.
                Collections.sort(priority);
                for (Long pId : priority)
                {
                    JSONObject settings = prodDetails.getJSONObject(pId.toString());
                    String tagName = settings.getString("TAG_NAME");
                    Long productId = settings.getLong("PRODUCT_ID");
                    boolean isIntegrated = settings.has("IS_INTEGRATED") ? settings.getBoolean("IS_INTEGRATED") : false;
                    // The running product is always treated as integrated, even without
                    // IS_INTEGRATED in its settings.
                    if(CommonUtil.getProductName().equalsIgnoreCase(settings.getString("PRODUCT_NAME")))
                    {
                        isIntegrated = true;
                    }
                    JSONObject featureDetails = features.has(productId.toString()) ? features.getJSONObject(productId.toString()) : new JSONObject();
                    // Either IS_ENABLED or IS_DB_SYNC_ENABLED being true counts as the feature
                    // being on; a product missing from the feature map counts as off.
                    boolean isFeatureEnabled = featureDetails.has("IS_ENABLED") ? featureDetails.getBoolean("IS_ENABLED") : false;
                    if(!isFeatureEnabled)
                    {
                        isFeatureEnabled = featureDetails.has("IS_DB_SYNC_ENABLED") ? featureDetails.getBoolean("IS_DB_SYNC_ENABLED") : false;
                    }
                    if (isIntegrated && isFeatureEnabled)
                    {
                        JSONObject details = new JSONObject();
                        details.put("DISPLAY_NAME", settings.getString("DISPLAY_NAME"));
                        details.put("ID", tagName);
                        if(configuredProducts.has(tagName)){
                            // The stored value is compared as text with "true", ignoring case; a
                            // product with no stored entry is shown as disabled.
                            details.put("IS_ENABLED", configuredProducts.getString(tagName).equalsIgnoreCase("true") ? true : false);
                        }
                        else{
                            details.put("IS_ENABLED",false);
                        }
                        // NTLMSSOAction.disableSettings uses the SAME_PRODUCT key to find the
                        // running product's entry.
                        if(productName.equalsIgnoreCase(settings.getString("PRODUCT_NAME")))
                        {
                            details.put("SAME_PRODUCT",productName);
                        }
                        productDetails.put(details);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return  productDetails;
    }

    /**
     * Returns true when any stored product flag is true and some domain row is enabled; a missing
     * setting or any exception yields false.
     */
    public static boolean getSSOStatus(){
        boolean result = false;
        try {
            String productsList = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
            if (productsList != null) {
                JSONObject configuredProducts = new JSONObject(productsList);
                Iterator it = configuredProducts.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    if (configuredProducts.getBoolean(key)) {
                        result = true;
                    }
                }
                if (result) {
                    result = isSSOEnabledForDomains();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the stored map with the running product's tag added as false when it is absent; it
     * returns null if reading or parsing the setting throws.
     */
    public static JSONObject getMETrackDetails(){
        JSONObject ssoDetails = null;
        try{
            ssoDetails = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS") != null ? new JSONObject(CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS")) : new JSONObject();
            if(!ssoDetails.has(CommonUtil.getProductTagName())){
                ssoDetails.put(CommonUtil.getProductTagName(),false);
            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO, "Error in Fetching NTLM MeTrack Details "+e.getMessage());
        }
        return ssoDetails;
    }

    /**
     * Always returns a single entry for the running product, marked enabled and tagged
     * SAME_PRODUCT with its product name.
     */
    public static JSONArray getNTLMConfigurationDetails(){

        JSONArray productDetails = new JSONArray();
        try{

            String productsList = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
            JSONObject configuredProducts = productsList != null ? new JSONObject(productsList) : new JSONObject();
            JSONObject prodDetails = CommonUtil.getADSProductDetails(CommonUtil.getProductName());
            String tagName = prodDetails.getString("TAG_NAME");
            JSONObject details = new JSONObject();
            details.put("DISPLAY_NAME", prodDetails.getString("DISPLAY_NAME"));
            details.put("ID", tagName);
            details.put("IS_ENABLED", true);
            details.put("SAME_PRODUCT",prodDetails.getString("PRODUCT_NAME"));
            productDetails.put(details);

        }catch (Exception e){
            e.printStackTrace();
        }
        return  productDetails;
    }

    /**
     * Collects the product IDs of every listed product other than the running one, whatever its
     * IS_ENABLED value, and asks DBSynchronizer to sync them.
     */
    public static JSONArray syncResult(JSONArray configuredProducts){
        JSONArray syncResult = new JSONArray();
        try {
                JSONObject syncProductId = new JSONObject();
                for(int i=0;i< configuredProducts.length();i++)
                {
                    JSONObject product = (JSONObject)configuredProducts.get(i);
                    String tagName = product.getString("ID");
                    Long prodId = CommonUtil.getADSProductDetails("TAG_NAME",tagName).getLong("PRODUCT_ID");
                    if(prodId != null && !prodId.equals(CommonUtil.getProductId()))
                    {
                        syncProductId.put(prodId.toString(), true);
                    }
                }
                // When only the running product is listed, no sync runs and an empty array is
                // returned.
                if (syncProductId.length() > 0)
                {
                   syncResult = DBSynchronizer.syncWithSubscribers(syncProductId);
                }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return syncResult;
    }

    /**
     * Keeps the sync results that carry an EXCEPTION key; an exception while syncing or scanning
     * returns the failures found so far.
     */
    public static JSONArray failedSyncDetails(JSONArray configuredProducts){
        JSONArray failedDetails = new JSONArray();
        try{
            JSONArray syncResult = syncResult(configuredProducts);
            for(int i=0;i<syncResult.length();i++)
            {
                JSONObject syncstatus = syncResult.getJSONObject(i);
                if (syncstatus.has("EXCEPTION"))
                {
                    failedDetails.put(syncstatus);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return failedDetails;
    }
}
