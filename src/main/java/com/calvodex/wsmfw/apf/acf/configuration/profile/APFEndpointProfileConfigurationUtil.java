/*
 * Turns endpoint JSON into nested extension rows under an application row. addEndpointsProfile
 * walks the array and calls addEndpointProfile for each entry. That method writes one APFAPIURLs
 * child row, adds its parameter rows through addParamsProfile, and, when structures are present,
 * adds one APFAPIValues row through addEndpointStructure. Fields read with getString or
 * getJSONArray are required, and org.json throws if they are missing. Fields checked with has are
 * optional and are simply left unset. The URL row's URL_ID is set before addEndpointStructure
 * runs, because that method reads it back to build its own key.
 */
package com.calvodex.wsmfw.apf.acf.configuration.profile;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.extensions.common.component.configuration.ExtensionRow;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIConfigurationAdditionUtil;
import com.calvodex.wsmfw.apf.common.exception.APFError;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFEndpointProfileConfigurationUtil {
    public static JSONArray addEndpointsProfile(JSONArray endpoints, ExtensionRow appRow) throws Exception {
        for (int i = 0; i < endpoints.length(); i++) {
            JSONObject endpointDetails = endpoints.getJSONObject(i);
            addEndpointProfile(endpointDetails, appRow);
        }
        // The input array is returned as given.
        return endpoints;
    }

    public static void addEndpointProfile(JSONObject endpointDetails, ExtensionRow appRow) throws Exception {
        ExtensionRow endpointRow = appRow.newChildRow("APFAPIURLs");

        // String.valueOf accepts the id whether the JSON holds it as a number or a string.
        endpointRow.setPK("URL_ID", String.valueOf(endpointDetails.get("id")));
        endpointRow.set("URL_NAME", endpointDetails.getString("endpoint_name"));
        endpointRow.set("METHOD", endpointDetails.getString("method"));
        endpointRow.set("BASE_URL", endpointDetails.getString("base_url"));
        // has_payload is stored in text form, for example true becomes "true".
        endpointRow.set("IS_PAYLOAD_NEEDED", String.valueOf(endpointDetails.get("has_payload")));

        if (endpointDetails.has("url_path")) {
            endpointRow.set("URL_PATH", endpointDetails.getString("url_path"));
        }

        if (endpointDetails.has("scopes")) {
            endpointRow.set("SCOPES", endpointDetails.getString("scopes"));
        }

        if (endpointDetails.has("url_keys")) {
            endpointRow.set("URL_KEYS", endpointDetails.getString("url_keys"));
        }

        if (endpointDetails.has("timeout_duration")) {
            endpointRow.set("TIMEOUT_DURATION", String.valueOf(endpointDetails.get("timeout_duration")));
        }

        // "parameters" is required even when it is empty. An empty array adds no parameter rows.
        JSONArray params = endpointDetails.getJSONArray("parameters");
        addParamsProfile(params, endpointRow);

        if (endpointDetails.has("structures")) {
            JSONObject structures = endpointDetails.getJSONObject("structures");
            addEndpointStructure(structures, endpointRow);
        }

    }

    public static void addParamsProfile(JSONArray params, ExtensionRow urlRow) throws Exception {
        for (int j = 0; j < params.length(); j++) {
            JSONObject paramDetails = params.getJSONObject(j);
            ExtensionRow paramRow = urlRow.newChildRow("APFAPIURLParams");

            paramRow.setPK("PARAM_ID", String.valueOf(paramDetails.get("id")));
            paramRow.set("PARAM_NAME", paramDetails.getString("param_name"));
            // The parameter type name is mapped through getParamTypeValue, and the result is
            // stored as a string.
            paramRow.set("PARAM_TYPE", String.valueOf(APFAPIConfigurationAdditionUtil.getParamTypeValue(paramDetails.getString("param_type"))));

            // IS_DEFINED records whether a fixed value was supplied. Without param_value it is
            // "false" and PARAM_VALUE is left unset.
            if (paramDetails.has("param_value")) {
                paramRow.set("PARAM_VALUE", paramDetails.getString("param_value"));
                paramRow.set("IS_DEFINED", "true");

            } else {
                paramRow.set("IS_DEFINED", "false");

            }

            if (paramDetails.has("data_type")) {
                paramRow.set("DATA_TYPE", String.valueOf(APFAPIConfigurationAdditionUtil.getDataTypeValue(paramDetails.getString("data_type"))));
            }

        }
    }

    public static void addEndpointStructure(JSONObject structures, ExtensionRow urlRow) throws Exception {
        ExtensionRow apiValuesRow = urlRow.newChildRow("APFAPIValues");
        // URL_ID was set on this row in addEndpointProfile. Here "_apiValues" is appended and the
        // result is shortened by getPKWithExtensionUHV. The input has no colon, so the
        // last-five-characters branch applies.
        apiValuesRow.setPK("UNIQUE_ID", APFConfigurationprofileHandler.getPKWithExtensionUHV(urlRow.get("URL_ID") + "_apiValues"));


        if (structures.has("success_structure")) {
            apiValuesRow.set("SUCCESS_RESPONSE_STRUCTURE", structures.getString("success_structure"));
        }

        if (structures.has("failure_structure")) {
            apiValuesRow.set("FAILURE_RESPONSE_STRUCTURE", structures.getString("failure_structure"));
        }

        if (structures.has("request_structure")) {
            apiValuesRow.set("REQUEST_STRUCTURE", structures.getString("request_structure"));
        }

        // When pagination is present, token_format is required but token_identifier is optional.
        // The ADSException comes after this row and its other fields have already been set.
        if (structures.has("pagination")) {
            JSONObject pagination = structures.getJSONObject("pagination");
            if (pagination.has("token_identifier")) {
                apiValuesRow.set("NEXT_TOKEN_RESPONSE_STRUCTURE", pagination.getString("token_identifier"));
            }
            if (pagination.has("token_format")) {
                apiValuesRow.set("NEXT_TOKEN_REQUEST_STRUCTURE", pagination.getString("token_format"));
            } else {
                throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "pagination should contain tokenFormat");
            }

        }

    }
}
