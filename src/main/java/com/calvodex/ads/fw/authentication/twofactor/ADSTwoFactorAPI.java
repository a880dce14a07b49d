/*
 * Serves the HTTP endpoints for two-factor authentication, in three groups: admin setup of modes,
 * enrolled users and integrated products; the login step for a user who has passed the first
 * factor but has no full session yet; and self-service enrollment, trusted browsers and backup
 * verification codes for a logged-in user. Each handler reads request parameters or session
 * attributes and delegates to static ADSTwoFactorHandler calls or to an ADSTwoFactorAuthenticator
 * instance created from a class name chosen by mode. Most handlers write a JSON body through
 * CommonUtil.setResponseText and return null. Many status values are resource-bundle keys for the
 * client to localise, not display text.
 */
package com.calvodex.ads.fw.authentication.twofactor;

import com.calvodex.ads.fw.authentication.twofactor.impl.ADSBackupVerificationCode;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.sso.cookie.TicketHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.security.Principal;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton with no instance state: every handler works only from its arguments, the session and
 * static helpers, so one instance can serve concurrent requests.
 */
public class ADSTwoFactorAPI {
	
	private static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * volatile makes the double-checked locking in getInstance work: a thread that reads a
	 * non-null value also sees a fully constructed object.
	 */
	private static volatile ADSTwoFactorAPI instance = null;

	/**
	 * The first null check skips the lock once the instance exists. The second check, inside the
	 * lock, stops two threads that both passed the first check from creating two instances.
	 */
	public static ADSTwoFactorAPI getInstance() {
		if (instance == null) {
			synchronized (ADSTwoFactorAPI.class) {
				if (instance == null) {
					instance = new ADSTwoFactorAPI();
				}
			}
		}
		return instance;
	}

	private ADSTwoFactorAPI() {
	}

	
	/**
	 * Returns a view name instead of writing a body: a request that already carries an
	 * authenticated principal goes to "homePage", and any other request goes to "tfaLoginPage".
	 */
	public String unspecified(HttpServletRequest request, HttpServletResponse response) {
		Principal principal = request.getUserPrincipal();
		if (principal != null) {
			return "homePage";
		}
		return "tfaLoginPage";
	}
	
	/**
	 * Builds one JSON object with five keys: global enablement, integrated products, mode configs,
	 * enrollment navigation and mode options. If any step throws, the exception is logged and no
	 * body is written, so the client receives an empty response.
	 */
	public String getTwoFactorAuthConfig(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject tfaConfig = new JSONObject();
			tfaConfig.put("IS_ENABLED", ADSTwoFactorHandler.isTwoFactorAuthEnabled());
			tfaConfig.put("TFA_INTEGRATED_PRODUCTS", ADSTwoFactorHandler.getTwoFactorIntegratedProductStatus());
			tfaConfig.put("TFA_CONFIG_LIST", ADSTwoFactorHandler.getTwoFactorAuthConfig(request));
			tfaConfig.put("USER_ENROLLMENT_NAVIGATION", ADSTwoFactorHandler
					.getUserEnrollmentNavigation(new JSONObject()));
			tfaConfig.put("MODE_OPTIONS", ADSTwoFactorHandler.getUserEnrolledModeOptions(request));
			CommonUtil.setResponseText(response, tfaConfig.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getTwoFactorAuthConfig :", e);
		}

		return null;
	}
	
	/**
	 * TFA_MODE_NAME is passed as received and is null when the parameter is absent; the handler's
	 * result is wrapped under TFA_MODE_CONFIG.
	 */
	public String getTwoFactorModeConfig(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject tfaConfig = new JSONObject();
			String modeName = request.getParameter("TFA_MODE_NAME");
			tfaConfig.put("TFA_MODE_CONFIG", ADSTwoFactorHandler.getTwoFactorModeConfig(modeName, request));
			CommonUtil.setResponseText(response, tfaConfig.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getTwoFactorAuthConfig :", e);
		}
		return null;
	}
	
	/**
	 * The same converted request JSON goes to both the list call and the count call, so the page
	 * of users and the total are computed from the same parameters.
	 */
	public String getUserEnrollmentConfig(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			JSONObject tfaConfig = new JSONObject();
			tfaConfig.put("TFA_ENROLLED_USERS", ADSTwoFactorHandler.getUserEnrollmentDetails(requestDetails));
			tfaConfig.put("TFA_ENROLLED_USERS_COUNT", ADSTwoFactorHandler.getNumberOfEnrolledUsers(requestDetails));
			CommonUtil.setResponseText(response, tfaConfig.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getUserEnrollmentDetails :", e);
		}

		return null;
	}
	
