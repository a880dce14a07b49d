/*
 * Implements the license adapter hooks as no-ops: the pre-upgrade hook always approves by
 * returning true, and the post-upgrade hook does nothing.
 */
package com.calvodex.rmp.licensing;

import com.calvodex.ads.fw.license.LicenseAdapter;

import org.json.JSONObject;

public class LicenseAdapterImpl implements LicenseAdapter
{
	@Override
	public boolean preLicenseUpgrade(JSONObject updgradeInfo)
	{
		return true;
	}
	
	@Override
	public void postLicenseUpgrade(JSONObject upgradeInfo)
	{
		return;
	}
}
