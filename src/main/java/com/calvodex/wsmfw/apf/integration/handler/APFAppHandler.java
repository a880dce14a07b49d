package com.calvodex.wsmfw.apf.integration.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.applications.APFApplicationUtil;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;
import com.calvodex.wsmfw.apf.module.APFModuleInterface;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads and writes the APF application catalogue (APFApplications, APFAppProps, APFModules,
 * APFCapabilities, APFUIFields and their mappings) and the app configurations built on it
 * (APFAppConfig, APFAppConfigParams, APFAppConfigVsModule, APFAppConfigVsCapability).
 */
public class APFAppHandler {

	private static final Logger LOGGER = Logger.getLogger(APFAppHandler.class.getName());

	/** Folder under server.home where uploaded application icons are kept. */
	private static final String APP_ICON_FOLDER = "apf" + File.separator + "appicons";
	/**
	 * In "data:image/png;base64,iVBO..." the image bytes are the text after this mark.
	 */
	private static final String DATA_URL_MARK = ";base64,";

	/** Modules whose configuration allows host details to be sent, by MODULE_NAME. */
	public static final JSONObject ALLOW_HOST_LIST = new JSONObject().put("SAML_SSO", true).put("OAUTH_SSO", true).put("BOOKMARK", true);

	/** Actions on an app configuration that are checked before they run. */
	public enum APFAppAction {
		DELETION("delete"),
		UPDATION("update");

		private final String actionName;

		APFAppAction(String actionName) {
			this.actionName = actionName;
		}

		public String getActionName() {
			return actionName;
		}
	}

	/** Entities that can be assigned to an app configuration, with the flag the UI shows for them. */
	public enum EntityMapping {
		USER("IS_USER_ASSIGNMENT_ENABLED"),
		GROUP("IS_GROUP_ASSIGNMENT_ENABLED");

		private final String defaultBooleanAttribute;

		EntityMapping(String defaultBooleanAttribute) {
			this.defaultBooleanAttribute = defaultBooleanAttribute;
		}

		public String getDefaultBooleanAttribute() {
			return defaultBooleanAttribute;
		}
	}

	/** FIELD_TYPE values of APFUIFields. */
	public enum APFUIFieldTypes {
		INPUT(1),
		FILE_INPUT(5),
		PASSWORD_FIELD(7),
		TEXTAREA(9);

		private final int fieldIdentifier;

		APFUIFieldTypes(int fieldIdentifier) {
			this.fieldIdentifier = fieldIdentifier;
		}

		public int getFieldIdentifier() {
			return fieldIdentifier;
		}
	}

	/** Left-hand-side menu entries of an application page; SUPPORTED_LHS_BIT of APFApplications holds their bits. */
	public enum APP_UI_LHS {
		/**
		 * Each value is a distinct power of two, so a SUPPORTED_LHS_BIT of 3 means CONFIGURATION
		 * plus USERS, and 31 means all five.
		 */
		CONFIGURATION(1L),
		USERS(2L),
		GROUPS(4L),
		SYNC_SETTINGS(8L),
		REPORTS(16L);

		private final Long lhsBit;

		APP_UI_LHS(Long lhsBit) {
			this.lhsBit = lhsBit;
		}

		public Long getLHSBit() {
			return lhsBit;
		}
	}

	/** Azure environments of a directory configuration, by the ENVIRONMENT name the UI sends. */
	private enum AppEnvironment {
		/**
		 * These ids are what getAppEnvironmentId answers; the name matched is the constant's name,
		 * ignoring case.
		 */
		AZURECLOUD(1L),
		AZUREUSGOVERNMENT(2L),
		AZURECHINACLOUD(3L),
		AZUREGERMANCLOUD(4L);

		private final Long environmentId;

		AppEnvironment(Long environmentId) {
			this.environmentId = environmentId;
		}
	}

	private static APFIntegrationInterface getIntegrationImpl() throws Exception {
		return (APFIntegrationInterface) ObjectFactory.getInstance().getImpl("APF_APPLICATIONS");
	}

	// ---------------------------------------------------------------- applications

	public static Long getAppId(String appName) {
		return (Long) DBUtil.getColumnValue("APFApplications", "APP_ID", new Criteria(Column.getColumn("APFApplications", "APP_NAME"), appName, 0, false));
	}

	public static String getAppName(Long appId) {
		return (String) getAppDetails(appId, "APP_NAME");
	}

	/** A column of the application's APFApplications row. */
	public static Object getAppDetails(Long appId, String columnName) {
		return DBUtil.getColumnValue("APFApplications", columnName, new Criteria(Column.getColumn("APFApplications", "APP_ID"), appId, 0));
	}

	/** A column of the application's APFAppProps row. */
	public static Object getAppProperty(Long appId, String columnName) {
		return DBUtil.getColumnValue("APFAppProps", columnName, new Criteria(Column.getColumn("APFAppProps", "APP_ID"), appId, 0));
	}

	public static boolean isApplicationNameExists(String appName) {
		return getAppId(appName) != null;
	}

	public static Long getAppIdFromAppConfigId(Long appConfigId) {
		return (Long) getAppConfigProperty(appConfigId, "APP_ID");
	}

