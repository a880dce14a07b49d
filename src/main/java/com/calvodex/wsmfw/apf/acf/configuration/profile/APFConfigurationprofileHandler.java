/*
 * Reads an application's stored profile and writes a profile from request JSON into extension
 * rows. getAPFAppProfile validates the id, loads the application data and attaches its events. A
 * specific "no events" error becomes an empty list. addAPFApplicationProfile creates one
 * APFApplications row, writes the metadata, and then hands endpoints, entity actions,
 * authorization and events to helper classes that add rows beneath it, each step gated by a flag
 * from the parsed request. getPKWithExtensionUHV shortens a pattern into a key and is also used
 * for endpoint child rows.
 */
package com.calvodex.wsmfw.apf.acf.configuration.profile;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.extensions.common.component.configuration.ExtensionDataObject;
import com.calvodex.ads.fw.extensions.common.component.configuration.ExtensionRow;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIConfigurationAdditionUtil;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIGetConfigurationUtil;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIRequestValidator;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFConfigurationprofileHandler {
    public static JSONObject getAPFAppProfile(Long appId) throws Exception {
        // Runs before any lookup, and its return value is discarded.
        APFAPIRequestValidator.isValidCustomAppId(appId);
        JSONObject applicationProfile = APFAPIGetConfigurationUtil.getApplicationData(appId);

        try {
            applicationProfile.put("events", APFAPIGetConfigurationUtil.getEventData(appId, null));

        } catch (ADSException e) {
            // The match is on the exact message text. Any other ADSException, including this one
            // with reworded text, is rethrown, so the profile then fails as a whole.
            if (e.getMessage().equals("No Events can be found for the given application")) {
                applicationProfile.put("events", new JSONArray());
            } else {
                throw e;
            }
        }

        return applicationProfile;
    }

    public static void addAPFApplicationProfile(ExtensionDataObject eDO, JSONObject appData, boolean isAppAddition) throws Exception {
        ExtensionRow appRow = eDO.newRow("APFApplications");

        // The parsed result supplies only the flags and "appMetaData". The sections handed to the
        // helpers below are read from the raw appData.
        JSONObject parsedRequestData = APFAPIConfigurationAdditionUtil.parseAppAdditionRequest(appData);
        JSONObject appMeta = parsedRequestData.getJSONObject("appMetaData");
        APFApplicationProfileConfigurationUtil.addAppMetaFromProfile(appRow, appMeta, isAppAddition);

        if (parsedRequestData.getBoolean("hasEndpoints")) {
            APFEndpointProfileConfigurationUtil.addEndpointsProfile(appData.getJSONArray("endpoints"), appRow);
        }

        // optBoolean treats a missing flag as false. The other flags use getBoolean, which makes
        // org.json throw when the key is absent.
        if (parsedRequestData.optBoolean("hasEntityActionConfigurations")) {
            APFAppEntityProfileConfigurationUtil.addAppEntityActions(appData.getJSONArray("entities"), appData.getJSONObject("entity_actions"), appRow, eDO);

        }

        if (parsedRequestData.getBoolean("hasAuthorization")) {
            // The application id from the metadata is passed as a string, whether the JSON holds
            // it as a number or as text.
            APFApplicationProfileConfigurationUtil.addAuthorizationProfile(appData.getJSONObject("authorization"), appRow, eDO, String.valueOf(appMeta.get("id")));
        }

        if (parsedRequestData.getBoolean("hasEventConfiguration")) {

            JSONArray events = appData.getJSONArray("events");
            // Each event is added directly under the application row, in array order. An empty
            // array adds nothing.
            for (int i = 0; i < events.length(); i++) {

                JSONObject event = events.getJSONObject(i);
                APFAppEventProfileConfigurationUtil.addEventsProfile(event, appRow);

            }

        }


    }

    /**
     * With a colon, the key is everything after the last colon, for example "a:b:xyz" gives "xyz".
     * Without one, it is the last five characters, for example "abcdefgh" gives "defgh". Shorter
     * input is kept whole.
     */
    public static String getPKWithExtensionUHV(String pattern) throws Exception {
        String pkValue;

        if (pattern.contains(":")) {
            pkValue = pattern.substring(pattern.lastIndexOf(":") + 1);
        } else {
            pkValue = pattern.length() > 5 ? pattern.substring(pattern.length() - 5) : pattern;
        }
        // Only the colon branch can exceed 20 characters. It keeps the last 20.
        if (pkValue.length() > 20) {
            return pkValue.substring(pkValue.length() - 20);
        }
        return pkValue;
    }
}
