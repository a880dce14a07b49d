package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.common.CommonConstants;

import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Builds values from the naming formats of the templates (ADSTemplateNamingFormats). A format
 * value holds %field% placeholders, each optionally followed by a length (a trailing '#' takes
 * the characters from the end) and a case, [U] or [L]; e.g. "%givenName%1%surname%" gives "jsmith"
 * for John Smith with a lower case format.
 */
public class NamingFormats {

	private static final Pattern PLACEHOLDER = Pattern.compile("%(\\w+)%([0-9]+#?)?(\\[[UL]\\])?");

	/**
	 * The value of the format for the input: placeholders are filled from values (first) or the
	 * input, cleaned by the format's removal settings, then the whole value gets the format's case
	 * (FORMAT_CASE 1 lower, 2 upper) and length limit. Placeholders without a value are dropped.
	 * Null when the format does not exist.
	 */
	public static String getFormattedString(Long formatId, JSONObject inputObj, HashMap<String, String> values) {
		try {
			DataObject dataObject = CommonUtil.getPersistenceLite().get("ADSTemplateNamingFormats", new Criteria(Column.getColumn("ADSTemplateNamingFormats", "FORMAT_ID"), formatId, 0));
			if (dataObject.isEmpty()) {
				return null;
			}
			Row format = dataObject.getFirstRow("ADSTemplateNamingFormats");
			String formatValue = (String) format.get("FORMAT_VALUE");
			if (formatValue == null) {
				return null;
			}
			Matcher matcher = PLACEHOLDER.matcher(formatValue);
			StringBuffer result = new StringBuffer();
			while (matcher.find()) {
				String fieldName = matcher.group(1);
				String fieldValue = values != null && values.containsKey(fieldName) ? values.get(fieldName) : inputObj.optString(fieldName, "");
				fieldValue = clean(format, fieldValue == null ? "" : fieldValue);
				String length = matcher.group(2);
				if (length != null && !fieldValue.isEmpty()) {
					boolean fromEnd = length.endsWith("#");
					int len = Integer.parseInt(length.replace("#", ""));
					if (len > 0 && len <= fieldValue.length()) {
						fieldValue = fromEnd ? fieldValue.substring(fieldValue.length() - len) : fieldValue.substring(0, len);
					}
				}
				if ("[U]".equals(matcher.group(3))) {
					fieldValue = fieldValue.toUpperCase(Locale.ROOT);
				} else if ("[L]".equals(matcher.group(3))) {
					fieldValue = fieldValue.toLowerCase(Locale.ROOT);
				}
				matcher.appendReplacement(result, Matcher.quoteReplacement(fieldValue));
			}
			matcher.appendTail(result);
			String value = result.toString();
			Object formatCase = format.get("FORMAT_CASE");
			if (formatCase != null && ((Number) formatCase).intValue() == 1) {
				value = value.toLowerCase(Locale.ROOT);
			} else if (formatCase != null && ((Number) formatCase).intValue() == 2) {
				value = value.toUpperCase(Locale.ROOT);
			}
			Object restrictedLength = format.get("RESTRICTED_LENGTH");
			if (restrictedLength != null) {
				int len = ((Number) restrictedLength).intValue();
				if (len != -1 && value.length() > len) {
					value = value.substring(0, len);
				}
			}
			return value;
		} catch (Exception e) {
			CommonConstants.logger.log(Level.INFO, "NamingFormats:: unable to apply the naming format " + formatId, e);
		}
		return null;
	}

	/** The removal settings of the format (spaces, spaces and dots, listed characters) applied to one value. */
	private static String clean(Row format, String value) {
		if (Boolean.TRUE.equals(format.get("REMOVE_SPACE"))) {
			value = value.replaceAll("\\s+", "");
		}
		if (Boolean.TRUE.equals(format.get("TRIM_SPACES_DOTS"))) {
			value = value.replaceAll("[\\s.]+", "");
		}
		Object removeCharacters = format.get("REMOVE_CHARACTERS");
		if (removeCharacters instanceof String) {
			for (int codePoint : ((String) removeCharacters).codePoints().toArray()) {
				value = value.replace(new String(Character.toChars(codePoint)), "");
			}
		}
		return value;
	}
}
