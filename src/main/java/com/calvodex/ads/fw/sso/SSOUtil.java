package com.calvodex.ads.fw.sso;

import com.calvodex.ads.fw.sso.ntlm.NTLMSSOSettings;
import com.calvodex.ads.fw.sso.ntlm.NTLMSSOUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one SSO login of the product in force: enabling one type turns the others off.
 */
public class SSOUtil {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	public enum SSOType {
		SAML, NTLM
	}

	/**
	 * Turns off, for this product, the SSO logins other than the given type. NTLM SSO is turned
	 * off for the running product only, as the NTLM settings do when SAML is enabled; the other
	 * integrated products keep theirs.
	 */
	public static void disableOtherLogins(SSOType enabledType) {
		// NTLM is the only other type, so every type except NTLM turns NTLM off. Enabling NTLM
		// changes nothing here.
		if (enabledType != SSOType.NTLM) {
			disableNTLMLogin();
		}
	}

	private static void disableNTLMLogin() {
		try {
			JSONArray configuredProducts = NTLMSSOUtil.getNTLMConfiguredProducts();
			for (int i = 0; i < configuredProducts.length(); i++) {
				JSONObject details = configuredProducts.getJSONObject(i);
				// Only this product's entry (marked SAME_PRODUCT) is switched off, and only while
				// it is enabled.
				if (details.has("SAME_PRODUCT") && details.optBoolean("IS_ENABLED")) {
					details.put("IS_ENABLED", false);
					JSONObject products = new JSONObject();
					// syncSSOSettings keeps the stored status of products it is not given, so
					// sending just this entry leaves other products alone.
					products.put(details.getString("ID"), details);
					JSONObject result = NTLMSSOSettings.syncSSOSettings(products);
					if (result.has("SAVE_SETTINGS_FAILED")) {
						LOGGER.log(Level.SEVERE, "Unable to disable NTLM SSO : " + result);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while disabling NTLM SSO", e);
		}
	}
}
