/*
 * Language attribute stored as the language code from APFCommonUtil.getLanguageDetails. The plain
 * and display names from the same lookup are kept for display.
 */
package com.calvodex.wsmfw.apf.applications.attributes.dataTypes;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.util.APFCommonUtil;

import org.json.JSONObject;

public class APFLanguage extends APFString {
	String languageCode;
	String languageName;
	String languageDisplayName;

	@Override
	public String setValue(Object value) {
		// Null returns null and leaves any earlier code and names in place.
		if (value == null) {
			return null;
		} else if (value instanceof String) {
			String valueStr = ((String) value).trim();
			// Blank input sets all three fields to empty strings, so both the stored code and the
			// display value become "".
			if (valueStr.isEmpty()) {
				languageCode = "";
				languageName = "";
				languageDisplayName = "";
				return getValue();
			}
			JSONObject languageDetails = APFCommonUtil.getLanguageDetails(valueStr);
			if (languageDetails != null) {
				languageName = languageDetails.optString("languageName");
				languageDisplayName = languageDetails.optString("languageDisplayName");
				this.languageCode = languageDetails.optString("languageCode");
				return getValue();
			} else {
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "apf.error_msg.attribute.invalid_language_code");
			}
		} else {
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE);
		}
	}

	@Override
	public String getValue() {
		return this.languageCode;
	}

	/**
	 * The display name from the lookup comes first, then the plain name. "-" appears only when
	 * neither has ever been set.
	 */
	@Override
	public String getDisplayValue() {
		if (languageDisplayName != null) {
			return languageDisplayName;
		}
		if (languageName != null) {
			return languageName;
		}
		return NULL_DISPLAY_VALUE;
	}
}
