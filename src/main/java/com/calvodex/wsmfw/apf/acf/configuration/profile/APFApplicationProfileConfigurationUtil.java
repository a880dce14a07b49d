/*
 * Fills an application row and its children from a JSON app profile. addAppMetaFromProfile sets
 * basic metadata, the service endpoint mapping, fixed app properties, capabilities and category.
 * addAuthorizationProfile separately adds the auth type row, an optional OAuth flow row and
 * credential UI fields. Each path validates its input first. Several mapping keys join appId with
 * the last five characters of another id.
 */
package com.calvodex.wsmfw.apf.acf.configuration.profile;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.extensions.common.component.configuration.ExtensionDataObject;
import com.calvodex.ads.fw.extensions.common.component.configuration.ExtensionRow;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIConfigurationAdditionUtil;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIGetConfigurationUtil;
import com.calvodex.wsmfw.apf.acf.configuration.APFAPIRequestValidator;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFApplicationProfileConfigurationUtil {

    /**
     * Runs validateAppData before anything is set. app_name fills both APP_NAME and DISPLAY_NAME,
     * APP_TYPE is fixed at "2", and DESCRIPTION is null when absent.
     */
    public static void addAppMetaFromProfile(ExtensionRow appRow, JSONObject appMeta, boolean isAppAddition) throws Exception {
        APFAPIRequestValidator.validateAppData(appMeta, isAppAddition);
        String appId = appMeta.getString("id");
        appRow.setPK("APP_ID", appId);
        appRow.set("APP_NAME", appMeta.getString("app_name"));
        appRow.set("DISPLAY_NAME", appMeta.getString("app_name"));
        appRow.set("APP_TYPE", "2");
        appRow.set("DESCRIPTION", appMeta.optString("description", null));
        Long serviceEndpointId = APFCommonUtil.getServiceEndpointId();
        // The endpoint mapping is added only when a service endpoint id other than -1 is returned.
        if (serviceEndpointId != -1) {
            ExtensionRow appMappingRow = appRow.newChildRow("APFApplicationsVsEndpoints");
            // Example: appId "900" with endpoint 1234567 gives "900_34567"; ids of five digits or
            // fewer are used whole.
            appMappingRow.setPK("APF_APPLICATION_VS_ENDPOINT_ID", appId + "_" + (serviceEndpointId.toString().length() > 5 ? serviceEndpointId.toString().substring(serviceEndpointId.toString().length() - 5) : serviceEndpointId.toString()));
            appMappingRow.set("ENDPOINT_ID", serviceEndpointId.toString());
        }
        ExtensionRow propsRow = appRow.newChildRow("APFAppProps");
        // "id" is read with getLong here, so it must hold a numeric value.
        propsRow.setExtnFK("APP_ID", "APFApplications", String.valueOf(appMeta.getLong("id")));
        propsRow.set("IS_VISIBLE", "true");
        propsRow.set("EXCLUDE_DOMAIN_NAME_BY_DEF", "false");
        propsRow.set("IS_CUSTOM_APP", "true");
        propsRow.set("IS_DELTA_SYNC_SUPPORTED", "false");
        JSONArray capabilities = appMeta.getJSONArray("capabilities");
        addProfileAppCapabilities(capabilities, appRow, appId);
        // The category name is resolved to its id, and the same last-five-characters rule builds
        // the mapping key.
        String categoryId = String.valueOf(APFAPIGetConfigurationUtil.getCategoryId(appMeta.getString("category")));
        ExtensionRow appVsCategoryRow = appRow.newChildRow("APFApplicationVsCategory");
        appVsCategoryRow.setPK("UNIQUE_ID", appId + "_" + (categoryId.length() > 5 ? categoryId.substring(categoryId.length() - 5) : categoryId));
        appVsCategoryRow.set("CATEGORY_ID", categoryId);

    }

    /**
     * Looks up all capability names in one query and requires the row count to equal the number of
     * names given; otherwise it throws INVALID_ATTRIBUTE_VALUE. Priorities start at 1000 and rise
     * by one in the order the rows come back, so three capabilities get 1000, 1001 and 1002.
     */
    public static void addProfileAppCapabilities(JSONArray capabilities, ExtensionRow appRow, String appId) throws Exception {
        DataObject capabilityDo = DBUtil.getDataObject("APFCapabilities", "CAPABILITY_NAME", JSONUtil.toArray(capabilities), 8);
        if (capabilityDo.containsTable("APFCapabilities") && capabilityDo.size("APFCapabilities") == capabilities.length()) {
            int priority = 1000;
            Iterator<Row> capabilityIterator = capabilityDo.getRows("APFCapabilities");
            while (capabilityIterator.hasNext()) {
                Row capabilityRow = capabilityIterator.next();
                ExtensionRow appVsCapabilityRow = appRow.newChildRow("APFAppVsCapability");
                appVsCapabilityRow.setPK("CAPABILITY_MAPPING_ID", APFConfigurationprofileHandler.getPKWithExtensionUHV(appId + "_" + capabilityRow.get("CAPABILITY_ID")));
                appVsCapabilityRow.set("CAPABILITY_ID", String.valueOf(capabilityRow.get("CAPABILITY_ID")));
                appVsCapabilityRow.set("APP_ID", appRow.get("APP_ID"));
                appVsCapabilityRow.set("PRIORITY", String.valueOf(priority++));
            }
        } else {
            throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "Could not find the provided capabilities");
        }
    }

    /**
     * Runs validateCredentialRequest first, then resolves the auth type id and the processor id.
     * processorName is an empty string when absent. The auth type row is keyed with appId plus the
     * last five characters of the auth type id.
     */
    public static void addAuthorizationProfile(JSONObject authConfigs, ExtensionRow appRow, ExtensionDataObject eDo, String appId) throws Exception {
        APFAPIRequestValidator.validateCredentialRequest(authConfigs);
        String authType = authConfigs.getString("auth_type");
        String authTypeId = String.valueOf(CredentialHandler.getAuthTypeId(authType));
        String processorName = authConfigs.optString("processor_name");
        String processorId = String.valueOf(APFAPIConfigurationAdditionUtil.getProcessorId(authType, processorName));
        if (authTypeId != null) {
            ExtensionRow appAuthTypeRow = appRow.newChildRow("APFAppVsAuthCredentialType");
            appAuthTypeRow.setPK("APP_AUTH_CREDENTIAL_TYPE_ID", appId + "_" + (authTypeId.length() > 5 ? authTypeId.substring(authTypeId.length() - 5) : authTypeId));
            appAuthTypeRow.set("AUTH_TYPE_ID", authTypeId);
            appAuthTypeRow.set("PROCESSOR_ID", processorId);
            // The match is exact and case-sensitive. For OAUTH2, "oauth_flow" is required, while
            // "scopes" may be missing and is then passed as null.
            if (authType.equals("OAUTH2")) {
                String scopes = authConfigs.has("scopes") ? authConfigs.getString("scopes") : null;
                addOauthFlowProfile(authConfigs.getString("oauth_flow"), scopes, appAuthTypeRow);
            }
            if (authConfigs.has("additional_fields")) {
                JSONArray additionalFields = authConfigs.getJSONArray("additional_fields");
                createAppAdditionalFieldsProfile(additionalFields, appRow, eDo);
            }
        } else {
            throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "Given auth type is not supported");
        }
    }

    /**
     * Maps the flow name to its stored value and keys the row from the auth type row's key plus
     * that value; SCOPES is set only when non-null.
     */
    public static void addOauthFlowProfile(String oauthFlow, String scopes, ExtensionRow appAuthTypeRow) throws Exception {
        String oauthFlowValue = String.valueOf(APFAPIConfigurationAdditionUtil.getOauthDbValue(oauthFlow));
        ExtensionRow oauthFlowRow = appAuthTypeRow.newChildRow("APFOAuthAppCredentialVsOAuthType");
        oauthFlowRow.setPK("OAUTH_APP_CREDENTIAL_VS_OAUTH_TYPE", APFConfigurationprofileHandler.getPKWithExtensionUHV(appAuthTypeRow.get("APP_AUTH_CREDENTIAL_TYPE_ID") + "_" + oauthFlowValue));
        oauthFlowRow.set("OAUTH_FLOW", oauthFlowValue);
        if (scopes != null) {
            oauthFlowRow.set("SCOPES", scopes);
        }
    }

    /**
     * Each field is a top-level APFUIFields row on eDo, with an APFAppVsUIFields child linking it
     * back to the app. Keys come from the app id and the array index, so field order decides the
     * keys. field_name, display_name, field_type, is_mandatory and field_size must all be present,
     * and every field is marked as a credential field.
     */
    public static void createAppAdditionalFieldsProfile(JSONArray additionalFields, ExtensionRow appRow, ExtensionDataObject eDo) throws Exception {
        for (int i = 0; i < additionalFields.length(); i++) {
            JSONObject fieldData = additionalFields.getJSONObject(i);
            ExtensionRow fieldRow = eDo.newRow("APFUIFields");
            fieldRow.setPK("FIELD_ID", APFConfigurationprofileHandler.getPKWithExtensionUHV(appRow.get("APP_ID") + "_field_" + i));
            fieldRow.set("FIELD_NAME", fieldData.getString("field_name"));
            fieldRow.set("FIELD_DISPLAY_NAME", fieldData.getString("display_name"));
            fieldRow.set("FIELD_TYPE", String.valueOf(APFAPIConfigurationAdditionUtil.getFieldType(fieldData.getString("field_type"))));
            fieldRow.set("IS_MANDATORY", String.valueOf(fieldData.getBoolean("is_mandatory")));
            fieldRow.set("IS_CREDENTIAL_FIELD", "true");
            ExtensionRow appUiFields = fieldRow.newChildRow("APFAppVsUIFields");
            // The mapping key wraps the app id and the field key separately, each through
            // getPKWithExtensionUHV, joined by "_".
            appUiFields.setPK("FIELD_MAPPING_ID", APFConfigurationprofileHandler.getPKWithExtensionUHV(appRow.get("APP_ID")) + "_" + APFConfigurationprofileHandler.getPKWithExtensionUHV(fieldRow.get("FIELD_ID")));
            appUiFields.set("APP_ID", appRow.get("APP_ID"));
            appUiFields.set("FIELD_SIZE", String.valueOf(fieldData.get("field_size")));
        }
    }

}
