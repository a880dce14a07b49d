package com.calvodex.o365.server.db;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.util.FileUtil;

import org.json.JSONObject;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Display forms of the values the reports collect: sizes in bytes shown in the largest fitting
 * unit with the byte count after them, e.g. "1.50 KB (1536 Bytes)", and read back.
 */
public class DataHandler implements DataHandlerInterface {

	/**
	 * When this is null, the account id comes from cacheMap or from the object itself, and
	 * getLicenseDetails returns null.
	 */
	protected Long accountId = null;
	/** Values go to Elasticsearch (dates as java.util.Date) rather than the database (Timestamp). */
	protected boolean isElasticSearch = false;

	public DataHandler() {
	}

	public DataHandler(Boolean isElasticSearch) {
		this(null, isElasticSearch);
	}

	public DataHandler(Long accountId, Boolean isElasticSearch) {
		this.accountId = accountId;
		// A null flag means the database.
		this.isElasticSearch = Boolean.TRUE.equals(isElasticSearch);
	}

	/**
	 * The stored value of an attribute of a collected object, by the kind of its column: the
	 * account id for O365_ACCOUNT_ID, dates (epoch milliseconds or ISO-8601 text, read in UTC) as
	 * Timestamp / Date, booleans, whole and decimal numbers, sizes in bytes, and text (JSON
	 * arrays and objects as their JSON text). A missing or null value gives null.
	 */
	@Override
	public Object getDBCustomizedValues(String attrib, ColumnDataType columnDataType, JSONObject dataObject, JSONObject cacheMap) {
		Object value = dataObject.opt(attrib);
		try {
			// Checked before the null test, so this column is filled even when the object lacks
			// the attribute.
			if (columnDataType == ColumnDataType.O365_ACCOUNT_ID) {
				if (accountId != null) {
					return accountId;
				}
				return cacheMap != null && cacheMap.has("O365_ACCOUNT_ID") ? cacheMap.get("O365_ACCOUNT_ID") : value;
			}
			if (value == null || JSONObject.NULL.equals(value)) {
				return null;
			}
			if (columnDataType == null) {
				return value instanceof String ? value : value.toString();
			}
			if (columnDataType == ColumnDataType.SIZE) {
				// The cast keeps the ternary from unboxing the Long, so a null from getSizeInBytes
				// stays null instead of throwing. Text such as "1.50 KB (1536 Bytes)" gives 1536.
				return value instanceof Number ? (Object) ((Number) value).longValue() : getSizeInBytes(value.toString());
			}
			if (columnDataType.isDateColumn()) {
				Long millis = toMillis(value);
				if (millis == null) {
					return null;
				}
				// Elasticsearch gets a java.util.Date and the database a Timestamp.
				return isElasticSearch ? new java.util.Date(millis) : new java.sql.Timestamp(millis);
			}
			if (columnDataType.isBooleanColumn()) {
				// Only true or $true text reads as true; "1" reads as false here.
				boolean bool = value instanceof Boolean ? (Boolean) value : ("true".equalsIgnoreCase(value.toString()) || "$true".equalsIgnoreCase(value.toString()));
				return columnDataType == ColumnDataType.INVERTED_BOOLEAN ? !bool : bool;
			}
			if (columnDataType.isDecimalColumn()) {
				return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
			}
			if (columnDataType.isNumericColumn()) {
				if (value instanceof Number) {
					return ((Number) value).longValue();
				}
				String text = value.toString().trim();
				// BigDecimal accepts decimals and exponents and truncates: "12.7" gives 12 and
				// "1E3" gives 1000.
				return text.isEmpty() ? null : (Object) new java.math.BigDecimal(text).longValue();
			}
			if (columnDataType == ColumnDataType.COMMA_SEPERATED_VALUES && value instanceof org.json.JSONArray) {
				org.json.JSONArray array = (org.json.JSONArray) value;
				StringBuilder values = new StringBuilder();
				for (int i = 0; i < array.length(); i++) {
					if (values.length() > 0) {
						values.append(",");
					}
					// A JSON null element is written as "null".
					values.append(array.opt(i));
				}
				return values.toString();
			}
			return value instanceof String ? value : value.toString();
		} catch (Exception e) {
			// Any parse failure is logged and the attribute is stored as null; the rest of the row
			// is unaffected.
			LOGGER.log(Level.INFO, "DataHandler : Exception while customizing data of " + attrib + " (" + columnDataType + ")", e);
		}
		return null;
	}

