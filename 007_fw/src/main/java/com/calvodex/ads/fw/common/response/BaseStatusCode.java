/*
 * A checked exception that carries a numeric status code, a display-text key, a detailed message
 * and a troubleshooting link, and is built only through static factories. The code-only factory
 * reads the ADSStatusCodeMapping row for the code and keeps the result in a shared map held by
 * CacheHandler under "ADSSTATUSCODECACHE". Factories that take text clone a cached entry and
 * overwrite its fields, so the shared entry is left as it was. On a cache miss they build an
 * uncached instance from the arguments. resolveDisplayText swaps the display text for its
 * localized bundle string, and getStatusJsonResponse packs flag, code and that text into JSON.
 */
package com.calvodex.ads.fw.common.response;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18N;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseStatusCode extends Exception implements Cloneable {

	/**
	 * Rendered in hex by getStatusCode and toString.
	 */
	private long statusCode;
	private String displayText;
	/**
	 * Keeps the unresolved bundle key, so the key can still be looked up after resolveDisplayText
	 * has overwritten displayText with a translation.
	 */
	private String displayTextKey;
	private String detailedMessage = null;
	private String tbShootingLink = null;

	private static final long serialVersionUID = 1L;

	/**
	 * Any exception in the lookup, including one caused by a missing row, falls back to UNDEFINED
	 * (0xFFFF) with the key "ads.errorcode.displaytext.undefined". getBaseStatusCode(Long) then
	 * caches that fallback under the code that was requested.
	 */
	private BaseStatusCode(Long statusCodes) {

		try {
			Criteria criteria = new Criteria(Column.getColumn("ADSStatusCodeMapping", "STATUS_CODE"), statusCodes, 0);
			DataObject dataObject = DBHandler.getPersistenceLiteObject().get("ADSStatusCodeMapping", criteria);

			Row firstRow = dataObject.getFirstRow("ADSStatusCodeMapping");
			String detailedMessage = (String) firstRow.get("DESCRIPTION");
			String displayText = (String) firstRow.get("DISPLAYTEXT");
			String bShootingLink = (String) firstRow.get("TROUBLESHOOTING_LINK");

			// DISPLAYTEXT serves as both display text and key, and DESCRIPTION becomes the message
			// returned by getMessage.
			loadStatusMessage(statusCodes, displayText, detailedMessage, bShootingLink);
		} catch (Exception exp) {
			loadStatusMessage((long) PredefinedStatusCodes.UNDEFINED, "ads.errorcode.displaytext.undefined", "Undefined Error", "");
		}
	}

	/**
	 * The display text is used as the detailed message as well.
	 */
	private BaseStatusCode(Long statusCodes, String displayText) {
		this(statusCodes, displayText, displayText);
	}

	private BaseStatusCode(Long statusCodes, String displayText, String statusMsg) {
		this(statusCodes, displayText, statusMsg, null);
	}

	private BaseStatusCode(Long statusCodes, String displayText, String statusMsg, String tbShootingLink) {
		loadStatusMessage(statusCodes, displayText, statusMsg, tbShootingLink);
	}

	private void loadStatusMessage(Long statusCodes, String displayText, String statusMsg, String tbShootingLink) {
		this.statusCode = statusCodes;
		this.detailedMessage = statusMsg;
		this.displayText = displayText;
		// The key starts equal to the display text, and only resolveDisplayText makes the two
		// differ.
		this.displayTextKey = displayText;
		this.tbShootingLink = tbShootingLink;
	}

	public static BaseStatusCode getBaseStatusCode() {
		return getBaseStatusCode(PredefinedStatusCodes.UNDEFINED);
	}

	public static BaseStatusCode getBaseStatusCode(int statusCodes) {
		return getBaseStatusCode(Long.valueOf(statusCodes));
	}

	/**
	 * Returns the instance held in the cache, so every caller of this overload shares one object
	 * per code. Calling resolveDisplayText on it changes displayText for all of them, while the
	 * key stays the same.
	 */
	public static BaseStatusCode getBaseStatusCode(Long statusCodes) {

		BaseStatusCode code = collectFromCache(statusCodes);
		if (code == null) {
			code = new BaseStatusCode(statusCodes);
			addCache(statusCodes, code);
		}

		return code;
	}

	public static BaseStatusCode getBaseStatusCode(int statusCodes, String displayText) {
		return getBaseStatusCode(Long.valueOf(statusCodes), displayText);
	}

	public static BaseStatusCode getBaseStatusCode(Long statusCodes, String displayText) {

		BaseStatusCode code = collectFromCache(statusCodes);
		if (code != null) {

			try {
				// The clone keeps the cached entry unchanged. Object.clone copies only the long
				// and the String references, which is enough here. If cloning fails, an instance
				// built from the arguments is used.
				code = code.clone();
				code.setDisplayText(displayText);
			} catch (Exception exp) {
				code = new BaseStatusCode(statusCodes, displayText);
			}

			return code;
		}

		// On a cache miss the instance built with the caller's text is returned and not cached.
		code = new BaseStatusCode(statusCodes, displayText);

		return code;
	}

	public static BaseStatusCode getBaseStatusCode(int statusCodes, String displayText, String statusMsg) {
		return getBaseStatusCode(Long.valueOf(statusCodes), displayText, statusMsg);
	}

	public static BaseStatusCode getBaseStatusCode(Long statusCodes, String displayText, String statusMsg) {

		BaseStatusCode code = collectFromCache(statusCodes);

		if (code != null) {

			try {
				code = code.clone();
				code.setDisplayText(displayText);
				code.setMessage(statusMsg);
			} catch (Exception exp) {
				code = new BaseStatusCode(statusCodes, displayText, statusMsg);
			}

			return code;
		}

		// As with the two-argument form, an instance built on a miss is not cached.
		code = new BaseStatusCode(statusCodes, displayText, statusMsg);

		return code;
	}

	public static BaseStatusCode getBaseStatusCode(int statusCodes, String displayText, String statusMsg, String trblShootingLink) {
		return getBaseStatusCode(Long.valueOf(statusCodes), displayText, statusMsg, trblShootingLink);
	}

	public static BaseStatusCode getBaseStatusCode(Long statusCodes, String displayText, String statusMsg, String trblShootingLink) {

		BaseStatusCode code = collectFromCache(statusCodes);
		if (code != null) {

			try {
				code = code.clone();
				code.setDisplayText(displayText);
				code.setMessage(statusMsg);
				code.setTbShootingLink(trblShootingLink);
			} catch (Exception exp) {
				code = new BaseStatusCode(statusCodes, displayText, statusMsg, trblShootingLink);
			}

			return code;
		}

		code = new BaseStatusCode(statusCodes, displayText, statusMsg, trblShootingLink);
		return code;
	}

	@SuppressWarnings("unchecked")
	private static BaseStatusCode collectFromCache(Long statusCode) throws NullPointerException {

		if (statusCode != null) {
			// Null when nothing has been cached yet.
			HashMap<Long, BaseStatusCode> statusMap = (HashMap<Long, BaseStatusCode>) CacheHandler.get("ADSSTATUSCODECACHE");
			if (statusMap != null) {
				BaseStatusCode statuscache = statusMap.get(statusCode);
				if (statuscache != null) {
					return statuscache;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static void addCache(Long statusCode, BaseStatusCode code) {

		if (code != null && statusCode != null) {
			HashMap<Long, BaseStatusCode> statusMap = (HashMap<Long, BaseStatusCode>) CacheHandler.get("ADSSTATUSCODECACHE");
			if (statusMap == null) {
				// The first add creates the map. It is put back each time so CacheHandler holds
				// the updated map.
				statusMap = new HashMap<>();
			}

			statusMap.put(statusCode, code);
			CacheHandler.put("ADSSTATUSCODECACHE", statusMap);
		}
	}

	private void setTbShootingLink(String tbShootingLink) {
		this.tbShootingLink = tbShootingLink;
	}

	private void setDisplayText(String displayText) {
		this.displayText = displayText;
		this.displayTextKey = displayText;
	}

	private void setMessage(String message) {
		this.detailedMessage = message;
	}

	public String getTbShootingLink() {
		return tbShootingLink;
	}

	/**
	 * Throws when no display text was supplied, for example when a factory was given null text.
	 */
	public String getDisplayText() throws NullPointerException {
		if (displayText == null) {
			throw new NullPointerException();
		} else {
			return displayText;
		}
	}

	/**
	 * Lowercase hex with no prefix: 0x1D02 gives "1d02" and UNDEFINED gives "ffff".
	 */
	public String getStatusCode() {
		return Long.toHexString(statusCode);
	}

	public long getOrgStatusCode() {
		return statusCode;
	}

	@Override
	public String getMessage() {
		return detailedMessage;
	}

	/**
	 * Resolves the key, not the current text, so a repeat call with another locale still works. On
	 * any failure the previous displayText is kept.
	 */
	public BaseStatusCode resolveDisplayText(Locale locale) {
		try {
			this.displayText = I18N.getInstance().getBundle(locale).getString(this.displayTextKey);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return this;
	}

	@Override
	public BaseStatusCode clone() throws CloneNotSupportedException {
		return (BaseStatusCode) super.clone();
	}

	@Override
	public String toString() {
		// Gives, for example, "Status Code 0x1d02: " followed by the detailed message.
		return "Status Code 0x" + getStatusCode() + ": " + getMessage();
	}

	public String getDisplayTextKey() {
		return this.displayTextKey;
	}

	public static JSONObject getStatusJsonResponse(boolean flag, BaseStatusCode statusCode, Locale locale) throws JSONException {

		JSONObject responeObject = new JSONObject();
		responeObject.put("STATUS_FLAG", flag);
		// Turns the hex string back into a number, so "1d02" is sent as 7426.
		responeObject.put("STATUS_CODE", Long.parseLong(statusCode.getStatusCode(), 16));
		// Resolution changes the passed instance itself, which may be the shared cached one.
		responeObject.put("STATUS_MESSAGE", statusCode.resolveDisplayText(locale).getDisplayText());
		return responeObject;
	}
}
