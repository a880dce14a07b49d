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
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.FeatureUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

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
				if (!Boolean.FALSE.equals(row.get("IS_PRIMARY"))) {
					return true;
				}
			}
		} catch (Exception e) {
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
			if (FeatureUtil.isFeatureEnabled("TFA_USER_SPECIFIC_APIS_SUPPORT") && loginName != null && !loginName.trim().isEmpty() && domainName != null && !domainName.trim().isEmpty()) {  //No I18N
				String className = CommonUtil.getProductParamValue("MULTI_FACTOR_AUTH_IMPL_CLASS");  //No I18N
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
		for (String[] modeClass : MODE_CLASSES) {
			if (modeClass[0].equalsIgnoreCase(modeName)) {
				return ADSTwoFactorHandler.class.getPackage().getName() + ".impl." + modeClass[1];
			}
		}
		logger.log(Level.INFO, "ADSTwoFactorHandler.getTwoFactorAuthClassName: no authenticator for mode {0}", modeName);
		return null;
	}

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
				if (modeId == null) {
					return details;
				}
				criteria = criteria.and(new Criteria(Column.getColumn(USER_ENROLLMENT, "MODE_ID"), modeId, QueryConstants.EQUAL));
			}
			Row row = DBUtil.getRowFromTable(USER_ENROLLMENT, criteria);
			if (row != null) {
				DBUtil.getRowAsJSON(row, details);
				if (!details.has("IS_ENROLLED")) {
					details.put("IS_ENROLLED", true);
				}
				Long modeId = (Long) row.get("MODE_ID");
				details.put("PAMMODULE_ID", modeId);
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
		return getTwoFactorAuthUserDetails(loginName, domainName).optBoolean("IS_ENROLLED");
	}

	/**
	 * Records the mode the user enrolled with and its value (secret key, mail address, mobile
	 * number), replacing an earlier enrollment. Enrolled false removes the enrollment.
	 */
	public static void enrollUserDetails(String loginName, String domainName, String modeName, boolean isEnrolled, String attributeValue) {
		Long modeId = getTwoFactorAuthModeID(modeName);
		if (modeId == null) {
			throw new IllegalArgumentException("Two-factor mode not configured: " + modeName);  //No I18N
		}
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
			query.addJoin(new Join("AaaLogin", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
			query.setCriteria(loginCriteria);
			DataObject loginDO = CommonUtil.getPersistence().get(query);
			Iterator<?> rows = loginDO.getRows("AaaLogin");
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
		for (int i = 0; i < userIds.length(); i++) {
			ids.add(userIds.getLong(i));
		}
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
		Long count = DBUtil.getCount(USER_ENROLLMENT, (Criteria) null);
		return count == null ? 0L : count;
	}

	/**
	 * User name for a provider (Duo, RADIUS, RSA, custom TOTP) built from the configured pattern's
	 * macros, as ADSTwoFactorTOTPUtil expands them; with no pattern it is the login name.
	 */
	public static String getUserNameFromPattern(String loginName, String domainName, String pattern) throws Exception {
		if (pattern == null || pattern.trim().isEmpty()) {
			return loginName;
		}
		return ADSTwoFactorTOTPUtil.getTOTPAccountName(loginName, domainName, pattern);
	}
}
