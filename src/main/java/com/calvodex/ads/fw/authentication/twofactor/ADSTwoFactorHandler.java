package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.ADSAuthInterface;
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSBackupVerificationCode;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two-factor authentication state kept in the product database:
 * ADSTFAProviderModes (MODE_ID, MODE_NAME, MODE_DISPLAY_NAME, ENABLED, IS_PRIMARY) lists the
 * authenticators, ADSTFAModeParams (MODE_ID, PARAM_NAME, PARAM_VALUE) their settings,
 * ADSTFAUserEnrollment (LOGIN_NAME, DOMAIN_NAME, MODE_ID, ATTRIBUTE_VALUE) the mode each user
 * enrolled with and its secret (key, mail address, mobile number), ADSTFABVCUserEnrollement
 * (ENROLLMENT_ID, LOGIN_NAME, DOMAIN_NAME) the backup verification code enrollment and ADSTFATrust
 * (LOGIN_NAME, DOMAIN_NAME, USER_AGENT, TIME) the browsers a user trusts.
 */
public class ADSTwoFactorHandler {

	private static Logger logger = Logger.getLogger("ADSLogger");

	private static final String PROVIDER_MODES = "ADSTFAProviderModes";
	private static final String MODE_PARAMS = "ADSTFAModeParams";
	private static final String USER_ENROLLMENT = "ADSTFAUserEnrollment";
	private static final String BVC_USER_ENROLLMENT = "ADSTFABVCUserEnrollement";
	private static final String TRUST = "ADSTFATrust";
	private static final String BACKUP_CODES = "ADSTFABackupVerificationCode";

	/**
	 * Implementation class of each mode: the authenticator under twofactor.impl that serves the mode
	 * name.
	 */
	private static final String[][] MODE_CLASSES = {
		{"TFA_GOOGLE_AUTHENTICATOR", "ADSGoogleAuthenticator"},
		{"TFA_MAIL_AUTHENTICATOR", "ADSMailAuthenticator"},
		{"TFA_SMS_AUTHENTICATOR", "ADSSMSAuthenticator"},
		{"TFA_RSA_AUTHENTICATOR", "ADSRSAAuthenticator"},
		{"TFA_RADIUS_AUTHENTICATOR", "ADSRadiusAuthenticator"},
		{"TFA_DUO_AUTHENTICATOR", "ADSDuoWebAuthenticator"},
		{"TFA_CUSTOM_TOTP_AUTHENTICATOR", "ADSCustomTOTPAuthenticator"},
		{"TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR", "ADSBackupVerificationCode"}
	};

