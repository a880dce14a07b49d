/*
 * Integer attribute held as a Long. It turns booleans and the strings "true" and "false" into 1
 * and 0, and resets to 0.
 */
package com.calvodex.wsmfw.apf.applications.attributes.dataTypes;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.wsmfw.apf.common.exception.APFError;

public class APFInteger extends APFAttributeDataObject {

	Long value;

	@Override
	public Long setValue(Object value) {
		try {
			if(value == null) {
				this.value = null;
			} else if (value instanceof Boolean) {
				this.value =  (((Boolean) value) ? 1L : 0L);
			} else if (value instanceof String) {
				String valueStr = (String) value;
				if (valueStr.equalsIgnoreCase("true")) {
					this.value =  1L;
				} else if (valueStr.equalsIgnoreCase("false")) {
					this.value =  0L;
				} else {
					// The string is parsed without trimming, so " 5" or "1.5" raise
					// NumberFormatException, which becomes INVALID_ATTRIBUTE_VALUE below.
					this.value = Long.parseLong(valueStr);
				}
			} else if (value instanceof Number) {
				// Non-integral numbers are truncated toward zero, so 2.9 becomes 2 and -2.9
				// becomes -2.
				this.value = ((Number) value).longValue();
			}
		} catch (NumberFormatException e) {
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE);
		}
		return this.value;
	}

	@Override
	public Long getValue() {
		return this.value;
	}

	@Override
	public Long getResetValue() {
		return 0L;
	}
}
