/*
 * Serves the admin privacy and security-hardening pages as Struts dispatch handlers that read
 * request data, call server-side handlers and write JSON back. getPrivacySettings and
 * savePrivacySettings form a read/write pair around the stored privacy config, several persisted
 * parameters (usage statistics, LAPS password export, hide-password, ML suggestion) and the
 * share-path credential. Both pass stored settings through removePasswords before anything reaches
 * the client. The remaining methods cover tab lists, auto-patch settings, patch history and
 * product-folder permission state, and all but the tab list require a super admin. Where a method
 * checks authorization, a failed check yields a body holding only isAuthorized false.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import com.adventnet.sym.adsm.common.server.admin.AutoPatchHandler;
import com.adventnet.sym.adsm.common.server.admin.ProductFolderHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPUserHandler;
import com.adventnet.sym.adsm.common.server.admin.constants.AdminConfigConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.metrack.METrackerUtil;
import com.adventnet.sym.adsm.common.server.o365.OMPIntegrationHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientAuthorizationUtil;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.calvodex.ads.fw.onpremise.roboupdate.patchupdater.PatchUpdateUtil;
import com.calvodex.ads.fw.privacy.PrivacyHandler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.me.tools.zcutil.METrack;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * As a DispatchAction, each public method taking request and response is a handler, and the Struts
 * mapping picks one per request by the dispatch parameter's value.
 */
public class PrivacySettingsAction extends DispatchAction {

    private static Logger logger = Logger.getLogger(PrivacySettingsAction.class.getName());

    /**
     * Marked volatile so the double-checked locking in getInstance never hands another thread a
     * partly constructed object.
     */
    private static volatile PrivacySettingsAction instance = null;

    /**
     * Lazily creates one shared instance; the second null check inside the lock stops two threads
     * that both passed the first check from each creating their own.
     */
    public static PrivacySettingsAction getInstance()
    {
        if (instance == null) {
            synchronized (PrivacySettingsAction.class) {
                if (instance == null) {
                    instance = new PrivacySettingsAction();
                }
            }
        }
        return instance;
    }

