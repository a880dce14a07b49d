/*
 * Defines the hooks an application module implements: form validation, pre- and post-add steps,
 * disabling, cache clearing, entity assignment and unassignment, and provisioning lookups.
 * APFBaseModuleImpl gives every hook a default, and modules such as the access-management module
 * override only what they need. Several hooks return results by filling a caller-supplied object
 * or list instead of returning a value.
 */
package com.calvodex.wsmfw.apf.module;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public interface APFModuleInterface {

    public void validateFormDetails(JSONObject configParams) throws Exception;

    public void preAdd(JSONObject configParams, boolean update, boolean iscustomConnection) throws Exception;

    /**
     * Declares no checked exception, so implementations must deal with their own failures; the
     * shown ones log them.
     */
    public void postAdd(JSONObject configParams, boolean update, Long appConfigId);

    public void clearAppConfigCache(Long appConfigId);

    public void disable(JSONObject configParams, boolean update) throws Exception;

    public void handleAdvConfiguration(long appId, long appConfigId);

    public String getDefaultAttribForModule(long configID,String APP_CONFIG_ID);

    /**
     * The shown implementations report failures by appending error objects to the passed array
     * instead of throwing.
     */
    public void handleEntityAssignment(long appConfigID, String entityName, JSONArray selectedEntityIDS, JSONObject additionalAttributes, JSONArray errorsArray);

    public void handleEntityUnAssignment(long appConfigID, String entityName, JSONArray selectedEntityID, JSONArray errorLabelArray);

    public void getModuleAppConfigProps(Long appConfigId, String appType, JSONObject confiObjectProps, Boolean isResource, Boolean isCommit);

    public void getIDPConfigDetails(JSONObject confiObject, JSONObject idpDetails);

    public boolean isAppAllowedForUserAccess(Long appConfigId);

    /**
     * Implementations add their names to the caller's list, so the list must be mutable.
     */
    public void getDefaultConfigParams(List<String> defAttributeColumn);

    public void constructIdpLoginUrl(Long appConfigId, JSONObject appConfigProps, String loginUrl);

    public String[] getModuleConfigParams();

    public Long[] getModuleSupportedBit();

    /**
     * Unlike postAdd, the three provisioning lookups may throw checked exceptions.
     */
    public JSONArray getAMProvisionedApplications(Long capability_name) throws Exception;

    public JSONObject getApplicationProvisioning(String capability_name) throws Exception;

    public JSONObject getCreationTemplatesForProvision(Long appConfigId) throws Exception;

    public JSONObject getOldModuleConfiguration(Long appConfigId, JSONObject newConfiguration, JSONObject oldConfiguration, List<String> mandatoryOutside);
}
