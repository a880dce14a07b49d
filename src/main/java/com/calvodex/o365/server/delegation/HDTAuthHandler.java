package com.calvodex.o365.server.delegation;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.o365.server.common.CommonConstants;

import java.util.logging.Level;

/**
 * The delegation (help desk technician) context of the current request thread, and the resource
 * bundle of the product's default language for work done outside a user's request.
 */
public class HDTAuthHandler {

	/**
	 * Per thread: a reused thread keeps its value until it is cleared with setAuthObject(null).
	 */
	private static final ThreadLocal<HDTAuthObject> AUTH_OBJECT = new ThreadLocal<HDTAuthObject>();

	/** The technician the current thread works for; null when none was set. */
	public static HDTAuthObject getAuthObject() {
		return AUTH_OBJECT.get();
	}

	/** Binds the technician to the current thread; null clears it. */
	public static void setAuthObject(HDTAuthObject authObject) {
		if (authObject == null) {
			// remove() drops the thread's entry instead of keeping a null value.
			AUTH_OBJECT.remove();
		} else {
			AUTH_OBJECT.set(authObject);
		}
	}

	/** The bundle of the product's default locale; null (logged) when it cannot be loaded. */
	public static ADSResourceBundle getDefaultADSResourceBundle() {
		try {
			return I18N.getInstance().getBundle();
		} catch (Exception e) {
			CommonConstants.logger.log(Level.SEVERE, "HDTAuthHandler - unable to load the default resource bundle", e);
			return null;
		}
	}

	/** The bundle of the user's chosen locale (the product default when none is stored); null (logged) on failure. */
	public static ADSResourceBundle getDefaultADSResourceBundle(Long userId) {
		if (userId == null) {
			// A null user id falls back to the default bundle.
			return getDefaultADSResourceBundle();
		}
		try {
			Long localeId = I18NUtil.getLocaleId(userId);
			return I18N.getInstance().getBundle(I18NUtil.getLocale(localeId));
		} catch (Exception e) {
			CommonConstants.logger.log(Level.SEVERE, "HDTAuthHandler - unable to load the resource bundle of user " + userId, e);
			return null;
		}
	}
}
