package com.calvodex.ads.fw.common.legofw.personalize;

import com.calvodex.ads.fw.common.api.rest.ADSRestConstants;
import com.calvodex.ads.fw.common.api.rest.annotation.PathParam;
import com.calvodex.ads.fw.common.api.rest.annotation.RequestBody;
import com.calvodex.ads.fw.common.api.rest.response.APIResponse;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseBuilder;
import com.calvodex.ads.fw.common.api.rest.response.APIResponseSuccess;
import com.calvodex.ads.fw.common.exception.ADSException;

import org.json.JSONObject;

public class LegoUserPreferenceService {

    /**
     * Responds with JSON null rather than an error when no preference is stored under the name.
     */
    public static APIResponse getUserPreferences(@PathParam("user-preferences") String name) {
        JSONObject legoUserPreferences = LegoUserPreferenceHandler.getLegoUserPreference(name);
        return new APIResponseSuccess(legoUserPreferences != null ? legoUserPreferences : JSONObject.NULL);
    }

    public static APIResponse updateUserPreference(@PathParam("user-preferences") String name, @RequestBody(contentType = ADSRestConstants.ContentType.JSON) JSONObject legoUserPreferences) {

        LegoUserPreferenceHandler.updateLegoUserPreference(name, legoUserPreferences);

        // Fetch the updated preferences to return the most current state
        JSONObject savedLegoUserPreferences = LegoUserPreferenceHandler.getLegoUserPreference(name);
        // An empty body is stored as null, so reading back null after saving an empty object
        // means the write succeeded and the empty object is the current state.
        if (savedLegoUserPreferences == null && legoUserPreferences != null && legoUserPreferences.length() == 0) {
            return APIResponseBuilder.getResourceResponse(legoUserPreferences);
        }
        if (savedLegoUserPreferences == null) {
            throw new ADSException("Failed to retrieve updated user preferences");
        }
        return APIResponseBuilder.getResourceResponse(savedLegoUserPreferences);

    }
}
