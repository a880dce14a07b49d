/*
 * Gender attribute. It maps a code or an English name to the Gender enum, stores the one-letter
 * code, and returns a localization key as its display value.
 */
package com.calvodex.wsmfw.apf.applications.attributes.dataTypes;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.wsmfw.apf.common.exception.APFError;

public class APFGender extends APFString {

	Gender gender;

	public enum Gender {
		FEMALE("F", "Female", "apf.common.text.female"),
		MALE("M", "Male", "apf.common.text.male"),
		NOT_SELECTED("N", "Not Selected", "apf.common.text.not_selected");

		private final String code;
		private final String displayValue;
		private final String genderName;

		/**
		 * The parameters run code, name, display key, so FEMALE gets genderName "Female" and
		 * displayValue "apf.common.text.female".
		 */
		Gender(String code, String genderName, String displayValue) {
			this.code = code;
			this.displayValue = displayValue;
			this.genderName = genderName;
		}

		public String getCode() {
			return code;
		}

		public String getDisplayValue() {
			return displayValue;
		}

		public String getGenderName() {
			return genderName;
		}

		public static Gender getGender(String code) {
			for (Gender gender : values()) {
				// Matches the code after upper-casing, or the name ignoring case. "f", "F" and
				// "female" all give FEMALE; any other string throws.
				if (gender.getCode().equals(code.toUpperCase()) || gender.getGenderName().equalsIgnoreCase(code)) {
					return gender;
				}
			}
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE, "apf.error_msg.attribute.invalid_gender_error_msg");
		}
	}

	@Override
	public String setValue(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof String) {
			gender = Gender.getGender(value.toString());
			return getValue();
		} else {
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE);
		}
	}

	@Override
	public String getValue() {
		if (gender == null) {
			return null;
		}
		// NOT_SELECTED has no case here and falls through to "N".
		switch (gender) {
			case MALE:
				return "M";
			case FEMALE:
				return "F";
		}
		return "N";
	}

	@Override
	public String getDisplayValue() {
		if (gender == null) {
			return NULL_DISPLAY_VALUE;
		}
		return gender.getDisplayValue();
	}

	/**
	 * Reset is "N", which setValue maps back to NOT_SELECTED.
	 */
	@Override
	public String getResetValue() {
		return "N";
	}
}
