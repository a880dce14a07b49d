/*
 * Hooks that run around license upgrades: nothing blocks an upgrade, and after one, the first time
 * an enterprise license is active is recorded and automatic updates are switched off.
 */
package com.calvodex.ads.server.license;

import com.calvodex.ads.fw.license.LicenseAdapter;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseAdapterImpl implements LicenseAdapter {
    static Logger logger = Logger.getLogger("ADSLogger");

    @Override
    public boolean preLicenseUpgrade(JSONObject requestParams) {
        return true;
    }

    @Override
    public void postLicenseUpgrade(JSONObject requestParams) {
        // The stored flag makes this happen once, so later upgrades leave the update status as it
        // is.
        if (!CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "IS_ENTERPRISE_LICENSE_APPLIED") && AD360LicenseAPI.isEnterprise()) {
            CommonUtil.setProductParamValue("IS_ENTERPRISE_LICENSE_APPLIED", "true");
            RoboUpdateHandler.setRoboUpdateStatus(false);
            logger.log(Level.INFO,"Setting RoboUpdate Status to False for the first time in Product Params");
        }
    }
}
