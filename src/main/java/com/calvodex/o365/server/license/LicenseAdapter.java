/*
 * Framework license adapter whose pre-upgrade check always allows the upgrade and whose
 * post-upgrade hook does nothing.
 */
package com.calvodex.o365.server.license;

import org.json.JSONObject;

public class LicenseAdapter implements com.calvodex.ads.fw.license.LicenseAdapter {
	
    @Override
    public void postLicenseUpgrade(JSONObject upgradeLicenseType) {
    }

    @Override
    public boolean preLicenseUpgrade(JSONObject upgradeLicenseType) {
        return true;
    }
}
