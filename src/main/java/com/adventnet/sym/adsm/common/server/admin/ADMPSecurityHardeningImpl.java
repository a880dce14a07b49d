/*
 * Reports the state of one named security-hardening setting by writing flags into the given params
 * object and returning that same object. SETTING_NAME chooses the check: LDAP SSL coverage of
 * configured domains, the secured product folder, a stored share credential, or auto patch update,
 * which is skipped when HA is enabled. Names it does not recognize leave params unchanged.
 */
package com.adventnet.sym.adsm.common.server.admin;

import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.calvodex.ads.fw.ha.HAHandler;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityHardeningInterface;

import java.util.ArrayList;

import org.json.JSONObject;

public class ADMPSecurityHardeningImpl implements SecurityHardeningInterface {

    public JSONObject getSettings(JSONObject params) {
        boolean isConfigured = false;
        try {
            String settingName = params.optString("SETTING_NAME");
            if (settingName.equalsIgnoreCase("LDAP_SSL")) {
                ArrayList LdapSSLenabledDomainList = DomainInfoCache.getInstance().getLdapSSLEnabledDomainList();
                ArrayList configuredDomainList = DomainInfoCache.getInstance().getconfiguredDomainList();
                // Configured only when at least one domain has SSL and the counts match: 3 of 3
                // gives true, 2 of 3 false, and 0 of 0 false.
                if (LdapSSLenabledDomainList.size() > 0 && LdapSSLenabledDomainList.size() == configuredDomainList.size()) {
                    isConfigured = true;
                }
                params.put("IS_CONFIGURED", isConfigured);
            } else if (!settingName.equalsIgnoreCase("AUTO_PATCH_UPDATE")) {
                if (settingName.equalsIgnoreCase("INSTALLATION_LOCATION")) {
                    params.put("IS_CONFIGURED", ProductFolderHandler.getIsProductFolderSecured());
                } else if (settingName.equalsIgnoreCase("SHARE_PATH_AUTHENTICATION")) {
                    params.put("IS_CONFIGURED", !SmbjUtil.getCredential().isEmpty());
                }
            } else if (!HAHandler.isHAEnabled()) {
                isConfigured = AutoPatchHandler.isAutoPatchUpdateEnabled();
                params.put("IS_CONFIGURED", isConfigured);
                params.put("IS_RECOMMENDED", true);
                params.put("CAN_UPDATE_SETTINGS", true);
                params.put("SHOW_ADVANCED_OPTION", true);
                params.put("ADVANCED_OPTION_CSS", "fw-inline-icon fw-icn-settings fw-mr-6 fw-mt-m4");
            } else {
                params.put("IS_SKIPPED", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // isConfigured is still false here unless the LDAP check had already set it.
            params.put("IS_CONFIGURED", isConfigured);
        }
        return params;
    }
}
