/*
 * Base for attribute value types. Each subclass stores one value and converts it between raw
 * input, database, REST and display forms. By default every form goes through setValue and
 * getValue. The static factory builds a subclass by class name through reflection and can pass
 * JSON parameters to its constructor.
 */
package com.calvodex.wsmfw.apf.applications.attributes.dataTypes;

import com.calvodex.ads.fw.common.exception.ADSException;
import com.calvodex.ads.fw.common.exception.ADSInternalError;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.wsmfw.apf.common.interfaces.JSONInterface;
import com.calvodex.wsmfw.apf.util.JSONArrayInterface;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class APFAttributeDataObject {

	protected static final String NULL_DISPLAY_VALUE = "-";

	public abstract Object setValue(Object value);

	public abstract Object getValue();

	public String getDisplayValue() {
		Object value = getValue();
		if (value == null) {
			return NULL_DISPLAY_VALUE;
		}
		return value.toString();
	}

	/**
	 * JSONObject.NULL in a REST body clears the value. The subclass's reset value is set instead:
	 * null here, false for APFBoolean, 0 for APFInteger, "N" for APFGender.
	 */
	public Object setRestValue(Object value) {
		if (value.equals(JSONObject.NULL)) {
			return setValue(getResetValue());
		}
		return setValue(value);
	}

	/**
	 * An empty string stands for no value. Values implementing the JSON interfaces serialize
	 * themselves, JSON primitives pass through, and anything else is sent as its string form.
	 */
	public Object getRestValue() {
		Object value = getValue();
		if (value == null) {
			return "";
		}
		if (value instanceof JSONInterface) {
			return ((JSONInterface) value).toJSON();
		}
		if (value instanceof JSONArrayInterface) {
			return ((JSONArrayInterface) value).toJSON();
		}
		if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		return value.toString();
	}

	public Object getDBValue() {
		return getValue();
	}

	public Object setDBValue(Object value) {
		return setValue(value);
	}

	public Object getResetValue() {
		return null;
	}

	/**
	 * A null classParams picks the no-argument constructor; otherwise the string is parsed into a
	 * JSONObject and the single-JSONObject constructor is used. A class without that constructor
	 * fails with NoSuchMethodException, reported as CLASS_NOT_FOUND. Malformed classParams are
	 * reported as INVALID_CLASS_PARAMS.
	 */
	public static APFAttributeDataObject getAPFDataObject(String dataObjectClass, String classParams) {
		if (dataObjectClass == null) {
			throw new ADSException(ADSInternalError.CLASS_NOT_FOUND, "dataObjectClass is null");
		}
		try {
			Class<?> classToInvoke = new WhitelistedReflectionHandler().forName(dataObjectClass, APFAttributeDataObject.class.getName(), "");
			if (classParams == null) {
				return (APFAttributeDataObject) (classToInvoke.getDeclaredConstructor().newInstance());
			} else {
				return (APFAttributeDataObject) (classToInvoke.getDeclaredConstructor(JSONObject.class).newInstance(new JSONObject(classParams)));
			}
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException exception) {
			exception.printStackTrace();
			throw new ADSException(ADSInternalError.CLASS_NOT_FOUND, exception);
		} catch (JSONException exception) {
			exception.printStackTrace();
			throw new ADSException(ADSInternalError.INVALID_CLASS_PARAMS, exception);
		}
	}
}
