/*
 * Stores and serves SAML single sign-on settings for an application module, on top of the base
 * module's add and read flow. During an add or update, preAdd runs first: it writes per-app SAML
 * defaults for custom apps, loads certificate data into the request, and sets SAML_URL for
 * IdP-initiated flows. postAdd then moves the SAML_CONFIG_PROPS keys from the request into one
 * APFSamlConfigProps row per configuration before handing the rest to the base class. The read
 * methods rebuild IdP details and login URLs from those two tables.
 */
package com.calvodex.wsmfw.apf.module.saml.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.APFBaseModuleImpl;
import com.calvodex.wsmfw.apf.module.saml.APFSAMLConstants;
import com.calvodex.wsmfw.apf.module.saml.handler.APFSAMLHandler;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.validator.routines.UrlValidator;
import org.json.JSONObject;

public class APFSAMLModuleImpl extends APFBaseModuleImpl {

    private static final Logger LOGGER = Logger.getLogger(APFSAMLModuleImpl.class.getName());

    @Override
    public void handleAdvConfiguration(long appId, long appConfigId) {
    }

    @Override
    public void preAdd(JSONObject configParams, boolean isUpdateConfig, boolean isCustomApp) throws Exception {
        APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
        if (!integrationImpl.isHttpsEnabledInAccessUrl()) {
            throw new Exception("idm.configuration.application.sso.https_enabled");
        }
        try {
            Long appId = configParams.getLong("APP_ID");

            if (isCustomApp) {
                Criteria critSamlAppProps = new Criteria(Column.getColumn("APFSamlProps", "APP_ID"), appId, QueryConstants.EQUAL, false);
                DataObject samlAppPropsDo = CommonUtil.getPersistence().get("APFSamlProps", critSamlAppProps);
                Row samlAppPropsRow;
                // An update whose APFSamlProps row is missing takes the new-row path, and the
                // matching test below then adds rather than updates, so both branches stay in
                // step.
                if (isUpdateConfig && samlAppPropsDo.containsTable("APFSamlProps")) {
                    samlAppPropsRow = samlAppPropsDo.getFirstRow("APFSamlProps");
                } else {
                    samlAppPropsRow = new Row("APFSamlProps");
                    samlAppPropsRow.set("APP_ID", appId);
                    samlAppPropsRow.set("ACCOUNT_LINKING_ATTRIBUTE_MAPPING", integrationImpl.getDefaultDirSrcAttributesforApp());
                }

                // Only keys present in the request are copied, so an update that omits SHA_METHOD
                // keeps the stored value.
                if (configParams.has("SHA_METHOD")) {
                    samlAppPropsRow.set("SHA_METHOD", configParams.get("SHA_METHOD"));
                }

                if (configParams.has("SIGNED_SAML_RESPONSE")) {
                    samlAppPropsRow.set("SIGNED_SAML_RESPONSE", configParams.get("SIGNED_SAML_RESPONSE"));
                }

                if (configParams.has("IS_IDP_INITIATED_FLOW")) {
                    samlAppPropsRow.set("IS_IDP_INITIATED_FLOW", configParams.get("IS_IDP_INITIATED_FLOW"));
                }

                if (isUpdateConfig && samlAppPropsDo.containsTable("APFSamlProps")) {
                    samlAppPropsDo.updateRow(samlAppPropsRow);
                    CommonUtil.getPersistence().update(samlAppPropsDo);
                } else {
                    samlAppPropsDo.addRow(samlAppPropsRow);
                    CommonUtil.getPersistence().add(samlAppPropsDo);
                }
            }

            if (!isCustomApp) {
                APFSAMLHandler.fillSAMLDefaultProps(appId, configParams);
            }

            // Certificate properties are loaded on every add, but on an update only when the
            // request names a CONFIG_IDENTIFIER.
            if (!isUpdateConfig || configParams.has("CONFIG_IDENTIFIER")) {
                APFSAMLHandler.getSAMLCertProps(configParams.optString("CONFIG_IDENTIFIER", null), configParams);
            }

            if (configParams.optBoolean("IS_IDP_INITIATED_FLOW", false)) {
                // On update, prefer the identifier already stored for this configuration
                String configIdentifier = isUpdateConfig && APFSAMLHandler.getSamlConfigProps(configParams.getLong("APP_CONFIG_ID")) != null ? APFSAMLHandler.getSamlConfigProps(configParams.getLong("APP_CONFIG_ID")).optString("CONFIG_IDENTIFIER", null) : configParams.optString("CONFIG_IDENTIFIER", null);
                JSONObject idpURLDetails = APFSAMLHandler.getIDPDetailsURL(isCustomApp ? "custom_saml_app" : (String) APFAppHandler.getAppDetails(appId, "APP_NAME"), configIdentifier);
                configParams.put("SAML_URL", idpURLDetails.optString("IDP_LOGIN_URL", null));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
    }

    @Override
    public void postAdd(JSONObject configParams, boolean isUpdateConfig, Long appConfigId) {
        try {
            Persistence persistence = CommonUtil.getPersistence();

            // On a fresh add, certificate data comes from the named identifier, or is filled by
            // fillSAMLCertificateProps when the request has none.
            if (!isUpdateConfig) {
                String configIdentifier = configParams.optString("CONFIG_IDENTIFIER", null);
                if (configIdentifier != null) {
                    APFSAMLHandler.getSAMLCertProps(configIdentifier, configParams);
                } else {
                    APFSAMLHandler.fillSAMLCertificateProps(configParams);
                }
            }

            // The response attributes are reset to the app's defaults on updates as well as adds.
            APFSAMLHandler.setSAMLResponseAttribute(appConfigId, APFSAMLHandler.getDefaultSAMLResponseAttributeArray(configParams.getLong("APP_ID")));

            boolean updatePropsRow = false;
            Criteria configCrit = new Criteria(Column.getColumn("APFSamlConfigProps", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL, false);
            DataObject configDO = persistence.get("APFSamlConfigProps", configCrit);

            Row configRow;
            if (configDO.containsTable("APFSamlConfigProps")) {
                configRow = configDO.getFirstRow("APFSamlConfigProps");
                updatePropsRow = true;
            } else {
                // A fresh DataObject is built for the insert instead of reusing the empty result
                // of the query.
                configDO = persistence.constructDataObject();
                configRow = new Row("APFSamlConfigProps");
                configRow.set("APP_CONFIG_ID", appConfigId);
            }

            for (String propName : APFSAMLConstants.SAML_CONFIG_PROPS) {
                if (configParams.has(propName)) {
                    configRow.set(propName, configParams.get(propName));
                    // Each copied key is removed from configParams, so super.postAdd below never
                    // sees SAML-specific properties.
                    configParams.remove(propName);
                }
            }
            if (updatePropsRow) {
                configDO.updateRow(configRow);
                persistence.update(configDO);
            } else {
                configDO.addRow(configRow);
                persistence.add(configDO);
            }

            APFIntegrationInterface integrationImpl = (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
            integrationImpl.setDefaultAccountLinkingSettings(appConfigId);
            super.postAdd(configParams, isUpdateConfig, appConfigId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred in postAdd :: " + e.getMessage(), e);
        }
    }

    @Override
    public void getModuleAppConfigProps(Long appConfigId, String appName, JSONObject requiredProps, Boolean isModuleEnabled, Boolean isRequestFromClientApp) {
        try {
            Criteria samlPropCrit = new Criteria(Column.getColumn("APFSamlConfigProps", "APP_CONFIG_ID"), appConfigId, QueryConstants.EQUAL);
            DataObject samlPropdO = CommonUtil.getPersistence().get("APFSamlConfigProps", samlPropCrit);
            if (samlPropdO.containsTable("APFSamlConfigProps")) {

                // Any app name containing "custom_saml" is looked up as the shared
                // "custom_saml_app" entry.
                JSONObject idpDetails = APFSAMLHandler.getSAMLConfigDetails(appConfigId, appName.contains("custom_saml") ? "custom_saml_app" : appName);
                Iterator<String> idpKeys = idpDetails.keys();
                while (idpKeys.hasNext()) {
                    String key = idpKeys.next();
                    requiredProps.put(key, idpDetails.get(key));
                }

                JSONObject samlProps = JSONUtil.rowToJSON(samlPropdO.getFirstRow("APFSamlConfigProps"));
                String[] reqSAMLProps = APFSAMLConstants.SAML_EDITABLE_CONFIG_PROPS;
                for (String reqSAMLProp : reqSAMLProps) {
                    // org.json's put with a null value removes the key, so editable properties
                    // absent from the row are left out of requiredProps rather than sent as null.
                    requiredProps.put(reqSAMLProp, samlProps.opt(reqSAMLProp));
                }
            }
            // The enabled flag is set even when the configuration has no SAML row.
            requiredProps.put("IS_SAML_SSO_ENABLED", isModuleEnabled);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while getting SAML module configuration :: " + e.getMessage(), e);
        }
    }

    @Override
    public void getIDPConfigDetails(JSONObject requestParams, JSONObject idpConfObj) {
        try {
            String appName = requestParams.optString("APP_NAME", null);
            String shaMethod = requestParams.optString("SHA_METHOD", null);
            Boolean isFingerPrintFormatted = true;
            String configIdentifier = null;

            // Without SHA_METHOD in the request, custom apps fall back to SHA1 with a formatted
            // fingerprint, and other apps read the hash method and fingerprint format from their
            // stored SAML props; CONFIG_IDENTIFIER is read only when SHA_METHOD is given. A null
            // APP_NAME on this path throws, and the exception is logged.
            if (shaMethod == null) {
                if (appName.startsWith("custom_saml")) {
                    shaMethod = "SHA1";
                } else {
                    JSONObject appSAMLProps = APFSAMLHandler.getSamlProps(APFAppHandler.getAppId(appName));
                    isFingerPrintFormatted = appSAMLProps.optBoolean("IS_FORMATTED_FINGERPRINT", true);
                    shaMethod = appSAMLProps.optString("SHA_METHOD", null);
                }
            } else {
                configIdentifier = requestParams.optString("CONFIG_IDENTIFIER", null);
            }

            JSONUtil.mergeJSON(APFSAMLHandler.getIDPConfigDetails(appName, shaMethod, isFingerPrintFormatted, configIdentifier), idpConfObj, false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
    }

    @Override
    public void getDefaultConfigParams(List<String> requiredParams) {
        try {
            // Appends to the caller's list instead of replacing its contents.
            List samlDefRepProps = Arrays.asList(APFSAMLConstants.SAML_DEFAULT_REPLACEABLE_PROPS);
            requiredParams.addAll(samlDefRepProps);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
    }
    
    /**
     * getModuleConfigParams returns this same array instance on every call.
     */
    private static String[] samlConfigParams = {"CERTIFICATE_FINGERPRINT", "CERTIFICATE", "IS_SAML_SSO_ENABLED", "METADATA"};

    @Override
    public String[] getModuleConfigParams() {
        return samlConfigParams;
    }

    @Override
    public boolean isAppAllowedForUserAccess(Long appConfigId) {
        // Every configuration is treated as allowed for user access.
        return true;
    }

    @Override
    public String getDefaultAttribForModule(long appId, String attributeName) {
        try {
            Criteria c = new Criteria(Column.getColumn("APFSamlProps", "APP_ID"), appId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("APFSamlProps", c);
            if (dO.isEmpty())
                return null;
            Row r = dO.getFirstRow("APFSamlProps");
            if (r.get(attributeName) == null)
                return null;
            return (String) r.get(attributeName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception :: ", e);
        }
        return null;
    }

    @Override
    public void constructIdpLoginUrl(Long appConfigId, JSONObject idpConfObject, String username) {
        try {
            Long appId = APFAppHandler.getAppIdFromAppConfigId(appConfigId);
            String appName = (String) APFAppHandler.getAppDetails(appId, "APP_NAME");
            // A missing IS_CUSTOM_APP gives null here, and unboxing it below throws; the exception
            // is logged and SSO_SAML_URL is not set.
            Boolean isCustomApp = (Boolean) APFAppHandler.getAppProperty(appId, "IS_CUSTOM_APP");
            JSONObject samlConfigProps = APFSAMLHandler.getSamlConfigProps(appConfigId);
            String configIdentifier = samlConfigProps.optString("CONFIG_IDENTIFIER");
            String samlUrl = null;
            if (samlConfigProps.optBoolean("IS_IDP_INITIATED_FLOW")) {
                samlUrl = ((APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS")).getProductAccessURL() + "/iamapps/ssologin/" + (isCustomApp ? "custom_saml_app" : appName) + "/" + configIdentifier;
            } else {
                // optString without a default gives "" when SAML_URL is not stored.
                samlUrl = samlConfigProps.optString("SAML_URL");
            }
            // Google login URL expects the mapped user name appended
            if (appName.equals("google")) {
                // This overrides the IdP-initiated URL too, so google always gets the stored
                // SAML_URL followed by the username.
                samlUrl = samlConfigProps.optString("SAML_URL");
                samlUrl = samlUrl + username;
            }
            idpConfObject.put("SSO_SAML_URL", samlUrl);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while constructing IDP login URL :: " + e.getMessage(), e);
        }
    }
    
    @Override
    public void validateFormDetails(JSONObject idpConfigObject) throws Exception {
        JSONObject URIObj = new JSONObject();	
        	 
    	if(idpConfigObject.optBoolean("IS_CUSTOM_APP", false) && (idpConfigObject.has("SAML_URL") || idpConfigObject.has("ACS_URL")))	
    	{	
    		// Putting a null value drops the key, so only the URLs actually present in the request
    		// are iterated below.
    		URIObj.put("SAML_URL", idpConfigObject.optString("SAML_URL", null));	
    		URIObj.put("ACS_URL", idpConfigObject.optString("ACS_URL", null));	
    		
    		Iterator<String> URIIterator = URIObj.keys();
    		while(URIIterator.hasNext()){	
    			String key = URIIterator.next();	
    			String url = URIObj.getString(key);	
    			
    			// The && binds first, so SAML_URL is skipped under an IdP-initiated flow, and any
    			// empty URL is skipped for either key.
    			if(key.equals("SAML_URL") && idpConfigObject.optBoolean("IS_IDP_INITIATED_FLOW", false)||url.isEmpty())	
    				continue;	
    					
    			String[] schemes = {"http","https"};// DEFAULT schemes = "http", "https", "ftp"	
    			UrlValidator urlValidator = new UrlValidator(schemes, UrlValidator.ALLOW_LOCAL_URLS);	
    			if (!urlValidator.isValid(url))	
    				throw new Exception("appfw.iamapps.sso.saml.error.url_field_invalid");	
    		}	
    	}
     }
}
