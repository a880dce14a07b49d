/*
 * Holds the state and helpers shared by two-factor authenticators. Three static tables keep
 * pending codes keyed by user id, parked error messages keyed by a random string, and attempt
 * counters keyed by user id. Being static, these tables are shared by every instance and subclass,
 * and each single Hashtable get or put is synchronized. The default validate handles only logout
 * and skip. The usual flow stores a code with putKey and checks it with isValidKey within two
 * minutes; on failure, redirect parks a message that the failure page fetches through
 * getMessageHash.
 */
package com.calvodex.ads.fw.authentication.tfa;

import com.adventnet.authentication.twofactor.TwoFactorAuthImpl;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuthenticatorUtil;
import com.calvodex.ads.fw.sso.cookie.SSOutHandler;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class TFABaseAuthenticator extends TwoFactorAuthImpl {
	private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * One pending code per user: putKey replaces any earlier entry. Each entry holds KEY, VALUE,
	 * MODE_NAME and TIME in milliseconds.
	 */
	public static Hashtable<Long, JSONObject> codeHash = new Hashtable<Long, JSONObject>();
	/**
	 * Keyed by the random errorcode placed in the failure URL and read back through
	 * getMessageHash.
	 */
	public static Hashtable<String, JSONObject> errorMessageHash = new Hashtable<String, JSONObject>();
	/**
	 * Holds DATE, the start of the current window, and COUNTER, the number of calls in that
	 * window.
	 */
	public static Hashtable < Long, JSONObject > errorCounterHash = new Hashtable<Long, JSONObject>();




	/**
	 * Logout fails the check; otherwise the result depends only on an allowed skip.
	 */
	public boolean validate(Long userId, HttpServletRequest request, HttpServletResponse res) throws Exception {
		
		if (isLogOut(request, res)) {
			return Boolean.FALSE;
		}
		return isSkipped(userId, request);
	}

	/**
	 * Returns null here. Subclasses that check codes override it to return a result JSON.
	 */
	public JSONObject validate(Long userId, HttpServletRequest request, HttpServletResponse res, Boolean isSelfUpdate)
			throws Exception {
		
		return null;
	}

	public JSONObject getTFAEnrollmentJSON(HttpServletRequest request) throws Exception {
		
		return new JSONObject();
	}

	public JSONObject getTFAVerificationJSON(HttpServletRequest request) throws Exception {
		
		return new JSONObject();
	}

	public JSONObject getSelfUpdateEnrollmentJSON(HttpServletRequest request) throws Exception {
		
		return new JSONObject();
	}

	public JSONObject getSelfUpdateVerificationJSON(HttpServletRequest request) throws Exception {
		
		return new JSONObject();
	}

	public boolean loginWithCookie(Long userId, HttpServletRequest request) throws Exception {
		
		int cookieValidity = ADSTwoFactorAuthenticatorUtil.getCookieValidity();
		// A validity of zero turns remembered-device cookies off, so no cookie is even inspected.
		if (cookieValidity == 0) {
			return false;
		}
		return ADSTFAHandler.isValidCookiePresent(request, userId);
	}

	public boolean isSkipped(Long userId, HttpServletRequest request) throws Exception {
		
		JSONObject tfaUserJson = ADSTFAHandler.getTFAUserDetails(userId);

		String confirmationCode = request.getParameter("confirmationCode");
		String logonAuditClass = CommonUtil.getProductParamValue("LOGON_AUDIT_CLASS");
		JSONObject prop = new JSONObject();

		// Skip is allowed only when all of these hold: the code field says skipped in any case,
		// the user is not yet verified, and forced TFA is off or the user id is 1. getBoolean
		// throws if IS_VERIFIED is missing.
		if (confirmationCode != null && confirmationCode.equalsIgnoreCase("skipped")) {
			if (!tfaUserJson.getBoolean("IS_VERIFIED")) {
				if (!ADSTFAHandler.isForceTFAEnabled() || userId == 1) {

					if (logonAuditClass != null) {
						Class classToInvoke = Class.forName(logonAuditClass.trim());
						ADSLogonAuditInterface logonClass = (ADSLogonAuditInterface) classToInvoke.newInstance();
						prop.put("authenticationMethod", "admp.login.domain_name_manual_authentication");
						prop.put("request", request);
						prop.put("userId", userId);
						Properties p = CommonUtil.getLoginProperties(userId, "USER_ID");
						prop.put("userId", userId);
						prop.put("name", p.getProperty("NAME"));
						prop.put("domainName", p.getProperty("DOMAINNAME"));
						logonClass.updateLogonDetails(prop);
					}

					return Boolean.TRUE;
				}
			}
		}

		
		return Boolean.FALSE;
	}

	public boolean isTFALockedOut(Long userId, HttpServletRequest request) throws Exception {
		
		// Every call counts. The first call starts a window with COUNTER at 1, and later calls
		// within it add one while COUNTER is at most 5. Calls two to six raise it to 6, so the
		// seventh call within the window returns true. Minutes come from integer division, so 5
		// min 59 s still counts as 5. After more than five whole minutes, the next call restarts
		// the window at 1 and returns false.
		JSONObject counterJson = errorCounterHash.get(userId);

		if (counterJson == null) {
			counterJson = new JSONObject();
			counterJson.put("DATE", new Date());
			counterJson.put("COUNTER", new Integer(1));
			errorCounterHash.put(userId, counterJson);
		} else {
			Date oldDate = (Date) counterJson.get("DATE");
			Integer counter = (Integer) counterJson.get("COUNTER");
			Date currentDate = new Date();

			long milliSec1 = oldDate.getTime();
			long milliSec2 = currentDate.getTime();
			long timeDifInMilliSec = milliSec2 - milliSec1;
			long timeDifMinutes = timeDifInMilliSec / (60 * 1000);
			if (timeDifMinutes <= 5 && counter <= 5) {
				counterJson.put("COUNTER", ++counter);
			} else if (timeDifMinutes <= 5 && counter > 5) {
				
				return Boolean.TRUE;
			} else if (timeDifMinutes > 5) {
				counterJson.put("DATE", new Date());
				counterJson.put("COUNTER", new Integer(1));
			}
		}

		
		return Boolean.FALSE;
	}

	public boolean isLogOut(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String url;
		Boolean isLogOut = Boolean.FALSE;
		try {
			String confirmCode = request.getParameter("confirmationCode");
			// The literal LOGOUT, in any case, in the code field acts as a logout command.
			if (confirmCode != null && confirmCode.equalsIgnoreCase("LOGOUT")) {
				isLogOut = Boolean.TRUE;
				url = "/";
				// A failure logging out integrated products is only logged, so the session is
				// still invalidated and the redirect still sent.
				try {
					if (CommonUtil.isProductIntegrated() && SSOutHandler.isSSOutEnabled()) {
						SSOutHandler ssout =new SSOutHandler();
						ssout.logoutIntegratedProducts(request);
					}
				} catch (Exception e) {
					out.log(Level.INFO, "Exception in SSOutAction: logoutAll() " + e.getMessage());
				}
				request.getSession().invalidate();
				response.sendRedirect(url);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// True once LOGOUT was seen, even if invalidating the session or redirecting then threw.
		return isLogOut;
	}

	public static JSONObject getKey(Long userId) throws Exception {
		
		JSONObject json = codeHash.get(userId);
		return json;
	}

	public static void putKey(Long userId, String key, String value, String modeName) throws Exception {
		
		JSONObject json = new JSONObject();
		json.put("KEY", key);
		json.put("VALUE", value);
		json.put("MODE_NAME", modeName);
		json.put("TIME", System.currentTimeMillis());
		codeHash.put(userId, json);
	}

	public static Boolean isValidKey(Long userId, String key) throws JSONException {
		
		JSONObject json = codeHash.get(userId);
		if (json != null) {
			String userKey = json.getString("KEY");
			// The two-minute limit of 120000 ms counts from when putKey stored the code. A code
			// stored at t passes when checked at t plus 119 s and fails at t plus 120 s.
			if (userKey.equalsIgnoreCase(key)) {
				Long currentTime = System.currentTimeMillis();
				Long userTime = (Long) json.get("TIME");
				if (currentTime - userTime < 120000) {
					
					return Boolean.TRUE;
				}
			}
		}
		
		return Boolean.FALSE;
	}

	/**
	 * Returns the still-valid code when it belongs to the same mode, compared case-insensitively.
	 * Otherwise it returns an empty string: no entry, an expired entry, or another mode.
	 */
	protected static String getExistingValidKey(Long userId, String modeName) throws JSONException {
		
		JSONObject json = codeHash.get(userId);
		if (json != null) {
			String userKey = json.getString("KEY");
			String existingModeName = json.getString("MODE_NAME");
			Long currentTime = System.currentTimeMillis();
			Long userTime = (Long) json.get("TIME");

			if (currentTime - userTime < 120000 && modeName.equalsIgnoreCase(existingModeName)) {
				
				return userKey;
			}
		}
		
		return "";
	}


	public void redirect(HttpServletRequest request,HttpServletResponse response, String errorMessage, Long userId, String modeName) {

		try {
			// The random long, which may be negative, becomes the errorcode that links the failure
			// page to the stored message. The URL is relative to the current path.
			Long key = new Random().nextLong();
			String randomKey = key.toString();
			String url = "two_factor_auth?loginStatus=failed&errorcode=" + randomKey;
			JSONObject json = new JSONObject();
			json.put("USER_ID", userId);
			json.put("ERROR_MESSAGE", errorMessage);
			json.put("MODE_NAME", modeName);
			json.put("MODE_ID", ADSTFAHandler.getTFAModeID(modeName));
			errorMessageHash.put(randomKey, json);
			response.sendRedirect(url);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void addCookie(HttpServletRequest request,HttpServletResponse response, String loginName, String domainName) {
		
		Cookie cookie;
		String enabledCookie = request.getParameter("enabledCookie");
		// A cookie is set only when the form sent enabledCookie as true, in any case, and only if
		// one could be created.
		if (enabledCookie != null && enabledCookie.equalsIgnoreCase("true")) {
			cookie = ADSTFAHandler.createADSTFACookie(request,loginName, domainName);
			if (cookie != null) {
				response.addCookie(cookie);
			}
		}
	}

	/**
	 * Returns null for an unknown code. Entries are read here but not removed.
	 */
	public static JSONObject getMessageHash(String errorcode) {
		
		return errorMessageHash.get(errorcode);
	}
	
}
