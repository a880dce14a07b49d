package com.calvodex.ads.fw.authentication.tfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Modes and settings of the two-factor authentication served by the authenticators of this
 * package; the modes are the rows of ADSTFAProviderModes, as for the two-factor framework.
 */
public class ADSTFAHandler {

	private static Logger out = Logger.getLogger("ADSLogger");
	private static final String PROVIDER_MODES = "ADSTFAProviderModes";
	private static final String MODE_PARAMS = "ADSTFAModeParams";
	/**
	 * A user's enrollment: USER_ID, MODE_ID, VALUE (secret key or mail address), IS_ENROLLED,
	 * IS_VERIFIED and IS_TFA_ENABLED (the user's own switch).
	 */
	private static final String ENROLLMENT = "ADSTFAEnrollment";
	/**
	 * Browsers a user trusts: UNIQUE_ID (the user id), TRUST_KEY (the value of the cookie), IP,
	 * USER_AGENT and TIME.
	 */
	private static final String TRUSTED_BROWSER = "ADSTFATrustedBrowser";
	private static final String TRUST_COOKIE = "ADSTFACookie";

	/**
	 * Authenticator of this package for each mode name.
	 */
	private static final String[][] MODE_CLASSES = {
		{"TFA_MAIL_AUTHENTICATOR", "ADSVCAuthenticator"},
		{"TFA_GOOGLE_AUTHENTICATOR", "ADSGoogleAuthenticator"},
		{"TFA_RSA_AUTHENTICATOR", "ADSRSAAuthenticator"},
		{"TFA_DUO_AUTHENTICATOR", "ADSDuoWebAuthenticator"}
	};

	public static Long getTFAModeID(String modeName) {
		return ADSTwoFactorHandler.getTwoFactorAuthModeID(modeName);
	}

	/**
	 * Settings of the mode as PARAM_NAME to PARAM_VALUE (ADSTFAModeParams).
	 */
	public static JSONObject getTFAProperties(String modeName) {
		return ADSTwoFactorHandler.getTwoFactorAuthProperties(modeName);
	}

	public static boolean isForceTFAEnabled() {
		return ADSTwoFactorHandler.isForceTFAEnabled();
	}

	public static boolean isTFAEnabled() {
		return ADSTwoFactorHandler.isTwoFactorAuthEnabled();
	}

	/**
	 * Switches two-factor authentication on or off.
	 */
	public static void setTFAStatus(Boolean status) {
		ADSTwoFactorHandler.setTwoFactorConfigStatus(status);
	}

	/**
	 * Class of the authenticator of this package serving the mode, null for any other mode.
	 */
	public static String getTFAClassName(String modeName) {
		for (String[] modeClass : MODE_CLASSES) {
			if (modeClass[0].equalsIgnoreCase(modeName)) {
				// TFA_RSA_AUTHENTICATOR gives
				// com.calvodex.ads.fw.authentication.tfa.ADSRSAAuthenticator.
				return ADSTFAHandler.class.getPackage().getName() + "." + modeClass[1];
			}
		}
		return null;
	}

