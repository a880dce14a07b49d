package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns the raw directory attribute values of an object into the values stored in report table
 * columns; the conversion itself is done by the sync row converter of the framework.
 */
public class RowUtil {

	private static Logger logger = Logger.getLogger(RowUtil.class.getName());

	/**
	 * Values to store in columnName for the LDAP attribute ldapName of the object in prop, or null
	 * when the attribute has no value and the column no default. A failed conversion is logged and
	 * also gives null.
	 */
	public static ArrayList getDBCustomizedValues(String domainName, String columnName, String ldapName, Properties prop, Hashtable dbProps, AdventNetResourceBundle rb) {
		try {
			return com.calvodex.ads.fw.common.adsync.util.RowUtil.getDBCustomizedValues(domainName, columnName, ldapName, prop);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while converting " + ldapName + " for column " + columnName, e);
		}
		return null;
	}

	/**
	 * Normalises the first value to "1" or "0" for a BOOLEAN column; null or empty gives ["0"].
	 */
	public static ArrayList getBooleanFieldValues(ArrayList values, AdventNetResourceBundle rb) {
		return com.calvodex.ads.fw.common.adsync.util.RowUtil.getBooleanFieldValues(values);
	}

	/**
	 * Values of a custom attribute as its column in a CustomDetails table stores them: date
	 * attributes (generalized time "yyyyMMddHHmmss[.f]Z" or UTC time "yyMMddHHmmssZ") are kept in
	 * BIGINT columns as file times, the other values of a numeric column must be numbers, and
	 * CHAR values are cut to the column length. A value that does not fit the column gives null.
	 */
	public static ArrayList getCustomFieldValues(ArrayList values, ColumnDefinition colDef, AdventNetResourceBundle rb) {
		return getCustomFieldValues(values, colDef, rb, false);
	}

	/**
	 * As the three-argument form; with isSyncUSN a value that does not fit the column gives an
	 * empty list instead of null, which the USN sync stores as the column's empty value.
	 */
	public static ArrayList getCustomFieldValues(ArrayList values, ColumnDefinition colDef, AdventNetResourceBundle rb, boolean isSyncUSN) {
		if (values == null || values.isEmpty() || colDef == null || values.get(0) == null) {
			return values;
		}
		String dataType = colDef.getDataType();
		String value = values.get(0).toString().trim();
		ArrayList ret = new ArrayList();
		if ("BIGINT".equals(dataType) || "INTEGER".equals(dataType)) {
			if (value.matches("-?\\d+")) {
				ret.add(value);
				return ret;
			}
			Long fileTime = "BIGINT".equals(dataType) ? getFileTimeFromADTime(value) : null;
			if (fileTime != null) {
				ret.add(fileTime.toString());
				return ret;
			}
			logger.log(Level.FINE, "Value " + value + " does not fit column " + colDef.getColumnName());
			return isSyncUSN ? ret : null;
		}
		if ("CHAR".equals(dataType)) {
			int maxLength = colDef.getMaxLength();
			for (Object val : values) {
				String text = val == null ? null : val.toString();
				ret.add(text != null && maxLength > 0 && text.length() > maxLength ? text.substring(0, maxLength) : text);
			}
			return ret;
		}
		return values;
	}

	/**
	 * File time of a directory time value, or null when the value is not one.
	 */
	private static Long getFileTimeFromADTime(String value) {
		String[] patterns = {"yyyyMMddHHmmss", "yyMMddHHmmss"};
		String digits = value.endsWith("Z") ? value.substring(0, value.length() - 1) : value;
		int dot = digits.indexOf('.');
		if (dot != -1) {
			digits = digits.substring(0, dot);
		}
		for (String pattern : patterns) {
			if (digits.length() != pattern.length() || !digits.matches("\\d+")) {
				continue;
			}
			try {
				SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				format.setLenient(false);
				return DateTimeUtil.getFileTime(format.parse(digits).getTime());
			} catch (ParseException e) {
				logger.log(Level.FINE, "Not a directory time: " + value);
			}
		}
		return null;
	}
}
