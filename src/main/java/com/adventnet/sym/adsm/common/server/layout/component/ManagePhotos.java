/*
 * Keeps a list of FcOption entries that is loaded from component JSON or from a management rule
 * and written back out as JSON. Both init and fillMgmtRuleValue change the shared updateValue
 * list. serializeToJSONObject reads that list, and getGroupList returns the list object itself.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagePhotos extends Component
{

	private String actionType = "";      // No I18N

	private String value = "";

	private ArrayList<FcOption> updateValue = new ArrayList<FcOption>();

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	@Override
	public void init(JSONObject fcComponentJsonObject)
	{
		try
		{
			// If "value" is missing, get throws a JSONException, which is caught below, and the
			// list stays as it was.
			Object rawValue = fcComponentJsonObject.get("value");
			// An ArrayList is adopted as it is, and a JSONArray is parsed one element at a time; a
			// value of any other type leaves the list untouched.
			if(rawValue instanceof ArrayList)
			{
				updateValue = ((ArrayList<FcOption>) rawValue);
			}
			else if(rawValue instanceof JSONArray)
			{
				JSONArray valueArray = (JSONArray) rawValue;
				// Parsed options are appended to the existing list, so two init calls with a
				// two-element array leave four entries.
				for(int i=0;i<valueArray.length();i++)
				{
					updateValue.add(new FcOption(valueArray.getJSONObject(i)));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject serializeToJSONObject()
	{
		JSONObject listDetailsJsonObject = new JSONObject();
		try
		{
			// The list object goes under "value" as it is, while "fcOptionList" gets each option's
			// own JSON form in the same order.
			listDetailsJsonObject.putOpt("value", updateValue);
			JSONArray fcOptionList = new JSONArray();
			for(int i=0;i<updateValue.size();i++)
			{
				FcOption fcOption = updateValue.get(i);
				fcOptionList.put(fcOption.serializeToJSONObject());
			}
			listDetailsJsonObject.put("fcOptionList",fcOptionList);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return listDetailsJsonObject;
	}

	@Override
	public void fillMgmtRuleValue(JSONObject valueObj)
	{
		try
		{
			// Only the first element of "fieldValues" is read; if the key is absent, nothing
			// changes.
			if(valueObj.has("fieldValues"))
			{
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");	// No I18N
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				actionType = admpInput.getName();
				// Single-valued input clears the list, and multi-valued input replaces it with the
				// input's options.
				if(!admpInput.getIsMultiple())
				{
					updateValue = new ArrayList<FcOption>();
				}
				else
				{
					updateValue = admpInput.getMultipleInput();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public ArrayList<FcOption> getGroupList()
	{
		return updateValue;
	}

	@Override
	public ArrayList<AdmpInput> getAdmpInputList()
	{
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();
		return admpInputList;
	}
}
