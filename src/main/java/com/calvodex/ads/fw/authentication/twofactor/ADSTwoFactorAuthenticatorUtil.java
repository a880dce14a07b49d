package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.security.SecureRandom;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helpers of two-factor authentication shared by the authenticators.
 */
public class ADSTwoFactorAuthenticatorUtil {

	private static Logger logger = Logger.getLogger("ADSLogger");

	/**
	 * Days a browser stays trusted after a two-factor login, as the advanced settings store it in
	 * the product parameter TFA_COOKIE_VALIDITY; 0 (also when unset or unreadable) means browsers
	 * are never trusted.
	 */
	public static int getCookieValidity() {
		String validity = CommonUtil.getProductParamValue("TFA_COOKIE_VALIDITY", "0");  //No I18N
		try {
			// Trimmed so a value saved with surrounding spaces still parses. A negative number is
			// returned as is, and callers treat anything up to 0 as never trusted.
			return Integer.parseInt(validity.trim());
		} catch (NumberFormatException e) {
			logger.log(Level.INFO, "ADSTwoFactorAuthenticatorUtil.getCookieValidity: invalid TFA_COOKIE_VALIDITY {0}", validity);
			return 0;
		}
	}

	/**
	 * Trusts the browser after a passed two-factor mode: the browser (login, domain, IP, user agent,
	 * time, and a random key that is also set as the TFA_TRUST_KEY cookie) is stored in ADSTFATrust
	 * for the cookie validity (days, or hours when TFA_COOKIE_VALIDITY_IN_HOURS). Nothing is
	 * trusted while the validity is 0.
	 */
	public static void addCookie(HttpServletRequest request, HttpServletResponse response, String loginName, String domainName, String modeName) {
		Cookie cookie = createADSTFACookie(request, loginName, domainName, modeName);
		if (cookie != null) {
			response.addCookie(cookie);
		}
	}

	/**
	 * As addCookie, but returns the TFA_TRUST_KEY cookie for the caller to set; null while browsers
	 * are not trusted (validity 0) or when the browser could not be stored.
	 */
	public static Cookie createADSTFACookie(HttpServletRequest request, String loginName, String domainName, String modeName) {
		int validity = getCookieValidity();
		if (validity <= 0) {
			return null;
		}
		try {
			// 32 random bytes give a 64-character key. Each byte becomes two lowercase hex digits,
			// and a negative byte prints as its unsigned value, e.g. -1 as "ff".
			byte[] keyBytes = new byte[32];
			new SecureRandom().nextBytes(keyBytes);
			StringBuilder trustKey = new StringBuilder();
			for (byte b : keyBytes) {
				trustKey.append(String.format("%02x", b));
			}
			Row row = new Row("ADSTFATrust");  //No I18N
			row.set("LOGIN_NAME", loginName);  //No I18N
			row.set("DOMAIN_NAME", domainName);  //No I18N
			row.set("IP", request.getRemoteAddr());  //No I18N
			row.set("USER_AGENT", request.getHeader("User-Agent"));  //No I18N
			row.set("TIME", System.currentTimeMillis());  //No I18N
			row.set("MODE_NAME", modeName);  //No I18N
			row.set("TRUST_KEY", trustKey.toString());  //No I18N
			DataObject dataObject = new WritableDataObject();
			dataObject.addRow(row);
			// The row is stored before the cookie is built. A failed insert ends in the catch, so
			// no cookie is ever issued without its ADSTFATrust row.
			CommonUtil.getPersistence().add(dataObject);

			boolean inHours = CommonUtil.getProductParamBooleanValue(CommonUtil.getProductId(), "TFA_COOKIE_VALIDITY_IN_HOURS");  //No I18N
			Cookie cookie = new Cookie("TFA_TRUST_KEY", trustKey.toString());  //No I18N
			// Max age is in seconds, e.g. a validity of 30 in days gives 2592000 and 12 in hours
			// gives 43200.
			cookie.setMaxAge(validity * (inHours ? 3600 : 86400));
			// An application at the root has an empty context path, so the path falls back to "/".
			cookie.setPath(request.getContextPath().isEmpty() ? "/" : request.getContextPath());
			cookie.setHttpOnly(true);
			// Secure only for HTTPS requests, so a plain HTTP deployment still gets the cookie
			// back.
			cookie.setSecure(request.isSecure());
			return cookie;
		} catch (Exception e) {
			logger.log(Level.INFO, "ADSTwoFactorAuthenticatorUtil.createADSTFACookie: unable to trust the browser of " + loginName, e);
		}
		return null;
	}

	/**
	 * Number of backup verification codes generated at a time: the product parameter
	 * TFA_BVC_NO_OF_CODES, 5 when unset or unreadable.
	 */
	public static Integer getBVCNoOfCodes() {
		return getIntParam("TFA_BVC_NO_OF_CODES", 5);  //No I18N
	}

	/**
	 * Length of each backup verification code: the product parameter TFA_BVC_CODE_LENGTH, 12 when
	 * unset or unreadable.
	 */
	public static Integer getBVCCodeLength() {
		return getIntParam("TFA_BVC_CODE_LENGTH", 12);  //No I18N
	}

	/**
	 * The default is both the value of an unset parameter and the answer for an unreadable one.
	 */
	private static Integer getIntParam(String paramName, int defaultValue) {
		String value = CommonUtil.getProductParamValue(paramName, String.valueOf(defaultValue));
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			logger.log(Level.INFO, "ADSTwoFactorAuthenticatorUtil: invalid {0} {1}", new Object[] {paramName, value});
			return defaultValue;
		}
	}
}
