package com.calvodex.ads.fw.authentication.twofactor;

import org.json.JSONObject;

/**
 * Which technicians may sign in without the second factor: the product lists its technicians
 * with their setting, saves the setting, and gives the technicians that skip it.
 */
public interface ADSSkipTwoFactorConfigInterface {

    JSONObject getTechniciansConfig(JSONObject queryParams);

    void saveSkipTFAConfig(JSONObject config);

    /**
     * Only the technicians whose saved setting lets them skip the second factor.
     */
    JSONObject getSkippedTFATechniciansDetails();
}
