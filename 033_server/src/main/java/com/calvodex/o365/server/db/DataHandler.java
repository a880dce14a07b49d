package com.calvodex.o365.server.db;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.util.FileUtil;

import org.json.JSONObject;

import java.io.File;
import java.text.DecimalFormat;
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
public class DataHandler {

	private static final String[] UNITS = {"Bytes", "KB", "MB", "GB", "TB", "PB", "EB"};
	private static final String[] UNIT_KEYS = {"ads.diskspace.size_unit.bytes", "ads.diskspace.size_unit.kb", "ads.diskspace.size_unit.mb",
			"ads.diskspace.size_unit.gb", "ads.diskspace.size_unit.tb", "ads.diskspace.size_unit.pb", "ads.diskspace.size_unit.eb"};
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
		while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
			value = value / 1024;
			unit++;
		}
		String unitName = rb != null ? rb.getString(UNIT_KEYS[unit]) : UNITS[unit];
		String bytesName = rb != null ? rb.getString(UNIT_KEYS[0]) : UNITS[0];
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
			return Long.valueOf(inBrackets.group(1).replace(",", ""));
		}
		Matcher valueAndUnit = VALUE_AND_UNIT.matcher(size.trim());
		if (!valueAndUnit.find()) {
			return null;
		}
		double value = Double.parseDouble(valueAndUnit.group(1).replace(",", ""));
		String unit = valueAndUnit.group(2).toUpperCase(Locale.ENGLISH);
		for (int i = 1; i < UNITS.length; i++) {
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
		Map<String, String> names = skuVsDisplayName;
		if (names == null) {
			loadLicenseSKUsToDisplayValues();
			names = skuVsDisplayName;
		}
		String sku = accountSku.trim();
		int colon = sku.lastIndexOf(':');
		if (colon >= 0) {
			sku = sku.substring(colon + 1);
		}
		String displayName = names.get(sku.toUpperCase(Locale.ENGLISH));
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
		Map<String, String> names = new ConcurrentHashMap<>();
		for (String path : new String[]{files.getDefaultFilePath(), files.getSyncedFilePath(), files.getCustomizableFilePath()}) {
			if (path == null || !new File(path).isFile()) {
				continue;
			}
			try {
				String content = CustomOptionsHandler.removeCommentLines(FileUtil.fileToString(path, true));
				if (content.trim().isEmpty()) {
					continue;
				}
				JSONObject values = new JSONObject(content);
				for (String sku : values.keySet()) {
					Object name = values.opt(sku);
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
		skuVsDisplayName = null;
	}
}
