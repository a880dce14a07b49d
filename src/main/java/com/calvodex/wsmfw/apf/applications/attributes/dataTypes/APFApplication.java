/*
 * Attribute type whose value is an application configuration. Every input is reduced to a numeric
 * config ID and resolved through APFApplicationCommonUtil. The database form is only that ID, and
 * the REST form is the config's REST JSON.
 */
package com.calvodex.wsmfw.apf.applications.attributes.dataTypes;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.wsmfw.apf.common.exception.APFError;
import com.calvodex.wsmfw.apf.integration.bean.APFAppConfig;
import com.calvodex.wsmfw.apf.integration.util.APFApplicationCommonUtil;

public class APFApplication extends APFAttributeDataObject {

	APFAppConfig value;

	@Override
	public APFAppConfig setValue(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof Long || value instanceof Integer) {
			// Long.valueOf yields a Long, so this call binds to the setValue(Long) overload rather
			// than recursing here; an Integer 7 becomes 7L.
			return setValue(Long.valueOf(((Number) value).longValue()));
		} else if (value instanceof String) {
			// A non-numeric string throws NumberFormatException from parseLong instead of the
			// ADSException below.
			return setValue(Long.parseLong((String) value));
		} else {
			throw new ADSException(APFError.INVALID_ATTRIBUTE_VALUE);
		}
	}

	public APFAppConfig setValue(Long appConfigId) {
		value = APFApplicationCommonUtil.getAppConfig(appConfigId);
		return getValue();
	}

	@Override
	public APFAppConfig getValue() {
		return value;
	}

	@Override
	public Long getDBValue() {
		if (value == null) {
			return null;
		}
		return value.getAppConfigId();
	}

	@Override
	public Object getRestValue() {
		if (value == null) {
			return "";
		}
		return value.toRestJSON();
	}
}
