/*
 * Fills the inherited fcOptionList from the "FcOption" array, building each option from its value,
 * label and isSelected keys.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class O365DomainSelection extends FcDropDown {

	@Override
	public void init(JSONObject fcComponentJsonObject) 
	{
		try {
			JSONArray fcOptionsJsonArr = fcComponentJsonObject.getJSONArray("FcOption"); // No I18N
			for(int i=0;i<fcOptionsJsonArr.length();i++)
			{
				JSONObject fcOptionJsonObj = fcOptionsJsonArr.getJSONObject(i);
				// A missing key or a non-boolean isSelected stops the loop, and options added
				// before that point remain.
				FcOption fcOption = new FcOption(fcOptionJsonObj.getString("value"), fcOptionJsonObj.getString("label"), fcOptionJsonObj.getBoolean("isSelected")); // No I18N
				fcOptionList.add(fcOption);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
	}
}