	/**
	 * DELETE_USER_IDS must hold a JSON array written as a string, for example "[3,7]". Success and
	 * failure both use the sSTATUS key and differ only in the bundle key they carry. The declared
	 * JSONException can come from the put inside the catch block.
	 */
	public String deleteEnrolledUsers(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		JSONObject result = new JSONObject();
		try {
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			JSONArray userIds = new JSONArray(requestDetails.getString("DELETE_USER_IDS"));
			ADSTwoFactorHandler.deleteUserEnrollment(userIds);
			result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.user_details_deleted_successfully");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in deleteTFAEnrolledUsers :", e);
			result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.failed_to_delete_user_details");
		}
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}

	/**
	 * Multipart entry point for saving a mode. The uploaded file under field RSA_SD_CONF_PATH is
	 * taken from the parsed REQUEST_ITEMS list when the parser supplied one, and otherwise
	 * straight from the request. The form fields are then passed to the four-argument overload.
	 */
	public String saveTwoFactorModeConfig(HttpServletRequest request, HttpServletResponse response) {
		JSONObject requestParams = null;
		JSONObject fileJson = null;
		try {
			// This inner try catches failures while reading the file, so fileJson stays null and
			// the save is still attempted without a file.
			try {
				List requestItem = null;
				requestParams = ServletRequestHandler.getMultipartRequestParamters(request);
				if (requestParams.has("REQUEST_ITEMS")) {
					requestItem = (List) requestParams.get("REQUEST_ITEMS");
					fileJson = FileUtil.getFileFromMultipartRequest(requestItem, "RSA_SD_CONF_PATH");
				} else {
					fileJson = FileUtil.getFileFromRequest(request, "RSA_SD_CONF_PATH");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// REQUEST_PARAMS must be a nested JSON object in the parsed parameters. If it is
			// missing, getJSONObject throws JSONException, which is printed below, and no response
			// body is written.
			return saveTwoFactorModeConfig(request, response, requestParams.getJSONObject("REQUEST_PARAMS"), fileJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * TFA_MODE_CONFIG arrives as a JSON string and is parsed into a new object. The file JSON is
	 * attached only when the mode is TFA_RSA_AUTHENTICATOR, compared ignoring case, and for every
	 * other mode recFileJson is ignored. On failure, eSTATUS carries the raw exception message,
	 * not a bundle key.
	 */
	public String saveTwoFactorModeConfig(HttpServletRequest request, HttpServletResponse response,
			JSONObject requestParams, JSONObject recFileJson) throws JSONException {
		JSONObject result = new JSONObject();
		try {
			ADSResourceBundle resourceBundle = I18N.getInstance().getBundle(request);
			String modeName = requestParams.getString("TFA_MODE_NAME");
			JSONObject config = new JSONObject(requestParams.getString("TFA_MODE_CONFIG"));
			if (modeName.equalsIgnoreCase("TFA_RSA_AUTHENTICATOR")) {
				config.put("RSA_SD_CONF_PATH", recFileJson);
			}
			ADSTwoFactorHandler.saveTwoFactorModeConfig(modeName, config, resourceBundle);
			// Global enablement is checked after the save. If no mode is active now, the reply
			// uses the DISABLE_TFA key, whose bundle key alerts the admin to enable at least one
			// mode, and no sSTATUS is sent.
			if (ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
				result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.settings_saved_successfully");
			} else {
				result.put("DISABLE_TFA", "ads.admin.logon_settings.tfa_settings.settings_saved_alert_enable_atleast_one_mode");
			}
		} catch (Exception e) {
			result.put("eSTATUS", e.getMessage());
			logger.log(Level.INFO, "Exception in saveTwoFactorModeConfig :" + e.getMessage());
		}
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * ENABLED_PRODUCTS_LIST must be a JSON array written as a string. The parsed array goes to the
	 * handler as the full set of enabled products.
	 */
	public String setTwoFactorIntegratedProducts(HttpServletRequest request, HttpServletResponse response)
			throws JSONException {
		JSONObject result = new JSONObject();
		try {
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			String productsList = requestDetails.getString("ENABLED_PRODUCTS_LIST");
			JSONArray enabledProductList = (productsList != null) ? new JSONArray(productsList) : new JSONArray();
			ADSTwoFactorHandler.setTwoFactorIntegratedProductStatus(enabledProductList);
			result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.save_two_factor_integrated_products_success");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in setTwoFactorIntegratedProducts :", e);
			result.put("eSTATUS", "ads.admin.logon_settings.tfa_settings.save_two_factor_integrated_products_failed");
		}
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}

	/**
	 * The same flag first sets the global status and then goes to the secondary-mode update. When
	 * enabling, the reply is a warning (wSTATUS) instead of success if isTwoFactorAuthEnabled is
	 * still false, for example when no mode is configured. Any exception reports the
	 * disable_failed key, even for an enable request.
	 */
	public String enableDisableTwoFactorAuthConfig(HttpServletRequest request, HttpServletResponse response)
			throws JSONException {
		JSONObject result = new JSONObject();
		try {
			JSONObject data = JSONUtil.convertRequestToJSON(request);
			// org.json's getBoolean accepts a boolean value or the strings "true" and "false" in
			// any case, and throws for anything else.
			Boolean isEnabled = data.getBoolean("IS_ENABLED");
			ADSTwoFactorHandler.setTwoFactorConfigStatus(isEnabled);
			ADSTwoFactorHandler.disableTwoFactorSecondaryMode(isEnabled);
			if (isEnabled) {
				if (ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
					result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.enable_success");
				} else {
					result.put("wSTATUS", "ads.admin.logon_settings.tfa_settings.enable_atleast_one_config");
				}
			} else {
				result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.disable_success");
			}
		} catch (Exception e) {
			result.put("eSTATUS", "ads.admin.logon_settings.tfa_settings.disable_failed");
			logger.log(Level.INFO, "Exception in enableDisableTwoFactorAuthConfig :", e);
		}
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * Login-step handler. It returns the enrollment details of the mode named by AUTH_RULE for the
	 * user stored in the pending-login session attributes.
	 */
	public String getEnrollmentDetails(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		JSONObject result = new JSONObject();
		try {
			HttpSession session = request.getSession();
			// Proceeds only while the user is not yet logged in (no ADS_SESSION_LOGIN_ID) and the
			// session holds both TFA_LOGIN_NAME and TFA_DOMAIN_NAME. In any other state the client
			// is told to go back to the login page. sendSecretCode and verifySecretCode use the
			// same guard.
			if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null || session.getAttribute("TFA_LOGIN_NAME") == null
					|| session.getAttribute("TFA_DOMAIN_NAME") == null) {
				result.put("eSTATUS", "REDIRECT_TO_LOGIN_PAGE");

			} else {
				// The mode name maps to a class name, and a new authenticator is created by
				// reflection for each request. If the class is not an ADSTwoFactorAuthenticator,
				// the cast throws, and the catch reports "failed".
				String providerName = request.getParameter("AUTH_RULE");
				String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
				ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil
						.createClassInstance(className);
				result.put("MODE_DETAILS", authenticator.getEnrollmentDetails(request));
				result.put("sSTATUS", "success");
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getTwoFactorEnrollmentDetails :", e);
			result.put("eSTATUS", "failed");
		}
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * The resource bundle is fetched outside the try, so a failure there leaves the method through
	 * its throws clause, and no body is written.
	 */
	public String sendSecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try {
			HttpSession session = request.getSession();
			if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null || session.getAttribute("TFA_LOGIN_NAME") == null
					|| session.getAttribute("TFA_DOMAIN_NAME") == null) {
				result.put("eSTATUS", "REDIRECT_TO_LOGIN_PAGE");
			} else {
				String providerName = request.getParameter("AUTH_RULE");
				String enrollmentKey = request.getParameter("ENROLLMENT_KEY");
				String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
				ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil
						.createClassInstance(className);
				// result is replaced by the authenticator's own JSON. If that JSON has IS_SUCCESS
				// false, ERROR_MESSAGE is added, using the authenticator's MESSAGE when present
				// and otherwise the localised default text.
				result = authenticator.sendSecretCode(request, response, enrollmentKey);
				if (result.has("IS_SUCCESS") && !(result.getBoolean("IS_SUCCESS"))) {
					result.put("ERROR_MESSAGE", result.has("MESSAGE") ? result.getString("MESSAGE")
							: rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in sendTwoFactorSecretCode : ", e);
			// If the exception came after the authenticator returned, the error message is added
			// to the authenticator's JSON, not to an empty object.
			result.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
		}
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * VERIFY_AUTH is one JSON string that carries AUTH_RULE together with the mode-specific
	 * fields. The whole object is passed to validate, so each authenticator reads its own fields.
	 */
	public String verifySecretCode(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject result = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try {
			HttpSession session = request.getSession();
			if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null || session.getAttribute("TFA_LOGIN_NAME") == null
					|| session.getAttribute("TFA_DOMAIN_NAME") == null) {
				result.put("eSTATUS", "REDIRECT_TO_LOGIN_PAGE");
			} else {
				JSONObject data = new JSONObject(request.getParameter("VERIFY_AUTH"));
				String providerName = data.getString("AUTH_RULE");
				String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
				ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil
						.createClassInstance(className);
				result = authenticator.validate(request, response, data);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in verifyTwoFactorSecretCode : ", e);
			// The exception message is used as a bundle key. An authenticator that throws with a
			// message key therefore has that key's localised text shown to the client.
			result.put("ERROR_MESSAGE", rb.getString(e.getMessage()));
		}
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * The SSO ticket is removed before the session is invalidated, and both steps share one try.
	 * If ticket removal throws, the session is left valid. No response body is written.
	 */
	public String sessionInvalidate(HttpServletRequest request, HttpServletResponse response) {
		try {
			TicketHandler ticketHandler = TicketHandler.init();
			ticketHandler.removeTicket(request, response);
			request.getSession().invalidate();
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in sessionInvalidate : ", e);
		}
		return null;
	}
	
	/**
	 * Self-service handler. It finds the logged-in user through ADS_SESSION_LOGIN_ID, reads NAME
	 * and DOMAINNAME from that user's details, and gathers that user's enrollment state with the
	 * enabled modes and the trust and backup-code settings.
	 */
	public String getSelfEnrollmentConfiguration(HttpServletRequest request, HttpServletResponse response) {
		JSONObject result = new JSONObject();
		try {
			Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
			Properties prop = CommonUtil.getUserDetails(loginId);
			String loginName = prop.getProperty("NAME");
			String domainName = prop.getProperty("DOMAINNAME");
			JSONArray tfaArray = ADSTwoFactorHandler.getEnabledTwoFactorAuthConfig();
			JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
			// The enrolled mode is marked as self-service by a suffix: MODE_NAME
			// "TFA_DUO_AUTHENTICATOR" is sent back as "TFA_DUO_AUTHENTICATOR_SELF". The
			// self-enrollment handlers below strip "_SELF" again before they look up the class.
			if (tfaUserDetails.has("MODE_NAME")) { // No i18n
				tfaUserDetails.put("MODE_NAME", tfaUserDetails.get("MODE_NAME") + "_SELF"); // No i18n
			}
			result.put("IS_ENABLED", ADSTwoFactorHandler.isTwoFactorAuthEnabled());
			result.put("TFA_USER_DETAILS", tfaUserDetails);
			result.put("CONFIGURED_TFA_ARRAY", tfaArray);
			result.put("TRUSTED_BROWSERS_NAVIGATION",
					ADSTwoFactorHandler.getTrustedBrowsersNavigation(loginName, domainName, new JSONObject()));
			result.put("TFA_COOKIE_VALIDITY", ADSTwoFactorAuthenticatorUtil.getCookieValidity());
			result.put("IS_TFA_TRUST_ENABLED", ADSTwoFactorHandler.getDefaultTrustState());
			result.put("IS_BACKUP_VERIFICATION_CODE_ENABLED", ADSTwoFactorHandler.isBackupVerificationCodeConfigured());
			result.put("BVC_NO_OF_CODES", ADSTwoFactorAuthenticatorUtil.getBVCNoOfCodes());
			// True when the user's domain differs from the application's own domain name.
			result.put("IS_DOMAIN_AUTHENTICATION", !domainName.equals(CommonUtil.getApplicationDomainName()));
			// These are static fields, so the count and length written here on each successful
			// call are seen by any code that reads them later in this JVM. If an earlier step
			// throws, they keep their previous values.
			ADSBackupVerificationCode.maxBVCCodes = ADSTwoFactorAuthenticatorUtil.getBVCNoOfCodes();
			ADSBackupVerificationCode.maxBVCLength = ADSTwoFactorAuthenticatorUtil.getBVCCodeLength();
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getSelfEnrollmentConfiguration :", e);
		}

		CommonUtil.setResponseText(response, result.toString());
		return null;
	}

	/**
	 * There is no session-state guard here, unlike getEnrollmentDetails. replace removes every
	 * "_SELF" in the name, so "TFA_DUO_AUTHENTICATOR_SELF" becomes "TFA_DUO_AUTHENTICATOR" before
	 * the class lookup.
	 */
	public String getSelfEnrollmentDetails(HttpServletRequest request, HttpServletResponse response)
			throws JSONException {
		JSONObject result = new JSONObject();
		try {
			String providerName = request.getParameter("AUTH_RULE");
			providerName = providerName.replace("_SELF", ""); // No i18n
			String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
			ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil
					.createClassInstance(className);
			result.put("MODE_DETAILS", authenticator.getEnrollmentDetails(request));
			result.put("sSTATUS", "success");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getEnrollmentDetails :", e);
			result.put("eSTATUS", "failed");
		}
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * Follows the same path as verifySecretCode but without the pending-login guard, and strips
	 * "_SELF" from AUTH_RULE before choosing the authenticator.
	 */
	public String verifySelfEnrollmentSecretCode(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject result = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try {
			JSONObject data = new JSONObject(request.getParameter("VERIFY_AUTH"));
			String providerName = data.getString("AUTH_RULE");
			providerName = providerName.replace("_SELF", ""); // No i18n
			String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
			ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil
					.createClassInstance(className);
			result = authenticator.validate(request, response, data);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in verifySecretCode : ", e);
			result.put("ERROR_MESSAGE", rb.getString(e.getMessage()));
		}
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * The mode is fixed to TFA_DUO_AUTHENTICATOR and validate gets an empty JSON object, so the
	 * authenticator must take everything it needs from the request itself.
	 */
	public String verifySelfEnrollmentDUOAuth(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject result = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try {
			String className = ADSTwoFactorHandler.getTwoFactorAuthClassName("TFA_DUO_AUTHENTICATOR"); // No i18n
			ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil.createClassInstance(className);
			result = authenticator.validate(request, response, new JSONObject());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in verifyDUOWebAuthenticator : ", e);
			result.put("ERROR_MESSAGE", rb.getString(e.getMessage()));
		}
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * AUTH_RULE goes to the class lookup as received. When IS_SUCCESS is false, the ERROR_MESSAGE
	 * fallback works as in sendSecretCode.
	 */
	public String sendSelfEnrollmentSecretCode(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject result = new JSONObject();
		ADSResourceBundle rb = I18N.getInstance().getBundle(request);
		try {
			String providerName = request.getParameter("AUTH_RULE");
			String enrollmentKey = request.getParameter("ENROLLMENT_KEY");
			String className = ADSTwoFactorHandler.getTwoFactorAuthClassName(providerName);
			ADSTwoFactorAuthenticator authenticator = (ADSTwoFactorAuthenticator) CommonUtil
					.createClassInstance(className);
			result = authenticator.sendSecretCode(request, response, enrollmentKey);
			if (result.has("IS_SUCCESS") && !(result.getBoolean("IS_SUCCESS"))) {
				result.put("ERROR_MESSAGE", result.has("MESSAGE") ? result.getString("MESSAGE")
						: rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in sendSecretCode : ", e);
			result.put("ERROR_MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
		}
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * The user comes from ADS_SESSION_LOGIN_ID. The list and the count use the same request JSON,
	 * so paging and total agree. On any exception nothing is written to the response.
	 */
	public String getUserTrustedBrowsers(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			JSONObject tfaConfig = new JSONObject();
			Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
			Properties prop = CommonUtil.getUserDetails(loginId);
			String loginName = prop.getProperty("NAME");
			String domainName = prop.getProperty("DOMAINNAME");
			tfaConfig.put("TRUSTED_BROWSERS",
					ADSTwoFactorHandler.getUserTrustedBrowsers(request, loginName, domainName, requestDetails));
			tfaConfig.put("TRUSTED_BROWSERS_COUNT",
					ADSTwoFactorHandler.getNumberOfTrustedBrowsers(loginName, domainName, requestDetails));
			CommonUtil.setResponseText(response, tfaConfig.toString());
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getUserTrustedBrowsers :", e);
		}
		return null;
	}
	
	/**
	 * DELETE_BROWSER_IDS must hold a JSON array written as a string. As in deleteEnrolledUsers,
	 * both outcomes use sSTATUS and differ only in the bundle key.
	 */
	public String deleteUserTrustedBrowser(HttpServletRequest request, HttpServletResponse response)
			throws JSONException {
		JSONObject result = new JSONObject();
		try {
			JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
			JSONArray browserIds = new JSONArray(requestDetails.getString("DELETE_BROWSER_IDS"));
			ADSTwoFactorHandler.deleteTrustedBrowsers(browserIds);
			result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.settings_saved_successfully");
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in deleteUserTrustedBrowser :", e);
			result.put("sSTATUS", "ads.admin.logon_settings.tfa_settings.failed_to_save");
		}
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * When backup codes are not configured, or an exception occurs before the put, the client
	 * receives an empty JSON object "{}" instead of an error key.
	 */
	public String getBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) {
		JSONObject tfaConfig = new JSONObject();
		try {
			if ((ADSTwoFactorHandler.isBackupVerificationCodeConfigured())) {
				Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				String loginName = prop.getProperty("NAME");
				String domainName = prop.getProperty("DOMAINNAME");
				tfaConfig.put("TFA_BACKUP_VERIFICATION_CODE",
						ADSBackupVerificationCode.getEnrollmentDetails(request, loginName, domainName));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getBackupVerificationCode :", e);
		}
		CommonUtil.setResponseText(response, tfaConfig.toString());
		return null;
	}
	
	/**
	 * Follows the same pattern as getBackupVerificationCode but asks ADSBackupVerificationCode to
	 * generate the code details for the user instead of reading the existing ones.
	 */
	public String generateBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) {
		JSONObject tfaConfig = new JSONObject();
		try {
			if ((ADSTwoFactorHandler.isBackupVerificationCodeConfigured())) {
				Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				String loginName = prop.getProperty("NAME");
				String domainName = prop.getProperty("DOMAINNAME");
				tfaConfig.put("TFA_BACKUP_VERIFICATION_CODE",
						ADSBackupVerificationCode.generateBackupVerificationCodeDetails(request, loginName, domainName));
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in generateBackupVerificationCode:", e);
		}
		CommonUtil.setResponseText(response, tfaConfig.toString());
		return null;
	}
	
	/**
	 * The handler writes the export straight to the response, so this method writes no JSON of its
	 * own. When backup codes are off, or on error, nothing is written.
	 */
	public String exportBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) {
		try {
			if ((ADSTwoFactorHandler.isBackupVerificationCodeConfigured())) {
				Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				String loginName = prop.getProperty("NAME");
				String domainName = prop.getProperty("DOMAINNAME");
				ADSTwoFactorHandler.exportBackupVerificationCode(request, response, loginName, domainName);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in exportBackupVerificationCode:", e);
		}
		return null;
	}
	
	/**
	 * result is replaced by the handler's JSON. When backup codes are off, the reply is "{}". On
	 * error, the ERROR_MESSAGE value is a bundle key for the client, not localised text.
	 */
	public String emailBackupVerificationCode(HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		JSONObject result = new JSONObject();
		I18N.getInstance().getBundle(request);
		try {
			if ((ADSTwoFactorHandler.isBackupVerificationCodeConfigured())) {
				JSONObject requestDetails = JSONUtil.convertRequestToJSON(request);
				Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				String loginName = prop.getProperty("NAME");
				String domainName = prop.getProperty("DOMAINNAME");
				result = ADSTwoFactorHandler.emailBackupVerificationCode(request, loginName, domainName, requestDetails);
			}
		} catch (Exception e) {
			result.put("ERROR_MESSAGE", "ads.login.twofactor.unable_to_send_mail"); // No i18n
			logger.log(Level.INFO, "Exception in emailBackupVerificationCode :", e);
		}
		CommonUtil.setResponseText(response, result.toString());
		return null;
	}
	
	/**
	 * Like exportBackupVerificationCode, the output is produced by the handler directly on the
	 * response, and nothing is written when backup codes are not configured or an exception is
	 * logged.
	 */
	public String printBackupVerificationCode(HttpServletRequest request, HttpServletResponse response) {
		try {
			if ((ADSTwoFactorHandler.isBackupVerificationCodeConfigured())) {
				Long loginId = (Long) request.getSession().getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				String loginName = prop.getProperty("NAME");
				String domainName = prop.getProperty("DOMAINNAME");
				ADSTwoFactorHandler.printBackupVerificationCode(request, response, loginName, domainName);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in printBackupVerificationCode:", e);
		}
		return null;
	}
}
