/*
 * Represents a numeric status code, together with its display text key, detailed message and
 * troubleshooting link, and can also be thrown as an exception. The static factories first look in
 * a shared map kept under "ADSSTATUSCODECACHE" in CacheHandler. On a miss, the private constructor
 * reads the matching ADSResponseStatusCodes row, and the new instance is stored in that map.
 * Factories that take custom texts return a clone of the cached instance with the texts replaced,
 * leaving the cached entry as loaded. resolveDisplayText swaps the display text for its localized
 * form, and getStatusJsonResponse builds a status JSON object from it.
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseStatusCode extends Exception implements Cloneable {

	private static final Logger LOGGER = Logger.getLogger(BaseStatusCode.class.getName());

	private long statusCode;

	/**
	 * displayTextKey keeps the text as it was set and serves as the resource bundle key;
	 * displayText starts equal to it and is overwritten in place by resolveDisplayText.
	 */
	private String displayText, displayTextKey;

	private String detailedMessage = null;

    private String tbShootingLink = null;

	private static final long serialVersionUID = 1L;

	private BaseStatusCode(final Long statusCodes) {
		try {
			// comparator 0 is an equality match on STATUS_CODE
			Criteria criteria = new Criteria(Column.getColumn("ADSResponseStatusCodes", "STATUS_CODE"), statusCodes, 0);
			DataObject dataObject = DBHandler.getPersistenceLiteObject().get("ADSResponseStatusCodes", criteria);
			// If no row matches, no field is assigned, so the object keeps statusCode 0 and null
			// texts, and getDisplayText will then throw.
			if (!dataObject.isEmpty()) {
				Row firstRow = dataObject.getFirstRow("ADSResponseStatusCodes");
				String detailedMessage = (String) firstRow.get("DESCRIPTION");
				String displayText = (String) firstRow.get("DISPLAYTEXT");
				String bShootingLink = (String) firstRow.get("TROUBLESHOOTING_LINK");
				loadStatusMessage(statusCodes, displayText, detailedMessage, bShootingLink);
			}
		} catch (Exception exp) {
			LOGGER.log(Level.INFO, "Exception occurred while loading status code - {0}", exp);
			// Any failure in the lookup yields code 0xFFFF, the key
			// ads.errorcode.displaytext.undefined and the message "Undefined Error"; the caller
			// still caches this instance under the requested code.
			loadStatusMessage((long) PredefinedStatusCodes.UNDEFINED, "ads.errorcode.displaytext.undefined", "Undefined Error", "");
		}
	}

	private BaseStatusCode(final Long statusCodes, final String displayText) {
		this(statusCodes, displayText, displayText);
	} 
	
	private BaseStatusCode(final Long statusCodes, final String displayText, final String statusMsg) {
		this(statusCodes, displayText, statusMsg, null);
	}

	private BaseStatusCode(final Long statusCodes, final String displayText, final String statusMsg, final String tbShootingLink) {
		loadStatusMessage(statusCodes, displayText,statusMsg, tbShootingLink);
	}

	/**
	 * Every constructor ends here; the display text and its key get the same value so that
	 * resolveDisplayText can look it up later.
	 */
	private void loadStatusMessage(final Long statusCodes, final String displayText, final String statusMsg, final String tbShootingLink) {
		statusCode = statusCodes;
		detailedMessage = statusMsg;
		this.displayText = displayText;
		displayTextKey = displayText;
		this.tbShootingLink = tbShootingLink;

	}

	public static BaseStatusCode getBaseStatusCode() {
		return getBaseStatusCode(Long.valueOf(PredefinedStatusCodes.UNDEFINED));
	}

	public static BaseStatusCode getBaseStatusCode(final int statusCodes) {
		return getBaseStatusCode(Long.valueOf(statusCodes));
	}

	public static BaseStatusCode getBaseStatusCode(final Long statusCodes) {
		BaseStatusCode code = collectFromCache(statusCodes);
		
		if(code == null) {
			// On a miss the table-backed instance is built and cached, so later calls for the same
			// code share this one object.
			code = new BaseStatusCode(statusCodes);
			addCache(statusCodes, code);
		}
		
		return code;
	}

	public static BaseStatusCode getBaseStatusCode(final int statusCodes, final String displayText) {
		return getBaseStatusCode(Long.valueOf(statusCodes), displayText);
	}

	public static BaseStatusCode getBaseStatusCode(final Long statusCodes, final String displayText) {
		BaseStatusCode code = getBaseStatusCode(statusCodes);
		
		try {
			// The clone shares only strings with the cached instance, so changing its text leaves
			// the cache untouched; if cloning fails, a new object uses the given text as both
			// display text and message.
			code = code.clone();
			code.setDisplayText(displayText);
		} catch (Exception exp) {
			code = new BaseStatusCode(statusCodes, displayText);
		}
		
		return code;
	}

	public static BaseStatusCode getBaseStatusCode(final int statusCodes, final String displayText, final String statusMsg) {
		return getBaseStatusCode(Long.valueOf(statusCodes), displayText, statusMsg);
	}

	/**
	 * On a cache miss the stored text is loaded into the cache; the caller's custom text stays on
	 * the returned object only.
	 */
	public static BaseStatusCode getBaseStatusCode(final Long statusCodes, final String displayText, final String statusMsg) {
		BaseStatusCode code = collectFromCache(statusCodes);
		
		if(code != null) {
			try {
				code = code.clone();
				code.setDisplayText(displayText);
				code.setMessage(statusMsg);
			} catch (Exception exp) {
				code = new BaseStatusCode(statusCodes, displayText, statusMsg);
			}
		} else {
			// The returned object is built only from the arguments, so its troubleshooting link is
			// null.
			code = new BaseStatusCode(statusCodes, displayText, statusMsg);
			getBaseStatusCode(statusCodes);
		}

		return code;
	}

	public static BaseStatusCode getBaseStatusCode(final int statusCodes, final String displayText, final String statusMsg, final String trblShootingLink) {
		return getBaseStatusCode(Long.valueOf(statusCodes), displayText, statusMsg, trblShootingLink);
	}

	public static BaseStatusCode getBaseStatusCode(final Long statusCodes, final String displayText, final String statusMsg, final String trblShootingLink) {
		BaseStatusCode code = collectFromCache(statusCodes);

		if (code!=null){
			try {
				code = code.clone();
				code.setDisplayText(displayText);
				code.setMessage(statusMsg);
				code.setTbShootingLink(trblShootingLink);
			} catch (Exception exp) {
				code = new BaseStatusCode(statusCodes, displayText, statusMsg, trblShootingLink);
			}
		}else{
			code = new BaseStatusCode(statusCodes, displayText, statusMsg, trblShootingLink);
			// The returned object carries only the caller's values; this call serves only to fill
			// the cache for later lookups.
			getBaseStatusCode(statusCodes);
		}

		return code;
	}


	/**
	 * Returns null when the code is null, when the map has not been created yet, or when it holds
	 * no entry for the code; each of these sends the caller down the build path.
	 */
	@SuppressWarnings("unchecked")
	private static BaseStatusCode collectFromCache(final Long statusCode) throws NullPointerException {
		if(statusCode != null) {
			HashMap<Long, BaseStatusCode> statusMap = (HashMap<Long, BaseStatusCode>) CacheHandler.get("ADSSTATUSCODECACHE");
			
			if(statusMap != null) {
				BaseStatusCode statuscache = statusMap.get(statusCode);
				
				if(statuscache != null) {
					return statuscache;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Reads the map, creates it on first use, adds the entry and writes the map back, so a newly
	 * created map becomes visible to later lookups.
	 */
	private static void addCache(final Long statusCode, BaseStatusCode code) {
		if(code != null && statusCode != null) {
			@SuppressWarnings("unchecked")
			HashMap<Long, BaseStatusCode> statusMap = (HashMap<Long, BaseStatusCode>) CacheHandler.get("ADSSTATUSCODECACHE");
			
			if(statusMap == null) {
				statusMap = new HashMap<Long, BaseStatusCode>();
			}
			
			statusMap.put(statusCode, code);
			CacheHandler.put("ADSSTATUSCODECACHE", statusMap);
		}
	}

	private void setTbShootingLink(String tbShootingLink) {
		this.tbShootingLink = tbShootingLink;
	}

	/**
	 * Replaces the key as well, so a later resolveDisplayText uses the caller's text itself as the
	 * bundle key.
	 */
	private void setDisplayText(final String displayText) {
		this.displayText = displayText;
		displayTextKey = displayText;
	}

	private void setMessage(final String message) {
		detailedMessage = message;
	}

	public String getTbShootingLink() {
		return tbShootingLink;
	}
	/**
	 * Throws explicitly when no display text was ever set, for example for a code with no table
	 * row.
	 */
	public String getDisplayText() throws NullPointerException {
		if (displayText == null) {
			throw new NullPointerException();
		}
		return displayText;
	}

	/**
	 * Returns hex with no prefix in lowercase: INVALID_PARAMETERS 0x1D03 gives "1d03", and SUCCESS
	 * gives "0".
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
	 * Looks up displayTextKey in the locale's bundle and overwrites displayText in place; on
	 * failure the stack trace is printed and the old text stays. On a cached instance, every
	 * holder of that instance sees the change.
	 */
	public BaseStatusCode resolveDisplayText(Locale locale) {
		try {
			displayText = I18N.getInstance().getBundle(locale).getString(displayTextKey);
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
		// Produces, for example, "Status Code 0x1d03: " followed by the message.
		return "Status Code 0x" + getStatusCode() + ": " + getMessage();
	}

	public String getDisplayTextKey() {
		return displayTextKey;
	}
	
	/**
	 * The hex string is parsed back to a number, so 0x1D03 appears as STATUS_CODE 7427.
	 */
	public static JSONObject getStatusJsonResponse(boolean flag, BaseStatusCode statusCode, Locale locale) throws JSONException {
		JSONObject responeObject=new JSONObject();
		responeObject.put("STATUS_FLAG", flag);
		responeObject.put("STATUS_CODE", Long.parseLong(statusCode.getStatusCode() , 16));
		// The lock keeps the in-place resolve and the following read together against other
		// callers locking the same instance, which may be the shared cached one.
		synchronized (statusCode) {
			responeObject.put("STATUS_MESSAGE",statusCode.resolveDisplayText(locale).getDisplayText());
		}
		return responeObject;
	}
}
