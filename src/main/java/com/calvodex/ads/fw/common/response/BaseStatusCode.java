/*
 * Turns a numeric status code into a throwable object carrying display text, a detailed message
 * and a troubleshooting link, normally read from the ADSResponseStatusCodes table. Lookups by code
 * alone go through a HashMap kept in CacheHandler, so the first request for a code queries the
 * database and later ones share that instance. Overloads that supply their own text clone the
 * cached instance or build a fresh one, leaving the shared copy untouched. The display text
 * doubles as a resource-bundle key until resolveDisplayText replaces it with localised text; the
 * JSON helpers call that step before reading the text.
 */
package com.calvodex.ads.fw.common.response;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheHandler;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends Exception so a status can be thrown, and implements Cloneable so callers can get a
 * private copy of a shared cached instance.
 */
public class BaseStatusCode extends Exception implements Cloneable
{
	private static final Logger LOGGER = Logger.getLogger(BaseStatusCode.class.getName());
	private long statusCode;
	private String displayText;
	private String displayTextKey;
	private String detailedMessage = null;
	private String tbShootingLink = null;
	private static final long serialVersionUID = 1L;
	private boolean isWindowsErrorCode = false;
	/**
	 * Any failure, including a failed query or a null IS_WINDOWS_ERROR_CODE that cannot unbox,
	 * lands in the catch and yields the undefined entry, which getBaseStatusCode(Long) then caches
	 * under the requested code.
	 */
	private BaseStatusCode(Long statusCodes)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSResponseStatusCodes", "STATUS_CODE"), statusCodes, 0); // No I18N
			DataObject dataObject = DBHandler.getPersistenceLiteObject().get("ADSResponseStatusCodes", criteria); // No I18N
			if (!dataObject.isEmpty())
			{
				Row firstRow = dataObject.getFirstRow("ADSResponseStatusCodes"); // No I18N
				String detailedMessage = (String) firstRow.get("DESCRIPTION"); // No I18N
				String displayText = (String) firstRow.get("DISPLAYTEXT"); // No I18N
				String bShootingLink = (String) firstRow.get("TROUBLESHOOTING_LINK"); // No I18N
				boolean isWindowsErrorCode = (boolean) firstRow.get("IS_WINDOWS_ERROR_CODE"); // No I18N
				this.loadStatusMessage(statusCodes, displayText, detailedMessage, bShootingLink, isWindowsErrorCode);
			}
			else
			{
				// Argument order is code, display key, detailed message, link, so the bundle key
				// becomes the display text and "Undefined Error" the message.
				this.loadStatusMessage(65535L, "ads.errorcode.displaytext.undefined", "Undefined Error", "", false); // No I18N
			}
		}
		catch (Exception exp)
		{
			BaseStatusCode.LOGGER.log(Level.INFO, "Exception occurred while loading status code - {0}", exp); // No I18N
			this.loadStatusMessage(65535L, "ads.errorcode.displaytext.undefined", "Undefined Error", "", false); // No I18N
		}
	}

	private BaseStatusCode(Long statusCodes, String displayText)
	{
		this(statusCodes, displayText, displayText);
	}

	private BaseStatusCode(Long statusCodes, String displayText, String statusMsg)
	{
		this(statusCodes, displayText, statusMsg, null);
	}

	/**
	 * Built without a table read, so the windows flag is false and the code renders in hex.
	 */
	private BaseStatusCode(Long statusCodes, String displayText, String statusMsg, String tbShootingLink)
	{
		this.loadStatusMessage(statusCodes, displayText, statusMsg, tbShootingLink, false);
	}

	/**
	 * Display text and its key start equal; resolveDisplayText later overwrites only displayText,
	 * keeping the key for re-resolving in another locale.
	 */
	private void loadStatusMessage(Long statusCodes, String displayText, String statusMsg, String tbShootingLink, boolean isWindowsErrorCode)
	{
		this.statusCode = statusCodes;
		this.detailedMessage = statusMsg;
		this.displayText = displayText;
		this.displayTextKey = displayText;
		this.tbShootingLink = tbShootingLink;
		this.isWindowsErrorCode = isWindowsErrorCode;
	}

	public static BaseStatusCode getBaseStatusCode()
	{
		return getBaseStatusCode(65535L);
	}

	public static BaseStatusCode getBaseStatusCode(int statusCodes)
	{
		return getBaseStatusCode(Long.valueOf(statusCodes));
	}

	/**
	 * A miss builds from the table and stores the result, so every later call with that code
	 * returns the same shared instance, including an undefined fallback.
	 */
	public static BaseStatusCode getBaseStatusCode(Long statusCodes)
	{
		BaseStatusCode code = collectFromCache(statusCodes);
		if (code == null)
		{
			code = new BaseStatusCode(statusCodes);
			addCache(statusCodes, code);
		}
		return code;
	}

	public static BaseStatusCode getBaseStatusCode(int statusCodes, String displayText)
	{
		return getBaseStatusCode(Long.valueOf(statusCodes), displayText);
	}

	/**
	 * The clone is shallow, which is enough since only string fields are replaced; if cloning
	 * fails, the plain constructor runs and the table's link and windows flag are lost.
	 */
	public static BaseStatusCode getBaseStatusCode(Long statusCodes, String displayText)
	{
		BaseStatusCode code = getBaseStatusCode(statusCodes);
		try
		{
			code = code.clone();
			code.setDisplayText(displayText);
		}
		catch (Exception exp)
		{
			code = new BaseStatusCode(statusCodes, displayText);
		}
		return code;
	}

	public static BaseStatusCode getBaseStatusCode(int statusCodes, String displayText, String statusMsg)
	{
		return getBaseStatusCode(Long.valueOf(statusCodes), displayText, statusMsg);
	}

	public static BaseStatusCode getBaseStatusCode(Long statusCodes, String displayText, String statusMsg)
	{
		// On a cache miss the caller's text is returned uncached, so later lookups by code alone
		// still get the database row.
		BaseStatusCode code = collectFromCache(statusCodes);
		// A hit keeps the row's link and windows flag and replaces only the display text and
		// message.
		if (code != null)
		{
			try
			{
				code = code.clone();
				code.setDisplayText(displayText);
				code.setMessage(statusMsg);
			}
			catch (Exception exp)
			{
				code = new BaseStatusCode(statusCodes, displayText, statusMsg);
			}
		}
		else
		{
			code = new BaseStatusCode(statusCodes, displayText, statusMsg);
		}
		return code;
	}

	public static BaseStatusCode getBaseStatusCode(int statusCodes, String displayText, String statusMsg, String trblShootingLink)
	{
		return getBaseStatusCode(Long.valueOf(statusCodes), displayText, statusMsg, trblShootingLink);
	}

	/**
	 * Same as the three-text form but also replaces the troubleshooting link.
	 */
	public static BaseStatusCode getBaseStatusCode(Long statusCodes, String displayText, String statusMsg, String trblShootingLink)
	{
		BaseStatusCode code = collectFromCache(statusCodes);
		if (code != null)
		{
			try
			{
				code = code.clone();
				code.setDisplayText(displayText);
				code.setMessage(statusMsg);
				code.setTbShootingLink(trblShootingLink);
			}
			catch (Exception exp)
			{
				code = new BaseStatusCode(statusCodes, displayText, statusMsg, trblShootingLink);
			}
		}
		else
		{
			code = new BaseStatusCode(statusCodes, displayText, statusMsg, trblShootingLink);
		}
		return code;
	}

	/**
	 * Returns null for a null code, a missing cache map or an absent entry; nothing here throws on
	 * those cases.
	 */
	private static BaseStatusCode collectFromCache(Long statusCode) throws NullPointerException
	{
		if (statusCode != null)
		{
			HashMap<Long, BaseStatusCode> statusMap = (HashMap<Long, BaseStatusCode>) CacheHandler.get("ADSSTATUSCODECACHE"); // No I18N
			if (statusMap != null)
			{
				BaseStatusCode statuscache = statusMap.get(statusCode);
				if (statuscache != null)
				{
					return statuscache;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the whole map, adds the entry and writes the map back, creating the map on the first
	 * add; a null code or instance is ignored.
	 */
	private static void addCache(Long statusCode, BaseStatusCode code)
	{
		if (code != null && statusCode != null)
		{
			HashMap<Long, BaseStatusCode> statusMap = (HashMap) CacheHandler.get("ADSSTATUSCODECACHE"); // No I18N
			if (statusMap == null)
			{
				statusMap = new HashMap();
			}
			statusMap.put(statusCode, code);
			CacheHandler.put("ADSSTATUSCODECACHE", statusMap); // No I18N
		}
	}

	private void setTbShootingLink(String tbShootingLink)
	{
		this.tbShootingLink = tbShootingLink;
	}

	/**
	 * Sets the key as well, so text passed through the public overloads is later looked up as a
	 * bundle key.
	 */
	private void setDisplayText(String displayText)
	{
		this.displayText = displayText;
		this.displayTextKey = displayText;
	}

	private void setMessage(String message)
	{
		this.detailedMessage = message;
	}

	public String getTbShootingLink()
	{
		return this.tbShootingLink;
	}

	/**
	 * Throws instead of returning null, so ResponseBuilder's undefined-message fallback fails with
	 * an exception if that entry has no text.
	 */
	public String getDisplayText() throws NullPointerException
	{
		if (this.displayText == null)
		{
			throw new NullPointerException();
		}
		return this.displayText;
	}

	/**
	 * For code 2000 with the flag false this returns "7d0"; with the flag set it returns "2000".
	 * Zero prints as "0" either way.
	 */
	public String getStatusCode()
	{
		if (isWindowsErrorCode) {
			return String.valueOf(statusCode);
		} else {
			return Long.toHexString(statusCode);
		}

	}

	public long getOrgStatusCode()
	{
		return this.statusCode;
	}

	@Override
	public String getMessage()
	{
		return this.detailedMessage;
	}

	/**
	 * Changes this instance, which may be the shared cached one; a missing key or bundle is
	 * printed and the previous text stays.
	 */
	public BaseStatusCode resolveDisplayText(Locale locale)
	{
		try
		{
			this.displayText = I18N.getInstance().getBundle(locale).getString(this.displayTextKey);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return this;
	}

	@Override
	public BaseStatusCode clone() throws CloneNotSupportedException
	{
		return (BaseStatusCode) super.clone();
	}

	@Override
	public String toString()
	{
		// For code 2000 with the flag false and message m this gives "Status Code 0x7d0: m".
		return "Status Code 0x" + this.getStatusCode() + ": " + this.getMessage();
	}

	public String getDisplayTextKey()
	{
		return this.displayTextKey;
	}

	public static JSONObject getStatusJsonResponse(boolean flag, BaseStatusCode statusCode, Locale locale)
			throws JSONException
	{
		JSONObject responeObject = new JSONObject();
		responeObject.put("STATUS_FLAG", flag); // No I18N
		// Uses the raw numeric code, so windows and hex-rendered codes both report their value.
		responeObject.put("STATUS_CODE", statusCode.getOrgStatusCode()); // No I18N
		// Resolving and then reading under the instance's lock keeps another thread's locale from
		// slipping in between on a shared cached instance.
		synchronized (statusCode)
		{
			responeObject.put("STATUS_MESSAGE", statusCode.resolveDisplayText(locale).getDisplayText()); // No I18N
		}
		return responeObject;
	}

	public JSONObject getErrorJson(Locale locale)
	{
		JSONObject exJson = new JSONObject();
		// Resolves on this instance, so the localised text stays on it afterwards; I18N_RESOLVED
		// tells the reader the message is already translated.
		JSONUtil.safePut(exJson, "STATUS_MESSAGE", resolveDisplayText(locale).getDisplayText()); // No I18N
		JSONUtil.safePut(exJson, "ERROR_CODE", getOrgStatusCode()); // No I18N
		JSONUtil.safePut(exJson, "SEVERITY", "SEVERE"); // No I18N
		JSONUtil.safePut(exJson, "I18N_RESOLVED", true); // No I18N
		return exJson;
	}

}
