/*
 * Reads and updates logon-page settings for the admin web client and writes the result as JSON
 * text through CommonUtil.setResponseText. Four settings groups (captcha, block-user, mobile app
 * and logon options) each have their own delegation authorization check on the request, applied
 * both when reading and when writing. A read builds one JSON object holding the four authorization
 * flags plus only the groups the caller may see. An update takes a "logonDetails" JSON parameter
 * with the same group keys, applies each permitted group in turn and collects a single status.
 * Mobile-app and concurrent-login values are PARAM_NAME/PARAM_VALUE rows in ADSMLogonParams, while
 * the three logon-page switches are SyM parameters handled by ADSMPersUtil.
 */
package com.adventnet.sym.adsm.common.webclient.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.captcha.CaptchaHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ADMPLogonGeneralAction {

    /**
     * Volatile is required for the double-checked locking in getInstance, so a thread that reads a
     * non-null instance without the lock always sees a fully constructed object.
     */
    private static volatile ADMPLogonGeneralAction instance = null;
    private Logger logger = Logger.getLogger(ADMPLogonGeneralAction.class.getName());

    public static ADMPLogonGeneralAction getInstance() {
        if (instance == null) {
            synchronized (ADMPLogonGeneralAction.class) {
                // The second null check under the lock stops two threads that both passed the
                // first check from each creating an instance.
                if (instance == null) {
                    instance = new ADMPLogonGeneralAction();
                }
            }
        }
        return instance;
    }

    /**
     * This method will retrieve the logon general details like captcha/block/mobile settings
     *
     * @param request
     * @param response
     */
    public void getLogonGeneralSettings(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject logonSettings = new JSONObject();
            logonSettings.put("isCaptchaAuthorized", ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CAPTCHA_SETTINGS_ACTION_ID));
            logonSettings.put("isBlockUserAuthorized", ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.BLOCK_USER_SETTINGS_ACTION_ID));
            logonSettings.put("isMobileAppSettingsAuthorized", ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MOBILE_APP_SETTINGS_ACTION_ID));
            logonSettings.put("isLogonSettingsAuthorized", ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.LOGON_SETTINGS_ACTION_ID));

            // The flags stored just above are read back, so each settings group is fetched only
            // when its flag is true; an unauthorized caller gets the flag as false and no group
            // key at all.
            if (logonSettings.optBoolean("isCaptchaAuthorized")) {
                logonSettings.put("CAPTCHA_SETTINGS", CaptchaHandler.getLogonCaptchaSettings());
            }

            if (logonSettings.optBoolean("isBlockUserAuthorized")) {
                logonSettings.put("BLOCKUSER_SETTINGS", AuthConfigHandler.getBlockUserSettings());
            }

            if (logonSettings.optBoolean("isMobileAppSettingsAuthorized")) {
                logonSettings.put("MOBILE_APP_SETTINGS", getMobileAppSettings());
            }

            if (logonSettings.optBoolean("isLogonSettingsAuthorized")) {
                logonSettings.put("LOGON_SETTINGS", getLogonSettings());
            }

            CommonUtil.setResponseText(response, logonSettings.toString());
        } catch (Exception e) {
            // Any exception from an authorization check or a group fetch discards the partly built
            // object, so the client receives only this error key.
            CommonUtil.setResponseText(response, "{\"eSTATUS\":\"ads.admin.logonsettings.get.error\"}");
            logger.log(Level.INFO, "Exception while getting logon settings", e);
        }
    }

    /**
     * This method will retrieve mobile app settings
     *
     * @return JSONObject
     */
    private JSONObject getMobileAppSettings() {
        JSONObject mobileSettings = new JSONObject();
        try {
            //retrieving mobile app access settings
            Criteria crit = new Criteria(Column.getColumn("ADSMLogonParams", "PARAM_NAME"), "ALLOW_ACCESS_FROM_ANDROID", 2);
            // The two parameter names are OR-ed so one persistence read returns both rows, and
            // each row becomes a JSON key named by its PARAM_NAME.
            crit = crit.or(new Criteria(Column.getColumn("ADSMLogonParams", "PARAM_NAME"), "ALLOW_ACCESS_FROM_IOS", 2));

            DataObject logonDO = CommonUtil.getPersistence().get("ADSMLogonParams", crit);
            Iterator it = logonDO.getRows("ADSMLogonParams");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                // A parameter with no row simply leaves its key absent, and a PARAM_VALUE that is
                // not a String fails the cast and ends the loop in the catch below.
                mobileSettings.put(r.get("PARAM_NAME").toString(), (String) r.get("PARAM_VALUE"));
            }

        } catch (Exception e) {
            // On failure whatever was collected so far is returned rather than thrown, so the
            // caller still answers successfully, only with fewer keys.
            e.printStackTrace();
        }

        return mobileSettings;
    }

    /**
     * This method will retrieve logon settings
     *
     * @return JSONObject
     */
    private JSONObject getLogonSettings() {
        JSONObject logonSettings = new JSONObject();
        try {
            logonSettings.put("DISABLE_CONCURRENT_LOGIN",ADSMPersUtil.getLogonParameter("DISABLE_CONCURRENT_LOGIN"));
            String showForgetPassword= ADSMPersUtil.getSyMParameter("showForgetPassword");
            // Defaults when a parameter is unset: forget-password shown ("true"),
            // remember-password hidden ("false") and logon-to shown ("true"), all sent as strings,
            // unlike DISABLE_CONCURRENT_LOGIN, which is sent as getLogonParameter returns it.
            if(showForgetPassword == null){
                showForgetPassword = "true";
            }
            String showRememberPassword= ADSMPersUtil.getSyMParameter("showRememberPassword");
            if(showRememberPassword == null){
                showRememberPassword = "false";
            }
            String showlogonto= ADSMPersUtil.getSyMParameter("showLogonToOption");
            if(showlogonto == null){
                showlogonto = "true";
            }
            logonSettings.put("SHOW_FORGET_PASSWORD", showForgetPassword);
            logonSettings.put("REMEMBER_ME", showRememberPassword);
            logonSettings.put("LOGON_TO", showlogonto);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return logonSettings;
    }

    /**
     * This method will update the all logon related settings such as captcha/block user/mobile app settings
     *
     * @param request
     * @param response
     */
    public void updateLogonGeneralSettings(HttpServletRequest request, HttpServletResponse response) {
        try {
            // A missing parameter becomes an empty object, which the length check below turns into
            // no updates and a response of just "{}".
            String logonDetails = request.getParameter("logonDetails") != null ? request.getParameter("logonDetails") : "{}";
            JSONObject logonSettings = new JSONObject(logonDetails);
            JSONObject status = new JSONObject();
            JSONObject updateResponse = new JSONObject();
            if (logonSettings.length() != 0) {
                // In demo mode no group is written and only the demo error is returned.
                if (CommonUtil.isDemo()) {
                    status.put("eSTATUS", "ads.common.error.demo_mode");
                } else {
                    if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.CAPTCHA_SETTINGS_ACTION_ID)) {
                        // getJSONObject throws when an authorized group's key is absent, which
                        // skips every later group while keeping the ones already applied, and the
                        // catch below writes no response text.
                        updateResponse = CaptchaHandler.updateLogonCaptchaSettings(logonSettings.getJSONObject("CAPTCHA_SETTINGS"));
                        // Success is signalled only by an sSTATUS key in the handler's result. A
                        // failure records the generic error but does not stop the remaining
                        // groups, and the later checks keep the first error entry.
                        if (!updateResponse.has("sSTATUS")) {
                            status.put("eSTATUS", "ads.admin.logonsettings.error");
                        }
                    }

                    if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.BLOCK_USER_SETTINGS_ACTION_ID)) {
                        updateResponse = AuthConfigHandler.updateBlockUserSettings(logonSettings.getJSONObject("BLOCKUSER_SETTINGS"));
                        if (!updateResponse.has("sSTATUS") && !status.has("eSTATUS")) {
                            status.put("eSTATUS", "ads.admin.logonsettings.error");
                        }
                    }

                    if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.MOBILE_APP_SETTINGS_ACTION_ID)) {
                        updateResponse = updateMobileAppSettings(logonSettings.getJSONObject("MOBILE_APP_SETTINGS"));
                        if (!updateResponse.has("sSTATUS") && !status.has("eSTATUS")) {
                            status.put("eSTATUS", "ads.admin.logonsettings.error");
                        }
                    }

                    if (ClientAuthorizationUtil.isAuthorized(request, DelegationUtil.LOGON_SETTINGS_ACTION_ID)) {
                        // The two arrays are parallel: index j maps a JSON key to its SyM
                        // parameter, e.g. REMEMBER_ME to showRememberPassword.
                        String[] jsonSymKeys = {"SHOW_FORGET_PASSWORD", "REMEMBER_ME", "LOGON_TO"};
                        String[] symKeys = {"showForgetPassword", "showRememberPassword", "showLogonToOption"};
                        JSONObject jsonSymKeysList = logonSettings.getJSONObject("LOGON_SETTINGS");
                        for (int j = 0; j < jsonSymKeys.length; j++) {
                            // getBoolean throws on a missing or non-boolean value, and
                            // String.valueOf normalises the result to "true" or "false" for the
                            // comparison below.
                            String jsonSymKey = String.valueOf(jsonSymKeysList.getBoolean(jsonSymKeys[j]));
                            String symValue = ADSMPersUtil.getSyMParameter(symKeys[j]);
                            // A parameter is written only when it differs. Stored "TRUE" against
                            // incoming true compares equal and is skipped, while a null stored
                            // value never matches and is always written.
                            if (!jsonSymKey.equalsIgnoreCase(symValue)) {
                                ADSMPersUtil.updateSyMParameter(symKeys[j], jsonSymKey);
                            }
                        }
                        // DISABLE_CONCURRENT_LOGIN is stored in ADSMLogonParams rather than as a
                        // SyM parameter, so it is sent alone to updateLogonSettings.
                        updateResponse =  updateLogonSettings(new JSONObject()
                            .put("DISABLE_CONCURRENT_LOGIN",jsonSymKeysList.getBoolean("DISABLE_CONCURRENT_LOGIN")));
                        if (!updateResponse.has("sSTATUS") && !status.has("eSTATUS")) {
                            status.put("eSTATUS", "ads.admin.logonsettings.error");
                        }
                    }

                    // creating status message based on success/failure
                    if (!status.has("eSTATUS")) {
                        // Groups the caller is not authorized for are skipped silently, so a
                        // caller authorized for none of them still receives this success status.
                        status.put("sSTATUS", "ads.admin.logonsettings.success");
                    }
                }
            }
            CommonUtil.setResponseText(response, status.toString());
        } catch (Exception e) {
            // No response text is written on this path; the exception is only logged.
            logger.log(Level.INFO, "Exception while updating logon deatils", e);
        }
    }

    /**
     * This method will update mobile app settings
     *
     * @param mobileAppSettings
     * @return JSONObject
     */
    private JSONObject updateMobileAppSettings(JSONObject mobileAppSettings) {
        // Loads every ADSMLogonParams row, edits the Android and iOS rows in memory and then
        // persists both changes with a single update call.
        String tableName = "ADSMLogonParams";
        JSONObject status = new JSONObject();
        try {
            //updating mobile app settings
            Criteria crit = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), "ALLOW_ACCESS_FROM_ANDROID", 2);
            DataObject settingsDO = CommonUtil.getPersistence().get(tableName, (Criteria) null);
            Row r = settingsDO.getRow(tableName, crit);
            // The value is stored as the incoming JSON holds it, with no type conversion.
            r.set("PARAM_VALUE", mobileAppSettings.get("ALLOW_ACCESS_FROM_ANDROID"));
            settingsDO.updateRow(r);

            crit = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), "ALLOW_ACCESS_FROM_IOS", 2);
            r = settingsDO.getRow(tableName, crit);
            r.set("PARAM_VALUE", mobileAppSettings.get("ALLOW_ACCESS_FROM_IOS"));
            settingsDO.updateRow(r);

            CommonUtil.getPersistence().update(settingsDO);

            // Only the presence of sSTATUS matters to updateLogonGeneralSettings; this message
            // text is never forwarded to the client.
            status.put("sSTATUS", "ads.admin.logon.captcha.settings.success");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while updating mobile app settings", e);
        }

        return status;
    }
    
    /**
     * Updates the DISABLE_CONCURRENT_LOGIN row and returns a status object holding sSTATUS only if
     * the write succeeded.
     */
    private JSONObject updateLogonSettings(JSONObject logonSettings) {
        String tableName = "ADSMLogonParams";
        JSONObject status = new JSONObject();
        try {
            //updating logon settings
            Criteria crit = new Criteria(Column.getColumn(tableName, "PARAM_NAME"), "DISABLE_CONCURRENT_LOGIN", 2);
            DataObject settingsDO = CommonUtil.getPersistence().get(tableName, crit);
            // The fetch is filtered to the single DISABLE_CONCURRENT_LOGIN name, so the first row
            // of the result is the one to change.
            Row r = settingsDO.getRow(tableName);
            // The value here is the Boolean that updateLogonGeneralSettings read with getBoolean.
            r.set("PARAM_VALUE", logonSettings.get("DISABLE_CONCURRENT_LOGIN"));
            settingsDO.updateRow(r);
            CommonUtil.getPersistence().update(settingsDO);
            
            status.put("sSTATUS", "ads.admin.logon.captcha.settings.success");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while updating disable concurrent login settings", e);
        }

        return status;
    }
}
