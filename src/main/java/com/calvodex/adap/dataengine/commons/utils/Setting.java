/*
 * Typed configuration key with a default value. A setting either holds a plain value that set may
 * overwrite, or wraps a Lucene SetOnce, which rejects a second set call; the factory chooses the
 * kind. value and isSet report only what set stored, never the default. get(Settings) ignores the
 * stored value and reads the key from a Settings map, falling back to the default.
 */
package com.calvodex.adap.dataengine.commons.utils;

import com.calvodex.adap.dataengine.commons.connector.ConnectorType;

import java.nio.file.Path;

import org.apache.lucene.util.SetOnce;

public class Setting<T>
{
	private String key;

	private T value = null;

	private SetOnce<T> setOnceValue = new SetOnce<>();

	private T defaultValue;

	/**
	 * Chooses whether value or setOnceValue backs set, value and isSet.
	 */
	private boolean isSetOnce = false;

	private Setting(String key, T defaultValue)
	{
		this.key = key;
		this.defaultValue = defaultValue;
	}

	private Setting(String key, T defaultValue, boolean setOnce)
	{
		this.key = key;
		this.defaultValue = defaultValue;
		this.isSetOnce = setOnce;
	}

	public String getKey()
	{
		return key;
	}

	public T getDefaultValue()
	{
		return defaultValue;
	}

	public void set(T value)
	{
		if(isSetOnce)
		{
			// Lucene's SetOnce throws AlreadySetException when set is called a second time.
			this.setOnceValue.set(value);
		}
		else
		{
			this.value = value;
		}
	}

	public T value()
	{
		if(isSetOnce)
		{
			return setOnceValue.get();
		}

		return value;
	}

	/**
	 * A stored null counts as not set, for both kinds.
	 */
	public boolean isSet()
	{
		if(isSetOnce)
		{
			return setOnceValue.get() != null;
		}

		return value != null;
	}

	public static Setting<Integer> intSetting(String key, int defaultValue)
	{
		return new Setting<>(key, defaultValue);
	}

	public static Setting<Long> longSetting(String key, long defaultValue)
	{
		return new Setting<>(key, defaultValue);
	}

	public static Setting<Boolean> boolSetting(String key, boolean defaultValue)
	{
		return new Setting<>(key, defaultValue);
	}

	public static Setting<String> stringSetting(String key, String defaultValue)
	{
		return new Setting<>(key, defaultValue);
	}

	public static Setting<Path> pathSetting(String key, Path defaultValue)
	{
		return new Setting<>(key, defaultValue);
	}

	public static Setting<ConnectorType> connectorTypeSetting(String key, ConnectorType defaultValue)
	{
		return new Setting<>(key, defaultValue);
	}

	public static Setting<Integer> intSetOnceSetting(String key, int defaultValue)
	{
		return new Setting<>(key, defaultValue,  true);
	}

	public static Setting<Long> longSetOnceSetting(String key, long defaultValue)
	{
		return new Setting<>(key, defaultValue,  true);
	}

	public static Setting<Boolean> boolSetOnceSetting(String key, boolean defaultValue)
	{
		return new Setting<>(key, defaultValue,  true);
	}

	public static Setting<String> stringSetOnceSetting(String key, String defaultValue)
	{
		return new Setting<>(key, defaultValue,  true);
	}

	public static Setting<Path> pathSetOnceSetting(String key, Path defaultValue)
	{
		return new Setting<>(key, defaultValue);
	}

	public static Setting<ConnectorType> connectorTypeSetOnceSetting(String key, ConnectorType defaultValue)
	{
		return new Setting<>(key, defaultValue,  true);
	}

	/**
	 * Example: with key "port" and default 9200, a Settings map without "port" gives 9200. The
	 * unchecked cast means a stored value of another type fails only where the caller uses it as
	 * T.
	 */
	public T get(Settings settings)
	{
		return (T) settings.get(getKey(), getDefaultValue());
	}
}
