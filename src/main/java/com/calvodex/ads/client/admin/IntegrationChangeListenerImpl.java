/*
 * Handles follow-up work when an integrated product's settings are removed or updated. preRemove
 * always allows removal. postRemove clears that product's HA settings, favourite reports, NTLM
 * entry, dashboard components, reports and reverse proxy entry, and records the product in
 * REMOVED_PRODUCTS. preUpdate rejects an update for a product on this host when reverse proxy is
 * already set up on its protocol and port. postUpdate refreshes the stored product details, HA
 * settings, reverse proxy entry and complementary license. Both post hooks log failures instead of
 * throwing them.
 */
package com.calvodex.ads.client.admin;

import com.calvodex.ads.fw.dashboard.DashboardHandler;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.integration.IntegrationSettingsChangeListener;
import com.calvodex.ads.fw.license.promotion.LicensePromotionHandler;
import com.calvodex.ads.fw.reports.ReportsHandler;
import com.calvodex.ads.fw.reports.favourites.MyFavRepHandler;
import com.calvodex.ads.fw.reverseproxy.ReverseProxyHandler;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.startup.trayicon.TrayIconManager;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * <p>The class implements the {@link IntegrationSettingsChangeListener} in order to support any post action that needs to be performed after any of the integrated product settings is saved.</p>
 * 
 * <p>Also permitting or denying any update or remove operation for any integrated product is handled by this class.</p>
 * 
 * @see IntegrationSettingsChangeListener
 */

public class IntegrationChangeListenerImpl implements IntegrationSettingsChangeListener{

	private static Logger logger = Logger.getLogger("ADSLogger");

	public boolean preRemove(JSONObject jsonObject) throws Exception {

		return true;
	}

	public void postRemove(JSONObject removedSettings) {
		try{
			// PRODUCT_ID must be a Long. Any other type throws a ClassCastException, which the
			// outer catch logs, so none of the cleanup below runs.
			Long removedProductId = (Long) removedSettings.get("PRODUCT_ID");

			String hostName = removedSettings.optString("HOST", null);

			// This inner try keeps a failure in HA removal or REMOVED_PRODUCTS bookkeeping from
			// stopping the rest of the cleanup. The failure is only logged.
			try {
				HAHandler.removeHASettings(CommonUtil.getProductName(removedProductId.toString()));
				String status = null;
				// REMOVED_PRODUCTS is a JSON object keyed by product id, stored under this
				// product's own id. Existing entries are kept, so {"3":"notIntegrated"} with id 5
				// removed becomes {"3":"notIntegrated","5":"notIntegrated"}. Removing an id again
				// only overwrites its entry.
				if((status = CommonUtil.getProductParamValue("REMOVED_PRODUCTS")) != null){
					JSONObject entry = new JSONObject(status);
					entry.put(String.valueOf(removedProductId), "notIntegrated");
					if(!CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(),"REMOVED_PRODUCTS",entry.toString())){
						logger.log(Level.INFO,"Error while adding data to ADSPRODUCTPARAMS Table");
					}
				}
				else{
					// This is the first recorded removal, so a new map is created with only this
					// id.
					JSONObject entry = new JSONObject();
					entry.put(String.valueOf(removedProductId), "notIntegrated");
					if(!CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(),"REMOVED_PRODUCTS",entry.toString())){
						logger.log(Level.INFO,"Error while adding data to ADSPRODUCTPARAMS Table");	
					}
				}
			} catch (Exception ex) {
				logger.log(Level.INFO,"EXCEPTION WHILE ADDING TO ADSPRODUCTPARAMS TABLE:"+ex.getMessage());
			}
			MyFavRepHandler.deleteMyFavReports(removedProductId);
			// productDetails supplies the TAG_NAME used both for the tray icon and for the NTLM
			// entry lookup below.
			JSONObject productDetails = CommonUtil.getADSProductDetails(CommonUtil.getProductName(Long.toString(removedProductId)));

			// The tray icon is restarted only when the removed product's HOST is this machine.
			if (CommonUtil.isSameHost(hostName)) {
				TrayIconManager.startTrayIcon(productDetails.optString("TAG_NAME", null), CommonUtil.getProductTagName());
			}
			CommonUtil.storeProductDetails();
			String ntlmSettings = CommonUtil.getCentralizedSettings("NTLM_ENABLED_PRODUCTS");
			// NTLM_ENABLED_PRODUCTS is a JSON object keyed by product tag name. SSO settings are
			// rewritten only when the removed product's tag is present in it.
			if(ntlmSettings != null){
				JSONObject ntlmProducts = new JSONObject(ntlmSettings);
				String tagName = productDetails.optString("TAG_NAME", null);
				if(ntlmProducts.has(tagName)){
					ntlmProducts.remove(tagName);
					NTLMSSOUtil.setSSOSettings(ntlmProducts);
				}
			}
			DashboardHandler.removeSecondaryComponentDetails(removedProductId);
			ReportsHandler.deleteReports(removedProductId);
			ReverseProxyHandler.removeProduct(removedProductId.toString());
		}
		catch(Exception e){
			logger.log(Level.INFO, e.getMessage(), e);
		}

	}

	public boolean preUpdate(JSONObject jsonObject) throws Exception {
		// A product on another host always passes. For a product on this host, PORT must be
		// present, or getInt throws and the update is refused.
		if(!CommonUtil.isSameHost(jsonObject.optString("HOST", null))){
			return true;
		}
		else if(ReverseProxyHandler.isReverseProxyConfigured(jsonObject.optString("PROTOCOL", null), jsonObject.getInt("PORT"))){
			// The exception message is a JSON object whose STATUS_MESSAGE holds an i18n key, not
			// display text.
			String message = new JSONObject().put("STATUS_MESSAGE", "ads.admin.integration_settings.message.reverse_proxy_not_allowed").toString();
			throw new Exception(message);
		}
		return true;		
	}

	public void postUpdate(JSONObject updatedSettings) {
		try{
			Long updatedProductId = (Long) updatedSettings.get("PRODUCT_ID");
			CommonUtil.storeProductDetails();

			// HA settings are fetched again only when HA is enabled for the updated product.
			if(HAHandler.getIntegratedProductHAStatus(CommonUtil.getProductName(updatedProductId.toString()))){
				HAHandler.getIntegratedProductSettings(CommonUtil.getProductName(updatedProductId.toString()));
			}
			ReverseProxyHandler.updateProduct(updatedProductId.toString());
			LicensePromotionHandler.applyComplementaryLicense(updatedProductId);
		}
		catch(Exception e){
			logger.log(Level.INFO, "Post Update Error while integration");
		}
	}
}
