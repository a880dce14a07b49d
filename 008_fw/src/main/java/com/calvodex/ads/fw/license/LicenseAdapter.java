/*
 * Two callbacks, each given a browsed license as a JSON object; one of them returns a boolean.
 */
package com.calvodex.ads.fw.license;

import org.json.JSONObject;

public interface LicenseAdapter
{
	public boolean preLicenseUpgrade(JSONObject browsedLicense);
	public void postLicenseUpgrade(JSONObject browsedLicense);
}
