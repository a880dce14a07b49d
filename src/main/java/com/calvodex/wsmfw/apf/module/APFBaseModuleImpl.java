/*
 * Supplies a no-op default for every APFModuleInterface hook, so a module subclass overrides only
 * the hooks it needs. Getters return null, true or empty arrays, and most lifecycle hooks do
 * nothing. The one hook with behaviour, postAdd, runs on a first add. It marks the passed
 * configuration so the work happens only once, and then asks APFAppHandler to create the default
 * account-linking mapping from a directory application to the new app configuration. Subclasses
 * that override postAdd replace this mapping step.
 */
package com.calvodex.wsmfw.apf.module;

import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFBaseModuleImpl implements APFModuleInterface{

    private static Logger logger = Logger.getLogger(APFBaseModuleImpl.class.getName());

    public APFBaseModuleImpl() {
    }

    @Override
    public void validateFormDetails(JSONObject configParams) throws Exception {

    }

    @Override
    public void handleAdvConfiguration(long appId, long appConfigId){
    }

    @Override
    public void handleEntityAssignment(long appConfigID, String entityName, JSONArray selectedEntityID, JSONObject additionalParams, JSONArray errorList) {

    }

    @Override
    public void handleEntityUnAssignment(long appConfigID, String entityName, JSONArray selectedEntityID, JSONArray errorList) {

    }

    @Override
    public void preAdd(JSONObject configParams, boolean update, boolean iscustomConnection) throws Exception {

    }

    @Override
    public void postAdd(JSONObject configParams, boolean update, Long appConfigId) {
        try {
            // Runs only on a fresh add (update false) and only when the flag is absent. The flag
            // is written before the mapping call, so a second postAdd with the same params object
            // skips the mapping, even if the first mapping attempt failed.
            if (!update && !configParams.has("AdvancedSettingPopulated")) {
                configParams.put("AdvancedSettingPopulated", true);
                JSONObject accMappingData = new JSONObject();
                accMappingData.put("TARGET_APP_CONFIG_ID", appConfigId);
                // The source application id is looked up by a fixed application key, not taken
                // from configParams.
                accMappingData.put("SOURCE_APP_ID", APFAppHandler.getAppId("ZOHO_DIRECTORY"));
                APFAppHandler.setDefaultAccLinkingMapping(accMappingData);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error occurred while handling post add of the access management :: " + ex.getMessage(), ex);
        }
    }

    @Override
    public String getDefaultAttribForModule(long configID,String APP_CONFIG_ID) {
        // Null means the module supplies no default attribute.
        return null;
    }

    @Override
    public void getModuleAppConfigProps(Long appconfigId, String appType, JSONObject config, Boolean isClone, Boolean isAddOrUpdate) {

    }

    @Override
    public void getIDPConfigDetails(JSONObject request, JSONObject responseProps) {

    }

    @Override
    public void getDefaultConfigParams(List<String> defaultConfigParams) {

    }

    @Override
    public void constructIdpLoginUrl(Long configId, JSONObject configProp, String username) {

    }

    @Override
    public boolean isAppAllowedForUserAccess(Long appConfigId) {
        // By default every app configuration is allowed for user access.
        return true;
    }

    @Override
    public void clearAppConfigCache(Long appConfigId) {

    }

    @Override
    public void disable(JSONObject configParams, boolean update) throws Exception {

    }

    @Override
    public String[] getModuleConfigParams() {
        // Empty arrays rather than null, so callers can iterate the result without a null check.
        return new String[]{};
    }

    @Override
    public Long[] getModuleSupportedBit() {
        return new Long[]{};
    }

    @Override
    public JSONArray getAMProvisionedApplications(Long capability_id) throws Exception {
        // The provisioning lookups return null here; modules that support provisioning override
        // them.
        return null;
    }

    @Override
    public JSONObject getApplicationProvisioning(String capabilityName) throws Exception {
        return null;
    }

    @Override
    public JSONObject getCreationTemplatesForProvision(Long appConfigId) throws Exception {
        return null;
    }


    @Override
    public JSONObject getOldModuleConfiguration(Long appConfigId, JSONObject newConfiguration, JSONObject oldConfiguration, List<String> mandatoryOutside) {
        return null;
    }
}
