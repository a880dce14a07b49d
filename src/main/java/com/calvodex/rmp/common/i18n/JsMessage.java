package com.calvodex.rmp.common.i18n;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import org.json.JSONObject;

/**
 * The texts the browser scripts show for one locale, read from the RMPJsMessages properties on
 * the class path (falling back to English). A key without a text comes back as the key itself.
 */
public class JsMessage {

	public static final String BASE_NAME = "RMPJsMessages";

	private final Locale locale;
	private final ResourceBundle texts;

	public JsMessage(Locale locale) {
		this.locale = locale;
		// Uses the same loading and English fallback as RmpResourceBundle; texts is null when
		// neither bundle exists.
		this.texts = RmpResourceBundle.load(BASE_NAME, locale);
	}

	public Object handleGetObject(String key) {
		// A null key throws here.
		if (texts != null && texts.containsKey(key)) {
			return texts.getString(key);
		}
		return key.trim();
	}

	public String getString(String key) {
		return handleGetObject(key).toString();
	}

	public Locale getLocale() {
		return locale;
	}

	/** All texts as one JSON object, for handing to the browser. */
	public JSONObject getJsonObject() {
		JSONObject messages = new JSONObject();
		if (texts != null) {
			// getKeys also gives the keys of the parent bundles. With no bundle found the result
			// is empty.
			Enumeration<String> keys = texts.getKeys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				messages.put(key, texts.getString(key));
			}
		}
		return messages;
	}
}