	/**
	 * Two-factor authentication is on when at least one primary mode is enabled; secondary modes
	 * (IS_PRIMARY false, e.g. backup verification codes) only stand beside a primary one.
	 */
	public static boolean isTwoFactorAuthEnabled() {
		try {
			DataObject dobj = CommonUtil.getPersistence().get(PROVIDER_MODES, new Criteria(Column.getColumn(PROVIDER_MODES, "ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
			Iterator<?> rows = dobj.getRows(PROVIDER_MODES);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// A null IS_PRIMARY counts as primary; only an explicit false makes a mode
				// secondary. The same rule holds wherever IS_PRIMARY is read in this class.
				if (!Boolean.FALSE.equals(row.get("IS_PRIMARY"))) {
					return true;
				}
			}
		} catch (Exception e) {
			// Any failure reads as two-factor authentication being off.
			logger.log(Level.INFO, "ADSTwoFactorHandler.isTwoFactorAuthEnabled", e);
		}
		return false;
	}

	/**
	 * With user specific APIs, the product's MULTI_FACTOR_AUTH_IMPL_CLASS answers for the user;
	 * otherwise the server wide state answers.
	 */
	public static boolean isTwoFactorAuthEnabled(String loginName, String domainName) {
		try {
			// The user specific path needs the feature and both names non-blank; otherwise the
			// server wide state answers.
			if (FeatureUtil.isFeatureEnabled("TFA_USER_SPECIFIC_APIS_SUPPORT") && loginName != null && !loginName.trim().isEmpty() && domainName != null && !domainName.trim().isEmpty()) {  //No I18N
				String className = CommonUtil.getProductParamValue("MULTI_FACTOR_AUTH_IMPL_CLASS");  //No I18N
				// A new instance is built on every call through the no-arg constructor. Any
				// failure here, including an unset MULTI_FACTOR_AUTH_IMPL_CLASS, answers false
				// rather than falling back to the server wide state.
				ADSAuthInterface authInterface = (ADSAuthInterface) Class.forName(className).newInstance();
				return authInterface.isTwoFactorAuthEnabled(loginName, domainName);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "ADSTwoFactorHandler.isTwoFactorAuthEnabled", e);
			return false;
		}
		return isTwoFactorAuthEnabled();
	}

	/**
	 * True when two-factor authentication is enforced also for the product's own accounts, and
	 * admins may not skip it: the product parameter IS_FORCE_TFA_ENABLED.
	 */
	public static boolean isForceTFAEnabled() {
		return CommonUtil.getProductParamBooleanValue("IS_FORCE_TFA_ENABLED");  //No I18N
	}

	/**
	 * True when any mode is enabled, so that a user can enroll.
	 */
	public static boolean isTwoFactorModeEnabled() {
		// Counts primary and secondary modes alike, so enabled backup codes alone make this true
		// while isTwoFactorAuthEnabled() stays false.
		return !getEnabledTFAModes().isEmpty();
	}

	/**
	 * Switches two-factor authentication on or off by setting ENABLED of the primary modes.
	 */
	public static void setTwoFactorConfigStatus(boolean status) {
		setModesStatus(true, status);
	}

	/**
	 * Sets ENABLED of the secondary modes (IS_PRIMARY false, e.g. backup verification codes).
	 */
	public static void disableTwoFactorSecondaryMode(boolean status) {
		setModesStatus(false, status);
	}

	/**
	 * Sets ENABLED on every mode whose primary flag equals primary, a null IS_PRIMARY counting as
	 * primary, and saves them in a single update.
	 */
	private static void setModesStatus(boolean primary, boolean status) {
		try {
			DataObject dobj = CommonUtil.getPersistence().get(PROVIDER_MODES, (Criteria) null);
			Iterator<?> rows = dobj.getRows(PROVIDER_MODES);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				if (primary == !Boolean.FALSE.equals(row.get("IS_PRIMARY"))) {
					row.set("ENABLED", status);
					dobj.updateRow(row);
				}
			}
			CommonUtil.getPersistence().update(dobj);
		} catch (Exception e) {
			logger.log(Level.INFO, "ADSTwoFactorHandler.setModesStatus", e);
		}
	}

	/**
	 * MODE_IDs of every enabled mode, primary or secondary; empty on failure.
	 */
	public static List<Long> getEnabledTFAModes() {
		List<Long> enabledModes = new ArrayList<Long>();
		try {
			DataObject dobj = CommonUtil.getPersistence().get(PROVIDER_MODES, new Criteria(Column.getColumn(PROVIDER_MODES, "ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
			Iterator<?> rows = dobj.getRows(PROVIDER_MODES);
			while (rows.hasNext()) {
				enabledModes.add((Long) ((Row) rows.next()).get("MODE_ID"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "ADSTwoFactorHandler.getEnabledTFAModes", e);
		}
		return enabledModes;
	}

	/**
	 * MODE_ID of the named mode, null when the mode is not configured.
	 */
	public static Long getTwoFactorAuthModeID(String modeName) {
		return (Long) DBUtil.getColumnValue(PROVIDER_MODES, "MODE_ID", new Criteria(Column.getColumn(PROVIDER_MODES, "MODE_NAME"), modeName, QueryConstants.EQUAL));
	}

	private static String getModeName(Long modeId) {
		return (String) DBUtil.getColumnValue(PROVIDER_MODES, "MODE_NAME", new Criteria(Column.getColumn(PROVIDER_MODES, "MODE_ID"), modeId, QueryConstants.EQUAL));
	}

	/**
	 * Settings of the named mode as PARAM_NAME to PARAM_VALUE; empty when it has none.
	 */
	public static JSONObject getTwoFactorAuthProperties(String modeName) {
		JSONObject properties = new JSONObject();
		try {
			Long modeId = getTwoFactorAuthModeID(modeName);
			if (modeId != null) {
				DataObject dobj = CommonUtil.getPersistence().get(MODE_PARAMS, new Criteria(Column.getColumn(MODE_PARAMS, "MODE_ID"), modeId, QueryConstants.EQUAL));
				Iterator<?> rows = dobj.getRows(MODE_PARAMS);
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					// A repeated PARAM_NAME keeps the last value read. A null PARAM_VALUE leaves
					// the name out, as JSONObject.put with null removes the key.
					properties.put((String) row.get("PARAM_NAME"), row.get("PARAM_VALUE"));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "ADSTwoFactorHandler.getTwoFactorAuthProperties", e);
		}
		return properties;
	}

	/**
	 * Authenticator class of the named mode, null for a mode no authenticator serves.
	 */
	public static String getTwoFactorAuthClassName(String modeName) {
		// Mode names match ignoring case. A mode missing from MODE_CLASSES gets null even when
		// ADSTFAProviderModes lists it.
		for (String[] modeClass : MODE_CLASSES) {
			if (modeClass[0].equalsIgnoreCase(modeName)) {
				// The package comes from this class, e.g.
				// com.calvodex.ads.fw.authentication.twofactor.impl.ADSMailAuthenticator, so the
				// names follow the package if it moves.
				return ADSTwoFactorHandler.class.getPackage().getName() + ".impl." + modeClass[1];
			}
		}
		logger.log(Level.INFO, "ADSTwoFactorHandler.getTwoFactorAuthClassName: no authenticator for mode {0}", modeName);
		return null;
	}

	/**
	 * Criteria for one user's rows in a table with LOGIN_NAME and DOMAIN_NAME columns.
	 */
	private static Criteria getUserCriteria(String tableName, String loginName, String domainName) {
		Criteria criteria = new Criteria(Column.getColumn(tableName, "LOGIN_NAME"), loginName, QueryConstants.EQUAL, false);
		return criteria.and(new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
	}

	/**
	 * The user's enrollment row as JSON, with IS_ENROLLED, PAMMODULE_ID (the mode id, also the id of
	 * the mode's login module) and PAMMODULE_NAME (the mode name); empty when the user has not
	 * enrolled.
	 */
	public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName) {
		return getTwoFactorAuthUserDetails(loginName, domainName, null);
	}

	/**
	 * As getTwoFactorAuthUserDetails(loginName, domainName), but empty unless the user enrolled
	 * with the named mode.
	 */
	public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName, String modeName) {
		JSONObject details = new JSONObject();
		try {
			Criteria criteria = getUserCriteria(USER_ENROLLMENT, loginName, domainName);
			if (modeName != null) {
				Long modeId = getTwoFactorAuthModeID(modeName);
				// An unconfigured mode name answers "not enrolled" rather than matching every
				// mode.
				if (modeId == null) {
					return details;
				}
				criteria = criteria.and(new Criteria(Column.getColumn(USER_ENROLLMENT, "MODE_ID"), modeId, QueryConstants.EQUAL));
			}
			Row row = DBUtil.getRowFromTable(USER_ENROLLMENT, criteria);
			if (row != null) {
				DBUtil.getRowAsJSON(row, details);
				// A row without an IS_ENROLLED column counts as enrolled; a stored value, even
				// false, is kept.
				if (!details.has("IS_ENROLLED")) {
					details.put("IS_ENROLLED", true);
				}
				Long modeId = (Long) row.get("MODE_ID");
				details.put("PAMMODULE_ID", modeId);
				// If the mode row is gone, PAMMODULE_ID is still set but PAMMODULE_NAME is left
				// out.
				String enrolledMode = getModeName(modeId);
				if (enrolledMode != null) {
					details.put("PAMMODULE_NAME", enrolledMode);
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "ADSTwoFactorHandler.getTwoFactorAuthUserDetails", e);
		}
		return details;
	}

	public static boolean isUserEnrolledInTFA(String loginName, String domainName) {
		// False for an empty result, which also covers a failed lookup.
		return getTwoFactorAuthUserDetails(loginName, domainName).optBoolean("IS_ENROLLED");
	}

	/**
	 * Records the mode the user enrolled with and its value (secret key, mail address, mobile
	 * number), replacing an earlier enrollment. Enrolled false removes the enrollment.
	 */
	public static void enrollUserDetails(String loginName, String domainName, String modeName, boolean isEnrolled, String attributeValue) {
		// The mode is checked before anything is deleted, so an unknown mode leaves the earlier
		// enrollment intact. It is checked even when isEnrolled is false.
		Long modeId = getTwoFactorAuthModeID(modeName);
		if (modeId == null) {
			throw new IllegalArgumentException("Two-factor mode not configured: " + modeName);  //No I18N
		}
		// Deleting first keeps at most one enrollment row per user across all modes. If the add
		// below fails, the user stays unenrolled and the exception reaches the caller.
		DBUtil.deleteRows(USER_ENROLLMENT, getUserCriteria(USER_ENROLLMENT, loginName, domainName));
		if (isEnrolled) {
			JSONObject enrollment = new JSONObject();
			enrollment.put("LOGIN_NAME", loginName);
			enrollment.put("DOMAIN_NAME", domainName);
			enrollment.put("MODE_ID", modeId);
			enrollment.put("ATTRIBUTE_VALUE", attributeValue);
			if (!DBUtil.addRow(USER_ENROLLMENT, enrollment)) {
				throw new IllegalStateException("Two-factor enrollment not saved for " + loginName);  //No I18N
			}
		}
	}

	/**
	 * Removes the two-factor enrollment, backup code enrollment and trusted browsers of the users
	 * that the criteria (on AaaLogin and AaaUser) selects.
	 */
	public static void deleteUserEnrollment(Criteria loginCriteria) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			// The inner join lets the criteria use AaaUser columns and leaves out logins without
			// an AaaUser row.
			query.addJoin(new Join("AaaLogin", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			query.setCriteria(loginCriteria);
			DataObject loginDO = CommonUtil.getPersistence().get(query);
			Iterator<?> rows = loginDO.getRows("AaaLogin");
			// An exception for one user stops the loop; users after it keep their rows.
			while (rows.hasNext()) {
				Row loginRow = (Row) rows.next();
				String loginName = (String) loginRow.get("NAME");
				String domainName = (String) loginRow.get("DOMAINNAME");
				DBUtil.deleteRows(USER_ENROLLMENT, getUserCriteria(USER_ENROLLMENT, loginName, domainName));
				DBUtil.deleteRows(BVC_USER_ENROLLMENT, getUserCriteria(BVC_USER_ENROLLMENT, loginName, domainName));
				deleteAllTrustedBrowsers(loginName, domainName);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "ADSTwoFactorHandler.deleteUserEnrollment", e);
		}
	}

	public static void deleteUserEnrollment(JSONArray userIds) {
		List<Long> ids = new ArrayList<Long>();
		// getLong throws for an entry that is not a number, before anything is deleted.
		for (int i = 0; i < userIds.length(); i++) {
			ids.add(userIds.getLong(i));
		}
		// Nothing runs for an empty array, so no query is built with an empty IN list.
		if (!ids.isEmpty()) {
			deleteUserEnrollment(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), ids.toArray(new Long[0]), QueryConstants.IN));
		}
	}

	public static void deleteAllTrustedBrowsers(String loginName, String domainName) {
		DBUtil.deleteRows(TRUST, getUserCriteria(TRUST, loginName, domainName));
	}

	/**
	 * ENROLLMENT_ID of the user's backup verification codes, null when the user has none.
	 */
	public static Long getBackupVerificationCodeEnrollmentID(String loginName, String domainName) {
		return (Long) DBUtil.getColumnValue(BVC_USER_ENROLLMENT, "ENROLLMENT_ID", getUserCriteria(BVC_USER_ENROLLMENT, loginName, domainName));
	}

	/**
	 * True when the named mode is enabled on the server.
	 */
	public static boolean isTFAModeEnabled(String modeName) {
		Criteria criteria = new Criteria(Column.getColumn(PROVIDER_MODES, "MODE_NAME"), modeName, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(PROVIDER_MODES, "ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		return DBUtil.getColumnValue(PROVIDER_MODES, "MODE_ID", criteria) != null;
	}

	/**
	 * As isTwoFactorAuthEnabled(loginName, domainName): with user specific APIs the product's
	 * MULTI_FACTOR_AUTH_IMPL_CLASS answers for the user, otherwise the server wide mode state.
	 */
	public static boolean isTFAModeEnabled(String loginName, String domainName, String modeName) {
		try {
			if (FeatureUtil.isFeatureEnabled("TFA_USER_SPECIFIC_APIS_SUPPORT") && loginName != null && !loginName.trim().isEmpty() && domainName != null && !domainName.trim().isEmpty()) {  //No I18N
				String className = CommonUtil.getProductParamValue("MULTI_FACTOR_AUTH_IMPL_CLASS");  //No I18N
				ADSAuthInterface authInterface = (ADSAuthInterface) Class.forName(className).newInstance();
				return authInterface.isTFAModeEnabled(loginName, domainName, modeName);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "ADSTwoFactorHandler.isTFAModeEnabled", e);
			return false;
		}
		return isTFAModeEnabled(modeName);
	}

	/**
	 * True when backup verification codes are enabled on the server.
	 */
	public static boolean isBackupVerificationCodeConfigured() {
		return isTFAModeEnabled("TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR");
	}

	/**
	 * True when the user has generated backup verification codes.
	 */
	public static boolean isBackupVerificationCodeConfigured(String loginName, String domainName) {
		// "Configured" here means the user generated codes; whether codes are allowed at all is
		// isBackupVerificationCodeEnabled.
		return getBackupVerificationCodeEnrollmentID(loginName, domainName) != null;
	}

	/**
	 * True when backup verification codes are enabled for the user.
	 */
	public static boolean isBackupVerificationCodeEnabled(String loginName, String domainName) {
		return isTFAModeEnabled(loginName, domainName, "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR");
	}

	/**
	 * Every configured mode by MODE_ID, each as its ADSTFAProviderModes row (MODE_NAME,
	 * MODE_DISPLAY_NAME, ENABLED, ...).
	 */
	public static HashMap<Long, JSONObject> getModeIdMap() {
		HashMap<Long, JSONObject> modes = new HashMap<Long, JSONObject>();
		try {
			DataObject dobj = CommonUtil.getPersistence().get(PROVIDER_MODES, (Criteria) null);
			Iterator<?> rows = dobj.getRows(PROVIDER_MODES);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				modes.put((Long) row.get("MODE_ID"), DBUtil.getRowAsJSON(row));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "ADSTwoFactorHandler.getModeIdMap", e);
		}
		return modes;
	}

	/**
	 * Names of the enabled modes.
	 */
	public static JSONArray getTFAEnabledModes() {
		JSONArray modeNames = new JSONArray();
		try {
			DataObject dobj = CommonUtil.getPersistence().get(PROVIDER_MODES, new Criteria(Column.getColumn(PROVIDER_MODES, "ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
			Iterator<?> rows = dobj.getRows(PROVIDER_MODES);
			while (rows.hasNext()) {
				modeNames.put(((Row) rows.next()).get("MODE_NAME"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "ADSTwoFactorHandler.getTFAEnabledModes", e);
		}
		return modeNames;
	}

	/**
	 * Number of users enrolled in two-factor authentication.
	 */
	public static long getTFAEnabledUsersCount() {
		// Counts enrollment rows; enrollUserDetails keeps one per user. A null count reads as 0.
		Long count = DBUtil.getCount(USER_ENROLLMENT, (Criteria) null);
		return count == null ? 0L : count;
	}

	/**
	 * User name for a provider (Duo, RADIUS, RSA, custom TOTP) built from the configured pattern's
	 * macros, as ADSTwoFactorTOTPUtil expands them; with no pattern it is the login name.
	 */
	public static String getUserNameFromPattern(String loginName, String domainName, String pattern) throws Exception {
		// With a blank pattern the domain is ignored and the login name is returned unchanged.
		if (pattern == null || pattern.trim().isEmpty()) {
			return loginName;
		}
		return ADSTwoFactorTOTPUtil.getTOTPAccountName(loginName, domainName, pattern);
	}

	/**
	 * The products integrated with this one (ADSProducts other than this product), each with
	 * PRODUCT_ID, ID (tag name), DISPLAY_NAME and IS_ENABLED: whether two-factor authentication
	 * also guards its logins, as listed in the product parameter TFA_INTEGRATED_PRODUCTS.
	 */
	public static JSONArray getTwoFactorIntegratedProductStatus() {
		JSONArray products = new JSONArray();
		try {
			List<String> enabledProducts = getEnabledIntegratedProducts();
			DataObject dobj = CommonUtil.getPersistence().get("ADSProducts", (Criteria) null);
			Iterator<?> rows = dobj.getRows("ADSProducts");
			while (rows.hasNext()) {
				Long productId = (Long) ((Row) rows.next()).get("PRODUCT_ID");
				// This product is skipped; only the other products are listed.
				if (productId.equals(CommonUtil.getProductId())) {
					continue;
				}
				JSONObject product = new JSONObject();
				product.put("PRODUCT_ID", productId);
				product.put("ID", CommonUtil.getProductTagName(productId));
				product.put("DISPLAY_NAME", CommonUtil.getProductDisplayName(productId));
				// Stored entries are compared as text, so a stored 3 or "3" both match PRODUCT_ID
				// 3.
				product.put("IS_ENABLED", enabledProducts.contains(productId.toString()));
				products.put(product);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "ADSTwoFactorHandler.getTwoFactorIntegratedProductStatus", e);
		}
		return products;
	}

	private static List<String> getEnabledIntegratedProducts() {
		List<String> enabledProducts = new ArrayList<String>();
		// An unset parameter reads as "[]". Stored text that is not a JSON array throws here, and
		// the caller then returns an empty list.
		JSONArray stored = new JSONArray(CommonUtil.getProductParamValue("TFA_INTEGRATED_PRODUCTS", "[]"));  //No I18N
		for (int i = 0; i < stored.length(); i++) {
			enabledProducts.add(String.valueOf(stored.get(i)));
		}
		return enabledProducts;
	}

	/**
	 * Stores the PRODUCT_IDs of the integrated products whose logins two-factor authentication
	 * guards.
	 */
	public static void setTwoFactorIntegratedProductStatus(JSONArray enabledProductList) {
		// Stored as given; the entries are not checked against ADSProducts.
		CommonUtil.setProductParamValue("TFA_INTEGRATED_PRODUCTS", enabledProductList.toString());  //No I18N
	}

	/**
	 * Every configured mode, each as its ADSTFAProviderModes row with IS_ENABLED.
	 */
	public static JSONArray getTwoFactorAuthConfig(HttpServletRequest request) {
		return getModes(null);
	}

	/**
	 * The enabled primary modes, which a user can enroll with.
	 */
	public static JSONArray getEnabledTwoFactorAuthConfig() {
		JSONArray enabledModes = new JSONArray();
		JSONArray modes = getModes(new Criteria(Column.getColumn(PROVIDER_MODES, "ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
		for (int i = 0; i < modes.length(); i++) {
			// Only primary modes are kept, since secondary ones cannot be enrolled with on their
			// own.
			if (!Boolean.FALSE.equals(modes.getJSONObject(i).opt("IS_PRIMARY"))) {
				enabledModes.put(modes.getJSONObject(i));
			}
		}
		return enabledModes;
	}

	private static JSONArray getModes(Criteria criteria) {
		JSONArray modes = new JSONArray();
		try {
			DataObject dobj = CommonUtil.getPersistence().get(PROVIDER_MODES, criteria);
			Iterator<?> rows = dobj.getRows(PROVIDER_MODES);
			while (rows.hasNext()) {
				JSONObject mode = DBUtil.getRowAsJSON((Row) rows.next());
				// True only for a stored Boolean TRUE; a null ENABLED gives false.
				mode.put("IS_ENABLED", Boolean.TRUE.equals(mode.opt("ENABLED")));
				modes.put(mode);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "ADSTwoFactorHandler.getModes", e);
		}
		return modes;
	}

	/**
	 * The named mode's ADSTFAProviderModes row with IS_ENABLED and its settings as PARAMS.
	 */
	public static JSONObject getTwoFactorModeConfig(String modeName, HttpServletRequest request) {
		JSONObject config = new JSONObject();
		try {
			Row row = DBUtil.getRowFromTable(PROVIDER_MODES, new Criteria(Column.getColumn(PROVIDER_MODES, "MODE_NAME"), modeName, QueryConstants.EQUAL));
			if (row != null) {
				DBUtil.getRowAsJSON(row, config);
				config.put("IS_ENABLED", Boolean.TRUE.equals(row.get("ENABLED")));
				config.put("PARAMS", getTwoFactorAuthProperties(modeName));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "ADSTwoFactorHandler.getTwoFactorModeConfig", e);
		}
		return config;
	}

	/**
	 * Saves the named mode's configuration: IS_ENABLED becomes the mode's ENABLED, each entry of
	 * PARAMS a PARAM_NAME / PARAM_VALUE of the mode; an uploaded RSA_SD_CONF_PATH file becomes the
	 * server's bin/sdconf.rec.
	 */
	public static void saveTwoFactorModeConfig(String modeName, JSONObject config, ADSResourceBundle resourceBundle) throws Exception {
		Long modeId = getTwoFactorAuthModeID(modeName);
		if (modeId == null) {
			// The message is a resource key for the caller to translate.
			throw new Exception("ads.admin.logon_settings.tfa_settings.failed_to_save");  //No I18N
		}
		DataObject modeDO = CommonUtil.getPersistence().get(PROVIDER_MODES, new Criteria(Column.getColumn(PROVIDER_MODES, "MODE_ID"), modeId, QueryConstants.EQUAL));
		Row modeRow = modeDO.getFirstRow(PROVIDER_MODES);
		// A config without IS_ENABLED disables the mode.
		modeRow.set("ENABLED", config.optBoolean("IS_ENABLED"));
		modeDO.updateRow(modeRow);
		// ENABLED is saved before the parameters, so a failure further on leaves the new ENABLED
		// in place.
		CommonUtil.getPersistence().update(modeDO);

		JSONObject params = config.optJSONObject("PARAMS");
		if (params != null) {
			// Only the parameters present are written. Others keep their stored values, and none
			// are removed.
			for (String paramName : params.keySet()) {
				Criteria criteria = new Criteria(Column.getColumn(MODE_PARAMS, "MODE_ID"), modeId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(MODE_PARAMS, "PARAM_NAME"), paramName, QueryConstants.EQUAL));
				DataObject paramDO = CommonUtil.getPersistence().get(MODE_PARAMS, criteria);
				Row paramRow;
				if (paramDO.isEmpty()) {
					paramRow = new Row(MODE_PARAMS);
					paramRow.set("MODE_ID", modeId);
					paramRow.set("PARAM_NAME", paramName);
					// Values are stored as text, e.g. 30 as "30" and true as "true".
					paramRow.set("PARAM_VALUE", params.get(paramName).toString());
					paramDO.addRow(paramRow);
				} else {
					paramRow = paramDO.getFirstRow(MODE_PARAMS);
					paramRow.set("PARAM_VALUE", params.get(paramName).toString());
					paramDO.updateRow(paramRow);
				}
				CommonUtil.getPersistence().update(paramDO);
			}
		}

		JSONObject recFile = config.optJSONObject("RSA_SD_CONF_PATH");
		// Only a java.io.File object placed under FILE is copied; a path given as a string is
		// ignored.
		if (recFile != null && recFile.opt("FILE") instanceof java.io.File) {
			java.io.File target = new java.io.File(System.getProperty("server.dir") + java.io.File.separator + "bin" + java.io.File.separator + "sdconf.rec");  //No I18N
			// An existing sdconf.rec is overwritten.
			java.nio.file.Files.copy(((java.io.File) recFile.get("FILE")).toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * The modes a user can be enrolled with, as options (key MODE_NAME, name the display name) to
	 * filter the enrolled users.
	 */
	public static JSONArray getUserEnrolledModeOptions(HttpServletRequest request) {
		JSONArray options = new JSONArray();
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			JSONArray modes = getModes(null);
			for (int i = 0; i < modes.length(); i++) {
				JSONObject mode = modes.getJSONObject(i);
				// Secondary modes are not offered, as no user enrolls with them alone.
				if (Boolean.FALSE.equals(mode.opt("IS_PRIMARY"))) {
					continue;
				}
				JSONObject option = new JSONObject();
				option.put("key", mode.get("MODE_NAME"));
				// The display name is a resource key; without one, MODE_NAME is looked up as the
				// key.
				option.put("name", rb.getString(mode.optString("MODE_DISPLAY_NAME", mode.getString("MODE_NAME"))));
				options.put(option);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "ADSTwoFactorHandler.getUserEnrolledModeOptions", e);
		}
		return options;
	}

	/**
	 * The enrolled users matching SEARCH_TEXT (login name) and MODE_NAME of the request, each with
	 * USER_ID, LOGIN_NAME, DOMAIN_NAME, MODE_NAME and MODE_DISPLAY_NAME, by login name.
	 */
	private static List<JSONObject> getEnrolledUsers(JSONObject requestDetails) {
		List<JSONObject> users = new ArrayList<JSONObject>();
		try {
			// Lower-cased here and compared with the lower-cased login name, so the search ignores
			// case.
			String searchText = requestDetails.optString("SEARCH_TEXT", "").trim().toLowerCase();
			String modeFilter = requestDetails.optString("MODE_NAME", "");
			HashMap<Long, JSONObject> modes = getModeIdMap();
			SelectQuery query = new SelectQueryImpl(Table.getTable(USER_ENROLLMENT));
			query.addSelectColumn(Column.getColumn(USER_ENROLLMENT, "*"));
			// Ascending by login name, so paging sees a stable order.
			query.addSortColumn(new com.adventnet.ds.query.SortColumn(USER_ENROLLMENT, "LOGIN_NAME", true));
			DataObject dobj = CommonUtil.getPersistence().get(query);
			Iterator<?> rows = dobj.getRows(USER_ENROLLMENT);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				String loginName = (String) row.get("LOGIN_NAME");
				String domainName = (String) row.get("DOMAIN_NAME");
				JSONObject mode = modes.get((Long) row.get("MODE_ID"));
				if (!searchText.isEmpty() && !loginName.toLowerCase().contains(searchText)) {
					continue;
				}
				// With a mode filter, enrollments whose mode is no longer configured are dropped;
				// without one they are listed without MODE_NAME.
				if (!modeFilter.isEmpty() && (mode == null || !modeFilter.equalsIgnoreCase(mode.optString("MODE_NAME")))) {
					continue;
				}
				Criteria loginCriteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
				loginCriteria = loginCriteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
				JSONObject user = new JSONObject();
				// A login with no AaaLogin row gets no USER_ID key, as JSONObject.put with null
				// removes it.
				user.put("USER_ID", DBUtil.getColumnValue("AaaLogin", "USER_ID", loginCriteria));
				user.put("LOGIN_NAME", loginName);
				user.put("DOMAIN_NAME", domainName);
				if (mode != null) {
					user.put("MODE_NAME", mode.opt("MODE_NAME"));
					user.put("MODE_DISPLAY_NAME", mode.opt("MODE_DISPLAY_NAME"));
				}
				users.add(user);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "ADSTwoFactorHandler.getEnrolledUsers", e);
		}
		return users;
	}

	/**
	 * The page (PAGE, RECORDS_PER_PAGE) of the enrolled users the request asks for.
	 */
	public static JSONArray getUserEnrollmentDetails(JSONObject requestDetails) {
		// The whole filtered list is built and then sliced; the count is a separate pass over the
		// same filter.
		return getPage(new JSONArray(getEnrolledUsers(requestDetails)), requestDetails);
	}

	public static int getNumberOfEnrolledUsers(JSONObject requestDetails) {
		return getEnrolledUsers(requestDetails).size();
	}

	/**
	 * Pager state of the enrolled users list for the request's PAGE and RECORDS_PER_PAGE.
	 */
	public static JSONObject getUserEnrollmentNavigation(JSONObject requestDetails) {
		return getNavigation(requestDetails, getNumberOfEnrolledUsers(requestDetails));
	}

	/**
	 * Rows of the requested page, 10 per page and page 1 by default. A page past the end falls
	 * back to the first, as getNavigation does, so rows and pager agree. E.g. 25 rows at 10 per
	 * page: PAGE 3 gives rows 21 to 25 and PAGE 4 gives rows 1 to 10.
	 */
	private static JSONArray getPage(JSONArray all, JSONObject requestDetails) {
		int range = requestDetails.optInt("RECORDS_PER_PAGE", 10);
		int page = requestDetails.optInt("PAGE", 1);
		int fromIndex = range * (page - 1);
		if (fromIndex >= all.length()) {
			fromIndex = 0;
		}
		JSONArray result = new JSONArray();
		for (int i = fromIndex; i < all.length() && i < fromIndex + range; i++) {
			result.put(all.get(i));
		}
		return result;
	}

	private static JSONObject getNavigation(JSONObject requestDetails, int totalCount) {
		int range = requestDetails.optInt("RECORDS_PER_PAGE", 10);
		int page = requestDetails.optInt("PAGE", 1);
		// Also true for an empty list, where page 1 starts at 0.
		if (range * (page - 1) >= totalCount) {
			page = 1;
		}
		JSONObject navigation = new JSONObject();
		navigation.put("PAGE", page);
		navigation.put("RECORDS_PER_PAGE", range);
		// E.g. 25 rows at 10 per page on PAGE 3: START_COUNT 21 and END_COUNT 25. An empty list
		// gives 0 and 0.
		navigation.put("START_COUNT", totalCount == 0 ? 0 : range * (page - 1) + 1);
		navigation.put("END_COUNT", Math.min(range * page, totalCount));
		navigation.put("TOTAL_COUNT", totalCount);
		navigation.put("RECORDS_PER_PAGE_OPTIONS", new JSONArray().put(10).put(20).put(50).put(100));
		return navigation;
	}

	/**
	 * True when browsers may be trusted after a two-factor login: the cookie validity is above 0.
	 */
	public static boolean getDefaultTrustState() {
		return ADSTwoFactorAuthenticatorUtil.getCookieValidity() > 0;
	}

	private static Criteria getTrustedBrowsersCriteria(String loginName, String domainName, JSONObject requestDetails) {
		Criteria criteria = getUserCriteria(TRUST, loginName, domainName);
		String searchText = requestDetails.optString("SEARCH_TEXT", "").trim();
		if (!searchText.isEmpty()) {
			// Matches a part of the user agent text.
			criteria = criteria.and(new Criteria(Column.getColumn(TRUST, "USER_AGENT"), searchText, QueryConstants.CONTAINS, false));
		}
		return criteria;
	}

	/**
	 * The page (PAGE, RECORDS_PER_PAGE) of the browsers the user trusts, latest first, each with
	 * ID, IP, USER_AGENT and TIME (in the request's locale).
	 */
	public static JSONArray getUserTrustedBrowsers(HttpServletRequest request, String loginName, String domainName, JSONObject requestDetails) {
		JSONArray browsers = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(TRUST));
			query.addSelectColumn(Column.getColumn(TRUST, "*"));
			query.setCriteria(getTrustedBrowsersCriteria(loginName, domainName, requestDetails));
			// Latest first by TIME.
			query.addSortColumn(new com.adventnet.ds.query.SortColumn(TRUST, "TIME", false));
			DataObject dobj = CommonUtil.getPersistence().get(query);
			DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, request.getLocale());
			Iterator<?> rows = dobj.getRows(TRUST);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject browser = new JSONObject();
				browser.put("ID", row.get("ID"));
				browser.put("IP", row.get("IP"));
				browser.put("USER_AGENT", row.get("USER_AGENT"));
				// A row without TIME shows "-".
				browser.put("TIME", row.get("TIME") == null ? "-" : dateFormat.format(new Date((Long) row.get("TIME"))));
				browsers.put(browser);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "ADSTwoFactorHandler.getUserTrustedBrowsers", e);
		}
		// All matching rows are read and then sliced; the count query uses the same criteria, so
		// totals agree.
		return getPage(browsers, requestDetails);
	}

	public static long getNumberOfTrustedBrowsers(String loginName, String domainName, JSONObject requestDetails) {
		Long count = DBUtil.getCount(TRUST, getTrustedBrowsersCriteria(loginName, domainName, requestDetails));
		return count == null ? 0L : count;
	}

	/**
	 * Pager state of the user's trusted browsers for the request's PAGE and RECORDS_PER_PAGE.
	 */
	public static JSONObject getTrustedBrowsersNavigation(String loginName, String domainName, JSONObject requestDetails) {
		return getNavigation(requestDetails, (int) getNumberOfTrustedBrowsers(loginName, domainName, requestDetails));
	}

	/**
	 * Removes the trusted browsers of the given IDs.
	 */
	public static void deleteTrustedBrowsers(JSONArray browserIds) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < browserIds.length(); i++) {
			ids.add(browserIds.getLong(i));
		}
		if (!ids.isEmpty()) {
			DBUtil.deleteRows(TRUST, new Criteria(Column.getColumn(TRUST, "ID"), ids.toArray(new Long[0]), QueryConstants.IN));
		}
	}

	/**
	 * True when the user still holds unused backup verification codes.
	 */
	public static boolean isBackupVerificationCodeAccessible(String loginName, String domainName) {
		Long enrollmentId = getBackupVerificationCodeEnrollmentID(loginName, domainName);
		if (enrollmentId == null) {
			return false;
		}
		// Counts the code rows of the enrollment. An enrollment with none left is not accessible.
		Long count = DBUtil.getCount(BACKUP_CODES, new Criteria(Column.getColumn(BACKUP_CODES, "ENROLLMENT_ID"), enrollmentId, QueryConstants.EQUAL));
		return count != null && count > 0;
	}

	/**
	 * When the user's backup verification codes were generated, in the request's locale; empty
	 * when the user has none.
	 */
	public static String getBackupVerificationCodeGeneratedTime(HttpServletRequest request, String loginName, String domainName) {
		Object generatedTime = DBUtil.getColumnValue(BVC_USER_ENROLLMENT, "GENERATED_TIME", getUserCriteria(BVC_USER_ENROLLMENT, loginName, domainName));
		if (generatedTime == null) {
			return "";
		}
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, request.getLocale());
		// GENERATED_TIME holds milliseconds; going through toString accepts both a Long and
		// numeric text.
		return dateFormat.format(new Date(Long.parseLong(generatedTime.toString())));
	}

	private static String getBackupVerificationCodeText(HttpServletRequest request, String loginName, String domainName, String lineSeparator) {
		StringBuilder text = new StringBuilder();
		// Layout: "login (domain)", the generated time, a blank line, then one "1. code" line per
		// code.
		text.append(loginName).append(" (").append(domainName).append(")").append(lineSeparator);
		text.append(getBackupVerificationCodeGeneratedTime(request, loginName, domainName)).append(lineSeparator).append(lineSeparator);
		JSONArray codes = ADSBackupVerificationCode.getBackupVerificationCodes(loginName, domainName);
		for (int i = 0; i < codes.length(); i++) {
			text.append(i + 1).append(". ").append(codes.getString(i).trim()).append(lineSeparator);
		}
		return text.toString();
	}

	/**
	 * Sends the user's unused backup verification codes as a text file download.
	 */
	public static void exportBackupVerificationCode(HttpServletRequest request, HttpServletResponse response, String loginName, String domainName) throws Exception {
		// CRLF line ends are passed in for the downloaded text file.
		response.setContentType("text/plain; charset=UTF-8");  //No I18N
		response.setHeader("Content-Disposition", "attachment; filename=\"BackupVerificationCodes.txt\"");  //No I18N
		PrintWriter writer = response.getWriter();
		writer.write(getBackupVerificationCodeText(request, loginName, domainName, "\r\n"));
		writer.flush();
	}

	/**
	 * Sends the user's unused backup verification codes as a page that opens the print dialog.
	 */
	public static void printBackupVerificationCode(HttpServletRequest request, HttpServletResponse response, String loginName, String domainName) throws Exception {
		response.setContentType("text/html; charset=UTF-8");  //No I18N
		String text = getBackupVerificationCodeText(request, loginName, domainName, "\n");
		// & is replaced first, so the entities made for < and > are not escaped again.
		text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		PrintWriter writer = response.getWriter();
		writer.write("<html><body onload=\"window.print()\"><pre>" + text + "</pre></body></html>");  //No I18N
		writer.flush();
	}

	/**
	 * Mails the user's unused backup verification codes to the EMAIL_ID of the request.
	 */
	public static JSONObject emailBackupVerificationCode(HttpServletRequest request, String loginName, String domainName, JSONObject requestDetails) throws Exception {
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		JSONObject result = new JSONObject();
		String mailId = requestDetails.optString("EMAIL_ID", "").trim();
		// A blank address returns the error key and sends nothing.
		if (mailId.isEmpty()) {
			result.put("ERROR_MESSAGE", "ads.login.twofactor.unable_to_send_mail");  //No I18N
			return result;
		}
		JSONObject map = new JSONObject();
		map.put("SUBJECT", rb.getString("ads.login.twofactor.backup_verification_codes"));
		map.put("TO_ADDRESSES", mailId);
		map.put("MESSAGE", getBackupVerificationCodeText(request, loginName, domainName, "\n"));
		map.put("ENABLE_HTML_FORMAT", false);
		// A failure to send propagates to the caller.
		MailAction.sendMail(map);
		// The status value is a resource key for the caller to translate.
		result.put("sSTATUS", "ads.login.twofactor.email_code_sent_successfully");  //No I18N
		return result;
	}
}
