package com.calvodex.o365.server.reports.listener;

import java.util.Locale;

/**
 * The Exchange object report: an error for one object that no longer exists (or was never one
 * of the kind asked for) ends that object's collection quietly instead of failing the report.
 */
public class ExchangeObjectListener {

	/**
	 * Entries must stay lowercase, because they are matched as substrings of the lowercased
	 * message.
	 */
	private static final String[] IGNORED_ERROR_MESSAGES = {"couldn't be found", "couldn't find object", "object not found", "managementobjectnotfoundexception", "user not found"};

	/** True when the error only says the object is not there; false for null or any other error. */
	public static boolean isIgnoredErrorMessage(String errorMessage) {
		if (errorMessage == null) {
			return false;
		}
		// A fixed locale keeps lowercasing the same whatever the server's default locale is.
		String text = errorMessage.toLowerCase(Locale.ENGLISH);
		for (String ignored : IGNORED_ERROR_MESSAGES) {
			if (text.contains(ignored)) {
				return true;
			}
		}
		return false;
	}
}
