package com.calvodex.ads.fw.sso.ntlm;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * NTLM SSO settings kept per domain in ADSSSOConfig.
 */
public class NTLMSSOSettings {
    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Removes the SSO configuration stored for the domain, matched on DOMAIN_DNS_NAME without
     * regard to case, as NTLMSSOUtil.setSSOConfiguration stores it.
     */
    public static void deleteSSOConfiguration(String domainDnsName) {
        try {
            Criteria c = new Criteria(Column.getColumn("ADSSSOConfig", "DOMAIN_DNS_NAME"), domainDnsName, QueryConstants.EQUAL, false);
            CommonUtil.getPersistence().delete(c);
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }
    }
}
