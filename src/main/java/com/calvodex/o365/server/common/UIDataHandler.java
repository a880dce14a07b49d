/*
 * Turns stored field values into what the UI or an export shows, choosing the form from a numeric
 * column data type. Small helpers convert numbers or numeric strings to longs, spot the -1 or
 * "unlimited" marker and format byte counts. The main overload switches on the data type and
 * returns a resource key, bundle text, a joined string or a JSONArray. It looks up select options
 * in the ADSTemplateCompDefaultValues table. The shorter overloads pass a null field id and the
 * user's default resource bundle.
 */
package com.calvodex.o365.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UIDataHandler {
	/**
	 * Loaded once when the class is first used, and null if the admin lookup fails.
	 */
	public static Long defaultUserId;
	private static Logger logger;

	static {
		UIDataHandler.logger = Logger.getLogger("O365Logger");
		try {
			UIDataHandler.defaultUserId = RoleHandler.getDefaultAdminUserId();
		} catch (final Exception ex) {
			// The failure is logged at INFO and swallowed, so class loading still succeeds and
			// defaultUserId stays null.
			UIDataHandler.logger.log(Level.INFO, ex.getMessage(), ex);
		}
	}

	/**
	 * Gives 0 for null, for non-numeric types and for strings that don't start with an optional
	 * sign and a digit. The regex checks only that start, so the whole string must still parse as
	 * a Double. Parsing then truncates, so "12.9" gives 12 and "-1" gives -1.
	 */
	public static Long getLongOfObject(final Object value) {
		if (value != null) {
			if (value instanceof Number) {
				return ((Number) value).longValue();
			}
			if ((value instanceof String) && !PowerShellUtil.isNullString(((String) value)) && ((String) value).matches("[+-]?[0-9].*")) {
				final Double val = new Double((String) value);
				return val.longValue();
			}
		}
		return 0L;
	}

	public static boolean isUnlimitedValue(final Object value) {
		// Unlimited is the word "unlimited" in any case, or any value whose long form is -1, such
		// as -1, "-1" or "-1.5", since -1.5 truncates to -1.
		if (value instanceof String && ((String) value).equalsIgnoreCase("unlimited")) {
			return true;
		}
		return getLongOfObject(value) == -1L;
	}

	public static String getBytesInKB(final Object value) {
		final Long val = getLongOfObject(value);
		// Integer division truncates, so 1536 gives "1 KB". Zero or negative input, including the
		// -1 unlimited marker, gives "0 KB".
		return (val > 0L) ? (val / 1024L + " KB") : "0 KB";
	}

	public static String getBytesInMB(final Object value) {
		final Long val = getLongOfObject(value);
		// 1048576 is 1024 * 1024, so 3000000 bytes gives "2 MB".
		return (val > 0L) ? (val / 1048576L + " MB") : "0 MB";
	}

	public static Object getDisplayValueForDBValue(final int dataType, final String fieldValue, final String paramName, final Long userId, final boolean forExport) {
		return getDisplayValueForDBValue(dataType, fieldValue, paramName, null, userId, forExport, HDTAuthHandler.getDefaultADSResourceBundle(userId));
	}

	public static Object getDisplayValueForDBValue(final int dataType, final String fieldValue, final String paramName, final Long fieldId, final Long userId, final boolean forExport) {
		return getDisplayValueForDBValue(dataType, fieldValue, paramName, fieldId, userId, forExport, HDTAuthHandler.getDefaultADSResourceBundle(userId));
	}

	public static Object getDisplayValueForDBValue(final int dataType, String fieldValue, final String paramName, final Long fieldId, final Long userId, final boolean forExport, final ADSResourceBundle bundle) {
		// Null, empty or whitespace-only values show as "" before the type is even checked.
		if (StringUtils.isBlank(fieldValue)) {
			return "";
		}
		// A type code with no matching enum passes the value through unchanged.
		if (!ColumnDataType.isValidEnum(dataType)) {
			return fieldValue;
		}
		switch (ColumnDataType.getColumnDataType(dataType)) {
		case ENABLED_OR_DISABLED:
		case ENABLED_OR_DISABLED_NA: {
			// These cases return the resource key itself rather than bundle text, unlike the days,
			// size and select cases further down.
			if (PowerShellUtil.isPowerShellTrue(fieldValue)) {
				return "o365.input_fields.enabled";
			}
			if (fieldValue.equalsIgnoreCase("n_a")) {
				return "o365.input_fields.n_a";
			}
			if (PowerShellUtil.isPowerShellFalse(fieldValue)) {
				return "o365.input_fields.disabled";
			}
			return fieldValue;
		}
		case BOOLEAN:
		case TRUE_OR_FALSE:
		case TRUE_OR_FALSE_NA: {
			if (PowerShellUtil.isPowerShellTrue(fieldValue)) {
				return "o365.input_fields.true";
			}
			if (PowerShellUtil.isPowerShellFalse(fieldValue)) {
				return "o365.input_fields.false";
			}
			if (fieldValue.equalsIgnoreCase("n_a")) {
				return "o365.input_fields.n_a";
			}
			return fieldValue;
		}
		case YES_OR_NO: {
			if (PowerShellUtil.isPowerShellTrue(fieldValue)) {
				return "o365.input_fields.yes";
			}
			if (PowerShellUtil.isPowerShellFalse(fieldValue)) {
				return "o365.input_fields.no";
			}
			return fieldValue;
		}
		case SINGLE_SELECT: {
			Criteria selectCriteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "SERVER_VALUE"), fieldValue, 0);
			final Criteria c = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "PARAM_NAME"), paramName, 0);
			final Criteria fieldIdCriteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "TEMPLATE_COMP_UNIQUE_ID"), fieldId, 0);
			selectCriteria = selectCriteria.and(c);
			try {
				// Fetches every row for this server value and parameter name. It then prefers the
				// row tied to this field id, and falls back to a row whose field id is null as the
				// shared default.
				DataObject obj = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", selectCriteria);
				Row row = obj.getRow("ADSTemplateCompDefaultValues", fieldIdCriteria);
				if (row == null) {
					row = obj.getRow("ADSTemplateCompDefaultValues", new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "TEMPLATE_COMP_UNIQUE_ID"), null, 0));
				}
				if (row != null) {
					// If the bundle holds "<client value>_action", that text is shown; otherwise
					// the raw client value is returned.
					final String actionKey = row.get("CLIENT_VALUE") + "_action";
					if (bundle.containsKey(actionKey)) {
						return bundle.getString(actionKey);
					}
					return row.get("CLIENT_VALUE");
				}
			} catch (final DataAccessException e) {
				UIDataHandler.logger.log(Level.INFO, e.getMessage(), e);
				return fieldValue;
			}
			// no matching row: falls through to the usage location lookup
		}
		case ISO2_COUNTRY_CODE: {
			Criteria selectCriteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "SERVER_VALUE"), fieldValue, 0);
			// The parameter is fixed to UsageLocation, so codes resolve against that option list
			// whatever paramName is, and the first matching row wins.
			final Criteria c = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "PARAM_NAME"), "UsageLocation", 0);
			selectCriteria = selectCriteria.and(c);
			try {
				final DataObject obj2 = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", selectCriteria);
				if (!obj2.isEmpty()) {
					final Row row2 = obj2.getFirstRow("ADSTemplateCompDefaultValues");
					return row2.get("CLIENT_VALUE");
				}
			} catch (final DataAccessException e) {
				UIDataHandler.logger.log(Level.INFO, e.getMessage(), e);
				return fieldValue;
			}
			// no matching row: falls through to the multi select lookup
		}
		case MULTI_SELECT: {
			// All comma-separated server values are matched in one query against the whole array.
			final String[] vals = fieldValue.split(",");
			final Criteria c = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "PARAM_NAME"), paramName, 0);
			final Criteria multiSelectCriteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "SERVER_VALUE"), vals, 8).and(c);
			try {
				final DataObject obj = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", multiSelectCriteria);
				// If nothing matches, the raw value is returned. A database error, by contrast,
				// returns null here.
				if (obj.isEmpty()) {
					return fieldValue;
				}
				final Iterator<Row> rows = obj.getRows("ADSTemplateCompDefaultValues");
				// A HashSet drops duplicate translations. The joined order follows the set's
				// iteration, not the input, so "a,b" may show as "B text,A text".
				final Set<String> valsSet = new HashSet<String>();
				while (rows.hasNext()) {
					final Row row = rows.next();
					valsSet.add(bundle.getString((String) row.get("CLIENT_VALUE")));
				}
				String clientValue = "";
				final Iterator<String> valsItr = valsSet.iterator();
				while (valsItr.hasNext()) {
					clientValue += valsItr.next();
					if (valsItr.hasNext()) {
						clientValue += ",";
					}
				}
				return clientValue;
			} catch (final DataAccessException e) {
				UIDataHandler.logger.log(Level.INFO, "UIDataHandler::While customizing data for UI::MULTI_SELECT::" + paramName, e);
				return null;
			}
		}
		case FUTURE_DATE:
		case GMT_DATE_FUTURE: {
			// This drops the last comma-separated part. For example,
			// "1700000000000,1800000000000,x" keeps the two timestamps.
			// A value with no comma is kept whole.
			if (fieldValue.lastIndexOf(",") >= 0) {
				fieldValue = fieldValue.substring(0, fieldValue.lastIndexOf(","));
			}
			// falls through to the date formatting
		}
		case DATE_RANGE:
		case ALL_DATE: {
			String val = "";
			try {
				// A list of numbers is read as epoch milliseconds and formatted in GMT with the
				// user's pattern, joined by " - ". For example, "0,86400000" gives two dates one
				// day apart. Any other value has its raw parts joined by " - ".
				if (PowerShellUtil.isNumberArray(fieldValue)) {
					final String[] dates = fieldValue.split(",");
					for (int itr = 0; itr < dates.length; ++itr) {
						// A new formatter is fetched for each element and forced to GMT after it
						// is obtained, whatever zone it came with.
						final SimpleDateFormat gmtDateFormat = TimeZoneHandler.getSimpleDateFormat(userId);
						gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
						if (itr != dates.length - 1) {
							val += gmtDateFormat.format(new Date(Long.parseLong(dates[itr]))) + " - ";
						} else {
							val += gmtDateFormat.format(new Date(Long.parseLong(dates[itr])));
						}
					}
				} else {
					final String[] dates = fieldValue.split(",");
					for (int itr = 0; itr < dates.length; ++itr) {
						if (itr != dates.length - 1) {
							val += dates[itr] + " - ";
						} else {
							val += dates[itr];
						}
					}
				}
			} catch (final Exception e) {
				// Any parse or format error returns fieldValue. For the future-date types this is
				// the already trimmed value, since it was reassigned above.
				return fieldValue;
			}
			return val;
		}
		case NO_OF_DAYS: {
			if (isUnlimitedValue(fieldValue)) {
				return "o365.mgmt.input.common.unlimited";
			}
			// Gives the number followed by the localized days word; for example, "30" becomes "30
			// " plus the bundle text.
			return fieldValue + " " + bundle.getString("o365.mgmt.input.common.days");
		}
		case NCHAR:
		case USER_PRINCIPAL_NAME: {
			return fieldValue;
		}
		case SIZE_IN_BYTES:
		case SIZE_IN_KB:
		case SIZE_IN_MB: {
			if (isUnlimitedValue(fieldValue)) {
				return "o365.mgmt.input.common.unlimited";
			}
			// The parsed number goes to DataHandler unchanged, whichever of the three size units
			// the type names.
			final Long size = getLongOfObject(fieldValue);
			return DataHandler.getUICustomizedSize(size, bundle);
		}
		case O365_LICENSE_SERVICES: {
			try {
				JSONArray licenses;
				// For the UI, each license in the parsed array gets a CLIENT_VALUE display name,
				// and its SERVICES become objects holding display names. For export, the result is
				// a flat string such as "Name (Svc1, Svc2), Name2 (Svc3)".
				if (!forExport) {
					licenses = new JSONArray(fieldValue);
					for (int i = 0; i < licenses.length(); ++i) {
						final JSONObject license = licenses.getJSONObject(i);
						// LICENSE_NAME is used first, with SERVER_VALUE as the fallback.
						final String licenseName = license.optString("LICENSE_NAME", license.optString("SERVER_VALUE", null));
						// The SKU is the part after the last colon, upper-cased; for example,
						// "tenant:enterprisepack" gives "ENTERPRISEPACK" before the display-name
						// lookup.
						license.put("CLIENT_VALUE", bundle.getString(DataHandler.getDispNameForAccountSKU(licenseName.substring(licenseName.lastIndexOf(":") + 1).toUpperCase())));
						final JSONArray services = new JSONArray(license.optString("SERVICES", new JSONArray().toString()));
						final JSONArray serviceDetails = new JSONArray();
						for (int j = 0; j < services.length(); ++j) {
							final String serviceCode = services.optString(j, null);
							serviceDetails.put(new JSONObject().put("CLIENT_VALUE", bundle.getString(DataHandler.getDispNameForAccountSKU(serviceCode))));
						}
						// When a license lists no services, its original SERVICES value is kept.
						if (serviceDetails.length() > 0) {
							license.put("SERVICES", serviceDetails);
						}
					}
					return licenses;
				}
				// Export errors are caught here and return the raw value without logging. The
				// outer catch, which logs at SEVERE, therefore sees only UI-side failures.
				try {
					final StringBuilder builder = new StringBuilder();
					licenses = new JSONArray(fieldValue);
					for (int i = 0; i < licenses.length(); ++i) {
						final JSONObject license = licenses.getJSONObject(i);
						final String licenseName = license.optString("LICENSE_NAME", null);
						builder.append(bundle.getString(DataHandler.getDispNameForAccountSKU(licenseName.substring(licenseName.lastIndexOf(":") + 1).toUpperCase())));
						final JSONArray services = new JSONArray(license.optString("SERVICES", null));
						builder.append(" ").append("(");
						int k = 0;
						for (int j = 0; j < services.length(); ++j) {
							final String serviceCode = services.optString(j, null);
							if (k > 0) {
								builder.append(", ");
							}
							builder.append(bundle.getString(DataHandler.getDispNameForAccountSKU(serviceCode)));
							++k;
						}
						builder.append(")");
						if (i < licenses.length() - 1) {
							builder.append(", ");
						}
					}
					return builder.toString();
				} catch (final Exception e) {
					return fieldValue;
				}
			} catch (final Exception e) {
				UIDataHandler.logger.log(Level.SEVERE, "getDisplayValueForDBValue -> O365_LICENSE_SERVICES", e);
				return fieldValue;
			}
		}
		case USERS_LIST:
		case GROUPS: {
			try {
				// Export keeps the comma-separated string; the UI gets a JSONArray of the split
				// names.
				if (forExport) {
					return fieldValue;
				}
				return new JSONArray(Arrays.asList(fieldValue.split(",")));
			} catch (final Exception e) {
				return fieldValue;
			}
		}
		default:
			return fieldValue;
		}
	}
}
