package com.calvodex.ads.fw.authentication.twofactor;

import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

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
			return Integer.parseInt(validity.trim());
		} catch (NumberFormatException e) {
			logger.log(Level.INFO, "ADSTwoFactorAuthenticatorUtil.getCookieValidity: invalid TFA_COOKIE_VALIDITY {0}", validity);
			return 0;
		}
	}
}
