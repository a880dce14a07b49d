/*
 * String-keyed map of setting values, read raw, with a default, or cast to a given type.
 */
package com.calvodex.adap.dataengine.commons.utils;

import java.util.HashMap;
import java.util.Map;

public class Settings
{
	private Map<String, Object> settingsMap;

	public Settings()
	{
		this.settingsMap = new HashMap<>();
	}

	/**
	 * Keeps the caller's map itself, so put through this object changes that map, and changes to
	 * the map show here.
	 */
	public Settings(Map<String, Object> settingsMap)
	{
		this.settingsMap = settingsMap;
	}

	public void put(String key, Object value)
	{
		settingsMap.put(key, value);
	}

	public Object get(String key)
	{
		return settingsMap.get(key);
	}

	public Object get(String key, Object defaultValue)
	{
		Object retVal = get(key);

		// A key mapped to null is treated like a missing key; both return defaultValue.
		return retVal == null ?  defaultValue : retVal;
	}

	/**
	 * Each getAs method casts the value. A value of another type, e.g. an Integer read with
	 * getAsLong, throws ClassCastException, and a missing key gives null.
	 */
	public Integer getAsInt(String key)
	{
		return (Integer) settingsMap.get(key);
	}

	public String getAsString(String key)
	{
		return (String) settingsMap.get(key);
	}

	public Long getAsLong(String key)
	{
		return (Long) settingsMap.get(key);
	}

	public Boolean getAsBoolean(String key)
	{
		return (Boolean) settingsMap.get(key);
	}
}
