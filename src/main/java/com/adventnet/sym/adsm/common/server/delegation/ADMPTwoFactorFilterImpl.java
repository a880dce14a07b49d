/*
 * Connects the skip-two-factor configuration interface to static calls on ADMPSkipTwoFactorHandler
 * and keeps no state of its own. getTechniciansConfig gathers four handler results into one JSON
 * object. saveSkipTFAConfig either stores the selected login IDs or deletes every skip entry,
 * depending on a flag. getSkippedTFATechniciansDetails reads the stored IDs back and reports
 * whether skipping is in effect, along with the resolved login names.
 */
package com.adventnet.sym.adsm.common.server.delegation;

import com.calvodex.ads.fw.authentication.twofactor.ADSSkipTwoFactorConfigInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADMPTwoFactorFilterImpl implements ADSSkipTwoFactorConfigInterface {

    public JSONObject getTechniciansConfig(JSONObject queryParams) {
        JSONObject hdtConfig = new JSONObject();
        
        hdtConfig.put("TECHNICIANS_DETAILS", ADMPSkipTwoFactorHandler.getHDTDetails(queryParams));
        hdtConfig.put("SKIP_TFA_ENROLLMENT_NAVIGATION", ADMPSkipTwoFactorHandler.getHDTNavigation(queryParams));
        hdtConfig.put("SKIP_TFA_TECHNICIANS_IDS", ADMPSkipTwoFactorHandler.getTFASkippedIDs());
        hdtConfig.put("FILTERS", ADMPSkipTwoFactorHandler.getHDTFilter(queryParams));
        
        return hdtConfig;
    }

    public void saveSkipTFAConfig(JSONObject queryParams) {
        // getBoolean throws if the key is missing or is not a boolean, so callers must always send
        // IS_SKIP_TFA_ENABLED.
        Boolean isSkipTFAEnabled = queryParams.getBoolean("IS_SKIP_TFA_ENABLED");
        if (isSkipTFAEnabled) {
            // SELECTED_IDS must be a JSON array in text form, such as "[3,7]"; when the key is
            // absent, optString yields an empty string and the JSONArray constructor throws.
            JSONArray loginIDs = new JSONArray(queryParams.optString("SELECTED_IDS"));
            ADMPSkipTwoFactorHandler.saveSkipTFAConfig(loginIDs);
        } else {
            ADMPSkipTwoFactorHandler.deleteTfaTechnicians();
        }
    }

    public JSONObject getSkippedTFATechniciansDetails() {
        JSONArray tfaSkippedId = ADMPSkipTwoFactorHandler.getTFASkippedIDs();
        String skippedIdsLoginNames = "";
        if(!tfaSkippedId.isEmpty()){
            skippedIdsLoginNames = ADMPSkipTwoFactorHandler.getLoginNames(tfaSkippedId);
        }
        JSONObject skippedTFAHDTDetails = new JSONObject();
        // True only when IDs are stored and their names resolve to a non-empty string; otherwise
        // null, which org.json treats as removing the key, so callers see the flag missing rather
        // than false.
        skippedTFAHDTDetails.put("IS_SKIP_TFA_ENABLED", !tfaSkippedId.isEmpty() ? (skippedIdsLoginNames.equalsIgnoreCase("") ? null : true) : null);
        skippedTFAHDTDetails.put("SKIPPED_NAMES", skippedIdsLoginNames);
        return skippedTFAHDTDetails;
    }
}
