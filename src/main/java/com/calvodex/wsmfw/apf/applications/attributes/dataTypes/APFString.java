package com.calvodex.wsmfw.apf.applications.attributes.dataTypes;

import org.json.JSONObject;

/**
 * Text attribute value. Any non-null input is kept as its string form; a REST null resets the
 * value to the empty string.
 */
public class APFString extends APFAttributeDataObject {

	String value;

	public APFString() {
		this(null);
	}

	/**
	 * Params are accepted so getAPFDataObject can build this type either way; they are not used.
	 */
	public APFString(JSONObject params) {

	}

	@Override
	public String setValue(Object value) {
		// Null stays null here. The empty string comes only from getResetValue.
		this.value = (value == null) ? null : value.toString();
		return getValue();
	}

	@Override
	public String getValue() {
		return this.value;
	}

	@Override
	public String getResetValue() {
		return "";
	}
}
