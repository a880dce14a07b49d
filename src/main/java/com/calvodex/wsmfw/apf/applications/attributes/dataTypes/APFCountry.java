/*
 * Country attribute stored as the two-letter code that APFCommonUtil.getCountryDetails returns for
 * the input. The country name is kept for display.
 */
package com.calvodex.wsmfw.apf.applications.attributes.dataTypes;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.util.APFCommonUtil;

import org.json.JSONObject;

public class APFCountry extends APFString {
	String countryName;
	String alphaTwoCode;

	@Override
	public String setValue(Object value) {
		// Null returns null without touching countryName or alphaTwoCode, so a value set earlier
		// stays stored.
		if (value == null) {
			return null;
		} else if (value instanceof String) {
			String valueStr = ((String) value).trim();
			// A blank string sets both fields to empty. The stored value is then "" and the
			// display value is "" rather than "-".
			if (valueStr.isEmpty()) {
				countryName = "";
				this.alphaTwoCode = "";
				return getValue();
			}
			JSONObject countryDetails = APFCommonUtil.getCountryDetails(valueStr);
			if (countryDetails != null) {
				countryName = countryDetails.optString("countryName");
				this.alphaTwoCode = countryDetails.optString("countryCode");
				return getValue();
			} else {
				throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "apf.error_msg.attribute.invalid_country_code");
			}
		} else {
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE);
		}
	}

	@Override
	public String getValue() {
		return this.alphaTwoCode;
	}

	@Override
	public String getDisplayValue() {
		if (countryName != null) {
			return countryName;
		}
		return NULL_DISPLAY_VALUE;
	}

}
