/*
 * Supplies the common data for security alerts, built from the product display name that
 * CommonUtil reports.
 */
package com.calvodex.rmp.admin.securityhardening;

import com.calvodex.ads.fw.onpremise.securityhardening.SecurityAdvisoryImpl;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.zoho.me.security.alert.common.AlertCommonData;

public class RMPSecurityAdvisoryImpl extends SecurityAdvisoryImpl {
    @Override
    public AlertCommonData getCommanData() {
        return new AlertCommonData(CommonUtil.getProductDisplayName());
    }
}
