/*
 * Represents a numeric status code with display text, a detailed message and an optional
 * troubleshooting link, and can be thrown as an exception. The private constructors are reached
 * only through the static getBaseStatusCode overloads. Each overload checks a shared cache keyed
 * by the numeric code. On a miss it builds an instance and stores it, reading the
 * ADSStatusCodeMapping table when only a code is given. Overloads that carry custom text start
 * from a clone of the cached entry, so the cached fields keep their values. The display text also
 * serves as a resource-bundle key, which resolveDisplayText translates for a locale.
 */
package com.calvodex.ads.fw.response;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.ADSCache;
import com.calvodex.ads.fw.common.util.CommonUtil;

import java.util.Locale;

/**
 * <code>BaseStatusCode</code> - <long,String> pair which can be used to notify each error along with error message
 */
public class BaseStatusCode extends Exception implements Cloneable {
	private long statusCode;
    private String displayText;
    private String displayTextKey;
    private String detailedMessage = null;
    private String tbShootingLink = null;
   
    private static final long serialVersionUID = 1L;
    private static final Persistence PERSISTENCELITE = CommonUtil.getPersistenceLite();
    
    /**
     * Shared by all callers and keyed by the numeric code. An entry is added on the first miss for
     * a code, and nothing in this class removes entries.
     */
    private static final ADSCache<Long, BaseStatusCode> STATUSCODECACHE = new ADSCache<>();

    /**
     * Reads the mapping row for the code: DESCRIPTION becomes the detailed message, and
     * DISPLAYTEXT becomes both the display text and its bundle key. Any failure, including a
     * missing row, falls back to the UNDEFINED values. An unknown code therefore yields statusCode
     * 0xFFFF, while getBaseStatusCode still caches it under the requested code.
     */
    private BaseStatusCode(Long statusCodes) {
    	try {
    		Criteria criteria = new Criteria(Column.getColumn("ADSStatusCodeMapping","STATUS_CODE"), statusCodes, 0);
    		DataObject dataObject = PERSISTENCELITE.get("ADSStatusCodeMapping", criteria);
			Row firstRow = dataObject.getFirstRow("ADSStatusCodeMapping");
			String detailedMessage = (String) firstRow.get("DESCRIPTION");
			String displayText = (String) firstRow.get("DISPLAYTEXT");
			String bShootingLink = (String) firstRow.get("TROUBLESHOOTING_LINK");
			this.loadStatusMessage(statusCodes, displayText, detailedMessage, bShootingLink);
		} catch (Exception exp) {
			this.loadStatusMessage(Long.valueOf(PredefinedStatusCodes.UNDEFINED), "ads.errorcode.displaytext.undefined", "Undefined Error", "");
		}
    }
    private BaseStatusCode(Long statusCodes, String displayText) {
    	this(statusCodes, displayText, displayText); 
    }
    private BaseStatusCode(Long statusCodes, String displayText, String statusMsg) {
    	this(statusCodes, displayText, statusMsg, null);
    }
    private BaseStatusCode(Long statusCodes, String displayText, String statusMsg, String tbShootingLink) {
		this.loadStatusMessage(statusCodes, displayText, statusMsg, tbShootingLink);
	}
	private void loadStatusMessage(Long statusCodes, String displayText, String statusMsg, String tbShootingLink) {
		this.statusCode = statusCodes;
		this.detailedMessage = statusMsg;
		this.displayText = displayText;
		// The key is kept apart from displayText because resolveDisplayText overwrites displayText
		// with the translation and still needs the untranslated key for later locales.
		this.displayTextKey = displayText;
		this.tbShootingLink = tbShootingLink;
	}
   
    public static BaseStatusCode getBaseStatusCode() {
    	return BaseStatusCode.getBaseStatusCode(PredefinedStatusCodes.UNDEFINED);
    }
	public static BaseStatusCode getBaseStatusCode(int statusCodes) {
		return BaseStatusCode.getBaseStatusCode(Long.valueOf(statusCodes));
	}
	
    public static BaseStatusCode getBaseStatusCode(Long statusCodes) {
    	BaseStatusCode code = collectFromCache(statusCodes);
    	if(code == null) {
    		code = new BaseStatusCode(statusCodes);
    		addCache(statusCodes, code);
    	} 
    	return code;
    	
    }

	public static BaseStatusCode getBaseStatusCode(int statusCodes, String displayText) {
		return getBaseStatusCode(Long.valueOf(statusCodes), displayText);
	}
	/**
	 * On a cache hit the clone is returned without being cached, and only its display text
	 * differs. If cloning fails, a fresh instance is built from the arguments without a database
	 * read. On a miss the new instance, with the custom text as both display text and message, is
	 * the one cached for this code.
	 */
	public static BaseStatusCode getBaseStatusCode(Long statusCodes, String displayText) {
		BaseStatusCode code = collectFromCache(statusCodes);
		if (code != null) {
			try {
				code = code.clone();
				code.setDisplayText(displayText);
			} catch (Exception exp) {
				code = new BaseStatusCode(statusCodes, displayText);
			}
			return code;
		} else {
			code = new BaseStatusCode(statusCodes, displayText);
			addCache(statusCodes, code);
			return code;
		}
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
		} else {
			code = new BaseStatusCode(statusCodes, displayText, statusMsg);
			addCache(statusCodes, code);
			return code;
		}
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
		} else {
			code = new BaseStatusCode(statusCodes, displayText, statusMsg, trblShootingLink);
			addCache(statusCodes, code);
			return code;
		}
	}
	/**
	 * Returns null both for a null code and for a code not yet cached, so callers treat both cases
	 * as a miss.
	 */
	private static BaseStatusCode collectFromCache(Long statusCode) throws NullPointerException {
		if (statusCode != null) {
			BaseStatusCode statuscache = STATUSCODECACHE.get(statusCode);
			if (statuscache != null) {
				return statuscache;
			} else {
				return null;
			}
		}
		return null;
	}

	private static void addCache(Long statusCode, BaseStatusCode code) {
		if(code != null && statusCode != null) {
			STATUSCODECACHE.put(statusCode, code);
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
		this.detailedMessage=message;
	}
	public String getTbShootingLink() {
		return this.tbShootingLink;
	}
	/**
	 * Throws NullPointerException instead of returning null when no display text is set.
	 */
	public String getDisplayText() throws NullPointerException {
		if(this.displayText == null) {
			throw new NullPointerException();
		}
		return this.displayText;
	}
	/**
	 * Renders the code in lowercase hexadecimal without a prefix: 0x1D02 gives "1d02", SUCCESS
	 * gives "0" and UNDEFINED gives "ffff".
	 */
	public String getStatusCode() {
		return Long.toHexString(this.statusCode);
    }
	public long getOrgStatusCode() {
		return this.statusCode;
    }
	@Override
	public String getMessage() {
		return this.detailedMessage;
    }
    /**
     * Translates displayTextKey, not the current displayText, so repeated calls with different
     * locales work. A missing bundle or key prints the stack trace and leaves displayText
     * unchanged. The method changes this instance and returns it for chaining.
     */
    public BaseStatusCode resolveDisplayText(Locale locale){
		try {
			this.displayText = I18N.getInstance().getBundle(locale).getString(this.displayTextKey);
		}catch (Exception e) {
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
    	return "Status Code 0x"+this.getStatusCode()+": "+this.getMessage();
    }
	public String getDisplayTextKey() {
		return this.displayTextKey;
	}
    
}
