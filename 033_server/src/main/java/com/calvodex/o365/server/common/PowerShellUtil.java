package com.calvodex.o365.server.common;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Reading and writing values as PowerShell cmdlets take and return them: $null and empty values,
 * $true / $false, and text placed inside a double-quoted PowerShell string.
 */
public class PowerShellUtil {

	private static final Pattern NUMBER_LIST = Pattern.compile("\\s*[+-]?\\d+(\\.\\d+)?(\\s*,\\s*[+-]?\\d+(\\.\\d+)?)*\\s*");

	/** Whether the text is missing, blank or the word null. */
	public static boolean isNullString(String value) {
		return value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim());
	}

	/** Whether the value is missing, JSON null, blank, null or PowerShell's $null. */
	public static boolean isPowerShellNullString(Object value) {
		if (value == null || JSONObject.NULL.equals(value)) {
			return true;
		}
		String text = value.toString().trim();
		return text.isEmpty() || "null".equalsIgnoreCase(text) || "$null".equalsIgnoreCase(text);
	}

	/** Whether the value reads as true: True, $true or 1 (any case). */
	public static boolean isPowerShellTrue(String value) {
		if (value == null) {
			return false;
		}
		String text = value.trim().toLowerCase(Locale.ENGLISH);
		return "true".equals(text) || "$true".equals(text) || "1".equals(text);
	}

	/** Whether the value reads as false: False, $false or 0 (any case). */
	public static boolean isPowerShellFalse(String value) {
		if (value == null) {
			return false;
		}
		String text = value.trim().toLowerCase(Locale.ENGLISH);
		return "false".equals(text) || "$false".equals(text) || "0".equals(text);
	}

	/** Whether the value is one or more numbers separated by commas, e.g. "1514745000000,1517423400000". */
	public static boolean isNumberArray(String value) {
		return value != null && NUMBER_LIST.matcher(value).matches();
	}

	/** The text escaped for a double-quoted PowerShell string: backtick, $ and double quotes get a backtick. */
	public static String getEscapedValue(String value) {
		return value == null ? null : value.replaceAll("([`$\"\u201C\u201D\u201E])", "`$1");
	}
}
