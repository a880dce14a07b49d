package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.calvodex.ads.fw.common.license.LicenseAdapter;

/**
 * Implementation of {@link LicenseAdapter} in ADManager Plus Product.
 *
 */
public class LicenseAdapterImpl implements LicenseAdapter{
    
    /**
     * Returns true if license has been expired.
     * This implementation always returns false.
     */
    @Override
    public boolean isLicenseExpired(final long userId) throws Exception {
        return false;
    }
    
    /**
     * Returns true if the module has been licensed.
     * Checks using {@link LicenseMgr#isModuleLicensed(String)} API.
     */
    @Override
    public boolean isModuleLicensed(final String licenseModule) throws Exception {
        // Only "CLUSTERED_PROXY" is mapped, to the "LoadBalancer" module; every other module is
        // reported as unlicensed. A null module name throws NullPointerException.
        boolean isLicensed = false;
        if (licenseModule.equals("CLUSTERED_PROXY")) {
            isLicensed = LicenseMgr.getInstance().isModuleLicensed("LoadBalancer");
        }
        return isLicensed;
    }
}
