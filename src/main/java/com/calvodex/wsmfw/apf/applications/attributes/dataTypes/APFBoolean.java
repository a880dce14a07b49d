/*
 * Boolean attribute type. It accepts loose input through setValue but demands a real Boolean
 * through REST, and it resets to false.
 */
package com.calvodex.wsmfw.apf.applications.attributes.dataTypes;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.wsmfw.apf.common.exception.APFError;

import org.json.JSONObject;

public class APFBoolean extends APFAttributeDataObject {

	Boolean value;
	private static final String TRUE_STRING = "true";
	private static final String FALSE_STRING = "false";
	private static final String ZERO_STRING = "0";

	public APFBoolean() {
		this(null);
	}

	/**
	 * Lets the reflective factory build this type when class parameters are given; the parameters
	 * themselves are ignored.
	 */
	public APFBoolean(JSONObject params) {

	}

	@Override
	public Object setValue(Object value) {
		if (value == null) {
			this.value = null;
		} else if (value instanceof Boolean) {
			this.value = (Boolean) value;
		} else if (value instanceof String) {
			String valueStr = ((String) value).trim();
			// After trimming, "false" in any case, an empty string and "0" become false. Every
			// other string, such as "no" or "off", becomes true.
			if (valueStr.equalsIgnoreCase(FALSE_STRING) || valueStr.isEmpty() || valueStr.equals(ZERO_STRING)) {
				this.value = false;
			} else {
				this.value = true;
			}
		} else if (value instanceof Number) {
			// The value is compared as a double, so 0.0 gives false and 0.5 gives true.
			this.value = ((Number) value).doubleValue() != 0;
		} else {
			this.value = true;
		}
		return getValue();
	}

	@Override
	public Boolean getValue() {
		return this.value;
	}

	@Override
	public Object setRestValue(Object object) {
		// This overrides the base method, so JSONObject.NULL does not reset to false. It is
		// rejected like any other non-Boolean, and the string "true" is rejected as well.
		if (object instanceof Boolean) {
			value = ((Boolean) object);
		} else {
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "apf.error_msg.attribute.invalid_boolean_value_error_msg");
		}
		return getValue();
	}

	@Override
	public String getDisplayValue() {
		if (value == null) {
			return NULL_DISPLAY_VALUE;
		}
		if (value) {
			return TRUE_STRING;
		}
		return FALSE_STRING;
	}

	@Override
	public Boolean getResetValue() {
		return false;
	}
}
