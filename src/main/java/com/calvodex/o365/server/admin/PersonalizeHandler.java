package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.I18NUtil;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.o365.server.common.CommonConstants;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Per-user settings of the Microsoft 365 server: time zone and date format (table
 * ADSPersonalizeSettings), the user's language, and reading uploaded text in a chosen encoding.
 */
public class PersonalizeHandler {

	private static final String SETTINGS_TABLE = "ADSPersonalizeSettings";

	/** Language of each signed-in user, kept until the user's settings change. */
	public static final ConcurrentHashMap<Long, Locale> userVsLocale = new ConcurrentHashMap<>();

	/** The user's stored settings (TIME_ZONE, DATE_TIME_FORMAT, ...), or the product defaults. */
	public static JSONObject getUserPersonalizedSettings(Long userId) {
		return PersonalizeUtil.getPersonalizeSettings(userId);
	}

	/** Stores the given settings columns for the user, adding the user's row when it has none. */
	public static void updateSettings(Long userId, JSONObject settings) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(SETTINGS_TABLE, "USER_ID"), userId, QueryConstants.EQUAL);
		DataObject dataObject = DataAccess.get(SETTINGS_TABLE, criteria);
		boolean isNew = dataObject.isEmpty();
		Row row = isNew ? new Row(SETTINGS_TABLE) : dataObject.getFirstRow(SETTINGS_TABLE);
		if (isNew) {
			row.set("USER_ID", userId);
		}
		Iterator<String> keys = settings.keys();
		while (keys.hasNext()) {
			String column = keys.next();
			row.set(column, settings.isNull(column) ? null : settings.get(column));
		}
		if (isNew) {
			dataObject.addRow(row);
			DataAccess.add(dataObject);
		} else {
			dataObject.updateRow(row);
			DataAccess.update(dataObject);
		}
		userVsLocale.remove(userId);
	}

	/** The language stored for the user; the browser's when none is stored. */
	public static Locale getLocaleForUser(Long userId, HttpServletRequest request) {
		Locale locale = userVsLocale.get(userId);
		if (locale == null) {
			Long localeId = I18NUtil.getLocaleId(userId);
			Locale browserLocale = request != null ? request.getLocale() : Locale.US;
			locale = localeId != null ? I18NUtil.getLocale(localeId, browserLocale) : browserLocale;
			userVsLocale.put(userId, locale);
		}
		return locale;
	}

	public static void refreshLocaleCache() {
		userVsLocale.clear();
	}

	/**
	 * A reader over the stream in the given encoding (UTF-8 when none or an unknown one is given);
	 * a leading byte order mark is skipped.
	 */
	public static InputStreamReader getInputStreamReader(InputStream inputStream, String encoding) throws IOException {
		Charset charset = StandardCharsets.UTF_8;
		if (encoding != null && !encoding.trim().isEmpty()) {
			try {
				charset = Charset.forName(encoding.trim());
			} catch (Exception e) {
				CommonConstants.logger.log(Level.INFO, "PersonalizeHandler - unknown encoding " + encoding + ", reading as UTF-8");
			}
		}
		BufferedInputStream in = new BufferedInputStream(inputStream);
		in.mark(4);
		int[] bom = {in.read(), in.read(), in.read()};
		boolean utf8Bom = bom[0] == 0xEF && bom[1] == 0xBB && bom[2] == 0xBF;
		in.reset();
		if (utf8Bom && StandardCharsets.UTF_8.equals(charset)) {
			in.skip(3);
		}
		return new InputStreamReader(in, charset);
	}
}