	/** A column of the APFAppConfig row. */
	public static Object getAppConfigProperty(Long appConfigId, String columnName) {
		return DBUtil.getColumnValue("APFAppConfig", columnName, new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0));
	}

	/** A column of the APFApplications row of the config's application. */
	public static Object getAppPropertyFromAppConfig(Long appConfigId, String columnName) {
		Long appId = getAppIdFromAppConfigId(appConfigId);
		// When the configuration has no application, null is answered without a second query.
		return appId == null ? null : getAppDetails(appId, columnName);
	}

	public static boolean isAppConfigNameExists(String appConfigName, Long appConfigId) {
		if (appConfigName == null) {
			return false;
		}
		// The name is trimmed before it is compared, so " Sales " is looked up as "Sales". A null
		// name answers false without a query.
		Criteria criteria = new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_NAME"), appConfigName.trim(), 0, false);
		if (appConfigId != null && appConfigId > 0) {
			criteria = criteria.and(new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 1));
		}
		return DBUtil.getColumnValue("APFAppConfig", "APP_CONFIG_ID", criteria) != null;
	}

	/** The config's parameters (APFAppConfigParams) as one object; MODULES holds the enabled module ids. */
	public static JSONObject getConfigProps(Long appConfigId) {
		// If a read throws, the error is logged and whatever was gathered so far is answered. The
		// result may lack MODULES or some parameters.
		JSONObject props = new JSONObject();
		try {
			DataObject paramsDO = CommonUtil.getPersistence().get("APFAppConfigParams", new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), appConfigId, 0));
			Iterator<Row> params = paramsDO.getRows("APFAppConfigParams");
			while (params.hasNext()) {
				Row row = params.next();
				// Values come back as the text saveConfigParams wrote, so 5 returns as "5". A null
				// PARAM_VALUE leaves the key out, because putting null removes a key.
				props.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
			}
			JSONArray modules = new JSONArray();
			Iterator<Row> moduleRows = getAppConfigEnabledModulesDO(appConfigId).getRows("APFModules");
			while (moduleRows.hasNext()) {
				// Module ids are put as strings, e.g. ["3","5"]; saveConfigModules and
				// getAppModulesDO compare them through toString and Long.valueOf, so either form
				// works.
				modules.put(moduleRows.next().get("MODULE_ID").toString());
			}
			// Written after the parameters, so it always wins over a parameter of the same name.
			// saveConfigParams never stores one called MODULES.
			props.put("MODULES", modules);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting the config props of " + appConfigId, e);
		}
		return props;
	}

	// ---------------------------------------------------------------- icons

	/**
	 * An icon sent as a data URL or plain Base64 is written to a file under server.home and its
	 * file name is stored; anything else (a CSS icon class) is stored as it is.
	 */
	public static String storeAppIcon(String icon) {
		// Null, empty and non-Base64 values (CSS icon classes, already stored file names) are
		// returned unchanged. This lets an unchanged stored value pass through again.
		if (icon == null || icon.isEmpty() || !isBase64Image(icon)) {
			return icon;
		}
		try {
			// For a data URL only the text after ";base64," is decoded; plain Base64 is decoded
			// whole.
			String data = icon.contains(DATA_URL_MARK) ? icon.substring(icon.indexOf(DATA_URL_MARK) + DATA_URL_MARK.length()) : icon;
			byte[] bytes = Base64.getDecoder().decode(data);
			File folder = new File(System.getProperty("server.home"), APP_ICON_FOLDER);
			folder.mkdirs();
			// A new random name per upload, so a changed icon writes a new file. The extension is
			// always .png, whatever the image format.
			String fileName = UUID.randomUUID() + ".png";
			Files.write(new File(folder, fileName).toPath(), bytes);
			return fileName;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to store the application icon", e);
			return null;
		}
	}

	/** The stored icon as a data URL when it is a stored file; a CSS icon class as it is. */
	public static String getBase64AppIcon(String storedIcon) {
		if (storedIcon == null || storedIcon.isEmpty()) {
			return storedIcon;
		}
		File iconFolder = new File(System.getProperty("server.home"), APP_ICON_FOLDER);
		File iconFile = new File(iconFolder, storedIcon);
		// Only a file directly inside the icon folder is read. A value naming a sub-path such as
		// "../x", or one with no such file (a CSS icon class), is returned unchanged.
		if (!iconFolder.equals(iconFile.getParentFile()) || !iconFile.isFile()) {
			return storedIcon;
		}
		try {
			// Always labelled image/png, matching the extension storeAppIcon writes.
			return "data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(iconFile.toPath()));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to read the application icon " + storedIcon, e);
			return storedIcon;
		}
	}

	private static boolean isBase64Image(String icon) {
		if (icon.startsWith("data:")) {
			return icon.contains(DATA_URL_MARK);
		}
		// Plain Base64 needs more than 64 characters, all from the Base64 alphabet or line breaks.
		// A class like "fa-cloud" fails on its "-" and its length.
		return icon.length() > 64 && icon.matches("[A-Za-z0-9+/=\\r\\n]+");
	}

	// ---------------------------------------------------------------- modules and capabilities

	/** The application's modules (APFAppVsModule), only those whose ids are in enabledModules when it is given. */
	public static DataObject getAppModulesDO(Long appId, JSONArray enabledModules) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("APFModules"));
			query.addJoin(new Join("APFModules", "APFAppVsModule", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 2));
			query.addSelectColumn(Column.getColumn("APFModules", "*"));
			query.addSelectColumn(Column.getColumn("APFAppVsModule", "*"));
			Criteria criteria = new Criteria(Column.getColumn("APFAppVsModule", "APP_ID"), appId, 0);
			if (enabledModules != null) {
				Long[] moduleIds = new Long[enabledModules.length()];
				for (int i = 0; i < enabledModules.length(); i++) {
					// Ids go through toString and Long.valueOf, so 5 and "5" both work. A
					// non-numeric entry throws and ends in the empty result below.
					moduleIds[i] = Long.valueOf(enabledModules.get(i).toString());
				}
				criteria = criteria.and(new Criteria(Column.getColumn("APFModules", "MODULE_ID"), moduleIds, 8));
			}
			query.setCriteria(criteria);
			return CommonUtil.getPersistence().get(query);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting the modules of app " + appId, e);
			// Failures answer an empty DataObject, so callers iterate over no rows instead of
			// handling an exception.
			return new WritableDataObject();
		}
	}

	/** The modules of custom SAML apps: those of the "custom_saml_app" application, else the modules mapped to no application. */
	public static DataObject getCustomAppModules() {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("APFModules"));
			query.addJoin(new Join("APFModules", "APFAppVsModule", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 1));
			query.addSelectColumn(Column.getColumn("APFModules", "*"));
			Long customAppId = getAppId("custom_saml_app");
			Criteria criteria = customAppId != null ? new Criteria(Column.getColumn("APFAppVsModule", "APP_ID"), customAppId, 0)
					: new Criteria(Column.getColumn("APFAppVsModule", "APP_ID"), null, 0);
			query.setCriteria(criteria);
			return CommonUtil.getPersistence().get(query);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting the custom app modules", e);
			return new WritableDataObject();
		}
	}

	/** The enabled modules of an app configuration (APFAppConfigVsModule.IS_ENABLED). */
	public static DataObject getAppConfigEnabledModulesDO(Long appConfigId) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("APFModules"));
			query.addJoin(new Join("APFModules", "APFAppConfigVsModule", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 2));
			query.addSelectColumn(Column.getColumn("APFModules", "*"));
			query.addSelectColumn(Column.getColumn("APFAppConfigVsModule", "*"));
			// Modules are never unmapped, only flagged: saveConfigModules writes IS_ENABLED false
			// for modules left out, so this flag is what excludes them.
			query.setCriteria(new Criteria(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_ID"), appConfigId, 0)
					.and(new Criteria(Column.getColumn("APFAppConfigVsModule", "IS_ENABLED"), Boolean.TRUE, 0)));
			return CommonUtil.getPersistence().get(query);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting the enabled modules of " + appConfigId, e);
			return new WritableDataObject();
		}
	}

	/** The APFAppConfigVsModule row of the module for the config, or null when it has none. */
	public static JSONObject getAppConfigModuleDetails(Long appConfigId, Long moduleId) {
		Row row = DBUtil.getFirstRow("APFAppConfigVsModule", new Criteria(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_ID"), appConfigId, 0)
				.and(new Criteria(Column.getColumn("APFAppConfigVsModule", "MODULE_ID"), moduleId, 0)));
		return row == null ? null : DBUtil.getRowAsJSON(row);
	}

	/** The enabled capabilities of an app configuration, with their APFCapabilities rows. */
	public static DataObject getAppConfigEnabledCapabilities(Long appConfigId) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("APFCapabilities"));
			query.addJoin(new Join("APFCapabilities", "APFAppConfigVsCapability", new String[]{"CAPABILITY_ID"}, new String[]{"CAPABILITY_ID"}, 2));
			query.addSelectColumn(Column.getColumn("APFCapabilities", "*"));
			query.addSelectColumn(Column.getColumn("APFAppConfigVsCapability", "*"));
			query.setCriteria(new Criteria(Column.getColumn("APFAppConfigVsCapability", "APP_CONFIG_ID"), appConfigId, 0)
					.and(new Criteria(Column.getColumn("APFAppConfigVsCapability", "IS_ENABLED"), Boolean.TRUE, 0)));
			return CommonUtil.getPersistence().get(query);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting the capabilities of " + appConfigId, e);
			return new WritableDataObject();
		}
	}

	/** Every row of APFCapabilities. */
	public static JSONArray getCapabilities() {
		JSONArray capabilities = new JSONArray();
		Iterator<Row> rows = DBUtil.getRows("APFCapabilities", null);
		// DBUtil.getRows may answer null, which is treated as an empty table.
		while (rows != null && rows.hasNext()) {
			capabilities.put(DBUtil.getRowAsJSON(rows.next()));
		}
		return capabilities;
	}

	public static JSONObject getCapabilityDetailFromName(String capabilityName) {
		Row row = DBUtil.getFirstRow("APFCapabilities", new Criteria(Column.getColumn("APFCapabilities", "CAPABILITY_NAME"), capabilityName, 0, false));
		return row == null ? null : DBUtil.getRowAsJSON(row);
	}

	/**
	 * True when the app's enabled capabilities include one the application itself no longer
	 * supports (APFAppVsCapability.IS_ENABLED false or missing).
	 */
	public static boolean isUnsupportedConnectionForApp(String appName, DataObject capabilityDO) {
		try {
			Long appId = getAppId(appName);
			Iterator<Row> rows = capabilityDO.getRows("APFCapabilities");
			while (rows.hasNext()) {
				Object capabilityId = rows.next().get("CAPABILITY_ID");
				Row appCapability = DBUtil.getFirstRow("APFAppVsCapability", new Criteria(Column.getColumn("APFAppVsCapability", "APP_ID"), appId, 0)
						.and(new Criteria(Column.getColumn("APFAppVsCapability", "CAPABILITY_ID"), capabilityId, 0)));
				// A missing APFAppVsCapability row counts as unsupported, as does a null
				// IS_ENABLED. The first such capability answers true, and a failure is logged and
				// answers false.
				if (appCapability == null || !Boolean.TRUE.equals(appCapability.get("IS_ENABLED"))) {
					return true;
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while checking the connection of " + appName, e);
		}
		return false;
	}

	/** True when the application supports none of the capabilities (no enabled APFAppVsCapability row). */
	public static boolean isUnsupportedConnectionForApp(Long appId) {
		return DBUtil.getColumnValue("APFAppVsCapability", "CAPABILITY_ID", new Criteria(Column.getColumn("APFAppVsCapability", "APP_ID"), appId, 0)
				.and(new Criteria(Column.getColumn("APFAppVsCapability", "IS_ENABLED"), Boolean.TRUE, 0))) == null;
	}

	// ---------------------------------------------------------------- catalogue listings

	/** One resource per application category (APFAppCategory). */
	public static JSONArray getAppCategories() {
		return tableAsResources("APFAppCategory", "apfapp-category", "CATEGORY_ID");
	}

	public static JSONArray getApplicationModules() {
		return tableAsResources("APFModules", "apfapp-module", "MODULE_ID");
	}

	public static JSONArray getApplicationCapabilities() {
		return tableAsResources("APFCapabilities", "apfapp-capability", "CAPABILITY_ID");
	}

	public static JSONArray getApplicationLHS() {
		JSONArray lhsList = new JSONArray();
		for (APP_UI_LHS lhs : APP_UI_LHS.values()) {
			// The bit serves as both the resource id and LHS_BIT.
			lhsList.put(new JSONObject().put("type", "apfapp-lhs").put("id", lhs.getLHSBit())
					.put("attributes", new JSONObject().put("LHS_NAME", lhs.name()).put("LHS_BIT", lhs.getLHSBit())));
		}
		return lhsList;
	}

	private static JSONArray tableAsResources(String tableName, String type, String idColumn) {
		JSONArray resources = new JSONArray();
		Iterator<Row> rows = DBUtil.getRows(tableName, null);
		while (rows != null && rows.hasNext()) {
			JSONObject attributes = DBUtil.getRowAsJSON(rows.next());
			// A row without the id column gives a resource with no "id" key, because putting null
			// removes it.
			resources.put(new JSONObject().put("type", type).put("id", attributes.opt(idColumn)).put("attributes", attributes));
		}
		return resources;
	}

	/**
	 * Visible applications with their properties, filtered by APP_ID, SEARCH (part of the display
	 * name) and CATEGORY_ID, sorted by display name and paged by PAGE_NUMBER/PAGE_SIZE. Answers {"data": [...], "meta": {"TOTAL_COUNT": n}}.
	 */
	public static JSONObject getApplications(JSONObject request) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("APFApplications"));
		query.addJoin(new Join("APFApplications", "APFAppProps", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
		query.addSelectColumn(Column.getColumn("APFApplications", "*"));
		query.addSelectColumn(Column.getColumn("APFAppProps", "*"));
		Criteria criteria = new Criteria(Column.getColumn("APFAppProps", "IS_VISIBLE"), Boolean.TRUE, 0);
		if (request.has("APP_ID")) {
			// getLong throws JSONException when APP_ID is not numeric; CATEGORY_ID below behaves
			// the same way.
			criteria = criteria.and(new Criteria(Column.getColumn("APFApplications", "APP_ID"), request.getLong("APP_ID"), 0));
		}
		String search = request.optString("SEARCH", "");
		if (!search.isEmpty()) {
			criteria = criteria.and(new Criteria(Column.getColumn("APFApplications", "DISPLAY_NAME"), search, 12, false));
		}
		if (request.has("CATEGORY_ID")) {
			query.addJoin(new Join("APFApplications", "APFApplicationVsCategory", new String[]{"APP_ID"}, new String[]{"APP_ID"}, 2));
			criteria = criteria.and(new Criteria(Column.getColumn("APFApplicationVsCategory", "CATEGORY_ID"), request.getLong("CATEGORY_ID"), 0));
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("APFApplications", "DISPLAY_NAME"), true));
		// Every matching row is fetched and sorted by the query. Paging happens in memory below,
		// so TOTAL_COUNT is the count before paging.
		DataObject appsDO = CommonUtil.getPersistence().get(query);
		List<Row> appRows = new ArrayList<>();
		Iterator<Row> apps = appsDO.getRows("APFApplications");
		while (apps.hasNext()) {
			appRows.add(apps.next());
		}
		int totalCount = appRows.size();
		if (request.has("PAGE_SIZE")) {
			int pageSize = request.getInt("PAGE_SIZE");
			// With 25 rows, PAGE_SIZE 10 and PAGE_NUMBER 3, the page runs from 20 to 25 and holds
			// 5 rows. PAGE_NUMBER 0 or less is clamped to the first page, and a page past the end
			// is empty. Without PAGE_SIZE every row is answered.
			int from = Math.min(totalCount, Math.max(0, (request.optInt("PAGE_NUMBER", 1) - 1) * pageSize));
			appRows = appRows.subList(from, Math.min(totalCount, from + pageSize));
		}
		JSONArray data = new JSONArray();
		for (Row appRow : appRows) {
			JSONObject attributes = DBUtil.getRowAsJSON(appRow);
			// The props row is taken from the fetched DataObject, so no query is made per
			// application.
			Row propsRow = appsDO.getRow("APFAppProps", new Criteria(Column.getColumn("APFAppProps", "APP_ID"), appRow.get("APP_ID"), 0));
			if (propsRow != null) {
				DBUtil.getRowAsJSON(propsRow, attributes);
			}
			data.put(new JSONObject().put("type", "apfapplication").put("id", appRow.get("APP_ID")).put("attributes", attributes));
		}
		// A single match on APP_ID answers one object with no meta. No match still answers an
		// array with TOTAL_COUNT 0.
		if (request.has("APP_ID") && data.length() == 1) {
			return new JSONObject().put("data", data.getJSONObject(0));
		}
		return new JSONObject().put("data", data).put("meta", new JSONObject().put("TOTAL_COUNT", totalCount));
	}

	/** The app configurations listed as resources, paged, searched and sorted as the request says. */
	public static JSONObject getApplicationConfigurations(JSONObject request) {
		JSONArray data = new JSONArray();
		JSONObject meta = new JSONObject();
		// Defaults are 25 rows per page, page 1, status ALL and IS_SSO false.
		APFAppConfigurationHandler.getAllAppConfigDetails(data, meta, request.optInt("PAGE_SIZE", 25), request.optInt("PAGE_NUMBER", 1),
				request.optJSONObject("SEARCH_CRITERIA"), request.optJSONObject("SORT_DETAILS"), request.optString("APP_STATUS", "ALL"),
				request.optBoolean("IS_SSO", false));
		return new JSONObject().put("data", data).put("meta", meta);
	}

	// ---------------------------------------------------------------- UI fields

	/** The application's UI fields (APFUIFields joined with APFAppVsUIFields) in UI order. */
	public static DataObject getAppUIFieldsDO(Long appId) {
		try {
			SelectQuery query = DBUtil.getJoinQuery("APFUIFields", "APFAppVsUIFields", "FIELD_ID", "FIELD_ID", 2,
					new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, 0));
			query.addSelectColumn(Column.getColumn("APFUIFields", "*"));
			query.addSelectColumn(Column.getColumn("APFAppVsUIFields", "*"));
			query.addSortColumn(new SortColumn(Column.getColumn("APFAppVsUIFields", "UI_ORDER"), true));
			return CommonUtil.getPersistence().get(query);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while getting the UI fields of app " + appId, e);
			return new WritableDataObject();
		}
	}

	/** Names of the password fields among the loaded UI fields. */
	public static ArrayList getSecuredFieldNames(DataObject uiFieldsDO) throws Exception {
		ArrayList<String> securedFields = new ArrayList<>();
		Iterator<Row> rows = uiFieldsDO.getRows("APFUIFields");
		while (rows.hasNext()) {
			Row row = rows.next();
			// Compared as strings, so a FIELD_TYPE held as Integer, Long or String all match "7".
			if (String.valueOf(APFUIFieldTypes.PASSWORD_FIELD.getFieldIdentifier()).equals(String.valueOf(row.get("FIELD_TYPE")))) {
				securedFields.add((String) row.get("FIELD_NAME"));
			}
		}
		return securedFields;
	}

	/**
	 * The UI fields of the application for a module or a credential type, as resources of the
	 * given TYPE; a selected connection's stored values fill the FIELD_VALUE of non-secret fields.
	 */
	public static JSONObject getApplicationUIFields(Long appId, String type, Long moduleId, Long credentialId, Long credentialTypeId, JSONArray nextPageDetails) throws Exception {
		SelectQuery query = DBUtil.getJoinQuery("APFUIFields", "APFAppVsUIFields", "FIELD_ID", "FIELD_ID", 2, null);
		query.addSelectColumn(Column.getColumn("APFUIFields", "*"));
		query.addSelectColumn(Column.getColumn("APFAppVsUIFields", "*"));
		Criteria criteria = new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, 0);
		// A credential type takes precedence over a module. Null or -1 means no filter, so with
		// both absent every UI field of the application is answered.
		if (credentialTypeId != null && credentialTypeId != -1L) {
			query.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldVsAuthCredentialType", new String[]{"FIELD_MAPPING_ID"}, new String[]{"FIELD_MAPPING_ID"}, 2));
			criteria = criteria.and(new Criteria(Column.getColumn("APFAppUIFieldVsAuthCredentialType", "APP_AUTH_CREDENTIAL_TYPE_ID"), credentialTypeId, 0));
		} else if (moduleId != null && moduleId != -1L) {
			query.addJoin(new Join("APFAppVsUIFields", "APFAppUIFieldVsModule", new String[]{"FIELD_MAPPING_ID"}, new String[]{"FIELD_MAPPING_ID"}, 2));
			criteria = criteria.and(new Criteria(Column.getColumn("APFAppUIFieldVsModule", "MODULE_ID"), moduleId, 0));
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("APFAppVsUIFields", "UI_ORDER"), true));
		DataObject fieldsDO = CommonUtil.getPersistence().get(query);
		JSONObject storedValues = getConnectionValues(credentialId);
		JSONArray data = new JSONArray();
		Iterator<Row> fields = fieldsDO.getRows("APFUIFields");
		while (fields.hasNext()) {
			Row field = fields.next();
			JSONObject attributes = DBUtil.getRowAsJSON(field);
			// The mapping row comes from the fetched rows, matched by FIELD_ID.
			Row mapping = fieldsDO.getRow("APFAppVsUIFields", new Criteria(Column.getColumn("APFAppVsUIFields", "FIELD_ID"), field.get("FIELD_ID"), 0));
			if (mapping != null) {
				DBUtil.getRowAsJSON(mapping, attributes);
			}
			String fieldName = (String) field.get("FIELD_NAME");
			boolean secret = String.valueOf(APFUIFieldTypes.PASSWORD_FIELD.getFieldIdentifier()).equals(String.valueOf(field.get("FIELD_TYPE")));
			// Password fields never receive a stored value; other fields are filled only when the
			// connection stores a value under the field's name.
			if (!secret && storedValues.has(fieldName)) {
				attributes.put("FIELD_VALUE", storedValues.get(fieldName));
			}
			data.put(new JSONObject().put("type", type).put("id", field.get("FIELD_ID")).put("attributes", attributes));
		}
		JSONObject response = new JSONObject().put("data", data);
		// meta is added only when there are next page details.
		if (nextPageDetails != null && nextPageDetails.length() > 0) {
			response.put("meta", new JSONObject().put("NEXT_PAGE_DETAILS", nextPageDetails));
		}
		return response;
	}

	/**
	 * The data of one UI field: its row and, for a selected connection, the value stored for it
	 * (secret fields are never sent back). Answers {"data": [resource]} or {"errors": [...]}.
	 */
	public static JSONObject getApplicationUIFieldData(Long appId, Long credentialId, Long fieldId, Long fieldType, JSONObject fields, JSONArray nextPageDetails) throws Exception {
		Row field = DBUtil.getFirstRow("APFUIFields", new Criteria(Column.getColumn("APFUIFields", "FIELD_ID"), fieldId, 0));
		Row mapping = DBUtil.getFirstRow("APFAppVsUIFields", new Criteria(Column.getColumn("APFAppVsUIFields", "APP_ID"), appId, 0)
				.and(new Criteria(Column.getColumn("APFAppVsUIFields", "FIELD_ID"), fieldId, 0)));
		if (field == null || mapping == null) {
			return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("detail", "Unknown field " + fieldId + " for app " + appId)));
		}
		JSONObject attributes = DBUtil.getRowAsJSON(field);
		DBUtil.getRowAsJSON(mapping, attributes);
		String fieldName = (String) field.get("FIELD_NAME");
		// A field is secret when either the caller's fieldType or the stored FIELD_TYPE says
		// password; the Long is unboxed and compared with 7.
		boolean secret = (fieldType != null && fieldType == APFUIFieldTypes.PASSWORD_FIELD.getFieldIdentifier())
				|| String.valueOf(APFUIFieldTypes.PASSWORD_FIELD.getFieldIdentifier()).equals(String.valueOf(field.get("FIELD_TYPE")));
		if (!secret) {
			// A value the caller sent takes precedence. The stored connection is read only when
			// the caller sent none.
			if (fields != null && fields.has(fieldName)) {
				attributes.put("FIELD_VALUE", fields.get(fieldName));
			} else {
				Object stored = getConnectionValues(credentialId).opt(fieldName);
				if (stored != null) {
					attributes.put("FIELD_VALUE", stored);
				}
			}
		}
		JSONObject response = new JSONObject().put("data", new JSONArray().put(new JSONObject().put("type", "apfapp-uifield-data").put("id", fieldId).put("attributes", attributes)));
		if (nextPageDetails != null && nextPageDetails.length() > 0) {
			response.put("meta", new JSONObject().put("NEXT_PAGE_DETAILS", nextPageDetails));
		}
		return response;
	}

	/** The application's UI fields of the module (all its fields when no module is given), as an array of resources. */
	public static JSONArray getApplicationSectionUIFields(Long appId, String type, Long moduleId) throws Exception {
		// -1 for the credential and the credential type means none, so only moduleId filters and
		// no stored values are filled in.
		return getApplicationUIFields(appId, type, moduleId, -1L, -1L, null).getJSONArray("data");
	}

	/** The stored fields of a connection (credential), empty when there is none or it cannot be read. */
	private static JSONObject getConnectionValues(Long credentialId) {
		// Null and -1 both mean no connection; a read failure is logged and answers an empty
		// object.
		if (credentialId == null || credentialId == -1L) {
			return new JSONObject();
		}
		try {
			BaseCredential credential = APFCredentialUtil.getAuthCredential(credentialId);
			return credential == null ? new JSONObject() : credential.credentialObject(false);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to read the connection " + credentialId, e);
			return new JSONObject();
		}
	}

	// ---------------------------------------------------------------- configurations

	/**
	 * Creates the APFApplications/APFAppProps rows of a custom app on add (APP_ID is put into
	 * configParams) or renames it on update.
	 */
	public static void addOrUpdateCustomAppData(JSONObject configParams, boolean isUpdateConfig) {
		try {
			Persistence persistence = CommonUtil.getPersistence();
			// DISPLAY_NAME comes from APP_CONFIG_NAME, else APP_NAME, else "custom_app".
			String appName = configParams.optString("APP_CONFIG_NAME", configParams.optString("APP_NAME", "custom_app"));
			// The rename path needs isUpdateConfig and a positive APP_ID. An update without one
			// falls through and adds a new application.
			if (isUpdateConfig && configParams.has("APP_ID") && configParams.getLong("APP_ID") > 0) {
				DataObject appDO = persistence.get("APFApplications", new Criteria(Column.getColumn("APFApplications", "APP_ID"), configParams.getLong("APP_ID"), 0));
				// An unknown APP_ID changes nothing and adds nothing.
				if (!appDO.isEmpty()) {
					Row appRow = appDO.getFirstRow("APFApplications");
					appRow.set("DISPLAY_NAME", appName);
					if (configParams.has("DESCRIPTION")) {
						appRow.set("DESCRIPTION", configParams.optString("DESCRIPTION"));
					}
					appDO.updateRow(appRow);
					persistence.update(appDO);
				}
				return;
			}
			DataObject appDO = new WritableDataObject();
			Row appRow = new Row("APFApplications");
			// The millisecond suffix keeps APP_NAME distinct across adds, e.g.
			// "custom_saml_app_<millis>". DISPLAY_NAME carries the readable name.
			appRow.set("APP_NAME", configParams.optString("APP_NAME", "custom_saml_app") + "_" + System.currentTimeMillis());
			appRow.set("DISPLAY_NAME", appName);
			appRow.set("DESCRIPTION", configParams.optString("DESCRIPTION", null));
			appRow.set("APP_TYPE", configParams.optLong("APP_TYPE", 2L));
			appRow.set("SUPPORTED_LHS_BIT", APP_UI_LHS.CONFIGURATION.getLHSBit());
			appDO.addRow(appRow);
			Row propsRow = new Row("APFAppProps");
			propsRow.set("APP_ID", appRow.get("APP_ID"));
			propsRow.set("IS_CUSTOM_APP", Boolean.TRUE);
			// Hidden, so getApplications, which lists only IS_VISIBLE rows, never shows custom
			// apps.
			propsRow.set("IS_VISIBLE", Boolean.FALSE);
			appDO.addRow(propsRow);
			appDO = persistence.add(appDO);
			// The id is read from the DataObject the add returned, which holds the stored row.
			configParams.put("APP_ID", appDO.getFirstRow("APFApplications").get("APP_ID"));
			configParams.put("IS_CUSTOM_APP", true);
		} catch (Exception e) {
			// Failures are only logged; configParams then has no APP_ID for the caller to use.
			LOGGER.log(Level.SEVERE, "Exception occurred while saving the custom app data", e);
		}
	}

	/**
	 * Adds or updates the APFAppConfig row (from appData), its APFAppConfigParams (from
	 * configParams) and its enabled modules (MODULES). Answers the config id, -1 when nothing was saved.
	 */
	public static Long addOrUpdateConfigDetails(JSONObject appData, JSONObject configParams, boolean isUpdateConfig) {
		try {
			Persistence persistence = CommonUtil.getPersistence();
			DataObject configDO;
			Row configRow;
			if (isUpdateConfig) {
				// appData's id is preferred. When neither object has one, getLong throws and the
				// catch answers -1.
				Long appConfigId = appData.has("APP_CONFIG_ID") ? appData.getLong("APP_CONFIG_ID") : configParams.getLong("APP_CONFIG_ID");
				configDO = persistence.get("APFAppConfig", new Criteria(Column.getColumn("APFAppConfig", "APP_CONFIG_ID"), appConfigId, 0));
				if (configDO.isEmpty()) {
					return -1L;
				}
				configRow = configDO.getFirstRow("APFAppConfig");
			} else {
				configDO = new WritableDataObject();
				configRow = new Row("APFAppConfig");
				configRow.set("APP_ID", appData.getLong("APP_ID"));
				configRow.set("IS_ENABLED", Boolean.TRUE);
				configRow.set("CREATION_TIME", System.currentTimeMillis());
				// Priorities are assigned only on add; an update keeps the stored ones.
				configRow.set("APP_PRIORITY", APFApplicationUtil.getNextPriorityValue("APP_PRIORITY"));
				configRow.set("APP_ATTRIBUTE_PRIORITY", APFApplicationUtil.getNextPriorityValue("APP_ATTRIBUTE_PRIORITY"));
			}
			if (appData.has("APP_CONFIG_NAME")) {
				configRow.set("APP_CONFIG_NAME", appData.getString("APP_CONFIG_NAME"));
			}
			if (appData.has("DESCRIPTION")) {
				configRow.set("DESCRIPTION", appData.getString("DESCRIPTION"));
			}
			// An absent or empty icon leaves the stored one in place on update. A failed store
			// sets the column to null.
			String bigIcon = appData.optString("APP_BIG_ICON", "");
			if (!bigIcon.isEmpty()) {
				configRow.set("APP_BIG_ICON", storeAppIcon(bigIcon));
			}
			String smallIcon = appData.optString("APP_SMALL_ICON", "");
			if (!smallIcon.isEmpty()) {
				configRow.set("APP_SMALL_ICON", storeAppIcon(smallIcon));
			}
			// MODIFIED_TIME is set on every save; CREATION_TIME only on add.
			configRow.set("MODIFIED_TIME", System.currentTimeMillis());
			if (isUpdateConfig) {
				configDO.updateRow(configRow);
				persistence.update(configDO);
			} else {
				configDO.addRow(configRow);
				configDO = persistence.add(configDO);
				// The row is re-read from the added DataObject so that APP_CONFIG_ID holds the
				// stored id.
				configRow = configDO.getFirstRow("APFAppConfig");
			}
			Long appConfigId = (Long) configRow.get("APP_CONFIG_ID");
			// Parameters and modules are saved after the config row, because they need its id. If
			// either throws, -1 is answered although the APFAppConfig row is already written.
			saveConfigParams(persistence, appConfigId, configParams);
			// Without MODULES the module mappings are left as stored.
			if (configParams.has("MODULES")) {
				saveConfigModules(persistence, appConfigId, (Long) configRow.get("APP_ID"), configParams.getJSONArray("MODULES"));
			}
			return appConfigId;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while saving the app configuration", e);
			return -1L;
		}
	}

	private static void saveConfigParams(Persistence persistence, Long appConfigId, JSONObject configParams) throws Exception {
		DataObject paramsDO = persistence.get("APFAppConfigParams", new Criteria(Column.getColumn("APFAppConfigParams", "APP_CONFIG_ID"), appConfigId, 0));
		for (String paramName : configParams.keySet()) {
			// MODULES goes to APFAppConfigVsModule, and APP_ID and APP_CONFIG_ID are config
			// columns. Parameters absent from configParams are never deleted.
			if ("MODULES".equals(paramName) || "APP_ID".equals(paramName) || "APP_CONFIG_ID".equals(paramName)) {
				continue;
			}
			Object value = configParams.get(paramName);
			Row paramRow = paramsDO.getRow("APFAppConfigParams", new Criteria(Column.getColumn("APFAppConfigParams", "PARAM_NAME"), paramName, 0));
			if (paramRow == null) {
				paramRow = new Row("APFAppConfigParams");
				paramRow.set("APP_CONFIG_ID", appConfigId);
				paramRow.set("PARAM_NAME", paramName);
				// Values are stored as text: true becomes "true", 5 becomes "5", a nested object
				// its JSON text, and JSONObject.NULL a null column.
				paramRow.set("PARAM_VALUE", value == JSONObject.NULL ? null : value.toString());
				paramsDO.addRow(paramRow);
			} else {
				paramRow.set("PARAM_VALUE", value == JSONObject.NULL ? null : value.toString());
				paramsDO.updateRow(paramRow);
			}
		}
		persistence.update(paramsDO);
	}

	private static void saveConfigModules(Persistence persistence, Long appConfigId, Long appId, JSONArray enabledModules) throws Exception {
		List<String> enabled = new ArrayList<>();
		for (int i = 0; i < enabledModules.length(); i++) {
			enabled.add(enabledModules.get(i).toString());
		}
		DataObject mappingDO = persistence.get("APFAppConfigVsModule", new Criteria(Column.getColumn("APFAppConfigVsModule", "APP_CONFIG_ID"), appConfigId, 0));
		// Every module of the application gets a mapping row, enabled only when its id is listed.
		// Unlisted modules are set to false, not removed. Ids are compared as strings, so 5 and
		// "5" match.
		Iterator<Row> modules = getAppModulesDO(appId, null).getRows("APFModules");
		while (modules.hasNext()) {
			Object moduleId = modules.next().get("MODULE_ID");
			boolean isEnabled = enabled.contains(moduleId.toString());
			Row mapping = mappingDO.getRow("APFAppConfigVsModule", new Criteria(Column.getColumn("APFAppConfigVsModule", "MODULE_ID"), moduleId, 0));
			if (mapping == null) {
				mapping = new Row("APFAppConfigVsModule");
				mapping.set("APP_CONFIG_ID", appConfigId);
				mapping.set("MODULE_ID", moduleId);
				mapping.set("IS_ENABLED", isEnabled);
				mappingDO.addRow(mapping);
			} else {
				mapping.set("IS_ENABLED", isEnabled);
				mappingDO.updateRow(mapping);
			}
		}
		persistence.update(mappingDO);
	}

	/**
	 * Saves a configuration sent by the UI (attributes with APP_ID, APP_CONFIG_NAME, DESCRIPTION,
	 * icons, MODULES and the config parameters) and answers its details.
	 */
	public static JSONObject saveApplicationConfiguration(JSONObject attributes) throws Exception {
		boolean isUpdateConfig = attributes.optBoolean("IS_UPDATE_CONFIG", false);
		JSONObject appData = new JSONObject();
		JSONObject configParams = new JSONObject();
		// Known config columns go to appData and IS_UPDATE_CONFIG is dropped. Every other key
		// becomes a config parameter.
		for (String key : attributes.keySet()) {
			switch (key) {
				case "APP_ID":
				case "APP_CONFIG_ID":
				case "APP_CONFIG_NAME":
				case "DESCRIPTION":
				case "APP_BIG_ICON":
				case "APP_SMALL_ICON":
					appData.put(key, attributes.get(key));
					break;
				case "IS_UPDATE_CONFIG":
					break;
				default:
					configParams.put(key, attributes.get(key));
			}
		}
		// Also copied into configParams, so addOrUpdateConfigDetails can find the id in either
		// object; saveConfigParams skips it.
		if (attributes.has("APP_CONFIG_ID")) {
			configParams.put("APP_CONFIG_ID", attributes.getLong("APP_CONFIG_ID"));
		}
		if (isUpdateConfig) {
			// Runs before any write. An update without APP_CONFIG_ID throws here from getLong.
			preActionCheck(appData.getLong("APP_CONFIG_ID"), APFAppAction.UPDATION);
		}
		Long appConfigId = addOrUpdateConfigDetails(appData, configParams, isUpdateConfig);
		if (appConfigId == -1L) {
			// The message is a resource key rather than display text.
			throw new Exception("apf.error.internal_server_error");
		}
		DataObject modulesDO = getAppConfigEnabledModulesDO(appConfigId);
		Iterator<Row> modules = modulesDO.getRows("APFModules");
		while (modules.hasNext()) {
			// IMPL_CLASS must name an APFModuleInterface with an accessible no-argument
			// constructor. A failure here propagates after the configuration is already saved, and
			// later modules are not run.
			APFModuleInterface module = (APFModuleInterface) Class.forName((String) modules.next().get("IMPL_CLASS")).getDeclaredConstructor().newInstance();
			module.postAdd(configParams, isUpdateConfig, appConfigId);
		}
		JSONObject result = APFAppConfigurationHandler.getAppConfigDetails(appConfigId);
		// Falls back to just the id when no details are found.
		return result != null ? result : new JSONObject().put("APP_CONFIG_ID", appConfigId);
	}

	/** Runs the product's checks before an action on the app configuration; throws when it may not run. */
	public static void preActionCheck(Long appConfigId, APFAppAction action) throws Exception {
		getIntegrationImpl().preActionCheck(appConfigId, action);
	}

	public static Long getUniversalDirectoryAppConfigId() throws Exception {
		return APFApplicationUtil.getUniversalDirectoryAppConfigId();
	}

	/** Closes the priority gap left by a deleted configuration. */
	public static void updateAppPriority(Long deletedAppConfigId) {
		APFApplicationUtil.updateAppPriority(deletedAppConfigId);
	}

	/** The environment id of an Azure environment name (AzureCloud by default). */
	public static Long getAppEnvironmentId(String environment) {
		// Null or empty means AzureCloud (1). "azureusgovernment" matches AZUREUSGOVERNMENT (2),
		// and an unknown name answers null.
		if (environment == null || environment.isEmpty()) {
			return AppEnvironment.AZURECLOUD.environmentId;
		}
		for (AppEnvironment env : AppEnvironment.values()) {
			if (env.name().equalsIgnoreCase(environment)) {
				return env.environmentId;
			}
		}
		return null;
	}

	/**
	 * Links accounts of the target config to the source application by default: one
	 * APFAccountLinkingConfig row per entity (APFAppVsEntity) the two share.
	 */
	public static void setDefaultAccLinkingMapping(JSONObject accMappingData) throws Exception {
		// A missing TARGET_APP_CONFIG_ID throws. A missing SOURCE_APP_ID defaults to -1, which
		// returns without writing.
		Long targetConfigId = accMappingData.getLong("TARGET_APP_CONFIG_ID");
		Long sourceAppId = accMappingData.optLong("SOURCE_APP_ID", -1L);
		Long targetAppId = getAppIdFromAppConfigId(targetConfigId);
		if (sourceAppId == -1L || targetAppId == null) {
			return;
		}
		Persistence persistence = CommonUtil.getPersistence();
		DataObject linkDO = persistence.get("APFAccountLinkingConfig", new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_CONFIG_ID"), targetConfigId, 0));
		Iterator<Row> targetEntities = DBUtil.getRows("APFAppVsEntity", new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), targetAppId, 0));
		while (targetEntities != null && targetEntities.hasNext()) {
			Row entity = targetEntities.next();
			Row sourceEntity = DBUtil.getFirstRow("APFAppVsEntity", new Criteria(Column.getColumn("APFAppVsEntity", "APP_ID"), sourceAppId, 0)
					.and(new Criteria(Column.getColumn("APFAppVsEntity", "ENTITY_ID"), entity.get("ENTITY_ID"), 0)));
			// Entities the source application lacks are skipped, and entities already linked are
			// not added twice. Existing links are never removed.
			if (sourceEntity == null || linkDO.getRow("APFAccountLinkingConfig", new Criteria(Column.getColumn("APFAccountLinkingConfig", "APP_ENTITY_ID"), entity.get("APP_ENTITY_ID"), 0)) != null) {
				continue;
			}
			Row link = new Row("APFAccountLinkingConfig");
			link.set("APP_CONFIG_ID", targetConfigId);
			link.set("APP_ENTITY_ID", entity.get("APP_ENTITY_ID"));
			linkDO.addRow(link);
		}
		// Called even when no row was added.
		persistence.update(linkDO);
	}

	// ---------------------------------------------------------------- entity assignment

	/** Hands the assignment to every enabled module of the configuration. */
	public static void assignEntitiesToApp(long appConfigId, String entityName, JSONArray entityIds, JSONObject additionalAttributes, JSONArray errors) {
		// Each module gets a new instance. The catch sits outside the loop, so a module that
		// throws stops the modules after it, and the error is only logged.
		forEachEnabledModule(appConfigId, module -> module.handleEntityAssignment(appConfigId, entityName, entityIds, additionalAttributes, errors));
	}

	public static void unassignEntitiesToApp(long appConfigId, String entityName, JSONArray entityIds, JSONArray errors) {
		forEachEnabledModule(appConfigId, module -> module.handleEntityUnAssignment(appConfigId, entityName, entityIds, errors));
	}

	private interface ModuleCall {
		void run(APFModuleInterface module);
	}

	private static void forEachEnabledModule(long appConfigId, ModuleCall call) {
		try {
			Iterator<Row> modules = getAppConfigEnabledModulesDO(appConfigId).getRows("APFModules");
			while (modules.hasNext()) {
				call.run((APFModuleInterface) Class.forName((String) modules.next().get("IMPL_CLASS")).getDeclaredConstructor().newInstance());
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while handling the entities of " + appConfigId, e);
		}
	}

	/** Starts an access management task for the selected entities of the configuration. */
	public static JSONObject initiateAccessMgmtTask(Long appConfigId, Long templateId, JSONArray templateData, JSONObject selectedEntities, String entitySelected, String managementId) {
		// Any failure is logged and answers an empty object, so callers cannot tell a failure from
		// an empty answer.
		JSONObject input = new JSONObject();
		input.put("APP_CONFIG_ID", appConfigId);
		input.put("TEMPLATE_ID", templateId);
		input.put("TEMPLATE_DATA", templateData);
		input.put("SELECTED_ENTITIES", selectedEntities);
		input.put("SELECTED_ENTITY", entitySelected);
		input.put("MANAGEMENT_ID", managementId);
		try {
			return getIntegrationImpl().initiateAccessMgmtTask(input);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception occurred while starting the access management task of " + appConfigId, e);
			return new JSONObject();
		}
	}
}
