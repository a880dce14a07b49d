/*
 * Reads and writes a user's personalization settings (locale, time zone, logo, favicon, browser
 * title and other columns) between the ADSPersonalizeSettings and ADSSystemDefaults tables and the
 * HTTP session. Reading starts from the logged-in user's stored settings and falls back to
 * defaults. It then fills in locale and time zone and adds language, time-zone and date-format
 * choices for display, caching the result under the session attribute AAA_SYSTEM_SETTINGS. Writing
 * first stores uploaded images under a logo folder of the web app. It then routes the values
 * through the private updateSettings overloads, which copy them into a table row and refresh the
 * same session attribute. Admin changes are also copied into the first ADSSystemDefaults row.
 */
package com.calvodex.ads.fw.personalize;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.security.SecurityFileUtil;
import com.calvodex.ads.fw.common.user.UserHandler;
import com.calvodex.ads.fw.common.util.FileUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.onpremise.delegation.util.TechnicianUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalizeHandler {

    /**
     * Relative folder, ending with a separator, under the web app base where logos and favicons
     * are written; this prefix plus the generated file name is what gets saved in LOGO_PATH and
     * FAVICON_PATH, so stored paths are relative to the app base.
     */
    public static final String IMAGE_LOCATION = "images" + File.separator + "adsf" + File.separator + "common" + File.separator + "logos" + File.separator;

    /**
     * Same as the two-argument form with refreshSettings set to false.
     */
    public static JSONObject getPersonalizeSettings(HttpServletRequest request) {
        return getPersonalizeSettings(request, false);
    }

    /**
     * Builds the display settings for the current request; because exceptions are only printed, a
     * failure part way returns whatever had been filled in so far, possibly an empty object.
     */
    public static JSONObject getPersonalizeSettings(HttpServletRequest request, boolean refreshSettings) {
        HttpSession session = request.getSession();
        JSONObject personalizeSettings = null;
        try {
            personalizeSettings = new JSONObject();
            Credential credential = AuthUtil.getUserCredential();
            Long userId = null;
            // Without a credential, userId stays null and the per-user lookup is skipped, so the
            // default settings are used below.
            if (credential != null) {
                userId = credential.getUserId();
                personalizeSettings = PersonalizeUtil.getPersonalizeSettings(userId);
            }
            // An empty result covers both an anonymous request and a user with no saved row.
            if (personalizeSettings.length() == 0) {
                personalizeSettings = PersonalizeUtil.getDefaultSettings();
            }
            if(!personalizeSettings.has("TIME_ZONE")) {
                personalizeSettings.put("TIME_ZONE", TimeZone.getDefault().getID());
            }
            // Any DEFAULT_LOCALE other than en_US (ignoring case) marks a localized build, which
            // changes the fallback locale below.
            boolean isLocalizedBuild = !"en_US".equalsIgnoreCase(CommonUtil.getProductParamValue("DEFAULT_LOCALE"));
            Locale locale = null;
            // Resolution order: the user's saved locale id, else the admin's saved locale id, else
            // the product default locale on a localized build, else the browser locale. Example:
            // on an en_US build where neither the user nor admin has a locale row,
            // request.getLocale() is used.
            if (!personalizeSettings.has("USER_LOCALE")) {
                Long localeId = I18NUtil.getLocaleId(userId);
                if (localeId == null) {
                    userId = AuthUtil.getUserId("admin",CommonUtil.getApplicationDomainName());
                    localeId = I18NUtil.getLocaleId(userId);
                }
                locale = (localeId != null) ? I18NUtil.getLocale(localeId, request.getLocale()) : (isLocalizedBuild ? I18NUtil.getDefaultLocale() : request.getLocale());
                personalizeSettings.put("USER_LOCALE", locale);
            } else {
                // A stored USER_LOCALE that is not a Locale object is ignored for this call in
                // favour of the browser locale, while the stored value stays in the map.
                Object storedLocale = personalizeSettings.opt("USER_LOCALE");
                locale = (storedLocale instanceof Locale) ? (Locale) storedLocale : request.getLocale();
            }

            // userId may now hold the admin's id from the locale fallback above, in which case the
            // settings are cached as well.
            if (userId != null) {
                session.setAttribute("AAA_SYSTEM_SETTINGS", personalizeSettings);
            }
            // Looked up again with the possibly replaced userId; it decides which language is
            // marked as selected.
            Long localeId = I18NUtil.getLocaleId(userId);
            ADSResourceBundle rb = I18N.getInstance().getBundle(locale);

            JSONArray availableLanguages = new JSONArray();
            JSONArray localeDetails = I18NUtil.getLocaleSettings();
            // Starts as the browser-default resource key; it becomes the locale's display name
            // when a non-zero locale id exists, or when no id exists on a localized build. A
            // locale id of 0 keeps the browser-default entry.
            String selectedLang = "ads.admin.personalize.lang_time.browser_default";
            if ((localeId == null && isLocalizedBuild) || (localeId != null && localeId != 0)) {
                selectedLang = I18NUtil.getDisplayName(locale);
            }
            // Each locale becomes a pair of SERVER_VALUE (id) and CLIENT_VALUE (translated display
            // name); SELECTED_LANGUAGE is set to the id whose DISPLAY_NAME matches selectedLang
            // ignoring case, and is left unset when nothing matches.
            for (int i = 0; i < localeDetails.length(); i++) {
                JSONObject Languages = new JSONObject();
                JSONObject langList = (JSONObject) localeDetails.get(i);
                String displayName = langList.optString("DISPLAY_NAME", null);
                if (selectedLang != null && selectedLang.equalsIgnoreCase(displayName)) {
                    personalizeSettings.put("SELECTED_LANGUAGE", langList.getLong("LOCALE_ID"));
                }
                localeId = langList.getLong("LOCALE_ID");
                Languages.put("SERVER_VALUE", langList.getLong("LOCALE_ID"));
                Languages.put("CLIENT_VALUE", rb.getString(langList.optString("DISPLAY_NAME", null)));
                availableLanguages.put(Languages);
            }
            // BROWSER_TITLE is treated as a resource key, so the returned map holds the translated
            // text rather than the key.
            if(personalizeSettings.has("BROWSER_TITLE")) {
                personalizeSettings.put("BROWSER_TITLE", rb.getString(personalizeSettings.optString("BROWSER_TITLE", null)));
            }
            personalizeSettings.put("AVAILABLE_LANGUAGES", availableLanguages);
            personalizeSettings.put("AVAILABLE_TIME_ZONES", TimeUtil.getAvailableTimeZones(locale));
            personalizeSettings.put("AVAILABLE_DATE_TIME_FORMATS", TimeUtil.getDateTimeFormats());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return personalizeSettings;
    }

    /**
     * Applies the personalization form for the logged-in user; uploadedFiles must hold LOGO_PATH
     * and FAVICON_PATH objects, since getJSONObject throws otherwise. Failures inside the try are
     * printed and rethrown to the caller.
     */
    public static void updateSettings(HttpServletRequest request, JSONObject requestParams, JSONObject uploadedFiles) throws Exception{
        HttpSession session = request.getSession();
        Credential credential = AuthUtil.getUserCredential();
        Long userId = credential.getUserId();
        JSONObject userDetails = new JSONObject();
        try {
            JSONObject logoJson = uploadedFiles.getJSONObject("LOGO_PATH");
            JSONObject favIconJson = uploadedFiles.getJSONObject("FAVICON_PATH");
            File logoFile = (logoJson.opt("FILE") != null) ? (File) logoJson.opt("FILE") : null;
            String logoFileName = logoJson.optString("FILE_NAME", null);
            File favIconFile = (favIconJson.opt("FILE") != null)?(File) favIconJson.opt("FILE") : null;
            String favIconFileName = favIconJson.optString("FILE_NAME", null);
            // A missing SELECT_LANGUAGE gives locale id 0, which puts the browser locale in the
            // map and saves 0, the value the read path shows as browser default; a non-numeric
            // value throws NumberFormatException.
            Long localeId = requestParams.has("SELECT_LANGUAGE") ? Long.parseLong(requestParams.optString("SELECT_LANGUAGE", null)) : 0L;
            userDetails.put("USER_LOCALE", (localeId == 0) ? request.getLocale() : I18NUtil.getLocale(localeId, request.getLocale()));
            I18NUtil.setUserLocale(userId, localeId);

            // APPBASE_PATH uses forward slashes, which are replaced with the platform separator;
            // quoteReplacement is needed because replaceAll would otherwise read a backslash
            // replacement as an escape.
            String path = CommonUtil.getProductParamValue("APPBASE_PATH");
            if(path == null)
            {
                path = "webapps"+File.separator+"ads";
            }
            else{
                path = path.replaceAll("/", Matcher.quoteReplacement(File.separator));
            }
            // Example with no APPBASE_PATH on a slash-separated system:
            // server.home/webapps/ads/images/adsf/common/logos/.
            String dir = System.getProperty("server.home") + File.separator + path + File.separator + IMAGE_LOCATION;
            boolean isValidLogofile = FileUtil.validateImageFileExtension(logoFileName, 5000L);
            boolean isValidIconfile = FileUtil.validateIconFileExtension(favIconFileName, 5000L);
            // One timestamp is shared, so a logo and favicon saved together get the same prefix in
            // the English-month, 12-hour pattern, differing only by _LOGO or _FAVICON before the
            // original extension.
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd_MMM_yyyy_hh_mm_ss_SSS", Locale.ENGLISH);
            // The logo is stored only when the file, a non-empty name and a valid extension are
            // all present; otherwise LOGO_PATH is not set and the row keeps its old value, since
            // request fields cannot set that column.
            if(logoFile!=null && logoFileName != null && !logoFileName.equals("") && isValidLogofile)
            {
                logoFileName = dateFormatter.format(date) + "_LOGO." + FilenameUtils.getExtension(logoFileName);
                com.calvodex.ads.fw.onpremise.util.FileUtil.storeFile(logoFile, logoFileName, dir);
                userDetails.put("LOGO_PATH", IMAGE_LOCATION + logoFileName);
                Logger.getLogger("ADSLogger").log(Level.INFO, "Stored location :: {0} :: {1}", new Object[]{dir, logoFileName});
            }

            // Favicon errors are caught and logged here so they do not stop the database update;
            // the folder is created if missing, the upload is copied under its generated name, and
            // the uploaded temporary file is deleted after FAVICON_PATH is recorded.
            if (favIconFile != null && favIconFileName != null && !favIconFileName.equals("")&& isValidIconfile) {
                try {
                    File saveDir = new File(dir);
                    if (!saveDir.exists()) {
                        saveDir.mkdirs();
                    }
                    favIconFileName = dateFormatter.format(date) + "_FAVICON." + FilenameUtils.getExtension(favIconFileName);

                    Logger.getLogger("ADSLogger").log(Level.INFO, "Stored location :: {0} :: {1}", new Object[]{dir, favIconFileName});
                    File writeFile = SecurityFileUtil.getFile((dir + favIconFileName),dir);
                    FileUtils.copyFile(favIconFile, writeFile);
                    userDetails.put("FAVICON_PATH", IMAGE_LOCATION + favIconFileName);
                    FileUtils.forceDelete(favIconFile);
                } catch (Exception e) {
                    Logger.getLogger("ADSLogger").log(Level.INFO, "", e);
                }
            }
            // Loads the user's existing row or starts a new one; USER_ID is set only on a new row
            // because an existing row already carries it.
            Criteria c = new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSPersonalizeSettings", c);
            Row row = dO.isEmpty() ? new Row("ADSPersonalizeSettings") : dO.getRow("ADSPersonalizeSettings");
            // The merge copies accepted request values into userDetails, so the admin copy below
            // receives them from userDetails as well.
            updateSettings(userDetails, request, row, requestParams);
            if(dO.isEmpty()){
                row.set("USER_ID",userId);
                dO.addRow(row);
            }
            else {
                dO.updateRow(row);
            }
            CommonUtil.getPersistence().update(dO);
            // Any admin, as judged by UserHandler, also writes the same values into the first
            // ADSSystemDefaults row.
            if(UserHandler.isAdmin(userId)) {
                dO = CommonUtil.getPersistence().get("ADSSystemDefaults", (Criteria) null);
                row = dO.getFirstRow("ADSSystemDefaults");
                updateSettings(userDetails, request, row, requestParams);
                dO.updateRow(row);
                CommonUtil.getPersistence().update(dO);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Variant that takes request parameters from the servlet request instead of a prepared
     * JSONObject.
     */
    private static void updateSettings(JSONObject personalizeSettings, HttpServletRequest request, Row row){
        updateSettings(personalizeSettings, request, row, ServletRequestHandler.getRequestParameters(request));
    }

    /**
     * Walks the row's columns: a key present in personalizeSettings wins; otherwise a non-empty
     * request parameter is used, except for USER_ID, LOGO_PATH and FAVICON_PATH, and is also
     * copied back into personalizeSettings. Values are converted from strings to each column's
     * type, and keys that are not row columns are ignored. The map is stored in the session even
     * after a caught failure.
     */
    private static void updateSettings(JSONObject personalizeSettings, HttpServletRequest request, Row row,JSONObject requestParams){
        HttpSession session = request.getSession();
        try {
            List<String> columns = row.getColumns();
            for (String col : columns) {
                if (personalizeSettings.has(col)) {
                    row.set(col, MetaDataUtil.convert(personalizeSettings.optString(col, null), row.getColumnType(col)));
                }
                else if(isRequestSettableColumn(col) && requestParams.has(col) && !"".equals(requestParams.optString(col, null))){
                    row.set(col, MetaDataUtil.convert(requestParams.optString(col, null), row.getColumnType(col)));
                    personalizeSettings.put(col, requestParams.optString(col, null));
                }
            }
            // Existing image paths on the row are copied into the map so the session keeps showing
            // the current images when nothing new was uploaded.
            if (row.get("LOGO_PATH") != null && !"".equals(row.get("LOGO_PATH"))) {
                personalizeSettings.put("LOGO_PATH", (String) row.get("LOGO_PATH"));
            }
            if (row.get("FAVICON_PATH") != null && !"".equals(row.get("FAVICON_PATH"))) {
                personalizeSettings.put("FAVICON_PATH", (String) row.get("FAVICON_PATH"));
            }
            // An empty title falls back to the default settings' title in both the row and the
            // map.
            if(row.get("BROWSER_TITLE") == null || "".equals(row.get("BROWSER_TITLE"))) {
                String browserTitle = PersonalizeUtil.getDefaultSettings().optString("BROWSER_TITLE");
                row.set("BROWSER_TITLE", browserTitle);
                personalizeSettings.put("BROWSER_TITLE", browserTitle);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        session.setAttribute("AAA_SYSTEM_SETTINGS", personalizeSettings);
    }

    /**
     * These columns can only be set by server-side code, never from form fields of the same name;
     * the names are compared ignoring case.
     */
    private static boolean isRequestSettableColumn(String col) {
        return !("USER_ID".equalsIgnoreCase(col) || "LOGO_PATH".equalsIgnoreCase(col) || "FAVICON_PATH".equalsIgnoreCase(col));
    }

    /**
     * Resets the current user to defaults by deleting their ADSPersonalizeSettings and
     * ADSUserVsLocale rows, so later reads fall back to default settings and the admin's locale.
     * Each table is loaded whole and the matching rows are deleted in memory before persisting;
     * the session attribute is not cleared here.
     */
    public static void updateDefaultSettings(HttpServletRequest request){
        JSONObject personalizeSettings = new JSONObject();
        try {
            HttpSession session = request.getSession();
            Credential credential = AuthUtil.getUserCredential();
            Long userId = credential.getUserId();
            DataObject dO = CommonUtil.getPersistence().get("ADSPersonalizeSettings", (Criteria) null);
            Criteria c = new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL);
            dO.deleteRows("ADSPersonalizeSettings", c);
            CommonUtil.getPersistence().update(dO);
            DataObject dO1 = CommonUtil.getPersistence().get("ADSUserVsLocale",(Criteria)null);
            Criteria c1 = new Criteria(Column.getColumn("ADSUserVsLocale", "USER_ID"), userId,QueryConstants.EQUAL);
            dO1.deleteRows("ADSUserVsLocale",c1);
            CommonUtil.getPersistence().update(dO1);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the credential's login id, not the user id used elsewhere here; returns an empty object
     * on failure.
     */
    public static JSONObject getDateTimeFormat(HttpServletRequest request){
        JSONObject dateFormat = new JSONObject();
        try{
            Long userId = AuthUtil.getUserCredential().getLoginId();
            dateFormat = PersonalizeUtil.getDateTimeFormat(userId, request);
        }
        catch(Exception ex){ ex.printStackTrace();}
        return dateFormat;
    }

    /**
     * Saves logon-page settings from userlogonDetails merged with the current request parameters;
     * the status holds the success key only when no exception occurred, otherwise an empty object
     * is returned.
     */
    public static JSONObject updateLogonSettings(HttpServletRequest request,JSONObject userlogonDetails){
        HttpSession session = request.getSession();
        Credential credential = AuthUtil.getUserCredential();
        Long userId = credential.getUserId();
        JSONObject status = new JSONObject();
        try {
            Criteria c = new Criteria(Column.getColumn("ADSPersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject dO = CommonUtil.getPersistence().get("ADSPersonalizeSettings", c);
            Row row = dO.isEmpty() ? new Row("ADSPersonalizeSettings") : dO.getRow("ADSPersonalizeSettings");
            updateSettings(userlogonDetails, request, row);
            if(dO.isEmpty()){
                // A new row without a supplied title gets the default title.
                if(!userlogonDetails.has("BROWSER_TITLE")) {
                    row.set("BROWSER_TITLE", PersonalizeUtil.getDefaultSettings().get("BROWSER_TITLE"));
                }
                row.set("USER_ID",userId);
                dO.addRow(row);
            }
            else {
                dO.updateRow(row);
            }
            CommonUtil.getPersistence().update(dO);
            // Unlike updateSettings, only the default admin also changes the system defaults here.
            if(isDefaultAdmin(userId)) {
                dO = CommonUtil.getPersistence().get("ADSSystemDefaults", (Criteria) null);
                row = dO.getFirstRow("ADSSystemDefaults");
                updateSettings(userlogonDetails, request, row);
                dO.updateRow(row);
                CommonUtil.getPersistence().update(dO);
            }
            status.put("sSTATUS", "ads.admin.logonsettings.success");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;

    }

    /**
     * True when any given id equals the default admin's id; an empty argument list gives false.
     */
    public static Boolean isDefaultAdmin(Long... userIds) {
        for(Long userId : userIds){
            if(userId.equals(TechnicianUtil.getDefaultAdminuserId())){
                return true;
            }
        }
        return false;
    }

    /**
     * Java picks this overload over the varargs form when exactly one id is passed.
     */
    public static Boolean isDefaultAdmin(Long userId) {
        return userId.equals(TechnicianUtil.getDefaultAdminuserId());
    }

    /**
     * Resolves the locale without a request: the user's locale id, else the admin's, else the
     * product default on a localized build, else English. product.default_locale in the product
     * details overrides DEFAULT_LOCALE, and if neither is set the build counts as localized; any
     * exception gives English.
     */
    public static Locale getUserLocale(){
        try {
            Locale defaultLocale = Locale.ENGLISH;
            long userId = AuthUtil.getUserCredential().getUserId();
            Long localeId = I18NUtil.getLocaleId(userId);
            if (localeId == null) {
                userId = AuthUtil.getUserId("admin",CommonUtil.getApplicationDomainName());
                localeId = I18NUtil.getLocaleId(userId);
            }
            Properties productDetails = CommonUtil.getProductDetails();
            String defaultLocaleStr = productDetails.containsKey("product.default_locale") ? productDetails.getProperty("product.default_locale") : CommonUtil.getProductParamValue("DEFAULT_LOCALE");
            boolean isLocalizedBuild = defaultLocaleStr != null ? !"en_US".equalsIgnoreCase(defaultLocaleStr) : true;
            return (localeId != null) ? I18NUtil.getLocale(localeId, defaultLocale) : (isLocalizedBuild ? I18NUtil.getDefaultLocale() : defaultLocale);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return Locale.ENGLISH;
    }

    /**
     * Sets one column of ADSSystemDefaults: updates the first row when the table has rows,
     * otherwise adds a new row with only this column set; errors are printed only.
     */
    public static void updateADSSystemDefaults(String colName, String colValue){
        try{
            DataObject dObj = CommonUtil.getPersistence().get("ADSSystemDefaults",(Criteria)null);
            if (!dObj.isEmpty()) {
                Row r = dObj.getFirstRow("ADSSystemDefaults");
                r.set(colName, colValue);
                dObj.updateRow(r);
                CommonUtil.getPersistence().update(dObj);
            }
            else {
                Row r = new Row("ADSSystemDefaults");
                r.set(colName, colValue);
                dObj.addRow(r);
                CommonUtil.getPersistence().add(dObj);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

}