	/**
	 * Enables or disables the mode of the given MODE_ID.
	 */
	public static void updateTFAModeStatus(String modeId, Boolean status) {
		try {
			// A null or non-numeric modeId throws NumberFormatException. It is caught and logged,
			// and nothing changes.
			Criteria criteria = new Criteria(Column.getColumn(PROVIDER_MODES, "MODE_ID"), Long.valueOf(modeId), QueryConstants.EQUAL);
			DataObject dobj = CommonUtil.getPersistence().get(PROVIDER_MODES, criteria);
			Iterator<?> rows = dobj.getRows(PROVIDER_MODES);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				row.set("ENABLED", status);
				dobj.updateRow(row);
			}
			// One update for all matching rows; with no matching row nothing is changed.
			CommonUtil.getPersistence().update(dobj);
		} catch (Exception e) {
			out.log(Level.INFO, "ADSTFAHandler.updateTFAModeStatus", e);
		}
	}

	/**
	 * The modes served by this package, each as its ADSTFAProviderModes row, by MODE_ID.
	 */
	public static JSONArray getTFAPropsList() {
		return getModes(null);
	}

	/**
	 * The enabled modes served by this package, each as its ADSTFAProviderModes row, by MODE_ID.
	 */
	public static JSONArray getConfiguredTFAArray() {
		return getModes(new Criteria(Column.getColumn(PROVIDER_MODES, "ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
	}

	private static JSONArray getModes(Criteria criteria) {
		JSONArray modes = new JSONArray();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable(PROVIDER_MODES));
			query.addSelectColumn(Column.getColumn(PROVIDER_MODES, "*"));
			if (criteria != null) {
				query.setCriteria(criteria);
			}
			query.addSortColumn(new SortColumn(PROVIDER_MODES, "MODE_ID", true));
			DataObject dobj = CommonUtil.getPersistence().get(query);
			Iterator<?> rows = dobj.getRows(PROVIDER_MODES);
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// Rows of modes this package does not serve are filtered out after the query.
				if (getTFAClassName((String) row.get("MODE_NAME")) != null) {
					modes.put(DBUtil.getRowAsJSON(row));
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, "ADSTFAHandler.getModes", e);
		}
		return modes;
	}

	/**
	 * True when a user is enrolled with the mode of the given MODE_ID, so the mode may not be
	 * disabled.
	 */
	public static Boolean isModeConfiguredToTechnician(String modeId) {
		// A null or non-numeric modeId throws NumberFormatException to the caller; it is not
		// caught here.
		Criteria criteria = new Criteria(Column.getColumn(ENROLLMENT, "MODE_ID"), Long.valueOf(modeId), QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn(ENROLLMENT, "IS_ENROLLED"), Boolean.TRUE, QueryConstants.EQUAL));
		Long count = DBUtil.getCount(ENROLLMENT, criteria);
		// A null count is taken as no enrolled user.
		return count != null && count > 0;
	}

	/**
	 * Saves the settings of the mode of the request's modeId: every other request parameter (e.g.
	 * SUBJECT, MESSAGE, I_KEY, S_KEY, API_HOST_NAME) is stored as a PARAM_NAME / PARAM_VALUE of the
	 * mode in ADSTFAModeParams.
	 */
	public static JSONObject saveTFASettings(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			// Without a numeric modeId nothing is saved, and the exception message is returned as
			// statusMessage.
			Long modeId = Long.valueOf(request.getParameter("modeId"));
			Enumeration<?> names = request.getParameterNames();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				// These parameters steer the request and are not settings. Every other parameter
				// is stored, whatever its name.
				if (name.equals("modeId") || name.equals("modeName") || name.equals("methodToCall")) {
					continue;
				}
				Criteria criteria = new Criteria(Column.getColumn(MODE_PARAMS, "MODE_ID"), modeId, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(MODE_PARAMS, "PARAM_NAME"), name, QueryConstants.EQUAL));
				DataObject dobj = CommonUtil.getPersistence().get(MODE_PARAMS, criteria);
				// Each mode and parameter name has one row: updated when it exists, added
				// otherwise. Every parameter is written on its own, so a failure part way keeps
				// the ones saved before it.
				if (dobj.isEmpty()) {
					Row row = new Row(MODE_PARAMS);
					row.set("MODE_ID", modeId);
					row.set("PARAM_NAME", name);
					row.set("PARAM_VALUE", request.getParameter(name));
					dobj.addRow(row);
				} else {
					Row row = dobj.getFirstRow(MODE_PARAMS);
					// For a parameter sent several times, getParameter gives only its first value.
					row.set("PARAM_VALUE", request.getParameter(name));
					dobj.updateRow(row);
				}
				CommonUtil.getPersistence().update(dobj);
			}
			json.put("statusMessage", rb.getString("admp.admin.tfa.tfa_successfully_updated"));
			json.put("setTFAStatusMessage", Boolean.TRUE);
		} catch (Exception e) {
			out.log(Level.INFO, "ADSTFAHandler.saveTFASettings", e);
			json.put("statusMessage", e.getMessage());
		}
		return json;
	}

	/**
	 * After enrollments were removed: drops the pending codes and lock-out counters of the user
	 * (of every user when userId is null), so the next login starts the enrollment afresh.
	 */
	public static void resetTFAModeStatus(Long userId) {
		if (userId == null) {
			// A null userId clears the codes and counters of every user.
			TFABaseAuthenticator.codeHash.clear();
			TFABaseAuthenticator.errorCounterHash.clear();
		} else {
			TFABaseAuthenticator.codeHash.remove(userId);
			TFABaseAuthenticator.errorCounterHash.remove(userId);
		}
	}

	/**
	 * The enrollment of the user of the login id, as getTFAUserDetails.
	 */
	public static JSONObject getTFAUser(Long loginId) {
		Properties prop = CommonUtil.getUserDetails(loginId);
		// Without a USER_ID in the details, the enrollment lookup runs with a null user id.
		return getTFAUserDetails((Long) prop.get("USER_ID"));
	}

	/**
	 * The user's ADSTFAEnrollment row with MODE_NAME; IS_VERIFIED and IS_ENROLLED are false when the
	 * user has not enrolled.
	 */
	public static JSONObject getTFAUserDetails(Long userId) {
		JSONObject details = new JSONObject();
		try {
			details.put("USER_ID", userId);
			Row row = DBUtil.getRowFromTable(ENROLLMENT, getUserCriteria(userId));
			if (row != null) {
				DBUtil.getRowAsJSON(row, details);
				Long modeId = (Long) row.get("MODE_ID");
				if (modeId != null) {
					details.put("MODE_NAME", DBUtil.getColumnValue(PROVIDER_MODES, "MODE_NAME", new Criteria(Column.getColumn(PROVIDER_MODES, "MODE_ID"), modeId, QueryConstants.EQUAL)));
				}
			}
			// An absent or null flag becomes false, so callers can read both with getBoolean.
			details.put("IS_VERIFIED", Boolean.TRUE.equals(details.opt("IS_VERIFIED")));
			details.put("IS_ENROLLED", Boolean.TRUE.equals(details.opt("IS_ENROLLED")));
		} catch (Exception e) {
			// On failure the object holds what was filled so far, and the two flags may then be
			// missing.
			out.log(Level.INFO, "ADSTFAHandler.getTFAUserDetails", e);
		}
		return details;
	}

	/**
	 * The value the user enrolled with (secret key, mail address); null when there is none.
	 */
	public static String getUserValue(Long userId) {
		return (String) DBUtil.getColumnValue(ENROLLMENT, "VALUE", getUserCriteria(userId));
	}

	/**
	 * Enrolls the user with the mode of the given MODE_ID and its value (secret key, mail address).
	 */
	public static void enrollUser(Long userId, String modeId, String value) {
		Row row = getEnrollmentRow(userId);
		row.set("MODE_ID", Long.valueOf(modeId));
		row.set("VALUE", value);
		row.set("IS_ENROLLED", Boolean.TRUE);
		saveEnrollmentRow(row);
	}

	/**
	 * Records the mode the user is enrolling with; a new enrollment starts unverified.
	 */
	public static void enrollTFAMode(Long userId, String modeName) {
		Row row = getEnrollmentRow(userId);
		Long modeId = getTFAModeID(modeName);
		// Switching to another mode drops the verification and the enrolled value. Staying on the
		// same mode keeps them.
		if (!Objects.equals(modeId, row.get("MODE_ID"))) {
			row.set("IS_VERIFIED", Boolean.FALSE);
			row.set("VALUE", null);
		}
		row.set("MODE_ID", modeId);
		saveEnrollmentRow(row);
	}

	/**
	 * Marks the user's enrollment with the named mode as verified (or not).
	 */
	public static void setIsVerified(Long userId, Boolean isVerified, String modeName) {
		Row row = getEnrollmentRow(userId);
		// Also sets the mode, so verifying with a mode moves the enrollment to it.
		row.set("MODE_ID", getTFAModeID(modeName));
		row.set("IS_VERIFIED", isVerified);
		saveEnrollmentRow(row);
	}

	/**
	 * The user's own two-factor switch.
	 */
	public static void updateTFAEnabled(Boolean isEnabled, Long userId) {
		Row row = getEnrollmentRow(userId);
		row.set("IS_TFA_ENABLED", isEnabled);
		saveEnrollmentRow(row);
	}

	/**
	 * True when two-factor authentication is on for the user: the user's own switch, or the server
	 * wide state while the user has not set it.
	 */
	public static Boolean isTFAEnabledUser(Long userId) {
		Object enabled = DBUtil.getColumnValue(ENROLLMENT, "IS_TFA_ENABLED", getUserCriteria(userId));
		// A user without a row or without a switch of their own follows the server-wide state.
		return enabled == null ? isTFAEnabled() : (Boolean) enabled;
	}

	/**
	 * Fills what the enrollment and verification pages show beside the mode's own details: mode,
	 * user, the user's enrollment, the error of the errorcode and the force setting.
	 */
	public static JSONObject fillDefaultJSONDetails(JSONObject json, String modeId, String modeName, Long loginId, String errorcode) {
		try {
			Properties prop = CommonUtil.getUserDetails(loginId);
			json.put("MODE_ID", modeId);
			json.put("MODE_NAME", modeName);
			json.put("LOGIN_ID", loginId);
			json.put("userProp", prop);
			if (prop.get("USER_ID") != null) {
				json.put("tfaUserDetails", getTFAUserDetails((Long) prop.get("USER_ID")));
			}
			if (errorcode != null) {
				json.put("ERROR_CODE", errorcode);
				JSONObject errorJson = TFABaseAuthenticator.getMessageHash(errorcode);
				if (errorJson != null) {
					json.put("ERROR_JSON", errorJson);
				}
			}
			json.put("IS_FORCE_TFA_ENABLED", isForceTFAEnabled());
		} catch (Exception e) {
			out.log(Level.INFO, "ADSTFAHandler.fillDefaultJSONDetails", e);
		}
		return json;
	}

	/**
	 * True when the request carries the trust cookie of a browser the user trusted within the
	 * cookie validity (days).
	 */
	public static boolean isValidCookiePresent(HttpServletRequest request, Long userId) {
		try {
			int validity = ADSTwoFactorAuthenticatorUtil.getCookieValidity();
			Cookie[] cookies = request.getCookies();
			// A validity of zero or less turns trusted browsers off entirely.
			if (validity <= 0 || cookies == null) {
				return false;
			}
			for (Cookie cookie : cookies) {
				// When several trust cookies are sent, any one that still matches is enough.
				if (TRUST_COOKIE.equals(cookie.getName())) {
					Criteria criteria = new Criteria(Column.getColumn(TRUSTED_BROWSER, "UNIQUE_ID"), userId, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn(TRUSTED_BROWSER, "TRUST_KEY"), cookie.getValue(), QueryConstants.EQUAL));
					Long time = (Long) DBUtil.getColumnValue(TRUSTED_BROWSER, "TIME", criteria);
					// Days are turned into milliseconds, e.g. 30 days is 30 × 86 400 000 = 2 592
					// 000 000 ms. The long literal keeps the product from overflowing int, which
					// would happen from 25 days on.
					if (time != null && System.currentTimeMillis() - time < validity * 86400000L) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			out.log(Level.INFO, "ADSTFAHandler.isValidCookiePresent", e);
		}
		return false;
	}

	/**
	 * Trusts the browser of the request for the user: stores it in ADSTFATrustedBrowser and returns
	 * the cookie that names it, valid for the cookie validity (days); null while browsers are not
	 * trusted (validity 0) or the user is unknown.
	 */
	public static Cookie createADSTFACookie(HttpServletRequest request, String loginName, String domainName) {
		int validity = ADSTwoFactorAuthenticatorUtil.getCookieValidity();
		if (validity <= 0) {
			return null;
		}
		try {
			Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL, false);
			criteria = criteria.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, QueryConstants.EQUAL, false));
			Long userId = (Long) DBUtil.getColumnValue("AaaLogin", "USER_ID", criteria);
			if (userId == null) {
				return null;
			}
			// Thirty-two bytes from SecureRandom written as 64 lowercase hex digits. Negative
			// bytes still print as two digits, e.g. -1 as "ff".
			byte[] keyBytes = new byte[32];
			new SecureRandom().nextBytes(keyBytes);
			StringBuilder trustKey = new StringBuilder();
			for (byte b : keyBytes) {
				trustKey.append(String.format("%02x", b));
			}
			Row row = new Row(TRUSTED_BROWSER);
			row.set("UNIQUE_ID", userId);
			row.set("TRUST_KEY", trustKey.toString());
			row.set("IP", request.getRemoteAddr());
			row.set("USER_AGENT", request.getHeader("User-Agent"));
			row.set("TIME", System.currentTimeMillis());
			DataObject dobj = new WritableDataObject();
			dobj.addRow(row);
			// The row is stored before the cookie is made, so every returned cookie has a matching
			// row.
			CommonUtil.getPersistence().add(dobj);
			Cookie cookie = new Cookie(TRUST_COOKIE, trustKey.toString());
			// The max age is in seconds, e.g. 30 days is 2 592 000.
			cookie.setMaxAge(validity * 86400);
			// A root context gives an empty context path, so "/" is used instead.
			cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
			cookie.setHttpOnly(true);
			// The Secure flag follows the request, so the cookie still comes back over plain HTTP.
			cookie.setSecure(request.isSecure());
			return cookie;
		} catch (Exception e) {
			out.log(Level.INFO, "ADSTFAHandler.createADSTFACookie", e);
		}
		return null;
	}

	private static Criteria getUserCriteria(Long userId) {
		return new Criteria(Column.getColumn(ENROLLMENT, "USER_ID"), userId, QueryConstants.EQUAL);
	}

	/**
	 * The user's enrollment row, a new unverified one when the user has none.
	 */
	private static Row getEnrollmentRow(Long userId) {
		try {
			// A failed lookup is logged and handled like a missing row, so a new unverified row is
			// returned.
			Row row = DBUtil.getRowFromTable(ENROLLMENT, getUserCriteria(userId));
			if (row != null) {
				return row;
			}
		} catch (Exception e) {
			out.log(Level.INFO, "ADSTFAHandler.getEnrollmentRow", e);
		}
		Row row = new Row(ENROLLMENT);
		row.set("USER_ID", userId);
		row.set("IS_ENROLLED", Boolean.FALSE);
		row.set("IS_VERIFIED", Boolean.FALSE);
		return row;
	}

	private static void saveEnrollmentRow(Row row) {
		try {
			// The stored row is read again and every column of the given row is copied onto it.
			// This works for a row just built as well as one read earlier, and a row is added when
			// none exists.
			DataObject dobj = CommonUtil.getPersistence().get(ENROLLMENT, getUserCriteria((Long) row.get("USER_ID")));
			if (dobj.isEmpty()) {
				dobj.addRow(row);
			} else {
				Row saved = dobj.getFirstRow(ENROLLMENT);
				for (Object column : row.getColumns()) {
					saved.set((String) column, row.get((String) column));
				}
				dobj.updateRow(saved);
			}
			CommonUtil.getPersistence().update(dobj);
		} catch (Exception e) {
			// Failures are only logged, so callers such as enrollUser do not learn that nothing
			// was saved.
			out.log(Level.SEVERE, "ADSTFAHandler.saveEnrollmentRow", e);
		}
	}
}
