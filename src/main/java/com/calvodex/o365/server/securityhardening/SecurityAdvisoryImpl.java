/*
 * Builds the security alert common data from the product display name in ProductHandler's
 * defaults, replacing the on-premise framework version.
 */
package com.calvodex.o365.server.securityhardening;

import com.calvodex.o365.server.admin.ProductHandler;
import com.zoho.me.security.alert.common.AlertCommonData;

public class SecurityAdvisoryImpl extends com.calvodex.ads.fw.onpremise.securityhardening.SecurityAdvisoryImpl
{
    public AlertCommonData getCommanData()
    {
        return new AlertCommonData(ProductHandler.getProductDefaults().getM365productDisplayName());
    }
}
