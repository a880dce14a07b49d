/*
 * Reads and saves per-user personalization for the user held in the session's AUTH_OBJECT: locale,
 * time zone, logo, favicon, browser title and the other ADSPersonalizeSettings columns.
 * getPersonalizeSettings builds the settings JSON from stored user settings or defaults. It fills
 * in locale and time zone and adds the language, time zone and date-time format lists a settings
 * page offers. updateSettings and updateLogonSettings copy values into the user's row, creating it
 * on first save, and also into the ADSSystemDefaults row when the user is the default admin. Both
 * go through the private updateSettings, which refreshes the AAA_SYSTEM_SETTINGS session
 * attribute; updateDefaultSettings deletes the user's stored settings and locale.
 */
package com.calvodex.ads.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSRoleHandler;
import com.calvodex.ads.fw.authentication.AuthObject;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.server.authentication.ADSADAuthenticator;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonalizeHandler {

	/**
	 * Relative web path for uploaded logos and favicons; it is both the folder under the ads
	 * webapp where files are written and the prefix stored in LOGO_PATH and FAVICON_PATH.
	 */
	public static final String IMAGE_LOCATION = "images/adsf/common/logos/";

	public static JSONObject getPersonalizeSettings(HttpServletRequest request) {
		return getPersonalizeSettings(request, false);
	}

	/**
	 * Builds a fresh JSONObject on each call, so the object cached in the session is not what gets
	 * returned; refreshSettings is not read. On an exception the partly filled object built so far
	 * is returned.
	 */
	public static JSONObject getPersonalizeSettings(HttpServletRequest request,
			boolean refreshSettings) {
		HttpSession session = request.getSession();
		JSONObject personalizeSettings = (JSONObject) session
				.getAttribute("AAA_SYSTEM_SETTINGS");
		try {
			personalizeSettings = new JSONObject();
			AuthObject authObject = (AuthObject) session
					.getAttribute("AUTH_OBJECT");
			Long userId = null;
			// Without a session AUTH_OBJECT, userId stays null and the PersonalizeUtil defaults
			// are used.
			if (authObject != null) {
				userId = authObject.getUserId();
				personalizeSettings = PersonalizeUtil
						.getPersonalizeSettings(userId);
			}
			// An empty result means the user has no stored settings, so the defaults are
			// substituted.
			if (personalizeSettings.length() == 0) {
				personalizeSettings = PersonalizeUtil.getDefaultSettings();
			}
			if (!personalizeSettings.has("TIME_ZONE")) {
				personalizeSettings.put("TIME_ZONE",
						TimeZone.getDefault().getID());
			}
			// Any DEFAULT_LOCALE product parameter other than en_US (case ignored) counts as a
			// localized build, which changes the locale fallback below.
			boolean isLocalizedBuild = !"en_US".equalsIgnoreCase(CommonUtil
					.getProductParamValue("DEFAULT_LOCALE"));
			Locale locale = null;
			if (!personalizeSettings.has("USER_LOCALE")) {
				Long localeId = I18NUtil.getLocaleId(userId);
				if (localeId == null) {
					// Fall back to the admin user's locale
					userId = AuthUtil.getUserId("admin",
							ADSADAuthenticator.ADS_AUTHENTICATION);
					localeId = I18NUtil.getLocaleId(userId);
				}
				// Locale order: the stored locale id of the user or of admin, then the product
				// default locale on a localized build, else the browser locale; e.g. an en_US
				// build with no id for either user resolves to request.getLocale().
				locale = (localeId != null ? I18NUtil.getLocale(localeId,
						request.getLocale()) : (isLocalizedBuild ? I18NUtil
								.getDefaultLocale() : request.getLocale()));
				personalizeSettings.put("USER_LOCALE", locale);
			} else {
				// A stored USER_LOCALE that is not a Locale object, such as a string, is replaced
				// by the browser locale for this call.
				Object storedLocale = personalizeSettings.opt("USER_LOCALE");
				locale = (storedLocale instanceof Locale) ? (Locale) storedLocale : request.getLocale();
			}
			// The admin fallback above can also set userId, in which case settings built for a
			// request without AUTH_OBJECT are cached as well.
			if (userId != null) {
				session.setAttribute("AAA_SYSTEM_SETTINGS", personalizeSettings);
			}

			// Looked up again for the possibly replaced userId; null or 0 means no explicit
			// choice, which the rule below shows as browser default.
			Long localeId = I18NUtil.getLocaleId(userId);
			ADSResourceBundle rb = I18N.getInstance().getBundle(locale);
			JSONArray availableLanguages = new JSONArray();
			JSONArray localeDetails = I18NUtil.getLocaleSettings();
			// Stays the browser-default key unless a non-zero locale id is stored, or none is and
			// the build is localized; the loop then marks the language whose DISPLAY_NAME matches,
			// case ignored, as SELECTED_LANGUAGE.
			String selectedLang = "ads.admin.personalize.lang_time.browser_default";
			if (((localeId == null) && (isLocalizedBuild))
					|| ((localeId != null) && (localeId != 0))) {
				selectedLang = I18NUtil.getDisplayName(locale);
			}
			// Each locale row becomes {SERVER_VALUE: locale id, CLIENT_VALUE: display name
			// translated through the bundle of the chosen locale}.
			for (int i = 0; i < localeDetails.length(); i++) {
				JSONObject language = new JSONObject();
				JSONObject langList = (JSONObject) localeDetails.get(i);
				String displayName = langList.optString("DISPLAY_NAME", null);
				if (selectedLang.equalsIgnoreCase(displayName)) {
					personalizeSettings.put("SELECTED_LANGUAGE",
							langList.getLong("LOCALE_ID"));
				}
				localeId = langList.getLong("LOCALE_ID");
				language.put("SERVER_VALUE", langList.getLong("LOCALE_ID"));
				language.put(
						"CLIENT_VALUE",
						rb.getString(langList
								.optString("DISPLAY_NAME", null)));
				availableLanguages.put(language);
			}
			// BROWSER_TITLE is kept as a resource key and replaced here by its translation in the
			// chosen locale.
			if (personalizeSettings.has("BROWSER_TITLE")) {
				personalizeSettings.put("BROWSER_TITLE", rb
						.getString(personalizeSettings.optString(
								"BROWSER_TITLE", null)));
			}
			personalizeSettings.put("AVAILABLE_LANGUAGES", availableLanguages);
			personalizeSettings.put("AVAILABLE_TIME_ZONES",
					TimeUtil.getAvailableTimeZones(locale));
			personalizeSettings.put("AVAILABLE_DATE_TIME_FORMATS",
					TimeUtil.getDateTimeFormats());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return personalizeSettings;
	}

	/**
	 * Requires an AUTH_OBJECT in the session; it is dereferenced before the try block, so its
	 * absence propagates to the caller.
	 */
	public static void updateSettings(HttpServletRequest request) {
		HttpSession session = request.getSession();
		AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
		Long userId = authObject.getUserId();
		JSONObject userDetails = new JSONObject();
		JSONObject logoJson = FileUtil.getFileFromRequest(request,
				"LOGO_PATH");
		JSONObject favIconJson = FileUtil.getFileFromRequest(request,
				"FAVICON_PATH");

		File logoFile = (logoJson.opt("FILE") != null ? ((File) logoJson
				.opt("FILE")) : null);
		// Only the last path segment of the uploaded name is kept, so the file is written directly
		// into the logo folder.
		String logoFileName = getBaseFileName(logoJson.optString("FILE_NAME", null));

		File favIconFile = (favIconJson.opt("FILE") != null ? ((File) favIconJson
				.opt("FILE")) : null);
		String favIconFileName = getBaseFileName(favIconJson.optString("FILE_NAME", null));
		try {
			// A missing SELECT_LANGUAGE means 0, which stores the browser locale; a non-numeric
			// value throws and skips the rest of the save.
			Long localeId = ((request.getParameter("SELECT_LANGUAGE") != null) ? Long
					.parseLong(request.getParameter("SELECT_LANGUAGE")) : 0L);
			userDetails
					.put("USER_LOCALE", (localeId == 0L) ? request
							.getLocale() : I18NUtil.getLocale(localeId,
							request.getLocale()));
			I18NUtil.setUserLocale(userId, localeId);

			String dir = System.getProperty("server.home") + File.separator
					+ "webapps" + File.separator + "ads" + File.separator
					+ IMAGE_LOCATION;

			// The upload is stored and its path recorded only if a file exists and its name is
			// non-empty and passes validateImageFileExtension with limit 5000; otherwise LOGO_PATH
			// comes from the generic column copy in the private updateSettings.
			if (logoFile != null && logoFileName != null
					&& !logoFileName.equals("") && com.calvodex.ads.fw.common.util.FileUtil.validateImageFileExtension(logoFileName, 5000L)) {
				FileUtil.storeFile(logoFile, new String[] {
						logoFileName, dir });
				userDetails.put("LOGO_PATH", IMAGE_LOCATION
						+ logoFileName);
			}
			if (favIconFile != null && favIconFileName != null
					&& !favIconFileName.equals("") && com.calvodex.ads.fw.common.util.FileUtil.validateImageFileExtension(favIconFileName, 5000L)) {
				FileUtil.storeFile(favIconFile, new String[] {
						favIconFileName, dir });
				userDetails.put("FAVICON_PATH", IMAGE_LOCATION
						+ favIconFileName);
			}

			// Loads the user's own settings row, if any, by USER_ID.
			Criteria criteria = new Criteria(Column.getColumn(
					"ADSPersonalizeSettings", "USER_ID"), userId, 0);
			DataObject dataObject = CommonUtil
					.getPersistence().get(
							"ADSPersonalizeSettings", criteria);
			// A new row gets USER_ID only after column values are applied, because the private
			// updateSettings never takes USER_ID from the request.
			Row row = (dataObject.isEmpty() ? new Row(
					"ADSPersonalizeSettings") : dataObject
					.getRow("ADSPersonalizeSettings"));
			updateSettings(userDetails, request, row);
			if(dataObject.isEmpty())
			{
				row.set("USER_ID",userId);
				dataObject.addRow(row);
			}
			else
			{
				dataObject.updateRow(row);
			}
			CommonUtil.getPersistence().update(dataObject);
			// The default admin's changes also become system defaults; the same userDetails, now
			// also holding the request values copied on the first pass, is applied to the first
			// ADSSystemDefaults row.
			if (ADSRoleHandler.isDefaultAdmin(userId)) {
				dataObject = CommonUtil
						.getPersistence().get(
								"ADSSystemDefaults", (Criteria) null);
				row = dataObject.getFirstRow("ADSSystemDefaults");
				updateSettings(userDetails, request, row);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Keeps the text after the last '/' or '\', e.g. "C:\pics\logo.png" gives "logo.png"; "." and
	 * ".." become "" so the callers' empty-name check rejects them, and null stays null.
	 */
	private static String getBaseFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		String name = fileName.substring(Math.max(fileName.lastIndexOf('/'),
				fileName.lastIndexOf('\\')) + 1);
		return (".".equals(name) || "..".equals(name)) ? "" : name;
	}

	/**
	 * For each row column, a value already in personalizeSettings wins; otherwise a non-empty
	 * request parameter of that name is used and also copied into personalizeSettings. Values are
	 * converted to the column type with MetaDataUtil.convert, USER_ID is never taken from the
	 * request, and the session attribute is set even if the copy fails partway.
	 */
	private static void updateSettings(JSONObject personalizeSettings,
			HttpServletRequest request, Row row) {
		HttpSession session = request.getSession();
		try {
			List<String> columns = row.getColumns();
			for (String col : columns) {
				if (personalizeSettings.has(col)) {
					row.set(col, MetaDataUtil.convert(personalizeSettings
							.optString(col, null), row.getColumnType(col)));
				} else if (!"USER_ID".equals(col) && (request.getParameter(col) != null)
						&& (!request.getParameter(col).isEmpty())) {
					row.set(col, MetaDataUtil.convert(
							request.getParameter(col), row.getColumnType(col)));
					personalizeSettings.put(col, request.getParameter(col));
				}
			}

			// Paths are read back from the row so the session keeps existing images when no new
			// file was uploaded.
			if ((row.get("LOGO_PATH") != null)
					&& (!"".equals(row.get("LOGO_PATH"))))
				personalizeSettings.put("LOGO_PATH",
						(String) row.get("LOGO_PATH"));
			if ((row.get("FAVICON_PATH") != null)
					&& (!"".equals(row.get("FAVICON_PATH"))))
				personalizeSettings.put("FAVICON_PATH",
						(String) row.get("FAVICON_PATH"));

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		session.setAttribute("AAA_SYSTEM_SETTINGS", personalizeSettings);
	}

	/**
	 * Deletes the user's rows in ADSPersonalizeSettings and ADSUserVsLocale; each table is loaded
	 * whole and filtered with deleteRows before update. A failure in the first step skips the
	 * second, and later reads fall back to defaults.
	 */
	public static void updateDefaultSettings(HttpServletRequest request) {
		JSONObject userDetails = new JSONObject();
		try {
			HttpSession session = request.getSession();
			AuthObject authObject = (AuthObject) session
					.getAttribute("AUTH_OBJECT");
			Long userId = authObject.getUserId();
			DataObject dataObject = CommonUtil
					.getPersistence().get(
							"ADSPersonalizeSettings", (Criteria) null);

			Criteria criteria = new Criteria(Column.getColumn(
					"ADSPersonalizeSettings", "USER_ID"), userId, 0);
			dataObject.deleteRows("ADSPersonalizeSettings",
					criteria);
			CommonUtil.getPersistence().update(dataObject);
			
			DataObject localeDataObject = CommonUtil.getPersistence().get("ADSUserVsLocale", (Criteria)null);
			Criteria localeCriteria = new Criteria(Column.getColumn("ADSUserVsLocale","USER_ID"),userId,0);
			localeDataObject.deleteRows("ADSUserVsLocale",localeCriteria);
			CommonUtil.getPersistence().update(localeDataObject);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Uses the login id from the current thread's credential rather than the session; returns an
	 * empty object if that fails.
	 */
	public static JSONObject getDateTimeFormat(HttpServletRequest request) {
		JSONObject dateFormat = new JSONObject();
		try {
			Long userId = AuthUtil.getUserCredential().getLoginId();
			dateFormat = PersonalizeUtil.getDateTimeFormat(userId, request);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return dateFormat;
	}

	/**
	 * Same save flow as updateSettings but with caller-supplied values and no locale or file
	 * handling; the result holds sSTATUS only on success and is empty on failure.
	 */
	public static JSONObject updateLogonSettings(HttpServletRequest request,
			JSONObject userlogonDetails) {
		HttpSession session = request.getSession();
		AuthObject authObject = (AuthObject) session.getAttribute("AUTH_OBJECT");
		Long userId = authObject.getUserId();
		JSONObject status = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn(
					"ADSPersonalizeSettings", "USER_ID"), userId, 0);
			DataObject dataObject = CommonUtil
					.getPersistence().get(
							"ADSPersonalizeSettings", criteria);

			Row row = (dataObject.isEmpty() ? new Row(
					"ADSPersonalizeSettings") : dataObject
					.getRow("ADSPersonalizeSettings"));
			updateSettings(userlogonDetails, request, row);

			if (dataObject.isEmpty()) {
				row.set("USER_ID", userId);
				dataObject.addRow(row);
			} else {
				dataObject.updateRow(row);
			}

			CommonUtil.getPersistence().update(dataObject);

			if (ADSRoleHandler.isDefaultAdmin(userId)) {
				dataObject = CommonUtil
						.getPersistence().get(
								"ADSSystemDefaults", (Criteria) null);
				row = dataObject.getFirstRow("ADSSystemDefaults");
				updateSettings(userlogonDetails, request, row);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
			}
			status.put("sSTATUS", "ads.admin.logonsettings.success");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}
}
