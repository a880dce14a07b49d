/*
 * Works like MoveFolder, but when a rule carries multi-valued input, the first option's value is
 * treated as a template id. An IMDataTemplate is built from that id, and its template name
 * replaces the option's label. init and serializeToJSONObject exchange the list under the "value"
 * key, and getGroupList exposes the same list object.
 */
package com.adventnet.sym.adsm.common.server.layout.component;

import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.calvodex.ads.fw.incident.imworkflow.IMDataTemplate;

import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrchestrationManagementComponent extends Component 
{

	private String value = "";     
	private String actionType = "";
	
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
			// optJSONArray returns null for any non-array "value", so arrays are parsed and
			// anything else is cast directly.
			if (fcComponentJsonObject.optJSONArray("value") != null) 
			{
				updateValue = new ArrayList<FcOption>();
				JSONArray fcOptionArray = fcComponentJsonObject.getJSONArray("value");  
				for(int i=0;i< fcOptionArray.length();i++)
				{
					FcOption fcOption = new FcOption(fcOptionArray.getJSONObject(i));
					updateValue.add(fcOption);
				}
			}
			else {
				// This non-array path expects an ArrayList of FcOption already in place.
				updateValue = ((ArrayList<FcOption>) fcComponentJsonObject.get("value"));  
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
			// An empty list serializes to an empty array under "value".
			fcSingleLineJsonObject.put("value", fcOptionArray); 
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
			// Only the first "fieldValues" element is read; an empty array throws and is caught
			// below.
			if(valueObj.has("fieldValues")) 
			{
				JSONArray valueArray = valueObj.getJSONArray("fieldValues");   
				JSONObject admpInputJsonObj = valueArray.getJSONObject(0);
				AdmpInput admpInput = new AdmpInput(admpInputJsonObj);
				actionType = admpInput.getName();
				// Single-valued input clears the list, and multi-valued input goes through the
				// template relabeling below.
				if(!admpInput.getIsMultiple())
				{
					updateValue = new ArrayList<FcOption>();
				}
				else
				{
					logg.log(Level.FINE, " setted "+admpInput.getMultipleInput());   
					// The first option's value is parsed as a Long; for example, the value "42"
					// builds the template for id 42. An empty list or a non-numeric value throws,
					// and updateValue stays unchanged.
					IMDataTemplate OrchestrationTemplate = new IMDataTemplate(Long.valueOf(admpInput.getMultipleInput().get(0).getValue().toString()));
					if(OrchestrationTemplate != null) {
						ArrayList<FcOption> fcOption =  admpInput.getMultipleInput();
						// Only the first option is relabeled, and the rest keep their labels; the
						// same list is then set back on the input.
						fcOption.get(0).setLabel(OrchestrationTemplate.getTemplateName());
						admpInput.setMultipleInput(fcOption);
					}
					else {
						ArrayList<FcOption> fcOption =  admpInput.getMultipleInput();
						fcOption.get(0).setLabel("admp.auto.mgmt_profile.orchestration_template_deleted");
						admpInput.setMultipleInput(fcOption);
					}
					// updateValue ends up as the relabeled list from the input.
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
		// Always returns a new empty list.
		ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();

		return admpInputList;
	}
}
