package com.calvodex.rmp.common.i18n;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The backup and recovery texts of one locale, read from the RMPResources properties on the class
 * path (falling back to English). A key without a text comes back as the key itself, so a missing
 * text never breaks a page or a mail.
 */
public class RmpResourceBundle extends ResourceBundle {

	public static final String BASE_NAME = "RMPResources";

	private final Locale locale;
	private final ResourceBundle texts;

	public RmpResourceBundle(Locale locale) {
		this(BASE_NAME, locale);
	}

	RmpResourceBundle(String baseName, Locale locale) {
		this.locale = locale;
		this.texts = load(baseName, locale);
	}

	static ResourceBundle load(String baseName, Locale locale) {
		try {
			// getBundle already falls back through the locale's parents and the JVM default
			// locale. The US retry runs only when none of those exist.
			return ResourceBundle.getBundle(baseName, locale);
		} catch (MissingResourceException e) {
			try {
				return ResourceBundle.getBundle(baseName, Locale.US);
			} catch (MissingResourceException ex) {
				// null means no texts, so every lookup returns the key.
				return null;
			}
		}
	}

	@Override
	public Object handleGetObject(String key) {
		if (texts != null && texts.containsKey(key)) {
			return texts.getString(key);
		}
		return key.trim();
	}

	/** The text with {0}, {1}, ... replaced by the given values. */
	public String handleGetObject(String key, Object[] params) {
		String text = handleGetObject(key).toString();
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				// Plain text replacement, not MessageFormat: quotes stay as they are, and a
				// placeholder without a value is left in place. For example, "{0} of {1}" with [3]
				// gives "3 of {1}".
				text = text.replace("{" + i + "}", String.valueOf(params[i]));
			}
		}
		return text;
	}

	@Override
	public Enumeration<String> getKeys() {
		return texts == null ? Collections.<String>emptyEnumeration() : texts.getKeys();
	}

	@Override
	public Locale getLocale() {
		return locale;
	}
}