    /**
     * Copies every key into a new object, replacing only the export-file and backup-zip passwords
     * with empty strings, so the stored config object is read but never changed. Example: {A:1,
     * BACKUP_ZIP_PASSWORD:"x"} becomes {A:1, BACKUP_ZIP_PASSWORD:""}.
     */
    private static JSONObject removePasswords(final JSONObject settings) throws Exception
    {
        JSONObject newsettings = new JSONObject();
        Iterator keys = settings.keys();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            if (!key.equals("EXPORT_FILE_PASSWORD") && !key.equals("BACKUP_ZIP_PASSWORD")) {
                newsettings.put(key, settings.get(key));
            } else {
                newsettings.put(key, "");
            }
        }
        return newsettings;
    }

    /**
     * Builds the view the privacy page loads: the stored privacy config with passwords blanked,
     * plus the flags kept as separate parameters and the share-path logon name.
     */
    public void getPrivacySettings(final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        JSONObject settingsJson = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.PRIVACY_ACTION_ID)) {
            settingsJson.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, settingsJson);
            return;
        }
        boolean showDefault = false;
        settingsJson = removePasswords(PrivacyHandler.getInstance().getPrivacyConfig());
        String usageStatistics = ADSMPersUtil.getSyMParameter("USAGE_STATISTICS");
            // A USAGE_STATISTICS parameter that was never stored is reported as enabled, whereas a
            // missing LAPS export flag is reported as false.
            if (usageStatistics == null) {
                usageStatistics = "true";
            }
        settingsJson.put("USAGE_STATISTICS", Boolean.valueOf(usageStatistics));
        String allowLapsPwdExport = ADSMPersUtil.getSyMParameter("ALLOW_LAPS_PWD_EXPORT");
        settingsJson.put("ALLOW_LAPS_PWD_EXPORT", allowLapsPwdExport == null ? false : Boolean.valueOf(allowLapsPwdExport));
        // A non-empty credential list means share-path authentication is on; index 3 holds the
        // logon name that is shown, and the password is sent back empty in both branches.
        ArrayList<String> creds = SmbjUtil.getCredential();
        if ((creds != null) && (!creds.isEmpty())) {
            settingsJson.put("SHARE_PATH_AUTHENTICATION_ENABLED", true);
            settingsJson.put("SHARE_PATH_LOGON_NAME", creds.get(3));
            settingsJson.put("SHARE_PATH_PASSWORD", "");
        } else {
            settingsJson.put("SHARE_PATH_AUTHENTICATION_ENABLED", false);
            settingsJson.put("SHARE_PATH_LOGON_NAME", "");
            settingsJson.put("SHARE_PATH_PASSWORD", "");
        }
        settingsJson.put("HIDE_PASSWORD", PasswordUtil.getHidePasswordValue());
        // A missing temp parameter parses as false, so the ML suggestion is off unless explicitly
        // stored as true.
        settingsJson.put("SHOW_ML_SUGGESTION", Boolean.parseBoolean(ADSMPersUtil.getTempParameter("ML_PEER_TASK_ENABLED")));
        settingsJson.put("isAuthorized", true);
        ClientUtil.writeJSONResponse(response, settingsJson);
    }

    /**
     * Persists the privacy form sent as JSON in the "params" request parameter. The password,
     * protect, usage, LAPS and SHARE_PATH_* keys are read with getString/getBoolean, so a missing
     * one throws and the catch reports isSuccess false; settings written before the throw stay
     * written.
     */
    public void savePrivacySettings(final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        final Locale locale = request.getLocale();
        HttpSession session = request.getSession();
        final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isAuthorized(request, AdminConfigConstants.PRIVACY_ACTION_ID)) {
            responseObj.put("isAuthorized", false);
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        if (CommonUtil.isDemo()) {
            responseObj.put("status", "error");
            responseObj.put("statusMessage", rb.getString("admp.common.text.this_option_disable_for_online_demo"));
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        try {
            responseObj.put("isAuthorized", true);
            // If the session has no login id, the equals call below throws and the request ends as
            // a failure.
            final Long loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            final String jsonString = request.getParameter("params");
            JSONObject settingsJson = new JSONObject(jsonString);
            String exportPassword = settingsJson.getString("EXPORT_FILE_PASSWORD");
            String zipPassword = settingsJson.getString("BACKUP_ZIP_PASSWORD");
            // An empty zip password with protection on means keep the current one: the page
            // received it blanked, so the stored backup password is put back. Turning protection
            // off clears it; protection on with a non-empty value keeps the new value.
            if (settingsJson.getBoolean("PROTECT_EXPORTED_BACKUPS") && zipPassword.equals("")) {
                settingsJson.put("BACKUP_ZIP_PASSWORD", PrivacyHandler.getInstance().getBackupPassword());
            } else if (!settingsJson.getBoolean("PROTECT_EXPORTED_BACKUPS")) {
                settingsJson.put("BACKUP_ZIP_PASSWORD", "");
            }
            // Only the admin login sets the shared export-file password directly, with the same
            // keep-when-empty and clear-when-off rule as the zip password.
            if (loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
                if (settingsJson.getBoolean("PROTECT_EXPORTED_FILES") && exportPassword.equals("")) {
                    settingsJson.put("EXPORT_FILE_PASSWORD", PrivacyHandler.getInstance().getExportFilePassword());
                } else if (!settingsJson.getBoolean("PROTECT_EXPORTED_FILES")) {
                    settingsJson.put("EXPORT_FILE_PASSWORD", "");
                }
                PrivacyHandler.getInstance().updatePrivacyDetails(settingsJson);
            }
            else if (settingsJson.getBoolean("PROTECT_EXPORTED_FILES")){
                String adminPwd = PrivacyHandler.getInstance().getExportFilePassword();
                if (adminPwd == null || adminPwd.equals("")) {
                    settingsJson.put("EXPORT_FILE_PASSWORD", exportPassword);
                } else {
                    settingsJson.put("EXPORT_FILE_PASSWORD", adminPwd);
                }
                PrivacyHandler.getInstance().updatePrivacyDetails(settingsJson);

                if (exportPassword.equals("")) {
                    settingsJson.put("EXPORT_FILE_PASSWORD", ADMPUserHandler.getUserPersonalDetails(loginId, "EXPORT_PASSWORD"));
                } else {
                    settingsJson.put("EXPORT_FILE_PASSWORD", exportPassword);
                }
            } else {
                // With protection off, a non-admin stores an empty export password in the config
                // and later in their own personal details.
                settingsJson.put("EXPORT_FILE_PASSWORD", "");
                PrivacyHandler.getInstance().updatePrivacyDetails(settingsJson);
            }
            final Boolean usageStatistics = settingsJson.getBoolean("USAGE_STATISTICS");
            final String currentUsageStatStr = ADSMPersUtil.getSyMParameter("USAGE_STATISTICS");
            final boolean currUsageStatistics = Boolean.valueOf(currentUsageStatStr);
            logger.log(Level.INFO, "The usageStatistics " + usageStatistics + " and currUsageStatistics is " + currUsageStatistics);
            // The parameter is written only when the value changes or was never stored; only then
            // does tracking start or stop together with the IntegrationMETrack scheduler, so
            // resubmitting the same value leaves them untouched.
            if (currUsageStatistics != usageStatistics || currentUsageStatStr == null) {
                ADSMPersUtil.updateSyMParameter("USAGE_STATISTICS", usageStatistics.toString());
                if (usageStatistics) {
                    METrackerUtil.startMETracker();
                    OMPIntegrationHandler.enableScheduler("IntegrationMETrack");
                    METrack.enable(null);
                } else {
                    logger.log(Level.INFO, "Disabling ME tracker");
                    METrack.disable(null);
                    OMPIntegrationHandler.disableScheduler("IntegrationMETrack");
                }
            }
            final Boolean allowLAPSPwdExport = settingsJson.getBoolean("ALLOW_LAPS_PWD_EXPORT");
            final String allowLAPSPwdExportStr = ADSMPersUtil.getSyMParameter("ALLOW_LAPS_PWD_EXPORT");
            final boolean curAllowLAPSPwdExport = Boolean.valueOf(allowLAPSPwdExportStr);
	        // Same change-or-missing rule: the LAPS export flag is rewritten only when it differs
	        // from the stored value or none is stored.
	        if ((allowLAPSPwdExport != curAllowLAPSPwdExport) || allowLAPSPwdExportStr == null) {
	            ADSMPersUtil.updateSyMParameter("ALLOW_LAPS_PWD_EXPORT", allowLAPSPwdExport.toString());
	        }
            // HIDE_PASSWORD is optional in the request and defaults to false, unlike the required
            // keys read above.
            Boolean initialValue = settingsJson.optBoolean("HIDE_PASSWORD",false);
            String currentValueBool = ADSMPersUtil.getSyMParameter("HIDE_PASSWORD");
            boolean currPasswordValue = Boolean.valueOf(currentValueBool);
	        if ((currPasswordValue != initialValue) || currentValueBool == null) {
	            ADSMPersUtil.updateSyMParameter("HIDE_PASSWORD", initialValue.toString());
            }
            currentValueBool = ADSMPersUtil.getTempParameter("ML_PEER_TASK_ENABLED");
            initialValue = settingsJson.optBoolean("SHOW_ML_SUGGESTION");
            // A missing temp parameter reads as false, so submitting false when nothing is stored
            // writes nothing.
            if(initialValue != Boolean.valueOf(currentValueBool)){
                ADSMPersUtil.updateTempParameter("ML_PEER_TASK_ENABLED", initialValue.toString());
            }
            // Saves whatever the branches above left in EXPORT_FILE_PASSWORD as this user's export
            // password, both in personal details and in personalized settings; for the admin that
            // is the config password itself.
            ADMPUserHandler.setUserPersonalDetails(loginId, "EXPORT_PASSWORD", settingsJson.getString("EXPORT_FILE_PASSWORD"));
            Long userId = CommonUtil.getUserId(loginId);
            JSONObject json = new JSONObject();
            json.put("EXPORT_PASSWORD", settingsJson.getString("EXPORT_FILE_PASSWORD"));
            PersonalizeHandler.updateSettings(userId, json);
            // Success is recorded before the share-path update; an exception from that step is
            // caught and overwrites isSuccess with false.
            responseObj.put("isSuccess", true);
            responseObj.put("statusMessage", rb.getString("client.admin.ConfigureSearchAction.successfully_updated_the_settings"));
            boolean SHARE_PATH_AUTHENTICATION_ENABLED = settingsJson.getBoolean("SHARE_PATH_AUTHENTICATION_ENABLED");

            String SHARE_PATH_LOGON_NAME = settingsJson.getString("SHARE_PATH_LOGON_NAME");
            String SHARE_PATH_PASSWORD = settingsJson.getString("SHARE_PATH_PASSWORD");

            // Stored credential as read before any change: index 1 is its password and index 3 its
            // logon name.
            ArrayList<String> creds = SmbjUtil.getCredential();
            
            if(SHARE_PATH_AUTHENTICATION_ENABLED){
                // Keep the stored password when the same logon name is resubmitted without one
                if (SHARE_PATH_LOGON_NAME != null && !SHARE_PATH_LOGON_NAME.equals("") && (SHARE_PATH_PASSWORD == null || SHARE_PATH_PASSWORD.isEmpty())){
                    if (SHARE_PATH_LOGON_NAME.equalsIgnoreCase(creds.get(3))) {
                        SHARE_PATH_PASSWORD = creds.get(1);
                    }
                }
            } else {
                // Disabling authentication nulls both values so the else branch below stores the
                // credential with authentication off.
                SHARE_PATH_LOGON_NAME = null;
                SHARE_PATH_PASSWORD = null;
            }
            // Only a complete logon name and password pair is validated and stored with the
            // submitted enabled flag; any incomplete pair is stored with authentication forced
            // off. An invalid name throws, which the catch reports as failure.
            if (SHARE_PATH_LOGON_NAME != null && !SHARE_PATH_LOGON_NAME.isEmpty() && SHARE_PATH_PASSWORD != null && !SHARE_PATH_PASSWORD.isEmpty()) {
                if (!CommonUtil.isValidLogonName(SHARE_PATH_LOGON_NAME)) {
                    throw new Exception("Invalid username provided.");
                }
                SmbjUtil.setCredential(SHARE_PATH_LOGON_NAME, SHARE_PATH_PASSWORD, SHARE_PATH_AUTHENTICATION_ENABLED);
            } else {
                SmbjUtil.setCredential(SHARE_PATH_LOGON_NAME, SHARE_PATH_PASSWORD, false);
            }
            // The response is rebuilt from stored values re-read after saving, not from the
            // request, with passwords blanked again. Here a never-stored HIDE_PASSWORD reads as
            // true, while getPrivacySettings takes PasswordUtil.getHidePasswordValue().
            JSONObject newSettingsJson = removePasswords(PrivacyHandler.getInstance().getPrivacyConfig());
            String newUsageStatistics = ADSMPersUtil.getSyMParameter("USAGE_STATISTICS");
            if (newUsageStatistics == null) {
                newUsageStatistics = "true";
            }
            settingsJson.put("USAGE_STATISTICS", Boolean.valueOf(newUsageStatistics));
            newSettingsJson.put("USAGE_STATISTICS", Boolean.valueOf(newUsageStatistics));
            String newinitialValue = ADSMPersUtil.getSyMParameter("HIDE_PASSWORD");
            if (newinitialValue == null) {
                 newinitialValue = "true";
            }
            newSettingsJson.put("HIDE_PASSWORD", Boolean.valueOf(newinitialValue));
            newSettingsJson.put("SHOW_ML_SUGGESTION",Boolean.valueOf(ADSMPersUtil.getTempParameter("ML_PEER_TASK_ENABLED")));
            newSettingsJson.put("isAuthorized", true);
            // The share-path fields echo the submitted enabled flag and the logon name as
            // processed above, never the password.
            newSettingsJson.put("SHARE_PATH_AUTHENTICATION_ENABLED", SHARE_PATH_AUTHENTICATION_ENABLED);
            if (SHARE_PATH_AUTHENTICATION_ENABLED) {
                newSettingsJson.put("SHARE_PATH_LOGON_NAME", SHARE_PATH_LOGON_NAME);
                newSettingsJson.put("SHARE_PATH_PASSWORD", "");
            } else {
                newSettingsJson.put("SHARE_PATH_LOGON_NAME", "");
                newSettingsJson.put("SHARE_PATH_PASSWORD", "");
            }
            responseObj.put("newSettings", newSettingsJson);
            
        } catch (Exception e) {
            // Any failure, including malformed params JSON, yields isSuccess false with a generic
            // localized message; the response is still written after the catch.
            e.printStackTrace();
            responseObj.put("isSuccess", false);
            responseObj.put("statusMessage", rb.getString("admp.home.employee_search.message_error_occured"));
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }
    
    /**
     * Lists the privacy page's tabs, each with id, localized name and route. An exception is only
     * printed, so nothing is written to the response.
     */
    public void getPrivacyTabDetails(final HttpServletRequest request, final HttpServletResponse response) throws Exception{
        try{
            final JSONObject responseObj = new JSONObject();
            final JSONArray tabList = new JSONArray();
            final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            final String[] tabIds = {"privacy", "securityhardening"};
            final String[] tabNames = {rb.getString("client.admin.AdminController.privacy_settings"), rb.getString("client.admin.AdminController.title.security_hardening")};
            final String[] tabRoutes = {"privacysettings.privacy", "privacysettings.securityhardening"};
            JSONObject tab = new JSONObject();
            String tabId = tabIds[0];
            tab.put("TAB_ID", tabId);
            tab.put("TAB_NAME", tabNames[0]);
            tab.put("URL", tabRoutes[0]);
            tabList.put(tab);
            // The privacy tab is always listed; the security-hardening tab is added only for super
            // admins.
            if (ClientAuthorizationUtil.isSuperAdmin(request)) {
                tab = new JSONObject();
                tabId = tabIds[1];
                tab.put("TAB_ID", tabId);
                tab.put("TAB_NAME", tabNames[1]);
                tab.put("URL", tabRoutes[1]);
                tabList.put(tab);
            }
            responseObj.put("tabs", tabList);
            response.setContentType("application/json");
            final PrintWriter writer = response.getWriter();
            writer.print(responseObj.toString());
            writer.close();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reports whether auto patching is on, the calendar settings, and exactly one restart mode:
     * immediate when enabled and instant patching is not disabled, scheduled when instant patching
     * is disabled but the restart schedule is on, manual otherwise, including when auto patching
     * is off.
     */
    public void getAutoPatchUpdateDetails(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final Locale locale = request.getLocale();
        final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        JSONObject responseObj = new JSONObject();
        if (!ClientAuthorizationUtil.isSuperAdmin(request)) {
            responseObj.put("isAuthorized", false);
            response.setContentType("application/json");
            ClientUtil.writeJSONResponse(response, responseObj);
            return;
        }
        try {
            final boolean isEnabled = AutoPatchHandler.isAutoPatchUpdateEnabled();
            JSONObject scheduleDurationObj = AutoPatchHandler.getCalendarSettings();
            responseObj.put("IS_AUTO_PATCH_ENABLED", isEnabled);
            if(isEnabled) {
                if(!PatchUpdateUtil.isInstantPatchingDisabled()) {
                    responseObj.put("RESTART_IMMEDIATELY", Boolean.TRUE);
                } else {
                    if(AutoPatchHandler.isAutoRestartScheduleEnabled()) {
                        responseObj.put("SCHEDULED_RESTART", Boolean.TRUE);
                    } else {
                        responseObj.put("RESTART_MANUALLY", Boolean.TRUE);
                    }
                }
            } else {
                responseObj.put("RESTART_MANUALLY", Boolean.TRUE);
            }
            responseObj.put("scheduleDurationObj", scheduleDurationObj);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure, status and message are added next to any fields put before the
            // exception.
            responseObj.put("status", "error");
            responseObj.put("message", rb.getString("admp.home.employee_search.message_error_occured"));
        }
        response.setContentType("application/json");
        final PrintWriter writer = response.getWriter();
        writer.print(responseObj.toString());
        writer.close();
    }

    /**
     * Passes the "params" JSON to AutoPatchHandler.updateAutoPatchSettings. Success is written
     * first and replaced with an error when the handler returns false or anything throws.
     */
    public void saveAutoPatchDetails(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final JSONObject responseObj = new JSONObject();
        final Locale locale = request.getLocale();
        final AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        try {
            if (!ClientAuthorizationUtil.isSuperAdmin(request)) {
                responseObj.put("isAuthorized", false);
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            final String jsonString = request.getParameter("params");
            final JSONObject settingsJson = new JSONObject(jsonString);
            responseObj.put("status", "success");
            responseObj.put("message", rb.getString("admp.mgmt.common.text.successfully_modified"));
            final Boolean status = AutoPatchHandler.updateAutoPatchSettings(settingsJson);
            if (!status) {
                responseObj.put("status", "error");
                responseObj.put("message", rb.getString("admp.home.employee_search.message_error_occured"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            responseObj.put("status", "error");
            responseObj.put("message", rb.getString("admp.home.employee_search.message_error_occured"));
        }
        response.setContentType("application/json");
        final PrintWriter writer = response.getWriter();
        writer.print(responseObj.toString());
        writer.close();
    }

    /**
     * Returns the history JSON AutoPatchHandler builds for the session's login id. An exception is
     * only printed, and the empty object is written.
     */
    public void getPatchHistoryDetails(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        request.getLocale();
        final HttpSession session = request.getSession();
        JSONObject responseObj = new JSONObject();
        try {
            if (!ClientAuthorizationUtil.isSuperAdmin(request)) {
                responseObj.put("isAuthorized", false);
                response.setContentType("application/json");
                ClientUtil.writeJSONResponse(response, responseObj);
                return;
            }
            final Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            responseObj = AutoPatchHandler.getUpdateHistoryDetails(loginId);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        response.setContentType("application/json");
        final PrintWriter writer = response.getWriter();
        writer.print(responseObj.toString());
        writer.close();
    }
    /**
     * For super admins, reports whether the product location and folder permissions are secured,
     * the permission list and its unadvisable SIDs, then records the combined result, true only
     * when both checks are true. Errors are printed and whatever was put so far is written.
     */
    public void getProductFolderDetails(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        JSONObject responseObj = new JSONObject();
        try {
            if(ClientAuthorizationUtil.isSuperAdmin(request)) {
                final JSONArray permissions = ProductFolderHandler.getProductFolderPermissions();
                responseObj.put("isLocationSecured", ProductFolderHandler.isProductLocationSecured());
                responseObj.put("isPermissionSecured", ProductFolderHandler.isProductFolderPermissionSecured(permissions));
                responseObj.put("permissions", permissions);
                responseObj.put("unAdvisableSids", ProductFolderHandler.getUnAdvisableSids(permissions));
                // Reading back with optBoolean means a key never put because of an earlier failure
                // counts as false.
                ProductFolderHandler.updateIsProductFolderSecured(responseObj.optBoolean("isLocationSecured") && responseObj.optBoolean("isPermissionSecured"));
            } else {
                responseObj.put("isAuthorized", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientUtil.writeJSONResponse(response, responseObj);
    }
}
