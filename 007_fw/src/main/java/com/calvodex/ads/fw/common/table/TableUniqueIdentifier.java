/*
 * Pulls the table name, an identifier and optional custom request parameters out of a table
 * request JSON. The identifier comes from CUSTOM_STRUCTURE.UNIQUE_ID when that object exists, and
 * otherwise equals the table name. A JSONException is only printed: a missing TABLE_NAME leaves
 * every field null, while a CUSTOM_STRUCTURE without UNIQUE_ID leaves locale and request null.
 */
package com.calvodex.ads.fw.common.table;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TableUniqueIdentifier
{
	private String tableName          = null;
	private String uniqueId = null;
	private JSONObject customStructureRequest = null;
	private Locale locale                = null;
	private JSONObject request           = null;
	
	public TableUniqueIdentifier(JSONObject request, Locale loc)
	{
		try
		{
			tableName = request.getString("TABLE_NAME");
			if (request.has("CUSTOM_STRUCTURE"))
			{
				uniqueId = request.getJSONObject("CUSTOM_STRUCTURE").getString("UNIQUE_ID");
				if (request.getJSONObject("CUSTOM_STRUCTURE").has("REQUEST_PARAMS"))
				{
					this.customStructureRequest = request.getJSONObject("CUSTOM_STRUCTURE").getJSONObject("REQUEST_PARAMS");
				}
			}
			else
			{
				uniqueId = tableName.toString();
			}
			this.locale = loc;
			this.request = request;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public String getTableName()
	{
		return tableName;
	}

	public String getUniqueId()
	{
		return uniqueId;
	}

	public JSONObject getCustomStructureRequest()
	{
		return customStructureRequest;
	}

	public Locale getLocale()
	{
		return locale;
	}

	public JSONObject getRequest()
	{
		return request;
	}
}
