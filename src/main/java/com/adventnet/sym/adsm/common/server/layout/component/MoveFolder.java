/*
 * Holds a list of FcOption entries, just as ManagePhotos does, but init replaces the list instead
 * of appending to it. serializeToJSONObject writes the options back under the same "value" key, so
 * its output can be fed to init again. fillMgmtRuleValue resets the list or takes it from the
 * first AdmpInput of a rule.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;

import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoveFolder extends Component
{

	private String value = "";         // No I18N
	private String actionType = "";    // No I18N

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
			// optJSONArray returns null unless "value" holds a JSONArray, so this test picks the
			// parsing path without throwing.
			if (fcComponentJsonObject.optJSONArray("value") != null) // No I18N
			{
				// A fresh list is built here, so repeated init calls do not pile up options.
				updateValue = new ArrayList<FcOption>();
				JSONArray fcOptionArray = fcComponentJsonObject.getJSONArray("value");  // No I18N
				for(int i=0;i< fcOptionArray.length();i++)
				{
					FcOption fcOption = new FcOption(fcOptionArray.getJSONObject(i));
					updateValue.add(fcOption);
				}
			}
			else {
				// A "value" that is not a JSONArray is cast straight to ArrayList, so it must
				// already hold FcOption objects; a missing key throws a JSONException, which is
				// caught below.
				updateValue = ((ArrayList<FcOption>) fcComponentJsonObject.get("value"));  // No I18N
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
		JSONObject fcSingleLineJsonObject = new JSONObject();
		try
		{
			JSONArray fcOptionArray = new JSONArray();
			for(int i=0;i<updateValue.size();i++)
			{
				FcOption fcOption = updateValue.get(i);
				JSONObject fcOptionJsonObject = fcOption.serializeToJSONObject();
				fcOptionArray.put(fcOptionJsonObject);
			}
			// An empty list is written as an empty array and not left out.
			fcSingleLineJsonObject.put("value", fcOptionArray);  // No I18N
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return fcSingleLineJsonObject;
	}
	@Override
	public void fillMgmtRuleValue(JSONObject valueObj)
	{
		try
		{
			// Only the first "fieldValues" element counts; an empty array throws, which is caught
			// below, and the list stays as it was.
			if(valueObj.has("fieldValues")) // No I18N
			{
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");   // No I18N
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				actionType = admpInput.getName();
				// Single-valued input clears the list, and multi-valued input adopts the input's
				// own list.
				if(!admpInput.getIsMultiple())
				{
					updateValue = new ArrayList<FcOption>();
				}
				else
				{
					logg.log(Level.FINE, " setted "+admpInput.getMultipleInput());   // No I18N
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
