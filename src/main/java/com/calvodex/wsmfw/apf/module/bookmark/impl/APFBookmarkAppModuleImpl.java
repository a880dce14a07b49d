/*
 * Handles the bookmark-app steps of the application module lifecycle. The login URL moves through
 * these steps in a fixed order. For a predefined app, preAdd fills APP_BASE_LOGIN_URL from the
 * app's template. postAdd then stores that URL in APFBookmarkAppConfigProps against the new
 * configuration ID. getModuleAppConfigProps and constructIdpLoginUrl later read the stored URL
 * back into the caller's JSON. validateFormDetails checks custom-app URLs, which do not go through
 * the template.
 */
package com.calvodex.wsmfw.apf.module.bookmark.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.wsmfw.apf.module.APFBaseModuleImpl;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.validator.routines.UrlValidator;
import org.json.JSONObject;

public class APFBookmarkAppModuleImpl extends APFBaseModuleImpl {

    private static final Logger LOGGER = Logger.getLogger(APFBookmarkAppModuleImpl.class.getName());

    @Override
    public void preAdd(JSONObject configParams, boolean isUpdateConfig, boolean isCustomApp) throws Exception {
        // Custom apps bring their own URL, which validateFormDetails checks. Only predefined apps
        // get the templated URL here.
        if(!isCustomApp) {
            Persistence persistence = CommonUtil.getPersistence();
            Criteria appPropsCrit = new Criteria(Column.getColumn("APFBookmarkAppProps", "APP_ID"), configParams.opt("APP_ID"), QueryConstants.EQUAL, false);
            DataObject appPropsDO = persistence.get("APFBookmarkAppProps", appPropsCrit);
            Row appProps = appPropsDO.getRow("APFBookmarkAppProps");
            // The template comes from the app-level props row chosen by APP_ID, not from any
            // per-configuration row.
            String url = (String) appProps.get("APP_DEF_BASE_LOGIN_URL");
            // Each %DC% token is replaced with APP_DC. If APP_DC is missing, optString gives an
            // empty string, so the token is simply removed.
            String replacedURL = url.replace("%DC%", configParams.optString("APP_DC"));
            configParams.put("APP_BASE_LOGIN_URL", replacedURL);
        }
    }

    @Override
    public void postAdd(JSONObject configParams, boolean isUpdateConfig, Long configId) {
        try {
            Persistence persistence = CommonUtil.getPersistence();
            Criteria appPropsCrit = new Criteria(Column.getColumn("APFBookmarkAppConfigProps", "APP_CONFIG_ID"), configId, QueryConstants.EQUAL, false);
            DataObject appPropsDO = persistence.get("APFBookmarkAppConfigProps", appPropsCrit);
            // If a row already exists for this configuration it is updated in place. Otherwise a
            // new row is inserted.
            if(appPropsDO.containsTable("APFBookmarkAppConfigProps")) {
                Row bookmarkProps = appPropsDO.getRow("APFBookmarkAppConfigProps");
                bookmarkProps.set("APP_BASE_LOGIN_URL", configParams.optString("APP_BASE_LOGIN_URL"));
                appPropsDO.updateRow(bookmarkProps);
                persistence.update(appPropsDO);
            } else {
                // A row is inserted only when a URL was supplied, so a configuration with an empty
                // URL has no bookmark row.
                if(!configParams.optString("APP_BASE_LOGIN_URL").isEmpty()) {
                    Row bookmarkProps = new Row("APFBookmarkAppConfigProps");
                    bookmarkProps.set("APP_CONFIG_ID", configId);
                    bookmarkProps.set("APP_BASE_LOGIN_URL", configParams.optString("APP_BASE_LOGIN_URL"));
                    appPropsDO.addRow(bookmarkProps);
                    persistence.add(appPropsDO);
                }
            }
            // The base postAdd runs only after the bookmark row has been written, and it is
            // skipped if that write throws.
            super.postAdd(configParams, isUpdateConfig, configId);
        } catch (Exception e) {
            // Errors are logged and not rethrown, so adding the configuration still succeeds
            // without the bookmark row.
            LOGGER.log(Level.SEVERE, "Exception occurred in postAdd :: "+e.getMessage(), e);
        }
    }

    @Override
    public void getModuleAppConfigProps(Long configId, String module, JSONObject attributes, Boolean isModuleEnabled, Boolean isClientProperties) {
        try {
            Row appConfigRow = (Row) DBUtil.getRowFromTable("APFBookmarkAppConfigProps", "APP_CONFIG_ID", configId);
            // With no stored row, neither APP_BASE_LOGIN_URL nor IS_BOOKMARK_ENABLED is put into
            // attributes.
            if (appConfigRow != null) {
                String loginUrl = (String) appConfigRow.get("APP_BASE_LOGIN_URL");
                attributes.put("APP_BASE_LOGIN_URL", loginUrl);
                attributes.put("IS_BOOKMARK_ENABLED", isModuleEnabled);
            }
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting bookmark module config:: "+e.getMessage(), e);
        }
    }

    @Override
    public void constructIdpLoginUrl(Long appConfigId, JSONObject appConfigProps, String mappedUser) {
        try {
            Row appConfigRow = (Row) DBUtil.getRowFromTable("APFBookmarkAppConfigProps", "APP_CONFIG_ID", appConfigId);
            // There is no null check here. A missing row makes get throw, which the catch below
            // logs, and appConfigProps is left without the URL.
            String loginUrl = (String) appConfigRow.get("APP_BASE_LOGIN_URL");
            appConfigProps.put("APP_BASE_LOGIN_URL", loginUrl);
        } catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Error while getting url for bookmark :: " + e.getMessage(), e);
        }
    }

    @Override
    public void validateFormDetails(JSONObject requestData) throws Exception {
        // Only custom apps that supply a URL are checked. Predefined apps get their URL from the
        // template in preAdd.
        if(requestData.optBoolean("IS_CUSTOM_APP", false) && requestData.has("APP_BASE_LOGIN_URL")) {
            String inputUrl = requestData.getString("APP_BASE_LOGIN_URL");
            String[] schemes = {"http","https"};
            // Only http and https URLs are accepted. ALLOW_LOCAL_URLS also lets through local host
            // names such as localhost.
            UrlValidator urlValidator = new UrlValidator(schemes, UrlValidator.ALLOW_LOCAL_URLS);
            if(! urlValidator.isValid(inputUrl)) {
                // The exception message is a message key string, not a readable sentence.
                throw new Exception("appfw.iamapps.sso.bookmark.error.url_field_invalid");
            }
        }
    }
}
