/*
 * Date-time attribute held as an Instant and exposed as epoch milliseconds; its REST form is
 * formatted by APFRestUtil.getDateTime.
 */
package com.calvodex.wsmfw.apf.applications.attributes.dataTypes;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.util.APFRestUtil;

import java.time.Instant;

public class APFDateTime extends APFAttributeDataObject {

	Instant instant;

	@Override
	public Object setValue(Object value) {
		if (value == null) {
			instant = null;
		} else if (value instanceof Long || value instanceof Integer) {
			instant = Instant.ofEpochMilli(((Number) value).longValue());
		} else if (value instanceof String) {
			instant = Instant.ofEpochMilli(Long.parseLong((String) value));
		} else {
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE);
		}
		return getValue();
	}

	@Override
	public Long getValue() {
		if (instant == null) {
			return null;
		}
		return instant.toEpochMilli();
	}

	@Override
	public Object getRestValue() {
		if (instant == null) {
			return "";
		}
		return APFRestUtil.getDateTime(instant);
	}

}
