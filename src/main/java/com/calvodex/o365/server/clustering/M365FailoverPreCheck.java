/*
 * Gate checks run before cluster operations: creating a cluster requires a PROFESSIONAL license
 * whose code is not "F", otherwise a ClusterException with a localisation key is thrown;
 * access-gateway configuration always passes.
 */
package com.calvodex.o365.server.clustering;

import com.calvodex.ads.fw.clustering.ClusterException;
import com.calvodex.ads.fw.clustering.LoadBalancerPreCheck;
import com.calvodex.o365.server.license.LicenseManager;

public class M365FailoverPreCheck implements LoadBalancerPreCheck {
    @Override
    public boolean createClusterPreCheck() throws Exception {
        String licenseType=LicenseManager.getInstance().licenseType;
        String licenseCode=LicenseManager.getInstance().licenseCode;
        // Both comparisons ignore case, so "professional" with code "f" still fails the check.
        boolean isLicensed = (licenseType.equalsIgnoreCase("PROFESSIONAL") && !licenseCode.equalsIgnoreCase("F"));
        if(!isLicensed)
            throw new ClusterException("o365.license.common.feature_not_supported");
        return true;
    }

    @Override
    public boolean configureAccessGatewayPreCheck() throws Exception {
        return true;
    }
}
