/*
 * Holds the request JSON for table requests and offers typed reads of its keys. Each strict getter
 * turns a JSONException into BaseStatusCode 7427, and the opt getters return a default instead.
 * The constructor also builds a TableUniqueIdentifier from the same JSON when it carries a
 * TABLE_NAME.
 */
package com.calvodex.ads.fw.table.request.handler;

import com.calvodex.ads.fw.response.BaseStatusCode;
import com.calvodex.ads.fw.table.TableUniqueIdentifier;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseJSONTableRequestHandler
{
	protected JSONObject reqJsonObject = null;
	protected TableUniqueIdentifier tableUniqueIdentifier = null;

	public BaseJSONTableRequestHandler(JSONObject request, Locale locale) throws BaseStatusCode
	{
		// A null request is rejected with 7427 before any field is set.
		if (request == null)
		{
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
		try
		{
			this.reqJsonObject = request;
			// Without a non-null TABLE_NAME the identifier stays null, and subclasses pass that
			// null on to their column lookups.
			if (!this.reqJsonObject.isNull("TABLE_NAME"))
			{
				this.tableUniqueIdentifier = new TableUniqueIdentifier(this.reqJsonObject, locale);
			}
		}
		catch (Exception exp)
		{
			// Any error while building the identifier is also reported as 7427.
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	public TableUniqueIdentifier getTableIdentifier()
	{
		return this.tableUniqueIdentifier;
	}

	public long getLong(String key) throws BaseStatusCode
	{
		try
		{
			return this.reqJsonObject.getLong(key);
		}
		catch (JSONException e)
		{
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	public int getInt(String key) throws BaseStatusCode
	{
		try
		{
			return this.reqJsonObject.getInt(key);
		}
		catch (JSONException e)
		{
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	public Object getObject(String key) throws BaseStatusCode
	{
		try
		{
			return this.reqJsonObject.get(key);
		}
		catch (JSONException e)
		{
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	public JSONObject getJSONObject(String key) throws BaseStatusCode
	{
		try
		{
			return this.reqJsonObject.getJSONObject(key);
		}
		catch (JSONException e)
		{
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	public String getString(String key) throws BaseStatusCode
	{
		try
		{
			return this.reqJsonObject.getString(key);
		}
		catch (JSONException e)
		{
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	public boolean getBoolean(String key) throws BaseStatusCode
	{
		try
		{
			return this.reqJsonObject.getBoolean(key);
		}
		catch (JSONException e)
		{
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	public boolean containsParameter(String key)
	{
		// False both for an absent key and for a key set to JSON null.
		return !this.reqJsonObject.isNull(key);
	}

	public Object getOptObject(String key, Object defaultValue)
	{
		try
		{
			// get throws for an absent key, and that exception is what selects the default.
			return this.reqJsonObject.get(key);
		}
		catch (JSONException e)
		{
			return defaultValue;
		}
	}

	public JSONArray getJSONArray(String key) throws BaseStatusCode
	{
		try
		{
			return this.reqJsonObject.getJSONArray(key);
		}
		catch (JSONException e)
		{
			throw BaseStatusCode.getBaseStatusCode(7427);
		}
	}

	public Long getOptLong(String key, Long defaultValue)
	{
		try
		{
			// Because every Exception is caught, a non-numeric value also yields the default, not
			// only an absent key.
			return this.reqJsonObject.getLong(key);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public boolean getOptBoolean(String key)
	{
		return this.reqJsonObject.optBoolean(key);
	}

	public String getOptString(String key, String defaultValue)
	{
		return this.reqJsonObject.optString(key, defaultValue);
	}
}
