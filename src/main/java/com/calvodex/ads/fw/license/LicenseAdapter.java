/*
 * Callbacks a product supplies around a license upgrade: two abstract ones taking JSON, plus
 * defaults for component permission, a country code lookup and an expiry read from a Wield.
 */
package com.calvodex.ads.fw.license;

import com.adventnet.tools.prevalent.Wield;

import java.io.File;
import java.lang.reflect.Method;

import org.json.JSONObject;

public interface LicenseAdapter {

	boolean preLicenseUpgrade(JSONObject jsonObject);

	void postLicenseUpgrade(JSONObject updateResult);

	default boolean allowComponentLicense(Long productId) {
		return true;
	}

	default String getCustomTemplateCriteria() {
		String countryCode = null;
		// The reflective lookup runs only when this file exists under server.home/lib. Any failure
		// there is swallowed and leaves countryCode null.
		File sfile = new File(System.getProperty("server.home") + File.separator + "lib" + File.separator + "LicenseDetails.dat");
		if (sfile.exists()) {
			try {
				Class<?> cls = Class.forName("com.adventnet.tools.prevalent.ExtendEvaluation");
				Object refobj = cls.getDeclaredConstructor().newInstance();
				Method method = cls.getMethod("getProductComponents");
				JSONObject prop = (JSONObject) method.invoke(refobj);
				countryCode = prop.getString("country");
			}
			catch (Exception e) {
			}
		}
		// The fallback uses org.json optString, which returns an empty string, not null, when
		// COUNTRY is absent.
		if (countryCode == null) {
			countryCode = LicenseManager.getLicenseDetails().optString("COUNTRY");
		}
		return countryCode;
	}

	default String getAMSExpiryDate(Wield wield) {
		return wield.getAMSExpiry();
	}
}
