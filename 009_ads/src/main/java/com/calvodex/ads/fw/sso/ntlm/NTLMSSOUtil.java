/*
 * Reads and writes the centralized "NTLM_ENABLED_PRODUCTS" setting, a JSON object mapping product
 * tag names to booleans, and the per-domain rows of the ADSSSOConfig table. isSSOEnabled and
 * getSSOStatus report true only when a product flag is true and at least one domain row is
 * enabled. getNTLMConfiguredProducts builds the editable product list, setNTLMConfiguredProducts
 * writes such a list back as a tag-to-flag map, and syncResult and failedSyncDetails push changes
 * to other products through DBSynchronizer. Most methods log or print errors and fall back to
 * false or an empty result; setSSOConfiguration rethrows instead.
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

	private static java.util.logging.Logger out = java.util.logging.Logger.getLogger("ADSLogger");

	/**
	 * Checks only the current product's own flag, then also requires an enabled domain row.
	 */
	public static boolean isSSOEnabled() {
		boolean result = false;
		try {
			String ntlmEnabledProducts = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
			if(ntlmEnabledProducts != null){
				JSONObject ntlmProducts = new JSONObject(ntlmEnabledProducts);
				Iterator keys = ntlmProducts.keys();
				// A missing TAG_NAME gives null, which never matches a key, so the result stays
				// false.
				String tagName = CommonUtil.getADSProductDetails(CommonUtil.getProductName()).optString("TAG_NAME", null);
				while(keys.hasNext()) {
					String key = (String) keys.next();
					// Matching ignores case; if several keys match, the last one iterated decides.
					if(key.equalsIgnoreCase(tagName)) {
						// The stored value must be a JSON boolean, otherwise the cast throws and
						// the catch ends the check.
						result = (boolean) ntlmProducts.get(key);
					}
				}
				if(result) {
					result = isSSOEnabledForDomains();
				}
			}
		}	
		catch(Exception e) {
			out.log(Level.INFO, "Exception in CommonUtil: getCentralizedSettings() "+e.getMessage());
		}
		return result;
	}
	/**
	 * True as soon as any ADSSSOConfig row has IS_ENABLED true; query failures count as false.
	 */
	public static boolean isSSOEnabledForDomains(){
		try
		{
			Criteria c=new Criteria(Column.getColumn("ADSSSOConfig", "IS_ENABLED"),Boolean.valueOf(true),0,false);
			DataObject dO=CommonUtil.getPersistence().get("ADSSSOConfig",c);
			if(dO.isEmpty())
			{
				return false;
			}
			return true;
		}
		catch(Exception e)
		{
			out.log(Level.INFO, "Exception in isSSOEnabledForDomains:"+e.getMessage());
			return false;
		}
	}

	public static boolean setSSOSettings(JSONObject products) {
		return CommonUtil.setCentralizedSettings("NTLM_ENABLED_PRODUCTS", products.toString());
	}

	/**
	 * Inserts or updates the single row whose DOMAIN_DNS_NAME equals the given value; the varargs
	 * flag is only forwarded to getPersistence.
	 */
	public static void setSSOConfiguration(JSONObject ssoSettings,boolean... isLocalUpdateOnly) throws Exception{
		try
		{
			Criteria c=new Criteria(Column.getColumn("ADSSSOConfig","DOMAIN_DNS_NAME"),ssoSettings.optString("DOMAIN_DNS_NAME", null),0,false);
			DataObject dO=CommonUtil.getPersistence(isLocalUpdateOnly).get("ADSSSOConfig",c);
			Row row=(!dO.isEmpty())? dO.getFirstRow("ADSSSOConfig") : new Row("ADSSSOConfig");
			List<String> columns=row.getColumns();

			// Only columns that appear in ssoSettings are written; others keep their stored value,
			// or the row default for a new row.
			for(String col:columns){
				if(ssoSettings.has(col)){
					// An empty value or the literal text "null" clears the column instead of being
					// converted.
					if(ssoSettings.optString(col).equalsIgnoreCase("") || ssoSettings.optString(col).equals("null")){
						row.set(col,null);
					}
					else{
						// Converts the text to the column's declared type, so a value that does
						// not fit makes convert throw and the whole save fails.
						row.set(col,MetaDataUtil.convert(ssoSettings.optString(col,null),row.getColumnType(col)));
					}
				}
			}

			if(!dO.isEmpty()){
				dO.updateRow(row);
				CommonUtil.getPersistence(isLocalUpdateOnly).update(dO);
			}
			else {
				dO.addRow(row);
				CommonUtil.getPersistence(isLocalUpdateOnly).add(dO);
			}
		}
		catch(Exception ex)
		{
			out.log(Level.INFO," ",ex);
			// Unlike the other methods here, failures reach the caller wrapped in a new Exception.
			throw new Exception(ex);
		}
	}

	/**
	 * Expects entries like {"ID":"tag","IS_ENABLED":true}; the result replaces the whole setting,
	 * so omitted products are dropped and a repeated ID keeps its last value.
	 */
	public static boolean setNTLMConfiguredProducts(JSONArray configuredProducts) {
		try {
			JSONObject configuredStatus = new JSONObject();
			for(int i=0;i<configuredProducts.length();i++){
				JSONObject product = (JSONObject) configuredProducts.get(i);
				String tagName = product.optString("ID", null);
				// A missing or non-boolean IS_ENABLED throws, so nothing is saved and false is
				// returned.
				boolean isEnabled = product.getBoolean("IS_ENABLED");
				configuredStatus.put(tagName,isEnabled);
			}
			return setSSOSettings(configuredStatus);
		}	
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}


	public static JSONArray getNTLMConfiguredProducts() {
		JSONArray productDetails = new JSONArray();
		try {
			String productName = CommonUtil.getProductName();
			String productsList = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
			JSONObject features = FeatureUtil.getFeatures("CENTRALIZED_NTLM_SSO");
			JSONObject configuredProducts = productsList != null ? new JSONObject(productsList) : new JSONObject();
			JSONObject prodDetails = JumpToHandler.getProductSettingsWOC(null);
			Iterator it =  prodDetails.keys();
			// Product keys are numeric ids; sorting them as longs fixes the display order, e.g.
			// keys "3" and "1" are listed as 1 then 3.
			ArrayList<Long> priority = new ArrayList<Long>();
			while(it.hasNext()) {
				String key = (String) it.next();
				// A non-numeric key throws and the method returns an empty array.
				priority.add(Long.parseLong(key));
			}
			if(priority.size()>0) {
				Collections.sort(priority);
				for(Long pId : priority) {
					JSONObject settings = prodDetails.getJSONObject(pId.toString());
					String tagName = settings.optString("TAG_NAME", null);
					Long productId = settings.getLong("PRODUCT_ID");
					boolean isIntegrated  = settings.has("IS_INTEGRATED") ?  settings.getBoolean("IS_INTEGRATED") : false; 
					// The running product always counts as integrated.
					if(CommonUtil.getProductName().equalsIgnoreCase(settings.optString("PRODUCT_NAME", null))) {
						isIntegrated = true;
					}
					JSONObject featureDetails = features.has(productId.toString()) ? features.getJSONObject(productId.toString()) : new JSONObject();  
					boolean isFeatureEnabled = featureDetails.has("IS_ENABLED") ?  featureDetails.getBoolean("IS_ENABLED") : false;
					// The feature counts as enabled when either IS_ENABLED or IS_DB_SYNC_ENABLED
					// is true.
					if(!isFeatureEnabled) {
						isFeatureEnabled = featureDetails.has("IS_DB_SYNC_ENABLED") ? featureDetails.getBoolean("IS_DB_SYNC_ENABLED") : false;
					}
					if(isIntegrated && isFeatureEnabled) {
						JSONObject details = new JSONObject();
						details.put("DISPLAY_NAME", settings.optString("DISPLAY_NAME", null));
						details.put("ID", tagName);
						if(configuredProducts.has(tagName)) {
							// The stored flag is compared as text, so both Boolean true and the
							// string "true" enable it.
							details.put("IS_ENABLED", configuredProducts.optString(tagName).equalsIgnoreCase("true"));							
						}
						else {
							details.put("IS_ENABLED", false);
						}
						if(productName.equalsIgnoreCase(settings.optString("PRODUCT_NAME", null))) {
							details.put("SAME_PRODUCT", productName);
						}
						productDetails.put(details);
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return productDetails;
	}

	/**
	 * Unlike isSSOEnabled, any product with a true flag is enough, provided a domain row is
	 * enabled.
	 */
	public static boolean getSSOStatus() {
		boolean result = false;
		try {
			String productsList = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
			if(productsList != null) {
				JSONObject configuredProducts = new JSONObject(productsList);
				Iterator it = configuredProducts.keys();
				while(it.hasNext()) {
					String key = (String) it.next();
					if(configuredProducts.getBoolean(key)) {
						result = true;
					}
				}
				if(result) {
					result = isSSOEnabledForDomains();
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static JSONObject getMETrackDetails() {
		// Stays null if reading the setting fails before the object is built.
		JSONObject ssoDetails = null;
			try
			{
				ssoDetails = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS") != null ? new JSONObject(CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS")) : new JSONObject();
				// Ensures the current product always appears, defaulting to false when it has no
				// stored flag.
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
	 * Describes only the current product, always reported as enabled.
	 */
	public static JSONArray getNTLMConfigurationDetails() {
		JSONArray productDetails = new JSONArray();
		try {
			String productsList = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
			JSONObject configuredProducts = productsList != null ? new JSONObject(productsList) : new JSONObject();
			JSONObject prodDetails = CommonUtil.getADSProductDetails(CommonUtil.getProductName());  
			String tagName = prodDetails.optString("TAG_NAME", null);
			JSONObject details = new JSONObject();
			details.put("DISPLAY_NAME", prodDetails.optString("DISPLAY_NAME", null));
			details.put("ID", tagName);
			details.put("IS_ENABLED", true);								
			details.put("SAME_PRODUCT", prodDetails.optString("PRODUCT_NAME", null));
			productDetails.put(details);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return productDetails;
	}


	/**
	 * Collects the product ids of the listed tags, maps each to true and passes them to
	 * syncWithSubscribers; returns an empty array when nothing needs syncing.
	 */
	public static JSONArray syncResult(JSONArray configuredProducts) {
		JSONArray syncResult = new JSONArray();
		try {
			JSONObject syncProductId = new JSONObject();
			for(int i=0;i < configuredProducts.length();i++) {
				JSONObject product = (JSONObject) configuredProducts.get(i);
				String tagName = product.optString("ID", null);
				Long prodId = CommonUtil.getADSProductDetails("TAG_NAME", tagName).getLong("PRODUCT_ID");
				// The current product is left out.
				if(prodId != null && !prodId.equals(CommonUtil.getProductId())) {
					syncProductId.put(prodId.toString(), true);
				}
			}
			if(syncProductId.length() > 0) {
				syncResult = DBSynchronizer.syncWithSubscribers(syncProductId);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return syncResult;
	}

	/**
	 * Calling this runs the sync itself, then keeps only result entries that carry an EXCEPTION
	 * key.
	 */
	public static JSONArray failedSyncDetails(JSONArray configuredProducts) {
		JSONArray failedDetails = new JSONArray();
		try {
			JSONArray syncResult = NTLMSSOUtil.syncResult(configuredProducts);
			for(int i=0; i < syncResult.length(); i++) {
				JSONObject syncstatus = syncResult.getJSONObject(i);
				if(syncstatus.has("EXCEPTION")) {
					failedDetails.put(syncstatus);
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return failedDetails;
	}
}
