/*
 * Builds an event row under an application row, with one child row for each action the event
 * triggers, processed in array order. An action can be chained to an earlier one through
 * "success_of" or "failure_of". These name an action id that is resolved through a local map from
 * action id to mapping row key, so the referenced action must come earlier in the array. Each
 * action may also carry input parameter rows saying where a value is read from and where it is
 * written.
 */
package com.calvodex.wsmfw.apf.acf.configuration.profile;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.extensions.common.component.configuration.ExtensionRow;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIRequestValidator;
import com.calvodex.wsmfw.apf.common.exception.APFError;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFAppEventProfileConfigurationUtil {

    /**
     * "event_id" becomes the event key directly. "event_name" and "actions" are required, since
     * getString and getJSONArray throw when a key is absent.
     */
    public static void addEventsProfile(JSONObject eventData, ExtensionRow appRow) throws Exception {

        ExtensionRow eventRow = appRow.newChildRow("APFEvents");
        eventRow.setPK("EVENT_ID", String.valueOf(eventData.get("event_id")));
        eventRow.set("EVENT_NAME", eventData.getString("event_name"));
        createEventActionsProfile(eventData.getJSONArray("actions"), eventRow);
    }

    public static void createEventActionsProfile(JSONArray actions, ExtensionRow eventRow) throws Exception {
        // Maps each already processed action id to its mapping row id, for success/failure chaining
        JSONObject createdEventActions = new JSONObject();
        for (int j = 0; j < actions.length(); j++) {
            JSONObject eventAction = actions.getJSONObject(j);
            ExtensionRow eventActionRow = eventRow.newChildRow("APFEventsVsActions");
            // Key is getPKWithExtensionUHV(eventId) + "_" + getPKWithExtensionUHV(actionId), so
            // listing the same action id twice in one event produces the same key.
            eventActionRow.setPK("MAPPING_ID", APFConfigurationprofileHandler.getPKWithExtensionUHV(eventRow.get("EVENT_ID")) + "_" + APFConfigurationprofileHandler.getPKWithExtensionUHV(String.valueOf(eventAction.getLong("action_id"))));
            eventActionRow.set("EVENT_ID", eventRow.get("EVENT_ID"));
            // Refers to APFEntityActions by the action id, which is the key the entity profile
            // code gives those rows.
            eventActionRow.setExtnFK("APP_ENTITY_ACTION_ID", "APFEntityActions", String.valueOf(eventAction.getLong("action_id")));
            eventActionRow.set("PRIORITY", String.valueOf(eventAction.get("priority")));
            if (eventAction.has("delay")) {
                eventActionRow.set("DELAY_DURATION", String.valueOf(eventAction.get("delay")));
            }
            if (eventAction.has("param_criteria")) {
                eventActionRow.set("PARAMS_CRITERIA", eventAction.getString("param_criteria"));
            }
            // Fails unless the referenced action was handled earlier in this loop. For example,
            // [A, B with success_of A] works, but [B, A] throws. The row stores the earlier
            // action's mapping key, not its action id.
            if (eventAction.has("success_of")) {
                if (!createdEventActions.has(String.valueOf(eventAction.getLong("success_of")))) {
                    throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "successOf action not found");
                }
                String successActionId = createdEventActions.getString(String.valueOf(eventAction.getLong("success_of")));
                eventActionRow.set("SUCCESS_OF_ENTITY_ACTION_ID", successActionId);
            }
            if (eventAction.has("failure_of")) {
                if (!createdEventActions.has(String.valueOf(eventAction.getLong("failure_of")))) {
                    throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "failureOf action not found");
                }
                String failureActionId = createdEventActions.getString(String.valueOf(eventAction.getLong("failure_of")));
                eventActionRow.set("FAILURE_OF_ENTITY_ACTION_ID", failureActionId);
            }
            // The action is registered only after the success_of and failure_of checks, so an
            // action cannot name itself in either.
            createdEventActions.put(String.valueOf(eventAction.get("action_id")), eventActionRow.get("MAPPING_ID"));
            if (eventAction.has("input_params")) {
                JSONArray inputParams = eventAction.getJSONArray("input_params");
                for (int i = 0; i < inputParams.length(); i++) {
                    JSONObject inputParamDetails = inputParams.getJSONObject(i);
                    APFAPIRequestValidator.validateInputParams(inputParamDetails);
                    ExtensionRow eventActionInputParamRow = eventActionRow.newChildRow("APFEventsVsActionInputParams");
                    // Key is the mapping key plus "_inputParam_" + i, wrapped as a whole by
                    // getPKWithExtensionUHV, so each parameter index is distinct within one event
                    // action.
                    eventActionInputParamRow.setPK("EVENT_INPUT_PARAM_ID", APFConfigurationprofileHandler.getPKWithExtensionUHV(eventActionRow.get("MAPPING_ID") + "_inputParam_" + i));
                    eventActionInputParamRow.set("SOURCE_LOCATION", String.valueOf(inputParamDetails.get("source_location")));
                    eventActionInputParamRow.set("PARAM_POSITION", String.valueOf(inputParamDetails.get("position")));
                    eventActionInputParamRow.set("SOURCE_PARAM_NAME", String.valueOf(inputParamDetails.get("source_param_name")));
                    // When no destination name is given, the source name is used, e.g. source
                    // "email" is written back as "email".
                    String destinationParamName = inputParamDetails.has("destination_param_name") ? String.valueOf(inputParamDetails.get("destination_param_name")) : String.valueOf(inputParamDetails.get("source_param_name"));
                    eventActionInputParamRow.set("DESTINATION_PARAM_NAME", destinationParamName);
                    eventActionInputParamRow.set("DESTINATION_LOCATION", String.valueOf(inputParamDetails.get("destination_location")));
                }
            }
        }
    }

}
