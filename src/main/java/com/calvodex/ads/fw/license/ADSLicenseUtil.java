package com.calvodex.ads.fw.license;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * License usage of a product, for the license usage mailer. The product names its subclass in
 * the product params LICENSE_UTIL_IMPL (and LICENSE_COUNT_IMPL).
 */
public abstract class ADSLicenseUtil {

	/**
	 * The current usage of the licensed components.
	 * @param components the components present in the license, each mapped to true,
	 * e.g. {addon : true, Exchange Mailbox : true}
	 * @return one JSON object per component with COMPONENT (the component's key) and
	 * USED_COUNT (the count in use)
	 */
	public abstract JSONArray getLicenseParamDetails(JSONObject components) throws Exception;

	/**
	 * A property of a module of the applied license, e.g. the purchased count of a component.
	 * @return the value; null when the license has no such property, and an empty string when
	 * the license could not be read
	 */
	public static String getDetailsFromLicense(String component, String property) {
		// Callers must tell null (no such property) apart from the empty string (license
		// unreadable).
		return LicenseManager.getPropertyValue(component, property);
	}
}
