/*
 * Detects an expired delta token for directory sync profiles: each call sets REMOVE_DELTA_TOKEN in
 * postMetaInfo. The token counts as expired only when the lowercased error message contains one of
 * two fixed phrases, and resultCode is not consulted.
 */
package com.calvodex.wsmfw.apf.discovery.service.callback;

import org.json.JSONObject;

public class APFAADEventHandlerDiscoveryCallBack extends APFEventHandlerDiscoveryCallBack {
    public static final String USER_SYNC_PROFILE_NAME = "AAD_USER_SYNC_PROFILE";
    public static final String USER_MGMT_PROFILE_NAME = "AAD_USER_MGMT_PROFILE";
    public static final String GROUP_SYNC_PROFILE_NAME = "AAD_GROUP_FULL_SYNC_PROFILE";

    @Override
    protected boolean checkIfDeltaTokenExpired(long resultCode, String errorMessage, JSONObject postMetaInfo) {
        postMetaInfo.put("REMOVE_DELTA_TOKEN", true);
        if (errorMessage == null) {
            return false;
        }
        if (errorMessage.toLowerCase().contains("the delta token is expired and data must be synchronized again") || errorMessage.toLowerCase().contains("deltalink older than 30 days is not supported")) {
            return true;
        }
        return false;
    }


}
