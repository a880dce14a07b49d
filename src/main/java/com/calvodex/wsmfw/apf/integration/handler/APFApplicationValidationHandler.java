/*
 * Validates an application configuration sent for create or update against the app's stored
 * metadata. The constructor resolves the app ID and then runs one joined query that fills three
 * name-keyed maps: UI fields with their modules, capabilities and modules. Both public checks read
 * those maps, so they depend on the constructor having loaded them. isMandatoryFieldsPresent
 * checks required field values. isCapabilityValid works out which capabilities are on, asks the
 * product implementation to approve them, then requires an enabled module for each. Custom apps
 * bypass the metadata and use fixed flag rules instead.
 */
package com.calvodex.wsmfw.apf.integration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.common.applications.ApplicationConstants;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class APFApplicationValidationHandler
{

	private static final Logger LOGGER = Logger.getLogger(APFApplicationValidationHandler.class.getName());
	private static final String MODULES = "MODULES";

	private long appID;
	private boolean isUpdateConfig;
	/**
	 * Capability names judged enabled, filled by isCapabilityValid and read by
	 * checkProductCapabilityValidation and isModuleValid.
	 */
	private Set<String> configuredCapabilities = new HashSet<>();
	/**
	 * Maps each field name to its field row JSON, with a MODULE entry added in loadUIFieldConfig.
	 */
	Map<String, JSONObject> configUIMap = new HashMap<>();
	/**
	 * Maps each capability name to its capability row; module names map to rows holding MODULE_ID,
	 * MODULE_NAME and IMPL_CLASS.
	 */
	Map<String, JSONObject> configCapabilityMap = new HashMap<>();
	Map<String, JSONObject> configModulesMap = new HashMap<>();
	private JSONObject appConfigParams;
	/**
	 * isMandatoryFieldsPresent checks a field only when its module is one of these.
	 */
	private static Set<String> validationSupportedModule = new HashSet<>();
	static
	{
		validationSupportedModule.add("GENERAL");
		validationSupportedModule.add("SAML_SSO");
		validationSupportedModule.add("OAUTH_SSO");
		validationSupportedModule.add("BOOKMARK");
	}

	/**
	 * In update mode the app is found through APP_CONFIG_ID. In create mode a custom app's data is
	 * stored first, and APP_ID must be present. appID must be set before loadUIFieldConfig, which
	 * queries by it.
	 */
	public APFApplicationValidationHandler(JSONObject appConfigParams, boolean isUpdateConfig)
	{
		this.isUpdateConfig = isUpdateConfig;
		if (isUpdateConfig)
		{
			this.appID = APFAppHandler.getAppIdFromAppConfigId(appConfigParams.getLong("APP_CONFIG_ID"));
		}
		else
		{
			if (appConfigParams.optBoolean("IS_CUSTOM_APP", false))
			{
				APFAppHandler.addOrUpdateCustomAppData(appConfigParams, isUpdateConfig);
			}
			this.appID = appConfigParams.getLong("APP_ID");
		}
		this.appConfigParams = appConfigParams;
		this.loadUIFieldConfig();
	}

	private void loadUIFieldConfig()
	{
        // Limits rows to this app and to its enabled app-capability links.
        Criteria uiFieldCriteria = new Criteria(Column.getColumn("APFApplications", "APP_ID"), appID, 0);
        uiFieldCriteria = uiFieldCriteria.and(new Criteria(Column.getColumn("APFAppVsCapability", "IS_ENABLED"), true, 0));
        SelectQuery uiFieldQuery = DBUtil.getJoinQuery("APFApplications", "APFAppVsUIFields", "APP_ID", "APP_ID", 1, uiFieldCriteria);
        uiFieldQuery.addJoin(new Join("APFAppVsUIFields", "APFUIFields", new String[] {"FIELD_ID"}, new String[] {"FIELD_ID"}, 1));
        uiFieldQuery.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldVsModule", new String[] {"FIELD_MAPPING_ID"}, new String[] {"FIELD_MAPPING_ID"}, 1));
        uiFieldQuery.addJoin(new Join("APFApplications", "APFAppVsCapability", new String[] {"APP_ID"}, new String[] {"APP_ID"}, 2));
        uiFieldQuery.addJoin(new Join("APFAppVsCapability", "APFCapabilities", new String[] {"CAPABILITY_ID"}, new String[] {"CAPABILITY_ID"}, 2));
        uiFieldQuery.addJoin(new Join("APFApplications", "APFAppVsModule", new String[] {"APP_ID"}, new String[] {"APP_ID"}, 2));
        uiFieldQuery.addJoin(new Join("APFAppVsModule", "APFModules", new String[] {"MODULE_ID"}, new String[] {"MODULE_ID"}, 2));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_ID"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFUIFields", "FIELD_NAME"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFUIFields", "IS_CREDENTIAL_FIELD"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFUIFields", "IS_MANDATORY"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_ID"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFModules", "MODULE_NAME"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFModules", "IMPL_CLASS"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_MAPPING_ID"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFAppVsUIFields", "FIELD_ID"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFAppUIFieldVsModule", "APP_FIELD_MODULE_MAPPING_ID"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFAppUIFieldVsModule", "MODULE_ID"));
        uiFieldQuery.addSelectColumn(Column.getColumn("APFAppUIFieldVsModule", "FIELD_MAPPING_ID"));
        try
        {
            // Reads twice: once for the joined app data, and once for the whole APFModules table,
            // which turns a field's module ID into its name.
            DataObject uiFieldsObject = CommonUtil.getPersistence().get(uiFieldQuery);
            DataObject moduleDObj = DBUtil.getDataObject("APFModules",null, null);
            Iterator<Row> itr = uiFieldsObject.getRows("APFUIFields");
            while (itr.hasNext())
            {
                Row r = itr.next();
                // Finds a field's mapping row by FIELD_ID, then its module link by
                // FIELD_MAPPING_ID.
                Row appVsFieldRow = uiFieldsObject.getRow("APFAppVsUIFields", new Criteria(Column.getColumn("APFAppVsUIFields", "FIELD_ID"), r.get("FIELD_ID"), 0));
                Row appUIVsModuleRow = uiFieldsObject.getRow("APFAppUIFieldVsModule", new Criteria(Column.getColumn("APFAppUIFieldVsModule", "FIELD_MAPPING_ID"), appVsFieldRow.get("FIELD_MAPPING_ID"), 0));
                JSONObject uiFieldObj = JSONUtil.rowToJSON(r);
                // Non-credential fields default to GENERAL. For credential fields, org.json's put
                // with null drops MODULE, so unless a module link sets it, optString reads "" and
                // isMandatoryFieldsPresent never checks them.
                uiFieldObj.put("MODULE",!uiFieldObj.optBoolean("IS_CREDENTIAL_FIELD") ? "GENERAL" : null);
                if(appUIVsModuleRow != null && appUIVsModuleRow.get("MODULE_ID") != null) {
                    Row moduleRow = moduleDObj.getRow("APFModules", new Criteria(Column.getColumn("APFModules", "MODULE_ID"), appUIVsModuleRow.get("MODULE_ID"), 0));
                    uiFieldObj.put("MODULE",moduleRow.get("MODULE_NAME"));
                }
                // Keyed by name, so a later row with the same FIELD_NAME replaces an earlier one.
                configUIMap.put((String) r.get("FIELD_NAME"), uiFieldObj);
            }
            itr = uiFieldsObject.getRows("APFCapabilities");
            while (itr.hasNext())
            {
                Row r = itr.next();
                configCapabilityMap.put((String) r.get("CAPABILITY_NAME"), JSONUtil.rowToJSON(r));
            }
            itr = uiFieldsObject.getRows("APFModules");
            while (itr.hasNext())
            {
                Row r = itr.next();
                configModulesMap.put((String) r.get("MODULE_NAME"), JSONUtil.rowToJSON(r));
            }
        }
        catch (Exception e)
        {
            // A failed load is only logged, and the checks then run on whatever entries the maps
            // already hold.
            LOGGER.log(Level.SEVERE, "Error occurred while preparing configList :: ", e);
        }

	}

	/**
	 * Returns false at the first mandatory field left empty. Create mode checks every known field.
	 * Update mode checks only the keys sent in appConfigParams, so fields that are not resent are
	 * never looked at.
	 */
	public boolean isMandatoryFieldsPresent()
	{
		if (this.appConfigParams.optBoolean("IS_CUSTOM_APP", false))
		{
			return isCustomAppMandatoryFieldsPresent();
		}
        boolean isFieldPresent = true;
        Set iterableSet = isUpdateConfig ? appConfigParams.keySet() : configUIMap.keySet();
        for (Object fieldName : iterableSet)
        {
            JSONObject obj = configUIMap.get(fieldName);
            if(obj != null){
                // For example, in create mode a mandatory SAML_SSO field counts only when
                // IS_SAML_SSO_ENABLED is true, and then a missing or empty value fails. A GENERAL
                // field counts whenever it is mandatory. In update mode, every sent mandatory
                // field in a supported module counts.
                if (obj.optBoolean("IS_MANDATORY") && validationSupportedModule.contains(obj.optString("MODULE")) &&
                        (isUpdateConfig ||
                                appConfigParams.optBoolean("IS_"+obj.optString("MODULE")+"_ENABLED") ||
                                obj.optString("MODULE").equals("GENERAL")) &&
                        appConfigParams.optString((String)fieldName).length()<1) {
                    isFieldPresent = false;
                    break;
                }
            }
        }
        return isFieldPresent;
    }

    /**
     * Checks fixed fields in order and stops at the first one missing. APP_CONFIG_NAME is always
     * required. SAML_URL is required for SP-initiated SAML, and ACS_URL and ENTITY_ID for
     * IdP-initiated SAML. LOGIN_REDIRECT_URI is required whenever SAML SSO is off.
     * IDP_INITIATE_URL is required for OAuth SSO with the IDP flow in any letter case, and
     * APP_BASE_LOGIN_URL when bookmark is on.
     */
    private boolean isCustomAppMandatoryFieldsPresent()
	{
		boolean isFieldPresent = true;
		boolean isSamlSSOEnabled = appConfigParams.optBoolean("IS_SAML_SSO_ENABLED");
		boolean isOauthSSOEnabled = appConfigParams.optBoolean("IS_OAUTH_SSO_ENABLED");
		boolean isBookmarkEnabled = appConfigParams.optBoolean("IS_BOOKMARK_ENABLED");
		boolean isIDPInitiatedSAML = appConfigParams.optBoolean("IS_IDP_INITIATED_FLOW");
		boolean isIDPOauthFlow = appConfigParams.optString("SELECTED_OAUTH_FLOW").equalsIgnoreCase("IDP");

		if (appConfigParams.optString("APP_CONFIG_NAME").length() < 1)
		{
			isFieldPresent = false;
		}
		else if (appConfigParams.optString("SAML_URL").length() < 1 && isSamlSSOEnabled && !isIDPInitiatedSAML)
		{
			isFieldPresent = false;
		}
		else if (appConfigParams.optString("ACS_URL").length() < 1 && isSamlSSOEnabled && isIDPInitiatedSAML)
		{
			isFieldPresent = false;
		}
		else if (appConfigParams.optString("ENTITY_ID").length() < 1 && isSamlSSOEnabled && isIDPInitiatedSAML)
		{
			isFieldPresent = false;
		}
		else if (appConfigParams.optString("LOGIN_REDIRECT_URI").length() < 1 && !isSamlSSOEnabled)
		{
			isFieldPresent = false;
		}
		else if (appConfigParams.optString("IDP_INITIATE_URL").length() < 1 && isOauthSSOEnabled && isIDPOauthFlow)
		{
			isFieldPresent = false;
		}
		else if (appConfigParams.optString("APP_BASE_LOGIN_URL").length() < 1 && isBookmarkEnabled)
		{
			isFieldPresent = false;
		}
		return isFieldPresent;
	}

	/**
	 * Custom apps are judged only by IS_SSO_ENABLED. Otherwise the enabled capability set is built
	 * and must be non-empty, must pass the product check, and must have an enabled module for each
	 * capability.
	 */
	public boolean isCapabilityValid() throws DataAccessException {
		boolean isCapabilityValid = false;
		if (this.appConfigParams.optBoolean("IS_CUSTOM_APP", false))
		{
			return appConfigParams.optBoolean("IS_SSO_ENABLED");
		}
		if(isUpdateConfig) {
			// Update mode starts from the capabilities stored as enabled for this config,
			// replacing whatever the set held.
			configuredCapabilities = getConfiguredCapabilitiesSet();
			for(String capabilityName:configCapabilityMap.keySet()) {
			    JSONObject obj = configCapabilityMap.get(capabilityName);
				// A flag sent as false removes the capability, a flag sent as true adds it, and an
				// absent flag keeps the stored state. For example, stored {A} with IS_B_ENABLED
				// true and no A flag gives {A, B}.
				if(!appConfigParams.optBoolean("IS_"+obj.getString("CAPABILITY_NAME")+"_ENABLED", true)) {
					configuredCapabilities.remove(capabilityName);
				} else if (appConfigParams.optBoolean("IS_"+obj.getString("CAPABILITY_NAME")+"_ENABLED", false)) {
					configuredCapabilities.add(capabilityName);
				}
			}
			isCapabilityValid = !configuredCapabilities.isEmpty() && checkProductCapabilityValidation();
		} else {
			// Create mode adds each capability whose flag is true. The set starts empty for a new
			// handler but keeps earlier additions if this method is called again.
			for(String capabilityName:configCapabilityMap.keySet()) {
				JSONObject obj = configCapabilityMap.get(capabilityName);
				isCapabilityValid = isCapabilityValid || appConfigParams.optBoolean("IS_"+obj.getString("CAPABILITY_NAME")+"_ENABLED");
				if(appConfigParams.optBoolean("IS_"+obj.getString("CAPABILITY_NAME")+"_ENABLED")) {
					configuredCapabilities.add(capabilityName);
				}
			}
			// Because of short-circuiting, the product check runs only when at least one flag is
			// true.
			isCapabilityValid = isCapabilityValid && checkProductCapabilityValidation();
		}
		return isCapabilityValid && isModuleValid();
	}

	/**
	 * Passes the configured set to the APF_APPLICATIONS implementation with false as the second
	 * argument, and treats any exception as invalid.
	 */
	private boolean checkProductCapabilityValidation() {
		try {
			APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
			return integrationImpl.validateCapabilityCheck(configuredCapabilities,false);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while validating product capability check :: ", e);
			return false;
		}
	}

	/**
	 * Takes enabled module IDs from MODULES in the request, or in update mode from the stored
	 * config. A create request without MODULES fails.
	 */
	private boolean isModuleValid() {
		try {
			JSONArray enabledModulesArray = new JSONArray();
			if(appConfigParams.has(MODULES)) {
				enabledModulesArray = appConfigParams.getJSONArray(MODULES);
			} else if(isUpdateConfig) {
				enabledModulesArray = APFAppHandler.getConfigProps(appConfigParams.getLong("APP_CONFIG_ID")).getJSONArray(MODULES);
			} else {
				return false;
			}
			List enabledModules = JSONUtil.convertJSONArrayToList(enabledModulesArray);
			// Every configured capability needs at least one of its associated modules enabled
			for(String capabilityName : configuredCapabilities) {
				ApplicationConstants.APFCapability capability = ApplicationConstants.APFCapability.getCapability(capabilityName);
				boolean isModuleValid = false;
				for(String module : capability.getAssociatedModules()) {
					// A module counts only if it is linked to this app. Its ID is matched both as
					// stored and as a string, so MODULES may hold numbers or strings; for example,
					// "7" matches a stored 7.
					if(configModulesMap.containsKey(module) && (enabledModules.contains(configModulesMap.get(module).get("MODULE_ID")) || enabledModules.contains(configModulesMap.get(module).get("MODULE_ID").toString()))) {
						isModuleValid = true;
					}
				}
				if(!isModuleValid) {
					return false;
				}
			}
		} catch (Exception e) {
			// Any exception, such as stored config lacking MODULES, makes the check fail.
			LOGGER.log(Level.SEVERE, "Error occurred while preparing configList :: ", e);
			return false;
		}
		return true;
	}

	/**
	 * Returns the names of capabilities marked enabled for this APP_CONFIG_ID in
	 * APFAppConfigVsCapability. Database errors propagate out of isCapabilityValid.
	 */
	private Set<String> getConfiguredCapabilitiesSet() throws DataAccessException {
        Set<String> configuredCapability = new HashSet<>();
        SelectQuery configuredAppCapabilityQuery = DBUtil.getJoinQuery("APFAppConfigVsCapability", "APFCapabilities", "CAPABILITY_ID", "CAPABILITY_ID", 2,null);
        configuredAppCapabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_ID"));
        configuredAppCapabilityQuery.addSelectColumn(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"));
        Criteria configuredAppCapabilityCriteria = new Criteria(Column.getColumn("APFAppConfigVsCapability", "APP_CONFIG_ID"), appConfigParams.get("APP_CONFIG_ID"), 0);
        configuredAppCapabilityCriteria = configuredAppCapabilityCriteria.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), true, 0));
        configuredAppCapabilityQuery.setCriteria(configuredAppCapabilityCriteria);
        DataObject configuredAppCapabilityDO = CommonUtil.getPersistence().get(configuredAppCapabilityQuery);
        Iterator<Row> itr = configuredAppCapabilityDO.getRows("APFCapabilities");
        while(itr.hasNext()) {
            Row r = itr.next();
            configuredCapability.add((String) r.get("CAPABILITY_NAME"));
        }
        return configuredCapability;
    }
}