	private JSONObject licenseDetails = null;

	public Long getAccountId() {
		return accountId;
	}

	/** Column of O365ServiceLicenseDetails that keys getLicenseDetails. */
	String getLicenseDetailKey() {
		return "OBJECT_ID";
	}

	/**
	 * The account's licenses (rows of the license details report, O365ServiceLicenseDetails) by
	 * getLicenseDetailKey: each row as JSON with SERVICES and SUBSCRIPTIONS parsed, and ACCOUNT_SKU
	 * (the license's OBJECT_ID when the row has none). Read once per handler; null when the report
	 * has no rows for the account.
	 */
	protected JSONObject getLicenseDetails() {
		// A failed read, or a report with no rows, leaves the field null, so the next call queries
		// again.
		if (licenseDetails == null && accountId != null) {
			try {
				com.adventnet.persistence.DataObject dataObject = com.calvodex.ads.fw.common.util.CommonUtil.getPersistenceLite().get("O365ServiceLicenseDetails",
						new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("O365ServiceLicenseDetails", "O365_ACCOUNT_ID"), accountId, 0));
				if (!dataObject.isEmpty()) {
					JSONObject details = new JSONObject();
					java.util.Iterator<com.adventnet.persistence.Row> rows = dataObject.getRows("O365ServiceLicenseDetails");
					while (rows.hasNext()) {
						com.adventnet.persistence.Row row = rows.next();
						JSONObject license = DBUtil.rowToJson(row);
						for (String key : new String[]{"SERVICES", "SUBSCRIPTIONS"}) {
							Object value = license.opt(key);
							// Only text that looks like a JSON object is parsed; a parse error
							// goes to the catch below and drops the details of every row.
							if (value instanceof String && ((String) value).trim().startsWith("{")) {
								license.put(key, new JSONObject((String) value));
							}
						}
						if (!license.has("ACCOUNT_SKU") && license.has("OBJECT_ID")) {
							license.put("ACCOUNT_SKU", license.get("OBJECT_ID"));
						}
						// The key comes from the row itself; rows without it are left out, and a
						// later row with the same key replaces an earlier one.
						Object key = row.get(getLicenseDetailKey());
						if (key != null) {
							details.put(key.toString(), license);
						}
					}
					licenseDetails = details;
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "DataHandler : unable to read the license details of account " + accountId, e);
			}
		}
		return licenseDetails;
	}

	/** Epoch milliseconds of a date given as a number, numeric text or ISO-8601 text (UTC when no zone); null for empty text. */
	protected static Long toMillis(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof java.util.Date) {
			return ((java.util.Date) value).getTime();
		}
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return null;
		}
		// All-digit text counts as epoch milliseconds, so "20180101" is read as milliseconds, not
		// as a date.
		if (text.matches("-?\\d+")) {
			return Long.parseLong(text);
		}
		try {
			// Text with an offset, such as 2018-01-01T00:00:00Z, is parsed first. Text with no
			// offset is taken as UTC, and text that fits neither throws DateTimeParseException to
			// the caller.
			return java.time.OffsetDateTime.parse(text).toInstant().toEpochMilli();
		} catch (java.time.format.DateTimeParseException e) {
			return java.time.LocalDateTime.parse(text).toInstant(java.time.ZoneOffset.UTC).toEpochMilli();
		}
	}


	/**
	 * UNITS and UNIT_KEYS must keep the same length and order: the index is the power of 1024.
	 */
	private static final String[] UNITS = {"Bytes", "KB", "MB", "GB", "TB", "PB", "EB"};
	private static final String[] UNIT_KEYS = {"ads.diskspace.size_unit.bytes", "ads.diskspace.size_unit.kb", "ads.diskspace.size_unit.mb",
			"ads.diskspace.size_unit.gb", "ads.diskspace.size_unit.tb", "ads.diskspace.size_unit.pb", "ads.diskspace.size_unit.eb"};
	/**
	 * The count in brackets may hold grouping commas, as in "(1,536 Bytes)".
	 */
	private static final Pattern BYTES_IN_BRACKETS = Pattern.compile("\\(\\s*([\\d,]+)\\s*[A-Za-z]*\\s*\\)");
	private static final Pattern VALUE_AND_UNIT = Pattern.compile("([\\d.,]+)\\s*([A-Za-z]*)");

	public static String getUICustomizedSize(long sizeInBytes) {
		return getUICustomizedSize(sizeInBytes, null);
	}

	/** The size in the largest unit (1024 based) that keeps it at 1 or more, then the bytes in brackets; unit names from the bundle when given. */
	public static String getUICustomizedSize(Long sizeInBytes, ADSResourceBundle rb) {
		if (sizeInBytes == null) {
			return "";
		}
		long bytes = sizeInBytes;
		int unit = 0;
		double value = bytes;
		// Stops at EB; a long is at most about 8 EB. abs lets negative sizes scale too. Example:
		// 1536 gives 1.5 in KB.
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value = value / 1024;
			unit++;
		}
		String unitName = rb != null ? rb.getString(UNIT_KEYS[unit]) : UNITS[unit];
		String bytesName = rb != null ? rb.getString(UNIT_KEYS[0]) : UNITS[0];
		// Exact bytes are shown without decimals. The rounded figure uses the default locale's
		// separator, but getSizeInBytes reads the bracketed count, so the rounding is never read
		// back.
		String shown = (unit == 0) ? (bytes + " " + unitName) : (new DecimalFormat("#0.00").format(value) + " " + unitName);
		return shown + " (" + bytes + " " + bytesName + ")";
	}

	/**
	 * The number of bytes of a size text: the count in brackets when there is one (as
	 * getUICustomizedSize writes it), else the value times its unit (Bytes, KB, MB, ...). Null when
	 * the text holds no number.
	 */
	public static Long getSizeInBytes(String size) {
		if (size == null) {
			return null;
		}
		Matcher inBrackets = BYTES_IN_BRACKETS.matcher(size);
		if (inBrackets.find()) {
			// The bracketed count wins over the value before it: "1.50 KB (1536 Bytes)" gives
			// 1536.
			return Long.valueOf(inBrackets.group(1).replace(",", ""));
		}
		Matcher valueAndUnit = VALUE_AND_UNIT.matcher(size.trim());
		if (!valueAndUnit.find()) {
			return null;
		}
		// Commas are removed as grouping separators: "1,024 KB" is read as 1024 KB.
		double value = Double.parseDouble(valueAndUnit.group(1).replace(",", ""));
		String unit = valueAndUnit.group(2).toUpperCase(Locale.ENGLISH);
		for (int i = 1; i < UNITS.length; i++) {
			// Only the unit's first letter is compared, so K, KB and Kilobytes all match KB. "1.5
			// GB" gives 1610612736. Bytes, or a unit starting with any other letter, gives the
			// plain value.
			if (unit.startsWith(UNITS[i].substring(0, 1))) {
				return (long) (value * Math.pow(1024, i));
			}
		}
		return (long) value;
	}

	/** License SKU part numbers (upper case) to their display names; see loadLicenseSKUsToDisplayValues. */
	private static volatile Map<String, String> skuVsDisplayName = null;

	/**
	 * The display name of a license SKU, for example "Office 365 E3" for ENTERPRISEPACK. The
	 * account form "contoso:ENTERPRISEPACK" is accepted; the tenant prefix is dropped. Matching
	 * ignores case. A SKU without a display name is returned as it was given, and null stays
	 * null. The names are loaded on first use.
	 */
	public static String getDispNameForAccountSKU(String accountSku) {
		if (accountSku == null) {
			return null;
		}
		// The volatile field is read once into a local, so a reset between the check and the use
		// does not affect this lookup.
		Map<String, String> names = skuVsDisplayName;
		if (names == null) {
			loadLicenseSKUsToDisplayValues();
			names = skuVsDisplayName;
		}
		String sku = accountSku.trim();
		// Only the part after the last colon is the SKU.
		int colon = sku.lastIndexOf(':');
		if (colon >= 0) {
			sku = sku.substring(colon + 1);
		}
		String displayName = names.get(sku.toUpperCase(Locale.ENGLISH));
		// When there is no name, the text is returned exactly as given, with any tenant prefix
		// kept.
		return displayName != null ? displayName : accountSku;
	}

	/**
	 * (Re)loads the SKU display names from the LICENSE_SKU_DISPLAY_VALUES custom option files:
	 * the default file first, then the synced file (names fetched by FriendlyLicenseNameSyncTask)
	 * and last the file the administrator edits, each later file overriding the earlier ones.
	 * Missing files are skipped, and a file that cannot be read is logged and skipped. Keys are
	 * SKU part numbers, compared in upper case.
	 */
	public static synchronized void loadLicenseSKUsToDisplayValues() {
		CustomOptionsHandler.CustomOptionFiles files = CustomOptionsHandler.CustomOptionFiles.LICENSE_SKU_DISPLAY_VALUES;
		// Filled in a new map and published at the end, so readers never see a half-loaded map;
		// synchronized keeps two loads from running at once.
		Map<String, String> names = new ConcurrentHashMap<>();
		// The order matters: each later file overrides the names of the earlier ones.
		for (String path : new String[]{files.getDefaultFilePath(), files.getSyncedFilePath(), files.getCustomizableFilePath()}) {
			if (path == null || !new File(path).isFile()) {
				continue;
			}
			try {
				String content = CustomOptionsHandler.removeCommentLines(FileUtil.fileToString(path, true));
				// A file that is blank once comments are removed is skipped, as it is not valid
				// JSON.
				if (content.trim().isEmpty()) {
					continue;
				}
				JSONObject values = new JSONObject(content);
				for (String sku : values.keySet()) {
					Object name = values.opt(sku);
					// Names that are not text, or are blank, are ignored, so a name from an
					// earlier file stays.
					if (name instanceof String && !((String) name).trim().isEmpty()) {
						names.put(sku.trim().toUpperCase(Locale.ENGLISH), ((String) name).trim());
					}
				}
			} catch (Exception e) {
				CommonConstants.logger.log(Level.WARNING, "Unable to load license display names from " + path, e);
			}
		}
		skuVsDisplayName = names;
	}

	/**
	 * Drops the loaded SKU names, so the next lookup reads the files again. Used when the cluster
	 * changes, as the files of the new node may differ.
	 */
	public static void resetSkuIdVsPlan() {
		// The next getDispNameForAccountSKU call reloads the files.
		skuVsDisplayName = null;
	}

	/**
	 * The group type in the form the product stores it (as the Exchange group type transformer
	 * writes it): Exchange recipient types are mapped, every other value is returned as it is.
	 */
	public static String getModifiedGroupType(String groupType) {
		if (groupType == null) {
			return null;
		}
		switch (groupType) {
			case "MailUniversalSecurityGroup":
				return "MailEnabledSecurity";
			case "MailUniversalDistributionGroup":
			case "MailNonUniversalGroup":
				return "DistributionList";
			case "DynamicDistributionGroup":
				return "DynamicDistributionList";
			case "GroupMailbox":
				return "Microsoft 365 Group";
			default:
				return groupType;
		}
	}

	/**
	 * Turns stored report values into what a user sees: "-" for no value, dates in the user's
	 * date format and zone (GMT for GMT_DATE), booleans and yes/no, enabled/disabled values as
	 * localized words, sizes in their largest unit, and everything else as its text.
	 */
	public static class DataCustomizer {

		protected Long reportId = null;
		protected Long userId = null;
		protected boolean isElasticSearch = false;
		protected ADSResourceBundle rb;
		protected SimpleDateFormat simpleDateFormat;

		public DataCustomizer() {
			this(null, null, false);
		}

		public DataCustomizer(Long reportId, Long userId, boolean isElasticSearch) {
			this.reportId = reportId;
			this.userId = userId;
			this.isElasticSearch = isElasticSearch;
			this.rb = userId != null ? HDTAuthHandler.getDefaultADSResourceBundle(userId) : HDTAuthHandler.getDefaultADSResourceBundle();
			this.simpleDateFormat = TimeZoneHandler.getSimpleDateFormat(userId);
		}

		public SimpleDateFormat getSimpleDateFormat() {
			return simpleDateFormat;
		}

		public Object getCustomizedData(Object value, ColumnDataType columnDataType, JSONObject extendedProperties) {
			// Blank text is shown as "-", like a missing value.
			if (value == null || JSONObject.NULL.equals(value) || value.toString().trim().isEmpty()) {
				return "-";
			}
			if (columnDataType == null) {
				return value.toString();
			}
			try {
				if (columnDataType.isDateColumn()) {
					Long millis = toMillis(value);
					// A zero or negative time is shown as "-".
					if (millis == null || millis <= 0) {
						return "-";
					}
					if (columnDataType == ColumnDataType.GMT_DATE || columnDataType == ColumnDataType.GMT_DATE_FUTURE) {
						// A clone, so the zone of the shared format stays as it is for later
						// values.
						SimpleDateFormat gmtFormat = (SimpleDateFormat) getSimpleDateFormat().clone();
						gmtFormat.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
						return gmtFormat.format(new java.util.Date(millis));
					}
					return getSimpleDateFormat().format(new java.util.Date(millis));
				}
				switch (columnDataType) {
					case SIZE:
					case SIZE_IN_BYTES:
						// BigDecimal accepts "1536" as well as "1536.0"; fractions of a byte are
						// dropped.
						return getUICustomizedSize(Long.valueOf(new java.math.BigDecimal(value.toString()).longValue()), rb);
					case SIZE_IN_KB:
						// KB values are scaled to bytes: "2" gives "2.00 KB (2048 Bytes)". The
						// long multiplication wraps for values too large to fit.
						return getUICustomizedSize(Long.valueOf(new java.math.BigDecimal(value.toString()).longValue() * 1024), rb);
					case SIZE_IN_MB:
						return getUICustomizedSize(Long.valueOf(new java.math.BigDecimal(value.toString()).longValue() * 1024 * 1024), rb);
					case ENABLED_OR_DISABLED:
					case ENABLED_OR_DISABLED_NA:
						return getBooleanText(value, "o365.input_fields.enabled", "o365.input_fields.disabled");
					case YES_OR_NO:
						return getBooleanText(value, "o365.input_fields.yes", "o365.input_fields.no");
					default:
						// These boolean kinds are not covered by the cases above.
						if (columnDataType.isBooleanColumn() || columnDataType == ColumnDataType.TRUE_OR_FALSE || columnDataType == ColumnDataType.TRUE_OR_FALSE_NA) {
							return getBooleanText(value, "o365.input_fields.true", "o365.input_fields.false");
						}
						return value.toString();
				}
			} catch (Exception e) {
				LOGGER.log(Level.FINE, "DataCustomizer : unable to customize " + value + " of type " + columnDataType, e);
			}
			// When formatting fails, the plain text is shown.
			return value.toString();
		}

		/** Name / Value rows for a property popup; a missing or blank value is shown as "-". */
		public static org.json.JSONArray getJSONArrayForPropertyPopUp(org.json.JSONArray properties) {
			org.json.JSONArray rows = new org.json.JSONArray();
			for (int i = 0; i < properties.length(); i++) {
				JSONObject property = properties.optJSONObject(i);
				if (property == null) {
					continue;
				}
				Object value = property.opt("Value");
				// put with a null Name leaves the key out of that row.
				rows.put(new JSONObject().put("Name", property.opt("Name"))
						.put("Value", value == null || JSONObject.NULL.equals(value) || value.toString().trim().isEmpty() ? "-" : value));
			}
			return rows;
		}

		/** The localized word for a true or false value; "n_a" and other text are shown as they are (n_a localized). */
		private String getBooleanText(Object value, String trueKey, String falseKey) {
			String text = value.toString();
			// Only a Boolean or true, false, 1 or 0 is localized; other text, such as "n_a", is
			// handled below.
			if (value instanceof Boolean || "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text) || "1".equals(text) || "0".equals(text)) {
				boolean bool = value instanceof Boolean ? (Boolean) value : ("true".equalsIgnoreCase(text) || "1".equals(text));
				return rb.getString(bool ? trueKey : falseKey);
			}
			return "n_a".equalsIgnoreCase(text) ? rb.getString("o365.input_fields.n_a") : text;
		}
	}

	/** The DataCustomizer of exported reports (CSV, PDF, mail): dates in the export's date format when one is set. */
	public static class ExportDataCustomizer extends DataCustomizer {

		public com.calvodex.o365.server.export.ReportExporter.ExportConfig exportConfig = null;

		public ExportDataCustomizer() {
			super();
		}

		public ExportDataCustomizer(Long reportId, Long userId, boolean isElasticSearch) {
			super(reportId, userId, isElasticSearch);
		}

		@Override
		public SimpleDateFormat getSimpleDateFormat() {
			// exportConfig is set after construction; until then, or if it has no format, the
			// user's format is used.
			return exportConfig != null && exportConfig.getSdf() != null ? exportConfig.getSdf() : super.getSimpleDateFormat();
		}
	}
}
