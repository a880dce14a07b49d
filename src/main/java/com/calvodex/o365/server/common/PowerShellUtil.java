package com.calvodex.o365.server.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.calvodex.o365.server.db.ColumnDataType;

/**
 * Reading and writing values as PowerShell cmdlets take and return them: $null and empty values,
 * $true / $false, and text placed inside a double-quoted PowerShell string.
 */
public class PowerShellUtil {

	/**
	 * At most 18 digits, so Long.parseLong never overflows; the largest long has 19.
	 */
	private static final Pattern EPOCH_MILLIS = Pattern.compile("-?\\d{1,18}");
	/**
	 * A name holds no % or whitespace, so "50% and 60%" holds no macro.
	 */
	private static final Pattern MACRO = Pattern.compile("%([^%\\s]+)%");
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
		// The typographic double quotes get a backtick too, because PowerShell also ends a
		// double-quoted string at them.
		return value == null ? null : value.replaceAll("([`$\"\u201C\u201D\u201E])", "`$1");
	}

	/**
	 * The text to put in a cmdlet for a value stored with the given data type.
	 * <ul>
	 * <li>A missing value (see isPowerShellNullString) gives $null.</li>
	 * <li>Boolean types give $true or $false; INVERTED_BOOLEAN gives the opposite. The password
	 * policy switches (PWD_POLICY_EXPIRY, PWD_POLICY_STRONG_PWD) are passed as booleans too.</li>
	 * <li>Numbers are passed as they are, trimmed.</li>
	 * <li>Date types holding epoch milliseconds give an ISO-8601 UTC time such as
	 * 2018-01-01T00:00:00Z, which PowerShell binds to DateTime whatever the culture.</li>
	 * <li>MACRO_STRING is returned unchanged, as getMacrosReplaced has already escaped the
	 * values it put in.</li>
	 * <li>EXTENSION_ATTRIBUTE values end up in JSON inside a single-quoted string, so single
	 * quotes are doubled.</li>
	 * <li>Anything else (text, passwords, JSON) is escaped for a double-quoted string with
	 * getEscapedValue.</li>
	 * </ul>
	 * The password is used as given; it is not decrypted here.
	 */
	public static String getPowerShellValueForDBValue(ColumnDataType type, String value) {
		// This check runs first, so "null" gives $null even for boolean types rather than $false.
		if (isPowerShellNullString(value)) {
			return "$null";
		}
		if (type == null) {
			return getEscapedValue(value);
		}
		switch (type) {
			case INVERTED_BOOLEAN:
				// Only a true value gives $false; anything else, including text that is neither
				// true nor false, gives $true.
				return isPowerShellTrue(value) ? "$false" : "$true";
			case PWD_POLICY_EXPIRY:
			case PWD_POLICY_STRONG_PWD:
			case PWD_EXPIRY_DATE:
				return isPowerShellTrue(value) ? "$true" : "$false";
			case MACRO_STRING:
				return value;
			case EXTENSION_ATTRIBUTE:
				return value.replace("'", "''");
			default:
				break;
		}
		// The switch cases above take precedence over this general boolean check.
		if (type.isBooleanColumn()) {
			return isPowerShellTrue(value) ? "$true" : "$false";
		}
		// Date text that is not epoch milliseconds falls through and is escaped as text.
		if (type.isDateColumn() && EPOCH_MILLIS.matcher(value.trim()).matches()) {
			return toIsoUtc(Long.parseLong(value.trim()));
		}
		// A numeric column whose value is not a number list is escaped and passed as text.
		if (type.isNumericColumn() && isNumberArray(value)) {
			return value.trim();
		}
		return getEscapedValue(value);
	}

	/**
	 * Replaces each %name% in the text with the escaped value of the matching key of the inputs.
	 * Names are matched without regard to case; a macro with no input, or whose input is empty,
	 * is left as it is. Example: "%FirstName%.%LastName%" with FirstName John and LastName Smith
	 * gives "John.Smith".
	 */
	public static String getMacrosReplaced(String text, JSONObject inputs) {
		if (text == null || inputs == null || text.indexOf('%') < 0) {
			return text;
		}
		Matcher matcher = MACRO.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			Object value = null;
			// Linear scan for a case-insensitive match; if keys differ only in case, the first one
			// in iteration order wins.
			for (Iterator<String> keys = inputs.keys(); keys.hasNext();) {
				String key = keys.next();
				if (key.equalsIgnoreCase(name)) {
					value = inputs.opt(key);
					break;
				}
			}
			// group() keeps the original %name% text in place when there is no value.
			String replacement = isPowerShellNullString(value) ? matcher.group() : getEscapedValue(value.toString());
			// quoteReplacement is needed because escaped values contain $, which appendReplacement
			// would read as a group reference.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Replaces the date range macro of the parameter with the two bounds as cmdlet parameters.
	 * The macro has the form %name:#StartParam,EndParam#% and the value the form "start,end",
	 * each bound in epoch milliseconds (or a date text, which is passed quoted). For example
	 * %range:#StartDate,EndDate#% with "1514745000000,1517423400000" becomes
	 * -StartDate "2017-12-31T18:30:00Z" -EndDate "2018-01-31T18:30:00Z". A bound that is
	 * missing, null or not above zero leaves its parameter out, so a null value removes the
	 * macro. The name is matched without regard to case; a cmdlet without the macro is returned
	 * unchanged.
	 */
	public static String getReplacedDateRangeCmdlet(String cmdlet, String paramName, String value) {
		if (cmdlet == null || paramName == null) {
			return cmdlet;
		}
		// Pattern.quote makes regex characters in the name match literally.
		Pattern macro = Pattern.compile("%" + Pattern.quote(paramName) + ":#([^,#%]+),([^#%]+)#%", Pattern.CASE_INSENSITIVE);
		Matcher matcher = macro.matcher(cmdlet);
		// The limit -1 keeps empty fields, so each bound stays in place: ",1517423400000" sets
		// only the end parameter.
		String[] bounds = value == null ? new String[0] : value.split(",", -1);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			StringBuilder replacement = new StringBuilder();
			appendDateBound(replacement, matcher.group(1).trim(), bounds.length > 0 ? bounds[0] : null);
			appendDateBound(replacement, matcher.group(2).trim(), bounds.length > 1 ? bounds[1] : null);
			// trim drops the leading space written before the first parameter.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString().trim()));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	private static void appendDateBound(StringBuilder sb, String param, String bound) {
		if (isPowerShellNullString(bound)) {
			return;
		}
		String text = bound.trim();
		String date;
		if (EPOCH_MILLIS.matcher(text).matches()) {
			long millis = Long.parseLong(text);
			// Zero or a negative time counts as no date, and the parameter is left out.
			if (millis <= 0) {
				return;
			}
			date = toIsoUtc(millis);
		} else {
			date = getEscapedValue(text);
		}
		sb.append(" -").append(param).append(" \"").append(date).append("\"");
	}

	private static String toIsoUtc(long millis) {
		// A new format is made on each call, as SimpleDateFormat is not thread-safe. Example:
		// 1514745000000 gives 2017-12-31T18:30:00Z.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}
}
