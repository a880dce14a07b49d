package com.calvodex.rmp.common.i18n;

import com.calvodex.ads.fw.common.i18n.I18NUtil;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Hands out the backup and recovery resource bundles, one per locale, built on first use and kept.
 */
public class ResourceBundleMgr {

	/**
	 * volatile lets double-checked creation hand other threads a fully built instance.
	 */
	private static volatile ResourceBundleMgr instance = null;

	private final ConcurrentHashMap<Locale, RmpResourceBundle> localeVsBundle = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<Locale, JsMessage> localeVsJsMessage = new ConcurrentHashMap<>();

	private ResourceBundleMgr() {
	}

	public static ResourceBundleMgr getInstance() {
		if (instance == null) {
			synchronized (ResourceBundleMgr.class) {
				if (instance == null) {
					instance = new ResourceBundleMgr();
				}
			}
		}
		return instance;
	}

	/** The bundle of the product's default locale. */
	public RmpResourceBundle getBundle() {
		return getResourceBundle(I18NUtil.getDefaultLocale());
	}

	public RmpResourceBundle getBundle(Locale locale) {
		return getResourceBundle(locale);
	}

	/** The bundle of the locale the user chose, or of the browser's when none is stored. */
	public RmpResourceBundle getBundle(HttpServletRequest request) {
		return getResourceBundle(I18NUtil.getLocale(request));
	}

	/** The bundle of the locale stored for the user; the default locale when none is stored. */
	public RmpResourceBundle getBundle(Long userId) {
		Long localeId = I18NUtil.getLocaleId(userId);
		return getResourceBundle(localeId == null ? I18NUtil.getDefaultLocale() : I18NUtil.getLocale(localeId));
	}

	public RmpResourceBundle getResourceBundle(Locale locale) {
		// A null locale maps to Locale.US, since ConcurrentHashMap takes no null keys.
		Locale key = locale == null ? Locale.US : locale;
		// computeIfAbsent builds each locale's bundle at most once, even when first requests come
		// in at the same time.
		return localeVsBundle.computeIfAbsent(key, RmpResourceBundle::new);
	}

	public JsMessage getJsMessageBundle(Locale locale) {
		Locale key = locale == null ? Locale.US : locale;
		return localeVsJsMessage.computeIfAbsent(key, JsMessage::new);
	}

	/** Drops the loaded bundles so that changed texts are read again. */
	public void resetResourceBundles() {
		// Callers still holding a bundle keep its old texts. ResourceBundle.getBundle also keeps
		// its own cache, so changed files may not be read again.
		localeVsBundle.clear();
		localeVsJsMessage.clear();
	}
}
